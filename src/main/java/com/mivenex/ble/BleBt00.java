/*
 * Runs a hex-text frame protocol over a Bluetooth LE link to a device: it builds optionally
 * AES-encrypted command frames, reassembles received text into frames, decrypts them and
 * dispatches status, handshake and reply messages. The static btmode moves from MODE_UNKNOWN to
 * MODE_GET_RAND on connect, to MODE_SET_RAND when a FF050200 frame arrives, and to MODE_VALID on a
 * type "31" reply; sendCmd transmits only in MODE_VALID. checkThread is a periodic tick that
 * resends the handshake until the session is valid and expires the pending request _req. Session
 * state is static, so all instances share it.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Password;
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

public class BleBt00 extends IBleCmd {
	/**
	 * When true, getCmd encrypts the frame body and parseMsg decrypts it; the third frame byte (11
	 * or 12) tells which key is used.
	 */
	public static boolean btencode = true;
	
	public BleBt00() {
		super();
	}

	static String btfirm = "";
	/**
	 * Session AES key as 32 hex chars (28 random decimal digits plus "FFFF"), built by cmdValid
	 * and used once btmode reaches 3.
	 */
	static String btrand = "";
	static String enbtfirm = "";
	static String enbtrand = "";
	static String btrandkey = "";
	/**
	 * Holds one of the MODE_ values; sendCmd and runThread compare it with the literal 3, which
	 * equals MODE_VALID.
	 */
	static int  btmode   = 0;
	private static final SecureRandom sessionRandom = new SecureRandom();
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;    
	static final int MODE_SET_RAND = 2;    
	static final int MODE_VALID = 3;       
	
	CmdRequest _req;                
	/**
	 * Received hex text waiting to form whole frames; onRecvice appends to it and getResponse cuts
	 * frames off the front.
	 */
	String     buf;                           
	final String gsFill = "00000000000000000000000000000000";
	/**
	 * Hex-character length of the frame at the head of buf, or 0 while the length byte has not
	 * been read.
	 */
	int        mlen             = 0;                            
	private Lock _lock = new ReentrantLock();  

	private Timer _timer;                          
	long _stime;                               
	long _thtime;                               
	private long _stimer;                       
	/**
	 * Tick counter so that runThread sends the handshake only on every fourth call.
	 */
	private int        _validseq        = 0;       


	
	private Lock  _cmdlock      = new ReentrantLock();	
	private Lock  _seqlock      = new ReentrantLock();		
	/**
	 * Rolling sequence byte, 0 to 255, stamped into each built frame.
	 */
	static int gsSequence = 0;      	
	static int gsi = 0; 
	static int i = 0;		
	
	@Override                            
	public void sendCmd(CmdRequest req) {
		checkThread();
		
		// Without a finished handshake and a live link, the caller's handler is signalled so it
		// stops waiting and no request stays pending.
		if (btmode != 3 || !BluetoothControl.isConnected()) {
			if (req._hb != null) req._hb.sendEmptyMessage(0);
			_req = null;
		} else {
			_cmdlock.lock();
			_req = req;
			// An empty _seq lets getCmd stamp this request with the sequence byte of the frame it
			// builds, which onMessage later matches against the reply's trsq.
			_req._seq = "";
			String cmd = getCmd(req._trcd, req._keys);
			
			_stime = System.currentTimeMillis();
			// runThread treats the request as failed once the tick time passes this deadline, 2000
			// ms after sending.
			_thtime = _stime + 2000L;       
			
			ControllerHelper.addLoadingText("lang.tips.command");				
			ControllerHelper.addLoadingText("lang.tips.conn_tcp");	
			ControllerHelper.addLoadingText("lang.tips.request");				
			ControllerHelper.addLoadingText("lang.tips.wait_srv");
			
			BluetoothControl.sendCfg(cmd);			
				
            ControllerHelper.addLoadingText("lang.tips.response");				
			_cmdlock.unlock();
			
		}
	}
	
	@Override
	public void sendValid() {
		// Only MODE_GET_RAND and MODE_SET_RAND send the handshake; gsi counts the attempts.
		if (btmode >= 3 || btmode == 0) return;
		BluetoothControl.sendCfg(cmdValid());
		gsi ++;
	}
	
	@Override
	public void setConnect(boolean value) {		
		// Disconnect resets the phase and cancels the timer; connect starts the handshake and runs
		// one tick at once.
		if (!value) {
			btmode = MODE_UNKNOWN;
			clear(); 
			UtilsField.updateBtSt();
		} else {
			btmode = MODE_GET_RAND;
			checkThread();
			UtilsField.updateBtSt();
		}
	}
	
	@Override
	public boolean onRecvice(String data) {
		// With the length known, data is only appended; otherwise leading bytes (two hex chars
		// each) are dropped until buf starts with the FF sync byte.
		if (mlen > 0) {
			buf += data; 
		} else {
			buf += data;
			while(buf.length()>=6) {
				if (!buf.substring(0, 2).equals("FF")) {
					buf = buf.substring(2);
				} else {
					break;
				}
			}
			if (buf.length() >= 6) {
				// Frame length is the length byte times two plus the four chars of FF and the
				// length byte; e.g. length "12" (18) gives 40 chars, the size getCmd produces.
				mlen = Integer.parseInt(buf.substring(2, 4),16)*2+4;
			}
		} 
				
		// Only one frame is dispatched per call; any text past mlen stays in buf for the next
		// frame.
		if( mlen > 0 && buf.length() >= mlen) {
			onMessage();
			return true;
		}
				
		return false;
	}
	
	public void parserStatus(BtMsg msg) {		
		TreeNode	idev = UtilsField.curdev();
		char p[]         = Hex.hex2char(msg.msg);
				
		if (idev != null && msg.msg.length() >= 10) {			
			TreeNode lloc = idev.node("lloc");			
			try {					
				char src = p[0];
				String vst  = lloc.get("vst");
				// A missing, wrong-length or all-zero vst is replaced by a template so that its
				// tail from char 10 can be kept.
				if (vst.isEmpty() || vst.length() != 16 || vst.equals("0000000000000000")) {
					vst  = "0000001000000000";	
				}
				// New vst is payload bytes 1 to 3, then byte 5 before byte 4 (swapped), then the
				// old vst tail, 16 chars in all.
				lloc.set("vst",  msg.msg.substring(2,8) + msg.msg.substring(10,12) + msg.msg.substring(8,10) + vst.substring(10));
				// volt, speed and fuel are single hex bytes stored as decimal text, e.g. "0A"
				// gives "10"; mileage is four bytes read big-endian.
				lloc.set("volt", "" + Integer.parseInt(msg.msg.substring(12,14),16));
				lloc.set("speed", "" + Integer.parseInt(msg.msg.substring(14,16),16));				
				lloc.set("fuel",  "" + Integer.parseInt(msg.msg.substring(16,18),16));
				lloc.set("mileage", "" + Integer.parseInt(msg.msg.substring(18,26),16));
				UtilsField.parseVstStatus(lloc);
				UtilsField.sendUpdate(0, null);	
				
				IAction.Delegate wait = ConnTcpStatus.getWait();
				UtilsField.parseStatus(lloc);
				
				UtilsField.updateDevStatus(lloc);
				// A pending ConnTcpStatus wait completes once the parsed acc state equals the flag
				// it is waiting for.
				if (wait != null && UtilsField.getStAcc(lloc) == ConnTcpStatus.getWaitFlag()) {				
					wait.finishExecute(0, null);
					ConnTcpStatus.clearWait();
				}					
			} catch(Exception e) {			
			}
		}		
	}
	
	public void onMessage() {
		BtMsg msg = new BtMsg();
		TreeNode rsp = new TreeNode();
		 
		if (getResponse(msg)) {

			// Type "69" carries status, type "31" completes the handshake and is answered with a
			// beacon frame, and any other type is treated as a reply to the pending request.
			if (msg.trcd == null || msg.type == null) {
				return;
			} else if (msg.type.equals("69")) {
				parserStatus(msg);
			} else if (msg.type.equals("31")) {
				btmode = MODE_VALID;
				UtilsField.updateBtSt();
				BluetoothControl.sendCfg(cmdBeacon("00000000"));
			} else {			
				_cmdlock.lock();
				if (_req != null) {
					_seqlock.lock();
					// A reply settles the request either when _seq is null and the type is "12" or
					// when its sequence byte equals _req._seq; success code "000000" is sent to
					// the request's slot and _req is cleared.
					if (_req._seq == null && msg.trcd.equals("12")) {
						if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
						_req._bleparm = "suc";
						UtilsField.setRetCode(rsp, "000000");
						CmdHelper.sendMessage(_req._slot, 0, rsp);
						_req = null;
						UtilsDialog.hideWaiting();
					} else if (_req._seq.equals(msg.trsq)) {
						if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
						_req._bleparm = "suc";
						UtilsField.setRetCode(rsp, "000000");
						CmdHelper.sendMessage(_req._slot, 0, rsp);
						_req = null;
						UtilsDialog.hideWaiting();
					}
					_seqlock.unlock();
				}
				_cmdlock.unlock();
			}
		}
	}
	
	@Override
	public boolean getResponse(BtMsg msg) {
		// Resetting mlen makes the next onRecvice look for a new FF sync byte and length.
		if (buf.length() >= mlen) {
			String packet = buf.substring(0, mlen);
			buf           = buf.substring(mlen);
			mlen          = 0;
			return parseMsg(packet, msg);
		}
		return false;
	}

	public boolean parseMsg(String pack, BtMsg msg) { 
		String packet = pack;
		
		if (pack.length() < 6) return false;
		
		// This frame only advances the phase to MODE_SET_RAND and is never dispatched.
		if (pack.startsWith("FF050200")) {
			btmode = MODE_SET_RAND;
			return false;
		}

		if (chkRsp(packet)) {
			try {
				
				msg.pack = packet;
								
				if (btencode) {
					// Mode byte 11 is decrypted with the key from UtilsField.btkey, any other with
					// btrand; the body between header and checksum must be whole 16-byte blocks
					// (32 hex chars) or the frame is dropped.
					if (packet.substring(4, 6).equals("11")) {
						String code = packet.substring(6, packet.length() - 2);
						if (code.length() % 32 != 0) {
							return false;
						}
						
						String sesskey = UtilsField.btkey(null);
						String data = AESEbcHelper.decrypt(code, sesskey);
						packet = packet.substring(0, 6) + data + packet.substring(packet.length() - 2);
					} else {
						String code = packet.substring(6, packet.length() - 2);
						if (code.length() % 32 != 0) {
							return false;
						}
						String data = AESEbcHelper.decrypt(code, btrand);
						
						packet = packet.substring(0, 6) + data + packet.substring(packet.length() - 2);
					}
				}
			
				// After decryption, byte 3 is the type, byte 4 the sequence, and the rest up to
				// the checksum is the payload.
				msg.type = packet.substring(6, 8);
				msg.trsq = packet.substring(8, 10);
				msg.msg = packet.substring(10, packet.length()-2);
				msg.trcd = msg.type;

				if (msg.msg == null) {
					msg.msg = "";
				}
				
			} catch (StringIndexOutOfBoundsException e) {
				// After an index or number error the method still returns true, leaving msg.type
				// null, so onMessage returns without acting.
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			return true;
		}
				
		return false;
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
	public void checkThread() {
		runThread();
	}
	   
	private void runThread() {
		_stimer = System.currentTimeMillis();
		
		if (BluetoothControl.isConnected()) {
			// Until the phase is valid and a 32-char key exists, the handshake is retried every
			// fourth tick; after that each tick asks for the RSSI.
			if (btmode < 3 || btrand.length() != 32) {
				_validseq ++;
				if (_validseq % 4 == 0) {
					sendValid(); 
				}
			} else {
				BluetoothControl.onReadRemoteRssi();
			}
		}
		
		if (_req != null) {
			// After the 2000 ms deadline the handler is signalled or EC0174 is sent; before it,
			// passing _expire minus 3 sends EC0177.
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
		
	} 
	
	/**
	 * Builds FF, length 18, a mode byte (00 plain, 11 before the session is valid, 12 after),
	 * trcd, sequence, a 14-byte key field and a checksum byte.
	 */
	public String getCmd(String trcd, String key, boolean encrypt) {	
        String pre = "";
        char []p = null;
                
        UtilsField.btkey(null);
        
        gsSequence ++;
        // Wrapping after 255 keeps the sequence within two hex digits.
        if (gsSequence > 255) {
        	gsSequence = 0;
        }			
        
        // Key text is padded with '0' and cut to 28 hex chars, e.g. "08000000" becomes "08000000"
        // followed by 20 zeros.
        String keyStr = (key + "0000000000000000000000000000").substring(0,28);                
        
        int j = 0;		    
        // Only the first frame built for a request fixes its _seq, e.g. gsSequence 42 gives "2A".
        if (_req != null && _req._seq.isEmpty()) {
        	_req._seq = String.format("%02X", gsSequence);
        } 
        
        // the checksum is taken over the plain (unencrypted) packet
        if (encrypt) {
        	if (btmode < 3) {
        		p = Hex.hex2char(String.format("FF%02X11%s%02X%s", 18, trcd, gsSequence, keyStr));
        	} else {
        		p = Hex.hex2char(String.format("FF%02X12%s%02X%s", 18, trcd, gsSequence, keyStr));
        	}
        } else {
        	p = Hex.hex2char(String.format("FF%02X00%s%02X%s", 18, trcd, gsSequence, keyStr));
        }
        
		// Checksum is the byte sum mod 256, e.g. a sum of 0x1A3 gives A3.
		for(char c : p) { j += (int)c; }
		j = (j % 256);
        
        if (encrypt)   {
            String data = String.format("%s%02X%s", trcd, gsSequence,  keyStr);
        	
        	// Key choice matches parseMsg: btkey before the session is valid, btrand after.
        	String sKey = btrand;
        	if (btmode < 3) {
        		sKey = UtilsField.btkey(null);
        	}
        	String orgcode = AESEbcHelper.encrypt(data, sKey);
        	if (btmode < 3) {
        		pre = String.format("FF%02X11%s", 18, orgcode);
        	} else {
        		pre = String.format("FF%02X12%s", 18, orgcode);
        	}        		
        } else  {
        	pre = String.format("FF%02X00%s%02X%s", 18, trcd, gsSequence, keyStr);
        }
        
		return String.format("%s%02X", pre, j); 
	}	
	
	public String cmdTimer() {
		return getCmd("34", "", btencode);
	}
		
	public String cmdValid() {
		String passwd;
		
		// Decimal digits are valid hex, so 28 of them plus "FFFF" make a 16-byte key; the 28-digit
		// part travels in the handshake key field, and a new key is made only while btrand lacks
		// 32 chars.
		if (btrand.length() != 32) {
			StringBuilder sb = new StringBuilder(28);
			for (int k = 0; k < 28; k++) {
				sb.append((char) ('0' + sessionRandom.nextInt(10)));
			}
			btrandkey = sb.toString();
			btrand = btrandkey + "FFFF";
		} 
		passwd = btrandkey;
		return getCmd("31", passwd, btencode);
	}
		
	public boolean chkRsp(String data) {			   
		return true;
	}

	public String cmdBeacon(String pass) {
		return getCmd("36", pass, btencode);
	}
	
	public String cmdLock(String pass) {
		return getCmd("12", pass, btencode);
	}

	public String cmdUnLock(String pass) {
		return getCmd("12", pass, btencode);
	}

	public String cmdTrunkOpen() {
		return getCmd("12", "08000000", btencode);
	}

	public String cmdTrunkClose() {
		return getCmd("12", "00080000", btencode);
	}

	/**
	 * Appends a stop-delay byte from the device's stopdelay, defaulting to 1E (30) when there is
	 * no device or the value is 0; e.g. 45 gives "2D".
	 */
	public String cmdStart(String cmd) {
		TreeNode idev = UtilsField.curdev(); 
		String delay = "1E";
		if (idev != null) {
			idev.get("stopdelay");
			delay = String.format("%02X", idev.getInt("stopdelay"));
		}
		if (delay.equals("00")) {
			delay = "1E";
		}
		
		return getCmd("12", cmd + delay, btencode);
	}

	public String cmdStop(String cmd) {
		return getCmd("12", cmd, btencode);
	}

	public String cmdPainc() {
		return getCmd("12", "00000100", btencode);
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
		// Returns the unlock frame with key "01000000".
		return cmdUnLock("01000000");
	}
	
	/**
	 * Maps action IDs to frames; an unknown ID, or 303310 with no current device, yields "".
	 */
	@Override
	public String getCmd(String actionID, TreeNode n) {
		if (actionID.equals("303130"))
			return cmdTrunkOpen();
		else if (actionID.equals("303131"))
			return cmdTrunkClose();

		else if (actionID.equals("303096")) {
			if (n.get("mode").equals("1")) {
				return getCmd("12", "02000000", btencode);
			} else {
				return getCmd("12", "00020000", btencode);
			}
		} else if (actionID.equals("303124"))
			return cmdStop("00002000");
		else if (actionID.equals("303125"))
			return cmdStop("00020000");
		else if (actionID.equals("303126"))
			return cmdStop("00030000");
		else if (actionID.equals("303127"))
			return cmdStop("00070000");
		else if (actionID.equals("303120"))
			return cmdStart("020000");
		else if (actionID.equals("303121"))
			return cmdStart("030000");
		else if (actionID.equals("303122"))
			return cmdStart("070000");
		else if (actionID.equals("303101"))
			return cmdPainc();
		else if (actionID.equals("303103"))
			return cmdStart("00004000");
		else if (actionID.equals("303098")) {
			if (n.get("mode").equals("1")) {
				return cmdLock("00010000");
			} else {
				return cmdUnLock("01000000");
			}
		} else if (actionID.equals("303110"))
			return cmdLock("00010000");
		else if (actionID.equals("303111"))
			return cmdLock("00050000");
		else if (actionID.equals("303115"))
			return cmdUnLock("01000000");

		else if (actionID.equals("303116"))
			return cmdUnLock("05000000");

		else if (actionID.equals("303112"))
			return cmdBeacon("01000000");
		else if (actionID.equals("303117"))
			return cmdBeacon("00000000");

		else if (actionID.equals("303132"))
			return cmdStart("00040000");
		else if (actionID.equals("303133"))
			return cmdStart("04000000");
		
		else if (actionID.equals("303310")) {
			if (UtilsField.curdev() != null) {
				// The getBoolStr results and fixed zeros are joined in order, first flag as the
				// top bit, parsed as binary and sent as four hex digits.
				int mask = Integer.parseInt(n.getBoolStr("vibrate_enable") + n.getBoolStr("vibrate_call") + n.getBoolStr("vibrate_sms") +
											n.getBoolStr("dooropen_enable") + n.getBoolStr("dooropen_call") + n.getBoolStr("dooropen_sms") + "00" +
											n.getBoolStr("start_enable") + n.getBoolStr("start_call") + n.getBoolStr("start_sms") + n.getBoolStr("") +
											n.getBoolStr("telectrl") + n.getBoolStr("slience") + n.getBoolStr("voltlow") + n.getBoolStr("taskstart"), 2);
				return getCmd("38", String.format("%04X", mask), btencode);
			} else {
				return "";
			}		
		} else if (actionID.equals("303311")) {
			// Six flags are followed by ten zero bits to form the 16-bit mask.
			int mask = Integer.parseInt(n.getBoolStr("start") + n.getBoolStr("stop") + n.getBoolStr("lock") + n.getBoolStr("unlock") + n.getBoolStr("notifylock") + 
										n.getBoolStr("notifydoor") + "0000000000",2);
			return getCmd("3A", String.format("%04X", mask), btencode);
		
		} else if (actionID.equals("303301")) {	
        	// Sub-type byte, two-digit decimal length, then the hex of the string's bytes, e.g.
        	// "1234" gives "03" "04" "31323334"; getCmd cuts the whole field at 28 hex chars.
        	return getCmd("39", "03" + String.format("%02d", n.get("passwd").length()) + Hex.bytesToHexString(n.get("passwd").getBytes()), btencode);
    	
        } else if (actionID.equals("303321")) { 
			return getCmd("39", "01" + String.format("%02d", n.get("drv_phone").length()) + Hex.bytesToHexString(n.get("drv_phone").getBytes()), btencode);
        	
        } else if (actionID.equals("303322")) { 
        	return getCmd("39", "01" + String.format("%02d", n.get("ctlphone1").length()) + Hex.bytesToHexString(n.get("ctlphone1").getBytes()), btencode);
        	
        } else if (actionID.equals("303323")) { 
        	return getCmd("39", "02" + String.format("%02d", n.get("ctlphone2").length()) + Hex.bytesToHexString(n.get("ctlphone2").getBytes()), btencode);
        
        } else if (actionID.equals("303331")) {
    		// The name is padded with "000" and only its first three bytes (6 hex chars) are kept.
    		String mid = "01" + String.format("%02d", n.get("idx").length()) + Hex.bytesToHexString((n.get("pname") + "000").getBytes()).substring(0, 6);
    		return getCmd("38", mid + Password.encode(n.get("paswd")).substring(0, 8), btencode);
    	
    	} else if (actionID.equals("303332")) {
        	String mid = "02" + String.format("%02d", n.get("idx").length());
        	return getCmd("38", mid, btencode);
        	
        } else if (actionID.equals("303333")) {
    		return getCmd("38", "0300" + Password.encode(UtilsUUID.getClientSSN()).substring(0, 7), btencode);
    		
        } else if (actionID.equals("303334")) {
			return getCmd("38", "0400" + Password.encode(n.get("paswd")).substring(0, 13), btencode);        	
        }
		
		return "";
	}
	
	/**
	 * Firmware-update hooks do nothing here, and the three BLE action methods below return 0.
	 */
	@Override
	public void initFrimUpdate(OnBleMsg msg, int slot) {
	}
	
	@Override 
	public void sendFirmInfo(String info) {
	}		
	
	@Override 
	public void sendFirm(String packet) {
	}
	
	@Override 
	public void sendFirmUpdate(String data) {
		
	}
	
	@Override 
	public void sendFirmCheck(String data) {
		
	}	
	
	@Override 
	public int  bleShake() {
		return 0;
	}
	
	@Override 
	public int  bleUnLock() {
		return 0;
	}
	
	@Override 
	public int  bleLock() {
		return 0;
	}
}
