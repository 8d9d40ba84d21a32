package com.zalsaren.spirobanksmartsdk

/**
 * receivedEndOfForcedExpirationIndicator matches the one in FvcDeviceCallback. A class
 * implementing both interfaces must override it once, and the call carries no device to tell which
 * test sent it.
 */
interface VcDeviceCallback : MirDeviceCallback {

    /**
     * First hundredths of a second of the inspiratory VT curve.
     *
     * @param device Device that triggered the callback.
     * @param volume_L Live value of the volume, in L.
     * @param time_s Live time of the test, in s.
     */
    fun volumeUpdated(device: Device, volume_L: Float, time_s: Float) {}

    /**
     * Sent to indicate extra forced inspiratory manoeuvre stop criteria.
     *
     * @param indicator State of the forced inspiratory or expiratory manoeuvre.
     */
    fun receivedEndOfForcedExpirationIndicator(indicator: Device.EndOfForcedExpirationIndicator) {}

    /**
     * This notification is only received after performing a full ventilatory profile test (VC + MVV + Extended VC).
     */
    fun ventilatoryProfilePerformed() {}

    /**
     * Result of a VC test.
     *
     * @param resultsVc Data class with the results of a VC test.
     */
    fun resultsUpdated(resultsVc: ResultsVc) {}
}
