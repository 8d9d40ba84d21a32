package com.zalsaren.spirobanksmartsdk

/**
 * All methods default to empty bodies. resultsUpdated overloads the other callbacks' versions by
 * argument type, so a class implementing several gets one per results class. ppgSignal is a Double
 * while minY and maxY are Int.
 */
interface OximetryDeviceCallback : MirDeviceCallback {

    /**
     * Returns oximetry live values obtained during an oximetry measurement.
     *
     * @param signal Plethysmographic signal value as a percentage of the maximum one.
     * @param spO2 SpO2 in %.
     * @param pulse Pulse rate in bpm.
     * @param warning Bitmap of the warnings.
     * @param isDataValid Flag to check if the oximetric data are valid.
     */
    fun oximetryValuesUpdated(signal: Int, spO2: Int, pulse: Int,
                              warning: Device.OximetryWarnings, isDataValid: Boolean) {
    }

    /**
     * Returns oximetry plethysmographic live values obtained during an oximetry measurement.
     *
     * @param ppgSignal Raw plethysmographic signal (SmartOne Oxy).
     * @param minY Lowest value of the plethysmographic.
     * @param maxY Highest value of the plethysmographic.
     */
    fun oximetryPlethysmographicValuesUpdated(ppgSignal: Double, minY: Int, maxY: Int) {}

    /**
     * Results of an oximetry test.
     *
     * @param resultsOxi Data class with the oximetry test results.
     */
    fun resultsUpdated(resultsOxi: ResultsOxy) {}
}
