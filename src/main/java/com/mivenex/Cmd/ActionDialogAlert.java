package com.mivenex.Cmd;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.PowerSaver;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class ActionDialogAlert implements IAction, IAction.Delegate {
	protected TreeNode _msg;
	protected TreeNode _cfg;
	protected int _vid;
	protected int _slot;
	protected int _slot2;

	public String type() { return "fldcmp"; }

	/**
	 * For most modes the slot completes only after the user dismisses the dialog, through h1 or
	 * h2. For "blepke", "blepower" and "bleautorun" with neither btpke nor btShake set, nothing is
	 * shown and the slot completes at once.
	 */
	public int execute(TreeNode cfg, TreeNode msg, int slot, int vid) {
		_slot = slot;
		_vid = vid;
		_cfg = cfg;
		_msg = msg;
		String mode = cfg.get("mode");
		if (mode.equals("blepke")) {
			if (UtilsField.btpke() || UtilsField.btShake())
				UtilsDialog.showAlertConfig(cfg, h2);
			else
				CmdHelper.sendMessage(_slot, 0, null);
		} else if (mode.equals("blepower")) {
			if (UtilsField.btpke() || UtilsField.btShake())
				UtilsDialog.showAlertConfig(cfg, h1);
			else
				CmdHelper.sendMessage(_slot, 0, null);
		} else if (mode.equals("bleautorun")) {
			if (UtilsField.btpke() || UtilsField.btShake())
				UtilsDialog.showAlertConfig(cfg, h1);
			else
				CmdHelper.sendMessage(_slot, 0, null);
		} else if (mode.equals("blebgforce")) {
			UtilsDialog.showAlertConfig(cfg, h1);
		} else if (mode.equals("bledoze")) {
			// "bledoze" only prompts when battery optimisation is active; otherwise it completes
			// at once.
			if (PowerSaver.isBatteryOptimizations()) {
				UtilsDialog.showAlertConfig(cfg, h1);
			} else {
				CmdHelper.sendMessage(_slot, 0, null);
			}
		} else {
			UtilsDialog.showAlertConfig(cfg, h2);
		}
		return 0;
	}

	public void beginExecute(int errorCode, TreeNode errorInfo) { }
	/**
	 * Reports to _slot2, which nothing in this class assigns.
	 */
	public void exceptinExecute(int errorCode, TreeNode errorInfo) {
		CmdHelper.sendMessage(_slot2, errorCode, errorInfo);
	}
	public void endExecute(int errorCode, TreeNode errorInfo) { }
	public void finish(TreeNode cfg, TreeNode msg) { }
	public void finishExecute(int errorCode, TreeNode errorInfo) { }

	@SuppressLint("HandlerLeak")
	Handler h1 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			TreeNode button = _cfg.node("button0");
			CmdHelper.execute(button, _vid, ActionDialogAlert.this, false, _cfg.get("session_trans"));
			CmdHelper.sendMessage(_slot, 0, null);
		}
	};

	@SuppressLint("HandlerLeak")
	Handler h2 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			CmdHelper.sendMessage(_slot, 0, null);
		}
	};
}
