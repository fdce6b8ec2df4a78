package com.calsanix.reader.myid.readers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.nornevik.api.Fps;
import com.nornevik.api.General;
import com.nornevik.api.Setup;
import com.nornevik.api.SmartCard;
import com.calsanix.reader.myid.MyIDFP;
import com.calsanix.reader.myid.MyIDReaderStatus;
import com.calsanix.reader.myid.Util;
import com.calsanix.reader.myid.services.PollingThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reader driven over a Bluetooth socket through the nornevik Setup, SmartCard and Fps objects.
 * Device calls, including the status poll, run while holding lock, so they do not interleave on
 * the shared streams.
 */
final class SecuFingerEZY implements SmartcardReader, FPScanner {
    // Smart card error code
    private static final int ERR_SECU                     = 0x3000;
    /**
     * Card errors are 0x3000 OR a small index, e.g. ERR_SECU_TRANSMIT = 0x3007. Scanner errors use
     * 0x31xx, e.g. ERR_SECU_FP_SCAN_TIMEOUT = 0x3104.
     */
    private static final int ERR_SECU_NOT_INIT            = (ERR_SECU | ERR_SMART_NOT_INIT);
    private static final int ERR_SECU_POWER_ON_CARD       = (ERR_SECU | ERR_SMART_POWER_ON_CARD);
    private static final int ERR_SECU_CARD_NOT_POWERED    = (ERR_SECU | ERR_SMART_CARD_NOT_POWERED);
    private static final int ERR_SECU_POWER_OFF_CARD      = (ERR_SECU | ERR_SMART_POWER_OFF_CARD);
    private static final int ERR_SECU_INVALID_PARAMETER   = (ERR_SECU | ERR_SMART_INVALID_PARAMETER);
    private static final int ERR_SECU_BUFF_NOT_SUFFICIENT = (ERR_SECU | ERR_SMART_BUFF_NOT_SUFFICIENT);
    private static final int ERR_SECU_TRANSMIT            = (ERR_SECU | ERR_SMART_ERR_TRANSMIT);
    private static final int ERR_SECU_BEGIN_TRANSACTION   = (ERR_SECU | ERR_SMART_ERR_BEGIN_TRANSACTION);
    private static final int ERR_SECU_END_TRANSACTION     = (ERR_SECU | ERR_SMART_ERR_END_TRANSACTION);

    // FPScanner error code
    private static final int ERR_SECU_FP_NOT_INIT         = (ERR_SECU | ERR_FP_NOT_INIT);
    private static final int ERR_SECU_FP_INVALID_PARAMETER = (ERR_SECU | ERR_FP_INVALID_PARAMETER);
    private static final int ERR_SECU_FP_VERIFY_FINGERPRINT = (ERR_SECU | ERR_FP_VERIFY_FINGERPRINT);
    private static final int ERR_SECU_FP_SCAN_TIMEOUT     = (ERR_SECU | ERR_FP_SCAN_TIMEOUT);

    private static final String TAG = "MyID_SecuFingerEZY";

    private final Context context;
    private final BluetoothDevice bluetoothDevice;
    private BluetoothSocket bluetoothSocket;
    private Object secuFingerObj = null;

    private InputStream btIStream = null;
    private OutputStream btOStream = null;

    private boolean readerInited = false;
    private boolean readerPowered = false;

    private SmartcardReader.ReaderEventListener readerEventListener;

    private Setup setup;
    private SmartCard scard = null;
    private Fps fps = null;

    private ReentrantLock lock = new ReentrantLock();

    /**
     * Raw iGetCardStatus result checked only in initReader to detect a device with no card reader.
     */
    private static final int ERR_NO_SMARTCARD_READER       = -35;

