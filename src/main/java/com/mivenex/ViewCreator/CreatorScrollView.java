/*
 * Places one image, loaded from an asset path in "path", centred in the parent rect. Its size
 * comes from the node's "scale" ratio applied to the parent width. The method returns the image
 * height so the caller can advance past it.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorScrollView extends IViewCreator {
	ImageView 	_image;
	TreeNode	_node;
	int _input; // 输入类型

	@Override
	public int create(int vid, MyRelativeLayout parentView, TreeNode tree, Rect parentRect, float scale) {
		float radio = tree.getFloat("scale");
		_node = tree;
		_image = new ImageView(parentView.getContext());
		if (_image == null)
			return -1;

		float ww,hh;
		// A ratio below 0.01 (including an absent value) falls back to 0.5. The image is then
		// square and based on the width: a parent 400 px wide with scale 0.5 gives 200 x 200.
		if (radio < 0.01)
			radio = 0.5f;
		if (radio > 0.01)
		{
			ww = parentRect.width() * radio;
			hh = parentRect.width() * radio;
			if (parentRect.height() < hh)
				hh = ww;
		}
	    else
	    {
	    	radio = _node.getFloat("scalex");
			ww = parentRect.width() * radio;
			radio = _node.getFloat("scaley");
			hh = parentRect.height() * radio;
	    }

		// Param
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Horizontal centring works like this: with parent left 0, width 400 and an image width of
		// 200, the left margin is 0 + 200 - 100 = 100.
		params.leftMargin = (int)(parentRect.left + parentRect.width()/2 - ww/2);
		// Vertical centring uses the parent height.
		params.topMargin = (int)(parentRect.top + parentRect.height()/2 - hh/2);
		params.width = (int)ww;
		params.height = (int)hh;

		_image.setImageBitmap(AssetsUtil.getImageFromAssetsFile(parentView.getContext(), tree.get("path")));
		parentView.addView(_image, params);
		// The return value is the image's own height, not the parent rect's height.
		return params.height;
	}

	@Override
	public boolean setField(TreeNode info) {
		return true;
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
	public String getLabel() {
		return null;
	}
}
