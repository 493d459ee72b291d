/*
 * Scales a numeric value by format.rate and prints it with format.fmt, which defaults to three
 * decimals, before passing it through DensityUtil.subZeroAndDot.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;

public class FormatterMultiply implements IFormatter {

    @Override
    public String type() {
        return null;
    }

    public String format(TreeNode node, TreeNode data, String val) {
        float rate = node.getFloat("format.rate");
        String fmt = node.get("format.fmt");
        if (fmt.isEmpty()) {
            fmt = "%.3f";
        }
        float v = 0;
        try {
            // Example: "12" with rate 0.1 prints 1.200 before that step; a non-numeric value is
            // returned unchanged.
            v = Float.parseFloat(val);
            val = String.format(fmt, v*rate);
            val = DensityUtil.subZeroAndDot(val);
        } catch (NumberFormatException e) {
        }
        return val;
    }

    public String parser(TreeNode node, TreeNode data, String val) {
        return null;
    }

}
