package com.lanvazo.golfinunityplugin;
import android.app.Fragment;
import android.util.Log;

import com.bellavia.BLeControl;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.ble.CustomBluetoothDevice;
import com.lanvazo.golfinunityplugin.ble.KeypadDevice;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_Tuner_Club;
import com.plugin.Main;
import java.util.ArrayList;
import java.util.List;

/**
 * Nearly all state is static. Every instance shares it, and the most recent call to either start
 * method determines the club, hand and buffers.
 */
public class PluginMain extends Fragment {

    public static final String TAG = Constants.APP_TYPE + "_Plugin";
    public static Constants.StateSensor stateSensor = Constants.StateSensor.SNSR_IDLE;

    public static PluginMain Instance = null;
    public static GolfinAgent mGolfinAgent = null;

    public static SwingAnalyzer swingAnalyzerObj = null;
    public static PHI_Tuner_Club mPHI_Tuner_Club = null;

    public static Constants.StateParam stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_IDLE;

    public static String DEVICE_MODE = "Undefined"; //"BUTTON_MODE"
    public static boolean IS_LANVAZO2 = false;


    static boolean IS_PEDOMETER;
    private static CustomBluetoothDevice mDevice;

    public BLeControl mBLeControl = null;

    public static boolean isLoadedParam = false;
    public static String club_id = "D1";
    public static String hand_id = "RIGHT";
    public static String club_type = "T";
    public static String is_Lefty = "N";

    public static String last_message = "";

    public static Constants.LEDModeType state_SnsrLED__ = Constants.LEDModeType.SENSOR_IDLE;

    static String msgStrt = "********** ";
    static String msgFnsh = " **********";

    public static Constants.SensorCommand lastReceivedCommand = Constants.SensorCommand.STOP_RAW_DATA;
    static List<byte[]> listByteRawAll = new ArrayList<byte[]>();
    static List<byte[]> listByteRawAllEx = new ArrayList<byte[]>();
    static List<Byte> listByteRaw = new ArrayList<Byte>();
    static List<Byte> listByteRawEx = new ArrayList<Byte>();
    static List<PcktRawData> listPcktRaw = new ArrayList<>();
    static List<PcktRawData> listPcktRawEx = new ArrayList<>();
    static int pcktCount = 0;

    static List<String> listDataLog = new ArrayList<>();
    static String apiLog = "";
    public static boolean isTutorMode = false;


