/*
 * Stand-in for the Feitian SmartPos POS server's IC reader interface, written by hand as aidl emits
 * it: the calls IcReader makes through the bound server. Card status: 0 absent, 1 present and
 * powered, 2 present.
 */
package com.ftpos.library.smartpos.icreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IIcReader extends IInterface {

    abstract class Stub extends Binder implements IIcReader {
        private static final String DESCRIPTOR = "com.ftpos.library.smartpos.icreader.IIcReader";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IIcReader asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here; aidl output wraps it in a Proxy instead.
            return iin instanceof IIcReader ? (IIcReader) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    int getCardStatus(int[] status) throws RemoteException;

    void openCard(int slot, OnIcReaderCallback callback) throws RemoteException;

    int close() throws RemoteException;

    byte[] sendApdu(byte[] apdu) throws RemoteException;
}
