/*
 * Builds Android views inside a MyRelativeLayout from TreeNode layout descriptions and keeps the
 * resulting creator objects for later calls. Each item's "type" string is looked up in a registry
 * filled once by init, and a creator is instantiated from it. create stacks items vertically and
 * createHorizontal places them in a row; both compute a rectangle for each item and let its
 * creator build the views. Each vertical build gets an id from a shared counter, and its creator
 * list is stored in the static _views map under that id. Methods such as setField, changeLang,
 * onResize and viewDidAppear take that id and pass the call to every creator in the list, while
 * the getBind/setBind family moves values between a node's databind settings and the runtime
 * config, swap store or device records.
 */
package com.mivenex.ViewCreator;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ble.BluetoothControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.altbeacon.beacon.logging.LogManager;

public class ViewHelper {
    /**
     * Next id handed out by getViewId; it starts at 1, so the ids of the first builds differ from
     * the -1 that create returns on failure.
     */
    static int _idx = 1;
    static String _strLang;
    static Map<String, View> _vlist = new TreeMap<String, View>();
    /**
     * Maps a layout item's "type" string to the IViewCreator class to instantiate; several keys
     * share one class, e.g. absswitch, absswbtn and abssw.
     */
    static Map<String, Class> _creators = new TreeMap<String, Class>();
    /**
     * Creator lists keyed by the id that create returns; every per-id method below looks its list
     * up here and treats a missing entry as failure.
     */
    static Map<Integer, List<IViewCreator>> _views = new TreeMap<>();
    static Map<Integer, View> _responder = new TreeMap<Integer, View>();

