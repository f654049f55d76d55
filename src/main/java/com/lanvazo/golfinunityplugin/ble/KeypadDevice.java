package com.lanvazo.golfinunityplugin.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lanvazo.golfinunityplugin.shared.Constants;

/**
 * The keypad that PluginMain drives. PluginMain sets the static context fields, then calls
 * initateInstance() and connectKeypad(); KeypadBLeService does the Bluetooth work.
 */
public class KeypadDevice {
    private final static String TAG = Constants.APP_TYPE + "_KEYPAD";
    public static Activity mActivity = null;
    public static Context mContext = null;
    public static PackageManager mPackageManager = null;
    public static KeypadDevice mInstance = null;
    /**
     * Set by KeypadBLeService once the keypad's services are discovered, so commands can be
     * written; PluginMain clears it on disconnectKeypad().
     */
    public BluetoothDevice mDevice = null;

    public static void initateInstance() {
        mInstance = new KeypadDevice();
    }

    /**
     * Starting the service (again) makes it scan for the keypad and connect to it.
     */
    public void connectKeypad() {
        mContext.startService(new Intent(mContext, KeypadBLeService.class));
    }

    public void motionStart(String parameters) {
        Log.i(TAG, "@>> motionStart: " + parameters);
        sendCommand(Constants.extMotionStart);
    }

    public void motionStop(String parameters) {
        Log.i(TAG, "@>> motionStop: " + parameters);
        sendCommand(Constants.extMotionStop);
    }

    /**
     * PluginMain.extMotionStart() does not check for a connected keypad, so nothing is sent
     * before mDevice is set.
     */
    private void sendCommand(byte[] cmd) {
        if (mDevice != null)
            KeypadBLeService.instanceKeypad.writeCommand(cmd);
    }
}
