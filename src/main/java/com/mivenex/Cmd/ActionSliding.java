/*
 * Opens, closes or toggles the main activity's side menu according to the config's "mode" ("open",
 * "close" or "sw"). It then always reports success to the slot; any other mode only reports. The
 * config, slot and view id are stored so that finishExecute and exceptinExecute can forward their
 * code and node to the same slot.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;

public class ActionSliding implements IAction,IAction.Delegate {
	protected TreeNode _cfg;
	protected int _slot; //第一个脚本索引
	protected int _vid; //view id
	@Override
	public String type() {return "if";}

	@Override
	public int execute(TreeNode cfg,TreeNode node,int slot,int vid){
		String mode = cfg.get("mode");
		_cfg = cfg;
		_slot = slot;
		_vid = vid;
		if(mode.equals("close")){
			ConfigActivity._mainActivity.closeMenu();
		}else if(mode.equals("open")){
			ConfigActivity._mainActivity.openMenu();
		}else if(mode.equals("sw")){
			ConfigActivity._mainActivity.switchMenu();
		}
		CmdHelper.sendMessage(slot,0,null);
		return 0;
	}

	@Override
	public void beginExecute(int retCode, TreeNode node) {
	}
	@Override
	public void finishExecute(int retCode, TreeNode node) {
		CmdHelper.sendMessage(_slot,retCode,node);
	}
	@Override
	public void endExecute(int retCode, TreeNode node) {
	}
	@Override
	public void exceptinExecute(int retCode, TreeNode node) {
		CmdHelper.sendMessage(_slot,retCode,node);
	}
	@Override
	public void finish(TreeNode cfg,TreeNode node){
	}
}
