/*
 * Turns UI and voice requests into action strings and passes each one to CmdHelper.ctrlAction.
 * Most methods are one-line wrappers. Those that take an IAction.Delegate use the overload that
 * carries it, and the rest pass -1 and an empty string as the last two arguments. Two methods
 * throttle repeat calls through shared static timestamps, _appset and tmst. The two voice handlers
 * scan recognized text for keywords. They either dispatch an action, store a map search in the
 * gsSwap node, or start a system activity through the current top activity.
 */
package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.export.UtilsDialog;

import java.io.File;

public class SendAction {
	/**
	 * Several constants share one string: the lock pair, the unlock pair, gsctlTrunk with
	 * gsctlTrunkOpen, and gsctlStop with gsForceStop. Methods that use either member of a pair
	 * therefore send the same action.
	 */
	static final String gsctlLockBg = "actions.device.303110";
	static final String gsctlLock = "actions.device.303110";
	static final String gsctlUnLockBg = "actions.device.303115";
	static final String gsctlUnLock = "actions.device.303115";
	static final String gsctlStart = "actions.device.303120";
	static final String gsctlStop = "actions.device.303124";
	static final String gsctlTrunk = "actions.device.303130";
	static final String gsctlTrunkOpen = "actions.device.303130";
	static final String gsctlTrunkClose = "actions.device.303131";
	static final String gsctlPainc = "actions.device.303101";
	static final String gsctlOilSet = "actions.device.303004";
	static final String gsctlOilCut = "actions.device.303005";
	static final String gsLearn = "actions.device.303103";
	static final String gsForceStop = "actions.device.303124";
	static final String gsPaswdModify = "actions.user.paswd.modify_alert";

	static final String gsDeviceExpireQry = "actions.device.201018";
	static final String gsPayCallQry = "actions.manager.pay.query_result";
	static final String gsPayCallForce = "actions.manager.pay.online_force";
	static final String gsPayCtrl = "actions.sys.pay";

	static final String gsPayExpireCtrl = "actions.sys.payexpire";
	static final String gsHistoryCtrl = "actions.map.showHistory";
	static final String gsMapTrack = "actions.map.track";
	static final String gsNaviCtrl = "actions.map.naviCar";

	static final String gsDelWarn = "actions.device.103211";
	static final String gsDelHistory = "actions.device.103210";

	static final String gsLockPhoneModify = "actions.user.unlock_login";

	public static int queryWarn(TreeNode node) {
		return 0;
	}

	/**
	 * The delegate is passed through with the action. Like every int wrapper here, this returns 0
	 * whatever ctrlAction does.
	 */
	public static int delWarn(IAction.Delegate call) {
		CmdHelper.ctrlAction(gsDelWarn, call, -1, "");
		return 0;
	}

	public static int delHistory(IAction.Delegate call) {
		CmdHelper.ctrlAction(gsDelHistory, call, -1, "");
		return 0;
	}

	public static int historyController(IAction.Delegate call) {
		CmdHelper.ctrlAction(gsHistoryCtrl, call, -1, "");
		return 0;
	}

	public static int trackController(IAction.Delegate call) {
		CmdHelper.ctrlAction(gsMapTrack, call, -1, "");
		return 0;
	}

	public static int naviToCar(IAction.Delegate call) {
		CmdHelper.ctrlAction(gsNaviCtrl, call, -1, "");
		return 0;
	}

	public static int payController(IAction.Delegate call) {
		CmdHelper.ctrlAction(gsPayCtrl, call, -1, "");
		return 0;
	}

	public static int payExpireController(IAction.Delegate call) {
		CmdHelper.ctrlAction(gsPayExpireCtrl, call, -1, "");
		return 0;
	}

	public static int payCallForce(IAction.Delegate call) {
		CmdHelper.ctrlAction(gsPayCallForce, call, -1, "");
		return 0;
	}

	public static int devExpireQry(IAction.Delegate call) {
		CmdHelper.ctrlAction(gsDeviceExpireQry, call, -1, "");
		return 0;
	}

	public static int payCallQry(IAction.Delegate call) {
		CmdHelper.ctrlAction(gsPayCallQry, call, -1, "");
		return 0;
	}

	/**
	 * Allows at most one save per 5000 ms, tracked in _appset. The first call sends because
	 * _appset starts at 0. A call 3000 ms later returns without sending, and a call 6000 ms after
	 * the first sends again and restarts the window. A gap of exactly 5000 ms is still skipped
	 * because the test is <=.
	 */
	public static int appSetSave() {
		long dwNow = System.currentTimeMillis();
		if (dwNow - _appset <= 5000)
			return 0;
		_appset = dwNow;
		CmdHelper.ctrlAction("actions.sys.savesetting", -1, "");
		return 0;
	}

