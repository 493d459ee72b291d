/*
 * Applies the "rows" of a data node either as module state or as expiry state. It then calls
 * CmdHelper.sendMessage with code 0 for the slot and stores today's date, formatted "Ymd", through
 * UtilsVar.setExpireQry.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;
import com.mivenex.payment.PayUtils;

public class ActionDeviceExpire implements IAction, IAction.Delegate{
	int _slot, _vid;
	TreeNode _cfg;
	
	@Override
	public String type(){
		return "";
	}
	
	@Override
	public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {		
		// Without data it returns -1 before sending anything for the slot or storing the date.
		if(data==null)return -1;
		
		TreeNode rows = data.node("rows");
		
		// Only a "module" value of exactly "1" takes this branch; any other value, including
		// empty, updates expiry and then runs PayUtils.checkExpire.
		if(data.get("module").equals("1")){
			UtilsField.updateModules(rows);
		}else{
			UtilsField.updateExpire(rows);
			PayUtils.checkExpire();
		}
		
		CmdHelper.sendMessage(slot, 0, null);
		
		UtilsVar.setExpireQry(DateTime.format("Ymd"));
		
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
