package com.calsanix.reader.myid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.calsanix.reader.myid.readers.SmartcardReader;
import com.calsanix.reader.myid.services.FTV11PosService;
import com.calsanix.reader.myid.services.IReaderService;
import com.gemalto.gempcsc.GemPCSC_Reader;
import com.renratra.sdkservice.Mode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CardSlot;
import standin.GemPcscService;
import standin.MyIDCard;
import standin.SmartPosService;
import standin.UniposSdkService;
import standin.V11ProService;

/** The four POS reader services, bound at init through the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PosReadersTest {
	private static final List<String> NAMES = Arrays.asList("FT SmartPos IcReader 0", "FT V11 IcReader 0",
			"Gemalto POS 0", "Unipos IC Reader 0");

	private final Application app = RuntimeEnvironment.getApplication();
	private final SmartPosService smartPos = new SmartPosService();
	private final GemPcscService gemalto = new GemPcscService(new GemPCSC_Reader("Gemalto POS", 13433));
	private final V11ProService v11 = new V11ProService();
	private final UniposSdkService unipos = new UniposSdkService();
	private final List<CardSlot> slots = Arrays.asList(smartPos.slot, gemalto.slot, v11.slot, unipos.slot);
	private final List<String> events = new CopyOnWriteArrayList<>();
	private MyID myID;

	private void register(Intent intent, ComponentName name, IBinder service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service);
	}

	private void register(String action, String pkg, IBinder service) {
		register(new Intent(action).setPackage(pkg), new ComponentName(pkg, action), service);
	}

	private List<String> init(GemPcscService gem) throws Exception {
		register("com.ftpos.apiservice.SERVICE", "com.ftpos.apiservice", smartPos);
		register("com.gemalto.gempcsc.service.action", "com.gemalto.gempcsc.gempcscserviceactivity", gem);
		ComponentName feature = new ComponentName("com.amarula.android.rp1600", "com.gen2wave.msrocr.MsrOcrService");
		register(new Intent().setComponent(feature), feature, gem.featureService());
		register("com.ft.produce.FtPOSProServices", "com.ft.PosProduce", v11);
		register("com.renratra.service.SDKService", "com.renratra.sdkservice", unipos);
		myID = TestLicense.myID();
		myID.setOnReaderStatusChanged((name, status) -> events.add(name + " " + Integer.toHexString(status)));
		myID.init(app, false);
		run(1500);
		List<String> names = new ArrayList<>(myID.listReaders());
		Collections.sort(names);
		return names;
	}

	/** Lets time pass for the main looper and the readers' polling threads. */
	private static void run(long ms) {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Threads started meanwhile first get their loopers, so that they count time from here.
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread instanceof HandlerThread)
					((HandlerThread) thread).getLooper();
			for (Looper looper : ShadowLooper.getAllLoopers())
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
					shadowOf(looper).idle();
		}
	}

	private static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
	}

	/** For other MyID tests: the POS services' binds fail, instead of Robolectric answering a null binder. */
	public static void noPosServices() {
		for (String action : new String[] {"com.ftpos.apiservice.SERVICE", "com.gemalto.gempcsc.service.action",
				"com.ft.produce.FtPOSProServices", "com.renratra.service.SDKService"})
			shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(action);
	}

	@After
	public void destroy() {
		if (myID != null)
			myID.destroy();
	}

	@Test
	public void posReadersAreBoundReadAndUnbound() throws Exception {
		ShadowBuild.setModel("V11");
		MyIDCard card = MyIDCard.myKad();
		for (CardSlot slot : slots)
			slot.insert(MyIDCard.myKad());
		assertEquals(NAMES, init(gemalto));
		for (String name : NAMES) {
			assertTrue(myID.connectReader(name));
			assertEquals(card.get("icNo"), ((MYKAD) myID.readMyIDCard()).getIcNo());
			assertArrayEquals(card.getPhoto(), (byte[]) myID.readMyKADPhoto(MyID.PLAIN_FORMAT));
			myID.disconnectReader();
		}
		// Fingerprint power: Unipos USB switch, Gemalto SET_POWER; FTV11's sysfs switch can't be read here.
		assertEquals(Mode.Fps_Iris, unipos.usbMode);
		assertEquals(true, gemalto.power.get("power_finger"));
		assertTrue(logged("MyID_FTV11PosService", "Please enable USB Switch"));
		myID.destroy();
		assertEquals(5, shadowOf(app).getUnboundServiceConnections().size());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertEquals(Mode.Device, unipos.usbMode);
	}

	@Test
	public void cardEventsReachTheListener() throws Exception {
		init(gemalto);
		events.clear();
		for (CardSlot slot : slots)
			slot.insert(MyIDCard.myKad());
		run(1500);
		for (CardSlot slot : slots)
			slot.insert(null);
		run(1500);
		List<String> expected = new ArrayList<>();
		for (String name : NAMES)
			expected.addAll(Arrays.asList(name + " 2003", name + " 2004"));
		List<String> got = new ArrayList<>(events);
		Collections.sort(got);
		assertEquals(expected, got);
	}

	@Test
	public void bindFailureIsLoggedAndAddsNoReader() throws Exception {
		shadowOf(app).declareActionUnbindable("com.ftpos.apiservice.SERVICE");
		shadowOf(app).declareActionUnbindable("com.gemalto.gempcsc.service.action");
		shadowOf(app).declareActionUnbindable("com.renratra.service.SDKService");
		shadowOf(app).declareActionUnbindable("com.ft.produce.FtPOSProServices");
		try {
			init(gemalto);
			fail();
		} catch (MyIDException e) {
			assertEquals(MyIDErrorCode.ERR_LISTREADERS, e.getExceptionCode());
		}
		for (String type : new String[] {"FTSMART_POS_SERVICE", "GEMALTO_POS_SERVICE", "FTV11_POS_SERVICE", "UNIPOS_SERVICE"})
			assertTrue(type, logged("MyID_ReaderSearch", "Service failed to Bind. Reader Service: " + type));
	}

	@Test
	public void gemaltoWithoutContactReaderAddsNoReader() throws Exception {
		List<String> names = init(new GemPcscService(new GemPCSC_Reader("Gemalto Contactless", 13434)));
		assertEquals(Arrays.asList(NAMES.get(0), NAMES.get(1), NAMES.get(3)), names);
		assertTrue(logged("MyID_ReaderSearch", "Service failed to Bind. Reader Service: GEMALTO_POS_SERVICE"));
	}

	@Test
	public void gemaltoFeatureServiceBindFailureIsLogged() throws Exception {
		shadowOf(app).declareComponentUnbindable(
				new ComponentName("com.amarula.android.rp1600", "com.gen2wave.msrocr.MsrOcrService"));
		assertEquals(Arrays.asList(NAMES.get(0), NAMES.get(1), NAMES.get(3)), init(gemalto));
		assertTrue(logged("MyID_ReaderSearch", "Service failed to Bind. Reader Service: GEMALTO_POS_SERVICE"));
	}

	@Test
	public void readersInitAgainSendTheGivenLengthAndPowerOff() throws Exception {
		for (CardSlot slot : slots)
			slot.insert(MyIDCard.myKad());
		init(gemalto);
		// Select Application (15 bytes) in a longer, reused buffer.
		byte[] select = Arrays.copyOf(new byte[] {0, (byte) 0xA4, 4, 0, 10, (byte) 0xA0, 0, 0, 0, 0x74, 0x4A, 0x50,
				0x4E, 0, 0x10}, 20);
		for (String name : NAMES) {
			SmartcardReader reader = (SmartcardReader) new ReaderInventory().getReaderObject(name);
			reader.finalizeReader();
			assertTrue(name, reader.initReader());
			assertTrue(myID.connectReader(name));
			byte[] recv = new byte[258];
			int[] len = {258};
			assertEquals(name, 0, reader.transmit(select, 15, recv, len));
			assertArrayEquals(name, new byte[] {0x61, 0x05}, Arrays.copyOf(recv, len[0]));
			myID.disconnectReader();
			// Unipos's power follows the card in the slot.
			assertEquals(name, name.startsWith("Unipos"), reader.isPowerOn());
		}
	}

	@Test
	public void nullSlotIsNotAdded() throws Exception {
		init(gemalto);
		Field search = MyID.class.getDeclaredField("mReaderSearchService"), bind =
				ReaderSearch.class.getDeclaredField("onSCReaderServiceBind");
		search.setAccessible(true);
		bind.setAccessible(true);
		IReaderService.OnSCReaderServiceBind callback =
				(IReaderService.OnSCReaderServiceBind) bind.get(search.get(myID));
		// A service whose slot the POS server has not filled yet.
		callback.onSuccess(new FTV11PosService(app, callback), true);
		assertEquals(NAMES, new ArrayList<>(new TreeSet<>(myID.listReaders())));
	}
}
