package com.mivenex.Utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/** Fonts named by the configuration, read once from the distribution's assets. */
public class FontUtil {
    private static final Map<String, Typeface> _fonts = new HashMap<>();

    /** The font file "<distribution>/<name>" (".ttf" added when it has no extension), or null. */
    public static synchronized Typeface getFont(Context context, String name) {
        if (name == null || name.isEmpty())
            return null;
        Typeface tf = _fonts.get(name);
        if (tf == null) {
            String file = name.contains(".") ? name : name + ".ttf";
            try {
                tf = Typeface.createFromAsset(context.getAssets(), Distribute.distribute() + "/" + file);
            } catch (RuntimeException e) {
                return null;
            }
            _fonts.put(name, tf);
        }
        return tf;
    }
}
