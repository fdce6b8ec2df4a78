package com.calsanix.reader.myid.readers;

import com.calsanix.reader.myid.MyIDFP;

/**
 * Fingerprint error codes start at 0x100; the defined ones, 0x101 to 0x104, all lie within
 * ERR_FP_BIT_MASK (0xFFF).
 */
public interface FPScanner {

    /** Base for {@link FPScanner} related error. */
    int ERR_FP = 0x100;
    /** Bit mask for errors related to {@link FPScanner}. */
    int ERR_FP_BIT_MASK = 0xFFF;
    /** Occurs when this object has not been initialized. */
    int ERR_FP_NOT_INIT = ERR_FP + 1;
    /** Invalid parameter is sent. */
    int ERR_FP_INVALID_PARAMETER = ERR_FP + 2;
    /** Failed to perform fingerprint verification. */
    int ERR_FP_VERIFY_FINGERPRINT = ERR_FP + 3;
    /** Fingerprint scan timeout. */
    int ERR_FP_SCAN_TIMEOUT = ERR_FP + 4;

    boolean initScanner();

    void finalizeScanner();

    /**
     * Match fingerprint of the acquired live template from the scanner with the given templates provided.
     * @param template 2D array of fingerprint template to be matched.
     * @param timeoutSec Time out in seconds.
     * @param fpData {@link MyIDFP} instance to hold the result.
     * @return 0 in case of success. Otherwise, an error code.
     */
    int verifyFingerprint(byte[][] template, int timeoutSec, MyIDFP fpData);

    /**
     * Obtain instance representing the device. The return value is dependent on the implementation of this interface.
     * @return Instance representing the device which the connection to this instance is opened.
     */
    public Object getDeviceObject();
}
