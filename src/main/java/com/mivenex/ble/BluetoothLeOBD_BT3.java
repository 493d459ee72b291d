package com.mivenex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * An OBD adapter on classic Bluetooth (serial port), the sibling of BluetoothLeOBD_Ble: it keeps
 * one link to the adapter and reads its car reports, in the frames BleObdCyw reads.
 */
public class BluetoothLeOBD_BT3 {
    static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BleObdCyw _parser = new BleObdCyw(null);
    private String _addr = "";
    private BluetoothSocket _socket;

    public BluetoothLeOBD_BT3(MyApplication app) {
    }

    /** Links to the adapter at address, unless that link is already up. */
    public synchronized void connect(final String address) {
        if (address.equals(_addr) && _socket != null)
            return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address))
            return;
        _addr = address;
        try {
            _socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP);
        } catch (IOException e) {
            _socket = null;
            return;
        }
        final BluetoothSocket s = _socket;
        new Thread() {
            @Override
            public void run() {
                try {
                    s.connect();
                    InputStream in = s.getInputStream();
                    byte[] b = new byte[256];
                    int n;
                    while ((n = in.read(b)) > 0)
                        _parser.onRecvice(Hex.encodeHexStr(Arrays.copyOf(b, n)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                synchronized (BluetoothLeOBD_BT3.this) {
                    if (_socket == s)
                        _socket = null;
                }
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
        }.start();
    }
}
