package com.mivenex.View;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of a table form: a row for each child of the section's "rows", its "label" on the
 * left and the current device's value of its "field" on the right, "height" dp high (45 when
 * not given); a row with an "action" runs it when tapped.
 */
public class TableListView extends LinearLayout {
    public int _width;
    private final List<TreeNode> _rows = new ArrayList<>();
    private final List<TextView> _values = new ArrayList<>();
    private int _height;

    public TableListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void listInit(TreeNode section) {
        removeAllViews();
        _rows.clear();
        _values.clear();
        _height = 0;
        TreeNode rows = section.node("rows");
        for (String key : rows.enumerator(-14)) {
            final TreeNode row = rows.node(key);
            float dp = row.getFloat("height");
            int h = DensityUtil.dip2px(getContext(), dp > 0 ? dp : 45);
            LinearLayout line = new LinearLayout(getContext());
            line.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(getContext());
            label.setText(Lang.get(row, "label"));
            TextView value = new TextView(getContext());
            value.setGravity(Gravity.RIGHT);
            line.addView(label, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            line.addView(value, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            if (row.has("action")) {
                line.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CmdHelper.viewAction(-1, row, null, "");
                    }
                });
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, h));
            _rows.add(row);
            _values.add(value);
            _height += h;
        }
    }

    /** The height of all rows, in pixels. */
    public float listHeight() {
        return _height;
    }

    /** Shows the current device's values. */
    public void viewDidAppear() {
        TreeNode dev = UtilsField.curdev();
        for (int i = 0; i < _rows.size(); i++)
            _values.get(i).setText(dev == null ? "" : dev.get(_rows.get(i).get("field")));
    }
}
