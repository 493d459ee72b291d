/*
 * Turns a timestamp into the number of whole days from now until it, negative once it has passed.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

public class FormatterExpDate implements IFormatter {

    @Override
    public String type() {
        return null;
    }

    public String format(TreeNode node, TreeNode data, String val) {
        node.get("format.fmt");
        long d = System.currentTimeMillis() / 1000;
        long t = 0;

        try {
            // Ten characters mean seconds, anything else milliseconds cut to seconds; division
            // truncates toward zero, so 3 days and 23 hours ahead prints 3.
            if (val.length() == 10) {
                t = Long.parseLong(val);
            } else {
                t = Long.parseLong(val)/1000;
            }
            d = -d + t;
        } catch (Exception e) {
        }

        if (!val.isEmpty()) {
            val = String.format("%d", d/24/60/60);
        }

        return val;
    }

    public String parser(TreeNode node, TreeNode data, String val) {
        return null;
    }

}
