/*
 * Checks what startPlugin leaves behind in three settings: started as from Unity by PluginTest,
 * started with a bare activity outside Unity, and started on a device without a Bluetooth adapter.
 */
package com.lanvazo.golfinunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanvazo.example.Host;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends PluginTest {

    @Test
    public void startFromUnity() {
        assertEquals("<API_INFO>|1.0.9.1|</API_INFO>", received("<API_INFO>"));
        // The Bluetooth service the host started must be the same instance the plug-in holds
        // statically.
        assertSame(Host.services.get(BluetoothLeService.class.getName()), BluetoothLeService.instance);
        assertNotNull(PluginMain.swingAnalyzerObj);
        assertNotNull(PluginMain.Instance.mBLeControl);
        assertTrue(PluginMain.Instance.isAdded());
    }

    @Test
    public void startOutsideUnity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host.start(activity);
        UnityPlayer.messages.clear();
        PluginMain.startPlugin(activity);
        pass(3000);
        // Outside Unity nothing goes to UnityPlayer; the API version reply goes to the log
        // instead, where the next line finds it.
        assertTrue(UnityPlayer.messages.isEmpty());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith("<API_INFO>|1.0.9.1|</API_INFO>")));
        assertSame(Host.services.get(BluetoothLeService.class.getName()), BluetoothLeService.instance);
        assertFalse(PluginMain.is_running_on_unity);
    }

    // The adapter is checked on a background thread 2 s after the start; its toast still shows.
    @Test
    public void startWithoutBluetoothAdapter() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        PluginMain.startPlugin("SwingManager", "onReceivedBluetoothMessage");
        // Real time, not simulated: 2.5 s lets the background check pass its 2 s mark, and
        // pass(100) then runs the main looper so the toast is shown.
        Thread.sleep(2500);
        pass(100);
        assertEquals("this device do not support Bluetooth 4.0", ShadowToast.getTextOfLatestToast());
    }
}
