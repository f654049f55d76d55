package com.lanvazo.golfinunityplugin.shared;

/**
 * Shared protocol bytes, buffer sizes and state enums used across the plugin.
 */
public class Constants  {

    /**
     * A compile-time constant, so code that tests it is fixed at build time.
     */
    public static final boolean DEBUG_MODE = true;
    public static final boolean DEBUG_ADDR = true;


    public static String CONTENT_TYPE      = "Lanvazo";
    public static final String CONTENT___FW        = "PROD";
	
	/**
	 * Not final, but LogService.TAG and Util.TAG copy it when their classes load, so later changes
	 * do not reach those tags.
	 */
	public static String APP_TYPE =          "(API)";
	
	/**
	 * 0xF7 is above Java's signed byte range, so the cast is needed; the stored value is -9.
	 */
	public static final byte HEADER = (byte) 0xF7;
	
	 // Packet length
    public static final int DATA_PREFIX_LEN = 3;    // 1(Length) ~ 2(Data Type)
    public static final int PACKET_MULTIPLIER = 10; // multiplied length of each packet
    /**
     * 3 + 10 = 13 bytes. Because it is not final, it can be reassigned at runtime.
     */
    public static int RAW_PACKET_LENGTH = DATA_PREFIX_LEN + 10;  // including header
    public static final int MAX_SHOT_FRAMES = 351;
    public static int SHOT_PACKET_LENGTH = 20;
    /**
     * Computed once at class load: 20 * 351 + 10 = 7030. Reassigning SHOT_PACKET_LENGTH later does
     * not change it.
     */
    public static int MAX_BUFF_SIZE = SHOT_PACKET_LENGTH * MAX_SHOT_FRAMES + PACKET_MULTIPLIER;
    

    /******************************************************************************************
     * PACKET BUFFER DATA TYPE
     */
    public enum BLEDataType {

        REPLY_FIRMWARE_VER___,      //0xF7, 0x72, 0x0B,
        REPLY_MAC_ADDRESS____,      //0xF7, 0xA1, 0x06,
        
        // Normal
        REPLY_CALIBRATION____,      //0xF7, 0x81, 0x0C,
        REPLY_IMAGE_ID_______,      //0xF7, 0x74, 0x02,
        REPLY_WRITE_IMAGE____,      //0xF7, 0x76, 0x01,
        REPLY_BATTERY________,      //0xF7, 0x06, 0x01,
        REPLY_CHARGING_______,      //0xF7, 0x77, 0x01,
        INDICATION_SLEEP_____,		//0xF7, 0x91, 0x01,
        INDICATION_WAKE_UP___,      //0xF7, 0x93, 0x01,
        INDICATION_POWER_OFF_,      //0xF7, 0x97, 0x01,
        INDICATION_NO_MOTION_,      //0xF7, 0x9B, 0x01,
        REPLY_BUTTON_CLICK___,      //0xF7, 0x9A, 0x01,


        REPLY_GYRO_MAGN______,      //0xF7, 0x18, 0x02,
        REPLY_RAW_DATA_______,      //0xF7, 0x88, 0x0D,
        /**
         * These three types and the three after them have no prefix listed.
         */
        REPLY_RAW_INCOMPLETE_,      // This type is not valid GATT packet type.
        REPLY_RAW_UNDEFINED__,      // This type is not valid GATT packet type.
        REPLY_RAW_CONTINUE___,      // This type is not valid GATT packet type.
        INDICATION_MESSAGE___,
        REPLY_NO_MOTION______,
        REPLY_IN_MOTION______,
    }

    /******************************************************************************************
     * SENSOR COMMNAD
     */
    public enum SensorCommand {
        GET_RAW_DATA,       // 0xF7, 0x20 and 0x02
        GET_ROTATION,
        GET_ORIENTATION,
        POWER_OFF,
        STOP_RAW_DATA,
		OREINT,
		CALIBRATE,           //0xF7, 0x81, 0x0c
		BATTERY,
		WAKE_UP,            //0xF7, 0x94, 0x01,
    };

    public enum LEDModeType {
		SENSOR_IDLE,                    // 0xF7, 0x2A, 0x01,
		SENSOR_REDY,                    // 0xF7, 0x2B, 0x01,
		SENSOR_SWNG,                    // 0xF7, 0x2C, 0x01,
    };


