/*
 * Switches the main activity to the tab whose index is the config's "tabidx" value. It skips the
 * switch when no main activity exists and reports success to the slot either way. tabHandler runs
 * on the main thread and sends the same success message to the stored slot for any message it
 * receives. exceptinExecute forwards its code and node to _slot2.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;

public class ActionTabItem implements IAction,IAction.Delegate {
	protected TreeNode _msg;
	protected TreeNode _cfg;
	protected int _slot; //第一个脚本索引
	protected int _slot2; //第二个脚本索引
	@Override
	public String type() {return "fldcmp";}
	@Override
	public int execute(TreeNode cfg,TreeNode node,int slot,int vid){
		_slot = slot;
		int tabidx = cfg.getInt("tabidx");
		if(ConfigActivity._mainActivity!=null)
			ConfigActivity._mainActivity.setTabItem(tabidx);
		CmdHelper.sendMessage(_slot,0,null);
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

	Handler tabHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			CmdHelper.sendMessage(_slot,0,null);
		}
	};
}
