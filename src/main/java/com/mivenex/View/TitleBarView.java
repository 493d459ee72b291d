/*
 * Builds a configurable title bar for an Android screen and keeps its status icons and title in
 * step with the current device. initView creates every child view with pixel positions worked out
 * from the bar rectangle and hides them all. setConfig then reads a "titlebar" config node to
 * choose the background, colours, left and right actions, status-icon layout and the title tap
 * action. refreshData and updateTitle later update icons and text from the device node returned by
 * UtilsField.curdev(). Call initView first, because the other methods use its child views, and
 * call setConfig before refreshData or updateTitle, because both read _cfg.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Controller.VeclListController;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;

public class TitleBarView extends RelativeLayout {
    /**
     * Controller whose getTrans() result is passed to every click handler that setConfig installs;
     * it is read at click time, not at install time.
     */
    public ConfigController _ctrl;
    /**
     * Own copy of the bar rectangle; setConfig may lower its bottom when an offset is configured,
     * and every later size in setConfig is computed from its height.
     */
    Rect                    _rect;
    /**
     * Full-bar image layer; it is shown only when a background image is found in the config,
     * otherwise the bar's own background colour is used.
     */
    ImageView               _bg;
    ImageView               _st;
    /// 控制TOP时候，文字,不包含状态栏高度部分
    RelativeLayout          _bgly;
    public ImageView        _btnLeft;
    AutoFitTextView         _title;
    public ImageView        _btnRight;
    public AutoFitTextView  _txtRight;
    public AutoFitTextView  _txtLeft;
	Button                  _btnDown;
    ImageView               _gsmimg;
    /**
     * Layout params of the status icons are kept in fields because setConfig replaces them for the
     * "signal" and "left" layouts.
     */
    RelativeLayout.LayoutParams _pgsmimg;
    ImageView               _gpsimg;
    RelativeLayout.LayoutParams _pgpsimg;
    ImageView               _btimg;
    RelativeLayout.LayoutParams _pbtimg;
	ImageView               _timg;
    TextView                _gsmlab;
    TextView                _gpslab;
    TextView                _btlab;
    /**
     * Device field name taken from the left config; when it is not empty, refreshData shows the
     * left button only while that field of the device equals "1".
     */
    String                  _lfield     = "";
    /**
     * Config nodes: _cfg is the "titlebar" child, and _lcfg and _rcfg are its "left" and "right"
     * children, which the click handlers read when tapped.
     */
    TreeNode                _cfg;
    TreeNode                _lcfg;
    TreeNode                _rcfg;
    /**
     * Status-bar height, recorded only when the full-screen branch of initView runs; it stays 0
     * otherwise.
     */
    float                   _topsp      = 0;
    /**
     * Device list screen, created again on each title tap while a device is current.
     */
    private VeclListController _vecllist;

    /**
     * Context from the constructor; initView stops early when it is null.
     */
    private Context mContext;

    public TitleBarView(Context context) {
        super(context);
        mContext = context;
    }

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

	/**
	 * Sizes are pixels and mostly multiples of the bar height h. With h=100 and width w=1000, the
	 * title is 700 wide at x=150, the left button is a 90-pixel square at (5,5), the right button
	 * starts at x=900, and the three status icons start at x=940, 880 and 820.
	 */
	public void initView(Rect rtBar) {
        // new Rect copies the caller's rectangle, so later edits to _rect in setConfig leave the
        // caller's object unchanged.
        _rect = new Rect(rtBar);
        // Without a context no child view is created, and setConfig then stops at its _bg null
        // check.
        if (null==mContext) { return; }

	    RelativeLayout.LayoutParams lyPic = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // In full-screen mode the background grows by the status-bar height so it also covers the
        // area behind the status bar; the content layer is pushed down by the same amount further
        // on. With h=100 and _sttop=60, the background is 160 tall and the controls start at y=60.
        if (ScreenUtil.showFullScreen()) {
	        lyPic.leftMargin = 0;
	        lyPic.topMargin = 0;
	        lyPic.width = rtBar.width();
	        lyPic.height = rtBar.height() + ConfigActivity._sttop;
            _topsp = ConfigActivity._sttop;
        } else {
            lyPic.leftMargin = 0;
            lyPic.topMargin = 0;
            lyPic.width = rtBar.width();
            lyPic.height = rtBar.height();
        }
        // _bg is added before _bgly, so it is drawn underneath the controls.
        _bg = new ImageView(getContext());
        this.addView(_bg, lyPic);

	    RelativeLayout.LayoutParams lyPic1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Moves the content layer below the status bar in full-screen mode, so the controls line
        // up with the lower part of _bg.
        if (ScreenUtil.showFullScreen()) {
            lyPic1.leftMargin = 0;
            lyPic1.topMargin = (int)ConfigActivity._sttop;
            lyPic1.width = rtBar.width();
            lyPic1.height = rtBar.height();
        } else {
            lyPic1.leftMargin = 0;
            lyPic1.topMargin = 0;
            lyPic1.width = rtBar.width();
            lyPic1.height = rtBar.height();
        }
	    _bgly = new RelativeLayout(getContext());
        this.addView(_bgly, lyPic1);
        
	    RelativeLayout.LayoutParams lyPic2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    lyPic2.leftMargin = 0;
	    lyPic2.topMargin = 0;
	    lyPic2.width = rtBar.width();
	    lyPic2.height = rtBar.height();
	    _st = new ImageView(getContext());
	
	    // title label,中心,大小中等，文字比较大
	    float left = 0 + rtBar.height()*1.5f;
	    float top = 0;
	    float width = rtBar.width() - rtBar.height()*3;
	    float height = rtBar.height()*1;
	    
	    RelativeLayout.LayoutParams lyTitle = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    lyTitle.leftMargin = (int)left;
	    lyTitle.topMargin = (int)top;
	    lyTitle.width = (int)width;
	    lyTitle.height = (int)height;
	    _title = new AutoFitTextView(getContext());
	    _bgly.addView(_title, lyTitle);
	    _title.setTextColor(DensityUtil.getRgb("ffa500"));
	    _title.setGravity(Gravity.CENTER);
	    _title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_title.getContext(), height * 0.42f));
	
	    // left button
	    left = rtBar.height()*0.05f;
	    top = rtBar.height()*0.05f;
	    width = rtBar.height()*0.9f;
	    height = rtBar.height()*0.9f;
	    
	    RelativeLayout.LayoutParams lyBtn = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    lyBtn.leftMargin = (int)left;
	    lyBtn.topMargin = (int)top;
	    lyBtn.width = (int)width;
	    lyBtn.height = (int)height;
	    _btnLeft = new ImageView(getContext());
	    _bgly.addView(_btnLeft, lyBtn);
        
	    // lefttext
	    top = rtBar.height()*0.1f;
	    width = rtBar.height()*1.8f;
	    height = rtBar.height()*0.8f;
	    
	    RelativeLayout.LayoutParams lyLeft = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    lyLeft.leftMargin = (int) (left + rtBar.height()*0.9f);
	    lyLeft.topMargin = (int)top;
	    lyLeft.width = (int)width;
	    lyLeft.height = (int)height;
	    _txtLeft = new AutoFitTextView(getContext());
	    _bgly.addView(_txtLeft, lyLeft);
	    _txtLeft.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

	    // right button
	    top = rtBar.height()*0.05f;
	    width = height = rtBar.height() * 0.9f;

	    left = rtBar.width()-rtBar.height();
	    
	    RelativeLayout.LayoutParams lyDrown = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    lyDrown.leftMargin = (int)left;
	    lyDrown.topMargin = (int)top;
	    lyDrown.width = (int)width;
	    lyDrown.height = (int)height;
	    _btnRight = new ImageView(getContext());
	    _bgly.addView(_btnRight, lyDrown);

	    // rightText
	    top = rtBar.height()*0.2f;
	    width = rtBar.height()*1.8f;
	    height = rtBar.height()*0.6f;
	    
	    left =rtBar.width() - rtBar.height() * 2;
	    
	    RelativeLayout.LayoutParams lyRight = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    lyRight.leftMargin = (int)left;
	    lyRight.topMargin = (int)top;
	    lyRight.width = (int)width;
	    lyRight.height = (int)height;
	    _txtRight = new AutoFitTextView(getContext());
	    _bgly.addView(_txtRight, lyRight);
	    _txtRight.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

	    // down button
	    top = rtBar.height() * 0.05f;
	    left = rtBar.width() * 0.6f;
	    width = rtBar.height() * 0.9f;
	    height = rtBar.height() * 0.9f;
	    
	    RelativeLayout.LayoutParams lyDown = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    lyDown.leftMargin = (int)left;
	    lyDown.topMargin = (int)top;
	    lyDown.width = (int)width;
	    lyDown.height = (int)height;
	    _btnDown = new Button(getContext());
	    _bgly.addView(_btnDown, lyDown);
	        
	    // topimg 第1个
	    top = rtBar.height()*0.2f;
	    left =rtBar.width() - rtBar.height()*0.6f;
	    width = rtBar.height()*0.3f;
	    height = rtBar.height()*0.3f;
	    _pgsmimg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    _pgsmimg.leftMargin = (int)left;
	    _pgsmimg.topMargin = (int)top;
	    _pgsmimg.width = (int)width;
	    _pgsmimg.height = (int)height;
	    _gsmimg = new ImageView(getContext());
	    _bgly.addView(_gsmimg, _pgsmimg);
	    
	    //toplab 第1个下面的文字
	    top = rtBar.height()*0.5f;
	    left =rtBar.width() - rtBar.height()*0.9f;
	    width = rtBar.height()*0.9f;
	    height = rtBar.height()*0.4f;
	    
	    RelativeLayout.LayoutParams lyTitle2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    lyTitle2.leftMargin = (int)left;
	    lyTitle2.topMargin = (int)top;
	    lyTitle2.width = (int)width;
	    lyTitle2.height = (int)height;
	    _gsmlab = new TextView(getContext());
	    _bgly.addView(_gsmlab, lyTitle2);
	    _gsmlab.setText("GSM");
	    _gsmlab.setTextColor(DensityUtil.getRgb("ffa500"));
	    _gsmlab.setGravity(Gravity.CENTER);
	    // Label text is half the label height here; the GPS label below uses 0.6 of its height
	    // instead.
	    _gsmlab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_title.getContext(), height * 0.5f));
	    
	    // topimg 第2个
	    top = rtBar.height()*0.2f;
	    left =rtBar.width() - rtBar.height()*1.2f;
	    width = rtBar.height()*0.3f;
	    height = rtBar.height()*0.3f;
	    
	    _pgpsimg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    _pgpsimg.leftMargin = (int)left;
	    _pgpsimg.topMargin = (int)top;
	    _pgpsimg.width = (int)width;
	    _pgpsimg.height = (int)height;
	    _gpsimg = new ImageView(getContext());
	    _bgly.addView(_gpsimg, _pgpsimg);

	    //toplab 第2个下面的文字
	    top = rtBar.height()*0.5f;
	    left =rtBar.width() - rtBar.height()*1.50f;
	    width = rtBar.height()*0.9f;
	    height = rtBar.height()*0.4f;
	    
	    RelativeLayout.LayoutParams lyTitle3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    lyTitle3.leftMargin = (int)left;
	    lyTitle3.topMargin = (int)top;
	    lyTitle3.width = (int)width;
	    lyTitle3.height = (int)height;
	    _gpslab = new TextView(getContext());
	    _bgly.addView(_gpslab, lyTitle3);
	    _gpslab.setText("GPS");
	    _gpslab.setTextColor(DensityUtil.getRgb("ffa500"));
	    _gpslab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_title.getContext(), height * 0.6f));
	    _gpslab.setGravity(Gravity.CENTER);
	
	    // topimg 第3个
	    top = rtBar.height()*0.2f;
	    left =rtBar.width() - rtBar.height()*1.8f;
	    width = rtBar.height()*0.3f;
	    height = rtBar.height()*0.3f;
	    _pbtimg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    _pbtimg.leftMargin = (int)left;
	    _pbtimg.topMargin = (int)top;
	    _pbtimg.width = (int)width;
	    _pbtimg.height = (int)height;
	    _btimg = new ImageView(getContext());
	    _bgly.addView(_btimg, _pbtimg);

	    //toplab 第3个下面的文字
	    top = rtBar.height()*0.5f;
	    left =rtBar.width() - rtBar.height()*2.10f;
	    width = rtBar.height()*0.9f;
	    height = rtBar.height()*0.4f;
	    
	    RelativeLayout.LayoutParams lyTitle4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    lyTitle4.leftMargin = (int)left;
	    lyTitle4.topMargin = (int)top;
	    lyTitle4.width = (int)width;
	    lyTitle4.height = (int)height;
        _btlab = new TextView(getContext());
	    _bgly.addView(_btlab, lyTitle4);
        _btlab.setText("BT");
        _btlab.setTextColor(DensityUtil.getRgb("ffa500"));
        _btlab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_title.getContext(), height * 0.5f));
        _btlab.setGravity(Gravity.CENTER);
	    
	    // Every control starts hidden; setConfig, setCommonTitle and setTitleText decide which
	    // ones appear.
	    _bg.setVisibility(View.GONE);
	    _btnLeft.setVisibility(View.GONE);
	    _txtLeft.setVisibility(View.GONE);
	    _btnRight.setVisibility(View.GONE);
	    _txtRight.setVisibility(View.GONE);
	    _title.setVisibility(View.GONE);
	    _btnDown.setVisibility(View.GONE);
	    _gpslab.setVisibility(View.GONE);
	    _gpsimg.setVisibility(View.GONE);
	    _gsmlab.setVisibility(View.GONE);
	    _gsmimg.setVisibility(View.GONE);
        _btlab.setVisibility(View.GONE);
        _btimg.setVisibility(View.GONE);
	    // Default left icon pair: the first image is shown at rest and the second while pressed.
	    setLeftImage("images/btn_left_white.png", "images/btn_left_blue.png");
	}
    
    /**
     * Each argument is a View visibility constant. back sets the left button, title1 the title,
     * title2 the down button and title3 the right button.
     */
    public void setCommonTitle(int back, int title1, int title2, int title3) {
        _btnLeft.setVisibility(back);
        _btnRight.setVisibility(title3);
        _title.setVisibility(title1);
        _btnDown.setVisibility(title2);
    }
    
    /**
     * Setting text also makes the title visible, so callers need no separate visibility call.
     */
    public  void setTitleText(String t) {
        _title.setText(t);
        if (_title.getVisibility() != View.VISIBLE) {
        	_title.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The same listener goes on the left icon and the left text so both react alike. If setConfig
     * later makes the left side visible, it replaces the icon's listener.
     */
    public void setBtnLeftOnclickListener(OnClickListener onClickListener) {
        _btnLeft.setOnClickListener(onClickListener);
        _txtLeft.setOnClickListener(onClickListener);
    }
    
    /**
     * The right icon and right text share one listener; setConfig may replace either one when the
     * right side is configured.
     */
    public void setBtnRightOnclickListener(OnClickListener onClickListener) {
        _btnRight.setOnClickListener(onClickListener);
        _txtRight.setOnClickListener(onClickListener);
    }
    
    /**
     * Reads the "titlebar" child of cfg. The background and text colour come either from that node
     * or from an app-config node named by "bglink". The left and right sides, status icons and
     * device-name tap are then applied in order, and each step may change layouts set by an
     * earlier one.
     */
    public void setConfig(ConfigController np, TreeNode cfg) {
        _cfg = cfg.node("titlebar");
        _ctrl = np;
        // _cfg and _ctrl are stored before this check, so refreshData and updateTitle can still
        // read the config when initView built no views.
        if (_bg == null) {
        	return;
        }
        // A hidden bar returns at once, so no listeners, icons or colours are applied.
        if (_cfg.get("hidden").equals("1")) {
        	setVisibility(View.GONE);
        	return;
        }
        // offset is a fraction of the bar height removed from both the top and the bottom of the
        // content layer. With h=100 and offset 0.1, _bgly gets top margin 10 and height 80, and
        // _rect.bottom becomes 90 when _rect.top is 0, so later sizes in this method use height
        // 90.
        if (_cfg.getFloat("offset") > 0.0f) {
            RelativeLayout.LayoutParams lyPic1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lyPic1.leftMargin = _rect.left;
            lyPic1.topMargin = (int)(_rect.height()*_cfg.getFloat("offset"));
            lyPic1.width = _rect.width();
            lyPic1.height = (int)(_rect.height()*(1-(_cfg.getFloat("offset")*2)));
            _rect.bottom = (int)(_rect.height()*(1-_cfg.getFloat("offset")));
	    	_bgly.setLayoutParams(lyPic1);
            this.reinitView(_rect);
        }
        
        // With no bglink, styling comes from this node's own keys, falling back to app-wide
        // "widget.style.titlebar" keys. With a bglink, the app-config node of that name (dnode)
        // supplies the styling and may also supply the left icon and left text.
        String bglnkName = _cfg.get("bglink");
        TreeNode dnode = null;
        String srv;
        if (bglnkName.isEmpty()) {
	        String bgimage = _cfg.get("background.image");
	        // Background order: this node's image, then the app-wide image, then a colour. "clear"
	        // removes the background, any other non-empty value is a hex colour, and an empty
	        // value gives the default colour.
	        if (bgimage.isEmpty()) {
	            bgimage = UtilsApp.gsAppCfg().get("widget.style.titlebar.background.image");
	        }
	        if (!bgimage.isEmpty()) {
	            _bg.setVisibility(View.VISIBLE);
	            _bg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bgimage));
	        } else {
	            String bgcolor = _cfg.get("background.color");
	            if (bgcolor.equals("clear")) {
	                this.setBackgroundResource(0);
	            } else if (!bgcolor.isEmpty()) {
	                this.setBackgroundColor(DensityUtil.getRgb(bgcolor));
	            } else {
	                this.setBackgroundColor(DensityUtil.getRgb("33ccff"));
	            }
	        }
	        
	        if (bgimage.isEmpty()) {
	            srv = UtilsApp.gsAppCfg().get("widget.style.titlebar.background.status");
	        }
	        
	        // The down button shows only when "text.drowicon" is exactly "1"; any other value,
	        // including empty, hides it.
	        srv = _cfg.get("text.drowicon");
	        if (srv.equals("1")) {
		        _btnDown.setVisibility(View.VISIBLE);
	        } else {
		        _btnDown.setVisibility(View.GONE);
	        }
	
	        String color = _cfg.get("text.color");
	        // Title colour order: this node, then the app-wide titlebar colour, then white.
	        if (color.isEmpty()) {
	            color = UtilsApp.gsAppCfg().get("widget.style.titlebar.text.color");
	        }
	        if (!color.isEmpty()) {
	            _title.setTextColor(DensityUtil.getRgb(color));
	        } else {
	            _title.setTextColor(DensityUtil.getRgb("FFFFFF"));
	        }
        } else {
        	// Every style read in this branch comes from the linked node; the titlebar node's own
        	// background keys are not used here.
        	dnode = UtilsApp.gsAppCfg().node(_cfg.get("bglink"));
	        String bgimage = dnode.get("background.image");
	        if (!bgimage.isEmpty()) {
	            _bg.setVisibility(View.VISIBLE);
	            _bg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bgimage));
	        } else {
	            String bgcolor = dnode.get("background.color");
	            if (bgcolor.equals("clear")) {
	                this.setBackgroundResource(0);
	            } else if (!bgcolor.isEmpty()) {
	                this.setBackgroundColor(DensityUtil.getRgb(bgcolor));
	            } else {
	                this.setBackgroundColor(DensityUtil.getRgb("33ccff"));
	            }
	        }
	        
	        // text.size is a factor of 60% of the bar height: 0.5 with h=100 gives 0.5*100*0.6=30
	        // pixels. A value at or below 0.001 keeps the size set in initView.
	        float tsize = dnode.getFloat("text.size");
	        if (tsize > 0.001) {
	        	_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_title.getContext(), tsize * _rect.height() * 0.6f));
	        }
	        
	        srv = dnode.get("text.drowicon");
	        if (srv.equals("1")) {
		        _btnDown.setVisibility(View.VISIBLE);
	        } else {
		        _btnDown.setVisibility(View.GONE);
	        }
	
	        String color = dnode.get("text.color");
	        if (color.isEmpty()) {
	            color = UtilsApp.gsAppCfg().get("widget.style.titlebar.text.color");
	        }
	        if (!color.isEmpty()) {
	            _title.setTextColor(DensityUtil.getRgb(color));
	        } else {
	            _title.setTextColor(DensityUtil.getRgb("FFFFFF"));
	        }
        }
        
        _cfg.get("text.font").isEmpty();
        
        // text.image is always read from the titlebar node, whichever branch ran above, and it
        // makes the title visible even without title text.
        String bgimage = _cfg.get("text.image");
        if (!bgimage.isEmpty()) {
            _title.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bgimage));
            _title.setVisibility(View.VISIBLE);
        }
        
        // The left side is set up only when the key equals "1"; otherwise the left button keeps
        // whatever initView or setCommonTitle gave it.
        srv = _cfg.get("left.visibile");
        if (srv.equals("1")) {
	        _btnLeft.setVisibility(View.VISIBLE);
	        
	        _lcfg = _cfg.node("left");
	        // width and height are multiples of the bar height for an enlarged left icon; they are
	        // applied last and override the earlier left layouts.
	        float mw = _lcfg.getFloat("width");
	        float mh = _lcfg.getFloat("height");
	        String image = "";
	        String bimage = "";
	        // A non-empty icon in the linked style node wins over the left node's icon; the
	        // pressed image comes from the same source.
	        if (null!=dnode && !dnode.get("icon").isEmpty()) {
	            image = dnode.get("icon");
	            bimage = dnode.get("icon_sel");
	        } else {
		        image = _lcfg.get("icon");
		        bimage = _lcfg.get("icon_sel");
	        }
	        _lfield = _lcfg.get("field");
	        
	        // 显示文字
	        if (null!=dnode && !dnode.get("lefttext").isEmpty()) {
	        	//left icon
	    	    float top = _rect.height() * 0.05f;
	    	    float left = _rect.height() * 0.1f;
	    	    float width = _rect.height() * 0.45f;
	    	    float height = _rect.height() * 0.9f;
	    	    
	    	    RelativeLayout.LayoutParams lyBtn = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		        lyBtn.leftMargin = (int)left;
		        lyBtn.topMargin = (int)top;
		        lyBtn.width = (int)width;
		        lyBtn.height = (int)height;
		        _btnLeft.setLayoutParams(lyBtn);
	    	    
	        	top = _rect.height() * 0.15f;
	    	    left = left + width;
	    	    width = _rect.height() * 1.8f;
	    	    height = _rect.height() * 0.7f;
	    	    
			    RelativeLayout.LayoutParams lyLeft = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			    lyLeft.leftMargin = (int) left;
			    lyLeft.topMargin = (int)top;
			    lyLeft.width = (int)width;
			    lyLeft.height = (int)height;
	        	_txtLeft.setLayoutParams(lyLeft);
	        	// The configured value is passed through Lang.get before display, and the text's
	        	// colour changes only if "leftcolor" is set.
	        	_txtLeft.setText(Lang.get(dnode.get("lefttext")));
	        	_txtLeft.setVisibility(View.VISIBLE);
	        	setLeftImage(image, bimage);
	
	        	String lcolor = dnode.get("leftcolor");
	        	if (!lcolor.isEmpty()) {
	        		_txtLeft.setTextColor(DensityUtil.getRgb(lcolor));
	        	}
	        } else if (!image.isEmpty()) {
		        setLeftImage(image, bimage);
	        } else {
	            setLeftImage("images/btn_left_white.png", "images/btn_left_blue.png");
	        }
	        // This replaces any icon listener set through setBtnLeftOnclickListener; the left text
	        // keeps its listener. The tap passes the left node and the controller's getTrans()
	        // value to CmdHelper.viewAction.
	        _btnLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					CmdHelper.viewAction(-1, _lcfg, null, _ctrl.getTrans());
				}
	        });
	        
	        // 设置大图片
	        if (mw > 0.01 && mh > 0.01) {
		        RelativeLayout.LayoutParams lyBtn = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		        float top = (float)_rect.height() * 0.0f;
		        float left = (float)(_rect.height() * 0.05f);
			    float width = (float)(_rect.height() * mw * 1.0f);
			    float height = (float)(_rect.height() * mh * 1.0f);
		        lyBtn.leftMargin = (int)left;
		        lyBtn.topMargin = (int)top;
		        lyBtn.width = (int)width;
		        lyBtn.height = (int)height;
		        _btnLeft.setLayoutParams(lyBtn);
	        }
	    }

	    // On the right, text wins over the icon. With no text, the icon button is shown and runs
	    // CmdHelper.viewAction. With text, the label is shown and runs ControllerHelper.execute.
	    // Images are set only when "icon" is non-empty.
	    srv = _cfg.get("right.visibile");
	    if (srv.equals("1")) {
	        _rcfg = _cfg.node("right");
	        String rtext = _rcfg.get("text");
	        if (rtext.isEmpty()) {
		        String image = _rcfg.get("icon");
		        String bimage = _rcfg.get("icon_sel");
		        if (!image.isEmpty()) {
			        setRightImage(image, bimage);
		        }
		        _btnRight.setVisibility(View.VISIBLE);
		        _btnRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						CmdHelper.viewAction(0, _rcfg, null, _ctrl.getTrans());
					}
		        });
	        } else {
	        	_txtRight.setText(Lang.get(rtext));
	        	_txtRight.setVisibility(View.VISIBLE);
	        	if (!_rcfg.get("color").isEmpty()) {
	        		_txtRight.setTextColor(DensityUtil.getRgb(_rcfg.get("color")));
	        	}
	        	_txtRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ControllerHelper.execute(_rcfg, _ctrl.getTrans());
					}
		        });
	        }
	    }
	    
	    // The title text comes from the outer cfg's "title" key, not from the titlebar node.
	    if (!cfg.get("title").isEmpty()) {
	        _title.setVisibility(View.VISIBLE);
	        _title.setText(Lang.get(cfg, "title"));
	    }
	    
	    // Status modes: "1" keeps the initView layout with labels, "signal" and "left" move the
	    // icons and hide the labels, and any other value leaves them hidden. The BT pair shows
	    // only when UtilsField.supportBtBle() is true.
	    if (_cfg.get("showstate").equals("1")) {
	        _gpslab.setVisibility(View.VISIBLE);
	        _gpsimg.setVisibility(View.VISIBLE);
	        _gsmlab.setVisibility(View.VISIBLE);
	        _gsmimg.setVisibility(View.VISIBLE);
            if (UtilsField.supportBtBle()) {
                _btlab.setVisibility(View.VISIBLE);
                _btimg.setVisibility(View.VISIBLE);
            }
	    } else if (_cfg.get("showstate").equals("signal")) {
	        _gpslab.setVisibility(View.GONE);
	        _gsmlab.setVisibility(View.GONE);
            _btlab.setVisibility(View.GONE);
        
	        // status icons
	        float top = (float)_rect.height()*0.15f;
	        float left = (float)(_rect.width() - (_rect.height() * 1.5f));
	        float width = (float)(_rect.height() * 0.7f);
	        float height = (float)(_rect.height() * 0.7f);
	        _pgsmimg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	        _pgsmimg.leftMargin = (int)left;
	        _pgsmimg.topMargin = (int)top;
	        _pgsmimg.width = (int)width;
	        _pgsmimg.height = (int)height;
	    
	        top = (float)_rect.height()*0.15f;
	        left =(float)(_rect.width() - (_rect.height() * 0.75f));
	        width = (float)(_rect.height() * 0.7f);
	        height = (float)(_rect.height() * 0.7f);
	        _pgpsimg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	        _pgpsimg.leftMargin = (int)left;
	        _pgpsimg.topMargin = (int)top;
	        _pgpsimg.width = (int)width;
	        _pgpsimg.height = (int)height;
	        
	        _gpsimg.setVisibility(View.VISIBLE);
	        _gsmimg.setVisibility(View.VISIBLE);
	        // The new params replace the ones set in initView, and the fields now hold the new
	        // params.
	        _gpsimg.setLayoutParams(_pgpsimg);
	        _gsmimg.setLayoutParams(_pgsmimg);

            top = (float)_rect.height()*0.15f;
            left =(float)(_rect.width() - (_rect.height() * 2.1f));
            width = (float)(_rect.height() * 0.7f);
            height = (float)(_rect.height() * 0.7f);
            _pbtimg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            _pbtimg.leftMargin = (int)left;
            _pbtimg.topMargin = (int)top;
            _pbtimg.width = (int)width;
            _pbtimg.height = (int)height;
            _btimg.setLayoutParams(_pbtimg);
            
            if (UtilsField.supportBtBle()) {
	            _btimg.setVisibility(View.VISIBLE);
	            _btlab.setVisibility(View.GONE);
	        } else {
	            _btimg.setVisibility(View.GONE);
	            _btlab.setVisibility(View.GONE);
	        }
	    } else if (_cfg.get("showstate").equals("left")) {
	        _gpslab.setVisibility(View.GONE);
	        _gsmlab.setVisibility(View.GONE);
            _btlab.setVisibility(View.GONE);
        
	        // status icons
	        float top = (float)_rect.height()*0.05f;
	        float left = (float)(_rect.height() * 0.05f);
	        float width = (float)(_rect.height() * 0.9f);
	        float height = (float)(_rect.height() * 0.9f);
	        _pgsmimg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	        _pgsmimg.leftMargin = (int)left;
	        _pgsmimg.topMargin = (int)top;
	        _pgsmimg.width = (int)width;
	        _pgsmimg.height = (int)height;
	    
	        top = (float)_rect.height()*0.05f;
	        left += (float)(_rect.height() * 0.75f);
	        width = (float)(_rect.height() * 0.9f);
	        height = (float)(_rect.height() * 0.9f);
	        _pgpsimg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	        _pgpsimg.leftMargin = (int)left;
	        _pgpsimg.topMargin = (int)top;
	        _pgpsimg.width = (int)width;
	        _pgpsimg.height = (int)height;
	        
	        _gpsimg.setVisibility(View.VISIBLE);
	        _gsmimg.setVisibility(View.VISIBLE);
	        _gpsimg.setLayoutParams(_pgpsimg);
	        _gsmimg.setLayoutParams(_pgsmimg);

            top = (float)_rect.height()*0.05f;
            left += (float)(_rect.height() * 0.75f);
            width = (float)(_rect.height() * 0.9f);
            height = (float)(_rect.height() * 0.9f);
            _pbtimg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            _pbtimg.leftMargin = (int)left;
            _pbtimg.topMargin = (int)top;
            _pbtimg.width = (int)width;
            _pbtimg.height = (int)height;
            _btimg.setLayoutParams(_pbtimg);
            
            if (UtilsField.supportBtBle()) {
	            _btimg.setVisibility(View.VISIBLE);
	            _btlab.setVisibility(View.GONE);
	        } else {
	            _btimg.setVisibility(View.GONE);
	            _btlab.setVisibility(View.GONE);
	        }
	    }
	    
	    // Either key equal to "1" shows the right button and the title. The tap handler is added
	    // unless showdevlist is exactly "0", so showdevname "1" with an empty showdevlist still
	    // adds it.
	    srv = _cfg.get("showdevname");
	    if (srv.equals("1") || _cfg.get("showdevlist").equals("1")) {
	        _btnRight.setVisibility(View.VISIBLE);
	        _title.setVisibility(View.VISIBLE);
	        if (!_cfg.get("showdevlist").equals("0")) {
                _title.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

                        // With no current device the tap calls SendAction.bindDevice(). Otherwise
                        // it builds a new device list controller and adds it to the top activity,
                        // once per tap.
                        if (null == UtilsField.curdev()) {
							SendAction.bindDevice();
						}
						else {
							_vecllist = new VeclListController(getContext());
							_vecllist.viewDidLoad();
							_vecllist.setTitle("VeclListController");
							ConfigActivity.topActivity().addWidget(_vecllist, true);
						}
					};
		        });
	        }
	    }
    }
    
	/**
	 * Runs only when "showdevname" is "1", and sets the title to the bound value or to an empty
	 * string when there is no binding. It needs setConfig to have run first, because _cfg is read
	 * without a null check.
	 */
	public void updateTitle() {
		do {
			String srv = _cfg.get("showdevname");
			if (srv.equals("1")) {
				String nm = "";
				if (ViewHelper.hasBind(_cfg)) {
					nm = ViewHelper.getBind(_cfg);
				}
        
		        _title.setText(nm);
			}    		
		} while(false);
	}
    
    /**
     * Sets the resting image, then installs a touch listener that shows the pressed image on
     * ACTION_DOWN and the resting image on any other action, including moves. Each call replaces
     * the previous touch listener.
     */
    public void setRightImage(final String left, final String back_sel) {
    	// topbutton
        _btnRight.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), left));
        _btnRight.setOnTouchListener(new ImageView.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                _btnRight.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), back_sel));
	            } else {
	                _btnRight.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), left));
	            }
	            // Returning false leaves the touch event unconsumed, so the click listener still
	            // fires.
	            return false;
			}
        });
    }
   
	/**
	 * Same press-swap behaviour as setRightImage, applied to the left button; initView and
	 * setConfig both use it.
	 */
	public void setLeftImage(final String left, final String back_sel) {
    	// topbutton
        _btnLeft.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), left));
        _btnLeft.setOnTouchListener(new ImageView.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	            if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                _btnLeft.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), back_sel));
	            } else {
	                _btnLeft.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), left));
	            }
	            return false;
			}
        });
    }

    /**
     * Updates the bar from the current device, read from UtilsField.curdev(), and its "lloc"
     * child, which holds the online flags. It returns without change when there is no device or
     * setConfig has not stored a config.
     */
    public void refreshData(TreeNode nd) {
    	TreeNode dnode = UtilsField.curdev();
        if (dnode == null)
        	return;
        if (_cfg == null)
        	return;
        if (_cfg.get("hidden").equals("1")) {
        	setVisibility(View.GONE);
        	return;
        }
        
        TreeNode lloc = dnode.node("lloc");
        // With left.bind set to "gsmol", the left button is visible only while the device's gsmol
        // flag is "1".
        String srv = _cfg.get("left.bind");
        if (srv.equals("gsmol")) {
            srv = lloc.get("gsmol");
            if (srv.equals("1")) {
	            _btnLeft.setVisibility(View.VISIBLE);
            } else {
	            _btnLeft.setVisibility(View.GONE);
            }
        }
        
        // Mode "1" uses one online/offline image pair for GPS and GSM, chosen by flags greater
        // than 0. Bluetooth is online when connected and BLESend is valid, shows the check image
        // when connected but not valid, and is offline when disconnected.
        srv = _cfg.get("showstate");
        if (srv.equals("1")) {
	        int gpsolflg = UtilsField.getStGpsOnline(lloc);
	        int gsmolflg = UtilsField.getStGsmOnline(lloc);
	
	        String gpsimage = "images/main_dev_state_offline.png";
	        String gsmimage = "images/main_dev_state_offline.png";
	        if (gpsolflg > 0)
	            gpsimage = "images/main_dev_state_online.png";
	        if (gsmolflg > 0) {
	            gsmimage = "images/main_dev_state_online.png";
	        }
	        
	        _gsmimg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), gsmimage));
	        _gpsimg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), gpsimage));
            if (UtilsField.supportBtBle()) {
                String btimage = "images/main_dev_state_online.png";
                if (BluetoothControl.isConnected()) {
                    if (!BLESend.isValid())
                        btimage = "images/main_dev_state_check.png";
                }
                else {
                    btimage = "images/main_dev_state_offline.png";
                }

                _btimg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), btimage));

                // The BT icon and label are shown again together only when the icon was GONE,
                // which covers BT support appearing after setConfig ran.
                if (_btimg.getVisibility() == View.GONE) {
                    _btimg.setVisibility(View.VISIBLE);
                    _btlab.setVisibility(View.VISIBLE);
                }
            } else {
                _btimg.setVisibility(View.GONE);
                _btlab.setVisibility(View.GONE);
            }
	    } else if (_cfg.get("showstate").equals("signal")) {
	        int gpsolflg = UtilsField.getStGpsOnline(lloc);
	        int gsmolflg = UtilsField.getStGsmOnline(lloc);
	
	        String gpsimage = "images/car_state_gps_dis.png";
	        String gsmimage = "images/car_state_gsm_dis.png";
	        if (gpsolflg > 0) {
	            gpsimage = UtilsApp.gsAppCfg().get("widget.root.status.icon.gpsol");
	            if (gpsimage.isEmpty())
	            	gpsimage = "images/car_state_gps_con.png";
	        } else {
	            gpsimage = UtilsApp.gsAppCfg().get("widget.root.status.icon.gpsof");
	            if (gpsimage.isEmpty())
	            	gpsimage = "images/car_state_gps_dis.png";
	        }
	        
	        if (gsmolflg > 0) {
	            gsmimage = UtilsApp.gsAppCfg().get("widget.root.status.icon.gsmol");
	            if (gsmimage.isEmpty()) {
	            	// The default GSM image number comes from gsmst parsed as an int: "03" gives
	            	// car_state_gsm_con3.png, and empty is treated as "00", giving con0. A
	            	// non-numeric gsmst makes Integer.parseInt throw NumberFormatException.
	            	String st = lloc.get("gsmst");
	                if (st.isEmpty())
	                    st = "00";
	                gsmimage = "images/car_state_gsm_con" + Integer.parseInt(st) + ".png";
	            }
	        } else {
	            gsmimage = UtilsApp.gsAppCfg().get("widget.root.status.icon.gsmof");
	            if (gsmimage.isEmpty())
	            	gsmimage = "images/car_state_gsm_dis.png";
	        }
	        
	        _gsmimg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), gsmimage));
	        _gpsimg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), gpsimage));
            if (UtilsField.supportBtBle()) {
                String btimage = "images/car_state_bt_off.png";
                if (BluetoothControl.isConnected()) {
                    if (BLESend.isValid()) {
                        btimage = UtilsApp.gsAppCfg().get("widget.root.status.icon.btol");
                        if (btimage.isEmpty())
                            btimage = "images/car_state_bt_on.png";
                    } else {
                        btimage = UtilsApp.gsAppCfg().get("widget.root.status.icon.btcn");
                        if (btimage.isEmpty())
                            btimage = "images/car_state_bt_valid.png";
                    }
                }
                else {
                    btimage = UtilsApp.gsAppCfg().get("widget.root.status.icon.btof");
                    if (btimage.isEmpty())
                    	btimage = "images/car_state_bt_off.png";
                }

                _btimg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), btimage));

                // In this mode only the BT icon is shown again; its label stays hidden.
                if (_btimg.getVisibility() == View.GONE) {
                    _btimg.setVisibility(View.VISIBLE);
                    _btlab.setVisibility(View.GONE);
                }
            } else {
                _btimg.setVisibility(View.GONE);
                _btlab.setVisibility(View.GONE);
            }
	    } else if (_cfg.get("showstate").equals("left")) {
	        int gpsolflg = UtilsField.getStGpsOnline(lloc);
	        int gsmolflg = UtilsField.getStGsmOnline(lloc);
	
	        String gpsimage;
	        String gsmimage;
	        if (gpsolflg > 0) {
	            gpsimage = UtilsApp.gsAppCfg().get("widget.root.status.icon.gpsol");
	        } else {
	            gpsimage = UtilsApp.gsAppCfg().get("widget.root.status.icon.gpsof");
	        }
	        
	        if (gsmolflg > 0) {
	            // gsmol1 is used only as a test. If it is empty and gsmst is empty, the key
	            // "gsmol" is used; otherwise gsmst is appended, so gsmst "2" reads the key ending
	            // "gsmol2", and an empty gsmst also yields "gsmol".
	            gsmimage = UtilsApp.gsAppCfg().get("widget.root.status.icon.gsmol1");
	            if (gsmimage.isEmpty() && lloc.get("gsmst").isEmpty()) {
	                gsmimage = UtilsApp.gsAppCfg().get("widget.root.status.icon.gsmol");
	            } else {
	                gsmimage = UtilsApp.gsAppCfg().get("widget.root.status.icon.gsmol" + lloc.get("gsmst"));
	            }
	        } else {
	            gsmimage = UtilsApp.gsAppCfg().get("widget.root.status.icon.gsmof");
	        }
	        
	        _gsmimg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), gsmimage));
	        _gpsimg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), gpsimage));
            if (UtilsField.supportBtBle()) {
                String btimage;
                if (BluetoothControl.isConnected()) {
                    if (BLESend.isValid())
                        btimage = UtilsApp.gsAppCfg().get("widget.root.status.icon.btol");
                    else
                        btimage = UtilsApp.gsAppCfg().get("widget.root.status.icon.btcn");
                } else {
                    btimage = UtilsApp.gsAppCfg().get("widget.root.status.icon.btof");
                }

                _btimg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), btimage));

                if (_btimg.getVisibility() == View.GONE) {
                    _btimg.setVisibility(View.VISIBLE);
                    _btlab.setVisibility(View.GONE);
                }
            } else {
                _btimg.setVisibility(View.GONE);
                _btlab.setVisibility(View.GONE);
            }
	    }
	    
	    // Unlike updateTitle, this falls back to the device name from UtilsField.getTName when
	    // there is no binding.
	    srv = _cfg.get("showdevname");
	    if (srv.equals("1")) {
	        String nm;
	        if (ViewHelper.hasBind(_cfg)) {
	            nm = ViewHelper.getBind(_cfg);
	        } else {
	            nm = UtilsField.getTName(dnode);
	        }
	        
	        _title.setText(nm);
	    }
	
	    // Runs after the left.bind check, so when both are set this field decides the left
	    // button's visibility. The current visibility is checked first, so setVisibility is called
	    // only on a change.
	    if (!_lfield.isEmpty()) {
	    	if (dnode.get(_lfield).equals("1")) {
		        if (_btnLeft.getVisibility() == View.GONE) {
			        _btnLeft.setVisibility(View.VISIBLE);
			    }
	        } else {
		        if (_btnLeft.getVisibility() == View.VISIBLE) {
			        _btnLeft.setVisibility(View.GONE);
			    }
	        }
	    }
		
	}
    
	public void reinitView(Rect rect) {

	}
}
