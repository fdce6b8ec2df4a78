/*
 * Stand-in for the Feitian V11 POS service's card interface (com.ft.posproducelib.IProUsdkService),
 * written by hand as aidl emits it, with only the IC slot calls that FTV11PosReader makes. Calls
 * answer 0 on success; readCard and psamExchangeApdu answer through their listener.
 */
package com.ft.posproducelib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IProUsdkService extends IInterface {

    abstract class Stub extends Binder implements IProUsdkService {
        private static final String DESCRIPTOR = "com.ft.posproducelib.IProUsdkService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IProUsdkService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here, where aidl output wraps it in a Proxy; this Stub
            // also lacks aidl's onTransact.
            return iin instanceof IProUsdkService ? (IProUsdkService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    int open(int slot) throws RemoteException;

    int close(int slot) throws RemoteException;

    int ICDetect(int slot) throws RemoteException;

    int readCard(int cardType, int slot, int timeout, IReadCardListener listener) throws RemoteException;

    int psamExchangeApdu(int slot, byte[] apdu, IRFApduListener listener) throws RemoteException;
}
