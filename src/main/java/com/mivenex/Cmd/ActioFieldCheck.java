/*
 * Compares two fields of the data node, whose keys come from the config entries "first" and
 * "second", and reports the result on the caller's slot. Equal values, including both missing,
 * since TextUtils.equals treats two nulls as equal, report 0 at once; unequal values show the
 * configured alert and report -1 once it closes.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

public class ActioFieldCheck implements IAction {

	protected TreeNode _cfg;
	protected int _slot;
	
	/**
	 * Runs on the main looper when the alert closes and reads _slot, so execute must store the
	 * slot before showing the alert.
	 */
	Handler alertHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			CmdHelper.sendMessage(_slot, -1, null);
		}
	};

	@Override
	public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {
		String first = cfg.get("first");
		String second = cfg.get("second");
		String s1 = data.get(first);
		String s2 = data.get(second);
		_slot = slot;
		if (!TextUtils.equals(s1, s2)) {
			UtilsDialog.showAlert(cfg.get("alert"), alertHandler);
		} else {
			CmdHelper.sendMessage(_slot, 0, null, true);
		}
		return 0;
	}

	@Override
	public void finish(TreeNode cfg, TreeNode data) {
	}

	@Override
	public String type() {
		return "fldcmp";
	}
}
