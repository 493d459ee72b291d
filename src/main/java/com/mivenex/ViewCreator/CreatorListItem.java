package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * A row of a list: its label, the value of its "field" (formatted by its "format", or its bound
 * value) at the right, and an optional icon and arrow; a row with an "action" runs it when
 * tapped.
 */
public class CreatorListItem extends IViewCreator {
    RelativeLayout _layout;
    TextView _label;
    TextView _value;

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
        _value = new TextView(ctx);
        _label.setText(Lang.get(node, "label"));
        _value.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        if (ViewHelper.hasBind(node))
            _value.setText(ViewHelper.getBind(node));

        styleLabel(_label);
        styleFieldLabel(_value);
        styleListBackground(_layout, prect);
        styleSeparator(_layout, prect);
        addListIcon(_layout, prect);
        addListArrow(_layout, prect);
        setListLabelLayoutParams(_layout, _label, prect);
        setListTextLayoutParams(_layout, _value, prect, scale);

        if (node.has("action")) {
            _layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CmdHelper.viewAction(idx, _node, null, _trans);
                }
            });
        }
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(prect.width(), prect.height());
        rlp.leftMargin = prect.left;
        rlp.topMargin = prect.top;
        parent.addView(_layout, rlp);
        return prect.height();
    }

    @Override
    public void changeLang(TreeNode node) {
        _label.setText(Lang.get(_node, "label"));
    }

    @Override
    public boolean setField(TreeNode fv) {
        return true;
    }

    @Override
    public boolean updateField(TreeNode fv) {
        if (fv == null || _node.get("field").isEmpty())
            return false;
        _value.setText(FormatterHelper.format(_node, fv));
        return true;
    }

    @Override
    public String getLabel() {
        return _node.get("field");
    }
}
