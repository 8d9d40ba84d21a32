/*
 * Represents one connected measuring device and is the bridge between the app and the Bluetooth
 * layer. It stores the device's identity and exposes blocking queries (battery, status, date,
 * feature activation); each sends a request through DeviceManager and polls a field that a
 * package-private setter fills in from the reply path. It starts and stops seven kinds of tests.
 * During a test, parsed packets arrive through package-private methods that buffer, filter or
 * rebuild the data and forward results to registered callbacks on the main thread through
 * AsyncUtil. startTest creates the per-test buffers, filter, timers and timeout, so a test type's
 * packet methods expect its startTest to have run first.
 */
package com.zalsaren.spirobanksmartsdk;

import android.app.Activity;
import android.content.Context;

import com.zalsaren.MathUtility;
import com.zalsaren.VersionUtility;
import com.zalsaren.spirobanksmartsdk.AsyncUtil.Block;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

public class Device {

	/**
	 * startTest has a separate branch and start command for each of these seven constants.
	 */
	public enum TestType {
		PefFev1, Fvc, Oxi, FT_Monitor, FvcPlus, Vc, Ecg
	}

	/**
	 * Reported through softwareUpdateProgress; UpdateError is sent from here, with progress 0,
	 * when a firmware file cannot be read.
	 */
	public enum UpdateStatus {
		UpdateOFF, UpdateInProgress, UpdateError, UpdateComplete
	}

	/**
	 * Passed unchanged from oximetryValuesUpdated to the oximetry callbacks; nothing here branches
	 * on it.
	 */
	public enum OximetryWarnings {
		NoWarning, DefectiveSensor, BatteryLow, NoFinger, PulseSearching, PulseSearchingTooLong, LossOfPulse, LowSignalQuality, LowPerfusion, ArtifactDetected
	}

	/**
	 * End of forced expiration indicator received during real time data
	 * acquisition.
	 */
	public enum EndOfForcedExpirationIndicator {
		PLATEAU_REACHED,
		EXPIRATORY_TIME_REACHED
	}

	/**
	 * REQUEST_TIMED_OUT is also what getEnabledStatus returns while codProt2 is still unknown, and
	 * getFeatureStatus keeps polling as long as it sees that value.
	 */
	public enum ActivationStatus {
		NOT_ENABLED,
		ENABLED,
		NEEDS_FIRMWARE_UPDATE,
		ENABLING_NOT_SUPPORTED,
		REQUEST_TIMED_OUT
	}

	/**
	 * SUCCESS is returned only after the device acknowledges an activation; a send refusal, a
	 * negative reply or no reply all become FAILURE.
	 */
	public enum FeatureChangeResult {
		SUCCESS,
		FAILURE,
		MUST_UPDATE_FIRMWARE_FIRST,
		NOT_SUPPORTED
	}

	/**
	 * setFeatureStatus turns the chosen constant into one of the two Boolean flags that Parser
	 * merges into the activation code.
	 */
	public enum Feature {
		FVC_PLUS,
		VC
	}

	/**
	 * The byte from getValue is the second argument of every start command sent by startTest: 1
	 * for disposable, 0 for reusable.
	 */
	public enum TurbineType {
		reusable, disposable;

		public byte getValue() {
			switch (this) {
				case disposable:
					return 1;
			}
			// reusable has no case of its own, so it falls through to 0.
			return 0;
		}
	}

	/**
	 * Legacy single listener that receives most events alongside the lists, but not ECG, VC,
	 * device status or high-resolution curve events; it is also passed to the Nordic update.
	 */
	@Deprecated
	DeviceCallback _deviceCallback;

	/**
	 * Every callback added through addDeviceCallback lands here; generic events such as status
	 * updates, testStarted and lastCommandNotSupported go to this list.
	 */
	List<MirDeviceCallback> _deviceCallbacks = new ArrayList<MirDeviceCallback>();
	/**
	 * The typed lists below are filled by the else-if chain in addDeviceCallback, so a callback
	 * enters at most one of them even if it implements several interfaces.
	 */
	List<FvcDeviceCallback> _fvcDeviceCallbacks = new ArrayList<FvcDeviceCallback>();
	List<PefFev1DeviceCallback> _pefFev1DeviceCallbacks = new ArrayList<PefFev1DeviceCallback>();
	List<OximetryDeviceCallback> _oxiDeviceCallbacks = new ArrayList<OximetryDeviceCallback>();
	List<FlowTimeDeviceCallback> _ftDeviceCallbacks = new ArrayList<FlowTimeDeviceCallback>();
	List<VcDeviceCallback> _vcDeviceCallbacks = new ArrayList<VcDeviceCallback>();
	List<EcgDeviceCallback> _ecgDeviceCallbacks = new ArrayList<EcgDeviceCallback>();
	/**
	 * Kept apart from the device callbacks; softwareUpdateProgress and the Nordic update manager
	 * report progress to these.
	 */
	List<DeviceUpdateCallback> _updateCallbacks = new ArrayList<DeviceUpdateCallback>();

	private final DeviceInfo _deviceInfo;
	private final String _softwareVersion;
	private final String _bluetoothVersion;
	private final String _modelNumber;

	/**
	 * Flow packets move the running volume by this amount divided by 1000, which gives the
	 * per-packet step in litres.
	 */
	private final int _volumeStep;
	/**
	 * 0 means "not read yet": getBatteryLevel only asks the device while the value is 0.
	 */
	private int _batteryLevel;
	/**
	 * Written by setDeviceStatus on the reply path; getDeviceStatus sets it to null first so that
	 * only a fresh reply ends its wait.
	 */
	private DeviceStatus _deviceStatus;
	/**
	 * Same pattern as the status field: getDeviceDate clears it, and setDeviceDate fills it in.
	 */
	private Date _deviceDate;

	TestType currentTestType() {
		return currentTestType;
	}

	/**
	 * True marks the next flow packet as the start of a new curve; test start, restart and
	 * PEF/FEV1 results set it, and the first dispatched flow packet clears it.
	 */
	boolean isFirstPackage;
	/**
	 * For PEF/FEV1, testStarted treats the first start after startTest as a start and every later
	 * one as a restart.
	 */
	boolean isFirstTest;

	/**
	 * The raw lists take every positive value from valid packets; the trusted lists take them only
	 * from the sixth consecutive valid packet on, and testStopped prefers the trusted lists when
	 * they are non-empty.
	 */
	private ArrayList<Integer> spO2values;
	private ArrayList<Integer> spO2TrustedValues;
	private ArrayList<Integer> heartRateValues;
	private ArrayList<Integer> heartRateTrustedValues;
	/**
	 * Whether timerTaskPPG has been scheduled; stopTimerPPG resets it so that the next curve
	 * packet schedules again.
	 */
	private boolean timerStarted = false;
	Timer timerPPG;
	TimerTask timerTaskPPG;
	/**
	 * Sliding window of filtered PPG samples, used only to work out the display range
	 * outMin..outMax.
	 */
	ArrayList<Double> lastValues;
	/**
	 * Queue of samples for display: curve packets add to it and a timer task removes its head, so
	 * it is used from two threads.
	 */
	List<Double> valuesToSend;

	private boolean timerFT_Started = false;
	Timer timerFT;
	TimerTask timerTaskFT;
	/**
	 * Each flow-time packet adds six flows; the FT timer removes one every 10 ms.
	 */
	ArrayList<Integer> valuesToSendFT;
	/**
	 * Advanced by 10 on every FT timer tick, even when the queue is empty, so it measures time
	 * since the timer started rather than the number of samples.
	 */
	private int ftMillisecondsElapsed = 0;

	/**
	 * Display bounds sent with every plethysmographic sample; they start at ±3000 and
	 * oximetryCurveUpdated widens or narrows them.
	 */
	private int outMax = 3000;
	private int outMin = -3000;
	/**
	 * Number of PPG curve packets in the current oximetry test: the first 30 send zeros, and
	 * packet 50 reschedules the timer.
	 */
	private int currPacket = 0;
	/**
	 * Set at packet 50 so that currPacket stops at 51 and the rescheduling branch runs only once.
	 */
	private boolean stopCount = false;

	FirFilter firFilter;

	/**
	 * Created by setResultsFvc_D0 and filled by the setResultsFvc_3x methods, so D0 must arrive
	 * before them; sendResultsFvc completes it and delivers it.
	 */
	private ResultsFvcPlus resultsFvcPlus;
	/**
	 * Volume-time samples in litres, in arrival order; sendResultsFvc places them 0.1 s apart.
	 */
	private ArrayList<Float> fvcPlusVolumeValues;
	/**
	 * Both high-resolution lists are created by getHighResolutionPoints, which must run before
	 * their setResultsHr_* points arrive.
	 */
	private ArrayList<Float> hrFvcPlusVolumeValues;
	private ArrayList<Float> hrFvcPlusFlowValues;
	/**
	 * Extrapolated volume from the first FVC result packet; it is null again at every Fvc start
	 * and is copied into the final results.
	 */
	private Integer currentVext_cL = null;

	/**
	 * Real-time FVC Plus flows in L/s with volume 0; setResultsFvc_31 rebuilds the volumes once
	 * FVC is known.
	 */
	List<FvPoint> fvCurve;

	/**
	 * Running volume in litres for the live FVC Plus curve; each packet adds or subtracts one
	 * volume step depending on the sign of the flow.
	 */
	private float currVolume;

	/**
	 * Feature activation code; null means unknown. In this class it is set only by an acknowledged
	 * change or by a not-supported reply to Cod_ON_BLE.
	 */
	Integer codProt2 = null;
	/**
	 * Passed with every activation request to DeviceManager.sendActivation.
	 */
	byte[] matrix = null;
	/**
	 * Three states: null while a reply is pending, true if the device accepted the activation,
	 * false if it rejected it.
	 */
	Boolean receivedAck = null;

	/**
	 * Delayed stopTest for FVC Plus, cancelled by the first positive flow, by stop, by a
	 * not-supported command or by disconnection.
	 */
	private AsyncUtil.BackgroundAsyncTask fvcPlusTimeoutTask;

	/**
	 * A new RealTimeTest is created by each startTest; its sendTestStopped runs when a test stops
	 * or FVC Plus results are sent.
	 */
	private RealTimeTest currentTest;
	TestType currentTestType;

	/**
	 * Set by the first VC volume packet, which schedules timerTaskVC.
	 */
	boolean vcTimerStarted;
	Timer timerVC;
	TimerTask timerTaskVC;
	/**
	 * Queue of VC volumes in centilitres, drained one per tick into vcVtPoints.
	 */
	ArrayList<Integer> vcVolumeValues = new ArrayList<Integer>();
	ArrayList<VtPoint> vcVtPoints;
	int vcTimeElapsed_ms = 0;

	/**
	 * Only identity fields, the first-test flags and the oximetry lists are set here; buffers, the
	 * FIR filter, timers and fvCurve are created later by startTest.
	 */
	Device(DeviceInfo deviceInfo, int volumeStep, String softwareVersion, String bluetoothVersion, String modelNumber) {
		_deviceInfo = deviceInfo;
		_volumeStep = volumeStep;
		_softwareVersion = softwareVersion;
		_bluetoothVersion = bluetoothVersion;
		_modelNumber = modelNumber;

		isFirstPackage = true;
		isFirstTest = true;

		spO2values = new ArrayList<>();
		spO2TrustedValues = new ArrayList<>();
		heartRateValues = new ArrayList<>();
		heartRateTrustedValues = new ArrayList<>();
	}

