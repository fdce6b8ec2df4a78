/*
 * Stand-in for Morpho's USB helper (com.morpho.android.usb.USBManager): holds the platform
 * UsbManager of the context it is given, in which MorphoDevice finds the Morpho sensors.
 */
package com.morpho.android.usb;

import android.content.Context;
import android.hardware.usb.UsbManager;

public class USBManager {
	public static Context context;
	private static final USBManager INSTANCE = new USBManager();
	private UsbManager usbManager;

	public static USBManager getInstance() {
		return INSTANCE;
	}

	public void initialize() {
		usbManager = context == null ? null : (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	/** 0 when USB access is up, 1 when it is not. */
	public int IsUsbDaemonStarted() {
		return usbManager == null ? 1 : 0;
	}

	/** For MorphoDevice. */
	public UsbManager getUsbManager() {
		return usbManager;
	}
}
