package com.lanvazo.golfinunityplugin;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.plugin.EventID;
import com.plugin.EventType;
import com.plugin.Main;
import java.util.UUID;

public class PluginMain extends Fragment{

    public static final String TAG = Constants.APP_TYPE + "_Plugin";

    public static boolean mScanning;

    public static Context mUnityContext;//컨트롤 대상
    public static Context testActivityProxy;    //테스트앱이 사용중
    public static String BLE__DEVICE = "LANVAZO"; //연결할 디바이스

    public static FirmwareUpdater mFirmwareUpdater = null;

    public static GolfinAgent mGolfinAgent = null;
    public static M2MeSensorAgent mM2MeSensorAgent = null;

    private static BroadcastReceiver foundBleReceiver = null;

    public static boolean isConnected_3Layer = false;
    public static String  remote_device = "";

    public static String last_message = ""; //마지막 메시지

    private Toast mToast;

    public static void connectionCompleted()
    {
        Log.i(TAG, "@>> connectionCompleted.");
        BluetoothLeService.instance.setConnectionState(4);
        remote_device = BluetoothLeService.instance.getDeviceName();
        isConnected_3Layer = true;
        String message = "";
        if ( remote_device.equals("LANVAZO") )
            message = "<REPLY_AUTH>|" + remote_device + "|00000001|</REPLY_AUTH>";
        else if ( remote_device.equals("GOLFIN") )
            message = "<REPLY_AUTH>|" + remote_device + "|00000001|</REPLY_AUTH>";
        else if ( remote_device.equals("LANVAZO2") )
            message = "<REPLY_AUTH>|" + remote_device + "|00000002|</REPLY_AUTH>";


        if ( BluetoothLeService.instance.mConnectionState != 5 )
            SendMsgToApp(message);

        if (testActivityProxy != null) {
            Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
            intent.putExtra("str_status", "DEVICE CONNECTED");
            mUnityContext.sendBroadcast(intent);
        }

        if (testActivityProxy != null) {
            Intent intent = new Intent("com.lanvazo.TESTAPP_____DEVICE_INFO");
            intent.putExtra("str_ble_name", BluetoothLeService.instance.getDeviceName());
            intent.putExtra("str_ble_address", BluetoothLeService.instance.getDeviceAddress());
            mUnityContext.sendBroadcast(intent);
        }
    }


    public static void reset_connection()
    {
        if (BluetoothLeService.instance != null)
            BluetoothLeService.instance.disconnect();

        reset_inputBuffer();
    }
    public static void reset_connection_new()
    {
        if (BluetoothLeService.instance != null)
            BluetoothLeService.instance.disconnect_new();
    }


    public static String startCalibration(){
        if (mGolfinAgent != null) {
            mGolfinAgent.stopApp();
            mGolfinAgent.startCalibrationMode();
        }

        last_message = "";

        return "@>> MODE Calibration command is sent.";
    }

    public static String setSensorIdle(){

        if (mGolfinAgent != null)
            mGolfinAgent.snsrSensorIdle();
        Log.i(TAG, "Sensor Mode -> Idle...");

        return "@>> MODE Idle command is sent.";
    }


    public static String setSensorReady(){

        if (mGolfinAgent != null)
            mGolfinAgent.snsrSensorReady();

        return "@>> MODE Ready command is sent.";
    }

    public static String setSensorSwing(){

        if (mGolfinAgent != null)
            mGolfinAgent.snsrSensorSwing();

        return "@>> MODE Swing command is sent.";
    }

    public static void initM2MeSensor(){
        mM2MeSensorAgent.init();
    }

    public static void startM2MeSensor(){
        mM2MeSensorAgent.start();
    }

    public static void stopM2MeSensor(){
        mM2MeSensorAgent.stop();
    }


