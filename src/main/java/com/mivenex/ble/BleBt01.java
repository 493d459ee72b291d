/*
 * Builds, sends and parses hex-text frames for a Bluetooth LE vehicle-control link, and runs the
 * session handshake that must finish before commands go out. sendCmd turns a request's transaction
 * code into a frame through the two getCmd overloads and passes it to BluetoothControl. Incoming
 * text collects in buf in onRecvice, is cut into frames by getResponse, decoded by parseMsg and
 * dispatched by onMessage. A "31" reply marks the session valid, "69" carries vehicle status, and
 * other replies complete the pending _req. The static btmode, btrand and gsSequence are shared by
 * every instance, while _cmdlock guards _req between sending and replies.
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
import com.mivenex.Utils.Password;
import com.mivenex.Utils.Shake;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public class BleBt01 extends IBleCmd {
	/**
	 * Held while _req is set in sendCmd and while onMessage completes or drops it.
	 */
	private Lock _cmdlock = new ReentrantLock();
	private Lock _seqlock = new ReentrantLock();

	/**
	 * Source of the decimal digits that cmdValid puts in the session key.
	 */
	private static final SecureRandom secureRandom = new SecureRandom();

	/**
	 * When true, frame bodies are AES-encrypted and setConnect starts at MODE_GET_RAND; when
	 * false, frames carry flag 00 and the session is valid at once.
	 */
	public static boolean btencode = true;
	/**
	 * The values are ordered: the code reads btmode < MODE_VALID as "handshake not finished", so
	 * new modes must keep that order.
	 */
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;
	static int btmode = MODE_UNKNOWN;
	/**
	 * Frame sequence counter, raised before each frame and wrapped from 255 to 0 so it always fits
	 * two hex digits.
	 */
	static int gsSequence = 0;
	/**
	 * Counts handshake frames sent by sendValid.
	 */
	static int gsi = 0;
	static int i = 0;
	/**
	 * Session key used once the session is valid; while it is not 32 characters long, runThread
	 * keeps resending the handshake.
	 */
	static String btrand = "";
	static String btrandkey = "";
	/**
	 * Thirty-two zeros, used to right-pad frame payloads.
	 */
	final String gsFill = "00000000000000000000000000000000";
	/**
	 * At most one pending request; it is cleared on a matching reply or when a timeout fires in
	 * runThread.
	 */
	CmdRequest _req;
	long _stime;
	long _thtime;
	String buf;
	/**
	 * Length in hex characters of the frame at the head of buf, or 0 while not yet known.
	 */
	int mlen = 0;
	private long _stimer;
	/**
	 * Set to 1 once sendBleUnlock fires, which blocks repeats until setConnect(true) or an expired
	 * "303117" request resets it.
	 */
	long _bleunlocked = 0;

	@Override
	public synchronized void sendCmd(CmdRequest req) {
		// Runs one timeout pass first, so a stale request is reported and dropped before _req is
		// replaced.
		checkThread();

		if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
			_cmdlock.lock();
			_req = req;
			// An empty _seq lets getCmd stamp it with this frame's sequence number, which
			// onMessage matches against the reply's trsq.
			_req._seq = "";
			String cmd = getCmd(_req._trcd, _req._keys);
			_stime = System.currentTimeMillis();
			// The reply must come within 2000 ms; runThread checks this deadline.
			_thtime = _stime + 2000;
			ControllerHelper.addLoadingText("lang.tips.command");
			ControllerHelper.addLoadingText("lang.tips.conn_tcp");
			ControllerHelper.addLoadingText("lang.tips.request");
			ControllerHelper.addLoadingText("lang.tips.wait_srv");
			BluetoothControl.sendCfg(cmd);
			ControllerHelper.addLoadingText("lang.tips.response");
			_cmdlock.unlock();
		} else if (req._hb != null)
			req._hb.sendEmptyMessage(0);
	}

	static String btfirm = "";
	static String enbtfirm = "";
	static String enbtrand = "";

	@Override
	public String getCmd(String cmd, TreeNode p) {
		if (cmd.equals("303130")) {
			return cmdTrunkOpen();
		} else if (cmd.equals("303131")) {
			return cmdTrunkClose();
		} else if (cmd.equals("303096")) {
			// A mode of "1" picks payload "02000000"; any other value picks "00020000", both with
			// command "12".
			if (p.get("mode").equals("1"))
				return getCmd("12", "02000000", btencode);
			else
				return getCmd("12", "00020000", btencode);
		} else if (cmd.equals("303124")) {
			return cmdStop("00002000");
		} else if (cmd.equals("303125")) {
			return cmdStop("00020000");
		} else if (cmd.equals("303126")) {
			return cmdStop("00030000");
		} else if (cmd.equals("303127")) {
			return cmdStop("00070000");
		} else if (cmd.equals("303120")) {
			// cmdStart appends a one-byte stop delay, so "020000" becomes, for example,
			// "0200001E".
			return cmdStart("020000");
		} else if (cmd.equals("303121")) {
			return cmdStart("030000");
		} else if (cmd.equals("303122")) {
			return cmdStart("070000");
		} else if (cmd.equals("303101")) {
			return cmdPainc();
		} else if (cmd.equals("303103")) {
			return cmdStart("00004000");
		} else if (cmd.equals("303098")) {
			// A mode of "1" builds a lock frame; any other value builds an unlock frame.
			if (p.get("mode").equals("1"))
				return cmdLock("00010000");
			else
				return cmdUnLock("01000000");
		} else if (cmd.equals("303110")) {
			return cmdLock("00010000");
		} else if (cmd.equals("303111")) {
			return cmdLock("00050000");
		} else if (cmd.equals("303115")) {
			return cmdUnLock("01000000");
		} else if (cmd.equals("303116")) {
			return cmdUnLock("05000000");
		} else if (cmd.equals("303112")) {
			return cmdBeacon("00010000");
		} else if (cmd.equals("303117")) {
			return cmdBeacon("01000000");
		} else if (cmd.equals("303132")) {
			return cmdStart("00040000");
		} else if (cmd.equals("303133")) {
			return cmdStart("04000000");
		} else if (cmd.equals("303310")) {
			if (UtilsField.curdev() == null)
				return "";

			// Joins the getBoolStr results and fixed zeros into a binary string, with the first
			// field as the most significant bit. It is parsed in base 2 and shown as four
			// uppercase hex digits, e.g. 1000000000000001 gives "8001". Characters other than 0
			// and 1 make parseInt throw NumberFormatException.
			return getCmd("38", String.format("%04X",
					Integer.parseInt(p.getBoolStr("vibrate_enable") + p.getBoolStr("vibrate_call") + p.getBoolStr("vibrate_sms") + p.getBoolStr("dooropen_enable") + p.getBoolStr("dooropen_call")
							+ p.getBoolStr("dooropen_sms") + "00" + p.getBoolStr("start_enable") + p.getBoolStr("start_call") + p.getBoolStr("start_sms") + p.getBoolStr("") + p.getBoolStr("telectrl")
							+ p.getBoolStr("slience") + p.getBoolStr("voltlow") + p.getBoolStr("taskstart"), 2)),
					btencode);
		} else if (cmd.equals("303311")) {
			// Same scheme: six flags followed by ten zero bits, so only the top six bits can be
			// set.
			return getCmd("3A", String.format("%04X",
					Integer.parseInt(p.getBoolStr("start") + p.getBoolStr("stop") + p.getBoolStr("lock") + p.getBoolStr("unlock") + p.getBoolStr("notifylock") + p.getBoolStr("notifydoor") + "0000000000",
							2)),
					btencode);
		} else if (cmd.equals("303301")) {
			// Payload is a selector byte, the value's length as two decimal digits, then its bytes
			// in hex; e.g. "1234" gives "0304" followed by the hex of its four bytes.
			String par = "03" + String.format("%02d", p.get("passwd").length());
			return getCmd("39", par + Hex.bytesToHexString(p.get("passwd").getBytes()), btencode);
		} else if (cmd.equals("303321")) {
			String par = "01" + String.format("%02d", p.get("drv_phone").length());
			return getCmd("39", par + Hex.bytesToHexString(p.get("drv_phone").getBytes()), btencode);
		} else if (cmd.equals("303322")) {
			String par = "01" + String.format("%02d", p.get("ctlphone1").length());
			return getCmd("39", par + Hex.bytesToHexString(p.get("ctlphone1").getBytes()), btencode);
		} else if (cmd.equals("303323")) {
			String par = "02" + String.format("%02d", p.get("ctlphone2").length());
			return getCmd("39", par + Hex.bytesToHexString(p.get("ctlphone2").getBytes()), btencode);
		} else if (cmd.equals("303331")) {
			// Takes the first six hex characters of pname plus "000", so only three bytes are
			// sent; e.g. "AB" gives the hex of "AB0".
			String par = "01" + String.format("%02d", p.get("idx").length());
			par += Hex.bytesToHexString((p.get("pname") + "000").getBytes()).substring(0, 6);
			String s = Password.encode(p.get("paswd")).substring(0, 8);
			return getCmd("38", par + s, btencode);
		} else if (cmd.equals("303332")) {
			String par = "02" + String.format("%02d", p.get("idx").length());
			return getCmd("38", par, btencode);
		} else if (cmd.equals("303333")) {
			String par = "03" + "00";
			String s = Password.encode(UtilsUUID.getClientSSN()).substring(0, 7);
			return getCmd("38", par + s, btencode);
		} else if (cmd.equals("303334")) {
			String par = "04" + "00";
			String s = Password.encode(p.get("paswd")).substring(0, 13);
			return getCmd("38", par + s, btencode);
		}
		// sendCmd still passes this empty string to sendCfg.
		return "";
	}

	/**
	 * Each call counts up _validseq. While connected, it resends the handshake every fourth call
	 * until the session is valid and keyed, and reads RSSI every second call. It then expires the
	 * pending request.
	 */
	private synchronized void runThread() {
		_validseq++;
		_stimer = System.currentTimeMillis();

		if (BluetoothControl.isConnected()) {
			if (btmode < MODE_VALID || btrand.length() != 32) {
				if (_validseq % 4 == 0)
					sendValid();
			}
			if (_validseq % 2 == 0)
				BluetoothControl.onReadRemoteRssi();
		}

		try {
			if (_req != null) {// 指令超时
				// A "303117" request is dropped quietly after 1500 ms, with no response, and the
				// unlock latch is cleared.
				if (_req._trcd.equals("303117") && System.currentTimeMillis() - _req._tmsend > 1500) {
					_bleunlocked = 0;
					_req = null;
					return;
				}

				// The 2000 ms reply deadline takes priority; the request's handler is notified if
				// present, otherwise EC0174 is reported.
				if (_stimer > _thtime) {// 蓝牙响应超时
					if (_req._hb != null) {
						_req._hb.sendEmptyMessage(0);
					} else {
						UtilsMsg.response(_req._slot, _req._mode, "EC0174");
					}
					_req = null;
				} else if (_stimer > _req._expire - 3) {// 指令超时
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
			}
		} catch (Exception e) {
			UtilsDialog.hideWaiting();
		}
	}

	private Timer _timer;
	private Lock _lock = new ReentrantLock();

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
	public void checkThread() {
		runThread();
	}

	/**
	 * Accepts every frame.
	 */
	public boolean chkRsp(String val) {
		return true;
	}

	@Override
	public synchronized boolean onRecvice(String dat) {
		buf += dat;
		do {
			if (buf.length() <= 2)
				return false;
			if (mlen == 0) {
				while (buf.length() >= 4 && !buf.substring(0, 2).equals("FF")) {
					buf = buf.substring(2);
				}
				if (buf.length() >= 4) {
					mlen = Integer.parseInt(buf.substring(2, 4), 16) * 2 + 4;
				}
			}
			if (mlen <= 0) {
				continue;
			}
			if (buf.length() < mlen) {
				return false;
			}
			onMessage();
		} while (true);
	}

	@Override
	public boolean getResponse(BtMsg msg) {
		if (buf.length() < mlen) {
			return false;
		}
		String pack = buf.substring(0, mlen);
		buf = buf.substring(mlen);
		mlen = 0;
		return parseMsg(pack, msg);
	}

	/**
	 * Frames shorter than 8 characters are rejected, and an "FF050200" prefix only moves btmode to
	 * MODE_SET_RAND. If the flag byte is not "00", the body between flag and checksum is decrypted
	 * with btrand and must be a multiple of 32 hex characters. The method returns true even after
	 * a caught exception, with fields possibly unset; onMessage checks that type and trcd are not
	 * null.
	 */
	public boolean parseMsg(String pack, BtMsg msgs) {
		if (pack.length() < 8)
			return false;

		if (pack.substring(0, 8).equals("FF050200")) {
			btmode = MODE_SET_RAND;
			return false;
		}

		if (!chkRsp(pack))
			return false;

		try {
			{
				msgs.pack = pack;

				if (btencode && !pack.substring(4, 6).equals("00")) {
					String s = pack.substring(6, pack.length() - 2);
					if (s.length() % 32 != 0) {
						Log.e("jdble invalid response", pack);
						return false;
					}

					String enc = AESEbcHelper.decrypt(s, btrand);
					pack = pack.substring(0, 6) + enc + pack.substring(pack.length() - 2);
				}
				msgs.type = pack.substring(6, 8);
				msgs.trsq = pack.substring(8, 10);
				msgs.msg = pack.substring(10, pack.length() - 2);
				msgs.trcd = msgs.type;
				if (msgs.msg == null)
					msgs.msg = "";
			}
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Needs a current device and a message of at least 10 characters.
	 */
	public void parserStatus(BtMsg msg) {
		TreeNode p = UtilsField.curdev();
		TreeNode r = new TreeNode();
		TreeNode stm = new TreeNode();
		char st[] = Hex.hex2char(msg.msg);
		if (p == null || msg.msg.length() < 10)
			return;
		stm.copy(p.node("lloc"));
		try {
			char c = st[0];

			// 用收到的状态字节重组vst，保留原值的后段
			String oldst = stm.get("vst");
			if (oldst.length() != 16 || oldst.equals("0000000000000000")) {
				oldst = "0000001000000000";
			}

			// Builds a new 16-character vst from the message and the last six characters of the
			// old vst. With message "AABBCCDDEEFF" and the default old value, it gives
			// "BBCCDD"+"FF"+"EE"+"000000".
			stm.set("vst", msg.msg.substring(2, 8) + msg.msg.substring(10, 12) + msg.msg.substring(8, 10) + oldst.substring(10));

			UtilsField.parseVstStatus(stm);

			SendTcpStatus.onStatusBt(stm);
			IAction.Delegate d = ConnTcpStatus.getWait();
			// A waiter registered with ConnTcpStatus is finished and cleared only when the parsed
			// acc state equals its flag.
			if (d != null && UtilsField.getStAcc(stm) == ConnTcpStatus.getWaitFlag()) {
				d.finishExecute(0, null);
				ConnTcpStatus.clearWait();
			}
		} catch (Exception e) {
		}
	}

	public void onMessage() {
		TreeNode node = null;
		BtMsg msg = new BtMsg();

		// Handles one frame. Type "69" is status, and "31" completes the handshake and may trigger
		// a PKE unlock. Any other type completes the pending request.
		if (getResponse(msg) && msg.trcd != null && msg.type != null) {
			if (msg.type.equals("69")) {
				parserStatus(msg);
			} else if (msg.type.equals("31")) {
				btmode = MODE_VALID;
				UtilsField.updateBtSt();
				if (UtilsField.btpke())
					sendBleUnlock();
			} else {
				_cmdlock.lock();
				node = new TreeNode();
				if (_req != null) {
					// A reply with code "12" completes the request whatever its sequence; other
					// codes must match _req._seq.
					if (msg.trcd.equals("12")) {
						if (_req._hbs != null)
							_req._hbs.sendEmptyMessage(0);
						_req._bleparm = "suc";
						UtilsField.setRetCode(node, "000000");
						CmdHelper.sendMessage(_req._slot, 0, node);
						_req = null;
						UtilsDialog.hideWaiting();
					} else if (_req._seq.equals(msg.trsq)) {
						if (_req._hbs != null)
							_req._hbs.sendEmptyMessage(0);
						_req._bleparm = "suc";
						UtilsField.setRetCode(node, "000000");
						CmdHelper.sendMessage(_req._slot, 0, node);
						_req = null;
						UtilsDialog.hideWaiting();
					}
				}
				_cmdlock.unlock();
			}
		}
	}

	/***
	 * 组帧：帧头 + 指令 + 序号 + 数据 + 校验和，encode时帧体AES加密（校验和按明文计算）
	 */
	public String getCmd(String trcd, String keys, boolean encode) {
		String key = UtilsField.btkey(null);
		String e = "";
		// The counter rises before use, so after 255 the next frame uses 0.
		gsSequence++;
		if (gsSequence > 255)
			gsSequence = 0;

		// The payload is padded or cut to 28 hex characters (14 bytes); e.g. "00020000" gets
		// twenty zeros appended.
		keys = (keys + gsFill).substring(0, 28);

		// Only the first frame built for a request stamps its sequence, so later handshake or
		// timer frames do not overwrite it.
		if (_req != null && _req._seq.isEmpty()) {
			_req._seq = String.format("%02X", gsSequence);
		}
		String a = (keys + gsFill).substring(0, 28);
		if (encode) {
			if (btmode < MODE_VALID) {
				// The length byte is fixed at 0x12; the flag is 11 before validation and 12 after.
				// A plain frame totals 2+2+2+2+2+28+2 = 40 characters, matching onRecvice's
				// 0x12×2+4 rule.
				e = String.format("FF%02X11%s%02X%s", 18, trcd, gsSequence, a);
			} else {
				e = String.format("FF%02X12%s%02X%s", 18, trcd, gsSequence, a);
			}
		} else {
			e = String.format("FF%02X00%s%02X%s", 18, trcd, gsSequence, a);
		}

		LogManager.i("EXTRA_DATA BLE Send", e);

		// The checksum is the sum of all plaintext frame bytes, header included, modulo 256; e.g.
		// a sum of 0x1FF gives 0xFF.
		char[] c = Hex.hex2char(e);
		int k = 0;

		for (char i : c) {
			k += i;
		}
		k = k % 256;

		int crc = k;
		String enc = "";
		// Encrypts command, sequence and payload (32 hex characters) with btkey during the
		// handshake and with btrand afterwards.
		if (encode) {
			e = String.format("%s%02X%s", trcd, gsSequence, a);
			if (btmode < MODE_VALID)
				enc = AESEbcHelper.encrypt(e, UtilsField.btkey(null));
			else
				enc = AESEbcHelper.encrypt(e, btrand);

			if (btmode < MODE_VALID)
				e = String.format("FF%02X11%s", 18, enc);
			else
				e = String.format("FF%02X12%s", 18, enc);

		} else {
			e = String.format("FF%02X00%s%02X%s", 18, trcd, gsSequence, a);
		}

		return e + String.format("%02X", crc);
	}

	/**
	 * Command "34" with an all-zero payload.
	 */
	public String cmdTimer() {
		String e;
		e = getCmd("34", "", btencode);
		return e;
	}

	public void sendTimer() {
		BluetoothControl.sendCfg(cmdTimer());
	}

	/**
	 * A new key is made only when btrand is not 32 characters, so reconnects reuse it. btrandkey
	 * is 28 random digits sent in the "31" frame, and btrand adds "FFFF" to reach 32.
	 */
	public String cmdValid() {
		String e = "";
		if (btrand.length() != 32) {
			// 会话密钥：28位随机数字，补FFFF到32位
			btrandkey = "";
			for (int n = 0; n < 28; n++) {
				btrandkey += secureRandom.nextInt(10);
			}
			btrandkey = btrandkey + gsFill;
			btrandkey = btrandkey.substring(0, 28);
			btrand = btrandkey + "FFFF";
		}

		e = getCmd("31", btrandkey, btencode);
		return e;
	}

	public String cmdBeacon(String arge) {
		String e;

		e = getCmd("36", arge, btencode);

		return e;
	}

	public String cmdLock(String arge) {
		String e;

		e = getCmd("12", arge, btencode);

		return e;
	}

	public String cmdUnLock(String arge) {
		String e;

		e = getCmd("12", arge, btencode);

		return e;
	}

	public String cmdTrunkOpen() {
		return getCmd("12", "08000000", btencode);
	}

	public String cmdTrunkClose() {
		return getCmd("12", "00080000", btencode);
	}

	/**
	 * The stop delay is the device's stopdelay as two hex digits, e.g. 20 gives "14". With no
	 * device or a zero value, "1E" is used instead.
	 */
	public String cmdStart(String arge) {
		String e;
		String stopdelay = "";
		TreeNode cdev = UtilsField.curdev();
		if (cdev != null) {
			stopdelay = cdev.get("stopdelay");
			stopdelay = String.format("%02X", cdev.getInt("stopdelay"));
		} else {
			stopdelay = "1E";
		}
		if (stopdelay.equals("00")) {
			stopdelay = "1E";
		}
		arge = arge + stopdelay;

		e = getCmd("12", arge, btencode);

		return e;
	}

	public String cmdStop(String arge) {
		String e;

		e = getCmd("12", arge, btencode);

		return e;
	}

	public String cmdPainc() {
		String e;

		e = getCmd("12", "00000100", btencode);

		return e;
	}

	@Override
	public boolean isValid() {
		return btmode == MODE_VALID;
	}

	/**
	 * True for any mode past MODE_UNKNOWN, even before validation.
	 */
	public boolean isConnect() {
		return btmode != MODE_UNKNOWN;
	}

	@Override
	public String getValid() {
		return cmdUnLock("01000000");
	}

	/**
	 * Counts runThread calls; drives the every-fourth handshake and every-second RSSI read.
	 */
	private int _validseq = 0;

	@Override
	public void sendValid() {
		if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {
			BluetoothControl.sendCfg(cmdValid());
			gsi++;
		} else if (BluetoothControl.connState() == 2) {
			btmode = MODE_GET_RAND;
			BluetoothControl.sendCfg(cmdValid());
			gsi++;
		}
	}

	@Override
	public void setConnect(boolean val) {
		if (val == false) {
			btmode = MODE_UNKNOWN;
			clear();
			UtilsField.updateBtSt();
		} else {

			if (btencode) {
				btmode = MODE_GET_RAND;
			} else {
				btmode = MODE_VALID;
			}
			_bleunlocked = 0;

			checkThread();
			UtilsField.updateBtSt();
		}
	}

	public long _lstime = 0;

	@Override
	public int sendBleUnlock() {
		long stime = System.currentTimeMillis();
		if (!UtilsField.isBlePke())
			return 0;

		if (Shake.isScreenOn() && _bleunlocked == 0 && (stime - _lstime) > 900) {
			_lstime = stime;
			BLESend.BleForceUnlock();
			_bleunlocked = 1;
			return 0;
		}
		return -1;
	}

	@Override
	public void sendFirm(String filename) {
		return;
	}

	@Override
	public void initFrimUpdate(OnBleMsg msgupdate, int index) {
		return;
	}

	@Override
	public void sendFirmInfo(String filename) {
		return;
	}

	@Override
	public void sendFirmCheck(String h) {
		return;
	}

	@Override
	public void sendFirmUpdate(String h) {
		return;
	}

	@Override
	public void setScreen(boolean on) {
		return;
	}

	@Override
	public int bleShake() {
		TreeNode dev = UtilsField.curdev();

		if (dev == null || !BLESend.isValid() || !UtilsField.isShake())
			return 1;

		if (dev.getInt("lloc.lockst") > 0) {
			dev.set("lloc.lockst", "0");
			BLESend.Unlock();
			MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
			ControllerHelper.sendUpdate(0, null);
		} else {
			BLESend.Lock();
			dev.set("lloc.lockst", "1");
			MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
			ControllerHelper.sendUpdate(0, null);
		}

		return 1;
	}

	@Override
	public int bleLock() {
		return 0;
	}

	@Override
	public int bleUnLock() {
		return 0;
	}
}
