/*
 * Manages the Bluetooth LE device slots kept in the static SharedBLe and SharedData tables.
 * initInstance binds an Activity. startAgent then resets slot 0, creates its BLeDevice and
 * NativeLib objects, and registers one broadcast receiver for every slot's intent actions.
 * connectBLeDevice and disconnectBLeDevice check the shared scanning and connected flags before
 * driving BLeDevice, and the cmd methods send fixed command byte arrays through sendCommand, which
 * refuses any slot not flagged connected. Incoming broadcasts update each slot's state and flags,
 * forward events to Main when Main._UPGRADE_ is true, and send status strings to PluginMain, while
 * data broadcasts hand raw bytes on. startAgent must run before connectBLeDevice, because it
 * creates mBLeLocation and the device objects that method uses.
 */
package com.bellavia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;

import com.lanvazo.golfinunityplugin.PluginMain;
import com.plugin.EventID;
import com.plugin.EventType;
import com.plugin.Main;
import com.plugin.NativeLib;
import com.plugin.Shared;
import com.plugin.SharedBLe;
import com.plugin.SharedData;

import java.util.List;

public class BLeControl {
    public static final String CLS = "BLeControl";
    public static final String TAG = "(API)_JAVA";

    /**
     * Self-reference set by initInstance and overwritten with the argument of startAgent; the
     * shown code reads it only for logging.
     */
    private BLeControl mInstance = null;
    private PackageManager mPackageMngr = null;
    private Activity mActivity = null;
    private Context mContext = null;

    /**
     * Created lazily in startAgent and used by connectBLeDevice for the Bluetooth/location state
     * and permission checks; it stays null until startAgent has run.
     */
    private BLeLocation mBLeLocation = null;
    /**
     * Battery polling timer, created and started on each CONNECTED broadcast and cancelled on
     * DISCONNECTED.
     */
    private CountDownTimer cdTimer = null;

    // Constructor -------------------------------------------------------------------------------- Start
    public static BLeControl initInstance(Activity activity) {
        // Builds the object and binds it to the Activity, turning any exception into a null
        // return. For example, a null activity makes setActivity throw on getApplicationContext(),
        // which is logged and yields null, so callers must test the result.
        BLeControl instance = null;
        try {
            Log.v(TAG, Shared._func_(CLS) + "Initiating BLe control instance...");
            instance = new BLeControl();
            instance.setActivity(activity);
            instance.mInstance = instance;

            if (SharedData.debugAgent == true) {
                Log.v(TAG, Shared._func_(CLS) + "Initiated Agent instance. (" + instance.mInstance.toString() + ")") ;
            }
        } catch (Exception e) {
            Log.e(TAG, Shared._func_(CLS) + e.getMessage()) ;
            return null;
        }
        return instance;
    }
    // Constructor -------------------------------------------------------------------------------- End

