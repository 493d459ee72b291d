package com.mivenex.Cmd;

import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionDeviceVibrate implements IAction, IAction.Delegate {
    int _vid;
    int _slot;
    TreeNode _cfg;

    public String type() { return ""; }

    /**
     * The "file" value is read but not used; the vibration length comes only from
     * UtilsField.virbate().
     */
    public int execute(TreeNode cfg, TreeNode msg, int slot, int vid) {
        cfg.get("file");
        // A zero or negative setting skips vibration, but the slot is still completed with 0.
        if (UtilsField.virbate() > 0) {
            MediaUtil.vibrate(UtilsField.virbate());
        }
        CmdHelper.sendMessage(slot, 0, null);
        return 0;
    }

    public void beginExecute(int errorCode, TreeNode errorInfo) { }
    public void endExecute(int errorCode, TreeNode errorInfo) { }
    public void exceptinExecute(int errorCode, TreeNode errorInfo) { }
    public void finishExecute(int errorCode, TreeNode errorInfo) { }
    public void finish(TreeNode cfg, TreeNode msg) { }
}
