/*
 * Sends the test-started and test-stopped notifications to a device's listeners at most once each
 * per instance. Each flag is set on the calling thread before the notification is posted to the
 * main thread. There the single _deviceCallback is notified first, if present, and then every
 * entry in _deviceCallbacks.
 */
package com.zalsaren.spirobanksmartsdk;

class RealTimeTest {
    
    private final Device _device;
    private boolean _startTestSent;
    private boolean _stopTestSent;
    
    RealTimeTest(Device device) {
        _device = device;
    }
    
    void sendTestStarted() {
        if (!_startTestSent) {
            _startTestSent = true;
            AsyncUtil.doOnMainThread(() -> {
                if (_device._deviceCallback!=null) {
                    _device._deviceCallback.testStarted(_device);
                }
                for (MirDeviceCallback deviceCallback:_device._deviceCallbacks) {
                    deviceCallback.testStarted(_device);
                }
            });
        }
    }
    
    void sendTestStopped() {
        if (!_stopTestSent) {
            _stopTestSent = true;
            AsyncUtil.doOnMainThread(() -> {
                if (_device._deviceCallback!=null) {
                    _device._deviceCallback.testStopped(_device);
                }
                for (MirDeviceCallback deviceCallback:_device._deviceCallbacks) {
                    deviceCallback.testStopped(_device);
                }
            });
        }
    }
}
