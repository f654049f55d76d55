/*
 * Holds static configuration and helpers that the BLE plugin shares: a device table indexed by
 * slot, the debug flags, the scan and poll periods, the sensor command arrays taken from
 * Constants, and builders for intent actions and message headers. getIntentStr builds an action
 * from a fixed prefix, a device name and an enum name, and getIntentENUM turns an action back into
 * its enum. The log helpers turn a slot index into that slot's device name, write to logcat, and
 * may also broadcast the same text as a LOG_MESSAGE intent. A single watchdog is shared by all
 * callers: startCntrWatchDog arms it and each later eventCntrWatchDog call counts it down.
 */
package com.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.lanvazo.golfinunityplugin.shared.Constants;

public class SharedData {
    /**
     * Tag for warningMessage and errorMessage; debugMessage logs under whatever tag its caller
     * passes.
     */
    public static final String TAG = "(API)_JAVA";

    // Device table: one entry per BLe device, looked up by indx (only slot 0 is used)
    public static BLeDeviceInfo [] bLeDeviceInfo = {new BLeDeviceInfo(0, "LANVAZO_EX")};

    /**
     * getDebugMode returns debugPlugin for ENUM_DEBUG_BLeDevice and this flag for any other mode.
     */
    public static boolean debugAgent  = false;
    public static boolean debugPlugin = false;

    public static long SCAN_PERIOD        = 20000;    // ms, as BluetoothLeService.SCAN_PERIOD
    /**
     * Both periods are public and non-final, so any caller can change them at runtime for every
     * later reader.
     */
    public static long STATE_CHECK_PERIOD = 2000;     // ms

    // Sensor commands: the matching Constants arrays
    public static final byte[] cmd______Wake_Up = Constants.wakeup_command;
    /**
     * Each of these fields holds the same array object as its Constants field, so final fixes only
     * the reference: writing into one of these arrays also changes the Constants array.
     */
    public static final byte[] cmd____Power_Off = Constants.power_command;
    public static final byte[] cmd__Battery_Lvl = Constants.battery_command;
    public static final byte[] cmd___Start_Snsr = Constants.extMotionStart;
    public static final byte[] cmd____Stop_Snsr = Constants.extMotionStop;
    public static final byte[] cmd___Fw_Version = Constants.fwversion_command;
    public static final byte[] cmd__Mac_Address = Constants.macaddr_command;

    /**
     * There is only one watchdog at a time; arming it again replaces both the tag and the count.
     */
    private static String watchDogTag  = "";
    private static int    watchDogCntr = 0;

    public static void setDebugPlugin(boolean debug) { debugPlugin = debug; }
    public static void setDebugAgent(boolean debug)  { debugAgent = debug; }

    public static boolean getDebugMode(String dev, ENUM_DebugMode mode) {
        // The dev argument plays no part in the result; only the mode picks the flag.
        return (mode == ENUM_DebugMode.ENUM_DEBUG_BLeDevice) ? debugPlugin : debugAgent;
    }

    /**
     * One action per device and kind, e.g. "com.plugin.LANVAZO_EX.ENUM_ACTN____CONNECTED"; also the
     * key of the data extra. A null device (Main registers its receiver before startAgent names the
     * devices) stands for slot 0, the name startAgent gives it later.
     */
    public static String getIntentStr(String dev, ENUM_IntentStr intentStr) {
        return "com.plugin." + ((dev == null) ? bLeDeviceInfo[0].name : dev) + "." + intentStr.name();
    }

    // Inverse of getIntentStr; null for an action it does not build
    public static ENUM_IntentStr getIntentENUM(String dev, String action) {
        // Rebuilds the action for each of the twelve constants in declaration order and returns
        // the first exact match, so dev must be the same name (or null) that built the action; a
        // different name gives null.
        for (ENUM_IntentStr intentStr : ENUM_IntentStr.values()) {
            if (getIntentStr(dev, intentStr).equals(action)) {
                return intentStr;
            }
        }
        return null;
    }

    public static String getIntentStrMsg(String dev, ENUM_IntentStr intentStr) {
        // A null dev becomes the text "null" here, because string concatenation does not
        // substitute slot 0 the way getIntentStr does.
        return dev + " -> " + intentStr.name();
    }

    public static String getPcktHeader(String dev, ENUM_MessageHeader header) {
        // With ENUM_Head______BLE and dev "X" the header is "<BLE>|X|" and getMessageFooter gives
        // "</BLE>", so a packet reads header, then '|'-separated fields, then footer.
        return "<" + header.getValue() + ">|" + dev + "|";
    }

    public static String getMessageFooter(ENUM_MessageHeader header) {
        return "</" + header.getValue() + ">";
    }

    /**
     * indx must be a valid slot; only 0 exists, so any other index throws
     * ArrayIndexOutOfBoundsException. ENUM_UUID_Charac_FlowCt has no case of its own and reaches
     * the flow-control UUID through default.
     */
    public static String getBLeUUID(int indx, ENUM_UUID uuid) {
        switch (uuid) {
            case ENUM_UUID_ServiceAdv:    return bLeDeviceInfo[indx].UUID__AdvService;
            case ENUM_UUID_ServiceGen:    return bLeDeviceInfo[indx].UUID__GenService;
            case ENUM_UUID_Charac_RXData: return bLeDeviceInfo[indx].ChrUUID_ServerRX;     // write
            case ENUM_UUID_Charac_TXData: return bLeDeviceInfo[indx].ChrUUID_ServerTX;     // notify
            default:                      return bLeDeviceInfo[indx].ChrUUID_FlowCtrl;
        }
    }

