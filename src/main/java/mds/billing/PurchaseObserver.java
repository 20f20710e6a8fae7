/*
 * Base class for an activity's listener of billing results. ResponseHandler calls its
 * package-private methods: one starts the buy page from the activity, and the other moves purchase
 * state changes onto the handler's thread before calling the abstract callback.
 */
package mds.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Handler;
import android.util.Log;

import mds.billing.BillingService.RequestPurchase;
import mds.billing.BillingService.RestoreTransactions;
import mds.billing.Consts.PurchaseState;
import mds.billing.Consts.ResponseCode;

/**
 * Receives the answers of the billing service for an activity. Purchase state changes are run
 * on the activity's handler.
 */
public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";
    private final Activity mActivity;
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
            long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

    /**
     * Starts the market's buy page from the activity.
     */
    void startBuyPageActivity(PendingIntent pendingIntent) {
        try {
            // The activity is the context the pending intent is sent from; a canceled intent is
            // logged, and no buy page starts.
            pendingIntent.send(mActivity, 0, null);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "buy page not started", e);
        }
    }

    void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final int quantity,
            final long purchaseTime, final String developerPayload) {
        // The caller runs inside the billing service; posting makes onPurchaseStateChange run
        // later on the handler's thread, not during this call.
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }
}
