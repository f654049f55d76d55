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
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bellavia.BLeService0;
import com.bellavia.BLeService1;
import com.lanvazo.golfinunityplugin.PluginMain;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.ble.KeypadBLeService;
import com.lanvazo.stubs.FileServer;
import com.lanvazo.stubs.SensorStandIn;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Host {

    static final String[] PERMISSIONS = {
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The app's services, made once each as Android makes them on the first start or bind. */
    public static final Map<String, Service> services = new HashMap<>();

    /** The sensor in reach, advertising; script lines call it as "sensor.method arg…". */
    public static SensorStandIn sensor;

    public static void start(Activity activity) throws Exception {
        UnityPlayer.currentActivity = activity;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        services.clear();
        for (Class<? extends Service> type : java.util.List.of(BluetoothLeService.class, KeypadBLeService.class, BLeService0.class, BLeService1.class)) {
            Intent intent = new Intent(app, type);
            Service service = Robolectric.buildService(type, intent).create().get();
            services.put(type.getName(), service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
        sensor = new SensorStandIn();
        sensor.install();
        FileServer.start();
    }

    /** Delivers the services started since the last call, as Android does on the main thread. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Service service = services.get(intent.getComponent().getClassName());
            if (service != null) service.onStartCommand(intent, 0, 1);
        }
    }

    public static void deny(String permission) {
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions("android.permission." + permission);
    }

    public static void bluetooth(boolean on) {
        if (on) BluetoothAdapter.getDefaultAdapter().enable();
        else BluetoothAdapter.getDefaultAdapter().disable();
    }

    /** Brings the tuner and firmware servers up or down. */
    public static void server(boolean up) throws Exception {
        if (up) FileServer.start();
        else FileServer.stop();
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Answers the plug-in's last permission request as a user who denies it: the permissions stay
     * denied and the Unity activity hands the result to the plug-in (onRequestPermissionsResult).
     */
    public static void denyRequest() {
        ShadowActivity.PermissionsRequest request = shadowOf(UnityPlayer.currentActivity).getLastRequestedPermission();
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        PluginMain.Instance.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
