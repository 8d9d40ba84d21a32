package com.zalsaren.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zalsaren.spirobanksmartsdk.Device;
import com.zalsaren.spirobanksmartsdk.DeviceInfo;
import com.zalsaren.spirobanksmartsdk.DeviceManager;
import com.zalsaren.spirobanksmartsdk.DeviceManagerCallback;
import com.zalsaren.spirobanksmartsdk.Ethnicity;
import com.zalsaren.spirobanksmartsdk.FvcDeviceCallback;
import com.zalsaren.spirobanksmartsdk.Gender;
import com.zalsaren.spirobanksmartsdk.Patient;
import com.zalsaren.spirobanksmartsdk.QualityReport;
import com.zalsaren.spirobanksmartsdk.ResultsFvc;
import com.zalsaren.stubs.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

/**
 * What an app does for an FVC test: discover, connect, start the test and grade the blow. The
 * host's part (Bluetooth on, LE present, permissions granted) comes first, and a stand-in
 * spirometer from stubs/ plays the blow. Run: mvn -B test -Dtest=FvcExample
 */
@RunWith(RobolectricTestRunner.class)
public class FvcExample {
    /**
     * Written by resultsUpdated and read by the polling loop. Null means no results yet, and if it
     * is still null at the deadline the run fails.
     */
    private ResultsFvc results;

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Scan and connect permissions, the LE feature and an enabled adapter are each checked by
        // the manager, so all three are set before it is used.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        StandInDevice spirometer = new StandInDevice("00:11:22:33:44:55", "SM-009 A12345");
        // The frames are queued before putInRange and discovery, so they are in place when the
        // test starts. Each run of frames ends with one numbered LAST: the 0x09 run after frames 1
        // and 2, the 0xD1 run after frame 1.
        spirometer.queue(0x09,
                StandInDevice.frame(0x09, 1, StandInDevice.words(120, 650, 810, 540)),
                StandInDevice.frame(0x09, 2, StandInDevice.words(320, 150, 40, 0)),
                StandInDevice.frame(0x09, StandInDevice.LAST, new byte[0]),
                StandInDevice.frame(0xD1, 1, StandInDevice.words(9)),
                StandInDevice.frame(0xD1, StandInDevice.LAST, StandInDevice.words(0xFFFF, 810, 310, 402, 395, 280)));
        spirometer.putInRange();

        DeviceManager manager = DeviceManager.getInstance(app);
        manager.addDeviceManagerCallback(new DeviceManagerCallback() {
            @Override
            public void deviceDiscovered(DeviceInfo deviceInfo) {
                System.out.println("Found " + deviceInfo.getName() + " " + deviceInfo.getSerialNumber());
                // Stopping the scan before connecting keeps deviceDiscovered from reporting again
                // and starting a second connection.
                manager.stopDiscovery();
                manager.connect(app, deviceInfo);
            }

            @Override
            public void deviceConnected(Device device) {
                System.out.println("Connected, software " + device.getSoftwareVersion());
                device.addDeviceCallback(new FvcDeviceCallback() {
                    @Override
                    public void flowUpdated(Device device, float flow, int stepVolume, boolean isFirstPackage) {
                        System.out.println("Flow " + flow / 100 + " L/s");
                    }

                    @Override
                    public void resultsUpdated(ResultsFvc resultsFvc) {
                        results = resultsFvc;
                    }
                });
                // The FVC callback is added before startTest so that no flow or result update from
                // the test is missed.
                device.startTest(app, Device.TestType.Fvc);
            }
        });
        manager.startDiscovery(app);

        long end = System.currentTimeMillis() + 20000;
        // Robolectric's main looper runs posted work only when idled, so the loop idles it and
        // sleeps 10 ms a turn until results is set or 20 seconds pass.
        while (results == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (results == null) {
            throw new AssertionError("no FVC results");
        }
        System.out.println("FVC " + results.getFvc_cL() + " cL, FEV1 " + results.getFev1_cL() + " cL, PEF "
                + results.getPef_cLs() + " cL/s, extrapolated volume " + results.getVext_cL() + " cL");

        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -40);
        // The birth date is set 40 years before today, and height and weight are passed as floats.
        Patient patient = new Patient(birth.getTime(), new Date(), 175f, 70f, Gender.MALE, Ethnicity.CAUCASIAN);
        QualityReport report = patient.getQualityReport(results);
        System.out.println("Trial " + report.getTrialAcceptability() + ", "
                + report.getIndications().get(0).getQualityMessage());
        manager.disconnect();
    }
}
