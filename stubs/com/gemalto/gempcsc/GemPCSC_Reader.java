/*
 * Stand-in for Gemalto GemPCSC's reader descriptor, as the GemPCSC service lists it: name and USB
 * product id.
 */
package com.gemalto.gempcsc;

public class GemPCSC_Reader {
    private final String mReaderName;
    private final int mPID;

    public GemPCSC_Reader(String readerName, int pid) {
        mReaderName = readerName;
        mPID = pid;
    }

    public String getReaderName() {
        return mReaderName;
    }

    public int getPID() {
        return mPID;
    }
}
