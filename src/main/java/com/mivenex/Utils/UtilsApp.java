/*
 * Holds the app-wide state as static TreeNode trees plus shared BLE, beacon and Bluetooth helpers,
 * and drives loading of configuration into gsAppCfg. init loads variables, the Bluetooth store and
 * runtime fields, then the file list, application and action XML, recording the config version in
 * loadver; load adds window, dictionary and language data. Flags sys_load_init and sys_load_wnd in
 * gsAppCfg, the loading counter and a mismatch between UtilsVar.cfgVer() and loadver tell
 * checkInit and checkWnd when to reload. checkupdate asks the server for a version in the
 * background, and updatecfg downloads five XML files, storing the new version only after all are
 * saved.
 */
package com.mivenex.Utils;

import com.mivenex.Cmd.SendHttps;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.UtilsIBeacon;
import com.mivenex.export.UtilsVar;

public class UtilsApp {

    public static TreeNode gsRuntime = new TreeNode();
    public static TreeNode gsSwap = new TreeNode();
    public static TreeNode gsAppCfg = new TreeNode();
    public static TreeNode gsTxnRecv = new TreeNode();
    public static TreeNode gsTxnSend = new TreeNode();
    public static TreeNode gsCache = new TreeNode();
    public static TreeNode gsTrans = new TreeNode();
    public static TreeNode gsEditDev = null;

    public static Lang gsLang = new Lang();
    public static BLESend gsBleSend = new BLESend();
    public static UtilsIBeacon gsIBeacon = new UtilsIBeacon();
    public static BluetoothControl gsBtCtrl = new BluetoothControl();

    public static BluetoothControl gsBtCtrl(){
        return gsBtCtrl;
    }
    public static BLESend gsBleSend(){
        return gsBleSend;
    }
    public static UtilsIBeacon gsIbeacon(){
        return gsIBeacon;
    }

    public static TreeNode gsRuntime(){
        try {
            gsRuntime.node("device");
        }catch (Exception e){}
        return gsRuntime;
    }
    public static TreeNode gsSwap(){
        return gsSwap;
    }
    /**
     * Runs checkInit on every call, so the first access loads the configuration. init itself calls
     * this at its end; that re-entry works because the synchronized static methods share one
     * reentrant class lock.
     */
    public static TreeNode gsAppCfg(){
        checkInit();
        return gsAppCfg;
    }
    public static TreeNode gsTxnRecv(){
        return gsTxnRecv;
    }
    public static TreeNode gsTxnSend(){
        return gsTxnSend;
    }
    public static TreeNode gsTxnCache(){
        return(gsCache);
    }
    public static TreeNode gsTrans(){
        return(gsTrans);
    }


    /**
     * Config version in force at the last init; checkInit and checkWnd compare it with
     * UtilsVar.cfgVer() to detect a change.
     */
    public static String loadver = "";
    /**
     * Set to 1 while init or load runs. Since those methods lock the class, other threads wait
     * rather than see it, so the value mostly stops calls that re-enter from the loading thread
     * from starting a second load.
     */
    public static int loading = 0;
    public static synchronized void init(){
        // Taken before loading, so a version change made during or after the load is caught by the
        // next check.
        loadver = UtilsVar.cfgVer();
        loading = 1;
        UtilsVar.load();
        UtilsBt.load();
        UtilsField.load(gsRuntime);
        gsRuntime.set("app.version", Distribute.getAppVersion());
        LoadXml p = new LoadXml();

        // Cleared first so entries from an earlier load do not pile up.
        gsAppCfg.node("filelist").clear();
        // A nonzero result clears the stored version and retries once; the retry's result is not
        // checked.
        if (p.loadflst(Distribute.distribute() + "/filelist.xml", gsAppCfg) != 0) {
            UtilsVar.setCfgVer("");
            p.loadflst(Distribute.distribute() + "/filelist.xml", gsAppCfg);
        }
        p.loadapp(Distribute.getAppApplication(), gsAppCfg);
        p.loadact(Distribute.getAppAction(), gsAppCfg);
        UtilsField.init();
        // Marks init as done for checkInit and clears the window flag so the next checkWnd runs
        // load.
        gsAppCfg.set("sys_load_init", "1");
        gsAppCfg.set("sys_load_wnd", "");
        loading = 0;
        Server.init(UtilsApp.gsAppCfg().node("application.server"));
    }
    public static void changLang(){
        // Reload window and dictionary config
        load();
    }
    public static synchronized void load(){
        LoadXml p = new LoadXml();
        loading = 1;
        gsAppCfg.node("fileload").clear();
        p.loadfload(Distribute.distribute() + "/fileload.xml", gsAppCfg);
        p.loadwnd(Distribute.getAppCfg(), gsAppCfg);
        p.loaddict(Distribute.getDict(), gsAppCfg);
        p.loadlang(gsLang._lang);
        gsRuntime.set("app.version", Distribute.getAppVersion());
        gsAppCfg.set("sys_load_wnd", "1");
        loading = 0;
    }

