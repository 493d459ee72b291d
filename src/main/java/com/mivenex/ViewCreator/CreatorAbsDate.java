/*
 * Shows a date as text in a TextView and lets the user pick a new one in a TimePickerView, with
 * the dateAndTime Calendar holding the current value. create starts from the current time shifted
 * by the node's offset, then loads any bound value through updateField. A selection in the picker
 * and updateValue both change the calendar and the display text _val. setField and saveField read
 * the calendar back, as text in fldfmt or as epoch seconds. updateValue and fmtVal depend on
 * _pvTime and _fmt being set in create, so create must run before them.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.Calendar;
import java.util.Date;

    public class CreatorAbsDate extends IViewCreator {

        String _val = "";
        /**
         * The display format used by fmtVal; create replaces it with the node's fmt when that is
         * non-empty.
         */
        String _fmt = "Y-m-d";
        /**
         * Kept in step with dateAndTime: create copies the calendar into it, and updateValue
         * copies it back into the calendar.
         */
        Date _date;
        Calendar dateAndTime = Calendar.getInstance();

        TextView _picker;
        TimePickerView _pvTime;

        @Override
        public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect prect, float zoomPercent) {
            _picker = new TextView(parent.getContext());
            _vidx = idx;
            _gv = _picker;
            _prect = new Rect(prect);
            _node = node;
            _parent = parent;

            initSize();
            styleLabel(_picker);

            if (!_node.get("fmt").isEmpty()) {
                _fmt = _node.get("fmt");
            }

            _date = dateAndTime.getTime();
            RelativeLayout.LayoutParams
                    param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            param.leftMargin = (int)il;
            param.topMargin = (int)it;
            param.width = (int)iw;
            param.height = (int)ih;

            TimePickerView.Builder builder = new TimePickerView.Builder(parent.getContext(), new TimePickerView.OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {//选中事件回调
                    _date = date;
                    dateAndTime.setTime(_date);
                    _val = fmtVal();
                    _picker.setText(_val);
                }

                @Override
                public void onCancel() {
                }
            });
            // In "datetime" mode all six picker columns are enabled; otherwise only the first
            // three are.
            if (_node.get("mode").equals("datetime")) {
                boolean[] types = {true, true, true, true, true, true};
                builder.setType(types);
            }
            else {
                boolean[] types = {true, true, true, false, false, false};
                builder.setType(types);
            }

            _pvTime = builder.build();

            // The offset is a unit letter followed by a number added to the start time. For
            // example, "d-1" subtracts 86,400,000 ms and "h2" adds 7,200,000 ms. An unknown letter
            // leaves the time unchanged, and a number that fails to parse is ignored, so the start
            // stays at the time already in the calendar.
            String offset = _node.get("offset");
            try
            {
                if (!offset.isEmpty()) {
                    switch (offset.charAt(0)) {
                        case 's':
                            dateAndTime.setTimeInMillis(_date.getTime() + Long.parseLong(offset.substring(1)) * 1000);
                            break;
                        case 'm':
                            dateAndTime.setTimeInMillis(_date.getTime() + Long.parseLong(offset.substring(1)) * 60 * 1000);
                            break;
                        case 'h':
                            dateAndTime.setTimeInMillis(_date.getTime() + Long.parseLong(offset.substring(1)) * 60 * 60 * 1000);
                            break;
                        case 'd':
                            dateAndTime.setTimeInMillis(_date.getTime() + Long.parseLong(offset.substring(1)) * 60 * 60 * 24 * 1000);
                            break;
                    }
                    _date = dateAndTime.getTime();
                }
            }
            catch(Exception e) {
            }

            _val = fmtVal();
            _picker.setText(_val);

            // When disabled is "1", no click listener is set, so tapping the text never opens the
            // picker.
            if (!node.get("disabled").equals("1")) {
                _picker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _pvTime.show();
                    }
                });
            }

            parent.addView(_picker, param);

            // The bound value is wrapped in a temporary node under the field key, so it takes the
            // same parsing path as incoming data.
            if (ViewHelper.hasBind(node)) {
                 TreeNode tnode = new TreeNode();
                 tnode.set(_node.get("field"), ViewHelper.getBind(node));
                 updateField(tnode);
            }

            return prect.height();
        }

        public String fmtVal() {
            return DateTime.format(dateAndTime.getTimeInMillis(), _fmt, 0);
        }

        public String fmtField() {
            String fldfmt = _node.get("fldfmt");

            // With no fldfmt the value is epoch seconds; for example, 86,400,500 ms gives "86400".
            return fldfmt.isEmpty() ? (dateAndTime.getTime().getTime()/1000 + "") : DateTime.format(dateAndTime.getTimeInMillis(), fldfmt, 0);
        }

        @Override
        public boolean setField(TreeNode node) {
            if (_picker != null) {
                // A null node still returns true as long as the picker exists; nothing is written.
                if (node != null)
                    node.set(_node.get("field"), fmtField());
                return true;
            }
            else
                return false;
        }

    @Override
    public void saveField() {
        if (ViewHelper.hasBind(_node)) {
            // Always stores epoch seconds, ignoring fldfmt.
            ViewHelper.setBind(_node, dateAndTime.getTime().getTime()/1000 + "");
        }
    }

    @Override
    public boolean updateField(TreeNode node) {
            if (_picker != null) {
                updateValue(node.get(_node.get("field")));
                // The translated prefix and suffix wrap only the displayed text; a later selection
                // in the picker shows the bare _val again.
                String val = Lang.get(_node, "field_prefix") + _val;
                val += Lang.get(_node, "field_subfix");
                _picker.setText(val);
            }
            else
                return false;

            return true;
        }

        @Override
        public String getLabel() {
            return _node.get("field");
        }

        public void updateValue(String val) {
            // An empty value keeps the current _date. Ten characters are read as seconds, for
            // example "1000000000" becomes 1,000,000,000,000 ms, and thirteen are read as
            // milliseconds. Any other length returns early and leaves the calendar, the picker and
            // _val unchanged. A string of the right length that is not a number throws
            // NumberFormatException to the caller.
            long time;
            if (val.isEmpty())
                time = _date.getTime();
            else if (val.length() == 10)
                time = Long.parseLong(val) * 1000;
            else if (val.length() == 13)
                time = Long.parseLong(val);
            else
                return;

            _date.setTime(time);
            dateAndTime.setTime(_date);

            // Syncing the picker makes it open on the value just loaded.
            _pvTime.setDate(dateAndTime);
            _val = fmtVal();
        }

        @Override
        public boolean verify() {
            return false;
        }
    }
