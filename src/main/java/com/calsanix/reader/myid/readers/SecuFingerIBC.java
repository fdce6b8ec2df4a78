/*
 * Drives a Bluetooth smart card and fingerprint reader through the impress Setup and SmartCard
 * objects, and hands fingerprint matching to an Identi5 built on the same socket and streams.
 * initReader must run first: it opens the socket, checks the device link, creates the SmartCard,
 * rejects devices without a card slot, creates Identi5 and starts a polling thread. That thread
 * turns card status readings into insert and remove events. The power, transmit and verify calls
 * hold the polling thread's lock around their device call. finalizeReader stops polling, powers
 * the card off if it is marked powered, and closes the socket.
 */
package com.calsanix.reader.myid.readers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.impress.api.HexString;
import com.impress.api.Setup;
import com.impress.api.SmartCard;
import com.calsanix.reader.myid.MyIDFP;
import com.calsanix.reader.myid.MyIDReaderStatus;
import com.calsanix.reader.myid.Util;
import com.calsanix.reader.myid.services.PollingThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

final class SecuFingerIBC implements SmartcardReader, FPScanner {
    // Smart card error code
    private static final int ERR_SECU                     = 0x3000;
    /**
     * Each code ORs the 0x3000 prefix onto the matching inherited generic code.
     */
    private static final int ERR_SECU_NOT_INIT            = (ERR_SECU | ERR_SMART_NOT_INIT);
    private static final int ERR_SECU_POWER_ON_CARD       = (ERR_SECU | ERR_SMART_POWER_ON_CARD);
    private static final int ERR_SECU_CARD_NOT_POWERED    = (ERR_SECU | ERR_SMART_CARD_NOT_POWERED);
    private static final int ERR_SECU_POWER_OFF_CARD      = (ERR_SECU | ERR_SMART_POWER_OFF_CARD);
    private static final int ERR_SECU_INVALID_PARAMETER   = (ERR_SECU | ERR_SMART_INVALID_PARAMETER);
    private static final int ERR_SECU_BUFF_NOT_SUFFICIENT = (ERR_SECU | ERR_SMART_BUFF_NOT_SUFFICIENT);
    private static final int ERR_SECU_ERR_TRANSMIT        = (ERR_SECU | ERR_SMART_ERR_TRANSMIT);
    private static final int ERR_SECU_ERR_BEGIN_TRANSACTION = (ERR_SECU | ERR_SMART_ERR_BEGIN_TRANSACTION);
    private static final int ERR_SECU_ERR_END_TRANSACTION = (ERR_SECU | ERR_SMART_ERR_END_TRANSACTION);

    private final Context context;
    private final BluetoothDevice bluetoothDevice;
    private BluetoothSocket bluetoothSocket;
    private Object secuFingerObj = null;

    private InputStream btIStream = null;
    private OutputStream btOStream = null;

    private boolean readerInited = false;
    /**
     * Set by a successful powerOnCard and by the polling thread when it reads status -12. Cleared
     * by a successful powerOffCard or by finalizeReader. transmit refuses to run while it is
     * false.
     */
    private boolean readerPowered = false;

    private SmartcardReader.ReaderEventListener readerEventListener;

    private Setup setup;
    private SmartCard scard = null;
    private Identi5 identi5 = null;

    /**
     * Card status value that initReader treats as a device without a smart card slot.
     */
    private static final int ERR_NO_SMARTCARD_READER       = -52;
    private static final String TAG = "MyID_SecuFingerIBC";

