/*
 * Reserves vertical space in a list layout. The height comes from "height" in dip, converted to
 * pixels. When that is absent, it comes from "abswidth" and "absheight", resolved through the
 * parent's getW and getH. A non-empty "color" also adds a plain layout with that background colour
 * over the whole rect. The computed height, truncated to an int, is what the caller advances by.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorSpace extends IViewCreator {
	RelativeLayout _layout;
	TreeNode _node;
	@Override
	public int create(int vid, MyRelativeLayout parent, TreeNode tree, Rect rect, float scale) {
		float height;

		_node = tree;
		height = tree.getFloat("height");
		// The 0.001 threshold treats zero or a missing "height" as not set, so the absolute size
		// path is used instead.
		if (height > 0.001)
			height = DensityUtil.dip2px(parent.getContext(), tree.getFloat("height"));
	    else
	    {
	    	float hx, hy;
	    	
	    	hx = _node.getFloat("abswidth");
	    	hy = _node.getFloat("absheight");
	    	height = parent.getH(hy, parent.getW(hx, hx, hy), hx, hy);
	    }
		    
		// 颜色
		String strColor = tree.get("color");
		// The coloured layout covers the full rect passed in, not the height computed above.
		if (!strColor.isEmpty()) {
	        _layout = new RelativeLayout(parent.getContext());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.leftMargin = rect.left;
			params.topMargin = rect.top;
			params.width = rect.width();
			params.height = rect.height();
			_layout.setBackgroundColor(DensityUtil.getRgb(strColor));
			parent.addView(_layout, params);
		}
		
		return (int)height;
	}
	
	@Override
	public boolean updateField(TreeNode info) {
		return true;
	}
	
	@Override
	public boolean verify() {
		return false;
	}
	
	@Override
	public boolean setField(TreeNode info) {
		return true;
	}

	@Override
	public String getLabel() {
		return null;
	}
}