    // start agent SERVICE ------------------------------------------------------------------------ Start
    public void startAgent(BLeControl initAgent) {
        try {
            // The check only decides what is logged; the setup below runs either way.
            if (checkActivity() != 0) {
                Log.e(TAG, Shared._func_(CLS) + "ERROR!");
            } else {
                if (SharedData.debugPlugin == true) {
                    Log.v(TAG, Shared._func_(CLS) + "OK. mActivity   : " + getActivity().toString());
                    Log.v(TAG, Shared._func_(CLS) + "OK. mContext    : " + getContext().toString());
                    Log.v(TAG, Shared._func_(CLS) + "OK. mPackageMngr: " + getPackageManager().toString());
                }
            }

            // Replaces the self-reference made by initInstance with the caller's object.
            mInstance = initAgent;
            // An existing BLeLocation is reused, so repeated startAgent calls keep the first one.
            if (mBLeLocation == null) {
                mBLeLocation = BLeLocation.initInstance(mActivity);
            }

            Log.e(TAG, SharedData.__func__() + "startAgent -------------------------------------- 1");
            // The bound of 1 limits this setup to slot 0, even if the tables hold more entries.
            for (int bLeDeviceCntr = 0; bLeDeviceCntr < 1; bLeDeviceCntr++) {
                // An existing BLeDevice is reused and one is created only for an empty slot, so a
                // second startAgent keeps the same device object but still resets its shared
                // fields below.
                if (SharedBLe.bLeDeviceArray[bLeDeviceCntr].bLeDeviceObj == null) {
                    SharedBLe.bLeDeviceArray[bLeDeviceCntr].bLeDeviceObj = new BLeDevice(SharedData.bLeDeviceInfo[bLeDeviceCntr].indx, SharedData.bLeDeviceInfo[bLeDeviceCntr].name);
                }

                // Resets the slot to idle, not scanning and not connected, with empty firmware and
                // address strings. The name copied here is what setBroadcastReceiver later uses to
                // build the intent actions.
                SharedBLe.bLeDeviceArray[bLeDeviceCntr].bLeDeviceName   = SharedData.bLeDeviceInfo[bLeDeviceCntr].name;
                SharedBLe.bLeDeviceArray[bLeDeviceCntr].bLeDeviceState  = SharedData.BLeState.ENUM_STATE_Idle;
                SharedBLe.bLeDeviceArray[bLeDeviceCntr].isBLeScanning   = false;
                SharedBLe.bLeDeviceArray[bLeDeviceCntr].isBLeConnected  = false;
                SharedBLe.bLeDeviceArray[bLeDeviceCntr].bLeFwVersion    = "";
                SharedBLe.bLeDeviceArray[bLeDeviceCntr].bLeMacAddress   = "";

                // initInstance runs on every startAgent call, also for a reused device object, and
                // receives the Activity, the object itself and its name.
                SharedBLe.bLeDeviceArray[bLeDeviceCntr].bLeDeviceObj.initInstance(mActivity,
                        SharedBLe.bLeDeviceArray[bLeDeviceCntr].bLeDeviceObj,
                        SharedData.bLeDeviceInfo[bLeDeviceCntr].name);

                if (SharedBLe.bLeDeviceArray[bLeDeviceCntr].nativeLibObj == null) {
                    SharedBLe.bLeDeviceArray[bLeDeviceCntr].nativeLibObj = new NativeLib(bLeDeviceCntr, SharedData.bLeDeviceInfo[bLeDeviceCntr].name);
                }
                // Name and index are written each time, so a reused NativeLib follows the current
                // bLeDeviceInfo entry. The constructor gets the loop counter, while BLe_DeviceIndx
                // takes the info entry's indx.
                SharedBLe.bLeDeviceArray[bLeDeviceCntr].nativeLibObj.BLe_DeviceName = SharedData.bLeDeviceInfo[bLeDeviceCntr].name;
                SharedBLe.bLeDeviceArray[bLeDeviceCntr].nativeLibObj.BLe_DeviceIndx = SharedData.bLeDeviceInfo[bLeDeviceCntr].indx;
            }

            Log.e(TAG, SharedData.__func__() + "startAgent -------------------------------------- 2");

            // Registered last, because the intent actions are built from the slot names set in the
            // loop above; each call registers one more receiver.
            setBroadcastReceiver();

        } catch (Exception e) {
            Log.e(TAG, Shared._func_(CLS) + e.getMessage());
        }
    }
    // start agent SERVICE ------------------------------------------------------------------------ End

    // BLe Scan and Connect ----------------------------------------------------------------------- Start
    public void clearDeviceInfo(String devName) {
        // Finds the slot by name through SharedBLe.getArrayDeviceIndx and resets it like the index
        // overload below: the device object is created if missing, the state goes to Idle, both
        // flags to false, and firmware and address to empty strings.
        int deviceIndx = SharedBLe.getArrayDeviceIndx(devName);

        if (SharedBLe.bLeDeviceArray[deviceIndx].bLeDeviceObj == null) {
            SharedBLe.bLeDeviceArray[deviceIndx].bLeDeviceObj = new BLeDevice(SharedData.bLeDeviceInfo[deviceIndx].indx, SharedData.bLeDeviceInfo[deviceIndx].name);
        }

        SharedBLe.bLeDeviceArray[deviceIndx].bLeDeviceName  = SharedData.bLeDeviceInfo[deviceIndx].name;
        SharedBLe.bLeDeviceArray[deviceIndx].bLeDeviceState = SharedData.BLeState.ENUM_STATE_Idle;
        SharedBLe.bLeDeviceArray[deviceIndx].isBLeScanning  = false;
        SharedBLe.bLeDeviceArray[deviceIndx].isBLeConnected = false;
        SharedBLe.bLeDeviceArray[deviceIndx].bLeFwVersion   = "";
        SharedBLe.bLeDeviceArray[deviceIndx].bLeMacAddress  = "";
    }

    /**
     * Index form of the reset, used when a firmware or address command fails. The index must be
     * valid in both SharedBLe.bLeDeviceArray and SharedData.bLeDeviceInfo, since both arrays are
     * read with it.
     */
    public void clearDeviceInfo(int deviceIndx) {
        // A missing device object is created, so callers that later dereference bLeDeviceObj still
        // find one after the reset.
        if (SharedBLe.bLeDeviceArray[deviceIndx].bLeDeviceObj == null) {
            SharedBLe.bLeDeviceArray[deviceIndx].bLeDeviceObj = new BLeDevice(SharedData.bLeDeviceInfo[deviceIndx].indx, SharedData.bLeDeviceInfo[deviceIndx].name);
        }

        SharedBLe.bLeDeviceArray[deviceIndx].bLeDeviceName  = SharedData.bLeDeviceInfo[deviceIndx].name;
        SharedBLe.bLeDeviceArray[deviceIndx].bLeDeviceState = SharedData.BLeState.ENUM_STATE_Idle;
        SharedBLe.bLeDeviceArray[deviceIndx].isBLeScanning  = false;
        SharedBLe.bLeDeviceArray[deviceIndx].isBLeConnected = false;
        SharedBLe.bLeDeviceArray[deviceIndx].bLeFwVersion   = "";
        SharedBLe.bLeDeviceArray[deviceIndx].bLeMacAddress  = "";
    }

