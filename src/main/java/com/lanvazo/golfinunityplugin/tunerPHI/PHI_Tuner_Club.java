/*
 * Loads tuning parameters for golf clubs into the native SwingAnalyzer and keeps a copy in a club
 * table. It tries a JSON file on the tuning server first, falls back to the stored table, and
 * falls back again to a bundled asset when the table is empty or too short. checkTuner sets
 * serverPath and the progress flag, then runs getNewTuner on the shared instance in PluginMain.
 * That method downloads on a worker thread and blocks on a CountDownLatch, so the worker's writes
 * to tunerState and PluginMain.stateParam_Club are read only after it ends. Server and asset data
 * share one JSON layout and one parse-apply-store path ending in updateDBParam.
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
import com.lanvazo.golfinunityplugin.shared.Constants.StateParam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its helpers in untyped fields and casts them at each use, so the referenced objects must
 * really be a PHI_Tuner_Club and a PHI_DbHelper.
 */
public class PHI_Tuner_Club
{

    /**
     * Log tag is the app type from Constants followed by the fixed suffix, shared by every log
     * line here.
     */
    public static final String TAG = Constants.APP_TYPE + "_ParamPHI";

    public static final String TUNER__TYPE = "BASE";
    public static final String TUNER__NAME = "PHI";
    public static final String PARTNER_API = "LANVAZO";
    /**
     * Base of the download URL; the file name is appended to it in checkTuner and
     * downloadParamSrv.
     */
    public static final String SERVER_PATH = "https://tuner.example/swing_tuner/v03/";
    /**
     * Joined with the base and TUNER__NAME to give ".../v03/PHI_param_CLUB.json" for normal runs.
     */
    public static final String TUNER_EXT_P = "_param_CLUB.json";
    /**
     * Replaces the suffix above when PluginMain.Instance.isTestingTuner is true, giving
     * ".../v03/PHI_param_test.json".
     */
    public static final String TUNER_EXT_T = "_param_test.json";

    /**
     * Empty until checkTuner or downloadParamSrv sets it; a download started before that builds
     * new URL(""), which throws MalformedURLException and ends as a failed download.
     */
    String serverPath = "";                                                                         //@@ServerPath of parameter config file.

    /**
     * 0 means the last server file was parsed, applied and stored; -1 means failure. It is written
     * on the download thread and read by the caller after latch.await(), which orders the two.
     */
    int tunerState = 0;                                                                             //@@ Download state
    /**
     * loadDB2Param uses the stored table only when it holds at least this many rows. With the
     * default 0, any count passes.
     */
    int paramCounter = 0;                                                                           //@@ Minimum param count expected in DB

    /**
     * Set from PluginMain.mPHI_Tuner_Club, so get_NewTunerObj may act on a different instance than
     * this one.
     */
    Object tunerObject = null;                                                                      //@@ Object of tuner
    /**
     * Starts as the shared helper from PluginMain, but every DB routine here replaces it with a
     * new helper from init_DBmngr.
     */
    Object dbManager = null;                                                                        //@@ DbManager object

    /**
     * Working list reused by both parse methods. It is cleared before each parse and then handed
     * whole to updateDBParam.
     */
    ArrayList<ParamConfig> listOfEntries = new ArrayList<ParamConfig>();

    // Constructor
    public PHI_Tuner_Club(Context context)
    {

    }

    /**
     * Copies the shared references from PluginMain. checkTuner and downloadParamSrv call it before
     * their work.
     */
    public void init_TunerObj()
    {
        tunerObject = PluginMain.mPHI_Tuner_Club;
        dbManager = PluginMain.PHI_dbHelper;
    }

    /**
     * Dispatches to getNewTuner on the instance held in tunerObject, so any state it reads is that
     * instance's.
     */
    public void get_NewTunerObj()
    {
        ((PHI_Tuner_Club)tunerObject).getNewTuner();
    }

