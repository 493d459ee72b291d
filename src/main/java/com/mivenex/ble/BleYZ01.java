/*
 * Runs a Bluetooth command protocol for one vehicle device. It builds fixed-size hex frames: FF00
 * is plain, FF11 is AES-encrypted with the device key, and FF12 is encrypted with a session random
 * received from the device. It also parses the frames the device sends back. After connecting,
 * btmode moves from MODE_GET_RAND to MODE_VALID when a type 33 reply carries the session random.
 * Only then does sendCmd map a transaction code to a frame through getCmd and hold it as the
 * single pending _req. onRecvice assembles incoming text into 40-character frames and passes them
 * through getResponse and parseMsg to onMessage, which updates the device's "lloc" status node or
 * completes _req. runThread handles validation retries, RSSI reads, heartbeats, proximity-command
 * resends and timeouts, and the proximity lock and unlock methods share counters and timestamps
 * kept in BLESend.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

/**
 * sendCmd, onRecvice and runThread are synchronized on the instance, so the pending request,
 * receive buffer and sequence counter are shared state guarded by that monitor; onMessage and
 * getResponse run inside onRecvice's lock.
 */
public class BleYZ01 extends IBleCmd {
    public static final int TST_STATUS1 = 1;
    public static final int TST_STATUS2 = 2;
    public static final char TST_AUTO_LEFT = 0X20;
    public static final char TST_VCL_LOK =   0X20;
    public static final char TST_VCL_ENG =   0x10;

    /**
     * The numeric order matters: sendValid, getCmd and runThread test btmode < MODE_VALID, so
     * every pre-validation mode must stay below MODE_VALID.
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;

    /**
     * setConnect(true) sets MODE_GET_RAND, a frame beginning FF050200 sets MODE_SET_RAND, a type
     * 33 reply sets MODE_VALID, and setConnect(false) returns to MODE_UNKNOWN.
     */
    int btmode = MODE_UNKNOWN;
    /**
     * When true, the command builders ask getCmd for FF11/FF12 encrypted frames and parseMsg
     * decrypts incoming FF11/FF12 bodies; the heartbeat is always sent as plain FF00.
     */
    public boolean btencode = true;

    /**
     * Only one request is outstanding: each accepted sendCmd replaces it, and it is cleared on a
     * matching reply, a timeout, a resend limit or right after sending the two fire-and-forget
     * codes.
     */
    CmdRequest _req;
    static int gsi;
    /**
     * Wraps from 255 back to 0 so it always fits the two hex digits written into each frame.
     */
    int gsSequence = 0;
    final String gsFill ="00000000000000000000000000000000";
    /**
     * Length in hex characters of the frame being collected; 0 means no frame header has been
     * found yet, and it becomes 40 (20 bytes) once one is.
     */
    int mlen=0;
    String buf;

    /**
     * Session key taken from the validation reply; runThread keeps re-sending validation until it
     * is exactly 32 hex characters long.
     */
    String btrand = "";
    String btrandkey = "";
    String enbtrand = "";
    String btfirm = "";
    String enbtfirm = "";
    String _bleunlockcmd;
    String _blelockcmd;
    String _bleshakecmd;

    // 连接开始时间
    long _contime;
    int _init;


    private long _stimer;
    private Timer _timer;
    private Lock _lock = new ReentrantLock();
    long _stime;
    long _thtime;
    String _paswd;
    String _setpaswd;
    char _spaswd;

    public BleYZ01() {
    }


