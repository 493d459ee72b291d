/*
 * Sends a command over BLE. The five-argument send fills a CmdRequest with the transaction code,
 * keys, slot, mode, a fresh tid and the hCheck handler. It then passes the request to BLESend when
 * Bluetooth is connected, or answers the slot with EC0175 when it is not. Replies arrive on hCheck
 * on the main thread, which turns them into a return-code node for the stored slot.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;

public class SendBLE implements ICommand {
	int _slot;
	int _mode;

	CmdRequest _req;
	TreeNode _cfg;
	protected IAction.Delegate _call;

	/**
	 * arg1 0 becomes return code 000000. Any nonzero arg1 takes the code from msg.obj, which must
	 * be a String. Every result goes to _slot with mode 0.
	 */
	Handler hCheck = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			TreeNode n = new TreeNode();
			if (msg.arg1 == 0) {
				UtilsField.setRetCode(n, "000000");
				CmdHelper.sendMessage(_slot, 0, n);
			} else if (msg.arg1 > 0) {
				UtilsField.setRetCode(n, (String) msg.obj);
				CmdHelper.sendMessage(_slot, 0, n);
			} else {
				UtilsField.setRetCode(n, (String) msg.obj);
				CmdHelper.sendMessage(_slot, 0, n);
			}
		}
	};

	public int send(CmdRequest pReq) {
		BLESend.sendCmd(pReq);
		return 0;
	}

	public int send(String trcd, TreeNode cfg, TreeNode keys, int mode, int slot) {
		_req = new CmdRequest();
		if (_call != null)
			_call.beginExecute(0, keys);
		_req._timeout = Server.getTimeout();
		// Expiry is set to half the timeout past now: a timeout of 10000 gives now + 5000.
		_req._expire = System.currentTimeMillis() + _req._timeout / 2;
		_req._slot = slot;
		_req._mode = mode;
		_req._keys = keys;
		_req._trcd = trcd;
		_req._tid = UtilsField.tid();
		_mode = mode;
		_cfg = cfg;
		_slot = slot;
		_req._h = hCheck;
		Log.i("lzhSend BLE", "checkBLE");
		if (BluetoothControl.isConnected())
			BLESend.sendCmd(_req);
		else
			UtilsMsg.response(_slot, _mode, "EC0175");
		return 0;
	}

	public void setDelegate(IAction.Delegate call) {
		_call = call;
	}

	public void onRequestCompleted(int err, String errmsg) {
		if (_call != null)
			_call.finishExecute(err, UtilsApp.gsTxnRecv());
	}

	public String type() {
		return "cmdtcp";
	}

}
