/*
 * Drives a smart card reader over a pair of byte streams. Each public operation first checks the
 * Setup license state, then packs its arguments into a framed command. It passes that frame to one
 * shared send-and-receive routine, which writes it, polls the input stream under a timeout and
 * unpacks the reply. Byte-array methods return the reply payload or null and leave the outcome in
 * returnCode, so callers read iGetReturnCode after a null. The timeout uses a static timer and a
 * static volatile stop flag, so every instance shares them, and each call overwrites returnCode
 * and the timer fields.
 */
package com.nornevik.api;

import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SmartCard {

    private Setup gSetup = null;

    private InputStream inSt = null;
    private OutputStream outSt = null;

    private static final String TAG = "Acme Devices SmartCard ";
    boolean Gssc;
    boolean Gpsc;
    boolean changed;

    /**
     * Public outcome codes. The methods below also use bare codes: -1 for success, and -2, -3, -4,
     * -30, -32 and -35 for failures, set where each case is detected.
     */
    public static final int SMARTCARD_PRESENT = -0x15;
    public static final int SMARTCARD_NOT_PRESENT = -0x16;
    public static final int SMARTCARD_READER_ERROR = -0x17;
    public static final int SMARTCARD_MALFUNCTION = -0x18;

    /**
     * iSendRecvCommand1 sets SMARTCARD_ERROR_BYTES for an error reply with unrecognised bytes and
     * SMARTCARD_NO_DATA for a success reply with no payload. The write-style methods set
     * SMARTCARD_EXCESS_DATA when the data exceeds 248 bytes.
     */
    public static final int SMARTCARD_ERROR_BYTES = -0x19;
    public static final int SMARTCARD_NO_DATA = -0x1A;
    public static final int SMARTCARD_EXCESS_DATA = -0x1B;

    /**
     * Frame delimiters and the two mode bytes; makeCommand writes them, and iSendRecvCommand1
     * checks the first two reply bytes against STX and the mode that was sent.
     */
    private static byte STX = (byte) 0x8A;
    private static byte ETX = (byte) 0x04;
    private static byte PriSmartCardMode = (byte) 0x93;
    private static byte SecSmartCardMode = (byte) 0x94;

    /**
     * Static, so one timer reference is shared by all instances; startTimer replaces it and
     * cancelTimer discards it.
     */
    private static Timer timer;
    private TimerTask task;

    /**
     * Timeouts in milliseconds: 6000 for power-up, 3500 for every other command.
     */
    private final static long ltimeOut3500 = 3500;
    private final static long ltimeOut6000 = 6000;

    /**
     * Raised by the timeout task or stopReadData and polled by both wait loops in
     * iSendRecvCommand1. It is volatile so the timer thread's write is seen by the polling thread.
     */
    private static volatile boolean toWaitSmartcardStopRecv = false;

    /**
     * Outcome of the last operation, with -1 meaning success. iGetCardStatus returns its codes
     * directly and leaves this untouched on its early returns.
     */
    private int returnCode = 0;

    /**
     * Command bytes that makeCommand places third in each frame.
     */
    private static byte PowerUp = (byte) 0x01;
    private static byte PowerDown = (byte) 0x02;
    private static byte CardStatus = (byte) 0x03;
    private static byte SendRecvApdu = (byte) 0x04;

    private static byte CreateEF = (byte) 0x05;
    private static byte DeleteEF = (byte) 0x06;
    private static byte SelectEF_DF = (byte) 0x07;

    private static byte ReadBinary = (byte) 0x08;
    private static byte WriteBinary = (byte) 0x09;
    private static byte UpdateBinary = (byte) 0x0A;
    private static byte EraseBinary = (byte) 0x0B;

    private static byte CreateRecord = (byte) 0x0C;
    private static byte WriteRecord = (byte) 0x0D;
    private static byte ReadRecord = (byte) 0x0E;
    private static byte AppendRecord = (byte) 0x0F;
    private static byte UpdateRecord = (byte) 0x10;

    /**
     * Selects PriSmartCardMode or SecSmartCardMode for outgoing frames and for the reply check;
     * nothing in this class changes it from true.
     */
    private boolean primarySelected = true;

    /**
     * Rejects null arguments, then probes both streams with flush and available. A broken stream
     * therefore fails here, wrapped with the cause text, rather than on the first command.
     */
    public SmartCard(Setup gSetup, OutputStream outSt, InputStream inSt) throws Exception {
        super();
        if (gSetup == null || outSt == null || inSt == null) {
            throw new Exception("Null Parameters");
        }
        try {
            outSt.flush();

            inSt.available();
        } catch (Exception e) {
            throw new Exception("Invalid Streams\n" + e);
        }
        this.inSt = inSt;
        this.outSt = outSt;
        this.gSetup = gSetup;
        Gpsc = true;
        changed = true;
        Gssc = false;
    }

    /**
     * Returns -1 (pass) when the license is FULL_VERSION or DEMO_MODE, and -30 otherwise. Every
     * public method aborts with the returned code unless it is -1.
     */
    private synchronized int iDoSmartCardVerification() {
        Setup.Logd(TAG, "iDoSmartCardVerification");

        if (gSetup.getCurrLicense() != Setup.LicnseTypes.FULL_VERSION) {
            if (gSetup.getCurrLicense() != Setup.LicnseTypes.DEMO_MODE) {
                return -30;
            }
        }
        return -1;
    }

    // Frame: STX, mode, command, length (low byte, high byte), data, ETX
    private byte[] makeCommand(byte cmdType, byte[] cmdData) {

        // Any exception while building is printed and becomes a null return; writing that null
        // frame then throws inside iSendRecvCommand1, which reports -2.
        try {
            ByteBuffer cmdBuffer = new ByteBuffer();

            cmdBuffer.appendByte(STX);
            if (primarySelected == true) {
                cmdBuffer.appendByte(PriSmartCardMode);
            } else {
                cmdBuffer.appendByte(SecSmartCardMode);
            }
            cmdBuffer.appendByte(cmdType);

            // A null payload gives length 0, so the frame is just the six fixed bytes: STX, mode,
            // command, 00, 00, ETX.
            int len = 0;
            if (cmdData != null) {
                len = cmdData.length;
            }

            // The length goes little-endian in two bytes, so at most 65535 payload bytes fit; for
            // 300 bytes, len_0 is 0x2C and len_1 is 0x01.
            byte len_0 = (byte) (0xFF & (len));
            byte len_1 = (byte) (0xFF & (len >> 8));

            cmdBuffer.appendByte(len_0);
            cmdBuffer.appendByte(len_1);

            if (len > 0) {
                cmdBuffer.appendBytes(cmdData);
            }

            cmdBuffer.appendByte(ETX);

            byte[] cmdFinal = cmdBuffer.getBuffer();

            return cmdFinal;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs one request-reply exchange. It clears stale input, writes the frame, waits up to
     * lTimeout for the first byte, reads the six-byte header, reads the rest under a fresh
     * timeout, then decodes the status byte. It returns the payload on success or for unrecognised
     * error bytes and null otherwise, with returnCode set; -4 means a timeout.
     */
    private byte[] iSendRecvCommand1(byte[] bCommand, long lTimeout) {
        byte[] bRespBytes = new byte[300];

        // Cleared before each exchange so a timeout left from an earlier call cannot end this one
        // at once.
        toWaitSmartcardStopRecv = false;

        try {
            outSt.flush();
            // Discards bytes already waiting so an old reply is not taken for this command's
            // reply.
            inSt.skip(inSt.available());

            Setup.Logd(TAG, "Command Sent: " + HexString.bufferToHex(bCommand));

            outSt.write(bCommand);

            SystemClock.sleep(20);

            startTimer(lTimeout);

            Setup.Logd(TAG, "Response Length : " + inSt.available());

            // Polls every 20 ms until at least one byte is available; only the timer thread
            // raising the stop flag ends the wait early, giving -4.
            do {
                Setup.Logd(TAG, "Waiting for data " + inSt.available());
                if (toWaitSmartcardStopRecv == true) {
                    cancelTimer();
                    returnCode = -4;
                    return null;
                }

                SystemClock.sleep(20);

            } while (inSt.available() <= 0);

            // Stops the first timeout once data has started to arrive, so it cannot fire during
            // the header read.
            cancelTimer();

            // The header is STX, mode, a third byte, the status, then the payload length as low
            // and high byte. It is read with blocking single-byte reads and is null on end of
            // stream.
            byte[] bInitialBytes = iReadNoofBytes(6, inSt);

            if (bInitialBytes == null) {
                returnCode = -2;
                return null;
            }

            Setup.Logd(TAG, "Initial Response : " + HexString.bufferToHex(bInitialBytes));

            ByteBuffer buffer = new ByteBuffer();

            buffer.appendBytes(bInitialBytes);

            // rev counts the bytes still due after the header, the payload plus ETX. Example: l =
            // 0x05 and h = 0x00 give rev = 6, so the full reply is 12 bytes with the payload at
            // indexes 6 to 10.
            int l = bInitialBytes[4] & 0xFF;
            int h = bInitialBytes[5] & 0xFF;

            // remaining payload plus the trailing ETX
            int rev = h * 256 + l + 1;

            int read1 = 0;

            Setup.Logd(TAG, ">>Expected Data rev : " + rev);

            // A new timeout guards the body read.
            startTimer(lTimeout);
            while (read1 < rev) {
                if (toWaitSmartcardStopRecv == true) {
                    cancelTimer();
                    returnCode = -4;
                    return null;
                }
                SystemClock.sleep(20);

                Setup.Logd(TAG, "Inputstream available data : " + inSt.available());

                // Each pass takes whatever is available, capped at 250 bytes, and skips the pass
                // when nothing has arrived yet. Because read may return fewer bytes than asked, x
                // is what gets counted and appended.
                int readnow = inSt.available();
                if (readnow > 250) {
                    readnow = 250;
                }
                if (readnow == 0) {
                    continue;
                }

                byte[] data = new byte[readnow];

                int x = inSt.read(data);
                if (x < readnow) {
                    readnow = x;
                }

                read1 += readnow;
                Setup.Logd(TAG, ">>Data Read :\n" + HexString.bufferToHex(data));
                Setup.Logd(TAG, "X: " + x + ", read1: " + read1 + ", readnow: " + readnow + ", rexp: " + rev);

                buffer.appendBytes(data, readnow);
            }
            cancelTimer();
            bRespBytes = buffer.getBuffer();
            if (bRespBytes != null) {
                Setup.Logd(TAG, ">>>>> Final Data Read :\n" + HexString.bufferToHex(bRespBytes));
            }

            // The reply must start with STX and the same mode byte that was sent; otherwise it is
            // rejected with -2.
            if (primarySelected == true) {
                if (bRespBytes[0] != STX || bRespBytes[1] != PriSmartCardMode) {
                    Setup.Logd(TAG, "Invalid Mode Pri Smart Card Mode");
                    returnCode = -2;
                    return null;
                }
            } else {
                if (bRespBytes[0] != STX || bRespBytes[1] != SecSmartCardMode) {
                    Setup.Logd(TAG, "Invalid Mode Sec Smart Card Mode");
                    returnCode = -2;
                    return null;
                }
            }

            // Status byte: 0x80 is success (-1), 0x60 is no data (-35), 0x40 is an error reply
            // decoded below, and anything else gives -2.
            if (bRespBytes[3] == ((byte) 0x80)) {
                returnCode = -1;
            } else if (bRespBytes[3] == ((byte) 0x60)) {
                Setup.Logd(TAG, "No Data recived");
                returnCode = -35;
                return null;
            } else if (bRespBytes[3] == ((byte) 0x40)) {

            } else {
                Setup.Logd(TAG, "Invalid Status byte ");
                returnCode = -2;
                return null;
            }

            // The length is re-read from the assembled buffer; it equals the header value already
            // used for rev.
            l = bRespBytes[4] & 0xFF;
            h = bRespBytes[5] & 0xFF;

            int iRespActualLen = h * 256 + l;

            // A success with zero payload reports SMARTCARD_NO_DATA instead of an empty array;
            // iPowerDown maps that case back to -1.
            if (bRespBytes[3] == ((byte) 0x80)) {
                if (iRespActualLen == 0) {
                    Setup.Logd(TAG, "No Data recived even at 0x80");
                    returnCode = SMARTCARD_NO_DATA;
                    return null;
                }

                Setup.Logd(TAG, "Actual Final Response : " + HexString.bufferToHex(bRespBytes, 6, iRespActualLen));

                // Copies the payload out from index 6, dropping the header and the trailing ETX.
                byte[] bRespBuffer = new byte[iRespActualLen];
                System.arraycopy(bRespBytes, 6, bRespBuffer, 0, iRespActualLen);

                return bRespBuffer;
            } else if (bRespBytes[3] == ((byte) 0x40)) {

                if (iRespActualLen == 0 && bRespBytes[3] == ((byte) 0x40)) {
                    Setup.Logd(TAG, "Failure 40 and No Data Received");
                    returnCode = -2;
                    return null;
                }
                byte[] bRespBuffer = new byte[iRespActualLen];
                Setup.Logd(TAG, "Actual Err Response : " + HexString.bufferToHex(bRespBytes, 6, iRespActualLen));

                System.arraycopy(bRespBytes, 6, bRespBuffer, 0, iRespActualLen);

                // A one-byte error payload maps to a card state: 0xC0 or 0x00 is not present, 0x80
                // is malfunction, and 0x01 is present. These return null with the code in
                // returnCode; any other payload is returned with SMARTCARD_ERROR_BYTES so the
                // caller can inspect it.
                if (iRespActualLen == 1 && bRespBytes[6] == (byte) 0xC0) {
                    Setup.Logd(TAG, "Response CO occoured: SMARTCARD_NOT_PRESENT");
                    returnCode = SMARTCARD_NOT_PRESENT;
                } else if (iRespActualLen == 1 && bRespBytes[6] == (byte) 0x80) {
                    Setup.Logd(TAG, "Response 80 occoured: SMARTCARD_MALFUNCTION");
                    returnCode = SMARTCARD_MALFUNCTION;
                } else if (iRespActualLen == 1 && bRespBytes[6] == (byte) 0x00) {
                    Setup.Logd(TAG, "Response 00 occoured: SMARTCARD_NOT_PRESENT");
                    returnCode = SMARTCARD_NOT_PRESENT;
                } else if (iRespActualLen == 1 && bRespBytes[6] == (byte) 0x01) {
                    Setup.Logd(TAG, "Response 01 occoured: SMARTCARD_PRESENT");
                    returnCode = SMARTCARD_PRESENT;
                } else if (iRespActualLen >= 1) {
                    Setup.Logd(TAG, "Response unknown error occoured: SMARTCARD_ERROR_BYTES received " + iRespActualLen);
                    returnCode = SMARTCARD_ERROR_BYTES;
                    return bRespBuffer;
                } else {
                    Setup.Logd(TAG, "Response unknown error occoured: SMARTCARD_READER_ERROR");
                    returnCode = SMARTCARD_READER_ERROR;
                }
                return null;
            }
            return null;
        } catch (Exception e) {
            Setup.Logd(TAG, "IO Exception Occcoured");
            e.printStackTrace();
            cancelTimer();
            returnCode = -2;
        }
        return null;
    }

    /**
     * Reads exactly iNoofBytes bytes, one blocking read at a time, while holding the stream's
     * monitor. Returns null on end of stream or any exception.
     */
    private byte[] iReadNoofBytes(int iNoofBytes, InputStream inSt) {
        Setup.Logd(TAG, "<<<<<<<<<< SC iReadNoofBytes : " + iNoofBytes);
        ByteBuffer buffer = new ByteBuffer();
        int count = 0;
        synchronized (inSt) {
            while (count < iNoofBytes) {
                try {
                    int rd = inSt.read();
                    if (rd < 0) {
                        return null;
                    }
                    buffer.appendByte((byte) rd);
                    count++;
                } catch (Exception e) {
                    Setup.Logd(TAG, "Exception is " + e);
                    return null;
                }
            }
        }
        byte[] res = buffer.getBuffer();

        // The loop only exits with a full buffer, so res is empty only when zero bytes were
        // requested.
        if (res.length == 0) {
            return null;
        }
        Setup.Logd(TAG, ">>>>>>>>>> SC Response  <" + iNoofBytes + "> " + HexString.bufferToHex(res));

        return res;
    }

    /**
     * Builds the one-shot task that startTimer schedules. When it fires on the timer thread, it
     * raises the stop flag the wait loops poll and cancels the timer.
     */
    private TimerTask timeOutTask() {
        TimerTask timer = new TimerTask() {
            public void run() {
                Setup.Logd(TAG, "<<<<<<<<<<<<<<<<Timeout Happened>>>>>>>>>>>>>>>");
                toWaitSmartcardStopRecv = true;
                cancelTimer();
            }
        };

        return timer;
    }

    /**
     * Ends any wait loop at its next poll, the same way a timeout does.
     */
    private void stopReadData() {
        toWaitSmartcardStopRecv = true;
        cancelTimer();
    }

    /**
     * Arms a new one-shot timeout and replaces the static timer reference. Exceptions are ignored,
     * in which case no timeout ends the wait.
     */
    private void startTimer(long lTimeout) {
        try {
            timer = new Timer();
            task = timeOutTask();
            Setup.Logd(TAG, "<<<<<<<<<<<<<<<<Timer Started " + lTimeout + ">>>>>>>>>>>>>>>");
            timer.schedule(task, lTimeout);
        } catch (Exception e) {

        }
    }

    /**
     * Cancels and drops the current timer. The exception is swallowed, so a second call, with
     * timer already null, does nothing.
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

    /**
     * Read this after a null from a byte-array method to learn why it failed.
     */
    public int iGetReturnCode() {
        return returnCode;
    }

    /**
     * Uses the longer 6000 ms timeout and returns the reply payload, or null with returnCode set.
     */
    public byte[] bPowerUp() {

        // An isDemoMode of false stops here with -30 before the license check and before anything
        // is sent.
        if (gSetup.isDemoMode() == false) {
            returnCode = -30;
            return null;
        }

        int tmp = iDoSmartCardVerification();
        if (tmp != -1) {
            returnCode = tmp;
            return null;
        }

        byte[] cmdFinal = makeCommand(PowerUp, null);
        byte[] bOutData = iSendRecvCommand1(cmdFinal, ltimeOut6000);

        return bOutData;
    }

    /**
     * Returns a status code rather than a payload. A one-byte reply of 1, 0 or 0x40 maps to
     * PRESENT, NOT_PRESENT or READER_ERROR, and other successful replies give -2. A failed
     * exchange returns returnCode, which may already hold PRESENT or NOT_PRESENT from a 0x40
     * status reply.
     */
    public int iGetCardStatus() {

        if (gSetup.isDemoMode() == false) {
            return -30;
        }

        int tmp = iDoSmartCardVerification();
        if (tmp != -1) {
            return tmp;
        }

        byte[] cmdFinal = makeCommand(CardStatus, null);
        byte[] bRespBuffer = iSendRecvCommand1(cmdFinal, ltimeOut3500);

        if (bRespBuffer == null) {
            return returnCode;
        }

        if (bRespBuffer.length == 1) {
            if (bRespBuffer[0] == 1) {
                return SMARTCARD_PRESENT;
            } else if (bRespBuffer[0] == 0) {
                return SMARTCARD_NOT_PRESENT;
            } else if (bRespBuffer[0] == 0x40) {
                return SMARTCARD_READER_ERROR;
            }
        }

        return -2;
    }

    /**
     * Returns -1 on success, including a success reply with no payload, which the exchange reports
     * as SMARTCARD_NO_DATA. Any other outcome is returned from returnCode.
     */
    public int iPowerDown() {
        if (gSetup.isDemoMode() == false) {
            returnCode = -30;
            return -30;
        }

        int tmp = iDoSmartCardVerification();
        if (tmp != -1) {
            returnCode = tmp;
            return tmp;
        }

        byte[] cmdFinal = makeCommand(PowerDown, null);
        byte[] bRespBuffer = iSendRecvCommand1(cmdFinal, ltimeOut3500);

        if (bRespBuffer == null) {
            if (returnCode == SMARTCARD_NO_DATA) {
                returnCode = -1;
                return -1;
            }
        }

        return returnCode;
    }

    /**
     * Sends a caller-built APDU as the frame payload and returns the card's reply bytes. It also
     * requires isFullMode, failing with -32, and a non-empty command, failing with -3.
     */
    public byte[] bSendReceiveApdu(byte[] bApduCommand) {
        if (gSetup.isDemoMode() == false) {
            returnCode = -30;
            return null;
        }

        if (gSetup.isFullMode() == false) {
            returnCode = -32;
            return null;
        }

        int tmp = iDoSmartCardVerification();
        if (tmp != -1) {
            returnCode = tmp;
            return null;
        }

        if (bApduCommand == null || bApduCommand.length == 0) {
            returnCode = -3;
            return null;
        }

        byte[] cmdFinal = makeCommand(SendRecvApdu, bApduCommand);
        byte[] bRespData = iSendRecvCommand1(cmdFinal, ltimeOut3500);

        return bRespData;
    }

    /**
     * The payload is the two size bytes followed by the two file ID bytes, four bytes in all; any
     * other array length gives -3.
     */
    public byte[] bCreateFile(byte[] bSizeofFile, byte[] bFileId) {
        if (gSetup.isDemoMode() == false) {
            returnCode = -30;
            return null;
        }

        if (gSetup.isFullMode() == false) {
            returnCode = -32;
            return null;
        }

        int tmp = iDoSmartCardVerification();
        if (tmp != -1) {
            returnCode = tmp;
            return null;
        }

        if (bSizeofFile == null || bFileId == null || bSizeofFile.length != 2 || bFileId.length != 2) {
            returnCode = -3;
            return null;
        }
        ByteBuffer buf = new ByteBuffer();

        buf.appendBytes(bSizeofFile);
        buf.appendBytes(bFileId);

        byte[] cmdIntermediate = buf.getBuffer();

        byte[] cmdFinal = makeCommand(CreateEF, cmdIntermediate);

        byte[] bRespData = iSendRecvCommand1(cmdFinal, ltimeOut3500);

        return bRespData;
    }

    /**
     * The payload is just the two-byte file ID; any other length gives -3.
     */
    public byte[] bDeleteFile(byte[] bFileId) {
        if (gSetup.isDemoMode() == false) {
            returnCode = -30;
            return null;
        }

        if (gSetup.isFullMode() == false) {
            returnCode = -32;
            return null;
        }

        int tmp = iDoSmartCardVerification();
        if (tmp != -1) {
            returnCode = tmp;
            return null;
        }

        if (bFileId == null || bFileId.length != 2) {
            returnCode = -3;
            return null;
        }
        ByteBuffer buf = new ByteBuffer();

        buf.appendBytes(bFileId);

        byte[] cmdIntermediate = buf.getBuffer();

        byte[] cmdFinal = makeCommand(DeleteEF, cmdIntermediate);

        byte[] bRespData = iSendRecvCommand1(cmdFinal, ltimeOut3500);

        return bRespData;
    }

    /**
     * Same payload rule as bDeleteFile, sent as SelectEF_DF.
     */
    public byte[] bSelectFile(byte[] bFileId) {
        if (gSetup.isDemoMode() == false) {
            returnCode = -30;
            return null;
        }

        if (gSetup.isFullMode() == false) {
            returnCode = -32;
            return null;
        }

        int tmp = iDoSmartCardVerification();
        if (tmp != -1) {
            returnCode = tmp;
            return null;
        }

        if (bFileId == null || bFileId.length != 2) {
            returnCode = -3;
            return null;
        }
        ByteBuffer buf = new ByteBuffer();

        buf.appendBytes(bFileId);

        byte[] cmdIntermediate = buf.getBuffer();

        byte[] cmdFinal = makeCommand(SelectEF_DF, cmdIntermediate);

        byte[] bRespData = iSendRecvCommand1(cmdFinal, ltimeOut3500);

        return bRespData;
    }

    /**
     * The payload is P1, P2 and Le, three bytes passed through without range checks.
     */
    public byte[] bReadBinary(byte bP1, byte bP2, byte bLe) {
        if (gSetup.isDemoMode() == false) {
            returnCode = -30;
            return null;
        }

        if (gSetup.isFullMode() == false) {
            returnCode = -32;
            return null;
        }

        int tmp = iDoSmartCardVerification();
        if (tmp != -1) {
            returnCode = tmp;
            return null;
        }

        ByteBuffer buf = new ByteBuffer();

        buf.appendByte(bP1);
        buf.appendByte(bP2);
        buf.appendByte(bLe);

        byte[] cmdIntermediate = buf.getBuffer();

        byte[] cmdFinal = makeCommand(ReadBinary, cmdIntermediate);

        byte[] bRespData = iSendRecvCommand1(cmdFinal, ltimeOut3500);

        return bRespData;
    }

    /**
     * The payload is a one-byte length followed by the data, with no P1 or P2.
     */
    public byte[] bWriteBinary(byte[] bData) {
        if (gSetup.isDemoMode() == false) {
            returnCode = -30;
            return null;
        }

        if (gSetup.isFullMode() == false) {
            returnCode = -32;
            return null;
        }

        int tmp = iDoSmartCardVerification();
        if (tmp != -1) {
            returnCode = tmp;
            return null;
        }

        if (bData == null || bData.length == 0) {
            returnCode = -3;
            return null;
        }

        // 248 is the largest data length accepted; above it, SMARTCARD_EXCESS_DATA is set and
        // nothing is sent.
        if (bData.length > 248) {
            returnCode = SMARTCARD_EXCESS_DATA;
            return null;
        }

        ByteBuffer buf = new ByteBuffer();
        // After the 248 check the length always fits one byte, so the mask never truncates; 200
        // bytes gives 0xC8.
        byte bLe = (byte) (0xFF & (bData.length));

        buf.appendByte(bLe);

        buf.appendBytes(bData);

        byte[] cmdIntermediate = buf.getBuffer();

        byte[] cmdFinal = makeCommand(WriteBinary, cmdIntermediate);

        byte[] bRespData = iSendRecvCommand1(cmdFinal, ltimeOut3500);

        return bRespData;
    }

    /**
     * The payload is P1, P2, a length byte, then the data; with 248 data bytes it is 251 bytes.
     */
    public byte[] bUpdateBinary(byte bP1, byte bP2, byte[] bData) {
        if (gSetup.isDemoMode() == false) {
            returnCode = -30;
            return null;
        }

        if (gSetup.isFullMode() == false) {
            returnCode = -32;
            return null;
        }

        int tmp = iDoSmartCardVerification();
        if (tmp != -1) {
            returnCode = tmp;
            return null;
        }

        if (bData == null || bData.length == 0) {
            returnCode = -3;
            return null;
        }

        if (bData.length > 248) {
            returnCode = SMARTCARD_EXCESS_DATA;
            return null;
        }

        ByteBuffer buf = new ByteBuffer();
        byte bLe = (byte) (0xFF & (bData.length));

        buf.appendByte(bP1);
        buf.appendByte(bP2);
        buf.appendByte(bLe);

        buf.appendBytes(bData);

        byte[] cmdIntermediate = buf.getBuffer();

        byte[] cmdFinal = makeCommand(UpdateBinary, cmdIntermediate);

        byte[] bRespData = iSendRecvCommand1(cmdFinal, ltimeOut3500);

        return bRespData;
    }

    /**
     * Always sends P1, P2, a count byte and the two bDataLen bytes. The count is 0 only when P1,
     * P2 and both length bytes are zero, and 2 otherwise.
     */
    public byte[] bEraseBinary(byte bP1, byte bP2, byte[] bDataLen) {
        if (gSetup.isDemoMode() == false) {
            returnCode = -30;
            return null;
        }

        if (gSetup.isFullMode() == false) {
            returnCode = -32;
            return null;
        }

        int tmp = iDoSmartCardVerification();
        if (tmp != -1) {
            returnCode = tmp;
            return null;
        }

        if (bDataLen == null || bDataLen.length != 2) {
            returnCode = -3;
            return null;
        }

        ByteBuffer buf = new ByteBuffer();

        if (bP1 == 0 && bP2 == 0 && bDataLen[0] == 0 && bDataLen[1] == 0) {
            buf.appendByte(bP1);
            buf.appendByte(bP2);
            buf.appendByte((byte) 0);

            buf.appendBytes(bDataLen);
        } else {
            buf.appendByte(bP1);
            buf.appendByte(bP2);
            buf.appendByte((byte) 2);

            buf.appendBytes(bDataLen);
        }

        byte[] cmdIntermediate = buf.getBuffer();

        byte[] cmdFinal = makeCommand(EraseBinary, cmdIntermediate);

        byte[] bRespData = iSendRecvCommand1(cmdFinal, ltimeOut3500);

        return bRespData;
    }

    /**
     * The payload is the two record-size bytes, the record count, then the two file ID bytes, five
     * bytes in all.
     */
    public byte[] bCreateRecord(byte[] bRecordSize, byte bNoofRecords, byte[] bFileID) {
        if (gSetup.isDemoMode() == false) {
            returnCode = -30;
            return null;
        }

        if (gSetup.isFullMode() == false) {
            returnCode = -32;
            return null;
        }

        int tmp = iDoSmartCardVerification();
        if (tmp != -1) {
            returnCode = tmp;
            return null;
        }

        if (bRecordSize == null || bFileID == null || bRecordSize.length != 2 || bFileID.length != 2) {
            returnCode = -3;
            return null;
        }

        ByteBuffer buf = new ByteBuffer();

        buf.appendBytes(bRecordSize);
        buf.appendByte(bNoofRecords);
        buf.appendBytes(bFileID);

        byte[] cmdIntermediate = buf.getBuffer();

        byte[] cmdFinal = makeCommand(CreateRecord, cmdIntermediate);

        byte[] bRespData = iSendRecvCommand1(cmdFinal, ltimeOut3500);

        return bRespData;
    }

    /**
     * Same framing and limits as bUpdateBinary, sent as WriteRecord.
     */
    public byte[] bWriteRecord(byte bP1, byte bP2, byte[] bData) {
        if (gSetup.isDemoMode() == false) {
            returnCode = -30;
            return null;
        }

        if (gSetup.isFullMode() == false) {
            returnCode = -32;
            return null;
        }

        int tmp = iDoSmartCardVerification();
        if (tmp != -1) {
            returnCode = tmp;
            return null;
        }

        if (bData == null || bData.length == 0) {
            returnCode = -3;
            return null;
        }

        if (bData.length > 248) {
            returnCode = SMARTCARD_EXCESS_DATA;
            return null;
        }
        ByteBuffer buf = new ByteBuffer();
        byte bLe = (byte) (0xFF & (bData.length));

        buf.appendByte(bP1);
        buf.appendByte(bP2);
        buf.appendByte(bLe);
        buf.appendBytes(bData);
        byte[] cmdIntermediate = buf.getBuffer();

        byte[] cmdFinal = makeCommand(WriteRecord, cmdIntermediate);

        byte[] bRespData = iSendRecvCommand1(cmdFinal, ltimeOut3500);

        return bRespData;
    }

    /**
     * Same three-byte payload as bReadBinary, sent as ReadRecord.
     */
    public byte[] bReadRecord(byte bP1, byte bP2, byte bLe) {
        if (gSetup.isDemoMode() == false) {
            returnCode = -30;
            return null;
        }

        if (gSetup.isFullMode() == false) {
            returnCode = -32;
            return null;
        }

        int tmp = iDoSmartCardVerification();
        if (tmp != -1) {
            returnCode = tmp;
            return null;
        }

        ByteBuffer buf = new ByteBuffer();

        buf.appendByte(bP1);
        buf.appendByte(bP2);
        buf.appendByte(bLe);

        byte[] cmdIntermediate = buf.getBuffer();

        byte[] cmdFinal = makeCommand(ReadRecord, cmdIntermediate);

        byte[] bRespData = iSendRecvCommand1(cmdFinal, ltimeOut3500);

        return bRespData;
    }

    /**
     * Same framing and limits as bWriteBinary, a length byte then the data, sent as AppendRecord.
     */
    public byte[] bAppendRecord(byte[] bData) {
        if (gSetup.isDemoMode() == false) {
            returnCode = -30;
            return null;
        }
        if (gSetup.isFullMode() == false) {
            returnCode = -32;
            return null;
        }
        int tmp = iDoSmartCardVerification();
        if (tmp != -1) {
            returnCode = tmp;
            return null;
        }
        if (bData == null || bData.length == 0) {
            returnCode = -3;
            return null;
        }
        if (bData.length > 248) {
            returnCode = SMARTCARD_EXCESS_DATA;
            return null;
        }
        ByteBuffer buf = new ByteBuffer();
        byte bLe = (byte) (0xFF & (bData.length));

        buf.appendByte(bLe);
        buf.appendBytes(bData);
        byte[] cmdIntermediate = buf.getBuffer();

        byte[] cmdFinal = makeCommand(AppendRecord, cmdIntermediate);

        byte[] bRespData = iSendRecvCommand1(cmdFinal, ltimeOut3500);

        return bRespData;
    }

    /**
     * Same framing and limits as bUpdateBinary, sent as UpdateRecord.
     */
    public byte[] bUpdateRecord(byte bP1, byte bP2, byte[] bData) {
        if (gSetup.isDemoMode() == false) {
            returnCode = -30;
            return null;
        }

        if (gSetup.isFullMode() == false) {
            returnCode = -32;
            return null;
        }

        int tmp = iDoSmartCardVerification();
        if (tmp != -1) {
            returnCode = tmp;
            return null;
        }

        if (bData == null || bData.length == 0) {
            returnCode = -3;
            return null;
        }

        if (bData.length > 248) {
            returnCode = SMARTCARD_EXCESS_DATA;
            return null;
        }

        ByteBuffer buf = new ByteBuffer();
        byte bLe = (byte) (0xFF & (bData.length));

        buf.appendByte(bP1);
        buf.appendByte(bP2);
        buf.appendByte(bLe);
        buf.appendBytes(bData);
        byte[] cmdIntermediate = buf.getBuffer();

        byte[] cmdFinal = makeCommand(UpdateRecord, cmdIntermediate);

        byte[] bRespData = iSendRecvCommand1(cmdFinal, ltimeOut3500);

        return bRespData;
    }
}
