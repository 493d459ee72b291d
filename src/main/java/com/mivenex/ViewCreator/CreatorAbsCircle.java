/*
 * Wraps a CircleView. create positions it, hands it the node and a rect in its own coordinates,
 * and reports the parent rect's height as the space consumed. onResize reapplies the geometry from
 * initSize. The field methods carry no data: setField and updateField return true, verify returns
 * false and getLabel returns null.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.CircleView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorAbsCircle extends IViewCreator {
    String _hidden_field;

    CircleView _circle;

    public static String[] TextItems =
            {
                    "公鸡", "狐狸", "螃蟹", "考拉", "小马", "老虎", "小猪", "河马"
            };
    public static int[] ImgaeItems =
            {
                    R.drawable.ios_thumb,
                    R.drawable.ios_thumb_disable,
                    R.drawable.ios_thumb_selector,
                    R.drawable.ios_thumb,
                    R.drawable.ios_thumb,
                    R.drawable.ios_thumb,
                    R.drawable.ios_thumb,
                    R.drawable.ios_thumb,
            };

    @Override
    public void onResize() {
        initSize();

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        param.leftMargin = (int)il;
        param.topMargin = (int)it;
        param.width = (int)iw;
        param.height = (int)ih;

        _circle.setLayoutParams(param);
    }

    @Override
    public void changeLang(TreeNode langRoot) {

    }

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect prect, float zoomPercent)
    {
        Rect rect = new Rect();
        super.create(idx, parent, node, prect, zoomPercent);
        _circle = new CircleView(parent.getContext());
        _vidx = idx;
        // _trans is copied from the parent at creation, so the circle uses the parent's value as
        // it was at that moment.
        _trans = parent.trans();
        _prect = new Rect(prect);
        _node = node;
        _parent = parent;

        initSize();
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        param.leftMargin = (int)il;
        param.topMargin = (int)it;
        param.width = (int)iw;
        param.height = (int)ih;

        // The rect passed to init starts at 0,0 and has the laid-out width and height, rather than
        // the parent-relative margins.
        rect.left = 0;
        rect.top = 0;
        rect.right = param.width;
        rect.bottom = param.height;

        _circle.init(node, rect);
        parent.addView(_circle, param);

        // Returns the full parent rect height, whatever hasspace says and whatever the circle's
        // own height ih is.
        return prect.height();
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean setField(TreeNode node) {
        return true;
    }

    @Override
    public boolean updateField(TreeNode node) {
        return true;
    }

    @Override
    public boolean verify() {
        return false;
    }
}
