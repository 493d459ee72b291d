/*
 * Shows a single TextView whose text is a localized prefix, the formatted field value and a
 * localized suffix; values in the data node drive its visibility and style. create applies color,
 * font and text size from style.label and sets the starting visibility. If the node has a bound
 * value, create runs updateField once before adding the view. updateField works out visibility and
 * rewrites the text. When the stylefield key yields a value, updateStyle swaps in the matching
 * style subtree. updateField reapplies the stored params, so after onResize replaces them, later
 * updates use the new size.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsMulLabel extends IViewCreator {
    TextView _label;
    /**
     * Layout params that updateField reapplies; create and onResize each replace them.
     */
    RelativeLayout.LayoutParams params;
    String _hidden_field;

    @Override
    public int create(int vidx, MyRelativeLayout aview, TreeNode node,
                      Rect rect, float _scale) {
        super.create(vidx, aview, node, rect, _scale);
        _label = new TextView(aview.getContext());
        _vidx = vidx;
        _trans = aview.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = aview;
        initSize();
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) il;
        // Outside the match case, the label extends 10 px above and below the rect: top at it - 10
        // and height ih + 20.
        params.topMargin = (int) (it - 10);
        params.width = (int) iw;

        // With height match, params.height stays MATCH_PARENT, and that is also the value create
        // returns when hasspace is present.
        if (_node.get("height").equals("match")) {
            params.bottomMargin = 0;
        } else
            params.height = (int) ih + 20;

        _label.setTextColor(aview.getContext().getResources()
                .getColor(android.R.color.black));
        _label.setText(Lang.get(node, "label"));
        _label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));

        if (_node.has("style.label")) {
            String bg = _node.get("style.label.color");
            if (!bg.isEmpty()) {
                _label.setTextColor(DensityUtil.getRgb(bg));
            }
        }
        String font = _node.get("style.label.font");
        if (!font.isEmpty()) {
            Typeface ft = FontUtil.getFont(aview.getContext(), font);
            if (ft != null)
                _label.setTypeface(ft);
        }
        if (!_node.get("style.label.size").isEmpty()) {
            // sizes below 1 are a fraction of the parent height
            if (_node.getDouble("style.label.size") < 1)
                _label.setTextSize((float) (DensityUtil.px2dip(aview.getContext(), rect.height()) * _node.getDouble("style.label.size")));
            else
                _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) _node.getDouble("style.label.size"));
        } else {
            _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }
        if (!node.get("visibile.default").equals("1"))
            _label.setVisibility(View.GONE);
        // Must be set before the bind call below, because updateField reads it.
        _hidden_field = node.get("visibile.field");
        if (_hidden_field.isEmpty())
            _hidden_field = node.get("field");

        // The bound value is written into a fresh node under field, so the label shows it before
        // the view is attached. params is already assigned here, and updateField reapplies it.
        if (ViewHelper.hasBind(node)) {
            TreeNode knv = new TreeNode();
            knv.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(knv);
        }
        aview.addView(_label, params);
        // Any hasspace entry counts here, not only "1".
        if (_node.has("hasspace")) {
            return params.height;
        }
        return 0;
    }

    @Override
    public void changeLang(TreeNode langnode) {
        // Resets the text to the label key, which replaces any field text until the next
        // updateField.
        _label.setText(Lang.get(_node, "label"));
    }

    @Override
    public void onResize() {
        initSize();

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) il;
        params.topMargin = (int) it;
        params.width = (int) iw;
        params.height = (int) ih;
        // On resize the 10/20 padding from create is not applied; the stored params are replaced.
        _label.setLayoutParams(params);
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public boolean updateField(TreeNode _knv) {
        String visible;
        TreeNode visibleNode = _node.node("visibile");
        String field = _node.get("field");

        // Unlike the bar chart, hiding does not return early: the text is still rebuilt while the
        // label is hidden.
        if (!_hidden_field.isEmpty()) {
            String status = _knv.get(_hidden_field);
            if (status.isEmpty()) {
                if (!visibleNode.get("empty").isEmpty())
                    status = "empty";
                else
                    status = "default";
            }
            visible = visibleNode.get(status);
            if (visible.isEmpty())
                visible = visibleNode.get("default");
            if (visible.equals("1") || visible.equals("true")) {
                if (_label.getVisibility() == View.GONE) {
                    _label.setVisibility(View.VISIBLE);
                }
            } else {
                if (_label.getVisibility() == View.VISIBLE) {
                    _label.setVisibility(View.GONE);
                }
            }
        }

        if (field.isEmpty())
            return true;

        if (_label != null) {
            if (ViewHelper.hasBind(_node)) {
                String v = ViewHelper.getBind(_node);
                // The bound value overwrites the field in the caller's node before formatting.
                _knv.set(_node.get("field"), v);
                String s = Lang.get(_node, "field_prefix")
                        + FormatterHelper.format(_node,
                        _knv);
                s += Lang.get(_node,
                        "field_subfix");
                _label.setText(s,
                        TextView.BufferType.NORMAL);
                // Reapplies the stored params, which follow the latest size from onResize.
                _label.setLayoutParams(params);
            } else {
                // The prefix and suffix are localized through Lang, and FormatterHelper formats
                // the value from this node's settings.
                String s = Lang.get(_node, "field_prefix")
                        + FormatterHelper.format(_node,
                        _knv);
                s += Lang.get(_node, "field_subfix");
                _label.setText(s,
                        TextView.BufferType.NORMAL);
                _label.setLayoutParams(params);
            }
            String status = _node.get("stylefield");
            String style = _knv.get(_node.get("stylefield"));
            // Style changes only when stylefield names a key and the data holds a non-empty value
            // for it.
            if (!_node.get("stylefield").isEmpty() && !_knv.get(_node.get("stylefield")).isEmpty()) {
                updateStyle(_knv.get(_node.get("stylefield")));
            }
        }
        return true;
    }

    public void updateStyle(String stylefield) {
        // The value is appended to "style" directly, so value 2 selects the style2 subtree; a
        // value with no such subtree changes nothing.
        if (_node.has("style" + stylefield)) {
            TreeNode style1 = _node.node("style" + stylefield);
            // Color falls back to black when the subtree gives no label color.
            if (style1.has("label")) {
                String bg = style1.get("label.color");
                if (!bg.isEmpty()) {
                    _label.setTextColor(DensityUtil.getRgb(bg));
                } else {
                    _label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
                }
            } else {
                _label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
            }
            String font = style1.get("label.font");
            // Font and background change only when given; otherwise the previous ones stay.
            if (!font.isEmpty()) {
                Typeface ft = FontUtil.getFont(_label.getContext(), font);
                if (ft != null)
                    _label.setTypeface(ft);
            }
            String bbg = style1.get("label.background");
            // An asset image takes precedence over a layer description.
            if (!bbg.isEmpty()) {
                _label.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_label.getContext(), bbg));
            } else if (style1.has("label.layer")) {
                _label.setBackgroundDrawable(DensityUtil.getLayer(style1.node("label.layer")));
            }
        }
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean setField(TreeNode knv) {
        return true;
    }

}
