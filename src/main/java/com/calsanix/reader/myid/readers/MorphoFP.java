/*
 * Runs fingerprint verification on a USB sensor through the MorphoDevice SDK. The constructor
 * prepares the SDK's USB manager on API 21 and above. initScanner opens the device: on API 21 and
 * above by matching its serial number against the SDK's enumerated names, and below that through a
 * raw file descriptor from Android's UsbManager. verifyFingerprint then captures one finger,
 * matches it against the given templates and puts the captured image in the result. Codes are
 * 0x5000 plus the shared FPScanner codes.
 */
package com.calsanix.reader.myid.readers;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.morpho.android.usb.USBManager;
import com.morpho.morphosmart.sdk.Coder;
import com.morpho.morphosmart.sdk.CompressionAlgorithm;
import com.morpho.morphosmart.sdk.CustomInteger;
import com.morpho.morphosmart.sdk.DetectionMode;
import com.morpho.morphosmart.sdk.EnrollmentType;
import com.morpho.morphosmart.sdk.LatentDetection;
import com.morpho.morphosmart.sdk.MorphoDevice;
import com.morpho.morphosmart.sdk.MorphoImage;
import com.morpho.morphosmart.sdk.Template;
import com.morpho.morphosmart.sdk.TemplateFVPType;
import com.morpho.morphosmart.sdk.TemplateList;
import com.morpho.morphosmart.sdk.TemplateType;
import com.calsanix.reader.myid.MyIDFP;

import java.nio.ByteBuffer;

public final class MorphoFP implements FPScanner {

    private Context context;
    private UsbDevice usbDevice;
    private MorphoDevice morphoDevice = null;
    private UsbDeviceConnection connection;

    private boolean deviceInited = false;
    /**
     * Static, so the SDK USB manager is set up once per process across all instances; it stays
     * false when the daemon check returns 1, and the next construction tries again.
     */
    private static boolean initializedUSBManager = false;

    private static final String TAG = "MyID_Morpho";

    private static final int ERR_MORPHO = 0x5000;
    private static final int ERR_MORPHO_FP_NOT_INIT = ERR_MORPHO + ERR_FP_NOT_INIT;
    private static final int ERR_MORPHO_FP_INVALID_PARAMETER = ERR_MORPHO + ERR_FP_INVALID_PARAMETER;
    private static final int ERR_MORPHO_FP_VERIFY_FINGERPRINT = ERR_MORPHO + ERR_FP_VERIFY_FINGERPRINT;
    private static final int ERR_MORPHO_FP_SCAN_TIMEOUT = ERR_MORPHO + ERR_FP_SCAN_TIMEOUT;

    private void initUSBManager(Context context) {
        if (context == null)
            return;

        Log.i(TAG, "initialize Morpho USBManager");

        if (!initializedUSBManager) {
            USBManager.context = context;
            USBManager.getInstance().initialize();
            if (USBManager.getInstance().IsUsbDaemonStarted() == 1) {
                Log.i(TAG, "Error: IsUsbDaemonStarted failed");
                return;
            }
        }

        initializedUSBManager = true;
    }

    public MorphoFP(Context context, UsbDevice usbDevice) {
        this.context = context;
        this.usbDevice = usbDevice;
        if (Build.VERSION.SDK_INT >= 21)
            initUSBManager(context);

        morphoDevice = new MorphoDevice();
    }

    @Override
    public boolean initScanner() {
        int ret = 0;

        if ((usbDevice == null) || (context == null))
            return false;

        if (Build.VERSION.SDK_INT >= 21) {
            Log.i(TAG, "Using USBManager method");
            CustomInteger nbUsbDevice = new CustomInteger();
            final int TIMEOUT = 0;

            String serialNumber = usbDevice.getSerialNumber();
            if (serialNumber == null) {
                Log.e(TAG, "Error: null serial number");
                return false;
            }

            ret = morphoDevice.initUsbDevicesNameEnum(nbUsbDevice);

            // Enumeration must succeed and report at least one device before any names are
            // compared.
            if ((ret != 0) || (nbUsbDevice.getValueOf() <= 0)) {
                Log.e(TAG, "Error initUsbDevicesNameEnum. ret: " + ret + " no. usb device:" + nbUsbDevice);
                return false;
            }

            String sensorName = null;
            boolean deviceOpen = false;
            for (int i = 0; i < nbUsbDevice.getValueOf(); i++) {
                sensorName = morphoDevice.getUsbDeviceName(i);

                // The sensor is found by comparing each enumerated name with the Android device's
                // serial number; the first match is opened, and its result is checked below.
                if (sensorName.equals(serialNumber)) {
                    ret = morphoDevice.openUsbDevice(sensorName, TIMEOUT);
                    deviceOpen = true;
                    break;
                }
            }

            if (!deviceOpen) {
                Log.e(TAG, "Error: cannot find device. SerialNum: " + serialNumber);
                return false;
            }
        } else {
            Log.i(TAG, "Using Usb connection method");
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                Log.i(TAG, "Invalid usb handle, usbManager = null");
                return false;
            }
            connection = usbManager.openDevice(usbDevice);
            if (connection == null)
                return false;
            String[] sensorElements;
            int sensorBus;
            int sensorAddress;
            try {
                // device name has the form /dev/bus/usb/<bus>/<address>
                String name = usbDevice.getDeviceName();
                sensorElements = name.split("/");
                // Example: a name of /dev/bus/usb/001/002 splits into empty, dev, bus, usb, 001
                // and 002, so index 4 gives bus 1 and index 5 gives address 2; a shorter or
                // non-numeric name throws, and the connection is closed.
                sensorBus = Integer.parseInt(sensorElements[4]);
                sensorAddress = Integer.parseInt(sensorElements[5]);
                ret = morphoDevice.openUsbDeviceFD(sensorBus, sensorAddress, connection.getFileDescriptor(), 0);
            } catch (Exception e) {
                connection.close();
                e.printStackTrace();
                Log.e(TAG, "Error: " + e.getMessage());
                return false;
            }
        }

