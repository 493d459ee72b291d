/*
 * Manages one BLE link for the current device. It picks characteristic UUID strings from app
 * config by device type, connects through a BluetoothLeService, binds the read, write and
 * notification characteristics once services are discovered, and sends string data in 40-character
 * chunks. The static methods work on the shared BluetoothControl instance from
 * UtilsApp.gsBtCtrl(), whose fields hold the service reference, the bound characteristics and the
 * connected device id. GATT events arrive through mGattUpdateReceiver after registerReceiver.
 * Discovery runs displayGattServices, which calls init before matching, and received data is
 * handed to BLESend on the main thread. setDisconnect clears the bound characteristics, so sending
 * fails until services are discovered again.
 */
package com.mivenex.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Shake;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsVar;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.altbeacon.beacon.logging.LogManager;

/**
 * BLE蓝牙连接与数据收发控制
 */
public class BluetoothControl {

	static final int CMD_FIND_BEGIN = 6;
	static final int CMD_FIND_END = 7;
	static final int CMD_GET_PASWD = 3;
	static final int CMD_LOGIN = 2;
	static final int CMD_SET_NAME = 5;
	static final int CMD_SET_PASWD = 4;
	static final int CMD_UNKNOWN = 0;
	static final int CMD_WAIT = 1;

    public final static String TAG = BluetoothControl.class.getSimpleName();

	//读写服务
	public static String MY_SERVICE_UUID_SERVICE = "0000FFE0-0000-1000-8000-00805F9B34FB";


	/**
	 * Write and read share one default UUID. displayGattServices binds read and write only when
	 * these two strings are equal, and it compares them against upper-cased characteristic UUIDs,
	 * so configured values must be upper-case to match.
	 */
	public static String MY_SERVICE_UUID_WRITE = "0000FFE1-0000-1000-8000-00805F9B34FB";
	public static String MY_SERVICE_UUID_READ = "0000FFE1-0000-1000-8000-00805F9B34FB";
	/**
	 * Empty means there is no separate notification characteristic. Notification is then enabled
	 * on the shared read/write characteristic, and sendCfg requires only the write characteristic
	 * to be bound.
	 */
	public static String MY_SERVICE_UUID_NOTI = "";

	/**
	 * Filled from the config "uuid.mask" key by init and returned unchanged by getMask.
	 */
	public static String MY_SERVICE_UUID_KEY = "";

	/**
	 * Computed once when the class loads; init does not recompute it. Only displayGattServices
	 * overwrites it and UUID_WRITE, using the discovered service and characteristic UUIDs.
	 */
	public static UUID UUID_SERVICE = UUID.fromString(MY_SERVICE_UUID_SERVICE);//读写通讯服务
	public static UUID UUID_WRITE = UUID.fromString(MY_SERVICE_UUID_WRITE);//写特征
	public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString(BluetoothGattAttributes.HEART_RATE_MEASUREMENT);

	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	/**
	 * Handlers that notifyUpdate messages. add allows duplicates and each copy gets its own
	 * message; removeListen removes a single occurrence.
	 */
	public static ArrayList<Handler> _listen = new ArrayList<>();

	public BluetoothAdapter mBluetoothAdapter;
	public BluetoothLeService mBluetoothLeService;
	/**
	 * Bound by displayGattServices and nulled by setDisconnect; sendCfg refuses to send while it
	 * is null.
	 */
	public BluetoothGattCharacteristic mGattCharacteristicWrite;
	public BluetoothGattCharacteristic mGattCharacteristicRead;
	public BluetoothGattCharacteristic mGattCharacteristicNoti;
	/**
	 * Device id captured in connect/tryconnect, so the connect and disconnect broadcasts mark the
	 * device that was actually connected even if UtilsField.tid() changes later.
	 */
	public String mTid = "";

	public Shake mShake = new Shake();
	/**
	 * Time in milliseconds of the last shake check, used by checkShake to allow at most one check
	 * per second.
	 */
	long shaketm = 0;

