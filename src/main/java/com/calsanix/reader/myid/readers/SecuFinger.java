/*
 * Wraps a SecuFingerIBC behind the SmartcardReader and FPScanner interfaces, and creates it only
 * when initReader succeeds. Until then both delegates are null, so each reader or scanner call
 * returns false, null or a not-initialised error code, or does nothing. After a successful
 * initReader, scardReader and fpScanner hold the same SecuFingerIBC instance. That instance was
 * given this object, so the card events it sends carry the wrapper rather than the inner reader.
 */
package com.calsanix.reader.myid.readers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.calsanix.reader.myid.MyIDFP;

public final class SecuFinger implements SmartcardReader, FPScanner {
	private static final String TAG = "SecuFinger";
	private static final int ERR_SECU                     = 0x3000;
	/**
	 * Each code combines the 0x3000 prefix with the interface's generic code by bitwise OR.
	 */
	private static final int ERR_SECU_NOT_INIT            = (ERR_SECU | ERR_SMART_NOT_INIT);
	private static final int ERR_SECU_FP_NOT_INIT         = (ERR_SECU | ERR_FP_NOT_INIT);

	private Context context = null;
	private BluetoothDevice bluetoothDevice = null;

	private SmartcardReader scardReader = null;
	private FPScanner fpScanner = null;

	/**
	 * Constructor for SecuFinger
	 *
	 * @param context  Current UI Context of the application (Activity or Service)
	 * @param object   The underlying Bluetooth interface object for this reader 
	 */
	public SecuFinger(Context context, Object object) {
		// Any object that is not a BluetoothDevice becomes a null device, which makes initReader
		// return false.
		this(context, (object instanceof BluetoothDevice) ? (BluetoothDevice)object : null);
	}

	/**
	 * Constructor for SecuFinger
	 *
	 * @param context  Current UI Context of the application (Activity or Service)
	 * @param bluetoothDevice  The Bluetooth device representing this reader 
	 */
	public SecuFinger(Context context, BluetoothDevice bluetoothDevice) {
		this.context = context;
		this.bluetoothDevice = bluetoothDevice;
	}

	@Override
	public boolean initReader() {
		// Without a device no inner reader is built, and both delegates stay null.
		if (bluetoothDevice == null) {
			return false;
		}

		SecuFingerIBC secuFingerIBC = new SecuFingerIBC(context, this, bluetoothDevice);
		// The delegates are assigned only after the inner reader initialises, so a failed attempt
		// leaves this wrapper uninitialised and initReader can be called again.
		if (secuFingerIBC.initReader()) {
			this.scardReader = secuFingerIBC;
			this.fpScanner = secuFingerIBC;
			return true;
		}

		return false;
	}

	@Override
	public void finalizeReader() {
		if (scardReader == null) {
			return;
		}

		scardReader.finalizeReader();
	}

	@Override
	public String getReaderName() {
		if (scardReader == null) {
			return null;
		}

		return scardReader.getReaderName();
	}

	@Override
	public int powerOnCard() {
		if (scardReader == null) {
			return ERR_SECU_NOT_INIT;
		}

		return scardReader.powerOnCard();
	}

	@Override
	public boolean isPowerOn() {
		if (scardReader == null) {
			return false;
		}

		return scardReader.isPowerOn();
	}

	@Override
	public int powerOffCard() {
		if (scardReader == null) {
			return ERR_SECU_NOT_INIT;
		}

		return scardReader.powerOffCard();
	}

	@Override
	public int beginTransaction() {
		if (scardReader == null) {
			return ERR_SECU_NOT_INIT;
		}

		return scardReader.beginTransaction();
	}

	@Override
	public int endTransaction() {
		if (scardReader == null) {
			return ERR_SECU_NOT_INIT;
		}

		return scardReader.endTransaction();
	}

	@Override
	public int transmit(byte[] sendData, int sendDataLen, byte[] recvData, int[] recvDataLen) {
		if (scardReader == null) {
			return ERR_SECU_NOT_INIT;
		}

		return scardReader.transmit(sendData, sendDataLen, recvData, recvDataLen);
	}

	@Override
	public boolean isFingerprintAvailable() {
		// Fingerprint availability is read through the card reader delegate rather than fpScanner,
		// since both refer to the same object.
		if (scardReader == null) {
			return false;
		}

		return scardReader.isFingerprintAvailable();
	}

	@Override
	public void setReaderEventListener(ReaderEventListener readerEventListener) {
		if (scardReader == null) {
			return;
		}

		scardReader.setReaderEventListener(readerEventListener);
	}

	@Override
	public Object getDeviceObject() {
		if (scardReader == null) {
			return null;
		}

		return scardReader.getDeviceObject();
	}

	@Override
	public boolean initScanner() {
		if (fpScanner == null) {
			return false;
		}

		return fpScanner.initScanner();
	}

	@Override
	public void finalizeScanner() {
		if (fpScanner == null) {
			return;
		}

		fpScanner.finalizeScanner();
	}

	@Override
	public int verifyFingerprint(byte[][] template, int timeout, MyIDFP result) {
		if (fpScanner == null) {
			// Before initReader succeeds, verification returns the prefixed fingerprint
			// not-initialised code and no scanner is reached.
			return ERR_SECU_FP_NOT_INIT;
		}

		return fpScanner.verifyFingerprint(template, timeout, result);
	}
}
