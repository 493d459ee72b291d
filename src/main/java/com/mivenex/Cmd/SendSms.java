package com.mivenex.Cmd;

import android.telephony.SmsManager;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;

/**
 * Sends a command as a text message to the current device's SIM number ("sim"). The device
 * answers by its own message, so the slot is answered as soon as the message is handed to the
 * phone; a device without a number, or a command without a text, is answered EC0110.
 */
public class SendSms implements ICommand {
    protected IAction.Delegate _call;

    @Override
    public int send(String trcd, TreeNode cfg, TreeNode keys, int mode, int slot) {
        TreeNode dev = UtilsField.curdev();
        String phone = dev == null ? "" : dev.get("sim");
        String text = CmdBuilder.getSms(trcd, keys);
        if (_call != null)
            _call.beginExecute(0, keys);
        if (phone.isEmpty() || text.isEmpty()) {
            UtilsMsg.response(slot, mode, "EC0110");
            return -1;
        }
        SmsManager.getDefault().sendTextMessage(phone, null, text, null, null);
        UtilsMsg.response(slot, 0, UtilsField.gsCodeSuccessed);
        return 0;
    }

    @Override
    public String type() {
        return "cmdsms";
    }

    @Override
    public void setDelegate(IAction.Delegate delegate) {
        _call = delegate;
    }

    @Override
    public void onRequestCompleted(int code, String msg) {
        if (_call != null)
            _call.finishExecute(code, null);
    }
}
