/*
 * Builds a vertical list with one row per device from UtilsField.devices(); each row is a
 * MyRelativeLayout holding a widget that ViewHelper builds from the app config node named by
 * "widget". create places the row container in the parent, inside a ScrollView when "scroll" is
 * "1". updateField sets the container's visibility from a mapped field and then calls checkList.
 * checkList runs at most once per second: it rebuilds every row through initInfo when the set of
 * device keys has changed, and otherwise refreshes each row's widget through updateInfo and
 * updateChart. Rows detached by clearChar go into a pool that getLayout reuses.
 */
package com.mivenex.ViewCreator;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CreatorAbsListInfo extends IViewCreator {
    /**
     * Container that holds the device rows; getView returns it.
     */
    MyRelativeLayout _layout;
    protected ScrollView _scroll;

    Rect _rect;

    /**
     * Rows keyed by device key; a TreeMap, so keys iterate in sorted order.
     */
    Map<String, MyRelativeLayout> _maps = new TreeMap<String, MyRelativeLayout>();
    /**
     * Pool of detached rows that still hold their built widgets, so reusing one skips
     * ViewHelper.create.
     */
    List<MyRelativeLayout> _alloc = new ArrayList<MyRelativeLayout>();

    TreeNode _act;

    protected void createChild(TreeNode vnode) {
        Rect rect = new Rect();
        TreeNode _vnode = vnode.node("items");
        float r0 = vnode.getFloat("rate");
        float r1 = vnode.getFloat("linespace");
        float r2 = vnode.getFloat("lineheight");
    }

    float width;
    float height;
    /**
     * Running y offset in pixels for the next row that initInfo places.
     */
    float top;
    float itemTop;
    float itemLeft;
    float itemWidth;
    float itemHeight;
    float chartHeight;
    float spacing;

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode vnode, Rect rect, float trans) {
        super.create(vidx, parent, vnode, rect, trans);
        _layout = new MyRelativeLayout(parent.getContext());
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(rect);
        _node = vnode;
        _parent = parent;
        initSize();
        // The list takes the place initSize computed. Each row is "lineheight" dip high (45 when
        // unset) with "linespace" dip between rows.
        itemLeft = il;
        itemTop = it;
        itemWidth = iw;
        itemHeight = ih;
        float lineheight = _node.getFloat("lineheight");
        chartHeight = DensityUtil.dip2px(parent.getContext(), lineheight < 0.1 ? 45 : lineheight);
        spacing = DensityUtil.dip2px(parent.getContext(), _node.getFloat("linespace"));

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        param.leftMargin = (int) itemLeft;
        param.topMargin = (int) itemTop;
        param.width = (int) itemWidth;
        param.height = (int) itemHeight;

        _act = _node.node("status.default");
        // The container starts hidden unless "visibile.default" is exactly "1"; the key is read as
        // the config spells it.
        if (!vnode.get("visibile.default").equals("1"))
            _layout.setVisibility(View.GONE);

        // With scrolling, the ScrollView takes the computed margins and size. The inner layout's
        // margins are zeroed because it is positioned relative to the scroll view, not the parent.
        if (_node.get("scroll").equals("1")) {
            _scroll = new ScrollView(parent.getContext());
            RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            param1.leftMargin = param.leftMargin;
            param1.topMargin = param.topMargin;
            param1.width = (int) itemWidth;
            param1.height = (int) itemHeight;
            _scroll.setLayoutParams(param1);
            param.topMargin = 0;
            param.leftMargin = 0;
            parent.addView(_scroll, param1);
            _scroll.addView(_layout, param);
        } else
            parent.addView(_layout, param);

        return 0;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public boolean setField(TreeNode param) {
        return true;
    }

    /**
     * The value of the configured field is mapped through the "visibile" node. An empty value, or
     * a value with no mapping, falls back to "default", and only "1" or "true" in any case shows
     * the list. Example: the value "3" with no "visibile.3" entry uses "visibile.default". With no
     * "field" set, visibility is left as it is and only the list refresh runs.
     */
    public boolean updateField(TreeNode fields) {
        TreeNode visible = _node.node("visibile");
        String field = _node.get("field");
        if (!field.isEmpty()) {
            String v = fields.get(field);
            v = visible.get(v.isEmpty() ? "default" : v);
            if (v.isEmpty())
                v = visible.get("default");
            if (v.equals("1") || v.equalsIgnoreCase("true"))
                _layout.setVisibility(View.VISIBLE);
            else
                _layout.setVisibility(View.GONE);
        }
        checkList();
        return true;
    }

    /**
     * Detaches every row from the container and moves it to the pool, leaving _maps empty.
     */
    public void clearChar() {
        for (String key : _maps.keySet()) {
            MyRelativeLayout lay = _maps.get(key);
            _layout.removeView(lay);
            _alloc.add(lay);
        }
        _maps.clear();
    }

    /**
     * Creates a new row only when the pool is empty, sizing it itemWidth by chartHeight with
     * client size from the config. Otherwise it takes the first pooled row.
     */
    public MyRelativeLayout getLayout(String ext) {
        MyRelativeLayout my;
        if (_alloc.isEmpty()) {
            my = new MyRelativeLayout(_layout.getContext());
            my._iw = (int) itemWidth;
            my._ih = (int) chartHeight;
            my._vw = _node.getInt("clientwidth");
            my._vh = _node.getInt("clientheight");
            int vid = ViewHelper.create(UtilsApp.gsAppCfg().node(_node.get("widget")), my, new Rect());
            my._vid = vid;
        } else {
            my = _alloc.get(0);
            _alloc.remove(0);
        }
        return my;
    }

    public void initInfo() {
        TreeNode nodes = UtilsField.devices();
        MyRelativeLayout my;

        // Resets the offset so the rebuilt rows stack again from the top of the container.
        top = 0;
        clearChar();
        for (String key : nodes.enumerator(-1)) {
            TreeNode devices = UtilsField.getDevice(key);
            // A key with no device entry is skipped and takes no vertical space.
            if (devices == null)
                continue;
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            param.leftMargin = 0;
            param.topMargin = (int) top;
            param.width = (int) itemWidth;
            param.height = (int) chartHeight;

            my = getLayout(UtilsField.getTName(devices));

            param.topMargin = (int) top;
            _layout.addView(my, param);
            updateChart(devices, my);
            my.setBackgroundColor(Color.WHITE);
            // Example: a chartHeight of 90 px and a spacing of 10 px place the rows at 0, 100 and
            // 200.
            top += chartHeight + spacing;
            _maps.put(key, my);
        }
    }

    /**
     * Time in milliseconds of the last checkList call that did work.
     */
    long _t = 0;
    public void checkList() {
        TreeNode nodes = UtilsField.devices();

        long tc;
        tc = System.currentTimeMillis();
        // Throttle: a call less than 1000 ms after the last accepted one returns at once. Example:
        // after accepted calls at 1500 ms, a call at 2200 ms is skipped and one at 2600 ms runs.
        if (tc - _t < 1000)
            return;
        _t = tc;


        // A rebuild is needed when the counts differ or when any current key has no row. With
        // equal counts and every key present, the rows are only updated.
        boolean create = nodes.size() != _maps.size();
        if (!create) {
            for (String key : nodes.enumerator(-1)) {
                MyRelativeLayout my = _maps.get(key);
                if (my == null) {
                    create = true;
                    break;
                }
            }
        }

        if (create)
            initInfo();
        else
            updateInfo();
    }

    /**
     * Refreshes the row of each device key that has both a row and a device entry; the loop ends
     * at the first key that has no row.
     */
    public void updateInfo() {
        TreeNode nodes = UtilsField.devices();
        MyRelativeLayout my;

        for (String key : nodes.enumerator(-1)) {
            my = _maps.get(key);
            TreeNode devices = UtilsField.getDevice(key);
            if (my != null && devices != null)
                updateChart(devices, my);
            my = _maps.get(key);
            if (my == null)
                break;
        }
    }

    /**
     * Hands the whole device node to the row's widget, addressed by the view id that getLayout
     * stored.
     */
    public void updateChart(TreeNode node, MyRelativeLayout my) {
        TreeNode _his;
        TreeNode _unit;
        TreeNode _inf;

        _his = node.node("his");
        _unit = node.node("unit");
        _inf = node.node("inf");

        ViewHelper.updateField(my._vid, node);
    }

    public void changeLang(TreeNode lang) {
    }

    public View getView() {
        return _layout;
    }

    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public void onResize() {
    }
}
