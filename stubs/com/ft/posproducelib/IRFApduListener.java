/*
 * Stand-in for the Feitian V11 POS service's APDU callback (com.ft.posproducelib.IRFApduListener),
 * written by hand as aidl emits it: the card's whole response and its two status-word bytes.
 */
package com.ft.posproducelib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRFApduListener extends IInterface {

    abstract class Stub extends Binder implements IRFApduListener {
        private static final String DESCRIPTOR = "com.ft.posproducelib.IRFApduListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRFApduListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here; aidl output wraps it in a Proxy instead.
            return iin instanceof IRFApduListener ? (IRFApduListener) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void success(byte[] result, byte[] sw1sw2) throws RemoteException;

    void fail(int errorCode, String errorString) throws RemoteException;
}
