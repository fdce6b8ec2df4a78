/*
 * Declares the contract each card reader backend here implements: reader lifecycle, card power,
 * transaction brackets and byte exchange with the card, all reporting int status codes, plus a
 * listener for card insertion and removal events.
 */
package com.calsanix.reader.myid.readers;

public interface SmartcardReader {
    int READER_USB_INTERFACE = 1;
    int READER_BLUETOOTH_INTERFACE = 2;

    int ERR_SMART_BIT_MASK = 0xFFF;

    int SUCCESS = 0x0;
    int ERR_SMART_NOT_INIT = 0x1;
    int ERR_SMART_POWER_ON_CARD = 0x2;
    int ERR_SMART_CARD_NOT_POWERED = 0x3;
    int ERR_SMART_POWER_OFF_CARD = 0x4;
    int ERR_SMART_INVALID_PARAMETER = 0x5;
    int ERR_SMART_BUFF_NOT_SUFFICIENT = 0x6;
    int ERR_SMART_ERR_TRANSMIT = 0x7;
    int ERR_SMART_ERR_BEGIN_TRANSACTION = 0x8;
    int ERR_SMART_ERR_END_TRANSACTION = 0x9;
    int ERR_SMART_ERR_TRANSMIT_IGNORABLE = 0xA;

    interface ReaderEventListener {
        void onReaderEvent(Object reader, short cardPresent);
    }

    boolean initReader();
    void finalizeReader();
    String getReaderName();
    int powerOnCard();
    boolean isPowerOn();
    int powerOffCard();
    int beginTransaction();
    int endTransaction();
    /**
     * recvLength is a one-element in/out array; UniposReader reads its first entry as the expected
     * reply size and overwrites it with the number of bytes received.
     */
    int transmit(byte[] sendData, int sendLength, byte[] recvData,
                 int[] recvLength);
    boolean isFingerprintAvailable();
    void setReaderEventListener(ReaderEventListener readerEventListener);
    Object getDeviceObject();
}
