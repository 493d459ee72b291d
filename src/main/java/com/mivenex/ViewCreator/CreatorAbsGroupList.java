/*
 * Builds a container holding a fixed set of child views taken from the node's items entry and
 * arranges the visible ones in a grid of ncel columns. create derives the container's position and
 * size from the node's width, height, hrate and layout.mode values relative to the parent. It
 * builds all children once through createChild and attaches the container, optionally inside a
 * ScrollView. updateField ignores its data and only re-places the children, packing visible ones
 * into consecutive slots so hidden ones leave no gap. onResize re-applies the stored geometry and
 * calls updateField again.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CreatorAbsGroupList extends IViewCreator {
    protected ScrollView _scroll;
    MyRelativeLayout _layout;
    int _idx;
    Rect _rect;

    /**
     * Logical width and height of the container, in the parent's logical units.
     */
    float width;
    float height;

    float innerLeft;
    float innerTop;
    float innerWidth;
    float innerHeight;
    /**
     * Space kept below the container in the two centered layout modes, taken from layout.sub.
     */
    float bottomInset;

    float cellWidth;
    float cellHeight;
    float cellHorizontalSpace;
    float cellVerticalSpace;

    /**
     * Columns per row; at least 1 after create, 0 before it.
     */
    int ncel;
    TreeNode updswap = new TreeNode();
    /**
     * One entry per child view, in template order; all share the parent's view id.
     */
    List<ChildItem> _childitem = new ArrayList<>();

    @Override
    public int create(int idx, MyRelativeLayout layout, TreeNode node, Rect rect, float rate) {

        _rect = new Rect();
        super.create(idx, layout, node, rect, rate);

        _idx = idx;
        _layout = new MyRelativeLayout(layout.getContext());
        _layout._trans = layout.trans();

        _prect = new Rect(rect);
        _node = node;
        _parent = layout;

        initSize();

        // A width or height below 0.001 counts as unset.
        width = _node.getFloat("width");
        height = _node.getFloat("height");
        if(width<0.001)
            width = node.getFloat("right")-node.getFloat("left");

        // Without hrate the height is bottom minus top; with it, the height is width times hrate,
        // so width 200 and hrate 0.5 give 100.
        if (height < 0.001) {
            if (node.get("hrate").isEmpty())
                height = node.getFloat("bottom") - _node.getFloat("top");
            else
                height = width * node.getFloat("hrate");
        }

        // In scroll mode, width and height scale linearly by the parent's pixel-to-logical ratio
        // instead of going through getW and getH.
        if (_node.get("scroll").equals("1")) {
            innerLeft = layout.getX(_node.getFloat("left"), width, height);
            innerWidth = layout._iw / layout._vw * width;
            innerTop = layout.getY(_node.getFloat("top"), innerWidth, width, height);
            innerHeight = layout._ih / layout._vh * height;
        } else {
            innerLeft = layout.getX(_node.getFloat("left"), width, height);
            innerWidth = layout.getW(width, width, height);
            innerTop = layout.getY(_node.getFloat("top"), innerWidth, width, height);
            innerHeight = layout.getH(height, innerWidth, width, height);
        }

        // A given hrate fixes the pixel height at innerWidth times hrate and pushes the top up if
        // the box would pass the parent's bottom; parent height 1000, top 900 and height 200 move
        // the top to 800.
        if(!node.get("hrate").isEmpty()){
            innerHeight = innerWidth * node.getFloat("hrate");
            if(innerTop+innerHeight>layout._ih)
                innerTop = layout._ih - innerHeight;
        }

        // 布局模式：
        if(_node.get("layout.mode").equals("topcenter")) {
            // topcenter: if the height does not fit between innerTop and the bottom inset, it is
            // cut to fit, the width shrinks to keep width/height, and the left moves by half the
            // parent's spare width. Otherwise the box moves down by half the free height; parent
            // 1000, inset 100, top 50 and height 400 give a top of 50+250 = 300.
            bottomInset = layout.getH(_node.getFloat("layout.sub"), innerWidth, width, _node.getFloat("layout.sub"));
            if (innerHeight > layout._ih - bottomInset - innerTop) {
                innerTop = innerTop;
                innerHeight = layout._ih - bottomInset - innerTop;
                innerWidth = innerHeight * width/height;
                innerLeft = innerLeft + (layout._iw - innerWidth)/2;
            } else {
                innerTop = innerTop + (layout._ih - innerHeight - bottomInset) / 2;
            }
        }
        else{
            if(_node.get("layout.mode").equals("bottomcenter")){
                // bottomcenter differs only when the box fits: innerTop is also subtracted before
                // halving, so the same numbers give 50+225 = 275.
                bottomInset = layout.getH(_node.getFloat("layout.sub"), innerWidth, width, _node.getFloat("layout.sub"));
                if (innerHeight > layout._ih - bottomInset - innerTop) {
                    innerTop = innerTop;
                    innerHeight = layout._ih - bottomInset - innerTop;
                    innerWidth = innerHeight * width/height;
                    innerLeft = innerLeft + (layout._iw - innerWidth)/2;
                } else {
                    innerTop = innerTop + (layout._ih - innerHeight - bottomInset-innerTop) / 2;
                }
            }
        }

        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = (int) innerLeft;
        layoutParams.topMargin = (int) innerTop;
        layoutParams.width = (int) innerWidth;
        layoutParams.height = (int) innerHeight;

        _layout._iw = (int)innerWidth;
        _layout._ih = (int)innerHeight;
        // Children are laid out in logic_width and logic_height when positive, else in the
        // container's logical size.
        _layout._vw = _node.getInt("logic_width")>0 ? _node.getInt("logic_width") : width;
        _layout._vh = _node.getInt("logic_height")>0 ? _node.getInt("logic_height") : height;

        _rect.left = 0;
        _rect.top = 0;
        _rect.right = (int) innerWidth;
        _rect.bottom = (int) innerHeight;

        ncel = _node.getInt("cell");
        if(ncel<=0) ncel = 1;

        cellWidth = layout.getX(_node.getInt("iw"));
        cellHeight = layout.getYofX(_node.getInt("ih"));
        // The column gap splits the width left after ncel cells over ncel+1 gaps.
        cellHorizontalSpace = (innerWidth-cellWidth*ncel)/(ncel+1);
        // Without a positive vspace, the row gap equals the column gap, so rows and columns are
        // spaced alike.
        if(_node.getInt("vspace")>0)
            cellVerticalSpace = layout.getYofX(_node.getInt("vspace"));
        else
            cellVerticalSpace = cellHorizontalSpace;

        // Children are sized with the cell metrics computed just above, so this call must come
        // after them; it runs before the container is attached to the parent.
        createChild(node);
        onShowLayout();

        if (_node.get("visibile.default").equals("0")) {
            _layout.setVisibility(View.GONE);
        }

        if (!_node.get("style.background.color").isEmpty()) {
            _layout.setBackgroundColor(DensityUtil.getArgb(_node.get("style.background.color")));
        }
        else if (_node.has("style.layer")){
            _layout.setBackgroundDrawable(DensityUtil.getLayer(_node.node("style.layer")));
        }

        if (_node.has("style.alpha")) {
            _layout.setAlpha(_node.getFloat("style.alpha"));
        }

        if (_node.get("clickable").equals("1")) {
            _layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_node.has("action")) {
                        if(_node.get("saveswap").equals("1")){
                            TreeNode data = UtilsApp.gsSwap().node("cmd");
                            data.copy(updswap);
                        }
                        CmdHelper.viewAction(_idx, _node, null, _trans);
                    }
                }
            });
        }

        // With hasspace 1 the container sits at the given rect's top and its height is returned;
        // other paths return 0.
        if (_node.get("hasspace").equals("1")) {
            layoutParams.topMargin = rect.top;
            layout.addView(_layout, layoutParams);
            return layoutParams.height;
        } else {
            // In scroll mode the ScrollView takes the position and size, and the container sits at
            // 0,0 inside it.
            if (_node.get("scroll").equals("1")) {
                _scroll = new ScrollView(layout.getContext());

                LayoutParams scrollParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                scrollParams.leftMargin = layoutParams.leftMargin;
                scrollParams.topMargin = layoutParams.topMargin;
                scrollParams.width = (int) innerWidth;
                scrollParams.height = (int) innerHeight;

                _scroll.setLayoutParams(scrollParams);

                layoutParams.topMargin = 0;
                layoutParams.leftMargin = 0;
                layout.addView(_scroll, scrollParams);
                _scroll.addView(_layout, layoutParams);
            } else {
                layout.addView(_layout, layoutParams);
            }
        }

        return 0;
    }

    @Override
    public void onResize(){
        // Only the layout params are rebuilt, from innerLeft, innerTop, innerWidth and innerHeight
        // as stored by create; neither those values nor the cell metrics are recomputed here.
        initSize();

        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = (int) innerLeft;
        layoutParams.topMargin = (int) innerTop;
        layoutParams.width = (int) innerWidth;
        layoutParams.height = (int) innerHeight;

        _layout._iw = (int)innerWidth;
        _layout._ih = (int)innerHeight;
        if (_scroll != null) {
            LayoutParams scrollParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            scrollParams.leftMargin = layoutParams.leftMargin;
            scrollParams.topMargin = layoutParams.topMargin;
            scrollParams.width = (int) innerWidth;
            scrollParams.height = (int) innerHeight;

            // The container is detached and re-added so the new params apply inside the
            // ScrollView.
            _scroll.removeAllViews();
            _scroll.setLayoutParams(scrollParams);

            layoutParams.topMargin = 0;
            layoutParams.leftMargin = 0;
            _scroll.addView(_layout, layoutParams);
        }
        else{
            _layout.setLayoutParams(layoutParams);
        }

        // updateField does not read its argument, so this only re-places the children.
        updateField(UtilsApp.gsTxnCache());
    }

    /**
     * Maps showmode to a preset animation; other values set none.
     */
    private void onShowLayout() {
        switch (_node.get("showmode")) {
            case "popup":
                _layout.setAnimation(ConfigActivity.getPopUpAnimation());
                break;
            case "popdown":
                _layout.setAnimation(ConfigActivity.getPopDownAnimation());
                break;
            case "show":
                _layout.setAnimation(ConfigActivity.getShowAnimation());
                break;
            case "hide":
                _layout.setAnimation(ConfigActivity.getHideAnimation());
                break;
            default:
                break;
        }
    }

    /**
     * Reads the template list and rate from the given node, then creates each child at cell size
     * into the container. Each child is registered in the view list under the parent's id, so
     * ViewHelper calls on that id reach the children too.
     */
    protected void createChild(TreeNode dataitem){
        Rect rect = new Rect();
        TreeNode items = dataitem.node("items");
        float rate = dataitem.getFloat("rate");

        List<IViewCreator> list = ViewHelper.getViewList(_idx);
        Set<String> keys = items.enumerator(-14);
        // For example, a list of size 3 gives pos 2: children go in at 2, 3 and so on in template
        // order, and the entry that was last stays last.
        int pos = list.size();
        if(pos>0)   // insert before the last existing view
            pos = pos-1;
        for (String key:keys) {
            TreeNode btn = items.node(key);
            IViewCreator creator = ViewHelper.newViewCreator(btn.get("type"));
            if (creator != null) {
                creator.setId(btn.get("id"));
                rect.set(0, 0, (int) cellWidth, (int) cellHeight);
                list.add(pos, creator);
                _childitem.add(new ChildItem(creator));
                // Trans is set before create so the child is built with the container's path.
                creator.setTrans(_layout.trans());
                creator.create(_idx, _layout, btn, rect, rate);
                pos++;
            }
        }
    }

    @Override
    public boolean setField(TreeNode data) {
        return true;
    }

    @Override
    public boolean updateField(TreeNode data) {
        // ncel is 0 only before create, so nothing is placed then.
        if(ncel==0 || _layout==null) return true;

        // Visible children fill slots 0, 1, 2 and so on in list order; a gone child takes no slot,
        // so later ones move up. Slot index gives column index % ncel and row index / ncel, each
        // preceded by one gap; with ncel 3, cellWidth 100 and gap 10, index 4 lands at left
        // 1*100+2*10 = 120.
        int index = 0;
        for(int i=0; i<_childitem.size(); i++) {
            ChildItem item = _childitem.get(i);

            View view = item._creator.getView();
            if(view.getVisibility()==View.VISIBLE) {
                LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.leftMargin = (int) ((index % ncel) * cellWidth + 0 + ((index % ncel) + 1) * cellHorizontalSpace);
                layoutParams.topMargin = (int) ((index / ncel) * cellHeight + 0 + ((index / ncel) + 1) * cellVerticalSpace);
                layoutParams.width = (int) cellWidth;
                layoutParams.height = (int) cellHeight;
                view.setLayoutParams(layoutParams);

                index++;
            }
            // Stores each child's visibility as of this placement.
            item._hide = view.getVisibility();
        }

        return true;
    }

    @Override
    public void changeLang(TreeNode langData) {

    }

    /**
     * Per-child record: its creator and the visibility stored at its last placement, which starts
     * as GONE.
     */
    class ChildItem{
        public IViewCreator _creator;
        public int _hide;

        public ChildItem(IViewCreator creator){
            _creator = creator;
            _hide = View.GONE;
        }
    }

    @Override
    public String getLabel() {
        return "";
    }

    /**
     * Returns the container, not the ScrollView that may wrap it.
     */
    @Override
    public View getView() {
        return _layout;
    }

    @Override
    public boolean verify() {
        return false;
    }

    public void updateStyle(String sgrid) {

    }
}
