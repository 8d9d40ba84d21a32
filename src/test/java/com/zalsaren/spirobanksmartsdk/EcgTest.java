package com.zalsaren.spirobanksmartsdk;

import static com.zalsaren.stubs.StandInDevice.LAST;
import static com.zalsaren.stubs.StandInDevice.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsaren.HexUtility;
import com.zalsaren.stubs.StandInDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EcgTest {
    private final Host host = new Host();
    private final List<Object> seen = Collections.synchronizedList(new ArrayList<>());
    /**
     * Progress values go here so that they do not shift the indexes the tests read from seen.
     */
    private final List<Float> progress = Collections.synchronizedList(new ArrayList<>());

    @After
    public void close() {
        host.close();
    }

    private final EcgDeviceCallback ecg = new EcgDeviceCallback() {
        @Override
        public void ecgTestShouldBeStarted() {
            seen.add("should start");
        }

        @Override
        public void ecgInfoUpdated(PacketInfoEcg info) {
            seen.add(info);
        }

        @Override
        public void ecgValuesUpdated(List<Integer> values) {
            seen.add(values);
        }

        @Override
        public void ecgResultsProgress(float value) {
            progress.add(value);
        }

        @Override
        public void ecgResultsUpdated(ResultsEcg results) {
            seen.add(results);
        }

        @Override
        public void ecgResultsListUpdated(ArrayList<ResultsEcg> results) {
            // The list is copied, so later changes to the one passed in cannot alter what the test
            // reads.
            seen.add(new ArrayList<>(results));
        }
    };

    private Device recorder(StandInDevice standIn) {
        Device device = host.connect(standIn);
        // The ECG callback is added only after the connection is made, since connect is what
        // returns the Device.
        device.addDeviceCallback(ecg);
        return device;
    }

    /** 64 little-endian samples from the first value on, then the info and heart-rate bytes. */
    private static byte[] packet(int code, int number, int first, int info, int bpm) {
        // The 130 bytes hold 64 two-byte samples in 0..127, then info at 128 and heart rate at
        // 129. With first at 10 the samples run 10..73, so a next packet starting at 74 continues
        // without a gap. A negative first such as −20 is stored as two's complement and read back
        // as −20.
        byte[] payload = new byte[130];
        for (int i = 0; i < 64; i++) {
            payload[2 * i] = (byte) (first + i);
            payload[2 * i + 1] = (byte) ((first + i) >> 8);
        }
        payload[128] = (byte) info;
        payload[129] = (byte) bpm;
        return frame(code, number, payload);
    }

    /** Record number, date, result and battery where populateEcgResultInfo reads them. */
    private static byte[] resultInfo(int record) {
        byte[] info = new byte[32];
        info[1] = (byte) record;
        System.arraycopy(new byte[]{14, 4, 26, 10, 5}, 0, info, 2, 5);
        info[11] = 1;
        int hr = Float.floatToIntBits(72.5f);
        for (int i = 0; i < 4; i++) {
            info[20 + i] = (byte) (hr >> (8 * i));
        }
        info[27] = 90;
        return info;
    }

    private static byte[] infoPacket(int code, int record) {
        byte[] payload = new byte[130];
        // Only the 28 leading bytes are copied, leaving the rest of the payload zero.
        System.arraycopy(resultInfo(record), 0, payload, 0, 28);
        return frame(code, 1, payload);
    }

    /** An archive of its info packet and 235 sample packets, the last numbered FFFF. */
    private static byte[][] archive(int code) {
        // Entry 0 is the info packet, numbered 1, and entries 1..235 hold sample packets 2..236,
        // the last sent as LAST. Packet n starts its samples at n × 100, so the curve runs from
        // 200 to 23663 over 235 × 64 = 15040 points.
        byte[][] packets = new byte[236][];
        packets[0] = infoPacket(code, 3);
        for (int n = 2; n <= 236; n++) {
            packets[n - 1] = packet(code, n == 236 ? LAST : n, n * 100, 0, 0);
        }
        return packets;
    }

    private ResultsEcg results() {
        Host.waitFor(() -> seen.stream().anyMatch(ResultsEcg.class::isInstance));
        ResultsEcg results = (ResultsEcg) seen.stream().filter(ResultsEcg.class::isInstance).findFirst().get();
        // Clearing seen makes the next call wait for a new ResultsEcg rather than return this one
        // again.
        seen.clear();
        return results;
    }

    @Test
    public void liveRecordingGivesInfoAndValues() {
        StandInDevice standIn = new StandInDevice("00:00:00:00:03:01", "MC-100 C1");
        standIn.queue(0x6F, frame(0xFF, 0, new byte[0]), packet(0x6F, 1, 10, 0x04, 72),
                packet(0x6F, 2, 74, 0, 73), packet(0x6F, LAST, 138, 0, 73));
        standIn.queue(0xFF, packet(0x6F, 5, -20, 0x10, 80));
        Device device = recorder(standIn);
        device.startTest(host.context, Device.TestType.Ecg);
        // The six entries are the start notice, info and values for packets 1 and 2, and info
        // alone for LAST.
        Host.waitFor(() -> seen.size() == 6);
        assertEquals("should start", seen.get(0));
        PacketInfoEcg info = (PacketInfoEcg) seen.get(1);
        assertEquals(1, info.numberOfPacket);
        assertEquals(72, info.bpmValue);
        // The info byte 0x04 of packet 1 is read as lead-off detected; 0x10, queued later, is read
        // as supine position.
        assertTrue(info.isLeadOffDetected);
        assertEquals(64, ((List<?>) seen.get(2)).size());
        assertEquals(10, ((List<?>) seen.get(2)).get(0));
        assertEquals(74, ((List<?>) seen.get(4)).get(0));
        // The last packet ends the recording without values.
        assertTrue(seen.get(5) instanceof PacketInfoEcg);

        seen.clear();
        // The frames queued under 0xFF feed this request, which yields one info entry and one
        // values entry whose first value is −20.
        device.getResultsForRunningEcg(host.context);
        Host.waitFor(() -> seen.size() == 2);
        assertTrue(((PacketInfoEcg) seen.get(0)).isSupinePositionDetected);
        assertEquals(-20, ((List<?>) seen.get(1)).get(0));
    }

    @Test
    public void archiveGivesResultsCurvesAndLists() {
        StandInDevice standIn = new StandInDevice("00:00:00:00:03:02", "MC-100 C2");
        standIn.queue(0xA2, archive(0xA2));
        standIn.queue(0xC1, archive(0xC1));
        standIn.queue(0xA3, infoPacket(0xA3, 7));
        standIn.queue(0xA4, infoPacket(0xA4, 5));
        byte[] list = new byte[69];
        // The list payload is two 32-byte records back to back, followed by five zero bytes, and
        // it yields records 1 and 2.
        System.arraycopy(resultInfo(1), 0, list, 0, 32);
        System.arraycopy(resultInfo(2), 0, list, 32, 32);
        standIn.queue(0xA5, frame(0xA5, LAST, list));
        Device device = recorder(standIn);

        device.getResultsWithCurveForLastEcg(host.context);
        ResultsEcg last = results();
        assertEquals(3, last.numberOfRecord);
        assertEquals(14, last.day);
        assertEquals(72.5f, last.hr, 0);
        assertEquals(15040, last.points.size());
        assertEquals(200, (int) last.points.get(0));
        assertEquals(23600 + 63, (int) last.points.get(15039));
        assertEquals(1f, progress.get(progress.size() - 1), 0);
        assertTrue(last.corruptedPackets.isEmpty());

        device.getResultsWithCurveForEcg(host.context, 3);
        assertEquals(15040, results().points.size());
        device.getResultsWithoutCurveForLastEcg(host.context);
        assertEquals(7, results().numberOfRecord);
        device.getResultsWithoutCurveForEcg(host.context, 300);
        assertEquals(5, results().numberOfRecord);
        List<byte[]> commands = standIn.received();
        byte[] nth = commands.get(commands.size() - 1);
        assertEquals(0xA4, nth[1] & 0xFF);
        // Record 300 is 0x012C, sent high byte first: 0x01 at index 5 and 0x2C at index 6.
        assertEquals(0x01, nth[5]);
        assertEquals(0x2C, nth[6]);
        device.getResultsWithoutCurveForAllEcg(host.context, true);
        Host.waitFor(() -> seen.size() == 1);
        List<?> all = (List<?>) seen.get(0);
        assertEquals(2, all.size());
        assertEquals(2, ((ResultsEcg) all.get(1)).numberOfRecord);
    }

    @Test
    public void corruptedPacketsAreRecoveredFromTheDevice() {
        StandInDevice standIn = new StandInDevice("00:00:00:00:03:03", "MC-100 C3");
        byte[][] packets = archive(0xA2);
        byte[] intact = packets[9].clone();
        packets[9][20]++;
        standIn.queue(0xA2, packets);
        standIn.recoverable(10, intact);
        Device device = recorder(standIn);
        device.getResultsWithCurveForLastEcg(host.context);
        ResultsEcg results = results();
        // Each entry is hex: 00A2 followed by the packet number, where 000A is packet 10. The
        // recovered copy starts with 00C8 and the same number.
        assertEquals(List.of("00A2000A"), results.corruptedPackets);
        assertEquals(1, results.recoveredPackets.size());
        assertTrue(results.recoveredPackets.get(0).startsWith("00C8000A"));
        // Packet 10 is the ninth sample packet: its points are back in place.
        assertEquals(1000 + 5, (int) results.points.get(8 * 64 + 5));
        assertEquals(15040, results.points.size());

        // A copy that is corrupted too is asked for four times, then left out.
        standIn.recoverable(10, packets[9]);
        device.getResultsWithCurveForLastEcg(host.context);
        ResultsEcg unrecovered = results();
        assertEquals(List.of("00A2000A"), unrecovered.corruptedPackets);
        assertTrue(unrecovered.recoveredPackets.isEmpty());
        long asked = standIn.received().stream().filter(command -> (command[1] & 0xFF) == 0xC8).count();
        // received() keeps every command of the test, so the one 0xC8 request from the first
        // recovery adds to the four retries.
        assertEquals(1 + 4, asked);

        // The final packet, numbered FFFF, is put back in its place too.
        packets = archive(0xA2);
        standIn.recoverable(236, packets[235].clone());
        packets[235][20]++;
        standIn.queue(0xA2, packets);
        device.getResultsWithCurveForLastEcg(host.context);
        ResultsEcg last = results();
        assertEquals(List.of("00A2FFFF"), last.corruptedPackets);
        assertEquals(1, last.recoveredPackets.size());
        assertEquals(15040, last.points.size());
        assertEquals(23600 + 63, (int) last.points.get(15039));
    }

    @Test
    public void statusDateAndMemory() {
        StandInDevice standIn = new StandInDevice("00:00:00:00:03:04", "MC-100 C4");
        standIn.statusFlags = 0x02;
        // The five bytes are read in order as day, month, two-digit year, hour and minute, as the
        // asserts below check.
        standIn.date = new byte[]{24, 12, 26, 9, 30};
        Device device = recorder(standIn);
        CardionicaDeviceStatus status = (CardionicaDeviceStatus) device.getDeviceStatus(host.context);
        assertTrue(status.isInvalidData);
        assertTrue(status.isDeviceReady);
        List<byte[]> commands = standIn.received();
        assertEquals(0x01, commands.get(commands.size() - 1)[1]);

        Calendar date = Calendar.getInstance();
        date.setTime(device.getDeviceDate(host.context));
        assertEquals(24, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.DECEMBER, date.get(Calendar.MONTH));
        assertEquals(2026, date.get(Calendar.YEAR));
        assertEquals(9, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, date.get(Calendar.MINUTE));
        // An ON_BLE packet too short to hold the clock is read without one.
        assertEquals(Parser.Code.ON_BLE, new CardionicaParser(device).parseData(device, frame(0xB6, 0, new byte[16])));

        device.clearEcgDeviceMemory(host.context);
        commands = standIn.received();
        // Only the command's leading bytes, turned to hex with HexUtility, are compared.
        assertTrue(HexUtility.bytesToHex(commands.get(commands.size() - 1)).startsWith("00CB000006313232333333"));
        device.setEcgDeviceDateAndTime(host.context);
        commands = standIn.received();
        byte[] setting = commands.get(commands.size() - 1);
        Calendar now = Calendar.getInstance();
        assertEquals(0xB2, setting[1] & 0xFF);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), setting[5]);
        assertEquals(now.get(Calendar.MONTH) + 1, setting[6]);
        // The date is written as day, then month plus 1 because Calendar counts months from 0,
        // then the year modulo 100.
        assertEquals(now.get(Calendar.YEAR) % 100, setting[7]);
    }
}
