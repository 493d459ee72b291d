/*
 * Lets the user look up places by keyword within a city through an IMap and page through the
 * results. The search button starts at page 0, and the previous and next buttons ask for the
 * neighbouring page, each passing this object as the callback. The map answers through
 * mapGetPoiResult, which either shows a place or records the page now shown, and through
 * mapSuggestion, which fills the keyword drop-down. _page is the state these share, and
 * viewDidDisappear drops the map, so setMap has to supply one again before the view is used.
 */
package com.mivenex.map;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

import java.util.List;

public class MapPOIFragment extends ConfigController implements IMap.OnSuggestion, IMap.OnGetPoiResult {
	/**
	 * Last place received from mapGetPoiResult; its "name" and "addr" values fill _local.
	 */
	TreeNode _target;

	private View mBaseView;
	private FragmentActivity mContext;

	private LinearLayout mainLayout;

	private AutoCompleteTextView _keywork;
	private TextView _city;
	private TextView _local;
	private Button   _search;
	private TextView _pre;
	private TextView _next;
	private Button   _enter;

	public  String _cityName = "";
	public  String _address = "";

	/**
	 * -1 means no search has started, which keeps the next button inert; only the search click and
	 * a page-only callback change it.
	 */
	public  int    _page = -1;
	private List<String> _suggest;
	protected IMap _map;
	
	public MapPOIFragment(Context context) {
		super(context);
	}
	
	public void setMap(IMap map) {
		_map = map;
	}

	private void findView(View v) {
	}

	private void initView() {
		_search.setText(Lang.get("lang.common.query"));
		_pre.setText(Lang.get("lang.common.ppage"));
		_next.setText(Lang.get("lang.common.npage"));
		_enter.setText(Lang.get("lang.common.save"));
		_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Paging is reset before the empty checks, so a click with an empty city or
				// keyword still resets the page and disables previous without sending a search.
				_page = 0;
				_pre.setEnabled(false);
				if(_city.getText().toString().isEmpty()) return;
				if(_keywork.getText().toString().isEmpty()) return;
				_map.searchInCity(_city.getText().toString(), _keywork.getText().toString(), _page, MapPOIFragment.this);
			}
		});
		_pre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The buttons don't move _page themselves; the page-only callback stores it. For
				// example, at page 2 this asks for page 1, and at page 0 the click only disables
				// the button.
				if(_page>0)
					_map.searchInCity(_city.getText().toString(), _keywork.getText().toString(), _page - 1, MapPOIFragment.this);
				else
					_pre.setEnabled(false);
			}
		});
		_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the lower bound is checked, so next keeps asking for higher pages once a
				// search has set _page to 0 or more.
				if(_page>=0)
					_map.searchInCity(_city.getText().toString(), _keywork.getText().toString(), _page + 1, MapPOIFragment.this);
			}
		});
		_enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		_keywork.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				Log.i("dbgOnEditorActionListener", _keywork.getText().toString());
				// Returning false leaves the action unhandled, so the default editor behaviour
				// still runs.
				return false;
			}
		});
		_city.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			@Override
			public void afterTextChanged(Editable arg0) {
			
			}
		});
		_keywork.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// This fires on every keystroke and uses the text in the city field, so
				// suggestions follow the city stored in that field.
				_map.requestSuggestion(_city.getText().toString(), _keywork.getText().toString(), MapPOIFragment.this);
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {}
			@Override
			public void afterTextChanged(Editable arg0) {}	
		});
	}

	@Override
	public void viewDidAppear() {
		// _map is null here after viewDidDisappear or before setMap.
		if (_map != null)
			_map.setMode(4);
	}
	
	@Override
	public void viewDidDisappear() {
		_map = null;
	}

	@Override
	public void mapGetPoiResult(final TreeNode node, final int page) {
		// A non-null node only carries the place to show; a null node carries the new page number.
		// The whole update is posted to the UI thread because this callback may come from another
		// thread.
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			public void run(){
				if(node != null) {
					if(_page>0) _pre.setEnabled(true);
					_target = node;
					if(_target != null)
						_local.setText(_target.get("name")+"\n"+_target.get("addr"));
				}
				else{
					// Takes the page reported by the map; previous becomes enabled only beyond
					// page 0, and nothing here disables it again.
					_page = page;
					if(_page>0) _pre.setEnabled(true);
				}
			}
		});
	}
	@Override
	public void mapSuggestion(List<String> data) {
		// A null list leaves the current suggestions in place.
		if (data == null) {
			return;
		}
		_suggest = data;
                     // A fresh adapter over the received list replaces the old one on each call.
                     ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                			ConfigActivity.topActivity(),
                			android.R.layout.simple_dropdown_item_1line,
                			_suggest);
                    _keywork.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
	}

}