    /**
     * Runs on the polling thread. cardLastStatus starts at CARD_REMOVE, so a first reading of -12
     * or -11 sends CARD_INSERTED, while a first -2027 sends nothing.
     */
    private PollingThread mCardStatThread = new PollingThread(new PollingThread.OnPollingExecute(){
        private short  cardLastStatus = MyIDReaderStatus.CARD_REMOVE;

        @Override
        public void onExecute() {
            // Only -2027, -12 and -11 are acted on; any other value leaves the state unchanged.
            int iRetVal = scard.iSCGetCardStatus();

            Log.i(TAG, "CardStatus: "+ iRetVal);
            switch(iRetVal){
                // -2027 maps to CARD_REMOVE, while -12 and -11 both map to CARD_INSERTED.
                case -2027:
                    // State changes only while a listener is set. If a card is inserted with no
                    // listener, cardLastStatus stays CARD_REMOVE, so a listener set later gets
                    // CARD_INSERTED on its next poll.
                    if(cardLastStatus == MyIDReaderStatus.CARD_INSERTED &&
                            readerEventListener != null) {
                        cardLastStatus = MyIDReaderStatus.CARD_REMOVE;
                        Util.sendCardEventStatus(readerEventListener, secuFingerObj, MyIDReaderStatus.CARD_REMOVE);
                    }
                    break;

                case -12:
                    if(cardLastStatus == MyIDReaderStatus.CARD_REMOVE &&
                            readerEventListener != null) {
                        cardLastStatus = MyIDReaderStatus.CARD_INSERTED;
                        // Only this case marks the card powered, so transmit can proceed after
                        // insertion without a call to powerOnCard.
                        readerPowered= true;
                        Util.sendCardEventStatus(readerEventListener, secuFingerObj, MyIDReaderStatus.CARD_INSERTED);
                    }
                    break;

                case -11:
                    if(cardLastStatus == MyIDReaderStatus.CARD_REMOVE &&
                            readerEventListener != null) {
                        cardLastStatus = MyIDReaderStatus.CARD_INSERTED;
                        Util.sendCardEventStatus(readerEventListener, secuFingerObj, MyIDReaderStatus.CARD_INSERTED);
                    }
                    break;

                default:
                    break;
            }
        }
    });

    /**
     * Constructor for SecuFingerIBC
     *
     * @param context  Current UI Context of the application (Activity or Service)
     * @param secuFingerObj  Application specific private object data corresponding to this reader. This
     *                       would be returned as some callback parameters.
     * @param object   The underlying Bluetooth interface object for this reader 
     */
    SecuFingerIBC(Context context, SecuFinger secuFingerObj, Object object) {
        this(context, secuFingerObj, (object instanceof BluetoothDevice) ? (BluetoothDevice) object : null);
    }

    /**
     * Constructor for SecuFingerIBC
     *
     * @param context  Current UI Context of the application (Activity or Service)
     * @param secuFingerObj  Application specific private object data corresponding to this reader. This
     *                       would be returned as some callback parameters.
     * @param bluetoothDevice  The Bluetooth device representing this reader 
     */
    SecuFingerIBC(Context context, SecuFinger secuFingerObj, BluetoothDevice bluetoothDevice) {
        this.context = context;
        this.bluetoothDevice = bluetoothDevice;
        this.secuFingerObj = (secuFingerObj == null) ? this : secuFingerObj;
    }

    /**
     * Constructor for SecuFingerIBC
     *
     * @param context  Current UI Context of the application (Activity or Service)
     * @param object   The underlying Bluetooth interface object for this reader 
     */
    public SecuFingerIBC(Context context, Object object) {
        this(context, null, object);
    }

    /**
     * Constructor for SecuFingerIBC
     *
     * @param context  Current UI Context of the application (Activity or Service)
     * @param bluetoothDevice  The Bluetooth device representing this reader 
     */
    public SecuFingerIBC(Context context, BluetoothDevice bluetoothDevice) {
        this(context, null, bluetoothDevice);
    }

