/*
 * Drives one Bluetooth link to a device as a stream of fixed-size hex frames. Outgoing commands
 * are built by getCmd as plain FF00 frames, FF11 frames encrypted with the stored key, or FF12
 * frames encrypted with the session random. Incoming hex is resynchronised and cut into
 * 40-character frames, decrypted in parseMsg and dispatched in onMessage. There, a type 33 reply
 * stores the session random and marks the link valid, type 69 updates vehicle status, and other
 * types complete the pending request. The pending request _req is shared by sendCmd, onMessage and
 * runThread, and each runThread tick also handles periodic validation, RSSI reads, distance
 * reports and request timeouts.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleYZ02 extends IBleCmd {
	/**
	 * Link states: UNKNOWN until connected, GET_RAND right after connecting, SET_RAND when an
	 * FF050200 frame arrives, and VALID once a type 33 reply has delivered the session random.
	 */
	static final
	int
	MODE_UNKNOWN=0,
	MODE_GET_RAND=1,
	MODE_SET_RAND=2,
	MODE_VALID=3;
	/**
	 * Static, so every instance sees the same link state.
	 */
	static int btmode;
	private	Lock		_cmdlock=new ReentrantLock();
	private	Lock		_seqlock=new ReentrantLock();
	/**
	 * btrand is the session key for FF12 frames, taken from a type 33 reply as trsq plus payload;
	 * runThread keeps revalidating while it is not 32 hex characters.
	 */
	static String	 btrand="",btrandkey="";
	public static boolean btencode=true;
	@Override
	public void setConnect(boolean conn){

		if(conn){
			btmode=MODE_GET_RAND;

			checkThread();
			getkey();
		}
		else{
			btmode=MODE_UNKNOWN;
			clear();
		}
		UtilsField.updateBtSt();
	}

	@Override
	public boolean isValid(){
		return btmode==MODE_VALID;
	}
	public boolean isConnect(){
		return btmode!=MODE_UNKNOWN;
	}

	/**
	 * One-byte frame sequence, stepped before each frame and wrapped from 0xFF back to 0.
	 */
	static int gsSequence=0;
	static int gsi=0;
	final String gsFill="00000000000000000000000000000000";
	/**
	 * Expected frame length in hex characters; 0 means the receiver is still looking for a frame
	 * header.
	 */
	int mlen=0;
	static String btfirm="";
	static String	 enbtfirm="";
	static String 	enbtrand="";
	String _paswd,_setpaswd,buf;
	char _spaswd;
	CmdRequest _req;
	int		_init;
	long	_stime,_thtime;
	int getkey(){
		// Requires btkey() to be at least 30 characters long, otherwise substring throws
		// StringIndexOutOfBoundsException.
		_paswd=UtilsField.btkey().substring(0,30);
		return 0;
	}

	@Override
	public void sendCmd(CmdRequest req){
			checkThread();

			// Commands go out only on a validated and connected link; otherwise the caller's _hb
			// handler gets message 0 and the request is dropped.
			if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
				// The lock keeps onMessage from matching a reply against a request that is only
				// partly set up.
				_cmdlock.lock();
				_req = req;
				// An empty _seq lets the three-argument getCmd stamp this request with the
				// sequence number it puts in the frame.
				_req._seq = "";
				String cmd = getCmd(req._trcd, req._keys);
				_stime = System.currentTimeMillis();
				// runThread treats the request as timed out once the clock passes this point, 2000
				// ms after sending.
				_thtime = _stime + 2000;
				ControllerHelper.addLoadingText("lang.tips.command");
				ControllerHelper.addLoadingText("lang.tips.conn_tcp");
				ControllerHelper.addLoadingText("lang.tips.request");
				ControllerHelper.addLoadingText("lang.tips.wait_srv");
				BluetoothControl.sendCfg(cmd);
				ControllerHelper.addLoadingText("lang.tips.response");
				_cmdlock.unlock();
			} else {
				if (req._hb != null) req._hb.sendEmptyMessage(0);
				_req = null;
			}
	}


	@Override
	public boolean onRecvice(String dat) {//收到返回数据
		if(mlen>0)buf+=dat;
		else{
			buf+=dat;
			// Drops one byte (two hex characters) at a time until the buffer starts with FF00,
			// FF11 or FF12 or fewer than 6 characters remain; for example, "00A1FF12..." loses
			// "00" and "A1".
			while(buf.length()>=6){
				if(buf.substring(0,4).equals("FF00"))break;
				if(buf.substring(0,4).equals("FF11"))break;
				if(buf.substring(0,4).equals("FF12"))break;
				buf=buf.substring(2);
			}
			if(buf.length()>=2){
				// Every frame is 40 hex characters: a 6-character header, 32 characters of
				// sequence plus payload, and a 2-character checksum.
				mlen=40;
			}
		}
		if (mlen>0&&buf.length()>=mlen){
			onMessage();
			return true;
		}else
			return false;

	}
	//-----------------------------------------------------------------------------------------------PARSER

	public void parserStatus(final BtMsg msg){
		TreeNode dev=UtilsField.curdev(),lst=new TreeNode();
		char[]  hex=Hex.hex2char(msg.msg);
		// Nothing is applied without a current device or with a payload shorter than 10
		// characters; any exception inside the try is swallowed.
		if(dev==null||msg.msg.length()<10) return;
		lst.copy(dev.node("lloc"));
		try{
			int i=0;
			char c1;
			c1=hex[i++];

			// trsq picks the field: 35 sets lockst, 27 sets trunk (each "1" only when trcd is 01),
			// 24 clears acc and eng, and 26 sets both.
			if(msg.trsq.equals("35")){
				if(msg.trcd.equals("01"))lst.set("lockst","1");
				else lst.set("lockst","0");
			}else if(msg.trsq.equals("24")) {
				lst.set("acc","0");
				lst.set("eng","0");
			}else if(msg.trsq.equals("26")) {
				lst.set("acc","1");
				lst.set("eng","1");
			}else if(msg.trsq.equals("27")){
				if(msg.trcd.equals("01"))lst.set("trunk","1");
				else lst.set("trunk","0");
			}


			UtilsField.parseVstStatus(lst);
			SendTcpStatus.onStatusBt(lst);
			// A waiting status task finishes only when the new acc state equals the flag it waits
			// for.
			IAction.Delegate task=ConnTcpStatus.getWait();
			if(task!=null){
				if(UtilsField.getStAcc(lst)==ConnTcpStatus.getWaitFlag()){
					task.finishExecute(0,null);
					ConnTcpStatus.clearWait();
				}
			}
		}catch(Exception ex){}
	}
	public void parserStatus69(final BtMsg msg){
		TreeNode dev=UtilsField.curdev(),lst=new TreeNode();
		char[]  hex=Hex.hex2char(msg.msg);
		if(dev==null||msg.msg.length()<10) return;
		lst.copy(dev.node("lloc"));
		try{
			int i=0;
			char c1;
			c1=hex[i++];
			String vst;
			vst = lst.get("vst");
			if(vst.length()!=16||vst.equals("0000000000000000"))
				vst="0000001000000000";
			// Rebuilds the 16-character vst from the payload with its fourth and fifth bytes
			// swapped, plus the last 6 characters of the old value; for payload "AABBCCDDEEFF",
			// this gives "BBCCDDFFEE" followed by those 6 characters.
			lst.set("vst",msg.msg.substring(2,8)+msg.msg.substring(10,12)+msg.msg.substring(8,10)+vst.substring(10));


			UtilsField.parseVstStatus(lst);
			SendTcpStatus.onStatusBt(lst);
			IAction.Delegate task=ConnTcpStatus.getWait();
			if(task!=null){
				if(UtilsField.getStAcc(lst)==ConnTcpStatus.getWaitFlag()){
					task.finishExecute(0,null);
					ConnTcpStatus.clearWait();
				}
			}
		}catch(Exception ex){}
	}
	public void  onMessage(){


		BtMsg msg=new BtMsg();
		TreeNode rsp=new TreeNode();
		if(!getResponse(msg))return;
		if(msg.trcd==null)return;
		if(msg.type==null)return;

		if(msg.type.equals("69")){
			parserStatus69(msg);
		}else
		if(msg.type.equals("33")){
			btrand=msg.trsq+msg.msg;
			btmode=MODE_VALID;
			UtilsField.updateBtSt();
		}else
		if(msg.type.equals("35")||msg.type.equals("39")||msg.type.equals("3A")){
			// _cmdlock is always taken before _seqlock here, the same order as in the other
			// branch.
			_cmdlock.lock();
			if(_req!=null){
				_seqlock.lock();
				// A reply completes the request when it has no sequence and the reply code is 35
				// or 3A, or when its sequence matches trsq; on success, result 000000 goes to the
				// request's slot.
				if(_req._seq==null&&(msg.trcd.equals("35")||msg.trcd.equals("3A"))){
					if(_req._hbs!=null) _req._hbs.sendEmptyMessage(0);
					_req._bleparm="suc";
					UtilsField.setRetCode(rsp,"000000");
					CmdHelper.sendMessage(_req._slot,0,rsp);
					_req =null;
					UtilsDialog.hideWaiting();
				}else
				if(_req._seq.equals(msg.trsq)){
					if(_req._hbs!=null) _req._hbs.sendEmptyMessage(0);
					_req._bleparm="suc";
					UtilsField.setRetCode(rsp,"000000");
					CmdHelper.sendMessage(_req._slot,0,rsp);
					_req =null;
					UtilsDialog.hideWaiting();
				}
				_seqlock.unlock();
			}
			_cmdlock.unlock();

		}else {
			_cmdlock.lock();
			if (_req != null) {
				_seqlock.lock();
				// In this branch, reply code 12 completes a request that has no sequence.
				if(_req._seq==null&&msg.trcd.equals("12")){
					if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
					_req._bleparm = "suc";
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(_req._slot, 0, rsp);
					_req = null;
					UtilsDialog.hideWaiting();
				}else
				if (_req._seq.equals(msg.trsq)) {
					if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
					_req._bleparm = "suc";
					rsp.clear();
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
	@Override
	public boolean getResponse(BtMsg msg){
		String line;
		if (buf.length()>=mlen){
			line=buf.substring(0,mlen);
			buf=buf.substring(mlen);
			// Resetting mlen makes the next onRecvice search for a header again.
			mlen=0;
			return parseMsg(line,msg);	
		}
		return false;
	};
	public boolean chkRsp(String p){
		return true;
	}
	public boolean parseMsg(String line,BtMsg msg){
		if(line.length()<6) return false;
		String
		p=line;
		// FF050200 only moves the link to SET_RAND and is not dispatched.
		if(p.substring(0,8).equals("FF050200")){
			btmode=MODE_SET_RAND;
			return false;
		}
		if (!chkRsp(p)) return false;
		try{
			msg.pack=line;
			if(btencode){
				String sub;
				sub=p.substring(2,4);
				// The second byte selects the key: 11 uses the stored key and 12 the session
				// random. The ciphertext lies between the 6-character header and the checksum and
				// must be whole 16-byte blocks (32 hex characters).
				if(sub.equals("11")){
					sub=p.substring(6,p.length()-2);
					if(sub.length()%32!=0) return false;
					sub=AESEbcHelper.decrypt(sub,UtilsField.btkey(null));
					line=p.substring(0,6)+sub+p.substring(p.length()-2);
				}
				else if(sub.equals("12")){
					sub=p.substring(6,p.length()-2);
					if(sub.length()%32!=0) return false;
					sub=AESEbcHelper.decrypt(sub,btrand);
					line=p.substring(0,6)+sub+p.substring(p.length()-2);
				}
			}
			p=line;
			// After decryption, the type is the command code, and trsq is the sequence byte that
			// getCmd placed first in the plaintext.
			msg.type=p.substring(4,6);
			msg.trsq=p.substring(6,8);
			msg.msg=p.substring(8,p.length()-2);
			msg.trcd=msg.type;
			if(msg.msg==null)msg.msg="";
			return true;
		}catch(StringIndexOutOfBoundsException ex){
			ex.printStackTrace();
		}catch(NumberFormatException ex){
			ex.printStackTrace();
		}
		return true;
	}
	private
	long _stimer;
	private Timer	_timer;
	private Lock 	_lock=new ReentrantLock();
	@Override
	public void clear(){
		_lock.lock();
		if(_timer!=null) {
			_timer.cancel();
			_timer=null;
		}
		_lock.unlock();
	}

	@Override
	public  void  checkThread(){
	    runThread();
	}
	private int _validseq;

	@Override
	public void sendValid(){
		if(btmode!=MODE_VALID&&BluetoothControl.connState()==2)
				BluetoothControl.sendCfg(cmdValid());
		// When called from runThread, this nested tick moves _validseq one past the multiple of 4,
		// so it does not call sendValid again.
		checkThread();
	}
	private void runThread(){
		// Each call is one tick: validation on every 4th tick, RSSI on every 2nd and a distance
		// report on every 8th.
		_validseq++;
	    _stimer=System.currentTimeMillis();
	    if(BluetoothControl.isConnected()){
			if((btmode!=MODE_VALID||btrand.length()!=32)&&_validseq%4==0)
					sendValid();				
				if(_validseq%2==0)
					BluetoothControl.onReadRemoteRssi();
	    }
		if(_validseq%8==0)
			sendDis();

		if(_req !=null){
			// A request past its 2000 ms deadline notifies _hb, or else gets response EC0174. If
			// the deadline has not passed, the request is instead dropped once the clock is past
			// _expire minus 3.
			if(_stimer>_thtime){
				if(_req._hb!=null)			_req._hb.sendEmptyMessage(0);
				else	UtilsMsg.response(_req._slot,_req._mode,"EC0174");
					_req=null;
			}
			else if(_stimer>_req._expire-3)
				_req=null;
		}
	}
	private void sendDis(){
		if(btmode==MODE_VALID)
			BluetoothControl.sendCfg(cmdTimer());
	}
	public String getCmd(String trcd,String msg,boolean encode){
		UtilsField.btkey(null);
		
		gsSequence++;
		if(gsSequence>0xFF)gsSequence=0;
		// Padding and then cutting the payload to 30 characters makes sequence plus payload
		// exactly one 16-byte AES block; for example, "00010000" becomes "00010000" followed by 22
		// zeros.
		msg=msg+"0000000000000000000000000000";
		msg=msg.substring(0,30);
		if(_req!=null)
			if(_req._seq.isEmpty())
				_req._seq=String.format("%02X",gsSequence);
		String line;
		int cs;

		if( encode){
			if(btmode==MODE_VALID){
				line=String.format("FF12%s%02X%s",trcd,gsSequence,msg);
			}else 
				line=String.format("FF11%s%02X%s",trcd,gsSequence,msg);
		}else{
			line=String.format("FF00%s%02X%s",trcd,gsSequence,msg);
		}
		// checksum is taken over the plain frame, before encryption
		cs=0;
		for(char ch :Hex.hex2char(line)){
			// Sum of all byte values of the plain frame, kept modulo 256.
			cs+=ch;
		}

    	cs=cs%0x100;

		

   		if (encode){

            if(btmode==MODE_VALID){
				line=String.format("%02X%s",gsSequence,msg);
				line=AESEbcHelper.encrypt(line,btrand);
				line=String.format("FF12%s%s",trcd,line);
   			}else{
				line=String.format("%02X%s",gsSequence,msg);
				line=AESEbcHelper.encrypt(line,UtilsField.btkey(null));
				line=String.format("FF11%s%s",trcd,line);
   			}
   		}else{
			line=String.format("FF00%s%02X%s",trcd,gsSequence,msg);	
   		}
		// Both forms come to 40 characters: 4 + 2 + 32 + 2 for encrypted and 4 + 2 + 2 + 30 + 2
		// for plain.
		line=String.format("%s%02X",line,cs);
		return line;
	}
	public String  cmdTimer(){
		String	cmd,pswd;
		// Reports the beacon distance as one hex byte in an unencrypted 34 frame.
		pswd=String.format("%02X",UtilsApp.gsIbeacon().getDis());
		cmd=getCmd("34",pswd,false);
		return cmd;
	}
	public String  cmdValid(){
		String	cmd,pswd;
		pswd="303030303030";
		_paswd=pswd;
		// The reply to this 33 frame, of type 33, carries the session random that onMessage
		// installs.
		cmd=getCmd("33",pswd,btencode);
		return cmd;
	}
	public String  cmdBeacon(String beacon){
		String  cmd;
		String	pswd;
		pswd=beacon;
		cmd=getCmd("39",pswd,btencode);
		return cmd;
	}
	public  String cmdMake(String pswd){
		String  cmd;
		char[]  hex;
		int 
			cs,i,len;
		// The length byte counts the payload plus 2; for "0102" it is 03, the checksum is 03+01+02
		// = 06, and the result is "AA5503010206". Payloads over 22 hex characters are cut short by
		// getCmd's 30-character limit.
		len=pswd.length()/2+2;
		pswd="AA55"+String.format("%02X", len)+pswd;
		cs=0;
		// checksum leaves out the AA55 header bytes
		hex=Hex.hex2char(pswd);
		for(i=2;i<hex.length;i++){
			cs+=hex[i];
		}
    	cs=cs%0x100;
		pswd=pswd+String.format("%02X", cs);
		cmd=getCmd("35",pswd,btencode);
		return cmd;
	}
	public	String  cmdStart(String pswd){
		String  cmd;
		String	p="1E";
		TreeNode dev=UtilsField.curdev();
		// The stop delay is the device's stopdelay as one hex byte, defaulting to 1E when there is
		// no device or the value is 0.
		if(dev!=null){
			p=dev.get("stopdelay");
			p=String.format("%02X",dev.getInt("stopdelay"));
		}
		if(p.equals("00"))p="1E";
		pswd=pswd+p;
		cmd=getCmd("3A",pswd,btencode);
		return cmd;
	}
	public String  cmdLock(String pswd){
		String  cmd;
		cmd=getCmd("3A",pswd,btencode);
		return cmd;
	}
	public String  cmdStop(String pswd){
		String  cmd;
		cmd=getCmd("3A",pswd,btencode);
		return cmd;
	}
	public String  cmdPainc(){
		String  cmd;
		cmd=getCmd("3A","00000100",btencode);
		return cmd;
	}

	@Override
	public void sendFirm(String path) {

	}

	@Override
	public void sendFirmUpdate(String path) {

	}

	@Override
	public void sendFirmCheck(String path) {

	}

	@Override
	public void sendFirmInfo(String path) {

	}

	@Override
	public void initFrimUpdate(OnBleMsg bcb, int i) {

	}

	@Override
	public String getValid(){
	    return cmdValid();
	}
	/**
	 * Maps a 6-character command code to a ready frame; pack is not read, and an unknown code
	 * yields an empty string.
	 */
	@Override
	public String getCmd(String cmd, TreeNode pack){
		if(cmd.equals("303130"))return  cmdLock("08000000");
		if(cmd.equals("303131"))return  cmdLock("00080000");
		if(cmd.equals("303124"))return  cmdStop("00002000");
		if(cmd.equals("303125"))return  cmdStop("00020000");
		if(cmd.equals("303126"))return  cmdStop("00030000");
		if(cmd.equals("303127"))return  cmdStop("00070000");

		if(cmd.equals("303120"))return  cmdStart("020000");
		if(cmd.equals("303121"))return  cmdStart("030000");
		if(cmd.equals("303122"))return  cmdStart("070000");
		if(cmd.equals("303101"))return  cmdPainc();
		if(cmd.equals("303103"))return  cmdStart("00004000");

		if(cmd.equals("303110"))return  cmdLock("00010000");
		if(cmd.equals("303111"))return  cmdLock("00050000");
		if(cmd.equals("303115"))return  cmdLock("01000000");
		if(cmd.equals("303116"))return  cmdLock("05000000");
		if(cmd.equals("303132"))return  cmdStart("00040000");
		if(cmd.equals("303133"))return  cmdStart("04000000");

		if(cmd.equals("303112"))return  cmdBeacon("00010000");
		if(cmd.equals("303117"))return  cmdBeacon("01000000");
		if(cmd.equals("303119"))return  cmdBeacon("80000000");
		return "";
	}

	@Override
	public int bleUnLock() {
		return 0;
	}

	@Override
	public int bleLock() {
		return 0;
	}

	@Override
	public int bleShake() {
		return 0;
	}

}