	public static int learn() {
		CmdHelper.ctrlAction(gsLearn, -1, "");
		return 0;
	}

	public static int foreStop() {
		CmdHelper.ctrlAction(gsForceStop, -1, "");
		return 0;
	}

	public static int oilset() {
		CmdHelper.ctrlAction(gsctlOilSet, -1, "");
		return 0;
	}

	public static int oilcut() {
		CmdHelper.ctrlAction(gsctlOilCut, -1, "");
		return 0;
	}

	public static int bleOflScan() {
		CmdHelper.ctrlAction("actions.sys.bleoflcon", -1, "");
		return 0;
	}

	public static int listtermst() {
		CmdHelper.ctrlAction("actions.device.listtermst", -1, "");
		return 0;
	}

	public static int listinstst() {
		CmdHelper.ctrlAction("actions.device.listinstst", -1, "");
		return 0;
	}

	public static int lock() {
		CmdHelper.ctrlAction(gsctlLock, -1, "");
		return 0;
	}

	public static int unlock() {
		CmdHelper.ctrlAction(gsctlUnLock, -1, "");
		return 0;
	}

	public static int start() {
		CmdHelper.ctrlAction(gsctlStart, -1, "");
		return 0;
	}

	public static int stop() {
		CmdHelper.ctrlAction(gsctlStop, -1, "");
		return 0;
	}

	public static int trunk() {
		CmdHelper.ctrlAction(gsctlTrunk, -1, "");
		return 0;
	}

	public static int trunk_open() {
		CmdHelper.ctrlAction(gsctlTrunkOpen, -1, "");
		return 0;
	}

	public static int trunk_close() {
		CmdHelper.ctrlAction(gsctlTrunkClose, -1, "");
		return 0;
	}

	public static int painc() {
		CmdHelper.ctrlAction(gsctlPainc, -1, "");
		return 0;
	}

