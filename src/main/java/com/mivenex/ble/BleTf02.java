/*
 * Frames, encrypts and parses fixed-length hex packets for a Bluetooth device, and tracks an
 * authentication handshake in the static btmode, which every instance shares. setConnect(true)
 * starts the handshake, and while unauthenticated each fourth checkThread tick resends the
 * validation command until a type 33 reply stores the session key btrand and sets MODE_VALID.
 * sendCmd keeps one pending CmdRequest and sends its packet built by getCmd. onRecvice buffers
 * incoming hex into frames that onMessage decodes through getResponse and parseMsg, then either
 * updates device status, finishes the handshake or completes the pending request whose sequence
 * matches; runThread times that request out.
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

public class BleTf02 extends IBleCmd {
	/**
	 * The single in-flight request; sendCmd sets it and it is cleared by a matching reply in
	 * onMessage or by a timeout in runThread.
	 */
	CmdRequest _req;
	String _paswd;

	/**
	 * Counts runThread ticks while unauthenticated; validation is resent only when it reaches a
	 * multiple of 4.
	 */
	private int _validseq;
	
	/**
	 * Handshake states in order; the code compares with < MODE_VALID, so their numeric order
	 * matters.
	 */
	static final int MODE_UNKNOWN = 0; // 未连接
	static final int MODE_GET_RAND = 1; // 获取随机数
	static final int MODE_SET_RAND = 2; // 发送随机数确认
	static final int MODE_VALID = 3; // 已经认证(加密)

	/**
	 * When true, the cmd* builders encrypt outgoing frames and parseMsg decrypts incoming frames
	 * marked 11 or 12.
	 */
	public static boolean btencode = true;
	private long _stimer;
	static int btmode = 0;
	/**
	 * Session key as hex, taken from the handshake reply; runThread treats the link as
	 * authenticated only when it is 32 characters long.
	 */
	static String btrand = "";
	static String btfirm = "";
	static String enbtrand = "";
	static String enbtfirm = "";
	static String btrandkey = "";
	
	private Lock _cmdlock = new ReentrantLock();
	private Lock _seqlock = new ReentrantLock();
	
	/**
	 * Throws StringIndexOutOfBoundsException if the stored key is shorter than 30 characters.
	 */
	int getkey() {
		this._paswd = UtilsField.btkey().substring(0, 30);
		return 0;
	}

	public BleTf02() {

	}

	public int bleUnLock() { return 0; }
	public int bleLock() { return 0; }
	public int bleShake() { return 0; } 
	
	/**
	 * The nested checkThread runs runThread again, which moves _validseq past the multiple of 4,
	 * so the recursion stops after one level.
	 */
	public void sendValid() {
		if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {
			BluetoothControl.sendCfg(cmdValid());
		}
		checkThread();
	}

	/**
	 * Disconnecting resets the mode and cancels the timer; connecting starts the handshake at
	 * MODE_GET_RAND before loading the key.
	 */
	public void setConnect(boolean b) {
		if (!b) {
			btmode = MODE_UNKNOWN;
			clear();
			UtilsField.updateBtSt();
		} else {
			btmode = MODE_GET_RAND;
			checkThread();
			getkey();
			UtilsField.updateBtSt();
		}
	}
	
	/**
	 * Expected frame length in hex characters, 0 while no frame header has been found; 16 + 24
	 * gives 40 characters, which is 20 bytes.
	 */
	int mlen = 0;;
	String buf;
	/**
	 * 32 fill characters, used to pad parameters to a fixed width and as the pre-validation key.
	 */
	final String gsFill = "0000000000000000"+"0000000000000000";
	/**
	 * Returns true once a full frame has gone to onMessage; onMessage consumes one frame, and
	 * extra characters stay in buf for the next call.
	 */
	public boolean onRecvice(String data) {
		if (mlen > 0) {
			buf += data;
		} else {
			buf += data;
			// Drops two characters at a time until the buffer starts with FF, e.g. "00A1FF12..."
			// loses "00" and "A1".
			while(buf.length() >= 6 && !buf.substring(0, 2).equals("FF") ) { buf = buf.substring(2); } 
			if (buf.length() >= 2) mlen = 16 + 24;
		}
		if (mlen > 0 && buf.length() >= mlen) {
			onMessage();
			return true;
		} else return false;
	}
	
	private Lock _lock = new ReentrantLock();
	public void checkThread() {
		runThread();
	}
	long _stime ;
	long _thtime;
	private java.util.Timer _timer;

	/**
	 * The pending request times out 2 s after sending (_thtime), signalling _hb or replying
	 * EC0174; otherwise it is dropped silently once the clock passes _expire - 3.
	 */
	private void runThread() {
		_stimer = System.currentTimeMillis();
		
		if (BluetoothControl.isConnected()) {
			if (btmode >= MODE_VALID && btrand.length() == 32) {
				BluetoothControl.onReadRemoteRssi();
			} else {
				_validseq++;
				if (_validseq %4 == 0) {
					this.sendValid();
				}
			}
		}

		if (_req != null) { // 当前有数据包发送，判断是否过时
			if ( (_stimer > _thtime) ) {
				if(_req._hb != null) {
					_req._hb.sendEmptyMessage(0);
				} else UtilsMsg.response(_req._slot, _req._mode, "EC0174");
				_req = null;
			} else if (_stimer > _req._expire - 3) {
				_req = null;
			}
		}
	}
	static int gsSequence=0;
	/**
	 * Builds FF, a mode marker (11 before validation, 12 after, 00 unencoded), the command code, a
	 * two-hex sequence and a 28-character parameter, then adds a checksum.
	 */
	public String getCmd(String crc, String para0, boolean encode) {
		UtilsField.btkey(null);
		gsSequence++;
		// Wraps after 255 so the sequence always fits two hex digits.
		if(gsSequence>255) gsSequence=0;
		// Pads then cuts to 28 characters, e.g. "00000100" plus 20 fill characters.
		String para = (para0+gsFill).substring(0,gsFill.length()-4);
		// sendCmd resets _seq to an empty string, so the first frame built afterwards records its
		// sequence for reply matching in onMessage.
		if(_req!=null && _req._seq.isEmpty()) {
			_req._seq = String.format("%02X",gsSequence);
		}
		char[] b;
		if(encode) {
			if(this.btmode<MODE_VALID) b= Hex.hex2char(String.format("FF11%s%02X%s",crc, gsSequence, para));
			else b= Hex.hex2char(String.format("FF12%s%02X%s",crc, gsSequence, para));
		} else b= Hex.hex2char(String.format("FF00%s%02X%s",crc,gsSequence,para));
		
		// 校验和按明文计算
		int chk = 0;
		// Sum of the plaintext bytes, including FF and the marker, modulo 256; e.g. bytes summing
		// to 0x1A3 give A3.
		for(int c: b) chk+=c;
		chk %=256;
		String buf;
		if(encode) {
			String s = String.format("%s%02X%s", crc, gsSequence, para);
			// Until validation, the fixed gsFill string replaces btrand as the AES key.
			String key = btrand;
			if(this.btmode<MODE_VALID) {
				UtilsField.btkey(null);
				key=gsFill;
			}
			// The encrypted part is code, sequence and parameter: 2 + 2 + 28 = 32 hex characters,
			// one AES block.
			String results = AESEbcHelper.encrypt(s, key);
			if(this.btmode<MODE_VALID) buf = String.format("FF11%s",results);
			else buf = String.format("FF12%s",results);
		} else buf =  String.format("FF00%s%02X%s",crc,gsSequence,para);
		// The checksum stays unencrypted at the end of the frame.
		buf += String.format("%02X", chk);
		return buf;
	}
	
	/**
	 * Holds _cmdlock while matching a reply so sendCmd cannot replace _req at the same time.
	 */
	public void onMessage() {
		BtMsg resp = new BtMsg();
		TreeNode node = new TreeNode();
		
		if (!this.getResponse(resp)) {
			return;
		}
		if (resp.trcd == null || resp.type == null) {
			return;
		}

		if (resp.type.equals("69")) {
			parserStatus(resp);
		} else if (resp.type.equals("33")) {//认证
			// The session key is the reply's sequence field followed by its payload.
			btrand = resp.trsq + resp.msg;
			btmode = MODE_VALID;
			UtilsField.updateBtSt();
			BLESend.Unlock();
		} else if (resp.type.equals("35")) {
			;
		} else { 
			_cmdlock.lock();
			if(_req!=null) {
				_seqlock.lock();
				// A request with a null sequence is completed by any type 12 reply; otherwise the
				// reply's sequence must equal the recorded one.
				if(_req._seq==null && resp.trcd.equals("12")) {
					if(_req._hbs!=null) _req._hbs.sendEmptyMessage(0);
					_req._bleparm="suc";
					node.clear();
					UtilsField.setRetCode(node, "000000");
					CmdHelper.sendMessage(_req._slot, 0, node);
					_req = null;
					UtilsDialog.hideWaiting();
				} else if(_req._seq.equals(resp.trsq)) {
					if(_req._hbs!=null) _req._hbs.sendEmptyMessage(0);
					_req._bleparm="suc";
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
	public boolean chkRsp(String m) {return true;} 
	/**
	 * Cuts one frame from the front of buf and resets mlen so onRecvice searches for the next
	 * header.
	 */
	public boolean getResponse(BtMsg msg) {
		if(buf.length() >= mlen) {
			String m = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(m, msg);
		} else 	return false;
	}
	/**
	 * Returns true even after a caught parse exception, leaving fields possibly null; onMessage
	 * checks type and trcd for that reason.
	 */
	public boolean parseMsg(String pack, BtMsg m) {
		if (pack.length() < 6) {
			return false;
		}
		// Frames with this exact prefix only advance the handshake to MODE_SET_RAND and are not
		// delivered.
		if (pack.substring(0, 8).equals("FF050200")) {
			btmode = MODE_SET_RAND;
			return false;
		} 
		if(chkRsp(pack)) 
			try {
				m.pack = pack;
				if (btencode) {
					String crc = pack.substring(4,6);
					if(crc.equals("11")) {
						String buf = pack.substring(6,pack.length()-2);
						// Decryption needs whole AES blocks, i.e. a multiple of 32 hex characters.
						if(buf.length()%32!=0) return false;
						UtilsField.btkey(null);
						String s = "00000000000000000000000000000000";
						s = AESEbcHelper.decrypt(buf, s);
						pack = pack.substring(0,6)+s+pack.substring(pack.length()-2);
					} else if(crc.equals("12")) {
						String buf = pack.substring(6,pack.length()-2);
						if(buf.length()%32!=0) return false;
						String s = AESEbcHelper.decrypt(buf, btrand);
						pack = pack.substring(0,6)+s+pack.substring(pack.length()-2);
					}
				} 
				// After decryption the fields sit at fixed offsets: type at 4–6, sequence at 6–8,
				// payload up to the checksum.
				m.type = pack.substring(4,6);
				m.trsq = pack.substring(6,8);
				m.msg = pack.substring(8,pack.length()-2);
				m.trcd = m.type;
				if(m.msg == null) m.msg="";
			} catch (java.lang.StringIndexOutOfBoundsException e) { e.printStackTrace();
			} catch (java.lang.NumberFormatException e) { e.printStackTrace(); 
			}
		else return false;
		return true;
	}

	/**
	 * The sequence field chooses which lloc flag to set: 35 lock state, 24 acc and eng off, 26 on,
	 * 27 trunk; for 35 and 27 the first payload byte gives the value.
	 */
	public void parserStatus(BtMsg m) {
		TreeNode node = UtilsField.curdev();
		char[] st = Hex.hex2char(m.msg);
		if(node==null) return;
		if (m.msg.length() < 10) {
			return;
		}
		TreeNode lloc = node.node("lloc");
		try {
			char first = st[0];
			if(m.trsq.equals("35")) {
				if(first == 0x01) lloc.set("lockst", "1");
				else lloc.set("lockst", "0");
			} else if(m.trsq.equals("24")) {
				lloc.set("acc", "0");
				lloc.set("eng", "0");
			} else if(m.trsq.equals("26")) {
				lloc.set("acc", "1");
				lloc.set("eng", "1");
			} else if(m.trsq.equals("27")) {
				if(first == 0x01) lloc.set("trunk", "1");
				else lloc.set("trunk", "0");
			}
			UtilsField.parseVstStatus(lloc);
			UtilsField.sendUpdate(0,null);
			IAction.Delegate odel = ConnTcpStatus.getWait();
			UtilsField.parseStatus(lloc);
			UtilsField.updateDevStatus(lloc);
			// A waiter registered in ConnTcpStatus is finished and cleared only when the reported
			// acc state equals the flag it waits for.
			if(odel!=null && UtilsField.getStAcc(lloc) == ConnTcpStatus.getWaitFlag()) {
				odel.finishExecute(0,null);
				ConnTcpStatus.clearWait();
			}
		} catch(Exception e) {}
	}

	public boolean isValid() {
		return btmode == MODE_VALID;
	}
	public boolean isConnect() {
		return btmode != MODE_UNKNOWN;
	}
	
	public String cmdTimer() {
		return getCmd("34", "", BleTf02.btencode);
	}
	
	public String getValid() {
		return cmdValid();
	}
	/**
	 * Overwrites _paswd with a fixed fill string; the handshake request does not use the stored
	 * key.
	 */
	public String cmdValid() {
		this._paswd = "000000000000000000000000000000";
		return getCmd("33", this._paswd, BleTf02.btencode);
	}
	public String cmdBeacon(String pwd) {
		return getCmd("36", pwd, BleTf02.btencode);
	}
	public String cmdMake(String pwd) {
		return getCmd("35", pwd, BleTf02.btencode);
	}
	/**
	 * Appends the stop delay as one hex byte, e.g. 10 becomes 0A; a missing device or a value of 0
	 * gives 1E.
	 */
	public String cmdStart(String pwd) {
		TreeNode node = UtilsField.curdev();
		String i = "1E";
		if(node!=null) {
			node.get("stopdelay");
			i = String.format("%02X", node.getInt("stopdelay"));
		}
		if(i.equals("00")) i="1E";
		return getCmd("12", pwd+i, BleTf02.btencode);
	}
	public String cmdStop(String pwd) {
		return getCmd("12", pwd, BleTf02.btencode);
	}
	public String cmdPainc() {
		return getCmd("12", "00000100", BleTf02.btencode);
	}

	@Override
	public void initFrimUpdate(IBleCmd.OnBleMsg msg, int i) {
		
	}
	
	@Override
	public void sendFirmInfo(String firm) {
		
	}

	@Override
	public void sendFirmCheck(String firm) {
		
	}

	@Override
	public void sendFirm(String firm) {
		
	}

	@Override
	public void sendFirmUpdate(String firm) {
		
	}
	@Override
	public void clear() {
		_lock.lock();
		if(_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}

	/**
	 * Sends only while validated and connected; otherwise it signals _hb at once and clears any
	 * pending request.
	 */
	@Override
	public void sendCmd(CmdRequest req) {
		checkThread();
		if(btmode == MODE_VALID && BluetoothControl.isConnected()) {
			_cmdlock.lock();
			this._req = req;
			this._req._seq="";
			String buf1 = getCmd(req._trcd, req._keys);
			_stime = System.currentTimeMillis();
			_thtime = _stime + 2*1000;
			ControllerHelper.addLoadingText("lang.tips.command");
			ControllerHelper.addLoadingText("lang.tips.conn_tcp");
			ControllerHelper.addLoadingText("lang.tips.request");
			ControllerHelper.addLoadingText("lang.tips.wait_srv");
			BluetoothControl.sendCfg(buf1);
			ControllerHelper.addLoadingText("lang.tips.response");
			_cmdlock.unlock();
			return;
		} else {
			if(req._hb!=null) req._hb.sendEmptyMessage(0);
		}
		this._req = null;
	}
	/**
	 * Maps six-character request codes to cmdMake parameters; 303101 goes to cmdPainc, and unknown
	 * codes yield an empty string.
	 */
	public String getCmd(String s, TreeNode node) {
		if(s.equals("303130")) return this.cmdMake("08000000");
		if(s.equals("303131")) return this.cmdMake("00080000");
		if(s.equals("303124")) return this.cmdMake("00002000");
		if(s.equals("303125")) return this.cmdMake("00020000");
		if(s.equals("303126")) return this.cmdMake("00030000");
		if(s.equals("303127")) return this.cmdMake("00070000");
		if(s.equals("303120")) return this.cmdMake("020000");
		if(s.equals("303121")) return this.cmdMake("030000");
		if(s.equals("303122")) return this.cmdMake("070000");
		if(s.equals("303101")) return this.cmdPainc();
		if(s.equals("303103")) return this.cmdMake("00004000");
		if(s.equals("303110")) return this.cmdMake("00010000");
		if(s.equals("303111")) return this.cmdMake("00050000");
		if(s.equals("303115")) return this.cmdMake("01000000");
		if(s.equals("303116")) return this.cmdMake("05000000");
		if(s.equals("303112")) return this.cmdMake("01000000");
		if(s.equals("303117")) return this.cmdMake("00000000");
		if(s.equals("303132")) return this.cmdMake("00040000");
		if(s.equals("303133")) return this.cmdMake("04000000");
		return "";
	}
}
