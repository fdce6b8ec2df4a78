/*
 * Stand-in for the impress device SDK's FpsConfig: the settings of one fingerprint capture.
 */
package com.impress.api;

public class FpsConfig {
	/** Seconds to wait for a finger. */
	final byte timeout;

	public FpsConfig(int quality, byte timeout) {
		this.timeout = timeout;
	}
}
