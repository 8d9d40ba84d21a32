/*
 * Device status extended with the Cardionica flags that CardionicaParser.parseDeviceStatus decodes
 * from two status bytes: app mode, test running, hardware and LED errors, and battery and archive
 * conditions.
 */
package com.zalsaren.spirobanksmartsdk;

public class CardionicaDeviceStatus extends DeviceStatus {
    public boolean isAppMode;
    public boolean isTestRunning;
    public boolean isLisError;
    public boolean isMemoryError;
    public boolean isEcgError;
    public boolean isArchiveError;
    public boolean isGreenLedError;
    public boolean isRedLedError;
    public boolean isYellowLedError;
    public boolean isOrangeLedError;
    public boolean isInvalidData;
    public boolean isBatteryLow;
    public boolean isBatteryLowForArchive;
    public boolean isArchiveEmpty;
}
