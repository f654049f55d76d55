/*
 * Stand-in for the keypad, a BLE peripheral beside the sensor that KeypadBLeService connects. The
 * code names no keypad name or UUIDs, so it is the sensor stand-in under another name and address:
 * the sensor's advertised service, GATT service and frames. A key press is the frame F7 89 01 key;
 * the motion start command (F7 20 01 00) streams its motion as raw frames F7 88 0D + 13, and the
 * stop command (F7 42 01 00) ends the stream.
 */
package com.lanvazo.stubs;

import java.util.ArrayList;
import java.util.List;

public class KeypadStandIn extends SensorStandIn {

    public KeypadStandIn() {
        super("KEYPAD", "18:9B:A5:4B:50:01");
        setSwing(motion());
    }

    /** Key codes 0x00-0x0B: 0x01 menu, 0x02 up, 0x03 cancel, 0x04 left, 0x05 ok, 0x06 right, 0x08 down, 0x0A star, 0x0B sharp. */
    public void press(int key) { send(0x89, key); }

    /** Two acceleration peaks (3.5 g, then down to 0.5 g) among still frames of 1 g. */
    public static List<byte[]> motion() {
        List<byte[]> s = new ArrayList<>();
        for (int n = 0; n < 2; n++) {
            for (int i = 0; i < 5; i++) s.add(STILL);
            for (int az : new int[]{1500, 2500, 3500, 2500, 1500, 800, 500, 800}) s.add(sample(0, 0, az, 0, 0, 0));
        }
        for (int i = 0; i < 5; i++) s.add(STILL);
        return s;
    }
}
