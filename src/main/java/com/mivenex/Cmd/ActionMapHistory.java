/*
 * Requires two data fields named in cfg to hold equal strings before the command goes on. A
 * mismatch shows cfg's alert and leaves the slot to hCall, which reports -1 when it gets a
 * message. A match completes the slot with 0 at once, and execute returns 0 in both cases.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

public class ActionMapHistory implements IAction {
    protected TreeNode _cfg;
    protected int _slot;
    Handler hCall = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot, -1, null);
        }
    };

    @Override
    public String type() {
        return "fldcmp";
    }

    @Override
    public int execute(TreeNode cfg, TreeNode data, int slot, final int vid) {
        String name1 = cfg.get("first");
        String name2 = cfg.get("second");
        String val1 = data.get(name1);
        String val2 = data.get(name2);

        // Stored before the alert so hCall reports this slot; a later execute on the same instance
        // would replace it.
        this._slot = slot;
        if (!val1.equals(val2)) {
            UtilsDialog.showAlert(cfg.get("alert"), hCall);
        } else {
            CmdHelper.sendMessage(_slot, 0, null, true);
        }
        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode data) {
    }
}