    /**
     * Polls the card status under lock and notifies only when the state flips between CARD_INSERTED
     * and CARD_REMOVE. Repeated readings of one state send nothing. Because it starts at
     * CARD_REMOVE, a first reading of SMARTCARD_NOT_PRESENT sends no event.
     */
    private PollingThread mCardStatThread = new PollingThread(new PollingThread.OnPollingExecute(){
        private short  cardLastStatus  = MyIDReaderStatus.CARD_REMOVE;

        @Override
        public void onExecute() {
            lock.lock();
            try{
                int iRetVal = scard.iGetCardStatus();

                Log.i(TAG, "CardStatus: "+ iRetVal);
                switch(iRetVal){
                    // SMARTCARD_NOT_PRESENT maps to CARD_REMOVE and SMARTCARD_PRESENT to
                    // CARD_INSERTED. Any other status leaves cardLastStatus unchanged.
                    case SmartCard.SMARTCARD_NOT_PRESENT:
                        if (cardLastStatus == MyIDReaderStatus.CARD_INSERTED) {
                            cardLastStatus = MyIDReaderStatus.CARD_REMOVE;
                            Util.sendCardEventStatus(readerEventListener, secuFingerObj, MyIDReaderStatus.CARD_REMOVE);
                        }
                        break;

                    case SmartCard.SMARTCARD_PRESENT:
                        if (cardLastStatus == MyIDReaderStatus.CARD_REMOVE) {
                            cardLastStatus = MyIDReaderStatus.CARD_INSERTED;
                            Util.sendCardEventStatus(readerEventListener, secuFingerObj, MyIDReaderStatus.CARD_INSERTED);
                        }

                        break;

                    default:
                        break;
                }
            }finally{
                lock.unlock();
            }
        }
    });

	/**
	 * Single-template check that takes a security level, not a timeout. Only -1 is success, -7
	 * becomes a scan timeout, and everything else is a verify failure.
	 */
	private int verifyFinger(byte[] template, int securityLevel) {
		int retCode          = 0;

        if (null == template || securityLevel < 0) {
        	return ERR_SECU_FP_INVALID_PARAMETER;
        }
        
        if (null == fps) {
        	return ERR_SECU_FP_NOT_INIT;
        }

        lock.lock();
        try {
			retCode = fps.iVerifyTemplate(securityLevel, false, Fps.Template.PK_MAT_NORM, template);

			Log.i(TAG, "Error verifyFingerprint return, " + retCode);
        } finally {
        	lock.unlock();
        }

        if (retCode == Fps.FINGER_DETECTION_TIMEOUT)
            return ERR_SECU_FP_SCAN_TIMEOUT;
        else if (retCode != Setup.SUCCESS)
            return ERR_SECU_FP_VERIFY_FINGERPRINT;

        return 0;
    }

	/**
	 * Constructor for SecuFingerEZY
	 *
	 * @param context  Current UI Context of the application (Activity or Service)
	 * @param secuFingerObj  Application specific private object data corresponding to this reader. This would be returned as some callback parameters.
	 * @param object   The underlying Bluetooth interface object for this reader 
	 */
	SecuFingerEZY(Context context, SecuFinger secuFingerObj, Object object) {
		this(context, secuFingerObj, (object instanceof BluetoothDevice) ? (BluetoothDevice)object : null);
	}

	/**
	 * Constructor for SecuFingerEZY
	 *
	 * @param context  Current UI Context of the application (Activity or Service)
	 * @param secuFingerObj  Application specific private object data corresponding to this reader. This would be returned as some callback parameters.
	 * @param bluetoothDevice  The Bluetooth device representing this reader 
	 */
	SecuFingerEZY(Context context, SecuFinger secuFingerObj, BluetoothDevice bluetoothDevice) {
		this.context = context;
		this.bluetoothDevice = bluetoothDevice;
		// With no owner given, this reader itself is the object reported in card events.
		this.secuFingerObj = (secuFingerObj == null) ? this : secuFingerObj;
	}

