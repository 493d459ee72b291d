/*
 * Opens the barcode capture screen over the top activity when the camera may be used, asking for
 * its result with request code 0. It then tells the slot at once that it succeeded, passing the
 * extra flag true. When the camera check fails, nothing is started and no message is sent. The
 * hCall handler, run on the main thread, reports failure code -1 to the stored slot.
 */
package com.mivenex.Cmd;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.karics.library.zxing.android.CaptureActivity;

public class ActionScanCode implements IAction {
    protected TreeNode _cfg;
    protected int _slot; //第一个脚本索引
    private static final int REQUEST_CODE_SCAN = 0;

    @Override
    public String type() {
        return "fldcmp";
    }
    Handler hCall = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot, -1, null);
        }
    };

    @Override
    public int execute(TreeNode cfg, TreeNode dest, int slot, int vid) {
        String mode = cfg.get("mode");
        _slot = slot;
        if (Utils.canCamera()) {
            Intent intent = new Intent(ConfigActivity.topActivity(), CaptureActivity.class);
            intent.putExtra("scanweb", "1");
            ConfigActivity.topActivity().startActivityForResult(intent, REQUEST_CODE_SCAN);
            CmdHelper.sendMessage(_slot, 0, null, true);
        }
        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode node) {
    }
}
