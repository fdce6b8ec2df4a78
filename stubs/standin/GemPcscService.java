/*
 * Stand-in for the Gemalto POS services: the GemPCSC service (an IGemPCSC binder listing the given
 * readers, all over the card in `slot`) and, from featureService(), the extra-feature Messenger that
 * answers SET_POWER with the power state set, echoing the component keys (state in `power`).
 */
package standin;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.gemalto.gempcsc.GemPCSC_Reader;
import com.gemalto.gempcsc.IGemPCSC;

import java.util.HashMap;
import java.util.Map;

public class GemPcscService extends IGemPCSC.Stub {
    public static final int SET_POWER = 7;
    public static final int ERR_SESSION = 1, ERR_NO_CARD = 2;

    public final CardSlot slot = new CardSlot();
    public final Map<String, Boolean> power = new HashMap<>();
    private final GemPCSC_Reader[] readers;
    private final Map<Integer, GemPCSC_Reader> sessions = new HashMap<>();
    private int lastSession, lastError;

    public GemPcscService(GemPCSC_Reader... readers) {
        this.readers = readers;
    }

    public IBinder featureService() {
        return new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what != SET_POWER) return false;
            Message reply = Message.obtain(null, SET_POWER, msg.arg1, 0);
            Bundle data = new Bundle(msg.getData());
            for (String key : msg.getData().keySet()) power.put(key, msg.arg1 == 1);
            data.putBoolean("result_boolean", msg.arg1 == 1);
            reply.setData(data);
            try {
                msg.replyTo.send(reply);
            } catch (RemoteException e) {
                return false;
            }
            return true;
        })).getBinder();
    }

    private synchronized boolean fail(int error) {
        lastError = error;
        return false;
    }

    @Override
    public synchronized int GemPCSC_Initialize() {
        sessions.put(++lastSession, null);
        return lastSession;
    }

    @Override
    public synchronized void GemPCSC_Finalize(int session) {
        if (sessions.remove(session) != null) slot.powerOff();
    }

    @Override
    public synchronized int GemPCSC_GetLastError() {
        return lastError;
    }

    @Override
    public synchronized GemPCSC_Reader[] GemPCSC_ListReaders(int session) {
        return sessions.containsKey(session) ? readers : new GemPCSC_Reader[0];
    }

    @Override
    public synchronized boolean GemPCSC_Connect(int session, GemPCSC_Reader reader) {
        if (!sessions.containsKey(session)) return fail(ERR_SESSION);
        if (!slot.present()) return fail(ERR_NO_CARD);
        sessions.put(session, reader);
        if (!slot.powered()) slot.powerOn();
        return true;
    }

    @Override
    public synchronized boolean GemPCSC_Disconnect(int session) {
        if (sessions.get(session) == null) return fail(ERR_SESSION);
        sessions.put(session, null);
        slot.powerOff();
        return true;
    }

    @Override
    public synchronized boolean GemPCSC_IsConnected(int session) {
        return sessions.get(session) != null;
    }

    @Override
    public synchronized boolean GemPCSC_IsCardPresent(int session) {
        return sessions.get(session) != null && slot.present();
    }

    @Override
    public synchronized boolean GemPCSC_BeginTransaction(int session) {
        return sessions.get(session) != null || fail(ERR_SESSION);
    }

    @Override
    public synchronized boolean GemPCSC_EndTransaction(int session) {
        return sessions.get(session) != null || fail(ERR_SESSION);
    }

    @Override
    public synchronized byte[] GemPCSC_Transmit(int session, byte[] apdu) {
        byte[] response = sessions.get(session) != null ? slot.transmit(apdu) : null;
        if (response == null) fail(ERR_NO_CARD);
        return response;
    }
}
