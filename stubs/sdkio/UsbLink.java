/*
 * Stand-in for the USB transport inside the ACS, Feitian and Morpho SDKs: opens a device through
 * UsbManager, claims its first interface and moves bytes out with bulk transfers and in with a
 * UsbRequest on the bulk-in endpoint, as streams.
 */
package sdkio;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public final class UsbLink implements Closeable {
	public final InputStream in;
	public final OutputStream out;
	private final UsbDeviceConnection connection;
	private final UsbInterface intf;
	private final UsbRequest request = new UsbRequest();

	/** Null when the device can't be opened or claimed. */
	public static UsbLink open(UsbManager manager, UsbDevice device) {
		UsbDeviceConnection connection = manager.openDevice(device);
		if (connection == null)
			return null;
		UsbLink link = new UsbLink(connection, device.getInterface(0));
		if (link.out == null || !connection.claimInterface(link.intf, true) || !link.request.initialize(connection, link.bulk(UsbConstants.USB_DIR_IN))) {
			connection.close();
			return null;
		}
		return link;
	}

	private UsbEndpoint bulk(int direction) {
		for (int i = 0; i < intf.getEndpointCount(); i++)
			if (intf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && intf.getEndpoint(i).getDirection() == direction)
				return intf.getEndpoint(i);
		return null;
	}

	private UsbLink(UsbDeviceConnection connection, UsbInterface intf) {
		this.connection = connection;
		this.intf = intf;
		UsbEndpoint bulkOut = bulk(UsbConstants.USB_DIR_OUT);
		out = bulkOut == null ? null : new OutputStream() {
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				if (connection.bulkTransfer(bulkOut, b, off, len, 5000) != len)
					throw new IOException("USB write failed");
			}
		};
		in = new InputStream() {
			public int read() {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
			}

			public int read(byte[] b, int off, int len) {
				return request.queue(ByteBuffer.wrap(b, off, len)) && connection.requestWait() == request ? len : -1;
			}
		};
	}

	public void close() {
		request.close();
		connection.releaseInterface(intf);
		connection.close();
	}
}
