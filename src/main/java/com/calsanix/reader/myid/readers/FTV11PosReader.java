/*
 * Drives a card slot of a remote POS service reached through mPosContext.getIProUsdkService(),
 * passing 1 as the first argument of open, ICDetect, close and psamExchangeApdu. initReader opens
 * the slot and starts a PollingThread whose body compares each ICDetect result with cardLastStatus
 * and reports insert and remove changes to the listener. powerOnCard and transmit each start an
 * asynchronous service call, then block the calling thread on a private lock object until the Stub
 * callback marks an answer in a shared two-element int array. The expected order is initReader,
 * powerOnCard, transmit calls (optionally bracketed by beginTransaction and endTransaction, which
 * halt and resume polling), powerOffCard, then finalizeReader.
 */
package com.calsanix.reader.myid.readers;

import android.os.RemoteException;
import android.util.Log;

import com.ft.posproducelib.IRFApduListener;
import com.ft.posproducelib.IReadCardListener;
import com.calsanix.reader.myid.MyIDReaderStatus;
import com.calsanix.reader.myid.Util;
import com.calsanix.reader.myid.services.PollingThread;
import com.calsanix.reader.myid.services.FTV11PosService;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class FTV11PosReader implements SmartcardReader {
    private static final String TAG = "MyID_FTV11Pos";

    /**
     * Reader-specific error codes sit above 0x6000, so ERR_FTV11POS_NOT_INIT is 0x6001 and
     * ERR_FTV11POS_ERR_TRANSMIT_IGNORABLE is 0x600A; methods return 0 for success, but some paths
     * return the service's own non-zero start code unchanged instead of one of these.
     */
    private static final int ERR_FTV11POS = 0x6000;
    private static final int ERR_FTV11POS_NOT_INIT                  = ERR_FTV11POS + 0x01;
    private static final int ERR_FTV11POS_POWER_ON_CARD             = ERR_FTV11POS + 0x02;
    private static final int ERR_FTV11POS_CARD_NOT_POWERED          = ERR_FTV11POS + 0x03;
    private static final int ERR_FTV11POS_POWER_OFF_CARD            = ERR_FTV11POS + 0x04;
    private static final int ERR_FTV11POS_INVALID_PARAMETER         = ERR_FTV11POS + 0x05;
    private static final int ERR_FTV11POS_BUFF_NOT_SUFFICIENT       = ERR_FTV11POS + 0x06;
    private static final int ERR_FTV11POS_ERR_TRANSMIT              = ERR_FTV11POS + 0x07;
    private static final int ERR_FTV11POS_ERR_BEGIN_TRANSACTION     = ERR_FTV11POS + 0x08;
    private static final int ERR_FTV11POS_ERR_END_TRANSACTION       = ERR_FTV11POS + 0x09;
    private static final int ERR_FTV11POS_ERR_TRANSMIT_IGNORABLE    = ERR_FTV11POS + 0x0A;

    private FTV11PosService.FTV11PosContext mPosContext;
    /**
     * Set only by initReader and finalizeReader; powerOnCard and transmit refuse to run while it
     * is false, but powerOffCard checks only mIsPowerOn.
     */
    private boolean mIsInit = false;
    /**
     * Becomes true only after a power-on callback answered without error, and false only after
     * close(1) returned 0, so a failed close leaves it true.
     */
    private final AtomicBoolean mIsPowerOn = new AtomicBoolean(false);

    /**
     * Volatile so the polling thread sees a listener set from another thread; while it is null the
     * poll body returns at once and cardLastStatus does not change.
     */
    private volatile ReaderEventListener mReaderEventListener;

    /**
     * Last card state seen by the poller. It starts at CARD_REMOVE, so a card already present at
     * start raises CARD_INSERTED on the first poll.
     */
    private short cardLastStatus = MyIDReaderStatus.CARD_REMOVE;

    /**
     * Sends an event only on a state change, never once per poll: CARD_INSERTED when ICDetect
     * returns 0, CARD_REMOVE on any non-zero code.
     */
    private PollingThread mCardStatThread = new PollingThread(() -> {
        if (mReaderEventListener == null) return;

        try {
            // A RemoteException here is logged and leaves cardLastStatus as it was, so no event is
            // sent for that poll.
            int errorCode = mPosContext.getIProUsdkService().ICDetect(1);

            if (errorCode == 0) {
                // Card inserted
                if (cardLastStatus == MyIDReaderStatus.CARD_REMOVE) {
                    cardLastStatus = MyIDReaderStatus.CARD_INSERTED;

                    Util.sendCardEventStatus(mReaderEventListener, this, MyIDReaderStatus.CARD_INSERTED);
                }
            }
            else {
                // Card removed
                if (cardLastStatus == MyIDReaderStatus.CARD_INSERTED) {
                    cardLastStatus = MyIDReaderStatus.CARD_REMOVE;

                    Util.sendCardEventStatus(mReaderEventListener, this, MyIDReaderStatus.CARD_REMOVE);
                }
            }
        }
        catch (RemoteException e) {
            Log.e(TAG, "Exception CardStat", e);
        }
    });

    public FTV11PosReader(FTV11PosService.FTV11PosContext posContext) {
        mPosContext = posContext;
    }

    @Override
    public boolean initReader() {
        // Re-initialising first powers off any card and replaces the poller, so a second
        // initReader does not start a second polling loop on the old thread object.
        if (mIsInit) {
            finalizeReader();
        }

        if (mPosContext == null) {
            return false;
        }

        try {
            // Any non-zero result is turned into an exception so the single catch handles it
            // together with RemoteException; on that path the poller is not started and mIsInit
            // stays false.
            int retcode = mPosContext.getIProUsdkService().open(1);
            if (retcode != 0) {
                throw new Exception(String
                        .format("Error power on card. Error code: %d(0x%X)", retcode, retcode));
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Exception CardStat", e);
            return false;
        }

        // Polling starts only after open succeeded, so ICDetect is never called on a slot this
        // method failed to open.
        mCardStatThread.startPolling();

        mIsInit = true;

        return true;
    }

    @Override
    public void finalizeReader() {
        // The card is powered off before polling stops; a failing powerOffCard is ignored here,
        // and mIsPowerOn then stays true.
        if (isPowerOn()) {
            powerOffCard();
        }

        mCardStatThread.quitPolling();
        // A thread starts only once, so a fresh one is left for the next initReader.
        mCardStatThread = mCardStatThread.renew();

        mIsInit = false;
    }

    @Override
    public String getReaderName() {
        return "FT V11 IcReader";
    }

    @Override
    public int powerOnCard() {
        if (!mIsInit) {
            return ERR_FTV11POS_NOT_INIT;
        }

        // The poller lock is held across open, readCard and the wait below, and the finally block
        // releases it on every return path, including the early error returns.
        mCardStatThread.lock();
        try {
            final Object powerOnLock = new Object();
            IReadCardListener callback;
            // Two-element array so the anonymous callback can write the result back into this
            // method's local ([0]) and mark that it has answered ([1]).
            int[] retcode = new int[2];

            // open(1) is called again before each power-on; a non-zero result becomes
            // ERR_FTV11POS_POWER_ON_CARD (0x6002) without starting readCard.
            retcode[0] = mPosContext.getIProUsdkService().open(1);
            if (retcode[0] != 0) {
                Log.e(TAG, String.format("Error power on card. Error code: %d(0x%X)",
                        retcode[0], retcode[0]));
                return ERR_FTV11POS_POWER_ON_CARD;
            }

            // Only successData and fail release the waiting thread: successData leaves retcode[0]
            // at the 0 from open, while fail overwrites it with 0x6002.
            callback = new IReadCardListener.Stub() {
                // The answered flag is set inside the same monitor before notify, so the wait loop
                // sees it even if the callback runs before the caller reaches wait.
                private void mRunPowerOnNotifyWait() {
                    synchronized (powerOnLock) {
                        retcode[1] = 1;
                        try {
                            powerOnLock.notify();
                        }
                        catch (Exception e) {
                            Log.w(TAG, Log.getStackTraceString(e));
                        }
                    }
                }

                @Override
                public void success(byte[] bytes) {
                }

                @Override
                public void successData(byte[] bytes, int[] ints, byte[] bytes1) {
                    mRunPowerOnNotifyWait();
                }

                @Override
                public void fail(int errorCode, String errorString) {
                    retcode[0] = ERR_FTV11POS_POWER_ON_CARD;

                    Log.e(TAG, String.format("Error power on card. Error Code: %d(0x%X) (%s)",
                            errorCode, errorCode, errorString));

                    mRunPowerOnNotifyWait();
                }
            };

            // A non-zero start code is returned as the service gave it, not mapped into the 0x6000
            // range.
            int started = mPosContext.getIProUsdkService()
                    .readCard(0, 1, 0, callback);
            if (started != 0) {
                Log.e(TAG, String.format("Error start power on card. Error Code: %d(0x%X)",
                        started, started));

                return started;
            }

            // Waits with no timeout until successData or fail has answered, which may be before
            // readCard returns.
            synchronized (powerOnLock) {
                try {
                    while (retcode[1] == 0) powerOnLock.wait();
                }
                catch (InterruptedException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    retcode[0] = ERR_FTV11POS_POWER_ON_CARD;
                }
            }
            // Non-zero here means fail() ran, or the wait was interrupted, and set
            // ERR_FTV11POS_POWER_ON_CARD.
            if (retcode[0] != 0) {
                Log.e(TAG,
                        String.format("Error send APDU. MyID SCard Error Code: 0x%X", retcode[0]));

                return retcode[0];
            }

            // Marked powered only after the callback answered with retcode[0] still 0.
            mIsPowerOn.set(true);
        }
        catch (RemoteException e) {
            Log.e(TAG, "Exception CardStat", e);
            return ERR_FTV11POS_POWER_ON_CARD;
        }
        finally {
            mCardStatThread.unlock();
        }

        return 0;
    }

    @Override
    public boolean isPowerOn() {
        return mIsPowerOn.get();
    }

    @Override
    public int powerOffCard() {
        if (!isPowerOn()) {
            return ERR_FTV11POS_CARD_NOT_POWERED;
        }

        mCardStatThread.lock();
        try {
            int errorCode = mPosContext.getIProUsdkService().close(1);
            if (errorCode != 0) {
                Log.e(TAG, String.format("Error power off card. Error code: %d(0x%X)",
                        errorCode, errorCode));
                return ERR_FTV11POS_POWER_OFF_CARD;
            }

            mIsPowerOn.set(false);
        }
        catch (RemoteException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return ERR_FTV11POS_POWER_OFF_CARD;
        }
        finally {
            mCardStatThread.unlock();
        }

        return 0;
    }

    @Override
    public int beginTransaction() {
        // Both transaction methods only halt or resume the poller and always return 0, so a caller
        // should pair them to get card detection back.
        mCardStatThread.haltPolling();
        return 0;
    }

    @Override
    public int endTransaction() {
        mCardStatThread.resumePolling();
        return 0;
    }

    /**
     * receiveLength[0] goes in as the caller's expected size and comes back as the response
     * length. Only the first sendDataLength bytes of sendData are passed to psamExchangeApdu.
     */
    @Override
    public int transmit(byte[] sendData, int sendDataLength, byte[] receiveData,
                        int[] receiveLength) {
        // Arguments are checked in this order: null or non-positive length gives 0x6005, then not
        // initialised 0x6001, not powered 0x6003, and a caller size larger than receiveData gives
        // 0x6006; for example a 256-byte receiveData with receiveLength[0] of 258 fails before
        // anything is sent.
        int[] retcode;

        if (sendData == null || receiveData == null || receiveLength == null ||
                sendDataLength <= 0) {
            return ERR_FTV11POS_INVALID_PARAMETER;
        }
        if (!mIsInit) {
            return ERR_FTV11POS_NOT_INIT;
        }
        if (!isPowerOn()) {
            return ERR_FTV11POS_CARD_NOT_POWERED;
        }
        if (receiveData.length < receiveLength[0]) {
            return ERR_FTV11POS_BUFF_NOT_SUFFICIENT;
        }

        try {
            final Object transmitLock = new Object();

            retcode = new int[2];

            // Arrays.copyOf trims sendData to sendDataLength, so trailing bytes in a larger buffer
            // are never sent.
            int started = mPosContext.getIProUsdkService()
                    .psamExchangeApdu(1, Arrays.copyOf(sendData, sendDataLength), new IRFApduListener.Stub() {
                        private void mRunTransmitNotifyWait() {
                            synchronized (transmitLock) {
                                retcode[1] = 1;
                                try {
                                    transmitLock.notify();
                                }
                                catch (Exception e) {
                                    Log.w(TAG, Log.getStackTraceString(e));
                                }
                            }
                        }

                        @Override
                        public void success(byte[] result, byte[] sw1sw2) {
                            byte[] buffer;
                            // A reply with neither data nor status bytes is treated as a transmit
                            // error (0x6007).
                            if (result.length == 0 && sw1sw2.length == 0) {
                                Log.e(TAG, "Empty APDU result");
                                retcode[0] = ERR_FTV11POS_ERR_TRANSMIT;
                                mRunTransmitNotifyWait();
                                return;
                            }
                            else {
                                // Data bytes win over the status bytes: with 10 result bytes only
                                // those 10 are copied, and sw1sw2 is copied only when result is
                                // empty, e.g. 2 status bytes give receiveLength[0] of 2.
                                buffer = result.length == 0 ? sw1sw2 : result;
                                // This size check uses the full receiveData length, not the
                                // caller's receiveLength[0].
                                if (receiveData.length < buffer.length) {
                                    Log.e(TAG, String.format(Locale.getDefault(),
                                            "Insufficient buffer for APDU result, " +
                                            "responseSize: %d, receiveSize: %d, receiveLengthValue: %d",
                                            result.length, receiveData.length, receiveLength[0]));
                                    retcode[0] = ERR_FTV11POS_BUFF_NOT_SUFFICIENT;
                                    mRunTransmitNotifyWait();
                                    return;
                                }

                                receiveLength[0] = buffer.length;
                                System.arraycopy(buffer, 0, receiveData, 0, receiveLength[0]);

                                mRunTransmitNotifyWait();
                            }
                        }

                        @Override
                        public void fail(int errorCode, String errorString) {
                            // Error code -9999 maps to ERR_FTV11POS_ERR_TRANSMIT_IGNORABLE
                            // (0x600A); code 1 writes the two bytes 0x61 0x00 into receiveData and
                            // leaves retcode[0] at 0, so transmit returns 0; any other code is
                            // logged and becomes 0x6007.
                            if (errorCode == -9999) {
                                retcode[0] = ERR_FTV11POS_ERR_TRANSMIT_IGNORABLE;
                            }
                            else if (errorCode == 1) {
                                receiveLength[0] = 2;
                                System.arraycopy(new byte[]{(byte)0x61, (byte)0x00},
                                        0, receiveData, 0, receiveLength[0]);
                            }
                            else {
                                Log.e(TAG, String.format("Error send APDU. Error Code: %d(0x%X) (%s)",
                                        errorCode, errorCode, errorString));

                                retcode[0] = ERR_FTV11POS_ERR_TRANSMIT;
                            }

                            mRunTransmitNotifyWait();
                        }
                    });

            // As in powerOnCard, a non-zero start code is returned unchanged and the callback is
            // not waited for.
            if (started != 0) {
                Log.e(TAG, String.format("Error start send APDU. Error Code: %d(0x%X)",
                        started, started));
                return started;
            }

            // Blocks with no timeout until the callback sets retcode[1]; an interrupt ends the
            // wait and reports 0x6007.
            synchronized (transmitLock) {
                try {
                    while (retcode[1] == 0) transmitLock.wait();
                }
                catch (InterruptedException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    retcode[0] = ERR_FTV11POS_ERR_TRANSMIT;
                }
            }
            if (retcode[0] != 0) {
                Log.e(TAG,
                        String.format("Error finish send APDU. MyID SCard Error Code: 0x%X",
                                retcode[0])
                );
                return retcode[0];
            }

            return 0;
        }
        catch (RemoteException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return ERR_FTV11POS_ERR_TRANSMIT;
        }
    }

    @Override
    public boolean isFingerprintAvailable() {
        return false;
    }

    @Override
    public void setReaderEventListener(ReaderEventListener readerEventListener) {
        mReaderEventListener = readerEventListener;
    }

    @Override
    public Object getDeviceObject() {
        // Returns the service context given to the constructor, not a hardware device.
        return mPosContext;
    }
}
