/*
 * Speaks a framed hex protocol with a Bluetooth vehicle module: getCmd builds outgoing frames,
 * optionally AES-encrypted, and onRecvice gathers incoming hex chunks into frames that parseMsg
 * decrypts and onMessage dispatches. Session state is held in static fields: btmode tracks the key
 * handshake (0 none, 2 session random received, 3 valid) and btfmode tracks a firmware-update
 * sequence. checkThread is expected to be called repeatedly; each call retries the handshake,
 * times out the pending request and advances the firmware steps. Vehicle commands are only sent
 * once btmode is 3, and which key encrypts or decrypts a frame depends on both modes.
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
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleCY02 extends IBleCmd {
	static int gsi;
	/**
	 * btmode is the handshake stage; gsSequence is the per-frame sequence byte, so after 255 the
	 * next value is 0.
	 */
	static int btmode = 0, gsSequence=0;
	/**
	 * btfirm keys mode-20 frames and comes from a 6703 reply; btrand keys mode-30 frames and comes
	 * from a 6701 reply; enbtrand is btrand encrypted with the fixed key and sent back to confirm
	 * it.
	 */
	static String btfirm = "", btrand = "", enbtrand = "";
	/**
	 * When false, frames go out with mode byte 01 in plaintext and received bodies are not
	 * decrypted.
	 */
	public static boolean btencode = true;

	private long _stimer;
	private Timer _timer;
	private int _validseq = 0;
	/**
	 * The single outstanding vehicle command; it is cleared by any reply, by a timeout in
	 * runThread, or when sending finds no link.
	 */
	CmdRequest _req;
	/**
	 * _thtime is two seconds after the send; runThread reports a timeout once it passes.
	 */
	long _stime, _thtime;							//Start time
	String buf;
	/**
	 * Expected frame length in hex characters; 0 means no frame header has been found yet in buf.
	 */
	int mlen = 0;
	private Lock _lock = new ReentrantLock();
	@Override
	public boolean getResponse(BtMsg msg ) {
		// Takes exactly one frame off the front of buf; any bytes of a following frame stay
		// buffered.
		if(buf.length()>=mlen){
			String s = buf.substring(0, mlen);
			buf =buf.substring(mlen);
			mlen = 0;
			return parseMsg(s, msg);
		}
		return false;
	}

	@Override
	public synchronized boolean onRecvice(String s) {
		// Header and length are already known, so new data is only appended until the frame is
		// complete.
		if(mlen > 0){
			buf = buf + s;
		}else{
			buf = buf + s;
			// skip until a frame header is found
			while(buf.length() >= 6 && !buf.substring(0, 4).equals("FF55"))
				buf = buf.substring(2);
			// Frame length in bytes is the length byte plus 4, doubled for hex; for example FF551E
			// gives (30 + 4) * 2 = 68 characters.
			if(buf.length() >= 6)
				mlen = (Integer.parseInt(buf.substring(4, 6), 16) + 4) * 2;
		}
		if(mlen > 0){
			if(buf.length() >= mlen){
				// Only one frame is handled per call; a second complete frame already in buf waits
				// for the next incoming chunk.
				onMessage();
				return true;
			}
			return false;
		}
		return false;
	}

	public boolean parseMsg(String s, BtMsg msg) {
		//FF 55 1E 0030 01 14 00 0015 2F 01010F 008E0100000000000000000000000101 ED
		//FF 55 1E00 3010 0000000000000000000000000000000000000000000000000000 FF
		if(s.length()<13) return false;
		if(!chkRsp(s)) {
			Log.e("lzhBLECY002", "invalid response:"+s);
			return false;
		}
		try{
			msg.pack = s;
			if(btencode){
			// decrypt the body with the key selected by the mode byte
				String mode = s.substring(8,10);
				if(mode.equals("20")){
				String key = btfirm;
				 String body = s.substring(10, s.length()-4);
				 if(body.length()%32 !=0) {
					 Log.e("lzhble invalid response", s); return false;
				 }
				 String decode = AESEbcHelper.decrypt(body, key);
				 s = s.substring(0, 10) +decode+ s.substring(s.length()-4); 
				}else if(mode.equals("30")){
					 //2. Data section decryption, if encrypted
					 String key = btrand;
					 String body = s.substring(10, s.length()-4);
					 if(body.length()%32 !=0) {
						 Log.e("lzhble invalid response", s); return false;
					 }
					 String decode = AESEbcHelper.decrypt(body, key);
					 s = s.substring(0, 10) +decode+ s.substring(s.length()-4); 
				}else if(mode.equals("10")){
					 String key = UtilsField.btkey();
					 String body = s.substring(10, s.length()-4);
					 if(body.length()%32 !=0) {
						 Log.e("lzhble invalid response", s); return false;
					 }
					 String decode = AESEbcHelper.decrypt(body, key);
					 s = s.substring(0, 10) +decode+ s.substring(s.length()-4); 
				}
			}
			// After decryption the body holds function, sub-command, sequence, length and pad
			// count; flen is that pad count, so msg.msg drops the padding, the inner checksum and
			// the 4-character tail.
			msg.type = s.substring(10, 12);
			msg.id = s.substring(12, 14);
			msg.flen = Integer.parseInt(s.substring(18, 20),16);
			msg.msg = s.substring(20,s.length()-6-msg.flen*2);
			msg.trcd = msg.type+msg.id;
			if(msg.msg == null) msg.msg="";
			Log.e("lzhEXTRA_DATA" + msg.flen,msg.msg);
		}catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		}catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Merges a status body into a copy of the current device's lloc node and passes it on to the
	 * TCP status sender.
	 */
	public void parserStatus(BtMsg msg) {
		TreeNode node = UtilsField.curdev(), status = new TreeNode();
		String body = msg.msg;
		char[] cs = Hex.hex2char(body);
		if(node == null) return;
		// Needs at least 22 bytes of body; shorter bodies or no current device leave status
		// untouched.
		if(body.length()<44) return;//"FE083200 00001f000d20000000312b36fe0a"
		status.copy(node.node("lloc"));
		try{
		String vstst = status.get("vst");
		// A missing or all-zero vst gets a default so the substrings below stay in range; with
		// that default and a body starting FE083200 the result is FE08, 00, 10, 32, 000000.
		if(vstst.isEmpty() || vstst.equals("0000000000000000")) vstst = "0000001000000000";
		status.set("vst", body.substring(0,4) + body.substring(6, 8) +
				vstst.substring(6, 8) + body.substring(4, 6) +
				vstst.substring(10));
		// volt is body byte 6 times ten, mileage is four bytes read from hex offset 12, speed is
		// the byte at hex offset 28.
		status.set("volt", "" + cs[6] *10);
		status.set("mileage", "" + Integer.parseInt(body.substring(12, 12+8), 16));
		status.set("speed", "" + Integer.parseInt(body.substring(28, 28+2), 16));
		UtilsField.parseVstStatus(status);
		SendTcpStatus.onStatusBt(status);
		IAction.Delegate wait = ConnTcpStatus.getWait();
		// A pending wait is finished only when the reported accessory state equals the flag it is
		// waiting for.
		if(wait != null && UtilsField.getStAcc(status) == ConnTcpStatus.getWaitFlag()){
			wait.finishExecute(0, null);
			ConnTcpStatus.clearWait();
		}
		}catch(Exception e){}
	}

	@Override
	public boolean isValid() {
		return btmode == 3;
	}
	public boolean isConnect() {
		return btmode != 0;
	}
	@Override
	public String getValid() {
		return cmdUnLock("04");
	}

	/**
	 * Maps transaction codes to frames; mode 1 in the node picks start or lock over stop or
	 * unlock, and an unknown code yields an empty string.
	 */
	@Override
	public String getCmd(String trcd, TreeNode node) {
		if(trcd.equals("303130")) return cmdTrunkOpen();
		else if(trcd.equals("303131")) return cmdTrunkClose();
		else if(trcd.equals("303096")) {
			if(node.get("mode").equals("1")) return cmdStart("01");
			else return cmdStop("02");
		}else if(trcd.equals("303125")) return cmdStart("02");
		else if(trcd.equals("303126")) return cmdStart("14");
		else if(trcd.equals("303127")) return cmdStart("15");
		else if(trcd.equals("303120")) return cmdStart("01");
		else if(trcd.equals("303121")) return cmdStart("12");
		else if(trcd.equals("303122")) return cmdStart("13");
		else if(trcd.equals("303123")) return cmdStart("18");
		else if(trcd.equals("303101")) return cmdPainc();
		else if(trcd.equals("303098")) {
			if(node.get("mode").equals("1")) return cmdLock("03");
			else return cmdUnLock("04");
		}else if(trcd.equals("303110")) return cmdStart("03");
		else if(trcd.equals("303111")) return cmdLock("10");
		else if(trcd.equals("303115")) return cmdStart("04");
		else if(trcd.equals("303116")) return cmdUnLock("11");
		return "";
	}
	@Override
	public void setConnect(boolean b) {
		// btmode ends at 0 for either value of b, and the immediate tick lets the handshake begin
		// again.
		if(!b) btmode = 0;
		btmode = 0;
		checkThread();
	}


	@Override
	public synchronized void sendCmd(CmdRequest req) {
		String sr =getCmd(req._trcd, req._keys);
		// The frame is built first, which uses up a sequence number, and is then dropped without
		// notice while the handshake is incomplete, leaving _req unchanged.
		if(btmode != 3) return;
		if(BluetoothControl.isConnected()){
			_req = req;
			_stime = System.currentTimeMillis();
			_thtime = _stime + 2000;
			ControllerHelper.addLoadingText("lang.tips.loading");
			ControllerHelper.addLoadingText("lang.tips.command");
			ControllerHelper.addLoadingText("lang.tips.conn_tcp");
			ControllerHelper.addLoadingText("lang.tips.request");
			ControllerHelper.addLoadingText("lang.tips.wait_srv");
			BluetoothControl.sendCfg(sr);
			ControllerHelper.addLoadingText("lang.tips.response");
		}else{
			_req = null;
		}
	}
	public boolean chkRsp(String s) {
		return true;
	}
	
	@Override
	public int bleUnLock() {
		return 0;
	};
	@Override
	public int bleLock() {
		return 0;
	};
	@Override
	public int bleShake() {
		return 0;
	};
	
	/**
	 * Lock, unlock, trunk, stop and panic share function 2F and differ only in the mode byte.
	 */
	public String cmdLock(String mode){
		return getCmd("2F", mode, "",btencode);
	}
	public String cmdUnLock(String mode){
		return getCmd("2F", mode, "",btencode);
	}
	public String cmdTrunkOpen(){
		return getCmd("2F", "05", "",btencode);
	}
	public String cmdTrunkClose(){
		return getCmd("2F", "06", "",btencode);
	}
	public String cmdStart(String mode){
		TreeNode node = UtilsField.curdev();
		// The body is the stop delay as one hex byte, e.g. 10 becomes 0A; with no device or a zero
		// delay it is 1E (30).
		String s = "1E", s2 = "";
		if(node != null){
			s2 = node.get("stopdelay");
			s=String.format("%02X", node.getInt("stopdelay"));
		}
		if(s.equals("00")) s = "1E";
		return getCmd("2F", mode, s,btencode);
	}
	public String cmdStop(String mode){
		return getCmd("2F", mode, "",btencode);
	}
	public String cmdPainc(){
		return getCmd("2F", "07", "",btencode);
	}
	
	/**
	 * Handshake step one sends function 27 mode 01; step two sends mode 02 with the encrypted
	 * session random appended.
	 */
	public String cmdGetBtRand(){
		return getCmd("27", "01", "0110",btencode);
	}
	public String cmdSetBtRand(){
		return getCmd("27", "02", "0110"+enbtrand,btencode);
	}
	/**
	 * Builds fn, mode, sequence, length, pad count, body and checksum, then wraps them in the
	 * outer frame with length, 30, key mode and a trailing checksum and 00.
	 */
	public String getCmd(String fn, String mode, String body, boolean en) {
		String sp = body;
		char[] bs;
		UtilsField.btkey(null);
		int len = body.length()/2;
		String temp = "";
		gsSequence++;if(gsSequence >255) gsSequence = 0;

		int c;
		int plen = 0;
		int tlen;	//length field of the outer frame
		// The six fixed bytes plus the body are padded to a multiple of 16; for body 0110 (2
		// bytes), 8 % 16 leaves 8 pad bytes, so len = 11 and tlen = 19.
		if(en){
			plen = (len+6)%16;
			if(plen>0){
				// pad so the encrypted part fills whole 16-byte blocks
				plen = 16 - plen;
				sp = body+gsFill.substring(0, plen*2);
			}
			len = len + plen +1;
			tlen = len + 8;
			// Firmware states after FIRM_SET_RAND use the firmware key (20), an incomplete
			// handshake uses the fixed key (10), and a valid one uses the session random (30);
			// parseMsg picks keys the same way.
			if(btfmode > FIRM_SET_RAND){
				temp= String.format("20%s%s%02X%02X%02X%s", fn, mode, gsSequence,len,plen,sp );
			}else if(btmode < 3){
				temp= String.format("10%s%s%02X%02X%02X%s", fn, mode, gsSequence,len,plen,sp );
			}else{
				temp= String.format("30%s%s%02X%02X%02X%s", fn, mode, gsSequence,len,plen,sp );
			}
		}else{
			len  = len+1;
			tlen = len + 8;
			temp= String.format("01%s%s%02X%02X%02X%s", fn, mode, gsSequence,len,plen,sp );
		}
		// The inner checksum is the byte sum mod 256 over temp, which also includes the key-mode
		// byte even though s1 does not carry it.
		c = 0;
		bs = Hex.hex2char(temp);
		for(char i:bs) c += i;
		c %= 256;
		String s1 = String.format("%s%s%02X%02X%02X%s%02X", fn, mode, gsSequence,len,plen,sp,c);
		if(en){
			if(btfmode > FIRM_SET_RAND){
				 String key = btfirm;
				 String encode = AESEbcHelper.encrypt(s1, key);
				 s1 = String.format("%02X3020%s",tlen, encode); 
			}else if(btmode < 3){
				 String key = UtilsField.btkey(null);
				 String encode = AESEbcHelper.encrypt(s1, key);
				 s1 = String.format("%02X3010%s",tlen, encode); 
			}else{
				 String key = btrand;
				 String encode = AESEbcHelper.encrypt(s1, key);
				 s1 = String.format("%02X3030%s",tlen, encode); 
			}
		}else{
			s1 = String.format("%02X3001%s",tlen, s1);
		}
		// The outer checksum is the byte sum mod 256 over length, 30, key mode and the ciphertext.
		int c2 = 0;
		bs = Hex.hex2char(s1);
		for(char i:bs) c2 += i;
		c2 %= 256;
		return String.format("FF55%s%02X00",s1,c2);
	}
	
	/**
	 * One periodic tick: retries the handshake, reads signal strength, expires the pending
	 * request, then runs the firmware step.
	 */
	private synchronized void runThread() {
		
		_stimer = System.currentTimeMillis();
		if(BluetoothControl.isConnected()){
			// While the session random is missing or not 32 hex characters, the handshake frame
			// goes out on every fourth tick.
			if(btmode < 3 || btrand.length()!=32){
				_validseq++;
				if(_validseq%4 == 0)
					sendValid();
			}
			// Signal strength is read on ticks where the counter is even; the counter only
			// advances while the handshake is incomplete.
			if(_validseq%2 == 0)
			BluetoothControl.onReadRemoteRssi();
		}
		if(_req != null){
			// The two-second deadline is checked first; the request's own expiry only applies
			// while that has not passed.
			if(_stimer > _thtime){
				if(_req._hb != null)
					_req._hb.sendEmptyMessage(0);
				else
					UtilsMsg.response(_req._slot, _req._mode, "EC0174");
				_req = null; 
			}else if(_stimer > _req._expire -3){
				UtilsDialog.hideWaiting();
				UtilsMsg.response(_req._slot, _req._mode, "EC0177");
				_req = null;
			}
		}
		checkFirm();
	}
	@Override
	public void sendValid() {
		String s;
		if (btmode < 2)
			s = cmdGetBtRand();
		else if (btmode == 2)
		 s = cmdSetBtRand();
		else return;
		BluetoothControl.sendCfg(s);
    }

	@Override
	public void checkThread() {
		runThread();
	}
	@Override
	public void clear() {
		_lock.lock();
		if(_timer != null){
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}
	/**
	 * Status reports (type 62, id 01) are parsed; other type 62 frames complete the pending
	 * request; until btmode is 3 only 6701 and 6702 are acted on, afterwards every frame completes
	 * the pending request.
	 */
	public void onMessage() {
		BtMsg msg = new BtMsg();
		
		if(!getResponse(msg))return;
		if(msg.trcd == null || msg.type ==null||msg.id ==null)return;
		
		//1. Get Status
		if(msg.type.equals(("62"))){
			if(msg.id.equals("01"))
				parserStatus(msg);
			else {
				if(_req != null) {
					CmdHelper.sendMessage(_req._slot, 0,null);
					_req = null;
					UtilsDialog.hideWaiting();
				}
				if(btfmode != FIRM_UNKNOWN)	
					onFirmRsp(msg);
			}
			return;
		}
		//2. Effective Command Answer
		if(btmode != 3){
			// 6702 with result 01 confirms the encrypted random, unlocking vehicle commands.
			if(msg.trcd.equals(("6702")))
				if(msg.msg.length() <2) return;
				else if(msg.msg.substring(0, 2).equals("01")){	
					btmode = 3;		//valid;
					UtilsField.updateBtSt();
					Log.w("BLECY002", "btget key valid success "+ msg.pack);
				}else
					Log.e("lzhBLECY002", "btget key valid failed "+ msg.pack);
			else if(msg.trcd.equals(("6701")))	{
				if(msg.msg.length() <=3) return; 
				if(msg.msg.substring(0, 2).equals("01")){			//change to key valid
					btmode = 2;
					// The session random starts after the result byte and two further bytes;
					// runThread expects it to be 32 hex characters.
					btrand = msg.msg.substring(6);
					enbtrand = AESEbcHelper.encrypt(btrand, UtilsField.btkey());
					UtilsVar.setBTRand(btrand);
					sendValid();
					Log.w("BLECY002", "btget key success [" +msg.pack + "]");
				}else
					Log.e("lzhBLECY002", "btget key failed "+ msg.pack);
			}
		}else{
			if(_req != null) {
				CmdHelper.sendMessage(_req._slot, 0,null);
				_req = null;
			}
			if(btfmode != FIRM_UNKNOWN)	
				onFirmRsp(msg);
			return;
		}
	}

	/**
	 * A null listener stops firmware handling; mode 0 queries the version and mode 1 starts the
	 * firmware-key exchange, and other modes only store the listener.
	 */
	@Override
	public void initFrimUpdate(OnBleMsg listener, int mode) {
		if(listener == null){
			_call = listener;
			btfmode = FIRM_UNKNOWN;

		}else{
			_call = listener;
			if(mode ==0){
				btfmode = FIRM_GET_VER;
				getVersion();
			}else if(mode ==1){
				btfmode = FIRM_GET_RAND;
				cmdGetFireRand();
			}
			
		}
	}
	
	static String enbtfirm = "";
	/**
	 * Resends the step for the current firmware state on each tick until onFirmRsp moves the state
	 * on.
	 */
	public void checkFirm() {
		switch(btfmode){
		case FIRM_GET_VER:
			getVersion();break;
		case FIRM_GET_RAND:
			cmdGetFireRand();break;
		case FIRM_SET_RAND:
			cmdSetFirmRand();break;
		// After three seconds without a new send the listener gets 3401 to resend; after six such
		// prompts it gets 0000 and the sequence stops.
		case FIRM_PACKET_SET:
			if(System.currentTimeMillis() - s_time <3000) return;
			if(n_retry++>5){
				if(_call != null){
					BtMsg msg = new BtMsg();
					msg.trcd = "0000";
					_call.onBleMsg(msg );
				}
				btfmode = FIRM_UNKNOWN;
			}else{
				if(_call != null){
					BtMsg msg = new BtMsg();
					msg.trcd = "3401";
					_call.onBleMsg(msg );
				}
			}
			break;
		case FIRM_PACKET_GET:
			if(System.currentTimeMillis() - s_time <2000) return;
			if(n_retry++>5){
				if(_call != null){
					BtMsg msg = new BtMsg();
					msg.trcd = "0000";
					_call.onBleMsg(msg );
				}
				btfmode = FIRM_UNKNOWN;
			}else{
				if(_call != null){
					BtMsg msg = new BtMsg();
					msg.trcd = "3601";
					_call.onBleMsg(msg );
				}
			}
			break;
		case FIRM_PACKET_FIN:
			break;
		// Every two seconds the listener is told 3701 and the check frame is sent again, which
		// restamps s_time.
		case FIRM_FIRM_CHECK:
			if(System.currentTimeMillis() - s_time <2000) return;
			if(_call != null){
				BtMsg msg = new BtMsg();
				msg.trcd = "3701";
				_call.onBleMsg(msg );
			}
			sendFirmCheckSend();break;
		case FIRM_FIRM_RESULT:
			if(_call != null){
				BtMsg msg = new BtMsg();
				msg.trcd = "3721";
				_call.onBleMsg(msg );
			}
			sendFirmUpdateSend();break;
		}
		
	}
	public OnBleMsg _call;
	/**
	 * 16 zero bytes, enough for the largest padding of 15 bytes.
	 */
	final String gsFill = "00000000000000000000000000000000";
	/**
	 * Moves the firmware sequence on from replies and forwards each accepted reply to the
	 * listener; a first byte of 01 means success.
	 */
	public void onFirmRsp(BtMsg msg) {
		if(msg.msg == null || msg.msg.length()<2 || _call == null) return;
		boolean suc = false;
		if(msg.trcd.equals(("6205")))	{
			if(msg.msg.length() <=6) return; 
			if(msg.msg.substring(0, 2).equals("01")){			//change to key valid
				suc = true;
				msg.value = msg.msg.substring(6);
				Log.w("BLECY002", "btget version valid success "+ msg.pack);
				btfmode = FIRM_UNKNOWN;	
			}else{
				Log.e("lzhBLECY002", "btget version valid failed "+ msg.pack);
			}
		}else if(msg.trcd.equals(("6703")))	{
			if(msg.msg.length() <2) return; 
			if(msg.msg.substring(0, 2).equals("01")){			//change to key valid
				suc = true;
				btfmode = FIRM_SET_RAND;	
				btfirm = msg.msg.substring(6);
				enbtfirm = AESEbcHelper.encrypt(btfirm, UtilsField.btkey());
				cmdSetFirmRand();
				Log.w("BLECY002", "btget version valid success "+ msg.pack);
			}else{
				Log.e("lzhBLECY002", "btget version valid failed "+ msg.pack);
			}
		}else if(msg.trcd.equals(("6704")))	{
			if(msg.msg.length() <2) return; 
			if(msg.msg.substring(0, 2).equals("01")){			//change to key valid
				suc = true;
				btfmode = FIRM_PACKET_SET;	
			}else{
				Log.e("lzhBLECY002", "btget version valid failed "+ msg.pack);
			}
		}else if(msg.trcd.equals(("7401")))	{
			if(msg.msg.length() <2) return; 
			if(msg.msg.substring(0, 2).equals("01")){			//change to key valid
				suc = true;
				btfmode = FIRM_PACKET_GET;
			}else{
				Log.e("lzhBLECY002", "btget version valid failed "+ msg.pack);
			}
		}else if(msg.trcd.equals(("7401")))	{
			if(msg.msg.length() >=2) {
				suc = true;
				if(!msg.msg.substring(0, 2).equals("01")){
					Log.e("lzhBLECY002", "btget version valid failed "+ msg.pack);
				}
			}
		}else if(msg.trcd.equals(("7601")))	{
			if(msg.msg.length() >=2) {
				suc = true;
				if(!msg.msg.substring(0, 2).equals("01")){
					Log.e("lzhBLECY002", "btget version valid failed "+ msg.pack);
				}
			}
		}else if(msg.trcd.equals(("7701")))	{
			if(msg.msg.length() <2) return; 
			suc = true;
			if(msg.msg.substring(0, 2).equals("01")){
				sendFirmUpdate("");
			}else{
				Log.e("lzhBLECY002", "btget version valid failed "+ msg.pack);
			}
		}else if(msg.trcd.equals(("7721")))	{
			btfmode = FIRM_UNKNOWN;	
			if(msg.msg.length() <2) return; 
			suc = true;
			if(!msg.msg.substring(0, 2).equals("01")){
				Log.e("lzhBLECY002", "btget version valid failed "+ msg.pack);
			}
		}
		if(suc&&_call!=null){
			_call.onBleMsg(msg );
			
		}
		
	}

	/**
	 * Sends the same frame as cmdGetFireRand.
	 */
	public void sendCmd(String string, String string2, String body) {
		BluetoothControl.sendCfg(getCmd("27", "03", "0110",btencode));
	}
	public String cmdGetFireRand(){
		String s = getCmd("27", "03", "0110",btencode);
		BluetoothControl.sendCfg(s);
		return s;
	}
	public String cmdSetFirmRand(){
		String s = getCmd("27", "04", "0110"+enbtfirm,btencode);
		BluetoothControl.sendCfg(s);
		return s;
	}
	public void getVersion(){
		String s = getCmd("22", "05", "01FF",btencode);
		s_time = System.currentTimeMillis();
		BluetoothControl.sendCfg(s);
	}
	@Override
	public void sendFirmInfo(String frim) {
		String s = getCmd("34", "01", String.format("01%02X%s", frim.length()/2,frim),btencode);
		s_time = System.currentTimeMillis();
		BluetoothControl.sendCfg(s);
	}
	@Override
	public void sendFirm(String frim) {
		String s = getCmd("36", "01", frim,btencode);
		s_time = System.currentTimeMillis();
		BluetoothControl.sendCfg(s);
	}
	@Override
	public void sendFirmCheck(String frim) {
		btfmode = FIRM_FIRM_CHECK;
	}
	public void sendFirmCheckSend() {
		String s = getCmd("37", "01", "",btencode);
		s_time = System.currentTimeMillis();
		BluetoothControl.sendCfg(s);
	}
	@Override
	public void sendFirmUpdate(String frim) {
		btfmode = FIRM_FIRM_RESULT;
	}
	public void sendFirmUpdateSend() {
		String s = getCmd("37", "21", "",btencode);
		s_time = System.currentTimeMillis();
		BluetoothControl.sendCfg(s);
	}
	public void sendFirmGetRand() {
		String s = getCmd("27", "03", "0110",btencode);
		s_time = System.currentTimeMillis();
		BluetoothControl.sendCfg(s);
	}
	public void sendFirmSetRand() {
		String s = getCmd("27", "04", "0110"+enbtfirm,btencode);
		s_time = System.currentTimeMillis();
		BluetoothControl.sendCfg(s);
	}

	/**
	 * Retry counter for the packet states; s_time is the time of the last firmware frame sent.
	 */
	public int n_retry=0;
	public long s_time = 0;
	
	/**
	 * Order matters: getCmd treats every value above FIRM_SET_RAND as a state needing the firmware
	 * key.
	 */
	static final int FIRM_UNKNOWN = 11;
	static final int FIRM_GET_VER = 12;
	static final int FIRM_GET_RAND = 13;
	static final int FIRM_SET_RAND = 14;
	static final int FIRM_PACKET_SET = 15;
	static final int FIRM_PACKET_GET = 16;
	static final int FIRM_PACKET_FIN = 17;
	static final int FIRM_FIRM_CHECK = 18;
	static final int FIRM_FIRM_RESULT = 19;
	
	//Bluetooth Status
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;
	static int  btfmode = 11;
}
