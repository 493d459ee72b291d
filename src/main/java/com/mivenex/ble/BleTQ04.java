/*
 * Implements a Bluetooth command channel that sends hex-string frames of the form "2A" + device id
 * + command code + payload + sequence byte + "23" through BluetoothControl, and rebuilds
 * 20-character reply frames from the received text. sendCmd keeps one pending request in _req; the
 * next command reply or status frame answers it, or runThread times it out. The static btmode
 * gates sending, and sendValid and onMessage move it through the validation exchange. Every
 * checkThread call advances a tick counter that paces re-validation, RSSI reads and keep-alive
 * frames. getkey must run first so that _paswd holds the six-character code that validation sends.
 */
package com.mivenex.ble;

import android.os.SystemClock;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleTQ04 extends IBleCmd {
	/**
	 * Frame sequence number, pre-incremented by getCmd and wrapped from 255 back to 0; it is
	 * static, so all instances share one counter.
	 */
	static int     gsSequence;           // 序列号
	/**
	 * Incremented once for each validation attempt made while not yet validated.
	 */
	static int     gsi;           // 认证发送次数
	final String    gsFill = "00000000000000000000000000000000";

	CmdRequest		_req;
	long			_stime;
	long			_thtime;

    /**
     * Received hex text kept across onRecvice calls until getResponse cuts a complete frame off
     * its front.
     */
    String  buf     = "";               // 缓冲区
    /**
     * Zero while no frame header has been found; 20 once a "2A" or "28" header is at the front of
     * buf.
     */
    int     mlen    = 0;                // 预期消息长度
    static  String _paswd = "";

    /**
     * Nonzero makes sendValid send _paswd directly; zero makes it go through sendSetPaswd. getkey
     * sets it to 0xff and a rejected validation clears it.
     */
    static  int _spaswd;
    // MODE
    // 验证流程
    static final int MODE_UNKNOWN	= 0;
    static final int MODE_GET_RAND	= 1;
    static final int MODE_SET_RAND	= 2;
    /**
     * The order matters, because sendValid and runThread test btmode < MODE_VALID.
     */
    static final int MODE_VALID		= 3;
	static String _trcd = "";
	static int _crckey;
	static String _cmd = "";
	public static boolean btencode = true;
	static String btfirm = "";
	static String enbtfirm = "";
	static String btrand = "";
	static String enbtrand = "";
	static String btrandkey = "";

    static int btmode;      // 蓝牙连接模式

    private Lock                _lock    = new ReentrantLock();
    private Timer               _timer;

    /**
     * Tick counter advanced on every runThread call; its remainders by 2, 4 and 6 schedule the
     * periodic work.
     */
    private int     _validseq   = 0;    // 校验次数

    private long _stimer;

    /**
     * Takes the first six digits of the stored key and pads with "1212121212". For example, key
     * "A1B2C3" gives "123", then "1231212121212", then "123121"; a key with no digits gives
     * "121212". It always returns 0.
     */
    public static int getkey() {
        char[] kb = UtilsField.btkey().toCharArray();
        _paswd = "";
        for(int i = 0, j = 0; i < 6 && j < kb.length; j++) {
            if (kb[j] >= '0' && kb[j] <= '9') {
                _paswd += kb[j];
                i++;
            }
        }
        // The padding guarantees at least six characters, so the substring cannot throw.
        _paswd += "1212121212";
        _paswd = _paswd.substring(0, 6);

        _spaswd = 0xff;
        _crckey = 23205;
        return 0;
    }

    @Override
    public void sendFirmInfo(String firm) {
    }

    @Override
    public void sendFirm(String firm) {
    }

    @Override
    public void sendFirmCheck(String unlockcode) {
    }

    @Override
    public void sendFirmUpdate(String unlockcode) {

    }

    // 发送蓝牙指令
    @Override
    public synchronized void	sendCmd(CmdRequest req) {
		checkThread();

		if (btmode==MODE_VALID && BluetoothControl.isConnected()) {
            // _req has to be set before getCmd runs, so that getCmd writes the new sequence number
            // into this request.
            _req = req;
            String buf = getCmd(req._trcd, req._keys);
            _stime = System.currentTimeMillis();
            // runThread reports a timeout once the tick time passes this deadline, 5 s after
            // sending.
            _thtime = _stime + 5000L;
            BluetoothControl.sendCfg(buf);
        }
		else {
            if (req._hb!=null) req._hb.sendEmptyMessage(0);
            _req	= null;
		}
	}

	public String	cmdValid(String code) {
		return getCmd("FF", code, btencode);
	}

	@Override
	public void sendValid() {
		// Only tries while not validated. It also marks the attempt in gsi.
		if(btmode < MODE_VALID && BluetoothControl.isConnected()) {
		    if (_spaswd == 0){
                sendSetPaswd();
            } else {
                BluetoothControl.sendCfg(cmdValid(_paswd));
            }
			gsi++;
		}
		// Called even when nothing is sent. When runThread calls this method, the nested runThread
		// call advances _validseq by one more.
		checkThread();
	}

	String	cmdSetPaswd(String paswd) {
		return getCmd("07", paswd, btencode);
	}

	/**
	 * Validates with the default code and then sends command "07" carrying _paswd. The 300 ms
	 * sleep blocks the calling thread between the two frames.
	 */
	void sendSetPaswd() {
		BluetoothControl.sendCfg(cmdValid("123456"));
		SystemClock.sleep(300);
		BluetoothControl.sendCfg(cmdSetPaswd(_paswd));
	}

	@Override
	public void	setConnect(boolean bConnect){
		// A disconnect resets the mode and cancels the timer. A connect sets MODE_VALID directly,
		// without a validation exchange.
		if (!bConnect){
			btmode	= MODE_UNKNOWN;
			UtilsField.updateBtSt();
			clear();
		}
		else{
			btmode = MODE_VALID;
			checkThread();
			UtilsField.updateBtSt();
		}
	}
    // 接收并处理蓝牙反馈信息
    @Override
    public synchronized boolean onRecvice(String msg) {
        boolean bOk = false;
        if (mlen<=0) {
            buf += msg;             // 数据入缓存

            // 判定数据类型
            while (buf.length() >= 6) {
                if (buf.substring(0, 2).equals("2A")) {
                    mlen = 20;
                    break;
                }
                else if (buf.substring(0, 2).equals("28")) {        // 状态信息
                    mlen = 20;
                    break;
                }
                else {
                    buf = buf.substring(2);
                }
            }
        }
        else {      // 消息未接收完, 继续入缓存
            buf +=msg;
        }

        // 消息处理
        if (mlen>0) {
            // 取字符串
            if (buf.length()>=mlen) {
                if (buf.substring(18, 20).equals("23")) {
                    onMessage();
                    bOk = true;
                }
                else if (buf.substring(18, 20).equals("29")) {
                    onMessage();
                    bOk = true;
				}
                else {
                    buf = buf.substring(2);
                    bOk = false;
                }

            }
            else bOk = false;
        }
		else bOk = false;

        return bOk;
    }

	/**
	 * Starts from a copy of the current device's "lloc" node and sets every window to "0". It then
	 * maps bits of the first status byte: bit 0 sets acc and eng, and bits 1 to 4 are doors, where
	 * a clear bit means open ("1") and also sets dorst. Bit 5 is the lock and bit 6 the trunk. For
	 * example, 0x3F gives acc "1", all doors "0", lockst "0" and trunk "1".
	 */
	public void parserStatus(BtMsg bmsg) {
        TreeNode rec = UtilsField.curdev();
        TreeNode infc = new TreeNode();
        char[] cdat = Hex.hex2char(bmsg.msg);
        if (rec!=null && bmsg.msg.length() >= 4) {
            infc.copy(rec.node("lloc"));

            infc.set("wnd_lf", "0");
            infc.set("wnd_lb", "0");
            infc.set("wnd_rf", "0");
            infc.set("wnd_rb", "0");

            if ((cdat[0]&0x01) > 0) {       // 电源
                infc.set("acc", "1");
                infc.set("eng", "1");       // cdat[0]&0x01
            } else {
                infc.set("acc", "0");
                infc.set("eng", "0");       // cdat[0]&0x01
            }

            infc.set("dorst", "0");
            if ((cdat[0]&0x02) > 0) {      // 左前门
                infc.set("dor_lf", "0");
            } else {
                infc.set("dor_lf", "1");
                infc.set("dorst", "1");
            }

            if ((cdat[0]&0x04) > 0) {      // 左后门
                infc.set("dor_lb", "0");
            } else {
                infc.set("dor_lb", "1");
                infc.set("dorst", "1");
            }

            if ((cdat[0]&0x08) > 0) {      // 右前门
                infc.set("dor_rf", "0");
            } else {
                infc.set("dor_rf", "1");
                infc.set("dorst", "1");
            }

            if ((cdat[0]&0x10) > 0) {      // 右后门
                infc.set("dor_rb", "0");
            } else {
                infc.set("dor_rb", "1");
                infc.set("dorst", "1");
            }
            if ((cdat[0]&0x20) > 0) {       // 车锁
                infc.set("lockst", "0");
                infc.set("vcl_ant", "0");
            } else {
                infc.set("lockst", "1");
                infc.set("vcl_ant", "1");
            }
            if ((cdat[0]&0x40) > 0) {       // 后备箱
                infc.set("trunk", "0");
            } else {
                infc.set("trunk", "1");
            }

            SendTcpStatus.onStatusBt(infc);
        }
	}
    // 读取处理蓝牙反馈信息
    public void onMessage() {
        BtMsg bmsg = new BtMsg();
        TreeNode rspd = new TreeNode();
        if (getResponse(bmsg) && bmsg.trcd!=null && bmsg.type!=null){
            if (bmsg.trcd.equals("FF")) {
                if (bmsg.msg.equals("01")) {    // 认证
                    btmode	= MODE_VALID;
                    UtilsField.setBtOnline(UtilsField.tid(), true);
                }
				else if (_spaswd != 0) {      		// 认证码不正确, 重新发送设置密码指令; 默认密码也被拒绝时不再重设
                    _spaswd = 0;
					sendValid();
				}
            }
            else if (bmsg.trcd.equals("07")) {    // 设置密码
            }
            else if (bmsg.type.equals("2A")) {
            	if (_req!=null) {	// 正常回复
					try{
						UtilsField.setRetCode(rspd, "000000");						
						CmdHelper.sendMessage(_req._slot, 0, rspd);
						_req = null;
					}
					catch(NullPointerException ex) {}
            		UtilsDialog.hideWaiting();
				}
            }
            else if (bmsg.type.equals("RS")){
				parserStatus(bmsg);
				if (_req!=null) {	// 状态信息回复
					try{
						UtilsField.setRetCode(rspd, "000000");
						CmdHelper.sendMessage(_req._slot, 0, rspd);
						_req = null;
					}catch (NullPointerException ex){
					}
					UtilsDialog.hideWaiting();
				}
            }
        }
    }

    // 取出蓝牙指令信息
    @Override
    public boolean getResponse(BtMsg bmsg) {
        boolean bOk;
        if (buf.length() >= mlen) {
            String tmsg = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            bOk = parseMsg(tmsg, bmsg);
        }
		else bOk = false;
        return bOk;
    }

    /**
     * For "2A" frames, characters 12 to 14 are the command code, 14 to 16 the one-byte result and
     * 16 to 18 the sequence number. For "28" frames, characters 12 to 18 are three status bytes,
     * tagged "RS".
     */
    public boolean parseMsg(String msg, BtMsg bmsg) {
        boolean ok = false;
        if (msg.length() == 20) {
            if (chkRsp(msg)) {
				if (msg.substring(0, 2).equals("2A")) {
                    bmsg.trcd = msg.substring(12, 14);
                    bmsg.trsq = msg.substring(16, 18);
                    bmsg.msg = msg.substring(14, 16);
					bmsg.type = "2A";			// 模式
                    if (bmsg.msg == null) bmsg.msg = "";
                }
                else if (msg.substring(0, 2).equals("28")) {		// 状态信息
					bmsg.msg = msg.substring(12, 18);
					bmsg.type = "RS";
					bmsg.trcd = "RS";
					if (bmsg.msg == null) bmsg.msg = "";
                }
                ok = true;
            }
			else Log.e("lzhBLECY002", "invalid response:" + msg);
        }
        return ok;
    }

    /**
     * Always returns true, so every 20-character frame is parsed.
     */
    public boolean chkRsp(String msg) {
        boolean ok = true;
        return ok;
    }

    @Override
    public void clear(){
        _lock.lock();
        // clear timer
        if (_timer!=null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    @Override
    public synchronized void checkThread() {
        runThread();
    }

    /**
     * Every 4th tick re-sends validation while not validated, every 2nd tick reads RSSI, and every
     * 6th tick sends command "00" as a keep-alive. A pending request past its 5 s deadline gets
     * handler message 0, or "EC0174" if it has no handler. If it is not past the deadline but
     * _stimer exceeds _expire - 3, it gets "EC0177".
     */
    public void runThread() {
        _validseq++;
        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected()){
            if (btmode < MODE_VALID && (_validseq % 4) == 0) {
                sendValid();
            }
            if((_validseq % 2)==0) {    // 读取 RSSI
                BluetoothControl.onReadRemoteRssi();
            }
            if(_validseq % 6 == 0) {    // 定时发送 00 指令
                BluetoothControl.sendCfg(getCmd("00", "00", btencode));
            }
        }

		try {
			if (_req!=null)	{	// 检查是否超时
				if (_stimer>_thtime) {	// 写入蓝牙超时, 无反馈
					if (_req._hb!=null) _req._hb.sendEmptyMessage(0);
					else UtilsMsg.response(_req._slot, _req._mode, "EC0174");
					_req = null;
				}
				else if(_stimer>_req._expire-3) {	// 快要超时, 直接返回
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
			}
		}catch(Exception ex){
			UtilsDialog.hideWaiting();
		}
    }

	/**
	 * For example, cmd "03" with msg "05" at sequence 7 gives "2A" + tid + "030507" + "23". The
	 * first frame after the class loads uses sequence 1.
	 */
	public String getCmd(String cmd, String msg, boolean encode) {
		int iLen = msg.length()/2;

		if (++gsSequence > 255) gsSequence = 0;

		if (_req!=null) _req._seq = String.format("%02X", gsSequence);

		return String.format("2A%s%s%s%02X23", UtilsField.tid(), cmd, msg, gsSequence);
	}

    /**
     * Command "03" with payload "05"; unlock uses payload "04".
     */
    public String	cmdLock(String passwd) {
        return getCmd("03", "05", btencode);
    }
    public String	cmdUnLock(String passwd) {
        return getCmd("03", "04", btencode);
    }

	@Override
	public boolean isValid() {
		return btmode == MODE_VALID;
	}
	
	public boolean isConnect() {
		// True in any mode other than MODE_UNKNOWN, which only setConnect(false) sets.
		return btmode !=MODE_UNKNOWN;
		}

    @Override
    public String getValid() {
        return cmdUnLock("4");    //解锁
    }

	@Override
	public String getCmd(String cmd, TreeNode nd_rqt) {
		String msg = "";
        if (cmd.equals("303130")) msg = getCmd("05", "00", btencode);                  // 查寻状态
        else if (cmd.equals("303131")) msg = getCmd("05", "00", btencode);  // 查寻状态

        else if (cmd.equals("303101")) msg = getCmd("06", "00", btencode);     // 故障报警

        else if (cmd.equals("303124")) msg = getCmd("04", "00", btencode);     // 升窗
        else if (cmd.equals("303125")) msg = getCmd("04", "00", btencode);     // 降窗
        else if (cmd.equals("303126")) msg = getCmd("04", "00", btencode);     // 升天窗
        else if (cmd.equals("303127")) msg = getCmd("04", "00", btencode);     // 降天窗

        else if (cmd.equals("303120")) msg = getCmd("03", "00", btencode);     // 锁车
        else if (cmd.equals("303121")) msg = getCmd("03", "00", btencode);     // 解锁
        else if (cmd.equals("303122")) msg = getCmd("03", "00", btencode);     // 开后备箱

        else if (cmd.equals("303110")) msg = getCmd("02", "00", btencode);    // 关窗
        else if (cmd.equals("303111")) msg = getCmd("02", "00", btencode);    // 开窗

        else if (cmd.equals("303115")) msg = getCmd("01", "00", btencode);    // 关后备箱
        else if (cmd.equals("303116")) msg = getCmd("01", "00", btencode);    // 开后备箱

        else if (cmd.equals("303145")) msg = getCmd("03", "00", btencode); // 点火
        else if (cmd.equals("303146")) msg = getCmd("04", "00", btencode); // 熄火
        else if (cmd.equals("303147")) msg = getCmd("01", "00", btencode); // ACC ON
        else if (cmd.equals("303148")) msg = getCmd("02", "00", btencode); // ACC OFF

		if (msg.isEmpty()) msg = "";
		else msg += "";
		return msg;
	}

	/**
	 * These stubs do nothing and report 0.
	 */
	@Override public int bleLock() {return 0;}

	@Override public int bleUnLock() {return 0;}

	@Override public int bleShake() {return 0;}

	@Override public void initFrimUpdate(OnBleMsg msg, int size) {return;}

}
