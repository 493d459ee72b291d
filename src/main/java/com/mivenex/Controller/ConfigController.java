/*
 * A RelativeLayout base screen that builds a title bar and a content area from a configuration
 * tree node and sizes them from ConfigActivity screen metrics. setConfig picks the node to use
 * (_vcfg), findView creates the two children, and loadView sizes them and has ViewHelper build the
 * widgets into _layout, keeping the returned id in _vid; onResizeView later recomputes only the
 * content size. viewDidAppear and viewDidDisappear start and stop a main-looper polling loop that
 * sends the device query chosen by _updst, and set or clear the shared "cur_trans" value.
 * Subclasses override the empty lifecycle hooks, and static helpers add a swipe-right back gesture
 * and pressed-state button images.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

/**
 * Sorting compares controllers by their _title strings.
 */
public class ConfigController extends RelativeLayout implements Comparable {
	protected Context _context;
	public ConfigActivity _activity;
	protected MyApplication _app;
	/**
	 * _skin is copied from the static _loadskin at construction, so setSkin affects only
	 * controllers built after it is called.
	 */
	protected String _skin = "";

	protected String _title = "";
	protected String _cfgPath = "";
	protected TreeNode _cfg = null;
	/**
	 * _vcfg is the node actually used for layout: either _cfg itself or the node named by _cfg's
	 * "widget" entry.
	 */
	protected TreeNode _vcfg = null;
	/**
	 * Holds the id returned by ViewHelper.create; stays -1 until loadView succeeds, and setTrans,
	 * sendTrigger and queryDevLight all use it.
	 */
	protected int _vid = -1;
	protected int _slot = -1;
	public int _loaded = 0;
	public String _trans = "";

	protected RelativeLayout _root;
	protected TitleBarView _titleView;
	protected MyRelativeLayout _layout;
	protected Rect _lrect = new Rect();

	protected RelativeLayout.LayoutParams playout;
	RelativeLayout touchLayout;
	float mPosX;
	float mCurPosX;
	float mPosY;
	float mCurPosY;
	GestureDetector mDetector;
	protected static final float FLIP_DISTANCE = 50;

	/**
	 * Selects the polled query: 1 device attributes, 2 joystick map, 3 scene lights; 0 means
	 * viewDidAppear starts no polling.
	 */
	public int _updst = 0;
	/**
	 * _hp2 and _hpr are non-null only while polling is scheduled; stopDevQuery nulls both so
	 * postCheck can schedule again.
	 */
	Handler _hp2 = null;
	Runnable _hpr = null;
	long ttm = 0L;
	protected int _ori_vid;

	protected static String _loadskin = "";

	public ConfigController(Context context) {
		super(context);
		_context = context;
		_skin = _loadskin;
	}

	public ConfigController(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		_skin = _loadskin;
	}

