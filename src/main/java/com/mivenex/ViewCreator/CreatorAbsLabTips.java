/*
 * Builds a text label, with an optional icon to its left, from a node's style settings, showing
 * either a field-named value or a localized label. updateField first applies the visibility rules
 * under the node's visibile key. When the label stays shown, it replaces the text with information
 * from the current device: in lab mode a fixed notification phrase picked by notification code,
 * otherwise the later of the trip start and notification times as a formatted timestamp. Clicking
 * the label runs the map history action, and onResize and changeLang reapply the layout and the
 * initial text.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsLabTips extends IViewCreator {
    TextView _label;
    ImageView _img;
    String _hidden_field;

    @Override
    public int create(int vidx, MyRelativeLayout _parent, TreeNode _node, Rect _prect, float _trans) {
        super.create(vidx, _parent, _node, _prect, _trans);

        _label = new TextView(_parent.getContext());
        _vidx = vidx;
        this._trans = _parent.trans();
        this._prect = new Rect(_prect);
        this._node = _node;
        this._parent = _parent;

        initSize();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT
        );
        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width = (int) iw;
        params.height = (int)ih;

        _label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
        // This size is replaced by the style block below.
        _label.setTextSize(DensityUtil.px2dip(_parent.getContext(), ih));

        // When the localized field entry is set, the text is the node's own value under the key
        // named by field, falling back to the localized label when that value is empty.
        if(!Lang.get(_node, "field").isEmpty()){
            String ts = _node.get(_node.get("field"));
            if(!ts.isEmpty())
                _label.setText(ts);
            else
                _label.setText(Lang.get(_node, "label"));
        } else
            _label.setText(Lang.get(_node, "label"));

        if (!_node.get("style.label.size").isEmpty()) {
            // A size under 1 is a fraction of the label height and goes through the unit-less
            // setTextSize, which Android treats as sp; a height worth 40 dp with size 0.5 gives
            // 20. A size of 1 or more is taken as dip, and no size gives 85% of the height.
            if (_node.getDouble("style.label.size") < 1) {
                _label.setTextSize((float) (DensityUtil.px2dip(_parent.getContext(), ih) * _node.getDouble("style.label.size")));
            }
            else {
                _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) _node.getDouble("style.label.size"));
            }
        } else {
            _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_parent.getContext(), ih)*0.85f);
        }

        // Without a color, or without a style.label node, the text is black.
        if(_node.has("style.label")) {
            String c = _node.get("style.label.color");
            if (!c.isEmpty())
                _label.setTextColor(DensityUtil.getRgb(c));
            else
                _label.setTextColor(_parent.getContext().getResources().getColor(android.R.color.black));
        }else
            _label.setTextColor(_parent.getContext().getResources().getColor(android.R.color.black));

        String font = _node.get("style.label.font");
        if(!font.isEmpty()){
            Typeface ff = FontUtil.getFont(_parent.getContext(), font);
            if(ff != null)
                _label.setTypeface(ff);
        }

        if(_node.get("style.label.bold").equals("1"))
            _label.getPaint().setFakeBoldText(true);

        // A background image takes precedence over a layer.
        String bg = _node.get("style.label.background");
        if(!bg.isEmpty()){
            _label.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_label.getContext(),bg));
        }else if(_node.has("style.label.layer"))
            _label.setBackgroundDrawable(DensityUtil.getLayer(_node.node("style.label.layer")));

        // The label starts hidden unless visibile.default is "1".
        if(!_node.get("visibile.default").equals("1"))
            _label.setVisibility(View.GONE);

        // Must be set before the updateField call below, which reads it; without visibile.field
        // the label's own field drives visibility.
        _hidden_field = _node.get("visibile.field");
        if(_hidden_field.isEmpty())
            _hidden_field = _node.get("field");

        if(ViewHelper.hasBind(_node)){
            // A bound value is wrapped in a one-entry field set under the field name, so
            // updateField applies the initial visibility and text.
            TreeNode fields = new TreeNode();
            fields.set(_node.get("field"), ViewHelper.getBind(_node));
            updateField(fields);
        }

        String s = _node.get("icon");
        if(!s.isEmpty()){
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // For a rect height h the icon is a 0.6h square placed 0.1h from the left edge, and
            // the label moves 0.7h right; h = 100 puts the icon from 10 to 70 and the label from
            // 70.
            params1.topMargin = (int) (params.topMargin + _prect.height()*0.0f);
            params1.width = (int) (_prect.height()*0.6);
            params1.height = (int) (_prect.height()*0.6f);
            params1.leftMargin = (int) (params.leftMargin + _prect.height()*0.1);

            // shift the label to the right of the icon
            params.leftMargin = (int) (params.leftMargin + _prect.height()*0.7);

            _img = new ImageView(_parent.getContext());
            _img.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, s));
            _parent.addView(_img, params1);
        }

        _label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TreeNode dev = UtilsField.curdev();
                String code = dev.get("noti_code");

                // Runs the history action with -1 and this view's _trans value.
                CmdHelper.ctrlAction("actions.map.showHistory", -1, CreatorAbsLabTips.this._trans);
            }
        });

        _parent.addView(_label, params);

        // Returns the label height in pixels when the node has hasspace, else 0.
        if(_node.has("hasspace"))
            return(int)(params.height + 0);
        else
            return 0;
    }

    @Override
    public boolean updateField(TreeNode fields){
        TreeNode visibleNode = _node.node("visibile");
        String f = _node.get("field");

        // A null field set changes nothing and still reports success.
        if(fields == null)
            return true;

        if(!_hidden_field.isEmpty()){
            // The field's value is looked up as a key of the visibile node, so a value of 2 reads
            // visibile.2 and an unknown value falls back to visibile.default; an empty value reads
            // visibile.empty when that is set, otherwise visibile.default.
            String _field_f = fields.get(_hidden_field);
            if(_field_f.isEmpty())
                _field_f = visibleNode.get("empty").isEmpty() ? "default" : "empty";
            String fdf = visibleNode.get(_field_f);
            if(fdf.isEmpty())
                fdf = visibleNode.get("default");

            // Only "1" or the exact lower-case "true" shows the label; a hidden label returns
            // before its text is touched.
            if(fdf.equals("1") || fdf.equals("true")) {
                if(_label.getVisibility() == View.GONE)
                    _label.setVisibility(View.VISIBLE);
            }
            else{
                if(_label.getVisibility() == View.VISIBLE)
                    _label.setVisibility(View.GONE);
                return true;
            }
        }

        String text = "";
        if(_label != null){
            TreeNode dev = UtilsField.curdev();
            String mode = _node.get("mode");
            // Without a positive trip start time the text stays empty and the label is cleared.
            if(dev.getLong("lloc.trip.bgsdt")>0){
                String code = dev.get("noti_code");

                if(mode.equals("lab")) {
                    // In lab mode a notification newer than the trip start picks a fixed phrase by
                    // code, and any other code gets the same phrase as an older notification.
                    if ((dev.getLong("lloc.trip.bgsdt") < dev.getLong("noti_sdt"))) {
                        if(code.equals("303110"))
                            text = "车辆已关锁";
                        else if(code.equals("303115"))
                            text = "车辆已开锁";
                        else if(code.equals("303120"))
                            text = "车辆已启动";
                        else if(code.equals("303125"))
                            text = "车辆已熄火";
                        else if(code.equals("303130"))
                            text = "车辆已开尾箱";
                        else
                            text = "行驶里程提醒";
                        dev.get("noti_clr", "1");
                    }else
                        text = "行驶里程提醒";
                }else if(code.isEmpty() || dev.getLong("lloc.trip.bgsdt") > dev.getLong("noti_sdt"))
                    text = DateTime.format(dev.getLong("lloc.trip.bgsdt"),"Y-m-d h:i:s",0);
                else
                    text = DateTime.format(dev.getLong("noti_sdt"),"Y-m-d h:i:s",0);
            }

            _label.setText(text);
        }
        return true;
    }

    @Override
    public boolean setField(TreeNode fields) {
        return true;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public void onResize() {
        initSize();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width = (int) iw;
        params.height = (int)ih;
        // keep the label to the right of the icon
        if(_img != null)
            params.leftMargin = (int) (params.leftMargin + _prect.height()*0.7);
        _label.setLayoutParams(params);
    }

    @Override
    public void changeLang(TreeNode fields) {
        // Repeats the text choice from create, so a language switch restores the label or field
        // text until the next updateField replaces it.
        if(!Lang.get(_node, "field").isEmpty()){
            String ts = _node.get(_node.get("field"));
            if(!ts.isEmpty())
                _label.setText(ts);
            else
                _label.setText(Lang.get(_node, "label"));
        } else
            _label.setText(Lang.get(_node, "label"));
    }
}
