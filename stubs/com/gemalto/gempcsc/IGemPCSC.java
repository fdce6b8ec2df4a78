/*
 * Stand-in for Gemalto's GemPCSC service interface (com.gemalto.gempcsc.IGemPCSC), written by hand as
 * aidl emits it, with only the calls that GemaltoPosService and GemaltoReader make. Sessions are
 * positive handles from GemPCSC_Initialize.
 */
package com.gemalto.gempcsc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IGemPCSC extends IInterface {

    abstract class Stub extends Binder implements IGemPCSC {
        private static final String DESCRIPTOR = "com.gemalto.gempcsc.IGemPCSC";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IGemPCSC asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here, where aidl output wraps it in a Proxy; this Stub
            // also lacks the onTransact that aidl output uses to serve incoming calls.
            return iin instanceof IGemPCSC ? (IGemPCSC) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    int GemPCSC_Initialize() throws RemoteException;

    void GemPCSC_Finalize(int session) throws RemoteException;

    int GemPCSC_GetLastError() throws RemoteException;

    GemPCSC_Reader[] GemPCSC_ListReaders(int session) throws RemoteException;

    boolean GemPCSC_Connect(int session, GemPCSC_Reader reader) throws RemoteException;

    boolean GemPCSC_Disconnect(int session) throws RemoteException;

    boolean GemPCSC_IsConnected(int session) throws RemoteException;

    boolean GemPCSC_IsCardPresent(int session) throws RemoteException;

    boolean GemPCSC_BeginTransaction(int session) throws RemoteException;

    boolean GemPCSC_EndTransaction(int session) throws RemoteException;

    byte[] GemPCSC_Transmit(int session, byte[] apdu) throws RemoteException;
}
