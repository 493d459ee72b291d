/*
 * Places a map layout inside a wrapper sized from the node's rect and exposes the inner map view
 * through the inherited _gv field. Unlike CreatorAbsMap, it builds no map controller. updateField
 * and the appear and disappear hooks do nothing.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

public class CreatorAbsMapView extends IViewCreator implements IMap.OnMapEvent {

	String _simg;
	String _sbg;
	int _input;
	View mBaseView;
	MyRelativeLayout _layout;
	View mMap;

	@Override
	public int create(int vidx, MyRelativeLayout aview, TreeNode node, Rect rect, float _scale) {
		super.create(vidx, aview, node, rect, _scale);

		_layout = new MyRelativeLayout(aview.getContext());
		_vidx = vidx;
		_trans = aview.trans();
		_prect = new Rect(rect);
		_node = node;
		_parent = aview;
		initSize();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = (int) il;
		params.topMargin = (int) it;
		params.width = (int) iw;
		params.height = (int) ih;
		_simg = node.get("visibile.default");
		// The wrapper starts hidden unless visibile.default is exactly "1".
		if (!_simg.equals("1"))
			_layout.setVisibility(View.GONE);

		LayoutInflater _inflater = ConfigActivity.topActivity().getLayoutInflater();
		// The layout is chosen by MapUtils.getMapType(): one layout for the single type string
		// compared here, the other layout for any other value.
		if (MapUtils.getMapType().equals("google"))
			mBaseView = _inflater.inflate(R.layout.fragment_map_google, null);
		else
			mBaseView = _inflater.inflate(R.layout.fragment_map_gaoge, null);

		// Both layouts need a view with id map; otherwise findViewById returns null and _gv holds
		// null.
		mMap = (View) mBaseView.findViewById(R.id.map);
		_gv = mMap;
		_layout.addView(mBaseView);
		aview.addView(_layout, params);
		// Returns ih only when hasspace is exactly "1", otherwise 0.
		if (node.get("hasspace").equals("1"))
			return (int) ih;
		return 0;
	}

	@Override
	public void onResize() {
		initSize();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = (int) il;
		params.topMargin = (int) it;
		params.width = (int) iw;
		params.height = (int) ih;
		_layout.setLayoutParams(params);
	}

	@Override
	public boolean updateField(TreeNode _knv) {
			return true;
	}

	@Override
	public void viewDidAppear() {
	}

	@Override
	public void viewDidDisappear() {
	}

	@Override
	public void OnMarkClick(TreeNode knv) {
		// Both click callbacks call trackController with null; no listener is registered in this
		// class.
		SendAction.trackController(null);
	}

	@Override
	public void OnMapClick(TreeNode knv) {
		SendAction.trackController(null);
	}

	@Override
	public void OnGetAddress(TreeNode knv) {

	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean setField(TreeNode knv) {
		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}

}
