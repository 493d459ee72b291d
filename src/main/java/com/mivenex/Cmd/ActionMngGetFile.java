/*
 * Opens the system picker for an openable binary file with request code 256 and reports result 0
 * straight away. The slot therefore completes before the user picks, and the choice comes back to
 * the top activity's onActivityResult.
 */
package com.mivenex.Cmd;

import android.content.Intent;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;

public class ActionMngGetFile implements IAction {
	protected TreeNode _cfg;
	protected int _slot;
	protected int _vid;

	@Override
	public String type() {
		return "if";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		_cfg = cfg;
		_slot = slot;
		_vid = vid;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("application/octet-stream");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		ConfigActivity.topActivity().startActivityForResult(intent, 256);
		CmdHelper.sendMessage(slot, 0, null);
		return 0;
	}

	@Override
	public void finish(TreeNode cfg, TreeNode response) {
	}
}
