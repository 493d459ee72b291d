/*
 * Builds a text label, with an optional icon, whose displayed field is chosen at run time by a
 * selector value in the data. create sets up layout, text size, color, font, initial visibility
 * and binding, and stores the node and parent for onResize and changeLang. updateField applies
 * visibility, then reads the varfield value and copies the matching field, prefix and suffix into
 * the node itself, so the choice carries into formatting and later calls; the style switch runs
 * last.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsLabelVariant extends IViewCreator {
	AutoFitTextView _label;
	ImageView _img;
	/**
	 * Data key deciding visibility, from visibile.field or else field.
	 */
	String _hidden_field;
	
	/*
	 * 修改语言
	 */
	@Override
	public void changeLang(TreeNode cfg){
		if(!Lang.get(_node, "field").isEmpty()){
			String v = _node.get(_node.get("field"));
			if(!v.isEmpty()) {
				_label.setText(v);
			}else{
				v = Lang.get(_node, "label");
				_label.setText(v);
			}
		}else{
			String v = Lang.get(_node, "label");
			_label.setText(v);
		}
	}
	
	/*
	 * 调整大小
	 */
	@Override
	public void onResize(){
		// Uses only the box from initSize, without alignment or the icon shift applied in create.
		initSize();
		RelativeLayout.LayoutParams pdt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);  
	   	pdt.leftMargin = (int) il;
	   	pdt.topMargin = (int) it;
	   	pdt.width = (int) iw;
	   	pdt.height = (int) ih;
	   	_label.setLayoutParams(pdt);
	}
	
	
	@Override public int create(int vid, MyRelativeLayout parent, TreeNode node, Rect currrect, float density){
		super.create(vid, parent, node, currrect, density);	
		
		_label = new AutoFitTextView(parent.getContext());
		_vidx = vid;
		_trans = parent.trans();
		_prect = new Rect(currrect);
		_node = node;
		_parent = parent; 
		
		initSize();
		
	    RelativeLayout.LayoutParams pdt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);  
	   	pdt.leftMargin = (int) il;
	   	pdt.topMargin = (int) it;
	   	pdt.width = (int) iw;
	   	pdt.height = (int) ih;

	   	_label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
	   	// A first size that the style.label.size step below always replaces.
	   	_label.setTextSize(DensityUtil.px2dip(parent.getContext(), ih));
		
		if(!Lang.get(node, "field").isEmpty()){
			String v = node.get(node.get("field"));
			if(!v.isEmpty()) 	_label.setText(v);
			else 					_label.setText(Lang.get(node, "label"));
		}
		else _label.setText(Lang.get(node, "label"));
				
		// Size is a fraction of the rectangle height in dip, 0.7 by default, so a 40dp height
		// gives 28; any configured value, even above 1, is used as a factor.
		if(!_node.get("style.label.size").isEmpty()) 
			_label.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), currrect.height())*_node.getDouble("style.label.size")));
		else
			_label.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), currrect.height())*0.7));
		
		// An unset color or missing style.label gives black.
		if(_node.has("style.label")) {
			String c = _node.get("style.label.color");
			if(!c.isEmpty()) _label.setTextColor(DensityUtil.getRgb(c));
			else 					_label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
		}else
			_label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
		
		String cf = _node.get("style.label.font");
		if(!cf.isEmpty()){
			Typeface f = FontUtil.getFont(parent.getContext(), cf);
			if(f!=null) _label.setTypeface(f);
		}
	   
		// Hidden from the start unless visibile.default is 1.
		if(!node.get("visibile.default").equals("1")){
			_label.setVisibility(View.GONE);
		}
		_hidden_field = node.get("visibile.field");
		if(_hidden_field.isEmpty()) _hidden_field = node.get("field");
		
		// Bound data is sent through updateField during create, which shows the bound value.
		if(ViewHelper.hasBind(node)){
			TreeNode n0 = new TreeNode();
			n0.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(n0);
		}
		
		//检测定义的图标
		String rs = _node.get("icon");
		if(!rs.isEmpty()) {
			// Same icon geometry as the plain label: a square of 0.6 times the rectangle height at
			// 0.1 of it from the left, with the label moved right by 0.7 of it.
			RelativeLayout.LayoutParams pdt1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);  
			pdt1.topMargin = (int) (pdt.topMargin+currrect.height()*0);
		   	pdt1.width = (int) (currrect.height()*0.6);
		   	pdt1.height = (int) (currrect.height()*0.6f);
		   	
		   	pdt1.leftMargin = (int) (pdt.leftMargin+currrect.height()*0.1);
		   	pdt.leftMargin = (int) (pdt.leftMargin+currrect.height()*0.7);
		   	_img = new ImageView(parent.getContext());
			_img.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, rs));
			parent.addView(_img, pdt1);
		}
		
		parent.addView(_label, pdt);
		
		// Reports the label height only when hasspace is present; otherwise 0.
		if(_node.has("hasspace"))		return pdt.height;
		else									return 0;
	}
	
	/**
	 * Switches to the set named style plus the value; a missing color resets to black, while a
	 * missing font or background keeps the current one.
	 */
	public void updateStyle(String style){
		//底色
		if(_node.has("style" + style)) {
			TreeNode style1 = _node.node("style" + style);
			if(style1.has("label")) {
				String c2 = style1.get("label.color");
				if(!c2.isEmpty()) _label.setTextColor(DensityUtil.getRgb(c2)); 
				else				_label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
			}else
				_label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
				
			String cf = style1.get("label.font");
			if(!cf.isEmpty()){
				Typeface f = FontUtil.getFont(_label.getContext(), cf);
				if(f!=null) _label.setTypeface(f);
			}
		
			String rs = style1.get("label.background");
			if(!rs.isEmpty()) _label.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_label.getContext(), rs));
			else if(style1.has("label.layer"))		_label.setBackgroundDrawable(DensityUtil.getLayer(style1.node("label.layer")));
		}
	}
	
	/*
	 * 根据变量字段选择显示的字段、前缀和后缀，并更新可见性、文本和样式
	 */
	@Override public boolean updateField(TreeNode data){	
		TreeNode visibileNode = _node.node("visibile");
		String an = _node.get("varfield");
		if(data==null) return true;
		
		// Selector value; with varfield mode and data mode=a, the var.a entries are chosen below.
		String v = data.get(an);
	
		if(!_hidden_field.isEmpty()){
			String hidden_value = data.get(_hidden_field);
			if(hidden_value.isEmpty()){
				if(!visibileNode.get("empty").isEmpty()) hidden_value = "empty";
				else								        		 hidden_value = "default";
			}
			// Hiding does not return early here, so text and style below are still updated while
			// the label is GONE.
			String vstr = visibileNode.get(hidden_value);
			if(vstr.isEmpty()) vstr = visibileNode.get("default");
			if(vstr.equals("1")||vstr.equals("true")) {
				if(_label.getVisibility()==View.GONE) _label.setVisibility(View.VISIBLE);
			}
			else
				if(_label.getVisibility()==View.VISIBLE) _label.setVisibility(View.GONE);
		}
		
		// An empty selector leaves the text unchanged unless a binding supplies it, but the
		// visibility above has already been applied.
		if(v.isEmpty() && !ViewHelper.hasBind(_node)) return true;
		
		if(_label==null) return true;
		
		// With a binding, the bound value goes into the caller's data under the current field, and
		// the prefix and suffix already stored in the node are used.
		if(ViewHelper.hasBind(_node)){
			String fv = ViewHelper.getBind(_node);
			data.set(_node.get("field"), fv);
			String s = Lang.get(_node, "field_prefix") + FormatterHelper.format(_node, data);
			s += Lang.get(_node, "field_subfix");
			_label.setText(s);
		}else{
			// The chosen entries are written into _node itself, replacing field, field_prefix and
			// field_subfix for this and every later call, the binding branch included.
			_node.set("field", _node.get("var." + v + ".field"));
			_node.set("field_prefix", _node.get("var." + v + ".field_prefix"));
			_node.set("field_subfix", _node.get("var." + v + ".field_subfix"));
			String s = Lang.get(_node, "field_prefix") + FormatterHelper.format(_node, data);
			s += Lang.get(_node, "field_subfix");
			_label.setText(s);
		}
		
		//根据数据改变样式
		if(!_node.get("stylefield").isEmpty()&&!data.get(_node.get("stylefield")).isEmpty()){
			updateStyle(data.get(_node.get("stylefield")));
		}
		
		return true;
	}
	
	
	/**
	 * This view reports no label text.
	 */
	@Override public String getLabel(){
		return null;
	}
	
	/*
	 * 修改值
	 */
	@Override
	public boolean setField(TreeNode data){
		// Accepts any data without changing the label.
		return true;
	}
		
	/*
	 * 检测字段是否合法
	 */
	@Override public boolean verify(){
		// Reports false for every call; nothing is checked here.
		return false;
	}
}
