package com.lanvazo.golfinunityplugin;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanvazo.example.Host;
import com.lanvazo.example.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the plug-in as Unity does, with the sensor in reach and the servers up. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTest {

    @Before
    public void startPlugin() throws Exception {
        Host.start(Robolectric.buildActivity(Activity.class).setup().get());
        UnityPlayer.messages.clear();
        PluginMain.startPlugin("SwingManager", "onReceivedBluetoothMessage");
        pass(500);
    }

    static void pass(long ms) throws InterruptedException {
        UnityHost.pass(ms);
    }

    /** The first message to Unity that starts with prefix, or null. */
    static String received(String prefix) {
        synchronized (UnityPlayer.messages) {
            for (String m : UnityPlayer.messages) if (m.startsWith(prefix)) return m;
        }
        return null;
    }

    static void connect() throws InterruptedException {
        PluginMain.Instance.connectDevice();
        pass(25000);
        assertTrue(UnityPlayer.messages.toString(), received("<REPLY_AUTH>") != null);
    }
}
