/*
 * Drives an IC card slot through the Unipos SDK held in a UniposService.UniposContext. After
 * initReader, a PollingThread keeps asking the SDK to check for an IC card, stores the answer in
 * mIsPowerOn and tells the registered listener only when presence flips between inserted and
 * removed. powerOnCard and powerOffCard switch nothing; they only report that polled state, and
 * transmit refuses to send unless it is set. beginTransaction and endTransaction halt and resume
 * the polling around exchanges, and finalizeReader stops it and keeps a renewed thread so the
 * reader can be initialised again.
 */
package com.calsanix.reader.myid.readers;

import android.os.RemoteException;
import android.util.Log;

import com.renratra.sdkservice.CardMap;
import com.renratra.sdkservice.ESDKConstant;
import com.renratra.sdkservice.listener.CardObserver;
import com.calsanix.reader.myid.MyIDReaderStatus;
import com.calsanix.reader.myid.Util;
import com.calsanix.reader.myid.services.PollingThread;
import com.calsanix.reader.myid.services.UniposService;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UniposReader implements SmartcardReader {

    private static final String TAG = "MyID_Unipos";

    // Unipos error codes
    private static final int ERR_UNIPOS = 0x7000;
    /**
     * Each code is 0x7000 plus the matching SmartcardReader code, so masking with
     * ERR_SMART_BIT_MASK gives it back: 0x7001 & 0xFFF = 0x1, which is ERR_SMART_NOT_INIT.
     */
    private static final int ERR_UNIPOS_NOT_INIT = ERR_UNIPOS + 0x1;
    private static final int ERR_UNIPOS_POWER_ON_CARD = ERR_UNIPOS + 0x2;
    private static final int ERR_UNIPOS_CARD_NOT_POWERED = ERR_UNIPOS + 0x3;
    private static final int ERR_UNIPOS_POWER_OFF_CARD = ERR_UNIPOS + 0x4;
    private static final int ERR_UNIPOS_INVALID_PARAMETER = ERR_UNIPOS + 0x5;
    private static final int ERR_UNIPOS_BUFF_NOT_SUFFICIENT = ERR_UNIPOS + 0x6;
    private static final int ERR_UNIPOS_ERR_TRANSMIT = ERR_UNIPOS + 0x7;
    private static final int ERR_UNIPOS_ERR_BEGIN_TRANSACTION = ERR_UNIPOS + 0x8;
    private static final int ERR_UNIPOS_ERR_END_TRANSACTION = ERR_UNIPOS + 0x9;
    private static final int ERR_UNIPOS_ERR_TRANSMIT_IGNORABLE = ERR_UNIPOS + 0x9;

    /**
     * Set by initReader and cleared by finalizeReader; powerOnCard and transmit return
     * ERR_UNIPOS_NOT_INIT while it is false.
     */
    private boolean mIsInit = false;
    /**
     * Written only by the polling thread from checkCard's result and read from caller threads,
     * hence atomic; true means an IC card answered the last check.
     */
    private final AtomicBoolean mIsPowerOn = new AtomicBoolean(false);
    /**
     * Volatile because the polling thread reads it while callers may replace it through
     * setReaderEventListener.
     */
    private volatile ReaderEventListener mReaderEventListener = null;
    private final UniposService.UniposContext uniposContext;

    // Internal status variables
    private short cardLastStatus = MyIDReaderStatus.CARD_REMOVE;

    // Thread
    private PollingThread mCardStatThread =
            new PollingThread(200L, () -> {
                // With no listener the card is not checked at all, so mIsPowerOn and
                // cardLastStatus keep their values until a listener is set.
                if (mReaderEventListener == null) {
                    return;
                }

                // Check card
                mIsPowerOn.set(checkCard());

                // Send notification to the listener
                if (mIsPowerOn.get()) {
                    // Events fire only on a change between CARD_INSERTED and CARD_REMOVE, so the
                    // listener sees each insertion and removal once.
                    if (cardLastStatus == MyIDReaderStatus.CARD_REMOVE) {
                        cardLastStatus = MyIDReaderStatus.CARD_INSERTED;
                        Util.sendCardEventStatus(mReaderEventListener, UniposReader.this,
                                cardLastStatus);
                    }
                } else {
                    // A check that failed or threw counts as removal here, the same as a card that
                    // was pulled out.
                    if (cardLastStatus == MyIDReaderStatus.CARD_INSERTED) {
                        cardLastStatus = MyIDReaderStatus.CARD_REMOVE;
                        Util.sendCardEventStatus(mReaderEventListener, UniposReader.this,
                                cardLastStatus);
                    }
                }
            });

    /**
     * Polls the card to know if the card is present in the reader or not
     * @return true: card present. false: otherwise
     */
    private boolean checkCard() {
        // An array, so the anonymous observer can write the result ([0]) and that it has answered
        // ([1]), and the same object can serve as the wait/notify monitor.
        final boolean[] retVal = {false, false};
        // The SDK answers through this binder stub, possibly on another thread;
        // onCheckCardCompleted stores the result and wakes the polling thread waiting below.
        final CardObserver cardObserver = new CardObserver.Stub() {
            // Used only to turn the reported card type into text for the error log.
            private String cardTypeStr(int cardType) {
                switch (cardType) {
                    case ESDKConstant.CardType.CARDTYPE_MAG:
                        return "MAG";
                    case ESDKConstant.CardType.CARDTYPE_IC:
                        return "IC";
                    case ESDKConstant.CardType.CARDTYPE_SAM:
                        return "SAM";
                    case ESDKConstant.CardType.CARDTYPE_NFC:
                        return "NFC";
                    case ESDKConstant.CardType.CARDTYPE_NFC_TYPE_A:
                        return "NFC TYPE A";
                    case ESDKConstant.CardType.CARDTYPE_NFC_TYPE_B:
                        return "NFC TYPE B";
                    case ESDKConstant.CardType.CARDTYPE_IC_SYNC:
                        return "IC SYNC";
                    default:
                        return "UNKNOWN";
                }
            }

            // Used only for log text; any status not listed is printed in hex, for example 42
            // becomes "CARD ERROR: 0x2a".
            private String statusMsg(int status) {
                switch (status) {
                    case ESDKConstant.PROCESS_SUCCESS:
                        return "SUCCESS";
                    case ESDKConstant.CHECK_CARD_TIME_OUT:
                        return "CHECK CARD TIME OUT";
                    case 43:
                        return "NO ATR";
                    case 44:
                    case 45:
                        return "ATR RECV TIMEOUT";
                    case 46:
                        return "PPS ERROR";
                    case 47:
                        return "ATR MORE BYTES";
                    case 85:
                        return "BAD PROTOCOL";
                    case 86:
                        return "INVALID SEQUENCE";
                    case 87:
                        return "FRAME BAD PCB";
                    case 89:
                        return "FRAME ERR";
                    default:
                        return String.format(Locale.getDefault(), "CARD ERROR: 0x%x", status);
                }
            }

            @Override
            public void onWaitingForCardSwipe() throws RemoteException { }

            @Override
            public void onCheckCardCompleted(int cardType, int status, String PAN, String track2, CardMap additional)
                    throws RemoteException {

                // Check different conditions
                if (cardType != ESDKConstant.CardType.CARDTYPE_IC) {
                    // Any non-IC answer is logged and leaves retVal[0] false, so the poll counts
                    // it as no card.
                    Log.e(TAG, String.format(Locale.getDefault(),
                                             "Invalid card type. card type[0x%1$x(%1$d)]: %2$s",
                                             cardType, cardTypeStr(cardType)));
                } else if (status != ESDKConstant.PROCESS_SUCCESS) {
                    // A timeout also leaves the result false, but unlike other failures it is not
                    // logged.
                    if (status != ESDKConstant.CHECK_CARD_TIME_OUT) {
                        Log.w(TAG, String.format(
                                "Card check status unsuccessful. status[0x%1$x(%1$d)]: %2$s",
                                status, statusMsg(status)));
                    }
                } else {
                    // This write happens before the synchronized block below, and the waiting
                    // thread reads it only after reacquiring the same monitor, so it sees the
                    // value.
                    retVal[0] = true;
                }

                // Wake up the waiting thread
                synchronized (retVal) {
                    // The done flag, not the notify alone, ends the wait loop, so a notify that
                    // fires before the poller starts waiting is not lost and a spurious wakeup
                    // just waits again.
                    retVal[1] = true;
                    try {
                        retVal.notify();
                    } catch (Exception e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
                }
            }
        };

        // Start an IC card check through the Unipos SDK
        try {
            // The wait below covers an answer that arrives only after this call has returned.
            uniposContext.getAidlSDK().checkCard(ESDKConstant.CardType.CARDTYPE_IC, 1, cardObserver);

            // Wait until the observer reports the result
            synchronized (retVal) {
                 // Blocks the polling thread until onCheckCardCompleted has answered. If checkCard
                 // throws, the wait is skipped and the result stays false.
                 while (!retVal[1]) retVal.wait();
            }
        } catch (Exception e) {
            // An InterruptedException from the wait also lands here, and checkCard then returns
            // whatever retVal[0] holds.
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return retVal[0];
    }

    public UniposReader(final UniposService.UniposContext uniposContext) {
        this.uniposContext = uniposContext;
    }

    @Override
    public boolean initReader() {
        // Without an SDK context no polling starts and the reader stays uninitialised.
        if (uniposContext == null) {
            return false;
        }

        mCardStatThread.startPolling();
        mIsInit = true;

        return true;
    }

    @Override
    public void finalizeReader() {
        // mIsPowerOn is not reset here, so isPowerOn keeps the last polled value after
        // finalizeReader.
        if (isPowerOn())
            powerOffCard();

        mCardStatThread.quitPolling();
        // A thread starts only once, so a fresh one is left for the next initReader.
        mCardStatThread = mCardStatThread.renew();

        try {
            // Asks the SDK to abort any card check still pending from the last poll.
            uniposContext.getAidlSDK().abortCheckCard();
        } catch (RemoteException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        mIsInit = false;
    }

    @Override
    public String getReaderName() {
        return "Unipos IC Reader";
    }

    @Override
    public int powerOnCard() {
        // The order of checks decides the code: an uninitialised reader gives 0x7001 before the
        // card is looked at; an initialised reader with no card detected gives 0x7002.
        if (!mIsInit) {
            return ERR_UNIPOS_NOT_INIT;
        }

        if (!isPowerOn()){
            return ERR_UNIPOS_POWER_ON_CARD;
        }

        return SmartcardReader.SUCCESS;
    }

    @Override
    public boolean isPowerOn() {
        return mIsPowerOn.get();
    }

    @Override
    public int powerOffCard() {
        if (!isPowerOn()) {
            return ERR_UNIPOS_CARD_NOT_POWERED;
        }

        // Nothing to switch off here; the card state follows the polling thread.
        return SmartcardReader.SUCCESS;
    }

    @Override
    public int beginTransaction() {
        // Card checks pause until endTransaction resumes them, so mIsPowerOn keeps its last polled
        // value during the exchange.
        mCardStatThread.haltPolling();

        return SmartcardReader.SUCCESS;
    }

    @Override
    public int endTransaction() {
        // Reports SUCCESS whether or not beginTransaction was called first.
        mCardStatThread.resumePolling();

        return SmartcardReader.SUCCESS;
    }

    @Override
    public int transmit(byte[] sendData, int sendDataLength, byte[] receiveData,
                        int[] receiveLength) {
        // Argument checks come first, so a null buffer gives 0x7005 even on an uninitialised
        // reader.
        if (sendData == null || receiveData == null || receiveLength == null || sendDataLength <= 0) {
            return ERR_UNIPOS_INVALID_PARAMETER;
        }

        if (!mIsInit) {
            return ERR_UNIPOS_NOT_INIT;
        }

        if (!isPowerOn()) {
            return ERR_UNIPOS_CARD_NOT_POWERED;
        }

        // receiveLength[0] is the caller's expected reply size and must fit in receiveData; a
        // 256-byte receiveData with receiveLength[0] = 300 fails here with 0x7006.
        if (receiveData.length < receiveLength[0]) {
            return ERR_UNIPOS_BUFF_NOT_SUFFICIENT;
        }

        // The scratch buffer is two bytes larger than the expected reply; its first byte is
        // dropped when copying.
        byte[] recv = new byte[receiveLength[0] + 2];
        Arrays.fill(recv, (byte) 0x00);

        try {
            // recvLen counts every byte written into recv, including the first one, which is
            // discarded.
            int recvLen = uniposContext.getAidlSDK().ICCSendRecv(sendData, sendDataLength, recv);

            // A negative recvLen is an SDK error; throwing routes it to the common catch, which
            // returns 0x7007.
            if (recvLen < 0) {
                throw new Exception(String.format(Locale.getDefault(),
                                                  "Error ICCSendRecv code: 0x%1$x(%1$d)",
                                                  recvLen));
            } else if (recvLen != 1 && recv[0] != 0x1B) {
               // Example: receiveLength[0] = 2 and recvLen = 5 means 4 reply bytes, more than
               // expected, so 0x7006 is returned without copying.
               if (receiveLength[0] < recvLen - 1 /* discard first byte */) {
                   Log.e(TAG, String.format(Locale.getDefault(),
                           "Insufficient receiving buffer. receiving byte length: %d, presume receiving len: %d, actual receiving len: %d",
                           receiveData.length, receiveLength[0], recvLen - 1));
                   return ERR_UNIPOS_BUFF_NOT_SUFFICIENT;
               }

               // Example: recvLen = 3 sets receiveLength[0] to 2 and copies recv[1] and recv[2]
               // into receiveData[0] and receiveData[1].
               receiveLength[0] = recvLen - 1;
                System.arraycopy(recv, 1, receiveData, 0, receiveLength[0]);
            } else {
                // Reached when recvLen is 1 or recv[0] is 0x1B; either case is reported as a
                // transmit failure through the catch.
                throw new Exception(String.format(Locale.getDefault(),
                                                  "Command process failed. Recv len: %1$d, Recv byte 1: 0x%2$x(%2$d)",
                                                  recvLen, recv[0]));
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return ERR_UNIPOS_ERR_TRANSMIT;
        }

        return SmartcardReader.SUCCESS;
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
        return uniposContext;
    }
}
