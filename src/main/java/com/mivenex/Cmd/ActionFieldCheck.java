package com.mivenex.Cmd;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

public class ActionFieldCheck implements IAction, IAction.Delegate {
    protected TreeNode _cfg;
	protected int _vid;
	protected int _slot;

	public String type() { return "fldcmp"; }

	/**
	 * The built-in inputs check minimum length only: "lname" needs at least 4 characters, "phone"
	 * and "paswd" at least 6. For "field", a minLen or maxLen of 0 or less disables that bound, so
	 * 3 to 8 accepts lengths 3 through 8. Unknown input types pass.
	 */
	public int execute(TreeNode cfg, TreeNode msg, int slot, int vid) {
		String field = cfg.get("field");
		String input = cfg.get("input");
		String value = msg.get(field);
		_cfg = cfg;
		_slot = slot;
		_vid = vid;
		// A failed check returns -1 and leaves the slot open until the alert's handler signals it.
		if (input.equals("lname")) {
			if (value.length() < 4) {
				showAlert("lang.alert.field.lname", h1);
				return -1;
			}
		} else if (input.equals("phone")) {
			if (value.length() < 6) {
				showAlert("lang.alert.field.phone", h1);
				return -1;
			}
		} else if (input.equals("paswd")) {
			if (value.length() < 6) {
				showAlert("lang.alert.field.paswd", h1);
				return -1;
			}
		} else if (input.equals("field")) {
			int minLen = cfg.getInt("minLen");
			int maxLen = cfg.getInt("maxLen");
			if (minLen > 0 && value.length() < minLen) {
				showAlert(cfg.get("alert"), h1);
				return -1;
			}
			if (maxLen > 0 && value.length() > maxLen) {
				showAlert(cfg.get("alert"), h1);
				return -1;
			}
		}
		CmdHelper.sendMessage(_slot, 0, null);
		return 0;
	}

	public void beginExecute(int errorCode, TreeNode errorInfo) { }
	public void exceptinExecute(int errorCode, TreeNode errorInfo) {
		CmdHelper.sendMessage(_slot, errorCode, errorInfo);
		CmdHelper.delSlot(_slot);
	}
	public void endExecute(int errorCode, TreeNode errorInfo) { }
	public void finish(TreeNode cfg, TreeNode msg) { }
	public void finishExecute(int errorCode, TreeNode errorInfo) { }

	/**
	 * The hcomfirm argument is ignored. Confirm mode shows cfg "alert" instead of the alert key
	 * passed in, and hands control to hc1 or hc2.
	 */
	public void showAlert(String alert, Handler hcomfirm) {
		if (_cfg.get("mode").equals("confirm")) {
			UtilsDialog.showConfirm(_cfg.get("alert"), hc1, hc2);
		} else {
			UtilsDialog.showAlert(alert, h1);
		}
	}

    @SuppressLint("HandlerLeak")
	Handler h1 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			CmdHelper.sendMessage(_slot, -1, null);
		}
	};

    @SuppressLint("HandlerLeak")
    Handler hc1 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.arg1 == -1) {
                CmdHelper.sendMessage(_slot, -1, null);
            } else {
                if (_cfg.has("button0")) {
					TreeNode button = _cfg.node("button0");
					CmdHelper.execute(button, _vid, ActionFieldCheck.this, false, _cfg.get("session_trans"));
				} else {
                    CmdHelper.sendMessage(_slot, -1, null);
                }
            }
        }
    };

    @SuppressLint("HandlerLeak")
	Handler hc2 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			if (message.arg1 == -1) {
				CmdHelper.sendMessage(_slot, -1, null);
			} else {
				if (_cfg.has("button1")) {
					TreeNode button = _cfg.node("button1");
					CmdHelper.execute(button, _vid, ActionFieldCheck.this, false, _cfg.get("session_trans"));
					CmdHelper.delSlot(_slot);
				} else {
					CmdHelper.sendMessage(_slot, -1, null);
				}
			}
		}
	};
}
