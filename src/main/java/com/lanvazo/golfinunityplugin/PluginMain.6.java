package com.lanvazo.golfinunityplugin;

import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_CALIBRAT;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_CHARGING;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_GYROMAGN;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_IMAGE_ID;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_IMAGE_ID_LANVAZO2;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_INACTIVE;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_MAC_ADDR;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_POWEROFF;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_RAW_DATA;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_WRITEIMG;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_WRITEIMG_LANVAZO2;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT____SLEEP;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT___FW_VER;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT__BATTERY;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT__BTN_CLK;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT__WAKE_UP;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import com.lanvazo.golfinunityplugin.shared.Constants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fragment holding static, shared state that turns bytes from the sensor into packets. A packet is
 * a 0xF7 header byte, a command byte and a length byte, followed by that many body bytes.
 */
public class PluginMain extends Fragment {

    public static final String TAG = Constants.APP_TYPE + "_Plugin";

    public static Context mUnityContext;
    public static Context testActivityProxy = null;

    public static String BLE__DEVICE = "LANVAZO";
    public static PluginMain Instance = null;
    public static MessageHandler messageHandler = null;

    /**
     * The pending-byte buffers and packet queues are static, so every call and instance shares
     * them. Bytes left over after one call stay here until the next call.
     */
    static List<Byte> listByteRaw = new ArrayList<Byte>();
    static List<Byte> listByteRawEx = new ArrayList<Byte>();
    static List<PcktRawData> listPcktRaw = new ArrayList<PcktRawData>();
    static List<PcktRawData> listPcktRawEx = new ArrayList<PcktRawData>();
    /**
     * Running index stamped into each queued packet as pcktIndx. add_ListPcktRaw and
     * add_ListPcktRawEx both increment it.
     */
    static int pcktCount = 0;

    /**
     * Scratch fields, overwritten for each packet that parseReceivedDataEx examines.
     */
    static byte header__ = (byte) 0xff;
    static byte command_ = (byte) 0xff;
    static int lenTotal = 0;
    static byte lenPckt_ = (byte) 0x00;

