/*
 * Drives the IC reader of an FTSmartPosService context through the SmartcardReader calls,
 * returning 0 or an error code based at 0x4000. initReader starts a PollingThread, which turns
 * card-status readings into insert and remove events, and a HandlerThread, on which openCard runs
 * while mRunCardOpen waits for its callback. finalizeReader stops both threads and swaps in fresh
 * ones, so the reader can be initialised again. Power-on, power-off and transmit hold the polling
 * lock around their reader calls. The shared flag mIsPowerOn is set by the ATR callback and by the
 * poller, and cleared by powerOffCard.
 */
package com.calsanix.reader.myid.readers;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.ftpos.library.smartpos.datautils.IntTypeValue;
import com.ftpos.library.smartpos.icreader.OnIcReaderCallback;
import com.calsanix.reader.myid.MyIDReaderStatus;
import com.calsanix.reader.myid.Util;
import com.calsanix.reader.myid.services.PollingThread;
import com.calsanix.reader.myid.services.FTSmartPosService;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FTSmartPosReader implements SmartcardReader {

    private  static final String TAG="MyID_FTSmartPos";

    /**
     * Error codes for this reader are the base plus one to nine, 0x4001 to 0x4009; for example, a
     * transmit failure is 0x4000 + 7 = 0x4007.
     */
    private static final int ERR_FTSMARTPOS = 0x4000;
    private static final int ERR_FTSMARTPOS_NOT_INIT = ERR_FTSMARTPOS + 1;
    private static final int ERR_FTSMARTPOS_POWER_ON_CARD = ERR_FTSMARTPOS + 2;
    private static final int ERR_FTSMARTPOS_CARD_NOT_POWERED = ERR_FTSMARTPOS + 3;
    private static final int ERR_FTSMARTPOS_POWER_OFF_CARD = ERR_FTSMARTPOS + 4;
    private static final int ERR_FTSMARTPOS_INVALID_PARAMETER = ERR_FTSMARTPOS + 5;
    private static final int ERR_FTSMARTPOS_BUFF_NOT_SUFFICIENT = ERR_FTSMARTPOS + 6;
    private static final int ERR_FTSMARTPOS_ERR_TRANSMIT = ERR_FTSMARTPOS + 7;
    private static final int ERR_FTSMARTPOS_ERR_BEGIN_TRANSACTION = ERR_FTSMARTPOS + 8;
    private static final int ERR_FTSMARTPOS_ERR_END_TRANSACTION = ERR_FTSMARTPOS + 9;

    private FTSmartPosService.FTSmartPosContext mSmartPosContext;
    /**
     * The power state is read and written from the polling thread, the open-card callback and the
     * caller's thread.
     */
    private AtomicBoolean mIsPowerOn = new AtomicBoolean(false);
    private boolean mIsInit = false;

    private volatile SmartcardReader.ReaderEventListener mReaderEventListener;
    /**
     * Reports only changes in card state. cardLastStatus starts at CARD_REMOVE, so a card already
     * present at the first successful poll fires one CARD_INSERTED, and repeated readings of the
     * same state send nothing.
     */
    private PollingThread mCardStatThread = new PollingThread(new PollingThread.OnPollingExecute() {
        private short cardLastStatus = MyIDReaderStatus.CARD_REMOVE;

        @Override
        public void onExecute() {
            // With no listener the poll returns before reading status, so cardLastStatus does not
            // follow the card meanwhile.
            if (mReaderEventListener == null) { return; }

            int errorCode;
            IntTypeValue statusValue = new IntTypeValue();
            errorCode = mSmartPosContext.getIcReader().getCardStatus(statusValue);
            if (errorCode != 0) {
                Log.e(TAG, String.format("Error get card status. Error Code: %X", errorCode));
                return;
            }

            switch (statusValue.getData()) {
                // Card not exist.
                case 0: {
                    if (cardLastStatus == MyIDReaderStatus.CARD_INSERTED) {
                        cardLastStatus = MyIDReaderStatus.CARD_REMOVE;
                        Util.sendCardEventStatus(mReaderEventListener, FTSmartPosReader.this, MyIDReaderStatus.CARD_REMOVE);
                    }
                } break;

                // Card exist.
                case 1: {
                    if (cardLastStatus == MyIDReaderStatus.CARD_REMOVE) {
                        cardLastStatus = MyIDReaderStatus.CARD_INSERTED;
                        // Status 1 also marks the card as powered, unlike status 2, so isPowerOn
                        // can become true without powerOnCard being called.
                        mIsPowerOn.set(true);
                        Util.sendCardEventStatus(mReaderEventListener, FTSmartPosReader.this, MyIDReaderStatus.CARD_INSERTED);
                    }
                } break;

                case 2: {
                    if (cardLastStatus == MyIDReaderStatus.CARD_REMOVE) {
                        cardLastStatus = MyIDReaderStatus.CARD_INSERTED;
                        Util.sendCardEventStatus(mReaderEventListener, FTSmartPosReader.this, MyIDReaderStatus.CARD_INSERTED);
                    }
                } break;
            }
        }
    });
    /**
     * Runs openCard off the caller's thread, so that mRunCardOpen can block on mLockObject until a
     * callback arrives.
     */
    private HandlerThread mOpenCardThread = new HandlerThread("OpenCard Thread");
    private Handler mHandler;

    private final Object mLockObject = new Object();

    private void mRunCardOpenNotifyWait() {

        // Notify open card function has been done.
        synchronized (mLockObject) {
            try {
                // Object.notify requires the caller to hold the monitor, hence the synchronized
                // block; this wakes the thread waiting in mRunCardOpen.
                mLockObject.notify();
            }
            catch (Exception e) {
                Log.w(TAG, Log.getStackTraceString(e));
                return;
            }
        }
    }

    /**
     * Posts openCard to the handler thread and blocks the caller until onCardATR or onError
     * notifies. The result is mIsPowerOn, which only onCardATR sets to true, so after an error it
     * keeps the value it had before.
     */
    private boolean mRunCardOpen() {
        synchronized (mLockObject) {
            // Posted while holding the lock so that the completion notify cannot run before the wait.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSmartPosContext.getIcReader().openCard(1, new OnIcReaderCallback() {
                        @Override
                        public void onCardATR(byte[] bytes) {
                            mIsPowerOn.set(true);
                            mRunCardOpenNotifyWait();
                        }

                        @Override
                        public void onError(int errorCode) {
                            Log.e(TAG, String.format("Error open card. Error code: 0x%X", errorCode));
                            mRunCardOpenNotifyWait();
                        }
                    });
                }
            });

            try {
                // wait releases mLockObject, which lets the callback's synchronized block enter
                // and notify. An interrupt ends the wait early, and the current power state is
                // then returned.
                mLockObject.wait();
            } catch (InterruptedException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }

        return mIsPowerOn.get();
    }

    public FTSmartPosReader(FTSmartPosService.FTSmartPosContext smartPosContext) {
        mSmartPosContext = smartPosContext;
    }

    @Override
    public boolean initReader() {
        // A second call first runs finalizeReader, which leaves unstarted threads behind for the
        // start calls below.
        if (mIsInit) {
            finalizeReader();
        }

        // A null context returns false with no threads started and mIsInit left false.
        if (mSmartPosContext == null) { return false; }

        mCardStatThread.startPolling();
        mOpenCardThread.start();
        // getLooper blocks until the started thread has prepared its looper, so mHandler can take
        // posts as soon as this returns.
        mHandler = new Handler(mOpenCardThread.getLooper());

        mIsInit = true;
        return true;
    }

    @Override
    public void finalizeReader() {
        if (isPowerOn()) {
            powerOffCard();
        }

        // A thread starts only once, so fresh ones are left for the next initReader.
        if (mCardStatThread != null) {
            mCardStatThread.quitPolling();
            mCardStatThread = mCardStatThread.renew();
        }
        if (mOpenCardThread != null) {
            mOpenCardThread.quit();
            mOpenCardThread = new HandlerThread("OpenCard Thread");
        }
        if (mHandler != null) { mHandler = null; }

        mIsInit = false;
    }

    @Override
    public String getReaderName() {
        return "FT SmartPos IcReader";
    }

    @Override
    public int powerOnCard() {

        if (!mIsInit) { return ERR_FTSMARTPOS_NOT_INIT; }
        // A card that is already powered is powered off first, so openCard starts from a closed
        // reader.
        if (isPowerOn()) {
            powerOffCard();
        }

        // Locking card status polling operation temporarily to protect card open operation.
        mCardStatThread.lock();

        try {
            mIsPowerOn.set(mRunCardOpen());
        }
        finally {
            mCardStatThread.unlock();
        }

        return ((mIsPowerOn.get())? 0: ERR_FTSMARTPOS_POWER_ON_CARD);
    }

    @Override
    public boolean isPowerOn() {
        return mIsPowerOn.get();
    }

    @Override
    public int powerOffCard() {
        int errorCode;

        // Powering off an unpowered card returns the power-off error, not the card-not-powered
        // code.
        if (!isPowerOn()) { return ERR_FTSMARTPOS_POWER_OFF_CARD; }

        mCardStatThread.lock();

        try {
            errorCode = mSmartPosContext.getIcReader().close();
            if (errorCode != 0) {
                Log.e(TAG, String.format("Error power off card. Error code: 0x%X", errorCode));
                // After a nonzero close result mIsPowerOn stays true, and the finally block still
                // releases the polling lock.
                return ERR_FTSMARTPOS_POWER_OFF_CARD;
            }
            mIsPowerOn.set(false);
        }
        catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            errorCode = ERR_FTSMARTPOS_POWER_OFF_CARD;
        }
        finally {
            mCardStatThread.unlock();
        }

        return errorCode;
    }

    @Override
    public int beginTransaction() {
        return 0;
    }

    @Override
    public int endTransaction() {
        return 0;
    }

    @Override
    public int transmit(byte[] sendData, int sendDataLength, byte[] receiveData, int[] receiveLength) {

        // Arguments are checked before the initialisation state, so bad arguments give 0x4005 even
        // on an uninitialised reader.
        if ((sendData == null) || (receiveData == null) || (receiveLength == null) || (sendDataLength <= 0)) {
            return ERR_FTSMARTPOS_INVALID_PARAMETER;
        }

        if (!mIsInit) { return ERR_FTSMARTPOS_NOT_INIT; }
        if (!mIsPowerOn.get()) { return ERR_FTSMARTPOS_CARD_NOT_POWERED; }
        // On entry receiveLength[0] holds the caller's expected response size and must fit in
        // receiveData; the same array is then passed on to sendApduCustomer.
        if (receiveData.length < receiveLength[0]) {
            return ERR_FTSMARTPOS_BUFF_NOT_SUFFICIENT;
        }

        int errorCode;

        mCardStatThread.lock();

        try {
            errorCode = mSmartPosContext.getIcReader().sendApduCustomer(sendData, sendDataLength, receiveData, receiveLength);
            if (errorCode != 0) {
                Log.e(TAG, String.format("Error send APDU. Error code: %X", errorCode));
                return ERR_FTSMARTPOS_ERR_TRANSMIT;
            }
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
    public void setReaderEventListener(SmartcardReader.ReaderEventListener eventListener) {
        mReaderEventListener = eventListener;
    }

    @Override
    public Object getDeviceObject() {
        // Returns the service context given to the constructor, not a device object.
        return mSmartPosContext;
    }
}
