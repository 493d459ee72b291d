package com.mivenex.Cmd;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class ActionDialogConfirm implements IAction, IAction.Delegate {
	protected TreeNode _cfg;
	protected int _vid;
	protected int _slot;

	public String type() { return "fldcmp"; }

	/**
	 * A pending "alert_msg" is shown only when cfg "msg" is "field", and it is cleared afterwards
	 * so the same text is not shown twice. Under "btpke" mode without btpke or btShake, no dialog
	 * appears and the slot is answered at once, so the chain goes on.
	 */
	public int execute(TreeNode cfg, TreeNode msg, int slot, int vid) {
		_cfg = cfg;
		_slot = slot;
		_vid = vid;
		String mode = cfg.get("mode");

		if (msg.get("alert_msg").length() > 0 && cfg.get("msg").equals("field")) {
			TreeNode info = Lang.node(cfg.get("info"));
			if (cfg.get("alert").equals("1")) {
				UtilsDialog.showConfirmAlert(info, info.get("title"), msg.get("alert_msg"), info.get("button1"), info.get("button2"), "", "", h1, h2, h3, h4);
			} else if (mode.equals("btpke")) {
				if (UtilsField.btpke() || UtilsField.btShake())
					UtilsDialog.showConfirm(info, info.get("title"), msg.get("alert_msg"), info.get("button1"), info.get("button2"), h1, h2);
				else
					CmdHelper.sendMessage(_slot, 0, null);
			} else {
				UtilsDialog.showConfirm(info, info.get("title"), msg.get("alert_msg"), info.get("button1"), info.get("button2"), h1, h2);
			}
			msg.set("alert_msg", "");
		} else if (cfg.get("alert").equals("1")) {
			UtilsDialog.showConfirmAlertConfig(cfg, h1, h2, h3, h4);
		} else {
			UtilsDialog.showConfirm2Config(cfg, h1, h2, h3, h4);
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

	/**
	 * Runs when a button command chain completes; it passes its result to the slot and then frees
	 * the slot.
	 */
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
				if (_cfg.has("button0")) {
					TreeNode button = _cfg.node("button0");
					CmdHelper.execute(button, _vid, ActionDialogConfirm.this, false, _cfg.get("session_trans"));
				} else {
					CmdHelper.sendMessage(_slot, -1, null);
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
					CmdHelper.execute(button, _vid, ActionDialogConfirm.this, false, _cfg.get("session_trans"));
					CmdHelper.delSlot(_slot);
				} else {
					CmdHelper.sendMessage(_slot, -1, null);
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
					CmdHelper.execute(button, _vid, ActionDialogConfirm.this, false, _cfg.get("session_trans"));
					CmdHelper.delSlot(_slot);
				} else {
					CmdHelper.sendMessage(_slot, 0, null);
				}
			}
		}
	};

    @SuppressLint("HandlerLeak")
	Handler h4 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			if (message.arg1 == -1) {
				CmdHelper.sendMessage(_slot, -1, null);
			} else {
				if (_cfg.has("button3")) {
					TreeNode button = _cfg.node("button3");
					CmdHelper.execute(button, _vid, ActionDialogConfirm.this, false, _cfg.get("session_trans"));
					CmdHelper.delSlot(_slot);
				} else {
					CmdHelper.sendMessage(_slot, 0, null);
				}
			}
		}
	};	
}
