/*
 * Keeps one process-wide Bluetooth LE client that scans for peripherals by name pattern and
 * connects to them over GATT. connect starts connectGatt and a 14 s failure timer; the connected
 * event starts service discovery and a chain of reads that ends by enabling notifications, saving
 * the peripheral and reporting deviceConnected. Commands go to the output characteristic after the
 * status characteristic reports ready; input notifications go to Parser, or during a firmware
 * update to a chunk and page acknowledgement loop. Flags and GATT state are shared across callers,
 * callback threads and Handler timers, and many steps block the caller.
 */
package com.zalsaren.spirobanksmartsdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalsaren.HexUtility;
import com.zalsaren.LocationUtility;
import com.zalsaren.Validator;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DeviceManager {
    /**
     * Created eagerly when the class loads and returned by every getInstance call, so all callers
     * share its flags, listeners and GATT state.
     */
    private static final DeviceManager ourInstance = new DeviceManager();
    /**
     * Set by getInstance; most methods dereference it without a null check, so getInstance must
     * first be called with a non-null context.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Non-null from connectGatt until closeBluetoothGatt; readCharacteristic,
     * doWriteCharacteristic and isDeviceReady return false while it is null, and disconnect
     * swallows the exception a null handle raises.
     */
    private static BluetoothGatt mBluetoothGatt;
    /**
     * outData receives every command and firmware frame, and inData carries the peripheral's
     * replies as notifications; both are captured from the vendor service in onServicesDiscovered.
     */
    private static BluetoothGattCharacteristic outData;
    private static BluetoothGattCharacteristic inData;
    /**
     * Captured in onServicesDiscovered and read either by the connection chain or on demand; each
     * stays null if the peripheral does not expose it.
     */
    private static BluetoothGattCharacteristic stepVolumeCharacteristic;
    private static BluetoothGattCharacteristic fwVersionCharacteristic;
    private static BluetoothGattCharacteristic swVersionCharacteristic;
    private static BluetoothGattCharacteristic deviceStatusCharacteristic;
    private static BluetoothGattCharacteristic batteryLevelCharacteristic;
    private static BluetoothGattCharacteristic modelNumberCharacteristic;
    private static BluetoothManager bluetoothManager;
    /**
     * Compared as strings against getUuid().toString(), which yields lowercase text, so these must
     * stay lowercase to match.
     */
    private static final String UUID_Out = "92b403f0-b665-11e3-a5e2-0800200c9a66";
    private static final String UUID_In = "7d32c0f0-bef5-11e3-b1b6-0800200c9a66";
    private static final String UUID_Service = "7f04f3f0-b665-11e3-a5e2-0800200c9a66";
    private static final String UUID_VolumeStep="f9f84152-b667-11e3-a5e2-0800200c9a66";
    private static final String UUID_DeviceStatus="2d417c80-b667-11e3-a5e2-0800200c9a66";
    /**
     * Standard Bluetooth SIG UUIDs on the base UUID: the Device Information service with its
     * firmware revision, software revision and model number strings, and the Battery service with
     * its battery level.
     */
    private static final String UUID_ServiceInfo="0000180a-0000-1000-8000-00805f9b34fb";
    private static final String UUID_FwVersion="00002a26-0000-1000-8000-00805f9b34fb";
    private static final String UUID_SwVersion="00002a28-0000-1000-8000-00805f9b34fb";
    private static final String UUID_ModelNumber="00002a24-0000-1000-8000-00805f9b34fb";
    private static final String UUID_ServiceBattery="0000180f-0000-1000-8000-00805f9b34fb";
    private static final String UUID_Battery="00002a19-0000-1000-8000-00805f9b34fb";
    /**
     * Preferences file holding the last connected peripheral's address, name, protocol, serial
     * number and advertisement name, written when a connection completes and read by
     * getLastConnectedDeviceInfo.
     */
    private static final String SHARED_PREFS = "com.zalsaren.smartonesdk";
    /**
     * Request code passed with ACTION_REQUEST_ENABLE; the result goes back to the calling
     * Activity, not to this class.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * tryConnection is true from connectGatt until the attempt ends; tryReConnection replaces it
     * while a dropped attempt is retried through BluetoothGatt.connect. While either is set,
     * connect does nothing, and only then does STATE_CONNECTED start service discovery.
     */
    private Boolean tryConnection = false;
    private Boolean tryReConnection = false;
    /**
     * Set only at the end of the read chain in onCharacteristicRead and cleared when the link
     * drops; getDeviceConnected and the connection timer both depend on it.
     */
    private Boolean deviceConnected = false;
    /**
     * Counts enable-Bluetooth prompts so turnOnBluetooth shows the dialog at most once for the
     * life of the singleton.
     */
    private int nbAsked = 0;
    /**
     * Filled one by one by the read chain and used when the Device is built after the
     * firmware-version read.
     */
    private static int stepVolume;
    private static String swVersion;
    private static String modelNumber;

    /**
     * Each event goes to every listener in list order; a listener added twice receives events
     * twice, and remove takes out only its first occurrence.
     */
    private final List<DeviceManagerCallback> deviceManagerCallbacks = new ArrayList<>();
    /**
     * Peripheral of the current attempt, used to look up the remote device and passed to
     * deviceConnectionFailed.
     */
    private DeviceInfo deviceInfo;
    /**
     * Built by the read chain and kept after a disconnection, but getDeviceConnected exposes it
     * only while deviceConnected is true.
     */
    private Device mirDevice;
    /**
     * Context from the last connect or startDiscovery, used later on the callback thread to write
     * shared preferences.
     */
    private Context currContext;
    private final ScanCallback mLeScanCallback;
    /**
     * Copied from bit 0x80 of byte 1 on every device-status read; isDeviceReady clears it and
     * polls until a read sets it again.
     */
    private boolean deviceReady;
    /**
     * Set after a command write so the next status read checks bit 0x40 of byte 1 for an
     * unsupported command.
     */
    private boolean verifyCommand;
    /**
     * Non-null only between startDiscovery and stopDiscovery; parseDevice reports a peripheral
     * only while it exists and only the first time it appears.
     */
    private ArrayList<BluetoothDevice> discoveredDevices;
    static boolean isTestMode = false;

    /**
     * Set when a command is sent and cleared by any device-status read, so it is non-null only
     * until the status read after a send completes.
     */
    static Command currentCommand;
    /**
     * Created only when SDK_INT is above O, otherwise null; it carries GATT callbacks for the
     * newest connectGatt call and keeps setValue and write calls in order.
     */
    private Handler handler = null;

    /**
     * Selects the frame built in sendCommand; Cod_SET_PROT2, Cod_SEND_N_RESULT, Cod_SEND_N_TEST,
     * Cod_RECUPERA_RAW and Cod_RECUPERA_ARC are built by their own methods, and values with no
     * case in sendCommand's switch make it return false.
     */
    enum Command {
        Cod_START_PefFev1_0B,
        Cod_START_PefFev1_09,
        Cod_START_Fvc,
        Cod_STOP_TEST,
        Cod_START_Oxi,
        Cod_TEST_FLOW_TIME,
        Cod_TEST_FVC_PLUS,
        Cod_ON_BLE,
        Cod_SET_PROT2,
        Cod_TEST_VC,
        Cod_TEST_ECG,
        Cod_READY,
        Cod_SEND_LAST_TEST_RAW,
        Cod_SEND_LAST_TEST,
        Cod_SEND_LAST_RESULT,
        Cod_SEND_N_RESULT,
        Cod_SEND_ALL_RESULT,
        Cod_SEND_N_TEST,
        Cod_SEND_NT_TEST,
        Cod_SETTING,
        Cod_ERASE,
        Cod_RECUPERA_RAW,
        Cod_RECUPERA_ARC,
        Cod_AZZERA_HARDWARE_FAULT,
        Cod_CURVE_10MS,
        Cod_CURVE_10MS_INSP
    }

    /**
     * Only the first call with a non-null context looks up the BluetoothManager and adapter; later
     * contexts are ignored, and calls with null before that leave the adapter null.
     */
    public static DeviceManager getInstance(Context context) {
        if (bluetoothManager == null && context != null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        return ourInstance;
    }

    /**
     * Expects a connected device: getDeviceConnected returns null otherwise and this call then
     * throws NullPointerException.
     */
    static Device.TestType getCurrentTestType() {
        return ourInstance.getDeviceConnected().currentTestType();
    }

    private DeviceManager(){
        // Every scan result, repeats included, goes to parseDevice, which filters by name and
        // drops duplicates.
        mLeScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                parseDevice(result.getDevice());
            }
        };

        // Above API 26 a dedicated HandlerThread gives GATT callbacks and characteristic writes
        // their own looper; otherwise handler stays null and writes run on the calling thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            HandlerThread handlerThread = new HandlerThread("spirobanksmart", Process.THREAD_PRIORITY_DEFAULT);
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            handler = new Handler(looper);
        }
    }

    /**
     * Allows you to know the device connected or null if no device was connected
     * @return {@link Device} or {@code null}
     */
    public Device getDeviceConnected() {
        if (deviceConnected) {
            return mirDevice;
        } else {
            return null;
        }
    }

    /**
     * Allows you to configure a callback that will contain all of the events triggered in this class.
     * The previous callbacks added to this DeviceManager will be cleared.
     * @param deviceManagerCallback callback to receive the events from the {@link DeviceManager}.
     *                              Cannot be {@code null}.
     * @deprecated Use {@link DeviceManager#addDeviceManagerCallback(DeviceManagerCallback)}
     * instead.
     */
    @Deprecated
    public void setDeviceManagerCallback(DeviceManagerCallback deviceManagerCallback) {
        deviceManagerCallbacks.clear();
        deviceManagerCallbacks.add(deviceManagerCallback);
    }

    /**
     * Adds a callback that will contain all of the events triggered in this class. Every callback
     * receives the exact same events as the others in this same DeviceManager.
     * @param deviceManagerCallback callback to receive the events from the {@link DeviceManager}
     *                              Cannot be {@code null}.
     */
    public void addDeviceManagerCallback(DeviceManagerCallback deviceManagerCallback) {
        deviceManagerCallbacks.add(deviceManagerCallback);
    }

    /**
     * Removes a callback that was previously added to this DeviceManager.
     * @param deviceManagerCallback callback to be removed from the {@link DeviceManager}.
     */
    public void removeDeviceManagerCallback(DeviceManagerCallback deviceManagerCallback) {
        deviceManagerCallbacks.remove(deviceManagerCallback);
    }

    /**
     * Clears all callbacks that were added to this DeviceManager.
     */
    public void clearDeviceManagerCallbacks() {
        deviceManagerCallbacks.clear();
    }

    /**
     * Allow to turn on the Bluetooth if it is turned off and necessary permissions are granted.
     * To request Bluetooth permissions, please use
     * {@link DeviceManager#requestBluetoothPermissions(Activity, int) requestBluetoothPermissions} method.
     * In case necessary permissions are not granted {@link DeviceManagerCallback#bluetoothPermissionsRequired} will be invoked.
     * Calls the standard Android dialog which asks the user to turn on Bluetooth.
     * @param context the {@link Activity} used to show the dialog. Cannot be {@code null}.
     */
    public void turnOnBluetooth(Context context) {
        // Without permissions, areBluetoothPermissionsGranted has already posted
        // bluetoothPermissionsRequired; the context is cast to Activity below, so it must be one.
        Validator.ensureNotNull(context, "context");
        if(!areBluetoothPermissionsGranted(context)) {
            return;
        }

        // Only the first call with Bluetooth off shows the prompt; nbAsked is only ever
        // incremented, so a declined prompt is not shown again.
        if (!mBluetoothAdapter.isEnabled() && (nbAsked < 1)) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ActivityCompat.startActivityForResult((Activity) context, enableBtIntent, REQUEST_ENABLE_BT, null);
            nbAsked++;
        }
    }

    /**
     * Allow to open Location settings in order to enable location.
     * @param context application context. Cannot be {@code null}
     */
    public void openLocationSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Allows to connect the application to a spirobank smart device.
     * Once connected, {@link DeviceManagerCallback#deviceConnected(Device) deviceConnectedCallback} event will be raised.
     * In case it was not possible to establish the connection,
     * {@link DeviceManagerCallback#deviceConnectionFailed(DeviceInfo) deviceConnectionFailedCallback} event will be raised.
     *
     * @param context    application context. Cannot be {@code null}.
     * @param deviceInfo address of the device to connect to. Cannot be {@code null}.
     */
    public void connect(Context context, DeviceInfo deviceInfo) {
        Validator.ensureNotNull(context, "context");
        Validator.ensureNotNull(deviceInfo, "deviceInfo");
        Logger.logDeviceManager("connect");
        // A second connect while an attempt or reconnection runs is dropped with only a warning.
        if (!tryConnection && !tryReConnection) {
            if (!isBluetoothConnected(context)) {
                Logger.logDeviceManagerWarning("connect: Bluetooth disabled");
                return;
            }
            if(!areBluetoothPermissionsGranted(context)) {
                Logger.logDeviceManagerWarning("Missing Bluetooth permissions!");
                return;
            }

            //Already connected to the same device
            if (deviceConnected && mirDevice.getDeviceInfo().equals(deviceInfo)) {
                notifyDeviceConnected();
                Logger.logDeviceManagerWarning("connect: device was already connected");
                return;
            }
            // Saved before the timer is armed so the timeout and the read chain both see this
            // peripheral.
            currContext = context;
            this.deviceInfo = deviceInfo;

            // Failure timer for the whole attempt: if deviceConnected is still false after 14 s,
            // connectionFailed runs. It stays armed on both early returns below, so they also end
            // in deviceConnectionFailed.
            hTimeoutConnection.postDelayed(runTimeoutConnection, 14000);

            // deviceConnected is cleared by onConnectionStateChange on the callback thread, so the
            // loop polls it every 50 ms and gives up after 101 polls, about 5 s, blocking the
            // caller.
            disconnect();
            int timeOut = 0;
            while (deviceConnected) {
                timeOut++;
                waitMilliseconds(50);
                if (timeOut > 100) {
                    Logger.logDeviceManagerError("connect: timeout while connecting");
                    break;
                }
            }

            // Closes any old handle and blocks 1.2 s inside closeBluetoothGatt before the new
            // connectGatt.
            closeBluetoothGatt();
            BluetoothDevice myDevice = getBluetoothRemoteDevice();
            // While the stack reports an unknown type for the address, a scan runs and the type is
            // checked every 100 ms for 51 rounds, about 5 s.
            if (myDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                if (!startDiscovery(context)) return;
                timeOut = 0;
                boolean deviceFound = false;
                do {
                    timeOut++;
                    if (myDevice.getType() != BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                        deviceFound = true;
                        break;
                    }
                    waitMilliseconds(100);
                } while (timeOut <= 50);

                stopDiscovery();
                // Device not found during discovery: the connection timeout will report the failure
                if (!deviceFound) return;

                // Found: the 14 s timer restarts so the GATT connection gets its full window after
                // the scan, and the device is fetched again by address.
                hTimeoutConnection.removeCallbacks(runTimeoutConnection);
                hTimeoutConnection.postDelayed(runTimeoutConnection, 14000);
                myDevice = mBluetoothAdapter.getRemoteDevice(this.deviceInfo.getAddress());
            }

            // Set before connectGatt so the first STATE_CONNECTED event starts service discovery.
            tryConnection = true;
            // API 26 and up use LE transport, the 1M PHY and handler for callbacks; API 23 to 25
            // use LE transport; older versions the default. autoConnect is false in every branch,
            // so a direct connection is attempted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBluetoothGatt = myDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBluetoothGatt = myDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                mBluetoothGatt = myDevice.connectGatt(context, false, mGattCallback);
            }
        } else {
            if (tryConnection) {
                Logger.logDeviceManagerWarning("connect: exiting, tryConnection was true");
            }
            if (tryReConnection) {
                Logger.logDeviceManagerWarning("connect: exiting, tryReConnection was true");
            }
        }
    }

    /**
     * Allows to disconnect the application from the spirobank smart device.
     * Once disconnected {@link DeviceManagerCallback#deviceDisconnected(Device) deviceDisconnectedCallback} event will be raised.
     */
    public void disconnect() {
        Logger.logDeviceManager("disconnect");
        // Clearing both attempt flags makes the next state change skip the retry logic, and
        // stopDiscovery ends any scan; a null handle throws inside the try and is ignored.
        resetConnectionFlags();
        try {
            mBluetoothGatt.disconnect();
        } catch (Exception ignored) {}
    }

    /**
     * Allows to start the spirobank smart devices discovery.
     * Every time a spirobank smart device was discovered {@link DeviceManagerCallback#deviceDiscovered(DeviceInfo) deviceDiscoveredCallback} event will be raised.
     * Note: on Android 6 to 11 Location Services must be enabled and
     * FINE Location permission is required when doing Bluetooth discovery.
     * This method will check if the permission was granted, otherwise it returns <code>false</code> and will call {@link DeviceManagerCallback#accessFineLocationPermissionRequired() accessFineLocationPermissionRequired} method.
     * To assign Location permissions use {@link DeviceManager#requestFineLocationPermission(Context, int) requestFineLocationPermission(Context,int)}.
     *
     * @param context application context. Cannot be {@code null}
     * @return A boolean indicating whether the discovery has started or not.
     */
    public boolean startDiscovery(Context context) {
        // currContext is replaced even when the checks below fail.
        Logger.logDeviceManager("startDiscovery");
        currContext = context;
        if (!isBluetoothConnected(context)) {
            Logger.logDeviceManagerWarning("startDiscovery: exiting, bluetooth not connected");
            return false;
        }
        if(!areBluetoothPermissionsGranted(context)) {
            Logger.logDeviceManagerWarning("Missing Bluetooth permissions!");
            return false;
        }
        /*
        Android 6 to 11 Bluetooth discovery
        Check whether location is enabled, in case it's not we need to ask our user to enable it.
        On these versions we need Location permissions for Bluetooth discovery
         */
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Logger.logDeviceManagerWarning("startDiscovery: exiting, fine location permission not granted");
                AsyncUtil.doOnMainThread(() -> {
                    for(DeviceManagerCallback deviceManagerCallback: deviceManagerCallbacks) {
                        deviceManagerCallback.accessFineLocationPermissionRequired();
                    }
                });
                return false;
            } else { //Location permission was granted, now we need to check if location is enabled
                if (!checkLocation(context)) {
                    Logger.logDeviceManagerWarning("startDiscovery: exiting, location not enabled");
                    return false;
                }
            }
        }
        // A fresh list for each scan, so peripherals seen in an earlier scan are reported again.
        discoveredDevices = new ArrayList<>();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // No ScanFilter is passed, so every nearby advertiser reaches the callback and the name
        // check happens in parseDevice.
        mBluetoothAdapter.getBluetoothLeScanner().startScan(null, settings, mLeScanCallback);
        return true;
    }

    /**
     * Allow to stop the discovery of spirobank smart devices
     */
    public void stopDiscovery()
    {
        // Also runs on every disconnect, scan or not; getBluetoothLeScanner returns null with
        // Bluetooth off, and the resulting exception is only logged, leaving discoveredDevices as
        // it was.
        Logger.logDeviceManagerWarning("stopDiscovery");
        try {
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
            discoveredDevices = null;
        } catch (Exception exception) {
            Logger.logDeviceManagerError(exception.toString());
        }
    }

    /**
     * Allows to obtain the last connected spirobank smart device.
     *
     * @param context application context. Cannot be {@code null}.
     * @return {@link DeviceInfo} or {@code null} if no device was connected previously.
     */
    public DeviceInfo getLastConnectedDeviceInfo(Context context) {
        Validator.ensureNotNull(context, "context");
        SharedPreferences mySharedPreference = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // An empty address, including the unset default, means nothing was saved yet; the other
        // fields fall back to empty strings.
        String address = mySharedPreference.getString("address", "");
        if (address.equals(""))
        {
            Logger.logDeviceManagerWarning("getLastConnectedDeviceInfo: SharedPreference not set");
            return null;
        }
        String name = mySharedPreference.getString("name","");
        String protocol = mySharedPreference.getString("protocol","");
        String serialNumber = mySharedPreference.getString("serialNumber","");
        String advertisementDataName = mySharedPreference.getString("advertisementDataName","");
        return new DeviceInfo(address,name,protocol,serialNumber,advertisementDataName);
    }

    /**
     * Requests Fine Location permission at runtime on Android >= 6.
     *
     * @param context application context. Cannot be {@code null}.
     * @param requestCode int in case you want to further manage the granted permission.
     */
    public void requestFineLocationPermission(Context context, int requestCode)
    {
        Validator.ensureNotNull(context, "context");
        // The context is cast to Activity, so any other kind of Context throws ClassCastException.
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
    }

    /**
     * Requests Bluetooth permissions at runtime on Android >= 12.
     *
     * @param activity application context. Cannot be {@code null}.
     * @param requestCode int in case you want to further manage the granted permission.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    public void requestBluetoothPermissions(Activity activity, int requestCode) {
        Validator.ensureNotNull(activity, "activity");
        // Requests the same scan and connect pair that areBluetoothPermissionsGranted checks.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, requestCode);
    }

    /**
     * Runs for every scan result. The name must be non-empty and fully match a pattern below; [*]
     * matches a literal asterisk and .* any suffix, so a name starting SM-001 passes while one
     * that only contains SM-001 later does not.
     */
    void parseDevice(BluetoothDevice device) {

        if (device.getName() == null) {
            Logger.logDeviceManager("Device scan: discarded device with null name");
            return;
        }
        if (device.getName().isEmpty()) {
            Logger.logDeviceManager("Device scan: discarded device with empty name");
            return;
        }

        List<String> regexes = Arrays.asList(
                "SM-001.*",
                "SM-002.*",
                "SM-005.*",
                "SM[*]005.*",
                "SM-009.*",
                "SO-004.*",
                "SO[*]004.*",
                "SO-008.*",
                "SC-004.*",
                "SX-006.*",
                "SX[*]006.*",
                "SX-010.*",
                "SE[*]007.*",
                "SE-007.*",
                "SE-011.*",
                "MC-100.*"
        );
        boolean isMatched = false;
        for (String regex : regexes) {
            if (device.getName().matches(regex)) {
                isMatched = true;
                break;
            }
        }
        if (!isMatched) {
            Logger.logDeviceManager("Device scan: discarded device with name " + device.getName());
            return;
        }
        // Results that arrive after stopDiscovery find the list null and are ignored; contains
        // uses BluetoothDevice equality by address, so each address is reported once per scan.
        if (discoveredDevices != null) {
            if (!discoveredDevices.contains(device)) {
                discoveredDevices.add(device);

                AsyncUtil.doOnMainThread(() -> {
                    for(DeviceManagerCallback deviceManagerCallback: deviceManagerCallbacks) {
                        DeviceInfo deviceInfo = new DeviceInfo(device.getAddress(), device.getName());
                        deviceManagerCallback.deviceDiscovered(deviceInfo);
                    }
                });
            }
        }
    }

    /**
     * Builds the activation frame from a fixed prefix, the password and codProt2 as hex text and a
     * fixed tail, then overwrites bytes 12 to 15 with the first four bytes of matrix. The password
     * must be six hex digits, three bytes; matrix needs four bytes and the frame at least sixteen,
     * or an index exception is thrown.
     */
    boolean sendActivation(String hexPassword, String codProt2, byte[] matrix) {
        Logger.logDeviceManager("sendActivation");
        if (hexPassword.length() != 6)
        {
            Logger.logDeviceManagerError("sendActivation: wrong password length");
            return false;
        }
        String commandString = "00B711355AF395" + hexPassword + codProt2 + "FFFFFFFF0000";
        byte[] command = HexUtility.hexStringToByteArray(commandString);
        command[12] = matrix[0];
        command[13] = matrix[1];
        command[14] = matrix[2];
        command[15] = matrix[3];
        // The checksum is computed after matrix is copied in, so it covers the overwritten bytes.
        appendChecksumToCommand(command);
        return finalizeCommandAndSend(Command.Cod_SET_PROT2, command);
    }

    /**
     * currentCommand is not set here; finalizeCommandAndSend sets it to Cod_ON_BLE after its ready
     * check.
     */
    boolean askActivation() {
        Logger.logDeviceManager("askActivation");
        byte[] command = HexUtility.hexStringToByteArray("00B6000000000000000000000000000000B6");
        appendChecksumToCommand(command);
        return finalizeCommandAndSend(Command.Cod_ON_BLE, command);
    }

    /**
     * Default parameters: timeout byte 0x0F, turbine type and temperature 0; the result is
     * dropped.
     */
    void sendCommand(Command cod_command) {
        sendCommand(cod_command, (byte) 0x0F, (byte) 0, (byte) 0);
    }

    /**
     * Polls readiness, builds the frame for the chosen command with its parameters and checksum,
     * and hands it to finalizeCommandAndSend, which polls again before writing. The result tells
     * whether the status read after the write could be started, not whether the peripheral
     * accepted the command.
     */
    boolean sendCommand(Command cod_command, byte timeOut, byte turbineType, byte temperature) {
        if (!isDeviceReady()) {
            return false;
        }
        // Set here and again in finalizeCommandAndSend, because the readiness poll there reads the
        // status characteristic and that read clears it.
        currentCommand = cod_command;
        byte[] command;
        switch (cod_command) {
            case Cod_START_PefFev1_0B:
                command = HexUtility.hexStringToByteArray("000BFFFF010000000000000000000000000B");
                // Test starts share one layout: byte 14 temperature, byte 15 turbine type, byte 16
                // timeout, byte 17 checksum.
                command[14] = temperature;
                command[15] = turbineType;
                command[16] = timeOut;
                appendChecksumToCommand(command);
                break;
            case Cod_START_PefFev1_09:
                //No break is intentional
            case Cod_START_Fvc:
                command = HexUtility.hexStringToByteArray("0009FFFF0100000000000000000000000009");
                command[14] = temperature;
                command[15] = turbineType;
                command[16] = timeOut;
                appendChecksumToCommand(command);
                break;
            case Cod_START_Oxi:
                // Only the timeout byte is filled; temperature and turbine type stay zero.
                command = HexUtility.hexStringToByteArray("006DFFFF0100000000000000000000000000");
                command[16] = timeOut;
                appendChecksumToCommand(command);
                break;
            case Cod_TEST_FLOW_TIME:
                command = HexUtility.hexStringToByteArray("000CFFFF010000000000000000000000000C");
                command[14] = temperature;
                command[15] = turbineType;
                command[16] = timeOut;
                appendChecksumToCommand(command);
                break;
            case Cod_TEST_FVC_PLUS:
                command = HexUtility.hexStringToByteArray("0018FFFF0100000000000000000000000000");
                command[14] = temperature;
                command[15] = turbineType;
                command[16] = timeOut;
                appendChecksumToCommand(command);
                break;
            case Cod_STOP_TEST:
                // Sent as written: no checksum is computed, so the template's last byte goes out
                // unchanged.
                command = HexUtility.hexStringToByteArray("001BFFFF010000000000000000000000001A");
                break;
            case Cod_ON_BLE:
                command = HexUtility.hexStringToByteArray("00B6000000000000000000000000000000B6");
                appendChecksumToCommand(command);
                break;
            case Cod_TEST_VC:
                command = HexUtility.hexStringToByteArray("0002FFFF0100000000000000000000000009");
                command[14] = temperature;
                command[15] = turbineType;
                command[16] = timeOut;
                appendChecksumToCommand(command);
                break;
            case Cod_TEST_ECG:
                // Date and time come from the phone clock at send time and fill bytes 5 to 9.
                String dateTimeString = getEcgCommandDateTime(new Date());
                command = HexUtility.hexStringToByteArray("006F000000" + dateTimeString + "0000000000000000");
                appendChecksumToCommand(command);
                break;
            case Cod_READY:
                // The early setOutdataValue in these cases stages the frame;
                // finalizeCommandAndSend sets the same bytes again just before the write.
                command = HexUtility.hexStringToByteArray("00FF00000000000000000000000000000000");
                appendChecksumToCommand(command);
                setOutdataValue(command);
                break;
            case Cod_SEND_LAST_TEST:
                command = HexUtility.hexStringToByteArray("00A200000000000000000000000000000000");
                appendChecksumToCommand(command);
                setOutdataValue(command);
                break;
            case Cod_SEND_LAST_TEST_RAW:
                command = HexUtility.hexStringToByteArray("00A100000000000000000000000000000000");
                appendChecksumToCommand(command);
                setOutdataValue(command);
                break;
            case Cod_SEND_LAST_RESULT:
                command = HexUtility.hexStringToByteArray("00A300000000000000000000000000000000");
                appendChecksumToCommand(command);
                setOutdataValue(command);
                break;
            case Cod_SEND_ALL_RESULT:
                command = HexUtility.hexStringToByteArray("00A500000000000000000000000000000000");
                appendChecksumToCommand(command);
                setOutdataValue(command);
                break;
            case Cod_ERASE:
                command = HexUtility.hexStringToByteArray("00CB00000631323233333300000000000000");
                appendChecksumToCommand(command);
                setOutdataValue(command);
                break;
            case Cod_SETTING:
                // Same encoding as getEcgCommandDateTime, placed in bytes 5 to 9.
                String formattedDate = new SimpleDateFormat("ddMMyyHHmm", Locale.getDefault()).format(new Date());
                String day = String.format("%02X", Integer.parseInt(formattedDate.substring(0, 2)));
                String month = String.format("%02X", Integer.parseInt(formattedDate.substring(2, 4)));
                String year = String.format("%02X", Integer.parseInt(formattedDate.substring(4, 6)));
                String hours = String.format("%02X", Integer.parseInt(formattedDate.substring(6, 8)));
                String minutes = String.format("%02X", Integer.parseInt(formattedDate.substring(8, 10)));
                command = HexUtility.hexStringToByteArray("00B2000000" + day + month + year + hours + minutes + "0000000000000000");
                appendChecksumToCommand(command);
                setOutdataValue(command);
                break;
            case Cod_AZZERA_HARDWARE_FAULT:
                command = HexUtility.hexStringToByteArray("000100000000000000000000000000000000");
                appendChecksumToCommand(command);
                setOutdataValue(command);
                break;
            case Cod_CURVE_10MS:
                command = HexUtility.hexStringToByteArray("00D800000000000000000000000000000000");
                appendChecksumToCommand(command);
                setOutdataValue(command);
                break;
            case Cod_CURVE_10MS_INSP:
                command = HexUtility.hexStringToByteArray("00DA00000000000000000000000000000000");
                appendChecksumToCommand(command);
                setOutdataValue(command);
                break;
            default:
                return false;
        }
        return finalizeCommandAndSend(cod_command, command);
    }

    /**
     * Formats the date as ddMMyyHHmm in the default locale, parses each two-digit field as decimal
     * and writes it as two uppercase hex digits, giving ten hex characters for five bytes; a day
     * of 25 becomes 19 and minute 7 becomes 07.
     */
    static String getEcgCommandDateTime(Date date ) {
        String formattedDate = new SimpleDateFormat("ddMMyyHHmm", Locale.getDefault()).format(date);
        String day = String.format("%02X", Integer.parseInt(formattedDate.substring(0, 2)));
        String month = String.format("%02X", Integer.parseInt(formattedDate.substring(2, 4)));
        String year = String.format("%02X", Integer.parseInt(formattedDate.substring(4, 6)));
        String hours = String.format("%02X", Integer.parseInt(formattedDate.substring(6, 8)));
        String minutes = String.format("%02X", Integer.parseInt(formattedDate.substring(8, 10)));
        return day + month + year + hours + minutes;
    }

    /**
     * The record number goes big-endian into bytes 5 and 6 and only its low 16 bits are kept: 300
     * gives 0x01 0x2C, 65536 gives 0x00 0x00.
     */
    boolean sendCommandResultN(int numberOfRecord) {
        if (!isDeviceReady()) {
            return false;
        }
        currentCommand = Command.Cod_SEND_N_RESULT;
        byte[] command = HexUtility.hexStringToByteArray("00A400000000000000000000000000000000");
        command[5] = (byte) ((numberOfRecord & 0xFF00) >> 8);
        command[6] = (byte) (numberOfRecord & 0xFF);
        appendChecksumToCommand(command);
        setOutdataValue(command);
        return finalizeCommandAndSend(currentCommand, command);
    }

    boolean sendCommandTestN(int numberOfRecord) {
        if (!isDeviceReady()) {
            return false;
        }
        currentCommand = Command.Cod_SEND_N_TEST;
        byte[] command = HexUtility.hexStringToByteArray("00C100000000000000000000000000000000");
        command[5] = (byte) ((numberOfRecord & 0xFF00) >> 8);
        command[6] = (byte) (numberOfRecord & 0xFF);
        appendChecksumToCommand(command);
        setOutdataValue(command);
        return finalizeCommandAndSend(currentCommand, command);
    }

    /**
     * Byte 5 is 1 to ask only for untransmitted results and 0 otherwise; sendCommand's
     * Cod_SEND_ALL_RESULT case sends the same frame with byte 5 at 0.
     */
    boolean sendCommandAllResults(boolean onlyUntrasmittedResults) {
        if (!isDeviceReady()) {
            return false;
        }
        currentCommand = Command.Cod_SEND_ALL_RESULT;
        byte[] command = HexUtility.hexStringToByteArray("00A500000000000000000000000000000000");
        command[5] = (byte) (onlyUntrasmittedResults ? 1 : 0 );
        appendChecksumToCommand(command);
        setOutdataValue(command);
        return finalizeCommandAndSend(currentCommand, command);
    }

    /**
     * Same 16-bit big-endian packing as sendCommandResultN, with the packet number in bytes 5 and
     * 6.
     */
    boolean sendCommandRecuperaRaw(int numberOfPacket) {
        if (!isDeviceReady()) {
            return false;
        }
        currentCommand = Command.Cod_RECUPERA_RAW;
        byte[] command = HexUtility.hexStringToByteArray("00C700000000000000000000000000000000");
        command[5] = (byte) ((numberOfPacket & 0xFF00) >> 8);
        command[6] = (byte)(numberOfPacket & 0xFF);
        appendChecksumToCommand(command);
        setOutdataValue(command);
        return finalizeCommandAndSend(currentCommand, command);
    }

    /**
     * Packet number in bytes 5 and 6 and record number in bytes 7 and 8, each big-endian and cut
     * to 16 bits.
     */
    boolean sendCommandRecuperaArc(int numberOfPacket, int numberOfRecord) {
        if (!isDeviceReady()) {
            return false;
        }
        currentCommand = Command.Cod_RECUPERA_ARC;
        byte[] command = HexUtility.hexStringToByteArray("00C800000000000000000000000000000000");
        command[5] = (byte) ((numberOfPacket & 0xFF00) >> 8);
        command[6] = (byte)(numberOfPacket & 0xFF);
        command[7] = (byte) ((numberOfRecord & 0xFF00) >> 8);
        command[8] = (byte)(numberOfRecord & 0xFF);
        appendChecksumToCommand(command);
        setOutdataValue(command);
        return finalizeCommandAndSend(currentCommand, command);
    }

    /**
     * Reads only after the ready poll succeeds; the level arrives later in onCharacteristicRead,
     * which hands it to the Device.
     */
    void readBatteryCharacteristic() {
        if (isDeviceReady()) {
            readCharacteristic(batteryLevelCharacteristic);
        }
    }

    /**
     * Not gated on readiness; the reply updates deviceReady and the Device's status and clears
     * currentCommand.
     */
    void readDeviceStatusCharacteristic() {
        readCharacteristic(deviceStatusCharacteristic);
    }

    /**
     * Used both when a connection completes and on disconnect, so it also stops any running scan.
     */
    private void resetConnectionFlags() {
        tryConnection= false;
        tryReConnection = false;
        stopDiscovery();
    }

    /**
     * Blocks the calling thread for 1.2 s after closing, and only when there was a handle to
     * close.
     */
    private void closeBluetoothGatt() {
        Logger.logDeviceManager("closeBluetoothGatt");
        if (mBluetoothGatt != null)
        {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            waitMilliseconds(1200);
        }
    }

    /**
     * Reached from the timer, from failed service discovery or descriptor writes and from dropped
     * attempts; it tears the link down before listeners receive deviceConnectionFailed with the
     * saved deviceInfo.
     */
    private void connectionFailed() {
        Logger.logDeviceManager("connectionFailed");
        disconnect();
        closeBluetoothGatt();

        AsyncUtil.doOnMainThread(() -> {
            for(DeviceManagerCallback deviceManagerCallback: deviceManagerCallbacks) {
                deviceManagerCallback.deviceConnectionFailed(deviceInfo);
            }
        });
    }

    /**
     * Handler() with no argument binds to the Looper of the thread that creates the singleton,
     * which happens at class loading, so that thread must have a Looper and these runnables run on
     * it.
     */
    private final Handler hTimeoutConnection = new Handler();
    /**
     * Fires 14 s after connect, or 28 s after a reconnection starts; it does nothing if the
     * connection completed meanwhile.
     */
    private final Runnable runTimeoutConnection = () -> {
        if (!deviceConnected)
        {
            connectionFailed();
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if ((characteristic == null) || characteristic.getValue() == null) {
                return;
            }
            Logger.logDeviceManager("mGattCallback - onCharacteristicRead: UUID " +characteristic.getUuid().toString());
            Logger.logDeviceManager("mGattCallback - onCharacteristicRead: VALUE " +HexUtility.bytesToHex(characteristic.getValue()));
            switch (characteristic.getUuid().toString())
            {
                case UUID_VolumeStep:
                    byte[] data = characteristic.getValue();
                    // Kept as an unsigned value from 0 to 255.
                    stepVolume = data[0] & 0xFF;
                    readCharacteristic(swVersionCharacteristic);
                    break;
                case UUID_FwVersion:
                    // Last step of the chain. Notifications are enabled on every descriptor of
                    // inData, and descriptorWritten keeps only the result of the last
                    // writeDescriptor call, so success is judged by the final descriptor.
                    String btVersion = characteristic.getStringValue(0);
                    boolean descriptorWritten = false;
                    List<BluetoothGattDescriptor> descriptors = inData.getDescriptors();

                    for (BluetoothGattDescriptor d : descriptors) {
                        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        if (mBluetoothGatt != null) {
                            descriptorWritten = mBluetoothGatt.writeDescriptor(d);
                        }
                    }
                    // Built even when the descriptor write fails, from values saved by the earlier
                    // reads.
                    mirDevice = new Device(deviceInfo, stepVolume, swVersion, btVersion, modelNumber);
                    if (descriptorWritten) {
                        //Set Shared Preference
                        currContext.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)
                                .edit()
                                .putString("address", deviceInfo.getAddress())
                                .putString("name", deviceInfo.getName())
                                .putString("protocol", deviceInfo.getProtocol())
                                .putString("serialNumber", deviceInfo.getSerialNumber())
                                .putString("advertisementDataName", deviceInfo.getAdvertisementDataName())
                                .apply();
                        // Marks the link usable, ends the attempt and any scan, cancels the 14 s
                        // timer and resets the firmware update state before listeners are told.
                        deviceConnected = true;
                        resetConnectionFlags();
                        hTimeoutConnection.removeCallbacks(runTimeoutConnection);
                        _firmwareUpdateStatus = Device.UpdateStatus.UpdateOFF;
                        Logger.logDeviceManager("mGattCallback - onCharacteristicRead: notifyDeviceConnected");
                        notifyDeviceConnected();
                    } else {
                        Logger.logDeviceManagerError("mGattCallback - onCharacteristicRead: connectionFailed");
                        connectionFailed();
                    }
                    break;
                case UUID_SwVersion:
                    swVersion = characteristic.getStringValue(0);
                    readCharacteristic(modelNumberCharacteristic);
                    break;
                case UUID_ModelNumber:
                    modelNumber = characteristic.getStringValue(0);
                    readCharacteristic(fwVersionCharacteristic);
                    break;
                case UUID_DeviceStatus:
                    // deviceReady follows bit 0x80 of byte 1, so 0x80 or 0xC0 in that byte make it
                    // true; the Device status is refreshed only once a Device exists.
                    synchronized (this) {
                        if (mirDevice != null) {
                            DeviceStatus deviceStatus = Parser.parseDeviceStatus(mirDevice, characteristic.getValue());
                            mirDevice.setDeviceStatus(deviceStatus);
                        }
                        deviceReady = ((characteristic.getValue()[1] & 0x80) != 0);
                    }
                    Logger.logDeviceManager("mGattCallback - onCharacteristicRead: deviceReady is " + deviceReady);
                    // Only the status read requested right after a command write checks bit 0x40
                    // of byte 1; with it clear the Device is told the command is not supported.
                    if (verifyCommand) {
                        Logger.logDeviceManager("mGattCallback - onCharacteristicRead: checking command, since verifyCommand is true");
                        if ((characteristic.getValue()[1] & 0x40) == 0) {
                            Logger.logDeviceManager("mGattCallback - onCharacteristicRead: command not supported");
                            mirDevice.commandNotSupported();
                        }
                        verifyCommand = false;
                    }
                    // Cleared on every status read, including the polling reads in isDeviceReady.
                    currentCommand = null;
                    break;

                case UUID_Battery:
                    // Byte 0 of the standard battery level characteristic, a percentage.
                    int batteryLevel = characteristic.getValue()[0];
                    Logger.logDeviceManager("mGattCallback - onCharacteristicRead: received device battery level " + batteryLevel);
                    mirDevice.setBatteryLevel(batteryLevel);
                    break;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only input-characteristic notifications are handled, and they are dropped until the
            // connection chain has finished.
            if (characteristic.getUuid().toString().equals(UUID_In)) {
                if (!deviceConnected) {
                    Logger.logDeviceManager("mGattCallback - onCharacteristicChanged: DATA_IN");
                    Logger.logDeviceManagerWarning("mGattCallback - onCharacteristicChanged: device not connected");
                    return;
                }
                Logger.logDeviceManager("mGattCallback - onCharacteristicChanged: DATA_IN " + HexUtility.bytesToHex(characteristic.getValue()));
                // During a firmware update the bytes travel as hex text in a Message to
                // handleInDATA on its own looper, so frame building and its waits run off this
                // callback thread.
                if (_firmwareUpdateStatus == Device.UpdateStatus.UpdateInProgress) {
                    Logger.logDeviceManager("mGattCallback - onCharacteristicChanged: firmware update in progress");
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    b.putString("inDATA", HexUtility.bytesToHex(characteristic.getValue()));
                    msg.setData(b);
                    handleInDATA.sendMessage(msg);
                } else {
                    Logger.logDeviceManager("mGattCallback - onCharacteristicChanged: sending to parser");
                    Parser.parseData(mirDevice, characteristic.getValue());
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.logDeviceManager("mGattCallback - onConnectionStateChange: newState "
                    + newState + " status " + status + " " + tryConnection + " " + tryReConnection);
            switch (newState)
            {
                // A connect event starts service discovery only during an attempt or reconnection;
                // otherwise it is ignored.
                case BluetoothProfile.STATE_CONNECTED:
                    if (tryConnection || tryReConnection) {
                        gatt.discoverServices();
                    }
                    break;
                default:
                    // Any other state counts as loss of link. An established link is closed and
                    // reported as disconnected.
                    if (deviceConnected) {
                        deviceConnected= false;
                        closeBluetoothGatt();
                        notifyDeviceDisconnected();
                        hTimeoutConnection.removeCallbacks(runTimeoutConnection);
                    } else if (tryConnection) {
                        // During a first attempt a GATT_SUCCESS status fails at once, while an
                        // error status retries once through BluetoothGatt.connect with a 28 s
                        // timer; tryReConnection then makes the next drop a failure.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            connectionFailed();
                        } else { // lost connection error > start timeout callback for try reconnect
                            hTimeoutConnection.removeCallbacks(runTimeoutConnection);
                            if (mBluetoothGatt == null) {
                                connectionFailed();
                            } else {
                                if (mBluetoothGatt.connect()) {//Try to reconnect immediately to the remote device using the cached GATT
                                    tryReConnection = true;
                                    tryConnection = false;
                                    hTimeoutConnection.postDelayed(runTimeoutConnection,28000);
                                } else {
                                    connectionFailed();
                                }
                            }
                            // Returns here so the removeCallbacks below does not cancel the 28 s
                            // timer just posted.
                            return;
                        }
                    } else if (tryReConnection) {
                        connectionFailed();
                    }
                    hTimeoutConnection.removeCallbacks(runTimeoutConnection);
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Walks every service and stores the characteristics each one needs; the read chain
            // started in the vendor branch later reads Device Information characteristics, so
            // those must be stored by the time its replies arrive.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = gatt.getServices();

                for (BluetoothGattService s : services) {
                    String current_UUID = s.getUuid().toString();

                    // Vendor service: capture the output, input, step volume and device status
                    // characteristics, route input notifications to this callback, and start the
                    // chain by reading step volume.
                    if (current_UUID.equals(UUID_Service)) {
                        waitMilliseconds(100);
                        List<BluetoothGattCharacteristic> characteristics = s.getCharacteristics();
                        for (BluetoothGattCharacteristic c : characteristics) {
                            if (c.getUuid().toString().equals(UUID_Out)) {
                                outData = c;
                            }
                            if (c.getUuid().toString().equals(UUID_In)) {
                                inData = c;
                            }
                            if(c.getUuid().toString().equals(UUID_VolumeStep)){
                                stepVolumeCharacteristic= c;
                            }
                            if(c.getUuid().toString().equals(UUID_DeviceStatus)){
                                deviceStatusCharacteristic = c;
                            }
                        }
                        if (mBluetoothGatt != null) {
                            // setCharacteristicNotification only enables local delivery; the
                            // peripheral side is switched on later by writing inData's descriptors
                            // after the firmware-version read.
                            mBluetoothGatt.setCharacteristicNotification(inData, true);
                            readCharacteristic(stepVolumeCharacteristic);
                        }
                        waitMilliseconds(100);
                        if (s == null) {
                            connectionFailed();
                        }
                    }

                    if (current_UUID.equals(UUID_ServiceInfo)) {
                        List<BluetoothGattCharacteristic> characteristics = s.getCharacteristics();
                        for (BluetoothGattCharacteristic c : characteristics) {
                            String uuid = c.getUuid().toString();
                            switch (uuid) {
                                case UUID_ModelNumber:
                                    modelNumberCharacteristic = c;
                                    break;
                                case UUID_SwVersion:
                                    swVersionCharacteristic = c;
                                    break;
                                case UUID_FwVersion:
                                    fwVersionCharacteristic = c;
                                    break;
                            }
                        }
                    }

                    if (current_UUID.equals(UUID_ServiceBattery)) {
                        List<BluetoothGattCharacteristic> characteristics = s.getCharacteristics();
                        for (BluetoothGattCharacteristic c : characteristics) {
                            if (c.getUuid().toString().equals(UUID_Battery)) {
                                batteryLevelCharacteristic = c;
                            }
                        }
                    }
                }
            } else {
                // A failed discovery is reported as a failed connection.
                connectionFailed();
            }
        }
    };

    /**
     * Returns true only when the system supports Bluetooth LE and the adapter exists and is
     * enabled, posting the matching callback when a check fails.
     */
    private boolean isBluetoothConnected (Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            AsyncUtil.doOnMainThread(() -> {
                for(DeviceManagerCallback deviceManagerCallback: deviceManagerCallbacks) {
                    deviceManagerCallback.bluetoothLowEnergyNotSupported();
                }
            });
            return false;
        }
        if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled()) {
            AsyncUtil.doOnMainThread(() -> {
                for(DeviceManagerCallback deviceManagerCallback: deviceManagerCallbacks)
                    deviceManagerCallback.bluetoothIsPoweredOff();
            });
            return false;
        }
        return true;
    }

    /**
     * Common last step of every command: polls readiness again, sets currentCommand, stages the
     * bytes, queues the write, then after 150 ms requests a status read with verifyCommand set so
     * its reply is checked for the supported bit.
     */
    private boolean finalizeCommandAndSend(Command cod_command, byte[] command) {
        // The activation command carries the device password, so its buffer is not logged
        if (cod_command == Command.Cod_SET_PROT2) {
            Logger.logDeviceManager("finalizeCommandAndSend with command " + cod_command);
        } else {
            Logger.logDeviceManager("finalizeCommandAndSend with command " + cod_command + " and buffer " + HexUtility.bytesToHex(command));
        }
        if (!isDeviceReady()) {
            Logger.logDeviceManagerError("finalizeCommandAndSend: returning false, device wasn't ready");
            return false;
        }
        // Set again because the readiness poll just above cleared it through the status read.
        currentCommand = cod_command;
        setOutdataValue(command);
        // The write result is ignored; the outcome is judged only from the status read below.
        writeCharacteristic(outData);
        verifyCommand = true;
        // Blocks the calling thread for 150 ms before the status read.
        waitMilliseconds(150);
        Logger.logDeviceManager("finalizeCommandAndSend: reading characteristic device status");
        return readCharacteristic(deviceStatusCharacteristic);
    }

    /**
     * Adds every byte but the last as a wrapping 8-bit sum and stores it in the last byte,
     * overwriting the template's value. With 0xB6 as the only non-zero byte before the end the
     * checksum is 0xB6; 0x80 plus 0x90 wraps to 0x10.
     */
    private byte[] appendChecksumToCommand(byte[] buffer) {
        byte checksum = 0;
        for (int i = 0; i < buffer.length - 1; i++) {
            checksum += buffer[i];
        }
        buffer[buffer.length - 1] = checksum;
        return buffer;
    }

    /**
     * Blocks 150 ms, clears deviceReady, then requests status reads every 50 ms, at most 21 of
     * them or about 1 s, until onCharacteristicRead sees the ready bit; each read can itself retry
     * for up to half a second, so the wait can run longer.
     */
    private boolean isDeviceReady() {
        waitMilliseconds(150);
        deviceReady = false;
        if (mBluetoothGatt == null) {
            return false;
        }
        int timeOut = 0;
        while (!deviceReady) {
            readCharacteristic(deviceStatusCharacteristic);
            timeOut++;
            waitMilliseconds(50);
            if(timeOut>20){
                break;
            }
        }
        return deviceReady;
    }

    /**
     * Android accepts one GATT operation at a time and readCharacteristic returns false while
     * another is pending, so the request is retried up to five times 100 ms apart; true means the
     * read started and its value arrives in onCharacteristicRead.
     */
    private boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean characteristicRead = false;
        int retries = 0;

        while (!characteristicRead && retries < 5) {
            if (mBluetoothGatt == null) {
                return false;
            } else {
                characteristicRead = mBluetoothGatt.readCharacteristic(characteristic);
                if (!characteristicRead) {
                    waitMilliseconds(100);
                    retries++;
                }
            }
        }
        return characteristicRead;
    }

    /**
     * Same SDK test as the constructor, so handler is non-null here. The write then runs after any
     * setValue posted earlier, keeping value and write in order, and true only means the task was
     * queued; older versions write inline.
     */
    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            return handler.post(() -> doWriteCharacteristic(characteristic));
        } else {
            return doWriteCharacteristic(characteristic);
        }
    }

    /**
     * Same five attempts 100 ms apart as readCharacteristic; it writes whatever value outData
     * holds when it runs.
     */
    private boolean doWriteCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean characteristicWritten = false;
        int retries = 0;
        while (!characteristicWritten && retries < 5) {
            if (mBluetoothGatt == null) {
                return false;
            } else {
                characteristicWritten = mBluetoothGatt.writeCharacteristic(characteristic);
                if (!characteristicWritten) {
                    waitMilliseconds(100);
                    retries++;
                }
            }
        }
        return characteristicWritten;
    }

    /**
     * Posted on newer versions so it takes effect before a write posted after it; outData must
     * already be captured by service discovery.
     */
    private void setOutdataValue(byte[] value) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            handler.post(() -> {
                outData.setValue(value);
            });
        } else {
            outData.setValue(value);
        }
    }


    /**
     * Waits on this object's monitor with a timeout, which releases the lock meanwhile; nothing
     * here calls notify, so each call simply pauses. An interrupt ends the wait early and is only
     * printed.
     */
    private void waitMilliseconds(int milliseconds) {
        try {
            synchronized (this) {
                this.wait(milliseconds);
            }
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The posted task reads mirDevice when it runs, not when it is posted.
     */
    private void notifyDeviceConnected() {
        AsyncUtil.doOnMainThread(() -> {
            for(DeviceManagerCallback deviceManagerCallback: deviceManagerCallbacks) {
                deviceManagerCallback.deviceConnected(mirDevice);
            }
        });
    }


    /**
     * The Device is told on the calling thread first; listeners then receive the same object.
     */
    private void notifyDeviceDisconnected() {
        if (mirDevice != null) mirDevice.deviceDisconnected();
        AsyncUtil.doOnMainThread(() -> {
            for(DeviceManagerCallback deviceManagerCallback: deviceManagerCallbacks) {
                deviceManagerCallback.deviceDisconnected(mirDevice);
            }
        });
    }

    /**
     * Reached only from startDiscovery on Android 6 to 11; posts locationEnabledRequired when
     * location services are off.
     */
    private boolean checkLocation(Context context) {
        if (!LocationUtility.isLocationEnabled(context)) {
            AsyncUtil.doOnMainThread(() -> {
                for(DeviceManagerCallback deviceManagerCallback: deviceManagerCallbacks) {
                    deviceManagerCallback.locationEnabledRequired();
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Below Android 12 Bluetooth permissions are granted at install time, so this returns true;
     * from 12 both connect and scan must be granted, and a missing one posts
     * bluetoothPermissionsRequired.
     */
    private boolean areBluetoothPermissionsGranted(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean granted = (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);
            if (!granted) {
                AsyncUtil.doOnMainThread(() -> {
                    for (DeviceManagerCallback callback : deviceManagerCallbacks) {
                        callback.bluetoothPermissionsRequired();
                    }
                });
            }
            return granted;
        }
        return true;
    }

    // ----- Firmware Update Info ---------------------------------------------------------------

    Handler hStartUpdateTimeOut = new Handler();
    /**
     * Fires if no chunk acknowledgement arrives within 10 s of the start frame; it marks the
     * update failed and reports progress 0 without sending an abort frame.
     */
    Runnable rStartUpdateTimeOut = new Runnable() {
        @Override
        public void run() {
            _firmwareUpdateStatus=Device.UpdateStatus.UpdateError;
            mirDevice.softwareUpdateProgress(0, _firmwareUpdateStatus, "Update start timed out");
        }
    };

    Handler hAckTimeOut = new Handler();
    /**
     * Fires when 7 s pass without a valid acknowledgement during the update: writes the abort
     * frame, marks the update failed and reports the progress reached.
     */
    Runnable rAckTimeOut = new Runnable() {
        @Override
        public void run() {
            byte[] abortFrame = updateTimedOut();
            setOutdataValue(abortFrame);
            writeCharacteristic(outData);
            _firmwareUpdateStatus = Device.UpdateStatus.UpdateError;
            mirDevice.softwareUpdateProgress(getFirmwareUpdateProgress(), _firmwareUpdateStatus, "Communication timed out");
        }
    };
    /**
     * Null until a connection completes, UpdateOFF after it, UpdateInProgress from
     * setFirmwareUpdateData, then UpdateComplete or UpdateError; only while UpdateInProgress do
     * input notifications go to handleInDATA instead of Parser.
     */
    Device.UpdateStatus _firmwareUpdateStatus;

    /**
     * Result of classifying a reply in getAckType; DiscardedMessage covers bad checksums and
     * unknown codes.
     */
    enum AckType {
        ChunkACK,
        ChunkNAK,
        PageACK,
        PageNAK,
        PageHeaderACK,
        PageHeaderNAK,
        DiscardedMessage,
        Canc
    };

    /**
     * An update frame is one leading byte, 16 data bytes and an XOR checksum, 18 bytes in all;
     * eight 16-byte chunks make one 128-byte page.
     */
    static final int FRAME_LENGTH = 18;
    static final int FIRMWARE_CHUNK_SIZE = 16;
    static final int FIRMWARE_PAGE_SIZE = 128;
    /**
     * Milliseconds before the start and acknowledgement timers fire; each retry limit allows five
     * resends after NAKs before the update fails.
     */
    static final int UPDATE_START_TIMEOUT = 10000;
    static final int UPDATE_ACK_TIMEOUT = 7000;
    static final int MAX_CHUNK_RETRY = 5;
    static final int MAX_PAGE_RETRY = 5;

    /**
     * Padded image, offset of the chunk last sent and the NAK counters; the offset starts at -16
     * so the first advance lands on 0, and a cancel sets offset and counters to null before
     * restarting.
     */
    byte[] firmwareUpdateData;
    Integer firmwareUpdateDataCursor;
    Integer chunkRetries;
    Integer pageRetries;

    /**
     * Needs a completed connection and non-null data. Clears both timers, pads the image and
     * resets the counters, writes the fixed start frame and arms the 10 s start timer; replies
     * then arrive through onCharacteristicChanged and handleInDATA.
     */
    void startSoftwareUpdateProcedure(byte[] updateData) {
        if (!deviceConnected) {
            return;
        }
        if (updateData == null) {
            return;
        }
        hStartUpdateTimeOut.removeCallbacks(rStartUpdateTimeOut);
        hAckTimeOut.removeCallbacks(rAckTimeOut);
        waitMilliseconds(150);
        setFirmwareUpdateData(updateData);
        byte[] command = HexUtility.hexStringToByteArray("00801234560000000000000000000000001C");
        setOutdataValue(command);
        writeCharacteristic(outData);
        hStartUpdateTimeOut.postDelayed(rStartUpdateTimeOut, UPDATE_START_TIMEOUT);
    }

    /**
     * Runs on the looper of the thread that created the singleton. For each reply it builds the
     * next frame, stages it and tries to queue the write up to 501 times 1 ms apart; after
     * completion it writes a fixed closing frame, waits and disconnects, and in every case reports
     * progress.
     */
    @SuppressLint("HandlerLeak")
    Handler handleInDATA= new Handler()
    {
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String strInDATA = b.getString("inDATA");
            // The reply arrives as hex text in the Bundle and is turned back into bytes here.
            byte[] inDATA = HexUtility.hexStringToByteArray(strInDATA);
            byte[] message = getFrameByParsingResponse(inDATA);
            // No frame is written for a discarded or cancelled reply, after too many NAKs, or once
            // the image is finished.
            if (message != null) {
                setOutdataValue(message);
                int timeOut = 0;
                do {
                    timeOut++;
                    boolean writeDone = writeCharacteristic(outData);
                    if (writeDone)
                        break;
                    waitMilliseconds(1);
                } while (timeOut<=500);
            }
            // Taken before the completion check, so the last report shows 100 once the cursor has
            // passed the image.
            float progress = getFirmwareUpdateProgress();
            if (_firmwareUpdateStatus==Device.UpdateStatus.UpdateComplete)
            {
                waitMilliseconds(150);
                byte[] command = HexUtility.hexStringToByteArray("00B21234560000000000000000000000004E");
                setOutdataValue(command);
                writeCharacteristic(outData);
                waitMilliseconds(350);
                disconnect();
            }
            mirDevice.softwareUpdateProgress(progress, _firmwareUpdateStatus, "");
        }
    };

    /**
     * Pads with 0xFF to whole 128-byte pages: 300 bytes leaves 44 in the last page, so 84 are
     * added for 384 in all; a length already a multiple of 128 keeps the same array. Also resets
     * cursor and counters and marks the update in progress.
     */
    void setFirmwareUpdateData(byte[] data) {
        int lastPageLength = data.length % FIRMWARE_PAGE_SIZE;
        if (lastPageLength != 0) {
            int paddingLength = FIRMWARE_PAGE_SIZE - lastPageLength;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {
                buffer.write(data);
            } catch (Exception e) {
            }
            byte[] padding = new byte[paddingLength];
            for (int i = 0; i < paddingLength; i++) {
                padding[i] = (byte) 0xFF; //Fill padding with 0xFF bytes
            }
            try {
                buffer.write(padding);
            } catch (Exception ignored) {
            }
            firmwareUpdateData = buffer.toByteArray();
        } else {
            firmwareUpdateData = data;
        }
        firmwareUpdateDataCursor = -FIRMWARE_CHUNK_SIZE;
        chunkRetries = 0;
        pageRetries = 0;
        _firmwareUpdateStatus = Device.UpdateStatus.UpdateInProgress;
    }

    /**
     * Advances one chunk while the image is unfinished; landing on a page boundary other than the
     * end returns that page's header, and landing on the end returns the end frame through
     * getCurrentFrame. A later call marks completion and returns null. A 256-byte image gives
     * header 1, chunks 1 to 8, header 2, chunks 1 to 8, end frame, completion.
     */
    byte[] getNextFrame() {
        int firmwareLength = firmwareUpdateData.length;
        if (firmwareUpdateDataCursor < firmwareLength) {
            firmwareUpdateDataCursor += FIRMWARE_CHUNK_SIZE;
            if (((firmwareUpdateDataCursor % FIRMWARE_PAGE_SIZE) == 0) && (firmwareUpdateDataCursor != firmwareLength))
                return getHeaderForCurrentPage();
            return getCurrentFrame();
        }
        _firmwareUpdateStatus = Device.UpdateStatus.UpdateComplete;
        return null;
    }

    /**
     * Sends the 16 bytes at the cursor with their 1-based chunk number within the page: cursor 144
     * is page 1, offset 16, chunk 2. A cursor at or past the end yields the transfer end frame
     * instead.
     */
    byte[] getCurrentFrame() {
        int pageNumber = firmwareUpdateDataCursor / FIRMWARE_PAGE_SIZE;
        int firmwareLength = firmwareUpdateData.length;
        if (firmwareUpdateDataCursor >= firmwareLength) return getTransferEndFrame();
        byte chunkNumber = (byte)(1 + (firmwareUpdateDataCursor - (pageNumber * FIRMWARE_PAGE_SIZE)) / FIRMWARE_CHUNK_SIZE);
        byte[] frameBuffer = new byte[FRAME_LENGTH];
        frameBuffer[0] = chunkNumber;
        for (int i = 1, j = firmwareUpdateDataCursor; i <= FIRMWARE_CHUNK_SIZE; i++, j++) {
            frameBuffer[i] = firmwareUpdateData[j];
        }
        return appendChecksumToFrame(frameBuffer);
    }

    /**
     * Fixed frame: 0x0A, 0x04, fifteen 0xFF bytes and the XOR checksum in the last place.
     */
    byte[] getTransferEndFrame() {
        byte[] frameBuffer = new byte[FRAME_LENGTH];
        frameBuffer[0] = 0x0A;
        frameBuffer[1] = 0x04;
        for (int i = 2; i < FRAME_LENGTH; i++) {
            frameBuffer[i] = (byte) 0xFF;
        }
        return appendChecksumToFrame(frameBuffer);
    }

    /**
     * Used by the acknowledgement timer; marks the update failed and returns the abort frame to
     * write.
     */
    byte[] updateTimedOut() {
        _firmwareUpdateStatus = Device.UpdateStatus.UpdateError;
        return getTransferAbortFrame();
    }

    /**
     * 0x0B followed by 0xFF bytes, with the XOR checksum in the last byte.
     */
    byte[] getTransferAbortFrame()
    {
        byte[] frameBuffer = new byte[FRAME_LENGTH];
        frameBuffer[0] = 0x0B;
        for (int i = 1; i < FRAME_LENGTH; i++) {
            frameBuffer[i] = (byte) 0xFF;
        }
        return appendChecksumToFrame(frameBuffer);
    }

    /**
     * XOR of every byte but the last, stored in the last; unlike the command checksum it does not
     * add. Bytes 0x09 and 0x0F alone give 0x06. getAckType checks replies by the same rule.
     */
    byte[] appendChecksumToFrame(byte[] buffer) {
        byte checksum = 0;
        for (int i = 0; i < buffer.length - 1; i++) {
            checksum = (byte) (checksum ^ buffer[i]);
        }
        buffer[buffer.length-1] = checksum;
        return buffer;
    }

    /**
     * A message whose XOR of all bytes but the last differs from the last byte is discarded. Byte
     * 0 is 0x06 for an ACK or 0x15 for a NAK, and byte 1 picks the kind: 0xFF chunk, 0x00 page
     * header, 0x06 page. 0x18 0x18 cancels the update.
     */
    AckType getAckType(byte[] message) {
        byte checksum = 0;
        for (int i = 0; i < message.length - 1; i++) {
            checksum = (byte) (checksum ^ message[i]);
        }
        if (checksum != message[message.length - 1]) return AckType.DiscardedMessage;
        switch (message[0]){
            case 0x06:
            case 0x15:
                boolean ack = message[0] == 0x06;
                switch (message[1]){
                    case (byte) 0xFF: return ack ? AckType.ChunkACK : AckType.ChunkNAK;
                    case 0x00: return ack ? AckType.PageHeaderACK : AckType.PageHeaderNAK;
                    case 0x06: return ack ? AckType.PageACK : AckType.PageNAK;
                    default: return AckType.DiscardedMessage;
                }
            // 0x18 in byte 0 counts as a cancel only when byte 1 is also 0x18; anything else
            // leaves the switch as discarded.
            case 0x18:
                if (message[1] == 0x18) return AckType.Canc;
                break;
        }
        return  AckType.DiscardedMessage;
    }

    /**
     * Turns one reply into the next frame to send, or null. A valid reply cancels the 7 s timer,
     * which is re-armed at the end only while the update is still in progress, so completion,
     * errors and cancels leave it off and discarded replies leave the running timer untouched.
     */
    byte[] getFrameByParsingResponse(byte[] response) {
        AckType ack = getAckType(response);
        byte[] frame = null;
        if (ack != AckType.DiscardedMessage)
        {
            hAckTimeOut.removeCallbacks(rAckTimeOut);
        }
        switch (ack) {
            case ChunkACK:
                this.chunkRetries = 0;
                frame = getNextFrame();
                // The first chunk acknowledgement answers the start frame, so it also stops the 10
                // s start timer.
                hStartUpdateTimeOut.removeCallbacks(rStartUpdateTimeOut);
                break;
            case PageACK:
                this.pageRetries = 0;
                frame = getNextFrame();
                break;
            case ChunkNAK:
                // Post-increment: counts 0 to 4 resend the same chunk, so five NAKs are retried
                // and the sixth fails the update; PageNAK below follows the same count.
                if (chunkRetries++ < MAX_CHUNK_RETRY) {
                    frame = getCurrentFrame();
                } else _firmwareUpdateStatus = Device.UpdateStatus.UpdateError;
                break;
            case PageNAK:
                if (pageRetries++ < MAX_PAGE_RETRY) {
                    // A rejected page is resent from its header.
                    frame = restartPage();
                } else _firmwareUpdateStatus = Device.UpdateStatus.UpdateError;
                break;
            case PageHeaderACK:
                this.chunkRetries = 0;
                frame = getCurrentFrame();
                break;
            case PageHeaderNAK:
                // Header NAKs share chunkRetries with chunk NAKs.
                if (chunkRetries++ < MAX_CHUNK_RETRY) {
                    frame = restartPage();
                } else _firmwareUpdateStatus = Device.UpdateStatus.UpdateError;
                break;
            case Canc:
                // A cancel drops all progress and restarts with the stored image, already
                // page-aligned and so not padded again; no frame is returned and the timer is not
                // re-armed.
                firmwareUpdateDataCursor = null;
                this.chunkRetries = null;
                this.pageRetries = null;
                startSoftwareUpdateProcedure(firmwareUpdateData);
                return null;
        }
        if (ack != AckType.DiscardedMessage && _firmwareUpdateStatus == Device.UpdateStatus.UpdateInProgress)
            hAckTimeOut.postDelayed(rAckTimeOut, UPDATE_ACK_TIMEOUT);
        return frame;
    }

    /**
     * Looks up the device by the saved address; deviceInfo and the adapter must already be set.
     */
    BluetoothDevice getBluetoothRemoteDevice() {
        return mBluetoothAdapter.getRemoteDevice(deviceInfo.getAddress());
    }

    /**
     * Byte 0 is 0x09, bytes 1 and 2 the page CRC high byte first, byte 3 0x01, byte 4 a block
     * number and byte 5 0xFF minus it, then 0xFF fill and the XOR checksum. The block number is
     * page + 1 below page 255 and page mod 255 from there: pages 0, 254, 255 and 256 give 1, 255,
     * 0 and 1; page 2 gives 3 and 0xFC.
     */
    private byte[] getHeaderForCurrentPage() {
        int pageNumber = firmwareUpdateDataCursor / FIRMWARE_PAGE_SIZE;
        byte[] frameBuffer = new byte[FRAME_LENGTH];
        int crcValue = getCRCForPage(pageNumber);
        byte blockNumber = (byte)((pageNumber< 0xFF) ? (pageNumber % 0xFF) + 1 : pageNumber % 0xFF );
        frameBuffer[0] = 0x09;
        frameBuffer[1] = (byte)((crcValue >> 8) & 0xFFFF); //big endian
        frameBuffer[2] = (byte)(crcValue & 0xFF);
        frameBuffer[3] = 0x01;
        frameBuffer[4] = blockNumber;
        frameBuffer[5] = (byte)(0xFF - blockNumber);
        for (int i = 6; i < FRAME_LENGTH-1; i++) {
            frameBuffer[i] = (byte)0xFF;
        }
        return appendChecksumToFrame(frameBuffer);
    }

    /**
     * Share of the image sent, rounded to one decimal: cursor 112 of 384 gives 112000 / 384 =
     * 291.7, rounded to 292, so 29.2. A negative cursor counts as 0 and one at or past the end as
     * 100.
     */
    private float getFirmwareUpdateProgress() {
        float length = firmwareUpdateData.length;
        float cursor = firmwareUpdateDataCursor >= 0 ? firmwareUpdateDataCursor : 0;
        return cursor >= length ? 100 : Math.round((cursor * 100 * 10) / length) / 10f;
    }

    /**
     * 16-bit CRC over one 128-byte page, starting from 0 and folding in each byte with the swap,
     * XOR and shift steps below; a page at or past the page count returns 0xFFFF.
     */
    private int getCRCForPage(int pageNumber) {
        int pageStart = pageNumber * FIRMWARE_PAGE_SIZE;
        byte[] data = new byte[FIRMWARE_PAGE_SIZE];
        if (pageNumber >= (firmwareUpdateData.length / FIRMWARE_PAGE_SIZE)) return 0xFFFF;
        for (int i = 0, j = pageStart; i < FIRMWARE_PAGE_SIZE; i++, j++) {
            data[i] = firmwareUpdateData[j];
        }
        int crc = 0;
        for (byte _byte: data) {
            crc = ((crc >> 8) | (crc << 8)) & 0xFFFF; // swap "shorts"
            crc = crc ^ (_byte & 0xFF);
            crc = crc ^ ((crc & 0xFF) >> 4);
            crc = crc ^ ((crc << 12) & 0xFFFF);
            crc = crc ^ (((crc & 0xFF) << 5) & 0xFFFF);
        }
        return crc;
    }

    /**
     * Rewinds the cursor to the start of its page and returns that page's header, so the next
     * PageHeaderACK resends from chunk 1: cursor 176 rewinds to 128, page 1.
     */
    private byte[] restartPage() {
        int pageNumber = firmwareUpdateDataCursor / FIRMWARE_PAGE_SIZE;
        firmwareUpdateDataCursor= pageNumber * FIRMWARE_PAGE_SIZE;
        return getHeaderForCurrentPage();
    }

}
