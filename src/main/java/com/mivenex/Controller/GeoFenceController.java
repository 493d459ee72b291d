/*
 * Drives a map screen for circular geofences: a title bar, a map with an overlay of configured
 * controls, and a list of saved fences that slides over the map. Fence state travels through the
 * app-wide swap store under geo.* keys. List taps, the new-fence button, the radius slider and the
 * numeric input dialog each write there, and then the map's onGeoFence is called. Rows arrive
 * through onNotify into _rows, are keyed in order by _list, and are drawn by the adapter.
 * viewDidLoad must run before the other callbacks, since it builds the views and creates _map from
 * the map view found during initView.
 */
package com.mivenex.Controller;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeoFenceController extends ConfigController {
	private RelativeLayout _root;
	private ListView _listview;
	/**
	 * Keys of _rows in display order. The adapter position indexes this list and then looks up the
	 * row node by key, so the two must be rebuilt together.
	 */
	private List<String> _list = new ArrayList<String>();	
	/**
	 * Row data keyed by id. It is replaced by the geofences trans node in viewDidLoad and refilled
	 * by onNotify and setData.
	 */
	protected TreeNode _rows = new TreeNode();	
	protected Button _save;
	protected Button _swlist;
	/**
	 * List config node. When it is non-null, viewDidAppear either redraws the current fence or
	 * runs its action.
	 */
	TreeNode _lcfg;
	public IMap _map;

	protected  MyRelativeLayout _maplayout;
	protected MyRelativeLayout _mapctrl;
	public View _mapview;

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	}
	
	View _phone;
	View _car;
	public GeoFenceController(Context context) {
		super(context);
		_context = context;
	}
	@Override
	public void viewDidLoad() {
		// Both config nodes and the trans key must be set before findView and initView, which read
		// _vcfg and _trans.
		_vcfg = UtilsApp.gsAppCfg().node("widget.map.geofence_set");
		_lcfg = UtilsApp.gsAppCfg().node("widget.map.geofence_list");
		_trans = "geofences";
		_rows =  UtilsApp.gsTrans().node(_trans);

		findView();
		initView();
		initTitleView();
		// The map is created only after initView, because _mapview is taken there from the mapview
		// creator. Mode 5 is applied again on every appear and after list or add actions.
		_map = MapUtils.getMapView(UtilsField.getMapType(), _mapview);
		_map.onCreate(((ConfigActivity)_activity)._savedInstanceState);
		_map.setMode(5);
	}
	@Override
	protected void  findView() {
		_root = this;
		Rect rcv = new Rect();
		_titleView = new TitleBarView(getContext());
		_listview = new ListView(getContext());
		_maplayout = new MyRelativeLayout(getContext());
		_mapctrl = new MyRelativeLayout(getContext());
		RelativeLayout.LayoutParams lpfl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);		
		lpfl.leftMargin = 0;
		lpfl.topMargin = 0;
		lpfl.width = ConfigActivity._width;
		lpfl.height = (ConfigActivity.appheight());
		setLayoutParams(lpfl);
		
		// Add order sets the z-order: the map at the bottom, then the control overlay, then the
		// title bar, with the list on top so it can cover the map.
		this.addView(_maplayout);
		this.addView(_mapctrl);
		this.addView(_titleView);
		this.addView(_listview);
	}


	SeekBar _slider;
	TextView _vdis;
	private MyListAdapter _adapter;
	private View mBaseView;
	private void initView() {
		Rect rcv = new Rect();
		// Title height is the larger of the dimension resource and the configured titlebar height
		// converted from dip. For example, 48px against 20dip at density 3 (60px) gives 60.
		int titlehs = (int) getResources().getDimension(R.dimen.fragment_title_head);
		// Without a context the title, list and overlay stay unconfigured, and the later listeners
		// are never attached.
		if (_context == null) {
			return;
		}
		if (_vcfg.has("titlebar.layout.height")) {
			int hs = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
			if (hs > titlehs) {
				titlehs = hs;
			}
		}
		//title
		RelativeLayout.LayoutParams lpfl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		// In full screen the title also covers the status bar, so its height grows by _sttop and
		// the list starts below both.
		if (ScreenUtil.showFullScreen()) {
			lpfl.leftMargin = 0;
			lpfl.topMargin = 0;
			lpfl.width = ConfigActivity._width;
			lpfl.height = (ConfigActivity._sttop + titlehs);
		}
		else {
			lpfl.leftMargin = 0;
			lpfl.topMargin = 0;
			lpfl.width = ConfigActivity._width;
			lpfl.height = (titlehs);
		}
		_titleView.setLayoutParams(lpfl);
		rcv.left = 0;
		rcv.top = 0;
		rcv.right = ConfigActivity._width;
		rcv.bottom = titlehs;
		_titleView.initView(rcv);
		_titleView.setConfig(this, _vcfg);
		
		//listview
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		if (ScreenUtil.showFullScreen()) {
			lp1.leftMargin = 0;
			lp1.topMargin = ConfigActivity._sttop + titlehs;
			lp1.width = ConfigActivity._width;
			lp1.height = (ConfigActivity._app_height - titlehs - ConfigActivity._sttop);
		}
		else {
			lp1.leftMargin = 0;
			lp1.topMargin = titlehs;
			lp1.width = ConfigActivity._width;
			lp1.height = (ConfigActivity._app_height - titlehs);
		}
		_listview.setLayoutParams(lp1);
		// List and control overlay share the same rectangle, so showing the list covers the map
		// controls.
		_mapctrl.setLayoutParams(lp1);

		_adapter = new MyListAdapter(_context);
		_listview.setAdapter(_adapter);
		_listview.setDividerHeight(0);	
		_listview.setBackgroundColor(getResources().getColor(R.color.white));
		_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemview, final int position, long id) {
				// Loads the tapped fence into the swap store for editing. The lat, lng and radius
				// read here were written into the row by getView from gis_path. Setting geo.add to
				// 0 makes submit use the save action.
				TreeNode trans = _rows.node(_list.get(position));
				UtilsApp.gsSwap().set("geo.circle.radius", trans.get("radius"));
				UtilsApp.gsSwap().set("geo.add", "0");
				UtilsApp.gsSwap().set("geo.circle.lat", trans.get("lat"));
				UtilsApp.gsSwap().set("geo.circle.lng", trans.get("lng"));
				UtilsApp.gsSwap().set("geo.geoname", trans.get("gis_name"));
				UtilsApp.gsSwap().set("geo.gis_id", trans.get("gis_uuid"));
				UtilsApp.gsSwap().set("geo.circle.reset", "1");
				String gtype = trans.get("gis_type");
				// A two-character gis_type is split into the two geo.3015xx keys. For example,
				// "21" gives 301503=2 and 301502=1, and onSaveGeo joins them back in that order.
				// Any other length falls back to 1 and 1.
				if (gtype.length() == 2) {
					UtilsApp.gsSwap().set("geo.301503", gtype.substring(0, 1));
					UtilsApp.gsSwap().set("geo.301502", gtype.substring(1));
				}
				else {
					UtilsApp.gsSwap().set("geo.301502", "1");
					UtilsApp.gsSwap().set("geo.301503","1");
				}
				// Slider units are 100 m, so radius 2000 sets progress 20. If the progress
				// changes, the listener fires with fromUser false: it keeps the stored radius but
				// still marks a reset and calls onGeoFence(1).
				_slider.setProgress(trans.getInt("radius") / 100);
				// Float division gives kilometres, e.g. 2000 shows 2.0 followed by the unit text.
				_vdis.setText(UtilsApp.gsSwap().getFloat("geo.circle.radius") / 1000 + Lang.get("lang.unit.km"));
				ViewHelper.updateField(_vid, UtilsApp.gsSwap());
				_listview.setVisibility(View.GONE);
				_listview.setAnimation(ConfigActivity.getHideAnimation());
				_map.setMode(5);
				ViewHelper.updateField(_vid, trans);
			}
		});
		
		_mapctrl._iw = lp1.width;
		_mapctrl._ih = lp1.height;
		_mapctrl._vw = _vcfg.getInt("width");
		_mapctrl._vh = _vcfg.getInt("height");
		rcv.set(0, 0, lp1.width, lp1.height);
		// _vid identifies the control overlay built from _vcfg. Each creator looked up below by
		// name is optional and is wired only if present.
		_vid =  ViewHelper.create(_vcfg, _mapctrl, rcv);
		ViewHelper.setTrans(_vid, _trans);
		IViewCreator cc = ViewHelper.getCreator(_vid, "onphone");
		if (cc != null) {
			_phone = cc.getView();
			if (_phone != null) {
				_phone.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (_map !=null)
							_map.onPhone(true);
					}
				});
			}
		}
		
		cc = ViewHelper.getCreator(_vid, "oncar");
		if (cc != null) {
			_car = cc.getView();
			if (_car!= null) {
				_car.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (_map!=null)
							_map.onCar();
					}
				});
			}
		}

		cc = ViewHelper.getCreator(_vid, "submit");
		if(cc != null){
			_save = (Button) cc.getView();
			if (_save != null) {
				_save.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// geo.path and geo.type must be built before the action runs. geo.add
						// equal to 1, set by the new-fence button, selects the add action; any
						// other value selects save.
						onSaveGeo();
						if (UtilsApp.gsSwap().get("geo.add").equals("1"))
							CmdHelper.viewAction(_vid, _vcfg.node("add"), null, _trans);
						else
							CmdHelper.viewAction(_vid, _vcfg.node("save"), null, _trans);
					}
				});
			}
		}	
		
		cc = ViewHelper.getCreator(_vid, "swlist");
		if(cc != null){
			_swlist = (Button) cc.getView();
			_swlist.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_listview.getVisibility() == View.GONE) {
						_listview.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		
		cc = ViewHelper.getCreator(_vid, "slider");
		if(cc != null){
			_slider = (SeekBar)cc.getView();
			// 500 steps of 100 m allow radii up to 50000 m, shown as 50.0 km.
			_slider.setMax(500);
			_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {
					// Only user drags change the radius, e.g. progress 35 stores 3500.
					// Programmatic setProgress calls only mark the circle for reset and refresh
					// the label and map.
					if (fromUser)
						UtilsApp.gsSwap().set("geo.circle.radius", "" + progress * 100);
					UtilsApp.gsSwap().set("geo.circle.reset", "1");
					_vdis.setText(UtilsApp.gsSwap().getFloat("geo.circle.radius") / 1000 + Lang.get("lang.unit.km"));
					_map.onGeoFence(1);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		}

		
		cc = ViewHelper.getCreator(_vid, "meter");
		if(cc != null){
			_vdis = (TextView)cc.getView();
			_vdis.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the distance label opens the numeric dialog; its texts come from
					// Lang keys under this prefix.
					createLoadingDialog("lang.input.map.101321_radius");
				}
			});
		}
		cc = ViewHelper.getCreator(_vid, "mapview");
		if(cc != null){
			_mapview = cc.getView();
		}

	}
	
	protected void initTitleView() {
		_titleView.setCommonTitle(0, 0, View.GONE, 0);
		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the list hidden this button brings the list back. With the list shown it
				// pops this controller.
				if (_listview.getVisibility() == View.GONE) {
					String resim = UtilsApp.gsAppCfg().get("widget.map.config.geofence.titlebar.icon.add");
					String altim = UtilsApp.gsAppCfg().get("widget.map.config.geofence.titlebar.icon.add_sel");
					_listview.setVisibility(View.VISIBLE);
					_listview.setAnimation(ConfigActivity.getShowAnimation());
				}
				else {
					ControllerHelper.popControler(true);
				}
			}
		});
		String resim = UtilsApp.gsAppCfg().get("widget.map.config.geofence.titlebar.icon.add");
		String altim = UtilsApp.gsAppCfg().get("widget.map.config.geofence.titlebar.icon.add_sel");
		_titleView.setRightImage(resim, altim);

		_titleView.setBtnRightOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts a new fence with defaults: a 5000 m radius (slider 50), a fresh UUID as
				// gis_id, an empty name, lat and lng 0, and geo.add 1 so submit sends the add
				// action.
				UtilsApp.gsSwap().set("geo.circle.radius", "5000");
				UtilsApp.gsSwap().set("geo.301502", "1");
				UtilsApp.gsSwap().set("geo.301503", "1");
				UtilsApp.gsSwap().set("geo.add", "1");
				UtilsApp.gsSwap().set("geo.geoname", "");
				UtilsApp.gsSwap().set("geo.gis_id", UtilsUUID.getUUID());
				UtilsApp.gsSwap().set("geo.circle.lat", "0");
				UtilsApp.gsSwap().set("geo.circle.lng", "0");
				UtilsApp.gsSwap().set("geo.circle.reset", "1");
				_vdis.setText(UtilsApp.gsSwap().getFloat("geo.circle.radius") / 1000 + Lang.get("lang.unit.km"));
				_slider.setProgress(50);
				if (_listview.getVisibility() == View.VISIBLE) {
					_listview.setVisibility(View.GONE);
					_listview.setAnimation(ConfigActivity.getHideAnimation());
				}
				_mapctrl.setVisibility(View.VISIBLE);
				_map.setMode(5);
				ViewHelper.updateField(_vid, UtilsApp.gsSwap());
				// onCar runs before onGeoFence(0), so the map handles the car call first and then
				// receives the fence call.
				_map.onCar();
				_map.onGeoFence(0);
			}
		});
	}

    Dialog loadingDialog;
	EditText edit;
	/**
	 * Builds and shows a modal numeric input dialog. c is a Lang key prefix to which .ok, .cancel,
	 * .unit, .title and .label are appended. The dialog and EditText are kept in fields so the key
	 * listener and the OK handler can reach them, and each call creates a new dialog.
	 */
	public Dialog createLoadingDialog(String c) {
    	LayoutInflater inflater = LayoutInflater.from(ConfigActivity.topActivity());
    	View v = inflater.inflate(R.layout.dialog_input, null);
    	RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.dialog_view);
        Button ok = (Button)v.findViewById(R.id.ok);
        Button pt = (Button)v.findViewById(R.id.cancel);
        TextView dlabel = (TextView)v.findViewById(R.id.label);
        TextView unit = (TextView)v.findViewById(R.id.unit);
        TextView title = (TextView)v.findViewById(R.id.title);
        edit = (EditText)v.findViewById(R.id.editText);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        ok.setText(Lang.get(c + ".ok"));
        pt.setText(Lang.get(c + ".cancel"));
        unit.setText(Lang.get(c + ".unit"));
        title.setText(Lang.get(c + ".title"));
        dlabel.setText(Lang.get(c + ".label"));

    	final String str = c;
        loadingDialog = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
        // Neither back nor an outside touch cancels it; dlbBack dismisses it on key events
        // instead.
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));
        Window window = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = RelativeLayout.LayoutParams.FILL_PARENT;
        lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.PopWindowAnimStyle);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.dismiss();
                // Input is in kilometres: 3 stores 3000 m. Empty input does nothing, and a value
                // that parseInt rejects is swallowed, leaving the radius unchanged.
                String ev = edit.getText().toString();
                if (!ev.isEmpty()) {
                    ev = Lang.get(str + ".field");
                    String nstr = edit.getText().toString();
                    if (!nstr.isEmpty()) {
                        try {
                            int nv = Integer.parseInt(nstr);
                            UtilsApp.gsSwap().set("geo.circle.radius", "" + nv * 1000);
                            UtilsApp.gsSwap().set("geo.circle.reset", "1");
                            _vdis.setText(UtilsApp.gsSwap().getFloat("geo.circle.radius") / 1000 + Lang.get("lang.unit.km"));
                            _map.onGeoFence(1);
                        }
                        catch (Exception e) {

                        }
                    }
                }
            }
        });
        pt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.dismiss();
            }
        });

        loadingDialog.setOnKeyListener(dlbBack);
        // show is posted to the top activity's UI thread, so this method returns the dialog before
        // it is visible.
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();
            }
        });

        return loadingDialog;
    }

    /**
     * Dismisses on any key event and returns true to consume it, so the back key closes the dialog
     * without reaching the activity.
     */
    DialogInterface.OnKeyListener dlbBack = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
            loadingDialog.dismiss();
			return true;
        }
    };

	/**
	 * Gathers the edited fence into the swap store before submit. After ViewHelper.setField,
	 * geo.path becomes lat,lng,radius (e.g. 31.2,121.5,5000, the form getView splits), and
	 * geo.type joins 301503 then 301502.
	 */
	public void onSaveGeo() {
		ViewHelper.setField(_vid, UtilsApp.gsSwap());
		String gen = UtilsApp.gsSwap().get("geo.circle.lat") + ","
				+ UtilsApp.gsSwap().get("geo.circle.lng") + ","
				+  UtilsApp.gsSwap().get("geo.circle.radius");
		UtilsApp.gsSwap().set("geo.path", gen);
		UtilsApp.gsSwap().set("geo.type", UtilsApp.gsSwap().get("geo.301503") + UtilsApp.gsSwap().get("geo.301502"));
	}

	@Override
	public void viewDidAppear() {
		ControllerHelper.regNotify(this);
		_map.setMode(5);
		// Returning with the list hidden pushes the swap-store fence to the fields and calls
		// onGeoFence(0). With the list visible, the list config's action runs instead, if it is
		// non-empty.
		if (_lcfg != null) {
			if (_listview.getVisibility() == View.GONE) {
				ViewHelper.updateField(_vid, UtilsApp.gsSwap());
				_map.onGeoFence(0);
			}
			else {
				String action = _lcfg.get("action");
				if (!action.isEmpty()) {
					CmdHelper.ctrlAction(action, _vid, _trans);
				}
			}
		}
	}

	@Override
	public void viewDidDisappear() {
		UtilsField.unregUpdate(this);
	}

	@Override
	public void refreshData(int code, TreeNode root) {

	}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // _map exists only after viewDidLoad, so lifecycle calls forwarded before that are
        // dropped.
        if (_map !=null)
            _map.onSaveInstanceState(outState);
    }

	@Override
	public void onResume() {
		if (_map!=null)
			_map.onResume();
	}

	@Override
	public void onPause() {
		if (_map!=null)
			_map.onPause();
	}


	@Override
	public void onDestroy() {
		if (_map!=null)
			_map.onDestroy();
	}

	@Override
	public void onNotify(TreeNode header, TreeNode data) {
		if (data == null) { return; }
		// Codes 101324 and 101322 only reload the rows, while 101321 and 101323 also bring the
		// list back into view. In both cases _rows is emptied and copied from body.rows only when
		// it has entries, then _list is rebuilt from its keys.
		String se = header.get("code");
		if (se.equals("101324") || se.equals("101322")) {
			_rows.clear();
			if (data.node("body.rows").size() > 0)
				_rows.copy(data.node("body.rows"));
			_list.clear();
			_list.addAll(_rows.enumerator(-1));
			// notifyDataSetChanged is posted through the activity's runOnUiThread after the lists
			// are rebuilt.
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_adapter.notifyDataSetChanged();
				}
			});
		}
		else if (se.equals("101321") || se.equals("101323")) {
			_listview.setVisibility(View.VISIBLE);
			_listview.setAnimation(ConfigActivity.getShowAnimation());
			_rows.clear();
			if (data.node("body.rows").size() > 0)
				_rows.copy(data.node("body.rows"));
			_list.clear();
			_list.addAll(_rows.enumerator(-1));
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_adapter.notifyDataSetChanged();
				}
			});
		}
	}

    /**
     * Per-row cache stored as the row view's tag. vid is the ViewHelper id of the row's widgets
     * and is -1 until they are created.
     */
    final public class ListHolder
    {
        public MyRelativeLayout layout;
        public RelativeLayout _root;
        public int vid;
        public ListHolder(){
            vid = -1;
        }
    }


	/**
	 * Renders one row per key in _list. Each new row view is built once from the widget config
	 * named by table.sections.widget and is reused afterwards through its holder.
	 */
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return _list == null ? 0 : _list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListHolder holder = null;
			TreeNode trans = _rows.node(_list.get(position));
			Rect rcv = new Rect();
			if (convertView == null) {
				String geofence_view = _vcfg.get("table.sections.widget");
				// Without that config no row view can be built, so getView returns null.
				if (geofence_view.isEmpty()) {
					return null;
				}
				TreeNode cfg = UtilsApp.gsAppCfg().node(geofence_view);
				holder = new ListHolder();
				convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
				holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
				holder.layout._iw = ConfigActivity._width;
				// Row height keeps the configured aspect ratio at full screen width. For example,
				// 750x150 on a 1080-wide screen gives 216.
				holder.layout._ih = cfg.getInt("height") * ConfigActivity._width / cfg.getInt("width");
				holder.layout._vw = cfg.getInt("width");
				holder.layout._vh = cfg.getInt("height");

				holder.vid = ViewHelper.create(cfg, holder.layout, rcv);
				convertView.setTag(holder);

				// The background comes from _cfg: "transparent", an @ resource name resolved
				// through ResUtil (ignored if not found), or an assets image path. An empty value
				// leaves the default background.
				String imbkg = _cfg.get("background.image");
				if(imbkg.equalsIgnoreCase("transparent"))
					holder.layout.setBackgroundResource(R.drawable.transparent);
				else if (!imbkg.isEmpty()) {
					holder.layout.setBackgroundResource(0);
					if(imbkg.charAt(0) == '@')
					{
						int resId = ResUtil.getDraw(imbkg);
						if(resId > 0){
							holder.layout.setBackgroundResource(resId);
						}
					}
					else
					{
						holder.layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, imbkg));
					}
				}
			}
			else {
				holder = (ListHolder)convertView.getTag();
				if (holder.vid == -1){
					ViewHelper.release(holder.vid);
				}
			}
			// gis_path is lat,lng,radius, e.g. 31.2,121.5,2000 gives a radius text of 2.0 km. Only
			// a three-part path fills lat, lng and radius, which the item click later reads. The
			// address line uses addr when present, otherwise the raw lat,lng.
			String gis = trans.get("gis_path");
			String cirr[] = gis.split(",");
			if (cirr.length == 3) {
				trans.set("lat", cirr[0]);
				trans.set("lng", cirr[1]);
				trans.set("radius", cirr[2]);
				trans.set("fmtradius",Lang.get("lang.map.geofence.radius") + ":" + trans.getFloat("radius") / 1000 + Lang.get("lang.unit.km"));
				if (!trans.get("addr").isEmpty()) {
					trans.set("fmtaddr", Lang.get("lang.map.geofence.addr") + ":" + trans.get("addr"));
				}
				else {
					String ll = cirr[0];
					ll += new String(",");
					ll += cirr[1];
					trans.set("fmtaddr", Lang.get("lang.map.geofence.latlng") + ":" + ll);
				}
			}
			trans.set("fmtname", Lang.get("lang.map.geofence.gen_name") + ":" + trans.get("gis_name"));
			// Binds the row widgets to the trans path geofences.<key> and then fills them from the
			// row node.
			ViewHelper.setTrans(holder.vid, _trans + "." + _list.get(position));
			ViewHelper.updateField(holder.vid, trans);
			return convertView;
		}
		
	}

	/**
	 * Replaces the rows with device rows copied from root and derives display flags for each row.
	 * If auth_end is empty the row gets the owner text and vecl_author 0, otherwise the author
	 * text and 1. expire_date defaults to 0, and blesup is 1 when UtilsField.bleCfg finds a
	 * config. It then calls UtilsField.updateDevs on root and refreshes the adapter on the calling
	 * thread.
	 */
	public void setData(TreeNode root) {
		_list.clear();
		_rows.clear();
		UtilsField.copyDevs(_rows, root);
		Iterator<String> list = _rows.enumerator(-1).iterator();
		while (list != null && list.hasNext()) {
			String key = list.next();
			_list.add(key);
			TreeNode row = _rows.node(key);
			if (row.get("auth_end").isEmpty()) {
				row.set("vecl_own", Lang.get("lang.dev.deviceInfo.carOwner"));
				row.set("vecl_author", "0");
			} else {
				row.set("vecl_own", Lang.get("lang.dev.deviceInfo.carAuthor"));
				row.set("vecl_author", "1");
			}

			if (row.get("expire_date").isEmpty()) {
				row.set("expire_date", "0");
			}

			if (UtilsField.bleCfg(row) == null) {
				row.set("blesup", "0");
			}
			else {
				row.set("blesup", "1");
			}
		}
		UtilsField.updateDevs(root);
		_adapter.notifyDataSetChanged();
	}
}
