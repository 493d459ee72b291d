/*
 * Builds the signed request strings. Each one is a JSON tree with sys_head (version, transaction
 * code, serial, date and time, device build and distribution), app_head (language and session
 * identity) and body (a copy of trans). An uppercase HMAC-SHA1 hex string is appended directly
 * after the JSON. getHttp and getHttp2 append all 40 characters, getTcp appends the first 8, and a
 * MAC of the wrong length is replaced by "FFFFFFFF". getSms fills the configured text templates
 * instead. _sequence is only read here and is never changed by these methods.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.HardwareUtils;
import com.mivenex.Utils.MacUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.NumberUtils;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

import org.w3c.dom.Element;

public class CmdBuilder {
    public static int _retry;
    public static int _sequence = 0;

    public static TreeNode _tree;
    public static Element _doc;
    private static SpUtil _sp;

    public CmdBuilder(MyApplication application) {
        _sp = SpUtil.getInstance();
    }//end CmdBuilder

    // 流水号由uid + 时分秒 + 4位序列号组成
    public static String getHttp(String code, TreeNode trans) {
        TreeNode tree = new TreeNode();
        String ymd = DateTime.format("Ymd");
        String his = DateTime.format("his");
        String ssn = UtilsField.uid() + his + NumberUtils.format(_sequence % 10000, 4);

        tree.clear();
        TreeNode sys = tree.node("sys_head");
        TreeNode app = tree.node("app_head");
        TreeNode body = tree.node("body");

        sys.set("ver", "1.0");
        sys.set("code", code);
        sys.set("consumer_ssn", ssn);
        sys.set("trans_date", ymd);
        sys.set("trans_time", his);
        sys.set("chnl", "mobile");

        sys.set("build_make", HardwareUtils.getBuildManufacturer());
        sys.set("build_model", HardwareUtils.getBuildModel());
        sys.set("build_release", HardwareUtils.getBuildRelease());
        sys.set("distribute", Distribute.getDistribute());
        sys.set("version", Distribute.getAppVersion());
        app.set("lang", Distribute.getLanguage());

        app.set("ssk", UtilsField.ssk());
        app.set("tid", UtilsField.tid());
        app.set("uid", UtilsField.uid());

        // 后续节点
        if (trans != null) body.replace(trans);

        String txn = tree.toJson();
        String fmac = MacUtil.hmac_sha1(UtilsField.txnkey(), txn).toUpperCase();
        // The result is the JSON followed immediately by the 40-char MAC, so a receiver splits it
        // at length minus 40.
        txn += fmac.length() == 40 ? fmac : "FFFFFFFF";

        return txn;
    }

    /**
     * Unlike getHttp, this sets chnl "android", sends no app version, and puts only the language
     * in app_head, with no ssk, tid or uid.
     */
    public static String getHttp2(String code, TreeNode trans) {
        TreeNode tree = new TreeNode();
        String ymd = DateTime.format("Ymd");
        String his = DateTime.format("his");
        String ssn = UtilsField.uid() + his + NumberUtils.format(_sequence % 10000, 4);

        TreeNode sys = tree.node("sys_head");
        TreeNode app = tree.node("app_head");
        TreeNode body = tree.node("body");

        sys.set("ver", "1.0");
        sys.set("code", code);
        sys.set("chnl", "android");

        sys.set("build_make", HardwareUtils.getBuildManufacturer());
        sys.set("build_model", HardwareUtils.getBuildModel());
        sys.set("build_release", HardwareUtils.getBuildRelease());
        sys.set("distribute", Distribute.getDistribute());

        sys.set("consumer_ssn", ssn);
        sys.set("trans_date", ymd);
        sys.set("trans_time", his);
        app.set("lang", Distribute.getLanguage());

        // 后续节点
        if (trans != null) body.replace(trans);

        String txn = tree.toJson();
        String fmac = MacUtil.hmac_sha1(UtilsField.txnkey(), txn).toUpperCase();
        txn += fmac.length() == 40 ? fmac : "FFFFFFFF";

        return txn;
    }

    /**
     * The serial comes from UtilsField.ssn() instead of being built here, and sys_head also
     * carries the app, config and skin versions.
     */
    public static String getTcp(String code, TreeNode trans) {
        TreeNode tree = new TreeNode();
        TreeNode dev = UtilsField.curdev();
        String ymd = DateTime.format("Ymd");
        String his = DateTime.format("his");
        String ssn = UtilsField.ssn();

        tree.clear();
        TreeNode sys = tree.node("sys_head");
        TreeNode app = tree.node("app_head");
        TreeNode body = tree.node("body");

        sys.set("ver", "1.0");
        sys.set("code", code);
        sys.set("consumer_ssn", ssn);
        sys.set("trans_date", ymd);
        sys.set("trans_time", his);
        sys.set("chnl", "android");

        sys.set("build_make", HardwareUtils.getBuildManufacturer());
        sys.set("build_model", HardwareUtils.getBuildModel());
        sys.set("build_release", HardwareUtils.getBuildRelease());
        sys.set("distribute", Distribute.getDistribute());

        sys.set("aver", Distribute.getAppVersion());
        sys.set("cver", UtilsVar.cfgVer());
        sys.set("skin", UtilsVar.cfgSkin());

        // Login-type codes take this branch. For example, "100011" starts with "10001", "100021"
        // matches exactly and "102005" starts with "1020", while "303001" goes to the later
        // branches.
        if ((code.length() >= 6 &&
                code.substring(0, 5).compareTo("10001") == 0) ||
                code.equals("100021") ||
                code.substring(0, 4).compareTo("1020") == 0) {
            app.set("lang", Distribute.getLanguage());                   //手机语言类型

            app.set("ssk", UtilsField.ssk());                   //ssk
            app.set("tid", UtilsField.tid());
            app.set("uid", UtilsField.uid());
            app.set("timezone", "" + DateTime.timezone());               //时区
            // ssk and uid are set again here to empty, so only lang, tid and timezone keep values
            // in this branch.
            app.set("ssk", "");                                         //ssk
            app.set("uid", "");

            // 后续节点
            if (trans != null) body.replace(trans);

            String txn = tree.toJson();
            String fmac = MacUtil.hmac_sha1("", txn).toUpperCase();
            // Only the first 8 MAC characters are appended, so the result is the JSON plus 8
            // characters.
            txn += fmac.length() == 40 ? fmac.substring(0, 8) : "FFFFFFFF";

            return txn;
        } else if (!UtilsField.btOffline() && UtilsField.ssk().isEmpty()){
            ConfigActivity._mainActivity.checkLogin(false);
            return "";
        } else {
            app.set("lang", Distribute.getLanguage());                   //手机语言类型

            app.set("ssk", UtilsField.ssk());                   //ssk
            app.set("tid", UtilsField.tid());
            app.set("uid", UtilsField.uid());
            app.set("timezone", "" + DateTime.timezone());               //时区

            if (dev != null) {
                //交易码以303开头，且服务器支持SSK授权认证时使用设备授权码
                if (code.length() >= 6 && code.substring(0, 3).equals("303") &&
                        dev.get("srvauth").equals("1") && dev.get("authkey").length() > 12 &&
                        !dev.get("domain").isEmpty() && !dev.get("ip").isEmpty() && dev.getInt("portcmd") > 0) {
                    app.set("ssk", dev.get("authkey"));
                }
                app.set("devcfg", dev.get("cfgver"));
            }
            app.set("appcfg", UtilsApp.gsRuntime().get("config.appver"));
            app.set("skin", UtilsApp.gsRuntime().get("config.skin"));

            // 后续节点
            if (trans != null) body.replace(trans);

            String txn = tree.toJson();
            String fmac = MacUtil.hmac_sha1(UtilsField.txnkey(), txn).toUpperCase();
            txn += fmac.length() == 40 ? fmac.substring(0, 8) : "FFFFFFFF";

            return txn;
        }
    }

    /**
     * The text message of a command: the app configuration's "application.sms.<code>", each
     * "{name}" in it replaced by that value of par; "" when the command has no text.
     */
    public static String getSms(String cm, TreeNode par) {
        String text = UtilsApp.gsAppCfg().get("application.sms." + cm);
        if (par != null) {
            // With the template "Code {c} for {n}" and par c=42, n=A, the result is "Code 42 for
            // A". When par is null the template is returned unchanged.
            for (String key : par.enumerator(-1))
                text = text.replace("{" + key + "}", par.get(key));
        }
        return text;
    }
}/*end classCmdBuilder*/
