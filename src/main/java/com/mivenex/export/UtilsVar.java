package com.mivenex.export;

import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;

/**
 * The app's own variables (config version, Bluetooth addresses, payment state, saved fields),
 * kept as one JSON record in the app database and written on every change.
 */
public class UtilsVar {
    static final String KEY = "sys_var";
    static TreeNode _var;

    private static synchronized TreeNode var() {
        if (_var == null) {
            _var = new TreeNode();
            TreeJson.parse(_var, DbUtil.getInstance().getString(KEY));
        }
        return _var;
    }

    /** Reads the variables again from the database. */
    public static synchronized void load() {
        _var = null;
        var();
    }

    public static synchronized void save() {
        DbUtil.getInstance().setString(KEY, var().toJson());
    }

    public static String getString(String key) {
        return var().get(key);
    }

    public static synchronized void setString(String key, String value) {
        var().set(key, value);
        save();
    }

    public static long getLong(String key) {
        return var().getLong(key);
    }

    public static String cfgVer() {
        return getString("cfg.ver");
    }

    public static void setCfgVer(String ver) {
        setString("cfg.ver", ver);
    }

    /** True when a configuration downloaded from the server is in use. */
    public static boolean hasCfg() {
        return !cfgVer().isEmpty();
    }

    public static String cfgSkin() {
        return getString("cfg.skin");
    }

    public static String appSave() {
        return getString("app.save");
    }

    public static void setAppSave(String value) {
        setString("app.save", value);
    }

    public static String getBTMac(String tid) {
        return getString("bt.mac." + tid);
    }

    public static void setBTMac(String tid, String mac) {
        setString("bt.mac." + tid, mac);
    }

    public static void setBTRand(String rand) {
        setString("bt.rand", rand);
    }

    public static int getResetPaswd() {
        return var().getInt("dev.resetpaswd");
    }

    public static void setDevReload(String value) {
        setString("dev.reload", value);
    }

    public static void setExpireQry(String date) {
        setString("device.expquery", date);
    }

    public static String payDate() {
        return getString("pay.date");
    }

    public static void setPayDate(String date) {
        setString("pay.date", date);
    }

    public static int payJump() {
        return var().getInt("pay.jump");
    }

    public static void setPayJump(String value) {
        setString("pay.jump", value);
    }

    public static void setPaySsn(String ssn) {
        setString("pay.ssn", ssn);
    }

    public static String pushChnl() {
        return getString("push.chnl");
    }

    public static void setPushChnl(String chnl) {
        setString("push.chnl", chnl);
    }

    public static String pushToken() {
        return getString("push.token");
    }

    public static void setPushToken(String token) {
        setString("push.token", token);
    }

    public static void setWidth(int width) {
        var().set("screen.width", "" + width);
    }

    public static void setHeight(int height) {
        var().set("screen.height", "" + height);
    }
}
