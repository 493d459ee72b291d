/*
 * Implements a Bluetooth command channel for a vehicle-control device. It frames hex-string
 * commands with a seeded CRC-16 and a byte sum, reassembles replies from a text stream, and turns
 * them into status trees and return codes. After setConnect(true), a validation handshake driven
 * by btmode and _spaswd must reach MODE_VALID before sendCmd transmits anything. sendCmd stores
 * the pending request in _req along with the reply type it expects. onRecvice buffers incoming
 * text and onMessage dispatches each complete frame, while runThread, run on every checkThread,
 * retries validation, polls RSSI and times out the pending request. Most protocol state is static,
 * so all instances share it.
 */
package com.mivenex.ble;

import android.os.SystemClock;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleTD05 extends IBleCmd {

    /**
     * The handshake moves from UNKNOWN to GET_RAND on connect, to SET_RAND when the device answers
     * type 1F, and to VALID when it answers type 30; sendValid only acts in the two middle states.
     */
    final static int  MODE_UNKNOWN = 0;
    final static int  MODE_GET_RAND = 1;
    final static int  MODE_SET_RAND = 2;
    final static int  MODE_VALID = 3;
    final String gsFill = "00000000000000000000000000000000";
    /**
     * Send time of the current request and its reply deadline two seconds later; runThread
     * compares each tick time against _thtime.
     */
    long _stime;
    long _thtime;
    /**
     * Receive buffer of hex text and the expected frame length in hex characters; mlen 0 means the
     * header of the next frame has not been read yet.
     */
    String  buf ="";
    int mlen = 0;
    private Lock _lock = new ReentrantLock();
    private Timer _timer;
    private long _stimer;
    static int btmode = 0;
    /**
     * gsi counts validation attempts; gsSequence advances on every framing call and wraps from
     * 0xFF back to 0.
     */
    static int gsi = 0;
    static int gsSequence = 0;

    static  String  btrand = "";
    static  String  enbtrand = "";
    static  String  btrandkey = "";
    static  String  btfirm = "";
    static  String  enbtfirm = "";
    static  String  _cmd = "";
    static  String  _paswd = "";
    static  String  _trcd = "";
    CmdRequest _req;
    private int _validseq = 0;
    public static  boolean btencode = true;
    /**
     * When _spaswd is 0, the device has asked for a key to be set (reply 1F), so sendValid sends
     * the set-password sequence; any other value sends the validation frame with _paswd. _crckey
     * seeds the CRC.
     */
    static int _spaswd;
    static  int _crckey;

    /**
     * Bitwise CRC-16 with polynomial 0x1021, most significant bit first, over byte values held in
     * chars. Each byte is shifted into the high half, so the sign test on the 16-bit XOR compares
     * the CRC's top bit with the current data bit; only the low 16 bits survive each step.
     */
    public  int do_crc_16(char[] data, int crcInit){
        int crc = crcInit;

        for (int element : data) {
            int b = element  << 8 & 0xFFFF;

            for( int ii = 0; ii < 8; ii++) {
                if (((short)crc ^ (short)b) < 0) {
                    crc = ((crc << 1) ^ 0x1021) & 0xFFFF;
                }
                else {
                    crc = (crc << 1) & 0xFFFF;
                }
                b = (b << 1) & 0xFFFF;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * Builds _paswd from the first six decimal digits of the stored Bluetooth key, padding short
     * keys with "121212" before cutting to six; e.g. key "A1B2C3" gives "123", then "123121",
     * which is then hex-encoded. Also sets _spaswd non-zero so the next validation uses this key
     * directly, and sets the CRC seed.
     */
    public static int getkey() {
        char[] key =  UtilsField.btkey().toCharArray();
        int  cnt = 0;
        _paswd = "";

        for (int i = 0; (cnt < 6) && (i < key.length); i++) {
            if (key[i] >= '0' && key[i] <= '9') {
                _paswd += key[i];
                cnt++;
            }
        }
        _paswd += "121212";
        _paswd = _paswd.substring(0, 6);
        _paswd = Hex.printHexString(_paswd.getBytes());
        _spaswd = 0xFF;
        _crckey = 0x5AA5;
        return 0;
    }

    @Override
    public synchronized void sendCmd(CmdRequest req)
    {
        checkThread();
        // Without a validated link the request fails at once: _hb, if present, gets empty message
        // 0 and nothing is sent.
        if (btmode !=  MODE_VALID || !BluetoothControl.isConnected()) {
            if (req._hb != null) {
                req._hb.sendEmptyMessage(0);
            }
            _req = null;
            return;
        }
        // _req must be set before getCmd, because getCmd writes the expected reply type into
        // _req._seq, which onMessage matches replies against.
        _req = req;
        String cmd = getCmd(req._trcd, req._keys);
        _stime = System.currentTimeMillis();
        _thtime = _stime + 2000;
        ControllerHelper.addLoadingText("lang.tips.command");
        ControllerHelper.addLoadingText("lang.tips.conn_tcp");
        ControllerHelper.addLoadingText("lang.tips.request");
        ControllerHelper.addLoadingText("lang.tips.wait_srv");
        BluetoothControl.sendCfg(cmd);
        ControllerHelper.addLoadingText("lang.tips.response");
    }

    public String cmdValid(String pswd) {
        String s =  getCmd("30", pswd, btencode);
        return s;
    }

    @Override
    public void sendValid() {
        // Only acts during the handshake (GET_RAND or SET_RAND). runThread can call sendValid
        // again, but each tick first advances _validseq, so the nested tick is not a multiple of
        // four and the recursion stops.
        if ((btmode < MODE_VALID) && (btmode != MODE_UNKNOWN)) {
            if (_spaswd == 0) {
                sendSetPaswd();
            } else {
                String c = cmdValid(_paswd);
                BluetoothControl.sendCfg(c);
            }
            gsi++;
        }
        checkThread();
    }

    String cmdSetPaswd(String paswd) {
        String s = getCmd("31", paswd, btencode);
        return s;
    }

    /**
     * Validates with a fixed default key, waits 100 ms, then sets _paswd as the new key. The
     * device's type 31 reply makes onMessage set _spaswd to 1 and validate again with _paswd.
     */
    void sendSetPaswd() {
        String v = cmdValid("313233343536");
        BluetoothControl.sendCfg(v);
        SystemClock.sleep(100);
        String c = cmdSetPaswd(_paswd);
        BluetoothControl.sendCfg(c);
    }

    @Override
    public void setConnect(boolean v)
    {
        // Dropping the handshake state makes isValid and isConnect report false and makes sendCmd
        // refuse requests.
        if (!v) {
            btmode =  MODE_UNKNOWN;
            UtilsField.updateBtSt();
            clear();
            return;
        }
        btmode =  MODE_GET_RAND;
        // getkey must run before sendValid so that _paswd, _spaswd and the CRC seed are ready for
        // the first validation frame.
        getkey();
        checkThread();
        sendValid();
        UtilsField.updateBtSt();
    }

    @Override
    public synchronized boolean onRecvice(String s) {
        // While a frame length is known, text is only appended. Otherwise buf is resynced by
        // dropping one byte (two hex characters) at a time until it starts with FF55 or has fewer
        // than six characters. The third byte then gives mlen as bytes times two plus eight
        // characters, e.g. length 07 gives 22.
        if (mlen > 0) {
            buf += s;
        } else {
            buf += s;
            while (true) {
                if (buf.length() >= 6 && !(buf.substring(0, 2).equals("FF") && buf.substring(2, 4).equals("55")))
                    buf =  buf.substring(2);
                else
                    break;
            }
            if (buf.length() >= 6)
                mlen = Integer.parseInt(buf.substring(4, 6), 16)*2 + 8;
        }

        // Returns true only when a complete frame was dispatched. One frame is handled per call;
        // extra text stays in buf with mlen reset to 0 so the next call resyncs.
        if (mlen > 0) {
            if (buf.length() >= mlen) {
                onMessage();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Parses an 8F status report of at least six bytes: bytes one to four become st, byte five
     * minus 5 becomes temp (0x0A gives 5), and byte six becomes volt. Fields start from a copy of
     * the current device's lloc node.
     */
    public void parserStatusSt(IBleCmd.BtMsg bmsg) {
        TreeNode dvc = UtilsField.curdev();
        TreeNode bst = new TreeNode();
        if ((dvc == null) || (bmsg.msg.length() < 12))
            return;
        bst.copy(dvc.node("lloc"));
        bst.set("st",  bmsg.msg.substring(0, 8));
        bst.set("sdt", "" + System.currentTimeMillis());
        int temp = Integer.parseInt(bmsg.msg.substring(8, 10), 16) - 5;
        bst.set("temp", "" + temp);
        int volt = Integer.parseInt(bmsg.msg.substring(10, 12), 16);
        bst.set("volt", "" + volt);
        bst.erase("vst");
        UtilsField.parseStatus(bst);
        SendTcpStatus.onStatusBt(bst);
    }

    /**
     * Turns a reply to the pending request into status fields and a return code, "000000" on
     * success. A six-character message gives state in its first byte (00 means locked for type 02,
     * off for 06, closed for 10). In a ten-character message, a non-zero result byte returns
     * "TE20" plus the error byte, e.g. "TE2005", without publishing status.
     */
    public String parserStatus(IBleCmd.BtMsg bmsg) {
        String code = "000000";
        TreeNode dvc = UtilsField.curdev();
        TreeNode bst = new TreeNode();
        if ((dvc != null) && (bmsg.msg.length() >= 4)) {
            bst.copy(dvc.node("lloc"));

            if (bmsg.type.equals("02")) {
                if (bmsg.msg.length() == 6) {
                    //check lock
                    if (bmsg.msg.substring(0, 2).equals("00")) {
                        bst.set("lockst", "1");
                        bst.set("vcl_ant", "1");
                    }
                    else {
                        bst.set("lockst", "0");
                        bst.set("vcl_ant", "0");
                    }
                    MediaUtil.onCommand(_req._trcd);
                } else if (bmsg.msg.length() == 10) {
                    String res = bmsg.msg.substring(6, 8);
                    String err = bmsg.msg.substring(8, 10);

                    if (!res.equals("00")) {
                        code = "TE20" + err;
                        MediaUtil.onError(code);
                        return code;
                    }
                    else
                        MediaUtil.onCommand(_req._trcd);
                }
            } else if (bmsg.type.equals("06")) {
                if (bmsg.msg.length() == 6) {
                    //check open
                    if (bmsg.msg.substring(0, 2).equals("00")) {
                        bst.set("acc", "0");
                        bst.set("eng", "0");
                    }
                    else {
                        bst.set("acc", "1");
                        bst.set("eng", "1");
                    }
                    MediaUtil.onCommand(_req._trcd);
                } else if (bmsg.msg.length() == 10) {
                    String res = bmsg.msg.substring(6, 8);
                    String err = bmsg.msg.substring(8, 10);
                    if (!res.equals("00")) {
                        code = "TE20" + err;
                        MediaUtil.onError(code);
                        return code;
                    }
                    else
                        MediaUtil.onCommand(_req._trcd);
                }
            } else if (bmsg.type.equals("10")) {
                if (bmsg.msg.length() == 6) {
                    //check open
                    if (bmsg.msg.substring(0, 2).equals("00"))
                        bst.set("trunk", "0");
                    else
                        bst.set("trunk", "1");

                    MediaUtil.onCommand(_req._trcd);
                } else if (bmsg.msg.length() == 10) {
                    String res = bmsg.msg.substring(6, 8);
                    String err = bmsg.msg.substring(8, 10);
                    if (!res.equals("00")) {
                        code = "TE20" + err;
                        MediaUtil.onError(code);
                        return code;
                    }
                    else
                        MediaUtil.onCommand(_req._trcd);
                }
            } else if (bmsg.type.equals("11")) {
                if (bmsg.msg.length() == 6) {
                    MediaUtil.onCommand(_req._trcd);
                } else if (bmsg.msg.length() == 10) {
                    String res = bmsg.msg.substring(6, 8);
                    String err = bmsg.msg.substring(8, 10);
                    if (!res.equals("00")) {
                        code = "TE20" + err;
                        MediaUtil.onError(code);
                        return code;
                    }
                    else
                        MediaUtil.onCommand(_req._trcd);
                }
            }

            // Also runs when no field was set, as for type 11, so only the copied location is
            // sent.
            SendTcpStatus.onStatusBt(bst);
        }
        return code;
    }

    /**
     * Dispatches a frame by its type byte: 1F, 30 and 31 drive the handshake and 8F is a status
     * report. Any other type completes the pending request only if it equals _req._seq.
     */
    public void onMessage() {
        IBleCmd.BtMsg bmsg = new IBleCmd.BtMsg();
        if (!getResponse(bmsg))
            return;
        String code;
        if ((bmsg.trcd == null)|| (bmsg.type == null))
            return;

        if (bmsg.type.equals("1F"))  {
            _spaswd = 0;
            btmode = MODE_SET_RAND;
        } else if (bmsg.type.equals("30")) {
            btmode =  MODE_VALID;
            UtilsField.setBtOnline(UtilsField.tid(), true);
        } else if (bmsg.type.equals("31"))  {
            _spaswd = 1;
            sendValid();
        } else if (bmsg.type.equals("8F")) {
            parserStatusSt(bmsg);
        } else {
            if (_req != null) {
                try {
                    if (_req._seq.equals( bmsg.type)) {
                        code = parserStatus(bmsg);
                        TreeNode param = new TreeNode();
                        UtilsField.setRetCode(param, code);
                        // Delivers the code to the request's slot and clears _req so runThread no
                        // longer times it out.
                        CmdHelper.sendMessage(_req._slot, 0, param);
                        _req = null;
                    }
                } catch (NullPointerException ex) {

                }
                // Hides the waiting dialog for any reply while a request is pending, matched or
                // not.
                UtilsDialog.hideWaiting();
            }
        }
    }

    @Override
    public boolean getResponse(IBleCmd.BtMsg bmsg)
    {
        String cmd;
        // Cuts exactly mlen characters off the front of buf as one frame and resets mlen so the
        // next onRecvice reads a fresh header.
        if (buf.length() >= mlen) {
            cmd = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(cmd, bmsg);
        } else
            return false;
    }

    /**
     * Frames shorter than eight bytes are rejected. The type is the byte after the length, and the
     * message is everything after it except the last two bytes.
     */
    public boolean parseMsg(String rsp, IBleCmd.BtMsg bmsg)
    {
        if (rsp.length() < 16)
            return false;
        if (chkRsp(rsp)) {
            bmsg.type = rsp.substring(6,8);
            bmsg.msg = rsp.substring(8, rsp.length() - 4);
            bmsg.trcd  = bmsg.type;
            return true;
        } else {
            Log.e("lzhBLECY002","invalid response:" + rsp);
            return false;
        }
    }


    @Override
    public void clear() {
        _lock.lock();
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    @Override
    public void checkThread()
    {
        runThread();
    }

    /**
     * One housekeeping tick: while connected but not validated, every fourth tick resends
     * validation, and every second tick requests RSSI. A pending request fails with _hb's empty
     * message or EC0174 past the two-second deadline, otherwise with EC0177 once the tick passes
     * _req._expire minus 3.
     */
    public synchronized void runThread() {
        _validseq++;
        _stimer = System.currentTimeMillis();

        if (BluetoothControl.isConnected()) {
            if (btmode < MODE_VALID) {
                if ((_validseq % 4) == 0) {
                    sendValid();
                }
            }

            if ((_validseq % 2) == 0) {
                BluetoothControl.onReadRemoteRssi();
            }
        }

        try {
            if (_req != null) {
                if (_stimer > _thtime) {
                    if (_req._hb != null) {
                        _req._hb.sendEmptyMessage(0);
                    } else {
                        UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                    }
                    _req = null;
                } else if (_stimer > (_req._expire - 3)) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch (Exception ex) {
            UtilsDialog.hideWaiting();
        }
    }

    public boolean chkRsp(String s)
    {
        return true;
    }

    /**
     * Frames a command as hex text: FF55, a length byte equal to payload bytes plus four, the
     * command byte and payload, then the CRC-16 low byte first. The sum of all bytes after FF55
     * modulo 256 and a trailing 00 follow. For command 01 with payload 000000 the length is 07 and
     * the frame has eleven bytes. Returns "" if the CRC conversion throws.
     */
    public String getCmd(String seq, String req, boolean bencode)
    {
        int rlen = req.length()/2 + 0;
        gsSequence++;
        if (gsSequence > 0xFF)
            gsSequence = 0;
        rlen += 4;
        String scmd = String.format("FF55%02X%s%s", rlen, seq, req);
        char[] b;
        int tk;
        try {
            b = Hex.hex2char(scmd);
            tk = do_crc_16(b, _crckey);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
        String crc = String.format("%04X", tk);
        scmd += crc.substring(2, 4) + crc.substring(0, 2);
        b = Hex.hex2char(scmd);
        int sum = 0;
        for (int i = 2; i < b.length; i++)
            sum += b[i];
       scmd = String.format("%s%02X00", scmd, sum%256);
       return scmd;
    }

    public  void sendUnlock() {
        BluetoothControl.sendCfg(cmdUnLock(""));
    }

    public String cmdLock(String driver) {
        String s = getCmd("01", "000000", btencode);
        return  s;
    }

    public String  cmdUnLock(String driver){
        String s = getCmd("01", "010000", btencode);
        return  s;
    }

    public String  cmdTrunkClose(){
        String s = getCmd("12", "00080000", btencode);
        return  s;
    }

    /**
     * The payload is 01, the stop delay as two decimal digits, then B0; a missing device or a
     * delay of 0 uses "30". E.g. stopdelay 15 gives payload 0115B0 sent as command 05.
     */
    public String cmdStart(String driver) {
        TreeNode dvc = UtilsField.curdev();
        String t = "30";
        if (dvc != null) {
            dvc.get("stopdelay");
            t = String.format("%02d", dvc.getInt("stopdelay"));
        }
        if (t.equals("00"))
            t = "30";
        t += "B0";
        t = "01" + t;
        String s = getCmd("05", t, btencode);
        return  s;
    }

    @Override
    public boolean  isValid()
    {
        return (btmode == MODE_VALID);
    }

    public boolean  isConnect()
    {
        return btmode != MODE_UNKNOWN;
    }

    @Override
    public String  getValid()
    {
        String s = cmdUnLock("01000000");
        return  s;
    }

    /**
     * Maps a transaction code to a frame and records in _req._seq the reply type that completes
     * it; e.g. 303124 sends command 05 and waits for type 06. Codes with no branch return "" and
     * leave _seq unchanged.
     */
    @Override
    public String getCmd(String trcd, TreeNode keys) {
        String cmd = "";
        if (trcd.equals("303130")) {
            cmd = getCmd("10", "000000", btencode);
            if (_req != null) _req._seq = "10";
        } else if (trcd.equals("303131")) {
            cmd = getCmd("10", "010000", btencode);
            if (_req != null) _req._seq = "10";
        } else if (trcd.equals("303101")) {
            cmd = getCmd("11", "000000", btencode);
            if (_req != null) _req._seq = "11";
        } else if (trcd.equals("303124")) {
            cmd = getCmd("05", "0000B0", btencode);
            if (_req != null) _req._seq = "06";
        } else if (trcd.equals("303125")) {
            cmd = getCmd("05", "0000B0", btencode);
            if (_req != null) _req._seq = "06";
        } else if (trcd.equals("303126")) {
            cmd = getCmd("05", "0000B0", btencode);
            if (_req != null) _req._seq = "06";
        } else if (trcd.equals("303127")) {
            cmd = getCmd("05", "0000B0", btencode);
            if (_req != null) _req._seq = "06";
        } else if (trcd.equals("303120")) {
            cmd = cmdStart("020000");
            if (_req != null) _req._seq = "06";
        } else if (trcd.equals("303121")) {
            cmd = cmdStart("030000");
            if (_req != null) _req._seq = "06";
        } else if (trcd.equals("303122")) {
            cmd = cmdStart("070000");
            if (_req != null) _req._seq = "06";
        } else if (trcd.equals("303103")) {

        } else if (trcd.equals("303110")) {
            cmd = getCmd("01", "000000", btencode);
            if (_req != null) _req._seq = "02";
        } else if (trcd.equals("303111")) {
            cmd = getCmd("01", "000000", btencode);
            if (_req != null) _req._seq = "02";
        } else if (trcd.equals("303115")) {
            cmd = getCmd("01", "010000", btencode);
            if (_req != null) _req._seq = "02";
        } else if (trcd.equals("303116")) {
            cmd = getCmd("01", "010000", btencode);
            if (_req != null) _req._seq = "02";
        } else if (trcd.equals("303132")) {

        } else if (trcd.equals("303133")) {

        }

        if (cmd.isEmpty()) {

        }

        return cmd;
    }

    @Override
    public void sendFirmUpdate(String cmd)
    {

    }

    @Override
    public  void sendFirmCheck(String cmd)
    {

    }

    @Override
    public void sendFirmInfo(String firmstr)
    {

    }
    @Override
    public void sendFirm(String firmstr)
    {

    }

    @Override
    public void initFrimUpdate(IBleCmd.OnBleMsg msg,int mu)
    {

    }



    @Override
    public int bleUnLock()
    {
        return 0;
    }
    @Override
    public int bleLock()
    {
        return 0;
    }
    @Override
    public int bleShake()
    {
        return 0;
    }

}
