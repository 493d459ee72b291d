/*
 * Sends the configured command code through Command.send, with the mode from
 * UtilsField.getCmdMode, and keeps the slot. Of the delegate callbacks only exceptinExecute
 * reports anything, by forwarding its result and data to that slot; the rest are empty.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionCmd implements IAction, IAction.Delegate {
	protected TreeNode _cfg;
	protected int _slot;

	@Override
	public int execute(TreeNode cfg, TreeNode node, int slot, int vid) {

		_cfg = cfg;
		// _slot has to be set before sending, since a later exceptinExecute reports on it.
		_slot = slot;

		String code = cfg.get("code");
		int mode = UtilsField.getCmdMode(cfg);
		_cfg = cfg;

		Command.send(code, cfg, node, mode, slot);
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
	public void finishExecute(int result, TreeNode data) {
		
	}

	@Override
	public void exceptinExecute(int result, TreeNode data) {
		// Only failures are forwarded here; reporting on success is left to the path that
		// Command.send takes.
		CmdHelper.sendMessage(_slot, result, data);
	}

	@Override
	public void finish(TreeNode cfg, TreeNode data) {
	}

	@Override
	public String type() {
		return "fldcmp";
	}
}
