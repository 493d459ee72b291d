package com.mivenex.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mivenex.export.UtilsVar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

/** LoadXml, Lang and UtilsVar as the app's start (DemoApplication) sets them going. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void eachFileLandsWhereItsCallersRead() {
        UtilsApp.checkWnd();
        assertEquals("127.0.0.1", UtilsApp.gsAppCfg().get("application.server.ip"));
        assertEquals("act.xml", UtilsApp.gsAppCfg().get("filelist.act"));
        assertEquals("lng.xml", UtilsApp.gsAppCfg().get("fileload.lng"));
        assertEquals("cmdtcp", UtilsApp.gsAppCfg().get("actions.user.login.s3.type"));
        assertFalse(UtilsApp.gsAppCfg().node("widget.form.login").size() == 0);
        // literal dotted attribute names and "_"-prefixed numeric names
        assertEquals("43A047", UtilsApp.gsAppCfg().get("dict.color.lockst.1"));
        assertEquals("LOCK", UtilsApp.gsAppCfg().get("application.sms.303110"));
        assertEquals("OK", Lang.get("lang.common.ok"));
    }

    @Test
    public void aSavedNewerVersionWinsOverTheAsset() throws Exception {
        try (FileWriter w = new FileWriter(new File(UtilsFile.getPath("cfg"), "app7.xml"))) {
            w.write("<application><server ip=\"192.168.0.7\"/></application>");
        }
        TreeNode root = new TreeNode();
        new LoadXml().loadapp("demo/app.xml", root);
        assertEquals("127.0.0.1", root.get("application.server.ip"));
        UtilsVar.setCfgVer("7");
        new LoadXml().loadapp("demo/app.xml", root);
        assertEquals("192.168.0.7", root.get("application.server.ip"));
    }

    @Test
    public void langFallsBack() {
        assertEquals("plain text", Lang.get("plain text"));
        assertEquals("", Lang.get("lang.no.such"));
        assertEquals("Wrong password", Lang.getMsg("SE1003"));
        assertEquals("XX0001", Lang.getMsg("XX0001"));
        assertEquals("Locked", Lang.getDict("lang.dict.lockst", "1"));
        assertEquals("Unknown", Lang.getDict("lang.dict.lockst", "7"));
        // a language the file lacks: its first language
        UtilsApp.gsRuntime.set("config.lang", "fr");
        new LoadXml().loadlang(UtilsApp.gsLang._lang);
        assertEquals("en", Lang.get("lang.language.code"));
        UtilsApp.gsRuntime.set("config.lang", "cn");
        new LoadXml().loadlang(UtilsApp.gsLang._lang);
        assertEquals("密码错误", Lang.getMsg("SE1003"));
    }

    @Test
    public void variablesSurviveANewInstance() {
        UtilsVar.setBTMac("T1001", "00:11:22:33:44:55");
        UtilsVar.setPushToken("tok");
        UtilsVar.load();
        assertEquals("00:11:22:33:44:55", UtilsVar.getBTMac("T1001"));
        assertEquals("tok", UtilsVar.pushToken());
    }
}
