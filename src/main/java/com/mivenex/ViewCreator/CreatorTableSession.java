/*
 * Creates one TableCellView for each child of the "sections" node, each given the full parent rect
 * size, and stacks them downward. Section nodes and cell views are kept in parallel lists.
 * updateField replaces the stored "rows" subtree with the one from info, then gives each cell the
 * part of _rows named by its section's own "rows" value.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TableCellView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CreatorTableSession extends IViewCreator {
	/**
	 * These lists hold the sections and cells created by this instance, which updateField refreshes.
	 */
	private List<TreeNode>	_list = new ArrayList<TreeNode>();
	/**
	 * Index i of _cell always pairs with index i of _list, because create adds to both in the same
	 * step; updateField relies on this pairing.
	 */
	private List<TableCellView> _cell = new ArrayList<TableCellView>();
	TreeNode		_node, _sections, _rows;
	int	_input, _idx;

	public CreatorTableSession()
	{
		// _rows exists from construction, so updateField has a node to write into.
		_rows = new TreeNode();
	}
	
	@Override
	public int create(int vid, MyRelativeLayout parentView, TreeNode tree, Rect parentRect, float scale) {
		_node = tree;
		_idx = vid;
		int top=parentRect.top;
		_sections = _node.node("sections");
		TreeNode node;
		Set<String> ss = _sections.enumerator(-1);
		for (final String sid : ss)
		{
			node = _sections.node(sid);
			TableCellView cellView = new TableCellView(parentView.getContext());
			cellView.listInit(_sections.node(sid), parentRect.width(), parentRect.height());
			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.leftMargin = parentRect.left;
			params.topMargin = top;
			params.width = parentRect.width();
			params.height = parentRect.height();
			
			parentView.addView(cellView, params);
			// Each section takes the full parent height. With 3 sections and a 300 px parent, the
			// tops fall at offsets 0, 300 and 600, and create returns 900.
			top += parentRect.height();
			
			_list.add(node);
			_cell.add(cellView);
		}
		
		// The height of all the stacked sections is reported.
		return top - parentRect.top;
	}
	
	@Override
	public boolean setField(TreeNode info) {
		return true;
	}
	
	@Override
	public boolean updateField(TreeNode info) {
		TreeNode node;
		// The whole "rows" subtree is swapped for the incoming one before the lookups, so each
		// cell receives fresh data, looked up by the path its section names.
		_rows.node("rows").replace(info.node("rows"));
		
		for (int idx=0; idx<_list.size(); idx++)
		{
			node = _list.get(idx);
			_cell.get(idx).updateData(_rows.node(node.get("rows")));
		}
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
