package com.calsanix.reader.myid;

/**
 * Exception thrown by MyID library methods
 * 
 * 
 */
public class MyIDException extends Exception {
	public static final long serialVersionUID = 1L;
	private final int exceptionCode;

	/**
	 * Constructs MyIDException with a null detail message and default
	 * exception code 0.
	 */
	public MyIDException() {
		// A code of 0 matches MyIDErrorCode.SUCCESS_OP, meaning no specific error code.
		exceptionCode = 0;
	}

	/**
	 * Constructs MyIDException with a detail message and default exception
	 * code 0.
	 * 
	 * @param message
	 *            Detail message
	 */
	public MyIDException(String message) {
		super(message);
		exceptionCode = 0;
	}

	/**
	 * Constructs MyIDException with an exception code and a detail
	 * message.
	 * 
	 * @param exceptionCode exception code
	 * @param message detail message
	 */
	public MyIDException(int exceptionCode, String message) {
		// The code is appended in unsigned hex. For example, ERR_CONNECT gives "msg (a0000005)",
		// even though the int value is negative.
		super(message + " (" + Integer.toHexString(exceptionCode) + ")");
		this.exceptionCode = exceptionCode;
	}

	/**
	 * Constructs MyIDException with an exception code and a throwable object.
	 * 
	 * @param exceptionCode exception code
	 * @param throwable Throwable object
	 */
	public MyIDException(int exceptionCode, Throwable throwable) {
		// The message comes from throwable.toString() and has no hex code suffix.
		super(throwable);
		this.exceptionCode = exceptionCode;
	}

	/**
	 * Constructs MyIDException with an exception code, a throwable object
	 * and its detail message.
	 * 
	 * @param exceptionCode exception code
	 * @param message detail message
	 * @param throwable Throwable object
	 */
	public MyIDException(int exceptionCode, String message, Throwable throwable) {
		super(message + " (" + Integer.toHexString(exceptionCode) + ")", throwable);
		this.exceptionCode = exceptionCode;
	}
	
	/**
	 * Get exception code
	 * 
	 * @return integer exception code
	 */
	public int getExceptionCode() {
		return exceptionCode;
	}
}
