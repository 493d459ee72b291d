/*
 * Copies the parameter node into the session transaction store at the path given by the command's
 * "field", asks the controller to refresh, and then reports success to the slot. The delegate
 * callbacks do nothing.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

public class ActionTransSet implements IAction, IAction.Delegate {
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
    public void finishExecute(int slot, TreeNode data) {
    }

    @Override
    public int execute(TreeNode cmd, TreeNode par, int slot, int extra) {
        String fld = cmd.get("field");
        // When par is null or "field" is empty, nothing is stored and no refresh is sent, but the
        // slot still receives code 0.
        if (par != null && !fld.isEmpty()) {
            UtilsApp.gsTrans().node(fld).replace(par);
            ControllerHelper.sendUpdate(0, null);
        }
        CmdHelper.sendMessage(slot, 0, null);
        return 0;
    }

    @Override
    public void finish(TreeNode cmd, TreeNode data) {}

    @Override
    public String type() {
        return "";
    }
}
