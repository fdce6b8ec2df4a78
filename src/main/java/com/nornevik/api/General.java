/*
 * Sends framed commands to a printer over a pair of byte streams and turns its replies into int
 * status codes or strings. Each public command first checks the Setup mode and license.
 * makeCommand then builds a frame, and one of the send/receive methods writes it, waits for input
 * under a 15-second Timer that raises a volatile flag, and parses the reply. A return of -1 means
 * success, -2 a bad or failed reply and -4 a timeout. The string-returning methods leave their
 * status in returnCode for iGetReturnCode and their parsed text in sDevName or sFirmName.
 */
package com.nornevik.api;

import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class General {

	private static final String TAG = "Printer ";

	public static final int IMPROPER_VOLTAGE = -11;
	public static final int NO_DATA = -12;

	private static byte STX = (byte) 0x8A;
	private static byte ETX = (byte) 0x04;
	private static byte PrinterMode = (byte) 0x92;
	private static byte Diagnostic = (byte) 0x01;
	private static byte GetFirmwareNumber = (byte) 0x10;
	private static byte ResetDevice = (byte) 0x11;
	private static byte IdentityCmd = (byte) 0x12;
	private static byte BatteryStatus = (byte) 0x13;
	private static byte GetSerialNumber = (byte) 0x14;

	/**
	 * Milliseconds before the timeout task fires; startTimer schedules every timer with this
	 * value.
	 */
	private long timeOut = 15000;
	/**
	 * Each General instance has its own timer and flag.
	 */
	private Timer timer = null;
	private TimerTask task;
	/**
	 * Written by the Timer thread and polled by the sending thread, hence volatile; each exchange
	 * clears it before it sends.
	 */
	private volatile boolean toWaitPrinterStopRecv = false;
	/**
	 * Status of the last sGetSerialNumber or sGetFirmwareNumber call, -1 on success, read through
	 * iGetReturnCode.
	 */
	private int returnCode = 0;

	Setup gSetup = null;
	InputStream inSt = null;
	OutputStream outSt = null;

	/**
	 * Filled from a serial-number reply and returned by sGetSerialNumber; it is reset to empty
	 * before each parse.
	 */
	private String sDevName ="";
	private String sFirmName="";


	/**
	 * Probes both streams with flush and available before keeping them; an exception from either
	 * probe is rethrown as "Invalid Streams", and any null argument gives "Null Parameters".
	 */
	public General(Setup setupObj, OutputStream oStr, InputStream iStr) throws Exception {

		if (setupObj != null && oStr != null && iStr != null) {

			try {

				oStr.flush();
				iStr.available();
			} catch (Exception e) {
				throw new Exception("Invalid Streams\n" + e);
			}

			inSt = iStr;
			outSt = oStr;
			gSetup = setupObj;

		} else {
			throw new Exception("Null Parameters");
		}
	}
	
	/**
	 * Returns -1, the pass value the callers test for, when the license is FULL_VERSION or
	 * DEMO_MODE, and -30 for any other license.
	 */
	private synchronized int iDoPrnVerification(){

		Setup.Logd(TAG, "iDoPrnVerification");
		if (gSetup.getCurrLicense() == Setup.LicnseTypes.FULL_VERSION) {
			return -1;
		}
		if (gSetup.getCurrLicense() == Setup.LicnseTypes.DEMO_MODE) {
			return -1;
		}
		return -30;
	}
	private void vDoDelay(){
		
		 try 
		 {
				SystemClock.sleep(2000);
				 
			} catch (Exception e) {
			}
	}
	/**
	 * Maps the status byte of a reply: 0x80 gives -1, 0x60 gives -35 and 0x50 gives
	 * IMPROPER_VOLTAGE, each of the last two after a 2-second pause, and any other byte gives -2.
	 */
	private int iVerifyRetCode(byte bRespRecv){
		
		Setup.Logd(TAG, "iVerifyRetCode " + bRespRecv);
		
		if (bRespRecv == (byte) 0x80) {

			return -1;
			
		} else if (bRespRecv == (byte) 0x60) {

			vDoDelay();
			
			return -35;
			
		} else if (bRespRecv == (byte) 0x50) {

			vDoDelay();
			
			return IMPROPER_VOLTAGE;
			
		} else
			return -2;
	}

	/**
	 * Reads exactly iNoofBytes single bytes under a lock on the stream, blocking on each read; an
	 * exception from read gives null, as does an empty buffer.
	 */
	private byte[] iReadNoofBytes(int iNoofBytes, InputStream iStr) {

		Setup.Logd(TAG, "<<<<<<<<<<  iReadNoofBytes : " + iNoofBytes);
		byte rd = 0;
		int count = 0;
		ByteBuffer buff = new ByteBuffer();
		byte[] res = null;

		synchronized (iStr) {
			while (count < iNoofBytes) {
				try {

					rd = (byte) iStr.read(); 

					buff.appendByte(rd);
					count++;

				} catch (Exception e) {
					Setup.Logd(TAG, "Exception is " +e);
					return null;
				}
			}
		}

		res = buff.getBuffer();
		if (res.length == 0) {
			return null;
		}
		Setup.Logd(TAG,
				">>>>>>>>>>  Response  <" + iNoofBytes + "> "
						+ HexString.bufferToHex(res));
		Setup.Logd(TAG,
				"Response: " + HexString.bufferToHex(res));
		return res;
	}

	/**
	 * Frame layout is STX, PrinterMode, the command byte, the data length as two bytes low byte
	 * first, the data, then ETX. With null data the frame is six bytes with both length bytes
	 * zero; 300 data bytes (0x012C) give length bytes 0x2C then 0x01, and a length above 65535
	 * loses its high bits.
	 */
	private byte[] makeCommand(byte cmdType, byte[] cmdData) {

		try {
			byte[] cmdFinal = null;
			ByteBuffer cmdBuffer = new ByteBuffer();
			cmdBuffer.appendByte(STX);
			cmdBuffer.appendByte(PrinterMode);
			cmdBuffer.appendByte(cmdType);
			int len = 0;
			byte len_0 = 0;
			byte len_1 = 0;
			if (cmdData != null) {
				len = cmdData.length;
			}

			len_0 = (byte) (0xFF & len);
			len_1 = (byte) (0xFF & (len >> 8));

			cmdBuffer.appendByte(len_0);
			cmdBuffer.appendByte(len_1);

			if (len > 0) {
				cmdBuffer.appendBytes(cmdData);
			}
			cmdBuffer.appendByte(ETX);

			cmdFinal = cmdBuffer.getBuffer();
			return cmdFinal;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Clears stale input with skip(available) so the reply read later belongs to this command,
	 * writes the frame, and polls every 100 ms until input appears or the timeout flag is set
	 * (-4). It then reads a fixed 7-byte reply, requires bytes 0 and 1 to echo STX and
	 * PrinterMode, and maps byte 3 through iVerifyRetCode; anything else, or any exception, gives
	 * -2.
	 */
	private int iSendRecvCommand(byte[] bCommand) {
		byte[] bRespBytes = new byte[15];
		
		toWaitPrinterStopRecv = false;
		
		try {

			outSt.flush();
			
			inSt.skip(inSt.available());
			
			String str = HexString.bufferToHex(bCommand);
			
			Setup.Logd(TAG, str);

			outSt.write(bCommand);
			
			SystemClock.sleep(100);
			
			// Started after the 100 ms pause, so the timeout comes about 15.1 seconds after the
			// write.
			startTimer();
			
			Setup.Logd(TAG, "Response Length : " + inSt.available());
			
			while (true) {
				
				if (toWaitPrinterStopRecv) {
					cancelTimer();
					return -4;
				}
				
				SystemClock.sleep(100);
				
				if(inSt.available() > 0){
					break;
				}
			}
			cancelTimer();
			
			bRespBytes = iReadNoofBytes(7, inSt);
			
			if( bRespBytes == null)
			{
				return -2 ;
			}
			
			Setup.Logd(TAG, "Response : " + HexString.bufferToHex(bRespBytes));

			if (bRespBytes[0] == STX && bRespBytes[1] == PrinterMode) {
				int iRet = iVerifyRetCode(bRespBytes[3]);
				return iRet;
			}
			else {
				return -2;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}

	};

	/**
	 * Same exchange as iSendRecvCommand, but it polls every 200 ms; a null from iReadNoofBytes
	 * leads to an exception that is caught and returns -2.
	 */
	private int iSendRecvCommandFast(byte[] bCommand) {

		byte[] bRespBytes = new byte[15];
		toWaitPrinterStopRecv = false;

		try {

			outSt.flush();

			inSt.skip(inSt.available());

			outSt.write(bCommand);

			SystemClock.sleep(100);

			startTimer();
			while (true) {
				if (toWaitPrinterStopRecv) {
					cancelTimer();
					return -4;
				}
				SystemClock.sleep(200);
				if (inSt.available() > 0) {
					break;
				}
			}
			cancelTimer();
			Setup.Logd(TAG, "Response Length : " + inSt.available());
			bRespBytes = iReadNoofBytes(7, inSt);
			SystemClock.sleep(25);
			Setup.Logd(TAG, "Response : " + HexString.bufferToHex(bRespBytes));

			if (bRespBytes[0] == STX && bRespBytes[1] == PrinterMode) {

				int iRet = iVerifyRetCode(bRespBytes[3]);
				return iRet;

			} else {
				return -2;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}

	};

	/*****
	 * 
	 * iCmdType-1 -> Battery Status iCmdType-2 -> Peripherals Status
	 * iCmdType-3 -> Serial Number iCmdType-4 -> Firmware Number
	 */

	private int iSendRecvCommand1(byte[] bCommand, int iExpLen, int iCmdType) {
		// Waits a full second after writing, then takes whatever one read returns, up to 20 bytes,
		// so iResLen is the reply length that each command type checks.
		byte[] bRespBytes = new byte[20];
		int iResLen = 0;
		toWaitPrinterStopRecv = false;
		try {

			outSt.flush();

			inSt.skip(inSt.available());

			outSt.write(bCommand);

			SystemClock.sleep(1000);

			startTimer();

			Setup.Logd(TAG, "Response Length : " + inSt.available());

			while (true) {

				if (toWaitPrinterStopRecv) {
					cancelTimer();
					return -4;
				}
				SystemClock.sleep(100);

				if (inSt.available() > 0) {

					break;
				}
			}

			cancelTimer();

			iResLen = inSt.read(bRespBytes);

			Setup.Logd(TAG,
					"Response : " + HexString.bufferToHex(bRespBytes, 0, iResLen));

			if (iCmdType == 1) {
				int val = 0;

				// Battery level is built from decimal digits in the low nibbles from byte 3 on. A
				// 7-byte reply carries two digits, e.g. 0x37 0x35 gives 7*10+5 = 75; an 8-byte
				// reply carries three, e.g. 0x31 0x30 0x30 gives 100. iExpLen is not consulted
				// here.
				if (iResLen == 7) {

					int h = 0x0F & bRespBytes[3];
					int l = 0x0F & bRespBytes[4];

					val = (h * 10) + l;

				} else if (iResLen == 8) {

					int h1 = 0x0F & bRespBytes[3];
					int h = 0x0F & bRespBytes[4];
					int l = 0x0F & bRespBytes[5];

					val = (h1 * 100) + (h * 10) + l;

				} else {
					return -2;
				}
				Setup.Logd(TAG, "Ret : " + val);
				return val;

			} else if (iCmdType == 2) {

				if (iResLen != iExpLen) {
					Setup.Logd(TAG, "Improper Response Length");
					return -2;
				}
				// Read unsigned, so the result is 0 to 255 and never collides with the negative
				// status codes.
				int peri = (0xFF & bRespBytes[4]);
				return peri;
			}

			else if (iCmdType == 3) {
				// Cleared first so that a failed reply leaves sDevName empty; the expected 17
				// bytes are 3 header bytes, 13 text bytes and one more byte.
				sDevName ="";
				byte[] slNo = new byte[13];

				if (iResLen != iExpLen) {
					Setup.Logd(TAG, "Improper Response Length");
					return -2;
				}

				System.arraycopy(bRespBytes, 3, slNo, 0, 13);
				// Decoded with the platform default charset.
				String slno = new String(slNo);
				Setup.Logd(TAG,"Serial Number is : " + slno);
				sDevName = slno;
				return -1;
			}

			else if (iCmdType == 4) {
				// As for the serial number: the expected 13 bytes are 3 header bytes, 9 text bytes
				// and one more byte, and the field is cleared before the length check.
				sFirmName="";
				byte[] bFirmNo = new byte[9];

				if (iResLen != iExpLen) {
					Setup.Logd(TAG, "Improper Response Length");
					return -2;
				}

				System.arraycopy(bRespBytes, 3, bFirmNo, 0, 9);
				String	sFrmNo = new String(bFirmNo);
				Setup.Logd(TAG, "Serial Number is : "+sFrmNo);
				sFirmName = sFrmNo;
				return -1;
			}

			return -2;

		} catch (Exception e) {
			Setup.Logd(TAG, "        EXCEPTION OCCOURED "+ e);
			e.printStackTrace();
			return -2;
		}
	};

	/**
	 * Runs on the Timer's own thread; it raises the flag the polling loops check and cancels its
	 * timer.
	 */
	private TimerTask timeOutTask() {
		TimerTask timer = new TimerTask() {
			public void run() {
				Setup.Logd(TAG, "<<<<<<<<<<<<<<<<Timeout Happened>>>>>>>>>>>>>>>");
				toWaitPrinterStopRecv = true;
				cancelTimer();
			}
		};
		return timer;
	}

	private void startTimer() {
		try {

			timer = new Timer();
			task = timeOutTask();
			Setup.Logd(TAG, "<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");
			timer.schedule(task, timeOut);

		} catch (Exception e) {
		}
	}

	/**
	 * In the timeout case this runs twice, once from the task and once from the sender after it
	 * sees the flag; the second call finds timer already null, and the catch absorbs the resulting
	 * NullPointerException.
	 */
	private void cancelTimer() {
		try {
			timer.cancel();
			task = null;
			timer = null;
			Setup.Logd(TAG, "<<<<<<<<<<<<<<<<Timer canceled>>>>>>>>>>>>>>>");

		} catch (Exception e) {
		}
	}

	public int iDiagnostics() {
		// Checks run in order: not in demo mode gives -30, then the license check.
		if (!gSetup.isDemoMode()) {
			return -30;
		}
		

		int tmp = iDoPrnVerification();
		Setup.Logd(TAG, "iDoPrnVerification Res: " + tmp);
		if (tmp != -1) {
			return tmp;
		}

		// Diagnostic carries no data, so the frame is six bytes, and the reply goes through the
		// fixed 7-byte status path.
		byte[] cmdFinal = makeCommand(Diagnostic, null);
		String str = HexString.bufferToHex(cmdFinal);
		Setup.Logd(TAG, str);
		int iRet = iSendRecvCommand(cmdFinal);
		return iRet;
	}

	/**
	 * Checks run in order: not in demo mode gives -30, not in full mode gives -32, then the
	 * license. The same order is used in the methods below.
	 */
	public int iResetDevice() {
		
		if (!gSetup.isDemoMode()) {
			return -30;
		}
		if (!gSetup.isFullMode()) {
			return -32;
		}
		int tmp = iDoPrnVerification();
		Setup.Logd(TAG, "iDoPrnVerification Res: " + tmp);
		if (tmp != -1) {
			return tmp;
		}

		byte[] cmdFinal = makeCommand(ResetDevice, null);
		String str = HexString.bufferToHex(cmdFinal);
		Setup.Logd(TAG, str);

		int iRet = iSendRecvCommand(cmdFinal);
		return iRet;
	}

	public int iIdentifyPeripherals() {
		if (!gSetup.isDemoMode()) {
			return -30;
		}
		if (!gSetup.isFullMode()) {
			return -32;
		}

		int tmp = iDoPrnVerification();
		Setup.Logd(TAG, "iDoPrnVerification Res: " + tmp);
		if (tmp != -1) {
			return tmp;
		}

		byte[] cmdFinal = makeCommand(IdentityCmd, null);
		String str = HexString.bufferToHex(cmdFinal);
		Setup.Logd(TAG, str);

		// The peripheral query expects a 6-byte reply and returns the peripheral byte, 0 to 255,
		// instead of -1 on success.
		int iRet = iSendRecvCommand1(cmdFinal, 6, 2);
		return iRet;
	}

	public int iGetBatteryStatus() {
		if (!gSetup.isDemoMode()) {
			return -30;
		}
		if (!gSetup.isFullMode()) {
			return -32;
		}

		int tmp = iDoPrnVerification();
		Setup.Logd(TAG, "iDoPrnVerification Res: " + tmp);
		if (tmp != -1) {
			return tmp;
		}

		byte[] cmdFinal = makeCommand(BatteryStatus, null);
		String str = HexString.bufferToHex(cmdFinal);
		Setup.Logd(TAG, str);

		// Returns the battery level parsed from digits, or a negative code; the parser uses the
		// reply length itself rather than the 7 passed in.
		int iRet = iSendRecvCommand1(cmdFinal, 7, 1);
		return iRet;
	}

	/**
	 * Returns the text or null; the reason for a null is left in returnCode, so callers read
	 * iGetReturnCode after a null.
	 */
	public String sGetSerialNumber() {
		if (!gSetup.isDemoMode()) {
			returnCode = -30;
			return null;
		}
		if (!gSetup.isFullMode()) {
			returnCode = -32;
			return null;
		}

		int tmp = iDoPrnVerification();
		Setup.Logd(TAG, "iDoPrnVerification Res: " + tmp);
		if (tmp != -1) {
			returnCode = tmp;
			return null;
		}

		byte[] cmdFinal = makeCommand(GetSerialNumber, null);
		String str = HexString.bufferToHex(cmdFinal);
		Setup.Logd(TAG, str);

		int iRet = iSendRecvCommand1(cmdFinal, 17, 3);
		if (iRet == -1) {
			returnCode = -1;
			return sDevName;
		} else {
			returnCode = iRet;
			return null;
		}
	}

	/**
	 * Same contract as sGetSerialNumber, with a 13-byte reply and the text taken from sFirmName.
	 */
	public String sGetFirmwareNumber() {
		if (!gSetup.isDemoMode()) {
			returnCode= -30;
			return null;
		}
		if (!gSetup.isFullMode()) {
			returnCode = -32;
			return null;
		}

		int tmp = iDoPrnVerification();
		Setup.Logd(TAG, "iDoPrnVerification Res: " + tmp);
		if (tmp != -1) {
			returnCode = tmp;
			return null;
		}

		byte[] cmdFinal = makeCommand(GetFirmwareNumber, null);
		String str = HexString.bufferToHex(cmdFinal);
		Setup.Logd(TAG, str);

		int iRet = iSendRecvCommand1(cmdFinal, 13, 4);
		if (iRet == -1) {
			returnCode = -1;
			return sFirmName;
		} else {
			returnCode = iRet;
			return null;
		}

	}

	/**
	 * Holds -1 after a successful string fetch, otherwise the last failure code; the int-returning
	 * methods leave it unchanged.
	 */
	public int iGetReturnCode() {
		return returnCode;
	}

}
