/*
 * Stand-in for the Unipos SDK service: an AidlSDK binder over the card in `slot`, with the USB
 * switch (`usbMode`, Mode.Device at first). checkCard powers a newly found IC card;
 * ICCSendRecv answers status byte 0 and the card's response.
 */
package standin;

import android.os.RemoteException;

import com.renratra.sdkservice.AidlSDK;
import com.renratra.sdkservice.CardMap;
import com.renratra.sdkservice.ESDKConstant;
import com.renratra.sdkservice.Mode;
import com.renratra.sdkservice.listener.CardObserver;

import java.util.Arrays;

public class UniposSdkService extends AidlSDK.Stub {
    private static final int IC = 2;

    public final CardSlot slot = new CardSlot();
    public volatile Mode usbMode = Mode.Device;

    @Override
    public String getCurrentUSBState() {
        return "USB mode: " + usbMode.name();
    }

    @Override
    public int switchUSB(Mode mode) {
        usbMode = mode;
        return ESDKConstant.PROCESS_SUCCESS;
    }

    @Override
    public void checkCard(int cardType, int timeout, CardObserver observer) throws RemoteException {
        boolean found = slot.powered() || slot.powerOn() != null;
        observer.onCheckCardCompleted(IC, found ? ESDKConstant.PROCESS_SUCCESS
                : ESDKConstant.CHECK_CARD_TIME_OUT, "", "", new CardMap());
    }

    @Override
    public void abortCheckCard() {
    }

    @Override
    public int ICCSendRecv(byte[] apdu, int apduLength, byte[] recv) {
        byte[] r = slot.transmit(Arrays.copyOf(apdu, apduLength));
        if (r == null) return ESDKConstant.ACCESS_DEVICE_ERROR;
        if (r.length + 1 > recv.length) return ESDKConstant.DEVICE_RECEIVE_TOOLONG;
        recv[0] = 0;
        System.arraycopy(r, 0, recv, 1, r.length);
        return r.length + 1;
    }
}
