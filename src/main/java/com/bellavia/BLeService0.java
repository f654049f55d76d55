package com.bellavia;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service for BLE device index 0. It behaves as BLeService1; only its binder differs, so
 * that LocalBinder.getService() returns this class.
 */
public class BLeService0 extends BLeService1 {

    public class LocalBinder extends Binder {
        public BLeService0 getService() {
            return BLeService0.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
