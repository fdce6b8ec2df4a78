/*
 * Binds to the Feitian SmartPos service and exposes one IC reader for it. startService builds an
 * instance and passes its callback to ServiceManager.bindPosServer. onSuccess alone fills
 * mReaders[0] with an FTSmartPosReader wrapping IcReader.getInstance and then reports the service
 * to the caller's OnSCReaderServiceBind; a failed bind is logged and reported with the service
 * type. stopService unbinds, and no fingerprint device is offered.
 */
package com.calsanix.reader.myid.services;

import android.content.Context;
import android.util.Log;

import com.ftpos.library.smartpos.icreader.IcReader;
import com.ftpos.library.smartpos.servicemanager.OnServiceConnectCallback;
import com.ftpos.library.smartpos.servicemanager.ServiceManager;
import com.calsanix.reader.myid.readers.FTSmartPosReader;
import com.calsanix.reader.myid.readers.SmartcardReader;

public final class FTSmartPosService implements IReaderService {

    private static final String TAG = "MyID_FTSmartPosService";

    // Reader context
    public static final class FTSmartPosContext implements IReaderContext {

        // Feitian binding SDK
        private IcReader mReader;

        private FTSmartPosContext(IcReader icReader) {
            this.mReader = icReader;
        }

        public IcReader getIcReader() {
            return mReader;
        }

        @Override
        public ServiceType getServiceType() {
            return ServiceType.FTSMART_POS_SERVICE;
        }
    }

    /**
     * The callback refers to its enclosing instance, and onSuccess hands that instance to the
     * caller as the bound service.
     */
    private OnServiceConnectCallback mOnServiceConnectCallback = new OnServiceConnectCallback() {
        @Override
        public void onSuccess() {
            mReaders[0] = new FTSmartPosReader(new FTSmartPosContext(IcReader.getInstance(mContext)));

            if (mOnSCReaderServiceBind != null) {
                mOnSCReaderServiceBind.onSuccess(FTSmartPosService.this, true);
            }
        }

        @Override
        public void onFail(int error) {
            Log.w(TAG, String.format("Failed to bind to Feitian SmartPos service. Error Code: %d", error));
            if (mOnSCReaderServiceBind != null) {
                mOnSCReaderServiceBind.onFail(ServiceType.FTSMART_POS_SERVICE);
            }
        }
    };

    // Local variables
    private Context mContext;
    /**
     * A single slot that stays null until onSuccess runs, so getSmartCardReaders called earlier
     * returns an array holding null.
     */
    private SmartcardReader[] mReaders = new SmartcardReader[1];
    private OnSCReaderServiceBind mOnSCReaderServiceBind = null;

    // Constructor
    FTSmartPosService(Context context, OnSCReaderServiceBind onSCReaderServiceBind) {
        this.mContext = context;
        this.mOnSCReaderServiceBind = onSCReaderServiceBind;
    }

    @Override
    public SmartcardReader[] getSmartCardReaders() {
        return mReaders;
    }

    @Override
    public boolean stopService() {
        ServiceManager.unbindPosServer();
        return true;
    }

    @Override
    public boolean hasFingerprintDevice() {
        return false;
    }

    @Override
    public void powerOnFingerprintDevice(boolean isPowerOn) {
        // Idle function as no Fingerprint Device Available
    }

    @Override
    public ServiceType getServiceType() {
        return ServiceType.FTSMART_POS_SERVICE;
    }

    public static boolean startService(final Context context,
                                       final OnSCReaderServiceBind onSCReaderServiceBind) {
        FTSmartPosService ftSmartPosService = new FTSmartPosService(context, onSCReaderServiceBind);
        ServiceManager.bindPosServer(context, ftSmartPosService.mOnServiceConnectCallback);

        // Returns true once the bind is requested; success or failure is reported only through the
        // callback.
        return true;
    }
}
