/*
 * Shows the selected vehicle on a map screen, with a config-driven title bar, map toggle buttons
 * and nearby-search buttons. viewDidLoad picks a config node based on the hosting activity, then
 * calls findView, initTitleView and initView in that order. initTitleView builds the widget tree
 * (_vid) and finds the map container, which must exist before MapUtils.getMapView creates _map.
 * refreshData redraws the map, widgets and title from UtilsField.curdev() on the UI thread. Marker
 * and map clicks set the device's "track_info" flag to "1" or "0", and activity lifecycle calls
 * are passed on to _map.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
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

// 车辆在地图上的轨迹
public class TrackController extends ConfigController implements IMap.OnMapEvent {
    /**
     * Inflated root of fragment_map_track; findView attaches it to this controller.
     */
    protected View _baseView;
    /**
     * Map wrapper from MapUtils.getMapView; it stays null until viewDidLoad, so the click handlers
     * and refreshData depend on that call having run.
     */
    public IMap _map;

    protected MyRelativeLayout _layout;
    protected RelativeLayout _root;
    /**
     * Container from the "mapview" widget that the map is built in; it stays null if the widget
     * tree has no such creator.
     */
    public View _mapview;
    protected Context _context;

    protected boolean _setbg = false;
    /**
     * Main tab bar height, subtracted from the content height; it stays 0 unless the host is the
     * main activity.
     */
    protected int _tabheight = 0;
    /**
     * Map type from UtilsField.getMapType; it chooses the map implementation and controls whether
     * onCreate is forwarded.
     */
    protected String mtp;

    public TrackController(Context cx) {
        super(cx);
        _context = cx;
    }

    @Override
    public String getName() {
        // Uses the runtime class, so a subclass reports its own simple name rather than
        // "TrackController".
        return this.getClass().getSimpleName();
    }

    @Override
    protected void findView() {
        // Inflated with a null parent, so the layout params set below decide the size.
        _baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_map_track, null);

        _titleView = (TitleBarView) _baseView.findViewById(R.id.title_bar);

        _root = (RelativeLayout) _baseView.findViewById(R.id.root);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.width = ConfigActivity._width;
        // Inside the main activity the view gets the tab form height; any other host gets the full
        // app height.
        if (_activity == ConfigActivity._mainActivity) {
            lp.height = ConfigActivity.tabFormheight();
        } else {
            lp.height = ConfigActivity.appheight();
        }
        _layout = (MyRelativeLayout)_baseView.findViewById(R.id.frame);
        addView(_baseView, lp);
    }

    /**
     * Resizes the title bar and the map frame from _vcfg, reading "titlebar.height" in dp.
     */
    private void resizeView() {
        int con_width = ConfigActivity._width;
        int tabheight = (int)UtilsField.mainTabHeight(_activity);

        int con_height = ConfigActivity._app_height - tabheight;
        int top_height = (int) getResources().getDimension(R.dimen.fragment_title_head);
        int titlebar_height = top_height;

        // The tab and content heights are computed first, but nothing is resized when there is no
        // view config.
        if (_vcfg == null) {
            return;
        }

        // A negative height hides the title bar. A non-empty value is converted from dp to px, and
        // a result of 20px or less falls back to the default dimension: for example, 5dp at
        // density 3 gives 15px, so the default is used.
        if (_vcfg.getInt("titlebar.height") < 0) {
            top_height = 0;
        } else if (!_vcfg.get("titlebar.height").isEmpty()) {
            top_height = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.height"));
            if (top_height <= 20) {
                top_height = titlebar_height;
            }
        }

        RelativeLayout.LayoutParams btitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // In full-screen mode the title bar also covers the status bar area, so its height gains
        // ConfigActivity._sttop.
        if (ScreenUtil.showFullScreen()) {
            btitle.leftMargin = 0;
            btitle.topMargin = 0;
            btitle.width = ConfigActivity._width;
            btitle.height = top_height + ConfigActivity._sttop;
        } else {
            btitle.leftMargin = 0;
            btitle.topMargin = 0;
            btitle.width = ConfigActivity._width;
            btitle.height = top_height;
        }
        _titleView.setLayoutParams(btitle);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (ScreenUtil.showFullScreen()) {
            lp.leftMargin = 0;
            lp.topMargin = ConfigActivity._sttop;
            lp.width = ConfigActivity._width;
            lp.height = con_height - ConfigActivity._sttop;
        } else {
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.width = ConfigActivity._width;
            lp.height = con_height;
        }
        // Reuses the shared rect field; its bottom is the title bar's full height, including any
        // status bar part.
        rect.left = 0;
        rect.top = 0;
        rect.right = ConfigActivity._width;
        rect.bottom = btitle.height;
        _titleView.reinitView(rect);

        // The frame records the single-screen size in _iw and _ih before the layout width is
        // doubled below: a 1080px screen keeps _iw at 1080 while the params get 2160.
        _layout._ih = lp.height;
        _layout._iw = con_width;
        lp.width *= 2;
        _layout.setLayoutParams(lp);
    }

    /**
     * Toolbar buttons filled by initView only when the widget tree defines the matching creator;
     * any of them may stay null.
     */
    protected Button mPhone;
    protected Button mCar;
    protected Button mCarTrk;
    protected Button mSatellite;
    protected Button mTraffic;
    protected Button mHistory;
    protected Button mNavi;
    protected Button mNear;

    /**
     * Looks up toolbar buttons by creator name in _vid, so initTitleView must have built the
     * widget tree first.
     */
    public void initView() {
        IViewCreator phone = ViewHelper.getCreator(_vid, "btnphone");
        if (phone != null) {
            mPhone = (Button) phone.getView();
        }
        IViewCreator car = ViewHelper.getCreator(_vid, "btncar");
        if (car != null) {
            mCar = (Button) car.getView();
        }
        IViewCreator traker = ViewHelper.getCreator(_vid, "btntrack");
        if (traker != null) {
            mCarTrk = (Button) traker.getView();
        }
        IViewCreator satellite = ViewHelper.getCreator(_vid, "btnsatellite");
        if (satellite != null) {
            mSatellite = (Button) satellite.getView();
        }
        IViewCreator traffic = ViewHelper.getCreator(_vid, "btntraffic");
        if (traffic != null) {
            mTraffic = (Button) traffic.getView();
        }
        IViewCreator history = ViewHelper.getCreator(_vid, "btnhistory");
        if (history != null) {
            mHistory = (Button) history.getView();
        }
        IViewCreator navi = ViewHelper.getCreator(_vid, "btnnavi");
        if (navi != null) {
            mNavi = (Button) navi.getView();
        }

        // Each button gets normal and selected background images from the app config
        // "widget.map.config.icon.*" keys.
        if (mCar != null) {
            setButtonBg(mCar, UtilsApp.gsAppCfg().get("widget.map.config.icon.car.normal"), UtilsApp.gsAppCfg().get("widget.map.config.icon.car.selected"));
            mCar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    _map.onCar();
                }
            });
        }
        if (mPhone != null) {
            setButtonBg(mPhone, UtilsApp.gsAppCfg().get("widget.map.config.icon.phone.normal"), UtilsApp.gsAppCfg().get("widget.map.config.icon.phone.selected"));
            mPhone.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    _map.onPhone(true);
                }
            });
        }
        if (mCarTrk != null) {
            setButtonBg(mCarTrk, UtilsApp.gsAppCfg().get("widget.map.config.icon.track.normal"), UtilsApp.gsAppCfg().get("widget.map.config.icon.track.selected"));
            mCarTrk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Acts only when a device is selected: it turns on track mode, marks the
                    // device's info as shown, redraws, and asks the map to resolve the address at
                    // the device's last latitude and longitude.
                    TreeNode curlo = UtilsField.curdev();
                    if (curlo != null) {
                        _map.onTrack(true);
                        UtilsField.curdev().set("track_info", "1");
                        refreshData(0, null);
                        _map.getLocalAddress(curlo.get("tid"), curlo.get("lloc.lat"), curlo.get("lloc.lng"));
                    }
                }
            });
        }
        // Satellite and traffic are toggles kept in the View's selected state: the background is
        // swapped to match the new state before the flag flips, and the map gets the new value.
        if (mSatellite!=null) {
            mSatellite.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mSatellite.getContext(), UtilsApp.gsAppCfg().get("widget.map.config.icon.satellite.normal")));
            mSatellite.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {

                    boolean is = mSatellite.isSelected();
                    if (is) {
                        mSatellite.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mSatellite.getContext(), UtilsApp.gsAppCfg().get("widget.map.config.icon.satellite.normal")));
                    } else {
                        mSatellite.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mSatellite.getContext(), UtilsApp.gsAppCfg().get("widget.map.config.icon.satellite.selected")));
                    }
                    mSatellite.setSelected(!is);
                    _map.setSatellite(!is);
                }
            });
        }

        if (mTraffic!=null) {
            mTraffic.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mTraffic.getContext(), UtilsApp.gsAppCfg().get("widget.map.config.icon.traffic.normal")));
            mTraffic.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    boolean is = mTraffic.isSelected();
                    if (is) {
                        mTraffic.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mTraffic.getContext(), UtilsApp.gsAppCfg().get("widget.map.config.icon.traffic.normal")));
                    } else {
                        mTraffic.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mTraffic.getContext(), UtilsApp.gsAppCfg().get("widget.map.config.icon.traffic.selected")));
                    }
                    mTraffic.setSelected(!is);
                    _map.setTraffic(!is);
                }
            });
        }

        // The history button reuses the track icons and passes null to
        // SendAction.historyController.
        if (mHistory != null) {
            setButtonBg(mHistory, UtilsApp.gsAppCfg().get("widget.map.config.icon.track.normal"), UtilsApp.gsAppCfg().get("widget.map.config.icon.track.selected"));
            mHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SendAction.historyController(null);
                }
            });
        }

        if (mNavi != null) {
            setButtonBg(mNavi, UtilsApp.gsAppCfg().get("widget.map.config.icon.navi.normal"), UtilsApp.gsAppCfg().get("widget.map.config.icon.navi.selected"));
            mNavi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Navigation is handled by the static IMap.onNaviClick, not by this
                    // controller's map instance.
                    IMap.onNaviClick();
                }
            });
        }
    }

    /**
     * Shared scratch rectangle, overwritten by both initTitleView and resizeView.
     */
    Rect rect = new Rect();
    /**
     * Sizes the title bar and content frame, builds the config widget tree into _layout, and wires
     * the nearby-search buttons and the map container.
     */
    private void initTitleView() {
        int top_height = (int) getResources().getDimension(R.dimen.fragment_title_head);
        // "titlebar.layout.height" can only enlarge the title bar: with a default of 144px, a
        // value of 60dp at density 3 gives 180px and is used, while 30dp gives 90px and is
        // ignored.
        if (_vcfg.has("titlebar.layout.height")) {
            int temp = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
            if (temp>top_height) top_height = temp;
        }
        RelativeLayout.LayoutParams btitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (ScreenUtil.showFullScreen()) {
            btitle.leftMargin = 0;
            btitle.topMargin = 0;
            btitle.width = ConfigActivity._width;
            btitle.height = top_height + ConfigActivity._sttop;
        } else {
            btitle.leftMargin = 0;
            btitle.topMargin = 0;
            btitle.width = ConfigActivity._width;
            btitle.height = top_height;
        }
        _titleView.setLayoutParams(btitle);

        // The rect passed to the title view leaves out the status bar height, even when its layout
        // params include it.
        rect.set(0,0, ConfigActivity._width, top_height);
        _titleView.initView(rect);

        _titleView.setConfig(this, _vcfg);
        // Without a configured left action, the back button pops this controller; if popController
        // returns false, ControllerHelper.popControler(true) is used instead.
        if (!_vcfg.has("titlebar.left.action")) {
            _titleView.setBtnLeftOnclickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!popController())
                        ControllerHelper.popControler(true);
                }
            });
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // In full screen, "full" = "1" lets content start at the top, under the status bar;
        // otherwise content starts below _sttop and is that much shorter. Every case subtracts
        // _tabheight.
        if (ScreenUtil.showFullScreen()) {
            if (_vcfg.get("full").equals("1")) {
                lp.leftMargin = 0;
                lp.topMargin = 0;
                lp.width = ConfigActivity._width;
                lp.height = ConfigActivity._app_height - _tabheight;
            } else {
                lp.leftMargin = 0;
                lp.topMargin = ConfigActivity._sttop;
                lp.width = ConfigActivity._width;
                lp.height = ConfigActivity._app_height - ConfigActivity._sttop - _tabheight;
            }
        } else {
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.width = ConfigActivity._width;
            lp.height = ConfigActivity._app_height - _tabheight;
        }
        _layout._iw = lp.width;
        _layout._ih = lp.height;
        // Widgets always come from "widget.map.track", even when _vcfg is the "trackmain" node;
        // its width and height give the frame's design size.
        TreeNode node = UtilsApp.gsAppCfg().node("widget.map.track");
        _layout._vw = node.getInt("width");
        _layout._vh = node.getInt("height");
        _layout.setLayoutParams(lp);
        rect.set(0, 0, lp.width, lp.height);
        _vid = ViewHelper.create(node, _layout,rect);
        ViewHelper.setTrans(_vid, _trans);

        // Each nearby button (park, oil, repair, help) sets the runtime "shownear" flag to "0",
        // searches with a localized keyword, and redraws.
        IViewCreator car = ViewHelper.getCreator(_vid, "park");
        if (car != null) {
            mPark = (ImageButton) car.getView();
            if (mPark != null) {
                mPark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        _map.searchInCity("", Lang.get("lang.map.near.park"), 0, null);
                        UtilsApp.gsRuntime().set("shownear", "0");
                        refreshData(0, null);
                    }
                });
            }
        }
        car = ViewHelper.getCreator(_vid, "oil");
        if (car != null) {
            mOil = (ImageButton) car.getView();
            if (mOil != null) {
                mOil.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UtilsApp.gsRuntime().set("shownear", "0");
                        _map.searchInCity("", Lang.get("lang.map.near.oil"), 0, null);
                        refreshData(0, null);
                    }
                });
            }
        }
        car = ViewHelper.getCreator(_vid, "repair");
        if (car != null) {
            mRepair = (ImageButton) car.getView();
            if (mRepair != null) {
                mRepair.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UtilsApp.gsRuntime().set("shownear", "0");
                        _map.searchInCity("", Lang.get("lang.map.near.repair"), 0, null);
                        refreshData(0, null);
                    }
                });
            }
        }
        car = ViewHelper.getCreator(_vid, "help");
        if (car != null) {
            mHelp = (ImageButton) car.getView();
            if (mHelp != null) {
                mHelp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UtilsApp.gsRuntime().set("shownear", "0");
                        _map.searchInCity("", Lang.get("lang.map.near.help"), 0, null);
                        refreshData(0, null);
                    }
                });
            }
        }
        // The "showclear" widget is stored in mNear and removes the nearby results from the map.
        car = ViewHelper.getCreator(_vid, "showclear");
        if (car != null) {
            mNear = (Button) car.getView();
            if (mNear != null) {
                mNear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        _map.claerNearInfo();
                        refreshData(0, null);
                    }
                });
            }
        }
        // Must run before viewDidLoad creates the map, which is built inside this view.
        car = ViewHelper.getCreator(_vid, "mapview");
        if (car != null) {
            _mapview = car.getView();
        }
    }
    protected ImageButton mPark;
    protected ImageButton mOil;
    protected ImageButton mRepair;
    protected ImageButton mHelp;
    protected TextView mNearLab;

    /**
     * The tp and node arguments are not read; the device shown always comes from
     * UtilsField.curdev(). The method returns early when no device is selected or _title is null.
     */
    public void refreshData(int tp, TreeNode node) {
        if (UtilsField.curdev() == null) return;
        if (this._title == null) return;

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the current device again on the UI thread, because the selection may have
                // changed before the runnable runs.
                TreeNode node = UtilsField.curdev();
                if (node == null) return;
                if (_map != null) {
                    _map.updateLocation();
                }
                // Pushes the device's fields into the widgets, then into the title bar.
                ViewHelper.updateField(_vid, node);
                if (_titleView != null)
                    _titleView.refreshData(node);
            }
        });
    }

    /**
     * The config node depends on the host: the main activity uses "trackmain" and sets _tabheight,
     * while any other host uses "track".
     */
    @Override
    public void viewDidLoad() {
        if (_activity == ConfigActivity._mainActivity) {
            _vcfg = UtilsApp.gsAppCfg().node("widget.map.trackmain");
            _tabheight = (int)UtilsField.mainTabHeight(this.getContext());
        } else {
            _vcfg = UtilsApp.gsAppCfg().node("widget.map.track");
        }
        mtp = UtilsField.getMapType();
        UtilsField.runtime().set("user.mode", "0");
        // This order is required: findView creates _titleView and _layout, initTitleView builds
        // _vid and _mapview, and initView looks up buttons in _vid.
        findView();
        initTitleView();
        initView();

        // Creates the map inside _mapview, gives it the activity's saved state and the widget
        // tree, and registers this controller for marker and map clicks.
        _map = MapUtils.getMapView(mtp, _mapview);
        _map.onCreate(((ConfigActivity)_activity)._savedInstanceState);
        _map.setMode(1);
        _map._vid = _vid;
        _map.setMapEventListener(this);


        // The config key is spelled "serarch". The value "swap" takes the keyword from the swap
        // store's "map.search.key"; any other non-empty value is used as the keyword itself.
        if (!_cfg.get("serarch").isEmpty()) {
            if (_cfg.get("serarch").equals("swap")) {
                UtilsApp.gsSwap().get("map.search.mode");
                if (UtilsApp.gsSwap().get("map.search.mode").equals("nav")) {
                    _map.searchInCity("", UtilsApp.gsSwap().get("map.search.key"), 0, null);
                } else {
                    _map.searchInCity("", UtilsApp.gsSwap().get("map.search.key"), 0, null);
                }
            } else {
                _map.searchInCity("", _cfg.get("serarch"), 0, null);
            }
        }
        refreshData(0, null);
    }

    /**
     * Registers for device updates, centers on the car, and turns device querying on;
     * viewDidDisappear undoes the registration and the query.
     */
    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        UtilsField.regUpdate(this);
        if (_map != null) {
            _map.onCar();
        }
        this.setDevQuery(1);
        refreshData(0, null);
    }

    public void viewDidDisappear() {
        super.viewDidDisappear();
        UtilsField.unregUpdate(this);
        this.setDevQuery(0);
    }

    /**
     * Refreshes mtp and forwards onCreate to the map only when the type is not "gaode".
     */
    public void onCreate(Bundle savedInstanceState) {
        mtp = UtilsField.getMapType();
        if (_map != null && !mtp.equals("gaode"))
            _map.onCreate(savedInstanceState);
    }
    /**
     * These lifecycle calls do nothing until viewDidLoad has created _map.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (_map != null)
            _map.onSaveInstanceState(outState);
    }
    public void onResume()  {
        if (_map != null)
            _map.onResume();
    }
    public void onPause() {
        if (_map != null)
            _map.onPause();
    }

    public void onDestroy() {
        if (_map != null)
            _map.onDestroy();

    }

    /**
     * When the tapped marker is the current device, its info is marked shown and its address is
     * looked up. Another known device first clears the old device's flag, then becomes the
     * selection and gets the flag. A tid with no known device is ignored.
     */
    @Override
    public void OnMarkClick(TreeNode node) {
        String imei = node.get("tid");
        if (imei.equals(UtilsField.tid())) {
            TreeNode curlo = UtilsField.curdev();
            curlo.set("track_info", "1");
            _map.getLocalAddress(imei, curlo.get("lloc.lat"), curlo.get("lloc.lng"));
            refreshData(0, null);
        } else {
            if (UtilsField.getDevice(imei) != null) {
                if (UtilsField.curdev() != null) UtilsField.curdev().set("track_info", "0");
                UtilsField.updateSelDev(imei);
                TreeNode curlo = UtilsField.curdev();
                curlo.set("track_info", "1");
                _map.getLocalAddress(imei, curlo.get("lloc.lat"), curlo.get("lloc.lng"));
                refreshData(0, null);
            }
        }
    }

    /**
     * Tapping empty map hides the current device's info by setting "track_info" to "0" and
     * redrawing.
     */
    @Override
    public void OnMapClick(TreeNode node) {
        TreeNode curlo = UtilsField.curdev();
        if (curlo != null) {
            curlo.set("track_info", "0");
            refreshData(0, null);
        }
    }

    @Override
    public void OnGetAddress(TreeNode node) {
    }
}
