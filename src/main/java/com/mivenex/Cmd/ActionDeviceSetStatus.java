/*
 * Changes one field of the current device as the config directs. When something changed it calls
 * UtilsField.sendUpdate, and it always ends by calling sendMessage with 0 for the slot. An empty
 * mode writes the value as given, add and sub step and clamp, addcyc and subcyc step and wrap, and
 * not and nor toggle between 0 and 1. Fields under "air." then get linked switches adjusted. The
 * "number" entry selects float or int arithmetic.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionDeviceSetStatus implements IAction, IAction.Delegate{
	int _slot, _vid, _wait;
	TreeNode _cfg;
	
	@Override
	public String type(){
		return "";
	}
	
	/*
	 * cfg: field, value, mode (add, sub, addcyc, subcyc, not, nor)
	 * step, min, max, nexstep; number: float, else int
	 */
	@Override
	public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {
		TreeNode dev = UtilsField.curdev();
		String field = cfg.get("field");
		String value = cfg.get("value");
		String mode = cfg.get("mode");
		
		boolean changed = false;
		_slot = slot;
		_cfg = cfg;
		
		// With no mode the config value is written as is, even when empty, with no bounds applied.
		if(mode.isEmpty()){
			if(dev != null && !field.isEmpty()){
				dev.set(cfg.get("field"), cfg.get("value"));
				changed = true;
			}
		}else{
			// From here on dev is dereferenced unchecked, so a missing device or field is answered here.
			if(dev == null || field.isEmpty()){
				CmdHelper.sendMessage(_slot, 0, null);
				return 0;
			}
			
			// E.g. int value 9 with step 2 and max 10 sums to 11 and is clamped to 10; with
			// nexstep "1" the _up entry becomes 12 and _down becomes 8.
			if(mode.equals("add")){
				// Any "number" value other than "float", including empty, takes the int branch.
				if(_cfg.get("number").equals("float")){
					float step = _cfg.getFloat("step");
					float min = _cfg.getFloat("min");
					float max = _cfg.getFloat("max");
					float cur = dev.getFloat(field) + step;
					
					if(cur > max) cur = max;
					if(cur < min) cur = min;
					
					dev.set(field, "" + cur);
					
					// _up and _down hold the values one step above and one step below the stored
					// result.
					if(_cfg.get("nexstep").equals("1")){
						if(cur>max)	dev.set(field + "_up", "");
						else dev.set(field + "_up", "" + (cur + step));
						if(cur<min)	dev.set(field + "_down", "");
						else dev.set(field + "_down", "" + (cur - step));
					}
				}else{
					int step = _cfg.getInt("step");
					int min = _cfg.getInt("min");
					int max = _cfg.getInt("max");
					int cur = dev.getInt(field) + step;
					
					if(cur > max) cur = max;
					if(cur < min) cur = min;
					
					dev.set(field, "" + cur);
					
					if(_cfg.get("nexstep").equals("1")){
						if(cur>max)	dev.set(field + "_up", "");
						else dev.set(field + "_up", "" + (cur + step));
						if(cur<min)	dev.set(field + "_down", "");
						else dev.set(field + "_down", "" + (cur - step));
					}
				}
				
				changed = true;
			}else if(mode.equals("addcyc")){
				if(_cfg.get("number").equals("float")){
					float step = _cfg.getFloat("step");
					float min = _cfg.getFloat("min");
					float max = _cfg.getFloat("max");
					float cur = dev.getFloat(field) + step;
					
					if(cur > max) cur = min;
					
					dev.set(field, "" + cur);
				}else{
					int step = _cfg.getInt("step");
					int min = _cfg.getInt("min");
					int max = _cfg.getInt("max");
					int cur = dev.getInt(field) + step;
					
					if(cur > max) cur = min;
					
					dev.set(field, "" + cur);
				}
				
				changed = true;
			}else if(mode.equals("subcyc")){
				if(_cfg.get("number").equals("float")){
					float step = _cfg.getFloat("step");
					float min = _cfg.getFloat("min");
					float max = _cfg.getFloat("max");
					float cur = dev.getFloat(field) - step;
					
					if(cur < min) cur = max;
					
					dev.set(field, "" + cur);
				}else{
					int step = _cfg.getInt("step");
					int min = _cfg.getInt("min");
					int max = _cfg.getInt("max");
					int cur = dev.getInt(field) - step;
					
					if(cur < min) cur = max;
					
					dev.set(field, "" + cur);
				}
				
				changed = true;
			}else if(mode.equals("sub")){
				if(_cfg.get("number").equals("float")){
					float step = _cfg.getFloat("step");
					float min = _cfg.getFloat("min");
					float max = _cfg.getFloat("max");
					float cur = dev.getFloat(field) - step;
					
					if(cur < min)cur = min;
					
					dev.set(field, "" + cur);
					
					if(_cfg.get("nexstep").equals("1")){
						if(cur>max)	dev.set(field + "_up", "");
						else dev.set(field + "_up", "" + (cur + step));
						if(cur<min)	dev.set(field + "_down", "");
						else dev.set(field + "_down", "" + (cur - step));
					}
				}else{
					int step = _cfg.getInt("step");
					int min = _cfg.getInt("min");
					int max = _cfg.getInt("max");
					int cur = dev.getInt(field) - step;
					
					if(cur < min)cur = min;
					
					dev.set(field, "" + cur);
					
					if(_cfg.get("nexstep").equals("1")){
						if(cur>max)	dev.set(field + "_up", "");
						else dev.set(field + "_up", "" + (cur + step));
						if(cur<min)	dev.set(field + "_down", "");
						else dev.set(field + "_down", "" + (cur - step));
					}
				}
				
				changed = true;
			}else if(mode.equals("not") || mode.equals("nor")){
				if(dev.getInt(field)>0){
					dev.set(field, "0");
				}else{
					dev.set(field, "1");
				}
				
				changed = true;
			}
			
			// These air rules run after any non-empty mode, including one matched by no branch
			// above, and they read the value the field now holds. Switching air.sw off clears
			// auto, fog and ac.
			if(field.equals("air.sw") && dev.getInt(field) == 0){
				dev.set("air.auto", "0");
				dev.set("air.fw_fog", "0");
				dev.set("air.ac", "0");
				changed = true;
			}
			
			// Turning air.auto on also forces air.sw and air.ac on.
			if(field.equals("air.auto") && dev.getInt(field)>0){
				dev.set("air.sw", "1");
				dev.set("air.ac", "1");
				changed = true;
			}
			
			// Turning air.fw_fog on turns air.auto off.
			if(field.equals("air.fw_fog") && dev.getInt(field)>0){
				dev.set("air.auto", "0");
				changed = true;
			}
		}
		
		// An unknown mode on a field outside the air rules leaves changed false, so only the slot
		// message is sent.
		if(changed){
			UtilsField.sendUpdate(0, null);
		}
		
		CmdHelper.sendMessage(_slot, 0, null);
		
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
		CmdHelper.sendMessage(_slot, 0, null);
	}

	@Override
	public void exceptinExecute(int slot, TreeNode cfg) {
	}

	@Override
	public void endExecute(int slot, TreeNode cfg) {
	}

}
