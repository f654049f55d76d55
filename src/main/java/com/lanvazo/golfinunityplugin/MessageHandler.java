/*
 * Turns messages from a BLE motion sensor into tagged text replies for the host app through
 * PluginMain.SendMsgToApp and, when a test activity is attached, into broadcast intents.
 * processMessageBody copies each payload into a shared static buffer and dispatches on the message
 * type's ordinal to firmware-update, battery, indication, button and raw-data handlers. Raw
 * 12-byte packets are routed by sensor state and device mode. In swing mode they drive a state
 * machine held in PluginMain.state_Analyser_: feed the native SwingAnalyzer, count packets after
 * an impact, buffer the finish, then run a level-1 and a level-2 analysis whose results become
 * shot and position replies. Nearly all state is static and shared with PluginMain, so the order
 * of checks inside processRawData decides which transitions happen within a single packet.
 */
package com.lanvazo.golfinunityplugin;

import android.content.Intent;
import android.util.Log;

import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.lanvazo.golfinunityplugin.shared.MyMath;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class MessageHandler {
  private static final String TAG = Constants.APP_TYPE + "_MsgHandle";

  /**
   * Value meaning "no pending event" in state_DataLoad_; loadRawData_RunTime resets to it after a
   * pre-address report, so none of the event branches in processRawData fire for that packet.
   */
  static final int DATA_PROC_NORML_	= 0;

  /**
   * Event codes compared with the value SwingAnalyzer.rawDataLoad returns, which is stored in
   * state_DataLoad_; processRawData runs one action per matching code after a packet is loaded.
   */
  static final int DATA_SENS_MOTION__	= 1001;
  static final int DATA_SENS_READY___ = 1002;
  static final int DATA_SENS_ReADDRE_	= 1003;
  static final int DATA_SENS_RlREADY_	= 1004;
  static final int DATA_SENS_ClSHOT__	= 1005;
  static final int DATA_SENS_BgnRCVG_	= 1006;
  static final int DATA_SENS_FlSHOT__	= 1007;
  static final int DATA_SENS_PREREADY = 1008;
  static final int DATA_SENS_INACTIV_	= 1101;
  /**
   * Either impact code makes calcReceivingDataEnd restart the impact and finish countdowns; they
   * differ only in the cntrImpc_Code written (111 or 112), which shows up in the stop log.
   */
  static final int DATA_DCTD_IMPACT__	= 1010;
  static final int DATA_DCTD_PICK3___	= 1011;

  /**
   * Pedometer codes: a match sends a step reply through processPedo or appends a device-test line
   * through processPedoTest.
   */
  static final int DATA_SENS_PEDO____ = 3001;
  static final int DATA_SENS_PEDOTEST = 3002;

  static final int BUTTON_ROTATING___ = 100;

  /**
   * Returned by rawDataLoad in NO_MOTION mode; calcNoMotionState treats 9001 as the sensor waking
   * up.
   */
  static final int SENS_IN_MOTION____ = 9001;
  static final int SENS_NO_MOTION____	= 9002;

  /**
   * Results read from getStateOfAnalyser: 10 and 11 end the level-1 analysis, 20 and 21 the
   * level-2 analysis; any other value means the analysis is still running and is polled again on
   * the next packet.
   */
  static final int ANALYSIS1_SUCCESS_ = 10;
  static final int ANALYSIS1_FAILURE_ = 11;
  static final int ANALYSIS2_SUCCESS_ = 20;
  static final int ANALYSIS2_FAILURE_ = 21;

  static final int DATA_SENS_OutRANG_	= 1102;
	static final int DATA_SENS_ACTIV___ = 1100;
	
	/**
	 * Gates logMsg output and is passed to every rawDataLoad and startAnalyzeSwing call; within
	 * this file it changes only during the temporary swap in the three-argument logMsg.
	 */
	private		static boolean 	debug_mode				        = false;
  /**
   * One buffer for every instance and call: processMessageBody overwrites its front with each
   * payload, and bytes past the current payload keep values from earlier messages.
   */
  private		static byte[] 	transaction_buffer		    = new byte[Constants.MAX_BUFF_SIZE + 100];
	/**
	 * Counts write acknowledgements whose first byte is zero.
	 */
	private 	static int 			write_error_count 		    = 0;


	/**
	 * Last result read by either level poller (rsltAnalyzeSwingLVL1 or rsltAnalyzeSwingLVL2).
	 */
	public	  static int			stateResult				    	  = 0;
	/**
	 * True between a ready reply (calcReady or the ready-again code) and its release; while true,
	 * processAddress sends no address replies and processReadyRelease has something to release.
	 */
	public	  static boolean	isReady					          = false;
	/**
	 * While false, button clicks are ignored and processShotCancel sends no cancel reply;
	 * processShotFailed and calcNoMotionState clear it.
	 */
	public  	static boolean 	isPlay  				          = false;
  /**
   * While true, loadRawData_RunTime skips loading packets into the analyzer.
   */
  public    static boolean  isBlinkLED                  = false;
  public    static boolean	isFwUpdating				        = false;
  public    static boolean 	isArcAngle				          = false;
  /**
   * True when the current packet is all zero (chckEoSPacket) or the finish count has run out; in
   * the level-1 success state it triggers the replay of the buffered finish.
   */
  public    static boolean  isEndOfSwing				        = true;
  /**
   * Lets countRawData_Finish call stopPlay only once; this file sets it to true but never back to
   * false.
   */
  public    static boolean  isSentStopApp               = false;
  public    static boolean  isImpact					          = false;
	public 		static boolean 	isLvl1Strt				   	     = false;

	public    static boolean  isStopSent				          = false;
  /**
   * Last rawDataLoad result, -1 while a load is in progress, or 0 after a pre-address report; read
   * by calcReceivingDataEnd and by the event dispatch in processRawData.
   */
  public    static int      state_DataLoad_			        = DATA_PROC_NORML_;
  /**
   * Button-rotation state: cntr_ZeroRot counts consecutive zero readings and stops growing at 6,
   * cntr_FreqRot counts non-zero readings up to the fourth, and anglRotation sums those readings.
   */
  public    static int      cntr_ZeroRot                = 0, cntr_FreqRot = 0;
  public    static float    anglRotation                = 0;
	/**
	 * calcOrientationAngle reports when this reaches 4, which is every fifth packet.
	 */
	public 		static int			cntrOrnt					          = 0;
  /**
   * Toggle that lets calcContentHandler send the arc angle on every second call.
   */
  public    static int			cntrArcAngle 			          = 0;  
  /**
   * Toggle for tutor-mode arc messages, also on every second loaded packet.
   */
  public    static int      cntrArcXYZ                  = 0;
  /**
   * Impact countdown: cntrImpc counts packets after an impact code, cntrImpc_Code becomes non-zero
   * once an impact is seen, and cntrImpc_Limt (20) is the count that starts level 1. With both
   * counts at zero, processRawData's cntrImpc >= cntrImpc_Limt test already passes, but
   * countRawData_Finish does nothing while cntrFnsh_Code is 0.
   */
  public    static int      cntrImpc                    = 0, cntrImpc_Code = 0;
	public 		static int			cntrImpc_Limt				        = 0;
  /**
   * Finish countdown: cntrFnsh counts packets buffered after the impact, up to cntrFnsh_Limt; 60
   * packets of 12 bytes fill the 720-byte finish buffer.
   */
  public    static int			cntrFnsh				            = 0, cntrFnsh_Code = 0, cntrFnsh_Limt = 60;
  public    static int			cntrInd_Sleep		            = 0;
  /**
   * Head arc cached by calcAddress and strtReceivingData and sent in the address and
   * receiving-data replies.
   */
  public    static float		headArc						          = 0;  
	
  /**
   * Writes msg only when debug_mode is on, mapping the letters i, e, d, v and w to the matching
   * Log call; any other letter logs at info level.
   */
  private static void logMsg(String level, String msg)
  {
    if(debug_mode)
    {
      if(level.equals("i"))
      {
        Log.i(TAG, msg);
      }
      else if(level.equals("e"))
      {
        Log.e(TAG, msg);
      }
      else if(level.equals("d"))
      {
        Log.d(TAG, msg);
      }
      else if(level.equals("v"))
      {
        Log.v(TAG, msg);
      }
      else if(level.equals("w"))
      {
        Log.w(TAG, msg);
      }
      else
      {
        Log.i(TAG, msg);
      }
    }
  }

  /**
   * Logs with debug_mode temporarily replaced by mode and restored afterward, so false silences a
   * high-rate message even in debug mode and true forces one out.
   */
  private static void logMsg(String level, String msg, boolean mode)
  {
    boolean currMode = debug_mode;
    debug_mode = mode;
    logMsg(level, msg);
    debug_mode = currMode;
  }

	/**
	 * Entry point for each BLE message. msg_type is compared with BLEDataType ordinals, so
	 * reordering that enum changes which handler runs. Any exception, including one from arraycopy
	 * when data_length exceeds either array, is caught and its stack trace logged.
	 */
	public void processMessageBody(int msg_type, byte[] buffer, int data_length)
	{
    try
    {
      // Handlers read the shared copy rather than buffer, so the first data_length bytes they see
      // are this message.
      System.arraycopy(buffer, 0, transaction_buffer, 0, data_length);

      if(msg_type == Constants.BLEDataType.REPLY_FIRMWARE_VER___.ordinal())
      {
        processGetBleVerMsg(transaction_buffer, data_length);
      }
      else if(msg_type == Constants.BLEDataType.REPLY_MAC_ADDRESS____.ordinal())
      {
        processMACAddress(transaction_buffer);
      }
      else if(msg_type == Constants.BLEDataType.REPLY_CALIBRATION____.ordinal())
      {
        processCalibrationOffset(transaction_buffer);
      }
      else if(msg_type == Constants.BLEDataType.REPLY_IMAGE_ID_______.ordinal())
      {
        processImageID(transaction_buffer);
      }
      else if(msg_type == Constants.BLEDataType.REPLY_WRITE_IMAGE____.ordinal())
      {
        processWriteImageData(transaction_buffer);
      }
      else if(msg_type == Constants.BLEDataType.REPLY_BATTERY________.ordinal()) 	  // battery level
      {
        processBattery(transaction_buffer);
      }
      else if(msg_type == Constants.BLEDataType.REPLY_CHARGING_______.ordinal()) 		// device is charging
      {
        processCharging();
      }
      else if(msg_type == Constants.BLEDataType.INDICATION_SLEEP_____.ordinal())
      {
        processIndSleep();
      }
      else if(msg_type == Constants.BLEDataType.INDICATION_WAKE_UP___.ordinal())
      {
        processIndWakeUp();
      }
      else if(msg_type == Constants.BLEDataType.INDICATION_POWER_OFF_.ordinal())
      {
        processIndPowerOff();
      }
      else if(msg_type == Constants.BLEDataType.INDICATION_MESSAGE___.ordinal())
      {
        processIndMessage(transaction_buffer);
      }
      else if(msg_type == Constants.BLEDataType.REPLY_BUTTON_CLICK___.ordinal()) 		// button clicked
      {
        // Button clicks are dropped entirely while PluginMain is in pedometer mode.
        if(!PluginMain.IS_PEDOMETER)
          processButtonClick();
      }
      else if(msg_type == Constants.BLEDataType.REPLY_GYRO_MAGN______.ordinal())
      {
        processGyroMagnitude(transaction_buffer);
      }
      else if(msg_type == Constants.BLEDataType.REPLY_RAW_DATA_______.ordinal())
      {
        processRawData(transaction_buffer, data_length);
      }
      else if(msg_type == Constants.BLEDataType.INDICATION_NO_MOTION_.ordinal())
      {
        // The no-motion indication takes the raw-data path as well; processRawData decides from
        // SENSOR_STATE and DEVICE_MODE.
        processRawData(transaction_buffer, data_length);
      }
    }
    catch(Exception e)
    {
      StringWriter errors = new StringWriter();
      e.printStackTrace(new PrintWriter(errors));

      Log.v(TAG, errors.toString());
    }

		// Runs after every message, including one whose handler threw, so the input buffer is
		// always cleared.
		PluginMain.reset_inputBuffer();
	}

	/**
	 * Decodes data_length bytes as a UTF-8 version string, lets the firmware updater classify it,
	 * reports the minimum and installed versions, then acts on the result code. Returns true after
	 * handling, or false after disconnecting when anything throws.
	 */
	public boolean processGetBleVerMsg(byte[] buffer, int data_length)
	{
		try
		{
			String ver = new String(buffer, 0, data_length, "UTF-8");

			int fwCheckResult = PluginMain.mFirmwareUpdater.processDeviceFirmware(ver);

			PluginMain.SendMsgToApp("<FW_MINIMUM_REQUIRED>|" + PluginMain.MINIMUM_FIRMWARE + "|</FW_MINIMUM_REQUIRED>");
			PluginMain.SendMsgToApp("<FW_DEVICE_INSTALLED>|" + PluginMain.DEVICE_FIRMWARE + "|</FW_DEVICE_INSTALLED>");

			// Codes -1, -2 and 1 neither announce an update nor call connectionCompleted; only
			// code 1 logs.
			if(fwCheckResult == -1)
			{
			}
			else if(fwCheckResult == -2)
			{
			}
			else if(fwCheckResult == 1)
			{
				logMsg("i", "updating sensor Fw ...");
			}
			else if(fwCheckResult == 9) 		// update available
			{
				PluginMain.SendMsgToApp("<FW_UPDATE_AVAILABLE>|" + PluginMain.DEVICE_NEW_FIRMWARE + "|</FW_UPDATE_AVAILABLE>");

				// For the first device name tested, startFwUpdate is set to 1 so that
				// processBattery starts the update once the first battery reading passes the
				// minimum. In any of the three check modes it falls back to 0, and the update is
				// only announced.
				if(PluginMain.remote_device.equals("LANVAZO2"))
				{
					PluginMain.startFwUpdate = 1;

					if(
						(PluginMain.mFirmwareUpdater.fw_update_mode == PluginMain.DEV_MODE.FW_UPDATE_DEFAULT_CHECK.getValue())
						|| (PluginMain.mFirmwareUpdater.fw_update_mode == PluginMain.DEV_MODE.FW_UPDATE_BETA_CHECK.getValue())
						|| (PluginMain.mFirmwareUpdater.fw_update_mode == PluginMain.DEV_MODE.FW_UPDATE_CUSTOM_CHECK.getValue())
						)
						PluginMain.startFwUpdate = 0;
				}

				if(!PluginMain.remote_device.equals("SITA-X") && !PluginMain.remote_device.equals("LANVAZO2")
					&& (PluginMain.mFirmwareUpdater.fw_update_mode != PluginMain.DEV_MODE.FW_UPDATE_DEFAULT_CHECK.getValue())
					&& (PluginMain.mFirmwareUpdater.fw_update_mode != PluginMain.DEV_MODE.FW_UPDATE_BETA_CHECK.getValue())
					&& (PluginMain.mFirmwareUpdater.fw_update_mode != PluginMain.DEV_MODE.FW_UPDATE_CUSTOM_CHECK.getValue()))
				{
					// Starts the update right away for every remote device except the ones named
					// here (LANVAZO2 waits for processBattery) and outside the three check modes,
					// which only announce it. Code 10 never starts it from this method.
					PluginMain.Instance.startFwUpdate();
				}
			}
			else if(fwCheckResult == 10)
			{
				// Code 10 completes the connection first, then announces and arms the
				// battery-gated flag as code 9 does, but never calls startFwUpdate directly.
				PluginMain.connectionCompleted();
				PluginMain.SendMsgToApp("<FW_UPDATE_AVAILABLE>|"+PluginMain.DEVICE_NEW_FIRMWARE+"|</FW_UPDATE_AVAILABLE>");

        if(PluginMain.remote_device.equals("LANVAZO2"))
        {
  				PluginMain.startFwUpdate = 1;

  				if(
  					(PluginMain.mFirmwareUpdater.fw_update_mode == PluginMain.DEV_MODE.FW_UPDATE_DEFAULT_CHECK.getValue())
  					|| (PluginMain.mFirmwareUpdater.fw_update_mode == PluginMain.DEV_MODE.FW_UPDATE_BETA_CHECK.getValue())
  					|| (PluginMain.mFirmwareUpdater.fw_update_mode == PluginMain.DEV_MODE.FW_UPDATE_CUSTOM_CHECK.getValue())
  					)
  					PluginMain.startFwUpdate = 0;
        }
			}
			else if(fwCheckResult == 11)
			{
				// Code 11 completes the connection and announces the update without arming it.
				PluginMain.connectionCompleted();
				PluginMain.SendMsgToApp("<FW_UPDATE_AVAILABLE>|"+PluginMain.DEVICE_NEW_FIRMWARE+"|</FW_UPDATE_AVAILABLE>");
			}
			else
			{
				// Every other code, 0 included, only completes the connection.
				PluginMain.connectionCompleted();
			}

			// The buffer is also cleared here, before processMessageBody's own reset.
			PluginMain.reset_inputBuffer();
			return true;
		}
		catch(Exception e)
		{
			logMsg("e", "@>> ERROR: processGetBleVerMsg(...)");
			PluginMain.Instance.disconnectDevice();
			return false;
		}
	}

	/**
	 * Reads six address bytes, writes them in reverse as colon-separated upper-case hex, stores
	 * the text as the device address and reports it with the firmware version. Example: bytes 01
	 * 02 03 04 05 06 give "06:05:04:03:02:01".
	 */
	public void processMACAddress(byte[] buffer)
	{
		try
		{
      byte[] macaddr = {0x00,0x00,0x00,0x00,0x00,0x00};

      int i, j = 0;
      String strAddress = "";

      // bytes arrive in reverse order
      for(i=5;i>=0;i--, j++)
      {
        // %02X on a byte prints its unsigned value, so a byte of -1 prints FF.
        strAddress += String.format("%02X", buffer[i]) + (i>0?":":"");
        macaddr[j] = buffer[i];
      }

      byte macaddr0 = macaddr[0];
      byte macaddr1 = macaddr[1];
      byte macaddr2 = macaddr[2];
      byte macaddr3 = macaddr[3];
      byte macaddr4 = macaddr[4];
      byte macaddr5 = macaddr[5];

			logMsg("i", "@>> device mac address : " + strAddress);

			BluetoothLeService.DEVICE_ADDRESS = strAddress;

			if(strAddress.equals("18:9B:A5:30:00:3B")) 					{	PluginMain.IS_LANVAZO2 = false; }
			else if(strAddress.equals("18:9B:A5:30:00:XX")) 			{	PluginMain.IS_LANVAZO2 = false; }
			else 														{	PluginMain.IS_LANVAZO2 = false; }

			String msg = "<REPLY_DEVICE_INFO>|" + PluginMain.DEVICE_FIRMWARE + "|" + BluetoothLeService.DEVICE_ADDRESS + "|</REPLY_DEVICE_INFO>";

			// The device info is not sent while mConnectionState is STATE_DEVICE_DISCONNECTED.
			if(BluetoothLeService.instance.mConnectionState != BluetoothLeService.STATE_DEVICE_DISCONNECTED)
				PluginMain.SendMsgToApp(msg);

			logMsg("i", msg);
			PluginMain.reset_inputBuffer();
		}
		catch(Exception e)
		{
			logMsg("e", "@>> ERROR: processMACAddress(...)");
			PluginMain.Instance.disconnectDevice();
		}
	}

	/**
	 * Parses six signed 16-bit offsets: accelerometer X, Y, Z from bytes 0 to 5 and gyro X, Y, Z
	 * from bytes 6 to 11. It stores them on PluginMain as comma-joined strings, reports that
	 * calibration finished and turns the device off.
	 */
	private void processCalibrationOffset(byte[] buffer)
	{	
		try
		{
  			byte[] tmp = new byte[2];  	
  			short accX, accY, accZ;
  			short gyroX, gyroY, gyroZ;  			

  			// Each pair is swapped into tmp before getInt2, so the odd-index byte goes first;
  			// processGyroMagnitude and processPower pass their pairs unswapped.
  			tmp[1] = buffer[0];
            tmp[0] = buffer[1];
            accX = MyMath.getInt2(tmp);        
            tmp[1] = buffer[2];
            tmp[0] = buffer[3];
            accY = MyMath.getInt2(tmp);    
            tmp[1] = buffer[4];
            tmp[0] = buffer[5];
            accZ = MyMath.getInt2(tmp);    

            tmp[1] = buffer[6];
            tmp[0] = buffer[7];
            gyroX = MyMath.getInt2(tmp);    
            tmp[1] = buffer[8];
            tmp[0] = buffer[9];
            gyroY = MyMath.getInt2(tmp);    
            tmp[1] = buffer[10];
            tmp[0] = buffer[11];
            gyroZ = MyMath.getInt2(tmp);
  					
			PluginMain.offsetACCL = String.valueOf(accX) + ", " + String.valueOf(accY) + ", " + String.valueOf(accZ);
			PluginMain.offsetGYRO = String.valueOf(gyroX) + ", " + String.valueOf(gyroY) + ", " + String.valueOf(gyroZ);			
		
			PluginMain.SendMsgToApp("<REPLY_CALIBRATION>|FINISH|</REPLY_CALIBRATION>");					
			// The device is turned off right after the finish reply and before the test broadcast
			// goes out.
			PluginMain.Instance.turnoffDevice();
			
	 		if(PluginMain.testActivityProxy != null)
	 		{
	     		Intent intent = new Intent("com.lanvazo.TESTAPP____CALIBRARTION");
	     		intent.putExtra("str_ble_address", BluetoothLeService.DEVICE_ADDRESS);
	     		intent.putExtra("str_offsetACCL", PluginMain.offsetACCL);
	     		intent.putExtra("str_offsetGYRO", PluginMain.offsetGYRO);
	     		PluginMain.mUnityContext.sendBroadcast(intent);
	 		}

	 		Log.i(TAG, "@>> REPLY_CALIBRATION____ : " + PluginMain.offsetACCL);
			logMsg("i", "@>> REPLY_CALIBRATION____ : " + PluginMain.offsetACCL);
		}
		catch(Exception e)
		{
			logMsg("e", "@>> ERROR: processCalibrationOffset(...)");
		}
	}

	/**
	 * Bytes 0 and 1 are the ids of image #1 and image #2. If they are not accepted as new, the
	 * update is reported failed and the device disconnected.
	 */
	public void processImageID(byte[] buffer)
	{
		try
		{
			byte imageId1 = buffer[0];
			byte imageId2 = buffer[1];
			
			if (!PluginMain.mFirmwareUpdater.isNewFwVersion(imageId1, imageId2))
			{
				PluginMain.SendMsgToApp("<BTST>|" + PluginMain.BLE__DEVICE + "_FW_UPDATE_FAILED|</BTST>");
Log.i(TAG, "FW_UPDATE_FAILED 1-----------------------------------");
				PluginMain.Instance.disconnectDevice();
			}

			PluginMain.reset_inputBuffer();
		}
		catch(Exception e)
		{
			logMsg("e", "@>> ERROR: processImageID(...)");
			PluginMain.Instance.disconnectDevice();
		}
	}

	/**
	 * Handles the device's acknowledgement of one image write: it sends the next block through
	 * writeFirmwareImageNext and reports progress. A zero first byte only increments
	 * write_error_count; the next write is issued regardless.
	 */
	public void processWriteImageData(byte[] buffer)
	{
		try
		{
			if(buffer[0] == 0)
			{
				write_error_count++;
			}	

			int update_code = PluginMain.mFirmwareUpdater.writeFirmwareImageNext(false);
			
			// each write carries 32 bytes of the image
			PluginMain.updatingRate += (32.0f / PluginMain.new_image_filesize) * 100.0f;
			
			// With a 64000-byte image, each write adds 0.05 percent, so 2000 writes reach 100.
			// Code 9 forces exactly 100 in case the float sum falls short. Code -1 reports failure
			// and disconnects. Any other code is a progress step, sent as a truncated integer.
			if(update_code == 9)
			{
				PluginMain.updatingRate = 100;
				PluginMain.SendMsgToApp("<BTST>|" + PluginMain.BLE__DEVICE + "_FW_UPDATING|" + PluginMain.updatingRate + "|</BTST>");
				PluginMain.SendMsgToApp("<BTST>|" + PluginMain.BLE__DEVICE + "_FW_UPDATE_COMPLETED|</BTST>");
			}
			else if(update_code == -1)
			{
				PluginMain.SendMsgToApp("<BTST>|" + PluginMain.BLE__DEVICE + "_FW_UPDATE_FAILED|</BTST>");
Log.i(TAG, "FW_UPDATE_FAILED 2-----------------------------------");
				PluginMain.Instance.disconnectDevice();
			}
			else 
			{
				PluginMain.SendMsgToApp("<BTST>|" + PluginMain.BLE__DEVICE + "_FW_UPDATING|" + (int)(PluginMain.updatingRate) + "|</BTST>");
			}

			logMsg("i", "LANVAZO_FW_UPDATING... " + String.format("%3.2f", PluginMain.updatingRate) + "% (FIRMWARE SIZE " + PluginMain.new_image_filesize + " bytes)");
			
			if(PluginMain.testActivityProxy != null)
			{
				Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");	
				
				// The test broadcast repeats the same three-way split; the failure intent carries
				// no progress_rate extra.
				if(update_code == 9)
				{
					PluginMain.updatingRate = 100;
					intent.putExtra("str_status", "update Completed. " + (int)(PluginMain.updatingRate) + "%");
					intent.putExtra("progress_rate", (int)(PluginMain.updatingRate));
				}
				else if(update_code == -1)
				{
					intent.putExtra("str_status", "UPDATE_FAILED... " + (int)(PluginMain.updatingRate) + "%");
					PluginMain.Instance.disconnectDevice();
				}
				else 
				{
					intent.putExtra("str_status", "updating... " + (int)(PluginMain.updatingRate) + "%");
					intent.putExtra("progress_rate", (int)(PluginMain.updatingRate));
				}

				PluginMain.mUnityContext.sendBroadcast(intent);				
			}
		}
		catch(Exception e)
		{
			logMsg("e", "@>> ERROR: processWriteImageData(...)");
			PluginMain.Instance.disconnectDevice();
		}
	}

	/**
	 * Reports the battery level from the first byte, read as unsigned 0 to 255 (a byte of -56
	 * gives 200). It also acts as the battery gate for a firmware update armed by
	 * processGetBleVerMsg.
	 */
	private void processBattery(byte[] buffer)
	{		
		try
		{
			String battery = Integer.toString((short)(buffer[0]&0xff));

			if(PluginMain.stateBattCmdConn == 0)	// store the first battery level received
			{
				PluginMain.stateBattCmdConn = 1;
				PluginMain.valueBattCmdConn = (short)(buffer[0]&0xff);
			}

			String msg = "<REPLY_BATTERY>|" + battery + "|</REPLY_BATTERY>";
			
			if(PluginMain.stateBattCmdConn == 1)	// FW Update 를 위한 최소 배터리 체크 코드
			{
				// Only when startFwUpdate is 1. The first stored reading, not the current one, is
				// compared with minBattFwUpdate: passing moves both flags to 2 and starts the
				// update, failing moves both to 9 and reports BATTERY_LOW. Either way this
				// reading's REPLY_BATTERY is not sent, and from state 2 or 9 on, later readings
				// are reported normally.
				if(PluginMain.startFwUpdate == 1)
				{
					if(PluginMain.valueBattCmdConn >= PluginMain.minBattFwUpdate)
					{
						PluginMain.stateBattCmdConn = 2;
						PluginMain.startFwUpdate = 2;

						PluginMain.Instance.startFwUpdate();
					}
					else
					{
						PluginMain.stateBattCmdConn = 9;
						PluginMain.startFwUpdate = 9;

						String info = "<FW_UPDATE_INFO>|BATTERY_LOW|MIN_" + PluginMain.minBattFwUpdate + "|</FW_UPDATE_INFO>";
						PluginMain.SendMsgToApp(info);
					}

					return;
				}
			}

			PluginMain.SendMsgToApp(msg);
			logMsg("i", msg);

			if(PluginMain.testActivityProxy != null)
			{
				Intent intent = new Intent("com.lanvazo.TESTAPP___BATTERY_LEVEL");
				intent.putExtra("str_battery", battery);
				PluginMain.mUnityContext.sendBroadcast(intent);
			}
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in processBattery() at msg_type == Constants.BLEDataType.REPLY_BATTERY________");
			logMsg("e", "@>> ERROR: processBattery(...)");
		}
	}

	/**
	 * Marks the device as charging, tells the app and disconnects; the disconnect happens before
	 * the test broadcast.
	 */
	public void processCharging()
	{
		try
		{
			PluginMain.isDevice___Charging = true;
			
			PluginMain.SendMsgToApp("<REPLY_CHARGING>|</REPLY_CHARGING>");
			logMsg("i", "<REPLY_CHARGING>|</REPLY_CHARGING>");

			PluginMain.Instance.disconnectDevice();

			if(PluginMain.testActivityProxy != null)
      {
				Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
				intent.putExtra("str_status", "Charging... Disconnecting by app");
				PluginMain.mUnityContext.sendBroadcast(intent);
			}
		}
		catch(Exception e)
		{
			logMsg("e", "@>> ERROR: processCharging(...)");
			PluginMain.Instance.disconnectDevice();
		}
	}

	/**
	 * Reports the sleep indication to the app and, when present, to the test activity.
	 */
	private void processIndSleep()
	{
		try
		{
			PluginMain.SendMsgToApp("<IND_SLEEP>|</IND_SLEEP>");
      Log.i(TAG, "<IND_SLEEP>|</IND_SLEEP>");
			logMsg("i", "<IND_SLEEP>|</IND_SLEEP>");

      if(PluginMain.testActivityProxy != null)
      {
        Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
        intent.putExtra("str_status", "SENSOR IN SLEEP MODE");
        PluginMain.mUnityContext.sendBroadcast(intent);
      }
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in processIndSleep() at msg_type == Constants.BLEDataType.INDICATION_SLEEP_____");
			logMsg("e", "@>> ERROR: processIndSleep(...)");
		}
	}

	/**
	 * Reports the wake-up indication the same way; nothing else changes.
	 */
	private void processIndWakeUp()
	{		
		try
		{
			PluginMain.SendMsgToApp("<IND_WAKEUP>|</IND_WAKEUP>");
      Log.i(TAG, "<IND_WAKEUP>|</IND_WAKEUP>");

      if(PluginMain.testActivityProxy != null)
      {
        Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
        intent.putExtra("str_status", "SENSOR IN ACTIVE MODE");
        PluginMain.mUnityContext.sendBroadcast(intent);
      }
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in processIndWakeUp() at msg_type == Constants.BLEDataType.INDICATION_WAKE_UP___");
			logMsg("e", "@>> ERROR: processIndWakeUp(...)");
		}
	}

	/**
	 * Reports power-off, then disconnects before the test broadcast.
	 */
	private void processIndPowerOff()
	{		
		try
		{
			PluginMain.SendMsgToApp("<IND_POWER_OFF>|</IND_POWER_OFF>");
			Log.i(TAG, "<IND_POWER_OFF>|</IND_POWER_OFF>");
			logMsg("i", "<IND_POWER_OFF>|</IND_POWER_OFF>");
			PluginMain.Instance.disconnectDevice();

      if(PluginMain.testActivityProxy != null)
      {
        Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
        intent.putExtra("str_status", "DEVICE TURNED OFF");
        PluginMain.mUnityContext.sendBroadcast(intent);
      }
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in processIndPowerOff() at msg_type == Constants.BLEDataType.INDICATION_WAKE_UP___");
			logMsg("e", "@>> ERROR: processIndPowerOff(...)");
		}
	}

	/**
	 * Only logs the first two payload bytes as a device id and a parameter; nothing is sent to the
	 * app.
	 */
	public void processIndMessage(byte[] buffer)
	{		
		try
		{
				byte devId = buffer[0];
				byte param = buffer[1];			
			
				Log.i(TAG, "@>> indication desc from device id = " + devId + ", param = " + param);
				logMsg("i", "@>> indication desc from device id = " + devId + ", param = " + param);
		}
		catch(Exception e)
		{
			logMsg("e", "@>> ERROR: processIndMessage(...)");
		}
	}

  /**
   * Handles a switch to no motion: clears isReady, reports inactive, cancels any shot and
   * reinitializes the analyzer. Because isReady is cleared first, the processReadyRelease call
   * below returns at once and sends no release reply.
   */
  private void processStateNoMotion()
  {
    try
    {
      isReady = false;

      PluginMain.SendMsgToApp("<IND_INACTIVE>|</IND_INACTIVE>");
      Log.i(TAG, "<IND_INACTIVE>|</IND_INACTIVE>");
      logMsg("i", "NO_MOTION: " + "<IND_INACTIVE>|</IND_INACTIVE>");

      this.processReadyRelease();
      this.processShotCancel();
      PluginMain.mGolfinAgent.initAnalyzer();
    }
    catch(Exception e)
    {
      Log.i(TAG, "@>> Exception happen in processIndPowerOff() at msg_type == Constants.BLEDataType.INDICATION_WAKE_UP___");
      logMsg("e", "@>> ERROR: processStateNoMotion(...)");
    }
  }

  /**
   * Reports active and reinitializes the analyzer, so the next packets start a fresh analysis.
   */
  private void processStateInMotion()
  {
    try
    {
      PluginMain.SendMsgToApp("<IND_ACTIVE>|</IND_ACTIVE>");
      Log.i(TAG, "<IND_ACTIVE>|</IND_ACTIVE>");
      logMsg("i", "IN_MOTION: " + "<IND_ACTIVE>|</IND_ACTIVE>");

      PluginMain.mGolfinAgent.initAnalyzer();
    }
    catch(Exception e)
    {
      Log.i(TAG, "@>> Exception happen in processIndPowerOff() at msg_type == Constants.BLEDataType.INDICATION_WAKE_UP___");
      logMsg("e", "@>> ERROR: processStateNoMotion(...)");
    }
  }

	/**
	 * A click counts only while isPlay is true. It switches DEVICE_MODE to BUTTON_MODE, so
	 * processRawData sends later packets to calcButtonRotatedAngle. It also records GET_ROTATION
	 * as the last command, restarts the raw-data check timer and idles the LED.
	 */
	private void processButtonClick()
	{		
		try
		{
			if(!isPlay) return;
			
			PluginMain.lastReceivedCommand = Constants.SensorCommand.GET_ROTATION;			
			PluginMain.Instance.rawDataCheckTimer();
			
			if(PluginMain.state_SnsrLED__ != Constants.LEDModeType.SENSOR_IDLE)
			{
				PluginMain.setSensorIdle();
			}
			
			if(!PluginMain.DEVICE_MODE.equals("BUTTON_MODE"))
			{
				PluginMain.DEVICE_MODE = "BUTTON_MODE";
			}
			
			PluginMain.SendMsgToApp("<REPLY_BUTTON_CLICKED>|</REPLY_BUTTON_CLICKED>");
			logMsg("i", "<REPLY_BUTTON_CLICKED>|</REPLY_BUTTON_CLICKED>");

      if(PluginMain.testActivityProxy != null)
      {
				Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");

				// Time of day for the test report, without zero padding, such as 9:5:7 42.
				Calendar cal = Calendar.getInstance();
				String time =
					cal.get(Calendar.HOUR_OF_DAY) + ":" +
					cal.get(Calendar.MINUTE) + ":" +
					cal.get(Calendar.SECOND) + " " +
					cal.get(Calendar.MILLISECOND);
				
				intent.putExtra("str_status", "Button clicked at " + time);
				PluginMain.mUnityContext.sendBroadcast(intent);
			}
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in processButtonClick() at msg_type == Constants.BLEDataType.REPLY_BUTTON_CLICK___");
			logMsg("e", "@>> ERROR: processButtonClick(...)");
		}
	}

	/**
	 * Converts a 16-bit gyro magnitude to a whole number for the test broadcast: value / 1000 *
	 * 10, which is value / 100, truncated toward zero. Example: 1234 gives 12.34, then 12; -150
	 * gives -1. Nothing goes to the app.
	 */
	private void processGyroMagnitude(byte[] buffer)
	{
		try
		{
			float gmv = 0.0f;

			byte[] gyro_magn = new byte[2];

			gyro_magn[0] = buffer[0];
			gyro_magn[1] = buffer[1];

			short gyro_magn_value = MyMath.getInt2(gyro_magn);

			gmv = gyro_magn_value / 1000.0f * 10.0f;

			int gyro_magn_alg = (int)gmv;

			if(PluginMain.testActivityProxy != null)
			{
				Intent intent = new Intent("com.lanvazo.TESTAPP___GYRO_MAGN_ALL");
				intent.putExtra("gyroMag", gyro_magn_alg);
				PluginMain.mUnityContext.sendBroadcast(intent);
			}
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in processGyroMagnitude() at msg_type == Constants.BLEDataType.REPLY_GYRO_MAGN______");
			logMsg("e", "@>> ERROR: processGyroMagnitude(...)");
		}
	}

  /**
   * Per-packet pipeline for raw motion data. The first 12 bytes become the current packet in
   * PluginMain.raw_data_buf_12, which every later step reads. Routing is by SENSOR_STATE, then
   * DEVICE_MODE. Swing mode runs separate if tests in a fixed order, so a step that changes
   * state_Analyser_ lets the later tests in the same call act on the new state.
   */
  public void processRawData(byte[] buffer, int data_length)
  {
    try
    {
      Calendar currDate = Calendar.getInstance();
      currDate.getTime();

      System.arraycopy(buffer, 0, PluginMain.raw_data_buf_12, 0, 12);					// copy one raw data packet for the analyzer

      PluginMain.reset_inputBuffer();

      // Counts packets for the raw-data timer and clears its no-data counter, showing the stream
      // is alive.
      if(PluginMain.isEnabledRawDataTimer)
      {
        PluginMain.currCollectedRawData++;
        PluginMain.cntrNoRwawData = 0;
      }

      // While no motion is flagged, packets only feed the wake-up check.
      if(PluginMain.SENSOR_STATE.equals("NO_MOTION"))
      {
        this.calcNoMotionState();
      }
      else
      {
        if(PluginMain.DEVICE_MODE.equals("BUTTON_MODE"))
        {
          this.calcButtonRotatedAngle();
        }
        else if(PluginMain.DEVICE_MODE.equals("ORIENTATION_MODE"))
        {
          this.calcOrientationAngle();
        }
        else
        {
          // Runs before the state checks, because the level-1 success branch below reads
          // isEndOfSwing for this packet.
          this.chckEoSPacket();

          // Runs before this packet is loaded, so it reacts to the impact code that the previous
          // packet's rawDataLoad left in state_DataLoad_.
          if(PluginMain.state_Analyser_ == Constants.AnalyzerType.STATE_LOAD_DATA_)
          	this.calcReceivingDataEnd();

          if(PluginMain.state_Analyser_ == Constants.AnalyzerType.STATE_LOAD_DATA_)
          {
            // Loads this packet into the analyzer and overwrites state_DataLoad_ with its event
            // code.
            this.loadRawData_RunTime();

            // Tutor mode sends arc data on every second loaded packet: the counter goes 0, then 1,
            // then sends and returns to 0.
            if(PluginMain.isTutorMode)
            {
              if(cntrArcXYZ >= 1)             // arcXYZ while ready, arcDEG otherwise
              {
                if(isReady)
                {
                  this.processArcXYZ();
                }
                else
                {
                  this.processArcDEG();
                }

                cntrArcXYZ = 0;
              }
              else
              {
                cntrArcXYZ++;
              }
            }
          }

          // Starting level 1 switches state_Analyser_ to running, so the running check right after
          // polls for a result in the same call.
          if(PluginMain.state_Analyser_ == Constants.AnalyzerType.STATE_LVL1_STRT_)
          {
						this.strtAnalyzeSwingLVL1();
          }

          if(PluginMain.state_Analyser_ == Constants.AnalyzerType.STATE_LVL1_RNNG_)
          {
						this.rsltAnalyzeSwingLVL1();
          }

          // In the level-1 success state, packets are not loaded live. Once the end of swing is
          // seen, the buffered finish is replayed and the state moves to level-2 start, which the
          // test below starts in this same call.
          if(PluginMain.state_Analyser_ == Constants.AnalyzerType.STATE_LVL1_SCCS_)
          {
            if(isEndOfSwing)            // means that swing raw data is ended
            {
              this.loadRawData_Buffer();
            }
          }
          else
          {
            // Every other state, the load state included, gets the arc-angle reply on every second
            // packet.
            this.calcContentHandler();
          }

					if(PluginMain.state_Analyser_ == Constants.AnalyzerType.STATE_LVL2_STRT_)
					{
						this.strtAnalyzeSwingLVL2();
					}

					if(PluginMain.state_Analyser_ == Constants.AnalyzerType.STATE_LVL2_RNNG_)
					{
						this.rsltAnalyzeSwingLVL2();
					}

          // The impact count advances only after an impact code has set cntrImpc_Code and while
          // still loading. Reaching the limit sets level-1 start, which takes effect on the next
          // packet because the start check above has already run.
          if((cntrImpc_Code != 0) && (PluginMain.state_Analyser_ == Constants.AnalyzerType.STATE_LOAD_DATA_))
          {
            this.countRawData_Impact();
          }

					// Finish buffering starts once the impact count reaches its limit and stops
					// once the 720-byte buffer is full.
					if(cntrImpc >= cntrImpc_Limt)
					{
						if(PluginMain.finish_buf_cntr <= 719)
						{
							this.countRawData_Finish();
						}
					}
          
					// Event dispatch on the stored load code. Outside the load state,
					// state_DataLoad_ keeps the last value set, so these checks see that older
					// code.
					if(state_DataLoad_ == DATA_SENS_PEDO____)			// pedometer
					{
						this.processPedo();
					}

					if(state_DataLoad_ == DATA_SENS_PEDOTEST)			// pedometer
					{
						this.processPedoTest();
					}

					// Ready: the club selection is cleared before the ready reply goes out.
					if(state_DataLoad_ == DATA_SENS_READY___)			// ready
					{						
		  			PluginMain.Instance.del_ClubSelection();
						this.calcReady();
					}

					if(state_DataLoad_ == DATA_SENS_MOTION__)			// address
					{
						this.calcAddress();
					}

					if(state_DataLoad_ == DATA_SENS_BgnRCVG_)			// swing processing
					{
						this.strtReceivingData();
					}

					if(state_DataLoad_ == DATA_SENS_ClSHOT__)			// shot cancel
					{
						// Cancel, failure and out-of-range each call logPcktDevMode after the shot
						// handling.
						this.shotCancel();
						PluginMain.Instance.logPcktDevMode();
					}

					if(state_DataLoad_ == DATA_SENS_FlSHOT__)			// shot failed
					{
						this.shotFailed();
						PluginMain.Instance.logPcktDevMode();
					}

					if(state_DataLoad_ == DATA_SENS_INACTIV_)			// sensor inactive
					{
						this.sensInactive();
					}

					if(state_DataLoad_ == DATA_SENS_OutRANG_)			// outside range
					{
						this.sensOutOfRange();
		  			PluginMain.Instance.logPcktDevMode();
					}

					// Ready again: sets the ready flags and the LED without sending a REPLY_READY
					// message, unlike the ready code above.
					if(state_DataLoad_ == DATA_SENS_ReADDRE_)			// ready again
					{
		  	  	SwingAnalyzer swingAnalyzerObj = PluginMain.swingAnalyzerObj;
		  			int[] addressbuf = swingAnalyzerObj.getReady();

		  			int inserted_angle 	= addressbuf[0];
		  			int shaft_angle 		= addressbuf[1];
		  			int shaft_lean_angle	= addressbuf[2];

						isReady = true;
		  			isArcAngle = true;

		  			if(PluginMain.state_SnsrLED__ != Constants.LEDModeType.SENSOR_REDY)
		  			{
		  				PluginMain.setSensorReady();
		  			}
					}
        }
      }
    }
    catch(Exception e)
    {
Log.i(TAG, "@>> Exception happen in processRawData() at msg_type == Constants.BLEDataType.REPLY_READY");
      logMsg("e", "@>> ERROR: processRawData(...)");
    }
  }

	/**
	 * Sends the address angles only while not ready, from bytes 0, 1 and 2 as signed bytes (-128
	 * to 127), together with the cached head arc. Logging is forced off because this fires for
	 * every address packet.
	 */
	private void processAddress(byte[] buffer)
	{
		try
		{
			short shaft_angle 		= (short)buffer[0];
			short inserted_angle 	= (short)buffer[1];
			short shaft_lean_angle 	= (short)buffer[2];
				
			String msg ="<REPLY_ADDRESSING>|" + (int)shaft_angle + "|" + headArc + "|" + (int)inserted_angle + "|" + (int)shaft_lean_angle + "|</REPLY_ADDRESSING>";

			if(!isReady)
			{
			PluginMain.SendMsgToApp(msg);
			}
			logMsg("i", "<REPLY_ADDRESSING>|" + (int)shaft_angle + "|" + (int)inserted_angle + "|" + (int)shaft_lean_angle + "|</REPLY_ADDRESSING>", false);
			PluginMain.reset_inputBuffer();

			if(PluginMain.testActivityProxy != null)
			{
					Intent intent_address_angle = new Intent("com.lanvazo.TESTAPP___ADDRESS_ANGLE");
					intent_address_angle.putExtra("inserted_angle", (int)inserted_angle);
					intent_address_angle.putExtra("shaft_angle", (int)shaft_angle);
					intent_address_angle.putExtra("shaft_lean_angle", (int)shaft_lean_angle);
					PluginMain.mUnityContext.sendBroadcast(intent_address_angle);
			}
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in processAddress() at msg_type == Constants.BLEDataType.REPLY_ADDRESSING");
			logMsg("e", "@>> ERROR: processAddress(...)");
		}
	}

	/**
	 * Puts the LED in ready and sends the angles from bytes 3, 4 and 5, where calcReady places
	 * them.
	 */
	private void processReady(byte[] buffer)
	{
		try
		{
			if(PluginMain.state_SnsrLED__ != Constants.LEDModeType.SENSOR_REDY)
  			{
  				PluginMain.setSensorReady();
  			}

			short shaft_angle 		= (short)buffer[3];
		    short inserted_angle 	= (short)buffer[4];
			short shaft_lean_angle 	= (short)buffer[5];
				
			String msg ="<REPLY_READY>|" + (int)shaft_angle + "|" + (int)inserted_angle + "|" + (int)shaft_lean_angle + "|</REPLY_READY>";

			PluginMain.SendMsgToApp(msg);
Log.i(TAG, msg);
			logMsg("i", msg);

			if(PluginMain.testActivityProxy != null)
			{
  			Intent intent = new Intent("com.lanvazo.TESTAPP_READY_FOR_SWING");
  			PluginMain.mUnityContext.sendBroadcast(intent);

    			Intent intent_orientation = new Intent("com.lanvazo.TESTAPP_____ORIENTATION");
    			intent_orientation.putExtra("inserted_angle", (int)inserted_angle);
    			intent_orientation.putExtra("shaft_angle", (int)shaft_angle);
    			intent_orientation.putExtra("shaft_lean_angle", (int)shaft_lean_angle);
    			PluginMain.mUnityContext.sendBroadcast(intent_orientation);
			}
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in processReady() at msg_type == Constants.BLEDataType.REPLY_READY");
			logMsg("e", "@>> ERROR: processReady(...)");
		}
	}

	/**
	 * Sends a fixed step reply: step 1, valley 0 and the millisecond field of the current time (0
	 * to 999), not a full timestamp.
	 */
	private void processPedo()
	{
		try
		{
			int step = 1;
			int valley = 0;
			Calendar currDate = Calendar.getInstance();
			int millis = currDate.get(Calendar.MILLISECOND);

			String msg = "<REPLY_EXTREME>|" + step + "|" + valley + "|" + millis + "|</REPLY_EXTREME>";

			PluginMain.SendMsgToApp(msg);
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in processPedo()");
			logMsg("e", "@>> ERROR: processReady(...)");
		}
	}

	/**
	 * Formats the current epoch time and twelve analyzer values (accelerometer, gyro and two noise
	 * groups of three) into one comma-separated line and appends it to PluginMain.listDataLog; an
	 * array shorter than 12 throws and only the error is logged.
	 */
	private void processPedoTest()
	{
		try
		{
			Calendar currDate = Calendar.getInstance();
			int seconds = currDate.get(Calendar.MILLISECOND);
			
	        long 	curTick 	= System.currentTimeMillis();        
			
	    	SwingAnalyzer swingAnalyzerObj = PluginMain.swingAnalyzerObj;
	    	float bufdataDeviceTest[] = swingAnalyzerObj.getDataDeviceTest();
	    	
	        String msg = "";
	        msg = "TIME [milliseconds]:, %d, "
	    		+ "ACCEL [XYZ g]:, %9.3f, %9.3f, %9.3f, "
	    		+ "GYRO [XYZ dps]:, %9.3f, %9.3f, %9.3f, "
	    		+ "Noise [mg/sqrt(Hz)]:, %9.3f, %9.3f, %9.3f, "
	    		+ "Noise [dps/sqrt(Hz)]:, %10.4f, %10.4f, %10.4f, ";
	    	// String.format uses the default locale here, so the decimal separator follows the
	    	// device locale.
	    	msg = String.format(msg 
	    					, curTick
	    					, bufdataDeviceTest[0], bufdataDeviceTest[1], bufdataDeviceTest[2]
	    					, bufdataDeviceTest[3], bufdataDeviceTest[4], bufdataDeviceTest[5]
	    					, bufdataDeviceTest[6], bufdataDeviceTest[7], bufdataDeviceTest[8]
	    					, bufdataDeviceTest[9], bufdataDeviceTest[10], bufdataDeviceTest[11]
	    			);
	    	
	    	
	    	msg = "<DATA_LOG>|" + msg + "|</DATA_LOG>";
	    	Log.i(TAG, msg);
	    	
	    	PluginMain.listDataLog.add(msg);
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in processPedoTest()");
			logMsg("e", "@>> ERROR: processPedoTest(...)");
		}

	}

	/**
	 * Sends the release reply only when isReady goes from true to false, so repeated calls from
	 * the cancel and inactive paths send it once.
	 */
	public static void processReadyRelease()
	{		
		try
		{
			if(!isReady) return;
			
			isReady = false;
			
			PluginMain.SendMsgToApp("<REPLY_READY_RELEASE>|</REPLY_READY_RELEASE>");
Log.i(TAG, "<REPLY_READY_RELEASE>|</REPLY_READY_RELEASE>");
			logMsg("i", "<REPLY_READY_RELEASE>|</REPLY_READY_RELEASE>");
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in processReadyRelease() at msg_type == Constants.BLEDataType.REPLY_READY_RELEASE");
			logMsg("e", "@>> ERROR: processReadyRelease(...)");
		}
	}
	
	/**
	 * The LED goes idle even when no play is running. The finally block always marks the sensor
	 * idle and calls stopPlay, including after the early return, so every caller stops play. The
	 * test report uses zeros and -1 indices to describe an empty shot.
	 */
	public static void processShotCancel()
	{		
		try
		{
			PluginMain.setSensorIdle();
			
			if(!isPlay) return;
			
			PluginMain.SendMsgToApp("<REPLY_SHOT_CANCEL>|</REPLY_SHOT_CANCEL>");
Log.i(TAG, "<REPLY_SHOT_CANCEL>|</REPLY_SHOT_CANCEL>");
			logMsg("i", "<REPLY_SHOT_CANCEL>|</REPLY_SHOT_CANCEL>");

      if(PluginMain.testActivityProxy != null)
      {
        Intent intent_shot_report = new Intent("com.lanvazo.TESTAPP_____SHOT_REPORT");
  			int[] table_values_empty_shot = new int[4];

  			float[] shot_values = new float[] {0,0,0,0,0,0};

  			intent_shot_report.putExtra("linearSpeed", shot_values[0]);
  			intent_shot_report.putExtra("angularSpeed", shot_values[1]);
  			intent_shot_report.putExtra("faceAngle", shot_values[2]);
  			intent_shot_report.putExtra("attackAngle", shot_values[3]);
  			intent_shot_report.putExtra("swingPath", shot_values[4]);
  			intent_shot_report.putExtra("swingTempo", shot_values[5]);   
  			
  			float[] ball_values = new float[] {0,0,0,0,0};	
  			
  			intent_shot_report.putExtra("ballSpeed",  ball_values[0]);
  			intent_shot_report.putExtra("backSpin",   ball_values[1]);
  			intent_shot_report.putExtra("sideSpin",   ball_values[2]);
  			intent_shot_report.putExtra("verLaunch",  ball_values[3]);
  			intent_shot_report.putExtra("horLaunch",  ball_values[4]);

  			table_values_empty_shot = new int[] {-1,-1,-1,-1};
  			  			
  			intent_shot_report.putExtra("indexSetup",  table_values_empty_shot[0]);
  			intent_shot_report.putExtra("indexBack",   table_values_empty_shot[1]);
  			intent_shot_report.putExtra("indexImpact", table_values_empty_shot[2]);
  			intent_shot_report.putExtra("indexFinish", table_values_empty_shot[3]);
  				
  			PluginMain.mUnityContext.sendBroadcast(intent_shot_report);
  			
  			if(PluginMain.testActivityProxy != null)
  			{
  				Intent intent_shot_cancel = new Intent("com.lanvazo.TESTAPP_____SHOT_CANCEL");
      		PluginMain.mUnityContext.sendBroadcast(intent_shot_cancel);
  			}
      }
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in processShotCancel() at msg_type == Constants.BLEDataType.REPLY_READY_RELEASE");
			logMsg("e", "@>> ERROR: processShotCancel(...)");
		}
		finally
		{
			PluginMain.stateSensor = Constants.StateSensor.SNSR_IDLE;
			PluginMain.Instance.stopPlay();
		}
	}

	/**
	 * Releases ready if it is set. If a play was running, clears isPlay and sends the failure
	 * reply. The test report is sent even with no play running, and the finally block always idles
	 * the sensor and stops play.
	 */
	private void processShotFailed()
	{				
		try
		{
			if(isReady)
			{
				isReady = false;

				PluginMain.SendMsgToApp("<REPLY_READY_RELEASE>|</REPLY_READY_RELEASE>");
Log.i(TAG, "<REPLY_READY_RELEASE>|</REPLY_READY_RELEASE>");
			}

			if(isPlay)
			{
				isPlay = false;

				PluginMain.SendMsgToApp("<REPLY_SHOT_FAILED>|0|</REPLY_SHOT_FAILED>");
Log.i(TAG, "<REPLY_SHOT_FAILED>|0|</REPLY_SHOT_FAILED>");

        if(PluginMain.testActivityProxy != null)
        {
          Intent intent_shot_failure = new Intent("com.lanvazo.TESTAPP__LEVEL1_FAILURE");
          PluginMain.mUnityContext.sendBroadcast(intent_shot_failure);
        }
			}

      if(PluginMain.testActivityProxy != null)
      {
        Intent intent_shot_report = new Intent("com.lanvazo.TESTAPP_____SHOT_REPORT");

        int[] table_values_empty_shot = new int[4];

        float[] shot_values = new float[] {0,0,0,0,0,0};

        intent_shot_report.putExtra("linearSpeed", shot_values[0]);
        intent_shot_report.putExtra("angularSpeed", shot_values[1]);
        intent_shot_report.putExtra("faceAngle", shot_values[2]);
        intent_shot_report.putExtra("attackAngle", shot_values[3]);
        intent_shot_report.putExtra("swingPath", shot_values[4]);
        intent_shot_report.putExtra("swingTempo", shot_values[5]);

        float[] ball_values = new float[] {0,0,0,0,0};

        intent_shot_report.putExtra("ballSpeed",  ball_values[0]);
        intent_shot_report.putExtra("backSpin",   ball_values[1]);
        intent_shot_report.putExtra("sideSpin",   ball_values[2]);
        intent_shot_report.putExtra("verLaunch",  ball_values[3]);
        intent_shot_report.putExtra("horLaunch",  ball_values[4]);

        table_values_empty_shot = new int[] {-1,-1,-1,-1};

        intent_shot_report.putExtra("indexSetup",  table_values_empty_shot[0]);
        intent_shot_report.putExtra("indexBack",   table_values_empty_shot[1]);
        intent_shot_report.putExtra("indexImpact", table_values_empty_shot[2]);
        intent_shot_report.putExtra("indexFinish", table_values_empty_shot[3]);

        PluginMain.mUnityContext.sendBroadcast(intent_shot_report);
      }
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in processShotFailed() at msg_type == Constants.BLEDataType.REPLY_READY_RELEASE");
			logMsg("e", "@>> ERROR: processShotCancel(...)");
		}
		finally
		{
			PluginMain.stateSensor = Constants.StateSensor.SNSR_IDLE;
			PluginMain.Instance.stopPlay();
		}
	}

	/**
	 * Switches the LED to swing mode and sends the cached head arc; strtReceivingData refreshes
	 * the arc just before.
	 */
	private void processReceivingData()
	{
		try
		{
			if(PluginMain.state_SnsrLED__ != Constants.LEDModeType.SENSOR_SWNG)
  			{
  				PluginMain.setSensorSwing();
  			}

			String msg ="<REPLY_RECEIVING_DATA>|" + headArc + "|</REPLY_RECEIVING_DATA>";
			
			PluginMain.SendMsgToApp(msg);
Log.i(TAG, msg);
			logMsg("i", msg);
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in processReceivingData() at msg_type == Constants.BLEDataType.REPLY_READY_RELEASE");
			logMsg("e", "@>> ERROR: processReceivingData(...)");
		}
	}

  /**
   * Each of these three pulls the latest arc data from the analyzer and passes it to the matching
   * send method, which applies its own zero filter.
   */
  public void processArcAngle()
  {
    SwingAnalyzer swingAnalyzerObj = PluginMain.swingAnalyzerObj;
    float arcAngl = swingAnalyzerObj.getArcAngle();

    this.calcArcAngle(arcAngl);
  }
  
  public void processArcXYZ()
  {
    SwingAnalyzer swingAnalyzerObj = PluginMain.swingAnalyzerObj;
    float aryArcXYZ[] = swingAnalyzerObj.getArcXYZ();

    this.calcArcXYZ(aryArcXYZ);
  }
  
  public void processArcDEG()
  {
    SwingAnalyzer swingAnalyzerObj = PluginMain.swingAnalyzerObj;
    float aryArcDEG[] = swingAnalyzerObj.getArcDEG();
    
    this.calcArcDEG(aryArcDEG);
  }

	private void processReceivingDataEnd()
	{
		try
		{
			String msg ="<REPLY_RECEIVING_DATA_END>|</REPLY_RECEIVING_DATA_END>";

			PluginMain.SendMsgToApp(msg);
Log.i(TAG, msg);
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in replyREADY_RELEASE() at msg_type == Constants.BLEDataType.REPLY_READY_RELEASE");
		}
	}

  /**
   * Dispatches analysis results. Level-1 success sends the shot, clears the analyzer result and
   * enters the success state, where processRawData waits for the end of swing. Level-1 failure
   * first restarts the countdowns and sends REPLY_RECEIVING_DATA_END if state_DataLoad_ still
   * holds an impact code, then sends the failure. Level-2 results send position replies;
   * rsltAnalyzeSwingLVL2 makes their state changes.
   */
  public void processReplyShot(int msg_type)
  {
    try
    {
      if(msg_type == ANALYSIS1_SUCCESS_)
      {
        this.calcSHOT(msg_type);

  			if(PluginMain.testActivityProxy != null)
  			{
  				PluginMain.Instance.getShotResultData(PluginMain.club_type);
  				PluginMain.Instance.getBallResultData();
  			}
        
  			// Clearing the analyzer's result keeps the next poll from seeing the same success
  			// again.
  			PluginMain.swingAnalyzerObj.setStateOfAnalyser(0);
        PluginMain.state_Analyser_ = Constants.AnalyzerType.STATE_LVL1_SCCS_;
      }
      else if(msg_type == ANALYSIS1_FAILURE_)
      {
        this.calcReceivingDataEnd();
        this.calcSHOT(msg_type);

        PluginMain.swingAnalyzerObj.setStateOfAnalyser(0);
        PluginMain.state_Analyser_ = Constants.AnalyzerType.STATE_LVL1_FAIL_;
      }
      else if(msg_type == ANALYSIS2_SUCCESS_)
      {
        this.replyPOSITION(msg_type);

  			if(PluginMain.club_id.equals("PT"))
  			{
    			if(PluginMain.testActivityProxy != null)
    			{
    				PluginMain.Instance.getShotBothPositions();
    			}
  			}
  			else
  			{
    			if(PluginMain.testActivityProxy != null)
    			{
    				PluginMain.Instance.getShotBothPositions();
    			}
  			}

  			if(PluginMain.testActivityProxy != null)
  			{
  				PluginMain.Instance.getShotMotionMagnitude();
  				PluginMain.Instance.getShotArcAngle();
  				PluginMain.Instance.getShotRotation();
  			}
      }
      else if(msg_type == ANALYSIS2_FAILURE_)
      {
        this.replyPOSITION(msg_type);
      }
    }
    catch(Exception e)
    {
Log.i(TAG, "@>> Exception happen in processReplyShot() at msg_type == Constants.BLEDataType.REPLY_READY_RELEASE");
      logMsg("e", "@>> ERROR: processReplyShot(...)");
    }
  }

	/**
	 * Casts the first three floats to short, truncating toward zero (12.7 gives 12, -3.9 gives
	 * -3), and sends them as inserted, shaft and lean angles. Logging is forced off because
	 * calcOrientationAngle calls this every fifth packet.
	 */
	private void processOrientation(float buffer[])
	{
		try
		{
				short x = (short)(buffer[0]);
				short y = (short)(buffer[1]);
				short z = (short)(buffer[2]);

				short inserted_angle 	= (short)x;
			    short shaft_angle 		= (short)y;
				short shaft_lean_angle 	= (short)z;

				String msg ="<REPLY_ORIENTATION>|" + (int)(inserted_angle) + "|" + (int)(shaft_angle) + "|" + (int)(shaft_lean_angle) + "|</REPLY_ORIENTATION>";

				PluginMain.SendMsgToApp(msg);
				logMsg("i", msg, false);

				if(PluginMain.testActivityProxy != null)
				{
      			Intent intent_orientation = new Intent("com.lanvazo.TESTAPP_____ORIENTATION");
      			intent_orientation.putExtra("inserted_angle", (int)inserted_angle);
      			intent_orientation.putExtra("shaft_angle", (int)shaft_angle);
     			intent_orientation.putExtra("shaft_lean_angle", (int)shaft_lean_angle);
      			PluginMain.mUnityContext.sendBroadcast(intent_orientation);
				}				
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in processOrientation() at msg_type == Constants.BLEDataType.REPLY_ORIENTATION");
logMsg("e", "@>> ERROR: calcOrientationAngle(...) STEP 1");
		}
	}

	/**
	 * Truncates the three rotation magnitudes to short and sends them only to the test activity.
	 */
	private void processGyroMagnitudeAxes(float buffer[])
	{
		try
		{			
			short x = (short)(buffer[0]);
            short y = (short)(buffer[1]);
            short z = (short)(buffer[2]);
			
			short gyro_magnX = (short)x;
			short gyro_magnY = (short)y;
			short gyro_magnZ = (short)z;
			
			if(PluginMain.testActivityProxy != null)
			{
				Intent intent_orientation = new Intent("com.lanvazo.TESTAPP__GYRO_MAGN_AXIS");
				intent_orientation.putExtra("gyro_magnX", (int)gyro_magnX);
				intent_orientation.putExtra("gyro_magnY", (int)gyro_magnY);
				intent_orientation.putExtra("gyro_magnZ", (int)gyro_magnZ);
				PluginMain.mUnityContext.sendBroadcast(intent_orientation);
			}				
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in processGyroMagintude()");
		}
	}

	public void processExitMode()
	{
		PluginMain.Instance.disconnectDevice();
	}

	/**
	 * Reads a 16-bit power value from bytes 0 and 1 in arrival order, without the swap used for
	 * calibration, and reports it.
	 */
	private void processPower(byte[] buffer)
	{
		try
		{
			byte[] data = new byte[2];

			data[0] = buffer[0];
			data[1] = buffer[1];

			String power = Integer.toString(MyMath.getInt2(data));
				
			String msg = "<REPLY_POWER>|" + power + "|</REPLY_POWER>";

			PluginMain.SendMsgToApp(msg);
			logMsg("i", msg);
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in processPower() at msg_type == Constants.BLEDataType.REPLY_POWER");
			logMsg("e", "@>> ERROR: processPower(...)");
		}
	}

	/**
	 * Decodes the whole buffer as UTF-8 and rebuilds a slash-separated message from its first
	 * three fields, so "a/b/c" gives "<ADD_PLAYER>/a/b/c/</ADD_PLAYER>". Fewer than three fields
	 * throw, and only the error is logged.
	 */
	public void processAddPlayer(byte[] buffer)
	{		
		try
		{
			String strAddPlayer = new String(buffer, "UTF-8");
			String[] parts = strAddPlayer.split("/");
								
			PluginMain.SendMsgToApp("<ADD_PLAYER>/" + parts[0] + "/" + parts[1] + "/" + parts[2] + "/</ADD_PLAYER>");
		}
		catch(Exception e)
		{
			logMsg("e", "@>> ERROR: processAddPlayer(...)");
		}
	}

	/**
	 * Arc values within 0.001 of zero are not sent.
	 */
	private void calcArcAngle(float arc)
	{
		try
		{
			if(Math.abs(arc) < 0.001)
			{
				return;
			}

			PluginMain.SendMsgToApp("<REPLY_ARC_SIZE>|" + arc + "|</REPLY_ARC_SIZE>");
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in replyREADY_RELEASE() at msg_type == Constants.BLEDataType.REPLY_READY_RELEASE");
		}
	}
	
	/**
	 * Sends only when at least one axis is non-zero; calcArcDEG below always sends.
	 */
	private void calcArcXYZ(float aryArcXYZ[])
	{
		try
		{    
			String msg = "<REPLY_ARC_XYZ>|" + aryArcXYZ[0] + "|" + aryArcXYZ[1] + "|" + aryArcXYZ[2] + "|</REPLY_ARC_XYZ>";
			
			if(aryArcXYZ[0] != 0 || aryArcXYZ[1] != 0 || aryArcXYZ[2] != 0)
			{
				PluginMain.SendMsgToApp(msg);
			}
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in replyREADY_RELEASE() at msg_type == TUTOR_Constant___.BLEDataType.REPLY_READY_RELEASE");
		}
	}
	
	private void calcArcDEG(float aryArcDEG[])
	{
		try
		{    
			String msg = "<REPLY_ARC_DEG>|" + aryArcDEG[0] + "|" + aryArcDEG[1] + "|" + aryArcDEG[2] + "|</REPLY_ARC_DEG>";
			PluginMain.SendMsgToApp(msg);
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in replyREADY_RELEASE() at msg_type == TUTOR_Constant___.BLEDataType.REPLY_READY_RELEASE");
		}
	}
	
	/**
	 * Sends the level-1 result. On failure it stops play, waits 100 ms on the calling thread, then
	 * clears the input buffer, the finish buffer and its counter, so the next swing buffers from
	 * index 0. Both outcomes advance swing_seq. For a failure the test report keeps zero shot
	 * values but still reads ball results and key positions from the analyzer.
	 */
	private void calcSHOT(int msg_type)
  {
		try
		{
			if(PluginMain.state_SnsrLED__ != Constants.LEDModeType.SENSOR_IDLE)
			{
				PluginMain.setSensorIdle();
			}

			if(msg_type == ANALYSIS1_SUCCESS_)
			{
				PluginMain.SendMsgToApp("<REPLY_SHOT>|0|</REPLY_SHOT>");
Log.i(TAG, "<REPLY_SHOT>|0|</REPLY_SHOT>");
				logMsg("i", "<REPLY_SHOT>|0|</REPLY_SHOT>");
			}

			if(msg_type == ANALYSIS1_FAILURE_)
			{
				PluginMain.Instance.stopPlay();

				try
				{
					Thread.sleep(100);
					PluginMain.reset_inputBuffer();
					Arrays.fill(PluginMain.finish_data_buf, (byte)0);
					PluginMain.finish_buf_cntr = 0;
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}

				Log.e(TAG, "SHOT Failed : (ANALYSIS1_FAILURE_)");

				PluginMain.SendMsgToApp("<REPLY_SHOT_FAILED>|0|</REPLY_SHOT_FAILED>");
Log.i(TAG, "<REPLY_SHOT_FAILED>|0|</REPLY_SHOT_FAILED>");
				logMsg("i", "<REPLY_SHOT_FAILED>|0|</REPLY_SHOT_FAILED>");
			}

			if(msg_type == ANALYSIS1_SUCCESS_ || msg_type == ANALYSIS1_FAILURE_)
			{
  			PluginMain.swing_seq++;
			}

      if(((msg_type == ANALYSIS1_SUCCESS_) || (msg_type == ANALYSIS1_FAILURE_)))
      {
        if(PluginMain.testActivityProxy != null)
        {
        	Intent intent_shot_report = new Intent("com.lanvazo.TESTAPP_____SHOT_REPORT");

          intent_shot_report.putExtra("swing_seq", PluginMain.swing_seq);
          intent_shot_report.putExtra("analyserLevel", msg_type);

          float[] shot_values = new float[] {0,0,0,0,0,0};
          float[] shot_speed  = new float[] {0,0,0};

          if(msg_type == ANALYSIS1_SUCCESS_)
          {
            // Club types R and T use the typed result call; every other type uses the general one.
            if("R".equals(PluginMain.club_type))
            {
              shot_values = PluginMain.swingAnalyzerObj.getShotResultDataByType(PluginMain.club_type);
            }
            else if("T".equals(PluginMain.club_type))
            {
              shot_values = PluginMain.swingAnalyzerObj.getShotResultDataByType(PluginMain.club_type);
            }
            else
            {
              shot_values = PluginMain.swingAnalyzerObj.getShotResultData();
            }

            // Speed data is read only on success; a failure reports the zero triple.
            shot_speed  = PluginMain.swingAnalyzerObj.getShotSpeedData();
          }

          intent_shot_report.putExtra("linearSpeed", shot_values[0]);
          intent_shot_report.putExtra("angularSpeed", shot_values[1]);
          intent_shot_report.putExtra("faceAngle", shot_values[2]);
          intent_shot_report.putExtra("attackAngle", shot_values[3]);
          intent_shot_report.putExtra("swingPath", shot_values[4]);
          intent_shot_report.putExtra("swingTempo", shot_values[5]);
          intent_shot_report.putExtra("speedMagn_", shot_speed[0]);
          intent_shot_report.putExtra("speedStep_", shot_speed[1]);
          intent_shot_report.putExtra("speedAvg__", shot_speed[2]);

          float[] ball_values = PluginMain.swingAnalyzerObj.getBallResultData();

          intent_shot_report.putExtra("ballSpeed",  ball_values[0]);
          intent_shot_report.putExtra("backSpin",   ball_values[1]);
          intent_shot_report.putExtra("sideSpin",   ball_values[2]);
          intent_shot_report.putExtra("verLaunch",  ball_values[3]);
          intent_shot_report.putExtra("horLaunch",  ball_values[4]);

          int[] table_values = PluginMain.swingAnalyzerObj.getKeyPositions();

          intent_shot_report.putExtra("indexSetup",  table_values[0]);
          intent_shot_report.putExtra("indexBack",   table_values[1]);
          intent_shot_report.putExtra("indexImpact", table_values[2]);
          intent_shot_report.putExtra("indexFinish", table_values[3]);

          intent_shot_report.putExtra("swingResult", msg_type);

          PluginMain.mUnityContext.sendBroadcast(intent_shot_report);
        }
      }

      if((msg_type == ANALYSIS1_FAILURE_) && (PluginMain.testActivityProxy != null))
      {
        Intent intent_shot_failure = new Intent("com.lanvazo.TESTAPP__LEVEL1_FAILURE");
        PluginMain.mUnityContext.sendBroadcast(intent_shot_failure);
      }
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in calcSHOT() at msg_type == Constants.BLEDataType.REPLY_SHOT");
			logMsg("e", "@>> ERROR: calcSHOT(...)");
		}
	}

	/**
	 * Level-2 counterpart of calcSHOT. Success sends the position reply. Failure stops play, waits
	 * 100 ms, clears the input and finish buffers and sends the position failure.
	 */
	private void replyPOSITION(int msg_type)
	{
		try
		{
			if(PluginMain.state_SnsrLED__ != Constants.LEDModeType.SENSOR_IDLE)
  			{
  				PluginMain.setSensorIdle();
  			}

			if(msg_type == ANALYSIS2_SUCCESS_)
			{
				PluginMain.SendMsgToApp("<REPLY_POSITION>|</REPLY_POSITION>");
Log.i(TAG, "<REPLY_POSITION>|</REPLY_POSITION>");
				logMsg("i", "<REPLY_POSITION>|</REPLY_POSITION>");

        if(PluginMain.testActivityProxy != null)
        {
          Intent intent_success = new Intent("com.lanvazo.TESTAPP__LEVEL2_SUCCESS");
          PluginMain.mUnityContext.sendBroadcast(intent_success);
        }
			}
			
			if(msg_type == ANALYSIS2_FAILURE_)
			{
				PluginMain.Instance.stopPlay();

				try
				{
					Thread.sleep(100);
					PluginMain.reset_inputBuffer();
					Arrays.fill(PluginMain.finish_data_buf, (byte)0);
					PluginMain.finish_buf_cntr = 0;
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
				
				PluginMain.SendMsgToApp("<REPLY_POSITION_FAILED>|</REPLY_POSITION_FAILED>");
Log.i(TAG, "<REPLY_POSITION_FAILED>|</REPLY_POSITION_FAILED>");
				logMsg("i", "<REPLY_POSITION_FAILED>|</REPLY_POSITION_FAILED>");

        if(PluginMain.testActivityProxy != null)
        {
          Intent intent_failure = new Intent("com.lanvazo.TESTAPP__LEVEL2_FAILURE");
          PluginMain.mUnityContext.sendBroadcast(intent_failure);
        }
			}
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in replyPOSITION() at msg_type == Constants.BLEDataType.REPLY_SHOT");
			logMsg("e", "@>> ERROR: replyPOSITION(...)");
		}
	}

	/**
	 * Reads the ready angles and truncates each to a byte (200 becomes -56) in slots 3 to 5, where
	 * processReady reads them. It then sends the reply and sets isReady, which stops further
	 * address replies.
	 */
	public void calcReady()
	{				
		try
		{
  	  SwingAnalyzer swingAnalyzerObj = PluginMain.swingAnalyzerObj;
  		int[] addressbuf = swingAnalyzerObj.getReady();

  		byte[] buf = new byte[6];

  		buf[3] = (byte)addressbuf[0];
  		buf[4] = (byte)addressbuf[1];
  		buf[5] = (byte)addressbuf[2];

      this.processReady(buf);

  		isReady = true;
  		isArcAngle = true;
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in calcReady() ");
			logMsg("e", "@>> ERROR: calcReady(...)");
		}
	}

	public void calcPedo()
	{				
		try
		{
			this.processPedo();
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in calcReady() ");
			logMsg("e", "@>> ERROR: calcReady(...)");
		}
	}

	/**
	 * Caches the head arc before processAddress so the address reply carries the current value;
	 * each angle is truncated to a byte, so only -128 to 127 pass through unchanged.
	 */
	public void calcAddress()
	{
		try
		{
	    SwingAnalyzer swingAnalyzerObj = PluginMain.swingAnalyzerObj;
  		int[] addressbuf = swingAnalyzerObj.getAddressing();      

  		headArc = swingAnalyzerObj.getHeadArc();

      byte[] buf = new byte[6];

      // processAddress reads the angles from the first three bytes
      buf[0] = (byte)addressbuf[0];
      buf[1] = (byte)addressbuf[1];
      buf[2] = (byte)addressbuf[2];

			this.processAddress(buf);
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in calcAddress() ");
			logMsg("e", "@>> ERROR: calcAddress(...)");
		}
	}

	/**
	 * The ready release goes out before the receiving-data reply, so the app sees them in that
	 * order.
	 */
	public void strtReceivingData()
	{
		SwingAnalyzer swingAnalyzerObj = PluginMain.swingAnalyzerObj;	  		
  		headArc = swingAnalyzerObj.getHeadArc();
  		
		this.processReadyRelease();
		this.processReceivingData();
	}

	/**
	 * This wrapper and the three after it run the shared cancel or failure handling, then clear
	 * isArcAngle.
	 */
	public void shotCancel() 
	{
		this.processShotCancel();

		isArcAngle = false;
	}

	public void shotFailed() 
	{
		this.processShotFailed();		
		isArcAngle = false;
	}

	public void sensInactive() 
	{
		this.processReadyRelease();
		this.processShotCancel();
		
		isArcAngle = false;
	}

	/**
	 * Also idles the LED and clears isReady directly, although processReadyRelease has normally
	 * cleared it already.
	 */
	public void sensOutOfRange() 
	{
		this.processReadyRelease();
		this.processShotCancel();
		PluginMain.setSensorIdle();
		
		if(isReady)
		{
			isReady = false;
		}
		
		isArcAngle = false;
	}

	public void calcContentHandler()
	{
		// isArcAngle is set to true first, so the test below always passes and only cntrArcAngle
		// decides; from a fresh counter, the first call sends nothing and the second call sends.
		isArcAngle = true;

  	if(isArcAngle)
  	{
  		// send the arc angle on every second packet
  		if(cntrArcAngle >= 1)
  		{
				processArcAngle();
    		cntrArcAngle = 0;
  		}
  		else
  		{
				cntrArcAngle++;
  		}
  	}
	}

	/**
	 * Button mode: loads the packet as a BUTTON club and reads the instantaneous rotation. Up to
	 * five zero readings in a row each send 0; cntr_ZeroRot runs 1 to 5, then sticks at 6 and
	 * nothing more is sent. Non-zero readings are summed into anglRotation, and the fourth one
	 * sends a reply and resets all three counters.
	 */
	public void calcButtonRotatedAngle()
	{
		try
		{
			float instAngle = 0;

			if(!PluginMain.club_id.equals("BUTTON"))
			{
				PluginMain.swingAnalyzerObj.setClubId("BUTTON");
			}

			SwingAnalyzer swingAnalyzerObj = PluginMain.swingAnalyzerObj;

			state_DataLoad_ = swingAnalyzerObj.rawDataLoad(PluginMain.raw_data_buf_12, "BUTTON", PluginMain.hand_id, debug_mode);

			instAngle = PluginMain.swingAnalyzerObj.getRotationAngle();

      if(PluginMain.IS_LANVAZO2)
      {
			  // The sign of the reading is flipped when IS_LANVAZO2 is set.
			  instAngle *= -1.0f;
      }

			if(instAngle == 0)
			{
				if(cntr_ZeroRot <= 5)
				{
					cntr_ZeroRot++;
				}
				
				if(cntr_ZeroRot <= 5)
				{
					anglRotation = 0;
					cntr_FreqRot = 0;
					
	        try
	        {				
						if(PluginMain.state_SnsrLED__ != Constants.LEDModeType.SENSOR_IDLE)
	  					PluginMain.setSensorIdle();

						// Locale.ENGLISH keeps the decimal point a dot; "#.##" gives at most two
						// decimals and no trailing zeros, so 3.14159 gives "3.14" and 2.0 gives
						// "2".
						DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
						df.setMaximumFractionDigits(2);

						String angle = df.format(instAngle);

						String msg = "<REPLY_BUTTON_ROTATED_ANGLE>|" + angle + "|</REPLY_BUTTON_ROTATED_ANGLE>";

						PluginMain.SendMsgToApp(msg);
						logMsg("i", msg, false);

            if(PluginMain.testActivityProxy != null)
            {
							Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
							intent.putExtra("str_status", "Button rotated \n (Rotated: " + angle + " degree)");
							PluginMain.mUnityContext.sendBroadcast(intent);
            }
          }
          catch(Exception e)
          {
Log.i(TAG, "@>> Exception happen in calcButtonRotatedAngle() at msg_type == Constants.BLEDataType.REPLY_BUTTON_ROTATED_ANGLE");
            logMsg("e", "@>> ERROR: calcButtonRotatedAngle(...) STEP 1");
          }
				}
			}
			else
			{
				cntr_FreqRot++;
				
				if(cntr_FreqRot < 4)
				{
					anglRotation += instAngle;
				}
				else
				{
					// The reply on the fourth reading carries instAngle, the current reading,
					// while the sum in anglRotation is cleared below.
					anglRotation += instAngle;

          try
          {				
						if(PluginMain.state_SnsrLED__ != Constants.LEDModeType.SENSOR_IDLE)
  						PluginMain.setSensorIdle();

						DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
						df.setMaximumFractionDigits(2);

						String angle = df.format(instAngle);

						String msg = "<REPLY_BUTTON_ROTATED_ANGLE>|" + angle + "|</REPLY_BUTTON_ROTATED_ANGLE>";
						PluginMain.SendMsgToApp(msg);
						// Logging is forced on here, unlike the zero-reading reply above.
						logMsg("i", msg, true);

						if(PluginMain.testActivityProxy != null)
						{
							Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
							intent.putExtra("str_status", "Button rotated \n (Rotated: " + angle + " degree)");
							PluginMain.mUnityContext.sendBroadcast(intent);
						}
          }
          catch(Exception e)
          {
Log.i(TAG, "@>> Exception happen in replyBUTTON_ROTATED_ANGLE() at msg_type == Constants.BLEDataType.REPLY_BUTTON_ROTATED_ANGLE");
            logMsg("e", "@>> ERROR: calcButtonRotatedAngle(...) STEP 2");
          }

				  anglRotation = 0;
				  cntr_FreqRot = 0;
				  cntr_ZeroRot = 0;
				}
			}

			PluginMain.reset_inputBuffer();
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in calcButtonRotatedAngle() at msg_type == Constants.BLEDataType.REPLY_GYRO_MAGN______");
			logMsg("e", "@>> ERROR: calcButtonRotatedAngle(...)");
		}
	}
	
	/**
	 * Orientation mode: sets the club id to ORIENTATION on both the analyzer and PluginMain, loads
	 * the packet and copies the orientation and rotation-magnitude arrays. It reports them on
	 * every fifth packet: cntrOrnt counts 0 to 3, and 4 sends and resets.
	 */
	public void calcOrientationAngle()
	{
		try
		{
			if(!PluginMain.club_id.equals("ORIENTATION"))
			{				
				PluginMain.swingAnalyzerObj.setClubId("ORIENTATION");
				PluginMain.club_id = "ORIENTATION";
			}
			
			SwingAnalyzer swingAnalyzerObj = PluginMain.swingAnalyzerObj;
			state_DataLoad_ = swingAnalyzerObj.rawDataLoad(PluginMain.raw_data_buf_12, "ORIENTATION", PluginMain.hand_id, debug_mode);
			
			swingAnalyzerObj = PluginMain.swingAnalyzerObj;
  			float orientationAngles[] = swingAnalyzerObj.getOrientationAngle();
  			float buf[] = new float[orientationAngles.length];
  			
   			for(int i=0;i<orientationAngles.length;i++)
   			{
   				buf[i] = orientationAngles[i];
   			}
   			
  			swingAnalyzerObj = PluginMain.swingAnalyzerObj;
  			float rotationMagn[] = swingAnalyzerObj.getRotationMagn();
   			float gyroMagBuf[] = new float[rotationMagn.length];
    			
   			for(int i=0;i<rotationMagn.length;i++)
   			{
   				gyroMagBuf[i] = rotationMagn[i];
   			}
   			
			if(cntrOrnt == 4)
			{
	    		this.processOrientation(buf);
	    		this.processGyroMagnitudeAxes(gyroMagBuf); 			
	    		cntrOrnt = 0;
			}
			else
			{
				cntrOrnt++;
			}
			
			PluginMain.reset_inputBuffer();
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in calcOrientationAngle() at msg_type == Constants.BLEDataType.REPLY_GYRO_MAGN______");
			logMsg("e", "@>> ERROR: calcOrientationAngle(...)");
		}
	}

	/**
	 * Wake-up check while no motion is flagged. Code 9001 switches SENSOR_STATE to IN_MOTION,
	 * clears the raw packet lists and starts play mode with the current club, unless CONTENT_TYPE
	 * equals the one name tested here and no test activity is attached. Otherwise, once
	 * counter_INACTIVE reaches 5, the state and lists are switched the same way but play ends:
	 * ready is released, the LED idles and isPlay is cleared.
	 */
	public void calcNoMotionState()
	{
		try
		{
			SwingAnalyzer swingAnalyzerObj = PluginMain.swingAnalyzerObj;
			state_DataLoad_ = swingAnalyzerObj.rawDataLoad(PluginMain.raw_data_buf_12, "NO_MOTION", PluginMain.hand_id, debug_mode);

			if(state_DataLoad_ == SENS_IN_MOTION____)
			{
				Log.e(TAG, "@>> calcNoMotionState(...) SENSOR -> ACTIVATED");

				PluginMain.SENSOR_STATE = "IN_MOTION";
				PluginMain.counter_INACTIVE = 0;

				PluginMain.listByteRawAll.clear();
				PluginMain.listByteRaw.clear();
				PluginMain.listPcktRaw.clear();

        if((!Constants.CONTENT_TYPE.equals("Lanvazo")) || (PluginMain.testActivityProxy != null))
        {
  				PluginMain.mGolfinAgent.startPlayMode(PluginMain.club_id);
        }
			}
			else 
			{
				if(PluginMain.counter_INACTIVE >= 5)
				{
					PluginMain.SENSOR_STATE = "IN_MOTION";
					PluginMain.counter_INACTIVE = 0;

					PluginMain.listByteRawAll.clear();
					PluginMain.listByteRaw.clear();
					PluginMain.listPcktRaw.clear();

					this.processReadyRelease();
					PluginMain.setSensorIdle();

					isPlay = false;
				}
			}
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in calcOrientationAngle() at msg_type == Constants.BLEDataType.REPLY_GYRO_MAGN______");
			logMsg("e", "@>> ERROR: calcOrientationAngle(...)");
		}
	}

	public void chckEoSPacket()
	{
		// The end is assumed until a non-zero byte is found.
		isEndOfSwing = true;
		
		// an all-zero packet marks the end of the swing
		for(int i=0;i<PluginMain.raw_data_buf_12.length;i++)
		{
			if(PluginMain.raw_data_buf_12[i] != 0)
			{
				isEndOfSwing = false;
				break;
			}
		}
	}

	/**
	 * Starts the post-impact countdowns when the last load result is an impact code. The finish
	 * count goes to 0 with limit 60 and code 220, and the impact count to 0 with limit 20 and code
	 * 111 or 112. It then sends the receiving-data end reply. While the code persists, each call
	 * restarts both counts from 0.
	 */
	public void calcReceivingDataEnd()
	{
		try
		{
			if(state_DataLoad_ == DATA_DCTD_IMPACT__)
			{
	    		isImpact = true;

				cntrFnsh = 0;
				cntrFnsh_Code = 220;
				cntrFnsh_Limt = 60;

	    		if(PluginMain.club_id.equals("PT"))
	    			cntrFnsh_Limt = 60;

				cntrImpc 		= 0;
				cntrImpc_Code 	= 111;
				cntrImpc_Limt 	= 20;

	    		if(PluginMain.club_id.equals("PT"))
	    			cntrImpc_Limt = 20;

	    		this.processReceivingDataEnd();
	    	}
			else if(state_DataLoad_ == DATA_DCTD_PICK3___)
			{
	    		isImpact = true;

				cntrFnsh = 0;
				cntrFnsh_Code = 220;
				cntrFnsh_Limt = 60;

	    		if(PluginMain.club_id.equals("PT"))
	    			cntrFnsh_Limt = 60;

				cntrImpc 		= 0;
				cntrImpc_Code 	= 112;
				cntrImpc_Limt 	= 20;

	    		if(PluginMain.club_id.equals("PT"))
	    			cntrImpc_Limt = 20;

				this.processReceivingDataEnd();
	    	}
		}
		catch(Exception e)
		{
Log.i(TAG, "@>> Exception happen in replyREADY_RELEASE() at msg_type == Constants.BLEDataType.REPLY_READY_RELEASE");
			logMsg("e", "@>> ERROR: calcReceivingDataEnd(...)");
		}
	}
	
	/**
	 * Loads the current packet unless the LED is blinking. state_DataLoad_ is set to -1 first, so
	 * if rawDataLoad throws, no event code matches. A pre-address code sends the pre-address angle
	 * and becomes 0, so no event branch runs for it.
	 */
	public void loadRawData_RunTime()
	{
		if(isBlinkLED) return;
				
		state_DataLoad_ = -1;

		SwingAnalyzer swingAnalyzerObj = PluginMain.swingAnalyzerObj;
		state_DataLoad_ = swingAnalyzerObj.rawDataLoad(PluginMain.raw_data_buf_12, PluginMain.club_id, PluginMain.hand_id, debug_mode);

		if(state_DataLoad_ == DATA_SENS_PREREADY)			// preaddress
		{
			PluginMain.SendMsgToApp("<REPLY_PREADDRESS_ANGLE>|" + swingAnalyzerObj.getPreAddrAngle() + "|</REPLY_PREADDRESS_ANGLE>");

			state_DataLoad_ = DATA_PROC_NORML_;
		}
	}
	
	/**
	 * Replays the 720 finish bytes through the analyzer as 60 packets of 12, under the finish-load
	 * state, calling the arc handler after each one, which gives 30 arc replies. The live packet
	 * in raw_data_buf_12 is overwritten. Ends in level-2 start.
	 */
	public void loadRawData_Buffer()
	{
		PluginMain.state_Analyser_ = Constants.AnalyzerType.STATE_LOAD_FNSH_;

		for(int i=0;i<720;i+=12)
		{
			for(int j=0;j<12;j++)
			{
				PluginMain.raw_data_buf_12[j] = PluginMain.finish_data_buf[i + j];
				// Forced off because a replay would make 720 log calls.
				logMsg("i", "LOADING SWING FINISH! i = " + i + " j = " + j + " -> " + PluginMain.raw_data_buf_12[j], false);
			}

			state_DataLoad_ = -1;
			
			SwingAnalyzer swingAnalyzerObj = PluginMain.swingAnalyzerObj;
			state_DataLoad_ = swingAnalyzerObj.rawDataLoad(PluginMain.raw_data_buf_12, PluginMain.club_id, PluginMain.hand_id, debug_mode);

			this.calcContentHandler();
		}

		PluginMain.state_Analyser_ = Constants.AnalyzerType.STATE_LVL2_STRT_;
	}

	/**
	 * Advances the impact count and sets the limit to 20 again on every call; the 20th packet
	 * after an impact code moves the analyzer from loading to level-1 start.
	 */
	public void countRawData_Impact()
	{
		cntrImpc++;
		cntrImpc_Limt = 20;

		if(cntrImpc >= cntrImpc_Limt)
		{
			if(PluginMain.state_Analyser_ == Constants.AnalyzerType.STATE_LOAD_DATA_)
			{
				PluginMain.state_Analyser_ = Constants.AnalyzerType.STATE_LVL1_STRT_;
				logMsg("i", "state_Analyser_ == STATE_LOAD_DATA_ cntrImpc_Limt = " + cntrImpc, false);
			}
		}
	}
	
	/**
	 * Copies the current packet into the finish buffer while it has room, 12 bytes per call, so 60
	 * calls fill bytes 0 to 719. From the call where cntrFnsh reaches cntrFnsh_Limt, the bytes are
	 * written as zeros, leaving an all-zero last packet when buffering began at index 0. That call
	 * also marks the end of swing and calls stopPlay once, guarded by isSentStopApp.
	 */
	public void countRawData_Finish()
  {
  	if(cntrFnsh_Code != 0)
		{
  		cntrFnsh++;

			if(PluginMain.finish_buf_cntr <= 719)
			{
				for(int i=0;i<12;i++)
				{
					PluginMain.finish_data_buf[PluginMain.finish_buf_cntr] = PluginMain.raw_data_buf_12[i];

					if(cntrFnsh >= cntrFnsh_Limt)
					{
						PluginMain.finish_data_buf[PluginMain.finish_buf_cntr] = 0;
					}

					logMsg("i", "BUFFERING SWING FINISH finish_buf_cntr = " + PluginMain.finish_buf_cntr + " : " + PluginMain.finish_data_buf[PluginMain.finish_buf_cntr], false);

					PluginMain.finish_buf_cntr++;
				}				
			}
			
			if(cntrFnsh >= cntrFnsh_Limt)
			{
				if(!isEndOfSwing)
				{
					isEndOfSwing = true;
				}
				
				if(!isSentStopApp)
				{
					PluginMain.Instance.stopPlay();
					isSentStopApp = true;
					logMsg("i", "SWING STOP SEND ! (Code " + cntrImpc_Code + ") finish_buf_cntr = " + PluginMain.finish_buf_cntr + " isEndOfSwing = " + isEndOfSwing + " cntrFnsh = " + cntrFnsh, false);
				}
			}
		}
  }

	/**
	 * msg_type is cleared and the state set to running before the analysis starts, so
	 * rsltAnalyzeSwingLVL1 polls on the same packet.
	 */
	public void strtAnalyzeSwingLVL1()
	{
		isLvl1Strt = true;
		PluginMain.msg_type = 0;
		
		PluginMain.state_Analyser_ = Constants.AnalyzerType.STATE_LVL1_RNNG_;		
		
		logMsg("i", "state_Analyser_ == STATE_LVL1_STRT_ cntrImpc_Limt = " + cntrImpc, false);

		SwingAnalyzer swingAnalyzerObj = PluginMain.swingAnalyzerObj;
		swingAnalyzerObj.startAnalyzeSwing(PluginMain.club_id, debug_mode);
	}

	/**
	 * Same steps for level 2, reached after the finish replay.
	 */
	public void strtAnalyzeSwingLVL2()
	{
		PluginMain.msg_type = 0;	
		PluginMain.state_Analyser_ = Constants.AnalyzerType.STATE_LVL2_RNNG_;
		
		logMsg("i", "state_Analyser_ == STATE_LVL2_STRT_ ", false);

		SwingAnalyzer swingAnalyzerObj = PluginMain.swingAnalyzerObj;
		swingAnalyzerObj.startAnalyzeSwing(PluginMain.club_id, debug_mode);
	}

	/**
	 * Polls the level-1 result; any code other than 10 or 11 leaves the state at running, so the
	 * next packet polls again. Failure clears the analyzer result, moves to the failure state,
	 * which no branch of processRawData changes, and stops arc replies.
	 */
	public void rsltAnalyzeSwingLVL1()
	{
		SwingAnalyzer swingAnalyzerObj = PluginMain.swingAnalyzerObj;
		stateResult = swingAnalyzerObj.getStateOfAnalyser();
		
		if(stateResult == ANALYSIS1_SUCCESS_)
		{
			processReplyShot(ANALYSIS1_SUCCESS_);
		}
		else if(stateResult == ANALYSIS1_FAILURE_)
		{
			processReplyShot(ANALYSIS1_FAILURE_);

			PluginMain.swingAnalyzerObj.setStateOfAnalyser(0);
			PluginMain.state_Analyser_ = Constants.AnalyzerType.STATE_LVL1_FAIL_;
			
			isArcAngle = false;
			PluginMain.Instance.logPcktDevMode();
		}
	}

	/**
	 * Level-2 poll: success and failure both clear the analyzer result, set the matching final
	 * state, stop arc replies and log the packets; any other code keeps polling.
	 */
	public void rsltAnalyzeSwingLVL2()
	{
		SwingAnalyzer swingAnalyzerObj = PluginMain.swingAnalyzerObj;
		stateResult = swingAnalyzerObj.getStateOfAnalyser();
		
		if(stateResult == ANALYSIS2_SUCCESS_)
		{
			processReplyShot(ANALYSIS2_SUCCESS_);
			
			PluginMain.swingAnalyzerObj.setStateOfAnalyser(0);
			PluginMain.state_Analyser_ = Constants.AnalyzerType.STATE_LVL2_SCCS_;
			
			isArcAngle = false;
			PluginMain.Instance.logPcktDevMode();
		}
		else if(stateResult == ANALYSIS2_FAILURE_)
		{
			processReplyShot(ANALYSIS2_FAILURE_);
			
			PluginMain.swingAnalyzerObj.setStateOfAnalyser(0);
			PluginMain.state_Analyser_ = Constants.AnalyzerType.STATE_LVL2_FAIL_;
			
			isArcAngle = false;
			PluginMain.Instance.logPcktDevMode();
		}
	}
}
