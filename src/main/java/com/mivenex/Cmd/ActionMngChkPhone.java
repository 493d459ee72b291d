/*
 * Checks whether UtilsField.bphone() is empty. If it is, the method ends the slot and shows a
 * confirm dialog whose two handlers run the configured button0 or button1 sub-command with this
 * object as delegate. Otherwise it reports result 0 at once. When a sub-command finishes or
 * throws, its outcome is relayed to the stored _slot.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class ActionMngChkPhone implements IAction, IAction.Delegate {
	protected TreeNode _cfg;
	protected int _slot;
	protected int _vid;

	@Override
	public String type() {
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		_cfg = cfg;
		_slot = slot;
		_vid = vid;
		if (UtilsField.bphone().isEmpty()) {
			// The slot gets its end message before the dialog is shown, and any later outcome
			// arrives through the handlers.
			CmdHelper.sendEndMessage(_slot, 0, null);
			UtilsDialog.showConfirmConfig(cfg, h1, h2);
		} else {
			CmdHelper.sendMessage(_slot, 0, null);
		}
		return 0;
	}

	Handler h1 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// An arg1 of -1 reports failure without running any button command.
			if (msg.arg1 == -1) {
				CmdHelper.sendMessage(_slot, -1, null);
				return;
			}
			// Without a button0 entry, the press simply reports success.
			if (_cfg.has("button0")) {
				TreeNode tn = _cfg.node("button0");
				CmdHelper.execute(tn, _vid, ActionMngChkPhone.this, false,
						_cfg.get("session_trans"));
			} else
				CmdHelper.sendMessage(_slot, 0, null);
		}
	};

	Handler h2 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == -1) {
				CmdHelper.sendMessage(_slot, -1, null);
				return;
			}
			if (_cfg.has("button1")) {
				TreeNode tn = _cfg.node("button1");
				CmdHelper.execute(tn, _vid, ActionMngChkPhone.this, false,
						_cfg.get("session_trans"));
			} else
				CmdHelper.sendMessage(_slot, 0, null);
		}
	};

	@Override
	public void finishExecute(int slot, TreeNode tn) {
		// The sub-command's slot argument becomes the result code sent to _slot.
		CmdHelper.sendMessage(_slot, slot, tn);
	}

	@Override
	public void beginExecute(int slot, TreeNode ret) {
	};

	public void endExecute(int slot, TreeNode ret) {
	};

	public void exceptinExecute(int slot, TreeNode tn) {
		CmdHelper.sendMessage(_slot, slot, tn);
	};

	@Override
	public void finish(TreeNode cfg, TreeNode response) {
	}

}
