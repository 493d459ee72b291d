package com.mivenex.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.mivenex.Utils.Hex;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in car key (or OBD adapter) on Robolectric's Bluetooth: it advertises under its name,
 * takes the app's GATT connection with its service, records each frame the app writes (hex) and delivers
 * the notifications and signal strengths it is given.
 */
public class CarKey {
    static final UUID SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    static final UUID FFE1 = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
    public final BluetoothDevice device;
    public final List<String> written = new CopyOnWriteArrayList<>();
    BluetoothGatt gatt;
    BluetoothGattCallback app;
    BluetoothGattCharacteristic ch;
    final UUID notifyUuid, writeUuid;

    /** A key that notifies and takes writes on FFE1. */
    public CarKey(String mac, String name) {
        this(mac, name, FFE1, FFE1);
    }

    public CarKey(String mac, String name, UUID notifyUuid, UUID writeUuid) {
        this.notifyUuid = notifyUuid;
        this.writeUuid = writeUuid;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
    }

    /** Takes the connection the app opened: connected, its service found. */
    public void accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt sg = shadowOf(gatt);
        BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int props = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        ch = new BluetoothGattCharacteristic(notifyUuid, props, BluetoothGattCharacteristic.PERMISSION_WRITE);
        s.addCharacteristic(ch);
        if (!writeUuid.equals(notifyUuid))
            s.addCharacteristic(new BluetoothGattCharacteristic(writeUuid, props, BluetoothGattCharacteristic.PERMISSION_WRITE));
        sg.addDiscoverableService(s);
        app = sg.getGattCallback();
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(Hex.encodeHexStr(c.getValue()));
                app.onCharacteristicWrite(g, c, status);
            }
        });
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** The key notifies the frame (hex). */
    public void notify(String hex) {
        ch.setValue(Hex.hexToBytes(hex));
        app.onCharacteristicChanged(gatt, ch);
    }

    /** The radio reports the key's signal strength. */
    public void rssi(int dbm) {
        app.onReadRemoteRssi(gatt, dbm, BluetoothGatt.GATT_SUCCESS);
    }
}
