/*
 * Holds a tag and a debug flag, while e(String) has an empty body and writes nothing.
 */
package com.zenlevex.util;

public class LogUtil {
	
	private static final String TAG = "ZENLEVEX";
	
	private static final boolean DEBUG = false ; 

	public static void e(String log) {
	}

}