    /**
     * Appends a notification's bytes to the pending buffer, moves every complete, recognised
     * packet into listPcktRawEx, then drains that queue. Only raw-data bodies are passed to
     * messageHandler. A packet split across notifications is joined here, because leftover bytes
     * stay buffered.
     */
    public static void parseReceivedDataEx(byte[] array) {

        byte[] tempArrr = Arrays.copyOf(array, array.length);
        for (int i = 0; i < tempArrr.length; i++) {
            listByteRawEx.add(tempArrr[i]);
        }

        // drop everything before the first packet header byte (0xF7)
        deltByteRawDataEx();

        // This local shadows the static pcktCount. It counts headers seen in this call and is
        // stored as pcktLInd, while pcktIndx takes the static counter.
        int pcktCount = 0;

        while (true) {

            Constants.BLEDataType pcktType__ = Constants.BLEDataType.REPLY_RAW_UNDEFINED__;

            try {
                // Fewer than 3 bytes cannot hold a header. The loop stops and waits for the next
                // call.
                if (listByteRawEx.size() < 3) {
                    break;
                }
                header__ = listByteRawEx.get(0);
                command_ = listByteRawEx.get(1);
                lenPckt_ = listByteRawEx.get(2);
                // Header plus body. For example, a length byte of 0x14 (20) gives lenTotal 23. The
                // byte is signed, so length bytes of 0x80 and above read as negative.
                lenTotal = lenPckt_ + 3;

                if (header__ == (byte) 0xf7) {
                    pcktCount++;
                }

                // This chain only logs. Classification is done by getPcktType at the next step.
                // Adding a packet type means updating getPcktType, this chain and the switch
                // below.
                if (header__ == PCKT_RAW_DATA[0] && command_ == PCKT_RAW_DATA[1] && lenPckt_ == PCKT_RAW_DATA[2]) {
                    // raw data packets are not logged
                }
                else if (header__ == PCKT___FW_VER[0] && command_ == PCKT___FW_VER[1] && lenPckt_ == PCKT___FW_VER[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT___FW_VER): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if (header__ == PCKT_MAC_ADDR[0] && command_ == PCKT_MAC_ADDR[1] && lenPckt_ == PCKT_MAC_ADDR[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_MAC_ADDR): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if (header__ == PCKT_CALIBRAT[0] && command_ == PCKT_CALIBRAT[1] && lenPckt_ == PCKT_CALIBRAT[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_CALIBRAT): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                }
                // lanvazo1
                else if (header__ == PCKT_IMAGE_ID[0] && command_ == PCKT_IMAGE_ID[1] && lenPckt_ == PCKT_IMAGE_ID[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_IMAGE_ID): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                }
                // lanvazo2
                else if (header__ == PCKT_IMAGE_ID_LANVAZO2[0] && command_ == PCKT_IMAGE_ID_LANVAZO2[1] && lenPckt_ == PCKT_IMAGE_ID_LANVAZO2[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_IMAGE_ID_LANVAZO2): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                }

                else if ((header__ == PCKT_WRITEIMG[0] && command_ == PCKT_WRITEIMG[1] && lenPckt_ == PCKT_WRITEIMG[2])
                || (header__ == PCKT_WRITEIMG_LANVAZO2[0] && command_ == PCKT_WRITEIMG_LANVAZO2[1] && lenPckt_ == PCKT_WRITEIMG_LANVAZO2[2])) {
                    // write image replies are not logged
                } else if (header__ == PCKT__BATTERY[0] && command_ == PCKT__BATTERY[1] && lenPckt_ == PCKT__BATTERY[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT__BATTERY): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if (header__ == PCKT_CHARGING[0] && command_ == PCKT_CHARGING[1] && lenPckt_ == PCKT_CHARGING[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_CHARGING): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if (header__ == PCKT____SLEEP[0] && command_ == PCKT____SLEEP[1] && lenPckt_ == PCKT____SLEEP[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT____SLEEP): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if (header__ == PCKT__WAKE_UP[0] && command_ == PCKT__WAKE_UP[1] && lenPckt_ == PCKT__WAKE_UP[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT__WAKE_UP): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if (header__ == PCKT_POWEROFF[0] && command_ == PCKT_POWEROFF[1] && lenPckt_ == PCKT_POWEROFF[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_POWEROFF): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if (header__ == PCKT_INACTIVE[0] && command_ == PCKT_INACTIVE[1] && lenPckt_ == PCKT_INACTIVE[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_INACTIVE): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if (header__ == PCKT__BTN_CLK[0] && command_ == PCKT__BTN_CLK[1] && lenPckt_ == PCKT__BTN_CLK[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT__BTN_CLK): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if (header__ == PCKT_GYROMAGN[0] && command_ == PCKT_GYROMAGN[1] && lenPckt_ == PCKT_GYROMAGN[2]) {
                    // gyro/magnetometer packets are not logged
                } else {
                    Log.d(TAG, "DATA FROM SENSOR EX (PCKT_UNDEFINED): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                }
                // Returns INCOMPLETE while fewer than lenTotal bytes are buffered, and leaves
                // those bytes in place for the next call.
                pcktType__ = dtctPcktRawDataEx(header__, command_, lenPckt_, lenTotal);

                switch (pcktType__) {
                    case REPLY_RAW_UNDEFINED__:
                        Log.i(TAG, "REPLY_RAW_UNDEFINED__" + " : " + String.format("%02X", header__) + " : " + String.format("%02X", command_) + " : " + String.format("%02X", lenPckt_) + " size: " + String.format("%03d", listByteRawEx.size()));
                        // Only the leading byte is dropped for an unknown packet, and scanning
                        // then stops. On the next call, deltByteRawDataEx skips ahead to the next
                        // 0xF7, so any packets already buffered behind it wait until more data
                        // arrives.
                        listByteRawEx.remove(0);
                        break;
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
                        // Moves exactly lenTotal bytes from the front of listByteRawEx into a new
                        // queued packet.
                        add_ListPcktRawEx(command_, lenTotal, pcktCount);
                        break;
                    case REPLY_RAW_CONTINUE___:
                        break;
                    case REPLY_RAW_INCOMPLETE_:
                        break;
                }
            }
            catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }

            // More bytes are needed, or the header was not recognised. Anything else has been
            // consumed, so the buffer is realigned and the next packet is tried.
            if (pcktType__ == Constants.BLEDataType.REPLY_RAW_INCOMPLETE_ || pcktType__ == Constants.BLEDataType.REPLY_RAW_CONTINUE___ || pcktType__ == Constants.BLEDataType.REPLY_RAW_UNDEFINED__) {
                break;
            }
            // Drops any bytes between the consumed packet and the next 0xF7.
            deltByteRawDataEx();
        }

        Constants.BLEDataType pcktType__;
        byte[] bytBuff;
        int size;
        boolean bErro_ = false;

        while (true) {

            if (listPcktRawEx.size() > 0) {

                // A null at the head clears the whole queue and ends draining.
                if (listPcktRawEx.get(0) == null) {
                    listPcktRawEx.clear();
                    break;
                } else if (listPcktRawEx.get(0).pcktData.length < listPcktRawEx.get(0).pcktLent) {
                    listPcktRawEx.remove(0);
                    continue;
                }

                try {
                    if (listPcktRawEx.size() >= 1) {
                        pcktType__ = getPcktType(listPcktRawEx.get(0).pcktData[0], listPcktRawEx.get(0).pcktData[1], listPcktRawEx.get(0).pcktData[2]);
                        if (listPcktRawEx.size() >= 1) {

                            // The body buffer is sized from the length byte, and size is pcktLent
                            // - 3. For a stored packet both equal that length byte, so the copy
                            // fills bytBuff exactly. For example, a length byte of 20 gives
                            // pcktLent 23, size 20 and bytBuff length 20.
                            bytBuff = new byte[listPcktRawEx.get(0).pcktData[2]];
                            if (listPcktRawEx.size() >= 1) {
                                // packet body without the 3-byte header
                                size = listPcktRawEx.get(0).pcktLent - 3;
                                System.arraycopy(listPcktRawEx.get(0).pcktData, 3, bytBuff, 0, size);
                                // The packet is removed before dispatch, so it leaves the queue
                                // whether or not the handler succeeds.
                                listPcktRawEx.remove(0);

                                switch (pcktType__) {
                                    // Only raw-data bodies reach messageHandler, and every other
                                    // type is consumed silently. The ordinal is passed on, so
                                    // reordering BLEDataType changes the value the handler
                                    // receives.
                                    case REPLY_RAW_DATA_______:
                                        messageHandler.processMessageBody(pcktType__.ordinal(), bytBuff, size);
                                        break;
                                }
                            }
                            else {
                                bErro_ = true;
                                break;
                            }
                        }
                        else {
                            bErro_ = true;
                            break;
                        }
                    }
                } catch (Exception ex) {

                    // Any exception empties the whole queue, not just the failing packet, and
                    // stops draining.
                    bErro_ = true;
                    listPcktRawEx.clear();
                    Log.e(TAG, ex.toString());
                }

                if (bErro_) {
                    break;
                }
            } else {
                break;
            }
        }
    }

    /**
     * Removes bytes from the front of listByteRaw until a 0xF7 is at index 0. If no 0xF7 exists,
     * the list ends empty. An empty list is left unchanged. Always returns 0.
     */
    public static int deltByteRawData() {
        try {
            if (listByteRaw.size() > 0) {
                do {
                    if (listByteRaw.get(0) == (byte) 0xf7) {
                        break;
                    }
                    listByteRaw.remove(0);
                } while (!listByteRaw.isEmpty());
            }
        } catch (Exception ex) {
            listByteRaw.clear();
            Log.e(TAG, ex.toString());
        }
        return 0;
    }

    /**
     * Same as deltByteRawData, but for listByteRawEx.
     */
    public static int deltByteRawDataEx() {
        try {
            if (listByteRawEx.size() > 0) {
                do {
                    if (listByteRawEx.get(0) == (byte) 0xf7) {
                        break;
                    }
                    listByteRawEx.remove(0);
                } while (!listByteRawEx.isEmpty());
            }
        } catch (Exception ex) {
            listByteRawEx.clear();
            Log.e(TAG, ex.toString());
        }
        return 0;
    }

    /**
     * The result depends on how many bytes listByteRaw holds, not on the arguments. With fewer
     * than 3 bytes it returns CONTINUE, with fewer than lenTotal it returns INCOMPLETE, and
     * otherwise it classifies the header.
     */
    public static Constants.BLEDataType dtctPcktRawData(byte header, byte command, byte lenPckt, int lenTotal) {
        if (listByteRaw.size() >= 3) {
            if (listByteRaw.size() >= lenTotal) {
                return getPcktType(header, command, lenPckt);
            } else {
                return Constants.BLEDataType.REPLY_RAW_INCOMPLETE_;
            }
        }
        return Constants.BLEDataType.REPLY_RAW_CONTINUE___;
    }

    /**
     * Same as dtctPcktRawData, but measured against listByteRawEx.
     */
    public static Constants.BLEDataType dtctPcktRawDataEx(byte header, byte command, byte lenPckt, int lenTotal) {
        if (listByteRawEx.size() >= 3) {
            if (listByteRawEx.size() >= lenTotal) {
                return getPcktType(header, command, lenPckt);
            } else {
                return Constants.BLEDataType.REPLY_RAW_INCOMPLETE_;
            }
        }
        return Constants.BLEDataType.REPLY_RAW_CONTINUE___;
    }

    /**
     * Header, command and length byte must all match a known triple. The first match in this order
     * wins. Both image-ID variants map to REPLY_IMAGE_ID_______, and both write-image variants map
     * to REPLY_WRITE_IMAGE____.
     */
    public static Constants.BLEDataType getPcktType(byte header, byte command, byte lenght) {
        if (header == PCKT_RAW_DATA[0] && command == PCKT_RAW_DATA[1] && lenght == PCKT_RAW_DATA[2])
            return Constants.BLEDataType.REPLY_RAW_DATA_______;
        else if (header == PCKT___FW_VER[0] && command == PCKT___FW_VER[1] && lenght == PCKT___FW_VER[2])
            return Constants.BLEDataType.REPLY_FIRMWARE_VER___;
        else if (header == PCKT_MAC_ADDR[0] && command == PCKT_MAC_ADDR[1] && lenght == PCKT_MAC_ADDR[2])
            return Constants.BLEDataType.REPLY_MAC_ADDRESS____;
        else if (header == PCKT_CALIBRAT[0] && command == PCKT_CALIBRAT[1] && lenght == PCKT_CALIBRAT[2])
            return Constants.BLEDataType.REPLY_CALIBRATION____;
            // lanvazo1
        else if (header == PCKT_IMAGE_ID[0] && command == PCKT_IMAGE_ID[1] && lenght == PCKT_IMAGE_ID[2])
            return Constants.BLEDataType.REPLY_IMAGE_ID_______;
            // lanvazo2
        else if (header == PCKT_IMAGE_ID_LANVAZO2[0] && command == PCKT_IMAGE_ID_LANVAZO2[1] && lenght == PCKT_IMAGE_ID_LANVAZO2[2])
            return Constants.BLEDataType.REPLY_IMAGE_ID_______;
        else if (header == PCKT_WRITEIMG[0] && command == PCKT_WRITEIMG[1] && lenght == PCKT_WRITEIMG[2])
            return Constants.BLEDataType.REPLY_WRITE_IMAGE____;
        else if (header == PCKT_WRITEIMG_LANVAZO2[0] && command == PCKT_WRITEIMG_LANVAZO2[1] && lenght == PCKT_WRITEIMG_LANVAZO2[2])
            return Constants.BLEDataType.REPLY_WRITE_IMAGE____;
        else if (header == PCKT__BATTERY[0] && command == PCKT__BATTERY[1] && lenght == PCKT__BATTERY[2])
            return Constants.BLEDataType.REPLY_BATTERY________;
        else if (header == PCKT_CHARGING[0] && command == PCKT_CHARGING[1] && lenght == PCKT_CHARGING[2])
            return Constants.BLEDataType.REPLY_CHARGING_______;
        else if (header == PCKT____SLEEP[0] && command == PCKT____SLEEP[1] && lenght == PCKT____SLEEP[2])
            return Constants.BLEDataType.INDICATION_SLEEP_____;
        else if (header == PCKT__WAKE_UP[0] && command == PCKT__WAKE_UP[1] && lenght == PCKT__WAKE_UP[2])
            return Constants.BLEDataType.INDICATION_WAKE_UP___;
        else if (header == PCKT_POWEROFF[0] && command == PCKT_POWEROFF[1] && lenght == PCKT_POWEROFF[2])
            return Constants.BLEDataType.INDICATION_POWER_OFF_;
        else if (header == PCKT_INACTIVE[0] && command == PCKT_INACTIVE[1] && lenght == PCKT_INACTIVE[2])
            return Constants.BLEDataType.INDICATION_NO_MOTION_;
        else if (header == PCKT__BTN_CLK[0] && command == PCKT__BTN_CLK[1] && lenght == PCKT__BTN_CLK[2])
            return Constants.BLEDataType.REPLY_BUTTON_CLICK___;
        else if (header == PCKT_GYROMAGN[0] && command == PCKT_GYROMAGN[1] && lenght == PCKT_GYROMAGN[2])
            return Constants.BLEDataType.REPLY_GYRO_MAGN______;
        else return Constants.BLEDataType.REPLY_RAW_UNDEFINED__;
    }

    /**
     * Copies lenTotal bytes from the front of listByteRaw into a new packet and queues it in
     * listPcktRaw. If fewer bytes are buffered, nothing is consumed. Always returns 0.
     */
    public static int add_ListPcktRaw(byte command, int lenTotal, int count) {
        PcktRawData pcktRaw;
        if (listByteRaw.size() >= lenTotal) {

            pcktRaw = new PcktRawData();
            pcktRaw.pcktTime = System.currentTimeMillis();
            pcktRaw.pcktType = command;
            pcktRaw.pcktLent = lenTotal;
            pcktRaw.pcktLInd = count;
            // The static counter is used here, not count.
            pcktRaw.pcktIndx = pcktCount;
            pcktRaw.pcktData = new byte[lenTotal];

            boolean bSaccess = true;

            for (int i = 0; i < lenTotal; i++) {
                try {
                    if (listByteRaw.size() > 0) {
                        pcktRaw.pcktData[i] = listByteRaw.get(0);
                        if (listByteRaw.size() >= 1) {
                            listByteRaw.remove(0);
                        } else {
                            break;
                        }
                    } else {
                        bSaccess = false;
                    }


                } catch (Exception ex) {
                    listByteRaw.clear();
                    Log.e(TAG, ex.toString());
                }
            }

            if (bSaccess) {
                listPcktRaw.add(pcktRaw);
                pcktCount++;
            }


        }
        return 0;
    }

    /**
     * Same as add_ListPcktRaw, but reading listByteRawEx and queuing into listPcktRawEx.
     */
    public static int add_ListPcktRawEx(byte command, int lenTotal, int count) {
        PcktRawData pcktRaw;
        if (listByteRawEx.size() >= lenTotal) {

            pcktRaw = new PcktRawData();
            pcktRaw.pcktTime = System.currentTimeMillis();
            pcktRaw.pcktType = command;
            pcktRaw.pcktLent = lenTotal;
            pcktRaw.pcktLInd = count;
            // The static counter is used here, not count.
            pcktRaw.pcktIndx = pcktCount;
            pcktRaw.pcktData = new byte[lenTotal];

            boolean bSaccess = true;

            for (int i = 0; i < lenTotal; i++) {
                try {
                    if (listByteRawEx.size() > 0) {
                        pcktRaw.pcktData[i] = listByteRawEx.get(0);
                        if (listByteRawEx.size() >= 1) {
                            listByteRawEx.remove(0);
                        } else {
                            break;
                        }
                    } else {
                        bSaccess = false;
                    }


                } catch (Exception ex) {
                    listByteRawEx.clear();
                    Log.e(TAG, ex.toString());
                }
            }

            if (bSaccess) {
                listPcktRawEx.add(pcktRaw);
                pcktCount++;
            }


        }
        return 0;
    }

    /**
     * Reports the failure to the app, then disconnects. Instance must already be set. The
     * broadcast goes out through mUnityContext, but only when testActivityProxy is non-null.
     */
    public static void updateFirmwareFailed() {

        Log.i(TAG, "@>> updateFirmwareFailed.");
        // The status message is wrapped as <BTST>|...|</BTST>, with the BLE__DEVICE prefix before
        // the status name.
        SendMsgToApp("<BTST>|" + BLE__DEVICE + "_FW_UPDATE_FAILED|</BTST>");
        Instance.disconnectDevice();
        if (testActivityProxy != null) {

            Intent i = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
            i.putExtra("str_status", "Services Found and checking FW Done. \r\n" + "updateFirmwareFailed! Disconnect...");
            mUnityContext.sendBroadcast(i);
        }
    }
}
