package com.lanvazo.golfinunityplugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.lanvazo.golfinunityplugin.shared.MyMath;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_Tuner_Ball;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_Tuner_Club;
import com.plugin.Main;
import com.unity3d.player.UnityPlayer;
import java.util.Calendar;

public class PluginMain extends Fragment {

    public static final String TAG = Constants.APP_TYPE + "_Plugin";
    public static String BLE__DEVICE = "LANVAZO";
    public static String INTER_LIB__ = "";


    // Runtime permissions
    private static final String[] PERMISSIONS_LEGACY = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static final String[] PERMISSIONS = {
    };

    /**
     * setDevMode takes the int from getValue, so these numbers are what gets sent; renumbering
     * changes the behaviour.
     */
    public enum DEV_MODE
    {
        FW_UPDATE_DEFAULT       (20),
        FW_UPDATE_DEFAULT_CHECK (21),
        FW_UPDATE_BETA          (22),
        FW_UPDATE_BETA_CHECK    (23),
        FW_UPDATE_CUSTOM        (24),
        FW_UPDATE_CUSTOM_CHECK  (25),
        LOG_SA_LIB              (90);
        private final int value;
        DEV_MODE(int value){this.value = value;}
        public int getValue(){return value;}
    }

    public static PluginMain Instance = null;
    public static FirmwareUpdater mFirmwareUpdater = null;
    public static PHI_Tuner_Club mPHI_Tuner_Club   = null;
    public static PHI_Tuner_Ball mPHI_Tuner_Ball   = null;
    public static Activity mActivity    = null;
    public static Context mUnityContext = null;
    public static Context testActivityProxy    = null;


    public static String extraParamPlugin = "";
    public static String unityGameObject;
    public static String unityMessageObject;
    public static boolean is_running_on_unity = true;
    public static String remote_device = "";
    public static byte[] raw_data_buf_12 = new byte[Constants.RAW_PACKET_LENGTH];

    static String msgStrt = "********** ";
    static String msgFnsh = " **********";
    static boolean isActive_BetaTest = true;


    AlertDialog.Builder locationBuilder;
    AlertDialog alertDialog;

