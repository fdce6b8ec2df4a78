package com.calsanix.reader.myid;

import com.calsanix.reader.myid.readers.FPScanner;
import com.calsanix.reader.myid.readers.SmartcardReader;

import java.lang.reflect.Field;

/**
 * The tests' own License: the library's native check refuses every licence, so tests that need
 * readers in the inventory begin behind it with this subclass, set by the test itself.
 */
public class TestLicense extends License {
	@Override
	public boolean isLicenseValidReader(Object deviceLicense) {
		return deviceLicense != null;
	}

	@Override
	public boolean isLicenseValidScanner(Object scannerLicense) {
		return scannerLicense != null;
	}

	@Override
	public int isLicenseValidDevice(SmartcardReader deviceLicense, FPScanner scannerLicense) {
		return 0;
	}

	/** A MyID whose licence check is this test licence. */
	public static MyID myID() throws ReflectiveOperationException {
		MyID myID = new MyID();
		Field field = MyID.class.getDeclaredField("mLicense");
		field.setAccessible(true);
		field.set(myID, new TestLicense());
		return myID;
	}
}