	/**
	 * Constructor for SecuFingerEZY
	 *
	 * @param context  Current UI Context of the application (Activity or Service)
	 * @param object   The underlying Bluetooth interface object for this reader 
	 */
	public SecuFingerEZY(Context context, Object object) {
		this(context, null, object);
	}

	/**
	 * Constructor for SecuFingerEZY
	 *
	 * @param context  Current UI Context of the application (Activity or Service)
	 * @param bluetoothDevice  The Bluetooth device representing this reader 
	 */
	public SecuFingerEZY(Context context, BluetoothDevice bluetoothDevice) {
		this(context, null, bluetoothDevice);
	}

	@Override
	public boolean initReader() {
		int retCode = 0;

		if (context == null || bluetoothDevice == null) {
			return false;
		}

	    // The socket is opened first. If it fails, nothing else has been created yet.
	    bluetoothSocket = BluetoothConnection.open(bluetoothDevice);
		if (bluetoothSocket == null) {
			Log.e(TAG, "Fail to connect to bluetooth device " + bluetoothDevice.getName());
			return false;
		}

        try {
            setup = new Setup();
            if (!setup.blActivateLibrary(context, 0)) {
                BluetoothConnection.close(bluetoothSocket);
                return false;
            }

            btIStream = bluetoothSocket.getInputStream();
            btOStream = bluetoothSocket.getOutputStream();

            General general = new General(setup, btOStream, btIStream);
            // The reset result is only logged, and init continues whatever it returns.
            Log.i(TAG, "Reset Device: " + general.iResetDevice());

            // Create Smart Card Object
            if (scard == null) {
                scard = new SmartCard(setup, btOStream, btIStream);
 
                // Check Reader included
                retCode = scard.iGetCardStatus();
                if (retCode == ERR_NO_SMARTCARD_READER) {
                    Log.i(TAG, "Scard Reader not included");
                    // scard is already set here, so finalizeReader stops polling and closes the
                    // socket instead of returning early.
                    finalizeReader();
                    return false;
                }
            }
            
            // Create Fps Object
            if (fps == null) {
            	fps = new Fps(setup, btOStream, btIStream);
            }

            // Polling starts only after scard exists, because onExecute calls scard without a null
            // check.
            mCardStatThread.startPolling();
        } catch (IOException e) {
            Log.i(TAG, e.getMessage());
            e.printStackTrace();
            BluetoothConnection.close(bluetoothSocket);
            return false;
        }
        catch (Exception e) {
            Log.i(TAG, e.getMessage());
            e.printStackTrace();
            BluetoothConnection.close(bluetoothSocket);
            return false;
        }

        return true;
	}

