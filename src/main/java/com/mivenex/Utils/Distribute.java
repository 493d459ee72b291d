package com.mivenex.Utils;

import android.content.pm.PackageManager;

import java.util.Locale;

/**
 * The distribution the app is built as: its name (the Application's distribute()), its
 * configuration files (named in filelist.xml and fileload.xml), version, language and URLs.
 */
public class Distribute {

    public static String distribute() {
        MyApplication app = MyApplication.getInstance();
        return app == null ? "" : app.distribute();
    }

    public static String getDistribute() {
        return distribute();
    }

    /** A file named by the file lists, or the default name, with the distribution's folder. */
    private static String file(String path, String name) {
        return distribute() + "/" + UtilsApp.gsAppCfg.get(path, name + ".xml");
    }

    public static String getAppApplication() {
        return file("filelist.app", LoadXml.appname());
    }

    public static String getAppAction() {
        return file("filelist.act", LoadXml.actname());
    }

    public static String getAppCfg() {
        return file("fileload.wnd", LoadXml.wndname());
    }

    public static String getDict() {
        return file("fileload.dict", LoadXml.dictname());
    }

    public static String getLang() {
        return file("fileload.lng", LoadXml.lngname());
    }

    public static String getLoadingFile() {
        return distribute() + "/loading.png";
    }

    public static String getAppVersion() {
        MyApplication app = MyApplication.getInstance();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The language code: the user's choice ("config.lang"), else the configuration's default,
     * else "cn" on a Chinese phone and "en" on others.
     */
    public static String getLanguage() {
        String lang = UtilsApp.gsRuntime.get("config.lang");
        if (lang.isEmpty())
            lang = UtilsApp.gsAppCfg.get("application.config.lang");
        if (lang.isEmpty())
            lang = Locale.getDefault().getLanguage().equals("zh") ? "cn" : "en";
        return lang;
    }

    /** Where the server keeps files such as avatars. */
    public static String getUrl() {
        return UtilsApp.gsAppCfg().get("application.server.fileurl");
    }

    /** Where the server keeps images such as logos. */
    public static String getImageUrl() {
        return UtilsApp.gsAppCfg().get("application.server.imageurl", getUrl());
    }

    /** Where the app and configuration updates are asked for. */
    public static String getUpdateUrl() {
        return Server.getUpdate();
    }
}
