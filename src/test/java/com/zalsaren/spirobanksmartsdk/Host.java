/*
 * Prepares the Robolectric host for device tests and records what DeviceManager reports. The
 * constructor grants permissions, enables LE and the adapter, and resets the manager's static
 * bluetoothManager, then registers this Host as the only callback. Each callback appends a fixed
 * string to events or stores the device or DeviceInfo. connect and close wait through waitFor,
 * which idles the main looper until a condition holds or 20 seconds pass.
 */
package com.zalsaren.spirobanksmartsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.zalsaren.stubs.StandInDevice;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the device tests: Bluetooth on, LE present, permissions granted, and a
 * DeviceManager that takes this test's adapter, as a new process of the app would.
 */
class Host implements DeviceManagerCallback {
    final Application context = RuntimeEnvironment.getApplication();
    final DeviceManager manager;
    final List<DeviceInfo> discovered = new ArrayList<>();
    final List<String> events = new ArrayList<>();
    /**
     * Set by deviceConnected; connect waits until it is non-null.
     */
    Device connected;

    Host() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        try {
            Field bluetoothManager = DeviceManager.class.getDeclaredField("bluetoothManager");
            bluetoothManager.setAccessible(true);
            // A static field takes null as the target object. If the field is missing, the test
            // fails with AssertionError.
            bluetoothManager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        manager = DeviceManager.getInstance(context);
        // Clearing first leaves this Host as the only callback, so events and discovered hold
        // nothing reported to another Host.
        manager.clearDeviceManagerCallbacks();
        manager.addDeviceManagerCallback(this);
    }

    /** Connects to the stand-in as an app does and waits for deviceConnected. */
    Device connect(StandInDevice standIn) {
        standIn.putInRange();
        manager.connect(context, new DeviceInfo(standIn.address, standIn.name));
        waitFor(() -> connected != null);
        return connected;
    }

    /**
     * Ends the link left by a test and waits for deviceDisconnected, which comes after the GATT
     * is closed, so that the next test starts from no connection.
     */
    void close() {
        // With no device connected, no deviceDisconnected would come, so waiting for one would
        // only time out.
        if (manager.getDeviceConnected() != null) {
            manager.disconnect();
            waitFor(() -> events.contains("disconnected"));
        }
        manager.clearDeviceManagerCallbacks();
    }

    /** Runs the main looper, as an app's main thread does, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs work posted during the final sleep. The assert then fails with a
        // message if the deadline passed first.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    @Override
    public void deviceDiscovered(DeviceInfo deviceInfo) {
        discovered.add(deviceInfo);
    }

    @Override
    public void deviceConnected(Device device) {
        connected = device;
        events.add("connected");
    }

    @Override
    public void deviceDisconnected(Device device) {
        events.add("disconnected");
    }

    @Override
    public void deviceConnectionFailed(DeviceInfo deviceInfo) {
        // The address in the string lets a test wait for the failure of one particular device.
        events.add("failed " + deviceInfo.getAddress());
    }

    @Override
    public void bluetoothLowEnergyNotSupported() {
        events.add("no LE");
    }

    @Override
    public void bluetoothIsPoweredOff() {
        events.add("off");
    }

    @Override
    public void bluetoothPermissionsRequired() {
        events.add("permissions");
    }
}
