/*
 * Shows a vertical stack of line charts, one per device listed by UtilsField.devices(), inside a
 * MyRelativeLayout. The layout is wrapped in a ScrollView when the node's "scroll" is "1".
 * updateField sets visibility and then calls checkChars, which acts at most once a second. If the
 * device ids no longer match the charts in _maps, checkChars rebuilds the stack through initChars;
 * otherwise updateChars refreshes each chart in place. initChars returns old charts to the _alloc
 * pool, takes charts back through getLinechar and stacks them with a gap, keeping the total height
 * in top for onResize. updateChart turns a device's "his" history into one data set per sensor
 * key, with x measured from the shared _base.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.IllegalFormatPrecisionException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CreatorAbsMPChartLines extends IViewCreator implements IAction.Delegate {
    /**
     * ch and sp are each chart's height and the gap below it, scaled in create; after initChars,
     * top holds the total height of the stacked charts.
     */
    float ch, sp, top;
    TreeNode _act;
    protected ScrollView _scroll;
    /**
     * Maps device id to the chart currently shown for it; a TreeMap keeps the ids sorted.
     */
    Map<String, LineChart> _maps = new TreeMap<>();
    /**
     * Holds charts taken off the layout by clearChar; getLinechar reuses them before creating new
     * ones.
     */
    List<LineChart> _alloc = new ArrayList<LineChart>();
    LineChart _lineChart;
    MyRelativeLayout _layout;
    /**
     * Time in milliseconds of the last checkChars pass that did work; starting at 0 lets the first
     * call through.
     */
    long _t = 0;
    /**
     * Set from the first parsed time key and shared by every chart. x values are stored as offsets
     * from it, and the axis formatter adds it back. This keeps x small enough for the float x of
     * Entry: a raw value with more than about seven significant digits would lose precision as a
     * float.
     */
    double _base = Double.NaN;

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
        // MyRelativeLayout's own _iw/_ih fields are updated along with its layout params.
        _layout._iw = (int) iw;
        _layout._ih = (int) ih;

        // In scroll mode the ScrollView takes the outer margins, and the layout sits at 0,0 inside
        // it. Its height is max(ih, top), so it fills the viewport and grows with the stack; e.g.
        // ih = 600 and three charts with ch = 300, sp = 20 give top = 960, so 960 pixels of
        // scrollable content.
        if (_node.get("scroll").equals("1")) {
            RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            l.leftMargin = rl.leftMargin;
            l.topMargin = rl.topMargin;
            l.width = (int) iw;
            l.height = (int) ih;
            // A ScrollView takes only one direct child, so the layout is removed before it is
            // added back with new params.
            _scroll.removeAllViews();
            _scroll.setLayoutParams(l);
            rl.topMargin = 0;
            rl.leftMargin = 0;
            rl.height = (int) Math.max(ih, top);
            _scroll.addView(_layout, rl);
        } else {
            _layout.setLayoutParams(rl);
        }
    }


    public int create(int cidx, MyRelativeLayout parent, TreeNode node, Rect prect, float trans) {
        super.create(cidx, parent, node, prect, trans);

        Context context = parent.getContext();
        _layout = new MyRelativeLayout(context);
        _lineChart = new LineChart(context);

        _vidx = cidx;
        _trans = parent.trans();
        _prect = new Rect(prect);
        _node = node;
        _parent = parent;

        initSize();

        // Node values are scaled by iw / w; e.g. iw = 720, w = 360 and charheight = 150 give ch =
        // 300.
        ch = iw / w * _node.getFloat("charheight");
        sp = iw / w * _node.getFloat("space");


        // 设置自身
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.leftMargin = (int) il;
        rl.topMargin = (int) it;
        rl.width = (int) iw;
        rl.height = (int) ih;

        // 控制连接
        _act = _node.node("status.default");

        // Only the exact string "1" starts the stack visible.
        if (!node.get("visibile.default").equals("1")) {
            _layout.setVisibility(View.GONE);
        }

        // rl's height is still ih here; initChars sets the layout's height to the stacked total
        // later.
        if (_node.get("scroll").equals("1")) {
            _scroll = new ScrollView(parent.getContext());

            RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            l.leftMargin = rl.leftMargin;
            l.topMargin = rl.topMargin;
            l.width = (int) iw;
            l.height = (int) ih;
            _scroll.setLayoutParams(l);
            rl.topMargin = 0;
            rl.leftMargin = 0;

            parent.addView(_scroll, l);
            _scroll.addView(_layout, rl);
        } else {
            parent.addView(_layout, rl);
        }

        return 0;
    }

    public boolean updateField(TreeNode model) {
        // 根据字段隐藏/显示
        TreeNode tsh = _node.node("visibile");
        String shown_field = _node.get("field");

        //显示/隐藏
        if (!shown_field.isEmpty()) {
            // An empty model value uses the "default" entry, and so does a value with no entry in
            // the map.
            String vukey = model.get(shown_field);
            if (vukey.isEmpty()) vukey = "default";

            // 默认模式
            String stat = tsh.get(vukey);
            if (stat.isEmpty()) {
                stat = tsh.get("default");
            }

            // Unlike the single-chart creator, "true" is accepted here in any case, and the layout
            // is shown or hidden on every call.
            if (!stat.equals("1") && !stat.equalsIgnoreCase("true")) {
                _layout.setVisibility(View.GONE);
            } else {
                _layout.setVisibility(View.VISIBLE);
            }
        }

        // 获取Chart列表
        checkChars();
        return true;
    }

    /**
     * Every shown chart is taken off the layout and pooled; _maps is cleared only after the loop,
     * because clearing the map while its key set is being iterated would throw.
     */
    public void clearChar() {
        Set<String> set = _maps.keySet();
        for (String f : set) {
            LineChart chart = _maps.get(f);
            _layout.removeView(chart);
            _alloc.add(chart);
        }
        _maps.clear();
    }

    /**
     * Every chart in _alloc was created here (clearChar only pools charts from _maps, which
     * initChars fills from this method), so reused charts already have their x-axis setup. The
     * description and no-data settings are reset on every call.
     */
    public LineChart getLinechar(String field) {
        LineChart lineChart = null;

        if (_alloc.isEmpty()) {
            Context c = _layout.getContext();
            lineChart = new LineChart(c);

            //设置轴
            XAxis xAxis = lineChart.getXAxis();
            //设置轴居下方
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            //最小间隔为1
            xAxis.setGranularity(1f);

            //格式化时间转型的数值
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    String s = "";
                    try {
                        // _base is read when a label is drawn, so labels use the current shared
                        // base; the rounded absolute value goes to DateTime.format with "h:i:s".
                        s = DateTime.format(String.format("%.0f", _base + value), "h:i:s", 0);
                    }catch (IllegalFormatPrecisionException e) {
                        s = "";
                    }
                    return s;
                }
            });
        } else {
            // The first pooled chart is reused and removed from the pool.
            lineChart = _alloc.get(0);
            _alloc.remove(0);
        }

        //设置描述
        Description descript = new Description();
        descript.setText(field);
        descript.setTextAlign(Paint.Align.CENTER);
        descript.setPosition(iw / 2, 25);
        lineChart.setDescription(descript);

        lineChart.setNoDataText("没有数据熬");
        lineChart.setNoDataTextColor(Color.BLUE);

        //背景颜色
        lineChart.setDrawGridBackground(false);
        lineChart.setDrawBorders(false);

        return lineChart;
    }

    /**
     * Rebuilds the whole stack: top restarts at 0 and every current chart goes back to the pool
     * before devices are walked in enumerator order.
     */
    public void initChars() {
        TreeNode his_list = UtilsField.devices();
        top = 0;
        clearChar();

        Set<String> tids = his_list.enumerator(-1);
        for (String fid : tids) {
            TreeNode vals = UtilsField.getDevice(fid);
            // A device with no data gets no chart and takes no vertical space.
            if (vals == null) continue;

            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            rl.leftMargin = 0;
            rl.topMargin = (int) top;
            rl.width = (int) iw;
            rl.height = (int) ch;

            String tname = UtilsField.getTName(vals);
            LineChart chart = getLinechar(tname);

            rl.topMargin = (int) top;
            _layout.addView(chart, rl);
            // The chart is filled after being added to the layout, and its white background marks
            // it off from the gap below it.
            updateChart(vals, chart);
            chart.setBackgroundColor(Color.WHITE);

            // With ch = 300 and sp = 20, charts sit at 0, 320 and 640, and top ends at 960.
            top += ch + sp;
            _maps.put(fid, chart);
        }

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.leftMargin = 0;
        rl.topMargin = (int) top;
        rl.width = (int) iw;
        // Height is set to the total stacked height; in scroll mode onResize below keeps at least
        // that height.
        rl.height = (int) top;
        _layout.setLayoutParams(rl);

        // In non-scroll mode onResize replaces the params just set with ih-sized ones; only scroll
        // mode keeps the stacked height, through max(ih, top).
        onResize();
    }

    public void checkChars() {
        TreeNode his_list = UtilsField.devices();

        long cur = System.currentTimeMillis();

        // Calls less than 1000 ms after the last pass that did work return at once; e.g. passes at
        // 5000 and 6100 run, and a call at 5600 is skipped.
        if (cur - _t < 1000) return;
        _t = cur;

        boolean changed = false;
        // A rebuild happens when the counts differ, or when the counts match but some id has no
        // chart; e.g. charts for {A, B} and devices {A, C} rebuild because C has none.
        if (his_list.size() != _maps.size()) {
            changed = true;
        } else {
            Set<String> tids = his_list.enumerator(-1);
            for (String fid : tids) {
                LineChart chart = _maps.get(fid);
                if (chart == null) {
                    changed = true;
                    break;
                }
            }
        }

        if (changed) {
            initChars();
        } else {
            updateChars();
        }
    }

    public void updateChars() {
        TreeNode dis = UtilsField.devices();
        Set<String> tids = dis.enumerator(-1);
        for (String fid : tids) {
            LineChart chart = _maps.get(fid);
            TreeNode vals = UtilsField.getDevice(fid);
            if (chart != null && vals != null) {
                updateChart(vals, chart);
            }

            // The loop stops at the first device id with no chart, so later ids are not refreshed
            // in that pass.
            if (_maps.get(fid) == null) break;
        }
    }

    /**
     * Reads the device's "his" history, "unit" suffixes and "inf" status, then replaces the
     * chart's description and data.
     */
    public void updateChart(TreeNode dev, LineChart chart) {
        TreeNode model_his = dev.node("his");
        TreeNode unit = dev.node("unit");
        TreeNode inf = dev.node("inf");

        Set<String> his_times = model_his.enumerator(-1);
        String key_x = _node.get("chart_x");
        Map<String, List<Entry>> entryMap = new TreeMap<>();

        //将时间数据转为数值保存到entryMap中
        for (String stime : his_times) {
            TreeNode model_item = model_his.node(stime);
            float fx;

            if (stime.isEmpty()) continue;
            try {
                // Each time key is parsed as a double, and the first one ever parsed becomes _base
                // for all charts; e.g. keys 1000 then 1005 give x = 0 and x = 5. Keys that fail to
                // parse are skipped.
                double dx = Double.parseDouble(stime);
                if (Double.isNaN(_base)) _base = dx;
                fx = (float) (dx - _base);
            } catch (Exception e) {
                continue;
            }

            // Each sensor under "sen" adds one point to its own list, except the key named by the
            // node's "chart_x"; the TreeMap orders the data sets by sensor key.
            TreeNode sens = model_item.node("sen");
            Set<String> his_keys = sens.enumerator(-1);
            for (String k : his_keys) {
                if (k.equals(key_x)) continue;

                List<Entry> es = entryMap.get(k);
                if (es == null) {
                    es = new ArrayList<Entry>();
                    entryMap.put(k, es);
                }

                es.add(new Entry(fx, sens.getFloat(k)));
            }
        }

        Description desc = chart.getDescription();
        String title = UtilsField.getTName(dev);
        // When the device name differs from its id, the title becomes "id/name".
        if(!title.equals(UtilsField.getTid(dev))) title = UtilsField.getTid(dev) + "/" +title;
        // "tol" = "1" marks the device online, in green; if "alm" is also "1" it is shown as an
        // alarm in dark grey. Any other "tol" is shown as offline in grey.
        if (inf.get("tol").equals("1")) {
            if (inf.get("alm").equals("1")) {
                desc.setTextColor(Color.DKGRAY);
                desc.setText(title + "(报警)");
            } else {
                desc.setTextColor(Color.GREEN);
                desc.setText(title + "(在线)");
            }
        } else {
            desc.setTextColor(Color.GRAY);
            desc.setText(title + "(离线)");
        }

        chart.setDescription(desc);

        Iterator<String> iter = entryMap.keySet().iterator();
        String dict = _node.get("dict_color");
        String dickey = _node.get("dict_name");
        String dunit = _node.get("dict_unit");

        List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        while (iter.hasNext()) {
            String idx = iter.next();
            // The unit is read from the sensor key plus "U"; e.g. key "t" uses unit "tU". The
            // label is Lang.get(dict_name + key) followed by Lang.get(dict_unit + unit) in
            // parentheses.
            String dun = unit.get(idx + "U");
            Set<String> ds = unit.enumerator(-1);

            List<Entry> entries = entryMap.get(idx);
            LineDataSet set = new LineDataSet(entries, Lang.get(dickey + idx) +
                    "(" + Lang.get(dunit + dun) + ")");

            set.setAxisDependency(YAxis.AxisDependency.LEFT);
            // The line colour comes from DensityUtil.getArgb of the dictionary text stored under
            // dict_color plus the sensor key.
            set.setColor(DensityUtil.getArgb(Lang.get(dict + idx)));
            set.setDrawCircles(false);
            set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            dataSets.add(set);
        }

        LineData lineData = new LineData(dataSets);
        // setData replaces the chart's earlier data sets, and invalidate redraws it.
        chart.setData(lineData);
        chart.invalidate();   //绘制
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
