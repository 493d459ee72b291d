/*
 * Copies non-empty display fields from data onto the stored device record for a tid. When data
 * names no tid, the current one is used. It saves devices only when that record exists, and calls
 * sendMessage with 0 either way.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionDeviceInfo implements IAction, IAction.Delegate{
	int _slot, _vid;
	TreeNode _cfg;
	
	@Override
	public String type(){
		return "";
	}
	
	@Override
	public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {
		String tid = UtilsField.getTid(data);
		
		if(tid.isEmpty())tid = UtilsField.tid();
		
		TreeNode device = UtilsField.getDevice(tid);
		
		if(device != null){
			String dicon = data.get("vel_icon");
			if(!dicon.isEmpty()){
				device.set("dicon", dicon);
			}
			
			// A non-empty vel_lpn also sets dev_name, but a non-empty dev_name checked next
			// overrides it; e.g. vel_lpn "A1" with dev_name "Car" leaves dev_name "Car".
			String vel_lpn = data.get("vel_lpn");
			if(!vel_lpn.isEmpty()){
				device.set("vel_lpn", vel_lpn);
				device.set("dev_name", vel_lpn);
			}
			
			String dev_name = data.get("dev_name");
			if(!dev_name.isEmpty()){
				device.set("dev_name", dev_name);
			}
			
			String skin = data.get("skin");
			if(!skin.isEmpty()){
				device.set("skin", skin);
			}
			
			// Only an edit to the current tid refreshes the selected device through updateSelDev.
			if(tid.equals(UtilsField.tid()))UtilsField.updateSelDev(device);
			
			UtilsField.saveDevs();
		}
		
		CmdHelper.sendMessage(slot, 0, null);
		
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
