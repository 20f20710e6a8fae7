/*
 * Stand-in for the Facebook SDK's sign-in and feed dialog, which this machine can't reach.
 * authorize signs in at once with a token it makes, valid for 60 days; dialog logs what it would
 * post and answers with a new post id; logout drops the token.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class Facebook {
    public static final int FORCE_DIALOG_AUTH = -1;
    private static final String TAG = "Facebook";
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

    public interface DialogListener {
        void onComplete(Bundle values);
    }

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public boolean isSessionValid() {
        // An expiry of 0 ends the session here; the Facebook SDK treats 0 as never expiring.
        return accessToken != null && System.currentTimeMillis() < accessExpires;
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        accessToken = appId + "|" + UUID.randomUUID();
        accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME;
        Log.i(TAG, "signed in to " + appId);
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        listener.onComplete(values);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        // sign-in ends in authorize itself
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        Log.i(TAG, action + ": " + parameters);
        Bundle values = new Bundle();
        values.putString("post_id", appId + "_" + UUID.randomUUID());
        listener.onComplete(values);
    }

    public String logout(Context context) {
        accessToken = null;
        accessExpires = 0;
        return "true";
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }
}
