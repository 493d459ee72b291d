/*
 * Frames, encrypts and parses the hex-string Bluetooth protocol for one device type, and tracks a
 * handshake state that all instances share. A connection moves the static mode from unknown to the
 * random exchange, or straight to valid when encoding is off. runThread, reached through
 * checkThread, resends the validation frame every fourth tick until a reply of type 31 marks the
 * link valid. sendCmd builds a frame with getCmd and keeps the pending request; onRecvice
 * reassembles incoming frames, onMessage dispatches status, validation and command replies, and
 * runThread expires requests that got no answer. The mode, session key and sequence counter are
 * static fields.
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

public class BleG801 extends IBleCmd 
{
	/**
	 * When true, getCmd AES-encrypts frame bodies and parseMsg decrypts replies whose third byte
	 * is not 00; setConnect also uses it to decide whether the random exchange is needed.
	 */
	public static boolean btencode = true;
	
	
	/**
	 * The modes are compared by order (btmode<MODE_VALID in sendValid, runThread and getCmd), so
	 * MODE_VALID must stay the highest handshake value.
	 */
	static final int MODE_UNKNOWN =0;
	static final int MODE_GET_RAND =1;
	static final int MODE_SET_RAND =2;
	static final int MODE_VALID =3;
	static int btmode=MODE_UNKNOWN;
	/**
	 * btrand is the 32-hex-character session key, 28 random characters plus FFFF, built in
	 * cmdValid; it encrypts frames once the link is valid and decrypts every encoded reply.
	 */
	static String btrand="",enbtrand="";
	static int validSendCount=0,sendRetryCount=0;
	static String btfirm="",enbtfirm="";
	/**
	 * Shared frame sequence number, raised by every getCmd call and wrapped from 255 back to 0 so
	 * it always fits two hex digits.
	 */
	static int gsSequence=0;
	/**
	 * The 28 random hex characters sent as the validation payload; btrand is this value followed
	 * by FFFF.
	 */
	static String btrandkey="";
	private static final SecureRandom btrandom=new SecureRandom();

	/**
	 * Yields two uppercase hex characters per byte, e.g. 14 bytes give 28 characters; masking with
	 * 0xFF keeps negative bytes to two digits.
	 */
	private static String randomHex(int bytes)
	{
		byte[] b=new byte[bytes];
		btrandom.nextBytes(b);
		StringBuilder sb=new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}

	@Override
	public boolean isValid()
	{
		return btmode==MODE_VALID;
	}
	/**
	 * True in any handshake state, even before validation has finished.
	 */
	public boolean isConnect()
	{
		return btmode!=MODE_UNKNOWN;
	}
	@Override
	public String getValid()
	{
		return cmdUnLock("01000000");
	}

	CmdRequest _req; 				// 当前执行指令
	long _stime;					// 开始执行时间
	long _thtime;					// 超时时间，到时间为超时
	
	/**
	 * Guards _req between sendCmd storing it and onMessage completing it.
	 */
	private Lock _cmdlock=new ReentrantLock();
	private Lock _seqlock=new ReentrantLock();
	
	// receive buffer (hex string) and length of the pending message
	String buf;
	/**
	 * Expected length in hex characters of the frame at the head of buf, 0 while unknown;
	 * onRecvice sets it and getResponse resets it.
	 */
	int mlen=0;
	/**
	 * Set to 1 once sendBleUnlock fires, which blocks another forced unlock until setConnect or
	 * the 303117 timeout in runThread puts it back to 0.
	 */
	long _bleunlocked=0;
	private Lock _lock=new ReentrantLock();
	/**
	 * Tick counter for runThread: validation resends happen on every fourth tick and RSSI reads on
	 * every second.
	 */
	private int _validseq=0;
	/**
	 * Time of the last forced unlock; sendBleUnlock requires more than 900 ms since it.
	 */
	public long _lstime=0;
	
	@Override
	public void sendValid()
	{
		// While mid-handshake (modes 1 and 2) the validation frame is simply resent; in unknown
		// mode it is sent only when connState reports 2, which also restarts the handshake at
		// MODE_GET_RAND.
		if(btmode<MODE_VALID&&btmode!=MODE_UNKNOWN)
		{
			BluetoothControl.sendCfg(cmdValid());
			validSendCount++;
		}else if(BluetoothControl.connState()==2)
		{
			btmode=MODE_GET_RAND;
			BluetoothControl.sendCfg(cmdValid());
			validSendCount++;
		}
	}
	
	@Override
	public synchronized void sendCmd(CmdRequest req) 
	{
		// Runs one tick first so that any timeout of an earlier request is handled before _req is
		// replaced.
		checkThread();
		// Commands go out only on a validated, connected link; otherwise the request's _hb handler
		// is signalled at once so the caller stops waiting.
		if(btmode==3 && BluetoothControl.isConnected())
		{
			_cmdlock.lock();
			_req=req;
			// Clearing _seq lets getCmd stamp this request with the frame's sequence number, which
			// onMessage later matches against the reply's trsq.
			_req._seq="";
			String cmd=getCmd(req._trcd,req._keys);
			_stime=System.currentTimeMillis();
			// The reply deadline is 2000 ms after sending; runThread compares it with its tick
			// time.
			_thtime=_stime+2000;
			ControllerHelper.addLoadingText("lang.tips.command");
			ControllerHelper.addLoadingText("lang.tips.conn_tcp");
			ControllerHelper.addLoadingText("lang.tips.request");
			ControllerHelper.addLoadingText("lang.tips.wait_srv");
			BluetoothControl.sendCfg(cmd);
			ControllerHelper.addLoadingText("lang.tips.response");
			_cmdlock.unlock();
		}else
		{
			if (req._hb!=null) 
			{
				req._hb.sendEmptyMessage(0);
			}	
		}
	}

	@Override
	public void setConnect(boolean isconnect) 
	{
		if (!isconnect) {
			// Dropping the link returns to MODE_UNKNOWN and cancels the timer through clear.
			btmode=MODE_UNKNOWN;
			clear();
			UtilsField.updateBtSt();
		}
		else{
			if(btencode)
				btmode=MODE_GET_RAND;
			else
				btmode=MODE_VALID;
			// Reset so the forced unlock can fire once again on the new connection.
			_bleunlocked=0;
			checkThread();
			UtilsField.updateBtSt();
		}
	}

	public void sendTimer() 
	{
		BluetoothControl.sendCfg(cmdTimer());
	}
	
	public String cmdTimer()
	{
		return getCmd("34","",btencode);
	}
	
	public String cmdValid()
	{	
		// A new key is made only when btrand is not a full 32 characters, so resends within one
		// handshake reuse the same key.
		if (btrand.length()!=32) {
			btrandkey=randomHex(14);
			btrand=btrandkey+"FFFF";
		}
		// The payload is btrandkey without FFFF; because the mode is below valid, getCmd encrypts
		// it with UtilsField.btkey(null).
		return getCmd("31",btrandkey,btencode);
	}
	
	public String cmdBeacon(String cmd)
	{
		return getCmd("36",cmd,btencode);
	}
	
	public String cmdLock(String cmd)
	{
		return getCmd("12",cmd,btencode);
	}
	public String cmdUnLock(String cmd)
	{
		return getCmd("12",cmd,btencode);
	}
	public String cmdTrunkOpen()
	{
		return getCmd("12","08000000",btencode);
	}	
	public String cmdTrunkClose()
	{
		return getCmd("12","00080000",btencode);
	}
	/**
	 * Appends a one-byte delay in hex taken from the device's stopdelay, e.g. 30 gives 1E, so mode
	 * 020000 becomes 0200001E; with no current device or a delay of 0 the default 1E is used.
	 */
	public String cmdStart(String mode)
	{
		TreeNode dev=UtilsField.curdev();
		String tdelay="1E";
		if (dev!=null) {
			tdelay=dev.get("stopdelay");
			tdelay=String.format("%02X", dev.getInt("stopdelay"));
		}
		if (tdelay.equals("00")) {
			tdelay="1E";
		}
		return getCmd("12",mode+tdelay,btencode);
	}
	public String cmdStop(String mode)
	{
		return getCmd("12",mode,btencode);
	}
	public String cmdPainc()
	{
		return getCmd("12","00000100",btencode);
	}
	/**
	 * Maps an app-level command code to a finished frame and returns an empty string for codes it
	 * does not know; the branches that read dev need it non-null.
	 */
	@Override
	public String getCmd(String cmd, TreeNode dev) 
	{
		if (cmd.equals("303130"))
			return cmdTrunkOpen();
		else if (cmd.equals("303131"))
			return cmdTrunkClose();
		else if (cmd.equals("303096"))
		{
			if (dev.get("mode").equals("1"))
				return getCmd("12","02000000",btencode);
			else
				return getCmd("12", "00020000",btencode);
		}else if (cmd.equals("303124"))
			return cmdStop("00002000");
		else if (cmd.equals("303125"))
			return cmdStop("00020000");
		else if (cmd.equals("303126"))
			return cmdStop("00030000");
		else if (cmd.equals("303127"))
			return cmdStop("00070000");
		else if (cmd.equals("303120"))
			return cmdStart("020000");
		else if (cmd.equals("303121"))
			return cmdStart("030000");
		else if (cmd.equals("303122"))
			return cmdStart("070000");
		else if (cmd.equals("303101"))
			return cmdPainc();
		else if (cmd.equals("303103"))
			return cmdStart("00004000");
		else if (cmd.equals("303098"))
		{
			if (dev.get("mode").equals("1"))
				return cmdLock("00010000");
			else
				return cmdUnLock("01000000");
			
		}else if (cmd.equals("303110"))
			return cmdLock("00010000");
		else if (cmd.equals("303111"))
			return cmdLock("00050000");
		else if (cmd.equals("303115"))
			return cmdUnLock("01000000");
		else if (cmd.equals("303116"))
			return cmdUnLock("05000000");
		else if (cmd.equals("303112"))
			return cmdBeacon("00010000");
		else if (cmd.equals("303117"))
			return cmdBeacon("01000000");
		else if (cmd.equals("303132"))
			return cmdStart("00040000");
		else if (cmd.equals("303133"))
			return cmdStart("04000000");
		
		else if (cmd.equals("303310"))
		{
			if (UtilsField.curdev()==null) 
				return "";
			// The flag strings and the fixed zero runs are joined into one binary string with the
			// first flag leftmost, parsed base 2, and sent as four hex digits.
			int vals=Integer.parseInt(dev.getBoolStr("vibrate_enable")
									+dev.getBoolStr("vibrate_call")
									+dev.getBoolStr("vibrate_sms")
									+dev.getBoolStr("dooropen_enable")
									+dev.getBoolStr("dooropen_call")
									+dev.getBoolStr("dooropen_sms")
									+"00"
									+dev.getBoolStr("start_enable")
									+dev.getBoolStr("start_call")
									+dev.getBoolStr("start_sms")
									+dev.getBoolStr("")
									+dev.getBoolStr("telectrl")
									+dev.getBoolStr("slience")
									+dev.getBoolStr("voltlow")
									+dev.getBoolStr("taskstart"), 2);
			return getCmd("38",String.format("%04X", vals),btencode);
		}else if (cmd.equals("303311"))
		{	
			int vals=Integer.parseInt(dev.getBoolStr("start")
					+dev.getBoolStr("stop")
					+dev.getBoolStr("lock")
					+dev.getBoolStr("unlock")
					+dev.getBoolStr("notifylock")
					+dev.getBoolStr("notifydoor")
					+"0000000000", 2);
			
			return getCmd("3A",String.format("%04X", vals),btencode);
		}else if (cmd.equals("303301"))
		{
			// Payload is a type byte, the value's length as two decimal digits, then the hex of
			// its bytes, e.g. a four-character password gives prefix 0304.
			String pwd="03"+String.format("%02d", dev.get("passwd").length());
			return getCmd("39",pwd+Hex.bytesToHexString(dev.get("passwd").getBytes()),btencode);
		}else if (cmd.equals("303321"))
		{
			String pwd="01"+String.format("%02d", dev.get("drv_phone").length());
			return getCmd("39",pwd+Hex.bytesToHexString(dev.get("drv_phone").getBytes()),btencode);
		}else if (cmd.equals("303322"))
		{
			String pwd="01"+String.format("%02d", dev.get("ctlphone1").length());
			return getCmd("39",pwd+Hex.bytesToHexString(dev.get("ctlphone1").getBytes()),btencode);
		}else if (cmd.equals("303323"))
		{
			String pwd="02"+String.format("%02d", dev.get("ctlphone2").length());
			return getCmd("39",pwd+Hex.bytesToHexString(dev.get("ctlphone2").getBytes()),btencode);
		}else if (cmd.equals("303331"))
		{
			String pwd="01"+String.format("%02d", dev.get("idx").length());
			// Appending 000 guarantees at least three bytes, so the six-character cut cannot fail
			// on a short name.
			pwd+=(Hex.bytesToHexString((dev.get("pname")+"000").getBytes())).substring(0,6);
			pwd+=Password.encode(dev.get("paswd")).substring(0,8);
			return getCmd("38",pwd,btencode);
		}else if (cmd.equals("303332"))
		{
			String pwd="02"+String.format("%02d", dev.get("idx").length());
			return getCmd("38",pwd,btencode);
		}else if (cmd.equals("303333"))
		{
			String pwd="03"+"00";
			pwd+=Password.encode(UtilsUUID.getClientSSN()).substring(0,7);
			return getCmd("38",pwd,btencode);
		}else if (cmd.equals("303334"))
		{
			String pwd="04"+"00";
			pwd+=Password.encode(dev.get("paswd")).substring(0,13);
			return getCmd("38",pwd,btencode);
		}
		return "";
	}
	
	
	@Override
	public synchronized boolean onRecvice(String buf) 
	{
		this.buf+=buf;
		// With no pending length, bytes are dropped until an FF header, and the second byte gives
		// the body length, e.g. FF12 gives mlen 4+18*2=40 characters; a frame shorter than mlen
		// waits for more data.
		while(this.buf.length()>2)
		{
			if (mlen==0) {
				while (this.buf.length()>=4) {
					if (this.buf.substring(0,2).equals("FF"))	break;
					this.buf=this.buf.substring(2);
				}
				if (this.buf.length()>=4) 
					mlen=4+Integer.parseInt(this.buf.substring(2,4),16)*2;
			}
			if (mlen>0) 
			{
				if(this.buf.length()>=mlen)
					onMessage();
				else
					break;
			}	
		}
		return false;
	}

	/**
	 * Rebuilds the 16-character vst string from body characters 2 to 7, then 10 to 11 and 8 to 9
	 * swapped, then the last six characters of the previous vst or of the default, so the stored
	 * tail survives each update.
	 */
	public void parserStatus(BtMsg msg)
	{
		TreeNode dev=UtilsField.curdev();
		TreeNode lloc=new TreeNode();
		char[] tmp=Hex.hex2char(msg.msg);
		if (dev!=null && msg.msg.length()>=10) 
		{
			lloc.copy(dev.node("lloc"));
			try {
				char st=tmp[0];
				
				
				
				String vst=lloc.get("vst");
				if(vst.length()!=16 || vst.equals("0000000000000000"))
					vst="0000001000000000";
				vst=msg.msg.substring(2,8)+msg.msg.substring(10,12)+msg.msg.substring(8,10)+vst.substring(10);
				lloc.set("vst",vst);
				UtilsField.parseVstStatus(lloc);
				
				SendTcpStatus.onStatusBt(lloc);
				IAction.Delegate wait=ConnTcpStatus.getWait();
				// A pending TCP status wait finishes only when the new acc state equals the flag
				// it waits for.
				if(wait!=null && UtilsField.getStAcc(lloc)==ConnTcpStatus.getWaitFlag()){
					wait.finishExecute(0, null);
					ConnTcpStatus.clearWait();
				}
			} catch (Exception e) {
			}
			
		}
	}

	/**
	 * Dispatches one complete frame: type 69 carries status, type 31 completes validation, and any
	 * other type is treated as the reply to the pending request.
	 */
	public void onMessage() 
	{
		BtMsg msg=new BtMsg();
		if (getResponse(msg)) 
		{
			if (msg.trcd==null || msg.type==null) return;
			if (msg.type.equals("69"))
			{
				parserStatus(msg);
			}else if (msg.type.equals("31"))
			{
				btmode=MODE_VALID;
				UtilsField.updateBtSt();
				// Once validated, a forced unlock is attempted when UtilsField.btpke() is true.
				if (UtilsField.btpke())
					sendBleUnlock();
			}else
			{
				_cmdlock.lock();
				TreeNode rspTree=new TreeNode();
				if(_req!=null)
				{
					// Replies with code 12 complete the pending request whatever their sequence:
					// an empty body or first byte 00 means success, any other code is reported as
					// TE20 plus it, e.g. 05 gives TE2005; other replies complete it only when the
					// sequence matches.
					if (msg.trcd.equals("12")) {
						if(_req._hbs!=null)
							_req._hbs.sendEmptyMessage(0);
						if (msg.msg.length()>=2) {
							String errorCode=msg.msg.substring(0,2);
							if (!errorCode.equals("00")) 
							{
								String errorTE="TE20"+errorCode;
								MediaUtil.onError(errorTE);
								UtilsField.setRetCode(rspTree, errorTE);
								CmdHelper.sendMessage(_req._slot,0,rspTree);
							}else
							{
								_req._bleparm="suc";
								UtilsField.setRetCode(rspTree, "000000");
								CmdHelper.sendMessage(_req._slot,0,rspTree);
							}
						}else
						{
							_req._bleparm="suc";
							UtilsField.setRetCode(rspTree, "000000");
							CmdHelper.sendMessage(_req._slot,0,rspTree);
						}
						_req=null;
						UtilsDialog.hideWaiting();
					}else if (_req._seq.equals(msg.trsq))
					{
						if(_req._hbs!=null)
							_req._hbs.sendEmptyMessage(0);
						_req._bleparm="suc";
						UtilsField.setRetCode(rspTree, "000000");
						CmdHelper.sendMessage(_req._slot,0,rspTree);
						_req=null;
						UtilsDialog.hideWaiting();
					}
				}	
				_cmdlock.unlock();
			}
		}
	}
	@Override
	public boolean getResponse(BtMsg msg)
	{
		// Cuts exactly mlen characters off the buffer head and resets mlen so the next header is
		// read fresh.
		if (this.buf.length()>=mlen) 
		{
			String nbuf=this.buf.substring(0,mlen);
			this.buf=this.buf.substring(mlen);
			mlen=0;
			return parseMsg(nbuf,msg);
		}
		return false;
	}
	
	/**
	 * The header FF050200 switches to MODE_SET_RAND and yields no message. When encoding is on and
	 * the third byte is not 00, the part between the three-byte header and the checksum byte must
	 * be whole 32-character AES blocks; it is decrypted with btrand and reassembled, so the
	 * offsets below apply either way: type at 6 to 7, sequence at 8 to 9, body up to the checksum.
	 */
	public boolean parseMsg(String buf,BtMsg msg) 
	{
		if(buf.length()<6)
			return false;
		if (buf.startsWith("FF050200")) {
			btmode=MODE_SET_RAND;
			return false;
		}
		if(!chkRsp(buf))return false;
		try {
			msg.pack=buf;
			String cmd="";
			String sbuf="";
			if (btencode && !buf.substring(4,6).equals("00"))
			{
				sbuf=buf.substring(6,buf.length()-2);
				if (sbuf.length()%32!=0) {
					Log.e("lzhble invalid response", buf);
					return false;
				}	
				sbuf=AESEbcHelper.decrypt(sbuf, btrand);
				sbuf=buf.substring(0,6)+sbuf+buf.substring(buf.length()-2);
				cmd=sbuf;
			}else
			{
				cmd=buf;
			}
			msg.type=cmd.substring(6,8);
			msg.trsq=cmd.substring(8,10);
			msg.msg =cmd.substring(10,cmd.length()-2);
			msg.trcd=msg.type;
			if (msg.msg==null) {
				msg.msg="";
			}
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// Returns true even after a caught index error, which can leave fields of msg null;
		// onMessage checks trcd and type for that.
		return true;
	}
	public boolean chkRsp(String buf)
	{
		return true;
	}
	
	@Override
	public void clear() 
	{
		_lock.lock();
		if (_timer!=null) {
			_timer.cancel();
			_timer=null;
		}
		_lock.unlock();
	}
	
	
	private Timer _timer;
	private long _stimer;
	
	@Override
	public void checkThread()
	{	
		runThread();
	}

	/**
	 * One tick: resends validation and reads RSSI on their schedules, then expires the pending
	 * request. A 303117 request is dropped silently 1500 ms after _tmsend and resets the unlock
	 * flag; past _thtime the request signals _hb or answers EC0174; past _expire-3 it answers
	 * EC0177.
	 */
	private synchronized void runThread() 
	{
		
		_validseq++;
		
		_stimer=System.currentTimeMillis();

	 	
		if (BluetoothControl.isConnected()) 
		{
			if (btmode<MODE_VALID || btrand.length()!=32) 
			{
				if((_validseq%4)==0) 
					sendValid();
			}
			if ((_validseq%2)==0)
				BluetoothControl.onReadRemoteRssi();
		}
		try {
			if(_req!=null)
			{
				if(_req._trcd.equals("303117")&&System.currentTimeMillis()-_req._tmsend>1500)
				{
					_bleunlocked=0;
					_req=null;
					return;
				}
				if (_stimer>_thtime) 
				{
					if (_req._hb!=null) 
						_req._hb.sendEmptyMessage(0);
					else
						UtilsMsg.response(_req._slot,_req._mode,"EC0174");
					_req=null;
				}
				else if (_stimer>_req._expire-3) 
				{
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot,_req._mode,"EC0177");
					_req=null;
				}
			}		
		} catch (Exception e) {
			UtilsDialog.hideWaiting();
		}	
	}
	
	
	final String gsFill="00000000000000000000000000000000";

	/**
	 * Frame layout: FF, 18 in hex, a mode byte (00 plain, 11 before validation, 12 after),
	 * command, sequence, and the payload padded or cut to 28 hex characters, e.g. 01000000
	 * followed by twenty zeros. When encoding, command, sequence and payload are AES-encrypted
	 * with btkey before validation and with btrand after.
	 */
	public String getCmd(String emd,String str,boolean encode)
	{
		UtilsField.btkey(null);
		gsSequence++;
		if (gsSequence>255) {
			gsSequence=0;
		}
		String sbuf=str+"0000000000000000000000000000";
		sbuf=sbuf.substring(0,28);
		// Stamps the pending request with this frame's sequence the first time a frame is built
		// for it.
		if (_req!=null && _req._seq.isEmpty()) {
			_req._seq=String.format("%02X", gsSequence);
		}
		
		String ctlcode="";
		if(encode)
		{
			if (btmode<MODE_VALID) {
				ctlcode=String.format("FF%02X11%s%02X%s",18,emd,gsSequence,sbuf);
			}else
				ctlcode=String.format("FF%02X12%s%02X%s",18,emd,gsSequence,sbuf);
			
		}else
			ctlcode=String.format("FF%02X00%s%02X%s",18,emd,gsSequence,sbuf);
		// only the command code is logged, the plain frame carries key material
		LogManager.i("EXTRA_DATA BLE Send", emd);
		// The checksum is the low byte of the sum of the plain frame's bytes, taken before
		// encryption and appended last in both modes.
		char tmp[]=Hex.hex2char(ctlcode);
		int chksum=0;
		for (int i = 0; i < tmp.length; i++) 
			chksum+=tmp[i];
		chksum=chksum%256;
		
		if(encode)
		{
			String secode=String.format("%s%02X%s",emd,gsSequence,sbuf);
			secode=AESEbcHelper.encrypt(secode,(btmode<MODE_VALID)?UtilsField.btkey(null):btrand);
			if (btmode<MODE_VALID) 
				secode=String.format("FF%02X11%s",18,secode);
			else
				secode=String.format("FF%02X12%s",18,secode);
			ctlcode=secode;
		}else
			ctlcode=String.format("FF%02X00%s%02X%s",18,emd,gsSequence,sbuf);
		
		ctlcode=String.format("%s%02X",ctlcode,chksum);
		return ctlcode;
	}

	@Override
	public int sendBleUnlock() 
	{
		// Returns 0 when PKE is off or when the unlock fires; it fires only with the screen on,
		// not yet unlocked on this connection, and more than 900 ms after the last one, and
		// returns -1 otherwise.
		if(!UtilsField.isBlePke()) return 0;
		long ms=System.currentTimeMillis();
		
		if(Shake.isScreenOn())
		{
			if(_bleunlocked==0&&ms-_lstime>900)
			{
				_lstime=ms;
				BLESend.BleForceUnlock();;
				_bleunlocked=1;
				return 0;
			}
		}
		return -1;
	}

	@Override
	public int bleShake() 
	{
		// Toggles the stored lock state, sends the matching unlock or lock command and plays the
		// shake sound; it returns 1 whether or not anything was sent.
		TreeNode dev=UtilsField.curdev();
		if(dev!=null&&BLESend.isValid()&&UtilsField.isShake())
		{
			if(dev.getInt("lloc.lockst")>0)
			{
				dev.set("lloc.lockst", "0");
				BLESend.Unlock();
				
				MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
				ControllerHelper.sendUpdate(0, null);
			}
			else
			{
				BLESend.Lock();
				dev.set("lloc.lockst", "1");
				MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
				ControllerHelper.sendUpdate(0, null);
			}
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
	@Override
	public void initFrimUpdate(OnBleMsg ret, int size) {
		
	}

	@Override
	public void sendFirmUpdate(String firm) {
		
	}

	@Override
	public void sendFirmCheck(String firm) {
		
	}

	@Override
	public void sendFirmInfo(String firm) {
		
	}

	@Override
	public void sendFirm(String firm) {
		
	}

	@Override
	public void setScreen(boolean status) {
		
	}

	
}
