/*
 * Holds only string and int constants that describe the text framing of messages. Each message
 * kind is bracketed by an opening tag such as <REPLY_BATTERY> and a closing tag formed by
 * inserting a slash after the opening bracket. That makes every footer exactly one character
 * longer than its header. The int constants form a separate set of message codes: a run from 0x002
 * to 0x009 plus one code set well apart from it. The tag text does not always match the constant
 * name, so the string values, not the names, are what count.
 */
package com.lanvazo.golfinunityplugin;

public class GolfMessage {
	/**
	 * Seven and six are the lengths of the shortest pairs here, "</ACKL>"/"<ACKL>" and
	 * "</DEST>"/"<DEST>". Every other tag is longer, so these two values do not give the length of
	 * most headers and footers.
	 */
	public static final int FOOTER_LENGTH = 7;
	public static final int HEADER_LENGTH = 6;
	
	/**
	 * As with every pair below, the footer repeats the header text with a slash after the opening
	 * angle bracket.
	 */
	public static final String HEADER_API_INFO = "<API_INFO>";
	public static final String FOOTER_API_INFO = "</API_INFO>";
	
	/**
	 * Four firmware tag pairs whose tag text differs from the constant names, for example
	 * HEADER_FW_INFO holds FW_UPDATE_INFO and HEADER_FW_DEVICE holds FW_DEVICE_INSTALLED.
	 */
	public static final String HEADER_FW_UPDATE = "<FW_UPDATE_AVAILABLE>";
	public static final String FOOTER_FW_UPDATE = "</FW_UPDATE_AVAILABLE>";
	public static final String HEADER_FW_DEVICE = "<FW_DEVICE_INSTALLED>";
	public static final String FOOTER_FW_DEVICE = "</FW_DEVICE_INSTALLED>";
	public static final String HEADER_FW_MINIMUM = "<FW_MINIMUM_REQUIRED>";
	public static final String FOOTER_FW_MINIMUM = "</FW_MINIMUM_REQUIRED>";
	public static final String HEADER_FW_INFO = "<FW_UPDATE_INFO>";
	public static final String FOOTER_FW_INFO = "</FW_UPDATE_INFO>";
	
	public static final String HEADER_POWER = "<REPLY_POWER>";
	public static final String FOOTER_POWER = "</REPLY_POWER>";
	
	/**
	 * The only tag text with a CMD_ prefix; the others use REPLY_, IND_ or no prefix at all.
	 */
	public static final String HEADER_RESET = "<CMD_RESET_CONNECTION>";
	public static final String FOOTER_RESET = "</CMD_RESET_CONNECTION>";
	
	public static final String HEADER_CALIBRATION = "<REPLY_CALIBRATION>";
	public static final String FOOTER_CALIBRATION = "</REPLY_CALIBRATION>";
	/**
	 * These five are the only IND_ tags, and HEADER_WAKE_UP's text is IND_WAKEUP with no
	 * underscore between the words.
	 */
	public static final String HEADER_INACTIVE = "<IND_INACTIVE>";
	public static final String FOOTER_INACTIVE = "</IND_INACTIVE>";
	public static final String HEADER_ACTIVE = "<IND_ACTIVE>";
	public static final String FOOTER_ACTIVE = "</IND_ACTIVE>";
	public static final String HEADER_POWER_OFF = "<IND_POWER_OFF>";
	public static final String FOOTER_POWER_OFF = "</IND_POWER_OFF>";
	public static final String HEADER_SLEEP = "<IND_SLEEP>";
	public static final String FOOTER_SLEEP = "</IND_SLEEP>";
	public static final String HEADER_WAKE_UP = "<IND_WAKEUP>";
	public static final String FOOTER_WAKE_UP = "</IND_WAKEUP>";

	public static final String HEADER_AUTH = "<REPLY_AUTH>";
	public static final String FOOTER_AUTH = "</REPLY_AUTH>";
	
	public static final String HEADER_PREADDRESS_ANGLE = "<REPLY_PREADDRESS_ANGLE>";
	public static final String FOOTER_PREADDRESS_ANGLE = "</REPLY_PREADDRESS_ANGLE>";
	/**
	 * The tag text is REPLY_WRONG_INSERTED_ANGLE, which carries a word absent from the constant
	 * name, so match on the string value.
	 */
	public static final String HEADER_INSERTED_ANGLE = "<REPLY_WRONG_INSERTED_ANGLE>";
	public static final String FOOTER_INSERTED_ANGLE = "</REPLY_WRONG_INSERTED_ANGLE>";
	public static final String HEADER_ADDRESSING = "<REPLY_ADDRESSING>";
	public static final String FOOTER_ADDRESSING = "</REPLY_ADDRESSING>";
	
	public static final String HEADER_BATTERY = "<REPLY_BATTERY>";
	public static final String FOOTER_BATTERY = "</REPLY_BATTERY>";
	public static final String HEADER_DEVICE_INFO = "<REPLY_DEVICE_INFO>";
	public static final String FOOTER_DEVICE_INFO = "</REPLY_DEVICE_INFO>";
	public static final String HEADER_ORIENTATION = "<REPLY_ORIENTATION>";
	public static final String FOOTER_ORIENTATION = "</REPLY_ORIENTATION>";
	
