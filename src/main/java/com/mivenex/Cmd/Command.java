/*
 * Routes outgoing device commands to a transport: TCP, background TCP, TCP status, Bluetooth LE,
 * SMS or HTTP. send is the general entry point. It checks login, offline BLE state, reset state
 * and device binding, then dispatches through intsend, either at once or after a throttle delay.
 * Most senders are static fields that getTcp and its siblings replace with a new instance on each
 * call. Shared static fields keep the last transaction code, send times and last-command time used
 * for throttling.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

public class Command {
	public final static int MODE_UNKNOWN = 0;
	public final static int MODE_SILENT = 1;
	public final static int MODE_TOAST = 2;

	/**
	 * setCtrlMode and getCmd treat any value other than CTRL_BT or CTRL_SMS, including CTRL_WWW,
	 * as TCP.
	 */
	public final static int CTRL_TCP 	= 0;
	public final static int CTRL_BT 	= 1;
	public final static int CTRL_SMS 	= 2;	
	public final static int CTRL_WWW 	= 3;
	
	public final static int CMD_UNKNOWN = 0;
	public final static int CMD_LOCK = 1;
	public final static int CMD_UNLOCK = 2;
	public final static int CMD_TRUNK = 3;
	public final static int CMD_PAINC = 4;
	public final static int CMD_START = 5;
	public final static int CMD_STOP = 6;
	public final static int CMD_CAMERA = 7;
	public final static int CMD_SIGN1 = 8;
	public final static int CMD_SIGN2 = 9;
	
	public final static int TIME_OUT = 10;
	public final static  int CTRL_DELAY = 1200;
	public final static  int CTRL_DELAY_FIND = 5000;
	
	static CmdBuilder _build;
	static ICommand _cmd;
	static ICommand _tcp;
	static ICommand _tcpbg;
	static ICommand _bt;
	static ICommand _sms;
	static ICommand _tcpst;
	static ICommand _https;
	static int _mode;
	public static String _trcd = "";
	public static String _lstrcd = "";
	public static long _sttime = 0;
	public static long _lstime = 0;
	static long mLastCmd = 0;
	/**
	 * Set once the login prompt has been shown, so repeated failed commands do not reopen it; the
	 * next successful login check clears it.
	 */
	public static boolean _showlogin = false;
			
	/**
	 * Returns true when UtilsField.login() is positive. Otherwise, on the first failure only, it
	 * hides the waiting dialog, frees the slot and asks the top activity to show login. Later
	 * failures just return false.
	 */
	public static boolean checkLogin (int slot) {
		boolean bOk = false;
		
		if (UtilsField.login() > 0) {
			bOk = true;
			_showlogin = false;
		} else {
			if (!_showlogin) {
				_showlogin = true;
				UtilsDialog.hideWaiting();
				CmdHelper.delSlot(slot);
				ConfigActivity.topActivity().checkLogin(true);
			}
		}
		return bOk;
	}
	
	/**
	 * Returns the wait needed to space commands 1200 apart on the Utils.currentTimeSecond clock.
	 * For example, a call 300 after the last one gets 900, and one 1500 after gets 0. It records
	 * now even when it returns a wait, so the next call measures from this call.
	 */
	public static long getDelay(final String trcd) {
		long t = 0;
		
		long now = Utils.currentTimeSecond();
		long l = now - mLastCmd;
		if (l < 1200)
			t = 1200 - l;
		
		mLastCmd = now;
		return t;
	}
	
	/**
	 * Blocks the caller instead of returning a wait: when less than 1200 has passed, it sleeps
	 * 5000 minus the elapsed time, then records now and returns true.
	 */
	public static boolean checkDelay() {
		long now = Utils.currentTimeSecond();
		long l = now - mLastCmd;
		if (l < 1200)
			SystemClock.sleep(5000 - l);
		
		mLastCmd = now;
		return true;
	}
	
	/**
	 * Rebuilds the sender for the current mode before each send, records trcd as the current code,
	 * and shows the command loading text.
	 */
	public static void intsend(final String trcd,  
			final TreeNode tp, 
			final TreeNode keys,
			final int mode,
			final int slot) {
		getCmd();
		_trcd = trcd;
		ControllerHelper.addLoadingText("lang.tips.command");
		_cmd.send(trcd, tp, keys, mode, slot);
	}
	
	//发送按键
	public static void send(final String trcd,  
			final TreeNode tp, 
			final TreeNode keys,
			final int mode,
			final int slot) {
		
		if (!checkLogin(slot))
			return;
		
		//离线模式下未连接BLE,尝试搜索
		if (UtilsField.btOffline() && (!BLESend.isValid())) {
			UtilsDialog.hideWaiting();
			// With BLE invalid but Bluetooth connected, this reports EC0173; with no connection,
			// it starts an offline BLE scan instead.
			if (BluetoothControl.isConnected())
				UtilsMsg.response(slot, 1, "EC0173");
			else
				SendAction.bleOflScan();
			return;
		} 
			
		//设备是复位状态
		if (UtilsVar.getResetPaswd() > 0) {
			UtilsMsg.response(slot, 1, "EC0130");
			return;
		}
		
		if ((trcd == null) || trcd.isEmpty()) {
			UtilsDialog.hideWaiting();
			return;
		}

		// Codes of six or more characters that begin with 303 cancel media playback first; the
		// same test gates the binding check and status thread below.
		if (trcd.length() >= 6 && trcd.substring(0, 3).equals("303"))	
			MediaUtil.onCalcel();		
		
		//在线模式下未绑定设备时,先重新初始化,仍无设备则提示绑定
		if (!UtilsField.btOffline()) {
			ConnTcpStatus.checkConn();
			// Only a 303 command with no device id reinitialises the app; if the id is still
			// empty, the user is sent to bind a device.
			if (UtilsField.tid().isEmpty() && trcd.length() >= 6 && trcd.substring(0, 3).equals("303")) {
				UtilsApp.init();
				if (UtilsField.tid().isEmpty()) {
					UtilsDialog.hideWaiting();
					SendAction.bindDevice();
					return;
				}
			}
		}
		
		// A cmddelay of zero or less sends at once. A positive value spaces sends through getDelay
		// and posts them on the main looper.
		int n = UtilsApp.gsAppCfg().getInt("application.system.cmddelay");
		if (n <= 0) {
			if (trcd.length() >= 6 && trcd.substring(0, 3).equals("303")) {				
				_trcd = trcd;
				ConnTcpStatus.checkThread();
				// _sttime is kept in seconds, while _lstime below is in milliseconds.
				if (trcd.equals("303120"))	
					_sttime = System.currentTimeMillis() / 1000;				
			}
			_lstime = System.currentTimeMillis();
			intsend(trcd, tp, keys, mode, slot);
		} else {
			long lt = getDelay(trcd);
		    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
	             @Override
	             public void run() {
	            	 	intsend(trcd, tp, keys, mode, slot);
	             }
		    }, lt);
		}
	}
	
	//使用http方式发送命令
	public static void sendHttp(final String trcd,  
			final TreeNode tp, 
			final TreeNode keys,
			final int mode,
			final int slot) {	
		if (trcd.length() >= 6 && trcd.substring(0, 3).equals("303"))	
			MediaUtil.onCalcel();		
	
		getHttps();
		_trcd = trcd;
		ControllerHelper.addLoadingText("lang.tips.command");
		if (_https == null)
			UtilsMsg.response(slot, mode, "EC0110");
		else
			_https.send(trcd, tp, keys, mode, slot);
	}
	
	//使用蓝牙方式发送命令
	public static void sendBt(final String trcd,  
			final TreeNode tp, 
			final TreeNode keys,
			final int mode,
			final int slot) {
		if (!checkLogin(slot))
			return;
		
		if (!UtilsField.btOffline() && UtilsField.tid().isEmpty()) {
			UtilsDialog.hideWaiting();
			SendAction.bindDevice();
			return;
		}

		if (trcd.length() >= 6 && trcd.substring(0, 3).equals("303"))	
			MediaUtil.onCalcel();
	
		getBt();
		if (_bt == null)
			UtilsMsg.response(slot, mode, "EC0110");
		else
			_bt.send(trcd, tp, keys, mode, slot);
	}
	
	//发送按键
	public static void sendTcp(final String trcd,  
			final TreeNode tp, 
			final TreeNode keys,
			final int mode,
			final int slot) {
		
		// An empty code frees the slot without sending.
		if (trcd.isEmpty()) {
			CmdHelper.delSlot(slot);
			return;
		}
		//检查延时
		long lt = getDelay(trcd);
		// Caps the throttle wait, so a computed 1200 becomes 1050; both branches below then do the
		// same work.
		if (lt > 1050)
			lt = 1050;
		if (lt > 0) {
		    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
		             @Override
		             public void run() {
				         _trcd = trcd;
		            	 getTcp();
				         ControllerHelper.addLoadingText("lang.tips.command");
				         if (_tcp == null)
				        	 	UtilsMsg.response(slot, mode, "EC0110");
				         else {
				        	 	ConnTcpStatus.checkConn();
				        	 	_tcp.send(trcd, tp, keys, mode, slot);
				         }
		             }
			    }, lt);
		} else {
	        _trcd = trcd;
	        getTcp();
	        ControllerHelper.addLoadingText("lang.tips.command");
	        if (_tcp == null)
	        	    UtilsMsg.response(slot, mode, "EC0110");
	        else {
	        	    ConnTcpStatus.checkConn();
	        	    _tcp.send(trcd, tp, keys, mode, slot);
	        }
		}
	}
	
	//发送按键
	public static void sendTcpBg(final String trcd,  
			final TreeNode tp, 
			final TreeNode keys,
			final int mode,
			final int slot) {
		
		// The background TCP sender is created once and reused, while the TCP, BLE, SMS, status
		// and HTTP senders are rebuilt on every call.
		if (_tcpbg == null)
			_tcpbg = new SendTcpBg();
		
		if (_tcpbg == null)
			UtilsMsg.response(slot, mode, "EC0110");
		else
			_tcpbg.send(trcd, tp, keys, mode, slot);
	}
	
	//发送按键
	public static void sendTcpStatus(final String trcd,  
			final TreeNode tp, 
			final TreeNode keys,
			final int mode,
			final int slot) {
		getTcpStatus();
		_tcpst.send(trcd, tp, keys, mode, slot);
	}
	
	//发送告警信息
	public static void sendAlarm(final String msg,  
			final TreeNode tp, 
			final TreeNode keys,
			final int mode,
			final int slot) {
		getTcp();
		if (_tcp == null)
			UtilsMsg.response(slot, mode, "EC0110");
	}
		
	//设置发送方式
	public static void setCtrlMode(int n) {
		if (n == CTRL_BT)
			_cmd = _bt;
		else if (n == CTRL_SMS)
			_cmd = _sms;
		else
			_cmd = _tcp;
		_mode = n;
	}
	
	//获取发送方式
	public static int getMode() {
		return _mode;
	}
	
	//按发送方式获取发送器
	public static ICommand getCmd() {
		if (_mode == CTRL_BT) {
			getBt();
			_cmd = _bt;
		} else if (_mode == CTRL_SMS) {
			getSms();
			_cmd = _sms;
		} else {
			getTcp();
			_cmd = _tcp;
		}
		return _cmd;
	}
		
	//创建TCP发送器
	public static ICommand getTcp() {
		_tcp = new SendTcp();
		return _tcp;
	}
	//创建TCP状态发送器
	public static ICommand getTcpStatus() {
		_tcpst = new SendTcpStatus();
		return _tcpst;
	}
	
	//创建蓝牙发送器
	public static ICommand getBt() {
		_bt = new SendBLE();
		return _bt;
	}
	
	//创建短信发送器
	public static ICommand getSms() {
		_sms = new SendSms();
		return _sms;
	}
	
	//创建http发送器
	public static ICommand getHttps() {
		_https = new SendHttps();
		return _https;
	}
}
