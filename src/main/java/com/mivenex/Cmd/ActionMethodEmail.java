/*
 * Opens an email composer addressed to the first non-empty source: cfg "email", then the data
 * field named by "field", then the view's bound value. ACTION_SENDTO with a mailto: URI limits the
 * choice to apps that handle that scheme. A fixed subject goes in EXTRA_SUBJECT. Nothing starts
 * when no address is found, and the slot completes with 0 either way.
 */
package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.ViewHelper;

public class ActionMethodEmail implements IAction {
    protected TreeNode _cfg;
    protected int _slot;

    @Override
    public String type() {
        return null;
    }

    @Override
    public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {
        // num holds an email address here, not a number.
        String num = cfg.get("email");
        String field = cfg.get("field");
        if (num.isEmpty() && !field.isEmpty()) {
            num = data.get(field);
        }

        if (num.isEmpty() && ViewHelper.hasBind(cfg)) {
            num = ViewHelper.getBind(cfg);
        }

        if (!num.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + num));
            String subject = "Sales";
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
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
