package com.zalsaren.spirobanksmartsdk;

/**
 * Listener for tests, oximetry and software updates. resultsUpdated and flowFT_MonitorUpdated are
 * overloaded, so the argument types at compile time choose which one runs, and an implementer must
 * supply every overload.
 */
@SuppressWarnings("unused")
@Deprecated
public interface DeviceCallback {
    /**
     * @param device The connected device.
     */
    void testStarted(Device device);

    /**
     * @param device The connected device.
     */
    void testStopped(Device device);

    /**
     * @param device The connected device.
     */
    void testRestarted(Device device);

    /**
     * @param device The connected device.
     * @param flow The current air flow component of the result.
     * @param volume The current air volume component of the result.
     * @param isRunning Whether the test is running.
     */
    void flowUpdated(Device device, float flow, int volume, boolean isRunning);

    /**
     * @param device The connected device.
     * @param flow The current air flow component of the result.
     * @param volume The current air volume component of the result.
     * @param isRunning Whether the test is running.
     * @param time The current FVC test time.
     */
    void flowVolumeFvcPlusUpdated(Device device, float flow, float volume, boolean isRunning, int time);

    /**
     * @param flow The current air flow component of the result.
     */
    void flowFT_MonitorUpdated(float flow);

    /**
     * @param flow The current air flow component of the result.
     * @param volume The current air volume component of the result.
     */
    void flowFT_MonitorUpdated(float flow, int volume);

    /**
     * @param results The results of the test.
     */
    void resultsUpdated(ResultsPefFev1 results);

    /**
     * @param results The results of the test.
     */
    void resultsUpdated(ResultsFvc results);

    /**
     * @param results The results of the test.
     */
    void resultsUpdated(ResultsFvcPlus results);

    /**
     * @param percentage The progress of the software update.
     * @param status The status of the software update.
     * @param message A message describing the current state.
     */
    void softwareUpdateProgress(float percentage, Device.UpdateStatus status, String message);

    /**
     * @param spo2 The current SpO2 component of the result.
     * @param pulseRate The current pulse rate component of the result.
     * @param plethysmographicAmplitude The Plethysmographic Amplitude component of the result.
     * @param warnings The warnings sent during transmission.
     * @param isValid The status of the result.
     */
    void oximetryValuesUpdated(int spo2, int pulseRate, int plethysmographicAmplitude, Device.OximetryWarnings warnings, boolean isValid);

    /**
     * @param value The current Plethysmographic value.
     * @param scaleForWaveform The current scale for Plethysmographic waveform.
     * @param scaleForBar The current scale for Plethysmographic bar.
     */
    void oximetryPlethysmographicValuesUpdated(double value, int scaleForWaveform, int scaleForBar);

    /**
     * @param results The result of an oximetry measurement.
     */
    void resultsUpdated(ResultsOxy results);

    /**
     * Takes no device or command argument, so the call alone does not tell the implementer which
     * device or which command was rejected.
     */
    void lastCommandNotSupported();

    /**
     * @param eefi The end of forced expiration indicator received from the device.
     */
    void receivedEndOfForcedExpirationIndicator(Device.EndOfForcedExpirationIndicator eefi);
}
