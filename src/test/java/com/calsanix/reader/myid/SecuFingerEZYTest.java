package com.calsanix.reader.myid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.calsanix.reader.myid.readers.SmartcardReader;
import com.calsanix.reader.myid.services.PollingThread;
import com.nornevik.api.Fps;
import com.nornevik.api.Setup;
import com.nornevik.api.SmartCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.MyIDCard;
import standin.ProwessDevice;

/** SecuFingerEZY (Prowess SDK) on the Prowess device stand-in, through MyID, begun behind the SDK's licence. */
@RunWith(RobolectricTestRunner.class)
public class SecuFingerEZYTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new CopyOnWriteArrayList<>();
	private MyID myID;
	private ProwessDevice prowess;
	private SmartcardReader reader;

	@After
	public void tearDown() throws Exception {
		if (reader != null) {
			readers().remove("SecuFinger 0");
			PollingThread polling = (PollingThread) field(reader.getClass(), "mCardStatThread").get(reader);
			polling.quitPolling(); // and wait for a poll in flight: finalizeReader clears what it uses
			polling.join(5000);
			reader.finalizeReader();
		}
		prowess.close();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> readers() throws Exception {
		return (Map<String, Object>) field(ReaderInventory.class, "readers").get(null);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The reader the native library builds for an "EZY" device; initReader stops at the licence (demo mode). */
	private Object ezyReader() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		ShadowBluetoothDevice.reset();
		BluetoothSocket rfcomm = adapter.getRemoteDevice("00:00:00:00:00:00")
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		ShadowBluetoothSocket socket = shadowOf(rfcomm);
		prowess = new ProwessDevice(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:05");
		shadowOf(device).setName("EZY0005");
		Object ezy = NativeMyID.toBluetoothSmartCardReader(app, device);
		assertFalse(((SmartcardReader) ezy).initReader());
		assertFalse(rfcomm.isConnected());	// closed again (its streams still serve the set-up below)
		return ezy;
	}

	/** The test's own set-up behind the licence: full mode, then what initReader does past blActivateLibrary. */
	private SmartcardReader behindLicence(Object ezy) throws Exception {
		Class<?> c = ezy.getClass();
		Setup setup = (Setup) field(c, "setup").get(ezy);
		Method full = Setup.class.getDeclaredMethod("setFullMode", boolean.class);
		full.setAccessible(true);
		full.invoke(setup, true);
		BluetoothSocket socket = (BluetoothSocket) field(c, "bluetoothSocket").get(ezy);
		field(c, "scard").set(ezy, new SmartCard(setup, socket.getOutputStream(), socket.getInputStream()));
		field(c, "fps").set(ezy, new Fps(setup, socket.getOutputStream(), socket.getInputStream()));
		((PollingThread) field(c, "mCardStatThread").get(ezy)).startPolling();
		// into MyID's inventory as ReaderInventory.add would, after its initReader
		myID = TestLicense.myID();
		myID.setOnReaderStatusChanged((name, status) -> events.add(name + " " + Integer.toHexString(status)));
		Object inventory = field(MyID.class, "mReaderInventory").get(myID);
		reader = (SmartcardReader) ezy;
		reader.setReaderEventListener((SmartcardReader.ReaderEventListener) field(ReaderInventory.class, "readerEventListener").get(inventory));
		readers().put("SecuFinger 0", reader);
		return reader;
	}

	private void awaitEvent(String event) throws InterruptedException {
		for (int i = 0; i < 100 && !events.contains(event); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(20);
		}
		assertTrue(events.toString(), events.contains(event));
	}

	@Test
	public void readsCardAndVerifiesFingerprint() throws Exception {
		behindLicence(ezyReader());
		MyIDCard card = MyIDCard.myKad().setThumbs("right".getBytes(), "left".getBytes());
		prowess.card = card;
		awaitEvent("SecuFinger 0 2003");
		assertTrue(myID.connectReader("SecuFinger 0"));
		assertEquals(card.get("icNo"), ((MYKAD) myID.readMyIDCard()).getIcNo());

		prowess.finger = "left".getBytes();
		assertNotNull(myID.verifyFingerprint(MyIDFPHandcode.AUTO, 5));
		prowess.finger = null;
		try {
			myID.verifyFingerprint(MyIDFPHandcode.RIGHT, 1);
			fail();
		} catch (MyIDException e) {
			assertEquals(0xA1000003, e.getExceptionCode());
		}
		assertEquals(0, myID.disconnectReader());
		prowess.card = null;
		awaitEvent("SecuFinger 0 2004");
	}

	@Test
	public void transmitNeedsPoweredCard() throws Exception {
		SmartcardReader ezy = behindLicence(ezyReader());
		byte[] select = {0, (byte) 0xA4, 4, 0, 0x0A, (byte) 0xA0, 0, 0, 0, 0x74, 0x4A, 0x50, 0x4E, 0, 0x10};
		byte[] resp = new byte[258];
		int[] len = {resp.length};
		assertEquals(0x3003, ezy.transmit(select, select.length, resp, len));
		prowess.card = MyIDCard.myKad();
		assertEquals(0, ezy.powerOnCard());
		assertEquals(0, ezy.transmit(select, select.length, resp, len));
		MyIDCard ref = MyIDCard.myKad();
		ref.atr();
		byte[] expected = ref.transmit(select);
		assertEquals(expected.length, len[0]);
		assertEquals(0, ezy.transmit(Arrays.copyOf(select, 64), select.length, resp, len));	// a reused command buffer
		assertArrayEquals(expected, Arrays.copyOf(resp, len[0]));
		prowess.card = null;
		assertEquals(0x3007, ezy.transmit(select, select.length, resp, len));
		assertEquals(0x3004, ezy.powerOffCard());
	}
}