    @Override
    public boolean initReader() {
        // Only the context is checked here; the device goes straight to BluetoothConnection.open.
        if (context == null) {
            return false;
        }

        bluetoothSocket = BluetoothConnection.open(bluetoothDevice);
        if (bluetoothSocket == null) {
            Log.e(TAG, "Fail to connect to bluetooth device " + bluetoothDevice.getName());
            return false;
        }

        try {
            setup = new Setup();
            setup.blActivateLibrary(context, 0);

            btIStream = bluetoothSocket.getInputStream();
            btOStream = bluetoothSocket.getOutputStream();

            // A return of 10 counts as connected. Otherwise the streams are reinitialised once,
            // and a second result other than 10 closes the socket and fails.
            int retCode = setup.iIsDeviceConnected(btOStream, btIStream);
            if(retCode != 10) {
                retCode = setup.iReInitializeStreams(btOStream, btIStream);
                if(retCode != 10) {
                    Log.e(TAG, "Unable initialize stream return, " + retCode);
                    BluetoothConnection.close(bluetoothSocket);
                    return false;
                }
            }

            // The slot check runs only when scard is created here; an scard that is already set is
            // reused without it.
            if (scard == null) {
                scard = new SmartCard(setup, btOStream, btIStream);

                // Check Reader included
                int stat = scard.iSCGetCardStatus();
                if (stat == ERR_NO_SMARTCARD_READER) { //-52
                    Log.i(TAG, "Scard Reader not included");
                    // finalizeReader clears scard and closes the socket, so the next initReader
                    // starts with a new SmartCard.
                    this.finalizeReader();
                    return false;
                }
           	}

            if (identi5 == null) {
            	identi5 = new Identi5(context, setup, bluetoothSocket, btIStream, btOStream);
            	if (identi5.initScanner() == false) {
            		return false;
            	}
            }

            // Polling starts only after scard and identi5 exist, because onExecute reads scard.
            mCardStatThread.startPolling();
        } catch (IOException e) {
            Log.e(TAG, "initReader: " + e.getMessage());
            BluetoothConnection.close(bluetoothSocket);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "initReader: " + e.getMessage());
            BluetoothConnection.close(bluetoothSocket);
            return false;
        }

