package com.mivenex.Utils;

public class TreeUtils {
    /** The language text of key with each "{name}" replaced by the value of name in values. */
    public static String formatLang(TreeNode values, String key) {
        String text = Lang.get(key);
        for (String name : values.enumerator(-1))
            text = text.replace("{" + name + "}", values.get(name));
        return text;
    }
}
