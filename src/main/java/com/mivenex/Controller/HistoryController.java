/*
 * Shows a device's track for one chosen day on a map and plays it back point by point, with an
 * optional list panel, a date picker and playback controls. viewDidLoad must run its steps in
 * order: it loads the config node, findView inflates the screen and reads the mode, initTitleView
 * sizes the frame and builds the configured widgets into _vid, initView looks those widgets up and
 * wires them, and only then is the map created on the "mapview" widget. Picking a day calls
 * onQueryHis, whose reply handler hDtl loads the rows into UtilsMapPath and starts the timer
 * runnable. Each tick advances UtilsMapPath, redraws through onPlayNext and moves the slider,
 * while the slider, buttons and pause/resume read and write the shared _pos and _running values.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMapPath;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.map.HistoryListView;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

import java.util.Date;

public class HistoryController extends ConfigController
{
    protected View _baseView;
    protected IMap _map;
    public View _mapview;
    protected  MyRelativeLayout _layout; 
    protected RelativeLayout _root;
    protected SeekBar _process;
    protected Button  _up, _satellite,_traffic,_down,_play,_query,_swlist;
    protected TextView _date, _info;
    protected boolean _setbg = false;
    /**
     * _bgdt and _eddt hold the queried day as seconds since the epoch; _bgdt stays 0 until the
     * first day is picked, and the picker's cancel handler relies on that to leave the screen.
     */
    protected  long _timebase, _bgdt = 0, _eddt = 0;
    /**
     * Static, so shared by every instance of this controller; _running is 0 when playback is
     * stopped and nonzero while the timer runnable is meant to advance.
     */
    protected static int _count, _pos, _running = 0;
    /**
     * Set to 1 once viewDidAppear has opened the date picker, so later appearances do not reopen
     * it.
     */
    private int _init = 0;
    /**
     * Bound to the main looper, so the playback runnable and its reposts run on the UI thread and
     * may touch views directly.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    private  HistoryListView _listview;
    private RelativeLayout _list;
    protected Context _context;
    
    public HistoryController(Context context) {
        super(context);
        this._context = context;
    }

    @Override
    public  String  getName() {
        return getClass().getSimpleName();
    }
    
    @Override
    protected void findView()
    {
      // Inflated with a null parent and then added with explicit params sized to the app width and
      // height.
      _baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_map_history, null);
      _titleView = (TitleBarView)_baseView.findViewById(R.id.title_bar);
      _root =(RelativeLayout)_baseView.findViewById(R.id.root);
      _layout = (MyRelativeLayout)_baseView.findViewById(R.id.frame);
      _list = (RelativeLayout)_baseView.findViewById(R.id.list);
      
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,	
    		  RelativeLayout.LayoutParams.MATCH_PARENT);
      lp.leftMargin = 0; lp.topMargin = 0;
      lp.width = ConfigActivity._width; 
      lp.height = ConfigActivity.appheight();
      // Clears earlier children so a repeated viewDidLoad replaces the screen rather than stacking
      // a second copy.
      removeAllViews();
      addView(_baseView,lp);
      
      _listview =new  HistoryListView(getContext(),this);
      // The list view shares this controller's config nodes and gets them before its own
      // viewDidLoad builds it.
      _listview._cfg = _cfg; _listview._vcfg = _vcfg;
      _listview.viewDidLoad();  
      _list.addView(_listview); 
      
      // mode is read once here and later used by popController and the title bar's right button;
      // any value other than "list" starts with the list panel hidden.
      mode = _vcfg.get("mode");
      if (!mode.equals("list")) 
      { 
      	_list.setVisibility(View.GONE);
      }
    }

    
    public  void initView()
    {
    	// Each widget is looked up by name among the views that initTitleView built into _vid, so
    	// that must run first; a name the config lacks yields null and its setup is skipped.
    	IViewCreator Clr = ViewHelper.getCreator(_vid, "satellite");
        if (Clr != null)
        {
            _satellite = (Button)Clr.getView();
            Drawable drawable = AssetsUtil
                    .getImageDrawableFromAssetsFile(_context,UtilsApp.gsAppCfg()
                            .get("widget.map.config.icon.satellite.normal"));
            _satellite.setBackgroundDrawable(drawable);
            _satellite.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public  void onClick(View arg0)
                {
                    // The selected flag holds the current layer state: a tap on an unselected
                    // button shows the selected icon, marks it selected and turns the satellite
                    // layer on, and the next tap reverses all three; nothing changes while the map
                    // is null.
                    boolean show = _satellite.isSelected();
                    if(_map != null)
                    {
                        
                        Drawable drawable;
                        if(show)
                        {
                            drawable = AssetsUtil
                                    .getImageDrawableFromAssetsFile(_context,UtilsApp.gsAppCfg()
                                            .get("widget.map.config.icon.satellite.normal")); 
                        }
                        else
                        {
                            drawable = AssetsUtil
                                    .getImageDrawableFromAssetsFile(_context,UtilsApp.gsAppCfg()
                                            .get("widget.map.config.icon.satellite.selected"));   
                        }
                        _satellite.setBackgroundDrawable(drawable);
                        _satellite.setSelected(! show);
                        _map.setSatellite(! show);
                    }
                }
            });
        }
        Clr = ViewHelper.getCreator(_vid, "traffic");
        if (Clr != null)
        {
            _traffic = (Button)Clr.getView();
            Drawable drawable = AssetsUtil
                    .getImageDrawableFromAssetsFile(_context, UtilsApp
                            .gsAppCfg().get("widget.map.config.icon.traffic.normal"));
            _traffic.setBackgroundDrawable(drawable);
            _traffic.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Same toggle as the satellite button, driving the traffic layer.
                    boolean show = _traffic.isSelected();
                    if (_map != null)
                    {
                        Drawable drawable;
                        if (show)
                        {
                            drawable = AssetsUtil
                                    .getImageDrawableFromAssetsFile(_context,
                                            UtilsApp.gsAppCfg().get(
                                                    "widget.map.config.icon.traffic.normal"));
                        }
                        else
                        {
                            drawable = AssetsUtil
                                    .getImageDrawableFromAssetsFile(_context,
                                            UtilsApp.gsAppCfg().get(
                                                    "widget.map.config.icon.traffic.selected"));
                        }
                        _traffic.setBackgroundDrawable(drawable);
                        _traffic.setSelected(!show);
                        _map.setTraffic(!show);
                    }
                }
            });
        }
        
        Clr = ViewHelper.getCreator(_vid, "slider");
        if (Clr != null)
        {
        	_process = (SeekBar) Clr.getView();
        	_process.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
              {
                  @Override
                  public void onProgressChanged(SeekBar seekBar, int progress,
                          boolean fuser)
                  {
                	  // Android calls this for programmatic setProgress as well as for drags, so
                	  // each playback tick also passes through here with the position it just set
                	  // and redraws once more.
                	  _pos = seekBar.getProgress(); 
                      UtilsMapPath.setPos(_pos); onPlayNext();
                  }
                  @Override
                  public void onStartTrackingTouch(SeekBar seekBar)
                  {
                  }
                  @Override
                  public void onStopTrackingTouch(SeekBar seekBar)
                  {
                	  // Releasing the slider seeks to the chosen point and restarts the timer,
                	  // which sets _running to 1 even if playback was stopped.
                	  _pos = seekBar.getProgress(); 
                	  UtilsMapPath.setPos(_pos); restartPlay();
                  }
              });
           }
        
        Clr = ViewHelper.getCreator(_vid, "backward");
        if (Clr != null)
        {
        	_up = (Button) Clr.getView();
        	_up.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                      UtilsMapPath.up();  
                }
            });
        	_up.setBackgroundDrawable(AssetsUtil
                      .getImageDrawableFromAssetsFile(_context,
                              UtilsApp.gsAppCfg().get("widget.map.config.his.forward"))); 
           }
        Clr = ViewHelper.getCreator(_vid,  "forward");
        if (Clr != null)
        {
        	_down = (Button)Clr.getView();
        	_down.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                      UtilsMapPath.down();  
                }
            });
        	_down.setBackgroundDrawable(AssetsUtil
                    .getImageDrawableFromAssetsFile(_context,
                            UtilsApp.gsAppCfg().get("widget.map.config.his.backward"))); 
           }
        
        Clr = ViewHelper.getCreator(_vid, "onplay");
        if (Clr != null)
        {
        	_play = (Button)Clr.getView();
        	_play.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	// Toggles between playing and stopped; ignored until the map exists.
                	setRunning();   
                }
            });
        	
        	// Starts with the stop icon, the one doRun shows while playback runs.
        	_play.setBackgroundDrawable(AssetsUtil
                    .getImageDrawableFromAssetsFile(_context,
                            UtilsApp.gsAppCfg().get("widget.map.config.his.stop"))); 
        }
        Clr = ViewHelper.getCreator(_vid, "info");
        if (Clr != null)
        {
        	 _info = (TextView)Clr.getView();
        }
        Clr = ViewHelper.getCreator(_vid, "submit");
        if (Clr != null)
        {
        	_query = (Button)Clr.getView();
        	
        	TimePickerView.Builder builder = new TimePickerView.Builder(_activity, new TimePickerView.OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {//选中事件回调
                	
                	// Clearing hour, minute and second moves the date to its local midnight; the
                	// range ends 86400 seconds later, so a start of 1000 gives an end of 87400.
                	date.setHours(0); date.setMinutes(0); date.setSeconds(0);
                	_bgdt =  date.getTime() / 1000;
                	_eddt = _bgdt + 86400;
                	onQueryHis(_bgdt, _eddt);
                }
                @Override
                public void onCancel()
                {
                	// Cancelling before any day has been queried leaves the screen since there is
                	// nothing to show; after a query it only closes the picker.
                	if (_bgdt == 0) ControllerHelper.popControler(true);
                }
            }).setOutSideCancelable(false);
        	
        	// The six flags pick the year, month, day, hour, minute and second columns, so only a
        	// date can be chosen.
        	boolean[] type = new boolean[]{true, true, true, false, false, false};//显示类型
            builder.setType(type);
            _pvTime = builder.build();
            _query.setText(Lang.get("lang.common.hisqry"));
        	_query.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	_pvTime.show();
                }
            });
        }
        Clr = ViewHelper.getCreator(_vid, "swlist");
        if (Clr != null)
        {
        	_swlist = (Button)Clr.getView();
        	_swlist.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	// Only opens the list panel; closing it goes through the title bar buttons.
                	if (_list.getVisibility() == View.GONE)
                		_list.setVisibility(View.VISIBLE); 
                }
            });
        }
        
        Clr = ViewHelper.getCreator(_vid, "date");
        if (Clr != null)
        {
        	_date = (TextView)Clr.getView();
        }
        Clr = ViewHelper.getCreator(_vid, "mapview");
        if (Clr != null)
        {
        	 // This view hosts the map created in viewDidLoad, so it must be found before
        	 // MapUtils.getMapView is called.
        	 _mapview = (View)Clr.getView();;
        }
        
    }
    
    
    
    protected Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            // With _running at 0 a tick does nothing but repost itself; the chain ends only
            // through removeCallbacks in stopPlay or restartPlay.
            if (_running > 0)
            { 
            	UtilsMapPath.next(); _pos = UtilsMapPath.pos();
       
            	// With maxPos 200, the tick that brings the position to 200 stops playback through
            	// setRunning, which swaps in the start icon, and returns without reposting.
            	if (_pos >= UtilsMapPath.maxPos())
            	{
            		setRunning();
            		return;
            	}
            	else
            	{
            		onPlayNext();
            		_process.setProgress(_pos);
            	}
            }
            // The 100 ms gap between points sets the playback speed.
            handler.postDelayed(this, 100);
        }        
    };
    
    public void  setRunning()
    {
    	// Nothing toggles while no map exists, so the button and _running stay as they are.
    	if (_map != null) {
            if (_running == 0)
            {
                _running = 1; doRun(true);
            }
            else
            {
                _running = 0; doRun(false);
            }
        }
    }
    

    public void  doRun(boolean st)
    {
    	// The icon shows the action the button will take next: stop while playing, start while
    	// stopped.
    	if (st) 
        {
    		_play.setBackgroundDrawable(AssetsUtil
                    .getImageDrawableFromAssetsFile(_context,
                            UtilsApp.gsAppCfg().get("widget.map.config.his.stop"))); 
        	restartPlay(); 
        }
    	else
    	{
    		_play.setBackgroundDrawable(AssetsUtil
                    .getImageDrawableFromAssetsFile(_context,
                            UtilsApp.gsAppCfg().get("widget.map.config.his.start")));
    	    stopPlay(); 
    	}
    }

    protected void onPlayNext()
    {
        if (_map != null)
        {
            int count = UtilsMapPath.maxPos();
            // The slider maximum only grows: a max of 100 with 150 path points becomes 150, while
            // a longer slider is left as is.
            if (_process.getMax() <= count) _process.setMax(count);
            
            // The map draws the path at the position already set in UtilsMapPath.
            _map.onPlay();
            int tdt = UtilsMapPath.tdt();
            int speed = UtilsMapPath.speed();
            double mileage =  UtilsMapPath.mileage();
            
            // A point whose time is above 0 shows its time, speed and mileage divided by 1000;
            // otherwise the info line is cleared.
            if (tdt > 0) _info.setText(String.format(Lang.get("lang.map.history.hisfmt"), 
                   DateTime.format(tdt, "Y-m-d h:i:s", 0), speed, mileage/1000));
            else _info.setText("");
        }
    }
    
    protected void restartPlay()
    {
    	if (handler!=null)
    	{
    		// Removing pending callbacks first keeps a single timer chain, so repeated restarts do
    		// not speed playback up; the first tick comes 50 ms later.
    		handler.removeCallbacks(runnable);
    		handler.postDelayed(runnable, 50);
    		_running = 1;
    		Log.i("jdoestopPlay", "restartPlay");
    	}
    	
    }
    
    protected void stopPlay()
    {
    	handler.removeCallbacks(runnable);  _running = 0;
    	Log.i("jdoestopPlay", "stopPlay");
    	
    }
    
    public void onQueryHis(long bgdt , long eddt)
    {
    	  
	      // Queries one day's range for the current device and clears the shown track before the
	      // reply arrives.
	      TreeNode para = new TreeNode();
	      UtilsDialog.showWaiting();
	      String f = "%d";
		  // Both timestamps go out as decimal seconds, under two pairs of keys carrying the same
		  // values.
		  String bgds = String.format(f,  bgdt), eds = String.format(f,  eddt);
	      
	      para.set("tid", UtilsField.tid()); 
	      para.set("bgdt", "" +bgds); para.set("eddt", "" + eds);
	      para.set("bgsdt", "" +bgds); para.set("edsdt", "" + eds);
	      
	      // The slot ties the reply to hDtl and is released in finishExecute.
	      _slot = CmdHelper.getSlot(hDtl, true);
	      // The shared rows node is emptied and handed to UtilsMapPath, so the old track is gone
	      // while the query is pending.
	      TreeNode node = (TreeNode)UtilsApp.gsSwap().node("rows"); node.clear(); 
	      
	      UtilsMapPath.setPath((TreeNode)UtilsApp.gsSwap().node("rows"));
	      Command.send("901011", para, para, 0, _slot);   
    }  
    
    
    /**
     * Receives the query reply; the waiting dialog shown by onQueryHis is hidden on both the
     * finish and the exception path.
     */
    IAction.Delegate hDtl =new IAction.Delegate()
    {
        public void finishExecute(int code, TreeNode info)
        {
        	 UtilsDialog.hideWaiting();
             CmdHelper.delSlot(_slot);
             
        	// A nonzero code ends here with only the dialog hidden and the slot released.
        	if (code == 0)
        	{
        		 TreeNode node = info.node("body.rows"); 
                 // At least two points are needed for a track; zero or one shows the empty-result
                 // alert and leaves the current state.
                 if (node.size() > 1)
                 {
                	 if(_list != null) _list.setVisibility(View.GONE);
                	 // The rows become the path, positioned at the first point, before the UI
                	 // thread resets the slider and starts playback.
                	 UtilsMapPath.setPath(node); UtilsMapPath.setRunning(2); 
                	 UtilsMapPath.setPos(0);  
                	 _activity.runOnUiThread(new Runnable()
                     {
                         @Override
                         public void run()
                         { 
                        	 // doRun posts the first tick 50 ms ahead, and this runnable sets the
                        	 // slider maximum before returning, so the max is in place when that
                        	 // tick runs on the same thread.
                        	 _process.setProgress(0); _map.setMode(2); doRun(true);
                        	 _process.setMax(UtilsMapPath.maxPos()); 
                    	     _date.setText(DateTime.format(_bgdt, "Y-m-d", 0)); 
                         }  
                     }); 
                 }
                 else
                 {  
                    UtilsDialog.showAlert("lang.alert.device.901011_empty", null);  
                 }
        	}
       }
       public void exceptinExecute(int code, TreeNode info)
       {
        	 UtilsDialog.hideWaiting();
       }
       
       public void beginExecute(int code, TreeNode info)
       {
       }
       
       public void endExecute(int code, TreeNode info)
       {
       } 
   };
   
   private void initTitleView()
   {
   	Rect rect = new Rect();
   	// The title height is the larger of the built-in dimension and the configured height converted
   	// from dip: at density 2 a setting of 40 gives 80 px, which replaces a 48 px default.
   	int height = (int)getResources().getDimension(R.dimen.fragment_title_head);
   	if (_vcfg.has("titlebar.layout.height"))
   	{
   		int ch = DensityUtil.dip2px(getContext(),_vcfg.getInt("titlebar.layout.height"));
   		if (ch > height) height = ch;
   	}
   	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,	RelativeLayout.LayoutParams.MATCH_PARENT);
	   // In full-screen mode the title bar also covers the status bar, so its height grows by
	   // _sttop.
	   if (ScreenUtil.showFullScreen())
	   {
	   	lp.leftMargin = 0; lp.topMargin = 0;
	   	lp.width = ConfigActivity._width; lp.height = ConfigActivity._sttop + height;
	   }
	   else
	   {
	   	lp.leftMargin = 0; lp.topMargin = 0;
	   	lp.width = ConfigActivity._width; lp.height = height; 
	   }
	   _titleView.setLayoutParams(lp);
	   
   	rect.left = 0; rect.top = 0;
   	rect.right = ConfigActivity._width; rect.bottom =  height;
       _titleView.initView(rect);
       _titleView.setCommonTitle(0, 0, View.GONE,
       		View.GONE);
       
       _titleView.setConfig(this, _vcfg);
       
       _titleView.setBtnLeftOnclickListener(new View.OnClickListener()
       {
           @Override
           public void onClick(View v)
           {
           	// In list mode the back button first brings a hidden list back and leaves only when
           	// the list is already showing; other modes leave at once.
           	if (_vcfg.get("mode").equals("list"))
           	{
           		if(_list.getVisibility() ==  View.VISIBLE)
           		{
           			ControllerHelper.popControler(true);
           		}
           		else
           		{
           			_list.setVisibility(View.VISIBLE);
           		}
           	}
           	else ControllerHelper.popControler(true);
           }
       });
       
       _titleView.setBtnRightOnclickListener(new View.OnClickListener()
       {  
           @Override
           public void onClick(View v)
           {  
        	   // In list mode this toggles the panel, and hiding it opens the date picker to
        	   // choose another day.
        	   if (_list != null && mode.equals("list"))
          	   {
         		  if (_list.getVisibility() == View.GONE) _list.setVisibility(View.VISIBLE);
         		  else
         		  {
         			  _list.setVisibility(View.GONE);
         			 if (_pvTime != null)  _pvTime.show();
         		  }
                 }
           } 
       });
       
       RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
       		RelativeLayout.LayoutParams.MATCH_PARENT);
           // In full-screen mode, full set to "1" makes the frame start at the top and fill the
           // app height; otherwise it starts below the status bar and is shorter by the same
           // amount.
           if(ScreenUtil.showFullScreen())
           {
           	if(_vcfg.get("full").equals("1"))
           	{
           		lp1.leftMargin = 0;; lp1.topMargin = 0; 
           		lp1.width = ConfigActivity._width; lp1.height = ConfigActivity._app_height;
           	}
           	else
           	{
           		lp1.leftMargin = 0;; lp1.topMargin = ConfigActivity._sttop; 
           		lp1.width = ConfigActivity._width; lp1.height = ConfigActivity._app_height - ConfigActivity._sttop;
           	}
           }
           else
           {
           	lp1.leftMargin = 0;; lp1.topMargin = 0; 
           	lp1.width = ConfigActivity._width; lp1.height = ConfigActivity._app_height; 
           }
        // The frame keeps its real size in _iw/_ih and the config's width and height in _vw/_vh.
        _layout._iw = lp1.width; _layout._ih = lp1.height;
        
      TreeNode node = UtilsApp.gsAppCfg().node("widget.map.mapHistoryList");
      _layout._vw = node.getInt("width"); _layout._vh = node.getInt("height");
   	_layout.setLayoutParams(lp1);
   	rect.set(0, 0, lp1.width, lp1.height);
       // Builds the configured widgets into the frame; initView finds them through the returned
       // _vid.
       _vid = ViewHelper.create(node, _layout, rect);	
       ViewHelper.setTrans(_vid, this._trans);
   }
       
   @Override
   public  void refreshData(int key, TreeNode txn)
   {
   	// Runs only when a current device exists and a title is set, and posts the field and title
   	// updates to the UI thread since they change views.
   	if (UtilsField.curdev() != null && _title!= null)
   	{
   		 ConfigActivity.topActivity().runOnUiThread(new Runnable()
          {
              @Override
              public void run()
              {
                 TreeNode dev = UtilsField.curdev();
                 ViewHelper.updateField(_vid, dev);
                 if (_titleView != null) _titleView.refreshData(dev);
                IMap map = _map;
              }
          });
   	 }	
   }
   
   @Override
   public void viewDidLoad()
   { 
      // _vcfg has to be set before findView, which reads mode from it.
      _vcfg =  UtilsApp.gsAppCfg().node("widget.map.mapHistoryList");
      findView();
      initTitleView();
      initView(); 
      // _mapview comes from initView, so the map can only be created after it.
      _map = MapUtils.getMapView(UtilsField.getMapType(), _mapview);
      _map.onCreate(((ConfigActivity)_activity)._savedInstanceState);
      _map.setMode(2); 
   }
   
   @Override
   public void viewDidAppear()
   {
   	if (_vcfg != null)
   	{
       // In list mode the list view handles appearance; otherwise the date picker opens
       // automatically on the first appearance only.
       if (_vcfg.get("mode").equals("list"))
   		{
   			if (_listview != null) _listview.viewDidAppear();
   		}
   		else 	 
   		{
   			if (_init == 0 && _pvTime != null)
   			{
   				_init = 1;
   				_pvTime.show();
   			}
   		}	
   	}
   }
   
   @Override
   public void viewDidDisappear()
   {
   	if(_listview != null)  _listview.viewDidDisappear();
   }
   
   String mode;
   @Override
   public boolean popController()  //false exit, true not exit
   {
   	// Back with a hidden list in list mode reopens the list instead of leaving.
   	if(mode.equals("list") && _list !=null  && _list.getVisibility() == View.GONE)
   	{
   		_list.setVisibility(View.VISIBLE);
   		return true;
   	}
   	return false;
   }    


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        IMap map = _map;
        if(map != null)
        {
            map.onSaveInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onResume()
    {
        IMap map = _map;
        if(map != null)
        {
            map.onResume();
        	 // doRun(true) restarts playback, and only when it was running before the pause.
        	 if (_lastst >0)
        	 {
        		 _lastst = 0; doRun(true);
        	 }
        }       
    }

    @Override
    public void onPause()
    {
        IMap map = _map;
        if(map != null)
        {
            map.onPause();
        }
        // Playback stops while paused and its state is kept in _lastst for onResume.
        if(_running > 0)  { _lastst = _running; setRunning();};
    }

    @Override
    public void onDestroy()
    {
        IMap map = _map; 
        if(map != null)
        {
            map.onDestroy();
        }
    }

    /**
     * Built in initView only when a "submit" widget exists, so it may stay null.
     */
    TimePickerView _pvTime;
    
 	/**
 	 * Nonzero when playback was running at the last pause.
 	 */
 	int _lastst = 0;
    
}
