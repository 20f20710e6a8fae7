/*
 * Sends in-app billing requests to the market's billing service over a bound connection, and
 * handles the market's broadcasts. Each request goes through send. It runs at once if the service
 * is connected; otherwise it waits in pending while bindService connects, and onServiceConnected
 * then runs the queue in order. run hands each answer to the request's answered method, which for
 * a purchase records it in sentPurchases and passes the buy page to ResponseHandler. In
 * onStartCommand, response codes are matched back to their purchase, notifications trigger a
 * purchase-information request, and purchase state changes are parsed, stored and confirmed.
 */
package mds.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the market's billing service (version 2 of its protocol). The activity makes one to
 * request purchases; the market's broadcasts reach another, started by {@link BillingReceiver}.
 * Requests made before the market's service is connected wait for the connection.
 */
public class BillingService extends Service implements ServiceConnection {
    private static final String TAG = "BillingService";
    /**
     * Supplies the nonce put in each purchase-information request; one generator is shared by all
     * instances.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Purchase requests by the id the market gave them, until their response code comes. */
    private static final HashMap<Long, RequestPurchase> sentPurchases = new HashMap<Long, RequestPurchase>();

    /**
     * Requests made while market is null, kept in the order they were sent until
     * onServiceConnected runs and empties them.
     */
    private final LinkedList<Request> pending = new LinkedList<Request>();
    /**
     * The bound billing service: null until onServiceConnected, and null again after
     * onServiceDisconnected, which makes the next send bind anew.
     */
    private IMarketBillingService market;

    /** A request to the market and what is done with its answer. */
    class Request {
        /**
         * Every request carries the method, API version 1 and this app's package name; subclasses
         * and callers add their own keys to this bundle.
         */
        final Bundle request = new Bundle();

        Request(String method) {
            request.putString(Consts.BILLING_REQUEST_METHOD, method);
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
        }

        /**
         * By default an answer is only logged by run; only RequestPurchase acts on it.
         */
        void answered(Bundle response) {
        }
    }

    public class RequestPurchase extends Request {
        RequestPurchase(String itemId, String developerPayload) {
            super(Consts.REQUEST_PURCHASE);
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, itemId);
            request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, developerPayload);
        }

        @Override
        void answered(Bundle response) {
            // The map is static, so the instance started for the later response-code broadcast can
            // find the request the activity's instance sent, under the request id the market
            // returned.
            sentPurchases.put(response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID), this);
            PendingIntent buyPage = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
            ResponseHandler.buyPageIntentResponse(buyPage);
        }
    }

    public class RestoreTransactions {
    }

    /**
     * Lets an instance the system did not start use the given context for bindService and
     * getPackageName.
     */
    public void setContext(Context context) {
        attachBaseContext(context);
    }

    /**
     * @return false when the market's billing service can't be bound
     */
    public boolean requestPurchase(String itemId, String developerPayload) {
        return send(new RequestPurchase(itemId, developerPayload));
    }

    private boolean send(Request request) {
        if (market != null) {
            run(request);
            return true;
        }
        // Queued before binding, so that onServiceConnected, which runs the queue, finds it there.
        pending.add(request);
        Intent bind = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
        if (bindService(bind, this, Context.BIND_AUTO_CREATE)) {
            return true;
        }
        Log.w(TAG, "could not bind to the market's billing service");
        // No connection is coming, so the request would never run; it is dropped, and false tells
        // the caller.
        pending.remove(request);
        return false;
    }

    /**
     * A RemoteException is only logged: answered is not called, and send has already returned
     * true.
     */
    private void run(Request request) {
        try {
            Bundle response = market.sendBillingRequest(request.request);
            Log.i(TAG, request.request.getString(Consts.BILLING_REQUEST_METHOD) + ": "
                    + Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
            request.answered(response);
        } catch (RemoteException e) {
            Log.w(TAG, "billing request failed", e);
        }
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        market = IMarketBillingService.Stub.asInterface(service);
        // Runs the queued requests first in, first out, so the market receives them in the order
        // they were sent.
        while (!pending.isEmpty()) {
            run(pending.removeFirst());
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        market = null;
    }

    public void unbind() {
        try {
            unbindService(this);
        } catch (IllegalArgumentException e) {
            // never bound
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handles a broadcast of the market, handed on by {@link BillingReceiver}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
            // remove lets each request id be answered once. An intent without the id looks up -1,
            // finds nothing and passes a null request on. A missing response code counts as
            // RESULT_ERROR.
            RequestPurchase request = sentPurchases.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
            ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.valueOf(
                    intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal())));
        } else if (Consts.ACTION_NOTIFY.equals(action)) {
            Request info = new Request(Consts.GET_PURCHASE_INFORMATION);
            // A fresh random nonce goes with the single notification id of this broadcast.
            info.request.putLong(Consts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
            info.request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS,
                    new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) });
            send(info);
        } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
                    intent.getStringExtra(Consts.INAPP_SIGNATURE));
        }
        // If the system kills the service, it is not recreated just to receive a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Stores each order of the signed data and confirms its notification. The signature is not
     * checked here: the game server checks it.
     */
    private void purchaseStateChanged(String signedData, String signature) {
        ArrayList<String> notifyIds = new ArrayList<String>();
        try {
            JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                // An order without notificationId is still stored, but there is nothing to confirm
                // for it.
                if (order.has("notificationId")) {
                    notifyIds.add(order.getString("notificationId"));
                }
                ResponseHandler.purchaseResponse(this, Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
                        order.getString("productId"), order.getString("orderId"), order.getLong("purchaseTime"),
                        order.optString("developerPayload", null), signedData, signature);
            }
        } catch (JSONException e) {
            // A JSON error stops at the failing order; orders already passed on stay stored, and
            // their ids are still confirmed below.
            Log.w(TAG, "bad purchase data", e);
        }
        // Example: orders carrying ids a and b give one CONFIRM_NOTIFICATIONS request with [a, b];
        // with no ids, no request is sent.
        if (!notifyIds.isEmpty()) {
            Request confirm = new Request(Consts.CONFIRM_NOTIFICATIONS);
            confirm.request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, notifyIds.toArray(new String[0]));
            send(confirm);
        }
    }
}
