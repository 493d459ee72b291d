/*
 * Runs a Bluetooth LE GATT client for a single stored device on behalf of a host Service. The
 * constructor registers a receiver and loads the adapter, then may schedule an automatic connect.
 * connect and delayConnect open a link with mGattCallback. The callback updates mConnectionState
 * and broadcasts action intents, and MyBroadcastReceiver turns those into BLESend and UI updates.
 * On connect, discovery starts along with a two-stage watchdog (waitService, then checkService)
 * that forces a reconnect if the required characteristics never appear. A reported disconnect
 * closes the link and lets checkAutoConnect schedule another attempt.
 */
package com.mivenex.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.ArrayMap;
import android.util.Log;

import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.logging.LogManager;

/**
 * Not an Android Service itself: it borrows the Service passed to its constructor for system
 * services, receiver registration and every broadcast.
 */
public class BluetoothLeService {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Default action names; checkReceiver overwrites all seven names, EXTRA_DATA included, with
     * distribution-specific strings, so code must read these fields after that call rather than
     * keep earlier copies.
     */
    public static String ACTION_ShakeUtils_LOCK = "com.example.bluetooth.le.ACTION_ShakeUtils_LOCK";
    public static String ACTION_ShakeUtils_UNLOCK = "com.example.bluetooth.le.ACTION_ShakeUtils_UNLLOCK";
    public static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static String ACTION_DATA_AVAILABLE = "com.example.blue4ftooth.le.ACTION_DATA_AVAILABLE";
    public static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Holds a STATE_* value from 0 to 3, written by the callback, connect, disconnect and close,
     * and read through connState() and by writeCharacteristic.
     */
    private int mConnectionState = 0;
    /**
     * Incremented once by each Service constructor call.
     */
    public int mRunFlag = 0;
    /**
     * Time of the last successful RSSI read; zeroed on connect, on disconnect and at the start of
     * connect().
     */
    private long _tmrssi = 0;
    private long _tmsssi = 0;
    private long _cntssi = 0;
    /**
     * Stamped by the callback with the tick of the latest disconnect; _tmcon gets the tick of the
     * latest accepted connect.
     */
    private long _tmdis = 0;
    private long _tmcon = 0;

    // number of GATT disconnects
    static int disconnectCount=0;
    /**
     * Cleared by the constructor and otherwise changed only through setCrash.
     */
    public boolean mCrash = false;
    /**
     * Set true or false by MyBroadcastReceiver as connect and disconnect broadcasts arrive, and
     * cleared directly by disconnect, disconnectForce and close.
     */
    private boolean mConnected = false;
    public String mAddr = "";

