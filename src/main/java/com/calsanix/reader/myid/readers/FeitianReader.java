/*
 * Adapts a reader library's FTReader, reached over USB or Bluetooth, to the SmartcardReader
 * interface. initReader builds an FTReader for the device type, opens it and picks a reader slot;
 * powerOnCard, transmit and powerOffCard then pass deviceName and that slot to the library. Card
 * insert and remove events arrive as messages on a main-looper Handler, which filters them by slot
 * and forwards them to the listener. Any failed initialisation runs finalizeReader, so readerInit
 * is true only after a successful open.
 */
package com.calsanix.reader.myid.readers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zenlevex.readerScheme.FTException;
import com.zenlevex.readerScheme.FTReader;
import com.calsanix.reader.myid.MyIDReaderStatus;
import com.calsanix.reader.myid.Util;

import java.util.Arrays;

public final class FeitianReader implements SmartcardReader {
    /**
     * Error codes are the shared ERR_SMART_* values shifted by 0x1000, keeping this reader's codes
     * apart from other readers'.
     */
    private static final int ERR_FEITIAN = 0x1000;
    private static final int ERR_FEITIAN_NOT_INIT = ERR_FEITIAN + ERR_SMART_NOT_INIT;
    private static final int ERR_FEITIAN_POWER_ON_CARD = ERR_FEITIAN + ERR_SMART_POWER_ON_CARD;
    private static final int ERR_FEITIAN_CARD_NOT_POWERED = ERR_FEITIAN + ERR_SMART_CARD_NOT_POWERED;
    private static final int ERR_FEITIAN_POWER_OFF_CARD = ERR_FEITIAN + ERR_SMART_POWER_OFF_CARD;
    private static final int ERR_FEITIAN_INVALID_PARAMETER = ERR_FEITIAN + ERR_SMART_INVALID_PARAMETER;
    private static final int ERR_FEITIAN_BUFF_NOT_SUFFICIENT = ERR_FEITIAN + ERR_SMART_BUFF_NOT_SUFFICIENT;
    private static final int ERR_FEITIAN_ERR_TRANSMIT = ERR_FEITIAN + ERR_SMART_ERR_TRANSMIT;

    private final Context context;
    private final Object deviceObject;
    /**
     * -1 means no slot is chosen; readerOpen sets it and finalizeReader resets it after closing.
     */
    private int readerSlot = -1;
    private String readerName;
    private String deviceName;
    private boolean readerInit = false;
    private boolean readerPowered = false;

    private ReaderEventListener readerEventListener = null;
    private FTReader ftReader = null;

    private static final String TAG = "MyID_Feitian";

    /**
     * Non-R502 names always use slot 0; on R502 the last name containing "Contact Reader" wins,
     * and with no match readerSlot and readerName keep their previous values.
     */
    private void setReaderSlotAndName(String[] readerNames) {
        if (!readerNames[0].contains("R502")) {
            readerSlot = 0;
            readerName = readerNames[0];
        }
        else {
            // On R502, pick the contact reader slot
            for (int i = 0; i < readerNames.length; ++i) {
                if (readerNames[i].contains("Contact Reader")) {
                    readerSlot = i;
                    readerName = readerNames[i];
                }
            }
        }
    }

    /**
     * A single reader always takes slot 0 whatever its name; with several, the first name
     * containing "Contact Reader" is chosen, and an empty array or no match logs the names and
     * returns false.
     */
    private boolean readerOpen(Object deviceObject) {
        try {
            String[] readerNames = ftReader.readerOpen(deviceObject);

            if (readerNames == null) return false;

            if (readerNames.length == 1) {
                readerSlot = 0;
                readerName = readerNames[0];
                return true;
            }

            // With several readers, pick the contact reader slot
            for (int i = 0; i < readerNames.length; ++i) {
                if (readerNames[i].contains("Contact Reader")) {
                    readerSlot = i;
                    readerName = readerNames[i];
                    return true;
                }
            }

            Log.e(TAG, "Cannot get reader slot. reader names: " + Arrays.toString(readerNames));
            return false;
        }
        catch (FTException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    private boolean initReaderUsb(UsbDevice usbDevice) {
        // mHandler is an instance field initializer, so it already exists here even though it is
        // declared below the constructors.
        ftReader = new FTReader(context, mHandler, 0);

        deviceName = usbDevice.getDeviceName();

        return readerOpen(deviceName);
    }

    private boolean initReaderBt(BluetoothDevice bluetoothDevice) {
        // getType exists only from API 18, so older devices always get mode 1; dual and LE devices
        // get mode 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL ||
                    bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                ftReader = new FTReader(context, mHandler, 2);
                deviceName = bluetoothDevice.getName();
            }
            else {
                ftReader = new FTReader(context, mHandler, 1);
                deviceName = bluetoothDevice.getName();
            }
        }
        else {
            ftReader = new FTReader(context, mHandler, 1);
            deviceName = bluetoothDevice.getName();
        }

        return readerOpen(bluetoothDevice);
    }

    /**
     * Constructor
     *
     * @param context      {@link Context}
     * @param deviceObject {@link UsbDevice} or {@link BluetoothDevice}
     */
    public FeitianReader(Context context, Object deviceObject) {
        this.context = context;
        this.deviceObject = deviceObject;
    }

    /**
     * Constructor
     *
     * @param context         {@link Context}
     * @param bluetoothDevice {@link BluetoothDevice}
     */
    public FeitianReader(Context context, BluetoothDevice bluetoothDevice) {
        this.context = context;
        this.deviceObject = bluetoothDevice;
    }

