package com.lanvazo.golfinunityplugin;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.lanvazo.golfinunityplugin.shared.LogService;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_Tuner_Ball;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_Tuner_Club;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;


/**
 * Fragment whose state is almost all static, so every caller shares one set of flags, buffers and
 * tuner objects. Methods that go through Instance need Instance to be set first.
 */
public class PluginMain extends Fragment  {

    public static final String              		TAG = Constants.APP_TYPE + "_Plugin";
    public static PluginMain Instance			= null;

    public static GolfinAgent mGolfinAgent		= null;
    public static SwingAnalyzer swingAnalyzerObj = null;

    public static PHI_Tuner_Club mPHI_Tuner_Club = null;
    public static PHI_Tuner_Ball mPHI_Tuner_Ball = null;

    public static boolean IS_LANVAZO2			= false;
    public static boolean isCheckingDeviceState = false;
    public static String messageDeviceState     = "";
    public static boolean isLoadedParam         = false;

    /**
     * "R" and "T" select the typed shot result. "T" is also the club type that startPlay(char_id,
     * is_Lefty_Hand) passes on.
     */
    public static String    club_type           = "T";
    /**
     * Shown here only in log timestamps.
     */
    public static int       swing_seq           = 0;

    ///////////////////////////////
    // Devmode
    public enum DEV_MODE  {
        FW_UPDATE_DEFAULT 	    (20),
        FW_UPDATE_DEFAULT_CHECK (21),
        FW_UPDATE_BETA			(22),
        FW_UPDATE_BETA_CHECK	(23),
        FW_UPDATE_CUSTOM        (24),
        FW_UPDATE_CUSTOM_CHECK  (25),
        LOG_SA_LIB	 	        (90);
        private final int value;
        DEV_MODE(int value) {
            this.value = value;
        }
        public int getValue() { return this.value; }
    }


    ////////////////////////////////////
    // STRUCTURE FOR THE LOG DUMP
    ////////////////////////////////////
    static String msgStrt = "********** ";
    static String msgFnsh = " **********";

    ////////////////////////////////////
    // STEP COUNT DATA LOG
    ////////////////////////////////////
    static List<String> listDataLog      = new ArrayList<>();

    ////////////////////////////////////////////////
    // AR/BR CLUB SELECTION CHECK
    ////////////////////////////////////////////////
    static String clubSelection[] = {"", "", "", "", "", ""};

    public static boolean isTestingTuner    = false;

