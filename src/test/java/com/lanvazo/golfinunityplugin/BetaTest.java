/*
 * JUnit tests of the beta stack: PluginMain's Ex and Extreme entry points and BLeControl, run
 * against devices installed through Host. Each test installs devices, calls plugin entry points,
 * lets time pass with pass(ms), and then checks the messages that received(prefix) finds and the
 * command frames each device recorded in written. The scenarios cover connecting, commanding and
 * disconnecting the extended sensor; battery polling across a reconnect; analyzer setup by
 * startPlayEx; joining the second (M2Me) device and letting it go; filtering by name and address;
 * and what happens without a link or without Bluetooth.
 */
package com.lanvazo.golfinunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bellavia.BLeControl;
import com.lanvazo.example.Host;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.stubs.SensorStandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.util.List;

/** The beta stack (bellavia) with its sensor, startPlayEx, and the M2Me device. */
public class BetaTest extends PluginTest {

    /**
     * Only the sum of the seven return codes is checked, so the total shows whether the group
     * succeeded (0) or failed, but not which command failed.
     */
    static void sendAll(BLeControl control, int expected) {
        assertEquals(expected, control.cmdBLeWakeUp(0) + control.cmdBLeBattery(0) + control.cmdBLeFwVersion(0)
                + control.cmdBLeMacAddress(0) + control.cmdBLeStartMotion(0) + control.cmdBLeStopMotion(0) + control.cmdBLePowerOff(0));
    }

    @Test
    public void betaSensorConnectsTakesCommandsAndDisconnects() throws Exception {
        Host.golfin();
        PluginMain.Instance.connectDeviceEx();
        // 12 s covers the scan and connection stages before the staged replies are checked.
        pass(12000);
        // Passing s as the assertion message names the missing stage when one fails.
        for (String s : new String[]{"SCANNING|", "FOUND|", "CONNECTING|", "CONNECTED|LANVAZO_EX|"})
            assertNotNull(s, received("<BTST>|LANVAZO_EX_" + s));
        Host.bLeControl.cmdBLeStartMotion(0);
        pass(100);
        // the stream reached parseReceivedDataEx and the message handler
        assertNotNull(received("<REPLY_ORIENTATION>"));
        // Clears the recorded frames so that only sendAll's commands are compared.
        Host.golfin.written.clear();
        sendAll(Host.bLeControl, 0);
        pass(100);
        // wake, battery, firmware version, MAC, start, stop; power off stops motion first
        assertEquals("F7 94 01 00 | F7 05 01 00 | F7 71 01 00 | F7 A0 01 00 | F7 20 01 00 | F7 42 01 00 | F7 42 01 00 | F7 10 01 00 |",
                Host.golfin.written());
        PluginMain.Instance.disconnectDeviceEx();
        pass(500);
        assertNotNull(received("<BTST>|LANVAZO_EX_DISCONNECTED|"));
        // Once the link is down, the battery command returns -1 instead of writing.
        assertEquals(-1, Host.bLeControl.cmdBLeBattery(0));
    }

    @Test
    public void betaSensorReconnectedPollsBatteryOncePerMinute() throws Exception {
        Host.golfin();
        PluginMain.Instance.connectDeviceEx();
        pass(12000);
        PluginMain.Instance.disconnectDeviceEx();
        pass(500);
        PluginMain.Instance.connectDeviceEx();
        pass(12000);
        // The disconnect of the first session must have been reported before the second session is
        // measured.
        assertNotNull(received("<BTST>|LANVAZO_EX_DISCONNECTED|"));
        Host.golfin.written.clear();
        // 90 s spans one 60 s period but not two, so a single poll from the live connection gives
        // exactly one battery frame.
        pass(90000);
        // the first connection's poll ended with it
        assertEquals("F7 05 01 00 |", Host.golfin.written().trim());
    }

    @Test
    public void startPlayExConfiguresAnalyzer() {
        // Read once beforehand so that the later read begins with this call's entry.
        SwingAnalyzer.getAPILogNative();
        assertEquals("@>> startPlay EXtreme command is sent.", PluginMain.Instance.startPlayEx("PW", "Y", "I"));
        // "Y" as the hand argument reaches the analyzer as LEFT, with club PW and type I.
        assertTrue(SwingAnalyzer.getAPILogNative().startsWith("SA: club PW/I, hand LEFT"));
    }

