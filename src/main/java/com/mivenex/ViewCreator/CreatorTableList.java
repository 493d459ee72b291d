/*
 * Creates one TableListView for each child of the "sections" node and adds it to the parent. Each
 * view is sized by the list's own height plus its header and footer heights, converted from dip.
 * The width is a percentage of the parent width, taken from "section.width" and centred. A
 * "section.valign" of "center" centres the view vertically in the parent height; otherwise views
 * stack down from the parent top. viewDidAppear forwards the event to every list created here.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CreatorTableList extends IViewCreator {
	TreeNode		_node, _sections;
	List<TableListView> _list;
	int	_input, _idx;
	
	public CreatorTableList()
	{
		_list = new ArrayList<TableListView>();
	}

	@Override
	public int create(int vid, MyRelativeLayout parentView, TreeNode tree, Rect parentRect, float scale) {
		_node = tree;
		_idx = vid;
		int top=parentRect.top, width, height, secx, htop, hbtm;
		
		TreeNode node = _node.node("sections");
		_sections = node;
		Set<String> ss = _sections.enumerator(-1);
		// With exactly one section, "section.width" is read plus 1, so a configured value of 1 or
		// more takes the percentage branch. For example, 80 gives secx 81, and a 400 px parent
		// gives a width of 400 * 81 / 100 = 324 with a left offset of 38.
		if (ss.size() == 1)
		{
			for (String sid : ss)
			{
				node = _sections.node(sid);
				TableListView listView = new TableListView(parentView.getContext());
				
				listView._width = parentRect.width();
				listView.listInit(node);
				// Header and footer heights are given in dip and converted to pixels. The running
				// top moves down by the header height before the list is placed.
				htop = DensityUtil.dip2px(parentView.getContext(), node.getFloat("header.height"));
				hbtm = DensityUtil.dip2px(parentView.getContext(), node.getFloat("footer.height"));
				top += htop;

				secx = node.getInt("section.width") + 1;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.height = (int) listView.listHeight() + htop + hbtm;
				if (secx > 1) {
					params.width = parentRect.width() * secx / 100;
					params.leftMargin = parentRect.left + (parentRect.width() - params.width) / 2;
				} else {
					params.width = parentRect.width();
					params.leftMargin = parentRect.left;
				}
				// With centring, the top margin is half the spare parent height. A parent 600 tall
				// and a section 200 tall give a margin of 200.
				if (node.get("section.valign").compareToIgnoreCase("center") == 0) {
					params.topMargin = (parentRect.height() - params.height)/2;
				} else {
					params.topMargin = top;
				}
				listView._width = params.width;
				width = params.height;
				// The running top moves past the whole section, which includes both the header and
				// the footer heights.
				top += params.height;

				parentView.addView(listView, params);
				_list.add(listView);
				// In the single-section case the running top is reset to the parent's bottom, so
				// create returns the parent's bottom edge whatever the list height.
				top = parentRect.bottom;
			}
		}
		else
		{
			for (String sid : ss)
			{
				node = _sections.node(sid);
				TableListView listView = new TableListView(parentView.getContext());
				
				listView._width = parentRect.width();
				listView.listInit(node);
				htop = DensityUtil.dip2px(parentView.getContext(), node.getFloat("header.height"));
				hbtm = DensityUtil.dip2px(parentView.getContext(), node.getFloat("footer.height"));
				top += htop;

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.height = (int) listView.listHeight() + htop + hbtm;
				// With several sections, "section.width" is used as is, and 0 or a missing value
				// means full width. For example, 50 on a 400 px parent gives 200 px offset by 100.
				secx = node.getInt("section.width");
				if (secx > 0) {
					params.width = parentRect.width() * secx / 100;
					params.leftMargin = parentRect.left + (parentRect.width() - params.width) / 2;
				} else {
					params.width = parentRect.width();
					params.leftMargin = parentRect.left;
				}
				if (node.get("section.valign").compareToIgnoreCase("center") == 0) {
					params.topMargin = (parentRect.height() - params.height)/2;
				} else {
					params.topMargin = top;
				}
				listView._width = params.width;
				width = params.height;
				top += params.height;

				parentView.addView(listView, params);
				_list.add(listView);
			}
		}
		
		// The value returned is the y coordinate reached, starting from parentRect.top, not a
		// height measured from the rect top.
		return top;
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
	public void viewDidAppear() {
		for (int idx=0; idx < _list.size(); idx++)
			_list.get(idx).viewDidAppear();
	}
	
	@Override
	public String getLabel() {
		return null;
	}
}
