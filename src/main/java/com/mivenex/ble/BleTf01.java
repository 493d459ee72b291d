/*
 * Runs a Bluetooth LE command channel to a device: it builds fixed-length hex frames, optionally
 * AES-encrypted, sends them through BluetoothControl, and reassembles and parses the reply frames.
 * A connection moves through the modes. setConnect sets MODE_GET_RAND, then runThread keeps
 * sending a validation frame until a type "33" reply stores btrand and sets MODE_VALID, and later
 * frames are encrypted with btrand. sendCmd keeps one pending request in _req, onMessage matches
 * replies to it by sequence number, and runThread times it out. Mode, key and sequence fields are
 * static, so every instance shares them.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleTf01 extends IBleCmd {

    /**
     * The mode values are ordered, and checks such as btmode < MODE_VALID and btmode < 3 depend on
     * that order.
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;
    static int btmode = 0;

    static int gsi = 0;
    /**
     * Frame sequence number, kept in 0..255 so it always formats as two hex digits.
     */
    static int gsSequence = 0;
    int _init = 0;
    String _setpaswd;
    String _paswd;
    char _spaswd;
    static String btrandkey = "";
    static String btfirm = "";
    static String enbtfirm = "";
    static String enbtrand = "";
    /**
     * When true, getCmd builds encrypted FF11/FF12 frames and parseMsg decrypts them; when false,
     * frames go out with the plain FF00 header.
     */
    public static boolean btencode = true;
    /**
     * runThread treats the link as validated only when this holds exactly 32 hex characters, the
     * length of a 16-byte AES key.
     */
    static String btrand = "";
    private Lock _cmdlock = new ReentrantLock();
    private Lock _seqlock = new ReentrantLock();

    /**
     * Padding that getCmd appends to every payload before it cuts the payload to 30 hex
     * characters.
     */
    final String gsFill = "00000000000000000000000000000000";

    CmdRequest _req;
    long _stime;
    /**
     * Reply deadline, set to two seconds after _stime and checked by runThread.
     */
    long _thtime;

    private long _stimer;
    private Timer _timer;
    
    @Override
    public void sendCmd(CmdRequest req) {
        // Runs one timer tick first, so a stale pending request expires before _req is replaced.
        checkThread();

        // Commands go out only on a validated, connected link; otherwise the caller's _hb handler
        // is told at once and no request is kept.
        if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
            // Holding _cmdlock keeps onMessage from matching a reply against a half-set _req.
            _cmdlock.lock();
            _req = req;
            // An empty _seq tells getCmd to stamp this frame's sequence number into the request,
            // so the reply can later be matched by trsq.
            _req._seq = "";
            String sd = getCmd(req._trcd, req._keys);

            _stime = System.currentTimeMillis();
            _thtime = _stime + 2000;

            ControllerHelper.addLoadingText("lang.tips.command");
            ControllerHelper.addLoadingText("lang.tips.conn_tcp");
            ControllerHelper.addLoadingText("lang.tips.request");
            ControllerHelper.addLoadingText("lang.tips.wait_srv");
            BluetoothControl.sendCfg(sd);
            ControllerHelper.addLoadingText("lang.tips.response");
            _cmdlock.unlock();
        } else {
            if (req._hb != null) {
                req._hb.sendEmptyMessage(0);
            }
            _req = null;
        }
    }

    @Override
    public void initFrimUpdate(OnBleMsg msg, int vers) {
    }

    int getkey() {
        // Keeps the first 30 characters of the stored key; a shorter key makes substring throw.
        _paswd = UtilsField.btkey();
        _paswd = _paswd.substring(0, 30);
        return 0;
    }

    @Override
    public void sendValid() {
        // Sends only in MODE_GET_RAND or MODE_SET_RAND, that is, after connecting but before
        // validation.
        if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {
            String sd = cmdValid();
            BluetoothControl.sendCfg(sd);
        }
        // This re-enters runThread, which may call sendValid again. For example, when runThread
        // reaches _validseq 4 and calls here, the nested tick raises it to 5, which is not a
        // multiple of 4, so the recursion stops after one level.
        checkThread();
    }

    @Override
    public void setConnect(boolean conn) {
        if (conn) {
            btmode = MODE_GET_RAND;
            checkThread();
            getkey();
        } else {
            // On disconnect the mode drops to unknown and clear() stops the timer; btrand is not
            // reset here.
            btmode = MODE_UNKNOWN;
            clear();
        }
        UtilsField.updateBtSt();
    }

    String buf;
    int mlen = 0;

    @Override
    public boolean onRecvice(String msg) {
        // Frames are fixed at 20 bytes, 40 hex characters. While mlen is 0 the buffer is still
        // searching for a frame start.
        if (mlen > 0) {
            buf += msg;
        } else {
            buf += msg;
            // skip until a frame header is found
            while (buf.length() >= 6 && !buf.substring(0, 2).equals("FF")) {
                buf = buf.substring(2);
            }
            if (buf.length() >= 2) {
                mlen = 20 * 2;
            }
        }
        // Only one frame is consumed per call; any extra data stays in buf for later calls.
        if (mlen > 0 && buf.length() >= mlen) {
            onMessage();
            return true;
        }
        return false;
    }

    public void parserStatus(BtMsg msg) {
        TreeNode dev = UtilsField.curdev();
        char[] cs = Hex.hex2char(msg.msg);

        // Needs at least 10 hex characters of body. trsq picks the status item and trcd picks its
        // on/off value.
        if (dev != null && msg.msg.length() >= 10) {
            TreeNode ln = dev.node("lloc");
            try {
                char c = cs[0];
                if (msg.trsq.equals("35")) {
                    if (msg.trcd.equals("01")) {
                        ln.set("lockst", "1");
                    } else {
                        ln.set("lockst", "0");
                    }
                } else if (msg.trsq.equals("24")) {
                    ln.set("acc", "0");
                    ln.set("eng", "0");
                } else if (msg.trsq.equals("26")) {
                    ln.set("acc", "1");
                    ln.set("eng", "1");
                } else if (msg.trsq.equals("27")) {
                    if (msg.trcd.equals("01")) {
                        ln.set("trunk", "1");
                    } else {
                        ln.set("trunk", "0");
                    }
                }
                UtilsField.parseVstStatus(ln);
                UtilsField.sendUpdate(0, null);

                // A waiting delegate is finished only when the newly parsed acc state equals the
                // flag it waits for.
                IAction.Delegate wait = ConnTcpStatus.getWait();
                UtilsField.parseStatus(ln);
                UtilsField.updateDevStatus(ln);

                if (wait != null && UtilsField.getStAcc(ln) == ConnTcpStatus.getWaitFlag()) {
                    wait.finishExecute(0, null);
                    ConnTcpStatus.clearWait();
                }
            } catch (Exception ex) {
            }
        }
    }

    public void onMessage() {
        BtMsg msg = new BtMsg();
        if (getResponse(msg) && msg.trcd != null && msg.type != null) {
            // Type "69" carries device status, "33" answers validation, "35" answers cmdMake
            // frames, and any other type (for example "12" from start, stop or panic) goes to the
            // last branch.
            if (msg.type.equals("69")) {
                parserStatus(msg);
            } else {
                if (msg.type.equals("33")) {
                    // The session key is rebuilt from the decrypted sequence byte plus the body,
                    // giving 32 hex characters for a 40-character frame.
                    btrand = msg.trsq + msg.msg;
                    btmode = MODE_VALID;
                    UtilsField.updateBtSt();
                    // Releases BLESend so queued commands can proceed now that the link is
                    // validated.
                    BLESend.Unlock();
                } else if (msg.type.equals("35")) {
                    // Locks are always taken _cmdlock first and then _seqlock, the same order in
                    // both reply branches.
                    _cmdlock.lock();
                    if (_req != null) {
                        _seqlock.lock();
                        TreeNode dev = new TreeNode();
                        if (_req._seq == null && msg.trcd.equals("35")) {
                            if (_req._hbs != null) {
                                _req._hbs.sendEmptyMessage(0);
                            }
                            _req._bleparm = "suc";
                            UtilsField.setRetCode(dev, "000000");
                            CmdHelper.sendMessage(_req._slot, 0, dev);
                            _req = null;
                            UtilsDialog.hideWaiting();
                        } else if (_req._seq.equals(msg.trsq)) {
                            if (_req._hbs != null) {
                                _req._hbs.sendEmptyMessage(0);
                            }
                            _req._bleparm = "suc";
                            UtilsField.setRetCode(dev, "000000");
                            CmdHelper.sendMessage(_req._slot, 0, dev);
                            _req = null;
                            UtilsDialog.hideWaiting();
                        }
                        _seqlock.unlock();
                    }
                    _cmdlock.unlock();
                } else {
                    _cmdlock.lock();
                    if (_req != null) {
                        _seqlock.lock();
                        TreeNode dev = new TreeNode();
                        if (_req._seq == null && msg.trcd.equals("12")) {
                            if (_req._hbs != null) {
                                _req._hbs.sendEmptyMessage(0);
                            }
                            _req._bleparm = "suc";
                            UtilsField.setRetCode(dev, "000000");
                            CmdHelper.sendMessage(_req._slot, 0, dev);
                            _req = null;
                            UtilsDialog.hideWaiting();
                        } else if (_req._seq.equals(msg.trsq)) {
                            if (_req._hbs != null) {
                                _req._hbs.sendEmptyMessage(0);
                            }
                            _req._bleparm = "suc";
                            UtilsField.setRetCode(dev, "000000");
                            CmdHelper.sendMessage(_req._slot, 0, dev);
                            _req = null;
                            UtilsDialog.hideWaiting();
                        }
                        _seqlock.unlock();
                    }
                    _cmdlock.unlock();
                }
            }
        }
    }

    @Override
    public boolean getResponse(BtMsg msg) {
        // Takes exactly one frame from the front of the buffer and resets mlen, so the next
        // onRecvice call searches for a header again.
        if (buf.length() >= mlen) {
            String pack = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(pack, msg);
        }
        return false;
    }

    public boolean chkRsp(String pack) {
        return true;
    }
    
    /**
     * Frame layout is "FF", a 2-character encoding, a 2-character type, the body, and a
     * 2-character checksum. In a 40-character frame the body fills positions 6 to 38, which is one
     * AES block.
     */
    public boolean parseMsg(String pack, BtMsg msg) {
        if(pack.length() < 6){
            return false;
        }
        
        // This header switches the link to MODE_SET_RAND and is not passed on as a message.
        if (pack.substring(0, 8).equals("FF050200")) {
            btmode = MODE_SET_RAND;
            return false;
        }

        if (!chkRsp(pack)) {
            return false;
        }
        try {
            msg.pack = pack;
            if (btencode) {
                String enc = pack.substring(2, 4);
                // Encoding "11" is decrypted with the fixed key, "12" with the session key btrand,
                // and any other value is read as plain text.
                if (enc.equals("11")) {
                    String ms = pack.substring(6, pack.length() - 2);
                    String be = ms;
                    // The encrypted body must be whole 16-byte blocks, which is 32 hex characters
                    // each.
                    if (be.length() % 32 != 0) {
                        return false;
                    }
                    UtilsField.btkey(null);
                    String bd = AESEbcHelper.decrypt(be, "00000000000000000000000000000000");
                    // Rebuilding the frame with the decrypted body lets the field offsets below
                    // work the same for plain and encrypted frames.
                    pack = pack.substring(0, 6) + bd + pack.substring(pack.length() - 2);
                } else if (enc.equals("12")) {
                    String ms = pack.substring(6, pack.length() - 2);
                    String be = ms;
                    if (be.length() % 32 != 0) {
                        return false;
                    }
                    String bd = AESEbcHelper.decrypt(be, btrand);
                    pack = pack.substring(0, 6) + bd + pack.substring(pack.length() - 2);
                }
            }

            // After decryption the first body byte is the sequence (trsq), and trcd repeats the
            // type.
            msg.type = pack.substring(4, 6);
            msg.trsq = pack.substring(6, 8);
            msg.msg = pack.substring(8, pack.length() - 2);
            msg.trcd = msg.type;

            if (msg.msg == null) {
                msg.msg = "";
            }
        } catch (StringIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    @Override
    public void clear() {
        // _lock is declared below, but Java sets up instance fields before any method can run, so
        // it is never null here.
        _lock.lock();
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    private Lock _lock = new ReentrantLock();
    
    @Override
    public void checkThread() {
        runThread();
    }

    private int _validseq = 0;
    private void runThread() {
        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected()) {
            // Once validated, each tick only requests an RSSI read; before validation, one tick in
            // four sends a validation frame.
            if (btmode >= MODE_VALID && btrand.length() == 32) {
                BluetoothControl.onReadRemoteRssi();
            } else {
                _validseq++;
                if ((_validseq % 4) == 0) {
                    sendValid();
                }
            }
        }

        if (_req != null) {
            // A request past its two-second deadline is reported to _hb or answered with error
            // code EC0174. One that is not past the deadline but is within 3 of its own _expire is
            // dropped without notice.
            if (_stimer > _thtime) {
                if (_req._hb != null) {
                    _req._hb.sendEmptyMessage(0);
                } else {
                    UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                }
                _req = null;
            } else if (_stimer > (_req._expire - 3)) {
                _req = null;
            }
        }
    }

    public String getCmd(String trcd, String msg, boolean valid) {
        UtilsField.btkey(null);

        // The counter increases before each frame and wraps from 255 back to 0.
        gsSequence++;
        if (gsSequence > 255) {
            gsSequence = 0;
        }

        // The payload is padded and then cut to 30 hex characters, so the sequence byte plus the
        // payload makes exactly one 16-byte block.
        String p = msg + gsFill;
        p = p.substring(0, 30);

        // Only the first frame built for a request stamps its sequence; later frames leave
        // _req._seq unchanged.
        if (_req != null && _req._seq.isEmpty()) {
            _req._seq = String.format("%02X", gsSequence);
        }

        String tm;
        if (valid) {
            if (btmode < 3) {
                tm = String.format("FF11%s%02X%s", trcd, gsSequence, p);
            } else {
                tm = String.format("FF12%s%02X%s", trcd, gsSequence, p);
            }
        } else {
            tm = String.format("FF00%s%02X%s", trcd, gsSequence, p);
        }

        // checksum over the plain frame
        char[] cs = Hex.hex2char(tm);
        int codesum = 0;
        for (char c : cs) {
            codesum += c;
        }
        codesum = codesum % 256;

        // Encrypted frames keep the header and trcd in the clear and replace the sequence and
        // payload with their ciphertext. Before validation the fixed key is used, after it btrand.
        if (valid) {
            String temp = String.format("%02X%s", gsSequence, p);
            String td;
            if (btmode < 3) {
                UtilsField.btkey(null);
                td = AESEbcHelper.encrypt(temp, "00000000000000000000000000000000");
            } else {
                td = AESEbcHelper.encrypt(temp, btrand);
            }

            if (btmode < 3) {
                tm = String.format("FF11%s%s", trcd, td);
            } else {
                tm = String.format("FF12%s%s", trcd, td);
            }
        } else {
            tm = String.format("FF00%s%02X%s", trcd, gsSequence, p);
        }

        // With a two-character trcd the frame comes to 40 hex characters, the same fixed length
        // onRecvice expects.
        tm = String.format("%s%02X", tm, codesum);
        return tm;
    }

    public String cmdTimer() {
        return getCmd("34", "", btencode);
    }

    public String cmdValid() {
        _paswd = "000000000000000000000000000000";
        return getCmd("33", _paswd, btencode);
    }

    public String cmdBeacon(String msg) {
        return getCmd("36", msg, btencode);
    }
    
    public String cmdMake(String msg) {
        return getCmd("35", msg, btencode);
    }

    /**
     * The device's stopdelay, as two hex digits, is added after the caller's payload. 0x1E is used
     * when there is no device or the value is 0. For example, a stopdelay of 10 adds "0A".
     */
    public String cmdStart(String msg) {
        String sd = "1E";
        TreeNode dev = UtilsField.curdev();
        if (dev != null) {
            dev.get("stopdelay");
            sd = String.format("%02X", dev.getInt("stopdelay"));
        }
        if (sd.equals("00")) {
            sd = "1E";
        }
        sd = msg + sd;

        return getCmd("12", sd, btencode);
    }

    public String cmdStop(String msg) {
        return getCmd("12", msg, btencode);
    }

    public String cmdPainc() {
        return getCmd("12", "00000100", btencode);
    }

    @Override
    public boolean isValid() {
        // Validated means the type "33" reply has been handled; isConnect only needs any mode
        // other than unknown.
        return btmode == MODE_VALID;
    }

    public boolean isConnect() {
        return btmode != MODE_UNKNOWN;
    }

    @Override
    public String getValid() {
        return cmdValid();
    }

    @Override
    public void sendFirm(String msg) {
    }

    @Override
    public void sendFirmCheck(String msg) {
    }

    @Override
    public void sendFirmInfo(String msg) {
    }

    @Override
    public void sendFirmUpdate(String msg) {
    }

    /**
     * Maps each request code to a fixed cmdMake or panic payload; codes not listed give an empty
     * string.
     */
    @Override
    public String getCmd(String trcd, TreeNode keys) {
        if (trcd.equals("303130")) {
            return cmdMake("08000000");
        }
        if (trcd.equals("303131")) {
            return cmdMake("00080000");
        }
        if (trcd.equals("303124")) {
            return cmdMake("00002000");
        }
        if (trcd.equals("303125")) {
            return cmdMake("00020000");
        }
        if (trcd.equals("303126")) {
            return cmdMake("00030000");
        }
        if (trcd.equals("303127")) {
            return cmdMake("00070000");
        }
        if (trcd.equals("303120")) {
            return cmdMake("020000");
        }
        if (trcd.equals("303121")) {
            return cmdMake("030000");
        }
        if (trcd.equals("303122")) {
            return cmdMake("070000");
        }
        if (trcd.equals("303101")) {
            return cmdPainc();
        }
        if (trcd.equals("303103")) {
            return cmdMake("00004000");
        }
        if (trcd.equals("303110")) {
            return cmdMake("00010000");
        }
        if (trcd.equals("303111")) {
            return cmdMake("00050000");
        }
        if (trcd.equals("303115")) {
            return cmdMake("01000000");
        }
        if (trcd.equals("303116")) {
            return cmdMake("05000000");
        }
        if (trcd.equals("303112")) {
            return cmdMake("01000000");
        }
        if (trcd.equals("303117")) {
            return cmdMake("00000000");
        }
        if (trcd.equals("303132")) {
            return cmdMake("00040000");
        }
        if (trcd.equals("303133")) {
            return cmdMake("04000000");
        }
        return "";
    }

    @Override
    public int bleShake() {
        return 0;
    }

    @Override
    public int bleUnLock() {
        return 0;
    }

    @Override
    public int bleLock() {
        return 0;
    }
}