    /**
     * Returns at once. Only the command is sent, and the device state is gathered afterwards into
     * messageDeviceState while isCheckingDeviceState is true.
     */
    public String getDeviceState() {
        Log.i(TAG, msgStrt + String.format("%-32s", "API: getDeviceState") + msgFnsh);

        // While a scan is running, the check is not started and the flags below stay as they were.
        if (mScanning) {
            actionBLEDeviceScanning();
            return "@>> Device scanning...";
        }

        // The flag is set and the message and input buffer are cleared before the battery request
        // goes out. A reply arriving right after the request then lands in an empty state.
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
     * After I9, I8, D1, I7, I4, PW, slots 0 to 5 hold exactly that order. keyin should not be
     * null, because procClubSelection calls equals on every slot.
     */
    public void add_ClubSelection(String keyin) {
        clubSelection[0] = clubSelection[1];
        clubSelection[1] = clubSelection[2];
        clubSelection[2] = clubSelection[3];
        clubSelection[3] = clubSelection[4];
        clubSelection[4] = clubSelection[5];
        clubSelection[5] = keyin;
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
     * Slots are reset to empty strings rather than null, so the equals calls in procClubSelection
     * still work on a cleared list.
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
        // The match is exact, case-sensitive and in slot order. Any seventh selection shifts I9
        // out and ends the match.
        if (clubSelection[0].equals("I9") &&
            clubSelection[1].equals("I8") &&
            clubSelection[2].equals("D1") &&
            clubSelection[3].equals("I7") &&
            clubSelection[4].equals("I4") &&
            clubSelection[5].equals("PW")) {
            Log.e(TAG, "TUNER TEST MODE ACTIVATED!");
            isTestingTuner = true;
            // isLoadedParam is cleared before the tuners are checked, so parameters read as not
            // loaded while the test mode starts.
            isLoadedParam = false;
            // Both tuner objects must already be set, or this throws.
            mPHI_Tuner_Club.checkTuner("PHI", 0);
            mPHI_Tuner_Ball.checkTuner("PHI", 0);
        }
    }

    ////////////////
    static String apiLog = "";
    /**
     * raw text is appended unchanged. Otherwise each entry gets a newline, a timestamp and TAG.
     * The whole accumulated log is returned, not just the new entry.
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




    @SuppressLint("LongLogTag")
    public String startPlay(String char_id, String type, String is_Lefty, float swing_distance) {

        if (swingAnalyzerObj == null) swingAnalyzerObj = new SwingAnalyzer();

        startPlay(char_id, type, is_Lefty);
        SwingAnalyzer.setTargetDistance(swing_distance);

        return "@>> startPlay command is sent.";
    }


    /**
     * Remaps some club ids before starting. W2, H2, H3 and I1 become W3. W4, H4, H5 and I2 become
     * W5. W6 to W9 become I3 to I6. GW becomes AW and LW becomes SW. Any other id passes through
     * unchanged. The type is always "N", and char_id must not be null.
     */
    public String startPlay(String char_id, String is_Lefty, float swing_distance) {

        if (swingAnalyzerObj == null) swingAnalyzerObj = new SwingAnalyzer();

        if (char_id.equals("W2")) {
               startPlay("W3","N", is_Lefty);
        } else if (char_id.equals("W4")) {
               startPlay("W5","N", is_Lefty);
        } else if (char_id.equals("W6")) {
               startPlay("I3","N", is_Lefty);
        } else if (char_id.equals("W7")) {
               startPlay("I4","N", is_Lefty);
        } else if (char_id.equals("W8")) {
               startPlay("I5","N", is_Lefty);
        } else if (char_id.equals("W9")) {
               startPlay("I6","N", is_Lefty);
        } else if (char_id.equals("H2")) {
               startPlay("W3","N", is_Lefty);
        } else if (char_id.equals("H3")) {
            startPlay("W3","N", is_Lefty);
        } else if (char_id.equals("H4")) {
            startPlay("W5","N", is_Lefty);
        } else if (char_id.equals("H5")) {
            startPlay("W5","N", is_Lefty);
        } else if (char_id.equals("I1")) {
               startPlay("W3","N", is_Lefty);
        } else if (char_id.equals("I2")) {
               startPlay("W5","N", is_Lefty);
        } else if (char_id.equals("GW")) {
               startPlay("AW","N", is_Lefty);
        } else if (char_id.equals("LW")) {
               startPlay("SW", "N", is_Lefty);
        } else {
               startPlay(char_id,"N", is_Lefty);
        }

        SwingAnalyzer.setTargetDistance(swing_distance);

        return "@>> startPlay command is sent.";
    }


    public static boolean       mScanning           = false;

    public static Context       testActivityProxy 	= null;
    ////////////////////////////////////////////////
    public static int           devMode             = 0;
    public static Constants.LEDModeType state_SnsrLED__ = Constants.LEDModeType.SENSOR_IDLE;


    public void startStep() {


        // The step mode uses the same start path as a swing, with the "PEDO" id.
        Instance.startPlay("PEDO", "N", "T");

        Log.e(TAG, "startStep() -> OKay");
    }

    public void startTestEx() {

        Instance.startPlay("PEDOTEST", "N", "T");


        Log.e(TAG, "Test device data -> OKay");
    }

    public void stopStep() {
        Instance.mBLeControl.cmdBLeStopMotion(0);

        // A list with one entry counts here the same as an empty one.
        if (Instance.listDataLog.size() > 1) {
            for (int i = 0; i < Instance.listDataLog.size(); i++) {
            }

            if (LogService.logStream != null) {
                // the collected step log is not written out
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
            // The sensor is put back to idle before a new play, unless it is already idle.
            setSensorIdle();
        }

        // Forwards with club type "T".
        startPlay(char_id, is_Lefty_Hand, "T");

        return "@>> startPlay command redirected with club_type = T";
    }




    ////////////////////////////////////////////////
    @SuppressLint("LongLogTag")
    public double[] getShotResultData()     {

        // Reading any result ends the play state. Every getter below clears MessageHandler.isPlay
        // first.
        if (MessageHandler.isPlay == true) {
            MessageHandler.isPlay = false;
        }

        String ret = "";
        // hh is a 12-hour clock and the pattern has no AM/PM marker.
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

            // Club types "R" and "T" ask for the result by type. Any other club_type takes the
            // untyped result.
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


            // A null or short analyzer result throws inside this try, and the method then returns
            // null. The log below reads indexes 0 to 9, so fewer than ten values also gives null.
            double[] dResult   = new double[result.length];
            for (int i = 0; i < result.length; i++) {
                dResult[i] = result[i];

                // Only the first five values have NaN replaced by 0. Values from index 5 onward
                // can still be NaN.
                if (i < 5) {
                    if (Double.isNaN(dResult[i])) dResult[i] = 0.0;
                }
            }

            if (IS_LANVAZO2) {
                Log.e(Constants.APP_TYPE, "<<<<<<<<<< LANVAZO V2 -> RESULT REVERTED");
            }

            ret = "";

            ret += "\r\n";
            // Head speed is printed as the sum of the first two values. For example, 30.5 and 2.0
            // print as "32.50". The returned array keeps the two values separate.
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
     * Always takes the untyped result, whatever club_type holds.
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

            float[] result = null;

            result = SwingAnalyzer.getShotResultData();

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
            // Unlike the shot result, NaN values are passed through here as they are.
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

        // This zero default is returned only when the analyzer call itself throws. A null from the
        // analyzer throws at the log line after assignment, and null is returned.
        int[]   rPosition = {0, 0, 0, 0, 0};

        try {
            Log.i(TAG, "@>> getKeyPositions() Done!");
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getKeyPositions") + msgFnsh);


            rPosition = SwingAnalyzer.getKeyPositions();

            // Only the first four positions are logged, although the default has five.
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

            // The values form rows of six: head x, y, z, then sensor x, y, z.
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
                    // A row is logged only when its sixth value is reached. With 14 values, rows 0
                    // and 1 are logged and the last two are never printed, but all 14 are still
                    // returned.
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

        String ret;

        // The native log is appended raw, without a timestamp, so the returned string keeps
        // growing across calls.
        ret = SwingAnalyzer.getAPILogNative();

        if (ret.length() > 0) {
            appendAPILog(ret, true);
        }

        Log.i(TAG, apiLog);

        return apiLog;
    }



    public double[] getRawData() {
        if (MessageHandler.isPlay == true) {
            MessageHandler.isPlay = false;
        }

        Log.i(TAG, "getRawData()...");

        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getRawData") + msgFnsh);

            // Rows are seven values: sample index, accel x, y, z, then gyro x, y, z. With 14
            // values there are two rows.
            float[] result = SwingAnalyzer.getRawData();

            double[] dResult= new double[result.length];
            String ret = "";
            int mode = 0;

            for (int i = 0; i < result.length; i++) {
                dResult[i] = result[i];

                if (i == 0) {
                    // Rows are only formatted and logged when testActivityProxy is set. The array
                    // is returned either way.
                    if (testActivityProxy != null) {
                        Log.i(TAG, String.format(", %8s, %8s, %8s, %8s, %8s, %8s, %8s, ",
                                "Index", "AcclX", "AcclY", "AcclZ", "GyroX", "GyroY", "GyroZ"));
                    }
                }

                if (mode == 0) {
                    // first column of each row is the sample index
                    if (testActivityProxy != null) {
                        // The index is stored as a float and printed truncated to int.
                        ret += String.format(", %8d", (int) dResult[i]);
                    }
                } else {
                    if (testActivityProxy != null) {
                        ret += String.format(", %8.4f", dResult[i]);
                    }
                }

                mode++;
                // mode counts columns 0 to 6. Trailing values that do not fill a row are not
                // logged.
                if (mode >= 7) {
                    if (testActivityProxy != null) {
                        Log.i(TAG, ret);
                    }

                    mode = 0;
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



    public float[][] logDataDevMode() {
        /**
         Columns: sensor index, log id, swing id, state,
         the accel/gyro high and low bytes, raw and filtered accel,
         raw and filtered gyro, shaft x, y, z
         */

        try {
            // Only dev mode 90 (LOG_SA_LIB) produces data. Every other mode returns null.
            if (devMode != DEV_MODE.LOG_SA_LIB.getValue()) return null;

            float[][] result = SwingAnalyzer.getDataDevMode();
            // The header names 31 columns.
            Log.i(TAG,
                    String.format("DevMode, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, ",
                            "SENSOR", "ID_LOG", "ID_SWING", "STATE", "ACCEL_XH", "ACCEL_XL", "ACCEL_YH", "ACCEL_YL",
                            "ACCEL_ZH", "ACCEL_ZL", "GYRO_XH", "GYRO_XL", "GYRO_YH", "GYRO_YL", "GYRO_ZH", "GYRO_ZL",
                            "rawAX", "rawAY", "rawAZ", "fltAX", "fltAY", "fltAZ", "rawGX", "rawGY", "rawGZ",
                            "fltGX", "fltGY", "fltGZ", "shaftX", "shaftY", "shaftZ"));

            for (int i = 0; i < result.length; i++) {
                String ret = "DevMode, ";
                // Row width is taken from the first row, so the result must be rectangular. An
                // empty outer array skips this loop, so result[0] is never read and the empty
                // array is returned.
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


}