    static void init() {
        // The guard makes registration run once; create and newViewCreator both call init, so
        // whichever runs first fills the map.
        if (_creators.isEmpty()) {
            _creators.put("space", CreatorSpace.class);
            // 新增独立 UI 元素, 所有元素都是绝对位置（left、top）
            _creators.put("absslider", CreatorAbsSlider.class);
            _creators.put("absstepslider", CreatorAbsSlider.class);
            _creators.put("absimg", CreatorAbsImg.class);
            _creators.put("absimglab", CreatorAbsImgLab.class);
            _creators.put("absswitch", CreatorAbsSwitch.class);
            _creators.put("absbtn", CreatorAbsBtn.class);
            _creators.put("absver", CreatorAbsVersion.class);
            _creators.put("absimgbtn", CreatorAbsImgBtn.class);
            _creators.put("absimgstbtn", CreatorAbsImgStBtn.class);
            _creators.put("abslabel", CreatorAbsLabel.class);
            _creators.put("abslabvar", CreatorAbsLabelVariant.class);
            _creators.put("abstexthint", CreatorTextHint.class);
            _creators.put("absmline", CreatorAbsMulLabel.class);
            _creators.put("absani", CreatorAbsImgAmi.class);
            _creators.put("absimglstami", CreatorAbsImLstAmi.class);
            _creators.put("absimgtimeout", CreatorAbsImgTimeout.class);
            _creators.put("abscircle", CreatorAbsCircle.class);
            _creators.put("absbtnlst", CreatorAbsBtnList.class);
            _creators.put("absimgro", CreatorAbsImgRotate.class);
            _creators.put("absgrp", CreatorAbsGroupView.class);
            _creators.put("absgrplst", CreatorAbsGroupList.class);
            _creators.put("absgrpdatalst", CreatorAbsGroupDataList.class);
            _creators.put("absscroll", CreatorAbsScrollView.class);
            _creators.put("absmap", CreatorAbsMap.class);
            _creators.put("absmapview", CreatorAbsMapView.class);
            _creators.put("absswbtn", CreatorAbsSwitch.class);
            _creators.put("abssw", CreatorAbsSwitch.class);
            _creators.put("abstimer", CreatorAbsTimer.class);
            _creators.put("absweb", CreatorAbsWebview.class);
            _creators.put("absvcode", CreatorAbsValidHint.class);
            _creators.put("absavatar", CreatorAbsAvatar.class);
            _creators.put("abslabtips", CreatorAbsLabTips.class);
            _creators.put("absimgslide", CreatorAbsImSlide.class);
            _creators.put("absobdlist", CreatorAbsObdListCode.class);
            _creators.put("absscanami", CreatorAbsObdScan.class);
            _creators.put("absdate", CreatorAbsDate.class);

            // obd时使用
            _creators.put("scancode", CreatorScanCode.class);
            _creators.put("imglst", CreatorImageScroll.class);
            _creators.put("btnlist", CreatorButtonList.class);
            _creators.put("btnsel", CreatorAbsBtnSelect.class);
            _creators.put("version", CreatorAbsVersion.class);

            // 列表类 UI 元素
            _creators.put("listitem", CreatorListItem.class);   //列表中的项目行
            _creators.put("listpicker", CreatorPicker.class);   // 从列表中选择项目
            _creators.put("pickerdate", CreatorPickerDate.class);   // 选择日期
            _creators.put("listswitch", CreatorListSwitch.class);   // 列表开关
            _creators.put("labelfield", CreatorListItem.class);   // 标签 + 字段
            _creators.put("textfield", CreatorTextField.class);   // 带标题的文本输入
            _creators.put("textarea", CreatorTextArea.class);   // 带标题的文本输入
            _creators.put("image", CreatorImage.class);   // 图片
            _creators.put("texthint", CreatorTextHint.class);   // 隐藏提示文字的输入框
            _creators.put("texthintpwd", CreatorTextHint.class);   // 隐藏提示文字的输入框
            _creators.put("button", CreatorButton.class);   // 按钮
            _creators.put("valid", CreatorValid.class);   // 锁定显示
            _creators.put("validhint", CreatorAbsValidHint.class);   // 锁定显示
            _creators.put("complex", CreatorComplex.class);   // 复杂控件
            _creators.put("tblist", CreatorTableList.class);   // 列表控件
            _creators.put("tbform", CreatorTableSession.class);   // 表单控件
            _creators.put("abstbform", CreatorAbsObdListCode.class);   // 表单控件


            _creators.put("absmpgrpbar", CreatorAbsMPGroupBars.class);
            _creators.put("absmpcharline", CreatorAbsMPChartLine.class);
            _creators.put("absmpcharpie", CreatorAbsMPChartPie.class);
            _creators.put("absmpcharlines", CreatorAbsMPChartLines.class);
            _creators.put("abslistinfo", CreatorAbsListInfo.class);
            _creators.put("abscirclemenu", CreatorAbsCircle.class);
            _creators.put("vertical", CreatorAbsVerticalView.class);
            _creators.put("container", CreatorContainer.class);
            _creators.put("absmapview", CreatorAbsMapView.class);
            _creators.put("abslistview", CreatorAbsListView.class);
            _creators.put("absimgst", CreatorAbsImgSt.class);
            _creators.put("abslststami", CreatorAbsLstStAmi.class);
            _creators.put("scroll", CreatorScrollView.class);
            // Called only after all built-in entries are in, so the application object receives
            // the complete map.
            MyApplication.getInstance().initViewCreateor(_creators);

        }
    }

    public static int getViewId() {
        // Post-increment: the first call returns 1 and leaves _idx at 2.
        return _idx ++;
    }

    /**
     * Buttons queued by addBtn while a create call runs; create empties this queue at its end,
     * whether the build succeeds or fails.
     */
    static List<Btn> _btns = new ArrayList<>();
    static class Btn {
        public View v;
        public RelativeLayout.LayoutParams p;
    }

    /**
     * The button is only queued here; it reaches the screen when the enclosing create finishes
     * with a non-negative last result.
     */
    public static void addBtn(Button b, RelativeLayout.LayoutParams p) {
        Btn btn =new Btn();
        btn.p = p;
        btn.v = b;
        _btns.add(btn);
    }

