/*
 * Stand-in for the Feitian SmartPos SDK's card-open callback: the card's ATR or an error code.
 */
package com.ftpos.library.smartpos.icreader;

public interface OnIcReaderCallback {
    void onCardATR(byte[] atr);

    void onError(int errorCode);
}
