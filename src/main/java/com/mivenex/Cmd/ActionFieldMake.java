/*
 * Packs boolean settings from the data node into a hex string stored under the cfg field, picking
 * the bit layout by cfg code; code 100071 instead copies runtime configuration into data. Each
 * flag comes from getBoolStr and is concatenated most significant bit first, with fixed "0"/"1"
 * filler digits. The binary string is then parsed into a long and formatted as fixed-width
 * uppercase hex. Every path shown sends 0 to the slot and returns 0, including an unmatched code.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

public class ActionFieldMake implements IAction {
    protected TreeNode _cfg;
    protected int _slot;
    protected int _vid;

    @Override
    public String type() {
        return "fldmake";
    }

    @Override
    public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {
        String wcode = cfg.get("code");
        String field = cfg.get("field");

        // An empty target field skips every code branch, including 100071.
        if (field.isEmpty()) {
            CmdHelper.sendMessage(slot, 0, null);
            return 0;
        }

        // The layout assumes each getBoolStr call adds one binary digit, giving 32 bits: byte one
        // is 00, hornalert, autolock, flushlight, 1, reparemode, autolock; byte two is seven zeros
        // then localmode; the last two bytes are zero. With all flags 0 the bits parse to
        // 0x04000000, stored as "04000000"; localmode 1 gives "04010000".
        if (wcode.equals("303420")) {
            String result = "00";
            result += data.getBoolStr("hornalert");
            result += data.getBoolStr("autolock");
            result += data.getBoolStr("flushlight");
            result += "1";
            result += data.getBoolStr("reparemode");
            result += data.getBoolStr("autolock");
            result += "0000000";
            result += data.getBoolStr("localmode");

            result += "00000000";
            result += "00000000";
            long value = Long.parseLong(result, 2);
            String svalue = String.format("%08X", value);
            data.set(field, svalue);
        } else if (wcode.equals("303552")) {
            String result = "";
            result += data.getBoolStr("301203");
            result += data.getBoolStr("301205");
            result += data.getBoolStr("301204");
            result += data.getBoolStr("301202");
            result += data.getBoolStr("301201");
            result += "1";
            long value = Long.parseLong(result, 2);
            String svalue = String.format("%02X", value);
            data.set(field, svalue);
        } else if (wcode.equals("303553")) {
            String result = "";
            result += data.getBoolStr("301511");
            result += data.getBoolStr("301606");
            result += data.getBoolStr("301509");
            result += data.getBoolStr("301603");
            result += data.getBoolStr("301602");
            result += data.getBoolStr("301601");
            result += data.getBoolStr("301610");
            result += data.getBoolStr("301611");

            result += data.getBoolStr("301503");
            result += data.getBoolStr("301502");
            result += data.getBoolStr("301501");
            result += "00";
            result += data.getBoolStr("301507");
            result += data.getBoolStr("301302");
            result += data.getBoolStr("301506");

            long value = Long.parseLong(result, 2);
            String svalue = String.format("%04X", value);
            data.set(field, svalue);
        } else if (wcode.equals("303421")) {
            String result = "";
            result += data.getBoolStr("findsound");
            result += data.getBoolStr("findlight");
            result += data.getBoolStr("lockvoic");
            result += data.getBoolStr("ulkdwnd");
            result += data.getBoolStr("lckuwnd");
            result += data.getBoolStr("okeyuwnd");
            result += data.getBoolStr("lockuwnd");
            result += data.getBoolStr("blepke");

            result += "0000";
            result += data.getBoolStr("blesw");
            result += data.getBoolStr("gpson");
            result += data.getBoolStr("gpunlock");
            result += data.getBoolStr("gdlock");

            long value = Long.parseLong(result, 2);
            String svalue = String.format("%04X", value);
            data.set(field, svalue);
        } else if (wcode.equals("100071")) {
            TreeNode rt = UtilsApp.gsRuntime();
            data.set("role_mark", UtilsField.getAppSetting());
            data.node("config").set("cfg_dtl", "1");
            data.node("config").copy(rt.node("config"));
        }
        CmdHelper.sendMessage(slot, 0, null);
        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode data) {
    }
}
