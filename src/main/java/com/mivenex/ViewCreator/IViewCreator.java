/*
 * Holds the shared geometry and styling logic for one on-screen control described by a TreeNode.
 * initSize reads _parent, _node and _prect, so all three must be set before it runs, and create
 * here stores only _parent. initSize scales the node's design coordinates by the container's
 * _iw/_vw and _ih/_vh ratios into the fields il, it, iw, ih and the icon cell sizes. The style and
 * list helpers then read those fields, plus either the node or the config node named by
 * "stylelink", to set text size, colour, flags, font and background, and to place labels, edit
 * boxes, icons, arrows and separators inside a list row's Rect. The remaining hooks return fixed
 * defaults, and showKeyBoard opens the soft keyboard for an EditText after a delay.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class IViewCreator
{
    /**
     * Set by setId and returned by getId; empty until set.
     */
    public String			 _id     		= "";
    public String            _trans         = ""; // 切换过渡动画
    /**
     * Returned by getView; this class never assigns it, so it stays null unless set elsewhere.
     */
    public View              _gv;
    /**
     * Configuration node that initSize and every style and list helper read keys from; it must be
     * set before any of them is called.
     */
    TreeNode                 _node;
    public int               _vidx;
    /**
     * Container that supplies the design size (_vw, _vh), the real size (_iw, _ih) and the scale
     * factors that initSize writes into it; create assigns it.
     */
    public MyRelativeLayout  _parent;
    public ArrayList <IViewCreator> _childs = new ArrayList <IViewCreator>();
    /**
     * Its height is the fallback for ih in the style helpers, and its top is added to it when
     * "hasspace" is "1".
     */
    Rect				     _prect;		// 所在的布局容器的尺寸
    
    // 基本控件的位置与尺寸
    // 注意:区分t与it的区别
    // t:控件原始位置
    // it:该控件在容器中的实际位置，与t可能不等
    protected float    t;
    /**
     * Design-space height, derived by initSize when "height" is absent or near zero, and used with
     * w as the aspect ratio when layout modes shrink the control.
     */
    protected float    h;
    /**
     * Scaled top and left in container pixels, as handed to absParams.
     */
    protected float    it,il;
    /**
     * Scaled width and height in container pixels; the style helpers replace a near-zero ih with a
     * fraction of _prect's height.
     */
    protected float    iw,ih;
    protected float    w;            // 控件宽度
    
    // 布局模式使用的参数
    protected float    is;        // 布局时控件底部的距离

    // 相关图标的参数
    protected float  cw,ch;
    /**
     * Horizontal and vertical gaps between icon cells, in container pixels; cw and ch hold the
     * size of a single cell.
     */
    protected float  chs,cvs;
    /**
     * Number of icon cells across the control; initSize raises it to at least 1.
     */
    protected int    ncel;

    public IViewCreator()
    {   
    }
    
    // 控件的位置布局与尺寸
    public void initSize()
    {
    	// 布局容器的尺寸与原始尺寸的缩放比例
        _parent._sx = _parent._iw / _parent._vw;
        _parent._sy = _parent._ih / _parent._vh;

        // 控件的尺寸
        w = _node.getFloat("width");
        // A width below 0.001, such as zero, means "derive it from the edges": left 20 and right
        // 120 give w = 100.
        if (w < 0.001)
        {
            w = _node.getFloat("right") - _node.getFloat("left");
        }
        // With _vw 360 and _iw 720, _sx is 2, so w 100 becomes iw 200 and left 20 becomes il 40.
        iw = _parent._sx * w;
        
        il = _parent._sx*_node.getFloat("left");
        // 控件的最终位置
        if (_node.has("ptop"))
        {
        	// "ptop" is scaled by the horizontal factor, so the offset grows with the width rather
        	// than the container height.
        	t = _node.getFloat("ptop");
        	
        	it = _parent._sx*t;
        }
        else
        {
        	// Plain "top" is scaled vertically, for example 100 × (1000/640) = 156.25 when _ih is
        	// 1000 and _vh is 640.
        	t = _node.getFloat("top");
        	
            it = _parent._sy*t;
        }
        
        h = _node.getFloat("height");
        // With no explicit height, the sources are tried in order: "hrate" (a height-to-width
        // ratio), "bottom" (design bottom minus t, then scaled by _sy), "pbottom" (a margin above
        // the container bottom, measured on the real container using _sx), and "pheight" (a fixed
        // height scaled by _sx); if none is present, the height is 0.
        if (h < 0.001)   // 这里区分计算幅高比的方法与裁剪框底部的边距的方法
        {
        	// 这里的hrate为高度与宽度的比例，实际显示时幅高应该为w*hrate
            if (!_node.get("hrate").isEmpty())   // 通过幅高比计算控件高度
            {
                // Both heights come from their matching widths, so the ratio holds after scaling:
                // w 100 and hrate 0.5 give h 50 and, with iw 200, ih 100.
                h = w*_node.getFloat("hrate");
                ih = iw*_node.getFloat("hrate");
            }
            else if (_node.has("bottom"))
            {
            	// 原始bottom减去原始top获得原始控件高度
            	h = _node.getFloat("bottom") - t;
            	// 折算为实际控件高度
                ih = h*_parent._sy;
            }
            else if (_node.has("pbottom"))
            {
            	// 原始view该控件bottom距离与其截取的裁剪框距离底部的距离之差为高度
            	h = _parent._vh - _node.getFloat("pbottom") - t;
            	// 实际界面的高度
                ih = _parent._ih - _node.getFloat("pbottom")*_parent._sx - it;
            }
            else if (_node.has("pheight")) // fix height,例如按键图标
            {
            	// A fixed height is scaled by _sx like the width, so an icon keeps its shape on
            	// any container height.
            	h = _node.getFloat("pheight");
                ih = _parent._sx*_node.getFloat("pheight");
            }
            else
            {
                h = 0;
                ih = 0;
            }
        }
        else if (Math.abs(w-h) < 0.01)   // 正方形图形
        {
        	// 如果长宽相等,ih等于iw
            ih = iw;
        }
        else
        {
        	// 原理控件高度折算为实际显示的控件高度
            ih = h*_parent._sy;
        }

        // Uses the raw "top" and "height" keys: with top 540, height 100 and _vh 640, the control
        // touches the design bottom, so it becomes _ih − ih and the control sits flush with the
        // real bottom.
        if (Math.abs(_node.getFloat("top")+_node.getFloat("height")-_parent._vh) < 0.01)
        {
        	// 靠近底部的控件按实际容器高度对齐底部
        	it = _parent._ih - ih;
        }

        // Layout modes rewrite it (and, when a control overflows, ih, iw and il). "topcenter"
        // keeps a band of is pixels above the bottom; "fixcenter" adds (_ih − ih)/2 on both
        // branches; "bottom" places the lower edge is pixels above the bottom; "center" sets it =
        // _ih/2 − ih × rate, so rate 0.5 centres the control, 0 puts its top at mid-height and 1
        // puts its bottom there.
        if (_node.get("layout.mode").equals("topcenter"))  // 界面上部居中布局模式
        {
            // 上层容器底边与控件底部的距离
        	is = _node.has("layout.psub") ? _node.getFloat("layout.psub")*_parent._sx : _node.getFloat("layout.sub")*_parent._sy;
        	// 控件实际的底部越界
            if (ih > (_parent._ih - is) - it)
            {
                it = it;
                
                // On overflow the height is cut to end at _ih − is, the width follows the design
                // aspect w/h, and il moves right by half the freed container width. Otherwise it
                // moves down by (_ih − ih − is)/2, for example (1000 − 200 − 100)/2 = 350.
                ih = (_parent._ih-is) - it;
                iw = ih*w/h;
                
                // 居中
                il += (_parent._iw - iw)/2;
            }
            else
                it = it + (_parent._ih - ih - is)/2;
        }
        else if (_node.get("layout.mode").equals("fixcenter"))  // 固定居中布局模式
        {
            // 控件实际的底部越界
            if (ih > _parent._ih - it)
            {
                // 居中
                it += (_parent._ih - ih)/2;
            }
            else
                it = it + (_parent._ih - ih)/2;
        }
        else if (_node.get("layout.mode").equals("bottom"))
        {
        	is = _parent._sx*_node.getFloat("layout.sub");
        	// With _sx 2 and sub 20, is = 40, so on _ih 1000 a control with ih 200 gets it = 760.
        	it = _parent._ih - is - ih;
        }
        else if (_node.get("layout.mode").equals("center"))
        {
        	is = _node.getFloat("layout.rate");
        	
            // 居中按比率分布
            it = _parent._ih/2 - ih*is;
        }
        else if (_node.get("layout.mode").equals("bottomcenter"))  // 界面下部居中布局模式
        {
            // 上层容器底边与控件底部的距离
        	is = _parent.getH(_node.getFloat("layout.sub"),iw,w,_node.getFloat("layout.sub"));
        	
            // The overflow case shrinks the control as in topcenter. Otherwise the offset also
            // subtracts it: it 100, _ih 1000, ih 200 and is 100 give 100 + (1000 − 200 − 100 −
            // 100)/2 = 400.
            if (ih > (_parent._ih - is) - it)
            {
                it = it;
                ih = (_parent._ih-is) - it;
                iw = ih*w/h;
                // 居中
                il += (_parent._iw - iw)/2;
            }
            else
                it = it + (_parent._ih - ih - is - it)/2;
        }
        
        // 图标分格处理
        ncel = _node.getInt("cell");
        // A missing or non-positive "cell" count falls back to one cell, which keeps the ncel + 1
        // divisor below at 2 or more.
        if (ncel <= 0)
        	ncel = 1;
        
        cw  = _parent.getX(_node.getInt("iw"));
        // 这里按比例转换
        ch = _parent.getYofX(_node.getInt("ih"));
        // Leftover width is split into ncel + 1 equal gaps (before, between and after the cells):
        // iw 200, cw 40 and 3 cells give (200 − 120)/4 = 20.
        chs = (iw-cw*ncel) / (ncel+1);
        // The vertical gap defaults to the horizontal one. After this, "hasspace" "1" shifts it
        // down by _prect.top, after every layout mode has already run.
        if (_node.getInt("vspace") > 0)
        	cvs = _parent.getYofX(_node.getInt("vspace"));
        else
        	cvs = chs;
        
        // 预留容器顶部的空间
        if (_node.get("hasspace").equals("1"))
        	it += _prect.top;
    }
    
    // 控件的基础样式
    // t 文本控件
    public void styleLabel(TextView t)
    {
        // Style keys come from the config node named by "stylelink" when it is set, and otherwise
        // from the control's own node.
        TreeNode _stylecfg = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));
    	
        t.setGravity(UtilsField.getTextAlignment(_stylecfg.node("style.label")));
        // This writes the field, so a later helper or absParams sees the fallback ih of 0.42667 ×
        // _prect's height.
        if (ih < 0.1)
            ih = (float) (0.42667*_prect.height());
        if (!_stylecfg.get("style.label.size").isEmpty())
        {
            // A size below 1 is a fraction of the control height, given in sp by the one-argument
            // setTextSize (0.5 yields half of px2dip(ih)). A size of 1 or more is an absolute
            // pixel value converted to dip.
            if (_stylecfg.getDouble("style.label.size") < 1)
                t.setTextSize((float) (DensityUtil.px2dip(_parent.getContext(),ih)*_stylecfg.getDouble("style.label.size")));
            else
                t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_parent.getContext(),_stylecfg.getFloat("style.label.size")));
        }
        else
            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)0.75*DensityUtil.px2dip(_parent.getContext(),ih));
        // Colour defaults to black when "style.label.color" is empty.
        String color = _stylecfg.get("style.label.color");
        if (!color.isEmpty())
            t.setTextColor(DensityUtil.getRgb(color));
        else
        {
            t.setTextColor(_parent.getContext().getResources().getColor(android.R.color.black));
        }
        // 中划线
        if (_stylecfg.get("style.label.strike").equals("1"))
            t.getPaint().setFlags(t.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // 下划线
        if (_stylecfg.get("style.label.underline").equals("1"))
            t.getPaint().setFlags(t.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // 粗体
        if (_stylecfg.get("style.label.bold").equals("1"))
            t.getPaint().setFlags(t.getPaint().getFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        // 字体
        String font = _stylecfg.get("style.label.font");
        // The font is applied only when FontUtil returns a Typeface; otherwise the current one
        // stays.
        if (!font.isEmpty())
        {
            Typeface face = FontUtil.getFont(_parent.getContext(),font);
            if (face != null)
            {
                t.setTypeface(face);
            }
        }
        // 背景
        String bg = _stylecfg.get("style.label.background") ;
        // An asset image takes precedence; a "layer" node is used only without it, and with
        // neither key the background is left untouched.
        if (!bg.isEmpty())
        {
            t.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(t.getContext(),bg));
        }
        else
        {
        	if (_stylecfg.has("style.label.layer"))
        		t.setBackgroundDrawable(DensityUtil.getLayer(_stylecfg.node("style.label.layer")));
        }
    }
    
    // 列表项标题的布局:rl 容器, t 标题字段, rect 列表项区域
    protected void  setListLabelLayoutParams(RelativeLayout rl, TextView t,Rect rect)
    {
    	String icon = _node.get("icon");
    	RelativeLayout.LayoutParams para;
        
        // The MATCH_PARENT arguments are replaced by the explicit width and height set below.
        para = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        // Without an icon the label starts half a row height in. With one it starts at 1.1 row
        // heights, clear of the icon that addListIcon draws from 0.2 to 1.0 row heights plus any
        // offset.
        if (icon.isEmpty())
        {
	        para.leftMargin = (int)(rect.height()*0.5);
	        para.topMargin  = 0;
	        
	        // 右边预留70dp
	        para.width  = (int)(rect.width() - rect.height()*0.1F - DensityUtil.dip2px(_parent.getContext(),70));
	        // Row 720 × 100 without an icon: left 50, width 720 − 10 − dip2px(70), height 100.
	        para.height = rect.height();
        }
        else  // 预留图标位置
        {
	        para.leftMargin = (int) (rect.height()*1.1);
	        para.topMargin  = 0;
	        
	        // 右边预留70dp
	        para.width  = (int)(rect.width()-rect.height()*1.1F - DensityUtil.dip2px(_parent.getContext(),70));
	        para.height = rect.height();
        }
        
        rl.addView(t,para);
    }
    
    // 控件的基础样式
    public void styleText(EditText t)
    {
        TreeNode _stylecfg = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));

        // The fallback is the same 0.42667 × _prect height as in styleLabel; the text size is
        // always 0.75 of ih, because this helper reads no size key.
        if (ih < 0.1)
            ih = (float) (0.42667*_prect.height());
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)0.75*DensityUtil.px2dip(_parent.getContext(),ih));
        
        if (_stylecfg.get("style.text.enable").equals("0"))
            t.setEnabled(false);
        
        String l = _stylecfg.get("style.text.length");
        if (!l.isEmpty()) // 限制输入文本的长度
        {
            // Integer.parseInt throws NumberFormatException on a non-numeric "style.text.length".
            t.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Integer.parseInt(l)) });
        }
        
        String color = _stylecfg.get("style.text.color");
        if (!color.isEmpty())
            t.setTextColor(DensityUtil.getRgb(color));
        // 中划线
        if (_stylecfg.get("style.text.strike").equals("1"))
            t.getPaint().setFlags(t.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // 下划线
        if (_stylecfg.get("style.text.underline").equals("1"))
            t.getPaint().setFlags(t.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // 粗体
        if (_stylecfg.get("style.text.bold").equals("1"))
            t.getPaint().setFlags(t.getPaint().getFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        
       // 背景
        String bg = _stylecfg.get("style.text.background") ;
        // "transparent" is matched case-insensitively. A leading '@' names a resource that
        // ResUtil.getDraw resolves and that is applied only when the id is positive; any other
        // value is an asset image.
        if (bg.equalsIgnoreCase("transparent"))
        {
        	t.setBackgroundResource(R.drawable.transparent);
        }
        else if (!bg.isEmpty())
        {
            if (bg.charAt(0) == '@') // 带资源ID
            {
            	int background = ResUtil.getDraw(bg);
                if (background > 0)
                	t.setBackgroundResource(background);
            }
            else {
                // The asset is decoded with ConfigActivity._mainActivity as the Context rather
                // than the EditText's own.
                t.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bg));
            }
        }
        
        String font = _stylecfg.get("style.text.font");
        if (!font.isEmpty())
        {
            Typeface face = FontUtil.getFont(_parent.getContext(),font);
            if (face != null)
            {
            	t.setTypeface(face);
            }
        }

     // 限制输入文本的长度
        if (!_node.get("maxlen").isEmpty())
        {
            // setFilters replaces the whole filter array, so "maxlen" from the control's node
            // overrides "style.text.length" when both are set.
            t.setFilters(new InputFilter[] { new InputFilter.LengthFilter(_node.getInt("maxlen")) });
        }

        // The hint text is passed through Lang.get before it is shown.
        if (!_node.get("hint").isEmpty())
        	t.setHint(Lang.get(_node.get("hint")));
    }
    
    // 字段的基础样式
    public void styleFieldLabel(TextView t)
    {
        // Same sequence as styleLabel, but every key is read from the "style.text" group, gravity
        // included.
        TreeNode _stylecfg = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));

        if (ih < 0.1)
            ih = (float) (0.42667*_prect.height());
        t.setGravity(UtilsField.getTextAlignment(_stylecfg.node("style.text")));
        if (!_stylecfg.get("style.text.size").isEmpty())
        {
            if (_stylecfg.getDouble("style.text.size") < 1)
                t.setTextSize((float) (DensityUtil.px2dip(_parent.getContext(),ih)*_stylecfg.getDouble("style.text.size")));
            else
                t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_parent.getContext(),_stylecfg.getFloat("style.text.size")));
        }
        else
        	t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)0.75*DensityUtil.px2dip(_parent.getContext(),ih));
        String color = _stylecfg.get("style.text.color");
        if (!color.isEmpty())
        	t.setTextColor(DensityUtil.getRgb(color));
        else
        {
        	t.setTextColor(_parent.getContext().getResources().getColor(android.R.color.black));
        }
        // 中划线
        if (_stylecfg.get("style.text.strike").equals("1"))
        	t.getPaint().setFlags(t.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // 下划线
        if (_stylecfg.get("style.text.underline").equals("1"))
        	t.getPaint().setFlags(t.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // 粗体
        if (_stylecfg.get("style.text.bold").equals("1"))
        	t.getPaint().setFlags(t.getPaint().getFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        // 字体
        String font = _stylecfg.get("style.text.font");
        if (!font.isEmpty())
        {
            Typeface face = FontUtil.getFont(_parent.getContext(),font);
            if (face != null)
            {
            	t.setTypeface(face);
            }
        }
        // 背景
        String bg = _stylecfg.get("style.text.background") ;
        if (!bg.isEmpty())
        {
        	t.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(t.getContext(),bg));
        }
        else
        {
        	if (_stylecfg.has("style.text.layer"))
        		t.setBackgroundDrawable(DensityUtil.getLayer(_stylecfg.node("style.text.layer")));
        }
    }

    // 列表项编辑框的布局:rl 容器,  nWidth 编辑框左侧所占比例
    protected void  setListTextLayoutParams(RelativeLayout rl, View t,Rect rect,float nWidth)
    {
    	String icon = _node.get("icon");
    	RelativeLayout.LayoutParams para;
        
        para = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Row 720 × 100 with nWidth 0.4: left 288 and width 720 × 0.6 − 100 = 332, leaving one row
        // height free on the right.
        para.leftMargin = (int) (nWidth*rect.width()); 
        para.topMargin  = 0;
        para.width  = (int)(rect.width()*(1-nWidth)-rect.height());
        para.height = rect.height();
	        
        if (!icon.isEmpty()) // 预留图标位置
        {
	        // Only the left margin moves for an icon; the width keeps its value.
	        para.leftMargin += (int) (rect.height()*1.1);
        }
        
        rl.addView(t,para);
    }
    
    // 控件的基础样式
    public void styleButton(final Button _button)
    {
        TreeNode _stylecfg = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));

        // Buttons fall back to the full _prect height, not the 0.42667 fraction the text helpers
        // use.
        if (ih < 0.1)
        	ih = _prect.height();

        // 样式辅助
        if (_stylecfg.has("style.button"))
        {
            float scale = _stylecfg.getFloat("style.text.scale");
            if (scale > 0.01)
                _button.setTextSize(DensityUtil.px2dip(_parent.getContext(),ih)*scale);
            String color = _stylecfg.get("style.button.color");
            if (!color.isEmpty())
                _button.setTextColor(DensityUtil.getRgb(color));
        }

        // A positive "style.button.size" is a multiple of the control height; otherwise the text
        // is 0.35 of it, both in sp.
        if (_stylecfg.getFloat("style.button.size") > 0) // 特殊指定
            _button.setTextSize(DensityUtil.px2dip(_parent.getContext(),ih)*_stylecfg.getFloat("style.button.size"));
        else
        {
            _button.setTextSize((float) (0.35*DensityUtil.px2dip(_parent.getContext(),ih)));
        }
        
        // 样式辅助
        String align = _stylecfg.get("style.button.align");
        // Only "left" and "right" change alignment; any other value keeps the button's default.
        if (align.equals("left"))
        {
            _button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }
        else if (align.equals("right"))
        {
            _button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }

        String bg = _stylecfg.get("style.button.background") ;
        // Background order: "transparent", '@' resource, asset image, "style.layer" state
        // drawable, "status.normal"/"status.selected" image pair, and finally the built-in
        // selector.
        if (bg.equalsIgnoreCase("transparent"))
        {
        	_button.setBackgroundResource(R.drawable.transparent);
        }
        else if (!bg.isEmpty())
        {
            if (bg.charAt(0) == '@') // 带资源ID
            {
            	int background = ResUtil.getDraw(bg);
                if (background > 0)
                	_button.setBackgroundResource(background);
            }
            else {
                _button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bg));
            }
        }
        else
        {
        	if (_stylecfg.has("style.layer"))
        		_button.setBackgroundDrawable(DensityUtil.getLayerStatus(_stylecfg.node("style.layer")));
        	else if (!_stylecfg.get("status.normal").isEmpty()) // 按键各状态的图片
        	{
        		_button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_button.getContext(), _stylecfg.get("status.normal")));

                final TreeNode ptree = _stylecfg;
	        	// The listener swaps images by hand: down, button press, hover enter and move show
	        	// "status.selected", and any other action, such as up or cancel, restores
	        	// "status.normal".
	        	_button.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// 按下、移动或悬停时显示选中状态，其余显示正常状态
	                	if (event.getAction()==MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_BUTTON_PRESS
	                			|| event.getAction()==MotionEvent.ACTION_HOVER_ENTER || event.getAction()==MotionEvent.ACTION_MOVE)
	                	{
	                		if (!ptree.get("status.normal").isEmpty())
	                			_button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_button.getContext(), ptree.get("status.selected")));
	                	}
	                	else
	                	{
	                		_button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_button.getContext(), ptree.get("status.normal")));
	                	}
						
						// Returning false leaves the event unconsumed, so the button's normal
						// click handling still runs.
						return false;
					}
				});
        	}
        	else
        		_button.setBackgroundResource(R.drawable.btn_blue_rect_selector); // 默认状态的背景
        }
    }

    /**
     * Places an edit box and a square end button in one list row; nWidth is the fraction of the
     * row width that is left of the edit box.
     */
    protected void  setListTextBottomLayout(RelativeLayout rl,View t,Button b,Rect rect,float nWidth)
    {
    	String icon = _node.get("icon");
    	RelativeLayout.LayoutParams para;
        
        // 编辑框
        para = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        para.leftMargin = (int) (nWidth*rect.width()); 
        para.width  = (int)(rect.width()*(1-nWidth)-rect.height());
        // The edit box skips the top tenth of the row and fills the other 90%.
        para.topMargin = (int)(rect.height()*0.1F);
        para.height = (int)(rect.height()*0.9F);
        
        // 结束按钮
        RelativeLayout.LayoutParams para2;
        
        para2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The button starts one pixel after the edit box's end: row 720 × 100 at top 0 with nWidth
        // 0.4 gives left 288 + 332 + 1 = 621.
        para2.leftMargin = (int) (para.leftMargin+para.width + 1); 
        // Unlike the edit box, the button's top includes rect.top, plus a tenth of the row height.
        para2.topMargin  = (int) (rect.top + 0.1*rect.height());
        para2.width = para2.height = (int)(rect.height()*0.8);
        
        if (!icon.isEmpty()) // 预留图标位置
        {
	        // This runs after para2 has been derived from para, so an icon shifts the edit box but
	        // not the button.
	        para.leftMargin += (int) (rect.height()*1.1);
        }

        rl.addView(t,para);
        rl.addView(b, para2);
    }
    
    // 分隔线
    public void  styleSeparator(RelativeLayout rl, Rect rect)
    {
        TreeNode ptree = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));
    	
        // The separator is drawn only when "separator.enable" is exactly "1"; its colour defaults
        // to the devide_line resource.
        if (ptree.get("separator.enable").compareTo("1") == 0)
        {
        	View sep = new View(_parent.getContext());
        	String clo = ptree.get("separator.color"); 
        	if (!clo.isEmpty())
        		sep.setBackgroundColor(DensityUtil.getRgb(clo));
            else
            	sep.setBackgroundColor(_parent.getResources().getColor(R.color.devide_line));
            
            RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            para.leftMargin = rect.left;
            // A one-pixel line on the row's last pixel row, measured from the container top: a row
            // 100 high puts it at 99.
            para.topMargin  = rect.height()-1;
            para.width  = rect.width();
            para.height = 1;
	        
	        rl.addView(sep,para);
        }
    }
    
    // 列表项背景:rl 容器
    public void  styleListBackground(RelativeLayout rl, Rect rect)
    {
        TreeNode ptree = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));
        
        // Same transparent / '@' resource / asset order as the text helpers. Without an image, an
        // optional "style.layer" gives a state drawable.
        String bg = ptree.get("style.background.image") ;
        if (bg.equalsIgnoreCase("transparent"))
        {
        	rl.setBackgroundResource(R.drawable.transparent);
        }
        else if (!bg.isEmpty())
        {
            if (bg.charAt(0) == '@') // 带资源ID
            {
            	int background = ResUtil.getDraw(bg);
                if (background > 0)
                	rl.setBackgroundResource(background);
            }
            else {
            	rl.setBackground(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bg));
            }
        }
        else
        {
        	if (ptree.has("style.layer"))
        		rl.setBackground(DensityUtil.getLayerStatus(ptree.node("style.layer")));
        }
    }
    
    // 列表项图标:rl 容器, rect 列表项区域
    public void  addListIcon(RelativeLayout rl, Rect rect)
    {
        TreeNode ptree = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));
        
    	String icon = _node.get("icon");

    	// 图标向右缩进的距离
    	int offset = 0;
    	// "offset" is a fraction of the row width taken from the style node, while "icon" always
    	// comes from the control's own node.
    	if (ptree.getFloat("offset") > 0)
    		offset = (int) (rect.width()*ptree.getFloat("offset"));

        if (!icon.isEmpty())
        {
	        // icon
	        ImageView i = new ImageView(_parent.getContext());
	        
	        RelativeLayout.LayoutParams para;
	        
	        para = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	        // The icon is a square 0.8 row heights high, with 0.1 above and below so it sits
	        // centred vertically: row 100 gives left 20 + offset, top 10 and size 80.
	        para.leftMargin = (int) (rect.height()*0.2)+ offset;
	        para.topMargin  = (int) (rect.height()*0.1F);
	        para.width  = (int)(rect.height()*0.8F);
	        para.height = (int)(rect.height()*0.8F);
	        i.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_parent.getContext(),icon));
	        rl.addView(i,para);
        }
    }
    
    // 增加列表箭头
    public void  addListArrow(RelativeLayout rl,Rect rect)
    {
        TreeNode ptree = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));

        String arrow = ptree.get("arrow");

        // 向右箭头
        if (!arrow.isEmpty())
        {
	        ImageView i = new ImageView(_parent.getContext());
	        
	        RelativeLayout.LayoutParams para;
	        
	        para = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	        // The arrow is a square half a row high, centred vertically, ending 0.2 row heights
	        // from the right edge: row 720 × 100 gives left 650, top 25 and size 50.
	        para.leftMargin = (int) (rect.width() - rect.height()*0.7);
	        para.topMargin  = (int) (rect.height()*0.25F);
	        para.width  = (int)(rect.height()*0.5F);
	        para.height = (int)(rect.height()*0.5F);
	        i.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_parent.getContext(),arrow));
	        rl.addView(i,para);
        }
    }

    /**
     * The default stores only the parent context and returns −1.
     */
    public int create(int i, MyRelativeLayout parent,TreeNode cfg,Rect r,float sx)
    {
        _parent = parent;  // 父窗口上下文
        
        return -1;
    }
    // 当前的id
    public void setId(String i)
    {
    	_id = i;
    }
    public String getId()
    {
        return _id;
    }
    
    // 切换过渡样式
    public void setTrans(String s)
    {
    	_trans = s;
    }

    public String getTrans()
    {
        return _trans;
    }
    
    // 设置字段值
    public void setField(String v)
    {
    }
    
    public boolean setField(TreeNode v)
    {
    	return true;
    }

    public boolean updateField(TreeNode v)
    {
        return true;
    }

    public String getLabel()
    {
    	return "";
    }
    
    // 组件视图
    public View getView()
    {
    	return _gv;
    }
    
    public boolean getVisibility()
    {
    	return true;
    }
    
    // 触发事件:源组件信息
    public void onTrigger(TreeNode n)
    {
    }
    
    // 数据校验
    public boolean verify()
    {
    	// The default verification result is false.
    	return false;
    }

    public void saveField()
    {
    }
    
    // 各事件触发函数
    public void onCreate(Bundle savedInstanceState)
    { 
    }
    
    /** The place initSize computed (il, it, iw, ih) as the parent's layout params. */
    protected RelativeLayout.LayoutParams absParams()
    {
        // Casts truncate, so il 40.7 becomes 40. Before initSize all four fields still hold their
        // default 0, giving a 0 × 0 view at the origin.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) iw, (int) ih);
        lp.leftMargin = (int) il;
        lp.topMargin = (int) it;
        return lp;
    }

    // 尺寸变化
    public void onResize()
    { 
    }

    public void viewDidAppear()
    { // 界面显示
    }

    public void viewDidDisappear()
    {  // 界面隐藏
    }

    public void onDestroy()
    { // 界面销毁
    }
    
	// 语言变更
    public void changeLang(TreeNode cfg)
    {
    }

    public void flashing(int flag,int max)
    {
    }
    
    // 虚拟键盘控制 
    public static void showKeyBoard(final EditText target)
    {
    	// A null target is ignored. The field is made focusable and asked for focus before the
    	// keyboard is requested.
    	if (target != null)
    	{
	    	target.setFocusable(true);
	    	target.setFocusableInTouchMode(true);
	    	target.requestFocus();
	    	// The request runs 300 ms later on the Timer's own thread rather than the caller's.
	    	// Any exception thrown there is caught and printed, so it never reaches the caller.
	    	Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                	try
                	{
	                	InputMethodManager inputManager = (InputMethodManager)target.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        			inputManager.showSoftInput(target,0);
                	}catch(Exception e){
                		e.printStackTrace();
                	}
                }
            }, 300);
    	}
    }
}
