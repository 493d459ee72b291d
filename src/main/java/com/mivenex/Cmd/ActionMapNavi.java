/*
 * Completes its command slot with 0 right away; the "mode" read from cfg does not change what it
 * does.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;

public class ActionMapNavi implements IAction {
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
        String mode = cfg.get("mode");

        CmdHelper.sendMessage(slot, 0, null, true);
        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode data) {
    }
}
