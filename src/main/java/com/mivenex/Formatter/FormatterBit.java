/*
 * Reads or writes a group of bits in one byte of a fixed-length hex field, placed by format.len
 * (bytes), format.pos (byte counted from the end), format.off (lowest bit) and format.size (bit
 * count). format returns the group as an unsigned number; parser writes a number into it and
 * stores the new hex back in the data node.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;

public class FormatterBit implements IFormatter {

    @Override
    public String type() {
        return null;
    }

    public String format(TreeNode node, TreeNode data, String val) {
        int len = Integer.valueOf(node.getInt("format.len"));
        int pos = Integer.valueOf(node.getInt("format.pos"));
        int off = Integer.valueOf(node.getInt("format.off"));
        int bit = Integer.valueOf(node.getInt("format.size"));
        node.get("format.field");
        // A negative size means one bit; a size of zero passes the checks and yields 0.
        if (bit < 0) bit = 1;
        if (pos < 0) pos = 0;

        // Any layout that would leave the byte or bit range returns "0"; bit plus off over 8 is
        // rejected as well.
        if (len < 1 || pos >= len || off < 0 || off > 7 || bit + off > 8) {
            return "0";
        }

        // A value of the wrong length becomes len zero bytes, so the result is 0; the loop counts
        // len down, hence the reload after it.
        if (val.length() != len*2) {
            val = "";
            do {
                val = "00" + val;
            } while (--len>0);
            len = Integer.valueOf(node.getInt("format.len"));
        }

        byte[] b = Hex.hexToBytes(val);
        int r = 0;
        int i;
        int c = len-pos-1;

        // Example: len 2, pos 0, off 3, size 2, val "0018": c is 1, byte 0x18 has bits 3 and 4
        // set, so r = 1 + 2 = 3.
        for (i=0; i<bit; i++) {
            int t = 1 << (off+i);
            if ((b[c] & t) > 0) {
                r += (1 << i);
            }
        }
        return r + "";
    }

    public String parser(TreeNode node, TreeNode data, String val) {
        int len = Integer.valueOf(node.getInt("format.len"));
        int pos = Integer.valueOf(node.getInt("format.pos"));
        int off = Integer.valueOf(node.getInt("format.off"));
        int bit = Integer.valueOf(node.getInt("format.size"));
        String field = node.get("format.field");
        if (bit < 0) bit = 1;
        if (pos < 0) pos = 0;
        if (field.isEmpty()) {
            field = node.get("field");
        }

        if (len < 1 || pos >= len || off < 0 || off > 7 || bit + off > 8) {
            return "0";
        }

        String v = data.get(field);

        // Only a shorter value is reset to zeros; a longer one is used as it is.
        if (v.length() < len*2) {
            v = "";
            do {
                v = "00" + v;
            } while (--len>0);
            len = Integer.valueOf(node.getInt("format.len"));
        }

        byte[] b = Hex.hexToBytes(v);

        int i;
        int c = len-pos-1;
        int r = 0;

        // A non-numeric val keeps r at 0, which clears the whole group.
        try {
            r = Integer.parseInt(val);
        } catch (NumberFormatException e) {}

        // Bit i of r is copied to bit off+i of the byte; bits of r above the size are dropped.
        for (i=0; i<bit; i++) {
            if (((r >> i) & 1) != 0) {
                b[c] = (byte) (b[c]|(1 << (off+i)));
            } else {
                b[c] = (byte) (b[c]&~(1 << (off+i)));
            }
        }

        String rs = Hex.bytesToHex(b);
        data.set(field, rs);

        return rs;
    }
}
