package com.nornevik.api;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.MyIDCard;
import standin.ProwessDevice;

/** The Prowess SDK's calls against the device stand-in; full mode is set by the test, behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class ProwessTest {
	private final ProwessDevice device;
	private final Setup setup = new Setup();

	public ProwessTest() throws Exception {
		device = new ProwessDevice();
	}

	@Before
	public void fullMode() {
		setup.setDemoMode(true);
		setup.setFullMode(true);
		setup.setCurrLicense(Setup.LicnseTypes.FULL_VERSION);
	}

	@After
	public void close() {
		device.close();
	}

	private static byte[] expected(byte[]... apdus) {
		MyIDCard card = MyIDCard.myKad();
		card.atr();
		byte[] r = null;
		for (byte[] apdu : apdus) r = card.transmit(apdu);
		return r;
	}

	@Test
	public void demoModeRefusesFullModeCalls() throws Exception {
		Setup demo = new Setup();
		assertFalse(demo.blActivateLibrary(RuntimeEnvironment.getApplication(), 0));
		assertFalse(demo.isLibActivated());
		General general = new General(demo, device.hostOut, device.hostIn);
		assertEquals(Setup.DEMO_VERSION, general.iResetDevice());
		SmartCard card = new SmartCard(demo, device.hostOut, device.hostIn);
		assertNull(card.bSendReceiveApdu(new byte[] {0, (byte) 0xA4, 4, 0}));
		assertEquals(Setup.DEMO_VERSION, card.iGetReturnCode());
		assertEquals(0, device.resets);
	}

	@Test
	public void generalInfoAndReset() throws Exception {
		General general = new General(setup, device.hostOut, device.hostIn);
		assertEquals("PRW1234567890", general.sGetSerialNumber());
		assertEquals("FW1.07.0F", general.sGetFirmwareNumber());
		assertEquals(75, general.iGetBatteryStatus());
		device.battery = 100;
		assertEquals(100, general.iGetBatteryStatus());
		device.battery = 9;
		assertEquals(9, general.iGetBatteryStatus());
		assertEquals(0x0F, general.iIdentifyPeripherals());
		assertEquals(Setup.SUCCESS, general.iResetDevice());
		assertEquals(1, device.resets);
	}

	@Test
	public void smartCardPowerStatusAndApdu() throws Exception {
		SmartCard sc = new SmartCard(setup, device.hostOut, device.hostIn);
		assertEquals(SmartCard.SMARTCARD_NOT_PRESENT, sc.iGetCardStatus());
		assertNull(sc.bPowerUp());
		assertEquals(SmartCard.SMARTCARD_NOT_PRESENT, sc.iGetReturnCode());

		device.card = MyIDCard.myKad();
		assertEquals(SmartCard.SMARTCARD_PRESENT, sc.iGetCardStatus());
		assertArrayEquals(MyIDCard.myKad().atr(), sc.bPowerUp());
		byte[] select = {0, (byte) 0xA4, 4, 0, 0x0A, (byte) 0xA0, 0, 0, 0, 0x74, 0x4A, 0x50, 0x4E, 0, 0x10};
		assertArrayEquals(expected(select), sc.bSendReceiveApdu(select));
		assertEquals(Setup.SUCCESS, sc.iPowerDown());
	}

	// Runs a call on its own thread: one that hangs fails the test.
	private static <T> T within(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Thread t = new Thread(task);
		t.setDaemon(true);
		t.start();
		return task.get(20, TimeUnit.SECONDS);
	}

	@Test
	public void repliesCutShort() throws Exception {
		device.card = MyIDCard.myKad();
		SmartCard sc = new SmartCard(setup, device.hostOut, device.hostIn);
		sc.bPowerUp();
		device.cut = 7; // the header and one payload byte of the APDU's reply
		assertNull(within(() -> sc.bSendReceiveApdu(new byte[] {0, (byte) 0xA4, 4, 0, 2, 0x3F, 0})));
		assertEquals(Setup.NO_RESPONSE, sc.iGetReturnCode());

		ProwessDevice other = new ProwessDevice();
		General general = new General(setup, other.hostOut, other.hostIn);
		other.cut = 4; // the connection drops in the 7-byte reply
		assertEquals(Setup.FAILURE, (int) within(general::iResetDevice));
	}

	@Test
	public void smartCardFileCommands() throws Exception {
		device.card = MyIDCard.myKad();
		SmartCard sc = new SmartCard(setup, device.hostOut, device.hostIn);
		sc.bPowerUp();
		byte[] fid = {0x3F, 0};
		assertArrayEquals(expected(new byte[] {0, (byte) 0xA4, 0, 0, 2, 0x3F, 0}), sc.bSelectFile(fid));
		assertArrayEquals(expected(new byte[] {0, (byte) 0xB0, 0, 4, 8}), sc.bReadBinary((byte) 0, (byte) 4, (byte) 8));
		assertArrayEquals(expected(new byte[] {0, (byte) 0xD6, 0, 0, 2, 1, 2}), sc.bUpdateBinary((byte) 0, (byte) 0, new byte[] {1, 2}));
		assertNull(sc.bSelectFile(new byte[] {1}));
		assertEquals(Setup.PARAM_ERROR, sc.iGetReturnCode());
	}

	@Test
	public void fpsCaptureTemplateAndSerial() throws Exception {
		Fps fps = new Fps(setup, device.hostOut, device.hostIn);
		assertEquals("FPS00042", fps.sReadFpsSerialNumber());
		assertNull(fps.bCaptureTemplate(1, false, Fps.Template.PK_MAT_NORM));
		assertEquals(Fps.FINGER_DETECTION_TIMEOUT, fps.iGetReturnCode());
		device.finger = new byte[] {1, 2, 3, 4, 5};
		assertArrayEquals(device.finger, fps.bCaptureTemplate(5, false, Fps.Template.ISO_19794_02_FMR));
	}

	@Test
	public void fpsVerifyOneAndMany() throws Exception {
		Fps fps = new Fps(setup, device.hostOut, device.hostIn);
		byte[] right = new byte[300], left = new byte[300];
		Arrays.fill(right, (byte) 7);
		Arrays.fill(left, (byte) 9);
		assertEquals(Fps.FINGER_DETECTION_TIMEOUT, fps.iVerifyTemplate(1, false, Fps.Template.PK_MAT_NORM, right));
		device.finger = left;
		assertEquals(Fps.AUTHENTICATION_FAILED, fps.iVerifyTemplate(5, false, Fps.Template.PK_MAT_NORM, right));
		assertEquals(Setup.SUCCESS, fps.iVerifyTemplate(5, false, Fps.Template.PK_MAT_NORM, left));
		assertEquals(1, fps.iVerifyManyTemplates(5, false, Fps.Template.PK_MAT_NORM, 2, new byte[][] {right, left}));
		assertEquals(0, fps.iVerifyMatchTemplates(Fps.Template.PK_MAT_NORM, 2, right, new byte[][] {right, left}));
	}

	@Test
	public void fpsCaptureImageAndConversions() throws Exception {
		Fps fps = new Fps(setup, device.hostOut, device.hostIn);
		device.finger = new byte[] {4, 3, 2, 1};
		assertNull(fps.bCaptureImage(5, false, Fps.Template.PK_MAT, Fps.ImageData.COMPRESSED));
		assertEquals(Fps.OPERATION_NOT_SUPPORTED, fps.iGetReturnCode());
		byte[] raw = fps.bCaptureImage(5, false, Fps.Template.PK_MAT, Fps.ImageData.UNCOMPRESSED);
		assertArrayEquals(ProwessDevice.rawImage(device.finger), raw);
		assertArrayEquals(device.finger, fps.bGetImageTemplate());

		byte[] bmp = FpsImageAPI.bConvertRaw2bmp(raw);
		assertEquals('B', bmp[0]);
		assertEquals(256, bmp[18] & 0xFF | (bmp[19] & 0xFF) << 8);
		assertEquals(raw[12 + 1000], bmp[1078 + 1000]);

		byte[] wsq = FpsImageAPI.bConvertRaw2Wsq(raw, 2.25F, false);
		byte[] back = FpsImageAPI.bConvertWsq2Raw(wsq);
		assertEquals(raw.length, back.length);
		long err = 0;
		for (int i = 12; i < raw.length; i++) err += Math.abs((raw[i] & 0xFF) - (back[i] & 0xFF));
		assertTrue("mean error " + err / (raw.length - 12), err / (raw.length - 12) < 8);
		assertEquals(bmp.length, FpsImageAPI.bConvertWsq2Bmp(wsq).length);
	}

	// A coded stream as the decoder reads it: 256 histogram counts (0x80 | n: n zero counts, then
	// the count bytes of the one symbol s), then the coder's first 16 bits.
	private static byte[] stream(int s, int... count) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int n = s; n > 0; n -= 63) b.write(0x80 | Math.min(n, 63));
		for (int c : count) b.write(c);
		for (int n = 255 - s; n > 0; n -= 63) b.write(0x80 | Math.min(n, 63));
		b.write(0);
		b.write(0);
		return b.toByteArray();
	}

	// An 8x8 compressed image: header, the two bytes of stream count and band scales, the streams.
	private static byte[] image(int params, byte[]... streams) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(new byte[] {0, 0x0A, 8, 0, 8, 0, 0, 0, 0, 0, 0, 0, (byte) (params >> 8), (byte) params});
		for (byte[] s : streams) b.writeBytes(s);
		return b.toByteArray();
	}

	@Test
	public void compressedImagesAndBmpWidth() {
		assertNull(FpsImageAPI.bGetUncompressedRawData(image(0x0100, stream(300, 5)))); // zero runs past count 255
		// LL alone, symbol 1 counted 8192 (C0 80): LL differences of 1, so 2x2 block k is k + 1.
		byte[] raw = FpsImageAPI.bGetUncompressedRawData(image(0x0100, stream(1, 0xC0, 0x80)));
		for (int p = 0; p < 64; p++) assertEquals(p / 16 * 4 + p % 8 / 2 + 1, raw[12 + p]);
		// Three streams: LL, HL + LH and HH, details all 1: a + 3 at the block's top left, a - 1 elsewhere.
		raw = FpsImageAPI.bGetUncompressedRawData(image(0x2111, stream(1, 5), stream(1, 5), stream(1, 5)));
		for (int p = 0; p < 64; p++) assertEquals(p / 16 * 4 + p % 8 / 2 + (p % 2 + p / 8 % 2 == 0 ? 4 : 0), raw[12 + p]);

		byte[] wide = new byte[12 + 384 * 2];
		wide[2] = 2;
		wide[4] = (byte) 0x80;
		wide[5] = 1;
		byte[] bmp = FpsImageAPI.bConvertRaw2bmp(wide);
		assertArrayEquals(new byte[] {(byte) 0x80, 1, 0, 0}, Arrays.copyOfRange(bmp, 18, 22));
	}
}
