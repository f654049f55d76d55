/*
 * Scans for a BLE sensor, picks the matching device with the strongest signal, and hands its
 * address to a bound GATT service that connects to it. initInstance must run first, because it
 * creates the handler and stores the context and package manager that every later step uses.
 * start() then refills the scan-name list, fetches the adapter and LE scanner, and
 * connectBLeDevice starts a filtered scan whose results collect in the LeDeviceListAdapter. Either
 * the delayed runnable or the per-second timer calls handleScanLeDevice, which sorts by RSSI,
 * registers mGattUpdateReceiver and binds the service; onServiceConnected then initializes and
 * connects. Per-device GATT state lives in SharedBLe under TAG_INDX, and the receiver updates it
 * on connected, disconnected and discovered broadcasts.
 */
package com.bellavia;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.core.content.ContextCompat;

import com.lanvazo.golfinunityplugin.R;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.plugin.Shared;
import com.plugin.SharedBLe;
import com.plugin.SharedData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BLeDevice {
    public static final String TAG = "(API)_JAVA";
    public static final String CLS = "BLeDevice";

    /**
     * Static, so every instance shares one list; each start() clears and refills it, and
     * onScanResult matches upper-cased advertised names against it.
     */
    public static ArrayList<String> SCAN_DEVICE_LIST = new ArrayList<String>();

    /**
     * start() puts three of these five names into SCAN_DEVICE_LIST. The match is against
     * upper-cased names, so entries must stay upper case.
     */
    public static String SENSOR_DEVICE_GOLFIN  = "GOLFIN";
    public static String SENSOR_DEVICE_LANVAZO  = "LANVAZO";
    public static String SENSOR_DEVICE_LANVAZO2  = "LANVAZO2";
    public static String SENSOR_DEVICE_TRUMINI  = "TRUMINI";
    public static String SENSOR_DEVICE_SITAX  = "SITA-X";

    private PackageManager mPackageMngr = null;

    private Context mContext = null;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;

    /**
     * Self reference set by setInstance; start() returns without doing anything while it is null,
     * and connectBLeDevice routes its calls through it.
     */
    private BLeDevice mInstance = null;
    /**
     * Created in initInstance only when absent, so repeated calls keep the same handler; the
     * no-argument Handler binds to the calling thread's looper.
     */
    private Handler mHandler;

    /**
     * Set in onServiceConnected and cleared on disconnect; every SharedBLe call receives it
     * together with TAG_INDX.
     */
    private Service mBLeService = null;
    /**
     * Replaced with a fresh adapter on each connectBLeDevice call, so earlier scan results never
     * carry over.
     */
    private LeDeviceListAdapter mLeDeviceListAdapter;
    /**
     * Address of the strongest device, stored by handleScanLeDevice before binding and read by
     * onServiceConnected to connect.
     */
    private String mDeviceAddress;

    private Intent gattServiceIntent;

    /**
     * TAG_INDX selects this device's slot in SharedBLe and its UUIDs in SharedData; TAG_DEVICE
     * selects its intent action strings and debug flags.
     */
    private final int TAG_INDX;
    private final String TAG_DEVICE;

    // Initiate code with each BLe Device's constructor
    public BLeDevice(int pIndx, String pDevice) {
        TAG_INDX = pIndx;
        TAG_DEVICE = pDevice;
    }

    /**
     * Works on pInstance rather than on this; setInstance runs before setActivity because
     * setActivity writes through mInstance.
     */
    public void initInstance(Activity myActivity, BLeDevice pInstance, String tag) {
        if (Constants.DEBUG_MODE) {
            Log.i(TAG, "Initiating BLe " + tag + " instance...");
        }
        if (pInstance.mHandler == null) {
            pInstance.mHandler = new Handler();
        }
        pInstance.setInstance(pInstance);
        pInstance.setActivity(myActivity);
    }

    public void start() {
        if (mInstance == null) {
            if (Constants.DEBUG_MODE) {
                Log.e(TAG, "ERROR! Instance is NULL");
            }
            return;
        }

        // Clearing first keeps repeated start() calls from adding duplicate names.
        SCAN_DEVICE_LIST.clear();
        SCAN_DEVICE_LIST.add(SENSOR_DEVICE_GOLFIN);
        SCAN_DEVICE_LIST.add(SENSOR_DEVICE_LANVAZO2);
        SCAN_DEVICE_LIST.add(SENSOR_DEVICE_TRUMINI);

        // The adapter and scanner must be fetched first, because connectBLeDevice gives up when
        // either is null.
        mInstance.getBluetoothAdapterAndLeScanner();
        mInstance.connectBLeDevice();
    }

    public String getDeviceName() {
        return SharedBLe.getBLeDeviceName(TAG_INDX, TAG_DEVICE, mBLeService, TAG);
    }

    public String getDeviceAddress() {
        return SharedBLe.getBLeDeviceAddress(TAG_INDX, TAG_DEVICE, mBLeService, TAG);
    }

    // Device actions
    private void actionBLeConnected() {

        // Only devices that passed the address check in onScanResult are in the map, so any other
        // connected device is ignored here.
        if (SharedBLe.getBLeDevice(TAG_INDX, mBLeService) == null) {
            if (Constants.DEBUG_MODE) {
                Log.e(TAG, "Connecting device is null (A)!!!");
            }
            return;
        } else if (mLeDeviceListAdapter.mLeDevicesMap.get(SharedBLe.getBLeDevice(TAG_INDX, mBLeService)) == null) {
            if (Constants.DEBUG_MODE) {
                Log.e(TAG, "Connecting device is MAP null (B)!!!");
            }
            return;
        }

        Log.e(TAG, SharedData.__func__() + "mGattUpdateReceiver -------------------------------------- " + TAG_DEVICE);
        // The two checks above make requireNonNull unable to throw here; the map entry's state
        // changes from the unknown-state string to CONNECTED.
        Objects.requireNonNull(mLeDeviceListAdapter.mLeDevicesMap.get(SharedBLe.getBLeDevice(TAG_INDX, mBLeService))).deviceState = "CONNECTED";
        mLeDeviceListAdapter.notifyDataSetChanged();
    }

    private void actionBLeDisconnected() {
        // Undoes what handleScanLeDevice set up. The GATT service is cleared while mBLeService is
        // still set, because the call needs it; the reference is nulled last.
        SharedBLe.setBLeGattService(TAG_INDX, mBLeService, null);
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        mBLeService = null;
    }

    private void actionBLeDiscovered() {
        // Clearing first means no stale service remains when none of the discovered services
        // matches.
        SharedBLe.setBLeGattService(TAG_INDX, mBLeService, null);

        // A service counts only when its UUID equals the ServiceGen UUID, ignoring case; if
        // several match, the last one stays stored.
        for (BluetoothGattService gattService : SharedBLe.getBLeSupportedGattServices(TAG_INDX, mBLeService)) {
            if (gattService.getUuid().toString().equalsIgnoreCase(SharedData.getBLeUUID(TAG_INDX, SharedData.ENUM_UUID.ENUM_UUID_ServiceGen))) {
                SharedBLe.setBLeGattService(TAG_INDX, mBLeService, gattService);

                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                // Loops through available Characteristics.
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    // Each characteristic is tested against all three UUIDs independently, so one
                    // characteristic could be stored in more than one slot.
                    String sUUID = gattCharacteristic.getUuid().toString();
                    if (sUUID.equalsIgnoreCase(SharedData.getBLeUUID(TAG_INDX, SharedData.ENUM_UUID.ENUM_UUID_Charac_RXData))) {
                        SharedBLe.setBLeGattCharacRXData(TAG_INDX, mBLeService, gattCharacteristic);
                    }
                    if (sUUID.equalsIgnoreCase(SharedData.getBLeUUID(TAG_INDX, SharedData.ENUM_UUID.ENUM_UUID_Charac_TXData))) {
                        SharedBLe.setBLeGattCharacTXData(TAG_INDX, mBLeService, gattCharacteristic);
                    }
                    if (sUUID.equalsIgnoreCase(SharedData.getBLeUUID(TAG_INDX, SharedData.ENUM_UUID.ENUM_UUID_Charac_FlowCt))) {
                        SharedBLe.setBLeGattCharacFlowCt(TAG_INDX, mBLeService, gattCharacteristic);
                    }
                }
            }
        }

        // Logs only when both the per-device debug flag and the global debug mode are on.
        if (SharedData.getDebugMode(TAG_DEVICE, SharedData.ENUM_DebugMode.ENUM_DEBUG_BLeDevice) == true) if (Constants.DEBUG_MODE) {
            if (SharedBLe.getBLeGattService(TAG_INDX, mBLeService) != null)
                Log.d(TAG, "Service UUID          -> " + SharedBLe.getBLeGattService(TAG_INDX, mBLeService).getUuid().toString());
            if (SharedBLe.getBLeGattCharacRXData(TAG_INDX, mBLeService) != null)
                Log.d(TAG, "Characteristic RXData -> " + SharedBLe.getBLeGattCharacRXData(TAG_INDX, mBLeService).getUuid().toString());
            if (SharedBLe.getBLeGattCharacTXData(TAG_INDX, mBLeService) != null)
                Log.d(TAG, "Characteristic TXData -> " + SharedBLe.getBLeGattCharacTXData(TAG_INDX, mBLeService).getUuid().toString());
            if (SharedBLe.getBLeGattCharacFlowCt(TAG_INDX, mBLeService) != null)
                Log.d(TAG, "Characteristic FlowCt -> " + SharedBLe.getBLeGattCharacFlowCt(TAG_INDX, mBLeService).getUuid().toString());
        }
    }


    // Code to connect to BLe Device
    private void connectBLeDevice() {

        // Both failure branches call scanLeDevice(false), which stops a running scan only when a
        // scanner exists.
        if (mPackageMngr.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == false) { // Checking for availability of BLe
            if (Constants.DEBUG_MODE) {
                Log.e(TAG, " BLE not supported. ERROR!");
            }
            mInstance.scanLeDevice(false);
            return;
        } else if (mInstance.mBluetoothAdapter == null || mInstance.mBluetoothLeScanner == null) { // Checks if mBluetoothAdapter and its scanner are initialized or not
            if (Constants.DEBUG_MODE) {
                Log.e(TAG, " BLE not supported. ERROR!");
            }
            mInstance.scanLeDevice(false);
            return;
        } else {
            // Starts scanning the device
            if (Constants.DEBUG_MODE) {
                Log.i(TAG, "Scanning and Connecting to BLe " + TAG_DEVICE + "...");
                SharedData.broadcastLogMsg(mContext, "Scanning and Connecting to BLe " + TAG_DEVICE + "...");
            }

            // clear() and notifyDataSetChanged act on the new, empty adapter.
            mInstance.mLeDeviceListAdapter = new LeDeviceListAdapter();
            mInstance.mLeDeviceListAdapter.clear();
            mInstance.mLeDeviceListAdapter.notifyDataSetChanged();

            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

            // Without the BLUETOOTH permission, the method returns before broadcasting SCANNING or
            // starting the scan.
            if (ContextCompat.checkSelfPermission(mContext,
                    android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                if (Constants.DEBUG_MODE) {
                    Log.e(TAG, "connectBLeDevice() !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }
                return;
            }

            // Devices already connected over GATT are only logged; they are not added to the
            // adapter or chosen.
            List<BluetoothDevice> gattConnectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            for (BluetoothDevice device : gattConnectedDevices) {
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                    if (Constants.DEBUG_MODE) {
                        Log.i(TAG, "Connected device list: " + device.getAddress());
                    }
                }
            }

            // SCANNING goes out before the scan starts.
            broadcastUpdate(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN_____SCANNING);

            mInstance.scanLeDevice(true);
        }
    }

    // When we are done with device we must disconnect it
    public void disconnect() {
        // Delegates the disconnect to SharedBLe; the receiver unregister and unbind happen later
        // in actionBLeDisconnected when the DISCONNECTED broadcast arrives.
        SharedBLe.disconnectBLe(TAG_INDX, TAG_DEVICE, mBLeService, TAG);
    }

    // Function to send data to the device
    public boolean sendToDevice(byte[] data) {
        // Returns whatever SharedBLe.writeValue reports for this device slot.
        return SharedBLe.writeValue(TAG_INDX, TAG_DEVICE, mBLeService, data);
    }


    // ===================
    // *** LOCAL REGION ***
    // ===================

    // --------- HELPERS ---------

    private static class DeviceInfo {
        String deviceName;
        String deviceAddress;
        Integer deviceRSSI;
        String deviceState;
    }

    /**
     * Holds two collections: mLeDevices gets every scanned device, while mLeDevicesMap gets only
     * accepted devices with their info. Selection uses the map; getView returns the view it is
     * given, so the adapter builds no views.
     */
    private static class LeDeviceListAdapter extends BaseAdapter {
        public Map<BluetoothDevice, DeviceInfo> mLeDevicesMap = new HashMap<BluetoothDevice, DeviceInfo>();
        public ArrayList<BluetoothDevice> mLeDevices;

        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<BluetoothDevice>();
        }

        public void addDevice(BluetoothDevice device) {
            if (!mLeDevices.contains(device)) { // Checks if the device is present in the list
                mLeDevices.add(device);
            }
        }

        /**
         * The first info stored for a device is kept, so later results for that device with a
         * newer RSSI never update it.
         */
        public void addDevice(BluetoothDevice device, DeviceInfo deviceInfo) {
            if (!mLeDevicesMap.containsKey(device)) { // Checks if the device is present in the map
                mLeDevicesMap.put(device, deviceInfo);
            }
        }

        /**
         * Sorts ascending by RSSI and then reverses, so the strongest signal comes first. For
         * example, -70, -55 and -90 sort to -90, -70, -55 and reverse to -55, -70, -90. The method
         * also rebuilds mLeDevices in that order, which drops devices that were only in the list.
         */
        private Map<BluetoothDevice, DeviceInfo> sortByValue(Map<BluetoothDevice, DeviceInfo> unsortMap) {

            // 1. Convert Map to List of Map
            List<Map.Entry<BluetoothDevice, DeviceInfo>> list = new LinkedList<Map.Entry<BluetoothDevice, DeviceInfo>>(unsortMap.entrySet());

            // 2. Sort list with Collections.sort(), provide a custom Comparator
            //    Try switch the o1 o2 position for a different order
            Collections.sort(list, new Comparator<Map.Entry<BluetoothDevice, DeviceInfo>>() {
                public int compare(Map.Entry<BluetoothDevice, DeviceInfo> o1,
                                   Map.Entry<BluetoothDevice, DeviceInfo> o2) {
                    return (o1.getValue().deviceRSSI).compareTo(o2.getValue().deviceRSSI);
                }
            });

            // Reverse list.
            Collections.reverse(list);

            // 3. Loop the sorted list and put it into a new insertion order Map LinkedHashMap
            mLeDevices.clear();
            // A LinkedHashMap keeps insertion order, so the caller's first iterator entry is the
            // strongest device.
            Map<BluetoothDevice, DeviceInfo> sortedMap = new LinkedHashMap<BluetoothDevice, DeviceInfo>();
            for (Map.Entry<BluetoothDevice, DeviceInfo> entry : list) {
                sortedMap.put(entry.getKey(), entry.getValue());
                mLeDevices.add(entry.getKey());
            }

            return sortedMap;
        }

        /**
         * Casts each value to DeviceInfo, so it only suits maps whose values are DeviceInfo.
         */
        public <K, V> void printMap(Map<K, V> map) {
            if (Constants.DEBUG_MODE) {
                Log.i(TAG, "--------------------------------");
                for (Map.Entry<K, V> entry : map.entrySet()) {
                    Log.i(TAG, "Key : " + entry.getKey() + " RSSI : " + ((DeviceInfo) entry.getValue()).deviceRSSI);
                }
                Log.i(TAG, "================================");
            }
        }

        public void clear() {
            mLeDevices.clear();
            mLeDevicesMap.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mLeDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            return view;
        }
    }



    // ----------- SETTERS ----------


    private void setActivity(Activity myActivity) {
        // Stores the application context rather than the activity, and reads the package manager
        // from it.
        mInstance.mContext = myActivity.getApplicationContext();
        mInstance.mPackageMngr = myActivity.getApplicationContext().getPackageManager();
    }

    private void setInstance(BLeDevice pInstance) {
        this.mInstance = pInstance;
    }



    // --------- CALLBACKS ----------

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // CONNECTING is broadcast before the service is initialized.
            broadcastUpdate(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN___CONNECTING);

            if (SharedData.getDebugMode(TAG_DEVICE, SharedData.ENUM_DebugMode.ENUM_DEBUG_BLeDevice) == true) if (Constants.DEBUG_MODE) {
                Log.d(TAG, "onServiceConnected(...) RUNNING...");
            }
            // The binder is stored in SharedBLe before the service is obtained; initialize must
            // succeed before connectBLe is tried.
            SharedBLe.setBLeService(TAG_INDX, service);
            mBLeService = SharedBLe.bindBLeService(TAG_INDX, service);

            if (!SharedBLe.initialize(TAG_INDX, TAG_DEVICE, mBLeService)) {
                if (Constants.DEBUG_MODE) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                }
                return;
            }

            // Automatically connects to the device upon successful start-up initialization.
            if (Constants.DEBUG_MODE) {
                Log.i(TAG, "Connecting to BLe " + TAG_DEVICE + " -> " + mDeviceAddress);
            }
            // The success log reflects only connectBLe's return value; the CONNECTED state in the
            // map is set later by the receiver.
            if (SharedBLe.connectBLe(TAG_INDX, mBLeService, mDeviceAddress) == true) {
                if (Constants.DEBUG_MODE) {
                    Log.i(TAG, "Connected successfully: BLe " + TAG_DEVICE);
                }
            } else {
                if (Constants.DEBUG_MODE) {
                    Log.e(TAG, "ERROR! Connection failure: BLe " + TAG_DEVICE);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (Constants.DEBUG_MODE) {
                Log.e(TAG, "mServiceConnection onServiceDisconnected");
            }
            // Only the reference is cleared here; the receiver stays registered until a
            // DISCONNECTED broadcast arrives.
            mBLeService = null;
        }
    };

    // Handles various events fired by the Service.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // CONNECTING and DATA are in the filter but match no branch, so they cause no action.
            final String action = intent.getAction();

            if (SharedData.getIntentStr(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN____CONNECTED).equals(action)) {
                actionBLeConnected();
            } else if (SharedData.getIntentStr(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN_DISCONNECTED).equals(action)) {
                actionBLeDisconnected();
            } else if (SharedData.getIntentStr(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN___DISCOVERED).equals(action)) {
                actionBLeDiscovered();
            }
        }
    };


    // --------- METHODS ----------

    private void broadcastUpdate(String tagDevice, SharedData.ENUM_IntentStr pIntentStr) {
        // The action string comes from this device's name; the name and its array index go along
        // as extras.
        final Intent intent = new Intent(SharedData.getIntentStr(tagDevice, pIntentStr)); // Action
        intent.putExtra("CONTENT_DEVICE_NAME", tagDevice);
        intent.putExtra("CONTENT_DEVICE_INDX", SharedBLe.getArrayDeviceIndx(tagDevice));
        mContext.sendBroadcast(intent);
    }

    private Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return mContext.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver(BroadcastReceiver receiver) {
        mContext.unregisterReceiver(receiver);
    }

    private void unbindService(ServiceConnection serviceConnection) {
        mContext.unbindService(serviceConnection);
    }

    /**
     * Every action is built from TAG_DEVICE, so each instance receives only its own device's
     * broadcasts.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(SharedData.getIntentStr(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN___CONNECTING));
        intentFilter.addAction(SharedData.getIntentStr(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN____CONNECTED));
        intentFilter.addAction(SharedData.getIntentStr(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN_DISCONNECTED));
        intentFilter.addAction(SharedData.getIntentStr(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN___DISCOVERED));
        intentFilter.addAction(SharedData.getIntentStr(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN_________DATA));

        return intentFilter;
    }


    private void getBluetoothAdapterAndLeScanner() {
        // Get BluetoothAdapter and BluetoothLeScanner.
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // The scanner stays null when there is no adapter, and getBluetoothLeScanner itself
        // returns null while Bluetooth is off.
        mBluetoothLeScanner = (mBluetoothAdapter == null) ? null : mBluetoothAdapter.getBluetoothLeScanner();
    }


    // Handles the scan result once the scan period has elapsed.
    Runnable runnableScanLeDevice = new Runnable() {
        @Override
        public void run() {
            handleScanLeDevice();
        }
    };

    // Scan callback.
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            // Every result goes into the list before the permission and name checks.
            addBluetoothDevice(result.getDevice());

            DeviceInfo deviceInfo = new DeviceInfo();

            if (ContextCompat.checkSelfPermission(mContext,
                    android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                if (Constants.DEBUG_MODE) {
                    Log.e(TAG, "onScanResult(int callbackType, ScanResult result) !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }
                return;
            }

            deviceInfo.deviceName = result.getDevice().getName();
            deviceInfo.deviceAddress = result.getDevice().getAddress();
            deviceInfo.deviceRSSI = result.getRssi();
            deviceInfo.deviceState = mContext.getString(R.string.unknown_state);

            // Devices without an advertised name cannot match the scan list
            if (deviceInfo.deviceName == null || SCAN_DEVICE_LIST.contains(deviceInfo.deviceName.toUpperCase()) == false) {
                return;
            }
            // Logs the device only the first time one of the six fixed addresses is seen.
            if (!mLeDeviceListAdapter.mLeDevicesMap.containsKey(result.getDevice())) {
                // Code to filter only relevant devices before adding to the device list
                if ((deviceInfo.deviceAddress.equals("18:9B:A5:33:09:DE") == true)
                        || (deviceInfo.deviceAddress.equals("18:9B:A5:33:09:B2") == true)
                        || (deviceInfo.deviceAddress.equals("18:9B:A5:33:04:F9") == true)
                        || (deviceInfo.deviceAddress.equals("18:9B:A5:32:F7:80") == true)
                        || (deviceInfo.deviceAddress.equals("18:9B:A5:30:00:40") == true)
                        || (deviceInfo.deviceAddress.equals("18:9B:A5:32:F7:7A") == true)
                        ) {
                    if (Constants.DEBUG_MODE) {
                        Log.v(TAG, Shared._func_(CLS) + "FOUND DEVICE: " + deviceInfo.deviceName + " [RSSI = " + deviceInfo.deviceRSSI + "] [MAC = " + deviceInfo.deviceAddress + "]");
                    }
                }
            }

            // Only these six fixed addresses enter the map. Since addDevice keeps the first info,
            // the RSSI from the first accepted result is the one used for sorting.
            if ((deviceInfo.deviceAddress.equals("18:9B:A5:33:09:DE") == true)
                    || (deviceInfo.deviceAddress.equals("18:9B:A5:33:09:B2") == true)
                    || (deviceInfo.deviceAddress.equals("18:9B:A5:33:04:F9") == true)
                    || (deviceInfo.deviceAddress.equals("18:9B:A5:32:F7:80") == true)
                    || (deviceInfo.deviceAddress.equals("18:9B:A5:30:00:40") == true
                    || (deviceInfo.deviceAddress.equals("18:9B:A5:32:F7:7A") == true))) {
                addBluetoothDevice(result.getDevice(), deviceInfo);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            for (ScanResult result : results) {
                addBluetoothDevice(result.getDevice());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            if (Constants.DEBUG_MODE) {
                Log.e(TAG, "onScanFailed: " + errorCode);
            }
        }

        private void addBluetoothDevice(BluetoothDevice device) {
            mLeDeviceListAdapter.addDevice(device);
            mLeDeviceListAdapter.notifyDataSetChanged();
        }

        private void addBluetoothDevice(BluetoothDevice device, DeviceInfo pDeviceInfo) {
            mLeDeviceListAdapter.addDevice(device, pDeviceInfo);
            mLeDeviceListAdapter.notifyDataSetChanged();
        }
    };

    // Starts or stops scanning for the BLe device
    private void scanLeDevice(final boolean pEnable) {

        if (pEnable == true) { // Enables the scanning
            // The runnable ends the scan after SCAN_PERIOD unless the timer ends it first.
            mHandler.postDelayed(runnableScanLeDevice, SharedData.SCAN_PERIOD);

            // The scan filters on the advertised ServiceAdv UUID; discovery later looks for the
            // separate ServiceGen UUID.
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(SharedData.getBLeUUID(TAG_INDX, SharedData.ENUM_UUID.ENUM_UUID_ServiceAdv)))
                    .build();
            List<ScanFilter> scanFilters = new ArrayList<>();
            scanFilters.add(scanFilter);

            ScanSettings scanSettings = new ScanSettings.Builder().build();
            mBluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback); // Starts scanning

            // A one-element array gives the anonymous timer a mutable counter captured from a
            // local variable.
            final int[] timerCnt = {0};
            // State is read for this instance's own device, the one its broadcasts name.
            CountDownTimer countDownTimer = new CountDownTimer(SharedData.SCAN_PERIOD + 500, 1000) { // Starts a countDown timer

                @Override
                public void onTick(long millisUntilFinished) { // Triggered at every second
                    // Ticks while the shared state is Found, NotFound or Connecting are not
                    // counted.
                    SharedData.BLeState stateBLe = getBLeState(TAG_DEVICE);
                    if (stateBLe == SharedData.BLeState.ENUM_STATE_Found) {
                        return;
                    } else if (stateBLe == SharedData.BLeState.ENUM_STATE_NotFound) {
                        return;
                    } else if (stateBLe == SharedData.BLeState.ENUM_STATE_Connecting) {
                        return;
                    }

                    timerCnt[0]++;
                    if (Constants.DEBUG_MODE) {
                        Log.v(TAG, Shared._func_(CLS) + "Scanning BLe device... (" + timerCnt[0] + " seconds)");
                    }

                    // From the 8th counted tick on, the scan ends early if at least one device is
                    // in the map. Removing the runnable first keeps handleScanLeDevice from
                    // running a second time. With an empty map the timer keeps ticking and the
                    // runnable ends the scan.
                    if (timerCnt[0] >= 8) { // After 8 ticks
                        if (mLeDeviceListAdapter.mLeDevicesMap.isEmpty() == false) {
                            if (Constants.DEBUG_MODE) {
                                Log.v(TAG, Shared._func_(CLS) + "Scanning BLe device... (" + timerCnt[0] + " seconds)");
                            }
                            mHandler.removeCallbacks(runnableScanLeDevice);
                            mBluetoothLeScanner.stopScan(scanCallback);
                            setBLeScanning(TAG_DEVICE, false);

                            cancel();
                            handleScanLeDevice();
                        }
                    }
                }

                @Override
                public void onFinish() {
                }
            }.start();

        } else if (mBluetoothLeScanner != null) {
            // Stopping is skipped when no scanner was obtained.
            mBluetoothLeScanner.stopScan(scanCallback);
        }
    }

    private SharedData.BLeState getBLeState(String pDeviceName) {
        // Looks up the shared slot from the device name, not from TAG_INDX.
        return SharedBLe.bLeDeviceArray[SharedBLe.getArrayDeviceIndx(pDeviceName)].bLeDeviceState;
    }

    private void setBLeScanning(String pDeviceName, boolean pTrigger) {
        SharedBLe.bLeDeviceArray[SharedBLe.getArrayDeviceIndx(pDeviceName)].isBLeScanning = pTrigger;
    }

    /**
     * Reached from the runnable or the timer; without the BLUETOOTH permission it returns before
     * stopping the scan or broadcasting.
     */
    public void handleScanLeDevice() {
        if (ContextCompat.checkSelfPermission(mContext,
                android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            if (Constants.DEBUG_MODE) {
                Log.e(TAG, "scanLeDevice(final boolean pEnable) !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            }
            return;
        }

        mBluetoothLeScanner.stopScan(scanCallback); // Stops scanning

        // An empty map broadcasts NOT_FOUND and nothing more; no receiver is registered and no
        // service is bound.
        if (mLeDeviceListAdapter.mLeDevicesMap.size() <= 0) { // Error! list size is zero
            if (SharedData.getDebugMode(TAG_DEVICE, SharedData.ENUM_DebugMode.ENUM_DEBUG_BLeDevice) == true) if (Constants.DEBUG_MODE) {
                Log.d(TAG, "ERROR! Device not found");
            }
            broadcastUpdate(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN____NOT_FOUND);
        } else { // Filtering the device based on the RSSI value of the device
            broadcastUpdate(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN________FOUND);

            Map<BluetoothDevice, DeviceInfo> sortedMap =
                    mLeDeviceListAdapter.sortByValue(mLeDeviceListAdapter.mLeDevicesMap); // Sorts the device based on the RSSI value
            mLeDeviceListAdapter.printMap(sortedMap);
            mLeDeviceListAdapter.notifyDataSetChanged();

            // The map is non-empty in this branch, so next() always has a first entry: the
            // strongest device.
            Map.Entry<BluetoothDevice, DeviceInfo> entry = sortedMap.entrySet().iterator().next(); // Get the first entry of the device
            if (Constants.DEBUG_MODE) {
                Log.i(TAG, "Nearest BLe " + TAG_DEVICE + " found [" + entry.getKey() + " rssi = " + entry.getValue().deviceRSSI + "]");
            }

            // Only the address is kept; onServiceConnected uses it after the bind completes.
            mDeviceAddress = entry.getKey().getAddress();
            gattServiceIntent = SharedBLe.newGattServiceIntent(TAG_INDX, mContext); // Initiates the service to connect the device
            // Registered before binding, so broadcasts sent once the service connects reach the
            // receiver.
            Intent stickyIntent = registerReceiver(
                    mGattUpdateReceiver, makeGattUpdateIntentFilter()); // Starts the broadcast

            if (SharedData.getDebugMode(TAG_DEVICE, SharedData.ENUM_DebugMode.ENUM_DEBUG_BLeDevice) == true) if (Constants.DEBUG_MODE) {
                if (stickyIntent == null) {
                    Log.d(TAG, "registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter()) -> NULL");
                } else {
                    Log.d(TAG, "registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter()) -> " + stickyIntent.toString());
                }
            }

            // Binds the service to initialize and connect to the nearest device
            boolean isBound = mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
            if (SharedData.getDebugMode(TAG_DEVICE, SharedData.ENUM_DebugMode.ENUM_DEBUG_BLeDevice) == true) if (Constants.DEBUG_MODE) {
                Log.d(TAG, "mContext.bindService(...) -> " + isBound);
            }
        }
    }
}