	public static double _imin = 0.01, _imax = 1.9, _omin = 2.0, _omax = 4.99;

	static int _lstcmd = 0;

	 // 蓝牙模块初始化，
	public static void init(){
		// The first two chars of dtype are the type. Offline mode uses chars 2–4 as the model,
		// online mode uses only char 2, and type "CY" uses fixed keys with no type or model. For
		// example, dtype "AB123" reads "application.btble.AB.123.uuid.service" offline and
		// "application.btble.AB.1.uuid.service" online.
		TreeNode dev = UtilsField.curdev();
		if(dev != null){
			String dtype = dev.get("dtype");
			if(dtype.length() < 5){
				// A dtype shorter than five chars returns without touching any UUID string, so
				// values from an earlier call stay in effect.
				return;
			}
			String type = dtype.substring(0, 2);
			if(UtilsField.btOffline()) {
				String model = dtype.substring(2, 5);
				MY_SERVICE_UUID_SERVICE = UtilsApp.gsAppCfg().get("application.btble." + type + "." + model + ".uuid.service");
				MY_SERVICE_UUID_WRITE = UtilsApp.gsAppCfg().get("application.btble." + type + "." + model + ".uuid.cfg");
				MY_SERVICE_UUID_READ = UtilsApp.gsAppCfg().get("application.btble." + type + "." + model + ".uuid.ctrl");
				MY_SERVICE_UUID_NOTI = UtilsApp.gsAppCfg().get("application.btble." + type + "." + model + ".uuid.noti");
				MY_SERVICE_UUID_KEY = UtilsApp.gsAppCfg().get("application.btble." + type + "." + model + ".uuid.mask");
				// Each successful config branch refreshes the iBeacon distance list after
				// replacing the UUID strings.
				updateDisList();
				return;
			}
			if (dtype.length() >= 5) {
				String model = dtype.substring(2, 3);
				if (dtype.substring(0, 2).equals("CY")) {
					MY_SERVICE_UUID_SERVICE = UtilsApp.gsAppCfg().get("application.btble.CY.uuid.service");
					MY_SERVICE_UUID_WRITE = UtilsApp.gsAppCfg().get("application.btble.CY.uuid.cfg");
					MY_SERVICE_UUID_READ = UtilsApp.gsAppCfg().get("application.btble.CY.uuid.ctrl");
					MY_SERVICE_UUID_NOTI = UtilsApp.gsAppCfg().get("application.btble.CY.uuid.noti");
					MY_SERVICE_UUID_KEY = UtilsApp.gsAppCfg().get("application.btble.CY.uuid.mask");
					updateDisList();
					return;
				} else {
					MY_SERVICE_UUID_SERVICE = UtilsApp.gsAppCfg().get("application.btble." + type + "." + model + ".uuid.service");
					MY_SERVICE_UUID_WRITE = UtilsApp.gsAppCfg().get("application.btble." + type + "." + model + ".uuid.cfg");
					MY_SERVICE_UUID_READ = UtilsApp.gsAppCfg().get("application.btble." + type + "." + model + ".uuid.ctrl");
					MY_SERVICE_UUID_NOTI = UtilsApp.gsAppCfg().get("application.btble." + type + "." + model + ".uuid.noti");
					MY_SERVICE_UUID_KEY = UtilsApp.gsAppCfg().get("application.btble." + type + "." + model + ".uuid.mask");
					updateDisList();
					return;
				}
			}
		}
		// Reached only when there is no current device. Only write and read are reset; the
		// service, notification and mask strings keep their previous values.
		MY_SERVICE_UUID_WRITE = "0000FFE1-0000-1000-8000-00805F9B34FB";
		MY_SERVICE_UUID_READ = "0000FFE1-0000-1000-8000-00805F9B34FB";
	}