    /**
     * r is both input and output: items are laid out from its left and top edges, and r.bottom is
     * overwritten with the y position after the last item.
     */
    public static int create(TreeNode js, MyRelativeLayout view, Rect r) {
        List<IViewCreator> viewList;
        int ids = getViewId();
        viewList = new ArrayList<IViewCreator>();
        Rect r2 = new Rect();
        int result = 0;

        TreeNode node;
        TreeNode children;
        float lspace = js.getFloat("linespace");
        float lheight = js.getFloat("lineheight");
        IViewCreator view2;
        float lDef;
        float left = r.left;
        float start = r.top;
        float height;
        String showLang = "";
        String skip = "";
        String id = "";
        children = js.node("items");
        float rate = js.getFloat("rate");

        float spx = DensityUtil.dip2px(view.getContext(), lspace);

        // Registered before the loop so the list can be found under ids while its items are being
        // created; it is removed again if the build fails.
        _views.put(ids, viewList);

        init(); // 第一次执行

        // 行高
        float js_lheight = js.getFloat("lineheight_px");
        // A pixel line height is used as it is only when above 10; otherwise "lineheight" is read
        // as dp, and 45 dp is used when it is below 0.1.
        if (js_lheight > 10) {
            lDef = js_lheight;
        } else {
            if (lheight < 0.1) {
                lDef = DensityUtil.dip2px(view.getContext(), 45);
            }else {
                lDef = DensityUtil.dip2px(view.getContext(), lheight);
            }
        }
        // 间距
        float spaceDef = spx < 0.01 ? 1 : spx ;
        // Default rate of 0.38 when absent; the same value is handed to every item's create.
        float rateDef  = rate < 0.01 ? 0.38f : rate;

        for (String key : children.enumerator(-14)){
            node = children.node(key);
            showLang = node.get("showlang");
            // An item with showlang appears only in that language, and an item with skiplang is
            // hidden in that language; empty values filter nothing.
            if (!showLang.isEmpty() && !showLang.equals(Distribute.getLanguage())) {
                continue;
            }

            skip = node.get("skiplang");
            if (!skip.isEmpty() && skip.equals(Distribute.getLanguage())) {
                continue;
            }

            // Unknown types and creators that cannot be instantiated give null, and the item is
            // skipped without taking up space.
            view2 = newViewCreator(node.get("type"));
            if (view2 == null) {
                continue;
            }

            height = node.getFloat("height");
            id = node.get("id");
            view2.setId(id);

            // "match" gives the item the full height of r; otherwise a positive height is read as
            // dp, and zero or missing uses lDef.
            if (node.get("height").equals("match")) {
                // 顶部对齐
                height = r.bottom - r.top;
            } else {
                // area
                if (height < 0.01)
                    height = lDef;
                else
                    height = DensityUtil.dip2px(view.getContext(), height);
            }

            // Default slot runs from the current left and y position to r's right edge and is one
            // item height tall; adjustLayout replaces it when the item has a "layout" node.
            r2.set((int)left, (int)start, r.right, (int)(start + height));
            adjustLayout(r, r2, node);
            viewList.add(view2);
            // The returned value is the height the item actually used, which may differ from r2's
            // height; a negative value adds no height and marks failure.
            result = view2.create(ids, view, node, r2, rateDef);

            if (result >= 0) {
                // Example: a result of 90, a spaceDef of 20 and an item space that converts to 10
                // move start down by 120 pixels.
                start += result + spaceDef + DensityUtil.dip2px(view.getContext(), node.getFloat("space"));
            }
        }

        r.bottom = (int)start;

        // Only the last processed item's result is checked, because result is overwritten on each
        // pass; with no items it stays 0 and the build counts as successful.
        if (result < 0) {
            _views.remove(ids);
            _btns.clear();
            // -1 tells the caller the build failed; queued buttons are dropped rather than added.
            ids = -1;
        } else {
            // 把所有按钮都放到界面最上面
            for (Btn b : _btns) {
                view.addView(b.v, b.p);
            }
            _btns.clear();
            _views.put(ids, viewList);
        }
        return ids;
    }

