/*
 * The phone and the world around the plug-in, as the start example and the tests set them up:
 * the Unity activity, the permissions the user granted, Bluetooth, installed partner apps.
 * Script lines call its static methods as "Host.method arg…".
 */
package com.lanvazo.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageInfo;

import com.unity3d.player.UnityPlayer;

import org.robolectric.RuntimeEnvironment;

public class Host {

    static final String[] PERMISSIONS = {
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static void start(Activity activity) {
        UnityPlayer.currentActivity = activity;
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    public static void deny(String permission) {
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions("android.permission." + permission);
    }

    public static void bluetooth(boolean on) {
        if (on) BluetoothAdapter.getDefaultAdapter().enable();
        else BluetoothAdapter.getDefaultAdapter().disable();
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
