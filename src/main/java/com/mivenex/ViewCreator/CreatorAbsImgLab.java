/*
 * Places a text label centred over an image in the same rect, and picks the image either from a
 * device icon name or from a per-value table keyed by data fields. create sets the image source,
 * alpha, label colour, size, font and text, then adds the image before the label so the text is
 * drawn on top. updateField either refreshes the device icon or decides visibility and then
 * selects the image. In updateField, _simg caches the current image name, so an unchanged name
 * does not reload the drawable.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImgLab extends IViewCreator {
	ImageView _view;
	TextView  _label;
	
	int _idx;	
	
	String _sbg;
	String _simg;
	TreeNode	_act;
	int _input;

	public void onResize(){
		initSize();
		
		RelativeLayout.LayoutParams fanBack=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);			
		fanBack.leftMargin=(int)il;
		fanBack.topMargin=(int)it;
		fanBack.width=(int)iw;
		fanBack.height=(int)ih;
		_view.setLayoutParams(fanBack);
		_label.setLayoutParams(fanBack);
	}

	public int create(int idx,MyRelativeLayout parent,TreeNode node,Rect rect,float trans){
		super.create(idx, parent, node, rect, trans);			
		_view=new ImageView(parent.getContext());
		_label=new TextView(parent.getContext());
		_prect=new Rect(rect);
		_node=node;
		_parent=parent;
		initSize();			

		_idx=idx;

		_act=_node.node("actions");

		final RelativeLayout.LayoutParams fanBack=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);			
		fanBack.leftMargin=(int)il;
		fanBack.topMargin=(int)it;
		fanBack.width=(int)iw;
		fanBack.height=(int)ih;

		// _simg briefly holds the visibility flag; only "1" keeps the image shown.
		_simg=node.get("visibile.default");
		if(_simg.equals("1")==false)
			_view.setVisibility(ViewGroup.GONE);
		_sbg=node.get("image.flush");
		_simg=node.get("image.default");
		// Device icon mode: "swap" reads "dicon" from UtilsApp.gsSwap(), and any other mode reads
		// it from UtilsField.curdev() when that is present. An empty or "0" icon becomes "def",
		// then the prefix and ".png" are added; e.g. prefix "dev_" with icon "7" gives
		// "dev_7.png", and with no icon gives "dev_def.png".
		if(_node.get("style.dimage.mode").isEmpty() ==false){
			if(_node.get("style.dimage.mode").equals("swap")){
				_simg=UtilsApp.gsSwap().get("dicon");
				if(_simg.isEmpty()||_simg.equals("0"))
					_simg="def";
				_simg=_node.get("style.dimage.prefix")+_simg+".png";

				_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(parent.getContext(), _simg));
			}else if(UtilsField.curdev()!=null){		
				_simg=UtilsField.curdev().get("dicon");
				if(_simg.isEmpty()||_simg.equals("0"))
					_simg="def";
				_simg=_node.get("style.dimage.prefix")+_simg+".png";

				_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(parent.getContext(), _simg));
			}
		}else if(!_simg.isEmpty()){
			_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(parent.getContext(), _simg));
		}else{
			if(_node.has("style.layer")){
				_view.setBackgroundDrawable(DensityUtil.getLayer(_node.node("style.layer")));
			}
		}

		if(_node.has("style.alpha")){
			_view.setAlpha(_node.getFloat("style.alpha"));
		}
		// An "alpha" of 0.1 or more overrides "style.alpha"; smaller values are ignored.
		if(_node.getFloat("alpha")>=0.1){
			_view.setAlpha(_node.getFloat("alpha"));
		}
		if(_node.has("label")){
			String lbcolor = _node.get("label.color.default");
			if(lbcolor.isEmpty()==false)
				_label.setTextColor(DensityUtil.getRgb(lbcolor));
			else
				_label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
			// Example: label.size 0.4 on a parent 50 dip tall gives 20, in sp since
			// setTextSize(float) takes no unit; a size of 1 or more is used directly as dip.
			if(_node.get("label.size").isEmpty()==false){
				if(_node.getDouble("label.size")<1){
					// sizes below 1 are a fraction of the parent height
					_label.setTextSize((float)(DensityUtil.px2dip(parent.getContext(), rect.height())*_node.getDouble("label.size")));
				}else{
					_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)_node.getDouble("label.size"));
				}
			}else{
				// The default is 0.32 of the parent height in dip, with a floor of 12 dip: 50 dip
				// gives 16, while 30 dip gives 9.6, so 12 is used.
				if(DensityUtil.px2dip(parent.getContext(), rect.height())*0.32>12.8)
					_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)(DensityUtil.px2dip(parent.getContext(), rect.height())*0.32));
				else
					_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)12);
			}
		}else{	
			_label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
		}	
		String font = _node.get("label.font");
		if(font.isEmpty() == false){
			 Typeface tf = FontUtil.getFont(parent.getContext(), font);
			 if(tf!=null){
				 _label.setTypeface(tf);
			 }
		}
		_label.setText(_node.get("label.default"));
		_label.setGravity(Gravity.CENTER);
		parent.addView(_view,fanBack);
		parent.addView(_label,fanBack);
		// Returns the computed height when "hasspace" is "1", otherwise 0.
		if(node.get("hasspace").equals("1")){
			return (int)ih;
		}
		return 0;
	}

	public boolean updateField(TreeNode data)
	{
		TreeNode _vis = _node.node("visibile");
		String _vis_f = _node.get("field");
		boolean _vis_s=false;
		// Null data fails the update and changes nothing.
		if(data==null)
			return false;
		
		if(_node.get("style.dimage.mode").isEmpty() ==false){
			
			String dimg = "";
			// Unlike create, swap mode here takes "dicon" from the update data rather than from
			// gsSwap.
			if(_node.get("style.dimage.mode").equals("swap")){
				dimg=data.get("dicon");
				if(dimg.isEmpty()||dimg.equals("0"))
					dimg="def";
				dimg=_node.get("style.dimage.prefix")+dimg+".png";

				
			}else if(UtilsField.curdev()!=null){		
				dimg=UtilsField.curdev().get("dicon");
				if(dimg.isEmpty()||dimg.equals("0"))
					dimg="def";
				dimg=_node.get("style.dimage.prefix")+dimg+".png";

			}
			// dimg stays empty only when the mode is not swap and there is no current device; then
			// the background is cleared. In device icon mode the method returns here, skipping
			// visibility and the image table.
			if(dimg.isEmpty()==false){
				if(!dimg.equals(_simg)){
					_simg=dimg;
					_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), dimg));
				}
			}else
				_view.setBackgroundResource(0);
			
			return true;
		}else 
		{
			if(_vis_f.isEmpty()==false)
			{
				String _vis_idx = data.get(_vis_f);
				// Same fallback as the button creator: an empty value maps to "empty" if the table
				// has that entry, else to "default".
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
					_vis_s = true;
				}else{
					if(_view.getVisibility()!=View.GONE)
						_view.setVisibility(View.GONE);
				}
			}
		}
		// When the image is hidden or no field is configured, the image table is never consulted.
		if(_vis_s==false)
			return true;
		
		TreeNode sel = _node.node("image");
		String f=_node.get("field");
		String fcur = "";
		
		// concatenate field, field1, field2, ... while the next field has a value
		for(int n=0;;){
			// Each pass appends the current field's value, then moves to the next name and stops
			// when that field has no value, so that empty value is never added. Example: a="1",
			// b="" gives "1"; with b="2" the loop continues and appends "2".
			fcur+=data.get(f);
			f = _node.get("field"+(++n));
			if(data.get(f).isEmpty()){
				break;
			}
		}
		fcur = fcur.isEmpty()?"default":fcur;
		// The joined value keys the "image" table, with "default" used both for an empty key and
		// for a missing entry; an empty result clears the background.
		fcur = sel.get(fcur);
		if(fcur.isEmpty())
			fcur = sel.get("default");
		if(fcur.isEmpty()==false){
			if(fcur.equals(_simg)==false){			
				_simg=fcur;
				_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), fcur));
			}
		}else
			_view.setBackgroundResource(0);
		return true;
	}

	/**
	 * Language changes leave this view as it is.
	 */
	public void changeLang(TreeNode data){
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
