package com.calsanix.reader.myid;

/**
 * All status codes for smart card/reader
 * 
 *
 */
public class MyIDReaderStatus {
	/** No reader available */
	public static final short NO_READER    = 0x2001;
	/** No smart card available */
	public static final short NO_CARD      = 0x2002;
	/** Status change to no reader when reader is detached */
	public static final short READER_REMOVED  = 0x2001;
	/** Status change to reader is available when reader is attached to phone */
	public static final short READER_INSERTED = 0x2002;
	/** Status change to card is available when card is inserted onto the reader */
	public static final short CARD_INSERTED = 0x2003;
	/** Status change to no card when smart card is removed */
	public static final short CARD_REMOVE   = 0x2004;
}
