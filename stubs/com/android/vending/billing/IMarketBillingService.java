/*
 * Stand-in for the market's in-app billing interface (version 2), which the market app serves
 * on a phone. Here the binder is the service object itself, so asInterface only casts it.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    abstract class Stub extends Binder implements IMarketBillingService {
        public static IMarketBillingService asInterface(IBinder binder) {
            // Only casts, unlike an AIDL stub, which wraps a remote binder in a proxy.
            return (IMarketBillingService) binder;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
