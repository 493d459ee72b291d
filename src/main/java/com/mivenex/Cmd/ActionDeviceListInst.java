/*
 * Sends the config's code over TCP, with a mode taken from UtilsField.getCmdMode. In finish it
 * replaces the "lloc" node of each stored device that matches a returned row by tid. When a row's
 * tid is the current one, the selection is refreshed as well.
 */
package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionDeviceListInst implements IAction, IAction.Delegate{
	int _slot, _vid;
	TreeNode _cfg;
	
	@Override
	public String type(){
		return "";
	}
	
	@Override
	public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {
		_slot = slot;
		_vid = vid;
		
		int mode = UtilsField.getCmdMode(cfg);
		
		Command.sendTcp(cfg.get("code"), cfg, data, mode, slot);		
		
		return 0;
	}

	@Override
	public void beginExecute(int slot, TreeNode cfg) {
	}

	@Override
	public void finish(TreeNode cfg, TreeNode resp) {
		// A null response is only logged, and no device is changed.
		if(resp==null){
			Log.i("lzhActionMngLogin", "null");
			return;
		}
		
		String tid = UtilsField.tid();
		
		TreeNode devs = resp.node("body").node("rows");
		
		for(String key: devs.enumerator(-1)){
			TreeNode dev = devs.node(key);
			String data_tid = dev.get("tid");
			
			// Rows without a tid are skipped.
			if(!data_tid.isEmpty()){
				TreeNode device = UtilsField.getDevice(data_tid);
				
				if(device != null){
					// Cleared first so that keys from the old lloc are gone before the response's
					// lloc is copied in.
					device.node("lloc").clear();
					device.node("lloc").copy(dev.node("lloc"));
				}
				
				//初始化当前tid信息
				if(tid.equals(data_tid)){
					UtilsField.updateSelDev(device);
				}
			}
		}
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
