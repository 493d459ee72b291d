/*
 * Implements a Bluetooth LE command channel that turns app requests into ASCII frames of the form
 * "(trcd,seq,keys)", hex-encodes them and sends them through BluetoothControl.sendCfg. Incoming
 * hex text is buffered until a fixed-length frame starting with byte 0x28 is complete, then parsed
 * into a BtMsg and dispatched. setConnect(true) sets the static btmode to 3 and derives the
 * password, and sendCmd refuses work unless btmode is 3 and the link is up. Validation sends,
 * command sends and connects all go through checkThread, which times out the single pending
 * request _req and emits a heartbeat on every sixth call.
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
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleTQ09 extends IBleCmd {
    /**
     * _thtime is the send time plus 3000 ms; runThread compares the current time against it to
     * fail a request with EC0174.
     */
    long _stime, _thtime;
    CmdRequest _req;
    /**
     * btmode is compared against the literals 0 and 3, which match MODE_UNKNOWN and MODE_VALID.
     */
    final static int MODE_UNKNOWN = 0, MODE_GET_RAND = 1, MODE_SET_RAND = 2, MODE_VALID = 3;
    public static boolean btencode = true;

    /**
     * Static frame sequence shared by every instance, kept in 0..255 by getCmd.
     */
    static int gsSequence = 0;
    static int gsi;

    /**
     * Bitwise MSB-first CRC-16: each char's low byte is moved into the high byte. The sign test on
     * the shorts checks bit 15 of crc XOR data, and that decides whether the polynomial is applied
     * after the shift.
     */
    public int do_crc_16(char[] buf, int crc){
        for (int pos=0;pos<buf.length;pos++)
        {
            int cht=((int) buf[pos]<<8)&0xFFFF;
            for (int i=8;i!=0;i--) {
                if(((short)crc^(short)cht)<0)
                    crc=(crc<<1)^(0x1021);//CRC16_chk  多项式x16+x12+x5+1
                else
                    crc<<=1;
                crc&=0xFFFF;
                cht<<=1;
                cht&=0xFFFF;
            }
        }
        return (crc&0xFFFF);
    }

    static String btfirm = "", enbtfirm = "";
    static String btrand = "", enbtrand = "", btrandkey = "";
    static int btmode = 0;

    static int _spaswd, _crckey;

    static String _paswd = "";

    /**
     * Keeps the first six decimal digits of UtilsField.btkey() and skips every other character;
     * for example "AB12-34" gives "1234", and after padding it becomes "123412".
     */
    public static int getkey() {
        String s = UtilsField.btkey();
        char[] cs = s.toCharArray();
        int j = 0;
        _paswd = "";
        for (int i=0;j<6&&i<cs.length;i++) {
            if (cs[i]<'0'||cs[i]>'9') continue;
            _paswd +=cs[i];
            j++;
        }

        // pad with a fixed digit pattern so the password always has 6 digits
        _paswd +=  "1212121212";
        _paswd = _paswd.substring(0, 6);

        _spaswd = 0xFF;
        _crckey = 0x5AA5;
        return 0;
    }

    @Override
    public synchronized void sendCmd(CmdRequest r) {
        checkThread();
        if (btmode!=3 || !BluetoothControl.isConnected()) {
            if (r._hb!=null) r._hb.sendEmptyMessage(0);
            _req = null;
            return;
        }
        _req = r;
        String cmd = getCmd(r._trcd, r._keys);
        _stime = System.currentTimeMillis();
        _thtime = _stime + 3000L;
        ControllerHelper.addLoadingText("lang.tips.command");
        ControllerHelper.addLoadingText("lang.tips.conn_tcp");
        ControllerHelper.addLoadingText("lang.tips.request");
        ControllerHelper.addLoadingText("lang.tips.wait_srv");
        BluetoothControl.sendCfg(cmd);
        ControllerHelper.addLoadingText("lang.tips.response");
    }

    public String cmdValid(String paswd){
        return getCmd("1", paswd,  btencode);
    }

    @Override
    public void sendValid() {
        if (btmode<3&&BluetoothControl.isConnected()) {
            if (_spaswd==0) sendSetPaswd();
            else {
                BluetoothControl.sendCfg(cmdValid(_paswd));
            }
            gsi++;
        }
        checkThread();
    }

    String cmdSetPaswd(String s){
        return getCmd("2", s,  btencode);
    }

    /**
     * Validates with a fixed password first, then waits 300 ms on the calling thread before
     * sending the set-password frame with _paswd.
     */
    void sendSetPaswd(){
            BluetoothControl.sendCfg(cmdValid("123456"));
            SystemClock.sleep(300);
            BluetoothControl.sendCfg(cmdSetPaswd(_paswd));
    }


    @Override
    public void setConnect(boolean connect)
    {
        // Mode 0 makes both isConnect and isValid false, and clear cancels any timer.
        if (!connect) {
            btmode = 0;
            UtilsField.updateBtSt();
            clear();
        } else {
            btmode = 3;
            getkey();
            checkThread();
            sendValid();
            UtilsField.updateBtSt();
        }
    }

    /**
     * buf holds received hex text; mlen is the expected frame length in hex chars, or 0 while the
     * code is still searching for a header.
     */
    String buf = "";
    int mlen = 0;
    @Override
    public synchronized boolean onRecvice(String s) {
        // skip bytes until the frame header 0x28 '(' is found
        if (mlen<=0) {
            buf += s;
            // Drops one byte (two hex chars) at a time only while at least 6 chars remain, so a
            // header in a shorter tail waits for more data. 0x12 is 18 hex chars, which is a
            // 9-byte frame.
            while (buf.length()>=6) {
                if (buf.substring(0,2).equals("28")){
                    mlen = 0x12;
                    break;
                }
                buf = buf.substring(2);
            }
        } else buf += s;
        // Any text past the frame stays in buf for the next call.
        if (mlen>0) if (buf.length()>=mlen) {
            onMessage();
            return true;
        }
        return false;
    }



    /**
     * Starts from a copy of the current device's "lloc" node and overrides fields based on the
     * frame type and its first status byte, then publishes the result.
     */
    public void parserStatus(BtMsg msg) {
        TreeNode dev = UtilsField.curdev();
        TreeNode node = new TreeNode();
        Hex.hex2char(msg.msg);
        if (dev!=null && msg.msg.length()>=2) {
            node.copy(dev.node("lloc"));
            if (msg.type.equals("02")) { // 锁车和解锁
                if (msg.msg.substring(0,2).equals("00")) {
                    node.set("lockst","1");
                    node.set("vcl_ant","1");
                } else {
                    node.set("lockst","0");
                    node.set("vcl_ant","0");
                }
            } else if (msg.type.equals("06")) { // ACC、电平信号通知
                if (msg.msg.substring(0,2).equals("00")) {
                    node.set("acc","0");
                    node.set("eng","0");
                } else {
                    node.set("acc","1");
                    node.set("eng","1");
                }
            } else if (msg.type.equals("10")) { // 后备箱开门、后备箱关门
                if (msg.msg.substring(0,2).equals("00")) node.set("trunk","0");
                else node.set("trunk","1");
            }
            SendTcpStatus.onStatusBt(node);
        }
    }

    /**
     * Validation replies (type 31) are handled whether or not a request is pending. Any other type
     * only completes _req when one exists.
     */
    public void onMessage() {
        BtMsg m = new BtMsg();
        boolean r = getResponse(m);
        if (!r||m.trcd==null||m.type==null) return;
        if (m.type.equals("31")) { // 0x31、校验指令
            // The device echoing "31" marks the link valid. After the first rejection, _spaswd
            // becomes 0 and the retry goes through sendSetPaswd; a second rejection leaves _spaswd
            // at 0 and nothing more is sent.
            if (m.msg.equals("31")) {
                btmode = 3;
                UtilsField.setBtOnline(UtilsField.tid(), true);
            } else if (_spaswd != 0) { // 默认密码也被拒绝时不再重设
                _spaswd = 0;
                sendValid();
            }
        } else if (m.type.equals("32")) { // 0x32、信息查询

        } else if (_req==null) {

        } else {
            // The success code is sent to the requester before the status is parsed. A
            // NullPointerException anywhere in this block is swallowed, and the waiting dialog is
            // hidden either way.
            try {
                TreeNode resp = new TreeNode();
                resp.clear();
                UtilsField.setRetCode(resp, "000000");
                CmdHelper.sendMessage(_req._slot, 0, resp);
                parserStatus(m);
                _req = null;
            } catch (NullPointerException ex) {
            }
            UtilsDialog.hideWaiting();
        }
    }

    @Override
    public boolean getResponse(BtMsg m) {
        // Consumes exactly one frame and resets mlen so the next onRecvice searches for a header
        // again.
        if (buf.length()<mlen) return false;
        String s = buf.substring(0,mlen);
        buf = buf.substring(mlen);
        mlen = 0;
        return parseMsg(s, m);
    }

    /**
     * Fields are taken by byte offset: byte 1 is the type, bytes 3–5 are trsq and byte 7 is msg.
     * For example, a frame whose byte 1 is 0x31 yields type "31", which is also copied into trcd.
     */
    public boolean parseMsg(String buf, BtMsg m) {
        if (buf.length()<0x12) return false;
        if (!chkRsp(buf)) {
            Log.e("lzhBLECY002", "invalid response:" + buf);
            return false;
        }
        m.type = buf.substring(1*2,2*2);
        m.trsq = buf.substring(3*2,6*2);;
        m.msg = buf.substring(7*2,8*2);
        m.trcd = m.type;
        if (m.msg==null) m.msg="";
        return true;
    }


    @Override
    public void clear() {
        // The lock guards _timer so that a concurrent cancel cannot act on a timer that has
        // already been nulled.
        _lock.lock();
        if (_timer!=null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    private Lock _lock = new ReentrantLock();

    private Timer _timer;

    private int _validseq = 0;
    private long _stimer;

    @Override
    public synchronized void checkThread() {
        runThread();
    }

    /**
     * _validseq counts checks, and the heartbeat goes out when it is a multiple of 6. The uid must
     * parse as an int; it is sent as 8 uppercase hex digits.
     */
    public void runThread() {
        _validseq++;
        _stimer = System.currentTimeMillis();
        // every 6th call send a "heart," heartbeat carrying the user id
        if ( BluetoothControl.isConnected() && (_validseq % 6)==0) {
            String s = "68656172742C"
                    + String.format("%08X",Integer.parseInt(UtilsField.uid()));
            BluetoothControl.sendCfg(s);
        }
        try {
            if (_req == null) return;
            // The 3-second deadline takes priority over the request's own expiry. For example, a
            // request sent at time t and checked at t+3500 gets EC0174, or a handler message if
            // _hb is set. A request past _expire − 3 but within the deadline gets EC0177.
            if (_stimer > _thtime) {
                if (_req._hb != null) _req._hb.sendEmptyMessage(0);
                else UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                _req = null;
            } else  if (_stimer > _req._expire - 3) {
                UtilsDialog.hideWaiting();
                UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                _req = null;
            }
        } catch (Exception ex) {
            UtilsDialog.hideWaiting();
        }
    }

    @Override
    public void initFrimUpdate(OnBleMsg hb, int size){

    }

    @Override
    public void sendFirm(String s){

    }
    @Override
    public void sendFirmUpdate(String s){

    }
    @Override
    public void sendFirmInfo(String s){

    }
    @Override
    public void sendFirmCheck(String s){

    }

    final static String gsFill = "00000000000000000000000000000000";
    /**
     * The sequence is incremented before use, so the first frame carries 001 and 255 wraps to 000.
     * For example, trcd "3", keys "5" and sequence 7 produce the text "(3,007,5)", whose bytes are
     * then hex-encoded.
     */
    public String getCmd(String trcd, String keys, boolean encode) {
        int l = keys.length()/2;
        gsSequence ++;
        if (gsSequence>0xFF) gsSequence = 0;
        if (_req!=null) _req._seq = String.format("%03d",gsSequence);
        // frame is "(trcd,seq,keys)" sent as hex
        keys = String.format("(%s,%03d,%s)", trcd,gsSequence,keys);
        return Hex.printHexString(keys.getBytes());
    }

    /**
     * The argument is ignored; lock always sends action 5 and unlock always sends action 4.
     */
    public String cmdLock(String lock){
        return getCmd("3", "5", btencode);
    }

    public String cmdUnLock(String unlock){
        return getCmd("3", "4", btencode);
    }

    @Override
    public boolean isValid() {
        return btmode==3;
    }

    /**
     * True for any non-zero mode, including one where validation has not yet succeeded.
     */
    public boolean isConnect() {return btmode != 0;};
    @Override
    public String getValid() {
        // Returns an unlock frame; each call uses up a sequence number.
        return cmdUnLock("4");
    }

    @Override
    public String getCmd(String trcd, TreeNode req) {
        String cmd = "";
        boolean encode = btencode;
        if(trcd.equals("303130")) {
            cmd = getCmd("3", "6", encode);
        } else if(trcd.equals("303131")) {
            cmd = getCmd("3", "6", encode);
        } else if(trcd.equals("303101")) {
            cmd = getCmd("3", "3", encode);
        } else if(trcd.equals("303124")) {
            cmd = getCmd("3", "2", encode);
        } else if(trcd.equals("303125")) {
            cmd = getCmd("3", "2", encode);
        } else if(trcd.equals("303126")) {
            cmd = getCmd("3", "2", encode);
        } else if(trcd.equals("303127")) {
            cmd = getCmd("3", "2", encode);
        } else if(trcd.equals("303120")) {
            cmd = getCmd("3", "1", encode);
        } else if(trcd.equals("303121")) {
            cmd = getCmd("3", "1", encode);
        } else if(trcd.equals("303122")) {
            cmd = getCmd("3", "1", encode);
        } else if(trcd.equals("303103")) {
        } else if(trcd.equals("303110")) {
            cmd = getCmd("3", "5", encode);
        } else if(trcd.equals("303111")) {
            cmd = getCmd("3", "5", encode);
        } else if(trcd.equals("303115")) {
            cmd = getCmd("3", "4", encode);
        } else if(trcd.equals("303116")) {
            cmd = getCmd("3", "4", encode);
        } else if(trcd.equals("303132")) {
        } else if(trcd.equals("303133")) {
        }
        cmd.isEmpty();
        return cmd;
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

    /**
     * Returns true, so parseMsg accepts a frame on length alone.
     */
    public boolean chkRsp(String buf) {
        return true;
    }

}
