/*
 * Process-wide Android application object that, only in the process whose name matches packName(),
 * sets up storage, commands, activity lifecycle tracking, push and Bluetooth. initBle starts the
 * BLE service and binds the AltBeacon manager so that non-beacon advertisements arrive in
 * onNonBeaconLeScan. That method either hands each device to a registered BleCallback or connects
 * to a recognised device or OBD adapter. Each scan result also calls checkThread, which keeps one
 * worker thread ticking every half second to drive BLESend, the BLE OBD adapter and periodic field
 * refreshes. Static helpers reach all shared state through getInstance.
 */
package com.mivenex.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.allure.thirdlogin.PlatformConfig;
import com.allure.thirdlogin.SocialApi;
import com.allure.thirdpay.weixin.WXPay;
import com.mivenex.Activity.AppForeBackStatusCallback;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdBuilder;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Formatter.IFormatter;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BleService;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.BluetoothLeOBD_BT3;
import com.mivenex.ble.BluetoothLeOBD_Ble;
import com.mivenex.ble.BluetoothLeService;
import com.mivenex.export.UtilsVar;
import com.mivenex.push.PushUtils;

import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconIntentProcessor;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;
import org.altbeacon.beacon.service.scanner.NonBeaconLeScanCallback;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class MyApplication extends MultiDexApplication implements BootstrapNotifier, NonBeaconLeScanCallback, BeaconConsumer {
    /**
     * Set in the constructor and again in onCreate, so static helpers can reach the instance in
     * every process, including processes that skip setup.
     */
    private static MyApplication mInstance;
    private long mLastTime = 0;

    private AppForeBackStatusCallback _forcebackground;
    MediaUtil mutils;
    CmdBuilder cmdbuild;
    private Thread mCheckThread;
    private SocialApi mSocialApi;

    public MyApplication() {
        mInstance = this;
    }

    Timer mTimer = null;
    BluetoothLeOBD_BT3 obdxya;
    BluetoothLeOBD_Ble obdble;

    int _locked = 0;

    public boolean lockBle() {
        return true;
    }

    private long _stimer = 0;

    /**
     * _stimer is the worker's last tick time, which checkThread reads to tell whether a worker is
     * alive. _updimer is the last field-refresh time, and _sseq is the generation number of the
     * current worker.
     */
    private long _updimer = 0;
    private long _sseq = 0;
    private long _ldisconn = 0;

    /**
     * Ensures a worker thread is running without starting duplicates. A live worker rewrites
     * _stimer about every 500 ms, so the gap stays under 1500 ms and the call returns. If ticks
     * stop for more than 1500 ms, _sseq is bumped and a new worker starts; any older worker leaves
     * its loop on its next pass. On the first call _stimer is 0, so a worker starts at once.
     */
    public void checkThread() {
        if (mInstance == null)
            return;
        // Locks on the instance so concurrent scan callbacks cannot both pass the time check and
        // start two workers.
        synchronized (mInstance) {
            long stamp = System.currentTimeMillis();
            if (mCheckThread != null) {
                if (stamp - _stimer < 1500)
                    return;
            }
            // A gap of exactly 1500 ms with no worker starts nothing; the next call will.
            if (stamp - _stimer > 1500) {
                _sseq++;
                mCheckThread = new Thread() {
                    // Captures the generation at creation; a later checkThread increments _sseq,
                    // which ends this loop.
                    long seq = _sseq;

                    public void run() {
                        // runs until a newer check thread replaces this one
                        while (seq == _sseq || _sseq == 0) {
                            _stimer = System.currentTimeMillis();
                            BLESend.checkThread();
                            if (obdble != null) {
                                obdble.onTimer();
                            }

                            // Throttles field refreshes. With roughly 500 ms passes, the gap first
                            // exceeds 3000 ms on about every seventh pass.
                            if (_stimer - _updimer > 3000) {
                                _updimer = _stimer;
                                // Refreshes the UI only in the foreground; in the background it
                                // just logs the state.
                                if (!UtilsField.background()) {
                                    ViewHelper.updateField(0, null);
                                } else {
                                    LogManager.e("ontimer", MyApplication.isBackground() + "");
                                }
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                mCheckThread.start();
            }

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        long stamp = System.currentTimeMillis();

        // Any process whose name is unknown or differs from packName() returns here, so none of
        // the setup below runs in it.
        String processName = Utils.getProcessName(this,
                android.os.Process.myPid());

        if (processName != null) {

            Log.e("processName", processName);
            if (processName.equals(this.packName()) == false)
                return;
        } else {
            return;
        }
        Server.checkDomain();
        mInstance = this;

        mutils = new MediaUtil(this);

        SpUtil.getInstance().init(this);
        DbUtil.getInstance();
        cmdbuild = new CmdBuilder(this);
        _forcebackground = new AppForeBackStatusCallback();
        this.registerActivityLifecycleCallbacks(_forcebackground);
        UtilsApp.init();

        PushUtils.initApplication(this);
        // A failed BLE setup clears the guard flag so that a later initBle call can try again.
        try {
            initBle();
        } catch (Exception ex) {
            ex.printStackTrace();
            _initble = false;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    public static MyApplication getInstance() {
        return mInstance;
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        BluetoothControl.unregisterReceiver(this);
        DbUtil.getInstance().clear();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    private BluetoothLeService _bleSrv;
    private BackgroundPowerSaver backgroundPowerSaver;
    private BeaconManager beaconManager;
    private Intent intent;
    private Region region;
    private RegionBootstrap regionBootstrap;

    public void onConnecting() {

    }

    public void onConnected() {

    }

    public void setConnected() {

    }

    public void setDisconnect() {

    }

    @Override
    public void onNonBeaconLeScan(final BluetoothDevice device, int rssi,
                                  final byte[] scanRecord) {
        // Time in whole seconds, compared with lastime to space out connect attempts.
        long _now = System.currentTimeMillis() / 1000;
        // Each scan result doubles as a heartbeat that restarts the worker if it has stalled.
        checkThread();
        if (device != null)
            if (null != _blecb) {
                _blecb.addBle(device.getName(), device.getAddress());
            } else {
                if (BluetoothControl.checkDevice(device)) {
                    // Needs more than one whole second since the last attempt. For example, with
                    // lastime 100, a scan at 101 is skipped and a scan at 102 connects.
                    if (UtilsField.supportBtBle() && 
                    		_now - lastime > 1) {
                        retry++;
                        LogManager.e("device", "connect to" + device.getAddress()
                                + "=" + device.getName());

                        // The advertisement and MAC are stored before connect() so the connection
                        // code can read them.
                        BLESend.scanRecord = scanRecord;
                        UtilsVar.setBTMac(UtilsField.tid(), device.getAddress());
                        setConnected();
                        BluetoothControl.connect();
                        lastime = _now;
                    }
                } else {
                    String devname = device.getName();
                    if (devname != null) {
                        // Devices not accepted by checkDevice are matched by name to an OBD
                        // adapter type. Each adapter object is created on first use and then
                        // reused for later connects.
                        if (devname.contains("HUHANG OBD")
                                || devname.contains("CARSTON")) {
                            if (obdxya == null) {
                                obdxya = new BluetoothLeOBD_BT3(this);
                            }
                            obdxya.connect(device.getAddress());
                        } else if (devname.contains("OBDIICLOUD")) {

                            if (obdble == null) {
                                obdble = new BluetoothLeOBD_Ble(this);
                            }
                            obdble.connect(device.getAddress());
                        }

                    }
                }

                if (BluetoothControl.isConnected() == false) {
                    Log.i("lzhdevice", device.getAddress() + "=" + device.getName());
                } else if (BluetoothControl.checkDevice(device)) {
                    Log.i("lzhdevice", device.getAddress() + "=" + device.getName());
                }

            }

    }

    public void initBugly() {

    }

    public static boolean isActivie() {
        return gsActive;
    }

    /**
     * Throws a NullPointerException if the QQ or WeChat appid key is absent and get returns null;
     * loadThird catches and prints it. Empty appids leave that platform unconfigured.
     */
    protected void initThird() {
        String qqappid = UtilsApp.gsAppCfg().get("application.third.qq.appid");
        if (!qqappid.isEmpty())
            PlatformConfig.setQQ(qqappid);

        if (!UtilsApp.gsAppCfg().get("application.third.weixin.appid").isEmpty()) {
            String appid = UtilsApp.gsAppCfg().get("application.third.weixin.appid");
            PlatformConfig.setWeixin(appid);
            WXPay.init(this.getApplicationContext(), appid);
        }

        mSocialApi = SocialApi.get(this.getApplicationContext());
    }

    public SocialApi getSocialApi() {
        return mSocialApi;
    }


    public void initViewCreateor(Map<String, Class> views) {
    }


    public static void initFormatter(Map<String, IFormatter> map) {

    }

    public void loadThird() {
        try {
            initThird();
            initBugly();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public static boolean initbugly = false;

    public String distribute() {
        return "";
    }

    public void initController(TreeMap<String, ControllerHelper.CfgCreator> mCreator) {
    }

    /**
     * Needs MainActivity._mainActivity to be set. It starts that activity's class in a new task,
     * then kills the current process so that the app restarts fresh.
     */
    public static void reStartApp() {
        Intent intent = new Intent(MyApplication.getInstance(), MainActivity._mainActivity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getInstance().startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    public void initAction(TreeMap<String, Class> _action) {
    }

    public static boolean gsActive = false;

    public void onSaveInstanceState(Bundle outState) {
        AssetsUtil.clear();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    /**
     * Despite its name, returns the BT3 adapter; the BLE adapter comes from getObdble4.
     */
    public static BluetoothLeOBD_BT3 getObdble() {
        return getInstance().obdxya;
    }

    public static BluetoothLeOBD_Ble getObdble4() {
        return getInstance().obdble;
    }

    /**
     * Below API 21 it uses PowerManager.isScreenOn, and from API 21 on it uses isInteractive. It
     * reports false if the service is unavailable.
     */
    public static boolean isScreenOn() {
        PowerManager pm = (PowerManager) getInstance().getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            if (Build.VERSION.SDK_INT < 21) {
                return pm.isScreenOn();

            } else {
                return pm.isInteractive();
            }
        }
        return false;
    }

    /**
     * Reports background when the lifecycle callback was never created, for example in a process
     * that skipped onCreate setup.
     */
    public static boolean isBackground() {
        if (getInstance()._forcebackground != null)
            return getInstance()._forcebackground.isBackground();
        return true;
    }


    public static void setForceground() {
        if (getInstance()._forcebackground != null)
            getInstance()._forcebackground.setForceground();
    }

    public void setBtIdle(long setting) {
        BluetoothControl.disconnect();
    }

    /**
     * lastime is the last connect attempt in epoch seconds. retry counts attempts and is reset by
     * onDisconnect.
     */
    private long lastime = 0;
    private int retry = 1;
    private int delay = 1000;
    private int _init = 1;

    @Override
    public void onBeaconServiceConnect() {

    }

    @Override
    public void didEnterRegion(Region region) {
        Log.e("lzhIBeacon", "didEnterRegion");
    }

    @Override
    public void didExitRegion(Region region) {
        Log.e("lzhIBeacon", "didExitRegion");
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        Log.e("lzhIBeacon", "didDetermineStateForRegion");
    }

    public String packName() {
        return "com.mivenex." + this.distribute();
    }


    private boolean _initble = false;

    /**
     * Synchronized and guarded so the Bluetooth and beacon setup runs once per successful call.
     */
    public synchronized void initBle() {
        if (_initble == true)
            return;
        _initble = true;
        UtilsField.updateBtSt();
        _bleSrv = new BluetoothLeService();
        startService(new Intent(this, BleService.class));
        BluetoothControl.init();
        BluetoothControl.checkBLE(mInstance);
        BluetoothControl.registerReceiver(mInstance);

        beaconManager = BeaconManager.getInstanceForApplication(mInstance);
        beaconManager.setBackgroundMode(false);
        // A configured layout replaces the library's default parsers, so only that format is
        // decoded as beacons. RSSI is averaged over samples from the last second.
        if (!UtilsField.ibeaconLayout().isEmpty()) {
            Log.e("lzhibeaon", UtilsField.ibeaconLayout());
            beaconManager.getBeaconParsers().clear();
            beaconManager
                    .getBeaconParsers()
                    .add(
                            new BeaconParser()
                                    .setBeaconLayout(UtilsField.ibeaconLayout()));
            BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);

            RunningAverageRssiFilter.setSampleExpirationMilliseconds(1000);
        }
        try {
            // A region with all identifiers null matches any beacon.
            region = new Region("com.mivenex."
                    + Distribute.getDistribute(), null, null, null);
            regionBootstrap = new RegionBootstrap(mInstance, region);

            // Scans run for 8 s in the foreground and 12 s in the background, each followed by a 3
            // s pause.
            beaconManager.setBackgroundBetweenScanPeriod(3 * 1000);
            beaconManager.setBackgroundScanPeriod(12 * 1000);
            beaconManager.setForegroundBetweenScanPeriod(3 * 1000);
            beaconManager.setForegroundScanPeriod(8 * 1000);
            Intent btservice = new Intent(this.getInstance()
                    .getApplicationContext(), BeaconService.class);
            this.getInstance().getApplicationContext().startService(btservice);

            Intent intentCallback = new Intent(this.getInstance()
                    .getApplicationContext(), BeaconIntentProcessor.class);
            this.getInstance().getApplicationContext()
                    .startService(intentCallback);
            beaconManager.bind(mInstance);
            // Registers this object so that advertisements not parsed as beacons reach
            // onNonBeaconLeScan.
            beaconManager.setNonBeaconLeScanCallback(mInstance);
            regionBootstrap.addRegion(region);
            this.setBleBgForce();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        LogManager.setVerboseLoggingEnabled(true);
        // Starting the clock here makes the first automatic connect wait more than one second
        // after setup.
        lastime = System.currentTimeMillis() / 1000;
    }

    public static void startBleBgForce() {
        getInstance().setBleBgForce();
    }

    public static void startForcegroundService() {
        getInstance().setForcegroundService();
    }

    /**
     * Does nothing until the main activity and beacon manager exist. It turns on
     * foreground-service scanning only when both bleForeground and btpke are set, and turns it off
     * otherwise.
     */
    public void setBleBgForce() {

        if (ConfigActivity._mainActivity == null)
            return;
        if (beaconManager == null)
            return;
        if (UtilsField.bleForeground() && UtilsField.btpke()) {
            setForcegroundService();
        } else {
            beaconManager.disableForegroundServiceScanning();
        }
    }

    public void setForcegroundService() {
        if (!UtilsField.bleForeground()) {

            return;
        }
        if (beaconManager == null) {
            return;
        }
        if (ConfigActivity._mainActivity == null)
            return;
        try {
            // Android 8 (API 26) and later need a notification channel, so that branch creates
            // channel "1" and sets a title. The older branch builds a bare notification. Both
            // branches use the same notification id.
            if (Build.VERSION.SDK_INT >= 26) {
                Notification.Builder bd = new Notification.Builder(this
                        .getInstance());
                bd.setSmallIcon(ConfigActivity._mainActivity.getIcon());
                bd.setContentTitle(Lang.get("lang.tips.blefore"));
                String ch_name = "com.mivenex." + Distribute.getDistribute();
                NotificationChannel chan = new NotificationChannel("1", ch_name,
                        NotificationManager.IMPORTANCE_HIGH);
                NotificationManager manager = (NotificationManager) this
                        .getInstance().getSystemService(
                                Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(chan);
                bd.setChannelId("1");

                Intent intent = new Intent(this.getInstance(),
                        ConfigActivity._mainActivity.getMainClass());
                // The pending intent reopens the main activity class when the notification is
                // tapped.
                PendingIntent pendingIntent = PendingIntent.getActivity(this
                        .getInstance(), 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                bd.setContentIntent(pendingIntent);

                beaconManager.enableForegroundServiceScanning(bd.build(),
                        6366038);
            } else {
                Notification.Builder bd = new Notification.Builder(this
                        .getInstance());
                bd.setSmallIcon(ConfigActivity._mainActivity.getIcon());

                Intent intent = new Intent(this.getInstance(),
                        ConfigActivity._mainActivity.getMainClass());
                PendingIntent pendingIntent = PendingIntent.getActivity(this
                        .getInstance(), 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                bd.setContentIntent(pendingIntent);
                beaconManager.enableForegroundServiceScanning(bd.build(),
                        6366038);
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A non-empty layout is added to the existing parsers without clearing them first. An empty
     * layout removes all parsers.
     */
    public void reinitBle() {
        if (beaconManager == null)
            return;
      
        if (!UtilsField.ibeaconLayout().isEmpty()) {
            beaconManager
                    .getBeaconParsers()
                    .add(
                            new BeaconParser()
                                    .setBeaconLayout(UtilsField.ibeaconLayout()));
            BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);
            RunningAverageRssiFilter.setSampleExpirationMilliseconds(1000);
        } else {
            beaconManager.getBeaconParsers().clear();
        }
        lastime = System.currentTimeMillis() / 1000;
    }

    public void onDisconnect() {
        retry = 0;
    }

    public void onBleStopScan() {

    }

    public void onSacnStart() {

    }

    /**
     * When set, scan results are reported through this callback instead of triggering connections.
     */
    private BleCallback _blecb = null;

    public void setBleCallback(BleCallback bleCallback) {
        _blecb = bleCallback;
    }

    public static interface BleCallback {
        public void addBle(String name, String address);
    }
}
