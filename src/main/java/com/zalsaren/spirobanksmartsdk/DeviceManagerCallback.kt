/*
 * Every event has an empty default body, so implementers override only what they need: discovery,
 * connection changes, or missing Bluetooth, permission and location prerequisites.
 */
package com.zalsaren.spirobanksmartsdk

/**
 * Callback for the communication with the DeviceManager.
 */
interface DeviceManagerCallback {
    fun deviceDiscovered(deviceInfo: DeviceInfo) {}
    fun deviceConnected(device: Device) {}
    fun deviceDisconnected(device: Device) {}
    fun deviceConnectionFailed(deviceInfo: DeviceInfo) {}

    fun bluetoothLowEnergyNotSupported() {}
    fun bluetoothIsPoweredOff() {}

    fun bluetoothPermissionsRequired() {}
    fun accessFineLocationPermissionRequired() {}
    fun locationEnabledRequired() {}
}
