package com.lanvazo.golfinunityplugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.bellavia.BLeControl;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.ble.CustomBluetoothDevice;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_DbHelper;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_Tuner_Ball;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_Tuner_Club;
import com.plugin.SharedData;
import com.unity3d.player.UnityPlayer;
import java.util.ArrayList;
import java.util.List;

/**
 * Almost all state is static and shared by every instance of this fragment. Instance points at the
 * one the static entry points act on.
 */
public class PluginMain extends Fragment  {

    /**
     * These two names differ only in letter case, and Java String.equals compares them
     * case-sensitively.
     */
    public static String BLE__DEVICE = "LANVAZO";
    public static String AUTH_DEVICE = "Lanvazo";
    public static String INTER_LIB__ = "";
    public static String EXTER_LIB__ = "";

    /**
     * The running acceleration maximum and minimum start at zero. The found flags tell whether
     * each extreme has been set yet.
     */
    static float magnAcclMax  = (float) 0.0;
    static float magnAcclMin  = (float) 0.0;
    static int indxAcclMax    = 0;
    static int indxAcclMin    = 0;
    static boolean foundMagnAcclMax = false;
    static boolean foundMagnAcclMin = false;
    static boolean IS_PEDOMETER     = false;

    static float nlRAccX = 0;
    static float nlRAccY = 0;
    static float nlRAccZ = 0;
    static float nlRGyrX = 0;
    static float nlRGyrY = 0;
    static float nlRGyrZ = 0;


    private static final int REQUEST_TURNON_DEVICE  = 1;
    private static final int REQUEST_CONNECT_DEVICE = 2;
    private static final int PERMISSIONS_REQUEST_CODE = 100;
    private static final int STORAGE_PERMISSION_CODE  = 100;

    /**
     * These tags open and close a keypad reply, so a reply is only complete once the footer has
     * arrived.
     */
    public static final String HEADER_KEYPAD = "<REPLY_KEYPAD>";
    public static final String FOOTER_KEYPAD = "</REPLY_KEYPAD>";

    private static String mDeviceAddress;
    private static BluetoothLeService mBluetoothLeService;
    private static CustomBluetoothDevice mDevice = null;

    private static final String   API_RELEASE = "1.0.9.1";

    public static String unityMessageObject;
    public static String unityGameObject;
    public static boolean isImageFileExisted;
    public static boolean isBLeServiceBound;
    public static int valueBattCmdConn;
    public static int stateBattCmdConn;

    public static boolean isDeviceInfoMode = false;
    public static int     startFwUpdate    = 0;
    public static int     devMode          = 0;
    public static int     minBattFwUpdate  = 50;


    public static final String TAG  = Constants.APP_TYPE + "_Plugin";
    public static       Constants.StateSensor stateSensor    = Constants.StateSensor.SNSR_IDLE;

    private BluetoothAdapter       mBluetoothAdapter;
    private BluetoothLeScanner     mBluetoothLeScanner;
    public static boolean         mScanning;

