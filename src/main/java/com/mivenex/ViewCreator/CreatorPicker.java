/*
 * Builds a labelled single-choice picker row inside a MyRelativeLayout from a TreeNode config, and
 * takes its choices from the device list, from a node in the app config, or from the widget's own
 * option nodes. create places the label, value text and arrow, fills _opts and the name/value
 * maps, and connects clicks to an OptionsPickerView whose selection changes _val. updateField,
 * setField and saveField move _val between form data, view bindings and saved variables. In
 * "vehicle" mode the choice list depends on other field values and updateOpts rebuilds it. create
 * must run first because every other method reads _node and the views it sets.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CreatorPicker extends IViewCreator {
	TextView _label;
	TextView _picker;
	ImageView _arrow;
	OptionsPickerView _poView;
	/**
	 * Maps each displayed option name to its stored value, and _mval holds the reverse, which
	 * updateField uses to turn a stored value back into a name. Neither map is filled in "vehicle"
	 * mode, where the displayed name is the value itself.
	 */
	Map<String, String> _mkey = new TreeMap<String, String>(); // key=name
	Map<String, String> _mval = new TreeMap<String, String>(); // key=id
	/**
	 * Display strings in picker order; the first index the picker reports on selection indexes
	 * this list.
	 */
	List<String> _opts = new ArrayList<String>();

	/**
	 * _key and _val are the shown name and stored value of the current choice; _dkey and _dval are
	 * the defaults that updateField restores when a stored value matches no option.
	 */
	String _key = "";
	String _val = "";
	String _dkey = "";
	String _dval = "";
	
	TreeNode _node;
	String _path = "";
	/**
	 * In "vehicle" mode its child keys are the current choices; it is either the app-config node
	 * found by _path or the widget's own "option" node.
	 */
	TreeNode _option = null;
	
	/**
	 * Ignores the passed node and reads the label again from _node, so create must have run first.
	 */
	public void changeLang(TreeNode lang) {
		_label.setText(Lang.get(_node, "label"));
	}

	public int create(int vidx, MyRelativeLayout myLayout, TreeNode cfg, Rect rect, float pw) {
		int height = rect.height();
		float scale = cfg.getFloat("scale");
		int stats = (scale < 0.01 ? -1 : (scale == 0.01 ? 0 : 1));

		_vidx = vidx;
		_node = cfg;
		TreeNode node = new TreeNode();
		
		RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// Worked layout for a 1000x100 rect with pw 0.4: the label starts 30 px in and is
		// 1000*0.4*0.97-10 = 378 wide, the value text starts at 400 and is 600-100 = 500 wide, and
		// the arrow is a 50x50 square at 900, 30 px down.
		clp.leftMargin = (int) (rect.left + rect.height() * 0.3);
		clp.topMargin = rect.top;
		clp.width = (int) (rect.width() * pw * 0.97 - (10));
		clp.height = rect.height();

		RelativeLayout.LayoutParams clp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		clp1.leftMargin = (int) (rect.left + rect.width() * pw);
		clp1.topMargin = rect.top;
		clp1.width = (int) (rect.width() * (1 - pw) - rect.height());
		clp1.height = rect.height();

		RelativeLayout.LayoutParams clp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		clp2.leftMargin = (int) (rect.left + rect.width() - rect.height());
		clp2.topMargin = (int) (rect.top + rect.height() * 0.3);
		clp2.width = (int) (rect.height() * 0.5f);
		clp2.height = (int) (rect.height() * 0.5f);

		_label = new TextView(myLayout.getContext());
		_picker = new TextView(myLayout.getContext());
		_arrow = new ImageView(myLayout.getContext());
		_poView = new OptionsPickerView.Builder(myLayout.getContext(), new OptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int op1, int op2, int op3, View v) {
				try {
					// The picker is only set up with the first column, so op1 alone picks the
					// option and is bounds-checked against _opts.
					if (op1 < _opts.size()) {
						if (_node.get("options").equals("vehicle")) {
							_picker.setText(_opts.get(op1));
							_val = _opts.get(op1);
							// Collects the form's fields into tn through ViewHelper, blanks the
							// fields named by optionclr and optionclr2, and pushes them back, so
							// fields that depend on this choice are reset.
							TreeNode tn = new TreeNode();
							ViewHelper.setField(_vidx, tn);
							if (!_node.get("optionclr").isEmpty()) {
								tn.set(_node.get("optionclr"), "");
							}
							if (!_node.get("optionclr2").isEmpty()) {
								tn.set(_node.get("optionclr2"), "");
							}
							ViewHelper.updateField(_vidx, tn);
						} else {
							_picker.setText(_opts.get(op1));
							_val = _mkey.get(_opts.get(op1));
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}).build();

		_label.setText(Lang.get(cfg, "label"));
		_label.setTextSize((float) (DensityUtil.px2dip(myLayout.getContext(), rect.height()) * 0.32));
		_label.setTextColor(myLayout.getContext().getResources().getColor(R.color.black));
		_picker.setTextSize((float) (DensityUtil.px2dip(myLayout.getContext(), rect.height()) * 0.32));
		_picker.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		_picker.setTextColor(myLayout.getContext().getResources().getColor(R.color.black));
		_picker.setClickable(true);
		// Every device becomes an option shown by its name with its id as the value, and the first
		// device enumerated becomes the default.
		if (_node.get("options").equals("termlist")) {
			TreeNode devs = UtilsField.devices();
			for (String key : devs.enumerator(-14)) {
				TreeNode dev = devs.node(key);
				_opts.add(UtilsField.getTName(dev));
				_mkey.put(UtilsField.getTName(dev), UtilsField.getTid(dev));
				_mval.put(UtilsField.getTid(dev), UtilsField.getTName(dev));
				if (_val.isEmpty()) {
					_dval = _val = UtilsField.getTid(dev);
					_dkey = _key = UtilsField.getTName(dev);
				}
			}
		} else if (_node.get("options").equals("termaster")) {
			TreeNode devs = UtilsField.devices();
			for (String key : devs.enumerator(-14)) {
				TreeNode dev = devs.node(key);
				// Same as the plain device list, but any device with a positive auth_end is left
				// out.
				if (dev.getInt("auth_end") > 0) continue;
				_opts.add(UtilsField.getTName(dev));
				_mkey.put(UtilsField.getTName(dev), UtilsField.getTid(dev));
				_mval.put(UtilsField.getTid(dev), UtilsField.getTName(dev));
				if (_val.isEmpty()) {
					_dval = _val = UtilsField.getTid(dev);
					_dkey = _key = UtilsField.getTName(dev);
				}
			}
		} else if (_node.get("options").equals("vehicle")) {
			// node is filled with the form's current values so the option path can be built from
			// other fields.
			ViewHelper.setField(vidx, node);
			ViewHelper.updateField(vidx, node);
			// The path is optionsdef followed by the values of optionfield1 and then optionfield2;
			// for example "cars" with values "A" and "X" gives "cars.A.X". When optionfield1 is
			// set but its value is empty, the path is cleared and the widget's own "option" node
			// is used. When optionfield1 is unset, optionsdef alone is looked up.
			_path = _node.get("optionsdef");
			if (!_node.get("optionfield1").isEmpty()) {
				if (!node.get(_node.get("optionfield1")).isEmpty()) {
					_path += "." + node.get(_node.get("optionfield1"));
				}
				if (_node.get("optionsdef").equals(_path)) {
					_path = "";
				} else {
					if (!_node.get("optionfield2").isEmpty() && !node.get(_node.get("optionfield2")).isEmpty()) {
						_path += "." + node.get(_node.get("optionfield2"));
					}
				}
			}
			if (!_path.isEmpty()) {
				_option = UtilsApp.gsAppCfg().node(_path);
			} else {
				_option = _node.node("option");
			}
			Iterator<String> itr = _option.enumerator(-1).iterator();
			_opts.clear();
			while (itr.hasNext()) {
				_opts.add(itr.next());
			}
		} else {
			TreeNode option = _node.node("option");
			Iterator<String> itr = option.enumerator(-14).iterator();
			// defval and defkey give the default. The first option is used only when defval is
			// empty.
			_dval = _val = _node.get("defval");
			_dkey = _key = Lang.get(_node, "defkey");
			while (itr.hasNext()) {
				TreeNode tn = option.node(itr.next());
				_opts.add(Lang.get(tn, "key"));
				_mkey.put(Lang.get(tn, "key"), tn.get("val"));
				_mval.put(tn.get("val"), Lang.get(tn, "key"));
				if (_val.isEmpty()) {
					_dval = _val = tn.get("val");
					_dkey = _key = Lang.get(tn, "key");
				}
			}
		}
		// Must follow every branch so the picker shows the list that was just built.
		_poView.setPicker(_opts);
		_picker.setText(_key);
		
		_picker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label and value text both open the picker unless "disable" is "1"; when
				// disabled the arrow is not added either.
				if (!_node.get("disable").equals("1")) {
					_poView.show();
				}
			}
		});
		
		_label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!_node.get("disable").equals("1")) {
					_poView.show();
				}
			}
		});
		
		myLayout.addView(_label, clp);
		myLayout.addView(_picker, clp1);
		if (!_node.get("disable").equals("1")) {
			myLayout.addView(_arrow, clp2);
		}
		
		String arrow = _node.get("arrow");
		TreeNode nodex = _node;
		// A stylelink moves all style lookups, the arrow image included, to that node in the app
		// config.
		if (!_node.get("stylelink").isEmpty()) {
			nodex = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
			arrow = nodex.get("style.picker.arrow");
		}
		
		_label.setGravity(UtilsField.getTextAlignment(nodex.node("style.label")));
		if (nodex.has("style.label")) {
			String color = nodex.get("style.label.color");
			if (!color.isEmpty()) {
				_label.setTextColor(DensityUtil.getRgb(color));
			}
			String font = nodex.get("style.label.font");
			if (!font.isEmpty()) {
				Typeface typeFace = FontUtil.getFont(myLayout.getContext(), font);
				if (typeFace != null) {
					_label.setTypeface(typeFace);
				}
			}
		}
		if (!nodex.get("style.text.align").isEmpty()) {
			_picker.setGravity(UtilsField.getTextAlignment(nodex.node("style.text")));
		}
		if (nodex.has("style.picker")) {
			String color = nodex.get("style.label.color");
			if (!color.isEmpty()) {
				_picker.setTextColor(DensityUtil.getRgb(color));
			}
			String font = nodex.get("style.picker.font");
			if (!font.isEmpty()) {
				Typeface typeFace = FontUtil.getFont(myLayout.getContext(), font);
				if (typeFace != null) {
					_picker.setTypeface(typeFace);
				}
			}
		}
		String background = nodex.get("style.picker.background");
		// "transparent" uses the built-in drawable. A value starting with '@' is looked up as a
		// resource and applied only when the id is positive. Any other value is loaded as an
		// assets image path.
		if (background.equalsIgnoreCase("transparent")) {
			_picker.setBackgroundResource(R.drawable.transparent);
		} else if (!background.isEmpty()) {
			if (background.charAt(0) == '@') {
				int resId = ResUtil.getDraw(background);
				if (resId > 0) {
					_picker.setBackgroundResource(resId);
				}
			} else {
				_picker.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(myLayout.getContext(), background));
			}
		}
		// Draws a 1 px line along the bottom edge of the rect.
		if (nodex.get("separator.enable").compareTo("1") == 0) {
			View tv = new View(myLayout.getContext());
			if (!nodex.get("separator.color").isEmpty()) {
				tv.setBackgroundColor(DensityUtil.getArgb(nodex.get("separator.color")));
			} else {
				tv.setBackgroundColor(myLayout.getResources().getColor(R.color.devide_line));
			}
			clp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			clp.leftMargin = rect.left;
			clp.topMargin = rect.top + rect.height() - 1;
			clp.width = rect.width();
			clp.height = 1;
			myLayout.addView(tv, clp);
		}
		if (!arrow.isEmpty()) {
			_arrow.setImageBitmap(AssetsUtil.getImageFromAssetsFile(myLayout.getContext(), arrow));
		} else {
			_arrow.setImageBitmap(AssetsUtil.getImageFromAssetsFile(myLayout.getContext(), "images/icon_arrow_right_normal.png"));
		}
		
		// A value saved under "field."+initload takes priority. A bound value is applied only to
		// pickers with no "options" source.
		if (!cfg.get("initload").isEmpty()) {
			String val = UtilsVar.getString("field." + cfg.get("initload"));
			node.set(_node.get("field"), val);
			updateField(node);
		} else 	if (_node.get("options").isEmpty() && ViewHelper.hasBind(cfg)) {
			node.set(_node.get("field"), ViewHelper.getBind(cfg));
			updateField(node);
		}
		return height;
	}
	
	/**
	 * Rebuilds the "vehicle" choice list from field values in source, using the same path rules as
	 * create, and hands it to the picker. Other modes are left alone.
	 */
	public void updateOpts(TreeNode source) {
		if (_node.get("options").equals("vehicle")) {
			_path = _node.get("optionsdef");
			if (!_node.get("optionfield1").isEmpty()) {
				if (!source.get(_node.get("optionfield1")).isEmpty()) {
					_path += "." + source.get(_node.get("optionfield1"));
				}
				if (_node.get("optionsdef").equals(_path)) {
					_path = "";
				} else {
					if (!_node.get("optionfield2").isEmpty() && !source.get(_node.get("optionfield2")).isEmpty()) {
						_path += "." + source.get(_node.get("optionfield2"));
					}
				}
			}
			if (!_path.isEmpty()) {
				_option = UtilsApp.gsAppCfg().node(_path);
			} else {
				_option = _node.node("option");
			}
			Iterator<String> itr = _option.enumerator(-1).iterator();
			_opts.clear();
			while (itr.hasNext()) {
				_opts.add(itr.next());
			}
			_poView.setPicker(_opts);
		}
	}
	
	/**
	 * Writes the stored value, not the displayed name, under the configured field, and first saves
	 * it under "field."+initsave when that is set.
	 */
	public boolean setField(TreeNode target) {
		if (!_node.get("initsave").isEmpty()) {
			UtilsVar.setString("field." + _node.get("initsave"), _val);
		}
		if (_picker != null && target != null) {
			target.set(_node.get("field"), _val);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Pushes _val to the view binding and to the "field."+initsave variable, whichever are
	 * configured.
	 */
	public void saveField() {
		if (ViewHelper.hasBind(_node)) {
			ViewHelper.setBind(_node, _val);
		}
		if (!_node.get("initsave").isEmpty()) {
			UtilsVar.setString("field." + _node.get("initsave"), _val);
		}
	}
	
	public boolean updateField(TreeNode source) {
		if (_picker != null) {
			String val = source.get(_node.get("field"));
			if (_node.get("options").equals("vehicle")) {
				if (!_node.get("optionfield1").isEmpty()) {
					updateOpts(source);
				}
				// The incoming value is kept only if it is one of the current options; otherwise
				// the first option is chosen. With no options, _val keeps its previous value.
				for (int ii = 0; ii < _opts.size(); ++ii) {
					if (_opts.get(ii).equals(val)) _val = val;
				}
				if (!_val.equals(val)) {
					if (_opts.size() > 0) {
						_val = _opts.get(0);
					}
				}
				// Writes the value that was actually chosen back into source, so other fields see
				// any replacement.
				source.set(_node.get("field"), _val);
				_picker.setText(_val);
			} else {
				// Reverse lookup from stored value to display name. An unknown or empty match
				// resets both to the defaults from create.
				String pval = _mval.get(val);
				if (pval != null && !pval.isEmpty()) {
					_val = val;
					_key = pval;
				} else {
					_key = _dkey;
					_val = _dval;
				}
				_picker.setText(_key);
				// Only when "optionvar" is "1" is the resolved value written back into source.
				if (_node.get("optionvar").equals("1") && source != null) {
					source.set(_node.get("field"), _val);
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	public String getLabel() {
		return _node.get("field");
	}

	@Override
	public boolean verify() {
		return false;
	}
}
