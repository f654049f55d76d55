/*
 * Drives a firmware update over Bluetooth LE. It fetches the newest image id and download location
 * from a server version file and compares them with the id the connected sensor reports and with a
 * per-device minimum. When an update is needed, it downloads the image into memory and streams it
 * to the sensor in 32-byte write commands, writing the header last and then sending a reboot. Much
 * of the state sits in static fields shared with PluginMain, MessageHandler and
 * BluetoothLeService, so the calls must come in order: the version check, then
 * processDeviceFirmware with a version string, then processUpdateFirmware, then isNewFwVersion and
 * repeated writeFirmwareImageNext calls. A second path, chosen by IS_INIT_FW, writes a bundled
 * asset image instead of a downloaded one. Network work runs on an AsyncTask and two plain
 * threads, while command sends sleep on the calling thread.
 */
package com.lanvazo.golfinunityplugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.plugin.EventID;
import com.plugin.EventType;
import com.plugin.Main;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

public class FirmwareUpdater {
    public static final String TAG = Constants.APP_TYPE+"_FWUpdt";

    /**
     * When true, writeFirmwareImageNext and writeFirmwareImageHeader take the bundled-asset path:
     * the body is read from an asset file and the header goes to both slot addresses. The flag is
     * cleared once those header writes finish.
     */
    public  static boolean IS_INIT_FW = false;
    /**
     * Lowest image id a device may run. processDeviceFirmware resets it for each device string
     * before comparing, and processUpdateFirmware reuses whatever value that call left.
     */
    public  static int min_fw_image_id = 8;
    /**
     * Image id parsed from the device version string by processDeviceFirmware and
     * processUpdateFirmware.
     */
    public  static int installed_image_id = 0x00;


    /**
     * Image id taken from the server version file. -1 means no usable server reply yet, and the
     * comparison methods treat that as a connection error.
     */
    static int new_fw_image_id = -1;

    public  static File newFolderPath;
    public  static String newFileName;
    /**
     * Downloaded image bytes, one boxed Byte per element, filled by DownloadThread and turned into
     * newFwStream by getNewFwSize.
     */
    public  static List<Byte> arrayFwImage= new ArrayList<>();
    /**
     * Set once the server reply has been parsed. Until then processDeviceFirmware returns 0
     * without comparing versions.
     */
    public static boolean isReadyFwCheck = false;

    Context mContext = null;
    AssetManager assetManager;
    String downloadPath;
    String SaveFileName;
    File SaveFwPath;

    DownloadThread dThread = null;
    DownloadThreadTuner dThreadTuner = null;
    /**
     * Source of the image being written: a bundled asset on the IS_INIT_FW path, otherwise the
     * in-memory copy made by getNewFwSize. writeFirmwareImageNext consumes it in order, so any
     * other read mid-transfer would shift the chunks.
     */
    InputStream newFwStream;

    public static final String TruMini_filename = "TruMini_device_v8.img";
    public static final String Lanvazo_filename = "Lanvazo_device_v8.img";

    /**
     * Flash slot being written, 0x8000 or 0x13000. The body is written from base + 0x40 (64 bytes
     * in), and the header, sent last, goes to the base itself.
     */
    int base_address = 0x00;
    /**
     * Address of the next body chunk, advanced by each chunk's length.
     */
    int target_body_address = 0x00;
    int target_header_address = 0x00;

    boolean isCompletedUpdate = false;

    byte[] image_header = new byte[12];
    byte[] image_header_Lanvazo2 = new byte[12];
    String Save_folder = "/LanvaZo";

    public URL url = null;
    public int fw_update_mode = 0;

    public FirmwareUpdater(Context context){
        mContext = context;
    }

