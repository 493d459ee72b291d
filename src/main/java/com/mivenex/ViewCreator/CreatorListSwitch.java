package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * A row of a list with its label and an on/off switch for its "field" ("1" on, "0" off): the
 * switch of CreatorAbsSwitch, laid out as a row instead of at its own position.
 */
public class CreatorListSwitch extends CreatorAbsSwitch {
    RelativeLayout _layout;
    TextView _label;

    @Override
    public int create(final int idx, MyRelativeLayout parent, TreeNode node, Rect prect, float scale) {
        Context ctx = parent.getContext();
        _vidx = idx;
        _trans = parent.trans();
        _prect = new Rect(prect);
        _node = node;
        _parent = parent;
        _layout = new RelativeLayout(ctx);
        _label = new TextView(ctx);
        _switch = new Switch(ctx);
        _label.setText(Lang.get(node, "label"));

        styleLabel(_label);
        styleListBackground(_layout, prect);
        styleSeparator(_layout, prect);
        addListIcon(_layout, prect);
        setListLabelLayoutParams(_layout, _label, prect);
        RelativeLayout.LayoutParams sp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        sp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sp.addRule(RelativeLayout.CENTER_VERTICAL);
        sp.rightMargin = prect.height() / 5;
        _layout.addView(_switch, sp);
        bindSwitch(idx);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(prect.width(), prect.height());
        rlp.leftMargin = prect.left;
        rlp.topMargin = prect.top;
        parent.addView(_layout, rlp);
        return prect.height();
    }

    /** A row keeps the place its form gave it. */
    @Override
    public void onResize() {
    }

    @Override
    public void changeLang(TreeNode node) {
        _label.setText(Lang.get(_node, "label"));
    }
}
