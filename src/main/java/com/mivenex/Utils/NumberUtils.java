package com.mivenex.Utils;

public class NumberUtils {
    /** The number with leading zeros to the given count of digits, e.g. format(42, 4) = "0042". */
    public static String format(int value, int digits) {
        return String.format("%0" + digits + "d", value);
    }
}
