package com.lanvazo.golfinunityplugin;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.util.Log;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.unity3d.player.UnityPlayer;
import java.util.ArrayList;
import java.util.List;

public class PluginMain extends Fragment
{
    // tag for system log
    public static final String TAG = Constants.APP_TYPE + "_Plugin";
    /**
     * When this is non-null, frame logging and the test-state broadcast are turned on.
     */
    public static Context testActivityProxy = null;

    public static PluginMain Instance = null;

    public static FirmwareUpdater mFirmwareUpdater = null;
    public static GolfinAgent mGolfinAgent = null;
    public static M2MeSensorAgent mM2MeSensorAgent = null;
    public static Activity mActivity = null;

    public static String DEVICE_MODE = "Undefined";

    public static boolean isConnected_3Layer = false;

    public static boolean isCheckingDeviceState = false;
    public static String messageDeviceState = "";

    static String msgStrt = "********** ";
    static String msgFnsh = " **********";

    // RAW DATA listener
    public static int prevCollectedRawData = 0;
    public static int currCollectedRawData = 0;

    public static boolean isEnabledRawDataTimer = true;

    static List<byte[]> listByteRawAll = new ArrayList<>();
    static List<Byte> listByteRaw = new ArrayList<>();
    static List<PcktRawData> listPcktRaw = new ArrayList<>();

    public static CountDownTimer rawDataWaitTimer = new CountDownTimer(500, 500)
    {
        @Override
        public void onTick(long millisUntilFinished)
        {
            //Nop
        }

        @Override
        public void onFinish()
        {
            //Nop
        }
    };

    // DevMode
    public static int startFwUpdate = 0;
    public static Context mUnityContext;

    /**
     * Codes compared against devMode. Each firmware mode is paired with a _CHECK code one higher,
     * for example 0x14 and 0x15.
     */
    public enum DEV_MODE
    {
        FW_UPDATE_DEFAULT(0x14),
        FW_UPDATE_DEFAULT_CHECK(0x15),

        FW_UPDATE_BETA(0x16),
        FW_UPDATE_BETA_CHECK(0x17),

        FW_UPDATE_CUSTOM(0x18),
        FW_UPDATE_CUSTOM_CHECK(0x19),

        LOG_SA_LIB(0x5A);

        private final int value;

        DEV_MODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 0x00 matches no DEV_MODE value, so development logging is off until this is set.
     */
    public static int devMode = 0x00;

