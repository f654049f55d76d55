package com.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvazo.example.Host;
import com.lanvazo.example.UnityHost;
import com.lanvazo.golfinunityplugin.PluginTest;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;

import java.util.function.Supplier;

/** com.plugin.Main called directly, through NativeLib (libphilibgolf) and BLeControl. */
public class MainTest extends PluginTest {

    @Before
    public void freshMain() {
        Main.mInstance = null;   // static: kept from the previous test of this JVM
    }

    // The command bytes the call makes the lib send reach the sensor through Main's receiver
    static void sends(Supplier<String> call, int... cmd) throws InterruptedException {
        Host.sensor.written.clear();
        call.get();
        UnityHost.pass(100);
        byte[] expected = new byte[cmd.length];
        // Each int is cast to a byte, so 0xF7 becomes -9, matching the signed bytes the sensor
        // recorded.
        for (int i = 0; i < cmd.length; i++) expected[i] = (byte) cmd[i];
        assertTrue(Host.sensor.written.size() > 0);
        // Only the first command written after the call is compared; later writes are ignored.
        assertArrayEquals(expected, Host.sensor.written.get(0));
    }

    @Test
    public void nativeApiDrivesSensor() throws Exception {
        // Renamed so the bellavia stack takes it; under its default name it is not found, as the
        // next test shows.
        Host.sensorNamed("GOLFIN");
        Main main = Main.startPlugin();
        UnityHost.pass(500);
        assertEquals("0783B03E-8535-B5A0-7140-A304D2495CB7", SharedData.bLeDeviceInfo[0].UUID__GenService);
        main.connectDevice();
        UnityHost.pass(25000);
        assertTrue(UnityPlayer.messages.contains("<BTST>|LANVAZO_EX_CONNECTED|LANVAZO_EX|</BTST>"));
        sends(main::getBatteryLevel, 0xF7, 0x05, 0x01, 0x00);
        sends(main::getDeviceinfo, 0xF7, 0x71, 0x01, 0x00);
        sends(main::wakeupDevice, 0xF7, 0x94, 0x01, 0x00);
        sends(main::getOrientation, 0xF7, 0x9B, 0x01, 0x00);
        sends(main::stopPlay, 0xF7, 0x42, 0x01, 0x00);
        sends(() -> main.startPlay("D1"), 0xF7, 0x20, 0x02, 0x01, 0x00);
        main.disconnectDevice();
        UnityHost.pass(2000);
        assertTrue(UnityPlayer.messages.contains("<BTST>|LANVAZO_EX_DISCONNECTED|</BTST>"));
        assertFalse(SharedBLe.bLeDeviceArray[0].isBLeConnected);
    }

    @Test
    public void sensorOfAnotherNameIsNotConnectedNorSentTo() throws Exception {
        Main main = Main.startPlugin();   // Host.sensor advertises as LANVAZO, which the bellavia stack does not take
        UnityHost.pass(500);
        main.connectDevice();
        UnityHost.pass(25000);
        assertTrue(UnityPlayer.messages.contains("<BTST>|LANVAZO_EX_NOT_FOUND|</BTST>"));
        main.getBatteryLevel();
        UnityHost.pass(100);
        // Without a connected device no write reaches the sensor.
        assertTrue(Host.sensor.written.isEmpty());
    }
}
