/*
 * Runs the plugin's Bluetooth LE side as an Android Service: it scans for sensors advertising one
 * fixed service UUID, picks one, holds a GATT link to it and relays its traffic as broadcast
 * Intents. startScanBluetoothDevice drops the current link, clears scannedBleArray and arms
 * mScanTimeout. onScanResult then either joins the M2Me device on a second link through
 * connect_new, or keeps the strongest entry per address so that connectToStrongestDevice can
 * connect the best one through connect, after 8 s of results or at SCAN_PERIOD. The GATT callbacks
 * discover services, enable notifications and turn each notification into a
 * BLE_DATA______AVAILABLE broadcast, while sendToSensor and writeValue push commands back on the
 * write characteristic. State is shared through static fields, chiefly instance, mBluetoothGatt,
 * mBluetoothGatt_new and DEVICE_NAME/DEVICE_ADDRESS, so onStartCommand or initialize must run
 * before any scan or connect.
 */
package com.lanvazo.golfinunityplugin.ble;

import android.Manifest;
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
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.lanvazo.golfinunityplugin.MessageHandler;
import com.lanvazo.golfinunityplugin.PluginMain;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.plugin.EventID;
import com.plugin.EventType;
import com.plugin.Main;
import com.plugin.SharedData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Besides the bound interface, other classes reach the running service through the static instance
 * field and read the links through the static GATT handles; the action and extra constants below
 * form the broadcast protocol that listeners filter on.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = Constants.APP_TYPE + "_BLE";
    /**
     * Set in onStartCommand and again in initialize. The GATT callbacks and
     * connectToStrongestDevice call back through it, so a scan or connect started before either of
     * those has run would meet null here.
     */
    public static BluetoothLeService instance = null;
    /**
     * Handle for the main sensor link, static so that other code can test it. connect sets it; the
     * disconnect callback, close() and the not-found branch of stopScanBluetoothDevice close it
     * and set it back to null, and sendToSensor treats null as disconnected.
     */
    public static BluetoothGatt mBluetoothGatt = null;
    /**
     * Handle for the second link to the M2Me device, opened by connect_new and driven by
     * mGattCallback_new. It is closed by its own disconnect callback, by connect_new before
     * reopening and by the not-found branch of stopScanBluetoothDevice; close() leaves it open.
     */
    public static BluetoothGatt mBluetoothGatt_new = null;
    /**
     * Device names accepted as main sensors. Each main-sensor scan result clears and refills it
     * from the SENSOR_DEVICE_* constants before testing the advertised name, and
     * searchScannedArray filters stored entries by it, so edits made elsewhere last only until the
     * next such result.
     */
    public static ArrayList<String> DEVICE_LIST = new ArrayList<String>();
    /**
     * Address of the M2Me device, written by onScanResult and connect_new; disconnect_new looks
     * the device up by it to ask the system for its connection state.
     */
    private String mM2MeSensor_address;
    public static String SENSOR_DEVICE_LANVAZO = "LANVAZO";
    public static String SENSOR_DEVICE_LANVAZO2 = "LANVAZO2";
    public static String SENSOR_DEVICE_TRUMINI = "";
    public static String SENSOR_DEVICE_GOLFIN = "GOLFIN";
    /**
     * Name matched against advertisements while a scan runs in M2Me mode, and the prefix of the
     * disconnect reply sent by disconnect_new.
     */
    public static String SENSOR_DEVICE_LANVAZO_EXTREME = "EXT-M2ME";
    public static String SENSOR_DEVICE_SITAX = "SITA-X"; //SITA-X

    public static String TARGET_DEVICE_LANVAZO = "LANVAZO";
    public static String TARGET_DEVICE_LANVAZO2 = "LANVAZO2";
    public static String TARGET_DEVICE_TRUMINI = "";
    public static String TARGET_DEVICE_GOLFIN = "GOLFIN";
    public static String TARGET_DEVICE_SITAX = "SITA-X"; //SITA-X


    /**
     * Name and address of whichever link reported STATE_CONNECTED most recently. Both connection
     * callbacks write them, so a connected M2Me device replaces the main sensor's values returned
     * by getDeviceName and getDeviceAddress.
     */
    public static String DEVICE_NAME = "";
    public static String DEVICE_ADDRESS = "";
    /**
     * Guard for searchScannedArray: set after it starts a connect so later timer ticks return
     * early, cleared by the main disconnect callback and by ReScan.
     */
    boolean isConnecting = false;
    /**
     * Keeps a repeated M2Me advertisement from starting another connect_new while one is under
     * way; cleared when the second link disconnects or is closed as not found.
     */
    boolean isConnecting_M2ME_Sensor = false;
    // Set by each scan from startScanBluetoothDevice's argument: BluetoothScanStarter passes PluginMain.needM2MeSensor.
    boolean needM2MeSensor = false;
    private boolean isScanning = false;
    /**
     * Cleared at every scan start and set by the first result, which then stamps
     * scanningStartTime; the 8 s early-connect test measures from that stamp.
     */
    boolean isScanStarted = false;
    boolean isReadyToConnect = false;

    /**
     * Service holding both the command characteristic used by writeValue and the notification
     * characteristic enabled in onServicesDiscovered. Matches compare UUID strings without case,
     * so the uppercase UUID passed in onServicesDiscovered still matches the lowercase form that
     * UUID.toString returns.
     */
    public static final String UUID_GOLFIN_SERVICE_FOR_WRITE = "0783b03e-8535-b5a0-7140-a304d2495cb7";
    public static final String UUID_GOLFIN_WRITE_NOTIFICATION_CHARACTER = "0783b03e-8535-b5a0-7140-a304d2495cba";

    /**
     * Timer created by ReScan that runs searchScannedArray every 3 s on its own thread.
     */
    Timer searchScannedArrayTaskTimer = null;
    /**
     * Candidates for the current scan, one entry per address. Cleared at each scan start and
     * sorted by connectToStrongestDevice.
     */
    public ArrayList<CustomBluetoothDevice> scannedBleArray = new ArrayList<CustomBluetoothDevice>();

    /**
     * Filled by initialize, or lazily by startScanBluetoothDevice on API 21 and up when initialize
     * has not set them.
     */
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Scanner and settings for API 21 and up. Each scan start rebuilds settings and stops any
     * earlier scan on this scanner before starting a new one.
     */
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    /**
     * Only ReScan writes this field; startScanBluetoothDevice builds its own local filter list.
     */
    private List<ScanFilter> filters;

    /**
     * Remote device object last looked up by connect or connect_new.
     */
    static BluetoothDevice bluetoothDevice = null;
    /**
     * Address of the last connect or connect_new target. connect_new compares against it to decide
     * whether to reopen its handle, and searchScannedArray sets it to null before choosing.
     */
    private String mBluetoothDeviceAddress = null;
    /**
     * Holds one of the public STATE_DEVICE_* codes (2 to 5). connect and connect_new set 2,
     * chargingCheckTimer sets 4 and the main disconnect callback sets 5; sendToSensor writes only
     * while it is 2, 3 or 4.
     */
    public int mConnectionState = STATE_DEVICE_DISCONNECTED;
    /**
     * Scan length in milliseconds, read each time the timeout is posted, so a change applies from
     * the next scan start; 20000 gives connectToStrongestDevice a 20 s deadline.
     */
    public static long SCAN_PERIOD = 20000;
    /**
     * Main-thread handler made by initialize or by the first scan start. It carries mScanTimeout
     * and, below API 21, every scan result, so it must exist before the scan callback fires.
     */
    private Handler handler = null;


    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * Public connection codes kept in mConnectionState; they are a separate set from the private
     * STATE_* values above even where the numbers coincide.
     */
    public static final int STATE_DEVICE___CONNECTING = 2;
    public static final int STATE_SERVICE__DISCOVERED = 3;
    public static final int STATE_DEVICE____CONNECTED = 4;
    public static final int STATE_DEVICE_DISCONNECTED = 5;

    /**
     * Action strings sent with sendBroadcast as the sensor moves through scan, connect and
     * disconnect. Only the data, write and service-discovered actions carry extras: EXTRA_ADDRESS,
     * plus EXTRA_STATUS for writes or EXTRA_DATA and EXTRA_UUID for data.
     */
    public final static String BLE_DEVICE___CONNECTING = "com.lanvazo.BLE_DEVICE___CONNECTING";
    public final static String BLE_DEVICE________FOUND = "com.lanvazo.BLE_DEVICE________FOUND";
    public final static String BLE_DEVICE____NOT_FOUND = "com.lanvazo.BLE_DEVICE____NOT_FOUND";
    public final static String BLE_DEVICE_____SCANNING = "com.lanvazo.BLE_DEVICE_____SCANNING";
    public final static String BLE_DEVICE____CONNECTED = "com.lanvazo.BLE_DEVICE____CONNECTED";
    public final static String BLE_DEVICE__FW_CHECKING = "com.lanvazo.BLE_DEVICE__FW_CHECKING";
    public final static String BLE_DEVICE_DISCONNECTED = "com.lanvazo.BLE_DEVICE_DISCONNECTED";
    public final static String ACTION__FIRMWARE_FAILED = "com.lanvazo.ACTION__FIRMWARE_FAILED";
    public final static String ACTION_FIRMWARE_UPDATED = "com.lanvazo.ACTION_FIRMWARE_UPDATED";

    public final static String BLE_SERVICE__DISCOVERED = "com.lanvazo.BLE_SERVICE__DISCOVERED";
    public final static String BLE_M2ME_SERVICE_DISCOVERED = "com.lanvazo.BLE_M2ME_SERVICE_DISCOVERED";

    public final static String BLE_DATA______AVAILABLE = "com.lanvazo.BLE_DATA______AVAILABLE";
    public final static String BLE_DATA__________WRITE = "com.lanvazo.BLE_DATA__________WRITE";
    public final static String BLE_M2ME_DATA_____AVAILABLE = "com.lanvazo.BLE_M2ME_DATA_____AVAILABLE";

    /**
     * Actions for the test screen. Only TESTAPP____STATE_REPORT and TESTAPP_____DEVICE_INFO are
     * sent here, through PluginMain's stored context, and only when a test proxy is set or
     * device-info mode is on.
     */
    public final static String TESTAPP__LEVEL1_SUCCESS = "com.lanvazo.TESTAPP__LEVEL1_SUCCESS";
    public final static String TESTAPP__LEVEL1_FAILURE = "com.lanvazo.TESTAPP__LEVEL1_FAILURE";
    public final static String TESTAPP__LEVEL2_SUCCESS = "com.lanvazo.TESTAPP__LEVEL2_SUCCESS";
    public final static String TESTAPP__LEVEL2_FAILURE = "com.lanvazo.TESTAPP__LEVEL2_FAILURE";
    public final static String TESTAPP_READY_FOR_SWING = "com.lanvazo.TESTAPP_READY_FOR_SWING";
    public final static String TESTAPP_____SHOT_CANCEL = "com.lanvazo.TESTAPP_____SHOT_CANCEL";
    public final static String TESTAPP_____SHOT_REPORT = "com.lanvazo.TESTAPP_____SHOT_REPORT";
    public final static String TESTAPP____CALIBRARTION = "com.lanvazo.TESTAPP____CALIBRARTION";
    public final static String TESTAPP_____DEVICE_INFO = "com.lanvazo.TESTAPP_____DEVICE_INFO";
    public final static String TESTAPP____STATE_REPORT = "com.lanvazo.TESTAPP____STATE_REPORT";
    public final static String TESTAPP_____ORIENTATION = "com.lanvazo.TESTAPP_____ORIENTATION";
    public final static String TESTAPP__GYRO_MAGN_AXIS = "com.lanvazo.TESTAPP__GYRO_MAGN_AXIS";
    public final static String TESTAPP___GYRO_MAGN_ALL = "com.lanvazo.TESTAPP___GYRO_MAGN_ALL";
    public final static String TESTAPP___ADDRESS_ANGLE = "com.lanvazo.TESTAPP___ADDRESS_ANGLE";
    public final static String TESTAPP___BATTERY_LEVEL = "com.lanvazo.TESTAPP___BATTERY_LEVEL";


    /**
     * EXTRA_DATA holds the raw characteristic bytes, EXTRA_UUID the characteristic UUID as a
     * string, EXTRA_STATUS the GATT status int and EXTRA_ADDRESS the sending device's address.
     */
    public final static String EXTRA_DATA = "com.lanvazo.bluetooth.le.EXTRA_DATA";
    public final static String EXTRA_UUID = "com.lanvazo.bluetooth.le.EXTRA_UUID";
    public final static String EXTRA_STATUS = "com.lanvazo.bluetooth.le.EXTRA_STATUS";
    public final static String EXTRA_ADDRESS = "BLE_ADDRESS";

    /**
     * Advertised service UUID used as the only scan filter. The string form feeds ReScan and the
     * ParcelUuid form feeds startScanBluetoothDevice; both start from the same UUID text and must
     * be changed together.
     */
    public static String String_LANVAZO_advertisedService = "0783B03E-8535-B5A0-7140-000037313039";
    public static final ParcelUuid ParcelUuid_LANVAZO_advertisedService = ParcelUuid.fromString("0783B03E-8535-B5A0-7140-000037313039");

    /**
     * Scan timing in milliseconds, updated only by onScanResult. scanningPeriod is the time since
     * the last once-per-second check and scanningDuration the time since the scan's first result;
     * both timestamps start at object creation.
     */
    long scanningPeriod = 0L;
    long scanningDuration = 0L;
    long scanningTimestamp = System.currentTimeMillis();
    long scanningStartTime = System.currentTimeMillis();

    /**
     * Scan timeout. It is posted SCAN_PERIOD after startScanBluetoothDevice and removed by
     * close(), by a scan restart, by the 8 s early connect and by the M2Me join in onScanResult.
     */
    private Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            connectToStrongestDevice();
        }
    };

    /**
     * Picks the strongest stored candidate and connects to it. Example: entries A at -70 dBm and B
     * at -55 dBm sort to B, A, so B is announced with BLE_DEVICE________FOUND and passed to
     * connect. With no entries nothing is connected here; the scan stop it begins with then closes
     * any GATT handles and broadcasts BLE_DEVICE____NOT_FOUND.
     */
    private void connectToStrongestDevice()
    {
        // Stopping first ends the scan before the pick, and with an empty list this call is what
        // runs the not-found handling.
        stopScanBluetoothDevice();
        PluginMain.mScanning = false;

        // Select one of the found BLe device(s)
        if (null != scannedBleArray && scannedBleArray.size() > 0) {
            Log.i(BluetoothLeService.TAG, "@>> Scanned device list:");
            // Strongest signal (highest rssi) first
            Collections.sort(scannedBleArray, new Comparator<CustomBluetoothDevice>() {
                @Override
                public int compare(CustomBluetoothDevice v1, CustomBluetoothDevice v2) {
                    // The comparator logs its first argument on every comparison, so one device
                    // may appear several times in the log, and a single entry is never logged
                    // because no comparison takes place.
                    Log.i(BluetoothLeService.TAG,"@>> scannedBleArray device found [" + v1.device_address  + " rssi = " + v1.rssi + "]");
                    // Arguments are swapped to sort by descending rssi: comparing -55 with -70
                    // yields a negative value, placing -55 first.
                    return Integer.compare(v2.rssi, v1.rssi);
                }
            });
            CustomBluetoothDevice device = scannedBleArray.get(0);
            Log.i(BluetoothLeService.TAG, "@>> Nearest device found [" + device.device_address + " rssi = " + device.rssi + "]" + "123467890");

            Intent broadcastIntent = new Intent(BLE_DEVICE________FOUND);
            sendBroadcast(broadcastIntent);

            // Goes through the static instance, which onStartCommand or initialize set to this
            // service.
            instance.connect(device.device_address);
        }
    }


    /**
     * No setup here; Bluetooth objects are made in onStartCommand through initialize, or lazily by
     * the scan start.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    public String getDeviceName() { return DEVICE_NAME; }

    public String getDeviceAddress() {
        return DEVICE_ADDRESS;
    }

    // Implements callback methods for GATT events that the app cares about. For example,
    // connection change and services discovered.
    private BluetoothGattCallback mGattCallback = null;
    /**
     * Callbacks are rebuilt before each connection: connect calls createCallback and connect_new
     * calls createCallback_new, so every GATT handle gets a fresh callback object.
     */
    private BluetoothGattCallback mGattCallback_new = null;

    /**
     * Builds the callback for the main sensor link. Its methods rely on the static mBluetoothGatt
     * set by connect and on the static instance, and they report to listeners through broadcasts
     * and PluginMain messages.
     */
    private void createCallback() {
        mGattCallback = null;

        mGattCallback = new BluetoothGattCallback() {
            // Connected: stop scanning, start service discovery and record the device name and
            // address. Disconnected: report once, reset plugin flags, close the handle and allow a
            // new connect.
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Any state change lowers the plugin's scanning flag, whether the link came up or
                // went down.
                PluginMain.mScanning = false;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // After a normal pick scannedBleArray still holds entries, so this stop only
                    // halts the scan and does not run the not-found close.
                    instance.stopScanBluetoothDevice();
                    int version = Build.VERSION.SDK_INT;
                    // On API 31 and up without BLUETOOTH_CONNECT the callback returns here,
                    // leaving the link up with no service discovery; the number at the end of each
                    // such log line tells the checks in this class apart.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        // TODO: Consider calling
                        //    ActivityCompat#requestPermissions
                        // here to request the missing permissions, and then overriding
                        //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                        //                                          int[] grantResults)
                        // to handle the case where the user grants the permission. See the documentation
                        // for ActivityCompat#requestPermissions for more details.
                        String release = Build.VERSION.RELEASE;
                        Log.e(TAG, "Android SDK: " + version + " (" + release + ") 01");
                        return;
                    }
                    // Discovery is requested on the handle stored by connect; its result arrives
                    // in onServicesDiscovered below, which enables notifications.
                    mBluetoothGatt.discoverServices();
                    DEVICE_NAME = mBluetoothGatt.getDevice().getName();
                    DEVICE_ADDRESS = mBluetoothGatt.getDevice().getAddress();
                    // Cleared on each connect so that chargingCheckTimer reports the connection
                    // unless the charging flag is set again during its wait.
                    PluginMain.isDevice___Charging = false;
                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Skipped when mConnectionState is already 5, as after an earlier report, so
                    // the messages and broadcasts go out once per drop while the cleanup below
                    // always runs.
                    if(mConnectionState != STATE_DEVICE_DISCONNECTED){
                        MessageHandler.isFwUpdating = false;
                        PluginMain.DEVICE_MODE = "Undefined";
                        // sendToSensor sends this same disconnected message when it finds no
                        // handle, so the app receives one format either way.
                        PluginMain.SendMsgToApp("<BTST>|" + PluginMain.BLE__DEVICE + "_DISCONNECTED|</BTST>");

                        Intent broadcastIntent = new Intent(BLE_DEVICE_DISCONNECTED);
                        sendBroadcast(broadcastIntent);

                        // Testing activity
                        if (PluginMain.testActivityProxy != null) {
                            Intent intent = new Intent(TESTAPP____STATE_REPORT);
                            intent.putExtra("str_status", "DEVICE DISCONNECTED");
                            PluginMain.mUnityContext.sendBroadcast(intent);
                        }
                    }

                    // State 5 lets a running connectingCheckTimer cancel at its next tick and
                    // makes sendToSensor refuse writes.
                    setConnectionState(STATE_DEVICE_DISCONNECTED);
                    PluginMain.isLoadedParam = false;
                    PluginMain.isTestingTuner = false;

                    // Closing releases the client handle; the null is what sendToSensor,
                    // chargingCheckTimer and the read and write helpers test to see that the link
                    // is gone.
                    if(mBluetoothGatt != null){
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }

                    // Lets searchScannedArray start another connect on its next run.
                    isConnecting = false;
                }
            }

            // Each completed write is reported as BLE_DATA__________WRITE with its GATT status and
            // the device address.
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                broadcastUpdate(BLE_DATA__________WRITE, status, gatt.getDevice().getAddress());
            }

            @Override
            // New services discovered
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // On success listeners get BLE_SERVICE__DISCOVERED first, then notifications are
                // turned on for the notification characteristic in the write service. If that
                // characteristic is missing, the call returns false and nothing is retried.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    broadcastUpdate(BLE_SERVICE__DISCOVERED, gatt.getDevice().getAddress());
                    instance.setCharacteristicNotification(
                            UUID_GOLFIN_SERVICE_FOR_WRITE, //Gatt Service UUID
                            "0783B03E-8535-B5A0-7140-A304D2495CB8", //Gatt Characteristic UUID for notification
                            true);
                } else {
                    // A failed discovery is only logged; no retry or disconnect follows.
                    Log.w(TAG, "@>> onServicesDiscovered received: " + status);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "@>> onCharacteristicRead: " + status);
                }
            }

            // Each notification becomes one BLE_DATA______AVAILABLE broadcast carrying the value
            // bytes, the characteristic UUID and the device address.
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                try {
                    // Exceptions are caught and logged here so that one failing notification does
                    // not escape the callback.
                    broadcastUpdate(BLE_DATA______AVAILABLE, characteristic, gatt.getDevice().getAddress());
                }catch(Exception ex){
                    Log.e(TAG, "ERROR in onCharacteristicChanged");
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * Builds the callback for the second link to the M2Me device. It mirrors the main callback but
     * sends no disconnect messages, leaves mConnectionState alone and does not enable
     * notifications itself.
     */
    private void createCallback_new() {
        mGattCallback_new = null;
        mGattCallback_new = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // With no stored scan results (connect_new before any scan), the scan stop
                    // would take this link for "not found" and close it.
                    if (instance.scannedBleArray.size() > 0) instance.stopScanBluetoothDevice();
                    int version = Build.VERSION.SDK_INT;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        // TODO: Consider calling
                        //    ActivityCompat#requestPermissions
                        // here to request the missing permissions, and then overriding
                        //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                        //                                          int[] grantResults)
                        // to handle the case where the user grants the permission. See the documentation
                        // for ActivityCompat#requestPermissions for more details.
                        String release = Build.VERSION.RELEASE;
                        Log.e(TAG, "Android SDK: " + version + " (" + release + ") 02");
                        return;
                    }
                    // Discovery runs on the second handle; onServicesDiscovered below reports it
                    // as BLE_M2ME_SERVICE_DISCOVERED.
                    mBluetoothGatt_new.discoverServices();
                    // These overwrite the main sensor's name and address, so after the M2Me device
                    // connects getDeviceName and getDeviceAddress return its values.
                    DEVICE_NAME = mBluetoothGatt_new.getDevice().getName();
                    DEVICE_ADDRESS = mBluetoothGatt_new.getDevice().getAddress();
                    PluginMain.isDevice___Charging = false;
                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.e("mtome", "M2ME Sensor Disconnected!!");
                    int beforeConnectionState = mConnectionState;
                    // Only the second handle is closed; the main link and mConnectionState are not
                    // touched by this disconnect.
                    if(mBluetoothGatt_new != null){
                        mBluetoothGatt_new.close();
                        mBluetoothGatt_new = null;
                    }

                    // Clearing the flag lets a later M2Me scan join the device again.
                    isConnecting_M2ME_Sensor = false;
                }
            }

            @Override
            // New services discovered
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Only announces discovery; enabling notifications on this link takes a
                    // separate call to setCharacteristicNotification_M2MeSensor.
                    broadcastUpdate(BLE_M2ME_SERVICE_DISCOVERED, gatt.getDevice().getAddress());
                } else {
                    Log.e("mtome", "M2Me onServicesDiscovered received(need Check) : " + status);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.e("mtome", "@>> onCharacteristicRead(need Check) : " + status);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Notifications from the second link use their own action, so listeners can tell
                // the two devices apart without comparing addresses.
                broadcastUpdate(BLE_M2ME_DATA_____AVAILABLE, characteristic, gatt.getDevice().getAddress());
            }

            // Write results on the second link are ignored, unlike the main link's
            // BLE_DATA__________WRITE broadcast.
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            }
        };
    }

    /**
     * All three overloads send an Intent carrying the device address under EXTRA_ADDRESS; they
     * differ only in the extra payload.
     */
    private void broadcastUpdate(final String action, final String devAddress) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ADDRESS, devAddress);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final int status, final String devAddress) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_ADDRESS, devAddress);
        sendBroadcast(intent);
    }

    /**
     * The value and UUID are read when the callback runs and stored under EXTRA_DATA and
     * EXTRA_UUID.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic, final String devAddress) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, characteristic.getValue());
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        intent.putExtra(EXTRA_ADDRESS, devAddress);
        sendBroadcast(intent);
    }

    /**
     * Plain setter; chargingCheckTimer and the disconnect callback use it, while connect and
     * connect_new write the field directly.
     */
    public void setConnectionState(int state){
        mConnectionState = state;
    }

    /**
     * Start entry point: records instance, waits one second on the main thread and then
     * initializes Bluetooth. An interrupt during the wait skips initialize, which the scan start
     * partly makes up for by creating the manager, adapter, handler and callback on demand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "@>> BLE initializing...");
        instance = this;
        try{
            Thread.sleep(1000);
            initialize();
        }
        catch(InterruptedException e){
            e.printStackTrace();
        }

        //Return Value
        //START_NOT_STICKY: 종료되면 시스템이 서비스를 재시작하지 않음
        //START_STICKY: 종료되면 시스템이 서비스를 재시작하지만, 실행되지 않았던 intent call이 다시 전달되지는 않음
        //START_REDELIVER_INTENT: 종료되면 전에 전달된 intent들이 서비스가 다시 시작되면서 전달됨

        return START_NOT_STICKY;
    }

    /**
     * Binding returns a LocalBinder whose getService hands out this same service object.
     */
    @Override
    public IBinder onBind(Intent intent) { return mBinder; }

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() { return BluetoothLeService.this; }
    }

    /**
     * Only logs; the GATT handles are released in close(), called from onUnbind.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "@>> BluetoothLeService.onDestroy()...");
    }

    /**
     * Unbinding stops scans, drops the scan timeout and closes the main link; the second link to
     * the M2Me device stays open.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  In this particular example, close() is
        // invoked when the UI is disconnected from the Service.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Prepares the manager, adapter, handler, scan callback, scanner and settings, returning false
     * at the first one that cannot be obtained. A non-null manager counts as done, so repeated
     * calls return true without redoing the rest.
     */
    public boolean initialize() {
        if (mBluetoothManager != null) {
            return true;
        }

        instance = this;

        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // A device with no Bluetooth adapter stops here, before the handler or callbacks exist.
        if ((mBluetoothAdapter = mBluetoothManager.getAdapter()) == null) {
            Log.e(TAG, "this device do not support Bluetooth 4.0.");
            return false;
        }

        // The handler must exist before createScanCallback, whose pre-21 callback posts each
        // result to it.
        handler = new Handler(Looper.getMainLooper());
        createScanCallback();

        // Android 5.0(API LEVEL 21) 이상
        if (Build.VERSION.SDK_INT >= 21) {
            // getBluetoothLeScanner returns null while Bluetooth is off; the scan start fetches
            // the scanner again when this field is null.
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();

            if (mLEScanner == null) {
                Log.e(TAG, "@>> Can not find BLE Scanner");
                Toast.makeText(this, "Can not find BLE Scanner", Toast.LENGTH_SHORT).show();
                return false;
            }

            // setReportDelay(0) asks for results one at a time through onScanResult rather than in
            // batches; every scan start replaces these settings anyway.
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build();
        }
        return true;
    }

    /**
     * Opens the main link to address. It returns true once the request is issued, and the outcome
     * arrives in mGattCallback; it returns false only with no adapter or a null address. State 2
     * and BLE_DEVICE___CONNECTING are set before any reply.
     */
    public boolean connect(final String address) {
        // A fresh callback object is made for each attempt, before the null checks, so even a
        // refused call replaces the previous one.
        createCallback();
        if (mBluetoothAdapter == null) {
            return false;
        }

        if (address == null) {
            return false;
        }
        bluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection attempt instead of waiting in the
        // background for the device to appear.
        mBluetoothGatt = bluetoothDevice.connectGatt(this, false, mGattCallback);
        Log.i(TAG, "@>> Connecting to nearest device...");
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_DEVICE___CONNECTING;
        Intent broadcastIntent = new Intent(BLE_DEVICE___CONNECTING);
        sendBroadcast(broadcastIntent);
        return true;
    }

    /**
     * Opens the second link to address. When address equals the last target and a handle exists,
     * that handle is closed and reopened, and the result of connect() on the new handle is
     * returned; otherwise any old handle is closed, a new one is opened and true is returned.
     */
    public boolean connect_new(final String address) {
        // Both paths below send this same BLE_DEVICE___CONNECTING intent, so listeners cannot tell
        // the two links apart by it.
        Intent broadcastIntent = new Intent(BLE_DEVICE___CONNECTING);
        if (mBluetoothAdapter == null) {
            return false;
        }

        if (address == null) {
            return false;
        }
        mM2MeSensor_address = address;
        createCallback_new();
        // mConnectionState is shared with the main link, so connecting the M2Me device also moves
        // it to 2.
        mConnectionState = STATE_DEVICE___CONNECTING;
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt_new != null) {

            if (mBluetoothGatt_new != null) {
                int version = Build.VERSION.SDK_INT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // TODO: Consider calling
                    //    ActivityCompat#requestPermissions
                    // here to request the missing permissions, and then overriding
                    //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                    //                                          int[] grantResults)
                    // to handle the case where the user grants the permission. See the documentation
                    // for ActivityCompat#requestPermissions for more details.
                    String release = Build.VERSION.RELEASE;
                    Log.e(TAG, "Android SDK: " + version + " (" + release + ") 04");
                    return false;
                }
                mBluetoothGatt_new.close();
                mBluetoothGatt_new = null;
            }
            mBluetoothGatt_new = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback_new);
            mBluetoothDeviceAddress = address;
            mConnectionState = STATE_DEVICE___CONNECTING;
            sendBroadcast(broadcastIntent);
            // connect() is called again on a handle just created with connectGatt; its boolean is
            // the method's result in this path.
            if (mBluetoothGatt_new.connect()) {
                return true;
            } else {
                return false;
            }

        }

        bluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
        if (bluetoothDevice == null) {
            return false;
        }
        // Closing any earlier handle first keeps only one second-link handle open.
        if (mBluetoothGatt_new != null) {
            mBluetoothGatt_new.close();
            mBluetoothGatt_new = null;
        }
        mBluetoothGatt_new = bluetoothDevice.connectGatt(this, false, mGattCallback_new);
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_DEVICE___CONNECTING;
        sendBroadcast(broadcastIntent);
        return true;
    }

    /**
     * Asks the main link to drop; the close and the disconnect broadcast happen later in the
     * callback. With no handle, or on API 31 and up without BLUETOOTH_CONNECT, nothing is sent.
     */
    public void disconnect() {

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        if (mBluetoothGatt != null) {
            int version = Build.VERSION.SDK_INT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // TODO: Consider calling
                //    ActivityCompat#requestPermissions
                // here to request the missing permissions, and then overriding
                //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                //                                          int[] grantResults)
                // to handle the case where the user grants the permission. See the documentation
                // for ActivityCompat#requestPermissions for more details.
                String release = Build.VERSION.RELEASE;
                Log.e(TAG, "Android SDK: " + version + " (" + release + ") 05");
                return;
            }
            mBluetoothGatt.disconnect();
        }
    }


    /**
     * Drops the second link only when the system reports it connected, then sends the app a reply
     * of the form "<REPLY_STATE>|EXT-M2ME_DISCONNECTED|</REPLY_STATE>". The handle itself is
     * closed later by the second callback.
     */
    public void disconnect_new() {
        if (mBluetoothAdapter == null || mBluetoothGatt_new == null) {
            return;
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mM2MeSensor_address);
        int version = Build.VERSION.SDK_INT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // TODO: Consider calling
            //    ActivityCompat#requestPermissions
            // here to request the missing permissions, and then overriding
            //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
            //                                          int[] grantResults)
            // to handle the case where the user grants the permission. See the documentation
            // for ActivityCompat#requestPermissions for more details.
            String release = Build.VERSION.RELEASE;
            Log.e(TAG, "Android SDK: " + version + " (" + release + ") 06");
            return;
        }
        // The system's own GATT state for this device decides, not the local flags; a link still
        // connecting is left alone.
        int connectionStatus = mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
        if (connectionStatus == BluetoothProfile.STATE_CONNECTED) {
            mBluetoothGatt_new.disconnect();
            PluginMain.SendMsgToApp("<REPLY_STATE>|" + SENSOR_DEVICE_LANVAZO_EXTREME + "_" + "DISCONNECTED|" + "</REPLY_STATE>");
        }

    }

    /**
     * Tears down scanning and the main link. The timeout is removed first so
     * connectToStrongestDevice cannot reconnect after the close, then both scan kinds are stopped,
     * then the handle is closed.
     */
    public void close() {
        if (handler != null)
            handler.removeCallbacks(mScanTimeout);

        // bleLeScanCallback exists only below API 21, so on newer devices this block, with its
        // permission return, is skipped.
        if (mBluetoothAdapter != null && bleLeScanCallback != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // TODO: Consider calling
                //    ActivityCompat#requestPermissions
                // here to request the missing permissions, and then overriding
                //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                //                                          int[] grantResults)
                // to handle the case where the user grants the permission. See the documentation
                // for ActivityCompat#requestPermissions for more details.
                String release = Build.VERSION.RELEASE;
                Log.e(TAG, "Android SDK: " + Build.VERSION.SDK_INT + " (" + release + ") 07");
                return;
            }
            mBluetoothAdapter.stopLeScan(bleLeScanCallback);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mLEScanner != null && bleScanCallback != null) {
                mLEScanner.stopScan(bleScanCallback);
            }
        }

        // With no main handle there is nothing more to release.
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }


    /**
     * Queues a read on the main link; the result only reaches onCharacteristicRead, which logs it,
     * so no broadcast follows a read.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        int version = Build.VERSION.SDK_INT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // TODO: Consider calling
            //    ActivityCompat#requestPermissions
            // here to request the missing permissions, and then overriding
            //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
            //                                          int[] grantResults)
            // to handle the case where the user grants the permission. See the documentation
            // for ActivityCompat#requestPermissions for more details.
            String release = Build.VERSION.RELEASE;
            Log.e(TAG, "Android SDK: " + version + " (" + release + ") 08");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Finds the characteristic by walking the discovered services and comparing UUID strings
     * without case, then enables or disables its notifications. Returns false with no handle or no
     * match; only the first matching characteristic in the first matching service is used.
     */
    public boolean setCharacteristicNotification(String serviceUuid, String characteristicUuid, boolean enabled) {

        if (mBluetoothGatt == null) {
            return false;
        }

        // getServices lists what the last discovery found, so this lookup works only after
        // onServicesDiscovered has reported success.
        List<BluetoothGattService> serviceList = mBluetoothGatt.getServices();

        for (BluetoothGattService service : serviceList) {
            if (service.getUuid().toString().equalsIgnoreCase(serviceUuid)) {
                List<BluetoothGattCharacteristic> charList = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : charList) {
                    if (characteristic.getUuid().toString().equalsIgnoreCase(characteristicUuid)) {
                        return setCharacteristicNotification(characteristic, enabled);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Enabling takes two steps: the local registration routes notifications to the callback, and
     * the descriptor write tells the device to send them. A failed local step returns false before
     * the write.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        int version = Build.VERSION.SDK_INT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // TODO: Consider calling
            //    ActivityCompat#requestPermissions
            // here to request the missing permissions, and then overriding
            //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
            //                                          int[] grantResults)
            // to handle the case where the user grants the permission. See the documentation
            // for ActivityCompat#requestPermissions for more details.
            String release = Build.VERSION.RELEASE;
            Log.e(TAG, "Android SDK: " + version + " (" + release + ") 09");
            return false;
        }

        boolean registered = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        if (registered == false) {
            return registered;
        }

        UUID uuid = characteristic.getUuid();
        // The descriptor is the one named by SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG;
        // the value written to it switches notifications on or off on the device side.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (enabled) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        // The write is asynchronous; true means it was queued, not that the device accepted it.
        return mBluetoothGatt.writeDescriptor(descriptor);
    }


    /**
     * Both getters return null when their link is gone, which callers must check before iterating.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }

    public List<BluetoothGattService> getSupportedGattServicesFromM2MeSensor() {
        if (mBluetoothGatt_new == null) return null;
        return mBluetoothGatt_new.getServices();
    }

    /**
     * Writes value to the given characteristic of the main link without asking for a response.
     * Returns false with no handle or missing permission; otherwise it returns
     * writeCharacteristic's result, which tells whether the write was started.
     */
    public boolean sendCharacteristicData(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        // The write type and value are set on the characteristic before the permission check, so a
        // refused call still leaves value stored on it.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(value);

        int version = Build.VERSION.SDK_INT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // TODO: Consider calling
            //    ActivityCompat#requestPermissions
            // here to request the missing permissions, and then overriding
            //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
            //                                          int[] grantResults)
            // to handle the case where the user grants the permission. See the documentation
            // for ActivityCompat#requestPermissions for more details.
            String release = Build.VERSION.RELEASE;
            Log.e(TAG, "Android SDK: " + version + " (" + release + ") 10");
            return false;
        }

        return mBluetoothGatt.writeCharacteristic(characteristic);
    }


    /**
     * Only one of these is created, chosen by API level in createScanCallback; the other stays
     * null.
     */
    BluetoothAdapter.LeScanCallback bleLeScanCallback;
    ScanCallback bleScanCallback;

    /**
     * Builds the scan callback for the running API level. Both variants rebuild DEVICE_LIST and
     * store matching devices in scannedBleArray; only the API 21 variant handles M2Me mode, timing
     * and the early connect.
     */
    private void createScanCallback() {
        if (Build.VERSION.SDK_INT < 21) {
            bleLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    // Results are moved to the main-thread handler, so this variant changes
                    // scannedBleArray only there.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Both branches add the same SENSOR_DEVICE_* names, so the list built
                            // does not depend on this test.
                            if (!PluginMain.is_running_on_unity) {
                                DEVICE_LIST.clear();
                                if (SENSOR_DEVICE_LANVAZO.equals("LANVAZO")) {
                                    DEVICE_LIST.add(SENSOR_DEVICE_LANVAZO);
                                }
                                if (SENSOR_DEVICE_LANVAZO2.equals("LANVAZO2")) {
                                    DEVICE_LIST.add(SENSOR_DEVICE_LANVAZO2);
                                }
                                if (SENSOR_DEVICE_GOLFIN.equals("GOLFIN")) {
                                    DEVICE_LIST.add(SENSOR_DEVICE_GOLFIN);
                                }
                                if (SENSOR_DEVICE_TRUMINI.equals("TruMini")){
                                    DEVICE_LIST.add(SENSOR_DEVICE_TRUMINI);
                                }
                                if (SENSOR_DEVICE_SITAX.equals("SITA-X")){
                                    DEVICE_LIST.add(SENSOR_DEVICE_SITAX);
                                }
                            } else {
                                DEVICE_LIST.clear();
                                if (SENSOR_DEVICE_LANVAZO.equals("LANVAZO")) {
                                    DEVICE_LIST.add(SENSOR_DEVICE_LANVAZO);
                                }
                                if (SENSOR_DEVICE_LANVAZO2.equals("LANVAZO2")) {
                                    DEVICE_LIST.add(SENSOR_DEVICE_LANVAZO2);
                                }
                                if (SENSOR_DEVICE_GOLFIN.equals("GOLFIN")) {
                                    DEVICE_LIST.add(SENSOR_DEVICE_GOLFIN);
                                }
                                if (SENSOR_DEVICE_TRUMINI.equals("TruMini")){
                                    DEVICE_LIST.add(SENSOR_DEVICE_TRUMINI);
                                }
                                if (SENSOR_DEVICE_SITAX.equals("SITA-X")){
                                    DEVICE_LIST.add(SENSOR_DEVICE_SITAX);
                                }
                            }


                            int version = Build.VERSION.SDK_INT;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                // TODO: Consider calling
                                //    ActivityCompat#requestPermissions
                                // here to request the missing permissions, and then overriding
                                //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                //                                          int[] grantResults)
                                // to handle the case where the user grants the permission. See the documentation
                                // for ActivityCompat#requestPermissions for more details.
                                String release = Build.VERSION.RELEASE;
                                Log.e(TAG, "Android SDK: " + version + " (" + release + ") 11");
                                return;
                            }

                            // A device whose name is null or not in DEVICE_LIST is ignored.
                            if (!DEVICE_LIST.contains(device.getName())) {
                                return;
                            }
                            if (!scannedBleArray.contains(device)) {
                                CustomBluetoothDevice newDevice = new CustomBluetoothDevice(device, rssi);
                                Log.e(TAG, "@>> ADDING devices... (A) ");
                                scannedBleArray.add(newDevice);
                                Log.d(TAG, "@>> Scanned device = " + newDevice.device_name + newDevice.device_address + ", rssi = " + rssi);
                            }
                        }
                    });
                }
            };
        }
        else {
            // Callback for API 21 and up; it runs in one of two modes chosen by needM2MeSensor.
            bleScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    BluetoothDevice btDevice = result.getDevice();

                    // This check returns before anything is stored, so without BLUETOOTH_CONNECT
                    // on API 31 and up no device is ever added to the candidates.
                    int version = Build.VERSION.SDK_INT;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        // TODO: Consider calling
                        //    ActivityCompat#requestPermissions
                        // here to request the missing permissions, and then overriding
                        //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                        //                                          int[] grantResults)
                        // to handle the case where the user grants the permission. See the documentation
                        // for ActivityCompat#requestPermissions for more details.
                        String release = Build.VERSION.RELEASE;
                        Log.e(TAG, "Android SDK: " + version + " (" + release + ") 12");
                        return;
                    }

                    // 모든 BLE 디바이스를 구별한다.
                    if (null != btDevice.getName()) {
                        // Logs every named result with a test for the M2Me name, in both modes.
                        Log.e("mtome", "scaned ble name : " + btDevice.getName() + " / " + btDevice.getName().equals("EXT-M2ME"));
                    }
                    // A scan for the M2Me device joins only EXT-M2ME, on the second GATT link. It is kept in
                    // scannedBleArray so the scan stop at its connect does not take it for "not found" and
                    // close that link, and the timeout is dropped so the scan does not connect() it too.
                    if (needM2MeSensor) {
                        // Only the first matching advertisement starts a connection; the flag
                        // blocks the rest until the second link drops or is closed.
                        if (SENSOR_DEVICE_LANVAZO_EXTREME.equals(btDevice.getName()) && !isConnecting_M2ME_Sensor) {
                            isConnecting_M2ME_Sensor = true;
                            mM2MeSensor_address = btDevice.getAddress();
                            scannedBleArray.add(new CustomBluetoothDevice(btDevice, result.getRssi()));
                            handler.removeCallbacks(mScanTimeout);
                            connect_new(mM2MeSensor_address);
                        }
                        // In M2Me mode nothing else happens: no DEVICE_LIST, no timing and no
                        // early connect.
                        return;
                    }
                    // Rebuilt on each result; both branches add the same names.
                    if (!PluginMain.is_running_on_unity) {
                        DEVICE_LIST.clear();
                        if (SENSOR_DEVICE_LANVAZO.equals("LANVAZO")) {
                            DEVICE_LIST.add(SENSOR_DEVICE_LANVAZO);
                        }
                        if (SENSOR_DEVICE_LANVAZO2.equals("LANVAZO2")) {
                            DEVICE_LIST.add(SENSOR_DEVICE_LANVAZO2);
                        }
                        if (SENSOR_DEVICE_GOLFIN.equals("GOLFIN")) {
                            DEVICE_LIST.add(SENSOR_DEVICE_GOLFIN);
                        }
                        if (SENSOR_DEVICE_TRUMINI.equals("TruMini")){
                            DEVICE_LIST.add(SENSOR_DEVICE_TRUMINI);
                        }
                        if (SENSOR_DEVICE_SITAX.equals("SITA-X")){
                            DEVICE_LIST.add(SENSOR_DEVICE_SITAX);
                        }

                    } else {
                        DEVICE_LIST.clear();
                        if (SENSOR_DEVICE_LANVAZO.equals("LANVAZO")) {
                            DEVICE_LIST.add(SENSOR_DEVICE_LANVAZO);
                        }
                        if (SENSOR_DEVICE_LANVAZO2.equals("LANVAZO2")) {
                            DEVICE_LIST.add(SENSOR_DEVICE_LANVAZO2);
                        }
                        if (SENSOR_DEVICE_GOLFIN.equals("GOLFIN")) {
                            DEVICE_LIST.add(SENSOR_DEVICE_GOLFIN);
                        }
                        if (SENSOR_DEVICE_TRUMINI.equals("TruMini")){
                            DEVICE_LIST.add(SENSOR_DEVICE_TRUMINI);
                        }
                        if (SENSOR_DEVICE_SITAX.equals("SITA-X")){
                            DEVICE_LIST.add(SENSOR_DEVICE_SITAX);
                        }

                    }

                    // Each scan start clears isScanStarted, so scanningDuration is measured from
                    // the scan's first result.
                    if (!isScanStarted) {
                        scanningStartTime = System.currentTimeMillis();
                        isScanStarted = true;
                    }
                    // Example: a first result at 0.3 s sets scanningStartTime. A result 1.2 s
                    // after the last check gives scanningPeriod 1200, so the check runs and resets
                    // the stamp. Once a check sees scanningDuration above 8000, say 8.6 s, with at
                    // least one stored entry, the scan connects early.
                    scanningPeriod = System.currentTimeMillis() - scanningTimestamp;
                    scanningDuration = System.currentTimeMillis() - scanningStartTime;
                    // The checks run at most about once per second and only when a result arrives,
                    // so with no results the 20 s timeout decides.
                    if (scanningPeriod > 1000) {
                        scanningTimestamp = System.currentTimeMillis();
                        scanningPeriod = 0L;
                        // Each check raises the plugin's scanning flag again while results keep
                        // arriving.
                        PluginMain.mScanning = true;
                        // Stop scanning and connect once devices were found after 8 seconds of scanning
                        if (scanningDuration > 8000 && scannedBleArray.size() > 0) {
                            Log.i(BluetoothLeService.TAG, "@>> Scanning devices... " + btDevice.getName() + "(b)  NEED TO STOP SCAN!!!");
                            isReadyToConnect = true;
                            // Removing the pending timeout first keeps mScanTimeout from
                            // running connectToStrongestDevice a second time when SCAN_PERIOD expires.
                            handler.removeCallbacks(mScanTimeout);
                            // Runs the same stop, sort, announce and connect as the timeout does.
                            connectToStrongestDevice();
                        }
                        // keep scanning
                        else {
                            Log.i(BluetoothLeService.TAG, "@>> Scanning devices... " + btDevice.getName() + "(b)");
                        }
                    }

                    // The timing checks above run for every result, but only names in DEVICE_LIST
                    // are stored.
                    if (!DEVICE_LIST.contains(btDevice.getName())) {
                        return;
                    }
                    if (!scannedBleArray.contains(btDevice)) {
                        // Candidate built from this sighting; its rssi competes with the strongest
                        // stored entry for the same address.
                        CustomBluetoothDevice newDevice = new CustomBluetoothDevice(btDevice, result.getRssi());
                        boolean alreadyExists = false;
                        CustomBluetoothDevice tempDevice = null;
                        CustomBluetoothDevice highRssiDevice = null;
                        // Finds the strongest stored entry with the same address, keeping the
                        // first one on ties.
                        for (int j = 0; j < scannedBleArray.size(); j++) {
                            tempDevice = scannedBleArray.get(j);
                            if (newDevice.device_address.equals(tempDevice.device_address)) {
                                if ((null == highRssiDevice) || (highRssiDevice.rssi <  tempDevice.rssi)) {
                                    highRssiDevice = tempDevice;
                                }
                            }
                        }
                        // Remove every entry with the same address
                        alreadyExists = true;
                        // Removing and then re-adding leaves exactly one entry per address, placed
                        // at the end of the list. List order therefore follows the last sighting,
                        // which is why connectToStrongestDevice sorts before picking.
                        while (alreadyExists) {
                            // Each pass removes the first entry with this address and repeats
                            // until none is left.
                            alreadyExists = false;
                            int existingIndex = -1;
                            for (int i = 0; i < scannedBleArray.size(); i++) {
                                CustomBluetoothDevice existingDevice = scannedBleArray.get(i);
                                if (newDevice.device_address.equals(existingDevice.device_address)) {
                                    alreadyExists = true;
                                    existingIndex = i;
                                    break;
                                }
                            }
                            if (alreadyExists) {
                                scannedBleArray.remove(existingIndex);
                            }
                        }
                        // When Main._UPGRADE_ is set, each stored sighting is also reported to the
                        // library as a Bluetooth scan event with empty strings as its arguments.
                        if (Main._UPGRADE_) {
                            Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe__STATE_SCAN, "", "");
                        }
                        // Keeps the stronger of the old and new readings. Example: a stored -60
                        // and a new -75 re-add the stored -60 entry; a new -50 replaces it; equal
                        // values keep the new one. A first sighting is added as it is.
                        if (null == highRssiDevice) {
                            scannedBleArray.add(newDevice);
                        }
                        else if (highRssiDevice.rssi > newDevice.rssi) {
                            scannedBleArray.add(highRssiDevice);
                        }
                        else {
                            scannedBleArray.add(newDevice);
                        }
                    }
                }

                // Batch results are passed to the base class and otherwise ignored.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // A failed scan starts again through startScanBluetoothDevice(false), which
                    // also disconnects the main link, clears the candidates and re-arms the
                    // timeout; each further failure repeats this.
                    super.onScanFailed(errorCode);

                    Log.e("Scan Failed", "Error Code: " + errorCode + ", Retry without uuid filters");
                    startScanBluetoothDevice(false);
                }
            };
        }
    }

    /**
     * TimerTask wrapper that runs searchScannedArray on the Timer's thread.
     */
    class searchScannedArrayTask extends TimerTask {
        @Override
        public void run() {
            Log.e(TAG, "searchScannedArrayTask is running");
            searchScannedArray();
        }
    }

    /**
     * Alternative scan start: clears the connect guard, schedules a plain scan stop after
     * SCAN_PERIOD, starts polling searchScannedArray and, after a 2 s wait on the calling thread,
     * starts a filtered scan. Unlike startScanBluetoothDevice it posts no mScanTimeout and does
     * not disconnect the main link.
     */
    private void ReScan() {
        isConnecting = false;
        isScanStarted = false;
        // Stops scanning after a pre-defined scan period.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScanBluetoothDevice();
            }
        }, SCAN_PERIOD);

        if (searchScannedArrayTaskTimer != null)
            searchScannedArrayTaskTimer = null;

        searchScannedArrayTaskTimer = new Timer();
        // First poll after 3 s, then every 3 s until the timer is cancelled.
        searchScannedArrayTaskTimer.schedule(new searchScannedArrayTask(), 3000, 3000);
        isScanning = true;

        if (scannedBleArray != null)
            scannedBleArray.clear();
        else
            scannedBleArray = new ArrayList<CustomBluetoothDevice>();

        try {
            // The two-second sleep blocks whatever thread called ReScan before the scan starts.
            Thread.sleep(2000);


            filters = new ArrayList<ScanFilter>();
            UUID LANVAZO_SERVICE_UUID = UUID.fromString(String_LANVAZO_advertisedService);
            ParcelUuid LANVAZO_ParcelUuid = new ParcelUuid(LANVAZO_SERVICE_UUID);
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(LANVAZO_ParcelUuid).build();
            filters.add(filter);

            if (mLEScanner == null) {
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
            else {
                int version = Build.VERSION.SDK_INT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // TODO: Consider calling
                    //    ActivityCompat#requestPermissions
                    // here to request the missing permissions, and then overriding
                    //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                    //                                          int[] grantResults)
                    // to handle the case where the user grants the permission. See the documentation
                    // for ActivityCompat#requestPermissions for more details.
                    String release = Build.VERSION.RELEASE;
                    Log.e(TAG, "Android SDK: " + version + " (" + release + ") 13");
                    return;
                }
                // Stopping before starting matters because starting a scan with a callback that is
                // already scanning fails and would reach onScanFailed.
                mLEScanner.stopScan(bleScanCallback);
            }

            List<ScanFilter> filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid_LANVAZO_advertisedService).build());

            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // Cleared again right before the start, dropping anything added during the sleep.
            if (scannedBleArray != null)
                scannedBleArray.clear();
            else
                scannedBleArray = new ArrayList<CustomBluetoothDevice>();

            mLEScanner.startScan(filters, settings, bleScanCallback);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts a scan for main sensors, or, with m2meSensorOnly true, for the M2Me device on the
     * second link. It drops the main link, clears the candidates, re-arms the SCAN_PERIOD timeout
     * and broadcasts BLE_DEVICE_____SCANNING.
     */
    public void startScanBluetoothDevice(final boolean m2meSensorOnly) {
        needM2MeSensor = m2meSensorOnly;
        isScanStarted = false;
        // The main link is asked to drop before scanning, so starting any scan, including the M2Me
        // one, ends the main connection.
        disconnect();

        if (scannedBleArray != null)
            scannedBleArray.clear();
        else
            scannedBleArray = new ArrayList<CustomBluetoothDevice>();

        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        } else {
            // Cancelling the earlier timeout leaves only one pending connectToStrongestDevice, due
            // SCAN_PERIOD (20 s) after the latest call.
            handler.removeCallbacks(mScanTimeout);
        }
        // 설정한 시간 이후에 스캔을 멈춘다.
        handler.postDelayed(mScanTimeout, SCAN_PERIOD);

        // Below API 21 the legacy scan is started with bleLeScanCallback and no filter, so the
        // name matching in that callback does the selecting.
        if (Build.VERSION.SDK_INT < 21) {
            UUID[] LANVAZO_SERVICE_UUID = {UUID.fromString("0783B03E-8535-B5A0-7140-000037313039")};
            int version = Build.VERSION.SDK_INT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // TODO: Consider calling
                //    ActivityCompat#requestPermissions
                // here to request the missing permissions, and then overriding
                //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                //                                          int[] grantResults)
                // to handle the case where the user grants the permission. See the documentation
                // for ActivityCompat#requestPermissions for more details.
                String release = Build.VERSION.RELEASE;
                Log.e(TAG, "Android SDK: " + version + " (" + release + ") 14");
                return;
            }
            mBluetoothAdapter.startLeScan(bleLeScanCallback);
        } else {
            // These lazy lookups let a scan start even when initialize did not run or stopped
            // early.
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            }

            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = mBluetoothManager.getAdapter();
            }

            if (bleScanCallback == null) {
                createScanCallback();
            }

            List<ScanFilter> filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid_LANVAZO_advertisedService).build());

            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();


            if (scannedBleArray != null)
                scannedBleArray.clear();
            else
                scannedBleArray = new ArrayList<CustomBluetoothDevice>();

            // A stop before the start keeps the same callback from being registered twice.
            if ( mLEScanner == null ) {
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
            else {
                mLEScanner.stopScan(bleScanCallback);
            }
            // Results arrive in bleScanCallback; this scan ends through stopScanBluetoothDevice or
            // close().
            mLEScanner.startScan(filters, settings, bleScanCallback);
        }

        Intent broadcastIntent = new Intent(BLE_DEVICE_____SCANNING);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Called at every scan end and on each connect (on the second link's only with stored
     * results). With an empty result list it closes both GATT
     * handles and broadcasts BLE_DEVICE____NOT_FOUND; with results it only stops scanning. Any
     * exception is swallowed, which also skips the not-found handling.
     */
    public void stopScanBluetoothDevice() {
        try{
            // Below API 21 both stop calls run.
            if (Build.VERSION.SDK_INT < 21) {
                int version = Build.VERSION.SDK_INT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // TODO: Consider calling
                    //    ActivityCompat#requestPermissions
                    // here to request the missing permissions, and then overriding
                    //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                    //                                          int[] grantResults)
                    // to handle the case where the user grants the permission. See the documentation
                    // for ActivityCompat#requestPermissions for more details.
                    String release = Build.VERSION.RELEASE;
                    Log.e(TAG, "Android SDK: " + version + " (" + release + ") 15");
                    return;
                }
                mBluetoothAdapter.stopLeScan(bleLeScanCallback);
                mLEScanner.stopScan(bleScanCallback);
            } else {
                mLEScanner.stopScan(bleScanCallback);
            }

            // Handling device NOT found case
            if ((scannedBleArray != null) && (scannedBleArray.size() == 0) ) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }

                if (mBluetoothGatt_new != null) {
                    mBluetoothGatt_new.close();
                    mBluetoothGatt_new = null;
                    // close() brings no disconnect callback to clear this, so a later scan joins
                    // the M2Me device again.
                    isConnecting_M2ME_Sensor = false;
                }

                // Listeners get BLE_DEVICE____NOT_FOUND only when this stop finds no candidates,
                // whichever path called it.
                Intent broadcastIntent = new Intent(BLE_DEVICE____NOT_FOUND);
                sendBroadcast(broadcastIntent);
            }
        }
        catch(Exception ex){
            // do nothing
        }
    }

    /**
     * Polling pick used with ReScan: it skips while a connect is in progress, otherwise it picks
     * the strongest entry whose name is in DEVICE_LIST, stops scanning, broadcasts
     * BLE_DEVICE________FOUND and connects. Example: entries A at -80 and B at -60, both listed,
     * give B. Any exception is logged and the run ends.
     */
    public void searchScannedArray() {// Select one of the found BLe device(s)
        try{
            if (isConnecting) {
                Log.e("mtome", "searchScannedArrayTask is already isConnecting...");
                return;
            }

            mBluetoothDeviceAddress = null;
            if (0 < scannedBleArray.size()) {
                Log.i(BluetoothLeService.TAG, "@>> Scanned device list: ");
                // The first entry is the starting pick even if its name is not in DEVICE_LIST;
                // only a listed entry with higher rssi replaces it.
                CustomBluetoothDevice highRssi_device = scannedBleArray.get(0);
                CustomBluetoothDevice device;
                for (int i = 0; i < scannedBleArray.size(); i++) {
                    device = scannedBleArray.get(i);
                    Log.i(BluetoothLeService.TAG, "@>> MAC Address = " + device.device_address + ", rssi = " + device.rssi);
                    if (!DEVICE_LIST.contains(device.device_name)) {
                        continue;
                    }
                    if (device.rssi > highRssi_device.rssi) {
                        highRssi_device = device;
                    }
                    if ((null != mBluetoothDeviceAddress) && (mBluetoothDeviceAddress.equals(device.device_address))) {
                        highRssi_device = device;
                        break;
                    }
                }
                device = highRssi_device;
                if (null != device) {
                    Log.i(BluetoothLeService.TAG, "@>> Stopping device scan...");
                    if (null != mBluetoothDeviceAddress) {
                        if (mBluetoothDeviceAddress.equals(device.device_address)) {
                            Log.i(BluetoothLeService.TAG, "@>> Previously paired device found [" + device.device_address + ", Rssi = " + device.rssi + "]");
                        }
                        else {
                            Log.i(BluetoothLeService.TAG, "@>> Nearest device found123 [" + device.device_address + ", Rssi = " + device.rssi + "]");
                        }
                    }
                    else {
                        Log.i(BluetoothLeService.TAG, "@>> Nearest device found [" + device.device_address + ", Rssi = " + device.rssi + "]");
                    }
                    // The list is non-empty here, so this stop only halts the scan before the
                    // connect.
                    stopScanBluetoothDevice();

                    Intent broadcastIntent = new Intent(BLE_DEVICE________FOUND);
                    sendBroadcast(broadcastIntent);

                    connect(device.device_address); // connect to scanned sensor
                    // Set after connect so that each following timer tick returns early until a
                    // disconnect or ReScan clears it.
                    isConnecting = true;
                }
            }
        }catch(Exception ex){
            Log.e(TAG, "ERROR in scanning BLE device!");
        }
    }

    /**
     * Formats each byte as two lowercase hex digits and a space, so {0x0A, 0xFF} gives "0a ff "
     * with a trailing space. The builder's initial size is only a capacity hint.
     */
    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(String.format("%02x ", b & 0xff));
        return sb.toString();
    }

    /**
     * Sends a command to the main sensor. While MessageHandler.isFwUpdating is set, commands whose
     * second byte is one of the listed values are dropped but reported as sent, so cmd needs at
     * least two bytes then. With no handle it tells the app the device is disconnected and returns
     * false; otherwise it writes only in states 2 to 4.
     */
    public boolean sendToSensor(byte[] cmd) {
        if (MessageHandler.isFwUpdating && ((cmd[1] == 32) || (cmd[1] == -128) || (cmd[1] == 5)
                || (cmd[1] == -101) || (cmd[1] == 21))) {
            return true;
        }
        if (mBluetoothGatt == null) {
            PluginMain.SendMsgToApp("<BTST>|" + PluginMain.BLE__DEVICE + "_DISCONNECTED|</BTST>");
            String strLog = "";
            for (int i = 0; i < cmd.length; i++) { strLog += String.format("%02X ", cmd[i]); }

            return false;
        }

        // Logs at most 17 bytes: the cut comes after index 16 is appended, so a 20-byte command
        // shows 17 hex pairs and "...".
        String strLog = "";
        for (int i = 0; i < cmd.length; i++) {
            strLog += String.format("%02X ", cmd[i] );
            if ( i > 15) { strLog += "..."; break; }
        }
        Log.d(TAG, "DATA SENT TO SENSOR: " + strLog);

        // State 2 is accepted, so commands can go out before chargingCheckTimer marks the link
        // connected; before services are discovered, writeValue finds nothing to write to.
        if((mConnectionState == BluetoothLeService.STATE_SERVICE__DISCOVERED) || (mConnectionState ==  BluetoothLeService.STATE_DEVICE____CONNECTED)
                || (mConnectionState ==  BluetoothLeService.STATE_DEVICE___CONNECTING)){
            return writeValue(cmd);
        }
        return false;
    }

    /**
     * Finds the command characteristic in the write service and sends value through
     * sendCharacteristicData, returning its result. With no main link the service list is null and
     * the exception path returns false; when the service or characteristic is not found, nothing
     * is written and the method still returns true.
     */
    public boolean writeValue(byte[] value) {
        try {
            List<BluetoothGattService> serviceList = instance.getSupportedGattServices();

            for (BluetoothGattService service : serviceList) {
                if (service.getUuid().toString().equalsIgnoreCase(UUID_GOLFIN_SERVICE_FOR_WRITE)) {
                    List<BluetoothGattCharacteristic> charList = service.getCharacteristics();

                    for (BluetoothGattCharacteristic characteristic : charList) {
                        if (characteristic.getUuid().toString().equalsIgnoreCase(UUID_GOLFIN_WRITE_NOTIFICATION_CHARACTER)) {
                            return sendCharacteristicData(characteristic, value);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Enables notifications on the second link: first the local registration, whose result is not
     * checked, then the descriptor write, whose queued-or-not result is returned.
     */
    public boolean setCharacteristicNotification_M2MeSensor(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt_new == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        Log.e("mtome", "mBluetoothGatt_new : " + mBluetoothGatt_new);
        Log.e("mtome", "characteristic : " + characteristic);

        int version = Build.VERSION.SDK_INT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // TODO: Consider calling
            //    ActivityCompat#requestPermissions
            // here to request the missing permissions, and then overriding
            //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
            //                                          int[] grantResults)
            // to handle the case where the user grants the permission. See the documentation
            // for ActivityCompat#requestPermissions for more details.
            String release = Build.VERSION.RELEASE;
            Log.e(TAG, "Android SDK: " + version + " (" + release + ") 16");
            return false;
        }
        mBluetoothGatt_new.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return mBluetoothGatt_new.writeDescriptor(descriptor);
    }

    /**
     * Writes msg to the command characteristic of the M2Me device, looked up by fixed UUIDs on
     * each call. It returns silently with no handle or no such service, and uses the
     * characteristic's current write type.
     */
    public void writeMessageToM2MeSensor(byte[] msg) {
        Log.d(TAG, "writing to-> LANVAZO EXTREME");
        if (mBluetoothAdapter == null || mBluetoothGatt_new == null) return;
        BluetoothGattService writeService = mBluetoothGatt_new.getService(UUID.fromString("f000bf70-0451-4000-b000-000000000000"));
        if (writeService == null) return;
        BluetoothGattCharacteristic writeCharacteristic = writeService.getCharacteristic(UUID.fromString("f000bf72-0451-4000-b000-000000000000"));
        writeCharacteristic.setValue(msg);
        int version = Build.VERSION.SDK_INT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // TODO: Consider calling
            //    ActivityCompat#requestPermissions
            // here to request the missing permissions, and then overriding
            //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
            //                                          int[] grantResults)
            // to handle the case where the user grants the permission. See the documentation
            // for ActivityCompat#requestPermissions for more details.
            String release = Build.VERSION.RELEASE;
            Log.e(TAG, "Android SDK: " + version + " (" + release + ") 17");
            return;
        }
        mBluetoothGatt_new.writeCharacteristic(writeCharacteristic);
    }

    /**
     * After SharedData.STATE_CHECK_PERIOD ms, reports the main link as connected unless the
     * charging flag was set meanwhile. In device-info mode it sends the test screen the device
     * info and three start-up commands; otherwise it broadcasts connected, sets state 4, starts
     * the firmware check and informs the test screen.
     */
    public void chargingCheckTimer() {
        new CountDownTimer(SharedData.STATE_CHECK_PERIOD, 500) { // Adjust the milli seconds here
            // Ticks every 500 ms do nothing; only the final callback acts.
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                // Nothing is reported if the charging flag was set during the wait, or if the
                // link dropped (the disconnect callback nulls mBluetoothGatt);
                // onConnectionStateChange clears the flag on each connect.
                if (!PluginMain.isDevice___Charging && mBluetoothGatt != null) {
                    PluginMain.remote_device = getDeviceName();

                    // With the service no longer bound nothing is reported, only a log line.
                    if (PluginMain.isBLeServiceBound) {
                        PluginMain.SendMsgToApp("<BTST>|" + PluginMain.BLE__DEVICE + "_CONNECTED|" + PluginMain.remote_device + "|</BTST>");

                        int version = Build.VERSION.SDK_INT;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            // TODO: Consider calling
                            //    ActivityCompat#requestPermissions
                            // here to request the missing permissions, and then overriding
                            //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                            //                                          int[] grantResults)
                            // to handle the case where the user grants the permission. See the documentation
                            // for ActivityCompat#requestPermissions for more details.
                            String release = Build.VERSION.RELEASE;
                            Log.e(TAG, "Android SDK: " + version + " (" + release + ") 18");
                            return;
                        }

                        // mBluetoothGatt is still set here; the check above skips a dropped link.
                        PluginMain.Instance.setDeviceName(BluetoothLeService.mBluetoothGatt.getDevice().getName());
                        if (PluginMain.isDeviceInfoMode) {
                            Intent intent = new Intent(TESTAPP_____DEVICE_INFO);
                            intent.putExtra("str_ble_name", BluetoothLeService.instance.getDeviceName());
                            intent.putExtra("str_ble_address", BluetoothLeService.instance.getDeviceAddress());
                            PluginMain.mUnityContext.sendBroadcast(intent);
                            // Each sleepMillis blocks the timer's thread for 100 ms, about 300 ms in
                            // all, spacing out the three commands.
                            sleepMillis(100);
                            BluetoothLeService.instance.sendToSensor(Constants.battery_command);
                            sleepMillis(100);
                            BluetoothLeService.instance.sendToSensor(Constants.play_command);
                            sleepMillis(100);
                            BluetoothLeService.instance.sendToSensor(Constants.swingled_command);
                        }

                        // Device-info mode ends here, before the connected broadcast and
                        // setConnectionState, so mConnectionState stays 2 and a running
                        // connectingCheckTimer keeps ticking until its end; sendToSensor still
                        // accepts state 2.
                        if (PluginMain.isDeviceInfoMode) return;

                        Intent broadcastIntent = new Intent(BLE_DEVICE____CONNECTED);
                        sendBroadcast(broadcastIntent);
                        // State 4 lets a running connectingCheckTimer cancel at its next tick.
                        setConnectionState(BluetoothLeService.STATE_DEVICE____CONNECTED);

                        Intent intent_fw_check = new Intent(BLE_DEVICE__FW_CHECKING);
                        // The firmware check request goes out through PluginMain's stored context
                        // rather than this service, unlike the broadcast above.
                        PluginMain.mUnityContext.sendBroadcast(intent_fw_check); //added to start firmware process


                        // Testing activity
                        if (PluginMain.testActivityProxy != null) {
                            Intent intent = new Intent(TESTAPP____STATE_REPORT);
                            intent.putExtra("str_status", "DEVICE CONNECTED");
                            PluginMain.mUnityContext.sendBroadcast(intent);
                        }

                        if (PluginMain.testActivityProxy != null) {
                            // Send current device name and address
                            Intent intent = new Intent(TESTAPP_____DEVICE_INFO);
                            intent.putExtra("str_ble_name", BluetoothLeService.instance.getDeviceName());
                            intent.putExtra("str_ble_address", BluetoothLeService.instance.getDeviceAddress());
                            PluginMain.mUnityContext.sendBroadcast(intent);
                        }
                    }
                    else{
                        Log.e(TAG, "Bluetooth service has been unbind.");
                    }
                }
            }
        }.start();
    }

    /**
     * Watches a connect attempt for 10 s with one tick a second. While the state is 2, ticks log
     * the remaining whole seconds, for example 7 when 7600 ms remain; the timer cancels once the
     * state is 4 or 5. At the end nothing changes: a still-pending attempt is neither closed nor
     * retried.
     */
    public void connectingCheckTimer() {
        new CountDownTimer(10000, 1000) { // Adjust the milli seconds here
            public void onTick(long millisUntilFinished) {
                if (mConnectionState == STATE_DEVICE___CONNECTING) {
                    Log.i(TAG, "@>> CONNECTING..." + millisUntilFinished / 1000);
                }
                if (mConnectionState == STATE_DEVICE____CONNECTED) {
                    cancel();
                }
                if (mConnectionState == STATE_DEVICE_DISCONNECTED) {
                    cancel();
                }
                Context testActivityProxy = PluginMain.testActivityProxy;
            }
            public void onFinish() {
                if (mConnectionState == STATE_DEVICE___CONNECTING) {
                    return;
                }
                else if (mConnectionState == STATE_DEVICE____CONNECTED) {
                    cancel();
                    return;
                }

            }
        }.start();
    }

    /**
     * Blocks the calling thread; an interrupt ends the wait early and is only printed.
     */
    public void sleepMillis(int delay) {
        try {
            Thread.sleep(delay);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
