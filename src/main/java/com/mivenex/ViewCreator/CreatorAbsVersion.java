/*
 * Shows the app version, "V" followed by Distribute.getAppVersion(), in a text view filling this
 * item's computed rect, hidden unless "visibile.default" is "1". Text size, colour and background
 * come from the "style.label" keys when present; without them the text is orange at a default
 * size. onResize recomputes the rect and reapplies it to the same view, so create must have run
 * first.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorAbsVersion extends IViewCreator
{
	TextView _view;
	
	@Override
	public void onResize()
	{
		initSize();
			
		RelativeLayout.LayoutParams lParent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lParent.leftMargin = (int)il;
		lParent.topMargin = (int)it;
		lParent.width = (int)iw;
		lParent.height = (int)ih;
		_view.setLayoutParams(lParent);
	}
	
	@Override
	public boolean updateField(TreeNode node)
	{
		return true;
	}
	
	@Override
	public boolean verify()
	{
		return false;
	}

	@Override
	public boolean setField(TreeNode node)
	{
		return true;
	}

	@Override
	public String getLabel()
	{
		return null;
	}

	@Override
	public int create(int idx, MyRelativeLayout layout, TreeNode pnode, Rect prect, float rate)
	{
		// The base create runs first, and its fields are then set again here before initSize uses
		// them.
		super.create(idx, layout, pnode, prect, rate);
		_view = new TextView(layout.getContext());
		_vidx = idx;
		_trans = layout.trans();
		_prect = new Rect(prect);
		_node = pnode;
		_parent = layout;
		initSize();
		RelativeLayout.LayoutParams lParent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lParent.leftMargin = (int)il;
		lParent.topMargin = (int)it;
		lParent.width = (int)iw;
		lParent.height = (int)ih;
		String visible = pnode.get("visibile.default");
		// Any value other than "1", including an empty one, removes the label from the layout.
		if(!visible.equals("1")) _view.setVisibility(View.GONE); 
		String name = "V" + Distribute.getAppVersion();
		_view.setText(name);
		// Default size is 40% of the parent rect's height in dp, replaced below by
		// "style.label.scale" times the item height when that scale is above 0.01.
		_view.setTextSize((float)(DensityUtil.px2dip(layout.getContext(), prect.height()) * 0.4));	
		_view.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);				
		if(_node.has("style.label"))
		{
			float ff = _node.getFloat("style.label.scale");
			if(ff > 0.01)
			{
				_view.setTextSize(DensityUtil.px2dip(layout.getContext(), ih)*ff);				
			}
			String ss = _node.get("style.label.color");
			if(!ss.isEmpty()) _view.setTextColor(DensityUtil.getRgb(ss));
			ss = _node.get("style.label.background");
			if(ss.equalsIgnoreCase("transparent"))
			{
				_view.setBackgroundResource(R.drawable.transparent);
			}
			else if(!ss.isEmpty())
			{
				_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity,ss));
			}
		}
		else
		{
			_view.setTextColor(DensityUtil.getRgb("ffa500"));
		}

		layout.addView(_view, lParent);
		// Reports 0 instead of the item height.
		return 0;
	}

}
