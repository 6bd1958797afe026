/*
 * Keeps one BluetoothGatt client for the plug and relays its events as app-wide broadcasts. A
 * bound activity gets this instance through LocalBinder and calls connect, then waits. The
 * callback broadcasts ACTION_GATT_CONNECTED and starts service discovery, and
 * ACTION_GATT_SERVICES_DISCOVERED follows when discovery succeeds. getService,
 * setCharacteristicNotification and writeCharacteristic all go through the bluetoothGatt field
 * that connect sets, so each needs a prior connect. Notifications from the device arrive as
 * ACTION_DATA_AVAILABLE with the raw bytes in EXTRA_DATA. A small in-memory map holds the last
 * device's address and name for other screens to read.
 */
package com.st.bluetooth.Constant;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;
import java.util.UUID;

/**
 * Bound service that holds the GATT connection to the plug. Connection changes, discovered
 * services, writes and the plug's notifications are sent on as broadcasts.
 */
public class BluetoothLeService extends Service {

    public static final UUID DONGLE_SERVICE = UUID.fromString("edc6bad2-794c-48d0-a767-db89417eadd1");
    // The plug notifies its readings on TX and takes commands on RX.
    public static final UUID STDONGLE_TX_CHARACTERISTIC = UUID.fromString("10507a78-6467-4d61-ac8d-a5da13221671");
    public static final UUID STDONGLE_RX_CHARACTERISTIC = UUID.fromString("e7c33fe7-de9c-4169-84df-01f24dc7bc2b");
    /**
     * setCharacteristicNotification looks this descriptor up on a characteristic, and writing it
     * is what makes the device itself start or stop sending notifications.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Receivers match these exact strings; MainActivity registers for the services-discovered one.
     * Of these broadcasts, only ACTION_DATA_AVAILABLE carries an extra.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String ACTION_DATA_WRITE = "com.st.bluetooth.le.ACTION_DATA_WRITE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * Every bind gets this same binder, and getService hands back this very instance, so all bound
     * callers share one connection and one device map.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Kept only in memory, so the stored address and name last only as long as this service
     * instance.
     */
    private final HashMap<String, String> lastConnectedDevice = new HashMap<>();
    private BluetoothGatt bluetoothGatt;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery starts right after the connected broadcast, and the services-discovered
            // broadcast comes later from onServicesDiscovered; status is not checked on this path.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing here releases the client as soon as the link drops, so reaching the
                // device again takes a new connect call.
                gatt.close();
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends nothing, so listeners waiting for services hear nothing
            // further.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Sent for every write completion, whatever the status, and it does not say which
            // characteristic was written.
            sendBroadcast(new Intent(ACTION_DATA_WRITE));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            // The notified bytes are passed on undecoded; receivers parse them.
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            sendBroadcast(intent);
        }
    };

    /**
     * Connects a GATT client to the device at address. Returns true when a connection was made;
     * the connected broadcast follows once the device answers.
     */
    public boolean connect(String address, BluetoothAdapter adapter) {
        // With autoConnect false this is one direct attempt. A true result only means a client
        // object came back; the link itself is reported later through gattCallback.
        bluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            // This only asks for the link to drop. The close and the disconnected broadcast happen
            // in onConnectionStateChange once the state changes.
            bluetoothGatt.disconnect();
        }
    }

    /**
     * The discovered service with that uuid on the connected device at address, or null.
     */
    public BluetoothGattService getService(String address, UUID uuid) {
        // Returns null before any connect, and also when the current client belongs to a different
        // address, so a stale address gets no service from another device.
        if (bluetoothGatt == null || !bluetoothGatt.getDevice().getAddress().equals(address)) {
            return null;
        }
        return bluetoothGatt.getService(uuid);
    }

    /**
     * Turns notifications on the characteristic on or off, here and on the device through its
     * client configuration descriptor.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // The local call only routes incoming notifications to gattCallback; the descriptor write
        // below switches them at the device. bluetoothGatt is used without a null check, so
        // connect must have run first.
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // A characteristic without that descriptor gets only the local setting.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void writeCharacteristic(String address, BluetoothGattCharacteristic characteristic, byte[] data) {
        // The value is staged on the characteristic, then written over the client from the last
        // connect; completion arrives as ACTION_DATA_WRITE.
        characteristic.setValue(data);
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * key is "ADDRESS" or "NAME"; "" when no device is stored.
     */
    public String getLastConnectedDevice(String key) {
        String value = lastConnectedDevice.get(key);
        // A key that was never set gives an empty string instead of null, so callers can compare
        // or concatenate without a null check.
        return value != null ? value : "";
    }

    /**
     * Note the argument order: value first, then key, which is the reverse of the map's put.
     */
    public void setLastConnectedDevice(String value, String key) {
        lastConnectedDevice.put(key, value);
    }
}
