/*
 * Builds a map screen with a title bar and config-driven widgets, wires the map control buttons to
 * an IMap, and keeps the current device's fields and distance up to date. viewDidLoad calls
 * findView, initTitleView and initView in that order, then builds _map from the "mapview" widget;
 * initTitleView must come before initView because it creates _vid, which every widget lookup uses.
 * Android lifecycle calls are forwarded to _map once it exists. While the screen is shown it is
 * registered for updates that arrive through refreshData, and map address results come back
 * through OnGetAddress.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

public class TrackFlowController extends ConfigController implements IMap.OnMapEvent{
	protected	Context	_context;
	protected	MyRelativeLayout	_layout;
	protected	RelativeLayout	_root;
	public	IMap	_map;
	public	View	_mapview;
	protected	Button	mCar, mPhone;
	protected	Button	mTraffic, mSatellite, mCarTrk;
	protected	Button	mNavi, mHistory;
	protected	View	_baseView;	// 根view
	protected boolean	_setbg = false;

	/**
	 * Scratch rectangle reused by initTitleView and resizeView; its value after one call is
	 * overwritten by the next.
	 */
	Rect	rect = new Rect();
	/**
	 * Time in milliseconds of the last viewDidAppear that passed the throttle; starting at 0 lets
	 * the first call through.
	 */
	public long queryTime = 0;
	
	public TrackFlowController(Context context) {
		super(context);
		_context = context;
	}
	
	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}
	//	必要override
	//查找view
	@Override
	protected void findView() {
		int	width = ConfigActivity._width, height = ConfigActivity.appheight();
		LayoutInflater	inflater = ConfigActivity.topActivity().getLayoutInflater();
		// Inflated with no parent, so addView below supplies the size explicitly: full width and
		// app height at offset 0,0.
		_baseView = inflater.inflate(R.layout.fragment_map_track_flow, null);

		_titleView = (TitleBarView) _baseView.findViewById(R.id.title_bar);
		_root = (RelativeLayout) _baseView.findViewById(R.id.root);
		RelativeLayout.LayoutParams	lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = 0;
		lp.topMargin = 0;
		lp.width = width;
		lp.height = height;
		// Frame that initTitleView fills with the configured widgets.
		_layout = (MyRelativeLayout) _baseView.findViewById(R.id.frame);

		this.addView(_baseView, lp);
	}
	
	/**
	 * Needs _vid from initTitleView. A widget missing from the config leaves its field null, and
	 * that button gets no icon or handler. _map, used by the handlers, is assigned by viewDidLoad
	 * right after this returns.
	 */
	public void initView() {
		//	控制
		IViewCreator	_view;
		
		if ((_view=ViewHelper.getCreator(_vid, "btnphone")) != null) {
			mPhone = (Button) _view.getView();
		}
		if ((_view=ViewHelper.getCreator(_vid, "btncar")) != null) {
			mCar = (Button) _view.getView();
		}
		if ((_view=ViewHelper.getCreator(_vid, "btntrack")) != null) {
			mCarTrk = (Button) _view.getView();
		}
		if ((_view=ViewHelper.getCreator(_vid, "btnsatellite")) != null) {
			mSatellite = (Button) _view.getView();
		}
		if ((_view=ViewHelper.getCreator(_vid, "btntraffic")) != null) {
			mTraffic = (Button) _view.getView();
		}
		if ((_view=ViewHelper.getCreator(_vid, "btnhistory")) != null) {
			mHistory = (Button) _view.getView();
		}
		if ((_view=ViewHelper.getCreator(_vid, "btnnavi")) != null) {
			mNavi = (Button) _view.getView();
		}
		if ((_view=ViewHelper.getCreator(_vid, "mapview")) != null) {
			_mapview = (View) _view.getView();
		}
		
		if (mCar != null) {
			String s1 = UtilsApp.gsAppCfg().get("widget.map.config.icon.car.normal");
			String s2 = UtilsApp.gsAppCfg().get("widget.map.config.icon.car.selected");
			setButtonBg(mCar, s1, s2);
			mCar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_map.onCar();
				}
			});
		}
		if (mPhone != null) {
			String s1 = UtilsApp.gsAppCfg().get("widget.map.config.icon.phone.normal");
			String s2 = UtilsApp.gsAppCfg().get("widget.map.config.icon.phone.selected");
			setButtonBg(mPhone, s1, s2);
			mPhone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_map.onPhone(true);
				}
			});
		}
		if (mCarTrk != null) {
			String s1 = UtilsApp.gsAppCfg().get("widget.map.config.icon.track.normal");
			String s2 = UtilsApp.gsAppCfg().get("widget.map.config.icon.track.selected");
			setButtonBg(mCarTrk, s1, s2);
			mCarTrk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Acts only when a current device exists: marks it as tracked, refreshes, then
					// asks the map for the address at its last location. The result returns
					// through OnGetAddress.
					TreeNode	device = UtilsField.curdev();
					if (device != null) {
						_map.onTrack(true);
						UtilsField.curdev().set("track_info", "1");
						refreshData(0, null);
						_map.getLocalAddress(device.get("tid"), device.get("lloc.lat"), device.get("lloc.lng"));
					}
				}
			});
		}

		if (mSatellite != null) {
			Drawable	dr = AssetsUtil.getImageDrawableFromAssetsFile(mSatellite.getContext(), UtilsApp.gsAppCfg().get("widget.map.config.icon.satellite.normal"));
			mSatellite.setBackgroundDrawable(dr);
			mSatellite.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggle: the icon shown is the opposite of the old state. For example, not
					// selected gives the selected icon, setSelected(true) and setSatellite(true);
					// a second tap reverses all three.
					boolean bSelect = mSatellite.isSelected();
					if ( bSelect ) {
						Drawable	dr = AssetsUtil.getImageDrawableFromAssetsFile(mSatellite.getContext(), UtilsApp.gsAppCfg().get("widget.map.config.icon.satellite.normal"));
						mSatellite.setBackgroundDrawable(dr);
					}
					else {
						Drawable	dr = AssetsUtil.getImageDrawableFromAssetsFile(mSatellite.getContext(), UtilsApp.gsAppCfg().get("widget.map.config.icon.satellite.selected"));
						mSatellite.setBackgroundDrawable(dr);
					}
					mSatellite.setSelected(!bSelect);
					_map.setSatellite(!bSelect);
				}
			});
		}

		if (mTraffic != null) {
			Drawable	dr = AssetsUtil.getImageDrawableFromAssetsFile(mTraffic.getContext(), UtilsApp.gsAppCfg().get("widget.map.config.icon.traffic.normal"));
			mTraffic.setBackgroundDrawable(dr);
			mTraffic.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same toggle pattern as the satellite button, driving setTraffic.
					boolean bSelect = mTraffic.isSelected();
					if ( bSelect ) {
						Drawable	dr = AssetsUtil.getImageDrawableFromAssetsFile(mTraffic.getContext(), UtilsApp.gsAppCfg().get("widget.map.config.icon.traffic.normal"));
						mTraffic.setBackgroundDrawable(dr);
					}
					else {
						Drawable	dr = AssetsUtil.getImageDrawableFromAssetsFile(mTraffic.getContext(), UtilsApp.gsAppCfg().get("widget.map.config.icon.traffic.selected"));
						mTraffic.setBackgroundDrawable(dr);
					}
					mTraffic.setSelected(!bSelect);
					_map.setTraffic(!bSelect);
				}
			});
		}
		if (mHistory != null) {
			// The history button reuses the track icon keys and only opens the history controller.
			String s1 = UtilsApp.gsAppCfg().get("widget.map.config.icon.track.normal");
			String s2 = UtilsApp.gsAppCfg().get("widget.map.config.icon.track.selected");
			setButtonBg(mHistory, s1, s2);
			mHistory.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SendAction.historyController(null);
				}
			});
		}
	}
	
	private void initTitleView(){
		// The dimension resource sets a minimum, and the configured dp height can only raise it.
		// For example, a 96 px resource with 40 dp at density 2 gives 80 px, so 96 is kept.
		int	tbheight = (int) getResources().getDimension(R.dimen.fragment_title_head);
		if ( _vcfg.has("titlebar.layout.height") ) {
			int	height = DensityUtil.dip2px(this.getContext(), _vcfg.getInt("titlebar.layout.height"));
			if ( height > tbheight )
				tbheight = height;
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// In full screen the bar also covers the status bar, so its height adds _sttop; rect below
		// still uses tbheight alone.
		if ( ScreenUtil.showFullScreen() ) {
			params.leftMargin = 0;
			params.topMargin = 0;
			params.width = ConfigActivity._width;
			params.height = ConfigActivity._sttop + tbheight;
		}
		else {
			params.leftMargin = 0;
			params.topMargin = 0;
			params.width = ConfigActivity._width;
			params.height = tbheight;
		}
		this._titleView.setLayoutParams(params);
		rect.left = 0;
		rect.top = 0;
		rect.right = ConfigActivity._width;
		rect.bottom = tbheight;
		this._titleView.initView(rect);
		this._titleView.setConfig(this, _vcfg);
		this._titleView.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			  // Back first tries this controller's own pop; ControllerHelper is used only when
			  // popController returns false.
			  if (!popController()) {
				  ControllerHelper.popControler(true);
			  }
			}
		});
		
		// Content sits directly below the title bar and fills the rest of the app height.
		RelativeLayout.LayoutParams	lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = 0;
		lp.topMargin = tbheight;
		lp.width = ConfigActivity._width;
		lp.height = ConfigActivity._app_height - tbheight;
		
		// _iw/_ih are the real pixel size and _vw/_vh the configured design size, so the layout
		// can scale between them.
		this._layout._iw = lp.width;
		this._layout._ih = lp.height;
		this._layout._vw = _vcfg.getInt("width");
		this._layout._vh = _vcfg.getInt("height");
		rect.set(0, 0, lp.width, lp.height);
		// _vid is created here; initView, refreshData and the appear/disappear calls all depend on
		// it.
		_vid = ViewHelper.create(_vcfg, this._layout, rect);
		ViewHelper.setTrans(_vid, _trans);			/// 视图变换 
		rect.set(0, 0, _layout._iw, _layout._ih);
	}
	
	private void resizeView(){
		int	width = ConfigActivity._width;
		// Unlike initTitleView, the available height here also excludes the main tab bar.
		int	maintab_height = (int)UtilsField.mainTabHeight(_activity);
		int	height = ConfigActivity._app_height - maintab_height;		///< 布局高度
		int	tbheight = (int) getResources().getDimension(R.dimen.fragment_title_head), th;
		
		/// 标题栏
		if ( _vcfg == null ) 
			return;
		th = _vcfg.getInt("titlebar.height");
		// A negative titlebar.height hides the bar (height 0). A non-empty value replaces the
		// default only if it exceeds 20 px after conversion; for example, 10 dp at density 2 gives
		// exactly 20, so the default stays.
		if ( th < 0 )
			tbheight = 0;
		else if ( !_vcfg.get("titlebar.height").isEmpty() ) {
			int	height2 = DensityUtil.dip2px(this.getContext(), _vcfg.getInt("titlebar.height"));
			if ( height2 > 20 ) 
				tbheight = height2;
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		if ( ScreenUtil.showFullScreen() ) {
			params.leftMargin = 0;
			params.topMargin = 0;
			params.width = ConfigActivity._width;
			params.height = ConfigActivity._sttop + tbheight;
		}
		else {
			params.leftMargin = 0;
			params.topMargin = 0;
			params.width = ConfigActivity._width;
			params.height = tbheight;
		}
		this._titleView.setLayoutParams(params);

		/// view
		RelativeLayout.LayoutParams	lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		String	sfull = _vcfg.get("full");
		// With "full" set to "1" the content also covers the title bar area, though in full screen
		// it still starts below the status bar.
		if ( sfull.equals("1") ) {
			if ( ScreenUtil.showFullScreen() ) {
				lp.leftMargin = 0;
				lp.topMargin = ConfigActivity._sttop;
				lp.width = ConfigActivity._width;
				lp.height = height - ConfigActivity._sttop;
			}
			else {
				lp.leftMargin = 0;
				lp.topMargin = 0;
				lp.width = ConfigActivity._width;
				lp.height = height;
			}
		}
		else {
			if ( ScreenUtil.showFullScreen() ) {
				lp.leftMargin = 0;
				lp.topMargin = ConfigActivity._sttop + tbheight;
				lp.width = ConfigActivity._width;
				lp.height = height - tbheight - ConfigActivity._sttop;
			}
			else {
				lp.leftMargin = 0;
				lp.topMargin = tbheight;
				lp.width = ConfigActivity._width;
				lp.height = height - tbheight;
			}
		}
		rect.left = 0;
		rect.top = 0;
		rect.right = ConfigActivity._width;
		// Uses params.height, so in full screen the title rect includes the status bar strip.
		rect.bottom = params.height;
		this._titleView.reinitView(rect);
		this._layout._ih = lp.height;
		this._layout._iw = width;
		// _iw keeps the single screen width while the frame itself is laid out twice as wide.
		lp.width *= 2;
		this._layout.setLayoutParams(lp);
	}
	
	@Override
	public void refreshData(final int msgtype, final TreeNode param) {
		// Runs only when there is a current device and a title. The device is read again on the UI
		// thread because it may change or clear before the Runnable runs.
		if (UtilsField.curdev() != null && this._title != null) {
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TreeNode	dev = UtilsField.curdev();
					if ( dev == null )	return;

					if ( _map != null ) {
						_map.updateFlow();
					}
					ViewHelper.updateField(_vid, dev);
					// The distance from the device's last location to IMap._plat/_plng is divided
					// by 1000 and stored with two decimals; for example, 1500 becomes "1.50".
					// String.format uses the default locale, so the decimal separator can differ.
					dev.set("lloc.pcdis", String.format("%.2f", Double.valueOf(Double.valueOf(MapUtils.getDistance(dev.getDouble("lloc.lat"), 
							dev.getDouble("lloc.lng"), IMap._plat, IMap._plng)).doubleValue() / 1000)));
					if (_titleView != null) {
						_titleView.refreshData(dev);
					}
				}
			});
		}
	}
    
	@Override
	public void viewDidLoad() {
		findView();
		initTitleView();
		initView();
		// Must follow initView, which sets _mapview; the map listener is attached last so events
		// go to this controller.
		_map = MapUtils.getMapView(_activity._maptype, _mapview);
		_map.onCreate(((ConfigActivity) _activity)._savedInstanceState);
		_map.setMode(6);
		_map.setMapEventListener(this);
	}
	
    @Override
    public void viewDidAppear() {
        // Registration and the widgets' appear pair with viewDidDisappear and run every time;
        // calls within 3000 ms of the last accepted one skip only the onCar/setMode calls.
        UtilsField.regUpdate(this);
        if ( System.currentTimeMillis() - queryTime > 3000) {
            queryTime = System.currentTimeMillis();
            if ( _map != null ) {
                _map.onCar();
				// _loaded gates a one-time setMode(6) on the first accepted appear after loading.
				if ( _loaded == 0 ) {
					_loaded = 1;
					_map.setMode(6);
				}
            }
        }
        ViewHelper.viewDidAppear(_vid);
        super.viewDidAppear();
    }

    @Override
    public void viewDidDisappear() {
        // Unregistering stops refreshData calls from the update source while the screen is hidden.
        super.viewDidDisappear();
        UtilsField.unregUpdate(this);
        ViewHelper.viewDidDisappear(_vid);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	/// 地图渲染
		if ( _map != null )
			_map.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	/// 地图渲染
		if ( _map != null )
			_map.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
    	/// 地图渲染
		if ( _map != null )
			_map.onResume();
    }
    
    @Override
    public void onPause() {
    	/// 地图渲染
		if ( _map != null )
			_map.onPause();
    }

    @Override
    public void onDestroy() {
    	/// 地图渲染
		if ( _map != null )
			_map.onDestroy();
    }

	@Override
	public void OnMapClick(TreeNode param) {
		
	}

	@Override
	public void OnMarkClick(TreeNode param) {
		
	}

	@Override
	public void OnGetAddress(TreeNode param) {
		TreeNode dev = UtilsField.curdev();
		if ( dev != null ) {
			// The address is stored on the current device, then refreshData pushes it to the
			// widgets and title bar.
			dev.set("lloc.addr", param.get("addr"));
			refreshData(0, null);
		}
	}

}
