package mds.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the market's billing broadcasts and hands them to the {@link BillingService}.
 */
public class BillingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Copying the intent keeps the market's action and extras; setClass only redirects the
        // copy to BillingService.
        context.startService(new Intent(intent).setClass(context, BillingService.class));
    }
}
