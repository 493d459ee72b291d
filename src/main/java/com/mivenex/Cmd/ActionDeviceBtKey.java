/*
 * Implements IAction and its Delegate with no behavior. execute returns 0 without reading its
 * arguments or calling sendMessage for the slot, type returns an empty string, and every callback
 * is empty.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

public class ActionDeviceBtKey implements IAction, IAction.Delegate{
	int _slot, _vid;
	TreeNode _cfg;
	
	@Override
	public String type(){
		return "";
	}
	
	@Override
	public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {
		return 0;
	}

	@Override
	public void beginExecute(int slot, TreeNode cfg) {
	}

	@Override
	public void finish(TreeNode cfg, TreeNode resp) {
	}

	@Override
	public void finishExecute(int slot, TreeNode cfg) {
	}

	@Override
	public void exceptinExecute(int slot, TreeNode cfg) {
	}

	@Override
	public void endExecute(int slot, TreeNode cfg) {
	}

}