	public static void checkShake(){
		if(null != UtilsApp.gsBtCtrl().mShake && isConnected()) {
			long currentTimeMillis = System.currentTimeMillis();
			// Skips the check unless more than 1000 ms have passed since the last one, and only
			// while connected.
			if(currentTimeMillis - UtilsApp.gsBtCtrl().shaketm > 1000){//间隔1秒
				UtilsApp.gsBtCtrl().shaketm = currentTimeMillis;
				UtilsApp.gsBtCtrl().mShake.checkShake();
			}
		}
	}

	public static void updateShake(){
		if(null != UtilsApp.gsBtCtrl().mShake){
			UtilsApp.gsBtCtrl().mShake.initShakeParm();
		}
	}

	public static void initShake(){
		if(null != UtilsApp.gsBtCtrl().mShake){
			UtilsApp.gsBtCtrl().mShake.checkScreen();
		}
	}

	public static void updateDisList(){
		UtilsApp.gsIbeacon().updateDisList();
	}

	public static String getMask(){
		return MY_SERVICE_UUID_KEY;
	}

	public static void setDisconnect(){
		// Resets BLESend's connection state, sends update 0, and marks the connected device (mTid)
		// offline. Nulling the characteristics makes sendCfg and checkCharatis fail until services
		// are rediscovered.
		BLESend.setConnect(false);
		BLESend.setDisConnect();
		UtilsField.sendUpdate(0, null);
		UtilsField.setBtOnline(UtilsApp.gsBtCtrl().mTid, false);
		if(UtilsApp.gsBtCtrl().mGattCharacteristicRead != null){
			UtilsApp.gsBtCtrl().mGattCharacteristicRead = null;
		}
		UtilsApp.gsBtCtrl().mGattCharacteristicRead = null;
		UtilsApp.gsBtCtrl().mGattCharacteristicWrite = null;
		UtilsApp.gsBtCtrl().mGattCharacteristicNoti = null;
	}

	public static void checkBlePermission(){
		if(UtilsField.supportBtBle()) {
			// chkinit is set even when no activity is available and the permission request is
			// skipped.
			chkinit = true;
			if (ConfigActivity.topActivity() == null) return;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Requests coarse location only when it is not granted and no rationale should be
				// shown, using request code 0.
				if (ContextCompat.checkSelfPermission(ConfigActivity.topActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& !ActivityCompat.shouldShowRequestPermissionRationale(ConfigActivity.topActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
					ActivityCompat.requestPermissions(ConfigActivity.topActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
				}
			}
		}
	}

	 // 检查本机蓝牙设备是否可用和低功耗蓝设备是否支持
	public static int isBLEOK(Context context){
		// Returns -1 when there is no adapter or no BLE feature, 1 when the adapter is off, and 0
		// when BLE is ready.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			return -1;
		}

		int result = 0;
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			return -1;
		}

		if (!mBluetoothAdapter.isEnabled()) {
			return 1;
		}
		return result;
	}

	/**
	 * Runs the same checks, but answers req with an error code and returns -1 on every failure.
	 * For a disabled adapter it also requests enabling. The current request still fails, so the
	 * caller has to ask again once the adapter is on.
	 */
	public static int checkBLE(Context context, CmdRequest req){
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			UtilsMsg.response(req, 1, "EC0170");//设备不支持蓝牙
			return -1;
		}

