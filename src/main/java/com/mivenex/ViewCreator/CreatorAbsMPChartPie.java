/*
 * Builds one pie chart inside a MyRelativeLayout and fills it from a model. create sizes the chart
 * from il/it/iw/ih after initSize and draws it as a full pie, with no hole, description or legend,
 * entry labels on the slices and values outside them. updateField sets visibility from the node's
 * "visibile" map. When the chart is shown and the model contains the node's "field", it builds one
 * slice per child of that model node and replaces the chart data. onResize reapplies the geometry
 * to the existing chart.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CreatorAbsMPChartPie extends IViewCreator {
    TreeNode _act;
    long _lsupd = 1;
    PieChart _pieChart;

    public class DecimalFormatter extends ValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return DateTime.format("" + value, "Ymd his", 0);
        }
    }

    public void onResize() {
        initSize();

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.leftMargin = (int) il;
        rl.topMargin = (int) it;
        rl.width = (int) iw;
        rl.height = (int) ih;

        _pieChart.setLayoutParams(rl);
    }

    public int create(int cidx, MyRelativeLayout parent, TreeNode node, Rect prect, float trans) {
        super.create(cidx, parent, node, prect, trans);

        Context context = parent.getContext();
        _pieChart = new PieChart(context);
        // A zero hole radius here, together with the zero transparent-circle radius set later,
        // draws a solid pie instead of a ring.
        _pieChart.setHoleRadius(0);

        _vidx = cidx;
        _trans = parent.trans();
        _prect = new Rect(prect);
        _node = node;
        _parent = parent;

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
        if (!node.get("visibile.default").equals("1")) {
            // Only the exact string "1" starts the chart visible.
            _pieChart.setVisibility(View.GONE);
        }

        parent.addView(_pieChart, rl);

        Description descript = new Description();
        descript.setEnabled(false);
        _pieChart.setDescription(descript);
        _pieChart.setTransparentCircleRadius(0);
        _pieChart.setRotationAngle(-15);

        //关闭图例
        Legend l = _pieChart.getLegend();
        l.setEnabled(false);

        // The side offsets leave room for the value labels that updateField places outside the
        // slices.
        _pieChart.setExtraOffsets(26.f, 5.f, 26.f, 5.f);
        _pieChart.setRotationEnabled(false);
        _pieChart.setHighlightPerTapEnabled(true);
        _pieChart.setDrawEntryLabels(true);
        _pieChart.setDrawCenterText(false);

        Legend legend = _pieChart.getLegend();
        legend.setTextSize(10f);
        legend.setFormSize(10);
        legend.setWordWrapEnabled(true);
        legend.setFormLineWidth(10);

        return 0;
    }

    public boolean updateField(TreeNode model) {
        // 根据字段隐藏/显示
        TreeNode tsh = _node.node("visibile");
        String shown_field = _node.get("field");
        // With no "field" configured, visible stays false and updateField returns before touching
        // the data.
        boolean visible = false;

        // 判断chart是否可见
        if (!shown_field.isEmpty()) {
            String vukey = model.get(shown_field);
            // An empty model value uses the "default" entry, as does a value with no entry in the
            // map; "true" is accepted in any case.
            if (vukey.isEmpty()) vukey = "default";

            // 默认模式
            String stat = tsh.get(vukey);
            if (stat.isEmpty()) {
                stat = tsh.get("default");
            }

            if (!stat.equals("1") && !stat.equalsIgnoreCase("true")) {
                _pieChart.setVisibility(View.GONE);
                visible = false;
            } else {
                _pieChart.setVisibility(View.VISIBLE);
                visible = true;
            }
        }

        if (!visible) return true;

        // If the model lacks the field, the previous slices stay in place.
        if (!model.has(shown_field)) return true;

        long cmps[] = new long[2];
        cmps[0] = System.currentTimeMillis() / 1000;

        // 获取field字段
        TreeNode model_his = model.node(shown_field);
        Set<String> his_times = model_his.enumerator(-1);

        String dict = _node.get("dict_color");
        String dickey = _node.get("dict_name");

        List<PieEntry> entries = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();

        int idx = 0;
        // Slices follow the enumerator order of the child keys. The label is Lang.get(dict_name +
        // key), but the colour is looked up by position, so the third child gets
        // Lang.get(dict_color + "2").
        for (String skey : his_times) {
            entries.add(new PieEntry(model_his.getFloat(skey), Lang.get(dickey + skey)));
            colors.add(Integer.valueOf(DensityUtil.getRgb(Lang.get(dict + idx))));
            ++idx;
        }

        // The data set has an empty label; value lines start at 80% along the slice, and slices
        // are separated by a one-unit gap.
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setColors(colors);
        dataSet.setValueLinePart1OffsetPercentage(80.f);
        dataSet.setValueLineColor(Color.LTGRAY);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        dataSet.setSliceSpace(1);
        dataSet.setHighlightEnabled(true);

        // Slice values are drawn at text size 10 in dark grey.
        PieData data = new PieData(dataSet);
        data.setDrawValues(true);   //是否绘制文字

        data.setValueTextSize(10f);
        data.setValueTextColor(Color.DKGRAY);

        // setData replaces the earlier slices, and invalidate redraws the chart.
        _pieChart.setData(data);
        _pieChart.invalidate();   //绘制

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
}
