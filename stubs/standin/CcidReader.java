/*
 * Stand-in for a one-slot CCID smart-card reader holding a MyIDCard (null = no card): an ACS one
 * (vendor 0x072F) or a Feitian one (0x096E) on USB (see UsbBus), or a Feitian bR301 on Bluetooth,
 * serving the RFCOMM socket (Robolectric's shadow pipes) that its BluetoothDevice gives out. It
 * answers PC_to_RDR IccPowerOn / IccPowerOff / GetSlotStatus / SetParameters / XfrBlock from its
 * card and tells the host of a card put in or taken out with RDR_to_PC_NotifySlotChange.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbDevice;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;

public class CcidReader implements UsbBus.Device {
	private final UsbDevice device;
	private MyIDCard card;
	private boolean powered;
	private Consumer<byte[]> host;

	private CcidReader(UsbDevice device, MyIDCard card) {
		this.device = device;
		this.card = card;
	}

	public static CcidReader acs(MyIDCard card) {
		return new CcidReader(UsbBus.usbDevice(0x072F, 0x90CC, 0x0B, "ACS", "ACR39U", "ACS001"), card);
	}

	public static CcidReader feitian(MyIDCard card) {
		return new CcidReader(UsbBus.usbDevice(0x096E, 0x0617, 0x0B, "Feitian", "bR301", "FT001"), card);
	}

	/** The reader behind device (named "bR301..."), from now on serving the socket it gives out. */
	public static CcidReader bluetooth(BluetoothDevice device, MyIDCard card) throws IOException {
		CcidReader reader = new CcidReader(null, card);
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		OutputStream toHost = (OutputStream) UsbBus.shadow(socket, "getInputStreamFeeder");
		reader.serve((InputStream) UsbBus.shadow(socket, "getOutputStreamSink"), bytes -> {
			try {
				toHost.write(bytes);
				toHost.flush();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		return reader;
	}

	@Override
	public UsbDevice device() {
		return device;
	}

	@Override
	public synchronized void serve(InputStream fromHost, Consumer<byte[]> toHost) {
		host = toHost;
		Thread thread = new Thread(() -> {
			DataInputStream in = new DataInputStream(fromHost);
			try {
				for (;;) {
					byte[] message = new byte[10];
					in.readFully(message);
					byte[] data = new byte[message[1] & 0xFF | (message[2] & 0xFF) << 8];
					in.readFully(data);
					answer(message, data);
				}
			} catch (IOException e) {
				// The host closed the link.
			}
		}, "CCID reader stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private synchronized void answer(byte[] m, byte[] data) {
		int type = m[0] == 0x62 || m[0] == 0x6F ? 0x80 : m[0] == 0x61 ? 0x82 : 0x81, error = -1;
		byte[] body = {};
		if (m[5] != 0)
			error = 5;	// bSlot: no such slot
		else if (m[0] != 0x62 && m[0] != 0x63 && m[0] != 0x65 && m[0] != 0x6F && m[0] != 0x61)
			error = 0;	// command not supported
		else if (m[0] == 0x63)
			powered = false;
		else if (m[0] != 0x65 && (card == null || m[0] == 0x6F && !powered))
			error = 0xFE;	// ICC mute
		else if (m[0] == 0x62) {
			body = card.atr();
			powered = true;
		} else if (m[0] == 0x6F)
			body = card.transmit(data);
		int status = (card == null ? 2 : powered ? 0 : 1) | (error < 0 ? 0 : 0x40);
		byte[] reply = Arrays.copyOf(new byte[] {(byte) type, (byte) body.length, (byte) (body.length >> 8), 0, 0, m[5], m[6],
				(byte) status, (byte) Math.max(error, 0), type == 0x82 ? m[7] : 0}, 10 + body.length);
		System.arraycopy(body, 0, reply, 10, body.length);
		send(reply);
	}

	private synchronized void send(byte[] message) {
		try {
			if (host != null)
				host.accept(message);
		} catch (RuntimeException e) {
			// No host listening.
		}
	}

	/** Puts a card in, or takes it out with null. */
	public synchronized void insert(MyIDCard card) {
		this.card = card;
		powered = false;
		send(new byte[] {0x50, (byte) (card == null ? 2 : 3)});
	}
}
