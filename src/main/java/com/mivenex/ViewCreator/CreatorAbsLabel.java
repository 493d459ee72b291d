/*
 * Builds a text label view, with an optional icon image beside it, from a configuration tree and
 * keeps it in step with incoming data. create reads layout, text, size, color, font, background,
 * visibility and click settings from the node, stores the node, parent and a copy of the rectangle
 * in fields, and adds the views to the parent. onResize and changeLang reuse those stored fields,
 * so they depend on create having run first. updateField decides visibility from a data field,
 * switches style sets, formats the displayed text and can recolor it and write a level back into
 * the data by temperature or voltage thresholds.
 */
package com.mivenex.ViewCreator;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;

/**
 * One instance owns one label and, when an icon is configured, one image view.
 */
public class CreatorAbsLabel extends IViewCreator {
	AutoFitTextView _label;
	ImageView _img;
	/**
	 * Kept for the click handler, which passes it to CmdHelper.viewAction.
	 */
	int _vid;
	/**
	 * Data key whose value decides visibility in updateField; create sets it from visibile.field,
	 * falling back to field.
	 */
	String _hidden_field;
	
	/*
	 * 修改语言
	 */
	@Override
	public void changeLang(TreeNode cfg){
		// Shows the value stored in the node under the key named by field, and the localized label
		// when field is unset or that value is empty.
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
		// The layout params are rebuilt from scratch, so the alignment and the icon shift are
		// applied again here as in create; _prect is the rectangle copied in create.
		initSize();
		RelativeLayout.LayoutParams pdt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
	   	pdt.leftMargin = (int) il;
	   	pdt.topMargin = (int) it;
	   	pdt.width = (int) iw;
	   	pdt.height = (int) ih;
	   	if(_node.get("align.enable").equals("1")){
	   		resetRect(_node, _parent, _prect, pdt);
	   	}
	   	// Keeps the label clear of the icon, using the same 0.7 times the rectangle height as
	   	// create.
	   	if(!_node.get("icon").isEmpty()) pdt.leftMargin = (int) (pdt.leftMargin+_prect.height()*0.7);
	   	_label.setLayoutParams(pdt);
	}
	
	
	@Override public int create(int vid, MyRelativeLayout parent, TreeNode cfg, Rect currrect, float density){
		super.create(vid, parent, cfg, currrect, density);	
		
		// The label exists before anything below runs, since resetRect and updateField can both
		// touch it.
		_label = new AutoFitTextView(parent.getContext());
		_vid = vid;
		_gv = _label;
		_vidx = vid;
		_trans = parent.trans();
		// A copy, so onResize keeps the original rectangle even if the caller changes currrect
		// later.
		_prect = new Rect(currrect);
		_node = cfg;
		_parent = parent; 
		
		initSize();
		
	    RelativeLayout.LayoutParams pdt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);  
	   	pdt.leftMargin = (int) il;
	   	pdt.topMargin = (int) it;
	   	pdt.width = (int) iw;
	   	pdt.height = (int) ih;
		
	   	// With alignment enabled, resetRect replaces the box with one computed from the align
	   	// settings and the parent's size.
	   	if(_node.get("align.enable").equals("1")){
	   		resetRect(cfg, parent, currrect, pdt);
	   	}

	   	_label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
	   	// A first size from the box height; the style.label.size step below replaces it in every
	   	// case.
	   	_label.setTextSize(DensityUtil.px2dip(parent.getContext(), ih));
		
		if(!Lang.get(cfg, "field").isEmpty()){
			String v = cfg.get(cfg.get("field"));
			if(!v.isEmpty()) {_label.setText(v); }
			else{ v = Lang.get(cfg, "label"); _label.setText(v); }
		}
		else{ String v = Lang.get(cfg, "label"); _label.setText(v); }
				
