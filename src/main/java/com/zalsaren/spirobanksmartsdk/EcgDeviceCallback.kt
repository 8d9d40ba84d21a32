/*
 * Adds ECG events to MirDeviceCallback: a start prompt, live info and values, then result progress
 * and the final results, all defaulting to no-ops.
 */
package com.zalsaren.spirobanksmartsdk

interface EcgDeviceCallback: MirDeviceCallback {
    /* ECG EXERCISE PREPARATION */
    fun ecgTestShouldBeStarted() {}

    fun ecgInfoUpdated(info: PacketInfoEcg) {}
    fun ecgValuesUpdated(values: List<Int>) {}

    /* END OF ECG EXERCISE */
    fun ecgResultsProgress(progress: Float) {}
    fun ecgResultsUpdated(results: ResultsEcg) {}
    fun ecgResultsListUpdated(results: ArrayList<ResultsEcg>) {}
}