    /**
     * Example: cfgVer "v2" and loadver "v1" clears both flags and runs init. With equal versions
     * init runs only when sys_load_init is not "1" and no load is in progress.
     */
    public static synchronized void  checkInit(){
        if (!UtilsVar.cfgVer().equals(loadver)){
            gsAppCfg.set("sys_load_init", "");
            gsAppCfg.set("sys_load_wnd", "");
            init();
        }else{
            if (!gsAppCfg.get("sys_load_init").equals("1")){
                if (loading == 0)
                    init();
            }
        }
    }
    /**
     * Returns true when it reloaded the windows; a version change forces a full init followed by
     * load.
     */
    public static synchronized boolean checkWnd(){
        if (!UtilsVar.cfgVer().equals(loadver)){
            init();
            load();
            return(true);
        }
        checkInit();
        if (!gsAppCfg.get("sys_load_wnd").equals("1")){
            if (loading == 0) {
                gsAppCfg.set("sys_load_wnd", "");
                load();
                return (true);
            }
        }
        return(false);
    }
    /**
     * The response body is taken as the server's config version. compareToIgnoreCase is lexical,
     * char by char: local "1.2" against server "1.3" gives a negative result, so updatecfg runs on
     * this background thread.
     */
    public static synchronized void checkupdate(){
        new Thread(){
            @Override
            public void run(){

                String v = SendHttps.httpGet(Server.getConfig() + Distribute.distribute() + "/cfg/" +
                        Distribute.getAppVersion() + "/infojson");
                if (!v.isEmpty()) {
                    // The download runs only when the server's version compares higher than the
                    // local one, ignoring case.
                    if (UtilsVar.cfgVer().compareToIgnoreCase(v) < 0) {
                        updatecfg(v);
                    }
                }
            }
        }.start();
    }
    /**
     * The parameter is the server version. Each file is fetched from .../cfg/<app
     * version>/<version>/<name>.xml and saved as <name><version>.xml. The first empty response
     * stops the run, keeping files already saved but leaving the stored version unchanged.
     */
    public static void  updatecfg(String oldver){
        LoadXml p = new LoadXml();
        String version = oldver;
        String file = "";

        // Save app.xml
        file = Server.getConfig() + Distribute.distribute()+ "/cfg/" + Distribute.getAppVersion() + "/" + version+ "/"+LoadXml.appname() + ".xml";
        String svrcfg = SendHttps.httpGet(file);
        if (svrcfg.isEmpty()) return;
        p.saveFile(LoadXml.appname() +version+".xml", svrcfg);

        // Save act.xml
        file = Server.getConfig() + Distribute.distribute()+ "/cfg/" + Distribute.getAppVersion() + "/" + version+ "/"+LoadXml.actname() + ".xml";
        svrcfg = SendHttps.httpGet(file);
        if (svrcfg.isEmpty()) return;
        p.saveFile(LoadXml.actname() + version+ ".xml", svrcfg);

        // Save wnd.xml
        file = Server.getConfig() + Distribute.distribute()+ "/cfg/" + Distribute.getAppVersion() + "/" + version+ "/"+LoadXml.wndname() + ".xml";
        svrcfg = SendHttps.httpGet(file);
        if (svrcfg.isEmpty()) return;
        p.saveFile(LoadXml.wndname() + version+ ".xml", svrcfg);

        // Save dict.xml
        file = Server.getConfig() + Distribute.distribute()+ "/cfg/" + Distribute.getAppVersion() + "/" + version+ "/"+LoadXml.dictname() + ".xml";
        svrcfg = SendHttps.httpGet(file);
        if (svrcfg.isEmpty()) return;
        p.saveFile(LoadXml.dictname() + version+".xml", svrcfg);

        // Save lng.xml
        file = Server.getConfig() + Distribute.distribute()+ "/cfg/" + Distribute.getAppVersion()
                +  "/" + version+ "/"+LoadXml.lngname() + ".xml";
        svrcfg = SendHttps.httpGet(file);
        if (svrcfg.isEmpty()) return;
        p.saveFile(LoadXml.lngname() + version+ ".xml", svrcfg);

        // Written only after all five files are saved; the next checkInit or checkWnd then sees it
        // differ from loadver and reloads.
        UtilsVar.setCfgVer(oldver);
    }
    /**
     * Clearing the whole tree also drops the done flags, so the following checkWnd rebuilds the
     * configuration.
     */
    public static void checkreload(){
        gsAppCfg.clear();
        checkWnd();
    }

}
