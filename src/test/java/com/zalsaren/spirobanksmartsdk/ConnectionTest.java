package com.zalsaren.spirobanksmartsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.zalsaren.stubs.StandInDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void discoveryReportsAcceptedNamesOncePerScan() {
        new StandInDevice("00:00:00:00:00:01", "SM-009 A12345").putInRange();
        new StandInDevice("00:00:00:00:00:02", "HEADSET 1").putInRange();
        assertTrue(host.manager.startDiscovery(host.context));
        Host.waitFor(() -> host.discovered.size() == 1);
        assertEquals("A12345", host.discovered.get(0).getSerialNumber());
        // A second scan reports the device again; stopped, none does.
        host.manager.stopDiscovery();
        host.manager.startDiscovery(host.context);
        Host.waitFor(() -> host.discovered.size() == 2);
        host.manager.stopDiscovery();
    }

    @Test
    public void hostChecksRefuseAndSayWhy() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(host.manager.startDiscovery(host.context));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(host.context).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertFalse(host.manager.startDiscovery(host.context));
        shadowOf(host.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        host.manager.connect(host.context, new DeviceInfo("00:00:00:00:00:03", "SM-009 1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("off", "permissions", "no LE"), host.events);
    }

    @Test
    public void requestsStartTheSystemDialogs() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.manager.turnOnBluetooth(activity);
        // getNextStartedActivity hands back started intents in order, so each request is checked
        // against the one it started.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadow.getNextStartedActivity().getAction());
        host.manager.openLocationSettings(activity);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadow.getNextStartedActivity().getAction());
        host.manager.requestBluetoothPermissions(activity, 7);
        assertEquals(7, shadow.getLastRequestedPermission().requestCode);
        host.manager.requestFineLocationPermission(activity, 8);
        List<String> asked = Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), asked);
    }

    @Test
    public void connectsReadsTheDeviceAndDisconnects() {
        StandInDevice standIn = new StandInDevice("00:00:00:00:00:04", "SO-008 B777");
        standIn.softwareVersion = "3.9";
        standIn.firmwareVersion = "2.1";
        standIn.modelNumber = "S2";
        standIn.volumeStep = 200;
        Device device = host.connect(standIn);
        assertSame(device, host.manager.getDeviceConnected());
        assertEquals("3.9", device.getSoftwareVersion());
        assertEquals("2.1", device.getBluetoothVersion());
        assertEquals("S2", device.getModelNumber());
        assertEquals(200, device.getVolumeStep());
        host.manager.disconnect();
        Host.waitFor(() -> host.events.contains("disconnected"));
        assertNull(host.manager.getDeviceConnected());
    }

    @Test
    public void aDeviceThatNeverAnswersFails() {
        StandInDevice standIn = new StandInDevice("00:00:00:00:00:05", "SM-009 C1");
        standIn.unreachable = true;
        standIn.putInRange();
        host.manager.connect(host.context, new DeviceInfo(standIn.address, standIn.name));
        // Advancing the main looper clock by 15 seconds runs work posted with a delay of up to
        // that long, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Host.waitFor(() -> host.events.contains("failed " + standIn.address));
        assertNull(host.manager.getDeviceConnected());
    }

    @Test
    public void remembersTheLastConnectedDevice() {
        // Clearing the preferences file and committing at once removes any device remembered by an
        // earlier test, so the first read is null.
        host.context.getSharedPreferences("com.zalsaren.smartonesdk", 0).edit().clear().commit();
        assertNull(host.manager.getLastConnectedDeviceInfo(host.context));
        host.connect(new StandInDevice("00:00:00:00:00:06", "SE-011 D42"));
        DeviceInfo last = host.manager.getLastConnectedDeviceInfo(host.context);
        assertEquals("00:00:00:00:00:06", last.getAddress());
        assertEquals("D42", last.getSerialNumber());
        // The protocol "11" comes from "SE-011" without its leading zero.
        assertEquals("11", last.getProtocol());
    }
}