    public static IViewCreator newViewCreator(String s) {
        Class<IViewCreator> vc;
        init();
        vc = _creators.get(s);
        if (vc != null) {
            try {
                // Class.newInstance needs an accessible no-argument constructor; when
                // instantiation fails, the stack trace is printed and the method returns null.
                return vc.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // 横向布局
    public static int createHorizontal(int parent, TreeNode js, MyRelativeLayout view, Rect r) {
        // Places items side by side in one row; parent must already have a list in _views (from
        // create or geViewListForce), because the new creators are added to it.
        Rect r2 = new Rect();
        IViewCreator view2;
        float top = r.top;
        float left = r.left;
        js.getFloat("rate");
        float space = DensityUtil.dip2px(view.getContext(), js.getFloat("space"));
        // The row starts below a gap of "space" dp, and that gap is included in the returned
        // height.
        top += space;

        float lheight = DensityUtil.dip2px(view.getContext(), js.getFloat("lineheight"));
        // A zero or missing lineheight makes the row as tall as r.
        if (lheight < 0.1) {
            lheight = r.height();
        }

        List<IViewCreator> viewList = getViewList(parent);;
        for (String key: js.node("items").enumerator(-14)) {
            TreeNode node =  js.node("items").node(key);
            view2 = newViewCreator(node.get("type"));
            if (view2 == null) {
                continue;
            }
            String id = node.get("id");
            view2.setId(id);

            float width = r.width();
            // Each item's "rate" is its percentage of r's width and must be numeric text, since
            // Float.parseFloat throws on an empty or non-numeric value.
            float rate2 = Float.parseFloat(node.get("rate"));

            // Example: an r width of 1000 and a rate of 25 give 250 pixels, so the next item
            // starts 250 pixels further right; rates adding up to more than 100 run past r.
            width = width * rate2 / 100;
            float right = left + width;
            r2.set((int)left, (int)top, (int)right, (int)(top + lheight));
            viewList.add(view2);
            // The item's returned height is ignored because the row height is fixed at lheight,
            // and the percentage rate2 is passed as the item's rate.
            view2.create(parent, view, node, r2, rate2);
            left = right;
        }
        // Height used by the row, measured from r.top: the top gap plus the line height.
        return (int)(space + lheight);
    }

    // 含 '%' 时为相对于 screen 的百分值, 否则为具体像素值; an empty value is 0, as getInt reads it
    public static int convertUnit(int screen, String value) {
        if (value.isEmpty())
            return 0;
        // 全屏百分比
        if (value.contains("%")) {
            // Example: a screen of 1080 with "50 %" becomes "50 " and then 50 after trim, giving
            // 540; integer division truncates, so 333 with "50%" gives 166. Text that is not an
            // integer, such as "12.5" or "12px", makes parseInt throw NumberFormatException.
            return screen * Integer.parseInt(value.replace("%", "").trim()) / 100;
        }

        // 绝对像素值
        return Integer.parseInt(value);
    }

    /**
     * Rewrites r2 in place from the item's optional "layout" node, with r as the container; an
     * unknown or empty unit leaves r2 unchanged. The left and top margins move the rectangle, and
     * the right and bottom margins shrink it.
     */
    public static void adjustLayout(Rect r, Rect r2, TreeNode node){

        if (!node.has("layout")) {
            return;
        }
        TreeNode lay = node.node("layout");

        String unit = lay.get("unit");
        int width = lay.getInt("width");
        int height = lay.getInt("height");
        int top = lay.getInt("margins.top");
        int left = lay.getInt("margins.left");
        int right = lay.getInt("margins.right");
        int bottom = lay.getInt("margins.bottom");

        if (unit.equals("%")) {
            // width height 是百分比
            int left2 = r2.left;
            int top2 = r2.top;
            int mw = r.width();
            // A percent height is taken of the space left below the item, from r2.top to r.bottom,
            // not of the whole container.
            int mh = r.bottom - top2;
            // Example: an r width of 1000, an r2.top of 200, an r.bottom of 1200, width 50 and
            // height 10 give wx 500 and wy 100; with a left margin of 20 and a right margin of 10,
            // the rectangle starts at r2.left+20 and is 490 wide.
            int wx = mw * width / 100;
            int wy = mh * height / 100;

            left2 += left;
            top2 += top;
            r2.set(left2, top2, wx - right + left2, wy - bottom + top2);
        } else if (unit.equals("px")){
            // 像素值
            int left2 = r2.left;
            int top2 = r2.top;
            left2 += left;
            top2 += top;
            // Width and height are pixels measured from the shifted origin.
            r2.set(left2, top2, width - right + left2, height - bottom + top2);
        } else if (unit.equals("dp")){
            // dp 值, 转为像素
            float d = Resources.getSystem().getDisplayMetrics().density;
            int left2 = r2.left;
            int top2 = r2.top;
            left2 += (int)(left * d);
            top2 += (int)(top * d);
            r2.set(left2, top2, (int)((width - right) * d) + left2, (int)((height - bottom) * d) + top2);
        } else if (unit.equals("absolute")) {
            // left/top/width/height 可为百分比或像素值, 且全都是绝对位置

            int absLeft = convertUnit(r.width(), lay.get("left"));
            int absTop = convertUnit(r.height(), lay.get("top"));
            width = convertUnit(r.width(), lay.get("width"));
            height = convertUnit(r.height(), lay.get("height"));
            top = convertUnit(r.height(), lay.get("margins.top"));
            left = convertUnit(r.width(), lay.get("margins.left"));
            right = convertUnit(r.width(), lay.get("margins.right"));
            bottom = convertUnit(r.height(), lay.get("margins.bottom"));

            int left2 = absLeft + left;
            int top2 = absTop + top;
            // Here both margins shrink the size: width 400 with a left margin of 20 and a right
            // margin of 10 gives a rectangle 370 wide, starting at absLeft+20.
            r2.set(left2, top2, width - right - left + left2, height - bottom - top + top2);
        }
    }

    public static void release(int parent) {
        // For an unknown id the list is null, so iterating it throws NullPointerException, which
        // is caught and printed after the map removal has already run.
        try {
            List<IViewCreator> viewList = getViewList(parent);
            _views.remove(parent);
            for (IViewCreator v : viewList) {
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    // 设置字段
    public static boolean setField(int parent, TreeNode field) {
        // Stops at the first creator whose setField returns false; the creators after it are not
        // updated, and the call returns false.
        List<IViewCreator> viewList = getViewList(parent);
        if (viewList == null)
            return false;

        for (IViewCreator v : viewList) {
            if (!v.setField(field))
                return false;
        }
        return true;
    }

    public static  boolean setTrans(int parent, String transId) {
        List<IViewCreator> viewList = getViewList(parent);

        if (viewList == null)
            return false;

        for (IViewCreator v : viewList) {
            v.setTrans(transId);
        }
        return true;
    }

    public static IViewCreator getCreator(int parent, String id) {
        List<IViewCreator> viewList = getViewList(parent);

        if (viewList == null)
            return null;

        // Returns the first creator whose id matches; an empty id matches nothing.
        if (!id.isEmpty()) {
            for (IViewCreator v : viewList) {
                if (v.getId().equals(id))
                    return v;
            }
        }
        return null;
    }

    public static List<IViewCreator> getCreator2(int parent, String id) {
        List<IViewCreator> list = new ArrayList<>();
        List<IViewCreator> viewList = getViewList(parent);
        // Returns null for an unknown parent or an empty id, but an empty list when the parent is
        // known and no id matches.
        if (viewList == null)
            return null;

        if (!id.isEmpty()) {
            for (IViewCreator v : viewList) {
                if (v.getId().equals(id))
                    list.add(v);
            }
        } else {
            return null;
        }
        return list;
    }

    public static boolean saveBindField(int parent) {
        List<IViewCreator> viewList = getViewList(parent);
        if (viewList == null)
            return false;

        for (IViewCreator v : viewList) {
            v.saveField();
        }
        return true;
    }

    public static boolean onResize(int parent) {
        List<IViewCreator> viewList = getViewList(parent);
        if (viewList == null)
            return false;

        for (IViewCreator v : viewList) {
            // An exception from one creator is swallowed so the rest still get onResize; the
            // result is true even if some creators failed. changeLang, sendTrigger and updateField
            // below follow the same pattern.
            try {
                v.onResize();
            } catch (Exception e) {
            }
        }
        return true;
    }

    public static boolean changeLang(int parent, TreeNode para) {
        List<IViewCreator> viewList = getViewList(parent);
        if (viewList == null)
            return false;

        for (IViewCreator v : viewList) {
            try {
                v.changeLang(para);
            } catch (Exception e) {
            }
        }
        return true;
    }

    public static boolean sendTrigger(int parent, TreeNode para) {
        List<IViewCreator> viewList = getViewList(parent);
        if (viewList == null) {
            return false;
        }
        for (IViewCreator v : viewList) {
            try {
                v.onTrigger(para);
            } catch (Exception e) {
            }
        }
        return true;
    }

    public static boolean updateField(int parent, TreeNode field) {
        List<IViewCreator> viewList = getViewList(parent);
        if (viewList == null)
            return false;

        for (IViewCreator v : viewList) {
            try {
                v.updateField(field);
            } catch (Exception e) {
            }
        }
        return true;
    }

    // 模块弹出
    public static boolean viewDidAppear(int parent) {
        List<IViewCreator> viewList = getViewList(parent);
        if (viewList == null)
            return false;

        // Unlike onResize, there is no catch here: an exception stops the remaining creators and
        // reaches the caller, as it does in viewDidDisappear.
        for (IViewCreator v : viewList) {
            v.viewDidAppear();
        }
        return true;
    }

    // 模块消失
    public static boolean viewDidDisappear(int parent) {
        List<IViewCreator> viewList = getViewList(parent);
        if (viewList == null)
            return false;

        for (IViewCreator v : viewList) {
            v.viewDidDisappear();
        }
        return true;
    }

    public static List<IViewCreator> getViewList(int parent) {
        // null means no build is registered under that id; the per-id methods above turn this into
        // false or null.
        List<IViewCreator> viewList = _views.get(parent);
        return viewList;
    }

    public static void setViewList(int parent, List<IViewCreator> viewer) {
        // Replaces any list already stored under parent.
        _views.put(parent, viewer);
    }

    public static List<IViewCreator> geViewListForce(int parent) {
        List<IViewCreator> viewList = _views.get(parent);
        // Creates and registers an empty list when none exists, so callers such as
        // createHorizontal can add creators to it.
        if (viewList == null) {
            viewList = new ArrayList<>();
            _views.put(parent, viewList);
        }
        return viewList;
    }


    public static boolean hasBind(TreeNode node) {
        // A bind exists whenever databind.type is non-empty, even if databind.config is empty, in
        // which case getBind still returns "".
        String type = node.get("databind.type");
        return !type.isEmpty();
    }

    public static String getBind(TreeNode node) {
        String type = node.get("databind.type");
        String value = node.get("databind.config");
        String ret = "";
        // An empty config key returns "" at once, without falling back to databind.default.
        if (value.isEmpty()) {
            return "";
        }

        // type picks the store: config reads the runtime settings, swap the swap store, dev the
        // current device node and editdev the device being edited; any other type reads nothing
        // and falls through to the default.
        if (type.equals("config")) {
            ret = UtilsApp.gsRuntime().get(value);
        }else if (type.equals("swap")){
            ret = UtilsApp.gsSwap().get(value);
        }else if (type.equals("dev")) {
            TreeNode node2 = UtilsField.curdev();
            if (node2 != null) {
                ret = node2.get(value);
            }
        } else if (type.equals("editdev")) {
            if (TreeNode.gsEditDev != null) {
                ret = TreeNode.gsEditDev.get(value);
            }
        }

        // The default is used both when the store has no value for the key and when no device is
        // available.
        if (ret.isEmpty()) {
            ret = node.get("databind.default");
        }
        return ret;
    }

    public static int getBindInt(TreeNode node) {
        String bind = ViewHelper.getBind(node);
        int int2;
        try {
            // Text that is not a plain integer, such as "" or "12.5", yields 0.
            int2 = Integer.parseInt(bind);
        } catch (NumberFormatException e) {
            int2 = 0;
        }
        return int2;
    }

    public static void setBind(TreeNode node, TreeNode js) {
        String value = node.get("databind.config");
        if (js == null)
            return;

        if (value.isEmpty())
            return;

        // The value is read from js under the same databind.config key, so the bound field and js
        // share one key name.
        setBind(node, js.get(value));
    }

    public static void setBind(TreeNode node, String value2) {
        String type = node.get("databind.type");
        String value = node.get("databind.config");
        if (value.isEmpty())
            return;

        if (type.equals("config")) {
            // Every config write runs any side effect for its key below and then always saves the
            // config.
            UtilsApp.checkInit();
            UtilsApp.gsRuntime().set(value, value2);

            if (value.equals("config.btble")) {
                // Only the exact text "0" disconnects Bluetooth; any other value is just stored.
                if (value2.equals("0")) {
                    LogManager.e("action", "disable ble");
                    BluetoothControl.disconnect();
                }
            }else if (value.equals("config.lang")){
                UtilsApp.changLang();
            }else if (value.equals("config.btpke")) {
                // 无需额外处理
            }else if (value.equals("config.btpkerate")){
                // 设置 pke 的频率
                UtilsApp.gsIbeacon().updateRate();
            }else if (value.equals("config.bleshakerate")){
                // 设置震动的频率
                BluetoothControl.updateShake();
            }

            UtilsField.saveConfig();
        } else if (type.equals("dev")) {
            TreeNode node2 = UtilsField.curdev();
            if (node2 != null) {
                node2.set(value, value2);
            }
            // The device list is saved even when there is no current device and nothing was set.
            UtilsField.saveDevs();
        }else if (type.equals("editdev")) {
            // editdev and swap values are changed only in memory; nothing is saved here.
            if (TreeNode.gsEditDev != null) {
                TreeNode.gsEditDev.set(value, value2);
            }
        }else if (type.equals("swap")){
            TreeNode swap = UtilsApp.gsSwap();
            if (swap != null) {
                swap.set(value, value2 );
            }
        }
    }

    /**
     * Stores v as decimal text, so 42 becomes "42"; unlike the String overload, it has no swap
     * branch, runs no per-key side effects and saves nothing.
     */
    public static void setBind(TreeNode node,  long v) {
        String type = node.get("databind.type");
        String value = node.get("databind.config");
        if (value.isEmpty())
            return;

        if (type.equals("config")) {
            UtilsApp.gsRuntime().set(value, "" + v);
        } else if (type.equals("dev")) {
            TreeNode node2 = UtilsField.curdev();
            if (node2 != null) {
                node2.set(value, "" + v);
            }
        }else if (type.equals("editdev")) {
            if (TreeNode.gsEditDev != null) {
                TreeNode.gsEditDev.set(value, "" + v);
            }
        }
    }
    // 纵向布局

    public static int createVertical(int viewId, TreeNode layout, View detailView, Rect rect) {
        return 0;
    }

    public static View getResponder(int viewId) {
        return null;
    }

    public static void setResponder(int viewId, View responder){
    }
}
