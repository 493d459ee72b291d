package com.mivenex.ble;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The app's Bluetooth service: it hosts the BluetoothLeService that links to the car key. */
public class BleService extends Service {
    private BluetoothLeService _le;

    @Override
    public void onCreate() {
        super.onCreate();
        _le = new BluetoothLeService(this);
    }

    @Override
    public void onDestroy() {
        _le.onDestroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
