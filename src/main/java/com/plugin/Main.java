/*
 * Acts as the Unity-facing front end of a BLE plugin built around one shared instance, mInstance.
 * initInstance creates that instance, a NativeLib bound to the first device's name, and a
 * broadcast receiver. It then hands the application context to the native side, starts the native
 * plugin and starts a BLeControl agent. The public command methods forward to native calls through
 * mInstance and return a status string. The receiver routes three kinds of actions: app status
 * updates the first device's connection state, device commands go to BLeControl.sendCommand, and
 * BLE messages set UUIDs or trigger connect or disconnect. initInstance has to run before anything
 * else, because every other method goes through mInstance and its fields.
 */
package com.plugin;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.bellavia.BLeControl;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Created directly with new in initInstance; instance methods act on the static mInstance rather
 * than on this.
 */
public class Main  extends Fragment {
    /**
     * Passed to Shared._func_ so each log line starts with the class and calling method name.
     */
    public static final String CLS = "Main";
    public static final String TAG = "(API)"+"_JAVA";
    /**
     * Set once by initInstance and then reused; instance methods dereference it, so calling them
     * first raises an exception that their catch blocks log.
     */
    public static Main mInstance;

    /**
     * These three actions are the only ones onReceive acts on, one branch each.
     */
    public static final String MSG_TYPE_SEND2APP = "SEND_TO_APP";
    public static final String MSG_TYPE_SEND2BLe = "SEND_TO_BLe";
    public static final String MSG_TYPE_SEND2DEV = "SEND_TO_DEV";

    public static boolean _UPGRADE_;

    /**
     * Created once in initInstance; the receiver uses it to send commands and to connect or
     * disconnect device 0.
     */
    public BLeControl mBLeControl = null;

    public NativeLib mNativeLib = null;

    /**
     * Non-null once setBcstReceiver has run, which keeps initInstance from registering a second
     * receiver.
     */
    private BroadcastReceiver mBcstReceiver = null;

    public final static int LEN_Max_ByteList = 256;
    public List< byte [] > list_RawDataBuff = null;

    public Main() {

    }

/*--------------------------------------------------------------------------------*/
    public static Main startPlugin() {
        // initInstance catches and logs its own exceptions, so this returns mInstance even when
        // initialization stopped partway.
        try {
            initInstance();
            return mInstance;

        } catch (Exception e) {
            Log.e(TAG, Shared._func_(CLS) + "ERROR TO INITIALIZE PLUGIN!");
        }
        return null;
    }

    /**
     * Each object is created only when its field is null, so repeated calls reuse them; the native
     * startPlugin, getLibraryVersion and getUUIDBLeString calls are not guarded and run on every
     * call.
     */
    public static void initInstance() {

        try {
            if (mInstance == null) {
                mInstance = new Main();
            }

            if (mInstance.list_RawDataBuff == null) {
                mInstance.list_RawDataBuff = new ArrayList< byte[]>();
            }

            if (mInstance.mNativeLib == null) {
                // The NativeLib is bound to index 0 and the name of the first SharedData device
                // entry; an empty array throws here and the outer catch logs it.
                mInstance.mNativeLib = new NativeLib(0, SharedData.bLeDeviceInfo[0].name);
            }

            // Put Context to the Native Library //
            if (UnityPlayer.currentActivity.getApplicationContext() == null) {
                // Returning here skips receiver registration, native start-up and BLeControl
                // creation; a later call retries them, since each step is guarded only by a null
                // check.
                Log.e(TAG, Shared._func_(CLS) + "Activity context NULL ERROR!");
                return;
            }else{
                Log.v(TAG, Shared._func_(CLS) + "Activity context Okay.");
            }

            // The receiver is registered before the native plugin is started below.
            if (mInstance.mBcstReceiver == null) {
                mInstance.setBcstReceiver();
            }

            // context is static on NativeLib, so this sets it for every NativeLib; evntBcst2App
            // and evntBcst2Dev send nothing while it is null.
            mInstance.mNativeLib.context = UnityPlayer.currentActivity.getApplicationContext();
            mInstance.mNativeLib.startPlugin("testParam1", "testParam2", "testParam3");
            mInstance.mNativeLib.getLibraryVersion();
            mInstance.mNativeLib.getUUIDBLeString();


            // Debug flags are set only on the first successful pass, just before BLeControl is
            // created.
            if (mInstance.mBLeControl == null) {
                SharedData.setDebugPlugin(true); // *** DEBUG SETTING *** //
                SharedData.setDebugAgent(true);   // *** DEBUG SETTING *** //

                mInstance.mBLeControl = BLeControl.initInstance(UnityPlayer.currentActivity  );
                // startAgent is given the same BLeControl it is called on.
                mInstance.mBLeControl.startAgent(mInstance.mBLeControl);
            }
        } catch (Exception e) {
            // Only a fixed marker is logged; the exception message is dropped.
            Log.e(TAG, Shared._func_(CLS) + " A" );
        }
    }


