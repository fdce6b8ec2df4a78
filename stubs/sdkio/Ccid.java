/*
 * Stand-in for the CCID host code inside the ACS and Feitian reader SDKs: PC_to_RDR messages out
 * over a link (USB or Bluetooth streams), RDR_to_PC replies back to the caller, and each
 * RDR_to_PC_NotifySlotChange to a listener; the link is read on a thread of its own and the
 * listener is called on another, so that it may send commands.
 */
package sdkio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Ccid {
	public interface SlotListener {
		void onSlotChange(int slot, boolean present);
	}

	private static final byte[] NONE = {};
	private final OutputStream out;
	private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
	private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "CCID events");
		thread.setDaemon(true);
		return thread;
	});
	private int seq;

	public Ccid(InputStream in, OutputStream out, SlotListener listener) {
		this.out = out;
		Thread reader = new Thread(() -> {
			DataInputStream data = new DataInputStream(in);
			try {
				for (;;) {
					byte[] m = new byte[10];
					data.readFully(m, 0, 1);
					if (m[0] == 0x50) {	// NotifySlotChange: 2 bits a slot, card present and changed
						int map = data.readUnsignedByte();
						for (int slot = 0; slot < 4; slot++) {
							int s = slot;
							if ((map >> 2 * s & 2) != 0)
								events.execute(() -> listener.onSlotChange(s, (map >> 2 * s & 1) != 0));
						}
						continue;
					}
					data.readFully(m, 1, 9);
					byte[] reply = Arrays.copyOf(m, 10 + (m[1] & 0xFF | (m[2] & 0xFF) << 8));
					data.readFully(reply, 10, reply.length - 10);
					replies.add(reply);
				}
			} catch (IOException e) {
				events.shutdown();	// link closed
			}
		}, "CCID");
		reader.setDaemon(true);
		reader.start();
	}

	/** One command; its reply (header and data). IOException when the reader fails it or is gone. */
	private synchronized byte[] send(int type, int slot, int param, byte[] data) throws IOException {
		byte[] m = Arrays.copyOf(new byte[] {(byte) type, (byte) data.length, (byte) (data.length >> 8), 0, 0,
				(byte) slot, (byte) seq++, (byte) param, 0, 0}, 10 + data.length);
		System.arraycopy(data, 0, m, 10, data.length);
		out.write(m);
		out.flush();
		byte[] reply;
		try {
			reply = replies.poll(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			reply = null;
		}
		if (reply == null)
			throw new IOException("No reply from the reader");
		if ((reply[7] & 0x40) != 0)
			throw new IOException(String.format("CCID command %02X failed, error %02X", type, reply[8] & 0xFF));
		return reply;
	}

	private static byte[] data(byte[] reply) {
		return Arrays.copyOfRange(reply, 10, reply.length);
	}

	/** Slots answer GetSlotStatus; the first that fails ends the count. */
	public int slots() {
		int n = 0;
		try {
			while (n < 4) {
				send(0x65, n, 0, NONE);
				n++;
			}
		} catch (IOException e) {
			// No such slot.
		}
		return n;
	}

	/** IccPowerOn (a reset when powered); the ATR. */
	public byte[] powerOn(int slot) throws IOException {
		return data(send(0x62, slot, 0, NONE));
	}

	public void powerOff(int slot) throws IOException {
		send(0x63, slot, 0, NONE);
	}

	/** SetParameters for T=0 or T=1 with default values; the protocol the reader took. */
	public int setParameters(int slot, int protocol) throws IOException {
		byte[] p = new byte[protocol == 1 ? 7 : 5];
		p[0] = 0x11;	// Fi / Di: 372 / 1
		return send(0x61, slot, protocol, p)[9];
	}

	/** XfrBlock: APDU out, response (data, SW1 SW2) in. */
	public byte[] xfr(int slot, byte[] apdu) throws IOException {
		return data(send(0x6F, slot, 0, apdu));
	}
}
