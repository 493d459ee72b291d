/*
 * Shows a modal loading dialog over the top activity, either a plain indicator image or a
 * step-by-step progress view built from the "widget.loading.<step>" config nodes. showWaiting
 * builds and shows the dialog and starts a 500 ms timer. On each tick the timer closes the dialog
 * once the auto-close time has passed, then calls checkStatus, which alternates the current step's
 * image between normal and selected and moves on to the configured "next" step. addText switches
 * the active step, or updates the tip text when no step view exists. hideWaiting dismisses the
 * dialog, cancels the timer and clears _tini so the dialog can be shown again.
 */
package com.mivenex.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UtilsLoding {
	/**
	 * Time of the last back-key press that showed the exit toast.
	 */
	private long currentTime = 0;
	/**
	 * Key of the active step, used for lookups in both _cfgs and _imgs.
	 */
	private String _state = "";
	private Map<String, TreeNode> _cfgs;
	private Map<String, ImageView> _imgs;
	private TreeNode _cfg, _bgcfg;
	private ImageView _bgimg, _img;
	/**
	 * _loop counts the remaining selected ticks for the active step; _flag chooses between the
	 * selected and normal image and flips on every tick.
	 */
	private int _loop;
	private boolean _flag;
	private RelativeLayout _root;
	private MyRelativeLayout _layout;
	private View _v;
	/**
	 * Serializes step changes made on the timer thread (checkStatus) and by callers of addText.
	 */
	private Lock _lock = new ReentrantLock();
	/**
	 * 0 means no dialog is set up, and showWaiting proceeds only then; 1 means the dialog is
	 * built; 2 means initLoadView ran.
	 */
	private int _tini = 0;
	private String _tips = "";// 加载进度文本
	private TextView _tiptext;// 文本显示组件
	/**
	 * Auto-close limit in milliseconds; 0 disables it.
	 */
	private int autoclose = 0;
    private long showtm = 0;//开始显示时间
	public UtilsLoding(Activity activity) {
		_act = activity;
		_imgs = new TreeMap<String, ImageView>();
		_cfgs = new TreeMap<String, TreeNode>();
	}

	/**
	 * Runs on a timer thread, first after 500 ms and then every 500 ms, so the auto-close happens
	 * up to 500 ms after the limit.
	 */
	public void check() {
		// 设置定时器
		_timer = new Timer();
		_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				//检查是否要关掉等待
				if (autoclose > 0) {
					if (System.currentTimeMillis() - showtm > autoclose) {
						// This also cancels this timer, so later ticks stop, although checkStatus
						// still runs for the current tick.
						hideWaiting();
					}
				}
				checkStatus();
			}
		}, 500, 500);
	}

	public synchronized void showWaiting() {
		try {
			autoclose = UtilsApp.gsAppCfg().getInt("application.sys.loadingtimeout");
			// A config value of 0 falls back to the server timeout.
			if (autoclose == 0) autoclose = Server.getTimeout();//取服务器超时时间
			_act = ConfigActivity.topActivity();
			if (_tini == 0) {
				_tini = 1;
				try {
					// hideWaiting resets _tini to 0 and cancels any earlier timer;
					// createLoadingDialog sets _tini back to 1.
					hideWaiting();
					dlg = createLoadingDialog();
					dlg.show();
					showtm = System.currentTimeMillis();
					this.check();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {

		}
	}

	public synchronized void hideWaiting() {
		_tini = 0;
		try {
			if (dlg != null) {
				// Dismissing a dialog whose window is already detached throws
				// IllegalArgumentException, which the catch below ignores.
				dlg.dismiss();
				dlg = null;
			}
			if (_timer != null) {
				_timer.cancel();
				_timer = null;
			}
		} catch (java.lang.IllegalArgumentException e) {
		}
	}

	private Dialog dlg;

	/**
	 * 初始化，若有自定义配置则使用自定义配置
	 */
	public boolean initCustom() {
		String p = CmdHelper.getLoadStep();
		// Without a load step there is no custom view, and initLoadView falls back to initDefault.
		if (p.isEmpty()) return false;
		TreeNode pn = null;
		if (!p.isEmpty()) {
			String ip = "widget.loading." + p;
			if (!UtilsApp.gsAppCfg().has(ip)) {
				return false;
			}
			pn = UtilsApp.gsAppCfg().node(ip);
			initCustLoad(pn);
		} else {
			if (!UtilsApp.gsAppCfg().has("widget.loading.default")) {
				return false;
			}
			pn = UtilsApp.gsAppCfg().node("widget.loading.default");
			initCustLoad(pn);
		}
		// Any "loading" value other than "1" hides the default indicator image.
		String loading = pn.get("loading");
		if (!loading.equals("1")) {
			_img.setVisibility(View.GONE);
		}
		return true;
	}

	/**
	 * Requires _root, so createLoadingDialog must run first. Worked sizes: screen width 1080 and
	 * swidth 0.5 give width 540. With sheight 0 and a 400x200 design, height = 540*200/400 = 270.
	 * The view is then centred with leftMargin (1080-540)/2 = 270.
	 */
	public void initCustLoad(TreeNode tn) {
		_state = "lang.tips.loading";
		_cfg = tn;

		float x, y, w, h, fw, fh;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.width = (int) (ConfigActivity._width * tn
				.getFloat("swidth"));
		params.height = (int) (ConfigActivity.appheight() * tn
				.getFloat("sheight"));
		if (params.height <= 0) {
			if (tn.getFloat("height") > 0 && tn.getFloat("width") > 0) {
				params.height = (int) (params.width * tn.getFloat("height") / tn
						.getFloat("width"));
			} else {
				params.height = params.width;
			}
		}
		params.leftMargin = (ConfigActivity._width - params.width) / 2;
		params.topMargin = (ConfigActivity.appheight() - params.height) / 2;

		// 创建背景
		_bgcfg = tn.node("background");
		tn.getFloat("swidth");

		String img_init = _bgcfg.get("init");
		_bgimg = new ImageView(_root.getContext());
		_bgimg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(
				_root.getContext(), img_init));
		_root.addView(_bgimg, params);

		// 创建绘制组件
		_layout = new MyRelativeLayout(_root.getContext());
		_layout._vw = _cfg.getInt("width");
		_layout._vh = _cfg.getInt("height");
		_layout._ih = params.height;
		_layout._iw = params.width;
		_root.addView(_layout, params);

		// 添加控件
		TreeNode items = tn.node("items");
		// Each item with a non-empty "state" becomes a hidden ImageView keyed by that state. Items
		// with no state are skipped. A repeated state replaces the earlier map entries, but the
		// earlier view stays in the layout.
		for (String sz : items.enumerator(-1)) {
			TreeNode child = items.node(sz);
			String item_key = child.get("state");
			if (!item_key.isEmpty()) {
				fw = child.getFloat("width");
				fh = child.getFloat("height");
				x = _layout.getX(child.getFloat("left"), fw, fh);
				w = _layout.getW(fw, fw, fh);
				// w is computed before y and h because getY and getH take it as input.
				y = _layout.getY(child.getFloat("top"), w, fw, fh);
				h = _layout.getH(fh, w, fw, fh);

				params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.width = (int) w;
				params.height = (int) h;
				params.leftMargin = (int) x;
				params.topMargin = (int) y;

				ImageView img = new ImageView(_root.getContext());
				img.setBackgroundDrawable(AssetsUtil
						.getImageDrawableFromAssetsFile(_root.getContext(),
								child.get("image.init")));
				_layout.addView(img, params);
				img.setVisibility(View.GONE);

				_imgs.put(item_key, img);
				_cfgs.put(item_key, child);
			}
		}
	}

	private Timer _timer;

	/**
	 * Worked trace with loop 2: tick 1 shows normal; tick 2 shows selected and sets _loop to 1;
	 * tick 3 shows normal; tick 4 shows selected, then switches to "next", reloads _loop and shows
	 * its normal image. Without a "next" the step keeps blinking.
	 */
	public void checkStatus() {
		if (_state.isEmpty()) {// 无加载状态则退出
			return;
		}
		if (_cfgs.get(_state) == null) {// 无当前加载状态配置则退出
			return;
		}
		_lock.lock();
		updateImage(_state, _flag);
		if (_flag) {
			if (_loop - 1 == 0) {
				TreeNode child = _cfgs.get(_state);
				if (!child.get("next").isEmpty()) {
					_state = child.get("next");
					_loop = _cfgs.get(_state).getInt("loop");
					_flag = false;
					updateImage(_state, _flag);
				}
			} else {
				_loop--;
			}
		}
		_flag = !_flag;
		_lock.unlock();
	}

	// 初始化信息以及进度文本信息
	public void initTip() {
		// _tiptext is null after createLoadingDialog, so the setText call is skipped on that path.
		_tini = 0;
		_tips = Lang.get("lang.tips.loading");
		_state = "lang.tips.loading";
		if (_tiptext != null) {
			_tiptext.setText(_tips);
		}
	}

	/**
	 * The early checks on the calling thread avoid posting work when there is nothing to draw. The
	 * Runnable reads the config again on the UI thread, where views may be touched, and makes the
	 * item visible the first time it is drawn.
	 */
	public void updateImage(final String st, final boolean flag) {
		final TreeNode child = _cfgs.get(st);
		if (child == null) {
			return;
		}
		if (_imgs.get(st) == null) {
			return;
		}
		String img_sel = "";
		if (flag) {
			img_sel = child.get("image.selected");// 选中时图片
		} else {
			img_sel = child.get("image.normal");// 正常时图片
		}
		if (img_sel.isEmpty()) {
			return;
		}

		_act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					final TreeNode child = _cfgs.get(st);
					String img_sel = "";
					if (flag) {
						img_sel = child.get("image.selected");// 选中时图片
					} else {
						img_sel = child.get("image.normal");// 正常时图片
					}
					ImageView item = _imgs.get(st);
					if (item == null) {
						return;
					}
					if (item.getVisibility() == View.GONE) {
						item.setVisibility(View.VISIBLE);
					}
					item.setBackgroundDrawable(AssetsUtil
							.getImageDrawableFromAssetsFile(_root.getContext(),
									img_sel));
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * 仅初始化Flag标志位
	 */
	public void initFlag() {
		_tini = 1;
	}

	/**
	 * 加载进度条，若没有自定义配置则使用默认配置
	 */
	public void initLoadView() {
		_tini = 2;
		// Clearing _bgimg and the maps makes addText use its text branch.
		if (!initCustom()) {
			_bgimg = null;
			_bgcfg = null;
			_imgs.clear();
			_cfgs.clear();
			initDefault();
		}
	}

	// 设置加载文本
	public void addText(final String s) {
		// _bgimg is set only by initCustLoad, so it separates step-image mode from text mode.
		if (_bgimg != null) {
			if (_cfgs.get(s) == null) {
				return;
			}
			TreeNode cfg = _cfgs.get(s);
			_lock.lock();
			if (!_state.isEmpty()) {
				// The previous step is left showing its selected image before the new step becomes
				// active.
				updateImage(_state, true);
			}
			_state = s;
			_flag = false;
			_loop = cfg.getInt("loop");
			updateImage(_state, true);
			_lock.unlock();
		} else {
			if (_tiptext == null) {
				return;
			}
			_tips = Lang.get(s);
			Log.i("lzhtips", Lang.get(s));
			_act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						_tiptext.setText(_tips);
					} catch (Exception e) {
					}
				}
			});
		}
	}

	public void initDefault() {
	}

	public void initView() {
		String type = UtilsApp.gsAppCfg().get("widget.root.loading.indicator");
		if (!type.equals("0")) {
			Animation loadingAnimation = AnimationUtils.loadAnimation(_act, R.anim.loading_animation);
			_img.startAnimation(loadingAnimation);
		}
	}

	Activity _act;

	/**
	 * A second press between 150 and 2000 ms after the first clears the login state and finishes
	 * the activity, returning false. Any other press shows the exit toast, records its time and is
	 * consumed by returning true.
	 */
	DialogInterface.OnKeyListener dlbBack = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
			long currentTime2 = System.currentTimeMillis();
			Log.i("lzhOnKeyListener", "" + currentTime2);
			if (currentTime2 - currentTime < 2000
					&& (currentTime2 - currentTime > 150)) {
				UtilsField.setLogin(0);
				_act.finish();
			} else {
				ToastUtil.makeText(_act, Lang.get("lang.tooltip.exit"),
						Toast.LENGTH_SHORT, -1);
				currentTime = currentTime2;
				return true;
			}
			return false;
		}
	};

	/**
	 * Builds the dialog from R.layout.dialog_loading. An indicator type of "0" hides the loading
	 * content; otherwise the configured icon is loaded from assets. The dialog cannot be cancelled
	 * by the back key or by touching outside it, and its window is centred at full width.
	 */
	public Dialog createLoadingDialog() {
		LayoutInflater inflater = LayoutInflater.from(_act);
		_v = inflater.inflate(R.layout.dialog_loading, null);

		_root = (RelativeLayout) _v.findViewById(R.id.dialog_view);// 加载布局
		LinearLayout layout = (LinearLayout) _v
				.findViewById(R.id.dialog_loading_view);// 提示文本布局
		_tiptext = (TextView) _v.findViewById(R.id.tipTextView);// 提示文本
		_img = (ImageView) _v.findViewById(R.id.img);
		_tiptext.setVisibility(View.GONE);
		String img_init = "";
		String type = UtilsApp.gsAppCfg().get("widget.root.loading.indicator");
		if (!type.equals("0")) {
			img_init = UtilsApp.gsAppCfg().get("widget.root.loading.icon");
			if (!img_init.isEmpty()) {
				_img.setImageDrawable(AssetsUtil.getImageDrawableFromAssetsFile(
								ConfigActivity._mainActivity, img_init));
			}
		} else {
			LinearLayout content = (LinearLayout) _v
					.findViewById(R.id.dialog_loading);
			content.setVisibility(View.GONE);
		}

		UtilsApp.gsAppCfg().get("widget.root.loading.text");
		// With _tiptext null, text-mode addText calls return early.
		_tiptext = null;

		initTip();
		initView();
		// Must come after initTip, which resets _tini to 0.
		_tini = 1;

		// 创建自定义样式的Dialog
		Dialog loadingDialog = new Dialog(_act, R.style.MyDialogStyle);
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);

		loadingDialog.setContentView(_root, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));// 设置布局

		Window window = loadingDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		window.setWindowAnimations(R.style.PopWindowAnimStyle);
		loadingDialog.show();

		return loadingDialog;
	}

}
