/*
 * Stand-in for the ACS reader SDK's Reader (com.acs.smartcard), the members AcrReader calls: a CCID
 * reader over UsbManager.openDevice, claimInterface and bulk transfers (sdkio.UsbLink, sdkio.Ccid).
 * Slot states given to the listener: 0 unknown, 1 card absent, 2 card present. Failures throw
 * IllegalArgumentException (open, protocol) or IllegalStateException (the reader's answer).
 */
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Arrays;

import sdkio.Ccid;
import sdkio.UsbLink;

public class Reader {
	public interface OnStateChangeListener {
		void onStateChange(int slotNum, int prevState, int currState);
	}

	private final UsbManager manager;
	private UsbDevice device;
	private UsbLink link;
	private Ccid ccid;
	private int[] states = {};
	private byte[] atr;
	private OnStateChangeListener listener;

	public Reader(UsbManager manager) {
		this.manager = manager;
	}

	public boolean isOpened() {
		return link != null;
	}

	public void open(UsbDevice device) {
		link = device == null ? null : UsbLink.open(manager, device);
		if (link == null)
			throw new IllegalArgumentException("Cannot open " + device);
		this.device = device;
		ccid = new Ccid(link.in, link.out, (slot, present) -> {
			int prevState = states[slot];
			states[slot] = present ? 2 : 1;
			if (listener != null)
				listener.onStateChange(slot, prevState, states[slot]);
		});
		states = new int[ccid.slots()];
	}

	public void close() {
		link.close();
		link = null;
	}

	public int getNumSlots() {
		return states.length;
	}

	public String getReaderName() {
		return device == null ? null : device.getProductName();
	}

	/** action 0 powers the card down (null), 1 / 2 (cold / warm reset) power it up: its ATR. */
	public byte[] power(int slotNum, int action) {
		try {
			if (action == 0) {
				ccid.powerOff(slotNum);
				return null;
			}
			return atr = ccid.powerOn(slotNum);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * preferredProtocols: 1 T=0, 2 T=1. T=1 when preferred and the ATR offers it (TD1), else T=0;
	 * the protocol set, as such a flag.
	 */
	public int setProtocol(int slotNum, int preferredProtocols) {
		int td1 = atr != null && atr.length > 2 && (atr[1] & 0x80) != 0 ? 2 + Integer.bitCount(atr[1] & 0x70) : 0;
		int protocol = (preferredProtocols & 2) != 0 && td1 > 0 && td1 < atr.length && (atr[td1] & 0x0F) == 1 ? 1 : 0;
		if ((preferredProtocols & 1 << protocol) == 0)
			throw new IllegalArgumentException("Protocol not supported");
		try {
			return 1 << ccid.setParameters(slotNum, protocol);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The response's length in recvBuffer. */
	public int transmit(int slotNum, byte[] sendBuffer, int sendBufferLength, byte[] recvBuffer, int recvBufferLength) {
		byte[] response;
		try {
			response = ccid.xfr(slotNum, Arrays.copyOf(sendBuffer, sendBufferLength));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		if (response.length > recvBufferLength)
			throw new IllegalArgumentException("Receive buffer too small");
		System.arraycopy(response, 0, recvBuffer, 0, response.length);
		return response.length;
	}

	public void setOnStateChangeListener(OnStateChangeListener listener) {
		this.listener = listener;
	}
}
