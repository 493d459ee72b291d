/*
 * Builds a label with a multi-line text field below it inside the given rect. All sizes are
 * derived from "labelheight" in dip. Styling comes from the node itself or from the app-config
 * node named by "stylelink", and covers label colour and font plus text length limit, colour,
 * background and font. A bound value is loaded through updateField during create, and saveField
 * writes the text back to the binding. setField puts the text into info under "field", encoding it
 * with Password.encode in password mode once it reaches 6 characters.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorTextArea extends IViewCreator {
	// 类变量，私有
	TextView _label; // 名称
	EditText _text; // 输入内容
	int _input; // 输入类型
	
	public CreatorTextArea() {
	}
	
    @Override
    public void changeLang(TreeNode node) {
        // This depends on create having run, since _label is only built there.
        _label.setText(Lang.get(_node, "label"));
    }

	@Override
	public int create(int vid, MyRelativeLayout parent, TreeNode node, Rect rect, float scale) {
		//
        float labelWidthDIP = node.getFloat("scale"); // 标签宽度占比
		// labelHeight, in pixels, drives every margin below. Take labelHeight 100 px and a rect at
		// 0,0 that is 600 x 500. The label sits at left 30, 540 wide and 70 tall. The text field
		// starts at top 80 and is 500 - 130 = 370 tall.
		float labelHeight = DensityUtil.dip2px(parent.getContext(), node.getFloat("labelheight"));
		String cfg, strLayer;

		_node = node;
    	int k = 0;
    	if (labelWidthDIP < 0.01)
			k = -1;
		else if (labelWidthDIP == 0.01)
			k = 0;
		else
			k = 1;

        // Param
		RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		labelParams.leftMargin = (int) (rect.left + labelHeight *0.3);
		labelParams.topMargin = rect.top;
		labelParams.width = (int) (rect.width() - labelHeight *0.6);
		labelParams.height = (int) (labelHeight * 0.7);
		
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		textParams.leftMargin = (int) (rect.left + labelHeight *0.3);
		textParams.width = (int) (rect.width() - labelHeight *0.6);
		textParams.topMargin = (int) (rect.top + labelHeight * 0.8);
		textParams.height = (int) (rect.height() - labelHeight * 1.3);

		_label = new TextView(parent.getContext());
		_text = new EditText(parent.getContext());

		_label.setTextColor(parent.getContext().getResources().getColor(R.color.black));
		_label.setText(Lang.get(node, "label"));
		// Font size is the label height converted back to dip and scaled by 0.32. A label 50 dip
		// tall gives a size of 16.
		_label.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), labelHeight) * 0.32));
		_label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		_text.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), labelHeight) * 0.32));
		_text.setGravity(Gravity.LEFT | Gravity.TOP);
		_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		_text.setMinLines(10);
		
		// 是否有内嵌样式表
		TreeNode style;
		cfg = _node.get("stylelink");
		// An empty "stylelink" means the style keys are read from this node itself.
		if (cfg.isEmpty())
			style = _node;
		else
			style = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
		
		// styleTitle
		if (style.has("style.label"))
		{
			cfg = style.get("style.label.color");
			if (!cfg.isEmpty())
				_label.setTextColor(DensityUtil.getRgb(cfg));
			
			cfg = style.get("style.label.font");
			if (!cfg.isEmpty())
			{
				Typeface face = FontUtil.getFont(parent.getContext(), cfg);
				if (face != null)
					_label.setTypeface(face);
			}
		}

		// styleText
		if (style.has("style.text"))
		{
			// The length limit is parsed with Integer.parseInt, so a non-numeric value throws
			// NumberFormatException during create.
			cfg = style.get("style.text.length");
			if (!cfg.isEmpty())
				_text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(cfg))});

			cfg = style.get("style.text.color");
			if (!cfg.isEmpty())
				_text.setTextColor(DensityUtil.getRgb(cfg));

			cfg = style.get("style.text.background");
			strLayer = style.get("style.layer.mode");
			// Background precedence: a layer mode of "draw" wins over everything. Next comes a
			// "transparent" background, then a value starting with '@', resolved through
			// ResUtil.getDraw and applied only when the id is positive. Any other non-empty value
			// is loaded as an asset image.
			if (strLayer.equals("draw")) {
	        	_text.setBackgroundDrawable(DensityUtil.getLayer(style.node("style.layer")));
			}
			else if (cfg.equalsIgnoreCase("transparent")) {
	        	_text.setBackgroundResource(R.drawable.transparent);
			}
			else if (!cfg.isEmpty())
			{
				if (cfg.charAt(0) == '@')
	        	{
	        		int img = ResUtil.getDraw(cfg);
	        		if (img > 0)
	        			_text.setBackgroundResource(img);
	        	}
	        	else
	        	{
	        		_text.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, cfg));		        		
	        	}
			}
			
			cfg = style.get("style.text.font");
			if (!cfg.isEmpty())
			{
				Typeface face = FontUtil.getFont(parent.getContext(), cfg);
				if (face != null)
					_text.setTypeface(face);				
			}
		}

		// 绑定数据
		if (ViewHelper.hasBind(node)) {
			TreeNode info = new TreeNode();
			info.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(info);
		}
		
        parent.addView(_label, labelParams);
        parent.addView(_text, textParams);
		
		return rect.height();
	}
	
	@Override
	public boolean setField(TreeNode info) {
	if (_text != null) {
		// 0x00000080 matches InputType.TYPE_TEXT_VARIATION_PASSWORD. In that mode, text shorter
		// than 6 characters is stored as typed, for example "abc", and anything from 6 characters
		// up is stored encoded.
		if (_input == 0x00000080) {
			if (_text.getText().length() < 6) {
				info.set(_node.get("field"), _text.getText().toString());
			} else {
				info.set(_node.get("field"), Password.encode((_text.getText().toString
						())));
			}
		} else {
			info.set(_node.get("field"), _text.getText().toString());
		}
		return true;
	}
		return false;
	}
	
	@Override
	public void saveField() {
		// The current text is written back only when the node declares a binding.
		if (ViewHelper.hasBind(_node))
			ViewHelper.setBind(_node, _text.getText().toString());
	}
	
	@Override
	public boolean updateField(TreeNode info) {
	if (_text != null && info != null) {
		// In password mode the field is cleared rather than filled with the stored value.
		if (_input != 0x00000080) {
				_text.setText(info.get(_node.get("field")));
		} else {
				_text.setText("");
			}
			return true;
		}
		// A null info returns false and leaves the text unchanged.
		return false;
	}
	
	@Override
	public boolean verify() {
		return false;
	}
	
	@Override
	public String getLabel() {
		return _node.get("field");
	}
}