        // Both open paths end here; a non-zero open result closes the device and returns false,
        // leaving deviceInited unset.
        if (ret != 0) {
            Log.e(TAG, "Error: open device. ret: " + ret);
            finalizeScanner();
            return false;
        }

        deviceInited = true;
        return true;
    }

    @Override
    public void finalizeScanner() {
        // The connection is closed only below API 21, where initScanner opened it itself.
        morphoDevice.closeDevice();
        if (Build.VERSION.SDK_INT < 21) {
            connection.close();
        }
    }

    @Override
    public int verifyFingerprint(byte[][] fingerprintData, int timeout, MyIDFP result) {

        if ((morphoDevice == null) || (deviceInited == false))
            return ERR_MORPHO_FP_NOT_INIT;

        if ((fingerprintData == null) || (timeout < 0))
            return ERR_MORPHO_FP_INVALID_PARAMETER;

        int ret = 0;

        // Each given template becomes a reference entry typed MORPHO_PK_MAT_NORM, with its array
        // index as the data index.
        TemplateList referenceList = new TemplateList();
        TemplateList searchList = new TemplateList();
        for (int i = 0; i < fingerprintData.length; i++) {
            Template template = new Template();
            template.setData(fingerprintData[i]);
            template.setTemplateType(TemplateType.MORPHO_PK_MAT_NORM);
            template.setDataIndex(i);
            referenceList.putTemplate(template);
        }

        // Full image retrieval is enabled so the captured image can be read from searchList after
        // matching.
        searchList.setActivateFullImageRetrieving(true);

        ret = morphoDevice.capture(timeout, 0, 255, 1, TemplateType.MORPHO_PK_MAT, TemplateFVPType.MORPHO_NO_PK_FVP, 1, EnrollmentType.ONE_ACQUISITIONS,
                LatentDetection.LATENT_DETECT_DISABLE, Coder.MORPHO_MSO_V9_CODER, DetectionMode.MORPHO_VERIF_DETECT_MODE.getValue(),
                CompressionAlgorithm.MORPHO_NO_COMPRESS, CompressionAlgorithm.MORPHO_NO_COMPRESS.getCode(), searchList, 0, null);
        // A capture result of -19 is mapped to the timeout code, and any other non-zero result to
        // the verify code.
        if (ret != 0) {
            Log.e(TAG, "Error capture fingerprint. ret: " + ret);
            if (ret == -19)
                return ERR_MORPHO_FP_SCAN_TIMEOUT;
            else
                return ERR_MORPHO_FP_VERIFY_FINGERPRINT;
        }

        CustomInteger cMatchingScore = new CustomInteger();
        // Any non-zero result returns the verify code before the image is set, so result is
        // touched only on success.
        ret = morphoDevice.verifyMatch(5, searchList, referenceList, cMatchingScore);
        if (ret != 0) {
            Log.e(TAG, "Error verifyMatch fingerprint. ret: " + ret);
            return ERR_MORPHO_FP_VERIFY_FINGERPRINT;
        }

        // result must be non-null here; it receives the first captured image.
        result.setImage(morphoImageToBitmap(searchList.getImage(0)));

        return 0;
    }

    @Override
    public Object getDeviceObject() {
        return usbDevice;
    }

    private Bitmap morphoImageToBitmap(MorphoImage morphoImage) {
        // ALPHA_8 stores one byte per pixel, so the width is the column count and the height is
        // the row count; the image buffer must hold at least columns times rows bytes, e.g. 102400
        // for 256 by 400, or copyPixelsFromBuffer throws.
        Bitmap image = Bitmap.createBitmap(morphoImage.getMorphoImageHeader().getNbColumn(),
                morphoImage.getMorphoImageHeader().getNbRow(), Bitmap.Config.ALPHA_8);
        image.copyPixelsFromBuffer(ByteBuffer.wrap(morphoImage.getImage()));

        return image;
    }
}
