/*
 * Runs a Nordic DFU firmware update on a Bluetooth device and relays its progress to SDK
 * callbacks. Either startNordicUpdate overload records the update archive and then calls
 * startUpdateProcess. That method stores the callbacks, registers one shared progress listener for
 * the device address and launches the DFU service. The listener forwards progress, completion,
 * abort and error events to every update callback and the optional device callback, then deletes
 * the archive if it was a temporary copy. All this state lives in one lazily created instance, so
 * a new update replaces the callbacks and archive of the previous one.
 */
package com.zalsaren.spirobanksmartsdk;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

class NordicDeviceManager {
    private static NordicDeviceManager instance = null;
    private DeviceCallback deviceCallback;
    private List<DeviceUpdateCallback> callbacks;
    /**
     * Class of the activity that started the update; NordicNotificationActivity reads it to reopen
     * that activity.
     */
    Class<? extends Activity> userActivity;
    File updateFile = null;
    /**
     * True only when updateFile is the temporary copy written from bytes; cleanUp deletes the file
     * only then.
     */
    private boolean deleteFileAfterUpdate = false;

    public static NordicDeviceManager getInstance() {
        if(instance == null) {
            instance = new NordicDeviceManager();
        }
        return instance;
    }

    /**
     * Writes the bytes to update_archive.zip in the app's cache directory, overwriting any earlier
     * copy, and marks that file for deletion when the update ends.
     */
    void startNordicUpdate(BluetoothDevice selectedDevice, Activity activity, byte[] updateData, DeviceCallback deviceCallback, List<DeviceUpdateCallback> updateCallbacks) {
        deleteFileAfterUpdate = true;
        updateFile = new File(activity.getCacheDir(), "update_archive.zip");
        try (FileOutputStream outputStream = new FileOutputStream(updateFile)) {
            outputStream.write(updateData);
        }
        catch (Exception ex){
            ex.printStackTrace();
            // Reported as the DFU's errors are, and the partial archive is deleted.
            this.deviceCallback = deviceCallback;
            callbacks = updateCallbacks;
            // The fields must be set before this call, because onError iterates callbacks and
            // checks deviceCallback; error and error type 0 give the message "UpdateError 0 "
            // followed by the exception text.
            dfuProgressListener.onError(selectedDevice.getAddress(), 0, 0, ex.getMessage());
            return;
        }
        startUpdateProcess(selectedDevice, activity, deviceCallback, updateCallbacks);
    }

    /**
     * Uses the caller's file as is and never deletes it.
     */
    void startNordicUpdate(BluetoothDevice selectedDevice, Activity activity, File file, DeviceCallback deviceCallback, List<DeviceUpdateCallback> updateCallbacks) {
        deleteFileAfterUpdate = false;
        updateFile = file;
        startUpdateProcess(selectedDevice, activity, deviceCallback, updateCallbacks);
    }

    /**
     * updateCallbacks must not be null, since the progress, completion, abort and error events
     * iterate it without a check.
     */
    private void startUpdateProcess(BluetoothDevice selectedDevice, Activity activity, DeviceCallback deviceCallback, List<DeviceUpdateCallback> updateCallbacks) {
        userActivity = activity.getClass();
        this.deviceCallback = deviceCallback;
        callbacks = updateCallbacks;
        // Notification channels exist only from Android O (API 26), so the DFU library's channel
        // is created only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(activity);
        }

        // Unregistering first keeps the shared listener from being registered twice when an update
        // is started again; the address filter limits events to the selected device.
        DfuServiceListenerHelper.unregisterProgressListener(activity, dfuProgressListener);
        DfuServiceListenerHelper.registerProgressListener(activity, dfuProgressListener, selectedDevice.getAddress());

