/*
 * Renders a timestamp field as a date string with format.fmt, optionally followed by "-" and a
 * second timestamp from the field named by field2, as for a range.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;

public class FormatterDate implements IFormatter {

    @Override
    public String type() {
        return null;
    }

    public String format(TreeNode node, TreeNode data, String val) {
        String fmt = node.get("format.fmt");
        String field2 = node.get("field2");
        long t = 0,
             t2 = 0;
        try {
            // Exactly 10 characters are taken as seconds and scaled to milliseconds; other lengths
            // are taken as milliseconds. An unparsable non-empty value is still formatted, with t
            // at 0.
            if (val.length() == 10) {
                t = Long.parseLong(val)*1000;
            } else {
                t = Long.parseLong(val);
            }
        } catch (Exception e) {
        }
        if (!val.isEmpty()) {
            val = DateTime.format(t, fmt, 0);
        }

        if (!field2.isEmpty()) {
            String v2 = data.get(field2);
            if (!v2.isEmpty()) {
                try {
                    if (v2.length() == 10) {
                        t2 = Long.parseLong(v2) * 1000;
                    } else {
                        t2 = Long.parseLong(v2);
                    }
                } catch (Exception e) {
                }
                // A zero or unparsable second value adds nothing.
                if (t2 > 0) {
                    val += "-" + DateTime.format(t2, fmt, 0);
                }
            }
        }

        return val;
    }

    public String parser(TreeNode node, TreeNode data, String val) {
        return null;
    }
}
