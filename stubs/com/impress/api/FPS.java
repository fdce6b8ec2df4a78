/*
 * Stand-in for the impress device SDK's FPS: the Identi5 fingerprint sensor of a SecuFinger
 * device, driven with Setup's frames over the Bluetooth socket's streams.
 */
package com.impress.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FPS {
	private final OutputStream out;
	private final InputStream in;

	public FPS(Setup setup, OutputStream out, InputStream in) {
		this.out = out;
		this.in = in;
	}

	/**
	 * Scans a finger and matches it against the templates: the matching template's position
	 * (1 = first), 0 for no match, -2 when no finger came within the config's timeout.
	 */
	public int iFpsVerifyManyPKMAT(byte[][] templates, FpsConfig config) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(config.timeout);
		data.write(templates.length);
		for (byte[] template : templates) {
			data.write(template.length >> 8);
			data.write(template.length);
			data.write(template, 0, template.length);
		}
		return Setup.exchange(out, in, Setup.FPS_VERIFY_MANY, data.toByteArray(), null);
	}
}
