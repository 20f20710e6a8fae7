/*
 * Receives in-app billing callbacks from the PurchaseObserver base class and reacts only when a
 * purchase reaches the PURCHASED state, handing it to the Main instance on a new background
 * thread; the remaining callbacks only log.
 */
package mds.billing;

import android.os.Handler;
import android.util.Log;

import mds.hod.Main;

/**
 * {@link PurchaseObserver} that passes completed purchases on to the main
 * activity.
 */
public class DragonPurchaseObserver extends PurchaseObserver {
    private static final String TAG = "@@@";
    Main main;

    public DragonPurchaseObserver(Main main,
            Handler handler) {
        super(main, handler);
	this.main = main;
    }

    @Override
    public void onBillingSupported(boolean supported) {
	Log.i(TAG, "onbillingSupported");
    }

    @Override
    public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
            final String itemId, int quantity, long purchaseTime,
            String developerPayload) {
        // Every other purchase state is ignored here.
        if (purchaseState == Consts.PurchaseState.PURCHASED) {
            // Process the purchase off the calling thread
            new Thread(new Runnable() {
            	public void run(){
            	    // None of the callback's arguments are passed on, and each purchase starts its
            	    // own thread, so two quick purchases can run processNewPurchase at the same
            	    // time.
            	    main.processNewPurchase();
            	}
            }).start();
        }
    }        

    @Override
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
	Log.i(TAG, "onRequestPurchaseResponse");
	Log.i(TAG, "responscode = "+responseCode);
    }

    @Override
    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
	Log.i(TAG, "onRestoreTransactionResponse");
    }
}
