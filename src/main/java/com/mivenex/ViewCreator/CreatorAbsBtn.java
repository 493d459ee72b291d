/*
 * Creates a plain Android Button at the position computed by initSize, labelled with the
 * translated label_prefix followed by label, and runs the node's action when clicked. changeLang
 * rebuilds the text from the same keys, and onResize reapplies the geometry. The field methods do
 * no work: setField and updateField return true and verify returns false.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsBtn extends IViewCreator {
    Button _view;

    @Override
    public void onResize() {
        initSize();

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        param.leftMargin = (int)il;
        param.topMargin = (int)it;
        param.width = (int)iw;
        param.height = (int)ih;

        _view.setLayoutParams(param);
    }

    @Override
    public void changeLang(TreeNode langRoot) {
        // Both keys are read again, so a language switch replaces the prefix and the label
        // together.
        _view.setText(Lang.get(_node,"label_prefix") + Lang.get(_node,"label"));
    }

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect prect, float zoomPercent)
    {
        super.create(idx, parent, node, prect, zoomPercent);
        _vidx = idx;
        _view = new Button(parent.getContext());
        _gv = _view;
        _prect = new Rect(prect);
        _node = node;
        _parent = parent;

        initSize();
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        param.leftMargin = (int)il;
        param.topMargin = (int)it;
        param.width = (int)iw;
        param.height = (int)ih;

        if (!node.get("visibile.default").equals("1")) {
            _view.setVisibility(View.GONE); // set visibile change
        }

        _view.setText(Lang.get(node,"label_prefix") + Lang.get(node,"label"));
        // The text size is 35% of the view height after DensityUtil.px2dip; for example, a height
        // that converts to 40 gives a size of 14.
        _view.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), ih) * 0.35));
        _view.setPadding(5,5,5,5);
        styleButton(_view);

        _view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // _vidx is the index saved in create, and _trans is whatever the base class holds
                // at click time.
                CmdHelper.viewAction(_vidx, _node, null, _trans);
            }
        });
        parent.addView(_view, param);

        // Always returns 0, so the button never pushes later views down, whatever hasspace says.
        return 0;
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
