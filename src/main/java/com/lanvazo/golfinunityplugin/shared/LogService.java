/*
 * Writes log lines for two channels, data and device info, each through its own lazily opened
 * static stream on a timestamped file in the public LanvaZo folder. The first write on a channel
 * calls checkLogFileAndCreateFolder, which creates the folder or prunes aged files from it, and
 * then the channel's file is created and its stream kept open. Each line is flushed at once, and
 * failures are printed, not thrown, so callers of the two logging methods see no I/O exception.
 */
package com.lanvazo.golfinunityplugin.shared;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Appends text lines to timestamped files under the public LanvaZo folder. It also removes old log
 * files from that folder.
 */
public class LogService {
	public static final String TAG = Constants.APP_TYPE +  "_LogService";
	private int EXTERNAL_STORAGE_PERMISSION_CODE = 23;

	public static LogService instance = null;

	public static FileOutputStream logFile=null;
	public static File sdCardPath;

	public static FileOutputStream logStream = null;
	public static FileOutputStream logInfoStream = null;
    public static String fileName = "";
    public static String fileInfoName = "";
    /**
     * Creates the shared instance on first call. Because the constructor also assigns instance,
     * any later new LogService() replaces the object this returns.
     */
    public static LogService getInstance()
	{
		if ( instance == null )
		{
			instance = new LogService();

			Log.i(TAG, "@>> Activating debgLogr service..." );
		}
		return instance;
	}

	public LogService()
	{
		instance = this;
	}

    /**
     * Deletes only regular files whose name contains lanvazo_golfin_log_ and whose age exceeds 30
     * whole days. A missing folder, a null listing or a caught exception still yields true.
     */
    public boolean deleteMyFiles(String sDir) {
        try
        {
            File dir = new File(sDir, "");
            if (dir.exists())
            {
                File[] files = dir.listFiles();
                if ( files == null)
                    return true;

                for(int i = 0; i < files.length; i++)
                {
                    if(!files[i].isFile())
                        continue;

                    // age of the file in days
                    long last = files[i].lastModified();
                    // Milliseconds are truncated to whole days: a file 30 days and 23 hours old
                    // gives 30 and is kept, while one 31 days old gives 31 and is deleted.
                    int ageInDays = (int) ((System.currentTimeMillis() - last) / 1000 / 3600 / 24);
                    String name = files[i].getName();
                    if(name.contains("lanvazo_golfin_log_") && ageInDays > 30) {
                        Log.d(TAG, "@>> deleting file = " + name);

                        files[i].delete();
                        Thread.sleep(10);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void loggingFile(String className, String content)
	{

	}

	public void loggingData(String className, String content) {
        try {
            // Opened only once. If createNewFile returns false or throws, logStream stays null, so
            // the write below throws and is caught. That line is lost, and the next call tries to
            // open a file again.
            if( logStream==null )
            {
                checkLogFileAndCreateFolder();

                fileName = "data_log_" + DateFormat.format("yyyy-MM-dd_kk-mm-ss", System.currentTimeMillis()).toString()+".txt" ;

                File dir = Environment.getExternalStoragePublicDirectory( File.separator+"LanvaZo"+File.separator);
                Log.v(TAG,dir.getAbsolutePath());
                File file = new File( dir, fileName);
                if( file.createNewFile() ){
                    logStream = new FileOutputStream( file );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG,e.getMessage()+"!!!!!");
        }

        try
        {
            String buf_str;
            {
                buf_str  =  content + "\n" ;
            }
            logStream.write(buf_str.getBytes());
            // Flushing per line puts each entry in the file right away, without waiting for the
            // stream to be closed.
            logStream.flush();
        }
        catch(Exception e){

            e.printStackTrace();
        }
	}

	public void loggingDeviceInfo(String className, String content) {
		try {
			// Same open-once flow as loggingData, but with its own stream and a deviceinfo_log_
			// name, so the two channels write to different files.
			if( logInfoStream==null )
			{
                checkLogFileAndCreateFolder();

				fileInfoName = "deviceinfo_log_" + DateFormat.format("yyyy-MM-dd_kk-mm-ss", System.currentTimeMillis()).toString()+".txt" ;

				File dir = Environment.getExternalStoragePublicDirectory( File.separator+"LanvaZo"+File.separator);
                Log.v(TAG,dir.getAbsolutePath());
                File file = new File( dir, fileInfoName);
                if( file.createNewFile() ){
                    logInfoStream = new FileOutputStream( file );
                }
			}
		} catch (Exception e) {
			e.printStackTrace();
            Log.v(TAG,e.getMessage()+"!!!!!");
		}

		try
		{
			String buf_str;
			{
				buf_str  =  content + "\n" ;
			}
			logInfoStream.write(buf_str.getBytes());
			logInfoStream.flush();
		}
		catch(Exception e){
            e.printStackTrace();
		}
	}

	/**
	 * Shared setup for both channels. Pruning runs only when the folder already exists; a new
	 * folder gets a single mkdir whose result is not checked.
	 */
	public void checkLogFileAndCreateFolder(){

        sdCardPath = Environment.getExternalStoragePublicDirectory("/LanvaZo/");

        if( sdCardPath.exists() && sdCardPath.isDirectory() )
            deleteMyFiles(sdCardPath.getAbsolutePath());
        else
            sdCardPath.mkdir();
	}
}
