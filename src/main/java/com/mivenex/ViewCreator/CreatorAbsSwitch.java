package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * An on/off switch placed at its own position, showing "1" or "0" of its "field" (or of its
 * bound value) with its label as text. Switching it stores the value where it is bound and runs
 * its "action", if any.
 */
public class CreatorAbsSwitch extends IViewCreator {
    Switch _switch;
    boolean _setting;

    @Override
    public int create(final int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float scale) {
        super.create(idx, parent, node, rect, scale);
        _vidx = idx;
        _trans = parent.trans();
        _prect = new Rect(rect);
        _node = node;
        _switch = new Switch(parent.getContext());
        _switch.setText(Lang.get(node, "label"));
        styleLabel(_switch);
        bindSwitch(idx);
        if (node.get("visibile.default").equals("0"))
            _switch.setVisibility(View.GONE);
        _gv = _switch;
        initSize();
        parent.addView(_switch, absParams());
        return 0;
    }

    /**
     * Shows the bound value; switching stores the new one where it is bound and runs the
     * "action", if any.
     */
    void bindSwitch(final int idx) {
        if (ViewHelper.hasBind(_node))
            _switch.setChecked(ViewHelper.getBind(_node).equals("1"));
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
    }

    @Override
    public void onResize() {
        initSize();
        _switch.setLayoutParams(absParams());
    }

    @Override
    public void changeLang(TreeNode node) {
        _switch.setText(Lang.get(_node, "label"));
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
