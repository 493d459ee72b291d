/*
 * Decodes hex setting words, read from the data field named by cfg, back into "1"/"0" flags,
 * picking the layout by cfg code. For codes 303552, 303553 and 303421 it reverses the packing done
 * by ActionFieldMake. The first two codes write "alertset." flags on the current device node and
 * finish early when there is none. Code 303421 writes flags back into data. 100071 resets the
 * app-save marker, and 303432/303433 hand the raw field to UtilsField.parseAir. Every path
 * completes the slot with 0.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

public class ActionFieldParser implements IAction {
    public static final char TST_NOTIFY1 = 0x00;
    public static final char TST_NOTIFY2 = 0x01;

    public static final char TST_NTY_GPS = 0x01;
    public static final char TST_NTY_SPD = 0x01;
    public static final char TST_NTY_DOR = 0x08;
    public static final char TST_NTY_ACC = 0x10;
    public static final char TST_NTY_VIB = 0x04;
    public static final char TST_NTY_UNLOCK = 0x10;
    public static final char TST_NTY_LOCK = 0x08;
    public static final char TST_NTY_DOR_OPEN = 0x01;
    public static final char TST_NTY_BAT = 0x40;
    public static final char TST_NTY_LOW_BAT = 0x02;
    public static final char TST_NTY_FUEL = 0x04;
    public static final char TST_NTY_FEN_HOT = 0x20;
    public static final char TST_NTY_FEN_OUT = (char) 0x80;
    public static final char TST_NTY_FEN_IN = 0x40;
    public static final char TST_NTY_TRIP = 0x20;
    public static final char TST_NTY_TPMS = (char) 0x80;
    public static final char TST_NTY_BELT_M = 0x20;
    public static final char TST_NTY_ULTRASONIC = 0x02;
    public static final char TST_NTY_START = 0x02;
    public static final char TST_NTY_STOP = 0x04;
    protected TreeNode _cfg;
    protected int _slot;
    protected int _vid;

    @Override
    public String type() {
        return "fldparse";
    }

    @Override
    public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {
        String wcode = cfg.get("code");
        String field = cfg.get("field");


        // Looked up once for all codes; code 303421 does not need it and runs even when it is
        // null.
        TreeNode cdev = UtilsField.curdev();

        if (wcode.equals("303420")) {
            // nothing is parsed for this code
        } else if (wcode.equals("303552")) {
            if (cdev == null) {
                CmdHelper.sendMessage(slot, 0, null);
                return 0;
            }
            // Only a two-digit value, which is one byte, is decoded; any other length leaves the
            // device flags as they were. Bit 0x01 is the constant filler bit from ActionFieldMake
            // and is not read. For example, "21" sets 301203 to "1" and the other four to "0".
            if (data.get(field).length() == 2) {
                char[] result = Hex.decodeHex(data.get(field).toCharArray());
                char v = result[0];
                cdev.set("alertset.301201", (v & 0x02) > 0 ? "1" : "0");
                cdev.set("alertset.301202", (v & 0x04) > 0 ? "1" : "0");
                cdev.set("alertset.301204", (v & 0x08) > 0 ? "1" : "0");
                cdev.set("alertset.301205", (v & 0x10) > 0 ? "1" : "0");
                cdev.set("alertset.301203", (v & 0x20) > 0 ? "1" : "0");
            }
        } else if (wcode.equals("303553")) {
            if (cdev == null) {
                CmdHelper.sendMessage(slot, 0, null);
                return 0;
            }
            // Four digits decode to two bytes: result[0] is the high byte and result[1] the low
            // byte.
            if (data.get(field).length() == 4) {
                char[] result = Hex.decodeHex(data.get(field).toCharArray());
                char v = result[0];
                cdev.set("alertset.301611", (v & 0x01) > 0 ? "1" : "0");
                cdev.set("alertset.301610", (v & 0x02) > 0 ? "1" : "0");
                cdev.set("alertset.301601", (v & 0x04) > 0 ? "1" : "0");
                cdev.set("alertset.301602", (v & 0x08) > 0 ? "1" : "0");
                cdev.set("alertset.301603", (v & 0x10) > 0 ? "1" : "0");
                cdev.set("alertset.301509", (v & 0x20) > 0 ? "1" : "0");
                cdev.set("alertset.301606", (v & 0x40) > 0 ? "1" : "0");
                cdev.set("alertset.301511", (v & 0x80) > 0 ? "1" : "0");
                v = result[1];
                // Masks 0x08 and 0x10 of the low byte are skipped; they match the two zero filler
                // bits in ActionFieldMake's layout.
                cdev.set("alertset.301506", (v & 0x01) > 0 ? "1" : "0");
                cdev.set("alertset.301302", (v & 0x02) > 0 ? "1" : "0");
                cdev.set("alertset.301507", (v & 0x04) > 0 ? "1" : "0");
                cdev.set("alertset.301501", (v & 0x20) > 0 ? "1" : "0");
                cdev.set("alertset.301502", (v & 0x40) > 0 ? "1" : "0");
                cdev.set("alertset.301503", (v & 0x80) > 0 ? "1" : "0");
            }
        } else if (wcode.equals("303421")) {
            // Same two-byte split as above; the upper four bits of the low byte are filler and are
            // not read. For example, "0001" sets gdlock to "1" and every other flag to "0".
            if (data.get(field).length() == 4) {
                char[] result = Hex.decodeHex(data.get(field).toCharArray());
                char v = result[0];
                data.set("blepke", (v & 0x01) > 0 ? "1" : "0");
                data.set("lockuwnd", (v & 0x02) > 0 ? "1" : "0");
                data.set("okeyuwnd", (v & 0x04) > 0 ? "1" : "0");
                data.set("lckuwnd", (v & 0x08) > 0 ? "1" : "0");
                data.set("ulkdwnd", (v & 0x10) > 0 ? "1" : "0");
                data.set("lockvoic", (v & 0x20) > 0 ? "1" : "0");
                data.set("findlight", (v & 0x40) > 0 ? "1" : "0");
                data.set("findsound", (v & 0x80) > 0 ? "1" : "0");
                v = result[1];
                data.set("gdlock", (v & 0x01) > 0 ? "1" : "0");
                data.set("gpunlock", (v & 0x02) > 0 ? "1" : "0");
                data.set("gpson", (v & 0x04) > 0 ? "1" : "0");
                data.set("blesw", (v & 0x08) > 0 ? "1" : "0");
            }
        } else if (wcode.equals("100071")) {
            // Nothing is read from the field for this code; only the save marker is reset.
            UtilsVar.setAppSave("0");
        } else if (wcode.equals("303432") || wcode.equals("303433")) {
            UtilsField.parseAir(data.get(field));
        }
        CmdHelper.sendMessage(slot, 0, null);

        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode data) {
    }
}
