/*
 * Masks all but the last four characters with asterisks, so "0123456789" becomes "******6789".
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

public class FormatterPhoneMask implements IFormatter {

    @Override
    public String type() {
        return null;
    }

    public String format(TreeNode node, TreeNode data, String val) {
        String t = "*********************************************";
        int len = val.length();

        // Only lengths 5 to 29 are masked, which keeps len - 4 within the 45-character mask; other
        // lengths pass through.
        if (len > 4 && len < 30) {
            t = t.substring(0, len-4) + val.substring(len - 4);
        } else {
            return val;
        }
        return t;
    }

    public String parser(TreeNode node, TreeNode data, String val) {
        return null;
    }

}
