/*
 * Starts an address lookup for the current device through SendAction.queryAddr, throttled by the
 * device's "geotime". A lookup is made only when the stored alat/alng differ from the lloc
 * position or no lloc address is cached. The query parameters are passed through the shared swap
 * tree, and the slot completes with 0 whether or not a device exists.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

public class ActionMapAddr implements IAction {
    protected TreeNode _cfg;
    protected int _slot;

    @Override
    public String type() {
        return "fldcmp";
    }

    @Override
    public int execute(TreeNode cfg, TreeNode data, int slot, final int vid) {
        TreeNode dev = UtilsField.curdev();
        // Seconds since the epoch, the unit geotime is stored in. With geotime 100, a time of 105
        // gives a gap of 5 and is skipped, while 106 passes.
        long nowTime = System.currentTimeMillis() / 1000;
        if (dev != null) {
            if (nowTime - dev.getLong("geotime") > 5) {
                String alat = dev.get("alat");
                String alng = dev.get("alng");
                String alat2 = dev.get("lloc.lat");
                String alng2 = dev.get("lloc.lng");
                if (!alat.equals(alat2) || !alng.equals(alng2) || dev.get("lloc.addr").isEmpty()) {
                    // Stamped before querying, so calls within the next five seconds are throttled
                    // even before any reply.
                    dev.set("geotime", "" + nowTime);

                    // queryAddr reads its latitude, longitude and terminal id from these swap
                    // keys, so they must be set first.
                    UtilsApp.gsSwap().set("geo.lat", dev.get("lloc.lat"));
                    UtilsApp.gsSwap().set("geo.lng", dev.get("lloc.lng"));
                    UtilsApp.gsSwap().set("geo.tid", dev.get("tid"));
                    SendAction.queryAddr();
                }
            }
        }

        CmdHelper.sendMessage(slot, 0, null, true);
        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode data) {
    }

    private void openGaodeMapToGuide() {

    }
}
