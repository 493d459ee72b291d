/*
 * Asks the server for the latest app version over TCP, then in finish compares the reply with the
 * installed version. A request that comes less than two seconds after the previous one is dropped,
 * and that throttle is shared by all instances. When the server's version is newer and a download
 * path is given, it builds the update-app library's dialog on the UI thread. That dialog's
 * parseJson fills the bean from the reply values captured here rather than from the JSON it
 * receives. Otherwise a toast may say the app is current.
 */
package com.mivenex.Cmd;

import android.util.Log;
import android.view.Gravity;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.Callback;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.vector.update_app.UpdateAppBean;
import com.vector.update_app.UpdateAppHttpUtil;
import com.vector.update_app.UpdateAppManager;
import com.vector.update_app.UpdateCallback;

public class ActionMngCheckUpdate implements IAction, IAction.Delegate {
	TreeNode _cfg;
	int _slot;
	int _vid;
	/**
	 * Static, so every instance shares it; it holds the time of the last sent query in
	 * milliseconds.
	 */
	static long _lastqry = 0;

	@Override
	public String type() {
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		_cfg = cfg;
		_slot = slot;
		_vid = vid;
		if (System.currentTimeMillis() - _lastqry > 2 * 1000) {
			_lastqry = System.currentTimeMillis();
			Command.sendTcp(cfg.get("code"), cfg, map, 1,
					slot);
		} else {
			// A repeat inside the two-second window frees its slot instead of sending a query.
			CmdHelper.delSlot(slot);
		}
		return 0;
	}

	public void beginExecute(int slot, TreeNode ret) {
	};

	public void endExecute(int slot, TreeNode ret) {
	};

	public void exceptinExecute(int slot, TreeNode ret) {
	};

	@Override
	public void finishExecute(int slot, TreeNode ret) {
	}

	static boolean _first = true;

	@Override
	public void finish(TreeNode cfg, TreeNode response) {
		if (response == null) {
			Log.i("lzhActionMngLogin", "null");
			return;
		}
		TreeNode body = response.node("body");
		final String ver = Distribute.getAppVersion();
		final String sver = body.get("version");
		final String url = body.get("path");
		final String force = body.get("force");
		final String log = body.get("log");
		final String size = body.get("size");
		String md5 = body.get("md5");
		// Example: server 1.10 against installed 1.9 compares 10 with 9 as numbers, so the update
		// path is taken.
		if (compareVersion(sver, ver) > 0 && !url.isEmpty()) {
			MainActivity._mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new UpdateAppManager.Builder()
							.setActivity(MainActivity._mainActivity)
							.setAppKey(Distribute.distribute())
							.setUpdateUrl(Distribute.getUpdateUrl())
							.setHttpManager(new UpdateAppHttpUtil()).build()
							.checkNewAppDownload(new UpdateCallback() {
								@Override
								protected UpdateAppBean parseJson(String json) {
									UpdateAppBean updateAppBean = new UpdateAppBean();
									if (compareVersion(sver, ver) > 0
											&& !url.isEmpty()) {
										// setConstraint receives true only when force is exactly
										// "1".
										updateAppBean
												.setUpdate("Yes")
												.setNewVersion(sver)
												.setApkFileUrl(url)
												.setUpdateLog(log)
												.setTargetSize(size)
												.setConstraint(
														force.equals("1"));
									} else if (_first) {
										_first = false;
									}
									return updateAppBean;
								}

								@Override
								public void noNewApp(String error) {
								}

								@Override
								public void onBefore() {
								}

								@Override
								public void onAfter() {
								}
							});
				}
			});
		} else {
			// An up-to-date result shows a toast only when the configured alert is "1".
			if (_cfg.get("alert").equals("1")) {
				ToastUtil.makeText(Lang.get("lang.update.last"),
						Gravity.CENTER);
			}
		}
	};

	static Callback.Alert alertCallback = new Callback.Alert() {
		@Override
		public void execute(int tag) {
		}
	};

	/**
	 * Compares dot-separated versions part by part and pads the shorter one with zeros, so 1.2
	 * equals 1.2.0. A part is compared as a long when both sides parse and as a string otherwise,
	 * so 1.10 beats 1.9, but 1.b against 1.a uses text order. It returns the first non-zero
	 * comparison.
	 */
	private static int compareVersion(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i].trim() : "0";
			String q = i < y.length ? y[i].trim() : "0";
			int c;
			try {
				c = Long.valueOf(p).compareTo(Long.valueOf(q));
			} catch (NumberFormatException e) {
				c = p.compareTo(q);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
}
