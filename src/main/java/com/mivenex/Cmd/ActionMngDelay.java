/*
 * Waits the configured number of milliseconds on a java.util.Timer thread, then reports result 0
 * for the slot on the top activity's UI thread. A zero or negative delay reports at once.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;

import java.util.Timer;
import java.util.TimerTask;

public class ActionMngDelay implements IAction {
	protected TreeNode _cfg;
	int _slot;
	int _vid;

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		final int delay = cfg.getInt("delay");
		_cfg = cfg;
		_slot = slot;
		_vid = vid;
		if (delay > 0) {
			// Each call creates its own Timer, and the result is posted back with runOnUiThread
			// instead of being sent from the timer thread.
			new Timer().schedule(new TimerTask() {
				public void run() {
					ConfigActivity.topActivity().runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									CmdHelper.sendMessage(_slot,
											0, null);
								}
							});
				}
			}, delay);
		} else {
			CmdHelper.sendMessage(_slot, 0, null);
		}
		return 0;
	}

	@Override
	public String type() {
		return "delay";
	}

	@Override
	public void finish(TreeNode cfg, TreeNode response) {
	};
}
