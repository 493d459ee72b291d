/*
 * Builds an ImageButton from a config node and lets the user drag it sideways, up to a signed
 * offset, like a slide-to-act control. create positions the button with margins from initSize and
 * loads the normal image from assets. It then installs a touch listener that moves the left margin
 * with the finger. onResize recomputes the same params and the resting margin _il that the drag
 * math starts from. updateField only switches visibility, driven by one data field.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImSlide extends IViewCreator {
	String			_imgNor;					// 	默认图
	String			_imgSel;					//	按下图
	/**
	 * Signed drag limit: a positive value allows dragging right only, a negative value left only,
	 * and zero disables movement.
	 */
	int				_off 		= 0;			//	偏移量
	int				_idx;						// 	控件索引
	ImageButton    	_view;
	RelativeLayout.LayoutParams	params;
	
	public CreatorAbsImSlide() {		
	}
	
	@Override
	public	void    onResize() {
		initSize();
	    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = (int)il;
		params.topMargin = (int)it;
		params.width = (int)iw;
		params.height = (int)ih;
	    // The resting left margin is kept here so the touch handler can add the finger offset to
	    // it and snap back to it on release.
	    _il = (int)il;
		_view.setLayoutParams(params);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public int create(final int index, MyRelativeLayout p, TreeNode node, Rect	prect, float trans) {
		super.create(index, p, node, prect, trans);
		_view = new ImageButton(p.getContext());
		_gv = (View)_view;
		_vidx = index;
		_idx = index;
		_trans = p.trans();
		_prect = new Rect(prect);
		_node = node;
		_parent = p;
        initSize();

		_off = _node.getInt("offset");
		// The raw offset is converted through the parent's getX with this view's w and h, so the
		// limit uses the same units as the margins.
		_off = (int)p.getX(_off, w, h);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width = (int)iw;
        params.height = (int)ih;
	    _il = (int)il;

		_imgNor = _node.get("status.normal");		
		_imgSel = _node.get("status.selected");
		float alpha = _node.getFloat("status.alpha");
		if (!node.get("visibile.default").equals("1"))
			_view.setVisibility(View.GONE);
		_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));
	
		// The touch handler is installed only when the normal image name is empty or does not
		// start with '@'. Otherwise the name is resolved as a drawable resource.
		if (_imgNor.isEmpty() || _imgNor.charAt(0) != '@') {
          // 横向拖动超过偏移量时只触发一次 action
          _view.setOnTouchListener(new View.OnTouchListener() {
			   @Override  
			   public boolean onTouch(View v, MotionEvent event) {
				   // A new press clears _send, so each gesture can fire the action at most once.
				   if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS || event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {  
					   _send = 0;
					   pos_x = event.getRawX();
					   if (!_imgSel.isEmpty())
						   _view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgSel));
				   } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					   // Example: _off = 50, _il = 100, finger moved 80 px right. ofs is clamped
					   // to 50 and the margin becomes 150. The action fires on the first move past
					   // the limit and never again in this press.
					   float  ofs = event.getRawX() - pos_x;
					   if (_off > 0) {
						   if (ofs > _off) {
							   ofs = _off;
							   if (_send == 0) {
								   _send = 1;
								   if (_node.has("action"))
									   CmdHelper.viewAction(_idx, _node, null, _trans);
							   }
						   }
						   params.leftMargin = (int)(_il + ofs);
						   _view.setLayoutParams(params);
					   } else if (_off < 0) {
                           if (ofs < _off) {
                               ofs = _off;
                               if (_send == 0) {
                                   _send = 1;
                                   if (_node.has("action"))
                                       CmdHelper.viewAction(_idx, _node, null, _trans);
                               }
                           }
                           params.leftMargin = (int)(_il + ofs);
                           _view.setLayoutParams(params);
                       }
				   } else {
					   // Any other event, such as up or cancel, snaps the button back to _il and
					   // restores the normal image.
					   params.leftMargin = (int)(_il);
					   _view.setLayoutParams(params);
					    _view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));
				   }
			   // Returning false leaves the event unconsumed, so the button's own click handling
			   // still runs.
			   return false;
			}
		});
		} else
			_view.setBackgroundResource(ResUtil.getDraw(_imgNor));
		_view.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
			}
		});
		// A missing or near-zero alpha leaves the view's default opacity.
		if (alpha > 0.0001)
			_view.setAlpha(alpha);
		
		p.addView(_view, params);
		return 0;
	}
		
	@Override
	public boolean updateField(TreeNode data) {
		// The field value picks a key in the visibile node. An empty value maps to "empty" if that
		// key is configured, otherwise to "default". A key with no entry falls back to "default".
		// Only "1" or "true" shows the view.
		TreeNode visibile = _node.node("visibile");
		
		String  	f = _node.get("field");
		if (!f.isEmpty()) {
			String 	fv = data.get(f);
			if (fv.isEmpty()) {
				if (!visibile.get("empty").isEmpty())
					fv = "empty";
				else
					fv = "default";
			}

			String	v = visibile.get(fv);
			if (v.isEmpty())
    			v = visibile.get("default");

			if (v.equals("1") || v.equalsIgnoreCase("true")) {
    			if (_view.getVisibility() != View.VISIBLE)
    				_view.setVisibility(View.VISIBLE);

			} else if (_view.getVisibility() != View.GONE) {
    			 _view.setVisibility(View.GONE);
			}
		}
		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public String getLabel() {
		return null;
	}
	
	@Override
	public boolean setField(TreeNode data) {
		return true;
	}

	/**
	 * Becomes 1 once the action has been sent during the current press.
	 */
	int 			_send 		= 0;
	int				_il 		= 0;
	private float	pos_x 		= 0;			//	按下时的横坐标
	

}
