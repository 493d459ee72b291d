/*
 * Branches on whether UtilsField.bphone() is empty: case 0 when it is, case 1 otherwise. onAction
 * runs the matching caseN node from the config as a sub-command with this object as delegate. The
 * sub-command's finish or exception is relayed to the stored slot.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionMngIF implements IAction, IAction.Delegate {
	protected TreeNode _cfg;
	protected int _slot;
	protected int _vid;

	@Override
	public String type() {
		return "if";
	}

	Handler h1 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int action = msg.arg1;
			onAction(action);
		}
	};

	Handler h2 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int action = msg.arg1;
			onAction(action);
		}
	};

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		_cfg = cfg;
		_slot = slot;
		_vid = vid;

		if (UtilsField.bphone().isEmpty()) {
			onAction(0);
		} else {
			onAction(1);
		}

		return 0;
	}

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

	/**
	 * Builds the key from the number, so action 1 looks up case1. An action of -1 reports failure,
	 * and a missing case reports success without running anything.
	 */
	public void onAction(int action) {
		if (action == -1) {
			CmdHelper.sendMessage(_slot, -1, null);
			return;
		}
		String cs = "case" + action;
		if (_cfg.has(cs)) {
			TreeNode tn = _cfg.node(cs);
			CmdHelper.execute(tn, _vid, ActionMngIF.this, false,
					_cfg.get("session_trans"));
		} else
			CmdHelper.sendMessage(_slot, 0, null);
	}

}
