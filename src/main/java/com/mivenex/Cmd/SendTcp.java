/*
 * Builds a command request from a command code, its config and its key tree, picks the server
 * endpoint and timeout for it, and hands it either to Bluetooth or to the TCP queue. send first
 * fills a CmdRequest with the default Server settings. For codes starting with 303 it then uses
 * the current device's own settings, otherwise the runtime srvauth block. Fixed settings replace
 * all of these for codes starting with 100010 or 2030. The request is kept in the inherited _req,
 * which hBt later resends over TCP and whose check hBs clears.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;

public class SendTcp extends SendJson {

    @Override
    public String type() {
        return "cmdtcp";
    }

    /**
     * Returns -1 without sending when cmd is shorter than six characters, and that guard keeps the
     * later substring(0, 6), substring(0, 4) and substring(0, 3) calls in range. Otherwise it
     * returns 0 once the request is queued or passed to Bluetooth, and the reply comes back later
     * through hCall.
     */
    @Override
    public int send(String cmd, TreeNode cfg, TreeNode keys, int mode, int slot) {
        CmdRequest req = new CmdRequest();

        // Set only when the current device carries its own complete server settings; it keeps the
        // runtime srvauth block or the defaults from replacing them.
        boolean internet = false;
        TreeNode dev = UtilsField.curdev();

        _mode = mode;
        _cfg = cfg;
        _slot = slot;
        if (cmd.length() < 6) {
            MainActivity._mainActivity.hideWaiting();
            return -1;
        }

        if (_call != null) {
            _call.beginExecute(0, keys);
        }

        req._keys = new TreeNode();
        req._cfg = new TreeNode();
        if (cfg != null) {
            req._cfg.copy(cfg);
        }
        req._keys.copy(keys);
        req._ip = Server.getIp();
        req._domain = Server.getDomain();
        req._domain2 = Server.getDomain2();
        req._domain3 = Server.getDomain3();
        req._port = Server.getPortCmd();
        req._timeout = Server.getTimeout();
        // _expire is fixed here from the default timeout. The srvauth branches below change
        // _timeout but leave _expire alone, while the 100010 and 2030 branches recompute it.
        req._expire = System.currentTimeMillis() + req._timeout;
        req._slot = slot;
        req._mode = mode;
        req._trcd = cmd;
        // The request carries three handlers: hCall for the reply, and hBt and hBs defined at the
        // end of this class.
        req._h = hCall;
        req._hb = hBt;
        req._hbs = hBs;
        _req = req;

        if (cmd.substring(0, 3).equals("303")) {
            if (dev != null) {
                dev.set("last_wcmd", cmd);
                // The device endpoint is used only when srvauth is 1, authkey is longer than 12
                // characters, domain and ip are non-empty and portcmd is positive; if any of these
                // fails, internet stays false.
                if (dev.get("srvauth").equals("1")) {
                    if (dev.get("authkey").length() > 12 && !dev.get("domain").isEmpty()
                            && !dev.get("ip").isEmpty() && dev.getInt("portcmd") > 0) {
                        req._ip = dev.get("ip");
                        req._domain = dev.get("domain");
                        req._domain2 = dev.get("domain2");
                        req._domain3 = dev.get("domain3");
                        req._port = dev.getInt("portcmd");
                        internet = true;
                    }

                }
            }
        }

        if (!internet) {
            // With srvauth enabled in runtime, the endpoint comes from that block instead of the
            // defaults.
            if (UtilsField.runtime().get("srvauth.enable").equals("1")) {
                TreeNode auth = UtilsField.runtime().node("srvauth");
                req._ip = auth.get("ip");
                req._domain = auth.get("domain");
                req._domain2 = auth.get("domain2");
                req._domain3 = auth.get("domain3");
                req._port = auth.getInt("portcmd");
                // Timeouts from srvauth are clamped to 6000..50000 ms for 303 codes and to
                // 10000..50000 ms for others, so a ctrltimeout of 3000 becomes 6000 and a
                // mngtimeout of 70000 becomes 50000.
                if (cmd.substring(0, 3).equals("303")) {
                    req._timeout = auth.getInt("ctrltimeout");
                    if (req._timeout > 50000)
                        req._timeout = 50000;
                    if (req._timeout < 6000)
                        req._timeout = 6000;
                }
                else {
                    req._timeout = auth.getInt("mngtimeout");
                    if (req._timeout > 50000)
                        req._timeout = 50000;
                    if (req._timeout < 10000)
                        req._timeout = 10000;
                }
            } else {
                // Without srvauth, the default Server values set above are read again.
                req._ip = Server.getIp();
                req._domain = Server.getDomain();
                req._domain2 = Server.getDomain2();
                req._domain3 = Server.getDomain3();
                req._port = Server.getPortCmd();
                req._timeout = Server.getTimeout();
            }
        }

        // Codes starting with 100010 re-initialise Server from the application.server node of the
        // app config and take the fresh defaults, overriding the device and srvauth choices above.
        if(cmd.substring(0, 6).equals("100010"))
        {
            TreeNode cfgroot = UtilsApp.gsAppCfg();
            Server.init(cfgroot.node("application.server"));

            req._ip = Server.getIp();
            req._domain = Server.getDomain();
            req._domain2 = Server.getDomain2();
            req._domain3 = Server.getDomain3();
            req._port = Server.getPortCmd();
            req._timeout = Server.getTimeout();
            req._expire = System.currentTimeMillis() + req._timeout;
        }
        else if(cmd.substring(0, 4).equals("2030"))
        {
            // Codes starting with 2030 go to a fixed host set on port 3050 with the default
            // timeout, whatever was chosen above.
            req._ip = "203.0.113.82";
            req._domain = "s1.cmdhost.example";
            req._domain2 = "s2.cmdhost.example";
            req._domain3 = "s1.backuphost.example";
            req._port = 3050;
            req._timeout = Server.getTimeout();
            req._expire = System.currentTimeMillis() + req._timeout;
        }

        // Runs after every timeout choice above, so the begin trigger sent to the controller layer
        // carries the final timeout in milliseconds.
        if (cmd.substring(0, 3).equals("303")) {
            TreeNode swap = UtilsApp.gsSwap();
            TreeNode trigger = swap.node("trigger");
            trigger.set("event", cmd);
            trigger.set("action", "begin");
            trigger.set("timeout", "" + req._timeout);
            ControllerHelper.sendTrigger(trigger);
        }

        // In Bluetooth-offline mode the request goes over Bluetooth only: no TCP payload is built,
        // and the skip and starttime handling below is not reached.
        if (UtilsField.btOffline()) {
            BLESend.sendCmd(_req);
            _blesend = true;
        }
        else {
            req._req = CmdBuilder.getTcp(cmd, keys);
            // Codes starting with 3031, and the codes 303432 and 303433, go over Bluetooth when it
            // is valid. Codes starting with 3034 try sendObd first and fall back to TCP when it
            // returns false. Every other code is queued for TCP after setCheck.
            if ((cmd.substring(0, 4).equals("3031") || cmd.equals("303432") || cmd.equals("303433")) &&
                    BLESend.isValid()) {
                BLESend.sendCmd(_req);
                _blesend = true;
            }
            else if (cmd.substring(0, 4).equals("3034")) {
                if (!BLESend.sendObd(_req)) {
                    setCheck();
                    ConnTcp.putRequest(_req);
                }
            }
            else {
                setCheck();
                ConnTcp.putRequest(_req);
            }

            // A positive "skip" answers the slot at once instead of waiting for the reply. A null
            // _cfg is treated as no skip, as above.
            if (_cfg != null && _cfg.getInt("skip") > 0) {
                Log.i("lzhtcpsend", "_cfg.getInt(skip)");
                CmdHelper.sendMessage(slot, 0, null);
            }
            // Codes 303120 to 303122 stamp the current device's starttime with the current time in
            // milliseconds, while 303125 to 303127 reset it to 0; both cases save the device
            // fields.
            if(_req._trcd.equals("303120")
                    ||_req._trcd.equals("303121")
                    ||_req._trcd.equals("303122")) {
                if(dev != null) {
                    dev.set("starttime", "" + System.currentTimeMillis());
                    UtilsField.save();
                }
            } else if(_req._trcd.equals("303125")
                    ||_req._trcd.equals("303126")
                    ||_req._trcd.equals("303127")) {
                if(dev != null) {
                    dev.set("starttime", "0");
                    UtilsField.save();
                }
            }
        }
        return 0;
    }

    /**
     * When a message reaches this handler on the main thread, it resends the stored _req over TCP
     * with the check set again.
     */
    Handler hBt = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            setCheck();
            ConnTcp.putRequest(_req);
        }
    };

    /**
     * Clears the check set by setCheck without queuing anything.
     */
    Handler hBs = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            clearCheck();
        }
    };
}
