package com.mivenex.Cmd;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;

/**
 * Opens the configured "url" with whatever app handles it.
 */
public class ActionMethodOpenUrl implements IAction {
    protected TreeNode _cfg;
    protected int _slot;

    @Override
    public String type() {
        return null;
    }

    @Override
    public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {
        Uri uri = Uri.parse(cfg.get("url"));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // No NEW_TASK flag, so this depends on the top activity's task; no handler means
        // ActivityNotFoundException, which is caught so the slot still completes.
        try {
            ConfigActivity.topActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }

        CmdHelper.sendMessage(slot, 0, null);
        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode data) {
    }
}
