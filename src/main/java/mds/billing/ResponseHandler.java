/*
 * Keeps one registered observer in a static field and forwards the billing service's results to
 * it; each forward is dropped while no observer is registered.
 */
package mds.billing;

import android.app.PendingIntent;
import android.content.Context;

import mds.billing.BillingService.RequestPurchase;
import mds.billing.Consts.PurchaseState;
import mds.billing.Consts.ResponseCode;

/**
 * Hands the answers of the billing service to the registered {@link PurchaseObserver} and
 * stores purchase state changes in the {@link PurchaseDatabase}.
 */
public class ResponseHandler {
    private static PurchaseObserver sPurchaseObserver;

    public static void register(PurchaseObserver observer) {
        // A later registration replaces the earlier one; passing null stops all forwarding.
        sPurchaseObserver = observer;
    }

    static void buyPageIntentResponse(PendingIntent pendingIntent) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.startBuyPageActivity(pendingIntent);
        }
    }

    static void responseCodeReceived(RequestPurchase request, ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }

    static void purchaseResponse(Context context, PurchaseState purchaseState, String productId, String orderId,
            long purchaseTime, String developerPayload, String signedData, String signature) {
        // The purchase is stored first, whether or not an observer is registered, and the quantity
        // the database returns is what the observer receives.
        int quantity = PurchaseDatabase.getPurchaseDatabase(context).updatePurchase(orderId, productId,
                purchaseState, purchaseTime, developerPayload, signedData, signature);
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, quantity, purchaseTime,
                    developerPayload);
        }
    }
}
