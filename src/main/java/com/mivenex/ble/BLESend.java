/*
 * Routes Bluetooth commands for the current device through a single handler chosen from the
 * device's dtype. Each static entry point fetches the shared instance via UtilsApp.gsBleSend(),
 * calls check() to build or reuse the matching IBleCmd, and only then forwards the call. A second
 * handler, bleobd, is installed through setBleObd and used on its own by isObdConn, sendObd and
 * checkThread. The static timestamps tie setDisConnect to setConnect: a disconnect records the tid
 * and time, and a later connect resets the ibeacon and the lock counters unless it is a quick
 * reconnect to the same device.
 */
package com.mivenex.ble;

import android.content.Context;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class BLESend
{
	/**
	 * Handler for the current device; check() replaces it as soon as the device's dtype no longer
	 * matches _bleins.
	 */
	private IBleCmd _ble = new BleBt03();
	/**
	 * Time of the last disconnect or full reconnect; setConnect treats a connect within 4000 ms of
	 * it as a quick reconnect.
	 */
	static public long _lastconn;
	/**
	 * These lock and unlock times and counters are zeroed together by setConnect on every connect
	 * that is not a quick reconnect.
	 */
	static public long _timelock, _timeunlock;
	static public long _timmlock;
	static public long _tmlock, _tmunlock;
	static public int _locked, _unlocked;
	/**
	 * Set by setDisConnect to the tid that was connected; a null value matches any tid in
	 * setConnect's quick-reconnect test.
	 */
	static public String _ltid = "";
	/**
	 * The dtype that the current _ble was built for; in offline mode it holds the configured
	 * offline dtype instead.
	 */
	public String _bleins = "";
	
	public static byte[] scanRecord;
	
	/**
	 * Returns true only when a handler for the current device exists, and builds one when the
	 * dtype changed or none is held yet. Every forwarding method depends on it, so a false result
	 * turns those calls into no-ops or failure values.
	 */
	private boolean check()
	{
		TreeNode cur = UtilsField.curdev();
		if(cur==null)
		{
			// A missing current device gets one retry after app initialisation; if the device is
			// still missing, no handler is built.
			UtilsApp.checkInit();
			cur = UtilsField.curdev();
			if(cur==null)
				return false;
		}
		
		boolean rslt = false;
		String dtype = cur.get("dtype");
		// The cached handler is reused only while its dtype still matches. Otherwise the old
		// handler is cleared and dropped first, so a dtype with no mapping leaves _ble null.
		if(_bleins.equals(dtype)==false || _ble==null)
		{
			if(_ble!=null)
			{
				UtilsApp.gsBleSend()._ble.clear();
				_ble = null;
			}
			if(UtilsField.btOffline())
			{
				// The offline dtype from the app config must be exactly 5 characters long, and
				// characters 2 to 4 pick the handler; for example "xxBT1" gives BleOFBT1. Because
				// _bleins then holds this config value, the handler is kept only while the
				// device's dtype equals it.
				String of = UtilsApp.gsAppCfg().get("application.btble.OF.dtype");
				if(of.length()==5)
				{
					String version = of.substring(2, 5);
					if(version.equals("BT1"))
					{
						_ble = new BleOFBT1();
						_bleins = of;
					}
					if(version.equals("CY2"))
					{
						_ble = new BleOFCY2();
						_bleins = of;
					}
					if(version.equals("ZX1"))
					{
						_ble = new BleZX01();
						_bleins = of;
					}
					if(version.equals("CD1"))
					{
						_ble = new BleZX01();
						_bleins = of;
					}
				}
			}
			else
			{
				// If the dtype is shorter than 5 characters, no handler is built and check()
				// returns false.
				if(dtype.length()>=5)
				{
					// The first two characters select the family and the character at index 2
					// selects the variant. For example, "TQ3ab" gives BleTQ03. A known family with
					// an unlisted variant, such as "TF7ab", leaves _ble null.
					String high = dtype.substring(2, 3);
					String high2 = dtype.substring(2, 4);
					String high3 = dtype.substring(0, 2);
					if(dtype.substring(0, 2).equals("CY"))
					{
						_ble = new BleCY02();
						_bleins = dtype;
					}
					else
					if(high3.equals("TF"))
					{
						if(high.equals("1"))
						{
							_ble = new BleTf01();
							_bleins = dtype;
						}
						else
						if(high.equals("2"))
						{
							_ble = new BleTf02();
							_bleins = dtype;
						}
					}
					else
					if(high3.equals("YZ"))
					{
						if(high.equals("1"))
						{
							_ble = new BleYZ01();
							_bleins = dtype;
						}
						else
						if(high.equals("2"))
						{
							_ble = new BleYZ02();
							_bleins = dtype;
						}
						else
						{
							_ble = new BleYZ00();
							_bleins = dtype;						
						}
					}
					else
					if(high3.equals("TD"))
					{
						if(high.equals("5"))
						{
							_ble = new BleTD05();
							_bleins = dtype;
						}
						else
						{
							_ble = new BleTD01();
							_bleins = dtype;
						}
					}
					else
					if(high3.equals("G8"))
					{
						if(high.equals("0"))
						{
							_ble = new BleG801();
							_bleins = dtype;
						}
					}
					else
						if(high3.equals("BT"))
						{
							if(high.equals("0"))
							{
								_ble = new BleBt00();
								_bleins = dtype;
							}	
							else
							if(high.equals("1"))
							{
								_ble = new BleBt01();
								_bleins = dtype;
							}
							else
							if(high.equals("3"))
							{
								_ble = new BleBt03();
								_bleins = dtype;
							}
							else
							if(high.equals("4"))
							{
								_ble = new BleTD01();
								_bleins = dtype;
							}
							else
							if(high.equals("5"))
							{
								_ble = new BleNx01();
								_bleins = dtype;
							}
							else
							if(high.equals("O"))
							{
								_ble = new BleNx01();
								_bleins = dtype;
							}
						}
					else
						if(high3.equals("TQ"))
						{
							if(high.equals("1"))
							{
								_ble = new BleNx01();
								_bleins = dtype;
							}
							else
							if(high.equals("2"))
							{
								_ble = new BleZD01();
								_bleins = dtype;
							}
							else
							if(high.equals("3"))
							{
								_ble = new BleTQ03();
								_bleins = dtype;
							}
							else
							if(high.equals("4"))
							{
								_ble = new BleTQ04();
								_bleins = dtype;
							}
							else
							if(high.equals("5"))
							{
								_ble = new BleTQ05();
								_bleins = dtype;
							}
							else
							if(high.equals("9"))
							{
								_ble = new BleTQ09();
								_bleins = dtype;
							}
						}
						else
							if(high3.equals("NX"))
							{
								_ble = new BleNx01();
								_bleins = dtype;
							}
							else
								if(high3.equals("YH"))
								{
									if(high.equals("1"))
									{
										_ble = new BleYH01();
										_bleins = dtype;
									}
								}
								else if(high3.equals("OF")){
									if(high.equals("1"))
									{
										_ble = new BleOFBT3();
										_bleins = dtype;
									}
								}
				}
			}
		}
		if(_ble!=null) rslt = true;
		
		return rslt;
	}
	
	static public String getValid()
	{
		String rslt = "";
		if(UtilsApp.gsBleSend().check()) rslt = UtilsApp.gsBleSend()._ble.getValid();
		return rslt;
	}
	static public void setBleObd(IBleCmd ble)
	{
		bleobd = ble;
	}
	static public boolean isObdConn()
	{
		// OBD state comes only from bleobd and does not depend on check() or the current device's
		// handler.
		if(bleobd==null) return false;
		return bleobd.isValid();
	}
	static IBleCmd bleobd;
	/**
	 * The OBD handler gets its turn on every call, but the device handler's checkThread runs only
	 * while BluetoothControl reports a connection.
	 */
	static public void checkThread()
	{
		if(bleobd!=null) bleobd.checkThread();
		
		if(isConnected()==false) return;
		
		if(UtilsApp.gsBleSend().check()) UtilsApp.gsBleSend()._ble.checkThread();
	}
	static public void sendCmd(CmdRequest cr)
	{
		if(UtilsApp.gsBleSend().check()) UtilsApp.gsBleSend()._ble.sendCmd(cr);
		else 
		{
			// If no handler exists, the request still completes: its handler gets message 0 when
			// present, and otherwise the waiting dialog is hidden.
			if(cr._hb!=null) cr._hb.sendEmptyMessage(0);
			else UtilsDialog.hideWaiting();

		}
	}	
	static public boolean sendObd(CmdRequest cr)
	{
		boolean rslt = false;
		// Returns true only when the command was handed to a valid OBD handler. Nothing is
		// signalled to the request otherwise.
		if(bleobd!=null && bleobd.isValid())
		{
			bleobd.sendCmd(cr);
			rslt = true;
		}
		return rslt;
	}
	static public void sendValid()
	{
		if(UtilsApp.gsBleSend().check()) UtilsApp.gsBleSend()._ble.sendValid();
	}
	static public void onRecvice(String cmd)
	{
		if(UtilsApp.gsBleSend().check()) UtilsApp.gsBleSend()._ble.onRecvice(cmd);
	}
	static public boolean isValid()
	{
		boolean rslt = false;
		if(UtilsApp.gsBleSend().check()) rslt = UtilsApp.gsBleSend()._ble.isValid();
		return rslt;
	}
	static public boolean isConnected()
	{
		return BluetoothControl.isConnected();
	}
	static public boolean needOpenBLE(Context cts)
	{
		// Returns true whenever BluetoothControl.isBLEOK returns a positive value.
		int ret = BluetoothControl.isBLEOK(cts);
		if(ret>0)
		{
			return true;
		}
		return false;
	}	
	static public void setScreen(boolean b)
	{
		if(UtilsApp.gsBleSend().check()) UtilsApp.gsBleSend()._ble.setScreen(b);
	}
	static public void setConnect(boolean b)
	{
		//ibeacon的gatt注册重连问题
		//设备相同，4秒内重连
		//打开ibeacon
			
		if(UtilsApp.gsBleSend().check())
		{
			UtilsApp.gsBleSend()._ble.setConnect(b);
			
			long cur = System.currentTimeMillis();
			if(cur-_lastconn<=4000 && (_ltid==null || _ltid.equals(UtilsField.tid())) && UtilsApp.gsIbeacon().getDistance()!=3)
			{
			}
			else
			{
				UtilsApp.gsIbeacon().init();
				_lastconn = cur;
				_locked = 0;
				_unlocked = 0;
				_tmlock = 0;
				_tmunlock = 0;
				_timelock = 0;
				_timeunlock = 0;
			}
		}
	}
	/**
	 * Forwards the connect request without any of setConnect's ibeacon or counter bookkeeping.
	 */
	static public void retsetConnect(boolean b)
	{
		if(UtilsApp.gsBleSend().check()) UtilsApp.gsBleSend()._ble.setConnect(b);
	}
	static public void setDisConnect()
	{
		
		// Records what was disconnected and when, so that setConnect can recognise a quick
		// reconnect.
		long cur = System.currentTimeMillis();
		_ltid = UtilsField.tid();
		_lastconn = cur;
	}
	static public void sendFirmInfo(String ver)
	{
		if(UtilsApp.gsBleSend().check()) UtilsApp.gsBleSend()._ble.sendFirmInfo(ver);
	}
	static public void sendFirm(String firm)
	{
		if(UtilsApp.gsBleSend().check()) UtilsApp.gsBleSend()._ble.sendFirm(firm);
	}
	static public void sendFirmCheck(String dtype)
	{
		if(UtilsApp.gsBleSend().check()) UtilsApp.gsBleSend()._ble.sendFirmCheck(dtype);
	}
	static public void sendFirmUpdate(String dtype)
	{
		if(UtilsApp.gsBleSend().check()) UtilsApp.gsBleSend()._ble.sendFirmUpdate(dtype);
	}
	static public void initFrimUpdate(IBleCmd.OnBleMsg onmsg, int callback)
	{
		if(UtilsApp.gsBleSend().check()) UtilsApp.gsBleSend()._ble.initFrimUpdate(onmsg, callback);
	}
	/**
	 * Returns -1 when no handler exists or the handler is not valid; otherwise it passes on the
	 * handler's own return code. The same holds for bleLock and bleUnlock.
	 */
	static public int bleLockSet()
	{
		if(UtilsApp.gsBleSend().check() && UtilsApp.gsBleSend()._ble.isValid()) return UtilsApp.gsBleSend()._ble.sendBleLockSet();
		else return -1;
	}
	static public int bleLock()
	{
		if(UtilsApp.gsBleSend().check() && UtilsApp.gsBleSend()._ble.isValid()) return UtilsApp.gsBleSend()._ble.sendBleLock();
		else return -1;
	}
	static public int bleUnlock()
	{
		if(UtilsApp.gsBleSend().check() && UtilsApp.gsBleSend()._ble.isValid()) return UtilsApp.gsBleSend()._ble.sendBleUnlock();
		else return -1;
	}
	static public void Shake()
	{
		if(UtilsApp.gsBleSend().check())
		{
			if(UtilsApp.gsBleSend()._ble.isValid()) UtilsApp.gsBleSend()._ble.sendShake();
		}
	}
	static public void Lock()
	{
		// Runs only in PKE or shake mode. The request carries the server endpoints, an expiry of
		// now plus the server timeout, slot -1 and mode 1. Unlike sendCmd, a missing handler sends
		// no completion signal here.
		if(UtilsApp.gsBleSend().check() && (UtilsField.isBlePke() || UtilsField.isShake()))
		{
			CmdRequest cr = new CmdRequest();
			{
				cr._keys = new TreeNode();
				cr._ip = Server.getIp();
				cr._domain = Server.getDomain();
				cr._domain2 = Server.getDomain2();
				cr._domain3 = Server.getDomain3();
				cr._port = Server.getPortCmd();
				cr._timeout = Server.getTimeout();
				cr._expire = System.currentTimeMillis()+cr._timeout;
				cr._slot = -1;
				cr._mode = 1;
				cr._trcd = "303110";
				UtilsApp.gsBleSend()._ble.sendCmd(cr);			
			}
		}
	}
	static public void Unlock()
	{
		// Uses the same request shape and PKE or shake gating as Lock and differs only in the
		// transaction code.
		if(UtilsApp.gsBleSend().check()  && (UtilsField.isBlePke() || UtilsField.isShake()))
		{
			CmdRequest cr = new CmdRequest();
			{
				cr._keys = new TreeNode();
				cr._ip = Server.getIp();
				cr._domain = Server.getDomain();
				cr._domain2 = Server.getDomain2();
				cr._domain3 = Server.getDomain3();
				cr._port = Server.getPortCmd();
				cr._timeout = Server.getTimeout();
				cr._expire = System.currentTimeMillis()+cr._timeout;
				cr._slot = -1;
				cr._mode = 1;
				cr._trcd = "303115";
				UtilsApp.gsBleSend()._ble.sendCmd(cr);			
			}
		}
	}
	static public void BleForceUnlock()
	{
		// Unlike Lock and Unlock, this is not gated on PKE or shake mode, and it also stamps
		// _tmsend with the send time.
		if(UtilsApp.gsBleSend().check())
		{
			CmdRequest cr = new CmdRequest();
			{
				cr._keys = new TreeNode();
				cr._ip = Server.getIp();
				cr._domain = Server.getDomain();
				cr._domain2 = Server.getDomain2();
				cr._domain3 = Server.getDomain3();
				cr._port = Server.getPortCmd();
				cr._timeout = Server.getTimeout();
				cr._tmsend = System.currentTimeMillis();
				cr._expire = System.currentTimeMillis()+cr._timeout;
				cr._slot = -1;
				cr._mode = 1;
				cr._trcd = "303117";
				UtilsApp.gsBleSend()._ble.sendCmd(cr);
			}
		}
	}
	
	static public void checkValid()
	{
		// Asks the handler to connect directly when it reports invalid, which skips setConnect's
		// ibeacon and counter bookkeeping.
		if(UtilsApp.gsBleSend().check())
		{
			if(UtilsApp.gsBleSend()._ble.isValid()==false)
			{
				UtilsApp.gsBleSend()._ble.setConnect(true);
			}
		}
	}
}
