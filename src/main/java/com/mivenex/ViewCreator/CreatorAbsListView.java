/*
 * Places a plain ListView in the parent at the rectangle computed by initSize, with 5 px padding,
 * and hides it unless "visibile.default" is "1". onResize recomputes that rectangle and applies it
 * again. No items are supplied: setField and updateField return true and do nothing, and verify
 * returns false.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsListView extends IViewCreator {
    int _idx;
    ListView _view;

    public String getLabel() {
        return null;
    }

    /**
     * Must run only after create, because it uses _view.
     */
    @Override
    public void onResize() {
        initSize();
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        param.leftMargin = (int) il;
        param.topMargin = (int) it;
        param.width = (int) iw;
        param.height = (int) ih;
        _view.setLayoutParams(param);
    }

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode vnode, Rect rect, float trans) {
        super.create(vidx, parent, vnode, rect, trans);
        _idx = vidx;
        _view = new ListView(parent.getContext());
        // The list is also stored in _gv as well as in _view.
        _gv = _view;
        _prect = new Rect(rect);
        _node = vnode;
        _parent = parent;


        // initSize fills il, it, iw and ih from the rectangle and node, so _prect and _node must
        // be assigned before it runs.
        initSize();
        initSize();
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        param.leftMargin = (int) il;
        param.topMargin = (int) it;
        param.width = (int) iw;
        param.height = (int) ih;
        if (!vnode.get("visibile.default").equals("1"))
            _view.setVisibility(View.GONE);

        // The padding is in raw pixels, not dip.
        _view.setPadding(5, 5, 5, 5);
        parent.addView(_view, param);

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

    public boolean updateField(TreeNode node) {
        return true;
    }
}