    public void connectBLeDevice(int bLeDeviceCntr) {
        // The guards run in a fixed order: this slot scanning, any slot scanning, this slot
        // already connected, then missing Android references. Each one warns or returns before
        // anything is started.
        if (isBLeScanning(bLeDeviceCntr)) {
            SharedData.warningMessage(mContext, bLeDeviceCntr, "WARNING! Scanning BLe device in process. Please wait.");
            return;
        }

        // isBLeScanning() checks only slot 0, and the loop below finds that slot so the warning
        // can name it.
        if (isBLeScanning() == true) {
            for (int devcounter = 0; devcounter < 1; devcounter++) {
                if (SharedBLe.bLeDeviceArray[devcounter].isBLeScanning) {
                    SharedData.warningMessage(mContext, getDeviceName(devcounter), "WARNING! Scanning BLe device in process. Please wait.");
                    break;
                }
            }
            return;
        }

        if (isBLeConnected(bLeDeviceCntr) == true) {
            SharedData.warningMessage(mContext, bLeDeviceCntr, "WARNING! BLe device already connected. Please disconnect first.");
            return;
        }

        // checkActivity has already logged which of Activity, Context and package manager is null.
        if (checkActivity() == -1) {
            return;
        }

        // mBLeLocation is used without a null check, so startAgent must have created it. Any
        // result other than -1 lets the connection go ahead; -1 leads to the "not enabled" error
        // below.
        if (mBLeLocation.checkDeviceState(bLeDeviceCntr) != -1) {
            if (SharedData.debugPlugin == true) {
                SharedData.debugMessage(TAG, bLeDeviceCntr, "OK. Device BLe & Location service enabled.");
            }

            if (SharedData.debugPlugin == true) {
                SharedData.debugMessage(TAG, bLeDeviceCntr, "BLeDevice.start(...) RUNNING...");
            }

            // The permission request is issued before checkAppPermissions is read, and a -1 from
            // that check stops the connection with an error.
            mBLeLocation.askPermission();

            if (mBLeLocation.checkAppPermissions() == -1) {
                SharedData.errorMessage(mContext, bLeDeviceCntr, "ERROR! Permission for application is denied.", true);
            } else {
                // Start to scan the Target BLe device
                setBLeState(bLeDeviceCntr, SharedData.BLeState.ENUM_STATE_Idle);
                // The slot is set to Idle just before BLeDevice.start(). In this class the slot's
                // state then changes only through the broadcast handlers and clearDeviceInfo.
                SharedBLe.bLeDeviceArray[bLeDeviceCntr].bLeDeviceObj.start();
            }
        } else {
            SharedData.errorMessage(mContext, bLeDeviceCntr, "ERROR! Device BLe or Location not enabled.", true);
        }
    }

    public void disconnectBLeDevice(int bLeDeviceCntr) {
        // The stop-motion command goes first. Since sendCommand returns -1 for a slot not flagged
        // connected, a disconnected slot returns here without BLeDevice.disconnect() being called.
        if (cmdBLeStopMotion(bLeDeviceCntr) != 0) {
            return;
        }

        // The pause of 500 passed to SharedData.delayProcess separates the stop command from the
        // disconnect, and the connected flag is checked again afterwards before disconnect() is
        // called.
        SharedData.delayProcess(500);
        if (isBLeConnected(bLeDeviceCntr) == true) {
            SharedBLe.bLeDeviceArray[bLeDeviceCntr].bLeDeviceObj.disconnect();
        } else {
            SharedData.errorMessage(mContext, bLeDeviceCntr, "-", true);
        }

        return;
    }

    public PackageManager getPackageManager() {
        return mPackageMngr;
    }
    public Context getContext() { return mContext; }
    // BLe Scan and Connect ----------------------------------------------------------------------- End

    // COMMAND PART ------------------------------------------------------------------------------- Start
    // HIGH level functions ----------------------------------------------------------------------- Start
    public int cmdBLeWakeUp(int bLeDeviceCntr) {
        // Each high-level command returns sendCommand's code: 0 once the bytes are passed to the
        // device object, -1 when the slot is not flagged connected.
        return sendCommand(bLeDeviceCntr, SharedData.cmd______Wake_Up);
    }

    public int cmdBLePowerOff(int bLeDeviceCntr) {
        // Motion is stopped first, and the power-off command is sent only if that succeeded, after
        // the same pause of 500 used by disconnectBLeDevice.
        if (cmdBLeStopMotion(bLeDeviceCntr) != 0) {
            return -1;
        }

        SharedData.delayProcess(500);
        return sendCommand(bLeDeviceCntr, SharedData.cmd____Power_Off);
    }

