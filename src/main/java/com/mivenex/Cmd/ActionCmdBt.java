/*
 * Sends a configured command over Bluetooth LE when BLESend says the link is valid, and otherwise
 * asks BluetoothControl why and shows a matching alert. The failure path hides the waiting dialog
 * but sends no result to the slot. Errors after sending come back through exceptinExecute, which
 * reports on the stored slot.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;

public class ActionCmdBt implements IAction, IAction.Delegate {
	protected TreeNode _cfg;
	protected int _slot;

	@Override
	public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {

		_cfg = cfg;
		_slot = slot;

		String code = cfg.get("code");
		int mode = UtilsField.getCmdMode(cfg);
		_cfg = cfg;

		// Only a valid BLE link gets the command; nothing is queued for later.
		if (BLESend.isValid()) {
			Command.sendBt(code, cfg, data, mode, slot);
		}
		else {
			// With no activity on top there is nothing to check against or show an alert on, so it
			// only hides the waiting dialog.
			if (ConfigActivity.topActivity() == null) {
				UtilsDialog.hideWaiting();
				return 0;
			}
			// Status 0 shows the near-car alert, a negative status the not-BLE alert and any
			// positive status the open-Bluetooth alert; a status of 2, for example, shows openbt.
			int status = BluetoothControl.cmdCheckBLE(ConfigActivity.topActivity());
			if (status == 0) {
				UtilsDialog.showAlert("lang.alert.ble.nearcar", null);
			}
            else if (status < 0) {
                UtilsDialog.showAlert("lang.alert.ble.notble", null);
            }
            else {
                UtilsDialog.showAlert("lang.alert.ble.openbt", null);
            }
            // The waiting dialog is hidden after any alert, since no reply will arrive to close
            // it.
            UtilsDialog.hideWaiting();
		}
		
		return 0;
	}

	@Override
	public void beginExecute(int result, TreeNode data) {
	}

	@Override
	public void endExecute(int result, TreeNode data) {
	}

	static Callback.Alert alertCallback = new Callback.Alert() {
		@Override
		public void execute(int auxData) {

		}
	};

	Handler msgHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
		}
	};

	@Override
	public void finishExecute(int result, TreeNode data) {
	}

	@Override
	public void exceptinExecute(int result, TreeNode data) {
		// Forwards the failure to the slot stored in execute.
		CmdHelper.sendMessage(_slot, result, data);
	}

	@Override
	public void finish(TreeNode cfg, TreeNode data) {
	}

	@Override
	public String type() {
		return "cmdbt";
	}
}
