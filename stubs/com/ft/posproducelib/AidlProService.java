/*
 * Stand-in for the Feitian V11 POS service's entry interface (com.ft.posproducelib.AidlProService),
 * written by hand as aidl emits it: it hands out the IProUsdkService binder.
 */
package com.ft.posproducelib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlProService extends IInterface {

    abstract class Stub extends Binder implements AidlProService {
        private static final String DESCRIPTOR = "com.ft.posproducelib.AidlProService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static AidlProService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here; aidl output wraps it in a Proxy instead.
            return iin instanceof AidlProService ? (AidlProService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    IBinder getProService() throws RemoteException;
}