	public static final String HEADER_ACK = "<ACKL>";
	public static final String FOOTER_ACK = "</ACKL>";
	/**
	 * The aiming pair's tag text is DEST, not AIMING; like ACKL it is one of the two six-character
	 * headers.
	 */
	public static final String HEADER_AIMING = "<DEST>";
	public static final String FOOTER_AIMING = "</DEST>";
	public static final String HEADER_BUTTON_CLICKED = "<REPLY_BUTTON_CLICKED>";
	public static final String FOOTER_BUTTON_CLICKED = "</REPLY_BUTTON_CLICKED>";
	public static final String HEADER_READY_RELEASE = "<REPLY_READY_RELEASE>";
	public static final String FOOTER_READY_RELEASE = "</REPLY_READY_RELEASE>";
	public static final String HEADER_POSITION = "<REPLY_POSITION>";
	public static final String FOOTER_POSITION = "</REPLY_POSITION>";
	public static final String HEADER_READY = "<REPLY_READY>";
	public static final String FOOTER_READY = "</REPLY_READY>";
	
	public static final String HEADER_POSITION_FAILED = "<REPLY_POSITION_FAILED>";
	public static final String FOOTER_POSITION_FAILED = "</REPLY_POSITION_FAILED>";
	public static final String HEADER_SHOT_FAILED = "<REPLY_SHOT_FAILED>";
	public static final String FOOTER_SHOT_FAILED = "</REPLY_SHOT_FAILED>";
	
	public static final String HEADER_SHOT_CANCEL = "<REPLY_SHOT_CANCEL>";
	public static final String FOOTER_SHOT_CANCEL = "</REPLY_SHOT_CANCEL>";
	
	public static final String HEADER_RECEIVING_DATA = "<REPLY_RECEIVING_DATA>";
	public static final String FOOTER_RECEIVING_DATA = "</REPLY_RECEIVING_DATA>";
	public static final String HEADER_RECEIVING_DATA_END = "<REPLY_RECEIVING_DATA_END>";
	public static final String FOOTER_RECEIVING_DATA_END = "</REPLY_RECEIVING_DATA_END>";
	
	public static final String HEADER_BUTTON_ROTATED_ANGLE = "<REPLY_BUTTON_ROTATED_ANGLE>";
	public static final String FOOTER_BUTTON_ROTATED_ANGLE = "</REPLY_BUTTON_ROTATED_ANGLE>";
	
	public static final String HEADER_CHARGING = "<REPLY_CHARGING>";
	public static final String FOOTER_CHARGING = "</REPLY_CHARGING>";
	
	public static final String HEADER_EXTREME = "<REPLY_EXTREME>";
	public static final String FOOTER_EXTREME = "</REPLY_EXTREME>";
	
	public static final String HEADER_SHOT = "<REPLY_SHOT>";
	public static final String FOOTER_SHOT = "</REPLY_SHOT>";

	/**
	 * Holds the same tag text as HEADER_POSITION and FOOTER_POSITION, so these two pairs cannot be
	 * told apart by their strings alone.
	 */
	public static final String HEADER_POSITION_FRAMES = "<REPLY_POSITION>";
	public static final String FOOTER_POSITION_FRAMES = "</REPLY_POSITION>";
	
	public static final String HEADER_GYRO = "<REPLY_GYRO>";
	public static final String FOOTER_GYRO = "</REPLY_GYRO>";
	
	public static final String HEADER_ARC_SIZE = "<REPLY_ARC_SIZE>";
	public static final String FOOTER_ARC_SIZE = "</REPLY_ARC_SIZE>";
	
	public static final String HEADER_ARC_DEG = "<REPLY_ARC_DEG>";
	public static final String FOOTER_ARC_DEG = "</REPLY_ARC_DEG>";
	
	public static final String HEADER_ARC_XYZ = "<REPLY_ARC_XYZ>";
	public static final String FOOTER_ARC_XYZ = "</REPLY_ARC_XYZ>";
	
	/**
	 * The tag text is DATA_LOG, which shares no spelling with the EXTREMETEST constant name.
	 */
	public static final String HEADER_EXTREMETEST = "<DATA_LOG>";
	public static final String FOOTER_EXTREMETEST = "</DATA_LOG>";
	
	/**
	 * Codes 0x002 through 0x009 are consecutive with no gaps, and none of them is 0x001. The
	 * constant REDY_MESSAGE_READ keeps its spelling as it stands.
	 */
	public static final int AUTH_MESSAGE_READ 		   = 0x002;
	public static final int REDY_MESSAGE_READ 		   = 0x003;
	public static final int AIMING_MESSAGE_READ        = 0x004;
	public static final int INSERT_ANGLE_MESSAGE_READ  = 0x005;
	public static final int SWING_RESULT_MESSAGE_READ  = 0x006;
	public static final int SHOT_FRAMES_MESSAGE_READ   = 0x007;
	public static final int POWER_MESSAGE_READ         = 0x008;
	public static final int ACK_MESSAGE_READ 		   = 0x009;
	
	/**
	 * 0x063 is 99 in decimal, far from the 2 to 9 run above, so it cannot collide with any of
	 * those codes.
	 */
	public static final int RESET_MESSAGE_READ		   = 0x063;
}
