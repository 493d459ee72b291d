/*
 * Manages one Bluetooth LE GATT link to an OBD adapter. It connects by address or by the stored
 * MAC, discovers services, binds the read/notify and write characteristics by UUID text, and
 * forwards each incoming value as uppercase hex to bleobd.onRecvice. Outgoing hex strings go
 * through writeCharacteristic, and a per-packet resend count in retryList is consumed when the
 * write callback reports failure. mBluetoothGatt, mConnectionState, the bound characteristics and
 * several millisecond timestamps are shared between the public methods and the GATT callback. The
 * order is connect or delayConnect, then the connected callback starts discovery plus the
 * waitService/checkService watchdog, then displayGattServices binds the characteristics, and only
 * after that do writes succeed.
 */
package com.mivenex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.ArrayMap;
import android.util.Log;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

import java.lang.reflect.Method;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.altbeacon.beacon.logging.LogManager;

/**
 * Service for managing connection OBD devices through Bluetooth LE.
 */
public class BluetoothLeOBD_Ble {
    private final static String TAG = BluetoothLeOBD_Ble.class.getSimpleName();
    /**
     * Set by the Context constructor and cleared in onDestroy; the no-argument constructor leaves
     * it untouched.
     */
    public static BluetoothLeOBD_Ble _me;

    //收发数据
    public static String MY_SERVICE_UUID_SERVICE = "0000FFE0-0000-1000-8000-00805F9B34FB";
	public static String MY_SERVICE_UUID_WRITE = "0000FFE3-0000-1000-8000-00805F9B34FB"; //OBD字符写入属性
	public static String MY_SERVICE_UUID_READ = "0000FFE1-0000-1000-8000-00805F9B34FB";

    public static String MY_SERVICE_UUID_NOTI = "";
    public static String MY_SERVICE_UUID_KEY = "";

    /**
     * Computed once at class initialisation, so reassigning the MY_SERVICE_UUID_* strings later
     * does not change these UUIDs. displayGattServices matches by the strings while
     * writeCharacteristic looks up by these UUIDs.
     */
    public static UUID UUID_SERVICE =UUID.fromString(MY_SERVICE_UUID_SERVICE);
    public static UUID UUID_WRITE = UUID.fromString(MY_SERVICE_UUID_WRITE);

    public static String ACTION_ShakeUtils_LOCK = "com.example.bluetooth.le.ACTION_ShakeUtils_LOCK";
    public static String ACTION_ShakeUtils_UNLOCK = "com.example.bluetooth.le.ACTION_ShakeUtils_UNLLOCK";
    public static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static String ACTION_DATA_AVAILABLE = "com.example.blue4ftooth.le.ACTION_DATA_AVAILABLE";
    public static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    /**
     * Static, so it counts STATE_DISCONNECTED callbacks across every instance and is never reset
     * here.
     */
    static int disconnectCount=0;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    public BluetoothDevice _device;

    private BluetoothGatt mBluetoothGatt;
    public BluetoothGattCharacteristic mGattCharacteristicWrite;//写入属性
    public BluetoothGattCharacteristic mGattCharacteristicRead;//读取属性
    public BluetoothGattCharacteristic mGattCharacteristicNoti;
    public BroadcastReceiver mGattUpdateReceiver;

    /**
     * Holds one of the four constants below. Their values 0 to 3 equal BluetoothProfile's state
     * constants, which is why writeCharacteristic can compare it with
     * BluetoothProfile.STATE_CONNECTED.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_DISCONNECTING = 3;
    public int mRunFlag = 0;
    /**
     * Timestamps of the last disconnected and connected callbacks.
     */
    private long _tmdis = 0,_tmcon=0;
    public boolean mCrash=false;
    private boolean mConnected=false;
    public String mAddr="", mTid;
	public Context _srv;
	public BleObdCyw bleobd;
	/**
	 * Only creates bleobd; _srv, the adapter fields and _me stay unset.
	 */
	public BluetoothLeOBD_Ble()
	{
		bleobd =new BleObdCyw(this);
	}

    /**
     * Runs initialize with the given Context and registers this instance as _me.
     */
    public BluetoothLeOBD_Ble(Context srv) {
        Log.i("lzhBluetoothLeService", "onCreate");
		bleobd =new BleObdCyw(this);
        _srv=srv;
        mCrash=false;
        initialize();
        mRunFlag++;
        _me=this;
    }

