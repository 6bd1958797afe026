package com.st.bluetooth.Stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.st.bluetooth.Constant.BluetoothLeService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * STAND-IN for the smart plug, a Bluetooth LE device these machines lack; it is not the plug's
 * firmware. It lets the app's own code run under Robolectric's Bluetooth shadows: it advertises
 * under a name, serves the plug's GATT service (TX notifies, RX takes commands), answers each
 * command [on/off, level] written to RX with a 0x04 status frame, and sends a 0x03 frame of its
 * readings on request. Its readings come from a load of RATED_POWER watts at full level on
 * VOLTAGE volts; its energies add up that load's power over the looper's time.
 */
public class PlugStandIn {

    public static final int VOLTAGE = 230;
    public static final int RATED_POWER = 60;

    private final String name;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(BluetoothLeService.DONGLE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BluetoothLeService.STDONGLE_TX_CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BluetoothLeService.STDONGLE_RX_CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private boolean notifying;
    private boolean on;
    private int level;
    // Energies in watt-milliseconds since the plug started, and the time they were last added up.
    private long activeEnergy;
    private long reactiveEnergy;
    private long apparentEnergy;
    private long lastUpdate = SystemClock.uptimeMillis();

    public PlugStandIn(String name, String address) {
        this.name = name;
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        tx.addDescriptor(clientConfig);
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /**
     * Hands its advertisement, flags then the complete local name, to the LE scans running now and
     * to those that start later.
     */
    public void advertise() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[5 + nameBytes.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (nameBytes.length + 1);
        record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(tx);
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                appCallback.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                appCallback.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                appCallback.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                appCallback.onCharacteristicWrite(gatt, characteristic, status);
                if (characteristic == rx) {
                    answer(characteristic.getValue());
                }
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(device.getAddress()));
    }

    private void answer(byte[] command) {
        addUpEnergy();
        on = command[0] == 1;
        level = command[1];
        byte[] frame = new byte[20];
        frame[0] = 0x04;
        put(frame, 1, 5, activeEnergy / 360000);
        put(frame, 6, 5, apparentEnergy / 360000);
        put(frame, 11, 5, reactiveEnergy / 360000);
        put(frame, 16, 2, VOLTAGE);
        frame[18] = (byte) level;
        frame[19] = (byte) (on ? 1 : 0);
        send(frame);
    }

    /**
     * Sends a 0x03 frame: current in milliamperes, then active, apparent and reactive power.
     */
    public void sendReadings() {
        byte[] frame = new byte[19];
        frame[0] = 0x03;
        put(frame, 1, 3, apparentPower() * 1000 / VOLTAGE);
        put(frame, 4, 5, activePower());
        put(frame, 9, 5, apparentPower());
        put(frame, 14, 5, reactivePower());
        send(frame);
    }

    private int activePower() {
        return on ? RATED_POWER * level / 10 : 0;
    }

    // The load runs at a power factor of 0.8: reactive power is three quarters of the active.
    private int reactivePower() {
        return activePower() * 3 / 4;
    }

    private int apparentPower() {
        return activePower() * 5 / 4;
    }

    private void addUpEnergy() {
        long now = SystemClock.uptimeMillis();
        long elapsed = now - lastUpdate;
        activeEnergy += activePower() * elapsed;
        reactiveEnergy += reactivePower() * elapsed;
        apparentEnergy += apparentPower() * elapsed;
        lastUpdate = now;
    }

    // Each byte holds two decimal digits, the lowest pair first. Energies go in tenths of a
    // watt-hour (360000 watt-milliseconds).
    private static void put(byte[] frame, int at, int length, long value) {
        for (int i = 0; i < length; i++) {
            frame[at + i] = (byte) (value % 100);
            value /= 100;
        }
    }

    // Notifies TX only once the app has written its client configuration to turn notifications on.
    private void send(byte[] frame) {
        if (notifying) {
            tx.setValue(frame);
            appCallback.onCharacteristicChanged(gatt, tx, frame);
        }
    }
}
