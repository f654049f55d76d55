/*
 * Makes one attempt to reach the keypad on each start command: scan, take the first match, connect
 * GATT, discover services, enable notifications, then pass each notification on as a broadcast
 * carrying its raw bytes. The static instanceKeypad lets KeypadDevice write commands through the
 * current service, and onServicesDiscovered sets KeypadDevice.mInstance.mDevice. The scan callback
 * and the timeout coordinate through isScanning and a main-looper handler. Progress is reported
 * only by broadcasts: SCANNING, then FOUND and CONNECTING or NOT_FOUND, and later CONNECTED,
 * DISCOVERED, DATA_AVAILABLE and DISCONNECTED.
 */
package com.lanvazo.golfinunityplugin.ble;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.lanvazo.golfinunityplugin.shared.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The keypad's BLE link, a small BluetoothLeService: each start scans for the keypad, connects to
 * the first one found, enables its notifications and broadcasts the com.lanvazo.KEYPAD_* actions
 * that PluginMain's receiver filters. The code names no keypad name or UUIDs, so the keypad is
 * taken to advertise and serve the sensor's (BluetoothLeService) UUIDs, with the same frames.
 */
public class KeypadBLeService extends Service {
    private final static String TAG = Constants.APP_TYPE + "_KEYPAD";
    /**
     * Set on each start command, so it stays null until the service has been started at least
     * once.
     */
    public static KeypadBLeService instanceKeypad = null;

    /**
     * A receiver gets an action only if it registered this exact string.
     */
    public final static String KEYPAD_BLE_____SCANNING = "com.lanvazo.KEYPAD_BLE_____SCANNING";
    public final static String KEYPAD_BLE________FOUND = "com.lanvazo.KEYPAD_BLE________FOUND";
    public final static String KEYPAD_BLE____NOT_FOUND = "com.lanvazo.KEYPAD_BLE____NOT_FOUND";
    public final static String KEYPAD_BLE___CONNECTING = "com.lanvazo.KEYPAD_BLE___CONNECTING";
    public final static String KEYPAD_GATT___CONNECTED = "com.lanvazo.KEYPAD_GATT___CONNECTED";
    public final static String KEYPAD_BLE___DISCOVERED = "com.lanvazo.KEYPAD_BLE___DISCOVERED";
    public final static String KEYPAD_BLE_DISCONNECTED = "com.lanvazo.KEYPAD_BLE_DISCONNECTED";
    public final static String KEYPAD_DATA___AVAILABLE = "com.lanvazo.KEYPAD_DATA___AVAILABLE";
    /**
     * An extra key, not an action: it carries the notification's byte array on DATA_AVAILABLE
     * intents.
     */
    public final static String KEYPAD_______EXTRA_DATA = "com.lanvazo.KEYPAD_______EXTRA_DATA";

    /**
     * The service and write UUIDs come from BluetoothLeService's constants, so changing those also
     * changes the keypad's; only the notify UUID is written here.
     */
    private static final UUID UUID_SERVICE = UUID.fromString(BluetoothLeService.UUID_GOLFIN_SERVICE_FOR_WRITE);
    private static final UUID UUID_NOTIFY = UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CB8");
    private static final UUID UUID_WRITE = UUID.fromString(BluetoothLeService.UUID_GOLFIN_WRITE_NOTIFICATION_CHARACTER);

