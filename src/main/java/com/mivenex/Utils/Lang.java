package com.mivenex.Utils;

/**
 * The texts of the current language, loaded under "lang" (for example "lang.common.ok").
 * Configuration values either hold such a key or the text itself.
 */
public class Lang {
    public TreeNode _lang = new TreeNode();

    private static TreeNode lang() {
        UtilsApp.checkWnd();
        return UtilsApp.gsLang._lang;
    }

    /** The text of a "lang." key ("" when the language has none); any other value is its own text. */
    public static String get(String key) {
        if (key == null)
            return "";
        if (!key.startsWith("lang."))
            return key;
        return lang().get(key);
    }

    /** The text of the value that node holds under key. */
    public static String get(TreeNode node, String key) {
        return get(node.get(key));
    }

    /** The message of a return code ("lang.msg.<code>"), or the code itself when it has none. */
    public static String getMsg(String code) {
        return lang().get("lang.msg." + code, code);
    }

    /** The text of value in a dictionary of the language ("<dict>.<value>"), else its "default". */
    public static String getDict(String dict, String value) {
        String text = get(dict + "." + value);
        return text.isEmpty() ? get(dict + ".default") : text;
    }

    public static TreeNode node(String key) {
        return lang().node(key);
    }
}
