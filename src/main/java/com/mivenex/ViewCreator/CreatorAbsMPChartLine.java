/*
 * Builds one line chart inside a MyRelativeLayout from a layout node and redraws it from a model.
 * create sizes the chart from il/it/iw/ih after initSize, sets up its legend, touch, zoom and
 * description from the node, and adds it to the parent; onResize reapplies the same geometry to
 * the existing chart. updateField first decides visibility from the node's "visibile" map, keyed
 * by a value read from the model. It then turns each child of the model node named by "field" into
 * one Entry and replaces the chart data with a single left-axis data set.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.IllegalFormatPrecisionException;
import java.util.List;
import java.util.Set;

public class CreatorAbsMPChartLine extends IViewCreator implements IAction.Delegate {
    TreeNode _act;
    int _idx;
    long _lsupd = 1;
    LineChart _lineChart;
    /**
     * Model key whose value picks the entry in the "visibile" map; create takes it from
     * "visibile.field" and falls back to "field" when that is empty.
     */
    String _hidden_field;

    public class DecimalFormatter extends ValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return DateTime.format("" + value, "Ymd his", 0);
        }
    }

    /**
     * initSize is called first so the margins and size come from freshly computed il/it/iw/ih; the
     * chart keeps its data and only its layout params are replaced.
     */
    public void onResize() {
        initSize();

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.leftMargin = (int) il;
        rl.topMargin = (int) it;
        rl.width = (int) iw;
        rl.height = (int) ih;
        _lineChart.setLayoutParams(rl);
    }



    // 创建

    public int create(int cidx, MyRelativeLayout parent, TreeNode node, Rect prect, float trans) {
        super.create(cidx, parent, node, prect, trans);

        Context context = parent.getContext();
        _lineChart = new LineChart(context);

        // These are the base fields that initSize reads; _trans comes from the parent's trans(),
        // not from the trans argument.
        _vidx = cidx;
        _trans = parent.trans();
        _prect = new Rect(prect);
        _node = node;
        _parent = parent;

        // The margins and size set on rl below are read after this call.
        initSize();

        // 设置自身
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.leftMargin = (int) il;
        rl.topMargin = (int) it;
        rl.width = (int) iw;
        rl.height = (int) ih;

        // 控制连接
        _act = _node.node("status.default");

        //隐藏控制
        _hidden_field = node.get("visibile.field");
        if (_hidden_field.isEmpty()) {
            _hidden_field = node.get("field");
        }

        // Only the exact string "1" starts the chart visible; an empty or any other value starts
        // it GONE until updateField shows it.
        if (!node.get("visibile.default").equals("1"))
        {
            _lineChart.setVisibility(View.GONE);
        }

        Legend l = _lineChart.getLegend();
        l.setTextSize(10f);
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setFormSize(10);
        l.setWordWrapEnabled(true);
        l.setFormLineWidth(10);

        _lineChart.setTouchEnabled(true);
        _lineChart.setDragEnabled(true);
        // setScaleEnabled(false) clears both axis flags, so the two calls after it turn X and Y
        // scaling back on; swapping the order would leave scaling off.
        _lineChart.setScaleEnabled(false);
        _lineChart.setScaleXEnabled(true);
        _lineChart.setScaleYEnabled(true);
        _lineChart.setPinchZoom(true);
        _lineChart.setDoubleTapToZoomEnabled(true);
        _lineChart.setHighlightPerDragEnabled(true);
        _lineChart.setDragDecelerationEnabled(true);
        // A coefficient this close to 1 lets a fling keep gliding for a long time before it stops.
        _lineChart.setDragDecelerationFrictionCoef(0.99f);
        Description descript = new Description();
        descript.setText(_node.get("description"));
        descript.setTextAlign(Paint.Align.CENTER);
        // The description is centred horizontally at half of iw and placed 25 pixels down.
        descript.setPosition(iw /2, 25);
        _lineChart.setDescription(descript);
        _lineChart.setNoDataText("没有数据熬");
        _lineChart.setNoDataTextColor(Color.BLUE );
        _lineChart.setDrawGridBackground(false);
        _lineChart.setDrawBorders(false);

        parent.addView(_lineChart, rl);

        return 0;
    }

    /**
     * Returns true on every path, including when the chart is hidden or there is nothing to plot.
     */
    public boolean updateField(TreeNode model) {
        // 根据字段隐藏/显示
        TreeNode tsh = _node.node("visibile");
        String shown_field = _node.get("field");

        // A null model leaves both visibility and data unchanged.
        if (null == model)  return true;

        // 隐藏字段控制
        if (!_hidden_field.isEmpty()) {
            String vukey = model.get(_hidden_field);
            // An empty model value maps to the "empty" entry when the visibility map defines one,
            // otherwise to "default"; e.g. value "" with visibile.empty = "0" hides the chart.
            if (vukey.isEmpty()) {
                if(!tsh.get("empty").isEmpty()){
                    vukey = "empty";
                }
                else {
                    vukey = "default";
                }
            }

            // 默认模式
            String stat = tsh.get(vukey);
            // A value with no matching entry falls back to the "default" entry.
            if (stat.isEmpty()) {
                stat = tsh.get("default");
            }
            // Only "1" or "true" (exact case) keeps the chart shown; any other state hides it and
            // returns before the data is rebuilt, so the old data stays in the chart.
            if (!stat.equals("1") && !stat.equals("true")) {
                if (_lineChart.getVisibility() == View.VISIBLE) {
                    _lineChart.setVisibility(View.GONE);
                }
                return true;
            }

            if (_lineChart.getVisibility() == View.GONE) {
                _lineChart.setVisibility(View.VISIBLE);
            }
        }

        // With no "field" configured there is nothing to plot, though visibility may already have
        // changed above.
        if (shown_field.isEmpty()) return true;

        // 获取field字段
        String key_y = _node.get("value");
        TreeNode model_his = model.node(shown_field);
        // Each child key of the field node is taken as the x position of one point.
        Set<String> his_times = model_his.enumerator(-1);
        String key_x = _node.get("chart_x");
        //将时间数据转为数值保存到entryList中

        List<Entry> entryList = new ArrayList<Entry>();
        for (String stime: his_times) {
            TreeNode model_item = model_his.node(stime);
            Set<String> keys = model_item.enumerator(-1);
            float fx;
            //去掉时间非法的值
            if(stime.isEmpty()) continue;
            try {
                // Keys of exactly eight characters go through DateTime.parser with "yyyyMMdd"; any
                // other key is read as a plain float, e.g. "12.5" gives x = 12.5. A key that fails
                // to parse is skipped.
                if (stime.length() == 8) {
                    fx = DateTime.parser(stime, "yyyyMMdd");
                }
                else
                {
                    fx = Float.parseFloat(stime);
                }
            }catch(Exception e) {
                continue;
            }

            String v = "";
            float v_y = 0;
            // With no "value" key the child's own value is the y; otherwise y is read from the
            // sub-key named by "value" under that child.
            if(key_y.isEmpty()) {
                v = model_his.get(stime);
                v_y = model_his.getFloat(stime);
            }
            else
            {
                v = model_his.get(stime + "." + key_y);
                v_y = model_item.getFloat(key_y);
            }
            entryList.add(new Entry(fx, v_y));
        }

        String dict = _node.get("dict_color");
        String dickey = _node.get("dict_name");

        List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        // The data set's label comes from Lang.get of the node's "title"; points are joined by
        // straight segments without circle markers.
        LineDataSet set1 = new LineDataSet(entryList, Lang.get(_node.get("title")));
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);

        set1.setDrawCircles(false);
        set1.setMode(LineDataSet.Mode.LINEAR);
        dataSets.add(set1);

        // The x axis is configured again on every update, and each call installs a new formatter.
        XAxis xAxis = _lineChart.getXAxis();
        //设置轴居下方
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        //最小间隔为1
        xAxis.setGranularity(1f);

        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                String s = "";
                try {
                    // The axis value is rounded to a whole number with "%.0f" before
                    // DateTime.format with "ymd"; if formatting throws
                    // IllegalFormatPrecisionException the label is empty.
                    s = DateTime.format(String.format("%.0f", value), "ymd", 0);
                }catch (IllegalFormatPrecisionException e) {
                    s = "";
                }
                return s;
            }
        });

        LineData lineData = new LineData(dataSets);
        // setData replaces any earlier data, and invalidate makes the chart redraw.
        _lineChart.setData(lineData);
        _lineChart.invalidate();   //绘制
        return true;
    }

    public String getLabel() {
        return null;
    }

    /**
     * Returns false on every call.
     */
    public boolean verify() {
        return false;
    }

    /**
     * Accepts every model without reading it.
     */
    public boolean setField(TreeNode model) {
        return true;
    }

    /**
     * beginExecute, endExecute, finishExecute and exceptinExecute have empty bodies.
     */
    public void beginExecute(int pos, TreeNode act_node) {

    }

    public void endExecute(int pos, TreeNode act_node) {

    }

    public void finishExecute(int pos, TreeNode act_node) {

    }

    public void exceptinExecute(int pos, TreeNode act_node) {

    }
}
