/*
 * Draws an asset bitmap rotated by an angle computed from a data field, and can blink the view a
 * set number of times. create reads the angle field, scale and base angle, then sets the first
 * image and angle. updateField decides visibility, picks a background image from a table when
 * visible, and on both paths ends by applying the rotation. flashing drives a main-thread handler
 * that toggles visibility until its count runs out, then restores the earlier state.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.RotateImageView;

import java.util.concurrent.locks.Lock;

public class CreatorAbsImgRotate extends IViewCreator {
	RotateImageView _view;

	int _input;
	int _idx;				

	String _rfield;
	boolean _run;
	/**
	 * _rate scales the field value and _rotate is the base angle added to it.
	 */
	float _rate,_rotate,_angleRate;
	/**
	 * _angleCur is the last applied angle in whole degrees, starting at the base angle.
	 */
	int _angleCur,_angleEnd;
	Lock	_lock;
	
	String _simg;

	public void onResize(){
		initSize();
		
		RelativeLayout.LayoutParams fanBack=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);			
		fanBack.leftMargin=(int)il;
		fanBack.topMargin=(int)it;
		fanBack.width=(int)iw;
		fanBack.height=(int)ih;
		_view.setLayoutParams(fanBack);
	}

	public int create(int idx,MyRelativeLayout parent,TreeNode node,Rect rect, float trans){
		super.create(idx, parent, node, rect, trans);
		_idx=idx;
		_node=node;
		_view = new RotateImageView(parent.getContext());
		_prect=new Rect(rect);
		_node=node;
		_parent=parent;
		initSize();

		_angleCur=0;
		_angleEnd=0;
		_angleRate=0;

		_run=false;
		_rfield = node.get("rfield");
		_rotate = node.getFloat("rotate");
		_angleCur = (int)_rotate;
		_rate = node.getFloat("rate");

		final RelativeLayout.LayoutParams fanBack=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);			
		fanBack.leftMargin=(int)il;
		fanBack.topMargin=(int)it;
		fanBack.width=(int)iw;
		fanBack.height=(int)ih;


		_simg=node.get("visibile.default");
		if(_simg.equals("1")==false)
			_view.setVisibility(ViewGroup.GONE);
		_simg = node.get("image.default");

		if(_simg.isEmpty()==false){
			_view.setBitmap(AssetsUtil.getImageOriFromAssetsFile(parent.getContext(), _simg));
			// Rotation pivots around the middle of the view.
			_view.setCenter((float)iw/2, (float)ih/2);
			_view.setDegree(_rotate);
			_view.invalidate();
		}

		parent.addView(_view,fanBack);

		if(node.get("hasspace").equals("1")){
			return (int)ih;
		}
		return 0;
	}

	public boolean updateField(TreeNode data)
	{
		TreeNode _vis = _node.node("visibile");
		String _vis_f = _node.get("field");
		boolean _vis_s = false;
		if(_vis_f.isEmpty()==false)
		{
			String _vis_idx = data.get(_vis_f);
			// There is no "empty" entry here: an empty value always looks up "default".
			if(_vis_idx.isEmpty()){
				_vis_idx="default";
			}
			String _vis_func = _vis.get(_vis_idx);
			if(_vis_func.isEmpty())
				_vis_func = _vis.get("default");

			if(_vis_func.equals("1")||_vis_func.equalsIgnoreCase("true")){
				if(_view.getVisibility()!=View.VISIBLE)
					_view.setVisibility(View.VISIBLE);
				_vis_s = true;
			}else{
				if(_view.getVisibility()!=View.GONE)
					_view.setVisibility(View.GONE);
			}
		}
		if(_vis_s==false){
			rotaImage(data);
			return true;
		}

		TreeNode sel =_node.node("image");
		String f=_node.get("field");
		String fcur = "";
		// concatenate field, field1, field2, ... until a field has no value
		for(int n=0;;){
			// This loop appends first and tests after, so it stops once a field's value is empty;
			// e.g. a="1", b="" gives "1" after two passes, while a="1", b="2" goes on to the next
			// name.
			String val = data.get(f);
			fcur+=val;
			f = _node.get("field"+(++n));
			if(val.isEmpty()){
				break;
			}
		}
		fcur = fcur.isEmpty()?"default":fcur;
		fcur = sel.get(fcur);
		if(fcur.isEmpty())
			fcur = sel.get("default");
		if(fcur.isEmpty()==false){
			if(fcur.equals(_simg)==false){			
				_simg=fcur;
				// The table picture is set as the background, apart from the bitmap given to
				// setBitmap in create.
				_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), fcur));
			}
		}else
			_view.setBackgroundResource(0);

		rotaImage(data);
		return true;
	}

	public void rotaImage(TreeNode data){
		// Angle = value * rate + base. Example: rate 1.8, base -90 and value 50 give 0 degrees. A
		// change of 1 degree or less from the last applied angle returns early with no redraw.
		float value = data.getFloat(_rfield);

		value = value*_rate+_rotate;
		if(Math.abs(value-_angleCur)>1){
			// The angle is truncated to whole degrees before it is stored and applied.
			_angleEnd = (int)value;
			_angleRate = _angleEnd - _angleCur;
			_angleCur = _angleEnd;
		}else
			return;

		if(_run==false){
			_run = true;
		}
		_view.setDegree(_angleEnd);
		_view.invalidate();
	}

	/**
	 * Posts to the main looper, so the visibility changes run on the UI thread.
	 */
	Handler hCall = new Handler(Looper.getMainLooper());
	@Override
	public void flashing(int count, int ti) {
		// The first toggle happens at once, and ost records whether the view was visible before
		// it.
		if(_view.getVisibility()==View.VISIBLE){
			_view.setVisibility(View.GONE);
			ost = true;
		}
		else{
			_view.setVisibility(View.VISIBLE);
			ost = false;
		}
		_loop=count;
		_delay=ti;
		hCall.postDelayed(runnable, ti);
	}
	
	int _loop;
	// visibility to restore once flashing ends
	boolean ost;
	int	_delay;
	/**
	 * Each tick decrements the count; odd counts hide the view and even counts show it. Example: a
	 * visible view with count 3 is hidden at once, then shown, hidden and shown at 2, 1 and 0, and
	 * at 0 its earlier visibility is restored.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			_loop--;
			if((_loop%2)>0)
				_view.setVisibility(View.GONE);
			else
				_view.setVisibility(View.VISIBLE);
			if(_loop>0)
				hCall.postDelayed(this, _delay);
			else
				if(ost == true)
					_view.setVisibility(View.VISIBLE);
				else
					_view.setVisibility(View.GONE);
		}
	};

	/**
	 * Constant stubs: no label, setField accepts any data and verify returns false.
	 */
	public String getLabel(){
		return null;
	}
	public boolean setField(TreeNode data){
		return true;
	}
	public boolean verify(){
		return false;
	}

}
