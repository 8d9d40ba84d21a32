/*
 * Base for result types, holding the DeviceInfo of the device that produced them.
 */
package com.zalsaren.spirobanksmartsdk;

abstract class Results {
    private final DeviceInfo _deviceInfo;
    
    protected Results(DeviceInfo deviceInfo) {
        _deviceInfo = deviceInfo;
    }
    
    public DeviceInfo getDeviceInfo() {
        return _deviceInfo;
    }
}
