/*
 * Implements a Bluetooth command protocol for one kind of device. Commands are built as hex frames
 * of "CD", a type byte, a payload and a one-byte additive checksum. A validation handshake moves
 * the static btmode from unknown to MODE_GET_RAND on connect, to MODE_SET_RAND on a "1F" reply,
 * and to MODE_VALID on a successful "0A" reply. sendCmd accepts one pending request in _req;
 * onMessage completes it from a matching reply, or runThread completes it on timeout, and both
 * feed device status to SendTcpStatus through parserStatus.
 */
package com.mivenex.ble;

import android.os.SystemClock;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleZD01 extends IBleCmd {
    private Lock _lock = new ReentrantLock();
    private Timer _timer = null;
    private long _stimer;
    /**
     * Counts runThread calls; every fourth call resends validation while the device is connected
     * but not yet valid.
     */
    private int _validseq = 0;
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;
    static int gsSequence =0;
    /**
     * Shared by all instances. The numeric order of the MODE_ constants matters because sendValid
     * and runThread test btmode with "<".
     */
    static int btmode = MODE_UNKNOWN;
    static int _crckey = 0;
    /**
     * 0 means sendValid must first set the password through sendSetPaswd; nonzero means it sends
     * the validation frame directly. getkey sets it to 0xFF, a "0B" reply sets it to 1, and a "1F"
     * reply or a failed "0A" reply resets it to 0.
     */
    static int _spaswd = 0;
    static String _paswd = "";
    public static boolean btencode = true;
    static String btfirm = "";
    static String enbtfirm = "";
    static String btrand = "";
    static String enbtrand = "";
    static String btrandkey = "";
    static int gsi =0;
    final String gsFill = "00000000000000000000000000000000";
    static String _cmd = "";
    static String _trcd = "";
    long _stime;
    /**
     * Absolute deadline, 3000 ms after sendCmd; once passed, runThread completes the pending
     * request.
     */
    long _thtime = 0;
    /**
     * At most one request is pending; each accepted sendCmd replaces it, and getCmd copies each
     * frame payload into its _bleparm.
     */
    CmdRequest _req = null;
    String buf = "";                //接收到的消息
    int mlen = 0;                   //接收消息的期望长度

    public BleZD01() {

    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021, most significant bit first, using only the low 8 bits
     * of each char. Example: buf {0x80} with crc_init 0 gives 0x9188.
     */
    public int do_crc_16(char[] buf, int crc_init)
    {
        int crc_src = crc_init;
        int crc_polynomial = 0x1021;

        for(int index = 0; index < buf.length; index++)
        {
            char c = buf[index];
            int V = (c << 8) & 0xffff;
            for (int temp = 0; temp < 8; temp++)
            {
                // The XOR of the two shorts is negative exactly when bit 15 differs between the
                // CRC and the data, which is when the polynomial is applied.
                if((((short) crc_src) ^ ((short)V)) < 0)
                    crc_src = (crc_src << 1) ^  crc_polynomial;
                else
                    crc_src = crc_src << 1;
                // Masks both values back to 16 bits, because int shifts would otherwise keep
                // growing.
                crc_src = crc_src & 0xffff;
                V = (V << 1) & 0xffff;
            }
        }
        return (crc_src & 0xffff);
    }

    /**
     * Builds the session password from the digits of UtilsField.btkey(), stores its hex form via
     * Hex.printHexString in _paswd, and marks _spaswd nonzero so sendValid skips setting the
     * password. Always returns 0.
     */
    public static int getkey() {
        String key = UtilsField.btkey();
        char[] kk = key.toCharArray();
        int i, k = 0;
        String skey = "";

        //取前6位数字
        _paswd = "";
        // Non-digit characters are skipped; the loop stops after six digits or at the end of the
        // key.
        for (i = 0; k < 6 && i < kk.length; i++) {
            if (kk[i] >= '0' && kk[i] <= '9') {
                skey += kk[i];
                k++;
            }
        }

        //不足6位，加入固定密码
        skey += "121212";
        // Padding then truncating always leaves six characters. Example: key "x9y" gives
        // "9121212", which is cut to "912121"; a key with no digits gives "121212".
        skey = skey.substring(0, 6);

        _paswd = Hex.printHexString(skey.getBytes());
        _spaswd = 0xFF;
        _crckey = 0x5AA5;
        return 0;
    }

    @Override
    public boolean isValid() {
        return (btmode == MODE_VALID);
    }

    /**
     * True from connect onward, even before validation completes.
     */
    public boolean isConnect() {
        return (btmode != MODE_UNKNOWN);
    }

    @Override
    public int bleLock() {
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

    @Override
    public String getValid() {
        // Validation-query frame of type "01" with payload "c2".
        return getCmd("01", "c2", btencode);
    }

    @Override
    public String getCmd(String trcd, TreeNode root) {
        String ret = "";
        // Each supported code yields a "0d" frame whose one-byte payload is recorded in
        // _req._bleparm, so _req must already be set, as sendCmd does. Codes without a frame
        // return "", which sendCmd treats as immediate completion.
        if (trcd.equals("303130")) {     //开关锁
            ret = getCmd("0d", "C3", btencode);
            _req._seq = "0d";
        } else if (trcd.equals("303131")) {     //开关车门
            ret = getCmd("0d", "C3", btencode);
            _req._seq = "0d";
        } else if (trcd.equals("303101")) {     //远程启动
            ret = getCmd("0d", "C4", btencode);
            _req._seq = "0d";
        } else if (trcd.equals("303124")) {     //开关蓝灯
            ret = getCmd("0d", "C6", btencode);
            _req._seq = "0d";
        } else if (trcd.equals("303125")) {     //开关黄灯
            ret = getCmd("0d", "C6", btencode);
            _req._seq = "0d";
        } else if (trcd.equals("303126")) {     //开关小灯
            ret = getCmd("0d", "C6", btencode);
            _req._seq = "0d";
        } else if (trcd.equals("303127")) {     //开关大灯
            ret = getCmd("0d", "C6", btencode);
            _req._seq = "0d";
        } else if (trcd.equals("303120")) {     //开关碰撞报警
            ret = getCmd("0d", "C5", btencode);
        } else if (trcd.equals("303121")) {     //开寻车报警
            ret = getCmd("0d", "C5", btencode);
        } else if (trcd.equals("303122")) {     //开关震动报警
            ret = getCmd("0d", "C5", btencode);
        } else if (trcd.equals("303103")) {     //震动锁车
        } else if (trcd.equals("303110")) {     //设防
            ret = getCmd("0d", "C1", btencode);
            _req._seq = "0d";
        } else if (trcd.equals("303111")) {     //撤防
            ret = getCmd("0d", "C1", btencode);
            _req._seq = "0d";
        } else if (trcd.equals("303115")) {     //设置临时点火
            ret = getCmd("0d", "C2", btencode);
            _req._seq = "0d";
        } else if (trcd.equals("303116")) {     //关闭临时点火
            ret = getCmd("0d", "C2", btencode);
            _req._seq = "0d";
        }
        if (ret.isEmpty()) {
        }
        return ret;
    }

    @Override
    public void initFrimUpdate(OnBleMsg onBleMsg, int mCount) {
    }

    @Override
    public void sendFirmInfo(String address) {
    }

    @Override
    public void sendFirmCheck(String pos) {
    }

    @Override
    public void sendFirmUpdate(String pos) {
    }

    @Override
    public void sendFirm(String data) {
    }

    @Override
    public synchronized void sendCmd(CmdRequest req) {
        String ret;
        checkThread();
        // Commands are accepted only after validation and while the link is up; otherwise the
        // caller's handler is signalled at once and the request is dropped.
        if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
            _req = req;
            ret = getCmd(req._trcd, req._keys);
            if (ret.isEmpty()) {
                if (req._hb != null) req._hb.sendEmptyMessage(0);
                _req = null;
                return;
            }
            _stime = System.currentTimeMillis();
            // The timeout is fixed at 3 s, independent of the request's own _expire, which
            // runThread also checks.
            _thtime = _stime + 3000;
            ControllerHelper.addLoadingText("lang.tips.command");
            ControllerHelper.addLoadingText("lang.tips.conn_tcp");
            ControllerHelper.addLoadingText("lang.tips.request");
            ControllerHelper.addLoadingText("lang.tips.wait_srv");
            BluetoothControl.sendCfg(ret);
            ControllerHelper.addLoadingText("lang.tips.response");
        } else {
            if (req._hb != null) req._hb.sendEmptyMessage(0);
            _req = null;
        }
    }

    public String cmdValid(String msg) {
        String ret = getCmd("0A", msg, btencode);
        return ret;
    }

    /*
     * 发送验证命令
     */
    @Override
    public void sendValid() {
        if (btmode < MODE_VALID) {
            if (BluetoothControl.connState() == 2) {
                if (_spaswd == 0) {
                    sendSetPaswd();
                } else {
                    BluetoothControl.sendCfg(cmdValid("01" + _paswd));
                }
                gsi++;
            }
        }
        // runThread can call sendValid again, but that nested call increments _validseq off a
        // multiple of 4, so the recursion stops after one level.
        checkThread();
    }

    String cmdSetPaswd(String paswd) {
        String hexp = "303030303030";
        paswd  =  hexp + paswd;
        return getCmd("0B", paswd, btencode);
    }

    /**
     * Sends a literal frame, then validation with a fixed default payload, then the new password,
     * pausing 100 ms between writes. This blocks the caller for about 200 ms.
     */
    void sendSetPaswd() {
        String ret;
        ret = cmdValid("01" + "303030303030");
        BluetoothControl.sendCfg("CD0A0130303030303000");
        SystemClock.sleep(100);
        BluetoothControl.sendCfg(ret);
        SystemClock.sleep(100);
        ret = cmdSetPaswd(_paswd);
        BluetoothControl.sendCfg(ret);
    }


    /**
     * A disconnect resets the mode and cancels the timer. A connect restarts the handshake at
     * MODE_GET_RAND after reloading the password with getkey.
     */
    @Override
    public void setConnect(boolean isConnect) {
        if (!isConnect) {
            btmode = MODE_UNKNOWN;
            UtilsField.updateBtSt();
            clear();
        } else {
            btmode = MODE_GET_RAND;
            getkey();
            checkThread();
            sendValid();
            UtilsField.updateBtSt();
        }
    }

    //检查缓存和接收数据并处理
    @Override
    public synchronized boolean onRecvice(String s) {
        // The whole string is taken as one message; an empty string returns false.
        buf = s;
        mlen = s.length();

        if (mlen > 0) {
            if (buf.length() >= mlen) {
                onMessage();
                return true;
            }
        }
        return false;
    }

    //处理蓝牙上传的状态信息
    //type，返回的报文类型
    public void parserStatus(BtMsg msg) {
        // Starts from a copy of the current device's "lloc" node, updates it from the message, and
        // reports it. With msg null it falls back to the pending request. Example: a request sent
        // with payload "C1" and _seq "0d" that times out sets lockst and vcl_ant to "1".
        TreeNode tree = UtilsField.curdev();
        String dat;
        String type;
        TreeNode status = new TreeNode();

        if (tree == null) return;

        status.copy(tree.node("lloc"));

        if (msg != null) {
            Hex.hex2char(msg.msg);
            // At least one payload byte (two hex chars) is required; only that first byte decides
            // the status.
            if (msg.msg.length() < 2) return;

            dat = msg.msg.substring(0, 2);
            type = msg.type;
        } else if (_req != null) {
            dat = _req._bleparm;
            type = _req._seq;
        } else {
            return;
        }

        if ("0D".equalsIgnoreCase(type)) {        //报警设防撤防开关车锁
            if (dat.equals("C1")) {         //开关车锁
                status.set("lockst", "1");
                status.set("vcl_ant", "1");
            } else if (dat.equals("C2")) {
                status.set("lockst", "0");
                status.set("vcl_ant", "0");
            }
        } else if ("A1".equalsIgnoreCase(type)) {     //发动机状态
            if (dat.equals("00")) {             //发动机启动,ACC给高
                status.set("acc", "1");
                status.set("eng", "1");
            } else if (dat.equals("01")) {      //发动机关闭,ACC给低
                status.set("acc", "0");
                status.set("eng", "0");
            }
        }

        //处理状态信息相关
        SendTcpStatus.onStatusBt(status);
    }

    //处理来自蓝牙设备的上传状态和执行结果
    public void onMessage() {
        // Dispatches on the reply type. A "0A" reply counts as success only when its payload is
        // exactly one 2-byte value starting "00"; any other "0A" reply restarts password setup.
        BtMsg rsp = new BtMsg();
        TreeNode ret = new TreeNode();

        //检查是否符合格式要求并解析结构
        if (!getResponse(rsp)) return;
        if(rsp.trcd == null || rsp.type == null) return;

        if (rsp.type.equals("1F")) {          //设备未经验证
            btmode =  MODE_SET_RAND;
            _spaswd = 0;
        } else if (rsp.type.equals("0A")) {   //返回验证信息
            if (rsp.msg.length() == 4 && rsp.msg.substring(0, 2).equals("00")) {
                btmode = MODE_VALID;
                UtilsField.setBtOnline(UtilsField.tid(), true);
            } else {
                _spaswd = 0;
                sendValid();
            }
        } else if (rsp.type.equals("0B")) {   //返回设置密码信息
            _spaswd = 1;
            sendValid();
        } else if (rsp.type.equals("A1")) {   //ACC状态
            parserStatus(rsp);
        } else if (rsp.type.equals("0D")) { //报警设防撤防开关车锁
            if (_req != null) {
                try {
                    // The result sits in the second payload byte. "00" reports "000000" to the
                    // request's slot; anything else reports "EC0101".
                    if (rsp.msg.length() == 4 && rsp.msg.substring(2, 4).equals("00")) {
                        ret.clear();
                        UtilsField.setRetCode(ret, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, ret);
                        _req = null;
                    } else {
                        ret.clear();
                        UtilsField.setRetCode(ret, "EC0101");
                        CmdHelper.sendMessage(_req._slot, 0, ret);
                        _req = null;
                    }
                } catch (NullPointerException e ) {;}

                UtilsDialog.hideWaiting();
            }
            parserStatus(rsp);
        } else if (_req != null) {
            try {
                // Other types complete the pending request only when the type equals its _seq.
                if (_req._seq.equals(rsp.type)) {
                    ret.clear();
                    UtilsField.setRetCode(ret, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, ret);
                    parserStatus(rsp);
                    _req = null;
                }
            } catch (NullPointerException e ) {;}

            UtilsDialog.hideWaiting();
        }
    }

    @Override
    public boolean getResponse(BtMsg rsp) {
        String tmp;

        //检查字符串长度是否满足要求
        if (buf.length() >= mlen) {
            tmp = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
        } else {
            return false;
        }

        return parseMsg(tmp, rsp);
    }

    /*
     * 解析字符串,本函数中只进行基本解析，验证应答内容正确性配合后续处理
     */
    public boolean parseMsg(String msg, BtMsg rsp) {
        int mlen;

        mlen = msg.length();
        if (mlen < 8) return false;

        if (!chkRsp(msg)) {
            Log.e("BLEZD001", "invalid response:" + msg);
            return false;
        }

        rsp.type = msg.substring(2, 4);
        rsp.msg = msg.substring(4, mlen - 2);
        rsp.trcd = rsp.type;

        if (rsp.msg == null) rsp.msg = "";

        return true;
    }

    public boolean chkRsp(String msg) {
        return true;
    }

    /**
     * The aes flag does not change the frame. The checksum is the sum of all decoded bytes, header
     * included, mod 256, written as two uppercase hex digits. Example: getCmd("0d", "C1", ...)
     * sums 0xCD + 0x0D + 0xC1 = 411; 411 % 256 = 0x9B, giving "CD0DC19B".
     */
    public String getCmd(String trcd, String msg, boolean aes) {
        String ret;
        int len;

        //检查长度
        len = msg.length();
        len = len / 2;									//实际数据长度

        ret = "";
        gsSequence++;
        // Keeps gsSequence in the range 0..255.
        if (gsSequence > 255) gsSequence = 0;

        if (_req != null) _req._bleparm = msg;

        //固定消息头部"CD"，末尾为字节累加和校验
        ret = String.format("CD%s%s", trcd, msg);
        int cs=0;
        for(char bt : Hex.hex2char(ret)){
            cs += bt;
        }
        cs = cs % 256;
        ret = String.format("%s%02X", ret, cs);
        return ret;
    }

    @Override
    public synchronized void checkThread() {
        runThread();
    }

    /**
     * Periodic sweep: resends validation on every fourth call. It completes a pending request as
     * success ("000000") once it passes _thtime or _req._expire - 3, then applies
     * parserStatus(null). Exceptions only close the waiting dialog.
     */
    public void runThread() {
        TreeNode root = new TreeNode();
        _validseq ++;
        _stimer =  System.currentTimeMillis();

        if (BluetoothControl.isConnected() && btmode < MODE_VALID
                && (_validseq % 4) == 0) {
            sendValid();
        }
        try {
            if (_req != null) {
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();
                    root.clear();
                    UtilsField.setRetCode(root, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, root);
                    parserStatus(null);
                    _req = null;
                } else if (_stimer > _req._expire - 3) {
                    UtilsDialog.hideWaiting();
                    root.clear();
                    UtilsField.setRetCode(root, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, root);
                    parserStatus(null);
                    _req = null;
                }
            }
        } catch(Exception e) {
            UtilsDialog.hideWaiting();
        }
    }

    @Override
    public void clear() {
        // The lock serialises timer cancellation with other callers of clear.
        _lock.lock();

        if (_timer != null) {  //关闭线程
            _timer.cancel();
            _timer = null;
        }

        _lock.unlock();
    }
}
