/*
 * Runs a Bluetooth command channel that frames hex commands, sends them through BluetoothControl,
 * reassembles incoming hex fragments into frames and dispatches them by their type byte. Static
 * fields btmode, _paswd, _spaswd and _crckey hold the shared state machine: connecting moves
 * btmode to 1, and validation responses move it toward 3, the only mode in which sendCmd sends. A
 * pending CmdRequest in _req is completed when a response arrives whose type equals the _seq that
 * getCmd assigned. runThread, called through checkThread, repeats validation, polls RSSI and times
 * out the pending request.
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

public class BleTD01 extends IBleCmd {

	/**
	 * Total hex-character length of the frame being assembled; 0 means no frame header has been
	 * parsed yet.
	 */
	int mlen;

	// CRC-16 (poly 0x1021), seeded with the given key
	public int do_crc_16(char[] date,int key) {
        // Bitwise MSB-first CRC: each char is cut to its low byte and moved into bits 8-15, and
        // each round checks bit 15 of crc XOR data to decide whether to apply the polynomial.
        int crc = key;
        int data;
        int c06 = 0x1021;

        for (int i = 0; i < date.length; i++) {
            data = date[i];
            data %= 0x100;
            data = 0xffff & (data << 8);
            for (int j = 0; j < 8; j++) {
                if ((short) (crc ^ data) < 0) {
                    crc = 0xffff & ((crc << 1) ^ c06);
                } else {
                    crc = 0xffff & (crc << 1);
                }
                data = 0xffff & (data << 1);
            }
        }
        return crc & 0xffff;
    }

	/**
	 * Tick counter for runThread: every 4th tick re-sends validation and every 2nd tick reads
	 * RSSI.
	 */
	private int _validseq=0;
	static final int MODE_UNKNOWN=0;
	static final int MODE_GET_RAND=1;
	static final int MODE_SET_RAND=2;
	static final int MODE_VALID=3;
	static int _crckey;
	public static boolean btencode=true;
	static int btmode;
	static int _spaswd;
	CmdRequest _req;
	static String btfirm="";
	static String enbtfirm="";
	static String btrand="";
	static String enbtrand="";
	static String btrandkey="";
	static String _trcd="";
	static String _paswd="";
	static String _cmd="";
	
	public static int getkey() {
		// Takes up to six digits from btkey in order, pads them with 121212 and keeps six, then
		// hex-encodes the ASCII. For example, "A1B2C3D4" gives 1234, then 123412, then
		// 313233343132.
		char [] krand=UtilsField.btkey().toCharArray();
		_paswd="";
		for(int i=0,j=0;j<6 && i<krand.length;i++) {
			if(krand[i]>='0' && krand[i]<='9') {
				_paswd=_paswd+krand[i];
				j++;
			}
		}
		
		_paswd=_paswd+"121212";
		_paswd=_paswd.substring(0,6);
		_paswd=Hex.printHexString(_paswd.getBytes());
		// A nonzero value makes sendValid send _paswd directly rather than running the
		// set-password sequence.
		_spaswd=0xff;
		_crckey=0x5aa5;
		return 0;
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
	public int bleShake() {
		return 0;
	}
	@Override
	public synchronized void sendCmd(CmdRequest req) {
		// The tick runs first, so an earlier request that has expired is answered before _req is
		// replaced.
		this.checkThread();
		if(btmode!=3 || !BluetoothControl.isConnected()) {
			if(req._hb!=null) {
				req._hb.sendEmptyMessage(0);
			}
			_req=null;
			return;
		}
		// _req must be set before getCmd, because getCmd writes the expected response type into
		// _req._seq.
		_req=req;
		String str=getCmd (req._trcd,req._keys);
		_stime=System.currentTimeMillis();
		// runThread answers the request with a timeout once 2000 ms pass after sending.
		_thtime=_stime+2000;
		ControllerHelper.addLoadingText("lang.tips.command");
		ControllerHelper.addLoadingText("lang.tips.conn_tcp");
		ControllerHelper.addLoadingText("lang.tips.request");
		ControllerHelper.addLoadingText("lang.tips.wait_srv");
		BluetoothControl.sendCfg(str);

		ControllerHelper.addLoadingText("lang.tips.response");
	}
	@Override
	public void sendFirm(String seq) {
		
	}
	@Override
	public void sendFirmInfo(String seqdesc) {
		
	}
	@Override
	public void sendFirmCheck(String seqdesc) {
		
	}
	@Override
	public void sendFirmUpdate(String seq) {
		
	}
	public String cmdValid(final String val) {
		String cmd=getCmd("30",val,btencode);
		return cmd;
	}
	@Override
	public void sendValid() {
		int md=btmode;
		// Only modes 1 and 2 validate, so calls while unknown or already valid do nothing here.
		if(md<3 && md!=0) {
			if(_spaswd==0) {
				sendSetPaswd();
			}else {
				BluetoothControl.sendCfg(cmdValid(_paswd));
			}
			gsi++;
		}
		this.checkThread();
	}
	
	String cmdSetPaswd(final String val) {
		String cmd=getCmd("31",val,btencode);
		return cmd;
	}
	
	void sendSetPaswd() {
		// Validates with this fixed value first, then after 100 ms sends a type-31 frame carrying
		// _paswd. A type-31 reply sets _spaswd to 1 and validates again with the new value.
		final String passwd="313233343536";
		BluetoothControl.sendCfg(cmdValid(passwd));
		SystemClock.sleep(100);
		BluetoothControl.sendCfg(cmdSetPaswd(_paswd));
	}
	
	@Override
	public void setConnect(boolean connect) {
		if(!connect) {
			btmode=0;
			UtilsField.updateBtSt();
			this.clear();
		}else {
			btmode=MODE_GET_RAND;
			// Rebuilds _paswd and the CRC seed before sendValid, which needs both to build the
			// frame.
			getkey();
			this.checkThread();
			sendValid();
			UtilsField.updateBtSt();
		}
	}
	
	String buf="";
	@Override
	public synchronized boolean onRecvice(String value) {
		// Once a header is parsed, fragments are only appended until mlen characters are buffered.
		if(mlen>0) {
			buf+=value;
		}else {
			buf+=value;			
			// skip until the FF55 frame header
			while(buf.length()>=6 && !(buf.substring(0,2).equals("FF") && buf.substring(2,4).equals("55"))) {
				buf=buf.substring(2);
			}
			// The byte after FF55 gives the length: len*2+8 hex characters. For example, 06 gives
			// 20.
			if(buf.length()>=6) {
				String mb=buf.substring(4,6);
				mlen=Integer.parseInt(mb,16)*2+8;				
			}
		}
		if(mlen>0) {
			if(buf.length()>=mlen) {
				// Handles only one complete frame per call, and any extra bytes stay in buf.
				onMessage();
				return true;
			}
		}
		return false;
	}
	
	public boolean chkRsp(String rsp) {
		return true;
	}

 	public void parserStatusSt(BtMsg msg) {
		TreeNode node=UtilsField.curdev();
		TreeNode nv=new TreeNode();
		if(node!=null) {				
			// Needs at least 6 payload bytes: 4 for st, then temp and volt read as hex bytes and
			// stored in decimal. For example, 19 and 0C become 25 and 12.
			if(msg.msg.length()>=12) {
				// Starts from a copy of the device's lloc node so fields left unset keep their
				// values.
				nv.copy(node.node("lloc"));
				nv.set("st", msg.msg.substring(0, 8));
				nv.set("temp", "" + Integer.parseInt(msg.msg.substring(8, 10), 16));
				nv.set("volt", "" + Integer.parseInt(msg.msg.substring(10, 12), 16));
				UtilsField.parseStatus(nv);
				SendTcpStatus.onStatusBt(nv);
			}
			
		}
	}

	public void parserStatus(BtMsg msg) {
		TreeNode node = UtilsField.curdev();
		TreeNode nv = new TreeNode();
		Hex.hex2char(msg.msg);
		if (node != null) {
			if (msg.msg.length() >= 4) {
				nv.copy(node.node("lloc"));
				if (msg.type.equals("02")) {
					// For types 02, 06 and 10 only the first payload byte matters: 00 is one state
					// and any other value is the opposite state.
					if (msg.msg.substring(0, 2).equals("00")) {
						nv.set("lockst", "1");
						nv.set("vcl_ant", "1");
					} else {
						nv.set("lockst", "0");
						nv.set("vcl_ant", "0");
					}
				} else if (msg.type.equals("06")) {
					if (msg.msg.substring(0, 2).equals("00")) {
						nv.set("acc", "0");
						nv.set("eng", "0");
					} else {
						nv.set("acc", "1");
						nv.set("eng", "1");
					}
				} else if (msg.type.equals("10")) {
					if (msg.msg.substring(0, 2).equals("00")) {
						nv.set("trunk", "0");
					} else {
						nv.set("trunk", "1");
					}
				}
				SendTcpStatus.onStatusBt(nv);
			}
		}
	}
	
	public void onMessage() {
		String seq="";
		BtMsg msg=new BtMsg();
		TreeNode node=new TreeNode();
		
		if(getResponse(msg)) {
			if(msg.trcd==null || msg.type==null) {
				return;
			}
			// A 1F reply clears _spaswd, so the next sendValid runs sendSetPaswd.
			if(msg.type.equals("1F")) {
				_spaswd=0;
				btmode=MODE_SET_RAND;
			}else if(msg.type.equals("30")) {
				btmode=MODE_VALID;
				UtilsField.setBtOnline(UtilsField.tid(),true);
			}else if(msg.type.equals("31")) {
				_spaswd=1;
				sendValid();
			} else {
				// Status frames of type 8F are parsed even with no pending request.
				if(msg.type.equals("8F")) {
					this.parserStatusSt(msg);
					return;
				}
				if (_req != null) {
					try {
						seq = msg.type;
						// A reply of another type leaves _req pending until runThread times it
						// out, but the waiting dialog is hidden anyway.
						if (_req._seq.equals(seq)) {
							UtilsField.setRetCode(node, "000000");
							CmdHelper.sendMessage(_req._slot, 0, node);
							parserStatus(msg);
							_req = null;
						}
					} catch (NullPointerException e) {
					}
					UtilsDialog.hideWaiting();
				}
			}
		}
	}
	
	@Override
	public boolean getResponse(BtMsg msg) {
		if (buf.length() >= mlen) {
			String data = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			// Resetting mlen makes the next onRecvice scan for a new FF55 header.
			mlen=0;
			return parseMsg(data, msg);
		}
		return false;
	}	
	
	public boolean parseMsg(String str, BtMsg msg) {
		if (str.length() < 16)
			return false;
		if (chkRsp(str)) {
			// Type is the byte after the length. The payload runs from there up to the frame's
			// last two bytes; for a 20-character frame that is characters 8 to 15.
			msg.type=str.substring(6, 8);
			String mmm=str.substring(8,str.length()-4);
			msg.msg=mmm;
			msg.trcd=msg.type;
			if(msg.msg==null) {
				msg.msg="";
			}
			return true;
		} else {
			Log.e("lzhBLECY002", "invalid response:" + str);
		}

		return false;
	}

	long _stime;
	private Timer _timer;
	long _thtime;
	
	@Override
	public void clear() {
		_lock.lock();
		if(_timer!=null) {
			_timer.cancel();
			_timer=null;
		}
		_lock.unlock();

	}
	
	private Lock _lock=new ReentrantLock();
	private long _stimer;
	@Override
	public void checkThread() {
		runThread();
	}
	
	public synchronized void runThread() {
		_validseq++;
		_stimer=System.currentTimeMillis();
		if(BluetoothControl.isConnected()) {
			if(btmode<3) {
				// Every 4th tick repeats validation while the mode is below 3.
				if((_validseq%4)==0)
				sendValid();
			}	
			if((_validseq%2)==0)
				BluetoothControl.onReadRemoteRssi();
		}
		try {
			if(_req!=null) {
				// The 2-second deadline is checked first, so EC0177 from _expire applies only
				// before that deadline.
				if(_stimer>_thtime) {
					if(_req._hb!=null) {
						_req._hb.sendEmptyMessage(0);
					}else {
						UtilsMsg.response(_req._slot,_req._mode,"EC0174");
					}
					_req=null;
				}else if(_stimer>_req._expire-3) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot,_req._mode,"EC0177");
					_req=null;
				}
			}
		}catch(Exception ex) {
			UtilsDialog.hideWaiting();
		}
	}	
	
	static int gsSequence=0;
	final String gsFill="00000000000000000000000000000000";
	static int gsi = 0;
	
	// frame: FF55 + len + type + data + crc16 (little endian) + checksum + 00
	public String getCmd(String trcd, String str, boolean encode) {
		int dlen = str.length() / 2;
		String szType = "";
		String szTmp = "";
	
		char[] ic;
		char c;

		int clen = 0;

		gsSequence++;
		// The counter wraps to 0 after 255.
		if (gsSequence > 255) {
			gsSequence = 0;
		}

		int l = dlen;
		// Length byte is data bytes plus 4. For example, type 10 with data 000000 gives
		// FF550710000000.
		l += 4;
		szTmp = String.format("FF55%02X%s%s", l, trcd, str);

		int crc;
		try {
			crc = do_crc_16(Hex.hex2char(szTmp),_crckey);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		szType = String.format("%04X", crc);
		// The CRC is appended low byte first: 0x1A2B becomes 2B1A.
		szTmp+=szType.substring(2,4)+szType.substring(0,2);

		ic = Hex.hex2char(szTmp);

		// The checksum adds every byte after FF55, CRC included, modulo 256, and then a 00
		// terminator follows.
		for (int i = 2; i < ic.length; i++) {
			c = ic[i];
			clen += c;
		}
		clen = clen % 256;

		szType = String.format("%02X", clen);
		szTmp += szType;
		szTmp += "00";
		
		return szTmp;
	}	

	@Override
	public String getCmd(String trcd, TreeNode keys) {
		String cmd="";
		// Maps each request code to a frame and stores in _req._seq the response type that
		// completes it. For example, 303124 sends type 05 and waits for 06. Codes with empty
		// branches return an empty string.
		if(trcd.equals("303130")) {
			cmd=this.getCmd("10","000000",btencode);
			if(_req!=null)
				_req._seq="10";				
		}else if(trcd.equals("303131")) {
			cmd=this.getCmd("10","010000",btencode);
			if(_req!=null)
				_req._seq="10";	
		}else if(trcd.equals("303101")) {
			cmd=this.getCmd("11","000000",btencode);
			if(_req!=null)
				_req._seq="11";
		}else if(trcd.equals("303124")) {
			cmd=this.getCmd("05","0000B0",btencode);
			if(_req!=null)
				_req._seq="06";
		}else if(trcd.equals("303125")) {
			cmd=this.getCmd("05","0000B0",btencode);
			if(_req!=null)
				_req._seq="06";
		}else if(trcd.equals("303126")) {
			cmd=this.getCmd("05","0000B0",btencode);
			if(_req!=null)
				_req._seq="06";
		}else if(trcd.equals("303127")) {
			cmd=this.getCmd("05","0000B0",btencode);
			if(_req!=null)
				_req._seq="06";
		}else if(trcd.equals("303120")) {
			cmd=this.cmdStart("020000");
			if(_req!=null)
				_req._seq="06";
		}else if(trcd.equals("303121")) {
			cmd=this.cmdStart("030000");
			if(_req!=null)
				_req._seq="06";
		}else if(trcd.equals("303122")) {
			cmd=this.cmdStart("070000");
			if(_req!=null)
				_req._seq="06";
		}else if(trcd.equals("303103")) {
		}else if(trcd.equals("303110")) {
			cmd=this.getCmd("01","000000",btencode);
			if(_req!=null)
				_req._seq="02";
				
		}else if(trcd.equals("303111")) {
			cmd=this.getCmd("01","000000",btencode);
			if(_req!=null)
				_req._seq="02";
		}else if(trcd.equals("303115")) {
			cmd=this.getCmd("01","010000",btencode);
			if(_req!=null)
				_req._seq="02";
		}else if(trcd.equals("303116")) {
			cmd=this.getCmd("01","010000",btencode);
			if(_req!=null)
				_req._seq="02";
		}else if(trcd.equals("303132")) {
		}else if(trcd.equals("303133")) {
		}
		if(cmd.isEmpty()) {
			;
		}
		return cmd;
	}
	public void sendUnlock() {
		BluetoothControl.sendCfg(this.cmdUnLock(""));
	}	
	@Override
	public boolean isValid() {
		// Mode 3 is set only by a type-30 reply.
		if(btmode==3) {
			return true;
		}
		return false;
	}
	
	public boolean isConnect() {
		if(btmode!=0)
			return true;
		else
			return false;
	}
	
	public String cmdLock(final String val) {
		String cmd=getCmd("01","000000",btencode);
		return cmd;
	}
	
	public String cmdUnLock(final String val) {
		String cmd=getCmd("01","010000",btencode);
		return cmd;
	}
	
	public String cmdTrunkClose() {
		String cmd=this.getCmd("12","00080000",btencode);
		return cmd;
	}
	
	public String cmdStart(final String val) {
		String dly;
		TreeNode node=UtilsField.curdev();
		if(node!=null) {
			node.get("stopdelay");
			// The delay is printed as two decimal digits. For example, 15 gives data 0115B0, and
			// zero or no device falls back to 30.
			dly=String.format("%02d", node.getInt("stopdelay"));
		}else {
			dly="30";
		}
		if(dly.equals("00"))
			dly="30";
		String cmd=getCmd("05","01"+dly+"B0",btencode);
		return cmd;
	}
	
	@Override
	public String getValid() {
		// The argument is not used, so this returns the same frame as sendUnlock: type 01 with
		// data 010000.
		String cmd=cmdUnLock("01000000");
		return cmd;
	}
}
