/*
 * Routes Bluetooth LE calls for numbered device slots to one of two bound service classes, and
 * keeps per-device state in a static array. Almost every method takes an index and a generic
 * Service, casts the Service to BLeService1 when the index is 1 and to BLeService0 otherwise, then
 * forwards the call or reads or writes one of its fields. After binding, setBLeService or
 * bindBLeService yields the concrete service, which callers then pass back into the other methods.
 * The static fields are shared by all callers of this class.
 */
package com.plugin;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.bellavia.BLeDevice;
import com.bellavia.BLeService0;
import com.bellavia.BLeService1;

import java.util.ArrayList;
import java.util.List;

public class SharedBLe {
    /**
     * Per-device records, looked up by array position or by device name; it holds one entry with
     * index 0, so any method that indexes it directly needs indx 0 or it throws
     * ArrayIndexOutOfBoundsException.
     */
    public static BLeDeviceClass  [] bLeDeviceArray   = {new BLeDeviceClass(0)};

    // Objects for BOUND BLeService
    public static BLeService0        bLeService0      = null;
    public static BLeService1        bLeService1      = null;


    /**
     * The Service passed in must be the class chosen by indx, or the cast throws
     * ClassCastException; the boolean comes straight from that service's initialize.
     */
    public static boolean initialize(int indx, String bLeAddress, Service mBLeService) {
        boolean                     retVal;

        // Same dispatch in every method here: 0 picks BLeService0, 1 picks BLeService1, and any
        // other value, such as 2 or -1, falls back to BLeService0.
        if (indx == 0)
            retVal = ((BLeService0) mBLeService).initialize(indx, bLeAddress);
        else if (indx == 1)
            retVal = ((BLeService1) mBLeService).initialize(indx, bLeAddress);
        else
            retVal = ((BLeService0) mBLeService).initialize(indx, bLeAddress);

        return retVal;
    }

    /**
     * Builds an explicit Intent naming the service class for this slot, for the caller to start or
     * bind with.
     */
    public static Intent newGattServiceIntent(int indx, Context applicationContext) {
        Intent                      retVal;

        if (indx == 0)
            retVal = new Intent(applicationContext, BLeService0.class);
        else if (indx == 1)
            retVal = new Intent(applicationContext, BLeService1.class);
        else
            retVal = new Intent(applicationContext, BLeService0.class);

        return retVal;
    }

    /**
     * Stores the bound service in the matching static field below, so the binder must be the
     * LocalBinder of the class chosen by indx.
     */
    public static void setBLeService(int indx, IBinder service) {
        if (indx == 0)
            bLeService0 = ((BLeService0.LocalBinder) service).getService();
        else if (indx == 1)
            bLeService1 = ((BLeService1.LocalBinder) service).getService();
        else
            bLeService0 = ((BLeService0.LocalBinder) service).getService();
    }

    /**
     * Same cast as setBLeService but only returns the service and leaves the static fields
     * unchanged.
     */
    public static Service bindBLeService(int indx, IBinder service) {
        Service                     retVal;

        if (indx == 0)
            retVal = ((BLeService0.LocalBinder) service).getService();
        else if (indx == 1)
            retVal = ((BLeService1.LocalBinder) service).getService();
        else
            retVal = ((BLeService0.LocalBinder) service).getService();

        return retVal;
    }

    public static boolean writeValue(int indx, String tag, Service mBLeService, byte[] request) {
        boolean                     retVal;

        // A null service is logged and reported as false instead of being dereferenced.
        if (mBLeService == null) {
            Log.e(tag, "ERROR! mBLeService is NULL, " + tag + ", " + SharedData.__func__());
            retVal = false;
        }
        else {
            if (indx == 0)
                retVal = ((BLeService0) mBLeService).writeValue(request);
            else if (indx == 1)
                retVal = ((BLeService1) mBLeService).writeValue(request);
            else
                retVal = ((BLeService0) mBLeService).writeValue(request);
        }


        return retVal;
    }

