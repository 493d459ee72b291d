/*
 * Turns phone shake gestures into Bluetooth lock and unlock actions while a BLE device is
 * connected. Screen-on broadcasts start a ShakeUtils sensor listener, screen-off broadcasts stop
 * it and reset the login state, and checkShake can start it on demand. hearShake counts quick
 * shakes and calls sendShare once the configured count is reached; sendShare feeds an unlock
 * intent straight into BluetoothControl's GATT receiver. postCheck is a second path that, 900 ms
 * later, maps the count to unlock or lock broadcasts. The timers and counter are static, so all
 * instances share them.
 */
package com.mivenex.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.BluetoothLeService;

import org.altbeacon.beacon.logging.LogManager;

public class Shake implements ShakeUtils.Listener {

    /**
     * Non-null only while the sensor listener runs; created and cleared under the instance lock.
     */
    private ShakeUtils mShakeUtils;
    /**
     * Time of the last finished gesture, stored 1500 ms early so a new gesture can start 1500 ms
     * after it instead of 3000.
     */
    private static long _lslock = 0;
    private static long _lsshake = 0;
    /**
     * Shakes in the current gesture; 0 means none is in progress.
     */
    private static int _scount = 0;

    static Shake gsShake;
    Context context;

    /**
     * Updated by screen broadcasts and checkScreen; initShake requires it to be true.
     */
    public boolean scroonon = false;

    /**
     * Must run before any method that uses context; one receiver is registered per filter so the
     * same object gets all three actions.
     */
    public void initScreen(Context context ){
        this.context = context;
        gsShake = this;
        //注册广播接收器
        IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenOnFilter.addAction("android.intent.action.FLAG_RECEIVER_REGISTERED_ONLY");
        this.context.registerReceiver(mScreenOReceiver, screenOnFilter);

        //注册广播接收器
        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenOnFilter.addAction("android.intent.action.FLAG_RECEIVER_REGISTERED_ONLY");
        this.context.registerReceiver(mScreenOReceiver, screenOffFilter);

        //注册广播接收器
        IntentFilter registeredOnlyFilter = new IntentFilter("android.intent.action.FLAG_RECEIVER_REGISTERED_ONLY");
        this.context.registerReceiver(mScreenOReceiver, registeredOnlyFilter);
    }