    /**
     * Resets the buffers and sensor state for a play session, configures the analyzer for the club
     * and hand, and starts play mode on the agent when one is present. clubId and isLefty must be
     * non-null, because equals is called on them. BluetoothLeService.instance must be set.
     */
    public String startPlay(String clubId, String isLefty, String clubType)
    {

        // Usage : startPlay("D1", "N", "T") to start golf swing analysis in Unity.

        if (Main._UPGRADE_)
        {
            Main.mInstance.cmdStartPlay(clubId);
            return "cmdStartPlay(...)";
        }

        MessageHandler.isBlinkLED = false;

        // Matching is case-sensitive. Only these two exact ids turn pedometer mode on.
        if (clubId.equals("PEDO") || clubId.equals("PEDOTEST")) {
            IS_PEDOMETER = true;
        } else {
            IS_PEDOMETER = false;
        }

        // A keypad with a connected device has its external motion stopped before the new session
        // starts.
        if (KeypadDevice.mInstance != null)
        {
            if (KeypadDevice.mInstance.mDevice != null)
            {
                Instance.extMotionStop("STOP");
            }
        }

        apiLog = "API LOG:";

        Log.i(TAG, msgStrt + String.format("%-32s", "API: startPlay") + msgFnsh);
        appendAPILog(msgStrt + String.format("%-32s", "API: startPlay") + msgFnsh, false);

        // Both raw buffer sets are emptied and the packet counter restarts, so no data from a
        // previous session mixes into this one.
        stateSensor = Constants.StateSensor.SNSR_PLAY;
        pcktCount = 0;
        listPcktRaw.clear();
        listByteRaw.clear();
        listByteRawAll.clear();

        listPcktRawEx.clear();
        listByteRawEx.clear();
        listByteRawAllEx.clear();

        if (state_SnsrLED__ != Constants.LEDModeType.SENSOR_IDLE)
        {
            setSensorIdle();
        }

        club_type = clubType;
        club_id = clubId;
        is_Lefty = isLefty;

        add_ClubSelection(clubId);
        procClubSelection();

        // "Y" maps to LEFT and "N" to RIGHT. An empty string maps to NONE, and any other value
        // falls back to RIGHT.
        if (isLefty.equals("Y"))
        {
            hand_id = "LEFT";
        }
        else if (isLefty.equals("N"))
        {
            hand_id = "RIGHT";
        }
        else if (isLefty.equals(""))
        {
            hand_id = "NONE";
        }
        else
        {
            hand_id = "RIGHT";
        }


        if (swingAnalyzerObj == null)
        {
            swingAnalyzerObj = new SwingAnalyzer();
        }


        // 4: connected state
        if (BluetoothLeService.instance.mConnectionState == 4
                && !isLoadedParam )
        {
            isLoadedParam = true;
        }


        // Practice mode is set before the club id. In tutor mode the agent's play mode is started
        // here and again below when the agent is present.
        SwingAnalyzer.setPracticeMode(PluginMain.isTutorMode);
        if (PluginMain.isTutorMode) {
            mGolfinAgent.startPlayMode(club_id);
        }
        SwingAnalyzer.setClubId(club_id);

        if (Constants.CONTENT_TYPE.equals("Lanvazo")) {
            // Reset so that this call may trigger one fresh parameter download.
            stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_IDLE;
            // A coefficient group counts as loaded once any of its values has been non-zero in some attempt
            boolean okC1 = false, okC2 = false, okC3 = false, okC4 = false, okB1 = false;
            int ii = 0;
            // At most five attempts. The ok flags persist across attempts, so a group confirmed in
            // one pass stays confirmed even if it later reads back as zero. The loop stops early
            // once all five groups are confirmed.
            while (ii < 5) {
                try {
                    float paramC1_0 = (float)SwingAnalyzer.getParamClub(club_id, "coefATrClub__");
                    float paramC1_1 = (float)SwingAnalyzer.getParamClub(club_id, "coefBTrClub__");
                    float paramC1_2 = (float)SwingAnalyzer.getParamClub(club_id, "coefCTrClub__");
                    float paramC1_3 = (float)SwingAnalyzer.getParamClub(club_id, "coefDTrClub__");
                    Log.i(TAG, String.format("param_C1... %2d, coef = %12.6f, %12.6f , %12.6f, %12.6f", ii, paramC1_0, paramC1_1, paramC1_2, paramC1_3));
                    boolean g1 = paramC1_0 != 0, g2 =  paramC1_1 != 0, g3 =  paramC1_2 != 0, g4 =  paramC1_3 != 0;

                    paramC1_0 = (float)SwingAnalyzer.getParamClub(club_id, "coefATrClub1_");
                    paramC1_1 = (float)SwingAnalyzer.getParamClub(club_id, "coefBTrClub1_");
                    paramC1_2 = (float)SwingAnalyzer.getParamClub(club_id, "coefCTrClub1_");
                    paramC1_3 = (float)SwingAnalyzer.getParamClub(club_id, "coefDTrClub1_");
                    Log.i(TAG, String.format("param_C2... %2d, coef = %12.6f, %12.6f , %12.6f, %12.6f", ii, paramC1_0, paramC1_1, paramC1_2, paramC1_3));
                    boolean g5 =  paramC1_0 != 0, g6 =  paramC1_1 != 0, g7 =  paramC1_2 != 0, g8 =  paramC1_3 != 0;


                    paramC1_0 = (float)SwingAnalyzer.getParamClub(club_id, "coefARlClub__");
                    paramC1_1 = (float)SwingAnalyzer.getParamClub(club_id, "coefBRlClub__");
                    paramC1_2 = (float)SwingAnalyzer.getParamClub(club_id, "coefCRlClub__");
                    paramC1_3 = (float)SwingAnalyzer.getParamClub(club_id, "coefDRlClub__");
                    Log.i(TAG, String.format("param_C3... %2d, coef = %12.6f, %12.6f , %12.6f, %12.6f", ii, paramC1_0, paramC1_1, paramC1_2, paramC1_3));
                    boolean g9 =  paramC1_0 != 0, g10 =  paramC1_1 != 0, g11 =  paramC1_2 != 0, g12 =  paramC1_3 != 0;
                    paramC1_0 = (float)SwingAnalyzer.getParamClub(club_id, "coefARlClub1_");
                    paramC1_1 = (float)SwingAnalyzer.getParamClub(club_id, "coefBRlClub1_");
                    paramC1_2 = (float)SwingAnalyzer.getParamClub(club_id, "coefCRlClub1_");
                    paramC1_3 = (float)SwingAnalyzer.getParamClub(club_id, "coefDRlClub1_");
                    Log.i(TAG, String.format("param_C4... %2d, coef = %12.6f, %12.6f , %12.6f, %12.6f", ii, paramC1_0, paramC1_1, paramC1_2, paramC1_3));
                    boolean g13 =  paramC1_0 != 0, g14 =  paramC1_1 != 0, g15 =  paramC1_2 != 0, g16 =  paramC1_3 != 0;

                    paramC1_0 = (float)SwingAnalyzer.getParamBall(club_id, "coefABSpeed__");
                    paramC1_1 = (float)SwingAnalyzer.getParamBall(club_id, "coefBBSpeed__");
                    paramC1_2 = (float)SwingAnalyzer.getParamBall(club_id, "coefCBSpeed__");
                    paramC1_3 = (float)SwingAnalyzer.getParamBall(club_id, "coefDBSpeed__");
                    Log.i(TAG, String.format("param_B1... %2d, coef = %12.6f, %12.6f , %12.6f, %12.6f", ii, paramC1_0, paramC1_1, paramC1_2, paramC1_3));
                    boolean g17 =  paramC1_0 != 0, g18 =  paramC1_1 != 0, g19 =  paramC1_2 != 0, g20 =  paramC1_3 != 0;
                    if (g1 || g2 || g3 || g4) okC1 = true;
                    if (g5 || g6 || g7 || g8) okC2 = true;
                    if (g9 || g10 || g11 || g12) okC3 = true;
                    if (g13 || g14 || g15 || g16) okC4 = true;
                    if (g17 || g18 || g19 || g20) okB1 = true;
                    if (okC1 && okC2 && okC3 && okC4 && okB1) {
                        Log.i(TAG, "Param config 1, 2 Okay.");
                        break;
                    }
                    Log.i(TAG, "Param config 1, 2 Error! Re-downloading Params...");

                    // A download is tried only while the state is still IDLE, and the state was
                    // reset to IDLE just above. Any outcome changes the state to SUCCESS or LOCAL,
                    // so each startPlay call downloads at most once. Later attempts only wait and
                    // read the coefficients again.
                    if (stateParam_Club == Constants.StateParam.PARAM_DOWNLOAD_IDLE) {
                        stateParam_Club = mPHI_Tuner_Club.downloadParamStream("PHI");
                    }

                    if (stateParam_Club == Constants.StateParam.PARAM_DOWNLOAD_SUCCESS)
                    {
                        Log.i(TAG, "PARAM DOWNLOAD SUCCESS. (SERVER)");
                    }
                    else
                    {
                        // Any result other than SUCCESS falls back to the local parameter set, and
                        // the state is recorded as LOCAL.
                        Log.i(TAG, "PARAM_DOWNLOAD_SUCCESS. (LOCAL)");

                        SwingAnalyzer.setParamLCL("LANVAZO");
                        stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_LOCAL;
                    }

                    // With 100 ms between attempts, five failed passes block the calling thread
                    // for at least 500 ms.
                    Thread.sleep(100);
                    // An interrupted wait repeats the attempt without counting it
                    ii++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // The hand setting comes first, so for LANVAZO2 the last value passed is "LANVAZO2".
        SwingAnalyzer.setHandedness(hand_id);

        if (IS_LANVAZO2) { // LANVAZO 2
            SwingAnalyzer.setHandedness("LANVAZO2");
        }



        // Takes the raw clubType argument. It is not checked against club_id.
        SwingAnalyzer.setClubType(club_type);

        // TLV
        if (Constants.CONTENT_TYPE.equals("Lanvazo") ||
                Constants.CONTENT_TYPE.equals("TruMini")) {

            // TLV thresholds apply only to the Lanvazo and TruMini content types. PT uses a start
            // of 0.5/2.0, a limit of 10 and its own address angle of 50/5. D1, W3 and W5 use
            // 20/40, and I3 to I9 use 20/35. PW and AW use 5/30, and SW uses 3/30. Any other id,
            // including lower-case ones, gets 10/20.
            if (club_id.equals("PT")) {

                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 2.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 10.0);
                SwingAnalyzer.setAddressAngle("PT", 50, 5);

            } else if (club_id.equals("D1")) {

                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 20.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 40.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("W3"))
            {

                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 20.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 40.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("W5"))
            {

                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 20.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 40.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("I3"))
            {
                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 20.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 35.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("I4"))
            {

                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 20.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 35.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("I5"))
            {

                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 20.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 35.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("I6"))
            {

                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 20.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 35.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("I7"))
            {
                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 20.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 35.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("I8"))
            {
                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 20.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 35.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("I9"))
            {

                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 20.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 35.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("PW"))
            {
                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 5.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 30.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("AW"))
            {
                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 5.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 30.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else if (club_id.equals("SW"))
            {
                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 3.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 30.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
            else {

                SwingAnalyzer.setTlvStart(club_id, (float) 0.5, (float) 10.0);
                SwingAnalyzer.setTlvLimit(club_id, (float) 20.0);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
        }

        // For club "D1" this gives "<CMD_PLAY_MODE>/D1/</CMD_PLAY_MODE>".
        last_message = "<CMD_PLAY_MODE>/" + club_id + "/</CMD_PLAY_MODE>";


        if (mGolfinAgent != null) {

            // Any mode other than BUTTON_MODE, including the initial "Undefined", requests raw
            // data. Button mode requests rotation.
            if (!DEVICE_MODE.equals("BUTTON_MODE"))
            {
                PluginMain.lastReceivedCommand = Constants.SensorCommand.GET_RAW_DATA;
            }
            else {
                PluginMain.lastReceivedCommand = Constants.SensorCommand.GET_ROTATION;
            }

            // The command must be set before the timer starts. The timer runs on the static
            // Instance, not on this object.
            Instance.rawDataCheckTimer();

            listDataLog.clear();

            mGolfinAgent.startPlayMode(clubId);
            // Sent after play mode has started on the agent.
            Instance.mBLeControl.cmdBLeStopMotion(0);
        }

        Log.i(TAG, "@>> Unity Request [Start play] to start swing ... , clubId: '" + clubId +
                "', isLefty: '" + isLefty + "', clubType: '" + clubType +
                "', hand___id: '" + hand_id + "'");

        return "@>> startPlay command is sent.";
    }


    /**
     * Reduced variant of startPlay. It has no upgrade check and stops no keypad motion. It appends
     * nothing to the API log and loads no parameters. It sets no practice mode or TLV thresholds
     * and starts nothing on the agent. Only the Ex buffers are cleared, but the shared packet
     * counter is reset.
     */
    public String startPlayEx(String clubId, String isLefty, String clubType)
    {

        MessageHandler.isBlinkLED = false;

        if (clubId.equals("PEDO") || clubId.equals("PEDOTEST")) {
            IS_PEDOMETER = true;
        } else {
            IS_PEDOMETER = false;
        }

        apiLog = "API LOG:";

        Log.i(TAG, msgStrt + String.format("%-32s", "API: startPlay Extreme") + msgFnsh);

        stateSensor = Constants.StateSensor.SNSR_PLAY;
        pcktCount = 0;

        listPcktRawEx.clear();
        listByteRawEx.clear();
        listByteRawAllEx.clear();

        if (state_SnsrLED__ != Constants.LEDModeType.SENSOR_IDLE)
        {
            setSensorIdle();
        }

        club_type = clubType;
        club_id = clubId;
        is_Lefty = isLefty;

        add_ClubSelection(clubId);
        procClubSelection();

        // Same mapping as startPlay: "Y" is LEFT, "N" is RIGHT, "" is NONE, and anything else is
        // RIGHT.
        if (isLefty.equals("Y"))
        {
            hand_id = "LEFT";
        }
        else if (isLefty.equals("N"))
        {
            hand_id = "RIGHT";
        }
        else if (isLefty.equals(""))
        {
            hand_id = "NONE";
        }
        else
        {
            hand_id = "RIGHT";
        }


        if (swingAnalyzerObj == null)
        {
            swingAnalyzerObj = new SwingAnalyzer();
        }


        // 4: connected state
        if (BluetoothLeService.instance.mConnectionState == 4
                && !isLoadedParam )
        {
            isLoadedParam = true;
        }


        SwingAnalyzer.setClubId(club_id);
        SwingAnalyzer.setHandedness(hand_id);

        // Overrides the hand setting just made, as in startPlay.
        if (IS_LANVAZO2) { // LANVAZO 2
            SwingAnalyzer.setHandedness("LANVAZO2");
        }


        SwingAnalyzer.setClubType(club_type);

        return "@>> startPlay EXtreme command is sent.";
    }


    /**
     * Exceptions from the analyzer are printed and swallowed, so callers get no failure signal.
     */
    public void setDeviceName(String device) {
        try {

            SwingAnalyzer.setDeviceName(device);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
