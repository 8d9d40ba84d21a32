package com.zalsaren.spirobanksmartsdk

/**
 * flowUpdated has the same signature as in FvcDeviceCallback. A class implementing both must
 * override it, and that single override serves both interfaces.
 */
interface PefFev1DeviceCallback : MirDeviceCallback {

    /**
     * The test is restarted when the user repeats the same after baseline measurement because FEV1/PEF values are not consistent.
     *
     * @param device Device that triggered the callback.
     */
    fun testRestarted(device: Device) {}


    /**
     * Analyzed flow-volume values obtained during a FEV1 test when the test is in progress.
     *
     * @param device Device that triggered the callback.
     * @param flow Live value of the flow, in L/s.
     * @param volumeStep Live value of the volume, in mL.
     * @param isFirstPackage Flag to check if the packet that has triggered the notification is the first one.
     */
    fun flowUpdated(device: Device, flow: Float, volumeStep: Int, isFirstPackage: Boolean) {}

    /**
     * Result when the FEV1 test has ended
     *
     * @param resultsPefFev1 Obtained test results.
     */
    fun resultsUpdated(resultsPefFev1: ResultsPefFev1) {}
}
