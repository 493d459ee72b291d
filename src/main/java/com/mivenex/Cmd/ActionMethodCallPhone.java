/*
 * Opens the dialer with a number filled in: cfg "number" first, then the data field named by cfg
 * "field", then the view's bound value. ACTION_DIAL only fills in the number and does not place
 * the call. When all three sources are empty nothing starts, and the slot completes with 0 either
 * way.
 */
package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.ViewHelper;

public class ActionMethodCallPhone implements IAction {
    protected TreeNode _cfg;
    protected int _slot;

    @Override
    public String type() {
        return null;
    }

    @Override
    public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {
        String num = cfg.get("number");
        String field = cfg.get("field");
        if (num.isEmpty() && !field.isEmpty()) {
            num = data.get(field);
        }

        if (num.isEmpty() && ViewHelper.hasBind(cfg)) {
            num = ViewHelper.getBind(cfg);
        }

        if (!num.isEmpty()) {
            // The number is appended to "tel:" as is, with no formatting.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ConfigActivity.topActivity().startActivity(intent);
        }
        CmdHelper.sendMessage(slot, 0, null);
        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode data) {
    }
}
