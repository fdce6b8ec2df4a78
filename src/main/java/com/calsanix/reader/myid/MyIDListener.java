package com.calsanix.reader.myid;

/**
 * This interface is the interface to be implemented by GUI application to
 * listen to smart card status change event
 * 
 */
public interface MyIDListener {

	/**
	 * Method called on smart card status change
	 * 
	 * @param readerName Name of reader which the smart card status changed
	 * @param status Smart card status. One of {@link MyIDReaderStatus#CARD_INSERTED},
	 * 				{@link MyIDReaderStatus#CARD_REMOVE}, {@link MyIDReaderStatus#READER_INSERTED},
	 * 				{@link MyIDReaderStatus#READER_REMOVED}
	 */
	public void onCardStatusChange(String readerName, short status);

}
