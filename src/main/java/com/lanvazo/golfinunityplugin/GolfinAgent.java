/*
 * Sends commands to the sensor through the shared BluetoothLeService instance and updates static
 * state in PluginMain and MessageHandler along with them. Most senders first sleep 100 ms on the
 * calling thread, which blocks that thread, and an interruption during that sleep skips the write.
 * Several senders store a SensorCommand in PluginMain.lastReceivedCommand before writing.
 * startPlayMode resets the analyzer state through initAnalyzer before it sends the play command.
 * The constructor loads a stored firmware image id into a static field that every instance shares.
 */
package com.lanvazo.golfinunityplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;

public class GolfinAgent {
    public static final String TAG = Constants.APP_TYPE + "_GolfinAgent";

    public static final String FIRMWARE_INFO = "FIRMWARE_INFO";
    
    public static final String new_image_filename = "lanvazo_device_v6_demo.img";
    
    /**
     * Static, so each new GolfinAgent overwrites the value that every instance sees; -1 means no
     * id was stored.
     */
    static int new_fw_image_id = -1;
    Context mContext;

    public GolfinAgent(Context context) {
    	// Reads the FIRMWARE_INFO preferences privately and falls back to -1 when the FW_IMAGE_ID
    	// key is absent.
    	SharedPreferences settings = context.getSharedPreferences(FIRMWARE_INFO, Context.MODE_PRIVATE);
    	new_fw_image_id = settings.getInt("FW_IMAGE_ID", -1);

	    this.mContext = context;
    }

