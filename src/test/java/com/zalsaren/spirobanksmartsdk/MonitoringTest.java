/*
 * Drives oximetry, flow-time monitor and VC tests through a Host connected to a StandInDevice, and
 * checks what the callbacks report. Each test queues device frames under a code, connects,
 * registers a callback, starts a test and polls with Host.waitFor until the expected events
 * arrive. The lists the callbacks write are the only state shared with the assertions. Oximetry
 * results are read as the event just before "stopped", so stopTest must come before they are read.
 */
package com.zalsaren.spirobanksmartsdk;

import static com.zalsaren.stubs.StandInDevice.frame;
import static com.zalsaren.stubs.StandInDevice.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
public class MonitoringTest {
    private final Host host = new Host();
    /**
     * Callbacks append here while the test thread polls and reads, hence the synchronized wrapper.
     * It holds warnings, results and the "stopped" marker in arrival order.
     */
    private final List<Object> seen = Collections.synchronizedList(new ArrayList<>());
    /**
     * Curve values are kept apart so the leading zeros can be counted without warnings in between.
     */
    private final List<Double> plethysmographic = Collections.synchronizedList(new ArrayList<>());

    @After
    public void close() {
        // Runs after every test, pass or fail, so the Host is closed even when an assertion
        // throws.
        host.close();
    }

    /**
     * Shared by both oximetry tests. Only the four events asserted on are recorded.
     */
    private final OximetryDeviceCallback oximetry = new OximetryDeviceCallback() {
        @Override
        public void testStopped(Device device) {
            seen.add("stopped");
        }

        @Override
        public void oximetryValuesUpdated(int signal, int spO2, int pulse, Device.OximetryWarnings warning, boolean isValid) {
            seen.add(warning);
        }

        @Override
        public void oximetryPlethysmographicValuesUpdated(double ppgSignal, int minY, int maxY) {
            plethysmographic.add(ppgSignal);
        }

        @Override
        public void resultsUpdated(ResultsOxy results) {
            seen.add(results);
        }
    };

    /** spO2, heart rate, the two warning bytes and the signal, where Parser reads them. */
    private static byte[] oxyValues(int spO2, int heartRate, int flags, int flags2) {
        // Packet number 0 with a twelve-byte payload: spO2 at index 0, heart rate at 2, the flag
        // bytes at 3 and 4, and 40 at index 9 as the signal.
        return frame(0x6D, 0, new byte[]{(byte) spO2, 0, (byte) heartRate, (byte) flags, (byte) flags2,
                0, 0, 0, 0, 40, 0, 0});
    }

