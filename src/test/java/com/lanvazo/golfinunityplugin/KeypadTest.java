/*
 * Tests of the BLE keypad connected beside the sensor. PluginMain.connectKeypad goes through the
 * scanning, found, connecting and connected stages, and the key presses and motion peaks the
 * keypad sends come back as REPLY_KEYPAD and REPLY_EXTREME messages. disconnectKeypad clears
 * KeypadDevice.mInstance, and while no instance exists extMotionStop only returns an error text.
 */
package com.lanvazo.golfinunityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.lanvazo.golfinunityplugin.ble.KeypadBLeService;
import com.lanvazo.golfinunityplugin.ble.KeypadDevice;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.lanvazo.stubs.KeypadStandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class KeypadTest extends PluginTest {
    /**
     * The text extMotionStop returns when no KeypadDevice instance exists.
     */
    static final String NOT_INSTANTIATED = "ERROR. KeypadDevice not instantiated!!!";

    static List<String> messages(String prefix) {
        List<String> found = new ArrayList<>();
        // Locks the shared message list while copying out the matches.
        synchronized (UnityPlayer.messages) {
            for (String m : UnityPlayer.messages) if (m.startsWith(prefix)) found.add(m);
        }
        return found;
    }

    /** Beside the connected sensor: connect, keys (0x0C none), two motion peaks, start/stop commands, disconnect. */
    @Test
    public void keypad() throws Exception {
        connect();
        KeypadStandIn keypad = new KeypadStandIn();
        keypad.install();
        PluginMain.Instance.connectKeypad();
        pass(500);
        for (String s : new String[]{"SCANNING", "FOUND", "CONNECTING", "CONNECTED"})
            assertNotNull(s, received("<BTST>|KEYPAD_" + s + "|"));
        // The connected device must be the one this keypad installed.
        assertEquals(keypad.getDevice(), KeypadDevice.mInstance.mDevice);

        keypad.press(1);
        // a keypad broadcast shorter than a frame header is passed over
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(KeypadBLeService.KEYPAD_DATA___AVAILABLE)
                .putExtra(KeypadBLeService.KEYPAD_______EXTRA_DATA, new byte[]{(byte) 0xF7, (byte) 0x89}));
        // The two-byte broadcast just sent produced no reply.
        pass(100);
        keypad.press(5);
        keypad.press(0x0C);
        pass(100);
        // Three presses give two replies, because 0x0C maps to no key message.
        assertEquals(List.of("<REPLY_KEYPAD>|KEY_MENU|</REPLY_KEYPAD>", "<REPLY_KEYPAD>|KEY_OK|</REPLY_KEYPAD>"), messages("<REPLY_KEYPAD>"));

        PluginMain.Instance.extMotionStart("START");
        pass(500);
        // One REPLY_EXTREME message for each of the two motion peaks.
        assertEquals(2, messages("<REPLY_EXTREME>|1|0|").size());

        PluginMain.Instance.disconnectKeypad();
        pass(100);
        assertNotNull(received("<BTST>|KEYPAD_DISCONNECTED|"));
        // The keypad got the start frame and then a stop frame, although extMotionStop was never
        // called directly.
        assertArrayEquals(new byte[][]{Constants.extMotionStart, Constants.extMotionStop}, keypad.written.toArray(new byte[0][]));
        assertNull(KeypadDevice.mInstance);
    }

    /** No keypad in reach (the connected sensor no longer advertises); motion stop is refused before and after. */
    @Test
    public void keypadNotFound() throws Exception {
        // Checked before any connection, and again after the failed scan.
        assertEquals(NOT_INSTANTIATED, PluginMain.Instance.extMotionStop("STOP"));
        connect();
        PluginMain.Instance.connectKeypad();
        // 21 s passes the 20 s scan period.
        pass(21000);
        assertNotNull(received("<BTST>|KEYPAD_NOT_FOUND|"));
        assertNull(received("<BTST>|KEYPAD_FOUND|"));
        assertEquals(NOT_INSTANTIATED, PluginMain.Instance.extMotionStop("STOP"));
    }
}
