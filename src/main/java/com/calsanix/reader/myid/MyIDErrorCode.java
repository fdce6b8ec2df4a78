/*
 * Holds the integer result codes the library reports, such as the code a MyIDException carries and
 * appends to its message in hex. Related codes share a top byte, and zero means success.
 */
package com.calsanix.reader.myid;

/**
 * MyID Error Codes
 * 
 */
public class MyIDErrorCode {
    /**
     * Every nonzero value here has its top bit set, so as a Java int it is negative, while
     * Integer.toHexString still prints it unsigned.
     */
    public static final int ERR_CREATE_CONTEXT = 0xa0000001;
    public static final int ERR_LISTREADERS = 0xa0000002;
    /**
     * MyIDFPHandcode.getHandcodeFromValue throws this code for any handcode value other than 0, 1
     * or 2, so its message ends in "(a0000003)".
     */
    public static final int INVALID_PARAMETER = 0xa0000003;
    public static final int INSUFFICIENT_BUFFER = 0xa0000004;
    public static final int ERR_CONNECT = 0xa0000005;
    public static final int ERR_INVALID_HANDLE = 0xa0000006;
    public static final int ERR_INVALID_CARD = 0xa0000007;
    public static final int ERR_INVALID_RESPONSECODE = 0xa0000008;
    public static final int ERR_READ_CARD = 0xa0000009;
    public static final int ERR_LOCK_COMMAND = 0xa000000a;
    public static final int ERR_NOT_CONNECT = 0xa000000b;
    public static final int ERR_CARD_REMOVED = 0xa000000c;
    public static final int ERR_NO_DATA_FOUND = 0xa000000d;
    public static final int INVALID_INFO_ID = 0xa000000e;
    public static final int ERR_NOT_SUPPORTED_READER = 0xa000000f;

    /**
     * MyIDException constructors that take no code also store 0, the same value as this.
     */
    public static final int SUCCESS_OP  = 0;

    public static final int ERR_CONNECT_SCANNER = 0xa1000002;
    public static final int ERR_ESTABLISH_FINGERPRINT = 0xa1000002;
    public static final int ERR_FINGERPRINT_TIMEOUT = 0xa1000003;
    public static final int ERR_INVALID_FINGERPRINT = 0xa1000004;
    public static final int ERR_NOT_SUPPORTED_SCANNER = 0xa1000005;
    public static final int ERR_SCANNER_NOT_CONNECT = 0xa1000007;
    public static final int ERR_INVALID_HANDCODE_TYPE = 0xa1000008;

    public static final int ERR_INVALID_LICENSE = 0xa2000001;
    public static final int ERR_EXPIRED_LICENSE = 0xa2000002;

    public static final int ERR_NO_PERMISSION = 0xb0000001;
    public static final int ERR_INVALID_APPID = 0xb2000001;

}
