/*
 * Pairs the ready and last-command-valid flags with the raw status bytes, which
 * getDebugStatusString renders as hex, or empty when absent.
 */
package com.zalsaren.spirobanksmartsdk;

import com.zalsaren.HexUtility;

public class DeviceStatus {
    public boolean isDeviceReady;
    public boolean isLastCommandValid;
    byte[] statusBuffer;

    public String getDebugStatusString() {
        if (statusBuffer != null) {
            return HexUtility.bytesToHex(statusBuffer);
        }
        return "";
    }
}
