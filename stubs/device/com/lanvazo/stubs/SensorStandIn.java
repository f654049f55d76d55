/*
 * Stand-in for the golf-swing sensor, a BLE peripheral (advertised as LANVAZO, LANVAZO2, GOLFIN,
 * SITA-X or TruMini). It lives in the same JVM as the plug-in under Robolectric and is built on
 * Robolectric's Bluetooth shadows: its advertisement is a ScanResult handed to the scanner shadow,
 * its GATT server is the service it adds to each BluetoothGatt the app opens to its address, and
 * it sees the app's writes through a callback it puts in front of the app's own. Each command
 * written to ...cba is answered with the frame (F7 type length payload) the plug-in parses,
 * notified on ...cb8 once the app has enabled notifications there, through the main looper.
 */
package com.lanvazo.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public class SensorStandIn {
    public static final UUID ADVERTISED_SERVICE = UUID.fromString("0783B03E-8535-B5A0-7140-000037313039");
    public static final UUID SERVICE = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
    public static final UUID NOTIFY = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
    public static final UUID FLOW_CONTROL = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9");
    public static final UUID WRITE = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Simulated time between two streamed frames. */
    public static final long FRAME_MS = 10;

    private final String name;
    private final String address;
    private int batteryLevel = 80;
    private String firmwareVersion = "v_1.0.0.008";
    private boolean charging = false;
    private List<byte[]> swing = defaultSwing();
    private byte[] pose = STILL;

    /** Every command written to ...cba, in order, and the firmware image writes (F7 75/B5) among them. */
    public final List<byte[]> written = new CopyOnWriteArrayList<>();
    public final List<byte[]> imageBlocks = new CopyOnWriteArrayList<>();

    private final Object streamToken = new Object();
    private Handler handler;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattDescriptor cccd;
    private ShadowBluetoothLeScanner scanner;
    private ScanResult scanResult;

    public SensorStandIn() {
        this("LANVAZO", "18:9B:A5:33:09:DE");
    }

    public SensorStandIn(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public void setBatteryLevel(int level) { batteryLevel = level; }

    public void setFirmwareVersion(String version) { firmwareVersion = version; }

    /** A charging sensor says so (F7 77 01 01) once notifications are on, and at once if they already are. */
    public void setCharging(boolean charging) {
        this.charging = charging;
        if (charging && handler != null) send(0x77, 0x01);
    }

    /** How the sensor is held (acceleration in mg) while it streams for orientation (F7 9B). */
    public void setPose(int ax, int ay, int az) { pose = sample(ax, ay, az, 0, 0, 0); }

    /** The samples (12 bytes each) streamed after each play command. */
    public void setSwing(List<byte[]> samples) { swing = samples; }

    public BluetoothDevice getDevice() { return device; }

    /** The image body the sensor holds: each body block (F7 75/B5 24 a0 a1 a2 n + data) at its address, a later write over an earlier one. */
    public byte[] image() {
        TreeMap<Integer, Byte> flash = new TreeMap<>();
        for (byte[] b : imageBlocks) {
            int a = (b[3] & 0xFF) | (b[4] & 0xFF) << 8 | (b[5] & 0xFF) << 16;
            if (b[2] == 0x24) for (int i = 0; i < b[6]; i++) flash.put(a + i, b[7 + i]);
        }
        byte[] body = new byte[flash.size()];
        int i = 0;
        for (byte v : flash.values()) body[i++] = v;
        return body;
    }

    /**
     * Turns Bluetooth on, names the device and advertises it to the LE scanner. Call before the app scans.
     * Like a real peripheral it stops advertising while a central holds a link to it.
     */
    public BluetoothDevice install() {
        handler = new Handler(Looper.getMainLooper());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::connected);
        scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanResult = new ScanResult(device, ScanRecord.parseFromBytes(advertisement(name)), -50, 0L);
        advertise(true);
        return device;
    }

    /** Sends any frame unprompted, e.g. F7 91 01 00 (sleep) or F7 97 01 00 (power off). */
    public void send(int type, int... payload) {
        byte[] frame = new byte[3 + payload.length];
        frame[0] = (byte) 0xF7;
        frame[1] = (byte) type;
        frame[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) frame[3 + i] = (byte) payload[i];
        handler.post(() -> notifyApp(frame));
    }

    /** The commands written so far in hex, one "|" after each, e.g. for a script line "sensor.written". */
    public String written() { return hex(written); }

    static String hex(List<byte[]> commands) {
        StringBuilder s = new StringBuilder();
        for (byte[] cmd : commands) {
            for (byte b : cmd) s.append(String.format("%02X ", b));
            s.append("| ");
        }
        return s.toString().trim();
    }

    /** Streams the swing script now, frame by frame, as after a play command. */
    public void swing() { stream(swing); }

    // Flags, the advertised 128-bit service UUID (least significant byte first) and the name.
    static byte[] advertisement(String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] adv = new byte[3 + 18 + 2 + nameBytes.length];
        adv[0] = 2; adv[1] = 0x01; adv[2] = 0x06;
        adv[3] = 17; adv[4] = 0x07;
        long msb = ADVERTISED_SERVICE.getMostSignificantBits(), lsb = ADVERTISED_SERVICE.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            adv[5 + i] = (byte) (lsb >>> (8 * i));
            adv[13 + i] = (byte) (msb >>> (8 * i));
        }
        adv[21] = (byte) (nameBytes.length + 1); adv[22] = 0x09;
        System.arraycopy(nameBytes, 0, adv, 23, nameBytes.length);
        return adv;
    }

    // The scanner shadow can add results but not take them back, so its set is reached directly.
    private void advertise(boolean on) {
        Set<ScanResult> results = ReflectionHelpers.getField(scanner, "scanResults");
        if (on) results.add(scanResult);
        else results.remove(scanResult);
    }

    // connectGatt to this address: a fresh GATT server for the new link, then the link comes up.
    private void connected(BluetoothGatt newGatt) {
        advertise(false);
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        cccd = new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        notifyCharacteristic.addDescriptor(cccd);
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(FLOW_CONTROL,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        gatt = newGatt;
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link(appCallback));
        handler.post(() -> shadowGatt.notifyConnection(address));
    }

    // app -> sensor: one command per write on ...cba
    private void received(byte[] cmd) {
        written.add(cmd);
        if (cmd.length < 2 || cmd[0] != (byte) 0xF7) return;
        int type = cmd[1] & 0xFF;
        switch (type) {
            case 0x71: {
                byte[] version = Arrays.copyOf(firmwareVersion.getBytes(StandardCharsets.US_ASCII), 11);
                int[] payload = new int[11];
                for (int i = 0; i < 11; i++) payload[i] = version[i];
                send(0x72, payload);
                break;
            }
            case 0xA0: {
                String[] parts = address.split(":");
                int[] payload = new int[6];
                for (int i = 0; i < 6; i++) payload[i] = Integer.parseInt(parts[5 - i], 16);
                send(0xA1, payload);
                break;
            }
            case 0x05: send(0x06, batteryLevel); break;
            case 0x80: send(0x81, 3, 0, 0xFE, 0xFF, 5, 0, 1, 0, 0xFF, 0xFF, 0, 0); break;  // 3, -2, 5, 1, -1, 0
            case 0x17: send(0x18, 0x03, 0xE8); break;
            case 0x94: send(0x93, 0x01); break;
            case 0x20: stream(swing); break;
            case 0x9B: stream(Collections.nCopies(10, pose)); break;
            case 0x42: handler.removeCallbacksAndMessages(streamToken); break;
            case 0x73: case 0xB3: send(type + 1, 0x01, 0x00); break;
            case 0x75: case 0xB5:   // body block F7 75 24 a0 a1 a2 n + 32 is answered; the header write (F7 75 10), last, is not
                imageBlocks.add(cmd);
                if (cmd[2] == 0x24) send(type + 1, 0x01);
                break;
            default: break;   // LED 2A/2B/2C, exit 50, power 10 and the rest: no reply
        }
    }

    // Raw data frames F7 88 0D: the 12 sample bytes and a 13th byte of 0.
    private void stream(List<byte[]> samples) {
        handler.removeCallbacksAndMessages(streamToken);
        for (int i = 0; i < samples.size(); i++) {
            byte[] frame = new byte[16];
            frame[0] = (byte) 0xF7; frame[1] = (byte) 0x88; frame[2] = 0x0D;
            System.arraycopy(samples.get(i), 0, frame, 3, 12);
            handler.postDelayed(() -> notifyApp(frame), streamToken, (i + 1) * FRAME_MS);
        }
    }

    // sensor -> app on ...cb8, delivered as BluetoothGatt does it on API 33+; dropped while the
    // link is down or notifications are off.
    private void notifyApp(byte[] frame) {
        notify(gatt, appCallback, notifyCharacteristic, cccd, frame);
    }

    static void notify(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic ch, BluetoothGattDescriptor cccd, byte[] frame) {
        if (gatt == null || !((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected()
                || !Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
        ch.setValue(frame);
        app.onCharacteristicChanged(gatt, ch, frame);
    }

    /** Six big-endian int16: acceleration x, y, z in mg, then gyro x, y, z. */
    public static byte[] sample(int ax, int ay, int az, int gx, int gy, int gz) {
        int[] v = {ax, ay, az, gx, gy, gz};
        byte[] s = new byte[12];
        for (int i = 0; i < 6; i++) {
            s[2 * i] = (byte) (v[i] >> 8);
            s[2 * i + 1] = (byte) v[i];
        }
        return s;
    }

    public static final byte[] STILL = sample(0, 0, 1000, 0, 0, 0);

    /**
     * Still address (80 frames; the analyzer stand-in reads address at 35 and ready at 70), back
     * swing (40, up to 400 dps), down swing (20, up to 2000 dps), the impact peak (2500 dps, 9 g),
     * finish (40; the plug-in ends a swing on a zero frame 21 to 59 frames after the impact, after
     * level 1 and before its own stop), then 12 zero bytes.
     */
    public static List<byte[]> defaultSwing() { return swing(2000, 2500); }

    /** The same swing with a slow down swing (up to 300 dps) and no impact peak. */
    public static List<byte[]> swingWithoutImpact() { return swing(300, 0); }

    /** Script form: the swing with a down swing up to top dps and an impact peak of peak dps (none if 0). */
    public void setSwing(int top, int peak) { swing = swing(top, peak); }

    /** Script form: n steps (10 samples at 1 g, then 5 at 1.5 g, each) in place of the swing. */
    public void setSteps(int n) {
        swing = new ArrayList<>();
        for (int i = 0; i < 15 * n; i++) swing.add(i % 15 < 10 ? STILL : sample(0, 0, 1500, 0, 0, 0));
    }

    private static List<byte[]> swing(int top, int peak) {
        List<byte[]> s = new ArrayList<>();
        for (int i = 0; i < 80; i++) s.add(STILL);
        for (int i = 1; i <= 40; i++) {
            int g = (int) (-400 * Math.sin(Math.PI * i / 40));
            s.add(sample(g / 2, 0, 1000, 0, 0, g));
        }
        for (int i = 1; i <= 20; i++) s.add(sample(top * i / 20, -top * i / 40, 1000, 0, 0, top * i / 20));
        if (peak > 0) s.add(sample(8000, -4000, 9000, 300, -300, peak));
        for (int i = 40; i >= 1; i--) s.add(sample(top * i / 40, 0, 1000, 0, 0, top * i / 40));
        s.add(new byte[12]);
        return s;
    }

    // In front of the app's callback: passes on every callback ShadowBluetoothGatt makes, and
    // takes each write on ...cba as a command and the enabling CCCD write as the cue to report
    // charging; advertises again once the link is down.
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) { this.app = app; }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            if (c.getUuid().equals(WRITE)) received(c.getValue().clone());
        }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
            if (d == cccd && charging) send(0x77, 0x01);
        }
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) advertise(true);
            app.onConnectionStateChange(g, status, newState);
        }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { app.onCharacteristicRead(g, c, status); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) { app.onCharacteristicRead(g, c, v, status); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorRead(g, d, status); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] v) { app.onDescriptorRead(g, d, status, v); }
        @Override public void onReliableWriteCompleted(BluetoothGatt g, int status) { app.onReliableWriteCompleted(g, status); }
        @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) { app.onReadRemoteRssi(g, rssi, status); }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
        @Override public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int status) { app.onPhyUpdate(g, tx, rx, status); }
        @Override public void onPhyRead(BluetoothGatt g, int tx, int rx, int status) { app.onPhyRead(g, tx, rx, status); }
        @Override public void onConnectionUpdated(BluetoothGatt g, int interval, int latency, int timeout, int status) { app.onConnectionUpdated(g, interval, latency, timeout, status); }
    }
}