    private static final String[] PERMISSIONS_LEGACY = {Manifest.permission.BLUETOOTH,
                                                        Manifest.permission.BLUETOOTH_ADMIN,
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                        Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Empty array, so any loop over it requests or checks nothing.
     */
    private static final String[] PERMISSIONS = new String[0];

    public static Context mUnityContext = null;
    public static Context initfwActivityProxy = null;
    public static Context calibrationActivityProxy = null;
    public static Context testActivityProxy        = null;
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




    public static Constants.StateParam  stateParam_Club   = Constants.StateParam.PARAM_DOWNLOAD_IDLE;
    public static String extraParamPlugin = "";
    public static boolean is_running_on_unity = true;
    public static boolean debug_mode = false;
    public static boolean isTutorMode = false;

    public static String   MINIMUM_FIRMWARE    = "";
    public static String   DEVICE_FIRMWARE     = "";
    public static String   DEVICE_NEW_FIRMWARE = "";
    public static String   DEVICE_MODE         = "Undefined";

    public static String   SENSOR_STATE      = "IN_MOTION";
    public static boolean  IS_LANVAZO2       = false;


    private static BroadcastReceiver foundBleReceiver = null;

    public static boolean isConnected_3Layer = false;
    public static String  remote_device = "";
    public static int     msg_type = -1;
    public static boolean isDevice___Charging = false;
    public static boolean isCheckingDeviceState = false;

    public static String  messageDeviceState = "";
    public static boolean isTimerFinished = false;



    public static int SIZE__FRAME  = 1000;
    public static int SIZE_PACKET = 12;

    public static List<byte[]> backup_buff = new ArrayList<byte[]>();
    public static List<byte[]> backup_last = new ArrayList<byte[]>();

    /**
     * Both buffers hold MAX_BUFF_SIZE plus 100 bytes of headroom.
     */
    private static byte[] stream_data_buf = new byte[Constants.MAX_BUFF_SIZE + 100];
    private static byte[] transaction_buf = new byte[Constants.MAX_BUFF_SIZE + 100];
    public static byte[] raw_data_buf_12 = new byte[Constants.RAW_PACKET_LENGTH];

    /**
     * 960 bytes fits 80 packets of SIZE_PACKET (12) bytes each: 960 / 12 = 80.
     */
    public static byte[] finish_data_buf = new byte[960];

    public static int stream_buf_cntr     = 0;
    public static int finish_buf_cntr     = 0;

    public static int buf_read_lenght     = 0;
    public static int frame_seq           = 0;
    public static int new_image_filesize  = 0;

    public static float updatingRate = 0;

    public static String offsetACCL = "EMPTY";
    public static String offsetGYRO = "EMPTY";

    public static boolean isLoadedParam = false;


    public static String  club_id    = "D1";
    public static String  hand_id    = "RIGHT";
    public static String  club_type  = "T";
    public static String  is_Lefty   = "N";

    public static String last_message = "";
    public static int    swing_seq = 0;



    public static Constants.LEDModeType state_SnsrLED__     = Constants.LEDModeType.SENSOR_IDLE;
    public static Constants.AnalyzerType state_Analyser_    = Constants.AnalyzerType.STATE_LOAD_DATA_;




    //--------------------------------------
    static String        msgStrt    = "********** ";
    static String        msgFnsh    = " **********";

    public static int     counter_INACTIVE = 0;
    public static int     cntrNoRwawData   = 0;
    public static int     prevCollectedRawData = 0;
    public static int     currCollectedRawData = 0;
    public static boolean isEnabledRawDataTimer = true;
    public static Constants.SensorCommand lastReceivedCommand = Constants.SensorCommand.STOP_RAW_DATA;
    static List<byte[]> listByteRawAll   = new ArrayList<>();
    static List<byte[]> listByteRawAllEx = new ArrayList<>();

    static List<Byte> listByteRaw      = new ArrayList<>();
    static List<Byte> listByteRawEx    = new ArrayList<>();

    static List<PcktRawData> listPcktRaw   = new ArrayList<>();
    static List<PcktRawData> listPcktRawEx = new ArrayList<>();

    static int    pcktCount = 0;
    /**
     * -1 marks that no header or command byte has been read yet.
     */
    static byte   header__ = -1;
    static byte   command_ = -1;
    static int    lenTotal = 0;
    static byte   lenPckt_ = 0;
    /**
     * Holds one received packet of up to 16 bytes.
     */
    static byte[] receivedPckt = new byte[16];

    static List<String> listDataLog = new ArrayList<>();
    static List<String> listDeviceInfoLog = new ArrayList<>();

    /**
     * The current, maximum and minimum acceleration arrays have five entries each and start at
     * zero.
     */
    static float[] dataAccl = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    static float[] dataAcclMax = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    static float[] dataAcclMin = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    static String pedoStrLog   = "";


    //---------------------------------------------
    static boolean isActive_BetaTest = true;

    /**
     * Six club slots, all starting as empty strings.
     */
    static String[] clubSelection = new  String[] {"", "", "", "", "", ""};

    public static boolean isTestingTuner = false;


    static String apiLog  = "";

    AlertDialog alertDialog;
    AlertDialog.Builder  locationBuilder;
    private Toast             mToast;

    /**
     * Runs 500 ms in total, with a 500 ms tick interval. It is static, so it is created once when
     * the class loads and is shared by every instance.
     */
    public static CountDownTimer rawDataWaitTimer = new CountDownTimer(500, 500) {
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
        }
    };

