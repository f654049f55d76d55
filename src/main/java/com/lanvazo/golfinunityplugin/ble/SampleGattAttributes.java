package com.lanvazo.golfinunityplugin.ble;

public class SampleGattAttributes {
    /**
     * The Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it
     * turns notifications on at the peripheral.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
