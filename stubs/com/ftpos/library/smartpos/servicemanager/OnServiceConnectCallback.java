/*
 * Stand-in for the Feitian SmartPos SDK's bind callback: told whether ServiceManager reached the POS
 * server.
 */
package com.ftpos.library.smartpos.servicemanager;

public interface OnServiceConnectCallback {
    void onSuccess();

    void onFail(int error);
}