        return true;
    }

    @Override
    public void finalizeReader() {
        int retCode;

        // Returns at once when scard is null, which is the case before init and after a previous
        // finalize, so a second call does nothing.
        if (scard == null) {
            return;
        }

        readerEventListener = null;
        // Polling is stopped before scard is nulled, because onExecute dereferences scard without
        // a null check.
        if (mCardStatThread != null) {
            mCardStatThread.quitPolling();
        }

        if (scard != null) {
            if (readerPowered == true) {
                // powerOffCard needs scard, so it runs before scard is cleared. Its failure is
                // only logged, and readerPowered is set to false at the end either way.
                retCode = powerOffCard();
                Log.i(TAG, "Power off return:" + retCode);
            }
            scard = null;
        }

        if (identi5 != null) {
        	// This calls this class's empty finalizeScanner, not the one in Identi5; identi5 is
        	// simply dropped.
        	finalizeScanner();
        	identi5 = null;
        }

        if (bluetoothSocket != null) {
            BluetoothConnection.close(bluetoothSocket);
        }

        readerInited = false;
        readerPowered = false;
    }

    @Override
    public String getReaderName() {
        return "SecuFinger";
    }

    @Override
    public int powerOnCard() {
        int retCode = 0;

        if (scard == null) {
            return ERR_SECU_NOT_INIT;
        }

        // A card that is already powered is powered off first. That result is ignored, and the
        // power-up proceeds either way.
        if (readerPowered) {
            powerOffCard();
        }

        // Power on Smart Card
        byte powerCmd = 39;
        // Receives the power-up response. A return of zero or less is a failure and a positive
        // return a success. For example, a return of 0 leaves readerPowered false and yields
        // ERR_SECU_POWER_ON_CARD.
        byte[] respData = new byte[300];
        mCardStatThread.lock();
        try {
            retCode = scard.iSCPowerUpCommand(powerCmd, respData);
        } finally {
            mCardStatThread.unlock();
        }

        if (retCode <= 0) {
            Log.e(TAG, "Error power on card return, " + retCode);
            this.readerPowered = false;
            return ERR_SECU_POWER_ON_CARD;
        }
        else {
            this.readerPowered = true;
        }

        return 0;
    }

    @Override
    public boolean isPowerOn() {
        return readerPowered;
    }

    @Override
    public int powerOffCard() {
        int retCode = 0;

        if (scard == null) {
            return ERR_SECU_NOT_INIT;
        }

        if (!readerPowered) {
            return ERR_SECU_CARD_NOT_POWERED;
        }

        // Power off Smart Card
        mCardStatThread.lock();
        try {
            retCode = scard.iSCPowerDown();
        } finally {
            mCardStatThread.unlock();
        }

        // Only 0 counts as success. On failure readerPowered stays true, so isPowerOn still
        // reports the card as powered.
        if (retCode != 0) {
            Log.e(TAG, "Error power off card return, " + retCode);
            return ERR_SECU_POWER_OFF_CARD;
        } else {
            readerPowered = false;
        }

        return 0;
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
    public int transmit(byte[] sendData, int sendDataLen, byte[] recvData, int recvDataLenIO[]) {
        // Fixed 265-byte buffer that the response is written into before it is copied to recvData.
        byte[] respData = new byte[265];
        int respLen = 0;

        if ((sendData == null) || (recvData == null) || (recvDataLenIO == null) || (sendDataLen <= 0) ||
                (sendDataLen > sendData.length)) {
            return ERR_SECU_INVALID_PARAMETER;
        }

        if (scard == null) {
            return ERR_SECU_NOT_INIT;
        }

        if (!readerPowered) {
            return ERR_SECU_CARD_NOT_POWERED;
        }

        // recvDataLenIO[0] is the caller's capacity on entry and the response length on a
        // successful return, so it must not exceed recvData.length.
        if (recvData.length < recvDataLenIO[0]) {
            return ERR_SECU_BUFF_NOT_SUFFICIENT;
        }

        mCardStatThread.lock();
        try {
            // Sends the first sendDataLen bytes rendered as a hex string; the return value is the
            // response length, and a negative value means an error.
            respLen = scard.iSendReceiveApduCommand(HexString.bufferToHex(Arrays.copyOf(sendData, sendDataLen)), respData);
        } finally {
            mCardStatThread.unlock();
        }

        if (respLen < 0) {
            Log.e(TAG, "Error transmit return, " + recvDataLenIO[0]);
            return ERR_SECU_ERR_TRANSMIT;
        } else {
            // The response must fit the stated capacity. With a capacity of 258 and a 2-byte
            // response, recvDataLenIO[0] becomes 2 and two bytes are copied. With a capacity of 1
            // the call returns ERR_SECU_BUFF_NOT_SUFFICIENT and leaves the length unchanged.
            if (recvDataLenIO[0] < respLen) {
                return ERR_SECU_BUFF_NOT_SUFFICIENT;
            }
            recvDataLenIO[0] = respLen;
            System.arraycopy(respData, 0, recvData, 0, respLen);
        }

        return 0;
    }

    @Override
    public boolean isFingerprintAvailable() {
        // Returns true whatever the state, even before initReader.
        return true;
    }

    @Override
    public void setReaderEventListener(ReaderEventListener readerEventListener) {
        this.readerEventListener = readerEventListener;
    }

    @Override
    public Object getDeviceObject() {
        return this.bluetoothDevice;
    }

    @Override
    public boolean initScanner() {
    	// Scanner setup happens in initReader through Identi5, so this returns true and does
    	// nothing else.
    	return true;
    }

    @Override
    public void finalizeScanner() {
    }

    @Override
    public int verifyFingerprint(byte[][] template, int timeout, MyIDFP myIDFP) {
        int retCode = 0;

        mCardStatThread.lock();
        try {
            // identi5 is set only by initReader. The template, timeout and result are passed
            // through without checks.
            retCode = identi5.verifyFingerprint(template, timeout, myIDFP);
        } finally {
            mCardStatThread.unlock();
        }

        if (retCode == 0)
            return retCode;

        // A non-zero code keeps only its bits under ERR_FP_BIT_MASK and then has the 0x3000 prefix
        // added.
        return (retCode & ERR_FP_BIT_MASK) + ERR_SECU;
    }
}