    public int cmdBLeBattery(int bLeDeviceCntr) {
        return sendCommand(bLeDeviceCntr, SharedData.cmd__Battery_Lvl);
    }

    public int cmdBLeStartMotion(int bLeDeviceCntr) {
        return sendCommand(bLeDeviceCntr, SharedData.cmd___Start_Snsr);
    }

    public int cmdBLeStopMotion(int bLeDeviceCntr) {
        return sendCommand(bLeDeviceCntr, SharedData.cmd____Stop_Snsr);
    }

    public int cmdBLeFwVersion(int bLeDeviceCntr) {
        int errorCode;

        // A failed send resets the whole slot through clearDeviceInfo, so the state becomes Idle
        // and the connected flag false. Later commands on this slot then return -1 until a
        // CONNECTED broadcast sets the flag again.
        errorCode = sendCommand(bLeDeviceCntr, SharedData.cmd___Fw_Version);
        if (errorCode != 0) {
            clearDeviceInfo(bLeDeviceCntr);
        }

        return errorCode;
    }

    public int cmdBLeMacAddress(int bLeDeviceCntr) {
        int errorCode;

        // Same failure handling as the firmware request: the slot is cleared and the error code is
        // passed back.
        errorCode = sendCommand(bLeDeviceCntr, SharedData.cmd__Mac_Address);
        if (errorCode != 0) {
            clearDeviceInfo(bLeDeviceCntr);
        }

        return errorCode;
    }
    // HIGH level functions ----------------------------------------------------------------------- End

    // LOW level functions ------------------------------------------------------------------------ Start
    private void actionBLeConnectionState(Intent intent, SharedData.ENUM_IntentStr INTENT) {
        // The device name extra selects the slot, and every setBLeState, setBLeScanning and
        // setBLeConnected below resolves it through SharedBLe.getArrayDeviceIndx. IN_SCANNING and
        // IN_CONNECTED are routed here too but match none of the branches, so they change nothing.
        final String CONTENT_BLE_DEVICE_NAME = intent.getStringExtra("CONTENT_DEVICE_NAME");
        SharedData.getIntentStrMsg(CONTENT_BLE_DEVICE_NAME, INTENT);
        SharedData.getPcktHeader(CONTENT_BLE_DEVICE_NAME, SharedData.ENUM_MessageHeader.ENUM_Head______BLE);
        SharedData.getMessageFooter(SharedData.ENUM_MessageHeader.ENUM_Head______BLE);

        // The scanning flag and the SCANNING event to Main are raised only on a SCANNING broadcast
        // that finds the flag false; repeated broadcasts only set the state again below.
        if (    (INTENT == SharedData.ENUM_IntentStr.ENUM_ACTN_____SCANNING) &&
                (!isBLeScanning(CONTENT_BLE_DEVICE_NAME)) ) {
            if (Main._UPGRADE_ == true) {
                Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe____SCANNING, "", "");
            }
            setBLeScanning(CONTENT_BLE_DEVICE_NAME, true);
        }

        if (INTENT == SharedData.ENUM_IntentStr.ENUM_ACTN_____SCANNING) {
            setBLeState(CONTENT_BLE_DEVICE_NAME, SharedData.BLeState.ENUM_STATE_Scanning);
        }

