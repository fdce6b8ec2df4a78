package com.calsanix.reader.myid;

import android.bluetooth.BluetoothAdapter;
import android.hardware.usb.UsbDevice;

/**
 * This callback interface is to be implemented by GUI application to request
 * Android OS permission.
 * 
 */
public interface MyIDPermissionListener {
	/**
	 * 
	 * GUI application implementing this method should request USB permission from the user and
	 * handle user's response to the prompt.
	 * 
	 * @param usbDevice UsbDevice request to be sent to Android USB permissions handler.
	 */
	public void onRequestUsbPermission(UsbDevice usbDevice);
	
	/**
	 * 
	 * GUI application implementing this method should prompt the user to enable Bluetooth of the device and
	 * handle user's response to the prompt.
	 * 
	 * @param bluetoothAdapter Bluetooth Adapter to be enabled.
	 */
	public void onRequestBluetoothEnable(BluetoothAdapter bluetoothAdapter);
}
