/*
 * Handles JSON command results in the background on the main thread, with a narrower set of return
 * codes than the foreground handler. It falls back to Bluetooth when the server returns TE0001 or
 * the transport reports EC0120. Each outcome answers the slot through CmdHelper, ends it, or waits
 * on a dialog handler. retryHandler resends with force_retry, cancelHandler ends the slot,
 * bleHandler passes the request to BluetoothControl.checkBLE, and hLogin starts login. There is no
 * status polling or caching, and successful replies go to the slot as they are.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

public abstract class SendJsonBg implements ICommand {
    int _slot, _mode, _vid;
    TreeNode _cfg;
    CmdRequest _req;
    protected IAction.Delegate _call;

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
        // The delegate gets the reused recv tree together with arg1.
        if (_call != null) {
            _call.finishExecute(arg1, recv);
        }
    }
    /**
     * Reused across messages and cleared at the start of each one, so a tree handed out earlier is
     * emptied.
     */
    TreeNode recv = new TreeNode();
    Handler hCall = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (recv == null) {
                recv = new TreeNode();
            } else {
                recv.clear();
            }
            // The arg1 0 path clears this again before parsing, so parsed replies lack req_rsp.
            // Trees built for a positive arg1 keep it.
            recv.set("req_rsp", "1");

            try {
                if (msg.arg1 == 0) {
                    // _req is not updated from this request except in the TE0001 Bluetooth branch.
                    // retryHandler and the EC0120 fallback therefore use whatever _req was last
                    // stored.
                    CmdRequest req = (CmdRequest) msg.obj;
                    req._trecv = recv;
                    if (req._rsp.length() > 0) {
                        recv.clear();
                        if (TreeJson.parse(recv, req._rsp)) {
                            String ret = recv.get("sys_head.ret_code");
                            Log.i("lzhgsTxnRecv()", ret);
                            // Session codes end the slot, then start login at once if the top
                            // activity is locked, or else show the relogin alert.
                            if (ret.compareTo("SE1001") == 0 || ret.compareTo("SE1002") == 0 || ret.compareTo("SE2251") == 0 || ret.compareTo("SE0002") == 0 || ret.compareTo("SE0003") == 0) {
                                CmdHelper.delSlot(_slot);
                                if (ConfigActivity.topActivity().isLocked()) {
                                    hLogin.sendEmptyMessage(0);
                                } else {
                                    UtilsDialog.showAlert("lang.alert.user.relogin", hLogin);
                                }
                            } else if (ret.equals("SE0011")) {                               // 设备过期
                                // The device list is flagged for reload, and a non-empty
                                // expire_date is stored on the current device before the reply
                                // goes on.
                                UtilsVar.setDevReload("1");
                                String expire_date = recv.get("body.expire_date");
                                if (!expire_date.isEmpty()) {
                                    UtilsField.curdev().set("expire_date", expire_date);
                                }
                                CmdHelper.sendMessage(req._slot, 0, recv);
                            } else if (ret.substring(0, 2).equals("CR")) {                              // 处理异常
                                TreeNode msgcfg = Lang.node("lang.alert.retry_force");
                                String title = UtilsField.getRetMsg(recv);
                                UtilsDialog.showConfirm(msgcfg, ret, title, msgcfg.get("button1"), msgcfg.get("button2"), retryHandler, cancelHandler);
                            } else if (ret.equals("TE0001")) {                               // 蓝牙发送, TCP不处理
                                // With BLE support and a device online, the request is stored in
                                // _req and resent through SendBLE, with no slot answer here. If
                                // offline and Command._trcd starts with 303, the user is asked to
                                // enable Bluetooth. Otherwise the reply goes to the slot.
                                if (UtilsField.supportBtBle()) {
                                    if (UtilsField.getBtOnline(null) > 0) {
                                        _req = req;
                                        SendBLE ble = new SendBLE();
                                        ble.send(_req);
                                    } else if (Command._trcd.length() >= 6 && Command._trcd.substring(0,3).equals("303")) {
                                        TreeNode btcfg = Lang.node("lang.alert.retry_btalert");
                                        UtilsDialog.showConfirm(btcfg, ret, UtilsField.getRetMsg(recv) + "!\n" + btcfg.get("message"), btcfg.get("button1"), btcfg.get("button2"), bleHandler, cancelHandler);
                                    } else {
                                        CmdHelper.sendMessage(req._slot, 0 , recv);
                                    }
                                } else {
                                    CmdHelper.sendMessage(req._slot, 0 , recv);
                                }
                            } else {
                                CmdHelper.sendMessage(req._slot, 0 , recv);
                            }
                        } else {
                            recv.clear();
                            UtilsField.setRetCode(recv, "EC0150");
                            CmdHelper.sendMessage(_slot, 0, recv);
                        }
                    } else {
                        UtilsDialog.showAlert("lang.alert.invalidResponse", hAlert);
                    }
                } else if (msg.arg1 > 0) {
                    String subret = (String)msg.obj;
                    // A transport EC0120 gets the same Bluetooth fallback using the stored _req.
                    // Without BLE support, the code is answered on _slot.
                    if (subret.equals("EC0120")) {
                        if (UtilsField.supportBtBle()) {
                            if (UtilsField.getBtOnline(null) > 0) {
                                SendBLE ble = new SendBLE();
                                ble.send(_req);
                            } else if (Command._trcd.length() >= 6 && Command._trcd.substring(0,3).equals("303")) {
                                TreeNode btcfg = Lang.node("lang.alert.retry_btalert");
                                UtilsDialog.showConfirm(btcfg, subret, UtilsField.getRetMsg(recv) + "!\n" + btcfg.get("message"), btcfg.get("button1"), btcfg.get("button2"), bleHandler, cancelHandler);
                            } else {
                                CmdHelper.sendMessage(_req._slot, 0, recv);
                            }
                        } else {
                            UtilsField.setRetCode(recv, (String)msg.obj);
                            CmdHelper.sendMessage(_slot, 0, recv);
                        }
                    } else {
                        UtilsField.setRetCode(recv, (String)msg.obj);
                        CmdHelper.sendMessage(_slot, 0, recv);
                    }
                }
                else {
                    // A negative arg1 code is always answered as the return code on _slot.
                    recv.clear();
                    UtilsField.setRetCode(recv, (String)msg.obj);
                    CmdHelper.sendMessage(_slot, 0 ,recv);
                }
            } catch (Exception e) {
                // Any exception answers the slot with -1 and no tree.
                CmdHelper.sendMessage(_slot, -1, null);
            }
        }
    };

    Handler hLogin = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            SendAction.login();
        }
    };

    Handler hAlert = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot, -1, null);
        }
    };

    Handler retryHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // arg1 -1 fails the slot. Otherwise the request is rebuilt from a copy of its keys
            // plus force_retry=1 and queued again, leaving _req._keys unchanged.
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

    Handler cancelHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Ends the slot without sending it any answer and hides the waiting indicator.
            CmdHelper.delSlot(_slot);
            UtilsDialog.hideWaiting();
        }
    };

    Handler bleHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // arg1 -1 fails the slot; otherwise the stored request is passed to
            // BluetoothControl.checkBLE with the top activity.
            if (msg.arg1 == -1) {
                CmdHelper.sendMessage(_slot, -1, null);
            } else {
                BluetoothControl.checkBLE(ConfigActivity.topActivity(), _req);
            }
        }
    };

    @Override
    public String type() {
        return "cmdjson";
    }
}