		// With no size configured the text takes three quarters of the box height in dip.
		if(!_node.get("style.label.size").isEmpty()) 
		{
			// Values below 1.0 scale the box height, so 0.5 with a 40dp height gives 20; values of
			// 1.0 or more are used directly, so 14 means 14dp.
			if(_node.getDouble("style.label.size")<1.0) _label.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), ih)*_node.getDouble("style.label.size")));
			else				_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) _node.getDouble("style.label.size"));
		}					
		else						_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (DensityUtil.px2dip(parent.getContext(), ih))*0.75f);
		
		if(_node.has("style.label")) {
			String c = _node.get("style.label.color");
			// An unset color falls back to black, as does a missing style.label node.
			if(!c.isEmpty()) _label.setTextColor(DensityUtil.getRgb(c));
			else 					_label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
			
			// Each flag is added to the paint's flags, so strike, underline and bold combine.
			if(_node.get("style.label.strike").equals("1")) _label.getPaint().setFlags(_label.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			if(_node.get("style.label.underline").equals("1")) _label.getPaint().setFlags(_label.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG); 
			if(_node.get("style.label.bold").equals("1")) _label.getPaint().setFlags(_label.getPaint().getFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		}else
			_label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
		
		// The font is applied only when FontUtil returns one; an unknown name keeps the current
		// typeface.
		String c = _node.get("style.label.font");
		if(!c.isEmpty()){
			Typeface tf = FontUtil.getFont(parent.getContext(), c);
			if(tf!=null) _label.setTypeface(tf);
		}
		if(_node.get("style.label.bold").equals("1")) _label.getPaint().setFakeBoldText(true); 
		
		c = cfg.get("style.label.background");
		// An asset image takes precedence; the layer drawable is used only when no background
		// image is named.
		if(!c.isEmpty()) 			_label.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_label.getContext(), c));
		else if(cfg.has("style.label.layer"))		_label.setBackgroundDrawable(DensityUtil.getLayer(cfg.node("style.label.layer")));
	   
		// Any value other than 1, including an unset one, hides the label until updateField shows
		// it.
		if(!cfg.get("visibile.default").equals("1")){
			_label.setVisibility(View.GONE);
		}
		_hidden_field = cfg.get("visibile.field");
		if(_hidden_field.isEmpty()) _hidden_field = cfg.get("field");
		
		// A bound value is pushed through updateField in a one-entry data node, so it goes through
		// the same visibility and formatting steps; deftext is used only without a binding.
		if(ViewHelper.hasBind(cfg)){
			TreeNode n0 = new TreeNode();
			n0.set(_node.get("field"), ViewHelper.getBind(cfg));
			updateField(n0);
		}else if(!_node.get("deftext").isEmpty())
			_label.setText(_node.get("deftext"));
		
		//检测定义的图标
		String rs = _node.get("icon");
		if(!rs.isEmpty()) {
			RelativeLayout.LayoutParams pdt1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);  
			// The icon is a square of 0.6 times the rectangle height, placed 0.1 of that height in
			// from the label's left edge, and the label moves right by 0.7 of it; with a height of
			// 100 the icon is 60 by 60 at left+10 and the text starts at left+70, while the label
			// width stays the same.
			pdt1.topMargin = (int) (pdt.topMargin+currrect.height()*0);
		   	pdt1.width = (int) (currrect.height()*0.6);
		   	pdt1.height = (int) (currrect.height()*0.6f);
		   	
		   	pdt1.leftMargin = (int) (pdt.leftMargin+currrect.height()*0.1);
		   	pdt.leftMargin = (int) (pdt.leftMargin+currrect.height()*0.7);
		   	_img = new ImageView(parent.getContext());
			_img.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, rs));
			parent.addView(_img, pdt1);
		}
				
		// The handler reads _vid, _node and _trans when clicked, so later changes to those fields
		// reach it.
		if(_node.get("clickable").equals("1")){
			_label.setClickable(true);
			_label.setOnClickListener(new View.OnClickListener(){
				@Override public void onClick(View v) {	
					CmdHelper.viewAction(_vid, _node, null, _trans); 
				}
			});
		}
				
		//版本信息
		if(_node.get("version").equals("1")) _label.setText(Distribute.getAppVersion()); 
		
		// Added after the icon, so the label is drawn above the image where they overlap.
		parent.addView(_label, pdt);
		
		// Reports the label height only when the node has hasspace; otherwise 0.
		if(_node.has("hasspace"))		return pdt.height;
		else									return 0;
	}
	
	/**
	 * Looks up the style set named style plus the given value, such as style1 for 1, and changes
	 * nothing when it is absent. Inside a set, a missing color resets to black while a missing
	 * font or background keeps the current one.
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
	 * 根据数据更新可见性、样式和文本
	 */
	@Override public boolean updateField(TreeNode data){	
		// Read before the null check; a null data node changes nothing.
		TreeNode visibileNode = _node.node("visibile");
		String an = _node.get("field");
		
		if(data==null) return true;
		
		if(!_hidden_field.isEmpty()){
			if(_hidden_field.equals("sysrun.lphone"))  {
				_hidden_field = "sysrun.lphone";
			}
			
			// An empty value selects the empty entry when visibile.empty is configured, otherwise
			// default; with visibility field state, data state=on and visibile.on=1 the label is
			// shown.
			String hidden_value = data.get(_hidden_field);
			if(hidden_value.isEmpty()){
				if(!visibileNode.get("empty").isEmpty()) hidden_value = "empty";
				else								        		 hidden_value = "default";
			}
			
			//根据数据是否存在显示或隐藏
			String vstr = visibileNode.get(hidden_value);
			// An unmatched value falls back to visibile.default; only 1 or true show the label,
			// and hiding returns early, so a hidden label keeps its old text and style.
			if(vstr.isEmpty()) vstr = visibileNode.get("default");
			if(vstr.equals("1")||vstr.equals("true")) {
				if(_label.getVisibility()==View.GONE) {
					_label.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(_label.getVisibility()==View.VISIBLE) {
					_label.setVisibility(View.GONE);
				}
				return true;
			}
		}
		
		//根据数据改变样式
		String stylefield = _node.get("stylefield");
		String stylev = data.get(_node.get("stylefield"));
		// A style switch needs both a configured stylefield and a non-empty value for it in data.
		if(!_node.get("stylefield").isEmpty()&&!data.get(_node.get("stylefield")).isEmpty()){
			updateStyle(data.get(_node.get("stylefield")));
		}
		
		// Without a field there is no text to format, so only visibility and style are applied.
		if(an.isEmpty()) return true;
		
		if(_label==null) return true;
		// Keeps the version text set in create.
		if(_node.get("version").equals("1")) return true;
		
		if(ViewHelper.hasBind(_node)){
			String v = ViewHelper.getBind(_node);
			// The bound value is written into the caller's data under field before formatting, so
			// the caller sees it too.
			data.set(_node.get("field"), v);
		}	
		
		String s = FormatterHelper.format(_node, data);
		// Empty formatted output falls back to def; the localized prefix, quota and suffix then
		// wrap the result.
		if(s.isEmpty()) s = _node.get("def"); 
		s = Lang.get(_node, "field_prefix") + Lang.get(_node, "quota") + s + Lang.get(_node, "field_subfix");
		_label.setText(s);
		
		// Temperature takes precedence and voltage is checked only when temp.enable is not 1.
		// Comparisons are strict: with temp.gt 40 and temp.lt 0, 45 uses the gt color and level,
		// -5 the lt ones, and 40 or 0 the default ones.
		if(_node.get("temp.enable").equals("1")) {
			int temp = data.getInt("lloc.temp");
			if(temp>_node.getInt("temp.gt")) {
				String c = _node.get("temp.gtclr");
				if(!c.isEmpty()) {
					_label.setTextColor(DensityUtil.getRgb(c)); 
				}
				String gm = _node.get("temp.field");
				// The level is written into data under temp.field, so whoever reads this data node
				// after the call sees it.
				if(!gm.isEmpty()) data.set(gm, _node.get("temp.gtlevel"));
			}else if(temp<_node.getInt("temp.lt")){
				String c = _node.get("temp.ltclr");
				if(!c.isEmpty()) {
					_label.setTextColor(DensityUtil.getRgb(c)); 
				}
				String lm = _node.get("temp.field");
				if(!lm.isEmpty()) data.set(lm, _node.get("temp.ltlevel"));
			}else {
				String c = _node.get("temp.defclr");
				if(!c.isEmpty()) {
					_label.setTextColor(DensityUtil.getRgb(c)); 
				}
				String ml = _node.get("temp.field");
				if(!ml.isEmpty()) data.set(ml, _node.get("temp.deflevel"));
			}
		}else if(_node.get("volt.enable").equals("1")) {
			// Voltage has only an above-threshold case and a default case, each setting color and
			// level like temperature.
			int volt = data.getInt("lloc.volt");
			if(volt>_node.getInt("volt.gt")) {
				String c = _node.get("volt.gtclr");
				if(!c.isEmpty()) {
					_label.setTextColor(DensityUtil.getRgb(c)); 
				}
				String gm = _node.get("volt.field");
				if(!gm.isEmpty()) data.set(gm, _node.get("volt.gtlevel"));
			}else {
				String c = _node.get("volt.defclr");
				if(!c.isEmpty()) {
					_label.setTextColor(DensityUtil.getRgb(c)); 
				}
				String ml = _node.get("volt.field");
				if(!ml.isEmpty()) data.set(ml, _node.get("volt.deflevel"));
			}
		}
		
		return true;
	}
	
	/**
	 * Computes the label box for the align settings into pdt, using the parent's _iw and _ih,
	 * which shadow the inherited fields of the same names inside this method.
	 */
	private void resetRect(TreeNode cfg, MyRelativeLayout parent, Rect currrect, RelativeLayout.LayoutParams pdt){
		RelativeLayout.LayoutParams pdt1 = (RelativeLayout.LayoutParams)parent.getLayoutParams();
		int ih = parent._ih;
		int iw  = parent._iw;
		
		float offset = cfg.getFloat("offset");
		TreeNode statnn = cfg.node("align");
		String mode = statnn.get("mode");
		// An offset above 0.97 is taken as pixels; below 0.001, including unset, it becomes 15% of
		// the rectangle width; otherwise it is a fraction of the width, so 0.1 on a 200 wide
		// rectangle gives 20. Only the default mode uses it.
		if(offset>0.97) {
			;
		}else if(offset<0.001) offset = currrect.width()*0.15f;
		else offset = (float) (currrect.width()*offset);
		
		// Default mode insets the label by offset on both sides and uses 90% of the height; with
		// width 200 and offset 20 the label starts at left+20 and is 160 wide.
		if(mode.isEmpty()) {
			pdt.leftMargin = (int) (currrect.left + offset);
			pdt.topMargin = (int) (currrect.top);
			pdt.width = (int) (currrect.width() - offset*2); 
			pdt.height = (int) (currrect.height()*0.9f);
		}else if(mode.equals("left")){
			float top = statnn.getFloat("height")<0.1?currrect.bottom:currrect.bottom;
			float left = 0;
			float w = statnn.getFloat("scale");
			float right = 0 + w*iw + iw*0.0f;
			float bottom = statnn.getFloat("marginTop") + statnn.getFloat("height")*ih;
			
			// left mode keeps the rectangle's top and height, takes marginLeft as the left edge
			// and scale as the fraction of rectangle width.
			pdt.leftMargin = (int) statnn.getFloat("marginLeft");
			pdt.rightMargin = (int) (statnn.getInt("marginRight"));
			pdt.topMargin = currrect.top;
			pdt.width = (int) (w*currrect.width());
			pdt.height = currrect.height();
		}
		else if(mode.equals("right")){
			float top = statnn.getFloat("height")<0.1?currrect.bottom:currrect.bottom;
			float w = statnn.getFloat("scale");
			float left =  iw - statnn.getFloat("marginRight") - w*currrect.width() + iw*0.0f;			
			float right = 0 + currrect.right*w + iw*0.0f;
			float bottom = statnn.getFloat("marginTop") + statnn.getFloat("height")*ih;
		
			// right mode anchors the right edge marginRight in from the parent width; with _iw
			// 1000, marginRight 20, scale 0.5 and width 200 the label starts at 880 and is 100
			// wide.
			pdt.leftMargin = (int) (left);
			pdt.rightMargin = (int) (statnn.getInt("marginRight"));
			pdt.topMargin = (int) (currrect.top);
			pdt.width = (int) (currrect.width()*w);
			pdt.height = currrect.height();
		}else if(mode.equals("leftBottom")){
			float top = statnn.getFloat("height")<0.1?currrect.bottom:currrect.bottom;
			float w = statnn.getFloat("scale");
			float left =  0 + 0*0 + iw*0.0f;			
			float right = 0 + currrect.right*w + iw*0.0f;
			float bottom = ih - statnn.getFloat("marginBottom") - currrect.height();
		
			pdt.leftMargin = (int) statnn.getFloat("marginLeft");
			pdt.rightMargin = (int) (statnn.getInt("marginRight"));
			// leftBottom places the label marginBottom above the parent's bottom edge, keeping the
			// rectangle height.
			pdt.topMargin = (int) (bottom);
			pdt.width = (int) (currrect.width()*w);
			pdt.height = currrect.height();
		}
		else if(mode.equals("rightBotton")){
			// height is in dip and converted to pixels; below 0.1 pixels the rectangle's bottom
			// coordinate is used as the height instead.
			float top = DensityUtil.dip2px(parent.getContext(), statnn.getFloat("height"));
			top = top<0.1?currrect.bottom:top;
			float w = statnn.getFloat("scale");
			float left =  iw - statnn.getFloat("marginRight") - w*currrect.width() + iw*0.0f;			
			float right = 0 + currrect.right*w + iw*0.0f;
			float bottom = ih - statnn.getFloat("marginBottom") - top;
		
			pdt.leftMargin = (int) (left);
			pdt.rightMargin = (int) (statnn.getInt("marginRight"));
			pdt.topMargin = (int) (bottom);
			pdt.width = (int) (currrect.width()*w);
			pdt.height = (int) (top);
			
			// Only this mode aligns the text to the view's end.
			_label.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
		}
		else if(mode.equals("centerBotton")){
			float top = statnn.getFloat("height");
			// centerBotton centers the label horizontally in the parent width; an unset height
			// uses the rectangle height, otherwise it is dip converted to pixels, and no
			// rightMargin is set.
			top = top<0.1?currrect.height():DensityUtil.dip2px(parent.getContext(), top);
			float w = statnn.getFloat("scale");
			float left =  (float)((iw - w*currrect.width())/2.0);			
			float right = 0 + currrect.right*w + iw*0.0f;
			float bottom = ih - statnn.getFloat("marginBottom") - top;
		
			pdt.leftMargin = (int) (left);
			pdt.topMargin = (int) (bottom);
			pdt.width = (int) (currrect.width()*w);
			pdt.height = (int) (top);
		}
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