    /**
     * Constructor
     *
     * @param context   {@link Context}
     * @param usbDevice {@link UsbDevice}
     */
    public FeitianReader(Context context, UsbDevice usbDevice) {
        this.context = context;
        this.deviceObject = usbDevice;
    }

    @Override
    public boolean initReader() {
        boolean isInit = false;

        try {
            if (deviceObject == null) return false;
            if (ftReader != null) {
                finalizeReader();
            }

            if (deviceObject instanceof UsbDevice) {
                // The assignment inside return sets isInit before the finally block reads it, so a
                // successful open is not torn down.
                return isInit = initReaderUsb((UsbDevice) deviceObject);
            }
            else if (deviceObject instanceof BluetoothDevice) {
                return isInit = initReaderBt((BluetoothDevice) deviceObject);
            }
            else {
                return false;
            }
        }
        finally {
            // On any failed or unsupported path the half-built FTReader is closed, and readerInit
            // then mirrors isInit.
            if (!isInit) {
                finalizeReader();
            }

            readerInit = isInit;
        }
    }

    @Override
    public void finalizeReader() {
        if (ftReader == null) return;

        try {
            // readerClose runs only when a device name was set; if it throws, ftReader and the
            // flags are left as they were.
            if (deviceName != null) {
                ftReader.readerClose(deviceName);
                readerSlot = -1;
                deviceName = null;
            }

            ftReader = null;

            readerInit = false;
            readerPowered = false;
        }
        catch (FTException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public String getReaderName() {
        // Returns null until initialisation has succeeded, even if a name was found during a
        // failed attempt.
        return readerInit ? readerName : null;
    }

    @Override
    public int powerOnCard() {
        if (!readerInit || ftReader == null) return ERR_FEITIAN_NOT_INIT;

        try {
            byte[] atr = ftReader.readerPowerOn(deviceName, readerSlot);

            // A null ATR counts as a failed power-on; the ATR bytes themselves are not kept.
            if (atr == null) return ERR_FEITIAN_POWER_ON_CARD;

            readerPowered = true;

            return 0;
        }
        catch (FTException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return ERR_FEITIAN_POWER_ON_CARD;
        }
    }

    @Override
    public boolean isPowerOn() {
        return readerPowered;
    }

    @Override
    public int powerOffCard() {
        // Unlike transmit, this does not check readerPowered, and readerPowered is cleared only
        // when readerPowerOff does not throw.
        if (!readerInit || ftReader == null) return ERR_FEITIAN_NOT_INIT;

        try {
            ftReader.readerPowerOff(deviceName, readerSlot);

            readerPowered = false;

            return 0;
        }
        catch (FTException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return ERR_FEITIAN_POWER_OFF_CARD;
        }
    }

    /**
     * No transaction handling is needed here, so both methods always return 0.
     */
    @Override
    public int beginTransaction() {
        return 0;
    }

    @Override
    public int endTransaction() {
        return 0;
    }

    @Override
    public int transmit(byte[] sendData, int sendDataLength, byte[] receiveData, int[] receiveLength) {
        // Unlike some readers, sendDataLength is also checked against sendData.length, so a length
        // past the array end returns ERR_FEITIAN_INVALID_PARAMETER.
        if (sendData == null || receiveData == null || receiveLength == null ||
                sendDataLength <= 0 || sendDataLength > sendData.length) {
            return ERR_FEITIAN_INVALID_PARAMETER;
        }

        if (!readerInit || ftReader == null) return ERR_FEITIAN_NOT_INIT;
        if (!readerPowered) return ERR_FEITIAN_CARD_NOT_POWERED;
        if (receiveData.length < receiveLength[0]) return ERR_FEITIAN_BUFF_NOT_SUFFICIENT;

        byte[] buffer = null;

        try {
            buffer = ftReader.readerXfr(deviceName, readerSlot, Arrays.copyOf(sendData, sendDataLength));

            // A response longer than receiveData returns the buffer error and leaves
            // receiveLength[0] unchanged; otherwise receiveLength[0] becomes the response length.
            if (receiveData.length < buffer.length) return ERR_FEITIAN_BUFF_NOT_SUFFICIENT;

            receiveLength[0] = buffer.length;

            System.arraycopy(buffer, 0, receiveData, 0, buffer.length);

            return 0;
        }
        catch (FTException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return ERR_FEITIAN_ERR_TRANSMIT;
        }
    }

    @Override
    public boolean isFingerprintAvailable() {
        return false;
    }

    @Override
    public void setReaderEventListener(final ReaderEventListener readerEventListener) {
        this.readerEventListener = readerEventListener;
    }

    @Override
    public Object getDeviceObject() {
        return deviceObject;
    }

    /**
     * Runs on the main looper, so listener callbacks for card events arrive on the main thread;
     * every message is consumed by returning true.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // High bits carry the event, the low byte the slot
            if ((msg.what & 0x100) == 0x100 && msg.what % 256 == readerSlot) {
                Util.sendCardEventStatus(readerEventListener, FeitianReader.this,
                        MyIDReaderStatus.CARD_INSERTED);
            }
            else if ((msg.what & 0x200) == 0x200 && msg.what % 256 == readerSlot) {
                Util.sendCardEventStatus(readerEventListener, FeitianReader.this,
                        MyIDReaderStatus.CARD_REMOVE);
            }

            return true;
        }
    });
}