    // 发送命令
    @Override
    public synchronized void sendCmd(CmdRequest request) {
        checkThread();
        // When the link is down or not yet validated, nothing is sent: the caller's _hb handler
        // gets message 0 and any earlier pending request is dropped.
        if (btmode != MODE_VALID || (!BluetoothControl.isConnected())) {
            if (request._hb!=null) {
                request._hb.sendEmptyMessage(0);
            }
            _req=null;
            return;
        }

        _req=request;
        // Emptying _seq lets getCmd store this frame's sequence byte in it, which onMessage later
        // matches against the reply's trsq.
        _req._seq = "";
        request._blecmd =getCmd(request._trcd,request._keys);

        _stime=System.currentTimeMillis();
        // runThread treats non-proximity requests as timed out once the clock passes this point,
        // 2000 ms after sending.
        _thtime=_stime+2000;

        ControllerHelper.addLoadingText("lang.tips.command");
        ControllerHelper.addLoadingText("lang.tips.conn_tcp");
        ControllerHelper.addLoadingText("lang.tips.request");

        ControllerHelper.addLoadingText("lang.tips.wait_srv");

        BluetoothControl.sendCfg(_req._blecmd);

        ControllerHelper.addLoadingText("lang.tips.response");
        // These two codes are not tracked for a reply, so the pending slot is freed as soon as the
        // frame is out.
        if ((request._trcd.equals("303433") ) || request._trcd.equals("303432")) {
            _req=null;
        }
    }

    // 发送验证
    @Override
    public void sendValid() {
        // Validation is only sent before MODE_VALID is reached; after that this call does nothing.
        if ((btmode<MODE_VALID) && BluetoothControl.isConnected() ) {
            String cmd = cmdValid();
            BluetoothControl.sendCfg(cmd);
        }
    }

