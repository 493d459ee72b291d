/*
 * Holds the app's shared runtime tree and works on its "state", "config", "device" and "runtime"
 * subtrees. It saves them to DbUtil as JSON under "sys_cfg." keys and loads them back. It tracks
 * the selected device through runtime.tid, merges server device lists into the device subtree, and
 * decodes device status hex strings bit by bit into flag fields on a location node. After
 * decoding, updateOnline derives the online and display state and formatState builds a text
 * summary. App settings are packed to and from a five-byte hex string, and changes are announced
 * through sendUpdate. Run load before relying on the selected device, because it sets gsLoad and
 * picks a default device.
 */
package com.mivenex.Utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArraySet;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;

import com.mivenex.Cmd.Command;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Formatter.FormatterTripTime;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

import org.altbeacon.beacon.logging.LogManager;

public class UtilsField
{
    /**
     * Each suffix is appended to "sys_cfg." to form the DbUtil key for one subtree. The save
     * methods and load must keep this pairing, or a subtree is reloaded into the wrong node.
     */
    public static final String gsState       = "state.file";
    public static final String gsCfg         = "cfg.file";
    public static final String gsRun         = "run.file";
    public static final String gsDevice      = "dev.file";

    public static String  gsFieldRet;
    /**
     * getSucceed compares sys_head.ret_code with this using compareTo, so only an exact string
     * match counts as success.
     */
    public static String  gsCodeSuccessed    = "000000";
    /**
     * Shared counter advanced by both sequence() and ssn(). Each of them wraps it once it passes
     * 999999.
     */
    public static long    gsTxnSequence      = (long) (Math.random()) % 100000;
    /**
     * Cached device node, reset and filled by setDefaultTid and filled by updateSelDev. curdev()
     * does not read it; it searches the device list by runtime.tid each time.
     */
    public static TreeNode _curdev = null;

    // 用于判断是用用户登陆获取数据失败,
    // 1 成功  0  未登陆获取数据中  -1 登陆失败，则应提示用户登陆失败，而非判断网络
    public static long gsLogin = 0;
    /**
     * Stays 0 until load() finishes, then becomes 1.
     */
    public static int gsLoad = 0;
    /**
     * Any value above zero makes btOffline() true. That switches curdev() to the Bluetooth device,
     * makes login() report 1 and forces several Bluetooth feature checks on.
     */
    public static int gsBtOff = 0;
    public static int gsBackbround = 0;
    public static long gsCodeBack = 0;

    static int gsTimeZone = 0;

    /**
     * Filled lazily by imie(). An empty value is read again from the phone on each call, so a
     * missing permission is retried every time.
     */
    static String imie = "";

