/*
 * For the "set" action it stores the mode in the current device's lloc "eng" entry and pushes an
 * update. Otherwise it asks ConnTcpStatus.waitStart to wait for that mode and shows two loading
 * texts. When exceptinExecute runs while the slot is still held, a getStAcc reading equal to the
 * mode completes the slot with 0. Otherwise the first time shows a confirm dialog, where h1
 * restarts the wait and h2 sends -1, and a later time sends -1 directly.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class ActionDeviceStart implements IAction, IAction.Delegate{
	int _slot, _vid, _wait;
	TreeNode _cfg;
	
	@Override
	public String type(){
		return "";
	}
	
	@Override
	public int execute(final TreeNode cfg, TreeNode data, int slot, int vid) {
		String action = cfg.get("action");
		int mode = cfg.getInt("mode");
		
		_cfg = cfg;
		_slot = slot;
		_vid = vid;
		
		TreeNode dev = UtilsField.curdev();
		
		if(action.equals("set")){
			if(dev != null){
			    TreeNode lloc = dev.node("lloc");

			    // Both branches send the same update; the else branch first stores the new mode,
			    // e.g. mode 1 over a stored "0" becomes "1".
			    if(lloc.get("eng").equals(""+mode)){
				    UtilsField.sendUpdate(0, dev);
				}else{
					lloc.set("eng", "" + mode);
					UtilsField.sendUpdate(0, dev);
				}
			}
			
			CmdHelper.sendMessage(_slot, 0, null);
			
			return 0;
		}
		
		if(dev != null){
			dev.has("lloc");
		}
		
		// Starting at 0 lets the first exceptinExecute show the retry dialog once.
		_wait = 0;
		ConnTcpStatus.waitStart(this, mode);
		ControllerHelper.addLoadingText("lang.tips.share_hand");
		ControllerHelper.addLoadingText("lang.tips.wait_start");
		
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
		// Once the slot has been released, the call is ignored.
		if(CmdHelper.hasSlot(_slot)){
			TreeNode dev = UtilsField.curdev();
			
			if(dev != null){
				int mode = _cfg.getInt("mode");
				TreeNode lloc = dev.node("lloc");
				
				if(UtilsField.getStAcc(lloc) == mode){
					CmdHelper.sendMessage(_slot, 0, null);
					
					return;
				}else{
					dev.set("start_wait", "0");
				}
			}
			
			if(_wait == 0){
				_wait = 1;
				
				// The dialog is posted to the UI thread of the top activity.
				ConfigActivity.topActivity().runOnUiThread(new Runnable(){
				@Override
					public void run() {
						UtilsDialog.showConfirm("lang.alert.device.303120_wait", h1, h2);			
					}
				});
			}else{
				CmdHelper.sendMessage(_slot, -1, null);
			}
		}
	}

	Handler h1 = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			int mode = _cfg.getInt("mode");
			
			TreeNode dev = UtilsField.curdev();
			
			if(dev!=null){
				TreeNode lloc = dev.node("lloc");
				
				// The device may have reached the mode while the dialog was open, so the slot is
				// completed without waiting again.
				if(UtilsField.getStAcc(lloc) == mode){
					dev.set("start_wait", "0");
					
					CmdHelper.sendMessage(_slot, 0, null);
					
					return;
				}
			}
			
			// Set to 1 so that a failure after this retry sends -1 instead of showing another
			// dialog.
			_wait = 1;
			ConnTcpStatus.waitStart(ActionDeviceStart.this, mode);
			ControllerHelper.addLoadingText("lang.tips.share_hand");
			ControllerHelper.addLoadingText("lang.tips.wait_start");
        }
	};
	
	Handler h2 = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			CmdHelper.sendMessage(_slot, -1, null);
        }
	};

	@Override
	public void endExecute(int slot, TreeNode cfg) {
	}

}
