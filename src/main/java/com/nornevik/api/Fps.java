/*
 * Drives a fingerprint scanner over a pair of byte streams: each public call checks the license
 * state held by Setup, builds a command frame, writes it, and polls the input stream until a
 * length-prefixed response arrives. Before every command a flush phase runs a helper thread that
 * reads and discards stray input for about 200 ms, so leftovers from an earlier exchange are not
 * taken as the new response header. Waiting is bounded by a java.util.Timer whose task sets the
 * static volatile flag toWaitFpsStopRecv, which the read loops poll instead of blocking. In
 * asynchronous mode the code first consumes 5-byte finger-position packets, stored in
 * glbFingerPosition for iGetAsyncData, before the final response. Results go back as arrays or
 * codes, and every path records its outcome in the static returnCode read through iGetReturnCode,
 * where -1 means success.
 */
package com.nornevik.api;

import android.os.Environment;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/*Prowess Fps Related Implementation*/
public class Fps
{

    private static final String TAG = "Lilly Prowess  FPS ";

    /**
     * When true, bCaptureImage1 creates a text file in the external storage root and copies every
     * raw byte of the exchange into it; while false no file is opened and every write or close on
     * the file stream is skipped by the same flag test.
     */
    private static boolean bl_DEBUG_FpsDataToFile = false; //for testing
    static int attempt = 0;
    /**
     * Outcome of the most recent call, shared by every instance because it is static: -1 success,
     * -2 general failure, -3 rejected argument, -4 serial-number timeout, -30 or -32 from the
     * license gates, -35 when a response status byte is 0x60, or one of the negative constants
     * below.
     */
    private static int returnCode = -2;
    private OutputStream outSt;
    private InputStream inSt;
    /**
     * Error codes returned by iVerifyReturnCode for specific device error bytes, all except
     * INCONSISTENT_DATA, which the read loops set directly when a timer expires or when more body
     * bytes arrive than the header announced.
     */
    public final static int MORE_INPUT_PARAMETERS = -6;
    public final static int FINGER_DETECTION_TIMEOUT = -7;
    public final static int COMMAND_CANCELED = -8;
    public final static int FINGER_USED_TWICE = -9;
    public final static int COMMAND_USED_WHILE_BIOMETRIC_PROCESS = -10;
    public final static int COMMAND_USED_WHILE_ANOTHER_COMMAND_RUNNING = -11;
    public final static int CRYPTOGRAPHIC_ERROR = -12;
    public final static int OPERATION_NOT_SUPPORTED = -13;
    public final static int FALSE_FINGER_DETECTION = -14;
    public final static int SCANNER_IS_WET = -15;
    public final static int FALSE_FINGER_DETECTED = -16;
    public final static int SCANNER_IS_MOIST = -17;
    public final static int AUTHENTICATION_FAILED = -18;
    public final static int INCONSISTENT_DATA = -19;
    public final static int REFERANCE_MINUTIAE_INVALID = -20;

    /**
     * Template codes placed in capture commands: byte 2 of ENROLL_TEMPL for template capture and
     * byte 7 of ENROLL_IMAGE for image capture. The verify commands use the separate TEMP_ codes
     * below for the same Template values, so the two tables must be kept apart when adding a
     * format.
     */
    private static final byte bISO_19794_02_FMC_COMPACT = 1;
    private static final byte bPK_COMP_V2 = 2;
    private static final byte bPK_MAT = 3;
    private static final byte bANSI = 4;
    private static final byte bISO_19794_02_FMC_NORMAL = 5;
    private static final byte bISO_19794_02_FMR = 6;
    private static final byte bMINEX_A = 7;
    private static final byte bPK_MAT_NORM = 8;
    private static final byte bPK_COMP_NORM = 9;

    /**
     * Template codes placed in verify command bodies, chosen through VERIFY_TEMP for the
     * single-template path and VERIFY_MATCH for the other two verify paths; only the selected
     * value is copied into the body, the holder arrays themselves are never sent.
     */
    private static final byte TEMP_ISO_19794_02_FMC_COMPACT = 108;
    private static final byte TEMP_PK_COMP_V2 = 0;
    private static final byte TEMP_PK_MAT = 2;
    private static final byte TEMP_ANSI = 65;
    private static final byte TEMP_ISO_19794_02_FMC_NORM = 109;
    private static final byte TEMP_ISO_19794_02_FMR = 110;
    private static final byte TEMP_MINEX_A = 111;
    private static final byte TEMP_PK_MAT_NORM = 3;
    private static final byte TEMP_PK_COMP_NORM = 1;

    /**
     * License state source; the public methods ask it whether the call is allowed before touching
     * the streams, and iDoFpsVerification reads its current license type.
     */
    private Setup gSetup;

    /**
     * Junk-flush machinery: junktimer fires junktask once after junktimeOut milliseconds to end
     * the AvailabilityJunkThread held in checkJunkDataIsAvailabe. toWaitForJunkAvailability is the
     * stop flag that both the thread and vFlushJunkData poll, volatile so a write from the timer
     * thread is seen by both.
     */
    private Timer junktimer;
    private TimerTask junktask;
    private long junktimeOut = 200;
    private static volatile boolean toWaitForJunkAvailability = false;
    private AvailabilityJunkThread checkJunkDataIsAvailabe;

    /**
     * Response-timeout machinery shared by all instances: timer holds the running java.util.Timer,
     * timeOut the last delay for logging, and toWaitFpsStopRecv turns true when the delay elapses.
     * Each start replaces the timer reference, so only the latest Timer can be cancelled through
     * cancelTimer.
     */
    private static Timer timer;
    /**
     * Fixed 3000 ms: used alone as the idle limit while a response body streams in, and added to
     * the caller's seconds for the wait on the first response bytes.
     */
    private static final long long_TIME_OUT = 3000;
    private TimerTask task;
    private static volatile long timeOut = 0;
    private static volatile boolean toWaitFpsStopRecv = false;

    /**
     * Capture-template frame; bytes 0-1 and the final 0x04 match what makeCommand produces, byte 3
     * gives a body length of 3, and bFPsCaptureTemplate2 fills byte 2 with the template code,
     * bytes 5-6 with the timeout low byte first and byte 7 with the async flag. Static, so every
     * instance writes into the same array.
     */
    private static byte[] ENROLL_TEMPL = {(byte) 0x8a, (byte) 0x91, 0, 0x03, 0, 0, 0, 0, 4};
    /**
     * Capture-image frame laid out like makeCommand output with type 0x0c and a five-byte body:
     * bytes 5-6 timeout low byte first, byte 7 template code, byte 8 image format, byte 9 async
     * flag. bCaptureImage1 and bCaptureImage2 overwrite all of these before each send.
     */
    private static byte[] ENROLL_IMAGE = {(byte) 0x8a, (byte) 0x91, 0x0c, 5, 0, 0, 0, 0, 0, 0, 4};
    /**
     * Scratch holders for the template code chosen in the verify paths; only the indexed byte is
     * ever read back into the command body.
     */
    private static byte[] VERIFY_TEMP = new byte[5];
    private static byte[] VERIFY_MATCH = new byte[2];

    /**
     * Latest finger-position constant from the async packet stream; volatile so iGetAsyncData
     * returns the value most recently written by a capture or verify loop. Every capture and
     * verify resets it to NO_FINGER_DETECTED before flushing.
     */
    private volatile int glbFingerPosition = NO_FINGER_DETECTED;
    /**
     * Values returned by iGetAsyncData; setAsyncFingerPosition maps device bytes 0x00-0x08, 0x40
     * and 0x80 onto 30-40.
     */
    public final static int NO_FINGER_DETECTED = 30;
    public final static int MOVE_FINGER_UP = 31;
    public final static int MOVE_FINGER_DOWN = 32;
    public final static int MOVE_FINGER_LEFT = 33;
    public final static int MOVE_FINGER_RIGHT = 34;
    public final static int PRESS_HARDER = 35;
    public final static int FINGER_ON_SAME_PLACE = 36;
    public final static int REMOVE_FINGER = 37;
    public final static int AQUISITION_COMPLETE = 38;
    public final static int FINGER_POOR_QUALITY = 39;
    public final static int FINGER_OK = 40;

    /**
     * Template bytes extracted from the last image capture, handed out by bGetImageTemplate. Each
     * image capture assigns a new empty buffer before sending, so a capture that fails before the
     * template section is parsed leaves nothing from an earlier capture behind.
     */
    ByteBuffer glbImageTemplateBuf = new ByteBuffer();

    /**
     * Image encodings for bCaptureImage1, sent in byte 8 of ENROLL_IMAGE as 0x3c for COMPRESSED,
     * 0x2c for UNCOMPRESSED and 0x9c for WSQ. UNCOMPRESSED also changes the response layout,
     * widening both the header and the image length field to four length bytes.
     */
    public enum ImageData
    {

        WSQ, COMPRESSED, UNCOMPRESSED
    }

    /**
     * Template formats a caller can request; each value is translated to a b-prefixed code for
     * capture and a TEMP_-prefixed code for verification.
     */
    public enum Template
    {

        ISO_19794_02_FMC_COMPACT, PK_COMP_V2, PK_MAT, ANSI, ISO_19794_02_FMC_NORMAL, ISO_19794_02_FMR, MINEX_A, PK_MAT_NORM, PK_COMP_NORM
    }

    /**
     * Builds the one-shot task that ends a flush: it interrupts and drops the junk-reading thread
     * and raises toWaitForJunkAvailability, which both stops the thread's loop and releases the
     * wait in vFlushJunkData. Passing null to setUncaughtExceptionHandler removes any explicit
     * handler so an escaping exception goes to the thread group.
     */
    private TimerTask timeOutJunkTask()
    {
        TimerTask timer = new TimerTask()
        {
            @Override
            public void run()
            {
                Setup.Logd(TAG, "Timer Task to interrupt thread.........");
                checkJunkDataIsAvailabe.setUncaughtExceptionHandler(null);
                checkJunkDataIsAvailabe.interrupt();
                checkJunkDataIsAvailabe = null;
                toWaitForJunkAvailability = true;
            }
        };
        return timer;
    }

    /**
     * Starts a flush: launches a fresh AvailabilityJunkThread and schedules the task from
     * timeOutJunkTask to fire after junktimeOut, 200 ms. Any exception here is recorded only as -2
     * in returnCode.
     */
    private void startJunkTimer()
    {
        try
        {
            Setup.Logd(TAG, "Start Junk Timer.........");
            checkJunkDataIsAvailabe = new AvailabilityJunkThread();
            checkJunkDataIsAvailabe.start();
            junktimer = new Timer();
            junktask = timeOutJunkTask();
            junktimer.schedule(junktask, junktimeOut);
        } catch (Exception e)
        {
            returnCode = -2;
        }
    }

    /**
     * Ends a flush: raises the stop flag so the junk thread's loop exits, interrupts the thread if
     * still referenced, and cancels the flush Timer. The fields are cleared so the next
     * startJunkTimer begins from new objects; any exception only sets returnCode to -2.
     */
    private void cancelJunkTimer()
    {
        try
        {
            toWaitForJunkAvailability = true;
            Setup.Logd(TAG, "Cancel Junk Timer.........");
            if (checkJunkDataIsAvailabe != null)
                checkJunkDataIsAvailabe.interrupt();
            checkJunkDataIsAvailabe = null;
            junktimer.cancel();
            junktask = null;
            junktimer = null;
            checkJunkDataIsAvailabe = null;
        } catch (Exception e)
        {
            returnCode = -2;
        }
    }

