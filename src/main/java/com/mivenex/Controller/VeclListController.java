/*
 * Shows a filterable device list over the current activity and lets the user pick one to track.
 * initList reads every key from UtilsField.devices() into _list and sorts each into an online,
 * offline or idle list by its "lloc.devst" value, putting the counts on four tab buttons. The
 * adapter draws the search results in _lqry while the search box holds text, and otherwise the
 * list of the tab held in _cur. Tapping a row closes the panel, marks that device selected and
 * tracked, saves and runs a state update.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.TitleBarView;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Each key list below holds keys into _rows, and an adapter position is an index into whichever
 * list is active.
 */
public class VeclListController extends ConfigController {
	protected Context _context;
	protected ListView _listView;
	protected MyAdapter _adapter;
	protected EditText _query;
	protected ImageView _img;
	protected Button _qbtn;
	protected Button _all;
	protected Button _onl;
	protected Button _ofl;
	protected Button _idle;
	protected Button _cur;
	public TitleBarView mTitle;
	
	private RelativeLayout mBg;
	protected  int mQueryIndex;
	
	/**
	 * Device tree loaded by initList; every key in the lists below is looked up in it with node().
	 */
	private TreeNode _rows = null;
	private List<String> _list = new ArrayList<String>();
	private List<String> _lonl = new ArrayList<String>();
	private List<String> _lofl = new ArrayList<String>();
	private List<String> _lidl = new ArrayList<String>();
	private List<String> _lqry = new ArrayList<String>();
	/**
	 * Tab counters, incremented in initList and shown in the button labels.
	 */
	int _nall;
	int _nonl;
	int _nofl;
	int _nidl;
	