        // Packet receipt notifications are on only below Android M (API 23), one every 12 packets;
        // resume of an interrupted transfer is disabled, and each data object is prepared after a
        // 400 ms delay.
        final DfuServiceInitiator starter = new DfuServiceInitiator(selectedDevice.getAddress())
                .setDeviceName(selectedDevice.getName())
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                .setPacketsReceiptNotificationsValue(12)
                .setPrepareDataObjectDelay(400L)
                .disableResume()
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        // Hands the archive path to the initiator and launches the transfer in NordicDfuService.
        starter.setZip(updateFile.getPath());
        starter.start(activity, NordicDfuService.class);
    }

    /**
     * Events other than progress, completion, abort and error only log, posted to the main thread.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            AsyncUtil.doOnMainThread(new AsyncUtil.Block() {
                @Override
                public void execute() {
                    Log.d(NordicDeviceManager.class.getSimpleName(), "Connecting");
                }
            });
        }

        @Override
        public void onDeviceConnected(final String deviceAddress) {
            AsyncUtil.doOnMainThread(new AsyncUtil.Block() {
                @Override
                public void execute() {
                    Log.d(NordicDeviceManager.class.getSimpleName(), "Connected");
                }
            });
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            AsyncUtil.doOnMainThread(new AsyncUtil.Block() {
                @Override
                public void execute() {
                    Log.d(NordicDeviceManager.class.getSimpleName(), "Start software update");
                }
            });
        }

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
            AsyncUtil.doOnMainThread(new AsyncUtil.Block() {
                @Override
                public void execute() {
                    Log.d("Nordic", "Start software update .");
                }
            });
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            AsyncUtil.doOnMainThread(new AsyncUtil.Block() {
                @Override
                public void execute() {
                    Log.d(NordicDeviceManager.class.getSimpleName(), "Start software update ..");
                }
            });
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed,
                                      final float avgSpeed, final int currentPart, final int partsTotal) {
            // Percent is passed on as given, e.g. 42 means 42 percent, to each update callback
            // first and then the device callback, on the main thread.
            AsyncUtil.doOnMainThread(new AsyncUtil.Block() {
                @Override
                public void execute() {
                    Log.d(NordicDeviceManager.class.getSimpleName(), "Software update : " + percent + "%");
                    for(DeviceUpdateCallback callback : callbacks) {
                        callback.softwareUpdateProgress(percent, Device.UpdateStatus.UpdateInProgress, null);
                    }
                    if(deviceCallback != null) {
                        deviceCallback.softwareUpdateProgress(percent, Device.UpdateStatus.UpdateInProgress, null);

                    }
                }
            });
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            AsyncUtil.doOnMainThread(new AsyncUtil.Block() {
                @Override
                public void execute() {
                    Log.d(NordicDeviceManager.class.getSimpleName(), "Validating firmware");
                }
            });
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            AsyncUtil.doOnMainThread(new AsyncUtil.Block() {
                @Override
                public void execute() {
                    Log.d(NordicDeviceManager.class.getSimpleName(), "Disconnecting");
                }
            });
        }

        @Override
        public void onDeviceDisconnected(final String deviceAddress) {
            AsyncUtil.doOnMainThread(new AsyncUtil.Block() {
                @Override
                public void execute() {
                    Log.d(NordicDeviceManager.class.getSimpleName(), "Disconnected");
                }
            });
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            AsyncUtil.doOnMainThread(new AsyncUtil.Block() {
                @Override
                public void execute() {
                    for(DeviceUpdateCallback callback : callbacks) {
                        callback.softwareUpdateProgress(100f, Device.UpdateStatus.UpdateComplete, null);
                    }
                    if(deviceCallback != null) {
                        deviceCallback.softwareUpdateProgress(100f, Device.UpdateStatus.UpdateComplete, null);
                    }
                }
            });
            // cleanUp runs right away on the listener's thread, not inside the posted block, so
            // the file can be gone before the callbacks run.
            cleanUp();
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            // Unlike progress and completion, abort and error are reported on the listener's own
            // thread, with progress 0.
            for(DeviceUpdateCallback callback : callbacks) {
                callback.softwareUpdateProgress(0f, Device.UpdateStatus.UpdateError, "UpdateError: Aborted");
            }
            if(deviceCallback != null) {
                deviceCallback.softwareUpdateProgress(0f, Device.UpdateStatus.UpdateError, "UpdateError: Aborted");
            }
            cleanUp();
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            Log.d(NordicDeviceManager.class.getSimpleName(), "UpdateError: " + error + " - message: " + message);
            for(DeviceUpdateCallback callback : callbacks) {
                callback.softwareUpdateProgress(0f, Device.UpdateStatus.UpdateError, "UpdateError " + error + " " + message);
            }
            if(deviceCallback != null) {
                deviceCallback.softwareUpdateProgress(0f, Device.UpdateStatus.UpdateError, "UpdateError " + error + " " + message);
            }

            cleanUp();
        }

        // Deletes only the temporary archive; files passed in by the caller are kept.
        private void cleanUp() {
            if(deleteFileAfterUpdate) {
                updateFile.delete();
            }
        }
    };
}
