package com.lanvazo.golfinunityplugin;
import android.app.Fragment;
import android.content.Context;
import android.util.Log;
import com.lanvazo.golfinunityplugin.shared.Constants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PluginMain extends Fragment {
    public static final String TAG = Constants.APP_TYPE + "_Plugin";
    public static PluginMain Instance = null;
    public static MessageParser messageParser = null;
    public static MessageHandler messageHandler = null;
    public static GolfinAgent mGolfinAgent = null;
    public static String SENSOR_STATE = "IN_MOTION";

    public static int msg_type = -1;

    private static byte[] stream_data_buf = new byte[Constants.MAX_BUFF_SIZE + 100];

    /**
     * Write index into stream_data_buf and also the count of bytes held. A value of 1 means the
     * header byte was just stored; 3 means the three-byte header is complete.
     */
    public static int stream_buf_cntr = 0;
    public static int buf_read_lenght = 0;
    public static String club_id = "D1";
    public static int counter_INACTIVE = 0;
    public static boolean isDeviceInfoMode = false;
    public static Context testActivityProxy;

    /**
     * Frames a byte stream into messages that start with 0xF7. Byte 2 is the body length, and each
     * body goes to messageHandler once it is complete. The index and buffer are static, so one
     * message can arrive over several calls.
     */
    private static void parseReceivedData(byte[] buf, String deviceID) {
        try {
            for (int ix = 0; ix < (buf.length); ix++) {
                stream_data_buf[stream_buf_cntr++] = buf[ix];
                if (stream_buf_cntr == 1) {
                    // every message must start with the 0xF7 header byte
                    if (stream_data_buf[0] != (byte) 0xF7) {
                        mGolfinAgent.stopApp();
                        reset_inputBuffer();
                        reset_stateIndice();
                    }
                    continue;
                }

                if (stream_buf_cntr == 3) {
                    // The first three bytes go to the parser; -1 rejects the header.
                    msg_type = messageParser.parseMessageHeader(stream_data_buf);
                    if (msg_type == -1) {
                        mGolfinAgent.stopApp();
                        try {
                            // Blocks the calling thread for 200 ms. If interrupted, the reset and
                            // release steps below are skipped and the stale index stays.
                            Thread.sleep(200);
                            reset_inputBuffer();
                            reset_stateIndice();
                            // Ready and play are cleared before the release and cancel calls.
                            if (MessageHandler.isReady || MessageHandler.isPlay) {
                                MessageHandler.isReady = false;
                                MessageHandler.isPlay = false;
                                MessageHandler.processReadyRelease();
                                MessageHandler.processShotCancel();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The cast keeps the byte's sign, so a length byte of 0x80 or more gives a
                        // negative value here.
                        buf_read_lenght = (int) stream_data_buf[2];
                    }
                    continue;
                }

                // Body complete when the bytes after the header equal the declared length, e.g.
                // length 5 at stream_buf_cntr 8.
                if (buf_read_lenght == (stream_buf_cntr - 3)) {
                    System.arraycopy(stream_data_buf, 3, transaction_buf, 0, (stream_buf_cntr - 3));
                    messageHandler.processMessageBody(msg_type, transaction_buf, (stream_buf_cntr - 3));
                }
            }
        }
        catch(ArrayIndexOutOfBoundsException e){
            // Any failure, including writing past the end of stream_data_buf, is reported to the
            // app as a failed swing for this device, and framing restarts.
            SendMsgToApp("<END_RECEIVING_DATA>|</END_RECEIVING_DATA>" + deviceID);
            SendMsgToApp("<SWING_FAILED>|CAN NOT BE ANALYZED|" + deviceID);
            reset_inputBuffer();
            reset_stateIndice();
        }
        catch(Exception e){
            SendMsgToApp("<END_RECEIVING_DATA>|</END_RECEIVING_DATA>" + deviceID);
            SendMsgToApp("<SWING_FAILED>|CAN NOT BE ANALYZED|" + deviceID);
            reset_inputBuffer();
            reset_stateIndice();
        }
    }

    /**
     * Same size as stream_data_buf, so a body copied from offset 3 always fits.
     */
    private static byte[] transaction_buf = new byte[Constants.MAX_BUFF_SIZE + 100];

    /**
     * listByteRaw keeps bytes not yet consumed between calls; listPcktRaw queues parsed packets
     * until they are dispatched below.
     */
    static List<byte[]> listByteRawAll = new ArrayList<>();
    static List<Byte> listByteRaw = new ArrayList<>();

    static List<PcktRawData> listPcktRaw = new ArrayList<>();


    static byte header__ = (byte)-1;
    static byte command_ = (byte)-1;
    static int lenTotal = 0;
    static byte lenPckt_ = (byte)0;
    public static boolean isTutorMode = false;
    /**
     * Byte-list parser: appends the new bytes, cuts recognised packets into listPcktRaw, then
     * dispatches the queue in order.
     */
    private static void parseReceivedData(byte[] buf){
        byte[] buf_tmp = Arrays.copyOf(buf, buf.length);


        for (int ix = 0; ix < buf_tmp.length;ix++){
            listByteRaw.add(buf_tmp[ix]);
        }
        deltByteRawData();

        int counter_END = 0;
        Constants.BLEDataType pcktType;
        // Needs at least the header, command and length bytes before a packet can be identified.
        while(listByteRaw.size() >= 3){
            // Reset on every pass, so an exception before detection leaves UNDEFINED and ends the
            // loop instead of repeating.
            pcktType = Constants.BLEDataType.REPLY_RAW_UNDEFINED__;
            try{
                if(listByteRaw.size() < 3 ) break;

                header__ = listByteRaw.get(0);
                command_ = listByteRaw.get(1);
                lenPckt_ = listByteRaw.get(2);
                // Total packet size including the three header bytes, e.g. length byte 0x14 gives
                // 20 + 3 = 23. The byte is signed, so 0x80 and above give a negative total.
                lenTotal = lenPckt_ + 3;

                // Counts 0xF7-headed packets seen in this call; the running count is stored with
                // each queued packet.
                if(header__ == (byte)0xF7){
                    counter_END++;
                }

                // raw data, image write and gyro/magnetometer packets are not logged
                if(header__ == Constants.PCKT_RAW_DATA[0] && command_ == Constants.PCKT_RAW_DATA[1] && lenPckt_ == Constants.PCKT_RAW_DATA[2]){
                }
                else if(header__ == Constants.PCKT___FW_VER[0] && command_ == Constants.PCKT___FW_VER[1] && lenPckt_ == Constants.PCKT___FW_VER[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT___FW_VER): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if(header__ == Constants.PCKT_MAC_ADDR[0] && command_ == Constants.PCKT_MAC_ADDR[1] && lenPckt_ == Constants.PCKT_MAC_ADDR[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_MAC_ADDR): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if(header__ == Constants.PCKT_CALIBRAT[0] && command_ == Constants.PCKT_CALIBRAT[1] && lenPckt_ == Constants.PCKT_CALIBRAT[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_CALIBRAT): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if(header__ == Constants.PCKT_IMAGE_ID[0] && command_ == Constants.PCKT_IMAGE_ID[1] && lenPckt_ == Constants.PCKT_IMAGE_ID[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_IMAGE_ID): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if(header__ == Constants.PCKT_IMAGE_ID_LANVAZO2[0] && command_ == Constants.PCKT_IMAGE_ID_LANVAZO2[1] && lenPckt_ == Constants.PCKT_IMAGE_ID_LANVAZO2[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_IMAGE_ID_LANVAZO2): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if(header__ == Constants.PCKT_WRITEIMG[0] && command_ == Constants.PCKT_WRITEIMG[1] && lenPckt_ == Constants.PCKT_WRITEIMG[2]
                 || header__ == Constants.PCKT_WRITEIMG_LANVAZO2[0] && command_ == Constants.PCKT_WRITEIMG_LANVAZO2[1] && lenPckt_ == Constants.PCKT_WRITEIMG_LANVAZO2[2]){
                }
                else if (header__ == Constants.PCKT__BATTERY[0] && command_ == Constants.PCKT__BATTERY[1] && lenPckt_ == Constants.PCKT__BATTERY[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT__BATTERY): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if (header__ == Constants.PCKT_CHARGING[0] && command_ == Constants.PCKT_CHARGING[1] && lenPckt_ == Constants.PCKT_CHARGING[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_CHARGING): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if (header__ == Constants.PCKT____SLEEP[0] && command_ == Constants.PCKT____SLEEP[1] && lenPckt_ == Constants.PCKT____SLEEP[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT____SLEEP): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if (header__ == Constants.PCKT__WAKE_UP[0] && command_ == Constants.PCKT__WAKE_UP[1] && lenPckt_ == Constants.PCKT__WAKE_UP[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT__WAKE_UP): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if (header__ == Constants.PCKT_POWEROFF[0] && command_ == Constants.PCKT_POWEROFF[1] && lenPckt_ == Constants.PCKT_POWEROFF[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_POWEROFF): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if (header__ == Constants.PCKT_INACTIVE[0] && command_ == Constants.PCKT_INACTIVE[1] && lenPckt_ == Constants.PCKT_INACTIVE[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_INACTIVE): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if (header__ == Constants.PCKT__BTN_CLK[0] && command_ == Constants.PCKT__BTN_CLK[1] && lenPckt_ == Constants.PCKT__BTN_CLK[2]){
                    Log.d(TAG, "DATA FROM SENSOR (PCKT__BTN_CLK): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }
                else if (header__ == Constants.PCKT_GYROMAGN[0] && command_ == Constants.PCKT_GYROMAGN[1] && lenPckt_ == Constants.PCKT_GYROMAGN[2]){
                }
                else {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_UNDEFINED): " + String.format("%02X ", header__) + String.format("%02X ", command_) + String.format("%02X ", lenPckt_));
                }

                pcktType = dtctPcktRawData(header__, command_, lenPckt_, lenTotal);
                // In device info mode, any packet other than a battery reply ends the call. The
                // remaining bytes stay in listByteRaw, and nothing queued is dispatched.
                if(isDeviceInfoMode && pcktType != Constants.BLEDataType.REPLY_BATTERY________)
                    return;
                // With play active, a no-motion packet stops play, reports sleep and returns
                // without dispatching the queue. With play inactive, it is queued like any other
                // packet.
                if(pcktType == Constants.BLEDataType.INDICATION_NO_MOTION_) {
                    if(MessageHandler.isPlay){
                            MessageHandler.isPlay = false;
                            MessageHandler.isReady = false;
                            mGolfinAgent.stopApp();
                            setSensorIdle();
                            MessageHandler.processReadyRelease();
                            MessageHandler.processShotCancel();
                            SendMsgToApp("<IND_SLEEP>|</IND_SLEEP>");
                        return;
                    }
                    else if(MessageHandler.isPlay) {
                        if(counter_INACTIVE < 5) {
                            counter_INACTIVE++;
                            if (counter_INACTIVE == 5){
                                SendMsgToApp("<IND_INACTIVE>|</IND_INACTIVE>");
                            }
                            if(!isTutorMode) {
                                if (Constants.CONTENT_TYPE.equals("Lanvazo") || testActivityProxy != null)
                                    mGolfinAgent.startPlayMode(club_id);
                            }
                            else
                            {
                                counter_INACTIVE = 0;
                                if (Constants.CONTENT_TYPE.equals("Lanvazo") || testActivityProxy != null) {
                                    SENSOR_STATE = "IN_MOTION";
                                    Instance.setPracticeMode(isTutorMode);
                                    Instance.startPlay("D1", "N", "T");
                                    listByteRawAll.clear();
                                    listByteRaw.clear();
                                    listPcktRaw.clear();
                                    return;
                                }
                            }
                        }
                        listByteRawAll.clear();
                        listByteRaw.clear();
                        listPcktRaw.clear();
                        SENSOR_STATE = "NO_MOTION";
                        return;
                    }
                }
                switch (pcktType) {
                    case REPLY_RAW_UNDEFINED__:
                    {
                        Log.i(TAG, "REPLY_RAW_UNDEFINED__ : " + String.format("%02X", header__) + " : " + String.format("%02X", command_) + " : " + String.format("%02X", lenPckt_)
                                + " size: " + String.format("%03d",listByteRaw.size()));
                        // Drops one byte to resync. The break below ends this call, so each call
                        // discards at most one unrecognised byte.
                        listByteRaw.remove(0);
                        break;
                    }
                    case REPLY_FIRMWARE_VER___:
                    case REPLY_MAC_ADDRESS____:
                    case REPLY_CALIBRATION____:
                    case REPLY_IMAGE_ID_______:
                    case REPLY_WRITE_IMAGE____:
                    case REPLY_BATTERY________:
                    case REPLY_CHARGING_______:
                    case INDICATION_SLEEP_____:
                    case INDICATION_WAKE_UP___:
                    case INDICATION_POWER_OFF_:
                    case INDICATION_NO_MOTION_:
                    case REPLY_BUTTON_CLICK___:
                    case REPLY_GYRO_MAGN______:
                    case REPLY_RAW_DATA_______:
                    {
                        // Every recognised type is queued. Incomplete and continuation types are
                        // not, so their bytes wait in listByteRaw for the next call.
                        add_ListPcktRaw(command_, lenTotal, counter_END);
                        break;
                    }
                }
            }

            catch(Exception e){
                Log.e(TAG, e.toString());
            }

            // Stops parsing until more bytes arrive.
            if (pcktType == Constants.BLEDataType.REPLY_RAW_INCOMPLETE_ || pcktType == Constants.BLEDataType.REPLY_RAW_CONTINUE___ ||
            pcktType == Constants.BLEDataType.REPLY_RAW_UNDEFINED__){
                break;
            }

            deltByteRawData();
        }

        while(listPcktRaw.size() > 0){
            // A null head discards the whole queue.
            if(listPcktRaw.get(0) == null){
                listPcktRaw.clear();
                break;
            }

            // A packet holding fewer bytes than its declared total is dropped and the next one is
            // tried.
            if(listPcktRaw.get(0).pcktData.length < listPcktRaw.get(0).pcktLent) {
                listPcktRaw.remove(0);
                continue;
            }

            try {
                if(listPcktRaw.size() < 1)
                    break;

                pcktType = getPcktType(listPcktRaw.get(0).pcktData[0],
                        listPcktRaw.get(0).pcktData[1],
                        listPcktRaw.get(0).pcktData[2]);

                if(listPcktRaw.size() < 1) break;
                // Sized from the packet's length byte, while the copy length comes from pcktLent.
                // If the copy does not fit, the catch below clears the queue.
                byte[] tmpRawData = new byte[listPcktRaw.get(0).pcktData[2]];

                if(listPcktRaw.size() < 1) break;
                int tmpRawDataSize = listPcktRaw.get(0).pcktLent - 3;
                System.arraycopy(listPcktRaw.get(0).pcktData, 3, tmpRawData, 0, tmpRawDataSize);
                listPcktRaw.remove(0);
                // While SENSOR_STATE is NO_MOTION, every packet is dispatched as a no-motion
                // indication whatever its own type.
                if(!SENSOR_STATE.equals("NO_MOTION"))
                    messageHandler.processMessageBody(pcktType.ordinal(), tmpRawData, tmpRawDataSize);
                else
                    messageHandler.processMessageBody(Constants.BLEDataType.INDICATION_NO_MOTION_.ordinal(), tmpRawData, tmpRawDataSize);
            }
            catch (Exception e){
                // Any failure discards all packets still queued, not just the current one.
                listPcktRaw.clear();
                Log.e(TAG, e.toString());
            }

        }


    }


}
