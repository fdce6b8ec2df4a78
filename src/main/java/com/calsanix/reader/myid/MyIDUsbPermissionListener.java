package com.calsanix.reader.myid;

import android.hardware.usb.UsbDevice;

/**
 * This callback interface is to be implemented by GUI application to request
 * USB permission
 * 
 * @deprecated Use {@link MyIDPermissionListener} instead.
 * 
 * @see MyIDPermissionListener
 */
@Deprecated
public interface MyIDUsbPermissionListener {
	/**
	 * Called to request USB permission.
	 * 
	 * @param usbDevice UsbDevice request for permission
	 */
	public void onRequestUsbPermission(UsbDevice usbDevice);
}
