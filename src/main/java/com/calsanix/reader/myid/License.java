/*
 * Stores the app's license string and package name, and asks the native MyID library whether a
 * reader, a scanner, or a reader with a scanner is licensed. Every check sends the shared
 * LicenseInfo and one or two device objects to the single native method. The boolean checks treat
 * a status of 0 as valid, while isLicenseValidDevice returns the raw status. setLicense must run
 * first, or the native side gets null fields.
 */
package com.calsanix.reader.myid;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.calsanix.reader.myid.readers.FPScanner;
import com.calsanix.reader.myid.readers.SmartcardReader;
import com.calsanix.reader.myid.services.IReaderService;

// license information
class License {
    /**
     * The single LicenseInfo instance: setLicense changes it, and every native call receives it.
     */
    private final LicenseInfo mLicenseInfo = new LicenseInfo();
    static class LicenseInfo {
        private String mLicenseStr = null;

        private String mAppID = null;

        public String getAppID () {
            return this.mAppID;
        }

        public String getLicenseStr () {
            return this.mLicenseStr;
        }
    }

    static {
        // Loads the native library when the class is initialized, so it is ready before any native
        // method is called.
        System.loadLibrary("MyID");
    }

    // return license status, 0 = valid license
    private native int isValidDevice(LicenseInfo license, Object deviceLicense, Object deviceScannerLicense) throws MyIDException;

    void setLicense(Context ctx, String license) {
        this.mLicenseInfo.mLicenseStr = license;
        // The app ID is the caller's package name from the context, not a value taken from the
        // license string.
        this.mLicenseInfo.mAppID = ctx.getPackageName();
    }

    public boolean isLicenseValidReader(Object deviceLicense) throws MyIDException {
        if(deviceLicense == null)
            throw new MyIDException(-1610612733, "Invalid reader device. (null)");
        // A null scanner argument makes this a reader-only check. Any nonzero status becomes false
        // unless the native call throws.
        return isValidDevice(this.mLicenseInfo, deviceLicense, null) == 0;
    }

    public boolean isLicenseValidScanner(Object scannerLicense) throws MyIDException {
        if(scannerLicense == null)
            throw new MyIDException(-1610612733, "Invalid scanner device. (null)");
        return isValidDevice(this.mLicenseInfo, null, scannerLicense) == 0;
    }

    public int isLicenseValidDevice(SmartcardReader deviceLicense, FPScanner scannerLicense) throws MyIDException {
        if(deviceLicense == null)
            throw new MyIDException(-1610612733, "Invalid reader. (null)");
        // Returns the native status unchanged. A null scanner is sent as null, which makes the
        // check reader-only.
        return isValidDevice(this.mLicenseInfo, deviceLicense.getDeviceObject(), scannerLicense != null ? scannerLicense.getDeviceObject() : null);
    }

    /**
     * @see #isLicenseValidReader(Object)
     */
    public boolean isLicenseValidUsbReader(UsbDevice usbDevice) throws MyIDException {
        return this.isLicenseValidReader(usbDevice);
    }

    /**
     * @see #isLicenseValidReader(Object)
     */
    public boolean isLicenseValidReaderType(IReaderService.ServiceType serviceType) throws MyIDException {
        // The service type enum goes through the reader path, so the native side receives it as
        // the device object.
        return this.isLicenseValidReader(serviceType);
    }

    /**
     * @see #isLicenseValidReader(Object)
     */
    public boolean isLicenseValidBluetoothReader(BluetoothDevice bluetoothDevice) throws MyIDException {
        return this.isLicenseValidReader(bluetoothDevice);
    }

    /**
     * @see #isLicenseValidScanner(Object)
     */
    public boolean isLicenseValidUsbScanner(UsbDevice usbDevice) throws MyIDException {
        return this.isLicenseValidScanner(usbDevice);
    }

    /**
     * @see #isLicenseValidScanner(Object)
     */
    public boolean isLicenseValidBluetoothScanner(BluetoothDevice bluetoothDevice) throws MyIDException {
        return this.isLicenseValidScanner(bluetoothDevice);
    }
}
