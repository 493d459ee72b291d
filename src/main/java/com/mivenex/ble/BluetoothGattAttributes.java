package com.mivenex.ble;

/** Standard GATT attribute ids the Bluetooth code refers to. */
public class BluetoothGattAttributes {
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
}
