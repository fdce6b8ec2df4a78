/*
 * Picks an FPScanner implementation for a device and returns null for null input or an
 * unrecognised device. USB devices are matched by vendor and product ID, and Bluetooth devices by
 * the first five characters of their name; initScanner is not called here.
 */
package com.calsanix.reader.myid.readers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

public class FPScannerFactory {

    private static final String TAG = "MyID_FPScannerFactory";

    public static FPScanner get(Context context, UsbDevice device) {
        if ((context == null) || (device == null)) {
            return null;
        }

        FPScanner scanner;
        // Only vendor 0x225D can yield a scanner; any other vendor falls to the default branch and
        // gets null.
        switch (device.getVendorId()) {
            // Morpho scanner.
            case 0x225D: {
                switch (device.getProductId()) {
                    case 0x08:
                    case 0x09:
                    case 0x0D: {
                        scanner = new MorphoFP(context, device);
                    } break;

                    default:
                        // A known vendor with an unlisted product ID is logged in hex, so product
                        // 0x0A appears as "PID: A", and the method returns null.
                        Log.w(TAG, String.format("Morpho vendor but invalid PID. PID: %X", device.getProductId()));
                        return null;
                }
            } break;

            default:
                scanner = null;
                break;
        }

        return scanner;
    }

    public static FPScanner get(Context context, BluetoothDevice device) {
        if ((context == null) || (device == null)) {
            return null;
        }

        FPScanner scanner;
        // getName can return null, and that case falls to the else branch and gives null.
        String deviceName = device.getName();

        // regionMatches compares only the first five characters and is case-sensitive, so any
        // longer name with either prefix matches, while a name shorter than five characters never
        // does.
        if ((deviceName != null)
                && (deviceName.regionMatches(0, "ESIAA", 0, 5)  // device name ESIAAXXXX.
                    || deviceName.regionMatches(0, "ESGAA", 0, 5))) {   // device name ESGAAXXXX.
            // Use Identi5 class.
            scanner = new Identi5(context, device);
        }
        else {
            scanner = null;
        }

        return scanner;
    }
}
