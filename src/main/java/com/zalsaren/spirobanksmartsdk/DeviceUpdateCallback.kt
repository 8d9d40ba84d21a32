package com.zalsaren.spirobanksmartsdk

/**
 * Callback for the communication with a device during a software update.
 */
interface DeviceUpdateCallback {
    /**
     * error is nullable, and the empty default means progress is ignored unless this is
     * overridden.
     */
    fun softwareUpdateProgress(progress: Float, status: Device.UpdateStatus, error: String?) {}
}