    /**
     * Puts the device into update mode and asks for its image id, pausing between commands, then
     * selects slot 0x8000 and opens the bundled image for the current DEVICE_NAME. Exceptions are
     * logged and swallowed, so a caller cannot tell whether the asset was opened.
     */
    public void initializeFirmware(){
        Log.i(TAG, "@>> enterUpdateFirmwareMode...");
        Log.d(TAG, "DEVICE_NAME: "+BluetoothLeService.DEVICE_NAME);
        try {

            // Runs on the caller's thread; together with the two later pauses it blocks for about
            // 2.5 seconds.
            Thread.sleep(500);
            Log.e(TAG, "FIRMWARE UPDATE A: $ initializeFirmware(...) $" + PluginMain.remote_device);
            if (PluginMain.remote_device.equals("LANVAZO")) {
                BluetoothLeService.instance.sendToSensor(Constants.fwmode_command);
            } else if (PluginMain.remote_device.equals("GOLFIN")) {
                BluetoothLeService.instance.sendToSensor(Constants.fwmode_command);
            } else if (PluginMain.remote_device.equals("LANVAZO2")) {
                BluetoothLeService.instance.sendToSensor(Constants.fwmode_command_lanvazo2);
            } else if (PluginMain.remote_device.equals("TruMini")) {
                BluetoothLeService.instance.sendToSensor(Constants.fwmode_command);
            }  else {
                Log.e(TAG, "FIRMWARE UPDATE ERROR!!! COMMAND CODE UNDEFINED (cmd_update_fw_mode)");
            }


            Thread.sleep(1000);

            Log.e(TAG, "FIRMWARE UPDATE B: $ initializeFirmware(...) $" + PluginMain.remote_device);
            if (PluginMain.remote_device.equals("LANVAZO")) {
                BluetoothLeService.instance.sendToSensor(Constants.fw_imageID_command);
            } else if (PluginMain.remote_device.equals("GOLFIN")) {
                BluetoothLeService.instance.sendToSensor(Constants.fw_imageID_command);
            } else if (PluginMain.remote_device.equals("LANVAZO2")) {
                BluetoothLeService.instance.sendToSensor(Constants.fw_imageID_command_lanvazo2);
            } else if (PluginMain.remote_device.equals("TruMini")) {
                BluetoothLeService.instance.sendToSensor(Constants.fw_imageID_command);
            }  else {
                Log.e(TAG, "FIRMWARE UPDATE ERROR!!! COMMAND CODE UNDEFINED (cmd_get_image_id)");
            }

            Thread.sleep(1000);

            base_address = 0x8000;

            // Drops the earlier manager and stream before fetching the manager again. On a repeat
            // call the stream is therefore either reopened from the start below or left null.
            if(assetManager !=null){
                assetManager = null;
                newFwStream = null;
            }
            assetManager = mContext.getAssets();

            // The asset is chosen by the connected sensor's name, and two of the names share one
            // image file.
            if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_LANVAZO))
                newFwStream = assetManager.open(Lanvazo_filename);
            else if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_GOLFIN))
                newFwStream = assetManager.open(Lanvazo_filename);
            else if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_TRUMINI))
                newFwStream = assetManager.open(TruMini_filename);
            else if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_SITAX))
                newFwStream = assetManager.open("sitaxfirmwarfileurlpath");

            // Stores the stream's available() count as the image size and resets the updating rate
            // to 0 for the new transfer.
            PluginMain.new_image_filesize = newFwStream.available();
            Log.e(TAG, "FIRMWARE UPDATE: $ "+newFwStream.toString()+" $");

            PluginMain.updatingRate = 0;

        } catch (Exception e) {
            Log.e(TAG, "FIRMWARE UPDATE ERROR: $ initializeFirmware(...) $");
            e.printStackTrace();
        }
    }

    /**
     * Starts a version check through the static PluginMain.mFirmwareUpdater instance, which need
     * not be this object, and clears the completion flag.
     */
    public void checkFirmware(){
        PluginMain.mFirmwareUpdater.getNewFwVersionId();
        Log.i(TAG, "@>> Checking firmware version on Device...");
        isCompletedUpdate = false;
    }

    /**
     * Sends the version request only when the service is not in the disconnected state. The reply
     * is not returned here, and any exception, such as a null service instance, is only printed.
     */
    public void getDeviceFwVersion() {
        try {
            Log.i(TAG, PluginMain.msgStrt+String.format("%-32s","API: getDeviceFwVersion")+ PluginMain.msgFnsh);
            Thread.sleep(100);
            if(BluetoothLeService.instance.mConnectionState == BluetoothLeService.STATE_DEVICE_DISCONNECTED) {
                return;
            }
            BluetoothLeService.instance.sendToSensor(Constants.fwversion_command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as getDeviceFwVersion, for the MAC address request.
     */
    public void getDeviceMACAddress() {
        try {
            Thread.sleep(100);
            if(BluetoothLeService.instance.mConnectionState == BluetoothLeService.STATE_DEVICE_DISCONNECTED) {
                return;
            }
            BluetoothLeService.instance.sendToSensor(Constants.macaddr_command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the device version string, stores it and the minimum, and maps the comparison to a
     * status code. It returns -2 when the third character is '0', and 0 before the server reply is
     * parsed or when no update is needed. It returns -1 on a server or parse error, 9 or 10 when
     * the installed id is below the minimum, and 10 or 11 by content type when only the server id
     * is newer.
     */
    public int processDeviceFirmware(String fwVersionInfo) {
        try{
            Log.i(TAG, "processDeviceFirmware(...): "+fwVersionInfo);
            // NUL characters are removed before storing and parsing, so they cannot reach
            // DEVICE_FIRMWARE or the parsed digits.
            String deviceVer = fwVersionInfo.replaceAll("\\x00", "");
            PluginMain.DEVICE_FIRMWARE = deviceVer;
            // The third character of the raw string is read as the board version. A string shorter
            // than three characters throws, and the catch returns -1.
            String pcb_ver = deviceVer.substring(2, 3);


            if (pcb_ver.equals("0"))
            {
                Log.i(TAG, deviceVer + " : It's old pcb can not support SUOTA ");
                return -2;
            }

            // After dots, underscores, v/V and spaces are removed, the first six characters are
            // kept and the id is the digits at positions 3 to 5. For example, a stripped string
            // starting 100012 gives image id 12. Fewer than six characters, or non-digits there,
            // throw and return -1.
            deviceVer = deviceVer.replace(".", "");
            deviceVer = deviceVer.replace("_", "");
            deviceVer = deviceVer.replace("V", "");
            deviceVer = deviceVer.replace("v", "");
            deviceVer = deviceVer.replace(" ", "");
            deviceVer = deviceVer.substring(0, 6);
            deviceVer.substring(3, 6);
            installed_image_id = Integer.parseInt(deviceVer.substring(3, 6));

            // The minimum depends on the device string: 8 for three of them, 1 for the one whose
            // below-minimum status is 10, and -1 for any unknown string.
            if (PluginMain.remote_device.equals("LANVAZO")) {
                min_fw_image_id = 8;
            } else if (PluginMain.remote_device.equals("GOLFIN")) {
                min_fw_image_id = 8;
            } else if (PluginMain.remote_device.equals("LANVAZO2")) {
                min_fw_image_id = 1;
            } else if (PluginMain.remote_device.equals("TruMini")) {
                min_fw_image_id = 8;
            } else {
                min_fw_image_id = -1;
            }

            // Formats the minimum as a dotted version with the id zero-padded to three digits; for
            // example, 8 gives v_1.0.0.008.
            if (min_fw_image_id <= 9) {
                PluginMain.MINIMUM_FIRMWARE = "v_1.0.0.00" + min_fw_image_id;
            } else if (new_fw_image_id <= 99) {
                PluginMain.MINIMUM_FIRMWARE = "v_1.0.0.0" + min_fw_image_id;
            } else if (new_fw_image_id >= 100) {
                PluginMain.MINIMUM_FIRMWARE = "v_1.0.0." + min_fw_image_id;
            }

            Log.i(TAG, "@>>A. FW version -> Device = V" + installed_image_id + ",  Server = V" + new_fw_image_id +
                    ",  Minimum = V" + min_fw_image_id);

            // Without a parsed server reply the comparison is skipped and 0 is returned, even if
            // the device is below the minimum.
            if (!isReadyFwCheck){
                return 0;
            }else {
                // Example: installed 7, minimum 8 and server 12 give 9 (10 for one device string).
                // Installed 8, minimum 8 and server 12 fall to the next branch and give 10 or 11
                // by content type. Installed 12 with server 12 gives 0.
                if (installed_image_id < min_fw_image_id) {
                    if (new_fw_image_id <= -1) {
                        Log.i(TAG, "@>> Server connection error to download new firmware! Please check network & reconnect device.");
                        return -1;
                    } else {
                        if (PluginMain.remote_device.equals("LANVAZO2")) {
                            Log.i(TAG, "@>> Device firmware update required!!!");
                            return 10;
                        } else {
                            Log.i(TAG, "@>> Device firmware update required!!!");
                            return 9;
                        }
                    }
                } else if (installed_image_id < new_fw_image_id) {
                    if (new_fw_image_id <= -1) {
                        Log.i(TAG, "@>> Server connection error to download new firmware! Please check network & reconnect device.");
                        return -1;
                    } else if (Constants.CONTENT_TYPE.equals("Lanvazo")) {
                        Log.i(TAG, "@>> Device firmware update released!");
                        return 10;
                    } else if (Constants.CONTENT_TYPE.equals("TruMini")) {
                        Log.i(TAG, "@>> Device firmware update released!");
                        return 11;
                    } else {
                        return -1;
                    }
                }
                return 0;
            }

        } catch (Exception e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Re-parses the stored DEVICE_FIRMWARE the same way as processDeviceFirmware, reusing the last
     * min_fw_image_id, and starts the download when the installed id is below the minimum or below
     * the server id. Returns 1 once downloadNewFirmwareStream succeeds, -1 on server or parse
     * errors (disconnecting the sensor when no server id is known), -2 for board version '0', and
     * 0 when nothing is needed.
     */
    public int processUpdateFirmware() {
        try{
            String deviceVer = PluginMain.DEVICE_FIRMWARE;

            String pcb_ver = deviceVer.substring(2, 3);

            if (pcb_ver.equals("0"))
            {
                Log.i(TAG, deviceVer + " : It's old pcb can not support SUOTA ");
                return -2;
            }


            deviceVer = deviceVer.replace(".", "");
            deviceVer = deviceVer.replace("_", "");
            deviceVer = deviceVer.replace("V", "");
            deviceVer = deviceVer.replace("v", "");
            deviceVer = deviceVer.replace(" ", "");
            deviceVer = deviceVer.substring(0, 6);
            deviceVer.substring(3, 6);
            installed_image_id = Integer.parseInt(deviceVer.substring(3, 6));

            Log.i(TAG, "@>>B. FW version -> Device = V" + installed_image_id + ",  Server = V" + new_fw_image_id +
                    ",  Minimum = V" + min_fw_image_id);
            if (installed_image_id < min_fw_image_id) {

                if (new_fw_image_id <= -1) {
                    Log.i(TAG, "@>> Server connection error to download new firmware! Please check network & reconnect device.");
                    BluetoothLeService.instance.disconnect();
                    return -1;
                } else if (downloadNewFirmwareStream(installed_image_id)) {
                    return 1;
                } else {
                    return -1;
                }
            } else if (installed_image_id < new_fw_image_id) {

                if (new_fw_image_id <= -1) {
                    Log.i(TAG, "@>> Server connection error to download new firmware! Please check network & reconnect device.");
                    BluetoothLeService.instance.disconnect();
                    return -1;
                } else if (downloadNewFirmwareStream(installed_image_id)) {
                    return 1;
                } else {
                    return -1;
                }
            }
            // Only the no-update path clears the updating flag here. The download paths leave it
            // set, and DownloadThread clears it if the image cannot be fetched.
            MessageHandler.isFwUpdating = false;
            return 0;
        } catch (Exception e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Loads the downloaded image into newFwStream, resets the rate and picks the target slot from
     * the two ids, then sends the first chunk. A first id greater than or equal to the second
     * selects 0x13000, otherwise 0x8000; for example, ids 3 and 5 select 0x8000. DownloadThread
     * must have filled arrayFwImage first.
     */
    public boolean isNewFwVersion(int image_id1, int image_id2){
        Log.i(TAG, "@>> firmware version image #1 : "+image_id1 +", image #2 :" +image_id2);
        Log.e(TAG, "FIRMWARE UPDATE: $ isNewFwVersion(...)  $");
        Log.e(TAG, "FIRMWARE UPDATE: $ image_id1 = "+image_id1+" $");
        Log.e(TAG, "FIRMWARE UPDATE: $ image_id2 = "+image_id2+" $");

        // Replacing newFwStream with the downloaded bytes here makes the first
        // writeFirmwareImageNext call read the downloaded header rather than an asset.
        PluginMain.new_image_filesize = getNewFwSize();

        PluginMain.updatingRate = 0;

        // Write the new image into the slot the device is not currently using
        if(image_id1 >= image_id2){
            base_address = 0x13000;

            writeFirmwareImageNext(true);
            return true;
        }else if(image_id2 >= image_id1){
            base_address = 0x8000;

            writeFirmwareImageNext(true);
            return true;
        }
        return false;
    }

    /**
     * Decides whether an image must be fetched. It returns false when no server id is known, and
     * true without downloading when the server id is not newer. Otherwise it starts DownloadThread
     * on downloadPath and returns true at once, before the transfer finishes and even if starting
     * it threw.
     */
    boolean downloadNewFirmwareStream(int installedVer){
        Log.i(TAG, "@>> downloadNewTunerStream(...)");


        dThread = null;

        if(new_fw_image_id == -1){
            Log.i(TAG, "@>> There is no new firmware file = "+new_fw_image_id);
            return false;
        }else if(new_fw_image_id <= installedVer){
            Log.i(TAG, "@>> update FW and connectionCompleted...");

            return true;
        }else{
            try {

                // The last path segment of downloadPath becomes the file name; for example, a path
                // ending /fw/img_12.img gives img_12.img. A null downloadPath throws and is caught
                // below.
                String[] array = downloadPath.split("\\/");
                SaveFileName = array[array.length-1];


                // SaveFwPath changes only when external storage is mounted; otherwise it keeps its
                // previous value, which may be null.
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    SaveFwPath = Environment.getExternalStoragePublicDirectory(Save_folder+"/");
                }

                dThread = null;
                dThread = new DownloadThread(downloadPath, SaveFwPath, SaveFileName);
                dThread.start();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Checks connectivity, then starts DownloadThreadTuner to save a parameter file in the public
     * storage folder. Returns false only when offline, and true once the thread is started or if
     * setting it up threw.
     */
    boolean downloadNewTunerStream(String version){

        try {
            if(!isConnected()){
                Log.i(TAG, "@>> Server connection failure for checking ParamConfig config!");
                return false;
            }

            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                SaveFwPath = Environment.getExternalStoragePublicDirectory(Save_folder+"/");
            }

            String tunerFileUrl = "https://www.golfsensor.example/sensor_tuner/";
            String tunerFileName = "conf_param.json";

            dThreadTuner = null;
            dThreadTuner = new DownloadThreadTuner(tunerFileUrl + tunerFileName, SaveFwPath, tunerFileName);
            dThreadTuner.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Stops playback and the sensor's running app, then sends the update-mode and image-id
     * commands for the current device string, with pauses of 1 s and 100 ms. Only an interrupted
     * sleep is caught, so any other exception reaches the caller or ends the calling thread.
     */
    public void enterUpdateFirmwareMode() {
        Log.i(TAG, "@>> enterUpdateFirmwareMode...");
        Log.e(TAG, "FIRMWARE UPDATE : $ enterUpdateFirmwareMode() $");
        try {
            PluginMain.Instance.stopPlay();
            BluetoothLeService.instance.sendToSensor(Constants.stopapp_command);
            Thread.sleep(1000);

            Log.e(TAG, "FIRMWARE UPDATE C: $ initializeFirmware(...) $" + PluginMain.remote_device);
            if (PluginMain.remote_device.equals("LANVAZO")) {
                BluetoothLeService.instance.sendToSensor(Constants.fwmode_command);
            } else if (PluginMain.remote_device.equals("GOLFIN")) {
                BluetoothLeService.instance.sendToSensor(Constants.fwmode_command);
            } else if (PluginMain.remote_device.equals("LANVAZO2")) {
                BluetoothLeService.instance.sendToSensor(Constants.fwmode_command_lanvazo2);
            } else if (PluginMain.remote_device.equals("TruMini")) {
                BluetoothLeService.instance.sendToSensor(Constants.fwmode_command);
            }  else {
                Log.e(TAG, "FIRMWARE UPDATE ERROR!!! COMMAND CODE UNDEFINED (cmd_update_fw_mode)");
            }

            Thread.sleep(100);
            Log.e(TAG, "FIRMWARE UPDATE D: $ initializeFirmware(...) $" + PluginMain.remote_device);
            if (PluginMain.remote_device.equals("LANVAZO")) {
                BluetoothLeService.instance.sendToSensor(Constants.fw_imageID_command);
            } else if (PluginMain.remote_device.equals("GOLFIN")) {
                BluetoothLeService.instance.sendToSensor(Constants.fw_imageID_command);
            } else if (PluginMain.remote_device.equals("LANVAZO2")) {
                BluetoothLeService.instance.sendToSensor(Constants.fw_imageID_command_lanvazo2);
            } else if (PluginMain.remote_device.equals("TruMini")) {
                BluetoothLeService.instance.sendToSensor(Constants.fw_imageID_command);
            }  else {
                Log.e(TAG, "FIRMWARE UPDATE ERROR!!! COMMAND CODE UNDEFINED (cmd_get_image_id)");
            }
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the next part of the image. Returns 0 after each body chunk sent, 9 after the header
     * is written and the reboot sent, and -1 on any failure. Each call writes at most one 32-byte
     * chunk, so the caller keeps calling with isHeader false until it gets 9 or -1; isHeader true
     * starts the body at base_address + 0x40.
     */
    public int writeFirmwareImageNext(boolean isHeader){

        try {

            if(isHeader){
                // Bundled-asset path: the image is reopened from the start and its 64-byte header
                // is skipped, because the header is sent separately once the body is done.
                if(IS_INIT_FW){
                    if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_LANVAZO))
                        newFwStream = assetManager.open(Lanvazo_filename);
                    else if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_GOLFIN))
                        newFwStream = assetManager.open(Lanvazo_filename);
                    else if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_TRUMINI))
                        newFwStream = assetManager.open(TruMini_filename);
                    else if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_SITAX))
                        newFwStream = assetManager.open("sitaxfirmwareurlpath");

                    PluginMain.new_image_filesize = newFwStream.available();
                    PluginMain.updatingRate = 0;

                    newFwStream.skip(64);

                    target_body_address = base_address + 0x40;
                }else{
                    // Normal path: the first 64 bytes of the downloaded image are the header. The
                    // first 12 are kept for the final header write, and the remaining 52 are not
                    // sent.
                    byte[] fwHeader = new byte[64];
                    newFwStream.read(fwHeader);

                    System.arraycopy(fwHeader, 0, image_header, 0, 12);
                    System.arraycopy(fwHeader, 0, image_header_Lanvazo2, 0, 12);
                    target_body_address = base_address + 0x40;
                }
            }

            // A read returns up to 32 bytes. A short last chunk is sent with its real length, and
            // -1 marks the end of the image.
            byte[] fwBody = new byte[32];
            int bodyLength = newFwStream.read(fwBody);
            if(bodyLength != -1){
                int status = writeFirmwareImageBody(fwBody, bodyLength);
                // Example: with base 0x13000 the first chunk goes to 0x13040, and a full 32-byte
                // chunk moves the next one to 0x13060.
                target_body_address += bodyLength;
                return status;
            }

            // Body finished: write the image header(s) last, then reboot the device
            if(IS_INIT_FW){
                // On this path both slots receive the header. IS_INIT_FW is cleared only after
                // both writes, because writeFirmwareImageHeader checks it to decide where the
                // header bytes come from.
                int headerStatus1 = writeFirmwareImageHeader(0x8000);
                int headerStatus2 = writeFirmwareImageHeader(0x13000);
                IS_INIT_FW = false;

                if(headerStatus1 == 0 && headerStatus2 == 0){
                    Log.i(TAG, "rebootDevice 1 !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    rebootDevice();
                    return 9;
                }
                return -1;
            }

            // Normal path: the 12 saved header bytes go to the slot base, and the reboot command
            // follows only if that send succeeded.
            int headerStatus = writeFirmwareImageHeader(base_address);
            target_body_address += bodyLength;
            if(headerStatus == 0){

                Log.i(TAG, "rebootDevice 2 !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                rebootDevice();
                return 9;
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Builds a 19-byte write command (a 7-byte prefix plus 12 header bytes) for headerAddress and
     * sends it after a 1 s pause. Returns 0 if the send reports success, and -1 for an unknown
     * device string, a failed send or an exception.
     */
    private int writeFirmwareImageHeader(int headerAddress) {

        Log.i(TAG, "@>> writeFirmwareImageHeader...");

        try {
            // Both branches build the same command prefix and differ only in where the 12 header
            // bytes come from.
            if(IS_INIT_FW){
                byte[] cmd = new byte[19];
                cmd[0] = Constants.HEADER;

                Log.e(TAG, "FIRMWARE UPDATE E: $ initializeFirmware(...) $" + PluginMain.remote_device);
                if (PluginMain.remote_device.equals("LANVAZO")) {
                    cmd[1] = 0x75;
                } else if (PluginMain.remote_device.equals("GOLFIN")) {
                    cmd[1] = 0x75;
                } else if (PluginMain.remote_device.equals("LANVAZO2")) {
                    cmd[1] = (byte) 0xB5;
                } else if (PluginMain.remote_device.equals("TruMini")) {
                    cmd[1] = 0x75;
                }  else {
                    Log.e(TAG, "FIRMWARE UPDATE ERROR!!! COMMAND CODE UNDEFINED (cmd_write_image_data)");
                    return -1;
                }
                cmd[2] = 0x10;

                // The address is sent as three little-endian bytes; for example, 0x13000 becomes
                // 0x00, 0x30, 0x01.
                cmd[3] = (byte) ((headerAddress >> 0) & 0x0FF);
                cmd[4] = (byte) ((headerAddress >> 8) & 0x0FF);
                cmd[5] = (byte) ((headerAddress >> 16) & 0x0FF);

                // Length field for the 12 header bytes that follow from index 7.
                cmd[6] = 12;

                byte[] sndBuff = new byte[12];

                // On the asset path the header bytes are the first 12 of a freshly reopened asset.
                // That stream replaces newFwStream, whose body has been fully read by then.
                if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_LANVAZO))
                    newFwStream= assetManager.open(Lanvazo_filename);
                else if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_GOLFIN))
                    newFwStream = assetManager.open(Lanvazo_filename);
                else if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_TRUMINI))
                    newFwStream = assetManager.open(TruMini_filename);
                else if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_SITAX))
                    newFwStream = assetManager.open("sitaxfirmwareurlpath");

                newFwStream.read(sndBuff);

                System.arraycopy(sndBuff, 0, cmd, 7, 12);

                boolean result;
                Thread.sleep(1000);
                result = BluetoothLeService.instance.sendToSensor(cmd);

                if (result) {
                    return 0;
                }
            }else {
                byte[] cmd = new byte[19];
                cmd[0] = Constants.HEADER;

                Log.e(TAG, "FIRMWARE UPDATE F: $ initializeFirmware(...) $" + PluginMain.remote_device);
                if (PluginMain.remote_device.equals("LANVAZO")) {
                    cmd[1] = 0x75;
                } else if (PluginMain.remote_device.equals("GOLFIN")) {
                    cmd[1] = 0x75;
                } else if (PluginMain.remote_device.equals("LANVAZO2")) {
                    cmd[1] = (byte) 0xB5;
                } else if (PluginMain.remote_device.equals("TruMini")) {
                    cmd[1] = 0x75;
                }  else {
                    Log.e(TAG, "FIRMWARE UPDATE ERROR!!! COMMAND CODE UNDEFINED (cmd_write_image_data)");
                    return -1;
                }
                cmd[2] = 0x10;

                cmd[3] = (byte) ((headerAddress >> 0) & 0x0FF);
                cmd[4] = (byte) ((headerAddress >> 8) & 0x0FF);
                cmd[5] = (byte) ((headerAddress >> 16) & 0x0FF);

                cmd[6] = 12;

                // Uses the bytes saved when writeFirmwareImageNext(true) read the header, so that
                // call must have run on this transfer first.
                System.arraycopy(image_header_Lanvazo2, 0, cmd, 7, 12);

                boolean result;
                Thread.sleep(1000);
                result = BluetoothLeService.instance.sendToSensor(cmd);

                if (result) {
                    return 0;
                }
            }



        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Wraps one chunk in a 39-byte command (a 7-byte prefix plus up to 32 data bytes) addressed at
     * target_body_address; bytes past length stay zero. Returns 0 when the send reports success
     * and -1 otherwise, including for an unknown device string. A length above 32 makes the copy
     * throw out of this method.
     */
    private int writeFirmwareImageBody(byte[] buff, int length) {

        byte[] cmd = new byte[39];
        cmd[0] = Constants.HEADER;

        if (PluginMain.remote_device.equals("LANVAZO")) {
            cmd[1] = 0x75;
        } else if (PluginMain.remote_device.equals("GOLFIN")) {
            cmd[1] = 0x75;
        } else if (PluginMain.remote_device.equals("LANVAZO2")) {
            cmd[1] = (byte) 0xB5;
        } else if (PluginMain.remote_device.equals("TruMini")) {
            cmd[1] = 0x75;
        }  else {
            Log.e(TAG, "FIRMWARE UPDATE ERROR!!! COMMAND CODE UNDEFINED (cmd_write_image_data)");
            return -1;
        }
        cmd[2] = 0x24;

        // Same three-byte little-endian layout as the header command; for example, 0x8040 goes out
        // as 0x40, 0x80, 0x00.
        cmd[3] = (byte) ((target_body_address >> 0) & 0x0FF);
        cmd[4] = (byte) ((target_body_address >> 8) & 0x0FF);
        cmd[5] = (byte) ((target_body_address >> 16) & 0x0FF);
        // Only the low byte of length is sent, which holds every chunk size up to 32.
        cmd[6] = (byte) (length & 0x0FF);

        System.arraycopy(buff, 0, cmd, 7, length);


        boolean result = false;
        try {

            result = BluetoothLeService.instance.sendToSensor(cmd);

        } catch (Exception ex) {
            System.out.println(ex);
            result = false;
        }


        if (result) {
            return 0;
        }
        return -1;
    }


    /**
     * Joins the JSON entries as URL-encoded key=value pairs separated by &, in the order the key
     * iterator yields them. For example, {"customer":"x y"} gives customer=x+y, and an empty
     * object gives an empty string.
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }

    /**
     * Fetches the first line of the server version file on a background thread and parses it in
     * onPostExecute on the main thread. Parsing sets new_fw_image_id, the new version string,
     * downloadPath and isReadyFwCheck, then queries the device for its version and MAC address.
     */
    public class SendPostRequest extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute(){}

        @Override
        protected String doInBackground(String... arg0) {

            // The version file URL depends on the content type and, for one content type, on the
            // device string. An unknown device string there returns a marker text that
            // onPostExecute cannot parse, so onPostExecute falls into its catch.
            try {
                if(Constants.CONTENT_TYPE.equals("Lanvazo")){
                    // With fw_update_mode not 0 the url field keeps whatever it already holds, so
                    // it must be set beforehand. A null url makes openStream throw, and the task
                    // then returns an Exception message.
                    if(fw_update_mode==0){

                        if(PluginMain.remote_device.equals("LANVAZO")) {


                            url = new URL("https://files.golfsensor.example/admin/firmware/versioninfo.txt");
                        }else if(PluginMain.remote_device.equals("GOLFIN")){
                            url = new URL("https://files.golfsensor.example/admin/firmware/versioninfo.txt");
                        }else if(PluginMain.remote_device.equals("LANVAZO2")){
                            url = new URL("https://files.golfsensor.example/admin/firmware/sensor2/sensor2_fw_version_A.txt");
                        }else if(PluginMain.remote_device.equals("SITA-X")){
                            url = new URL("https://files.golfsensor.example/admin/firmware/Sitax/sitax_version.txt");
                        }else return "SRV_FIRMWARE_NOT_FOUND";

                    }else{
                        Log.i(TAG, "---------------- LANVAZO2 Firmware update is running in DEVELOPER MODE ----------------");
                    }
                }
                else if(Constants.CONTENT_TYPE.equals("TruMini")){
                    url = new URL("https://files.golfsensor.example/admin/firmware/Trumini1/trumini1_version.txt");
                }
                else if(Constants.CONTENT_TYPE.equals("TRUMINI")){
                    url = new URL("https://files.golfsensor.example/admin/firmware/Trumini1/trumini1_version.txt");
                 }
                else{
                    url = new URL("https://www.golfsensor.example/img/admin/firmware/versioninfo.asp?customer=vendor");

                }


                JSONObject postDataParams = new JSONObject();

                if(Constants.CONTENT_TYPE.equals("Lanvazo")){
                    postDataParams.put("customer", "lanvazo");
                }
                else if(Constants.CONTENT_TYPE.equals("TruMini")){
                    postDataParams.put("customer", "trumini");
                }
                else postDataParams.put("customer", "lanvazo");

                Log.e("params",postDataParams.toString());


                Log.i(TAG, "NEW FIRMWARE: CONNECTING TO SERVER ");
                try {
                    // Only the first line of the response is used; an empty body yields an empty
                    // string.
                    Scanner scanner = new Scanner(url.openStream());
                    String response = "";

                    if(scanner.hasNextLine()){
                        response = scanner.nextLine();
                        Log.i(TAG, "NEW FIRMWARE: READY TO DOWNLOAD FW IMAGE ");
                    }
                    return response;
                } catch(IOException e) {
                    Log.i(TAG, "NEW FIRMWARE: ERROR ON SERVER CONNECTION! ");
                    e.printStackTrace();
                    return "Exception: " + e.getMessage();
                }
            }catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                Log.i(TAG, "!!!!!!!!!!!!!!!!!!!! START FIRMWARE VERSION CHECK !!!!!!!!!!!!!!!!!!!!");
                // Server reply format: "<version id>|<image download url>"
                String[] fwIdNFw = result.split("\\|");

                String fwId = fwIdNFw[0];

                if(Main._UPGRADE_)
                    Main.mInstance.evntBcst2Lib(EventType._EVNT_____PLUGIN, EventID._INFO__SRV_FIRMW, "", fwId );

                // A reply without '|' still sets new_fw_image_id here, but reading the second part
                // then throws, leaving downloadPath and isReadyFwCheck unchanged. An error text
                // such as Exception: ... fails to parse and changes neither field.
                new_fw_image_id = Integer.parseInt(fwId.replace("V", ""));
                if (new_fw_image_id <= 9) {
                    PluginMain.DEVICE_NEW_FIRMWARE = "v_1.0.0.00" + new_fw_image_id;
                } else if (new_fw_image_id <= 99) {
                    PluginMain.DEVICE_NEW_FIRMWARE = "v_1.0.0.0" + new_fw_image_id;
                } else if (new_fw_image_id >= 100) {
                    PluginMain.DEVICE_NEW_FIRMWARE = "v_1.0.0." + new_fw_image_id;
                }

                downloadPath = fwIdNFw[1];


                // Set only after both parts are parsed; from then on processDeviceFirmware
                // compares versions.
                isReadyFwCheck = true;


                // These requests are sent from onPostExecute, so the 10 ms pauses run on the main
                // thread.
                try {
                    Thread.sleep(10);
                    getDeviceFwVersion();
                    Thread.sleep(10);
                    getDeviceMACAddress();


                } catch (InterruptedException e) {
                    e.printStackTrace();
                }




            } catch (Exception e) {
                e.printStackTrace();
                // No usable server version: the device is still asked, as when offline
                getDeviceFwVersion();
                getDeviceMACAddress();
            }

        }
    }


    /**
     * Downloads ServerUrl into FolderPath/FileName, creating the last folder level if needed and
     * overwriting any existing file. It then enters update mode, whether the download succeeded or
     * failed with a URL or I/O error.
     */
    class DownloadThreadTuner  extends Thread {
        String ServerUrl;
        File FolderPath;
        String FileName;

        DownloadThreadTuner (String ServerUrl, File FolderPath, String FileName) {
            this.ServerUrl = ServerUrl;
            this.FolderPath = FolderPath;
            this.FileName = FileName;
        }

        @Override
        public void run() {
            try {

                URL u = new URL(ServerUrl);

                HttpURLConnection c = (HttpURLConnection) u.openConnection();


                byte[] buff = new byte[1024];

                InputStream is = c.getInputStream();
                FileOutputStream fos;

                int byteRead;

                if(!FolderPath.exists()) {
                    FolderPath.mkdir();
                }

                File file = new File(FolderPath, FileName);

                if(!file.exists()) {
                    file.createNewFile();
                }


                // FileOutputStream truncates an existing file, so the saved copy holds only this
                // download.
                fos = new FileOutputStream(file);

                while((byteRead = is.read(buff)) > 0) {
                    fos.write(buff, 0, byteRead);
                }

                is.close();
                fos.close();
                c.disconnect();

            } catch (MalformedURLException e) {
                Log.e("ERROR1",e.getMessage());
            } catch (IOException e) {
                Log.e("ERROR2",e.getMessage());
                e.printStackTrace();
            }

            enterUpdateFirmwareMode();
        }
    }

    /**
     * Reads the whole image from ServerUrl into arrayFwImage, then enters update mode. On a URL or
     * I/O error it marks the image as missing, sends FW_IMAGE_NOT_FOUND to the app and clears the
     * updating flag.
     */
    class DownloadThread  extends Thread {
        String ServerUrl;
        File FolderPath;
        String FileName;

        DownloadThread (String ServerUrl, File FolderPath, String FileName) {
            this.ServerUrl = ServerUrl;
            this.FolderPath = FolderPath;
            this.FileName = FileName;
        }

        @Override
        public void run() {
            try {
                URL u = new URL(ServerUrl);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                Log.e(TAG, "FIRMWARE UPDATE URL: $ "+ServerUrl+" $");

                byte[] buff = new byte[1024];
                InputStream is = c.getInputStream();
                int byteRead;

                // The image is kept in memory only
                arrayFwImage.clear();
                // Each byte is boxed into the shared list, which was cleared first, so a partial
                // earlier download is discarded. The list is not locked, so getNewFwSize must only
                // run after this thread finishes.
                while((byteRead = is.read(buff)) > 0) {
                    for(int i=0;i<byteRead;i++)
                        arrayFwImage.add(buff[i]);
                }

                enterUpdateFirmwareMode();
                return;

            } catch (MalformedURLException e) {
                PluginMain.isImageFileExisted = false;
                Log.e(TAG, "ERROR1: "+e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "ERROR2: "+e.getMessage());
                PluginMain.isImageFileExisted = false;
                e.printStackTrace();
            }
            if(!PluginMain.isImageFileExisted){
                PluginMain.SendMsgToApp("<FW_UPDATE_INFO>|FW_IMAGE_NOT_FOUND|</FW_UPDATE_INFO>");
                MessageHandler.isFwUpdating = false;
            }else{
                enterUpdateFirmwareMode();
            }

        }
    }

    /**
     * Copies arrayFwImage into a byte array, replaces newFwStream with a stream over it and
     * returns its length. An empty list gives 0 and an empty stream; -1 is returned only if the
     * copy throws, leaving newFwStream null.
     */
    public int getNewFwSize(){
        Log.i(TAG, "@>> getNewFwSize...");
        int resultLen = -1;
        try {
            newFwStream = null;

            int ArraySize = arrayFwImage.size();
            byte[] arrayByte = new byte[ArraySize];
            for(int i=0;i<arrayFwImage.size();i++)
                arrayByte[i] = arrayFwImage.get(i);
            newFwStream = new ByteArrayInputStream(arrayByte);

            resultLen = ArraySize;



        } catch (Exception e) {

            e.printStackTrace();
        }

        return resultLen;
    }

    /**
     * Waits 1.5 s on the calling thread, then sends the reboot command; only an interrupted sleep
     * is caught.
     */
    public void rebootDevice(){
        try{
            Thread.sleep(1500);
            BluetoothLeService.instance.sendToSensor(Constants.reboot_command);
        }catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the server request directly, without the connectivity check done by the no-argument
     * overload.
     */
    public void getNewFwVersionId(Context context){
        Log.i(TAG, "@>> getNewFwVersionId...");

        new SendPostRequest().execute();

    }

    /**
     * When offline, skips the server, asks the device for its version and MAC address directly,
     * and broadcasts V-1 as the server version if Main._UPGRADE_ is set; new_fw_image_id and
     * isReadyFwCheck stay as they are. When online, the request task makes the device queries
     * after parsing.
     */
    public void getNewFwVersionId(){


        if(!isConnected()){
            Log.e(TAG, "@>> Server connection failure for checking firmware version! Please check internet connection.");

            try {
                Thread.sleep(10);
                getDeviceFwVersion();
                Thread.sleep(10);
                getDeviceMACAddress();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(Main._UPGRADE_)
                Main.mInstance.evntBcst2Lib(EventType._EVNT_____PLUGIN, EventID._INFO__SRV_FIRMW, "", "V-1" );
            return;
        }else{
            Log.i(TAG, "@>> Checking firmware version on Server...");
            new SendPostRequest().execute();
        }

    }

    /**
     * True only when an active network exists and reports itself both available and connected.
     */
    public boolean isConnected () {
        boolean rtn = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) PluginMain.mUnityContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
                rtn = true;
            }
        } catch (Exception e) {
            Log.e("Connectivity Exception", e.getMessage());
        }
        return rtn;
    }

    public boolean downloadFwFailed () {
        return false;
    }

    public int processDeviceTuner(String sitaxTunerVer){

        return 0;
    }

}
