package com.zalsaren.spirobanksmartsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalsaren.stubs.StandInDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Host host = new Host();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Float> progress = Collections.synchronizedList(new ArrayList<>());
    private final List<Object> statuses = Collections.synchronizedList(new ArrayList<>());
    private final DeviceUpdateCallback updates = new DeviceUpdateCallback() {
        @Override
        public void softwareUpdateProgress(float value, Device.UpdateStatus status, String error) {
            progress.add(value);
            // A non-empty error string is stored in place of the status, so one list can be
            // searched for either a Device.UpdateStatus or a message; an empty string counts as no
            // error.
            statuses.add(error == null || error.isEmpty() ? status : error);
        }
    };

    @After
    public void close() {
        host.close();
    }

    private Device connect(StandInDevice standIn, String model) {
        standIn.modelNumber = model;
        Device device = host.connect(standIn);
        device.addDeviceUpdateCallback(updates);
        return device;
    }

    /**
     * Writes length zero bytes under the given name in the activity's cache directory, replacing
     * any file already there.
     */
    private File file(String name, int length) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[length]);
        }
        return file;
    }

    @Test
    public void frameProtocolUpdateRunsToCompletion() throws IOException {
        StandInDevice standIn = new StandInDevice("00:00:00:00:04:01", "SM-009 U1");
        Device device = connect(standIn, "G1");
        // This file is refused by an exception thrown from the call itself, whereas the unreadable
        // file below is reported through the callback.
        assertThrows(IllegalArgumentException.class,
                () -> device.startSoftwareUpdateProcedure(activity, file("smartone_1.bin", 10)));
        // A file that cannot be read is reported, and nothing reaches the device.
        device.startSoftwareUpdateProcedure(activity, new File(activity.getCacheDir(), "SpirobankSmart_4.bin"));
        Host.waitFor(() -> statuses.contains("Invalid file: file could not be read"));
        assertTrue(standIn.received().isEmpty());
        device.startSoftwareUpdateProcedure(activity, file("SpirobankSmart_5.bin", 300));
        Host.waitFor(() -> statuses.contains(Device.UpdateStatus.UpdateComplete));
        assertEquals(100f, progress.get(progress.size() - 1), 0);
        // Progress may repeat a value but must never go back.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        // 300 bytes padded to three pages: a header and eight chunks each, then the end frame.
        List<byte[]> received = standIn.received();
        assertEquals(0x80, received.get(0)[1] & 0xFF);
        // Update frames carry their kind in byte 0, unlike commands: 0x09 opens the first page.
        assertEquals(0x09, received.get(1)[0]);
        // With one header and eight chunks per page, three pages fill entries 1 to 27, so the end
        // frame 0x0A is entry 1 + 3 × 9 = 28.
        assertEquals(0x0A, received.get(28)[0]);
        assertEquals(0xB2, received.get(29)[1] & 0xFF);
        // After a completed update the connection is expected to drop, which the host records as
        // an event.
        Host.waitFor(() -> host.events.contains("disconnected"));
    }

    @Test
    public void updateToADeviceThatNeverAnswersTimesOut() {
        StandInDevice standIn = new StandInDevice("00:00:00:00:04:02", "SC-004 U2");
        Device device = connect(standIn, "S1");
        // Muted only once connected, so the connection completes; from here on the start command
        // is still recorded, but no acknowledgement comes back.
        standIn.mute = true;
        device.startSoftwareUpdateProcedure(activity, new byte[128]);
        // Robolectric's paused main looper runs delayed tasks only when its clock is moved.
        // Advancing it 11 s fires the SDK's start timeout without real waiting, so this test needs
        // that timeout to be a main-looper task due within 11 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The list holds exactly the timeout message, so nothing was reported before it.
        assertEquals(List.of("Update start timed out"), statuses);
    }

    @Test
    public void refusedFramesAreSentAgainThenTheUpdateFails() {
        // Drives the manager's answer parsing directly, with no device connected, one answer per
        // call.
        DeviceManager manager = host.manager;
        manager.setFirmwareUpdateData(new byte[128]);
        byte[] header = manager.getFrameByParsingResponse(answer(0x06, 0xFF));
        assertEquals(0x09, header[0]);
        // A 0x15 answer refuses the last frame, and the same header comes back to be sent again.
        assertArrayEquals(header, manager.getFrameByParsingResponse(answer(0x15, 0x00)));
        // 0x06 with 0x00 accepts the header; the first chunk starts with 1.
        byte[] chunk = manager.getFrameByParsingResponse(answer(0x06, 0x00));
        assertEquals(1, chunk[0]);
        // Each refusal of the chunk returns the same chunk again, MAX_CHUNK_RETRY times in a row.
        for (int i = 0; i < DeviceManager.MAX_CHUNK_RETRY; i++) {
            assertArrayEquals(chunk, manager.getFrameByParsingResponse(answer(0x15, 0xFF)));
        }
        // One more refusal gives no frame and sets the update status to UpdateError.
        assertEquals(null, manager.getFrameByParsingResponse(answer(0x15, 0xFF)));
        assertEquals(Device.UpdateStatus.UpdateError, manager._firmwareUpdateStatus);
        // Removes any acknowledgement timeout left on this handler, so it cannot fire after the
        // test ends.
        manager.hAckTimeOut.removeCallbacksAndMessages(null);
    }

    private static byte[] answer(int kind, int of) {
        byte[] answer = new byte[18];
        answer[0] = (byte) kind;
        answer[1] = (byte) of;
        answer[17] = (byte) (kind ^ of);
        return answer;
    }

    @SuppressWarnings("deprecation")
    @Test
    public void nordicUpdateStartsTheDfuServiceAndReportsItsBroadcasts() {
        StandInDevice standIn = new StandInDevice("00:00:00:00:04:03", "SO-008 N1");
        Device device = connect(standIn, "G2");
        List<Object> deprecated = Collections.synchronizedList(new ArrayList<>());
        // A second, older-style callback records into its own list; the test expects it to see the
        // same statuses as the update callback.
        device.setDeviceCallback(new RecordingDeviceCallback(deprecated));
        // The byte array is written to a file, and the started service intent carries that file's
        // path.
        device.startSoftwareUpdateProcedure(activity, new byte[]{0x50, 0x4B});
        // Robolectric records started services instead of running them, so the DFU service never
        // runs and the test plays its part.
        Intent service = shadowOf(host.context).getNextStartedService();
        assertEquals(NordicDfuService.class.getName(), service.getComponent().getClassName());
        File archive = new File(service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertTrue(archive.exists());

        // The DFU service's broadcasts, played here in its place.
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, 40, standIn.address);
        // PROGRESS_COMPLETED as the progress value is reported as 100 with UpdateComplete, as the
        // next assertions check.
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED, standIn.address);
        // Two entries in each list: one per broadcast, for both callbacks.
        Host.waitFor(() -> statuses.size() == 2 && deprecated.size() == 2);
        assertEquals(List.of(40f, 100f), progress);
        assertEquals(List.of(Device.UpdateStatus.UpdateInProgress, Device.UpdateStatus.UpdateComplete), statuses);
        assertEquals(statuses, deprecated);
        // The temporary archive made from the byte array is deleted once the update completes.
        assertFalse(archive.exists());
    }

    @Test
    public void nordicUpdateFromAFileReportsErrorsAndKeepsTheFile() throws IOException {
        StandInDevice standIn = new StandInDevice("00:00:00:00:04:04", "SE-011 N2");
        Device device = connect(standIn, "S3");
        File file = file("SmartOneOxi_2.zip", 16);
        device.startSoftwareUpdateProcedure(activity, file);
        // A file is handed to the service by its own path, without a copy.
        assertEquals(file.getPath(), shadowOf(host.context).getNextStartedService()
                .getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // An error broadcast with code 4096 reaches the callback as an error text that starts with
        // UpdateError and the code.
        dfuBroadcast(DfuBaseService.BROADCAST_ERROR, 4096, standIn.address);
        Host.waitFor(() -> statuses.size() == 1);
        assertTrue(((String) statuses.get(0)).startsWith("UpdateError 4096"));
        // Unlike the temporary archive, a file supplied by the caller survives the failed update.
        assertTrue(file.exists());

        // The DFU notification opens this activity, which reopens the app's.
        Activity opened = Robolectric.buildActivity(NordicNotificationActivity.class).create().get();
        // The started intent names the test's activity class, and the notification activity
        // finishes itself.
        Intent reopened = shadowOf(opened).getNextStartedActivity();
        assertEquals(activity.getClass().getName(), reopened.getComponent().getClassName());
        assertTrue(opened.isFinishing());
        // In a restarted process the app's activity is unknown: it only closes.
        NordicDeviceManager.getInstance().userActivity = null;
        assertTrue(Robolectric.buildActivity(NordicNotificationActivity.class).create().get().isFinishing());
    }

    private void dfuBroadcast(String action, int data, String address) {
        LocalBroadcastManager.getInstance(host.context).sendBroadcast(new Intent(action)
                .putExtra(DfuBaseService.EXTRA_DATA, data)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address));
    }
}
