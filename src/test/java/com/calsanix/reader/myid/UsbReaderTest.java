package com.calsanix.reader.myid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.calsanix.reader.myid.readers.FPScannerFactory;
import com.calsanix.reader.myid.readers.SmartcardReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CcidReader;
import standin.MorphoScanner;
import standin.MyIDCard;
import standin.UsbBus;

/** USB readers (ACS, Feitian) and the Morpho scanner through MyID: discovery, permission, events, card. */
@RunWith(RobolectricTestRunner.class)
public class UsbReaderTest {
	private static final byte[] RIGHT = "right thumb".getBytes(), LEFT = "left thumb".getBytes();
	/** Select Application (JPN), answered 61 05. */
	static final byte[] SELECT = {0, (byte) 0xA4, 4, 0, 0x0A, (byte) 0xA0, 0, 0, 0, 0x74, 0x4A, 0x50, 0x4E, 0, 0x10};

	private final UsbBus bus = new UsbBus(RuntimeEnvironment.getApplication());
	private final List<String> events = new CopyOnWriteArrayList<>();
	private MyID myID;

	@Before
	public void setUp() throws Exception {
		PosReadersTest.noPosServices();
		myID = TestLicense.myID();
		myID.destroy();	// the inventory is shared by every MyID: start from an empty one
		myID.setOnReaderStatusChanged((name, status) -> events.add(name + " " + Integer.toHexString(status)));
	}

	@After
	public void tearDown() {
		myID.destroy();
	}

