/*
 * Stand-in for the impress device SDK's Setup (SecuFinger / Identi5 Bluetooth devices): licence
 * activation, which fails (no licence exists), and the link check over the Bluetooth socket's
 * streams. Frames: host -> device "cmd lenHi lenLo data", device -> host "cmd code(4, signed)
 * lenHi lenLo data"; standin.SecuFingerDevice answers them.
 */
package com.impress.api;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Setup {
	static final int PING = 0x01, SC_STATUS = 0x10, SC_POWER_UP = 0x11, SC_POWER_DOWN = 0x12, SC_APDU = 0x13,
			FPS_VERIFY_MANY = 0x20;
	/** Returned by the link checks when the device answers. */
	static final int CONNECTED = 10;
	/** Returned when the link fails or the device's answer is not a frame for the command. */
	static final int ERR_COMMUNICATION = -1;

	/** No licence exists for this SDK: it always stays in demo mode. */
	public boolean blActivateLibrary(Context context, int resource) {
		return false;
	}

	public int iIsDeviceConnected(OutputStream out, InputStream in) {
		return exchange(out, in, PING, new byte[0], null) == 0 ? CONNECTED : ERR_COMMUNICATION;
	}

	/** Drops whatever is left unread on the link, then checks it again. */
	public int iReInitializeStreams(OutputStream out, InputStream in) {
		try {
			in.skip(in.available());
		} catch (IOException e) {
			return ERR_COMMUNICATION;
		}
		return iIsDeviceConnected(out, in);
	}

	/** Sends one command; the device's code, its data copied into resp (if given). */
	static int exchange(OutputStream out, InputStream in, int cmd, byte[] data, byte[] resp) {
		try {
			byte[] frame = new byte[data.length + 3];
			frame[0] = (byte) cmd;
			frame[1] = (byte) (data.length >> 8);
			frame[2] = (byte) data.length;
			System.arraycopy(data, 0, frame, 3, data.length);
			out.write(frame);
			out.flush();
			DataInputStream reply = new DataInputStream(in);
			if (reply.readUnsignedByte() != cmd)
				return ERR_COMMUNICATION;
			int code = reply.readInt();
			byte[] answer = new byte[reply.readUnsignedShort()];
			reply.readFully(answer);
			if (resp != null)
				System.arraycopy(answer, 0, resp, 0, Math.min(answer.length, resp.length));
			return code;
		} catch (IOException e) {
			return ERR_COMMUNICATION;
		}
	}
}
