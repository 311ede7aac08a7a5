// Stands in for the Play Store's in-app billing service interface (an AIDL interface, version 3):
// the calls InAppBillingHelper makes. In-process only: Stub.asInterface hands back the local object.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /** 0 when billing of this type is supported. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** RESPONSE_CODE, INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST of the owned items. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** RESPONSE_CODE and BUY_INTENT, a PendingIntent of the purchase screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            // A binder from another process gives null in this stub, where the AIDL-generated
            // asInterface wraps it in a Proxy.
            return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
