/*
 * Marks the user as logged in, switches the app to its main screen and reports success to the
 * caller's slot, in that order. Of the Delegate callbacks, only exceptinExecute acts, forwarding
 * its code and node to _slot2.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionShowMain implements IAction,IAction.Delegate {
	static Callback.Alert alertCallback = new Callback.Alert() {
		public void execute(int retCode) {
		}
	};
	protected TreeNode _cfg;
	protected int _slot; //第一个脚本索引
	protected int _slot2; //第二个脚本索引
	@Override
	public String type() {return "fldcmp";}
	@Override
	public int execute(TreeNode cfg,TreeNode node,int slot,int vid){
		UtilsField.setLogin(1);
		ControllerHelper.showMain();
		// Uses the slot argument directly; execute stores neither slot field.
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
		CmdHelper.sendMessage(_slot2,retCode,node);
	}
	@Override
	public void finish(TreeNode cfg,TreeNode node){
	}
}
