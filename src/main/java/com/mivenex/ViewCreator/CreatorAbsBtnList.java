/*
 * Hosts a ButtonListView, forwarding language and trans changes to it. updateField uses the
 * incoming data to decide both whether the list is shown and which asset forms its background.
 * Visibility is looked up in the node's "visibile" child, keyed by the data value of "field". The
 * background is looked up in the "image" child, keyed by the concatenated values of field, field1,
 * field2 and so on. _simg caches the current background name, so the drawable is loaded again only
 * when that name changes.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.ButtonListView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsBtnList extends IViewCreator {
    ButtonListView _view;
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
    public void setTrans(String trans) {
        _trans = trans;
        if (_view != null)
            _view._trans = trans;
    }

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect prect, float zoomPercent)
    {
        Rect rect = new Rect();
        super.create(idx, parent, node, prect, zoomPercent);
        _view = new ButtonListView(parent);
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

        // The rect is in the list's own coordinates, starting at 0,0 with the laid-out width and
        // height; the margins in param position the list within the parent instead.
        rect.left = 0;
        rect.top = 0;
        rect.right = param.width;
        rect.bottom = param.height;

        _view.initView(_node, rect);
        parent.addView(_view, param);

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
        return true;
    }

    @Override
    public boolean updateField(TreeNode node) {
        TreeNode imgNode = _node.node("visibile");
        String field = _node.get("field");
        boolean visible = false;
        // do/while(false) lets break leave the visibility check early; visible ends true only when
        // the lookup says the list is shown.
        do {
            // field check
            if (field.isEmpty()) break;
            // check visibile
            String val = "";
            val += node.get(field);

            // Example: with field "state" and data state="2", this reads visibile.2; if that is
            // empty it falls back to visibile.default. "1" or "true" in any case shows the list,
            // and anything else hides it.
            String img = imgNode.get(val.isEmpty() ? "default" : val);
            if (img.isEmpty())
                img = imgNode.get("default");
            if (img.equals("1") || img.equalsIgnoreCase("true")) {
                if (_view.getVisibility() != View.VISIBLE) {
                    _view.setVisibility(View.VISIBLE); // set visibile change
                }
            }
            else {
                if (_view.getVisibility() != View.GONE)
                {
                    _view.setVisibility(View.GONE); // set visibile change
                }
                break;
            }

            visible = true;

        } while (false);
        // An empty field or a hidden list skips the background update and keeps the previous
        // image.
        if (!visible) return true;

        // update content
        TreeNode imageNode = _node.node("image");
        field = _node.get("field");
        int idx = 0;
        String val = "";
        String part;
        // Appends the data values for field, field1, field2 and so on, stopping once a value comes
        // back empty. For example, a="x" and b="y" with field2's data empty gives "xy"; the key
        // "field0" is never read.
        do
        {
            part = node.get(field);
            val += part;
            idx++;
            field = _node.get("field"+idx);
        } while(!part.isEmpty());

        String img = imageNode.get(val.isEmpty() ? "default" : val);
        if (img.isEmpty())
            img = imageNode.get("default");
        // A non-empty name that differs from the cached one loads the new drawable. An empty name
        // clears both the background and _simg, so any later name loads again.
        if (!img.isEmpty()) {
            if (!img.equals(_simg)) {
                _simg = img;
                _view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), img));
            }
        }
        else {
            _view.setBackgroundResource(0);
            _simg = null;
        }

        return true;
    }

    @Override
    public boolean verify() {
        return false;
    }
}
