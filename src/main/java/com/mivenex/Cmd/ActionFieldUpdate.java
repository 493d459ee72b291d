/*
 * Either saves chosen data fields into the shared runtime tree or refreshes a view from the swap
 * tree, as selected by cfg "mode". In "save" mode, each key of cfg's "runvar" node names a data
 * field, and its value is the runtime path to write. Otherwise, source "swap" redraws view vid
 * from the swap tree as it stands. Source "runtime" first rebuilds the swap tree from a runtime
 * subtree, and any other source does nothing before the slot completes with 0.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

import java.util.List;

public class ActionFieldUpdate implements IAction {
    protected TreeNode _cfg;
    protected int _slot;

    @Override
    public String type() {
        return null;
    }

    @Override
    public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {
        String mode = cfg.get("mode");
        String dir = cfg.get("source");

        if (mode.equals("save")) {
            if (cfg.has("runvar")) {
                TreeNode runvar = cfg.node("runvar");
                // For example, a runvar entry phone = "user.phone" copies data's phone into
                // runtime user.phone.
                List<String> vv = runvar.enumerator(-1);
                for (String o : vv) {
                    String value = runvar.get(o);
                    // An empty target path skips that key.
                    if (!value.isEmpty()) {
                        if (dir.equals("recv")) {
                            UtilsApp.gsRuntime().set(value, data.get(o));
                        } else {
                            UtilsApp.gsRuntime().set(value, data.get(o));
                        }
                    }
                }
                // Runs once after all keys are copied, and only when runvar exists.
                UtilsField.save();
            }
        } else {
            if (dir.equals("swap")) {
                ViewHelper.updateField(vid, UtilsApp.gsSwap());
            } else if (dir.equals("runtime")) {
                String path = cfg.get("path");
                String pid = cfg.get("node");

                // Clearing first means the view is given only the runtime subtree at path, placed
                // under node pid.
                UtilsApp.gsSwap().clear();
                UtilsApp.gsSwap().node(pid).copy(UtilsApp.gsRuntime().node(path));
                ViewHelper.updateField(vid, UtilsApp.gsSwap());
            }
        }

        CmdHelper.sendMessage(slot, 0, null);
        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode data) {
    }
}
