package com.calsanix.reader.myid.example;

import android.os.Looper;

import com.calsanix.reader.myid.MYKAD;
import com.calsanix.reader.myid.MyID;
import com.calsanix.reader.myid.MyIDException;
import com.calsanix.reader.myid.MyIDFPHandcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.CcidReader;
import standin.MyIDCard;
import standin.UsbBus;

import static org.robolectric.Shadows.shadowOf;

/**
 * Example: an app reading a MyKad, with Robolectric as its Android host and a stand-in ACS USB
 * reader (stubs/) holding the card. Run: mvn -B -q test -Dtest=MyIDExample -Dlicense=YOUR-LICENCE
 */
@RunWith(RobolectricTestRunner.class)
public class MyIDExample {

	@Test
	public void run() {
		UsbBus context = new UsbBus(RuntimeEnvironment.getApplication());
		context.plug(CcidReader.acs(MyIDCard.myKad()
				.set("name", "SITI AMINAH BINTI ABDULLAH").set("icNo", "850521145678")), true);

		MyID myID = new MyID();
		try {
			myID.init(context, true, System.getProperty("license"));
			myID.setOnReaderStatusChanged((reader, status) ->
					System.out.printf("%s: status 0x%04X%n", reader, status));
			shadowOf(Looper.getMainLooper()).idle();

			List<String> readers = myID.listReaders();
			System.out.println("Readers: " + readers);
			String reader = readers.get(0);
			myID.connectReader(reader, myID.getFPScannerFromReader(reader));

			MYKAD myKad = (MYKAD) myID.readMyIDCard();
			System.out.println("Name: " + myKad.getName());
			System.out.println("IC number: " + myKad.getIcNo());
			System.out.println("Birth date: " + myKad.getDob());
			System.out.println("Address: " + myKad.getAddress1() + ", " + myKad.getPostCode() + " "
					+ myKad.getCity() + ", " + myKad.getState());

			byte[] photo = (byte[]) myID.readMyKADPhoto(MyID.PLAIN_FORMAT);
			System.out.println("Photo: " + (photo == null ? 0 : photo.length) + " bytes");

			System.out.println("Fingerprint verified: "
					+ (myID.verifyFingerprint(MyIDFPHandcode.AUTO, MyID.DEFAULT_FINGER_VERIFY_TIMEOUT) != null));
		} catch (MyIDException e) {
			System.out.printf("MyIDException 0x%08X: %s%n", e.getExceptionCode(), e.getMessage());
		} finally {
			myID.disconnectReader();
			myID.destroy();
		}
	}
}
