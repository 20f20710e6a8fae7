package mds.util;

import android.os.Bundle;

import com.facebook.android.Facebook;

/**
 * A {@link Facebook.DialogListener} that does nothing, so that callers override only what they need.
 */
public class FacebookDialogListenerAdapter implements Facebook.DialogListener {
    /**
     * The values of a completed dialog are ignored here.
     */
    public void onComplete(Bundle values) {
    }
}
