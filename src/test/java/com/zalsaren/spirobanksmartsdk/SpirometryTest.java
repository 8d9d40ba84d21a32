/*
 * Exercises spirometry on a Device connected through a Host to a StandInDevice. Each test queues
 * frames under a code, starts a test or query, and asserts on the events the callbacks append to
 * seen. The two shared callbacks record different events, so the expected sequences depend on
 * which one is registered. last waits for, then returns, the newest event of a type. Frames marked
 * LAST close a series. words packs 16-bit values that come back signed, so 0xFFCE reads as -50.
 */
package com.zalsaren.spirobanksmartsdk;

import static com.zalsaren.stubs.StandInDevice.LAST;
import static com.zalsaren.stubs.StandInDevice.frame;
import static com.zalsaren.stubs.StandInDevice.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zalsaren.stubs.StandInDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpirometryTest {
    /**
     * Empty payload for frames whose code alone carries the event.
     */
    private static final byte[] NONE = new byte[0];
    private final Host host = new Host();
    private final List<Object> seen = Collections.synchronizedList(new ArrayList<>());

    @After
    public void close() {
        host.close();
    }

    private StandInDevice spirometer(String name) {
        // All spirometers share one address and differ only by name.
        return new StandInDevice("00:00:00:00:01:01", name);
    }

    /**
     * Records start, restart, live flows and results, but not stop, so PEF/FEV1 sequences end at
     * the results.
     */
    private final PefFev1DeviceCallback pefFev1 = new PefFev1DeviceCallback() {
        @Override
        public void testStarted(Device device) {
            seen.add("started");
        }

        @Override
        public void testRestarted(Device device) {
            seen.add("restarted");
        }

        @Override
        public void flowUpdated(Device device, float flow, int volumeStep, boolean isFirstPackage) {
            seen.add(flow);
        }

        @Override
        public void resultsUpdated(ResultsPefFev1 results) {
            seen.add(results);
        }
    };

    /**
     * Records stop, refusals, flows, FVC+ volumes, end-of-expiration indicators, high-resolution
     * point lists and both results types.
     */
    private final FvcDeviceCallback fvc = new FvcDeviceCallback() {
        @Override
        public void testStopped(Device device) {
            seen.add("stopped");
        }

        @Override
        public void lastCommandNotSupported() {
            seen.add("not supported");
        }

        @Override
        public void flowUpdated(Device device, float flow, int stepVolume, boolean isFirstPackage) {
            seen.add(flow);
        }

        @Override
        public void flowVolumeFvcPlusUpdated(Device device, float flow, float volume, boolean isFirstPackage, int volumeStep) {
            seen.add(volume);
        }

        @Override
        public void resultsUpdated(ResultsFvc results) {
            seen.add(results);
        }

        @Override
        public void resultsUpdated(ResultsFvcPlus results) {
            seen.add(results);
        }

        @Override
        public void receivedEndOfForcedExpirationIndicator(Device.EndOfForcedExpirationIndicator indicator) {
            seen.add(indicator);
        }

        @Override
        public void highResolutionFvcPlusCurvePointsUpdated(ArrayList<HrCurvePoint> points) {
            seen.add(points);
        }
    };

    private <T> T last(Class<T> type) {
        Host.waitFor(() -> seen.stream().anyMatch(type::isInstance));
        // Streaming a synchronized list needs its lock held; otherwise a callback appending
        // meanwhile could break the iteration.
        synchronized (seen) {
            // reduce((a, b) -> b) keeps the newest match; get cannot fail after the wait above.
            return seen.stream().filter(type::isInstance).map(type::cast).reduce((a, b) -> b).get();
        }
    }

    @Test
    public void pefFev1GivesFlowsAndResults() {
        StandInDevice standIn = spirometer("SM-009 A1");
        // Flows, then an empty LAST frame closing the blow, then the results in one LAST frame.
        standIn.queue(0x0B, frame(0x0B, 1, words(300, 650, 200)), frame(0x0B, LAST, NONE),
                frame(0xD2, LAST, words(8192 | 32, 650, 310, 100, 90)));
        Device device = host.connect(standIn);
        device.addDeviceCallback(pefFev1);
        device.startTest(host.context, Device.TestType.PefFev1);
        ResultsPefFev1 results = last(ResultsPefFev1.class);
        // 650 and 310 are the second and third words of the results frame, and 90 is the last.
        assertEquals(650, results.getPef_cLs());
        assertEquals(310, results.getFev1_cL());
        assertEquals(90, results.getPefTime_msec());
        // An exact order, with no stop event because this callback does not record one.
        assertEquals(List.of("started", 300f, 650f, 200f, results), seen);
        // Byte 1 of the first frame sent is 0x0B, the code the frames are queued under.
        assertEquals(0x0B, standIn.received().get(0)[1]);
    }

    @Test
    public void protocol4RepeatedBlowIsARestartOnOldFirmware() {
        StandInDevice standIn = spirometer("SO-004 A2");
        // Firmware 3.5 on an SO-004. The 0x1C frame between two blows is expected to be reported
        // as a restart, and the start command to be 0x09.
        standIn.softwareVersion = "3.5";
        standIn.queue(0x09, frame(0x09, 1, words(400)), frame(0x1C, 0, NONE), frame(0x09, 1, words(500)),
                frame(0xD1, LAST, words(8192 | 32, 500, 280, 90, 80)));
        Device device = host.connect(standIn);
        device.addDeviceCallback(pefFev1);
        device.startTest(host.context, Device.TestType.PefFev1);
        ResultsPefFev1 results = last(ResultsPefFev1.class);
        assertEquals(280, results.getFev1_cL());
        assertTrue(seen.contains("restarted"));
        assertEquals(0x09, standIn.received().get(0)[1]);
    }

    @Test
    public void fvcGivesResultsWithExtrapolatedVolumeAndIndicators() {
        StandInDevice standIn = spirometer("SM-009 A3");
        // Flows 500, 700 and 0xFFCE, the two indicator frames and the end of the blow. Then Vext
        // 14 arrives in one packet and the results in the LAST one.
        standIn.queue(0x09, frame(0x09, 1, words(500, 700, 0xFFCE)), frame(0x19, 0, NONE), frame(0x1A, 0, NONE),
                frame(0x09, LAST, NONE), frame(0xD1, 1, words(14)),
                frame(0xD1, LAST, words(0xFFFF, 700, 330, 420, 410, 300)));
        Device device = host.connect(standIn);
        device.addDeviceCallback(fvc);
        device.startTest(host.context, Device.TestType.Fvc);
        ResultsFvc results = last(ResultsFvc.class);
        assertEquals(420, results.getFvc_cL());
        // Vext comes from the separate 0xD1 packet sent before the results.
        assertEquals(Integer.valueOf(14), results.getVext_cL());
        // Events in order: flows, both indicators, stop, results.
        assertEquals(List.of(500f, 700f, -50f, Device.EndOfForcedExpirationIndicator.PLATEAU_REACHED,
                Device.EndOfForcedExpirationIndicator.EXPIRATORY_TIME_REACHED, "stopped", results), seen);
    }

    @Test
    public void fvcPlusGivesBothCurves() {
        StandInDevice standIn = spirometer("SM-009 A4");
        // 1 lets FVC+ start; the 0 in the next test gets it refused.
        standIn.codProt2 = 1;
        standIn.queue(0x18, frame(0x18, 1, words(400, 800, 300, 100, 0xFF38)), frame(0x18, LAST, NONE),
                frame(0xD0, LAST, words(25, 20, 1, 0, 0xFFFF, 0)),
                frame(0x31, LAST, words(400, 320, 800, 100, 350, 600)),
                frame(0x32, LAST, words(800, 400, 800, 100, 700, 400)),
                frame(0x33, LAST, words(50, 100, 90, 900, 300, 390)),
                frame(0x34, LAST, words(975, 85, 200, 500, 280, 700)),
                frame(0x35, LAST, words(380, 950, 50, 200, 250, 150)),
                frame(0x36, LAST, words(40)),
                frame(0xD3, 1, words(2, 8, 60, 150)), frame(0xD3, LAST, words(300, 400)));
        Device device = host.connect(standIn);
        device.addDeviceCallback(fvc);
        device.startTest(host.context, Device.TestType.FvcPlus);
        ResultsFvcPlus results = last(ResultsFvcPlus.class);
        assertEquals(4.0f, results.getFvc_L(), 1e-6);
        assertEquals(0.05f, results.getVext_L(), 1e-6);
        // FEV1 / FEV6 recomputed: 3.2 L over 4.0 L.
        assertEquals(80f, results.getFev6perc(), 1e-4);
        // Origin, four expiratory points to FVC, one inspiratory step back, closed at FVC - FIVC.
        List<FvPoint> fv = results.getFvPoints();
        assertEquals(7, fv.size());
        assertEquals(4.0f, fv.get(4).getVolume_L(), 1e-5);
        assertEquals(-2.0f, fv.get(5).getFlow_Ls(), 1e-5);
        assertEquals(3.0f, fv.get(6).getVolume_L(), 1e-5);
        // Time 0 sits at Vext, between 0.02 L and 0.08 L.
        List<VtPoint> vt = results.getVtPoints();
        assertEquals(7, vt.size());
        assertEquals(0.05f, vt.get(1).getVolume_L(), 1e-6);
        assertEquals(0f, vt.get(1).getTime_s(), 1e-6);
        assertEquals(-0.05f, vt.get(0).getTime_s(), 1e-5);
        assertEquals(4.0f, vt.get(6).getVolume_L(), 1e-6);
        // Live volumes, one step of 25 mL a flow packet.
        assertEquals(2.5f, (Float) seen.get(0), 1e-4);
    }

    @Test
    public void fvcPlusEndsByItsLocalTimeoutOrIsRefused() {
        StandInDevice standIn = spirometer("SM-009 A5");
        standIn.codProt2 = 1;
        Device device = host.connect(standIn);
        device.addDeviceCallback(fvc);
        // The trailing byte 1 is passed straight to the start. With nothing queued, only the local
        // timeout can end the test.
        device.startTest(host.context, Device.TestType.FvcPlus, Device.TurbineType.reusable, (byte) 1);
        Host.waitFor(() -> seen.contains("stopped"));
        // The last frame sent carries 0x1B at byte 1, so the timeout sent one more command after
        // the start.
        assertEquals(0x1B, standIn.received().get(standIn.received().size() - 1)[1]);

        standIn.codProt2 = 0;
        device.startTest(host.context, Device.TestType.FvcPlus);
        Host.waitFor(() -> seen.contains("not supported"));
    }

    @Test
    public void highResolutionCurveWithAndWithoutInspiration() {
        StandInDevice standIn = spirometer("SM-009 A6");
        standIn.queue(0xD8, frame(0xD8, 1, words(10, 20, 30)), frame(0xD9, LAST, words(100, 200, 150)));
        standIn.queue(0xDA, frame(0xDA, 1, words(10, 0xFFF6)), frame(0xDB, LAST, words(100, 0xFF38)));
        Device device = host.connect(standIn);
        device.addDeviceCallback(fvc);
        // No test is run; the points are requested and read back from the callback.
        device.getHighResolutionFvcPlusCurvePoints(host.context);
        @SuppressWarnings("unchecked")
        List<HrCurvePoint> points = last(ArrayList.class);
        // An origin plus three points. Volumes 10, 20 and 30 cL give 0.1 to 0.3 L, flows 100, 200
        // and 150 give 1.0 to 1.5 L/s, and time steps by 0.01 s. So point 3 is 0.3 L, 1.5 L/s,
        // 0.03 s.
        assertEquals(4, points.size());
        assertEquals(0.3f, points.get(3).getHrVolume_L(), 1e-6);
        assertEquals(1.5f, points.get(3).getHrFlow_L(), 1e-6);
        assertEquals(0.03f, points.get(3).getHrTime_s(), 1e-6);
        // Cleared so that last returns the new list rather than the first one.
        seen.clear();
        device.getHighResolutionFvcPlusCurvePointsWithInspiration(host.context);
        @SuppressWarnings("unchecked")
        List<HrCurvePoint> inspiration = last(ArrayList.class);
        // 0xFFF6 is -10, giving -0.1 L, and 0xFF38 is -200, giving -2.0 L/s, so inspiration points
        // keep their sign.
        assertEquals(-0.1f, inspiration.get(2).getHrVolume_L(), 1e-6);
        assertEquals(-2.0f, inspiration.get(2).getHrFlow_L(), 1e-6);
    }

    @Test
    public void deviceInformationAndStatus() {
        StandInDevice standIn = spirometer("SM-009 A7");
        // Read back by the battery query below.
        standIn.batteryLevel = 64;
        Device device = host.connect(standIn);
        device.addDeviceCallback(new MirDeviceCallback() {
            @Override
            public void deviceStatusUpdated(DeviceStatus deviceStatus) {
                seen.add(deviceStatus);
            }
        });
        assertEquals(64, device.getBatteryLevel(host.context));
        DeviceStatus status = device.getDeviceStatus(host.context);
        assertTrue(status.isDeviceReady);
        // The status just read is kept by the Device and also sent to deviceStatusUpdated.
        assertEquals(status, device.getLastDeviceStatus());
        assertEquals(status, last(DeviceStatus.class));
    }

    @Test
    public void featureActivationStaysBehindTheDevicePassword() {
        StandInDevice standIn = spirometer("SM-009 A8");
        standIn.softwareVersion = "4.3";
        standIn.codProt2 = 1;
        Device device = host.connect(standIn);
        // With codProt2 at 1, the device reports FVC+ on and VC off.
        assertEquals(Device.ActivationStatus.ENABLED, device.getFeatureStatus(host.context, Device.Feature.FVC_PLUS));
        assertEquals(Device.ActivationStatus.NOT_ENABLED, device.getFeatureStatus(host.context, Device.Feature.VC));
        // All three changes are refused with this password.
        assertEquals(Device.FeatureChangeResult.FAILURE,
                device.setFeatureStatus(host.context, Device.Feature.VC, true, "123456"));
        assertFalse(device.enableFvcPlus(host.context, "123456"));
        assertEquals(Device.FeatureChangeResult.FAILURE, device.disableAllFeatures(host.context, "123456"));
        // The refused activations left the device as it was; a slow device's answer is awaited.
        standIn.answerDelay = 900;
        assertEquals(Device.ActivationStatus.ENABLED, device.getFeatureStatus(host.context, Device.Feature.FVC_PLUS));
        // A Device built directly with an SO-008 name, never connected, reports NOT_SUPPORTED.
        assertEquals(Device.FeatureChangeResult.NOT_SUPPORTED,
                new Device(new DeviceInfo("a", "SO-008 1"), 25, "4.3", "1", "S1")
                        .setFeatureStatus(host.context, Device.Feature.VC, true, "123456"));
    }

    @Test
    public void removedCallbacksHearNothingMore() {
        StandInDevice standIn = spirometer("SM-009 A9");
        standIn.queue(0x0B, frame(0x0B, 1, words(300)), frame(0xD2, LAST, words(0, 650, 310, 100, 90)));
        Device device = host.connect(standIn);
        List<Object> deprecated = Collections.synchronizedList(new ArrayList<>());
        // The deprecated callback is set alongside two added ones, and pefFev1 is removed before
        // the start.
        device.setDeviceCallback(new RecordingDeviceCallback(deprecated));
        device.addDeviceCallback(pefFev1);
        device.addDeviceCallback(fvc);
        device.removeDeviceCallback(pefFev1);
        device.startTest(host.context, Device.TestType.PefFev1);
        // Three events: start, the single flow and the results.
        Host.waitFor(() -> deprecated.size() == 3);
        assertEquals("started", deprecated.get(0));
        assertEquals(300f, deprecated.get(1));
        assertTrue(deprecated.get(2) instanceof ResultsPefFev1);
        // The FVC callback hears the shared start and flow, the removed PEF/FEV1 one nothing.
        assertEquals(List.of(300f), seen);
    }

    @Test
    public void incentiveTargetsFollowTheBlow() {
        StandInDevice standIn = spirometer("SM-009 B1");
        standIn.queue(0x09, frame(0x09, 1, words(200, 600, 800, 500)));
        Device device = host.connect(standIn);
        // Born at the epoch and tested now, so the patient is an adult whenever the test runs.
        Patient patient = new Patient(new java.util.Date(0), new java.util.Date(), 175f, 70f,
                Gender.MALE, Ethnicity.CAUCASIAN);
        List<Float> actual = new ArrayList<>();
        List<Float> predicted = new ArrayList<>();
        device.addDeviceCallback(new FvcDeviceCallback() {
            @Override
            public void flowUpdated(Device device, float flow, int stepVolume, boolean isFirstPackage) {
                // Each packet's flow and step volume feed both incentive percentages, which must
                // rise packet by packet.
                actual.add(patient.actualPercentageOfTargetWithFlow(flow, stepVolume, isFirstPackage));
                predicted.add(patient.predictedPercentageOfTargetWithFlow(flow, stepVolume, isFirstPackage));
            }
        });
        device.startTest(host.context, Device.TestType.Fvc);
        Host.waitFor(() -> actual.size() == 4);
        for (int i = 1; i < 4; i++) {
            assertTrue(actual.get(i) > actual.get(i - 1));
            assertTrue(predicted.get(i) > predicted.get(i - 1));
        }
        // The predicted share must not exceed 100 %.
        assertTrue(predicted.get(3) <= 100f);
    }

    @Test
    public void mistakesAreCaught() {
        Device offline = new Device(new DeviceInfo("a", "SM-009 1"), 25, "4.0", "1", "G1");
        // The five-argument start with 41 as its last byte throws IllegalArgumentException on a
        // Device that was never connected.
        assertThrows(IllegalArgumentException.class, () -> offline.startTest(host.context,
                Device.TestType.Fvc, Device.TurbineType.reusable, (byte) 0, (byte) 41));
        StandInDevice standIn = spirometer("SM-009 B2");
        byte[] broken = frame(0x09, 1, words(999));
        // Changing the last byte corrupts the frame, so its flow of 999 must be dropped while the
        // next frame's 100 gets through.
        broken[broken.length - 1]++;
        standIn.queue(0x09, broken, frame(0x09, 2, words(100)));
        Device device = host.connect(standIn);
        device.addDeviceCallback(fvc);
        device.startTest(host.context, Device.TestType.Fvc);
        Host.waitFor(() -> seen.contains(100f));
        // Only 100 arrives; the corrupted frame produced no event at all.
        assertEquals(List.of(100f), seen);
    }
}
