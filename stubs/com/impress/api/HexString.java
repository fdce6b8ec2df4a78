/*
 * Stand-in for the impress device SDK's HexString: bytes as hex text.
 */
package com.impress.api;

public class HexString {
	public static String bufferToHex(byte[] buffer) {
		StringBuilder hex = new StringBuilder();
		for (byte b : buffer)
			hex.append(String.format("%02X", b));
		return hex.toString();
	}
}
