package com.calsanix.reader.myid;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.calsanix.reader.myid.readers.FPScanner;
import com.calsanix.reader.myid.readers.SmartcardReader;

 /**
 * Native methods
 * 
 */
class NativeMyID {
    /**
     * These mirror the MyIDFPHandcode values 0, 1 and 2 that reach the native layer.
     */
    private final static int FP_PLACEMENT_AUTO = 0;
    private final static int FP_PLACEMENT_RIGHT = 1;
    private final static int FP_PLACEMENT_LEFT = 2;
	
	static {
		// Runs once, the first time the class is used. If the library can't be loaded, class
		// initialisation fails and no method here is usable.
		System.loadLibrary("MyID");
	}
	
	/**
	 * A single native entry handles both USB and Bluetooth. The runtime class of deviceObject
	 * tells them apart.
	 */
	private static native Object nativeToSmartCardReader(Context context, Object deviceObject);
	private static native Object nativeReadMyIDCard(SmartcardReader myidReader) throws MyIDException;
	private static native byte[] nativeReadMyKADPhoto(SmartcardReader myidReader) throws MyIDException;
	private static native MyIDFP nativeVerifyFingerprint(SmartcardReader myidReader, FPScanner fpScanner,
			int handcodeValue, int timeout) throws MyIDException;

	/**
	 * Create USB SmartcardReader object of MyID reader
	 * 
	 * @param usbDevice UsbDevice object
	 * @return SmartcardReader object of MyID type reader
	 */
	public static Object toUsbSmartCardReader(Context context, UsbDevice usbDevice) {
		return nativeToSmartCardReader(context, usbDevice);
	}
	
	/**
	 * Create Bluetooth SmartcardReader object of MyID reader
	 * 
	 * @param bluetoothDevice BluetoothDevice object of MyID reader
	 * @return SmartcardReader object of MyID type reader
	 */
	public static Object toBluetoothSmartCardReader(Context context, BluetoothDevice bluetoothDevice) {
		return nativeToSmartCardReader(context, bluetoothDevice);
	}

	/**
	 * Read MyKAD or MyPR card
	 * @param myidReader SmartcardReader object
	 * @return Card data object
	 * @throws MyIDException 
	 */
	public static Object readMyIDCard(SmartcardReader myidReader) throws MyIDException {
		return nativeReadMyIDCard(myidReader);
	}
	
	/**
	 * Get MyKAD photo
	 * @param myidReader SmartcardReader object
	 * @return Byte array of image data
	 */
	public static byte[] readMyKADPhoto(SmartcardReader myidReader) throws MyIDException {
		return nativeReadMyKADPhoto(myidReader);
	}
	
	/**
     * Verify fingerprint
     * 
     * @param myidReader SmartcardReader object
     * @param fpScanner scanner object
     * @param handcode scan fingerprint from handcode left or right or both
     * @param timeout scan timeout
     * @throws MyIDException
     * @return MyIDFP fingerprint object
     */
	static MyIDFP verifyFingerprint(SmartcardReader myidReader, FPScanner fpScanner,
			MyIDFPHandcode handcode, int timeout) throws MyIDException {
		// handcode must be non-null, because it is dereferenced before the native call.
		return nativeVerifyFingerprint(myidReader, fpScanner, handcode.getHandcodeValue(), timeout);
	}
}
