/*
 * Embeds an interactive map, built by MapUtils for a fixed map type string, inside a wrapper
 * layout sized from the node's rect. create restores the map from MainActivity's saved state,
 * registers this object for map events, and turns on geofencing and location updates when geo is
 * positive. updateField refreshes the location and the geofence. viewDidDisappear tears the map
 * down and clears _map. After that, updateField and viewDidAppear do nothing, because both check
 * _map for null.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

public class CreatorAbsMap extends IViewCreator implements IMap.OnMapEvent {

	private IMap _map;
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
		if (!_simg.equals("1"))
			_layout.setVisibility(View.GONE);

		LayoutInflater _inflater = ConfigActivity.topActivity().getLayoutInflater();

		// The layout is inflated with a null root, so its root layout parameters are not applied;
		// it is added to _layout with default parameters.
		mBaseView = _inflater.inflate(R.layout.fragment_map_gaoge, null);

		mMap = (View) mBaseView.findViewById(R.id.map);

		_map = MapUtils.getMapView("gaode", mMap);
		if (MainActivity._savedInstanceState != null)
			_map.onCreate(MainActivity._savedInstanceState);
		_map.setMode(1);
		_layout.addView(mBaseView);

		if (!_node.get("mark").isEmpty())
			_map.setMarkImage(_node.get("mark"));
		_map.setRotate(false);
		_map.setMapEventListener(this);
		aview.addView(_layout, params);
		// A positive geo enables the geofence, switches the mode from 1 to 5, then requests a
		// location.
		if (_node.getInt("geo") > 0) {
			_map.onGeoFence(1);
			_map.setMode(5);
			_map.updateLocation();
		}
		// Returns the view height only when hasspace is exactly "1", otherwise 0.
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
		if (_map != null) {
			_map.updateLocation();
			if (_node.getInt("geo") > 0) {
				_map.onGeoFence(1);
			}
		}
		return true;
	}

	@Override
	public void viewDidAppear() {
		if (_map != null) {
			// Passes the saved state even when it is null; create checks for null first.
			_map.onCreate(MainActivity._savedInstanceState);
		}
	}

	@Override
	public void viewDidDisappear() {
		if (_map != null) {
			// Views are removed before the map is destroyed, and _map is cleared so later calls
			// skip it.
			_layout.removeAllViews();
			_map.onDestroy();
			_map = null;
		}
	}

	@Override
	public void OnMarkClick(TreeNode knv) {
		// Mark and map clicks both call trackController with null; address results are ignored.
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
