/*
 * Leaves the current screen. When UtilsField.btOffline() is true it only reports success; when
 * popall is "1" it returns to the main screen; otherwise it removes the top widget or pops the
 * controller. Every path reports result 0 to the slot.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionMngFinish implements IAction, IAction.Delegate {
	protected TreeNode _cfg;
	protected int _slot;
	protected int _slot2;

	@Override
	public String type() {
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		if (UtilsField.btOffline()) {
			CmdHelper.sendMessage(slot, 0, null);
			return 0;
		}
		if (cfg.get("popall").equals("1")) {
			ControllerHelper.showMain();
			CmdHelper.sendMessage(slot, 0, null);
		} else {

			boolean _ok = true;
			// Animation stays on unless animated is present and is zero or less, so a missing key
			// keeps it on.
			if (cfg.has("animated") && cfg.getInt("animated") <= 0) {
				_ok = false;
			}

			// A mode of "widget" removes the top activity's widget instead of popping a
			// controller.
			if(cfg.get("mode").equals("widget"))
			{
				ConfigActivity.topActivity().removeWidget();
			}
			else {
				ControllerHelper.popControler(_ok);
			}
			CmdHelper.sendMessage(slot, 0, null);
		}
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
