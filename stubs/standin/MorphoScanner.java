/*
 * Stand-in for a Morpho MSO fingerprint scanner on USB (vendor 0x225D; see UsbBus), in the frames
 * of the MorphoDevice stand-in: capture (timeout, image wanted) waits up to the timeout for the
 * finger that a test sets and answers with it as the template (and a 32 x 32 gray image drawn from
 * it), or -19 without one; match (search count, then templates) answers 0 when a search template
 * equals a reference one, -8 when none does.
 */
package standin;

import android.hardware.usb.UsbDevice;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class MorphoScanner implements UsbBus.Device {
	private static final int SIDE = 32;
	private final UsbDevice device;
	public volatile byte[] finger;

	/** Product 0x08, 0x09 or 0x0D is an MSO the library takes. */
	public MorphoScanner(int productId, String serial) {
		device = UsbBus.usbDevice(0x225D, productId, 0xFF, "Morpho", "MSO 1300", serial);
	}

	@Override
	public UsbDevice device() {
		return device;
	}

	@Override
	public void serve(InputStream fromHost, Consumer<byte[]> toHost) {
		Thread thread = new Thread(() -> {
			DataInputStream in = new DataInputStream(fromHost);
			try {
				for (;;) {
					int command = in.readUnsignedByte();
					byte[] data = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
					in.readFully(data);
					toHost.accept(answer(command, ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)));
				}
			} catch (IOException | InterruptedException | RuntimeException e) {
				// The host closed the link.
			}
		}, "Morpho scanner stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private byte[] answer(int command, ByteBuffer data) throws InterruptedException {
		ByteBuffer answer = ByteBuffer.allocate(3 + 2 + 512 + 4 + SIDE * SIDE).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).putShort((short) 0);
		if (command == 1) {
			for (long end = System.currentTimeMillis() + 1000L * data.get(0); finger == null && System.currentTimeMillis() < end; )
				Thread.sleep(50);
			byte[] finger = this.finger;
			if (finger == null)
				answer.put(0, (byte) -19);
			else {
				answer.putShort((short) finger.length).put(finger);
				if (data.get(1) != 0) {
					answer.putShort((short) SIDE).putShort((short) SIDE);
					for (int i = 0; i < SIDE * SIDE; i++)
						answer.put(finger[i % finger.length]);
				}
			}
		} else if (command == 2) {
			int searchCount = data.get();
			List<byte[]> templates = new ArrayList<>();
			while (data.hasRemaining()) {
				byte[] template = new byte[data.getShort()];
				data.get(template);
				templates.add(template);
			}
			boolean hit = false;
			for (byte[] search : templates.subList(0, searchCount))
				for (byte[] reference : templates.subList(searchCount, templates.size()))
					hit |= Arrays.equals(search, reference);
			answer.put(0, (byte) (hit ? 0 : -8));
		} else
			answer.put(0, (byte) -1);
		return Arrays.copyOf(answer.putShort(1, (short) (answer.position() - 3)).array(), answer.position());
	}
}
