/*
 * Requests the device list over TCP only when both ssk and uid are non-empty. The static _lastqry
 * limits sends to one every 20 seconds, shared by all instances. Skipped requests release the slot
 * at once. finish hands the returned rows to UtilsField.updateDevs and then releases the slot.
 */
package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionDeviceListTerm implements IAction, IAction.Delegate{
	static long _lastqry = 0;
	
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
		
		if(!UtilsField.ssk().isEmpty() && !UtilsField.uid().isEmpty()){
			// E.g. a call 15000 ms after the last send is skipped, while one at 20001 ms sends and
			// moves the timestamp.
			if(System.currentTimeMillis()-_lastqry>20000){
				_lastqry = System.currentTimeMillis();
				Command.sendTcp(cfg.get("code"), cfg, data, 1, slot);		
			}else{
				CmdHelper.delSlot(slot);
			}
		}else{
			CmdHelper.delSlot(slot);
		}		
		
		return 0;
	}

	@Override
	public void beginExecute(int slot, TreeNode cfg) {
	}

	@Override
	public void finish(TreeNode cfg, TreeNode resp) {
		if(resp==null){
			Log.i("lzhActionMngLogin", "null");
			return;
		}		
		
		UtilsField.tid();
		UtilsField.updateDevs(resp.node("body").node("rows"));
		
		CmdHelper.delSlot(_slot);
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
