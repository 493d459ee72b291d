/*
 * Background variant of the TCP command sender: send builds the request from the default Server
 * ip, first domain, command port and timeout only, with no device, srvauth or Bluetooth routing.
 * It stores the request as _req, queues it on ConnTcpBg, and the reply returns through hCall. It
 * always returns 0.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;

public class SendTcpBg extends SendJsonBg {

    @Override
    public String type() {
        return "cmdtcp";
    }

    @Override
    public int send(String cmd, TreeNode cfg, TreeNode keys, int mode, int slot) {
        CmdRequest req = new CmdRequest();

        if (_call != null) {
            _call.beginExecute(0, keys);
        }

        req._keys = new TreeNode();
        req._keys.copy(keys);
        req._req = CmdBuilder.getTcp(cmd, keys);
        req._ip = Server.getIp();
        req._domain = Server.getDomain();
        req._port = Server.getPortCmd();
        req._timeout = Server.getTimeout();
        req._expire = System.currentTimeMillis() + req._timeout;
        req._slot = slot;
        req._mode = mode;
        req._trcd = cmd;

        _mode = mode;
        _cfg = cfg;
        _slot = slot;

        req._h = hCall;
        _req = req;

        ConnTcpBg.putRequest(req);
        return 0;
    }
}
