/*
 * Stand-in for the M2Me device (advertised as EXT-M2ME), the "extreme" BLE device the plug-in joins on
 * BluetoothLeService's second GATT link (connect_new). Built like SensorStandIn on Robolectric's
 * Bluetooth shadows. It advertises the service UUID every scan of BluetoothLeService filters on
 * (startScanBluetoothDevice filters on it whatever its argument), and gives five services in a fixed order: PluginMain.readyMeasurement takes the fifth (index 4) for the
 * notify characteristic ...bf81, and BluetoothLeService.writeMessageToM2MeSensor writes to ...bf72 of
 * service f000bf70; here the fifth is f000bf70 holding both. Commands and replies are 02 … 03 frames,
 * read by PluginMain.rcvProtocol: the byte before the closing 03 is the command, the one before it the
 * result.
 *   init  02 00 00 22 03 -> 02 03 22 03 (3: initialized)
 *   start 02 00 00 23 03 -> 02 06 23 03 (6: done), then per sample 02 xH xL yH yL zH zL 26 03, FRAME_MS apart
 *   stop  02 00 00 24 03 -> 02 06 24 03, and the samples stop
 * Its link is reported connected to BluetoothManager, as a phone does, so disconnect_new finds it.
 */
package com.lanvazo.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public class M2MeStandIn {
    private static final String NAME = "EXT-M2ME";
    public static final UUID SERVICE = UUID.fromString("f000bf70-0451-4000-b000-000000000000");
    public static final UUID WRITE = UUID.fromString("f000bf72-0451-4000-b000-000000000000");
    public static final UUID NOTIFY = UUID.fromString("f000bf81-0451-4000-b000-000000000000");
    /** Simulated time between two samples. */
    public static final long FRAME_MS = 100;
    /** The standard services before the device's own: Generic Access, Generic Attribute, Device Information, Battery. */
    private static final String[] STANDARD = {"1800", "1801", "180a", "180f"};

    private final String address = "54:6C:0E:4D:2E:01";
    /** x, y, z per sample; 65535 marks a value the device could not measure. */
    private final List<int[]> samples = Arrays.asList(new int[]{120, 340, 1000}, new int[]{65535, 0, 0}, new int[]{130, 350, 990});

    /** Every command written to ...bf72, in order. */
    public final List<byte[]> written = new CopyOnWriteArrayList<>();

    private final Object streamToken = new Object();
    private Handler handler;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattDescriptor cccd;

    /** Names the device and advertises it to the LE scanner. Call before the app scans. */
    public BluetoothDevice install() {
        handler = new Handler(Looper.getMainLooper());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(NAME);
        shadowDevice.setGattConnectionInterceptor(this::connected);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(SensorStandIn.advertisement(NAME)), -45, 0L));
        return device;
    }

    /** The commands written so far in hex, one "|" after each, e.g. for a script line "m2me.written". */
    public String written() { return SensorStandIn.hex(written); }

    // connectGatt to this address: a fresh GATT server for the new link, then the link comes up.
    private void connected(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        for (int i = 0; i < STANDARD.length; i++) {
            shadowGatt.addDiscoverableService(service(UUID.fromString("0000" + STANDARD[i] + "-0000-1000-8000-00805f9b34fb"), i));
        }
        BluetoothGattService own = service(SERVICE, STANDARD.length);
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        cccd = new BluetoothGattDescriptor(SensorStandIn.CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        notifyCharacteristic.addDescriptor(cccd);
        own.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        own.addCharacteristic(notifyCharacteristic);
        shadowGatt.addDiscoverableService(own);
        shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        gatt = newGatt;
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link(appCallback));
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        handler.post(() -> shadowGatt.notifyConnection(address));
    }

    // The shadow keeps discoverable services in a hash set: a hash of the position gives them back in order.
    private static BluetoothGattService service(UUID uuid, int position) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY) {
            @Override public int hashCode() { return position; }
        };
    }

    // app -> device: one command per write on ...bf72
    private void received(byte[] cmd) {
        written.add(cmd);
        if (cmd.length < 2) return;
        switch (cmd[cmd.length - 2]) {
            case 0x22: send(0x03, 0x22); break;
            case 0x23:
                send(0x06, 0x23);
                for (int i = 0; i < samples.size(); i++) {
                    int[] s = samples.get(i);
                    byte[] frame = {0x02, (byte) (s[0] >> 8), (byte) s[0], (byte) (s[1] >> 8), (byte) s[1], (byte) (s[2] >> 8), (byte) s[2], 0x26, 0x03};
                    handler.postDelayed(() -> notifyApp(frame), streamToken, (i + 1) * FRAME_MS);
                }
                break;
            case 0x24:
                handler.removeCallbacksAndMessages(streamToken);
                send(0x06, 0x24);
                break;
            default: break;
        }
    }

    private void send(int result, int command) {
        byte[] frame = {0x02, (byte) result, (byte) command, 0x03};
        handler.post(() -> notifyApp(frame));
    }

    // device -> app on ...bf81; dropped while the link is down or notifications are off.
    private void notifyApp(byte[] frame) {
        SensorStandIn.notify(gatt, appCallback, notifyCharacteristic, cccd, frame);
    }

    // In front of the app's callback: passes on the callbacks this link makes and takes each write on
    // ...bf72 as a command.
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) { this.app = app; }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            if (c.getUuid().equals(WRITE)) received(c.getValue().clone());
        }
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) { app.onConnectionStateChange(g, status, newState); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
    }
}
