/*
 * Stand-in for the Unipos SDK's card-check callback (com.renratra.sdkservice.listener.CardObserver),
 * written by hand as aidl emits it. Status 0 is a card found, ESDKConstant.CHECK_CARD_TIME_OUT none.
 */
package com.renratra.sdkservice.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.renratra.sdkservice.CardMap;

public interface CardObserver extends IInterface {

    abstract class Stub extends Binder implements CardObserver {
        private static final String DESCRIPTOR = "com.renratra.sdkservice.listener.CardObserver";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static CardObserver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof CardObserver ? (CardObserver) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void onWaitingForCardSwipe() throws RemoteException;

    void onCheckCardCompleted(int cardType, int status, String PAN, String track2, CardMap additional)
            throws RemoteException;
}