    //----- API Beta_Test --------------
    public        BLeControl              mBLeControl = null;
    /**
     * Scan period in milliseconds: 5000 ms is 5 s.
     */
    private static final long SCAN_PERIOD = 5000;  // 5 sec
    private static final long SCAN_FREQ   = 5;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds this fragment. Building
     * the fragment on a thread without a Looper throws.
     */
    private       Handler
            mHandler = new Handler();

    private List<String> missingPermissions = new ArrayList<>();
    private List<String> deniedPermissions  = new ArrayList<>();

    /**
     * Each result goes to mLeDeviceListAdapter, and the list is refreshed once per device rather
     * than once per batch.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            result.getRssi();
            addBluetoothDevice(result.getDevice(), result.getRssi());
        }

        // Batch results use the one-argument overload, so these devices are added without an RSSI
        // value.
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

        private void addBluetoothDevice(BluetoothDevice device) {
            mLeDeviceListAdapter.addDevice(device);
            mLeDeviceListAdapter.notifyDataSetChanged();
        }

        private void addBluetoothDevice(BluetoothDevice device, int rssi) {
            mLeDeviceListAdapter.addDevice(device, rssi);
            mLeDeviceListAdapter.notifyDataSetChanged();
        }
    };

    boolean needM2MeSensor = false;
    String app_Production_AngryBirdie = "com.PhiNetworks.com.AngryBirdie";
    String app_Dev          = "com.wgt.android.golf.dev";
    String app_Qa           = "com.wgt.android.golf.qa";
    String app_Production   = "com.wgt.android.golf";
    String app_Lanvazo_Dev  = "com.wgt.android.golf.devphigolf";
    String app_Lanvazo_QA   = "com.wgt.android.golf.qaphigolf";
    String wgtAppId = null;
    ArrayList<String> wgtIDs        = new ArrayList<>();
    ArrayList<String> angryBirdieIDs = new ArrayList<>();
    private LeDeviceListAdapter mLeDeviceListAdapter = new LeDeviceListAdapter();
    private ArrayList<Long> mLeScanTime = new ArrayList<>();

    /**
     * Permission set without the Android 12 Bluetooth runtime permissions.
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
     * Same as list 0, plus BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Those two are runtime permissions
     * from Android 12 (API 31) onward.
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
     * Creates Instance if it is missing, then builds mBLeControl only once. A second call finds
     * mBLeControl already set and only writes the error log in the else branch.
     */
    public static void startPlugin_BETA() {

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
                Log.e(TAG, String.format("%s", "BETA API: mBLeControl -> NULL ERROR !!!!"));
            }
        } else {
            Log.e(TAG, String.format("%s", "BETA API: Plugin -> NULL ERROR !!!!"));
        }
    }


    /**
     * Always addresses slot 0 and goes through the static Instance rather than this. It does
     * nothing until startPlugin_BETA has created mBLeControl.
     */
    public void connectDeviceEx() {
        if ((Instance != null) && (Instance.mBLeControl != null)) {
            Instance.mBLeControl.connectBLeDevice(SharedData.bLeDeviceInfo[0].indx);
        }
    }


    /**
     * Mirrors connectDeviceEx: slot 0 only, and it does nothing while Instance or mBLeControl is
     * null.
     */
    public void disconnectDeviceEx() {
        if ((Instance != null) && (Instance.mBLeControl != null)) {
            Instance.mBLeControl.disconnectBLeDevice(SharedData.bLeDeviceInfo[0].indx);
        }
    }


    /**
     * Static, so the bound service outlives any one fragment instance. The binder cast only works
     * when BluetoothLeService runs in this same process and returns its LocalBinder.
     */
    private static final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // A failed initialize is only logged; the scan call below runs either way.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            // start a device scan once the service is bound
            mBluetoothLeService.startScanBluetoothDevice(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared when the service connection drops, so any later use of mBluetoothLeService
            // has to check for null.
            mBluetoothLeService = null;
        }
    };


}
