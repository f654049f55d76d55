/*
 * Bridges a Unity game, or a plain Android activity, to a Bluetooth LE golf swing sensor, with a
 * Fragment singleton kept in Instance and most state held in static fields. A startPlugin overload
 * must run first, because it builds Instance, MessageParser and MessageHandler, stores the
 * activity and application context, and calls startAgent, which creates the helper agents, starts
 * BluetoothLeService and registers the broadcast receiver that routes every BLE event. Commands
 * such as connectDevice, startPlay and stopPlay set shared flags and call the agents. Replies go
 * back to Unity through SendMsgToApp as pipe-separated strings wrapped in tags. Sensor bytes come
 * back through the receiver into one of the parseReceivedData variants, which frame packets and
 * pass their bodies to MessageHandler, and the shot getters then read results from SwingAnalyzer.
 * When Main._UPGRADE_ is set, several commands are handed to Main.mInstance instead.
 */
package com.lanvazo.golfinunityplugin;

import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_CALIBRAT;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_CHARGING;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_GYROMAGN;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_IMAGE_ID;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_IMAGE_ID_LANVAZO2;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_INACTIVE;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_MAC_ADDR;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_POWEROFF;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_RAW_DATA;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_WRITEIMG;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_WRITEIMG_LANVAZO2;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT__BATTERY;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT__BTN_CLK;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT__WAKE_UP;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT___FW_VER;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT____SLEEP;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.bellavia.BLeControl;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.ble.CustomBluetoothDevice;
import com.lanvazo.golfinunityplugin.ble.KeypadBLeService;
import com.lanvazo.golfinunityplugin.ble.KeypadDevice;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.lanvazo.golfinunityplugin.shared.LogService;
import com.lanvazo.golfinunityplugin.shared.MyMath;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_DbHelper;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_Tuner_Ball;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_Tuner_Club;
import com.plugin.EventID;
import com.plugin.EventType;
import com.plugin.Main;
import com.plugin.SharedBLe;
import com.plugin.SharedData;
import com.unity3d.player.UnityPlayer;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PluginMain extends Fragment  {

    /**
     * Prefix of every <BTST> status reply, so "LANVAZO" yields strings such as "LANVAZO_SCANNING";
     * connectDevice and initateInstance overwrite it according to Constants.CONTENT_TYPE, and
     * AUTH_DEVICE is set alongside it in the same branches.
     */
    public static String BLE__DEVICE = "LANVAZO";
    public static String AUTH_DEVICE = "Lanvazo";
    /**
     * Passed to SwingAnalyzer.setParamLCL by actionBLEDeviceFwChecking when BLE__DEVICE is
     * "TRUMINI"; for the other content types it is set to the empty string.
     */
    public static String INTER_LIB__ = "";
    public static String EXTER_LIB__ = "";

    /**
     * Peak detector state for the 16-byte accelerometer frames handled in bleKeypadAvailable: the
     * magnitude at the last local maximum and minimum, sample counters, and flags that both must
     * be set before a difference is judged.
     */
    static float magnAcclMax  = (float) 0.0;
    static float magnAcclMin  = (float) 0.0;
    static int indxAcclMax    = 0;
    static int indxAcclMin    = 0;
    static boolean foundMagnAcclMax = false;
    static boolean foundMagnAcclMin = false;
    /**
     * Set by startPlay and startPlayEx when the club id is "PEDO" or "PEDOTEST", and cleared by
     * stopPlay; every other club id leaves it false.
     */
    static boolean IS_PEDOMETER     = false;

    /**
     * Last acceleration axes decoded by bleKeypadAvailable, each a signed 16-bit reading divided
     * by 1000 in bytes2float.
     */
    static float nlRAccX = 0;
    static float nlRAccY = 0;
    static float nlRAccZ = 0;
    static float nlRGyrX = 0;
    static float nlRGyrY = 0;
    static float nlRGyrZ = 0;


    /**
     * Request codes: the first two are matched in onActivityResult, and PERMISSIONS_REQUEST_CODE
     * in onRequestPermissionsResult; STORAGE_PERMISSION_CODE holds the same value 100, so a result
     * under either code reaches the same case.
     */
    private static final int REQUEST_TURNON_DEVICE  = 1;
    private static final int REQUEST_CONNECT_DEVICE = 2;
    private static final int PERMISSIONS_REQUEST_CODE = 100;
    private static final int STORAGE_PERMISSION_CODE  = 100;

    /**
     * Tag pair that bleKeypadAvailable writes around each key reply, though it builds those
     * strings from literals rather than from these constants.
     */
    public static final String HEADER_KEYPAD = "<REPLY_KEYPAD>";
    public static final String FOOTER_KEYPAD = "</REPLY_KEYPAD>";

    /**
     * Set by mServiceConnection when the service binds and cleared only in onServiceDisconnected;
     * commonUnbindService treats a non-null value as meaning a bind may still be active.
     */
    private static String mDeviceAddress;
    private static BluetoothLeService mBluetoothLeService;
    private static CustomBluetoothDevice mDevice = null;

    /**
     * Release string reported to the app in the <API_INFO> reply during startup.
     */
    private static final String   API_RELEASE = "1.0.9.1";

    /**
     * Target object and method for UnityPlayer.UnitySendMessage in SendMsgToApp; the Unity
     * startPlugin overloads set them, and startPlugin(Activity) leaves them as they were.
     */
    public static String unityMessageObject;
    public static String unityGameObject;
    public static boolean isImageFileExisted;
    /**
     * True after commonBindService and false after commonUnbindService actually unbinds.
     */
    public static boolean isBLeServiceBound;
    /**
     * Both are reset to 0 whenever commonUnbindService releases the service.
     */
    public static int valueBattCmdConn;
    public static int stateBattCmdConn;

    /**
     * While true, parseReceivedData drops every complete packet except battery replies, so only
     * battery data reaches MessageHandler.
     */
    public static boolean isDeviceInfoMode = false;
    // DevMode
    public static int     startFwUpdate    = 0;
    /**
     * Firmware and logging mode last passed to setDevMode; logDataDevMode and logPcktDevMode
     * return null unless it equals LOG_SA_LIB (90).
     */
    public static int     devMode          = 0;
    public static int     minBattFwUpdate  = 50;


    // tag for system log
    public static final String TAG  = Constants.APP_TYPE + "_Plugin";
    /**
     * Set to SNSR_PLAY by connectDevice, getOrientation, startPlay, startPlayEx and startAgent.
     */
    public static       Constants.StateSensor stateSensor    = Constants.StateSensor.SNSR_IDLE;

    private BluetoothAdapter       mBluetoothAdapter;
    private BluetoothLeScanner     mBluetoothLeScanner;
    /**
     * While true, connectDevice returns after its permission step without scanning; scanLeDevice
     * sets it, and commonUnbindService plus the NOT_FOUND, CONNECTED and DISCONNECTED broadcasts
     * clear it.
     */
    public static boolean         mScanning;

    // Runtime permissions
    private static final String[] PERMISSIONS_LEGACY = {Manifest.permission.BLUETOOTH,
                                                        Manifest.permission.BLUETOOTH_ADMIN,
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                        Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * The Bluetooth runtime permissions from Android 12 (API 31) onward.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
                                                 Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * Application context stored by startPlugin; most methods call it without a null check, so
     * nothing here may run before a startPlugin overload.
     */
    public static Context mUnityContext = null;
    public static Context initfwActivityProxy = null;
    public static Context calibrationActivityProxy = null;
    /**
     * When non-null, many methods also broadcast com.lanvazo.TESTAPP intents and write
     * column-formatted logs of result data.
     */
    public static Context testActivityProxy        = null;
    /**
     * Replaced by every initateInstance call; static methods such as parseReceivedData and
     * updateFirmwareFailed call through it.
     */
    public static PluginMain Instance = null;
    public static MessageParser     messageParser     = null;
    public static MessageHandler    messageHandler    = null;
    public static FirmwareUpdater   mFirmwareUpdater  = null;
    public static GolfinAgent       mGolfinAgent      = null;
    public static M2MeSensorAgent     mM2MeSensorAgent  = null;
    public static SwingAnalyzer       swingAnalyzerObj  = null;
    public static Activity            mActivity         = null;
    public static PHI_Tuner_Club      mPHI_Tuner_Club   = null;
    public static PHI_Tuner_Ball      mPHI_Tuner_Ball   = null;
    public static PHI_DbHelper        PHI_dbHelper      = null;




    /**
     * startPlay resets it to PARAM_DOWNLOAD_IDLE and then stores the outcome of its download or
     * local fallback, which decides whether a later retry downloads again.
     */
    public static Constants.StateParam  stateParam_Club   = Constants.StateParam.PARAM_DOWNLOAD_IDLE;
    /**
     * Set only by the three-argument startPlugin; connectDevice reads "CheckLocation_true" and
     * "CheckLocation_false" from it to decide how the location services check is handled.
     */
    public static String extraParamPlugin = "";
    /**
     * False when started through startPlugin(Activity); SendMsgToApp then still logs messages but
     * does not forward them to Unity.
     */
    public static boolean is_running_on_unity = true;
    public static boolean debug_mode = false;
    public static boolean isTutorMode = false;

    public static String   MINIMUM_FIRMWARE    = "";
    public static String   DEVICE_FIRMWARE     = "";
    public static String   DEVICE_NEW_FIRMWARE = "";
    /**
     * Holds "Undefined", "ORIENTATION_MODE" or "MOTION_MODE" in this class; startPlay compares it
     * with "BUTTON_MODE" to pick the raw data command.
     */
    public static String   DEVICE_MODE         = "Undefined";

    /**
     * When "NO_MOTION", parseReceivedData dispatches every queued packet under the
     * INDICATION_NO_MOTION_ type, whatever its own type is.
     */
    public static String   SENSOR_STATE      = "IN_MOTION";
    /**
     * When true, startPlay and startPlayEx pass "LANVAZO2" to setHandedness after the hand value,
     * so that call is the last one made.
     */
    public static boolean  IS_LANVAZO2       = false;


    private static BroadcastReceiver foundBleReceiver = null;

    /**
     * Set true by connectionCompleted and false by disconnectDevice and turnoffDevice.
     */
    public static boolean isConnected_3Layer = false;
    public static String  remote_device = "";
    /**
     * Message type from MessageParser.parseMessageHeader in the streaming parser; -1 means no
     * header has been parsed yet or the header was rejected.
     */
    public static int     msg_type = -1;
    public static boolean isDevice___Charging = false;
    /**
     * While true, SendMsgToApp captures battery and charging replies in messageDeviceState and
     * forwards nothing; getDeviceState sets it, and the timer started by deviceCheckTimer clears
     * it after 3 seconds.
     */
    public static boolean isCheckingDeviceState = false;

    public static String  messageDeviceState = "";
    public static boolean isTimerFinished = false;



    public static int SIZE__FRAME  = 1000;
    public static int SIZE_PACKET = 12;

    /**
     * Byte buffers for the streaming parser: stream_data_buf gathers one message from its header
     * byte on, and transaction_buf receives its body; a message longer than MAX_BUFF_SIZE + 100
     * bytes throws, which parseReceivedData catches.
     */
    public static List<byte[]> backup_buff = new ArrayList<byte[]>();
    public static List<byte[]> backup_last = new ArrayList<byte[]>();

    private static byte[] stream_data_buf = new byte[Constants.MAX_BUFF_SIZE + 100];
    private static byte[] transaction_buf = new byte[Constants.MAX_BUFF_SIZE + 100];
    /**
     * Receives the 12 data bytes of each 16-byte frame in bleKeypadAvailable, so RAW_PACKET_LENGTH
     * must be at least 12.
     */
    public static byte[] raw_data_buf_12 = new byte[Constants.RAW_PACKET_LENGTH];

    public static byte[] finish_data_buf = new byte[960];

    /**
     * Write index into stream_data_buf; reset_inputBuffer sets it back to 0, along with
     * buf_read_lenght and msg_type.
     */
    public static int stream_buf_cntr     = 0;
    public static int finish_buf_cntr     = 0;

    public static int buf_read_lenght     = 0;
    public static int frame_seq           = 0;
    public static int new_image_filesize  = 0;

    public static float updatingRate = 0;

    public static String offsetACCL = "EMPTY";
    public static String offsetGYRO = "EMPTY";

    /**
     * Only ever switched to true by startPlay and startPlayEx while the sensor is connected;
     * procClubSelection clears it again.
     */
    public static boolean isLoadedParam = false;


    /**
     * Defaults used until the first startPlay; startPlay overwrites the club id, club type and
     * lefty flag, and derives hand_id from the lefty flag.
     */
    public static String  club_id    = "D1";
    public static String  hand_id    = "RIGHT";
    public static String  club_type  = "T";
    public static String  is_Lefty   = "N";

    /**
     * Set by startPlay to "<CMD_PLAY_MODE>/" + club id + "/</CMD_PLAY_MODE>" and emptied by
     * startCalibration.
     */
    public static String last_message = "";
    public static int    swing_seq = 0;



    /**
     * Compared with SENSOR_IDLE before a new play; any other value makes startPlay call
     * setSensorIdle first.
     */
    public static Constants.LEDModeType state_SnsrLED__     = Constants.LEDModeType.SENSOR_IDLE;
    public static Constants.AnalyzerType state_Analyser_    = Constants.AnalyzerType.STATE_LOAD_DATA_;




    //--------------------------------------
    static String        msgStrt    = "********** ";
    static String        msgFnsh    = " **********";

    /**
     * Number of no-motion packets counted by parseReceivedData while play is off, capped at 5; the
     * fifth one sends <IND_INACTIVE> once.
     */
    public static int     counter_INACTIVE = 0;
    public static int     cntrNoRwawData   = 0;
    // RAW DATA listener
    public static int     prevCollectedRawData = 0;
    public static int     currCollectedRawData = 0;
    public static boolean isEnabledRawDataTimer = true;
    /**
     * Last command asked of the sensor; getOrientation and startPlay set it before restarting the
     * raw data wait timer.
     */
    public static Constants.SensorCommand lastReceivedCommand = Constants.SensorCommand.STOP_RAW_DATA;
    static List<byte[]> listByteRawAll   = new ArrayList<>();
    static List<byte[]> listByteRawAllEx = new ArrayList<>();

    /**
     * FIFO of received bytes not yet framed into packets; deltByteRawData keeps its head on a
     * HEADER byte, and the Ex lists play the same role for parseReceivedDataEx.
     */
    static List<Byte> listByteRaw      = new ArrayList<>();
    static List<Byte> listByteRawEx    = new ArrayList<>();

    /**
     * Complete packets waiting to be handed to MessageHandler, oldest first.
     */
    static List<PcktRawData> listPcktRaw   = new ArrayList<>();
    static List<PcktRawData> listPcktRawEx = new ArrayList<>();

    /**
     * Running packet counter shared by both parse paths, stored in each packet as pcktIndx;
     * startPlay, stopPlay and connectDevice reset it.
     */
    static int    pcktCount = 0;
    /**
     * Scratch fields for the packet now being examined; both parse paths overwrite them, so after
     * a call they hold the last header seen.
     */
    static byte   header__ = -1;
    static byte   command_ = -1;
    static int    lenTotal = 0;
    static byte   lenPckt_ = 0;
    static byte[] receivedPckt = new byte[16];

    ////////////////////////////////////
    // STEP COUNT DATA LOG
    ////////////////////////////////////
    static List<String> listDataLog = new ArrayList<>();
    /**
     * Written out through LogService by stopStep when it holds more than one line; startPlay
     * clears listDataLog when the agent exists.
     */
    static List<String> listDeviceInfoLog = new ArrayList<>();

    /**
     * Five-sample windows of acceleration magnitude with the newest value at index 4; the Max and
     * Min copies are overwritten with the window when a peak or trough is found.
     */
    static float[] dataAccl = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    static float[] dataAcclMax = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    static float[] dataAcclMin = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    static String pedoStrLog   = "";


    //---------------------------------------------
    static boolean isActive_BetaTest = true;

    /**
     * Last six club ids passed to startPlay or startPlayEx, oldest in slot 0; procClubSelection
     * compares them with a fixed sequence.
     */
    static String[] clubSelection = new  String[] {"", "", "", "", "", ""};

    public static boolean isTestingTuner = false;


    /**
     * Text log that startPlay resets to "API LOG:" and appendAPILog extends; getAPILog returns it.
     */
    static String apiLog  = "";

    /**
     * Reused by showDialogForLocationServiceSetting, so the builder and dialog are made only once
     * per PluginMain.
     */
    AlertDialog alertDialog;
    AlertDialog.Builder  locationBuilder;
    private Toast             mToast;

    /**
     * Wait timer of 500 ms with a single tick and empty callbacks; rawDataCheckTimer cancels and
     * restarts it.
     */
    public static CountDownTimer rawDataWaitTimer = new CountDownTimer(500, 500) {
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
        }
    };

    //----- API Beta_Test --------------
    public        BLeControl              mBLeControl = null;
    private static final long SCAN_PERIOD = 5000;  // 5 sec
    private static final long SCAN_FREQ   = 5;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this PluginMain, so
     * the constructor must run on a thread that has a Looper; isEnabled posts its toast through
     * it.
     */
    private       Handler
            mHandler = new Handler();

    // list of NOT granted permissions
    private List<String> missingPermissions = new ArrayList<>();
    private List<String> deniedPermissions  = new ArrayList<>();

    /**
     * Sends each scan hit into mLeDeviceListAdapter; single results carry the RSSI and batch
     * results do not, and a failed scan only reaches the super call.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            addBluetoothDevice(result.getDevice(), result.getRssi());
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
        }

        // The adapter keeps one entry per device, so repeated scan hits only trigger a refresh.
        private void addBluetoothDevice(BluetoothDevice device) {
            mLeDeviceListAdapter.addDevice(device);
            mLeDeviceListAdapter.notifyDataSetChanged();
        }

        private void addBluetoothDevice(BluetoothDevice device, int rssi) {
            mLeDeviceListAdapter.addDevice(device, rssi);
            mLeDeviceListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Set true by connectDeviceExtreme before it starts BluetoothScanStarter.
     */
    boolean needM2MeSensor = false;
    /**
     * Package ids that isWGTinstalled and isAngryBirdieInstalled look up through the
     * PackageManager.
     */
    String app_Production_AngryBirdie = "com.PhiNetworks.com.AngryBirdie";
    String app_Dev          = "com.wgt.android.golf.dev";
    String app_Qa           = "com.wgt.android.golf.qa";
    String app_Production   = "com.wgt.android.golf";
    String app_Lanvazo_Dev  = "com.wgt.android.golf.devphigolf";
    String app_Lanvazo_QA   = "com.wgt.android.golf.qaphigolf";
    String wgtAppId = null;
    /**
     * Ids of installed packages, appended on every isWGTinstalled or isAngryBirdieInstalled call
     * without removing duplicates, and emptied by sendUserData and sendUserData_AngryBirdie.
     */
    ArrayList<String> wgtIDs        = new ArrayList<>();
    ArrayList<String> angryBirdieIDs = new ArrayList<>();
    /**
     * Emptied by connectDevice before each scan, so it only lists devices from the current scan.
     */
    private LeDeviceListAdapter mLeDeviceListAdapter = new LeDeviceListAdapter();
    /**
     * Start times in milliseconds of the last five allowed scans at most, oldest first;
     * connectDevice uses them to limit scans to five within 30 seconds.
     */
    private ArrayList<Long> mLeScanTime = new ArrayList<>();

    /**
     * Requested and checked below Android 12 when the device is not in television UI mode.
     */
    private static final String[] REQUIRED_PERMISSION_LIST_0 = new String[]{
            android.Manifest.permission.VIBRATE,
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.BLUETOOTH,
            android.Manifest.permission.BLUETOOTH_ADMIN,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
    };

    /**
     * Requested on Android 12 and later, although checkAppPermissions on those versions looks only
     * at BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
     */
    private static final String[] REQUIRED_PERMISSION_LIST_1 = new String[]{
            android.Manifest.permission.VIBRATE,
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.BLUETOOTH,
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.BLUETOOTH_ADMIN,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
    };

    // permissions checked when running on a TV device (below Android 12)
    private static final String[] REQUIRED_PERMISSION_LIST_3 = new String[]{
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.BLUETOOTH,
            android.Manifest.permission.BLUETOOTH_ADMIN,
    };

    private static final String[] REQUIRED_PERMISSION_LIST1 = new String[]{
            android.Manifest.permission.BLUETOOTH,
            android.Manifest.permission.BLUETOOTH_ADMIN,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Sets up the BLeControl path once per Instance: makes Instance if needed, turns on shared
     * debug output, starts the agent on the current Unity activity, then stores five UUID strings
     * for device slot 0. When mBLeControl already exists, only an error line is logged.
     */
    public static void startPlugin_BETA() {

        // startPlugin(String, String) has already built Instance by this point, so this branch
        // only runs when the method is called on its own.
        if (Instance == null) {
            initateInstance();
        }
        if (Instance != null) {
            if (Instance.mBLeControl == null) {
                SharedData.setDebugPlugin(true);
                SharedData.setDebugAgent(true);
                //-----------------------------------------
                Instance.mBLeControl = BLeControl.initInstance(UnityPlayer.currentActivity);
                Instance.mBLeControl.startAgent(Instance.mBLeControl);
                //-----------------------------------------
                SharedData.bLeDeviceInfo[0].UUID__AdvService = "0783B03E-8535-B5A0-7140-000037313039";
                SharedData.bLeDeviceInfo[0].UUID__GenService = "0783B03E-8535-B5A0-7140-A304D2495CB7";
                SharedData.bLeDeviceInfo[0].ChrUUID_ServerTX = "0783B03E-8535-B5A0-7140-A304D2495CB8";
                SharedData.bLeDeviceInfo[0].ChrUUID_ServerRX = "0783B03E-8535-B5A0-7140-A304D2495CBA";
                SharedData.bLeDeviceInfo[0].ChrUUID_FlowCtrl = "0783B03E-8535-B5A0-7140-A304D2495CB9";
                //-----------------------------------------
            } else {
                Log.e(TAG, "BETA API: mBLeControl -> NULL ERROR !!!!");
            }
        } else {
            Log.e(TAG, "BETA API: Plugin -> NULL ERROR !!!!");
        }
    }


    /**
     * Connects or disconnects the device whose index BLeControl stored in
     * SharedData.bLeDeviceInfo[0]; without Instance or mBLeControl nothing happens.
     */
    public void connectDeviceEx() {
        if ((Instance != null) && (Instance.mBLeControl != null)) {
            Instance.mBLeControl.connectBLeDevice(SharedData.bLeDeviceInfo[0].indx);
        }
    }


    public void disconnectDeviceEx() {
        if ((Instance != null) && (Instance.mBLeControl != null)) {
            Instance.mBLeControl.disconnectBLeDevice(SharedData.bLeDeviceInfo[0].indx);
        }
    }


    /**
     * Static connection shared by every PluginMain; binding through it starts a scan as soon as
     * the service answers.
     */
    private static final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast only works while BluetoothLeService runs in this process and returns its
            // LocalBinder.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // A failed initialize is only logged, and the scan below is still requested.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            // start a device scan once the service is bound
            mBluetoothLeService.startScanBluetoothDevice(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };



    /**
     * Scan entry point. When _UPGRADE_ is set, Main handles it. Otherwise this sets the name
     * filters, resets play, firmware and packet state, checks that Bluetooth is on and that
     * location services are on when required, requests and checks permissions, and throttles
     * scans. It then clears the device list and scans. Each failed check sends a tagged reply to
     * the app and returns without scanning.
     */
    public void connectDevice()
    {
        if (Main._UPGRADE_) {
            Main.mInstance.cmdConnectBLe();
        }
        else {
            // Sets the device name filters used by BluetoothLeService for the content type. The
            // Lanvazo branch and the fallback differ only in TruMini, which the fallback clears.
            // The SITA-X branch leaves BLE__DEVICE and INTER_LIB__ as they were.
            if (Constants.CONTENT_TYPE.equals("Lanvazo")) {
                BLE__DEVICE = "LANVAZO";
                AUTH_DEVICE = "LanvazoSensor";
                BluetoothLeService.TARGET_DEVICE_LANVAZO = "LANVAZO";
                BluetoothLeService.SENSOR_DEVICE_LANVAZO = "LANVAZO";

                BluetoothLeService.TARGET_DEVICE_LANVAZO2 = "LANVAZO2";
                BluetoothLeService.SENSOR_DEVICE_LANVAZO2 = "LANVAZO2";

                BluetoothLeService.TARGET_DEVICE_GOLFIN = "GOLFIN";
                BluetoothLeService.SENSOR_DEVICE_GOLFIN = "GOLFIN";

                BluetoothLeService.TARGET_DEVICE_TRUMINI = "TruMini";
                BluetoothLeService.SENSOR_DEVICE_TRUMINI = "TruMini";

                BluetoothLeService.TARGET_DEVICE_SITAX = "SITA-X";
                BluetoothLeService.SENSOR_DEVICE_SITAX = "SITA-X";

                INTER_LIB__ = "";
            }
            else if (Constants.CONTENT_TYPE.equals("TruMini")) {
                BLE__DEVICE = "TRUMINI";
                AUTH_DEVICE = "TruMiniSensor";

                BluetoothLeService.TARGET_DEVICE_LANVAZO = "";
                BluetoothLeService.SENSOR_DEVICE_LANVAZO = "";

                BluetoothLeService.TARGET_DEVICE_LANVAZO2 = "";
                BluetoothLeService.SENSOR_DEVICE_LANVAZO2 = "";

                BluetoothLeService.TARGET_DEVICE_GOLFIN = "";
                BluetoothLeService.SENSOR_DEVICE_GOLFIN = "";

                BluetoothLeService.TARGET_DEVICE_TRUMINI = "TruMini";
                BluetoothLeService.SENSOR_DEVICE_TRUMINI = "TruMini";

                BluetoothLeService.TARGET_DEVICE_SITAX = "";
                BluetoothLeService.SENSOR_DEVICE_SITAX = "";

                INTER_LIB__ = "TRUMINI";
            }
            else if (Constants.CONTENT_TYPE.equals("SITA-X")) {
                AUTH_DEVICE = "SITA-X_Sensor";

                BluetoothLeService.TARGET_DEVICE_LANVAZO = "";
                BluetoothLeService.SENSOR_DEVICE_LANVAZO = "";

                BluetoothLeService.TARGET_DEVICE_LANVAZO2 = "";
                BluetoothLeService.SENSOR_DEVICE_LANVAZO2 = "";

                BluetoothLeService.TARGET_DEVICE_GOLFIN = "";
                BluetoothLeService.SENSOR_DEVICE_GOLFIN = "";

                BluetoothLeService.TARGET_DEVICE_TRUMINI = "";
                BluetoothLeService.SENSOR_DEVICE_TRUMINI = "";

                BluetoothLeService.TARGET_DEVICE_SITAX = "SITA-X";
                BluetoothLeService.SENSOR_DEVICE_SITAX = "SITA-X";
            }
            else {
                BLE__DEVICE = "LANVAZO";
                AUTH_DEVICE = "LanvazoSensor";

                BluetoothLeService.TARGET_DEVICE_LANVAZO = "LANVAZO";
                BluetoothLeService.SENSOR_DEVICE_LANVAZO = "LANVAZO";

                BluetoothLeService.TARGET_DEVICE_LANVAZO2 = "LANVAZO2";
                BluetoothLeService.SENSOR_DEVICE_LANVAZO2 = "LANVAZO2";

                BluetoothLeService.TARGET_DEVICE_GOLFIN = "GOLFIN";
                BluetoothLeService.SENSOR_DEVICE_GOLFIN = "GOLFIN";

                BluetoothLeService.TARGET_DEVICE_TRUMINI = "";
                BluetoothLeService.SENSOR_DEVICE_TRUMINI = "";

                BluetoothLeService.TARGET_DEVICE_SITAX = "SITA-X";
                BluetoothLeService.SENSOR_DEVICE_SITAX = "SITA-X";

                INTER_LIB__ = "";
            }

            // Clears the firmware init flag so that initializeFirmware does nothing until the
            // firmware check enables it again.
            FirmwareUpdater.IS_INIT_FW = false;

            // Play, ready and update flags are dropped before scanning so that the new connection
            // starts with no session open.
            MessageHandler.isPlay = false;
            MessageHandler.isReady = false;
            isTimerFinished = false;

            MessageHandler.isFwUpdating = false;

            DEVICE_MODE = "Undefined";

            stateSensor = Constants.StateSensor.SNSR_PLAY;

            // Clears the queued parser state so that bytes left from an earlier session cannot
            // merge with the first packet of the new one.
            pcktCount = 0;
            listPcktRaw.clear();
            listByteRaw.clear();
            listByteRawAll.clear();

            Log.i(TAG, "====================================================================================================");
            Log.i(TAG, msgStrt + String.format("%-32s", "API: connectDevice") + msgFnsh);
            Log.i(TAG, "@>> Starting device scan....");

            // A device without Bluetooth, or with it off or still switching, gets
            // BLUETOOTH_DISABLED and no scan.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter  == null || !bluetoothAdapter.isEnabled() ||
                    bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                SendMsgToApp("<REPLY_STATE>|BLUETOOTH_DISABLED" + "|</REPLY_STATE>");
                Log.i(TAG, "Device bluetooth service not enabled");
                return;
            }
            else {
                // Check whether location service is enabled or not
                LocationManager locationManager = (LocationManager)
                        mUnityContext.getSystemService(Context.LOCATION_SERVICE);
                boolean gps_enabled = false;
                boolean network_enabled = false;

                // An exception from either provider query is ignored and leaves that flag false,
                // which then counts as disabled.
                try {
                    gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch(Exception e) {

                }
                try {
                    network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch(Exception e) {

                }

                // "CheckLocation_true" and any other value both require GPS or network location.
                // The 123 and 456 suffixes tell the app which branch refused, and
                // "CheckLocation_false" skips the check.
                if (extraParamPlugin.equals("CheckLocation_true")) {
                    if (!gps_enabled && !network_enabled) {
                        SendMsgToApp("<REPLY_STATE>|LOCATION_DISABLED " + "123" + "|</REPLY_STATE>");
                        Log.i(TAG, "Device location service not enabled");
                        return;
                    }
                }
                else if (extraParamPlugin.equals("CheckLocation_false")) {
                    Log.i(TAG, "Device location service no need for checking!");
                }
                else {
                    if (!gps_enabled && !network_enabled) {
                        SendMsgToApp("<REPLY_STATE>|LOCATION_DISABLED " + "456" + "|</REPLY_STATE>");
                        Log.i(TAG, "Device location service not enabled");
                        return;
                    }
                }

                // Request the permission set that fits the Android version and device type
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ActivityCompat.requestPermissions(mActivity, REQUIRED_PERMISSION_LIST_1, 1);
                } else {
                    UiModeManager uiModeManager = (UiModeManager)mUnityContext.getSystemService(Context.UI_MODE_SERVICE);
                    if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                        ActivityCompat.requestPermissions(mActivity, REQUIRED_PERMISSION_LIST_3, 1);
                    } else {
                        ActivityCompat.requestPermissions(mActivity, REQUIRED_PERMISSION_LIST_0, 1);
                    }
                }

                // Goes through Instance rather than this object, so the permission lists filled
                // are those of the current singleton.
                if (Instance.checkAppPermissions() == false) {
                    SendMsgToApp("<BTST>|" + BLE__DEVICE + "_PERMISSION_REQUIRED" + "|</BTST>");
                    Log.i(TAG, "ERROR!!! checkAppPermissions() = FALSE");
                    return;
                }
                else {
                    Log.i(TAG, "checkAppPermissions() = OKAY");
                }

                long currentTime = 0;
                long difference = 0;
                // Returns without a reply while a scan is active; the permission prompt above has
                // already been sent by then.
                if (mScanning == true) return;
                currentTime = System.currentTimeMillis();
                // difference is the age in whole seconds of the oldest stored scan, computed only
                // when at least two are stored. For example, five stored starts with the oldest 25
                // s ago give 25, so this attempt is refused; at 31 s the oldest is dropped and the
                // new time is added.
                if (mLeScanTime.size() > 1) {
                    difference = (currentTime - mLeScanTime.get(0)) / 1000;
                }
                if (mLeScanTime.size() >= 5 && difference <= 30) {
                    Log.i(TAG, "WARNING!!! Exceeded the maximum number of scan in 30sec." + "\n" +
                            "1. Please make sure that the sensor is turned on." + "\n" +
                            "2. Please make sure that the location service permission for application is enabled." + "\n" +
                            "3. Wait for " + (30 - difference + 1) + " sec. Please try scan again." + "\n");
                    return;
                }
                // Keeps at most four entries before the new one is added, so the list never holds
                // more than five.
                while (mLeScanTime.size() >= 5) {
                    mLeScanTime.remove(0);
                }
                mLeScanTime.add(currentTime);
                Log.i(TAG, "----------------------------------------------------------------");
                for (int i = mLeScanTime.size() - 1; i >= 0; i--) {
                    Log.i(TAG, "Scan time: " + String.valueOf(mLeScanTime.get(i)));
                }
                Log.i(TAG, "Scan period: " + difference + " (" + "number of scan: " + mLeScanTime.size() + ")");
                Log.i(TAG, "================================================================");

                mLeDeviceListAdapter.clear();
                mLeDeviceListAdapter.notifyDataSetChanged();

                // Scans for Bluetooth devices.
                scanLeDevice(true);
            }
        }
    }

    /**
     * Ends a session. When _UPGRADE_ is set, Main disconnects only if slot 0 is connected.
     * Otherwise pending ready and play states are released with their replies, and a zeroed shot
     * and a cancel are broadcast for the test app. Then the link and buffers are reset and the
     * service is stopped and unbound.
     */
    public String disconnectDevice()
    {
        if (Main._UPGRADE_)
        {
            if (SharedBLe.bLeDeviceArray[0].isBLeConnected)
                Main.mInstance.cmdDisconnectBLe();
            return("cmdDisconnectBLe(...)");
        }

        if(MessageHandler.isReady)
        {
            SendMsgToApp("<REPLY_READY_RELEASE>|</REPLY_READY_RELEASE>");
            MessageHandler.isReady = false;
        }

        if(MessageHandler.isPlay)
        {
            SendMsgToApp("<REPLY_SHOT_CANCEL>|</REPLY_SHOT_CANCEL>");
            if (testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP_____SHOT_REPORT");

                // All-zero shot and ball values and -1 frame indices give the test app a report
                // with no shot in it.
                float[] shotData = new float[]{0, 0, 0, 0, 0, 0};
                intent.putExtra("linearSpeed", shotData[0]);
                intent.putExtra("angularSpeed", shotData[1]);
                intent.putExtra("faceAngle", shotData[2]);
                intent.putExtra("attackAngle", shotData[3]);
                intent.putExtra("swingPath", shotData[4]);
                intent.putExtra("swingTempo", shotData[5]);

                float[] ballData = new float[]{0, 0, 0, 0, 0};
                intent.putExtra("ballSpeed", ballData[0]);
                intent.putExtra("backSpin", ballData[1]);
                intent.putExtra("sideSpin", ballData[2]);
                intent.putExtra("verLaunch", ballData[3]);
                intent.putExtra("horLaunch", ballData[4]);

                int[] indexData = new int[]{-1, -1, -1, -1};
                intent.putExtra("indexSetup", indexData[0]);
                intent.putExtra("indexBack", indexData[1]);
                intent.putExtra("indexImpact", indexData[2]);
                intent.putExtra("indexFinish", indexData[3]);

                mUnityContext.sendBroadcast(intent);
            }
            if (testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP_____SHOT_CANCEL");
                mUnityContext.sendBroadcast(intent);
            }
            MessageHandler.isPlay = false;
        }

        // Cleared again in every case, including when neither flag was set above.
        MessageHandler.isReady = false;
        MessageHandler.isPlay = false;

        Log.i(TAG, msgStrt + String.format("%-32s", "API: disconnectDevice") + msgFnsh);

        // reset_connection disconnects through the service and clears the input buffers before
        // commonUnbindService stops the service, which only acts while a service reference is
        // held.
        reset_connection();
        isConnected_3Layer = false;
        commonUnbindService();

        if (testActivityProxy != null) {
            Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
            intent.putExtra("str_status", "DEVICE DISCONNECTED");
            mUnityContext.sendBroadcast(intent);
        }

        return("@>> Disconnected from device.");
    }

    /**
     * Ends play: hands off to Main in upgrade mode; otherwise stops LED blinking, pedometer mode
     * and the agent's app, then sets the sensor to idle. The packet counter is reset so that the
     * next session numbers packets from 0.
     */
    public String stopPlay()
    {
        if (Main._UPGRADE_)
        {
            Main.mInstance.cmdStop();
            return("cmdStop(...)");
        }

        MessageHandler.isBlinkLED = false;      // stops a looping LED blink
        IS_PEDOMETER = false;
        Log.i(TAG, msgStrt + String.format("%-32s", "API: stopPlay") + msgFnsh);

        pcktCount = 0;
        MessageHandler.isPlay = false;

        if (mGolfinAgent != null) {
            mGolfinAgent.stopApp();
        }
        setSensorIdle();
        Log.i(TAG, "Game request [Stop play] to stop play ...");
        return("@>> stopPlay command is sent.");
    }

    /**
     * Switches to the orientation stream: sets play state, drops any active play, records
     * ORIENTATION_MODE and GET_ORIENTATION, and restarts the raw data wait timer before the agent
     * starts the stream.
     */
    public String getOrientation()
    {
        if (Main._UPGRADE_)
        {
            Main.mInstance.cmdOrientation();
            return("cmdOrientation(...)");
        }

        stateSensor = Constants.StateSensor.SNSR_PLAY;

        if(MessageHandler.isPlay)
            MessageHandler.isPlay = false;

        DEVICE_MODE = "ORIENTATION_MODE";

        Log.i(TAG, msgStrt + String.format("%-32s", "API: getOrientation") + msgFnsh);

        lastReceivedCommand = Constants.SensorCommand.GET_ORIENTATION;
        // Goes through Instance because the timer state it resets is shared and static.
        Instance.rawDataCheckTimer();
        if (mGolfinAgent != null) {
            mGolfinAgent.startButtonMode();     // starts the orientation stream from the app
        }
        Log.i(TAG, "Game request [Orientation] by angles ...");
        return("@>> getOrientation command is sent.");
    }



    /**
     * Main play entry. It resets the parsers, records the club choice, sets hand, practice mode
     * and club id in SwingAnalyzer, and for the "Lanvazo" content type makes sure club and ball
     * coefficients are loaded. It then sets the club's TLV thresholds, and when the agent exists
     * starts play mode. It needs BluetoothLeService.instance to exist, and with an agent it also
     * needs Instance.mBLeControl.
     */
    public String startPlay(String clubId, String isLefty, String clubType)
    {

        // Usage : startPlay("D1", "N", "T") to start golf swing analysis in Unity.

        if (Main._UPGRADE_)
        {
            Main.mInstance.cmdStartPlay(clubId);
            return "cmdStartPlay(...)";
        }

        MessageHandler.isBlinkLED = false;

        // "PEDO" and "PEDOTEST" are the ids used by startStep and startTestEx; every other id
        // turns pedometer mode off.
        if (clubId.equals("PEDO") || clubId.equals("PEDOTEST")) {
            IS_PEDOMETER = true;
        } else {
            IS_PEDOMETER = false;
        }

        // A connected keypad device has its motion stream stopped before the new play starts.
        if (KeypadDevice.mInstance != null)
        {
            if (KeypadDevice.mInstance.mDevice != null)
            {
                Instance.extMotionStop("STOP");
            }
        }

        apiLog = "API LOG:";

        Log.i(TAG, msgStrt + String.format("%-32s", "API: startPlay") + msgFnsh);
        appendAPILog(msgStrt + String.format("%-32s", "API: startPlay") + msgFnsh, false);

        // Both parse paths are cleared, so a play started here discards anything left from
        // startPlayEx as well.
        stateSensor = Constants.StateSensor.SNSR_PLAY;
        pcktCount = 0;
        listPcktRaw.clear();
        listByteRaw.clear();
        listByteRawAll.clear();

        listPcktRawEx.clear();
        listByteRawEx.clear();
        listByteRawAllEx.clear();

        if (state_SnsrLED__ != Constants.LEDModeType.SENSOR_IDLE)
        {
            setSensorIdle();
        }

        club_type = clubType;
        club_id = clubId;
        is_Lefty = isLefty;

        // The shift runs before the check, so the sixth call of the sequence I9, I8, D1, I7, I4,
        // PW is the one that turns tuner test mode on.
        add_ClubSelection(clubId);
        procClubSelection();

        // "Y" maps to LEFT, "N" to RIGHT and "" to NONE, and any other value falls back to RIGHT;
        // a null isLefty throws here.
        if (isLefty.equals("Y"))
        {
            hand_id = "LEFT";
        }
        else if (isLefty.equals("N"))
        {
            hand_id = "RIGHT";
        }
        else if (isLefty.equals(""))
        {
            hand_id = "NONE";
        }
        else
        {
            hand_id = "RIGHT";
        }


        if (swingAnalyzerObj == null)
        {
            swingAnalyzerObj = new SwingAnalyzer();
        }


        // Only ever switches the flag on; a disconnected sensor leaves it as it was.
        if (BluetoothLeService.instance.mConnectionState == BluetoothLeService.STATE_DEVICE____CONNECTED
                && !isLoadedParam )
        {
            isLoadedParam = true;
        }


        // Practice mode is set before the club id. In tutor mode the agent's play mode is started
        // here and again below, each time only when the agent is present.
        SwingAnalyzer.setPracticeMode(PluginMain.isTutorMode);
        if (PluginMain.isTutorMode && mGolfinAgent != null) {
            mGolfinAgent.startPlayMode(club_id);
        }
        SwingAnalyzer.setClubId(club_id);

        if (Constants.CONTENT_TYPE.equals("Lanvazo")) {
            // Each pass reads four club coefficient groups and one ball group; a group counts as
            // loaded once any of its four values has been non-zero in some pass. Five counted
            // passes at most. For example, if pass 0 finds all club groups but the ball group is
            // all zero, a download is tried; if pass 1 then reads a non-zero ball value, the loop
            // breaks.
            stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_IDLE;
            // A coefficient group counts as loaded once any of its values has been non-zero in some attempt
            boolean okC1 = false, okC2 = false, okC3 = false, okC4 = false, okB1 = false;
            int ii = 0;
            while (ii < 5) {
                try {
                    float paramC1_0 = (float)SwingAnalyzer.getParamClub(club_id, "coefATrClub__");
                    float paramC1_1 = (float)SwingAnalyzer.getParamClub(club_id, "coefBTrClub__");
                    float paramC1_2 = (float)SwingAnalyzer.getParamClub(club_id, "coefCTrClub__");
                    float paramC1_3 = (float)SwingAnalyzer.getParamClub(club_id, "coefDTrClub__");
                    Log.i(TAG, String.format("param_C1... %2d, coef = %12.6f, %12.6f , %12.6f, %12.6f", ii, paramC1_0, paramC1_1, paramC1_2, paramC1_3));
                    boolean g1 = paramC1_0 != 0, g2 =  paramC1_1 != 0, g3 =  paramC1_2 != 0, g4 =  paramC1_3 != 0;

                    paramC1_0 = (float)SwingAnalyzer.getParamClub(club_id, "coefATrClub1_");
                    paramC1_1 = (float)SwingAnalyzer.getParamClub(club_id, "coefBTrClub1_");
                    paramC1_2 = (float)SwingAnalyzer.getParamClub(club_id, "coefCTrClub1_");
                    paramC1_3 = (float)SwingAnalyzer.getParamClub(club_id, "coefDTrClub1_");
                    Log.i(TAG, String.format("param_C2... %2d, coef = %12.6f, %12.6f , %12.6f, %12.6f", ii, paramC1_0, paramC1_1, paramC1_2, paramC1_3));
                    boolean g5 =  paramC1_0 != 0, g6 =  paramC1_1 != 0, g7 =  paramC1_2 != 0, g8 =  paramC1_3 != 0;


                    paramC1_0 = (float)SwingAnalyzer.getParamClub(club_id, "coefARlClub__");
                    paramC1_1 = (float)SwingAnalyzer.getParamClub(club_id, "coefBRlClub__");
                    paramC1_2 = (float)SwingAnalyzer.getParamClub(club_id, "coefCRlClub__");
                    paramC1_3 = (float)SwingAnalyzer.getParamClub(club_id, "coefDRlClub__");
                    Log.i(TAG, String.format("param_C3... %2d, coef = %12.6f, %12.6f , %12.6f, %12.6f", ii, paramC1_0, paramC1_1, paramC1_2, paramC1_3));
                    boolean g9 =  paramC1_0 != 0, g10 =  paramC1_1 != 0, g11 =  paramC1_2 != 0, g12 =  paramC1_3 != 0;
                    paramC1_0 = (float)SwingAnalyzer.getParamClub(club_id, "coefARlClub1_");
                    paramC1_1 = (float)SwingAnalyzer.getParamClub(club_id, "coefBRlClub1_");
                    paramC1_2 = (float)SwingAnalyzer.getParamClub(club_id, "coefCRlClub1_");
                    paramC1_3 = (float)SwingAnalyzer.getParamClub(club_id, "coefDRlClub1_");
                    Log.i(TAG, String.format("param_C4... %2d, coef = %12.6f, %12.6f , %12.6f, %12.6f", ii, paramC1_0, paramC1_1, paramC1_2, paramC1_3));
                    boolean g13 =  paramC1_0 != 0, g14 =  paramC1_1 != 0, g15 =  paramC1_2 != 0, g16 =  paramC1_3 != 0;

                    paramC1_0 = (float)SwingAnalyzer.getParamBall(club_id, "coefABSpeed__");
                    paramC1_1 = (float)SwingAnalyzer.getParamBall(club_id, "coefBBSpeed__");
                    paramC1_2 = (float)SwingAnalyzer.getParamBall(club_id, "coefCBSpeed__");
                    paramC1_3 = (float)SwingAnalyzer.getParamBall(club_id, "coefDBSpeed__");
                    Log.i(TAG, String.format("param_B1... %2d, coef = %12.6f, %12.6f , %12.6f, %12.6f", ii, paramC1_0, paramC1_1, paramC1_2, paramC1_3));
                    boolean g17 =  paramC1_0 != 0, g18 =  paramC1_1 != 0, g19 =  paramC1_2 != 0, g20 =  paramC1_3 != 0;
                    if (g1 || g2 || g3 || g4) okC1 = true;
                    if (g5 || g6 || g7 || g8) okC2 = true;
                    if (g9 || g10 || g11 || g12) okC3 = true;
                    if (g13 || g14 || g15 || g16) okC4 = true;
                    if (g17 || g18 || g19 || g20) okB1 = true;
                    if (okC1 && okC2 && okC3 && okC4 && okB1) {
                        Log.i(TAG, "Param config 1, 2 Okay.");
                        break;
                    }
                    Log.i(TAG, "Param config 1, 2 Error! Re-downloading Params...");

                    // A download is tried only while the state is still IDLE, which is true on the
                    // first failing pass. After that, a SUCCESS state is only logged, and a LOCAL
                    // state calls setParamLCL again on every later failing pass.
                    if (stateParam_Club == Constants.StateParam.PARAM_DOWNLOAD_IDLE) {
                        stateParam_Club = mPHI_Tuner_Club.downloadParamStream("PHI");
                    }

                    if (stateParam_Club == Constants.StateParam.PARAM_DOWNLOAD_SUCCESS)
                    {
                        Log.i(TAG, "PARAM DOWNLOAD SUCCESS. (SERVER)");
                    }
                    else
                    {
                        Log.i(TAG, "PARAM_DOWNLOAD_SUCCESS. (LOCAL)");

                        SwingAnalyzer.setParamLCL("LANVAZO");
                        stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_LOCAL;
                    }

                    // Each failing pass blocks the calling thread for 100 ms plus any download
                    // time, which can add up to about half a second or more.
                    Thread.sleep(100);
                    // An interrupted wait repeats the attempt without counting it
                    ii++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // The hand setting comes first, so for LANVAZO2 the last value passed is "LANVAZO2".
        SwingAnalyzer.setHandedness(hand_id);

        if (IS_LANVAZO2) { // LANVAZO 2
            SwingAnalyzer.setHandedness("LANVAZO2");
        }



        // Club type is set last, after club id and handedness.
        SwingAnalyzer.setClubType(club_type);

        // TLV
        if (Constants.CONTENT_TYPE.equals("Lanvazo") ||
                Constants.CONTENT_TYPE.equals("TruMini")) {

            // TLV thresholds apply only to the Lanvazo and TruMini content types. PT uses a start
            // of 0.5/2.0, a limit of 10 and its own address angle of 50/5. D1, W3 and W5 use
            // 20/40, and I3 to I9 use 20/35. PW and AW use 5/30, and SW uses 3/30. Any other id,
            // including lower-case ones, gets 10/20.
            if (club_id.equals("PT")) {

                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 2.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 10.0);
                SwingAnalyzer.setAddressAngle("PT", 50, 5);

            } else if (club_id.equals("D1")) {

                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 20.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 40.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("W3"))
            {

                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 20.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 40.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("W5"))
            {

                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 20.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 40.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("I3"))
            {
                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 20.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 35.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("I4"))
            {

                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 20.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 35.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("I5"))
            {

                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 20.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 35.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("I6"))
            {

                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 20.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 35.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("I7"))
            {
                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 20.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 35.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("I8"))
            {
                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 20.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 35.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("I9"))
            {

                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 20.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 35.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("PW"))
            {
                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 5.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 30.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("AW"))
            {
                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 5.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 30.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("SW"))
            {
                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 3.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 30.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else {

                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 10.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 20.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
        }

        // Kept for the caller, and startCalibration empties it.
        last_message = "<CMD_PLAY_MODE>/" + club_id + "/</CMD_PLAY_MODE>";


        // Without an agent no sensor command is sent and only the SwingAnalyzer settings above
        // take effect.
        if (mGolfinAgent != null) {

            // Button mode asks for rotation data; every other mode asks for raw sensor data.
            if (!DEVICE_MODE.equals("BUTTON_MODE"))
            {
                PluginMain.lastReceivedCommand = Constants.SensorCommand.GET_RAW_DATA;
            }
            else {
                PluginMain.lastReceivedCommand = Constants.SensorCommand.GET_ROTATION;
            }

            Instance.rawDataCheckTimer();

            listDataLog.clear();

            mGolfinAgent.startPlayMode(clubId);
            // Needs mBLeControl, which only startPlugin_BETA creates, so this line throws after
            // startPlugin(Activity).
            Instance.mBLeControl.cmdBLeStopMotion(0);
        }

        Log.i(TAG, "@>> Unity Request [Start play] to start swing ... , clubId: '" + clubId +
                "', isLefty: '" + isLefty + "', clubType: '" + clubType +
                "', hand___id: '" + hand_id + "'");

        return "@>> startPlay command is sent.";
    }


    /**
     * Smaller play start for the Ex parser: it clears only the Ex queues and sets club, hand and
     * type in SwingAnalyzer. It skips the keypad stop, practice mode, coefficient checks, TLV
     * thresholds and any agent command, and the club id is set before the hand value here.
     */
    public String startPlayEx(String clubId, String isLefty, String clubType)
    {

        MessageHandler.isBlinkLED = false;

        if (clubId.equals("PEDO") || clubId.equals("PEDOTEST")) {
            IS_PEDOMETER = true;
        } else {
            IS_PEDOMETER = false;
        }

        apiLog = "API LOG:";

        Log.i(TAG, msgStrt + String.format("%-32s", "API: startPlay Extreme") + msgFnsh);

        stateSensor = Constants.StateSensor.SNSR_PLAY;
        pcktCount = 0;

        listPcktRawEx.clear();
        listByteRawEx.clear();
        listByteRawAllEx.clear();

        if (state_SnsrLED__ != Constants.LEDModeType.SENSOR_IDLE)
        {
            setSensorIdle();
        }

        club_type = clubType;
        club_id = clubId;
        is_Lefty = isLefty;

        add_ClubSelection(clubId);
        procClubSelection();

        if (isLefty.equals("Y"))
        {
            hand_id = "LEFT";
        }
        else if (isLefty.equals("N"))
        {
            hand_id = "RIGHT";
        }
        else if (isLefty.equals(""))
        {
            hand_id = "NONE";
        }
        else
        {
            hand_id = "RIGHT";
        }


        if (swingAnalyzerObj == null)
        {
            swingAnalyzerObj = new SwingAnalyzer();
        }


        if (BluetoothLeService.instance.mConnectionState == BluetoothLeService.STATE_DEVICE____CONNECTED
                && !isLoadedParam )
        {
            isLoadedParam = true;
        }


        SwingAnalyzer.setClubId(club_id);
        SwingAnalyzer.setHandedness(hand_id);

        if (IS_LANVAZO2) { // LANVAZO 2
            SwingAnalyzer.setHandedness("LANVAZO2");
        }


        SwingAnalyzer.setClubType(club_type);

        return "@>> startPlay EXtreme command is sent.";
    }


    /**
     * Any exception from SwingAnalyzer.setDeviceName is printed and ignored.
     */
    public void setDeviceName(String device) {
        try {

            SwingAnalyzer.setDeviceName(device);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Developer mode codes: 20 to 25 select a firmware source and whether only a version check
     * runs, and 90 turns on logging in SwingAnalyzer.
     */
    public enum DEV_MODE {
        FW_UPDATE_DEFAULT(20),
        FW_UPDATE_DEFAULT_CHECK(21),
        FW_UPDATE_BETA(22),
        FW_UPDATE_BETA_CHECK(23),
        FW_UPDATE_CUSTOM(24),
        FW_UPDATE_CUSTOM_CHECK(25),
        LOG_SA_LIB(90);

        private final int value;
        DEV_MODE(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }


    /**
     * Only LOG_SA_LIB (90) is handled before the updater null check, so it works before
     * startAgent(); every firmware mode (20-25) needs mFirmwareUpdater to exist first. Assigning
     * the static devMode here sets it for all instances.
     */
    public void setDevMode(int devMode, String url) {

        try {
            PluginMain.devMode = devMode;
            String message = "unknown";
            String title = "LANVAZO2 Firmware update";
            if (devMode == DEV_MODE.LOG_SA_LIB.getValue() ) {
                Log.d(TAG, String.format("%s: mode = %d", url, devMode));
                SwingAnalyzer.setDevMode(devMode, url);
                return;
            } else if ( mFirmwareUpdater == null) {
                Log.e(TAG, String.format("ERROR! Firmware update is NULL. %s: mode = %d, url = %s ", "setDevMode(...)", devMode, url));
                return;
            } else if ( devMode == DEV_MODE.FW_UPDATE_DEFAULT.getValue() ) {
                PluginMain.mFirmwareUpdater.url = new URL("https://downloads.example/admin/firmware/device2/device2_fw_version_A.txt");
                mFirmwareUpdater.fw_update_mode = DEV_MODE.FW_UPDATE_DEFAULT.getValue();
                message = "DEFAULT";
            } else if (devMode == DEV_MODE.FW_UPDATE_DEFAULT_CHECK.getValue() ) {
                PluginMain.mFirmwareUpdater.url = new URL("https://downloads.example/admin/firmware/device2/device2_fw_version_A.txt");
                mFirmwareUpdater.fw_update_mode = DEV_MODE.FW_UPDATE_DEFAULT_CHECK.getValue();
                message = "DEFAULT";
                title = "LANVAZO2 Firmware version check";
            } else if (devMode == DEV_MODE.FW_UPDATE_BETA.getValue() ) {
                PluginMain.mFirmwareUpdater.url = new URL("https://downloads.example/admin/firmware/device2/device2_version_BETA.txt");
                mFirmwareUpdater.fw_update_mode = DEV_MODE.FW_UPDATE_BETA.getValue();
                message = "BETA";
            } else if (devMode == DEV_MODE.FW_UPDATE_BETA_CHECK.getValue() ) {
                PluginMain.mFirmwareUpdater.url = new URL("https://downloads.example/admin/firmware/device2/device2_version_BETA.txt");
                mFirmwareUpdater.fw_update_mode = DEV_MODE.FW_UPDATE_BETA_CHECK.getValue();
                message = "BETA";
                title = "LANVAZO2 Firmware version check";
            } else if (devMode == DEV_MODE.FW_UPDATE_CUSTOM.getValue() ) {
                // A malformed custom URL is printed and the updater keeps whatever URL it had
                // before, while the mode below is still stored.
                try {
                    PluginMain.mFirmwareUpdater.url = new URL(url);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mFirmwareUpdater.fw_update_mode = DEV_MODE.FW_UPDATE_CUSTOM.getValue();
                message = "CUSTOM";
            } else if (devMode == DEV_MODE.FW_UPDATE_CUSTOM_CHECK.getValue() ) {
                try {
                    PluginMain.mFirmwareUpdater.url = new URL(url);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mFirmwareUpdater.fw_update_mode = DEV_MODE.FW_UPDATE_CUSTOM_CHECK.getValue();
                message = "CUSTOM";
                title = "LANVAZO2 Firmware version check";
            }
            else {
                // An undefined mode falls back to the default URL with fw_update_mode 0 and is
                // logged as an error.
                PluginMain.mFirmwareUpdater.url = new URL("https://downloads.example/admin/firmware/device2/device2_fw_version_A.txt");
                mFirmwareUpdater.fw_update_mode = 0;
                Log.e(TAG, String.format("ERROR! Firmware update MODE is not defined: mode = %d", devMode));
                message = "DEFAULT";
            }

            // The log uses "invalid url" only when the updater has no URL at all.
            String url_str = "invalid url";
            if (mFirmwareUpdater.url != null)
                url_str = mFirmwareUpdater.url.toString();
            Log.d(TAG, String.format("%s (%s): mode = %d, url = %s", title, message, devMode, url_str));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gives KeypadDevice the activity, its application context and the PackageManager before
     * creating its instance, so mActivity must already be set by startPlugin.
     */
    public void connectKeypad() {
        Log.i(TAG, "connectKeypad().... RUNNING ");
        KeypadDevice.mActivity = mActivity;
        KeypadDevice.mContext = mActivity.getApplicationContext();
        KeypadDevice.mPackageManager = mActivity.getApplicationContext().getPackageManager();
        KeypadDevice.initateInstance();
        KeypadDevice.mInstance.connectKeypad();
    }

    /**
     * Stops motion first, then disconnects the keypad service and drops both references; nothing
     * happens unless a keypad device is present, and KeypadBLeService.instanceKeypad must exist at
     * that point.
     */
    public void disconnectKeypad() {
        Log.i(TAG, "disconnectKeypad().... RUNNING ");
        if (KeypadDevice.mInstance != null) {
            if (KeypadDevice.mInstance.mDevice != null) {
                Instance.extMotionStop("STOP");
                KeypadBLeService.instanceKeypad.disconnect();
                KeypadDevice.mInstance.mDevice = null;
                KeypadDevice.mInstance = null;
            }
        }
    }
    /**
     * Checks only that KeypadDevice has an instance, while extMotionStop also requires its device.
     */
    public String extMotionStart(String parameters) {
        if (KeypadDevice.mInstance == null) {
            Log.i(TAG, "ERROR. KeypadDevice not instantiated!!!");
            return "ERROR. KeypadDevice not instantiated!!!";
        }

        KeypadDevice.mInstance.motionStart(parameters);
        return "@>> start activity command is sent: " + parameters;
    }

    public String extMotionStop(String parameters) {
        if (KeypadDevice.mInstance == null) {
            Log.i(TAG, "ERROR. Keypad not instantiated!!!");
            return "ERROR. KeypadDevice not instantiated!!!";

        }
        if (KeypadDevice.mInstance.mDevice == null) {
            Log.i(TAG, "ERROR. KeypadDevice not instantiated!!!");
            return "ERROR. KeypadDevice not instantiated!!!";
        }

        KeypadDevice.mInstance.motionStop(parameters);
        return "@>> start activity command is sent: " + parameters;
    }

    /**
     * RUNTIME PERMISSION  RUNTIME PERMISSION  RUNTIME PERMISSION  RUNTIME PERMISSION  RUNTIME PERMISSION
     */
private void askPermission() {
    // Asks for each missing permission of list 0 in its own request with code 1, so several system
    // prompts can follow one another.
    for (String permission : REQUIRED_PERMISSION_LIST_0) {
        Log.e(TAG, "####################### " + permission);

        if (ContextCompat.checkSelfPermission(mUnityContext, permission)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    PluginMain.mActivity,
                    new String[]{permission},
                    1
            );
        }
    }
}

    /**
     * On Android 12 and later it returns false at the first missing permission of BLUETOOTH_SCAN
     * or BLUETOOTH_CONNECT, without filling the lists. In television UI mode it checks list 3, and
     * otherwise list 0. An exception is swallowed and leaves whatever was added so far, so the
     * result can still be true.
     */
    private boolean checkAppPermissions() {
        missingPermissions.clear();
        deniedPermissions.clear();

        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(mUnityContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Android SDK: " + sdkVersion + " (" + Build.VERSION.RELEASE + ") 21");
                    return false;
                } else if (ActivityCompat.checkSelfPermission(mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Android SDK: " + sdkVersion + " (" + Build.VERSION.RELEASE + ") 22");
                    return false;
                }
            } else if (((UiModeManager) mUnityContext.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType()
                    == Configuration.UI_MODE_TYPE_TELEVISION) {
                for (String permission : REQUIRED_PERMISSION_LIST_3) {
                    if (ContextCompat.checkSelfPermission(mUnityContext, permission) == PackageManager.PERMISSION_DENIED) {
                        missingPermissions.add(permission);
                    }
                }
            } else { // if below Android 12
                for (String permission : REQUIRED_PERMISSION_LIST_0) {
                    if (ContextCompat.checkSelfPermission(mUnityContext, permission) == PackageManager.PERMISSION_DENIED) {
                        missingPermissions.add(permission);
                    }
                }
            }
        } catch (Exception e) {
            ;
        }

        if (!missingPermissions.isEmpty()) {
            for (String permission : missingPermissions) {
                Log.i(TAG, permission +  " : PERMISSION DENIED 3");
            }
            Log.i(TAG + "_0", "WARNING!!! Please make sure that the required permission for application is enabled.");
        }

        if (!deniedPermissions.isEmpty()) {
            for (String permission : deniedPermissions) {
                Log.i(TAG, permission +  " : PERMISSION DENIED & NEVER ASK AGAIN 4");
            }
            Log.i(TAG + "_0", "WARNING!!! Please make sure that the required permission for application is enabled in Android OS Settings.");
        }

        // returns True if all permissions are granted
        return (missingPermissions.isEmpty() && deniedPermissions.isEmpty());
    }
    /**
     * RUNTIME PERMISSION  RUNTIME PERMISSION  RUNTIME PERMISSION  RUNTIME PERMISSION  RUNTIME PERMISSION
     */
    private void getBluetoothAdapterAndLeScanner() {
        // Called by startPlugin(Activity); it stores the adapter and the LE scanner from the
        // system BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) mUnityContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // get Android Ble Scanner
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        Log.i(TAG, "@>> getBluetoothAdapterAndLeScanner(): OKAY");
    }
    /**
     * The order matters: commonUnbindService clears mScanning when it releases the service, so the
     * flag is set after the unbind. The fresh bind then reaches onServiceConnected, which starts
     * the scan.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            actionBLEDeviceScanning();
            commonUnbindService();
            mScanning = true;
            commonBindService();
        } else {
            commonUnbindService();
        }
    }
    /**
     * BIND_AUTO_CREATE starts the service if needed, and the flag is set as soon as the request is
     * made, before the service answers.
     */
    private void commonBindService() {
        Intent gattServiceIntent = new Intent(mUnityContext, BluetoothLeService.class);
        // BIND_AUTO_CREATE also creates the service if it is not running.
        mUnityContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        isBLeServiceBound = true;
    }

    /**
     * Acts only while a service reference is held, stopping the service before unbinding.
     * onServiceDisconnected is not called on a normal unbind, so mBluetoothLeService keeps its
     * value; a second call then makes unbindService throw IllegalArgumentException, which the
     * catch absorbs.
     */
    private void commonUnbindService() {
        try {

            if(mBluetoothLeService!= null) {
                Intent gattService = new Intent(mUnityContext, BluetoothLeService.class);
                mUnityContext.stopService(gattService);
                mUnityContext.unbindService(mServiceConnection);
                isBLeServiceBound = false;
                mScanning = false;

                stateBattCmdConn = 0;
                valueBattCmdConn = 0;
                startFwUpdate = 0;

            }
        } catch (IllegalArgumentException e) {
        }
    }


    /**
     * Starts the first firmware image write only while FirmwareUpdater.IS_INIT_FW is set;
     * connectDevice clears that flag.
     */
    public void initializeFirmware() {
        if (FirmwareUpdater.IS_INIT_FW) {
            mFirmwareUpdater.initializeFirmware();
            mFirmwareUpdater.writeFirmwareImageNext(true);
            return;
        }
    } //initializeFirmware()


    /**
     * Stores the flag and returns it unchanged.
     */
    public static boolean setDebugMode(boolean status) {
        PluginMain.debug_mode = status;
        return status;
    }


    /**
     * Replaces Instance, MessageParser and MessageHandler with fresh objects, so static state
     * outside these three survives. System.gc is only a request to the runtime. The device name
     * prefixes are then set as connectDevice sets them, with no separate SITA-X case.
     */
    public static void initateInstance() {
        if (Instance != null)
            Instance = null;
        if (messageParser != null)
            messageParser = null;
        if (messageHandler != null)
            messageHandler = null;

        System.gc();

        Instance = new PluginMain();
        messageParser = new MessageParser();
        messageHandler = new MessageHandler();

        if (Constants.CONTENT_TYPE.equals("Lanvazo")) {
            BLE__DEVICE = "LANVAZO";
            AUTH_DEVICE = "LanvazoSensor";
            INTER_LIB__ = "";
        } else if (Constants.CONTENT_TYPE.equals("TruMini")) {
            BLE__DEVICE = "TRUMINI";
            AUTH_DEVICE = "TruMiniSensor";
            INTER_LIB__ = "TRUMINI";
        } else {
            BLE__DEVICE = "LANVAZO";
            AUTH_DEVICE = "LanvazoSensor";
            INTER_LIB__ = "";
        }
    } //initateInstance


    /**
     * Sends one tagged message to Unity. Null is ignored, and orientation and pre-address angle
     * messages are sent but not logged. During a device state check, every message is held back; a
     * battery or charging reply is stored unless a charging reply is already stored. So battery
     * then charging keeps the charging reply, and charging then battery keeps it too.
     */
    public static void SendMsgToApp(String msg) {
        if (msg == null)
            return;

        try {
            if (msg.contains("<REPLY_ORIENTATION>")) {

            } else if (msg.contains("<REPLY_PREADDRESS_ANGLE>")) {

            } else {
                Log.i(TAG, "API sent (" + Calendar.getInstance().getTimeInMillis() + "): " + msg);
            }

            if ( isCheckingDeviceState ) {
                if ( ( msg.contains( "<REPLY_BATTERY>") || msg.contains( "<REPLY_CHARGING>") ) &&
                     !messageDeviceState.contains( "<REPLY_CHARGING>") ) {
                    messageDeviceState = msg;
                }
                return;
            }


            // sleep(0) gives the InterruptedException catch below something to catch.
            Thread.sleep(0);
            if (is_running_on_unity == true) { //Running Unity SCRIPT
                UnityPlayer.UnitySendMessage(unityGameObject, unityMessageObject, msg);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }  //SendMsgToApp()

    /**
     * Zeroes both parser buffers and resets the framing counters, so the next byte must start a
     * new message with the header byte.
     */
    public static void reset_inputBuffer() {
        try {
            Arrays.fill(transaction_buf, (byte) 0);
            Arrays.fill(stream_data_buf, (byte) 0);
            frame_seq = 0;

            stream_buf_cntr = 0;
            buf_read_lenght = 0;
            msg_type = -1;

        } catch (Exception e) {
            e.printStackTrace();
        }
    } //reset_inputBuffer()

    private static void reset_stateIndice() {
        frame_seq = 0;
    } //reset_stateIndice()



    /**
     * Builds the firmware updater, both tuners, the golf agent and the M2Me agent again, starts
     * BluetoothLeService on a worker thread, and registers a new broadcast receiver on every call.
     * Without Bluetooth LE it returns before the SwingAnalyzer and mode reset below.
     */
    public void startAgent() {



        mFirmwareUpdater = null;
        mFirmwareUpdater = new FirmwareUpdater(mUnityContext);

        mPHI_Tuner_Club = null;
        mPHI_Tuner_Ball = null;
        mPHI_Tuner_Club = new PHI_Tuner_Club(mUnityContext);
        mPHI_Tuner_Ball = new PHI_Tuner_Ball(mUnityContext);

        mGolfinAgent = null;
        mGolfinAgent = new GolfinAgent(mUnityContext);


        mM2MeSensorAgent = null;
        mM2MeSensorAgent = new M2MeSensorAgent();



        Intent intentBleService = new Intent();
        intentBleService.setClass(mUnityContext, BluetoothLeService.class);

        // start the BLE service and check the adapter state in the background
        new Thread(new Runnable() {
            @Override
            public void run() {
                mUnityContext.startService(intentBleService);
                try {
                    Thread.sleep(2000);
                    isEnabled(mActivity);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        createFoundBleReceivers();

        if (!mUnityContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return;
        }
        // The old SwingAnalyzer reference is dropped before a new one is made; System.gc is only a
        // request.
        if (swingAnalyzerObj != null) {
            swingAnalyzerObj = null;
            System.gc();
        }
        stateSensor = Constants.StateSensor.SNSR_PLAY;
        if (MessageHandler.isPlay) {
            MessageHandler.isPlay = false;
        }

        PluginMain.DEVICE_MODE = "ORIENTATION_MODE";
        swingAnalyzerObj = new SwingAnalyzer();
    } //startAgent()

    /**
     * Returns true only when an adapter exists and is enabled. Without an adapter it posts a toast
     * through mHandler and returns false; a disabled adapter returns false with only a log line.
     */
    public boolean isEnabled(Activity activity) {
        String message = "";
        Log.i(TAG, "@>> Starting agent...3");
        {
            // Initializes Bluetooth adapter.
            final BluetoothManager bluetoothManager =
                (BluetoothManager) mUnityContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                message = "this device do not support Bluetooth 4.0";
                // startAgent calls this on a thread with no Looper, so the toast is shown on the main thread
                final String toast = message;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mUnityContext, toast, Toast.LENGTH_SHORT).show();
                    }
                });
                return false;
            } else {
                Log.i(TAG, "@>> Starting agent...4");
                if (mBluetoothAdapter.isEnabled()) {
                    Log.i(TAG, "@>> Starting agent...5");
                    return true;
                } else {
                    Log.i(TAG, "@>> Starting agent...6");
                    return false;
                }
            }
        }
    }


    /**
     * Streaming parser for one BLE chunk. Byte 0 must be the header. At three bytes the header and
     * type are parsed and byte 2 gives the body length, and once that many bytes follow the body
     * is copied and dispatched. For example, a length byte of 5 dispatches when the count reaches
     * 8. Any overflow or other exception sends failure replies tagged with deviceID and resets the
     * parser.
     */
    private static void parseReceivedData(byte[] buf, String deviceID) {
        try {
            for (int ix = 0; ix < (buf.length); ix++) {
                stream_data_buf[stream_buf_cntr++] = buf[ix];
                // A wrong first byte stops the agent's app and resets the counter, so that byte is
                // dropped and the next byte is tried as a header.
                if (stream_buf_cntr == 1) {
                    // every message must start with the 0xF7 header byte
                    if (stream_data_buf[0] != Constants.HEADER) {
                        mGolfinAgent.stopApp();
                        reset_inputBuffer();
                        reset_stateIndice();
                    }
                    continue;
                }

                if (stream_buf_cntr == 3) {
                    msg_type = messageParser.parseMessageHeader(stream_data_buf);
                    // A rejected header also stops the agent and waits 200 ms before resetting,
                    // and any ready or play state is released so the app is not left waiting for a
                    // shot.
                    if (msg_type == -1) {
                        mGolfinAgent.stopApp();
                        try {
                            Thread.sleep(200);
                            reset_inputBuffer();
                            reset_stateIndice();
                            if (MessageHandler.isReady || MessageHandler.isPlay) {
                                MessageHandler.isReady = false;
                                MessageHandler.isPlay = false;
                                MessageHandler.processReadyRelease();
                                MessageHandler.processShotCancel();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The length byte is unsigned, 0 to 255.
                        buf_read_lenght = stream_data_buf[2] & 0xFF;
                    }
                    continue;
                }

                // Each byte after the header advances the count, and the body is handed over only
                // when the count minus the three header bytes equals the declared length.
                if (buf_read_lenght == (stream_buf_cntr - 3)) {
                    System.arraycopy(stream_data_buf, 3, transaction_buf, 0, (stream_buf_cntr - 3));
                    messageHandler.processMessageBody(msg_type, transaction_buf, (stream_buf_cntr - 3));
                }
            }
        }
        catch(ArrayIndexOutOfBoundsException e){
            SendMsgToApp("<END_RECEIVING_DATA>|</END_RECEIVING_DATA>" + deviceID);
            SendMsgToApp("<SWING_FAILED>|CAN NOT BE ANALYZED|" + deviceID);
            reset_inputBuffer();
            reset_stateIndice();
        }
        catch(Exception e){
            SendMsgToApp("<END_RECEIVING_DATA>|</END_RECEIVING_DATA>" + deviceID);
            SendMsgToApp("<SWING_FAILED>|CAN NOT BE ANALYZED|" + deviceID);
            reset_inputBuffer();
            reset_stateIndice();
        }
    }
    /**
     * Queued parser. It appends the chunk to listByteRaw, skips to the first header byte, and cuts
     * complete known packets into listPcktRaw until the data runs out or an incomplete or unknown
     * packet is found. It then dispatches every queued packet body to MessageHandler. Leftover
     * bytes wait in listByteRaw for the next chunk.
     */
    private static void parseReceivedData(byte[] buf){
        // The chunk is copied so that the caller's array is not touched while its bytes are
        // queued.
        byte[] buf_tmp = Arrays.copyOf(buf, buf.length);


        for (int ix = 0; ix < buf_tmp.length;ix++){
            listByteRaw.add(buf_tmp[ix]);
        }
        deltByteRawData();

        // Number of header bytes seen during this call; each queued packet stores it as pcktLInd.
        int headerCount = 0;
        Constants.BLEDataType pcktType;
        while(listByteRaw.size() >= 3){
            pcktType = Constants.BLEDataType.REPLY_RAW_UNDEFINED__;
            try{
                if(listByteRaw.size() < 3 ) break;

                header__ = listByteRaw.get(0);
                command_ = listByteRaw.get(1);
                lenPckt_ = listByteRaw.get(2);
                // Total packet size including the three header bytes, e.g. length byte 0x14 gives
                // 20 + 3 = 23. The byte is unsigned, so 0xFF gives 258.
                lenTotal = (lenPckt_ & 0xFF) + 3;

                // Counts only header bytes; packets that start with any other byte are still
                // classified below.
                if(header__ == Constants.HEADER){
                    headerCount++;
                }

                // raw data, image write and gyro/magnetometer packets are not logged
                if(header__ == Constants.PCKT_RAW_DATA[0] && command_ == Constants.PCKT_RAW_DATA[1] && lenPckt_ == Constants.PCKT_RAW_DATA[2]){
                }
                else if(header__ == Constants.PCKT___FW_VER[0] && command_ == Constants.PCKT___FW_VER[1] && lenPckt_ == Constants.PCKT___FW_VER[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT___FW_VER): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if(header__ == Constants.PCKT_MAC_ADDR[0] && command_ == Constants.PCKT_MAC_ADDR[1] && lenPckt_ == Constants.PCKT_MAC_ADDR[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_MAC_ADDR): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if(header__ == Constants.PCKT_CALIBRAT[0] && command_ == Constants.PCKT_CALIBRAT[1] && lenPckt_ == Constants.PCKT_CALIBRAT[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_CALIBRAT): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if(header__ == Constants.PCKT_IMAGE_ID[0] && command_ == Constants.PCKT_IMAGE_ID[1] && lenPckt_ == Constants.PCKT_IMAGE_ID[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_IMAGE_ID): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if(header__ == Constants.PCKT_IMAGE_ID_LANVAZO2[0] && command_ == Constants.PCKT_IMAGE_ID_LANVAZO2[1] && lenPckt_ == Constants.PCKT_IMAGE_ID_LANVAZO2[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_IMAGE_ID_LANVAZO2): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if(header__ == Constants.PCKT_WRITEIMG[0] && command_ == Constants.PCKT_WRITEIMG[1] && lenPckt_ == Constants.PCKT_WRITEIMG[2]
                 || header__ == Constants.PCKT_WRITEIMG_LANVAZO2[0] && command_ == Constants.PCKT_WRITEIMG_LANVAZO2[1] && lenPckt_ == Constants.PCKT_WRITEIMG_LANVAZO2[2]){
                }
                else if (header__ == Constants.PCKT__BATTERY[0] && command_ == Constants.PCKT__BATTERY[1] && lenPckt_ == Constants.PCKT__BATTERY[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT__BATTERY): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if (header__ == Constants.PCKT_CHARGING[0] && command_ == Constants.PCKT_CHARGING[1] && lenPckt_ == Constants.PCKT_CHARGING[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_CHARGING): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if (header__ == Constants.PCKT____SLEEP[0] && command_ == Constants.PCKT____SLEEP[1] && lenPckt_ == Constants.PCKT____SLEEP[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT____SLEEP): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if (header__ == Constants.PCKT__WAKE_UP[0] && command_ == Constants.PCKT__WAKE_UP[1] && lenPckt_ == Constants.PCKT__WAKE_UP[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT__WAKE_UP): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if (header__ == Constants.PCKT_POWEROFF[0] && command_ == Constants.PCKT_POWEROFF[1] && lenPckt_ == Constants.PCKT_POWEROFF[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_POWEROFF): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if (header__ == Constants.PCKT_INACTIVE[0] && command_ == Constants.PCKT_INACTIVE[1] && lenPckt_ == Constants.PCKT_INACTIVE[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_INACTIVE): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if (header__ == Constants.PCKT__BTN_CLK[0] && command_ == Constants.PCKT__BTN_CLK[1] && lenPckt_ == Constants.PCKT__BTN_CLK[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT__BTN_CLK): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if (header__ == Constants.PCKT_GYROMAGN[0] && command_ == Constants.PCKT_GYROMAGN[1] && lenPckt_ == Constants.PCKT_GYROMAGN[2]){
                }
                else {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_UNDEFINED): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }

                // Returns INCOMPLETE until the whole packet is in the list, so a long packet split
                // over BLE chunks waits for the rest.
                pcktType = dtctPcktRawData(header__, command_, lenPckt_, lenTotal);
                // In device info mode, any whole packet other than a battery reply is dropped
                // unqueued and the next one is tried; an incomplete or unrecognised one is left to
                // the checks below.
                if(isDeviceInfoMode && pcktType != Constants.BLEDataType.REPLY_BATTERY________
                        && pcktType != Constants.BLEDataType.REPLY_RAW_INCOMPLETE_ && pcktType != Constants.BLEDataType.REPLY_RAW_UNDEFINED__) {
                    listByteRaw.subList(0, lenTotal).clear();
                    deltByteRawData();
                    continue;
                }
                // With play active, a no-motion packet stops play, reports sleep and returns
                // without dispatching the queue. With play inactive, it is counted (IND_INACTIVE at
                // the fifth), play restarts and the buffers are dropped.
                if(pcktType == Constants.BLEDataType.INDICATION_NO_MOTION_) {
                    if(MessageHandler.isPlay){
                            MessageHandler.isPlay = false;
                            MessageHandler.isReady = false;
                            mGolfinAgent.stopApp();
                            setSensorIdle();
                            MessageHandler.processReadyRelease();
                            MessageHandler.processShotCancel();
                            SendMsgToApp("<IND_SLEEP>|</IND_SLEEP>");
                        return;
                    }
                    else if(!MessageHandler.isPlay) {
                        // Trace with play off and tutor mode off: each of the first five no-motion
                        // packets restarts play mode when the content type is "Lanvazo" or a test
                        // app is attached, and the fifth also sends <IND_INACTIVE>. Later packets
                        // only clear the buffers. Every path sets NO_MOTION and returns without
                        // dispatching.
                        if(counter_INACTIVE < 5) {
                            counter_INACTIVE++;
                            if (counter_INACTIVE == 5){
                                SendMsgToApp("<IND_INACTIVE>|</IND_INACTIVE>");
                            }
                            if(!isTutorMode) {
                                if (Constants.CONTENT_TYPE.equals("Lanvazo") || testActivityProxy != null)
                                    mGolfinAgent.startPlayMode(club_id);
                            }
                            else
                            {
                                // In tutor mode the counter is reset each time, and with "Lanvazo"
                                // or a test app a full startPlay with D1 runs on the receiving
                                // thread, including its coefficient retries.
                                counter_INACTIVE = 0;
                                if (Constants.CONTENT_TYPE.equals("Lanvazo") || testActivityProxy != null) {
                                    SENSOR_STATE = "IN_MOTION";
                                    Instance.setPracticeMode(isTutorMode);
                                    Instance.startPlay("D1", "N", "T");
                                    listByteRawAll.clear();
                                    listByteRaw.clear();
                                    listPcktRaw.clear();
                                    return;
                                }
                            }
                        }
                        listByteRawAll.clear();
                        listByteRaw.clear();
                        listPcktRaw.clear();
                        SENSOR_STATE = "NO_MOTION";
                        return;
                    }
                }
                // A recognised packet is moved whole into the queue; an unknown one loses only its
                // first byte, and the check below then ends the loop, so the next chunk realigns
                // the rest.
                switch (pcktType) {
                    case REPLY_RAW_UNDEFINED__:
                    {
                        Log.i(TAG, "REPLY_RAW_UNDEFINED__ : " + String.format("%02X", header__) + " : " + String.format("%02X", command_) + " : " + String.format("%02X", lenPckt_)
                                + " size: " + String.format("%03d",listByteRaw.size()));
                        listByteRaw.remove(0);
                        break;
                    }
                    case REPLY_FIRMWARE_VER___:
                    case REPLY_MAC_ADDRESS____:
                    case REPLY_CALIBRATION____:
                    case REPLY_IMAGE_ID_______:
                    case REPLY_WRITE_IMAGE____:
                    case REPLY_BATTERY________:
                    case REPLY_CHARGING_______:
                    case INDICATION_SLEEP_____:
                    case INDICATION_WAKE_UP___:
                    case INDICATION_POWER_OFF_:
                    case INDICATION_NO_MOTION_:
                    case REPLY_BUTTON_CLICK___:
                    case REPLY_GYRO_MAGN______:
                    case REPLY_RAW_DATA_______:
                    {
                        add_ListPcktRaw(command_, lenTotal, headerCount);
                        break;
                    }
                }
            }

            catch(Exception e){
                Log.e(TAG, e.toString());
            }

            // An incomplete or unknown packet ends framing for this chunk, and its bytes stay in
            // the list for the next one.
            if (pcktType == Constants.BLEDataType.REPLY_RAW_INCOMPLETE_ || pcktType == Constants.BLEDataType.REPLY_RAW_CONTINUE___ ||
            pcktType == Constants.BLEDataType.REPLY_RAW_UNDEFINED__){
                break;
            }

            // After a packet is taken, any bytes before the next header are dropped so the loop
            // starts on a header again.
            deltByteRawData();
        }

        // Dispatch loop. A null entry empties the queue, and an entry shorter than its declared
        // length is skipped. Otherwise the bytes after the three-byte header are copied and
        // dispatched by type. For example, a length byte of 0x0C gives pcktLent 15 and a 12-byte
        // body.
        while(listPcktRaw.size() > 0){
            if(listPcktRaw.get(0) == null){
                listPcktRaw.clear();
                break;
            }

            // add_ListPcktRaw only queues a packet when every byte was copied, so this skip covers
            // entries that are still short.
            if(listPcktRaw.get(0).pcktData.length < listPcktRaw.get(0).pcktLent) {
                listPcktRaw.remove(0);
                continue;
            }

            try {
                if(listPcktRaw.size() < 1)
                    break;

                pcktType = getPcktType(listPcktRaw.get(0).pcktData[0],
                        listPcktRaw.get(0).pcktData[1],
                        listPcktRaw.get(0).pcktData[2]);

                if(listPcktRaw.size() < 1) break;
                byte[] tmpRawData = new byte[listPcktRaw.get(0).pcktData[2]];

                if(listPcktRaw.size() < 1) break;
                int tmpRawDataSize = listPcktRaw.get(0).pcktLent - 3;
                System.arraycopy(listPcktRaw.get(0).pcktData, 3, tmpRawData, 0, tmpRawDataSize);
                listPcktRaw.remove(0);
                // In the NO_MOTION state, every packet is dispatched as a no-motion indication
                // instead of its own type.
                if(!SENSOR_STATE.equals("NO_MOTION"))
                    messageHandler.processMessageBody(pcktType.ordinal(), tmpRawData, tmpRawDataSize);
                else
                    messageHandler.processMessageBody(Constants.BLEDataType.INDICATION_NO_MOTION_.ordinal(), tmpRawData, tmpRawDataSize);
            }
            catch (Exception e){
                // Any exception drops the whole queue, so one bad packet also discards those
                // behind it.
                listPcktRaw.clear();
                Log.e(TAG, e.toString());
            }

        }


    }


    /**
     * Ex variant of the queued parser, using the Ex lists. It has no device info filter and no
     * no-motion handling, and every known packet is queued, but only raw data packets are
     * dispatched; the others are removed from the queue and dropped.
     */
    public static void parseReceivedDataEx(byte[] array) {

        byte[] tempArrr = Arrays.copyOf(array, array.length);
        for (int i = 0; i < tempArrr.length; i++) {
            listByteRawEx.add(tempArrr[i]);
        }

        // drop everything before the first packet header byte (0xF7)
        deltByteRawDataEx();

        // Counts the headers seen in this call, not the static pcktCount, and is
        // stored as pcktLInd, while pcktIndx takes the static counter.
        int headerCount = 0;

        while (true) {

            Constants.BLEDataType pcktType__ = Constants.BLEDataType.REPLY_RAW_UNDEFINED__;

            try {
                if (listByteRawEx.size() < 3) {
                    break;
                }
                header__ = listByteRawEx.get(0);
                command_ = listByteRawEx.get(1);
                lenPckt_ = listByteRawEx.get(2);
                // Header plus body. For example, a length byte of 0x14 (20) gives lenTotal 23. The
                // byte is unsigned, so 0xFF gives 258.
                lenTotal = (lenPckt_ & 0xFF) + 3;

                if (header__ == Constants.HEADER) {
                    headerCount++;
                }

                if (header__ == PCKT_RAW_DATA[0] && command_ == PCKT_RAW_DATA[1] && lenPckt_ == PCKT_RAW_DATA[2]) {
                    // raw data packets are not logged
                }
                else if (header__ == PCKT___FW_VER[0] && command_ == PCKT___FW_VER[1] && lenPckt_ == PCKT___FW_VER[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT___FW_VER): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if (header__ == PCKT_MAC_ADDR[0] && command_ == PCKT_MAC_ADDR[1] && lenPckt_ == PCKT_MAC_ADDR[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_MAC_ADDR): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if (header__ == PCKT_CALIBRAT[0] && command_ == PCKT_CALIBRAT[1] && lenPckt_ == PCKT_CALIBRAT[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_CALIBRAT): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                }
                // lanvazo1
                else if (header__ == PCKT_IMAGE_ID[0] && command_ == PCKT_IMAGE_ID[1] && lenPckt_ == PCKT_IMAGE_ID[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_IMAGE_ID): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                }
                // lanvazo2
                else if (header__ == PCKT_IMAGE_ID_LANVAZO2[0] && command_ == PCKT_IMAGE_ID_LANVAZO2[1] && lenPckt_ == PCKT_IMAGE_ID_LANVAZO2[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_IMAGE_ID_LANVAZO2): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                }

                else if ((header__ == PCKT_WRITEIMG[0] && command_ == PCKT_WRITEIMG[1] && lenPckt_ == PCKT_WRITEIMG[2])
                || (header__ == PCKT_WRITEIMG_LANVAZO2[0] && command_ == PCKT_WRITEIMG_LANVAZO2[1] && lenPckt_ == PCKT_WRITEIMG_LANVAZO2[2])) {
                    // write image replies are not logged
                } else if (header__ == PCKT__BATTERY[0] && command_ == PCKT__BATTERY[1] && lenPckt_ == PCKT__BATTERY[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT__BATTERY): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if (header__ == PCKT_CHARGING[0] && command_ == PCKT_CHARGING[1] && lenPckt_ == PCKT_CHARGING[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_CHARGING): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if (header__ == PCKT____SLEEP[0] && command_ == PCKT____SLEEP[1] && lenPckt_ == PCKT____SLEEP[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT____SLEEP): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if (header__ == PCKT__WAKE_UP[0] && command_ == PCKT__WAKE_UP[1] && lenPckt_ == PCKT__WAKE_UP[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT__WAKE_UP): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if (header__ == PCKT_POWEROFF[0] && command_ == PCKT_POWEROFF[1] && lenPckt_ == PCKT_POWEROFF[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_POWEROFF): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if (header__ == PCKT_INACTIVE[0] && command_ == PCKT_INACTIVE[1] && lenPckt_ == PCKT_INACTIVE[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_INACTIVE): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if (header__ == PCKT__BTN_CLK[0] && command_ == PCKT__BTN_CLK[1] && lenPckt_ == PCKT__BTN_CLK[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT__BTN_CLK): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if (header__ == PCKT_GYROMAGN[0] && command_ == PCKT_GYROMAGN[1] && lenPckt_ == PCKT_GYROMAGN[2]) {
                    // gyro/magnetometer packets are not logged
                } else {
                    Log.d(TAG, "DATA FROM SENSOR EX (PCKT_UNDEFINED): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                }
                pcktType__ = dtctPcktRawDataEx(header__, command_, lenPckt_, lenTotal);

                // As in parseReceivedData, an unknown packet loses only its first byte, and
                // CONTINUE and INCOMPLETE leave the list untouched for the next chunk.
                switch (pcktType__) {
                    case REPLY_RAW_UNDEFINED__:
                        Log.i(TAG, "REPLY_RAW_UNDEFINED__" + " : " + String.format("%02X", header__) + " : " + String.format("%02X", command_) + " : " + String.format("%02X", lenPckt_) + " size: " + String.format("%03d", listByteRawEx.size()));
                        listByteRawEx.remove(0);
                        break;
                    case REPLY_FIRMWARE_VER___:
                    case REPLY_MAC_ADDRESS____:
                    case REPLY_CALIBRATION____:
                    case REPLY_IMAGE_ID_______:
                    case REPLY_WRITE_IMAGE____:
                    case REPLY_BATTERY________:
                    case REPLY_CHARGING_______:
                    case INDICATION_SLEEP_____:
                    case INDICATION_WAKE_UP___:
                    case INDICATION_POWER_OFF_:
                    case INDICATION_NO_MOTION_:
                    case REPLY_BUTTON_CLICK___:
                    case REPLY_GYRO_MAGN______:
                    case REPLY_RAW_DATA_______:
                        add_ListPcktRawEx(command_, lenTotal, headerCount);
                        break;
                    case REPLY_RAW_CONTINUE___:
                        break;
                    case REPLY_RAW_INCOMPLETE_:
                        break;
                }
            }
            catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }

            if (pcktType__ == Constants.BLEDataType.REPLY_RAW_INCOMPLETE_ || pcktType__ == Constants.BLEDataType.REPLY_RAW_CONTINUE___ || pcktType__ == Constants.BLEDataType.REPLY_RAW_UNDEFINED__) {
                break;
            }
            deltByteRawDataEx();
        }

        Constants.BLEDataType pcktType__;
        byte[] bytBuff;
        int size;
        boolean hasError = false;

        while (true) {

            // A null head empties the queue and ends the loop; a short head is dropped and the
            // loop goes on.
            if (listPcktRawEx.size() > 0) {

                if (listPcktRawEx.get(0) == null) {
                    listPcktRawEx.clear();
                    break;
                } else if (listPcktRawEx.get(0).pcktData.length < listPcktRawEx.get(0).pcktLent) {
                    listPcktRawEx.remove(0);
                    continue;
                }

                try {
                    if (listPcktRawEx.size() >= 1) {
                        pcktType__ = getPcktType(listPcktRawEx.get(0).pcktData[0], listPcktRawEx.get(0).pcktData[1], listPcktRawEx.get(0).pcktData[2]);
                        if (listPcktRawEx.size() >= 1) {

                            bytBuff = new byte[listPcktRawEx.get(0).pcktData[2]];
                            if (listPcktRawEx.size() >= 1) {
                                // packet body without the 3-byte header
                                size = listPcktRawEx.get(0).pcktLent - 3;
                                System.arraycopy(listPcktRawEx.get(0).pcktData, 3, bytBuff, 0, size);
                                listPcktRawEx.remove(0);

                                switch (pcktType__) {
                                    case REPLY_RAW_DATA_______:
                                        messageHandler.processMessageBody(pcktType__.ordinal(), bytBuff, size);
                                        break;
                                }
                            }
                            else {
                                hasError = true;
                                break;
                            }
                        }
                        else {
                            hasError = true;
                            break;
                        }
                    }
                } catch (Exception ex) {

                    // After an exception the queue is cleared and the loop ends through hasError.
                    hasError = true;
                    listPcktRawEx.clear();
                    Log.e(TAG, ex.toString());
                }

                if (hasError) {
                    break;
                }
            } else {
                break;
            }
        }
    }

    /**
     * Drops bytes from the head of listByteRaw until a header byte leads or the list is empty; a
     * list with no header byte is emptied. Each removal shifts the ArrayList, so a long run of
     * junk costs time in proportion to its square. It always returns 0.
     */
    public static int deltByteRawData() {
        try {
            if (listByteRaw.size() > 0) {
                do {
                    if (listByteRaw.get(0) == Constants.HEADER) {
                        break;
                    }
                    listByteRaw.remove(0);
                } while (!listByteRaw.isEmpty());
            }
        } catch (Exception ex) {
            listByteRaw.clear();
            Log.e(TAG, ex.toString());
        }
        return 0;
    }

    /**
     * Same as deltByteRawData, for listByteRawEx.
     */
    public static int deltByteRawDataEx() {
        try {
            if (listByteRawEx.size() > 0) {
                do {
                    if (listByteRawEx.get(0) == Constants.HEADER) {
                        break;
                    }
                    listByteRawEx.remove(0);
                } while (!listByteRawEx.isEmpty());
            }
        } catch (Exception ex) {
            listByteRawEx.clear();
            Log.e(TAG, ex.toString());
        }
        return 0;
    }

    /**
     * Fewer than three bytes gives CONTINUE. Three or more but fewer than lenTotal gives
     * INCOMPLETE, and otherwise the type comes from the three header bytes. For example, 10 bytes
     * queued for a lenTotal of 23 give INCOMPLETE.
     */
    public static Constants.BLEDataType dtctPcktRawData(byte header, byte command, byte lenPckt, int lenTotal) {
        if (listByteRaw.size() >= 3) {
            if (listByteRaw.size() >= lenTotal) {
                return getPcktType(header, command, lenPckt);
            } else {
                return Constants.BLEDataType.REPLY_RAW_INCOMPLETE_;
            }
        }
        return Constants.BLEDataType.REPLY_RAW_CONTINUE___;
    }

    /**
     * Same as dtctPcktRawData, for listByteRawEx.
     */
    public static Constants.BLEDataType dtctPcktRawDataEx(byte header, byte command, byte lenPckt, int lenTotal) {
        if (listByteRawEx.size() >= 3) {
            if (listByteRawEx.size() >= lenTotal) {
                return getPcktType(header, command, lenPckt);
            } else {
                return Constants.BLEDataType.REPLY_RAW_INCOMPLETE_;
            }
        }
        return Constants.BLEDataType.REPLY_RAW_CONTINUE___;
    }

    /**
     * Matches header, command and length byte exactly against each Constants triple in turn. Both
     * image ID variants map to REPLY_IMAGE_ID_______ and both write image variants to
     * REPLY_WRITE_IMAGE____, and any other triple is UNDEFINED.
     */
    public static Constants.BLEDataType getPcktType(byte header, byte command, byte lenght) {
        if (header == PCKT_RAW_DATA[0] && command == PCKT_RAW_DATA[1] && lenght == PCKT_RAW_DATA[2])
            return Constants.BLEDataType.REPLY_RAW_DATA_______;
        else if (header == PCKT___FW_VER[0] && command == PCKT___FW_VER[1] && lenght == PCKT___FW_VER[2])
            return Constants.BLEDataType.REPLY_FIRMWARE_VER___;
        else if (header == PCKT_MAC_ADDR[0] && command == PCKT_MAC_ADDR[1] && lenght == PCKT_MAC_ADDR[2])
            return Constants.BLEDataType.REPLY_MAC_ADDRESS____;
        else if (header == PCKT_CALIBRAT[0] && command == PCKT_CALIBRAT[1] && lenght == PCKT_CALIBRAT[2])
            return Constants.BLEDataType.REPLY_CALIBRATION____;
            // lanvazo1
        else if (header == PCKT_IMAGE_ID[0] && command == PCKT_IMAGE_ID[1] && lenght == PCKT_IMAGE_ID[2])
            return Constants.BLEDataType.REPLY_IMAGE_ID_______;
            // lanvazo2
        else if (header == PCKT_IMAGE_ID_LANVAZO2[0] && command == PCKT_IMAGE_ID_LANVAZO2[1] && lenght == PCKT_IMAGE_ID_LANVAZO2[2])
            return Constants.BLEDataType.REPLY_IMAGE_ID_______;
        else if (header == PCKT_WRITEIMG[0] && command == PCKT_WRITEIMG[1] && lenght == PCKT_WRITEIMG[2])
            return Constants.BLEDataType.REPLY_WRITE_IMAGE____;
        else if (header == PCKT_WRITEIMG_LANVAZO2[0] && command == PCKT_WRITEIMG_LANVAZO2[1] && lenght == PCKT_WRITEIMG_LANVAZO2[2])
            return Constants.BLEDataType.REPLY_WRITE_IMAGE____;
        else if (header == PCKT__BATTERY[0] && command == PCKT__BATTERY[1] && lenght == PCKT__BATTERY[2])
            return Constants.BLEDataType.REPLY_BATTERY________;
        else if (header == PCKT_CHARGING[0] && command == PCKT_CHARGING[1] && lenght == PCKT_CHARGING[2])
            return Constants.BLEDataType.REPLY_CHARGING_______;
        else if (header == PCKT____SLEEP[0] && command == PCKT____SLEEP[1] && lenght == PCKT____SLEEP[2])
            return Constants.BLEDataType.INDICATION_SLEEP_____;
        else if (header == PCKT__WAKE_UP[0] && command == PCKT__WAKE_UP[1] && lenght == PCKT__WAKE_UP[2])
            return Constants.BLEDataType.INDICATION_WAKE_UP___;
        else if (header == PCKT_POWEROFF[0] && command == PCKT_POWEROFF[1] && lenght == PCKT_POWEROFF[2])
            return Constants.BLEDataType.INDICATION_POWER_OFF_;
        else if (header == PCKT_INACTIVE[0] && command == PCKT_INACTIVE[1] && lenght == PCKT_INACTIVE[2])
            return Constants.BLEDataType.INDICATION_NO_MOTION_;
        else if (header == PCKT__BTN_CLK[0] && command == PCKT__BTN_CLK[1] && lenght == PCKT__BTN_CLK[2])
            return Constants.BLEDataType.REPLY_BUTTON_CLICK___;
        else if (header == PCKT_GYROMAGN[0] && command == PCKT_GYROMAGN[1] && lenght == PCKT_GYROMAGN[2])
            return Constants.BLEDataType.REPLY_GYRO_MAGN______;
        else return Constants.BLEDataType.REPLY_RAW_UNDEFINED__;
    }

    /**
     * Moves lenTotal bytes from the head of listByteRaw into a new PcktRawData, stamped with the
     * current time, command byte, per-call header count and running pcktCount. Nothing happens
     * when fewer than lenTotal bytes are queued. It always returns 0.
     */
    public static int add_ListPcktRaw(byte command, int lenTotal, int count) {
        PcktRawData pcktRaw;
        if (listByteRaw.size() >= lenTotal) {

            pcktRaw = new PcktRawData();
            pcktRaw.pcktTime = System.currentTimeMillis();
            pcktRaw.pcktType = command;
            pcktRaw.pcktLent = lenTotal;
            pcktRaw.pcktLInd = count;
            pcktRaw.pcktIndx = pcktCount;
            pcktRaw.pcktData = new byte[lenTotal];

            boolean success = true;

            // The size check above guarantees a byte for each position, so this loop normally
            // copies the whole packet.
            for (int i = 0; i < lenTotal; i++) {
                try {
                    if (listByteRaw.size() > 0) {
                        pcktRaw.pcktData[i] = listByteRaw.get(0);
                        if (listByteRaw.size() >= 1) {
                            listByteRaw.remove(0);
                        } else {
                            break;
                        }
                    } else {
                        success = false;
                    }


                } catch (Exception ex) {
                    listByteRaw.clear();
                    Log.e(TAG, ex.toString());
                }
            }

            if (success) {
                listPcktRaw.add(pcktRaw);
                pcktCount++;
            }


        }
        return 0;
    }

    /**
     * Same as add_ListPcktRaw, for the Ex lists; both increment the one pcktCount.
     */
    public static int add_ListPcktRawEx(byte command, int lenTotal, int count) {
        PcktRawData pcktRaw;
        if (listByteRawEx.size() >= lenTotal) {

            pcktRaw = new PcktRawData();
            pcktRaw.pcktTime = System.currentTimeMillis();
            pcktRaw.pcktType = command;
            pcktRaw.pcktLent = lenTotal;
            pcktRaw.pcktLInd = count;
            pcktRaw.pcktIndx = pcktCount;
            pcktRaw.pcktData = new byte[lenTotal];

            boolean success = true;

            for (int i = 0; i < lenTotal; i++) {
                try {
                    if (listByteRawEx.size() > 0) {
                        pcktRaw.pcktData[i] = listByteRawEx.get(0);
                        if (listByteRawEx.size() >= 1) {
                            listByteRawEx.remove(0);
                        } else {
                            break;
                        }
                    } else {
                        success = false;
                    }


                } catch (Exception ex) {
                    listByteRawEx.clear();
                    Log.e(TAG, ex.toString());
                }
            }

            if (success) {
                listPcktRawEx.add(pcktRaw);
                pcktCount++;
            }


        }
        return 0;
    }

    /**
     * Reports the failed update to the app, disconnects through Instance, and tells an attached
     * test app.
     */
    public static void updateFirmwareFailed() {

        Log.i(TAG, "@>> updateFirmwareFailed.");
        SendMsgToApp("<BTST>|" + BLE__DEVICE + "_FW_UPDATE_FAILED|</BTST>");
        Instance.disconnectDevice();
        if (testActivityProxy != null) {

            Intent i = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
            i.putExtra("str_status", "Services Found and checking FW Done. \r\n" + "updateFirmwareFailed! Disconnect...");
            mUnityContext.sendBroadcast(i);
        }
    }


    /**
     * Marks the service connected and sends <REPLY_AUTH> with code 00000001 for LANVAZO and GOLFIN
     * or 00000002 for LANVAZO2. Any other device name leaves the message empty, and that empty
     * string is still sent. It then informs an attached test app.
     */
    public static void connectionCompleted()
    {
        Log.i(TAG, "@>> connectionCompleted.");
        BluetoothLeService.instance.setConnectionState(BluetoothLeService.STATE_DEVICE____CONNECTED);
        remote_device = BluetoothLeService.instance.getDeviceName();
        isConnected_3Layer = true;
        String message = "";
        if ( remote_device.equals("LANVAZO") )
            message = "<REPLY_AUTH>|" + remote_device + "|00000001|</REPLY_AUTH>";
        else if ( remote_device.equals("GOLFIN") )
            message = "<REPLY_AUTH>|" + remote_device + "|00000001|</REPLY_AUTH>";
        else if ( remote_device.equals("LANVAZO2") )
            message = "<REPLY_AUTH>|" + remote_device + "|00000002|</REPLY_AUTH>";


        if ( BluetoothLeService.instance.mConnectionState != BluetoothLeService.STATE_DEVICE_DISCONNECTED )
            SendMsgToApp(message);

        if (testActivityProxy != null) {
            Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
            intent.putExtra("str_status", "DEVICE CONNECTED");
            mUnityContext.sendBroadcast(intent);
        }

        if (testActivityProxy != null) {
            Intent intent = new Intent("com.lanvazo.TESTAPP_____DEVICE_INFO");
            intent.putExtra("str_ble_name", BluetoothLeService.instance.getDeviceName());
            intent.putExtra("str_ble_address", BluetoothLeService.instance.getDeviceAddress());
            mUnityContext.sendBroadcast(intent);
        }
    }


    /**
     * Disconnects through the service when one exists and always clears the input buffers;
     * reset_connection_new calls disconnect_new and leaves the buffers as they are.
     */
    public static void reset_connection()
    {
        if (BluetoothLeService.instance != null)
            BluetoothLeService.instance.disconnect();

        reset_inputBuffer();
    }
    public static void reset_connection_new()
    {
        if (BluetoothLeService.instance != null)
            BluetoothLeService.instance.disconnect_new();
    }


    /**
     * Stops the agent's app before starting calibration mode, and empties last_message.
     */
    public static String startCalibration(){
        if (mGolfinAgent != null) {
            mGolfinAgent.stopApp();
            mGolfinAgent.startCalibrationMode();
        }

        last_message = "";

        return "@>> MODE Calibration command is sent.";
    }

    /**
     * The reply text is returned whether or not an agent exists to receive the command.
     */
    public static String setSensorIdle(){

        if (mGolfinAgent != null)
            mGolfinAgent.snsrSensorIdle();
        Log.i(TAG, "Sensor Mode -> Idle...");

        return "@>> MODE Idle command is sent.";
    }


    public static String setSensorReady(){

        if (mGolfinAgent != null)
            mGolfinAgent.snsrSensorReady();

        return "@>> MODE Ready command is sent.";
    }

    public static String setSensorSwing(){

        if (mGolfinAgent != null)
            mGolfinAgent.snsrSensorSwing();

        return "@>> MODE Swing command is sent.";
    }

    /**
     * These three call mM2MeSensorAgent directly, so startAgent must have run first.
     */
    public static void initM2MeSensor(){
        mM2MeSensorAgent.init();
    }

    public static void startM2MeSensor(){
        mM2MeSensorAgent.start();
    }

    public static void stopM2MeSensor(){
        mM2MeSensorAgent.stop();
    }


    @Override    public void onResume() {        super.onResume();    }
    @Override    public void onPause() {        super.onPause();    }

    /**
     * For the turn-on and connect request codes, a successful result restarts the service scan and
     * any other result sends NOT_FOUND. Other request codes, including 2001 from the location
     * settings dialog, are ignored. It needs BluetoothLeService.instance on success.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BluetoothLeService gBtService = BluetoothLeService.instance;
        Log.d(TAG, "@>> onActivityResult() requestCode = " + requestCode + ", resultCode = " + resultCode);

        switch (requestCode) {
            case REQUEST_TURNON_DEVICE:
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == REQUEST_CONNECT_DEVICE)
                        Log.v(TAG, "connect device ok");

                    gBtService.stopScanBluetoothDevice();
                    gBtService.startScanBluetoothDevice(false);
                } else {
                    Log.d(TAG, "@>> connectDevice : isEnabled(thisActivity) == false");
                    SendMsgToApp("<BTST>|" + BLE__DEVICE + "_NOT_FOUND|</BTST>");
                }
                break;
        }
    }



    /**
     * Builds and registers a receiver for the service's BLE, M2Me and keypad actions. Each action
     * is mapped to its handler, and in upgrade mode the BLE events are also passed to Main. The
     * receiver is registered on the application context, and each call replaces foundBleReceiver
     * without unregistering the earlier one.
     */
    private void createFoundBleReceivers()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanvazo.BLE_DEVICE_____SCANNING");
        intentFilter.addAction("com.lanvazo.BLE_DEVICE________FOUND");
        intentFilter.addAction("com.lanvazo.BLE_DEVICE____NOT_FOUND");
        intentFilter.addAction("com.lanvazo.BLE_SERVICE__DISCOVERED");
        intentFilter.addAction("com.lanvazo.BLE_DEVICE___CONNECTING");
        intentFilter.addAction("com.lanvazo.BLE_DEVICE____CONNECTED");
        intentFilter.addAction("com.lanvazo.BLE_DEVICE__FW_CHECKING");
        intentFilter.addAction("com.lanvazo.BLE_DEVICE_DISCONNECTED");
        intentFilter.addAction("com.lanvazo.ACTION_FIRMWARE_UPDATED");
        intentFilter.addAction("com.lanvazo.ACTION__FIRMWARE_FAILED");
        intentFilter.addAction("com.lanvazo.BLE_DATA______AVAILABLE");
        intentFilter.addAction("com.lanvazo.BLE_DATA__________WRITE");

        intentFilter.addAction("com.lanvazo.BLE_M2ME_SERVICE_DISCOVERED");
        intentFilter.addAction("com.lanvazo.BLE_M2ME_DATA_____AVAILABLE");

        intentFilter.addAction("com.lanvazo.KEYPAD_BLE_____SCANNING");
        intentFilter.addAction("com.lanvazo.KEYPAD_BLE________FOUND");
        intentFilter.addAction("com.lanvazo.KEYPAD_BLE____NOT_FOUND");
        intentFilter.addAction("com.lanvazo.KEYPAD_BLE___CONNECTING");
        intentFilter.addAction("com.lanvazo.KEYPAD_GATT___CONNECTED");
        intentFilter.addAction("com.lanvazo.KEYPAD_BLE_DISCONNECTED");
        intentFilter.addAction("com.lanvazo.KEYPAD_BLE___DISCOVERED");
        intentFilter.addAction("com.lanvazo.KEYPAD_DATA___AVAILABLE");

        foundBleReceiver = null;
        foundBleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // In upgrade mode with no Main instance, every event is dropped.
                if (Main._UPGRADE_ && Main.mInstance == null) {
                    Log.e(TAG, "ERROR!!! Main.mInstance is NULL");
                    return;
                }


                if (intent.getAction().equals("com.lanvazo.BLE_DEVICE_____SCANNING")) {
                    actionBLEDeviceScanning();

                    if (Main._UPGRADE_)
                        Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe____SCANNING, "", "");
                } else if (intent.getAction().equals("com.lanvazo.BLE_DEVICE________FOUND")) {
                    actionBLEDeviceFound();

                    if (Main._UPGRADE_)
                        Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe_______FOUND, "", "");

                } else if (intent.getAction().equals("com.lanvazo.BLE_DEVICE____NOT_FOUND")) {
                    // NOT_FOUND, CONNECTED and DISCONNECTED all clear the scan flag and the
                    // firmware check readiness, so mFirmwareUpdater must exist.
                    mScanning = false;
                    mFirmwareUpdater.isReadyFwCheck = false;

                    actionBLEDeviceNotFound();

                    if (Main._UPGRADE_)
                        Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe___NOT_FOUND, "", "");
                }
                else if ( intent.getAction().equals("com.lanvazo.BLE_SERVICE__DISCOVERED") ){

                    // Once services are found, only the service's charging check timer is started;
                    // the connected reply comes later through connectionCompleted.
                    BluetoothLeService.instance.chargingCheckTimer();
                }



                else if (intent.getAction().equals("com.lanvazo.BLE_DEVICE___CONNECTING")) {
                    actionBLEDeviceConnecting();

                    if (Main._UPGRADE_)
                        Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe__CONNECTING, "", "");
                } else if (intent.getAction().equals("com.lanvazo.BLE_DEVICE____CONNECTED")) {
                    mScanning = false;
                    mFirmwareUpdater.isReadyFwCheck = false;

                    actionBLEDeviceConnected();

                    if (Main._UPGRADE_) {
                        int deviceApiLevel = Build.VERSION.SDK_INT;
                        // On Android 12 and later without BLUETOOTH_CONNECT, the event is not
                        // passed to Main, because reading the device name needs that permission;
                        // actionBLEDeviceConnected has already run by then.
                        if(deviceApiLevel >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(mUnityContext, Manifest.permission.BLUETOOTH_CONNECT)         // 권한 체크
                                != PackageManager.PERMISSION_GRANTED)
                        {
                            String buildVersionRelease = Build.VERSION.RELEASE;
                            Log.e(TAG, "Android SDK: " + deviceApiLevel + " (" + buildVersionRelease + ") 19");

                            return;
                        }
                        Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe___CONNECTED, "", BluetoothLeService.mBluetoothGatt.getDevice().getName());
                    }
                } else if (intent.getAction().equals("com.lanvazo.BLE_DEVICE__FW_CHECKING")) {
                    actionBLEDeviceFwChecking();

                } else if (intent.getAction().equals("com.lanvazo.BLE_DEVICE_DISCONNECTED")) {
                    // A disconnect only resets flags and notifies Main;
                    // actionBLEDeviceDisconnected is not called from here.
                    mScanning = false;
                    mFirmwareUpdater.isReadyFwCheck = false;

                    if (Main._UPGRADE_)
                        Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe___DISCONNED, "", "");
                } else if (intent.getAction().equals("com.lanvazo.ACTION_FIRMWARE_UPDATED")) {
                    actionFirmwareUpdated();

                } else if (intent.getAction().equals("com.lanvazo.ACTION__FIRMWARE_FAILED")) {
                    actionFirmwareFailed();

                } else if (intent.getAction().equals("com.lanvazo.BLE_DATA______AVAILABLE")) {
                    bleDataAvailable(intent);

                }
                else if (intent.getAction().equals("com.lanvazo.BLE_DATA__________WRITE")) {
                    bleDataWrite();

                }
                else if (intent.getAction().equals("com.lanvazo.BLE_M2ME_SERVICE_DISCOVERED")) {

                    // Both M2Me branches require API level 18 or higher.
                    if (Build.VERSION.SDK_INT >= 18) {
                        readyMeasurement();
                    }
                }
                else if (intent.getAction().equals("com.lanvazo.BLE_M2ME_DATA_____AVAILABLE")) {
                    Log.e(TAG, "RECEIVED BLE_M2ME_DATA: data received");

                    //<< Android SDK Level 18 이상(JELLY_BEAN_MR2)...
                    if (Build.VERSION.SDK_INT >= 18) {
                        byte[] data = intent.getByteArrayExtra("com.lanvazo.bluetooth.le.EXTRA_DATA");
                        rcvProtocol(data);
                    }
                }
                else if ( intent.getAction().equals("com.lanvazo.KEYPAD_BLE_____SCANNING") ) SendMsgToApp("<BTST>|KEYPAD_SCANNING|</BTST>");
                else if ( intent.getAction().equals("com.lanvazo.KEYPAD_BLE________FOUND") ) SendMsgToApp("<BTST>|KEYPAD_FOUND|</BTST>");
                else if ( intent.getAction().equals("com.lanvazo.KEYPAD_BLE____NOT_FOUND") ) SendMsgToApp("<BTST>|KEYPAD_NOT_FOUND|</BTST>");
                else if ( intent.getAction().equals("com.lanvazo.KEYPAD_BLE___CONNECTING") ) SendMsgToApp("<BTST>|KEYPAD_CONNECTING|</BTST>");
                else if ( intent.getAction().equals("com.lanvazo.KEYPAD_GATT___CONNECTED") ) SendMsgToApp("<BTST>|KEYPAD_CONNECTED|</BTST>");
                else if ( intent.getAction().equals("com.lanvazo.KEYPAD_BLE_DISCONNECTED") ) SendMsgToApp("<BTST>|KEYPAD_DISCONNECTED|</BTST>");
                else if ( intent.getAction().equals("com.lanvazo.KEYPAD_DATA___AVAILABLE") ) bleKeypadAvailable(intent);
            }
        };
        mUnityContext.registerReceiver(foundBleReceiver, intentFilter);
    }


    /**
     * Handles one M2Me notification: it trims the data after its last 0x03 byte and needs at least
     * three bytes. The byte before the terminator selects the case and the one before that is the
     * result code. Each case shows a toast through getActivity, so the fragment must be attached.
     */
    private void rcvProtocol(byte[] data) {
        byte[] packet = getDataFromBytes(data);
        if (packet == null || packet.length < 3)
            return;

        Log.e(TAG, "RECEIVED BLE_M2ME_DATA: ");
        String hexDump = "";
        for (int i = 0; i < packet.length; i++)
            hexDump = hexDump + String.format(" 0x%02X", packet[i]);
        Log.e(TAG, hexDump);

        // 패킷 끝(0x03) 바로 앞 바이트가 명령 코드, 그 앞 바이트가 결과 코드
        switch (packet[packet.length - 2]) {
            case 34:
                Log.i(TAG, "EXT-M2ME connected.");
                if (packet[packet.length - 3] == 3) {
                    Toast.makeText(getActivity(), "초기화 완료", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "EXT-M2ME init success.");
                } else {
                    Toast.makeText(getActivity(), "초기화 이미 완료되어 있음", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "EXT-M2ME has already been completed.");
                }
                SendMsgToApp("<BTST>|" + BluetoothLeService.SENSOR_DEVICE_LANVAZO_EXTREME + "_CONNECTED|</BTST>");
                break;
            case 35:
                if (packet[packet.length - 3] == 6) {
                    Toast.makeText(getActivity(), "측정 시작", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "EXT-M2ME started.");
                    break;
                }
                Log.i(TAG, "EXT-M2ME start failure.");
                break;
            case 36:
                if (packet[packet.length - 3] == 6) {
                    Toast.makeText(getActivity(), "측정 종료", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "EXT-M2ME stopped.");
                    break;
                }
                Toast.makeText(getActivity(), "측정 종료 실패 : " + String.valueOf(packet[1]), Toast.LENGTH_SHORT).show();
                Log.i(TAG, "EXT-M2ME stop failure.");
                break;
            case 38:
                if (packet.length < 7)
                    break;
                String x = String.valueOf((packet[1] & 0xff) << 8 | packet[2] & 0xff);
                String y = String.valueOf((packet[3] & 0xff) << 8 | packet[4] & 0xff);
                String z = String.valueOf((packet[5] & 0xff) << 8 | packet[6] & 0xff);
                // mToast is created only by readyMeasurement, which runs on the service-discovered
                // event before any data arrives.
                mToast.setText("x : " + x + " / y : " + y + " / z : " + z);
                mToast.show();
                // 65535는 유효하지 않은 측정값
                if (x.equals("65535") || y.equals("65535") || z.equals("65535"))
                    break;
                // The toast shows every reading, but a reading with an axis of 65535 is not sent
                // to the app.
                SendMsgToApp("<REPLY_EXTREME>|" + x + "|" + y + "|" + z + "|</REPLY_EXTREME>");
                break;
            default:
                break;
        }
    }

    // 마지막 0x03 바이트까지 잘라서 반환, 없으면 null
    private byte[] getDataFromBytes(byte[] data) {
        // Scans from the end for the last 0x03 byte and returns the data up to and including it;
        // for example, A 03 B 03 C returns A 03 B 03.
        if (data == null)
            return null;
        for (int i = 0; i < data.length; i++) {
            if (data[data.length - i - 1] == 3) {
                byte[] packet = new byte[data.length - i];
                System.arraycopy(data, 0, packet, 0, data.length - i);
                return packet;
            }
        }
        return null;
    }

    /**
     * Prepares the M2Me sensor: it shows a toast, turns on notifications for one characteristic of
     * the fifth GATT service (list index 4), waits 1 second, and then sends the init command only
     * if notifications were set. The wait blocks the thread that delivers the broadcast.
     */
    private void readyMeasurement() {
        if (mToast == null)
            mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
        mToast.setText("Init Request!");
        mToast.show();

        BluetoothGattCharacteristic characteristic = BluetoothLeService.instance.getSupportedGattServicesFromM2MeSensor()
                .get(4).getCharacteristic(UUID.fromString("f000bf81-0451-4000-b000-000000000000"));
        boolean isNotificationSet = BluetoothLeService.instance.setCharacteristicNotification_M2MeSensor(characteristic);
        Log.e("mtome", "result : " + isNotificationSet);

        try {
            Thread.sleep(1000L);
            if (isNotificationSet)
                initM2MeSensor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }



    /**
     * This and the next three methods send one <BTST> status with the BLE__DEVICE prefix and, when
     * a test app is attached, a matching status broadcast.
     */
    private void actionBLEDeviceScanning() {
        SendMsgToApp("<BTST>|" + BLE__DEVICE + "_SCANNING|</BTST>");

        if (testActivityProxy != null) {
            Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
            intent.putExtra("str_status", "DEVICE SCANNING...");
            mUnityContext.sendBroadcast(intent);
        }
    }



    private void actionBLEDeviceFound() {
        SendMsgToApp("<BTST>|" + BLE__DEVICE + "_FOUND|</BTST>");

        if (testActivityProxy != null) {
            Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
            intent.putExtra("str_status", "DEVICE FOUND");
            mUnityContext.sendBroadcast(intent);
        }
    }



    private void actionBLEDeviceNotFound() {
        SendMsgToApp("<BTST>|" + BLE__DEVICE + "_NOT_FOUND|</BTST>");

        if (testActivityProxy != null) {
            Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
            intent.putExtra("str_status", "DEVICE NOT FOUND");
            mUnityContext.sendBroadcast(intent);
        }
    }



    private void actionBLEDeviceConnecting() {
        SendMsgToApp("<BTST>|" + BLE__DEVICE + "_CONNECTING|</BTST>");

        if (testActivityProxy != null) {
            Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
            intent.putExtra("str_status", "DEVICE CONNECTING...");
            mUnityContext.sendBroadcast(intent);
        }
    }



    /**
     * A new connection releases any ready or play state left from before, with the same zeroed
     * shot report and cancel that disconnectDevice sends.
     */
    private void actionBLEDeviceConnected() {
        if ( MessageHandler.isReady ) //isReady == true 즉, READY 명령이 수신되어 동작은 할 필요가 없지만 준비가 일단 된 상태라면
        {
            SendMsgToApp("<REPLY_READY_RELEASE>|</REPLY_READY_RELEASE>");
            MessageHandler.isReady = false;
        }
        if (MessageHandler.isPlay) {
            SendMsgToApp("<REPLY_SHOT_CANCEL>|</REPLY_SHOT_CANCEL>");

            if (testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP_____SHOT_REPORT");
                float[] mSwingData = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
                intent.putExtra("linearSpeed", mSwingData[0]);
                intent.putExtra("angularSpeed", mSwingData[1]);
                intent.putExtra("faceAngle", mSwingData[2]);
                intent.putExtra("attackAngle", mSwingData[3]);
                intent.putExtra("swingPath", mSwingData[4]);
                intent.putExtra("swingTempo", mSwingData[5]);
                float[] mBallData = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
                intent.putExtra("ballSpeed", mBallData[0]);
                intent.putExtra("backSpin", mBallData[1]);
                intent.putExtra("sideSpin", mBallData[2]);
                intent.putExtra("verLaunch", mBallData[3]);
                intent.putExtra("horLaunch", mBallData[4]);
                int[] mGraphIndex = {-1, -1, -1, -1};
                intent.putExtra("indexSetup", mGraphIndex[0]);
                intent.putExtra("indexBack", mGraphIndex[1]);
                intent.putExtra("indexImpact", mGraphIndex[2]);
                intent.putExtra("indexFinish", mGraphIndex[3]);
                mUnityContext.sendBroadcast(intent);
            }

            if (testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP_____SHOT_CANCEL");
                mUnityContext.sendBroadcast(intent);
            }

            MessageHandler.isPlay = false;
        }
    }


    /**
     * After the firmware check, a "TRUMINI" device loads local parameters. Any other device waits
     * 100 ms, requests the battery level and checks both tuners. The device name is stored in both
     * cases.
     */
    private void actionBLEDeviceFwChecking(){

            mFirmwareUpdater.checkFirmware();

            if (BLE__DEVICE.equals("TRUMINI")) {
                SwingAnalyzer.setParamLCL(INTER_LIB__);
            }
            else{
                try {
                    Thread.sleep(100);
                    Instance.getBatteryLevel();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mPHI_Tuner_Club.checkTuner("PHI", 0);
                mPHI_Tuner_Ball.checkTuner("PHI", 0);
            }
            remote_device = BluetoothLeService.instance.getDeviceName();
    }
    private void actionBLEDeviceDisconnected() {
        disconnectDevice();
    }
    private void actionFirmwareFailed(){
        SendMsgToApp("<BTST>|" + BLE__DEVICE + "_FW_UPDATE_FAILED|</BTST>");
        // The broadcast goes out only when testActivityProxy is set. Its status string is always
        // LANVAZO_, whatever BLE__DEVICE holds.
        if (testActivityProxy != null) {
            Intent bluetoothState = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
            bluetoothState.putExtra("str_status", "LANVAZO_FW_UPDATE_FAILED");
            mUnityContext.sendBroadcast(bluetoothState);
        }
    }
    private void actionFirmwareUpdated(){
        SendMsgToApp("<BTST>|" + BLE__DEVICE + "_FW_UPDATE_COMPLETED|</BTST>");
        if (testActivityProxy != null) {
            Intent bluetoothState = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
            bluetoothState.putExtra("str_status", "LANVAZO_FW_UPDATE_COMPLETED");
            mUnityContext.sendBroadcast(bluetoothState);
        }
    }
    /**
     * Null or empty data is ignored, and isActive_BetaTest selects which parser gets the bytes.
     */
    private void bleDataAvailable(Intent data){
        byte[] packet = data.getByteArrayExtra("com.lanvazo.bluetooth.le.EXTRA_DATA");

        if (packet != null && packet.length > 0) {

            if( isActive_BetaTest == true)
            {
                parseReceivedData(packet);
            }
            else
            {
                parseReceivedData(packet, PluginMain.remote_device);
            }

        }
    }

    /**
     * Takes the signed 16-bit value that MyMath.getInt2 builds from the two bytes and divides it
     * by 1000, so 1500 gives 1.5; any exception gives 0.
     */
    float bytes2float(byte v_lsb, byte v_msb) {
        short vInt16;
        try {
            byte[] srcData= {v_lsb, v_msb};
            vInt16 = MyMath.getInt2(srcData);
            return vInt16 / 1000.0f;
        }
        catch(Exception e){
            return 0.0f;
        }
    }

    /**
     * Handles two frame shapes. A 4-byte frame F7 89 01 k maps key codes 0x00 to 0x0B to
     * <REPLY_KEYPAD> names, and other codes send nothing. A 16-byte frame F7 88 0D carries 12 data
     * bytes, whose first six give an acceleration vector; its magnitude goes into a five-sample
     * window that looks for a large peak-to-trough swing. A null frame is only logged.
     */
    private void bleKeypadAvailable(Intent data){
        byte[] packet = data.getByteArrayExtra("com.lanvazo.KEYPAD_______EXTRA_DATA");


        if (packet != null) {
            if (packet.length==4 && packet[0] == (byte)0xF7 && packet[1] == (byte)0x89 && packet[2]==(byte)0x01) {
                if (packet[3] == (byte)0x00) {
                    SendMsgToApp("<REPLY_KEYPAD>|KEY_00|</REPLY_KEYPAD>");
                } else if (packet[3] == (byte)0x01) {
                    SendMsgToApp("<REPLY_KEYPAD>|KEY_MENU|</REPLY_KEYPAD>");
                } else if (packet[3] == (byte)0x02) {
                    SendMsgToApp("<REPLY_KEYPAD>|KEY_UP|</REPLY_KEYPAD>");
                } else if (packet[3] == (byte)0x03) {
                    SendMsgToApp("<REPLY_KEYPAD>|KEY_CANCEL|</REPLY_KEYPAD>");
                } else if (packet[3] == (byte)0x04) {
                    SendMsgToApp("<REPLY_KEYPAD>|KEY_LEFT|</REPLY_KEYPAD>");
                } else if (packet[3] == (byte)0x05) {
                    SendMsgToApp("<REPLY_KEYPAD>|KEY_OK|</REPLY_KEYPAD>");
                } else if (packet[3] == (byte)0x06) {
                    SendMsgToApp("<REPLY_KEYPAD>|KEY_RIGHT|</REPLY_KEYPAD>");
                } else if (packet[3] == (byte)0x07) {
                    SendMsgToApp("<REPLY_KEYPAD>|KEY_07|</REPLY_KEYPAD>");
                } else if (packet[3] == (byte)0x08) {
                    SendMsgToApp("<REPLY_KEYPAD>|KEY_DOWN|</REPLY_KEYPAD>");
                } else if (packet[3] == (byte)0x09) {
                    SendMsgToApp("<REPLY_KEYPAD>|KEY_09|</REPLY_KEYPAD>");
                } else if (packet[3] == (byte)0x0a) {
                    SendMsgToApp("<REPLY_KEYPAD>|KEY_STAR|</REPLY_KEYPAD>");
                } else if (packet[3] == (byte)0x0b) {
                    SendMsgToApp("<REPLY_KEYPAD>|KEY_SHARP|</REPLY_KEYPAD>");
                }
            }
            if (packet.length==(3+13) && packet[0] == (byte)0xF7 && packet[1] == (byte)0x88 && packet[2]==(byte)0x0D) {
                // 3 + N(13)
                raw_data_buf_12[0] = packet[3];
                raw_data_buf_12[1] = packet[4];
                raw_data_buf_12[2] = packet[5];
                raw_data_buf_12[3] = packet[6];
                raw_data_buf_12[4] = packet[7];
                raw_data_buf_12[5] = packet[8];
                raw_data_buf_12[6] = packet[9];
                raw_data_buf_12[7] = packet[10];
                raw_data_buf_12[8] = packet[11];
                raw_data_buf_12[9] = packet[12];
                raw_data_buf_12[10] = packet[13];
                raw_data_buf_12[11] = packet[14];

                // AROUND PEAK
                nlRAccX = bytes2float(raw_data_buf_12[0], raw_data_buf_12[1]);
                nlRAccY = bytes2float(raw_data_buf_12[2], raw_data_buf_12[3]);
                nlRAccZ = bytes2float(raw_data_buf_12[4], raw_data_buf_12[5]);
                {

                    // ACCL
                    dataAccl[0] = dataAccl[1];
                    dataAccl[1] = dataAccl[2];
                    dataAccl[2] = dataAccl[3];
                    dataAccl[3] = dataAccl[4];
                    dataAccl[4] = (float) Math.sqrt(nlRAccX * nlRAccX + nlRAccY * nlRAccY + nlRAccZ * nlRAccZ);
                    // ACCL MAX
                    dataAcclMax[0] = dataAcclMax[1];
                    dataAcclMax[1] = dataAcclMax[2];
                    dataAcclMax[2] = dataAcclMax[3];
                    dataAcclMax[3] = dataAcclMax[4];
                    dataAcclMax[4] = (float) Math.sqrt(nlRAccX * nlRAccX + nlRAccY * nlRAccY + nlRAccZ * nlRAccZ);
                    // ACCL MIN
                    dataAcclMin[0] = dataAcclMin[1];
                    dataAcclMin[1] = dataAcclMin[2];
                    dataAcclMin[2] = dataAcclMin[3];
                    dataAcclMin[3] = dataAcclMin[4];
                    dataAcclMin[4] = (float) Math.sqrt(nlRAccX * nlRAccX + nlRAccY * nlRAccY + nlRAccZ * nlRAccZ);

                }



                // Once a maximum has been found, this counts samples until the state is reset.
                if(indxAcclMax>=1) { indxAcclMin++; }

                // MAX ESTIMATOR
                if(dataAccl[0] < dataAccl[1] && dataAccl[1] < dataAccl[2] &&
                        dataAccl[2] > dataAccl[3] && dataAccl[3] > dataAccl[4]){

                    dataAcclMax[0] = dataAccl[0];
                    dataAcclMax[1] = dataAccl[1];
                    dataAcclMax[2] = dataAccl[2];
                    dataAcclMax[3] = dataAccl[3];
                    dataAcclMax[4] = dataAccl[4];
                    magnAcclMax = dataAcclMax[2];
                    indxAcclMax = 1;
                    indxAcclMin = 0;
                    foundMagnAcclMax = true;
                }

                // MIN ESTIMATOR
                if(dataAccl[0] > dataAccl[1] && dataAccl[1] > dataAccl[2] &&
                        dataAccl[2] < dataAccl[3] && dataAccl[3] < dataAccl[4]){
                    dataAcclMin[0] = dataAccl[0];
                    dataAcclMin[1] = dataAccl[1];
                    dataAcclMin[2] = dataAccl[2];
                    dataAcclMin[3] = dataAccl[3];
                    dataAcclMin[4] = dataAccl[4];
                    magnAcclMin = dataAcclMin[2];
                    foundMagnAcclMin = true;
                }

                // MAX/MIN difference
                if( foundMagnAcclMax == true && foundMagnAcclMin == true) {
                    if (Math.abs(magnAcclMax - magnAcclMin) < 1.5f)
                    {
                        foundMagnAcclMax = false;
                        foundMagnAcclMin = false;
                        indxAcclMax = -1;
                        indxAcclMin = -1;
                        magnAcclMax = 0.0f;
                        magnAcclMin = 0.0f;
                        for (int k = 0; k < 5; k++) {
                            dataAcclMax[k] = 0.0f;
                            dataAcclMin[k] = 0.0f;
                        }
                    }
                    else
                    {
                        foundMagnAcclMax = false;
                        foundMagnAcclMin = false;
                        indxAcclMax = -1;
                        indxAcclMin = -1;
                        magnAcclMax = 0.0f;
                        magnAcclMin = 0.0f;
                        for (int k = 0; k < 5; k++) {
                            dataAcclMax[k] = 0.0f;
                            dataAcclMin[k] = 0.0f;
                        }

                        // REPORT
                        SendMsgToApp("<REPLY_EXTREME>|1|0|"+ Calendar.getInstance().get(Calendar.MILLISECOND) + "|</REPLY_EXTREME>");
                    }
                }
            }
        }
        else{
            Log.e(TAG,"Plugin KeyPressed: NULL DATA");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment across activity re-creation, so its instance fields survive a
        // configuration change.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    // ------------------
    // LOCATION SERVICES
    // ------------------
    public boolean checkLocationServicesStatus(Context context) {
        // True when either the GPS or the network provider is enabled.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The builder is made once, for the first activity passed in. The first call creates and shows
     * the dialog, and later calls show it again only if it is not showing. The Settings button
     * starts the location settings with request code 2001.
     */
    private void showDialogForLocationServiceSetting(Activity activity) {
        if(locationBuilder==null){
            locationBuilder = new AlertDialog.Builder(activity);
            locationBuilder.setTitle("Location Service Disabled");
            locationBuilder.setMessage("Location services are required to use the app.");
            locationBuilder.setCancelable(true);
            locationBuilder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(callGPSSettingIntent, 2001);
                }
            });
            locationBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        if(alertDialog==null) {
            alertDialog = locationBuilder.create();
            alertDialog.show();
        }
        if(!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }
    // ---------------------
    // CHECK PERMISSIONS
    // ---------------------
    void checkRunTimePermission(Context context, String[] permissions) {
        // Starts at 1, which is not PERMISSION_GRANTED (0). On Android 12 and later the location
        // checks are skipped, so both stay 1 and the request below is always made.
        int hasFineLocationPermission = 1, hasCoarseLocationPermission = 1;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            hasFineLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            hasCoarseLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if ( hasFineLocationPermission == PackageManager.PERMISSION_GRANTED &&
                hasCoarseLocationPermission == PackageManager.PERMISSION_GRANTED) {

        } else {
            // Both branches send the same request with code 100, which onRequestPermissionsResult
            // handles; the rationale branch only shows a toast first. The request goes through
            // this fragment, so its result comes back here, or through the activity when the
            // fragment is not added (started outside Unity).
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(PluginMain.mActivity, permissions[0]);

            if (showRationale) {
                Toast.makeText(context, "이 앱을 실행하려면 위치 접근 권한이 필요합니다.", Toast.LENGTH_LONG).show();

                if (isAdded()) requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
                else ActivityCompat.requestPermissions(PluginMain.mActivity, permissions,
                        PERMISSIONS_REQUEST_CODE);
            } else {
                if (isAdded()) requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
                else ActivityCompat.requestPermissions(PluginMain.mActivity,
                        permissions, PERMISSIONS_REQUEST_CODE);
            }
        }
    }

    /**
     * Looks at each given permission in order and stops at the first one not granted. It asks for
     * the version's Bluetooth set, not the given list, and returns -2 when no rationale is due or
     * -1 when one is. It returns 0 when everything is granted, below Android 6, when either
     * argument is null, or after an exception.
     */
    public static int hasPermissions(Context context, String... permissions) {
        String[] permissionsToRequest;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
                for (String permission : permissions) {
                    if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                            Toast.makeText(mUnityContext, "\'Dont\u2019 ask again\' option is activated for Location/Storage Services. Please enable services in Settings to continue.", Toast.LENGTH_LONG).show();
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                permissionsToRequest = PERMISSIONS;
                            else
                                permissionsToRequest = PERMISSIONS_LEGACY;
                            if (Instance.isAdded()) Instance.requestPermissions(permissionsToRequest, PERMISSIONS_REQUEST_CODE);
                            else ActivityCompat.requestPermissions(mActivity, permissionsToRequest, PERMISSIONS_REQUEST_CODE);
                            return -2;
                        } else {
                            Toast.makeText(mUnityContext, "This app requires that Location/Storage Services be enabled for Bluetooth Low Energy devices. Please enable services in Settings to continue.", Toast.LENGTH_LONG).show();
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                permissionsToRequest = PERMISSIONS;
                            else
                                permissionsToRequest = PERMISSIONS_LEGACY;

                            if (Instance.isAdded()) Instance.requestPermissions(permissionsToRequest, PERMISSIONS_REQUEST_CODE);
                            else ActivityCompat.requestPermissions(mActivity, permissionsToRequest, PERMISSIONS_REQUEST_CODE);
                            return -1;
                        }
                    }
                }
            }
        }catch(Exception e ) {
            e.printStackTrace();
        }
        return 0;

    }

    /**
     * Only the first result is checked; a denial sends PERMISSION_REQUIRED to the app and shows a
     * toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode){
            case PERMISSIONS_REQUEST_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "@>> shouldShowRequestPermissionRationale : TRUE");

                } else {
                    Log.i(TAG, "@>> shouldShowRequestPermissionRationale : FALSE");
                    SendMsgToApp("<BTST>|"+ BLE__DEVICE + "_PERMISSION_REQUIRED|</BTST>");
                    Toast.makeText(mUnityContext, "LANVAZO_PERMISSION_REQUIRED", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    // Starts the plugin outside of the Unity Engine.
    public static void startPlugin(Activity activity) {
        // Non-Unity start. Order matters: initateInstance must come first, and the package lookups
        // and adapter setup need mActivity and mUnityContext, which are set just before. No
        // fragment is added and startPlugin_BETA is not called, so permission requests go through
        // the activity and mBLeControl stays null.
        if(activity==null){
            return;
        }
        is_running_on_unity = false;
        Log.i(TAG, " ");
        Log.i(TAG, " ");
        Log.i(TAG, " ");
        Log.i(TAG, msgStrt + "API: startPlugin -> Loading... Release ID: " + API_RELEASE + msgFnsh);

        initateInstance();

        mActivity = activity;
        mUnityContext = activity.getApplicationContext();
        Instance.isWGTinstalled();
        Instance.isAngryBirdieInstalled();
        Instance.getBluetoothAdapterAndLeScanner();
        SendMsgToApp("<API_INFO>|" + API_RELEASE + "|</API_INFO>");
        Instance.startAgent();
    }

    // Called from the Unity Engine.
    public static void startPlugin()
    {
        // Uses the default Unity object "SwingManager" and method "onReceivedBluetoothMessage" as
        // the message target.
        startPlugin("SwingManager","onReceivedBluetoothMessage");
    }

    // Called from the Unity Engine.
    public static void startPlugin(String gameObjectName, String methodName)
    {
        // Unity start. In upgrade mode it starts Main once on Android 6 and later. It then builds
        // the instance, stores the message target and contexts, and adds the fragment under TAG.
        // After the startup reply, startAgent runs, then startPlugin_BETA, and logging mode 90 is
        // turned on last. The fragment commit is asynchronous, so isAdded can be false for a short
        // time.
        Log.i(TAG, msgStrt + "API: Plugin -> Loading... (simulation) Release ID: " + API_RELEASE + msgFnsh);

        if(Main._UPGRADE_ == true)
        {
            if( Main.mInstance == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            { Main.startPlugin(); }
        }

        initateInstance();


        unityGameObject = gameObjectName;
        unityMessageObject = methodName;

        mUnityContext = UnityPlayer.currentActivity.getApplicationContext();
        // The firmware updater made here is replaced again by startAgent a few lines below.
        mFirmwareUpdater = new FirmwareUpdater(mUnityContext);
        is_running_on_unity = true;

        mActivity = UnityPlayer.currentActivity;
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(Instance, TAG).commit();


        SendMsgToApp("<API_INFO>|" + API_RELEASE + "|</API_INFO>");
        Instance.startAgent();

        startPlugin_BETA();
        Instance.setDevMode(DEV_MODE.LOG_SA_LIB.getValue(),"SWING ANALYZER LOGGING ENABLED");
    }

    // Called from the Unity Engine.
    public static void startPlugin(String gameObjectName, String methodName, String additionalInfoInput)
    {
        // Stored before the two-argument start and kept for every later connectDevice call.
        extraParamPlugin = additionalInfoInput;
        startPlugin(gameObjectName,methodName);
    }


    /**
     * While a scan runs it only reports SCANNING. Otherwise it holds back outgoing messages,
     * requests the battery level and lets deviceCheckTimer decide after 3 seconds. A battery reply
     * then gives STATE_CONNECTED, a charging reply STATE_CHARGING, and no reply
     * STATE_DISCONNECTED.
     */
    public String getDeviceState() {
        Log.i(TAG, msgStrt + String.format("%-32s", "API: getDeviceState") + msgFnsh);

        if (mScanning) {
            actionBLEDeviceScanning();
            return "@>> Device scanning...";
        }

        isCheckingDeviceState = true;
        messageDeviceState = "";
        reset_inputBuffer();

        if (mGolfinAgent != null) {
            mGolfinAgent.getBattery();
        }

        deviceCheckTimer();

        return "@>> getDeviceState command is sent.";
    }

    /**
     * Six-slot shift register of the latest club selections, where the oldest drops off slot 0.
     * After I9, I8, D1, I7, I4, PW, slots 0 to 5 hold exactly that order. clubId should not be
     * null, because procClubSelection calls equals on every slot.
     */
    public void add_ClubSelection(String clubId) {
        clubSelection[0] = clubSelection[1];
        clubSelection[1] = clubSelection[2];
        clubSelection[2] = clubSelection[3];
        clubSelection[3] = clubSelection[4];
        clubSelection[4] = clubSelection[5];
        clubSelection[5] = clubId;
        Log.d(TAG, "Insert list of selected clubs: " +
                clubSelection[0] + ", " +
                clubSelection[1] + ", " +
                clubSelection[2] + ", " +
                clubSelection[3] + ", " +
                clubSelection[4] + ", " +
                clubSelection[5] + ", "
        );

        appendAPILog(
                "Insert list of selected clubs: " +
                        clubSelection[0] + ", " +
                        clubSelection[1] + ", " +
                        clubSelection[2] + ", " +
                        clubSelection[3] + ", " +
                        clubSelection[4] + ", " +
                        clubSelection[5] + ", ",
                false
        );
    }

    /**
     * Empties all six slots, so the tuner test sequence has to be entered again in full.
     */
    public void del_ClubSelection() {
        clubSelection[0] = "";
        clubSelection[1] = "";
        clubSelection[2] = "";
        clubSelection[3] = "";
        clubSelection[4] = "";
        clubSelection[5] = "";
        Log.d(TAG, "Clear list of selected clubs: " +
                clubSelection[0] + ", " +
                clubSelection[1] + ", " +
                clubSelection[2] + ", " +
                clubSelection[3] + ", " +
                clubSelection[4] + ", " +
                clubSelection[5] + ", "
        );
    }

    // The club sequence I9, I8, D1, I7, I4, PW switches on the tuner test mode
    public void procClubSelection() {
        if (clubSelection[0].equals("I9") &&
            clubSelection[1].equals("I8") &&
            clubSelection[2].equals("D1") &&
            clubSelection[3].equals("I7") &&
            clubSelection[4].equals("I4") &&
            clubSelection[5].equals("PW")) {
            // Also clears isLoadedParam and runs both tuner checks again, so mPHI_Tuner_Club and
            // mPHI_Tuner_Ball must exist.
            Log.e(TAG, "TUNER TEST MODE ACTIVATED!");
            isTestingTuner = true;
            isLoadedParam = false;
            mPHI_Tuner_Club.checkTuner("PHI", 0);
            mPHI_Tuner_Ball.checkTuner("PHI", 0);
        }
    }
    /**
     * Adds a timestamped line, or the text unchanged when raw is true, and returns the whole log,
     * which grows until startPlay resets it.
     */
    public static String appendAPILog(String aLog, boolean raw) {
        String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        if (!raw) {
            apiLog += ("\n" + currentDateTimeString + " " + TAG + ": " + aLog);
        } else {
            apiLog += aLog;
        }
        return apiLog;
    }




    /**
     * The parameter order differs from the three-argument startPlay: type comes second here and is
     * passed third there. The target distance is set after play has started.
     */
    @SuppressLint("LongLogTag")
    public String startPlay(String char_id, String type, String is_Lefty, float swing_distance) {

        if (swingAnalyzerObj == null) swingAnalyzerObj = new SwingAnalyzer();

        startPlay(char_id, is_Lefty, type);
        SwingAnalyzer.setTargetDistance(swing_distance);

        return "@>> startPlay command is sent.";
    }


    /**
     * Maps club ids that have no settings of their own to a near one, for example W2 to W3, GW to
     * AW and LW to SW. Every club then starts with club type "N", and the target distance is set
     * afterwards.
     */
    public String startPlay(String char_id, String is_Lefty, float swing_distance) {

        if (swingAnalyzerObj == null) swingAnalyzerObj = new SwingAnalyzer();

        if (char_id.equals("W2")) {
               startPlay("W3",is_Lefty, "N");
        } else if (char_id.equals("W4")) {
               startPlay("W5",is_Lefty, "N");
        } else if (char_id.equals("W6")) {
               startPlay("I3",is_Lefty, "N");
        } else if (char_id.equals("W7")) {
               startPlay("I4",is_Lefty, "N");
        } else if (char_id.equals("W8")) {
               startPlay("I5",is_Lefty, "N");
        } else if (char_id.equals("W9")) {
               startPlay("I6",is_Lefty, "N");
        } else if (char_id.equals("H2")) {
               startPlay("W3",is_Lefty, "N");
        } else if (char_id.equals("H3")) {
            startPlay("W3",is_Lefty, "N");
        } else if (char_id.equals("H4")) {
            startPlay("W5",is_Lefty, "N");
        } else if (char_id.equals("H5")) {
            startPlay("W5",is_Lefty, "N");
        } else if (char_id.equals("I1")) {
               startPlay("W3",is_Lefty, "N");
        } else if (char_id.equals("I2")) {
               startPlay("W5",is_Lefty, "N");
        } else if (char_id.equals("GW")) {
               startPlay("AW",is_Lefty, "N");
        } else if (char_id.equals("LW")) {
               startPlay("SW", is_Lefty, "N");
        } else {
               startPlay(char_id,is_Lefty, "N");
        }

        SwingAnalyzer.setTargetDistance(swing_distance);

        return "@>> startPlay command is sent.";
    }


    public void startStep() {


        // "PEDO" sets pedometer mode and, having no TLV case, gets the default thresholds of 10
        // and 20.
        Instance.startPlay("PEDO", "N", "T");

        Log.e(TAG, "startStep() -> OKay");
    }

    public void startTestEx() {

        Instance.startPlay("PEDOTEST", "N", "T");


        Log.e(TAG, "Test device data -> OKay");
    }

    /**
     * Stops motion through mBLeControl, then writes listDataLog out line by line only when it
     * holds at least two lines.
     */
    public void stopStep() {
        Instance.mBLeControl.cmdBLeStopMotion(0);

        if (Instance.listDataLog.size() > 1) {
            for (int i = 0; i < Instance.listDataLog.size(); i++) {
                LogService.getInstance().loggingData(TAG, Instance.listDataLog.get(i));
            }
        } else {
            Log.e(TAG, "PluginMain.Instance.listDataLog.size() is empty");
        }

        Log.e(TAG, "stopStep() -> OKay");
    }



    ////////////////////////////////////////////////
    // USE 'T' AS THE DEFAULT CLUB TYPE
    ////////////////////////////////////////////////
    @SuppressLint("LongLogTag")
    public String startPlay(String char_id, String is_Lefty_Hand) {

        //=====SWING IDLE=====
        if (state_SnsrLED__ != Constants.LEDModeType.SENSOR_IDLE) {
            setSensorIdle();
        }

        startPlay(char_id, is_Lefty_Hand, "T");

        return "@>> startPlay command redirected with club_type = T";
    }




    ////////////////////////////////////////////////
    @SuppressLint("LongLogTag")
    public double[] getShotResultData()     {

        if (MessageHandler.isPlay == true) {
            MessageHandler.isPlay = false;
        }

        String ret = "";
        String timeStamp= DateFormat.format("MM-dd hh:mm:ss", System.currentTimeMillis()).toString()
                        + "\t LANVAZO SWING_SEQ [" + swing_seq + "]";
        ret += timeStamp;

        ret += "@>> Shot Result :\t";
        try     {
            Log.i(TAG, ret);
        } catch (Exception e)   { e.printStackTrace();  }


        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getShotResultData") + msgFnsh);

            float[] result = null;

            if ("R".equals(club_type)) {
                result = SwingAnalyzer.getShotResultDataByType(club_type);
            }
            else if ("T".equals(club_type))
            {
                result = SwingAnalyzer.getShotResultDataByType(club_type);
            }
            else {
                result = SwingAnalyzer.getShotResultData();
            }


            double[] dResult   = new double[result.length];
            for (int i = 0; i < result.length; i++) {
                dResult[i] = result[i];

                if (i < 5) {
                    if (Double.isNaN(dResult[i])) dResult[i] = 0.0;
                }
            }

            if (IS_LANVAZO2) {
                Log.e(Constants.APP_TYPE, "<<<<<<<<<< LANVAZO V2 -> RESULT REVERTED");
            }

            ret = "";

            ret += "\r\n";
            ret += ", Shot result -> Head speed (m/s)             = " + String.format("%3.2f", dResult[0] + dResult[1])   + "\r\n";
            ret += ", Shot result -> Face angle (degree)          = " + String.format("%3.2f", dResult[2])                 + "\r\n";
            ret += ", Shot result -> Attack angle (degree)        = " + String.format("%3.2f", dResult[3])                 + "\r\n";
            ret += ", Shot result -> Swing path (degree)          = " + String.format("%3.2f", dResult[4])                 + "\r\n";
            ret += ", Shot result -> Swing tempo (ratio)          = " + String.format("%3.2f", dResult[5])                 + "\r\n";
            ret += ", Shot result -> Swing backtop (degree)       = " + String.format("%3.2f", dResult[6])                 + "\r\n";
            ret += ", Shot result -> Back swing time (second)     = " + String.format("%3.2f", dResult[7])                 + "\r\n";
            ret += ", Shot result -> Down swing time (second)     = " + String.format("%3.2f", dResult[8])                 + "\r\n";
            ret += ", Shot result -> Hand (1 = RIGHT, 2 = LEFT)   = " + String.format("%3.2f", dResult[9])                 + "\r\n";

            Log.i(TAG, ret);
            Log.i(TAG, "@>> getShotResultData() Done!");

            return dResult;

        } catch (Exception e) {
            Log.i(TAG, "@>> Exception on getShotResultData() : " + e.getMessage());
        }

        return null;
    }

    /**
     * Same conversion and log as getShotResultData(), always reading the general SwingAnalyzer
     * result.
     */
    public double[] getShotResultData(String char_id)     {

        if (MessageHandler.isPlay == true) {
            MessageHandler.isPlay = false;
        }

        String ret = "";
        String timeStamp= DateFormat.format("MM-dd hh:mm:ss", System.currentTimeMillis()).toString()
                + "\t LANVAZO SWING_SEQ [" + swing_seq + "]";
        ret += timeStamp;

        ret += "@>> Shot Result :\t";
        try     {
            Log.i(TAG, ret);
        } catch (Exception e)   { e.printStackTrace();  }


        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getShotResultData") + msgFnsh);

            float[] result = SwingAnalyzer.getShotResultData();

            double[] dResult   = new double[result.length];
            for (int i = 0; i < result.length; i++) {
                dResult[i] = result[i];

                if (i < 5) {
                    if (Double.isNaN(dResult[i])) dResult[i] = 0.0;
                }
            }

            if (IS_LANVAZO2) {
                Log.e(Constants.APP_TYPE, "<<<<<<<<<< LANVAZO V2 -> RESULT REVERTED");
            }

            ret = "";

            ret += "\r\n";
            ret += ", Shot result -> Head speed (m/s)             = " + String.format("%3.2f", dResult[0] + dResult[1])   + "\r\n";
            ret += ", Shot result -> Face angle (degree)          = " + String.format("%3.2f", dResult[2])                 + "\r\n";
            ret += ", Shot result -> Attack angle (degree)        = " + String.format("%3.2f", dResult[3])                 + "\r\n";
            ret += ", Shot result -> Swing path (degree)          = " + String.format("%3.2f", dResult[4])                 + "\r\n";
            ret += ", Shot result -> Swing tempo (ratio)          = " + String.format("%3.2f", dResult[5])                 + "\r\n";
            ret += ", Shot result -> Swing backtop (degree)       = " + String.format("%3.2f", dResult[6])                 + "\r\n";
            ret += ", Shot result -> Back swing time (second)     = " + String.format("%3.2f", dResult[7])                 + "\r\n";
            ret += ", Shot result -> Down swing time (second)     = " + String.format("%3.2f", dResult[8])                 + "\r\n";
            ret += ", Shot result -> Hand (1 = RIGHT, 2 = LEFT)   = " + String.format("%3.2f", dResult[9])                 + "\r\n";

            Log.i(TAG, ret);
            Log.i(TAG, "@>> getShotResultData() Done!");

            return dResult;

        } catch (Exception e) {
            Log.i(TAG, "@>> Exception on getShotResultData() : " + e.getMessage());
        }

        return null;
    }


    public void logDevMode()    {

        try {
            SwingAnalyzer.logDevMode();
        } catch (Exception e) {
            Log.i(TAG, "@>> Exception on getShotResultData() : " + e.getMessage());
        }
    }


    /**
     * Converts the ball result to doubles without any NaN clearing; any exception gives null.
     */
    public double[] getBallResultData()     {

        if (MessageHandler.isPlay == true) {
            MessageHandler.isPlay = false;
        }

        String ret = "";
        try     {
            Log.i(TAG, ret);
        } catch (Exception e)   { e.printStackTrace();  }

        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getBallResultData") + msgFnsh);
            float[] result = SwingAnalyzer.getBallResultData();

            double[] dResult   = new double[result.length];
            for (int i = 0; i < result.length; i++) {
                dResult[i] = result[i];
            }

            return dResult;

        } catch (Exception e) {
            Log.i(TAG, "@>> Exception on getBallResultData() : " + e.getMessage());
        }

        return null;
    }


    ////////////////////////////////////////////////
    @SuppressLint("LongLogTag")
    public int[] getKeyPositions()     {

        if (MessageHandler.isPlay == true) {
            MessageHandler.isPlay = false;
        }

        String ret = "\r\n@>> ShotKeyPositions :\t";
        String timeStamp = DateFormat.format("MM-dd hh:mm:ss", System.currentTimeMillis()).toString()
                        + "\t LANVAZO SWING_SEQ [" + swing_seq + "]";
        ret += timeStamp;

        int[]   rPosition = {0, 0, 0, 0, 0};

        try {
            Log.i(TAG, "@>> getKeyPositions() Done!");
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getKeyPositions") + msgFnsh);


            rPosition = SwingAnalyzer.getKeyPositions();

            ret += "@>> ShotResult.setup : Top : Impact : End Points = \t "
                    + rPosition[0] + " :\t " + rPosition[1] + " :\t " + rPosition[2] + " :\t " + rPosition[3] + "\r\n";

            ret += "@>> getKeyPositions() done!\r\n";

            Log.i(TAG, ret);

        } catch (Exception e) {
            Log.i(TAG, "@>> Exception on getKeyPositions() : " + e.getMessage());
        }

        return rPosition;
    }


    @SuppressLint("LongLogTag")
    public double[] getShotQuaternionPositions()     {

        if (MessageHandler.isPlay == true) {
            MessageHandler.isPlay = false;
        }

        Log.i(TAG, "@>> getShotQuaternionPositions()...");


        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getShotQuaternionPositions") + msgFnsh);

            /////////////////////////////////////////////////////
            float[] result = SwingAnalyzer.getShotQuaternionPositions();

            double[] dResult= new double[result.length];
            for (int i = 0; i < result.length; i++) {
                dResult[i] = result[i];
            }

            return dResult;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    @SuppressLint("LongLogTag")
    public double[] getShotBothPositions()     {

        if (MessageHandler.isPlay == true) {
            MessageHandler.isPlay = false;
        }

        Log.i(TAG, "getShotBothPositions()...");

        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getShotBothPositions") + msgFnsh);

            float[] result = SwingAnalyzer.getShotBothPositions();

            double[] dResult= new double[result.length];
            String ret = "";
            int count = 0;
            for (int i = 0; i < result.length; i++) {
                dResult[i] = result[i];

                if (i == 0) {
                    Log.i(TAG, String.format(", %8s, %8s, %8s, %8s, %8s, %8s, %8s, ",
                            "Index", "Head_X", "Head_Y", "Head_Z", "Snsr_X", "Snsr_Y", "Snsr_Z"));
                }

                // six values per row: head x, y, z and sensor x, y, z
                if (i % 6 != 5) {
                    ret += String.format("%8.4f,", dResult[i]);
                } else {
                    ret += String.format("%8.4f,", dResult[i]);
                    ret = String.format(", %8d, ", count) + ret;
                    Log.i(TAG, ret);
                    ret = "";
                    count += 1;
                }
            }

            //////////////
            return dResult;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    @SuppressLint("LongLogTag")
    public String getAPILog() {

        String ret = SwingAnalyzer.getAPILogNative();

        if (ret.length() > 0) {
            appendAPILog(ret, true);
        }

        Log.i(TAG, apiLog);

        return apiLog;
    }



    /**
     * Values come in rows of seven, a sample index followed by three acceleration and three gyro
     * values, and the rows are logged only when a test app is attached.
     */
    public double[] getRawData() {
        if (MessageHandler.isPlay == true) {
            MessageHandler.isPlay = false;
        }

        Log.i(TAG, "getRawData()...");

        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getRawData") + msgFnsh);

            float[] result = SwingAnalyzer.getRawData();

            double[] dResult= new double[result.length];
            String ret = "";
            int column = 0;

            for (int i = 0; i < result.length; i++) {
                dResult[i] = result[i];

                if (i == 0) {
                    if (testActivityProxy != null) {
                        Log.i(TAG, String.format(", %8s, %8s, %8s, %8s, %8s, %8s, %8s, ",
                                "Index", "AcclX", "AcclY", "AcclZ", "GyroX", "GyroY", "GyroZ"));
                    }
                }

                if (column == 0) {
                    // first column of each row is the sample index
                    if (testActivityProxy != null) {
                        ret += String.format(", %8d", (int) dResult[i]);
                    }
                } else {
                    if (testActivityProxy != null) {
                        ret += String.format(", %8.4f", dResult[i]);
                    }
                }

                column++;
                // column runs 0 to 6. Trailing values that do not fill a row are not
                // logged.
                if (column >= 7) {
                    if (testActivityProxy != null) {
                        Log.i(TAG, ret);
                    }

                    column = 0;
                    ret = "";
                }
            }

            //////////////
            return dResult;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }



    /**
     * Returns null outside logging mode 90. Every row is printed with the width of row 0, and an
     * empty result prints only the header.
     */
    public float[][] logDataDevMode() {
        /**
         Columns: sensor index, log id, swing id, state,
         the accel/gyro high and low bytes, raw and filtered accel,
         raw and filtered gyro, shaft x, y, z
         */

        try {
            if (devMode != DEV_MODE.LOG_SA_LIB.getValue()) return null;

            float[][] result = SwingAnalyzer.getDataDevMode();
            Log.i(TAG,
                    String.format("DevMode, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, ",
                            "SENSOR", "ID_LOG", "ID_SWING", "STATE", "ACCEL_XH", "ACCEL_XL", "ACCEL_YH", "ACCEL_YL",
                            "ACCEL_ZH", "ACCEL_ZL", "GYRO_XH", "GYRO_XL", "GYRO_YH", "GYRO_YL", "GYRO_ZH", "GYRO_ZL",
                            "rawAX", "rawAY", "rawAZ", "fltAX", "fltAY", "fltAZ", "rawGX", "rawGY", "rawGZ",
                            "fltGX", "fltGY", "fltGZ", "shaftX", "shaftY", "shaftZ"));

            for (int i = 0; i < result.length; i++) {
                String ret = "DevMode, ";
                for (int j = 0; j < result[0].length; j++) {
                    ret += String.format("%8.3f, ", result[i][j]);
                }
                Log.i(TAG, ret);
            }

            return result;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Prints the flat packet 31 values per line, so values 0 to 30 form the first line; a partial
     * last line is not printed.
     */
    public float[] logPcktDevMode()
    {
    	try 
    	{
            if(devMode != DEV_MODE.LOG_SA_LIB.getValue())
            {
                return null;
            }

            Log.i(TAG, String.format("DevLog, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, ",
                    "SENSOR", "ID_LOG", "ID_SWING", "STATE",
                    "ACCEL_XH", "ACCEL_XL", "ACCEL_YH", "ACCEL_YL", "ACCEL_ZH", "ACCEL_ZL", "GYRO_XH", "GYRO_XL", "GYRO_YH", "GYRO_YL", "GYRO_ZH", "GYRO_ZL",
                    "rawAX", "rawAY", "rawAZ", "fltAX", "fltAY", "fltAZ", "rawGX", "rawGY", "rawGZ", "fltGX", "fltGY", "fltGZ", "shaftX", "shaftY", "shaftZ"));

            float[] packet = SwingAnalyzer.getPcktDevMode();

            String strLogLine = "DevLog, ";
            for (int i = 0; i < packet.length; i++)
            {
                strLogLine += String.format("%8.3f, ", packet[i]);

                if (((i+1) % 31 == 0) && i > 0)
                {
                    Log.i(TAG, strLogLine);
                    strLogLine = "DevLog, ";
                }
            }

            return packet;
        }
        catch (Exception e)
        { e.printStackTrace(); }

        return null;
    }

    /**
     * Groups the result into frames of 32 values, each line opening with the frame number i / 32;
     * the lines are written only when a test app is attached.
     */
    public double[] getShotFrameLog() 
    {
        if(MessageHandler.isPlay)
        {
            MessageHandler.isPlay = false;
        }

        Log.i(TAG,"@>> getShotFrameLog()...");

        try 
        {
            Log.i(TAG,msgStrt+String.format("%-32s", "API: getFrameData")+msgFnsh);
            float[] result = SwingAnalyzer.getShotFrameLog();

            double[] dResult = new double[result.length];

            String strLogLine = "";
            for (int i = 0; i < result.length; i++)
            {
                dResult[i] = result[i];

                if (i == 0 && testActivityProxy != null)
                {
                    Log.i(TAG, String.format(", %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, ",
                            "Index", "F_rAcclX", "F_rAcclY", "F_rAcclZ", "F_fAcclX", "F_fAcclY", "F_fAcclZ", "F_rGyroX", "F_rGyroY", "F_rGyroZ", "F_fGyroX", "F_fGyroY", "F_fGyroZ"));
                }

                if ((i % 32) == 0 && testActivityProxy != null)
                    strLogLine += String.format(", %8d", i / 32);

                if (testActivityProxy != null)
                    strLogLine += String.format(", %8.4f", dResult[i]);

                if (((i+1) % 32 == 0))
                {
                    if (testActivityProxy != null)
                        Log.i(TAG, strLogLine);

                    strLogLine = "";
                }
            }

            return dResult;
        }
        catch (Exception e)
        { e.printStackTrace(); }

        return null;
    }
	
	public void disconnectDevice_new()
    {
    	reset_connection_new();
    }

    /**
     * Asks the agent to exit and then resets the connection. Unlike disconnectDevice, it leaves
     * the service bound.
     */
    public String turnoffDevice()
    {
        if(MessageHandler.isPlay)
        {
            MessageHandler.isPlay = false;
        }
        Log.i(TAG,msgStrt+String.format("%-32s", "API: turnoffDevice")+msgFnsh);

        if (mGolfinAgent != null)
        {
            mGolfinAgent.exitApp();
        }

        reset_connection();
        isConnected_3Layer = false;

        if (testActivityProxy != null)
        {
            Intent intentVal = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
            intentVal.putExtra("str_status", "DEVICE DISCONNECTED");
            mUnityContext.sendBroadcast(intentVal);
        }

        Log.i(TAG,"Game request [Power off] connected device...");

        return "@>> turnoffDevice command is sent.";
    }

    public String blinkDeviceLed() 
    {
        if(MessageHandler.isPlay)
        {
            MessageHandler.isPlay = false;
        }

        // startPlay clears isBlinkLED, so the flag is set after it, and the swing mode command
        // comes after that.
        startPlay("D1","N","T");

        MessageHandler.isBlinkLED = true;

        setSensorSwing();
                
        return "@>> blinkDeviceLed command is sent.";
    }

    public String wakeupDevice()
    {
        if(MessageHandler.isPlay)
        {
            MessageHandler.isPlay = false;
        }

        Log.i(TAG,msgStrt+String.format("%-32s", "API: wakeupDevice")+msgFnsh);

        if (mGolfinAgent != null) 
        {
            mGolfinAgent.wakeupSensor();
        }

        Log.i(TAG,"Game request [Wake up sensor] from sleep ...");

        return "@>> wakeupDevice command is sent.";
    }

    /**
     * Unlike the neighbouring commands, it leaves play state as it is and only asks the agent for
     * the battery level.
     */
    public String getBatteryLevel() 
    {
        Log.i(TAG,msgStrt+String.format("%-32s", "API: getBatteryLevel")+msgFnsh);

        if (mGolfinAgent != null) 
    	{
            mGolfinAgent.getBattery();
    	}

        Log.i(TAG,"Game request [Battery level] in percentage ...");
        
        return "@>> getBatteryLevel command is sent.";
    }

    public String getGyro()
    {
        if(MessageHandler.isPlay)
        {
            MessageHandler.isPlay = false;
        }

        Log.i(TAG,msgStrt+String.format("%-32s", "API: getGyro")+msgFnsh);

        if (mGolfinAgent != null)
        {
            mGolfinAgent.getGyro();
        }

        Log.i(TAG,"Game request [Battery level] in percentage ...");

        return "@>> getGyro command is sent.";
    }

    public String stopOrientation()
    {
        if(MessageHandler.isPlay)
        {
            MessageHandler.isPlay = false;
        }
        DEVICE_MODE = "MOTION_MODE";

        Log.i(TAG,msgStrt+String.format("%-32s", "API: stopOrientation")+msgFnsh);

        if (mGolfinAgent != null)
        {
            mGolfinAgent.stopApp();
        }

        return "@>> stopOrientation command is sent.";
    }

    /**
     * This and the next two getters copy a SwingAnalyzer float array into doubles and return null
     * on any exception.
     */
    public double[] getShotMotionMagnitude()
    {
        if(MessageHandler.isPlay)
        {
            MessageHandler.isPlay = false;
        }

        Log.i(TAG,"getShotMotionMagnitude()...");

        try 
        {
            Log.i(TAG,msgStrt+String.format("%-32s", "API: getShotMotionMagnitude")+msgFnsh);
            float[] result = SwingAnalyzer.getShotMotionMagnitude();

            double[] dResult = new double[result.length];
            for(int i=0;i<result.length;i++){
            	dResult[i] = result[i];
            }
        	        	
            return dResult;
        }
        catch (Exception e)
        { e.printStackTrace(); }

        return null;
    }

    public double[] getShotArcAngle()
    {
        if(MessageHandler.isPlay)
        {
            MessageHandler.isPlay = false;
        }

        Log.i(TAG,"getShotArcAngle()...");

        try 
        {
            Log.i(TAG,msgStrt+String.format("%-32s", "API: getShotArcAngle")+msgFnsh);
            float[] result = SwingAnalyzer.getShotArcAngle();

            double[] dResult = new double[result.length];
            for(int i=0;i<result.length;i++){
            	dResult[i] = result[i];
            }
            return dResult;
        }
        catch (Exception e)
        { e.printStackTrace(); }

        return null;
    }

    public double[] getShotRotation()
    {
        if(MessageHandler.isPlay)
        {
            MessageHandler.isPlay = false;
        }

        Log.i(TAG,"getShotRotation()...");

        try 
        {
            Log.i(TAG,msgStrt+String.format("%-32s", "API: getShotRotation")+msgFnsh);
            float[] result = SwingAnalyzer.getShotRotation();

            double[] dResult = new double[result.length];
            for(int i=0;i<result.length;i++){
            	dResult[i] = result[i];
            }
            return dResult;
        }
        catch (Exception e)
        { e.printStackTrace(); }

        return null;
    }
    /**
     * Idles and stops the agent before storing the flag that startPlay and the no-motion branch of
     * parseReceivedData read.
     */
    public void setPracticeMode(boolean tutorMode)
    {
        if(mGolfinAgent!=null)
        {
            mGolfinAgent.snsrSensorIdle();
        }
        if(mGolfinAgent!=null)
        {
            mGolfinAgent.stopApp();
        }

        isTutorMode = tutorMode;
    }

    public String getMacAddress()
    {
        // Needs BluetoothLeService.instance and returns whatever address it reports.
        return BluetoothLeService.instance.getDeviceAddress();
    }

    /**
     * Connects through mBLeControl, marks the M2Me sensor as needed, and starts
     * BluetoothScanStarter on a new thread for Instance.
     */
    public void connectDeviceExtreme()
    {
        Instance.connectDeviceEx();
        // The M2Me device (EXT-M2ME) joins through the scan BluetoothScanStarter starts for it.
        Instance.needM2MeSensor = true;
        new Thread(new BluetoothScanStarter(Instance)).start();
    }

    public void disconnectDeviceExtreme()
    {
        Instance.disconnectDeviceEx();
    }

    public void startExtreme()
    {
        mM2MeSensorAgent.start();
    }

    public void stopExtreme()
    {
        mM2MeSensorAgent.stop();
    }

    /**
     * After 3 seconds it ends the capture started by getDeviceState and sends the state; a battery
     * reply takes priority in the checks over a charging reply. The capture text is emptied
     * afterwards.
     */
    public void deviceCheckTimer()
    {
        new CountDownTimer(3000, 500)
        {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish()
            {
                isCheckingDeviceState = false;
                if (messageDeviceState.contains("<REPLY_BATTERY>"))
                {
                    SendMsgToApp("<REPLY_STATE>|STATE_CONNECTED|</REPLY_STATE>");
                }
                else if (messageDeviceState.contains("<REPLY_CHARGING>"))
                {
                    SendMsgToApp("<REPLY_STATE>|STATE_CHARGING|</REPLY_STATE>");
                }
                else if (messageDeviceState.equals(""))
                {
                    SendMsgToApp("<REPLY_STATE>|STATE_DISCONNECTED|</REPLY_STATE>");
                }

                messageDeviceState = "";
            }
        }.start();
    }

    /**
     * Same decision as deviceCheckTimer, without the getDeviceState setup; it does not set
     * isCheckingDeviceState itself.
     */
    public void deviceConnectingTimer()
    {
        new CountDownTimer(3000, 500)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                //Nop
            }

            @Override
            public void onFinish()
            {
                isCheckingDeviceState = false;
                if (messageDeviceState.contains("<REPLY_BATTERY>"))
                {
                    SendMsgToApp("<REPLY_STATE>|STATE_CONNECTED|</REPLY_STATE>");
                }
                else if (messageDeviceState.contains("<REPLY_CHARGING>"))
                {
                    SendMsgToApp("<REPLY_STATE>|STATE_CHARGING|</REPLY_STATE>");
                }
                else if (messageDeviceState.equals(""))
                {
                    SendMsgToApp("<REPLY_STATE>|STATE_DISCONNECTED|</REPLY_STATE>");
                }

                messageDeviceState = "";
            }
        }.start();
    }

    /**
     * Prepares and starts a firmware update in three steps, each after 100 ms on the calling
     * thread: stop play, reset buffers and release any ready or play state, then mark the update
     * as running and start it. Nothing happens without an updater.
     */
    public void startFwUpdate()
    {
        if (mFirmwareUpdater != null)
        {
            try
            {
                Thread.sleep(100);
                Instance.stopPlay();
            }
            catch (InterruptedException e)
            { e.printStackTrace(); }

            try
            {
                Thread.sleep(100);
                reset_inputBuffer();

                if(MessageHandler.isReady || MessageHandler.isPlay)
                {
                    MessageHandler.isReady = false;
                    MessageHandler.isPlay = false;
                    MessageHandler.processReadyRelease();
                    MessageHandler.processShotCancel();

                    listByteRawAll.clear();
                    listByteRaw.clear();
                    listPcktRaw.clear();
                }
            }
            catch (InterruptedException e)
            { e.printStackTrace(); }

            try
            {
                Thread.sleep(100);

                MessageHandler.isFwUpdating = true;
                mFirmwareUpdater.processUpdateFirmware();
            }
            catch (InterruptedException e)
            { e.printStackTrace(); }
        }
    }

    private void bleDataWrite()
    {

    }

    public int checkPermissions()
    {
        return 0;
    }

    /**
     * Looks up five package ids and appends each one found. Repeated calls add the same ids again,
     * and 1 means at least one is listed.
     */
    public int isWGTinstalled()
    {
        if (checkWGTPackage(app_Lanvazo_Dev) == 1)
        {
            wgtIDs.add(app_Lanvazo_Dev);
        }
        if(checkWGTPackage(app_Lanvazo_QA) == 1)
        {
            wgtIDs.add(app_Lanvazo_QA);
        }
        if (checkWGTPackage(app_Dev) == 1)
        {
            wgtIDs.add(app_Dev);
        }
        if(checkWGTPackage(app_Qa) == 1)
        {
            wgtIDs.add(app_Qa);
        }
        if(checkWGTPackage(app_Production) == 1)
        {
            wgtIDs.add(app_Production);
        }

        if (wgtIDs.size() > 0)
        {
            Log.d(TAG,"@>> OKAY. WGT app found");
            return 1;
        }
        else
        {
            Log.d(TAG,"@>> ERROR! WGT app not found");
            return 0;
        }
    }

    /**
     * Looks up one package id and returns 1 when the list holds any entry.
     */
    public int isAngryBirdieInstalled()
    {
        if(checkAngryBirdiePackage(app_Production_AngryBirdie) == 1 )
        {
            angryBirdieIDs.add(app_Production_AngryBirdie);
        }
        if(angryBirdieIDs.size() > 0)
        {
            Log.d(TAG,"@>> OKAY. AngryBirdie app found");
            return 1;
        }
        else
        {
            Log.d(TAG,"@>> ERROR! AngryBirdie app not found");
            return 0;
        }
    }

    /**
     * The null checks only log, so a missing activity or manager still throws. Only
     * NameNotFoundException is caught, giving 0; a found package gives 1.
     */
    public int checkWGTPackage(String pkg)
    {
        try
        {
            Log.d(TAG,"@>> checkWGTPackage Step_01");
            PackageInfo packageInfo;
            if(UnityPlayer.currentActivity == null)
            {
                Log.e(TAG,"@>> ERROR! UnityPlayer.currentActivity is NULL");
            }

            if(mActivity == null)
            {
                Log.e(TAG,"@>> ERROR! mActivity is NULL");
            }

            Log.d(TAG,"@>> checkWGTPackage Step_02");
            Context context = mActivity.getApplicationContext();

            if(context == null)
            {
                Log.d(TAG,"@>> ERROR! context is NULL");
            }

            Log.d(TAG,"@>> checkWGTPackage Step_03");
            PackageManager packageManager = context.getPackageManager();

            if(packageManager == null)
            {
                Log.d(TAG,"@>> ERROR! packageManager is NULL");
            }

            Log.d(TAG,"@>> checkWGTPackage Step_04");
            packageInfo = packageManager.getPackageInfo(pkg, 0);

            Log.d(TAG,"@>> WGT app found: " + pkg);
            Log.d(TAG,"@>> checkWGTPackage Step_05");

            if(packageInfo != null )
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
        catch(PackageManager.NameNotFoundException e)
        {
            Log.e(TAG,"@>> isWGTinstalled Exception error id: " + pkg );

        }

        return 0;
    }

    /**
     * Same lookup as checkWGTPackage, with its own log text.
     */
    public int checkAngryBirdiePackage(String pkg)
    {
        try
        {
            Log.d(TAG,"@>> checkAngryBirdiePackage Step_01");
            PackageInfo packageInfo;
            if(UnityPlayer.currentActivity == null)
            {
                Log.e(TAG,"@>> ERROR! UnityPlayer.currentActivity is NULL");
            }

            if(mActivity == null)
            {
                Log.e(TAG,"@>> ERROR! mActivity is NULL");
            }

            Log.d(TAG,"@>> checkAngryBirdiePackage Step_02");
            Context context = mActivity.getApplicationContext();

            if(context == null)
            {
                Log.d(TAG,"@>> ERROR! context is NULL");
            }

            Log.d(TAG,"@>> checkAngryBirdiePackage Step_03");
            PackageManager packageManager = context.getPackageManager();

            if(packageManager == null)
            {
                Log.d(TAG,"@>> ERROR! packageManager is NULL");
            }

            Log.d(TAG,"@>> checkAngryBirdiePackage Step_04");
            packageInfo = packageManager.getPackageInfo(pkg, 0);

            Log.d(TAG,"@>> AngryBirdie app found: " + pkg);
            Log.d(TAG,"@>> checkAngryBirdiePackage Step_05");

            if(packageInfo != null)
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
        catch(PackageManager.NameNotFoundException e)
        {
            Log.e(TAG,"@>> isAngryBirdieinstalled Exception error id: " + pkg);
        }
        return 0;
    }

    /**
     * This launches every package found by isWGTinstalled with the Lanvazo_UID extra, then empties
     * the list. An exception in any iteration skips the remaining packages and leaves the list as
     * it was.
     */
    public void sendUserData(String uid)
    {
        try
        {
            for(int i=0;i<wgtIDs.size();i++)
            {
                Log.d(TAG, "WGT app found, package id:" + wgtIDs.get(i));
                Context context = mActivity.getApplicationContext();
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(wgtIDs.get(i));
                intent.putExtra("Lanvazo_UID", ""+uid);
                Log.d(TAG, "@>> UserManager >> started WGT app uid="+uid);
                context.startActivity(intent);
            }

            wgtIDs.clear();

        } catch(Exception e)
        {
            Log.e(TAG, "@>> sendUserData Exception error");
        }
    }

    /**
     * Same launch and clear as sendUserData, for the ids found by isAngryBirdieInstalled.
     */
    public void sendUserData_AngryBirdie(String uid)
    {
        try
        {
            for(int i=0;i<angryBirdieIDs.size();i++)
            {
                Log.d(TAG, "AngryBirdie app found, package id:" + angryBirdieIDs.get(i));
                Context context = mActivity.getApplicationContext();
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(angryBirdieIDs.get(i));
                intent.putExtra("Lanvazo_UID", ""+uid);
                Log.d(TAG, "@>> UserManager >> started angryBirdieID app uid="+uid);
                context.startActivity(intent);
            }
            angryBirdieIDs.clear();
        }
        catch(Exception e)
        {
            Log.e(TAG, "@>> sendUserData Exception error");
        }
    }

    /**
     * Resets the raw data counters and restarts the raw data wait timer.
     */
    public void rawDataCheckTimer()
    {
        prevCollectedRawData = 0;
        currCollectedRawData = 0;

        {
            // Both counters are already 0 here, so this block leaves prevCollectedRawData at 0.
            prevCollectedRawData = currCollectedRawData;
            currCollectedRawData = 0;
        }

        isEnabledRawDataTimer = true;

        rawDataWaitTimer.cancel();
        rawDataWaitTimer.start();
    }

    /**
     * List behind mLeDeviceListAdapter, written after the private one in com.bellavia.BLeDevice
     * (which PluginMain cannot reach and whose second addDevice takes a DeviceInfo). A device is
     * kept once: BluetoothDevice equality is by address. Nothing reads the RSSI.
     */
    private static class LeDeviceListAdapter extends BaseAdapter {
        public ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();

        /**
         * contains relies on BluetoothDevice equality by address, so the same device found again
         * is not added twice.
         */
        public void addDevice(BluetoothDevice device) {
            if (!mLeDevices.contains(device)) { // Checks if the device is present in the list
                mLeDevices.add(device);
            }
        }

        public void addDevice(BluetoothDevice device, int rssi) {
            addDevice(device);
        }

        public void clear() {
            mLeDevices.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the position itself, so ids change when the list is cleared and filled
            // again.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            return view;
        }
    }
}