		int result = 0;
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)){
			UtilsMsg.response(req, 1, "EC0170");//设备不支持蓝牙
			return -1;
		}

		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
			UtilsMsg.response(req, 1, "EC0171");//请开启蓝牙
			return -1;
		}
		return result;
	}

	/**
	 * Same result codes as isBLEOK; it never enables the adapter or answers a request.
	 */
	public static int cmdCheckBLE(Context context){
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			return -1;
		}

		int result = 0;
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)){
			return -1;
		}

		if (!mBluetoothAdapter.isEnabled()) {
			result = 1;
		}
		return result;
	}

	/**
	 * When the adapter is off, it requests enabling and returns 1 without waiting for the adapter
	 * to turn on.
	 */
	public static int enableBLE(Context context){
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			return -1;
		}

		int result = 0;
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)){
			return -1;
		}

		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
			result = 1;
		}
		return result;
	}

    /**
     * Stores the adapter from BluetoothManager on the shared instance. An unsupported device only
     * produces a toast; nothing is returned to the caller.
     */
    public static void checkBLE(Context context) {
        //【判断设备是否支持BLE】
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        	Toast.makeText(context, Lang.get("lang.ble.not_support"), Toast.LENGTH_SHORT).show();
            return ;
        }

        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        UtilsApp.gsBtCtrl().mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (UtilsApp.gsBtCtrl().mBluetoothAdapter == null) {
        	Toast.makeText(context, Lang.get("lang.ble.not_support"), Toast.LENGTH_SHORT).show();
            return;
        }
    }

	static boolean chkinit = false;

	 // BLE蓝牙广播，连接状态变化，接收数据，服务写相关监听
	public static final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
			// Connection marks mTid online and starts shake detection. It vibrates only when the
			// runtime "config.btvirbate" value is positive.
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {//连接更改
				MyApplication.getInstance().onConnected();
				UtilsApp.gsBtCtrl().mShake.checkShake();//连接后开启摇一摇

				if(UtilsApp.gsRuntime().getInt("config.btvirbate") > 0)
					MediaUtil.onVibrate();
				UtilsField.setBtOnline(UtilsApp.gsBtCtrl().mTid, true);
				LogManager.i(TAG, "ACTION_GATT_CONNECTED");
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				MyApplication.getInstance().onDisconnect();
				UtilsApp.gsBtCtrl().mShake.releaseShake();
				// setDisconnect clears the bound characteristics, so a later connection needs a
				// new service discovery before anything can be sent.
				BluetoothControl.setDisconnect();
				LogManager.i(TAG, "ACTION_GATT_DISCONNECTED");
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				Log.i(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
				// Characteristics are bound only when the service reference is already set;
				// otherwise the discovery event is dropped.
				if(UtilsApp.gsBtCtrl().mBluetoothLeService != null)
					displayGattServices(UtilsApp.gsBtCtrl().mBluetoothLeService.getSupportedGattServices());
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				// An intent without the data extra is ignored.
				if(intent.getStringExtra(BluetoothLeService.EXTRA_DATA) == null) return;
				intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
				onMessage(intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
			}else if(BluetoothLeService.ACTION_ShakeUtils_LOCK.equals(action) || BluetoothLeService.ACTION_ShakeUtils_UNLOCK.equals(action) ){
				// Lock and unlock actions both lead to the same BLESend.Shake call.
				BLESend.Shake();
				LogManager.i("ShakeUtils", "ACTION_ShakeUtils Unlock");
			} else {
				Log.i(TAG, intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
			}
        }
    };

    // BLE蓝牙广播，添加监听服务
	public static void registerReceiver(Context context){
		// Registers with the filter from makeGattUpdateIntentFilter; unregisterReceiver must later
		// be called on the same context.
		BluetoothLeService.checkReceiver();
		context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		UtilsApp.gsBtCtrl().mShake.initScreen(context);
	}

	public static void unregisterReceiver(Context context){
		context.unregisterReceiver(mGattUpdateReceiver);
	}

	 // 注册Listen
	public static void addListen(Handler listen){
		_listen.add(listen);
	}

	 //关闭Listen
	public static void removeListen(Handler listen){
		_listen.remove(listen);
	}

	 // 通知所有消息监听监听器
	public static void notifyUpdate(int alarm, int color, Object data){
		// Each handler gets its own Message with arg1 = alarm, arg2 = color and obj = data,
		// because a Message cannot be sent twice.
		for(Handler msg: _listen){
			Message m = new Message();
			m.arg1 = alarm;
			m.arg2 = color;
			m.obj = data;
			msg.sendMessage(m);
		}
	}

	 // 检查设备是否匹配当前设备
	public static boolean checkDevice(String mac, String name) {
		try {
			// In offline mode only an exact MAC match against the stored address counts, and BLE
			// must be enabled.
			if(UtilsField.btOffline()){
				return mac.equals(UtilsBt.getBTMac()) && UtilsField.bleEnable();
			}
			TreeNode dev = UtilsField.curdev();
			// When lockBle is on, expire_date is compared in seconds with the current time. A
			// value of 0 or less means no expiry.
			if (dev != null && MyApplication.getInstance().lockBle()) {
				long expire = dev.getLong("expire_date");
				if (expire > 0){
					long time = System.currentTimeMillis()/1000;
					if(expire < time){
						return false;
					}
				}
			}
			String paramName = name;
			paramName = paramName.trim();
			// The trimmed name matches by substring, so btname "LOCK" accepts " LOCK-01 ". Both
			// names must be non-empty, because contains("") would otherwise match any name.
			boolean same = (paramName.contains(UtilsField.btname())||paramName.equals(UtilsField.btname()));
			return same && UtilsField.bleEnable() && !paramName.isEmpty() && !UtilsField.btname().isEmpty();
		}catch (NullPointerException ne){
			// A null from any lookup ends in false.
			ne.printStackTrace();
		}
		return false;
	}

	public static boolean checkDevice(BluetoothDevice pairedDevice) {
		String name = pairedDevice.getName();
		String mac = pairedDevice.getAddress();
		// A null name or MAC becomes an empty string, so the string checks can run and reject it.
		return checkDevice(mac==null?"":mac, name==null?"":name);
    }

    /**
     * 获取蓝牙连接状态，服务不可用时返回0
     */
    public static int connState(){
        //当前的内容里没有蓝牙数据
        if(UtilsApp.gsBtCtrl().mBluetoothLeService == null && BluetoothLeService._me != null)
            UtilsApp.gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
        // When the field is null, BluetoothLeService._me is adopted; if that is also null, the
        // state reported is 0.
        if(UtilsApp.gsBtCtrl().mBluetoothLeService != null)
            return UtilsApp.gsBtCtrl().mBluetoothLeService.connState();
        return 0;
    }

     // 获取当前的Id进行蓝牙连接
	public static void connect(){
		//当前的内容里没有蓝牙数据
		if(UtilsApp.gsBtCtrl().mBluetoothLeService == null && BluetoothLeService._me != null)
				UtilsApp.gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
		// Connects only when a service reference exists and a MAC is stored for the current tid.
		if(UtilsApp.gsBtCtrl().mBluetoothLeService != null && !UtilsVar.getBTMac(UtilsField.tid()).isEmpty()) {
			// mTid is set before connecting so the later connection broadcasts refer to this
			// device.
			UtilsApp.gsBtCtrl().mTid = UtilsField.tid();
			final boolean result = UtilsApp.gsBtCtrl().mBluetoothLeService.connect(UtilsVar.getBTMac(UtilsField.tid()));
			LogManager.d(TAG, "Connect request result=" + result);
		}else{
			LogManager.d(TAG, "Connect request mBluetoothLeService");
		}
	}

	 // 获取连接状态，然后尝试进行连接
	public static void tryconnect(){
		if(UtilsApp.gsBtCtrl().mBluetoothLeService == null && BluetoothLeService._me != null)
			UtilsApp.gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
		// Connects only while the state is STATE_DISCONNECTED, so a link that is connecting or
		// connected is left alone.
		if(UtilsApp.gsBtCtrl().mBluetoothLeService != null && UtilsApp.gsBtCtrl().mBluetoothLeService.connState() == BluetoothProfile.STATE_DISCONNECTED && !UtilsVar.getBTMac(UtilsField.tid()).isEmpty()) {
			UtilsApp.gsBtCtrl().mTid = UtilsField.tid();
			final boolean result = UtilsApp.gsBtCtrl().mBluetoothLeService.connect(UtilsVar.getBTMac(UtilsField.tid()));
			Log.d(TAG, "tryconnect request result=" + result);
		}else{
			Log.d(TAG, "tryconnect request mBluetoothLeService");
		}
	}

	 //断开蓝牙连接
	public static void disconnect(){
        if(UtilsApp.gsBtCtrl().mBluetoothLeService != null)
        	UtilsApp.gsBtCtrl().mBluetoothLeService.disconnect();
	}

     // 设置蓝牙连接状态为断开连接
	public static void forceDisconnect(){
         LogManager.d(TAG, "Connect request forceDisconnect");
         if(UtilsApp.gsBtCtrl().mBluetoothLeService != null) {
             UtilsApp.gsBtCtrl().mBluetoothLeService.disconnect();
             // Marks the current tid offline immediately instead of waiting for the disconnect
             // broadcast.
             UtilsField.setBtOnline(UtilsField.tid(), false);
         }
	}

     // 关闭蓝牙连接服务
	public static void close(){
		if(UtilsApp.gsBtCtrl().mBluetoothLeService != null)
			UtilsApp.gsBtCtrl().mBluetoothLeService.close();
	}

     // 添加蓝牙广播关注项
	static public IntentFilter makeGattUpdateIntentFilter() {
		BluetoothLeService.checkReceiver();
        final IntentFilter intentFilter = new IntentFilter();
		// Covers every action mGattUpdateReceiver handles; an action left out here never reaches
		// the receiver.
		intentFilter.addAction(BluetoothLeService.ACTION_ShakeUtils_LOCK);
		intentFilter.addAction(BluetoothLeService.ACTION_ShakeUtils_UNLOCK);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    // HEX格式获得连接Query
	public static String getCmd(String prefix, String query){
        String cmd = prefix;
        // The output is prefix, then the length as one byte, then the query bytes, each passed
        // through Hex.encodeHexStr. The length counts chars and is cast to byte, so only the low 8
        // bits survive: a length of 300 becomes 44.
        cmd += Hex.encodeHexStr(new byte[]{(byte) query.length()});
        cmd += Hex.encodeHexStr(query.getBytes());
        return cmd;
    }

    // 无条件获得连接状态
	public static boolean isConnected(){
		// Adopts BluetoothLeService._me when the field is null; true only for STATE_CONNECTED.
		if(UtilsApp.gsBtCtrl().mBluetoothLeService == null) UtilsApp.gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
		return (UtilsApp.gsBtCtrl().mBluetoothLeService != null && UtilsApp.gsBtCtrl().mBluetoothLeService.connState() == BluetoothProfile.STATE_CONNECTED);
	}

	 // 发送数据
	public static void sendValid() {
		BLESend.sendValid();
	}

	 // 读取蓝牙信号
	public static void onReadRemoteRssi(){
		if(UtilsApp.gsBtCtrl().mBluetoothLeService == null) return;
		UtilsApp.gsBtCtrl().mBluetoothLeService.onReadRemoteRssi();
	}

	 // 发送配置数据
	public static boolean sendCfg(String data, int mtu){
        // Sending requires a service reference and a bound write characteristic. When a
        // notification UUID is configured, the notification characteristic must be bound as well.
        if(UtilsApp.gsBtCtrl().mBluetoothLeService == null) return false;
		if(MY_SERVICE_UUID_NOTI.isEmpty()){
			if(UtilsApp.gsBtCtrl().mGattCharacteristicWrite == null) return false;
		}else{
			if(UtilsApp.gsBtCtrl().mGattCharacteristicWrite == null || UtilsApp.gsBtCtrl().mGattCharacteristicNoti == null) return false;
		}
		try {
			// Data goes out in 40-char chunks with a 55 ms sleep between them, blocking the
			// calling thread. For example, 100 chars go out as 40, 40 and 20; 80 chars go out as
			// 40 and then a final 40 after the loop.
			while (data.length() > 40) {
				String dosend = data.substring(0, 40);
				data = data.substring(40);
				sendCfgDo(dosend, mtu);
				SystemClock.sleep(55);//分包发送间隔
			}
			if (data.length() > 0)
				sendCfgDo(data, mtu);
			return true;
		}catch (NullPointerException ne){
			ne.printStackTrace();
		} catch (Exception e){

        }
		return false;
	}

	 // 发送配置
	public static boolean sendCfg(String data){
		if(UtilsApp.gsBtCtrl().mBluetoothLeService == null) return false;
		if(MY_SERVICE_UUID_NOTI.isEmpty()){
			if(UtilsApp.gsBtCtrl().mGattCharacteristicWrite == null) return false;
		}else{
			if(UtilsApp.gsBtCtrl().mGattCharacteristicWrite == null || UtilsApp.gsBtCtrl().mGattCharacteristicNoti == null) return false;
		}
		try {
			String dosend;
			while(data.length() > 40){
				dosend = data.substring(0, 40);
				data = data.substring(40);
				// This overload passes mtu 0, stops at the first failed chunk and returns false.
				// An empty remainder counts as success.
				if(!sendCfgDo(dosend, 0)) return false;
				SystemClock.sleep(55);//分包发送间隔
			}
			return data.length() <= 0 || sendCfgDo(data, 0);
		}catch (NullPointerException ne){
			ne.printStackTrace();
		} catch (Exception e){

		}
		return false;
	}

	 // 发送配置互动，触发直接send发送任务
    public static boolean sendCfgDo(String data, int mtu){//发送创命令到写特征
        // Fails while the link is not connected, before any UUID check.
        if(!isConnected())
            return false;
        if(UtilsApp.gsBtCtrl().mBluetoothLeService == null)
            return false;

        // A null service UUID triggers another characteristic binding pass, and the current send
        // fails.
        if (UUID_SERVICE == null) {
            displayGattServices(UtilsApp.gsBtCtrl().mBluetoothLeService.getSupportedGattServices());
            return false;
        }
        if (UUID_SERVICE == null) return false;
		long time = System.currentTimeMillis();
        LogManager.i("bt send", data);
        if (!UtilsApp.gsBtCtrl().mBluetoothLeService.writeCharacteristic(UtilsApp.gsBtCtrl().mGattCharacteristicWrite, data, mtu)) {
			LogManager.e("bt send failed", data);
			// A failure adds to tmsfcnt only if more than 1500 ms have passed since the previous
			// failure. For example, failures at 0, 1000 and 3000 ms add two, because 1000 − 0 is
			// not over 1500 but 3000 − 1000 is.
			if(time - tmsflst > 1500) tmsfcnt ++;
			tmsflst = time;
			return false;
		}else{
			// Success resets the failure count and records the send time in tmsend.
			tmsfcnt = 0;
			tmsend = time;
		}
        return true;
    }

	/**
	 * Send bookkeeping: the time of the last failed write and the count of failures more than 1.5
	 * s apart.
	 */
	private static long tmsfbg = 0, tmsflst = 0;
	private static int tmsfcnt = 0;
	public static long tmsend = 0;
	/**
	 * Bound to the main looper, so the tasks onMessage posts run on the UI thread.
	 */
	protected static final Handler mHandler = new Handler(Looper.getMainLooper());

	 // 读控制特征
	public static void readCtrlCharacteristic() {
		// mBluetoothLeService is dereferenced directly here, so it must already be set.
		UtilsApp.gsBtCtrl().mBluetoothLeService.readCharacteristic(UtilsApp.gsBtCtrl().mGattCharacteristicRead);
	}

	 // 读配置特征
	public static void readCfgCharacteristic() {
		UtilsApp.gsBtCtrl().mBluetoothLeService.readCharacteristic(UtilsApp.gsBtCtrl().mGattCharacteristicWrite);
	}

	 // 处理消息，创建Runnable task
	public static void onMessage(final String msg) {
		// Posting moves handling to the main thread. Messages reach BLESend.onRecvice in the order
		// they arrived, whatever thread delivered them.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BLESend.onRecvice(msg);
			}
		});
	}

	private static HashMap<Integer, String> serviceTypes = new HashMap();
	static {
		// 0 and 1 match BluetoothGattService.SERVICE_TYPE_PRIMARY and SERVICE_TYPE_SECONDARY; any
		// other type returns null.
		serviceTypes.put(Integer.valueOf(0), "PRIMARY");
		serviceTypes.put(Integer.valueOf(1), "SECONDARY");
	}

	 // 获取服务类型
	public static String getServiceType(int type) {
		return serviceTypes.get(Integer.valueOf(type));
	}

	 // 检查写特征
	public static boolean checkCharatis(){
		// True once displayGattServices has bound a write characteristic and setDisconnect has not
		// cleared it since.
		return UtilsApp.gsBtCtrl().mGattCharacteristicWrite != null;
	}

	/**
	 * 广播接收完成服务后，分析服务数据
	 * @param gattServices
	 */
	public static void displayGattServices(List<BluetoothGattService> gattServices) {
		// Does nothing below API 18.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}
		if (gattServices == null) return;

		// init refreshes the UUID strings for the current device first; an empty write or read
		// string ends the pass with nothing bound.
		init();
        if(MY_SERVICE_UUID_WRITE.isEmpty() || MY_SERVICE_UUID_READ.isEmpty()) return;
		for (BluetoothGattService gattService : gattServices) {
			//服务类型
			gattService.getType();

			//获取服务中所有特征Characteristic
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			try {
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					//uuid赋值
					if(MY_SERVICE_UUID_WRITE.equals(MY_SERVICE_UUID_READ) && gattCharacteristic.getUuid().toString().toUpperCase().indexOf(MY_SERVICE_UUID_READ) >= 0){
						LogManager.e(TAG, "---->char uuid:" + gattCharacteristic.getUuid());
						LogManager.e(TAG, "---->ble bind :" + MY_SERVICE_UUID_READ);

						gattCharacteristic.getDescriptors();

						UtilsApp.gsBtCtrl().mGattCharacteristicRead = gattCharacteristic;
						UtilsApp.gsBtCtrl().mGattCharacteristicWrite = gattCharacteristic;
						UUID_SERVICE = gattService.getUuid();
						UUID_WRITE = gattCharacteristic.getUuid();

						// With no notification UUID, notification is enabled on the same
						// characteristic and sendValid runs at once. Otherwise sendValid waits
						// until both characteristics are bound, so it runs when the second of the
						// two is found.
						if (MY_SERVICE_UUID_NOTI.isEmpty()) {
							UtilsApp.gsBtCtrl().mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
							sendValid();
						} else {
							if(UtilsApp.gsBtCtrl().mGattCharacteristicNoti != null)
								sendValid();
						}
					}
					// Binds the notification characteristic and enables notification on it;
					// sendValid follows only if the write characteristic is already bound.
					if(!MY_SERVICE_UUID_NOTI.isEmpty() && gattCharacteristic.getUuid().toString().toUpperCase().contains(MY_SERVICE_UUID_NOTI)){
						LogManager.e(TAG, "---->ble bind noti :" + MY_SERVICE_UUID_NOTI);
						LogManager.e(TAG, "---->ble bind noti :" + MY_SERVICE_UUID_NOTI);
						UtilsApp.gsBtCtrl().mGattCharacteristicNoti = gattCharacteristic;
						UtilsApp.gsBtCtrl().mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
						if(UtilsApp.gsBtCtrl().mGattCharacteristicWrite != null)
							sendValid();
					}
				}
			}catch (ConcurrentModificationException ce){
				ce.printStackTrace();
			}
		}
	}
}