	/**
	 * @return spirometer info
	 */
	public DeviceInfo getDeviceInfo() {
		return _deviceInfo;
	}

	/**
	 * Returns battery level
	 *
	 * @param context
	 * @return battery level
	 */
	public int getBatteryLevel(Context context) {
		// Blocks the caller: while the cached level is 0 it requests a read and checks up to 11
		// times, 50 ms apart (about 550 ms). A non-zero value is returned without asking the
		// device again.
		Logger.logDevice("Asked battery level to device");
		if (_batteryLevel == 0) {
			DeviceManager.getInstance(context).readBatteryCharacteristic();
			int timeOut = 0;
			do {
				timeOut++;
				if (_batteryLevel > 0) break;
				waitMilliseconds(50);
			} while (timeOut <= 10);
			// On timeout the method still returns, with 0 or a negative level.
			if (_batteryLevel <= 0) {
				Logger.logDeviceError("Battery level timeout");
			}
		}
		Logger.logDevice("Returning battery level " + _batteryLevel);
		return _batteryLevel;
	}

	/**
	 * Starts the software update procedure for the selected device. To know the progress refers
	 * to those callbacks (deviceCallback.softwareUpdateProgress).
	 *
	 * @param activity the activity that starts this activity
	 * @param file     file with the new firmware version to load.
	 */
	public void startSoftwareUpdateProcedure(Activity activity, File file) {
		// Firmware family is chosen from the lower-cased file name and the model: a .bin
		// containing "smartone" for S1 or "spirobanksmart" for G1 is Gecko; a .zip containing
		// "smartoneoxi" for S2/S3 or "spirobankoxi" for G2/G3 is Nordic. For example
		// "smartoneoxi.zip" on an S3 goes to Nordic.
		Logger.logDevice("startSoftwareUpdateProcedure with file");

		String fileName = file.getName().toLowerCase();
		long fileLength = file.length();
		boolean isGeckoFW = fileName.endsWith(".bin");
		boolean isNordicFW = fileName.endsWith(".zip");
		// The compound assignment combines with the whole || expression, so the name and model
		// test must hold in addition to the extension.
		isGeckoFW &= (fileName.contains("smartone") && _modelNumber.equals("S1"))
				|| (fileName.contains("spirobanksmart") && _modelNumber.equals("G1"));
		isNordicFW &= (fileName.contains("smartoneoxi") && (_modelNumber.equals("S2") || _modelNumber.equals("S3")))
				|| (fileName.contains("spirobankoxi") && (_modelNumber.equals("G2") || _modelNumber.equals("G3")));
		// Any other name or model combination throws before any data is read or sent.
		if (!isGeckoFW && !isNordicFW) {
			throw new IllegalArgumentException("File not valid for the connected device");
		}

		if (isGeckoFW) {
			// The whole file is read into one array, whose size is an int, so longer files are
			// refused.
			if (fileLength > Integer.MAX_VALUE) {
				throw new IllegalArgumentException("Invalid file: file is too big");
			} else {
				byte[] updateData = new byte[(int) fileLength];

				try (FileInputStream fileReader = new FileInputStream(file)) {
					fileReader.read(updateData);
				} catch (Exception ex) {
					ex.printStackTrace();
					// A read failure is reported to the update listeners instead of being thrown,
					// and no update starts.
					softwareUpdateProgress(0, UpdateStatus.UpdateError, "Invalid file: file could not be read");
					return;
				}

				// The byte-array overload then sends it to the Gecko path, based on the S1/G1
				// model number.
				startSoftwareUpdateProcedure(activity, updateData);
			}
		} else {
			// Nordic updates receive the File itself, together with the Bluetooth device and both
			// kinds of listener.
			NordicDeviceManager.getInstance()
					.startNordicUpdate(
							DeviceManager.getInstance(activity).getBluetoothRemoteDevice(),
							activity,
							file,
							_deviceCallback,
							_updateCallbacks);
		}
	}

	/**
	 * Starts the software update procedure for the selected device. To know the progress refers
	 * to those callbacks (deviceCallback.softwareUpdateProgress).
	 *
	 * @param activity the activity that starts this activity
	 * @param updateData   array of byte with the new firmware version to load.
	 */
	public void startSoftwareUpdateProcedure(Activity activity, byte[] updateData) {
		Logger.logDevice("startSoftwareUpdateProcedure with byte array");

		// This overload picks the path from the model alone: G1 and S1 go to DeviceManager and
		// every other model goes to the Nordic manager, without checking file names.
		if (_modelNumber.equals("G1") || _modelNumber.equals("S1")) {
			// Gecko
			DeviceManager.getInstance(activity).startSoftwareUpdateProcedure(updateData);
		} else {
			// Nordic
			NordicDeviceManager.getInstance()
					.startNordicUpdate(
							DeviceManager.getInstance(activity).getBluetoothRemoteDevice(),
							activity,
							updateData,
							_deviceCallback,
							_updateCallbacks);
		}
	}

	/**
	 * Called from the reply path; any positive value ends the polling in getBatteryLevel.
	 */
	void setBatteryLevel(int batteryLevel) {
		Logger.logDevice("setBatteryLevel: " + batteryLevel);
		_batteryLevel = batteryLevel;
	}

	/**
	 * @return the most recently known connected model status
	 */
	public DeviceStatus getLastDeviceStatus() {
		// Returns the cached status without a request; it is null before the first reply and right
		// after a getDeviceStatus that timed out.
		Logger.logDevice("Returning last device status of connected device");
		return _deviceStatus;
	}

	/**
	 * Returns for the latest available data the current status of the device.
	 * If no status is received in time this method returns null.
	 *
	 * @param context
	 * @return status of the device, as DeviceStatus or CardionicaDeviceStatus
	 */
	public DeviceStatus getDeviceStatus(Context context) {
		Logger.logDevice("Asked device status to device");
		// Clearing first makes the loop wait for a new reply instead of returning an older status.
		_deviceStatus = null;
		DeviceManager.getInstance(context).readDeviceStatusCharacteristic();

		int timeOut = 0;
		// The check comes before each 50 ms wait, and the loop stops after the 11th wait (about
		// 550 ms); on timeout it returns null.
		while (true) {
			timeOut++;

			// return status
			if (_deviceStatus != null) break;

			// wait
			waitMilliseconds(50);

			// exit of loop
			if (timeOut > 10) {
				Logger.logDeviceError("Device status timeout");
				break;
			}
		}

		Logger.logDevice("Returning device status");
		DeviceStatus currentStatus = _deviceStatus;

		// For a Cardionica status with invalid data, a hardware-fault reset is sent between short
		// pauses; the status read before the reset is what gets returned.
		if (currentStatus instanceof CardionicaDeviceStatus) {
			// CardionicaDeviceStatus
			CardionicaDeviceStatus cardionicaDeviceStatus = (CardionicaDeviceStatus) _deviceStatus;

			// If data channel is invalid, clear the HARDWARE FAULT
			if (cardionicaDeviceStatus.isInvalidData) {
				waitMilliseconds(50);
				DeviceManager.getInstance(context).sendCommand(DeviceManager.Command.Cod_AZZERA_HARDWARE_FAULT);
				waitMilliseconds(150);
			}
		}

		return currentStatus;
	}

	/**
	 * The field is stored on the calling thread before posting, so a getDeviceStatus waiting on
	 * another thread sees it without the main thread; only the generic callback list is notified.
	 */
	void setDeviceStatus(final DeviceStatus deviceStatus) {
		Logger.logDevice("setDeviceStatus");
		_deviceStatus = deviceStatus;
		AsyncUtil.doOnMainThread(new AsyncUtil.Block() {
			@Override
			public void execute() {
				for (MirDeviceCallback deviceCallback : _deviceCallbacks) {
					deviceCallback.deviceStatusUpdated(deviceStatus);
				}
			}
		});
	}

	/**
	 * @param context
	 * @return the date stored in the device
	 */
	public Date getDeviceDate(Context context) {
		// The date is requested with Cod_ON_BLE and arrives through setDeviceDate; the same
		// 11-check, 50 ms polling applies, and the result is null on timeout.
		Logger.logDevice("Asked device date to device");
		_deviceDate = null;
		DeviceManager.getInstance(context).sendCommand(DeviceManager.Command.Cod_ON_BLE);
		int timeOut = 0;
		while (true) {
			timeOut++;

			// return date
			if (_deviceDate != null) break;

			// wait
			waitMilliseconds(50);

			// exit of loop
			if (timeOut > 10) {
				Logger.logDeviceError("Device date timeout");
				break;
			}
		}

		Logger.logDevice("Returning device date " + _deviceDate);
		return _deviceDate;
	}

	void setDeviceDate(Date deviceDate) {
		Logger.logDevice("setDeviceDate: " + deviceDate);
		_deviceDate = deviceDate;
	}

	/**
	 * Mutators for DeviceCallback field.
	 *
	 * @param deviceCallback object that implements DeviceCallback interface.
	 */
	@Deprecated
	public void setDeviceCallback(DeviceCallback deviceCallback) {
		_deviceCallback = deviceCallback;
	}

	/**
	 * Also adds the callback to the first typed list whose interface it implements, checked in the
	 * order Fvc, Oxi, PefFev1, FlowTime, Vc, Ecg. Duplicates are not checked, so adding a callback
	 * twice gives two notifications.
	 */
	public void addDeviceCallback(MirDeviceCallback deviceCallback) {
		_deviceCallbacks.add(deviceCallback);
		if (deviceCallback instanceof FvcDeviceCallback) {
			_fvcDeviceCallbacks.add((FvcDeviceCallback)deviceCallback);
		} else if (deviceCallback instanceof OximetryDeviceCallback) {
			_oxiDeviceCallbacks.add((OximetryDeviceCallback)deviceCallback);
		} else if (deviceCallback instanceof PefFev1DeviceCallback) {
			_pefFev1DeviceCallbacks.add((PefFev1DeviceCallback) deviceCallback);
		} else if (deviceCallback instanceof FlowTimeDeviceCallback) {
			_ftDeviceCallbacks.add((FlowTimeDeviceCallback)deviceCallback);
		} else if (deviceCallback instanceof VcDeviceCallback) {
			_vcDeviceCallbacks.add((VcDeviceCallback)deviceCallback);
		} else if (deviceCallback instanceof EcgDeviceCallback) {
			_ecgDeviceCallbacks.add((EcgDeviceCallback)deviceCallback);
		}
	}

	public void addDeviceUpdateCallback(DeviceUpdateCallback deviceUpdateCallback) {
		_updateCallbacks.add(deviceUpdateCallback);
	}

	/**
	 * List.remove removes only the first occurrence of the callback.
	 */
	public void removeDeviceUpdateCallback(DeviceUpdateCallback deviceUpdateCallback) {
		_updateCallbacks.remove(deviceUpdateCallback);
	}