    @Test
    public void oximetryGivesValuesCurveAndResults() {
        StandInDevice standIn = new StandInDevice("00:00:00:00:02:01", "SX-010 O1");
        List<byte[]> frames = new ArrayList<>();
        // Flag 0x02 with zero values is expected back as NoFinger, the first element of seen.
        frames.add(oxyValues(0, 0, 0x02, 0));
        for (int i = 0; i < 7; i++) {
            // Seven valid packets, spO2 94 to 100 and heart rate 70 to 76. 0x08 alone maps to
            // NoWarning. Adding 0x10 on the last one (i == 6) gives LowSignalQuality at seen index
            // 7, after NoFinger and six NoWarning.
            frames.add(oxyValues(94 + i, 70 + i, i == 6 ? 0x08 | 0x10 : 0x08, 0));
        }
        for (int packet = 0; packet < 60; packet++) {
            // Cycles 1000, 1400, 1800, 2200 so consecutive curve packets differ; each carries its
            // own packet number.
            int base = 1000 + 400 * (packet % 4);
            frames.add(frame(0x6E, packet, words(base, base + 100, base + 200, base + 100, base, 1000)));
        }
        // Everything, curve packets included, is queued under the single code 0x6D.
        standIn.queue(0x6D, frames.toArray(new byte[0][]));
        Device device = host.connect(standIn);
        device.addDeviceCallback(oximetry);
        device.startTest(host.context, Device.TestType.Oxi);
        // The oxy-value frames precede the curve frames, so once a nonzero curve value shows, all
        // eight warnings have been delivered.
        Host.waitFor(() -> plethysmographic.stream().anyMatch(value -> value != 0));
        assertEquals(List.of(Device.OximetryWarnings.NoFinger, Device.OximetryWarnings.NoWarning),
                seen.subList(0, 2));
        assertEquals(Device.OximetryWarnings.LowSignalQuality, seen.get(7));
        device.stopTest(host.context);
        Host.waitFor(() -> seen.get(seen.size() - 1).equals("stopped"));
        // Trusted from the sixth valid packet on: 99 and 100 %.
        ResultsOxy results = (ResultsOxy) seen.get(seen.size() - 2);
        assertEquals(99.5f, results.getSpO2_mean(), 1e-6);
        assertEquals(99, results.getSpO2_min());
        assertEquals(100, results.getSpO2_max());
        assertEquals(76, results.getHeartRate_max());

        // A second test on the same Device counts its own valid streak and blanks its own warm-up.
        List<byte[]> second = new ArrayList<>();
        int[] spO2 = {93, 91, 92, 95, 94, 96, 97};
        int[] pulse = {101, 99, 104, 97, 100, 98, 96};
        for (int i = 0; i < 7; i++) {
            second.add(oxyValues(spO2[i], pulse[i], 0x08, 0));
        }
        // Index 0 is the NoFinger frame and 1 to 7 are the first run's valid ones, so only the 60
        // curve packets are reused.
        second.addAll(frames.subList(8, frames.size()));
        standIn.queue(0x6D, second.toArray(new byte[0][]));
        // Cleared after queueing and before the restart, so indices and the zero count cover the
        // second run alone.
        seen.clear();
        plethysmographic.clear();
        device.startTest(host.context, Device.TestType.Oxi);
        Host.waitFor(() -> plethysmographic.stream().anyMatch(value -> value != 0));
        // Counts the blanked values before the first nonzero one; 150 here shows the blanking ran
        // again on the reused Device.
        assertEquals(150, plethysmographic.stream().takeWhile(value -> value == 0).count());
        device.stopTest(host.context);
        Host.waitFor(() -> seen.get(seen.size() - 1).equals("stopped"));
        results = (ResultsOxy) seen.get(seen.size() - 2);
        // Only the sixth and seventh packets count again. spO2 96 and 97 give a mean of 96.5;
        // pulse 98 and 96 give mean 97, min 96, max 98. The earlier 91 and 104 are ignored.
        assertEquals(96.5f, results.getSpO2_mean(), 1e-6);
        assertEquals(96, results.getSpO2_min());
        assertEquals(97, results.getSpO2_max());
        assertEquals(97f, results.getHeartRate_mean(), 1e-6);
        assertEquals(96, results.getHeartRate_min());
        assertEquals(98, results.getHeartRate_max());
    }

    @Test
    public void oximetryStoppedBeforeAValidSampleGivesNoResults() {
        StandInDevice standIn = new StandInDevice("00:00:00:00:02:02", "SX-010 O2");
        // Flag 0x04 alone is expected to map to PulseSearching; no packet is valid.
        standIn.queue(0x6D, oxyValues(0, 0, 0x04, 0));
        Device device = host.connect(standIn);
        device.addDeviceCallback(oximetry);
        device.startTest(host.context, Device.TestType.Oxi);
        Host.waitFor(() -> seen.contains(Device.OximetryWarnings.PulseSearching));
        device.stopTest(host.context);
        Host.waitFor(() -> seen.contains("stopped"));
        // Waits for a second received frame, so the stop has reached the device before the absence
        // of results is asserted.
        Host.waitFor(() -> standIn.received().size() == 2);
        assertFalse(seen.stream().anyMatch(ResultsOxy.class::isInstance));
    }

