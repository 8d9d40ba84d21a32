package com.zalsaren.spirobanksmartsdk

/**
 * Every method has an empty default body, so an implementer overrides only the events it handles.
 * The two live streams use different units: flowUpdated gives volume in mL as an Int, while
 * flowVolumeFvcPlusUpdated gives it in L as a Float. The two resultsUpdated overloads are told
 * apart by argument type, ResultsFvc or ResultsFvcPlus.
 */
interface FvcDeviceCallback : MirDeviceCallback {

    /**
     * Analyzed flow-volume values obtained during a FVC test when the test is in progress or the pre-analysis of an ATS test ended.
     *
     * @param device Device that triggered the callback.
     * @param flow Live value of the flow, in L/s.
     * @param stepVolume Live value of the volume, in mL.
     * @param isFirstPackage Flag to check if the packet that has triggered the notification is the first one.
     */
    fun flowUpdated(device: Device, flow: Float, stepVolume: Int, isFirstPackage: Boolean) {}


    /**
     * Flow-volume values analyzed and recorded to the length of a full **SmartOne** health monitoring test report.
     *
     * @param device Device that triggered the callback.
     * @param flow Live value of the exhalation flow, in L/s.
     * @param volume Live value of the volume, in L.
     * @param isFirstPackage Flag to check if the packet that has triggered the notification is the first one.
     */
    fun flowVolumeFvcPlusUpdated(device: Device, flow: Float, volume: Float, isFirstPackage: Boolean, volumeStep: Int) {}

    /**
     * @param resultsFvc Result when the FVC test has ended.
     */
    fun resultsUpdated(resultsFvc: ResultsFvc) {}

    /**
     * @param resultsFvcPlus Result when the FVC test has ended.
     */
    fun resultsUpdated(resultsFvcPlus: ResultsFvcPlus) {}

    /**
     * Indicator of forced expiratory and inspiratory manoeuvre stop criteria.
     *
     * @param indicator State of the forced expiratory and inspiratory manoeuvre.
     */
    fun receivedEndOfForcedExpirationIndicator(indicator: Device.EndOfForcedExpirationIndicator) {}

    /**
     * (SmartOne HRF) High-resolution FVC-Plus curve points obtained during a full zalsaren report test in ATS mode when the test is in progress.
     *
     * @param hrPointsList List with high-resolution points.
     */
    fun highResolutionFvcPlusCurvePointsUpdated(hrPointsList: ArrayList<HrCurvePoint>) {}
}