    /**
     * Non-null from connectGatt until the disconnect callback closes it; writeCommand and
     * disconnect read it as the connected flag.
     */
    private BluetoothGatt mBluetoothGatt = null;
    private BluetoothLeScanner mLEScanner = null;
    /**
     * Lets only the first scan result connect, and drops results that arrive after the stop.
     */
    private boolean isScanning = false;
    /**
     * On the main looper, so the timeout runs there whatever thread started the scan.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted SCAN_PERIOD after the scan starts; removed when a keypad is found.
     */
    private final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            // Reached only when no keypad matched within SCAN_PERIOD, because a match removes this
            // runnable.
            stopScan();
            sendBroadcast(new Intent(KEYPAD_BLE____NOT_FOUND));
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start scans again; the code does not check whether a keypad is already connected.
        instanceKeypad = this;
        startScan();
        return START_NOT_STICKY;
    }

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    private void startScan() {
        mLEScanner = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        // null while Bluetooth is off
        if (mLEScanner == null) {
            Log.e(TAG, "@>> Can not find BLE Scanner");
            sendBroadcast(new Intent(KEYPAD_BLE____NOT_FOUND));
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        // Any device advertising the shared service UUID passes, and the first one reported wins
        // whatever its RSSI.
        filters.add(new ScanFilter.Builder().setServiceUuid(BluetoothLeService.ParcelUuid_LANVAZO_advertisedService).build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        sendBroadcast(new Intent(KEYPAD_BLE_____SCANNING));
        // The flag and the timeout are set before startScan, so even a result delivered at once
        // finds isScanning true and cancels the timeout.
        isScanning = true;
        handler.postDelayed(mScanTimeout, BluetoothLeService.SCAN_PERIOD);
        mLEScanner.startScan(filters, settings, mScanCallback);
    }

    private void stopScan() {
        isScanning = false;
        // Cancelling here means that after a match the timeout can no longer broadcast NOT_FOUND.
        handler.removeCallbacks(mScanTimeout);
        mLEScanner.stopScan(mScanCallback);
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Results can still arrive after the stop.
            if (!isScanning) {
                return;
            }
            // Stopped before connecting, so one scan leads to at most one connection.
            stopScan();
            Log.i(TAG, "@>> Keypad found [" + device.getAddress() + " rssi = " + result.getRssi() + "]");
            sendBroadcast(new Intent(KEYPAD_BLE________FOUND));
            sendBroadcast(new Intent(KEYPAD_BLE___CONNECTING));
            // autoConnect false makes a direct attempt; the handle is kept for writes and
            // disconnect.
            mBluetoothGatt = device.connectGatt(KeypadBLeService.this, false, mGattCallback);
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Other states, such as connecting or disconnecting, are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(KEYPAD_GATT___CONNECTED));
                // The result arrives in onServicesDiscovered.
                gatt.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(KEYPAD_BLE_DISCONNECTED));
                gatt.close();
                // Null marks the keypad as not connected for writeCommand and disconnect.
                mBluetoothGatt = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "@>> onServicesDiscovered received: " + status);
                // On failure notifications stay off and mDevice stays unset, so KeypadDevice sends
                // nothing.
                return;
            }
            sendBroadcast(new Intent(KEYPAD_BLE___DISCOVERED));
            // Notifications on ...CB8, as for the sensor; the peripheral needs the CCCD write.
            BluetoothGattCharacteristic characteristic = gatt.getService(UUID_SERVICE).getCharacteristic(UUID_NOTIFY);
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
            // From here on commands can be written.
            KeypadDevice.mInstance.mDevice = gatt.getDevice();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // One notification is one frame: F7 89 01 key, or F7 88 0D + 13 raw bytes.
            Intent intent = new Intent(KEYPAD_DATA___AVAILABLE);
            // The bytes go out unparsed; telling key frames from raw frames is left to the
            // receiver.
            intent.putExtra(KEYPAD_______EXTRA_DATA, characteristic.getValue());
            sendBroadcast(intent);
        }
    };

    /**
     * Write without response to ...CBA, as BluetoothLeService does. False when not connected.
     */
    public boolean writeCommand(byte[] cmd) {
        if (mBluetoothGatt == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(UUID_SERVICE).getCharacteristic(UUID_WRITE);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(cmd);
        // With no response, true only means the write was started, not that the keypad received
        // it.
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Only requests the disconnect; the callback broadcasts it and closes the handle.
     */
    public void disconnect() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.disconnect();
    }
}