    @Test
    public void extremeJoinsBetaSensorAndM2MeDevice() throws Exception {
        Host.golfin();
        Host.m2me();
        PluginMain.Instance.connectDeviceExtreme();
        pass(35000);   // past the M2Me scan's 20 s timeout
        assertNotNull(received("<BTST>|LANVAZO_EX_CONNECTED|"));
        assertNotNull(received("<BTST>|EXT-M2ME_CONNECTED|"));
        // the M2Me scan joined EXT-M2ME only: the LANVAZO sensor in reach was neither connected nor reported lost
        assertNull(received("<BTST>|LANVAZO_FOUND|"));
        // Both lost and found reports for the other sensor must be absent.
        assertNull(received("<BTST>|LANVAZO_NOT_FOUND|"));
        PluginMain.Instance.startExtreme();
        pass(500);
        PluginMain.Instance.stopExtreme();
        pass(100);
        // 65535 (not measured) is dropped
        assertEquals(List.of("<REPLY_EXTREME>|120|340|1000|</REPLY_EXTREME>", "<REPLY_EXTREME>|130|350|990|</REPLY_EXTREME>"),
                UnityPlayer.messages.stream().filter(m -> m.startsWith("<REPLY_EXTREME>")).toList());
        // written() joins the recorded frames, each followed by " | ", in the order they reached
        // the M2Me device.
        assertEquals("02 00 00 22 03 | 02 00 00 23 03 | 02 00 00 24 03 |", Host.m2me.written());
        PluginMain.Instance.disconnectDevice_new();
        // Both links are dropped, and afterwards the second GATT reference must be null.
        PluginMain.Instance.disconnectDeviceExtreme();
        pass(1000);
        assertNotNull(received("<REPLY_STATE>|EXT-M2ME_DISCONNECTED|"));
        assertNotNull(received("<BTST>|LANVAZO_EX_DISCONNECTED|"));
        assertNull(BluetoothLeService.mBluetoothGatt_new);
    }

    // connect_new before any scan has run: the second link stays up, and disconnect_new drops it
    @Test
    public void m2meJoinsAndLeavesWithoutScan() throws Exception {
        Host.m2me();
        // Joins by address directly, with no scan started first.
        assertTrue(BluetoothLeService.instance.connect_new("54:6C:0E:4D:2E:01"));
        pass(2000);
        assertNotNull(received("<BTST>|EXT-M2ME_CONNECTED|"));
        assertNull(received("<BTST>|LANVAZO_NOT_FOUND|"));
        PluginMain.Instance.disconnectDevice_new();
        pass(500);
        assertNotNull(received("<REPLY_STATE>|EXT-M2ME_DISCONNECTED|"));
        assertNull(BluetoothLeService.mBluetoothGatt_new);
    }

    // A second extreme connect while the M2Me device is joined finds no new one and lets it go;
    // the next one joins it again.
    @Test
    public void m2meJoinsAgainAfterItIsLetGo() throws Exception {
        Host.m2me();
        PluginMain.Instance.connectDeviceExtreme();
        pass(35000);
        PluginMain.Instance.connectDeviceExtreme();
        pass(35000);   // past the scan's 20 s timeout
        // The second extreme connect found nothing new and released the joined device, so the
        // second GATT reference is null.
        assertNull(BluetoothLeService.mBluetoothGatt_new);
        // Clears the messages so that the CONNECTED check below can only match the third connect.
        UnityPlayer.messages.clear();
        PluginMain.Instance.connectDeviceExtreme();
        pass(35000);
        assertNotNull(received("<BTST>|EXT-M2ME_CONNECTED|"));
        PluginMain.Instance.disconnectDevice_new();
        pass(500);
    }

    @Test
    public void plainConnectLeavesM2MeAlone() throws Exception {
        Host.m2me();
        connect();
        // A plain connect must neither write to the M2Me device nor open the second link.
        assertTrue(Host.m2me.written.isEmpty());
        assertNull(BluetoothLeService.mBluetoothGatt_new);
        // Resets the connection so the next test starts without a link.
        PluginMain.reset_connection();
        pass(100);
    }

    @Test
    public void betaStackTakesOnlyItsNamesAtItsAddresses() throws Exception {
        // LANVAZO (Host.sensor) is at a listed address, this GOLFIN at an unlisted one: neither is taken
        new SensorStandIn("GOLFIN", "18:9B:A5:00:00:01").install();
        PluginMain.Instance.connectDeviceEx();
        // 21 s passes the 20 s scan period, so the scan ends with a not-found report and no
        // connecting stage.
        pass(21000);
        assertNotNull(received("<BTST>|LANVAZO_EX_NOT_FOUND|"));
        assertNull(received("<BTST>|LANVAZO_EX_CONNECTING|"));
    }

    @Test
    public void nothingWithoutLinkOrBluetooth() throws Exception {
        Host.golfin();
        Host.m2me();
        // No connection exists yet, so every command fails.
        sendAll(Host.bLeControl, -7);
        PluginMain.Instance.disconnectDeviceEx();
        // Without a link, neither disconnecting nor starting the M2Me sensor writes anything to
        // either device.
        PluginMain.startM2MeSensor();
        pass(100);
        assertTrue(Host.golfin.written.isEmpty());
        assertTrue(Host.m2me.written.isEmpty());
        // With Bluetooth off, connecting produces no staged message at all for the extended
        // sensor.
        Host.bluetooth(false);
        PluginMain.Instance.connectDeviceEx();
        pass(1000);
        assertNull(received("<BTST>|LANVAZO_EX_"));
    }
}
