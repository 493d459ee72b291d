/*
 * Shows an image from the app assets and animates it through numbered lists of asset images,
 * driven by incoming data. create reads image1, image2, and so on (lo.imageN and hi.imageN in lohi
 * mode) up to the first missing index, shows the static image hidden and starts the timer.
 * updateField decides visibility and whether to run. While running it hands frameHandler to the
 * parent layout; when stopped it restores the static image. The Timer task, started from create,
 * flashing and viewDidAppear, picks frames from the low or high list by mode and posts them to the
 * UI thread.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

public class CreatorAbsImLstAmi extends IViewCreator
{

	/**
	 * Frame delay in ms; create raises values below 100 to 100, while flashing sets it unclamped.
	 */
	int _delay;
	/**
	 * Remaining timer ticks; updateField sets a very large count while running and 0 when stopped,
	 * and flashing sets the caller's count.
	 */
	int _loop;
	int _pos;
    
	String _hidden_field;
    String _simg;
    ArrayList<String> _imglst, _imgHi;
    TreeNode _imgs;
	
	ImageView _image;
	
	Timer timer;
	/**
	 * Records whether the image was visible when flashing began, so the timer task can restore
	 * that state when the flash ends.
	 */
	boolean wasVisibleAtFlash;
	boolean _run = false;
	/**
	 * Selects the frame list in the timer task: 0 uses _imglst and 1 uses _imgHi. Only updateField
	 * changes it, and only in lohi mode.
	 */
	int mode = 0;

	/**
	 * Advances _pos with wraparound and shows that frame from _imglst whatever the mode; it runs
	 * on the main looper, so it may change the view.
	 */
	Handler frameHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) 	{
			_pos ++;
			if ( _pos >= _imglst.size() )
				_pos = 0;
			if ( _imglst.size() > 0 )
				_image.setBackgroundDrawable (AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imglst.get(_pos)));
		}
	};
	
	public void onResize() {
    	initSize();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) il;
        params.topMargin = (int) it;
        params.width = (int) iw;
        params.height = (int) ih;
        _image.setLayoutParams(params);
    }

	public int create(int idx, MyRelativeLayout layout, TreeNode node, Rect rect, float rate) {
		super.create(idx, layout, node, rect, rate);
		_image = new ImageView(layout.getContext());
        _vidx = idx;
		_trans = layout.trans();
		_prect = new Rect(rect);
		_node = node;
		_parent = layout;
		initSize();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) il;
        params.topMargin = (int) it;
        params.width = (int) iw;
        params.height = (int) ih;
		_delay = node.getInt("delay");
		
		_simg = node.get("image");
		_image.setBackgroundDrawable (AssetsUtil.getImageDrawableFromAssetsFile(layout.getContext(), _simg));
		// Stays hidden until updateField finds that it should be visible.
		_image.setVisibility(View.GONE);
		
        _hidden_field = node.get("visibile.field");
        if ( _hidden_field.isEmpty() )
        	_hidden_field = node.get("field");
		
		if ( _delay < 100 )
			_delay = 100;
		
		_imglst = new ArrayList<String>();
		_imgHi = new ArrayList<String>();
		String name;
		
		// Each list stops at the first empty name, so image1, image2 and image4 give two frames.
		if ( _node.get("mode").equals("lohi") ) {
			int index = 0;
			while (true) {
		        index++;
		        name=_node.get("lo.image"+index);
		        if (name.isEmpty())
		          	break;
		        _imglst.add(name);
			}
			index = 0;
			while (true) {
		        index++;
		        name=_node.get("hi.image"+index);
		        if (name.isEmpty())
		          	break;
		        _imgHi.add(name);
			}
		}
		else {
			int index = 0;
			while (true) {
		        index++;
		        name=_node.get("image"+index);
		        if (name.isEmpty())
		          	break;
		        _imglst.add(name);
			}
		}
        
		_image.setVisibility(View.GONE);
		startTimer();
		layout.addView(_image, params);
		return 0;
	}
		        
	@Override
	public String getLabel() {
		return null;
	}

	public boolean updateField(TreeNode node) {
		TreeNode snode = _node.node("visibile");
		String field = _node.get("field"), fv;
		// Nothing changes visibility or running unless visibile.field or field names a data field.
		if ( ! _hidden_field.isEmpty() ) {
			fv = node.get(_hidden_field);
			if ( fv.isEmpty() ) 
				fv = "default";
			String svdv = snode.get(fv);
			if ( svdv.isEmpty() )
				svdv = snode.get("default");
			
			if ( svdv.equals("1") || svdv.equals("true") ) {
				TreeNode runs = _node.node("run");
				fv = node.get(field);
				// The run key is the field's value; when that value is empty or 0, field2's value
				// is used instead, falling back to default.
				if ( fv.isEmpty() || fv.equals("0") ) {
					if (! _node.get("field2").isEmpty() ) {
						fv = node.get(_node.get("field2"));
						if ( fv.isEmpty() ) 
							fv = "default";
					}
					else
						fv = "default";
				}
				String rv = runs.get(fv);
				if ( rv.isEmpty() )
					rv = runs.get("default");
				if ( rv.equals("1") || rv.equals("true") ) {
					if ( _image.getVisibility() == View.GONE )
						_image.setVisibility(View.VISIBLE);
					_loop = 999999999;
					// The first frame is shown and _pos is reset only on the switch into running,
					// so repeated updates do not restart the animation.
					if ( ! _run) {
						_run = true;
						_pos = 0;
						if ( _imglst.size() > 0 )
							_image.setBackgroundDrawable (AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imglst.get(0)));
					}
					_parent.start(frameHandler, _delay);
				}
				else {
					if ( _image.getVisibility() == View.GONE )
						_image.setVisibility(View.VISIBLE);
					// Stopping shows the static image again.
					_parent.stop();
					_run = false;
					_loop = 0;
					_image.setBackgroundDrawable (AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _simg));
				}
			}
			else {
				if ( _image.getVisibility() == View.VISIBLE )
					_image.setVisibility(View.GONE);
				_run = false;
			}
		}
		
		// in "lohi" mode the field value picks the low or high image list
		if ( _node.get("mode").equals("lohi") ) {
			// Example: with level 50, a field value of 30 gives mode 0 and a value of 50 or more
			// gives mode 1; the timer task uses the new mode from its next tick.
			float lev = _node.getFloat("level");
			if ( node.getFloat(field) < lev )
				mode = 0;
			else
				mode = 1;
		}
		
		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public boolean setField(TreeNode node) {
		return true;
	}

	public void flashing(int loop, int delay) {
		if ( _image.getVisibility() == View.VISIBLE )
			wasVisibleAtFlash = true;
		else {
			_image.setVisibility(View.VISIBLE);
			wasVisibleAtFlash = false;
		}
		_loop = loop;
		_delay = delay;
		stopTimer();
		startTimer();
	}
	
	public void viewDidAppear() {
		startTimer();
	}

	public void viewDidDisappear() {
		stopTimer();
	}

    int _ppos = 0;
    String _sbg="";
    Handler hCall = new Handler(Looper.getMainLooper());
    /**
     * Timer.schedule with a single delay runs the task once after _delay ms. Because timer stays
     * non-null afterwards, another run needs stopTimer first, as flashing does.
     */
    synchronized public void startTimer() {
    	if (timer==null && _delay > 0 ) {
   			timer = new Timer();
   			timer.schedule(new TimerTask(){
   				@Override
   				public void run() 	{
   					int pos = _ppos;
   					_loop --;
   					_ppos ++;
   					// The frame index is advanced and wrapped here on the timer thread; the view
   					// itself is changed only inside the posted Runnable.
   					if ( mode == 1 ) {
	   					if ( _ppos >= _imgHi.size() )
	   						_ppos = 0;
	   					if (_imgHi.isEmpty())
		   	            	 return;
						ConfigActivity.topActivity().runOnUiThread(new Runnable() {
							public void run()	{
							   	 // When the count is used up and no run is active, the flash ends
							   	 // by restoring the visibility saved by flashing instead of
							   	 // showing a frame.
							   	 if ( _loop <= 0 && ! _run ) {
						        	 if ( wasVisibleAtFlash )
						        		 _image.setVisibility(View.VISIBLE);
						        	 else
						        		 if ( ! _node.node("visibile.default").equals("1") )
						        			 _image.setVisibility(View.GONE);
							   	 }
							   	 else
							   	 if ( mode == 1 )
						        	 _image.setBackgroundDrawable (AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imgHi.get(_ppos)));
							   	 else
						        	 _image.setBackgroundDrawable (AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imglst.get(_ppos)));
							}
						});
   					}	
   					else {
	   					if ( _ppos >= _imglst.size() )
	   						_ppos = 0;
	   					if ( _imglst.isEmpty() )
	   	            	 	return;
						ConfigActivity.topActivity().runOnUiThread(new Runnable() {
							public void run()	{
							   	 if ( _loop <= 0 && ! _run ) {
						        	 if ( wasVisibleAtFlash )
						        		 _image.setVisibility(View.VISIBLE);
						        	 else
						        		 if ( ! _node.node("visibile.default").equals("1") )
						        			 _image.setVisibility(View.GONE);
							   	 }
							   	 else
							   	 if ( mode == 1 )
						        	 _image.setBackgroundDrawable (AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imgHi.get(_ppos)));
							   	 else
						        	 _image.setBackgroundDrawable (AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imglst.get(_ppos)));
							}
						});
   					}	
   				}
   			}, _delay);
        }
    }

    /**
     * Cancelling and clearing timer lets the next startTimer schedule a new task.
     */
    synchronized public void stopTimer() {
    	if (timer!=null){
   		   timer.cancel();
   		   timer=null;
   		}
    }
}