	/**
	 * Removes from every list, because the type check made when adding is not repeated here.
	 */
	public void removeDeviceCallback(MirDeviceCallback deviceCallback) {
		_deviceCallbacks.remove(deviceCallback);
		_fvcDeviceCallbacks.remove(deviceCallback);
		_oxiDeviceCallbacks.remove(deviceCallback);
		_pefFev1DeviceCallbacks.remove(deviceCallback);
		_ftDeviceCallbacks.remove(deviceCallback);
		_vcDeviceCallbacks.remove(deviceCallback);
		_ecgDeviceCallbacks.remove(deviceCallback);
	}

	/**
	 * @return volume step
	 */
	public int getVolumeStep() {
		return _volumeStep;
	}

	/**
	 * @return return software version
	 */
	public String getSoftwareVersion() {
		return _softwareVersion;
	}

	/**
	 * @return return bluetooth version
	 */
	public String getBluetoothVersion() {
		return _bluetoothVersion;
	}

	/**
	 * @return return MODEL NUMBER characteristic (S1, G1, S2, G2, S3, G3...)
	 */
	public String getModelNumber() {
		return _modelNumber;
	}

	/**
	 * isFirstPackage is read and then cleared inside the posted block, so the flag the callbacks
	 * see depends on when the main thread runs the block.
	 */
	void flowUpdated(final float flow) {
		Logger.logDevice("flowUpdated: " + flow);
		AsyncUtil.doOnMainThread(new Block() {
			@Override
			public void execute() {
				if (_deviceCallback != null) {
					_deviceCallback.flowUpdated(Device.this, flow, _volumeStep, isFirstPackage);
				}

				for (FvcDeviceCallback fvcDeviceCallback : _fvcDeviceCallbacks) {
					fvcDeviceCallback.flowUpdated(Device.this, flow, _volumeStep, isFirstPackage);
				}

				for (PefFev1DeviceCallback pefFev1DeviceCallback : _pefFev1DeviceCallbacks) {
					pefFev1DeviceCallback.flowUpdated(Device.this, flow, _volumeStep, isFirstPackage);
				}

				isFirstPackage = false;
			}
		});
	}

	/**
	 * Consecutive valid oximetry packets since the last invalid one; startTest resets it for each
	 * oximetry test.
	 */
	private int validDataPacketsCount = 0;

	/**
	 * This method is used as a filter for higher quality signal value
	 *
	 * @param signal    signal strength from Oximeter sensor.
	 * @param spO2      calculated spO2 value.
	 * @param heartRate calculated heart rate value.
	 * @param warning   warnings type.
	 */
	void oximetryValuesUpdated(final int signal, final int spO2, final int heartRate,
							   final OximetryWarnings warning, final boolean validData) {
		Logger.logDevice("oximetryValuesUpdated: signal " + signal + ", spO2: " + spO2 + ", heartRate " + heartRate + ", warning " + warning + ", validData " + validData);
		// Example: five valid packets go only to the raw lists; from the sixth consecutive valid
		// one, values also go to the trusted lists, and an invalid packet starts the count again
		// from 0.
		if (validData) {
			if (spO2 > 0) {
				spO2values.add(spO2);
			}
			if (heartRate > 0) {
				heartRateValues.add(heartRate);
			}
			validDataPacketsCount++;
			if (validDataPacketsCount >= 6) {
				if (spO2 > 0) {
					spO2TrustedValues.add(spO2);
				}
				if (heartRate > 0) {
					heartRateTrustedValues.add(heartRate);
				}
			}
		} else {
			validDataPacketsCount = 0;
		}
		AsyncUtil.doOnMainThread(new Block() {
			@Override
			public void execute() {
				if (_deviceCallback != null) {
					_deviceCallback.oximetryValuesUpdated(signal, spO2, heartRate, warning, validData);
				}
				for (OximetryDeviceCallback oximetryDeviceCallback : _oxiDeviceCallbacks) {
					oximetryDeviceCallback.oximetryValuesUpdated(signal, spO2, heartRate, warning, validData);
				}
			}
		});
	}

	/**
	 * Each packet gives five raw PPG samples. Each is filtered, added to the range window and
	 * queued for display, but zeros are queued instead while currPacket is 30 or less.
	 */
	void oximetryCurveUpdated(final int[] ppmSignal, final int timeStamp) {
		Logger.logDevice("oximetryCurveUpdated: ppmSignal " + Arrays.toString(ppmSignal) + ", timeStamp: " + timeStamp);

		if (!stopCount) {
			currPacket++;
		}

		// Only ppmSignal[0..4] are read, so the array must hold at least five samples.
		for (int i = 0; i < 5; i++) {
			double resultFilter = firFilter.getOutputSample(ppmSignal[i]);
			lastValues.add(resultFilter);
			if (currPacket <= 30) {
				resultFilter = 0;
			}
			valuesToSend.add(resultFilter);
		}

		// The range is recomputed once per 10 window samples (every two packets). max starts at 0
		// and min at 67000, and the margin is 30% of the span: max 1000 and min 200 give a margin
		// of 240, so outMax 1240 and outMin -40.
		if (lastValues.size() % 10 == 0) {
			double max = 0;
			for (double value : lastValues) {
				if (value > max) {
					max = value;
				}
			}
			double min = 67000;
			for (double value : lastValues) {
				if (value < min) {
					min = value;
				}
			}

			int deltaPerc = (int) ((max - min) * 0.3);
			// During the first 10 packets the bounds follow every window. After that they widen
			// when a new extreme passes a bound, or narrow when the extreme falls more than one
			// margin inside it: outMax 1240 with max 900 and margin 200 gives 900 < 1040, so
			// outMax becomes 1100.
			if (currPacket < 10) {
				outMax = (int) (max + deltaPerc);
				outMin = (int) (min - deltaPerc);
			} else {
				if (max > outMax) {
					outMax = (int) (max + deltaPerc);
				}
				if (max < (outMax - deltaPerc))// se discosto troppo dal max
				{
					outMax = (int) (max + deltaPerc);
				}

				if (min < outMin) {
					outMin = (int) (min - deltaPerc);
				}
				if (min > (outMin + deltaPerc))// se discosto troppo dal min
				{
					outMin = (int) (min - deltaPerc);
				}
			}

			// Removing the 10 oldest samples once there are 150 keeps the window at about 140 to
			// 150 samples.
			if (lastValues.size() >= 150) {
				for (int i = 0; i < 10; i++) {
					lastValues.remove(0);
				}
			}
		}
		// The first curve packet of a test starts showing samples every 19 ms.
		if (!timerStarted) {
			timerPPG.scheduleAtFixedRate(timerTaskPPG, 0, 19);
			stopCount = false;
			timerStarted = true;
		}

		// At packet 50 the timer is replaced by one whose period is timeStamp / 50 ms (1000 gives
		// 20 ms). A timeStamp under 50 gives a period of 0, which java.util.Timer rejects.
		if (currPacket == 50) {
			stopCount = true;
			currPacket++;

			if (timerPPG != null) {
				timerPPG.purge();
				timerPPG.cancel();
				timerPPG = null;
			}
			// Each tick sends the head of the queue with the bounds as they are at that tick, then
			// removes the head.
			timerTaskPPG = new TimerTask() {
				@Override
				public void run() {
					if (valuesToSend.size() == 0)
						return;

					if (valuesToSend.get(0) != null) {
						final double valueToSend = valuesToSend.get(0);
						final int outMinToSend = outMin;
						final int outMaxToSend = outMax;
						AsyncUtil.doOnMainThread(new Block() {
							@Override
							public void execute() {
								if (_deviceCallback != null) {
									_deviceCallback.oximetryPlethysmographicValuesUpdated(valueToSend, outMinToSend, outMaxToSend);
								}
								for (OximetryDeviceCallback oximetryDeviceCallback : _oxiDeviceCallbacks) {
									oximetryDeviceCallback.oximetryPlethysmographicValuesUpdated(valueToSend, outMinToSend, outMaxToSend);
								}
							}
						});
					}
					valuesToSend.remove(0);
				}
			};
			timerPPG = new Timer();
			timerPPG.scheduleAtFixedRate(timerTaskPPG, 0, timeStamp / 50);
		}
	}

	/**
	 * ECG events are forwarded only to the ECG callback list, never to the legacy callback.
	 */
	void ecgTestShouldBeStarted() {
		AsyncUtil.doOnMainThread(new Block() {
			@Override
			public void execute() {
				for (EcgDeviceCallback ecgDeviceCallback : _ecgDeviceCallbacks) {
					ecgDeviceCallback.ecgTestShouldBeStarted();
				}
			}
		});
	}

	void ecgInfoUpdated(final PacketInfoEcg info) {
		AsyncUtil.doOnMainThread(new Block() {
			@Override
			public void execute() {
				for (EcgDeviceCallback ecgDeviceCallback : _ecgDeviceCallbacks) {
					ecgDeviceCallback.ecgInfoUpdated(info);
				}
			}
		});
	}

	void ecgValuesUpdated(final List<Integer> values) {
		AsyncUtil.doOnMainThread(new Block() {
			@Override
			public void execute() {
				for (EcgDeviceCallback ecgDeviceCallback : _ecgDeviceCallbacks) {
					ecgDeviceCallback.ecgValuesUpdated(values);
				}
			}
		});
	}

	void ecgResultsProgress(final float progress) {
		AsyncUtil.doOnMainThread(new Block() {
			@Override
			public void execute() {
				for (EcgDeviceCallback ecgDeviceCallback : _ecgDeviceCallbacks) {
					ecgDeviceCallback.ecgResultsProgress(progress);
				}
			}
		});
	}

	/**
	 * Delivery is passed as a block, so callbacks may receive the results only after packet
	 * recovery has finished.
	 */
	void ecgResultsUpdated(final ResultsEcg results) {

		ecgHandleCorruptedPacketsIfNeeded(results, new Block() {
			@Override
			public void execute() {

				AsyncUtil.doOnMainThread(new Block() {
					@Override
					public void execute() {
						for (EcgDeviceCallback ecgDeviceCallback : _ecgDeviceCallbacks) {
							ecgDeviceCallback.ecgResultsUpdated(results);
						}
					}
				});
			}
		});
	}

	/**
	 * The list is cleared after every callback has run, so a callback that keeps it must copy it.
	 */
	void ecgResultsListUpdated(final ArrayList<ResultsEcg> results) {
		AsyncUtil.doOnMainThread(new Block() {
			@Override
			public void execute() {
				for (EcgDeviceCallback ecgDeviceCallback : _ecgDeviceCallbacks) {
					ecgDeviceCallback.ecgResultsListUpdated(results);
				}
				results.clear();
			}
		});
	}

	/**
	 * Set only when a recovery starts; ecgRecoverPacketReceived forwards incoming packets to it.
	 */
	private CardionicaPacketsRecovery mCardionicaPacketsRecovery;

