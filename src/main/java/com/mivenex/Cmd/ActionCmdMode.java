/*
 * Switches the control mode from the config's "mode": "bt" gives 1, "sms" gives 2, and any other
 * value gives 0. The value is written to both UtilsField and Command so the two stay in step. It
 * then sends an update with code 1 and reports 0 on the slot; the delegate callbacks other than
 * exceptinExecute are empty.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionCmdMode implements IAction, IAction.Delegate {
	protected TreeNode _cfg;
	protected int _slot;
	protected int _slot2;

	@Override
	public int execute(TreeNode cfg, TreeNode node, int slot, int vid) {

		String mode = cfg.get("mode");
		// Matching is exact and case-sensitive, so "BT" falls to the default mode 0.
		if (mode.equals("bt")) {
			UtilsField.setCtrlMode(1);
			Command.setCtrlMode(1);
		} else if (mode.equals("sms")) {
			UtilsField.setCtrlMode(2);
			Command.setCtrlMode(2);
		} else {
			UtilsField.setCtrlMode(0);
			Command.setCtrlMode(0);
		}

		// Sent after both setters, so whatever handles update 1 sees the new mode.
		UtilsField.sendUpdate(1, null);
		CmdHelper.sendMessage(slot, 0, null);
		return 0;
	}

	@Override
	public void beginExecute(int result, TreeNode data) {
	}

	@Override
	public void endExecute(int result, TreeNode data) {
	}

	static Callback.Alert alertCallback = new Callback.Alert() {
		@Override
		public void execute(int auxData) {

		}
	};

	@Override
	public void finish(TreeNode cfg, TreeNode data) {
	}

	@Override
	public void finishExecute(int result, TreeNode data) {
	}

	@Override
	public void exceptinExecute(int result, TreeNode data) {
		CmdHelper.sendMessage(_slot2, result, data);
	}

	@Override
	public String type() {
		return "fldcmp";
	}
}
