/*
 * Runs the gesture-pattern screen in one of two modes: check mode, which unlocks by matching a
 * drawn pattern against the stored one, or set mode, which records a new pattern after it is drawn
 * twice the same way. viewDidLoad picks the mode from the config, builds the layout through
 * findView and initTitleView, applies the mode's title setup and the background, then runs a
 * permission check two seconds later. The pattern listener then drives the flow through the shared
 * fields _mode, _step, _pwd and _retury. A successful check or set marks the user as logged in,
 * saves that, and opens the main screen.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LockPatternUtils;
import com.mivenex.View.LockPatternView;
import com.mivenex.View.TitleBarView;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.util.List;

public class UnLockController extends ConfigController {
	private View _baseView;
	private LockPatternView _lock;
	private TextView _ver;
	private Button _login;
	private ImageView _topimg;
	private LockPatternUtils _lutil = new LockPatternUtils();
	/**
	 * 1 means check mode and 0 means set mode; viewDidLoad assigns it before any pattern can be
	 * drawn.
	 */
	private int _mode;
	public static final String MODE = "mode";
	public static final String MODE_SET = "set";
	public static final String MODE_CHK = "chk";

	private String _pwd; // 临时保存的手势密码内容
	private String _npwd; // 临时
	/**
	 * In set mode, 0 waits for the first drawing and 1 waits for the confirming drawing; a
	 * mismatch sets it back to 0.
	 */
	private int _step = 0;
	/**
	 * Counts wrong patterns in check mode for this controller instance; at 5 the stored pattern is
	 * cleared and password login is shown.
	 */
	private int _retury = 0;

	private RelativeLayout _root;

	/**
	 * 密码登录，和图案登录两种类型的登录
	 */
	public UnLockController(Context context) {
		super(context);
		// Kept for the toasts shown from the pattern listener.
		_context = context;
	}

	private Context _context;

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	protected void findView() {
		// Inflated with no parent, so the layout is sized by the explicit params passed to addView
		// below.
		_baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_login_pattern, null);

		_titleView = (TitleBarView) _baseView.findViewById(R.id.title_bar);
		_lock = (LockPatternView) _baseView.findViewById(R.id.lpv_lock);
		_ver = (TextView) _baseView.findViewById(R.id.ver);
		_login = (Button) _baseView.findViewById(R.id.login);
		_topimg = (ImageView) _baseView.findViewById(R.id.plogin_top_img);
		_root = (RelativeLayout) _baseView.findViewById(R.id.lroot);

		_login.setText(Lang.get("lang.login.change"));
		_lock.setOnPatternListener(pattern);

		// top.width is a fraction of the screen width and top.rate is the height-to-width ratio;
		// the image is only shown when a path is configured.
		String image = _vcfg.get("top.image");
		float width = _vcfg.getFloat("top.width");
		float xy = _vcfg.getFloat("top.rate");
		if (!image.isEmpty()) {
			_topimg.setImageBitmap(AssetsUtil.getImageFromAssetsFile(getContext(), image));
			_topimg.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _topimg.getLayoutParams();
			params.width = (int) (ConfigActivity._width * width);
			params.height = (int) (params.width * xy);
			// Centres the image horizontally, e.g. screen 1080 and width 0.5 give 540 wide, rate
			// 0.4 gives 216 high, and the left margin is (1080 - 540) / 2 = 270.
			params.leftMargin = (ConfigActivity._width - params.width) / 2;
			_topimg.setLayoutParams(params);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = 0;
		params.topMargin = 0;
		params.width = ConfigActivity._width;
		params.height = ConfigActivity.appheight();
		addView(_baseView, params);

		_ver.setText("V" + Distribute.getAppVersion());
		// A clickable view consumes touch events, so taps on empty areas of this screen do not
		// fall through to views behind it.
		setClickable(true);
	}

	private void initTitleView() {
		// 读取标题栏 titlebar
		final Rect rect = new Rect();
		// The configured height in dip only replaces the resource height when it is larger, so the
		// bar is never made shorter than the resource value.
		int titlebarHeight = (int) this.getResources().getDimension(R.dimen.main_title_bar_height);
		if (_cfg.has("titlebar.layout.height")) {
			int iHeight = DensityUtil.dip2px(getContext(), _cfg.getInt("titlebar.layout.height"));
			if (iHeight > titlebarHeight)
				titlebarHeight = iHeight;
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// In full-screen mode the bar's layout is made taller by the status bar offset, while the
		// rect passed to initView keeps only the bar height.
		if (ScreenUtil.showFullScreen()) {
			params.leftMargin = 0;
			params.topMargin = 0;
			params.width = ConfigActivity._width;
			params.height = ConfigActivity._sttop + titlebarHeight;
		} else {
			params.leftMargin = 0;
			params.topMargin = 0;
			params.width = ConfigActivity._width;
			params.height = titlebarHeight;
		}
		_titleView.setLayoutParams(params);

		rect.left = 0;
		rect.top = 0;
		rect.right = ConfigActivity._width;
		rect.bottom = titlebarHeight;
		_titleView.initView(rect);
		_titleView.setCommonTitle(View.GONE, View.VISIBLE, View.GONE, View.GONE);
	}

	/**
	 * Check mode keeps the login button and wires it to switch to the password login screen.
	 */
	protected void loadCheckView() {
		_titleView.setCommonTitle(View.GONE, View.VISIBLE, View.GONE, View.GONE);
		_titleView.setTitleText(Lang.get("lang.pattern.title_pattern_check"));
		_login.setOnClickListener(login);
		_ver.setText("V" + Distribute.getAppVersion());
	}

	/**
	 * Set mode hides the login button and version label and shows the left title button, which
	 * pops this controller.
	 */
	protected void loadSetView() {
		_login.setVisibility(View.GONE);
		_ver.setVisibility(View.GONE);

		_titleView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
		_titleView.setTitleText(Lang.get("lang.pattern.title_pattern_set"));
		_titleView.setBtnLeftOnclickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ControllerHelper.popControler(true);
			}
		});
	}

	private View.OnClickListener login = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ControllerHelper.showLogin("LoginController");
		}
	};

	/**
	 * @Title: initView
	 * @Description:load config view
	 */
	public void initView() {
		_titleView.setConfig(this, _vcfg);

		// The background image in this controller's own config takes priority; otherwise the
		// app-wide widget.root.login background is used. Clearing the resource first removes the
		// layout's default background before the asset drawable is set.
		if (_vcfg.has("background")) {
			String strPath = _vcfg.get("background.image");
			if (!strPath.isEmpty()) {
				_root.setBackgroundResource(0);

				_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, strPath));

			}
		} else {
			if (UtilsApp.gsAppCfg().has("widget.root.login")) {
				String strPath = UtilsApp.gsAppCfg().node("widget.root.login").get("background.image");
				if (!strPath.isEmpty()) {
					_root.setBackgroundResource(0);

					_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, strPath));
				}
			}
		}
	}

	@Override
	public void viewDidLoad() {
		_mode = 1;
		// Any config that is missing or not in set mode is replaced by the drawlockcheck node, so
		// check mode always reads that node.
		if (_cfg != null) {
			if (!UtilsField.getMode(_cfg).equals(MODE_SET))
				_vcfg = _cfg = UtilsApp.gsAppCfg().node("widget.model.drawlockcheck");
		} else
			_vcfg = _cfg = UtilsApp.gsAppCfg().node("widget.model.drawlockcheck");

		// findView must run first: it reads _vcfg and assigns _titleView, which initTitleView and
		// the mode loaders use.
		findView();

		initTitleView();

		if (_cfg != null) {
			if (UtilsField.getMode(_cfg).equals(MODE_SET)) {
				loadSetView();
				_mode = 0;
			} else
				loadCheckView();
		} else
			loadCheckView();

		UtilsDialog.hideWaiting();
		initView();
		loadTitleLabel();

		// The handler already runs on the main looper; the permission check is delayed by 2000 ms
		// after the screen loads.
		_hp.postDelayed(new Runnable() {

			@Override
			public void run() {
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.checkPermission();
					}
				});
			}
		}, 2000);
	}

	Handler _hp = new Handler(Looper.getMainLooper());

	/**
	 * Empty hook with no behaviour here.
	 */
	void loadTitleLabel() {

	}

	/*
	 * 
	 * @Title: pattern
	 * 
	 * @Description:创建手势密码监听器
	 */
	LockPatternView.OnPatternListener pattern = new LockPatternView.OnPatternListener() {
		@Override
		public void onPatternStart() {

		}

		@Override
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			// checkPattern returns 0 on a match and 1 on a wrong pattern; any other code clears
			// the drawing and shows an error toast without counting a retry.
			if (_mode == 1) {// 登录
				// 检查手势密码是否合法
				int iRet = _lutil.checkPattern(pattern);
				if (iRet == 0) {// 认证通过
					_lock.clearPattern();

					UtilsField.setLogin(1);
					UtilsField.save();
					ConfigActivity.topActivity().showMain();
				} else if (iRet == 1) {
					_lock.setDisplayMode(LockPatternView.DisplayMode.Wrong);

					_retury++;
					// Example: the first wrong pattern makes _retury 1 and the toast shows 5 - 1 =
					// 4 remaining; the fifth wrong pattern clears the stored pattern and opens
					// password login.
					if (_retury >= 5) {
						UtilsField.setPattern("");// 删掉密码
						ControllerHelper.showLogin("LoginController");
					} else {
						String strTimes = Lang.get("lang.pattern.retry");
						strTimes = String.format(strTimes, 5 - _retury);
						ToastUtil.makeText(_context, strTimes, Toast.LENGTH_SHORT, -1);
					}
				} else {
					_lock.clearPattern();
					String strTimes = Lang.get("lang.pattern.error");
					ToastUtil.makeText(_context, strTimes, Toast.LENGTH_SHORT, -1);
				}
			} else { // 设置
				// The first drawing is only held in _pwd and nothing is saved until the second
				// drawing matches it.
				if (_step == 0) {
					_pwd = LockPatternUtils.patternToString(pattern);
					_titleView.setTitleText(Lang.get("lang.pattern.set_step3_title"));
					String strTimes = Lang.get("lang.pattern.title_pattern_times");
					ToastUtil.makeText(_context, strTimes, Toast.LENGTH_SHORT, -1);
					_lock.clearPattern();
					_step = 1;
				} else {
					_npwd = LockPatternUtils.patternToString(pattern);
					// compareTo returns 0 only for identical strings, so the two drawings must
					// encode to exactly the same pattern string.
					if (_pwd.compareTo(_npwd) == 0) {
						String strTimes = Lang.get("lang.pattern.title_register_success");
						ToastUtil.makeText(_context, strTimes, Toast.LENGTH_SHORT, -1);
						_lutil.saveLockPattern(_pwd);
						_lock.clearPattern();

						UtilsField.setLogin(1);
						UtilsField.save();
						ConfigActivity.topActivity().showMain();
					} else {
						_titleView.setTitleText(Lang.get("lang.pattern.title_pattern_notfit"));
						String str = Lang.get("lang.pattern.title_pattern_notfit");
						ToastUtil.makeText(_context, str, Toast.LENGTH_SHORT, -1);
						_lock.clearPattern();
						// On a mismatch the user starts again from the first drawing, and the next
						// drawing overwrites _pwd.
						_step = 0;
					}
				}
			}
		}

		@Override
		public void onPatternCleared() {

		}

		@Override
		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

		}
	};

	/**
	 * This lifecycle hook and viewDidUnload are left empty, so nothing runs when the screen
	 * appears or unloads.
	 */
	@Override
	public void viewDidAppear() {

	}

	@Override
	public void viewDidUnload() {

	}
}
