package com.lanvazo.golfinunityplugin;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.plugin.Main;
import com.plugin.SharedBLe;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that exposes the plugin API to the host app. Nearly all state is static, so every
 * instance shares it. When Main._UPGRADE_ is set, each API call hands off to Main.mInstance and
 * skips the local logic.
 */
public class PluginMain extends Fragment
{
    static boolean IS_PEDOMETER;
    public static boolean mScanning;

    public static PluginMain Instance = null;
    public static GolfinAgent mGolfinAgent = null;
    public static Activity mActivity = null;

    public static Context mUnityContext;
    public static Context testActivityProxy;
    public static String extraParamPlugin = "";

    public static String BLE__DEVICE = "LANVAZO";
    public static String AUTH_DEVICE = "Lanvazo";
    public static String INTER_LIB__ = "";

    public static String DEVICE_MODE = "Undefined";
    public static Constants.StateSensor stateSensor = Constants.StateSensor.SNSR_IDLE;
    public static Constants.SensorCommand lastReceivedCommand = Constants.SensorCommand.STOP_RAW_DATA;

    public static boolean isConnected_3Layer = false;
    public static boolean isTimerFinished = false;

    public static final String TAG = Constants.APP_TYPE + "_Plugin";
    static String msgStrt = "********** ";
    static String msgFnsh = " **********";

    static List<byte[]> listByteRawAll = new ArrayList<>();
    static List<Byte> listByteRaw = new ArrayList<>();
    static List<PcktRawData> listPcktRaw = new ArrayList<>();
    static int pcktCount = 0;

    private LeDeviceListAdapter mLeDeviceListAdapter = new LeDeviceListAdapter();
    private ArrayList<Long> mLeScanTime = new ArrayList<>();

    private static final String[] REQUIRED_PERMISSION_LIST_3 = new String[] {
            Manifest.permission.INTERNET,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
    };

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

            // Clears session flags and packet buffers before scanning, so state from an earlier
            // connection cannot carry over. The sensor state is set to SNSR_PLAY here, not
            // SNSR_IDLE.
            FirmwareUpdater.IS_INIT_FW = false;

            MessageHandler.isPlay = false;
            MessageHandler.isReady = false;
            isTimerFinished = false;

            MessageHandler.isFwUpdating = false;

            DEVICE_MODE = "Undefined";

            stateSensor = Constants.StateSensor.SNSR_PLAY;

            pcktCount = 0;
            listPcktRaw.clear();
            listByteRaw.clear();
            listByteRawAll.clear();

            Log.i(TAG, "====================================================================================================");
            Log.i(TAG, msgStrt + String.format("%-32s", "API: connectDevice") + msgFnsh);
            Log.i(TAG, "@>> Starting device scan....");