	public ConfigController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_context = context;
		_skin = _loadskin;
	}

	/**
	 * Must run before loadView, which uses _titleView and _layout; _layout is added first so the
	 * title bar, added later, draws above the content.
	 */
	protected void findView() {
		removeAllViews();
		_root = this;
		_titleView = new TitleBarView(getContext());
		_layout = new MyRelativeLayout(getContext());
		addView(_layout);
		addView(_titleView);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.leftMargin = 0;
		params.topMargin = 0;
		params.width = ConfigActivity._width;
		params.height = ConfigActivity._screen_height;
		setLayoutParams(params);
		setBackgroundColor(getResources().getColor(R.color.white));
	}

	/**
	 * Repeats loadView's content-area sizing without rebuilding widgets or touching the title bar;
	 * does nothing while _vcfg is null.
	 */
	protected void onResizeView(int hborder) {
		int width = ConfigActivity._width;
		int height = (int)getResources().getDimension(R.dimen.fragment_title_head);
		if(_vcfg == null)
			return;
		// A negative titlebar.height hides the bar, an empty value keeps the default dimension,
		// and a positive dp value is used only if it converts to more than 20 px.
		if(_vcfg.getInt("titlebar.height") < 0){//titlebar.height,负值不显示，正数显示高度(dp),不填为默认高度
			height = 0;
		}
		else if(!_vcfg.get("titlebar.height").isEmpty()){
			int h = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.height"));
			if(h > 20)
				height = h;
		}	
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.leftMargin = 0;
		params.topMargin = 0;
		params.width = ConfigActivity._width;
		params.height = ConfigActivity._screen_height;
		setLayoutParams(params);
		
		playout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Example for the default branch: appheight 1920, _sttop 60, title 120, hborder 0 gives
		// top 180 and height 1740; "full" lets content cover the title bar, "fullstate" also
		// covers the status bar.
		if(_vcfg.get("fullstate").equals("1"))//全屏 不减去状态栏
		{
			playout.leftMargin = 0;
			playout.width = ConfigActivity._width;
			playout.topMargin = 0;
			playout.height = ConfigActivity.appheight() - hborder;
		}		
		else if(_vcfg.get("full").equals("1"))
		{
			playout.leftMargin = 0;
			playout.width = ConfigActivity._width;
			playout.topMargin = ConfigActivity._sttop;
			playout.height = ConfigActivity.appheight() - ConfigActivity._sttop - hborder;
		}			
		else
		{
			playout.leftMargin = 0;
			playout.topMargin = ConfigActivity._sttop + height;
			playout.width = ConfigActivity._width;
			playout.height = ConfigActivity.appheight() - height - ConfigActivity._sttop - hborder;
		}

		_layout._ih = playout.height;
		_layout._iw = width;
		_layout._vw = _vcfg.getInt("width");
		_layout._vh = _vcfg.getInt("height");

		_layout.setLayoutParams(playout);
	}

	/**
	 * Returns -1 when no config has been set, otherwise 0 after the widgets are created.
	 */
	protected int loadView(int hborder) {
		int width = ConfigActivity._width;
		int height = (int) getResources().getDimension(R.dimen.fragment_title_head);
		Rect tr = new Rect();

		if(_vcfg == null)
			return -1;
		if(_vcfg.getInt("titlebar.height") < 0){//titlebar.height,负值不显示，正数显示高度(dp),不填为默认高度
			height = 0;
		}
		else if(!_vcfg.get("titlebar.height").isEmpty()){
			int h = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.height"));
			if(h > 20)
				height = h;
		}	
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.leftMargin = 0;
		params.topMargin = 0;
		params.width = ConfigActivity._width;
		params.height = ConfigActivity._screen_height;
		setLayoutParams(params);

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// In full-screen mode the title bar also spans the status bar, so its height grows by
		// _sttop while initView still gets a rectangle of only the bar height.
		if(ScreenUtil.showFullScreen()){
			params1.leftMargin = 0;
			params1.topMargin = 0;
			params1.width = ConfigActivity._width;
			params1.height = ConfigActivity._sttop + height;
		}
		else{
			params1.leftMargin = 0;
			params1.topMargin = 0;
			params1.width = ConfigActivity._width;
			params1.height = height;
		}
		_titleView.setLayoutParams(params1);
		
		playout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if(_vcfg.get("fullstate").equals("1"))//全屏 不减去状态栏
		{
			playout.leftMargin = 0;
			playout.width = ConfigActivity._width;
			playout.topMargin = 0;
			playout.height = ConfigActivity.appheight() - hborder;
		}		
		else if(_vcfg.get("full").equals("1"))
		{
			playout.leftMargin = 0;
			playout.width = ConfigActivity._width;
			playout.topMargin = ConfigActivity._sttop;
			playout.height = ConfigActivity.appheight() - ConfigActivity._sttop - hborder;
		}			
		else
		{
			playout.leftMargin = 0;
			playout.topMargin = ConfigActivity._sttop + height;
			playout.width = ConfigActivity._width;
			playout.height = ConfigActivity.appheight() - height - ConfigActivity._sttop - hborder;
		}

		tr.left = 0; 
		tr.top = 0; 
		tr.right = ConfigActivity._width; 
		tr.bottom = height;
		_titleView.initView(tr);
		_layout._ih = playout.height;
		_layout._iw = width;
		_layout._vw = _vcfg.getInt("width");
		_layout._vh = _vcfg.getInt("height");

		// _lrect starts as the available content area; the check below reads whatever height
		// ViewHelper.create leaves in it.
		_lrect.set(0, 0, _layout._iw, _layout._ih);
		_vid = ViewHelper.create(_vcfg, _layout, _lrect);
		
		_titleView.setConfig(this, _vcfg);

		ViewHelper.setTrans(_vid, _trans);
		// If the created content is taller than the area, the layout gets the content height plus
		// half the screen width; e.g. width 1080 and content 2000 gives 2540.
		if(_lrect.height() <= playout.height)
			_layout.setLayoutParams(playout);
		else
		{
			RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			p1.leftMargin = playout.leftMargin;
			p1.topMargin = playout.topMargin;
			p1.width = ConfigActivity._width;
			p1.height = _lrect.height() + p1.width/2;
			_layout.setLayoutParams(p1);
		}
		return 0;
	}

	/**
	 * Installs a default back handler only when the config defines no titlebar.left.action; the
	 * subclass's popController gets the first chance to handle it.
	 */
	protected void initFormTitleView() {
		// titlebar
		if(!_vcfg.has("titlebar.left.action")){
			_titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
				@Override
				public void onClick(View pView){
					if(!popController())
						ControllerHelper.popControler(true);
				}
			});
		}
	}

	/**
	 * The controller's own "background" node takes precedence over the app-wide
	 * "widget.root.<xid>" node, and within either an image is preferred over a color.
	 */
	protected void setBackground(String xid)
	{
		if(_vcfg.has("background")){
			String bg = _vcfg.get("background.image");
			if(bg != null && !bg.isEmpty()){
				_root.setBackgroundResource(0);
				_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bg));
			}
			else if(!_vcfg.get("background.color").isEmpty()){
				_root.setBackgroundColor(DensityUtil.getArgb(_vcfg.get("background.color")));
			}
		}
		else{
			String name = "widget.root." + xid;
			if(UtilsApp.gsAppCfg().has(name)){
				TreeNode n = UtilsApp.gsAppCfg().node(name);
				String bg = n.get("background.image");
				if(bg != null && !bg.isEmpty()){
					_root.setBackgroundResource(0);
					_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bg));
				}
				else if(!n.get("background.color").isEmpty()){
					_root.setBackgroundColor(DensityUtil.getArgb(n.get("background.color")));
				}
			}
		}
	}

	public View findViewByid(int resid) {
		return null;
	}

	public void init() {
	}

	public void viewDidLoad() {
	}

	public void viewDidUnload() {
	}

	/**
	 * Returning false means the controller did not handle the pop itself, so the title-bar button
	 * falls back to ControllerHelper.popControler.
	 */
	public boolean popController() {
		return false;
	}

	public boolean keyBackClicked() {
		return true;
	}

	public void onResize() {
	}

	/**
	 * 通知控件属性更新
	 * @param wId 控件id
	 * @param pCfg 控件配置
	 */
	public void refreshData(int wId, TreeNode pCfg) {
	}

	public void onCreate(Bundle sis) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}

	public void onNotify(TreeNode val, TreeNode note) {
	}
	
	/**
	 * Forwards to the widgets created under _vid, so it reaches them only after loadView has run.
	 */
	public void onTrigger(TreeNode var) {
		ViewHelper.sendTrigger(_vid, var);
	}

	public void setOriVid(int vid){
		_ori_vid = vid;
	}

	public static void setSkin(String skin){
		_loadskin = skin;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public void setTrans(String trans) {
		_trans = trans;
	}

	public String getTrans(){
		return _trans;
	}

	public void setConfig(String path) {
		_cfgPath = path;
		_cfg = UtilsApp.gsAppCfg().node(path);
		setConfig(_cfg);
	}

	public void setConfig(TreeNode cfg) {
		_cfg = cfg;
		// A non-empty "widget" entry names another node in the app config; _cfgPath is then
		// overwritten with that name.
		if(!_cfg.get("widget").isEmpty())
		{
			_cfgPath = _cfg.get("widget");
			_vcfg = UtilsApp.gsAppCfg().node(_cfgPath);
		}
		else
			_vcfg = _cfg;
	}

	public void onPause() {
		
	}
	
	public void onResume() {
		UtilsField.checkDefaultTid();
	}


	/**
	 * When a query mode is set, polling is started and one query is also sent at once, since the
	 * first scheduled run waits 5 seconds.
	 */
	public void viewDidAppear(){
		if(_updst != 0) {
			startDevQuery();
			devQruery();
		}
		UtilsField.checkDefaultTid();
		if (!_trans.isEmpty())
			UtilsApp.gsTrans().set("cur_trans", _trans);
	}

	public void viewDidDisappear(){
		stopDevQuery();
		if (!_trans.isEmpty())
			UtilsApp.gsTrans().set("cur_trans", "");
	}

	/**
	 * Sets the mode and queries once, but does not start the periodic loop; that starts on the
	 * next viewDidAppear.
	 */
	public void setDevQuery(int bottom) {
		_updst = bottom;
		devQruery();
	}

	/**
	 * The null check on _hp2 keeps repeated calls from scheduling a second loop; _activity must be
	 * set before the first run fires.
	 */
	public void postCheck() {
		if (_hp2 == null) {
			_hp2 = new Handler(Looper.getMainLooper());
			_hpr = new Runnable() {
				@Override
				public void run() {
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Each run schedules the next one 8 seconds ahead before querying, and
							// queries only while logged in and not in the background.
							_hp2.postDelayed(_hpr, 8000);
							// 检测登录情况
							if ((UtilsField.login() > 0)
									&& !UtilsField.background())
								devQruery();
						}
					});
				}
			};
			_hp2.postDelayed(_hpr, 5000);
		}
	}
	
	
	/**
	 * Does nothing without a user id; a mode other than 1 to 3 sends no query, but appSetSave is
	 * still sent when the app-save flag is "1".
	 */
	public synchronized void devQruery() {
		if (UtilsField.uid().isEmpty())
			return;

		if (_updst == 1) 
		{
			SendAction.queryDevSt();//查询设备属性
		} 
		else if (_updst == 2) 
		{
			SendAction.queryDevMap();//查询摇杆值
		}else if (_updst == 3) {
			SendAction.queryDevLight(_vid);//查询场景灯光状态
		}
		if(UtilsVar.appSave().equals("1"))
		{
			SendAction.appSetSave();
		}
	}

	
	public void startDevQuery() {
		synchronized (this) {
			postCheck();
		}
	}

	/**
	 * Removing the pending runnable stops the loop because each run is what schedules the next.
	 */
	public void stopDevQuery() {
		synchronized (this) {	
			if (_hp2 != null && _hpr != null) {
				_hp2.removeCallbacks(_hpr);
				_hp2 = null;
				_hpr = null;
			}
		}
	}
	
	@Override
	public int compareTo(Object object) {
		// Throws ClassCastException if compared with anything that is not a ConfigController.
		ConfigController temp = (ConfigController) object;
		return _title.compareTo(temp.getTitle());

	}

	/**
	 * 控件名称
	 */
	public String getName() {
		// Uses the runtime class, so each subclass reports its own simple name.
		String mLocalClassName = this.getClass().getSimpleName();
		return mLocalClassName;
	}
	
	/**
	 * Every action returns eaten, so passing true consumes all touches on the view, and passing
	 * false lets them through.
	 */
	public void setTouchBack(View view, final boolean eaten){
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
			
					mPosX = event.getX();// 记录下按下的坐标
					mPosY = event.getY();

					mCurPosX = mPosX;
					mCurPosY = mPosY;
					ttm = System.currentTimeMillis();
					return eaten;
				// mCurPosX starts at the down position and follows MOVE, so a tap with no move
				// compares against its own down position.
				case MotionEvent.ACTION_MOVE:
				
					mCurPosX = event.getX();
					mCurPosY = event.getY();
					return eaten;
				case MotionEvent.ACTION_UP:
					long now = System.currentTimeMillis();
					long delta = now - ttm;
					// Only a gesture under 200 ms from down to up counts; starting within 30 px of
					// the left edge needs a swipe longer than width/6 (1080 gives 180 px),
					// elsewhere longer than width/3.5 (about 308.6 px).
					if (delta < 200) {
						// 以按下的横坐标为基准滑动
						if(mCurPosX - mPosX > 0){ // 判断滑动的方向,向右滑动
							if(mPosX < 30)
							{
								float dd = ConfigActivity._width/6;
								if (Math.abs(mCurPosX - mPosX) > dd) // 获取滑动距离
								{
									ControllerHelper.popControler(true);
								}
							}
							else
							{
								double dd = ConfigActivity._width/3.5;
								if (Math.abs(mCurPosX - mPosX) > dd) // 获取滑动距离
								{
									ControllerHelper.popControler(true);
								}
							}
						}
					}
					return eaten;

				default:
					break;
				}
				return eaten;
			}
		});
	}
	
	/**
	 * The image is reloaded from assets on every touch event; returning false leaves click
	 * handling to the button.
	 */
	public static void setButtonBg(final Button btn, final String buffer, final String press) {
		btn.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(btn.getContext(), buffer));
		btn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Down, button press, hover enter and move show the pressed image; every other
				// action, including up and cancel, restores the normal one.
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS || event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_MOVE) {
					btn.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(btn.getContext(), press));
				} else {
					btn.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(btn.getContext(), buffer));
				}
				return false;
			}
		});
	}
}
