/*
 * Stand-in for the Feitian SmartPos SDK's IntTypeValue: an int out-parameter.
 */
package com.ftpos.library.smartpos.datautils;

public class IntTypeValue {
    private int mData;

    public int getData() {
        return mData;
    }

    public void setData(int data) {
        mData = data;
    }
}