    /**
     * Discards stray input before a command: clears the stop flag, starts the reader thread and
     * its 200 ms timer, then polls every 50 ms until the flag turns true. Together with the 500 ms
     * pause here and the 350 ms pause callers add, every command starts at least about one second
     * after it is called.
     */
    private void vFlushJunkData()
    {
        try
        {
            Setup.Logd(TAG, "FlushJunkData");
            // Must be cleared before the thread starts; a leftover true from the previous flush
            // would end both the thread's loop and the wait below immediately, and no input would
            // be drained.
            toWaitForJunkAvailability = false;
            startJunkTimer();
            do
            {
                Setup.Logd(TAG, "Waiting for Junk......!");
                SystemClock.sleep(50);
            } while (!toWaitForJunkAvailability);

            cancelJunkTimer();
            cancelJunkTimer();

            Setup.Logd(TAG, "Just a sleep......!");
            // Gives the junk thread, which rechecks the flag between 40 ms sleeps, time to leave
            // its loop before the caller writes a new command and starts reading the same stream;
            // without the pause the thread could still swallow the first response bytes.
            SystemClock.sleep(500);

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the response-timeout task: when it fires it sets toWaitFpsStopRecv, which every
     * polling loop checks, and cancels the shared Timer so its thread does not linger.
     */
    private TimerTask timeOutTask()
    {
        TimerTask timer = new TimerTask()
        {
            @Override
            public void run()
            {
                Setup.Logi(TAG, " ### <<<<< <<<< " + timeOut + " Timeout Happened >>>> >>>>>");
                toWaitFpsStopRecv = true;
                cancelTimer();
            }
        };
        return timer;
    }

    /**
     * Arms the response timeout for lTimeOut milliseconds; callers clear toWaitFpsStopRecv first,
     * since a stale true would be read as an immediate timeout. sError only labels the log line,
     * and any exception is swallowed.
     */
    private void startTimer(long lTimeOut, String sError)
    {
        try
        {
            timer = new Timer();
            task = timeOutTask();
            timeOut = lTimeOut;
            Setup.Logi(TAG, " ### <<<<< <<<< " + sError + " Timer Started " + timeOut + " >>>> >>>>>");
            timer.schedule(task, lTimeOut);
        } catch (Exception e)
        {
        }
    }

    /**
     * Stops the running response Timer and clears the fields. Called by loops as soon as data
     * arrives and by the timeout task itself; when timer is already null the exception is
     * swallowed, so repeated calls do nothing further.
     */
    private void cancelTimer()
    {
        try
        {
            timer.cancel();
            task = null;
            timer = null;
            Setup.Logi(TAG, " ### <<<<< <<<< Timer Canceled >>>> >>>>>");
        } catch (Exception e)
        {
        }
    }

    //Constructer to enable Fps functionality
    public Fps(Setup setup, OutputStream outSt, InputStream inSt) throws Exception
    {
        // Rejects null arguments, then probes both streams with flush() and available() so that a
        // stream which throws on either fails here, wrapped as Invalid Streams, rather than on the
        // first command.
        if (setup == null || outSt == null || inSt == null)
        {
            throw new Exception("Null Parameters");
        }
        try
        {
            outSt.flush();
            inSt.available();
        } catch (Exception e)
        {
            throw new Exception("Invalid Streams\n" + e);
        }
        // The streams are kept for every later command; nothing in the class closes them, so their
        // lifetime belongs to the caller.
        this.inSt = inSt;
        this.outSt = outSt;
        this.gSetup = setup;
    }

    /**
     * *
     * Checks whether the current license (full version or demo mode) allows
     * the Fps functions.
     *
     * @return -1 if License is proper or valid, otherwise an error code
     */
    private synchronized int iDoFpsVerification()
    {
        // Returns -1 for FULL_VERSION or DEMO_MODE and -30 for any other license state, also
        // storing the result in returnCode, so a successful check resets returnCode to -1 before
        // the real work starts.
        Setup.Logd(TAG, "iDoFpsVerification");

        if (gSetup.getCurrLicense() == Setup.LicnseTypes.FULL_VERSION)
        {
            returnCode = -1;
            return -1;
        } else if (gSetup.getCurrLicense() == Setup.LicnseTypes.DEMO_MODE)
        {
            returnCode = -1;
            return -1;
        } else
        {
            returnCode = -30;
            return -30;
        }
    }

    /**
     * Returns the template captured along with the last image.
     *
     * @return captured template if SUCCESS otherwise null.
     */
    public byte[] bGetImageTemplate()
    {
        // Two gates come before the license check: isDemoMode() false gives -30 and isFullMode()
        // false gives -32, so both must return true for the call to proceed.
        if (!gSetup.isDemoMode())
        {
            returnCode = -30;
            return null;
        }

        if (!gSetup.isFullMode())
        {
            returnCode = -32;
            return null;
        }

        int tmp = iDoFpsVerification();
        if (tmp != -1)
        {
            returnCode = tmp;
            return null;
        }

        // Empty until an image capture reaches its template section; a capture that failed earlier
        // leaves length 0, and this null return does not touch returnCode.
        if (glbImageTemplateBuf == null)
        {
            return null;
        }
        if (glbImageTemplateBuf.length() == 0)
        {
            return null;
        }

        // The next image capture assigns a new ByteBuffer to the field rather than emptying this
        // one.
        return glbImageTemplateBuf.getBuffer();

    }

    /**
     * *
     * When capture call is set with enable async events, this method returns
     * fingerposition value.
     *
     * @return Finger position(30-40). Please check the finger position
     * constants on to what they mean.
     */
    public synchronized int iGetAsyncData()
    {
        // The demo and full-mode refusals return -30 or -32 directly without touching returnCode,
        // while iDoFpsVerification still records its own result there. Because capture methods are
        // not synchronized on this object, a caller can poll this while a capture runs and read
        // the latest position.
        Setup.Logd(TAG, "iGetAsyncData");

        if (!gSetup.isDemoMode())
        {
            return -30;
        }

        if (!gSetup.isFullMode())
        {
            return -32;
        }

        int tmp = iDoFpsVerification();
        if (tmp != -1)
        {
            return tmp;
        }

        return glbFingerPosition;
    }

    /**
     * *
     * Sets the finger position value
     *
     * @param pos : Byte value from Fps
     */
    private void setAsyncFingerPosition(byte pos)
    {
        // Starts from 0 so that a byte outside the listed cases leaves glbFingerPosition at 0,
        // outside the 30-40 range, rather than keeping the previous position.
        glbFingerPosition = 0;
        // Device byte to constant: 0x00-0x08 map in order onto 30-38, 0x40 onto
        // FINGER_POOR_QUALITY (39) and 0x80 onto FINGER_OK (40); for example a packet byte 0x03
        // yields MOVE_FINGER_LEFT (33).
        switch (pos)
        {
            case 0x0:
                glbFingerPosition = NO_FINGER_DETECTED;
                Setup.Logd(TAG, "setAsyncFingerPosition : NO_FINGER_DETECTED");
                break;
            case 0x01:
                glbFingerPosition = MOVE_FINGER_UP;
                Setup.Logd(TAG, "setAsyncFingerPosition : MOVE_FINGER_UP");
                break;
            case 0x02:
                glbFingerPosition = MOVE_FINGER_DOWN;
                Setup.Logd(TAG, "setAsyncFingerPosition : MOVE_FINGER_DOWN");
                break;
            case 0x03:
                glbFingerPosition = MOVE_FINGER_LEFT;
                Setup.Logd(TAG, "setAsyncFingerPosition : MOVE_FINGER_LEFT");
                break;
            case 0x04:
                glbFingerPosition = MOVE_FINGER_RIGHT;
                Setup.Logd(TAG, "setAsyncFingerPosition : MOVE_FINGER_RIGHT");
                break;
            case 0x05:
                glbFingerPosition = PRESS_HARDER;
                Setup.Logd(TAG, "setAsyncFingerPosition : PRESS_HARDER");
                break;
            case 0x06:
                glbFingerPosition = FINGER_ON_SAME_PLACE;
                Setup.Logd(TAG, "setAsyncFingerPosition : FINGER_ON_SAME_PLACE");
                break;
            case 0x07:
                glbFingerPosition = REMOVE_FINGER;
                Setup.Logd(TAG, "setAsyncFingerPosition : REMOVE_FINGER");
                break;
            case 0x08:
                glbFingerPosition = AQUISITION_COMPLETE;
                Setup.Logd(TAG, "setAsyncFingerPosition : AQUISITION_COMPLETE");
                break;
            case 0x40:
                glbFingerPosition = FINGER_POOR_QUALITY;
                Setup.Logd(TAG, "setAsyncFingerPosition : FINGER_POOR_QUALITY");
                break;
            // The cast is required because 0x80 is outside the signed byte range; without it the
            // case constant would not compile in a switch on a byte.
            case (byte) 0x80:
                glbFingerPosition = FINGER_OK;
                Setup.Logd(TAG, "setAsyncFingerPosition : FINGER_OK");
                break;

        }
    }

    /**
     * *
     * API is used to capture Fingerprint and return corresponding template
     * based on the parameters given.
     *
     * @param iTimeOut Used for time out.
     * @param bAsyncEvent - Used for async call.
     * @param eMinutiaeType : Used for template type (Refer template enum).
     * @return captured template if SUCCESS and null if FAILURE
     */
    public byte[] bCaptureTemplate(int iTimeOut, boolean bAsyncEvent, Template eMinutiaeType)
    {
        // Only the demo-mode gate and the license check apply here; unlike image capture there is
        // no isFullMode() check.
        if (!gSetup.isDemoMode())
        {
            returnCode = -30;
            return null;
        }

        int tmp = iDoFpsVerification();
        if (tmp != -1)
        {
            returnCode = tmp;
            return null;
        }

        // Uses the streams given to the constructor; the result and returnCode come from the
        // private capture routine.
        return bFPsCaptureTemplate2(eMinutiaeType, iTimeOut, bAsyncEvent, outSt, inSt);
    }

    /**
     * *
     * API is used to capture Fingerprint and return corresponding template
     * based on the parameters given.
     *
     * @param eTemplateformat : Used for template type (Refer template enum).
     * @param iTimeOut Used for time out.
     * @param bAsyncEvent - Used for async call.
     * @param outSt : Used for fps outputstream to do write operations.
     * @param inSt : Used for fps inputstream to do read operations.
     * @return captured template if SUCCESS and null if FAILURE
     */
    private byte[] bFPsCaptureTemplate2(Template eTemplateformat, int iTimeOut, boolean bAsyncEvent, OutputStream outSt, InputStream inSt)
    {
        Setup.Logd(TAG, "iFPsCaptureTemplate2");
        // bytebuff receives the 6-byte response header; buffer accumulates header plus body so the
        // payload can be cut out by fixed offsets at the end.
        byte[] bytebuff = new byte[6];
        ByteBuffer buffer = new ByteBuffer();

        // Writes the chosen capture code straight into the shared ENROLL_TEMPL array; the default
        // branch returns -3 before anything is flushed or sent.
        switch (eTemplateformat)
        {
            case ISO_19794_02_FMC_COMPACT:
                ENROLL_TEMPL[2] = bISO_19794_02_FMC_COMPACT;
                break;
            case PK_COMP_V2:
                ENROLL_TEMPL[2] = bPK_COMP_V2;
                break;
            case PK_MAT:
                ENROLL_TEMPL[2] = bPK_MAT;
                break;
            case ANSI:
                ENROLL_TEMPL[2] = bANSI;
                break;
            case ISO_19794_02_FMC_NORMAL:
                ENROLL_TEMPL[2] = bISO_19794_02_FMC_NORMAL;
                break;
            case ISO_19794_02_FMR:
                ENROLL_TEMPL[2] = bISO_19794_02_FMR;
                break;
            case MINEX_A:
                ENROLL_TEMPL[2] = bMINEX_A;
                break;
            case PK_MAT_NORM:
                ENROLL_TEMPL[2] = bPK_MAT_NORM;
                break;
            case PK_COMP_NORM:
                ENROLL_TEMPL[2] = bPK_COMP_NORM;
                break;
            default:
                returnCode = -3;
                return null;
        }

        // Timeout is whole seconds from 0 to 3600. Zero is sent as two zero bytes and makes the
        // Java side wait for the first response with no timer at all.
        if (iTimeOut < 0 || iTimeOut > 3600)
        {
            returnCode = -3;
            return null;
        }
        Setup.Logi(TAG, "######### Calling vFlushJunkData ");
        // Resets the finger position and drains stray input, then pauses 350 ms more; the flush
        // must finish before the skip and write below, since its reader thread consumes bytes from
        // the same stream.
        setAsyncFingerPosition((byte) (0x0));
        vFlushJunkData();
        Setup.Logi(TAG, "######### Called vFlushJunkData Sleep");
        SystemClock.sleep(350);
        Setup.Logi(TAG, "######### Called vFlushJunkData Sleep OVER.");

        try
        {

            if (bAsyncEvent)
            {
                ENROLL_TEMPL[7] = 1;
            } else
            {
                ENROLL_TEMPL[7] = 0;
            }
            // Timeout in seconds, low byte first: 300 becomes 0x2C at byte 5 and 0x01 at byte 6.
            // The upper limit 3600 is 0x0E10, so the value always fits.
            if (iTimeOut > 0)
            {
                ENROLL_TEMPL[5] = (byte) (iTimeOut & 0xFF);
                ENROLL_TEMPL[6] = (byte) ((iTimeOut >> 8) & 0xFF);
            } else
            {
                ENROLL_TEMPL[5] = 0;
                ENROLL_TEMPL[6] = 0;
            }

            // Discards whatever input is buffered at this moment so the next bytes read belong to
            // this command's response.
            outSt.flush();
            inSt.skip(inSt.available());
            Setup.Logd(TAG, "Enroll Template Cmd: " + HexString.bufferToHex(ENROLL_TEMPL));
            outSt.write(ENROLL_TEMPL);

            byte[] data;
            byte[] minData = new byte[6];

            // Synchronous mode: the code reads one 6-byte header whose bytes 4-5 give a body
            // length L, then waits for L + 1 further bytes.
            if (!bAsyncEvent)
            {
                Setup.Logd(TAG, "NON Asynchronous Execution......!");
                SystemClock.sleep(100);
                Setup.Logd(TAG, "Sync inputstream available 1: " + inSt.available());
                int avai = 0;                 //Waiting to get the data
                boolean blAsyncTimerStarted;
                // Overall wait for the first byte is 3000 ms plus the caller's seconds, for
                // example 10 s gives 13000 ms; with 0 no timer runs and the loop below waits until
                // input appears.
                if (iTimeOut == 0)
                {
                    blAsyncTimerStarted = false;
                    Setup.Logd(TAG, "Sync Waiting for input has been canceled due to infinite time Timer Not Started");
                } else
                {
                    toWaitFpsStopRecv = false;
                    blAsyncTimerStarted = true;
                    startTimer((long_TIME_OUT + (iTimeOut * 1000)), "Sync Tot i/p Wait");
                }
                // Polls every 100 ms until any byte is available; a timer expiry cancels the timer
                // and ends the call with INCONSISTENT_DATA (-19).
                do
                {
                    avai = inSt.available();
                    if (blAsyncTimerStarted && toWaitFpsStopRecv)
                    {
                        cancelTimer();
                        Setup.Loge(TAG, "Sync No Input data recived for long duration");
                        returnCode = INCONSISTENT_DATA;
                        return null;
                    }
                    SystemClock.sleep(100);
                    Setup.Logd(TAG, "Sync Waiting for input");
                } while (avai == 0);
                if (blAsyncTimerStarted)
                {
                    cancelTimer();
                }
                // One read of up to 6 bytes; the status and length are then taken from fixed
                // positions 3, 4 and 5.
                int result = inSt.read(bytebuff);
                buffer.appendBytes(bytebuff);
                Setup.Logd(TAG, "Sync Response data: " + HexString.bufferToHex(bytebuff, 0, result));

                // Body length is little-endian in bytes 4-5, plus one more byte: bytes 0x10 and
                // 0x02 give 16 + 2*256 = 528, so the loop waits for 529 bytes.
                int l = (bytebuff[4] & 0xFF);
                int h = (bytebuff[5] & 0xFF);
                int rev = l + (h * 256);
                int read = 0;
                rev = rev + 1;

                // Byte 3 is the status: 0x80 continues, 0x60 ends with -35, and 0x40 means an
                // error whose code sits at index 6 of the frame, so the rest of the input is
                // appended and that byte goes to iVerifyReturnCode; any other status gives -2.
                if (bytebuff[3] != (byte) 0x80)
                {
                    if (bytebuff[3] == (byte) 0x60)
                    {
                        returnCode = -35;
                        return null;
                    } else if (bytebuff[3] == 0x40)
                    {
                        ByteBuffer bufTemp = new ByteBuffer();
                        bufTemp.appendBytes(bytebuff);
                        if (inSt.available() > 0)
                        {
                            byte[] restData = new byte[inSt.available()];
                            inSt.read(restData);
                            bufTemp.appendBytes(restData);
                            byte[] bFinalData = bufTemp.getBuffer();
                            Setup.Logd(TAG, "Sync Complete Err Response data: " + HexString.bufferToHex(bFinalData));
                            // A frame shorter than 7 bytes has no error byte at index 6 to map, so
                            // the generic -2 is used.
                            if (bFinalData.length < 7)
                            {
                                returnCode = -2;
                                return null;
                            } else
                            {
                                returnCode = iVerifyReturnCode(bFinalData[6]);
                                return null;
                            }
                        } else
                        {
                            returnCode = -2;
                            return null;
                        }

                    } else
                    {
                        returnCode = -2;
                        return null;
                    }
                } else
                {
                    Setup.Logd(TAG, "Sync Response 80 Verified");
                }
                // Body phase: a 3000 ms idle timer runs only while no bytes are arriving; it is
                // cancelled on every chunk and re-armed on the next empty poll, so a slow but
                // steady transfer never times out.
                read = 0;
                toWaitFpsStopRecv = false;
                startTimer(long_TIME_OUT, "Template Data");
                boolean blTimerStarted = true;
                // Exits only on exact equality; reading past rev, possible because each chunk is
                // whatever is available, ends the call with INCONSISTENT_DATA.
                while (read != rev)
                {
                    if (read > rev)
                    {
                        returnCode = INCONSISTENT_DATA;
                        Setup.Loge(TAG, "=== Sync EXCESS INCONSISTENT DATA at Temp and Img Data");
                        Setup.Loge(TAG, "=== Sync Expected Data: " + rev + ", Received Data so far: " + read);
                        return null;
                    }
                    SystemClock.sleep(25);
                    int readnow = inSt.available();
                    Setup.Logd(TAG, "Sync inputstream available 2: " + readnow);
                    if (toWaitFpsStopRecv)
                    {
                        cancelTimer();
                        blTimerStarted = false;

                        returnCode = INCONSISTENT_DATA;
                        Setup.Loge(TAG, "=== Sync INCONSISTENT DATA at Temp and Img Data");
                        Setup.Loge(TAG, "=== Sync Expected Data: " + rev + ", Received Data so far: " + read);
                        return null;
                    }

                    // Chunk reads are capped at 8192 bytes; when read returns fewer, readnow takes
                    // that count, so read always tracks the bytes actually stored in data.
                    int iBufSize = 8192;
                    if (readnow > iBufSize)
                    {
                        readnow = iBufSize;
                    }

                    // Nothing available yet: re-arm the idle timer if the previous chunk stopped
                    // it, then loop back to the 25 ms sleep.
                    if (readnow == 0)
                    {
                        if (!blTimerStarted)
                        {
                            toWaitFpsStopRecv = false;
                            startTimer(long_TIME_OUT, "Template Sync Data");
                            blTimerStarted = true;
                        }
                        continue;
                    } else
                    {
                        cancelTimer();
                        toWaitFpsStopRecv = false;
                        blTimerStarted = false;
                    }

                    data = new byte[iBufSize];   //Creating byte array for it
                    int x = inSt.read(data);     //Adaptive data length

                    if (x < iBufSize)
                    {
                        Setup.Logd(TAG, "<<><<>><>> Sync TO BE READ : " + iBufSize + ", but now : " + x);
                        readnow = x;
                    }
                    read += readnow;
                    if (readnow > 10)
                    {
                        Setup.Logd(TAG, ">>> >> > Sync Data Read : " + HexString.bufferToHex(data, 0, 10));
                    } else
                    {
                        Setup.Logd(TAG, ">>> >> > Sync Data Read : " + HexString.bufferToHex(data, 0, readnow));
                    }
                    Setup.Logd(TAG, " Sync rev: " + rev + " X: " + x + ", read1: " + read + ", readnow: " + readnow);
                    buffer.appendBytes(data, readnow);
                    Setup.Logd(TAG, ">>> >> > Sync Curr Buff Len ! : " + buffer.length());
                }
                // buffer now holds the 6 header bytes and the rev body bytes; the payload is
                // everything from index 6 except the final byte. With 528 announced: 6 + 529 = 535
                // bytes, of which 528 are returned.
                byte[] minutiaedata1 = buffer.getBuffer();
                Setup.Logd(TAG, "Total Recd minutiae1 data: " + HexString.bufferToHex(minutiaedata1));

                byte[] respData = new byte[minutiaedata1.length - 7];
                System.arraycopy(minutiaedata1, 6, respData, 0, (minutiaedata1.length - 7));

                Setup.Logd(TAG, "Resp data: " + HexString.bufferToHex(respData));
                // -1 marks success in returnCode; the caller gets the bare template bytes without
                // header or trailing byte.
                returnCode = -1;
                return respData;
            } else
            {
                // Asynchronous mode: the code reads 5-byte packets; a zero in byte 2 marks a
                // finger-position packet whose byte 3 feeds setAsyncFingerPosition, and a non-zero
                // byte 2 marks the first five bytes of the final header.
                Setup.Logd(TAG, "Asynchronous Execution......!");
                int cnt = 1;
                int avai = 0;
                boolean hasNoMoreAsyncData = false;
                boolean blAsyncTimerStarted;
                // The overall timer of 3000 ms plus the caller's seconds spans the whole packet
                // phase, not each packet, so a long run of position packets can still reach the
                // limit.
                if (iTimeOut == 0)
                {
                    blAsyncTimerStarted = false;
                } else
                {
                    toWaitFpsStopRecv = false;
                    blAsyncTimerStarted = true;
                    startTimer((long_TIME_OUT + (iTimeOut * 1000)), "Async Temp");
                }

                while (true)       //Waiting to get the data
                {
                    SystemClock.sleep(100);
                    do
                    {
                        avai = inSt.available();
                        if (blAsyncTimerStarted && toWaitFpsStopRecv)
                        {
                            cancelTimer();
                            returnCode = INCONSISTENT_DATA;
                            Setup.Logd(TAG, "INCONSISTENT DATA at Async Data");
                            return null;
                        }
                        SystemClock.sleep(100);
                        Setup.Logd(TAG, "> Waiting for Temp async input");
                    } while (avai == 0);

                    Setup.Logd(TAG, "Async Available Data to read: " + avai);

                    // One 5-byte packet is read per pass even when more bytes are waiting; the
                    // next packet is picked up on the following pass, at least 200 ms later
                    // because of the two 100 ms sleeps.
                    if (avai > 0)
                    {
                        byte[] asyncBuf = new byte[5];
                        int lenReadNow = inSt.read(asyncBuf);
                        Setup.Logd(TAG, "Async Current read Data<" + cnt++ + ">: " + HexString.bufferToHex(asyncBuf));
                        if (asyncBuf[2] != 0x00)
                        {
                            hasNoMoreAsyncData = true;
                            Setup.Logd(TAG, "Async Data Complete....!");
                            // The first five header bytes are kept in minData; the sixth, the high
                            // length byte, is read separately below.
                            System.arraycopy(asyncBuf, 0, minData, 0, lenReadNow);
                        } else
                        {
                            setAsyncFingerPosition(asyncBuf[3]);
                        }
                    }

                    // Completing the header: the overall timer is stopped, one more byte becomes
                    // minData[5], and the 6-byte header is appended to buffer before the length is
                    // decoded exactly as in synchronous mode, with rev = L + 1.
                    if (hasNoMoreAsyncData)
                    {
                        if (blAsyncTimerStarted)
                        {
                            cancelTimer();
                        }
                        SystemClock.sleep(100);
                        Setup.Logd(TAG, "Async inputstream available1: " + inSt.available());
                        int avai1 = 0;
                        byte[] data1 = new byte[1];
                        Setup.Logd(TAG, "Async Available Data: " + avai1);
                        inSt.read(data1);

                        System.arraycopy(data1, 0, minData, 5, data1.length);
                        Setup.Logd(TAG, "> Async Response data: " + HexString.bufferToHex(minData));
                        buffer.appendBytes(minData);

                        int l = (minData[4] & 0xFF);
                        int h = (minData[5] & 0xFF);
                        int rev = l + (h * 256);
                        Setup.Logd(TAG, "> Async Calculated rev: " + rev + ", h: " + h + ", l:" + l);
                        rev = rev + 1;
                        Setup.Logd(TAG, "> Async Total rev: " + rev);

                        byte[] minutiaedata = new byte[rev];
                        int read = 0;

                        toWaitFpsStopRecv = false;
                        startTimer(long_TIME_OUT, "Tmp&Img Data");
                        boolean blTimerStarted = true;
                        // Same idle-timer body read as the synchronous branch, but polling every
                        // 100 ms instead of 25 ms.
                        while (read != rev)
                        {
                            if (read > rev)
                            {
                                returnCode = INCONSISTENT_DATA;
                                Setup.Loge(TAG, "=== Async EXCESS INCONSISTENT DATA at Temp and Img Data");
                                Setup.Loge(TAG, "=== Async Expected Data: " + rev + ", Received Data so far: " + read);
                                return null;
                            }
                            SystemClock.sleep(100);
                            int readnow = inSt.available();
                            Setup.Logd(TAG, "XAsync inputstream available 2: " + readnow);

                            if (toWaitFpsStopRecv)
                            {
                                cancelTimer();
                                blTimerStarted = false;

                                returnCode = INCONSISTENT_DATA;
                                Setup.Loge(TAG, "=== INCONSISTENT DATA at Temp and Img Data");
                                Setup.Loge(TAG, "=== Expected Data: " + rev + ", Received Data so far: " + read);
                                return null;
                            }

                            int iBufSize = 8192;
                            if (readnow > iBufSize)
                            {
                                readnow = iBufSize;
                            }

                            if (readnow == 0)
                            {
                                if (!blTimerStarted)
                                {
                                    toWaitFpsStopRecv = false;
                                    startTimer(long_TIME_OUT, "Template Data");
                                    blTimerStarted = true;
                                }
                                continue;
                            } else
                            {
                                cancelTimer();
                                toWaitFpsStopRecv = false;
                                blTimerStarted = false;
                            }

                            data = new byte[iBufSize];   //Creating byte array for it
                            int x = inSt.read(data);     //Adaptive data length

                            if (x < iBufSize)
                            {
                                Setup.Logd(TAG, "<<><<>><>> Async TO BE READ : " + iBufSize + ", but now : " + x);
                                readnow = x;
                            }
                            read += readnow;

                            if (readnow > 10)
                            {
                                Setup.Logd(TAG, ">>> >> > Async Temp Data Read : " + HexString.bufferToHex(data, 0, 10));
                            } else
                            {
                                Setup.Logd(TAG, ">>> >> > Async Temp Data Read : " + HexString.bufferToHex(data, 0, readnow));
                            }
                            Setup.Logd(TAG, " ! rev: " + rev + " X: " + x + ", read1: " + read + ", readnow: " + readnow);
                            buffer.appendBytes(data, readnow);
                            Setup.Logd(TAG, ">>> >> > Async Curr Buff Len : " + buffer.length());
                        }

                        minutiaedata = buffer.getBuffer();
                        Setup.Logd(TAG, "Final data to process: " + HexString.bufferToHex(minutiaedata));

                        // Unlike the synchronous branch, the status is checked only after the
                        // whole body is read: 0x60 gives -35 and any other non-0x80 status maps
                        // the byte at index 6 through iVerifyReturnCode.
                        if (minutiaedata[3] != (byte) 0x80)
                        {
                            Setup.Logd(TAG, ">>> >>> >>> Error Found ");
                            if (minutiaedata[3] == (byte) 0x60)
                            {
                                returnCode = -35;
                                return null;
                            } else
                            {
                                returnCode = iVerifyReturnCode(minutiaedata[6]);
                                return null;
                            }
                        }

                        // Payload from index 6 minus the final byte, sized length - 7 as in the
                        // synchronous branch.
                        byte[] respData = new byte[minutiaedata.length - 7];

                        Setup.Logd(TAG, "Real data: " + HexString.bufferToHex(minutiaedata));
                        System.arraycopy(minutiaedata, 6, respData, 0, (minutiaedata.length - 7));

                        Setup.Logd(TAG, "Out data" + HexString.bufferToHex(respData));

                        returnCode = -1;
                        return respData;
                    } // if for hasNoMoreAsyncData
                }
            }


        } catch (Exception e)
        {
            // Any exception from the streams or from slicing the frame, such as a frame too short
            // for length - 7, ends the call with -2.
            Setup.Logd(TAG, "Exception in Capture Template " + e);
            e.printStackTrace();
            returnCode = -2;
            return null;
        }

    }

    /**
     * *
     * Used to capture Finger print image based on the parameters given
     *
     * @param iTimeOut : Used to give timeout for the method to work
     * @param bAsyncEvent : Used to indicate whether the call to be
     * asynchronous/synchronous. true : Asynchronous call false : Synchronous
     * call
     * @param eMinutiaeType : Used to select the respective stored template
     * @param eImageType : Used to select the specified Image Type
     * @return image data when success or else null
     */
    public byte[] bCaptureImage(int iTimeOut, boolean bAsyncEvent, Template eMinutiaeType, ImageData eImageType)
    {
        // Same three gates as bGetImageTemplate; each refusal stores its code in returnCode and
        // returns null.
        if (!gSetup.isDemoMode())
        {
            returnCode = -30;
            return null;
        }

        if (!gSetup.isFullMode())
        {
            returnCode = -32;
            return null;
        }

        int tmp = iDoFpsVerification();
        if (tmp != -1)
        {
            returnCode = tmp;
            return null;
        }

        // bCaptureImage1 is the routine used here; it accepts WSQ as well as the two raw formats
        // and supports the debug file.
        return bCaptureImage1(eMinutiaeType, eImageType, iTimeOut, bAsyncEvent, outSt, inSt);

    }

    private byte[] bCaptureImage1(Template eMinutiaeType, ImageData eImageType, int iTimeOut, boolean bAsyncEvent, OutputStream outSt, InputStream inSt1)
    {
        // Wraps the stream in a BufferedInputStream created per call, so bytes it reads ahead stay
        // inside this wrapper; its available() counts both its own buffer and the underlying
        // stream.
        BufferedInputStream inSt = new BufferedInputStream(inSt1);
        byte[] bytebuff = new byte[6];
        ByteBuffer buffer = new ByteBuffer();
        boolean flag = false;

        // Capture code goes into byte 7 of ENROLL_IMAGE and is kept in bMinutiaeType so the first
        // payload byte of the reply can be compared with it.
        switch (eMinutiaeType)
        {
            case ISO_19794_02_FMC_COMPACT:
                ENROLL_IMAGE[7] = bISO_19794_02_FMC_COMPACT;
                break;
            case PK_COMP_V2:
                ENROLL_IMAGE[7] = bPK_COMP_V2;
                break;
            case PK_MAT:
                ENROLL_IMAGE[7] = bPK_MAT;
                break;
            case ANSI:
                ENROLL_IMAGE[7] = bANSI;
                break;
            case ISO_19794_02_FMC_NORMAL:
                ENROLL_IMAGE[7] = bISO_19794_02_FMC_NORMAL;
                break;
            case ISO_19794_02_FMR:
                ENROLL_IMAGE[7] = bISO_19794_02_FMR;
                break;
            case MINEX_A:
                ENROLL_IMAGE[7] = bMINEX_A;
                break;
            case PK_MAT_NORM:
                ENROLL_IMAGE[7] = bPK_MAT_NORM;
                break;
            case PK_COMP_NORM:
                ENROLL_IMAGE[7] = bPK_COMP_NORM;
                break;
            default:
                returnCode = -3;
                return null;
        }
        byte bMinutiaeType = ENROLL_IMAGE[7];

        // Same 0 to 3600 second range as template capture; outside it the call returns -3 before
        // any I/O.
        if (iTimeOut >= 0 && iTimeOut <= 3600)
        {
            flag = true;
        }
        if (!flag)
        {
            returnCode = -3;
            return null;
        }

        try
        {
            Setup.Logi(TAG, "######### Calling vFlushJunkData ");
            setAsyncFingerPosition((byte) (0x0));

            // Emptying the template buffer and presetting -2 before any I/O means a capture that
            // fails leaves bGetImageTemplate returning null and reports failure unless a later
            // step sets its own code.
            glbImageTemplateBuf = new ByteBuffer();
            returnCode = -2;

            vFlushJunkData();

            Setup.Logi(TAG, "######### Called vFlushJunkData Sleep");
            SystemClock.sleep(350);
            Setup.Logi(TAG, "######### Called vFlushJunkData Sleep OVER.");


            if (bAsyncEvent)
            {
                ENROLL_IMAGE[9] = 1;
            } else
            {
                ENROLL_IMAGE[9] = 0;
            }
            if (iTimeOut > 0)
            {
                ENROLL_IMAGE[5] = (byte) (iTimeOut & 0xFF);
                ENROLL_IMAGE[6] = (byte) ((iTimeOut >> 8) & 0xFF);
            } else
            {
                ENROLL_IMAGE[5] = 0;
                ENROLL_IMAGE[6] = 0;
            }

            // Image format goes to byte 8; any other value, null included since only ==
            // comparisons are used, ends with -3 after the flush has already run but before any
            // command is sent.
            if (eImageType == ImageData.COMPRESSED)
            {
                ENROLL_IMAGE[8] = 0x3c;
            } else if (eImageType == ImageData.UNCOMPRESSED)
            {
                ENROLL_IMAGE[8] = 0x2c;
            } else if (eImageType == ImageData.WSQ)
            {
                ENROLL_IMAGE[8] = (byte) 0x9c;
            } else
            {
                returnCode = -3;
                return null;
            }

            outSt.flush();
            // Skip and write come after the format check, so an invalid format never sends a
            // command.
            inSt.skip(inSt.available());
            outSt.write(ENROLL_IMAGE);
            Setup.Logd(TAG, "Capture Image Cmd: " + HexString.bufferToHex(ENROLL_IMAGE));

            byte[] data = null;
            String sType = "";
            String sAsync = "";

            // Labels for the debug file name only; WSQ is labelled Uncmp because only COMPRESSED
            // gets Cmp.
            if (eImageType == ImageData.COMPRESSED)
            {
                sType = "Cmp";
            } else
            {
                sType = "Uncmp";
            }

            if (bAsyncEvent)
            {
                sAsync = "Async";
            } else
            {
                sAsync = "Sync";
            }

            String sFlName = "";
            // Static counter numbering the debug files; it is incremented on every call, whether
            // or not a file is written, and formatted to two digits, so the fifth increment yields
            // BT06_ after starting from 1.
            cnt++;
            File fl = null;
            FileOutputStream fos = null;
            // With the debug flag set, the file name is Scn, the time as HH:mm:ss, the BT counter,
            // Cmp or Uncmp, Async or Sync and .txt; an existing file of that name is overwritten
            // from the start by the new FileOutputStream.
            if (bl_DEBUG_FpsDataToFile)
            {
                Date dt = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                String sdt = sdf.format(dt);

                sFlName = String.format("BT%02d_", cnt);
                sFlName = "Scn" + sdt + sFlName + sType + sAsync + ".txt";

                Setup.Logd(TAG, "Writing to file : " + sFlName);
                File sdcard = Environment.getExternalStorageDirectory();
                fl = new File(sdcard, sFlName);
                if (!fl.exists())
                {
                    fl.createNewFile();
                }
                fos = new FileOutputStream(fl);
                Setup.Loge(TAG, ">>> >> > " + sFlName + " FILE is created sucessfully....!\n");
            }
            else
            {
                Setup.Loge(TAG, "NOT CREATING ANY DATA FILE");
            }

            // Synchronous image path: the header is 6 bytes, or 8 for UNCOMPRESSED because its
            // length field is 4 bytes wide.
            if (!bAsyncEvent)
            {
                Setup.Logd(TAG, "NON Asynchronous Execution......!");
                SystemClock.sleep(50);
                Setup.Logd(TAG, "Sync inputstream available 1 : " + inSt.available());
                int avai = 0;                 //Waiting to get the data
                boolean blAsyncTimerStarted;
                if (iTimeOut == 0)
                {
                    blAsyncTimerStarted = false;
                    Setup.Logd(TAG, "Sync Waiting for input has been canceled due to infinite time Timer Not Started");
                } else
                {
                    toWaitFpsStopRecv = false;
                    blAsyncTimerStarted = true;
                    startTimer((long_TIME_OUT + (iTimeOut * 1000)), "Sync Tot i/p Wait");
                }
                // Same first-byte wait as template capture but polling every 50 ms; expiry ends
                // with INCONSISTENT_DATA.
                do
                {
                    avai = inSt.available();
                    if (blAsyncTimerStarted && toWaitFpsStopRecv)
                    {
                        cancelTimer();
                        Setup.Loge(TAG, "Sync No Input data recived for long duration");
                        returnCode = INCONSISTENT_DATA;
                        return null;
                    }
                    SystemClock.sleep(50);
                    Setup.Logd(TAG, "Sync Waiting for input");
                } while (avai == 0);
                if (blAsyncTimerStarted)
                {
                    cancelTimer();
                }
                if (eImageType == ImageData.UNCOMPRESSED)
                {
                    bytebuff = new byte[8];
                }
                // One read fills the 6- or 8-byte header, which is also the first data written to
                // the debug file.
                inSt.read(bytebuff);
                buffer.appendBytes(bytebuff);
                if (bl_DEBUG_FpsDataToFile)
                {
                    fos.write(bytebuff);
                }

                Setup.Logd(TAG, "Sync response data: " + HexString.bufferToHex(bytebuff));

                int l, h1, h2, h3, rev = 0;
                int read = 0;

                // Status byte 3: 0x60 gives -35; for 0x40 the 8-byte uncompressed header already
                // holds the error byte at index 6 and is mapped at once, while a 6-byte header
                // first has the remaining input appended; any other status gives -2. The debug
                // file is closed on each of these exits.
                if (bytebuff[3] != (byte) 0x80)
                {
                    if (bytebuff[3] == (byte) 0x60)
                    {
                        Setup.Logd(TAG, "Sync Packet Err");
                        if (bl_DEBUG_FpsDataToFile)
                        {
                            fos.close();
                        }
                        returnCode = -35;
                        return null;
                    } else if (bytebuff[3] == 0x40)
                    {
                        Setup.Logd(TAG, "Sync 0x40 Err Occoured");
                        ByteBuffer bufTemp = new ByteBuffer();
                        bufTemp.appendBytes(bytebuff);
                        if (bytebuff.length >= 7)
                        {
                            Setup.Logd(TAG, "Sync 0x40 Err Handeled I hope it works...! ");
                            returnCode = iVerifyReturnCode(bytebuff[6]);
                            if (bl_DEBUG_FpsDataToFile)
                            {
                                fos.close();
                            }
                            return null;
                        }

                        // After a 0x40 status with a 6-byte header, all currently available bytes
                        // are taken as the rest of the error frame; if none are available the
                        // result is -2.
                        if (inSt.available() > 0)
                        {
                            byte[] restData = new byte[inSt.available()];
                            inSt.read(restData);
                            bufTemp.appendBytes(restData);

                            if (bl_DEBUG_FpsDataToFile)
                            {
                                fos.write(restData);
                                fos.close();
                            }

                            byte[] bFinalData = bufTemp.getBuffer();
                            Setup.Logd(TAG, "Sync Complete Err Response data: " + HexString.bufferToHex(bFinalData));
                            if (bFinalData.length < 7)
                            {
                                returnCode = -2;
                            } else
                            {
                                returnCode = iVerifyReturnCode(bFinalData[6]);
                            }
                            Setup.Logd(TAG, "Sync Err Returned....! 1 ");
                            return null;
                        } else
                        {
                            Setup.Logd(TAG, "Sync Err Returned....! 2 ");
                            if (bl_DEBUG_FpsDataToFile)
                            {
                                fos.close();
                            }
                            returnCode = -2;
                            return null;
                        }
                    } else
                    {
                        Setup.Logd(TAG, "Sync Err Returned....! 3 ");
                        if (bl_DEBUG_FpsDataToFile)
                        {
                            fos.close();
                        }
                        returnCode = -2;
                        return null;
                    }
                } else
                {
                    Setup.Logd(TAG, "Sync Response 80 Verified");
                }

                // Announced body length: 4 bytes little-endian for UNCOMPRESSED, for example 00 2C
                // 01 00 gives 0 + 44*256 + 1*65536 = 76800, and 2 bytes for the other formats.
                if (eImageType == ImageData.UNCOMPRESSED)
                {
                    Setup.Logd(TAG, "Sync Doing UN-Compressed");
                    l = (bytebuff[4] & 0xFF);
                    h1 = (bytebuff[5] & 0xFF);
                    h2 = (bytebuff[6] & 0xFF);
                    h3 = (bytebuff[7] & 0xFF);
                    rev = l + (h1 * 256) + (h2 * 256 * 256) + (h3 * 256 * 256 * 256);
                } else
                {
                    Setup.Logd(TAG, ">>>>>>>>>>>>>>>>>>>> Doing Compressed");
                    l = (bytebuff[4] & 0xFF);
                    h1 = (bytebuff[5] & 0xFF);
                    rev = l + (h1 * 256);
                }

                Setup.Logd(TAG, "Calculated rev: " + rev);
                // Image replies are read as L + 2 bytes, one more than template replies; the cut
                // below drops the header and one final byte, so the payload keeps L + 1 bytes.
                rev = rev + 1 + 1;
                read = 0;
                toWaitFpsStopRecv = false;
                startTimer(long_TIME_OUT, "Tmp&Img Data");
                boolean blTimerStarted = true;
                // Same idle-timer loop as template capture; every chunk is also mirrored into the
                // debug file.
                while (read != rev)
                {
                    if (read > rev)
                    {
                        returnCode = INCONSISTENT_DATA;
                        Setup.Loge(TAG, "=== Sync EXCESS INCONSISTENT DATA at Temp and Img Data");
                        Setup.Loge(TAG, "=== Sync Expected Data: " + rev + ", Received Data so far: " + read);
                        if (bl_DEBUG_FpsDataToFile)
                        {
                            fos.close();
                        }
                        return null;
                    }
                    SystemClock.sleep(25);
                    int readnow = inSt.available();
                    Setup.Logd(TAG, ">>>> >>> >> > Sync inputstream data available 2 inst : " + readnow);

                    if (toWaitFpsStopRecv)
                    {
                        cancelTimer();
                        blTimerStarted = false;
                        returnCode = INCONSISTENT_DATA;
                        Setup.Loge(TAG, "=== Sync INCONSISTENT DATA at Temp and Img Data");
                        Setup.Loge(TAG, "=== Sync Expected Data: " + rev + ", Received Data so far: " + read);
                        if (bl_DEBUG_FpsDataToFile)
                        {
                            fos.close();
                        }
                        return null;
                    }

                    int iBufSize = 8192;
                    if (readnow > iBufSize)
                    {
                        readnow = iBufSize;
                    }

                    if (readnow == 0)
                    {
                        if (!blTimerStarted)
                        {
                            toWaitFpsStopRecv = false;
                            startTimer(long_TIME_OUT, "Temp&Img Sync Data");
                            blTimerStarted = true;
                        }
                        continue;
                    } else
                    {
                        cancelTimer();
                        toWaitFpsStopRecv = false;
                        blTimerStarted = false;
                    }

                    data = new byte[iBufSize];   //Creating byte array for it
                    int x = inSt.read(data);     //Adaptive data length

                    if (x < iBufSize)
                    {
                        Setup.Logd(TAG, "<<><<>><>> Sync TO BE READ : " + iBufSize + ", but now : " + x);
                        readnow = x;
                    }
                    read += readnow;

                    if (readnow > 10)
                    {
                        Setup.Logd(TAG, ">>> >> > Sync Data Read : " + HexString.bufferToHex(data, 0, 10));
                    } else
                    {
                        Setup.Logd(TAG, ">>> >> > Sync Data Read : " + HexString.bufferToHex(data, 0, readnow));
                    }
                    Setup.Logd(TAG, " Sync rev: " + rev + " X: " + x + ", read1: " + read + ", readnow: " + readnow);
                    buffer.appendBytes(data, readnow);
                    if (bl_DEBUG_FpsDataToFile)
                    {
                        fos.write(data, 0, readnow);
                    }
                    Setup.Logd(TAG, ">>> >> > Sync Curr Buff Len ! : " + buffer.length());
                }

                // The debug file is complete once the whole body has arrived, so it is closed
                // before parsing.
                if (bl_DEBUG_FpsDataToFile)
                {
                    fos.close();
                }

                // Header sizes fix the cut: UNCOMPRESSED skips 8 bytes and drops 9 in total, the
                // others skip 6 and drop 7. With a 6-byte header and L = 1000: 6 + 1002 = 1008
                // bytes, and respData gets 1001 bytes starting at index 6.
                byte[] minutiaedata1 = buffer.getBuffer();
                byte[] respData;
                int protoLen = 0;
                int protoOffset = 0;
                if (eImageType == ImageData.UNCOMPRESSED)
                {
                    protoLen = 9;
                    protoOffset = 8;
                } else
                {
                    protoLen = 7;
                    protoOffset = 6;
                }

                respData = new byte[minutiaedata1.length - protoLen];
                Setup.Logd(TAG, "Sync Total data Len: " + minutiaedata1.length);
                Setup.Logd(TAG, "Sync Image data Len: " + respData.length);
                Setup.Logd(TAG, "\nSync Tot Image data: " + HexString.bufferToHex(minutiaedata1, 0, 70));
                System.arraycopy(minutiaedata1, protoOffset, respData, 0, (minutiaedata1.length - protoLen));
                Setup.Logd(TAG, "Sync Resp data: " + HexString.bufferToHex(respData, 0, 70));

                // Payload layout the parsing expects: byte 0 template code, bytes 1-2 template
                // length T low byte first, T template bytes from index 3, then a section at index
                // T + 3 that carries the image length and the image data.
                if (eImageType == ImageData.UNCOMPRESSED)
                {
                    Setup.Logd(TAG, "Sync Doing UN-Compressed");
                    int offset = 0, iTempLen = 0, iImgBufLen = 0;

                    // The code comparison only logs; a mismatch does not stop the capture.
                    if (bMinutiaeType == respData[0])
                    {
                        Setup.Logd(TAG, "Sync Template Verified: " + respData[0]);
                    } else
                    {
                        Setup.Logd(TAG, "Sync Template NOT Verified: " + respData[0]);
                    }

                    // Template length T: bytes 0x20 0x01 give 32 + 256 = 288, so the template
                    // occupies indices 3 to 290 and the image section starts at 291.
                    l = (respData[1] & 0xFF);
                    h1 = (respData[2] & 0xFF);
                    iTempLen = l + (h1 * 256);

                    Setup.Logd(TAG, "Sync Template Length: " + iTempLen);
                    byte[] bTemplateBuf = new byte[iTempLen];
                    System.arraycopy(respData, 3, bTemplateBuf, 0, iTempLen);
                    glbImageTemplateBuf = new ByteBuffer();
                    // Stored for bGetImageTemplate before the image length is checked, so a later
                    // -2 exit still leaves this template available.
                    glbImageTemplateBuf.appendBytes(bTemplateBuf);
                    Setup.Logd(TAG, "Sync Template DATA:\n" + HexString.bufferToHex(bTemplateBuf));

                    offset = iTempLen + 3;
                    Setup.Logd(TAG, ">>>>> OFFSET: " + offset);
                    Setup.Logd(TAG, "Sync Data at Offset: " + HexString.bufferToHex(respData, offset, 70));
                    // Only logged; no branch depends on whether the section's first byte is 0x3d.
                    byte chk3d = respData[offset];
                    if (chk3d == 0x3d)
                    {
                        Setup.Logd(TAG, "Sync VERIFIED.........3d");
                    } else
                    {
                        Setup.Logd(TAG, "Sync NOT VERIFIED.........3d");
                    }
                    // Uncompressed image length is 4 bytes little-endian at offsets 3 to 6 of the
                    // section, and the image itself starts 7 bytes in.
                    int ll0 = (respData[offset + 3] & 0xFF);
                    int hh1 = (respData[offset + 4] & 0xFF);
                    int hh2 = (respData[offset + 5] & 0xFF);
                    int hh3 = (respData[offset + 6] & 0xFF);

                    iImgBufLen = ll0 + (hh1 * 256) + (hh2 * 256 * 256) + (hh3 * 256 * 256 * 256);
                    Setup.Logd(TAG, "Sync (Uncmp)Image Data Length: " + iImgBufLen);

                    // Rejects a length the payload cannot hold; the weighted sum wraps negative
                    // when the top byte is 0x80 or more, since 128*256^3 exceeds
                    // Integer.MAX_VALUE, and the lower bound catches that.
                    if (iImgBufLen < 0 || iImgBufLen > respData.length - (offset + 3 + 4))
                    {
                        returnCode = -2;
                        return null;
                    }
                    byte[] bImageBuf = new byte[iImgBufLen];
                    System.arraycopy(respData, (offset + 3 + 4), bImageBuf, 0, iImgBufLen);
                    Setup.Logd(TAG, "Sync Image DATA:\n" + HexString.bufferToHex(bImageBuf, 0, 70));

                    // Success: returnCode -1 and the bare image; the template stays in
                    // glbImageTemplateBuf for bGetImageTemplate.
                    returnCode = -1;
                    return bImageBuf;

                } else
                {
                    // Compressed and WSQ sections carry a 2-byte image length at offsets 1-2 and
                    // the image from offset 3; a length larger than the payload makes arraycopy
                    // throw, which the catch turns into -2.
                    Setup.Logd(TAG, "Sync Doing Compressed");

                    int offset = 0, iTempLen = 0, iImgBufLen = 0;

                    if (bMinutiaeType == respData[0])
                    {
                        Setup.Logd(TAG, "Sync Template Verified" + respData[0]);
                    } else
                    {
                        Setup.Logd(TAG, "Sync Template NOT Verified" + respData[0]);
                    }

                    l = (respData[1] & 0xFF);
                    h1 = (respData[2] & 0xFF);
                    iTempLen = l + (h1 * 256);

                    Setup.Logd(TAG, "Sync Finger Template Length: " + iTempLen);
                    byte[] bTemplateBuf = new byte[iTempLen];
                    System.arraycopy(respData, 3, bTemplateBuf, 0, iTempLen);
                    glbImageTemplateBuf = new ByteBuffer();
                    glbImageTemplateBuf.appendBytes(bTemplateBuf);
                    Setup.Logd(TAG, "Sync Finger Template DATA:\n" + HexString.bufferToHex(bTemplateBuf));

                    offset = iTempLen + 3;
                    Setup.Logd(TAG, ">>>>>Sync OFFSET: " + offset);
                    Setup.Logd(TAG, "Sync Data at Offset: " + HexString.bufferToHex(respData, offset, 70));
                    byte chk3d = respData[offset];
                    if (chk3d == 0x3d)
                    {
                        Setup.Logd(TAG, "Sync VERIFIED.........3d");
                    } else
                    {
                        Setup.Logd(TAG, "Sync NOT VERIFIED.........3d");
                    }

                    // Two-byte image length low byte first: 0x00 0x30 gives 48*256 = 12288 bytes.
                    int ll0 = (respData[offset + 1] & 0xFF);
                    int hh1 = (respData[offset + 2] & 0xFF);
                    iImgBufLen = ll0 + (hh1 * 256);

                    Setup.Logd(TAG, "Sync Image Data(Cmp) Length: " + iImgBufLen);
                    byte[] bImageBuf = new byte[iImgBufLen];
                    System.arraycopy(respData, (offset + 3), bImageBuf, 0, iImgBufLen);

                    Setup.Logd(TAG, "Sync Image (Cmp) DATA:\n" + HexString.bufferToHex(bImageBuf, 0, 70));

                    // returnCode is set to -1 before the WSQ trim; an image shorter than 24 bytes
                    // makes the trimmed array size negative, and the catch then sets -2.
                    returnCode = -1;
                    // WSQ data comes with a 24 byte header that is removed
                    if (eImageType == ImageData.WSQ)
                    {
                        Setup.Logd(TAG, "Removing the unwanted header bytes of WSQ format");
                        byte[] bOutWsq = new byte[(bImageBuf.length - 24)];
                        System.arraycopy(bImageBuf, 24, bOutWsq, 0, bOutWsq.length);
                        return bOutWsq;
                    } else
                    {
                        return bImageBuf;
                    }
                }

            } else   // for Asynchronous
            {
                // Async image header buffer: 8 bytes for UNCOMPRESSED, otherwise 6; the first five
                // come from the packet that ends the position phase and the remaining 3 or 1 are
                // read separately.
                byte[] minData = null;
                if (eImageType == ImageData.UNCOMPRESSED)
                {
                    minData = new byte[8];
                } else
                {
                    minData = new byte[6];
                }

                int avai = 0;
                Setup.Logd(TAG, "Asynchronous Execution......!");
                int cnt = 1;
                boolean hasNoMoreAsyncData = false;      //Waiting to get the finger position data
                boolean blAsyncTimerStarted;

                if (iTimeOut == 0)
                {
                    blAsyncTimerStarted = false;
                } else
                {
                    toWaitFpsStopRecv = false;
                    blAsyncTimerStarted = true;
                    startTimer((long_TIME_OUT + (iTimeOut * 1000)), "Async Data");
                }

                // Packet loop polling every 50 ms, twice as often as template capture; each pass
                // consumes one 5-byte packet.
                while (true)       //Waiting to get the data
                {
                    SystemClock.sleep(50);
                    do
                    {
                        avai = inSt.available();
                        if (blAsyncTimerStarted && toWaitFpsStopRecv)
                        {
                            cancelTimer();
                            returnCode = INCONSISTENT_DATA;
                            Setup.Logd(TAG, "INCONSISTENT DATA at Async Data");
                            if (bl_DEBUG_FpsDataToFile)
                            {
                                fos.close();
                            }
                            return null;
                        }
                        SystemClock.sleep(50);
                        Setup.Logd(TAG, "Waiting for async input");
                    } while (avai == 0);

                    Setup.Logd(TAG, "Available Data to read: " + avai);

                    if (avai > 0)
                    {
                        byte[] asyncBuf = new byte[5];
                        int lenReadNow = inSt.read(asyncBuf);
                        Setup.Logd(TAG, "Current read Data<" + cnt++ + ">: " + HexString.bufferToHex(asyncBuf));

                        if (asyncBuf[2] != 0x00)
                        {
                            hasNoMoreAsyncData = true;
                            System.arraycopy(asyncBuf, 0, minData, 0, lenReadNow);
                            Setup.Logd(TAG, ">>> Async Data Complete....! minData: " + HexString.bufferToHex(minData));
                        } else
                        {
                            // Position packets go to the debug file as they arrive; the first five
                            // header bytes reach it only later, as part of minData.
                            if (bl_DEBUG_FpsDataToFile)
                            {
                                fos.write(asyncBuf);
                            }
                            setAsyncFingerPosition(asyncBuf[3]);
                        }
                    }

                    // Completing the header: the overall timer is stopped, the remaining header
                    // bytes fill minData from index 5, and the whole header is appended to buffer
                    // before the status check.
                    if (hasNoMoreAsyncData)
                    {
                        if (blAsyncTimerStarted) {
                            cancelTimer();
                        }
                        SystemClock.sleep(50);
                        Setup.Logd(TAG, "inputstream available 1 : " + inSt.available());
                        avai = inSt.available();
                        byte[] data1;
                        if (eImageType == ImageData.UNCOMPRESSED)
                        {
                            data1 = new byte[3];
                        } else
                        {
                            data1 = new byte[1];
                        }
                        Setup.Logd(TAG, "Available Data:>" + avai);
                        int result = inSt.read(data1);
                        Setup.Logd(TAG, "result: " + result + ", data1Len: " + data1.length);

                        System.arraycopy(data1, 0, minData, 5, data1.length);

                        Setup.Logd(TAG, "response data: " + HexString.bufferToHex(minData));
                        buffer.appendBytes(minData);
                        if (bl_DEBUG_FpsDataToFile)
                        {
                            fos.write(minData);
                        }

                        // Status is checked before the body: an uncompressed header already holds
                        // index 6, while a 6-byte header is extended with up to 4 further bytes
                        // into a 10-byte frame so index 6 exists for iVerifyReturnCode.
                        if (minData[3] != (byte) 0x80)
                        {
                            Setup.Loge(TAG, "..... A ERROR IS PRESENT, STATUS NOT 0x80 .....");
                            if (eImageType == ImageData.UNCOMPRESSED)
                            {
                                Setup.Loge(TAG, "..... Un-Comp ERROR Data is, " + HexString.bufferToHex(minData));
                                returnCode = iVerifyReturnCode(minData[6]);
                                if (bl_DEBUG_FpsDataToFile)
                                {
                                    fos.close();
                                }
                                return null;
                            } else
                            {
                                byte[] bErrData = new byte[10];
                                byte[] bDataLeft = new byte[4];
                                int iLeft = inSt.read(bDataLeft);
                                if (bl_DEBUG_FpsDataToFile)
                                {
                                    fos.write(bDataLeft, 0, iLeft);
                                    fos.close();
                                }
                                System.arraycopy(minData, 0, bErrData, 0, minData.length);
                                System.arraycopy(bDataLeft, 0, bErrData, minData.length, iLeft);

                                Setup.Loge(TAG, "..... Comp ERROR Data is, " + HexString.bufferToHex(bErrData));
                                returnCode = iVerifyReturnCode(bErrData[6]);
                                return null;
                            }

                        } else
                        {
                            Setup.Logi(TAG, "..... 0x80 Received hence continue .....");
                        }

                        // Length decoding identical to the synchronous branch: 4 bytes for
                        // UNCOMPRESSED, 2 otherwise.
                        int l, h1, h2, h3, rev = 0;

                        if (eImageType == ImageData.UNCOMPRESSED)
                        {
                            Setup.Logd(TAG, "Doing UN-Compressed");
                            l = (minData[4] & 0xFF);
                            h1 = (minData[5] & 0xFF);
                            h2 = (minData[6] & 0xFF);
                            h3 = (minData[7] & 0xFF);
                            rev = l + (h1 * 256) + (h2 * 256 * 256) + (h3 * 256 * 256 * 256);
                        } else
                        {
                            Setup.Logd(TAG, "Doing Compressed");
                            l = (minData[4] & 0xFF);
                            h1 = (minData[5] & 0xFF);
                            rev = l + (h1 * 256);
                        }
                        Setup.Logi(TAG, "Starting Data Read - Calculated rev: " + rev);

                        // Expected body is L + 2 here as well, for example L = 4096 means 4098
                        // bytes to read.
                        rev = rev + 1 + 1;

                        Setup.Logd(TAG, "Calculated Total Expected Data(rev): " + rev);

                        byte[] minutiaedata;

                        int read = 0;

                        toWaitFpsStopRecv = false;
                        startTimer(long_TIME_OUT, "Temp&Img Data");
                        boolean blTimerStarted = true;
                        // Same idle-timer read as the synchronous branch, polling every 25 ms with
                        // chunks capped at 8192 bytes and mirrored into the debug file.
                        while (read != rev)
                        {
                            if (read > rev)
                            {
                                returnCode = INCONSISTENT_DATA;
                                Setup.Loge(TAG, "=== EXCESS INCONSISTENT DATA at Temp and Img Data");
                                Setup.Loge(TAG, "=== Expected Data: " + rev + ", Received Data so far: " + read);
                                if (bl_DEBUG_FpsDataToFile)
                                {
                                    fos.close();
                                }
                                return null;
                            }
                            SystemClock.sleep(25);
                            int readnow = inSt.available();
                            Setup.Logd(TAG, ">>>> >> > inst data available 2 ! : " + readnow);

                            if (toWaitFpsStopRecv)
                            {
                                cancelTimer();
                                blTimerStarted = false;
                                returnCode = INCONSISTENT_DATA;
                                Setup.Loge(TAG, "=== INCONSISTENT DATA at Temp and Img Data");
                                Setup.Loge(TAG, "=== Expected Data: " + rev + ", Received Data so far: " + read);
                                if (bl_DEBUG_FpsDataToFile)
                                {
                                    fos.close();
                                }
                                return null;
                            }

                            int iBufSize = 8192;
                            if (readnow > iBufSize)
                            {
                                readnow = iBufSize;
                            }

                            if (readnow == 0)
                            {
                                if (!blTimerStarted)
                                {
                                    toWaitFpsStopRecv = false;
                                    startTimer(long_TIME_OUT, "Tmp&Img Data");
                                    blTimerStarted = true;
                                }
                                continue;
                            } else
                            {
                                cancelTimer();
                                toWaitFpsStopRecv = false;
                                blTimerStarted = false;
                            }

                            data = new byte[iBufSize];   //Creating byte array for it
                            int x = inSt.read(data);     //Adaptive data length

                            if (x < iBufSize)
                            {
                                Setup.Logd(TAG, "<<><<>><>> TO BE READ ! : " + iBufSize + ", but now : " + x);
                                readnow = x;
                            }
                            read += readnow;

                            if (readnow > 10)
                            {
                                Setup.Loge(TAG, ">>> >> > Data Read ! : " + HexString.bufferToHex(data, 0, 10));
                            } else
                            {
                                Setup.Loge(TAG, ">>> >> > Data Read ! : " + HexString.bufferToHex(data, 0, readnow));
                            }
                            Setup.Logd(TAG, " ! rev: " + rev + " X: " + x + ", read1: " + read + ", readnow: " + readnow);
                            buffer.appendBytes(data, readnow);
                            if (bl_DEBUG_FpsDataToFile)
                            {
                                fos.write(data, 0, readnow);
                            }
                            Setup.Logd(TAG, ">>> >> > Curr Buff Len ! : " + buffer.length());
                        }

                        if (bl_DEBUG_FpsDataToFile)
                        {
                            fos.close();
                        }

                        // From here the slicing and parsing repeat the synchronous branch: header
                        // dropped by protoOffset, final byte by protoLen, then template and image
                        // sections split by their embedded length fields.
                        minutiaedata = buffer.getBuffer();
                        int protoLen = 0;
                        int protoOffset = 0;
                        if (eImageType == ImageData.UNCOMPRESSED)
                        {
                            protoLen = 9;
                            protoOffset = 8;
                        } else
                        {
                            protoLen = 7;
                            protoOffset = 6;
                        }

                        byte[] respData = new byte[minutiaedata.length - protoLen];
                        Setup.Logd(TAG, "Total data Len: " + minutiaedata.length);
                        Setup.Logd(TAG, "Image data Len: " + respData.length);
                        Setup.Logd(TAG, "\nTot Image data: " + HexString.bufferToHex(minutiaedata, 0, 200));
                        System.arraycopy(minutiaedata, protoOffset, respData, 0, (minutiaedata.length - protoLen));
                        Setup.Logd(TAG, "Resp data: " + HexString.bufferToHex(respData, 0, 200));

                        if (eImageType == ImageData.UNCOMPRESSED)
                        {
                            Setup.Logd(TAG, "Doing UN-Compressed");

                            int offset = 0, iTempLen = 0, iImgBufLen = 0;

                            if (bMinutiaeType == respData[0])
                            {
                                Setup.Logd(TAG, "Template Verified: " + respData[0]);
                            } else
                            {
                                Setup.Logd(TAG, "Template NOT Verified: " + respData[0]);
                            }

                            // Template length from payload bytes 1-2; the template is stored in
                            // glbImageTemplateBuf before the image is extracted.
                            l = (respData[1] & 0xFF);
                            h1 = (respData[2] & 0xFF);
                            iTempLen = l + (h1 * 256);

                            Setup.Logd(TAG, "Template Length: " + iTempLen);
                            byte[] bTemplateBuf = new byte[iTempLen];
                            System.arraycopy(respData, 3, bTemplateBuf, 0, iTempLen);
                            glbImageTemplateBuf = new ByteBuffer();
                            glbImageTemplateBuf.appendBytes(bTemplateBuf);
                            Setup.Logd(TAG, "Template DATA:\n" + HexString.bufferToHex(bTemplateBuf));

                            offset = iTempLen + 3;
                            Setup.Logd(TAG, ">>>>>OFFSET: " + offset);
                            Setup.Logd(TAG, "Data at Offset: " + HexString.bufferToHex(respData, offset, 200));
                            byte chk3d = respData[offset];
                            if (chk3d == 0x3d)
                            {
                                Setup.Logd(TAG, "VERIFIED.........3d");
                            } else
                            {
                                Setup.Logd(TAG, "NOT VERIFIED.........3d");
                            }

                            // Uncompressed image length sits 3 bytes into the section and is 4
                            // bytes wide; the image follows at section start plus 7.
                            int ll0 = (respData[offset + 3] & 0xFF);
                            int hh1 = (respData[offset + 4] & 0xFF);
                            int hh2 = (respData[offset + 5] & 0xFF);
                            int hh3 = (respData[offset + 6] & 0xFF);

                            iImgBufLen = ll0 + (hh1 * 256) + (hh2 * 256 * 256) + (hh3 * 256 * 256 * 256);
                            Setup.Logd(TAG, "Uncmp Image Length: " + iImgBufLen);

                            // Same bounds test as the synchronous branch: a wrapped negative sum
                            // or a length beyond the remaining payload returns -2, with the
                            // template already stored.
                            if (iImgBufLen < 0 || iImgBufLen > respData.length - (offset + 3 + 4))
                            {
                                returnCode = -2;
                                return null;
                            }
                            byte[] bImageBuf = new byte[iImgBufLen];
                            System.arraycopy(respData, (offset + 3 + 4), bImageBuf, 0, iImgBufLen);

                            Setup.Logd(TAG, "Uncmp Image DATA:\n" + HexString.bufferToHex(bImageBuf, 0, 200));

                            returnCode = -1;
                            return bImageBuf;

                        } else
                        {
                            Setup.Logd(TAG, "Doing Compressed");

                            int offset = 0, iTempLen = 0, iImgBufLen = 0;

                            if (bMinutiaeType == respData[0])
                            {
                                Setup.Logd(TAG, "Template Verified" + respData[0]);
                            } else
                            {
                                Setup.Logd(TAG, "Template NOT Verified" + respData[0]);
                            }

                            l = (respData[1] & 0xFF);
                            h1 = (respData[2] & 0xFF);
                            iTempLen = l + (h1 * 256);

                            Setup.Logd(TAG, "Template Length: " + iTempLen);
                            byte[] bTemplateBuf = new byte[iTempLen];
                            System.arraycopy(respData, 3, bTemplateBuf, 0, iTempLen);
                            glbImageTemplateBuf = new ByteBuffer();
                            glbImageTemplateBuf.appendBytes(bTemplateBuf);
                            Setup.Logd(TAG, "Template DATA:\n" + HexString.bufferToHex(bTemplateBuf));

                            offset = iTempLen + 3;
                            Setup.Logd(TAG, ">>>>>OFFSET: " + offset);
                            Setup.Logd(TAG, "Data at Offset: " + HexString.bufferToHex(respData, offset, 700));
                            byte chk3d = respData[offset];
                            if (chk3d == 0x3d)
                            {
                                Setup.Logd(TAG, "VERIFIED.........3d");
                            } else
                            {
                                Setup.Logd(TAG, "NOT VERIFIED.........3d");
                            }

                            // Two-byte image length for COMPRESSED or WSQ; the image follows at
                            // section start plus 3.
                            int ll0 = (respData[offset + 1] & 0xFF);
                            int hh1 = (respData[offset + 2] & 0xFF);
                            iImgBufLen = ll0 + (hh1 * 256);

                            Setup.Logd(TAG, "Template Length: " + iImgBufLen);
                            byte[] bImageBuf = new byte[iImgBufLen];
                            System.arraycopy(respData, (offset + 3), bImageBuf, 0, iImgBufLen);

                            Setup.Logd(TAG, "Template DATA:\n" + HexString.bufferToHex(bImageBuf, 0, 700));

                            // Success code is set before the optional WSQ trim, and a trim that
                            // throws is turned into -2 by the catch.
                            returnCode = -1;
                            // WSQ data comes with a 24 byte header that is removed
                            if (eImageType == ImageData.WSQ)
                            {
                                Setup.Logd(TAG, "Removing the unwanted header bytes of WSQ format");
                                byte[] bOutWsq = new byte[bImageBuf.length - 24];
                                System.arraycopy(bImageBuf, 24, bOutWsq, 0, bOutWsq.length);
                                return bOutWsq;
                            } else
                            {
                                return bImageBuf;
                            }
                        }

                    } // if for hasNoMoreAsyncData....
                }  // while true
            } // else of non-asycn

        } catch (Exception e)
        {
            Setup.Logd(TAG, "Exception in Capture " + e);
            e.printStackTrace();
            returnCode = -2;
            return null;
        }
    } // end of capture image 1

    private byte[] bCaptureImage2(Template eMinutiaeType, ImageData eImageType, int iTimeOut, boolean bAsyncEvent, OutputStream outSt, InputStream inSt1)
    {
        // Same protocol as bCaptureImage1 without the debug file: only COMPRESSED and UNCOMPRESSED
        // pass the format check, and the asynchronous body loop reads exactly the bytes available
        // instead of fixed 8192-byte chunks.
        BufferedInputStream inSt = new BufferedInputStream(inSt1);
        byte[] bytebuff = new byte[6];
        ByteBuffer buffer = new ByteBuffer();
        boolean flag = false;

        switch (eMinutiaeType)
        {
            case ISO_19794_02_FMC_COMPACT:
                ENROLL_IMAGE[7] = bISO_19794_02_FMC_COMPACT;
                break;
            case PK_COMP_V2:
                ENROLL_IMAGE[7] = bPK_COMP_V2;
                break;
            case PK_MAT:
                ENROLL_IMAGE[7] = bPK_MAT;
                break;
            case ANSI:
                ENROLL_IMAGE[7] = bANSI;
                break;
            case ISO_19794_02_FMC_NORMAL:
                ENROLL_IMAGE[7] = bISO_19794_02_FMC_NORMAL;
                break;
            case ISO_19794_02_FMR:
                ENROLL_IMAGE[7] = bISO_19794_02_FMR;
                break;
            case MINEX_A:
                ENROLL_IMAGE[7] = bMINEX_A;
                break;
            case PK_MAT_NORM:
                ENROLL_IMAGE[7] = bPK_MAT_NORM;
                break;
            case PK_COMP_NORM:
                ENROLL_IMAGE[7] = bPK_COMP_NORM;
                break;
            default:
                returnCode = -3;
                return null;
        }
        byte bMinutiaeType = ENROLL_IMAGE[7];

        if (iTimeOut >= 0 && iTimeOut <= 3600)
        {
            flag = true;
        }
        if (!flag)
        {
            returnCode = -3;
            return null;
        }

        try
        {
            Setup.Logi(TAG, "######### Calling vFlushJunkData ");
            setAsyncFingerPosition((byte) (0x0));

            // Presetting an empty template buffer and -2 gives the same failure guarantees as in
            // bCaptureImage1.
            glbImageTemplateBuf = new ByteBuffer();
            returnCode = -2;

            vFlushJunkData();

            Setup.Logi(TAG, "######### Called vFlushJunkData Sleep");
            SystemClock.sleep(350);
            Setup.Logi(TAG, "######### Called vFlushJunkData Sleep OVER.");


            if (bAsyncEvent)
            {
                ENROLL_IMAGE[9] = 1;
            } else
            {
                ENROLL_IMAGE[9] = 0;
            }
            if (iTimeOut > 0)
            {
                ENROLL_IMAGE[5] = (byte) (iTimeOut & 0xFF);
                ENROLL_IMAGE[6] = (byte) ((iTimeOut >> 8) & 0xFF);
            } else
            {
                ENROLL_IMAGE[5] = 0;
                ENROLL_IMAGE[6] = 0;
            }

            // Any format other than COMPRESSED or UNCOMPRESSED, WSQ included, returns -3 here,
            // after the flush but before any command is sent.
            if (eImageType == ImageData.COMPRESSED)
            {
                ENROLL_IMAGE[8] = 0x3c;
            } else if (eImageType == ImageData.UNCOMPRESSED)
            {
                ENROLL_IMAGE[8] = 0x2c;
            } else
            {
                returnCode = -3;
                return null;
            }

            outSt.flush();
            inSt.skip(inSt.available());
            outSt.write(ENROLL_IMAGE);
            Setup.Logd(TAG, "Capture Image Cmd: " + HexString.bufferToHex(ENROLL_IMAGE));

            byte[] data = null;

            if (!bAsyncEvent)
            {
                Setup.Logd(TAG, "NON Asynchronous Execution......!");
                SystemClock.sleep(100);
                Setup.Logd(TAG, "Sync inputstream available 1 : " + inSt.available());
                int avai = 0;                 //Waiting to get the data
                boolean blAsyncTimerStarted;
                if (iTimeOut == 0)
                {
                    blAsyncTimerStarted = false;
                    Setup.Logd(TAG, "Sync Waiting for input has been canceled due to infinite time Timer Not Started");
                } else
                {
                    toWaitFpsStopRecv = false;
                    blAsyncTimerStarted = true;
                    startTimer((long_TIME_OUT + (iTimeOut * 1000)), "Sync Tot i/p Wait");
                }
                // First-byte wait polling every 100 ms; expiry of the 3000 ms plus caller-seconds
                // timer ends with INCONSISTENT_DATA.
                do
                {
                    avai = inSt.available();
                    if (blAsyncTimerStarted && toWaitFpsStopRecv)
                    {
                        cancelTimer();
                        Setup.Loge(TAG, "Sync No Input data recived for long duration");
                        returnCode = INCONSISTENT_DATA;
                        return null;
                    }
                    SystemClock.sleep(100);
                    Setup.Logd(TAG, "Sync Waiting for input");
                } while (avai == 0);
                if (blAsyncTimerStarted)
                {
                    cancelTimer();
                }
                if (eImageType == ImageData.UNCOMPRESSED)
                {
                    bytebuff = new byte[8];
                }
                inSt.read(bytebuff);
                buffer.appendBytes(bytebuff);
                Setup.Logd(TAG, "Sync response data: " + HexString.bufferToHex(bytebuff));

                int l, h1, h2, h3, rev = 0;
                int read = 0;

                // The 0x40 case always appends the remaining input before reading index 6, since
                // this variant has no shortcut for the 8-byte uncompressed header.
                if (bytebuff[3] != (byte) 0x80)
                {
                    if (bytebuff[3] == (byte) 0x60)
                    {
                        returnCode = -35;
                        return null;
                    } else if (bytebuff[3] == 0x40)
                    {
                        ByteBuffer bufTemp = new ByteBuffer();
                        bufTemp.appendBytes(bytebuff);
                        if (inSt.available() > 0)
                        {
                            byte[] restData = new byte[inSt.available()];
                            inSt.read(restData);
                            bufTemp.appendBytes(restData);
                            byte[] bFinalData = bufTemp.getBuffer();
                            Setup.Logd(TAG, "Sync Complete Err Response data: " + HexString.bufferToHex(bFinalData));
                            if (bFinalData.length < 7)
                            {
                                returnCode = -2;
                                return null;
                            } else
                            {
                                returnCode = iVerifyReturnCode(bFinalData[6]);
                                return null;
                            }
                        } else
                        {
                            returnCode = -2;
                            return null;
                        }

                    } else
                    {
                        returnCode = -2;
                        return null;
                    }
                } else
                {
                    Setup.Logd(TAG, "Sync Response 80 Verified");
                }

                if (eImageType == ImageData.UNCOMPRESSED)
                {
                    Setup.Logd(TAG, "Sync Doing UN-Compressed");
                    l = (bytebuff[4] & 0xFF);
                    h1 = (bytebuff[5] & 0xFF);
                    h2 = (bytebuff[6] & 0xFF);
                    h3 = (bytebuff[7] & 0xFF);
                    rev = l + (h1 * 256) + (h2 * 256 * 256) + (h3 * 256 * 256 * 256);
                } else
                {
                    Setup.Logd(TAG, ">>>>>>>>>>>>>>>>>>>> Doing Compressed");
                    l = (bytebuff[4] & 0xFF);
                    h1 = (bytebuff[5] & 0xFF);
                    rev = l + (h1 * 256);
                }

                Setup.Logd(TAG, "Calculated rev: " + rev);
                // Expected body L + 2, as in bCaptureImage1; the payload cut below keeps L + 1
                // bytes.
                rev = rev + 1 + 1;
                read = 0;
                toWaitFpsStopRecv = false;
                startTimer(long_TIME_OUT, "Tmp&Img Data");
                boolean blTimerStarted = true;
                // Idle-timer body read polling every 25 ms with chunks capped at 8192 bytes,
                // identical to the synchronous path of bCaptureImage1 minus the file writes.
                while (read != rev)
                {
                    if (read > rev)
                    {
                        returnCode = INCONSISTENT_DATA;
                        Setup.Loge(TAG, "=== Sync EXCESS INCONSISTENT DATA at Temp and Img Data");
                        Setup.Loge(TAG, "=== Sync Expected Data: " + rev + ", Received Data so far: " + read);
                        return null;
                    }
                    SystemClock.sleep(25);
                    int readnow = inSt.available();
                    Setup.Logd(TAG, ">>>> >>> >> > Sync inputstream data available 2 inst : " + readnow);

                    if (toWaitFpsStopRecv)
                    {
                        cancelTimer();
                        blTimerStarted = false;
                        returnCode = INCONSISTENT_DATA;
                        Setup.Loge(TAG, "=== Sync INCONSISTENT DATA at Temp and Img Data");
                        Setup.Loge(TAG, "=== Sync Expected Data: " + rev + ", Received Data so far: " + read);
                        return null;
                    }

                    int iBufSize = 8192;
                    if (readnow > iBufSize)
                    {
                        readnow = iBufSize;
                    }

                    if (readnow == 0)
                    {
                        if (!blTimerStarted)
                        {
                            toWaitFpsStopRecv = false;
                            startTimer(long_TIME_OUT, "Temp&Img Sync Data");
                            blTimerStarted = true;
                        }
                        continue;
                    } else
                    {
                        cancelTimer();
                        toWaitFpsStopRecv = false;
                        blTimerStarted = false;
                    }

                    data = new byte[iBufSize];   //Creating byte array for it
                    int x = inSt.read(data);     //Adaptive data length

                    if (x < iBufSize)
                    {
                        Setup.Logd(TAG, "<<><<>><>> Sync TO BE READ : " + iBufSize + ", but now : " + x);
                        readnow = x;
                    }
                    read += readnow;

                    if (readnow > 10)
                    {
                        Setup.Logd(TAG, ">>> >> > Sync Data Read : " + HexString.bufferToHex(data, 0, 10));
                    } else
                    {
                        Setup.Logd(TAG, ">>> >> > Sync Data Read : " + HexString.bufferToHex(data, 0, readnow));
                    }
                    Setup.Logd(TAG, " Sync rev: " + rev + " X: " + x + ", read1: " + read + ", readnow: " + readnow);
                    buffer.appendBytes(data, readnow);
                    Setup.Logd(TAG, ">>> >> > Sync Curr Buff Len ! : " + buffer.length());
                }

                byte[] minutiaedata1 = buffer.getBuffer();
                byte[] respData;
                int protoLen = 0;
                int protoOffset = 0;
                if (eImageType == ImageData.UNCOMPRESSED)
                {
                    protoLen = 9;
                    protoOffset = 8;
                } else
                {
                    protoLen = 7;
                    protoOffset = 6;
                }

                respData = new byte[minutiaedata1.length - protoLen];
                Setup.Logd(TAG, "Sync Total data Len: " + minutiaedata1.length);
                Setup.Logd(TAG, "Sync Image data Len: " + respData.length);
                Setup.Logd(TAG, "\nSync Tot Image data: " + HexString.bufferToHex(minutiaedata1, 0, 70));
                System.arraycopy(minutiaedata1, protoOffset, respData, 0, (minutiaedata1.length - protoLen));
                Setup.Logd(TAG, "Sync Resp data: " + HexString.bufferToHex(respData, 0, 70));

                // Template and image parsing match bCaptureImage1; the compressed branch below
                // returns the image without any header trimming because WSQ cannot reach it.
                if (eImageType == ImageData.UNCOMPRESSED)
                {
                    Setup.Logd(TAG, "Sync Doing UN-Compressed");
                    int offset = 0, iTempLen = 0, iImgBufLen = 0;

                    if (bMinutiaeType == respData[0])
                    {
                        Setup.Logd(TAG, "Sync Template Verified: " + respData[0]);
                    } else
                    {
                        Setup.Logd(TAG, "Sync Template NOT Verified: " + respData[0]);
                    }

                    l = (respData[1] & 0xFF);
                    h1 = (respData[2] & 0xFF);
                    iTempLen = l + (h1 * 256);

                    Setup.Logd(TAG, "Sync Template Length: " + iTempLen);
                    byte[] bTemplateBuf = new byte[iTempLen];
                    System.arraycopy(respData, 3, bTemplateBuf, 0, iTempLen);
                    glbImageTemplateBuf = new ByteBuffer();
                    glbImageTemplateBuf.appendBytes(bTemplateBuf);
                    Setup.Logd(TAG, "Sync Template DATA:\n" + HexString.bufferToHex(bTemplateBuf));

                    offset = iTempLen + 3;
                    Setup.Logd(TAG, ">>>>> OFFSET: " + offset);
                    Setup.Logd(TAG, "Sync Data at Offset: " + HexString.bufferToHex(respData, offset, 70));
                    byte chk3d = respData[offset];
                    if (chk3d == 0x3d)
                    {
                        Setup.Logd(TAG, "Sync VERIFIED.........3d");
                    } else
                    {
                        Setup.Logd(TAG, "Sync NOT VERIFIED.........3d");
                    }
                    int ll0 = (respData[offset + 3] & 0xFF);
                    int hh1 = (respData[offset + 4] & 0xFF);
                    int hh2 = (respData[offset + 5] & 0xFF);
                    int hh3 = (respData[offset + 6] & 0xFF);

                    iImgBufLen = ll0 + (hh1 * 256) + (hh2 * 256 * 256) + (hh3 * 256 * 256 * 256);
                    Setup.Logd(TAG, "Sync (Uncmp)Image Data Length: " + iImgBufLen);

                    if (iImgBufLen < 0 || iImgBufLen > respData.length - (offset + 3 + 4))
                    {
                        returnCode = -2;
                        return null;
                    }
                    byte[] bImageBuf = new byte[iImgBufLen];
                    System.arraycopy(respData, (offset + 3 + 4), bImageBuf, 0, iImgBufLen);
                    Setup.Logd(TAG, "Sync Image DATA:\n" + HexString.bufferToHex(bImageBuf, 0, 70));

                    returnCode = -1;
                    return bImageBuf;

                } else
                {
                    Setup.Logd(TAG, "Sync Doing Compressed");

                    int offset = 0, iTempLen = 0, iImgBufLen = 0;

                    if (bMinutiaeType == respData[0])
                    {
                        Setup.Logd(TAG, "Sync Template Verified" + respData[0]);
                    } else
                    {
                        Setup.Logd(TAG, "Sync Template NOT Verified" + respData[0]);
                    }

                    l = (respData[1] & 0xFF);
                    h1 = (respData[2] & 0xFF);
                    iTempLen = l + (h1 * 256);

                    Setup.Logd(TAG, "Sync Finger Template Length: " + iTempLen);
                    byte[] bTemplateBuf = new byte[iTempLen];
                    System.arraycopy(respData, 3, bTemplateBuf, 0, iTempLen);
                    glbImageTemplateBuf = new ByteBuffer();
                    glbImageTemplateBuf.appendBytes(bTemplateBuf);
                    Setup.Logd(TAG, "Sync Finger Template DATA:\n" + HexString.bufferToHex(bTemplateBuf));

                    offset = iTempLen + 3;
                    Setup.Logd(TAG, ">>>>>Sync OFFSET: " + offset);
                    Setup.Logd(TAG, "Sync Data at Offset: " + HexString.bufferToHex(respData, offset, 70));
                    byte chk3d = respData[offset];
                    if (chk3d == 0x3d)
                    {
                        Setup.Logd(TAG, "Sync VERIFIED.........3d");
                    } else
                    {
                        Setup.Logd(TAG, "Sync NOT VERIFIED.........3d");
                    }

                    int ll0 = (respData[offset + 1] & 0xFF);
                    int hh1 = (respData[offset + 2] & 0xFF);
                    iImgBufLen = ll0 + (hh1 * 256);

                    Setup.Logd(TAG, "Sync Image Data(Cmp) Length: " + iImgBufLen);
                    byte[] bImageBuf = new byte[iImgBufLen];
                    System.arraycopy(respData, (offset + 3), bImageBuf, 0, iImgBufLen);

                    Setup.Logd(TAG, "Sync Image (Cmp) DATA:\n" + HexString.bufferToHex(bImageBuf, 0, 70));

                    returnCode = -1;
                    return bImageBuf;
                }

            } else   // for Asynchronous
            {
                // Header buffer sized by format as in bCaptureImage1: 8 bytes for UNCOMPRESSED, 6
                // otherwise.
                byte[] minData = null;
                if (eImageType == ImageData.UNCOMPRESSED)
                {
                    minData = new byte[8];
                } else
                {
                    minData = new byte[6];
                }

                int avai = 0;
                Setup.Logd(TAG, "Asynchronous Execution......!");
                int cnt = 1;
                boolean hasNoMoreAsyncData = false;      //Waiting to get the finger position data
                boolean blAsyncTimerStarted;

                if (iTimeOut == 0)
                {
                    blAsyncTimerStarted = false;
                } else
                {
                    toWaitFpsStopRecv = false;
                    blAsyncTimerStarted = true;
                    startTimer((long_TIME_OUT + (iTimeOut * 1000)), "Async Data");
                }

                while (true)       //Waiting to get the data
                {
                    // Packets are polled every 25 ms here; each pass reads one 5-byte packet and
                    // either updates the finger position or starts the final header.
                    SystemClock.sleep(25);
                    do
                    {
                        avai = inSt.available();
                        if (blAsyncTimerStarted && toWaitFpsStopRecv)
                        {
                            cancelTimer();
                            returnCode = INCONSISTENT_DATA;
                            Setup.Logd(TAG, "INCONSISTENT DATA at Async Data");
                            return null;
                        }
                        SystemClock.sleep(25);
                        Setup.Logd(TAG, "Waiting for async input");
                    } while (avai == 0);

                    Setup.Logd(TAG, "Available Data to read: " + avai);

                    if (avai > 0)
                    {
                        byte[] asyncBuf = new byte[5];
                        int lenReadNow = inSt.read(asyncBuf);
                        Setup.Logd(TAG, "Current read Data<" + cnt++ + ">: " + HexString.bufferToHex(asyncBuf));

                        if (asyncBuf[2] != 0x00)
                        {
                            hasNoMoreAsyncData = true;
                            System.arraycopy(asyncBuf, 0, minData, 0, lenReadNow);
                            Setup.Logd(TAG, ">>> Async Data Complete....! minData: " + HexString.bufferToHex(minData));
                        } else
                        {
                            setAsyncFingerPosition(asyncBuf[3]);
                        }
                    }

                    // Header completion as in bCaptureImage1: stop the overall timer, read 3 or 1
                    // more bytes into minData from index 5, append it to buffer.
                    if (hasNoMoreAsyncData)
                    {
                        if (blAsyncTimerStarted) {
                            cancelTimer();
                        }
                        SystemClock.sleep(25);
                        avai = inSt.available();
                        Setup.Logd(TAG, "inputstream available 1 : " + avai);
                        byte[] data1;
                        if (eImageType == ImageData.UNCOMPRESSED)
                        {
                            data1 = new byte[3];
                        } else
                        {
                            data1 = new byte[1];
                        }
                        Setup.Logd(TAG, "Available Data:>" + avai);
                        int result = inSt.read(data1);
                        Setup.Logd(TAG, "result: " + result + ", data1Len: " + data1.length);

                        System.arraycopy(data1, 0, minData, 5, data1.length);

                        Setup.Logd(TAG, "response data: " + HexString.bufferToHex(minData));
                        buffer.appendBytes(minData);

                        // Status handling matches bCaptureImage1: the uncompressed error byte
                        // comes from the header, the compressed one from a 10-byte frame extended
                        // by up to 4 further bytes.
                        if (minData[3] != (byte) 0x80)
                        {
                            Setup.Loge(TAG, "..... A ERROR IS PRESENT, STATUS NOT 0x80 .....");
                            if (eImageType == ImageData.UNCOMPRESSED)
                            {
                                Setup.Loge(TAG, "..... Un-Comp ERROR Data is, " + HexString.bufferToHex(minData));
                                returnCode = iVerifyReturnCode(minData[6]);
                                return null;
                            } else
                            {
                                byte[] bErrData = new byte[10];
                                byte[] bDataLeft = new byte[4];
                                int iLeft = inSt.read(bDataLeft);
                                System.arraycopy(minData, 0, bErrData, 0, minData.length);
                                System.arraycopy(bDataLeft, 0, bErrData, minData.length, iLeft);

                                Setup.Loge(TAG, "..... Comp ERROR Data is, " + HexString.bufferToHex(bErrData));
                                returnCode = iVerifyReturnCode(bErrData[6]);
                                return null;
                            }
                        } else
                        {
                            Setup.Logi(TAG, "..... 0x80 Received hence continue .....");
                        }

                        int l, h1, h2, h3, rev = 0;

                        if (eImageType == ImageData.UNCOMPRESSED)
                        {
                            Setup.Logd(TAG, "Doing UN-Compressed");
                            l = (minData[4] & 0xFF);
                            h1 = (minData[5] & 0xFF);
                            h2 = (minData[6] & 0xFF);
                            h3 = (minData[7] & 0xFF);
                            rev = l + (h1 * 256) + (h2 * 256 * 256) + (h3 * 256 * 256 * 256);
                        } else
                        {
                            Setup.Logd(TAG, "Doing Compressed");
                            l = (minData[4] & 0xFF);
                            h1 = (minData[5] & 0xFF);
                            rev = l + (h1 * 256);
                        }
                        Setup.Logi(TAG, "Starting Data Read - Calculated rev: " + rev);

                        rev = rev + 1 + 1;

                        Setup.Logd(TAG, "Calculated Total Expected Data(rev): " + rev);

                        byte[] minutiaedata;

                        int read = 0;

                        toWaitFpsStopRecv = false;
                        startTimer(long_TIME_OUT, "Temp&Img Data");
                        boolean blTimerStarted = true;
                        boolean blOneTime = true;
                        // Body loop sized to what is available: each read uses an array of exactly
                        // iAvailableNow bytes, adds the count read, and leaves as soon as read
                        // reaches rev; every successful read cancels the idle timer, and an empty
                        // poll re-arms it.
                        while (read != rev)
                        {
                            if (read > rev)
                            {
                                returnCode = INCONSISTENT_DATA;
                                Setup.Loge(TAG, "=== EXCESS INCONSISTENT DATA at Temp and Img Data");
                                Setup.Loge(TAG, "=== Expected Data: " + rev + ", Received Data so far: " + read);
                                return null;
                            }

                            if (toWaitFpsStopRecv)
                            {
                                cancelTimer();
                                blTimerStarted = false;
                                returnCode = INCONSISTENT_DATA;
                                Setup.Loge(TAG, "=== INCONSISTENT DATA at Temp and Img Data");
                                Setup.Loge(TAG, "=== Expected Data: " + rev + ", Received Data so far: " + read);
                                return null;
                            }

                            int iAvailableNow = inSt.available();
                            Setup.Logd(TAG, ">>>> >> > inst data available 2 ! : " + iAvailableNow);

                            int iBufSize = 1;
                            if (iAvailableNow > 0)
                            {
                                iBufSize = iAvailableNow;
                            } else
                            {
                                iBufSize = 1;
                            }

                            int x = 0;
                            if (iAvailableNow == 0)
                            {
                                if (!blTimerStarted)
                                {
                                    toWaitFpsStopRecv = false;
                                    startTimer(long_TIME_OUT, "Tmp&Img Data");
                                    blTimerStarted = true;
                                }
                                continue;
                            }
                            data = new byte[iBufSize];   //Creating byte array for it
                            x = inSt.read(data);     //Adaptive data length
                            if (x > 0)
                            {
                                buffer.appendBytes(data, x);
                                read = read + x;
                                Setup.Logd(TAG, "x: " + x + ", read1: " + read + ", Data Read : " + HexString.bufferToHex(data));
                                cancelTimer();
                                if (read >= rev)
                                {
                                    break;
                                }
                            }
                            toWaitFpsStopRecv = false;
                            blTimerStarted = false;
                        }
                        cancelTimer();

                        // buffer keeps every byte read, including any beyond rev from the last
                        // chunk; the parsing below relies only on the embedded length fields, so
                        // extra trailing bytes end up in respData but not in the returned image.
                        minutiaedata = buffer.getBuffer();
                        int protoLen = 0;
                        int protoOffset = 0;
                        if (eImageType == ImageData.UNCOMPRESSED)
                        {
                            protoLen = 9;
                            protoOffset = 8;
                        } else
                        {
                            protoLen = 7;
                            protoOffset = 6;
                        }

                        byte[] respData = new byte[minutiaedata.length - protoLen];
                        Setup.Logd(TAG, "Total data Len: " + minutiaedata.length);
                        Setup.Logd(TAG, "Image data Len: " + respData.length);
                        Setup.Logd(TAG, "\nTot Image data: " + HexString.bufferToHex(minutiaedata, 0, 200));
                        System.arraycopy(minutiaedata, protoOffset, respData, 0, (minutiaedata.length - protoLen));
                        Setup.Logd(TAG, "Resp data: " + HexString.bufferToHex(respData, 0, 200));

                        if (eImageType == ImageData.UNCOMPRESSED)
                        {
                            Setup.Logd(TAG, "Doing UN-Compressed");

                            int offset = 0, iTempLen = 0, iImgBufLen = 0;

                            if (bMinutiaeType == respData[0])
                            {
                                Setup.Logd(TAG, "Template Verified: " + respData[0]);
                            } else
                            {
                                Setup.Logd(TAG, "Template NOT Verified: " + respData[0]);
                            }

                            l = (respData[1] & 0xFF);
                            h1 = (respData[2] & 0xFF);
                            iTempLen = l + (h1 * 256);

                            Setup.Logd(TAG, "Template Length: " + iTempLen);
                            byte[] bTemplateBuf = new byte[iTempLen];
                            System.arraycopy(respData, 3, bTemplateBuf, 0, iTempLen);
                            glbImageTemplateBuf = new ByteBuffer();
                            glbImageTemplateBuf.appendBytes(bTemplateBuf);
                            Setup.Logd(TAG, "Template DATA:\n" + HexString.bufferToHex(bTemplateBuf));

                            offset = iTempLen + 3;
                            Setup.Logd(TAG, ">>>>>OFFSET: " + offset);
                            Setup.Logd(TAG, "Data at Offset: " + HexString.bufferToHex(respData, offset, 200));
                            byte chk3d = respData[offset];
                            if (chk3d == 0x3d)
                            {
                                Setup.Logd(TAG, "VERIFIED.........3d");
                            } else
                            {
                                Setup.Logd(TAG, "NOT VERIFIED.........3d");
                            }

                            int ll0 = (respData[offset + 3] & 0xFF);
                            int hh1 = (respData[offset + 4] & 0xFF);
                            int hh2 = (respData[offset + 5] & 0xFF);
                            int hh3 = (respData[offset + 6] & 0xFF);

                            iImgBufLen = ll0 + (hh1 * 256) + (hh2 * 256 * 256) + (hh3 * 256 * 256 * 256);
                            Setup.Logd(TAG, "Uncmp Image Length: " + iImgBufLen);

                            if (iImgBufLen < 0 || iImgBufLen > respData.length - (offset + 3 + 4))
                            {
                                returnCode = -2;
                                return null;
                            }
                            byte[] bImageBuf = new byte[iImgBufLen];
                            System.arraycopy(respData, (offset + 3 + 4), bImageBuf, 0, iImgBufLen);

                            Setup.Logd(TAG, "Uncmp Image DATA:\n" + HexString.bufferToHex(bImageBuf, 0, 200));

                            returnCode = -1;
                            return bImageBuf;

                        } else
                        {
                            Setup.Logd(TAG, "Doing Compressed");

                            int offset = 0, iTempLen = 0, iImgBufLen = 0;

                            if (bMinutiaeType == respData[0])
                            {
                                Setup.Logd(TAG, "Template Verified" + respData[0]);
                            } else
                            {
                                Setup.Logd(TAG, "Template NOT Verified" + respData[0]);
                            }

                            l = (respData[1] & 0xFF);
                            h1 = (respData[2] & 0xFF);
                            iTempLen = l + (h1 * 256);

                            Setup.Logd(TAG, "Template Length: " + iTempLen);
                            byte[] bTemplateBuf = new byte[iTempLen];
                            System.arraycopy(respData, 3, bTemplateBuf, 0, iTempLen);
                            glbImageTemplateBuf = new ByteBuffer();
                            glbImageTemplateBuf.appendBytes(bTemplateBuf);
                            Setup.Logd(TAG, "Template DATA:\n" + HexString.bufferToHex(bTemplateBuf));

                            offset = iTempLen + 3;
                            Setup.Logd(TAG, ">>>>>OFFSET: " + offset);
                            Setup.Logd(TAG, "Data at Offset: " + HexString.bufferToHex(respData, offset, 700));
                            byte chk3d = respData[offset];
                            if (chk3d == 0x3d)
                            {
                                Setup.Logd(TAG, "VERIFIED.........3d");
                            } else
                            {
                                Setup.Logd(TAG, "NOT VERIFIED.........3d");
                            }

                            // Compressed image length from section bytes 1-2; the image is
                            // returned as is, since only COMPRESSED reaches this branch.
                            int ll0 = (respData[offset + 1] & 0xFF);
                            int hh1 = (respData[offset + 2] & 0xFF);
                            iImgBufLen = ll0 + (hh1 * 256);

                            Setup.Logd(TAG, "Template Length: " + iImgBufLen);
                            byte[] bImageBuf = new byte[iImgBufLen];
                            System.arraycopy(respData, (offset + 3), bImageBuf, 0, iImgBufLen);

                            Setup.Logd(TAG, "Template DATA:\n" + HexString.bufferToHex(bImageBuf, 0, 700));

                            returnCode = -1;
                            return bImageBuf;

                        }
                    } // if for hasNoMoreAsyncData....
                }  // while true
            } // else of non-asycn

        } catch (Exception e)
        {
            Setup.Logd(TAG, "Exception in Capture " + e);
            e.printStackTrace();
            returnCode = -2;
            return null;
        }
    } // end of capture image 2

    /**
     * Verifies th given single template is matched or not.
     *
     * @param iTimeout : Used to time out.
     * @param blAsyncEvent : Used for async call.
     * @param eMinutaeType
     * @param bTemplate : Minutiae data of the given template.
     * @return Returns -1 if matched, otherwise an error code.
     */
    public int iVerifyTemplate(int iTimeout, boolean blAsyncEvent, Template eMinutaeType, byte[] bTemplate)
    {
        // Only the demo-mode gate and the license check apply; the demo refusal returns -30
        // without storing it, and the license path has already written returnCode.
        if (!gSetup.isDemoMode())
        {
            return -30;
        }

        int tmp = iDoFpsVerification();
        if (tmp != -1)
        {
            return tmp;
        }

        // Returns -1 when the device reports a plain match, otherwise whatever iVerifyAll
        // produced, including a positive value when the reply carries a payload byte.
        return iVerifyTemplate1(iTimeout, blAsyncEvent, eMinutaeType, bTemplate, outSt, inSt);
    }

    private int iVerifyTemplate1(int iTimeout, boolean blAsyncEvent, Template eTemplateType, byte[] bTemplate, OutputStream outSt, InputStream inSt)
    {
        // noTemps becomes the template-count byte of the verify body.
        byte noTemps = 0;
        // Template code for verification comes from the TEMP_ constants, not the capture codes.
        switch (eTemplateType)
        {
            case ISO_19794_02_FMC_COMPACT:
                VERIFY_TEMP[4] = TEMP_ISO_19794_02_FMC_COMPACT;
                break;
            case PK_COMP_V2:
                VERIFY_TEMP[4] = TEMP_PK_COMP_V2;
                break;
            case PK_MAT:
                VERIFY_TEMP[4] = TEMP_PK_MAT;
                break;
            case ANSI:
                VERIFY_TEMP[4] = TEMP_ANSI;
                break;
            case ISO_19794_02_FMC_NORMAL:
                VERIFY_TEMP[4] = TEMP_ISO_19794_02_FMC_NORM;
                break;
            case ISO_19794_02_FMR:
                VERIFY_TEMP[4] = TEMP_ISO_19794_02_FMR;
                break;
            case MINEX_A:
                VERIFY_TEMP[4] = TEMP_MINEX_A;
                break;
            case PK_MAT_NORM:
                VERIFY_TEMP[4] = TEMP_PK_MAT_NORM;
                break;
            case PK_COMP_NORM:
                VERIFY_TEMP[4] = TEMP_PK_COMP_NORM;
                break;
            default:
                returnCode = -3;
                return -3;
        }
        byte temptype = VERIFY_TEMP[4];

        byte asyncType = 0;
        if (blAsyncEvent)
        {
            asyncType = 1;
        } else
        {
            asyncType = 0;
        }

        // The count is fixed at 1 here, so the range check that follows always passes and one
        // template is sent.
        int iNoofTemplates = 1;
        if (iNoofTemplates <= 0 || iNoofTemplates > 10)
        {
            returnCode = -3;
            return -3;
        }

        noTemps = (byte) (0xFF & iNoofTemplates);

        byte[][] newdata = new byte[1][];

        // Timeout range 0 to 3600 seconds; nothing has been sent yet, so -3 here leaves the device
        // untouched.
        if (iTimeout < 0 || iTimeout > 3600)
        {
            returnCode = -3;
            return -3;
        }

        // Timeout low byte then high byte: 600 is 0x0258, giving 0x58 then 0x02. The shift is
        // applied before the mask because >> binds tighter than &.
        byte len_0 = (byte) (0xFF & iTimeout);
        byte len_1 = (byte) (0xFF & iTimeout >> 8);

        // Body layout: timeout (2 bytes), template count, async flag, template code, then each
        // template as a 2-byte length and its bytes; makeCommand wraps it with command type 0x0a.
        // A 200-byte template gives a body of 5 + 2 + 200 = 207 bytes.
        ByteBuffer buf = new ByteBuffer();
        newdata[0] = bTemplate;
        buf.appendByte(len_0);
        buf.appendByte(len_1);
        buf.appendByte(noTemps);
        buf.appendByte(asyncType);
        buf.appendByte(temptype);
        buf.appendBytes(formdata(newdata)); //Searched Template
        byte[] cmdFinal = makeCommand((byte) 0x0a, buf.getBuffer());

        Setup.Logd(TAG, "iVerifyTemplate1 Command : " + HexString.bufferToHex(cmdFinal));

        // The single-template result passes through unchanged, so a match reads as -1 here, while
        // the multi-template paths translate -1 to 0.
        returnCode = iVerifyAll(blAsyncEvent, cmdFinal, iTimeout, outSt, inSt);
        return returnCode;

    }

    /**
     * Verifies many templates with the given searched template and returns the
     * matched.
     *
     * @param iTimeout : Used to time out.
     * @param blAsyncEvent : Used for async call.
     * @param eMinutiaeType : Used to give template type.
     * @param iNoofTemplates : Number of templates given for verification.
     * @param bSearchtemplate : Byte array of minutiae data of templates.
     * @return Returns the matched template index reported by the device, 0 if
     * matched without an index, else returns error code as negetive
     */
    public int iVerifyManyTemplates(int iTimeout, boolean blAsyncEvent, Template eMinutiaeType, int iNoofTemplates, byte[][] bSearchtemplate)
    {
        // Demo, full-mode and license gates, each stored in returnCode before returning.
        if (!gSetup.isDemoMode())
        {
            returnCode = -30;
            return -30;
        }

        if (!gSetup.isFullMode())
        {
            returnCode = -32;
            return -32;
        }

        int tmp = iDoFpsVerification();
        if (tmp != -1)
        {
            returnCode = tmp;
            return tmp;
        }

        return iVerifyManyTemplates1(iNoofTemplates, iTimeout, blAsyncEvent, eMinutiaeType, bSearchtemplate, outSt, inSt);
    }

    private int iVerifyManyTemplates1(int iNoofTemplates, int iTimeout, boolean blAsyncEvent, Template eTemplateType, byte[][] bSearchtemplate, OutputStream outSt, InputStream inSt)
    {
        Setup.Logd(TAG, "Verify Many....!");
        // The caller's timeout is both encoded in the command and used by iVerifyAll for the
        // first-response wait.
        int responseTimeOut = iTimeout;

        byte noTemps = 0;
        switch (eTemplateType)
        {
            case ISO_19794_02_FMC_COMPACT:
                VERIFY_MATCH[1] = TEMP_ISO_19794_02_FMC_COMPACT;
                break;
            case PK_COMP_V2:
                VERIFY_MATCH[1] = TEMP_PK_COMP_V2;
                break;
            case PK_MAT:
                VERIFY_MATCH[1] = TEMP_PK_MAT;
                break;
            case ANSI:
                VERIFY_MATCH[1] = TEMP_ANSI;
                break;
            case ISO_19794_02_FMC_NORMAL:
                VERIFY_MATCH[1] = TEMP_ISO_19794_02_FMC_NORM;
                break;
            case ISO_19794_02_FMR:
                VERIFY_MATCH[1] = TEMP_ISO_19794_02_FMR;
                break;
            case MINEX_A:
                VERIFY_MATCH[1] = TEMP_MINEX_A;
                break;
            case PK_MAT_NORM:
                VERIFY_MATCH[1] = TEMP_PK_MAT_NORM;
                break;
            case PK_COMP_NORM:
                VERIFY_MATCH[1] = TEMP_PK_COMP_NORM;
                break;
            default:
                returnCode = -3;
                return -3;
        }
        byte temptype = VERIFY_MATCH[1];


        // These -3 exits return without writing returnCode, unlike the invalid-template exit
        // above.
        if (iTimeout < 0 || iTimeout > 3600)
        {
            return -3;
        }

        // Between 1 and 10 templates, and the count must equal the array length: iNoofTemplates 3
        // with a 2-element array returns -3.
        if (iNoofTemplates <= 0 || iNoofTemplates > 10)
        {
            return -3;
        }
        noTemps = (byte) (0xFF & iNoofTemplates);

        if (iNoofTemplates != bSearchtemplate.length)
        {
            return -3;
        }
        ByteBuffer buf = new ByteBuffer();
        Setup.Logd(TAG, "No of templates: " + bSearchtemplate.length);
        byte len_0 = (byte) (0xFF & iTimeout);
        byte len_1 = (byte) (0xFF & iTimeout >> 8);
        byte asyncType = 0;
        if (blAsyncEvent)
        {
            asyncType = 1;
        } else
        {
            asyncType = 0;
        }

        // Same body layout as the single-template verify, with all templates concatenated by
        // formdata in array order.
        buf.appendByte(len_0);
        buf.appendByte(len_1);
        buf.appendByte(noTemps);
        buf.appendByte(asyncType);
        buf.appendByte(temptype);
        buf.appendBytes(formdata(bSearchtemplate));
        byte[] cmdFinal = makeCommand((byte) 0x0a, buf.getBuffer());
        Setup.Logd(TAG, "iVerifyMany Command: " + HexString.bufferToHex(cmdFinal));

        int tmp = iVerifyAll(blAsyncEvent, cmdFinal, responseTimeOut, outSt, inSt);
        returnCode = tmp;
        // -1 from iVerifyAll, a match reported without payload, is returned as 0; any other value,
        // a matched index or a negative error, passes through. returnCode keeps the untranslated
        // -1.
        if (tmp == -1)
        {
            return 0;
        }

        return tmp;
    }

    public int iVerifyMatchTemplates(Template eMinutiaeType, int iNoofTemplates, byte[] bCmpTemplate, byte[][] bSearchtemplate)
    {
        // Gates as in iVerifyManyTemplates; the final result is stored in returnCode here, so a
        // translated 0 replaces the -1 that iVerifyAll recorded.
        if (!gSetup.isDemoMode())
        {
            returnCode = -30;
            return -30;
        }

        if (!gSetup.isFullMode())
        {
            returnCode = -32;
            return -32;
        }

        int tmp = iDoFpsVerification();
        if (tmp != -1)
        {
            returnCode = tmp;
            return tmp;
        }

        returnCode = iFpsVerifyMatchTemplates1(iNoofTemplates, eMinutiaeType, bCmpTemplate, bSearchtemplate, outSt, inSt);
        return returnCode;
    }

    private int iFpsVerifyMatchTemplates1(int iNoofTemplates, Template eTemplateType, byte[] bCmpTemplate, byte[][] bSearchtemplate, OutputStream outSt, InputStream inSt)
    {
        Setup.Logd(TAG, "Verify Match....!");
        // No timeout is sent, and 0 makes iVerifyAll wait for the first response without a timer;
        // the exchange is always synchronous.
        int responseTimeOut = 0;
        byte noTemps = 0;

        switch (eTemplateType)
        {
            case ISO_19794_02_FMC_COMPACT:
                VERIFY_MATCH[1] = TEMP_ISO_19794_02_FMC_COMPACT;
                break;
            case PK_COMP_V2:
                VERIFY_MATCH[1] = TEMP_PK_COMP_V2;
                break;
            case PK_MAT:
                VERIFY_MATCH[1] = TEMP_PK_MAT;
                break;
            case ANSI:
                VERIFY_MATCH[1] = TEMP_ANSI;
                break;
            case ISO_19794_02_FMC_NORMAL:
                VERIFY_MATCH[1] = TEMP_ISO_19794_02_FMC_NORM;
                break;
            case ISO_19794_02_FMR:
                VERIFY_MATCH[1] = TEMP_ISO_19794_02_FMR;
                break;
            case MINEX_A:
                VERIFY_MATCH[1] = TEMP_MINEX_A;
                break;
            case PK_MAT_NORM:
                VERIFY_MATCH[1] = TEMP_PK_MAT_NORM;
                break;
            case PK_COMP_NORM:
                VERIFY_MATCH[1] = TEMP_PK_COMP_NORM;
                break;
            default:
                returnCode = -3;
                return -3;
        }
        byte temptype = VERIFY_MATCH[1];


        // The count is range-checked but not compared with the array length; the count byte and
        // the array contents are sent as given.
        if (iNoofTemplates <= 0 || iNoofTemplates > 10)
        {
            returnCode = -3;
            return -3;
        }
        noTemps = (byte) (0xFF & iNoofTemplates);

        // Body: count, template code, the compare template as length plus bytes, then every search
        // template the same way, under command type 0x0b. One 150-byte compare template and two
        // 100-byte search templates give 2 + 152 + 204 = 358 body bytes.
        ByteBuffer buf = new ByteBuffer();
        Setup.Logd(TAG, "No of templates: " + bSearchtemplate.length);
        buf.appendByte(noTemps);
        buf.appendByte(temptype);
        byte[][] newdata = new byte[1][];
        newdata[0] = bCmpTemplate;
        buf.appendBytes(formdata(newdata)); //Compare template
        buf.appendBytes(formdata(bSearchtemplate)); //Searched Templates
        byte[] cmdFinal = makeCommand((byte) 0x0b, buf.getBuffer());
        Setup.Logd(TAG, ">VerifyMatch Command: " + HexString.bufferToHex(cmdFinal));

        int tmp = iVerifyAll(false, cmdFinal, responseTimeOut, outSt, inSt);
        returnCode = tmp;
        if (tmp == -1)
        {
            return 0;
        }

        return tmp;
    }

    private int iVerifyAll(boolean blAsync, byte[] cmdFinal, int iTimeOut, OutputStream outSt, InputStream inSt)
    {
        Setup.Logd(TAG, "<<<<< Verify ALL >>>>>");
        // Shared exchange for all verify commands: flush, send the prebuilt frame, then read a
        // 6-byte header and L + 1 body bytes, either directly or after async position packets.
        byte[] bytebuff = new byte[6];
        ByteBuffer buffer = new ByteBuffer();
        int result = 0;

        try
        {
            Setup.Logi(TAG, "######### Calling vFlushJunkData ");
            setAsyncFingerPosition((byte) 0);
            vFlushJunkData();
            Setup.Logi(TAG, "######### Called vFlushJunkData Sleep");
            SystemClock.sleep(350);
            Setup.Logi(TAG, "######### Called vFlushJunkData Sleep OVER.");

            // Buffered input is skipped right before the write so the next bytes read belong to
            // this verify reply.
            outSt.flush();
            inSt.skip(inSt.available());
            outSt.write(cmdFinal);
            Setup.Logd(TAG, "Enroll Cmd: " + HexString.bufferToHex(cmdFinal));

            byte[] data;
            byte[] minData = new byte[6];

            if (!blAsync)
            {
                Setup.Logd(TAG, "NON Asynchronous Execution......!");
                int iRespDataLen = 0;
                // 200 ms head start before polling, longer than the capture paths.
                SystemClock.sleep(200);
                Setup.Logd(TAG, "Sync inputstream available 1 : " + inSt.available());
                int avai = 0;                 //Waiting to get the data
                boolean blAsyncTimerStarted;
                if (iTimeOut == 0)
                {
                    blAsyncTimerStarted = false;
                    Setup.Logd(TAG, "Sync Waiting for input has been canceled due to infinite time Timer Not Started");
                } else
                {
                    toWaitFpsStopRecv = false;
                    blAsyncTimerStarted = true;
                    // Overall first-byte wait of 3000 ms plus the caller's seconds; with 0, as
                    // iFpsVerifyMatchTemplates1 passes, no timer runs.
                    startTimer((long_TIME_OUT + (iTimeOut * 1000)), "Sync Tot i/p Wait");
                }
                do
                {
                    avai = inSt.available();
                    if (blAsyncTimerStarted && toWaitFpsStopRecv)
                    {
                        cancelTimer();
                        Setup.Loge(TAG, "Sync No Input data recived for long duration");
                        returnCode = INCONSISTENT_DATA;
                        return returnCode;
                    }
                    SystemClock.sleep(100);
                    Setup.Logd(TAG, "Sync Waiting for input");
                } while (avai == 0);
                if (blAsyncTimerStarted)
                {
                    cancelTimer();
                }
                result = inSt.read(bytebuff);
                buffer.appendBytes(bytebuff);
                Setup.Logd(TAG, "response data: " + HexString.bufferToHex(bytebuff, 0, result));

                // iRespDataLen keeps the announced length L, which decides how the status is read
                // afterwards: L = 0 with 0x80 is a plain match, L > 0 means index 6 carries an
                // index or an error code.
                int l = (bytebuff[4] & 0xFF);
                int h = (bytebuff[5] & 0xFF);
                int rev = l + (h * 256);
                iRespDataLen = rev;
                int read = 0;
                rev = rev + 1;

                toWaitFpsStopRecv = false;
                startTimer(long_TIME_OUT, "Tmp&Img Data");
                boolean blTimerStarted = true;
                // Idle-timer body read polling every 100 ms with chunks capped at 8192 bytes; a
                // 3000 ms gap or an overshoot returns INCONSISTENT_DATA.
                while (read != rev)
                {
                    if (read > rev)
                    {
                        returnCode = INCONSISTENT_DATA;
                        Setup.Loge(TAG, "=== Sync EXCESS INCONSISTENT DATA at Temp and Img Data");
                        Setup.Loge(TAG, "=== Sync Expected Data: " + rev + ", Received Data so far: " + read);
                        return INCONSISTENT_DATA;
                    }
                    SystemClock.sleep(100);
                    int readnow = inSt.available();
                    Setup.Logd(TAG, "Sync inputstream available 2 : " + readnow);

                    if (toWaitFpsStopRecv)
                    {
                        cancelTimer();
                        blTimerStarted = false;
                        returnCode = INCONSISTENT_DATA;
                        Setup.Loge(TAG, "=== Sync INCONSISTENT DATA at Temp and Img Data");
                        Setup.Loge(TAG, "=== Sync Expected Data: " + rev + ", Received Data so far: " + read);
                        return INCONSISTENT_DATA;
                    }

                    int iBufSize = 8192;
                    if (readnow > iBufSize)
                    {
                        readnow = iBufSize;
                    }

                    if (readnow == 0)
                    {
                        if (!blTimerStarted)
                        {
                            toWaitFpsStopRecv = false;
                            startTimer(long_TIME_OUT, "Tmp&Img Sync Data");
                            blTimerStarted = true;
                        }
                        continue;
                    } else
                    {
                        cancelTimer();
                        toWaitFpsStopRecv = false;
                        blTimerStarted = false;
                    }

                    data = new byte[iBufSize];   //Creating byte array for it
                    int x = inSt.read(data);     //Adaptive data length

                    if (x < iBufSize)
                    {
                        Setup.Logd(TAG, "<<><<>><>> Sync TO BE READ : " + iBufSize + ", but now : " + x);
                        readnow = x;
                    }
                    read += readnow;
                    if (readnow > 10)
                    {
                        Setup.Logd(TAG, ">>> >> > Sync Data Read : " + HexString.bufferToHex(data, 0, 10));
                    } else
                    {
                        Setup.Logd(TAG, ">>> >> > Sync Data Read : " + HexString.bufferToHex(data, 0, readnow));
                    }
                    Setup.Logd(TAG, " Sync rev: " + rev + " X: " + x + ", read1: " + read + ", readnow: " + readnow);
                    buffer.appendBytes(data, readnow);
                    Setup.Logd(TAG, ">>> >> > Sync Curr Buff Len ! : " + buffer.length());
                }

                byte[] minutiaedata1 = buffer.getBuffer();
                Setup.Logd(TAG, "Sync Verify minutiae1 data: " + HexString.bufferToHex(minutiaedata1));

                // Status is examined after the whole frame is read: 0x60 gives -35 regardless of
                // length.
                if (minutiaedata1[3] == (byte) 0x60)
                {
                    Setup.Logd(TAG, "Sync Verify Invalid packet....!");
                    returnCode = -35;
                    return returnCode;
                }

                // Error with payload: index 6 maps through iVerifyReturnCode; a 0x40 frame with L
                // = 0 has no such byte and falls through to -2 below.
                if (minutiaedata1[3] == 0x40 && iRespDataLen > 0)
                {
                    Setup.Loge(TAG, "Error occoured");
                    int ret = (byte) (0xFF & minutiaedata1[6]);
                    Setup.Loge(TAG, "Error index is: " + ret);
                    returnCode = iVerifyReturnCode(minutiaedata1[6]);
                    return returnCode;
                }

                if (iRespDataLen == 0 && minutiaedata1[3] == (byte) 0x80)
                {
                    Setup.Logd(TAG, "Only one template given and it matched");
                    returnCode = -1;
                    return returnCode;
                }
                // Matched value from index 6, read as a signed byte: 0x03 returns 3, while bytes
                // of 0x80 and above come back negative.
                if (minutiaedata1[3] == (byte) 0x80 && iRespDataLen > 0)
                {
                    Setup.Logd(TAG, "More than one template given \niRespDataLen: " + iRespDataLen);
                    int ret = (byte) (0xFF & minutiaedata1[6]);
                    Setup.Logd(TAG, "Matched index is: " + ret);
                    returnCode = ret;
                    return returnCode;
                }

                // Any other combination, such as 0x40 with no payload or an unlisted status, ends
                // with -2.
                Setup.Loge(TAG, "Unknown Occourance iRespDataLen:" + iRespDataLen);
                returnCode = -2;
                return returnCode;

            } else
            {
                // Async verify: position packets update glbFingerPosition until a packet with
                // non-zero byte 2 starts the final header, whose sixth byte is read separately.
                Setup.Logd(TAG, "Asynchronous Execution......!");
                int cnt = 1;
                int avai = 0;
                boolean hasNoMoreAsyncData = false;
                boolean blAsyncTimerStarted;
                if (iTimeOut == 0)
                {
                    blAsyncTimerStarted = false;
                } else
                {
                    toWaitFpsStopRecv = false;
                    blAsyncTimerStarted = true;
                    startTimer((long_TIME_OUT + (iTimeOut * 1000)), "Async Verify");
                }

                while (true)       //Waiting to get the data
                {
                    SystemClock.sleep(100);
                    do
                    {
                        avai = inSt.available();
                        if (blAsyncTimerStarted && toWaitFpsStopRecv)
                        {
                            cancelTimer();
                            returnCode = INCONSISTENT_DATA;
                            Setup.Logd(TAG, "INCONSISTENT DATA at Async Data");
                            return INCONSISTENT_DATA;
                        }
                        SystemClock.sleep(100);
                        Setup.Logd(TAG, "Waiting for input");
                    } while (avai == 0);

                    Setup.Logd(TAG, "Available Data to read: " + avai);

                    if (avai > 0)
                    {
                        byte[] asyncBuf = new byte[5];
                        int lenReadNow = inSt.read(asyncBuf);
                        Setup.Logd(TAG, "Current read Data<" + cnt++ + ">: " + HexString.bufferToHex(asyncBuf));
                        if (asyncBuf[2] != 0x00)
                        {
                            hasNoMoreAsyncData = true;
                            Setup.Logd(TAG, "Async Data Complete....!");
                            System.arraycopy(asyncBuf, 0, minData, 0, lenReadNow);
                        } else
                        {
                            setAsyncFingerPosition(asyncBuf[3]);
                        }
                    }

                    // Header completion mirrors template capture: stop the overall timer, read the
                    // sixth header byte, append the header, then decode L and wait for L + 1
                    // bytes.
                    if (hasNoMoreAsyncData)
                    {
                        if (blAsyncTimerStarted) {
                            cancelTimer();
                        }
                        int iRespDataLen = 0;
                        SystemClock.sleep(100);
                        Setup.Logd(TAG, "Async inputstream available 1 : " + inSt.available());
                        int avai1 = 0;
                        byte[] data1 = new byte[1];
                        Setup.Logd(TAG, "Async Available Data: " + avai1);
                        result = inSt.read(data1);
                        System.arraycopy(data1, 0, minData, 5, data1.length);

                        Setup.Logd(TAG, "Async Response data: " + HexString.bufferToHex(minData));
                        buffer.appendBytes(minData);

                        int l = (minData[4] & 0xFF);
                        int h = (minData[5] & 0xFF);
                        int rev = l + (h * 256);
                        iRespDataLen = rev;

                        Setup.Logd(TAG, "> Calculated rev: " + rev + ", h: " + h + ", l:" + l);
                        rev = rev + 1;
                        Setup.Logd(TAG, "> Expected rev: " + rev);

                        byte[] minutiaedata = new byte[rev];
                        int read = 0;

                        toWaitFpsStopRecv = false;
                        startTimer(long_TIME_OUT, "Tmp&Img Data");
                        boolean blTimerStarted = true;
                        // Body read polling every 100 ms under the 3000 ms idle timer, with the
                        // same overshoot and timeout exits as the synchronous branch.
                        while (read != rev)
                        {
                            if (read > rev)
                            {
                                returnCode = INCONSISTENT_DATA;
                                Setup.Loge(TAG, "=== EXCESS INCONSISTENT DATA at Temp and Img Data");
                                Setup.Loge(TAG, "=== Expected Data: " + rev + ", Received Data so far: " + read);
                                return INCONSISTENT_DATA;
                            }
                            SystemClock.sleep(100);
                            int readnow = inSt.available();
                            Setup.Logd(TAG, "X Async Verify inputstream available 2: " + readnow);
                            if (toWaitFpsStopRecv)
                            {
                                cancelTimer();
                                blTimerStarted = false;
                                returnCode = INCONSISTENT_DATA;
                                Setup.Loge(TAG, "=== Async INCONSISTENT DATA at Temp and Img Data");
                                Setup.Loge(TAG, "=== Async Expected Data: " + rev + ", Received Data so far: " + read);
                                return INCONSISTENT_DATA;
                            }


                            int iBufSize = 8192;
                            if (readnow > iBufSize)
                            {
                                readnow = iBufSize;
                            }

                            if (readnow == 0)
                            {
                                if (!blTimerStarted)
                                {
                                    toWaitFpsStopRecv = false;
                                    startTimer(long_TIME_OUT, "Verify Temp");
                                    blTimerStarted = true;
                                }
                                continue;
                            } else
                            {
                                cancelTimer();
                                toWaitFpsStopRecv = false;
                                blTimerStarted = false;
                            }

                            data = new byte[iBufSize];   //Creating byte array for it
                            int x = inSt.read(data);     //Adaptive data length

                            if (x < iBufSize)
                            {
                                Setup.Logd(TAG, "<<><<>><>> TO BE READ : " + iBufSize + ", but now : " + x);
                                readnow = x;
                            }

                            read += readnow;
                            if (readnow > 10)
                            {
                                Setup.Logd(TAG, ">>> >> > Data Read : " + HexString.bufferToHex(data, 0, 10));
                            } else
                            {
                                Setup.Logd(TAG, ">>> >> > Data Read : " + HexString.bufferToHex(data, 0, readnow));
                            }
                            Setup.Logd(TAG, " ! rev: " + rev + " X: " + x + ", read1: " + read + ", readnow: " + readnow);
                            buffer.appendBytes(data, readnow);
                            Setup.Logd(TAG, ">>> >> > Verify Async Curr Buff Len : " + buffer.length());
                        }

                        minutiaedata = buffer.getBuffer();
                        Setup.Logd(TAG, "Real data: " + HexString.bufferToHex(minutiaedata));



                        // Status decisions are identical to the synchronous branch: -35, mapped
                        // error, -1 plain match, index from byte 6, or -2.
                        if (minutiaedata[3] == (byte) 0x60)
                        {
                            returnCode = -35;
                            return returnCode;
                        }

                        if (minutiaedata[3] == 0x40 && iRespDataLen > 0)
                        {
                            Setup.Logd(TAG, "Error occoured");
                            int ret = (byte) (0xFF & minutiaedata[6]);
                            Setup.Logd(TAG, "Error index is: " + ret);
                            returnCode = iVerifyReturnCode(minutiaedata[6]);
                            return returnCode;
                        }

                        if (iRespDataLen == 0 && minutiaedata[3] == (byte) 0x80)
                        {
                            Setup.Logd(TAG, "Only one template given and it matched");
                            returnCode = -1;
                            return returnCode;
                        }

                        if (minutiaedata[3] == (byte) 0x80 && iRespDataLen > 0)
                        {
                            Setup.Logd(TAG, "More than one template given \niRespDataLen: " + iRespDataLen);
                            int ret = (byte) (0xFF & minutiaedata[6]);
                            Setup.Logd(TAG, "Matched index is: " + ret);
                            returnCode = ret;
                            return returnCode;
                        }

                        Setup.Logd(TAG, "Unknown Occourance iRespDataLen:" + iRespDataLen);
                        returnCode = -2;
                        return returnCode;
                    }
                }

            }

        } catch (Exception e)
        {
            // Any stream or indexing exception gives -2, both stored and returned.
            Setup.Logd(TAG, "Exception in verify " + e);
            e.printStackTrace();
            returnCode = -2;
            return returnCode;
        }
    }

    public String sReadFpsSerialNumber()
    {
        // Only the demo-mode gate and license check; refusals return null with the code in
        // returnCode.
        if (!gSetup.isDemoMode())
        {
            returnCode = -30;
            return null;
        }

        int tmp = iDoFpsVerification();
        if (tmp != -1)
        {
            returnCode = tmp;
            return null;
        }

        return sReadFpsSerialNumber1(outSt, inSt);
    }

    private String sReadFpsSerialNumber1(OutputStream outSt, InputStream inSt)
    {
        // Reply buffer of 70 bytes; the whole response is expected in one read of at most that
        // size.
        byte[] bytebuff = new byte[70];
        // Fixed frame equal to makeCommand((byte) 0x0d, null): command type 0x0d, zero length,
        // terminator 0x04.
        byte[] cmd =
        {
            (byte) 0x8a, (byte) 0x91, 0x0d, 00, 00, 0x04
        };

        try
        {
            // No finger-position reset and no extra 350 ms pause here, unlike the capture and
            // verify paths.
            vFlushJunkData();
            outSt.flush();
            inSt.skip(inSt.available());
            outSt.write(cmd);
            toWaitFpsStopRecv = false;
            // The 3000 ms timer starts only after a 500 ms pause, so the total wait before -4 is
            // about 3.5 s.
            SystemClock.sleep(500);
            startTimer(long_TIME_OUT, "Serial No");
            Setup.Logd(TAG, "Response Length : " + inSt.available());
            do
            {
                if (toWaitFpsStopRecv)
                {
                    cancelTimer();
                    returnCode = -4;
                    return null;
                }
                SystemClock.sleep(100);
            } while (inSt.available() <= 0);
            cancelTimer();

            // A single read; whatever is available, up to 70 bytes, is taken as the full response.
            inSt.read(bytebuff);

            Setup.Logd(TAG, "The received Data is:\n" + HexString.bufferToHex(bytebuff));

            // On status 0x80, index 4 is the string length and the characters start at index 6,
            // decoded with the platform default charset. Any length above 64 overruns the 70-byte
            // buffer, and bytes of 0x80 or more turn negative after the cast; both end in the
            // catch with -2.
            if (bytebuff[3] == (byte) 0x80)
            {
                returnCode = -1;
                int len = (byte) (0xFF & bytebuff[4]);
                byte[] strbytes = new byte[len];
                System.arraycopy(bytebuff, 6, strbytes, 0, len);

                Setup.Logd(TAG, "Bytes Data is: " + HexString.bufferToHex(strbytes));
                String sFpsSerNo = new String(strbytes);
                Setup.Logd(TAG, "Serial No is: " + sFpsSerNo);
                return sFpsSerNo;
            } else
            {
                returnCode = -2;
                return null;
            }

        } catch (Exception e)
        {
            e.printStackTrace();
            returnCode = -2;
            return null;
        }
    }

    /**
     * *
     * Returns the error code from recently invoked function.
     *
     * @return error code from recently invoked function.
     */
    public int iGetReturnCode()
    {
        // Reads the static field, so it reports the latest call made through any instance.
        return returnCode;
    }

    /**
     * Background drain for vFlushJunkData: checks inSt.available() every 40 ms and reads and drops
     * any bytes found, until toWaitForJunkAvailability turns true.
     */
    private class AvailabilityJunkThread extends Thread
    {

        @Override
        public void run()
        {
            try
            {
                Setup.Logd(TAG, "Checking the JUNK availability.......!");
                int avi = 0;
                // Outer loop: wait for input or the stop flag, then either exit or discard what
                // arrived and start over.
                while (true)
                {
                    avi = 0;
                    do
                    {
                        Setup.Logd(TAG, "Check availability : " + avi);
                        // Locks on the stream object around each call; the capture and verify
                        // methods do not take this lock and rely on the flush having finished
                        // before they read.
                        synchronized (inSt)
                        {
                            avi = inSt.available();
                        }
                        Setup.Logd(TAG, "Current JUNK availabile : " + avi);
                        // SystemClock.sleep does not throw InterruptedException, so an interrupt
                        // alone does not cut this sleep short; the stop flag ends the loop.
                        SystemClock.sleep(40);
                    } while (avi == 0 && !toWaitForJunkAvailability);

                    SystemClock.sleep(25);
                    Setup.Logd(TAG, "toWaitForJunkAvailability: " + toWaitForJunkAvailability);
                    if (toWaitForJunkAvailability)
                    {
                        Setup.Logd(TAG, "Just another try to kill the thread..!");
                        break;
                    }

                    int readnow = 0;
                    // Reads exactly the counted bytes into a fresh array and drops them.
                    if (avi > 0 && !toWaitForJunkAvailability)
                    {
                        byte[] junkData = new byte[avi];
                        synchronized (inSt)
                        {
                            readnow = inSt.read(junkData);
                        }
                        Setup.Logd(TAG, "Something Junk is Available.......: " + avi + ", and read: " + readnow);
                    }
                    SystemClock.sleep(15);
                }
            } catch (Exception e)
            {
                // Any exception, including one raised by an interrupted stream call, ends the
                // thread and raises the stop flag so vFlushJunkData does not keep waiting.
                Setup.Logd(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                toWaitForJunkAvailability = true;
                e.printStackTrace();
            }
            // Thread.run() without a Runnable target does nothing, so the thread ends here.
            super.run();
        }
    }

    private static int iVerifyReturnCode(byte bResp)
    {
        // Maps a device status or error byte to a return code: 0x80 gives -1, 0x40 gives -2, 0x60
        // gives -35, the listed error bytes give the constants from -6 to -20 except -19, and
        // anything else gives -2. For example 0xfa yields FINGER_DETECTION_TIMEOUT (-7); the casts
        // let bytes above 0x7F match the signed parameter.
        Setup.Logi(TAG, "iVerifyReturnCode");
        if (bResp == (byte) 0x80)
        {
            Setup.Loge(TAG, "Setup.SUCCESS");
            return -1;
        } else if (bResp == (byte) 0x40)
        {
            Setup.Loge(TAG, "Setup.FAILURE");
            return -2;
        } else if (bResp == (byte) 0x60)
        {
            Setup.Loge(TAG, "Setup.PACKET_ERROR");
            return -35;
        } else if (bResp == (byte) 0xfe)
        {
            Setup.Loge(TAG, "MORE_INPUT_PARAMETERS");
            return MORE_INPUT_PARAMETERS;
        } else if (bResp == (byte) 0xfa)
        {
            Setup.Loge(TAG, "FINGER_DETECTION_TIMEOUT");
            return FINGER_DETECTION_TIMEOUT;
        } else if (bResp == (byte) 0xe5)
        {
            // 0xe5 returns COMMAND_CANCELED without a log line, unlike the other cases.
            return COMMAND_CANCELED;
        } else if (bResp == (byte) 0xe4)
        {
            Setup.Loge(TAG, "FINGER_USED_TWICE");
            return FINGER_USED_TWICE;
        } else if (bResp == (byte) 0xf5)
        {
            Setup.Loge(TAG, "COMMAND_USED_WHILE_BIOMETRIC_PROCESS");
            return COMMAND_USED_WHILE_BIOMETRIC_PROCESS;
        } else if (bResp == (byte) 0xf4)
        {
            Setup.Loge(TAG, "COMMAND_USED_WHILE_ANOTHER_COMMAND_RUNNING");
            return COMMAND_USED_WHILE_ANOTHER_COMMAND_RUNNING;
        } else if (bResp == (byte) 0xde)
        {
            Setup.Loge(TAG, "CRYPTOGRAPHIC_ERROR");
            return CRYPTOGRAPHIC_ERROR;
        } else if (bResp == (byte) 0xc7)
        {
            Setup.Loge(TAG, "OPERATION_NOT_SUPPORTED");
            return OPERATION_NOT_SUPPORTED;
        } else if (bResp == (byte) 0xdb)
        {
            Setup.Loge(TAG, "FALSE_FINGER_DETECTION");
            return FALSE_FINGER_DETECTION;
        } else if (bResp == (byte) 0xda)
        {
            Setup.Loge(TAG, "SCANNER_IS_WET");
            return SCANNER_IS_WET;
        } else if (bResp == (byte) 0x22)
        {
            Setup.Loge(TAG, "FALSE_FINGER_DETECTED");
            return FALSE_FINGER_DETECTED;
        } else if (bResp == (byte) 0x23)
        {
            Setup.Loge(TAG, "SCANNER_IS_MOIST");
            return SCANNER_IS_MOIST;
        } else if (bResp == (byte) 0x02)
        {
            Setup.Loge(TAG, "AUTHENTICATION_FAILED");
            return AUTHENTICATION_FAILED;
        } else if (bResp == (byte) 0xfd)
        {
            Setup.Loge(TAG, "REFERANCE_MINUTIAE_INVALID");
            return REFERANCE_MINUTIAE_INVALID;
        } else
        {
            Setup.Loge(TAG, "FAILURE");
            return -2;
        }
    }

    private static byte[] formdata(byte[][] templates)
    {
        // Encodes each template as a two-byte length, low byte first, followed by its bytes, in
        // array order; the verify bodies rely on exactly two length bytes per template.
        try
        {
            ByteBuffer buf = new ByteBuffer();
            for (int i = 0; i < templates.length; i++)
            {

                int length = templates[i].length;
                // The length goes through a hex string and HexString.hexToBuffer; a two-byte
                // result is swapped so the low byte leads, a one-byte result gets a zero high
                // byte, and any other result is written as two zero bytes.
                byte[] temp = HexString.hexToBuffer(Integer.toHexString(length));
                Setup.Logd(TAG, " i:" + (i + 1) + "Len: " + length + ", LenHex: " + HexString.bufferToHex(temp));
                if (temp.length == 2)
                {//inter changing of len_0 and len_1
                    buf.appendByte(temp[1]);
                    buf.appendByte(temp[0]);
                }
                else if (temp.length == 1)
                {
                    buf.appendByte(temp[0]);
                    buf.appendByte((byte) 0x0);
                }
                else
                {
                    buf.appendByte((byte) 0x0);
                    buf.appendByte((byte) 0x0);
                }
                buf.appendBytes(templates[i]);
            }

            byte[] data = buf.getBuffer();
            return data;
        } catch (Exception e)
        {
            // On any exception, such as a null entry in the array, the trace is printed and null
            // is returned.
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] makeCommand(byte cmdType, byte[] cmdData)
    {
        // Frame layout: 0x8a 0x91, command type, body length low then high, body, 0x04. A 207-byte
        // body gives 0xCF 0x00 as length bytes and a 213-byte frame.
        try
        {
            ByteBuffer cmdBuffer = new ByteBuffer();
            cmdBuffer.appendByte((byte) 0x8a);
            cmdBuffer.appendByte((byte) 0x91);
            cmdBuffer.appendByte(cmdType);
            int len = 0;
            // A null body counts as length 0, giving the 6-byte frame also used for the
            // serial-number request.
            if (cmdData != null)
            {
                len = cmdData.length;
            }
            byte len_0 = (byte) (0xFF & len);
            // Only 16 bits of length are encoded; >> binds before &, so this is the high byte.
            byte len_1 = (byte) (0xFF & len >> 8);

            cmdBuffer.appendByte(len_0);
            cmdBuffer.appendByte(len_1);

            if (len > 0)
            {
                cmdBuffer.appendBytes(cmdData);
            }
            cmdBuffer.appendByte((byte) 0x04);
            byte[] cmdFinal = cmdBuffer.getBuffer();
            return cmdFinal;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Debug-file counter for bCaptureImage1; it starts at 1 and is incremented before first use,
     * so the first file carries BT02_.
     */
    private static int cnt = 1;
} // end of class
