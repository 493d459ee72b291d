/*
 * Drives a Bluetooth link over a text protocol: outgoing commands are framed as "(cmd,seq,data)"
 * and hex-encoded before BluetoothControl.sendCfg, and incoming hex text is buffered until a fixed
 * 18-character frame beginning with "28" is available. On connect, setConnect derives a six-digit
 * password and sendValid binds with it, resetting it through the default "123456" when needed. An
 * accepted bind reply moves the static btmode to MODE_VALID, and only then does sendCmd forward a
 * request, keeping it in _req until onMessage answers it or runThread times it out. runThread,
 * reached through checkThread, also paces bind retries and RSSI reads.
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

public class BleTQ03 extends IBleCmd {
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;

	/**
	 * Sequence number shared by all instances; getCmd keeps it within 0..255.
	 */
	static int gsSequence = 0;
	static String _paswd = "";
	static String _cmd = "";
	static String _trcd = "";
	/**
	 * Nonzero means bind with the derived password; zero means the next sendValid resets the
	 * device password first.
	 */
	static int _spaswd = 0;
	static int _crckey = 0;
	/**
	 * MODE_UNKNOWN after a disconnect, MODE_GET_RAND after a connect, MODE_VALID once a bind reply
	 * accepts the password; sendCmd needs MODE_VALID.
	 */
	static int btmode;
	private Timer _timer;
	private long _stimer;
	private Lock _lock;
	/**
	 * Counts runThread calls; its remainders pace the bind retries and the RSSI reads.
	 */
	private int _validseq;

	public BleTQ03() {
		buf = "";
		mlen = 0;
		_lock = new ReentrantLock();
		_validseq = 0;
	}

	static public boolean btencode = true;
	static String btfirm = "";
	static String enbtfirm = "";
	static String btrand = "";
	static String enbtrand = "";
	static String btrandkey = "";
	
	CmdRequest _req;
	
	long _stime;
	/**
	 * Deadline set three seconds after sendCmd and checked by runThread.
	 */
	long _thtime;

	/**
	 * CRC-16 with polynomial 0x1021, most significant bit first: each char's low byte is moved to
	 * the top of a 16-bit word, and for each of its eight bits the crc shifts left and is XORed
	 * with the polynomial when its top bit differs from the data's (tested through the sign of the
	 * short XOR); the caller gives the initial value.
	 */
	public int do_crc_16(char[] msg, int crc) {
		// 多项式 0x1021，初值由参数给出
		int POLY = 0x1021; 
		int n,i; 
		//循环读1个字节 
		for (n=0;n<msg.length;n++){ 
			int data = (int)((msg[n]<<8) & 0xffff);
			//循环移位 
			for (i=0;i<8;i++){ 
				//判断最高位是否不同
				if (((short)crc ^ (short)data)<0){
					//多项式移位 
					crc =((int)(crc<<1) ^ POLY) & 0xffff;
				} else {
					//多项式移位 
					crc =(int)(crc<<1) & 0xffff;
				} 
				data = (data<<1) & 0xffff;
			} 
		} 
		return crc & 0xffff; 
	}

	public static int getkey() {
		// 6 数字的密码
		String k = UtilsField.btkey();
		char[] kk = k.toCharArray();
		_paswd = "";
		// Keeps the first six digits of the key; padding and cutting to six fill short keys, e.g.
		// "A12B345" gives "12345" then "123451", and a key without digits gives "121212".
		for (int i = 0, c = 0; c < 6 && i < kk.length; i++) {
			if (kk[i] >= '0' && kk[i] <= '9') {
				_paswd += kk[i];
				c++;
			}
		}
		_paswd += "1212121212";
		_paswd = _paswd.substring(0, 6);

		// Marks the derived password as the first to try; a rejected bind clears this in
		// onMessage.
		_spaswd = 0xFF;
		_crckey = 0x5AA5;
		return 0;
	}

	@Override
	public synchronized void sendCmd(CmdRequest req) {
		checkThread();
		// Without a bound, connected link the request is answered at once with an empty handler
		// message and nothing is sent.
		if (btmode != 3 || !BluetoothControl.isConnected()) {
			if (req._hb != null) {
				req._hb.sendEmptyMessage(0);
			}
			_req = null;
			return;
		}
		// _req must be set before getCmd so the new sequence number is stored in _req._seq.
		_req = req;
		String ss = getCmd(req._trcd, req._keys);
		_stime = System.currentTimeMillis();
    	_thtime = _stime + 3000;
		ControllerHelper.addLoadingText("lang.tips.command");
		
		ControllerHelper.addLoadingText("lang.tips.conn_tcp");
		
		ControllerHelper.addLoadingText("lang.tips.request");
		ControllerHelper.addLoadingText("lang.tips.wait_srv");
		BluetoothControl.sendCfg(ss);
		ControllerHelper.addLoadingText("lang.tips.response");
	}
	
	public String cmdValid(String k) {
		return getCmd("1", k, btencode);
	}
	
	/**
	 * 发送绑定指令
	 */
	@Override
	public void sendValid() {
		if (btmode < 3 && BluetoothControl.isConnected()) {
			if (_spaswd == 0) {
				sendSetPaswd();
			} else {
				BluetoothControl.sendCfg(cmdValid(_paswd));
			}
			gsi++;
		}
		// On a fourth tick checkThread calls back into sendValid; the nested runThread moves
		// _validseq past the multiple of four, so this stops after one level.
		checkThread();
	}
	
	String cmdSetPaswd(String paswd) {
		return getCmd("2", paswd, btencode);
	}
	
	void sendSetPaswd() {
		// 重置密码
		String t = "123456";
		BluetoothControl.sendCfg(cmdValid(t));
		// 延时
		SystemClock.sleep(300);
		t = cmdSetPaswd(_paswd);
		BluetoothControl.sendCfg(t);
	}

	@Override
	public void setConnect(boolean bt) {
		// Resetting btmode makes sendCmd refuse requests until the next connect.
		if (!bt) {
			btmode = MODE_UNKNOWN;
			UtilsField.updateBtSt();
			clear();
			return;
		}
		btmode = MODE_GET_RAND;
		// getkey must run before sendValid so _paswd and _spaswd are set.
		getkey();
		this.checkThread();
		
		this.sendValid();
		
		UtilsField.updateBtSt();
	}

	static int gsi = 0;
	final String gsFill = "00000000000000000000000000000000";
	String buf = "";
	int mlen = 0;

	@Override
	public synchronized boolean onRecvice(String dataValue) {
		// Until a frame length is known, text is scanned two hex chars (one byte) at a time and
		// bytes before the "28" header are dropped, waiting for at least six chars; with the
		// header in front, mlen becomes 18, a nine-byte frame.
		if (mlen <= 0) {
			buf += dataValue;
			String head = "28";
			while (buf.length() >= 6) {
				String ss = buf.substring(0, 2);
				if (!ss.equals(head)) {
					buf = buf.substring(2);
					continue;
				}
				mlen = 18;
				break;
			}
		} else {
			buf += dataValue;
		}

		// One complete frame goes to onMessage; any extra text stays in buf.
		if (mlen > 0 && buf.length() >= mlen) {
			onMessage();
			return true;
		}
		return false;
	}

	public  void parserStatus(BtMsg msg) {
		TreeNode cur = UtilsField.curdev();
		TreeNode s = new TreeNode();
		
		Hex.hex2char(msg.msg);
		
		// msg.msg is the single data byte from parseMsg, so its first two chars are the whole
		// value; type "02" sets the lock fields, "06" acc and eng, "10" trunk, and other types
		// send the copied lloc node unchanged.
		if (cur != null && msg.msg.length() >= 2) {

			s.copy(cur.node("lloc"));
			if (msg.type.equals("02")) {
				if (msg.msg.substring(0,  2).equals("00")) {
					s.set("lockst", "1");
					s.set("vcl_ant", "1");
				} else {
					s.set("lockst", "0");
					s.set("vcl_ant", "0");
				}
			} else if (msg.type.equals("06")) {
				if (msg.msg.substring(0,  2).equals("00")) {
					s.set("acc", "0");
					s.set("eng", "0");
				} else {
					s.set("acc", "1");
					s.set("eng", "1");
				}
			} else if (msg.type.equals("10")) {
				if (msg.msg.substring(0,  2).equals("00")) {
					s.set("trunk", "0");
				} else {
					s.set("trunk", "1");
				}
			}
			SendTcpStatus.onStatusBt(s);
		}
	}
	
	
	public void onMessage() {
		BtMsg msg = new BtMsg();

		if (!getResponse(msg))
			return;
		if (msg.trcd == null || msg.type == null)
			return;
		
		// Type "31" answers cmdValid and data "31" means accepted; the first rejection clears
		// _spaswd and sendValid then resets the password, while a rejection with _spaswd already
		// zero does nothing more.
		if (msg.type.equals("31")) {
			if (msg.msg.equals("31")){
				btmode = MODE_VALID;
				UtilsField.setBtOnline(UtilsField.tid(), true);
			} else if (_spaswd != 0) {	// 默认密码也被拒绝时不再重设
				_spaswd = 0;
				sendValid();
			}
		} else if (msg.type.equals("32")) {
			// 不处理
		} else {
			// Any other type counts as the reply to the pending request: it gets return code
			// "000000", the status is pushed, and clearing _req stops runThread from timing it
			// out.
			if (_req != null) {
				try {
					TreeNode t = new TreeNode();
					t.clear();
					UtilsField.setRetCode(t, "000000");
					
					CmdHelper.sendMessage(_req._slot, 0, t);
					
					this.parserStatus(msg);
					_req = null;
				} catch (NullPointerException e) {
				}
				UtilsDialog.hideWaiting();
			}
		}
	}

	@Override
	public boolean getResponse(BtMsg msg) {
		if (buf.length() < mlen)
			return false;
		// Takes exactly one frame off the front of buf and resets mlen so onRecvice seeks the next
		// header.
		String buf1 = buf.substring(0, mlen);
		buf = buf.substring(mlen);
		mlen = 0;
		return parseMsg(buf1, msg);
	}
	public boolean chkRsp(String msg) {
		return true;
	}
	public boolean parseMsg(String msg, BtMsg bm) {
		if (msg.length() < 18) {
			return false;
		}
		
		if (chkRsp(msg)) {
			// Offsets are hex chars of a frame laid out like getCmd's "(c,nnn,d)", whose leading
			// "28" is the hex of '(': chars 2-3 hold the command byte, 6-11 the three sequence
			// digits, 14-15 the data byte.
			bm.type = msg.substring(2, 4);
			bm.trsq = msg.substring(6, 12);
			bm.msg = msg.substring(14, 16);
			bm.trcd = bm.type;
		} else {
			Log.e("lzhBLECY002", "invalid response:" + msg);
			return false;
		}
		if (bm.msg == null)
			bm.msg = "";
		return true;
	}

	@Override
	public void clear() {
		// The lock keeps concurrent clear calls from cancelling the same timer twice.
		_lock.lock();
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}

	@Override
	synchronized public void checkThread() {
		runThread();
	}

	public void runThread() {
		_validseq++;
		
		_stimer = System.currentTimeMillis();
		if (BluetoothControl.isConnected()) {
			// Bind retries go out on every fourth tick while unbound; RSSI is read on every second
			// tick.
			if (btmode < MODE_VALID) {
				if (_validseq % 4 == 0)
					sendValid();
			}
			if (_validseq % 2 == 0)
				BluetoothControl.onReadRemoteRssi();
		}
		
		try {
			if (_req != null) {
				// Past the three-second deadline the request fails with EC0174, or an empty
				// handler message; otherwise, once the time passes 3 less than _req._expire, it
				// fails with EC0177.
				if (_stimer > _thtime) {
					if (_req._hb != null) {
						_req._hb.sendEmptyMessage(0);
					} else {
						UtilsMsg.response(_req._slot, _req._mode, "EC0174");
					}
					_req = null;
				} else if (_stimer > _req._expire - 3) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
			}
		} catch (Exception ex) {
			UtilsDialog.hideWaiting();
		}
	}

	public String getCmd(String cmd, String data, boolean encode) {
		String ss = null;
		int len =data.length() / 2;
		
		// Wraps from 255 to 0; e.g. cmd "1", data "123456" and sequence 7 give "(1,007,123456)",
		// whose bytes are then hex-encoded.
		gsSequence++;
		if (gsSequence > 255) gsSequence = 0;
		String sser = String.format("%03d", gsSequence);
		if (_req != null)
			_req._seq = sser;
		ss = String.format("(%s,%03d,%s)", cmd, gsSequence, data);
		ss = Hex.printHexString(ss.getBytes());
		return ss;
	}

	/**
	 * The argument is ignored; lock sends data "5" and unlock "4" under command "3".
	 */
	public String cmdLock(String xxx) {
		String ss = getCmd("3", "5", btencode);
		return ss;
	}
	public String cmdUnLock(String xxx) {
		String ss = getCmd("3", "4", btencode);
		return ss;
	}

	@Override
	public boolean isValid() {
		return btmode == MODE_VALID;
	}
	
	public boolean isConnect() {
		return btmode != MODE_UNKNOWN;
	}

	@Override
	public String getValid() {
		// Returns the unlock command, which uses up a sequence number.
		return cmdUnLock("4");
	}
	
	@Override
	public String getCmd(String key, TreeNode param) {
		String s = "";
		// Maps request keys to data codes 1 to 6 under command "3"; keys with empty branches and
		// unknown keys give an empty string.
		if (key.equals("303121")) {
			s = getCmd("3", "1", btencode);
		} else if (key.equals("303122")) {
			s = getCmd("3", "1", btencode);
		} else if (key.equals("303120")) {
			s = getCmd("3", "1", btencode);
		} else if (key.equals("303101")) {
			s = getCmd("3", "3", btencode);
		} else if (key.equals("303124")) {
			s = getCmd("3", "2", btencode);
		} else if (key.equals("303125")) {
			s = getCmd("3", "2", btencode);
		} else if (key.equals("303126")) {
			s = getCmd("3", "2", btencode);
		} else if (key.equals("303127")) {
			s = getCmd("3", "2", btencode);
		} else if (key.equals("303110")) {
			s = getCmd("3", "5", btencode);
		} else if (key.equals("303111")) {
			s = getCmd("3", "5", btencode);
		} else if (key.equals("303115")) {
			s = getCmd("3", "4", btencode);
		} else if (key.equals("303116")) {
			s = getCmd("3", "4", btencode);
		} else if (key.equals("303132")) {
		} else if (key.equals("303133")) {
		} else if (key.equals("303130")) {
			s = getCmd("3", "6", btencode);
		} else if (key.equals("303131")) {
			s = getCmd("3", "6", btencode);
		} else if (key.equals("303103")) {
		} else  if (key.equals("303102")) {
		} else  if (key.equals("303104")) {
		} else  if (key.equals("303105")) {
		} else  if (key.equals("303106")) {
		} else  if (key.equals("303107")) {
		}

		return s;
	}

	// 蓝牙遥控锁车
	@Override
	public int bleLock() {
		// Returns 0 without sending anything.
		return 0;
	}

	// 蓝牙遥控摇一摇指令
	@Override
	public int bleShake() {
		return 0;
	}

	// 蓝牙遥控解锁
	@Override
	public int bleUnLock() {
		return 0;
	}

	@Override
	public void initFrimUpdate(OnBleMsg obj, int index) {
	}

	@Override
	public void sendFirmInfo(String _handle) {
	}

	@Override
	public void sendFirmCheck(String _handle) {
	}

	@Override
	public void sendFirm(String _handle) {
	}

	@Override
	public void sendFirmUpdate(String _handle) {
	}

}
