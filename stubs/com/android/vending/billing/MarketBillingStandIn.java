/*
 * Stand-in for the market's billing service, which needs the market app and a payment account.
 * A purchase request is answered with a buy page; its checkout then ends unpaid (the user
 * cancels) unless setPaying(true) was called, when the order is paid and notified. Orders are
 * handed out as JSON signed with a key the stand-in makes, until their notifications are
 * confirmed.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingStandIn extends IMarketBillingService.Stub {
    private static final String PREFIX = "com.android.vending.billing.";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    private final Context context;
    private final KeyPair key;
    private final HashMap<String, JSONObject> unconfirmed = new HashMap<String, JSONObject>();
    private boolean paying;
    private long lastId;

    public MarketBillingStandIn(Context context) throws GeneralSecurityException {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        key = generator.generateKeyPair();
    }

    public void setPaying(boolean paying) {
        this.paying = paying;
    }

    public synchronized Bundle sendBillingRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        String packageName = request.getString("PACKAGE_NAME");
        Bundle response = new Bundle();
        response.putLong("REQUEST_ID", ++lastId);
        response.putInt("RESPONSE_CODE", RESULT_OK);
        try {
            if ("REQUEST_PURCHASE".equals(method)) {
                Intent buyPage = new Intent(PREFIX + "CHECKOUT").putExtra("ITEM_ID", request.getString("ITEM_ID"));
                response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, (int) lastId, buyPage, 0));
                // The RESPONSE_CODE broadcast goes out here at once, before the app can launch the
                // PURCHASE_INTENT, whereas on a phone the market sends it only after the user
                // leaves its buy page.
                checkout(packageName, request);
            } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
                JSONArray orders = new JSONArray();
                for (String id : request.getStringArray("NOTIFY_IDS")) {
                    if (unconfirmed.containsKey(id)) {
                        orders.put(unconfirmed.get(id));
                    }
                }
                String data = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", orders).toString();
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(key.getPrivate());
                signer.update(data.getBytes(StandardCharsets.UTF_8));
                context.sendBroadcast(new Intent(PREFIX + "PURCHASE_STATE_CHANGED").setPackage(packageName)
                        .putExtra("inapp_signed_data", data)
                        .putExtra("inapp_signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));
            } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
                for (String id : request.getStringArray("NOTIFY_IDS")) {
                    unconfirmed.remove(id);
                }
            } else {
                response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            }
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return response;
    }

    /** The user on the buy page: pays when set to, else cancels. */
    private void checkout(String packageName, Bundle request) throws JSONException {
        context.sendBroadcast(new Intent(PREFIX + "RESPONSE_CODE").setPackage(packageName)
                .putExtra("request_id", lastId).putExtra("response_code", paying ? RESULT_OK : RESULT_USER_CANCELED));
        if (paying) {
            String notificationId = UUID.randomUUID().toString();
            unconfirmed.put(notificationId, new JSONObject().put("notificationId", notificationId)
                    .put("orderId", UUID.randomUUID().toString()).put("packageName", packageName)
                    .put("productId", request.getString("ITEM_ID")).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("developerPayload", request.getString("DEVELOPER_PAYLOAD")));
            context.sendBroadcast(new Intent(PREFIX + "IN_APP_NOTIFY").setPackage(packageName)
                    .putExtra("notification_id", notificationId));
        }
    }
}
