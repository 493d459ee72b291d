/*
 * Helpers for Bluetooth pairing. A single static receiver, registered on
 * ConfigActivity._mainActivity, logs every extra of each bond-state broadcast and the resulting
 * bond state. The remaining methods call BluetoothDevice operations by name through reflection on
 * a caller-supplied class. setPin also records its arguments in static fields that the receiver
 * checks while bonding is in progress.
 */
package com.mivenex.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.mivenex.Controller.ConfigActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BTUtils {
	/**
	 * Tracks whether searchDevices is registered, so that registering and unregistering each
	 * happen at most once.
	 */
	static boolean reged;
	/**
	 * These hold the class, device and PIN from the last setPin call; the receiver reads only the
	 * class and device.
	 */
	static Class btClass;
	static BluetoothDevice btDevice;
	static String paswd;
	
	private static final BroadcastReceiver searchDevices = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        Bundle b = intent.getExtras();
	        // Every extra is logged with its key as the log tag, before the action is even
	        // checked.
	        Object[] lstName = b.keySet().toArray();
	 
	        // 显示所有收到的消息及其细节
	        for (int i = 0; i < lstName.length; i++) {
	            String keyName = lstName[i].toString();
	            String str = String.valueOf(b.get(keyName));
	            Log.e(keyName, str);
	        }
	        BluetoothDevice device = null;
	        // Only bond-state changes are handled; the device is taken from EXTRA_DEVICE and its
	        // current bond state is logged.
	        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
	            device = intent
	                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            switch (device.getBondState()) {
	            case BluetoothDevice.BOND_NONE:
	                Log.d("BlueToothTestActivity", "取消配对");
	                break;
	            case BluetoothDevice.BOND_BONDING:
	                Log.d("BlueToothTestActivity", "正在配对......");
	                if(btClass!=null && btDevice!=null)
	                {
	                }
	                break;
	            case BluetoothDevice.BOND_BONDED:
	                Log.d("BlueToothTestActivity", "完成配对");
	                break;
	            }
	        }
	    }
	};
	
	static public void initReceiver()
	{
		// Repeat calls return early, so the receiver is never registered twice on the main
		// activity.
		if(reged) return;
		reged = true;
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        ConfigActivity._mainActivity.registerReceiver(searchDevices, intent);
	}
	static public void clearReceiver()
	{
		// Returns early when the receiver is not registered, which avoids unregistering a receiver
		// that was never registered.
		if(reged==false) return;
		ConfigActivity._mainActivity.unregisterReceiver(searchDevices);
		reged = false;
	}
	
    public static boolean createBond(Class btClass, BluetoothDevice btDevice)
            throws Exception {
        // getMethod finds only public methods but includes inherited ones. The Boolean result is
        // unboxed, so a null return raises NullPointerException, and any reflection failure
        // propagates to the caller. The same pattern holds for removeBond, cancelPairingUserInput
        // and cancelBondProcess.
        Method createBondMethod = btClass.getMethod("createBond");
        Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }
 
    public static boolean removeBond(Class btClass, BluetoothDevice btDevice)
            throws Exception {
        Method removeBondMethod = btClass.getMethod("removeBond");
        Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }
    
	/**
	 * Stores the class, device and PIN in static fields, then sets the PIN as the string's bytes
	 * in the platform default charset. It returns what the platform's setPin answers; any exception
	 * is logged and swallowed, and then false is returned.
	 */
	static public boolean setPin(Class btClass, BluetoothDevice btDevice,String str)
		throws Exception  
	{
		try 
		{
            BTUtils.btClass = btClass;
            BTUtils.btDevice = btDevice;
            BTUtils.paswd = str;
			// getDeclaredMethod finds only methods declared directly on btClass, not inherited
			// ones, unlike the getMethod lookups in the other helpers.
			Method removeBondMethod = btClass.getDeclaredMethod("setPin",
					new Class[] { byte[].class });
			Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice,
			new Object[] { str.getBytes() });
			Log.e("returnValue", "" + returnValue);
			return returnValue.booleanValue();
		}
		catch (SecurityException e) 
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return false;
	}    
    
    public static boolean cancelPairingUserInput(Class btClass, BluetoothDevice btDevice)
            throws Exception {
        Method createBondMethod = btClass.getMethod("cancelPairingUserInput");
        Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }
    
    public static boolean cancelBondProcess(Class btClass,BluetoothDevice btDevice)
            throws Exception {
        Method createBondMethod = btClass.getMethod("cancelBondProcess");
        Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }
    
    /**
     * Logs every public method of the class with its index, then every public field, and logs and
     * swallows any exception.
     */
    public static void printAllInform(Class clsShow) {
        try {
            // 取得所有方法
            Method[] hideMethod = clsShow.getMethods();
            int i = 0;
            for (; i < hideMethod.length; i++) {
                Log.e("method name", hideMethod[i].getName() + ";and the i is:"
                        + i);
            }
            // 取得所有字段
            Field[] allFields = clsShow.getFields();
            for (i = 0; i < allFields.length; i++) {
                Log.e("Field name", allFields[i].getName());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
	
}