    @Override    public void onResume() {        super.onResume();    }
    @Override    public void onPause() {        super.onPause();    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BluetoothLeService gBtService = BluetoothLeService.instance;
        Log.d(TAG, "@>> onActivityResult() requestCode = " + requestCode + ", resultCode = " + resultCode);

        switch (requestCode) {
            case 1:
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == 2)
                        Log.v(TAG, "connect device ok");

                    gBtService.stopScanBluetoothDevice();
                    gBtService.startScanBluetoothDevice(false);
                } else {
                    Log.d(TAG, "@>> connectDevice : isEnabled(thisActivity) == false");
                    SendMsgToApp("<BTST>|" + BLE__DEVICE + "_NOT_FOUND|</BTST>");
                }
                break;
        }
    }



    private void createFoundBleReceivers()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanvazo.BLE_DEVICE_____SCANNING");
        intentFilter.addAction("com.lanvazo.BLE_DEVICE________FOUND");
        intentFilter.addAction("com.lanvazo.BLE_DEVICE____NOT_FOUND");
        intentFilter.addAction("com.lanvazo.BLE_SERVICE__DISCOVERED");
        intentFilter.addAction("com.lanvazo.BLE_DEVICE___CONNECTING");
        intentFilter.addAction("com.lanvazo.BLE_DEVICE____CONNECTED");
        intentFilter.addAction("com.lanvazo.BLE_DEVICE__FW_CHECKING");
        intentFilter.addAction("com.lanvazo.BLE_DEVICE_DISCONNECTED");
        intentFilter.addAction("com.lanvazo.ACTION_FIRMWARE_UPDATED");
        intentFilter.addAction("com.lanvazo.ACTION__FIRMWARE_FAILED");
        intentFilter.addAction("com.lanvazo.BLE_DATA______AVAILABLE");
        intentFilter.addAction("com.lanvazo.BLE_DATA__________WRITE");

        intentFilter.addAction("com.lanvazo.BLE_M2ME_SERVICE_DISCOVERED");
        intentFilter.addAction("com.lanvazo.BLE_M2ME_DATA_____AVAILABLE");

        intentFilter.addAction("com.lanvazo.KEYPAD_BLE_____SCANNING");
        intentFilter.addAction("com.lanvazo.KEYPAD_BLE________FOUND");
        intentFilter.addAction("com.lanvazo.KEYPAD_BLE____NOT_FOUND");
        intentFilter.addAction("com.lanvazo.KEYPAD_BLE___CONNECTING");
        intentFilter.addAction("com.lanvazo.KEYPAD_GATT___CONNECTED");
        intentFilter.addAction("com.lanvazo.KEYPAD_BLE_DISCONNECTED");
        intentFilter.addAction("com.lanvazo.KEYPAD_BLE___DISCOVERED");
        intentFilter.addAction("com.lanvazo.KEYPAD_DATA___AVAILABLE");

        foundBleReceiver = null;
        foundBleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Main._UPGRADE_ && Main.mInstance == null) {
                    Log.e(TAG, "ERROR!!! Main.mInstance is NULL");
                    return;
                }


                if (intent.getAction().equals("com.lanvazo.BLE_DEVICE_____SCANNING")) {
                    actionBLEDeviceScanning();

                    if (Main._UPGRADE_)
                        Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe____SCANNING, "", "");
                } else if (intent.getAction().equals("com.lanvazo.BLE_DEVICE________FOUND")) {
                    actionBLEDeviceFound();

                    if (Main._UPGRADE_)
                        Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe_______FOUND, "", "");

                } else if (intent.getAction().equals("com.lanvazo.BLE_DEVICE____NOT_FOUND")) {
                    mScanning = false;
                    mFirmwareUpdater.isReadyFwCheck = false;

                    actionBLEDeviceNotFound();

                    if (Main._UPGRADE_)
                        Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe___NOT_FOUND, "", "");
                }
                else if ( intent.getAction().equals("com.lanvazo.BLE_SERVICE__DISCOVERED") ){

                    BluetoothLeService.instance.chargingCheckTimer();
                }



                else if (intent.getAction().equals("com.lanvazo.BLE_DEVICE___CONNECTING")) {
                    actionBLEDeviceConnecting();

                    if (Main._UPGRADE_)
                        Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe__CONNECTING, "", "");
                } else if (intent.getAction().equals("com.lanvazo.BLE_DEVICE____CONNECTED")) {
                    mScanning = false;
                    mFirmwareUpdater.isReadyFwCheck = false;

                    actionBLEDeviceConnected();

                    if (Main._UPGRADE_) {
                        int deviceApiLevel = Build.VERSION.SDK_INT;
                        if(ActivityCompat.checkSelfPermission(mUnityContext, Manifest.permission.BLUETOOTH_CONNECT)         // 권한 체크
                                != PackageManager.PERMISSION_GRANTED)
                        {
                            String buildVersionRelease = Build.VERSION.RELEASE;
                            Log.e(TAG, "Android SDK: " + deviceApiLevel + " (" + buildVersionRelease + ") 19");

                            return;
                        }
                        Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe___CONNECTED, "", BluetoothLeService.mBluetoothGatt.getDevice().getName());
                    }
                } else if (intent.getAction().equals("com.lanvazo.BLE_DEVICE__FW_CHECKING")) {
                    actionBLEDeviceFwChecking();

                } else if (intent.getAction().equals("com.lanvazo.BLE_DEVICE_DISCONNECTED")) {
                    mScanning = false;
                    mFirmwareUpdater.isReadyFwCheck = false;

                    if (Main._UPGRADE_)
                        Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe___DISCONNED, "", "");
                } else if (intent.getAction().equals("com.lanvazo.ACTION_FIRMWARE_UPDATED")) {
                    actionFirmwareUpdated();

                } else if (intent.getAction().equals("com.lanvazo.ACTION__FIRMWARE_FAILED")) {
                    actionFirmwareFailed();

                } else if (intent.getAction().equals("com.lanvazo.BLE_DATA______AVAILABLE")) {
                    bleDataAvailable(intent);

                }
                else if (intent.getAction().equals("com.lanvazo.BLE_DATA__________WRITE")) {
                    bleDataWrite();

                }
                else if (intent.getAction().equals("com.lanvazo.BLE_M2ME_SERVICE_DISCOVERED")) {

                    if (Build.VERSION.SDK_INT >= 18) {
                        readyMeasurement();
                    }
                }
                else if (intent.getAction().equals("com.lanvazo.BLE_M2ME_DATA_____AVAILABLE")) {
                    Log.e(TAG, "RECEIVED BLE_M2ME_DATA: data received");

                    //<< Android SDK Level 18 이상(JELLY_BEAN_MR2)...
                    if (Build.VERSION.SDK_INT >= 18) {
                        byte[] data = intent.getByteArrayExtra("com.lanvazo.bluetooth.le.EXTRA_DATA");
                        rcvProtocol(data);
                    }
                }
                else if ( intent.getAction().equals("com.lanvazo.KEYPAD_BLE_____SCANNING") ) SendMsgToApp("<BTST>|KEYPAD_SCANNING|</BTST>");
                else if ( intent.getAction().equals("com.lanvazo.KEYPAD_BLE________FOUND") ) SendMsgToApp("<BTST>|KEYPAD_FOUND|</BTST>");
                else if ( intent.getAction().equals("com.lanvazo.KEYPAD_BLE____NOT_FOUND") ) SendMsgToApp("<BTST>|KEYPAD_NOT_FOUND|</BTST>");
                else if ( intent.getAction().equals("com.lanvazo.KEYPAD_BLE___CONNECTING") ) SendMsgToApp("<BTST>|KEYPAD_CONNECTING|</BTST>");
                else if ( intent.getAction().equals("com.lanvazo.KEYPAD_GATT___CONNECTED") ) SendMsgToApp("<BTST>|KEYPAD_CONNECTED|</BTST>");
                else if ( intent.getAction().equals("com.lanvazo.KEYPAD_BLE_DISCONNECTED") ) SendMsgToApp("<BTST>|KEYPAD_DISCONNECTED|</BTST>");
                else if ( intent.getAction().equals("com.lanvazo.KEYPAD_DATA___AVAILABLE") ) bleKeypadAvailable(intent);
            }
        };
        mUnityContext.registerReceiver(foundBleReceiver, intentFilter);
    }


    private void rcvProtocol(byte[] data) {
        byte[] packet = getDataFromBytes(data);
        if (packet == null || packet.length < 3)
            return;

        Log.e(TAG, "RECEIVED BLE_M2ME_DATA: ");
        String hexDump = "";
        for (int i = 0; i < packet.length; i++)
            hexDump = hexDump + String.format(" 0x%02X", packet[i]);
        Log.e(TAG, hexDump);

        // 패킷 끝(0x03) 바로 앞 바이트가 명령 코드, 그 앞 바이트가 결과 코드
        switch (packet[packet.length - 2]) {
            case 34:
                Log.i(TAG, "EXT-M2ME connected.");
                if (packet[packet.length - 3] == 3) {
                    Toast.makeText(getActivity(), "초기화 완료", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "EXT-M2ME init success.");
                } else {
                    Toast.makeText(getActivity(), "초기화 이미 완료되어 있음", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "EXT-M2ME has already been completed.");
                }
                SendMsgToApp("<BTST>|" + BluetoothLeService.SENSOR_DEVICE_LANVAZO_EXTREME + "_CONNECTED|</BTST>");
                break;
            case 35:
                if (packet[packet.length - 3] == 6) {
                    Toast.makeText(getActivity(), "측정 시작", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "EXT-M2ME started.");
                    break;
                }
                Log.i(TAG, "EXT-M2ME start failure.");
                break;
            case 36:
                if (packet[packet.length - 3] == 6) {
                    Toast.makeText(getActivity(), "측정 종료", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "EXT-M2ME stopped.");
                    break;
                }
                Toast.makeText(getActivity(), "측정 종료 실패 : " + String.valueOf(packet[1]), Toast.LENGTH_SHORT).show();
                Log.i(TAG, "EXT-M2ME stop failure.");
                break;
            case 38:
                if (packet.length < 7)
                    break;
                String x = String.valueOf((packet[1] & 0xff) << 8 | packet[2] & 0xff);
                String y = String.valueOf((packet[3] & 0xff) << 8 | packet[4] & 0xff);
                String z = String.valueOf((packet[5] & 0xff) << 8 | packet[6] & 0xff);
                mToast.setText("x : " + x + " / y : " + y + " / z : " + z);
                mToast.show();
                // 65535는 유효하지 않은 측정값
                if (x.equals("65535") || y.equals("65535") || z.equals("65535"))
                    break;
                SendMsgToApp("<REPLY_EXTREME>|" + x + "|" + y + "|" + z + "|</REPLY_EXTREME>");
                break;
            default:
                break;
        }
    }

    // 마지막 0x03 바이트까지 잘라서 반환, 없으면 null
    private byte[] getDataFromBytes(byte[] data) {
        if (data == null)
            return null;
        for (int i = 0; i < data.length; i++) {
            if (data[data.length - i - 1] == 3) {
                byte[] packet = new byte[data.length - i];
                System.arraycopy(data, 0, packet, 0, data.length - i);
                return packet;
            }
        }
        return null;
    }

    private void readyMeasurement() {
        if (mToast == null)
            mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
        mToast.setText("Init Request!");
        mToast.show();

        BluetoothGattCharacteristic characteristic = ((BluetoothGattService) BluetoothLeService.instance.getSupportedGattServicesFromM2MeSensor()
                .get(4)).getCharacteristic(UUID.fromString("f000bf81-0451-4000-b000-000000000000"));
        boolean isNotificationSet = BluetoothLeService.instance.setCharacteristicNotification_M2MeSensor(characteristic);
        Log.e("mtome", "result : " + isNotificationSet);

        try {
            Thread.sleep(1000L);
            if (isNotificationSet)
                initM2MeSensor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }



    private void actionBLEDeviceScanning() {
        SendMsgToApp("<BTST>|" + BLE__DEVICE + "_SCANNING|</BTST>");

        if (testActivityProxy != null) {
            Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
            intent.putExtra("str_status", "DEVICE SCANNING...");
            mUnityContext.sendBroadcast(intent);
        }
    }



    private void actionBLEDeviceFound() {
        SendMsgToApp("<BTST>|" + BLE__DEVICE + "_FOUND|</BTST>");

        if (testActivityProxy != null) {
            Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
            intent.putExtra("str_status", "DEVICE FOUND");
            mUnityContext.sendBroadcast(intent);
        }
    }



    private void actionBLEDeviceNotFound() {
        SendMsgToApp("<BTST>|" + BLE__DEVICE + "_NOT_FOUND|</BTST>");

        if (testActivityProxy != null) {
            Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
            intent.putExtra("str_status", "DEVICE NOT FOUND");
            mUnityContext.sendBroadcast(intent);
        }
    }



    private void actionBLEDeviceConnecting() {
        SendMsgToApp("<BTST>|" + BLE__DEVICE + "_CONNECTING|</BTST>");

        if (testActivityProxy != null) {
            Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
            intent.putExtra("str_status", "DEVICE CONNECTING...");
            mUnityContext.sendBroadcast(intent);
        }
    }



    private void actionBLEDeviceConnected() {
        if ( MessageHandler.isReady ) //isReady == true 즉, READY 명령이 수신되어 동작은 할 필요가 없지만 준비가 일단 된 상태라면
        {
            SendMsgToApp("<REPLY_READY_RELEASE>|</REPLY_READY_RELEASE>");
            MessageHandler.isReady = false;
        }
        if (MessageHandler.isPlay) {
            SendMsgToApp("<REPLY_SHOT_CANCEL>|</REPLY_SHOT_CANCEL>");

            if (testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP_____SHOT_REPORT");
                float[] mSwingData = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
                intent.putExtra("linearSpeed", mSwingData[0]);
                intent.putExtra("angularSpeed", mSwingData[1]);
                intent.putExtra("faceAngle", mSwingData[2]);
                intent.putExtra("attackAngle", mSwingData[3]);
                intent.putExtra("swingPath", mSwingData[4]);
                intent.putExtra("swingTempo", mSwingData[5]);
                float[] mBallData = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
                intent.putExtra("ballSpeed", mBallData[0]);
                intent.putExtra("backSpin", mBallData[1]);
                intent.putExtra("sideSpin", mBallData[2]);
                intent.putExtra("verLaunch", mBallData[3]);
                intent.putExtra("horLaunch", mBallData[4]);
                int[] mGraphIndex = {-1, -1, -1, -1};
                intent.putExtra("indexSetup", mGraphIndex[0]);
                intent.putExtra("indexBack", mGraphIndex[1]);
                intent.putExtra("indexImpact", mGraphIndex[2]);
                intent.putExtra("indexFinish", mGraphIndex[3]);
                mUnityContext.sendBroadcast(intent);
            }

            if (testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP_____SHOT_CANCEL");
                mUnityContext.sendBroadcast(intent);
            }

            MessageHandler.isPlay = false;
        }
    }
}