    @Override
    public void	setConnect(boolean st) {
        if(!st) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
        } else {
            _contime = System.currentTimeMillis();
            btmode = MODE_GET_RAND;
            checkThread();
            getkey();
            UtilsField.updateBtSt();
        }
    }

    @Override
    public synchronized boolean onRecvice(String msg) {
        buf += msg;
        if (buf.length()>2) {
            if (mlen==0) {
                // Requiring 6 characters keeps substring(0,4) in range and makes sure the
                // two-character type after the header is also present.
                while ((buf.length()>=(2*3)) && (!(buf.substring(0,4).equals("FF00") || buf.substring(0,4).equals("FF11") || buf.substring(0,4).equals("FF12")))) {
                    buf = buf.substring(2);
                }
                if (buf.length()>=(2*3)) {
                    mlen=20*2;
                }
            }
            if (mlen>0) {
                if (buf.length()>=mlen) {
                    onMessage();
                    return true;
                }
                return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Needs a current device and a body of at least 10 hex characters. It maps trsq to "lloc"
     * fields: 35 sets lockst from whether trcd is "01", 24 clears acc and eng, 26 sets them, and
     * 27 sets trunk from trcd. It then re-derives and publishes the status. Any exception is
     * swallowed, so a bad frame leaves the node partly updated.
     */
    public void parserStatus(BtMsg msg) {
        TreeNode dev = UtilsField.curdev();
        char body[] = Hex.hex2char(msg.msg);
        if ((dev==null) || (msg.msg.length() < 10)) return;
        TreeNode lloc = dev.node("lloc");
        try {
            char v1 = body[0];
            String headSt= msg.trsq;
            if  (headSt.equals("35")){
                String headS1st = msg.trcd;
                if (headS1st.equals("01")) {
                    lloc.set( "lockst", "1" );
                }else {
                    lloc.set( "lockst", "0" );
                }
            } else if (headSt.equals("24")){
                lloc.set( "acc", "0" );
                lloc.set( "eng", "0" );
            } else if (headSt.equals("26")){
                lloc.set( "acc", "1" );
                lloc.set( "eng", "1" );
            } else if (headSt.equals("27")){
                String headS1st = msg.trcd;
                if (headS1st.equals("01")) {
                    lloc.set( "trunk", "1" );
                }else {
                    lloc.set( "trunk", "0" );
                }
            }


            UtilsField.parseVstStatus(lloc); // 车辆状态解析
            SendTcpStatus.onStatusBt(lloc);

            // 等待状态处理
            IAction.Delegate act = ConnTcpStatus.getWait();
            // The status must be parsed before getStAcc is compared with the wait flag below.
            UtilsField.parseStatus(lloc);
            UtilsField.updateDevStatus(lloc);

            if (act!=null) {
                // A waiting action finishes only when the accessory state equals the flag it waits
                // for; clearing the wait afterwards makes it fire once.
                if (UtilsField.getStAcc(lloc)==ConnTcpStatus.getWaitFlag()) {
                    act.finishExecute(0, null);
                    ConnTcpStatus.clearWait();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the 16-character "vst" string from the frame. For a body "AABBCCDDEEFF…", chars 2–8
     * give "BBCCDD", then 10–12 give "FF" and 8–10 give "EE", making "BBCCDDFFEE" (10 chars). The
     * last 6 characters are kept from the old value. A body shorter than 12 characters throws
     * inside the try, and the update is skipped.
     */
    public void parserStatus69(BtMsg msg) {
        TreeNode dev = UtilsField.curdev();
        char body[] = Hex.hex2char(msg.msg);
        if ((dev==null) || (msg.msg.length() < 10)) return;
        TreeNode lloc = dev.node("lloc");

        try {
            char v1 = body[0];
            String oldSts = lloc.get("vst");
            // An empty, wrong-length or all-zero stored value is replaced by a fixed default, so
            // the six trailing characters always come from a 16-character string.
            if (oldSts.isEmpty() || oldSts.length()!=16 ||oldSts.equals("0000000000000000")) { // 无效状态时使用默认值
                 oldSts = "0000001000000000";
            }
            String newSts = msg.msg.substring(2,8)+msg.msg.substring(10,12)+msg.msg.substring(8,10);
            newSts += oldSts.substring(newSts.length());
            lloc.set( "vst", newSts);

            UtilsField.sendUpdate(0, null);

            // 等待状态处理
            IAction.Delegate act = ConnTcpStatus.getWait();
            UtilsField.parseVstStatus(lloc); // 车辆状态解析

            UtilsField.updateDevStatus(lloc);

            if (act!=null) {
                if (UtilsField.getStAcc(lloc)==ConnTcpStatus.getWaitFlag()) {
                    act.finishExecute(0, null);
                    ConnTcpStatus.clearWait();
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Dispatches a parsed frame by its type byte. Types 69 and 3F update device status, 33 stores
     * the session key, 39 settles proximity commands, and the rest complete the pending request
     * when they match it.
     */
    public void onMessage() {
        BtMsg msg = new BtMsg();
        TreeNode node = new TreeNode();

        if (getResponse(msg) && msg.trcd!=null && msg.type!=null) {
            if (msg.type.equals("69")) { // 状态上报
                parserStatus69(msg);
            } else if ((msg.type.equals("33"))  ) { // 验证回复，保存随机密钥
                // For a 40-character FF12 frame, the decrypted part is 32 characters: trsq takes 2
                // and msg takes 30, so joining them gives the 32-character key runThread checks
                // for.
                btrand=(msg.trsq+msg.msg);
                btmode = MODE_VALID;
                UtilsField.updateBtSt();
            } else if ((msg.type.equals("34") ) ) { // 心跳回复
            } else if (msg.type.equals("3F")) {
                TreeNode stats = new TreeNode();
                stats.set("body.data", msg.msg );
                UtilsField.parseAir(msg.msg);
                UtilsField.sendUpdate(0, null);
            } else if (msg.type.equals("39") ) { // 感应指令回复
                if (_req!=null) {
                    if (_req._trcd.equals("303117")) {
                        BLESend._tmunlock=System.currentTimeMillis();
                        pkecmd="";
                    } else if (_req._trcd.equals("303112")) {
                        BLESend._tmlock=System.currentTimeMillis();
                        pkecmd="";
                    } else if (_req._trcd.equals("303119")) {
                        pkecmd="";
                    }
                    _req=null;
                } else {
                    if (pkecmd.equals("303117")) {
                        BLESend._tmunlock=System.currentTimeMillis();
                        pkecmd="";
                    } else if (pkecmd.equals("303112")) {
                        BLESend._tmlock=System.currentTimeMillis();
                        pkecmd="";
                    } else if (pkecmd.equals("303119")) {
                        pkecmd="";
                    }
                }

            } else if (msg.type.equals("35") ) {
                if (_req!=null) {
                    if (msg.trcd.equals("35")) {
                        if (_req._hbs!=null) {
                            _req._hbs.sendEmptyMessage(0);
                        }
                        _req._bleparm = "suc";
                        node.clear();
                        UtilsField.setRetCode(node, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, node);
                        UtilsDialog.hideWaiting();
                        _req = null;
                    } else if (_req._seq.equals(msg.trsq)) {
                        if (_req._hbs!=null) {
                            _req._hbs.sendEmptyMessage(0);
                        }
                        _req._bleparm = "suc";
                        node.clear();
                        UtilsField.setRetCode(node, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, node);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                }
            } else {
                // The usual completion test compares the sequence byte getCmd stored in _seq with
                // the reply's trsq.
                if (_req!=null) {
                    if ((_req._seq==null) && (msg.trcd.equals("12"))) {
                        if (_req._hbs!=null) {
                            _req._hbs.sendEmptyMessage(0);
                        }
                        _req._bleparm = "suc";
                        node.clear();
                        UtilsField.setRetCode(node, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, node);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    } else if (_req._seq.equals(msg.trsq)) {
                        if (_req._hbs!=null) {
                            _req._hbs.sendEmptyMessage(0);
                        }
                        _req._bleparm = "suc";
                        node.clear();
                        UtilsField.setRetCode(node, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, node);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean getResponse(BtMsg msg) {
        // Cuts exactly one frame off the front of buf and resets mlen, so the next onRecvice call
        // searches for a new header.
        if (buf.length()>=mlen) {
            String s = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen=0;
            return parseMsg(s, msg);
        } else {
            return false;
        }
    }

    /**
     * Frame layout: "FF", a two-character transport (00, 11 or 12), a two-character type, and a
     * body ending in a two-character checksum. FF11 bodies are decrypted with the device key and
     * FF12 bodies with btrand. After that, type is at 4–6, trsq at 6–8 and msg runs from 8 to two
     * before the end. trcd is always set equal to type.
     */
    public boolean parseMsg(String msg, BtMsg data) {
        if (msg.length() < 6) return false;
        // This frame only switches the mode to MODE_SET_RAND and is not handed on for dispatch.
        if( msg.substring(0,8).equals("FF050200") ){
            btmode = MODE_SET_RAND;
            return false;
        }
        if (chkRsp(msg)) {
            try {
                data.pack=msg;
                if (btencode) {
                    String trtp = msg.substring(2, 4);
                    if (trtp.equals("11")) {
                        String body = msg.substring(6,msg.length()-2);
                        // AES in ECB mode works in 16-byte blocks, which are 32 hex characters, so
                        // any other body length is rejected before decrypting.
                        if ((body.length()%32)!=0) {
                            return false;
                        }
                        String deDato = AESEbcHelper.decrypt(body, UtilsField.btkey(null));
                        msg = msg.substring(0,6) + deDato + msg.substring(msg.length()-2);
                    }  else if (trtp.equals("12")) {
                        String body = msg.substring(6,msg.length()-2);
                        if ((body.length()%32)!=0) {
                            return false;
                        }
                        String deDato = AESEbcHelper.decrypt(body, btrand);
                        msg = msg.substring(0,6) + deDato + msg.substring(msg.length()-2);
                    }
                }
                data.type = msg.substring(4,6);
                data.trsq = msg.substring(6,8);
                data.msg = msg.substring(8,msg.length()-2);
                data.trcd = data.type;
                if (data.msg==null) {
                    data.msg="";
                }

            } catch(StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch(java.lang.NumberFormatException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        // Checking and nulling the timer under _lock keeps the test and the reset together when
        // clear is called from several threads.
        _lock.lock();
        if (_timer!=null) {
            _timer.cancel();
            _timer=null;
        }
        _lock.unlock();
    }
//-------------------------------------------------------------------
    //处理sendCmd
    //-------------------------------------------------------------------

    @Override
    public void checkThread() {
        runThread();
    }

    ///遍历发送或清除已完成的命令
    private int _validseq=0;
    /**
     * Each pass bumps _validseq. When connected, every 4th pass re-sends validation if not yet
     * valid or the key is not 32 characters, and every 2nd pass reads RSSI; for example, pass 4
     * does both and pass 6 only the RSSI read. It sends a heartbeat when nothing has gone out for
     * over 900 ms, then resends or expires the pending request.
     */
    private synchronized void runThread() {
        _validseq++;
        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected()) {
            if (((btmode < MODE_VALID) || (btrand.length()!=32)) && _validseq%4==0 ) {
                sendValid();
            }
            if (_validseq%2==0 ) {
                BluetoothControl.onReadRemoteRssi();
            }
        }

        if ((_stimer - BluetoothControl.tmsend) > (900)) {
            sendDis();
        }

        try {
            if (_req!=null) {

                // Proximity commands are repeated instead of timed out. For one sent at t, the
                // frame is resent at t+1000 ms and marked with _ret 11 so this happens once. After
                // t+2000 ms it is sent a last time and dropped.
                if (_req._trcd!=null && (_req._trcd.equals("303119") || _req._trcd.equals("303112") || _req._trcd.equals("303117"))) {
                    if (_stimer - _req._tmsend > (2000) ) {
                        BluetoothControl.sendCfg(_req._blecmd); // 发送第二次
                        _req = null;
                    } else if (_stimer - _req._tmsend > (1000) && _req._ret!=11 ) {
                        _req._ret = 11;
                        BluetoothControl.sendCfg(_req._blecmd); // 发送第二次
                    }

                } else if (_stimer > _thtime) { // 超时
                    if (_req._hb != null) {
                        _req._hb.sendEmptyMessage(0);
                    }else {
                        UtilsMsg.response(_req._slot,_req._mode,"EC0174");
                    }
                    _req=null;
                } else if(_stimer > _req._expire-3) { // 请求即将过期
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot,_req._mode,"EC0177");
                    _req=null;
                }
            }
        } catch(Exception e) {
            UtilsDialog.hideWaiting();
        }
    }

    /**
     * The heartbeat is only sent after validation.
     */
    private void sendDis() { // 发送心跳
        if (btmode == MODE_VALID) {
            String cmd = cmdTimer();
            BluetoothControl.sendCfg( cmd );

        }
    }

    int getkey() {
        return 0;
    }
    @Override
    public void initFrimUpdate(OnBleMsg msg, int m) {}
    @Override
    public void sendFirm(String cmd) {
    }
    @Override
    public void sendFirmInfo(String cmd) {
    }
    @Override
    public void sendFirmUpdate(String cmd) {
    }
    @Override
    public void sendFirmCheck(String cmd) {
    }
    /**
     * body is padded with zeros and cut to 30 hex characters, so with the sequence byte the
     * payload is exactly one 16-byte AES block. That means body needs at least 2 characters. The
     * checksum is the byte sum mod 256 of the plain frame and is appended after any encryption.
     * Example: cmd "34", sequence 5, body "0A" gives 38 characters plus 2 checksum characters, 40
     * in all, matching the receive length.
     */
    public String getCmd(String cmd, String body, boolean enc) {
        UtilsField.btkey(null);
        gsSequence++;
        if (gsSequence>0xFF) {
            gsSequence = 0;
        }
        String pswd = (body + "0000000000000000000000000000").substring(0,30);
        // Only the first frame built for the pending request sets its _seq; resends reuse the
        // cached _blecmd, so the sequence used for matching replies stays fixed.
        if (_req!=null && _req._seq.isEmpty()) {
            _req._seq = String.format("%02X", gsSequence);
        }
        String pack;
        if (enc) {
            if (btmode<MODE_VALID) {
                pack = String.format("FF11%s%02X%s", cmd, gsSequence, pswd);
            }else {
                pack = String.format("FF12%s%02X%s", cmd, gsSequence, pswd);
            }
        } else {
            pack = String.format("FF00%s%02X%s", cmd, gsSequence, pswd);
        }
        LogManager.i("EXTRA_DATA BLE Send",pack);
        char cb[] = Hex.hex2char(pack);
        int cmdCheck=0;
        for (char c : cb) {
            cmdCheck += c;
        }
        cmdCheck = cmdCheck%256;
        if (enc) {
            // 验证前使用设备密钥，验证后使用随机密钥
            String key = btmode<MODE_VALID ? UtilsField.btkey(null) : btrand;
            String data = AESEbcHelper.encrypt(String.format("%02X%s", gsSequence, pswd), key);
            if (btmode<MODE_VALID) {
                pack = String.format("FF11%s%s", cmd, data);
            } else {
                pack = String.format("FF12%s%s", cmd, data);
            }
        }
        return String.format("%s%02X", pack, cmdCheck);
    }
    ///返回心跳指令字符串
    public String cmdTimer() {
        // Type 34 is always sent unencrypted, carrying the beacon distance as a two-digit hex
        // byte.
        return getCmd("34", String.format("%02X", UtilsApp.gsIbeacon().getDis()), false);
    }
    ///返回验证指令字符串
    public String cmdValid() {
        // Type 33 uses a fixed body. Since it is sent only before MODE_VALID, getCmd encrypts it
        // with the device key (FF11).
        _paswd = "303030303030";
        return getCmd("33", _paswd, btencode);
    }
    ///返回感应指令
    public String cmdBeacon(String cmd) {
        return getCmd("39", cmd, btencode);
    }
    ///返回AA55封装的指令
    public String cmdMake(String pswd) {
            // Wraps the payload as AA55, a length byte equal to payload bytes plus 2, the payload,
            // and a checksum over every byte after AA55. For "0102": the length is 04, the sum is
            // 04+01+02 = 07, giving "AA5504010207". That frame is then sent as type 35; payloads
            // up to 22 hex characters fit in getCmd's 30.
            String text = "AA55"+String.format("%02X", pswd.length()/2+2);
            text += pswd;
            char cb[] = Hex.hex2char(text);
            int cmdCheck=0;
            for (int i=2; i<cb.length; i++) {
                cmdCheck += cb[i];
            }
            cmdCheck = cmdCheck%256;

            text += String.format("%02X", cmdCheck);

            text = getCmd("35", text, btencode);
            return text;
        }
    ///返回带延时参数的指令
    public String cmdStart(String cmd) {
        // Appends the stop-delay byte. It is taken from the device's "stopdelay" setting as two
        // hex digits, e.g. 10 gives "0A". It defaults to 1E when there is no device or the setting
        // is zero.
        TreeNode dev = UtilsField.curdev();
        String stopdelay="1E";
        if (dev!=null) {
            String sdl = dev.get("stopdelay");
            stopdelay = String.format("%02X", (int)dev.getInt("stopdelay"));
        }
        cmd += stopdelay.equals("00")?"1E":stopdelay;
        cmd = getCmd("3A", cmd, btencode);
        return cmd;
    }
    ///返回3A控制指令
    public String cmdLock(String cmd) {
        cmd = getCmd("3A", cmd, btencode);
        return cmd;
    }
    ///返回关车窗的指令
    public String cmdStop(String cmd) {
        cmd = getCmd("3A", cmd, btencode);
        return cmd;
    }
    ///返回寻车指令
    public String cmdPainc() {
        String cmd="";
            cmd = getCmd("3A","00000100", btencode);
        return cmd;
    }

    ///判断当前是否已验证

    @Override
    public boolean isValid() {
        // True only between a type 33 reply and the next disconnect.
        return btmode == MODE_VALID;
    }

    /**
     * True from setConnect(true) until setConnect(false), whether or not validation has finished.
     */
    public boolean isConnect() {
        return btmode != MODE_UNKNOWN;
    }
    ///返回验证指令
    @Override
    public String getValid() {
        return cmdValid();
    }


    /// 按交易码生成蓝牙指令
    @Override
    public String getCmd(String cmd, TreeNode keys) {
        if (cmd.equals("303130")) { //闭锁
            cmd = cmdLock("08000000");
        } else if (cmd.equals("303131")) { //开锁
            cmd = cmdLock("00080000");
        } else if (cmd.equals("303124")) { //关左前门窗
            cmd = cmdStop("00002000");
        } else if (cmd.equals("303125")) { //关右前门窗
            cmd = cmdStop("00020000");
        } else if (cmd.equals("303126")) { //关左后门窗
            cmd = cmdStop("00030000");
        } else if (cmd.equals("303127")) {  //关右后门窗
            cmd = cmdStop("00070000");
        } else if (cmd.equals("303120")) { //开左门窗
            cmd = cmdStart("020000");
        } else if (cmd.equals("303121")) { //开右门窗
            cmd = cmdStart("030000");
        } else if (cmd.equals("303122")) { //打开天窗
            cmd = cmdStart("070000");
        } else if (cmd.equals("303101")) { //寻车
            cmd = cmdPainc();
        } else if (cmd.equals("303103")) { //启动发动机
            cmd = cmdStart("00004000");
        } else if (cmd.equals("303110")) { //关前盖
            cmd = cmdLock("00010000");
        } else if (cmd.equals("303111")) { //开前盖
            cmd = cmdLock("00050000");
        } else if (cmd.equals("303115")) { //启动
            cmd = cmdLock("01000000");
        } else if (cmd.equals("303116")) { //升车
            cmd = cmdLock("05000000");
        } else if (cmd.equals("303132")) { //车辆通信使能
            cmd = cmdStart("00040000");
        } else if (cmd.equals("303133")) { //车辆通信失能
            cmd = cmdStart("04000000");
        } else if (cmd.equals("303432")) {//车辆重启
                _req._bleparm = "303432";
                cmd = getCmd("3E", "02"+keys.get("data0")+keys.get("data1"),btencode);
        }  else if (cmd.equals("303433")) {//开启硬件运输模式
                _req._bleparm = "303433";
                cmd = getCmd("3E", "01",btencode);
        } else if (cmd.equals("303112")) {//感应上锁
                  cmd = _blelockcmd = cmdBeacon("00010000");
                  pkecmd = "303112";
        } else if (cmd.equals("303117")) {//感应开锁
                  cmd = _bleunlockcmd = cmdBeacon("01000000");
                  pkecmd="303117";
        } else if (cmd.equals("303119")) {//摇一摇
                  cmd = _bleshakecmd = cmdBeacon("80000000");
                pkecmd="303119";
        } else {
            cmd = "";
        }

        return cmd;
    }
    /// 标记车辆已上锁 返回值 -1 为 未处理 0 为已标记

    @Override
    public int sendBleLockSet() {
        int ret = -1;
        if (!UtilsField.isBlePke()) { // 使用蓝牙服务
            return ret;
        }
        if (BLESend._unlocked>BLESend._locked) {
            if (BLESend._timeunlock>0 && (System.currentTimeMillis()-BLESend._timeunlock)>(4000)) {
                BLESend._tmlock = System.currentTimeMillis();
                BLESend._timelock = BLESend._tmlock;
                BLESend._locked = BLESend._unlocked;
                ret = 0;
            }
        }
        return ret;
    }
    // 车辆已开锁，则进行上锁
    @Override
    public int sendBleLock() { // 返回 0 为正常，非零不处理
        int ret = -1;
        // The first two branches do nothing when no unlock is outstanding and either a lock reply
        // stamp exists or the last lock was under 900 ms ago. Otherwise, once an unlock is over
        // 4000 ms old, it sends the proximity lock, evens the counters and resets _tmlock so the
        // type 39 reply can stamp it.
        if (UtilsField.isBlePke() && (isValid())) {
            if ((BLESend._unlocked != BLESend._locked || BLESend._tmlock!=0) && BLESend._unlocked <= BLESend._locked) {

            } else if (BLESend._unlocked <= BLESend._locked && (BLESend._tmlock!=0 || (System.currentTimeMillis()-BLESend._timelock)<900)) {
            } else if (BLESend._timeunlock>0 && (System.currentTimeMillis()-BLESend._timeunlock)>4000) {
                CmdRequest req = new CmdRequest();
                req._keys = new TreeNode();
                req._ip = "";
                req._domain = "";
                req._domain2 = "";
                req._domain3 = "";
                req._port = Server.getPortCmd();
                req._timeout = Server.getTimeout();
                req._expire = System.currentTimeMillis()+req._timeout;
                req._slot = -1;
                req._mode = 1;
                req._trcd = "303112";
                this.sendCmd(req);
                BLESend._locked = BLESend._unlocked;
                BLESend._tmlock = 0;
                BLESend._timelock = System.currentTimeMillis();
                ret = 0;
            }
        }
        return ret;
    }
    // 车辆上锁，则开锁; 车辆没有上锁，正在上锁中，等待；
    @Override
    public int sendBleUnlock() { // 返回 0 为正常，非零不处理
        int ret = -1;
        // With an unlock outstanding, it returns -1 if the reply stamp is set or the unlock is
        // under 2200 ms old. Past 4000 ms it only sets the stamp. Between 2200 and 4000 ms it
        // sends the unlock again. With counters equal and above zero it does nothing; for example,
        // locked=0 and unlocked=0 sends and sets unlocked to 1.
        if (UtilsField.isBlePke() && (isValid())) {
            if (BLESend._unlocked != BLESend._locked) {
                if (BLESend._tmunlock!=0) {
                    return ret;
                } else if ((System.currentTimeMillis()-BLESend._timeunlock)<2200) {
                    return ret;
                } else if (System.currentTimeMillis()-BLESend._timeunlock>4000) {
                    BLESend._tmunlock = System.currentTimeMillis();
                    return ret;
                }
            } else if (BLESend._unlocked>0) {
                return ret;
            }
            CmdRequest req = new CmdRequest();
            req._keys = new TreeNode();
            req._ip = "";
            req._domain = "";
            req._domain2 = "";
            req._domain3 = "";
            req._port = Server.getPortCmd();
            req._timeout = Server.getTimeout();
            req._expire = System.currentTimeMillis()+req._timeout;
            req._slot = -1;
            req._mode = 1;
            req._trcd = "303117";
            this.sendCmd(req);
            BLESend._unlocked = BLESend._locked+1;
            BLESend._tmunlock = 0;
            BLESend._timeunlock = System.currentTimeMillis();
            ret = 0;
        }
        return ret;
    }

    // 摇一摇，发送CMD
    @Override
    public void sendShake() {
        // Does nothing unless the runtime setting config.bleshake is positive and the link is
        // validated. Setting _tmsend starts runThread's resend timing for this proximity command,
        // and a sound is played after sending.
        if (UtilsApp.gsRuntime().getInt("config.bleshake")<=0) return;
        if (isValid()) {
            CmdRequest req = new CmdRequest();
            req._keys = new TreeNode();
            req._ip = Server.getIp();
            req._domain = Server.getDomain();
            req._domain2 = Server.getDomain2();
            req._domain3 = Server.getDomain3();
            req._port = Server.getPortCmd();
            req._timeout = Server.getTimeout();
            req._expire = System.currentTimeMillis()+req._timeout;
            req._tmsend = System.currentTimeMillis();
            req._slot = -1;
            req._mode = 1;
            req._trcd = "303119";
            this.sendCmd(req);
            MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
        }

    }

    @Override
    public int bleLock() { // 返回 0 为正常，非零不处理
        int ret = 0;
        return ret;
    }
    // ibeacon感应开锁
    @Override
    public int bleUnLock() { // 返回 0 为正常，非零不处理
        int ret = 0;
        return ret;
    }
    // ibeacon感应摇一摇
    @Override
    public int bleShake() { // 返回 0 为正常，非零不处理
        int ret = 0;
        return ret;
    }



    // 检查校验
    public boolean chkRsp(String msg) {
        return true;
    }


}
