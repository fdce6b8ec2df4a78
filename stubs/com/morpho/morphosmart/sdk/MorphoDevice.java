/*
 * Stand-in for the MorphoSmart SDK's MorphoDevice (com.morpho.morphosmart.sdk), the members MorphoFP
 * calls: finds the Morpho sensors (vendor 0x225D) in the UsbManager that USBManager holds, names
 * them by serial number, opens one (sdkio.UsbLink) and has it capture a finger and match templates.
 * Frames both ways: command (host) or status (sensor), length (2, LE), data. Codes: 0 done,
 * -1 failure, -8 no match, -19 capture timeout.
 */
package com.morpho.morphosmart.sdk;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.morpho.android.usb.USBManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import sdkio.UsbLink;

public class MorphoDevice {
	private static final int CAPTURE = 1, MATCH = 2, ERROR = -1;
	private final List<UsbDevice> sensors = new ArrayList<>();
	private UsbLink link;

	public int initUsbDevicesNameEnum(CustomInteger count) {
		UsbManager manager = USBManager.getInstance().getUsbManager();
		sensors.clear();
		if (manager == null)
			return ERROR;
		for (UsbDevice device : manager.getDeviceList().values())
			if (device.getVendorId() == 0x225D)
				sensors.add(device);
		count.value = sensors.size();
		return 0;
	}

	public String getUsbDeviceName(int index) {
		return sensors.get(index).getSerialNumber();
	}

	public int openUsbDevice(String sensorName, int timeout) {
		closeDevice();
		for (UsbDevice device : sensors)
			if (sensorName.equals(device.getSerialNumber()))
				link = UsbLink.open(USBManager.getInstance().getUsbManager(), device);
		return link == null ? ERROR : 0;
	}

	/** Before API 21 only, by a file descriptor, which this stand-in has no way to use. */
	public int openUsbDeviceFD(int bus, int address, int fd, int timeout) {
		return ERROR;
	}

	public int closeDevice() {
		if (link != null)
			link.close();
		link = null;
		return 0;
	}

	/** One frame to the sensor; its answer (status, data), or null when the link fails. */
	private ByteBuffer call(int command, byte[] data) {
		if (link == null)
			return null;
		try {
			link.out.write(ByteBuffer.allocate(3 + data.length).order(ByteOrder.LITTLE_ENDIAN)
					.put((byte) command).putShort((short) data.length).put(data).array());
			DataInputStream in = new DataInputStream(link.in);
			byte[] answer = new byte[3];
			in.readFully(answer);
			answer = ByteBuffer.allocate(3 + (answer[1] & 0xFF | (answer[2] & 0xFF) << 8)).put(answer).array();
			in.readFully(answer, 3, answer.length - 3);
			return ByteBuffer.wrap(answer).order(ByteOrder.LITTLE_ENDIAN);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Waits up to timeout seconds for a finger; its template into templateList, and its image too
	 * with full image retrieving on. The other settings are the sensor's defaults here.
	 */
	public int capture(int timeout, int acquisitionThreshold, int advancedSecurityLevelsRequired, int fingerNumber,
			TemplateType templateType, TemplateFVPType templateFVPType, int maxSizeTemplate, EnrollmentType enrollType,
			LatentDetection latentDetection, Coder coderChoice, int detectModeChoice, CompressionAlgorithm compressAlgo,
			int compressRate, TemplateList templateList, int callbackCmd, Object callback) {
		ByteBuffer answer = call(CAPTURE, new byte[] {(byte) timeout, (byte) (templateList.fullImage ? 1 : 0)});
		if (answer == null || answer.get(0) != 0)
			return answer == null ? ERROR : answer.get(0);
		answer.position(3);
		Template template = new Template();
		template.setData(new byte[answer.getShort()]);
		answer.get(template.data);
		template.setTemplateType(templateType);
		templateList.putTemplate(template);
		if (answer.hasRemaining()) {
			int columns = answer.getShort(), rows = answer.getShort();
			byte[] image = new byte[columns * rows];
			answer.get(image);
			templateList.images.add(new MorphoImage(columns, rows, image));
		}
		return 0;
	}

	/** The sensor matches: 0 when a template of searchList is one of referenceList, -8 when not. */
	public int verifyMatch(int far, TemplateList searchList, TemplateList referenceList, CustomInteger matchingScore) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(searchList.templates.size());
		for (List<Template> list : List.of(searchList.templates, referenceList.templates))
			for (Template template : list) {
				data.write(template.data.length);
				data.write(template.data.length >> 8);
				data.write(template.data, 0, template.data.length);
			}
		ByteBuffer answer = call(MATCH, data.toByteArray());
		return answer == null ? ERROR : answer.get(0);
	}
}
