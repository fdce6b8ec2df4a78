package com.calsanix.reader.myid;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.calsanix.reader.myid.readers.FPScanner;
import com.calsanix.reader.myid.readers.SmartcardReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The core MyID API, which represents the Java counterpart to MyID library.
 * 
 * Major features includes API for initializing, reading MYKAD and MYKAD photo,
 * fingerprint verification and releasing the resources used.
 *
 */
public class MyID {
	/**
	 * Format for returning data in plain byte array format
	 */
	public static final short PLAIN_FORMAT	= 0x0000;
	/**
	 * Format for returning data in Bitmap format
	 */
	public static final short BITMAP_FORMAT = 0x0001;
	/**
	 * Format for returning data in Based64 format
	 */
	public static final short BASED64_FORMAT    = 0x0002;

	/**
	 * The permission name to be used when registering <i>broadcastReceiver</i> to receive
	 * <i>Intent</i> upon granting user permission.
	 */
	public static final String ACTION_USB_PERMISSION 			= "com.android.example.USB_PERMISSION";
	/**
	 * Default timeout in seconds to wait for user to put finger on scanner
	 * and return result if {@link #verifyFingerprint()} is used
	 */
	public static final int DEFAULT_FINGER_VERIFY_TIMEOUT       = 5;

		
	private static final String TAG = "MyID";
	
	/**
	 * The context is null until init. startScanBTDevices and checkFPScanner dereference it, so
	 * they need init to have run.
	 */
	private Context mContext 										= null;
	/**
	 * connectReader sets the active reader and scanner together, and disconnectReader clears them
	 * together. The scanner may be null while a reader is active.
	 */
	private SmartcardReader mActiveSmartcardReaderObject     		= null;
	private FPScanner mActiveFingerScannerObject       				= null;
	
	/**
	 * These helpers are created once per MyID object. init hands the inventory and license to the
	 * search service.
	 */
	private ReaderSearch mReaderSearchService						= new ReaderSearch();
	private ReaderInventory mReaderInventory						= new ReaderInventory();
	private License mLicense                                        = new License();

	/**
	 * This is used only to build log text.
	 */
	private String mIsNull(Object obj){
		return obj==null?"NULL":"VALID";
	}
	
	/**
	 * Initializes the MyID library.
	 * 
	 * Should be called before any other actions listed in {@link com.calsanix.reader.myid.MyID} can be performed.
	 * Starts the search for available devices, which can then be listed by calling {@link #listReaders()}.
	 * 
	 * If {@code resume} is true, device attach events will also be monitored.
	 * 
	 * @param ctx
     *            The Android's context to get the current state of global API, typically {@code this} when
     *            called within Activity.
     *            
	 * @param resume
     *            If true, further device attach events will be monitored.
     *            
	 * @throws MyIDException
	 * 
	 * @see #destroy()
	 * @see #listReaders()
	 * @see MyIDListener
	 * 
	 */
	public void init(Context ctx, boolean resume) throws MyIDException {
		// This passes a null license string to the three-argument init.
		this.init(ctx, resume, null);
	}
	
	public void init(Context ctx, boolean resume, String license) throws MyIDException {
		if (ctx == null)
			throw new MyIDException(
					MyIDErrorCode.ERR_CREATE_CONTEXT, "Invalid context. (null)");

		// The context and license are stored before the USB and Bluetooth checks. A failed check
		// still leaves them set.
		this.mContext = ctx;
		this.mLicense.setLicense(ctx, license);
		
		Object obj = ctx.getSystemService(Context.USB_SERVICE);
		
		if (obj == null)
			throw new MyIDException(
					MyIDErrorCode.ERR_INVALID_HANDLE, "Invalid usb handle");
		
		// Init fails on a device with no Bluetooth adapter, even when only USB readers would be
		// used.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null)
			throw new MyIDException(
					MyIDErrorCode.ERR_INVALID_HANDLE, "Invalid bluetooth handle");
		
		// This must come before startSearch, because the search fills this inventory and uses this
		// license.
		this.mReaderSearchService.init(ctx, this.mReaderInventory, this.mLicense, ACTION_USB_PERMISSION);

		this.mReaderSearchService.startSearch(resume);

		this.mActiveSmartcardReaderObject = null;
	}
	
