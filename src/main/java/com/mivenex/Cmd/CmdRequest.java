/*
 * Holds the state of one command exchange: config and key nodes, addressing and code strings,
 * timing values, the raw request and response text, a result code, and the handlers and receiver
 * used by the transport that sends it.
 */
package com.mivenex.Cmd;

import android.os.Handler;

import com.mivenex.Utils.TreeNode;
import com.mivenex.ble.IBleCmd;

public class CmdRequest {
	public TreeNode _cfg;
	public TreeNode _keys;

	public String _tid;
	
	public String _method;
	public String _code;
	public String _msg;
	public String _seq;
	public String _domain;
	public String _domain2;
	public String _domain3;
	public String _ip;
	public String _trcd;
	public String _blecmd;

	public int _port;
	public int _ret;
	public int _mode;
	public int _timeout;
	public int _slot;
	public String _req;
	public TreeNode _trecv;
	public String _rsp;
	public String _bleparm;
	public IBleCmd.BtMsg _btrsp;

	public long _tmsend;
	public long _expire;

	public Handler _h;
	public Handler _hb;
	public Handler _hbs;
	public ConnBluetooth.MyBroadcastReceiver _recv;
	
	/**
	 * Starts with an empty received-data node, empty request, response and BLE command strings,
	 * and a result of -1 until a reply sets it.
	 */
	public CmdRequest() {
		_trecv = new TreeNode();
		_req = "";
		_rsp = "";
		_ret = -1;
		_blecmd = "";
	}
}
