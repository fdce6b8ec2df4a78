/*
 * Stand-in for the impress device SDK's SmartCard: the card slot of a SecuFinger device, driven
 * with Setup's frames over the Bluetooth socket's streams.
 */
package com.impress.api;

import java.io.InputStream;
import java.io.OutputStream;

public class SmartCard {
	private final OutputStream out;
	private final InputStream in;

	public SmartCard(Setup setup, OutputStream out, InputStream in) {
		this.out = out;
		this.in = in;
	}

	/** -2027 no card, -11 card present, -12 card present and powered, -52 no card reader. */
	public int iSCGetCardStatus() {
		return Setup.exchange(out, in, Setup.SC_STATUS, new byte[0], null);
	}

	/** The answer to reset into resp; its length, or a negative code. */
	public int iSCPowerUpCommand(byte command, byte[] resp) {
		return Setup.exchange(out, in, Setup.SC_POWER_UP, new byte[] {command}, resp);
	}

	/** 0, or a negative code. */
	public int iSCPowerDown() {
		return Setup.exchange(out, in, Setup.SC_POWER_DOWN, new byte[0], null);
	}

	/** The APDU as hex text; the response (data, SW1 SW2) into resp, its length, or a negative code. */
	public int iSendReceiveApduCommand(String apdu, byte[] resp) {
		byte[] command = new byte[apdu.length() / 2];
		for (int i = 0; i < command.length; i++)
			command[i] = (byte) Integer.parseInt(apdu.substring(2 * i, 2 * i + 2), 16);
		return Setup.exchange(out, in, Setup.SC_APDU, command, resp);
	}
}
