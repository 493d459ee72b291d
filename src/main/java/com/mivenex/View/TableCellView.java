package com.mivenex.View;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

/**
 * A table of list data (for example the rows of a server reply): a header with the "label" of
 * each child of the section's "columns", then a line per entry with each column's "field".
 */
public class TableCellView extends LinearLayout {
    private TreeNode _columns = new TreeNode();

    public TableCellView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void listInit(TreeNode section, int width, int height) {
        _columns = section.node("columns");
        updateData(new TreeNode());
    }

    public void updateData(TreeNode rows) {
        removeAllViews();
        LinearLayout head = line();
        for (String c : _columns.enumerator(-14)) {
            TextView t = cell(head, _columns.node(c));
            t.setText(Lang.get(_columns.node(c), "label"));
            t.setTypeface(Typeface.DEFAULT_BOLD);
        }
        for (String r : rows.enumerator(-14)) {
            LinearLayout line = line();
            for (String c : _columns.enumerator(-14))
                cell(line, _columns.node(c)).setText(rows.node(r).get(_columns.node(c).get("field")));
        }
    }

    private LinearLayout line() {
        LinearLayout l = new LinearLayout(getContext());
        addView(l, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return l;
    }

    private TextView cell(LinearLayout line, TreeNode column) {
        TextView t = new TextView(getContext());
        float w = column.getFloat("width");
        line.addView(t, new LayoutParams(0, LayoutParams.WRAP_CONTENT, w > 0 ? w : 1));
        return t;
    }
}
