/*
 * Builds the alert shown when in-app billing cannot be used, offering a way to open a help page.
 */
package mds.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import mds.hod.R;

public class DialogGenerator {

    /**
     * An alert with an OK button that closes it and a "learn more" button that opens helpUrl.
     */
    public static Dialog createNoBillingDialog(final Activity activity, String title, String message,
            final String helpUrl) {
        // The dialog is only created, not shown; the caller shows it. helpUrl is parsed only when
        // the button is pressed.
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl)));
                    }
                }).create();
    }
}
