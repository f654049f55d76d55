/*
 * Classifies an incoming BLE message by its second byte and returns the ordinal of the matching
 * Constants.BLEDataType, or -1 when no type matches. An unknown byte also stops the sensor through
 * PluginMain.mGolfinAgent, clears the input buffer and cancels any ready or play state in
 * MessageHandler. A second pass over the same byte only logs. That logging goes through logMsg,
 * which depends on the static debug_mode flag; the gyro and raw-data replies use an overload that
 * suppresses their log lines.
 */
package com.lanvazo.golfinunityplugin;

import android.util.Log;

import com.lanvazo.golfinunityplugin.shared.Constants;

public class MessageParser {

    public static final String TAG = Constants.APP_TYPE + "_MsgParse";

    public static boolean debug_mode = false;


    /**
     * Logs only while debug_mode is true. The mode letters i, e, d, v and w select the log level,
     * and any other letter falls back to info.
     */
    private static void logMsg(String logMode, String logMsg) {
        if (debug_mode) {
            if (logMode.equals("i"))
                Log.i(TAG, logMsg);
            else if (logMode.equals("e"))
                Log.e(TAG, logMsg);
            else if (logMode.equals("d"))
                Log.d(TAG, logMsg);
            else if (logMode.equals("v"))
                Log.v(TAG, logMsg);
            else if (logMode.equals("w"))
                Log.w(TAG, logMsg);
            else
                Log.i(TAG, logMsg);
        }
    }

    /**
     * Sets the static debug_mode to enableLog for this single call and then restores the earlier
     * value. Passing false therefore silences the message even while debug mode is on.
     */
    private static void logMsg(String logMode, String logMsg, boolean enableLog) {
        final boolean prevDbgMode = debug_mode;
        debug_mode = enableLog;
        logMsg(logMode, logMsg);
        debug_mode = prevDbgMode;
    }








