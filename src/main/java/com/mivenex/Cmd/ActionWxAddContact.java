/*
 * Every method is empty. execute returns 0 without sending any message to the slot, so a command
 * mapped to this action never receives an answer.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

public class ActionWxAddContact implements IAction, IAction.Delegate {
    int _slot;
    int _vid;
    TreeNode _cfg;

    @Override
    public void beginExecute(int delay, TreeNode par) {
    }
    @Override
    public void exceptinExecute(int code, TreeNode par) {}
    @Override
    public void endExecute(int vid, TreeNode par) {
    }
    @Override
    public void finishExecute(int slot, TreeNode par) {
    }

    @Override
    public int execute(TreeNode cmd, TreeNode par, int slot, int extra) {
        return 0;
    }

    @Override
    public void finish(TreeNode cmd, TreeNode data) {}

    @Override
    public String type() {
        return "";
    }
}
