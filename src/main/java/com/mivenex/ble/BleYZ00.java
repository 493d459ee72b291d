/*
 * Drives a Bluetooth vehicle unit over a hex-string link. Outgoing commands are framed as FF00,
 * FF11 or FF12 packets with a sequence byte, a 30-character payload and a byte-sum checksum, while
 * received text is buffered, synced to a frame header and cut into fixed 40-character frames.
 * btmode moves from MODE_UNKNOWN to MODE_GET_RAND on connect, then to MODE_VALID once a type 33
 * reply supplies the session key btrand, and falls back on disconnect or on an FF050200 frame. One
 * pending request is kept in _req: the periodic runThread resends validation, sends heartbeats and
 * times requests out, and onMessage completes requests on reply. The PKE lock and unlock methods
 * coordinate through counters and timestamps shared in BLESend.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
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

public class BleYZ00 extends IBleCmd {
    /**
     * Ordered states: tests such as btmode < MODE_VALID rely on MODE_VALID being the largest
     * value.
     */
    static final int MODE_UNKNOWN   = 0;    //未验证
    static final int MODE_GET_RAND  = 1;    //获取随机数
    static final int MODE_SET_RAND  = 2;    //设置随机数
    static final int MODE_VALID     = 3;    //已验证
    public static final int TST_STATUS1   = 1;
    public static final int TST_STATUS2   = 2;
    public static final char TST_AUTO_LEFT  = (char)0x20;
    public static final char TST_VCL_LOK    = (char)0x20;
    public static final char TST_VCL_ENG    = (char)0x10;
    static int gsi;
    int btmode = MODE_UNKNOWN;          //车机模式
    /**
     * When false, received FF11 and FF12 frames are read without decryption; outgoing frames take
     * encryption from the flag each builder passes to getCmd, and every builder except cmdTimer
     * passes this field.
     */
    public boolean btencode = true;     //开启加密

    //车机验证
    int  gsSequence = 0;                            //命令流水号
    final String gsFill = "00000000000000000000000000000000";   //数据填充
    /**
     * Unconsumed received hex text; onRecvice appends to it and getResponse removes one frame from
     * its front.
     */
    String buf;
    /**
     * Length in hex characters of the frame at the front of buf, or 0 while no header has been
     * found; set to 40 once one is.
     */
    int mlen = 0;
    /**
     * Session AES key taken from the type 33 reply (sequence byte plus payload); runThread keeps
     * requesting validation until it is 32 hex characters long.
     */
    String btrand = "";
    String btrandkey = "";
    String enbtrand = "";
    String btfirm = "";
    String enbtfirm = "";

    private long _stimer;
    private Timer _timer;
    int _init;

    String _paswd;
    String _setpaswd;
    char _spaswd;

    /**
     * The single in-flight request: sendCmd sets it, and onMessage or runThread clear it on reply
     * or timeout.
     */
    CmdRequest _req;
    /**
     * _thtime is the reply deadline, two seconds after _stime, both set when sendCmd sends.
     */
    long _stime, _thtime, _contime;

    /**
     * Transaction code of the last PKE lock or unlock frame built by getCmd, so a type 39
     * acknowledgement arriving after _req was cleared can still stamp the right time.
     */
    String pkecmd = "";   //pke指令

    @Override
    public void sendFirm(final String sendfirmUrl) {

    }

    @Override
    public void sendFirmInfo(String firminfo) {

    }

    @Override
    public void sendFirmCheck(final String checkdata) {
    }

    @Override
    public void sendFirmUpdate(String rootpath) {

    }

    @Override
    public void initFrimUpdate(OnBleMsg onBleMsg, int prg) {

    }

    int getkey(){

          return 0;
    }

    @Override
    public synchronized void sendCmd(CmdRequest ss) {
        checkThread();
        if (btmode != MODE_VALID || !BluetoothControl.isConnected()) {
            if (ss._hb != null)
                ss._hb.sendEmptyMessage(0);
            _req=null;
            return;
        }

        // _req must be assigned and its _seq emptied before getCmd runs, because getCmd fills an
        // empty _seq with the sequence byte it uses, which onMessage later matches against the
        // reply.
        _req=ss;
        _req._seq = "";
        String cmd = getCmd(_req._trcd, _req._keys);
        _req._blecmd=cmd;

        //等待2秒返回就超时
        _stime=System.currentTimeMillis();
        // runThread compares the clock against this deadline for every request other than lock,
        // unlock and shake.
        _thtime=_stime+2000;

        ControllerHelper.addLoadingText("lang.tips.command");
        ControllerHelper.addLoadingText("lang.tips.conn_tcp");
        ControllerHelper.addLoadingText("lang.tips.request");
        ControllerHelper.addLoadingText("lang.tips.wait_srv");
        BluetoothControl.sendCfg(cmd);
        ControllerHelper.addLoadingText("lang.tips.response");
    }

    @Override
    public void sendValid() {
        // Sends only while validation is incomplete and the link is up; the checkThread call that
        // follows re-enters runThread.
        if (btmode < MODE_VALID && BluetoothControl.isConnected())
            BluetoothControl.sendCfg(cmdValid());
        checkThread();
    }

    @Override
    public void setConnect(boolean connected) {
        // Disconnect drops back to MODE_UNKNOWN and cancels the timer; connect records the time
        // and starts waiting for the key in MODE_GET_RAND.
        if (!connected) {
            //离线的命令
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
            return;
        }
        //上线的命令
        _contime = System.currentTimeMillis();
        btmode = MODE_GET_RAND;
        checkThread();
        getkey();
        UtilsField.updateBtSt();
    }

    @Override
    public synchronized boolean onRecvice(String str) {
        buf += str;
        if (buf.length() > 2) {
            //FF 11 57 0B F34BCA2251866BD7ACB96832324ED5576D3FBFAE7F76BDB3EFC7BEAE78E3BB4D D9 -- 45
            if (mlen == 0) {
                // Header sync: drops one byte (two hex characters) at a time until buf starts with
                // FF00, FF11 or FF12, stopping once fewer than six characters remain.
                while (buf.length() >= 6) {
                    if (buf.substring(0, 4).equals("FF00") ||
                        buf.substring(0, 4).equals("FF11") ||
                        buf.substring(0, 4).equals("FF12"))
                        break;
                    buf = buf.substring(2);
                }

                if (buf.length() >= 6) {
                    // Every frame is taken as 40 hex characters, which is the size getCmd produces
                    // for encrypted commands: FF11 or FF12 (4), type (2), one 16-byte encrypted
                    // block (32) and a checksum (2).
                    mlen=40;
                }
            }

            if (mlen > 0) {
                if (buf.length() >= mlen) {
                    onMessage();
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Maps an acknowledged action, chosen by trsq, onto fields of the device's lloc node: 35 sets
     * the lock state, 24 turns the engine off, 26 turns it on, and 27 sets the trunk. For 35 and
     * 27, trcd 01 sets the flag to 1. The node is then reparsed and pushed, and any exception is
     * swallowed.
     */
    public void parserStatus(BtMsg msg) {
        TreeNode dev = UtilsField.curdev();
        char[] btst = Hex.hex2char(msg.msg);
        if (dev!=null && msg.msg.length()>=10) {
            TreeNode ret = dev.node("lloc");
            try {
                int  vst  = (int)btst[0];    //车况
                if (msg.trsq.equals("35")) {
                    //加锁成功
                    if (msg.trcd.equals("01"))
                        ret.set("lockst", "1");
                    else
                        ret.set("lockst", "0");
                } else if (msg.trsq.equals("24")) {
                    //熄火
                    ret.set("acc", "0");
                    ret.set("eng", "0");
                } else if (msg.trsq.equals("26")) {
                    //点火
                    ret.set("acc", "1");
                    ret.set("eng", "1");
                } else if (msg.trsq.equals("27")) {
                    //开关后备箱
                    if (msg.trcd.equals("01"))
                        ret.set("trunk", "1");
                    else
                        ret.set("trunk", "0");
                }

                UtilsField.parseVstStatus(ret);
                UtilsField.sendUpdate(0, null);
                IAction.Delegate wait = ConnTcpStatus.getWait();
                UtilsField.parseStatus(ret);
                UtilsField.updateDevStatus(ret);
                // The waiter is fetched before parseStatus and updateDevStatus run, and it is
                // completed only if the resulting ignition state equals the flag it waits for.
                if (wait!=null && UtilsField.getStAcc(ret)==ConnTcpStatus.getWaitFlag()) {
                    wait.finishExecute(0, null);
                    ConnTcpStatus.clearWait();
                }
            } catch (Exception ex) {

            }
        }
    }
    /**
     * Rebuilds the 16-character vst string from a type 69 status payload while keeping the tail of
     * the stored value.
     */
    public void parserStatus69(BtMsg msg) {
        TreeNode dev = UtilsField.curdev();
        char[] btst = Hex.hex2char(msg.msg);

        if (dev!=null && msg.msg.length()>=10) {
            TreeNode ret = dev.node("lloc");
            try {
                int  vst  = (int)btst[0];    //车况

                //车况
                String vstFixed = ret.get("vst");
                // A missing, wrong-length or all-zero stored vst is replaced by a default, so the
                // substring(10) below has six characters to take.
                if (vstFixed.isEmpty() || vstFixed.length() != 16 ||
                        vstFixed.equals("0000000000000000")) {
                    //车况
                    vstFixed = "0000001000000000";
                }
                // The new vst is payload characters 2 to 8, then characters 10 to 12 and 8 to 10
                // swapped, then the old characters 10 to 16. Example: payload AABBCCDDEEFF with
                // the default gives BBCCDD + FF + EE + 000000 = BBCCDDFFEE000000.
                vstFixed = msg.msg.substring(2, 8) +
                           msg.msg.substring(10, 12) +
                           msg.msg.substring(8, 10) +
                           vstFixed.substring(10);
                ret.set("vst", vstFixed);
                UtilsField.sendUpdate(0, null);
                IAction.Delegate wait = ConnTcpStatus.getWait();
                UtilsField.parseVstStatus(ret);
                UtilsField.updateDevStatus(ret);
                if (wait!=null && UtilsField.getStAcc(ret)==ConnTcpStatus.getWaitFlag()) {
                    wait.finishExecute(0, null);
                    ConnTcpStatus.clearWait();
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Takes one frame via getResponse and dispatches on its type byte: 69 is status, 33 the
     * session key, 34 a heartbeat echo, 39 a PKE acknowledgement, 35 a vehicle command reply, and
     * anything else a generic reply.
     */
    public void onMessage() {
        BtMsg msg=new BtMsg();
        TreeNode ret=new TreeNode();
        if (getResponse(msg)) {
            // parseMsg can return true with fields left unset when a substring fails; such frames
            // are dropped here.
            if(msg.trcd == null || msg.type == null){
                return;
            }
            if (msg.type.equals("69")) {
                parserStatus69(msg); //新指令上面接受到的东西
            } else if (msg.type.equals("33")) {
                //第一次生成密钥
                btrand = msg.trsq + msg.msg;
                // From the next command on, MODE_VALID makes getCmd build FF12 frames encrypted
                // with btrand.
                btmode = MODE_VALID;
                UtilsField.updateBtSt();
            } else if (msg.type.equals("34")) {
                //心跳应答,不处理
            } else if (msg.type.equals("39")) {
                // 39 00 00-00-00-0000000000

                if (_req!=null) {
                    // Records when the lock or unlock was acknowledged; sendBleLock and
                    // sendBleUnlock test these stamps.
                    if (_req._trcd.equals("303117")) {
                        BLESend._tmunlock = System.currentTimeMillis();
                    } else if (_req._trcd.equals("303112")) {
                        BLESend._tmlock = System.currentTimeMillis();
                    }
                    
                    _req = null; //这个地方设为 null 才会再次走
                    pkecmd = "";

                } else if (pkecmd.equals("303117")) {//在检测到指令后，将改指令设为空了
                    BLESend._tmunlock = System.currentTimeMillis();
                    pkecmd = "";
                } else if (pkecmd.equals("303112")) {
                    BLESend._tmlock = System.currentTimeMillis();
                    pkecmd = "";
                }
            } else if (msg.type.equals("35")) {
                //落锁成功
                if (_req!=null) {
                    // parseMsg copies type into trcd, so every type 35 frame takes this branch and
                    // completes the request whatever its sequence byte.
                    if (msg.trcd.equals("35")) {
                        //监听
                        if (_req._hbs != null)
                            _req._hbs.sendEmptyMessage(0);
                        // On success the caller is released through _hbs, result code 000000 is
                        // reported to the request's slot, and the waiting dialog is hidden.
                        _req._bleparm = "suc";
                        ret.clear();
                        UtilsField.setRetCode(ret,"000000");
                        CmdHelper.sendMessage(_req._slot, 0, ret);
                        UtilsDialog.hideWaiting();
                        _req = null;
                    } else if (_req._seq.equals(msg.trsq)) {
                        //单次
                        if (_req._hbs != null)
                            _req._hbs.sendEmptyMessage(0);
                        _req._bleparm = "suc";
                        ret.clear();
                        UtilsField.setRetCode(ret,"000000");
                        CmdHelper.sendMessage(_req._slot, 0, ret);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                }
            } else {
                //其他
                if (_req!=null) {
                    // A type 12 reply completes a request that has no stored sequence; otherwise
                    // the reply's sequence byte must equal the _seq that getCmd stored.
                    if (_req._seq == null && msg.trcd.equals("12")) {
                        if (_req._hbs != null)
                            _req._hbs.sendEmptyMessage(0);
                        _req._bleparm = "suc";
                        ret.clear();
                        UtilsField.setRetCode(ret,"000000");
                        CmdHelper.sendMessage(_req._slot, 0, ret);
                        _req = null;

                        UtilsDialog.hideWaiting();
                    } else if (_req._seq.equals(msg.trsq)) {
                        if (_req._hbs != null)
                            _req._hbs.sendEmptyMessage(0);
                        _req._bleparm = "suc";
                        ret.clear();
                        UtilsField.setRetCode(ret,"000000");
                        CmdHelper.sendMessage(_req._slot, 0, ret);
                        _req = null;

                        UtilsDialog.hideWaiting();
                    }
                }
            }
        }
    }

    @Override
    public boolean getResponse(BtMsg msg) {
        // Cuts mlen characters off buf and resets mlen to 0 so onRecvice looks for the next
        // header; the frame is consumed even if parseMsg rejects it.
        if (buf.length() >= mlen) {
            String pack = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;

            return parseMsg(pack, msg);
        }
        return false;
    }

    /**
     * Accepts every frame, so parseMsg goes on to read every pack except FF050200.
     */
    public boolean chkRsp(String pack) {
        return true;
    }

    /**
     * Fills msg from one frame. When btencode is set, it first decrypts the 16-byte blocks that
     * sit between the 6-character header and the checksum byte.
     */
    public boolean parseMsg(String pack, BtMsg msg) {
        if (pack.length()<6)
            return false;

        // FF050200 means the unit asks for validation again. btmode drops to MODE_SET_RAND, which
        // is below MODE_VALID, so runThread resumes sending validation frames.
        if (pack.substring(0, 8).equals("FF050200")) {
            //重新验证
            btmode = MODE_SET_RAND;
            return false;
        } else if (chkRsp(pack)) {
            try {
                msg.pack = pack;
                if (this.btencode) {
                    String ss = pack.substring(2, 4);
                    if (ss.equals("11")) {
                        //FF 11 57 0B F34BCA2251866BD7ACB96832324ED5576D3FBFAE7F76BDB3EFC7BEAE78E3BB4D D9 -- 45
                        ss = pack.substring(6, pack.length() - 2);
                        // The encrypted part must be whole AES blocks of 32 hex characters; a
                        // 40-character frame gives 40 - 6 - 2 = 32.
                        if (ss.length() % 32 != 0)
                            return false;
                        // FF11 frames come before a session key exists and are decrypted with the
                        // fixed key from UtilsField.btkey.
                        String skey = UtilsField.btkey(null);
                        String deb = AESEbcHelper.decrypt(ss, skey); //一次解码，用固定的密钥进行验证
                        pack = pack.substring(0, 6) + deb + pack.substring(pack.length() - 2);
                    } else if (ss.equals("12")) { //验证成功
                        //FF 12 39 06 71D9A4BE7038AE34F006B243FB86663D 73 -- 35
                        ss = pack.substring(6, pack.length() - 2);
                        if (ss.length() % 32 != 0)
                            return false;
                        // FF12 frames use the session key received in the type 33 reply.
                        String skey = this.btrand;
                        String deb = AESEbcHelper.decrypt(ss, skey);
                        pack = pack.substring(0, 6) + deb + pack.substring(pack.length() - 2);
                    }
                }


                // After decryption the layout is header (4), type (2), sequence (2), payload,
                // checksum (2); trcd is set equal to type.
                msg.type = pack.substring(4, 6);
                msg.trsq = pack.substring(6, 8);
                msg.msg = pack.substring(8, pack.length() - 2);
                msg.trcd=msg.type;
                if (msg.msg==null) msg.msg="";
            }catch(java.lang.StringIndexOutOfBoundsException ex){
                ex.printStackTrace();
            }catch(java.lang.NumberFormatException ex) {
                ex.printStackTrace();
            }
            // Index and number errors are printed, and the frame still counts as parsed, possibly
            // with fields left unset.
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        // Called on disconnect; cancels and drops the timer while holding _lock.
        _lock.lock();
        if (_timer!=null) {
            _timer.cancel();
            _timer=null;
        }
        _lock.unlock();
    }

    @Override
    public void checkThread() {
        // Each call runs one housekeeping pass; sendCmd, sendValid and setConnect all call it.
        runThread();
    }

    private Lock _lock = new ReentrantLock();
    /**
     * Counts housekeeping passes; its remainders pace validation (every fourth pass) and RSSI
     * reads (every second pass).
     */
    private int _validseq = 0;

    /**
     * Housekeeping pass: paces validation and RSSI reads, sends a heartbeat when the link has been
     * idle, and times out or resends the pending request.
     */
    private synchronized void runThread() {
        _validseq++;

        _stimer = System.currentTimeMillis();

        if (BluetoothControl.isConnected()) {
            if ((btmode<MODE_VALID || btrand.length()!=32) && _validseq%4==0) {
                // sendValid calls checkThread, which re-enters this method under the same monitor.
                // That nested pass raises _validseq to 4k+1, so it does not send validation again.
                sendValid();
            }

            if (_validseq%2==0)
                BluetoothControl.onReadRemoteRssi();
        }
        // More than 900 ms since the last send triggers a heartbeat, and sendDis sends it only in
        // MODE_VALID.
        if (_stimer - BluetoothControl.tmsend > 900)
            sendDis();

        try {
            //检测超时
            if (_req!=null) {
                if (_req._trcd!=null &&
                    (_req._trcd.equals("303119") ||
                     _req._trcd.equals("303112") ||
                     _req._trcd.equals("303117"))) {
                    // Lock, unlock and shake are timed from _tmsend. Past 900 ms the frame is
                    // resent once, marked by _ret 0x0B. Past 1900 ms it is sent a last time and
                    // the request is dropped without notifying the caller.
                    if (_stimer - _req._tmsend > 1900) {
                        BluetoothControl.sendCfg(_req._blecmd);
                        _req = null;
                    } else if (_stimer - _req._tmsend > 900) {
                        if (_req._ret != 0x0B) {
                            _req._ret = 0x0B;   //已重发
                            BluetoothControl.sendCfg(_req._blecmd);
                        }
                    }
                } else {
                    // Other requests fail with EC0174 two seconds after sendCmd, or with EC0177
                    // when their own _expire is nearly reached. If an _hb handler is set, it is
                    // notified instead of the EC0174 response.
                    if (_stimer > _thtime) {
                        if (_req._hb!=null)
                            _req._hb.sendEmptyMessage(0);
                        else
                            UtilsMsg.response(_req._slot, _req._mode, "EC0174");  //接收超时【TCP】
                        _req=null;
                    } else if (_stimer > _req._expire - 3) {
                        UtilsDialog.hideWaiting();
                        UtilsMsg.response(_req._slot, _req._mode, "EC0177");  //远程指令处理超时
                        _req=null;
                    }
                }
            }
        }catch (Exception ex) {
            // Any failure while handling timeouts still hides the waiting dialog.
            UtilsDialog.hideWaiting();
        }
    }

    private void sendDis() {
        if (this.btmode==MODE_VALID) {
            //长度同样是16，填9就出现了问题
            BluetoothControl.sendCfg(cmdTimer());
        }
    }

    /**
     * Builds one frame, where show is the type byte and cmd the payload. The sequence byte
     * increments per frame and wraps from FF to 00. The checksum is the sum of the plaintext
     * frame's bytes modulo 256; it is computed before encryption and appended after it.
     */
    public String getCmd(String show, String cmd, boolean encode) {


        UtilsField.btkey(null);

        gsSequence++;
        if (gsSequence > 0xFF)
            gsSequence = 0;

        // cmd is right-padded with zeros and cut to 30 hex characters (15 bytes). For example, the
        // 12-character validation password becomes the password plus 18 zeros, and a longer cmd is
        // truncated.
        String ss,data= cmd +"0000000000000000000000000000";


        data = data.substring(0, 30);	//补足30个字符

        // Stamps the pending request with this frame's sequence so onMessage can match the reply.
        if (_req!=null && _req._seq.isEmpty())
            _req._seq = String.format("%02X", gsSequence);

        String buff;
        if (encode) {
            if (this.btmode < MODE_VALID)
                buff = String.format("FF11%s%02X%s", show, gsSequence, data);
            else
                buff = String.format("FF12%s%02X%s", show, gsSequence, data);

        } else {
            buff = String.format("FF00%s%02X%s", show, gsSequence, data);
        }

        LogManager.i("EXTRA_DATA BLE Send",buff);

        //校验和
        char[] bs = Hex.hex2char(buff);
        int chc = 0;
        for(char cc : bs)
            chc+=cc;
        chc =chc%0x100;
        //隐藏控制码
        if (encode) {
            //序列号+命令+参数
            data = String.format("%02X%s", gsSequence, data);
            if (this.btmode<MODE_VALID) {
                ss = AESEbcHelper.encrypt(data, UtilsField.btkey(null));
            } else {
                //加密秘钥由车机随机产生
                ss = AESEbcHelper.encrypt(data, this.btrand);
            }

            if (this.btmode<MODE_VALID)
               buff = String.format("FF11%s%s", show, ss);
            else
                buff = String.format("FF12%s%s", show, ss);
        } else {
            // Unencrypted frames keep the sequence byte in clear.
            buff = String.format("FF00%s%02X%s", show, gsSequence, data);
        }
        return String.format("%s%02X", buff, chc);
    }

    /**
     * Validation request: type 33 carrying a fixed password; its reply delivers the session key.
     */
    public String cmdValid() {
        _paswd = "303030303030";
        return getCmd("33", _paswd, this.btencode);
    }
    /**
     * Heartbeat of type 34 whose payload is the current beacon distance formatted as one hex byte.
     */
    public String cmdTimer() {
        //心跳包不加密防止解析失败
        return getCmd("34", String.format("%02X", UtilsApp.gsIbeacon().getDis()), false);
    }
    /**
     * Type 39 frame used for the PKE lock and unlock payloads; its acknowledgement is handled in
     * the type 39 branch of onMessage.
     */
    public String cmdBeacon(String cmd) {
        return getCmd("39", cmd, this.btencode);
    }
    /**
     * Wraps a vehicle command as AA55, a length byte equal to the cmd bytes plus 2, cmd, and a
     * checksum over the bytes after AA55, then sends it as a type 35 frame. Example for 2701:
     * length 04, checksum 04+27+01 = 0x2C, giving AA550427012C.
     */
    public String cmdMake(String cmd) {
        String ss = "AA55" + String.format("%02X", cmd.length() / 2 + 2);
        ss += cmd;

        char[] bs=Hex.hex2char(ss);
        int chc=0;
        for(int i=2;i<bs.length;i++)
            chc+=bs[i];
        ss += String.format("%02X", chc%256);


        return getCmd("35", ss, this.btencode);

    }

    //开启随车启
    public String cmdStart(String cmd) {
        // Appends the stop delay from the device's stopdelay setting as one hex byte; with no
        // device, or a value of 00, it uses 1E (30).
        String time;
        TreeNode dev = UtilsField.curdev();
        if (dev!=null) {
            dev.get("stopdelay");
            time=String.format("%02X", dev.getInt("stopdelay"));
        } else {
            time="1E";
        }

        if (time.equals("00")) time="1E";
        return getCmd("12", cmd+time, this.btencode);
    }

    public String cmdStop(String cmd) {
        return getCmd("12", cmd, this.btencode);
    }

    public String cmdPainc() {
        return getCmd("12", "00000100", this.btencode);
    }

    @Override
    public String getValid() {
        return this.cmdValid();
    }

    /**
     * Maps a transaction code to a frame, and the result depends only on trcd. Lock (303112) and
     * unlock (303117) go out as type 39 beacon frames and record pkecmd, and the other codes are
     * wrapped by cmdMake. An unknown code gives an empty string, which sendCmd still passes to
     * sendCfg.
     */
    @Override
    public String getCmd(String trcd, TreeNode keys) {
        if (trcd.equals("303130"))
            return cmdMake("2701");
        else if (trcd.equals("303131"))
            return this.cmdMake("2701");
        else if (trcd.equals("303124"))
            return this.cmdMake("2602");
        else if (trcd.equals("303125"))
            return this.cmdMake("2602");
        else if (trcd.equals("303126"))
            return this.cmdMake("2602");
        else if (trcd.equals("303127"))
            return this.cmdMake("2602");
        else if (trcd.equals("303120"))
            return this.cmdMake("2601");
        else if (trcd.equals("303121"))
            return this.cmdMake("2601");
        else if (trcd.equals("303122"))
            return this.cmdMake("2601");
        else if (trcd.equals("303101"))
            return cmdMake("2501");
        else if (trcd.equals("303103"))
            return cmdMake("00004000");
        else if (trcd.equals("303110"))
            return cmdMake("2301");
        else if (trcd.equals("303111"))
            return cmdMake("2301");
        else if (trcd.equals("303115"))
            return cmdMake("2302");
        else if (trcd.equals("303116"))
            return cmdMake("2302");
        else if (trcd.equals("303132"))
            return cmdMake("2203");
        else if (trcd.equals("303133"))
            return cmdMake("2204");
            //蓝牙公版指令
        else if (trcd.equals("303112")) {
            pkecmd = "303112";
            return cmdBeacon("00010000");
        }
        else if (trcd.equals("303117")) {
            pkecmd = "303117";
            return cmdBeacon("01000000");
        } else if (trcd.equals("303119"))
            return cmdMake("2309");
        return "";
    }

    /**
     * Marks a pending PKE unlock as locked without sending anything, once more than 4 seconds have
     * passed since the unlock. Returns 0 when it did this, -1 otherwise.
     */
    @Override
    public int sendBleLockSet() {
        //闭环Pke状态
        if(!UtilsField.isBlePke()) return -1;
        if (BLESend._unlocked > BLESend._locked) {
            //各种状态监测将不在触发并且不在接收排挡
            if (BLESend._timeunlock > 0 && System.currentTimeMillis() - BLESend._timeunlock > 4000) {
                BLESend._locked = BLESend._unlocked;
                BLESend._timelock = BLESend._tmlock = System.currentTimeMillis();

                return 0;
            }
        }
        return -1;
    }

    /**
     * Sends the PKE lock in two cases: when an unlock is outstanding (_unlocked ahead of _locked),
     * or when the counters are equal, no lock acknowledgement is recorded and at least 3 seconds
     * have passed since the last lock. In both cases more than 4 seconds must have passed since
     * the last unlock.
     */
    @Override
    public int sendBleLock() {
        if (!UtilsField.isBlePke() || !isValid())
            return -1;

        if (BLESend._unlocked == BLESend._locked && BLESend._tmlock == 0 ||
            BLESend._unlocked > BLESend._locked) {
            if (BLESend._unlocked <= BLESend._locked &&
                (BLESend._tmlock != 0 || System.currentTimeMillis() - BLESend._timelock < 3000))
                return -1;

            //各种状态监测将不在触发并且不在接收排挡
            if (BLESend._timeunlock > 0 && System.currentTimeMillis() - BLESend._timeunlock > 4000) {


                CmdRequest devs = new CmdRequest();
                devs._keys = new TreeNode();

                devs._ip = "";
                devs._domain = "";
                devs._domain2 = "";
                devs._domain3 = "";
                devs._port = Server.getPortCmd();
                devs._timeout = Server.getTimeout();
                devs._expire = System.currentTimeMillis() + devs._timeout;
                devs._slot = -1;
                devs._mode = 1;
                devs._trcd = "303112";

                sendCmd(devs);

                // The counters are equalized and _tmlock is cleared; the type 39 acknowledgement
                // sets _tmlock later.
                BLESend._locked = BLESend._unlocked;
                BLESend._tmlock = 0;
                BLESend._timelock = System.currentTimeMillis();
                return 0;
            }
        }

        return -1;
    }

    /**
     * With an unlock still outstanding, a resend waits until no acknowledgement has arrived and
     * 2.9 seconds have passed. With equal counters, only the initial state (both 0) may unlock.
     */
    @Override
    public int sendBleUnlock() {

        if (UtilsField.isBlePke() && this.isValid()) {

            if (BLESend._unlocked != BLESend._locked) {
                if (BLESend._tmunlock != 0 || System.currentTimeMillis() - BLESend._timeunlock < 2900)
                    return -1;
            } else if (BLESend._unlocked > 0) {
                return -1;
            }

            CmdRequest devs = new CmdRequest();
            devs._keys = new TreeNode();

            devs._ip = "";
            devs._domain = "";
            devs._domain2 = "";
            devs._domain3 = "";
            devs._port = Server.getPortCmd();
            devs._timeout = Server.getTimeout();
            devs._expire = System.currentTimeMillis() + devs._timeout;
            devs._slot = -1;
            devs._mode = 1;
            devs._trcd = "303117";

            sendCmd(devs);

            //记录蓝牙通迅成功时间
            BLESend._unlocked = BLESend._locked + 1;
            BLESend._tmunlock = 0;
            BLESend._timeunlock = System.currentTimeMillis();

            return 0;
        }
        return -1;
    }

    /**
     * Acts only when config.bleshake is positive and the unit is validated. It then sends the
     * shake command 303119, stamping _tmsend so runThread can time its resends, and plays the
     * shake sound.
     */
    @Override
    public void sendShake() {

        if (UtilsApp.gsRuntime().getInt("config.bleshake") <= 0)
            return;

        if (isValid()) {
            CmdRequest devs = new CmdRequest();
            devs._keys = new TreeNode();

            devs._ip = Server.getIp();
            devs._domain = Server.getDomain();
            devs._domain2 = Server.getDomain2();
            devs._domain3 = Server.getDomain3();
            devs._port = Server.getPortCmd();
            devs._timeout = Server.getTimeout();
            devs._expire = System.currentTimeMillis() + devs._timeout;
            devs._tmsend = System.currentTimeMillis();
            devs._slot = -1;
            devs._mode = 1;
            devs._trcd = "303119";

            sendCmd(devs);

            MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
        }
    }

    @Override
    public boolean isValid() {
        return btmode == MODE_VALID;
    }

    /**
     * True in every mode but MODE_UNKNOWN, so also while the unit is still waiting for the key.
     */
    public boolean isConnect() {
        return btmode != MODE_UNKNOWN;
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
}
