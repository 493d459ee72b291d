package com.mivenex.Cmd;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

public class ActionDialogSendLog implements IAction, IAction.Delegate {
	protected int _slot2;
	protected int _slot;
	protected TreeNode _msg;
	protected TreeNode _cfg;

	public String type() { return "fldcmp"; }

	/**
	 * Posts the cached data and returns without signalling the slot; h2 would hide the waiting
	 * dialog and complete the slot.
	 */
	public int execute(TreeNode cfg, TreeNode msg, int slot, int vid) {
		_slot = slot;
		_cfg = cfg;
		_msg = msg;
		CashHttp.postCash();
		return 0;
	}

	public void beginExecute(int errorCode, TreeNode errorInfo) { }
	/**
	 * _slot2 is never assigned in this class.
	 */
	public void exceptinExecute(int errorCode, TreeNode errorInfo) {
		CmdHelper.sendMessage(_slot2, errorCode, errorInfo);
	}
	public void endExecute(int errorCode, TreeNode errorInfo) { }
	public void finish(TreeNode cfg, TreeNode msg) {
		UtilsDialog.hideWaiting();
	}
	public void finishExecute(int errorCode, TreeNode errorInfo) {}

	@SuppressLint("HandlerLeak")
	Handler h2 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			UtilsDialog.hideWaiting();
			CmdHelper.sendMessage(_slot, 0, null);
		}
	};
}
