/*
 * Stand-in for the platform's side of the USB bus: a Context whose UsbManager (Robolectric's shadow
 * underneath: device list, permission) opens a connection to a plugged device stand-in; once the
 * host claims the interface, the device reads what the host's bulk transfers put into the
 * connection's shadow pipe and answers into the host's UsbRequest. plug / unplug add and remove a
 * device, as the platform does, with the attach / detach broadcasts.
 */
package standin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class UsbBus extends ContextWrapper {
	/** A device stand-in: its UsbDevice, and what it does with a link the host opens to it. */
	public interface Device {
		UsbDevice device();

		void serve(InputStream fromHost, Consumer<byte[]> toHost);
	}

	private static final Map<String, Device> PLUGGED = new ConcurrentHashMap<>();
	private static int address = 1;
	private final UsbManager manager;

	public UsbBus(Context base) {
		super(base);
		manager = new UsbManager(base, null) {
			@Override
			public UsbDeviceConnection openDevice(UsbDevice usbDevice) {
				Device device = PLUGGED.get(usbDevice.getDeviceName());
				return device == null ? null : new UsbDeviceConnection(usbDevice) {
					@Override
					public boolean claimInterface(UsbInterface intf, boolean force) {
						if (!super.claimInterface(intf, force))
							return false;
						device.serve((InputStream) shadow(this, "getOutgoingDataStream"), bytes -> {
							shadow(this, "writeIncomingData", bytes);
							flush(shadow(member(shadow(this, "dataListener"), "getUsbRequest"), "incomingDataPipedOutputStream"));
						});
						return true;
					}

					@Override
					public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
						int n = super.bulkTransfer(endpoint, buffer, offset, length, timeout);
						flush(shadow(this, "outgoingDataPipedOutputStream"));
						return n;
					}
				};
			}
		};
	}

	/**
	 * Wakes the reader of a shadow pipe now: Robolectric's pipes are not flushed, and an unflushed
	 * PipedInputStream looks again only once a second.
	 */
	private static void flush(Object pipe) {
		try {
			((OutputStream) pipe).flush();
		} catch (IOException e) {
			// Closed: nobody to wake.
		}
	}

	@Override
	public Object getSystemService(String name) {
		return USB_SERVICE.equals(name) ? manager : super.getSystemService(name);
	}

	/** Plugs a device in, with or without the app's permission to open it. */
	public void plug(Device device, boolean permission) {
		PLUGGED.put(device.device().getDeviceName(), device);
		shadow(manager, "addOrUpdateUsbDevice", device.device(), permission);
		sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device.device()));
	}

	public void unplug(Device device) {
		PLUGGED.remove(device.device().getDeviceName());
		shadow(manager, "removeUsbDevice", device.device());
		sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device.device()));
	}

	/** A UsbDevice at the next bus address, with one interface of a bulk-in and a bulk-out endpoint. */
	static synchronized UsbDevice usbDevice(int vendorId, int productId, int interfaceClass, String manufacturer, String product, String serial) {
		UsbInterface intf = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
		intf.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] {intf});
		return new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", ++address), vendorId, productId, 0, 0, 0, manufacturer, product,
				"1.00", new UsbConfiguration[] {configuration}, serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return serial;
					}
				});
	}

	/** A method (called with args) or else a field of real's Robolectric shadow (Robolectric is on the test class path only). */
	static Object shadow(Object real, String name, Object... args) {
		try {
			return member(Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, real), name, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object member(Object object, String name, Object... args) {
		try {
			for (Method method : object.getClass().getDeclaredMethods())
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					method.setAccessible(true);
					return method.invoke(object, args);
				}
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