     /**
      * Returns "@>> cmdConnectBLe(...)" normally, or the "ERROR!" variant if the call throws;
      * cmdConnectBLe also catches and logs exceptions from the native call itself.
      */
     public String connectDevice() {
        String tagFunc = "cmdConnectBLe(...)";
        String strRetVal = "@>> " + tagFunc;
        String strError = "@>> ERROR! " + tagFunc;

        try {
            cmdConnectBLe();
        } catch (Exception e) {
            Log.e(TAG, Shared._func_(CLS) + e.getMessage());
            return strError;
        }
        return strRetVal;
    }



    /**
     * Same pattern as connectDevice, wrapping cmdDisconnectBLe.
     */
    public String disconnectDevice() {

        String tagFunc = "cmdDisconnectBLe(...)";
        String strRetVal = "@>> " + tagFunc;
        String strError = "@>> ERROR! " + tagFunc;

        try {
            cmdDisconnectBLe();
        } catch (Exception e) {
            Log.e(TAG, Shared._func_(CLS) + e.getMessage());
            return strError;
        }
        return strRetVal;
    }

    /**
     * Same pattern, wrapping cmdStop; the returned text comes from tagFunc as written.
     */
    public String stopPlay() {
        String tagFunc = "disconnectDevice(...)";
        String strRetVal = "@>> " + tagFunc;
        String strError = "@>> ERROR! " + tagFunc;

        try {
            cmdStop();
        } catch (Exception e) {
            Log.e(TAG, Shared._func_(CLS) + e.getMessage());
            return strError;
        }
        return strRetVal;
    }

    public String getOrientation() {
        String tagFunc = "cmdOrientation(...)";
        String strRetVal = "@>> " + tagFunc;
        String strError = "@>> ERROR! " + tagFunc;

        try {
            cmdOrientation();
        } catch (Exception e) {
            Log.e(TAG, Shared._func_(CLS) + e.getMessage());
            return strError;
        }
        return strRetVal;
    }

    /**
     * strParam is passed through unchanged to the native cmdStartPlay.
     */
    public String startPlay(String strParam) {
        String tagFunc = "cmdStartPlay(...)";
        String strRetVal = "@>> " + tagFunc;
        String strError = "@>> ERROR! " + tagFunc;

        try {
            cmdStartPlay(strParam);
        } catch (Exception e) {
            Log.e(TAG, Shared._func_(CLS) + e.getMessage());
            return strError;
        }
        return strRetVal;
    }

    /**
     * Calls the native method directly, without a cmd wrapper, so a native-side exception reaches
     * this catch and yields the error string.
     */
    public String getDeviceinfo(){
        String msg = "@>> getDeviceinfo(...)";
        String msgErr = "@>> ERROR! getDeviceinfo(...)";
        try{
            mInstance.mNativeLib.getDeviceInfo();
        }catch(Exception e){
            Log.e(TAG, Shared._func_(CLS) + e.getMessage());
            return msgErr;
        }
        return msg;
    }