    /**
     * No null check here, so mBLeService must already be bound; the result is whatever the
     * service's connect returns.
     */
    public static boolean connectBLe(int indx, Service mBLeService, String bLeDeviceAddress) {
        boolean                     retVal;

        if (indx == 0)
            retVal = ((BLeService0) mBLeService).connect(bLeDeviceAddress);
        else if (indx == 1)
            retVal = ((BLeService1) mBLeService).connect(bLeDeviceAddress);
        else
            retVal = ((BLeService0) mBLeService).connect(bLeDeviceAddress);

        return retVal;
    }


    /**
     * A null service is only logged; nothing else happens and no result is returned.
     */
    public static void disconnectBLe(int indx, String buttonPressed, Service mBLeService, String tag) {
        if (mBLeService == null)
            Log.e(tag, "ERROR! mBLeService is NULL, " + buttonPressed + ", " + SharedData.__func__());
        else {
            if (indx == 0)
                ((BLeService0) mBLeService).disconnect();
            else if (indx == 1)
                ((BLeService1) mBLeService).disconnect();
            else
                ((BLeService0) mBLeService).disconnect();
        }
    }

    /**
     * Writes directly into the service's public gattService field; a null mBLeService throws
     * NullPointerException.
     */
    public static void setBLeGattService(int indx, Service mBLeService, BluetoothGattService gattService) {
        if (indx == 0)
            ((BLeService0) mBLeService).gattService = gattService;
        else if (indx == 1)
            ((BLeService1) mBLeService).gattService = gattService;
        else
            ((BLeService0) mBLeService).gattService = gattService;
    }

    /**
     * Needs a non-null service of the class chosen by indx; returns whatever its device method
     * gives.
     */
    public static BluetoothDevice getBLeDevice(int indx, Service mBLeService) {
        BluetoothDevice             retVal;

        if (indx == 0)
            retVal = ((BLeService0) mBLeService).device();
        else if (indx == 1)
            retVal = ((BLeService1) mBLeService).device();
        else
            retVal = ((BLeService0) mBLeService).device();

        return retVal;
    }

    public static String getBLeDeviceName(int indx, String buttonPressed, Service mBLeService, String tag) {
        String                      retVal;

        // A null service yields the literal string ERROR, so callers can't tell it apart from a
        // device actually named that way.
        if (mBLeService == null) {
            Log.e(tag, "ERROR! mBLeService is NULL, " + buttonPressed + ", " + SharedData.__func__());
            retVal = "ERROR";
        }
        else {
            if (indx == 0)
                retVal = ((BLeService0) mBLeService).getDeviceName();
            else if (indx == 1)
                retVal = ((BLeService1) mBLeService).getDeviceName();
            else
                retVal = ((BLeService0) mBLeService).getDeviceName();
        }

        return retVal;
    }

    public static String getBLeDeviceAddress(int indx, String buttonPressed, Service mBLeService, String tag) {
        String                      retVal;

        // Same null handling as getBLeDeviceName, returning ERROR instead of an address.
        if (mBLeService == null) {
            Log.e(tag, "ERROR! mBLeService is NULL, " + buttonPressed + ", " + SharedData.__func__());
            retVal = "ERROR";
        }
        else {
            if (indx == 0)
                retVal = ((BLeService0) mBLeService).getDeviceAddress();
            else if (indx == 1)
                retVal = ((BLeService1) mBLeService).getDeviceAddress();
            else
                retVal = ((BLeService0) mBLeService).getDeviceAddress();
        }

        return retVal;
    }

    /**
     * Reads back the field set by setBLeGattService; null until that setter runs.
     */
    public static BluetoothGattService getBLeGattService(int indx, Service mBLeService) {
        BluetoothGattService        retVal;

        if (indx == 0)
            retVal = ((BLeService0) mBLeService).gattService;
        else if (indx == 1)
            retVal = ((BLeService1) mBLeService).gattService;
        else
            retVal = ((BLeService0) mBLeService).gattService;

        return retVal;
    }