    private BroadcastReceiver mScreenOReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                scroonon = true;
                initShake();
                LogManager.e("ShakeUtils service", "SCREEN_ON");
            } else if(action.equals(Intent.ACTION_SCREEN_OFF)){
                scroonon = false;
                releaseShake();
                LogManager.e("ShakeUtils service", "SCREEN_OFF");
                // Screen off also resets the login state.
                UtilsField.setLogin(0);
            }else if(action.equals("android.intent.action.FLAG_RECEIVER_REGISTERED_ONLY")){
                LogManager.e("ShakeUtils service", "FLAG_RECEIVER_REGISTERED_ONLY");
            }
        }
    };

    /**
     * Starts only with a connected device, the screen on and shaking enabled; a failed start puts
     * mShakeUtils back to null so a later call retries.
     */
    private synchronized void initShake() {
        if (BluetoothControl.isConnected() && scroonon && UtilsField.btShake()) {
            if (mShakeUtils == null) {
                SensorManager sensor = (SensorManager) MyApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
                mShakeUtils = new ShakeUtils(this);
                initShakeParm();
                if (!mShakeUtils.start(sensor)) {
                    mShakeUtils = null;
                }
                LogManager.e("ShakeUtils", "start" + mShakeUtils);
            }else {
                LogManager.e("ShakeUtils", "Running" + mShakeUtils);
            }
        } else {
            LogManager.e("ShakeUtils", BluetoothControl.isConnected() + "skip" + UtilsField.btShake() );
        }
    }

    /**
     * Same as initShake, but asks the application for the screen state instead of using scroonon.
     */
    public synchronized void checkShake() {
        boolean btick = isScreenOn();
        if (BluetoothControl.isConnected() && btick && UtilsField.btShake()) {
            if (mShakeUtils == null) {
                SensorManager sensor = (SensorManager) MyApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
                mShakeUtils = new ShakeUtils(this);
                initShakeParm();
                if (!mShakeUtils.start(sensor)) {
                    mShakeUtils = null;
                }
                LogManager.e("ShakeUtils", "start"+mShakeUtils);
            }else {
                LogManager.e("ShakeUtils", "Running" + mShakeUtils);
            }
        } else {
            LogManager.e("ShakeUtils", BluetoothControl.isConnected() + "skip" + UtilsField.btShake() + " on"+btick );
        }
    }

    /**
     * Sensitivity is 13 times the config.btpkerate percentage: 50 gives 0.5 * 13 = 6.5, and
     * anything under 30 percent uses 1.0, giving 13. Runs only when config.bleshakerate is
     * positive.
     */
    public void initShakeParm() {
        if (mShakeUtils == null) return;
        TreeNode cfg = UtilsApp.gsRuntime();
        if (cfg.getInt("config.bleshakerate") > 0) {
            float frate = cfg.getFloat("config.btpkerate")/100;
            if(frate < 0.3){
                frate = (float)1.0;
            }
            mShakeUtils.setSensitivity(frate * 13);
        }
    }

    /**
     * A failing PowerManager call leaves scroonon unchanged.
     */
    public synchronized void checkScreen() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        try {
            scroonon = powerManager.isScreenOn();
        } catch (Exception exp) {
        }
    }

    public static boolean isScreenOn(){
        return MyApplication.isScreenOn();
    }

    public synchronized void releaseShake() {
        if (mShakeUtils != null) {
            mShakeUtils.stop();
            mShakeUtils = null;
            LogManager.e("ShakeUtils", "stope");
        }else {
            LogManager.e("ShakeUtils", "stoped");
        }
    }

    Handler _hp2 = null;
    Runnable _hpr = null;

    /**
     * Schedules one check 900 ms later on the main thread; while one is pending, further calls do
     * nothing, and clearing both fields at the end lets the next call schedule again.
     */
    public void postCheck() {
        synchronized(this) {
            if (_hp2 == null) {
                _hp2 = new Handler(Looper.getMainLooper());
                _hpr = new Runnable() {
                    public void run() {
                        // Exactly 3 shakes unlock and 4 or more lock; a count of 1 or 2 is left
                        // unchanged.
                        if (_scount == 3) {
                            _scount = 0;
                            Shake.this.sendShareUnlock();
                        } else if (_scount >= 4) {
                            _scount = 0;
                            Shake.this.sendShareLock();
                        }
                        _hp2 = null;
                        _hpr = null;
                    }
                };
                _hp2.postDelayed(_hpr, 900L);
            }
        }
    }

    @Override
    public void hearShake() {
        // With the default count: a shake more than 1200 ms after the last one and more than 3000
        // ms after _lslock starts a gesture at 1; a shake under 1000 ms later makes it 2 and fires
        // sendShare. A shake 1000 to 1200 ms after the previous one is ignored and does not move
        // _lsshake.
        synchronized(this) {
            long ltmp = System.currentTimeMillis();
            // A positive value replaces the default of 2 shakes per gesture.
            int shkcnt = UtilsApp.gsAppCfg().getInt("application.config.shakecount"); //设置的配置参数
            Log.e("lzhShakeUtils service", "摇一摇");
            if (ltmp - _lsshake > 1200 && ltmp - _lslock > 3000) {
                _lsshake = ltmp;
                _scount = 1;
            } else if (_scount > 0 && ltmp - _lsshake < 1000) {
                _lsshake = ltmp;
                ++_scount;
                if (shkcnt > 0) {
                    if (_scount == shkcnt) {
                        this.sendShare();
                        _scount = 0;
                        _lslock = ltmp - 1500; //稍作缓冲周期 让当前摇一摇效果终止
                    }
                } else if (_scount == 2) { //默认配置
                    this.sendShare();
                    _scount = 0;
                    _lslock = ltmp - 1500; //稍作缓冲周期 让当前摇一摇效果终止
                }
            }
        }
    }

    /**
     * Acts only when config.shakelock is "1", then plays the shake sound.
     */
    public void sendShareLock() {
        TreeNode cfg = UtilsApp.gsRuntime();
        if (!cfg.get("config.shakelock").equals("1")) return;

        BluetoothLeService.checkReceiver();
        Intent intent = new Intent(BluetoothLeService.ACTION_ShakeUtils_LOCK );
        context.sendBroadcast(intent);
        MediaUtil.onMP("shake", context, 1);
    }

    public void sendShareUnlock() {
        TreeNode cfg = UtilsApp.gsRuntime();
        if (!cfg.get("config.shakeunlock").equals("1")) return;

        BluetoothLeService.checkReceiver();
        Intent intent = new Intent(BluetoothLeService.ACTION_ShakeUtils_UNLOCK );
        context.sendBroadcast(intent);
        MediaUtil.onMP("shake", context, 1);
    }

    /**
     * Needs a current device and a valid BLE sender. The unlock intent goes straight to the
     * receiver's onReceive, so nothing is broadcast and it runs on the caller's thread.
     */
    public void sendShare() {
        if (UtilsField.curdev() == null || !BLESend.isValid()) {
            return;
        }

        BluetoothLeService.checkReceiver();
        Intent intent = new Intent(BluetoothLeService.ACTION_ShakeUtils_UNLOCK );
        BluetoothControl.mGattUpdateReceiver.onReceive(context, intent);
    }

}
