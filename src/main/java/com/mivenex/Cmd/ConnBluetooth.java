package com.mivenex.Cmd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsVar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The classic Bluetooth (serial port) path: the command, framed as on the command link, goes to
 * the device whose address was stored for the request's tid, and its answer frame back to the
 * request's handler. No adapter, no stored address or a failed link is answered EC0175, a link
 * lost while waiting EC0174.
 */
public class ConnBluetooth {
    static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Answers the request when its device drops the link before the answer came. */
    public static class MyBroadcastReceiver extends BroadcastReceiver {
        final CmdRequest _req;
        final String _mac;

        MyBroadcastReceiver(CmdRequest req, String mac) {
            _req = req;
            _mac = mac;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (d != null && _mac.equalsIgnoreCase(d.getAddress()) && _req._ret < 0) {
                _req._ret = 1;
                UtilsMsg.response(_req, 1, "EC0174");
            }
        }
    }

    public static void checkEnv(final CmdRequest req) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final String mac = UtilsVar.getBTMac(req._tid);
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            UtilsMsg.response(req, 1, "EC0175");
            return;
        }
        final BluetoothDevice device = adapter.getRemoteDevice(mac);
        req._recv = new MyBroadcastReceiver(req, mac);
        final Context ctx = MyApplication.getInstance();
        ctx.registerReceiver(req._recv, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        new Thread() {
            @Override
            public void run() {
                String rsp = null;
                try (BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP)) {
                    s.connect();
                    OutputStream out = s.getOutputStream();
                    byte[] body = CmdBuilder.getTcp(req._trcd, req._keys).getBytes(StandardCharsets.UTF_8);
                    out.write(String.format("%08d", body.length).getBytes(StandardCharsets.US_ASCII));
                    out.write(body);
                    out.flush();
                    InputStream in = s.getInputStream();
                    int len = Integer.parseInt(new String(ConnTcp.read(in, 8), StandardCharsets.US_ASCII).trim());
                    rsp = new String(ConnTcp.read(in, len), StandardCharsets.UTF_8);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
                ctx.unregisterReceiver(req._recv);
                if (req._ret >= 0)
                    return;
                req._ret = rsp == null ? 1 : 0;
                if (rsp == null) {
                    UtilsMsg.response(req, 1, "EC0175");
                } else {
                    req._rsp = rsp;
                    UtilsMsg.response(req, 0, rsp);
                }
            }
        }.start();
    }
}
