/*
 * Stand-in for the Feitian reader SDK's exception (com.zenlevex.readerScheme): thrown by FTReader
 * when a reader can't be opened or one of its commands fails.
 */
package com.zenlevex.readerScheme;

public class FTException extends Exception {
	public FTException(String message) {
		super(message);
	}
}
