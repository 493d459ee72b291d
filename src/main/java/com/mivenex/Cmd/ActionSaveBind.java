/*
 * Runs a bind-related command chosen by the config's "mode" value. "set" and "blebgforce" write
 * the config's "value" into the bound field and refresh the view. The four other ble modes open
 * power-saving or background settings through PowerSaver. Any other mode saves the view's bound
 * fields and persists them. Only the binding and saving branches report success to the slot; the
 * PowerSaver branches send no message from execute. An exception callback forwards its code and
 * node to the stored slot.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Callback;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.PowerSaver;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

public class ActionSaveBind implements IAction,IAction.Delegate {
	static Callback.Alert alertCallback = new Callback.Alert() {
		public void execute(int retCode) {
		}
	};
	protected TreeNode _cfg;
	protected int _slot; //第一个脚本索引
	@Override
	public String type() {return "fldcmp";}

	@Override
	public int execute(TreeNode cfg,TreeNode node,int slot,int vid){
		int _vid = vid;
		// _cfg and _slot are kept so that exceptinExecute can later report to the same slot.
		_cfg = cfg;
		_slot = slot;
		TreeNode ndParam = new TreeNode();
		String mode = cfg.get("mode");
		// This check heads the chain below, so "set" binds and reports once and skips the final
		// else.
		if(mode.equals("set")) {
			ViewHelper.setBind(cfg, cfg.get("value"));
			ViewHelper.setField(_vid, ndParam);
			ViewHelper.updateField(_vid, ndParam);
			CmdHelper.sendMessage(_slot, 0, null);
		}
		else if(mode.equals("blepower")){
			PowerSaver.powerSaverIntent(ConfigActivity.topActivity());
		}else if(mode.equals("blebgforce")){
			ViewHelper.setBind(cfg, cfg.get("value"));
			ViewHelper.setField(_vid, ndParam);
			ViewHelper.updateField(_vid, ndParam);
			CmdHelper.sendMessage(_slot, 0, null);
			// Background mode is started only after the slot has already been told of success.
			MyApplication.startBleBgForce();
		} else if(mode.equals("bledoze")){
			PowerSaver.requestChangeBatteryOptimizations();
		} else if(mode.equals("blerolechk")){
			PowerSaver.StartPowerSaverIntent(ConfigActivity.topActivity());
		}else if(mode.equals("bleautorun")){
			PowerSaver.jumpStartInterface(ConfigActivity.topActivity());
		}else {
			ViewHelper.saveBindField(_vid);
			UtilsField.save();
			CmdHelper.sendMessage(_slot, 0, null);
		}
		return 0;
	}

	@Override
	public void beginExecute(int retCode, TreeNode dest) {
	}
	@Override
	public void finishExecute(int retCode, TreeNode dest) {
	}
	@Override
	public void endExecute(int retCode, TreeNode dest) {
	}
	@Override
	public void exceptinExecute(int retCode, TreeNode dest) {
		CmdHelper.sendMessage(_slot,retCode,dest);
	}
	@Override
	public void finish(TreeNode cfg,TreeNode node){
	}
}
