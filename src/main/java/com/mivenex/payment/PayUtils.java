/*
 * Decides whether to remind the user that a device's paid service is expiring or has expired.
 * checkExpire scans the devices and, for the first one whose remaining seconds fall in a reminder
 * window, fills the swap node with the day count and device name and shows a tip bound to _h. If
 * none matches, it clears the state and hides the tip. _tid and _delay are left for _h, which on
 * message 0 selects that device and may open the pay or expiry controller.
 */
package com.mivenex.payment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.TreeUtils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

import java.util.List;

public class PayUtils {
	final static long _daysec  = 24*3600;
	final static long  _show  =  30*24*3600;
	final static long _alert  =  7*24*3600;
	final static long  line   = 1080*_daysec;
    static String     _tid    = "";
	static long     alert = _alert;
	static long		 show  = _show;
	static long     _delay = 0;
	
	/**
	 * Config values are in days and apply only when the matching pay flag is positive; e.g. a show
	 * of 15 gives 1296000 seconds.
	 */
	public static void initDate()
	{
		if(UtilsApp.gsAppCfg().getInt("application.payment.payshow") > 0) {
			show  =  UtilsApp.gsAppCfg().getInt("application.payment.show")*_daysec;
		}else{
            show  =  _show;
		}
		
		if(UtilsApp.gsAppCfg().getInt("application.payment.payalert") > 0) {
			alert  =  UtilsApp.gsAppCfg().getInt("application.payment.alert")*_daysec;
		}else{
            alert  =  _alert;
		}
	}

	static Handler _h = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == 0 ) {
				if(!_tid.isEmpty()) {
					UtilsField.updateSelDev(_tid);
					// Uses the fixed 7-day _alert, not the configured alert; for a delay above
					// that, only the device is selected.
					if(_delay < _alert && _delay >= 0) {
						 SendAction.payController(null);
					}else if(_delay < 0) {
						 SendAction.payExpireController(null);
					}
				}
			}
		}
	};
	
    public static void checkExpire()
    {
    	TreeNode devices = UtilsField.devices();
    	// Read before initDate runs, so this call uses the window from the previous initDate or
    	// the 30-day default.
    	long exp = PayUtils.show;
    	long now = System.currentTimeMillis()/1000;
    	String date = DateTime.getCurDateTime();
    	initDate();
    	if((!date.equalsIgnoreCase(UtilsVar.payDate())) && devices != null ) {
        	List<String> plines = devices.enumerator(-1);
        	for(String line : plines) {
    			TreeNode target = devices.node(line);
    			_tid = target.get("tid");
    			long expire = target.getLong("expire_date");
    			if(expire>0) {
    			    _delay = expire - now;
                    // With the defaults, 10 days left (864000 s) hits this branch once per date
                    // via "pay.aldate"; exactly 7 days left matches no branch, and the scan moves
                    // on to the next device.
                    if(_delay < exp && _delay > alert) {
                    	 if(!date.equalsIgnoreCase(UtilsVar.getString("pay.aldate"))) {
                    		 UtilsVar.setString("pay.aldate", date);
	                 	     UtilsApp.gsSwap().clear();
	   		                 UtilsApp.gsSwap().set("day", "" + (int)(_delay/_daysec));
	   		                 UtilsApp.gsSwap().set("tname", target.get("dev_name"));
	                    	 ConfigActivity.topActivity().showTips(TreeUtils.formatLang(UtilsApp.gsSwap(), "lang.tooltip.charge"), _h, 5000);
                    	 }
                    	 // Returns even when today's tip was already shown, so later devices are
                    	 // not checked and the tip is not hidden.
                    	 return;
                    }else if(_delay < alert && _delay >= 0) {
                    	 UtilsVar.setString("pay.aldate", "");
                    	 UtilsApp.gsSwap().set("day", "" + (int)(_delay/_daysec));
                    	 UtilsApp.gsSwap().set("tname", target.get("dev_name"));
                    	 ConfigActivity.topActivity().showTips(TreeUtils.formatLang(UtilsApp.gsSwap(), "lang.tooltip.charge"), _h, 5000);
                    	 return;
                    }else if(_delay < 0) {
                    	 UtilsVar.setString("pay.aldate", "");
                    	 // Negated to give days since expiry; the int cast truncates, so 90000 s
                    	 // overdue shows 1.
                    	 UtilsApp.gsSwap().set("day", "" + (int)(-_delay/_daysec));
                    	 UtilsApp.gsSwap().set("tname", target.get("dev_name"));
                    	 ConfigActivity.topActivity().showTips(TreeUtils.formatLang(UtilsApp.gsSwap(), "lang.tooltip.expire"), _h, 5000);
                    	 return;
                    }
    			}    			
        	}
    	}
    	// No device matched, so _h finds an empty _tid and does nothing.
    	_tid = "";
    	_delay = 0 ;
    	ConfigActivity.topActivity().hideTips(false);
    }
}
