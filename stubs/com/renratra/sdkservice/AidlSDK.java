/*
 * Stand-in for the Unipos SDK service interface (com.renratra.sdkservice.AidlSDK), written by hand as
 * aidl emits it, with only the USB switch and IC card calls that UniposService and UniposReader
 * make. ICCSendRecv puts a status byte (0 = OK) before the card's response and answers its length.
 */
package com.renratra.sdkservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.renratra.sdkservice.listener.CardObserver;

public interface AidlSDK extends IInterface {

    abstract class Stub extends Binder implements AidlSDK {
        private static final String DESCRIPTOR = "com.renratra.sdkservice.AidlSDK";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static AidlSDK asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof AidlSDK ? (AidlSDK) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    String getCurrentUSBState() throws RemoteException;

    int switchUSB(Mode mode) throws RemoteException;

    void checkCard(int cardType, int timeout, CardObserver observer) throws RemoteException;

    void abortCheckCard() throws RemoteException;

    int ICCSendRecv(byte[] apdu, int apduLength, byte[] recv) throws RemoteException;
}
