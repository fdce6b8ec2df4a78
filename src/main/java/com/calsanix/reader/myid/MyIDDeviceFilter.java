package com.calsanix.reader.myid;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Generic device filter class.
 * 
 */
public abstract class MyIDDeviceFilter {
	
	/**
	 * Type of detected device
	 *
	 */
	public enum DeviceType {
		UNKNOWN, USB, BLUETOOTH_CLASSIC, BLE
	}
	
	/**
	 * This callback interface will be called when there is a new device found.
	 * 
	 *
	 */
	interface OnDeviceAdd {
		public void onDeviceAdd(Object deviceObject, DeviceType deviceType);
	}

	private OnDeviceAdd mOnDeviceAdd = null;
	/**
	 * Handler bound to the main looper, so both device callbacks always run on the UI thread,
	 * whatever thread reports the device.
	 */
	private Handler mMainLooperHandler = new Handler(Looper.getMainLooper());

	/**
	 * Check for supported device
	 * 
	 * @param device Device object to check
	 * @return True if the device is supported
	 */
	private native boolean isSupportedDevice(Object device);

	/**
	 * Get device type
	 * 
	 * @param device Device object
	 * @return Type of the device
	 */
	private DeviceType getDeviceType(Object device) {
		// Any BluetoothDevice is at least BLUETOOTH_CLASSIC. On older API levels it can never be
		// reported as BLE.
		if (device instanceof BluetoothDevice) {
			BluetoothDevice btDevice = (BluetoothDevice) device;

			// getType() is only available from JELLY_BEAN_MR2 onwards
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && 
					(btDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE ||
					btDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL)) {
				return DeviceType.BLE;
			} else {
				return DeviceType.BLUETOOTH_CLASSIC;
			}
		} else if (device instanceof UsbDevice) {
			return DeviceType.USB;
		} else {
			return DeviceType.UNKNOWN;
		}
	}

	/**
	 * Notifies the OnDeviceAdd callback, if set, of the device and its type.
	 * 
	 * @param device Detected device
	 */
	public final void addDevice(Object device) {
		// Null devices are dropped without a callback.
		if (device == null) {
			return;
		}

		final OnDeviceAdd onDeviceAdd = mOnDeviceAdd;
		if (onDeviceAdd != null) {
			// The device type is worked out on the main thread when the posted task runs, not at
			// post time. The callback is the one set at post time.
			mMainLooperHandler.post(() -> {onDeviceAdd.onDeviceAdd(device, getDeviceType(device));});
		}
	}

	/**
	 * The library will filter supported devices and device type of supported device.
	 * @param device Detected device
	 */
	void filterFoundDevice(Object device) {
		// Unsupported devices are dropped here, so onDeviceFound only ever sees devices that
		// passed the native check.
		if (!isSupportedDevice(device))
			return;

		//Return device and device type to GUI app
		mMainLooperHandler.post(() -> {onDeviceFound(device, getDeviceType(device));});
	}

	/**
	 * Callback interface to be implemented by GUI application to handle device
	 * found.
	 * @param device Supported device
	 * @param deviceType Type of the device
	 */
	public abstract void onDeviceFound(Object device, DeviceType deviceType);

	/**
	 * Set the OnDeviceAdd callback
	 * 
	 * @param onDeviceAdd
	 *            Object of OnDeviceAdd
	 */
	void setOnDeviceAdd(OnDeviceAdd onDeviceAdd) {
		mOnDeviceAdd = onDeviceAdd;
	}

}
