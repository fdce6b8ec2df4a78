package com.calsanix.reader.myid.readers;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.acs.smartcard.Reader;
import com.calsanix.reader.myid.MyIDReaderStatus;
import com.calsanix.reader.myid.Util;

/**
 * This class is used to communicate with ACR reader.
 */
public final class AcrReader implements SmartcardReader {
    /** {@link AcrReader} -related error base. */
    private static final int ERR_ACR = 0x2000;
    /** Occurs when this object has not been initialized. */
    private static final int ERR_ACR_NOT_INIT = ERR_ACR + ERR_SMART_NOT_INIT;
    /** Error when card powered on. */
    private static final int ERR_ACR_POWER_ON_CARD = ERR_ACR + ERR_SMART_POWER_ON_CARD;
    /** Card powered off. */
    private static final int ERR_ACR_CARD_NOT_POWERED = ERR_ACR + ERR_SMART_CARD_NOT_POWERED;
    /** Card does not powered off. */
    private static final int ERR_ACR_POWER_OFF_CARD = ERR_ACR + ERR_SMART_POWER_OFF_CARD;
    /** Error occurs when invalid parameter is sent. */
    private static final int ERR_ACR_INVALID_PARAMETER = ERR_ACR + ERR_SMART_INVALID_PARAMETER;
    /** The buffer to handle received data is not sufficient. */
    private static final int ERR_ACR_BUFF_NOT_SUFFICIENT = ERR_ACR + ERR_SMART_BUFF_NOT_SUFFICIENT;
    /** Error while transmitting APDU data. */
    private static final int ERR_ACR_ERR_TRANSMIT = ERR_ACR + ERR_SMART_ERR_TRANSMIT;

    private final Context context;

    /** Std: USB manager feature. */
    private final UsbManager usbManager;

    /** Std: USB device that this instance refers to. It can be <code>null</code>  */
    private final UsbDevice usbDevice;

    /** The reader instance. */
    private Reader reader;

    /** The maximum slot of this reader. Value less than 1 means that the reader is not yet initialized. */
    private int maxSlot = 0;

    /** Indicates whether the reader has been powered. */
    private boolean readerPowered = false;

    /** Event of the reader. */
    private SmartcardReader.ReaderEventListener readerEventListener;

    /**
     * The manager argument is not kept; the USB manager is always taken from the context's system
     * service.
     */
    public AcrReader(final Context context, UsbManager manager, UsbDevice device) {

        this(context, device);
    }

    /**
     * Any device object that is not a UsbDevice, including null, leaves usbDevice null, so
     * initReader will return false.
     */
    public AcrReader(Context context, Object device) {
        this.context = context;

        // A null context throws here, before initReader's own null check can run.
        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        usbDevice = device instanceof UsbDevice? (UsbDevice)device: null;
    }