    /**
     * Forwards to the service; mBLeService must be non-null.
     */
    public static List<BluetoothGattService> getBLeSupportedGattServices(int indx, Service mBLeService) {
        List<BluetoothGattService>  retVal;

        if (indx == 0)
            retVal = ((BLeService0) mBLeService).getSupportedGattServices();
        else if (indx == 1)
            retVal = ((BLeService1) mBLeService).getSupportedGattServices();
        else
            retVal = ((BLeService0) mBLeService).getSupportedGattServices();

        return retVal;
    }

    /**
     * Linear search by name that returns 0 when nothing matches, so an unknown name and the first
     * slot look the same. Example: with the single entry's name still null,
     * getArrayDeviceIndx("A") finds no match and returns 0.
     */
    public static int getArrayDeviceIndx(String bLeDeviceName) {
        int                         retVal;

        retVal = 0;

        for (BLeDeviceClass device: bLeDeviceArray) {
            // equals is called on the argument, so a null bLeDeviceName throws
            // NullPointerException, while entries whose name is still null simply never match.
            if (bLeDeviceName.equals(device.bLeDeviceName)) {
                retVal = device.indx;
                break;
            }
        }

        return retVal;
    }

    /**
     * Returns null until a name has been assigned to that slot.
     */
    public static String getArrayDeviceName(int indx) {
        return bLeDeviceArray[indx].bLeDeviceName;
    }

    /**
     * The RX, TX and FlowCt setter/getter pairs below all work like the gattService pair: they
     * store into or read back a public field on the service chosen by indx.
     */
    public static void setBLeGattCharacRXData(int indx, Service mBLeService, BluetoothGattCharacteristic gattCharacRXData) {
        if (indx == 0)
            ((BLeService0) mBLeService).gattCharacRXData = gattCharacRXData;
        else if (indx == 1)
            ((BLeService1) mBLeService).gattCharacRXData = gattCharacRXData;
        else
            ((BLeService0) mBLeService).gattCharacRXData = gattCharacRXData;
    }

    public static BluetoothGattCharacteristic getBLeGattCharacRXData(int indx, Service mBLeService) {
        BluetoothGattCharacteristic retVal;

        if (indx == 0)
            retVal = ((BLeService0) mBLeService).gattCharacRXData;
        else if (indx == 1)
            retVal = ((BLeService1) mBLeService).gattCharacRXData;
        else
            retVal = ((BLeService0) mBLeService).gattCharacRXData;

        return retVal;
    }

    /**
     * Paired with getBLeGattCharacTXData below.
     */
    public static void setBLeGattCharacTXData(int indx, Service mBLeService, BluetoothGattCharacteristic gattCharacTXData) {
        if (indx == 0)
            ((BLeService0) mBLeService).gattCharacTXData = gattCharacTXData;
        else if (indx == 1)
            ((BLeService1) mBLeService).gattCharacTXData = gattCharacTXData;
        else
            ((BLeService0) mBLeService).gattCharacTXData = gattCharacTXData;
    }

    public static BluetoothGattCharacteristic getBLeGattCharacTXData(int indx, Service mBLeService) {
        BluetoothGattCharacteristic retVal;

        if (indx == 0)
            retVal = ((BLeService0) mBLeService).gattCharacTXData;
        else if (indx == 1)
            retVal = ((BLeService1) mBLeService).gattCharacTXData;
        else
            retVal = ((BLeService0) mBLeService).gattCharacTXData;

        return retVal;
    }

    /**
     * Paired with getBLeGattCharacFlowCt below.
     */
    public static void setBLeGattCharacFlowCt(int indx, Service mBLeService, BluetoothGattCharacteristic gattCharacFlowCt) {
        if (indx == 0)
            ((BLeService0) mBLeService).gattCharacFlowCt = gattCharacFlowCt;
        else if (indx == 1)
            ((BLeService1) mBLeService).gattCharacFlowCt = gattCharacFlowCt;
        else
            ((BLeService0) mBLeService).gattCharacFlowCt = gattCharacFlowCt;
    }

