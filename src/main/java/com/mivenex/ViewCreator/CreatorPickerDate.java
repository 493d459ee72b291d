/*
 * Builds a labelled date or date-time picker row and keeps one chosen instant in dateAndTime,
 * mirrored in _date and in the display string _val. create styles and places the row with the
 * inherited style helpers and builds a TimePickerView whose wheels depend on "mode". Clicking the
 * value text or the arrow opens that view. Form data and bindings carry the instant as whole Unix
 * seconds in a string, while the row shows formatted text. updateField converts values coming in,
 * and setField and saveField convert values going out.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;

import java.util.Calendar;
import java.util.Date;

public class CreatorPickerDate extends IViewCreator {
	RelativeLayout _layout;
	AutoFitTextView _label;
	TextView _picker;
	ImageView _arrow;
	TimePickerView _pvTime;
	String _val = "";
	
	Date _date;
	/**
	 * Starts at the current time, so a row with no loaded value shows "now".
	 */
	Calendar dateAndTime = Calendar.getInstance();
	
	public void changeLang(TreeNode lang) {
		_label.setText(Lang.get(_node, "label"));
	}

	public int create(int vidx, MyRelativeLayout myLayout, TreeNode cfg, Rect rect, float pw) {
		int height = rect.height();
		float scale = cfg.getFloat("scale");
		
		_vidx = vidx;
		_trans = myLayout.trans();
		_prect = new Rect(rect);
		_node = cfg;
		_parent = myLayout;
		// Calendar.getTime returns a new Date, so _date is a separate object that updateValue
		// later changes in place.
		_date = dateAndTime.getTime();
		
		_layout = new RelativeLayout(myLayout.getContext());
		_label = new AutoFitTextView(myLayout.getContext());
		_picker = new TextView(myLayout.getContext());
		_arrow = new ImageView(myLayout.getContext());
		
		styleLabel(_label);
		styleFieldLabel(_picker);
		styleListBackground(_layout, rect);
		styleSeparator(_layout, rect);
		addListIcon(_layout, rect);
		addListArrow(_layout, rect);
		setListLabelLayoutParams(_layout, _label, rect);
		setListTextLayoutParams(_layout, _picker, rect, pw);
		
		TimePickerView.Builder builder = new TimePickerView.Builder(myLayout.getContext(), new TimePickerView.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date, View v) {
				// The chosen date replaces _date, and the calendar and display text are brought
				// into line with it.
				_date = date;
				dateAndTime.setTime(_date);
				_val = fmtVal();
				_picker.setText(_val);
			}

			@Override
			public void onCancel() {
				
			}
		});

		if (_node.get("mode").equals("datetime")) {
			// Datetime mode enables all six wheels. Any other mode keeps only the first three, the
			// date ones.
			builder.setType(new boolean[] { true, true, true, true, true, true });
		} else {
			builder.setType(new boolean[] { true, true, true, false, false, false });
		}
		_pvTime = builder.build();

		_label.setText(Lang.get(cfg, "label"));
		_picker.setClickable(true);
		_val = fmtVal();
		_picker.setText(_val);
		
		// With "disabled" set to "1" no click listener is attached, so the picker cannot be
		// opened.
		if (!cfg.get("disabled").equals("1")) {
			_picker.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_pvTime.show();
				}
			});
			
			_arrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_pvTime.show();
				}
			});
		}
		
		RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		clp.leftMargin = rect.left;
		clp.topMargin = rect.top;
		clp.width = rect.width();
		clp.height = rect.height();
		myLayout.addView(_layout, clp);

		// A bound value is treated as seconds and loaded through updateField like form data.
		if (ViewHelper.hasBind(cfg)) {
			TreeNode tn = new TreeNode();
			tn.set(_node.get("field"), ViewHelper.getBind(cfg));
			updateField(tn);
		}
		return height;
	}
	
	/**
	 * Calendar months are zero-based, hence the +1: month index 2 prints as "03". Every part is
	 * zero-padded to a fixed width.
	 */
	public String fmtVal() {
		if (_node.get("mode").equals("datetime")) {
			return String.format("%04d-%02d-%02d %02d:%02d:%02d", dateAndTime.get(Calendar.YEAR),
					dateAndTime.get(Calendar.MONTH) + 1, dateAndTime.get(Calendar.DAY_OF_MONTH),
					dateAndTime.get(Calendar.HOUR_OF_DAY), dateAndTime.get(Calendar.MINUTE),
					dateAndTime.get(Calendar.SECOND));
		} else {
			return String.format("%04d-%02d-%02d", dateAndTime.get(Calendar.YEAR),
					dateAndTime.get(Calendar.MONTH) + 1,
					dateAndTime.get(Calendar.DAY_OF_MONTH));
		}
	}
	
	public boolean setField(TreeNode target) {
		if (_picker != null) {
			if (target != null) {
				// Milliseconds are divided by 1000 with integer division, so 1700000000123 ms is
				// stored as "1700000000".
				target.set(_node.get("field"), "" + dateAndTime.getTime().getTime() / 1000);
			}
			return true;
		} else {
			return false;
		}
	}
	
	public void saveField() {
		if (ViewHelper.hasBind(_node)) {
			ViewHelper.setBind(_node, "" + dateAndTime.getTime().getTime() / 1000);
		}
	}

	public boolean updateField(TreeNode source) {
		if (_picker != null) {
			// Seconds are turned back into milliseconds. A stored 0 stays 0, which updateValue
			// treats as "keep the current date".
			updateValue(source.getLong(_node.get("field")) * 1000);
			_picker.setText(_val);
			return true;
		} else {
			return false;
		}
	}

	public String getLabel() {
		return _node.get("field");
	}
	
	public void updateValue(long value) {
		// A zero value keeps the date already held instead of jumping to the epoch.
		if (value == 0) {
			value = _date.getTime();
		}
		_date.setTime(value);
		dateAndTime.setTime(_date);
		// Brings the picker view into line so that it opens on the loaded date.
		_pvTime.setDate(dateAndTime);
		_val = fmtVal();
	}
	
	@Override
	public boolean verify() {
		return false;
	}
}
