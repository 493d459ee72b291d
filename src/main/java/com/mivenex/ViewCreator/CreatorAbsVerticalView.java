/*
 * Splits its area into a vertical stack of child layouts, one per entry in "items", then builds
 * each entry's own creator inside its layout. initChildItems reads each entry's weight and min/max
 * heights and calls calcHeight, which sizes and stacks the layouts top to bottom. createChild must
 * run after it, because it takes layout sizes by the same enumeration position. onResize pushes
 * the new width to every layout and reruns calcHeight.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class CreatorAbsVerticalView extends IViewCreator
{
	protected HorizontalScrollView _hscroll;
	protected ScrollView _scroll;

	Rect _rect;
	int _idx;
	TreeNode updswap = new TreeNode();
	ArrayList<MyRelativeLayout> _layouts = new ArrayList<>();
	
	@Override
	public boolean updateField(TreeNode node)
	{
		if(_layouts.isEmpty()) return true;
		return true;
	}


	public void initChildItems()
	{
		TreeNode items = _node.node("items");
		TreeNode node;
		MyRelativeLayout layout;
		for(String key : items.enumerator(-14))
		{
			node = items.node(key);
			layout = new MyRelativeLayout(_parent.getContext());
			_layouts.add(layout);
			// A "minh" or "maxh" above 10 counts as a height scaled by the parent's _sy, and one
			// between 0.001 and 10 counts as a fraction of the width; anything else counts as
			// none.
			layout._weight = node.getFloat("weight");
			layout._min = node.getFloat("minh");
			layout._max = node.getFloat("maxh");
			layout._vw = node.getFloat("width");
			if(node.has("pheight"))
			{
				layout._vh = node.getFloat("pheight") * _parent._sx;
			}
			else
			{
				layout._vh = node.getFloat("height");
			}
			// "fixed" sets min and max to the same value, so the row ends up at exactly that
			// height.
			if(!node.get("fixed").isEmpty())
			{
				layout._min = node.getFloat("fixed");
				layout._max = node.getFloat("fixed");
			}
			layout._iw = (int)iw;
			_parent.addView(layout);
		}
		calcHeight();
	}

	public void calcHeight()
	{
		// sh totals each row's max height (its min when it has no max), and sh1 totals the min
		// heights. _ih is recomputed from _min here on every call, so a resize does not accumulate
		// extra height.
		float sh = 0;
		float sh1 = 0;
		float sh2;
		MyRelativeLayout layout;
		for(int i=0; i<_layouts.size(); i++)
		{
			layout = _layouts.get(i);
			if(layout._min > 10)
			{
				layout._ih = (int)(_parent._sy * layout._min);
			}
			else
			{
				if(layout._min > 0.001)
				{
					layout._ih = (int)(iw *layout._min);
				}
				else
				{
					layout._ih = 0;
				}
			}
			if(layout._max > 10)
			{
				sh2 = _parent._sy * layout._max;
			}
			else if(layout._max > 0.001)
			{
				sh2 = iw * layout._max;
			}
			else
			{
				sh2 = layout._ih;
			}
			sh += sh2;
			sh1 += layout._ih;
		}
		// When all rows fit, the leftover space goes to rows without a max by weight. For example,
		// with ih=1000, iw=500 and _sy=2, a weight 1 row with no limits and a row with min=max=100
		// give sh=200 and sl=800, so the heights are 800 at top 0 and 200 at top 800.
		if(sh < ih)
		{
			float sl = ih - sh;
			float offy = 0;
			for(int i=0; i<_layouts.size(); i++)
			{
				layout = _layouts.get(i);
				if(layout._max < 0.01)
				{
					layout._ih += sl * layout._weight;					
				}
				else if(layout._max > 10)
				{
					// Replaces the min height already in _ih with the max.
					layout._ih = (int)(layout._max * _parent._sy); 
				}
				else if(layout._max > 0.001)
				{
					layout._ih = (int)(layout._max * iw);
				}
				RelativeLayout.LayoutParams lpp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				lpp.leftMargin = 0;
				lpp.topMargin = (int) offy;
				lpp.width = layout._iw;
				lpp.height = layout._ih;
				layout.setLayoutParams(lpp);

				offy += layout._ih;
			}
		}
		else if(sh1 < ih)
		{
			float sl = ih - sh1;
			float offy = 0;
			for(int i=0; i<_layouts.size(); i++)
			{
				layout = _layouts.get(i);
				if(!(layout._min > 0.001) && layout._max > 0.001)
				{
					layout._ih = (int)(layout._weight * sl);
				}
				RelativeLayout.LayoutParams lpp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				lpp.leftMargin = 0;
				lpp.topMargin = (int) offy;
				lpp.width = layout._iw;
				lpp.height = layout._ih;
				layout.setLayoutParams(lpp);

				offy += layout._ih;
			}			
		}
	}
	
	@Override
	public void onResize()
	{
		MyRelativeLayout layout = _parent;
		initSize();
		for(int i=0; i<_layouts.size(); i++)
		{
			_layouts.get(i)._iw = (int)iw;
		}
		calcHeight();
	}

	@Override
	public View getView()
	{
		// The first child layout stands for this view, or the parent when "items" is empty.
		return _layouts.isEmpty() ? _parent : _layouts.get(0);
	}
	
	protected void createChild(TreeNode ndata)
	{
		Rect rc = new Rect();
		TreeNode items = ndata.node("items");
		IViewCreator add = null;
		// Each new creator joins the view list for this index before its create runs.
		List<IViewCreator> views = ViewHelper.getViewList(_idx);
		int dx = 0;
		TreeNode node;
		for(String key : items.enumerator(-14))
		{
			node = items.node(key);
			add = ViewHelper.newViewCreator(node.get("type"));
			if(null != add)
			{
				add.setId(node.get("id"));
				
				// The layouts are indexed in the same enumeration order as initChildItems. A type
				// with no creator leaves its layout empty.
				MyRelativeLayout layout = _layouts.get(dx);
				rc.set(0, 0, layout._iw, layout._ih);
				views.add(add);
				add.create(_idx, layout, node, rc, 0.33f);
			}
			dx++;
		}
	}
	
	public void changeLang(TreeNode node)
	{
	}
	
	@Override
	public int create(int idx, MyRelativeLayout layout, TreeNode pnode, Rect prect, float rate)
	{
		_rect = new Rect();
		super.create(idx, layout, pnode, prect, rate);
		_idx = idx;
		_trans = layout.trans();
		_prect = new Rect(prect);
		_node = pnode;
		_parent = layout;
		initSize();
		// initChildItems has to fill _layouts before createChild indexes into it.
		initChildItems();		
		_rect.left = 0;
		_rect.top = 0;
		_rect.right = (int)iw;
		_rect.bottom = (int)ih;
		createChild(pnode);
		return 0;
	}

	@Override
	public String getLabel()
	{
		return "";
	}

	@Override
	public boolean setField(TreeNode node)
	{
		return true;
	}

	@Override
	public boolean verify()
	{
		return false;
	}
}