    public AcrReader(final Context context, UsbDevice device) {
        this.context = context;
        this.usbDevice = device;

        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Returns false when the context, USB manager or device is null, or when opening the device
     * throws IllegalArgumentException. A Reader already open is left alone, so repeated calls keep
     * the slot count read on first open.
     */
    @Override
    public boolean initReader() {
        if ((context == null) || (usbManager == null) || (usbDevice == null)) {
            return false;
        }

        try {
            // Create an instance of the reader if it is not yet instantiated.
            if (reader == null) {
                reader = new Reader(usbManager);
            }

            if (!reader.isOpened()) {
                // Attach the USB device.
                reader.open(usbDevice);

                // Obtain the maximum slot.
                maxSlot = reader.getNumSlots();
            }

        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            // A slot count of 0 marks the reader uninitialized, so power and transmit calls return
            // ERR_ACR_NOT_INIT after this failure.
            maxSlot = 0;

            // Remove the instance of the reader.
            try {
                if ((reader != null) && (reader.isOpened())) {
                    reader.close();
                }
            }
            catch (IllegalArgumentException ex) {
                // Do Nothing.
            }

            return false;
        }

        return true;
    }

    /**
     * The Reader instance is kept so a later initReader can reopen the same device. The slot count
     * reset makes power and transmit calls report not-initialized until then.
     */
    @Override
    public void finalizeReader() {
        if (reader == null) {
            return;
        }

        try {
            if (reader.isOpened()) {
                reader.close();
            }
        }
        catch (IllegalArgumentException e) {
            // Do Nothing.
        }

        maxSlot = 0;
        readerPowered = false;
    }

    @Override
    public String getReaderName() {
        return (reader == null)? null: reader.getReaderName();
    }

    @Override
    public int powerOnCard() {

        try {
            // Check whether the reader is initialized and is ready for APDU transmission.
            if ((reader == null) || (maxSlot <= 0)) {
                return ERR_ACR_NOT_INIT;
            }

            // Card already powered on.
            if (readerPowered) {
                // The power-off result is ignored; a new power-on is attempted either way.
                powerOffCard();
            }

            // Power on the reader (warm reset), then select protocol T=0 | T=1.
            reader.power(0, 2);
            reader.setProtocol(0, 1 | 2);

            // Set only after both power and protocol calls succeed; an exception leaves the flag
            // unchanged.
            readerPowered = true;
        }
        catch (Exception e) {
            return ERR_ACR_POWER_ON_CARD;
        }

        return 0;
    }

    @Override
    public boolean isPowerOn() {
        return readerPowered;
    }

    @Override
    public int powerOffCard() {
        try {
            // Check whether the reader is initialized and is ready for APDU transmission.
            if ((reader == null) || (maxSlot <= 0)) {
                return ERR_ACR_NOT_INIT;
            }

            // Card already power off.
            if (!readerPowered) {
                return ERR_ACR_CARD_NOT_POWERED;
            }

            // Power off reader.
            reader.power(0, 0);
            readerPowered = false;
        }
        catch (Exception e) {
            return ERR_ACR_POWER_OFF_CARD;
        }

        return 0;
    }

    @Override
    public int beginTransaction() {
        return 0;
    }

    @Override
    public int endTransaction() {
        return 0;
    }

    /**
     * receiveLength is in/out: on entry receiveLength[0] must not exceed receiveData.length, on
     * return it holds the response length. For example, 258 with a 256-byte receiveData returns
     * ERR_ACR_BUFF_NOT_SUFFICIENT. Slot 0 is always used.
     */
    @Override
    public int transmit(byte[] sendData, int sendDataLength, byte[] receiveData, int[] receiveLength) {
        try {
            // Responses are staged here first. If a response is longer than receiveData, the copy
            // throws and ERR_ACR_ERR_TRANSMIT is returned.
            byte[] receiveBuf = new byte[1000];

            // Check whether the reader is initialized and is ready for APDU transmission.
            if ((reader == null) || (maxSlot <= 0)) {
                return ERR_ACR_NOT_INIT;
            }

            // Card is powered off
            if (!readerPowered) {
                return ERR_ACR_CARD_NOT_POWERED;
            }

            // One of the parameter is null or invalid.
            if ((sendData == null) || (receiveData == null) || (receiveLength == null) ||
                    (sendDataLength <= 0) || (sendDataLength > sendData.length)) {
                return ERR_ACR_INVALID_PARAMETER;
            }

            // The destination buffer is not sufficient.
            if (receiveData.length < receiveLength[0]) {
                return ERR_ACR_BUFF_NOT_SUFFICIENT;
            }

            // Send APDU command to card and receive APDU response.
            receiveLength[0] = reader.transmit(0, sendData, sendDataLength, receiveBuf, receiveBuf.length);

            // Copy to destination buffer.
            System.arraycopy(receiveBuf, 0, receiveData, 0, receiveLength[0]);
        }
        catch (Exception e) {
            return ERR_ACR_ERR_TRANSMIT;
        }

        return 0;
    }

    @Override
    public boolean isFingerprintAvailable() {
        return false;
    }

    /**
     * Ignored before the first initReader call, since there is no Reader to attach to. A null
     * listener detaches the shared state listener.
     */
    @Override
    public void setReaderEventListener(ReaderEventListener eventListener) {
        if (reader == null) {
            return;
        }

        // Assign a reference to the event listener.
        this.readerEventListener = eventListener;

        // Attach the event listener to this reader.
        reader.setOnStateChangeListener((eventListener == null)? null: acrReaderStateListener);
    }

    @Override
    public Object getDeviceObject() {
        return usbDevice;
    }

    /**
     * Listener for reader status service.
     */
    private Reader.OnStateChangeListener acrReaderStateListener = new Reader.OnStateChangeListener() {
        // Only states 1 and 2 are forwarded; the slot number and previous state are not used.
        @Override
        public void onStateChange(int slotNum, int prevState, int currState) {
            if (currState == 1) {
                // Card is absent/removed.
                Util.sendCardEventStatus(readerEventListener, AcrReader.this, MyIDReaderStatus.CARD_REMOVE);
            }
            else if (currState == 2) {
                // Card is present.
                Util.sendCardEventStatus(readerEventListener, AcrReader.this, MyIDReaderStatus.CARD_INSERTED);
            }
        }
    };
}
