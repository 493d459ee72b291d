/*
 * Shows an asset image whose visibility and picture follow field values, and plays a frame
 * animation when a trigger event arrives. create shows "image.default" in a hidden view and sets
 * the frame delay to at least 100 ms. updateField chooses visibility from the "visibile" config
 * and picks the still image from the "image" node, keyed by the concatenated field values.
 * onTrigger with "begin" loads the frames of "animate.<event>.image" and starts a Timer whose
 * ticks, on the timer thread, advance the frame index and post the drawing to the UI thread until
 * the timeout passes. The still image is then restored or the view hidden. _run, _ppos and _imglst
 * are shared between the timer thread and the UI thread.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CreatorAbsLstStAmi extends IViewCreator
{
    ImageView _image;

    String _hidden_field;

    TreeNode _imgs;
    /**
     * Name of the still image shown when no animation runs; it is restored when an animation ends.
     */
    String _simg;

    int _delay;

    /**
     * Absolute time in milliseconds at which a running animation stops.
     */
    long _timeout;
    /**
     * True while an animation runs; while it is true, updateField only records the still image
     * instead of drawing it.
     */
    boolean _run = false;
    /**
     * Last visibility decided by updateField, used to choose between restoring and hiding when the
     * animation ends.
     */
    boolean visible;
    
    ArrayList<String> _imglst;
    int _pos;
    int _ppos = 0;
    int mode = 0;
    Timer timer;

    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // 在此处理消息，更新Activity中的UI
            _pos++;
            // The index wraps before the size check, so with an empty list _pos resets to 0 and no
            // image is set. Example: with 3 frames it cycles 0, 1, 2, 0.
            if(_pos >= _imglst.size())
            {
            	_pos = 0;
            }
            
            if(_imglst.size() > 0)
            {
            	Drawable dr = AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imglst.get(_pos));
            	_image.setBackgroundDrawable(dr);
            }
        }
    };

    @Override
    public void onResize() {
        initSize();
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        param.leftMargin = (int) il;
        param.topMargin = (int) it;
        param.width = (int) iw;
        param.height = (int) ih;
        _image.setLayoutParams(param);
    }

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode vnode, Rect rect, float trans) {
        super.create(vidx, parent, vnode, rect, trans);
        _image = new ImageView(parent.getContext());

        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(rect);
        _node = vnode;
        _parent = parent;
        initSize();

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        param.leftMargin = (int) il;
        param.topMargin = (int) it;
        param.width = (int) iw;
        param.height = (int) ih;

        // The delay is in milliseconds; an unset or small value becomes 100, so the _delay > 0
        // test in startTimer holds after create.
        _delay = vnode.getInt("delay");
        _simg = vnode.get("image.default");
        Drawable dr = AssetsUtil.getImageDrawableFromAssetsFile(parent.getContext(), _simg);
        _image.setBackgroundDrawable(dr);
        
        _image.setVisibility(View.GONE);
        
        _hidden_field = vnode.get("visibile.field");
        if (_hidden_field.isEmpty())
            _hidden_field = vnode.get("field");

	    if(_delay < 100)
	    {
	    	_delay = 100;
	    }
        
        _imglst = new ArrayList<String>();
        _image.setVisibility(View.GONE);
        _run = false;

        parent.addView(_image, param);

        return 0;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public boolean setField(TreeNode param) {
        return true;
    }

    public boolean updateField(TreeNode node) {
    	int show = 0;
    	int j = 0;
        TreeNode visibleCfg = _node.node("visibile");
	    String hidden_field = _node.get("field");
	    // A null node returns false before anything changes.
	    if (node == null)
	        return false;
	
	    // When "style.dimage.mode" is set, the visibility logic is skipped and an image is always
	    // picked.
	    if(!_node.get("style.dimage.mode").isEmpty())
	    {
	    	show = 1;
	    }
	    else if (!hidden_field.isEmpty())
	    {
	        String v;
	
	        // With "sys_sync", the values of field, field1, field2 and so on are concatenated,
	        // stopping at the first later field whose value is empty. Example: a value of "1" for
	        // field, "0" for field1 and an empty value for field2 gives "10".
	        if(visibleCfg.get("field").equals("sys_sync"))
	        {
	            String f = _node.get("field");
	            v = "";
	            for (;;) {
	                v += node.get(f);
	                ++j;
	                f = _node.get("field" + j);
	                if (node.get(f).isEmpty())
	                    break;
	            }
	        }
	        else
	            v = node.get(hidden_field);
	
	        // A bool compare turns any integer above 0 into "1", and anything else, including text
	        // that is not a number, into "0".
	        if (visibleCfg.get("compare").equals("bool")) {
	            String bv = "0";
	            try {
	                int iv = Integer.parseInt(v);
	                if (iv > 0)
	                    bv = "1";
	            } catch (Exception ex) {
	            }
	            v = bv;
	        }
	        // An empty value looks up the "empty" key when it is configured and "default"
	        // otherwise; a value with no mapping falls back to "default".
	        if (v.isEmpty())
	            v = visibleCfg.get("empty").isEmpty() ? "default" : "empty";
	        v = visibleCfg.get(v);
	        if (v.isEmpty())
	            v = visibleCfg.get("default");
	        if (v.equals("1") || v.equalsIgnoreCase("true"))
	        {
	            if (_image.getVisibility() != View.VISIBLE)
	                _image.setVisibility(View.VISIBLE);
	            visible = true;
	            show = 1;
	        }
	        else
	        {
	            // During an animation the view is not hidden here. visible still becomes false, so
	            // the view is hidden when the animation ends.
	            if (!_run && _image.getVisibility() != View.GONE)
	                _image.setVisibility(View.GONE);
	            visible = false;
	        }
	    }
	    
	    // When nothing is to be shown, the image is left as it is.
	    if(show == 0)
    	{
    		return true;
    	}
	    
	    TreeNode _image = _node.node("image");
	    
	    // the field index restarts for the image key
	    j = 0;
		String f = _node.get("field");
		String v1 = "";
		for (;;) {
	        v1 += node.get(f);
	        ++j;
	        f = _node.get("field" + j);
	        if (node.get(f).isEmpty())
	            break;
	    }
	    
	    // The concatenated key selects the image; an empty key or a missing entry falls back to
	    // "image.default".
	    v1 = v1.isEmpty() ? "default" : v1;
		String _simg = _image.get(v1);
		if(_simg.isEmpty())
		{
			_simg = _image.get("default");
		}
		// When idle, the drawable is reloaded only when the resolved file name changes, and an
		// empty name clears the background.
		if(!_run)
		{
			if (!_simg.isEmpty()) {
	            String s = AssetsUtil.getImageFile(_simg);
	            if (!s.equals(this._simg)) {
	                this._simg = s;
	                Drawable dr = AssetsUtil.getImageDrawableFromAssetsFile(this._image.getContext(), s);
	                this._image.setBackgroundDrawable(dr);
	            }
	        } else {
	            this._image.setBackgroundResource(0);
	        }
		}
		else
		{
			// During an animation only the name is kept; it is drawn when the animation ends.
			this._simg = _simg;
		}


        return true;
    }

    /**
     * Only events listed under "animate" are handled. The action "begin" starts an animation, and
     * any other action stops it.
     */
    public void onTrigger(TreeNode param) {
        String event = param.get("event");
        String action = param.get("action");
        TreeNode animate = _node.node("animate");
        if (animate.has(event)) {
            if (action.equals("begin")) 
            {
            	// The timeout is relative to now. Example: "timeout" 3000 at time T stops the
            	// animation at T + 3000.
            	_timeout = System.currentTimeMillis() + param.getInt("timeout");
            	
            	TreeNode _imgs = animate.node(event + ".image");
            	_imglst.clear();
            	int i = 0;
            	// Frames are read under the keys "0", "1" and so on until the first missing key.
            	// Example: keys 0, 1 and 3 give two frames.
            	for(;;)
            	{
            		String img = String.format("%d", i);
            		i += 1;
            		if(!_imgs.has(img)) break;
            		_imglst.add(_imgs.get(img));
            	}
            	// Because each tick increments the index before drawing, the first frame drawn is
            	// index 1. Example: with 3 frames the ticks show 1, 2, 0, 1 and so on.
            	_ppos = 0;
            	
            	_run = true;
            	// If a timer already exists, this does not create another one.
            	startTimer();
            }
            else
            {
            	_run = false;
            	Log.e("imglst", "end");
            	if(visible)
            	{
            		Drawable dr = AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _simg);
            		_image.setBackgroundDrawable(dr);
            		_image.setVisibility(View.VISIBLE);
            	}
            	else
            	{
            		_image.setVisibility(View.GONE);
            	}
            	
            	stopTimer();
            }
        }
    }
    
    @Override
    public void viewDidAppear()
    {
    	// Resumes the animation when the view reappears during it; the timeout is still counted
    	// from "begin".
    	if(_run)
    	{
    		startTimer();
    		Log.e("imglst", "viewDidAppear");
    	}
    }
    
    @Override
    public void viewDidDisappear()
    {
    	if(_run)
    	{
    		stopTimer();
    		Log.e("imglst", "viewDidDisappear");
    	}
    }
    
    /**
     * Synchronized with stopTimer. A timer is created only when none exists, and its first tick
     * comes after one delay.
     */
    public synchronized void startTimer() {
        if (timer == null && (_delay > 0)) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                	int p = _ppos + 1;
                	// The index is advanced on the timer thread, and the drawing happens on the UI
                	// thread of the top activity.
                	if(p >= _imglst.size())
                	{
                		p = 0;
                	}
                	_ppos = p;
                	Log.e("imglst", "" + _imglst.size());
                	// An empty frame list skips the UI post entirely, so the timeout check inside
                	// it does not run.
                	if(_imglst.isEmpty())
                		return;
                	ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                		@Override
                		public void run() {
                			Log.e("imglst", "" + _run);
                			long ts = System.currentTimeMillis();
                			// Once the timeout passes, _run is cleared, the still image is
                			// restored or the view hidden, and the timer is stopped from the UI
                			// thread.
                			if(ts > _timeout)
                			{
                				_run = false;
                			}
                			if(_run)
                			{
                				Drawable dr = AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imglst.get(_ppos));
                				_image.setBackgroundDrawable(dr);
                				Log.e("imglst", _imglst.get(_ppos));
                			}
                			else
                			{
                				if(visible)
                				{
                					Drawable dr = AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _simg);
                					_image.setBackgroundDrawable(dr);
                					_image.setVisibility(View.VISIBLE);
                				}
                				else
                				{
                					_image.setVisibility(View.GONE);
                				}
                			}
                			if(ts > _timeout)
                			{
                				stopTimer();
                				Log.e("imglst", "_timeout");
                			}
                		}
                	});
                }
            }, _delay, _delay);
        }
    }

    /**
     * Cancels the timer and clears the reference so a later startTimer can create a new one; with
     * no timer it only logs.
     */
    public synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        
        Log.e("imglst", "stop");
    }
    
    @Override
    public String getLabel() {
        return null;
    }
}
