/*
 * Adds a flow-with-time event to MirDeviceCallback; by default it does nothing.
 */
package com.zalsaren.spirobanksmartsdk

interface FlowTimeDeviceCallback: MirDeviceCallback {
    fun flowUpdated(flow: Float, time_ms: Long) {}
}
