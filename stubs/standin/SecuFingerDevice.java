/*
 * Stand-in for a SecuFinger Bluetooth device (named "ESIAA..." / "ESGAA..."): a smart card slot
 * holding a MyIDCard and an Identi5 fingerprint sensor whose `finger` (a template, null = none) a
 * test sets. It serves the RFCOMM socket (Robolectric's shadow pipes) that its BluetoothDevice
 * gives out, answering the frames of the com.impress.api stand-ins (see Setup).
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class SecuFingerDevice implements Runnable {
	public final CardSlot slot = new CardSlot();
	/** False: a device without the smart card module. */
	public volatile boolean hasCardReader = true;
	/** False: the device fails its link check. */
	public volatile boolean linkUp = true;
	public volatile byte[] finger;

	private final DataInputStream in;
	private final DataOutputStream out;

	/** The device behind `device`, from now on serving the socket it gives out. */
	public SecuFingerDevice(BluetoothDevice device) throws IOException {
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		in = new DataInputStream((InputStream) UsbBus.shadow(socket, "getOutputStreamSink"));
		out = new DataOutputStream((OutputStream) UsbBus.shadow(socket, "getInputStreamFeeder"));
		Thread pump = new Thread(this, "SecuFingerDevice");
		pump.setDaemon(true);
		pump.start();
	}

	@Override
	public void run() {
		while (true) {
			try {
				int cmd = in.readUnsignedByte();
				byte[] data = new byte[in.readUnsignedShort()];
				in.readFully(data);
				byte[] answer = new byte[0];
				int code = 0;	// 0x12 power down: done
				switch (cmd) {
					case 0x01:
						code = linkUp ? 0 : -1;
						break;
					case 0x10:
						code = !hasCardReader ? -52 : slot.powered() ? -12 : slot.present() ? -11 : -2027;
						break;
					case 0x11:
						answer = slot.powerOn();
						code = answer == null ? -2027 : answer.length;
						break;
					case 0x12:
						slot.powerOff();
						break;
					case 0x13:
						answer = slot.transmit(data);
						code = answer == null ? -2027 : answer.length;
						break;
					case 0x20:
						code = verify(data);
						break;
				}
				if (answer == null)
					answer = new byte[0];
				out.writeByte(cmd);
				out.writeInt(code);
				out.writeShort(answer.length);
				out.write(answer);
				out.flush();
			} catch (IOException e) {
				// the host thread that wrote last has ended: wait for the next command
				try {
					Thread.sleep(20);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	/** timeout, count, then each template (length, bytes): the match's position from 1, 0, or -2 without a finger. */
	private int verify(byte[] data) {
		byte[] scanned = finger;
		if (scanned == null)
			return -2;
		for (int i = 0, at = 2; i < (data[1] & 0xFF); i++) {
			int len = (data[at] & 0xFF) << 8 | data[at + 1] & 0xFF;
			if (Arrays.equals(scanned, Arrays.copyOfRange(data, at + 2, at + 2 + len)))
				return i + 1;
			at += 2 + len;
		}
		return 0;
	}
}
