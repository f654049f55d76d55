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
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.bellavia.BLeControl;
import com.bellavia.BLeService0;
import com.bellavia.BLeService1;
import com.lanvazo.golfinunityplugin.PluginMain;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.ble.KeypadBLeService;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_DbHelper;
import com.lanvazo.stubs.FileServer;
import com.lanvazo.stubs.KeypadStandIn;
import com.lanvazo.stubs.M2MeStandIn;
import com.lanvazo.stubs.SensorStandIn;
import com.plugin.Main;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Host {

    static final String[] PERMISSIONS = {
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,   // normal: granted at install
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
        for (Class<? extends Service> type : List.of(BluetoothLeService.class, KeypadBLeService.class, BLeService0.class, BLeService1.class)) {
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
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Service service = services.get(intent.getComponent().getClassName());
            if (service != null) service.onStartCommand(intent, 0, 1);
        }
    }

    public static void deny(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission." + permission);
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
        // a launcher activity, so getLaunchIntentForPackage finds one
        ComponentName launcherActivity = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcherActivity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcherActivity, launcher);
    }

    /** The app the plug-in launched last (taken off the list) and the Lanvazo_UID it handed over, or null. */
    public static String launched() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getPackageName() + " Lanvazo_UID=" + intent.getStringExtra("Lanvazo_UID");
    }

    /** The files in a public folder of the phone's storage (e.g. LanvaZo), each with its first line. */
    public static String folder(String name) throws Exception {
        StringBuilder s = new StringBuilder();
        File[] files = Environment.getExternalStoragePublicDirectory(name).listFiles();
        if (files != null) for (File f : files) {
            List<String> lines = Files.readAllLines(f.toPath());
            s.append(f.getName()).append(" (").append(lines.size()).append(" lines: ").append(lines.isEmpty() ? "" : lines.get(0)).append(") ");
        }
        return s.toString();
    }

    /** The keypad, in reach once a script calls "keypad.install"; then "keypad.press 5" etc. */
    public static KeypadStandIn keypad = new KeypadStandIn();

    /** Brings the phone's network (Wi-Fi) up, or leaves it with no active network. */
    public static void network(boolean up) {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The app's stored rows (database "PHI", table tbParamClub or tbParamBall): count, then each club's value of one param beside the analyzer's. */
    public static String params(String table, String name) {
        File file = RuntimeEnvironment.getApplication().getDatabasePath(PHI_DbHelper.DATABASE_NAME);
        if (!file.exists()) return "no database";
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT club, value FROM " + table + " WHERE description = ?", new String[]{name})) {
            StringBuilder s = new StringBuilder(DatabaseUtils.queryNumEntries(db, table) + " rows, " + name + ":");
            while (c.moveToNext()) s.append(" ").append(c.getString(0)).append("=").append(c.getFloat(1)).append(" (analyzer ")
                    .append(table.equals("tbParamBall") ? SwingAnalyzer.getParamBall(c.getString(0), name) : SwingAnalyzer.getParamClub(c.getString(0), name)).append(")");
            return s.toString();
        }
    }

    private static int logShown = 0;

    /** Prints the plug-in's log lines ("tag: message") logged since the last call in which regex finds a match. */
    public static void log(String regex) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logShown < logs.size(); logShown++) {
            String line = logs.get(logShown).tag + ": " + logs.get(logShown).msg;
            if (Pattern.compile(regex).matcher(line).find()) System.out.println("  " + line);
        }
    }

    /** com.plugin.Main as its caller holds it; script lines call it as "main.method arg…". */
    public static Main main;

    /** Main.startPlugin(), called directly as Unity or a test calls it; keeps the Main it returns. */
    public static Main startMain() {
        return main = Main.startPlugin();
    }

    /** The sensor in reach under another advertised name (GOLFIN for the bellavia stack), same address. */
    public static void sensorNamed(String name) {
        sensor = new SensorStandIn(name, "18:9B:A5:33:09:DE");
        sensor.install();
    }

    /**
     * Answers the plug-in's last permission request as a user who denies it: the permissions stay
     * denied and Android hands the result back through the Unity activity, to the fragment that
     * asked or to the activity itself. Returns the permissions denied.
     */
    public static List<String> denyRequest() {
        ShadowActivity activity = shadowOf(UnityPlayer.currentActivity);
        Intent request = null;
        for (ShadowActivity.IntentForResult started; request == null && (started = activity.getNextStartedActivityForResult()) != null; )
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction())) request = started.intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
        int[] results = new int[names.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        activity.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return Arrays.asList(names);
    }

    /** A GOLFIN sensor at one of the addresses the beta stack accepts; script lines call it as "golfin.method arg…". */
    public static SensorStandIn golfin;

    /** The beta stack's control, once the plug-in has started it; script lines call it as "bLeControl.method arg…". */
    public static BLeControl bLeControl;

    /** Puts a GOLFIN sensor in reach for the beta stack and hands its control to the script. */
    public static void golfin() {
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
