/*
 * Builds a label view, with an optional icon beside it, that shows a timer derived from the
 * current device's state. create reads text, size, colour, font and visibility from the node, and
 * updateField later toggles visibility and applies style blocks from incoming field values. While
 * the label is shown, viewDidAppear starts a main-looper Handler that calls onTimer once per
 * second until viewDidDisappear sets _run to 0. onTimer reads UtilsField.curdev() and, depending
 * on _mode, computes remaining or elapsed seconds. It writes bookkeeping keys back to that device
 * node and posts the formatted text to the UI thread.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout.LayoutParams;

import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsTimer extends IViewCreator {
	AutoFitTextView _label;
	/**
	 * Read once in create from "mode"; selects the starttimer, runtimer or idletimer branch of
	 * onTimer, and any other value leaves the label untouched.
	 */
	String _mode;
	/**
	 * Length in seconds of the starttimer countdown window used when lloc.dsdt is not set.
	 */
	int _delay;
	/**
	 * Key in incoming field data whose value chooses visibility; falls back to the node's "field"
	 * key when "visibile.field" is empty.
	 */
	String _hidden_field; 
	ImageView _img;

	@Override
	public void changeLang(TreeNode node) {
		if (!Lang.get(_node, "field").isEmpty()) {
			String fd=_node.get(_node.get("field"));
			if (!fd.isEmpty()) {
				_label.setText(fd);	
			} else
				_label.setText(Lang.get(_node, "label"));
		} else
			_label.setText(Lang.get(_node, "label"));
	}
	@Override
	public void onResize() {
		// initSize recomputes il/it/iw/ih, and only the label gets new layout params here; the
		// icon keeps those set in create.
		initSize();
				
		LayoutParams lp0=new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		lp0.leftMargin = (int) (il );
		lp0.topMargin = (int) (it );
		lp0.width=(int)(iw);
		lp0.height = (int)(ih);
		_label.setLayoutParams(lp0);
        
	}
	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float scale) {
		// The base create runs first, then the same members are assigned here before initSize,
		// which reads them.
		super.create(idx, parent, node, rect, scale);
		_label=new AutoFitTextView(parent.getContext());
		_vidx=idx;
		_trans=parent.trans();
		_prect=new Rect(rect);
		_node=node;
		_parent=parent;
		
		initSize();
		_mode = node.get("mode");
		_delay = node.getInt("delay");

		LayoutParams lp=new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		lp.leftMargin = (int) (il );
		lp.topMargin = (int) (it );
		lp.width=(int)(iw);
		lp.height=(int)(ih);
		
		_label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
		// Provisional size from the pixel height; the "style.label.size" rules below set the final
		// size.
		_label.setTextSize(DensityUtil.px2dip(parent.getContext(),ih));

		if (!Lang.get(node, "field").isEmpty()) {
			String fd=node.get(node.get("field"));
			if (!fd.isEmpty()) {
				_label.setText(fd);	
			} 
			else
				_label.setText(Lang.get(node, "label"));
		} else
			_label.setText(Lang.get(node, "label"));
		
		// A size below 1 is a fraction of the parent height in dip, and 1 or more is an absolute
		// dip size; otherwise 0.32 of the height with a floor of 12 dip. Example: a 60dp height
		// gives 19.2 dip, and a 30dp height gives 9.6, so 12 is used.
		if (!_node.get("style.label.size").isEmpty()) {
			if (_node.getDouble("style.label.size")<1) _label.setTextSize( (float)(DensityUtil.px2dip(parent.getContext(),rect.height())*_node.getDouble("style.label.size")));
			else _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)(_node.getDouble("style.label.size")));
		} else  if (DensityUtil.px2dip(parent.getContext(),rect.height())*0.32 > 12.8) _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)(DensityUtil.px2dip(parent.getContext(),rect.height())*0.32));
		else _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		
		if (_node.has("style.label")) {
			String color=_node.get("style.label.color");
			if (!color.isEmpty()) {
				_label.setTextColor(DensityUtil.getRgb(color));
			}
			else {
				_label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
			}

		} else {
			_label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
		}
		
		String fname=_node.get("style.label.font");
		if (!fname.isEmpty()) {
			Typeface f=FontUtil.getFont(parent.getContext(), fname);
			if (f!=null) {
				_label.setTypeface(f);
			}
		}
		
		// Only the exact string "1" shows the label and starts ticking; otherwise it starts GONE
		// and the timer waits until updateField makes it visible.
		if (!node.get("visibile.default").equals("1")) _label.setVisibility(View.GONE);
		else viewDidAppear();
		_hidden_field=node.get("visibile.field");
		if (_hidden_field.isEmpty()) _hidden_field=node.get("field");
		// The bound value is wrapped under the field key and passed through updateField, so
		// visibility and style rules apply at creation.
		if (ViewHelper.hasBind(node)) {
			TreeNode fd=new TreeNode();
			fd.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(fd);
		}
				
		String icon=_node.get("icon");
		if (!icon.isEmpty()) {
			LayoutParams lp1=new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			// The icon is a square of 0.6 times the rect height, placed 0.1 height right of the
			// label's left edge, and the label shifts 0.7 height right. Example: a height of 50
			// gives a 30px icon at left+5 and the label at left+35.
			lp1.topMargin = (int)(lp.topMargin + rect.height()*0.0f);
			lp1.width=lp1.height=(int)(rect.height()*0.6); // icon.width
			lp1.height=(int)(rect.height()*0.6f);
			lp1.leftMargin = (int)(lp.leftMargin + rect.height()*0.1);
			lp.leftMargin = (int)(lp.leftMargin + rect.height()*0.7);
			_img = new ImageView(parent.getContext());
			_img.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity,icon));
			
			parent.addView(_img, lp1);
		}
		parent.addView(_label, lp);
		
		// Reports the label height as consumed space only when the node has "hasspace", else 0.
		return _node.has("hasspace")? lp.height:0;
	}

	/**
	 * id is appended to "style", so an id of "2" reads block "style2". Colour falls back to black,
	 * and a background asset takes precedence over a layer.
	 */
	public void updateStyle(String id) {
		if (_node.has("style" + id)) {
			TreeNode node = _node.node("style" + id);
			if (node.has("label")) {
				String color=node.get("label.color");	
				if (!color.isEmpty()) _label.setTextColor(DensityUtil.getRgb(color));
				else _label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
			} else {
				_label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
			}
			
			String fname=node.get("label.font");
			if (!fname.isEmpty()) {
				Typeface f=FontUtil.getFont(_label.getContext(), fname);
				if (f!=null) {
					_label.setTypeface(f);
				}
			}
			
			String bgname=node.get("label.background");
			if (!bgname.isEmpty()) {
				_label.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_label.getContext(),bgname));
			} else if (node.has("label.layer")) {
				_label.setBackgroundDrawable(DensityUtil.getLayer(node.node("label.layer")));		
			}
		}
		
	}

	@Override
	public boolean updateField(TreeNode fd) {
		// A value found under _hidden_field is used as a key into "visibile". An empty value maps
		// to the "empty" key if defined, else to "default", and an unknown key falls back to
		// visibile.default. Only "1" or "true" shows the label.
		TreeNode visibile = _node.node("visibile");
		String field = _node.get("field");
		
		// Null input changes nothing and still reports success.
		if (fd==null) return true;
		
		if (!_hidden_field.isEmpty()) {
			String psw=fd.get(_hidden_field);
			if (psw.isEmpty()) {
				if (!visibile.get("empty").isEmpty()) psw="empty";
				else psw="default";
			}
			psw = visibile.get(psw);
			if (psw.isEmpty()) psw=visibile.get("default");
			if (psw.equals("1") || psw.equals("true")) {
				if (_label.getVisibility()==View.GONE) {
					_label.setVisibility(View.VISIBLE);
					// Reappearing restarts ticking; hiding below does not change _run, so the
					// handler keeps posting.
					viewDidAppear();
				}
			} else {
				if (_label.getVisibility()==View.VISIBLE) {
					_label.setVisibility(View.GONE);
				}
			}
		}
		if (field.isEmpty()) {
			return true;
		}
		
		// The value under the key named by "stylefield" picks the style block passed to
		// updateStyle.
		if (_label!=null && !_node.get("stylefield").isEmpty() && !fd.get(_node.get("stylefield")).isEmpty()) {
			updateStyle(fd.get(_node.get("stylefield")) );
		}
		
		return true;
	}

	/**
	 * Accepts any input without change.
	 */
	@Override
	public boolean setField(TreeNode fd) {
		return true;
	}
	
	/**
	 * 0 means stopped and 1 means ticking; changed under synchronized(this) in viewDidAppear and
	 * viewDidDisappear.
	 */
	int _run=0;
    Handler _hp2 = new Handler(Looper.getMainLooper());
    // ticks once per second while _run is 1
    Runnable _hpr = new Runnable() {
        @Override
        public void run() {
            if (_run==1) {
            	// Reposting before onTimer keeps the one-second cadence. After _run drops to 0,
            	// the pending tick runs once more without reposting.
            	_hp2.postDelayed(_hpr, 1000);
            	onTimer();
            }
        }
    };

    @Override
    public void viewDidAppear() {
		synchronized(this){
			// The guard prevents a second post that would start a parallel chain of ticks.
			if (_run==0) {
				_run=1;
				_hp2.postDelayed(_hpr, 1000);
			}
		}
    }
    
	@Override
	public void viewDidDisappear() {
		synchronized(this){
			_run=0;
		}
    }
	
    public int save=0;
    public long stm=0;
	public void onTimer() {
		TreeNode cdev=UtilsField.curdev();
		// All stored timestamps are compared as epoch seconds.
		long now=System.currentTimeMillis()/1000l;
			
		if (_label==null) return;
		if (_mode.equals("starttimer") && cdev!=null) {
			// With lloc.dsdt set, the label counts down that many seconds while lloc.eng is 1.
			if (cdev.getInt("lloc.dsdt")>0) {
				if (cdev.getInt("lloc.eng")==1) {
					// count down lloc.dsdt seconds from the time stored in rdt_sdt
					if (cdev.getInt("rdt") == 0) {
						cdev.set("rdt", cdev.get("lloc.dsdt"));
						cdev.set("rdt_sdt", ""+now);
					}
					// Remaining equals duration minus elapsed. Example: rdt 300, rdt_sdt 1000 and
					// now 1130 give 170, shown as "02:50".
					long delay = cdev.getInt("rdt") - now + cdev.getLong("rdt_sdt");

					if (delay >=0) {
						ConfigActivity.topActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (delay > 0)
					            _label.setText(String.format("%02d:%02d",(int)(delay/60),(int)(delay % 60)));
								else  _label.setText("");
							}
						});
					} else {
						// Once expired, the keys are cleared so the next engine-on starts a fresh
						// countdown from lloc.dsdt.
						cdev.set("rdt", "0");
						cdev.set("rdt_sdt", "");
						ConfigActivity.topActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_label.setText("");
							}
						});
					
					}
				} else {
					cdev.set("rdt", "0");
					cdev.set("rdt_sdt", "");
					ConfigActivity.topActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_label.setText("");
						}
					});
				
				}
				
			} else {
				if (cdev.getInt("lloc.eng")==1) {
					// A positive Command._sttime is consumed and reset to 0, and the current time
					// is stored as the new "starttimer" start.
					if (Command._sttime>0) {
						Command._sttime=0;
						cdev.set("starttimer", ""+now);
					}
					int delay = (int) (now - cdev.getLong("starttimer"));
					// Shown only within the window. Example: _delay 120 with 45 seconds elapsed
					// gives "01:15", and past 120 the label is blank.
					if (delay >=0 && delay <=_delay) {
						ConfigActivity.topActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								int d=_delay - delay;
								if (d > 0)
									_label.setText(String.format("%02d:%02d",(int)(d/60),(int)(d % 60)));
								else  _label.setText("");
							}
						});
					} else {
						ConfigActivity.topActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_label.setText("");
							}
						});
					}
				} else {
					cdev.set("rdt", "0");
					ConfigActivity.topActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_label.setText("");
						}
					});
				}
			}

		} else if (_mode.equals("runtimer") && cdev!=null) {
			if (cdev.getInt("lloc.eng")==1) {
				int delay;
				// Elapsed time runs from the device-reported lloc.rdt when present. Otherwise it
				// queries device state and uses a locally stored start set on the first tick.
				if (cdev.getLong("lloc.rdt")>0) {
					delay=(int) (now-cdev.getLong("lloc.rdt"));
					
				} else {
					SendAction.queryDevSt();
					if (cdev.getLong("rdt") == 0) {
						cdev.set("rdt", ""+now);
						delay=0;
					} else delay=(int) (now-cdev.getLong("rdt"));
				}
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String ss="";
						// The strict comparison means 3725 shows "01:02:05", while exactly 3600
						// still shows "60:00".
						if (delay>3600) 
							ss=String.format("%02d:%02d:%02d",delay/3600,delay % 3600 / 60, delay % 3600 %60);
						else 
							ss=String.format("%02d:%02d",delay/60, delay % 60);
						_label.setText(ss);
					}
				});
				
			} else {
				// Engine off resets the stored start so the next run counts from zero.
				cdev.set("rdt", "0");
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_label.setText("00:00");
					}
				});
			}
				
		} else if (_mode.equals("idletimer") && cdev!=null) {
			if (cdev.getInt("lloc.eng")==1) {
				int delay;
				if (cdev.getLong("lloc.rdt")>0) {
					delay=(int) (now-cdev.getLong("lloc.rdt"));
				} else {
					SendAction.queryDevSt();
					if (cdev.getLong("rdt") == 0) {
						cdev.set("rdt", ""+now);
						delay=0;
					} else delay=(int) (now-cdev.getLong("rdt"));
				}
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String ss="";
						if (delay > 86400) {
						// Above a day a prefix is added. Example: 90061 gives 1, the localized day
						// unit, then "01:01:01".
						ss=String.format("%d"+Lang.get("lang.unit.day")+"%02d:%02d:%02d", (int)(delay / 86400), (int)(delay % 86400 / 3600), (int)(delay % 3600 / 60), (int)(delay % 86400 % 60) );
						} else if (delay > 3600) {
						ss=String.format("%02d:%02d:%02d", delay / 3600, delay % 3600 / 60, delay % 3600 % 60);
						} else {
						ss=String.format("%02d:%02d",delay/60,delay % 60);
						}				
						_label.setText(ss);						
					}
				});
			} else {
				// With the engine off, this measures time since lloc.idt.
				int delay = (int) (now - cdev.getLong("lloc.idt"));

				// Requires lloc.eng to be exactly 0 and a positive elapsed time; any other case
				// blanks the label.
				if (cdev.getInt("lloc.eng") == 0 && delay >0 ) {
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (delay > 86400) {
							_label.setText(
									String.format("%d" + Lang.get("lang.unit.day") + "%02d:%02d:%02d", 
										(int)(delay / 86400), 
										(int)(delay % 86400 / 3600), 
										(int)(delay % 3600 / 60), 
										(int)(delay % 86400 % 60) ) 
									);
						} else if (delay > 3600) {

							_label.setText(
									String.format("%02d:%02d:%02d",
											(int)(delay / 3600),
											(int)(delay % 3600 / 60), 
											(int)(delay % 3600 % 60))
							);	
						} else {
					_label.setText(String.format("%02d:%02d", delay/60,delay % 60));
						}
					}
				});
			
				} else {
					ConfigActivity.topActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_label.setText("");
						}
					});
				}

			}
		}
		
		
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean verify() {
		return false;
	}
}
