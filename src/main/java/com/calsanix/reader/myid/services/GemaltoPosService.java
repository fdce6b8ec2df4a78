/*
 * Connects to a GemPCSC smart card service and to a second service reached over a Messenger, and
 * exposes the result as an IReaderService. startService binds the GemPCSC service. When it
 * connects, getContactReader picks a reader and wraps it in a single GemaltoReader, and only then
 * is the second service bound. When that second service connects, its Messenger is stored and
 * onSuccess is posted to the main thread one second later. A missing reader, a refused bind or a
 * disconnect goes to onFail instead, and fingerprint power requests travel as SET_POWER messages
 * over the stored Messenger.
 */
package com.calsanix.reader.myid.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.gemalto.gempcsc.GemPCSC_Reader;
import com.gemalto.gempcsc.IGemPCSC;
import com.calsanix.reader.myid.readers.GemaltoReader;
import com.calsanix.reader.myid.readers.SmartcardReader;

@SuppressWarnings(value = {"unused"})
public final class GemaltoPosService implements IReaderService {

    private static final String TAG = "MyID_GemaltoPosService";

    // Set when the GemPCSC service connects, and passed to the reader context built from that
    // connection.
    private IGemPCSC mIGemPCSC = null;
    // Null until a matching reader is found, and set back to null when none is found; otherwise it
    // holds exactly one GemaltoReader.
    private SmartcardReader[] smartcardReaders = null;
    // Null until the second service connects, so a power request sent before then fails inside the
    // try block of mPowerOnOffComponent and is only logged.
    private Messenger mXtraFeatureMessenger = null;
    // Tells stopService whether the second connection must be unbound as well.
    private boolean mXtraFeatureBound = false;

    // Snapon message commands
    private static final int GET_VERSION = 1;
    private static final int RESET = 2;
    private static final int GET_SYNC = 3;
    private static final int LED_ON_OFF_COLOR = 4;
    private static final int LED_ON_SF = 5;
    private static final int GET_LED = 6;
    private static final int SET_POWER = 7;
    private static final int GET_POWER = 8;

    // SNAPCON - snapon Message Keys
    private static final String RESULT_STRING_KEY = "result_string";
    private static final String RESULT_INT_KEY = "result_int";
    private static final String RESULT_BOOLEAN_KEY = "result_boolean";
    // Each of these three keys is used twice: set to true in a SET_POWER request to name the
    // component, and read back from the reply to tell which component answered.
    private static final String SET_POWER_FINGER_KEY = "power_finger";
    private static final String SET_POWER_OCR_KEY = "power_ocr";
    private static final String SET_POWER_MSR_KEY = "power_msr";
    private static final String SET_CONFIGURE_KEY = "set_configure";

    private final Context mContext;
    private IReaderService.OnSCReaderServiceBind mOnSCReaderServiceBind;

    // Carries the bound GemPCSC interface and the chosen reader to GemaltoReader, tagged as
    // GEMALTO_POS_SERVICE.
    public final class GemaltoPosContext implements IReaderContext {

        private final GemPCSC_Reader mReader;
        private final IGemPCSC mIGemPCSC;

        private GemaltoPosContext(IGemPCSC iGemPCSC, GemPCSC_Reader reader) {
            this.mIGemPCSC = iGemPCSC;
            this.mReader = reader;
        }

        public GemPCSC_Reader getReader() {
            return mReader;
        }

        public IGemPCSC getIGemPCSC() {
            return mIGemPCSC;
        }

        @Override
        public ServiceType getServiceType() {
            return ServiceType.GEMALTO_POS_SERVICE;
        }
    }

    // Only stores the context and the callback; binding begins in startService, which creates the
    // instance the callback later receives.
    public GemaltoPosService(Context context, final OnSCReaderServiceBind onSCReaderServiceBind) {
        this.mContext = context;
        this.mOnSCReaderServiceBind = onSCReaderServiceBind;
    }

    @Override
    public SmartcardReader[] getSmartCardReaders() {
        return smartcardReaders;
    }

    // Always unbinds the GemPCSC connection and always returns true.
    @Override
    public boolean stopService() {
        mContext.unbindService(mGemaltoService);
        // The feature service is bound only once a contact reader was found.
        if (mXtraFeatureBound) {
            mContext.unbindService(mXtraFeatureService);
        }
        return true;
    }

    // Constant true, the same value the success callback passes as hasFingerprintDevice.
    @Override
    public boolean hasFingerprintDevice() {
        return true;
    }

    @Override
    public void powerOnFingerprintDevice(boolean isOn) {
        mPowerOnOffComponent(SET_POWER_FINGER_KEY, isOn);
    }

    @Override
    public ServiceType getServiceType() {
        return ServiceType.GEMALTO_POS_SERVICE;
    }

