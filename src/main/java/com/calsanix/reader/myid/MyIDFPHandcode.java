package com.calsanix.reader.myid;

import java.util.Locale;

/**
 * Fingerprint hand code
 * 
 */
public enum MyIDFPHandcode {
    /** Scan left handcode or rightcode based on fingerprint placement on fingerprint scanner. */
    AUTO(0),
    /** Right handcode */
    RIGHT(1),
    /** Left handcode */
    LEFT (2);

    private final int handcodeValue;

    /**
     * This value is passed straight to the native fingerprint call. It must stay equal to the
     * FP_PLACEMENT constants in NativeMyID.
     */
    private MyIDFPHandcode(int handcodeValue) {
       this.handcodeValue = handcodeValue;
    }

    /**
     * Get value of enum object
     * @return Handcode value
     */
    public int getHandcodeValue() {
		return this.handcodeValue;
	}

	/**
	 * Get enum object from value
     * @param handcodeValue Handcode value
     * @return Handcode enum object
     * @throws MyIDException If the value is not a valid handcode
     */
    public static MyIDFPHandcode getHandcodeFromValue(int handcodeValue) throws MyIDException {
    	// Reverse of getHandcodeValue; keep both in step. Any other value, such as 3 or -1, throws
    	// INVALID_PARAMETER.
    	switch (handcodeValue) {
    	case 0: return AUTO;
    	case 1: return RIGHT;
    	case 2: return LEFT;
    	default: throw new MyIDException(MyIDErrorCode.INVALID_PARAMETER, 
    			String.format(Locale.ENGLISH, "Invalid handcode value. Handcode Value: %d", handcodeValue));
    	}
    }
}
