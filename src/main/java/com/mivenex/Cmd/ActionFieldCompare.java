/*
 * Checks two data fields named in cfg against each other, then either completes the command slot
 * with 0 or shows an alert and returns -1. The field names, input kind, compare mode and alert key
 * all come from cfg. The slot is kept in _slot so hCall, the handler given to the alert, can later
 * report -1 for that same slot.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

public class ActionFieldCompare implements IAction {
    static com.mivenex.Utils.Callback.Alert alertCallback = new com.mivenex.Utils.Callback.Alert() {
        @Override
        public void execute(int nIndex) {
        }
    };
    protected TreeNode _cfg;
    protected int _slot;
    /**
     * Whenever a message reaches this main-looper handler, it reports -1 for the stored slot; it
     * is passed to every alert shown by execute.
     */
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
        String input = cfg.get("input");
        String val1 = data.get(name1);
        String val2 = data.get(name2);
        String snop = cfg.get("compare");

        // Must be stored before any alert is shown, because hCall reads _slot rather than the
        // parameter.
        this._slot = slot;
        // Password inputs always require equal values and use a fixed alert key. Otherwise compare
        // mode "eq" fails when the values match, and any other mode fails when they differ. For
        // example, "abc" vs "abc" with "eq" shows cfg's alert and returns -1.
        if (input.equals("paswd")) {
            if (val1.compareTo(val2) != 0) {
                UtilsDialog.showAlert("lang.alert.field.paswdcmp", hCall);
                return -1;
            }
        } else {
            if (snop.equals("eq")) {
                if (val1.compareTo(val2) == 0) {
                    UtilsDialog.showAlert(cfg.get("alert"), hCall);
                    return -1;
                }
            } else {
                if (val1.compareTo(val2) != 0) {
                    UtilsDialog.showAlert(cfg.get("alert"), hCall);
                    return -1;
                }
            }
        }

        // Reached only when no alert was shown.
        CmdHelper.sendMessage(_slot, 0, null);
        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode data) {
    }
}
