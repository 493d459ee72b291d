package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;

/**
 * The OBD adapter protocol of BluetoothLeOBD_Ble, in the frame of the BT keys: a command is
 * "FF", its length, "00", the last two digits of the command code, a sequence number and its
 * parameters, then a checksum (the sum of the bytes before it, mod 256). The adapter answers
 * with "FE" frames: type "01" answers the command of that sequence (data "00" done, else
 * refused), type "02" reports the car: speed (km/h), engine speed (2 bytes), coolant temperature
 * (+40 °C), fuel (%), battery (tenths of a volt) and the count of fault codes.
 */
public class BleObdCyw extends IBleCmd {
    static final long TIMEOUT = 5000;

    private final BluetoothLeOBD_Ble _obd;
    private String _buf = "";
    private CmdRequest _req;
    private long _deadline;
    private int _seq;

    public BleObdCyw(BluetoothLeOBD_Ble obd) {
        _obd = obd;
    }

    static String frame(String head, String body) {
        String f = head + String.format("%02X", body.length() / 2) + body;
        int sum = 0;
        for (char c : Hex.hex2char(f))
            sum += c;
        return f + String.format("%02X", sum % 256);
    }

    @Override
    public String getCmd(String trcd, TreeNode keys) {
        _seq = (_seq + 1) % 256;
        String data = keys == null ? "" : keys.get("data");
        return frame("FF", "00" + trcd.substring(trcd.length() - 2) + String.format("%02X", _seq) + data);
    }

    @Override
    public synchronized void sendCmd(CmdRequest req) {
        if (!isValid()) {
            UtilsMsg.response(req._slot, req._mode, "EC0175");
            return;
        }
        if (_req != null)
            UtilsMsg.response(_req._slot, _req._mode, "EC0174");
        _req = req;
        _deadline = System.currentTimeMillis() + TIMEOUT;
        _obd.writeCharacteristic(getCmd(req._trcd, req._keys), 0);
    }

    @Override
    public synchronized boolean onRecvice(String hex) {
        _buf += hex;
        int start = _buf.indexOf("FE");
        if (start < 0 || (start & 1) != 0) {
            _buf = "";
            return false;
        }
        _buf = _buf.substring(start);
        if (_buf.length() < 4)
            return false;
        int len = Integer.parseInt(_buf.substring(2, 4), 16);
        int total = (2 + len + 1) * 2;
        if (_buf.length() < total)
            return false;
        String f = _buf.substring(0, total);
        _buf = _buf.substring(total);
        if (!frame("FE", f.substring(4, total - 2)).equals(f))
            return false;
        BtMsg msg = new BtMsg();
        msg.pack = f;
        msg.type = f.substring(4, 6);
        msg.trsq = f.substring(6, 8);
        msg.msg = f.substring(8, total - 2);
        return getResponse(msg);
    }

    @Override
    public boolean getResponse(BtMsg msg) {
        if (msg.type.equals("01")) {
            if (_req == null || Integer.parseInt(msg.trsq, 16) != _seq)
                return false;
            CmdRequest req = _req;
            _req = null;
            if (msg.msg.startsWith("00")) {
                req._bleparm = "suc";
                if (req._hbs != null)
                    req._hbs.sendEmptyMessage(0);
                TreeNode ret = new TreeNode();
                UtilsField.setRetCode(ret, UtilsField.gsCodeSuccessed);
                CmdHelper.sendMessage(req._slot, 0, ret);
            } else {
                UtilsMsg.response(req._slot, req._mode, "EC0179");
            }
            return true;
        }
        if (msg.type.equals("02") && msg.msg.length() >= 16) {
            char[] d = Hex.hex2char(msg.msg);
            TreeNode st = new TreeNode();
            st.set("tid", UtilsField.tid());
            st.set("o_speed", "" + (int) d[0]);
            st.set("o_rpm", "" + (d[1] * 256 + d[2]));
            st.set("o_temp", "" + (d[3] - 40));
            st.set("o_fuel", "" + (int) d[4]);
            st.set("o_volt", String.format("%.1f", d[5] / 10.0));
            st.set("obd.fcount", "" + (int) d[6]);
            SendTcpStatus.onStatusBt(st);
            return true;
        }
        return false;
    }

    @Override
    public synchronized void checkThread() {
        if (_req != null && System.currentTimeMillis() > _deadline) {
            UtilsMsg.response(_req._slot, _req._mode, "EC0174");
            _req = null;
        }
    }

    @Override
    public boolean isValid() {
        return _obd.isConnected() && _obd.checkCharatis();
    }

    @Override
    public String getValid() {
        return isValid() ? "1" : "0";
    }

    @Override
    public synchronized void clear() {
        _buf = "";
        _req = null;
    }

    @Override
    public void setConnect(boolean connected) {
        if (!connected)
            clear();
    }

    @Override
    public int bleLock() {
        return -1;
    }

    @Override
    public int bleUnLock() {
        return -1;
    }

    @Override
    public int bleShake() {
        return -1;
    }

    @Override
    public void sendValid() {
    }

    @Override
    public void initFrimUpdate(OnBleMsg call, int mode) {
    }

    @Override
    public void sendFirm(String firm) {
    }

    @Override
    public void sendFirmCheck(String code) {
    }

    @Override
    public void sendFirmInfo(String info) {
    }

    @Override
    public void sendFirmUpdate(String code) {
    }
}
