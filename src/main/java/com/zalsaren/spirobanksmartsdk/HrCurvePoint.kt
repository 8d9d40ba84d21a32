package com.zalsaren.spirobanksmartsdk

/**
 * Class for high resolution FVC plus curve containing the following parameters:
 *
 * @param hrFlow_L High resolution raw flow.
 * @param hrVolume_L High resolution raw volume.
 * @param hrTime_s High resolution raw time.
 */
class HrCurvePoint(val hrFlow_L: Float, val hrVolume_L: Float, val hrTime_s: Float)
