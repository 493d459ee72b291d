/*
 * Builds a grid of selectable tiles from a configuration node, keeps track of which tile is
 * selected, and exposes that tile's value and message. initView reads the pay info from the app
 * config into _pay and then clears it in the global config. It sizes the tiles, then creates an
 * outer layout and an inner clickable content layout for each item. Each content is filled either
 * by a configured widget through ViewHelper or by text views, and the first tile built while
 * nothing is selected becomes the selection. The click listener swaps selected and normal
 * backgrounds using _cur and _lstImg, so initView must run before any click.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

import java.util.Iterator;
import java.util.Map;

public class ButtonSelectView extends RelativeLayout {
	Map<Integer, TreeNode> _map;
	Rect _rect;
	TreeNode _items;
	Map<Integer, RelativeLayout> _lay;
	RelativeLayout _cur;
	String _val;
	String _msg;
	int _close;
	TreeNode _node;
	TreeNode _cfg;
	String _trans;
	TreeNode _pay = new TreeNode();
	private RelativeLayout _lastSel = null;
	private Context mContext;
	private TreeNode _lstImg;//当前选中项的常态背景,切换选中时恢复
	
	public ButtonSelectView(Context context) {
		super(context);
		mContext = context;
	}
	public ButtonSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	public String getValue() {
		return _val;
	}
	public String getMsg() {
		return _msg;
	}
		
	/**
	 * One listener per tile, holding the tile's grid index and item node. It is attached to the
	 * inner content layout, so the clicked view is that layout.
	 */
	class MyItemOnClickListener implements OnClickListener {
		TreeNode node;
		int index;
		
		MyItemOnClickListener(int idx, TreeNode nd) {
			node = nd;
			index = idx;
		}
		@Override
		public void onClick(View v) {
			// _lstImg still holds the previous tile's normal background at this point, so
			// restoring must happen before _cur and _lstImg are reassigned below.
			if (_cur != null) {
				_cur.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), _lstImg));
			}
			// The pay-config override applies only when the view's field is "uuid" and a non-empty
			// entry exists for this index, e.g. index 2 reads "pay_2_value"; otherwise the item's
			// own value is used.
			if (_node.get("field").equals("uuid") && !_cfg.get("pay_"+index+"_value").isEmpty()) {
				_val = _cfg.get("pay_"+index+"_value");
			}
			else {
				_val = node.get("value");
			}
			if (_node.get("field").equals("uuid") && !_cfg.get("pay_"+index+"_msg").isEmpty()) {
				_msg = _cfg.get("pay_"+index+"_msg");
			}
			else {
				// The click path, like the first-item path in initView, passes the msg through
				// Lang.get.
				_msg = Lang.get(node.get("msg"));
			}
			_cur = (RelativeLayout)v;
			// An item with its own normal background uses its own selected image. Otherwise the
			// view-level images apply, and _lstImg records whichever normal image must be restored
			// on the next switch.
			if (!node.get("background.normal").isEmpty()) {
				_lstImg = node.node("background.normal");
				_cur.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), node.node("background.selected")));
			}
			else {
				_lstImg = _node.node("background.normal");
				_cur.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), _node.node("background.selected")));
			}
		}
	}

	public int initView(TreeNode node, Rect rect) {		
		Rect rt = new Rect();
		
		// mContext is set by both constructors, so this exits with 0 only when the view was built
		// with a null context.
		if (mContext == null) {
			return 0;
		}
		
		// The pay info is copied into _pay and then cleared globally, so it is consumed by this
		// call. This happens before the null-node check, so it is cleared even when no tiles are
		// built.
		_pay.replace(UtilsApp.gsAppCfg().node("payinfo"));
		_cfg = _pay;
		UtilsApp.gsAppCfg().node("payinfo").clear();
		
		if(node == null){
			return 0;
		}
		_node = node;
		int r,c,wid;
		float xfrom,yfrom;
		float hspac,vspac;
		TreeNode nd;
		_rect = new Rect(rect);
		r = _node.getInt("rows");
		c = _node.getInt("cell");
		_close = _node.getInt("close");
		_items = _node.node("items");
		hspac = _node.getFloat("hspace");
		vspac = _node.getFloat("vspace");
		float wdt = 0;	// 单个按钮的宽度,不包括外边留出来的空白区域
		// A positive "iw" gives a fixed width ratio, computed in integer arithmetic: a width of
		// 600, iw 160 and width 160/720 give 96000/720 = 133. With 4 columns the gap is
		// (600-532)/5 = 13.
		if (_node.getInt("iw") > 0) {
			wdt = rect.width() * _node.getInt("iw")/_node.getInt("width");
			hspac = (int) (rect.width() - c*wdt)/(c+1);//间隔
		}
		else {
			// hspace of 1 or more is pixels, a value above 0.005 is a fraction of the width, and
			// anything smaller falls back to 5% of the width. For example, 0.02 on a width of 600
			// gives 12, and with 4 columns wdt = (600-60)/4 = 135.
			if(hspac >= 1) {
				wdt = (rect.width() - (c+1)*hspac)/c;
			} else if (hspac > 0.005) {
				hspac *= rect.width();
				wdt = (rect.width() - (c+1)*hspac)/c;
			} else {
				hspac = (int) (rect.width() * 0.05f);
				wdt = (rect.width() - (c+1)*hspac)/c;
			}
		}
		// A vspace below 1 is read as a fraction of the tile width; larger values stay as pixels.
		if(vspac < 1) {
			vspac *= wdt;
		} 
		else if (vspac == 0){
			vspac = hspac;
		}
		float hgt = 0;	// 单个按钮的高度
		// A positive "ih" keeps the ih:iw aspect, e.g. ih 80, iw 160 and wdt 133 give a height of
		// 66.5.
		if (_node.getInt("ih") > 0) {
			hgt = _node.getInt("ih") * wdt /_node.getInt("iw");	
		}// 适应高
		else if (_node.getFloat("hrate") > 0.01) {			// 适应宽和设置高比例的
			hgt = _node.getFloat("hrate") * wdt;
		}
		else {	// 适应宽充满高
			// Without a size rule the height is split across r rows, leaving r+1 gaps of the
			// horizontal spacing.
			hgt = (rect.height() - (r+1)*hspac)/r;
		}
		
		Iterator<String> it = _items.enumerator(-1).iterator();
		int idx = 0,rd;
		int all = _items.size();
		rd = all/c;
		int mod = all%c;
		MyRelativeLayout lay = null;
		MyRelativeLayout content = null;
		float off = 0;
		wid = rect.width();
		
		TreeNode widget = null;
		String widgetName = "";
		// When a widget is named, the "widgetRate" variant is chosen when the pay info has
		// pay_discount "1". The items are copied into the "payinfo" translation node so each
		// widget can bind to "payinfo.<key>".
		if (!_node.get("widget").isEmpty()) {
			if (_pay.get("pay_discount").equals("1") && !_node.get("widgetRate").isEmpty()) {
				widgetName = _node.get("widgetRate");
			}
			else {
				widgetName = _node.get("widget");
			}
			if (!widgetName.isEmpty()) {
				widget = UtilsApp.gsAppCfg().node(widgetName);
			}
			_trans = "payinfo";
			UtilsApp.gsTrans().node(_trans).clear();
			UtilsApp.gsTrans().node(_trans).copy(_items);
		}
		while (it.hasNext()) {
			String ky = it.next();
			nd = _items.node(ky);
			lay = new MyRelativeLayout(getContext());
			content = new MyRelativeLayout(getContext());			
			// Tiles fill rows left to right, and the first row has no top gap. With c = 4, idx 5
			// is column 1, row 1: xfrom = (12+135)+12 = 159 and yfrom = vspac+hgt.
			xfrom = idx%c*(hspac+wdt)+hspac;
			yfrom = idx/c*(vspac+hgt);
			LayoutParams lp;
			lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			lp.leftMargin = (int) xfrom;
			lp.topMargin = (int) yfrom;
			lp.width = (int) wdt;
			lp.height = (int) hgt;
			content.setTag(idx);			// 给每一个框图也设置标签 
			addView(lay,lp);
			if(!nd.get("style.background").isEmpty()) {
				lay.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), nd.node("style.background")));
			}

			// The content is one pixel smaller than the outer layout at the same origin, so the
			// outer background shows along the right and bottom edges.
			lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			lp.leftMargin = 0;
			lp.topMargin = 0;
			lp.width = (int) (wdt - 1);
			lp.height = (int) (hgt - 1);
			lay.addView(content,lp);
			// lp is reused for the text views below; the content's params are kept for placing the
			// separator.
			LayoutParams contentParams = lp;
			content.setOnClickListener(new MyItemOnClickListener(idx,nd));

			if (widget != null) {
				
				// The tile size in pixels and the widget's configured width and height are stored
				// on the content before the widget is created into it.
				content._iw = (int)wdt;
				content._ih = (int)hgt;
				content._vw = widget.getInt("width");
				content._vh = widget.getInt("height");
				// rt is shared across iterations, so it is reset to the tile's own size each time.
				rt.left = rt.top = 0;
				rt.right = (int) (wdt);
				rt.bottom = (int) hgt;
				int id = ViewHelper.create(widget, content, rt);
				ViewHelper.setTrans(id, _trans+"."+ky);
				if (_pay.size() > 0) {
					ViewHelper.updateField(id, nd);
				}
				else {
					ViewHelper.updateField(id, nd);
				}
			}
			else {
				int textrow = 0;
				TextView txt;
				textrow = nd.getInt("textrow");
				// Two lines are stacked: the first spans 1.5/7 to 4/7 of the height and is
				// bottom-aligned, and the second spans 4/7 to 6.5/7 and is top-aligned. With hgt
				// 70 they are at top 15 and top 40, each 25 high, and they meet at 4/7.
				if (textrow == 2) {
					txt = new AutoFitTextView(getContext());
					lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
					lp.leftMargin = (int) (wdt*0.01);
					lp.topMargin = (int) (hgt/7f*1.5);
					lp.width = (int) (wdt * 0.98);
					lp.height = (int) (2.5/7f*hgt);
					if (_node.get("field").equals("uuid") && !_cfg.get("pay_"+idx+"_0_label").isEmpty()) {
						txt.setText(_cfg.get("pay_"+idx+"_0_label"));
					}
					else {
						txt.setText(Lang.get(nd.get("text.[000].label")));
					}
					txt.setTextSize(DensityUtil.px2dip(getContext(), lp.height) * 0.8f);
					String str = nd.get("text.[000].style.color");
					if(!str.isEmpty()){
						txt.setTextColor(DensityUtil.getRgb(str));
					}
					else{
						txt.setTextColor(DensityUtil.getRgb("000000"));
					}
					str = nd.get("text.[000].style.font");
					if(!str.isEmpty()){
						Typeface tp = FontUtil.getFont(getContext(), str);
						if(tp != null){
							txt.setTypeface(tp);
						}
					}
					str = nd.get("text.[000].style.align");
					if(!str.isEmpty()){
						if(str.equals("left")){
							txt.setGravity(Gravity.BOTTOM | Gravity.LEFT);
							// Left alignment moves the text right by 10% of its width without
							// narrowing it.
							lp.leftMargin += lp.width*0.1;
						}
						else if(str.equals("right")){
							txt.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
						}
						else{
							txt.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
						}
					}
					else{
						txt.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					}
					content.addView(txt,lp);
					
					txt = new AutoFitTextView(getContext());
					lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
					lp.leftMargin = (int) (wdt*0.01);
					lp.topMargin = (int) (4/7f*hgt);
					lp.width = (int) (wdt * 0.98);
					lp.height = (int) (2.5/7f*hgt);
					if (_node.get("field").equals("uuid") && !_cfg.get("pay_"+idx+"_1_label").isEmpty()) {
						txt.setText(_cfg.get("pay_"+idx+"_1_label"));
					}
					else {
						txt.setText(Lang.get(nd.get("text.[001].label")));
					}
					txt.setTextSize(DensityUtil.px2dip(getContext(), lp.height) * 0.6f);
					str = nd.get("text.[001].style.color");
					if(!str.isEmpty()){
						txt.setTextColor(DensityUtil.getRgb(str));
					}
					else{
						txt.setTextColor(DensityUtil.getRgb("000000"));
					}
					str = nd.get("text.[001].style.font");
					if(!str.isEmpty()){
						Typeface tp = FontUtil.getFont(getContext(), str);
						if(tp != null){
							txt.setTypeface(tp);
						}
					}
					str = nd.get("text.[001].style.align");
					if(!str.isEmpty()){
						if(str.equals("left")){
							txt.setGravity(Gravity.TOP | Gravity.LEFT);
							lp.leftMargin += lp.width*0.1;
						}
						else if(str.equals("right")){
							txt.setGravity(Gravity.TOP | Gravity.RIGHT);
						}
						else {
							txt.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
						}
					}
					else {
						// Without an alignment the second line is centred both ways, unlike the
						// first line's bottom-centre default.
						txt.setGravity(Gravity.CENTER);
					}
					content.addView(txt,lp);
				}
				else if (textrow == 1) {
					txt = new AutoFitTextView(getContext());
					lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
					lp.leftMargin = (int) (wdt*0.01);
					lp.topMargin = (int) (2/7f*hgt);
					lp.width = (int) (wdt * 0.98);
					lp.height = (int) (hgt * 0.5f);
					if (_node.get("field").equals("uuid") && !_cfg.get("pay_"+idx+"_0_label").isEmpty()) {
						txt.setText(_cfg.get("pay_"+idx+"_0_label"));
					}
					else {
						txt.setText(Lang.get(nd.get("text.[000].label")));
					}
					txt.setTextSize(DensityUtil.px2dip(getContext(), lp.height) * 0.5f);
					String str = nd.get("text.[000].style.color");
					if(!str.isEmpty()){
						txt.setTextColor(DensityUtil.getRgb(str));
					}
					else{
						txt.setTextColor(DensityUtil.getRgb("000000"));
					}
					str = nd.get("text.[000].style.font");
					if(!str.isEmpty()){
						Typeface tp = FontUtil.getFont(getContext(), str);
						if(tp != null){
							txt.setTypeface(tp);
						}
					}
					str = nd.get("text.[000].style.align");
					if(!str.isEmpty()){
						if(str.equals("left")){
							txt.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
							lp.leftMargin += lp.width*0.1;
						}
						else if(str.equals("right")){
							txt.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
						}
						else {
							txt.setGravity(Gravity.CENTER);
						}
					}
					else{
						txt.setGravity(Gravity.CENTER);
					}
					// The separator is a one-pixel line on the content's bottom row. It is added
					// before the text, so the text draws over it.
					if (nd.get("separator.enable").compareTo("1") == 0) {
						View v = new View(getContext());						
						str = nd.get("separator.color");
						if (!str.isEmpty()) {
							v.setBackgroundColor(DensityUtil.getRgb(str));
						}
						else {
							v.setBackgroundColor(getResources().getColor(R.color.devide_line));
						}
						LayoutParams sepLp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
						sepLp.leftMargin = contentParams.leftMargin;
						sepLp.topMargin = contentParams.height - 1;
						sepLp.width = contentParams.width;
						sepLp.height = 1;
						content.addView(v, sepLp);
					}
					content.addView(txt,lp);
					
					// The label is added to this view rather than to the tile, at the tile's
					// position plus 1.05 of its height, so it sits below the tile. Its height
					// comes from "label.height" in dip and is converted to pixels. It shares the
					// "pay_<idx>_1_label" override key with the second text line.
					if(!nd.get("label.label").isEmpty()) {
						lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
						lp.leftMargin = (int) (xfrom+wdt*0.01);
						lp.topMargin = (int) (yfrom+hgt*1.05);
						lp.width = (int) (wdt * 0.98);
						lp.height = (int) (nd.getInt("label.height")*1f);
						lp.height = DensityUtil.dip2px(mContext, lp.height);
						
						txt = new TextView(getContext());
						txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, nd.getInt("label.height") * 0.6f);
						if (_node.get("field").equals("uuid") && !_cfg.get("pay_"+idx+"_1_label").isEmpty()) {
							txt.setText(_cfg.get("pay_"+idx+"_1_label"));
						}
						else {
							txt.setText(Lang.get(nd.get("label.label")));
						}
			    		str = nd.get("label.style.color");
			    		if(!str.isEmpty()){
			    			txt.setTextColor(DensityUtil.getRgb(str));
			    		}
			    		else{
			    			txt.setTextColor(DensityUtil.getRgb("000000"));
			    		}
			    		str = nd.get("label.style.font");
			    		if(!str.isEmpty()){
			    			Typeface tp = FontUtil.getFont(getContext(), str);
			    			if(tp != null){
			    				txt.setTypeface(tp);
			    			}
			    		}
			    		
			    		str = nd.get("label.style.align");
			    		if(!str.isEmpty()){
			    			if(str.equals("left")){
			    				txt.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			    				lp.leftMargin += lp.width*0.1;
			    			}
			    			else if(str.equals("right")){
			    				txt.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			    			}
			    			else{
			    				txt.setGravity(Gravity.CENTER);
			    			}
			    		}
			    		else{
			    			txt.setGravity(Gravity.CENTER);
			    		}
			    		
			    		addView(txt,lp);
					}
				}
			}
						
			if(!nd.get("background.normal").isEmpty()){
				content.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), nd.node("background.normal")));
			} 
			else {
				content.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), node.node("background.normal")));							
			}
			
			// Preselection happens only while _cur is null. Because _cur is never reset, a later
			// initView call does not preselect a tile.
			if (_cur==null) {
				if (_node.get("field").equals("uuid") && !_cfg.get("pay_"+idx+"_value").isEmpty()) {
					_val = _cfg.get("pay_"+idx+"_value");
				}
				else {
					_val = nd.get("value");
				}
				if (_node.get("field").equals("uuid") && !_cfg.get("pay_"+idx+"_msg").isEmpty()) {
					_msg = _cfg.get("pay_"+idx+"_msg");
				}
				else {
					_msg = Lang.get(nd.get("msg"));
				}
				_cur = content;
				if(!nd.get("background.normal").isEmpty()) {
					_lstImg = nd.node("background.normal");
					content.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), nd.node("background.selected")));
				}
				else {
					_lstImg = node.node("background.normal");
					content.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), node.node("background.selected")));
				}
			}
			idx+=1;
		}
		// The result is one tile's height plus one pixel, not the grid height, e.g. 66.5 becomes
		// 67. The same value is returned when there are no items.
		off = hgt + 1;
		return (int) off;
	}
	
	public void changeLang(TreeNode node){
	}
}