    public void snsrSensorIdle() {
        // The LED state is recorded before the sleep, so an interrupted sleep leaves the state
        // changed while the LED command is never sent.
        PluginMain.state_SnsrLED__ = Constants.LEDModeType.SENSOR_IDLE;
        try {
            // The 100 ms pause comes before the write; an InterruptedException skips the send and
            // is only printed.
            Thread.sleep(100);
            BluetoothLeService.instance.sendToSensor(Constants.idleled_command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void snsrSensorReady() {
        PluginMain.state_SnsrLED__ = Constants.LEDModeType.SENSOR_REDY;
        try {
            Thread.sleep(100);
            BluetoothLeService.instance.sendToSensor(Constants.readyled_command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void snsrSensorSwing() {
        PluginMain.state_SnsrLED__ = Constants.LEDModeType.SENSOR_SWNG;
        try {
            Thread.sleep(100);
            BluetoothLeService.instance.sendToSensor(Constants.swingled_command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * get Mac address from Sensor
     */
    public void getDeviceMACAddress() {
        Log.i(TAG, "@>> getDeviceMACAddress...");
        // Unlike most senders here, this one neither sleeps nor catches exceptions, and it leaves
        // lastReceivedCommand unchanged.
        BluetoothLeService.instance.sendToSensor(Constants.macaddr_command);
    }

    /**
     *get gyro
     */
    public void getGyro() {
        try {
            Thread.sleep(100);
            BluetoothLeService.instance.sendToSensor(Constants.gyro_command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * get orientation
     */
    public void getOrientation() {
        try {
            // The command is recorded before the write, with no delay, and any exception from the
            // send is printed rather than propagated.
            PluginMain.lastReceivedCommand = Constants.SensorCommand.OREINT;
            BluetoothLeService.instance.sendToSensor(Constants.orientation_command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get battery level
     */
    public void getBattery() {
        try {
            PluginMain.lastReceivedCommand = Constants.SensorCommand.BATTERY;
            Thread.sleep(100);
            BluetoothLeService.instance.sendToSensor(Constants.battery_command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Send the power command to the Sensor
     */
    public void startPowerMode() {
        try {
            Thread.sleep(100);
            BluetoothLeService.instance.sendToSensor(Constants.power_command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Write to Sensor and enter to calibration mode
     */
    public void startCalibrationMode() {
        try {
            PluginMain.lastReceivedCommand = Constants.SensorCommand.CALIBRATE;
            Thread.sleep(100);
            BluetoothLeService.instance.sendToSensor(Constants.calibration_command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void stopSendingFrame() {
        try {
            BluetoothLeService.instance.sendToSensor(Constants.stopshot_command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopApp() {
        // Cleared before the sleep and before the disconnect check, so it is reset even when
        // nothing is sent.
        MessageHandler.isArcAngle = false;
        try {
            PluginMain.lastReceivedCommand = Constants.SensorCommand.STOP_RAW_DATA;
            Thread.sleep(100);
            // While disconnected nothing is sent. isArcAngle and lastReceivedCommand have
            // already been updated by then.
            if (BluetoothLeService.instance.mConnectionState == BluetoothLeService.STATE_DEVICE_DISCONNECTED)
                return;
            BluetoothLeService.instance.sendToSensor(Constants.stopapp_command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the delay, the lastReceivedCommand update and the disconnect check that stopApp
     * performs, and catches every exception.
     */
    public void stopAppWithoutDelay() {
        try {
            BluetoothLeService.instance.sendToSensor(Constants.stopapp_command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sleeps both before and after the exit write, so the call blocks for at least 200 ms when it
     * is not interrupted.
     */
    public void exitApp() {
        try {
            PluginMain.lastReceivedCommand = Constants.SensorCommand.POWER_OFF;
            Thread.sleep(100);
            BluetoothLeService.instance.sendToSensor(Constants.exit_command);
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the MessageHandler counters and flags, the frame buffer and the native analyzer to
     * their starting values, with isEndOfSwing set to true. The isPlay flag is left untouched.
     */
    public void initAnalyzer() {
        MessageHandler.cntrOrnt = 0;
        MessageHandler.isReady = false;
        MessageHandler.isArcAngle = false;
        MessageHandler.isEndOfSwing = true;
        MessageHandler.isSentStopApp = false;
        MessageHandler.cntrImpc = 0;
        MessageHandler.cntrImpc_Code = 0;
        MessageHandler.cntrImpc_Limt = 0;
        MessageHandler.cntrFnsh = 0;
        MessageHandler.cntrFnsh_Code = 0;
        MessageHandler.cntrFnsh_Limt = 0;
        MessageHandler.state_DataLoad_ = 0;
        // Frames are cleared only when an analyzer object exists; a null analyzer is skipped
        // without error.
        if (PluginMain.swingAnalyzerObj != null)
            PluginMain.swingAnalyzerObj.clearFrames();
        PluginMain.state_Analyser_ = Constants.AnalyzerType.STATE_LOAD_DATA_;

        PluginMain.finish_buf_cntr = 0;

        // Zeroes 960 entries, so finish_data_buf must hold at least 960 elements or this loop
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 960; i++) {
            PluginMain.finish_data_buf[i] = 0;
        }
        SwingAnalyzer.setStateOfAnalyser(0);
    }
    
    /**
     * Patches byte 3 of Constants.setinterval_command in place, because the array is not copied,
     * so the shared constant keeps the last value written. For example, "PT" writes 0x05 and "DR"
     * writes 0x0A. A null clubId throws NullPointerException before anything is sent.
     */
    public void setInterval(String clubId) {
        byte[] command = Constants.setinterval_command;
        if (clubId.equals("PT")) {
            command[3] = (byte) 0x05;
        } else
            command[3] = (byte) 0x0A;
        try {
            Thread.sleep(100);
            BluetoothLeService.instance.sendToSensor(command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void startPlayMode(String clubId) {
        // The mode and the isPlay flag are set before initAnalyzer runs; initAnalyzer does not
        // clear them.
        PluginMain.DEVICE_MODE = "MOTION_MODE";
        MessageHandler.isPlay = true;

        initAnalyzer();

        // As in setInterval, the shared Constants.play_command array is modified directly: byte 3
        // becomes 0x00 for "PT" and 0x01 for every other club id.
        byte[] command = Constants.play_command;
        if (clubId.equals("PT")) {
            command[3] = (byte) 0x00;
        } else
            command[3] = (byte) 0x01;
        try {
            Thread.sleep(100);
            BluetoothLeService.instance.sendToSensor(command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Send the button mode command to the Sensor
     */
    public void startButtonMode() {
        // Catches every Exception, not only an interruption, so a failed send is printed instead
        // of propagated.
        try {
            Thread.sleep(100);
            BluetoothLeService.instance.sendToSensor(Constants.buttonmode_command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No delay precedes this write, unlike most senders in this class.
     */
    public void wakeupSensor() {
        try {
            PluginMain.lastReceivedCommand = Constants.SensorCommand.WAKE_UP;
            BluetoothLeService.instance.sendToSensor(Constants.wakeup_command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
