package com.calsanix.reader.myid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.calsanix.reader.myid.readers.FPScanner;
import com.calsanix.reader.myid.readers.FPScannerFactory;
import com.calsanix.reader.myid.readers.SmartcardReader;
import com.impress.api.Setup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CcidReader;
import standin.MyIDCard;
import standin.SecuFingerDevice;
import standin.UsbBus;

/** Bluetooth readers through MyID: scanning, Bluetooth events, SecuFinger with its Identi5 scanner, Feitian bR301. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest {
	private static final byte[] RIGHT = "right thumb".getBytes(), LEFT = "left thumb".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private final UsbBus bus = new UsbBus(app);
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final List<String> events = new CopyOnWriteArrayList<>();
	private MyID myID;

	@Before
	public void setUp() throws Exception {
		shadowOf(adapter).setEnabled(true);
		PosReadersTest.noPosServices();
		myID = TestLicense.myID();
		myID.destroy();	// the inventory is shared by every MyID: start from an empty one
		myID.setOnReaderStatusChanged((name, status) -> events.add(name + " " + Integer.toHexString(status)));
		myID.init(bus, true);
	}

	@After
	public void tearDown() {
		myID.destroy();
	}

	private BluetoothDevice device(String name, int type) {
		BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", name.hashCode() & 0xFF));
		shadowOf(device).setName(name);
		shadowOf(device).setType(type);
		return device;
	}

	private void broadcast(String action, BluetoothDevice device) {
		app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A bonded Bluetooth reader, added by its ACL-connected broadcast. */
	private BluetoothDevice connected(String name) {
		BluetoothDevice device = device(name, BluetoothDevice.DEVICE_TYPE_CLASSIC);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device);
		return device;
	}

	/** Lets time pass (the readers poll or post their card events) until the event has come. */
	private void await(String event) throws InterruptedException {
		for (int i = 0; i < 100 && !events.contains(event); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(20);
		}
		assertTrue(events.toString(), events.contains(event));
	}

	@Test
	public void scanNeedsBluetoothPermissions() {
		try {
			myID.startScanBTDevices();
			fail();
		} catch (MyIDException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Requires BLUETOOTH_CONNECT and BLUETOOTH_SCAN"));
		}
	}

	@Test
	public void scanFindsReaders() throws Exception {
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.requestedPermissions = new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
		info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED};
		BluetoothDevice le = device("ESGAA0002", BluetoothDevice.DEVICE_TYPE_LE);
		BluetoothDevice classic = device("ESIAA0001", BluetoothDevice.DEVICE_TYPE_CLASSIC);
		new SecuFingerDevice(classic);
		List<String> found = new ArrayList<>();
		myID.setDeviceFilter(new MyIDDeviceFilter() {
			@Override
			public void onDeviceFound(Object device, DeviceType type) {
				found.add(type.name());
				if (device == classic)
					addDevice(device);
			}
		});
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(le, null, -60, 0));
		myID.startScanBTDevices();
		broadcast(BluetoothDevice.ACTION_FOUND, device("Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC));
		broadcast(BluetoothDevice.ACTION_FOUND, classic);
		assertEquals(List.of("BLE", "BLUETOOTH_CLASSIC"), found);
		assertEquals(List.of("SecuFinger 0"), myID.listReaders());
		assertTrue(adapter.isDiscovering());

		myID.stopScanBTDevices();
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
		assertFalse(adapter.isDiscovering());

		myID.startScanBTDevices();
		shadowOf(adapter).setBleScanAlwaysAvailable(false);
		shadowOf(adapter).setEnabled(false);	// Bluetooth switched off while scanning: no LE scanner
		myID.stopScanBTDevices();
		assertFalse(adapter.isDiscovering());
	}

	@Test
	public void bondedReaderAddedAndDisconnectedRemoved() throws Exception {
		BluetoothDevice device = device("ESIAA0001", BluetoothDevice.DEVICE_TYPE_CLASSIC);
		new SecuFingerDevice(device);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device);
		assertEquals(List.of("SecuFinger 0"), myID.listReaders());

		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device);
		assertEquals(List.of("SecuFinger 0 2002", "SecuFinger 0 2001"), events);
	}

	@Test
	public void adapterOffDropsBluetoothReadersOnly() throws Exception {
		bus.plug(CcidReader.acs(null), true);
		new SecuFingerDevice(device("ESIAA0001", BluetoothDevice.DEVICE_TYPE_CLASSIC));
		connected("ESIAA0001");
		assertEquals(2, myID.listReaders().size());

		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("ACR39U 0"), myID.listReaders());
	}

	@Test
	public void secuFingerReadsCardAndVerifiesWithItsOwnScanner() throws Exception {
		MyIDCard card = MyIDCard.myKad().setThumbs(RIGHT, LEFT);
		SecuFingerDevice secuFinger = new SecuFingerDevice(device("ESIAA0001", BluetoothDevice.DEVICE_TYPE_CLASSIC));
		secuFinger.slot.insert(card);
		BluetoothDevice device = connected("ESIAA0001");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));

		assertTrue(myID.connectReader("SecuFinger 0", FPScannerFactory.get(bus, device)));
		assertEquals(card.get("icNo"), ((MYKAD) myID.readMyIDCard()).getIcNo());
		assertArrayEquals(card.getPhoto(), (byte[]) myID.readMyKADPhoto(MyID.PLAIN_FORMAT));
		assertNotNull(myID.readMyKADPhoto());
		byte[] resp = new byte[258];
		int[] len = {resp.length};	// a reused command buffer: only the command's length goes
		SmartcardReader reader = (SmartcardReader) myID.getFPScannerFromReader("SecuFinger 0");
		assertEquals(0, reader.transmit(Arrays.copyOf(UsbReaderTest.SELECT, 64), UsbReaderTest.SELECT.length, resp, len));
		assertArrayEquals(new byte[] {0x61, 0x05}, Arrays.copyOf(resp, len[0]));
		secuFinger.finger = LEFT;
		assertNotNull(myID.verifyFingerprint(MyIDFPHandcode.AUTO, 5));
		secuFinger.finger = null;
		try {
			myID.verifyFingerprint(MyIDFPHandcode.RIGHT, 5);
			fail();
		} catch (MyIDException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Fingerprint scan timeout"));
		}
		assertEquals(0, myID.disconnectReader());
	}

	@Test
	public void standaloneIdenti5VerifiesOnEachCallOfOneConnection() throws Exception {
		bus.plug(CcidReader.acs(MyIDCard.myKad().setThumbs(RIGHT, LEFT)), true);
		shadowOf(Looper.getMainLooper()).idle();
		BluetoothDevice device = device("ESGAA0002", BluetoothDevice.DEVICE_TYPE_CLASSIC);
		SecuFingerDevice identi5 = new SecuFingerDevice(device);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		FPScanner scanner = FPScannerFactory.get(bus, device);
		Field setup = scanner.getClass().getDeclaredField("setup");
		setup.setAccessible(true);
		setup.set(scanner, new Setup() {	// the run's own activation: the SDK's refuses
			@Override
			public boolean blActivateLibrary(Context context, int resource) {
				return true;
			}
		});

		assertTrue(myID.connectReader("ACR39U 0", scanner));
		identi5.finger = LEFT;
		assertNotNull(myID.verifyFingerprint(MyIDFPHandcode.AUTO, 5));
		assertNotNull(myID.verifyFingerprint(MyIDFPHandcode.AUTO, 5));
		identi5.finger = RIGHT;
		NativeMyIDTest.assertCode(MyIDErrorCode.ERR_INVALID_FINGERPRINT, () -> myID.verifyFingerprint(MyIDFPHandcode.LEFT, 5));
		assertEquals(0, myID.disconnectReader());
		assertFalse(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).isConnected());
	}

	@Test
	public void secuFingerPollingReportsCardInsertAndRemove() throws Exception {
		SecuFingerDevice secuFinger = new SecuFingerDevice(device("ESIAA0001", BluetoothDevice.DEVICE_TYPE_CLASSIC));
		connected("ESIAA0001");
		secuFinger.slot.insert(MyIDCard.myKid());
		await("SecuFinger 0 2003");
		secuFinger.slot.insert(null);
		await("SecuFinger 0 2004");
	}

	@Test
	public void feitianBluetoothReaderReadsCard() throws Exception {
		MyIDCard card = MyIDCard.myKad();
		CcidReader feitian = CcidReader.bluetooth(device("bR301BT0001", BluetoothDevice.DEVICE_TYPE_CLASSIC), null);
		connected("bR301BT0001");
		String name = myID.listReaders().get(0);
		feitian.insert(card);
		await(name + " 2003");

		assertTrue(myID.connectReader(name));
		assertEquals(card.get("name"), ((MYKAD) myID.readMyIDCard()).getName());
		assertArrayEquals(card.getPhoto(), (byte[]) myID.readMyKADPhoto(MyID.PLAIN_FORMAT));
		assertEquals(0, myID.disconnectReader());
		feitian.insert(null);
		await(name + " 2004");
	}

	@Test
	public void unbondedScannerIsRefused() throws Exception {
		new SecuFingerDevice(device("ESIAA0001", BluetoothDevice.DEVICE_TYPE_CLASSIC));
		connected("ESIAA0001");
		try {
			myID.connectReader("SecuFinger 0", FPScannerFactory.get(bus, device("ESGAA0002", BluetoothDevice.DEVICE_TYPE_CLASSIC)));
			fail();
		} catch (MyIDException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid fingerprint"));
		}
	}

	@Test
	public void deviceFailingLinkCheckIsNotAddedAndItsSocketClosed() throws Exception {
		BluetoothDevice device = device("ESIAA0001", BluetoothDevice.DEVICE_TYPE_CLASSIC);
		new SecuFingerDevice(device).linkUp = false;
		connected("ESIAA0001");
		assertTrue(events.isEmpty());
		assertFalse(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).isConnected());
	}

	@Test
	public void deviceWithoutCardReaderIsNotAdded() throws Exception {
		new SecuFingerDevice(device("ESIAA0001", BluetoothDevice.DEVICE_TYPE_CLASSIC)).hasCardReader = false;
		connected("ESIAA0001");
		assertTrue(events.isEmpty());
	}
}
