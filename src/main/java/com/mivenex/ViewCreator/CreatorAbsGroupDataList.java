/*
 * Builds a grid container whose cells are made from a template in the node's items entry, one cell
 * per entry of a data subtree, and lays them out in ncel columns. create sizes the container,
 * derives the cell metrics and attaches it to the parent, optionally inside a ScrollView; no cells
 * exist until updateField runs. updateField picks the data by the node's field and rows keys and
 * calls checkChild to grow or hide cells to match the entry count. It then re-places cells whose
 * visibility changed and binds each entry to its cell by order. onResize recomputes the sizes and
 * forces a full re-placement through updateField.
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CreatorAbsGroupDataList extends IViewCreator {
    /**
     * Set only when the node's scroll key is 1; onResize checks it for null to decide whether to
     * re-attach the layout inside it.
     */
    protected ScrollView _scroll;
    MyRelativeLayout _layout;
    /**
     * View id given to create; the click handler reports actions under it, while each cell uses
     * its own id.
     */
    int _idx;
    Rect _rect;

    float cellWidth;
    float cellHeight;
    /**
     * Column gap: the width left after ncel cells, split over ncel+1 gaps, so there is a margin on
     * both outer sides.
     */
    float cellHorizontalSpace;
    float cellVerticalSpace;

    /**
     * Columns per row, forced to at least 1 in create; it is still 0 before create, which makes
     * updateField return early.
     */
    int ncel;
    TreeNode updswap = new TreeNode();
    /**
     * One entry per built cell, in creation order; entry i is bound to the i-th data entry in
     * updateField.
     */
    List<ChildItem> _childitem = new ArrayList<>();
    List<String> _dlst;
    /**
     * Optional sub-key under the field node that holds the rows; when empty, the field node itself
     * holds them.
     */
    String _row;
    String _key;
    String _widget;

    @Override
    public int create(int idx, MyRelativeLayout layout, TreeNode node, Rect rect, float rate) {

        _rect = new Rect();
        super.create(idx, layout, node, rect, rate);

        _idx = idx;
        _layout = new MyRelativeLayout(layout.getContext());

        _row = _node.get("rows");

        _prect = new Rect(rect);
        _node = node;
        _parent = layout;

        // Runs before il, it, iw and ih are read below.
        initSize();

        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = (int) il;
        layoutParams.topMargin = (int) it;
        layoutParams.width = (int) iw;
        layoutParams.height = (int) ih;

        _layout._iw = (int)iw;
        _layout._ih = (int)ih;
        // Logical size of the inner layout: logic_width and logic_height when positive, else w and
        // h.
        _layout._vw = _node.getInt("logic_width")>0 ? _node.getInt("logic_width") : w;
        _layout._vh = _node.getInt("logic_height")>0 ? _node.getInt("logic_height") : h;
        _layout._trans = layout.trans();

        _rect.left = 0;
        _rect.top = 0;
        _rect.right = (int) iw;
        _rect.bottom = (int) ih;

        ncel = _node.getInt("cell");
        if(ncel<=0) ncel = 1;

        cellWidth = layout.getX(_node.getInt("iw"));
        cellHeight = layout.getYofX(_node.getInt("ih"));
        // For example iw 300, cellWidth 120 and ncel 2 give (300-240)/3 = 20 on the left, between
        // and on the right; the value turns negative when the cells together are wider than iw.
        cellHorizontalSpace = (iw-cellWidth*ncel)/(ncel+1);
        // Without a positive vspace, rows touch vertically.
        if(_node.getInt("vspace")>0)
            cellVerticalSpace = layout.getYofX(_node.getInt("vspace"));
        else
            cellVerticalSpace = 0;

        onShowLayout();

        // Only the exact string 0 hides the container at first.
        if (_node.get("visibile.default").equals("0")) {
            _layout.setVisibility(View.GONE);
        }

        // A background color takes precedence; the layer drawable is used only when no color is
        // given.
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
                    // Only a node carrying the key "action" triggers the action, so a node
                    // without it stays inert when clicked.
                    if (_node.has("action")) {
                        // With saveswap set to 1, copy is called on the cmd entry of the swap node
                        // with updswap before the action runs.
                        if(_node.get("saveswap").equals("1")){
                            TreeNode data = UtilsApp.gsSwap().node("cmd");
                            data.copy(updswap);
                        }
                        CmdHelper.viewAction(_idx, _node, null, _trans);
                    }
                }
            });
        }

        _widget = _node.get("widget");
        // With hasspace 1 the container sits at the given rect's top instead of its own top, and
        // its height is returned; every other path returns 0.
        if (_node.get("hasspace").equals("1")) {
            layoutParams.topMargin = rect.top;
            layout.addView(_layout, layoutParams);
            return layoutParams.height;
        } else {
            // In scroll mode the ScrollView takes the position and size, and the inner layout is
            // placed at 0,0 inside it.
            if (_node.get("scroll").equals("1")) {
                _scroll = new ScrollView(layout.getContext());

                LayoutParams scrollParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                scrollParams.leftMargin = layoutParams.leftMargin;
                scrollParams.topMargin = layoutParams.topMargin;
                scrollParams.width = (int) iw;
                scrollParams.height = (int) ih;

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
        // Sizes and layout params are rebuilt, but the existing cells are kept.
        initSize();

        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = (int) il;
        layoutParams.topMargin = (int) it;
        layoutParams.width = (int) iw;
        layoutParams.height = (int) ih;

        _layout._iw = (int)iw;
        _layout._ih = (int)ih;
        if (_scroll != null) {
            LayoutParams scrollParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            scrollParams.leftMargin = layoutParams.leftMargin;
            scrollParams.topMargin = layoutParams.topMargin;
            scrollParams.width = (int) iw;
            scrollParams.height = (int) ih;

            // The layout is detached and re-added so the new params take effect inside the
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

        // Cell metrics use the parent stored by create, since onResize gets no layout argument.
        cellWidth = _parent.getX(_node.getInt("iw"));
        cellHeight = _parent.getYofX(_node.getInt("ih"));
        cellHorizontalSpace = (iw-cellWidth*ncel)/(ncel+1);
        if(_node.getInt("vspace")>0)
            cellVerticalSpace = _parent.getYofX(_node.getInt("vspace"));
        else
            cellVerticalSpace = 0;
        // Marks every cell as changed so the whole grid is placed again.
        for(ChildItem item : _childitem) item._hide = -1;

        // Reruns binding with the cached transaction data; with every _hide reset, the first cell
        // already counts as changed, so all cells are re-placed.
        updateField(UtilsApp.gsTxnCache());
    }

    /**
     * Maps showmode to a preset animation; any other value leaves the layout without one.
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
     * Cells are created but never removed: extra cells are only hidden, so the list size is the
     * largest row count seen so far.
     */
    protected void checkChild(TreeNode data){
        Rect rect = new Rect();

        TreeNode dataitem = _node.node("items");
        float rate = _node.getFloat("rate");

        TreeNode veiwdata = _row.isEmpty() ? data : data.node(_row);
        Set<String> set = veiwdata.enumerator(-1);
        // Builds one cell per missing row; each cell gets a fresh view id with its own view list,
        // and that id is later passed to ViewHelper together with the row's data.
        if(set.size()>_childitem.size()) {
            int k = set.size() - _childitem.size();
            while (k > 0){
                List<IViewCreator> list = new ArrayList<>();
                ChildItem item = new ChildItem();
                item._vid = ViewHelper.getViewId();
                ViewHelper.setViewList(item._vid, list);

                Set<String> keys = dataitem.enumerator(-14);
                for (String key : keys) {
                    TreeNode btn = dataitem.node(key);
                    IViewCreator creator = ViewHelper.newViewCreator(btn.get("type"));
                    if (creator != null) {
                        creator.setId(btn.get("id"));
                        // Every template view is created at cell size at the origin; updateField
                        // then moves it into its grid slot.
                        rect.set(0, 0, (int) cellWidth, (int) cellHeight);
                        list.add(creator);
                        item._creator = creator;
                        // With several template entries, _creator ends up as the last one whose
                        // creator builds.
                        creator.setTrans(_trans);
                        creator.create(item._vid, _layout, btn, rect, rate);
                    }
                }
                // The item is added once per data row, after its whole template is built.
                if (item._creator != null) _childitem.add(item);
                k--;
            }
        }
        // Example: 3 rows and 5 cells leave cells 0 to 2 visible and cells 3 and 4 gone. Only the
        // view of each item's _creator is toggled.
        if(set.size()<=_childitem.size()){
            // Cells past the data count are hidden and cells within it are shown, so a hidden
            // cell is made visible again when the data grows back.
            for(int i=0; i<_childitem.size(); i++) {
                ChildItem item = _childitem.get(i);
                item._creator.getView().setVisibility(i<set.size() ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public boolean setField(TreeNode data){

        return true;
    }

    @Override
    public boolean updateField(TreeNode data) {
        // ncel is 0 only before create has run, and then nothing is laid out.
        if(ncel==0 || _layout==null) return true;

        String sf = _node.get("field");
        TreeNode field = data.node(sf);

        checkChild(field);
        boolean change = false;
        // Count of visible cells placed so far, which is also the grid slot for the next visible
        // cell.
        int index = 0;
        // Cells before the first visibility change keep their positions. From the first cell whose
        // visibility differs from its recorded _hide, every visible cell is re-placed, since
        // showing or hiding one cell shifts all later slots.
        for(int i=0; i<_childitem.size(); i++) {
            ChildItem item = _childitem.get(i);

            View view = item._creator.getView();
            if (change) {
                if(view.getVisibility()==View.VISIBLE){
                    LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // Column is index % ncel and row is index / ncel, each preceded by one gap;
                    // ncel 2, cellWidth 120, gap 20 and index 3 give column 1 at 120+2*20 = 160,
                    // and cellHeight 80 with vspace 10 puts row 1 at 80+2*10 = 100.
                    layoutParams.leftMargin = (int) ((index % ncel) * cellWidth + 0 + ((index % ncel) + 1) * cellHorizontalSpace);
                    layoutParams.topMargin = (int) ((index / ncel) * cellHeight + 0 + ((index / ncel) + 1) * cellVerticalSpace);
                    layoutParams.width = (int) cellWidth;
                    layoutParams.height = (int) cellHeight;
                    view.setLayoutParams(layoutParams);

                    index++;
                }
                // Recording the visibility makes later calls skip this cell until it changes
                // again.
                item._hide = view.getVisibility();
            }
            else if(item._hide!=view.getVisibility()) {
                change = true;

                if(view.getVisibility()==View.VISIBLE){
                    LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.leftMargin = (int) ((index % ncel) * cellWidth + 0 + ((index % ncel) + 1) * cellHorizontalSpace);
                    layoutParams.topMargin = (int) ((index / ncel) * cellHeight + 0 + ((index / ncel) + 1) * cellVerticalSpace);
                    layoutParams.width = (int) cellWidth;
                    layoutParams.height = (int) cellHeight;
                    view.setLayoutParams(layoutParams);

                    index++;
                }
                item._hide = view.getVisibility();
            }
            else if(view.getVisibility()==View.VISIBLE){
                index++;
            }
        }

        TreeNode viewData = field;
        // The trans path becomes the field key, plus the rows key when present; each cell gets
        // that path plus its own entry key.
        if (_row.isEmpty())
            _trans = sf;
        else {
            viewData = viewData.node(_row);
            _trans = sf + "." + _row;
        }

        Set<String> set = viewData.enumerator(-1);
        Iterator<String> it = set.iterator();
        // Entries and cells are paired by iteration order, and the loop stops at whichever runs
        // out first.
        for(int i=0; it.hasNext() && i<_childitem.size(); i++) {
            String key = it.next();

            TreeNode item = viewData.node(key);
            String ctrans = _trans + "." + key;

            ViewHelper.setTrans(_childitem.get(i)._vid, ctrans);
            ViewHelper.updateField(_childitem.get(i)._vid, item);
        }

        return true;
    }

    /**
     * Per-cell state: the last template creator built for it, its view id, and the visibility
     * recorded at its last placement, or -1 after a resize so that it never matches.
     */
    class ChildItem{
        public IViewCreator _creator;
        public int _vid;

        /**
         * Starts as GONE, so a new visible cell counts as changed on its first placement.
         */
        public int _hide = View.GONE;
    }

    @Override
    public String getLabel() {
        return "";
    }

    /**
     * Returns the inner layout, not the ScrollView that may wrap it.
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
