package com.mivenex.Cmd;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsTips;

public class ActionDialogTips implements IAction, IAction.Delegate {
	protected int _slot2;
	protected int _slot;
	protected TreeNode _msg;
	protected TreeNode _cfg;

	public String type() { return "fldcmp"; }

	/**
	 * Falls back to "images/cmd_suc.png" when the info node has no image. The slot is signalled
	 * right after the tips are shown, not when they close.
	 */
	public int execute(TreeNode cfg, TreeNode msg, int slot, int vid) {
		TreeNode info = Lang.node(cfg.get("info"));
		String message = info.get("message");
		// Result unused.
		info.get("success");
		String img = info.get("image");
		_slot = slot;
		_cfg = cfg;
		_msg = msg;
		UtilsTips.showTips(message, img.isEmpty() ? "images/cmd_suc.png" : img);
		CmdHelper.sendMessage(_slot, 0, null);
		return 0;
	}

	public void beginExecute(int errorCode, TreeNode errorInfo) { }
	public void exceptinExecute(int errorCode, TreeNode errorInfo) {
		CmdHelper.sendMessage(_slot2, errorCode, errorInfo);
	}
	public void endExecute(int errorCode, TreeNode errorInfo) { }
	public void finish(TreeNode cfg, TreeNode msg) {}
	public void finishExecute(int errorCode, TreeNode errorInfo) {}

	@SuppressLint("HandlerLeak")
	Handler h2 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			CmdHelper.sendMessage(_slot, 0, null);
		}
	};
}
