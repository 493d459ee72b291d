/*
 * Turns a duration in seconds into text with localized unit labels from Lang: days, hours and
 * minutes from one day up, and two smaller units below that. The static helpers work on their own;
 * the instance format leaves an empty value empty.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

public class FormatterTripTime implements IFormatter {

    @Override
    public String type() {
        return null;
    }

    public static String format(long t) {
        String dur = "";
        long day = t/24/60/60;

        if (t / 60 / 60 / 24 > 0) {
            // Example: 90061 seconds gives day 1, h = 3661 / 3600 = 1 and m = 61 / 60 = 1.
            long h = t%86400 / 60 / 60;
            long m = t%3600 / 60;
            dur = String.format("%d%s%d%s%d%s", day, Lang.get("lang.unit.day")
                    , h, Lang.get("lang.unit.hour")
                    , m , Lang.get("lang.unit.minute"));
        } else if ((t/60/60) >= 1) {
            long h = t/60/60;
            long m = t%3600/60;
            dur = String.format("%d%s%d%s", h, Lang.get("lang.unit.hour"), m ,Lang.get("lang.unit.minute"));
        } else if ((t/60) > 0) {
            long m = t/60;
            long s = t%60;
            dur = String.format("%d%s%d%s", m, Lang.get("lang.unit.minute"), s ,Lang.get("lang.unit.sec"));
        } else {
            long s = t%60;
            dur = String.format("%d%s", s ,Lang.get("lang.unit.sec"));
        }

        return dur;
    }

    public static String format(String val) {
        long t = 0;
        try {
            // An unparsable value leaves t at 0, which prints as zero seconds.
            t = Long.parseLong(val);
        } catch (Exception e) {

        }
        return format(t);
    }

    public String format(TreeNode node, TreeNode data, String val) {
        if (val.isEmpty()) return val;

        val = format(val);

        return val;
    }

    public String parser(TreeNode node, TreeNode data, String val) {
        return null;
    }

}
