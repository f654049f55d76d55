/*
 * Checks what a BLE scan needs on this phone: Bluetooth on, a location provider enabled and the
 * run-time permissions granted, and asks the user for the permissions. initInstance must create
 * the instance first, because the checks read system services through the application context it
 * stores and askPermission needs the activity it stores. Each check logs only the first failing
 * condition and returns -1, or returns 0 when everything passes.
 */
package com.bellavia;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.plugin.Shared;

public class BLeLocation {
    /**
     * Passed to Shared._func_, whose result leads each log message of this class.
     */
    public static final String CLS = "BLeLocation";
    public static final String TAG = "(API)_JAVA";

    // Android 12 and above: the new Bluetooth permissions; below: Bluetooth and location
    private static final String[] REQUIRED_PERMISSION_LIST =
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ? new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
            }
            : new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };

    /**
     * Both stay null on an instance made with new; only initInstance fills them.
     */
    private Activity mActivity = null;
    private Context mContext = null;

    /**
     * A new instance on each call; nothing is cached or shared between instances.
     */
    public static BLeLocation initInstance(Activity activity) {
        BLeLocation instance = new BLeLocation();
        instance.mActivity = activity;
        instance.mContext = activity.getApplicationContext();
        return instance;
    }

    /**
     * Returns -1 when Bluetooth is off or neither GPS nor network location is enabled, else 0.
     */
    public int checkDeviceState(int bLeDeviceCntr) {
        // getAdapter gives null on a phone without Bluetooth, so that case is tested before
        // isEnabled.
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            // The counter only appears in the log text; it never changes the result.
            Log.e(TAG, Shared._func_(CLS) + "Bluetooth not enabled (" + bLeDeviceCntr + ")");
            return -1;
        }

        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough: the check fails only when GPS and network location are both
        // off.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Log.e(TAG, Shared._func_(CLS) + "Location not enabled (" + bLeDeviceCntr + ")");
            return -1;
        }
        return 0;
    }

    public void askPermission() {
        // Request code 1. The call returns at once, and the user's answer goes to the activity,
        // not to this class.
        ActivityCompat.requestPermissions(mActivity, REQUIRED_PERMISSION_LIST, 1);
    }

    /**
     * Returns -1 when any required permission is denied, else 0.
     */
    public int checkAppPermissions() {
        // Stops at the first denied permission in list order: with SCAN granted and CONNECT
        // denied, only CONNECT is logged.
        for (String permission : REQUIRED_PERMISSION_LIST) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, Shared._func_(CLS) + "Permission denied: " + permission);
                return -1;
            }
        }
        return 0;
    }
}
