/*
 * Checks or sets the gearbox type of the current device. In "check" mode, "A" runs the config's
 * "AT" commands and completes the slot at once, "M" shows a confirm dialog whose two buttons reach
 * h1 and h2, and any other value shows an alert handled by hAlert. "set" mode stores data's
 * "gearbox" on the device and saves. execute keeps cfg and slot in _cfg and _slot because the
 * handlers run on the main looper after it has returned.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class ActionDeviceGearbox implements IAction, IAction.Delegate{
	int _slot, _vid;
	TreeNode _cfg;
	
	@Override
	public String type(){
		return "";
	}
	
	@Override
	public int execute(final TreeNode cfg, TreeNode data, int slot, int vid) {
		String mode = cfg.get("mode");
		
		_cfg = cfg;
		_slot = slot;
		
		TreeNode dev = UtilsField.curdev();
		
		// With no current device it sends -1 and returns before the mode is read, so neither
		// branch runs.
		if(dev==null){
			CmdHelper.sendMessage(_slot, -1, null);
			return -1;
		}
		
		// A mode other than "check" or "set" falls through to return 0 without any sendMessage
		// call for the slot.
		if(mode.equals("check")){
			String gearbox = dev.get("gearbox");
			
			if(gearbox.equals("A")){
				CmdHelper.execute(_cfg.node("AT"), -1, null, false, _cfg.get("session_trans"));
				CmdHelper.sendMessage(_slot, 0, null);
			}else if(gearbox.equals("M")){
				UtilsDialog.showConfirmConfig(cfg, h1, h2);
			}else{
				UtilsDialog.showAlert(cfg.node("alert"), hAlert);
			}
		}else if(mode.equals("set")){
			TreeNode dev1 = UtilsField.curdev();
			
			if(dev1!=null){
				dev1.set("gearbox", data.get("gearbox"));
			}
			
			CmdHelper.sendMessage(_slot, 0, null);
			UtilsField.save();
		}
		
		return 0;
	}

	/**
	 * First dialog button: runs the config's "button0" commands when present, otherwise sends 0
	 * for the slot; h2 does the same with "button1".
	 */
	Handler h1 = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			if(_cfg.has("button0")){
				CmdHelper.execute(_cfg.node("button0"), -1, null, false, _cfg.get("session_trans"));
			}else{
				CmdHelper.sendMessage(_slot, 0, null);
			}
        }
	};

	
	Handler h2 = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			if(_cfg.has("button1")){
				CmdHelper.execute(_cfg.node("button1"), -1, null, false, _cfg.get("session_trans"));
			}else{
				CmdHelper.sendMessage(_slot, 0, null);
			}
        }
	};
	
	/**
	 * Sends -1 for the slot first, then runs the config's "alert" commands.
	 */
	Handler hAlert = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			CmdHelper.sendMessage(_slot, -1, null);
			
			CmdHelper.execute(_cfg.node("alert"), -1, null, false, _cfg.get("session_trans"));
        }
	};
	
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
