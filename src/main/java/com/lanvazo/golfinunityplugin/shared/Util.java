package com.lanvazo.golfinunityplugin.shared;

import android.util.Log;

/**
 * Hex-dump helpers for logging packets.
 */
public class Util {
	
	public static final String TAG = Constants.APP_TYPE + "_Util";
	
	/****************************************************************************************
	 * @param arr_ 		GATT packet
	 * @param count_	GATT packet length
	 * @param frame_seq_ frame sequence for group data dump
	 * Usage: Group data dump from GATT when Raw data is received
	*****************************************************************************************/
	public static void dumpFrameData(String title_, byte[] arr_, int count_, int frame_seq_)
	{
		
		if ( arr_ == null || arr_.length <= 0 )
			return;
		
		String outStr = "";
		
		for ( int i = 0; i < count_; i++ )
			outStr = outStr + String.format("%02X ", arr_[i]);
		
		Log.d(TAG, "@>> " + title_ + " : frame_seq = " + frame_seq_ + ", " + arr_.length + " bytes received. [" + outStr + "]" );
	}

	/****************************************************************************************
	 * @param arr_ 		GATT packet
	 * @param count_	GATT packet length
	 * Usage: Data dump from GATT
	 *****************************************************************************************/
	public static void dumpData(String title_, byte[] arr_, int count_)
	{
		
		if ( arr_ == null || arr_.length <= 0 )
			return;
		
		String outStr = "";
		
		for ( int i = 0; i < Math.min( arr_.length, count_ ); i++ )
			outStr = outStr + String.format("%02X ", arr_[i]);

			Log.d(TAG, "@>> " + title_ + ": " + arr_.length + " bytes received. [" + outStr + "]" );
	}

	/****************************************************************************************
	 * @param arr_ 		GATT packet
	 * @param count_	GATT packet length
	 * Usage: Data dump from GATT
	 *****************************************************************************************/
	public static String getDumpData(byte[] arr_, int count_)
	{

		if ( arr_ == null || arr_.length <= 0 )
			return "";

		String outStr = "";

		for ( int i = 0; i < count_; i++ )
			outStr = outStr + String.format("%02X ", arr_[i]);

		return outStr;
	}
	
	/****************************************************************************************
	 * @param arr_ 		GATT packet
	 * @param count_	GATT packet length
	 * Usage: Data dump from GATT
	*****************************************************************************************/
	public static void dumpData(byte[] arr_, int count_)
	{
		
		if ( arr_ == null || arr_.length <= 0 )
			return;
		
		String outStr = "";
		
		for ( int i = 0; i < Math.min( arr_.length, count_ ); i++ )
			outStr = outStr + String.format("%02X ", arr_[i]);
		
		
		Log.d(TAG, "@>> " + arr_.length + " bytes received. [" + outStr + "]" );
	}
}
