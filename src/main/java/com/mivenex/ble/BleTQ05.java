/*
 * Runs a Bluetooth command link to a device using hex-text frames. Outgoing frames start with
 * "2A", carry the terminal id, a transaction code, a payload and a one-byte sequence, and end with
 * "23"; they are sent through BluetoothControl. Incoming text is gathered into 20-character frames
 * and passed through getResponse and parseMsg to onMessage. A connection first sends a password
 * check (code "FF"), and sendCmd only sends requests once a reply of "01" sets btmode to
 * MODE_VALID. One pending request is held in _req until a reply or a runThread timeout completes
 * and clears it. The mode, password and sequence fields are static, so every instance shares them.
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

public class BleTQ05 extends IBleCmd
{
	final String gsFill = "00000000000000000000000000000000";
	/**
	 * gsSequence is the frame sequence shared by all instances, which getCmd wraps from 255 back
	 * to 0; gsi counts validation sends made by sendValid.
	 */
	static int gsSequence, gsi;
    CmdRequest _req;
	/**
	 * buf holds received hex text not yet consumed; mlen is the expected frame length in
	 * characters once a start byte is found, and 0 while still searching.
	 */
	String buf = "";
	int mlen = 0;
	private Lock _lock = new ReentrantLock();
	/**
	 * _stime is when the last request went out; _thtime, set 5000 ms later, is the reply deadline
	 * that runThread checks.
	 */
	long _stime, _thtime;
	private Timer _timer;
	private long _stimer;
    static final int MODE_UNKNOWN = 0, MODE_GET_RAND = 1, MODE_SET_RAND = 2, MODE_VALID = 3;
    /**
     * _spaswd nonzero means sendValid tries the stored password directly; zero makes it set the
     * password first through sendSetPaswd.
     */
    static int btmode, _spaswd, _crckey;
    static String _paswd = "";
    static String _cmd = "";
    static String _trcd = "";
    static String btfirm = "";
    static String btrand = "";
    static String enbtfirm = "";
    static String enbtrand = "";
    static String btrandkey = "";
    public static boolean btencode = true;

    public BleTQ05()
    {
    		
    }
    
    ////////////////
    ////////////////	CRC-16 (CCITT, 多项式0x1021)
    public int do_crc_16(char []data, int num)
    {
        // num seeds the register. Each char's low 8 bits are moved to the top of value, and for
        // each of the 8 bits, if bit 15 of reg and value differ (their xor is negative as a
        // short), the shifted reg is xored with 0x1021. Example: data {0x80}, num 0: the first bit
        // differs, giving reg 0x1021.
        int reg = num;
        for( int n = 0; n < data.length; n++)
        {
            char c = data[n];
            short value = (short)((c<<8)&0xffff);
            for( int i = 0; i < 8; i++)
            {
                if(  ((short)reg ^ value)<0 )
                {
                    reg = ((reg << 1) ^ (0x1021));
                }
                else
                {
                    reg = reg << 1;
                }
                reg = reg & 0xffff;
                value = (short)((value << 1)&0xffff);
            }
        }
        return reg&0xffff;
    }
    
    public static int getkey()
    {
    	// Takes the first six decimal digits of the key, pads with "1212121212" and keeps six
    	// characters. Example: "A1B23" gives "123", which pads to "123121"; a key with no digits
    	// gives "121212".
    	String k = UtilsField.btkey();
    	char ds[] = k.toCharArray();
    	int i = 0;
    	int n = 0;
    	_paswd = "";
    	while (i < 6 && n < ds.length)
    	{
    		if (ds[n] >= '0' && ds[n] <= '9')
    		{
    			_paswd = _paswd + ds[n];
            	i++;
    		}
        	n++;
    	}
    	_paswd = _paswd + "1212121212";
    	_paswd = _paswd.substring(0, 6);
    	// A nonzero value makes the first check use the stored password.
    	_spaswd = 0xFF;
    	_crckey = 0x5aa5;
    	return 0;
    }
    
    /////////////////////////////////////////////////
    //////////////	协议实现
	/**发送命令，未校验或未连接时直接通知请求方*/
    public synchronized void sendCmd(CmdRequest req)
    {
    	// Runs one timeout and heartbeat pass before sending.
    	checkThread();
    	// When not validated or not connected, the requester is told at once through its handler
    	// with message 0, and no request stays pending.
    	if (btmode != 3 || BluetoothControl.isConnected() == false)
    	{
    		if (req._hb != null)
    			req._hb.sendEmptyMessage(0);
    		_req = null;
    		return;
    	}
    	_req = req;
		String str = getCmd(req._trcd, req._keys);
        _stime = System.currentTimeMillis();
        // The reply must arrive within 5 seconds, or runThread reports EC0174.
        _thtime = _stime + 5000;
        BluetoothControl.sendCfg(str);
    }
    
    public String cmdValid(String paswd)
    {
    	return getCmd("FF", paswd, btencode);
    }
    
	/**发送校验指令*/
    public void sendValid()
    {
    	// Only sends while not yet validated and still connected.
    	if (btmode < MODE_VALID && BluetoothControl.isConnected())
    	{
    		if (_spaswd == 0)
    			sendSetPaswd();
    		else
    			BluetoothControl.sendCfg(cmdValid(_paswd));
    		gsi++;
    	}
    	checkThread();
    }

    String cmdSetPaswd(String paswd)
    {
    	return getCmd("07", paswd, btencode);
    }
    void sendSetPaswd()
    {
		// Checks with the default "123456" first, waits 300 ms on the calling thread, then sends
		// code "07" with the stored password.
		BluetoothControl.sendCfg(cmdValid("123456"));
		SystemClock.sleep(300);
		BluetoothControl.sendCfg(cmdSetPaswd(_paswd));
    }
    
    /**蓝牙连接断开通讯*/
    public void setConnect(boolean flag)
    {
    	if (flag == false)
    	{
        	// On disconnect the mode falls back to unknown and the timer is cancelled under the
        	// lock.
        	btmode = MODE_UNKNOWN;
        	UtilsField.updateBtSt();
    		clear();
    	}
    	else
    	{
        	// On connect the password is reloaded before the first check, so sendValid uses the
        	// current key.
        	btmode = MODE_GET_RAND;
        	getkey();
        	checkThread();
        	sendValid();
        	UtilsField.updateBtSt();
    	}
    }
    
    /**蓝牙通讯接收, 接收数据中包含结构定义的有效数据*/
    public synchronized boolean onRecvice(String val)
    {
    	// While no frame is open, one byte (two hex chars) is dropped at a time until the buffer
    	// starts with "2A" or "28"; at least 6 chars are needed before checking.
    	if (mlen <= 0)
    	{
    		buf += val;
    		while (buf.length() >= 6)
    		{
    			if (buf.substring(0, 2).equals("2A"))
    			{
    				mlen = 20;
    				break;
    			}
    			else if (buf.substring(0, 2).equals("28"))
    			{
    				mlen = 20;
    				break;
    			}
    			else
    				buf = buf.substring(2);
    		}
    	}
    	else
    		buf += val;

    	// With 20 chars (10 bytes) available, the last byte must be "23" or "29" for the frame to
    	// be handled; otherwise one leading byte is dropped.
    	if (mlen > 0)
    	{
    		if (buf.length() >= mlen)
    		{
    			if (buf.substring(18, 20).equals("23"))
    			{
    				onMessage();
    				return true;
    			}
    			else if (buf.substring(18, 20).equals("29"))
    			{
    				onMessage();
    				return true;
    			}
    			else
    				buf = buf.substring(2);
    		}
    	}
        return false;
    }
    
	public void parserStatus(BtMsg msg)
	{
		TreeNode curdev = UtilsField.curdev();
		TreeNode status = new TreeNode();
		char []chars = Hex.hex2char(msg.msg);
		// Needs at least 4 hex chars; with no current device nothing is reported.
		if (curdev == null || msg.msg.length() < 4)
			return;
		
		// Starts from a copy of the device's "lloc" node, so fields not set below keep their last
		// values.
		status.copy(curdev.node("lloc"));
		status.set("wnd_lf", "0");
		status.set("wnd_lb", "0");
		status.set("wnd_rf", "0");
		status.set("wnd_rb", "0");
		
        if ((chars[0]&0x1)>0)
        {
        	status.set("acc", "1");
        	status.set("eng", "1");
        }
        else
        {
        	status.set("acc", "0");
        	status.set("eng", "0");
        }

        // A set door bit means closed ("0"); any clear door bit marks that door "1" and sets dorst
        // to "1". Example: first byte 0x7F gives acc 1, all doors closed, dorst 0, lockst 0, trunk
        // 0; 0x01 gives acc 1 with every door, dorst, lock and trunk at "1".
        status.set("dorst", "0");
        if ((chars[0]&0x2)>0)
        	status.set("dor_lf", "0");
        else
        {
        	status.set("dor_lf", "1");
        	status.set("dorst", "1");
        }
        if ((chars[0]&0x4)>0)
        	status.set("dor_lb", "0");
        else
        {
        	status.set("dor_lb", "1");
        	status.set("dorst", "1");
        }
        if ((chars[0]&0x8)>0)
        	status.set("dor_rf", "0");
        else
        {
        	status.set("dor_rf", "1");
        	status.set("dorst", "1");
        }
        if ((chars[0]&0x10)>0)
        	status.set("dor_rb", "0");
        else
        {
        	status.set("dor_rb", "1");
        	status.set("dorst", "1");
        }

        boolean b = (chars[0]&0x20)>0;
        if (b)
        {
        	status.set("lockst", "0");
        	status.set("vcl_ant", "0");
        }
        else
        {
        	status.set("lockst", "1");
        	status.set("vcl_ant", "1");
        }
        if ((chars[0]&0x40)>0)
        	status.set("trunk", "0");
        else
        	status.set("trunk", "1");
		SendTcpStatus.onStatusBt(status);
	}
    
    /**接收蓝牙消息*/
    public void onMessage()
    {
    	BtMsg msg = new BtMsg();
        TreeNode ele = new TreeNode();
        // getResponse removes one frame from buf before it is parsed.
        if (getResponse(msg))
        {
        	if (msg.trcd == null || msg.type == null)
        		return;
        	if (msg.trcd.equals("FF"))
        	{
        		if (msg.msg.equals("01"))
        		{
        			btmode = MODE_VALID;
        			UtilsField.setBtOnline(UtilsField.tid(), true);
        		}
        		else if (_spaswd != 0)	// 默认密码也被拒绝时不再重设
        		{
        			// Clearing _spaswd makes the next sendValid take the set-password route.
        			_spaswd = 0;
        			sendValid();
        		}
        	}
        	else if (msg.trcd.equals("07"))
        	{
        		// 设置密码的应答不做处理
        	}
        	else if (msg.type.equals("2A"))
        	{
            	// Any other "2A" reply completes the pending request with return code "000000"
            	// through its slot.
            	if (_req != null)
            	{
            		try
            		{
            			UtilsField.setRetCode(ele, "000000");
            			CmdHelper.sendMessage(_req._slot, 0, ele);
            			_req = null;
            		}
            		catch(NullPointerException ex)
            		{
            		}
                    UtilsDialog.hideWaiting();
            	}
        	}
        	else if (msg.type.equals("RS"))
        	{
        		// Status frames are always applied, and they also complete a pending request.
        		parserStatus(msg);
            	if (_req != null)
            	{
            		try
            		{
            			UtilsField.setRetCode(ele, "000000");
            			CmdHelper.sendMessage(_req._slot, 0, ele);
            			_req = null;
            		}
            		catch(NullPointerException ex)
            		{
            		}
                    UtilsDialog.hideWaiting();
            	}
        	}
        }
    }
    
    /**分析返回的结果数据*/
    public boolean getResponse(BtMsg msg)
    {
    	// Cuts one frame off the buffer and resets mlen, so onRecvice searches for the next start
    	// byte.
    	if (buf.length() >= mlen)
    	{
    		String val = buf.substring(0, mlen);
    		buf = buf.substring(mlen);
    		mlen = 0;
    		return parseMsg(val, msg);
    	}
    	return false;
    }
    
    /**检查处理格式是否符合协议定义，应判断是否为命令或返回值*/
    public boolean parseMsg(String val, BtMsg msg)
    {
    	if (val.length() != 20)
    		return false;
    	if (chkRsp(val))
    	{
    		if (val.substring(0, 2).equals("2A"))
    		{
    			// In a "2A" reply, chars 12-13 hold the transaction code, 14-15 the result and
    			// 16-17 the sequence.
    			msg.trcd = val.substring(12, 14);
    			msg.trsq = val.substring(16, 18);
    			msg.msg = val.substring(14, 16);
    			msg.type = "2A";
    			if (msg.msg == null)
    				msg.msg = "";
    		}
    		else if (val.substring(0, 2).equals("28"))
    		{
    			// In a "28" frame, chars 12-17 hold three status bytes; their first byte is what
    			// parserStatus decodes.
    			msg.msg = val.substring(12, 18);
    			msg.type = "RS";
    			msg.trcd = "RS";
    			if (msg.msg == null)
    				msg.msg = "";
    		}
            return true;
    	}
        Log.e("lzhBLECY002", "invalid response:" + val);
    	return false;
    }
    
    /**检查处理格式是否符合协议定义，当前不做校验*/
    public boolean chkRsp(String val)
    {
    	return true;
    }
    
    public void clear()
    {
    	// The cancel and the reset happen together under _lock.
    	_lock.lock();
    	if (_timer != null)
    	{
    		_timer.cancel();
    		_timer = null;
    	}
    	_lock.unlock();
    }
    
    /**线程检查通讯状态和结果匹配查询*/
    private int _validseq = 0;
    public synchronized void checkThread()
    {
    	runThread();
    }
    /**线程处理函数*/
    public void runThread()
    {
    	// Each call advances _validseq. Every 4th call re-sends the check while not validated,
    	// every 2nd reads RSSI, and every 6th sends heartbeat code "00"; call 12 does all three.
    	_validseq++;
    	_stimer = System.currentTimeMillis();

    	if (BluetoothControl.isConnected())
    	{
    		if (btmode < MODE_VALID)
    		{
    			if (_validseq%4 == 0)
    				sendValid();
    		}
    		if (_validseq%2 == 0)
    			BluetoothControl.onReadRemoteRssi();
    		if (_validseq%6 == 0)
    		{
    			BluetoothControl.sendCfg(getCmd("00", "00", btencode));
    		}
    	}
        try
        {
        	if (_req != null)
        	{
        		// Past the 5-second deadline, the handler is notified if present, otherwise EC0174
        		// is returned.
        		if (_stimer  > _thtime)
        		{
                	if (_req._hb != null)
                		_req._hb.sendEmptyMessage(0);
                	else
                		UtilsMsg.response(_req._slot, _req._mode, "EC0174");
        			_req = null;
        		}
        		else if (_stimer > _req._expire - 3)
        		{
                    UtilsDialog.hideWaiting();
                	UtilsMsg.response(_req._slot, _req._mode, "EC0177");
        			_req = null;
        		}
        	}
        }
        catch (Exception e)
        {
            UtilsDialog.hideWaiting();
        }
    }

    /**生成蓝牙协议要求的数据串
     * @param trcd：交易编码；keys：命令字符串
     * */
    public String getCmd(String trcd, String keys, boolean crc)
    {
    	int len = keys.length()/2;
    	String msg;

    	// The sequence rises before use, so values run 1 to 255 and then 0.
    	gsSequence++;
    	if (gsSequence > 255)
    		gsSequence = 0;
    	if (_req != null)
    		_req._seq = String.format("%02X", gsSequence);
    	// Example: trcd "01", keys "00" and sequence 5 give "2A" + tid + "01" + "00" + "05" +
    	// "23".
    	msg = String.format("2A%s%s%s%02X23", UtilsField.tid(), trcd, keys, gsSequence);
    	return msg;
    }

    /**关锁命令*/
    public String cmdLock(String keys)
    {
    	return getCmd("02", "00", btencode);
    }
    /**开锁命令*/
    public String cmdUnLock(String keys)
    {
    	return getCmd("01", "00", btencode);
    }

	/**判断蓝牙连接状态，进行校验即认为是有效链接*/
    public boolean isValid()
    {
    	if (btmode == MODE_VALID)
    		return true;
    	return false;
    }

    /**判断蓝牙通讯状态，连接即认为是有效信道*/
    public boolean isConnect()
    {
    	// Any mode but unknown counts, including before the password check passes.
    	if (btmode != MODE_UNKNOWN)
    		return true;
    	return false;
    }

	/**不支持固件升级，空实现*/
	public void initFrimUpdate(OnBleMsg handler, int level)
	{
	}

    /**获取蓝牙校验字符串*/
    public String getValid()
    {
    	// Returns the unlock frame; the argument is not used by cmdUnLock.
    	return cmdUnLock("4");
    }

    /**获取蓝牙命令专用字符串，按业务码映射到设备指令，未识别的返回空串*/
    public String getCmd(String val, TreeNode msg)
    {
    	// Codes map to device codes: 303130/303131 to 05, 303101 to 06, 303124-303127 and 303146
    	// to 04, 303120-303122 and 303145 to 03, 303110/303111 and 303148 to 02, and 303115/303116
    	// and 303147 to 01. Every frame built here takes a sequence number.
    	String cmd = "";
    	
    	if (val.equals("303130"))
    	{
    		cmd = getCmd("05", "00", btencode);
    	}
    	else if (val.equals("303131"))
    	{
    		cmd = getCmd("05", "00", btencode);
    	}
    	else if (val.equals("303101"))
    	{
    		cmd = getCmd("06", "00", btencode);
    	}
    	else if (val.equals("303124"))
    	{
    		cmd = getCmd("04", "00", btencode);
    	}
    	else if (val.equals("303125"))
    		cmd = getCmd("04", "00", btencode);
    	else if (val.equals("303126"))
    		cmd = getCmd("04", "00", btencode);
    	else if (val.equals("303127"))
    		cmd = getCmd("04", "00", btencode);
    	
    	else if (val.equals("303120"))
    		cmd = getCmd("03", "00", btencode);
    	else if (val.equals("303121"))
    	{
    		cmd = getCmd("03", "00", btencode);
    	}
    	else if (val.equals("303122"))
    		cmd = getCmd("03", "00", btencode);
    	else if (val.equals("303103"))
    		cmd = "";

    	else if (val.equals("303110"))
	   		cmd = getCmd("02", "00", btencode);
    	else if (val.equals("303111"))
	   		cmd = getCmd("02", "00", btencode);
    	else if (val.equals("303115"))
	   		cmd = getCmd("01", "00", btencode);
    	else if (val.equals("303116"))
	   		cmd = getCmd("01", "00", btencode);

    	else if (val.equals("303145"))
 	   		cmd = getCmd("03", "00", btencode);
    	else if (val.equals("303146"))
 	   		cmd = getCmd("04", "00", btencode);
    	else if (val.equals("303147"))
 	   		cmd = getCmd("01", "00", btencode);
    	else if (val.equals("303148"))
 	   		cmd = getCmd("02", "00", btencode);
    	
        else if (val.equals("303132"))
            cmd = "";
        else if (val.equals("303133"))
            cmd = "";
    	return cmd;
    }

    
    /**
     * These return 0 without doing anything.
     */
    public int bleShake()
    {
    	return 0;
    }
    
    public int bleLock()
    {
    	return 0;
    }
    
	public int bleUnLock()
	{
		return 0;
	}

	/**不支持固件升级，空实现*/
	public void sendFirm(String val)
	{
	}
	/**不支持固件升级，空实现*/
	public void sendFirmCheck(String val)
	{
	}
	/**不支持固件升级，空实现*/
	public void sendFirmInfo(String val)
	{
	}
	/**不支持固件升级，空实现*/
	public void sendFirmUpdate(String val)
	{
	}
}
