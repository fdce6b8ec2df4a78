/*
 * Stand-in for the Feitian V11 POS service's card-read callback (com.ft.posproducelib.IReadCardListener),
 * written by hand as aidl emits it.
 */
package com.ft.posproducelib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IReadCardListener extends IInterface {

    abstract class Stub extends Binder implements IReadCardListener {
        private static final String DESCRIPTOR = "com.ft.posproducelib.IReadCardListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IReadCardListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here; aidl output wraps it in a Proxy instead.
            return iin instanceof IReadCardListener ? (IReadCardListener) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void success(byte[] data) throws RemoteException;

    void successData(byte[] atr, int[] info, byte[] data) throws RemoteException;

    void fail(int errorCode, String errorString) throws RemoteException;
}
