/*
 * Stand-in for the Unipos SDK's USB switch modes: the USB port serves the device itself or the
 * fingerprint / iris scanner.
 */
package com.renratra.sdkservice;

public enum Mode {
    Device,
    Fps_Iris
}