    /******************************************************************************************
     * RUNNING MODE
     */
    public enum StateSensor {
        SNSR_IDLE,
        SNSR_PLAY,
        SNSR_REDY,
        SNSR_SWNG,
    }


    public enum StateParam {
        PARAM_DOWNLOAD_IDLE,
        PARAM_DOWNLOAD_INPROGRESS,
        PARAM_DOWNLOAD_SUCCESS,
        PARAM_DOWNLOAD_FAILED,
        PARAM_DOWNLOAD_LOCAL,
    }

    /**
     * The numbers in the comments match ordinal(). Inserting or reordering values shifts every
     * number after the change.
     */
    public enum AnalyzerType {
        STATE_LOAD_DATA_,   // 0 - we're loading our rawdata...
        STATE_LVL1_STRT_,   // 1 - We're starting level-1 calculation...
        STATE_LVL1_RNNG_,   // 2 - Running level-1 calculation...
        STATE_LVL1_SCCS_,   // 3 - Level-1 calculation success
        STATE_LVL1_FAIL_,   // 4 - Level-1 calculation failed
        STATE_LOAD_FNSH_,   // 5 - data load finished
        STATE_LVL2_STRT_,   // 6 - started level-2 calculation...
        STATE_LVL2_RNNG_,   // 7 - Running level-2 calculation...
        STATE_LVL2_SCCS_,   // 8 - Level-2 calculation success
        STATE_LVL2_FAIL_,   // 9 - Level-2 calculation failed

    }

    public static final byte[] play_command			 = {HEADER, 0x20, 0x02, 0x01, 0x00} ;//["F7", "20", "02", "01", "00"]
	/**
	 * Any byte above 0x7F needs a (byte) cast because Java bytes are signed. The same applies to
	 * the arrays below.
	 */
	public static final byte[] calibration_command   = {HEADER, (byte) 0x80, 0x01, 0x00}; //["F7", "80", "01", "00"],
	public static final byte[] power_command         = {HEADER, 0x10, 0x01, 0x00};        //["F7", "10", "01", "00"],
    public static final byte[] battery_command       = {HEADER, 0x05, 0x01, 0x00};        //["F7", "05", "01", "00"],
    public static final byte[] orientation_command   = {HEADER, (byte) 0x9b, 0x01, 0x00}; //["F7", "9B", "01", "00"],
    public static final byte[] gyro_command          = {HEADER, 0x17, 0x01, 0x00};        //["F7", "17", "01", "00"],
    /**
     * Holds the same bytes as reboot_command.
     */
    public static final byte[] exit_command          = {HEADER, 0x50, 0x01, 0x00} ;        //["F7", "50", "01", "00"],

	/**
	 * Holds the same bytes as extMotionStop.
	 */
	public static final byte[] stopapp_command     = {HEADER, 0x42, 0x01, 0x00};  //["F7", "42", "01", "00"],
	public static final byte[] stopshot_command    = {HEADER, 0x41, 0x01, 0x00};  //["F7", "41", "01", "00"],
	
	public static final byte[] wakeup_command      = {HEADER, (byte) 0x94, 0x01, 0x00};  //["F7", "94", "01", "00"],
	public static final byte[] idleled_command     = {HEADER, 0x2A, 0x01, 0x00};         //["F7", "2A", "01", "00"], // Sensor LED color command
	public static final byte[] readyled_command    = {HEADER, 0x2B, 0x01, 0x00};         //["F7", "2B", "01", "00"], // Sensor LED color command
	public static final byte[] swingled_command   = {HEADER, 0x2C, 0x01, 0x00};         //["F7", "2C", "01", "00"], // Sensor LED color command
	