    @Test
    public void flowTimeMonitorGivesTheMovingAverageAndItsTime() throws InterruptedException {
        StandInDevice standIn = new StandInDevice("00:00:00:00:02:03", "SM-009 F1");
        // One packet carrying six flows, 100 to 600.
        standIn.queue(0x0C, frame(0x0C, 1, words(100, 200, 300, 400, 500, 600)));
        Device device = host.connect(standIn);
        List<Float> flows = Collections.synchronizedList(new ArrayList<>());
        List<Long> times = Collections.synchronizedList(new ArrayList<>());
        device.addDeviceCallback(new FlowTimeDeviceCallback() {
            @Override
            public void flowUpdated(float flow, long time_ms) {
                flows.add(flow);
                times.add(time_ms);
            }
        });
        device.startTest(host.context, Device.TestType.FT_Monitor);
        // A busy main thread runs the queued updates late: each keeps the time of its sample.
        Thread.sleep(300);
        Host.waitFor(() -> flows.size() == 6);
        // A moving average over at most five samples: 100, (100+200)/2 = 150, 200, 250, 300, then
        // (200+300+400+500+600)/5 = 400 once the first sample drops out.
        assertEquals(List.of(100f, 150f, 200f, 250f, 300f, 400f), flows);
        for (int i = 1; i < 6; i++) {
            // Consecutive samples stay 10 ms apart, however late their delivery ran.
            assertEquals(10, times.get(i) - times.get(i - 1));
        }
    }

    @Test
    public void vcGivesVolumesResultsAndTheVentilatoryProfile() {
        StandInDevice standIn = new StandInDevice("00:00:00:00:02:04", "SM-009 V1");
        // Set to 2 here and to 0 below, where the second start is expected to be refused.
        standIn.codProt2 = 2;
        // A volume packet, then an empty 0x03 frame, then an 0xE1 results frame.
        standIn.queue(0x02, frame(0x02, 1, words(5000, 5100, 5250, 5400)), frame(0x03, 0, new byte[0]),
                frame(0xE1, 0, words(412, 380, 250, 1500, 3)));
        Device device = host.connect(standIn);
        List<VtPoint> volumes = Collections.synchronizedList(new ArrayList<>());
        device.addDeviceCallback(new VcDeviceCallback() {
            @Override
            public void lastCommandNotSupported() {
                seen.add("not supported");
            }

            @Override
            public void volumeUpdated(Device device, float volume_L, float time_s) {
                volumes.add(new VtPoint(volume_L, time_s));
            }

            @Override
            public void ventilatoryProfilePerformed() {
                seen.add("profile");
            }

            @Override
            public void resultsUpdated(ResultsVc results) {
                seen.add(results);
            }
        });
        device.startTest(host.context, Device.TestType.Vc);
        // Four volumes, plus exactly the profile and results events.
        Host.waitFor(() -> volumes.size() == 4 && seen.size() == 2);
        assertEquals("profile", seen.get(0));
        ResultsVc results = (ResultsVc) seen.get(1);
        // 412 in the results frame reads as 4.12 L, and 1500 as 1.5 s.
        assertEquals(4.12f, results.getEvc_L(), 1e-6);
        assertEquals(1.5f, results.getSetOrSit_s(), 1e-6);
        for (int i = 0; i < 4; i++) {
            // Volumes are taken relative to the first word, in hundredths of a litre: (5100 -
            // 5000) / 100 = 1 and (5250 - 5000) / 100 = 2.5. Times step by 0.1 s, starting at 0.1.
            assertEquals(new float[]{0f, 1f, 2.5f, 4f}[i], volumes.get(i).getVolume_L(), 1e-6);
            assertEquals(0.1f * (i + 1), volumes.get(i).getTime_s(), 1e-6);
        }
        // Five points: a time-zero origin ahead of the four live volumes.
        assertEquals(5, results.getVtPoints().size());
        assertEquals(0f, results.getVtPoints().get(0).getTime_s(), 0);

        standIn.codProt2 = 0;
        device.startTest(host.context, Device.TestType.Vc);
        Host.waitFor(() -> seen.contains("not supported"));
        // Still three events: the refused start added only "not supported", with no further
        // profile or results.
        assertTrue(seen.size() == 3);
    }
}