	@Override
	public void finalizeReader() {
		int retCode;

		// A null scard means the reader was never initialised or is already finalised, so repeat
		// calls do nothing.
		if (scard == null) {
			return;
		}

		// The listener is cleared and polling stopped before power off, so no card events are sent
		// during teardown.
		this.readerEventListener = null;
		if (mCardStatThread != null) {
			mCardStatThread.quitPolling();
		}

		if (scard != null) {
			if (readerPowered == true) {
				// This must run before scard is cleared, since powerOffCard returns
				// ERR_SECU_NOT_INIT once scard is null.
				retCode = powerOffCard();
	            Log.i(TAG, "poveroff card return, " + retCode);
			}
			scard = null;
		}

		fps = null;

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

        // An already powered card is powered off first. The result of that power off is ignored.
        if (readerPowered) {
        	powerOffCard();
        }

        // Power on Smart Card
        lock.lock();
        try {
	        scard.bPowerUp();
	    	retCode = scard.iGetReturnCode();
        } finally {
            lock.unlock();
        }

    	if (retCode != Setup.SUCCESS) {
            Log.e(TAG, "Error power on card return, " + retCode);
            readerPowered = false;
            return ERR_SECU_POWER_ON_CARD;
    	} else {
    		readerPowered = true;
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
        lock.lock();
        try {
        	retCode = scard.iPowerDown();
        } finally {
            lock.unlock();
        }
        if (retCode != Setup.SUCCESS) {
            Log.e(TAG, "Error power off card return, " + retCode);
            return ERR_SECU_POWER_OFF_CARD;
        } else {
        	readerPowered = false;
        }

        return 0;
	}
	
	/**
	 * Both transaction calls always return 0 and make no device call.
	 */
	@Override
	public int beginTransaction() {
		return 0;
	}

	@Override
	public int endTransaction() {
		return 0;
	}

	@Override
	public int transmit(byte[] sendData, int sendDataLen, byte[] recvData, int[] recvDataLen) {
		int retCode = 0;
		byte[] respData = null;

		if ((sendData == null) || (recvData == null) || (recvDataLen == null) || (sendDataLen <= 0) ||
				(sendDataLen > sendData.length)) {
			return ERR_SECU_INVALID_PARAMETER;
		}

        if (scard == null) {
            return ERR_SECU_NOT_INIT;
        }

        if (!readerPowered) {
            return ERR_SECU_CARD_NOT_POWERED;
        }

		// recvDataLen[0] must not exceed recvData.length on entry. On success it is overwritten
		// with the response length.
		if (recvData.length < recvDataLen[0]) {
			return ERR_SECU_BUFF_NOT_SUFFICIENT;
		}

		lock.lock();
		try {
			respData = scard.bSendReceiveApdu(Arrays.copyOf(sendData, sendDataLen));
			retCode = scard.iGetReturnCode();
		} finally {
			lock.unlock();
		}

		// Success needs the return code -1 (SUCCESS) and a response. A response longer than recvData
		// returns ERR_SECU_BUFF_NOT_SUFFICIENT and leaves recvDataLen[0] unchanged.
		if ((retCode == Setup.SUCCESS) && (respData != null)) {
			if (recvData.length < respData.length) {
				return ERR_SECU_BUFF_NOT_SUFFICIENT;
			}

			recvDataLen[0] = respData.length;
			Log.i(TAG, "responseSize: " + respData.length + " receiveSize: " + recvData.length + " receiveLengthValue: " + recvDataLen[0]); 
	        System.arraycopy(respData, 0, recvData, 0, recvDataLen[0]);
		} else {
            Log.e(TAG, "Error transmit return, " + recvDataLen[0]);
            return ERR_SECU_TRANSMIT;
		}

		return 0;
	}

	@Override
	public boolean isFingerprintAvailable() {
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
		return true;
	}

	@Override
	public void finalizeScanner() {
	}

	@Override
	public int verifyFingerprint(byte[][] template, int timeout, MyIDFP result) {
		// At most two templates are allowed. An empty array passes this check but can never
		// succeed below, since no result is both at least 0 and below 0.
		if (template == null || template.length > 2 || timeout < 0) {
			return ERR_SECU_FP_INVALID_PARAMETER;
		}

		if (fps == null) {
			return ERR_SECU_FP_NOT_INIT;
		}

		int retCode = 0;
		int noOfTemplate = template.length;

		lock.lock();
		try {
			retCode = fps.iVerifyManyTemplates(timeout, false, Fps.Template.PK_MAT_NORM, noOfTemplate, template);
			Log.i(TAG, "verifyFinger: verifyMinutiae: " + retCode);
		} finally {
			lock.unlock();
		}
		// Any result from 0 to noOfTemplate-1 counts as a match; with two templates that is 0 or
		// 1. -7 maps to a timeout, and anything else is a verify failure.
		if (retCode >= 0 && retCode < noOfTemplate) {
			return 0;
		} else if (retCode == Fps.FINGER_DETECTION_TIMEOUT) {
			return ERR_SECU_FP_SCAN_TIMEOUT;
		}

		return ERR_SECU_FP_VERIFY_FINGERPRINT;
	}
}
