/*
 * Posts a message with a picture to the user's Facebook feed through the SDK's feed dialog,
 * logging in first when no valid session exists. The access token and its expiry live in the
 * activity's private preferences; they are reloaded before each post or logout and saved after a
 * successful login. When the dialog returns a post id, it goes to the FacebookPostListener. The
 * host activity forwards its activity results through authorizeCallback so the SDK can finish the
 * login flow.
 */
package mds.hod;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;

import mds.util.FacebookDialogListenerAdapter;

public class FacebookPoster {

    public interface FacebookPostListener {
	// gdy jest powiadomienie o pomyslnym post na facebooka
	void posted(String postId);
    }

    private Facebook facebookClient;
    private Activity context;
    private FacebookPostListener facebookPostListener;

    public FacebookPoster(Activity context,
	    FacebookPostListener facebookPostListener) {
	this.context = context;
	this.facebookPostListener = facebookPostListener;
	facebookClient = new Facebook(context.getResources().getString(
		R.string.facebook_appid));
    }

    public void tryToPostAndAuthorize(final String message,
	    final String pictureUrl) {
	// Reloading on every call picks up a token saved in an earlier run, or cleared by logout.
	loadTokenFromPrefs();
	if (facebookClient.isSessionValid()) {
	    tryToPost(message, pictureUrl);
	} else {
	    // The empty array asks for no extra permissions; posting continues only from onComplete,
	    // after the new token has been stored.
	    facebookClient.authorize(context, new String[] {},
		    Facebook.FORCE_DIALOG_AUTH,
		    new FacebookDialogListenerAdapter() {
			@Override
			public void onComplete(Bundle values) {
			    saveTokenToPrefs(
				    facebookClient.getAccessToken(),
				    facebookClient.getAccessExpires());
			    tryToPost(message, pictureUrl);
			}
		    });
	}
    }

    private void loadTokenFromPrefs() {
	SharedPreferences preferences = context.getPreferences(Context.MODE_PRIVATE);
	String facebookToken = preferences.getString("facebook_token", null);
	// With nothing stored, the client gets a null token and a zero expiry.
	long facebookExpires = preferences.getLong("facebook_expires", 0);
	Log.i("@@@", "token: " + facebookToken + "; " + facebookExpires);
	facebookClient.setAccessToken(facebookToken);
	facebookClient.setAccessExpires(facebookExpires);
    }

    private void saveTokenToPrefs(String facebookToken, long facebookExpires) {
	SharedPreferences preferences = context.getPreferences(Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = preferences.edit();
	editor.putString("facebook_token", facebookToken);
	editor.putLong("facebook_expires", facebookExpires);
	editor.commit();
    }

    public void logout() {
	loadTokenFromPrefs();
	// The stored token is cleared before the SDK logout, so the next post asks for a login again
	// even if logout throws.
	saveTokenToPrefs(null, 0L);
	try {
	    facebookClient.logout(context);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	facebookClient.authorizeCallback(requestCode, resultCode, data);
    }

    private void tryToPost(final String message, final String pictureUrl) {
	Facebook.DialogListener postListener = new FacebookDialogListenerAdapter() {
	    @Override
	    public void onComplete(Bundle values) {
		try {
		    String postId = values.getString("post_id");
		    // The dialog can complete without a post_id, so the listener is called only when one
		    // is present.
		    if (postId != null) {
			facebookPostListener.posted(postId);
		    }
		} catch (Exception e) {
		    Log.i("@@@", "problem z post_id: " + e);
		}
	    };
	};

	Resources resources = context.getResources();
	Bundle params = new Bundle();
	params.putString("link", resources.getString(R.string.facebook_link));
	// The picture address is the base URL resource joined to pictureUrl, so callers pass a path
	// relative to that base.
	params.putString("picture",
		resources.getString(R.string.facebook_base_image_url)
			+ pictureUrl);
	params.putString("title", resources.getString(R.string.facebook_title));
	params.putString("caption",
		resources.getString(R.string.facebook_caption));
	params.putString("description", message);
	facebookClient.dialog(context, "feed", params, postListener);
    }

}
