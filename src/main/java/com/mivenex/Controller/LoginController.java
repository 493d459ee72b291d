/*
 * Shows the login form built from the "widget.form.login" config, and on each load clears and
 * saves the stored fields, checks permissions, drops any Bluetooth connection and closes the menu.
 * Each appearance rebuilds the form if the skin changed, then checks Bluetooth LE permission two
 * seconds later when the device supports it.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BluetoothControl;

public class LoginController extends ConfigController {

    public LoginController(Context context) {
       super(context);
    }
 
    @Override
    public  String  getName() {
        return getClass().getSimpleName();
    }
    
    @Override
    public void viewDidLoad() 
    {
        // Both config fields point at the same node, so the fullstate flag set next is seen
        // through either.
        _vcfg = _cfg = UtilsApp.gsAppCfg().node("widget.form.login");
        _vcfg.set("fullstate", "1"); 
        findView();	
        loadView(0);	
        initFormTitleView();
        setBackground("login");
        _titleView.setVisibility(View.GONE);
	
		UtilsField.clear(); 
		UtilsField.saveall();
        
        Utils.checkPermission();
        BluetoothControl.disconnect();
        setClickable(true);
        _layout.setClickable(true);
        ConfigActivity._mainActivity.closeMenu();
    }
    
    @Override
    public void viewDidAppear()
    {
    	if (_skin.compareToIgnoreCase(_loadskin) != 0)  viewDidLoad();  //for skin
    	_hp.postDelayed(new Runnable() {
			@Override
			public void run() {
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (UtilsField.supportBtBle()) BluetoothControl.checkBlePermission();
					}
				});
			}
		}, 2*1000);
    }
    
     @Override
    public void viewDidDisappear()
     {
 		
     }
     
 	 Handler _hp = new Handler(Looper.getMainLooper());;
}