	private View _baseView;
	private MyApplication _app;

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}
	
	public interface OnVeclChange
	{
	    public void onChange();
	}
	public static OnVeclChange mChange;	

	public VeclListController(Context context)
	{
		super(context);
		_context = context;	
	}
	
	@Override
	public void viewDidLoad() 
	{
		// Order matters: checkView and showList use _titleView, mBg, the buttons and _listView,
		// which findView assigns.
		findView();
		checkView();
		showList();
		_listView.startAnimation(ConfigActivity.getPopDownAnimation());
	}
	
	/**
	 * 查找视图
	 */
	@Override
	protected void findView() 
	{
		// The layout is inflated without a parent and attached at the end with explicit params of
		// full width and app height.
		LayoutInflater buildInflater = ConfigActivity.topActivity().getLayoutInflater();
		_baseView = buildInflater.inflate(R.layout.fragment_vecl_list, null);
		
		_titleView = (TitleBarView) _baseView.findViewById(R.id.title_bar);
		_listView = (ListView) _baseView.findViewById(R.id.vecl_list);
		_query = (EditText) _baseView.findViewById(R.id.text);
		_img = (ImageView) _baseView.findViewById(R.id.image);
		_qbtn = (Button) _baseView.findViewById(R.id.query);
		_all = (Button) _baseView.findViewById(R.id.all);
		_onl = (Button) _baseView.findViewById(R.id.onl);
		_ofl = (Button) _baseView.findViewById(R.id.ofl);
		_idle = (Button) _baseView.findViewById(R.id.idle);
		mBg = (RelativeLayout) _baseView.findViewById(R.id.vecl_list_lay);
		mBg.setAlpha((float) 0.8);
		
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
            	ConfigActivity.topActivity().removeWidget();
            	UtilsField.updateSelDev(_rows.node(_list.get(position)));
			}
		});
		
		_img.setBackground(AssetsUtil.getImageDrawableFromAssetsFile(MyApplication.getInstance(), "images/search.png"));
		_query.setPadding(DensityUtil.dip2px(this.getContext(),36), 0,0,0 );
		_qbtn.setText(Lang.get("lang.common.finish"));
		_query.setHint(Lang.get("lang.dev.info.qryhint"));
		
		// The All tab starts selected; _cur is compared by reference in the adapter and the row
		// listener to decide which key list is active.
		_cur = _all;
		_cur.setTextColor(getResources().getColor(R.color.white));
		_cur.setBackgroundColor(getResources().getColor(R.color.hp_blue));
		
		_query.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				// Clearing the text on focus fires onTextChanged with an empty string, which skips
				// initQuery but refreshes the list so the selected tab shows again.
				if(hasFocus){
					_query.setText("");	
				}
				
			}
		});
		
		_query.addTextChangedListener(new TextWatcher() 
		{
		        @Override
		        public void onTextChanged(CharSequence s, int start, int before, int count) 
		        {
		        	// For empty text the old _lqry is left as it is; getCount and getListView
		        	// ignore it whenever the box is empty.
		        	if(s.toString().length() > 0){
		        		initQuery(s.toString());
		        	}
		            updateData();
		        }
		        @Override
		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		        
		        @Override
		        public void afterTextChanged(Editable s) {
		        }
		});
		
		_all.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Each tab handler restyles the old button as unselected, moves _cur and styles
				// the new one; updateData then makes getCount reread the size of the new tab's
				// list.
				_cur.setPressed(false);//取消前一个按钮的选中状态
				_cur.setTextColor(getResources().getColor(R.color.hp_blue));
				_cur.setBackgroundResource(R.drawable.relative_layout_tab_selector);
				_cur = _all;
				_cur.setPressed(true);//改变后一个按钮的选中状态
				_cur.setTextColor(getResources().getColor(R.color.white));
				_cur.setBackgroundColor(getResources().getColor(R.color.hp_blue));
				updateData();
			}
		});
		
		_onl.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				_cur.setPressed(false);//取消前一个按钮的选中状态
				_cur.setTextColor(getResources().getColor(R.color.hp_blue));
				_cur.setBackgroundResource(R.drawable.relative_layout_tab_selector);
				_cur = _onl;
				_cur.setPressed(true);//改变后一个按钮的选中状态
				_cur.setTextColor(getResources().getColor(R.color.white));
				_cur.setBackgroundColor(getResources().getColor(R.color.hp_blue));
				updateData();
			}
		});

		_ofl.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				_cur.setPressed(false);//取消前一个按钮的选中状态
				_cur.setTextColor(getResources().getColor(R.color.hp_blue));
				_cur.setBackgroundResource(R.drawable.relative_layout_tab_selector);
				_cur = _ofl;
				_cur.setPressed(true);//改变后一个按钮的选中状态
				_cur.setTextColor(getResources().getColor(R.color.white));
				_cur.setBackgroundColor(getResources().getColor(R.color.hp_blue));
				updateData();
			}
		});
		
		_idle.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				_cur.setPressed(false);//取消前一个按钮的选中状态
				_cur.setTextColor(getResources().getColor(R.color.hp_blue));
				_cur.setBackgroundResource(R.drawable.relative_layout_tab_selector);
				_cur = _idle;
				_cur.setPressed(true);//改变后一个按钮的选中状态
				_cur.setTextColor(getResources().getColor(R.color.white));
				_cur.setBackgroundColor(getResources().getColor(R.color.hp_blue));
				updateData();
			}
		});
		
		
		// Returning false lets the button handle the touch normally; removeWidget runs for each
		// touch event delivered, not only on a finished click.
		_qbtn.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
            	ConfigActivity.topActivity().removeWidget();
				return false;
			}
		});
		
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	
		params1.leftMargin = 0;
		params1.topMargin = 0;
		params1.width = ConfigActivity._width;
		params1.height = ConfigActivity.appheight();
		addView(_baseView, params1);
	}
	
	public void showList() {
		// Only _list is cleared here before initList refills it from the device tree.
		_list.clear();
		mBg.setVisibility(View.VISIBLE);
		initList();
		updateData();
	}
	
	/**
	 * 检查布局
	 */
	protected void checkView() 
	{
		Rect rect = new Rect();
		// hmax starts as the default title height in pixels and can only grow from the config.
		int hmax = (int) getResources().getDimension(R.dimen.fragment_title_head);
		int hcfg = 0;
		if (_context == null) {
			Log.i("appTrackFragment", "null");
			return;
		}
		
		// With no config, or when _vid is not -1, the title bar is left without initView and
		// setConfig.
		if(_cfg == null) return;
		if (_vid != -1) return;
		
		if (_vcfg.has("titlebar.layout.height")) 
		{
			hcfg = _vcfg.getInt("titlebar.layout.height");
			// The config value is in dp; for example 60 dp on a density-2 screen becomes 120 px,
			// and if the default is 96 px the title bar is resized to 120 px.
			hcfg = DensityUtil.dip2px(this.getContext(), hcfg);
			if (hcfg > hmax) {
				hmax = hcfg;
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.leftMargin = 0;
				params.topMargin = 0;
				params.width = ConfigActivity._width;
				params.height = hcfg;
				_titleView.setLayoutParams(params);
			}
		}
		rect.left = 0;
		rect.top = 0; 
		rect.right = ConfigActivity._width;
		rect.bottom = hmax;
		_titleView.initView(rect);
		_titleView.setConfig(this, _vcfg);
	}
	
	public void initQuery(String text) 
	{
		// enumerator(-1) is used here and in initList to walk every device key.
		Iterator<String> it = this._rows.enumerator(-1).iterator();
		_lqry.clear();
		while (it.hasNext()) 
		{
			String key = it.next();
			TreeNode row = _rows.node(key);
			String info = UtilsField.getTName(row);
			// Case-sensitive substring test on the name first, then on the id; the else keeps a
			// key that matches both from being added twice. For example, text "12" matching name
			// "Car12" adds that key once.
			if (info.indexOf(text) >= 0) 
			{
				_lqry.add(key);
			}
			else 
			{
				info = UtilsField.getTid(row);
				if (info.indexOf(text) >= 0) 
				{
					_lqry.add(key);
				}
			}
		}
	}

	public void initList() 
	{
        _rows = UtilsField.devices();
		Iterator it = _rows.enumerator(-1).iterator();

		// 每个车辆一条记录，按在线状态分类
		while (it.hasNext()) {
			String key = (String) it.next();
			TreeNode row = _rows.node(key);
			_list.add(key);
			_nall++;
			
			// Status 0 counts as offline, 1 or 2 as online, and any other value as idle.
			int st = row.getInt("lloc.devst");
			switch (st) {
			case 0:
				_nofl++;
				_lofl.add(key);
				break;
			case 1:
			case 2:
				_nonl++;
				_lonl.add(key);
				break;
			default:
				_nidl++;
				_lidl.add(key);
				break;
			}
		}
		// Each label is the localized text followed by the count in parentheses, such as "All(5)".
		_all.setText(Lang.get("lang.dev.devst.all") + "(" + _nall + ")");
		_onl.setText(Lang.get("lang.dev.devst.onl") + "(" + _nonl + ")");
		_ofl.setText(Lang.get("lang.dev.devst.ofl") + "(" + _nofl + ")");
		_idle.setText(Lang.get("lang.dev.devst.idl") + "(" + _nidl + ")");
	}

	/**
	 * 更新数据
	 */
	public void updateData() 
	{
		// The adapter is created on the first call and reused; later calls only notify it, so the
		// ListView calls getCount and getView again.
		if (_adapter == null) 
		{
			_adapter = new MyAdapter(_context);
			_listView.setAdapter(_adapter);
		}
		_adapter.notifyDataSetChanged();
	}

	/**
	 * 自定义的数据适配器
	 */
	public class MyAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;

		public MyAdapter(Context context) 
		{
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			
			// Non-empty search text overrides the selected tab; this branch must match the one in
			// getListView and MyOnClickListener, or positions would index the wrong list.
			if(!_query.getText().toString().isEmpty()){
				return _lqry.size();
			}
			
			if (_cur == _all)
				return _list.size();
			else if (_cur == _onl)
				return _lonl.size();
			else if (_cur == _ofl)
				return _lofl.size();
			else if (_cur == _idle)
				return _lidl.size();
			else
				return _list.size();
		}

		@Override
		public Object getItem(int arg0) 
		{
			return null;
		}

		@Override
		public long getItemId(int arg0) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) 
		{
			return getListView(position, convertView, arg2, mInflater);
		}
	}
	
	 public View getListView(int position, View convertView, ViewGroup arg2, LayoutInflater mInflater)
	 {
		 ViewHolder holder;
        // Recycled rows reuse the ViewHolder stored as the tag, so findViewById runs only for
        // newly inflated rows.
        if(convertView == null) 
        {
        	holder = new ViewHolder();
        	convertView = mInflater.inflate(R.layout.fragment_vecl_list_item, null);
            holder.icon = (ImageView)convertView.findViewById(R.id.image);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);
            holder.info1 = (TextView)convertView.findViewById(R.id.info1);
            holder.info2 = (TextView)convertView.findViewById(R.id.info2);
            holder.st = (TextView)convertView.findViewById(R.id.st1);
            holder.st2 = (TextView)convertView.findViewById(R.id.st2);
            convertView.setTag(holder);
        }
        else {
        	holder = (ViewHolder)convertView.getTag();
        }
        
        TreeNode dev;
        if(!_query.getText().toString().isEmpty()){
        	dev = _rows.node(_lqry.get(position));
        }
        else 
        {
        	if (_cur == _all)
        		dev = _rows.node(_list.get(position));
        	else if (_cur == _onl)
        		dev = _rows.node(_lonl.get(position));
        	else if (_cur == _ofl)
        		dev = _rows.node(_lofl.get(position));
        	else if (_cur == _idle)
        		dev = _rows.node(_lidl.get(position));
        	else
        		dev = _rows.node(_list.get(position));
        }
		
        // A new listener per bind captures the current position, so a recycled row selects the
        // device now shown in it.
        holder.layout.setOnClickListener(new MyOnClickListener(position));
		holder.icon.setBackground(AssetsUtil.getIconCar(dev));
		holder.info1.setText(UtilsField.getTName(dev) + "(IMIE:" + UtilsField.getTid(dev)+")");
		// Expiry text shows only when expire_date exceeds 1000000000; otherwise info2 is cleared
		// so a recycled row does not keep the previous device's date.
		if (dev.getFloat("expire_date") > 1000000000)
			holder.info2.setText(Lang.get("lang.sim.sim_expire")+": " + DateTime.format(dev.getLong("expire_date"), "Y-m-d", 0));
		else
			holder.info2.setText("");
		
		// The status text is looked up in the "lang.dev.devst" dictionary by the raw lloc.devst
		// value; st2 shows the device's own status detail.
		holder.st.setText(Lang.getDict("lang.dev.devst", dev.get("lloc.devst")));
		holder.st2.setText(dev.get("lloc.devst_info"));
		return convertView;
	};

	
	class MyOnClickListener implements View.OnClickListener {
		int _pos;
		
        MyOnClickListener(int i){
            _pos = i;
        }
		
        @Override
        public void onClick(View v) {
            //关闭当前列表界面
        	ConfigActivity.topActivity().removeWidget();
            TreeNode dev;
          //当前选择车辆 跟踪参数置为0
			TreeNode dev1 = UtilsField.curdev();
			if(dev1!=null)dev1.set("track_info", "0");
            
			// Same list choice as getCount, but with size checks; if the chosen list is too short
			// it falls back to _list, and it returns when the position is beyond that too.
			if(_query.getText().toString().isEmpty() == false 
					&& _lqry.size() > _pos){
				dev = _rows.node(_lqry.get(_pos));
			}else if(_cur == _all && _list.size() > _pos)
          		dev = _rows.node(_list.get(_pos));
          	else if(_cur == _onl && _lonl.size() > _pos)
        		dev = _rows.node(_lonl.get(_pos));
          	else if(_cur == _ofl && _lofl.size() > _pos)
          		dev = _rows.node(_lofl.get(_pos));
          	else if(_cur == _idle && _lidl.size() > _pos)
        		dev = _rows.node(_lidl.get(_pos));
          	else if(_list.size() > _pos){
          		dev = _rows.node(_list.get(_pos));
          	}
          	else{
          		return;
          	}
          	
          	if(dev != null){
          		// Marks the new device as tracked, makes it the selected device, saves, then runs
          		// the state update.
          		dev.set("track_info", "1");
          		dev.set("ontrack", "1");
          		UtilsField.updateSelDev(dev);
          		UtilsField.save();
             	CmdHelper.runUpdateState();
          	}
          
        }
    }
	
	/**
	 * Caches a row's child views so getListView binds data without searching the layout again.
	 */
	public final class ViewHolder 
	{
		public RelativeLayout layout;
		public ImageView icon;
		public TextView info1;
		public TextView info2;
		public TextView st;
		public TextView st2;
	}

}
