/*
 * Three thin wrappers that send the init, start or stop command constant to the M2Me sensor
 * through the shared BluetoothLeService instance, with no delay or state change.
 */
package com.lanvazo.golfinunityplugin;

import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.shared.Constants;

public class M2MeSensorAgent {
    public void init() {
        BluetoothLeService.instance.writeMessageToM2MeSensor(Constants.init_command);
    }

    public void start() {
        BluetoothLeService.instance.writeMessageToM2MeSensor(Constants.start_command);
    }

    public void stop() {
        BluetoothLeService.instance.writeMessageToM2MeSensor(Constants.stop_command);
    }
}
