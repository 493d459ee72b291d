/*
 * Starts the alpha controller described by the config and reports success on the slot straight
 * away; the delegate callbacks and the static alert callback do nothing.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;

public class ActionAlphaControler implements IAction, IAction.Delegate {
	protected TreeNode _cfg;
	protected int _slot;
	protected int _slot2;

	@Override
	public int execute(TreeNode cfg, TreeNode node, int slot, int vid) {

		// An empty "animated" entry means animate; otherwise only a value above 0 animates, so "0"
		// or "-1" turns animation off.
		boolean animated = cfg.get("animated").isEmpty()
				|| cfg.getInt("animated") > 0;

		ControllerHelper.startAlphaControler(cfg, animated);

		// Success is sent right after the start call, without waiting for the controller to
		// finish.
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
	}

	@Override
	public String type() {
		return "fldcmp";
	}
}