	/**
	 * If recovery is possible, the recovery object takes the block and starts; otherwise the block
	 * runs right away. A null block is skipped.
	 */
	private void ecgHandleCorruptedPacketsIfNeeded(ResultsEcg results, Block block) {

		if (CardionicaPacketsRecovery.canRecoverPackets(results)) {
			mCardionicaPacketsRecovery = new CardionicaPacketsRecovery(results, block);
			mCardionicaPacketsRecovery.start();
			return;
		}

		if(block != null) {
			block.execute();
		}
	}

	/**
	 * Expects that a recovery has already been started by ecgHandleCorruptedPacketsIfNeeded.
	 */
	void ecgRecoverPacketReceived(byte[] bytes) {
		mCardionicaPacketsRecovery.progress(bytes);
	}

	/**
	 * The first packet starts the 10 ms drain timer that startTest prepared; flows[0..5] are
	 * queued, so each packet must carry at least six values.
	 */
	void flowFT_MonitorUpdated(final int[] flows) {
		Logger.logDevice("flowFT_MonitorUpdated: flows " + Arrays.toString(flows));

		if (!timerFT_Started) {
			timerFT.scheduleAtFixedRate(timerTaskFT, 0, 10);
			timerFT_Started = true;
		}

		for (int i = 0; i < 6; i++) {
			valuesToSendFT.add(flows[i]);
		}
	}

	/**
	 * Resetting the flag makes the next flow packet start a new curve for the next blow.
	 */
	void resultsUpdated(final ResultsPefFev1 resultsPefFev1) {
		Logger.logDevice("resultsUpdated ResultsPefFev1: PEF " + resultsPefFev1.getPef_cLs() + ", FEV1 " + resultsPefFev1.getFev1_cL());

		isFirstPackage = true;
		AsyncUtil.doOnMainThread(new AsyncUtil.Block() {
			@Override
			public void execute() {
				if (_deviceCallback != null) {
					_deviceCallback.resultsUpdated(resultsPefFev1);
				}
				for (PefFev1DeviceCallback pefFev1DeviceCallback : _pefFev1DeviceCallbacks) {
					pefFev1DeviceCallback.resultsUpdated(resultsPefFev1);
				}
			}
		});
	}

	/**
	 * Kept until the final packet so that it can be copied into ResultsFvc.
	 */
	void onFvcResultsFirstPacketReceived(final int vext_cL) {
		Logger.logDevice("onFvcResultsFirstPacketReceived");
		currentVext_cL = vext_cL;
	}

	/**
	 * Receives results of the FVC test.
	 *
	 * @param resultsFvc object that holds results.
	 */
	void onFvcResultsFinalPacketReceived(final ResultsFvc resultsFvc) {
		Logger.logDevice("onFvcResultsFinalPacketReceived");
		// If no first packet arrived since the Fvc start, the value copied is null.
		resultsFvc.setVext_cL(currentVext_cL);

		AsyncUtil.doOnMainThread(() -> {
			if (_deviceCallback != null) {
				_deviceCallback.resultsUpdated(resultsFvc);
			}
			for (FvcDeviceCallback fvcDeviceCallback : _fvcDeviceCallbacks) {
				fvcDeviceCallback.resultsUpdated(resultsFvc);
			}
		});
	}

	/**
	 * Protocol 4 below 3.6 raises a restart for any test type; protocols 1, 2 and 5 below 2.8 do
	 * so only for PEF/FEV1. Because the protocols differ, at most one branch runs, and other
	 * devices get nothing from here.
	 */
	void testRestarted() {
		Logger.logDevice("testRestarted");

		if (getDeviceInfo().getProtocol().equals("4") && VersionUtility.isVersionLower(_softwareVersion, "3.6")) {
			// Protocol 4 with old software version
			raiseTestRestartedAfterDelay();
		}

		if ((getDeviceInfo().getProtocol().equals("5") || getDeviceInfo().getProtocol().equals("1") || getDeviceInfo().getProtocol().equals("2")) && VersionUtility.isVersionLower(_softwareVersion, "2.8") && currentTestType == TestType.PefFev1) {
			// Protocol 1, 2 or 5 with old software version and repeated test
			raiseTestRestartedAfterDelay();
		}
	}

	void testStarted() {
		Logger.logDevice("testStarted");

		// For PEF/FEV1, the first start after startTest is reported as testStarted to all generic
		// callbacks, and later ones as testRestarted to the PEF/FEV1 callbacks only.
		isFirstPackage = true;

        // If this is a PEF FEV1 test handle testStarted and testRestarted accordingly as for old protocols
        if (currentTestType == TestType.PefFev1) {

            if (isFirstTest) {

                isFirstTest = false;

                AsyncUtil.doOnMainThread(() -> {
                    if (_deviceCallback != null) {
                        _deviceCallback.testStarted(Device.this);
                    }
                    for (MirDeviceCallback deviceCallback : _deviceCallbacks) {
                        deviceCallback.testStarted(Device.this);
                    }
                });

            } else {

                AsyncUtil.doOnMainThread(() -> {

                    // The flag is set again on the main thread so that it is still true when the
                    // next flow block is handled there.
                    isFirstPackage = true;

                    if (_deviceCallback != null) {
                        _deviceCallback.testRestarted(Device.this);
                    }
                    for (PefFev1DeviceCallback pefFev1DeviceCallback : _pefFev1DeviceCallbacks) {
                        pefFev1DeviceCallback.testRestarted(Device.this);
                    }
                });
            }

        } else {

            AsyncUtil.doOnMainThread(() -> {

                if (_deviceCallback != null) {
                    _deviceCallback.testStarted(Device.this);
                }
                for (MirDeviceCallback deviceCallback : _deviceCallbacks) {
                    deviceCallback.testStarted(Device.this);
                }
            });
        }
    }

    void testStopped() {
        Logger.logDevice("testStopped");
        // Oximetry: the display timer stops, and a summary is built only if any raw SpO2 was
        // collected; for each quantity the trusted values are used when there are any.
        if (currentTestType == TestType.Oxi) {
            stopTimerPPG();

            if (!spO2values.isEmpty()) {
                final float spO2Mean = MathUtility.calculateMean(spO2TrustedValues.isEmpty() ?
                        spO2values : spO2TrustedValues);
                final int spO2Max = MathUtility.getMax(spO2TrustedValues.isEmpty() ?
                        spO2values : spO2TrustedValues);
                final int spO2Min = MathUtility.getMin(spO2TrustedValues.isEmpty() ?
                        spO2values : spO2TrustedValues);
                final float heartRateMean = MathUtility.calculateMean(heartRateTrustedValues.isEmpty() ?
                        heartRateValues : heartRateTrustedValues);
                final int heartRateMax = MathUtility.getMax(heartRateTrustedValues.isEmpty() ?
                        heartRateValues : heartRateTrustedValues);
                final int heartRateMin = MathUtility.getMin(heartRateTrustedValues.isEmpty() ?
                        heartRateValues : heartRateTrustedValues);

                // The lists are cleared before posting; the statistics are already held in final
                // locals.
                spO2values.clear();
                spO2TrustedValues.clear();
                heartRateValues.clear();
                heartRateTrustedValues.clear();

                AsyncUtil.doOnMainThread(() -> {
                    ResultsOxy resultsOxy = new ResultsOxy(spO2Mean, spO2Max, spO2Min,
                            heartRateMean, heartRateMax, heartRateMin);

                    if (_deviceCallback != null) {
                        _deviceCallback.resultsUpdated(resultsOxy);
                    }
                    for (OximetryDeviceCallback oximetryDeviceCallback : _oxiDeviceCallbacks) {
                        oximetryDeviceCallback.resultsUpdated(resultsOxy);
                    }
                });
            }
        } else if (currentTestType == TestType.Vc) {
            stopVcTimer();
        }

        // After the type-specific clean-up, the current RealTimeTest is told that the test
        // stopped, whatever its type.
        if (currentTest != null) {
            currentTest.sendTestStopped();
        }
    }

    void commandNotSupported() {
        Logger.logDeviceError("commandNotSupported");
        // What happens depends on which command the device refused.
        switch (DeviceManager.currentCommand) {
            case Cod_ON_BLE:
                Logger.logDevice("Current command is COD_ON_BLE: setting codProt2 to 0xFFFF");
                // Filled in only when unknown, so that getEnabledStatus stops reporting
                // REQUEST_TIMED_OUT and the feature-status polling ends.
                if (codProt2 == null || matrix == null) {
                    codProt2 = 0xFFFF;
                    matrix = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
                }
                break;
            case Cod_SET_PROT2:
                Logger.logDevice("Current command is Cod_SET_PROT2: setting receivedAck to false");
                // A false ack ends the wait in changeDeviceFeatures with FAILURE instead of a
                // timeout.
                receivedAck = false;
                break;
            case Cod_TEST_FVC_PLUS:
                // A refused FVC Plus start drops the current test and its delayed stop.
                currentTest = null;
                stopFvcPlusTimeoutTask();
                break;
        }

        AsyncUtil.doOnMainThread(() -> {
            if (_deviceCallback != null) {
                _deviceCallback.lastCommandNotSupported();
            }
            for (MirDeviceCallback deviceCallback : _deviceCallbacks) {
                deviceCallback.lastCommandNotSupported();
            }
        });
    }

