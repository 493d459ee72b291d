/*
 * Sets or toggles the value bound to the view described by cfg, then asks UtilsField to push an
 * update. In "switch" mode, a bound "1" becomes "0" and any other value becomes "1". Any other
 * mode writes cfg's "value" verbatim, and the slot is then completed with 0.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

public class ActionFieldTouch implements IAction {
    protected TreeNode _cfg;
    protected int _slot;
    protected int _vid;

    @Override
    public String type() {
        return "fldmake";
    }

    @Override
    public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {
        String mode = cfg.get("mode");
        String value = cfg.get("value");
        String dir = cfg.get("bind");

        // With bind "dev", data is swapped for the current device node, keeping the passed node
        // when curdev returns null.
        if (dir.equals("dev")) {
            TreeNode d = UtilsField.curdev();
            if (d != null) {
                data = d;
            }
        }

        if (mode.equals("switch")) {
            if (ViewHelper.getBind(cfg).equals("1")) {
                ViewHelper.setBind(cfg, "0");
                UtilsField.sendUpdate(0, null);
            } else {
                ViewHelper.setBind(cfg, "1");
                UtilsField.sendUpdate(0, null);
            }
        } else {
            ViewHelper.setBind(cfg, value);
            UtilsField.sendUpdate(0, null);
        }
        CmdHelper.sendMessage(slot, 0, null);
        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode data) {
    }
}
