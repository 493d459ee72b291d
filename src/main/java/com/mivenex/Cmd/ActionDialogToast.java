package com.mivenex.Cmd;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;

public class ActionDialogToast implements IAction, IAction.Delegate {
	protected int _slot2;
	protected int _slot;
	protected TreeNode _msg;
	protected TreeNode _cfg;

	public String type() { return "fldcmp"; }

	/**
	 * Fire-and-forget: the toast does not block, so the slot completes at once with 0.
	 */
	public int execute(TreeNode cfg, TreeNode msg, int slot, int vid) {
		_slot = slot;
		_cfg = cfg;
		_msg = msg;
		TreeNode info = Lang.node(cfg.get("info"));
		String message = info.get("message");
		ToastUtil.makeText(message, Gravity.CENTER);
		CmdHelper.sendMessage(slot, 0, null);
		return 0;
	}

	public void beginExecute(int errorCode, TreeNode errorInfo) { }
	/**
	 * _slot2 is never assigned here, unlike _slot.
	 */
	public void exceptinExecute(int errorCode, TreeNode errorInfo) {
		CmdHelper.sendMessage(_slot2, errorCode, errorInfo);
	}
	public void endExecute(int errorCode, TreeNode errorInfo) { }
	public void finish(TreeNode cfg, TreeNode msg) { }
	public void finishExecute(int errorCode, TreeNode errorInfo) {}

	@SuppressLint("HandlerLeak")
	Handler h2 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			CmdHelper.sendMessage(_slot, 0, null);
		}
	};
}
