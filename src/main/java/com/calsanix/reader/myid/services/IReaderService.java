/*
 * Common contract for smart card reader services. GemaltoPosService and UniposService are each
 * created and bound through their own static startService and report the result through
 * OnSCReaderServiceBind. They then expose their readers and fingerprint power control.
 */
package com.calsanix.reader.myid.services;

import com.calsanix.reader.myid.readers.SmartcardReader;

public interface IReaderService {

    SmartcardReader[] getSmartCardReaders();

    boolean stopService();

    boolean hasFingerprintDevice();

    void powerOnFingerprintDevice(boolean isOn);

    ServiceType getServiceType();

    interface IReaderContext {
        ServiceType getServiceType();
    }

    /**
     * Each constant carries a fixed integer from 0 to 3, which getValue returns.
     */
    public enum ServiceType {
        GEMALTO_POS_SERVICE(0),
        FTSMART_POS_SERVICE(1),
        FTV11_POS_SERVICE(2),
        UNIPOS_SERVICE(3);

        private final int mValue;

        private ServiceType(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public interface OnSCReaderServiceBind {

        void onSuccess(IReaderService service, boolean hasFingerprintDevice);

        void onFail(ServiceType type);
    }

}
