package com.mivenex.Utils;

import java.io.File;

/** Files the app keeps in its own storage (the downloaded avatar, the Bluetooth log). */
public class FileLoader {
    public static String getPath() {
        File dir = MyApplication.getInstance().getFilesDir();
        return dir == null ? "" : dir.getAbsolutePath();
    }

    public static boolean check(String name) {
        return new File(getPath(), name).exists();
    }
}