    public String getBatteryLevel(){
        String msg = "@>> getBatteryLevel(...)";
        String msgErr = "@>> ERROR! getBatteryLevel(...)";
        try{
            mInstance.mNativeLib.getBatteryLevel();
        }catch(Exception e){
            Log.e(TAG, Shared._func_(CLS) + e.getMessage());
            return msgErr;
        }

        return msg;
    }

    /**
     * The returned strings are the same literals as in getBatteryLevel.
     */
    public String wakeupDevice(){
        String msg = "@>> getBatteryLevel(...)";
        String msgErr = "@>> ERROR! getBatteryLevel(...)";
        try{
            mInstance.mNativeLib.wakeupDevice();
        }catch(Exception e){
            Log.e(TAG, Shared._func_(CLS) + e.getMessage());
            return msgErr;
        }

        return msg;
    }


    /**
     * Calls go through mInstance.mNativeLib, not this, so they work on whichever instance
     * initInstance stored.
     */
    public void cmdConnectBLe() {
        try {
            mInstance.mNativeLib.cmdConnectBLe();

        } catch (Exception e) {
            Log.e(TAG, Shared._func_(CLS) + e.getMessage());
        }
    }


    public void cmdDisconnectBLe() {
        try {
            mInstance.mNativeLib.cmdDisconnectBLe();

        } catch (Exception e) {
            Log.e(TAG, Shared._func_(CLS) + e.getMessage());
        }
    }


    public void cmdStop() {
        try {
            // Call to Native Library Instance: mNativeLib.cmdStop() //
            mInstance.mNativeLib.cmdStop();

        } catch (Exception e) {
            Log.e(TAG, Shared._func_(CLS) + e.getMessage());
        }
    }


    public void cmdOrientation() {
        try {

            // Call to Native Library Instance: mNativeLib.cmdOrientation() //
            mInstance.mNativeLib.cmdOrientation();

        } catch (Exception e) {
            Log.e(TAG, Shared._func_(CLS) + e.getMessage());
        }
    }


    public void cmdStartPlay(String strParam) {
        try {
            // Call to Native Library Instance: mNativeLib.cmdStartPlay([strParam]) //
            mInstance.mNativeLib.cmdStartPlay(strParam);

        } catch (Exception e) {
            Log.e(TAG, Shared._func_(CLS) + e.getMessage());
        }
    }



/*--------------------------------------------------------------------------------*/
    private void handleConnect(String[] fields) {

        try{
            mInstance.mBLeControl.connectBLeDevice(SharedData.bLeDeviceInfo[0].indx);

        }catch(Exception e){
            Log.e(TAG, Shared._func_(CLS) + "B123 " + e.getMessage());
        }
    }


    private void handleDisconnect(String[] fields) {

        try{

            mInstance.mBLeControl.disconnectBLeDevice(SharedData.bLeDeviceInfo[0].indx);

        }catch(Exception e){
            Log.e(TAG, Shared._func_(CLS) + "B123 " + e.getMessage());
        }
    }

    /**
     * clone gives the native call its own copy of the array; a null dataBuff throws and is logged.
     */
    public void loadRawData(byte[] dataBuff, int dataBuffLen){

        try {

            mInstance.mNativeLib.loadRawData(dataBuff.clone(), dataBuffLen);

        } catch (Exception e) {
            Log.e(TAG, Shared._func_(CLS) + e.getMessage());
        }
    }


    /**
     * Converts both enums to their integer codes before the native call; a null enum throws inside
     * the try and is logged.
     */
    public void evntBcst2Lib (EventType evnType, EventID eventID, String eventTag, String eventMsg) {
        try {

            if (mInstance.mNativeLib == null) {
                Log.e(TAG, Shared._func_(CLS) + " ERROR !!! (mInstance.obj__NativeLib__ == null) ");
                return;
            }

            mInstance.mNativeLib.evntBcst2Lib (evnType.getValue(), eventID.getValue(), eventTag, eventMsg);
            
        } catch (Exception e) {

            Log.e(TAG, Shared._func_(CLS) + "B123 " + e.getMessage());
        }
    }



//***************************************************************************************************************//
//******  BROADCAST RECEIVER  ******//