    // Messages ------------------------------------------------------------------------------------
    public static String __func__() {
        // Stack element 0 is __func__ itself, so element 1 is the method that called it.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        String cls = caller.getClassName().substring(caller.getClassName().lastIndexOf('.') + 1);
        // For example, a call from BluetoothLeService.connect yields "BluetoothLeService->connect"
        // padded on the right to 24 characters, then " @> "; %-24s only pads, so longer names are
        // kept whole.
        return String.format("%-24s @> ", cls + "->" + caller.getMethodName());
    }

    public static void debugMessage(String tag, int indx, String msg) {
        // Only logs, with no broadcast; the device name comes from the slot, so indx must be
        // valid.
        Log.d(tag, "[" + bLeDeviceInfo[indx].name + "] " + msg);
    }

    public static void warningMessage(Context context, int indx, String msg) {
        warningMessage(context, bLeDeviceInfo[indx].name, msg);
    }

    public static void warningMessage(Context context, String dev, String msg) {
        Log.w(TAG, "[" + dev + "] " + msg);
        // Warnings are always broadcast, while errors are broadcast only when the caller asks for
        // it.
        broadcastLogMsg(context, "[" + dev + "] " + msg);
    }

    public static void errorMessage(Context context, int indx, String msg, boolean broadcast) {
        errorMessage(context, bLeDeviceInfo[indx].name, msg, broadcast);
    }

    // broadcast: also send the message out through broadcastLogMsg
    public static void errorMessage(Context context, String dev, String msg, boolean broadcast) {
        Log.e(TAG, "[" + dev + "] " + msg);
        if (broadcast) {
            broadcastLogMsg(context, "[" + dev + "] " + msg);
        }
    }

    public static void broadcastLogMsg(Context context, String msg) {
        Intent intent = new Intent("com.plugin.LOG_MESSAGE");
        intent.putExtra("Content", msg);
        // context must not be null, because the broadcast is sent through it.
        context.sendBroadcast(intent);
    }

    public static void delayProcess(int millis) {
        // SystemClock.sleep blocks the calling thread for the whole time and does not end early on
        // interrupt.
        SystemClock.sleep(millis);
    }

    // Watchdog: counts the eventCntrWatchDog calls since the last start; fires when count reaches 0
    public static void startCntrWatchDog(String tag, int count) {
        watchDogTag = tag;
        watchDogCntr = count;
    }

    /**
     * The counter is decremented before the test. With count 3, the first two calls leave 2 and 1
     * and return false, and the third reaches 0 and logs and returns true. A count of 0 or less
     * fires on the first call, and after firing every further call also fires until the watchdog
     * is armed again.
     */
    public static boolean eventCntrWatchDog() {
        if (--watchDogCntr > 0) {
            return false;
        }
        Log.e(TAG, "WATCHDOG! " + watchDogTag);
        return true;
    }

    // Types ---------------------------------------------------------------------------------------
    public static class BLeDeviceInfo {
        /**
         * This name is what getIntentStr, the log helpers and the header builders put in their
         * strings.
         */
        public String name;
        public int    indx;
        /**
         * getBLeUUID returns the advertised-service value for ENUM_UUID_ServiceAdv, and the four
         * below for the GATT service and its characteristics.
         */
        public String UUID__AdvService = "0783B03E-8535-B5A0-7140-000037313039";
        public String UUID__GenService = "0783b03e-8535-b5a0-7140-a304d2495cb7";
        public String ChrUUID_ServerTX = "0783b03e-8535-b5a0-7140-a304d2495cb8";  // notify
        public String ChrUUID_ServerRX = "0783b03e-8535-b5a0-7140-a304d2495cba";  // write
        public String ChrUUID_FlowCtrl = "0783b03e-8535-b5a0-7140-a304d2495cb9";

        public BLeDeviceInfo(int indx, String name) {
            this.indx = indx;
            this.name = name;
        }
    }

    /**
     * The constant names are part of each action string, so renaming one changes the action and
     * what getIntentENUM matches.
     */
    public enum ENUM_IntentStr {
        ENUM_ACTN_____SCANNING,
        ENUM_ACTN__IN_SCANNING,
        ENUM_ACTN________FOUND,
        ENUM_ACTN____NOT_FOUND,
        ENUM_ACTN___CONNECTING,
        ENUM_ACTN____CONNECTED,
        ENUM_ACTN_IN_CONNECTED,
        ENUM_ACTN_DISCONNECTED,
        ENUM_ACTN___DISCOVERED,
        ENUM_ACTN_________DATA,
        ENUM_ACTN___EXTRA_DATA,
        ENUM_ACTN____DATA_PCKT,
    }

    public enum BLeState {
        ENUM_STATE_Idle,
        ENUM_STATE_Scanning,
        ENUM_STATE_Found,
        ENUM_STATE_NotFound,
        ENUM_STATE_Connecting,
        ENUM_STATE_Connected,
        ENUM_STATE_Disconnected,
    }

    public enum BLeSensorMode {
        ENUM_SENSOR_Idle,
    }

    public enum ENUM_UUID {
        ENUM_UUID_ServiceAdv,
        ENUM_UUID_ServiceGen,
        ENUM_UUID_Charac_RXData,
        ENUM_UUID_Charac_TXData,
        ENUM_UUID_Charac_FlowCt,
    }

    public enum ENUM_DebugMode {
        ENUM_DEBUG_BLeDevice,
        ENUM_DEBUG_BLeService,
    }

    public enum ENUM_MessageHeader {
        ENUM_Head______BLE("BLE"),
        ;

        /**
         * The text placed inside the angle brackets of the packet header and footer.
         */
        private final String value;
        private ENUM_MessageHeader(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
