package com.lanvazo.golfinunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.lanvazo.example.Host;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The sensor: connect and release, battery and state, commands, orientation, permissions. */
public class SensorTest extends PluginTest {

    @Test
    public void connectReleaseConnectAgain() throws Exception {
        // connect() waits 25 s of simulated time and fails unless the authentication reply
        // arrived, so the status messages below have all been sent by then.
        connect();
        assertNotNull(received("<BTST>|LANVAZO_SCANNING|"));
        assertNotNull(received("<BTST>|LANVAZO_FOUND|"));
        assertNotNull(received("<BTST>|LANVAZO_CONNECTING|"));
        assertNotNull(received("<BTST>|LANVAZO_CONNECTED|LANVAZO|"));
        assertEquals("<FW_DEVICE_INSTALLED>|v_1.0.0.008|</FW_DEVICE_INSTALLED>", received("<FW_DEVICE_INSTALLED>"));
        assertEquals("<REPLY_DEVICE_INFO>|v_1.0.0.008|18:9B:A5:33:09:DE|</REPLY_DEVICE_INFO>", received("<REPLY_DEVICE_INFO>"));
        PluginMain.Instance.disconnectDevice();
        pass(500);
        assertNotNull(received("<BTST>|LANVAZO_DISCONNECTED|"));
        // Releasing the link drops the shared GATT handle.
        assertNull(BluetoothLeService.mBluetoothGatt);
        // Cleared so the second connect() can only pass on a fresh authentication reply, not the
        // one kept from the first link.
        UnityPlayer.messages.clear();
        connect();
    }

