/*
 * Builds framed hex commands for a BLE device, reassembles its replies from received hex text, and
 * turns those replies into request completions and device state. onRecvice appends incoming text
 * to buf, realigns it to an FF55 header and derives the frame length mlen; once a whole frame is
 * buffered, onMessage cuts it out through getResponse and parseMsg. A frame whose type equals the
 * pending request's _blecmd completes that request with return code 000000, and status-carrying
 * types are then decoded by parserStatus. The link mode lives in the static btmode shared by every
 * instance, and sendCmd only transmits while it is MODE_VALID.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleZX01 extends IBleCmd {
    public static boolean btencode = true;

    static String btfirm = "";

    static String btrand = "";

    static String btrandkey = "";

    /**
     * Static link mode shared by all instances; setConnect and sendValid write it, and isValid,
     * isConnect and sendCmd read it.
     */
    static int btmode;

    static int gsi = 0;

    /**
     * Static frame counter bumped by every framing call and wrapped back to 0 after 255, so it
     * always fits the one-byte sequence field.
     */
    static int gsSequence;

    static String enbtfirm = "";

    static String enbtrand = "";

    /**
     * Values of btmode; within this class only MODE_UNKNOWN and MODE_VALID are ever assigned.
     */
    static final int MODE_GET_RAND = 1;

    static final int MODE_SET_RAND = 2;

    static final int MODE_UNKNOWN = 0;

    static final int MODE_VALID = 3;

    /**
     * Taken by sendCmd while it sets _req and sends, and by the fallback branch of onMessage, so
     * those two don't change _req at the same time.
     */
    private Lock _cmdlock = new ReentrantLock();

    public boolean isValid() {
        return btmode == MODE_VALID;
    }

    private Timer _timer;

    private long _stimer;

    /**
     * Any mode other than MODE_UNKNOWN counts as connected, not just MODE_VALID.
     */
    public boolean isConnect() {
        return btmode != MODE_UNKNOWN;
    }

    int _init;

    String _uuid;

    String _paswd;

    char _spaswd;

    String _setpaswd;

    /**
     * The one pending request. sendCmd sets it, getCmd(String, TreeNode) writes its _blecmd, and
     * onMessage clears it once a frame of that type arrives; a new sendCmd replaces it.
     */
    CmdRequest _req;

    /**
     * Send time of the latest command; _thtime is set 5000 ms after it.
     */
    long _stime;

    long _thtime;

    /**
     * Guards the match-and-complete step on _req inside onMessage.
     */
    private Lock _seqlock = new ReentrantLock();

    final String gsFill = "00000000000000000000000000000000";

    /**
     * Received hex text not yet consumed; each byte takes two characters.
     */
    String buf;

    /**
     * Character length of the frame at the head of buf, 0 while unknown; onRecvice sets it from
     * the length byte and getResponse resets it.
     */
    int mlen = 0;

    /**
     * Decodes a frame's payload by its trcd, putting lock, ignition and door flags on sta and
     * settings directly on the current device node, then hands sta to SendTcpStatus. Nothing
     * happens when there is no current device or the payload is shorter than four hex characters,
     * i.e. two bytes.
     */
    public void parserStatus(BtMsg rsp) {
        TreeNode node = UtilsField.curdev();
        TreeNode sta = new TreeNode();
        Hex.hex2char(rsp.msg);
        if (node != null && rsp.msg.length() >= 4) {
            // sta is filled from the device's lloc child before this frame's fields are set, so
            // fields the frame doesn't touch carry lloc's values.
            sta.copy(node.node("lloc"));
            try {
                // Types 00 and 0A share one layout: the first byte is a lock state code and the
                // second a door state.
                if (rsp.trcd.equals("00")) {
                    String lockst = rsp.msg.substring(0, 2);
                    String dor = rsp.msg.substring(2, 4);
                    // Each listed code sets lockst, acc and eng together; e.g. 02 gives lockst 0,
                    // acc 1, eng 0, while an unlisted code like 05 leaves all three as taken from
                    // lloc.
                    if (lockst.equals("01")) {
                        sta.set("lockst", "0");
                        sta.set("acc", "1");
                        sta.set("eng", "1");
                    } else if (lockst.equals("02")) {
                        sta.set("lockst", "0");
                        sta.set("acc", "1");
                        sta.set("eng", "0");
                    } else if (lockst.equals("03")) {
                        sta.set("lockst", "0");
                        sta.set("acc", "0");
                        sta.set("eng", "0");
                    } else if (lockst.equals("04")) {
                        sta.set("lockst", "0");
                        sta.set("acc", "0");
                        sta.set("eng", "0");
                    } else if (lockst.equals("06")) {
                        sta.set("lockst", "1");
                        sta.set("acc", "0");
                        sta.set("eng", "0");
                    } else if (lockst.equals("07")) {
                        sta.set("lockst", "1");
                        sta.set("acc", "0");
                        sta.set("eng", "0");
                    } else if (lockst.equals("09")) {
                        sta.set("lockst", "0");
                        sta.set("acc", "0");
                        sta.set("eng", "0");
                    } else if (lockst.equals("0A")) {
                        sta.set("lockst", "1");
                        sta.set("acc", "1");
                        sta.set("eng", "1");
                    }
                    // Only 01 sets dorst and all four door fields to 1; any other door byte sets
                    // them all to 0.
                    if (dor.equals("01")) {
                        sta.set("dorst", "1");
                        sta.set("dor_lf", "1");
                        sta.set("dor_lb", "1");
                        sta.set("dor_rf", "1");
                        sta.set("dor_rb", "1");
                    } else {
                        sta.set("dorst", "0");
                        sta.set("dor_lf", "0");
                        sta.set("dor_lb", "0");
                        sta.set("dor_rf", "0");
                        sta.set("dor_rb", "0");
                    }
                } else if (rsp.trcd.equals("0A")) {
                    String lockst = rsp.msg.substring(0, 2);
                    String dor = rsp.msg.substring(2, 4);
                    if (lockst.equals("01")) {
                        sta.set("lockst", "0");
                        sta.set("acc", "1");
                        sta.set("eng", "1");
                    } else if (lockst.equals("02")) {
                        sta.set("lockst", "0");
                        sta.set("acc", "1");
                        sta.set("eng", "0");
                    } else if (lockst.equals("03")) {
                        sta.set("lockst", "0");
                        sta.set("acc", "0");
                        sta.set("eng", "0");
                    } else if (lockst.equals("04")) {
                        sta.set("lockst", "0");
                        sta.set("acc", "0");
                        sta.set("eng", "0");
                    } else if (lockst.equals("06")) {
                        sta.set("lockst", "1");
                        sta.set("acc", "0");
                        sta.set("eng", "0");
                    } else if (lockst.equals("07")) {
                        sta.set("lockst", "1");
                        sta.set("acc", "0");
                        sta.set("eng", "0");
                    } else if (lockst.equals("09")) {
                        sta.set("lockst", "0");
                        sta.set("acc", "0");
                        sta.set("eng", "0");
                    } else if (lockst.equals("0A")) {
                        sta.set("lockst", "1");
                        sta.set("acc", "1");
                        sta.set("eng", "1");
                    }
                    if (dor.equals("01")) {
                        sta.set("dorst", "1");
                        sta.set("dor_lf", "1");
                        sta.set("dor_lb", "1");
                        sta.set("dor_rf", "1");
                        sta.set("dor_rb", "1");
                    } else {
                        sta.set("dorst", "0");
                        sta.set("dor_lf", "0");
                        sta.set("dor_lb", "0");
                        sta.set("dor_rf", "0");
                        sta.set("dor_rb", "0");
                    }
                } else if (rsp.trcd.equals("0D")) {
                    // Type 0D is an alarm: codes 01 to 04 in the first byte each show one toast
                    // message, and other codes show nothing.
                    String code = rsp.msg.substring(0, 2);
                    String param = rsp.msg.substring(2, 4);
                    if (code.equals("01")) {
                        ToastUtil.makeText("震动报警", 17);
                    } else if (code.equals("02")) {
                        ToastUtil.makeText("非法开门", 17);
                    } else if (code.equals("03")) {
                        ToastUtil.makeText("非法点火", 17);
                    } else if (code.equals("04")) {
                        ToastUtil.makeText("非法操作", 17);
                    }
                } else if (rsp.trcd.equals("22")) {
                    // Type 22 unpacks two flag bytes onto the device node. Byte 0 bit n becomes
                    // bitn; from byte 1, bit 0 becomes bit10 and bit pairs (2,1), (4,3), (7,6)
                    // become two-character strings, high bit first. E.g. byte 1 = 0x44 (01000100)
                    // gives bit10 0, bit12 10, bit14 00, bit17 01.
                    char[] bit = Hex.decodeHex(rsp.msg.toCharArray());
                    node.set("bit0", (bit[0] & (1 << 0)) > 0 ? "1" : "0");
                    node.set("bit1", (bit[0] & (1 << 1)) > 0 ? "1" : "0");
                    node.set("bit2", (bit[0] & (1 << 2)) > 0 ? "1" : "0");
                    node.set("bit3", (bit[0] & (1 << 3)) > 0 ? "1" : "0");
                    node.set("bit4", (bit[0] & (1 << 4)) > 0 ? "1" : "0");
                    node.set("bit5", (bit[0] & (1 << 5)) > 0 ? "1" : "0");
                    node.set("bit6", (bit[0] & (1 << 6)) > 0 ? "1" : "0");
                    node.set("bit7", (bit[0] & (1 << 7)) > 0 ? "1" : "0");
                    node.set("bit10", (bit[1] & (1 << 0)) > 0 ? "1" : "0");
                    node.set("bit12", ((bit[1] & (1 << 2)) > 0 ? "1" : "0")
                            + ((bit[1] & (1 << 1)) > 0 ? "1" : "0"));
                    node.set("bit14", ((bit[1] & (1 << 4)) > 0 ? "1" : "0")
                            + ((bit[1] & (1 << 3)) > 0 ? "1" : "0"));
                    node.set("bit17", ((bit[1] & (1 << 7)) > 0 ? "1" : "0")
                            + ((bit[1] & (1 << 6)) > 0 ? "1" : "0"));
                } else if (rsp.trcd.equals("10")) {
                    // Types 10, 12, 14 and 16 report settings as one-byte hex fields stored as
                    // decimal strings; e.g. payload 1E gives 303413_delay 30.
                    node.set("303413_delay", "" + Long.parseLong(rsp.msg.substring(0, 2), 16));
                } else if (rsp.trcd.equals("12")) {
                    node.set("303410_delay", "" + Long.parseLong(rsp.msg.substring(0, 2), 16));
                } else if (rsp.trcd.equals("14")) {
                    node.set("303430_times", "" + Long.parseLong(rsp.msg.substring(0, 2), 16));
                    node.set("303430_delay", "" + Long.parseLong(rsp.msg.substring(2, 4), 16));
                } else if (rsp.trcd.equals("16")) {
                    node.set("303434_enable", "" + Long.parseLong(rsp.msg.substring(0, 2), 16));
                    node.set("303434_times", "" + Long.parseLong(rsp.msg.substring(2, 4), 16));
                    node.set("303434_delay", "" + Long.parseLong(rsp.msg.substring(4, 6), 16));
                }
                // Reached for every trcd, so sta is forwarded even when the frame only wrote
                // settings onto the device node.
                SendTcpStatus.onStatusBt(sta);
            } catch (NullPointerException e) {
                // A payload too short for its type's layout, such as type 16 with four characters
                // where six are read, throws here; it is only logged and SendTcpStatus is skipped
                // for that frame.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Disconnecting sets MODE_UNKNOWN and cancels the timer through clear, connecting sets
     * MODE_VALID; both publish btol as 0 or 1 in the swap store and push an update so listeners
     * see the change.
     */
    public void setConnect(boolean connect) {
        if (!connect) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsApp.gsSwap().set("btol", "0");
            UtilsField.sendUpdate(0, null);
        } else {
            btmode = MODE_VALID;
            UtilsApp.gsSwap().set("btol", "1");
            UtilsField.sendUpdate(0, null);
        }
    }

    /**
     * Guards _timer inside clear.
     */
    private Lock _lock = new ReentrantLock();

    /**
     * Transmits only when the mode is valid and BluetoothControl reports a link. Otherwise the
     * request's _hb handler, if present, gets message 0 and _req is cleared, so a later reply
     * can't complete it.
     */
    public void sendCmd(CmdRequest req) {
        checkThread();
        if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
            _cmdlock.lock();
            // _req has to be set and its _seq emptied before getCmd runs: the code mapping writes
            // _req._blecmd and the framing step stamps the sequence into an empty _seq.
            _req = req;
            _req._seq = "";
            String cmd = getCmd(req._trcd, req._keys);
            _stime = System.currentTimeMillis();
            _thtime = _stime + 5000;
            // An empty command means the trcd has no mapping; the caller's slot receives return
            // code EC0179 instead of anything being sent.
            if (cmd.isEmpty()) {
                TreeNode node = new TreeNode();
                UtilsField.setRetCode(node, "EC0179");
                CmdHelper.sendMessage(req._slot, 0, node);
            } else {
                BluetoothControl.sendCfg(cmd);
            }
            _cmdlock.unlock();
        } else {
            if (req._hb != null) {
                req._hb.sendEmptyMessage(0);
            }
            _req = null;
        }
    }

    int _clrlock = 0;

    /**
     * Handles one complete frame from buf. For types 0A, 22, 10, 12, 14 and 16 it first completes
     * a matching request, then runs parserStatus; type 00 only runs parserStatus; any other type
     * only completes. Matching compares _blecmd with trcd, which parseMsg sets equal to the type
     * byte.
     */
    public void onMessage() {
        BtMsg msg = new BtMsg();
        TreeNode node = new TreeNode();
        if (getResponse(msg)) {
            // parseMsg can return true with type or trcd unset when a frame is too short for its
            // slices; such frames are dropped here.
            if (msg.trcd == null || msg.type == null) {
                return;
            }
            // Type 00 is an unsolicited status frame, so it never completes a request.
            if (msg.type.equals("00")) {
                parserStatus(msg);
            } else if (msg.type.equals("0A")) {
                // Completion notifies _hbs, marks _bleparm as suc, sends 000000 to the request's
                // slot, clears _req and hides the waiting dialog; a frame of another type leaves
                // the request pending.
                if (_req != null) {
                    _seqlock.lock();
                    if (_req._blecmd.equals(msg.trcd)) {
                        if (_req._hbs != null) {
                            _req._hbs.sendEmptyMessage(0);
                        }
                        _req._bleparm = "suc";
                        node.clear();
                        UtilsField.setRetCode(node, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, node);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                    _seqlock.unlock();
                }
                parserStatus(msg);
            } else if (msg.type.equals("22")) {
                if (_req != null) {
                    _seqlock.lock();
                    if (_req._blecmd.equals(msg.trcd)) {
                        if (_req._hbs != null) {
                            _req._hbs.sendEmptyMessage(0);
                        }
                        _req._bleparm = "suc";
                        node.clear();
                        UtilsField.setRetCode(node, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, node);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                    _seqlock.unlock();
                }
                parserStatus(msg);
            } else if (msg.type.equals("10")) {
                if (_req != null) {
                    _seqlock.lock();
                    if (_req._blecmd.equals(msg.trcd)) {
                        if (_req._hbs != null) {
                            _req._hbs.sendEmptyMessage(0);
                        }
                        _req._bleparm = "suc";
                        node.clear();
                        UtilsField.setRetCode(node, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, node);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                    _seqlock.unlock();
                }
                parserStatus(msg);
            } else if (msg.type.equals("12")) {
                if (_req != null) {
                    _seqlock.lock();
                    if (_req._blecmd.equals(msg.trcd)) {
                        if (_req._hbs != null) {
                            _req._hbs.sendEmptyMessage(0);
                        }
                        _req._bleparm = "suc";
                        node.clear();
                        UtilsField.setRetCode(node, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, node);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                    _seqlock.unlock();
                }
                parserStatus(msg);
            } else if (msg.type.equals("14")) {
                if (_req != null) {
                    _seqlock.lock();
                    if (_req._blecmd.equals(msg.trcd)) {
                        if (_req._hbs != null) {
                            _req._hbs.sendEmptyMessage(0);
                        }
                        _req._bleparm = "suc";
                        node.clear();
                        UtilsField.setRetCode(node, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, node);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                    _seqlock.unlock();
                }
                parserStatus(msg);
            } else if (msg.type.equals("16")) {
                if (_req != null) {
                    _seqlock.lock();
                    if (_req._blecmd.equals(msg.trcd)) {
                        if (_req._hbs != null) {
                            _req._hbs.sendEmptyMessage(0);
                        }
                        _req._bleparm = "suc";
                        node.clear();
                        UtilsField.setRetCode(node, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, node);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                    _seqlock.unlock();
                }
                parserStatus(msg);
            } else {
                // Types without a status decoder take _cmdlock before _seqlock, keeping the same
                // lock order as the other paths and waiting for any sendCmd in progress.
                _cmdlock.lock();
                if (_req != null) {
                    _seqlock.lock();
                    if (_req._blecmd.equals(msg.trcd)) {
                        if (_req._hbs != null) {
                            _req._hbs.sendEmptyMessage(0);
                        }
                        _req._bleparm = "suc";
                        node.clear();
                        UtilsField.setRetCode(node, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, node);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                    _seqlock.unlock();
                }
                _cmdlock.unlock();
            }
        }
    }

    /**
     * Worked example: payload 0900000000 (5 bytes) with sequence 01 gives FF55 07 0900000000 01;
     * the bytes after FF55 sum to 07+09+01 = 0x11, so the frame ends 1100, 22 characters in total.
     */
    public String getCmd(String trcd, String msg, boolean needcopy) {
        String cmd = "";
        UtilsField.btkey(null);
        // The counter advances before use, so the first frame after it reaches 255 carries
        // sequence 00.
        gsSequence++;
        if (gsSequence > 255) {
            gsSequence = 0;
        }
        // Only the first frame built for a request stamps its _seq, because sendCmd empties _seq
        // just before.
        if (_req != null && _req._seq.isEmpty()) {
            _req._seq = String.format("%02X", gsSequence);
        }
        // Frame: FF55 header, length, payload, sequence, checksum of bytes after the header, trailing 00
        cmd = String.format("%s%02X%s%02X", "FF55", msg.length() / 2 + 2, msg, gsSequence);
        char[] bs = Hex.hex2char(cmd);
        int sum = 0;
        // Index 2 skips the two header bytes; reducing the sum modulo 256 keeps it to one byte,
        // e.g. 0x1F3 becomes F3.
        for (int i = 2; i < bs.length; i++) {
            sum += bs[i];
        }
        sum %= 256;
        cmd += String.format("%02X00", sum);
        return cmd;
    }

    /**
     * Returns the same frame getCmd(String) would build for msg.
     */
    public String cmdStart(String msg) {
        TreeNode node = UtilsField.curdev();
        String delay;
        if (node != null) {
            delay = String.format("%02X", node.getInt("stopdelay"));
        } else {
            delay = "1E";
        }
        return getCmd("12", msg, btencode);
    }

    private void runThread() {
    }

    /**
     * Builds _paswd from the configured application.btble.OF.mode and records the client MAC in
     * _uuid. Mode 01 prefixes the stored BLE password, 02 the first 28 key characters, 03 up to 14
     * password characters followed by the client MAC. Any other mode, or an empty source, leaves
     * _paswd unchanged; the return value is always 0.
     */
    int getkey() {
        String key = UtilsField.btkey();
        _uuid = UtilsUUID.getClientBtMac();
        String loc = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
        if (loc.equals("01") && !UtilsBt.getBlePaswd().isEmpty()) {
            _paswd = "01" + UtilsBt.getBlePaswd();
        } else if (loc.equals("02") && !key.isEmpty()) {
            // This form needs a key of at least 28 characters; a shorter non-empty key throws.
            _paswd = "02" + key.substring(0, 28);
        } else if (loc.equals("03") && !UtilsBt.getBlePaswd().isEmpty()) {
            _paswd = "03" + UtilsBt.getBlePaswd().substring(0, Math.min(14, UtilsBt.getBlePaswd().length())) + UtilsUUID.getClientBtMac();
        }
        return 0;
    }

    /**
     * Frames a raw payload; every per-code builder below goes through here.
     */
    public String getCmd(String msg) {
        return getCmd("12", msg, btencode);
    }

    /**
     * Cuts the first mlen characters off buf as one frame and resets mlen so onRecvice derives the
     * next length; it relies on onRecvice having checked that buf holds that many characters.
     */
    public boolean getResponse(BtMsg msg) {
        if (buf.length() >= mlen) {
            String s = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(s, msg);
        }
        return false;
    }

    /**
     * Accepts every frame, so parseMsg rejects only frames shorter than six characters.
     */
    public boolean chkRsp(String buf2) {
        return true;
    }

    /**
     * Splits a frame into its fields: type is the first payload byte (characters 6-8), trsq the
     * byte just before the checksum and trailing 00, and msg the rest of the payload. E.g.
     * FF55070900000000011100 gives type 09, trsq 01 and msg 00000000.
     */
    public boolean parseMsg(String msg, BtMsg ret) {
        if (msg.length() < 6) {
            return false;
        }
        if (chkRsp(msg)) {
            try {
                ret.pack = msg;
                ret.type = msg.substring(6, 8);
                ret.trsq = msg.substring(msg.length() - 6, msg.length() - 4);
                ret.msg = msg.substring(8, msg.length() - 6);
                ret.trcd = ret.type;
                if (ret.msg == null) {
                    ret.msg = "";
                }
            } catch (StringIndexOutOfBoundsException e) {
                // When a slice runs past the end, the fields set so far stay and true is still
                // returned; onMessage's null checks drop such frames.
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Appends received hex text and returns true once a full frame was handled. With a length
     * pending and buf starting at FF55 it only appends; otherwise it drops leading bytes up to the
     * next FF55 and reads the length byte once six characters are present.
     */
    public boolean onRecvice(String data) {
        if (mlen > 0 && buf.substring(0, 2).equals("FF") && buf.substring(2, 4).equals("55")) {
            buf += data;
        } else {
            buf += data;
            // Drop bytes until the buffer starts with the FF55 frame header
            while (buf.length() >= 6 && (!buf.substring(0, 2).equals("FF") || !buf.substring(2, 4).equals("55"))) {
                buf = buf.substring(2);
            }
            if (buf.length() >= 6) {
                // A frame spans the length byte's value plus four bytes, since that value counts
                // the payload plus two and header, length, checksum and trailing 00 add four; e.g.
                // length 07 gives 7*2+8 = 22 characters.
                mlen = Integer.parseInt(buf.substring(4, 6), 16) * 2 + 8;
            }
        }
        // Returns false until the whole frame has arrived; a later call appends more data and
        // checks again.
        if (mlen <= 0 || buf.length() < mlen) {
            return false;
        }
        // One frame is consumed per call; any extra characters stay in buf with mlen back at 0,
        // and the next call realigns and measures them.
        onMessage();
        return true;
    }

    private int _validseq = 0;

    /**
     * Cancels and drops the timer under _lock, so after setConnect(false) no timer is left
     * running.
     */
    public void clear() {
        _lock.lock();
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    public void checkThread() {
        runThread();
    }

    /**
     * Maps a request code to a device payload and sets _req._blecmd to the reply type that will
     * complete it; an unmapped code returns an empty string. _req must already be set, as sendCmd
     * ensures. With operator 1, 303410 and 303413 send 01 as their second byte and the other codes
     * send the given values; otherwise a 00 form is sent.
     */
    @Override
    public String getCmd(String trcd, TreeNode params) {
        if (trcd.equals("303101")) {
            _req._blecmd = "0A";
            return getCmd("0900000000");
        }
        if (trcd.equals("303410")) {
            if (params.get("operator").equals("1")) {
                _req._blecmd = "12";
                // E.g. operator 1 with 303410_delay 30 gives payload 11011E0000, which a type 12
                // reply completes.
                return getCmd("1101" + String.format("%02X", params.getInt("303410_delay")) + "0000");
            }
            _req._blecmd = "12";
            String skeylen = params.get("303410_delay");
            return getCmd("1100" + String.format("%02X", params.getInt("303410_delay")) + "0000");
        }
        if (trcd.equals("303413")) {
            if (params.get("operator").equals("1")) {
                _req._blecmd = "10";
                String skeylen = params.get("303413_delay");
                return getCmd("0F01" + String.format("%02X", params.getInt("303413_delay")) + "0000");
            }
            _req._blecmd = "10";
            String skeylen = params.get("303413_delay");
            return getCmd("0F00" + String.format("%02X", params.getInt("303413_delay")) + "0000");
        }
        if (trcd.equals("303430")) {
            if (params.get("operator").equals("1")) {
                _req._blecmd = "14";
                String skeylen = params.get("303430_times");
                return getCmd("13" + String.format("%02X%02X", params.getInt("303430_times"), params.getInt("303430_delay")) + "0000");
            }
            _req._blecmd = "14";
            String skeylen = params.get("303430_times");
            return getCmd("1300000000");
        }
        if (trcd.equals("303434")) {
            if (params.get("operator").equals("1")) {
                _req._blecmd = "16";
                String skeylen = params.get("303434_times");
                return getCmd("15" + String.format("%02X%02X%02X", params.getInt("303434_enable"), params.getInt("303434_times"), params.getInt("303434_delay")) + "00");
            }
            _req._blecmd = "16";
            String skeylen = params.get("303434_times");
            return getCmd("1500000000");
        }
        if (trcd.equals("303421")) {
            _req._blecmd = "22";
            if (params.get("operator").equals("1")) {
                // s0 packs bit7 down to bit0 into one byte. s1 joins the bit17 pair, a fixed 0,
                // the bit14 pair, the bit12 pair and bit10, the reverse of how parserStatus
                // unpacks type 22; e.g. bit17 01, bit14 00, bit12 10 and bit10 0 give 01000100 =
                // 0x44.
                long s0 = Long.parseLong(params.getBoolStr("bit7") + params.getBoolStr("bit6")
                        + params.getBoolStr("bit5") + params.getBoolStr("bit4") + params.getBoolStr("bit3")
                        + params.getBoolStr("bit2") + params.getBoolStr("bit1") + params.getBoolStr("bit0"), 2);
                long s1 = Long.parseLong(params.get("bit17") + "0" + params.get("bit14") + params.get("bit12")
                        + params.getBoolStr("bit10"), 2);
                return getCmd("2101" + String.format("%02X%02X", s0, s1) + "00");
            } else {
                return getCmd("2100000000");
            }
        }
        return "";
    }

    public int bleLock() {
        return 0;
    }

    public int bleShake() {
        return 0;
    }

    public int bleUnLock() {
        return 0;
    }

    /**
     * Marks the link valid without publishing btol or sending the update that setConnect(true)
     * does.
     */
    @Override
    public void sendValid() {
        btmode = MODE_VALID;
        checkThread();
    }

    @Override
    public void initFrimUpdate(OnBleMsg msg, int timeout) {
    }

    @Override
    public void sendFirmInfo(String ver) {
    }

    @Override
    public void sendFirm(String info) {
    }

    @Override
    public String getValid() {
        return "";
    }

    public void sendFirmCheck(String md5) {
    }

    public void sendFirmUpdate(String key) {
    }
}