    /**
     * Opens a new helper on each call. TABLE_PARAM is a static field, so setting it to the club
     * table applies to every PHI_DbHelper and not just this one.
     */
    public void init_DBmngr()
    {
        dbManager = new PHI_DbHelper(PluginMain.mUnityContext, TUNER__NAME);
        PHI_DbHelper.TABLE_PARAM = "tbParamClub";
    }

    public void init_TbParam()
    {
        ((PHI_DbHelper)dbManager).initTbParam();
    }

    public void add_AllParam(ArrayList<ParamConfig> configs)
    {
        ((PHI_DbHelper)dbManager).addAllParamConfig(configs);
    }

    /**
     * updateDBParam writes through this update call; add_AllParam is not used on that path.
     */
    public void update_AllParam(ArrayList<ParamConfig> configs)
    {
        ((PHI_DbHelper)dbManager).updateParamConfig(configs);
    }

    public ArrayList<ParamConfig> get_AllParam()
    {
        ArrayList<ParamConfig> configs = ((PHI_DbHelper)dbManager).getAllParamConfig();
        return configs;
    }

    public int count_DBParam()
    {
        int count_ = 0;
        count_ = ((PHI_DbHelper)dbManager).countTbParam();
        return count_;
    }

    public void close_DBmngr()
    {
        ((PHI_DbHelper)dbManager).close();
    }

    /**
     * Pushes one parameter into the native analyzer, keyed by club and id. Both parse methods and
     * loadDB2Param apply values this way.
     */
    public void setAPIParam(ParamConfig config)
    {
        SwingAnalyzer.setParamClub(config.club__, config.id____, config.value_, config.desc__);
    }

    /**
     * Reuses whatever paramCounter was last set; it is 0 unless a two-argument call changed it.
     */
    public void checkTuner()
    {
        checkTuner(TUNER__NAME, paramCounter);
    }

    /**
     * The tunerType argument is not read. The URL depends only on the testing flag, and the
     * threshold is stored for later DB checks.
     */
    public void checkTuner(String tunerType, int paramCounter)
    {
        init_TunerObj();
		
        if ( PluginMain.Instance.isTestingTuner == false )
        {
            this.serverPath = SERVER_PATH +TUNER__NAME+TUNER_EXT_P;
        }
        else
        {
            this.serverPath = SERVER_PATH +TUNER__NAME+TUNER_EXT_T;
        }			
		//----------------------------------	//	
		this.paramCounter = paramCounter;
        // downloadTunerStream resets this to -1 before starting, so the 0 here does not decide its
        // result.
        this.tunerState = 0;
        // Set before the blocking work so the flag reads as in progress while getNewTuner runs;
        // the download later sets it to success or failure.
        PluginMain.stateParam_Club = StateParam.PARAM_DOWNLOAD_INPROGRESS;
		//---------------------------------- //
		get_NewTunerObj();
    }

    /**
     * Like checkTuner, but it runs the download itself and reports the outcome as a state. It has
     * no DB fallback and blocks the calling thread until the worker finishes.
     */
    public StateParam downloadParamSrv(String tunerType, int paramCounter)
    {
        init_TunerObj();
	
        if ( PluginMain.Instance.isTestingTuner == false )
        {
            this.serverPath = SERVER_PATH +TUNER__NAME+TUNER_EXT_P;
        }
        else
        {
            this.serverPath = SERVER_PATH +TUNER__NAME+TUNER_EXT_T;
        }

        this.paramCounter = paramCounter;
        PluginMain.stateParam_Club = StateParam.PARAM_DOWNLOAD_INPROGRESS;
//----------------------------------  //
        Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Checking config parameter on Server... (" + TUNER__NAME + TUNER_EXT_P + ")");

        // Returns only after the worker thread has counted down the latch.
        boolean isSuccess = downloadTunerStream(TUNER__NAME);
        if(isSuccess == true)
        {
            return StateParam.PARAM_DOWNLOAD_SUCCESS;
        }
        else
        {
            return StateParam.PARAM_DOWNLOAD_FAILED;
        }
    }

