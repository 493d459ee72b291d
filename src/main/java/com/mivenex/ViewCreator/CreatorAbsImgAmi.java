/*
 * Shows a looping animation on one image over a static image, and each update decides from the
 * data whether the animated view runs, stops or is moved out of sight. create builds both image
 * views, loads the animation resource and adds both views to the parent hidden. updateField then
 * reads a visibility field and a run field through lookup tables in the node. Two layout param
 * objects are shared by create, onResize and updateField: one at the computed rect and one shifted
 * off-screen by its own size. The _simg field is reused across calls to hold the last run state.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorAbsImgAmi extends IViewCreator {
	ImageView _vami;
	ImageView _image;

	int _input;
	/**
	 * Rect computed by initSize, assigned to _vami whenever the animation runs.
	 */
	protected RelativeLayout.LayoutParams _fanShow;
	/**
	 * Same size but moved left and up by its own width and height, so the view sits wholly outside
	 * the parent's visible area.
	 */
	protected RelativeLayout.LayoutParams _fanHide;
	protected AnimationDrawable _animFan;
	Animation hyperspaceJumpAnimation;
	
	String _hidden_field;
	String _simg ;

	@Override
	public void onResize()
	{
		// Rebuilds both param objects from fresh sizes; they reach _vami only at the next
		// updateField, which is where they are assigned.
		initSize();

		_fanShow= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);			
		_fanShow.leftMargin=(int)il;
		_fanShow.topMargin=(int)it;
		_fanShow.width=(int)iw;
		_fanShow.height=(int)ih;			

		_fanHide= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);			
		_fanHide.leftMargin=-(int)iw;
		_fanHide.topMargin=-(int)ih;				
		_fanHide.width=(int)iw;
		_fanHide.height=(int)ih;
	}	
	
	public int create(int idx,MyRelativeLayout parent,TreeNode node,Rect rect,float trans)
	{		
		super.create(idx, parent, node, rect, trans);

		_vami=new ImageView(parent.getContext());	
		_image=new ImageView(parent.getContext());	
		
		_prect=new Rect(rect);
		_node=node;
		_parent=parent;
		initSize();	
		
		_fanShow= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);			
		_fanShow.leftMargin=(int)il;
		_fanShow.topMargin=(int)it;
		_fanShow.width=(int)iw;
		_fanShow.height=(int)ih;			

		_fanHide= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);			
		_fanHide.leftMargin=-(int)iw;
		_fanHide.topMargin=-(int)ih;				
		_fanHide.width=(int)iw;
		_fanHide.height=(int)ih;			
			
		_simg = _node.get("image");
		// With no single "image" key the two views get separate pictures, "image.animation" for
		// the animated view and "image.default" for the static one; with the key set, both share
		// it and the static view stays hidden.
		if(_simg.isEmpty()){
			
			_vami.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(parent.getContext(), _node.get("image.animation")));
			_image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(parent.getContext(), _node.get("image.default")));
		}else{
			_vami.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(parent.getContext(), _simg));
			_image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(parent.getContext(), _simg));
			_image.setVisibility(View.GONE);
		}
		
		// Key whose data value selects visibility; falls back to the main field when
		// "visibile.field" is not set.
		_hidden_field = node.get("visibile.field");
		if(_hidden_field.isEmpty())
			_hidden_field = node.get("field");
		
		hyperspaceJumpAnimation = AnimationUtils.loadAnimation(ConfigActivity.topActivity(), R.anim.loading_animation);
		
		// The animation starts before the view is hidden; viewDidAppear and updateField restart it
		// once the view is visible again.
		_vami.startAnimation(hyperspaceJumpAnimation);
		_vami.setVisibility(View.GONE);
		_image.setVisibility(View.GONE);
	    // Both views get the same params object, so they overlap exactly.
	    parent.addView(_vami,_fanShow);
	    parent.addView(_image,_fanShow);		
		return 0;
	}
		
	public boolean updateField(TreeNode data)
	{
		String field = _node.get("field");
		TreeNode visibility = _node.node("visibile");
		
		// Lookup is visibile[data value], then visibile["default"], and an empty data value looks
		// up "default" directly. Example: visibile {"2":"1","default":"0"} with data value "2"
		// gives "1", so the run table is consulted next.
		if(_hidden_field.isEmpty()==false){
			String s =data.get(_hidden_field);
			s=s.isEmpty()?"default":s;
			String v=visibility.get(s);
			if(v.isEmpty())
				v=visibility.get("default");
			
			if(v.equals("1")||v.equals("true"))
			{	
				// Same two-step lookup in the "run" table, keyed by the main field's value; "1" or
				// "true" means animate.
				String run = _node.node("run").get(data.get(field).isEmpty()?"default":data.get(field));
				if(run.isEmpty()){
					run=_node.node("run").get("default");
				}
				if(run.equals("1")||run.equals("true")){
					_simg=run;
					if(_vami.getVisibility()==ViewGroup.GONE){
						_vami.setVisibility(ViewGroup.VISIBLE);
						_image.setVisibility(View.GONE);
					}
					_vami.setLayoutParams(_fanShow);			
					// Clearing first makes the animation restart from its beginning on every
					// running update.
					_vami.clearAnimation();
					
					_vami.startAnimation(hyperspaceJumpAnimation);
					
					_simg = run;
				}else
				{
					// _simg is "" after any non-running pass, so an empty run value skips this
					// hide, while a non-empty one moves _vami off-screen.
					if(!_simg.equals(run)){
						_simg = run;
						_vami.setLayoutParams(_fanHide);		
						_vami.setVisibility(View.GONE);
					}
					if(_image.getVisibility()==View.VISIBLE){
						_image.setVisibility(View.GONE);
						_vami.setVisibility(View.GONE);
					}
					_simg = "";
				}
			}else
			{
				_simg = v;
				_vami.setLayoutParams(_fanHide);		
				_vami.clearAnimation();
				_vami.setVisibility(View.GONE);
				
				if(_image.getVisibility()==View.VISIBLE){
					_image.setVisibility(View.GONE);
					_vami.setVisibility(View.GONE);
				}
				_simg = "";
			}
		}else if(_image.getVisibility()==View.VISIBLE){
			_vami.setVisibility(View.GONE);
			_vami.setLayoutParams(_fanHide);		
			_vami.clearAnimation();
		}
		
		return true;
	}
	
	/**
	 * Restarts the shared animation from the start, but only when _vami is showing.
	 */
	public void viewDidAppear(){
		if(_vami.getVisibility()==View.VISIBLE){
			_vami.clearAnimation();
			_vami.startAnimation(hyperspaceJumpAnimation);
		}
	}

	/**
	 * Constant stubs: no label, setField accepts any data and verify returns false.
	 */
	public String getLabel(){
		return null;
	}
	
	public boolean setField(TreeNode data){
		return true;
	}
	
	public boolean verify()
	{
		return false;
	}	
}
