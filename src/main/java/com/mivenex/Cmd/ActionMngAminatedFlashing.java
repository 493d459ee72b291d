/*
 * Makes every view creator bound to the configured name flash, then reports result 0 to the slot
 * at once, without waiting for the flashing to end.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

import java.util.List;

public class ActionMngAminatedFlashing implements IAction,
		IAction.Delegate {
	TreeNode _cfg;
	int _slot;
	int _vid;

	@Override
	public String type() {
		return "";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		String bind = cfg.get("bind");
		int loop = cfg.getInt("loop");
		// The delay is configured in seconds and passed on in milliseconds, so 0.5 becomes 500;
		// the cast drops anything below a millisecond.
		int delay = (int) (cfg.getFloat("delay") * 1000);
		List<IViewCreator> creators = ViewHelper.getCreator2(vid, bind);
		// A null list means nothing matched, and the slot still gets its result.
		if (creators != null)
			for (IViewCreator creater : creators) {
				creater.flashing(loop, delay);
			}
		CmdHelper.sendMessage(slot, 0, null);
		return 0;
	}

	@Override
	public void beginExecute(int slot, TreeNode ret) {
	};

	public void endExecute(int slot, TreeNode ret) {
	};

	public void exceptinExecute(int slot, TreeNode ret) {
	};

	@Override
	public void finishExecute(int slot, TreeNode ret) {
	}

	@Override
	public void finish(TreeNode cfg, TreeNode response) {
	};
}