    /**
     * Opens a fresh helper, logs the row count, writes the list, logs the count again and closes.
     * version and countOfEntries are used only in the final log line.
     */
    public void updateDBParam(String version, int countOfEntries, ArrayList<ParamConfig> listOfEntries)
    {
        init_DBmngr();

        // count_DBParam is called for logging, so each log line here costs an extra count query.
        Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") 1. Number of params in DB (READ) (count = " + count_DBParam() + ")");
        update_AllParam(listOfEntries);
        Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") 3. Number of params in DB (UPDATED) (count = " + count_DBParam() + ")");

        close_DBmngr();
        Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Club params updated successfully. (" + version +" : " + countOfEntries + ")");
    }

    /**
     * Applies stored rows to the native analyzer when there are enough of them; otherwise it
     * reloads from the bundled asset. Any exception also leads to the asset. The returned
     * paramCount is never changed after its first assignment, so it comes back as 0 on every path.
     */
    public int loadDB2Param()
    {
        int paramCount = 0;                                                                         //@@ Default value of paramCount
        try
        {

            init_DBmngr();

            Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") LOADING PARAMS FROM DB: ");
            Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") 1. Number of params in DB (READ) (count = " + count_DBParam() + ")");

            // No params in DB => Load Params from LOCAL
            if( count_DBParam() == 0 )
            {
                // A local load also fills the DB through a helper of its own, so the check below
                // compares the freshly stored count.
                close_DBmngr();
                updateLocal2Param();
            }
            // Example: with paramCounter 120 and 80 stored rows, this test fails and the else
            // branch reloads the asset; with 120 or more rows, each stored row is applied.
            if( count_DBParam() >= paramCounter )
            {
                // read all data of values param from Club
                ArrayList<ParamConfig> configs = get_AllParam();
                int rowCnt = 0;
                // rowCnt ends equal to configs.size() and is used only in the log line.
                for( int idx = 0; idx < configs.size(); idx++ )
                {
                    setAPIParam(configs.get(idx));
                    rowCnt += 1;
                }
                close_DBmngr();
                Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Parameter config loaded from DB successfully.(" + rowCnt + ")");
            }
            else
            {
                // The helper is closed first because updateLocal2Param opens and closes its own
                // helper through updateDBParam.
                close_DBmngr();
                updateLocal2Param();
            }

        }
        catch(Exception ex)
        {
            // Covers DB errors and failed casts alike by loading the bundled asset, then logs the
            // error.
            updateLocal2Param();

            ex.printStackTrace();
            Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") ERROR: Loading local config.");
        }
        return paramCount;
    }

    /**
     * Decision chain: skip for one content type; offline goes to the DB; a failed download goes to
     * the DB. On success, updateServer2Param has already applied and stored the values.
     */
    public void getNewTuner()
    {
        // For the TruMini content type, all loading is skipped. The test uses ==, so it compares
        // string references.
        if (Constants.CONTENT_TYPE == "TruMini")
        {
            return;
        }
        Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") getNewTuner(...)");
        // 1. check internet connection: YES => go to step 3
        if(isConnected() == false)
        {
            Log.e(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Server connection failure for checking config parameter! Please check internet connection.");
            // Offline start uses stored values, which may in turn fall back to the bundled asset
            // inside loadDB2Param.
            loadDB2Param();
            return;
        }

        // 3. Download parameter config file of tuners
        Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Checking config parameter on Server... (" + TUNER__NAME + TUNER_EXT_P + ")");

        // Blocks until the worker ends and uses the serverPath this instance holds at this moment.
        boolean isSuccess = downloadTunerStream(TUNER__NAME);
        if(isSuccess == true)
        {
            // 4. Server parameter process success.
            return;
        }
        else
        {
            // 5. Server parameter process failed.
            // 5.1 load parameter config from DB
            loadDB2Param();
            return;
        }

    }

    /**
     * Variant of downloadTunerStream. It checks permissions on the calling thread, reads
     * serverPath inside the worker and returns the shared flag instead of a boolean. It does not
     * reset tunerState before starting.
     */
    public StateParam downloadParamStream(String tunerType)
    {
        //1. check internet connection: YES => go to step 2
        if(isConnected() == false)
        {
            // 1.1 StatusFlag => SERVER PARAMETER FAIL


            Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Server connection failure for checking config!");
            return StateParam.PARAM_DOWNLOAD_FAILED;
        }

        // check permission
        if(PluginMain.Instance.checkPermissions() == -2)
        {
            Log.e(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Storage services not authorized. Dont\u2019 ask again setting is checked. Please check permissions settings.");
            PluginMain.SendMsgToApp("<BTST>|LANVAZO_PERMISSION_REQUIRED|</BTST>");
            return StateParam.PARAM_DOWNLOAD_FAILED;
        }
        else if(PluginMain.Instance.checkPermissions() == -1)
        {
            Log.e(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Storage services not authorized. Please check permissions settings.");
            PluginMain.SendMsgToApp("<BTST>|LANVAZO_PERMISSION_REQUIRED|</BTST>");
            return StateParam.PARAM_DOWNLOAD_FAILED;
        }
        // Count of one: the worker's finally block counts down once on every exit from run, so
        // await returns whether the download succeeds or throws.
        final CountDownLatch latch = new CountDownLatch(1);
        try
        {
            // run is overridden, so HandlerThread's own run never executes and no Looper is
            // prepared. It is used as a plain thread.
            Thread conThread = new HandlerThread("UIHandler")
            {
                public void run()
                {
                    PluginMain.stateParam_Club = StateParam.PARAM_DOWNLOAD_INPROGRESS;
                    URLConnection conn = null;
                    try
                    {
                        URL updateURL = new URL(serverPath);
                        conn = updateURL.openConnection();
                        InputStream is = null;
                        // getContentLength gives -1 when the server sends no length, and that case
                        // is treated as a failed download.
                        int len = conn.getContentLength();
                        if (len >= 0)
                        {
                            Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Size of a parameter config to download: " + len);
                            // Both buffers are sized to the declared length; each read is copied
                            // into fileBuffer at the running offset.
                            byte[] readBuffer = new byte[conn.getContentLength()];
                            byte[] fileBuffer = new byte[conn.getContentLength()];

                            is = conn.getInputStream();
                            int offset = 0;

                            while (true)
                            {
                                int read = is.read(readBuffer);

                                if (read <= 0)
                                {
                                    break;
                                }
                                System.arraycopy(readBuffer, 0, fileBuffer, offset, read);
                                offset += read;
                            }
                            is.close();
                            ((HttpURLConnection) conn).disconnect();
                            // Example: a declared length of 2048 with the stream ending at 1500
                            // bytes sets tunerState to -1 and the flag to failed.
                            if (len == offset)
                            {
                                Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Parameter config downloaded from SERVER successfully. " + offset + " bytes of " + len);
                                String result = new String(fileBuffer, "UTF-8");

                                // Only a zero result sets success here; the flag is left unchanged
                                // otherwise.
                                tunerState = updateServer2Param(result);
                                if(tunerState == 0)
                                {
                                    // 4. Server parameter process success.
                                    PluginMain.stateParam_Club = StateParam.PARAM_DOWNLOAD_SUCCESS;
                                }
                            }
                            else
                            {
                                tunerState = -1;

                                Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Parameter config download error from SERVER. " + offset + " bytes of " + len);

                                PluginMain.stateParam_Club = StateParam.PARAM_DOWNLOAD_FAILED;
                            }
                        }
                        else
                        {
                            Log.e(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Parameter config loading error from SERVER!!!");
                            PluginMain.stateParam_Club = StateParam.PARAM_DOWNLOAD_FAILED;
                        }
                    }
                    catch (MalformedURLException e)
                    {
                        Log.e(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") ERROR1: " + e.getMessage());
                        PluginMain.stateParam_Club = StateParam.PARAM_DOWNLOAD_FAILED;

                        tunerState = -1;

                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") ERROR2: " + e.getMessage());
                        PluginMain.stateParam_Club = StateParam.PARAM_DOWNLOAD_FAILED;

                        tunerState = -1;
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Disconnects again on exception paths; the cast relies on the https URL
                        // producing an HttpURLConnection.
                        if (conn != null) ((HttpURLConnection) conn).disconnect();
                        Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Tuner tread completed.");
                        latch.countDown();
                    }
                }
            };
            conThread.start();
            // Blocks the caller until the worker's finally has run.
            latch.await();
        }
        catch (Exception e2)
        {
            // An interrupted wait or a failure to start the thread is reported as a failed
            // download.
            e2.printStackTrace();
            PluginMain.stateParam_Club = StateParam.PARAM_DOWNLOAD_FAILED;
        }
        // The worker sets this shared flag before counting down, so the value read here is its
        // final one.
        return PluginMain.stateParam_Club;
    }

    /**
     * The caller gets true only if tunerState is 0 after the worker ends, which requires a
     * complete download and a parse that returns 0. It is used by getNewTuner and
     * downloadParamSrv.
     */
    boolean downloadTunerStream(String tunerType)
    {
        try
        {
            //1. check internet connection: YES => go to step 2
            if(isConnected() == false)
            {
                // 1.1 StatusFlag => SERVER PARAMETER FAIL
                Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Server connection failure for checking config!");
                PluginMain.stateParam_Club = StateParam.PARAM_DOWNLOAD_FAILED;
                return false;
            }

            // Captured in a final local for the anonymous thread, so a later change to serverPath
            // does not affect this download.
            final String urlPath = this.serverPath;
            final CountDownLatch latch = new CountDownLatch(1);
            // Starts as failure, so any path that does not reach a successful parse leaves the
            // method returning false.
            tunerState = -1;

            Thread conThread = new HandlerThread("UIHandler")
            {
                public void run()
                {
                    PluginMain.stateParam_Club = StateParam.PARAM_DOWNLOAD_INPROGRESS;
                    URLConnection conn = null;
                    try
                    {
                        // check permission
                        if(PluginMain.Instance.checkPermissions() == -2)
                        {
                            Log.e(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Storage services not authorized. Dont\u2019 ask again setting is checked. Please check permissions settings.");
                            PluginMain.SendMsgToApp("<BTST>|LANVAZO_PERMISSION_REQUIRED|</BTST>");
                            PluginMain.stateParam_Club = StateParam.PARAM_DOWNLOAD_FAILED;
                            tunerState = -1;
                        }
                        else if(PluginMain.Instance.checkPermissions() == -1)
                        {
                            Log.e(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Storage services not authorized. Please check permissions settings.");
                            PluginMain.stateParam_Club = StateParam.PARAM_DOWNLOAD_FAILED;
                            tunerState = -1;
                        }
                        else
                        {
                            URL updateURL = new URL(urlPath);
                            conn = updateURL.openConnection();
                            InputStream is = null;

                            int len = conn.getContentLength();
                            // An unknown length (-1) skips the download and fails.
                            if (len >= 0)
                            {
                                Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Size of a parameter config to download: " + len);
                                byte[] readBuffer = new byte[conn.getContentLength()];
                                byte[] fileBuffer = new byte[conn.getContentLength()];

                                is = conn.getInputStream();
                                int offset = 0;

                                while (true)
                                {
                                    // Each read fills readBuffer from index 0, at most len bytes, and is
                                    // appended to fileBuffer at offset. A read of -1 ends the stream.
                                    // With len 0 the buffer is empty, read returns 0 and the loop
                                    // ends at once.
                                    int read = is.read(readBuffer);

                                    if (read <= 0)
                                    {
                                        break;
                                    }
                                    System.arraycopy(readBuffer, 0, fileBuffer, offset, read);
                                    offset += read;
                                }
                                is.close();
                                ((HttpURLConnection) conn).disconnect();
                                // The byte total must match the declared length exactly; a short
                                // body is not parsed.
                                if (len == offset)
                                {
                                    Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Parameter config downloaded from SERVER successfully. " + offset + " bytes of " + len);

                                    String result = new String(fileBuffer, "UTF-8");

                                    //@@ parse json, apply the params and update the club param table
                                    tunerState = updateServer2Param(result);

                                    //@@ set DOWNLOAD_SUCCESS on success
                                    if(tunerState == 0)
                                    {
                                        // 4. Server parameter process success.
                                        PluginMain.stateParam_Club = StateParam.PARAM_DOWNLOAD_SUCCESS;
                                    }

                                }
                                else
                                {
                                    tunerState = -1;

                                    Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Parameter config download error from SERVER. " + offset + " bytes of " + len);

                                    PluginMain.stateParam_Club = StateParam.PARAM_DOWNLOAD_FAILED;
                                }
                            }
                            else
                            {
                                Log.e(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Parameter config loading error from SERVER!!!");
                                PluginMain.stateParam_Club = StateParam.PARAM_DOWNLOAD_FAILED;
                                tunerState = -1;
                            }
                        }
                    } catch (MalformedURLException e) {
                        Log.e(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") ERROR1: " + e.getMessage());
                        PluginMain.stateParam_Club = StateParam.PARAM_DOWNLOAD_FAILED;

                        tunerState = -1;

                    } catch (IOException e) {
                        Log.e(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") ERROR2: " + e.getMessage());
                        PluginMain.stateParam_Club = StateParam.PARAM_DOWNLOAD_FAILED;

                        tunerState = -1;
                        e.printStackTrace();
                    } finally {
                        // Runs on every exit, including exceptions, and releases the waiting
                        // caller.
                        if (conn != null) ((HttpURLConnection) conn).disconnect();
                        Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Tuner tread completed.");
                        latch.countDown();
                    }
                }
            };
            conThread.start();
            // The waiting caller resumes only after the worker's countDown in finally.
            latch.await();
        }
        catch(Exception e)
        {
            // Exceptions here, such as an interrupted wait, leave tunerState as it was, which is
            // -1 unless the worker reached a successful parse.
            e.printStackTrace();
        }

        // 0 is set only by updateServer2Param returning 0.
        if(tunerState == 0)
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    /**
     * Parses {date, data:[{club, param:[{id, value, description}]}]}. Each entry is pushed to the
     * native analyzer as it is read, so a JSON error partway through leaves earlier entries
     * applied but the table untouched. Example: two clubs with three params each give paramCount 6
     * and one updateDBParam call with six entries. It returns 0 on success and -1 on
     * JSONException.
     */
    public int updateServer2Param( String result )
    {
        int paramCount = 0;
        String club = "";
        try
        {
            Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") UPDATING & LOADING PARAMS FROM SERVER: ");

            if ( listOfEntries.size() > 0 )         // Check: Delete previous data of listOfEntries.
            {
                listOfEntries.clear();
            }

            JSONObject jObject  = new JSONObject( result );
            // The "date" string is passed on as the version, which is only logged.
            String version = jObject.getString("date");
            JSONArray jArray = jObject.getJSONArray("data");

            int loopClubNumber = jArray.length();
            int loopParamNumber = 0;
            for ( int idxClub = 0; idxClub < loopClubNumber; idxClub++ )
            {
                JSONObject jObjClub = jArray.getJSONObject(idxClub);

                club = jObjClub.getString("club");

                JSONArray jArrParam = jObjClub.getJSONArray("param");
                loopParamNumber = jArrParam.length();
                for ( int idxParam = 0; idxParam < loopParamNumber; idxParam++ )
                {
                    JSONObject jObjParam = jArrParam.getJSONObject( idxParam );
                    int id =  jObjParam.getInt("id");
                    // JSON numbers are read as double and narrowed to float for ParamConfig.
                    float value = (float)jObjParam.getDouble("value");
                    String description = jObjParam.getString("description");

                    // 1. insert saved parameter to unity or servant
                    ParamConfig config = new ParamConfig(club, id, value, description);

                    setAPIParam(config);

                    // 2. insert result into DB
                    listOfEntries.add( config );
                    paramCount += 1;        // increase param counter
                }
            }

            // The table is written only after every entry has parsed, and the whole list is
            // written in one call.
            updateDBParam( version, paramCount, listOfEntries);
            return 0;

        }
        catch(JSONException e)
        {
            Log.e(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") ERROR: Loading local JSON config. (JSONException)" );
            return -1;
        }
    }

    /**
     * Reads the bundled asset local_PHI_param_CLUB.json and runs the same parse, apply and store
     * steps as updateServer2Param. Every path returns 0, so callers cannot tell success from
     * failure by the result.
     */
    public int updateLocal2Param()
    {
        String club = "";
        int paramCount = 0;

        BufferedReader bufReader = null;
        try
        {
            // Needs PluginMain.mUnityContext to be set.
            bufReader = new BufferedReader(new InputStreamReader(PluginMain.mUnityContext.getAssets().open("local_PHI_param_CLUB.json")));
            String msg = new String();
            String line;
            if (bufReader != null)
            {
                while ((line = bufReader.readLine()) != null)
                {
                    // readLine strips line breaks, so the lines are joined without them; JSON does
                    // not depend on line breaks between tokens.
                    msg += line;
                }
            }
            Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") UPDATING & LOADING PARAMS FROM LOCAL: " );
            if ( listOfEntries.size() > 0 )         // Check: Delete previous data of listOfEntries.
            {
                listOfEntries.clear();
            }

            JSONObject jObject;
            try
            {
                jObject  = new JSONObject( msg );
                String version = jObject.getString("date");
                JSONArray jArray = jObject.getJSONArray("data");

                int loopClubNumber = jArray.length();
                int loopParamNumber = 0;
                for ( int idxClub = 0; idxClub < loopClubNumber; idxClub++ )
                {
                    JSONObject jObjClub = jArray.getJSONObject(idxClub);

                    club = jObjClub.getString("club");

                    JSONArray jArrParam = jObjClub.getJSONArray("param");
                    loopParamNumber = jArrParam.length();
                    for ( int idxParam = 0; idxParam < loopParamNumber; idxParam++ )
                    {
                        JSONObject jObjParam = jArrParam.getJSONObject( idxParam );
                        int id =  jObjParam.getInt("id");
                        float value = (float)jObjParam.getDouble("value");
                        String description = jObjParam.getString("description");

                        // 1. insert saved parameter to unity or servant
                        ParamConfig config = new ParamConfig(club, id, value, description);

                        setAPIParam(config);

                        // 2. insert result into DB
                        listOfEntries.add( config );
                        paramCount += 1;        // increase param counter
                    }
                }

                // The table is written only when the whole asset has parsed.
                updateDBParam( version, paramCount, listOfEntries);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") ERROR: Loading local JSON config. (JSONException)" );
                // A parse error returns the same 0 as success; entries applied before the error
                // stay applied.
                return 0;
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
            Log.i(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") ERROR: Loading local ASSET config." );
            // A missing or unreadable asset also returns 0 and leaves the native parameters and
            // table unchanged.
            return 0;
        }
        finally
        {
            // Closes the reader on every path. A failure to close is ignored.
            if(bufReader != null)
            {
                try
                {
                    bufReader.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return 0;
    }
    // 인터넷 연결 확인
    public boolean isConnected()
    {
        // Counts the device as online only when the active network exists, is available and is
        // connected. Any exception, such as a missing context, counts as offline.
        try
        {
            ConnectivityManager cm = (ConnectivityManager)PluginMain.mUnityContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected())
            {
                return true;
            }
            else
            {
                return false;
            }

        }
        catch(Exception e)
        {
            Log.e(TAG, "@>> (" + PHI_Tuner_Club.TUNER__TYPE + ") Connectivity Exception: " + e.getMessage());
        }
        return false;
    }
}
