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

import com.bellavia.BLeControl;
import com.bellavia.BLeService0;
import com.bellavia.BLeService1;
import com.lanvazo.golfinunityplugin.PluginMain;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.ble.KeypadBLeService;
import com.lanvazo.stubs.FileServer;
import com.lanvazo.stubs.M2MeStandIn;
import com.lanvazo.stubs.SensorStandIn;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    /** A GOLFIN sensor at one of the addresses the beta stack accepts; script lines call it as "golfin.method arg…". */
    public static SensorStandIn golfin;

    /** The beta stack's control, once the plug-in has started it; script lines call it as "bLeControl.method arg…". */
    public static BLeControl bLeControl;

    /**
     * Puts a GOLFIN sensor in reach for the beta stack and hands its control to the script. The
     * beta stack also checks BLUETOOTH, an install-time permission a phone grants with the app.
     */
    public static void golfin() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        golfin = new SensorStandIn("GOLFIN", "18:9B:A5:33:09:B2");
        golfin.install();
        bLeControl = PluginMain.Instance.mBLeControl;
    }

    /** The M2Me device; script lines call it as "m2me.method arg…". */
    public static M2MeStandIn m2me;

    /** Puts the M2Me device (EXT-M2ME) in reach. */
    public static void m2me() {
        m2me = new M2MeStandIn();
        m2me.install();
    }
}
