/*
 * Finds the first account of type com.google and stores its name behind a fixed prefix as uID; uID
 * stays empty when there is none. Main sends it as the login uid and as the purchase auth.
 */
package mds.hod;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

public class Uid {
    public final String uID;

    public Uid(final Context ctx) {
        AccountManager am = (AccountManager) ctx.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = am.getAccounts();
        String accName = "";
        for (Account a : accounts) {
            if (a.type.equalsIgnoreCase("com.google")) {
                accName = "xda2" + a.name;
                Log.d(Main.TAG, "Konto: " + a.type);
                break;
            }
        }
        uID = accName;
    }
}
