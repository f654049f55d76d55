/*
 * Loads the native library and declares its entry points. It also builds broadcasts whose extras,
 * "Content", "Command" and "Length", match what Main's receiver reads. The two broadcast helpers
 * need the static context, which Main.initInstance sets. Each returns "SUCCESS" once the broadcast
 * is sent, or "ERROR!" if context is null or an exception occurs.
 */
package com.plugin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NativeLib {
	 
	static {
		// Runs when the class is first initialized, so the library is loaded before any native
		// method on it can be called.
		System.loadLibrary("philibgolf");	
	}
	public static String TAG = "(API)"+"_JAVA";
	public static String CLS = "NativeLib";
	/**
	 * Static, so one context serves every NativeLib; it stays null until Main assigns the
	 * application context.
	 */
	public static Context context = null;
	
	public int BLe_DeviceIndx;
	public String BLe_DeviceName;
	
	/**
	 * Main passes index 0 and the name of the first SharedData device.
	 */
	public NativeLib(int bleDeviceIndx, String bleDevName) {
		BLe_DeviceIndx = bleDeviceIndx;
		BLe_DeviceName = bleDevName;
	}

	
	public String evntBcst2App(String action, String content){
		
		// Stays "ERROR!" unless sendBroadcast is reached.
		String strRetVal = "ERROR!";
				
        try {

        	Intent intent = new Intent(action);
            intent.putExtra("Content", content);           	            	
            
            if ( context == null ) {           	
            	Log.e(TAG, Shared._func_(CLS) + "ERROR! Context iS NULL");
            	
            }else{
                context.sendBroadcast(intent);
                strRetVal = "SUCCESS";
            }
            
		} catch (Exception e) {
			Log.e(TAG, "" + Shared._func_(CLS) );
		}
				
		return strRetVal;
	}


	/**
	 * The byte array is attached as is; dataLen tells the receiver how many bytes to log, while
	 * the whole array is sent to the device.
	 */
	public String evntBcst2Dev(String action, String content, byte[] data, int dataLen){
		
		String strRetVal = "ERROR!";				
        try {        	
        	Intent intent = new Intent(action);        	
        	intent.putExtra("Content", content);		
        	intent.putExtra("Command", data);  
        	intent.putExtra("Length", dataLen);        
            
            if ( context == null ) {           	
            	Log.e(TAG, Shared._func_(CLS) + "ERROR! Context iS NULL");
            	
            } else {            	
                context.sendBroadcast(intent);                
                strRetVal = "SUCCESS";
            }
            
		} catch (Exception e) {
			Log.e(TAG, "" + Shared._func_(CLS) );
		}
				
		return strRetVal;
	}

	
	
	
	/**
	 * Three overloads; Main calls only the three-string form.
	 */
	public native void startPlugin(String s1, String s2, String s3);
	public native void startPlugin(String s1, String s2, String s3, int b);
	public native void startPlugin();
	public native void getLibraryVersion();
	
	public native void getUUIDBLeString();
	public native void cmdConnectBLe();
	public native void cmdDisconnectBLe();
	
	public native void cmdStop();
	public native void cmdOrientation();
	public native void cmdStartPlay(String params);
	public native void getDeviceInfo();
	public native void getBatteryLevel();
	public native void wakeupDevice();
	public native void loadRawData(byte[] data, int dataLen);
	public native void evntBcst2Lib(int evnType, int evntID, String evntTag, String evntMsg);
		
	
}
