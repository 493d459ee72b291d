/*
 * Delivers the outcome of a command request either to the request's Android Handler or, through
 * CmdHelper, to a numbered slot; a code of 0 marks success.
 */
package com.mivenex.Utils;

import android.os.Handler;
import android.os.Message;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;

public class UtilsMsg {
    /**
     * On any message, sends -1 with no payload to its slot.
     */
    public static class HandlerAlert extends Handler {
        int _slot = 0;
        public HandlerAlert(int iSlot) {
            _slot = iSlot;
        }
        @Override
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot, -1, null);
        }
    }

    /**
     * Only code 0 is recorded: the content goes into r._rsp and the request is passed to
     * SendTcpStatus.onMsg. Any other code is dropped.
     */
    public static void status(CmdRequest r, int code, String content) {
        if(code != 0)
            return;
        r._rsp = content;
        Message m = new Message();
        m.obj= r;
        m.arg1 = 0;
        SendTcpStatus.onMsg(r);
    }

    /**
     * 状态消息
     */
    public static void process(CmdRequest r, int code, String content) {
        // The Message's obj depends on the code: the request itself for 0 and for negative codes,
        // and the raw content string for positive codes. Receivers must check arg1 before casting
        // obj. _rsp is set only on success.
        if(r._h == null)
            return;
        if(code == 0) {
            r._rsp = content;
            Message m = new Message();
            m.obj= r;
            m.arg1 = 0;
            r._h.sendMessage(m);
        }
        else if(code>0) {
            Message m = new Message();
            m.obj= content;
            m.arg1 = code;
            r._h.sendMessage(m);
        }
        else {
            Message m = new Message();
            m.obj= r;
            m.arg1 = code;
            r._h.sendMessage(m);
        }
    }


    /**
     * 发送处理回复数据
     */
    public static void response(CmdRequest r, int code, String content) {
        if(r._h != null) {
            Message msg = new Message();
            msg.arg1 = code;
            msg.obj = content;
            r._h.sendMessage(msg);
        }
        else {
            // With no Handler, the content is wrapped as a return code and sent to the request's
            // slot with 1.
            TreeNode o = new TreeNode();
            UtilsField.setRetCode(o, content);
            CmdHelper.sendMessage(r._slot, 1, o);
        }
    }

    /**
     * 发送处理回复数据
     */
    public static void response(int iSlot, int code, String content) {
        // content must not be null, since equals is called on it; both branches send with 0.
        TreeNode o = new TreeNode();
        UtilsField.setRetCode(o, content);
        if(content.equals("EC0130"))
            CmdHelper.sendMessage(iSlot, 0, o);
        else
            CmdHelper.sendMessage(iSlot, 0, o);
    }
}
