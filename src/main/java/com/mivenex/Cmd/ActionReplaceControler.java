/*
 * Command action that does no work of its own: execute only reports success (code 0) to the
 * calling script slot and returns 0, and every Delegate callback is empty.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;

public class ActionReplaceControler implements IAction,IAction.Delegate {
	static Callback.Alert alertCallback = new Callback.Alert() {
		public void execute(int retCode) {

		}
	};
	protected TreeNode _cfg;
	protected int _slot; //第一个脚本索引
	protected int _slot2;
	@Override
	public String type() {return "fldcmp";}
	@Override
	public int execute(TreeNode cfg,TreeNode node,int slot,int vid){
		// No field is set, so the slot argument is passed straight through instead of being
		// stored.
		CmdHelper.sendMessage(slot,0,null);
		return 0;
	}

	@Override
	public void beginExecute(int retCode, TreeNode node) {
	}
	@Override
	public void finishExecute(int retCode, TreeNode node) {
	}
	@Override
	public void endExecute(int retCode, TreeNode node) {
	}
	@Override
	public void exceptinExecute(int retCode, TreeNode node) {
	}
	@Override
	public void finish(TreeNode cfg,TreeNode node){
	}

}
