package com.lanvazo.golfinunityplugin;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.ble.KeypadBLeService;
import com.lanvazo.golfinunityplugin.ble.KeypadDevice;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_Tuner_Ball;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_Tuner_Club;
import com.unity3d.player.UnityPlayer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PluginMain extends Fragment
{
    // permissions checked when running on a TV device (below Android 12)
    private static final String[] REQUIRED_PERMISSION_LIST_3 = new String[] {
        Manifest.permission.INTERNET,
        Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN
    };

    public static final String TAG = Constants.APP_TYPE + "_Plugin";
    public static String BLE__DEVICE = "LANVAZO";
    public static String AUTH_DEVICE = "Lanvazo";
    public static String INTER_LIB__ = "";

    public static int stateBattCmdConn = 0;
    public static int valueBattCmdConn = 0;
    public static int startFwUpdate = 0;
    private static BluetoothLeService mBluetoothLeService;
    // list of NOT granted permissions
    private List<String> missingPermissions = new ArrayList<>();
    private List<String> deniedPermissions = new ArrayList<>();

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    public static boolean mScanning;
    public static boolean isBLeServiceBound = false;

    public static Constants.StateSensor stateSensor = Constants.StateSensor.SNSR_IDLE;
    /**
     * Modes travel as plain ints; setDevMode() compares against these values, so changing a number
     * changes the protocol with the caller.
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
    public static int devMode;


    public static PluginMain Instance = null;
    public static Context mUnityContext;
    public static MessageParser messageParser = null;
    public static MessageHandler messageHandler = null;
    public static FirmwareUpdater mFirmwareUpdater = null;

    public static GolfinAgent mGolfinAgent = null;
    public static M2MeSensorAgent mM2MeSensorAgent = null;
    public static SwingAnalyzer swingAnalyzerObj = null;
    public static Activity mActivity = null;
    public static PHI_Tuner_Club mPHI_Tuner_Club = null;
    public static PHI_Tuner_Ball mPHI_Tuner_Ball = null;

    public static String unityGameObject;
    public static String unityMessageObject;
    public static boolean is_running_on_unity = true;

    public static boolean debug_mode = false;
    public static String DEVICE_MODE = "Undefined";

    public static int msg_type = -1;

    public static boolean isCheckingDeviceState = false;
    public static String messageDeviceState = "";

    private static byte[] stream_data_buf = new byte[Constants.MAX_BUFF_SIZE+100];
    private static byte[] transaction_buf = new byte[Constants.MAX_BUFF_SIZE+100];
    public static int stream_buf_cntr = 0;
    public static int buf_read_lenght = 0;

    public static int frame_seq = 0;


    /**
     * Only LOG_SA_LIB (90) is handled before the updater null check, so it works before
     * startAgent(); every firmware mode (20-25) needs mFirmwareUpdater to exist first. Assigning
     * through "this" still writes the static devMode shared by all instances.
     */
    public void setDevMode(int devMode, String url) {

        try {
            this.devMode = devMode;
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
                // If the custom URL is malformed, the exception is swallowed and the updater keeps
                // whatever URL it had before, while the mode still switches to CUSTOM.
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
                PluginMain.mFirmwareUpdater.url = new URL("https://downloads.example/admin/firmware/device2/device2_fw_version_A.txt");
                mFirmwareUpdater.fw_update_mode = 0;
                Log.e(TAG, String.format("ERROR! Firmware update MODE is not defined: mode = %d", devMode));
                message = "DEFAULT";
            }

            // The URL can still be null here when a custom URL failed to parse and none was set
            // earlier.
            String url_str = "invalid url";
            if (mFirmwareUpdater.url != null)
                url_str = mFirmwareUpdater.url.toString();
            Log.d(TAG, String.format("%s (%s): mode = %d, url = %s", title, message, devMode, url_str));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * mActivity must be set before this is called, as its application context is read straight
     * away. A new keypad instance is created on every call.
     */
    public void connectKeypad() {
        Log.i(TAG, "connectKeypad().... RUNNING ");
        KeypadDevice.mActivity = mActivity;
        KeypadDevice.mContext = mActivity.getApplicationContext();
        KeypadDevice.mPackageManager = mActivity.getApplicationContext().getPackageManager();
        KeypadDevice.initateInstance();
        KeypadDevice.mInstance.connectKeypad();
    }

    public void disconnectKeypad() {
        Log.i(TAG, "disconnectKeypad().... RUNNING ");
        // The motion stop is sent before disconnecting, and the instance is cleared so the next
        // connectKeypad() starts fresh. Nothing happens if no device is attached.
        if (KeypadDevice.mInstance != null) {
            if (KeypadDevice.mInstance.mDevice != null) {
                Instance.extMotionStop("STOP");
                KeypadBLeService.instanceKeypad.disconnect();
                KeypadDevice.mInstance.mDevice = null;
                KeypadDevice.mInstance = null;
            }
        }
    }
    public String extMotionStart(String parameters) {
        String result = "";
        if (KeypadDevice.mInstance == null) {
            Log.i(TAG, "ERROR. KeypadDevice not instantiated!!!");
            result = "ERROR. KeypadDevice not instantiated!!!";
            return result;
        }

        KeypadDevice.mInstance.motionStart(parameters);
        result = "@>> start activity command is sent: " + parameters;

        return result;
    }

    /**
     * Unlike extMotionStart(), this also needs a connected device, not just an instance.
     */
    public String extMotionStop(String parameters) {
        String result = "";
        if (KeypadDevice.mInstance == null) {
            Log.i(TAG, "ERROR. Keypad not instantiated!!!");
            result = "ERROR. KeypadDevice not instantiated!!!";
            return result;

        }
        if (KeypadDevice.mInstance.mDevice == null) {
            Log.i(TAG, "ERROR. KeypadDevice not instantiated!!!");
            result = "ERROR. KeypadDevice not instantiated!!!";
            return result;
        }

        KeypadDevice.mInstance.motionStop(parameters);
        result = "@>> start activity command is sent: " + parameters;

        return result;
    }

    /**
     * RUNTIME PERMISSION  RUNTIME PERMISSION  RUNTIME PERMISSION  RUNTIME PERMISSION  RUNTIME PERMISSION
     */
private void askPermission() {
    // Each missing permission gets its own request, all with request code 1, so results cannot be
    // told apart by code.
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

    private boolean checkAppPermissions() {
        missingPermissions.clear();
        deniedPermissions.clear();

        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            // On API 31 and above only BLUETOOTH_SCAN and BLUETOOTH_CONNECT are checked, and the
            // first missing one returns false at once. Codes 21 and 22 in the log tell which one
            // it was. missingPermissions stays empty on this path.
            if (sdkVersion >= 31) {
                if (ActivityCompat.checkSelfPermission(mUnityContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    int failure_number = 21;
                    String release = Build.VERSION.RELEASE;
                    Log.e(TAG, "Android SDK: " + sdkVersion + " (" + release + ") " + failure_number);
                    return false;
                } else if (ActivityCompat.checkSelfPermission(mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    int failure_number = 22;
                    String release = Build.VERSION.RELEASE;
                    Log.e(TAG, "Android SDK: " + sdkVersion + " (" + release + ") " + failure_number);
                    return false;
                }
            } else if (((UiModeManager) mUnityContext.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType()
                    == 4) { // running on a TV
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
            Log.i(TAG + "_" + 0, "WARNING!!! Please make sure that the required permission for application is enabled.");
        }

        if (!deniedPermissions.isEmpty()) {
            for (String permission : deniedPermissions) {
                Log.i(TAG, permission +  " : PERMISSION DENIED & NEVER ASK AGAIN 4");
            }
            Log.i(TAG + "_" + 0, "WARNING!!! Please make sure that the required permission for application is enabled in Android OS Settings.");
        }

        // returns True if all permissions are granted
        return (missingPermissions.isEmpty() && deniedPermissions.isEmpty());
    }
    /**
     * RUNTIME PERMISSION  RUNTIME PERMISSION  RUNTIME PERMISSION  RUNTIME PERMISSION  RUNTIME PERMISSION
     */
    private void getBluetoothAdapterAndLeScanner() {
        final BluetoothManager bluetoothManager = (BluetoothManager) mUnityContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // get Android Ble Scanner
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        Log.i(TAG, "@>> getBluetoothAdapterAndLeScanner(): OKAY");
    }
    /**
     * The old binding is dropped before the new one. mScanning is set only after the unbind,
     * because the unbind clears it.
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
    private void commonBindService() {
        Intent gattServiceIntent = new Intent(mUnityContext, BluetoothLeService.class);
        // Flag 1 is Context.BIND_AUTO_CREATE, so binding also creates the service if it is not
        // running.
        mUnityContext.bindService(gattServiceIntent, mServiceConnection, 1);
        isBLeServiceBound = true;
    }

    /**
     * Unbinding when no binding exists throws IllegalArgumentException, which is ignored so this
     * can be called in any state. Nothing happens until mBluetoothLeService has been set.
     */
    private void commonUnbindService() {
        try {

            if(mBluetoothLeService!= null) {
                Intent gattService = new Intent(mUnityContext, BluetoothLeService.class);
                mUnityContext.stopService(gattService);
                mUnityContext.unbindService(mServiceConnection);
                isBLeServiceBound = false;
                mScanning = false;

                // Battery command and firmware-update progress are cleared with the service, so a
                // new binding starts from zero.
                stateBattCmdConn = 0;
                valueBattCmdConn = 0;
                startFwUpdate = 0;

            }
        } catch (IllegalArgumentException e) {
        }
    }


    /**
     * Does nothing unless the updater has marked the firmware as ready to initialize.
     */
    public void initializeFirmware() {
        if (FirmwareUpdater.IS_INIT_FW) {
            mFirmwareUpdater.initializeFirmware();
            mFirmwareUpdater.writeFirmwareImageNext(true);
            return;
        }
    } //initializeFirmware()


    /**
     * Returns the value passed in, not the previous one.
     */
    public static boolean setDebugMode(boolean status) {
        PluginMain.debug_mode = status;
        return status;
    }


    /**
     * Replaces the plugin singletons, so any earlier parser or handler state is lost.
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

        // An unknown content type falls back to the same names as the first branch.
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
     * Null messages are dropped silently, so callers need not check before sending.
     */
    public static void SendMsgToApp(String msg) {
        if (msg == null)
            return;

        try {
            // Orientation and pre-address angle replies are forwarded but never logged; every
            // other message is logged with a millisecond timestamp.
            if (msg.contains("<REPLY_ORIENTATION>")) {

            } else if (msg.contains("<REPLY_PREADDRESS_ANGLE>")) {

            } else {
                Date Cdate = Calendar.getInstance().getTime();
                long Ctime = Cdate.getTime();
                Log.i(TAG, "API sent (" + Ctime + "): " + msg);
            }

            // While a device-state check runs, nothing reaches Unity. Only battery or charging
            // replies are kept, and once a charging reply is stored a later battery reply cannot
            // replace it.
            if ( isCheckingDeviceState ) {
                if ( ( msg.contains( "<REPLY_BATTERY>") || msg.contains( "<REPLY_CHARGING>") ) &&
                     !messageDeviceState.contains( "<REPLY_CHARGING>") ) {
                    messageDeviceState = msg;
                }
                return;
            }


            Thread.sleep(0);
            // With is_running_on_unity false, messages are logged but never delivered.
            if (is_running_on_unity == true) { //Running Unity SCRIPT
                UnityPlayer.UnitySendMessage(unityGameObject, unityMessageObject, msg);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }  //SendMsgToApp()

    /**
     * Clears both buffers and every read index together, so the next frame is parsed from sequence
     * 0 with no message type.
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
     * Helpers are recreated on every call, so earlier updater, tuner and agent state does not
     * survive a restart.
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

        // Without BLE support the method returns here, leaving stateSensor, DEVICE_MODE and any
        // earlier analyzer unchanged.
        if (!mUnityContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return;
        }
        if (swingAnalyzerObj != null) {
            swingAnalyzerObj = null;
            System.gc();
        }
        // The sensor goes to PLAY and a pending play flag is cleared before the new analyzer is
        // created.
        stateSensor = Constants.StateSensor.SNSR_PLAY;
        if (MessageHandler.isPlay) {
            MessageHandler.isPlay = false;
        }

        PluginMain.DEVICE_MODE = "ORIENTATION_MODE";
        swingAnalyzerObj = new SwingAnalyzer();
    } //startAgent()

    /**
     * Returns false with a toast when the device has no Bluetooth adapter, and false without one
     * when Bluetooth is off. The activity argument is not read.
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
                Toast.makeText(mUnityContext, message, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                Log.i(TAG, "@>> Starting agent...4");
                if (mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    Log.i(TAG, "@>> Starting agent...5");
                    return true;
                } else {
                    Log.i(TAG, "@>> Starting agent...6");
                    return false;
                }
            }
        }
    }


} //public class PluginMain
