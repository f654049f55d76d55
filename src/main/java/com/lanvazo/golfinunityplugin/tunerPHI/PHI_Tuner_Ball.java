/*
 * Loads ball tuning parameters into the swing analyzer from one of three sources, in order: a JSON
 * file downloaded from the tuner server, the rows saved in the local SQLite table, then a JSON
 * asset bundled with the app. checkTuner sets the server path and the expected row count, then
 * calls getNewTuner on the instance held in PluginMain. A downloaded file is parsed by
 * updateServer2Param, which sends each parameter to setAPIParam and saves the list with
 * updateDBParam. When no download is possible or it fails, loadDB2Param reads the table; when the
 * table has too few rows it parses the asset through updateLocal2Param. Each database step makes a
 * fresh PHI_DbHelper through init_DBmngr, which also switches the shared table name to
 * tbParamBall.
 */
package com.lanvazo.golfinunityplugin.tunerPHI;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.util.Log;

import com.lanvazo.golfinunityplugin.ParamConfig;
import com.lanvazo.golfinunityplugin.PluginMain;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PHI_Tuner_Ball {
            
    public static final String TAG = Constants.APP_TYPE + "_ParamPHI";
    
    public static final String PARTNER_API = "LANVAZO";
    
    public static final String SERVER_PATH = "https://config.example/tuner/v03/";
 
    public static final String TUNER__NAME = "PHI";
    public static final String TUNER_EXT_T = "_param_test.json";
    public static final String TUNER_EXT_P = "_param_BALL.json";
    /**
     * Full download URL; checkTuner sets it and downloadTunerStream reads it.
     */
    String srvr__Path___ = "";
    

    // TundingParamHelper    
    int tuner_State__ = 0;   // DEFAULT
    /**
     * The fewest stored rows loadDB2Param accepts before it falls back to the asset; with 0, any
     * row count passes.
     */
    int param_Cntr___ = 0;   // DEFAULT
    
    /**
     * Working list shared by the two JSON parsers; each clears it before filling it.
     */
    ArrayList<ParamConfig> listOfEntries = new ArrayList<ParamConfig>();

    /**
     * Both fields are held as Object and cast at each use, so init_TunerObj or init_DBmngr must
     * run before the wrappers below are called.
     */
    Object tuner_Object_ = null;
    Object tuner_DBmngr_ = null;

    /**
     * The context argument is not kept; database and asset access go through
     * PluginMain.mUnityContext.
     */
    public PHI_Tuner_Ball(Context applicationContext) {
    }

    // TUNER: INIT OBJ 
    public void init_TunerObj() {
        
        // PHI_Tuner_Ball
        tuner_Object_ = PluginMain.mPHI_Tuner_Ball;
            
        tuner_DBmngr_ = PluginMain.PHI_dbHelper;        
   }    
    
    // TUNER: GET NEW 
    public void get_NewTunerObj() {
        
        ((PHI_Tuner_Ball) tuner_Object_).getNewTuner();
   }    
    
    // DB: INIT DB MANAGER 
    public void init_DBmngr() {

        // Makes a new helper on the PHI database at each call; that constructor also sets the
        // static DATABASE_NAME to PHI.
        tuner_DBmngr_ = new PHI_DbHelper(PluginMain.mUnityContext, TUNER__NAME);
        
        // Setting the name after construction still works, because the helper builds its SQL when
        // each query runs. Every other PHI_DbHelper in the process now uses tbParamBall as well.
        PHI_DbHelper.TABLE_PARAM = "tbParamBall";
    }    

    // DB: INIT TbParam 
    public void init_TbParam() {

        ((PHI_DbHelper) tuner_DBmngr_).initTbParam(); 
    }
    
    // DB: ADD PARAM
    public void add_AllParam(ArrayList<ParamConfig> listOfEntries) {

        ((PHI_DbHelper) tuner_DBmngr_).addAllParamConfig(listOfEntries); 
    }
    
    // DB: UPDATE PARAM
    public void update_AllParam(ArrayList<ParamConfig> listOfEntries) {

        ((PHI_DbHelper) tuner_DBmngr_).updateParamConfig(listOfEntries); 
    }
        
    // DB: GET PARAM
    public ArrayList<ParamConfig> get_AllParam() {

        ArrayList<ParamConfig> listOfEntries = new ArrayList<ParamConfig>(); 
        
        listOfEntries = ((PHI_DbHelper) tuner_DBmngr_).getAllParamConfig(); 
        
        return listOfEntries;            
    }

    // DB: COUNT PARAM
    public int count_DBParam() {

        // When the table is missing, countTbParam creates it empty and this returns 0.
        return ((PHI_DbHelper) tuner_DBmngr_).countTbParam();
    }

    // DB: CLOSE DB MANAGER
    public void close_DBmngr() {
        
        ((PHI_DbHelper) tuner_DBmngr_).close();
    }

    // API: SET TMG_ACCMU_API
    public void setAPIParam( ParamConfig param) {

        // Forwards the four fields to PluginMain.swingAnalyzerObj, so each parameter is applied as
        // soon as it is parsed or read.
        PluginMain.swingAnalyzerObj.setParamBall(param.club__, param.id____, param.value_, param.desc__);        
    }
    
    // TUNER: CHECK NEW 
    public void checkTuner() {
    
     // Reuses the stored param_Cntr___ as the expected row count.
     checkTuner( PHI_Tuner_Ball.TUNER__NAME, param_Cntr___ );
    }     

    // TUNER: CHECK NEW 
    public void checkTuner(String tuner_, int param_Count) {
        
        // Refreshes tuner_Object_ from PluginMain so get_NewTunerObj has an instance to call.
        init_TunerObj();
        
        // The URL is SERVER_PATH plus TUNER__NAME plus a suffix; PluginMain.isTestingTuner picks
        // the test suffix instead of the production one.
        if(!PluginMain.isTestingTuner)    srvr__Path___ =     PHI_Tuner_Ball.SERVER_PATH +    PHI_Tuner_Ball.TUNER__NAME + PHI_Tuner_Ball.TUNER_EXT_P;
        else                              srvr__Path___ =     PHI_Tuner_Ball.SERVER_PATH +    PHI_Tuner_Ball.TUNER__NAME + PHI_Tuner_Ball.TUNER_EXT_T;

        param_Cntr___ = param_Count;
        // Reset so that a state left by an earlier download does not carry over.
        tuner_State__ = 0;
               
        get_NewTunerObj();
    }    

    // DB: (PHI) UPDATE DB PARAM
    public void updateDBParam(String dateTime, int size, ArrayList<ParamConfig> paramConfigs) { 
        
        // A fresh helper is made at each call; the first count also creates the table if it is
        // missing.
        init_DBmngr();
        
        Log.i(TAG, "@>> (BASE) 1. Number of params in DB (READ)" + " (count = " + count_DBParam() + ")");
        
        // Uses update-or-insert rather than plain insert, so saving the same file again rewrites
        // values instead of adding duplicate rows.
        update_AllParam(paramConfigs);

        Log.i(TAG, "@>> (BASE) 3. Number of params in DB (UPDATED)" + " (count = " + count_DBParam() + ")");
        
        // Close DB
        close_DBmngr();   
        
        Log.i(TAG, "@>> (BASE) Ball params updated successfully." + " ("+ dateTime +" : "+ size +")" );         
    }

    // DB: (BALL) LOAD DB PARAM
    public int loadDB2Param() {
        
        try {  
            init_DBmngr();           
            
            Log.i(TAG, "@>> (BASE) LOADING PARAMS FROM DB: ");
            Log.i(TAG, "@>> (BASE) 1. Number of params in DB (READ)" + " (count = " + count_DBParam() + ")");
            
            // Load param from local FILE          
            if ( count_DBParam() == 0 ) { 
                // An empty table is first seeded from the bundled asset, which also writes those
                // rows to the database through a helper of its own.
                close_DBmngr();
                updateLocal2Param();
            }
            
            // Load param from local DB
            if ( count_DBParam() >= param_Cntr___ ) {

                // Example: with param_Cntr___ at 40 and 30 stored rows, the asset is parsed again;
                // with 40 or more rows, each row is read back and sent to the analyzer.
                ArrayList<ParamConfig> listOfEntries;                
                listOfEntries = get_AllParam();

                int count_loaded = 0;
                for (int i=0; i< listOfEntries.size(); i++) {
                    
                    setAPIParam(listOfEntries.get(i));
                    
                    count_loaded++;
                }
          
                close_DBmngr();   
                Log.i(TAG, "@>> (BASE) Parameter config loaded from DB successfully.(" + count_loaded + ")");
                
            } else {   // Load param from local FILE
                close_DBmngr();
                updateLocal2Param();
            }

        } catch(Exception e) {

            // Any exception from the database path, such as a failed open, also falls back to the
            // bundled asset.
            updateLocal2Param();

            e.printStackTrace();
            Log.i(TAG, "@>> (BASE) ERROR: Loading local config.");
        }

        return 0;
    }
    
    // TUNER: (PHI) GET NEW TUNER    
    public void getNewTuner() {

        // For this content type the method returns at once, and no parameters are loaded from any
        // source.
        if( Constants.CONTENT_TYPE == "TruMini" ) return;

        // CHECK INTERNET CONNECTION      
        Log.i(TAG,"@>> (BASE) getNewTuner(...)");

        // When offline, no download is tried and the stored or bundled parameters are used.
        if ( !isConnected() ) {

            Log.e(TAG, "@>> (BASE) Server connection failure for checking config parameter! Please check internet connection.");

            // LOAD LOCAL PARAM
            int load_Done = loadDB2Param();

            return;
        }

        Log.i(TAG, "@>> (BASE) Checking config parameter on Server..." + " (" + TUNER_EXT_P + ")");

        // True only when the download was parsed and saved; by then the analyzer already holds the
        // new parameters.
        boolean res = downloadTunerStream(TUNER__NAME);

        if( res )   return;

        // LOAD LOCAL PARAM
        int load_Done = loadDB2Param();        
    }

    // TUNER: (PHI) DOWNLOAD TUNER STREAM
    boolean downloadTunerStream (String tuner_) {    

        try {

            if (!isConnected()) {
                Log.i(TAG, "@>> (BASE) Server connection failure for checking config!");
                return false;
            }
            
            final String serverUrl = srvr__Path___;
            
            // The calling thread blocks on this latch until the worker's finally block counts it
            // down, so the method returns only after the download has finished or failed. The
            // latch also makes the worker's write to tuner_State__ visible to this thread.
            final CountDownLatch latch = new CountDownLatch(1);        
            
            // run is overridden, so no Looper is prepared and the HandlerThread works as a plain
            // worker thread.
            final HandlerThread handlerThread = new HandlerThread("UIHandler") {
                public void run() { 
  
                // tuner_State__ starts at -1 here; only updateServer2Param returning 0 sets it
                // back to 0, so every early exit reports failure.
                tuner_State__ = -1;
                HttpURLConnection httpConnection = null;

                try {

                    URL url = null;
                    url = new URL(serverUrl);               
                    
                    httpConnection = (HttpURLConnection) url.openConnection();

                    // getContentLength returns -1 when the server sends no length, which takes the
                    // error branch; otherwise both buffers are sized from this value.
                    int contentLength = httpConnection.getContentLength();             
                    int size = 0;

                    if(contentLength >= 0) {

                        Log.i(TAG, "@>> (BASE) Size of a parameter config to download: " + contentLength);

                        int numRead = 0;
                        final byte[] tmpBuffer = new byte[contentLength];
                        final byte[] fileBuffer = new byte[contentLength];

                        InputStream input = httpConnection.getInputStream();

                        while(true) {

                            // Each read is appended to fileBuffer at offset size. For example, a
                            // 1000-byte file arriving as 600 then 400 bytes ends with size 1000,
                            // which matches contentLength, and is decoded as UTF-8; read returns
                            // -1 at end of stream, which ends the loop.
                            numRead = input.read(tmpBuffer);

                            if(numRead<=0) { 
                                break;
                            } else {
                                System.arraycopy(tmpBuffer, 0, fileBuffer, size, numRead);
                                size += numRead;
                            }				                
                        }

                        input.close();
                        httpConnection.disconnect();

                        // A short body, such as one from a dropped connection, fails this check
                        // and leaves the state at -1, so the caller falls back to local data.
                        if (contentLength == size) {       
                            
                            Log.i(TAG, "@>> (BASE) Parameter config downloaded from SERVER successfully. " + size + " bytes of " + contentLength);

                            String out = new String(fileBuffer, "UTF-8");                  

                            tuner_State__ = updateServer2Param(out);

                        } else {                    

                            Log.i(TAG, "@>> (BASE) Parameter config download error from SERVER. " + size + " bytes of " + contentLength);
                            tuner_State__ = -1;
                        }

                    } else {
                        Log.e(TAG, "@>> (BASE) Parameter config loading error from SERVER!!!");
                        tuner_State__ = -1;
                    }

                } catch (MalformedURLException e) {

                    Log.e(TAG, "@>> (BASE) ERROR1: " + e.getMessage());
                    tuner_State__ = -1;
                    return ;
                }
                catch (IOException e) {

                    Log.e(TAG, "@>> (BASE) ERROR2: " + e.getMessage());
                    tuner_State__ = -1;

                    e.printStackTrace();
                    return ;
                }  
                finally {
                    
                    // Runs on each way out of run, including the returns above, so the latch is
                    // released and the waiting caller resumes.
                    if (httpConnection != null) httpConnection.disconnect();
                    Log.i(TAG, "@>> (BASE) Tuner tread completed.");
                    latch.countDown();
                }                
            }};
        
            // Start & Wait
            handlerThread.start();      
            // An InterruptedException from await goes to the catch below, after which
            // tuner_State__ is read as it stands.
            latch.await();

        } catch(Exception e) {
            e.printStackTrace();
        }       
        
        // SKIP WORKERS...
        if( tuner_State__ == 0 ) {
            
            if(!PluginMain.isTestingTuner)    Log.i(TAG, "@>> (BASE) tuner_State__ = " + tuner_State__);
            else                              Log.i(TAG, "@>> (BASE) tuner_State__ = " + tuner_State__ + " " + srvr__Path___);
            return true;
        }
        
        // Any state other than 0 reports failure, so getNewTuner loads parameters from the
        // database or the asset.
        Log.e(TAG, "@>> (BASE) tuner_State__ = " + tuner_State__ );
        return false;      
    }
    
    // PARAM: (BALL) UPDATE FROM SERVER
    public int updateServer2Param(String paramJSON) {

        try {           
            
            Log.i(TAG, "@>> (BASE) UPDATING & LOADING PARAMS FROM SERVER: ");

            // Cleared first so entries from an earlier parse are not saved again.
            listOfEntries.clear();

            // Expected shape: an object with a date string and a data array; each element has a
            // club name and a param array of objects with id, value and description.
            JSONObject obj = new JSONObject(paramJSON); 

            String dateTime = obj.getString("date");        

            JSONArray paramListArray = obj.getJSONArray("data");

            int count_loaded = 0;

            for(int i=0; i<paramListArray.length(); i++){

                JSONObject paramObj = paramListArray.getJSONObject(i);
                String club = paramObj.getString("club");

                JSONArray pArray = paramObj.getJSONArray("param");

                for (int j = 0; j < pArray.length(); j++) {

                    JSONObject pObj = pArray.getJSONObject(j);
                    int    id = pObj.getInt("id");
                    float value = (float) pObj.getDouble("value");
                    String desc = pObj.getString("description");

                    ParamConfig param = new ParamConfig(club, id, value, desc);                    
                    // Each parameter reaches the analyzer as it is parsed. If a later entry throws
                    // JSONException, the earlier ones stay applied, nothing is saved and -1 is
                    // returned.
                    setAPIParam(param);
                    listOfEntries.add(param);  
                    // For example, two clubs with three params each give count_loaded 6, which
                    // updateDBParam logs with the date.
                    count_loaded++;
                }
                // end of p
            }
            // end of club

            // Save params into DB table
            updateDBParam(dateTime, count_loaded, listOfEntries); 

        } catch (JSONException e) {               
            Log.e(TAG, "@>> (BASE) ERROR: Loading local JSON config. (JSONException)");

            return -1;
        }

        return 0;
    }

    // 1-1. PARAM: (BALL) UPDATE LOACL JSON
    public int updateLocal2Param() {

        String configJSON = "";
        BufferedReader reader = null;

        try {            
            reader = new BufferedReader(
                    new InputStreamReader(PluginMain.mUnityContext.getAssets().open("local_PHI_param_BALL.json")));

            configJSON = new String();
            // Read JSON file as a literal string
            String mLine;
            // readLine strips line terminators and the lines are joined directly; newlines between
            // JSON tokens are only whitespace, so parsing is unaffected.
            while ((mLine = reader.readLine()) != null) {
                //process line
                configJSON += mLine;
            }

            Log.i(TAG, "@>> (BASE) UPDATING & LOADING PARAMS FROM LOCAL: ");

            // Same parse and save as updateServer2Param, but failures here are only logged and the
            // method returns 0 in every case.
            listOfEntries.clear();

            try {                  
                JSONObject obj = new JSONObject(configJSON);                         
                String dateTime = obj.getString("date");        

                JSONArray paramListArray = obj.getJSONArray("data");

                int count_loaded = 0;       

                for(int i=0; i<paramListArray.length(); i++){

                    JSONObject paramObj = paramListArray.getJSONObject(i);
                    String club = paramObj.getString("club");

                    JSONArray pArray = paramObj.getJSONArray("param");

                    for (int j = 0; j < pArray.length(); j++) {

                        JSONObject pObj = pArray.getJSONObject(j);
                        int    id = pObj.getInt("id");
                        float value = (float) pObj.getDouble("value");
                        String desc = pObj.getString("description");

                        ParamConfig param = new ParamConfig(club, id, value, desc);  
                        setAPIParam(param);
                        listOfEntries.add(param);
                        count_loaded++;
                    }
                    // end of p
                }
                // end of club

                // Save params into DB table
                updateDBParam(dateTime, count_loaded, listOfEntries); 

            } catch (JSONException e) {
                e.printStackTrace();
                Log.i(TAG, "@>> (BASE) ERROR: Loading local JSON config. (JSONException)");
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, "@>> (BASE) ERROR: Loading local ASSET config.");

        } finally {

            // An exception from close is ignored, since the asset has already been read by then.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        // end of local param JSON

        return 0;
    }

    // UTILITY: (BASE) IS CONNECTED?
    public boolean isConnected() {

        String msg = "@>> (BASE) ";

        try {

            // An exception here, such as a null context, goes to the catch and reports not
            // connected.
            ConnectivityManager cm = (ConnectivityManager)PluginMain.mUnityContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = cm.getActiveNetworkInfo();

            boolean isConn = false;

            if (info != null) {

                // Both flags must be true; a network that is available but still connecting counts
                // as offline.
                if ( info.isAvailable() && info.isConnected() ) 
                    isConn = true;

            }

            return isConn;

        } catch (Exception e) {
            Log.e(TAG, msg + "Connectivity Exception: " + e.getMessage()); 
        }

        return false;
    }
}
