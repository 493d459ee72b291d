package com.mivenex.Utils;

import android.os.Build;

/** The phone's make, model and Android release, sent in each request header. */
public class HardwareUtils {
    public static String getBuildManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    public static String getBuildModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    public static String getBuildRelease() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }
}
