package com.mivenex.Utils;

/**
 * Drawable resources named in the configuration as "@name" (or "name"): their id, 0 when the app
 * has none of that name.
 */
public class ResUtil {
    public static int getDraw(String name) {
        if (name == null || name.isEmpty())
            return 0;
        String n = name.startsWith("@") ? name.substring(1) : name;
        if (n.startsWith("drawable/"))
            n = n.substring("drawable/".length());
        MyApplication app = MyApplication.getInstance();
        return app.getResources().getIdentifier(n, "drawable", app.getPackageName());
    }
}
