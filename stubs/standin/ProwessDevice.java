/*
 * Stand-in for the Prowess Bluetooth device that com.nornevik.api (Fps, General, SmartCard) drives:
 * it reads the frames they write (8A mode cmd lenLo lenHi data 04; mode 91 fingerprint, 92 general,
 * 93/94 smart card) and answers in the frames they parse (8A mode cmd status lenLo lenHi data 04,
 * status 80 ok / 40 error). The smart card passes APDUs to a MyIDCard (null = no card); the sensor
 * scans `finger` (a template byte[], null = no finger until the command's timeout).
 * Connect with the no-argument constructor (piped streams hostIn / hostOut) or give it the two ends
 * of a Bluetooth socket shadow's streams.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ProwessDevice implements Runnable {

    public volatile MyIDCard card;
    public volatile byte[] finger;
    public String serial = "PRW1234567890", fpsSerial = "FPS00042", firmware = "FW1.07.0F";
    public int battery = 75, peripherals = 0x0F;
    public int resets;
    /** When set (>= 0), the next reply stops after this many bytes and the device drops the connection. */
    public volatile int cut = -1;
    /** Host side of the piped connection (no-argument constructor only). */
    public InputStream hostIn;
    public OutputStream hostOut;

    private final InputStream in;
    private final OutputStream out;
    private boolean powered;
    private volatile boolean closed;

    public ProwessDevice() throws IOException {
        PipedInputStream toDevice = new PipedInputStream(1 << 16), toHost = new PipedInputStream(1 << 16);
        hostOut = new PipedOutputStream(toDevice);
        out = new PipedOutputStream(toHost);
        hostIn = toHost;
        in = toDevice;
        start();
    }

    public ProwessDevice(InputStream fromHost, OutputStream toHost) {
        in = fromHost;
        out = toHost;
        start();
    }

    private void start() {
        Thread t = new Thread(this, "ProwessDevice");
        t.setDaemon(true);
        t.start();
    }

    public void close() {
        closed = true;
    }

    /** The 256x400 raw image (12-byte header + pixels) the sensor takes of a finger: ridges set by the template. */
    public static byte[] rawImage(byte[] finger) {
        byte[] raw = new byte[12 + 256 * 400];
        System.arraycopy(new byte[] {0, 0x0A, (byte) 0x90, 1, 0, 1, (byte) 0xF4, 1, (byte) 0xF4, 1, 0x2C, 8}, 0, raw, 0, 12);
        int h = Arrays.hashCode(finger);
        double f = 0.3 + (h & 0xFF) / 1000.0, a = ((h >> 8) & 0xFF) * Math.PI / 256;
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 256; x++) {
                double d = Math.hypot(x - 128, y - 200);
                raw[12 + y * 256 + x] = (byte) (128 + 90 * Math.sin(f * (x * Math.cos(a) + y * Math.sin(a)) + d * 0.05));
            }
        return raw;
    }

    @Override
    public void run() {
        while (!closed) {
            try {
                if (in.available() == 0) { // polled: a piped writer that does not flush wakes no blocked read
                    Thread.sleep(5);
                    continue;
                }
                int b = in.read();
                if (b < 0) return;
                if (b != 0x8A) continue;
                int mode = in.read(), cmd = in.read(), len = in.read() | in.read() << 8;
                byte[] data = new byte[len];
                for (int i = 0; i < len; i++) data[i] = (byte) in.read();
                in.read(); // ETX
                if (mode == 0x91) fps(cmd, data);
                else if (mode == 0x92) general(cmd);
                else card(mode, cmd, data);
            } catch (IOException e) {
                return;
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void send(byte[] frame) throws IOException {
        out.write(frame, 0, cut < 0 ? frame.length : Math.min(cut, frame.length));
        out.flush();
        if (cut >= 0) throw new IOException("connection dropped"); // ends the device's thread
    }

    private static byte[] frame(int mode, int cmd, int status, byte[] data) {
        byte[] f = new byte[data.length + 7];
        f[0] = (byte) 0x8A; f[1] = (byte) mode; f[2] = (byte) cmd; f[3] = (byte) status;
        f[4] = (byte) data.length; f[5] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, f, 6, data.length);
        f[f.length - 1] = 4;
        return f;
    }

    private static byte[] text(String s, int len) {
        return Arrays.copyOf(String.format("%-" + len + "s", s).getBytes(StandardCharsets.US_ASCII), len);
    }

    private static byte[] cat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] r = new byte[n];
        n = 0;
        for (byte[] p : parts) { System.arraycopy(p, 0, r, n, p.length); n += p.length; }
        return r;
    }

    // General: 7-byte status replies; battery as at least two digits, serial 13 and firmware 9 characters.
    private void general(int cmd) throws IOException {
        byte[] head = {(byte) 0x8A, (byte) 0x92, (byte) cmd};
        if (cmd == 0x12) send(cat(head, new byte[] {(byte) 0x80, (byte) peripherals, 4}));
        else if (cmd == 0x13) send(cat(head, String.format("%02d", battery).getBytes(StandardCharsets.US_ASCII), new byte[] {(byte) 0x80, 4}));
        else if (cmd == 0x14) send(cat(head, text(serial, 13), new byte[] {4}));
        else if (cmd == 0x10) send(cat(head, text(firmware, 9), new byte[] {4}));
        else {
            if (cmd == 0x11) { powered = false; resets++; }
            send(frame(0x92, cmd, cmd == 0x01 || cmd == 0x11 ? 0x80 : 0x60, new byte[0]));
        }
    }

    // Smart card: power, status, APDU, and the file commands turned into ISO 7816-4 APDUs for the card.
    private static final byte[] FILE_INS = {(byte) 0xE0, (byte) 0xE4, (byte) 0xA4, (byte) 0xB0, (byte) 0xD0, (byte) 0xD6,
            0x0E, (byte) 0xE0, (byte) 0xD2, (byte) 0xB2, (byte) 0xE2, (byte) 0xDC}; // commands 05..10

    private void card(int mode, int cmd, byte[] data) throws IOException {
        MyIDCard c = card;
        if (cmd == 0x03) { send(frame(mode, cmd, 0x80, new byte[] {(byte) (c != null ? 1 : 0)})); return; }
        if (c == null) { powered = false; send(frame(mode, cmd, 0x40, new byte[] {(byte) 0xC0})); return; }
        if (cmd == 0x01) { powered = true; send(frame(mode, cmd, 0x80, c.atr())); return; }
        if (cmd == 0x02) { powered = false; send(frame(mode, cmd, 0x80, new byte[0])); return; }
        if (!powered || cmd < 0x04 || cmd > 0x10) { send(frame(mode, cmd, 0x40, new byte[] {(byte) 0x80})); return; }
        byte[] apdu;
        if (cmd == 0x04) apdu = data;
        else {
            byte[] head = {0, FILE_INS[cmd - 5]};
            if (cmd == 0x08 || cmd == 0x0A || cmd == 0x0B || cmd == 0x0D || cmd == 0x0E || cmd == 0x10)
                apdu = cat(head, data); // data: P1 P2 then Lc / Le and the bytes
            else if (cmd == 0x09 || cmd == 0x0F)
                apdu = cat(head, new byte[2], data); // data: Lc and the bytes
            else
                apdu = cat(head, new byte[] {0, 0, (byte) data.length}, data);
        }
        send(frame(mode, cmd, 0x80, c.transmit(apdu)));
    }

    // Fingerprint sensor.
    private void fps(int cmd, byte[] data) throws IOException {
        if (cmd == 0x0D) { send(frame(0x91, cmd, 0x80, fpsSerial.getBytes(StandardCharsets.US_ASCII))); return; }
        if (cmd == 0x0B) { byte[] f = template(data, 2); verify(cmd, f, data, 4 + f.length, data[0]); return; } // match: finger given
        byte[] f = scan(data[0] & 0xFF | (data[1] & 0xFF) << 8);
        if (f == null) { send(frame(0x91, cmd, 0x40, new byte[] {(byte) 0xFA})); return; }
        if (cmd == 0x0A) { verify(cmd, f, data, 5, data[2]); return; }
        if (cmd != 0x0C) { send(frame(0x91, cmd, 0x80, f)); return; } // capture template (cmd = format 1..9)
        if (data[3] != 0x2C) { send(frame(0x91, cmd, 0x40, new byte[] {(byte) 0xC7})); return; } // only uncompressed images
        byte[] img = rawImage(f);
        byte[] body = cat(new byte[] {data[2], (byte) f.length, (byte) (f.length >> 8)}, f, new byte[] {0x3D, 0, 0},
                new byte[] {(byte) img.length, (byte) (img.length >> 8), (byte) (img.length >> 16), 0}, img);
        byte[] head = {(byte) 0x8A, (byte) 0x91, 0x0C, (byte) 0x80, (byte) body.length, (byte) (body.length >> 8), (byte) (body.length >> 16), 0};
        send(cat(head, body, new byte[] {0, 4})); // a spare byte before ETX
    }

    // Waits up to the command's timeout (seconds, 0 = no limit) for a finger on the sensor.
    private byte[] scan(int timeout) {
        long end = System.currentTimeMillis() + timeout * 1000L;
        while (finger == null && (timeout == 0 || System.currentTimeMillis() < end) && !closed) {
            try { Thread.sleep(20); } catch (InterruptedException e) { return null; }
        }
        return finger;
    }

    // A template in a command: [lenLo lenHi bytes].
    private static byte[] template(byte[] data, int at) {
        int n = data[at] & 0xFF | (data[at + 1] & 0xFF) << 8;
        return Arrays.copyOfRange(data, at + 2, at + 2 + n);
    }

    // Compares the finger with the n templates from `at`: one template matched gives no data, more give the index.
    private void verify(int cmd, byte[] f, byte[] data, int at, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            byte[] t = template(data, at);
            if (Arrays.equals(f, t)) { send(frame(0x91, cmd, 0x80, n == 1 ? new byte[0] : new byte[] {(byte) i})); return; }
            at += 2 + t.length;
        }
        send(frame(0x91, cmd, 0x40, new byte[] {0x02}));
    }
}
