/*
 * Applies a language change to the view with this vid using the command map, then reports result 0
 * to the slot. exceptinExecute forwards the incoming slot value as the result code for _slot2.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.ViewHelper;

public class ActionMngLang implements IAction, IAction.Delegate {
	protected TreeNode _cfg;
	protected int _slot;
	protected int _slot2;

	@Override
	public String type() {
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		ViewHelper.changeLang(vid, map);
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
		CmdHelper.sendMessage(_slot2, slot, ret);
	};

	@Override
	public void finish(TreeNode cfg, TreeNode response) {
	};
}
