/*
 * Binds the UniPOS SDK service and exposes one UniposReader, plus fingerprint power control, as an
 * IReaderService. startService creates the instance and binds it. On connection, the AIDL
 * interface is stored, the single reader slot is filled and onSuccess is called; a refused bind or
 * a disconnect calls onFail instead. Fingerprint power is switched by moving the device's USB mode
 * between Fps_Iris and Device through the same SDK interface, so the connection must be up.
 */
package com.calsanix.reader.myid.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.renratra.sdkservice.AidlSDK;
import com.renratra.sdkservice.Mode;
import com.calsanix.reader.myid.readers.SmartcardReader;
import com.calsanix.reader.myid.readers.UniposReader;

import java.util.Locale;

/**
 * UniPOS service
 *
 */
@SuppressWarnings(value = {"unused"})
public class UniposService implements IReaderService {

    private static final String TAG = "MyID_UniposService";

    private final Context mContext;
    private final OnSCReaderServiceBind mOnSCReaderServiceBind;

    // A fixed one-slot array that is returned as it is; the slot stays null until the service
    // connects.
    private final SmartcardReader[] mReaders = new SmartcardReader[1];
    private AidlSDK uniposSDK = null;

    public static final class UniposContext implements IReaderContext {
        private final AidlSDK aidlSDK;

        private UniposContext(AidlSDK aidlSDK) {
            this.aidlSDK = aidlSDK;
        }

        public AidlSDK getAidlSDK() {
            return aidlSDK;
        }

        @Override
        public ServiceType getServiceType() {
            return ServiceType.UNIPOS_SERVICE;
        }
    }

    // Private, so instances come only from startService.
    private UniposService(Context context, final OnSCReaderServiceBind onSCReaderServiceBind) {
        this.mContext = context;
        this.mOnSCReaderServiceBind = onSCReaderServiceBind;
    }

    @Override
    public SmartcardReader[] getSmartCardReaders() {
        return mReaders;
    }

    // Powers the fingerprint device off before unbinding, because the switch needs the bound SDK
    // interface; it always returns true.
    @Override
    public boolean stopService() {
        powerOnFingerprintDevice(false);
        this.mContext.unbindService(mServiceConnection);
        return true;
    }

    @Override
    public boolean hasFingerprintDevice() {
        return true;
    }

    @Override
    public void powerOnFingerprintDevice(boolean isOn) {
        try {
            // The device counts as on when the USB state string contains the name of the Fps_Iris
            // mode.
            String currentUSBState = uniposSDK.getCurrentUSBState();
            boolean isFpDeviceOn = currentUSBState.contains(Mode.Fps_Iris.name());

            // Asking for off while the device is already off does nothing.
            if (!isOn && !isFpDeviceOn) {
                Log.w(TAG, "Fingerprint device is already OFF");
                return;
            }

            // Asking for on while the device is already on first drops to Device mode, so the
            // switch below turns it on again; an error here is logged, but the switch still runs.
            if (isOn && isFpDeviceOn) {
                Log.w(TAG, "Power off device first");
                int result = uniposSDK.switchUSB(Mode.Device);
                if (result != 0) {
                    // The format shows the code in decimal and in hex; for example, 10 is shown as
                    // 10(0xa).
                    Log.e(TAG, String.format(Locale.getDefault(), "Error power off fingerprint device. Error code: %1$d(0x%1$x)", result));
                }
            }

            Log.i(TAG, "Switch fingerprint device " + (isOn ? "ON" : "OFF"));
            // In every case that reaches here, it switches to the target mode; a nonzero return is
            // logged, not thrown.
            int ret = uniposSDK.switchUSB(isOn ? Mode.Fps_Iris : Mode.Device);
            if (ret != 0) {
                Log.e(TAG, String.format(Locale.getDefault(), "Error switch USB. Error code: %1$d(0x%1$x)", ret));
            }
        } catch (RemoteException e) {
            // Only RemoteException is caught, and it is only logged.
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public ServiceType getServiceType() {
        return ServiceType.UNIPOS_SERVICE;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "Unipos service connected");
            // Stored before the reader is built, because both UniposContext and
            // powerOnFingerprintDevice use it.
            uniposSDK = AidlSDK.Stub.asInterface(service);
            // Create Reader instances
            mReaders[0] = new UniposReader(new UniposContext(uniposSDK));
            // The callback may be null, so every call to it is guarded.
            if (mOnSCReaderServiceBind != null) {
                mOnSCReaderServiceBind.onSuccess(UniposService.this, true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A disconnect reports failure but leaves the reader slot and the SDK reference as
            // they were.
            if (mOnSCReaderServiceBind != null) {
                mOnSCReaderServiceBind.onFail(ServiceType.UNIPOS_SERVICE);
            }
        }
    };

    public static boolean startService(Context context, OnSCReaderServiceBind onSCReaderServiceBind) {
        UniposService service = new UniposService(context, onSCReaderServiceBind);

        Intent intent = new Intent();
        intent.setAction("com.renratra.service.SDKService");
        intent.setPackage("com.renratra.sdkservice");
        // A refused bind returns false and is reported through onFail. Otherwise the outcome
        // reaches the caller only through the callback.
        if (!context.bindService(intent, service.mServiceConnection, Context.BIND_AUTO_CREATE)) {
            if (onSCReaderServiceBind != null) {
                onSCReaderServiceBind.onFail(ServiceType.UNIPOS_SERVICE);
            }
            return false;
        }
        return true;
    }
}
