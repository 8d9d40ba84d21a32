package com.zalsaren.spirobanksmartsdk

/**
 * Shared base of the test callbacks. All methods default to doing nothing, so implementers
 * override only the events they need.
 */
interface MirDeviceCallback {

    //region GENERAL

    /**
     * Device that has just started the test.
     */
    fun testStarted(device: Device) {}

    /**
     * Device that has just stopped the test.
     */
    fun testStopped(device: Device) {}

    // endregion

    // region STATUS UPDATED

    /**
     * Device’s status when notified.
     *
     * @param deviceStatus Status when notified (fatal error or informative event).
     */
    fun deviceStatusUpdated(deviceStatus: DeviceStatus) {}

    // endregion

    // region ERROR

    /**
     * This notification is only received when the last sent command is not supported by the connected device.
     */
    fun lastCommandNotSupported() {}

    // endregion
}