	/**
	 * Destroys the internal classes and list created during {@link #init(Context,boolean)}.
	 * 
	 * Should be called to terminate the MyID library functions.
	 * 
	 * @see #init(Context,boolean)
	 * 
	 */
	public void destroy() {		
		// A connected reader is disconnected (card powered off, scanner finalized) and any running
		// Bluetooth scan is stopped before the search is stopped and the inventory is emptied.
		this.disconnectReader();
		if (this.mReaderSearchService.isBLEScanning())
			this.stopScanBTDevices();
		
		this.mReaderSearchService.stopSearch();
		this.mReaderInventory.removeAll();
	}
	
	/**
	 * Start scan the list of nearby available Bluetooth devices.
	 * 
	 * @see #stopScanBTDevices() 
	 * @see #init(Context,boolean)
	 * 
	 */
	public void startScanBTDevices() throws MyIDException {
		// Runtime permissions needed for Bluetooth scanning must still be granted before scanning
		String[] permissions;
		String permissionsExeptions;
		// Android 12 and above need BLUETOOTH_CONNECT and BLUETOOTH_SCAN for scanning. Earlier
		// versions need the location permissions instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			permissions = new String[] {
					Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.BLUETOOTH_SCAN
			};
			permissionsExeptions = "Requires BLUETOOTH_CONNECT and BLUETOOTH_SCAN permissions to scan for bluetooth devices in Android 12 and above";
		} else {
			permissions = new String[] {
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION
			};
			permissionsExeptions = "Requires ACCESS_COARSE_LOCATION and ACCESS_FINE_LOCATION permissions to scan for bluetooth devices in Android 6.0 and above";
		}

		// Runtime permission checks exist only from Android 6.0 on. Below that, permissions are
		// granted at install time, so there is nothing to check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			PackageManager manager = this.mContext.getPackageManager();
			for (String permission : permissions) {
				// A single denied permission throws, so every permission in the set must be
				// granted.
				if (manager.checkPermission(permission, this.mContext.getPackageName()) == PackageManager.PERMISSION_DENIED) {
					Log.w(MyID.TAG, String.format(Locale.getDefault(), "%s permission denied", permission));
					throw new MyIDException(MyIDErrorCode.ERR_NO_PERMISSION, permissionsExeptions);
				}
			}
		}
		this.mReaderSearchService.startBTScan();
	}
	
	/**
	 * Stop scanning nearby available Bluetooth devices.
	 * 
	 * @see #startScanBTDevices()
	 * 
	 */
	public void stopScanBTDevices() {
		this.mReaderSearchService.stopBTScan();
	}
	
	/** 
	 * Lists the name of readers currently connected.
	 * 
	 * @return	List of readers' name attached to device
	 * 
	 * @throws MyIDException if no reader is detected
	 * 
	 */
	public List<String> listReaders() throws MyIDException {

		// This throws rather than returning an empty list, so callers always get at least one
		// name.
		ArrayList<String> readerList = mReaderInventory.getReaderNameList();

		if (readerList == null || readerList.isEmpty()) 
			throw new MyIDException(MyIDErrorCode.ERR_LISTREADERS, "No valid reader detected");
		 
		return readerList;
	}



	/**
	 * Get fingerprint scanner associated with a reader if detected
	 *
	 * @param readerName  Name of the reader connected to scanner
	 *
	 * @return Fingerprint scanner object, otherwise null if no scanner detected
	 * @throws MyIDException
	 */
	public FPScanner getFPScannerFromReader(String readerName) throws MyIDException {
		// This returns the inventory entry only when it is itself an FPScanner, that is, a reader
		// with its own scanner. Otherwise it returns null.
		if (this.mReaderInventory.isEmpty())
			throw new MyIDException(MyIDErrorCode.ERR_LISTREADERS, "No valid reader detected");

		Object obj = this.mReaderInventory.getReaderObject(readerName);

		if (obj instanceof FPScanner)
			return (FPScanner) obj;

		return null;
	}


	/**
	 * This returns true only for an attached USB device or a bonded Bluetooth device. Every other
	 * case throws, so it never returns false.
	 */
	private boolean checkFPScanner(FPScanner fpScanner) throws MyIDException {
		Object obj = fpScanner.getDeviceObject();

		if (obj instanceof UsbDevice) {
			UsbManager usbManager = (UsbManager) this.mContext.getSystemService(Context.USB_SERVICE);
			if (usbManager == null) {
				Log.e(MyID.TAG, String.format("Usb manager not detected. usbManager:%s",
						this.mIsNull(usbManager)));
				throw new MyIDException(MyIDErrorCode.ERR_INVALID_FINGERPRINT, "Usb manager not detected");
			}

			if(usbManager.getDeviceList().containsValue(obj)){
				return true;
			}
		}else if (obj instanceof BluetoothDevice) {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// A disabled adapter is treated the same as a missing one.
			if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
				boolean isEnable = bluetoothAdapter != null ? bluetoothAdapter.isEnabled() : false;
				Log.e(MyID.TAG, String.format("Bluetooth adapter not detected. bluetoothAdapter:%s, isEnable:%s",
						this.mIsNull(bluetoothAdapter), isEnable ? "Enable" : "Disable"));
				throw new MyIDException(MyIDErrorCode.ERR_INVALID_FINGERPRINT,
						"Bluetooth adapter not detected");
			}
			// Only paired devices pass. A scanner that has been discovered but not bonded is
			// rejected.
			if(bluetoothAdapter.getBondedDevices().contains(obj)) {
				return true;
			}
		}

		throw new MyIDException(MyIDErrorCode.ERR_INVALID_FINGERPRINT,
					"Invalid fingerprint");
	}

	/**
	 * Devices match by USB device name or by Bluetooth address. A USB scanner never matches a
	 * Bluetooth reader.
	 */
	private boolean checkScannerAndReaderSame(FPScanner setFpScanner, SmartcardReader removedReader) {
		if(setFpScanner.getDeviceObject() instanceof UsbDevice
					&& removedReader.getDeviceObject() instanceof UsbDevice){
			UsbDevice setDevice = (UsbDevice)setFpScanner.getDeviceObject();
			UsbDevice removedDevice = (UsbDevice)removedReader.getDeviceObject();
			return setDevice.getDeviceName().equals(removedDevice.getDeviceName());
		}else if(setFpScanner.getDeviceObject() instanceof BluetoothDevice
					&& removedReader.getDeviceObject() instanceof BluetoothDevice){
			BluetoothDevice setDevice = (BluetoothDevice)setFpScanner.getDeviceObject();
			BluetoothDevice removedDevice = (BluetoothDevice)removedReader.getDeviceObject();
			return setDevice.getAddress().equals(removedDevice.getAddress());
		}
		return false;
	}
	
	/**
	 * Turn on and initialize smart card reader that is attached to the device.
	 * 
	 * @param	readerName       Name of the smart card reader, obtained from
	 *                          {@link #listReaders()} 
	 * 
	 * @param   fpScanner       FPScanner object that will be connected to the reader
	 * 
	 * @return  true if the reader was connected
	 * 
	 * @throws 	MyIDException
	 * 
	 * @see		#disconnectReader()
	 * @see		#listReaders()	 
	 * 
	 */
	public boolean connectReader(String readerName, FPScanner fpScanner) throws MyIDException {
		FPScanner attachScanner = null;
		// Any previous reader is powered off and released first, even if this connection then
		// fails.
		this.disconnectReader();

		if (readerName == null)
			throw new MyIDException(
					MyIDErrorCode.INVALID_PARAMETER, "Invalid reader name.(null)");

		if (this.mReaderInventory.isEmpty()) 
			throw new MyIDException(MyIDErrorCode.ERR_CONNECT, "No valid reader detected");

		// The inventory entry must be a SmartcardReader, or this cast throws ClassCastException.
		SmartcardReader readerObject = (SmartcardReader) this.mReaderInventory.getReaderObject(readerName);

		if(fpScanner != null) {
			if(this.checkFPScanner(fpScanner)) {
				// When the given scanner is the reader itself, the reader's own object is used, so
				// one device object fills both roles.
				if(this.checkScannerAndReaderSame(fpScanner, readerObject)){
					attachScanner = (FPScanner) readerObject;
				}else{
					attachScanner = fpScanner;
				}
			}else{
				return false;
			}
		}else {
			// Without an explicit scanner, a reader that is also an FPScanner supplies its own.
			if(readerObject instanceof FPScanner) {
					attachScanner = (FPScanner) readerObject;
			}
		}

		// Only an exception from the license check stops the connection. Its returned status is
		// not examined.
		this.mLicense.isLicenseValidDevice(readerObject, attachScanner);

		// A non-zero result is shown in hex in the exception message. For example, 255 becomes
		// "(FF)" and -1 becomes "(FFFFFFFF)".
		int rc = readerObject.powerOnCard();
		
		if (rc != 0)
			throw new MyIDException(
					MyIDErrorCode.ERR_CONNECT,
					String.format("Unable to power on card (%X)", rc));

		// The active objects are set only after power-on succeeds, so a failed connect leaves
		// nothing active.
		this.mActiveSmartcardReaderObject = readerObject;
		this.mActiveFingerScannerObject = attachScanner;

		return true;
	}

	public boolean connectReader(String readerName) throws MyIDException{
		return this.connectReader(readerName, null);
	}
	
	/**
	 * Turn off the smart card reader and release the allocated resources to the reader.
	 * 
	 * @return	The library internal status code.
	 * 
	 */
	public int disconnectReader() {

		// When nothing is connected, this returns a non-zero code instead of throwing, so repeated
		// calls are harmless.
		if (null == this.mActiveSmartcardReaderObject) 
			return MyIDErrorCode.ERR_NOT_CONNECT;

		if (this.mActiveSmartcardReaderObject.isPowerOn())
			this.mActiveSmartcardReaderObject.powerOffCard();
		// The scanner is finalized whether or not the card was still powered.
		if(this.mActiveFingerScannerObject != null)
			this.mActiveFingerScannerObject.finalizeScanner();
		this.mActiveSmartcardReaderObject = null;
		this.mActiveFingerScannerObject = null;
		
		return 0;
	}

	/**
	 * If MyKAD detected, MyKAD data will be retrieved from the 
	 * connected card. Reading process might take several seconds 
	 * to complete.
	 * 
	 * @return The card data
	 * 
	 * @throws MyIDException
	 * 
	 * @see MYKAD
	 * 
	 */
	public Object readMyIDCard() throws MyIDException {

		Object card = null;
		if (null == this.mActiveSmartcardReaderObject) {
			throw new MyIDException(
					MyIDErrorCode.ERR_INVALID_HANDLE, "Invalid reader");
		}

		try {
			// Any exception from the native read, including a MyIDException, is replaced by
			// "Invalid Card". The original message is only logged.
			card = NativeMyID.readMyIDCard(this.mActiveSmartcardReaderObject);
		} catch (Exception e) {
			Log.e(MyID.TAG, "readMyIDCard: " + e.getMessage());
			throw new MyIDException(
					MyIDErrorCode.ERR_INVALID_CARD, "Invalid Card");
		}
		
		return card;
	}

	/**
	 * Retrieve the MYKAD photo in Bitmap format if available from
	 * a connected MYKAD.
	 * 
	 * @return The MYKAD photo in Bitmap format, otherwise null if not available.
	 * 
	 * @throws MyIDException
	 * 
	 */
	public Bitmap readMyKADPhoto() throws MyIDException {
		return (Bitmap) this.readMyKADPhoto(BITMAP_FORMAT);
	}

	/**
	 * Retrieve the MYKAD photo in a specific format if available 
	 * from the connected MYKAD card.
	 * 
	 * @param	requestType Type of format
	 * 
	 * @return 	The MYKAD photo in the specific format (plain byte 
	 *          array, Bitmap or based64), otherwise null if not 
	 *          available.
	 * 
	 * @throws 	MyIDException
	 * 
	 */
	public Object readMyKADPhoto(short requestType) throws MyIDException {
		Object photo = null;
		byte[] photoData = null;
		try {
			// The format is checked before the reader, so a bad format is reported even when no
			// reader is connected.
			if ((requestType != BITMAP_FORMAT) && (requestType != BASED64_FORMAT) && (requestType != PLAIN_FORMAT)) {
				throw new MyIDException(
						MyIDErrorCode.INVALID_PARAMETER, "Invalid parameter");
			}
			if (null == this.mActiveSmartcardReaderObject) {
				throw new MyIDException(
						MyIDErrorCode.ERR_INVALID_HANDLE, "Invalid reader");
			}

			photoData = NativeMyID.readMyKADPhoto(this.mActiveSmartcardReaderObject);
			// A null from the native read means no photo, and null is returned for every format.
			if (photoData == null)
				return null;
			switch (requestType) {
				case PLAIN_FORMAT:
					photo = photoData;
					break;
				case BITMAP_FORMAT:

					try {
						// decodeByteArray returns null for undecodable data rather than throwing,
						// so this path can also yield null.
						photo = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
					} catch (Exception e) {
						Log.e(MyID.TAG, "readMyKADPhoto: " + e.getMessage());
						throw new MyIDException(
								MyIDErrorCode.ERR_INVALID_CARD, "Invalid Card");
					}
					break;
				case BASED64_FORMAT:
					// NO_WRAP produces a single line with no inserted newlines.
					photo = Base64.encodeToString(photoData, Base64.NO_WRAP);
					break;
			}
		}catch(MyIDException e){
			throw e;
		}
		
		return photo;
	}

	/**
	 * Verifies a fingerprint placed on the scanner associated with the card reader.
	 * User has 5 seconds to place fingerprint on scanner otherwise it will timeout
	 *
	 * @return	true if verification was completed successfully, otherwise throws MyIDException
	 *
	 * @throws MyIDException
	 *
	 * @see #verifyFingerprint(int)
	 *
	 */
	public Boolean verifyFingerprint() throws MyIDException {
		return this.verifyFingerprint(MyID.DEFAULT_FINGER_VERIFY_TIMEOUT);
	}

	/**
	 * Verifies a fingerprint placed on the scanner associated with the card reader.
	 *
	 *
	 * @param	timeoutInSec    Timeout period to wait for fingerprint in seconds
	 *
	 * @return	true if verification was completed successfully, otherwise throws MyIDException
	 *
	 * @throws MyIDException
	 *
	 * @see #verifyFingerprint()
	 * @see #DEFAULT_FINGER_VERIFY_TIMEOUT
	 *
	 */
	public Boolean verifyFingerprint(int timeoutInSec) throws MyIDException {
		// This returns false only if the native call returns null without throwing.
		return this.verifyFingerprint(MyIDFPHandcode.AUTO, timeoutInSec) != null;
	}

	/**
	 * Verifies a right handed fingerprint from the connected fingerprint reader
	 * User has 5 seconds to place fingerprint on scanner otherwise it will timeout
	 * 
	 * @return	true if verification was completed successfully, otherwise throws MyIDException
	 * 
	 * @throws MyIDException
	 * 
	 * @deprecated Use verifyFingerprint
	 * 
	 */	
	@Deprecated
	public Boolean verifyRightFingerprint() throws MyIDException{
		return this.verifyRightFingerprint(MyID.DEFAULT_FINGER_VERIFY_TIMEOUT);
	}	
	
	/**
	 * Verifies a right handed fingerprint from the connected fingerprint reader.
	 * 
	 * @param	timeoutInSec    Timeout period to wait for fingerprint in seconds
	 * 
	 * @return	true if verification was completed successfully, otherwise throws MyIDException
	 * 
	 * @throws MyIDException
	 * 
	 * @see #verifyRightFingerprint()
	 * @deprecated Use verifyFingerprint
	 * 
	 */		
	@Deprecated
	public Boolean verifyRightFingerprint(int timeoutInSec) throws MyIDException{
		return this.verifyFingerprint(MyIDFPHandcode.RIGHT, timeoutInSec) != null;
	}

	/**
	 * Verifies a left handed fingerprint from the connected fingerprint reader.
	 * User has 5 seconds to place finger on scanner
	 * 
	 * @return	true if verification was completed successfully, otherwise throws MyIDException
	 * 
	 * @throws MyIDException
	 * 
	 * @see #verifyLeftFingerprint(int)
	 * @deprecated Use verifyFingerprint
	 * 
	 */		
	@Deprecated
	public Boolean verifyLeftFingerprint() throws MyIDException{
		return this.verifyLeftFingerprint(MyID.DEFAULT_FINGER_VERIFY_TIMEOUT);
	}	
	
	/**
	 * Verifies a left handed fingerprint from the connected fingerprint reader.
	 * 
	 * @param	timeoutInSec    Timeout period to wait for fingerprint in seconds
	 * 
	 * @return	true if verification was completed successfully, otherwise throws MyIDException
	 * 
	 * @throws MyIDException
	 * 
	 * @see #verifyLeftFingerprint()
	 * @deprecated Use verifyFingerprint
	 * 
	 */		
	@Deprecated
	public Boolean verifyLeftFingerprint(int timeoutInSec) throws MyIDException{
		return this.verifyFingerprint(MyIDFPHandcode.LEFT, timeoutInSec) != null;
	}

	/**
	 * Verifies a fingerprint from the connected fingerprint reader and returns the scanned fingerprint
	 * 
	 * @param	handcode    Handcode to verify
	 * 
	 * @param	timeoutInSec    Timeout period to wait for fingerprint in seconds
	 * 
	 * @return	fingerprint object if operation completed successfully, otherwise throws MyIDException
	 * 
	 * @throws MyIDException
	 * 
	 */
	public MyIDFP verifyFingerprint(MyIDFPHandcode handcode, int timeoutInSec) throws MyIDException {
		// Both an active scanner and an active reader are required, so connectReader must have
		// attached a scanner first.
		if (null == this.mActiveFingerScannerObject) {
			throw new MyIDException(
					MyIDErrorCode.ERR_INVALID_HANDLE, "Invalid fingerprint scanner");
		}
		if (null == mActiveSmartcardReaderObject) {
			throw new MyIDException(
					MyIDErrorCode.ERR_INVALID_HANDLE, "Invalid reader");
		}

		try {
			return NativeMyID.verifyFingerprint(this.mActiveSmartcardReaderObject, this.mActiveFingerScannerObject, handcode, timeoutInSec);
		} catch (MyIDException e) {
			switch (e.getExceptionCode()) {
				// These codes are passed on unchanged
				case MyIDErrorCode.ERR_INVALID_CARD:
				case MyIDErrorCode.ERR_ESTABLISH_FINGERPRINT:
				case MyIDErrorCode.ERR_FINGERPRINT_TIMEOUT:
					throw e;
			}

			// Every other MyIDException code, like any other exception, collapses into one generic
			// code, and the stack trace is logged.
			Log.e(MyID.TAG, Log.getStackTraceString(e));
			throw new MyIDException(MyIDErrorCode.ERR_INVALID_FINGERPRINT, "Unable to verify fingerprint");
		} catch (Exception e) {
			Log.e(MyID.TAG, Log.getStackTraceString(e));
			throw new MyIDException(MyIDErrorCode.ERR_INVALID_FINGERPRINT, "Unable to verify fingerprint");
		}
	}

	/**
	 * Returns if any fingerprint scanners are detected
	 * 
	 * @return	true if detected, otherwise false
	 * 
	 */	
	public boolean isFingerprintAvailable(){
		// This reflects the scanner attached by the current connection. It is false before
		// connectReader and after disconnectReader, even if scanners are plugged in.
		return this.mActiveFingerScannerObject != null;
	}

	/**
	 * Sets the callback method for handling USB permission upon detecting device.
	 * 
	 * @param	listener	The listener to be called when USB permission is triggered.
	 * 
	 * @see		#listReaders()
	 * @see 	MyIDUsbPermissionListener
	 * 
	 */
	public void setOnUsbPermissionListener(MyIDUsbPermissionListener listener) {
		this.mReaderSearchService.setUsbPermissionListener(listener);
	}
	
	/**
	 * Sets the callback method for handling permission requests upon detecting device.
	 * 
	 * @param	listener	The listener to be called when permission is triggered.
	 * 
	 * @see		#listReaders()
	 * @see	 	MyIDPermissionListener
	 * 
	 */
	public void setOnPermissionListener(MyIDPermissionListener listener) {
		this.mReaderSearchService.setPermissionListener(listener);
	}
	
	/**
	 * Sets the callback method for handling detection and removal 
	 * of readers.
	 * 
	 * @param	listener	The listener to be called when reader status changes.
	 * 
	 * @see 	MyIDListener
	 * 
	 */
	public void setOnReaderStatusChanged(MyIDListener listener) {
		this.mReaderInventory.setStatusChangeListener(listener);
	}
	
	/**
	 * Register a class conforming to {@link MyIDDeviceFilter} to serve as class
	 * filter for devices
	 * 
	 * @param	filterClass	The class to be registered
	 * 
	 */
	public void setDeviceFilter(MyIDDeviceFilter filterClass) {
		this.mReaderSearchService.setDeviceFilter(filterClass);
	}
}