    // A second scan also lets 8 s pass before the sensor's next advertisement may end it early.
    @Test
    public void secondScanDoesNotEndEarly() throws Exception {
        connect();
        PluginMain.Instance.disconnectDevice();
        pass(500);
        UnityPlayer.messages.clear();
        PluginMain.Instance.connectDevice();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Polls in 100 ms steps, up to 40 s simulated, until the new scan has registered its
        // callback; without this the advertisement below would reach no callback.
        for (int i = 0; i < 400 && shadowOf(scanner).getScanCallbacks().isEmpty(); i++) pass(100);
        Thread.sleep(5000);   // the scan times itself by the wall clock
        // the sensor's next advertisement
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(Host.sensor.getDevice(), null, -50, 0L));
        pass(500);
        // Only about 5 s of wall time have passed, under the 8 s the scan lets run, so the
        // advertisement must not yet count as found.
        assertNull(received("<BTST>|LANVAZO_FOUND|"));
        pass(25000);
        assertNotNull(received("<BTST>|LANVAZO_CONNECTED|LANVAZO|"));
    }

    // The link drops while the plug-in waits to report the connection: only the disconnect is
    // reported.
    @Test
    public void linkLostBeforeConnectionReported() throws Exception {
        PluginMain.Instance.connectDevice();
        // Waits up to 40 s simulated for the connecting status, when the GATT handle exists but
        // the connection is not yet reported.
        for (int i = 0; i < 400 && received("<BTST>|LANVAZO_CONNECTING|") == null; i++) pass(100);
        shadowOf(BluetoothLeService.mBluetoothGatt).notifyDisconnection(Host.sensor.getDevice().getAddress());
        pass(3000);
        assertNotNull(received("<BTST>|LANVAZO_DISCONNECTED|"));
        assertNull(received("<BTST>|LANVAZO_CONNECTED|"));
    }

    // The state check holds every message back for 3 s; a charging reply wins over the battery
    // reply, and no reply at all means disconnected.
    @Test
    public void batteryAndState() throws Exception {
        Host.sensor.setBatteryLevel(42);
        connect();
        UnityPlayer.messages.clear();
        PluginMain.Instance.getBatteryLevel();
        pass(500);
        assertEquals("<REPLY_BATTERY>|42|</REPLY_BATTERY>", received("<REPLY_BATTERY>"));
        assertEquals("<REPLY_STATE>|STATE_CONNECTED|</REPLY_STATE>", state(false));
        assertEquals("<REPLY_STATE>|STATE_CHARGING|</REPLY_STATE>", state(true));
        assertEquals("<REPLY_STATE>|STATE_DISCONNECTED|</REPLY_STATE>", state(false));
    }

    // Device info mode reads the battery on connect while the sensor streams; the other packets
    // are dropped, so a later battery reply still comes through.
    @Test
    public void deviceInfoModeBattery() throws Exception {
        // A static flag: the finally block puts it back so later tests in the same JVM connect in
        // the normal mode.
        PluginMain.isDeviceInfoMode = true;
        try {
            Host.sensor.setBatteryLevel(42);
            PluginMain.Instance.connectDevice();
            pass(25000);
            // Changed after the connect-time read of 42, so a reply of 41 shows the later request
            // reached the sensor.
            Host.sensor.setBatteryLevel(41);
            UnityPlayer.messages.clear();
            PluginMain.Instance.getBatteryLevel();
            pass(500);
            assertEquals("<REPLY_BATTERY>|41|</REPLY_BATTERY>", received("<REPLY_BATTERY>"));
        } finally {
            PluginMain.isDeviceInfoMode = false;
        }
    }

    // Calibration ends with the plug-in turning the sensor off.
    @Test
    public void commands() throws Exception {
        connect();
        Host.sensor.written.clear();
        PluginMain.Instance.wakeupDevice();
        PluginMain.Instance.getGyro();
        PluginMain.setSensorIdle();
        PluginMain.setSensorReady();
        PluginMain.setSensorSwing();
        pass(500);
        assertNotNull(received("<IND_WAKEUP>"));
        assertEquals("18:9B:A5:33:09:DE", PluginMain.Instance.getMacAddress());
        // One type byte per call, in call order: wakeupDevice, getGyro, then idle, ready and
        // swing.
        assertEquals(List.of(0x94, 0x17, 0x2A, 0x2B, 0x2C), written());
        Host.sensor.written.clear();
        PluginMain.Instance.blinkDeviceLed();
        // Checked without pass(), so these writes must be recorded during the call itself.
        assertTrue(written().contains(0x20));
        assertEquals(0x2C, (int) written().get(written().size() - 1));
        PluginMain.startCalibration();
        pass(1000);
        assertNotNull(received("<REPLY_CALIBRATION>|FINISH|"));
        assertNotNull(received("<BTST>|LANVAZO_DISCONNECTED|"));
        // Turning the sensor off is the last write, after calibration finished and the link was
        // reported down.
        assertEquals(0x50, (int) written().get(written().size() - 1));
    }

    @Test
    public void orientation() throws Exception {
        Host.sensor.setPose(500, 0, 866);
        connect();
        PluginMain.Instance.getOrientation();
        pass(300);
        assertEquals("<REPLY_ORIENTATION>|0|30|59|</REPLY_ORIENTATION>", received("<REPLY_ORIENTATION>"));
        PluginMain.Instance.stopOrientation();
        assertEquals(0x42, (int) written().get(written().size() - 1));
    }

    @Test
    public void refusedWithoutBluetoothOrPermission() {
        Host.bluetooth(false);
        PluginMain.Instance.connectDevice();
        assertEquals("<REPLY_STATE>|BLUETOOTH_DISABLED|</REPLY_STATE>", received("<REPLY_STATE>"));
        Host.bluetooth(true);
        Host.deny("BLUETOOTH_SCAN");
        PluginMain.Instance.connectDevice();
        assertEquals("<BTST>|LANVAZO_PERMISSION_REQUIRED|</BTST>", received("<BTST>"));
        assertFalse(PluginMain.mScanning);
        UnityPlayer.messages.clear();
        // the plug-in asks for the Bluetooth runtime permissions, and the denial reaches it
        assertEquals(-2, PluginMain.hasPermissions(UnityPlayer.currentActivity, Manifest.permission.BLUETOOTH_SCAN));
        // denyRequest answers the pending request with a denial and returns the permissions asked,
        // both Bluetooth ones in this order; the plug-in then reports again that permission is
        // required.
        assertEquals(List.of(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), Host.denyRequest());
        assertEquals("<BTST>|LANVAZO_PERMISSION_REQUIRED|</BTST>", received("<BTST>"));
    }

    private static String state(boolean charging) throws InterruptedException {
        UnityPlayer.messages.clear();
        PluginMain.Instance.getDeviceState();
        if (charging) Host.sensor.setCharging(true);
        // 3.5 s is past the 3 s the state check holds its reply, so the reply is there when read.
        pass(3500);
        return received("<REPLY_STATE>");
    }

    private static List<Integer> written() {
        List<Integer> types = new ArrayList<>();
        // The second byte of each command is its type; the mask turns the signed byte into 0-255,
        // so 0x94, stored as -108, reads back as 148 and matches the int 0x94 in the assertions.
        for (byte[] cmd : Host.sensor.written) types.add(cmd[1] & 0xFF);
        return types;
    }
}
