/*
 * Completes at once by reporting result 0 to its slot. The delegate callbacks are empty except
 * exceptinExecute, which relays a failure to _slot2.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

public class ActionMngCloseMenu implements IAction, IAction.Delegate {
	protected TreeNode _cfg;
	protected int _slot;
	protected int _slot2;
	protected int _vid;

	@Override
	public String type() {
		return "clsmenu";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		CmdHelper.sendMessage(slot, 0, null);
		return 0;
	}

	public void beginExecute(int slot, TreeNode ret) {
	};

	public void endExecute(int slot, TreeNode ret) {
	};

	@Override
	public void finishExecute(int slot, TreeNode ret) {
	}

	public void exceptinExecute(int slot, TreeNode ret) {
		// The incoming slot value is forwarded as the result code.
		CmdHelper.sendMessage(_slot2, slot, ret);
	};

	@Override
	public void finish(TreeNode cfg, TreeNode response) {
	};
}
