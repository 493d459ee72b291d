/*
 * Builds an image button from node settings: normal and pressed images from assets or a drawable
 * resource, an optional alpha, and a click that runs the node's action. A touch listener swaps
 * between the two images by event type. updateField shows or hides the button from a field value
 * through the node's "visibile" table. onResize rebuilds the layout at the newly computed rect and
 * applies it.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImgBtn extends IViewCreator {
	ImageButton _view;
 
		int _idx;	
		
		String _imgNor;
		String _imgSel;
	

		public void onResize(){
			initSize();
			
			RelativeLayout.LayoutParams fanBack=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);			
			fanBack.leftMargin=(int)il;
			fanBack.topMargin=(int)it;
			fanBack.width=(int)iw;
			fanBack.height=(int)ih;
			_view.setLayoutParams(fanBack);
		}
		
		public int create(int idx,MyRelativeLayout parent,TreeNode node,Rect rect,float trans){
			super.create(idx, parent, node, rect, trans);	
			_idx=idx;
			_view=new ImageButton(parent.getContext());
			_gv=_view;
			_prect=new Rect(rect);
			_node=node;
			_parent=parent;
			initSize();	
			
			final RelativeLayout.LayoutParams fanBack=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);			
			fanBack.leftMargin=(int)il;
			fanBack.topMargin=(int)it;
			fanBack.width=(int)iw;
			fanBack.height=(int)ih;
			_imgNor = _node.get("status.normal");
			_imgSel = _node.get("status.selected");
			float _alpha = _node.getFloat("status.alpha");
			// Hidden unless "visibile.default" is exactly "1"; updateField can show it later.
			if(node.get("visibile.default").equals("1")==false)
				_view.setVisibility(ViewGroup.GONE);
			_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));
			// A name starting with '@' is resolved through ResUtil as a drawable resource and
			// replaces the asset image; no touch listener is installed then, so such buttons keep
			// one image.
			if(_imgNor.isEmpty()==false&&_imgNor.charAt(0)=='@')
			{
				_view.setBackgroundResource(ResUtil.getDraw(_imgNor));
			}else
				_view.setOnTouchListener(new View.OnTouchListener() {
					// An empty selected name leaves the current image in place while pressed.
					public boolean onTouch(View view, MotionEvent event) {
						// pressed states show the selected image, everything else the normal one
						if(event.getAction()!=MotionEvent.ACTION_DOWN&&event.getAction()!=MotionEvent.ACTION_BUTTON_PRESS&&event.getAction()!=MotionEvent.ACTION_HOVER_ENTER&&event.getAction()!=MotionEvent.ACTION_MOVE)
							_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));
						else{
							if(_imgSel.isEmpty()==false)
								_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgSel));
						}
						// Returning false leaves the event unconsumed, so the button's own touch
						// handling and the click listener still run.
						return false;
					}
				});			
			_view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Nodes without "action" make a click do nothing; the call passes the creation
					// index and node, with no data node.
					if(_node.has("action"))
						CmdHelper.viewAction(_idx, _node, null, _trans);
				}					
			});
			// A zero or near-zero alpha is treated as unset and the default opacity is kept.
			if(_alpha>0.0001)
				_view.setAlpha(_alpha);
		    parent.addView(_view,fanBack);		
			return 0;
		}
		
		public boolean updateField(TreeNode data)
		{
			TreeNode _vis = _node.node("visibile");
			String _vis_f = _node.get("field");
			// An empty data value maps to the key "empty" if the table has that entry, else
			// "default"; a key missing from the table falls back to visibile["default"]. Then "1"
			// or "true" in any case shows the button and anything else hides it. Example: visibile
			// {"on":"1","default":"0"}: value "on" shows it, value "off" hides it.
			if(_vis_f.isEmpty()==false)
			{
				String _vis_idx = data.get(_vis_f);
				if(_vis_idx.isEmpty()){
					if(_vis.get("empty").isEmpty()==false){
						_vis_idx="empty";
					}else{
						_vis_idx="default";
					}
				}
				String _vis_func = _vis.get(_vis_idx);
				if(_vis_func.isEmpty())
					_vis_func = _vis.get("default");
				
				if(_vis_func.equals("1")||_vis_func.equalsIgnoreCase("true")){
					if(_view.getVisibility()!=View.VISIBLE)
						_view.setVisibility(View.VISIBLE);
				}else{
					if(_view.getVisibility()!=View.GONE)
						_view.setVisibility(View.GONE);
				}
			}
				
			return true;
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
		public boolean verify(){
			return false;
		}
		
}