    /**
     * Bound to the constructing thread's Looper, so the object must be created on a thread that
     * has one; it carries only the two watchdog runnables, and its callback returns false so
     * posted runnables run normally.
     */
    Handler hServiceWait = new Handler(Looper.myLooper() , new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            return false;
        }
    }) ;

    /**
     * Latest instance, set at the end of the Service constructor and cleared in onDestroy.
     */
    public static BluetoothLeService _me;
    /**
     * Device of the latest connect, delayConnect or accepted connection callback.
     */
    public BluetoothDevice _device;

    public BluetoothLeService(){

    }
    /**
     * The order matters: _srv is needed by registration and initialize, and checkReceiver must
     * rename the actions before the filter is built so the receiver listens on the same names the
     * broadcasts use.
     */
    public BluetoothLeService(Service serv){
        Log.i("lzhBluetoothLeService", "onCreate");
        _srv = serv;
        if(mGattUpdateReceiver == null) {
            checkReceiver();
            mGattUpdateReceiver = new MyBroadcastReceiver();
            _srv.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
        mCrash = false;
        initialize();
        mRunFlag ++;
        _me = this;
        UtilsApp.gsBtCtrl().mBluetoothLeService = this;
        checkAutoConnect();
    }


    /** Tells the app's receivers of a link event. */
    private void broadcastUpdate(final String action) {
        // No package is set here, unlike the data variant below, so delivery follows the action
        // name alone.
        _srv.sendBroadcast(new Intent(action));
    }

    /** Hands a characteristic's value, as upper-case hex, to the app's receivers. */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        intent.setPackage(_srv.getPackageName());
        final byte[] data = characteristic.getValue();
        // An empty or null value adds no extra, so receivers must allow EXTRA_DATA to be absent.
        if (data != null && data.length > 0)
            intent.putExtra(EXTRA_DATA, Hex.encodeHexStr(data));
        _srv.sendBroadcast(intent);
    }

    /**
     * Returns the raw STATE_* number, for example 2 while connected.
     */
    public int connState()
    {
            return mConnectionState;
    }

    public void setCrash(boolean crash)
    {
        mCrash = crash;
    }


    /**
     * Set by connect() from UtilsField.btname() each time it starts a new link.
     */
    public String mTid;

    /**
     * Second stage of the service watchdog. It acts only if characteristics are still missing,
     * more than 1300 ms have passed since tmchk2 and more than 1300 ms since tmchk1. It re-reads
     * the services once more before tearing the link down and reconnecting after 500 ms. Each call
     * restamps tmchk2, so an earlier runnable that fires within 1300 ms of a later call does
     * nothing.
     */
    private void checkService()
    {
        tmchk2 = System.currentTimeMillis();
        hServiceWait.postDelayed(new Runnable() {
            @Override
            public void run() {
                long tm = System.currentTimeMillis();
                // If checkCharatis passes, nothing happens and the watchdog chain ends here.
                if(!BluetoothControl.checkCharatis() && tm-tmchk2 > 1300 && tm-tmchk1 > 1300)
                {
                    tmchk2 = System.currentTimeMillis();
                    LogManager.i(TAG, "Connected checkReceiver 2. disconnect");
                    try
                    {
                        // The cached service list is handed to BluetoothControl once more and
                        // checked again; only if the characteristics are still missing is the link
                        // closed and a reconnect queued 500 ms later. Any exception skips both.
                        if (mBluetoothGatt != null) {
                            List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
                            BluetoothControl.displayGattServices(gattServices);
                            if(BluetoothControl.checkCharatis())
                                return;
                            disconnectForce();
                            delayConnect();
                        }
                    }
                    catch (Exception ex)
                    {

                    }
                }
            }
        }, 1600);

    }

    /**
     * tmchk1 is stamped by waitService and by its runnable, tmchk2 by checkService and its
     * runnable; each stage compares against both so that superseded runnables do nothing.
     */
    long tmchk2 = 0;
    long tmchk1 = 0;
    /**
     * First watchdog stage, armed on every accepted connect. Trace: connect at t=0 stamps
     * tmchk1=0; at 1600 ms the gap exceeds 1300, so if characteristics are missing it restamps
     * tmchk1, rechecks the cache, asks for discovery again and arms checkService. That stage fires
     * near 3200 ms with both gaps about 1600 ms, so it acts too.
     */
    private void waitService()
    {
        tmchk1 = System.currentTimeMillis();
        hServiceWait.postDelayed(new Runnable() {
            @Override
            public void run() {
                long t = System.currentTimeMillis();
                // A runnable from an earlier call that fires within 1300 ms of a newer waitService
                // call sees a small gap and does nothing.
                if(!BluetoothControl.checkCharatis() && t-tmchk1 > 1300)
                {
                    tmchk1 = System.currentTimeMillis();

                    LogManager.i(TAG, "Connected checkReceiver 1.");

                    try {
                        if (mBluetoothGatt != null) {
                            List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
                            BluetoothControl.displayGattServices(gattServices);
                            if(BluetoothControl.checkCharatis())
                                return;
                            mBluetoothGatt.discoverServices();
                        }
                    }
                    catch (Exception ex)
                    {

                    }

                    // Reached even when the GATT object is null or an exception was swallowed;
                    // only the early return on found characteristics skips the second stage.
                    checkService();

                }

            }
        }, 1600);

    }


    /**
     * Zeroed on every accepted connect.
     */
    long _discount = 0;
    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            synchronized (BluetoothLeService.this) {
                long _tick_ = System.currentTimeMillis();
                // The private STATE_* constants have the same values as the platform's profile
                // states, so newState can be compared directly. The status argument is not
                // consulted.
                if (newState == STATE_CONNECTED) {
                    BluetoothDevice dev = gatt.getDevice();
                    _tmrssi = 0;
                    _cntssi = 0;
                    try
                    {
                            // A device that BluetoothControl rejects, or whose check throws, gets
                            // its GATT closed and the method returns without touching
                            // mConnectionState or mBluetoothGatt.
                            if(!BluetoothControl.checkDevice(dev))
                            {
                                gatt.close();
                                Log.e("lzhevt connected", "1 invalid gatt:" + mConnectionState+gatt.getDevice().getAddress());
                                return;
                            }
                            else
                            {
                                _device = dev;
                                // Stored before discovery and waitService because the watchdog
                                // runnables read mBluetoothGatt.
                                mBluetoothGatt = gatt;
                            }
                    }
                    catch (Exception ex) {
                            gatt.close();
                            Log.e("lzhevt connected", "5 invalid gatt:" + mConnectionState);
                            return;
                    }
                    {
                        MyApplication.getInstance().onConnected();
                        intentAction = ACTION_GATT_CONNECTED;
                        mConnectionState = STATE_CONNECTED;
                        broadcastUpdate(intentAction);
                        // The Log.i call that follows also starts service discovery while building
                        // its message, so it cannot be removed as mere logging.
                        LogManager.i(TAG, "Connected to GATT server.");
                        // Attempts to discover services after successful connection.
                        Log.i(TAG, "Attempting to start service discovery:" +
                                mBluetoothGatt.discoverServices());
                                waitService();
                        MyApplication.getInstance().checkThread();
                        // Zeroing conntime removes connect()'s 1500 ms throttle, because that
                        // check requires conntime > 0.
                        commtime = 0;
                        conntime = 0;
                        _tmcon = _tick_;
                        _discount = 0;
                    }

                } else if (newState == STATE_DISCONNECTED) {
                    disconnectCount++;
                    // The field is nulled before checkAutoConnect runs, since that method and
                    // delayConnect do nothing while a GATT object is held. Afterwards a reconnect
                    // is queued for 500 ms later when a MAC is stored and btpke or btShake is set.
                    mBluetoothGatt = null;
                    gatt.close();
                    _tmrssi = 0;
                    _cntssi = 0;
                    MyApplication.getInstance().onDisconnect();
                    intentAction = ACTION_GATT_DISCONNECTED;
                    LogManager.i(TAG, "Disconnected from GATT server.");
                    commtime = _tick_;
                    conntime = 0;
                    mConnectionState = STATE_DISCONNECTED;
                    broadcastUpdate(intentAction);
                    checkAutoConnect();
                    _tmdis = _tick_;
                } else if (newState == STATE_DISCONNECTING) {
                    mConnectionState = STATE_DISCONNECTING;
                } else if (newState ==  STATE_CONNECTING) {
                    mConnectionState = STATE_CONNECTING;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);

            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            long _tick_ = System.currentTimeMillis();
            // Status 0 is GATT_SUCCESS; a good reading stamps _tmrssi and passes the value to the
            // iBeacon helper.
            if(status == 0)
            {
                _tmrssi = System.currentTimeMillis();
                _cntssi = 0;
                UtilsApp.gsIbeacon().addRssi(rssi);
            }
            else
            {
                LogManager.e("BLE RSSI ","onReadRemoteRssi"+status);
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                            // Failed reads are dropped silently.
                            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
                    LogManager.e("BLE Send ","onCharacteristicRead"+status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // Builds the upper-case hex form of the written bytes, for example 0x0A,0xFF becomes
            // "0AFF". retryList is keyed on this form, so a retry is found only if the caller's
            // binval used the same spelling.
            String strval = "";
            byte[] vals = characteristic.getValue();
            if(vals != null && vals.length > 0) {
                StringBuilder sb = new StringBuilder(vals.length);
                for (byte b : vals) {
                    sb.append(String.format("%02X", b));
                }
                strval = sb.toString();

            }
            if(status != BluetoothGatt.GATT_SUCCESS)
            {
                int resend = 0;
                // Each retry passes one less than the stored count. Trace with resend=2: the entry
                // stores 2; a failure rewrites with 1, which stores 1; another failure rewrites
                // with 0, which stores nothing; a third failure only logs. That gives three
                // attempts in all.
                if(retryList.containsKey(strval)) {
                    resend = retryList.get(strval);
                }
                if (resend > 0) {
                    writeCharacteristic(characteristic, strval, resend-1);
                    LogManager.e("BLE notify", "resend failed "+status+strval);
                }else {
                    LogManager.e("BLE notify", "Send failed"+status+strval);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            long tms = System.currentTimeMillis();
            // tmsend is the time of the last queued write, so the shake check runs only on
            // notifications arriving more than 3000 ms after a send, and only with shake enabled.
            if(tms - tmsend > 3000)
            {
                if((UtilsField.btShake()) ) {
                    BluetoothControl.checkShake();
                }
            }
            // A notification counts as proof of a live link: if BluetoothControl says not
            // connected, the state is set back to connected and ACTION_GATT_CONNECTED is sent
            // before the data broadcast.
            if(!BluetoothControl.isConnected())
            {
                MyApplication.getInstance().onConnected();
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED);
            }

            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // Descriptor results are only logged; nothing retries or tracks them.
            if(status != BluetoothGatt.GATT_SUCCESS)
            {
                Log.e("lzhBLE Send ","onDescriptorWrite failed:"+status);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            if(status != BluetoothGatt.GATT_SUCCESS)
            {
                Log.e("lzhBLE Send ","onDescriptorRead failed:"+status);
            }
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            Log.e("lzhBluetoothActivity", "onPhyUpdate");
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            Log.e("lzhBluetoothActivity", "onPhyRead");
        }
    };

    /**
     * Time of the last successful refresh call, which starts refreshDeviceCache's 60 s throttle.
     */
    public long _tmrefcache = 0;
    /**
     * commtime holds the tick of the last connect attempt or disconnect and is zeroed on connect.
     * conntime is the start of the last connect() attempt; zero means no throttle applies.
     */
    public long commtime = 0;
    public long conntime = 0;
    /**
     * Maps a hex payload to its remaining retries; writeCharacteristic removes the entry and
     * re-adds it, and onCharacteristicWrite reads it.
     */
    public Map<String, Integer> retryList = new ArrayMap<>();

    /**
     * mHandler runs delayed connects and mCheck runs connection checks, both on the constructing
     * thread's Looper.
     */
    protected final Handler mHandler = new Handler(Looper.myLooper());
    protected final Handler mCheck = new Handler(Looper.myLooper());

    /**
     * Connects 500 ms later to the MAC stored for the current tid, without auto-connect and with
     * LE transport on API 23 and up. Several calls within that delay are safe: each runnable
     * rechecks mBluetoothGatt under the lock, so the first one that creates a link blocks the
     * rest. An empty MAC does nothing.
     */
    public void delayConnect()
    {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (BluetoothLeService.this) {

                    if (mBluetoothGatt != null)
                        return;
                    String addr = UtilsVar.getBTMac(UtilsField.tid());
                    if (!addr.isEmpty()) {

                            LogManager.i("action", "do async connect" + addr);
                            _device = mBluetoothAdapter.getRemoteDevice(addr);
                            {

                                long tick_ = System.currentTimeMillis();
                                commtime = tick_;
                                mConnectionState = STATE_CONNECTING;
                                if (Build.VERSION.SDK_INT >= 23)
                                    mBluetoothGatt = _device.connectGatt(_srv, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                                else
                                    mBluetoothGatt = _device.connectGatt(_srv, false, mGattCallback);
                            }
                    }
                }
            }
        },500);
    }

    /**
     * About 3900 ms later, any state other than connected forces a disconnect and queues a
     * reconnect, so a new attempt starts about 4400 ms after the call.
     */
    public void checkConnect()
    {
        mCheck.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(connState() != STATE_CONNECTED)
                {
                    commtime = System.currentTimeMillis();
                    LogManager.i("action", "check ducname connect");
                    disconnectForce();
                    delayConnect();
                }
            }
        },3900);

    }

    /**
     * The three nested checks exclude states 0, 2 and 1, so only DISCONNECTING (3) triggers the
     * forced disconnect and reconnect.
     */
    public void checkDisconnect()
    {
        mCheck.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(connState() != STATE_DISCONNECTED)
                    if(connState() != STATE_CONNECTED)
                        if (connState() != STATE_CONNECTING) {
                            commtime = System.currentTimeMillis();
                            LogManager.i("action", "check disconnect disconnect");
                            disconnectForce();
                            delayConnect();
                        }
            }
        },3900);

    }


    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public synchronized boolean connect(final String address) {
        // The adapter is fetched again on every call; its return value is ignored, and a null
        // adapter is caught by the check below.
        initialize();
        _tmrssi = 0;
        _cntssi = 0;
        {
            long tick_ = System.currentTimeMillis();
            if (mBluetoothAdapter == null || address == null || address.isEmpty()) {
                LogManager.w(TAG, "connect not initialized or unspecified address.");
                return false;
            }
            if (connState() == STATE_CONNECTED) {
                LogManager.i("action", "skip connect" + address);
                return false;
            }
            // With no GATT object, attempts are throttled: after connect() at 10000 ms a call at
            // 11000 is skipped, while one at 11600 proceeds. A true result only means an attempt
            // began; the outcome comes through the callback.
            if (mBluetoothGatt == null) {
                if (tick_ - conntime < 1500 && conntime > 0) {
                    LogManager.i("action", "skip connect" + address);
                    return false;
                }

                conntime = tick_;
                mConnectionState = STATE_CONNECTING;
                LogManager.i("action", "do connect to:" + address);
                final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                {

                    _device = device;
                    if (Build.VERSION.SDK_INT >= 23)
                        mBluetoothGatt = _device.connectGatt(_srv, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                    else
                        mBluetoothGatt = device.connectGatt(_srv, false, mGattCallback);
                }
                commtime = tick_;
                mAddr = address;
                mTid = UtilsField.btname();

                return true;
            } else {
                if (tick_ - conntime > 4500) {
                    conntime = tick_;
                    disconnect();
                    LogManager.i("ble", "do wait disconnect:"+address);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Schedules delayConnect only when no GATT object is held, a MAC is stored for the tid, and
     * btpke or btShake is enabled.
     */
    public void checkAutoConnect()
    {
        if(mBluetoothGatt == null) {
            String _tmac = UtilsVar.getBTMac(UtilsField.tid());
            if(!_tmac.isEmpty()){
                if(UtilsField.btpke() || UtilsField.btShake()){
                    delayConnect();
                }
            }
        }
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public synchronized void disconnect() {
        initialize();
        BluetoothControl.setDisconnect();
        // Copying commtime into tmsend rewinds the last-send stamp, so the 3000 ms shake gate
        // counts from that moment; if commtime is 0, the next notification passes the gate at
        // once.
        tmsend = commtime;


        if (mBluetoothAdapter != null && mBluetoothGatt != null) {
            mConnectionState = STATE_DISCONNECTING;
            LogManager.i("action", "disconnect");

                // The object is disconnected but not closed, and the reference is dropped at once
                // so later calls treat the link as gone. The state stays DISCONNECTING until the
                // callback, which closes the GATT object it receives.
                if(mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mConnected = false;
                }

                mBluetoothGatt = null;
        } else {
            LogManager.w("action", "disconnect not initialized");
            mConnectionState = STATE_DISCONNECTED;
        }
    }

    /**
     * Unlike disconnect, this closes the object and reports the disconnect synchronously,
     * broadcast included, even when no link existed. It queues no reconnect itself, so callers
     * that want one follow it with delayConnect, as the watchdog and the check methods do.
     */
    public synchronized void disconnectForce() {
        initialize();

        BluetoothControl.setDisconnect();
        tmsend = commtime;
        if (mBluetoothAdapter != null && mBluetoothGatt != null) {
            mConnectionState = STATE_DISCONNECTING;
            LogManager.i("action", "force disconnect");

                if(mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                    mConnected = false;
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                }
                mConnectionState = STATE_DISCONNECTED;
        } else {
            LogManager.w("action", "force disconnect not initialized");
            mConnectionState = STATE_DISCONNECTED;
            broadcastUpdate(ACTION_GATT_DISCONNECTED);
        }
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released appropriately.
     */
    public synchronized void close() {
        BluetoothControl.setDisconnect();
        tmsend = commtime;
        // The state becomes DISCONNECTED unconditionally, and no broadcast is sent here.
        mConnectionState = STATE_DISCONNECTED;

        if (mBluetoothGatt == null) {
            LogManager.i("action", "close");
            return;
        }
        LogManager.i("action", "close");
                    mBluetoothGatt.close();

                mBluetoothGatt = null;
                mConnected = false;

    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public synchronized void readCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        if (mBluetoothAdapter == null || mBluetoothGatt == null || characteristic == null) {
            Log.w(TAG, "readCharacteristic not initialized"+mBluetoothAdapter+mBluetoothGatt+characteristic);
            return;
        }
                // Once the read is queued, the value the characteristic holds at that moment is
                // broadcast immediately; onCharacteristicRead broadcasts again when the read
                // completes.
                if (mBluetoothGatt.readCharacteristic(characteristic)) {
                    broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
                }

    }

    /**
     * binval is the payload as a hex string and resend is how many retries a failed write may use.
     * The result is true only when the write request was queued. Any earlier retry entry for the
     * same payload is removed first, so the map reflects only the latest call.
     */
    public synchronized boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic, final String binval, int resend)
    {
        if (mBluetoothAdapter == null || mBluetoothGatt == null || _device == null) {
            Log.w(TAG, "writeCharacteristic not initialized"+mBluetoothAdapter+mBluetoothGatt+characteristic);
            return false;
        }

                {

                    try {
                        retryList.remove(binval);

                        if(mConnectionState != BluetoothGatt.STATE_CONNECTED)
                            return false;
                        if(BluetoothControl.UUID_SERVICE == null)
                            return false;
                        BluetoothGattService txService = mBluetoothGatt.getService(BluetoothControl.UUID_SERVICE);
                        if (txService == null)
                            return false;

                            BluetoothGattCharacteristic rxChar = txService.getCharacteristic(BluetoothControl.UUID_WRITE);
                            if (rxChar == null)
                                return false;
                            rxChar.setValue(Hex.getBytes(Hex.decodeHex(binval.toCharArray())));
                            if (mBluetoothGatt.writeCharacteristic(characteristic)) {
                                // Only a queued write stamps tmsend and records the retry count
                                // that onCharacteristicWrite uses.
                                tmsend = System.currentTimeMillis();
                                if (resend > 0) {
                                    retryList.put(binval, resend);
                                }
                                return true;
                            }
                            return false;
                    }
                    catch (RuntimeException ex) {
                        LogManager.i("write" , ex.getLocalizedMessage());
                        disconnect();
                        ex.printStackTrace();
                    }
                }

        return false;
    }
    /**
     * Counts RSSI requests that passed the adapter, GATT and state checks.
     */
    int count1 = 0;

    /**
     * tmsfbg starts the current 15 s failure window, tmsflst is the last failure time, and tmsfcnt
     * counts closely spaced failures.
     */
    private long tmsfbg = 0;
    private long tmsflst = 0;
    private int tmsfcnt = 0;

    /**
     * Requests an RSSI read, which is delivered to the callback's onReadRemoteRssi, and drops the
     * link after repeated refusals. Trace with a refusal every second from t=0: the first starts
     * the window with the count at 0, since the previous failure time is far back. Each later one
     * falls within 3.5 s and adds one, so at t=11 s the count is 11, above 10, and disconnect()
     * runs.
     */
    public synchronized void onReadRemoteRssi() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }

        if (connState() != STATE_CONNECTED)
            return;

        count1++;
        try {
            final long tm = System.currentTimeMillis ();
            if (mBluetoothGatt == null)
                return;

                if (!mBluetoothGatt.readRemoteRssi()) {
                    if(tmsfbg == 0 || tm-tmsfbg  > 1000 * 15) {
                        tmsfbg = tm;
                        tmsfcnt = 0;
                    }
                    if(tm-tmsfbg < 1000 * 15) {
                        if(tm-tmsflst < 1000 * 3.5)
                            tmsfcnt ++;
                    }
                    tmsflst = tm;
                    if(tmsfcnt > 10) {
                        LogManager.e("action", "bt rssi failed reconnect");
                        disconnect();
                    }
                    else{
                        LogManager.e("action", "bt rssi failed");
                    }
                }
                else
                {
                    // A successful request clears the count and the last failure time, but keeps
                    // the window start; once more than 15 s have passed since it, a new failure
                    // opens a new window.
                    tmsflst = 0;
                    tmsfcnt = 0;
                }
        }
        catch (NullPointerException ex) {
            LogManager.e("action", "bt rssi failed reconnect");
            disconnect();
        }
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled If true, enable notification.  False otherwise.
     */
    public synchronized void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
    {
        initialize();
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogManager.w(TAG, "setCharacteristicNotification not initialized");
            return;
        }
                {
                    // The local notification flag is always set; the descriptor writes below
                    // depend on both its success and the config.
                    boolean setraw = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

                    // descriptors are only written when the BLE config has detail set to "1"
                    TreeNode bc =UtilsField.bleCfg();
                    if(bc == null || !bc.get("detail").equals("1")) {
                        return;
                    }

                    if (enabled) {
                        if (setraw) {
                            // Every descriptor of the characteristic is written, not just one, and
                            // the results arrive only at onDescriptorWrite, which logs failures.
                            List<BluetoothGattDescriptor> bds = characteristic.getDescriptors();
                            if (bds != null && bds.size() > 0)
                                for (BluetoothGattDescriptor descriptor : bds) {
                                    LogManager.e("BLE desc perm", String.format("%X", descriptor.getPermissions()));
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    mBluetoothGatt.writeDescriptor(descriptor);
                                }
                        }
                    } else {
                        if (setraw) {
                            List<BluetoothGattDescriptor> bds = characteristic.getDescriptors();
                            if (bds != null && bds.size() > 0)
                                for (BluetoothGattDescriptor descriptor : bds) {
                                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                                    mBluetoothGatt.writeDescriptor(descriptor);
                                }
                        }
                    }
                }

    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {

        // Callers must handle null, not an empty list, when no GATT object is held.
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

    /**
     * Renames all seven fields using Distribute.getDistribute(). It must run before
     * makeGattUpdateIntentFilter and before any broadcast; calling it after registration would
     * leave the receiver filtering on the old names.
     */
    public static void checkReceiver()
    {
        ACTION_ShakeUtils_LOCK = "com.mivenex."+ Distribute.getDistribute()+".ble.ACTION_SHAKE_LOCK";
        ACTION_ShakeUtils_UNLOCK = "com.mivenex."+ Distribute.getDistribute()+".ble.ACTION_SHAKE_UNLOCK";
        ACTION_GATT_CONNECTED = "com.mivenex."+ Distribute.getDistribute()+".ble.ACTION_GATT_CONNECTED";
        ACTION_GATT_DISCONNECTED = "com.mivenex."+ Distribute.getDistribute()+".ble.ACTION_GATT_DISCONNECTED";
        ACTION_GATT_SERVICES_DISCOVERED = "com.mivenex."+ Distribute.getDistribute()+".ble.ACTION_GATT_SERVICES_DISCOVERED";
        ACTION_DATA_AVAILABLE = "com.mivenex."+ Distribute.getDistribute()+".ble.ACTION_DATA_AVAILABLE";
        EXTRA_DATA = "com.mivenex."+ Distribute.getDistribute()+".ble.EXTRA_DATA";
    }

    /**
     * Null after the no-argument constructor, so every method that broadcasts or calls initialize
     * needs the Service constructor to have run.
     */
    public Service _srv;
    public BroadcastReceiver mGattUpdateReceiver;

    /**
     * Unregisters the receiver and clears both static references; the GATT link is left as it is,
     * and close() releases it.
     */
    public void onDestroy() {
        if(mGattUpdateReceiver != null) {
            _srv.unregisterReceiver(mGattUpdateReceiver);
            mGattUpdateReceiver = null;
        }
        _me = null;
        UtilsApp.gsBtCtrl().mBluetoothLeService = null;
    }

    /**
     * Lists four of the action names; the two shake actions are not included, so
     * MyBroadcastReceiver never sees them.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * Re-reads the manager and adapter from the host Service. Every caller in this class ignores
     * the false result, and a failed adapter lookup leaves mBluetoothAdapter unchanged.
     */
    public boolean initialize()
    {
            mBluetoothManager = (BluetoothManager) _srv.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                LogManager.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }

            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                LogManager.e(TAG, "Unable to obtain a BluetoothAdapter.");
                return false;
            }

        return true;
    }


    /**
     * Calls the platform's non-public refresh method by reflection to clear the cached services,
     * at most once per 60 s after a successful call. For example, after a refresh at 100000 ms, a
     * call at 130000 is skipped and one at 160001 proceeds. The stamp is set only when a GATT
     * object was present, and any reflection error is only logged.
     */
    public synchronized void refreshDeviceCache() {
        long tm = System.currentTimeMillis();
        if((tm-_tmrefcache < 1000 * 60) && _tmrefcache > 0)
            return;
        try {
            Method localMethod = BluetoothGatt.class.getMethod("refresh");
            if (localMethod != null && mBluetoothGatt != null) {
                boolean bool = ((Boolean) localMethod.invoke(mBluetoothGatt)).booleanValue();
                LogManager.i("blesrv", "refreshDeviceCache, is success:  " + bool);
                _tmrefcache = tm;
            }
        } catch (Exception localException) {
            LogManager.i("blesrv", "exception occur while refreshing device: " + localException.getMessage());
            localException.printStackTrace();
        }
    }


    private String mBluetoothDeviceAddress;

    /**
     * These values match the platform profile states 0 to 3, which both the callback's newState
     * and writeCharacteristic's comparison rely on.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_DISCONNECTING = 3;

    /**
     * Inner class, so it updates the outer mConnected. Connect and disconnect broadcasts are
     * mirrored into BLESend, followed by a UI update; discovery and data actions get no handling
     * here.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        public MyBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Compares against the current field values, which match the registered filter only
            // because checkReceiver ran before registration.
            if (ACTION_GATT_CONNECTED.equals(action)) {
                mConnected = true;
                BLESend.setConnect(mConnected);
                UtilsField.sendUpdate(0, null);
            } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
                mConnected = false;
                BLESend.setConnect(mConnected);
                BLESend.setDisConnect();
                UtilsField.sendUpdate(0, null);
            } else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            } else if (ACTION_DATA_AVAILABLE.equals(action)) {
            }
        }
    }

    /**
     * Last queued write time, or commtime copied in during disconnect, disconnectForce and close;
     * onCharacteristicChanged uses it for the 3000 ms shake gate.
     */
    private long tmsend = 0;

}
