/*
 * Runnable that waits two seconds and then, if PluginMain reports it is enabled for its activity,
 * asks the shared BluetoothLeService instance to start scanning; any exception, including an
 * interruption, is only printed.
 */
package com.lanvazo.golfinunityplugin;

import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;

class BluetoothScanStarter implements Runnable {
    final PluginMain pluginMain;

    BluetoothScanStarter(PluginMain pluginMain) {
        this.pluginMain = pluginMain;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(2000);
            if (pluginMain.isEnabled(PluginMain.mActivity)) {
                BluetoothLeService.instance.startScanBluetoothDevice(pluginMain.needM2MeSensor);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