	/**
	 * Does nothing when there is no top activity. Otherwise it hides the waiting dialog and shows
	 * the login controller, both posted to that activity's UI thread so the work runs there even
	 * when login() is called from another thread.
	 */
	public static int login() {
		if (ConfigActivity.topActivity() == null)
			return 0;
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UtilsDialog.hideWaiting();
				ControllerHelper.showLogin("LoginController");
			}
		});
		return 0;
	}

	/**
	 * Unlike login(), this hides the waiting dialog directly on the calling thread, before
	 * dispatching.
	 */
	public static int resetLoignPhone() {
		UtilsDialog.hideWaiting();
		CmdHelper.ctrlAction(gsLockPhoneModify, -1, "");
		return 0;
	}

	public static int checkBindPhone() {
		UtilsDialog.hideWaiting();
		CmdHelper.ctrlAction("actions.check.bphone", -1, "");
		return 0;
	}

	public static int modifyPasswd() {
		CmdHelper.ctrlAction(gsPaswdModify, -1, "");
		return 0;
	}

	/**
	 * Time of the last device-status query, shared by queryDevSt and queryDevStForce.
	 */
	static long tmst = 0;

	/**
	 * Sends only when more than 3000 ms have passed since tmst. After a send at t=10000, calls at
	 * 12000 and 13000 are dropped, and a call at 13001 sends and moves tmst to 13001.
	 */
	public static void queryDevSt() {
		long dwNow = System.currentTimeMillis();
		if (dwNow - tmst > 3000)
		{
			tmst = dwNow;
			CmdHelper.ctrlAction("actions.device.203100", -1, "");
		}
	}

	/**
	 * Sends unconditionally and restarts the window, so a queryDevSt within the next 3000 ms is
	 * dropped.
	 */
	public static void queryDevStForce() {
		tmst = System.currentTimeMillis();
		CmdHelper.ctrlAction("actions.device.203100", -1, "");
	}

	public static void queryAddr() {
		CmdHelper.ctrlAction("actions.map.203201", -1, "");
	}

	public static void queryWeather() {
		CmdHelper.ctrlAction("actions.map.203202", -1, "");
	}

	public static void queryTrip() {
		CmdHelper.ctrlAction("actions.map.203211", -1, "");
	}

	public static void queryAcct() {
		CmdHelper.ctrlAction("actions.acct.601810", -1, "");
	}

	public static void queryDevMap() {
		CmdHelper.ctrlAction("actions.device.203122", -1, "");
	}

	public static void bindDevice() {
		CmdHelper.ctrlAction("actions.device.binddev", -1, "");
	}

	/**
	 * mode goes in the argument position that the other calls fill with -1 or a slot.
	 */
	public static void queryDevLight(int mode) {
		CmdHelper.ctrlAction("actions.device.203104", mode, "");
	}

	public static void showUrlFull() {
		CmdHelper.ctrlAction("actions.web.urlfull", -1, "");
	}

	public static void modSync(int slot, IAction.Delegate call, String param) {
		CmdHelper.ctrlAction("actions.module.sync", call, slot, param);
	}

	/**
	 * The action name is built from mode: mode "x" gives "actions.module.expire_x".
	 */
	public static void modExpire(String mode, int slot, IAction.Delegate call, String param) {
		CmdHelper.ctrlAction("actions.module." + "expire_" + mode, call, slot, param);
	}

	/**
	 * Uses the same naming scheme as modExpire, with the buy_ prefix instead.
	 */
	public static void modBuy(String mode, int slot, IAction.Delegate call, String param) {
		CmdHelper.ctrlAction("actions.module." + "buy_" + mode, call, slot, param);
	}

	public static void unlockbg() {

	}

	public static void chkupdate() //检查更新
	{
		CmdHelper.ctrlAction("actions.sys.chkupdate", -1, "");
	}

	public static void chkupdateslience() {
		CmdHelper.ctrlAction("actions.sys.chkupdate_slience", -1, "");
	}

	public static void bindqq() //绑定QQ
	{
		CmdHelper.ctrlAction("actions.third.bind.showqq", -1, "");
	}

	public static void bindwx() //绑定微信
	{
		CmdHelper.ctrlAction("actions.third.bind.showwx", -1, "");
	}

	/**
	 * Lowercases the text, then returns the value of the first lang.voice key found anywhere in
	 * it, or an empty string when no key matches. The toast shows the original text, not the
	 * lowercased copy, on the UI thread. str must be non-null, and a top activity must exist for
	 * the toast.
	 */
	public static String onVoice(final String str) {
		TreeNode cfg = Lang.node("lang.voice");
		String value;
		String sss = str.toLowerCase();
		// Keys are tried in the order the enumerator yields them, so when two keys both occur in
		// the text, the earlier one wins.
		for (String key : cfg.enumerator(-1)) {
			if (sss.indexOf(key) < 0)
				continue;
			value = cfg.get(key);
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ToastUtil.makeText(str, Gravity.TOP);
				}
			});
			return value;
		}
		return "";
	}

	/**
	 * Tests the lowercased text against a fixed chain of keyword branches. The first branch whose
	 * outer condition holds decides the result, returning "success" after it dispatches or starts
	 * an activity. Later branches are never tried, even when the matched branch ends without
	 * acting. Text that matches nothing returns an empty string.
	 */
	public static String onVoiceFinsh(String str) {
		Lang.node("lang.voice");
		String sss = str.toLowerCase();
		String numres = "";
		if (sss.contains("\u6597") || sss.contains("\u6296")) {
			CmdHelper.ctrlAction("actions.third.web.douyin", -1, "");
			return "success";
		} else if (sss.contains("\u559c\u9a6c\u62c9\u96c5")) {
			CmdHelper.ctrlAction("actions.third.web.ximalayafm", -1, "");
			return "success";
		} else if (sss.contains("\u5934\u6761")) {
			CmdHelper.ctrlAction("actions.third.web.toutiao", -1, "");
			return "success";
		} else if (sss.contains("\u6296\u97f3")) {
			CmdHelper.ctrlAction("actions.third.web.douyin", -1, "");
			return "success";
		} else if (sss.contains("\u8b66")) {
			if (sss.contains("\u706b")) {
				numres = "119";
			} else if (sss.contains("\u6551") || sss.contains("\u6025")) {
				numres = "120";
			} else if (sss.contains("\u4ea4") || sss.contains("\u901a")) {
				numres = "122";
			} else if (sss.contains("\u62a5")) {
				numres = "110";
			}
			if (!numres.isEmpty()) {
				// ACTION_DIAL opens the dialer with tel:<numres> filled in; it does not place the
				// call.
				Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + numres));
				phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ConfigActivity.topActivity().startActivity(phoneIntent);
				return "success";
			}
		} else if (sss.equals("110") || sss.contains("110\u3002")) {
			Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + "110"));
			phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ConfigActivity.topActivity().startActivity(phoneIntent);
			return "success";
		} else if (sss.equals("120") || sss.contains("120\u3002")) {
			Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + "120"));
			phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ConfigActivity.topActivity().startActivity(phoneIntent);
			return "success";
		} else if (sss.equals("119") || sss.contains("119\u3002")) {
			Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + "119"));
			phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ConfigActivity.topActivity().startActivity(phoneIntent);
			return "success";
		} else if (sss.equals("122") || sss.contains("122\u3002")) {
			Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + "122"));
			phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ConfigActivity.topActivity().startActivity(phoneIntent);
			return "success";
		} else if (sss.contains("\u6551")) {
			if (sss.contains("\u63f4") || sss.contains("\u8981")) {
				return "success";
			}
		} else if (sss.contains("\u97f3")) {
			// Builds a playlist pick intent and wraps it in a chooser. The two are compared by
			// reference, and when they differ the MUSIC_PLAYER action is started instead of the
			// chooser.
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(Uri.EMPTY, "vnd.android.cursor.dir/playlist");
			intent.putExtra("withtabs", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Intent in = Intent.createChooser(intent, "Choose an application to open with:");
			if (in == intent) {
				ConfigActivity.topActivity().startActivity(in);
			} else {
				intent = new Intent("android.intent.action.MUSIC_PLAYER");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ConfigActivity.topActivity().startActivity(intent);
			}
			return "success";
		} else if (sss.contains("\u89c6")) {
			Intent intent = new Intent("android.intent.action.VIEW");
			// Opens a fixed file, 1.mp4 at the external storage root, with any video viewer. The
			// file's existence is not checked first.
			String strPath = Environment.getExternalStorageDirectory().getPath() + "/1.mp4";
			Uri uri = Uri.fromFile(new File(strPath));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(uri, "video/*");
			ConfigActivity.topActivity().startActivity(intent);
			return "success";
		} else if (sss.contains("\u5546")) {
			CmdHelper.ctrlAction("actions.third.web.shop", -1, "");
			return "success";
		} else if (sss.contains("\u8fdd\u7ae0")) {
			CmdHelper.ctrlAction("actions.wz.call_wz", -1, "");
			return "success";
		} else if (sss.contains("\u8f66") && (sss.contains("\u5728") || sss.contains("\u54ea\u91cc")) || sss.contains("\u6211\u7684\u8f66")) {
			CmdHelper.ctrlAction(SendAction.gsMapTrack, -1, "");
			return "success";
		} else if (sss.contains("\u5bfc\u822a")) {
			// Takes everything after the trigger phrase as the destination. The three-character
			// form skips 3 characters past its index, and the two-character form skips 2. With the
			// phrase at index 4 of a 10-character string, addr is the last 3 or 4 characters
			// respectively. An empty remainder is still stored as the search key.
			String addr = "";
			if (sss.contains("\u5bfc\u822a\u5230")) {
				int idx = sss.indexOf("\u5bfc\u822a\u5230");
				addr = sss.substring(idx + 3);
			} else {
				int idx = sss.indexOf("\u5bfc\u822a");
				addr = sss.substring(idx + 2);
			}
			// A destination that passes the same test as the tracking branch above dispatches
			// actions.map.navi instead of a place search.
			if (addr.contains("\u8f66") && (addr.contains("\u5728") || addr.contains("\u54ea\u91cc")) || addr.contains("\u6211\u7684\u8f66")) {
				CmdHelper.ctrlAction("actions.map.navi", -1, "");
				return "success";
			}
			// The key and mode must be in the shared gsSwap node before poiswap is dispatched.
			UtilsApp.gsSwap().set("map.search.key", addr);
			UtilsApp.gsSwap().set("map.search.mode", "nav");
			CmdHelper.ctrlAction("actions.map.poiswap", -1, "");
			return "success";
		} else if (sss.contains("\u53bb")) {
			String addr;
			if (sss.contains("\u8981\u53bb")) {
				int idx = sss.indexOf("\u8981\u53bb");
				addr = sss.substring(idx + 2);
			} else {
				int idx = sss.indexOf("\u53bb");
				addr = sss.substring(idx + 1);
			}
			UtilsApp.gsSwap().set("map.search.key", addr);
			UtilsApp.gsSwap().set("map.search.mode", "nav");
			CmdHelper.ctrlAction("actions.map.poiswap", -1, "");
			return "success";
		}
		return "";
	}

	/**
	 * Time of the last save actually sent by appSetSave, the only method that reads or writes it.
	 */
	static long _appset = 0;
}
