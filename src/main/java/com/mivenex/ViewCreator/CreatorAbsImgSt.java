/*
 * Builds a status image widget: an ImageView with a TextView stacked over it in a
 * MyRelativeLayout, placed by the il, it, iw and ih values that initSize produces. Its background
 * is an assets image named in the node's status branch. updateField reads a field value from gNode
 * and uses it to pick both the visibility entry and the status entry whose normal image becomes
 * the background.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImgSt  extends IViewCreator {
	ImageView	_view;
	TextView    _label;

	TreeNode	_node;
	TreeNode	_act;
	String      _imgNor;
	String      _imgSel;
	int         _idx;

	/**
	 * 控件动态适应
	 */
	@Override
	public void onResize() {
		// Only _view gets the recomputed layout params here; _label keeps the params it was added
		// with.
		initSize();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
		lp.leftMargin = (int)il; // left
		lp.topMargin = (int)it; // top
		lp.width = (int)iw; // width
		lp.height = (int)ih; // height
		_view.setLayoutParams(lp);
	}
	
	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode jNode,
			Rect rcBase, float factor) {
		super.create(idx, parent, jNode, rcBase, factor);
		_view = new ImageView(parent.getContext());
		_label = new TextView(parent.getContext());
		_idx = idx;
		_trans = parent.trans();
		_prect = new Rect(rcBase);
		_node = jNode;
		_parent = parent;

		// The il, it, iw and ih values read below are taken after initSize has run.
		initSize();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
		lp.leftMargin = (int)il; // left
		lp.topMargin = (int)it; // top
		lp.width = (int)iw; // width
		lp.height = (int)ih; // height

		_imgNor = _node.get("status.default.normal");
		_imgSel = _node.get("status.default.selected");
		_act = _node.node("status.default");
		
		_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));

		// Any value other than exactly "1", including an empty one, hides both the image and the
		// label.
		String s = jNode.get("visibile.default");
		if (!s.equals("1")) {
			_view.setVisibility(View.GONE);
			_label.setVisibility(View.GONE);
		}

	    // Both views share the same params, so the label sits over the image in the same
	    // rectangle.
	    parent.addView(_view, lp);
	    parent.addView(_label,lp);
		return 0;
	}

	@Override
	public boolean verify() {
		return false;
	}
	
	@Override
	public String getLabel() {
		return null;
	}
	
	@Override
	public boolean setField(TreeNode gNode) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode gNode) {
		boolean show = false;
		TreeNode nvis = _node.node("visibile");
		// With no "field" key, show stays false and the method returns true without touching
		// visibility or images.
		String skey   = _node.get("field");
		if (!skey.isEmpty()) {
			// Get Current Status
			String sfield = gNode.get(skey);
			// An empty value maps to "default". For example, gNode value "2" looks up visibile.2
			// and falls back to visibile.default when that entry is empty.
			sfield = sfield.isEmpty() ? "default" : sfield; 
			// Check Visibile
			String sf = nvis.get(sfield);
			if (sf.isEmpty()) {
				sf = nvis.get("default");
			}
			show = (sf.equals("1") || sf.equalsIgnoreCase("true"));
			if (show) {
				_view.setVisibility(View.VISIBLE);
				_label.setVisibility(View.VISIBLE);
			} else {
				_view.setVisibility(View.GONE);
				_label.setVisibility(View.GONE);
			}
		}
		// A hidden widget keeps its current image, because the status lookup below is skipped.
		if (!show) return true;
		// Check Status
		TreeNode   nsta = _node.node("status");
		skey = _node.get("field");
		if (!skey.isEmpty()) {
			String val = gNode.get(skey);
			if (val.isEmpty()) {
				val = "default";
			}
			// If status.<val>.normal has no image, the default status is used instead.
			if (nsta.get(val+".normal").isEmpty()) {
				nsta.get("default.normal");
				val = "default";
			}
			_act   = nsta.node(val);
			_imgNor = _act.get("normal");
			_imgSel = _act.get("selected");
			// An empty normal image leaves the previous background in place.
			if (!_imgNor.isEmpty()) {
				_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));
			}
		}
		return true;
	}
}