    /**
     * Starts a new FVC Plus result and volume list, then drops the first fvStartPointer real-time
     * points from fvCurve, e.g. 3 removes the three oldest. Too few points, or no curve, raise an
     * exception that the empty catch swallows.
     */
    void setResultsFvc_D0(final int temp, final int stepVol, final int ampliFlow,
                          final int quality, final int fvStartPointer) {
        Logger.logDevice("setResultsFvc_D0 - temp " + temp + " - stepVol " + stepVol +
                " - ampliFlow " + ampliFlow + " - quality " + quality + " fvStartPointer " +
                fvStartPointer);

        resultsFvcPlus = new ResultsFvcPlus(getDeviceInfo());
        fvcPlusVolumeValues = new ArrayList<>();

        resultsFvcPlus.setTempCelsius(temp);
        resultsFvcPlus.setQualityCode(quality);

        try {
            for (int i = 0; i < fvStartPointer; i++) {
                fvCurve.remove(0);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sets global results flow - volume.
     *
     * @param fvc
     * @param fev1
     * @param pef
     * @param fef75
     * @param fef2575
     * @param fet
     */
    void setResultsFvc_31(final int fvc, final int fev1, final int pef, final int fef75,
                          final int fef2575, final int fet) {

        Logger.logDevice("setResultsFvc_31");

        // Each value arrives in hundredths of its unit; fvc 452 becomes 4.52 L.
        resultsFvcPlus.setFvc_L(fvc / 100F);
        resultsFvcPlus.setFev1_L(fev1 / 100F);
        resultsFvcPlus.setPef_Ls(pef / 100F);
        resultsFvcPlus.setFef75_Ls(fef75 / 100F);
        resultsFvcPlus.setFef2575_Ls(fef2575 / 100F);
        resultsFvcPlus.setFet_s(fet / 100F);

        // numPoints counts curve points up to, but not including, the first positive flow after
        // any negative one. Flows 2, 3, 1, -1, -2, 0.5 give numPoints 5.
        int numPoints = 0;
        boolean foundIns = false;
        for (FvPoint p : fvCurve) {
            if (p.getFlow_Ls() < 0)
                foundIns = true;
            if (foundIns && p.getFlow_Ls() > 0)
                break;
            numPoints++;
        }
        // In that example, 3 of the 5 points have flow ≥ 0, so each step is FVC / 3.
        int numExpPoints = 0;
        for (int i = 0; i < numPoints; i++) {
            if (fvCurve.get(i).getFlow_Ls() >= 0)
                numExpPoints++;
        }

        // The step is a float division, so zero expiratory points give an infinite or NaN step
        // rather than an exception. With FVC 3 the example volumes become 1, 2, 3, 2, 1.
        float currVolume = 0, currStep = resultsFvcPlus.getFvc_L() / numExpPoints;
        // The rebuilt curve always begins at the origin.
        resultsFvcPlus.getFvPoints().add(new FvPoint(0, 0));
        for (int i = 0; i < numPoints; i++) {
            if (fvCurve.get(i).getFlow_Ls() >= 0)
                currVolume += currStep;
            else
                currVolume -= currStep;
            resultsFvcPlus.getFvPoints().add(new FvPoint(fvCurve.get(i).getFlow_Ls(), currVolume));
        }
    }

    /**
     * Sets global results percentage values.
     *
     * @param fev1perc
     * @param fev6
     * @param fev6perc
     * @param fev6_fvc
     * @param fef25
     * @param fef50
     */
    void setResultsFvc_32(final int fev1perc, final int fev6, final int fev6perc,
                          final int fev6_fvc, final int fef25, final int fef50) {

        Logger.logDevice("setResultsFvc_32");

        // Percentages arrive in tenths (823 becomes 82.3) and volumes and flows in hundredths;
        // sendResultsFvc later overwrites several of these percentages with values computed from
        // the volumes.
        resultsFvcPlus.setFev1perc(fev1perc / 10F);
        resultsFvcPlus.setFev6_L(fev6 / 100F);
        resultsFvcPlus.setFev6perc(fev6perc / 10F);
        resultsFvcPlus.setFev6_fvc(fev6_fvc / 100F);
        resultsFvcPlus.setFef25_Ls(fef25 / 100F);
        resultsFvcPlus.setFef50_Ls(fef50 / 100F);
    }

    /**
     * Sets global results inspiratory values.
     *
     * @param vext
     * @param fivc
     * @param fiv1
     * @param fiv1perc
     * @param pif
     * @param fev3
     */
    void setResultsFvc_33(final int vext, final int fivc, final int fiv1, final int fiv1perc,
                          final int pif, final int fev3) {

        Logger.logDevice("setResultsFvc_33");

        // Vext arrives in thousandths of a litre, unlike the other volumes, which are in
        // hundredths.
        resultsFvcPlus.setVext_L(vext / 1000F);
        resultsFvcPlus.setFivc_L(fivc / 100F);
        resultsFvcPlus.setFiv1_L(fiv1 / 100F);
        resultsFvcPlus.setFiv1perc(fiv1perc / 10F);
        resultsFvcPlus.setPif_Ls(pif / 100F);
        resultsFvcPlus.setFev3_L(fev3 / 100F);
    }

    /**
     * Sets global results volumetric values.
     *
     * @param fev3perc
     * @param timeToPef
     * @param fev05
     * @param fev05perc
     * @param fev075
     * @param fev075perc
     */
    void setResultsFvc_34(final int fev3perc, final int timeToPef, final int fev05,
                          final int fev05perc, final int fev075, final int fev075perc) {

        Logger.logDevice("setResultsFvc_34");

        resultsFvcPlus.setFev3perc(fev3perc / 10F);
        // Time to PEF arrives in milliseconds.
        resultsFvcPlus.setTimeToPef_s(timeToPef / 1000F);
        resultsFvcPlus.setFev05_L(fev05 / 100F);
        resultsFvcPlus.setFev05perc(fev05perc / 10F);
        resultsFvcPlus.setFev075_L(fev075 / 100F);
        resultsFvcPlus.setFev075perc(fev075perc / 10F);
    }

    void setResultsFvc_35(final int fev2, final int fev2perc, final int fef7585, final int fif25,
                          final int fif50, final int fif75) {

        Logger.logDevice("setResultsFvc_35");

        resultsFvcPlus.setFev2_L(fev2 / 100F);
        resultsFvcPlus.setFev2perc(fev2perc / 10F);
        resultsFvcPlus.setFef7585_Ls(fef7585 / 100F);
        resultsFvcPlus.setFif25_Ls(fif25 / 100F);
        resultsFvcPlus.setFif50_Ls(fif50 / 100F);
        resultsFvcPlus.setFif75_Ls(fif75 / 100F);
    }

    void setResultsFvc_36(final int hesitationTime) {

        Logger.logDevice("setResultsFvc_36");

        // Hesitation time arrives in milliseconds.
        resultsFvcPlus.setHesitationTime_s(hesitationTime / 1000F);
    }

    /**
     * This methos is used for adding lung volumes to an auxiliary ArrayList
     *
     * @param volume according to FVC Plus versions
     */
    void setResultsFvc_VtPoint(int volume) {
        Logger.logDevice("setResultsFvc_VtPoint - volume " + volume);
        // Centilitres are converted to litres.
        this.fvcPlusVolumeValues.add(volume / 100f);
    }

    /**
     * High-resolution volumes and flows are stored in separate lists and later paired by index.
     */
    void setResultsHr_VtPoint(int volume) {
        Logger.logDevice("setResultsHr_VtPoint - volume " + volume);
        this.hrFvcPlusVolumeValues.add(volume / 100f);
    }

    void setResultsHr_FtPoint(int flow) {
        Logger.logDevice("setResultsHr_FtPoint - volume " + flow);
        this.hrFvcPlusFlowValues.add(flow / 100f);
    }

    /**
     * Flow i is paired with volume i at time (i + 1) × 10 ms after an origin point; unpaired extra
     * values are dropped. A single (0, 0) pair gives an empty list, and two empty lists give just
     * the origin.
     */
    void setHighResolutionFvcPlusCurvePointsUpdated() {

        Logger.logDevice("setHighResolutionFvcPlusCurvePointsUpdated");
        ArrayList<HrCurvePoint> resultList = new ArrayList<>();

        int numOfPoints = Math.min(this.hrFvcPlusVolumeValues.size(), this.hrFvcPlusFlowValues.size());
        if (!(numOfPoints == 1 && this.hrFvcPlusFlowValues.get(0) == 0 && this.hrFvcPlusVolumeValues.get(0) == 0)) {
            resultList.add(new HrCurvePoint(0, 0, 0));
            for (int i = 0; i < numOfPoints; i++) {
                resultList.add(new HrCurvePoint(
                        this.hrFvcPlusFlowValues.get(i),
                        this.hrFvcPlusVolumeValues.get(i),
                        (i + 1) * 0.01f));
            }
        }

        AsyncUtil.doOnMainThread(new Block() {
            @Override
            public void execute() {
                for (FvcDeviceCallback fvcDeviceCallback : _fvcDeviceCallbacks) {
                    fvcDeviceCallback.highResolutionFvcPlusCurvePointsUpdated(resultList);
                }
            }
        });
    }

    /**
     * Method used to send results to DeviceCallback.
     */
    void sendResultsFvc() {
        // The ratios are recomputed from the received volumes, e.g. FEV6 4.0 and FVC 5.0 give
        // fev6_fvc 80. Float division by zero does not throw, so only fiv1perc is guarded, set to
        // 0 when FIVC is 0.
        Logger.logDevice("sendResultsFvc");
        try {
            resultsFvcPlus.setFev6perc(resultsFvcPlus.getFev1_L() / resultsFvcPlus.getFev6_L() * 100.0f);
            resultsFvcPlus.setFev6_fvc(resultsFvcPlus.getFev6_L() / resultsFvcPlus.getFvc_L() * 100.0f);
            resultsFvcPlus.setFiv1perc(resultsFvcPlus.getFivc_L() == 0 ? 0.0f : resultsFvcPlus.getFiv1_L() / resultsFvcPlus.getFivc_L() * 100.0f);
            resultsFvcPlus.setFev3perc(resultsFvcPlus.getFev3_L() / resultsFvcPlus.getFvc_L() * 100.0f);
            resultsFvcPlus.setFev05perc(resultsFvcPlus.getFev05_L() / resultsFvcPlus.getFvc_L() * 100.0f);
            resultsFvcPlus.setFev075perc(resultsFvcPlus.getFev075_L() / resultsFvcPlus.getFvc_L() * 100.0f);
            resultsFvcPlus.setFev2perc(resultsFvcPlus.getFev2_L() / resultsFvcPlus.getFvc_L() * 100.0f);

        } catch (Exception ex) {
        }

        // Closes the loop: a last point still expiring (flow and volume > 0) gets (0, FVC); one
        // inspiring with positive volume gets (0, FVC − FIVC), e.g. FVC 4 and FIVC 3.5 give (0,
        // 0.5).
        int fvPointsSize = resultsFvcPlus.getFvPoints().size();
        if (fvPointsSize > 0) {
            FvPoint lastPoint = resultsFvcPlus.getFvPoints().get(fvPointsSize - 1);
            if (lastPoint.getFlow_Ls() > 0 && lastPoint.getVolume_L() > 0)
                resultsFvcPlus.getFvPoints().add(new FvPoint(0, resultsFvcPlus.getFvc_L()));
            else if (lastPoint.getFlow_Ls() < 0 && lastPoint.getVolume_L() > 0 && resultsFvcPlus.getFivc_L() > 0)
                resultsFvcPlus.getFvPoints().add(new FvPoint(0, resultsFvcPlus.getFvc_L() - resultsFvcPlus.getFivc_L()));
        }

        // Finds the first volume sample above Vext. Index 0, whether no sample passes it or the
        // first one already does, means no samples are placed before time 0.
        int afterVextPositionInVolumeArray = 0;
        float vext_L = resultsFvcPlus.getVext_L();
        if (vext_L > 0 && fvcPlusVolumeValues.size() > 0) {
            for (int i = 0; i < fvcPlusVolumeValues.size(); i++) {
                if (fvcPlusVolumeValues.get(i) > vext_L) {
                    afterVextPositionInVolumeArray = i;
                    break;
                }
            }
        }

        // Time 0 is set at Vext. With samples 0.05, 0.12, 0.30 L and Vext 0.1: the index is 1 and
        // the fraction before is 0.05 / 0.07 ≈ 0.714, so 0.05 sits at −0.0714 s, then Vext at 0,
        // then 0.12 at 0.0286 s and 0.30 at 0.1286 s.
        float timeStep_s = 0.1f;
        float currentTime_s;
        float proportionBeforeVext = 0;
        float proportionAfterVext = 0;
        if (afterVextPositionInVolumeArray > 0) {
            float volumeJustBeforeVext = fvcPlusVolumeValues.get(afterVextPositionInVolumeArray - 1);
            float volumeJustAfterVext = fvcPlusVolumeValues.get(afterVextPositionInVolumeArray);
            float differenceInVolume = volumeJustAfterVext - volumeJustBeforeVext;
            if (differenceInVolume > 0) {
                proportionBeforeVext = (vext_L - volumeJustBeforeVext) / differenceInVolume;
                proportionAfterVext = 1 - proportionBeforeVext;
                currentTime_s = 0f - proportionBeforeVext * timeStep_s;

                // Walking backwards while inserting at index 0 keeps the points in ascending time
                // order.
                for (int i = afterVextPositionInVolumeArray - 1; i >= 0; i--) {
                    VtPoint vtPoint = new VtPoint(fvcPlusVolumeValues.get(i), currentTime_s);
                    resultsFvcPlus.getVtPoints().add(0, vtPoint);
                    currentTime_s -= timeStep_s;
                }
            }
        }
        // The Vext point is always added, even when Vext is 0.
        resultsFvcPlus.getVtPoints().add(new VtPoint(vext_L, 0));

        // Without interpolation, the samples start one full step (0.1 s) after the Vext point.
        if (fvcPlusVolumeValues.size() > 0) {
            if (proportionAfterVext > 0) {
                currentTime_s = proportionAfterVext * timeStep_s;
            } else currentTime_s = timeStep_s;
            for (int i = afterVextPositionInVolumeArray; i < fvcPlusVolumeValues.size(); i++) {
                resultsFvcPlus.getVtPoints().add(new VtPoint(fvcPlusVolumeValues.get(i), currentTime_s));
                currentTime_s += timeStep_s;
            }
        }

        AsyncUtil.doOnMainThread(new Block() {
            @Override
            public void execute() {
                if (_deviceCallback != null) {
                    _deviceCallback.resultsUpdated(resultsFvcPlus);
                }
                for (FvcDeviceCallback fvcDeviceCallback : _fvcDeviceCallbacks) {
                    fvcDeviceCallback.resultsUpdated(resultsFvcPlus);
                }
            }
        });

        // The test is marked stopped only after the results have been posted.
        if (currentTest != null) {
            currentTest.sendTestStopped();
        }

    }

    void flowFvcPlusUpdated(final float flow_cL_sec) {
        Logger.logDevice("flowFvcPlusUpdated");
        final boolean isFirstPackageToSend = isFirstPackage;
        // The first packet of a blow resets the running volume and the live curve.
        if (isFirstPackage) {
            isFirstPackage = false;
            Logger.logDevice("isFirstPackage TRUE, clearing fvCurve");
            currVolume = 0;
            fvCurve.clear();
        }

        // Example: a volume step of 10 gives 0.01 L per packet, so 150 packets with positive flow
        // give 1.5 L, sent as 150 after the ×100.
        float volumeStep_L = _volumeStep / 1000f;
        if (flow_cL_sec >= 0f) {
            currVolume += volumeStep_L;
        } else {
            currVolume -= volumeStep_L;
        }
        // Only the flow is stored now; setResultsFvc_31 rebuilds the volumes.
        fvCurve.add(new FvPoint(flow_cL_sec / 100f, 0));

        final float volumeToSend = currVolume * 100f;


        AsyncUtil.doOnMainThread(new Block() {
            @Override
            public void execute() {
                if (_deviceCallback != null) {
                    _deviceCallback.flowVolumeFvcPlusUpdated(
                            Device.this,
                            flow_cL_sec,
                            volumeToSend,
                            isFirstPackageToSend,
                            _volumeStep);
                }
                for (FvcDeviceCallback fvcDeviceCallback : _fvcDeviceCallbacks) {
                    fvcDeviceCallback.flowVolumeFvcPlusUpdated(
                            Device.this,
                            flow_cL_sec,
                            volumeToSend,
                            isFirstPackageToSend,
                            _volumeStep);
                }
            }
        });

        // The first positive flow cancels the delayed stop, so the start timeout applies only
        // until expiration begins.
        if (flow_cL_sec > 0f) {
            stopFvcPlusTimeoutTask();
        }
    }

    @NotNull
    public FeatureChangeResult setFeatureStatus(Context context, final Feature feature,
                                                boolean shouldEnable, String hexPassword) {

        // Compatibility is checked before firmware level, and either one ends the call before
        // anything is sent.
        if (!DeviceUtility.isDeviceCompatibleWithFeature(this, feature)) {
            Logger.logDevice("enableFeature " + feature.name() + ": returning false because feature not available");
            return FeatureChangeResult.NOT_SUPPORTED;
        }

        if (!DeviceUtility.isSpirobankFirmwareUpdatedForFeature(this, feature)) {
            Logger.logDevice("enableFeature " + feature.name() + ": returning false because firmware must be updated first");
            return FeatureChangeResult.MUST_UPDATE_FIRMWARE_FIRST;
        }

        // The feature that was not chosen becomes null, which changeDeviceFeatures replaces with
        // that feature's current state, so it stays as it is.
        Boolean shouldEnableFvcPlus = shouldEnable, shouldEnableVc = shouldEnable;

        switch (feature) {
            case FVC_PLUS:
                shouldEnableVc = null;
                break;
            case VC:
                shouldEnableFvcPlus = null;
                break;
        }

        return changeDeviceFeatures(context, hexPassword, shouldEnableFvcPlus, shouldEnableVc);
    }

    @NotNull
    public FeatureChangeResult disableAllFeatures(Context context, String hexPassword) {
        // sendActivation needs matrix, so the activation data is first fetched through a status
        // query.
        if (codProt2 == null || matrix == null) {
            getFeatureStatus(context, Feature.FVC_PLUS);
        }

        // Skips the per-feature merge done by Parser and sends a fixed code.
        return changeDeviceFeatures(context, hexPassword, 0xFFFF);
    }

    @Deprecated
    public boolean enableFvcPlus(Context context, String hexPassword) {
        // True only for SUCCESS; the other outcomes are lost.
        return setFeatureStatus(context, Feature.FVC_PLUS, true, hexPassword) == FeatureChangeResult.SUCCESS;
    }

    /**
     * Both current statuses are read first (each may poll for about 600 ms), and an unknown status
     * makes the call fail before anything is sent.
     */
    private FeatureChangeResult changeDeviceFeatures(Context context, String hexPassword,
                                                     Boolean enableFvcPlus, Boolean enableVc) {

        Logger.logDevice("changeDeviceEnabledStatus requested for FVC Plus: " + (enableFvcPlus == null ? "NULL" : enableFvcPlus) + " and VC: " + (enableVc == null ? "NULL" : enableVc));

        ActivationStatus fvcPlusEnabledStatus = getFeatureStatus(context, Feature.FVC_PLUS);

        if (fvcPlusEnabledStatus == ActivationStatus.REQUEST_TIMED_OUT) {
            Logger.logDeviceError("changeDeviceEnabledStatus: FVC plus activation status is UNKNOWN");
            return FeatureChangeResult.FAILURE;
        }

        ActivationStatus vcEnabledStatus = getFeatureStatus(context, Feature.VC);

        if (vcEnabledStatus == ActivationStatus.REQUEST_TIMED_OUT) {
            Logger.logDeviceError("changeDeviceEnabledStatus: VC activation status is UNKNOWN");
            return FeatureChangeResult.FAILURE;
        }

        if (enableFvcPlus == null) {
            enableFvcPlus = fvcPlusEnabledStatus == ActivationStatus.ENABLED;
        }

        if (enableVc == null) {
            enableVc = vcEnabledStatus == ActivationStatus.ENABLED;
        }

        Logger.logDevice("changeDeviceEnabledStatus: shouldActivateFvcPlus = " + enableFvcPlus + " - shouldActivateVc = " + enableVc);

        /*
         * Setting receivedAck to null so that the next response tells whether the
		 * command was accepted or not.
		 */
        receivedAck = null;

        // Parser builds the new code from the two flags and the current code.
        int codProt2ToSend = Parser.createCodProt2FromNewFeatures(enableFvcPlus, enableVc, codProt2);
        return changeDeviceFeatures(context, hexPassword, codProt2ToSend);
    }

    private FeatureChangeResult changeDeviceFeatures(Context context, String hexPassword, int codProt2ToSend) {
        // The code becomes unknown until an ack arrives, so a failed change makes the next status
        // query ask the device again.
        codProt2 = null;
        String codProt2String = Parser.convertCodProt2ToString(codProt2ToSend);

        if (!DeviceManager.getInstance(context).sendActivation(hexPassword, codProt2String, matrix)) {
            Logger.logDeviceError("changeDeviceEnabledStatus: DeviceManager.sendActivation returned false");
            return FeatureChangeResult.FAILURE;
        }

        int timeOut = 0;
        // Polls every 100 ms and stops after the 21st wait (about 2.1 s), or as soon as
        // receivedAck is no longer null.
        while (true) {
            if (receivedAck == null)
				/*
				This means that we haven't received a response yet, so wait
				for another 100ms.
				 */ {
                timeOut++;
                waitMilliseconds(100);

                if (timeOut > 20)
					/*
					Got a timeout
					*/ {
                    break;
                }
            } else
				/*
				We got a response, stop the loop.
				 */ {
                break;
            }
        }

        if (receivedAck == null) {
            return FeatureChangeResult.FAILURE;
        } else if (receivedAck) {
            // Only an acknowledged change updates the stored code, to exactly the value that was
            // sent.
            codProt2 = codProt2ToSend;
            return FeatureChangeResult.SUCCESS;
        } else {
            return FeatureChangeResult.FAILURE;
        }
    }

    @NotNull
    public ActivationStatus getFeatureStatus(Context context, final Feature feature) {
        // A known status is returned right away; only an unknown code leads to polling.
        ActivationStatus currentStatus = getEnabledStatus(feature);
        if (currentStatus != ActivationStatus.REQUEST_TIMED_OUT) {
            Logger.logDevice("getDeviceActivationStatus: already defined in " + currentStatus);
            return currentStatus;
        }

        int timeOut = 0;

        // The request is sent three times, on passes 0, 3 and 5, with up to six 100 ms waits;
        // after that the status is read once more and may still be REQUEST_TIMED_OUT.
        while (getEnabledStatus(feature) == ActivationStatus.REQUEST_TIMED_OUT) {
            if (timeOut == 0 ||
                    timeOut == 3 ||
                    timeOut == 5) {
                    /*
                        Ask activation on the first, fourth and sixth iteration.
                         */
                Logger.logDevice("getDeviceActivationStatus: sending askActivation to DeviceManager");
                DeviceManager.getInstance(context).askActivation();
            }

            timeOut++;
            if (timeOut > 6) {
                Logger.logDeviceError("getDeviceActivationStatus: timeout");
                break;
            }
            // 100 ms a pass, as for the activation's answer, so that the device's reply can come.
            waitMilliseconds(100);
        }

        return getEnabledStatus(feature);
    }

    /**
     * The checks run in order: device compatibility, firmware level, then the stored code.
     */
    private ActivationStatus getEnabledStatus(Feature feature) {
        if (!DeviceUtility.isDeviceCompatibleWithFeature(this, feature)) {

            Logger.logDevice("getEnabledStatus: feature is not available for this device");
            return ActivationStatus.ENABLING_NOT_SUPPORTED;
        } else if (!DeviceUtility.isSpirobankFirmwareUpdatedForFeature(this, feature)) {

            Logger.logDevice("getEnabledStatus: device firmware must be updated first");
            return ActivationStatus.NEEDS_FIRMWARE_UPDATE;
        } else if (codProt2 == null) {
            Logger.logDevice("getEnabledStatus: CodProt2 is null");
            return ActivationStatus.REQUEST_TIMED_OUT;
        } else {
            Logger.logDevice("getEnabledStatus: codProt2 is " + codProt2);

            if (Parser.isFeatureEnabledFromCodProt2(codProt2, feature)) {
                Logger.logDevice("getEnabledStatus: ENABLED");
                return ActivationStatus.ENABLED;
            } else {
                Logger.logDevice("getEnabledStatus: NOT_ENABLED");
                return ActivationStatus.NOT_ENABLED;
            }
        }
    }

    /**
     * Progress goes only to the legacy callback and the update listeners.
     */
    void softwareUpdateProgress(final float progress, final UpdateStatus status, final String error) {
        AsyncUtil.doOnMainThread(() -> {
            if (_deviceCallback != null) {
                _deviceCallback.softwareUpdateProgress(progress, status, error);
            }
            for (DeviceUpdateCallback updateCallback: _updateCallbacks) {
                updateCallback.softwareUpdateProgress(progress, status, error);
            }
        });
    }

    /**
     * The flag is set at once, but the caller is blocked for 100 ms before the restart is posted.
     */
    private void raiseTestRestartedAfterDelay() {
        isFirstPackage = true;
        waitMilliseconds(100);
        AsyncUtil.doOnMainThread(() -> {
            if (_deviceCallback != null) {
                _deviceCallback.testRestarted(Device.this);
            }
            for (PefFev1DeviceCallback pefFev1DeviceCallback : _pefFev1DeviceCallbacks) {
                pefFev1DeviceCallback.testRestarted(Device.this);
            }
        });
    }

    /**
     * The overloads fill in defaults: reusable turbine, end-of-test timeout 0 and 25 °C.
     */
    public void startTest(Context context, TestType testType) {
        startTest(context, testType, TurbineType.reusable);
    }

    @Deprecated
    public void startTest(Context context, TestType testType, byte endOfTestTimeOut_sec) {
        startTest(context, testType, TurbineType.reusable, endOfTestTimeOut_sec);
    }

    @Deprecated
    public void startTest(Context context, TestType testType, byte endOfTestTimeOut_sec, TurbineType turbineType) {
        startTest(context, testType, turbineType, endOfTestTimeOut_sec);
    }

    public void startTest(Context context, TestType testType, TurbineType turbineType) {
        startTest(context, testType, turbineType, (byte) 0);
    }

    public void startTest(Context context, TestType testType, TurbineType turbineType, byte endOfTestTimeout_sec) {
        startTest(context, testType, turbineType, endOfTestTimeout_sec, (byte) 25);
    }

    public void startTest(Context context, TestType testType, TurbineType turbineType, byte endOfTestTimeout_sec, byte currentTemperature_celsius) {
    	// Checked before any state changes; 10 and 40 are both allowed.
    	if (currentTemperature_celsius < 10 || currentTemperature_celsius > 40)
    		throw new IllegalArgumentException("currentTemperature must be between 10 and 40°C");
    	
        // So that the next PEF/FEV1 testStarted counts as a first start.
        isFirstTest = true;

        currentTest = new RealTimeTest(this);
        switch (testType) {
            case PefFev1:
                currentTestType = TestType.PefFev1;

                // Protocol-4 SmartOne units get the 09 start variant and all others get 0B.
                if (Parser.isSmartOneFromProtocol4(this)) {
                    DeviceManager.getInstance(context).sendCommand(
                            DeviceManager.Command.Cod_START_PefFev1_09, endOfTestTimeout_sec,
                            turbineType.getValue(), currentTemperature_celsius);
                } else {
                    DeviceManager.getInstance(context).sendCommand(
                            DeviceManager.Command.Cod_START_PefFev1_0B, endOfTestTimeout_sec,
                            turbineType.getValue(), currentTemperature_celsius);
                }

                sendTestStartedIfNeeded();
                break;
            case Fvc:
                currentVext_cL = null;
                currentTestType = TestType.Fvc;
                DeviceManager.getInstance(context).sendCommand(
                        DeviceManager.Command.Cod_START_Fvc, endOfTestTimeout_sec,
                        turbineType.getValue(), currentTemperature_celsius);

                sendTestStartedIfNeeded();
                break;
            case Oxi:
                // The previous display timer is cancelled. The new timer is not scheduled here;
                // the first curve packet schedules it.
                stopTimerPPG();

                timerPPG = new Timer();
                // The head is sent and removed only when it is non-null.
                timerTaskPPG = new TimerTask() {
                    @Override
                    public void run() {
                        if (valuesToSend.size() == 0)
                            return;

                        if (valuesToSend.get(0) != null) {
                            final double value = valuesToSend.get(0);
                            final int outMinToSend = outMin;
                            final int outMaxToSend = outMax;
                            AsyncUtil.doOnMainThread(new Block() {
                                @Override
                                public void execute() {
                                    if (_deviceCallback != null) {
                                        _deviceCallback.oximetryPlethysmographicValuesUpdated(value, outMinToSend, outMaxToSend);
                                    }
                                    for (OximetryDeviceCallback oximetryDeviceCallback : _oxiDeviceCallbacks) {
                                        oximetryDeviceCallback.oximetryPlethysmographicValuesUpdated(value, outMinToSend, outMaxToSend);
                                    }
                                }
                            });
                            valuesToSend.remove(0);
                        }
                    }
                };

                // Fresh buffers, filter and counters for every oximetry test, created before the
                // command so that incoming packets find them.
                currPacket = 0;
                stopCount = false;
                validDataPacketsCount = 0;
                spO2values = new ArrayList<>();
                spO2TrustedValues = new ArrayList<>();
                heartRateValues = new ArrayList<>();
                heartRateTrustedValues = new ArrayList<>();
                lastValues = new ArrayList<>();
                // Filled by the packets' thread and drained by the timer's, so every access locks.
                valuesToSend = Collections.synchronizedList(new ArrayList<>());
                // A new filter per test means no filter state carries over from the previous test.
                firFilter = new FirFilter(FirFilter.FIR_COEF_1);
                spO2values.clear();
                spO2TrustedValues.clear();
                heartRateValues.clear();
                heartRateTrustedValues.clear();

                // The type is set before the command, so replies are handled as oximetry.
                currentTestType = TestType.Oxi;
                DeviceManager.getInstance(context).sendCommand(
                        DeviceManager.Command.Cod_START_Oxi, endOfTestTimeout_sec,
                        turbineType.getValue(), currentTemperature_celsius);
                break;
            case FT_Monitor:
                ftMillisecondsElapsed = 0;

                // Also clears the moving-average window.
                stopTimerFT();

                timerFT = new Timer();
                timerTaskFT = new TimerTask() {
                    @Override
                    public void run() {
                        // Called on every tick, whether or not a value is queued.
                        if (currentTest != null) currentTest.sendTestStarted();
                        ftMillisecondsElapsed += 10;
                        if (valuesToSendFT.size() == 0) return;
                        if (valuesToSendFT.get(0) != null) {
                            final int value = valuesToSendFT.get(0);
                            final int elapsed = ftMillisecondsElapsed;
                            AsyncUtil.doOnMainThread(new Block() {
                                @Override
                                public void execute() {
                                    // Smoothed on the main thread over up to five recent values,
                                    // with sensibility 6.
                                    float flow = getMovingAverage(value, 6, false);
                                    if (_deviceCallback != null) {
                                        _deviceCallback.flowFT_MonitorUpdated(flow);
                                        _deviceCallback.flowFT_MonitorUpdated(flow, elapsed);
                                    }
                                    for (FlowTimeDeviceCallback deviceCallback : _ftDeviceCallbacks) {
                                        deviceCallback.flowUpdated(flow, elapsed);
                                    }
                                }
                            });
                        }
                        valuesToSendFT.remove(0);
                    }
                };

                valuesToSendFT = new ArrayList<>();
                getMovingAverage(0, 0, true);
                DeviceManager.getInstance(context).sendCommand(
                        DeviceManager.Command.Cod_TEST_FLOW_TIME, endOfTestTimeout_sec,
                        turbineType.getValue(), currentTemperature_celsius);
                break;
            case FvcPlus:
                // Any earlier delayed stop is cancelled. The new one fires after the timeout in
                // seconds × 1000, e.g. 10 gives 10000 ms, or after 15000 ms when the timeout is 0.
                stopFvcPlusTimeoutTask();

                int milliSeconds;
                if (endOfTestTimeout_sec != 0) {
                    milliSeconds = endOfTestTimeout_sec * 1000;
                } else {
                    milliSeconds = 15 * 1000;
                }

                /*
                Create timeout task
                 */
                fvcPlusTimeoutTask = AsyncUtil.doAfterDelay(milliSeconds, new Block() {
                    @Override
                    public void execute() {
                        stopTest(context);
                    }
                });

                // A new curve list is created before the command so that the first flow packet can
                // use it.
                fvCurve = new ArrayList<>();

                currentTestType = TestType.FvcPlus;
                DeviceManager.getInstance(context).sendCommand(
                        DeviceManager.Command.Cod_TEST_FVC_PLUS, endOfTestTimeout_sec,
                        turbineType.getValue(), currentTemperature_celsius);

                sendTestStartedIfNeeded();
                break;
            case Vc:
                vcTimeElapsed_ms = 0;
                vcTimerStarted = false;
                vcVtPoints = new ArrayList<>();
                vcVolumeValues = new ArrayList<>();

                // Cancels the previous test's timer before it is replaced. The new timer is
                // scheduled by the first vcVolumesUpdated.
                stopVcTimer();

                timerVC = new Timer();
                timerTaskVC = new TimerTask() {
                    @Override
                    public void run() {
                        // Each tick turns at most one queued volume into a point; time advances
                        // only when a sample is taken, so time counts samples rather than
                        // wall-clock time.
                        if (vcVolumeValues.size() > 0) {
                            final float volume_L = vcVolumeValues.get(0) / 100f;
                            vcTimeElapsed_ms += SdkConstants.TIMESTEP_VC_MS;
                            final float timeElapsed_s = vcTimeElapsed_ms / 1000f;
                            vcVtPoints.add(new VtPoint(volume_L, timeElapsed_s));
                            vcVolumeValues.remove(0);

                            AsyncUtil.doOnMainThread(new Block() {
                                @Override
                                public void execute() {
                                    for (VcDeviceCallback vcDeviceCallback : _vcDeviceCallbacks) {
                                        vcDeviceCallback.volumeUpdated(Device.this, volume_L, timeElapsed_s);
                                    }
                                }
                            });
                        }
                    }
                };

                DeviceManager.getInstance(context).sendCommand(
                        DeviceManager.Command.Cod_TEST_VC, endOfTestTimeout_sec,
                        turbineType.getValue(), currentTemperature_celsius);
                currentTestType = TestType.Vc;
                sendTestStartedIfNeeded();
                break;
            case Ecg:
                currentTestType = TestType.Ecg;

                // The parser's ECG state is reset before the command so that the replies are
                // parsed from a fresh state.
                Parser.initEcg(Device.this);

                DeviceManager.getInstance(context).sendCommand(
                        DeviceManager.Command.Cod_TEST_ECG, endOfTestTimeout_sec,
                        turbineType.getValue(), currentTemperature_celsius);

                sendTestStartedIfNeeded();
                break;
        }
    }

    /**
     * Protocol 100 always, protocol 4 below 3.6, and protocols 1, 2 and 5 below 2.8 get
     * testStarted from here after a 100 ms pause of the caller. Other protocols and versions get
     * nothing from this method.
     */
    private void sendTestStartedIfNeeded() {
        String protocol = getDeviceInfo().getProtocol();

        switch (protocol) {
            case "100":
                // Cardionica
                waitMilliseconds(100);

                AsyncUtil.doOnMainThread(new Block() {
                    @Override
                    public void execute() {
                        if (_deviceCallback != null) {
                            _deviceCallback.testStarted(Device.this);
                        }
                        for (MirDeviceCallback deviceCallback : _deviceCallbacks) {
                            deviceCallback.testStarted(Device.this);
                        }
                    }
                });
                break;
            case "4":
                // SmartOne
                if (VersionUtility.isVersionLower(_softwareVersion, "3.6")) {
                    waitMilliseconds(100);

                    AsyncUtil.doOnMainThread(new Block() {
                        @Override
                        public void execute() {
                            if (_deviceCallback != null) {
                                _deviceCallback.testStarted(Device.this);
                            }
                            for (MirDeviceCallback deviceCallback : _deviceCallbacks) {
                                deviceCallback.testStarted(Device.this);
                            }
                        }
                    });
                }
                break;
            case "1":
            case "2":
            case "5":
                if (VersionUtility.isVersionLower(_softwareVersion, "2.8")) {
                    waitMilliseconds(100);
                    AsyncUtil.doOnMainThread(new Block() {
                        @Override
                        public void execute() {
                            if (_deviceCallback != null) {
                                _deviceCallback.testStarted(Device.this);
                            }
                            for (MirDeviceCallback deviceCallback : _deviceCallbacks) {
                                deviceCallback.testStarted(Device.this);
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * The stop command is always sent. Only FVC Plus and ECG also cancel the delayed stop and run
     * the local testStopped right away.
     */
    public void stopTest(Context context) {
        DeviceManager.getInstance(context).sendCommand(
                DeviceManager.Command.Cod_STOP_TEST, (byte) 0, (byte) 0, (byte) 0);

        if (currentTestType == TestType.FvcPlus || currentTestType == TestType.Ecg) {
            stopFvcPlusTimeoutTask();
            testStopped();
        }
    }

    /**
     * Methods used to get ECG results.
     *
     * @param context
     */
    public void getResultsForRunningEcg(Context context) {
        /*
         * If it is a repeated test set isFirstPackage to true to clear the buffer curve.
         */
        isFirstPackage = true;
        // Marks a new curve, resets ECG parsing, signals ready, then may raise testStarted.
        Parser.initEcg(Device.this);
        DeviceManager.getInstance(context).sendCommand(DeviceManager.Command.Cod_READY);
        sendTestStartedIfNeeded();
    }

    public void getResultsWithCurveForLastEcg(Context context) {
        isFirstPackage = true;
        Parser.initEcg(Device.this);
        DeviceManager.getInstance(context).sendCommand(DeviceManager.Command.Cod_SEND_LAST_TEST);
    }

    public void getHighResolutionCurveForLastEcg(Context context) {
        isFirstPackage = true;
        Parser.initEcg(Device.this);
        DeviceManager.getInstance(context).sendCommand(DeviceManager.Command.Cod_SEND_LAST_TEST_RAW);
    }

    /**
     * Results without a curve do not reset isFirstPackage, unlike the curve requests above.
     */
    public void getResultsWithoutCurveForLastEcg(Context context) {
        Parser.initEcg(Device.this);
        DeviceManager.getInstance(context).sendCommand(DeviceManager.Command.Cod_SEND_LAST_RESULT);
    }

    public void getResultsWithoutCurveForEcg(Context context, int numberOfRecord) {
        Parser.initEcg(Device.this);
        DeviceManager.getInstance(context).sendCommandResultN(numberOfRecord);
    }

    public void getResultsWithoutCurveForAllEcg(Context context, boolean onlyUntrasmittedResults) {
        Parser.initEcg(Device.this);
        DeviceManager.getInstance(context).sendCommandAllResults(onlyUntrasmittedResults);
    }

    public void getResultsWithCurveForEcg(Context context, int numberOfRecord) {
        Parser.initEcg(Device.this);
        DeviceManager.getInstance(context).sendCommandTestN(numberOfRecord);
    }

    public void clearEcgDeviceMemory(Context context) {
        DeviceManager.getInstance(context).sendCommand(DeviceManager.Command.Cod_ERASE);
    }

    public void setEcgDeviceDateAndTime(Context context) {
        DeviceManager.getInstance(context).sendCommand(DeviceManager.Command.Cod_SETTING);
    }

    /**
     * Clearing timerStarted makes the next curve packet schedule timerTaskPPG again, on the timer
     * that startTest recreates.
     */
    void stopTimerPPG() {
        timerStarted = false;
        if (timerPPG != null) {
            timerPPG.purge();
            timerPPG.cancel();
            timerPPG = null;
        }
    }

    /**
     * The moving average is cleared so that the next flow-time test starts with an empty window.
     */
    void stopTimerFT() {
        timerFT_Started = false;
        if (timerFT != null) {
            timerFT.purge();
            timerFT.cancel();
            timerFT = null;
        }
        getMovingAverage(0, 0, true);
    }

    /**
     * Sent to the legacy, FVC and VC callbacks.
     */
    void sendEndOfForcedExpirationIndicator(final EndOfForcedExpirationIndicator indicator) {
        AsyncUtil.doOnMainThread(new Block() {
            @Override
            public void execute() {
                if (_deviceCallback != null) {
                    _deviceCallback.receivedEndOfForcedExpirationIndicator(indicator);
                }
                for (FvcDeviceCallback fvcDeviceCallback : _fvcDeviceCallbacks) {
                    fvcDeviceCallback.receivedEndOfForcedExpirationIndicator(indicator);
                }
                for (VcDeviceCallback vcDeviceCallback : _vcDeviceCallbacks) {
                    vcDeviceCallback.receivedEndOfForcedExpirationIndicator(indicator);
                }
            }
        });
    }

    private void stopFvcPlusTimeoutTask() {
        if (fvcPlusTimeoutTask != null) {
            fvcPlusTimeoutTask.cancel(true);
            fvcPlusTimeoutTask = null;
        }
    }

    //Moving average of Flow Time
    List<Integer> list;

    /**
     * Keeps a window of sensibility − 1 values: each value is added, and the oldest is dropped
     * once the size reaches sensibility. With 6, after 10 to 60 the window is 20 to 60 and the
     * result is 40; the integer division truncates, and clear returns 0.
     */
    int getMovingAverage(int value, int sensibility, boolean clear) {
        long total;
        int count;

        if (list == null) {
            list = new ArrayList<>();
        }

        if (clear) {
            list.clear();
            return 0;
        }

        list.add(value);

        if (list.size() >= sensibility) {
            list.remove(0);
        }

        total = 0;
        count = 0;

        for (Integer n : list) {
            total += n;
            count++;
        }

        return (int) (total / count);
    }

    /**
     * The first packet schedules the timer prepared by startTest; every volume in centilitres is
     * queued for it.
     */
    void vcVolumesUpdated(final int[] volumes_cL) {

        if (!vcTimerStarted) {
            vcTimerStarted = true;
            timerVC.scheduleAtFixedRate(timerTaskVC, 0, SdkConstants.TIMESTEP_VC_MS);
        }

        for (int volume : volumes_cL) {
            vcVolumeValues.add(volume);
        }
    }

    void vcVentilatoryProfilePerformed() {
        AsyncUtil.doOnMainThread(new Block() {
            @Override
            public void execute() {
                for (VcDeviceCallback vcDeviceCallback : _vcDeviceCallbacks) {
                    vcDeviceCallback.ventilatoryProfilePerformed();
                }
            }
        });
    }

    void vcResultsUpdated(int evc_cL, int ivc_cL, int ic_cL, int setOrSit_ms, int qualityCode) {
        final float evc_L = evc_cL / 100f;
        final float ivc_L = ivc_cL / 100f;
        final float ic_L = ic_cL / 100f;
        final float setOrSit_s = setOrSit_ms / 1000f;
        // The origin is put first. The same list the timer fills is passed to ResultsVc.
        vcVtPoints.add(0, new VtPoint(0, 0));
        final ResultsVc resultsVc = new ResultsVc(
                _deviceInfo, evc_L, ivc_L, ic_L, setOrSit_s, qualityCode, vcVtPoints);
        AsyncUtil.doOnMainThread(new Block() {
            @Override
            public void execute() {
                for (VcDeviceCallback vcDeviceCallback : _vcDeviceCallbacks) {
                    vcDeviceCallback.resultsUpdated(resultsVc);
                }
            }
        });
    }

    /**
     * Unlike stopTimerPPG, this leaves vcTimerStarted unchanged; startTest resets it.
     */
    void stopVcTimer() {
        if (timerVC != null) {
            timerVC.cancel();
            timerVC.purge();
            timerVC = null;
        }
    }


    /**
     * Waits on this object's monitor for up to the given time. A notify on this Device ends the
     * wait early, and an interrupt is printed and also ends it early.
     */
    private void waitMilliseconds(int milliSeconds) {
        try {
            synchronized (this) {
                wait(milliSeconds);
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the delayed FVC Plus stop is cancelled; the display timers keep running.
     */
    void deviceDisconnected() {
        stopFvcPlusTimeoutTask();
    }

	public boolean isCardionica() {
		if (getDeviceInfo() == null || getDeviceInfo().getProtocol() == null) {
			// Should not be entering here
			return false;
		} else {
			String protocol = getDeviceInfo().getProtocol();
			// Protocol "100" identifies Cardionica devices, the same value sendTestStartedIfNeeded
			// uses.
			if ("100".equals(protocol)) {
				// Cardionica
				return true;
			} else {
				return false;
			}
		}
	}

    public void getHighResolutionFvcPlusCurvePoints(Context context) {
        getHighResolutionPoints(context, DeviceManager.Command.Cod_CURVE_10MS);
    }

    public void getHighResolutionFvcPlusCurvePointsWithInspiration(Context context) {
        getHighResolutionPoints(context, DeviceManager.Command.Cod_CURVE_10MS_INSP);
    }

    /**
     * New lists are created before the request so that the incoming points are not mixed with an
     * earlier curve.
     */
    private void getHighResolutionPoints(Context context, DeviceManager.Command command) {
        hrFvcPlusVolumeValues = new ArrayList<>();
        hrFvcPlusFlowValues = new ArrayList<>();
        DeviceManager.getInstance(context).sendCommand(command);
    }
}
