package com.calsanix.reader.myid;

import android.hardware.usb.UsbDevice;

import com.calsanix.reader.myid.readers.SmartcardReader;

/**
 * Event helpers shared by the inventory, the search and the readers. A null listener is skipped.
 */
public class Util {

	static void sendMyIDEventCardStatusChange(MyIDListener listener, String readerName, short status) {
		if (listener != null)
			listener.onCardStatusChange(readerName, status);
	}

	static void sendMyIDEventUsbPermission(MyIDPermissionListener permissionListener,
			MyIDUsbPermissionListener usbPermissionListener, UsbDevice usbDevice) {
		if (permissionListener != null)
			permissionListener.onRequestUsbPermission(usbDevice);
		if (usbPermissionListener != null)
			usbPermissionListener.onRequestUsbPermission(usbDevice);
	}

	public static void sendCardEventStatus(SmartcardReader.ReaderEventListener listener, Object reader, short status) {
		if (listener != null)
			listener.onReaderEvent(reader, status);
	}
}
