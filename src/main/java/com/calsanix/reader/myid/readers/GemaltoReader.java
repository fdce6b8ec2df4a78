/*
 * Connects the SmartcardReader contract to the pos context's IGemPCSC service. initReader opens a
 * session and starts a card-presence poller, powerOnCard connects to the card, transmit exchanges
 * command bytes, and finalizeReader closes the session, so calls must come in that order.
 * powerOnCard, powerOffCard and transmit refuse to run without a positive session id, and transmit
 * also needs a prior successful powerOnCard. The int methods return 0 on success or an ERR_GEM
 * code. The poller reads the session id and listener from its own thread, and session calls here
 * are bracketed by its lock and unlock.
 */
package com.calsanix.reader.myid.readers;

import android.os.RemoteException;
import android.util.Log;

import com.calsanix.reader.myid.MyIDReaderStatus;
import com.calsanix.reader.myid.services.GemaltoPosService;
import com.calsanix.reader.myid.services.PollingThread;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GemaltoReader implements SmartcardReader {

    private static final String TAG = "MyID_Gemalto";

    private boolean mReaderInited = false;
    /**
     * Set only after powerOnCard finds a card, and cleared by powerOffCard or finalizeReader;
     * transmit refuses to run while it is false, and isPowerOn also needs a live session.
     */
    private boolean mReaderPowered = false;
    /**
     * Session handle from GemPCSC_Initialize; a value of 0 or below means no session, which is
     * what mIsGemaltoInit tests.
     */
    private int mSessionId = 0;

    private AtomicBoolean isReaderConnected = new AtomicBoolean(false);
    /**
     * Once initReader calls startPolling, each step reconnects the session if needed and reports
     * card insertion or removal to the listener only when presence changes.
     */
    private PollingThread mCardStatThread = new PollingThread(new PollingThread.OnPollingExecute() {
        // Starts as removed, so no event fires if the slot is empty at start; the first poll that
        // sees a card reports CARD_INSERTED.
        private short cardLastStatus = MyIDReaderStatus.CARD_REMOVE;

        @Override
        public void onExecute() {
            try {
                if (mReaderEventListener == null)
                    return;

                // A dropped connection is retried on each poll; if it still fails, the second
                // check below treats the card as absent.
                if (mPosContext.getIGemPCSC().GemPCSC_IsConnected(mSessionId) == false) {
                    mPosContext.getIGemPCSC().GemPCSC_Connect(mSessionId, mPosContext.getReader());
                }

                boolean cardPresent = false;
                if (mPosContext.getIGemPCSC().GemPCSC_IsConnected(mSessionId) == false) {
                    cardPresent = false;
                } else {
                    cardPresent = mPosContext.getIGemPCSC().GemPCSC_IsCardPresent(mSessionId);
                }

                // Example: last status removed and a card now present gives one CARD_INSERTED
                // event; the next poll with the card still there reaches the final else and sends
                // nothing.
                if (cardPresent && (cardLastStatus != MyIDReaderStatus.CARD_INSERTED)) {
                    cardLastStatus = MyIDReaderStatus.CARD_INSERTED;
                } else if (!cardPresent && (cardLastStatus != MyIDReaderStatus.CARD_REMOVE)) {
                    cardLastStatus = MyIDReaderStatus.CARD_REMOVE;
                } else {
                    return;
                }

                mReaderEventListener.onReaderEvent(GemaltoReader.this, cardLastStatus);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    });
    private final GemaltoPosService.GemaltoPosContext mPosContext;

    /**
     * The int methods return ERR_GEM plus a small offset, e.g. ERR_GEM_POWER_ON_CARD is 12288 + 2
     * = 12290; 0 means success.
     */
    private static final int ERR_GEM = 12288;
    private static final int ERR_GEM_NOT_INIT = ERR_GEM + 0x0001;
    private static final int ERR_GEM_POWER_ON_CARD = ERR_GEM + 0x0002;
    private static final int ERR_GEM_CARD_NOT_POWERED = ERR_GEM + 0x0003;
    private static final int ERR_GEM_POWER_OFF_CARD = ERR_GEM + 0x0004;
    private static final int ERR_GEM_INVALID_PARAMETER = ERR_GEM + 0x0005;
    private static final int ERR_GEM_BUFF_NOT_SUFFICIENT = ERR_GEM + 0x0006;
    private static final int ERR_GEM_ERR_TRANSMIT = ERR_GEM + 0x0007;
    private static final int ERR_GEM_ERR_BEGIN_TRANSACTION = ERR_GEM + 0x0008;
    private static final int ERR_GEM_ERR_END_TRANSACTION = ERR_GEM + 0x0009;

    private String mIsNull(Object o) {
        return (o == null) ? "NULL" : "VALID";
    }

    private boolean mIsGemaltoInit() {

        if ((mPosContext.getIGemPCSC() == null) || (mSessionId <= 0))
            return false;

        return true;
    }

    public GemaltoReader(GemaltoPosService.GemaltoPosContext posContext) {
        super();
        this.mPosContext = posContext;
    }

    @Override
    public boolean initReader() {

        if (mPosContext.getIGemPCSC() == null)
            return false;

        // Released in finally, so the lock is freed on both the success and the failure path, the
        // same pairing every locking method here uses.
        mCardStatThread.lock();

        try {
            // init first
            mSessionId = mPosContext.getIGemPCSC().GemPCSC_Initialize();
            // A non-positive id becomes an exception carrying the service's last error, so it is
            // logged once and false is returned; polling is then never started.
            if (mSessionId <= 0) {
                throw new Exception("Invalid session ID. SessionID:" + mSessionId
                        + ", Error:" + mPosContext.getIGemPCSC().GemPCSC_GetLastError());
            }

            mCardStatThread.startPolling();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        } finally {
            mCardStatThread.unlock();
        }

        return true;
    }

    @Override
    public void finalizeReader() {
        // The listener is cleared before polling stops, so a poll step that starts now returns
        // early instead of reporting an event for a reader being shut down.
        mReaderEventListener = null;

        if (mCardStatThread != null)
            mCardStatThread.quitPolling();

        mCardStatThread.lock();

        try {
            if (mIsGemaltoInit()) {
                mPosContext.getIGemPCSC().GemPCSC_Finalize(mSessionId);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            // The finalized session is dropped, so calls after this fail the init check.
            mSessionId = 0;
            mReaderPowered = false;
            mCardStatThread.unlock();
        }
        // A thread starts only once, so a fresh one is left for the next initReader.
        mCardStatThread = mCardStatThread.renew();
    }

    @Override
    public String getReaderName() {
        return mPosContext.getReader().getReaderName();
    }

    @Override
    public int powerOnCard() {

        if (!mIsGemaltoInit()) {
            return ERR_GEM_NOT_INIT;
        }

        mCardStatThread.lock();

        try {
            // The connect result is not used; success is judged by whether a card is present
            // afterwards, so an empty slot yields ERR_GEM_POWER_ON_CARD and leaves mReaderPowered
            // unchanged.
            mPosContext.getIGemPCSC().GemPCSC_Connect(mSessionId, mPosContext.getReader());

            boolean status = mPosContext.getIGemPCSC().GemPCSC_IsCardPresent(mSessionId);
            if (!status) {
                throw new Exception("Failed to connect to reader. Error: "
                        + mPosContext.getIGemPCSC().GemPCSC_GetLastError());
            }

            mReaderPowered = true;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return ERR_GEM_POWER_ON_CARD;
        } finally {
            mCardStatThread.unlock();
        }

        return 0;
    }

    @Override
    public boolean isPowerOn() {
        return (mIsGemaltoInit() && mReaderPowered);
    }

    @Override
    public int powerOffCard() {

        if (!mIsGemaltoInit()) {
            return ERR_GEM_NOT_INIT;
        }

        mCardStatThread.lock();

        try {
            boolean status = mPosContext.getIGemPCSC().GemPCSC_Disconnect(mSessionId);
            if (!status) {
                throw new Exception("Failed to disconnect to reader. Error:" + mPosContext.getIGemPCSC().GemPCSC_GetLastError());
            }
            mReaderPowered = false;

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return ERR_GEM_POWER_OFF_CARD;
        } finally {
            mCardStatThread.unlock();
        }

        return 0;
    }

    @Override
    public int beginTransaction() {
        // No session check is made here; the current mSessionId is passed as is, and a false
        // result or a remote error both map to ERR_GEM_ERR_BEGIN_TRANSACTION.
        try {
            boolean status = mPosContext.getIGemPCSC().GemPCSC_BeginTransaction(mSessionId);
            return status ? 0 : ERR_GEM_ERR_BEGIN_TRANSACTION;
        } catch (RemoteException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return ERR_GEM_ERR_BEGIN_TRANSACTION;
        }
    }

    @Override
    public int endTransaction() {
        try {
            boolean status = mPosContext.getIGemPCSC().GemPCSC_EndTransaction(mSessionId);
            return status ? 0 : ERR_GEM_ERR_END_TRANSACTION;
        } catch (RemoteException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return ERR_GEM_ERR_END_TRANSACTION;
        }
    }

    @Override
    public int transmit(byte[] sendData, int sendDataLength, byte[] receiveData, int[] receiveLength) {

        if ((sendData == null) || (receiveData == null) || (receiveLength == null) || (sendDataLength <= 0)) {
            Log.e(TAG, String.format("Invalid parameter. sendData:%s, receiveData:%s, receiveLength:%s, sendDataLength:%d",
                    mIsNull(sendData), mIsNull(receiveData), mIsNull(receiveLength), sendDataLength));
            return ERR_GEM_INVALID_PARAMETER;
        }

        if (!mIsGemaltoInit()) {
            Log.e(TAG, "reader is not initialize");
            return ERR_GEM_NOT_INIT;
        }

        if (!mReaderPowered) {
            Log.e(TAG, "reader is not power on");
            return ERR_GEM_CARD_NOT_POWERED;
        }

        // receiveLength[0] is the caller's declared capacity on entry and the response length on
        // return; a capacity larger than the real buffer is rejected before anything is sent.
        if (receiveData.length < receiveLength[0]) {
            Log.e(TAG, "receive length is different. receiveSize: " + receiveData.length
                    + " receiveLengthValue: " + receiveLength[0]);
            return ERR_GEM_BUFF_NOT_SUFFICIENT;
        }

        mCardStatThread.lock();

        try {
            // Only the first sendDataLength bytes are sent: for a 10-byte sendData and a length of
            // 5, a 5-byte copy goes out.
            byte[] response = mPosContext.getIGemPCSC().GemPCSC_Transmit(mSessionId, Arrays.copyOf(sendData, sendDataLength));
            // The response is checked against the real buffer, so a 260-byte response into a
            // 258-byte buffer returns ERR_GEM_BUFF_NOT_SUFFICIENT and leaves receiveLength[0]
            // unchanged.
            if (receiveData.length < response.length) {
                Log.e(TAG, "responseSize: " + response.length + " receiveSize: " + receiveData.length
                        + " receiveLengthValue: " + receiveLength[0]);
                return ERR_GEM_BUFF_NOT_SUFFICIENT;
            }

            receiveLength[0] = response.length;
            System.arraycopy(response, 0, receiveData, 0, response.length);

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return ERR_GEM_ERR_TRANSMIT;
        } finally {
            mCardStatThread.unlock();
        }

        return 0;
    }

    @Override
    public boolean isFingerprintAvailable() {
        return false;
    }


    @Override
    public void setReaderEventListener(SmartcardReader.ReaderEventListener readerEventListener) {
        this.mReaderEventListener = readerEventListener;
    }

    /**
     * Volatile because it is written from the caller's thread and read from the poller's thread in
     * onExecute.
     */
    private volatile SmartcardReader.ReaderEventListener mReaderEventListener;

    @Override
    public Object getDeviceObject() {
        return mPosContext;
    }
}
