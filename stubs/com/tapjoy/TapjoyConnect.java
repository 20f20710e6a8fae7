/*
 * Stand-in for the Tapjoy offers service, which is not served here: it keeps the connection
 * and the user id, and logs the offers it would show for that user.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
    private static final String TAG = "TapjoyConnect";
    private static TapjoyConnect instance;
    private final String appId;
    private String userId;

    private TapjoyConnect(String appId) {
        this.appId = appId;
    }

    /**
     * The secret key is ignored; nothing is sent anywhere.
     */
    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        instance = new TapjoyConnect(appId);
        Log.i(TAG, "connected " + context.getPackageName() + " as " + appId);
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void setUserID(String userId) {
        this.userId = userId;
    }

    public void showOffers() {
        Log.i(TAG, "offers of " + appId + " for user " + userId);
    }
}
