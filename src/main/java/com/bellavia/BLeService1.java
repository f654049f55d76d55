/*
 * Runs a bound Android service that manages one Bluetooth LE GATT connection for one device, named
 * and indexed by the caller through initialize. Clients bind, call initialize, then connect. The
 * GATT callback then reports the connection state, starts service discovery, turns on
 * notifications for the TX characteristic, and re-sends each received characteristic value as a
 * broadcast intent. SharedData builds each intent's action string from the device name. Outgoing
 * bytes go through writeValue to the RX characteristic held in public fields, which callers must
 * fill in beforehand. Unbinding closes the GATT handle.
 */
package com.bellavia;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.plugin.SharedBLe;
import com.plugin.SharedData;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BLeService1 extends Service {

    /**
     * Hands binding clients the running service instance itself, so clients in the same process
     * call its methods directly.
     */
    public class LocalBinder extends Binder {
        public BLeService1 getService() {
            return BLeService1.this;
        }
    }

    /**
     * These start as "", -1 and "" and keep those values until initialize sets them. Every
     * broadcast and log tag built before that call uses the empty defaults.
     */
    private String TAG_DEVICE = "";
    private int TAG_INDX = -1;
    private String TAG = "";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Set from outside the class. writeValue only sends when both gattService and gattCharacRXData
     * are non-null.
     */
    public BluetoothGattService gattService = null;
    public BluetoothGattCharacteristic gattCharacRXData = null;
    public BluetoothGattCharacteristic gattCharacTXData = null;
    public BluetoothGattCharacteristic gattCharacFlowCt = null;

    /**
     * UUID of the standard Client Characteristic Configuration descriptor. Writing it tells the
     * remote device to send notifications.
     */
    public String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    private String mBluetoothDeviceAddress;
    private String mBluetoothDeviceName;
    /**
     * Filled in by onServicesDiscovered when the TX characteristic is found under the generic
     * service.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic = null;

    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        actionBLeConnected(gatt);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        actionBLeDisconnected();
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        broadcastUpdate(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN___DISCOVERED);
                        BluetoothGattService service =
                                gatt.getService(UUID.fromString(SharedData.getBLeUUID(TAG_INDX, SharedData.ENUM_UUID.ENUM_UUID_ServiceGen)));
                        if (service != null)
                            mNotifyCharacteristic = service.getCharacteristic(UUID.fromString(SharedData.getBLeUUID(TAG_INDX, SharedData.ENUM_UUID.ENUM_UUID_Charac_TXData)));
                        if (mNotifyCharacteristic != null)
                            setCharacteristicNotification(mNotifyCharacteristic, true);
                    } else {
                        Log.i("(API)_JAVA", "onServicesDiscovered received: " + status);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        broadcastUpdate(TAG_DEVICE, SharedData.getIntentStr(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN_________DATA), characteristic);
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    broadcastUpdate(TAG_DEVICE, SharedData.getIntentStr(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN_________DATA), characteristic);
                }
            };

    private final IBinder mBinder = new LocalBinder();

    public BLeService1() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Stores the address and name so the getters can report them, then starts service discovery.
     * Its outcome arrives later in onServicesDiscovered.
     */
    private void actionBLeConnected(BluetoothGatt gatt) {
        mBluetoothDeviceAddress = gatt.getDevice().getAddress();
        mBluetoothDeviceName = gatt.getDevice().getName();
        broadcastUpdate(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN____CONNECTED);
        Log.i("(API)_JAVA", "Connected to GATT server.");
        Log.i("(API)_JAVA", "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
    }

    private void actionBLeDisconnected() {
        Log.i("(API)_JAVA", "Disconnected from GATT server.");
        broadcastUpdate(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN_DISCONNECTED);
    }

    /**
     * State broadcast with no payload. The action comes from SharedData for this device name and
     * state, and the name and index go along as extras.
     */
    private void broadcastUpdate(String deviceName, SharedData.ENUM_IntentStr intentStr) {
        final Intent intent = new Intent(SharedData.getIntentStr(deviceName, intentStr));
        intent.putExtra("CONTENT_DEVICE_NAME", deviceName);
        intent.putExtra("CONTENT_DEVICE_INDX", TAG_INDX);
        sendBroadcast(intent);
    }

    /**
     * Data broadcast. A null or empty value sends nothing. In debug mode the value is logged as
     * hex, so bytes 0x01 0xAB log as "01 AB (len = 2) " followed by the timestamp in milliseconds.
     */
    private void broadcastUpdate(String deviceName, final String action, BluetoothGattCharacteristic ch) {
        final Intent intent = new Intent(action);
        final byte[] data = ch.getValue();
        if (data != null && data.length > 0) {
            if (SharedData.getDebugMode(deviceName, SharedData.ENUM_DebugMode.ENUM_DEBUG_BLeService)) {
                Date time = Calendar.getInstance().getTime();
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format(Locale.ENGLISH, "%02X ", byteChar));
                stringBuilder.append(String.format(Locale.ENGLISH, "(len = %d) ", data.length));
                Log.d(TAG, "Cached value -> " + stringBuilder + " (" + time.getTime() + ")");

            }
            intent.putExtra("CONTENT_DEVICE_NAME", deviceName);
            intent.putExtra("CONTENT_DEVICE_INDX", TAG_INDX);
            // The extra key holding the raw bytes is itself looked up per device, so receivers
            // must ask SharedData for the same key.
            intent.putExtra(SharedData.getIntentStr(deviceName, SharedData.ENUM_IntentStr.ENUM_ACTN___EXTRA_DATA), data);
            sendBroadcast(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the GATT handle before the default unbind handling, so it is freed when the
        // client unbinds.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Must run before connect, which needs the adapter. The log tag ends with the device's index
     * from SharedBLe, giving "(APIdbg)_BLeService2" for index 2, or "-1" when the name is not
     * listed. The manager is fetched once and cached, while the adapter is fetched again on every
     * call.
     */
    public boolean initialize(int indx, String deviceName) {
        this.TAG_DEVICE = deviceName;
        this.TAG_INDX = indx;
        this.TAG = "(APIdbg)_BLeService" + getDeviceIndx(deviceName);
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e("(API)_JAVA", "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e("(API)_JAVA", "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Opens a new GATT connection only when the manager reports the device as disconnected. When
     * it is already connected, or in a connecting or disconnecting state, this still returns true
     * and does nothing. Passing autoConnect false makes it a direct connection attempt.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.i("(API)_JAVA", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        final int cState = mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);

        if (device == null) {
            Log.i("(API)_JAVA", "Device not found.  Unable to connect.");
            return false;
        }

        if (cState == BluetoothProfile.STATE_DISCONNECTED) {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
            Log.i("(API)_JAVA", "Trying to create a new connection.");
        } else if (cState == BluetoothProfile.STATE_CONNECTED) {
            Log.d(TAG, "Device is already connected. Send Broadcast if needed");
        }
        return true;
    }

    /**
     * Only asks for a disconnect. The disconnected broadcast comes later from the callback, and
     * the GATT handle stays allocated until close runs.
     */
    public void disconnect() {
        if (SharedData.getDebugMode(TAG_DEVICE, SharedData.ENUM_DebugMode.ENUM_DEBUG_BLeService))
            if (mBluetoothAdapter == null) Log.e(TAG, "disconnect() -> mBluetoothAdapter = NULL");
        if (SharedData.getDebugMode(TAG_DEVICE, SharedData.ENUM_DebugMode.ENUM_DEBUG_BLeService))
            if (mBluetoothGatt == null) Log.e(TAG, "disconnect() -> mBluetoothGatt = NULL");

        if (mBluetoothAdapter == null
                || mBluetoothGatt == null) {
            Log.e("(API)_JAVA", "BluetoothAdapter not initialized");
        } else {
            Log.i("(API)_JAVA", "Disconnecting from Ble " + TAG_DEVICE + "...");
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Safe to call more than once. After it runs, reads, writes and notification changes only log,
     * and the name and address getters return "".
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.i("(API)_JAVA", "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Enabling sets the local flag and also writes ENABLE_NOTIFICATION_VALUE to the configuration
     * descriptor. Disabling only clears the local flag and writes no descriptor.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.i("(API)_JAVA", "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        if (enabled) {
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }

    }

    /**
     * Returns null before the first connect and after close.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }

    public BluetoothDevice device() {
        return mBluetoothGatt.getDevice();
    }

    /**
     * The return value only says whether the write was queued, not whether the device acknowledged
     * it. In debug mode bytes {0x10, 0x02} log as " 10 02 (len = 2)".
     */
    public boolean sendCharacteristicData(BluetoothGattCharacteristic characteristic, byte[] dataRW) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.i("(API)_JAVA", "BluetoothAdapter not initialized");
            return false;
        }
        if (SharedData.getDebugMode(TAG_DEVICE, SharedData.ENUM_DebugMode.ENUM_DEBUG_BLeService)) {
            StringBuilder stringBuilder = new StringBuilder();
            for (byte byteChar : dataRW)
                stringBuilder.append(String.format(" %02X", byteChar));
            Date time = Calendar.getInstance().getTime();
            Log.d(TAG, "SENT DATA -> " + stringBuilder + " (len = " + dataRW.length + ") (" + time.getTime() + ")");
        }

        characteristic.setValue(dataRW);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Any exception during the send is caught and logged, and the method returns false.
     */
    public boolean writeValue(byte[] dataRW) {
        try {
            if (gattService != null && gattCharacRXData != null) {
                return sendCharacteristicData(gattCharacRXData, dataRW);
            } else {
                Log.d(TAG, "ERROR!!!!! " + TAG_DEVICE);
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Scans SharedBLe.bLeDeviceArray in order and returns the index of the first entry whose name
     * matches, or -1 if none does.
     */
    private int getDeviceIndx(String deviceName) {
        for (SharedBLe.BLeDeviceClass device : SharedBLe.bLeDeviceArray)
            if (device.bLeDeviceName.equals(deviceName)) return device.indx;
        return -1;
    }

    /**
     * Returns the name captured when the last connection was established, or "" when there is no
     * GATT handle.
     */
    public String getDeviceName() {
        if (mBluetoothGatt == null) return "";
        return mBluetoothDeviceName;
    }

    public String getDeviceAddress() {
        if (mBluetoothGatt == null) return "";
        return mBluetoothDeviceAddress;
    }

}
