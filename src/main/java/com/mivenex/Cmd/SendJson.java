/*
 * Receives the results of a JSON command sent over TCP, on the main thread, and routes each
 * outcome by its return code. A parsed reply is checked against redirect, session, third-party
 * binding, account-lock, device-expiry, retry and success codes, and the resulting tree goes to
 * the command's slot through CmdHelper. Dialog buttons come back through the small handlers, which
 * resend the request through ConnTcp, start login or end the slot. When the config sets
 * waitstatus, setCheck arms a one-second poll of the current device. That poll finishes the slot
 * once a configured field reaches its value, or gives up when the request's expiry passes. hCall
 * cancels the poll after each message unless it returned early, as it does while waiting for
 * status.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

public abstract class SendJson implements ICommand {
    /**
     * Error and fallback results are answered on _slot, while most reply paths answer req._slot
     * taken from the incoming request.
     */
    int _slot, _mode, _vid;
    /**
     * The command config; the keys read here are flowchar, cache, skip, waitstatus, field and
     * value.
     */
    TreeNode _cfg;
    CmdRequest _req;
    protected IAction.Delegate _call;

    /**
     * Set to 1 once a 303120, 303121 or 303122 reply has marked the current device with
     * start_wait=1, so the error and timeout paths know to reset that flag to "0".
     */
    int startwait = 0;
    Handler checkHandler;
    Runnable checkRunnable;
    /**
     * _wait is the absolute expiry time in milliseconds for the status poll, or -1 once the
     * request is finished so that a run already posted does nothing. _tcheck is the device
     * lloc.sdt baseline that an update must exceed to count.
     */
    long _wait, _tcheck;

    /**
     * Builds a new main-looper Handler on each call and posts a forced device status query three
     * seconds later; the post is never cancelled.
     */
    public void delayQueryStatus() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SendAction.queryDevStForce();
            }
        }, 3000);
    }

    public void clearWaitStatus() {
        // Only commands whose config names a flowchar clear the wait state in ConnTcpStatus.
        if (!_cfg.get("flowchar").isEmpty()) {
            ConnTcpStatus.clearWait();
        }
    }
    @Override
    public void setDelegate(IAction.Delegate delegate) {
        _call = delegate;
    }
    @Override
    public void onRequestCompleted(int arg1, String data) {
        // The delegate gets this command's last parsed reply tree recv together with arg1.
        if (_call != null) {
            _call.finishExecute(arg1, recv);
        }
    }

    /**
     * When true, a TE0001 reply is dropped without answering the slot.
     */
    boolean _blesend = false;
    /**
     * Reused across messages: hCall clears it at the start of each message, so a tree handed out
     * for an earlier reply is emptied.
     */
    TreeNode recv = new TreeNode();
    /**
     * arg1 0 carries a CmdRequest with the raw response in _rsp, a positive arg1 carries a
     * transport error code string, and a negative arg1 carries another error code string.
     */
    public Handler hCall = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (recv == null) {
                recv = new TreeNode();
            } else {
                recv.clear();
            }
            try {
                // Once a Bluetooth send has marked the request "suc", the TCP reply is ignored,
                // and so is the poll cleanup at the end.
                if (_req._bleparm != null && _req._bleparm.equals("suc")) {
                    return;
                }
                if (msg.arg1 == 0) {
                    CmdRequest req = (CmdRequest) msg.obj;
                    _req = req;
                    // Attaching recv to the request lets the redirect branch below read the reply
                    // body through req._trecv.
                    _req._trecv = recv;
                    if (req._rsp.length() > 0) {
                        if (TreeJson.parse(recv, req._rsp)) {
                            // req_rsp=1 marks the tree as a parsed server reply.
                            recv.set("req_rsp", "1");
                            String ret = recv.get("sys_head.ret_code");
                            MediaUtil.onError(ret);
                            Log.i("lzhgsTxnRecv()", ret);
                            // If a trcd containing 100010 gets SCDM06 while the app is not already
                            // on the first fixed domain, the body is filled with fixed server
                            // settings and the code becomes DOMAIN, so the branch below applies
                            // them. Once on that domain the rewrite no longer fires, which
                            // prevents a loop.
                            if (req._trcd.contains("100010") && ret.equals("SCDM06") && !Server.getDomain().equals("cmd1.example")) {  // 备用方案
                                TreeNode domain = req._trecv.node("body");
                                domain.set("domain", "cmd1.example");
                                domain.set("domain2", "cmd2.example");
                                domain.set("domain3", "cmd3.example");
                                domain.set("ip", "203.0.113.10");
                                domain.set("portcmd", "3050");
                                domain.set("portst", "3010");
                                ret = "DOMAIN";
                            }
                            // Server is reinitialised from the reply body, and the request is
                            // pointed at the new address, port and timeout, marked redirect=1 and
                            // queued again. The slot gets no answer until the resent request
                            // replies.
                            if (ret.equals("DOMAIN")) {
                                Server.init(req._trecv.node("body"));
                                req._keys.set("redirect", "1");
                                req._ip = Server.getIp();
                                req._domain = Server.getDomain();
                                req._domain2 = Server.getDomain2();
                                req._domain3 = Server.getDomain3();
                                req._port = Server.getPortCmd();
                                req._timeout = Server.getTimeout();
                                ConnTcp.putRequest(_req);
                                return;
                            } else if (ret.compareTo("SE1001") == 0 || ret.compareTo("SE1002") == 0 || ret.compareTo("SE2251") == 0 || ret.compareTo("SE0002") == 0 || ret.compareTo("SE0003") == 0) {
                                CmdHelper.delSlot(_slot);
                                if (ConfigActivity.topActivity() != null && ConfigActivity.topActivity().isLocked()) {
                                    hLogin.sendEmptyMessage(0);
                                }
                                else if (!UtilsField.btOffline() && !UtilsField.uid().isEmpty()) {
                                    UtilsField.runtime().clear();
                                    UtilsDialog.showAlert("lang.alert.user.relogin", hLogin);
                                }
                            } else {
                                if (ret.equalsIgnoreCase("TH0001")) {
                                    UtilsDialog.hideWaiting();
                                    // The third-party channel decides the path: qq or wx ends the
                                    // slot and starts the matching binding, and any other value
                                    // passes the reply to the slot.
                                    if (UtilsApp.gsSwap().get("third.chnl").equals("qq")) {
                                        CmdHelper.delSlot(req._slot);
                                        SendAction.bindqq();
                                    } else if (UtilsApp.gsSwap().get("third.chnl").equals("wx")) {
                                        CmdHelper.delSlot(req._slot);
                                        SendAction.bindwx();
                                    } else {
                                        CmdHelper.sendMessage(req._slot, 0, recv);
                                    }
                                }
                                else if (ret.equalsIgnoreCase("SC0014")) {
                                    UtilsDialog.hideWaiting();
                                    TreeNode msgcfg = Lang.node("lang.alert.user_lock");
                                    String title = recv.get("sys_head.ret_msg");
                                    UtilsField.getRetMsg(recv);
                                    // The two buttons route to the static l1, which resets the
                                    // login phone, and to h2, which ends the slot.
                                    UtilsDialog.showConfirm(msgcfg, ret, title, msgcfg.get("button1"), msgcfg.get("button2"), l1, h2);
                                }
                                else if (ret.equals("SE0011")) {                               // 设备过期
                                    // The device list is flagged for reload, and a non-empty
                                    // expire_date is stored on the current device before the reply
                                    // is passed on.
                                    UtilsVar.setDevReload("1");
                                    String expire_date = recv.get("body.expire_date");
                                    if (!expire_date.isEmpty()) {
                                        UtilsField.curdev().set("expire_date", expire_date);
                                    }
                                    CmdHelper.sendMessage(req._slot, 0, recv);
                                }
                                else if (ret.substring(0, 2).equals("CR")) {                    // 处理异常
                                    TreeNode msgcfg = Lang.node("lang.alert.retry_force");
                                    String title = UtilsField.getRetMsg(recv);
                                    UtilsDialog.showConfirm(msgcfg, ret, title, msgcfg.get("button1"), msgcfg.get("button2"), h1, h2);
                                }
                                else if (ret.equals("TE0001")) {                               // 蓝牙发送,TCP不处理
                                    if (_blesend) return;
                                    CmdHelper.sendMessage(req._slot, 0 , recv);
                                } else if (ret.equals("000000") || recv.get("sys_head.status").equals("S")) {
                                    CmdTransfer.checkResp(recv);
                                    ControllerHelper.onNotify(_cfg, recv);
                                    MediaUtil.onCommand(req._trcd);
                                    // With a cache key, the reply body is copied into the app
                                    // transaction cache under that key.
                                    if (!_cfg.get("cache").isEmpty()) {
                                        UtilsApp.gsTxnCache().node(_cfg.get("cache")).copy(recv.node("body"));
                                    }
                                    if (_req._trcd.equals("303125")) Command._sttime = 0;
                                    // The 3031 prefix test reads the shared Command._trcd rather
                                    // than this request's code; for example, a Command._trcd of
                                    // 303120 schedules the delayed status query.
                                    if (_req._trcd != null && _req._trcd.length() >= 6 && Command._trcd.length() >= 6 && Command._trcd.substring(0, 4).equals("3031")) {
                                        delayQueryStatus();
                                    }
                                    // A positive skip suppresses the slot answer entirely.
                                    if (_cfg.getInt("skip") <= 0) {
                                        if (_cfg.getInt("waitstatus") > 0) {
                                            // With a poll armed, the slot is not answered here.
                                            // _tcheck is zeroed so that any device update with a
                                            // positive lloc.sdt counts, and the return keeps the
                                            // poll alive so the runnable can finish the slot.
                                            if (checkHandler != null) {
                                                _tcheck = 0;
                                                if (_req._trcd.equals("303120") || _req._trcd.equals("303121") || _req._trcd.equals("303122")) {
                                                    TreeNode dev = UtilsField.curdev();
                                                    if (dev != null) {
                                                        dev.set("start_wait", "1");
                                                        startwait = 1;
                                                    }
                                                }
                                                // The toast shows unless the loading text setting is
                                                // "hide".
                                                if (!UtilsApp.gsAppCfg().get("widget.loading.text").equals("hide")) {
                                                    ToastUtil.makeText(Lang.get("lang.tips.wait_execute"), Gravity.CENTER);
                                                }
                                                return;
                                            } else {
                                                CmdHelper.sendMessage(req._slot, 0, recv);
                                            }
                                        } else {
                                            CmdHelper.sendMessage(req._slot, 0, recv);
                                        }
                                    }
                                } else {
                                    if (_cfg.getInt("skip") <= 0) {
                                        CmdHelper.sendMessage(req._slot, 0, recv);
                                    }
                                }
                            }
                        } else {
                            // A reply that fails to parse is answered as EC0150 on _slot.
                            recv.clear();
                            UtilsField.setRetCode(recv, "EC0150");
                            CmdHelper.sendMessage(_slot, 0, recv);
                        }
                    } else {
                        // An empty response shows an alert whose handler hAlert fails the slot
                        // with -1.
                        UtilsDialog.showAlert("lang.alert.invalidResponse", hAlert);
                    }
                }
                else if (msg.arg1 > 0) {
                    // Clears the start_wait flag this command set before reporting the error.
                    if (startwait == 1) {
                        TreeNode dev = UtilsField.curdev();
                        if (dev != null) dev.set("start_wait", "0");
                    }
                    recv.clear();
                    String subret = (String) msg.obj;
                    // EC0120 gets no answer here, and EC0121 and EC0122 only hide the waiting
                    // indicator. Any other code is answered only when the config has no skip
                    // string at all, so even skip "0" suppresses it.
                    if (!subret.equals("EC0120")) {
                        if (subret.equals("EC0121") || subret.equals("EC0122")) {
                            UtilsDialog.hideWaiting();
                        }
                        else if (_cfg.get("skip").isEmpty()) {
                            UtilsField.setRetCode(recv, (String)msg.obj);
                            CmdHelper.sendMessage(_slot, 0 , recv);
                        }
                    }
                }
                else {
                    // A negative arg1 follows the same path, except that EC0120 and skip are
                    // treated like any other code.
                    recv.clear();
                    String subret = (String) msg.obj;
                    if (subret.equals("EC0121") || subret.equals("EC0122")) {
                        UtilsDialog.hideWaiting();
                    } else {
                        recv.clear();
                        UtilsField.setRetCode(recv, (String)msg.obj);
                        CmdHelper.sendMessage(_slot, 0 , recv);
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a failed cast of msg.obj, answers the slot with -1 and no
                // tree.
                e.printStackTrace();
                CmdHelper.sendMessage(_slot, -1, null);
            }
            // Cancels a pending status poll, and setting _wait to -1 makes any run already posted
            // return at once.
            if (checkHandler != null && checkRunnable != null) {
                checkHandler.removeCallbacks(checkRunnable);
                checkRunnable = null;
            }
            _wait = -1;
        }
    };

    /**
     * Static, so all instances share it; it only resets the login phone.
     */
    public static Handler l1 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            SendAction.resetLoignPhone();
        }
    };

    public Handler hLogin = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            SendAction.login();
        }
    };

    public Handler hAlert = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot, -1, null);
        }
    };

    public Handler h1 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // arg1 -1 fails the slot. Any other value rebuilds the TCP request from a copy of the
            // original keys plus force_retry=1 and queues it again, leaving _req._keys unchanged.
            if (msg.arg1 == -1) {
                CmdHelper.sendMessage(_slot, -1, null);
            } else {
                TreeNode ptxn = new TreeNode();
                ptxn.copy(_req._keys);
                ptxn.set("force_retry", "1");
                _req._req = CmdBuilder.getTcp(_req._trcd, ptxn);
                ConnTcp.putRequest(_req);
            }
        }
    };

    public Handler h2 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Ends the slot without sending it any answer.
            CmdHelper.delSlot(_slot);
            UtilsDialog.hideWaiting();
        }
    };

    public Handler b1 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // arg1 -1 fails the slot; otherwise it checks the Bluetooth permission and enables
            // BLE.
            if (msg.arg1 == -1) {
                CmdHelper.sendMessage(_slot, -1, null);
            } else {
                BluetoothControl.checkBlePermission();
                BluetoothControl.enableBLE(MyApplication.getInstance());
                UtilsDialog.hideWaiting();
            }
        }
    };

    @Override
    public String type() {
        return "cmdjson";
    }

    /**
     * Relies on checkHandler being non-null whenever checkRunnable is set, which holds because
     * setCheck creates them together.
     */
    void clearCheck() {
        if (checkRunnable != null) {
            checkHandler.removeCallbacks(checkRunnable);
            checkRunnable = null;
        }
    }
    /**
     * Needs _req to be set first, since it reads _req._expire. It arms only when waitstatus is
     * positive.
     */
    void setCheck() {
        if (_cfg != null && _cfg.getInt("waitstatus") > 0) {
            // The expiry is compared with System.currentTimeMillis, so it is an absolute
            // millisecond timestamp.
            _wait = _req._expire;
            checkHandler = new Handler(Looper.getMainLooper());
            checkRunnable = new Runnable() {
                @Override
                public void run() {
                    if (_wait < 0) return;
                    TreeNode dev = UtilsField.curdev();
                    if (dev != null) {
                        // Success needs a device update newer than the baseline and the configured
                        // field equal to the configured value. If field or value is empty, this
                        // can never match, and the poll runs until expiry.
                        if (dev.getLong("lloc.sdt") > _tcheck && !_cfg.get("value").isEmpty() && !_cfg.get("field").isEmpty() && dev.get(_cfg.get("field")).equals(_cfg.get("value"))) {
                            Log.i("lzhcheck", dev.get(_cfg.get("field")) + " " + _cfg.get("value"));
                            _wait = -1;
                            CmdHelper.sendMessage(_req._slot, 0, null);
                            CmdHelper.delSlot(_req._slot);
                            UtilsDialog.hideWaiting();
                        } else if (System.currentTimeMillis() > _wait) {
                            if (startwait == 1) dev.set("start_wait", "0");
                            ToastUtil.makeText(Lang.get("lang.tips.res_unknown"), Gravity.CENTER);
                            CmdHelper.sendMessage(_req._slot, -1, null);
                        } else {
                            checkHandler.postDelayed(checkRunnable, 1000);
                        }
                    }
                }
            };
            TreeNode dev = UtilsField.curdev();
            if (dev != null && checkHandler != null) {
                // The baseline is taken now, so only later device updates count, until a success
                // reply zeroes it.
                _tcheck = dev.getLong("lloc.sdt");
                checkHandler.postDelayed(checkRunnable, 1000);
            }
        }
    }
}
