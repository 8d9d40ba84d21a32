/*
 * Stand-in for a Bluetooth LE spirometer, oximeter or ECG recorder, for the tests and the example
 * only: no real device exists on the build machines. It lives on Robolectric's Bluetooth shadows
 * and plays the device side of the protocol that DeviceManager, Parser and CardionicaParser read:
 * advertising, the GATT services, the status bits, the answers to the 18-byte commands, the
 * frames that its creator queues, and the acknowledgements of a firmware update by frames. Every
 * GATT callback reaches the SDK later, on the stand-in's own thread, as from a real stack.
 * The feature password stays the device's check: every activation is refused.
 */
package com.zalsaren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StandInDevice {
    /** Packet number of the last frame of a stream. */
    public static final int LAST = 0xFFFF;

    private static final String SERVICE = "7f04f3f0-b665-11e3-a5e2-0800200c9a66";
    private static final String DATA_OUT = "92b403f0-b665-11e3-a5e2-0800200c9a66";
    private static final String DATA_IN = "7d32c0f0-bef5-11e3-b1b6-0800200c9a66";
    private static final String VOLUME_STEP = "f9f84152-b667-11e3-a5e2-0800200c9a66";
    private static final String STATUS = "2d417c80-b667-11e3-a5e2-0800200c9a66";
    private static final String CLIENT_CONFIGURATION = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String INFO_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String FIRMWARE = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String SOFTWARE = "00002a28-0000-1000-8000-00805f9b34fb";
    private static final String MODEL = "00002a24-0000-1000-8000-00805f9b34fb";
    private static final String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    private static final String BATTERY = "00002a19-0000-1000-8000-00805f9b34fb";
    private static final int FRAME_GAP_MS = 5;

    public final String address;
    public final String name;
    public int volumeStep = 25;
    public String softwareVersion = "4.0";
    public String firmwareVersion = "1.0";
    public String modelNumber = "A1";
    public int batteryLevel = 80;
    /** The enabled features: bit 0 FVC Plus, bit 1 VC. */
    public int codProt2 = 0;
    public byte[] matrix = {0x11, 0x22, 0x33, 0x44};
    /** The recorder's clock as day, month, year, hour, minute; null for a spirometer. */
    public byte[] date = null;
    /** The first status byte, the recorder's flags. */
    public int statusFlags = 0;
    /** Never answers a connection. */
    public boolean unreachable = false;
    /** Takes commands and frames but sends nothing back. */
    public boolean mute = false;
    /** Milliseconds before its frames start, as from a slow device. */
    public int answerDelay = 0;

    private final Map<Integer, List<byte[]>> queued = new HashMap<>();
    private final Map<Integer, byte[]> recoverable = new HashMap<>();
    private final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private long nextFrameAt;
    private boolean updating;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic dataIn;
    private BluetoothGattCharacteristic status;

    public StandInDevice(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /** Advertises: the device must be in range before discovery starts. */
    public void putInRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(this::connecting);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    /** Frames played, in order, after each accepted command with this code. */
    public void queue(int commandCode, byte[]... frames) {
        List<byte[]> list = new ArrayList<>();
        Collections.addAll(list, frames);
        queued.put(commandCode, list);
    }

    /** The copy of the archive packet at this place (1 for the first), sent again when asked for. */
    public void recoverable(int place, byte[] packet) {
        recoverable.put(place, packet);
    }

    /** The commands and update frames written by the SDK, oldest first. */
    public List<byte[]> received() {
        return new ArrayList<>(received);
    }

    /** A device frame: code, packet number, byte count, payload and additive checksum. */
    public static byte[] frame(int code, int packetNumber, byte[] payload) {
        byte[] frame = new byte[payload.length + 6];
        frame[1] = (byte) code;
        frame[2] = (byte) (packetNumber >> 8);
        frame[3] = (byte) packetNumber;
        frame[4] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        frame[frame.length - 1] = sum(frame, frame.length - 1);
        return frame;
    }

    /** Big-endian 16-bit words, as the device sends values. */
    public static byte[] words(int... values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int value : values) {
            bytes.write(value >> 8);
            bytes.write(value);
        }
        return bytes.toByteArray();
    }

    private static byte sum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i];
        }
        return (byte) sum;
    }

    private static byte xor(byte[] bytes, int length) {
        byte xor = 0;
        for (int i = 0; i < length; i++) {
            xor ^= bytes[i];
        }
        return xor;
    }

    private void connecting(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        BluetoothGattService service = service(SERVICE);
        dataIn = characteristic(service, DATA_IN, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        dataIn.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CLIENT_CONFIGURATION),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic(service, DATA_OUT, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        characteristic(service, VOLUME_STEP, BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{(byte) volumeStep});
        status = characteristic(service, STATUS, BluetoothGattCharacteristic.PROPERTY_READ, null);
        setStatus(true);
        BluetoothGattService info = service(INFO_SERVICE);
        characteristic(info, MODEL, BluetoothGattCharacteristic.PROPERTY_READ, modelNumber.getBytes());
        characteristic(info, SOFTWARE, BluetoothGattCharacteristic.PROPERTY_READ, softwareVersion.getBytes());
        characteristic(info, FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ, firmwareVersion.getBytes());
        BluetoothGattService battery = service(BATTERY_SERVICE);
        characteristic(battery, BATTERY, BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{(byte) batteryLevel});
        for (BluetoothGattService each : new BluetoothGattService[]{service, info, battery}) {
            shadow.addDiscoverableService(each);
        }
        shadow.allowCharacteristicNotification(dataIn);
        if (!unreachable) {
            radio.schedule(() -> shadow.notifyConnection(address), 100, TimeUnit.MILLISECONDS);
        }
    }

    private static BluetoothGattService service(String uuid) {
        return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid,
                                                              int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Ready bit 0x80 of byte 1, with the last-command-valid bit 0x40. */
    private void setStatus(boolean lastCommandValid) {
        status.setValue(new byte[]{(byte) statusFlags, (byte) (lastCommandValid ? 0xC0 : 0x80)});
    }

    private void deliver(Runnable callback) {
        radio.execute(callback);
    }

    private synchronized void play(List<byte[]> frames) {
        if (mute) {
            return;
        }
        long now = System.currentTimeMillis();
        nextFrameAt = Math.max(nextFrameAt, now + answerDelay);
        for (byte[] frame : frames) {
            nextFrameAt += FRAME_GAP_MS;
            radio.schedule(() -> {
                dataIn.setValue(frame);
                app.onCharacteristicChanged(gatt, dataIn);
            }, nextFrameAt - now, TimeUnit.MILLISECONDS);
        }
    }

    private void play(byte[] frame) {
        play(Collections.singletonList(frame));
    }

    private void written(byte[] value) {
        received.add(value.clone());
        if (updating) {
            updateFrame(value);
            return;
        }
        int code = value[1] & 0xFF;
        boolean valid = value.length == 18 && value[17] == sum(value, 17)
                && !(code == 0x18 && (codProt2 & 1) == 0)
                && !(code == 0x02 && (codProt2 & 2) == 0);
        setStatus(valid);
        if (!valid) {
            return;
        }
        switch (code) {
            case 0x09: case 0x0B: case 0x0C: case 0x18: case 0x02: case 0x6D:
                play(frame(0x05, 0, new byte[0]));
                break;
            case 0x1B:
                play(frame(0x1B, LAST, new byte[0]));
                break;
            case 0xB6:
                play(onBle());
                break;
            case 0xB7:
                play(frame(0x15, 0, new byte[0]));
                break;
            case 0xC7: case 0xC8:
                // The archive's recovery counts packets one above their place in the stream.
                int asked = ((value[5] & 0xFF) << 8) | (value[6] & 0xFF);
                byte[] packet = recoverable.get(code == 0xC8 ? asked - 1 : asked);
                if (packet != null) {
                    // Sent again under the recovery code; a corrupted copy stays corrupted.
                    byte[] answer = packet.clone();
                    answer[1] = value[1];
                    answer[answer.length - 1] += (byte) (value[1] - packet[1]);
                    play(answer);
                }
                break;
            case 0x80:
                updating = true;
                play(updateAnswer(0x06, 0xFF));
                return;
        }
        List<byte[]> frames = queued.get(code);
        if (frames != null) {
            play(frames);
        }
    }

    /** codProt2 in bytes 7 and 8, the matrix in 9 to 12 and, for the recorder, its clock from 21. */
    private byte[] onBle() {
        byte[] payload = new byte[date == null ? 12 : 21];
        payload[2] = (byte) (codProt2 >> 8);
        payload[3] = (byte) codProt2;
        System.arraycopy(matrix, 0, payload, 4, 4);
        if (date != null) {
            System.arraycopy(date, 0, payload, 16, 5);
        }
        return frame(0xB6, 0, payload);
    }

    /** Page header, chunks and end of a firmware update by frames, each checked by its XOR. */
    private void updateFrame(byte[] frame) {
        if (xor(frame, frame.length - 1) != frame[frame.length - 1]) {
            play(updateAnswer(0x15, 0xFF));
            return;
        }
        switch (frame[0]) {
            case 0x09:
                play(updateAnswer(0x06, 0x00));
                break;
            case 0x08:
                play(updateAnswer(0x06, 0x06));
                break;
            case 0x0A:
                updating = false;
                play(updateAnswer(0x06, 0xFF));
                break;
            case 0x0B:
                updating = false;
                break;
            default:
                play(updateAnswer(0x06, 0xFF));
        }
    }

    private static byte[] updateAnswer(int kind, int of) {
        byte[] answer = new byte[18];
        answer[0] = (byte) kind;
        answer[1] = (byte) of;
        answer[17] = xor(answer, 17);
        return answer;
    }

    /** Takes the SDK's GATT calls and hands every callback on later, on the stand-in's thread. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int gattStatus, int newState) {
            deliver(() -> app.onConnectionStateChange(g, gattStatus, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int gattStatus) {
            deliver(() -> app.onServicesDiscovered(g, gattStatus));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int gattStatus) {
            deliver(() -> app.onCharacteristicRead(g, c, value, gattStatus));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int gattStatus) {
            written(c.getValue());
            deliver(() -> app.onCharacteristicWrite(g, c, gattStatus));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int gattStatus) {
            deliver(() -> app.onDescriptorWrite(g, d, gattStatus));
        }
    }
}
