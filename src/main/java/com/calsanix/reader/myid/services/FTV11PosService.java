/*
 * Binds to a Feitian POS service by intent and exposes one IC reader plus power control of a
 * fingerprint sensor. startService asks Android to bind; onServiceConnected unwraps the AIDL
 * binder into an IProUsdkService, puts an FTV11PosReader in mReaders[0] and reports success, while
 * a remote error or a later disconnect reports onFail. Turning the fingerprint device on starts a
 * polling thread that, on the V10P, V11 and V20 models, follows a sysfs USB switch file and writes
 * the fingerprint power file to match it. stopService cuts that power and then unbinds.
 */
package com.calsanix.reader.myid.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ft.posproducelib.AidlProService;
import com.ft.posproducelib.IProUsdkService;
import com.calsanix.reader.myid.readers.FTV11PosReader;
import com.calsanix.reader.myid.readers.SmartcardReader;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FTV11PosService implements IReaderService {

    private static final String TAG = "MyID_FTV11PosService";

    // Reader context
    public static final class FTV11PosContext implements IReaderContext {

        // Feitian binding SDK
        private final IProUsdkService mIProUsdkService;

        FTV11PosContext(IProUsdkService iProUsdkService) {
            mIProUsdkService = iProUsdkService;
        }

        public IProUsdkService getIProUsdkService() {
            return mIProUsdkService;
        }

        @Override
        public IReaderService.ServiceType getServiceType() {
            return ServiceType.FTV11_POS_SERVICE;
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AidlProService aidlProService = AidlProService.Stub.asInterface(service);
            try {
               // The outer AidlProService only hands out the binder of the SDK service, which is
               // wrapped here.
               final IProUsdkService proUsdkService =
                       IProUsdkService.Stub.asInterface(aidlProService.getProService());
               mReaders[0] = new FTV11PosReader(new FTV11PosContext(proUsdkService));

               if (mOnSCReaderServiceBind != null) {
                   mOnSCReaderServiceBind.onSuccess(FTV11PosService.this, true);
               }
            } catch (final RemoteException e) {
                Log.w(TAG, "Exception service connected", e);
                if (mOnSCReaderServiceBind != null) {
                    mOnSCReaderServiceBind.onFail(ServiceType.FTV11_POS_SERVICE);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.w(TAG, String.format(Locale.getDefault(), "Service close: %s",
                                     className.flattenToShortString()));
            // A disconnect reports failure, but mReaders[0] still holds the reader built on the
            // lost connection.
            if (mOnSCReaderServiceBind != null) {
                mOnSCReaderServiceBind.onFail(ServiceType.FTV11_POS_SERVICE);
            }
        }
    };

    // Local variables
    private final Context mContext;
    /**
     * A single slot, null until onServiceConnected succeeds.
     */
    private final SmartcardReader[] mReaders = new SmartcardReader[1];
    private final OnSCReaderServiceBind mOnSCReaderServiceBind;

    // Fingerprint device status variables
    private final AtomicBoolean isFingerprintDeviceActivated = new AtomicBoolean(false);
    /**
     * Touched only by the monitor thread; it makes the enable-switch warning appear once for each
     * stretch of time the switch stays off.
     */
    private boolean hasWarnToEnableUSBSwitch = false;

    // Thread
    private final PollingThread monitorUsbSwitch = new PollingThread("FTV11 USB Switch monitor", () -> {
        String usbSwitchFile;
        String fingerprintEnableFile;

        // Each model keeps the USB switch and fingerprint power under different sysfs paths; on
        // any other model each poll logs a warning and changes nothing.
        if ("V10P".equals(Build.MODEL) || "V11".equals(Build.MODEL)) {
            usbSwitchFile = "/sys/class/usb_switch/phy/usb_host_mode_switch";
            fingerprintEnableFile = "/sys/class/usb_switch/phy/finger_power";
        } else if ("V20".equals(Build.MODEL)) {
            usbSwitchFile = "/sys/devices/platform/soc/soc:hid_gpio/hid_usb_hub_power_enable";
            fingerprintEnableFile = "/sys/devices/platform/soc/soc:hid_gpio/fingerprint_5v_enable";
        } else {
            Log.w(TAG, "Unknown Feitian model");
            return;
        }

        String readUsbSwitch = FileStreamUtil.readFile(usbSwitchFile);
        // File contents are matched with contains, so any content holding a '1' counts as on.
        if (readUsbSwitch.contains("1")) {
            String readFingerEnabling = FileStreamUtil.readFile(fingerprintEnableFile);
            // Writes only when the value differs, so polls in a steady state leave the file alone.
            if (!readFingerEnabling.contains("1")) {
                FileStreamUtil.writeFile(fingerprintEnableFile, "1");
            }

            // Resetting the flag lets the warning show again if the switch is later turned off.
            hasWarnToEnableUSBSwitch = false;
        } else {
            if (!hasWarnToEnableUSBSwitch) {
                Log.w(TAG, "Please enable USB Switch to use fingerprint");
                hasWarnToEnableUSBSwitch = true;
            }

            String readFingerEnabling = FileStreamUtil.readFile(fingerprintEnableFile);
            // With the switch off, fingerprint power is forced to 0.
            if (!readFingerEnabling.contains("0")) {
                FileStreamUtil.writeFile(fingerprintEnableFile, "0");
            }
        }
    });

    // Constructor
    public FTV11PosService(Context context, OnSCReaderServiceBind onSCReaderServiceBind) {
        mContext = context;
        mOnSCReaderServiceBind = onSCReaderServiceBind;
    }

    @Override
    public SmartcardReader[] getSmartCardReaders() {
        return mReaders;
    }

    @Override
    public boolean stopService() {
        // Fingerprint power handling stops before the binding is released.
        powerOnFingerprintDevice(false);
        mContext.unbindService(mServiceConnection);
        return true;
    }

    @Override
    public boolean hasFingerprintDevice() {
        return true;
    }

    @Override
    public void powerOnFingerprintDevice(boolean isPowerOn) {
        if (isPowerOn) {
            // The flag keeps repeated power-on calls from starting the monitor thread more than
            // once.
            if (!isFingerprintDeviceActivated.get()) {
                monitorUsbSwitch.start();

                isFingerprintDeviceActivated.set(true);
            }
        } else {
            // Stopping the monitor leaves the fingerprint power file at its last written value.
            monitorUsbSwitch.stopThread();

            isFingerprintDeviceActivated.set(false);
        }
    }

    @Override
    public ServiceType getServiceType() {
        return ServiceType.FTV11_POS_SERVICE;
    }

    public static boolean startService(final Context context,
                                       final OnSCReaderServiceBind onSCReaderServiceBind) {
        FTV11PosService ftV11PosService = new FTV11PosService(context, onSCReaderServiceBind);

        Intent intent = new Intent();
        intent.setPackage("com.ft.PosProduce");
        intent.setAction("com.ft.produce.FtPOSProServices");

        // BIND_AUTO_CREATE creates the service if it is not running. A refused bind returns false
        // and is reported through onFail; otherwise the outcome is reported later through
        // mServiceConnection.
        if (!context.bindService(intent,
                            ftV11PosService.mServiceConnection,
                            Context.BIND_AUTO_CREATE)) {
            // The callback is called here without a null check, so startService needs a non-null
            // onSCReaderServiceBind when the bind is refused.
            onSCReaderServiceBind.onFail(ServiceType.FTV11_POS_SERVICE);
            return false;
        }
        return true;
    }
}
