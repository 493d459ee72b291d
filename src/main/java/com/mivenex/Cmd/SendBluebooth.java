/*
 * Sends a command over classic Bluetooth. send builds a CmdRequest carrying the hCall handler,
 * removes any earlier entry for the slot, and hands the request to ConnBluetooth.checkEnv. hCall
 * runs on the main thread and posts a return-code node to the stored slot.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

public class SendBluebooth implements ICommand {
	int _slot;
	int _mode;

	CmdRequest _req;
	TreeNode _cfg;
	protected IAction.Delegate _call;

	/**
	 * arg1 0 gives return code 000000; otherwise the code comes from msg.obj, which must be a
	 * String.
	 */
	Handler hCall = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			TreeNode n = new TreeNode();
			if (msg.arg1 == 0) {
				UtilsField.setRetCode(n, "000000");
				CmdHelper.sendMessage(_slot, 0, n);
			} else if (msg.arg1 > 0) {
				n.clear();
				UtilsField.setRetCode(n, (String) msg.obj);
				CmdHelper.sendMessage(_slot, 0, n);
			} else {
				n.clear();
				UtilsField.setRetCode(n, (String) msg.obj);
				CmdHelper.sendMessage(_slot, 0, n);
			}
		}
	};

	public int send(String trcd, TreeNode cfg, TreeNode keys, int mode, int slot) {
		_req = new CmdRequest();
		if (_call != null)
			_call.beginExecute(0, keys);
		_req._timeout = Server.getTimeout();
		_req._slot = slot;
		_req._mode = mode;
		_req._keys = keys;
		_req._trcd = trcd;
		_req._tid = UtilsField.tid();
		_mode = mode;
		_cfg = cfg;
		// _slot must be stored before the request is handed on, because hCall reads it when a
		// reply arrives.
		_slot = slot;
		_req._h = hCall;

		// Clears the slot before the new request is started.
		CmdHelper.delSlot(slot);

		ConnBluetooth.checkEnv(_req);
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
