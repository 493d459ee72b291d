/*
 * Builds a form row from its config node: a numeric text field with a button laid over its right
 * end, plus an optional icon and a bottom separator line. Styling comes from this node or from a
 * linked style node. Clicking the button passes the row to CmdHelper.viewAction with hSend as the
 * delegate. When finishExecute reports zero, a 60 second countdown starts: the main-thread handler
 * redraws the remaining seconds on the button once a second, and clicks are ignored until the
 * countdown ends. setField copies the typed text into a node under this row's field key.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorAbsValidHint extends IViewCreator
{
	Button	_button;
	ImageView _img;
	EditText _text;
	TreeNode _ptree;
	
	int _input;
	int _vid;
	
	/**
	 * _flag is 1 while a countdown runs and 0 otherwise, and _timer holds the countdown's start
	 * time in milliseconds; both are reset to 0 when the command fails or throws.
	 */
	long _flag=0;
	long _timer=0;

	public void onDestroy()
	{
	}
	
	private View.OnClickListener btnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ignore clicks while the 60 second countdown is still running
			long elapsed = (System.currentTimeMillis() - _timer);
			if((_flag > 0)&&(elapsed < 60000)) return;
			// Passing hSend routes the command's outcome back to this row, so the delegate decides
			// whether the countdown starts.
			CmdHelper.viewAction(_vidx, _node, hSend,_trans);
		}
	};	
	protected Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Redraws the seconds left and reschedules itself every second, so 12500 ms elapsed shows 60 -
	 * 12 = 48. Once 60000 ms have passed it clears _flag and restores the localized "valid" label,
	 * ending the loop.
	 */
	protected Runnable runnable = new Runnable (){
        public void run() {
    		String txt = "";
    		long elapsed = (System.currentTimeMillis() - _timer);
	        if((_flag > 0)&&(elapsed < 60000))
	        {
	        	txt = "" + (int)((60 - (elapsed / 1000)));
	        	_button.setText(txt);
	        	handler.postDelayed(runnable, 1000*1);
	        }
	        else
	        {
	        	_flag = 0;
	        	_button.setText(Lang.get(_node,"valid"));
	        }
        }
	};
	
	/**
	 * Marks the start time before the first tick, so the runnable measures elapsed time from here;
	 * the button shows 60 at once because the first redraw comes a second later.
	 */
	void onStart() {
		_timer = System.currentTimeMillis();
		_flag = 1;
		_button.setText("60");
        handler.postDelayed(runnable, 1000*1);
	}
	
	IAction.Delegate hSend = new IAction.Delegate() {
		@Override
		public void finishExecute(int flag, TreeNode core) {
			// Only a zero flag starts the countdown; any other value clears the state so the next
			// click is accepted at once.
			if(0 == flag) {
				onStart();				
			} else {
				_flag=0;
				_timer = 0;
			}
			
		}
		
		@Override
		public void beginExecute(int flag, TreeNode core) {}

		@Override
		public void exceptinExecute(int flag, TreeNode core) {
			_flag=0;
			_timer = 0;
		}
		
		@Override
		public void endExecute(int flag, TreeNode core) {}
		
	};	
	
	@Override
	public boolean updateField(TreeNode node)
	{
		return true;
	}
	
	public boolean setField(TreeNode node)
	{
		if(_text != null && node != null){
			// Stores the field's text under the key named by this node's "field" entry; it returns
			// false when create has not yet built the text field or the node is null.
			node.set(_node.get("field"), _text.getText().toString());
			return true;
		}
		return false;
	}
	
	@Override
	public boolean verify()
	{
		return false;
	}
	
	public String getLabel()
	{
		return _node.get("field");
	}
	
	/**
	 * Reapplies the hint and button label in the current language; during a countdown the next
	 * tick replaces the label with digits again.
	 */
	public void changeLang(TreeNode node)
	{
		if (!_node.get("hint").isEmpty()){
			_text.setHint(Lang.get(_node.get("hint")));
		}
		_button.setText(Lang.get(_node,"valid"));
	}
	@Override
	public int create(int idx, MyRelativeLayout layout, TreeNode pnode, Rect prect, float rate)
	{
		 // Left inset for the icon, converted from the "style.text.ems" dp value on this node
		 // itself, not on the style node.
		 float ems = DensityUtil.dip2px(layout.getContext(), pnode.getInt("style.text.ems"));
		
		_vidx = idx;
		_trans = layout.trans();
		_prect = new Rect(prect);
		_node = pnode;
		_parent = layout;
		initSize();
		
		RelativeLayout.LayoutParams lpParent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lpParent.leftMargin = (int) il;
		lpParent.topMargin = (int)it;
		lpParent.width = (int)iw;
		lpParent.height = (int)ih;
				
		RelativeLayout.LayoutParams lpButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Puts the button's right edge on the row's right edge. For il=10, iw=300 and ih=40, it is
		// 80 wide at left 230, sits 2 px lower and is 36 high.
		lpButton.width = lpParent.height * 2;
		lpButton.leftMargin = lpParent.leftMargin + lpParent.width - lpButton.width;
		lpButton.topMargin = (int)(it + ih * 0.05);
		lpButton.height = (int)(ih * 0.9);
		lpButton.width = (int)(ih * 2);	

		
		_text = new EditText(layout.getContext());
		if (!_node.get("hint").isEmpty()){
			_text.setHint(Lang.get(_node.get("hint")));
		}
		_text.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);

		_text.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		_button = new Button(layout.getContext());
		_button.setText(Lang.get(pnode,"valid"));
		_button.setGravity(Gravity.CENTER);
		_button.setBackgroundResource(R.drawable.transparent);
		_button.setTextColor(DensityUtil.getRgb("8fc3e4"));
		// Icon
		RelativeLayout.LayoutParams lpImg = null;
		// With "stylelink" set, icon and style keys are read from that app config node, and the
		// row's own style keys are ignored.
		_ptree = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));
		String iconpath = _ptree.get("icon");
		if(!iconpath.isEmpty()) {
			lpImg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						
			lpImg.topMargin = (int)(lpParent.topMargin + ih *0.1f);
			lpImg.width = (int)(ih * 0.7);
			lpImg.height = (int)(ih * 0.7f);
			lpImg.leftMargin = (int)(lpParent.leftMargin + ems * 0.15);			
			_img = new ImageView(layout.getContext());
			_img.setBackgroundDrawable(
					AssetsUtil.getImageDrawableFromAssetsFile(
							ConfigActivity._mainActivity, iconpath));
		}
		if(_ptree.has("style.text"))
		{
			String ss="";
			
			ss = _ptree.get("style.text.length");
			if(!ss.isEmpty())
			{
				// Caps the number of characters that can be typed; a non-numeric value makes
				// Integer.parseInt throw NumberFormatException.
				_text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(ss))});				
			}
			
			ss = _ptree.get("style.text.color");
			if(!ss.isEmpty())
			{
				_text.setTextColor(DensityUtil.getRgb(ss));
			}
			ss = _ptree.get("style.text.background");
			if(ss.equalsIgnoreCase("transparent"))
			{
				_text.setBackgroundResource(R.drawable.transparent);
			}
			else if(!ss.isEmpty())
			{
				// A leading '@' names a drawable resource looked up by ResUtil, and ids of 0 or
				// below are skipped; any other value is loaded as an asset image path.
				if('@' == ss.charAt(0))
				{
					int imgid = ResUtil.getDraw(ss);
					if(imgid > 0) _text.setBackgroundResource(imgid);
				}
				else
				{
					_text.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity,ss));
				}
			}
			ss = _ptree.get("style.text.font");
			if(!ss.isEmpty())
			{
				Typeface ff = FontUtil.getFont(layout.getContext(), ss);
				if(ff != null) _text.setTypeface(ff);
			}		
			if(!_ptree.get("style.text.ems").isEmpty())
			{
				_text.setPadding(DensityUtil.dip2px(layout.getContext(), _ptree.getInt("style.text.ems")), 0, 0, 0);
			}
		}
		if(_ptree.has("style.button")){
			String ss="";  
			// Button text size comes from "style.text.scale" times the row height in dp, so 120 px
			// at density 3 with scale 0.5 gives 40 * 0.5 = 20.
			float ff = _ptree.getFloat("style.text.scale");
			if(ff > 0.01){
				_button.setTextSize(DensityUtil.px2dip(layout.getContext(), ih)*ff);
			}
			ss = _ptree.get("style.button.color");
			if(!ss.isEmpty()){
				_button.setTextColor(DensityUtil.getRgb(ss));
			} 
			ss = _ptree.get("style.button.background");
			if(ss.equalsIgnoreCase("transparent")){
				_button.setBackgroundResource(R.drawable.transparent);
			} else if(_ptree.has("style.button.layer")){
				// Shows the pressed layer on down, press or hover-enter, and the normal layer for
				// every other action; returning false lets the click listener still fire.
				_button.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS || event.getAction() == MotionEvent.ACTION_HOVER_ENTER){
							_button.setBackgroundDrawable(DensityUtil.getLayerPress(_ptree.node("style.button.layer")));
						}else{
							_button.setBackgroundDrawable(DensityUtil.getLayerStatus(_ptree.node("style.button.layer")));
						}
						return false;
					}
				});
				_button.setBackgroundDrawable(DensityUtil.getLayerStatus(_ptree.node("style.button.layer")));
			} else if(!ss.isEmpty()){
				if('@' == ss.charAt(0))	{
					int imgid = ResUtil.getDraw(ss);
					if(imgid > 0) _button.setBackgroundResource(imgid);
				} else {
					_button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, ss));
				}
			}
		}
		// Later views draw on top, so the button and icon sit above the text field, which spans
		// the whole row.
		layout.addView(_text, lpParent);
		layout.addView(_button, lpButton);
		if(_img!=null && lpImg!=null) layout.addView(_img, lpImg);
		
		_button.setOnClickListener(btnClick);
		
		if(pnode.get("separator.enable").compareTo("1")==0){
			View line = new View(layout.getContext());
			line.setBackgroundColor(layout.getResources().getColor(R.color.devide_line));
			RelativeLayout.LayoutParams pp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			pp1.leftMargin = prect.left;
			// One-pixel line on the bottom pixel of the row, placed from prect rather than from
			// the il/it insets.
			pp1.topMargin = (int)(prect.top + ih - 1);
			pp1.width = prect.width();
			pp1.height = 1;
			layout.addView(line, pp1);
		}
		
		// Returns the height this row takes up.
		return (int)ih;
	}
}
