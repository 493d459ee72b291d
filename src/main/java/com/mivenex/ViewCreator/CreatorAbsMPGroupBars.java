/*
 * Draws a grouped bar chart in which each date under the configured field becomes one x slot and
 * each series key under that date becomes one bar in the slot. create places the chart and sets
 * its starting visibility, and onResize reapplies the geometry. updateField first works out
 * visibility from the data. If the chart stays shown, it rebuilds every series, the x labels and
 * the grouping. The labs map is shared state: updateField fills it and the x-axis formatter reads
 * it when the chart draws.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.IllegalFormatPrecisionException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CreatorAbsMPGroupBars extends IViewCreator {
	BarChart _barChart;
	/**
	 * Key whose value in the data decides visibility: visibile.field, or field when that is empty.
	 */
	String _hidden_field;
	TreeNode _act;

	@Override
	public int create(int vidx, MyRelativeLayout aview, TreeNode node, Rect rect, float _scale) {
		super.create(vidx, aview, node, rect, _scale);
		_barChart = new BarChart(aview.getContext());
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
		_act = _node.node("status.default");
		_hidden_field = node.get("visibile.field");
		if (_hidden_field.isEmpty())
			_hidden_field = node.get("field");
		// The chart starts hidden unless visibile.default is exactly "1"; updateField can show it
		// later.
		if (!node.get("visibile.default").equals("1"))
			_barChart.setVisibility(View.GONE);
		Description desc = new Description();
		desc.setEnabled(false);
		_barChart.setDescription(desc);
		aview.addView(_barChart, params);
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
		_barChart.setLayoutParams(params);
	}

	@Override
	public boolean updateField(TreeNode _knv) {
		String visible;
		TreeNode visibleNode = _node.node("visibile");
		String field = _node.get("field");
		if (_knv == null)
			return true;
		if (!_hidden_field.isEmpty()) {
			String status = _knv.get(_hidden_field);
			// A missing status picks the empty entry only when the visibile node defines one,
			// otherwise default. A status with no entry of its own also falls back to default.
			if (status.isEmpty()) {
				if (!visibleNode.get("empty").isEmpty())
					status = "empty";
				else
					status = "default";
			}
			visible = visibleNode.get(status);
			if (visible.isEmpty())
				visible = visibleNode.get("default");
			if (visible.equals("1") || visible.equals("true")) {
				if (_barChart.getVisibility() == View.GONE) {
					_barChart.setVisibility(View.VISIBLE);
				}
			} else {
				if (_barChart.getVisibility() == View.VISIBLE) {
					_barChart.setVisibility(View.GONE);
				}
				// A hidden chart skips the rebuild, so its old data stays until an update makes it
				// visible again.
				return true;
			}
		}

		if (field.isEmpty())
			return true;
		TreeNode child = _knv.node(field);
		Set<String> datas = child.enumerator(-1);
		String slabel= _node.get("chart_x");
		Map<String, List<BarEntry>> yvals1 = new TreeMap<>();
		// Labels are rebuilt on each update; x indexes count dates from 0, one group slot per
		// date.
		labs.clear();
		int i = 0;
		for (String dt : datas) {
			TreeNode shead = child.node(dt);
			Set<String> sparams = shead.enumerator(-1);
			if(dt.isEmpty())
				continue;
			for (String key : sparams) {
				long lxV ;
				float xv;
				// An 8-character key is parsed as yyyyMMdd; any other key is read as a number and
				// truncated to long. Parsing sits inside the series loop, so a failure skips every
				// series of that date. labs then gets no slot i, and i does not advance.
				try {
					if(dt.length()==8)
						lxV = DateTime.parser(dt,"yyyyMMdd");
					else
						lxV = (long)Float.parseFloat(dt);
				} catch (Exception e) {
					continue;
				}
				// yvals1 is a TreeMap, so series come out sorted by key, and that order decides
				// each color index j.
				if (yvals1.get(key) == null) {
					yvals1.put(key, new ArrayList<BarEntry>());
				}
				List<BarEntry> yvalss = yvals1.get(key);
				String sval = shead.get(key);
				xv = shead.getFloat(key);
				// The x index i is the date's group slot, shared by every series under that date,
				// with one label per date.
				yvalss.add(new BarEntry(i, xv));
				labs.put(i,lxV);
			}
			// Example: dates d0 and d1 that both hold series a and b give a: (0,a0),(1,a1), b:
			// (0,b0),(1,b1), and labs {0: d0, 1: d1}.
			if (labs.containsKey(i))
				i++;
		}
		Iterator<String> itr = yvals1.keySet().iterator();
		String sc = _node.get("dict_color");
		String sname = _node.get("dict_name");
		List<IBarDataSet> iDataSets = new ArrayList<>();
		int j = 0;
		while (itr.hasNext()) {
			String k = itr.next();
			List<BarEntry> yVals = yvals1.get(k);
			BarDataSet setSeg = new BarDataSet(yVals, Lang.get(sname + k));
			setSeg.setAxisDependency(YAxis.AxisDependency.LEFT);
			setSeg.setColor(DensityUtil.getRgb(Lang.get(sc + j)));
			iDataSets.add(setSeg);
			j++;
		}
		XAxis xAxis = _barChart.getXAxis();
		xAxis.setAxisMinimum(-0.5f);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setGranularity(1f);
		xAxis.setValueFormatter(new ValueFormatter() {
			@Override
			public String getFormattedValue(float v) {
				String s = "";
				try {
					// Axis values are truncated to an int slot; a slot with no label shows an
					// empty string.
					if (labs.get((int) v) != null)
						s = DateTime.format(String.format("%d",labs.get((int) v)), "m-d", 0);
				} catch (IllegalFormatPrecisionException ex) {
				}
				return s;
			}
		});
		// With no series the axis is still set up, but setData is not called, so earlier chart
		// data stays.
		if (iDataSets.size() < 1)
			return true;
		BarData bdData = new BarData(iDataSets);
		float groupSpace = 0.08f;
		// Bar width is chosen so that n bars, n bar spaces of 0.02 and the 0.08 group space add up
		// to one x unit. For n = 2: (1 - 0.04 - 0.08) / 2 = 0.44, and 2 × (0.44 + 0.02) + 0.08 =
		// 1. Group i then spans i - 0.5 to i + 0.5, which matches the -0.5 axis minimum.
		bdData.setBarWidth((1 - iDataSets.size() * 0.02f - groupSpace) / iDataSets.size());
		_barChart.setData(bdData);
		// groupBars needs chart data already set, so it must come after setData.
		_barChart.groupBars(-0.5f,groupSpace,0.02f);
		_barChart.invalidate();
		_barChart.notifyDataSetChanged();
		return true;
	}

	long _lsupd = 1;
	Map<Integer, Long> labs = new TreeMap<>();

	public class DecimalFormatter extends ValueFormatter {

		@Override
		public String getFormattedValue(float value, AxisBase axis) {
			return DateTime.format("" + value, "Ymd his", 0);
		}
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
