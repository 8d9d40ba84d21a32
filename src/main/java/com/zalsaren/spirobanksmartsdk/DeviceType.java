/*
 * Names the device families; a name with no recognised prefix gets UNKNOWN.
 */
package com.zalsaren.spirobanksmartsdk;

/**
 * The family of a device, told by the prefix of its advertised name (see DeviceInfo).
 */
public enum DeviceType {
    UNKNOWN,
    SPIROBANK_SMART,
    SMART_ONE,
    C_SPIROMETER,
    SMART_ONE_OXI,
    SPIROBANK_OXI,
    CARDIONICA
}
