/*
 * Stand-in for the Feitian SmartPos POS server: the IIcReader binder that ServiceManager binds,
 * over the card in `slot`.
 */
package standin;

import com.ftpos.library.smartpos.icreader.IIcReader;
import com.ftpos.library.smartpos.icreader.OnIcReaderCallback;

public class SmartPosService extends IIcReader.Stub {
    public static final int ERR_NO_CARD = 0x8010;

    public final CardSlot slot = new CardSlot();

    @Override
    public int getCardStatus(int[] status) {
        status[0] = !slot.present() ? 0 : slot.powered() ? 1 : 2;
        return 0;
    }

    @Override
    public void openCard(int slotNo, OnIcReaderCallback callback) {
        byte[] atr = slotNo == 1 ? slot.powerOn() : null;
        if (atr == null) callback.onError(ERR_NO_CARD);
        else callback.onCardATR(atr);
    }

    @Override
    public int close() {
        slot.powerOff();
        return 0;
    }

    @Override
    public byte[] sendApdu(byte[] apdu) {
        return slot.transmit(apdu);
    }
}
