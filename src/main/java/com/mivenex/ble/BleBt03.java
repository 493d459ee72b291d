/*
 * Drives a Bluetooth vehicle-control link. It builds hex-string command frames, encrypts them with
 * a session key, decrypts and parses incoming frames, and matches each reply to the single pending
 * request. After setConnect(true) the link stays in a handshake mode, and runThread and sendValid
 * keep sending a random key under command 31 until a type-31 reply sets btmode to MODE_VALID. From
 * then on sendCmd turns request codes into frames through getCmd, while onRecvice rebuilds frames
 * in buf and hands them to onMessage. The mode, session key, sequence counter and last sent
 * command are static, so every instance shares them.
 */
package com.mivenex.ble;

import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.security.SecureRandom;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleBt03 extends IBleCmd {
    /**
     * Padding appended to every payload in getCmd, so that a short payload still fills the fixed
     * 28-hex-digit data field.
     */
    final String gsFill = "00000000000000000000000000000000";
	//8位最多256个消息的唯一序列号
    static int gsSequence = 0x00;
    /**
     * Counts validation frames sent by sendValid; setConnect resets it when a new encrypted
     * connection starts.
     */
    static int gsi = 0;
	/**
	 * Link state shared by all instances: MODE_UNKNOWN when disconnected, below MODE_VALID while
	 * the key handshake runs, and MODE_VALID once a type-31 reply arrives or encryption is off.
	 */
	static int btmode = 0;
    static final int MODE_UNKNOWN  = 0x00;
    static final int MODE_GET_RAND = 0x01;
    static final int MODE_SET_RAND = 0x02;
    static final int MODE_VALID    = 0x03;
    static String btfirm = "";
    static String btrand = "";
    static String btrandkey = "";
    static String enbtfirm = "";
    static String enbtrand = "";
    /**
     * Command code and full frame of the last non-validation command built by getCmd; parseMsg
     * resends _cmd when the device asks for a new handshake.
     */
    static String _trcd = "";
    static String _cmd = "";
    /**
     * The one request waiting for a device reply; onMessage and runThread set it back to null once
     * it is answered or has timed out.
     */
    CmdRequest _req;
    private Lock _cmdlock = new ReentrantLock();
    private Lock _seqlock = new ReentrantLock();
	private Thread _timer;
	private long _stimer;
	/**
	 * Accumulates received hex text until a whole frame is present; mlen is that frame's length in
	 * hex characters, or 0 while the header is still being searched for.
	 */
	String buf;
	int mlen = 0;
    private Lock _lock = new ReentrantLock();
    /**
     * Tick counter kept by runThread; its remainder decides which ticks retry validation and which
     * read the signal strength.
     */
    private long _validseq = 0;
    long _stime;
    /**
     * Deadline for the pending request, set in sendCmd to the send time plus 3000 ms.
     */
    long _thtime;
    /**
     * When false, setConnect skips the key handshake and frames are sent unencrypted in the 010100
     * layout.
     */
    public static boolean btencode = true;

    /////////////////////////////////////////////////////////////////////////
	public BleBt03() {
	}

	/**
	 * Only sends while validated and connected. Otherwise it completes the request at once, either
	 * by posting message 0 to its handler or by hiding the waiting dialog.
	 */
	public synchronized void sendCmd(CmdRequest req) {
		checkThread();
        if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
            String btcmd  = "";

            // These codes are sent without becoming _req, so no reply is awaited and no timeout
            // applies. 303119 has no entry in getCmd(String, TreeNode), so it produces an empty
            // command and takes the empty branch below.
            if (req._trcd.equals("303112") ||
                req._trcd.equals("303117") ||
                req._trcd.equals("303119")) {
                //开启与关闭蓝牙直接返回结果
                btcmd  = getCmd(req._trcd, req._keys);
            }
            else {
                _req = req;
                // Clearing the sequence lets getCmd stamp this request with the sequence number of
                // the frame it is about to build; onMessage later compares replies against that
                // number.
                _req._seq = "";
                btcmd  = getCmd(req._trcd, req._keys);

                _stime = System.currentTimeMillis();
                _thtime = _stime + 1000 * 3;
            }

            if (!btcmd.isEmpty()) {
                BluetoothControl.sendCfg(btcmd);
            }
            else {
                // No frame was produced for this code, so the caller is released right away
                // instead of waiting for the 3 s timeout.
                if (req._hb != null) {
                    req._hb.sendEmptyMessage(0x00);
                }
                else {
                    UtilsDialog.hideWaiting();
                }
                _req = null;
            }
            return;
        }
        if (req._hb != null) {
            req._hb.sendEmptyMessage(0x00);
        }
        else {
            UtilsDialog.hideWaiting();
        }

        _req = null;
	}

    public void sendValid() {
        //蓝牙未做验证
        if (btmode < MODE_VALID && BluetoothControl.connState() == 2) {
            String btcmd = cmdValid();
            BluetoothControl.sendCfg(btcmd);
            gsi++;
        }
        checkThread();
    }

	public void setConnect(boolean state) {
		if (!state) {
            // Dropping to MODE_UNKNOWN makes sendCmd refuse commands until the next connect.
            btmode = MODE_UNKNOWN;
            UtilsField.updateBtSt();
            clear();
		}
		else {
            if (btencode) {
                gsi = 0;
                btmode = MODE_GET_RAND;
            }
            else {
                btmode = MODE_VALID;
            }
            checkThread();
            UtilsField.updateBtSt();
		}
	}
	
	/**
	 * Appends one fragment and processes at most one complete frame per call. It returns true only
	 * when a whole frame was available and passed to onMessage.
	 */
	public boolean onRecvice(String msg) {
		buf += msg;
		if (buf.length() <= 2) {
			return false;
		}
		if (mlen == 0) {
			// Resynchronizes by dropping one byte (two hex characters) at a time until the buffer
			// starts with the FF55 header.
			while (buf.length() >= 6) {
				if (buf.substring(0, 2).equals("FF") &&
					buf.substring(2, 4).equals("55")) {
					break;
				}
				else {
					buf = buf.substring(2);
				}
			}
			if (buf.length() < 6) {
				return false;
			}
			// The third byte counts the bytes after the three header bytes. For example "FF5514…"
			// gives 0x14 = 20, so 20*2+6 = 46 hex characters, the same size getCmd produces.
			mlen = Integer.parseInt(buf.substring(4, 6), 16) * 2 + 6;
		}
		if ((mlen > 0) && (buf.length() >= mlen)) {
			onMessage();
        }
        else {
            return false;
        }
		return true;
	}

    /**
     * Rebuilds the device's "vst" status string and reads voltage, speed and fuel from a type-69
     * payload. It then pushes the result to the TCP status sender and finishes any waiting action
     * whose expected ACC flag matches.
     */
    public void parserStatus(BtMsg bsg) {
        TreeNode dev   = UtilsField.curdev();
        TreeNode lloc  = null;
        TreeNode ndata = new TreeNode();
        char[] bt = Hex.hex2char(bsg.msg);
        String s  = "";

        if (dev == null || bsg.msg.length() < 10) {
            return;
        }
        lloc = dev.node("lloc");
        ndata.copy(lloc);

        try {
            //0x00付款状态, 0x01启动状态, 0x10，锁状态（0x01为锁上， 0x00未锁上），0x11防盗状态[0x01打开， 0x00关闭]
            int pysst = bt[0x00];
            s = ndata.get("vst");
            // A stored vst is reused only if it has 16 characters and is not all zeros; otherwise
            // a default pattern supplies the tail kept below.
            if (s.length() == 16 && !s.equals("0000000000000000")) {
            }
            else {
                s = "0000001000000000";
            }
            // New 16-character vst: payload bytes 1–3, then byte 5 before byte 4 (swapped), then
            // the last six characters of the previous vst. This gives 6+2+2+6 characters.
            s = bsg.msg.substring(0x02, 0x02 + 0x06) +
                bsg.msg.substring(0x0A, 0x0A + 0x02) + bsg.msg.substring(0x08, 0x08 + 0x02) +
                s.substring(0x0A);
            ndata.set("vst", s);
            Log.e("lzhvst", s);

            // Payload bytes 6, 7 and 8 are read as hex and stored as decimal strings. A payload
            // too short for these offsets throws, the catch below ignores it, and no status update
            // is sent.
            ndata.set("volt", "" + Integer.parseInt(bsg.msg.substring(0x0C, 0x0C + 0x02), 16));
            ndata.set("speed", "" + Integer.parseInt(bsg.msg.substring(0x0E, 0x0E + 0x02), 16));
            ndata.set("fuel", "" + Integer.parseInt(bsg.msg.substring(0x10, 0x10 + 0x02), 16));
            UtilsField.parseVstStatus(ndata);
            SendTcpStatus.onStatusBt(ndata);
            IAction.Delegate dele = ConnTcpStatus.getWait();
            if (dele != null && UtilsField.getStAcc(ndata) == ConnTcpStatus.getWaitFlag()) {
                dele.finishExecute(0, null);
                ConnTcpStatus.clearWait();
            }
        }
        catch (Exception e) {
        }
    }

	/**
	 * Routes one decoded frame: type 69 is a status report and type 31 confirms the handshake. Any
	 * other type is treated as a command reply for _req.
	 */
	public synchronized void onMessage() {
		BtMsg bsg = new BtMsg();
	    TreeNode node = new TreeNode();

		if (!getResponse(bsg)) {
			return;
		}
		if (bsg.trcd == null || bsg.type == null) {
			return;
		}
        if (bsg.type.equals("69")) {
            parserStatus(bsg);
        }
        else if (bsg.type.equals("31")) {
            btmode = MODE_VALID;
            UtilsField.updateBtSt();
        }
        else if (_req != null) {
            // A reply completes the request when its sequence byte matches the one getCmd stamped
            // on _req. Any command-12 reply also releases a waiting request, but without the
            // success result message.
            if (_req._seq == null && bsg.trcd.equals("12")) {
                UtilsDialog.hideWaiting();
                _req._bleparm = "suc";
                if (_req._hbs != null) {
                    _req._hbs.sendEmptyMessage(0x00);
                }
                node.clear();
                // Reports success with return code 000000 to the slot that issued the request.
                UtilsField.setRetCode(node, "000000");
                CmdHelper.sendMessage(_req._slot, 0,  node);
                _req = null;
            }
            else if (_req._seq.equals(bsg.trsq)) {
                UtilsDialog.hideWaiting();
                _req._bleparm = "suc";
                if (_req._hbs != null) {
                    _req._hbs.sendEmptyMessage(0x00);
                }
                node.clear();
                UtilsField.setRetCode(node, "000000");
                CmdHelper.sendMessage(_req._slot, 0, node);
                _req = null;
            }
            else if (bsg.trcd.equals("12")) {
                _req._bleparm = "suc";
                if (_req._hbs != null) {
                    _req._hbs.sendEmptyMessage(0x00);
                }
                _req = null;
                UtilsDialog.hideWaiting();
            }
        }
        else {
            // A command-12 reply with nothing pending still closes a waiting dialog that may be
            // showing.
            if (bsg.trcd.equals("12")) {
                UtilsDialog.hideWaiting();
            }
        }
	}

	/**
	 * Cuts exactly mlen characters off the front of buf and resets mlen, so the next onRecvice
	 * call searches for a new header.
	 */
	public boolean getResponse(BtMsg msg) {
		if (buf.length() >= mlen) {
			String pack = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			//按协议解压
			return parseMsg(pack, msg);
		}
		return false;
	}

	public boolean chkRsp(String pack) {
        return true;
    }

	/**
	 * The layout is 12 header characters, then type, sequence, payload, and 2 checksum characters.
	 * When the sixth header byte is not 00 and encryption is on, everything between the header and
	 * the checksum is decrypted with btrand first.
	 */
	public boolean parseMsg(String pack, BtMsg msg) {
        if (pack.length() < 14) {
            return false;
        }
		if (chkRsp(pack)) {
            try {
                msg.pack = pack;
                if (btencode && !pack.substring(10, 12).equals("00")) {
                    String body = pack.substring(12, pack.length() - 2);
                    // The encrypted body must be whole 16-byte blocks (32 hex characters); any
                    // other length is rejected.
                    if (body.length() % 32 != 0) {
                        Log.e("lzhble invalid response", pack);
                        return false;
                    }
                    pack = pack.substring(0, 12) +
                           AESEbcHelper.decrypt(body, btrand) +
                           pack.substring(pack.length() - 2);
                }
                // Type 00 means the device wants the handshake redone. The mode drops back and a
                // validation frame is sent at once, followed by the last stored command frame if
                // one was recorded.
                if (pack.substring(12, 14).equals("00")) {
                    //连接请求随时中断,防止cmdValid请求发送后情况才收到此消息
                    btmode = MODE_GET_RAND;
                    if (!_trcd.equals("31")) {
                        String tmp = _cmd;
                        sendValid();
                        BluetoothControl.sendCfg(tmp);
                        _trcd = "";
                    }
                    else {
                        sendValid();
                    }
                    return false;
                }
                else {
                    msg.type = pack.substring(12, 14);
                    msg.trsq = pack.substring(14, 16);
                    msg.msg  = pack.substring(16, pack.length() - 2);
                    // The command code of a reply is its frame type, which is why onMessage
                    // compares trcd with request command codes such as 12.
                    msg.trcd = msg.type;
                }
                if (msg.msg == null) {
                    msg.msg = "";
                }
            } catch (StringIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
		else {
			Log.e("lzhBLECY002", "invalid response:" + pack);
			return false;
		}
		return true;
	}

	public void clear() {
		_lock.lock();
		if (_timer != null) {
			_timer = null;	
		}
		_lock.unlock();
	}
	
	public void checkThread() {
		runThread();
	}

	/**
	 * Called on every sendCmd, sendValid and setConnect. Every fourth tick retries validation
	 * while unvalidated or while the key is not 32 characters; every second tick asks for the
	 * signal strength.
	 */
	synchronized private void runThread() {
		_stimer = System.currentTimeMillis();
        _validseq++;
        if (BluetoothControl.isConnected()) {
            if ((btmode < MODE_VALID || btrand.length() != 32) && (_validseq % 4) == 0) {
                sendValid();
            }
            if ((_validseq % 2) == 0) {
                BluetoothControl.onReadRemoteRssi();
            }
        }
		try {
			if (_req != null) {
				// Past the 3 s deadline, a handler-based request gets message 0; otherwise the
				// dialog is closed and EC0174 is sent.
				if (_stimer > _thtime) {
					if (_req._hb != null) {
                        _req._hb.sendEmptyMessage(0x00);
	            	}
					else {
						UtilsDialog.hideWaiting();
				        UtilsMsg.response(_req._slot, _req._mode, "EC0174");
					}
					_req = null;
				}
				else if (_stimer > _req._expire - 3) {
					UtilsDialog.hideWaiting();
			        UtilsMsg.response(_req._slot,_req._mode, "EC0177");
                    _req = null;
				}
			}
		}
		catch (Exception e) {
			UtilsDialog.hideWaiting();
		}
	}
	
	/**
	 * Builds one frame. Example in validated mode: "FF55" + "14" + "010312" + cmd + seq + 28 data
	 * characters + checksum makes 46 hex characters. When enc is set, cmd+seq+data (16 bytes) are
	 * encrypted and the header is put back in front.
	 */
	public String getCmd(String cmd, String data, boolean enc) {
        UtilsField.btkey(null);
        String value;
        String msg;
        int chk = 0;

        // The sequence wraps after 0xFF, so only the last 256 requests can be told apart.
        gsSequence++;
		if (gsSequence > 0xFF) {
			gsSequence = 0;
		}
        data += gsFill;
        // Pads and then truncates the payload to 28 hex characters (14 bytes), so longer payloads
        // are cut off.
        data = data.substring(0, 0x1C);
        if (_req != null && (_req._seq == null || _req._seq.isEmpty())) {
            _req._seq = String.format("%02X", gsSequence);
        }
        if (btmode < MODE_VALID) {
            msg  = String.format("%s%02X%s%s%02X%s", "FF55", 0x14, "010311", cmd, gsSequence, data);
        }
        else {
            msg = String.format("%s%02X%s%s%02X%s", "FF55", 0x14, "010312", cmd, gsSequence, data);
        }
        // The checksum is always computed over the plaintext frame, even when the encrypted form
        // is sent.
        char bt[] = Hex.hex2char(enc ? msg : String.format("%s%02X%s%s%02X%s", "FF55", 0x00 + (data.length() / 2 + 6), "010100", cmd, gsSequence, data));
        for (int b:bt) {
            chk += b;
        }
        // Sum of all frame bytes mod 256. For example, a byte total of 0x3A7 gives the checksum
        // A7.
        chk = chk % 256;
        if (enc) {
            value = String.format("%s%02X%s", cmd, gsSequence, data);
            // Before validation the fixed key from UtilsField.btkey is used; after validation the
            // session key btrand is used.
            value = AESEbcHelper.encrypt(value, btmode < MODE_VALID ? UtilsField.btkey(null) : btrand);
            if (btmode < MODE_VALID) {
                value   = String.format("%s%02X%s%s", "FF55", 0x14, "010311", value);
            }
            else {
                value = String.format("%s%02X%s%s", "FF55", 0x14, "010312", value);
            }
        }
        else {
            value   = String.format("%s%02X%s%s%02X%s", "FF55",  0x00 + (data.length() / 2 + 6) , "010100", cmd, gsSequence, data);
        }
        //检验位
        value = String.format("%s%02X", value, chk);
        // Validation frames are not recorded, so the command to resend after a handshake reset
        // stays the last real command.
        if (!cmd.equals("31")) {
            _trcd = cmd;
            _cmd = value;
        }
        return value;
    }

	public String cmdTimer() {
        return getCmd("34", "", btencode);
	}

	/**
	 * Makes a session key only when none of 32 characters exists: 14 random bytes (28 hex
	 * characters) plus FFFF. Only the 28 random characters are sent, which fit the data field
	 * exactly.
	 */
	public String cmdValid() {
        if (btrand.length() != 32) {
            byte[] rnd = new byte[14];
            new SecureRandom().nextBytes(rnd);
            StringBuilder sb = new StringBuilder();
            for (byte b : rnd) {
                sb.append(String.format("%02X", b & 0xFF));
            }
            btrandkey = sb.toString();
            btrand = btrandkey + "FFFF";
        }
		return getCmd("31", btrandkey, btencode);
	}

	public String cmdLock(String data) {
		return getCmd("12", data, btencode);
	}

    public String cmdBeacon(String data) {
        return getCmd("36", data, btencode);
    }

	public String cmdUnLock(String data) {
		return getCmd("12", data, btencode);
	}

	public String cmdTrunkOpen() {
		return getCmd("12", "08000000", btencode);
	}

    public String cmdTrunkClose() {
        return getCmd("12", "00080000", btencode);
    }
	
	/**
	 * Appends a one-byte stop delay taken from the device's "stopdelay" setting, written as two
	 * hex digits. A zero delay becomes 1E (30); for example stopdelay 10 with data "020000" gives
	 * "0200000A".
	 */
	public String cmdStart(String data) {
        TreeNode dev = UtilsField.curdev();
        String tdel = "1E";

        if (dev != null) {
            tdel = dev.get("stopdelay");
            tdel = String.format("%02X", dev.getInt("stopdelay"));
        }
        if (tdel.equals("00")) {
            tdel = "1E";
        }
		return getCmd("12", data + tdel, btencode);
	}

    public String cmdStop(String data) {
        return getCmd("12", data, btencode);
    }

    public String cmdPainc() {
        return getCmd("12", "00000100", btencode);
    }
	
	public boolean isValid() {
		// True only once the handshake has finished, or right after connecting when encryption is
		// off.
		return btmode == MODE_VALID ? true :false;
	}

    public boolean isConnect() {
        return btmode == MODE_UNKNOWN ? false : true;
    }

	public String getValid() {
        return cmdUnLock("01000000");
    }
	
	/**
	 * Maps a request code to a device command and payload, and returns "" for any code not listed,
	 * which sendCmd treats as nothing to send.
	 */
	public String getCmd(String trcd, TreeNode node) {
        if (trcd.equals("303130")) {
            return cmdTrunkOpen();
        }
        else if (trcd.equals("303131")) {
            return cmdTrunkClose();
        }
		else if (trcd.equals("303124")) {
			return cmdStop("00002000");
		}
		else if (trcd.equals("303125")) {
			return cmdStop("00020000");
		}
        else if (trcd.equals("303126")) {
            return cmdStop("00020000");
        }
        else if (trcd.equals("303127")) {
            return cmdStop("00020000");
        }
		else if (trcd.equals("303120")) {
			return cmdStart("020000");
		}
		else if (trcd.equals("303121")) {
			return cmdStart("030000");
		}
		else if (trcd.equals("303122")) {
			return cmdStart("070000");
		}
        else if (trcd.equals("303101")) {
            return cmdPainc();
        }
        else if (trcd.equals("303103")) {
            return cmdStart("00004000");
        }
		else if (trcd.equals("303110")) {
			return cmdLock("00010000");
		}
		else if (trcd.equals("303111")) {
			return cmdLock("00050000");
		}
        else if (trcd.equals("303115")) {
            return cmdUnLock("01000000");
        }
        else if (trcd.equals("303116")) {
            return cmdUnLock("05000000");
        }
        else if (trcd.equals("303112")) {
            return cmdBeacon("01000000");
        }
        else if (trcd.equals("303117")) {
            return cmdBeacon("00010000");
        }
        else if (trcd.equals("303132")) {
            return cmdStart("00040000");
        }
        else if (trcd.equals("303133")) {
            return cmdStart("04000000");
        }
        else if (trcd.equals("303310")) {
            if (UtilsField.curdev() == null) {
                return "";
            }
            String val = "";
            // Each flag string is joined with a reserved "00", read as a base-2 number and written
            // as four hex digits for command 38.
            val = node.getBoolStr("vibrate_enable") + node.getBoolStr("vibrate_call") + node.getBoolStr("vibrate_sms") +
                    node.getBoolStr("dooropen_enable") + node.getBoolStr("dooropen_call") + node.getBoolStr("dooropen_sms") +
                    "00" + //保留为未使用
                    node.getBoolStr("start_enable") + node.getBoolStr("start_call") +  node.getBoolStr("start_sms") +
                    node.getBoolStr("") + node.getBoolStr("telectrl") + node.getBoolStr("slience") +
                    node.getBoolStr("voltlow") + node.getBoolStr("taskstart");
            val = String.format("%04X", Integer.parseInt(val, 2));
            return getCmd("38", val, btencode);
        }
        else if (trcd.equals("303311")) {
            String val = "";

            // Six notification flags come first, followed by ten zero digits, encoded as four hex
            // digits for command 3A.
            val = node.getBoolStr("start") + node.getBoolStr("stop") + //1-启动成功,2-停火
                  node.getBoolStr("lock") + node.getBoolStr("unlock") + //3-上锁,4-解锁
                  node.getBoolStr("notifylock") + node.getBoolStr("notifydoor") + //5-解锁未关门,6-打开车门
                  "0000000000"; //未使用
            val = String.format("%04X", Integer.parseInt(val, 2));
            return getCmd("3A", val, btencode);
        }
		else if (trcd.equals("303301")) {
            String val = "";
            // Layout: a two-digit type (03 password, 01 or 02 phone), the text length as a
            // two-digit decimal, then its bytes in hex. For example "1234" becomes "0304" +
            // "31323334", and getCmd cuts anything past 28 characters.
            val = "03" + String.format("%02d", node.get("passwd").length());
            val = val + Hex.bytesToHexString(node.get("passwd").getBytes());
			return getCmd("39", val, btencode);
		}
		else if (trcd.equals("303321")) {
            String val = "";
            val = "01" + String.format("%02d", node.get("drv_phone").length());
            val = val + Hex.bytesToHexString(node.get("drv_phone").getBytes());
            return getCmd("39", val, btencode);
        }
        else if (trcd.equals("303322")) {
            String val = "";
            val = "01" + String.format("%02d", node.get("ctlphone1").length());
            val = val + Hex.bytesToHexString(node.get("ctlphone1").getBytes());
            return getCmd("39", val, btencode);
        }
        else if (trcd.equals("303323")) {
            String val = "";
            val = "02" + String.format("%02d", node.get("ctlphone2").length());
            val = val + Hex.bytesToHexString(node.get("ctlphone2").getBytes());
            return getCmd("39", val, btencode);
        }
        return "";
	}

	/**
	 * Toggles the lock from the stored lloc.lockst value: locked (above 0) sends unlock, otherwise
	 * it sends lock. It updates the stored state, plays the shake sound and refreshes the view. It
	 * returns 1 in every case, including when no device is selected or BLE is not valid.
	 */
	public int bleShake() {
        TreeNode dev = UtilsField.curdev();

        if (dev == null || !BLESend.isValid()) {
            return 1;
        }
        if (dev.getInt("lloc.lockst") > 0) {
            dev.set("lloc.lockst", "0");
            BLESend.Unlock();
			MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
            ControllerHelper.sendUpdate(0, null);
        }
        else {
            BLESend.Lock();
            dev.set("lloc.lockst", "1");
            MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
            ControllerHelper.sendUpdate(0, null);
        }
		return 1;
	}

	public int bleLock() {
		return 0;
	}

	public int bleUnLock() {
		return 0;
	}

    public void initFrimUpdate(OnBleMsg msg, int type) {
    }

	public void sendFirmCheck(String cmd) {
	}
	
	public void sendFirmUpdate(String cmd) {
	}
	
	public void sendFirm(String cmd) {
	}
	
	public void sendFirmInfo(String cmd) {
	}
}