        if (INTENT == SharedData.ENUM_IntentStr.ENUM_ACTN________FOUND) {
            if (Main._UPGRADE_ == true) {
                Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe_______FOUND, "", "");
            }
            setBLeState(CONTENT_BLE_DEVICE_NAME, SharedData.BLeState.ENUM_STATE_Found);
        }

        if (INTENT == SharedData.ENUM_IntentStr.ENUM_ACTN____NOT_FOUND) {
            if (Main._UPGRADE_ == true) {
                Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe___NOT_FOUND, "", "");
            }

            Log.e(TAG, "- (" + CONTENT_BLE_DEVICE_NAME + ")");
            // clearDeviceInfo sets the state to Idle, so it has to run before NotFound is written;
            // in the reverse order the slot would end up Idle. It also clears the scanning flag,
            // which lets connectBLeDevice start again.
            clearDeviceInfo(CONTENT_BLE_DEVICE_NAME);
            setBLeState(CONTENT_BLE_DEVICE_NAME, SharedData.BLeState.ENUM_STATE_NotFound);
        }

        if (INTENT == SharedData.ENUM_IntentStr.ENUM_ACTN___CONNECTING) {
            if (Main._UPGRADE_ == true) {
                Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe__CONNECTING, "", "");
            }
            setBLeState(CONTENT_BLE_DEVICE_NAME, SharedData.BLeState.ENUM_STATE_Connecting);
        }

        if (INTENT == SharedData.ENUM_IntentStr.ENUM_ACTN____CONNECTED) {
            // The CONNECTED event carries the name reported by the BLeDevice object, not the
            // intent's name extra.
            final String STR_CONNECTED_DEVICE_NAME = getDeviceName(CONTENT_BLE_DEVICE_NAME);
            getDeviceAddress(CONTENT_BLE_DEVICE_NAME);
            if (Main._UPGRADE_ == true) {
                Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe___CONNECTED, "", STR_CONNECTED_DEVICE_NAME);
            }
            // The connected flag set here is what lets sendCommand and the cmd methods reach the
            // device; the scanning flag is left as it was.
            setBLeState(CONTENT_BLE_DEVICE_NAME, SharedData.BLeState.ENUM_STATE_Connected);
            setBLeConnected(CONTENT_BLE_DEVICE_NAME, true);

            if (SharedData.debugAgent == true) {
                Log.d(TAG, SharedData.__func__() + " Return value (CODE:00001) -> 0");
            }

            Log.i(TAG, "Connected device Name    -> " + getDeviceName(CONTENT_BLE_DEVICE_NAME));
            Log.i(TAG, "Connected device Address -> " + getDeviceAddress(CONTENT_BLE_DEVICE_NAME));
        }

        if (INTENT == SharedData.ENUM_IntentStr.ENUM_ACTN_DISCONNECTED) {
            if (Main._UPGRADE_ == true) {
                Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe___DISCONNED, "", "");
            }
            setBLeState(CONTENT_BLE_DEVICE_NAME, SharedData.BLeState.ENUM_STATE_Disconnected);
            setBLeConnected(CONTENT_BLE_DEVICE_NAME, false);
        }


        // After the state updates, this second chain sends one status string per event type to
        // PluginMain; IN_SCANNING and IN_CONNECTED send nothing.
        if (INTENT == SharedData.ENUM_IntentStr.ENUM_ACTN_____SCANNING) {
            PluginMain.SendMsgToApp("<BTST>|LANVAZO_EX_SCANNING|</BTST>");
        }
        else if (INTENT == SharedData.ENUM_IntentStr.ENUM_ACTN________FOUND) {
            PluginMain.SendMsgToApp("<BTST>|LANVAZO_EX_FOUND|</BTST>");
        }
        else if (INTENT == SharedData.ENUM_IntentStr.ENUM_ACTN____NOT_FOUND) {
            PluginMain.SendMsgToApp("<BTST>|LANVAZO_EX_NOT_FOUND|</BTST>");
        }
        else if (INTENT == SharedData.ENUM_IntentStr.ENUM_ACTN___CONNECTING) {
            PluginMain.SendMsgToApp("<BTST>|LANVAZO_EX_CONNECTING|</BTST>");
        }
        else if (INTENT == SharedData.ENUM_IntentStr.ENUM_ACTN____CONNECTED) {
            PluginMain.SendMsgToApp("<BTST>|LANVAZO_EX_CONNECTED|LANVAZO_EX|</BTST>");
            
            // Polls the battery level periodically and restarts itself when finished
            final int[] _count = {0};
            // The timer runs 120000 ms with a 60000 ms interval. onTick fires at start and about
            // 60 s later, each time sending the battery command to slot 0, and onFinish at 120 s
            // restarts it. The level is therefore requested roughly once a minute until
            // DISCONNECTED cancels the timer.
            cdTimer = new CountDownTimer(120000, 60000){
                public void onTick(long millisUntilFinished){
                    // _count is a one-element array so the anonymous timer can change it; it
                    // counts ticks and is reset on each finish.
                    _count[0]++;
                    cmdBLeBattery(0);
                }
                public void onFinish(){
                    _count[0] = 0;
                    this.start();
                }
            };
            cdTimer.start();
        }
        else if (INTENT == SharedData.ENUM_IntentStr.ENUM_ACTN_DISCONNECTED) {
            // cdTimer is null if no CONNECTED broadcast came first. Only slot 0's scanning flag is
            // cleared here, which lets connectBLeDevice start a new scan after a disconnect.
            if (cdTimer != null) cdTimer.cancel();
            SharedBLe.bLeDeviceArray[0].isBLeScanning = false;
            PluginMain.SendMsgToApp("<BTST>|LANVAZO_EX_DISCONNECTED|</BTST>");
        }
    }

    private void actionBLeDataAvailable(Intent intent) {
        final String CONTENT_BLE_DEVICE_NAME = intent.getStringExtra("CONTENT_DEVICE_NAME");
        // The payload extra is keyed by the device-specific EXTRA_DATA action string from
        // SharedData.getIntentStr, not by a fixed name.
        final String INTENT_TARGET = SharedData.getIntentStr(CONTENT_BLE_DEVICE_NAME, SharedData.ENUM_IntentStr.ENUM_ACTN___EXTRA_DATA);
        final byte[] newData    = intent.getByteArrayExtra(INTENT_TARGET);

        // The same byte array goes first to PluginMain and then, when Main._UPGRADE_ is true, to
        // Main.loadRawData with its full length.
        PluginMain.parseReceivedDataEx(newData);

        if (Main._UPGRADE_ == true) {
            Main.mInstance.loadRawData(newData, newData.length);
        }
    }

    private void appendBLeListByteRaw(String devmacadr, byte[] bytearray) {
        // The slot is found from the string argument through getArrayDeviceIndx, and its shared
        // raw byte list is changed in place.
        int devcntr = SharedBLe.getArrayDeviceIndx(devmacadr);
        List listByte_Raw = SharedBLe.getBLeListByteRaw(devcntr);

        // Above 256 stored bytes, the oldest packet is discarded before appending: a leading -9
        // head byte is removed, then removeBLeListByteRaw drops everything up to the next -9.
        // Example: a 260-byte list starting with -9 and with the next -9 at index 10 shrinks to
        // 250 before the new bytes are added.
        if (listByte_Raw.size() > 256) {
            Log.e(TAG, "Overflow of Raw byte list! (" + listByte_Raw.size() + " :" + devmacadr + ")");
            if (((byte) listByte_Raw.get(0)) == -9) {
                if (!listByte_Raw.isEmpty()) {
                    listByte_Raw.remove(0);
                }
            }
            removeBLeListByteRaw(listByte_Raw);
        }

        for (byte b : bytearray) {
            listByte_Raw.add(b);
        }
    }

    private void appendBLeListPcktRaw(String devmacadr, byte[] bytearray) {
        int devcntr = SharedBLe.getArrayDeviceIndx(devmacadr);
        List listPckt_Raw = SharedBLe.getBLeListPcktRaw(devcntr);

        // Above 256 stored packets, the oldest are dropped until 255 remain, so the list holds 256
        // after the add. For example, 257 packets lose 2 and then gain 1.
        if (listPckt_Raw.size() > 256) {
            Log.e(TAG, "Overflow of Raw packet list! (" + listPckt_Raw.size() + " :" + devmacadr + ")");
            removeBLeListPcktRaw(listPckt_Raw);
        }

        listPckt_Raw.add(bytearray);
    }

    private void removeBLeListByteRaw(List listByte_Raw) {
        // Drop bytes until the list starts with a packet head (-9)
        while(true) {
            // An empty list ends the loop, and a list without any -9 is emptied entirely. Example:
            // [5, 7, -9, ...] loses its first two bytes.
            if (listByte_Raw.size() > 0) {
                if (((byte)listByte_Raw.get(0)) == -9) {
                    break;
                } else {
                    if (!listByte_Raw.isEmpty()) {
                        listByte_Raw.remove(0);
                    }
                }
            } else {
                break;
            }

            if (listByte_Raw.isEmpty()) {
                break;
            }
        }
    }

    private void removeBLeListPcktRaw(List listPckt_Raw) {
        while(true) {
            // Removes from the front while 256 or more packets are stored, so it stops at 255.
            if (listPckt_Raw.size() >= 256) {
                if (!listPckt_Raw.isEmpty()) {
                    listPckt_Raw.remove(0);
                }
            } else {
                break;
            }

            if (listPckt_Raw.isEmpty()) {
                break;
            }
        }
    }

    private void parseBLeListByteRaw(String devmacadr) {
        // Each packet starts with a -9 head, has a length byte at index 2 followed by that many
        // bytes, and so is length + 3 bytes long in total.
        int devcntr = SharedBLe.getArrayDeviceIndx(devmacadr);
        List listByte_Raw = SharedBLe.getBLeListByteRaw(devcntr);
        byte[] content;

        // Bytes before the first -9 are dropped first, so index 2 is read from the start of a
        // packet.
        removeBLeListByteRaw(listByte_Raw);

        if (listByte_Raw.size() < 3) {
            return;
        }

        // Returns early until the whole first packet is buffered; the length is read as a signed
        // Java byte.
        if (listByte_Raw.size() < (((byte) listByte_Raw.get(2)) + 3)) {
            return;
        }

        // The watchdog is armed with a label for this device and 1000 before the loop and re-armed
        // on each pass; the loop ends when eventCntrWatchDog() returns true.
        SharedData.startCntrWatchDog(TAG + "_parseBLeListByteRaw" + "(" + devmacadr + ")", 1000);
        // Each pass cuts one complete packet off the front while more than 3 bytes remain, and the
        // loop stops at the first incomplete packet. Packets after the first are not re-aligned on
        // -9, so they must lie back to back. Example: 10 bytes whose index 2 holds 4 give one
        // 7-byte packet and leave 3 bytes, which ends the loop.
        while(listByte_Raw.size() > 3) {
            if (SharedData.eventCntrWatchDog() != false) {
                break;
            }


            SharedData.startCntrWatchDog(TAG + "_parseBLeListByteRaw" + "(" + devmacadr + ")", 1000);

            // listByte_Raw -> (Index: 2) Content Length

            if (listByte_Raw.size() >= (((byte) listByte_Raw.get(2)) + 3)) {
                // Bytes are copied one at a time from index 0 and removed, so the next packet's
                // head moves to the front. Each finished packet goes to the packet list, and a
                // DATA_PCKT broadcast is sent for the device.
                content = new byte[((((byte) listByte_Raw.get(2)) + 3))];
                for(int idx = 0; idx < content.length; idx++) {
                    content[idx] = ((byte) listByte_Raw.get(0));
                    if (!listByte_Raw.isEmpty()) {
                        listByte_Raw.remove(0);
                    }
                }

                appendBLeListPcktRaw(devmacadr, content);
                updateBroadcast( devmacadr, SharedData.ENUM_IntentStr.ENUM_ACTN____DATA_PCKT );
            } else {
                if (SharedData.debugPlugin == true) {
                    Log.e(TAG, "Packet not complete for parsing (" + devmacadr + ") -> " + String.format("%02X ", listByte_Raw.get(0)) + String.format("%02X ", listByte_Raw.get(1)) + String.format("%02X ", listByte_Raw.get(2)) + " (" + listByte_Raw.size() + ")");
                }
                break;
            }
        }
    }
    // LOW level functions ------------------------------------------------------------------------ End

    public int sendCommand(int bLeDeviceCntr, byte[] ucCmd) {
        // Only the connected flag set by the broadcast handlers is checked. On failure the error
        // message uses the slot's stored name, and -1 is returned without touching the device
        // object.
        if (!isBLeConnected(bLeDeviceCntr)) {
            final String CONTENT_BLE_DEVICE_NAME = SharedBLe.getArrayDeviceName(bLeDeviceCntr);
            SharedData.errorMessage(mContext, CONTENT_BLE_DEVICE_NAME, "-", true);
            SharedData.getIntentStrMsg(CONTENT_BLE_DEVICE_NAME, SharedData.ENUM_IntentStr.ENUM_ACTN_DISCONNECTED);
            SharedData.getPcktHeader(CONTENT_BLE_DEVICE_NAME, SharedData.ENUM_MessageHeader.ENUM_Head______BLE);
            SharedData.getMessageFooter(SharedData.ENUM_MessageHeader.ENUM_Head______BLE);
            return -1;
        }


        // A return of 0 means only that the bytes were handed to BLeDevice.sendToDevice; no reply
        // is awaited or checked here.
        SharedBLe.bLeDeviceArray[bLeDeviceCntr].bLeDeviceObj.sendToDevice(ucCmd);

        return 0;
    }
    // COMMAND PART ------------------------------------------------------------------------------- End

    private void updateBroadcast(String devName, SharedData.ENUM_IntentStr INTENT) {
        // The action string is derived from the device name and event type. Name and slot index go
        // along as extras, so a receiver can map the action back with getIntentENUM.
        final Intent intent = new Intent(SharedData.getIntentStr(devName, INTENT));

        intent.putExtra("CONTENT_DEVICE_NAME", devName);
        intent.putExtra("CONTENT_DEVICE_INDX", SharedBLe.getArrayDeviceIndx(devName));

        mContext.sendBroadcast(intent);
    }

    // Android OS functions ----------------------------------------------------------------------- Start ////////
    private void setActivity(Activity activity) {
        // Context and package manager are taken from the application context rather than from the
        // Activity itself. A null activity throws NullPointerException here, which initInstance
        // turns into a null result.
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        mPackageMngr = mActivity.getApplicationContext().getPackageManager();
    }

    private void setBroadcastReceiver() {
        // Dynamic set all Broadcast Receiver
        final IntentFilter intentFilter = new IntentFilter();

        // Ten actions are added for every entry in bLeDeviceArray, not only slot 0, using whatever
        // name each entry holds at this point.
        for (SharedBLe.BLeDeviceClass list : SharedBLe.bLeDeviceArray) {
            intentFilter.addAction(SharedData.getIntentStr(list.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN_____SCANNING));
            intentFilter.addAction(SharedData.getIntentStr(list.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN__IN_SCANNING));
            intentFilter.addAction(SharedData.getIntentStr(list.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN________FOUND));
            intentFilter.addAction(SharedData.getIntentStr(list.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN____NOT_FOUND));
            intentFilter.addAction(SharedData.getIntentStr(list.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN___CONNECTING));
            intentFilter.addAction(SharedData.getIntentStr(list.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN____CONNECTED));
            intentFilter.addAction(SharedData.getIntentStr(list.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN_IN_CONNECTED));
            intentFilter.addAction(SharedData.getIntentStr(list.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN_DISCONNECTED));
            intentFilter.addAction(SharedData.getIntentStr(list.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN___DISCOVERED));
            intentFilter.addAction(SharedData.getIntentStr(list.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN_________DATA));
        }

        // Broadcast Receiver
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The name extra is needed to turn the action back into an ENUM_IntentStr, because
                // the action strings are specific to each device.
                final String action = intent.getAction();
                final String CONTENT_BLE_DEVICE_NAME = intent.getStringExtra("CONTENT_DEVICE_NAME");
                final SharedData.ENUM_IntentStr INTENT = SharedData.getIntentENUM(CONTENT_BLE_DEVICE_NAME, action);

                switch (INTENT) {
                    case ENUM_ACTN_____SCANNING:
                    case ENUM_ACTN__IN_SCANNING:
                    case ENUM_ACTN________FOUND:
                    case ENUM_ACTN____NOT_FOUND:
                    case ENUM_ACTN___CONNECTING:
                    case ENUM_ACTN____CONNECTED:
                    case ENUM_ACTN_IN_CONNECTED:
                    case ENUM_ACTN_DISCONNECTED: {
                        actionBLeConnectionState(intent, INTENT);
                        break;
                    }
                    // DISCOVERED is registered but deliberately does nothing.
                    case ENUM_ACTN___DISCOVERED: {
                        break;
                    }
                    case ENUM_ACTN_________DATA: {
                        actionBLeDataAvailable(intent);
                        break;
                    }
                }
            }
        }, intentFilter);
    }

    private void setBLeState(String devName, SharedData.BLeState state) {
        // The string-keyed setters and getters resolve the slot by name on every call through
        // SharedBLe.getArrayDeviceIndx.
        SharedBLe.bLeDeviceArray[SharedBLe.getArrayDeviceIndx(devName)].bLeDeviceState = state;
    }

    private void setBLeState(int indx, SharedData.BLeState state) {
        SharedBLe.bLeDeviceArray[indx].bLeDeviceState = state;
    }

    private void setBLeScanning(String devName, boolean state) {
        SharedBLe.bLeDeviceArray[SharedBLe.getArrayDeviceIndx(devName)].isBLeScanning = state;
    }

    private void setBLeConnected(String devName, boolean state) {
        SharedBLe.bLeDeviceArray[SharedBLe.getArrayDeviceIndx(devName)].isBLeConnected = state;
    }

    private Activity getActivity() { return mActivity; }

    private SharedData.BLeState getBLeState(String devName) {
        return SharedBLe.bLeDeviceArray[SharedBLe.getArrayDeviceIndx(devName)].bLeDeviceState;
    }

    private BLeDevice getBLeDeviceObj(String devName) {
        return SharedBLe.bLeDeviceArray[SharedBLe.getArrayDeviceIndx(devName)].bLeDeviceObj;
    }

    private String getDeviceName(String devName) {
        // Asks the BLeDevice object for the name, unlike getDeviceName(int) below, which returns
        // the name stored in the slot.
        return getBLeDeviceObj(devName).getDeviceName();
    }

    private String getDeviceAddress(String devName) {
        return getBLeDeviceObj(devName).getDeviceAddress();
    }

    private String getDeviceName(int indx) {
        return SharedBLe.bLeDeviceArray[indx].bLeDeviceName;
    }

    private boolean isBLeScanning(String devName) {
        return SharedBLe.bLeDeviceArray[SharedBLe.getArrayDeviceIndx(devName)].isBLeScanning;
    }

    private boolean isBLeScanning(int indx) {
        return SharedBLe.bLeDeviceArray[indx].isBLeScanning;
    }

    private boolean isBLeScanning() {
        // Checks slot 0 only: returns true if its scanning flag is set, otherwise false.
        for (int indx = 0; indx < 1; indx++) {
            if (SharedBLe.bLeDeviceArray[indx].isBLeScanning == true) {
                return SharedBLe.bLeDeviceArray[indx].isBLeScanning;
            }
        }

        return false;
    }

    private boolean isBLeConnected(int indx) {
        return SharedBLe.bLeDeviceArray[indx].isBLeConnected;
    }

    private int checkActivity() {
        // Builds a message stating whether each of the three references is set, so the log shows
        // which one is missing. Returns -1 if any of them is null and 0 otherwise.
        String errMsg = new String();
        errMsg += (mActivity == null) ? "Activity is NULL, " : "Activity is OK, ";
        errMsg += (mContext == null) ? "Context is NULL, " : "Context is OK, ";
        errMsg += (mPackageMngr == null) ? "Package Manager is NULL, " : "Package Manager is OK, ";

        if (mActivity == null || mContext == null || mPackageMngr == null) {
            Log.e(TAG, "ERROR! " + errMsg);
            return -1;
        }

        Log.i(TAG, "OK. Activity, Context ,and Package Manager is OK.");
        return 0;
    }

    private void registerReceiver( BroadcastReceiver receiver, IntentFilter filter) {
        // On API 33 (TIRAMISU) and later the receiver is registered with RECEIVER_NOT_EXPORTED, so
        // only broadcasts from this app reach it; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }
    }
    // Android OS functions ----------------------------------------------------------------------- End
}