            BluetoothAdapter mBluetoothAdapter;
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Bluetooth must be both enabled and STATE_ON. Otherwise the app gets
            // BLUETOOTH_DISABLED and no scan starts.
            if (mBluetoothAdapter  == null || !mBluetoothAdapter.isEnabled() ||
                    mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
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

                // A provider that throws is counted as disabled, because its flag stays false.
                try {
                    gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch(Exception e) {

                }
                try {
                    network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch(Exception e) {

                }

                // Only "CheckLocation_false" skips the location check. Any other value, including
                // "", still requires GPS or network location. The 123 and 456 suffixes tell which
                // branch refused.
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
                    // On a TV-type UI before Android 12, only REQUIRED_PERMISSION_LIST_3 is
                    // requested. It contains no location permission.
                    if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                        ActivityCompat.requestPermissions(mActivity, REQUIRED_PERMISSION_LIST_3, 1);
                    } else {
                        ActivityCompat.requestPermissions(mActivity, REQUIRED_PERMISSION_LIST_0, 1);
                    }
                }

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
                // A scan already in progress returns here, before its time is recorded, so
                // repeated calls do not use up slots in the rate limit.
                if (mScanning == true) return;
                currentTime = System.currentTimeMillis();
                // The window is measured from the oldest kept scan time. With one or no entries,
                // difference stays 0.
                if (mLeScanTime.size() > 1) {
                    difference = (currentTime - mLeScanTime.get(0)) / 1000;
                }
                // At most 5 scans may start within 30 s. Example: oldest at 0 s and now at 20 s
                // gives difference 20, so the log asks to wait 30 - 20 + 1 = 11 s. Integer
                // division truncates to whole seconds.
                if (mLeScanTime.size() >= 5 && difference <= 30) {
                    Log.i(TAG, "WARNING!!! Exceeded the maximum number of scan in 30sec." + "\n" +
                            "1. Please make sure that the sensor is turned on." + "\n" +
                            "2. Please make sure that the location service permission for application is enabled." + "\n" +
                            "3. Wait for " + (30 - difference + 1) + " sec. Please try scan again." + "\n");
                    return;
                }
                // Trims the list to 4 before adding, so it never holds more than 5 times and index
                // 0 is always the oldest.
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

    public String disconnectDevice()
    {
        if (Main._UPGRADE_)
        {
            // Disconnects only when device slot 0 reports a connection, but returns the same text
            // either way.
            if (SharedBLe.bLeDeviceArray[0].isBLeConnected)
                Main.mInstance.cmdDisconnectBLe();
            return("cmdDisconnectBLe(...)");
        }

        // A pending ready is released before a shot is cancelled, so the app receives
        // READY_RELEASE ahead of SHOT_CANCEL.
        if(MessageHandler.isReady)
        {
            SendMsgToApp("<REPLY_READY_RELEASE>|</REPLY_READY_RELEASE>");
            MessageHandler.isReady = false;
        }

        if(MessageHandler.isPlay)
        {
            SendMsgToApp("<REPLY_SHOT_CANCEL>|</REPLY_SHOT_CANCEL>");
            // The test receiver gets a shot report of all zeros with every index at -1 before the
            // cancel broadcast. This marks the shot as having no data.
            if (testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP_____SHOT_REPORT");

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

        // Both flags are cleared again whatever path was taken above.
        MessageHandler.isReady = false;
        MessageHandler.isPlay = false;

        Log.i(TAG, msgStrt + String.format("%-32s", "API: disconnectDevice") + msgFnsh);

        // The connection is reset and isConnected_3Layer cleared before unbinding the service. The
        // DEVICE DISCONNECTED report goes out last.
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

        // The packet count and isPlay are cleared before the agent is stopped. The sensor is set
        // idle last.
        pcktCount = 0;
        MessageHandler.isPlay = false;

        if (mGolfinAgent != null) {
            mGolfinAgent.stopApp();
        }
        setSensorIdle();
        Log.i(TAG, "Game request [Stop play] to stop play ...");
        return("@>> stopPlay command is sent.");
    }

    public String getOrientation()
    {
        if (Main._UPGRADE_)
        {
            Main.mInstance.cmdOrientation();
            return("cmdOrientation(...)");
        }

        // Orientation reuses SNSR_PLAY but ends any shot play, so isPlay is false while
        // DEVICE_MODE is ORIENTATION_MODE.
        stateSensor = Constants.StateSensor.SNSR_PLAY;

        if(MessageHandler.isPlay)
            MessageHandler.isPlay = false;

        DEVICE_MODE = "ORIENTATION_MODE";

        Log.i(TAG, msgStrt + String.format("%-32s", "API: getOrientation") + msgFnsh);

        // The command is recorded before rawDataCheckTimer starts, so the timer runs with
        // GET_ORIENTATION as the last command.
        lastReceivedCommand = Constants.SensorCommand.GET_ORIENTATION;
        Instance.rawDataCheckTimer();
        if (mGolfinAgent != null) {
            mGolfinAgent.startButtonMode();     // starts the orientation stream from the app
        }
        Log.i(TAG, "Game request [Orientation] by angles ...");
        return("@>> getOrientation command is sent.");
    }
}
