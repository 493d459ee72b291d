package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * A row of a list with its label and an on/off switch for its "field" ("1" on, "0" off). A
 * switched row stores the value where it is bound and runs its "action", if any.
 */
public class CreatorListSwitch extends IViewCreator {
    RelativeLayout _layout;
    TextView _label;
    Switch _switch;
    boolean _setting;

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
        if (ViewHelper.hasBind(node))
            _switch.setChecked(ViewHelper.getBind(node).equals("1"));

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

        _switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean on) {
                if (_setting)
                    return;
                if (ViewHelper.hasBind(_node))
                    ViewHelper.setBind(_node, on ? "1" : "0");
                if (_node.has("action"))
                    CmdHelper.viewAction(idx, _node, null, _trans);
            }
        });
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
        if (!_node.get("field").isEmpty())
            fv.set(_node.get("field"), _switch.isChecked() ? "1" : "0");
        return true;
    }

    @Override
    public boolean updateField(TreeNode fv) {
        if (fv == null || _node.get("field").isEmpty() || !fv.has(_node.get("field")))
            return false;
        _setting = true;
        _switch.setChecked(fv.get(_node.get("field")).equals("1"));
        _setting = false;
        return true;
    }

    @Override
    public String getLabel() {
        return _node.get("field");
    }
}