    /**
     * Reads only data_[1], so the array needs at least two elements or the call throws
     * ArrayIndexOutOfBoundsException. Each pair 0x74/0xB4 and 0x76/0xB6 maps to the same type.
     */
    public int parseMessageHeader(byte[] data_) {
        int msgType = -1;



        // The byte casts are needed because Java bytes are signed: 0xA1 becomes -95, which matches
        // a received byte of the same bits, whereas comparing against the plain int 161 would
        // never match.
        if (data_[1] == (byte) 0x72)
            msgType = Constants.BLEDataType.REPLY_FIRMWARE_VER___.ordinal();
        else if (data_[1] == (byte) 0xA1)
            msgType = Constants.BLEDataType.REPLY_MAC_ADDRESS____.ordinal();
        else if (data_[1] == (byte) 0x81)
            msgType = Constants.BLEDataType.REPLY_CALIBRATION____.ordinal();
        else if (data_[1] == (byte) 0x74) {
            msgType = Constants.BLEDataType.REPLY_IMAGE_ID_______.ordinal();
            // Log.e bypasses debug_mode, so the firmware-update header bytes are always written to
            // the log.
            Log.e(TAG, "FIRMWARE UPDATE : $ Received 0x74 $");
        } else if (data_[1] == (byte) 0xB4) {
            msgType = Constants.BLEDataType.REPLY_IMAGE_ID_______.ordinal();
            Log.e(TAG, "FIRMWARE UPDATE : $ Received 0xB4 $");
        } else if (data_[1] == (byte) 0x76)
            msgType = Constants.BLEDataType.REPLY_WRITE_IMAGE____.ordinal();
        else if (data_[1] == (byte) 0xB6)
            msgType = Constants.BLEDataType.REPLY_WRITE_IMAGE____.ordinal();
        else if (data_[1] == (byte) 0x06)
            msgType = Constants.BLEDataType.REPLY_BATTERY________.ordinal();
        else if (data_[1] == (byte) 0x77)
            msgType = Constants.BLEDataType.REPLY_CHARGING_______.ordinal();
        else if (data_[1] == (byte) 0x91)
            msgType = Constants.BLEDataType.INDICATION_SLEEP_____.ordinal();
        else if (data_[1] == (byte) 0x93)
            msgType = Constants.BLEDataType.INDICATION_WAKE_UP___.ordinal();
        else if (data_[1] == (byte) 0x97)
            msgType = Constants.BLEDataType.INDICATION_POWER_OFF_.ordinal();
        else if (data_[1] == (byte) 0xFE)
            msgType = Constants.BLEDataType.INDICATION_MESSAGE___.ordinal();
        else if (data_[1] == (byte) 0x9B)
            msgType = Constants.BLEDataType.INDICATION_NO_MOTION_.ordinal();
        else if (data_[1] == (byte) 0x9A)
            msgType = Constants.BLEDataType.REPLY_BUTTON_CLICK___.ordinal();
        else if (data_[1] == (byte) 0x18)
            msgType = Constants.BLEDataType.REPLY_GYRO_MAGN______.ordinal();
        else if (data_[1] == (byte) 0x88)
            msgType = Constants.BLEDataType.REPLY_RAW_DATA_______.ordinal();
        else {
            // In this branch, stopApp itself sleeps 100 ms and may send a stop command. A further
            // 200 ms wait follows before the input buffer is reset, so an unknown header blocks
            // the caller for about 300 ms.
            logMsg("e", "@>> Received BLE desc: UNDEFINED " + String.format("0x%02X", (data_[1])));
            PluginMain.mGolfinAgent.stopApp();
            try {
                Thread.sleep(200);
                PluginMain.reset_inputBuffer();

                // Both flags are cleared before the release and cancel handlers run, and the
                // handlers run only when at least one of the flags was set.
                if (MessageHandler.isReady || MessageHandler.isPlay) {
                    MessageHandler.isReady = false;
                    MessageHandler.isPlay = false;
                    MessageHandler.processReadyRelease();
                    MessageHandler.processShotCancel();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // This chain only logs; an unrecognized byte matches none of its branches, so that byte is
        // logged only by the error message above.
        if (data_[1] == (byte) 0x72)
            logMsg("i", "@>> Received BLE desc: <REPLY_FIRMWARE_VER> ");
        else if (data_[1] == (byte) 0xA1)
            logMsg("i", "@>> Received BLE desc: <REPLY_MAC_ADDRESS> ");
        else if (data_[1] == (byte) 0x81)
            logMsg("i", "@>> Received BLE desc: <REPLY_CALIBRATION> ");
        else if (data_[1] == (byte) 0x74) {
            logMsg("i", "@>> Received BLE desc: <REPLY_IMAGE_ID> ");
        } else if (data_[1] == (byte) 0xB4) {
            logMsg("i", "@>> Received BLE desc: <REPLY_IMAGE_ID> ");
            // 0xB4 is reported through Log.e in both chains, while 0x74 gets its unconditional
            // error line only in the first chain.
            Log.e(TAG, "FIRMWARE UPDATE : $ Received BLE desc <REPLY_IMAGE_ID> $");
        } else if (data_[1] == (byte) 0x76)
            logMsg("i", "@>> Received BLE desc: <REPLY_WRITE_IMAGE> ");
        else if (data_[1] == (byte) 0xB6)
            logMsg("i", "@>> Received BLE desc: <REPLY_WRITE_IMAGE> ");
        else if (data_[1] == (byte) 0x06)
            logMsg("i", "@>> Received BLE desc: <REPLY_BATTERY> ");
        else if (data_[1] == (byte) 0x77)
            logMsg("i", "@>> Received BLE desc: <REPLY_CHARGING> ");
        else if (data_[1] == (byte) 0x91)
            logMsg("i", "@>> Received BLE desc: <IND_SLEEP> ");
        else if (data_[1] == (byte) 0x93)
            logMsg("i", "@>> Received BLE desc: <IND_WAKE_UP> ");
        else if (data_[1] == (byte) 0x97)
            logMsg("i", "@>> Received BLE desc: <IND_POWER_OFF> ");
        else if (data_[1] == (byte) 0xFE)
            logMsg("i", "@>> Received BLE desc: <IND_MESSAGE> ");
        else if (data_[1] == (byte) 0x9B)
            logMsg("i", "@>> Received BLE desc: <IND_INACTIVE> ");
        else if (data_[1] == (byte) 0x9A)
            logMsg("i", "@>> Received BLE desc: <REPLY_BUTTON_CLICK> ");
        else if (data_[1] == (byte) 0x18)
            logMsg("i", "@>> Received BLE desc: <REPLY_GYRO> ", false);
        else if (data_[1] == (byte) 0x88)
            logMsg("i", "@>> Received BLE desc: <REPLY_RAW_DATA> ", false);

        // The value is -1 when the byte matched none of the known headers, even after the
        // stop-and-reset handling above has run.
        return msgType;
    }
}
