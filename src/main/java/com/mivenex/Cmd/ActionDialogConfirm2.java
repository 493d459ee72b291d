package com.mivenex.Cmd;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.export.UtilsDialog;

public class ActionDialogConfirm2 implements IAction, IAction.Delegate {
	protected TreeNode _cfg;
	protected int _vid;
	protected int _slot;

	public String type() { return "fldcmp"; }

	/**
	 * With "alert" set to "1" there are three handlers; otherwise showConfirm2Config gets null for
	 * its fourth.
	 */
	public int execute(TreeNode cfg, TreeNode msg, int slot, int vid) {
		_cfg = cfg;
		_slot = slot;
		_vid = vid;
		if (cfg.get("alert").equals("1")) {
			UtilsDialog.showConfirm2AlertConfig(cfg, h1, h2, h3);
		} else {
			UtilsDialog.showConfirm2Config(cfg, h1, h2, h3, null);
		}
		return 0;
	}

	public void beginExecute(int errorCode, TreeNode errorInfo) { }
	public void exceptinExecute(int errorCode, TreeNode errorInfo) {
		CmdHelper.sendMessage(_slot, errorCode, errorInfo);
		CmdHelper.delSlot(_slot);
	}
	public void endExecute(int errorCode, TreeNode errorInfo) { }
	public void finish(TreeNode cfg, TreeNode msg) { }

	public void finishExecute(int errorCode, TreeNode errorInfo) {
		CmdHelper.sendMessage(_slot, errorCode, errorInfo);
		CmdHelper.delSlot(_slot);
	}

	@SuppressLint("HandlerLeak")
	Handler h1 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			if (message.arg1 == -1) {
				CmdHelper.sendMessage(_slot, -1, null);
			} else {
				UtilsTips.hideTips();
				if (_cfg.has("button0")) {
					TreeNode button = _cfg.node("button0");
					CmdHelper.execute(button, _vid, ActionDialogConfirm2.this, false, _cfg.get("session_trans"));
				} else {
					CmdHelper.sendMessage(_slot, 0, null);
				}
			}
		}
	};
	
    @SuppressLint("HandlerLeak")
	Handler h2 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			if (message.arg1 == -1) {
				CmdHelper.sendMessage(_slot, -1, null);
			} else {
				if (_cfg.has("button1")) {
					TreeNode button = _cfg.node("button1");
					CmdHelper.execute(button, _vid, ActionDialogConfirm2.this, false, _cfg.get("session_trans"));
					CmdHelper.delSlot(_slot);
				} else {
					CmdHelper.sendMessage(_slot, 0, null);
				}
			}
		}
	};	
	
    @SuppressLint("HandlerLeak")
	Handler h3 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			if (message.arg1 == -1) {
				CmdHelper.sendMessage(_slot, -1, null);
			} else {
				if (_cfg.has("button2")) {
					TreeNode button = _cfg.node("button2");
					CmdHelper.execute(button, _vid, ActionDialogConfirm2.this, false, _cfg.get("session_trans"));
					CmdHelper.delSlot(_slot);
				} else {
					CmdHelper.sendMessage(_slot, 0, null);
				}
			}
		}
	};
}