    public float[] logPcktDevMode()
    {
    	try 
    	{
            // Output only happens when devMode equals LOG_SA_LIB (0x5A). In every other mode this
            // returns null, so callers must handle null.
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

                // This flushes a log line after every 31 values, one per header column. For
                // example, i = 30 flushes values 0 to 30, and i = 61 flushes values 31 to 61.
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

    public double[] getShotFrameLog() 
    {
        // Like the other calls into the game, this leaves play mode before querying the analyzer.
        if(MessageHandler.isPlay)
        {
            MessageHandler.isPlay = false;
        }

        Log.i(TAG,"@>> getShotFrameLog()...");

        try 
        {
            Log.i(TAG,msgStrt+String.format("%-32s", "API: getFrameData")+msgFnsh);
            float[] packet = SwingAnalyzer.getShotFrameLog();

            // Values are widened to double for the caller. Any exception returns null instead of a
            // partial array.
            double[] temp = new double[packet.length];

            String strLogLine = "";
            for (int i = 0; i < packet.length; i++)
            {
                temp[i] = (double)packet[i];

                if (i == 0 && testActivityProxy != null)
                {
                    Log.i(TAG, String.format(", %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, ",
                            "Index", "F_rAcclX", "F_rAcclY", "F_rAcclZ", "F_fAcclX", "F_fAcclY", "F_fAcclZ", "F_rGyroX", "F_rGyroY", "F_rGyroZ", "F_fGyroX", "F_fGyroY", "F_fGyroZ"));
                }

                // Every 32 values form one frame, and each frame starts with its number, i / 32.
                // For example, i = 64 begins frame 2.
                if ((i % 32) == 0 && testActivityProxy != null)
                    strLogLine += String.format(", %8d", (int)(i/32));

                if (testActivityProxy != null)
                    strLogLine += String.format(", %8.4f", temp[i]);

                // The line buffer is reset every 32 values even when nothing is logged, so it
                // never grows while testActivityProxy is null.
                if (((i+1) % 32 == 0))
                {
                    if (testActivityProxy != null)
                        Log.i(TAG, strLogLine);

                    strLogLine = "";
                }
            }

            return temp;
        }
        catch (Exception e)
        { e.printStackTrace(); }

        return null;
    }
	
	public void disconnectDevice_new()
    {
    	reset_connection_new();
    }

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

        // The agent is told to exit before the connection is reset, and the connected flag is
        // cleared only afterwards.
        reset_connection();
        isConnected_3Layer = false;

        if (testActivityProxy != null)
        {
            Intent intentVal = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
            intentVal.putExtra("str_status", "DEVICE DISCONNECTED");
            // The broadcast goes through mUnityContext, so that must be set whenever
            // testActivityProxy is set.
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

        // The play request comes before isBlinkLED is set, and setSensorSwing runs last.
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
            float[] packet = SwingAnalyzer.getShotMotionMagnitude();

            double[] temp = new double[packet.length];
            for(int i=0;i<packet.length;i++){
            	temp[i] = (double)packet[i];
            }
        	        	
            return temp;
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
            float[] packet = SwingAnalyzer.getShotArcAngle();

            double[] temp = new double[packet.length];
            for(int i=0;i<packet.length;i++){
            	temp[i] = (double)packet[i];
            }
            return temp;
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
            float[] packet = SwingAnalyzer.getShotRotation();

            double[] temp = new double[packet.length];
            for(int i=0;i<packet.length;i++){
            	temp[i] = (double)packet[i];
            }
            return temp;
        }
        catch (Exception e)
        { e.printStackTrace(); }

        return null;
    }

    public static boolean isTutorMode = false;
    public void setPracticeMode(boolean tutorMode)
    {
        // The sensor is idled and then stopped before the mode flag changes, so the new mode
        // applies only to a stopped sensor.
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
        // BluetoothLeService.instance must exist before this is called; it is not checked here.
        return BluetoothLeService.instance.getDeviceAddress();
    }

    public void connectDeviceExtreme()
    {
        // Instance must be set before this is called.
        Instance.connectDeviceEx();
    }

    public void disconnectDeviceExtreme()
    {
        Instance.disconnectDeviceEx();
    }

    public void startExtreme()
    {
        // mM2MeSensorAgent is not null-checked here, so it must be created first.
        mM2MeSensorAgent.start();
    }

    public void stopExtreme()
    {
        mM2MeSensorAgent.stop();
    }

    /**
     * This waits 3 s for replies to collect in messageDeviceState, then reports one state. If the
     * text is non-empty but holds neither tag, no state is sent. The text is cleared afterwards
     * either way.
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
                // The battery reply is checked first, so it wins when both tags are present.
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
     * The rules here are the same as in deviceCheckTimer, so the two timers report states
     * identically.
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
     * Each step sleeps 100 ms on the calling thread before running, so the whole method blocks for
     * at least 300 ms. The steps sit in separate try blocks, so an interrupted sleep skips only
     * that step's work and the later steps still run. Nothing happens at all while
     * mFirmwareUpdater is null.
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

                // Ready or shot state is released and the raw buffers are emptied only if a round
                // was active, so packets from a cancelled shot are not carried into the update.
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

                // The updating flag is raised before processUpdateFirmware starts, so it is
                // already set for anything that checks it during the update.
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

    String app_Production_AngryBirdie = "com.PhiNetworks.com.AngryBirdie"; // for production
    String app_Dev = "com.wgt.android.golf.dev"; //for dev
    String app_Qa = "com.wgt.android.golf.qa"; //for qa
    String app_Production = "com.wgt.android.golf"; // for production
    String app_Lanvazo_Dev = "com.wgt.android.golf.devphigolf"; //for dev lanvazo
    String app_Lanvazo_QA = "com.wgt.android.golf.qaphigolf"; // for qa lanvazo
    ArrayList<String> wgtIDs = new ArrayList<String>();
    ArrayList<String> angryBirdieIDs = new ArrayList<String>();

    public int checkPermissions()
    {
        return 0;
    }

    /**
     * wgtIDs is not cleared here; each call appends every package found. sendUserData empties the
     * list after launching.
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
     * Returns 1 when the package is installed and 0 otherwise. The null checks only log, so
     * mActivity must be set before this is called.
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
            // getPackageInfo throws NameNotFoundException for a package that is not installed.
            // That is caught below and turned into 0.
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

    public int checkAngryBirdiePackage(String pkg)
    {
        try
        {
            Log.d(TAG,"@>> checkAngryBirdiePackage Step_01");
            android.content.pm.PackageInfo packageInfo;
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
        catch(android.content.pm.PackageManager.NameNotFoundException e)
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
                // getLaunchIntentForPackage returns null for a package with no launch activity.
                // putExtra then throws, and the catch below handles it.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(wgtIDs.get(i));
                // String concatenation turns a null uid into the text "null" rather than leaving
                // the extra out.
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
     * This follows the same rules as sendUserData, but for angryBirdieIDs.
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
            // Both counters are already 0 at this point, so after this block prev and curr both
            // end at 0.
            prevCollectedRawData = currCollectedRawData;
            currCollectedRawData = 0;
        }

        isEnabledRawDataTimer = true;

        // Cancelling before start makes the 500 ms countdown restart from full when it is already
        // running.
        rawDataWaitTimer.cancel();
        rawDataWaitTimer.start();
    }
}