    public static BluetoothGattCharacteristic getBLeGattCharacFlowCt(int indx, Service mBLeService) {
        BluetoothGattCharacteristic retVal;

        if (indx == 0)
            retVal = ((BLeService0) mBLeService).gattCharacFlowCt;
        else if (indx == 1)
            retVal = ((BLeService1) mBLeService).gattCharacFlowCt;
        else
            retVal = ((BLeService0) mBLeService).gattCharacFlowCt;

        return retVal;
    }

    /**
     * Returns the slot's own list, not a copy, so changes by the caller are seen by every later
     * reader.
     */
    public static List<Byte> getBLeListByteRaw(int indx) {
        return bLeDeviceArray[indx].listBLeByteRaw;
    }

    /**
     * Also the live list, cleared by resetSharedBLe.
     */
    public static List<byte[]> getBLeListPcktRaw(int indx) {
        return bLeDeviceArray[indx].listBLePcktRaw;
    }

    /**
     * Only the array record changes; the bound service is not touched.
     */
    public static void setBLeDeviceFwVersion(int indx, String deviceFwVersion) {
        bLeDeviceArray[indx].bLeFwVersion = deviceFwVersion;
    }

    public static void setBLeDeviceMacAddress(int indx, String deviceMacAddress) {
        bLeDeviceArray[indx].bLeMacAddress = deviceMacAddress;
    }

    /**
     * Same name search as getArrayDeviceIndx, but an unmatched name gives null rather than slot
     * 0's object.
     */
    public static NativeLib getBLeNativeLibObj(String bLeDeviceName) {
        NativeLib                   retVal;

        retVal = null;

        for (BLeDeviceClass device: bLeDeviceArray) {
            if (bLeDeviceName.equals(device.bLeDeviceName)) {
                retVal = device.nativeLibObj;
                break;
            }
        }

        return retVal;
    }

    public static int resetSharedBLe(int indx) {
        // removeAll with the list itself as argument removes every element, emptying the byte and
        // packet buffers in place so existing references see them empty.
        getBLeListByteRaw(indx).removeAll(getBLeListByteRaw(indx));
        getBLeListPcktRaw(indx).removeAll(getBLeListPcktRaw(indx));

        // The return value is always 0.
        return 0;
    }

    /**
     * Mutable per-device record whose fields are public and read and written directly by other
     * code.
     */
    static public class BLeDeviceClass {
        /**
         * Set only by the constructor; getArrayDeviceIndx returns this value, not the array
         * position.
         */
        public int                  indx;

        public BLeDeviceClass(int indx) {
            this.indx   =   indx;
        }

        public String               bLeDeviceName       = null;
        public BLeDevice            bLeDeviceObj        = null;
        /**
         * Each new record starts Idle, not scanning and not connected, with empty version and MAC
         * strings.
         */
        public SharedData.BLeState  bLeDeviceState      = SharedData.BLeState.ENUM_STATE_Idle;
        public boolean              isBLeScanning       = false;
        public boolean              isBLeConnected      = false;
        public String               bLeFwVersion        = "";
        public String               bLeMacAddress       = "";
        /**
         * Both buffers start empty and are only emptied here, never replaced, so references handed
         * out by the getters stay valid.
         */
        public List<Byte>           listBLeByteRaw      = new ArrayList<>();
        public List<byte[]>         listBLePcktRaw      = new ArrayList<>();
        public NativeLib            nativeLibObj        = null;
        public SharedData.BLeSensorMode bLeSensorMode   = SharedData.BLeSensorMode.ENUM_SENSOR_Idle;
        /**
         * Starts at 0.
         */
        public int                  cntrStart           = 0;
    } // public class BLeDeviceClass {


}