    private void setBcstReceiver() {

        try {
            // The filter gets the three fixed actions plus ten per-device actions for each entry
            // in SharedBLe.bLeDeviceArray.
            Log.v(TAG, Shared._func_(CLS) +"Registering broadcast receiver for  Native Lib..." );

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(MSG_TYPE_SEND2APP);
            intentFilter.addAction(MSG_TYPE_SEND2DEV);
            intentFilter.addAction(MSG_TYPE_SEND2BLe);

            // The per-device action names come from SharedData.getIntentStr; onReceive compares
            // only against the three fixed actions, so these intents match none of its branches.
            for (SharedBLe.BLeDeviceClass bLeDevInfo : SharedBLe.bLeDeviceArray) {

                intentFilter.addAction(SharedData.getIntentStr(bLeDevInfo.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN_____SCANNING));
                intentFilter.addAction(SharedData.getIntentStr(bLeDevInfo.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN__IN_SCANNING));
                intentFilter.addAction(SharedData.getIntentStr(bLeDevInfo.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN________FOUND));
                intentFilter.addAction(SharedData.getIntentStr(bLeDevInfo.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN____NOT_FOUND));
                intentFilter.addAction(SharedData.getIntentStr(bLeDevInfo.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN___CONNECTING));
                intentFilter.addAction(SharedData.getIntentStr(bLeDevInfo.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN____CONNECTED));
                intentFilter.addAction(SharedData.getIntentStr(bLeDevInfo.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN_IN_CONNECTED));
                intentFilter.addAction(SharedData.getIntentStr(bLeDevInfo.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN_DISCONNECTED));
                intentFilter.addAction(SharedData.getIntentStr(bLeDevInfo.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN___DISCOVERED));
                intentFilter.addAction(SharedData.getIntentStr(bLeDevInfo.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN_________DATA));
            }

            // The assignment inside the argument stores the receiver before registration, so the
            // field is non-null even if registerReceiver fails and logs.
            registerReceiver(
                mBcstReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        // Appended to every log line from this receiver, e.g. " (SEND_TO_APP -
                        // 1700000000000)".
                        String currentTime = " (" + intent.getAction() + " - " + System.currentTimeMillis() + ")";
                        String intentAction = intent.getAction();
                        String intentContent = intent.getStringExtra("Content");

                        if (intentAction.equals(MSG_TYPE_SEND2APP)) {
                            Log.v(TAG, Shared._func_(CLS) + intentContent + currentTime);

                            // The split is on a literal '|', e.g. "<BTST>|DEV_DISCONNECTED" gives
                            // two fields; field 1 is read only when field 0 contains "<BTST>",
                            // because && stops early.
                            String[] strArr_SplitStr = intentContent.split("\\|");

                            if ((strArr_SplitStr[0].contains("<BTST>")) && (strArr_SplitStr[1].contains("_DISCONNECTED"))) {
                                // Only the first device entry is marked disconnected, whatever
                                // device the message names.
                                SharedBLe.bLeDeviceArray[0].bLeDeviceState = SharedData.BLeState.ENUM_STATE_Disconnected;
                                SharedBLe.bLeDeviceArray[0].isBLeConnected = false;
                            }
                        }

                        else if (intentAction.equals(MSG_TYPE_SEND2DEV)) { // SEND DATA-PACKET COMMAND TO THE BLe-DEVICE // ..

                            // Reads the extras that NativeLib.evntBcst2Dev puts; Length defaults
                            // to 0 when missing.
                            byte[] command = intent.getByteArrayExtra("Command");
                            int cmdlen = intent.getIntExtra("Length", 0);
                            String log = "";

                            // Builds a bracketed hex dump, e.g. bytes 01 A2 0F with length 3 give
                            // " [01 A2 0F] "; length 1 gives " [01" without a closing bracket;
                            // length 0 gives an empty string.
                            for (int i = 0; i < cmdlen; i++) {
                                if ( i == 0 ) {
                                    log += String.format(" [%02X", command[i]);
                                }
                                else if ( i == (cmdlen-1) ) {
                                    log += String.format(" %02X] ", command[i]);
                                }
                                else {
                                    log += String.format(" %02X", command[i]);
                                }
                            }

                            Log.v(TAG, Shared._func_(CLS) + intentContent + log + currentTime);
                            // The whole array goes to device 0; cmdlen only limits what is logged.
                            mInstance.mBLeControl.sendCommand(0, command);

                        }
                        else if (intentAction.equals(MSG_TYPE_SEND2BLe)) {

                            String[] strArr_Split = intentContent.split("\\|");
                            Log.v(TAG, Shared._func_(CLS) + intentContent + currentTime );

                            // "<UUID>" messages carry a key in field 1 and a value in field 2;
                            // "<CMD>" messages carry the command name in field 1.
                            if (strArr_Split[0].contains("<UUID>")) {
                                updateUUID(strArr_Split);
                            }
                            else if (strArr_Split[0].contains("<CMD>")) {

                                // UNDEFINED is matched with contains, whereas CONNECT and
                                // DISCONNECT must match field 1 exactly.
                                if (strArr_Split[1].contains("UNDEFINED")) {
                                    Log.v(TAG, Shared._func_(CLS) + intentContent + currentTime + "!!!!");
                                }

                                else if (strArr_Split[1].equals("CONNECT")) {
                                    handleConnect(strArr_Split);
                                }

                                else if (strArr_Split[1].equals("DISCONNECT")) {
                                    handleDisconnect(strArr_Split);

                                }
                            }

                        }
                    }
            }, intentFilter);


        } catch (Exception e) {
            Log.e(TAG, Shared._func_(CLS) + "B123 " + e.getMessage());
        }

    }


    /**
     * Registers on the application context, so the receiver is not tied to the activity's
     * lifetime.
     */
    private void registerReceiver(BroadcastReceiver 	bReceiver, IntentFilter intentFilter) {

            try {
                Context appContext = UnityPlayer.currentActivity.getApplicationContext();
                // From API 33 (TIRAMISU) the receiver is registered as not exported, so only
                // broadcasts from this app reach it; older versions use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appContext.registerReceiver(bReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    appContext.registerReceiver(bReceiver, intentFilter);
                }
            } catch (Exception e) {
                Log.e(TAG, Shared._func_(CLS) + "B123 " + e.getMessage());
            }
    }

    /**
     * Field 1 is tested with contains in the order shown and the first match stores field 2, e.g.
     * "<UUID>|GENERIC_SERVICE_UUID|abcd" sets UUID__GenService to "abcd"; fewer than three fields
     * throws and is logged here.
     */
    private void updateUUID(String[] strUUID) {
        
            try {
                if (strUUID[1].contains("ADVERTISED_SERVICE_UUID")) {
                    SharedData.bLeDeviceInfo[0].UUID__AdvService = strUUID[2];
                }

                else if (strUUID[1].contains("GENERIC_SERVICE_UUID")) {
                    SharedData.bLeDeviceInfo[0].UUID__GenService = strUUID[2];
                }

                else if (strUUID[1].contains("CHARACTERISTIC_UUID_SERVER_TX_DATA")) {
                    SharedData.bLeDeviceInfo[0].ChrUUID_ServerTX = strUUID[2];
                }

                else if (strUUID[1].contains("CHARACTERISTIC_UUID_SERVER_RX_DATA")) {
                    SharedData.bLeDeviceInfo[0].ChrUUID_ServerRX = strUUID[2];
                }

                else if (strUUID[1].contains("CHARACTERISTIC_UUID_FLOW_CONTROL")) {
                    SharedData.bLeDeviceInfo[0].ChrUUID_FlowCtrl = strUUID[2];
                }

            } catch (Exception e) {
                Log.e(TAG, Shared._func_(CLS) + "B123 " + e.getMessage());
            }

    }

}
