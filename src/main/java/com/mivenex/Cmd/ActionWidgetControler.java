/*
 * Forwards a widget command to ControllerHelper.widgetControler, together with the extra value and
 * an animation flag, and then reports success to the slot. The delegate callbacks and the alert
 * callback do nothing.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;

public class ActionWidgetControler implements IAction, IAction.Delegate {
    protected TreeNode _cfg;
    protected int _slot;
    protected int _slot2;

    // 提示alter回调
    static Callback.Alert alertCallback = new Callback.Alert() {
        @Override
        public void execute(int result) {
        }
    };

    @Override
    public void beginExecute(int delay, TreeNode param) {}
    @Override
    public void exceptinExecute(int code, TreeNode param) {}
    @Override
    public void finishExecute(int code, TreeNode param) {}
    @Override
    public void endExecute(int code, TreeNode param) {}

    @Override
    public int execute(TreeNode cmd, TreeNode param, int slot, int extra) {
        // Animation is on by default: a missing "animated" gives true, "1" gives true, and "0" or
        // a negative value gives false.
        boolean isAnimated = cmd.get("animated").isEmpty() || cmd.getInt("animated") > 0;
        ControllerHelper.widgetControler(cmd, extra, isAnimated);
        // Success is sent as soon as widgetControler returns.
        CmdHelper.sendMessage(slot, 0, null);
        return 0;
    }

    @Override
    public void finish(TreeNode cmd, TreeNode par) {}

    @Override
    public String type() {
        return "fldcmp";
    }
}
