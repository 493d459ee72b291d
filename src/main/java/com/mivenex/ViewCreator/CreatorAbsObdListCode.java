package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * A list of the car's OBD fault codes at its own position: a line for each entry of the node its
 * "field" names (for example "obd.fault"), the entry's "code" and its text from the language's
 * dictionary "dict" (or the entry's own "desc"); its "empty" text when there are none.
 */
public class CreatorAbsObdListCode extends IViewCreator {
    ScrollView _scroll;
    LinearLayout _list;

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float scale) {
        super.create(idx, parent, node, rect, scale);
        _vidx = idx;
        _prect = new Rect(rect);
        _node = node;
        _scroll = new ScrollView(parent.getContext());
        _list = new LinearLayout(parent.getContext());
        _list.setOrientation(LinearLayout.VERTICAL);
        _scroll.addView(_list);
        _gv = _scroll;
        initSize();
        parent.addView(_scroll, absParams());
        return 0;
    }

    @Override
    public void onResize() {
        initSize();
        _scroll.setLayoutParams(absParams());
    }

    @Override
    public boolean updateField(TreeNode data) {
        if (data == null)
            return true;
        TreeNode codes = data.node(_node.get("field"));
        _list.removeAllViews();
        for (String key : codes.enumerator(-14)) {
            TreeNode c = codes.node(key);
            String text = _node.get("dict").isEmpty() ? c.get("desc")
                    : Lang.getDict(_node.get("dict"), c.get("code"));
            line(c.get("code") + "  " + text);
        }
        if (_list.getChildCount() == 0)
            line(Lang.get(_node, "empty"));
        return true;
    }

    private void line(String text) {
        TextView t = new TextView(_parent.getContext());
        t.setText(text);
        styleLabel(t);
        _list.addView(t);
    }
}
