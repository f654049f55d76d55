package com.lanvazo.golfinunityplugin.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A scanned device with the signal strength it was seen at, as BluetoothLeService keeps it in
 * scannedBleArray.
 */
public class CustomBluetoothDevice {
    public String device_address;
    public String device_name;
    public int rssi;

    public CustomBluetoothDevice(BluetoothDevice device, int rssi) {
        this.device_address = device.getAddress();
        this.device_name = device.getName();
        this.rssi = rssi;
    }
}
