package com.mivenex.Cmd;

/** The command link's background queue, so background requests do not wait behind the user's. */
public class ConnTcpBg {
    static final ConnTcp.Queue BG = new ConnTcp.Queue();

    public static int putRequest(CmdRequest req) {
        BG.put(req);
        return 0;
    }
}