	/**
	 * Holds the same bytes as orientation_command, and matches the PCKT_INACTIVE prefix followed
	 * by 0x00.
	 */
	public static final byte[] buttonmode_command = {HEADER, (byte) 0x9B, 0x01, 0x00};  //["F7", "9B", "01", "00"],
	/**
	 * These three frames do not start with HEADER, unlike the other commands.
	 */
	public static final byte[] init_command       = {0x02, 0x00, 0x00, 0x22, 0x03};
	public static final byte[] start_command      = {0x02, 0x00, 0x00, 0x23, 0x03};
	public static final byte[] stop_command       = {0x02, 0x00, 0x00, 0x24, 0x03};
	public static final byte[] fwmode_command    = {HEADER, 0x70, 0x01, 0x00};         //["F7", "70", "01", "00"],
	public static final byte[] fw_imageID_command = {HEADER, 0x73, 0x01, 0x00};        //["F7", "73", "01", "00"],
	public static final byte[] fwversion_command = {HEADER, 0x71, 0x01, 0x00};         //["F7", "71", "01", "00"], // Request current firmware version
	public static final byte[] reboot_command    = {HEADER, 0x50, 0x01, 0x00};         //["F7", "50", "01", "00"],
	public static final byte[] macaddr_command   = {HEADER, (byte) 0xA0, 0x01, 0x00}; //["F7", "A0", 0x01, 0x00],

	public static final byte[] fwmode_command_lanvazo2        = {HEADER, (byte) 0xB0, 0x01, 0x00};   //["F7", "B0", 0x01, 0x00],
	public static final byte[] fw_imageID_command_lanvazo2    = {HEADER, (byte) 0xB3, 0x01, 0x00};   //["F7", "B3", 0x01, 0x00],
	public static final byte[] setinterval_command  = {HEADER, (byte) 0xC0, 0x01, 0x00};  //["F7", "C0", "01", "00"],

	public static final byte[] extMotionStart   = {HEADER, 0x20, 0x01, 0x00};    //["F7", "20", "01", "00"],
    public static final byte[] extMotionStop         = {HEADER, 0x42, 0x01, 0x00};  //["F7", "42", "01", "00"],

    /**
     * Reply prefixes (header, type, length byte) that match the comments on BLEDataType.
     */
    public static final byte[] PCKT___FW_VER    = {HEADER, 0x72, 0x0B};             //["F7", "72", 0x0B],
	public static final byte[] PCKT_MAC_ADDR    = {HEADER, (byte) 0xA1, 0x06};      //["F7", 0xA1, 0x06],
    public static final byte[] PCKT_CALIBRAT    = {HEADER, (byte) 0x81, 0x0c};      //["F7", "81", 0x0c],
	public static final byte[] PCKT_IMAGE_ID    = {HEADER, 0x74, 0x02};             //["F7", 0x74, 0x02],
	public static final byte[] PCKT_WRITEIMG    = {HEADER, 0x76, 0x01};             //["F7", "76", 0x01],
	public static final byte[] PCKT__BATTERY    = {HEADER, 0x06, 0x01};             //["F7", "06", 0x01], // Battery Level
    public static final byte[] PCKT_CHARGING    = {HEADER, 0x77, 0x01};             //["F7", "77", 0x01],
    public static final byte[] PCKT____SLEEP    = {HEADER, (byte) 0x91, 0x01};      //["F7", "91", 0x01],
	public static final byte[] PCKT__WAKE_UP    = {HEADER, (byte) 0x93, 0x01};      //["F7", 0x93, 0x01]
    public static final byte[] PCKT_POWEROFF    = {HEADER, (byte) 0x97, 0x01};      //["F7", 0x97, 0x01],
    public static final byte[] PCKT_INACTIVE    = {HEADER, (byte) 0x9B, 0x01};      //["F7", 0x9B, 0x01],
    public static final byte[] PCKT__BTN_CLK    = {HEADER, (byte) 0x9A, 0x01};      //["F7", 0x9A, 0x01],
	public static final byte[] PCKT_GYROMAGN    = {HEADER, 0x18, 0x02};             //["F7", 0x18, 0x02],
	public static final byte[] PCKT_RAW_DATA    = {HEADER, (byte) 0x88, 0x0D};      //["F7", 0x88, 0x0D],
	public static final byte[] PCKT___KEYPAD    = {HEADER, (byte) 0x89, 0x01};      //["F7", 0x89, 0x01],

	public static final byte[] PCKT_IMAGE_ID_LANVAZO2 = {HEADER, (byte) 0xB4, 0x02};  //["F7", B4, 0x02],
	public static final byte[] PCKT_WRITEIMG_LANVAZO2 = {HEADER, (byte) 0xB6, 0x01};  //["F7", "B6", 0x01],

}
