/*
 * Stand-in for the Feitian V11 POS service: the AidlProService binder, whose getProService hands out
 * an IProUsdkService over the card in `slot` (IC slot 1). readCard powers the card and answers its
 * ATR; psamExchangeApdu answers the card's whole response and its status word.
 */
package standin;

import android.os.IBinder;
import android.os.RemoteException;

import com.ft.posproducelib.AidlProService;
import com.ft.posproducelib.IProUsdkService;
import com.ft.posproducelib.IRFApduListener;
import com.ft.posproducelib.IReadCardListener;

import java.util.Arrays;

public class V11ProService extends AidlProService.Stub {
    public static final int ERR_SLOT = -1, ERR_NO_CARD = -2;

    public final CardSlot slot = new CardSlot();

    private final IProUsdkService.Stub usdk = new IProUsdkService.Stub() {
        @Override
        public int open(int slotNo) {
            return slotNo == 1 ? 0 : ERR_SLOT;
        }

        @Override
        public int close(int slotNo) {
            if (slotNo != 1) return ERR_SLOT;
            slot.powerOff();
            return 0;
        }

        @Override
        public int ICDetect(int slotNo) {
            return slotNo != 1 ? ERR_SLOT : slot.present() ? 0 : ERR_NO_CARD;
        }

        @Override
        public int readCard(int cardType, int slotNo, int timeout, IReadCardListener listener)
                throws RemoteException {
            if (slotNo != 1) return ERR_SLOT;
            byte[] atr = slot.powerOn();
            if (atr == null) listener.fail(ERR_NO_CARD, "No card");
            else listener.successData(atr, new int[] {atr.length}, new byte[0]);
            return 0;
        }

        @Override
        public int psamExchangeApdu(int slotNo, byte[] apdu, IRFApduListener listener)
                throws RemoteException {
            if (slotNo != 1) return ERR_SLOT;
            byte[] r = slot.transmit(apdu);
            if (r == null || r.length < 2) listener.fail(ERR_NO_CARD, "Card not powered");
            else listener.success(r, Arrays.copyOfRange(r, r.length - 2, r.length));
            return 0;
        }
    };

    @Override
    public IBinder getProService() {
        return usdk;
    }
}
