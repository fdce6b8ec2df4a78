package com.calsanix.reader.myid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.calsanix.reader.myid.readers.FPScanner;
import com.calsanix.reader.myid.readers.SmartcardReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import standin.MyIDCard;

/** The library's native part (libMyID) on the card stand-in: card, photo, fingerprint, licence. */
@RunWith(RobolectricTestRunner.class)
public class NativeMyIDTest {
	private static final byte[] RIGHT = "right thumb".getBytes(), LEFT = "left thumb".getBytes();

	/** A plain reader with its own scanner holding the card stand-in; its "finger" is set by the test. */
	static class CardReader implements SmartcardReader, FPScanner {
		final MyIDCard card;
		byte[] finger;
		boolean powered;

		CardReader(MyIDCard card) { this.card = card; }
		public boolean initReader() { return true; }
		public void finalizeReader() {}
		public String getReaderName() { return "Card Reader"; }
		public int powerOnCard() { card.atr(); powered = true; return SUCCESS; }
		public boolean isPowerOn() { return powered; }
		public int powerOffCard() { powered = false; return SUCCESS; }
		public int beginTransaction() { return SUCCESS; }
		public int endTransaction() { return SUCCESS; }
		public int transmit(byte[] sendData, int sendLength, byte[] recvData, int[] recvLength) {
			if (!powered) return ERR_SMART_CARD_NOT_POWERED;
			byte[] response = card.transmit(Arrays.copyOf(sendData, sendLength));
			if (response.length > recvData.length) return ERR_SMART_BUFF_NOT_SUFFICIENT;
			System.arraycopy(response, 0, recvData, 0, response.length);
			recvLength[0] = response.length;
			return SUCCESS;
		}
		public boolean isFingerprintAvailable() { return true; }
		public void setReaderEventListener(ReaderEventListener listener) {}
		public Object getDeviceObject() { return card; }
		public boolean initScanner() { return true; }
		public void finalizeScanner() {}
		public int verifyFingerprint(byte[][] templates, int timeoutSec, MyIDFP fpData) {
			if (finger == null) return ERR_FP_SCAN_TIMEOUT;
			for (byte[] template : templates)
				if (Arrays.equals(template, finger)) return SUCCESS;
			return ERR_FP_VERIFY_FINGERPRINT;
		}
	}

	@After
	public void emptyInventory() {
		new ReaderInventory().removeAll();	// the inventory is static: readers would outlive a test
	}

	private static MyID connect(CardReader reader) throws Exception {
		MyID myID = TestLicense.myID();
		Field inventory = MyID.class.getDeclaredField("mReaderInventory");
		inventory.setAccessible(true);
		((ReaderInventory) inventory.get(myID)).add(reader);
		myID.connectReader(myID.listReaders().get(0));
		return myID;
	}

	/** Every field the card was given comes back through the getter of the same name. */
	private static void assertFields(MyIDCard card, Object data) throws Exception {
		for (String field : card.fields()) {
			Method getter = Arrays.stream(data.getClass().getMethods())
					.filter(m -> m.getName().equalsIgnoreCase("get" + field)).findFirst().get();
			Object value = getter.invoke(data);	// a date getter gives null for no date
			String expected = card.get(field);
			if (value instanceof Date) {
				SimpleDateFormat format = new SimpleDateFormat(expected.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
				format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				value = format.format((Date) value);
			}
			assertEquals(field, expected, value == null ? "" : value);
		}
	}

	interface Call { Object run() throws Exception; }

	static void assertCode(int code, Call call) throws Exception {
		try {
			call.run();
			fail("no MyIDException");
		} catch (MyIDException e) {
			assertEquals(e.getMessage(), code, e.getExceptionCode());
		}
	}

	@Test
	public void readsMyKad() throws Exception {
		MyIDCard card = MyIDCard.myKad().set("name", "TAN AH KOW").set("postcode", "05000").set("address3", "KAMPUNG BARU");
		MyID myID = connect(new CardReader(card));
		MYKAD mykad = (MYKAD) myID.readMyIDCard();
		assertFields(card, mykad);
		myID.disconnectReader();
	}

	@Test
	public void readsMyKidWithoutPhoto() throws Exception {
		MyIDCard card = MyIDCard.myKid().set("registrationDate", "");
		MyID myID = connect(new CardReader(card));
		MYKID mykid = (MYKID) myID.readMyIDCard();
		assertFields(card, mykid);
		assertNull(myID.readMyKADPhoto(MyID.PLAIN_FORMAT));
	}

	@Test
	public void readsPhoto() throws Exception {
		MyIDCard card = MyIDCard.myKad();
		byte[] jpeg = card.getPhoto();
		MyID myID = connect(new CardReader(card));
		assertArrayEquals(jpeg, (byte[]) myID.readMyKADPhoto(MyID.PLAIN_FORMAT));
		Bitmap bitmap = myID.readMyKADPhoto();
		assertEquals(60, bitmap.getWidth());
		assertEquals(80, bitmap.getHeight());
		assertEquals(Base64.getEncoder().encodeToString(jpeg), myID.readMyKADPhoto(MyID.BASED64_FORMAT));
		assertCode(MyIDErrorCode.INVALID_PARAMETER, () -> myID.readMyKADPhoto((short) 3));
	}

	@Test
	public void verifiesFingerprint() throws Exception {
		CardReader reader = new CardReader(MyIDCard.myKad().setThumbs(RIGHT, LEFT));
		MyID myID = connect(reader);
		reader.finger = LEFT;
		assertNotNull(myID.verifyFingerprint(MyIDFPHandcode.AUTO, 5));
		assertCode(MyIDErrorCode.ERR_INVALID_FINGERPRINT, () -> myID.verifyFingerprint(MyIDFPHandcode.RIGHT, 5));
		reader.finger = null;
		assertCode(MyIDErrorCode.ERR_FINGERPRINT_TIMEOUT, () -> myID.verifyFingerprint(MyIDFPHandcode.LEFT, 5));
	}

	@Test
	public void verifyOnMyKidIsInvalidCard() throws Exception {
		CardReader reader = new CardReader(MyIDCard.myKid());
		reader.finger = RIGHT;
		MyID myID = connect(reader);
		assertCode(MyIDErrorCode.ERR_INVALID_CARD, () -> myID.verifyFingerprint(MyIDFPHandcode.AUTO, 5));
	}

	@Test
	public void licenceIsRefused() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		License license = new License();
		assertCode(MyIDErrorCode.ERR_INVALID_LICENSE, () -> license.isLicenseValidReader(new Object()));
		license.setLicense(context, "ANY-LICENCE-KEY");
		assertFalse(license.isLicenseValidReader(new Object()));

		UsbDevice acr = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x072F, 0x90CC, 0, 0, 0, "ACS", "ACR39U", "1.0",
				new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) { return "1"; }
				});
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(acr, true);
		MyID myID = new MyID();
		myID.init(context, false, "ANY-LICENCE-KEY");
		shadowOf(Looper.getMainLooper()).idle();
		assertCode(MyIDErrorCode.ERR_LISTREADERS, myID::listReaders);
		myID.destroy();
	}
}