    public int connState() {
        return mConnectionState;
    }

    public void onTimer() {
		if (bleobd!=null) bleobd.checkThread();
	}

	/**
	 * True whenever a handle is held, which includes a connect that is still pending or stalled,
	 * not only an established link.
	 */
	public boolean isConnected() {
		return mBluetoothGatt!=null;
    }

    /**
     * True once displayGattServices has bound a write characteristic.
     */
    public boolean checkCharatis() {
        return mGattCharacteristicWrite!=null;
    }

    long tmchk2=0;
    /**
     * Handler(Callback) binds to the Looper of the thread that constructs this object. It is used
     * only for postDelayed runnables, and its callback handles no messages.
     */
    Handler hServiceWait=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });
    /**
     * Second watchdog stage, run 5 s after waitService's check. It disconnects a link that still
     * has neither a write nor a notify characteristic bound.
     */
    private void checkService() {
        tmchk2=System.currentTimeMillis();
        hServiceWait.postDelayed(new Runnable() {
            @Override
            public void run() {
                long now=System.currentTimeMillis();
                // With normal timing tmchk2 is about 5 s old and tmchk1 about 5 s old, so both age
                // checks pass. A later waitService or checkService call that resets a stamp makes
                // an earlier pending run do nothing.
                if (!checkCharatis() && now-tmchk2>1300 && now-tmchk1>2000) {
                    tmchk2=System.currentTimeMillis();
                    LogManager.i(TAG, "Connected checkReceiver 2. disconnect");
                    try {
                        if (mBluetoothGatt != null) {
                            List<BluetoothGattService> list=mBluetoothGatt.getServices();
                            displayGattServices(list);
                            if (mGattCharacteristicNoti!=null)
                                return;

                            disconnect();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }, 5000);
    }
    long tmchk1=0;
    long _discount=0;
    /**
     * First watchdog stage, posted on each connect. Example: connected at t=0, this check runs at
     * t=3000 and checkService at t=8000, where the link is dropped if it is still unbound.
     */
    private void waitService() {
        tmchk1=System.currentTimeMillis();
        hServiceWait.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips when the handle is gone or a write characteristic is already bound. The
                // 1300 ms age test lets only the most recently scheduled run act.
                if (mBluetoothGatt!=null && !checkCharatis() && System.currentTimeMillis()-tmchk1>1300) {
                    tmchk1 = System.currentTimeMillis();
                    LogManager.i(TAG, "Connected checkReceiver 1.");
                    try {
                        List<BluetoothGattService> list=mBluetoothGatt.getServices();
                        displayGattServices(list);
                        // Returning here also skips checkService, so no disconnect is scheduled
                        // once notify is bound.
                        if (mGattCharacteristicNoti!=null) {
                            return;
                        }
                        // Re-scan of the cached services found nothing, so discovery is requested
                        // again before the second stage is armed.
                        mBluetoothGatt.discoverServices();
                    } catch (Exception e) {
                    }
                    checkService();
                }
            }
        }, 3000);
    }

	/**
	 * Android calls these methods off the main thread. State changes are made under the outer
	 * instance's monitor, the same lock used by the synchronized methods.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Serialises against connect, disconnect, close and writeCharacteristic, which mutate
            // the same handle and state.
            synchronized (BluetoothLeOBD_Ble.this) {
                long now=System.currentTimeMillis();
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.getDevice();
                    mConnectionState = STATE_CONNECTED;
                    LogManager.i(TAG, "Connected to GATT server.");
                    // Adopts the callback's gatt as the held handle, even if connect stored a
                    // different object.
                    mBluetoothGatt = gatt;
                    // Attempts to discover services after successful connection.
                    Log.i(TAG, "Attempting to start service discovery:" +
                            mBluetoothGatt.discoverServices());

                    // Arms the two-stage watchdog in case onServicesDiscovered never binds the
                    // characteristics.
                    waitService();
                    MyApplication.getInstance().checkThread();
                    // Zeroing conntime lifts connect's 1500 ms throttle for the next attempt,
                    // since now minus 0 is always large.
                    commtime=0;
                    conntime=0;
                    _tmcon = now;
                    _discount=0;
                    // Hands bleobd to BLESend once the link is up.
                    BLESend.setBleObd(bleobd);
                    ToastUtil.makeText("OBDBLE connected", 17);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    disconnectCount++;

                    if (mBluetoothGatt != null) {
                        // Only the held handle that this callback reports on is torn down here; a
                        // newer one stays. The callback's own gatt is always closed just below.
                        if (mBluetoothGatt.equals(gatt)) {
                            mBluetoothGatt.disconnect();
                            mBluetoothGatt.close();
                            mBluetoothGatt = null;
                        }
                    } else {
                        mBluetoothGatt = null;
                    }

                    gatt.close();
                    _tmdis = now;
                    conntime=0;
                    mConnectionState = STATE_DISCONNECTED;
                } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                    mConnectionState = STATE_DISCONNECTING;
                } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                    mConnectionState = STATE_CONNECTING;
                }

            }
        }

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Binds characteristics only on a successful discovery; failures are just logged, and
			// the watchdog retries.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				displayGattServices(gatt.getServices());
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
		                                 BluetoothGattCharacteristic characteristic,
		                                 int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The value is read back from the characteristic at callback time and encoded as
            // uppercase hex, two digits per byte, to form the retryList key.
            String hexStr="";
            byte[] data=characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for(byte byteChar : data)
                    stringBuilder.append(String.format("%02X", byteChar));
                hexStr=stringBuilder.toString();
            }
            if (status!=BluetoothGatt.GATT_SUCCESS) {
                // A resend happens only if the key matches the hex string originally passed to
                // writeCharacteristic. Example: a write of "010C" with iRes 2 stores 2; failures
                // then resend with 1, then 0, and the third failure only logs "Send failed".
                int cnt=retryList.containsKey(hexStr)?retryList.get(hexStr):0;
                if (cnt>0) {
                    writeCharacteristic(characteristic, hexStr, cnt-1);
                    LogManager.e("BLE notify", "resend failed "+status+hexStr);
                } else {
                    LogManager.e("BLE notify", "Send failed" + status + hexStr);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic)
        {
            // Notifications from the bound notify characteristic arrive here and take the same
            // path as reads.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }
    };

    public long _tmrefcache = 0;

    public long commtime=0, conntime=0;

    /**
     * Maps a packet's hex string to its remaining resend count. writeCharacteristic removes the
     * entry before each send and re-adds it only on a successful send with iRes above 0.
     */
    public Map<String, Integer> retryList=new ArrayMap<>(); //存储重发次数
	/**
	 * Converts a characteristic's value to uppercase hex and passes it to bleobd.onRecvice.
	 */
	private void broadcastUpdate(final String action,
	                             final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		boolean ld=false;
		StringBuilder stringBuilder = null;

		//接收面板返回数据
		final byte[] datawrite = characteristic.getValue();
		if (characteristic.getUuid().toString().contains(MY_SERVICE_UUID_WRITE)) {
			if (datawrite != null && datawrite.length > 0) {
				stringBuilder = new StringBuilder(datawrite.length);
				for (byte byteChar : datawrite)
					stringBuilder.append(String.format("%02X", byteChar));
				intent.putExtra(EXTRA_DATA, stringBuilder.toString());
				ld = true;
			}
		}

		if (characteristic.getUuid().toString().contains(MY_SERVICE_UUID_READ)) {
			final byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {
				stringBuilder = new StringBuilder(data.length);
				for(byte byteChar : data)
					stringBuilder.append(String.format("%02X", byteChar));
				intent.putExtra(EXTRA_DATA, stringBuilder.toString());
				ld = true;
			}
			
		}else{
			final byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {
				stringBuilder = new StringBuilder(data.length);
				for(byte byteChar : data)
					stringBuilder.append(String.format("%02X", byteChar));
				intent.putExtra(EXTRA_DATA, stringBuilder.toString());
				ld = true;
			}
		}
		// Whichever branch ran, stringBuilder holds the hex of the whole value, for example bytes
		// 0x41 0x0D give "410D". A null or empty value sends nothing.
		if (ld && stringBuilder!=null)
		{

			// Exceptions from the receiver are caught and logged so they do not escape into the
			// GATT callback thread.
			try{
				bleobd.onRecvice(stringBuilder.toString());
			}catch(Exception ex)
			{
				ex.printStackTrace();
				LogManager.e("Broadcast", ex.toString());
			}
		}
	}

	public void onDestroy() {
		_me=null;
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 *
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter through
		// BluetoothManager.
        mBluetoothManager = (BluetoothManager) _srv.getSystemService(Context.BLUETOOTH_SERVICE);
        // Re-run by connect, disconnect and setCharacteristicNotification, so the manager and
        // adapter are fetched again from _srv on each of those calls.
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
     * Calls BluetoothGatt's non-public refresh method by reflection, at most once per 60 s after a
     * successful call.
     */
    public synchronized void refreshDeviceCache(){
        long now=System.currentTimeMillis();
        // Example: a refresh at t=100000 makes a call at t=130000 return early, while one at
        // t=161000 proceeds. The stamp stays 0 until a refresh actually runs.
        if (now-_tmrefcache<60000 && _tmrefcache>0)
            return;

        try {
            // Runs only when a handle is held. A missing method or a failing invoke lands in the
            // catch and is logged.
            Method method = BluetoothGatt.class.getMethod("refresh", new Class[0]);
            if (method != null && mBluetoothGatt!=null) {
                boolean bool = ((Boolean) method.invoke(mBluetoothGatt, new Object[0])).booleanValue();
                LogManager.i("blesrv", "refreshDeviceCache, is success:  " + bool);
                _tmrefcache=now;
            }
        }
        catch (Exception e) {
            LogManager.i("blesrv", "exception occur while refreshing device: " + e.getMessage());
            e.printStackTrace();
        }
    }

	/**
	 * Both handlers bind to the Looper of the thread constructing this object. mHandler schedules
	 * delayConnect.
	 */
	protected final Handler mHandler = new Handler(Looper.myLooper());

	protected final Handler mCheck = new Handler(Looper.myLooper());

    /**
	 * 连接ble，如不存在则创建，在500ms后进行
	 */

	public void delayConnect() {
		// Unlike connect, this path neither sets conntime nor checks the adapter. It connects to
		// the MAC stored for the current tid.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
                synchronized (BluetoothLeOBD_Ble.this) {
                    // A handle created in the 500 ms gap, by connect or a second delayConnect,
                    // wins and this run does nothing.
                    if (mBluetoothGatt != null)
                        return;
                    String mac = UtilsVar.getBTMac(UtilsField.tid());
                    // An empty stored MAC means no device is configured, so no connection is
                    // attempted.
                    if (!mac.isEmpty()) {
                        LogManager.i("action", "do async connect" + mac);
                        _device = mBluetoothAdapter.getRemoteDevice(mac);
                        long now = System.currentTimeMillis();
                        commtime = now;
                        mConnectionState = STATE_CONNECTING;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mBluetoothGatt = _device.connectGatt(_srv, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                        } else {
                            mBluetoothGatt = _device.connectGatt(_srv, false, mGattCallback);
                        }
                    }
                }
			}
		}, 500);
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address The device address of the destination device.
	 *
	 * @return Return true if the connection is initiated successfully. The connection result
	 *   is reported asynchronously through the
	 *   {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *   callback.
	 */
	public synchronized boolean connect(final String address) {
		// Rechecks the adapter on every call. A missing adapter or an empty address returns false
		// without touching state.
		initialize();
        long now = System.currentTimeMillis();
		if (mBluetoothAdapter == null || address==null || address.isEmpty()) {
			LogManager.w(TAG, "connect not initialized or unspecified address.");
			return false;
		}
		// An established link is never replaced here; disconnect or close must come first.
		if (mConnectionState==STATE_CONNECTED)
			return false;
		if (mBluetoothGatt==null) {
            // Throttle: a second attempt within 1500 ms of the last one returns false. For
            // example, calls at t and t+1000 give true then false, and a call at t+1600 proceeds
            // if no handle is held.
            if (now>0 && now-conntime<1500)
				return false;
            conntime=now;
            mConnectionState = STATE_CONNECTING;
            LogManager.i("action", "do connect to:"+address);
            _device = mBluetoothAdapter.getRemoteDevice(address);
    		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                mBluetoothGatt = _device.connectGatt(_srv, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    		}
    		else {
                mBluetoothGatt = _device.connectGatt(_srv, false, mGattCallback);
    		}
            commtime = now;
			mAddr = address;
			mTid=address;
			return true;
		}
        // A handle exists but is not yet connected. After 4.5 s the stalled attempt is dropped
        // with disconnect() and closed here, since a pending attempt gets no disconnect callback
        // to close it. The caller must call again to start a fresh one.
        if (now-conntime>4500) {
            conntime=now;
            BluetoothGatt stalled = mBluetoothGatt;
            disconnect();
            stalled.close();
            return true;
        }
		LogManager.i("action", "skip connect"+address);
        return false;
	}

    /**
     * Schedules delayConnect only when no handle exists, a MAC is stored, and either of the two
     * UtilsField flags is set.
     */
    public void checkAutoConnect() {
        if (mBluetoothGatt==null) {
            String mac = UtilsVar.getBTMac(UtilsField.tid());
            if (!mac.isEmpty() && (UtilsField.btpke() || UtilsField.btShake())) {
                delayConnect();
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
		// Refreshes the adapter so the null check below reflects the current system service.
		initialize();
		// With nothing to disconnect, the state is still forced to disconnected so connect will
		// not refuse to start.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			LogManager.w("action", "disconnect not initialized");
            mConnectionState = STATE_DISCONNECTED;
			return;
		}
        mConnectionState = STATE_DISCONNECTING;
        LogManager.i("action", "disconnect");
        if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
            mConnected=false;
		}
		// The handle is dropped here without close(); the later STATE_DISCONNECTED callback finds
		// mBluetoothGatt null and closes the callback's own gatt instead, so that callback is what
		// releases it. A stalled attempt gets no callback; connect closes that one itself.
		mBluetoothGatt = null;
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure resources are
	 * released properly.
	 */
	public synchronized void close() {
		// commtime is backdated by 56000 ms rather than reset, so now minus commtime reads at
		// least 56 s right away.
		commtime = System.currentTimeMillis() - 56000;
        mConnectionState = STATE_DISCONNECTED;
        if (mBluetoothGatt==null) {
            LogManager.i("action", "close");
			return;
		}
        LogManager.i("action", "close");
        // Unlike disconnect, the handle is closed immediately, so no later disconnected callback
        // is needed to release it.
        mBluetoothGatt.close();
		mBluetoothGatt = null;
        mConnected=false;
	}
	
	/**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public synchronized void readCharacteristic(BluetoothGattCharacteristic characteristic) {
       if (mBluetoothAdapter == null || mBluetoothGatt == null || characteristic==null) {
		   Log.w(TAG, "readCharacteristic not initialized"+mBluetoothAdapter+mBluetoothGatt+characteristic);
		   return;
	   }
       // When the request is accepted, the characteristic's current cached value is forwarded at
       // once. The value read from the device arrives later through onCharacteristicRead and is
       // forwarded again.
       if (mBluetoothGatt.readCharacteristic(characteristic))
			broadcastUpdate(ACTION_DATA_AVAILABLE,characteristic);
    }

    /**
     * Requires a bound write characteristic from displayGattServices, then delegates with that
     * characteristic.
     */
    public boolean writeCharacteristic(String datahex,int iRes) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null || _device==null || mGattCharacteristicWrite==null) {
            Log.w(TAG, "writeCharacteristic not initialized"+mBluetoothAdapter+mBluetoothGatt);
            return false;
        }

        return writeCharacteristic(mGattCharacteristicWrite, datahex, iRes);
    }

    /**
     * Request a write on a given {@code BluetoothGattCharacteristic}. The write result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to write to.
     */
    public synchronized boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, String hex, int iRes) {
        // The characteristic argument appears only in this log line. The value is always written
        // to the characteristic found under UUID_SERVICE and UUID_WRITE.
        if (mBluetoothAdapter == null || mBluetoothGatt == null || _device==null) {
            Log.w(TAG, "writeCharacteristic not initialized"+mBluetoothAdapter+mBluetoothGatt+characteristic);
            return false;
        }

        // Clearing the entry first means a resend that fails to queue leaves no count behind.
        retryList.remove(hex); //将本包从重发表中删除
        try {
            int iStatus = mConnectionState;
            // Writes happen only while mConnectionState is connected. Otherwise, or when the
            // service or characteristic is missing, the method falls through to false.
            if (iStatus == BluetoothProfile.STATE_CONNECTED && UUID_SERVICE != null) {
                BluetoothGattService service = mBluetoothGatt.getService(UUID_SERVICE);
                if (service != null) {
                    BluetoothGattCharacteristic notifyCha = service.getCharacteristic(UUID_WRITE);
                    if (notifyCha != null) {
                        notifyCha.setValue(Hex.getBytes(Hex.decodeHex(hex.toCharArray())));
                        if (mBluetoothGatt.writeCharacteristic(notifyCha)) {
                            // The count is recorded only after the write is queued, so the failure
                            // callback can resend it.
                            if (iRes>0)
                                retryList.put(hex, iRes); //将本包记录重发次数
                            return true;
                        }

                        return false;
                    }
                }
            }
        } catch (RuntimeException ex) {
            LogManager.i("write", ex.getLocalizedMessage());
            // A runtime exception while encoding or writing drops the link via disconnect, and the
            // method returns false.
            disconnect();
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled If true, enable notification.  False otherwise.
     */
    public synchronized void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        // Enables notification on the local side. Descriptor writes follow only when the BLE
        // config's "detail" entry equals "1".
        initialize();
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogManager.w(TAG, "setCharacteristicNotification not initialized");
            return;
        }
        boolean setnoti=mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        TreeNode cfg=UtilsField.bleCfg();
        // On both branches descriptors are written only if the local setCharacteristicNotification
        // call returned true.
        if (cfg!=null && cfg.get("detail").equals("1")) {
            if (enabled) {
                if (setnoti) {
                    List<BluetoothGattDescriptor> lst=characteristic.getDescriptors();
                    if (lst!=null && lst.size()>0) {
                        for (BluetoothGattDescriptor desc:lst) {
                            LogManager.e("BLE desc perm", String.format("%X", desc.getPermissions()));
                            // Every descriptor of the characteristic gets the enable value, not
                            // just one specific descriptor.
                            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            mBluetoothGatt.writeDescriptor(desc);
                        }
                    }
                }
            }
            else {
                if (setnoti) {
                    List<BluetoothGattDescriptor> lst=characteristic.getDescriptors();
                    if (lst!=null && lst.size()>0) {
                        for (BluetoothGattDescriptor desc:lst) {
                            desc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            mBluetoothGatt.writeDescriptor(desc);
                        }
                    }
                }
            }
        }
    }

	/**
	 * Binds the read/notify and write characteristics found in the given GATT services.
	 * This should be invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
	 *
	 * @param gattServices The services of the connected device.
	 */
	public void displayGattServices(List<BluetoothGattService> gattServices) {
		// Called from onServicesDiscovered and from both watchdog runnables, so binding and
		// notification enabling can happen more than once per connection.
		if (gattServices == null){
			return;
		} 
			
		// Characteristics from every service are checked. A later match overwrites an earlier one,
		// so the last matching characteristic across all services is the one bound.
		for (BluetoothGattService gattService : gattServices) {
			gattService.getType();
			try {
				List<BluetoothGattCharacteristic> gat = gattService.getCharacteristics();
				for (BluetoothGattCharacteristic s : gat) {			
					// The UUID is upper-cased before the substring test because the
					// MY_SERVICE_UUID_* strings are uppercase. The matching characteristic serves
					// as both the read and the notify characteristic.
					if (s.getUuid().toString().toUpperCase().contains(MY_SERVICE_UUID_READ)) 
					{
						LogManager.e(TAG, "---->char uuid:" + s.getUuid());
						LogManager.e(TAG, "---->ble bind :" + MY_SERVICE_UUID_READ);
						s.getDescriptors();
						mGattCharacteristicRead = s;
                        mGattCharacteristicNoti = s;
                        setCharacteristicNotification(s, true);
					}

                    // A match here is checked independently of the read match, so one
                    // characteristic could be bound to both roles.
                    if (s.getUuid().toString().toUpperCase().contains(MY_SERVICE_UUID_WRITE)) {
                        LogManager.e(TAG, "---->char uuid:" + s.getUuid());
                        LogManager.e(TAG, "---->ble bind :" + MY_SERVICE_UUID_WRITE);
                        s.getDescriptors();
                        mGattCharacteristicWrite = s;
                    }
				}
			}catch (ConcurrentModificationException e) {
				// The exception is caught inside the per-service loop, so one failing service does
				// not stop the scan of the rest.
				e.printStackTrace();
			}
		}
	}
}