    /**
     * Non-TRUMINI devices get a 100 ms pause between the firmware check and the battery request.
     * If that sleep is interrupted, the battery request is skipped but both tuner checks still
     * run.
     */
    private void actionBLEDeviceFwChecking(){

            mFirmwareUpdater.checkFirmware();

            if (BLE__DEVICE == "TRUMINI") {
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
            // remote_device is read by bleDataAvailable when isActive_BetaTest is off.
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
    private void bleDataAvailable(Intent data){
        byte[] packet = data.getByteArrayExtra("com.lanvazo.bluetooth.le.EXTRA_DATA");

        // Null or empty payloads are dropped without a log. While isActive_BetaTest is set, the
        // device name is not passed on.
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
     * Static, so peak and trough tracking carries across packets and across fragment instances.
     */
    static float nlRAccX, nlRAccY, nlRAccZ;
    static float[] dataAccl = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    static float[] dataAcclMax = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    static float[] dataAcclMin = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    static float magnAcclMax;
    static float magnAcclMin;
    static int indxAcclMax;
    static int indxAcclMin;
    static boolean foundMagnAcclMax;
    static boolean foundMagnAcclMin;

    /**
     * Joins two bytes into a signed 16-bit value and divides by 1000, so the result lies in about
     * ±32.768; a raw 1500 gives 1.5f. Any exception yields 0.0f.
     */
    float bytes2float(byte v_lsb, byte v_msb) {
        short vInt16;
        try {
            byte[] srcData= {v_lsb, v_msb};
            vInt16 = MyMath.getInt2(srcData);
            float vFloat = (float) vInt16 / 1000.0f;
            return vFloat;
        }
        catch(Exception e){
            return 0.0f;
        }
    }

    private void bleKeypadAvailable(Intent data){
        byte[] packet = data.getByteArrayExtra("com.lanvazo.KEYPAD_______EXTRA_DATA");


        if (packet != null) {
            // Only a four-byte frame with header F7 89 01 is a key event; byte 3 picks the key,
            // and codes above 0x0B send nothing.
            if (packet[0] == (byte)0xF7 && packet[1] == (byte)0x89 && packet[2]==(byte)0x01 && packet.length==4) {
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
            // Sensor frame: three header bytes (F7 88 0D) plus 13 payload bytes, 16 in all.
            // Payload bytes 0 to 11 (packet[3..14]) are copied, so raw_data_buf_12 must hold at
            // least 12; packet[15] is never read.
            if (packet[0] == (byte)0xF7 && packet[1] == (byte)0x88 && packet[2]==(byte)0x0D && packet.length==(3+13)) {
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
                    dataAccl[4] = (float) Math.sqrt( (double) (nlRAccX * nlRAccX + nlRAccY * nlRAccY + nlRAccZ * nlRAccZ));
                    // ACCL MAX
                    dataAcclMax[0] = dataAcclMax[1];
                    dataAcclMax[1] = dataAcclMax[2];
                    dataAcclMax[2] = dataAcclMax[3];
                    dataAcclMax[3] = dataAcclMax[4];
                    dataAcclMax[4] = (float) Math.sqrt( (double) (nlRAccX * nlRAccX + nlRAccY * nlRAccY + nlRAccZ * nlRAccZ));
                    // ACCL MIN
                    dataAcclMin[0] = dataAcclMin[1];
                    dataAcclMin[1] = dataAcclMin[2];
                    dataAcclMin[2] = dataAcclMin[3];
                    dataAcclMin[3] = dataAcclMin[4];
                    dataAcclMin[4] = (float) Math.sqrt( (double) (nlRAccX * nlRAccX + nlRAccY * nlRAccY + nlRAccZ * nlRAccZ));

                }



                // Once a peak has set indxAcclMax to 1, indxAcclMin counts the packets that follow
                // it; after a reset to -1 the count stops.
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
                    if ((float) Math.abs(magnAcclMax - magnAcclMin) < 1.5f)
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
        // A retained fragment survives activity recreation, so the same object keeps receiving
        // permission results.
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
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS or the network provider is on.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The builder and dialog are made once and reused, so later calls show the dialog bound to the
     * first activity. The first call creates and shows it; later calls show it only if it is
     * hidden.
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
                    // Request code 2001 marks the return from location settings.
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
    void checkRunTimePermission(Context mUnityContext, String[] permissions) {
        int hasFineLocationPermission = 1, hasCoarseLocationPermission = 1;
        if(Build.VERSION.SDK_INT < 31) {
            hasFineLocationPermission = ContextCompat.checkSelfPermission(mUnityContext, Manifest.permission.ACCESS_FINE_LOCATION);
            hasCoarseLocationPermission = ContextCompat.checkSelfPermission(mUnityContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if ( hasFineLocationPermission == PackageManager.PERMISSION_GRANTED &&
                hasCoarseLocationPermission == PackageManager.PERMISSION_GRANTED) {

        } else {
            // Both branches send the same request with code 100, which onRequestPermissionsResult
            // handles; the rationale branch only shows a toast first.
            boolean flag = ActivityCompat.shouldShowRequestPermissionRationale(PluginMain.mActivity, permissions[0]);

            if (flag) {
                Toast.makeText(mUnityContext, "이 앱을 실행하려면 위치 접근 권한이 필요합니다.", Toast.LENGTH_LONG).show();

                ActivityCompat.requestPermissions(PluginMain.mActivity, permissions,
                        100);
            } else {
                ActivityCompat.requestPermissions(PluginMain.mActivity,
                        permissions, 100);
            }
        }
    }

    /**
     * Returns 0 when all are granted, below API 23, when context or permissions is null, or on an
     * exception. Returns -1 when a rationale should be shown, and -2 otherwise (first denial or
     * "don't ask again"). It stops at the first missing permission and requests the whole set for
     * the API level, not just that one.
     */
    public static int hasPermissions(Context context, String... permissions) {
        String[] permissionsToRequest;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
                for (String permission : permissions) {
                    if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                            Toast.makeText(mUnityContext, "\'Dont\u2019 ask again\' option is activated for Location/Storage Services. Please enable services in Settings to continue.", Toast.LENGTH_LONG).show();
                            if(Build.VERSION.SDK_INT >= 31)
                                permissionsToRequest = PERMISSIONS;
                            else
                                permissionsToRequest = PERMISSIONS_LEGACY;
                            ActivityCompat.requestPermissions(mActivity, permissionsToRequest, 100);
                            return -2;
                        } else {
                            Toast.makeText(mUnityContext, "This app requires that Location/Storage Services be enabled for Bluetooth Low Energy devices. Please enable services in Settings to continue.", Toast.LENGTH_LONG).show();
                            if(Build.VERSION.SDK_INT >= 31)
                                permissionsToRequest = PERMISSIONS;
                            else
                                permissionsToRequest = PERMISSIONS_LEGACY;

                            ActivityCompat.requestPermissions(mActivity, permissionsToRequest, 100);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode){
            case 100:
            {
                // Only the first result decides; later entries in grantResults are not read.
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
        if(activity==null){
            return;
        }
        is_running_on_unity = false;
        Log.i(TAG, " ");
        Log.i(TAG, " ");
        Log.i(TAG, " ");
        Log.i(TAG, msgStrt + String.format("%s", "API: startPlugin -> Loading... ") + "Release ID: 1.0.9.1" + msgFnsh);

        initateInstance();

        mActivity = activity;
        mUnityContext = activity.getApplicationContext();
        Instance.isWGTinstalled();
        Instance.isAngryBirdieInstalled();
        Instance.getBluetoothAdapterAndLeScanner();
        SendMsgToApp("<API_INFO>|1.0.9.1|</API_INFO>");
        Instance.startAgent();
    }

    // Called from the Unity Engine.
    public static void startPlugin()
    {
        // Default Unity receiver object and method for SendMsgToApp.
        startPlugin("SwingManager","onReceivedBluetoothMessage");
    }

    // Called from the Unity Engine.
    public static void startPlugin(String gameObjectName, String methodName)
    {
        Log.i(TAG, msgStrt + String.format("%s", "API: Plugin -> Loading... (simulation) ") + "Release ID: 1.0.9.1" + msgFnsh);

        if(Main._UPGRADE_ == true)
        {
            // The Main plugin starts only when the upgrade flag is on, it is not yet running, and
            // the API level is at least 23.
            if( Main.mInstance == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            { Main.startPlugin(); }
        }

        initateInstance();


        unityGameObject = gameObjectName;
        unityMessageObject = methodName;

        mUnityContext = UnityPlayer.currentActivity.getApplicationContext();
        mFirmwareUpdater = new FirmwareUpdater(mUnityContext);
        is_running_on_unity = true;

        mActivity = UnityPlayer.currentActivity;
        // The fragment is added under TAG so it receives permission results. The commit is
        // asynchronous, so onCreate runs later.
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(Instance, TAG).commit();


        SendMsgToApp("<API_INFO>|1.0.9.1|</API_INFO>");
        Instance.startAgent();

        startPlugin_BETA();
        // Swing analyzer logging is switched on at every Unity start.
        Instance.setDevMode(DEV_MODE.LOG_SA_LIB.getValue(),"SWING ANALYZER LOGGING ENABLED");
    }

    // Called from the Unity Engine.
    public static void startPlugin(String gameObjectName, String methodName, String additionalInfoInput)
    {
        // Stored before delegating and kept in a static until the next call replaces it.
        extraParamPlugin = additionalInfoInput;
        startPlugin(gameObjectName,methodName);
    }

}
