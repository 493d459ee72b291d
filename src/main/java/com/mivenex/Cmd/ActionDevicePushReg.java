/*
 * Registers push details for the logged-in user by sending command 102101 over TCP with luid,
 * pushchnl, pushid and timezone. instance() lazily creates one shared object. execute takes its
 * own slot from CmdHelper.getSlot instead of using the slot passed in, and both finishExecute and
 * exceptinExecute release that slot.
 */
package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

public class ActionDevicePushReg implements IAction, IAction.Delegate{
	public static ActionDevicePushReg gsActionPushReg;
	
	int _slot, _vid;
	TreeNode _cfg;
	
	public ActionDevicePushReg(){
	}
	
	public static ActionDevicePushReg instance(){
		if(gsActionPushReg==null)gsActionPushReg = new ActionDevicePushReg();
		
		return gsActionPushReg;
	}
	
	@Override
	public String type(){
		return "";
	}
	
	@Override
	public int execute(final TreeNode cfg, TreeNode data, int slot, int vid) {
		String uid = UtilsField.getPushReg();
		
		_cfg = cfg;
		_slot = CmdHelper.getSlot(this, false);
		_vid = vid;
		
		UtilsField.getPushInfo();
		
		try{
			// Without a login uid nothing is sent, and the slot obtained above is left held.
			if(UtilsField.uid().isEmpty()){
				Log.e("lzhAction", "ActionPushReg not login");
				return 0;
			}
			
			Log.e("lzhAction", "ActionPushReg login");
			
			// Data without a pushid is swapped for a new node, so none of the caller's other
			// fields are sent; otherwise the caller's node is filled in place.
			if(data == null || data.get("pushid").isEmpty()){
				data = new TreeNode();
			}
			
			data.set("luid", UtilsField.uid());
			data.set("pushchnl", UtilsVar.pushChnl());
			data.set("pushid", UtilsVar.pushToken());
			data.set("timezone", "" + DateTime.timezone());
			
			Log.e("lzhuid : %s", uid);
			
			Command.sendTcp("102101", cfg, data, 1, _slot);
		}catch (NullPointerException e){
		}
		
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
		CmdHelper.delSlot(_slot);
	}

	@Override
	public void exceptinExecute(int slot, TreeNode cfg) {
		CmdHelper.delSlot(_slot);
	}

	@Override
	public void endExecute(int slot, TreeNode cfg) {
	}

}
