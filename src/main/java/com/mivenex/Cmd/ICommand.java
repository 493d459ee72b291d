package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/** A way of sending a command (TCP, HTTP, Bluetooth, SMS); its answer reaches the slot. */
public interface ICommand {
    int send(String trcd, TreeNode cfg, TreeNode keys, int mode, int slot);

    String type();

    void setDelegate(IAction.Delegate delegate);

    void onRequestCompleted(int code, String msg);
}
