/*
 * Runs the app's main screen: the first window focus shows a loading view, and after a 2000 ms
 * delay it builds a config-driven page layout with a bottom tab bar and an optional sliding left
 * drawer. The flow goes ReInitMain, then preShow, then loadMain, then initMain, which calls
 * findView, init, initView and initTabView and ends in setTabItem. Pages, their controllers and
 * the tab entries are shared through the static _tabs, _ctls and _cursel and the _used/_unused
 * container pools, all addressed by the same page index. Tab taps and flings switch pages by
 * swapping visibility and sending viewDidAppear/viewDidDisappear. Lifecycle events are forwarded
 * to the map controller. The back key, navigation bar changes and activity results are handled
 * here too.
 */
package com.mivenex.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TabRelativeLayout;
import com.mivenex.ViewCreator.CreatorAbsImLstAmi;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.push.PushUtils;
import com.yarolegovich.slidingrootnav.SlidingRootNav;
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder;

import evan.wang.ClipImageActivity;
import evan.wang.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ConfigActivity {
	private static IViewCreator _callView;
	private static MyRelativeLayout _layout;
	public static Bundle _savedInstanceState;
	/**
	 * _tcfg and _lmcfg start as empty nodes and are later replaced by config subtrees: the tab bar
	 * node and the drawer view node.
	 */
	private static TreeNode _tcfg = new TreeNode();
	private static TreeNode _lmcfg = new TreeNode();
	private static TreeNode _rmcfg = new TreeNode();
	/**
	 * Tab entries keyed by kind: page tabs get 0, 1, 2…, tab buttons get -2, -3… and the
	 * press-style button gets -1, so a second button entry replaces the first.
	 */
	private static Map<Integer, TabItem> _tabs = new ArrayMap<>();
	/**
	 * Page controllers in the same order as their keys in _tabs and their pages in _used, so one
	 * index addresses all three.
	 */
	private static List<ConfigController> _ctls = new ArrayList<>();
	/**
	 * Index of the selected page tab, -1 when none; being static it survives a rebuild, and
	 * initTabView reselects it.
	 */
	private static int _cursel = -1;

	/**
	 * View id returned by ViewHelper.create for the drawer; its fields are refreshed only when it
	 * is positive.
	 */
	public int _lvid = 0;
	/**
	 * Set when the tab bar config has initvoice above 0; never cleared here.
	 */
	public boolean _voice = false;
	/**
	 * Bound to the main looper, so its delayed runnables run on the UI thread.
	 */
	Handler _hp = new Handler(Looper.getMainLooper());

	/**
	 * Pushes a status refresh to every page controller by calling refreshData(0, null) on each.
	 */
	@Override
	public void onUpdateStatus() {
		if (_ctls == null)
			return;
		for (ConfigController cfgCtl : _ctls){
			cfgCtl.refreshData(0, null);
		}
	}

	/**
	 * Sets the static and inherited activity references first, since later helpers reach the
	 * activity through them. It then locks portrait, draws under transparent system bars, watches
	 * the navigation bar setting and starts push. The UI itself is built later, on first window
	 * focus.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _context = this;
        MainActivity._mainActivity = this;
        _activity = this;
        _savedInstanceState = savedInstanceState;

		if (Build.VERSION.SDK_INT == 26)
		{
			if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		else {
			if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		// 状态栏和导航栏透明，布局延伸到其下方
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		// setStatusBarColor and setNavigationBarColor exist only from API 21, hence the guard.
		if (Build.VERSION.SDK_INT >= 21) {
			window.setStatusBarColor(Color.TRANSPARENT);
			window.setNavigationBarColor(Color.TRANSPARENT);
		}
		registerNavigationBarObserver();

		// Runs before any page is built, so the controller stack starts from this activity.
		ControllerHelper.resetStack(this);

		// On API 26 the private orientation field is also reset, and setRequestedOrientation below
		// drops requests on that level.
		if (Build.VERSION.SDK_INT == 26) {
			fixOrientation();
		}

		initPush();
	}

	/**
	 * Uses reflection to reach Activity's private mActivityInfo and set its screenOrientation to
	 * unspecified. It returns true on success, or false after printing the stack trace if the
	 * field is missing or inaccessible.
	 */
	private boolean fixOrientation(){
		try {
			Field field = Activity.class.getDeclaredField("mActivityInfo");
			field.setAccessible(true);
			ActivityInfo o = (ActivityInfo)field.get(this);
			o.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			field.setAccessible(false);
			return true;
		} catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * On API 26 every orientation request is dropped, including the portrait requests from
	 * onCreate and onResume; other levels pass it to the framework.
	 */
	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		if (Build.VERSION.SDK_INT == 26) {
			return;
		}
		super.setRequestedOrientation(requestedOrientation);
	}

	/**
	 * Non-null while a postCheck cycle is pending; postCheck and stopCheck are synchronized, so
	 * they agree on its value.
	 */
	Timer postTimer;

	/**
	 * A call while a timer exists does nothing, so overlapping calls cannot start two cycles.
	 */
	public synchronized void postCheck()
	{
		if(postTimer != null) return;
		
		postTimer = new Timer();
		// The task body runs once right away on the calling thread. Then the same body is
		// scheduled to run once more after 5000 ms on the timer's own thread. It runs once, not
		// repeatedly.
		postTimerTask.run();
		// A TimerTask instance can only be scheduled once, so each call wraps the body of
		// postTimerTask in a new task.
		postTimer.schedule(new TimerTask() { @Override public void run() { postTimerTask.run(); } }, 5000);
	}
	
	/**
	 * Cancels the pending second run and clears the timer so the next postCheck starts afresh;
	 * onPause calls this.
	 */
	public synchronized void stopCheck()
	{
		if(postTimer != null)
		{
			postTimer.cancel();
			postTimer = null;
		}
	}
	
	private Timer mTimer;
    private TimerTask mTimerTask;
    
    /**
     * Shared body for postCheck: builds the main screen if init has not yet run, then asks
     * CmdHelper to restart its check. It is never scheduled itself, only invoked through run().
     */
    TimerTask postTimerTask = new TimerTask()
	{
        @Override
    	public void run() 
	    {
        	if(!_inited){
        		loadMain();
        	}
        	CmdHelper.restartCheck();
        }
    }; 

    /**
     * Shows the loading screen and schedules loadMain 2000 ms later, so the loading view stays up
     * at least that long.
     */
    private void preShow()
    {
    	initLoading();
    	startTimer();
    }
    
    /**
     * Rebuilds the main screen at once, without the loading delay, after reinitializing Bluetooth,
     * then runs the login check.
     */
    @Override
    public void reshowMain(){
		BluetoothControl.init();
    	UtilsApp.checkWnd();
    	loadMain();
		//显示登录
		checkLogin(false);
    }
    
    /**
     * Used by onResume when UtilsApp.checkWnd() returns true, putting the loading screen back
     * before a fresh delayed loadMain.
     */
    private void reinitMain()
    {
    	preShow();
    }
    
    private ImageView _imgBottom;
    private ImageView _imgLoading;
    private ImageView _imgTop;
    
	/**
	 * Inflates the loading layout, keeps the view references used until loadMain replaces the
	 * layout, and sizes its images in square boxes as wide as the screen.
	 */
	private void initLoading()
    {
		UtilsApp.checkWnd();
    	setContentView(R.layout.fragment_loading);
		_layout = (MyRelativeLayout) findViewById(R.id.layout);
		_imgLoading = (ImageView) findViewById(R.id.imageView1);
		_imgBottom = (ImageView) findViewById(R.id.img2);
		_imgTop = (ImageView) findViewById(R.id.top);
		_root = (RelativeLayout) findViewById(R.id.root);

		// Loading widget config; its bottom, top and imglst entries decide the extra images placed
		// below.
		TreeNode img = UtilsApp.gsAppCfg().node("widget.loading");
		String imgName = img.get("background.image");
				
		imgName = Distribute.getDistribute() + "/loading.png";
		if(!imgName.isEmpty()){
			_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(this, imgName));
		}
		else{
			_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(this, Distribute.getLoadingFile()));
		}
		
		try {
			imgName = Distribute.distribute() + "/loading_icon.png";
			if(!imgName.isEmpty()) {
				WindowManager manager = this.getWindowManager();
				int width = manager.getDefaultDisplay().getWidth();
				int height = manager.getDefaultDisplay().getHeight();
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				lp.leftMargin = 0;
				// The icon is a square of the screen width centered vertically; on a 1080 x 1920
				// screen, topMargin = (1920 - 1080) / 2 = 420.
				lp.topMargin = (height - width) / 2;
				lp.width = width;
				lp.height = width;
				
				_imgLoading.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(this, imgName));
				_imgLoading.setLayoutParams(lp);
			}
			
			if (!img.get("bottom").isEmpty()) {
				imgName = img.get("bottom");
				if(!imgName.isEmpty()){
					WindowManager manager = this.getWindowManager();
					int width = manager.getDefaultDisplay().getWidth();
					int height = manager.getDefaultDisplay().getHeight();
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					lp.leftMargin = 0;
					// Places the square so its lower edge meets the screen bottom: 1920 - 1080 =
					// 840 on the same screen.
					lp.topMargin = height - width;
					lp.width = width;
					lp.height = width;
					_imgBottom.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(this, imgName));
					_imgBottom.setLayoutParams(lp);
				}
			}

			if (!img.get("top").isEmpty()) {
				imgName = img.get("top");
				// findViewById returns null if the layout lacks R.id.top, so the top image is
				// applied only when that view exists.
				if(_imgTop != null && imgName.isEmpty() == false) {
					WindowManager manager = this.getWindowManager();
					int width = manager.getDefaultDisplay().getWidth();
					int height = manager.getDefaultDisplay().getHeight();
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					lp.leftMargin = 0;
					lp.topMargin = 0;
					lp.width = width;
					lp.height = width;

					_imgTop.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(this, imgName));
					_imgTop.setLayoutParams(lp);
				}
			}

			// An image list covering the whole screen is created on the loading layout, marked
			// with rflag 1 and given its own config as field data.
			if(img.has("imglst"))
			{
				WindowManager manager = this.getWindowManager();
				int width = manager.getDefaultDisplay().getWidth();
				int height = manager.getDefaultDisplay().getHeight();
				IViewCreator imglist;
				imglist = new CreatorAbsImLstAmi();
				Rect rc = new Rect();
				rc.left = 0;
				rc.top = 0;
				rc.right = width;
				rc.bottom = height;
				imglist.create(0, MainActivity._layout, img.node("imglst"), rc, 0f);
				img.node("imglst").set("rflag", "1");
				imglist.viewDidAppear();
				imglist.updateField(img.node("imglst"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Fallback start: when a resize arrives while _width is still zero or negative, and more
		// than 2000 ms have passed since the activity object was created, the main screen is
		// built; _initmain keeps it to once.
		_layout.setCallback(new MyRelativeLayout.onResize() {
				@Override
				public void layoutResize()
				{
					if(_width <= 0){
						Log.i("lzhlayoutResize ", " width=" + _width
								+ "  height=" + _app_height);
						if(_initmain == false)
						{
							long time = System.currentTimeMillis();
							if(time - _stime > 2000){
								_initmain = true;
								loadMain();
							}
						}
					}
				}
			});
    }

	/**
	 * _initmain records that a delayed start already fired; _stime is the construction time used
	 * by the resize fallback.
	 */
	boolean _initmain = false;
    long _stime = System.currentTimeMillis();

	/**
	 * Its callback returns false, so posted runnables still run; it uses the looper of the thread
	 * that constructs the activity.
	 */
	Handler startTimer = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg)
		{
			return false;
		}
	});

	Runnable startRun = null;

    /**
     * startRun is cleared when it runs. A call while it is still pending posts nothing, and later
     * calls, such as those from reinitMain, post the 2000 ms delayed loadMain again.
     */
    private synchronized void startTimer() {
        if (startRun == null) {
			startRun = new Runnable(){
				@Override
				public void run() {
					startRun = null;
					_initmain = true;
					loadMain();
				}
			};

			startTimer.postDelayed(startRun, 2000);
        }
    }
    
    /**
     * Reloads only when both the current and the stored map type are non-empty and differ: stored
     * A with current B reloads, while an empty value on either side does nothing.
     */
    public void checkMapChange(){
    	String maptype = UtilsField.getMapType();
		if(maptype.isEmpty() == false && _maptype.isEmpty() == false
				&& maptype.equals(_maptype) == false){
			// 地图类型已经改变，重新创建
			loadMain();
		}
    }
    
    /**
     * Builds the main screen; reached from the delayed start, the resize fallback, postCheck,
     * reshowMain and checkMapChange. Setting _loaded makes onPause save and onResume re-check, and
     * sizes are recomputed before initMain uses them.
     */
    private void loadMain()
    {
    	_loaded = true;
		reinitSize(_activity);
    	
		initMain();

		//显示登录
		checkLogin(false);

		// With the UI up, a silent update check is sent and the app-level update check runs.
		SendAction.chkupdateslience();
		UtilsApp.checkupdate();
    }
    
    /**
     * Picks the content layout from the tab bar config, wires the views, builds the tabs and, if
     * configured, the left drawer.
     */
    private void initMain() {
		_tcfg = UtilsApp.gsAppCfg().node("widget.root.tabbar");

		// An explicit tabheight of 0 selects the layout without tabs; an empty tabheight falls
		// through to the layout checks.
		if (!_tcfg.get("tabheight").isEmpty() && _tcfg.getInt("tabheight") == 0)
		{
			setContentView(R.layout.fragment_main);
		} else if(_tcfg.get("layout").equals("page"))
			setContentView(R.layout.fragment_main_tab);
		else
		{
			// The map type is read before and written back after setContentView, so inflating the
			// map layout keeps the stored type; checkMapChange later compares against this
			// _maptype.
			_maptype = UtilsField.getMapType();
			setContentView(R.layout.fragment_main_gaoge);
			UtilsField.setMapType(_maptype);
    	}

		findView();
		init();
		initView();
		// _tab is null when the chosen layout has no tabbar view, and then no tabs are built.
		if(_tab != null)
		{
			initTab();
			initTabView(_tcfg);
		}

		TreeNode win = UtilsApp.gsAppCfg().node("application.window");
		// The drawer is built only when drawer_left exceeds 0.1; that value is the fraction of
		// screen width used as its drag distance.
		if(win.getFloat("drawer_left") > 0.1)
		{
			Rect rc = new Rect();
			_lmcfg = UtilsApp.gsAppCfg().node(win.get("drawer"));
			_menuLeft = new MyRelativeLayout(this);
			_menuLeft._iw = _width;
			_menuLeft._ih = _screen_height;
			_menuLeft._vw = _lmcfg.getInt("width");
			_menuLeft._vh = _lmcfg.getInt("height");
			_menuLeft.setClickable(true);

			// Black is set in both branches; with drawer_background configured, the asset image
			// then replaces it as the background.
			if(win.get("drawer_background").isEmpty())
			{
				_menuLeft.setBackgroundColor(getResources().getColor(R.color.black));
			}
			else
			{
				_menuLeft.setBackgroundColor(getResources().getColor(R.color.black));
				_menuLeft.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_menuLeft.getContext(), win.get("drawer_background")));
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			lp.leftMargin = 0;
			lp.topMargin = 0;
			lp.width = _width;
			lp.height = _screen_height;
			// The drawer view is laid out in the full screen box, the same size given to its
			// layout params.
			rc.set(0, 0, lp.width, lp.height);

			_lvid = ViewHelper.create(_lmcfg, _menuLeft, rc);
			// Resets the runtime page index to 0; setTabItem updates it on every switch.
			UtilsApp.gsRuntime().set("main.idx", "0");
			if(_lvid > 0)
			{
				TreeNode info = UtilsField.curdev();
				if(info != null)
					ViewHelper.updateField(_lvid, info);
			}

			// Tapping the decor view closes an open drawer with animation.
			getWindow().getDecorView().setClickable(false);
			getWindow().getDecorView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (sidingNav == null) return;

					if (!sidingNav.isMenuClosed())
						sidingNav.closeMenu(true);
				}
			});

			// Drag distance in dp is the screen width in dp times drawer_left: a 360 dp screen
			// with drawer_left 0.7 gives 252. Content cannot be clicked while the menu is open.
			sidingNav = new SlidingRootNavBuilder(this)
					.withMenuView(_menuLeft)
					.withContentClickableWhenMenuOpened(false)
					.withDragDistance((int)(DensityUtil.px2dip(this, _width) * win.getFloat("drawer_left")))
					.withRootViewScale(1)
					.withRootViewYTranslation(3)
					.inject();
		}
    }

	/**
	 * Closes without animation and only when open; does nothing before a drawer exists.
	 */
	@Override
	public void closeMenu() {

		if (sidingNav == null) return;

		if (sidingNav.isMenuOpened())
			sidingNav.closeMenu(false);
	}

	/**
	 * Opens with animation; does nothing when no drawer was built.
	 */
	@Override
	public void openMenu() {

		if (sidingNav == null) return;

		sidingNav.openMenu(true);
	}

	MyRelativeLayout _menuLeft;

	SlidingRootNav sidingNav;

	/**
	 * Locking stops the drawer from being dragged; does nothing without a drawer.
	 */
	@Override
	public void lockMenu(boolean lock) {

		if (sidingNav == null) return;
		sidingNav.setMenuLocked(lock);
	}

	@Override
	public void switchMenu() {

		if (sidingNav == null) return;

		if (sidingNav.isMenuClosed())
			sidingNav.openMenu(true);
		else
			sidingNav.closeMenu(true);
	}

    /**
     * Recomputes sizes for this activity; onResume calls it once the UI is built.
     */
    private void initSize(){
		reinitSize(this);
    }

	/**
	 * Looks up the views of whichever main layout was inflated; later code null-checks _tab and
	 * _lmap.
	 */
	private void findView()
    {
    	_root = (RelativeLayout) findViewById(R.id.root);
    	_main = (RelativeLayout) findViewById(R.id.main);
    	
    	_lmap = (TabRelativeLayout) findViewById(R.id.lmap);
    	_layout0 = (TabRelativeLayout) findViewById(R.id.layout0);
		_layout1 = (TabRelativeLayout) findViewById(R.id.layout1);
		_layout2 = (TabRelativeLayout) findViewById(R.id.layout2);
		_layout3 = (TabRelativeLayout) findViewById(R.id.layout3);
		_layout4 = (TabRelativeLayout) findViewById(R.id.layout4);
		_layout5 = (TabRelativeLayout) findViewById(R.id.layout5);
		
		_login = (RelativeLayout) findViewById(R.id.login);
		_pop = (RelativeLayout) findViewById(R.id.pop);

		_tips = (TextView) findViewById(R.id.tips);
    	_tabbg = (RelativeLayout) findViewById(R.id.tabbg);
    	_tab = (RelativeLayout) findViewById(R.id.tabbar);
    	_map = findViewById(R.id.map);

		_push = (RelativeLayout) findViewById(R.id.pushctl0);

		_root.setBackgroundColor(Color.BLACK);
    }

	public boolean	   _inited = false;
    /**
     * Empties the page pools, controllers and tab map, then refills _unused from layout5 down to
     * layout0, so the first non-map tab receives _layout5, the next _layout4, and so on.
     */
    private void init()
    {
        _used.clear();
        _unused.clear();
        _ctls.clear();
        _tabs.clear();
        
		_unused.add(_layout5);
        _unused.add(_layout4);
        _unused.add(_layout3);
        _unused.add(_layout2);
        _unused.add(_layout1);
        _unused.add(_layout0);
        
        // Hides the overlays and the first four page containers and clears their children, leaving
        // the main area and tab bar visible.
        _login.setVisibility(View.GONE);
        _pop.setVisibility(View.GONE);
        _layout3.setVisibility(View.GONE);
        _layout2.setVisibility(View.GONE);
        _layout1.setVisibility(View.GONE);
        _layout0.setVisibility(View.GONE);
        _main.setVisibility(View.VISIBLE);
        if(_tab != null)
        	_tab.setVisibility(View.VISIBLE);
        
        _layout3.removeAllViews();
        _layout2.removeAllViews();
        _layout1.removeAllViews();
        _layout0.removeAllViews();
        
        _login.removeAllViews();
        _pop.removeAllViews();
        
        // The tips bar is clickable and takes its background layer and text color from config when
        // present.
        _tips.setClickable(true);
        if(UtilsApp.gsAppCfg().has("widget.root.tips.layer"))
        {
        	_tips.setBackgroundDrawable(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.tips.layer")));
        }
        if(UtilsApp.gsAppCfg().has("widget.root.tips.color"))
        	_tips.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.tips.color")));
        _tips.setOnClickListener(tipsClick);

		// _inited stops postCheck from rebuilding the UI; no controller is pushed yet.
		_inited = true;
		_ctrlpush = null;
    }
    
    /**
     * dir 1 steps to the previous page and dir 2 to the next, returning at either end. For
     * example, with _cursel 2, dir 1 selects 1 and plays the left-side animations because the old
     * index is larger.
     */
    public void onFling(int dir)
    {
    	int idx = _cursel;
    	
    	if(dir == 1) // left
    	{
    		idx -= 1;
    		if(idx < 0)
    			return;
    	}
    	else if(dir == 2) // right
    	{
    		idx += 1;
    		if(idx >= _used.size())
    			return;
    	}
    	
    	// The old item's icon reverts to image.normal only when a selected image exists, and its
    	// background is cleared only when one was configured.
    	if(_cursel >= 0)
    	{
    		TabItem ti = _tabs.get(_cursel);
        	ti._txt.setTextColor(_clrNor);
        	if(ti._cfg.get("image.selected").isEmpty() != true)
        		ti._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity, ti._cfg.get("image.normal")));
		    if(ti._cfg.get("image.background").isEmpty() == false)
		    	ti._lay.setBackgroundResource(0);
    	}
    	
    	if(_cursel >= 0)
    	{
    		_used.get(_cursel).setVisibility(View.GONE);
    		_ctls.get(_cursel).viewDidDisappear();
    	}

    	_used.get(idx).setVisibility(View.VISIBLE);
    	_ctls.get(idx).viewDidAppear();
		// Moving to a lower index uses the left animations, otherwise the default ones; the old
		// page animates only if one was shown.
		if(_cursel > idx)
		{
	    	if(_cursel >= 0)
	    	{
	    		_used.get(_cursel).setAnimation(getLeftHideMainAnimation());
	    	}
			_used.get(idx).setAnimation(getLeftShowMainAnimation());
		}
		else
		{
	    	if(_cursel >= 0)
	    	{
	    		_used.get(_cursel).setAnimation(getHideMainAnimation());
			}
			_used.get(idx).setAnimation(getShowMainAnimation());
		}

    	_cursel = idx;

    	TabItem ti = _tabs.get(_cursel);
    	ti._txt.setTextColor(_clrSel);
    	if(ti._cfg.get("image.selected").isEmpty() != true)
    		ti._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity, ti._cfg.get("image.selected")));
	    if(ti._cfg.get("image.background").isEmpty() == false)
	    	ti._lay.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_activity, ti._cfg.get("image.background")));
    }
    
    /**
     * Click handler bound to one page slot, so initTabView can also trigger a selection by calling
     * onClick(null).
     */
    class TabClickListener implements View.OnClickListener
    {
    	int _idx;
    	
    	public TabClickListener(int i)
    	{
    		_idx = i;
    	}
    	
		@Override
		public void onClick(View arg0) 
		{
			setTabItem(_idx);
		}
    }
    
    /**
     * Closes the drawer, then does nothing if idx is already selected. Otherwise it hides the old
     * page, shows the new one, notifies both controllers, swaps the tab visuals, stores idx as
     * main.idx and refreshes the drawer view.
     */
    public void setTabItem(int idx)
    {
    	closeMenu();

    	if(_cursel == idx)
    		return;
    	
    	if(_cursel >= 0)
    	{
    		TabItem ti = _tabs.get(_cursel);
        	ti._txt.setTextColor(_clrNor);
        	if(ti._cfg.get("image.selected").isEmpty() != true)
        		ti._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity, ti._cfg.get("image.normal")));
		    if(ti._cfg.get("image.background").isEmpty() == false)
		    	ti._lay.setBackgroundResource(0);
    	}
    	
    	if(_cursel >= 0)
    	{
    		_used.get(_cursel).setVisibility(View.GONE);
    		_ctls.get(_cursel).viewDidDisappear();
    	}

    	_used.get(idx).setVisibility(View.VISIBLE);
    	_ctls.get(idx).viewDidAppear();

		// Unlike onFling, no animation is set for the first selection, when _cursel is -1.
		if(_cursel > idx)
		{
	    	if(_cursel >= 0)
	    	{
	    		_used.get(_cursel).setAnimation(getLeftHideMainAnimation());
				_used.get(idx).setAnimation(getLeftShowMainAnimation());
	    	}
		}
		else
		{
	    	if(_cursel >= 0)
	    	{
	    		_used.get(_cursel).setAnimation(getHideMainAnimation());
				_used.get(idx).setAnimation(getShowMainAnimation());
		    }
		}

    	_cursel = idx;

    	TabItem ti = _tabs.get(_cursel);
    	ti._txt.setTextColor(_clrSel);
    	if(ti._cfg.get("image.selected").isEmpty() != true)
    		ti._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity, ti._cfg.get("image.selected")));
	    if(ti._cfg.get("image.background").isEmpty() == false)
	    	ti._lay.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_activity, ti._cfg.get("image.background")));

		// Stored as a string in the runtime tree, e.g. "2" for the third page.
		UtilsApp.gsRuntime().set("main.idx", _cursel + "");
		if(_lvid > 0)
		{
			TreeNode info = UtilsField.curdev();
			if(info != null)
				ViewHelper.updateField(_lvid, info);
		}
    }
    
    /**
     * Builds tab bar entries and pages from the items node. idx is the display slot of every shown
     * entry, tidx numbers page tabs and their pages, and midx numbers tab buttons downward from
     * -2. Expects init to have emptied _used and _ctls, because pages are added with add and read
     * back with get(tidx).
     */
    public void initTabView(TreeNode cfg)
    {
    	_tcfg = cfg;
        TreeNode tabItems = _tcfg.node("items");
        Iterator<String> total = tabItems.enumerator(-14).iterator();
        int slider = _tcfg.getInt("slider");
        
        // Without a tab bar view the config is stored but nothing is built.
        if(_tab == null)
        	return;
        
        _ctrlpush = null;
        
        int idx = 0;
        int tidx = 0;
        int midx = -2;
        _tabs.clear();

		if(_tcfg.getInt("initvoice") > 0)
			_voice = true;

		_twidth = _width;
		_theight = (int)UtilsField.mainTabHeight(_activity);
		// Colors come from text.color_nor and text.color_sel when color_nor is set, otherwise from
		// the gray and red resources.
		if(!_tcfg.get("text.color_nor").isEmpty())
		{
			_clrNor = DensityUtil.getRgb(_tcfg.get("text.color_nor"));
			_clrSel = DensityUtil.getRgb(_tcfg.get("text.color_sel"));
		}
		else
		{
			_clrNor = getResources().getColor(R.color.gray);
			_clrSel = getResources().getColor(R.color.red);
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		lp.leftMargin = 0;
		lp.topMargin = 0;
		lp.width = _width;
		// Pages fill the screen height minus the tab bar: 1920 - 150 = 1770, for example.
		lp.height = _screen_height - _theight;

		// Runs before any page is added, so it resizes only what already exists.
		onResize();

        TabItem citem = null;
        while(total.hasNext())
        {
            String key = total.next();
            TreeNode item = tabItems.node(key);
            String type = item.get("type");
            citem = new TabItem();
            citem._idx = idx;
            citem._type = 0;
            
            if(type.equals("tabitem"))
            {
            	ConfigController ctl = ControllerHelper.createTabControler(item);

                // A tab whose controller cannot be created is skipped entirely: it takes no slot,
                // no key and no page.
                if (ctl == null)
                    continue;
                
                citem._cfg = item;
                citem._img = new ImageView(_activity);
                citem._lay = new RelativeLayout(_activity);
                citem._txt = new TextView(_activity);
                
            	TabClickListener click = new TabClickListener(tidx);
            	citem._lay.setClickable(true);
	            citem._lay.setOnClickListener(click);
	            citem._clk = click;
                
	            _tabs.put(tidx, citem);
	            
                ctl._activity = this;
                ctl.setConfig(item);
                _ctls.add(ctl);
                
                ctl.viewDidLoad();

					// Map-layout tabs, or those with TrackController or TrackGPSController, go
					// into _lmap and become _mapctrl, which also receives the activity lifecycle
					// calls; their container is not cleared first.
					if(_lmap != null && (item.get("layout").equals("map") || item.get("controller").equals("TrackController") || item.get("controller").equals("TrackGPSController")))
		        	{
						_used.add(_lmap);
						_maptype = UtilsField.getMapType();

						_mapctrl = ctl;
						_mapctrl.onCreate(_savedInstanceState);
						_mapctrl.onResume();
						_used.get(tidx).addView(ctl);
					}
					else
					{
						// Other pages take the next free container from _unused; with six
						// containers, at most six such tabs can be placed.
						_used.add(_unused.get(0));
						_unused.remove(0);

						_used.get(tidx).removeAllViews();
						_used.get(tidx).addView(ctl);
					}
				_used.get(tidx).setLayoutParams(lp);
		        if(slider == 1)
		        	_used.get(tidx).setActivite(this);

                tidx++;
            }
            else if(type.equals("tabbtn"))
            {
            	citem._cfg = item;
                citem._img = new ImageView(_activity);
                citem._lay = new RelativeLayout(_activity);
                citem._txt = new TextView(_activity);
                citem._type = 0;
                
            	// tbidx captures this button's key so the click looks up its own entry and runs
            	// its configured action.
            	final int tbidx = midx;
            	citem._lay.setOnClickListener(new View.OnClickListener() 
	            {
	                @Override
	                public void onClick(View v) 
	                {
	                	TabItem ti = _tabs.get(tbidx);
	                	if(ti != null)
	                		CmdHelper.viewAction(0, ti._cfg, null, "");
	                }
	            });
                
	            _tabs.put(midx, citem);
                midx -= 1;
            }
            else if(type.equals("button"))
            {
                citem._cfg = item;
                citem._img = new ImageView(_activity);
                citem._lay = new RelativeLayout(_activity);
                citem._txt = new TextView(_activity);
                citem._type = 1;
                
                // Press-style button looked up under key -1: pressing shows the selected image and
                // background, releasing restores them and runs the action, and cancelling only
                // restores them.
                citem._lay.setOnTouchListener(new View.OnTouchListener() 
	            {
	                @Override
	                public boolean onTouch(View v, MotionEvent event) 
	                {
	                	TabItem ti = _tabs.get(-1);
	                	
	                	if(ti == null)
	                		return false;

                		int action = event.getAction();
	                	switch(action) {
		                	case MotionEvent.ACTION_DOWN:
				            	if(ti._cfg.get("image.selected").isEmpty() != true)
				            		ti._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity, ti._cfg.get("image.selected")));
			                    if(ti._cfg.get("image.background").isEmpty() == false)
			                    	ti._lay.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_activity, ti._cfg.get("image.background")));
		                		// Returning true for ACTION_DOWN keeps the following UP and CANCEL
		                		// events coming to this listener.
		                		return true;
		                	case MotionEvent.ACTION_UP:
				            	if(ti._cfg.get("image.selected").isEmpty() != true)
				            		ti._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity, ti._cfg.get("image.normal")));
			                    if(ti._cfg.get("image.background").isEmpty() == false)
			                    	ti._lay.setBackgroundResource(0);
			                    
		                    	CmdHelper.viewAction(0, ti._cfg, null, "");
			                    break;
		                	case MotionEvent.ACTION_CANCEL:
				            	if(ti._cfg.get("image.selected").isEmpty() != true)
				            		ti._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity, ti._cfg.get("image.normal")));
			                    if(ti._cfg.get("image.background").isEmpty() == false)
			                    	ti._lay.setBackgroundResource(0);
			            		break;
	            			default:
	            				break;
	            		}
	            		return false;
	                }
	            });

	            _tabs.put(-1, citem);
            }
            else
            	continue;
            
            // Reached only by shown entries, so idx counts display slots across all three types.
            idx++;
            citem._txt.setGravity(Gravity.CENTER);
            citem._txt.setText(Lang.get(item.get("label")));
            citem._txt.setTextColor(_clrNor);
            
            // A style.font is applied only when FontUtil returns a typeface.
            String font = item.get("style.font");
		    if(!font.isEmpty())
		    {
		    	Typeface afont = FontUtil.getFont(_activity, font);
			    if(afont != null)
			    	citem._txt.setTypeface(afont);
		    }
            
            citem._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity, item.get("image.normal")));
            _tab.addView(citem._lay);
            citem._lay.addView(citem._img);
            citem._lay.addView(citem._txt);
        }
        
        // With backrate above 0.01 the background image goes on the separate _tabbg view,
        // otherwise on the tab bar itself.
        if(_tcfg.getFloat("backrate") > 0.01)
        {
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			param.leftMargin = 0;
			param.width = _width;
			param.height = (int)(_width * _tcfg.getFloat("backrate"));
			param.topMargin = _app_height - param.height;

			_tabbg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_activity, _tcfg.get("background")));
		}
        else
        {
        	_tab.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_activity, _tcfg.get("background")));
		}
		
        if(_tabs.isEmpty() == false)
        {
	        // An earlier selection within range is reselected after a rebuild; _cursel is set to
	        // -1 first so setTabItem does not return early on an equal index. Otherwise page 0 is
	        // selected.
	        if(_cursel != -1 && _cursel < _tabs.size())
	        {
	        	int tidx2 = _cursel;
	        	_cursel = -1;
	        	_tabs.get(tidx2)._clk.onClick(null);
	        }
	        else
	        {
	        	_cursel = -1;
	        	_tabs.get(0)._clk.onClick(null);
	        }
        }
        
		onTabAdjustLayout();
    }
 
    private int _clrNor;
    private int _clrSel;
    
    /**
     * Splits the tab bar width evenly among all entries by slot, and the last slot takes the
     * remainder: width 1080 with 7 entries gives 154 each, and the last starts at 924 and is 156
     * wide.
     */
    public void onTabAdjustLayout()
    {
    	Iterator<Integer> iu = _tabs.keySet().iterator();
    	int mcount = _tabs.size();

		int inw = mcount == 0 ? _twidth : (_twidth / mcount);
		int inh = _theight;

    	while(iu.hasNext()) 
		{
			TabItem ti = _tabs.get(iu.next());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			lp.leftMargin = inw * ti._idx;
			lp.topMargin = 0;
			lp.width = inw;
			lp.height = inh;
			
			if(ti._idx == mcount - 1)
				lp.width = _twidth - lp.leftMargin;

			ti._lay.setLayoutParams(lp);
			
			onTabAdjustItem(ti, lp);
		}
    }
    
    /**
     * Places icon and label inside one entry's box wlp, sized from the tab bar height _theight.
     */
    protected void onTabAdjustItem(TabItem item, RelativeLayout.LayoutParams wlp)
    {
		TreeNode cfg = item._cfg;
    	ImageView img = item._img;
    	TextView txt = item._txt;
    	RelativeLayout.LayoutParams lp;
    	// Press-style buttons get a centered square icon 0.9 of the bar height: with a 150 px bar
    	// the icon is 135 px at top 7, and in a 154 px slot left is 77 - 67.5, truncated to 9.
    	if(item._type == 1)
    	{
			lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			lp.leftMargin = (int) (wlp.width / 2 - wlp.height * 0.45);
			lp.topMargin = (int) (_theight * 0.05);
			lp.width = (int) (_theight * 0.9);
			lp.height = (int) (_theight * 0.9);

			img.setLayoutParams(lp);
    	}
    	else if(txt.getText().length() > 0)
    	{
			// This size is replaced by the px2dip size set at the end of the branch.
			txt.setTextSize(_theight * 0.105f);

			lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			// Labeled entries get an icon half the bar height, starting at a tenth of it, with the
			// label in the lower 0.45. With a 160 px bar the icon is 80 px at top 16, and the
			// label is 72 px tall at top 88 with text size px2dip(36).
			lp.leftMargin = (int) (wlp.width / 2 - wlp.height * 0.25);
			lp.topMargin = (int) (_theight * 0.1);
			lp.width = (int) (_theight * 0.5);
			lp.height = (int) (_theight * 0.5);
			
			LayoutParams lpb = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			lpb.leftMargin = 0;
			lpb.topMargin = (int) (_theight * 0.55);
			lpb.width = wlp.width;
			lpb.height = (int) (_theight * 0.45);

			img.setLayoutParams(lp);
			txt.setLayoutParams(lpb);
			txt.setGravity(Gravity.CENTER);
			txt.setTextSize(DensityUtil.px2dip(_activity, lpb.height * 0.5f));
			return;
		}
        else
        {
			lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			lp.topMargin = (int) (_theight * 0.1);
			lp.height = (int) (_theight * 0.8);
			// Icon-only entries fill 0.8 of the bar height, with width scaled by image.rate when
			// positive, else square, centered in the slot.
			if(cfg.getFloat("image.rate") > 0)
				lp.width = (int) (lp.height * cfg.getFloat("image.rate"));
			else
				lp.width = lp.height;
			lp.leftMargin = wlp.width / 2 - lp.width / 2;
			img.setLayoutParams(lp);
		}
    }

    /**
     * Default colors; initTabView then overwrites both, from config or the gray and red resources.
     */
    public void initTab()
    {
		_clrNor = getResources().getColor(R.color.white);
		_clrSel = getResources().getColor(R.color.red);
    }
    
	/**
	 * Hides the waiting dialog, pops the login page when it is showing, and selects the first
	 * page.
	 */
	@Override
	public void showMain() {
		UtilsDialog.hideWaiting();
		if(_login.getVisibility() == View.VISIBLE)
		{
			popController(true);
			_login.setVisibility(View.GONE);
		}

		setTabItem(0);
	}

	/**
	 * Fires when the navigation bar setting named by ScreenUtil.getDeviceInfo() changes. It reads
	 * the value from Settings.System below API 21 and from Settings.Global otherwise, defaulting
	 * to 0, then recomputes the navigation bar height and sizes and lays the screen out again.
	 */
	private ContentObserver mNavigationBarObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {

			String navigationBarSwitch = ScreenUtil.getDeviceInfo();

			int gsIsMin = 0;
			if (Build.VERSION.SDK_INT < 21)
				gsIsMin = Settings.System.getInt(getContentResolver(), navigationBarSwitch, 0);
			else
				gsIsMin = Settings.Global.getInt(getContentResolver(), navigationBarSwitch, 0);

			Log.e("aaa","onChange: " + gsIsMin);
			gsNavigationBarIsMin = gsIsMin;
			gsNavbar = ScreenUtil.getNavigationBarHeightIfRoom(MainActivity.this);
			reinitSize(MainActivity.this);
			onResize();
		}
	};

	int gsNavbar = 0;

	/**
	 * Uses the same table choice as the observer, also watching descendant URIs; registered in
	 * onCreate and unregistered in onDestroy.
	 */
	private void registerNavigationBarObserver() {

		String navigationBarSwitch = ScreenUtil.getDeviceInfo();
		if (Build.VERSION.SDK_INT < 21)
			getContentResolver().registerContentObserver(Settings.System.getUriFor(navigationBarSwitch), true, mNavigationBarObserver);
		else
			getContentResolver().registerContentObserver(Settings.Global.getUriFor(navigationBarSwitch), true, mNavigationBarObserver);
	}

    /**
     * Returns early until findView has run. It then gives the overlays, main area, pages and
     * controllers the full screen box and pins the tab bar to the bottom.
     */
    public void onResize()
    {
    	if(_ctls == null || _main == null)
    		return;

		RelativeLayout.LayoutParams olp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		lp.leftMargin = 0;
		lp.topMargin = 0;
		lp.width = _width;
		lp.height = _screen_height;

		_login.setLayoutParams(lp);
		_pop.setLayoutParams(lp);

		RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mlp.leftMargin = 0;
		mlp.topMargin = 0;
		mlp.width = _width;
		mlp.height = _screen_height;

		_main.setLayoutParams(mlp);

		if(_menuLeft != null)
			ViewHelper.onResize(_lvid);
		
    	for(RelativeLayout ml : _used)
    	{
    		ml.setLayoutParams(lp);
    	}
    	
    	for(ConfigController ctl : _ctls)
    	{
    		// The map controller gets its own params object with the same full-screen values, so
    		// it never shares an instance with the other pages.
    		if(_mapctrl == ctl)
    		{
				olp.leftMargin = 0;
				olp.topMargin = 0;
				olp.width = _width;
				olp.height = _screen_height;
				ctl.setLayoutParams(olp);
    			ctl.onResize();
    		}
    		else
    		{
    			ctl.setLayoutParams(lp);
    			ctl.onResize();
    		}
    	}

		RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		tlp.leftMargin = 0;
		tlp.width = _width;
		if(_tab != null)
		{
			tlp.height = (int) UtilsField.mainTabHeight(this);
			// topMargin is the app height minus the tab height: 1920 - 150 = 1770 puts the bar at
			// the bottom.
			tlp.topMargin = _app_height - tlp.height;

			_tab.setLayoutParams(tlp);
		}
    }

	/**
	 * The first focus gain starts loading and the main screen build; gsFirst keeps that to once
	 * per activity instance. The focus state is also published to MyApplication.gsActive.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		UtilsApp.checkWnd();

		MyApplication.gsActive = hasFocus;
		if(hasFocus == true && gsFirst == true)
		{
			ReInitMain();
			gsFirst = false;
		}
	}

	boolean	   gsFirst = true;
	boolean	   initpush = false;
	/**
	 * Requests write access, shows the loading screen with its delayed loadMain, and 700 ms later
	 * checks the TCP connection on the UI thread.
	 */
	protected void ReInitMain() {
		Utils.requestWrite();

		UtilsApp.checkWnd();
		preShow();
		_hp.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ConnTcpStatus.checkConn();
					}
				});
			}
		}, 700);
	}

	/**
	 * initpush limits this to one run per activity instance: third-party setup, an optional
	 * greeting sound from application.sys.hellow, then push registration.
	 */
	protected void initPush()
	{
		if(initpush)
			return;

		initpush = true;
		MyApplication.getInstance().loadThird();
		if(!UtilsApp.gsAppCfg().get("application.sys.hellow").isEmpty())
			MediaUtil.onMP(UtilsApp.gsAppCfg().get("application.sys.hellow"), this, 1);
		PushUtils.mainRegPush();
	}

	/**
	 * Requests a status list when a role id is set and starts device queries. Once the main screen
	 * has loaded, it restarts loading if the window check asks for it, then resizes and re-checks
	 * login.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("lzhMainActivity", "onResume" + _width + " : " + _app_height);
		UtilsDialog.hideWaiting();

		if (ScreenUtil.showFullScreen() && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if(!UtilsField.roleid().isEmpty()) {
			// The role id decides which of the two listing requests is sent.
			if (UtilsField.roleid().contains("R025"))
				SendAction.listtermst();
			else
				SendAction.listinstst();
		}

		setDevQuery(1);
		startDevQuery();
    	if(_loaded)
    	{
    		if(UtilsApp.checkWnd())
    			reinitMain();
    		// _inited and _root guard against resuming before the views exist; size is refreshed
    		// before the login check.
    		if(_inited && _root != null)
			{
				initSize();
			}
    		if(_inited && _root != null)
			{
				checkLogin(true);
    	    	_resume = true;
			}
    	}
		
    	if(_mapctrl != null)
    		_mapctrl.onResume();
	}

	/**
	 * Stops the postCheck cycle and saves field data only after a load. It also pauses the map,
	 * records when the screen was left and stops the device queries started in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		stopCheck();
    	if(_loaded)
    		UtilsField.save();
		if (_mapctrl != null)
			_mapctrl.onPause();
		_leaftime = System.currentTimeMillis();
		stopDevQuery();
	}
	
	/**
	 * Forwards to the map controller, then to the selected page when _cursel is within _ctls.
	 */
	@Override
	public void viewDidAppear()
	{
		if(_mapctrl != null)
			_mapctrl.viewDidAppear();
    	if(_ctls.size() > 0 && _cursel < _ctls.size() && _cursel >= 0)
    		_ctls.get(_cursel).viewDidAppear();
	}

	@Override
	public void viewDidDisappear()
	{
		if(_mapctrl != null)
			_mapctrl.viewDidDisappear();
	}
	
	/**
	 * Time of the last back press that did not exit; 0 until the first.
	 */
	private long currentTime;

	/**
	 * Back handling in priority order: close the drawer, remove a shown popup, pop a pushed
	 * controller, and only when none applies, exit on a second press. Other keys go to the
	 * framework.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				if (sidingNav != null && sidingNav.isMenuOpened()) {
					sidingNav.closeMenu(true);
					return true;
				} else if (_pop != null && _pop.getVisibility() == View.VISIBLE) {
					removeWidget();
					return true;
				} else {
					// When the pushed controller does not handle back itself (popController
					// returns false), the activity pops it.
					if (_ctrls.size() > 0 && _ctrlpush != null) {
						if (!_ctrlpush.popController())
							popController(true);
					} else {
						// 两秒内再按一次返回键退出
						long newTime = System.currentTimeMillis();
						// Exit needs a press between 20 and 2000 ms after the previous one: at
						// 1500 ms the login flag is cleared and saved and the process ends, while
						// at 2500 ms or under 20 ms the toast shows again and the timer restarts.
						if (newTime - currentTime < 2000 && newTime - currentTime > 20) {
							UtilsField.setLogin(0);
							UtilsField.save();
							System.exit(0);
						} else {
							ToastUtil.makeText(this, Lang.get("lang.tooltip.exit"), 0, -1);
							currentTime = newTime;
						}
					}
					return true;
				}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Unregisters the observer added in onCreate and destroys the map controller.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mNavigationBarObserver);
		
		if(_mapctrl != null)
			_mapctrl.onDestroy();
	}

	/**
	 * Routes results: 256 passes the picked URI, or null, to _fileCall; 200 clips the file at
	 * _avatarPath; 201 clips the returned URI; 202 is the clip result from gotoClipActivity, whose
	 * real path goes to SendAvatar. Results other than RESULT_OK are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("lzhonActivityResult", "@Override");
		switch (requestCode)
		{
			case 256:
				if(resultCode == Activity.RESULT_OK)
				{
					Uri uri = data.getData();
					if(uri != null)
					{
						if(_fileCall != null)
							_fileCall.onFileSelect(uri);
					}
					else if(_fileCall != null)
						_fileCall.onFileSelect(null);
				}
				break;
			case 200:
				if (resultCode == Activity.RESULT_OK) {
					gotoClipActivity(Uri.fromFile(_avatarPath));
				}
				break;
			case 201:
				if (resultCode == Activity.RESULT_OK) {
					gotoClipActivity(data.getData());
				}
				break;
			case 202:
				if (resultCode == Activity.RESULT_OK) {
						Uri uri = data.getData();
						if(uri == null)
							return;

						String fn = FileUtil.getRealFilePathFromUri(getApplicationContext(), uri);
						SendAvatar(fn);
				}
		}
	}

	/**
	 * Reads the whole file into a buffer of its length and Base64-encodes it into the swap tree
	 * under context. It then runs the file action and refreshes visible views. Any exception,
	 * including a missing file, is printed and nothing is sent.
	 */
	public void SendAvatar(String fn)
	{
		try
		{
			File file = new File(fn);
			FileInputStream fis = new FileInputStream(file);
			byte[] b = new byte[(int) file.length()];

			fis.read(b);
			fis.close();

			String data = Base64Encoder.encode(b);

			UtilsApp.gsSwap().set("context", data);

			CmdHelper.ctrlAction("actions.file.205201", -1, "");

			viewDidAppear();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Null URIs are ignored; the clipper starts with type 1 and reports back under request code
	 * 202.
	 */
	public void gotoClipActivity(Uri uri) {
		if (uri == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setClass(this, ClipImageActivity.class);
		intent.putExtra("type", 1);
		intent.setData(uri);
		startActivityForResult(intent, 202);
	}

	/**
	 * Passes the result to the superclass only on API 21 and above.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Thread whose run only writes two log lines.
	 */
	private class SyncThread extends Thread {
		SyncThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			Log.e("lzhMainActivity", "MainActivity onCreate");
			Log.e("lzhMainActivity", "MainActivity onResume");
		}
	}

	/**
	 * One tab bar entry: _cfg is its item node and _lay holds _img and _txt. _idx is its display
	 * slot, _type is 1 for press-style buttons and 0 otherwise, and _clk is set only for page
	 * tabs.
	 */
	class TabItem
	{
		TreeNode _cfg;
		ImageView _img;
		RelativeLayout _lay;
		TextView _txt;
		
		TabClickListener _clk;
		
		int _idx;
		int _type;
	}
}
