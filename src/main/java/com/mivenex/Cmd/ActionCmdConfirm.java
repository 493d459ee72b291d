/*
 * Shows a confirm dialog built from the return code and message in the data node, offering to use
 * Bluetooth or to cancel. Both buttons report 0 on the stored slot through their main-looper
 * handlers, so the choice itself is not passed on. finishExecute and exceptinExecute forward a
 * result and then delete the slot.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class ActionCmdConfirm implements IAction, IAction.Delegate {
    protected TreeNode _cfg;
    protected int _slot;
    protected int _vid;

    /**
     * Use button: reports 0 on the slot stored by execute.
     */
    Handler useHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot, 0, null);
        }
    };

    /**
     * Cancel sends the same 0 as the use button, so the slot's receiver cannot tell the two apart.
     */
    Handler cancelHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot, 0, null);
        }
    };

    @Override
    public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {
        // Code and message come from the data node, not the config, so this expects the result of
        // an earlier command.
        String code = UtilsField.getRetCode(data);
        String msg = UtilsField.getRetMsg(data);
        String use = Lang.get("lang.bluetooth.usebt");
        String cancel = Lang.get("lang.common.cancel");
        _cfg = cfg;
        _slot = slot;
        _vid = vid;
        // The body is the returned message, a newline, then the localized text about sending by
        // Bluetooth; the button labels are localized too.
        UtilsDialog.showConfirm(null, code, msg + "\n" + Lang.get("lang.bluetooth.sendbt"), use, cancel, useHandler,
                cancelHandler);
        return 0;
    }

    @Override
    public void finishExecute(int result, TreeNode data) {
        // The result goes out before delSlot, so it is delivered while the slot still exists.
        CmdHelper.sendMessage(_slot, result, data);
        CmdHelper.delSlot(_slot);
    }

    @Override
    public void exceptinExecute(int result, TreeNode data) {
        // Same order as finishExecute: report first, then free the slot.
        CmdHelper.sendMessage(_slot, result, data);
        CmdHelper.delSlot(_slot);
    }

    @Override
    public void beginExecute(int result, TreeNode data) {
    }

    @Override
    public void endExecute(int result, TreeNode data) {
    }


    @Override
    public void finish(TreeNode cfg, TreeNode data) {
    }

    @Override
    public String type() {
        return "fldcmp";
    }
}
