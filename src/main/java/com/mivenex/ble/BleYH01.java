/*
 * Runs the link protocol for one kind of Bluetooth device: it builds hex command frames, cuts
 * replies out of incoming hex text, and turns them into request results and device status. On
 * connect, setConnect builds a six-digit password and sends a validation frame. A rejected
 * password leads to one attempt to install it using the default password. sendCmd accepts work
 * only after validation, and keeps one pending request in _req until a reply clears it or
 * runThread times it out. Each runThread call also advances a tick counter that paces retries,
 * signal-strength reads and keep-alive frames.
 */
package com.mivenex.ble;

import android.os.SystemClock;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleYH01 extends IBleCmd {
    /**
     * Link states kept in btmode: UNKNOWN after a disconnect, GET_RAND right after connecting,
     * VALID once the device accepts the password.
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;

    /**
     * Counts validation attempts; sendValid adds one each time it sends.
     */
    static int gsi = 0;
    /**
     * Shared frame sequence, placed in the second-last byte of every frame getCmd builds.
     */
    static int gsSequence = 0;
    final String gsFill = "00000000000000000000000000000000";
    /**
     * Hex text received but not yet consumed; mlen is the frame length in hex characters, and 0
     * means no header has been found yet.
     */
    String buf = "";
    int mlen = 0;
    private Lock _lock = new ReentrantLock();
    /**
     * The single request awaiting a reply; set in sendCmd, cleared by a reply or a timeout.
     */
    CmdRequest _req;
    private Timer _timer;
    /**
     * Tick counter for runThread; its remainders by 2, 4 and 6 decide what is sent on each tick.
     */
    private int _validseq = 0;

    public BleYH01()
    {
    }

    //...CRC16, crc_init为初始值...
    public int do_crc_16(char[] data_p, int crc_init){
        int crc_poly= 0x1021;
        int crc_reg = crc_init;
        int crc_reg1 = 0x0000;
        // MSB-first CRC-16 with polynomial 0x1021. Each char's low byte is shifted into the high
        // byte and its bits are fed in one at a time.
        for(int i=0;i<data_p.length;i++){
            crc_reg1 = ((int)data_p[i] << 8)&0xFFFF;
            for(int j=0; j<8; j++){
                // The XOR is negative as a short exactly when bit 15 of the register and of the
                // data differ, so that is when the polynomial is applied.
                if(((short)crc_reg ^ (short)crc_reg1)<0 ){
                    crc_reg = ((crc_reg<<1)^crc_poly)&0xFFFF;
                }
                else{
                    crc_reg = (crc_reg<<1)&0xFFFF;
                }
                crc_reg1 = (crc_reg1<<1)&0xFFFF;
            }
        }
        return crc_reg&0xFFFF;
    }

    //...密码...
    static int _crckey;
    static String _paswd = "";
    /**
     * 0xFF means the configured password is still tried; 0 means it was rejected and the next
     * sendValid installs it via the default password.
     */
    static int _spaswd = 0;


    //...蓝牙参数...
    public static boolean btencode = true;
    static String btfirm = "";
    static String enbtfirm = "";
    static String btrand = "";
    static String enbtrand = "";
    static String btrandkey = "";
    static int btmode = MODE_UNKNOWN;

    private long _stimer;
    long _stime;
    long _thtime;


    /**
     * Takes the first six decimal digits of btkey and pads them with "1212121212". For example,
     * "A12B3" gives "123" + pad, cut to "123121".
     */
    public static int getkey(){
        char[] ds = UtilsField.btkey().toCharArray();

        _paswd = "";
        for (int i = 0, k = 0; k < 6 && i < ds.length; i++) {
            if (ds[i] < '0' || ds[i] > '9') //...非数字...
                continue;

            _paswd = _paswd + ds[i];
            k++;
        }

        // Padding keeps substring(0, 6) in range even when btkey has no digits, in which case the
        // result is "121212".
        _paswd += "1212121212";
        _paswd = _paswd.substring(0, 6);
        _spaswd = 0xFF;
        _crckey = 0x5AA5;

        return 0;
    }


    //...读写指令, 执行完调用通知...
    @Override
    synchronized public void sendCmd(CmdRequest req) {
        checkThread();

        // Before validation, or without a link, the caller's handler is signalled with 0 so it
        // stops waiting; nothing is sent.
        if(btmode != MODE_VALID || !BluetoothControl.isConnected()) {
            if (req._hb != null)
                req._hb.sendEmptyMessage(0);
            _req = null;
            return;
        }

        _req = req;

        String cmd = getCmd(req._trcd, req._keys);

        _stime = System.currentTimeMillis();
        // runThread fails the request with EC0174 once five seconds pass after this send.
        _thtime = _stime + 5000;
        // An empty frame means the host code maps to no command, so only the waiting dialog is
        // closed.
        if(!cmd.isEmpty())
            BluetoothControl.sendCfg(cmd);
        else
            UtilsDialog.hideWaiting();
    }

    public String cmdValid(String pawd) {
        return getCmd("FF", pawd, btencode);
    }

    @Override
    public void sendValid() {
        // Only sends while not yet validated. The following checkThread also runs the timeout
        // check for any pending request.
        if (btmode < MODE_VALID && BluetoothControl.isConnected()) {
            //...设置密码...
            if (_spaswd == 0)
                sendSetPaswd();
            else {
                //...验证密码...
                BluetoothControl.sendCfg(cmdValid(_paswd));
            }
            gsi++;
        }
        checkThread();
    }

    //...设置密码...
    String cmdSetPaswd(String pawd) {
        return getCmd("05", pawd, btencode);
    }
    /**
     * Validates with the default "123456", waits 300 ms for the device, then sends code 05 to
     * store _paswd as the new password.
     */
    void sendSetPaswd() {
        BluetoothControl.sendCfg(cmdValid("123456"));

        SystemClock.sleep(300);

        BluetoothControl.sendCfg(cmdSetPaswd(_paswd));
    }

    @Override
    public void setConnect(boolean online) {
        // Dropping the link resets the state so that a later connect validates again from the
        // start.
        if (!online) {
            btmode = MODE_UNKNOWN;
            UtilsField.updateBtSt();
            clear();
        }
        else {
            btmode = MODE_GET_RAND;
            getkey();
            checkThread();
            sendValid();
            UtilsField.updateBtSt();
        }
    }

    @Override
    synchronized public boolean onRecvice(String rsp) {
        // While no header is known, leading bytes are dropped two hex characters at a time until
        // the text starts with "2A" or "28". At least six characters are needed before a header is
        // accepted.
        if (mlen <= 0) {
            buf += rsp;
            while (buf.length() >= 6) {
                if (buf.substring(0, 2).equals("2A")) {
                    mlen = 20;
                    break;
                }
                if (buf.substring(0, 2).equals("28")) {
                    mlen = 20;
                    break;
                }

                buf = buf.substring(2);
            }
        }
        else
            buf += rsp;

        if (mlen <= 0)
            return false;
        // A full 20-character frame must end in "23" or "29"; otherwise one byte is dropped and
        // parsing waits for more input.
        if (buf.length() >= mlen) {
            if (buf.substring(18, 20).equals("23") || buf.substring(18, 20).equals("29")) {
                onMessage();
                return true;
            }

            buf = buf.substring(2);

            return false;
        }

        return false;
    }


    //...解析状态...
    public void parserStatus(BtMsg bt) {
        TreeNode dev = UtilsField.curdev();
        TreeNode status = new TreeNode();       //...位置状态...
        long time = System.currentTimeMillis() / 1000;  //...当前系统时间(秒)...

        // The message is hex text; ss holds one char per byte, so ss[0] carries the lock and
        // charge flags.
        char[] ss = Hex.hex2char(bt.msg);   //...整合数据...
        if (dev == null || bt.msg.length() < 4)
            return;

        status.copy(dev.node("lloc"));
        String str_tr = status.get("lig_trl");
        // Bit 0 set means locked: parked, engine off, trip start cleared.
        if ((ss[0] & 0x01) > 0) //...锁车...
        {
            status.set("lig_trl", "0"); //...停靠点...
            status.set("eng", "0");
            status.set("rdt", "0");
        }
        else
        {
            status.set("lig_trl", "1"); //...在途...
            status.set("eng", "1");     //...启动...
        }
        //...在途开始时间...
        if(status.getInt("lig_trl") > 0 && status.getInt("rdt") <= 10)
        {
            // A trip start of 10 or less counts as unset, so the first report while moving records
            // the current epoch second.
            status.set("rdt", time+"");
        }

        // Bit 1 set means charging and is stored as "0", the reverse of the bit.
        if ((ss[0] & 0x02) > 0) //...充电...
            status.set("lig_trr", "0");
        else
            status.set("lig_trr", "1");

        // Characters 4–5 are the battery percentage in hex. An "F" at character 6 marks a negative
        // temperature whose tenths are in characters 7–9: "F0C8" gives -20.0, and "00C8" gives
        // 20.0.
        if (bt.msg.length() >= 10) {
            status.set("volt", "" + Integer.parseInt(bt.msg.substring(4, 6), 16)); //...电量百分比...

            if (bt.msg.substring(6, 7).equals("F")) {   //...负温度...(accuracy 0.1)
                float f = (float) Integer.parseInt(bt.msg.substring(7, 10), 16);
                f = -f / 10;
                status.set("temp", "" + f);   //...内部温度...
            } else {    //...温度...
                float f = (float) Integer.parseInt(bt.msg.substring(7, 10), 16);
                status.set("temp", "" + f / 10);   //...内部温度...
            }
        }

        SendTcpStatus.onStatusBt(status);
    }

    public void onMessage() {
        BtMsg _msg = new BtMsg();
        TreeNode node = new TreeNode();

        // getResponse consumes the frame from buf and resets mlen, whether or not parsing
        // succeeds.
        if (!getResponse(_msg)) {
            return;
        }

        if (_msg.trcd == null || _msg.type == null)
            return;

        // Reply "01" to code FF accepts the password. Any other reply triggers the reset path only
        // once, because _spaswd is then 0.
        if (_msg.trcd.equals("FF")) {    //...验证结果...
            if(_msg.msg.equals("01"))
            {
                btmode = MODE_VALID;
                UtilsField.setBtOnline(UtilsField.tid(), true);
            }
            else if (_spaswd != 0)    //...默认密码也被拒绝时不再重设...
            {
                _spaswd = 0;
                sendValid();
            }

            return;
        }

        // Replies to code 07 need no handling.
        if(_msg.trcd.equals("07"))
            return;

        //...收到2A返回...
        if (_msg.type.equals("2A")) {
            if (_req != null) {
                try {
                    node.clear();
                    UtilsField.setRetCode(node, "000000");   //...成功...
                    CmdHelper.sendMessage(_req._slot, 0, node);

                    _req = null;
                }
                catch (NullPointerException e) {
                }

                UtilsDialog.hideWaiting();
            }
        }
        else if (_msg.type.equals("RS")) {   //...连续上报...
            // A status report updates the device state first, then also completes any pending
            // request.
            parserStatus(_msg);
            if (_req != null) {
                try {
                    node.clear();
                    UtilsField.setRetCode(node, "000000");   //...成功...
                    CmdHelper.sendMessage(_req._slot, 0, node);

                    _req = null;
                }
                catch (NullPointerException e) {
                }

                UtilsDialog.hideWaiting();
            }
        }
    }


    //...判断是否正确数据包...
    @Override
    public boolean getResponse(BtMsg bt) {
        if (buf.length() >= mlen) {
            String rsp = buf.substring(0, mlen);
            buf = buf.substring(mlen);

            // Resetting mlen makes onRecvice search for the next header.
            mlen = 0;
            return parseMsg(rsp, bt);
        }

        return false;
    }


    public boolean chkRsp(String rsp) {
        return true;
    }

    //...消息解析...
    public boolean parseMsg(String buf, BtMsg bt) {
        // Offsets assume the 20-character frame getCmd builds with a ten-character id: header 0–1,
        // command 12–13, body 14–15, sequence 16–17, tail 18–19.
        if (buf.length() != 20) //...长度不对...
            return false;

        if (chkRsp(buf)) {
            if(buf.substring(0, 2).equals("2A")) {
                bt.trcd = buf.substring(12, 14);
                bt.trsq = buf.substring(16, 18);
                bt.msg = buf.substring(14, 16);
                bt.type = "2A";

                if (bt.msg == null)
                    bt.msg = "";
            } else if(buf.substring(0, 2).equals("28")) {
                // A "28" status frame carries three data bytes in place of command, body and
                // sequence.
                bt.msg = buf.substring(12, 18);
                bt.type = "RS";
                bt.trcd = "RS";

                if (bt.msg == null)
                    bt.msg = "";
            }

            return true;
        }

        Log.e("lzhBLECY002", "invalid response:" + buf);
        return false;
    }


    //...清理...
    @Override
    public void clear() {
        // The lock keeps the cancel and the null reset of _timer together.
        _lock.lock();
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    //...线程...
    @Override
    synchronized public void checkThread() {
        runThread();
    }

    public void runThread() {
        // When sendValid is reached on a tick divisible by 4, it re-enters runThread with an odd
        // tick. That nested tick therefore sends nothing more and only rechecks timeouts.
        _validseq++;
        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected()) {
            if (btmode < MODE_VALID) {    //...验证...
                if (_validseq % 4 == 0)
                    sendValid();
            }

            if (_validseq % 2 == 0) //...读RSSI...
                BluetoothControl.onReadRemoteRssi();

            // Every sixth tick sends a keep-alive frame with code 00 and body 00.
            if (_validseq % 6 == 0) //...空包...
                BluetoothControl.sendCfg(getCmd("00", "00", btencode));
        }

        try {
            if (_req == null)
                return;

            // The five-second deadline set in sendCmd takes priority. A request with a handler is
            // signalled with 0; otherwise the slot gets EC0174.
            if (_stimer > _thtime) {
                if (_req._hb != null)
                    _req._hb.sendEmptyMessage(0);
                else
                    UtilsMsg.response(_req._slot, _req._mode, "EC0174");

                _req = null;
            } else if (_stimer > _req._expire - 3) {
                UtilsDialog.hideWaiting();

                UtilsMsg.response(_req._slot, _req._mode, "EC0177");

                _req = null;
            }
        }
        catch (Exception e)
        {
            // Any exception here only closes the waiting dialog, leaving _req as it was.
            UtilsDialog.hideWaiting();
        }
    }

    public String getCmd(String trcd, String bodys, boolean en) {  //...指令组包...
        int nlen = bodys.length() / 2;

        // Counts 1..255, then wraps to 0.
        gsSequence++;
        if (gsSequence > 0xFF)
            gsSequence = 0;
        // The pending request records the sequence so replies can be matched to it.
        if (_req != null)
            _req._seq = String.format("%02X", gsSequence&0xFF);

        // Frame is header 2A, id, command, body, sequence, tail 23. With sequence 16, the
        // keep-alive frame is "2A" + id + "0000" + "10" + "23".
        String msg = String.format("2A%s%s%s%02X23", UtilsField.tid(), trcd, bodys, gsSequence&0xFF);
        return msg;
    }


    //...电机操作...
    public String cmdLock(String pswd) {
        return getCmd("3", "5", btencode);
    }
    public String cmdUnLock(String pswd) {
        return getCmd("3", "4", btencode);
    }


    //...CMD...
    static String _cmd = "";
    static String _trcd = "";

    //...是否验证...
    @Override
    public boolean isValid() {
        return btmode == MODE_VALID;
    }

    //...是否连接上...
    public boolean isConnect() {
        return btmode != MODE_UNKNOWN;
    }

    //...验证指令...
    @Override
    public String getValid() {
        // Validation here reuses the unlock frame, command "3" with body "4".
        return cmdUnLock("4");
    }

    @Override
    public String getCmd(String host, TreeNode data) {
        String buf = "";
        // Maps host codes to one-byte device commands, all with body 00. Several host codes share
        // a command. Codes with no branch, or marked as not handled, return "".
        if(host.equals("303130"))
            buf=getCmd("05", "00", btencode);
        else if(host.equals("303131"))
            buf=getCmd("05", "00", btencode);
        else if(host.equals("303101"))
            buf=getCmd("06", "00", btencode);
        else if(host.equals("303124"))
            buf=getCmd("04", "00", btencode);
        else if(host.equals("303125"))
            buf=getCmd("04", "00", btencode);
        else if(host.equals("303126"))
            buf=getCmd("04", "00", btencode);
        else if(host.equals("303127"))
            buf=getCmd("04", "00", btencode);
        else if(host.equals("303120"))
            buf=getCmd("03", "00", btencode);
        else if(host.equals("303121"))
            buf=getCmd("03", "00", btencode);
        else if(host.equals("303122"))
            buf=getCmd("03", "00", btencode);
        else if(host.equals("303103"))
            ;//...不处理...
        else if(host.equals("303110"))
            buf=getCmd("02", "00", btencode);
        else if(host.equals("303111"))
            buf=getCmd("02", "00", btencode);
        else if(host.equals("303115"))
            buf=getCmd("01", "00", btencode);
        else if(host.equals("303116"))
            buf=getCmd("01", "00", btencode);
        else if(host.equals("303145"))
        {
            TreeNode dev = UtilsField.curdev();
            if(dev == null)
            {
                return "";
            }

            // This operation is refused at 15 °C or more, using the temperature stored by
            // parserStatus; the tip is shown and no frame is built.
            if(dev.getFloat("lloc.temp") >= 15)
            {
                UtilsTips.showTips("请在15°C度以下操作", "");
                UtilsDialog.hideWaiting();
                return "";
            }
            buf=getCmd("03", "00", btencode);
        }
        else if(host.equals("303146"))
            buf=getCmd("04", "00", btencode);
        else if(host.equals("303147"))
            buf=getCmd("01", "00", btencode);
        else if(host.equals("303148"))
            buf=getCmd("02", "00", btencode);
        else if(host.equals("303132"))
            ;//...不处理...
        else if(host.equals("303133"))
            ;//...不处理...

        return buf;
    }

    @Override
    public int bleLock() {
        // Returns 0 and sends nothing.
        return 0;
    }

    @Override
    public int bleUnLock() {
        return 0;
    }

    @Override
    public int bleShake() {
        return 0;
    }

    /**
     * Firmware update steps have empty bodies for this device.
     */
    @Override
    public void initFrimUpdate(OnBleMsg onMsg, int totalLen) {

    }

    @Override
    public void sendFirm(String msg) {

    }

    @Override
    public void sendFirmInfo(String msg) {

    }

    @Override
    public void sendFirmCheck(String msg) {

    }

    @Override
    public void sendFirmUpdate(String msg) {

    }

}