	/** Runs the main looper until the event has come (card events come from the readers' threads). */
	private void await(String event) throws InterruptedException {
		for (int i = 0; i < 100 && !events.contains(event); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(events.toString(), events.contains(event));
	}

	/** Connects with the Morpho scanner, reads card and photo, verifies a finger and disconnects. */
	private void readAndVerify(String readerName, MyIDCard card) throws Exception {
		MorphoScanner morpho = new MorphoScanner(0x08, "MSO0001");
		bus.plug(morpho, true);
		assertTrue(myID.connectReader(readerName, FPScannerFactory.get(bus, morpho.device())));
		assertEquals(card.get("icNo"), ((MYKAD) myID.readMyIDCard()).getIcNo());
		assertArrayEquals(card.getPhoto(), (byte[]) myID.readMyKADPhoto(MyID.PLAIN_FORMAT));
		long start = System.currentTimeMillis();
		try {
			myID.verifyFingerprint(MyIDFPHandcode.AUTO, 1);	// no finger: times out after the 1 s asked
			fail();
		} catch (MyIDException e) {
			assertEquals(MyIDErrorCode.ERR_FINGERPRINT_TIMEOUT, e.getExceptionCode());
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
		morpho.finger = LEFT;
		assertEquals(32, myID.verifyFingerprint(MyIDFPHandcode.AUTO, 1).getImage().getWidth());
		assertEquals(0, myID.disconnectReader());
	}

	@Test
	public void acsReaderPluggedAtInit() throws Exception {
		MyIDCard card = MyIDCard.myKad().setThumbs(RIGHT, LEFT);
		CcidReader acs = CcidReader.acs(null);
		bus.plug(acs, true);
		myID.init(bus, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("ACR39U 0"), myID.listReaders());

		acs.insert(card);
		await("ACR39U 0 2003");
		readAndVerify("ACR39U 0", card);
		acs.insert(null);
		await("ACR39U 0 2004");
		myID.destroy();
		assertEquals(List.of("ACR39U 0 2002", "ACR39U 0 2003", "ACR39U 0 2004", "ACR39U 0 2001"), events);
	}

	@Test
	public void feitianReaderAttachedAndDetached() throws Exception {
		MyIDCard card = MyIDCard.myKad().setThumbs(RIGHT, LEFT);
		CcidReader feitian = CcidReader.feitian(null);
		myID.init(bus, true);
		bus.plug(feitian, true);
		shadowOf(Looper.getMainLooper()).idle();

		feitian.insert(card);
		await("bR301 0 2003");
		readAndVerify("bR301 0", card);
		feitian.insert(null);
		await("bR301 0 2004");
		bus.unplug(feitian);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("bR301 0 2002", "bR301 0 2003", "bR301 0 2004", "bR301 0 2001"), events);
	}

	@Test
	public void transmitSendsOnlyTheGivenLength() throws Exception {
		byte[] buffer = Arrays.copyOf(SELECT, 64);	// a reused command buffer
		for (CcidReader device : List.of(CcidReader.acs(MyIDCard.myKad()), CcidReader.feitian(MyIDCard.myKad()))) {
			bus.plug(device, true);
			SmartcardReader reader = (SmartcardReader) NativeMyID.toUsbSmartCardReader(bus, device.device());
			assertTrue(reader.initReader());
			assertEquals(0, reader.powerOnCard());
			byte[] resp = new byte[258];
			int[] len = {resp.length};
			assertEquals(0, reader.transmit(buffer, SELECT.length, resp, len));
			assertArrayEquals(new byte[] {0x61, 0x05}, Arrays.copyOf(resp, len[0]));
			reader.finalizeReader();
		}
	}

	@Test
	public void permissionAskedThenReaderAddedOnItsBroadcast() throws Exception {
		List<UsbDevice> asked = new ArrayList<>();
		myID.setOnPermissionListener(new MyIDPermissionListener() {
			public void onRequestUsbPermission(UsbDevice usbDevice) {
				asked.add(usbDevice);
			}

			public void onRequestBluetoothEnable(BluetoothAdapter bluetoothAdapter) {
			}
		});
		myID.setOnUsbPermissionListener(asked::add);
		CcidReader acs = CcidReader.acs(null);
		bus.plug(acs, false);
		myID.init(bus, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(acs.device(), acs.device()), asked);
		assertTrue(events.isEmpty());

		((UsbManager) bus.getSystemService(Context.USB_SERVICE)).grantPermission(acs.device());
		bus.sendBroadcast(new Intent(MyID.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, acs.device()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("ACR39U 0"), myID.listReaders());
	}

	@Test
	public void deviceFilterShownSupportedDevicesOnly() throws Exception {
		List<Object> shown = new ArrayList<>();
		myID.init(bus, true);
		myID.setDeviceFilter(new MyIDDeviceFilter() {
			@Override
			public void onDeviceFound(Object device, DeviceType deviceType) {
				shown.add(deviceType);
				addDevice(device);
			}
		});
		bus.plug(new MorphoScanner(0x08, "MSO0001"), true);
		bus.plug(CcidReader.acs(null), true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(MyIDDeviceFilter.DeviceType.USB), shown);
		assertEquals(List.of("ACR39U 0"), myID.listReaders());
	}

	@Test
	public void scannerNotAttachedIsInvalid() throws Exception {
		bus.plug(CcidReader.acs(MyIDCard.myKad()), true);
		myID.init(bus, true);
		shadowOf(Looper.getMainLooper()).idle();
		try {
			myID.connectReader("ACR39U 0", FPScannerFactory.get(bus, new MorphoScanner(0x09, "MSO0002").device()));
			fail();
		} catch (MyIDException e) {
			assertEquals(MyIDErrorCode.ERR_INVALID_FINGERPRINT, e.getExceptionCode());
		}
	}

	@Test
	public void morphoWithOtherProductIsNoScanner() {
		assertNull(FPScannerFactory.get(bus, new MorphoScanner(0x0A, "MSO0003").device()));
	}

	@Test
	public void noReaderDetected() throws Exception {
		bus.plug(new MorphoScanner(0x0D, "MSO0004"), true);
		myID.init(bus, true);
		shadowOf(Looper.getMainLooper()).idle();
		try {
			myID.listReaders();
			fail();
		} catch (MyIDException e) {
			assertEquals(MyIDErrorCode.ERR_LISTREADERS, e.getExceptionCode());
		}
	}
}