    // Sends one SET_POWER request and returns at once. The message's what is SET_POWER, arg1 is 1
    // for on or 0 for off, and the bundle names the component. The reply handler on the main
    // looper only logs the outcome, nothing reaches the caller, and any exception is logged and
    // dropped.
    private void mPowerOnOffComponent(final String powerComponent, final boolean setPower) {
        try {
            Message message = new Message();
            message.what = SET_POWER;
            message.arg1 = setPower ? 1 : 0;
            message.replyTo = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // A reply must echo SET_POWER, carry data and have an arg1 equal to its
                    // boolean result; for example, arg1 of 1 with a result of false is logged as a
                    // failed connection. The component is then named from whichever key is true,
                    // checking the finger key first.
                    if (msg.what != SET_POWER) {
                        Log.e(TAG, "Invalid command. command: " + msg.what);
                        return false;
                    }

                    if (msg.getData().isEmpty()) {
                        Log.e(TAG, "Empty message data");
                        return false;
                    }

                    boolean result = msg.getData().getBoolean(RESULT_BOOLEAN_KEY);
                    Log.i(TAG, "Component result. setup: " + msg.arg1 + ", result:" + result);
                    if (msg.arg1 != (result ? 1 : 0)) {
                        Log.e(TAG, "Couldn't connect to the snapon device.");
                        return false;
                    }

                    String deviceName;
                    // power on or off
                    if (msg.getData().getBoolean(SET_POWER_FINGER_KEY)) {
                        deviceName = "Finger scanner";
                    } else if (msg.getData().getBoolean(SET_POWER_OCR_KEY)) {
                        deviceName = "OCR reader";
                    } else if (msg.getData().getBoolean(SET_POWER_MSR_KEY)) {
                        deviceName = "MSR reader";
                    } else {
                        Log.e(TAG, "Invalid Snapon device");
                        return false;
                    }

                    Log.i(TAG, deviceName + " " + (result ? "power on" : "power off"));
                    // Every branch returns false, so the callback never consumes the reply and the
                    // Handler's own handleMessage also runs.
                    return false;
                }
            }));

            Bundle data = new Bundle();
            // The on/off choice travels in arg1; the bundle only names the component, so the value
            // stored here is always true.
            data.putBoolean(powerComponent, true); // powerComponent: true
            message.setData(data);
            mXtraFeatureMessenger.send(message);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private final ServiceConnection mXtraFeatureService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Wraps the binder so that mPowerOnOffComponent can send requests to it.
            mXtraFeatureMessenger = new Messenger(service);
            Handler handler = new Handler(Looper.getMainLooper());
            // Success is reported one second after this connection, on the main thread, and always
            // with hasFingerprintDevice set to true.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mOnSCReaderServiceBind.onSuccess(GemaltoPosService.this, true);
                }
            }, 1000);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // A lost connection is reported as a GEMALTO_POS_SERVICE failure, the same as a
            // refused bind.
            Log.e(TAG, "Service has unexpectedly disconnected");
            mOnSCReaderServiceBind.onFail(ServiceType.GEMALTO_POS_SERVICE);
        }
    };

    private final ServiceConnection mGemaltoService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Converts the binder before getContactReader runs, because that method reads this
            // field.
            mIGemPCSC = IGemPCSC.Stub.asInterface(service);

            // Without a matching reader, readers stay null, the feature service is never bound and
            // the failure is reported.
            GemPCSC_Reader reader = getContactReader();
            if (reader == null) {
                smartcardReaders = null;
                mOnSCReaderServiceBind.onFail(ServiceType.GEMALTO_POS_SERVICE);
                return;
            }
            // Create Reader instances
            smartcardReaders = new SmartcardReader[]{new GemaltoReader(new GemaltoPosContext(mIGemPCSC, reader))};

            // The second service is named by a fixed package and class rather than by an action.
            ComponentName serviceName = new ComponentName("com.amarula.android.rp1600",
                    "com.gen2wave.msrocr.MsrOcrService");
            Intent iService = new Intent();
            iService.setComponent(serviceName);
            // Set before the bind result is known, so stopService unbinds this connection whenever
            // a reader was found.
            mXtraFeatureBound = true;
            // A refused bind reports failure even though smartcardReaders is already filled.
            if (!mContext.bindService(iService, mXtraFeatureService, Context.BIND_AUTO_CREATE)) {
                mOnSCReaderServiceBind.onFail(ServiceType.GEMALTO_POS_SERVICE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.e(TAG, "Service has unexpectedly disconnected");
            mOnSCReaderServiceBind.onFail(ServiceType.GEMALTO_POS_SERVICE);
        }
    };

    // Opens a GemPCSC session and returns the first listed reader whose PID matches the fixed
    // value; it returns null when no reader matches or when any step throws.
    private GemPCSC_Reader getContactReader() {
        int hSession = 0;
        try {
            // Initialize GemPCSC lib
            hSession = mIGemPCSC.GemPCSC_Initialize();
            // A session ID of zero or below becomes an exception carrying the library's last
            // error, and the catch below turns that into a null result.
            if (hSession <= 0) {
                throw new Exception("Invalid session ID. SessionID:" + hSession + ", Error:"
                        + mIGemPCSC.GemPCSC_GetLastError());
            }

            // List the all avaliable readers
            GemPCSC_Reader[] readers = mIGemPCSC.GemPCSC_ListReaders(hSession);
            for (GemPCSC_Reader reader : readers) {
                if (reader.getPID() == 13433) {
                    return reader;
                }
            }
        } catch (Exception e) {
            // Errors are only logged; the caller gets null and reports onFail.
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return null;
    }

    // A refused bind returns false and is reported through onFail. Otherwise the outcome and the
    // service instance reach the caller only through the callback.
    public static boolean startService(Context context, final OnSCReaderServiceBind onSCReaderServiceBind) {
        GemaltoPosService gemaltoService = new GemaltoPosService(context, onSCReaderServiceBind);

        // The GemPCSC service is located by its action together with its package.
        Intent serviceIntent = new Intent("com.gemalto.gempcsc.service.action");
        serviceIntent.setPackage("com.gemalto.gempcsc.gempcscserviceactivity");
        if (!context.bindService(serviceIntent, gemaltoService.mGemaltoService, Context.BIND_AUTO_CREATE)) {
            onSCReaderServiceBind.onFail(ServiceType.GEMALTO_POS_SERVICE);
            return false;
        }
        return true;
    }
}
