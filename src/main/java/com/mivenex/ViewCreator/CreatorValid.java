/*
 * Builds a verification-code row: a label, a numeric EditText and a button whose click runs the
 * node's action through CmdHelper.viewAction with the hSend delegate. When the action finishes
 * with flag 0, onStart starts a 60-second countdown. The runnable rewrites the button text each
 * second on the main thread, and clicks are ignored while the countdown lasts. _flag and _timer
 * are shared by the click listener, the runnable and the delegate: a failure or exception clears
 * them, which re-enables clicks at once.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction.Delegate;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorValid extends IViewCreator
{
	public CreatorValid()
	{
		_flag = 0;
		_timer = 0;
	}
	
	@Override
	public void changeLang(final TreeNode node)
	{
		_label.setText( Lang.get(_node, "label") );
		if( !_node.get("hint").isEmpty() )
			_text.setHint( Lang.get(_node.get("hint")) );
		_button.setText( Lang.get(_node, "valid"));
	}
	
	@Override
	public int create(final int idx, final MyRelativeLayout parent, final TreeNode node, final Rect prect, float split)
	{
		TreeNode 	style;
		float		scale = node.getFloat("scale");
		final Context ctx = parent.getContext();

		_node = node;
		_idx = idx;
		
		int			nSign = (scale < 0.01) ? -1 : ((scale == 0.01) ? 0 : 1);
		String		text;
	    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
	    // split is the fraction of the width given to the label. For example, with left 0, width
	    // 1000, height 100 and split 0.4, the label spans 30 to 400. The text box starts at 400
	    // and is 360 wide (60% of the remaining 600). The button starts at 761 and is
	    // 1000-400-360-10 = 230 wide.
	    rlp.leftMargin = (int)(prect.left+prect.height()*0.3);
	    rlp.topMargin = (int)(prect.top+prect.height()*0.05);
	    rlp.width = (int)(prect.width()*split-prect.height()*0.3);
	    rlp.height = (int)(prect.height()*0.9);
	    
	    RelativeLayout.LayoutParams rlptext = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
	    rlptext.leftMargin = (int)(prect.left+prect.width()*split);
	    rlptext.topMargin = (int)(prect.top+prect.height()*0.05f);
	    rlptext.width = (int)(prect.width()*(1.0f-split)*0.6);
	    rlptext.height = (int)(prect.height()*0.9);
	    
	    RelativeLayout.LayoutParams rlpbtn = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
	    rlpbtn.leftMargin = rlptext.leftMargin + rlptext.width + 1;
	    rlpbtn.topMargin = (int)(prect.top+prect.height()*0.1);
	    rlpbtn.width = (int)(prect.width()-rlptext.leftMargin-rlptext.width-prect.height()*0.1);
	    rlpbtn.height = (int)(prect.height()*0.8);
	    	  		
		_label = new TextView(ctx);
		_text = new EditText(ctx);
		
		_label.setTextColor(parent.getContext().getResources().getColor(R.color.black));
		_label.setText( Lang.get(node, "label") );
		// Text sizes scale with the row height converted to dp: 0.30 for the label, 0.35 for the
		// text and 0.32 for the button.
		_label.setTextSize( (float)(DensityUtil.px2dip(parent.getContext(), prect.height())*0.30) );
		_label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));


		_text.setTextSize( (float)(DensityUtil.px2dip(parent.getContext(), prect.height())*0.35) );
		_text.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);

		_text.setInputType(InputType.TYPE_CLASS_NUMBER);

		if (!_node.get("hint").isEmpty())
			_text.setHint( Lang.get(_node.get("hint")) );
		
		_button = new Button(ctx);
		_button.setText( Lang.get(node, "valid"));
		_button.setTextSize( (float)(DensityUtil.px2dip(parent.getContext(), prect.height())*0.32) );
		_button.setGravity( Gravity.CENTER );
		_button.setBackgroundResource(R.drawable.btn_blue_rect_selector);
		
		
		/////////////////////////////////////////////////////////////////////
		// 配置样式
		if ( _node.get("stylelink").isEmpty() )
			style = _node;
		else
			style = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
		
		if( style.has("style.label") ) {
			text = style.get("style.label.color");
			if( !text.isEmpty() )
				_label.setTextColor(DensityUtil.getRgb(text));
			
			// The label's font is read from "style.text.font", the same key used for the text box,
			// but only when "style.label" exists.
			text = style.get("style.text.font");
			if( !text.isEmpty() ) {
				Typeface tf = FontUtil.getFont(ctx, text);
				if( tf != null )
					_label.setTypeface(tf);
			}
		}
		if( style.has("style.text") ) {
			text = style.get("style.text.color");
			if( !text.isEmpty() )
				_text.setTextColor(DensityUtil.getRgb(text));
			
			text = style.get("style.text.background");
			if( !text.isEmpty() ) {
				// A value starting with '@' is looked up as a drawable resource and applied only
				// when the id is positive; any other value is loaded as an image from the assets.
				if (text.charAt(0) == '@') {
					int id = ResUtil.getDraw(text);
					if (id > 0)
						_text.setBackgroundResource(id);
				} else {
					_text.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, text));
				}				
			}
			
			text = style.get("style.text.font");
			if( !text.isEmpty() ) {
				Typeface tf = FontUtil.getFont(ctx, text);
				if( tf != null )
					_text.setTypeface(tf);
			}
		}
		
		if( style.has("style.button") ) {
			// The button's text size is taken from "style.text.scale" when it is above 0.01,
			// multiplied by the row height in dp.
			float	scaled = style.getFloat("style.text.scale");
			if( scaled > 0.01 )
				_button.setTextSize(scaled*DensityUtil.px2dip(parent.getContext(), prect.height()));
			text = style.get("style.button.color");
			if( !text.isEmpty() ) {
				_button.setTextColor(DensityUtil.getRgb(text));
			}
			
			text = style.get("style.button.background");
			// Background precedence: "transparent" first, then a "style.button.layer" node, then a
			// resource or asset name. With no "style.button" block, the default blue selector is
			// applied.
			if (text.equalsIgnoreCase("transparent")) {
				_button.setBackgroundResource(R.drawable.transparent);
			} else if (style.has("style.button.layer")) {
        		TreeNode	cfg = style.node("style.button.layer");
        		_button.setBackgroundDrawable(DensityUtil.getLayerStatus(cfg));
			} else if ( !text.isEmpty() ) {
				if (text.charAt(0) == '@') {
					int id = ResUtil.getDraw(text);
					if (id > 0)
						_button.setBackgroundResource(id);
				} else {
					_button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, text));
				}			
			}
		} else {
			_button.setBackgroundResource(R.drawable.btn_blue_rect_selector);
		}
		
		
		parent.addView(_label, rlp);
		parent.addView(_text, rlptext);

		parent.addView(_button, rlpbtn);
		_button.setOnClickListener(btnClick);
		
		// A separator is drawn only when "separator.enable" is exactly "1". It is a 1-pixel line
		// on the row's last pixel row, starting at x 0 and as wide as prect.
		if (style.get("separator.enable").compareTo("1") == 0) {
		    View	devive = new View( ctx );
		    text = style.get("separator.color");
		    if( !text.isEmpty() ) {
		    	devive.setBackgroundColor( DensityUtil.getRgb(text) );
		    } else {
		    	devive.setBackgroundColor( parent.getResources().getColor(R.color.devide_line) );
		    }
		    rlp = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
		    rlp.leftMargin = 0;
		    rlp.topMargin = prect.top + prect.height() - 1;
		    rlp.width = prect.width();
		    rlp.height = 1;
		    parent.addView( devive, rlp );
		}
		return prect.height();
	}
	@Override
	public boolean	setField(TreeNode fv)
    {
    	if( _text != null && fv != null ) {
    		// The raw typed code is stored without any encoding.
    		fv.set(_node.get("field"), _text.getText().toString());
    		return true;
    	}
    	return false;
    }
 
	@Override
	public String	getLabel()
	{
		return _node.get("field");
	}
	@Override
	public boolean updateField(final TreeNode fv)
    {
    	// This accepts any input and never changes the text box.
    	return true;
    }
	@Override
	public boolean verify()
	{
		return false;
	}
	
	@Override
	public void onDestroy()
	{

	}

	// ignores clicks while the 60 second countdown is running
	private OnClickListener btnClick = new OnClickListener()
	{
		public void onClick(View v) 
		{
			long now = System.currentTimeMillis();
			// A click within 60000 ms of the countdown start is dropped. For example, a click 30 s
			// after onStart does nothing while the countdown is active.
			if( _flag > 0 && now - _timer < 60000 )
				return;
			
			CmdHelper.viewAction( _idx, _node, hSend, _trans );
		}
	};

    protected Handler handler = new Handler(Looper.getMainLooper());
    protected Runnable runnable = new Runnable(){
        @Override
        public void run() {
    		long now = System.currentTimeMillis();
    		// The label shows whole seconds left. For example, after 12500 ms it shows 60-12 = 48,
    		// and the runnable reposts itself every 1000 ms. Once 60 s pass or _flag has been
    		// cleared, the button text is reset to the "valid" label.
    		if( _flag > 0 && now - _timer < 60000 ) {
    			_button.setText( ""+(int)(60 - (now-_timer)/1000) );
    			handler.postDelayed(this, 1000);
    		} else {
    			_flag = 0;
    			_button.setText( Lang.get(_node, "valid") );
    		}
        }
    };
    
	Delegate	hSend = new Delegate()
	{
		@Override
		public void finishExecute(int flag, TreeNode result) 
    	{
			// Only a flag of 0 starts the countdown; any other flag clears the state so the button
			// can be pressed again.
			if( flag == 0 )
				onStart();
			else
			{
				_flag = 0;
				_timer = 0;
			}
    	}
		
		@Override
    	public void beginExecute(int flag, TreeNode result) 
		{

		}
		@Override
    	public void endExecute(int flag, TreeNode result) 
		{
		}
		@Override
    	public void exceptinExecute(int flag, TreeNode result) 
    	{
			_flag = 0;
			_timer = 0;
    	}
	};
    
	TextView		_label;
    EditText		_text;
    Button			_button;
    int				_input;
    int				_idx;
    /**
     * A nonzero _flag means a countdown is running, and _timer holds its start time in
     * milliseconds.
     */
    long			_flag;
    long			_timer;
    
    void onStart()
    {
		// The button shows "60" at once, and the first tick is posted one second later.
		_timer = System.currentTimeMillis();
		_flag = 1;
		_button.setText("60");
		handler.postDelayed(runnable, 1000);
    }
}