    /**
     * Writes only the state subtree. checkInit runs first so gsRuntime() is ready. Errors are
     * printed and swallowed, so callers get no signal that the write failed.
     */
    public static void save()
    {
        try
        {
            UtilsApp.checkInit();

            String szState = UtilsApp.gsRuntime().node("state").toJson();
            DbUtil.getInstance().setString("sys_cfg." + gsState, szState);
        }
        catch ( NullPointerException e ){
            e.printStackTrace();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as save() but for the config subtree. setCtrlMode relies on this to persist a
     * new control mode right away.
     */
    public static void saveConfig()
    {
        try
        {
            UtilsApp.checkInit();

            String szData2 = UtilsApp.gsRuntime().node("config").toJson();
            DbUtil.getInstance().setString("sys_cfg." + gsCfg, szData2);
        }
        catch ( NullPointerException e ){
            e.printStackTrace();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes the device subtree. Only NullPointerException is caught here, so any other exception
     * reaches the caller, unlike in the sibling save methods.
     */
    public static void saveDevs()
    {
        try
        {
            UtilsApp.checkInit();

            String szDevice = UtilsApp.gsRuntime().node("device").toJson();
            DbUtil.getInstance().setString("sys_cfg." + gsDevice, szDevice);
        }
        catch ( NullPointerException e ){
            e.printStackTrace();
        }
    }

    /**
     * Writes the runtime subtree, which holds runtime.tid and runtime.tname. It is called after
     * every change to the selected device.
     */
    public static void saveRuntime()
    {
        try
        {
            UtilsApp.checkInit();

            String szRuntime = UtilsApp.gsRuntime().node("runtime").toJson();
            DbUtil.getInstance().setString("sys_cfg." + gsRun, szRuntime);
        }
        catch ( NullPointerException e ){
            e.printStackTrace();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes all four subtrees in the order runtime, device, config, state, inside one try block.
     * If, for example, the device write throws, the config and state writes are skipped.
     */
    public static void saveall()
    {
        try
        {
            UtilsApp.checkInit();

            String szRuntime = UtilsApp.gsRuntime().node("runtime").toJson();
            DbUtil.getInstance().setString("sys_cfg." + gsRun, szRuntime);

            String szDevice = UtilsApp.gsRuntime().node("device").toJson();
            DbUtil.getInstance().setString("sys_cfg." + gsDevice, szDevice);

            String szData2 = UtilsApp.gsRuntime().node("config").toJson();
            DbUtil.getInstance().setString("sys_cfg." + gsCfg, szData2);

            String szState = UtilsApp.gsRuntime().node("state").toJson();
            DbUtil.getInstance().setString("sys_cfg." + gsState, szState);
        }
        catch ( NullPointerException e ){
            e.printStackTrace();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Empties the in-memory tree first, then stores an empty JSON object under each of the four
     * keys and clears the stored pattern. The next load therefore parses empty objects, not stale
     * data.
     */
    public static void clear()
    {
        try
        {
            UtilsApp.gsRuntime().clear();

            DbUtil.getInstance().setString("sys_cfg." + gsRun, "{}");
            DbUtil.getInstance().setString("sys_cfg." + gsDevice, "{}");
            DbUtil.getInstance().setString("sys_cfg." + gsCfg, "{}");
            DbUtil.getInstance().setString("sys_cfg." + gsState, "{}");
            DbUtil.getInstance().setPattern("");
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Re-reads only the runtime key and parses it into the runtime subtree of gsRuntime().
     */
    public static void loadRuntime()
    {
        try
        {
            String szData = DbUtil.getInstance().getString("sys_cfg." + gsRun);
            TreeJson.parse(UtilsApp.gsRuntime().node("runtime"), szData);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Fills the given tree from the four stored keys. Each key has its own try block, so a corrupt
     * entry skips only that subtree. The steps after parsing read cmdMode, uid and curdev from
     * UtilsApp.gsRuntime(), not from swap, so they see the loaded values only when swap is that
     * same tree.
     */
    public static void load(TreeNode swap)
    {
        try
        {
            String szData2 = DbUtil.getInstance().getString("sys_cfg." + gsCfg);
            TreeJson.parse(swap.node("config"), szData2);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        try
        {
            String szRuntime = DbUtil.getInstance().getString("sys_cfg." + gsRun);
            TreeJson.parse(swap.node("runtime"), szRuntime);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        try
        {
            String szDevice = DbUtil.getInstance().getString("sys_cfg." + gsDevice);
            TreeJson.parse(swap.node("device"), szDevice);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        try
        {
            String szState = DbUtil.getInstance().getString("sys_cfg." + gsState);
            TreeJson.parse(swap.node("state"), szState);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        // Passes the stored control mode to Command before any command is sent.
        Command.setCtrlMode(cmdMode());

        // A logged-in user whose stored tid no longer resolves gets a device chosen by
        // setDefaultTid.
        if ( !uid().isEmpty() && curdev() == null )
        {
            setDefaultTid();
        }

        // Marks loading as done; nothing in this class resets it to 0.
        gsLoad = 1;
    }

    // 注册属性更新
    public static void regUpdate(ConfigController fragment)
    {
        // Thin delegation to ControllerHelper. Registered controllers receive the notices sent
        // through sendUpdate.
        ControllerHelper.regUpdate(fragment);
    }

    // 注销属性更新
    public static void unregUpdate(ConfigController fragment)
    {
        ControllerHelper.unregUpdate(fragment);
    }

    // 发送数据更新通知
    public static void sendUpdate(int type, TreeNode data)
    {
        // The type values used in this class are 0 for a general refresh, UPDATE_TID after a
        // selection change and UPDATE_STATUS after a status change.
        ControllerHelper.sendUpdate(type, data);
    }

    /**
     * Fills default settings into the config subtree of gsRuntime. It does nothing once
     * config.sound holds any value, so user changes are never overwritten by later calls.
     */
    public static void init()
    {
        UtilsApp otool = new UtilsApp();

        // An empty config.sound is treated as "defaults not yet applied".
        if ( UtilsApp.gsRuntime.get("config.sound").isEmpty() )
        {
            try
            {
                Configuration config = MyApplication.getInstance().getResources().getConfiguration();
                // Picks the map type from the UI locale: a language code ending in "zh" gets one
                // value and every other language gets the second.
                if ( config.locale.getLanguage().endsWith("zh") )
                {
                    setMapType("gaode");
                }
                else
                {
                    setMapType("google");
                }

                // Fixed defaults: control mode 0, Bluetooth vibration on, and 100 for both rate
                // values.
                UtilsApp.gsRuntime.set("config.ctrlmode",   "0");

                UtilsApp.gsRuntime.set("config.btvirbate",  "1");
                UtilsApp.gsRuntime.set("config.btpkerate",  "100");
                UtilsApp.gsRuntime.set("config.bleshakerate",   "100");

                // The remaining defaults come from the app config under "application.config.*",
                // with the literal fallback shown when that key is empty.
                UtilsApp.gsRuntime.set("config.btble",      otool.gsAppCfg.get("application.config.btble",     "0"));
                UtilsApp.gsRuntime.set("config.btpke",      otool.gsAppCfg.get("application.config.btpke",     "0"));
                UtilsApp.gsRuntime.set("config.bleshake",   otool.gsAppCfg.get("application.config.bleshake",  "0"));

                // Here sound falls back to "1" and sucnoti is also set. init(TreeNode) falls back
                // to "0" for sound and virbate and never sets sucnoti or the map type.
                UtilsApp.gsRuntime.set("config.sound",      otool.gsAppCfg.get("application.config.sound",     "1"));

                UtilsApp.gsRuntime.set("config.sucnoti",    otool.gsAppCfg.get("application.config.sucnoti",   "1"));
                UtilsApp.gsRuntime.set("config.virbate",    otool.gsAppCfg.get("application.config.virbate",   "1"));
                UtilsApp.gsRuntime.set("config.pushnotify", otool.gsAppCfg.get("application.config.pushnotify","0"));

                UtilsApp.gsRuntime.set("config.oprconfirm", otool.gsAppCfg.get("application.config.oprconfirm","0"));

                UtilsApp.gsRuntime.set("config.pushsound",  otool.gsAppCfg.get("application.config.pushsound","0"));
                UtilsApp.gsRuntime.set("config.blebgforce", otool.gsAppCfg.get("application.config.blebgforce","0"));
            }
            catch ( Exception e)
            {

            }
        }
    }

    /**
     * Writes the same default keys into the given node without any first-run check, so existing
     * values are overwritten.
     */
    public static void init(TreeNode node)
    {
        UtilsApp otool = new UtilsApp();

        node.set("config.ctrlmode",   "0");

        node.set("config.btvirbate","1");
        node.set("config.btpkerate","100");
        node.set("config.bleshakerate",   "100");

        node.set("config.btble",      otool.gsAppCfg.get("application.config.btble",     "0"));
        node.set("config.btpke",      otool.gsAppCfg.get("application.config.btpke",     "0"));
        node.set("config.bleshake",   otool.gsAppCfg.get("application.config.bleshake",  "0"));

        node.set("config.sound",      otool.gsAppCfg.get("application.config.sound",     "0"));

        node.set("config.virbate",    otool.gsAppCfg.get("application.config.virbate",   "0"));
        node.set("config.pushnotify", otool.gsAppCfg.get("application.config.pushnotify","0"));

        node.set("config.oprconfirm", otool.gsAppCfg.get("application.config.oprconfirm","0"));

        node.set("config.pushsound",  otool.gsAppCfg.get("application.config.pushsound","0"));

        node.set("config.blebgforce",  otool.gsAppCfg.get("application.config.blebgforce","0"));
    }

    /**
     * Clears the runtime and config subtrees in memory only. Storage keeps the old JSON until one
     * of the save methods runs.
     */
    public static void reset()
    {
        UtilsApp otool = new UtilsApp();

        otool.gsRuntime.node("runtime").clear();
        otool.gsRuntime.node("config").clear();
    }

    /**
     * Returns the raw UTC offset in milliseconds, without daylight saving. Only positive results
     * stay cached: UTC+8 gives 28800000 and is kept, while UTC or any western zone is read from
     * Calendar again on every call.
     */
    public static int timezone()
    {
        if ( gsTimeZone <= 0 )
            gsTimeZone = Calendar.getInstance().getTimeZone().getRawOffset();

        return gsTimeZone;
    }

    public static TreeNode runtime()
    {
        return UtilsApp.gsRuntime().node("runtime");
    }

    /**
     * updateDevs and updateDevList key the children of this node by each device's tid.
     */
    public static TreeNode devices()
    {
        return UtilsApp.gsRuntime().node("device");
    }

    public static TreeNode modules()
    {
        return modules(tid());
    }

    /**
     * When the tid matches no device, the "module" node of the swap tree is returned instead, so
     * callers get a node rather than null.
     */
    public static TreeNode modules(String tid)
    {
        TreeNode son = getDevice(tid);
        if ( null == son )
            return UtilsApp.gsSwap().node("module");

        return son.node("module");
    }

    /**
     * Unlike curdev(), this ignores Bluetooth-offline mode and always searches the network device
     * list.
     */
    public static TreeNode mapcurdev()
    {
        return getDevice(tid());
    }

    // 如果为蓝牙在线,获取蓝牙连接设备，否则获取网络数据
    public static TreeNode obddev()
    {
        // In Bluetooth-offline mode curdev() already returns the Bluetooth device. This fallback
        // adds that device also when the network lookup finds nothing.
        TreeNode dev = curdev();
        if (dev == null)
            dev = UtilsBt.curdev();

        return dev;
    }

    /**
     * Bluetooth-offline mode takes priority. Otherwise the device list is searched for
     * runtime.tid, which gives null when the tid is empty or unknown.
     */
    public static TreeNode curdev()
    {
        if (btOffline())
            return UtilsBt.curdev();
        else
            return getDevice(tid());
    }

    /**
     * Does nothing without a current device. The follow-up save() writes only the state subtree,
     * so the btmac change in the device subtree is stored only when the device subtree is saved
     * later.
     */
    public static void setMac(String mac)
    {
        TreeNode curdev = curdev();
        if ( curdev == null )
        {
            return;
        }

        curdev.set("btmac", mac);

        save();
    }

    /**
     * Returns "" when no device is selected.
     */
    public static String getMac()
    {
        TreeNode curdev = curdev();
        if ( curdev == null )
        {
            return "";
        }

        return curdev.get("btmac");
    }

    public static TreeNode role()
    {
        return UtilsApp.gsRuntime().node("role");
    }

    /**
     * Returns null for an empty tid before touching the list. It compares each child's "tid"
     * value, not its key. Every successful lookup also marks the matched node with sys_dev "1", so
     * this search changes the tree. A NullPointerException during the scan is turned into null.
     */
    public static TreeNode getDevice(String tid)
    {
        TreeNode devices = devices();

        if ( tid.isEmpty() )
            return null;

        if ( devices != null )
        {
            try
            {
                Set<String> cars = devices.enumerator(-1);
                for (String tmp : cars)
                {
                    TreeNode node = devices.node(tmp);
                    if ( getTid(node).equals(tid) )
                    {
                        node.set("sys_dev", "1");

                        return node;
                    }
                }
            }
            catch ( NullPointerException e )
            {
                return null;
            }
        }

        return null;
    }

    /**
     * Clearing tid and tname first makes setDefaultTid take its empty-tid branch, which selects
     * the first stored device.
     */
    public static void checkDefaultTid()
    {
        if ( curdev() == null )
        {
            UtilsApp.gsRuntime().set("runtime.tid", "");
            UtilsApp.gsRuntime().set("runtime.tname", "");

            setDefaultTid();
        }
    }

    /**
     * Keeps the stored tid if a device with it still exists, otherwise selects the first device,
     * otherwise clears the selection. It then saves the runtime subtree, reinitialises BLE and
     * broadcasts type 0. Example: tid "A" with devices B and C; the scan finds no match, so B is
     * selected and runtime.tid becomes "B".
     */
    public static void setDefaultTid()
    {
        String defTid = tid();

        TreeNode devices = devices();
        {
            _curdev = null;
        }

        if ( devices != null )
        {
            Set<String> cars = devices.enumerator(-1);
            Iterator<String> it = cars.iterator();
            if ( it.hasNext() )
            {
                // With a stored tid, scan for it. On a match, runtime.tid and tname are left as
                // they are and only the cache is set.
                if ( !defTid.isEmpty() )
                {
                    // 只有已存在的设备保留
                    while (it.hasNext())
                    {
                        _curdev = devices.node(it.next());
                        if ( UtilsField.getTid(_curdev).equals(defTid) )
                        {
                            break;
                        }

                        _curdev = null;
                    }

                    // The stored tid has gone. A fresh iterator is needed because `it` is used up
                    // by the scan, and it yields the first device.
                    if ( _curdev == null )
                    {
                        _curdev = devices.node((String) cars.iterator().next());

                        UtilsApp.gsRuntime().set("runtime.tid", getTid(_curdev));
                        UtilsApp.gsRuntime().set("runtime.tname", getTName(_curdev));
                    }
                }
                else
                {
                    // No tid stored yet, so the first device becomes the selection.
                    _curdev = devices.node(it.next());

                    UtilsApp.gsRuntime().set("runtime.tid", getTid(_curdev));
                    UtilsApp.gsRuntime().set("runtime.tname", getTName(_curdev));
                }
            }
        }

        // An empty device list leaves the cache null, so the selection is cleared.
        if ( _curdev == null )
        {
            UtilsApp.gsRuntime().set("runtime.tid", "");
            UtilsApp.gsRuntime().set("runtime.tname", "");
        }

        saveRuntime();

        // BLE is reinitialised after the runtime save because the device it uses may have changed.
        MyApplication.getInstance().reinitBle();
        sendUpdate(0, null);
    }

    /**
     * Merges each incoming module into the current device's module node whose key is the entry's
     * module_id, using copy. It returns silently when there is no module node, no input or no
     * current device, and it persists the device subtree afterwards.
     */
    public static void updateModules(TreeNode modules)
    {
        TreeNode model = modules();
        TreeNode curdev = curdev();

        if (model == null)
            return;

        if (modules == null)
            return;

        if (curdev == null)
            return;

        Set<String> mm = modules.enumerator(-14);
        for (String mtmp : mm)
        {
            TreeNode ntmp = modules.node(mtmp);

            TreeNode node = model.node(ntmp.get("module_id"));
            node.copy(ntmp);
        }

        saveDevs();
    }

    /**
     * Same flow as updateModules, but each module node is updated with replace instead of copy.
     */
    public static void setModules(TreeNode modules)
    {
        TreeNode model = modules();
        TreeNode curdev = curdev();

        if (model == null)
            return;

        if (modules == null)
            return;

        if (curdev == null)
            return;

        Set<String> mm = modules.enumerator(-14);
        for (String mtmp : mm)
        {
            TreeNode ntmp = modules.node(mtmp);

            TreeNode node = model.node(ntmp.get("module_id"));
            node.replace(ntmp);
        }

        saveDevs();
    }

    /**
     * For each expiry entry, the first device whose tid equals the entry's tid gets its
     * expire_date. Entries with no matching device are ignored. The device subtree is saved even
     * when nothing matched.
     */
    public static void updateExpire(TreeNode expires)
    {
        TreeNode devices = devices();

        if (devices == null)
            return;

        if (expires == null)
            return;

        Set<String> tmps = expires.enumerator(-14);
        for (String tmp : tmps)
        {
            TreeNode ntmp = expires.node(tmp);
            String car_id = ntmp.get("tid");

            Set<String> cars = devices.enumerator(-14);
            for (String ctmp : cars)
            {
                TreeNode dev = devices.node(ctmp);

                if (dev.get("tid").equals(car_id))
                {
                    dev.set("expire_date", ntmp.get("expire_date"));
                    break;
                }
            }
        }

        saveDevs();
    }

    /**
     * Merges each source device into dst under a child keyed by its tid and skips entries without
     * a tid. It is synchronized on the class, together with updateDevs, updateDevList and
     * updateDevStatus.
     */
    public synchronized static void copyDevs(TreeNode dst, TreeNode src)
    {
        if (dst == null
        ||  src == null)
            return;

        Set<String> devList = src.enumerator(-14);
        for (String devTmp : devList)
        {
            TreeNode devDef = src.node(devTmp);

            String tid = getTid(devDef);

            if (!tid.isEmpty())
            {
                TreeNode dev = dst.node(tid);
                dev.copy(devDef);
            }
        }
    }

    /**
     * Makes the device subtree match swap. Devices are keyed by tid, a stored module subtree is
     * kept when the incoming device has none, and devices not in swap are erased. The selection is
     * then checked again. Example: stored A and B, swap holds only A, runtime.tid is "B"; B is
     * erased, getDevice("B") returns null and setDefaultTid selects A.
     */
    public synchronized static void updateDevs(TreeNode swap)
    {
        TreeNode devices = devices();
        TreeNode sav = new TreeNode();
        Set<String> saved = new ArraySet<>();

        if ( devices == null )
            return;

        // 更新设备管理中配置
        Set<String> devList = swap.enumerator(-14);
        for (String devTmp : devList)
        {
            TreeNode devDef = swap.node(devTmp);

            String tid = getTid(devDef);

            if (!tid.isEmpty())
            {
                TreeNode dev = devices.node(tid);

                // The stored module info is copied into the incoming node before replace, so the
                // replace does not drop modules the server omitted. This changes the swap node
                // itself.
                if (dev.has("module") && !devDef.has("module"))
                    devDef.node("module").replace(dev.node("module"));

                dev.replace(devDef);
                saved.add(tid);
            }
        }

        // Only keys written in this pass survive. A child whose key is not a tid from swap is
        // removed.
        Set<String> cars = devices.enumerator(-14);
        for (String tmp : cars)
        {
            if (!saved.contains(tmp))
                devices.erase(tmp);
        }

        // With a stored tid, updateSelDev disconnects Bluetooth only if that tid differs from the
        // stored one. With the same tid it just saves the runtime subtree and broadcasts again.
        String devdef = tid();
        if (devdef.isEmpty())
            setDefaultTid();
        else
            updateSelDev(devdef);

        devices.setType(34);
        saveDevs();
    }

    /**
     * Rebuilds the device subtree from swap, keyed by tid, dropping previous entries. Each
     * device's lloc gets its tid and is decoded by parseStatus. Unlike updateDevs, it neither
     * saves nor checks the selected device.
     */
    public synchronized static void updateDevList(TreeNode swap)
    {
        TreeNode saved = new TreeNode();
        TreeNode devices = devices();
        TreeNode dev = new TreeNode();

        String devdef = tid();

        if ( devices == null )
            return;

        // 更新设备管理中配置
        saved.replace(devices);

        devices.clear();

        Set<String> devList = swap.enumerator(-14);
        for (String devTmp : devList)
        {
            TreeNode devDef = swap.node(devTmp);

            String tid = getTid(devDef);

            if (!tid.isEmpty())
            {
                TreeNode dev2 = devices.node(tid);

                dev2.copy(devDef);

                // The lloc node is given the device tid because parseStatus finds the owning
                // device with getDevice on that tid.
                dev2.set("sys_dev", "0");
                TreeNode lloc = dev2.node("lloc");
                lloc.set("tid", getTid(dev2));

                dev2.set("sys_dev", "1");
                TreeNode lloc2 = dev2.node("lloc");
                lloc2.copy(lloc);

                // This works because the device was inserted into the device subtree just above,
                // so getDevice can find it.
                parseStatus(lloc2);
            }
        }

        devices.setType(34);
    }

    /**
     * A null device falls back to setDefaultTid. Otherwise the cache is set, the runtime tid and
     * name are stored and saved, and UPDATE_TID is broadcast.
     */
    public static void updateSelDev(TreeNode devDef)
    {
        if ( devDef == null )
        {
            setDefaultTid();

            return;
        }

        _curdev = devDef;

        // 更新选中标志
        {
            // 选中新设备
            if ( !getTid(devDef).equals(tid()) )
            {
                LogManager.e("action", "bt updateSelDev");

                // 断开蓝牙连接
                BluetoothControl.disconnect();
                // tid() still returns the previous selection here, so the device being left is the
                // one marked offline, before runtime.tid is overwritten below.
                setBtOnline(tid(), false);

                MyApplication.getInstance().reinitBle();
            }

            UtilsApp.gsRuntime().set("runtime.tid", getTid(_curdev));
            UtilsApp.gsRuntime().set("runtime.tname", getTName(_curdev));

            saveRuntime();
        }

        sendUpdate(UtilsField.UPDATE_TID, null);
    }

    /**
     * When the tid is unknown, getDevice returns null and the overload picks a default device.
     */
    public static void updateSelDev(String defTid)
    {
        updateSelDev(getDevice(defTid));
    }

    /**
     * In Bluetooth-offline mode the Bluetooth device is broadcast without merging. Otherwise the
     * packet is merged into the matching device's lloc and that merged node is broadcast. Packets
     * for unknown or empty tids are dropped.
     */
    public synchronized static void updateDevStatus(TreeNode lloc)
    {
        String tid = getTid(lloc);
        TreeNode devices = getDevice(tid);

        if (UtilsField.btOffline())
        {
            sendUpdate(UtilsField.UPDATE_STATUS, UtilsBt.curdev());
        }
        else
        {
            if (devices != null && !tid.isEmpty())
            {
                TreeNode llocOld = devices.node("lloc");
                llocOld.copy(lloc);

                sendUpdate(UtilsField.UPDATE_STATUS, llocOld);
            }
        }
    }

    /**
     * Reads the tab height in dp from the app config. An explicit "0" means no tab bar and returns
     * 0. A missing value uses a dimension resource plus 2. Example: 50 becomes dip2px(50) + 2.
     */
    public static float mainTabHeight(Context context)
    {
        int height = UtilsApp.gsAppCfg().getInt("widget.root.tabbar.tabheight");
        if ( height == 0 )
        {
            if (UtilsApp.gsAppCfg().get("widget.root.tabbar.tabheight").equals("0"))
            {
                return 0;
            }

            return context.getResources().getDimension(R.dimen.fragment_title_head) + 2;
        }

        return DensityUtil.dip2px(context, height) + 2;
    }

    /**
     * These describe the getAppSetting bytes. Byte 0 holds the sound, vibrate and confirm flags,
     * byte 1 holds one map value (a value, not bits), and byte 2 holds the Bluetooth flags.
     */
    static final char EM_SET_VIRB      = 0x01;
    static final char EM_SET_SOUND     = 0x02;
    static final char EM_SET_CONFIRM   = 0x04;
    static final int EM_SET_MAP_GAODE  = 0x01;
    static final int EM_SET_MAP_GOOGLE = 0x02;
    static final int EM_SET_MAP_BAIDU  = 0x03;
    static final int EM_SET_BT_BLE     = 0x01;
    static final int EM_SET_BT_PKE     = 0x02;
    static final int EM_SET_BT_PKE_LOCK= 0x04;
    static final int EM_SET_BT_SHAKE   = 0x08;
    static final int EM_SET_BT_VIRB    = 0x10;
    static final int EM_SET_BT_BGFORCE = 0x20;

    /**
     * Decodes a climate status hex string into the "air" child of the current device. It needs a
     * current device and at least 7 decoded bytes. Each flag is stored as "1" or "0".
     */
    public static void parseAir(String dataHex)
    {
        TreeNode node = curdev();
        char[] data = Hex.decodeHex(dataHex.toCharArray());

        char uint8 = data[0];
        TreeNode air = node.node("air");
        {
            air.set("sw", (uint8 & 0x80) > 0 ? "1" : "0" );
            air.set("ac", (uint8 & 0x40) > 0 ? "1" : "0" );
            air.set("cycle", (uint8 & 0x20) > 0 ? "1" : "0" );
            air.set("auto", (uint8 & 0x08) > 0 ? "1" : "0" );
        }

        uint8 = data[1];
        air.set("fan_head", (uint8 & 0x80) > 0 ? "1" : "0" );
        air.set("fan_body", (uint8 & 0x40) > 0 ? "1" : "0" );
        air.set("fan_foot", (uint8 & 0x20) > 0 ? "1" : "0" );
        // The low nibble of byte 1 is the fan level, 0 to 15.
        air.set("fanlevel", (uint8 & 0x0F) + "" );

        uint8 = data[2]; // 温度
        float lftemp = 0;
        // Temperature code: 0 is "LO" and 31 is "HI". Codes 1 to 29 become 18 + (v - 1) / 2, so 5
        // gives 20.0 and 29 gives 32.0. Codes 32 to 36 map to the listed values, and 30 or
        // anything above 36 shows "--".
        if ( uint8 == 0 )
        {
            air.set("lf_temp", "LO");
        }
        else if ( uint8 == 31 )
        {
            air.set("lf_temp", "HI");
        }
        else if ( uint8 <= 29 )
        {
            lftemp = 18.0f + ((float)uint8 - 1.0f) / 2.0f;

            air.set("lf_temp", lftemp + "");
        }
        else if ( uint8 == 32 )
        {
            lftemp = 16;

            air.set("lf_temp", "16");
        }
        else if ( uint8 == 33 )
        {
            lftemp = 16.5f;

            air.set("lf_temp", "16.5");
        }
        else if ( uint8 == 34 )
        {
            lftemp = 17;

            air.set("lf_temp", "17");
        }
        else if ( uint8 == 35 )
        {
            lftemp = 17.5f;

            air.set("lf_temp", "17.5");
        }
        else if ( uint8 == 36 )
        {
            lftemp = 15.5f;

            air.set("lf_temp", "15.5");
        }
        else
        {
            lftemp = 0;

            air.set("lf_temp", "--");
        }

        // The up and down values are set only for numeric temperatures, for example 20.0 gives
        // 20.5 and 19.5. For "LO", "HI" or "--" the previous up and down values stay.
        if ( lftemp > 10 )
        {
            air.set("lf_temp_up",   ((double)lftemp + 0.5) + "");
            air.set("lf_temp_down", ((double)lftemp - 0.5) + "");
        }

        uint8 = data[3]; // 温度
        float rftemp = 0;
        if ( uint8 == 0 )
        {
            air.set("rf_temp", "LO");
        }
        else if ( uint8 == 31 )
        {
            air.set("rf_temp", "HI");
        }
        else if ( uint8 <= 29 )
        {
            rftemp = 18.0f + ((float)uint8 - 1.0f) / 2.0f;

            air.set("rf_temp", rftemp + "");
        }
        else if ( uint8 == 32 )
        {
            rftemp = 16;

            air.set("rf_temp", "16");
        }
        else if ( uint8 == 33 )
        {
            rftemp = 16.5f;

            air.set("rf_temp", "16.5");
        }
        else if ( uint8 == 34 )
        {
            rftemp = 17;

            air.set("rf_temp", "17");
        }
        else if ( uint8 == 35 )
        {
            rftemp = 17.5f;

            air.set("rf_temp", "17.5");
        }
        else if ( uint8 == 36 )
        {
            rftemp = 15.5f;

            air.set("rf_temp", "15.5");
        }
        else
        {
            rftemp = 0;

            air.set("rf_temp", "--");
        }

        if ( rftemp > 10 )
        {
            air.set("rf_temp_up",   ((double)rftemp + 0.5) + "");
            air.set("rf_temp_down", ((double)rftemp - 0.5) + "");
        }

        uint8 = data[4];
        air.set("fw_fog", (uint8 & 0x80) > 0 ? "1" : "0" );
        air.set("bw_fog", (uint8 & 0x40) > 0 ? "1" : "0" );

        uint8 = data[5]; // 通风等级加热等级
        // Byte 5 packs four 2-bit fields. Example: 0x9C gives rf_fan 2, lf_fan 1, rf_hot 3 and
        // lf_hot 0.
        air.set("rf_fan", ((uint8 & 0xC0) >> 6) + "" ); // 风量
        air.set("lf_fan", ((uint8 & 0x30) >> 4) + "" );
        air.set("rf_hot", ((uint8 & 0x0C) >> 2) + "" ); // 加热等级
        air.set("lf_hot", (uint8 & 0x03) + "" );

        // Rear code: 0 is "LO" and 31 is "HI". Codes below 29 are halved, so 20 gives 10.0. Codes
        // 29 and 30 and anything above 31 give "0". No up or down values are written for it.
        uint8 = data[6]; // 后温
        float bbtemp = 0;
        if ( uint8 == 0 )
        {
            air.set("bb_temp", "LO");
        }
        else if ( uint8 == 31 )
        {
            air.set("bb_temp", "HI");
        }
        else if ( uint8 < 29 )
        {
            bbtemp = (float)uint8 / 2.0f;

            air.set("bb_temp", bbtemp + "");
        }
        else
        {
            bbtemp = 0;

            air.set("bb_temp", "0");
        }
    }

    /**
     * Bit masks applied by parseVstStatus to the bytes of the vst string. Masks with equal values
     * belong to different bytes.
     */
    public static final int TST_STATUS0  = 0;
    public static final int TST_STATUS1  = 1;
    public static final int TST_STATUS2  = 2;

    public static final char TST_DOR_LF   = 0x08;
    public static final char TST_DOR_LB   = 0x02;
    public static final char TST_DOR_RF   = 0x04;
    public static final char TST_DOR_RB   = 0x01;
    public static final char TST_DOR_TRK  = 0x10;
    public static final char TST_DOR_FRN  = 0x20;
    public static final char TST_LIG_SML  = 0x80;
    public static final char TST_LIG_BIG  = 0x40;
    public static final char TST_USED     = 0x01;

    public static final char TST_WND_LF   = 0x08;
    public static final char TST_WND_LB   = 0x02;
    public static final char TST_WND_RF   = 0x04;
    public static final char TST_WND_RB   = 0x01;
    public static final char TST_WND_TOP  = 0x10;
    public static final char TST_LIG_TRL  = 0x40;
    public static final char TST_LIG_TRR  = 0x80;
    public static final char TST_VCL_ON1  = 0x20;

    public static final char TST_BRK_HAN  = 0x01;
    public static final char TST_BRK_FOT  = 0x02;
    public static final char TST_VCL_ACC  = 0x08;
    public static final char TST_VCL_REP  = 0x40;
    public static final char TST_VCL_AIR  = 0x04;
    public static final char TST_VCL_ENG  = 0x10;
    public static final char TST_VCL_ANT  = 0x80;
    public static final char TST_VCL_LOK  = 0x20;
    public static final char TST_GPS_OPN  = 0x04;
    public static final char TST_GPS_CLS  = 0x08;
    public static final char TST_GPS_SIG1 = 0x10;
    public static final char TST_GPS_SIG2 = 0x20;
    public static final char TST_GPS_LOC  = 0x02;
    public static final char TST_GSM_SIG1 = 0x40;
    public static final char TST_GSM_SIG2 = 0x80;

    public static final char TST_ALM_VIB  = 0x04;
    public static final char TST_ALM_DOR  = 0x08;
    public static final char TST_ALM_ACC  = 0x10;
    public static final char TST_ALM_SPD  = 0x01;
    public static final char TST_ALM_SOS  = 0x01;
    public static final char TST_ALM_DFG  = 0x02;

    public static final char TST_ALM_BAT  = 0x08;
    public static final char TST_ALM_FEN  = 0x02;
    public static final char TST_ALM_FUL_OFF = 0x10;
    public static final char TST_ALM_BELT_M  = 0x20;
    public static final char TST_ALM_BELT_S  = 0x40;
    public static final char TST_ALM_TOW  = 0x04;
    public static final char TST_ALM_SIM  = 0x20;

    public static final int TST_ALERT1 = 4;
    public static final int TST_ALERT2 = 5;

    public static final int TST_GPS = 3;

    public static final char DOR_BIT   = 0x40;
    public static final char DFR_BIT   = 0x80;

    public static final char TSL_DOR_LF   = 0x40;
    public static final char TSL_DOR_LB   = 0x10;
    public static final char TSL_DOR_RF   = 0x20;
    public static final char TSL_DOR_RB   = 0x08;

    public static final char FLS_BIT   = 0x01;
    public static final char FUL_BIT   = 0x02;
    public static final char TRK_BIT   = 0x01;

    public static final char SOS_BIT   = 0x04;
    public static final char ENG_BIT   = 0x02;
    public static final char ACC_BIT   = 0x01;
    public static final char AIR_BIT   = 0x20;

    public static final char PWR_BIT   = 0x01;
    public static final char RAM_BIT   = 0x02;

    public static final char GP1_BIT = 0x10; // 定位信号
    public static final char GP2_BIT = 0x20;
    public static final char GS1_BIT = 0x40; // 网络信号
    public static final char GS2_BIT = 0x80;

    public static final char DBL_BIT = 0x04; // 大灯
    public static final char DBR_BIT = 0x04;
    public static final char LIG_BIT = 0x02;

    public static final char BRK_BIT = 0x04; // 刹车

    public static final char BRK_HAN = 0x08; // 手刹

    public static final char TOW_BIT = 0x08;

    public static final char GAO_BIT = 0x08; // 高开
    public static final char GAC_BIT = 0x10; // 高闭
    public static final char OSP_BIT = 0x20; //开门禁锁


    /**
     * Type codes passed to sendUpdate; type 0 is also used for a general refresh.
     */
    public static final int UPDATE_TID      = 0x01;
    public static final int UPDATE_STATUS   = 0x02;


    /**
     * locCheckMode returns the pattern mode when a pattern is stored. setLocknumber records the
     * number mode.
     */
    public static final int PASWD_MODE_PATTERN  = 0x01;  // 手势密码
    public static final int PASWD_MODE_NUMBER   = 0x02;  // 数字密码


    /**
     * Refreshes the Bluetooth fields on the current device and broadcasts type 0. Without a
     * current device it does nothing.
     */
    public static void updateBtSt()
    {
        TreeNode device = curdev();
        if ( device == null )
        {
            return;
        }

        TreeNode node = device.node("lloc");

        setBTSt(device);

        sendUpdate(0, null);
    }

    // 蓝牙状态总是记录在当前设备上
    public static void setBTSt(TreeNode node)
    {
        // btol is 0 when disconnected, 1 when connected and BLESend is valid, and 2 when connected
        // but not valid.
        TreeNode device = curdev();

        if (device == null)
            return;

        // btsup is worked out only once, from whether bleCfg finds an enabled BLE config. After
        // that it is not recomputed, even if dtype changes.
        if (device.get("btsup").isEmpty())
        {
            if (UtilsField.bleCfg() == null)
                device.set("btsup", "0");
            else
                device.set("btsup", "1");
        }

        if ( BluetoothControl.isConnected() )
        {
            if ( BLESend.isValid() )
            {
                device.set("btol", "1");
            }
            else
            {
                device.set("btol", "2");
            }
        }
        else
        {
            device.set("btol", "0");
        }
    }

    /**
     * Derives display fields on a location node: formatted voltage and temperature, online flags,
     * and a devst code with its devst_info text. devst is 2 when online with the engine on, 1 when
     * online with the engine off, 0 when offline but with a timestamp, and 9 when there is no
     * timestamp. Finally it refreshes the Bluetooth fields and voltst/voltlow.
     */
    public static void updateOnline(TreeNode node)
    {
        node.set("fmvolt", UtilsField.getStVoltStr(node));
        node.set("fmtmp",  UtilsField.getStTempStr(node));

        // 重新设置 gsmol, gsmst, gpsol
        if ( getStGsmOnline(node) > 0 )
        {
            // getStGsmOnline itself keeps a stored "1" or "0". Only an empty gsmol is decided by
            // how recent sdt is. getStGpsOnline below then sees the gsmol just written.
            node.set("gsmol", "1");
        }
        else
        {
            node.set("gsmol", "0");
            node.set("gsmst", "0");
        }

        if ( getStGpsOnline(node) > 0 )
        {
            node.set("gpsol", "1");
        }
        else
        {
            node.set("gpsol", "0");
        }

        {
            String gsmol = node.get("gsmol");

            if (gsmol.equals("1")
            && (node.getLong("sdt") > 0 || node.getLong("tdt") > 0))
            {
                if ( node.get("eng").equals("1") )
                {
                    node.set("devst",    "2");

                    // Speed is appended only when positive. With speed 0, devst_info keeps
                    // whatever was set before.
                    int speed = node.getInt("speed");
                    if ( speed > 0 )
                    {
                        node.set("devst_info",    node.get("speed") + Lang.get("lang.unit.hkm"));
                    }
                }
                else
                {
                    node.set("devst",    "1");
                    node.set("devst_info",    "");
                }
            }
            else
            {
                if (node.getLong("sdt") > 0 || node.getLong("tdt") > 0)
                {
                    node.set("devst",    "0");

                    // Seconds since sdt, or since tdt when sdt is missing, shown with integer
                    // division. Example: 1500 s gives 25 minutes, 5400 s gives 1 hour, and 200000
                    // s gives 2 days.
                    long sdt = node.getLong("sdt");
                    if ( sdt <= 0 )
                        sdt = node.getLong("tdt");

                    // sdt 以秒计
                    long all = sdt;
                    all = System.currentTimeMillis() / 1000 - all;

                    if ( all < 60 * 60 )
                    {
                        node.set("devst_info", all/60 + Lang.get("lang.unit.minute"));
                    }
                    else if ( all < 60 * 60 * 24 )
                    {
                        node.set("devst_info", all/60/60 + Lang.get("lang.unit.houe"));
                    }
                    else
                    {
                        node.set("devst_info", all/60/60/24 + Lang.get("lang.unit.day"));
                    }
                }
                else
                {
                    node.set("devst",    "9");
                    node.set("devst_info", "");
                }
            }
        }

        setBTSt(node);

        UtilsField.getStVolt(node);
    }

    /**
     * Decodes the older "st" status format into the node. A non-empty "vst" hands off to
     * parseVstStatus instead. Nodes whose tid matches no stored device are left untouched. A dtype
     * shorter than 5 becomes "00000", so substring(0, 2) cannot fail. The st string must decode to
     * at least 4 bytes.
     */
    public static void parseStatus(TreeNode node)
    {
        String szData = node.get("st");
        TreeNode device = getDevice(node.get("tid"));

        if ( device != null )
        {
            String dtype = device.get("dtype");
            if ( dtype.length() < 5 )
            {
                dtype = "00000";
            }

            if ( !node.get("vst").isEmpty() )
            {
                parseVstStatus(node);
                return;
            }

            if ( !szData.isEmpty() )
            {
                char[] data = Hex.decodeHex(szData.toCharArray());

                char uint8 = data[3];
                // Bit 0x01 of byte 3 is ignition. When the app config sets a threshold voltage,
                // the engine counts as on only at or above it. Example: threshold 13.2 and volt
                // 128 (12.8 V) give eng 0. getStVolt also updates voltst and voltlow here.
                if ( (uint8 & 0x01) > 0 )
                {
                    if ( !UtilsApp.gsAppCfg().get("application.settings.device.eng.volt").isEmpty() )
                    {
                        if ( getStVolt(node) >= UtilsApp.gsAppCfg().getFloat("application.settings.device.eng.volt") )
                        {
                            node.set("eng", "1");
                            node.set("acc", "1");
                        }
                        else
                        {
                            node.set("eng", "0");
                            node.set("acc", "0");
                        }
                    }
                    else
                    {
                        node.set("eng", "1");
                        node.set("acc", "1");
                    }
                }
                else
                {
                    node.set("eng", "0");
                    node.set("acc", "0");
                }

                node.set("brkst", (uint8 & 0x04) > 0 ? "1" : "0");
                node.set("airst", (uint8 & 0x20) > 0 ? "1" : "0");
                node.set("dorst", (uint8 & 0x40) > 0 ? "1" : "0");

                // For a dtype starting with "CY" all four door flags are forced to "1". Other
                // types read each door bit from byte 3.
                if ( dtype.substring(0, 2).equals("CY") )
                {
                    node.set("dor_lf", "1");
                    node.set("dor_lb", "1");
                    node.set("dor_rf", "1");
                    node.set("dor_rb", "1");
                }
                else
                {
                    node.set("dor_lf", (uint8 & 0x40) > 0 ? "1" : "0");
                    node.set("dor_lb", (uint8 & 0x10) > 0 ? "1" : "0");
                    node.set("dor_rf", (uint8 & 0x20) > 0 ? "1" : "0");
                    node.set("dor_rb", (uint8 & 0x08) > 0 ? "1" : "0");
                }

                // This format has no window data, so windows are always reported closed.
                node.set("wnd_lf", "0");
                node.set("wnd_lb", "0");
                node.set("wnd_rf", "0");
                node.set("wnd_rb", "0");

                node.set("key_trust", (data[2] & 0x40) > 0 ? "1" : "0");

                uint8 = data[1];
                node.set("trunk",   (uint8 & 0x01) > 0 ? "1" : "0");
                node.set("dor_frn", (uint8 & 0x02) > 0 ? "1" : "0");
                // The level is 1 plus the two signal bits, giving 1 to 4. Example: 0x30 gives 1 +
                // 1 + 2 = 4. gsmst uses bits 0x40 and 0x80 the same way.
                node.set("gpsst",
                    (((uint8 & 0x10) > 0 ) ? 1 : 0)
                    + (((uint8 & 0x20) > 0 ) ? 2 : 0)
                    + 1 + "");
                node.set("gsmst",
                    (((uint8 & 0x40) > 0 ) ? 1 : 0)
                    + (((uint8 & 0x80) > 0 ) ? 2 : 0)
                    + 1 + "");

                // Byte 0 is applied after byte 1, so its trunk and dor_frn bits are the ones that
                // stay.
                uint8 = data[0];
                node.set("trunk",   (uint8 & 0x01) > 0 ? "1" : "0");
                node.set("dor_frn", (uint8 & 0x02) > 0 ? "1" : "0");

                // anti 为 2 时视为已设防
                int anti = (uint8 >> 4) & 0x0F;
                // The high nibble of byte 0. Example: 0x25 gives anti 2, so lockst and vcl_ant
                // become "1".
                node.set("anti", anti + "");

                if ( anti != 0x02 )
                {
                    node.set("lockst", "0");
                    node.set("vcl_ant", "0");
                }
                else
                {
                    node.set("lockst", "1");
                    node.set("vcl_ant", "1");
                }

                // Only "TD" devices recompute the online state here. For other types formatState
                // uses the gsmol and eng values already on the node.
                if ( dtype.substring(0, 2).equals("TD") )
                {
                    updateOnline(node);
                }

                formatState(node);
            }
        }
    }

    /**
     * Maps lloc.devst to a colour: 1 is green, 2 is blue and anything else is gray. When devst is
     * missing, updateOnline runs first, which writes its derived fields into the device's lloc
     * node.
     */
    public static String getVeclColor(TreeNode dev)
    {
        if ( dev.get("lloc.devst").isEmpty() )
        {
            updateOnline(dev.node("lloc"));
        }

        int devst = dev.getInt("lloc.devst");
        String color = "gray";
        if ( devst != 0 )
        {
            if ( devst != 1 )
            {
                if ( devst == 2 )
                {
                    color = "blue";
                }
            }
            else
            {
                color = "green";
            }
        }

        return color;
    }

    /**
     * Decodes the newer "vst" status string, which needs at least 16 hex characters. The owning
     * device comes from Bluetooth in offline mode and from the device list otherwise. "CY" devices
     * are handed to parseVstStatusCy. A shorter or empty vst only refreshes updateOnline, and a
     * missing device leaves the node as it is.
     */
    public static void parseVstStatus(TreeNode node)
    {
        String szData = node.get("vst");
        String fcount = node.get("tpms_num");

        if (!szData.isEmpty() && szData.length() >= 16)
        {
            TreeNode device = null;

            if ( UtilsField.btOffline() )
            {
                device = UtilsBt.curdev();
            }
            else
            {
                device = getDevice(node.get("tid"));
            }

            if ( device != null )
            {
                String dtype = device.get("dtype");
                if ( dtype.length() < 5 )
                {
                    dtype = "00000";
                }

                if ( dtype.substring(0, 2).equals("CY") )
                {
                    parseVstStatusCy(node);
                    return;
                }

                // obd.fengine is "1" only when the fault count is positive and the fault node has
                // entries.
                if ( node.getInt("obd.fcount") > 0
                && node.node("obd.fault").size() > 0 )
                {
                    node.set("obd.fengine", "1");
                }
                else
                {
                    node.set("obd.fengine", "0");
                }


                // Runs only for 4 sensors and exactly 24 hex characters (12 bytes), in wheel order
                // rb, lb, rf, lf with three bytes each: pressure/10, voltage/10 and temperature.
                // Integer division truncates, so 0xE6 (230) gives "23". A byte of 0xff skips that
                // field and keeps its previous value.
                if ( node.getInt("tpms_num") == 4
                && node.get("tpms_fld").length() == 24 )
                {
                    char[] val = Hex.decodeHex( node.get("tpms_fld").toCharArray() );
                    if ( val[0] != (char)0xff )
                        node.set("tpms_rb_p", val[0] / 10 + "");
                    if (val[1] != (char)0xff)
                        node.set("tpms_rb_v", val[1] / 10 + "");
                    if (val[2] != (char)0xff)
                        node.set("tpms_rb_t", val[2] / 1 + "");

                    if (val[3] != (char)0xff)
                        node.set("tpms_lb_p", val[3] / 10 + "");
                    if (val[4] != (char)0xff)
                        node.set("tpms_lb_v", val[4] / 10 + "");
                    if (val[5] != (char)0xff)
                        node.set("tpms_lb_t", val[5] / 1 + "");

                    if (val[6] != (char)0xff)
                        node.set("tpms_rf_p", val[6] / 10 + "");
                    if (val[7] != (char)0xff)
                        node.set("tpms_rf_v", val[7] / 10 + "");
                    if (val[8] != (char)0xff)
                        node.set("tpms_rf_t", val[8] / 1 + "");

                    if (val[9] != (char)0xff)
                        node.set("tpms_lf_p", val[9] / 10 + "");
                    if (val[10] != (char)0xff)
                        node.set("tpms_lf_v", val[10] / 10 + "");
                    if (val[11] != (char)0xff)
                        node.set("tpms_lf_t", val[11] / 1 + "");
                }

                char[] data = Hex.decodeHex(szData.toCharArray());

                char uint8 = data[0];

                // Door bits here are lf 0x08, lb 0x02, rf 0x04 and rb 0x01, which differ from the
                // "st" format.
                node.set("dor_lf",   ( ( uint8 & 0x08) > 0 ) ? "1" : "0");
                node.set("dor_lb",   ( ( uint8 & 0x02) > 0 ) ? "1" : "0");
                node.set("dor_rf",  ( ( uint8 & 0x04) > 0 ) ? "1" : "0");
                node.set("dor_rb",   ( ( uint8 & 0x01) > 0 ) ? "1" : "0");

                node.set("trunk",       (uint8 & TST_DOR_TRK) > 0 ? "1" : "0");
                node.set("dor_frn",     (uint8 & TST_DOR_FRN) > 0 ? "1" : "0");

                node.set("lig_big", (uint8 & TST_LIG_BIG) > 0 ? "1" : "0");
                node.set("lig_sml", (uint8 & TST_LIG_SML) > 0 ? "1" : "0");

                // dorst is "1" when any of the four door bits in the low nibble is set.
                if ( (uint8 & 0x0F) > 0 )
                {
                    node.set("dorst", "1");
                }
                else
                {
                    node.set("dorst", "0");
                }

                uint8 = data[1];
                if ( (uint8 & 0x0F) > 0 )
                {
                    node.set("wndst", "1");
                }
                else
                {
                    node.set("wndst", "0");
                }

                node.set("wnd_lf",  (uint8 & TST_WND_LF) > 0 ? "1" : "0");
                node.set("wnd_lb",  (uint8 & TST_WND_LB) > 0 ? "1" : "0");
                node.set("wnd_rf",  (uint8 & TST_WND_RF) > 0 ? "1" : "0");
                node.set("wnd_rb",  (uint8 & TST_WND_RB) > 0 ? "1" : "0");
                node.set("wnd_top", (uint8 & TST_WND_TOP) > 0 ? "1" : "0");

                node.set("on1",    (uint8 & TST_VCL_ON1)>0 ? "1" : "0"); // 钥匙在
                node.set("lig_trl", (uint8 & TST_LIG_TRL)>0 ? "1" : "0"); // 左转向灯
                node.set("lig_trr", (uint8 & TST_LIG_TRR)>0 ? "1" : "0"); // 右转向

                uint8 = data[2];
                node.set("brk_han", ( (uint8 & TST_BRK_HAN) > 0 ) ? "1" : "0"); // 制动
                node.set("brk_fot", ( (uint8 & TST_BRK_FOT) > 0 ) ? "1" : "0"); // 脚刹
                node.set("vcl_air", ( (uint8 & TST_VCL_AIR) > 0 ) ? "1" : "0"); // 空调
                node.set("acc",     ( (uint8 & TST_VCL_ACC) > 0 ) ? "1" : "0"); // 电源
                node.set("eng",     ( (uint8 & TST_VCL_ENG) > 0 ) ? "1" : "0"); // 点火
                node.set("lockst",  ( (uint8 & TST_VCL_LOK) > 0 ) ? "1" : "0"); // 锁车
                node.set("vcl_rep", ( (uint8 & TST_VCL_REP) > 0 ) ? "1" : "0"); // 到期未提供报告
                node.set("vcl_ant", ( (uint8 & TST_VCL_ANT) > 0 ) ? "1" : "0"); // 防盗
                node.set("key_trust",( (uint8 & TST_VCL_ANT)> 0 ) ? "1" : "0"); // 钥匙认证

                // A tid of exactly 8 characters starting with "600" always reports the air
                // conditioning as on.
                if (node.get("tid").length() == 8 && node.get("tid").substring(0, 3).equals("600"))
                {
                    node.set("vcl_air","1");
                }

                Log.i("dbgvst", node.get("tid") + " st:" + szData + " eng : " + ((uint8 & TST_VCL_ENG) > 0 ? "1" : "0"));

                uint8 = data[3];
                node.set("gps_opn", ( (uint8 & TST_GPS_OPN) > 0 ) ? "1" : "0");
                node.set("gps_cls", ( (uint8 & TST_GPS_CLS) > 0 ) ? "1" : "0");

                // Each level is 1 plus its two signal bits, so gpsst and gsmst range from 1 to 4.
                node.set("gpsst",
                    (((uint8 & TST_GPS_SIG1) > 0 ) ? 1 : 0)
                    + (((uint8 & TST_GPS_SIG2) > 0 ) ? 2 : 0)
                    + 1 + "");
                node.set("gsmst",
                    (((uint8 & TST_GSM_SIG1) > 0 ) ? 1 : 0)
                    + (((uint8 & TST_GSM_SIG2) > 0 ) ? 2 : 0)
                    + 1 + "");

                uint8 = data[4];
                node.set("alm_spd",   ((uint8 & TST_ALM_SPD) > 0 ) ? "1" : "0");
                node.set("alm_fen",  ((uint8 & TST_ALM_FEN) > 0 ) ? "1" : "0");
                node.set("alm_vib",   ((uint8 & TST_ALM_VIB) > 0 ) ? "1" : "0");
                node.set("alm_dor", ((uint8 & TST_ALM_DOR) > 0 ) ? "1" : "0");
                node.set("alm_acc", ((uint8 & TST_ALM_ACC) > 0 ) ? "1" : "0");
                node.set("alm_belt_m", ((uint8 & TST_ALM_BELT_M) > 0) ? "1" : "0");
                // alm_bat is written again from byte 5 below, and that later value is the one
                // kept.
                node.set("alm_bat", ((uint8 & 0x40) > 0) ? "1" : "0");
                // Byte 4 is kept so the alert check below can look at both alarm bytes.
                char uint8_1 = (char) (uint8 & 0xff);

                uint8 = data[5];
                node.set("alm_sos",   ((uint8 &  TST_ALM_SOS) > 0 ) ? "1" : "0");
                node.set("alm_dfg",   ((uint8 &  TST_ALM_DFG) > 0 ) ? "1" : "0");
                node.set("alm_tow",   ((uint8 &  TST_ALM_TOW) > 0 ) ? "1" : "0");
                node.set("alm_bat",   ((uint8 &  TST_ALM_BAT) > 0 ) ? "1" : "0");
                node.set("alm_ful_off",((uint8 &  TST_ALM_FUL_OFF) > 0 ) ? "1" : "0");
                node.set("alm_sim", ((uint8  & TST_ALM_SIM) > 0) ? "1" : "0");
                uint8 &= 0xff;

                // These alert fields are written on the device node, not on the status node.
                if ( device.get("info_alert").isEmpty() )
                    device.set("info_alert", "0");

                // Any set bit in byte 4 or byte 5 raises has_alert. Example: byte 4 0x00 and byte
                // 5 0x04 give "1". When both are clear, info_alert is also reset to "0".
                if ( ((uint8 & 0xff) > 0) || ((uint8_1 & 0xff) > 0) )
                {
                    device.set("has_alert", "1");
                }
                else
                {
                    device.set("has_alert", "0");
                    device.set("info_alert", "0");
                }

                // formatState runs before updateOnline below, so it uses the gsmol value stored
                // from an earlier pass.
                formatState(node);

                if ( ConfigActivity.topActivity() != null
                && node.get("vcl_rep").equals("1") )
                {
                    ConfigActivity.topActivity().showTips(Lang.get("lang.tooltip.alert.repair"),
                    null, 3000);
                }

                // runtime and idletime are minutes since rdt or idt, shown as HH:MM. Example: now
                // - rdt = 4500 s gives 75 minutes, shown as "01:15". Offline nodes get "00:00" for
                // both and gsmst "0".
                long dts = System.currentTimeMillis() / 1000;

                if ( node.get("gsmol").equals("1") )
                {
                    if ( node.get("eng").equals("1") )
                    {
                        if ( node.getInt("rdt") > 0 )
                        {
                            dts = (dts - node.getLong("rdt")) / 60;
                            node.set("runtime", String.format("%02d:%02d", (int) (dts / 60), (int) (dts % 60)));
                        }
                        else
                        {
                            node.set("runtime", "00:00");
                        }

                        node.set("idletime", "00:00");
                    }
                    else
                    {
                        if ( node.getInt("idt") > 0 )
                        {
                            dts = (dts - node.getLong("idt")) / 60;
                            node.set("idletime", String.format("%02d:%02d", (int) (dts / 60), (int) (dts % 60)));
                        }
                        else
                        {
                            node.set("idletime", "00:00");
                        }

                        node.set("runtime",  "00:00");
                    }
                }
                else
                {
                    node.set("idletime", "00:00");
                    node.set("runtime", "00:00");
                    node.set("gsmst", "0");
                }

                UtilsField.updateOnline(node);
            }
        }
        else
        {
            {
                UtilsField.updateOnline(node);
            }
        }
    }

    /**
     * Builds the "state" text in three parts. First a running, idle or offline phrase, with a
     * duration from FormatterTripTime where the timestamps allow one. Then lock and door phrases
     * whose Lang keys end in the raw field value; for example lockst "1" looks up
     * "lang.dict.devst.lock1". Finally a signal phrase, left out when gsmst is "0".
     */
    public static void formatState(TreeNode node)
    {
        long dts = System.currentTimeMillis() / 1000;

        String devst;

        if ( node.get("gsmol").equals("1") )
        {
            if ( node.get("eng").equals("1") )
            {
                // The running duration is sdt - rdt. When rdt is not set, a fixed phrase is used
                // instead.
                if ( node.getInt("rdt") > 0 )
                {
                    devst = "(" + Lang.get("lang.dict.devst.eng2") +
                        FormatterTripTime.format(node.getLong("sdt") - node.getLong("rdt")) +
                        ")";
                }
                else
                {
                    devst = "(" + Lang.get("lang.dict.devst.eng4") + ")";
                }
            }
            else
            {
                if ( node.getInt("idt") > 0 )
                {
                    devst = "(" + Lang.get("lang.dict.devst.eng1");
                    devst += FormatterTripTime.format(node.getLong("sdt") - node.getLong("idt")) +
                        ")";
                }
                else
                {
                    devst = "" + Lang.get("lang.dict.devst.eng1");
                }
            }
        }
        else
        {
            // Offline: the duration since sdt is shown only when sdt is in the past and above
            // 100000000. Otherwise a fixed phrase is used.
            if ( dts - node.getLong("sdt") > 0 && node.getLong("sdt") > 100000000 )
            {
                devst = "(" + Lang.get("lang.dict.devst.eng0");
                devst += FormatterTripTime.format(dts - node.getLong("sdt")) + ")";
            }
            else
            {
                devst = "" + Lang.get("lang.dict.devst.eng5");
            }
        }

        String lockst = Lang.get("lang.dict.devst.lock" + node.get("lockst"));
        devst += " " + lockst;

        String dorst = Lang.get("lang.dict.devst.dor" + node.get("dorst"));
        devst += " " + dorst;

        if ( !node.get("gsmst").equals("0") )
        {
            String gsmst = Lang.get("lang.dict.devst.gsmst" + node.get("gsmst"));
            devst += " " + gsmst;
        }

        node.set("state", devst);
    }

    /**
     * Decodes the vst layout for "CY" devices. An exactly all-zero 16-character string is ignored,
     * so the previous fields stay. Compared with parseVstStatus the door and window bit order is
     * mirrored, lockst is inverted, and there is no tpms, alert-summary or timer handling and no
     * formatState call.
     */
    public static void parseVstStatusCy(TreeNode node)
    {
        String szData = node.get("vst");
        String fcount = node.get("tpms_num");

        if (!szData.isEmpty() && szData.length() >= 16)
        {
            char[] data = Hex.decodeHex(szData.toCharArray());

            if (szData.equals("0000000000000000"))
            {
                return;
            }

            // 车型全解
            char uint8 = data[0];

            // lf is bit 0x01 and rb is 0x08 here, the reverse of parseVstStatus.
            node.set("dor_rb",   ( ( uint8 & 0x08) > 0 ) ? "1" : "0");
            node.set("dor_lb",   ( ( uint8 & 0x02) > 0 ) ? "1" : "0");
            node.set("dor_rf",  ( ( uint8 & 0x04) > 0 ) ? "1" : "0");
            node.set("dor_lf",   ( ( uint8 & 0x01) > 0 ) ? "1" : "0");

            node.set("trunk",       (uint8 & 0x10) > 0 ? "1" : "0");
            node.set("dor_frn",     (uint8 & 0x20) > 0 ? "1" : "0");

            node.set("lig_big", (uint8 & 0x40) > 0 ? "1" : "0");
            node.set("lig_sml", (uint8 & 0x80) > 0 ? "1" : "0");

            if ( (uint8 & 0x0F) > 0 )
            {
                node.set("dorst", "1");
            }
            else
            {
                node.set("dorst", "0");
            }

            uint8 = data[1];
            node.set("wnd_rb",  ( ( uint8 & 0x08) > 0 ) ? "1" : "0");
            node.set("wnd_lb",  ( ( uint8 & 0x02) > 0 ) ? "1" : "0");
            node.set("wnd_rf",  ( ( uint8 & 0x04) > 0 ) ? "1" : "0");
            node.set("wnd_lf",   ( ( uint8 & 0x01) > 0 ) ? "1" : "0");

            node.set("wnd_top", (uint8 & 0x10) > 0 ? "1" : "0");

            node.set("lig_trl", (uint8 & 0x40)>0 ? "1" : "0"); // 左转向灯
            node.set("lig_trr", (uint8 & 0x80)>0 ? "1" : "0"); // 右转向


            uint8 = data[2];
            node.set("brk_han", ( (uint8 & 0x01) > 0 ) ? "1" : "0"); // 制动
            node.set("brk_fot", ( (uint8 & 0x02) > 0 ) ? "1" : "0"); // 脚刹
            node.set("vcl_air", ( (uint8 & 0x04) > 0 ) ? "1" : "0"); // 空调
            node.set("acc",     ( (uint8 & 0x08) > 0 ) ? "1" : "0"); // 电源
            if ( (uint8 & 0x10) > 0 )
            {
                node.set("eng",     "1"); // 点火
            }
            else
            {
                node.set("eng",     "0"); // 点火
            }
            // In this format a set 0x20 bit means unlocked, so the flag is inverted.
            node.set("lockst",  ( (uint8 & 0x20) > 0 ) ? "0" : "1"); // 锁车
            node.set("vcl_rep", ( (uint8 & 0x40) > 0 ) ? "1" : "0"); // 到期未提供报告


            Log.i("dbgvst", node.get("tid") + szData + "eng : " + ((uint8 & 0x10) > 0 ? "1" : "0"));

            uint8 = data[3];
            node.set("gps_opn", ( (uint8 & 0x04) > 0 ) ? "1" : "0");
            node.set("gps_cls", ( (uint8 & 0x08) > 0 ) ? "1" : "0");


            int ngpst = 0;
            // Bit 0x10 takes precedence over 0x20, so gpsst ranges from 1 to 3. Example: 0x30
            // gives 2 + 1 = 3. For gsm, 0x40 adds 2 and 0x80 adds 1, so gsmst ranges from 1 to 4.
            ngpst += ((uint8 & 0x10) > 0 ) ? 2 : (((uint8 & 0x20) > 0 ) ? 1 : 0);
            ngpst += 1 ;

            int ngsmst = 0;
            ngsmst += (((uint8 & 0x40) > 0 ) ? 2 : 0);
            ngsmst += (((uint8 & 0x80) > 0 ) ? 1 : 0);
            ngsmst += 1 ;

            node.set("gpsst",ngpst + "");
            node.set("gsmst",ngsmst + "");


            uint8 = data[4];
            node.set("alm_spd",   ((uint8 & 0x01) > 0 ) ? "1" : "0");
            node.set("alm_fen",  ((uint8 & 0x02) > 0 ) ? "1" : "0");
            node.set("alm_vib",   ((uint8 & 0x04) > 0 ) ? "1" : "0");
            node.set("alm_dor", ((uint8 & 0x08) > 0 ) ? "1" : "0");
            node.set("alm_acc", ((uint8 & 0x10) > 0 ) ? "1" : "0");
            node.set("alm_belt_m", ((uint8 & 0x20) > 0) ? "1" : "0");
            node.set("alm_bat", ((uint8 & 0x40) > 0) ? "1" : "0");

            uint8 = data[5];
            node.set("alm_sos",   ((uint8 &  0x01) > 0 ) ? "1" : "0");
            node.set("alm_dfg",   ((uint8 &  0x02) > 0 ) ? "1" : "0");
            node.set("alm_tow",   ((uint8 &  0x04) > 0 ) ? "1" : "0");
            node.set("alm_bat",   ((uint8 &  0x08) > 0 ) ? "1" : "0");
            node.set("alm_ful_off",((uint8 &  0x10) > 0 ) ? "1" : "0");
            node.set("alm_sim", ((uint8  &  0x20) > 0) ? "1" : "0");

            if (ConfigActivity.topActivity() != null
            && node.get("vcl_rep").equals("1"))
            {
                ConfigActivity.topActivity().showTips(Lang.get("lang.tooltip.alert.repair"), null, 3000);
            }

            UtilsField.updateOnline(node);
        }
    }

    public static int virbate()
    {
        return UtilsApp.gsRuntime().getInt("config.virbate");
    }

    public static int pushNoify()
    {
        return UtilsApp.gsRuntime().getInt("config.pushnotify");
    }

    public static int pushSound()
    {
        return UtilsApp.gsRuntime().getInt("config.pushsound");
    }

    public static int oprConfirm()
    {
        return UtilsApp.gsRuntime().getInt("config.oprconfirm");
    }

    public static int alert()
    {
        return UtilsApp.gsRuntime().getInt("config.alert");
    }

    /**
     * When the key is empty it falls back to getInt on the same key. Otherwise only the exact
     * string "1" gives 1.
     */
    public static int sound()
    {
        String sound = UtilsApp.gsRuntime().get("config.sound");
        if (sound.isEmpty())
        {
            return UtilsApp.gsRuntime().getInt("config.sound");
        }

        return (sound.equals("1") ? 1 : 0);
    }

    /**
     * An empty value triggers checkInit and a re-read, so initialization can fill the key first.
     * btShake, bleBgForce and btConnVirbate follow the same pattern.
     */
    public static boolean btpke()
    {
        String btpke = UtilsApp.gsRuntime().get("config.btpke");
        if (btpke.isEmpty())
        {
            UtilsApp.checkInit();

            return (UtilsApp.gsRuntime().getInt("config.btpke") > 0 ? true : false);
        }

        return (btpke.equals("1") ? true : false);
    }

    public static boolean btShake()
    {
        String shake = UtilsApp.gsRuntime().get("config.bleshake");
        if (shake.isEmpty())
        {
            UtilsApp.checkInit();

            return (UtilsApp.gsRuntime().getInt("config.bleshake") > 0 ? true : false);
        }

        return (shake.equals("1") ? true : false);
    }

    /**
     * Bluetooth-offline mode always reports BLE as enabled, whatever the stored setting.
     */
    public static boolean bleEnable()
    {
        String ble = UtilsApp.gsRuntime().get("config.btble");
        if (ble.isEmpty())
        {
            UtilsApp.checkInit();

            return UtilsApp.gsRuntime().getInt("config.btble") > 0
                || btOffline();
        }

        return ble.equals("1")
            || btOffline();
    }

    public static boolean bleBgForce()
    {
        String btpke = UtilsApp.gsRuntime().get("config.blebgforce");
        if (btpke.isEmpty())
        {
            UtilsApp.checkInit();

            return UtilsApp.gsRuntime().getInt("config.blebgforce") > 0;
        }

        return btpke.equals("1");
    }

    /**
     * Either the stored setting or Bluetooth-offline mode turns these features on.
     */
    public static boolean isBlePke()
    {
        return (btpke() || btOffline());
    }

    public static boolean isShake()
    {
        return (btShake() || btOffline());
    }

    public static boolean btConnVirbate()
    {
        String virbate = UtilsApp.gsRuntime().get("config.btvirbate");
        if (virbate.isEmpty())
        {
            UtilsApp.checkInit();

            return UtilsApp.gsRuntime().getInt("config.btvirbate") > 0;
        }

        return virbate.equals("1");
    }

    /**
     * Inverse of getAppSetting. At least 6 hex characters set the byte 0 flags, the map type and
     * the byte 2 Bluetooth flags. At least 10 also set both rates, with 0 read as 100; shorter
     * input resets both rates to 100. Exceptions are swallowed, so values written before a failure
     * stay.
     */
    public static void setAppSetting(String hex)
    {
        if ( hex.isEmpty() )
            return;

        try
        {
            TreeNode cfg = UtilsApp.gsRuntime();
            char[] set = Hex.hex2char(hex);

            if (hex.length() >= 6)
            {
                cfg.set("config.sound", (set[0] & 0x01) > 0 ? "1" : "0");
                cfg.set("config.virbate", (set[0] & 0x02) > 0 ? "1" : "0");
                cfg.set("config.oprconfirm", (set[0] & EM_SET_CONFIRM) > 0 ? "1" : "0");

                // An unknown map value keeps the current map type. getAppSetting writes 0 for an
                // unrecognised type, so this round trip keeps it.
                if (set[1] == EM_SET_MAP_BAIDU)
                    cfg.set("config.maptype", "baidu");
                else if (set[1] == EM_SET_MAP_GOOGLE)
                    cfg.set("config.maptype", "google");
                else if (set[1] == EM_SET_MAP_GAODE)
                    cfg.set("config.maptype", "gaode");
                else
                    cfg.set("config.maptype", getMapType());

                cfg.set("config.btble", (set[2] & EM_SET_BT_BLE) > 0 ? "1" : "0");
                cfg.set("config.btpke", (set[2] & EM_SET_BT_PKE) > 0 ? "1" : "0");
                cfg.set("config.blelock", (set[2] & EM_SET_BT_PKE_LOCK) > 0 ? "1" : "0");
                cfg.set("config.bleshake", (set[2] & EM_SET_BT_SHAKE) > 0 ? "1" : "0");
                cfg.set("config.btvirbate", (set[2] & EM_SET_BT_VIRB) > 0 ? "1" : "0");
                cfg.set("config.blebgforce", (set[2] & EM_SET_BT_BGFORCE) > 0 ? "1" : "0");
            }

            // Example: "0701033200" turns on sound, vibrate and confirm, selects map value 1,
            // turns on btble and btpke, sets btpkerate to 50 (0x32), and sets bleshakerate to 100
            // because its byte is 0.
            if ( hex.length() >= 10 )
            {
                if ( set[3] != 0 )
                {
                    cfg.set("config.btpkerate", "" + (int) (set[3]));
                }
                else
                {
                    cfg.set("config.btpkerate", "100");
                }

                if ( set[4] != 0 )
                {
                    cfg.set("config.bleshakerate", "" + (int) (set[4]));
                }
                else
                {
                    cfg.set("config.bleshakerate", "100");
                }
            }
            else
            {
                cfg.set("config.btpkerate",    "100");
                cfg.set("config.bleshakerate", "100");
            }
        }
        catch (Exception e){}
    }

    /**
     * Packs the settings into 5 bytes and hex-encodes them. Only the exact string "1" sets a flag
     * bit.
     */
    public static String getAppSetting()
    {
        byte[] settings = new byte[5];

        TreeNode cfg = UtilsApp.gsRuntime();

        settings[0] |= cfg.get("config.sound").equals("1") ? 0x01 : 0;
        settings[0] |= cfg.get("config.virbate").equals("1") ? 0x02 : 0;
        settings[0] |= cfg.get("config.oprconfirm").equals("1") ? EM_SET_CONFIRM : 0;

        if (cfg.get("config.maptype").equals("baidu"))
            settings[1] = EM_SET_MAP_BAIDU;
        else if (cfg.get("config.maptype").equals("google"))
            settings[1] = EM_SET_MAP_GOOGLE;
        else if (cfg.get("config.maptype").equals("gaode"))
            settings[1] = EM_SET_MAP_GAODE;
        else
            settings[1] = 0;

        settings[2] |= cfg.get("config.btble").equals("1") ? EM_SET_BT_BLE : 0;
        settings[2] |= cfg.get("config.btpke").equals("1") ? EM_SET_BT_PKE : 0;
        settings[2] |= cfg.get("config.blelock").equals("1") ? EM_SET_BT_PKE_LOCK : 0;
        settings[2] |= cfg.get("config.bleshake").equals("1") ? EM_SET_BT_SHAKE : 0;
        settings[2] |= cfg.get("config.btvirbate").equals("1") ? EM_SET_BT_VIRB : 0;
        settings[2] |= cfg.get("config.blebgforce").equals("1") ? EM_SET_BT_BGFORCE : 0;

        // The rates are narrowed to a byte, so only their low 8 bits are encoded. Example: 100
        // becomes 0x64.
        settings[3]  = (byte) (cfg.getInt("config.btpkerate"));
        settings[4]  = (byte) (cfg.getInt("config.bleshakerate"));

        return Hex.encodeHexStr(settings);
    }

    /**
     * Any positive value stores "1" and anything else stores "0".
     */
    void setSysWidget(int value)
    {
        if ( value > 0 )
        {
            UtilsApp.gsRuntime().set("config.syswidget", "1");
        }
        else
        {
            UtilsApp.gsRuntime().set("config.syswidget", "0");
        }
    }

    public static int getSysWidget()
    {
        return UtilsApp.gsRuntime().getInt("config.syswidget");
    }

    public static void setMapType(String type)
    {
        UtilsApp.gsRuntime().set("config.maptype", type);
    }

    /**
     * Looks first in the runtime config, then in the app config, then uses the language code ("cn"
     * selects one type, anything else the other). Only this last case writes back, and only into
     * the in-memory tree.
     */
    public static String getMapType()
    {
        String map = UtilsApp.gsRuntime().get("config.maptype");
        if ( map.isEmpty() )
        {
            map = UtilsApp.gsAppCfg().get("application.config.maptype");
        }

        if ( map.isEmpty() )
        {
            if ( Lang.get("lang.language.code").equals("cn") )
            {
                map = "gaode";
            }
            else
            {
                map = "google";
            }

            setMapType(map);
        }

        return map;
    }

    public static int cmdMode()
    {
        return UtilsApp.gsRuntime().getInt("config.ctrlmode");
    }

    /**
     * Persists the config subtree at once but does not update Command. load() is what pushes the
     * stored mode into Command.
     */
    public static void setCtrlMode(int ctrlmode)
    {
        UtilsApp.gsRuntime().set("config.ctrlmode", ctrlmode + "");
        UtilsField.saveConfig();
    }

    /**
     * Chooses the BLE config node from the app config by dtype. The first two characters are the
     * type and the third is the model. "CY" and "ZS" return their node with no enable check. "OF"
     * uses characters 2 to 5 as the model. Example: dtype "AB7xx" needs
     * "application.btble.AB.7.enable" set to "1". It returns null for a null device or a dtype
     * shorter than 5.
     */
    public static TreeNode bleCfg(TreeNode dev)
    {
        UtilsApp.checkInit();

        if (dev != null)
        {
            String dtype = dev.get("dtype");
            if (dtype.length() >= 5)
            {
                String model = dtype.substring(2, 3);
                String type = dtype.substring(0, 2);

                if (type.equals("CY"))
                {
                    return UtilsApp.gsAppCfg().node("application.btble." + "CY");
                }
                else if (type.equals("ZS"))
                {
                    return UtilsApp.gsAppCfg().node("application.btble." + "ZS");
                }
                else if (type.equals("OF"))
                {
                    model = dtype.substring(2, 5);
                    if (UtilsApp.gsAppCfg().get("application.btble." + type + "." + model + ".enable").equals("1"))
                    {
                        return UtilsApp.gsAppCfg().node("application.btble." + type + "." + model);
                    }
                    else
                    {
                        return null;
                    }
                }
                else
                {
                    if (UtilsApp.gsAppCfg().get("application.btble." + type + "." + model + ".enable").equals("1"))
                    {
                        return UtilsApp.gsAppCfg().node("application.btble." + type + "." + model);
                    }
                    else
                    {
                        return null;
                    }
                }
            }
        }

        return null;
    }

    public static TreeNode bleCfg()
    {
        return bleCfg(curdev());
    }


    /**
     * Below API 18 this is always false. Otherwise it needs a BLE config for the current device,
     * or Bluetooth-offline mode.
     */
    public static boolean supportBtBle()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return false;

        UtilsApp.checkInit();

        return bleCfg() != null || btOffline();
    }

    /**
     * Returns "" when the current device has no BLE config.
     */
    public static String ibeaconLayout()
    {
        TreeNode curdev = UtilsField.bleCfg();
        if (curdev == null)
            return "";

        return curdev.get("ibeacon.layer");
    }

    public static boolean bleForeground()
    {
        return UtilsApp.gsAppCfg().getInt("application.btble.foreground") > 0;
    }

    /**
     * Returns the push id only when a "push" node exists, and "" otherwise.
     */
    public static String getPushId()
    {
        if (UtilsApp.gsRuntime().has("push"))
        {
            return UtilsApp.gsRuntime().get("push.pushid");
        }

        return "";
    }

    public static TreeNode getPushInfo()
    {
        return UtilsApp.gsRuntime().node("push");
    }

    /**
     * Clearing first means keys missing from info do not survive from the previous push info.
     */
    public static void setPushInfo(TreeNode info)
    {
        TreeNode push = UtilsApp.gsRuntime().node("push");
        push.clear();
        push.copy(info);
    }

    public static String getPushReg()
    {
        return UtilsApp.gsRuntime().get("push.userid");
    }

    /**
     * Records the current uid. Comparing it with getPushReg shows whether push was registered for
     * the user who is logged in now.
     */
    public static void setPushReg()
    {
        UtilsApp.gsRuntime().set("push.userid", uid());
    }

    /**
     * gsLogin is 1 after success, 0 while pending and -1 after failure. Bluetooth-offline mode
     * counts as logged in, and a missing uid resets gsLogin to 0. Any other value reaches the time
     * check, which returns 1 only when gsLogin holds a millisecond timestamp from the last 300 s.
     * For 0 or -1 the difference is about the current epoch time, so 0 is returned.
     */
    public static int login()
    {
        if ( UtilsField.btOffline() )
        {
            return 1;
        }
        else if ( UtilsField.uid().isEmpty() )
        {
            UtilsField.gsLogin = 0;

            return 0;
        }
        else if ( UtilsField.gsLogin == 1 ) // 已登陆成功
        {
            return 1;
        }
        else
        {
            if ( (System.currentTimeMillis() - UtilsField.gsLogin)
             < 300000 ) // 300s
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
    }

    public static boolean background()
    {
        return MyApplication.isBackground();
    }

    public static void setBtOffline(int value)
    {
        gsBtOff = value;
    }

    public static boolean btOffline()
    {
        return gsBtOff > 0;
    }

    /**
     * Only ever raises gsLogin to 1. setLogin2 below also records a failure as -1.
     */
    public static void setLogin(int value)
    {
        if ( value > 0 )
        {
            gsLogin = 1;
        }
    }

    public static void setLogin2(int value)
    {
        if ( value > 0 )
        {
            gsLogin = 1;
        }
        else if ( value <=0 )
        {
            gsLogin = -1;
        }
    }

    /**
     * Returns the counter value before the increment, narrowed to int. Once the counter exceeds
     * 999999 it restarts below 10000.
     */
    public static int sequence(int seq)
    {
        int nseq = (int) (gsTxnSequence++);
        if (gsTxnSequence > 999999)
            gsTxnSequence = (long) (Math.random()) % 10000;

        return nseq;
    }

    public static String ssn()
    {
        String bizDate = DateTime.format(System.currentTimeMillis(), "ymdhis", 0);

        // 交易流水号：uid + 时间（ymdhis）+ 序号
        String digst = String.format("%s%s%04d", uid(), bizDate, (gsTxnSequence++));
        // The transaction number is uid, then the "ymdhis" time, then the counter padded to at
        // least 4 digits, so 7 becomes "0007". Counter values above 9999 add more digits. The
        // counter is shared with sequence().
        if (gsTxnSequence > 999999)
            gsTxnSequence = (long) (Math.random()) % 10000;

        return digst;
    }

    public static String ssk()
    {
        String szValue = UtilsApp.gsRuntime().get("runtime.ssk");

        return szValue;
    }

    public static String uid()
    {
        String szValue = UtilsApp.gsRuntime().get("runtime.uid");

        return szValue;
    }

    public static String iid()
    {
        String szValue = UtilsApp.gsRuntime().get("runtime.iid");

        return szValue;
    }

    public static String lname()
    {
        String szValue = UtilsApp.gsRuntime().get("runtime.lname");

        return szValue;
    }

    public static String lphone()
    {
        String szValue = UtilsApp.gsRuntime().get("runtime.lphone");

        return szValue;
    }

    public static String roleid()
    {
        String szValue = UtilsApp.gsRuntime().get("runtime.roleid");

        return szValue;
    }

    public static String bphone()
    {
        // The phone number comes from UtilsVar, not from the runtime tree that lphone() reads.
        String szValue = UtilsVar.getString("lphone");

        return szValue;
    }

    public static String tname()
    {
        // Falls back to runtime.tid, not runtime.tname.
        String szName = UtilsApp.gsRuntime().get("config.tname");
        if (szName.isEmpty())
            return UtilsApp.gsRuntime().get("runtime.tid");

        return szName;
    }

    public static String timie()
    {
        // Reads the selected device's stored "imie" field. imie() below returns the phone's own
        // value instead.
        TreeNode device = curdev();
        if (device == null)
            return "";

        return device.get("imie");
    }

    public static String getImie(Context context)
    {
        // Returns "" without READ_PHONE_STATE or when any exception is thrown. The permission is
        // checked against the application instance, not the given context.
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        try
        {
            if (ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                return "";
            }

            return tm.getDeviceId();
        }
        catch (Exception e)
        {
        }

        return "";
    }

    public static String imie()
    {
        // The phone value is cached and also mirrored into the runtime subtree as "imie".
        if ( imie == null || imie.isEmpty() )
        {
            imie = getImie(MyApplication.getInstance().getApplicationContext());
            runtime().set("imie", imie);
        }

        return imie;
    }

    public static String tid()
    {
        // Any exception gives "", so callers can rely on isEmpty() for "no selection".
        String szValue = "";

        try
        {
            szValue = UtilsApp.gsRuntime().get("runtime.tid");
        }
        catch ( Exception e )
        {
        }

        return szValue;
    }

    /**
     * When module 01's serial has exactly 10 characters, the name is "Na-" plus its last 8
     * characters. Example: "XY12345678" gives "Na-12345678". Otherwise the tid is returned, and ""
     * when there is no current device.
     */
    public static String btname()
    {
        String szValue = tid();
        TreeNode device = curdev();
        if (device == null)
            return "";

        String nnsirene = device.get("module.01.serial");
        if ( nnsirene.length() == 10 )
        {
            szValue = "Na-" + nnsirene.substring(2, 10);
        }

        if (szValue.isEmpty())
            return UtilsApp.gsRuntime().get("runtime.tid");

        return szValue;
    }

    public static String txnkey()
    {
        if ( btOffline() )
        {
            String szValue = UtilsApp.gsRuntime().get("runtime.txnkey");
            return szValue;
        }
        else
        {
            String szValue = UtilsApp.gsRuntime().get("runtime.txnkey");
            return szValue;
        }
    }

    public static String btkey()
    {
        // Bluetooth-offline mode uses the fixed key from BluetoothControl. Otherwise the selected
        // device's btkey is used.
        UtilsApp.checkInit();

        if ( btOffline() )
        {
            return BluetoothControl.MY_SERVICE_UUID_KEY;
        }
        else
        {
            return btkey(tid());
        }
    }

    public static String btkey(String tid)
    {
        UtilsApp.checkInit();

        // A null or empty tid means the selected device. An unknown device gives "".
        String id = (tid == null || tid.isEmpty() ? tid() : tid);
        TreeNode dev = getDevice(id);
        if ( dev != null )
            return dev.get("btkey");

        return "";
    }

    public static int locCheckMode()
    {
        // Only a stored pattern is checked here, so the number mode recorded by setLocknumber is
        // never returned.
        if ( !pattern().isEmpty() )
        {
            return PASWD_MODE_PATTERN;
        }

        return 0;
    }

    public static String pattern()
    {
        // The pattern is stored through DbUtil separately from the sys_cfg keys, and clear()
        // empties it.
        return DbUtil.getInstance().getPattern();
    }

    public static void setPattern(String pattern)
    {
        DbUtil.getInstance().setPattern(pattern);
    }

    public static String locknumber()
    {
        return UtilsVar.getString("runtime.lpaswd.locknumber");
    }

    public static void setLocknumber(String number)
    {
        UtilsVar.setString("runtime.lpaswd.locknumber", number);
        UtilsVar.setString("runtime.lpaswd.mode", PASWD_MODE_NUMBER + "");
    }

    public static int getCmdMode(TreeNode request)
    {
        // Reads runtime.ctrlmode, a different key from config.ctrlmode used by cmdMode().
        return UtilsApp.gsRuntime().getInt("runtime.ctrlmode");
    }

    // app 万能接口参数
    public static boolean getShowLoading(TreeNode request)
    {
        // Each of these request flags counts as on only when its integer value is positive.
        return request.getInt("loading") > 0;
    }

    public static boolean getHideNav(TreeNode request)
    {
        return request.getInt("hideNav") > 0;
    }

    public static boolean getLoadData(TreeNode request)
    {
        return request.getInt("getField") > 0;
    }

    public static boolean getUpdateData(TreeNode request)
    {
        return request.getInt("updateField") > 0;
    }

    public static boolean getUpdateDev(TreeNode request)
    {
        return request.getInt("updateDev") > 0;
    }

    public static String getType(TreeNode request)
    {
        return request.get("type");
    }

    public static String getTid(TreeNode lloc)
    {
        return lloc.get("tid");
    }

    public static String getMode(TreeNode request)
    {
        return request.get("mode");
    }

    public static int getStAcc(TreeNode lloc)
    {
        // Counts as on when either acc or eng is "1".
        if ( lloc.get("acc").equals("1")
        || lloc.get("eng").equals("1") )
        {
            return 1;
        }

        return 0;
    }

    public static int getStGpsOnline(TreeNode lloc)
    {
        // GPS counts as online only when the network is online and gpsol is exactly 1.
        if (getStGsmOnline(lloc) > 0
         && lloc.getInt("gpsol") == 1)
        {
            return 1;
        }

        return 0;
    }

    public static int getStGsmOnline(TreeNode lloc)
    {
        // "1" returns gsmst when it is positive and 1 otherwise. "0" returns 0. Any other value
        // counts as online only when sdt is within 300 s of now in either direction; for example,
        // sdt 200 s ago gives 1.
        String gsmol = lloc.get("gsmol");
        if (gsmol.equals("1") )
        {
            if (lloc.getInt("gsmst") > 0)
                return lloc.getInt("gsmst");

            return 1;
        }
        else if (gsmol.equals("0") )
            return 0;

        // app 接收终端包时,视为在网
        if (Math.abs(System.currentTimeMillis() / 1000 - lloc.getLong("sdt")) < 60 * 5)
        {
            return 1;
        }

        return 0;
    }

    public static void setBtOnline(String tid, boolean online)
    {
        // Uses the same btol codes as setBTSt. A null or empty tid means the selected device.
        // UPDATE_STATUS is broadcast only when the device exists.
        TreeNode lloc = getDevice(tid == null || tid.isEmpty() ? tid() : tid);

        if (lloc != null)
        {
            if (online)
            {
                if (BLESend.isValid())
                {
                    lloc.set("btol", "1");
                }
                else
                {
                    lloc.set("btol", "2");
                }
            }
            else
            {
                lloc.set("btol", "0");
            }

            sendUpdate(UtilsField.UPDATE_STATUS, null);
        }
    }

    public static int getBtOnline(TreeNode lloc)
    {
        // Only btol "1" counts, so a connection in state "2" gives 0.
        if (lloc == null)
            lloc = curdev();

        if (lloc != null)
        {
            if (lloc.get("btol").equals("1"))
                return 1;
        }

        return 0;
    }

    public static String getStTempStr(TreeNode lloc)
    {
        // Rounds the clamped temperature to a whole number, so 23.6 becomes "24". getStVoltStr
        // keeps one decimal, and both use the default locale's number format.
        String szData = String.format("%.0f", getStTemp(lloc));

        return szData;
    }

    public static String getStVoltStr(TreeNode lloc)
    {
        String szData = String.format("%.1f", getStVolt(lloc));

        return szData;
    }

    public static float getStTemp(TreeNode lloc)
    {
        // The result is clamped to the range -50 to 110.
        float temp = lloc.getFloat("temp");

        if ( temp < -50.0f )
        {
            temp = -50.0f;
        }

        if ( temp > 110.0f )
        {
            temp = 110.0f;
        }

        return temp;
    }

    public static float getStVolt(TreeNode lloc)
    {
        // volt is stored in tenths and clamped to 0–250 V. voltst steps are: above 12.0 is 5,
        // above 11.6 is 4, above 11.2 is 3, above 10.8 is 2, above 0 is 1, and 0 otherwise.
        // voltlow is "1" for levels 2 and below. Example: volt 118 gives 11.8 V, voltst 4 and
        // voltlow 0. Calling this getter writes both fields.
        float voltage = lloc.getFloat("volt") / 10.0f;

        if ( voltage < 0.0f )
        {
            voltage = 0.0f;
        }

        if ( voltage > 250.0f )
        {
            voltage = 250.0f;
        }

        lloc.set("voltlow", "0");

        if ( voltage > 12.0 )
        {
            lloc.set("voltst", "5");
        }
        else if ( voltage > 11.6 )
        {
            lloc.set("voltst", "4");
        }
        else if ( voltage > 11.2 )
        {
            lloc.set("voltst", "3");
        }
        else if ( voltage > 10.8 )
        {
            lloc.set("voltst", "2");
            lloc.set("voltlow", "1");
        }
        else if ( voltage > 0 )
        {
            lloc.set("voltst", "1");
            lloc.set("voltlow", "1");
        }
        else
        {
            lloc.set("voltst", "0");
            lloc.set("voltlow", "1");
        }

        return voltage;
    }

    public static boolean hasTpms(TreeNode lloc)
    {
        // TPMS data counts as present when the tpms_tp field exists.
        return lloc.has("tpms_tp");
    }

    public static String getTpmsInfo(TreeNode lloc, int index)
    {
        // Pressure, its unit, then temperature and its unit, for one wheel index.
        String info = getTpmsKap(lloc, index) + Lang.get("lang.unit.kap");
        info += getTpmsTemp(lloc, index) + Lang.get("lang.unit.temp2");

        return info;
    }

    public static float getTpmsKap(TreeNode lloc, int index)
    {
        // Index 4 and above returns 0.0. Otherwise the byte is divided by 10, so 0x19 (25) gives
        // 2.5. The hex field must hold at least index + 1 bytes.
        if (index < 4)
        {
            char [] data = Hex.decodeHex(lloc.get("tpms_tp").toCharArray());

            return data[index] / 10.0f;
        }

        return 0.0f;
    }

    public static float getTpmsTemp(TreeNode lloc, int index)
    {
        if (index < 4)
        {
            char [] data = Hex.decodeHex(lloc.get("tpms_te").toCharArray());

            return data[index] / 1.0f;
        }

        return 0.0f;
    }

    public static float getTpmsVolt(TreeNode lloc, int index)
    {
        if (index < 4)
        {
            char [] data = Hex.decodeHex(lloc.get("tpms_vo").toCharArray());

            return data[index] / 1.0f;
        }

        return 0.0f;
    }

    public static String getTName(TreeNode dev)
    {
        // Falls back from tname to dev_name to tid.
        String name = dev.get("tname");
        if ( name.isEmpty() )
        {
            name = dev.get("dev_name");
            if ( name.isEmpty() )
            {
                return dev.get("tid");
            }

            return name;
        }

        return name;
    }

    // errCode:调用者错误
    public static boolean getSucceed(TreeNode oRep, int errCode)
    {
        // Without a reply, the caller's errCode decides, and only 0 counts as success. With a
        // reply, ret_code must equal gsCodeSuccessed exactly.
        if ( oRep == null )
        {
            return errCode == 0;
        }

        return oRep.get("sys_head.ret_code").compareTo(gsCodeSuccessed) == 0;
    }

    public static void setRetCode(TreeNode oRep, String errCode)
    {
        // Keeps an existing message and looks one up from Lang.getMsg only when ret_msg is empty.
        // The three-argument overload always overwrites it.
        oRep.set("sys_head.ret_code", errCode);
        if ( oRep.get("sys_head.ret_msg").isEmpty() )
            oRep.set("sys_head.ret_msg", Lang.getMsg(errCode));
    }

    public static void setRetCode(TreeNode oRep, String errCode, String errMsg)
    {
        oRep.set("sys_head.ret_code", errCode);
        oRep.set("sys_head.ret_msg", errMsg);
    }

    public static String getRetCode(TreeNode oRep)
    {
        return oRep.get("sys_head.ret_code");
    }

    public static String getRetMsg(TreeNode oRep)
    {
        return oRep.get("sys_head.ret_msg");
    }

    public static int getReset(TreeNode redis)
    {
        // Any positive reset value becomes 1 and everything else becomes 0.
        return redis.getInt("reset") > 0 ? 1 : 0;
    }


    public static int getTextAlignment(TreeNode widget)
    {
        // Vertical centering is always applied. Horizontally, "center" centres, "right" aligns
        // right, and anything else aligns left.
        String align = widget.get("align");
        if ( align.equals("center") )
        {
            return Gravity.CENTER | Gravity.CENTER_HORIZONTAL;
        }
        else if ( align.equals("right") )
        {
            return Gravity.CENTER | Gravity.RIGHT;
        }

        return Gravity.CENTER | Gravity.LEFT;
    }

    public static int getTextAlignment2(TreeNode widget)
    {
        // Same choice as getTextAlignment, but "right" and the default omit vertical centering.
        // Gravity.CENTER still centres both ways for "center".
        String align = widget.get("align");
        if ( align.equals("center") )
        {
            return Gravity.CENTER | Gravity.CENTER_HORIZONTAL;
        }
        else if ( align.equals("right") )
        {
            return Gravity.RIGHT;
        }

        return Gravity.LEFT;
    }

}
