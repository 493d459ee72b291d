/*
 * Places a ButtonSelectView and connects its selection to the data model. setField writes the
 * view's value under the node's "field" key and adds alert_msg when the view has a message.
 * saveField sends the value to the node's binding through ViewHelper when the node has one.
 * updateField does nothing, so the selection is only read out and never refreshed from incoming
 * data.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.ButtonSelectView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsBtnSelect extends IViewCreator {
    ButtonSelectView _view;
    String _simg;
    int _input;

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
    public void changeLang(TreeNode node) {
        if (_view != null)
            _view.changeLang(node);
    }

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect prect, float zoomPercent)
    {
        // The local rect starts at 0,0 and has the laid-out size; the parent offsets travel only
        // in param.
        Rect rect = new Rect();
        super.create(idx, parent, node, prect, zoomPercent);
        _view = new ButtonSelectView(parent.getContext());
        _prect = new Rect(prect);
        _node = node;
        _parent = parent;

        initSize();
        RelativeLayout.LayoutParams
                param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        param.leftMargin = (int)il;
        param.topMargin = (int)it;
        param.width = (int)iw;
        param.height = (int)ih;

        rect.left = 0;
        rect.top = 0;
        rect.right = param.width;
        rect.bottom = param.height;

        _view.initView(_node, rect);
        parent.addView(_view, param);

        // Consumes the view height when hasspace is "1", otherwise no space.
        if (node.get("hasspace").equals("1"))
            return (int) ih;
        else
            return 0;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean setField(TreeNode node) {
        node.set(_node.get("field"), _view.getValue());
        // alert_msg is written only when the message is non-empty, so an older alert_msg already
        // in the node is otherwise left as it is.
        if (_view.getMsg().length() > 0) {
            node.set("alert_msg", _view.getMsg());
        }
        return true;
    }

    @Override
    public void saveField() {
        // Without a binding on the node, saving does nothing.
        if (ViewHelper.hasBind(_node)) {
            ViewHelper.setBind(_node, _view.getValue());
        }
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
