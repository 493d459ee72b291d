package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;

public class ActionDeviceStatus implements IAction, IAction.Delegate {
    int _vid;
    int _slot;
    int _wait;
    TreeNode _cfg;

    public  String type() { return ""; }

    /**
     * Returns -1 without signalling the slot when msg is null; on every other path the slot is
     * released with 0, whether or not a status was forwarded.
     */
    public int execute(TreeNode cfg, TreeNode msg, int slot, int vid) {
        String mode = cfg.get("mode");
        if (null == msg) {
            return -1;
        }
        // A non-empty "tid" marks a reply to a TCP status request; otherwise a "refresh" mode with
        // no "rows" asks the controller for a full update.
        if (!msg.get("tid").isEmpty()) {
            SendTcpStatus.onStatusRsp(msg);
        } else if (!msg.has("rows") && mode.equals("refresh")) {
            ControllerHelper.sendUpdate(0, null);
        }
        CmdHelper.sendMessage(slot, 0, null);
        return 0;
    }

    public void beginExecute(int errorCode, TreeNode errorInfo) { }
    public void exceptinExecute(int errorCode, TreeNode errorInfo) { }
    public void endExecute(int errorCode, TreeNode errorInfo) { }
    public void finish(TreeNode cfg, TreeNode msg) { }

    /**
     * Uses _slot, which execute never assigns, so this signals whatever _slot holds from
     * construction.
     */
    public void finishExecute(int errorCode, TreeNode errorInfo) {
        CmdHelper.sendMessage(_slot, 0, null);
    }
}
