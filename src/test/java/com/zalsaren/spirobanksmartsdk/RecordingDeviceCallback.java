/*
 * Implements the deprecated DeviceCallback by appending a marker, or one argument, of each event
 * to a list the caller owns. A test can then check that this single callback, set with
 * setDeviceCallback, still hears events alongside the newer callbacks.
 */
package com.zalsaren.spirobanksmartsdk;

import java.util.List;

/** The deprecated callback, recording the test events that it hears. */
@SuppressWarnings("deprecation")
class RecordingDeviceCallback implements DeviceCallback {
    /**
     * Owned by the test, which must pass a synchronized list when events arrive on another thread.
     */
    private final List<Object> seen;

    RecordingDeviceCallback(List<Object> seen) {
        this.seen = seen;
    }

    public void testStarted(Device device) { seen.add("started"); }
    public void testStopped(Device device) { seen.add("stopped"); }
    public void testRestarted(Device device) { seen.add("restarted"); }
    public void flowUpdated(Device device, float flow, int volume, boolean isRunning) { seen.add(flow); }
    public void flowVolumeFvcPlusUpdated(Device device, float flow, float volume, boolean isRunning, int time) { seen.add(volume); }
    /**
     * Records nothing; only the two-argument form adds the flow.
     */
    public void flowFT_MonitorUpdated(float flow) { }
    public void flowFT_MonitorUpdated(float flow, int volume) { seen.add(flow); }
    public void resultsUpdated(ResultsPefFev1 results) { seen.add(results); }
    public void resultsUpdated(ResultsFvc results) { seen.add(results); }
    public void resultsUpdated(ResultsFvcPlus results) { seen.add(results); }
    public void softwareUpdateProgress(float percentage, Device.UpdateStatus status, String message) { seen.add(status); }
    public void oximetryValuesUpdated(int spo2, int pulseRate, int amplitude, Device.OximetryWarnings warnings, boolean isValid) { seen.add(warnings); }
    /**
     * Curve values are dropped so they don't crowd the list.
     */
    public void oximetryPlethysmographicValuesUpdated(double value, int scaleForWaveform, int scaleForBar) { }
    public void resultsUpdated(ResultsOxy results) { seen.add(results); }
    public void lastCommandNotSupported() { seen.add("not supported"); }
    public void receivedEndOfForcedExpirationIndicator(Device.EndOfForcedExpirationIndicator indicator) { seen.add(indicator); }
}
