/*
 * Builds a SeekBar slider whose value maps to progress by subtracting the configured min, plus a
 * centered TextView above it that shows the value while dragging. The value comes from a binding,
 * from a field node passed to updateField, or from a command result. It is sent back either by
 * writing the binding and saving fields or by running the node as a command with this object as
 * its delegate. _val is the live value and _oval the last confirmed one, so a failed command rolls
 * the slider back.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorAbsSlider extends IViewCreator implements IAction.Delegate {

    /**
     * _val is the live value and _oval the last value confirmed by loading or by a finished
     * command. _min is subtracted to get SeekBar progress, which starts at 0.
     */
    int         _min, _val, _oval;
	SeekBar     _label;
    TextView    _text;
	/**
	 * Time in ms of the last query stamp set by create or updateField, used to space refreshes 10
	 * seconds apart.
	 */
	long		_t;
	
	/**
	 * 创建CreatorAbsSlider控件的入口，根据配置文件数据来构建UI
	 * @param vidx: int     当前界面结构树索引，配置文件中相关参数的索引或传递或者通知类消息将通过这里维护
	 * @param parent: MyRelativeLayout   父容器view
	 * @param node: TreeNode    AbsSlider对应的根节点，已定位到相关view的配置文件数据
	 * @param prect: Rect   父容器矩形坐标
	 * @param trans: float  父容器放大比例,用户计算绝对定位控件大小时调整
	 * @return : int    将CreatorAbsSlider控件添加到parent中，返回界面上占的高度
	 */
	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect prect, float trans) {
		int i;
		
		super.create(vidx, parent, node, prect, trans);
		
		LayoutInflater inflater = ConfigActivity.topActivity().getLayoutInflater();
		
		_label = (SeekBar) inflater.inflate(R.layout.widget_slider, null);
		_text = new TextView(parent.getContext());
		_gv = _label;

		_vidx	= vidx;
		_trans	= parent.trans();
		_prect	= new Rect(prect);
		_node	= node;
		_parent = parent;
		
		initSize();

        // Short sliders grow to 40dp and stay centered on their old middle. For example, if 40dp
        // is 80px and ih is 60, it moves up by 10 and ih becomes 80.
        if (ih < DensityUtil.dip2px(parent.getContext(), 40)) {
            it -= (DensityUtil.dip2px(parent.getContext(), 40) - ih)/2.0f;
            ih = DensityUtil.dip2px(parent.getContext(), 40);
        }
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = (int) il;
		params.topMargin = (int) (it - 10);
		params.width = (int) iw;
		params.height = (int) ih;

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		param.leftMargin = (int) il;
		// The value text takes a band 0.7 of the slider height directly above the slider's top,
		// and its text size is derived from that band's height.
		param.topMargin = (int) (it - ih*0.7f);
		param.width = (int) iw;
		param.height = (int) (ih*0.7f);

        _min = _node.getInt("min");
        // The progress range is max - min. For example, min 10 and max 50 give 0..40, and a value
        // of 25 shows as progress 15.
        _label.setMax(_node.getInt("max") - _min);
        _text.setGravity(Gravity.CENTER);
        _text.setTextSize(ih*0.7f*0.3f);
        _text.setVisibility(View.GONE);

        // Only a visibile.default of "1" keeps the slider shown.
        if (!node.get("visibile.default").equals("1")) {  // 默认不可见
            _label.setVisibility(View.GONE);
        }

		if (ViewHelper.hasBind(node)) {
			TreeNode m = new TreeNode();
			String s = ViewHelper.getBind(node);
			// An empty binding falls back to the node's default.
			if (s.isEmpty() && !_node.get("default").isEmpty()) {
				s = _node.get("default");
			}

            try {
                // A value below min updates _val and _oval but leaves progress untouched. A
                // non-numeric value is logged and leaves all three unchanged.
                i = _oval = _val = Integer.parseInt(s);
                if (_val >= _min) {
                    i = _val - _min;
                    _label.setProgress(i);
                }
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }

			if (!_node.get("field").isEmpty()) {
                s = _node.get("default");
			}

            if (ViewHelper.getBind(_node).isEmpty()) {
                // A query is considered only when the binding is empty, update is "1" and
                // action_query is empty. _t is stamped even when sync is not "1" and no query is
                // sent.
                if (!_node.get("update").equals("1") || !_node.get("action_query").isEmpty()) {}
                else {
                    _t = System.currentTimeMillis();
                    if (_node.get("sync").equals("1")) {
                        TreeNode a = _node.node("action_query");
                        CmdHelper.viewAction(_vidx, a, this, _trans);
                    }
                }
            }
		}
		
		_label.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// Every progress change updates the text and _val, including changes made by code
				// after this listener is set.
				_text.setText(""+(_min+arg1));
                _val = _min+arg1;
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
                _text.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
                _text.setVisibility(View.GONE);

				// With sync "0", the value is stored in the binding and saved; without a binding
				// nothing is sent. Any other sync value runs the node as a command, and its result
				// arrives in finishExecute or exceptinExecute.
				if (_node.get("sync").equals("0")) {
					if (ViewHelper.hasBind(_node)) {
                        ViewHelper.setBind(_node, ""+_val);
						UtilsField.save();
					}
				}
				else {
					CmdHelper.viewAction(_vidx, _node, CreatorAbsSlider.this, _trans);
				}
			}
		});
		parent.addView(_label, params);
        parent.addView(_text, param);

		// Returns the parent rect height rather than the adjusted ih.
		return prect.height();
	}
	
	@Override
	public String getLabel() {
		return null;
	}
	
	@Override
	public boolean setField(TreeNode node) {
        // Writes _val as text under the node's field name.
        node.set(_node.get("field"), ""+_val);
		return true;
	}

	@Override
	public boolean updateField(TreeNode m) {
		if (_label != null && !_node.get("field").isEmpty()) {
			// The work goes to the UI thread, because the SeekBar may only be changed there.
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    try {
                        String id;
                        if (ViewHelper.hasBind(_node)) {
                            // With an empty binding and update "1", a refresh happens at most once
                            // every 10000 ms, and only when action_query is empty. With sync "0"
                            // it just reapplies _val; other sync values send the query.
                            if (ViewHelper.getBind(_node).isEmpty() && _node.get("update").equals("1")) {
                                long t = System.currentTimeMillis();
                                if (_node.get("action_query").isEmpty() && t - _t > 10000) {
                                    _t = t;
                                    if (_node.get("sync").equals("0")) {
                                        if (_val-_min >= 0) {
                                            _label.setProgress(_val-_min);
                                        }
                                    } else {
                                        TreeNode a = _node.node("action_query");
                                        CmdHelper.viewAction(_vidx, a, CreatorAbsSlider.this, _trans);
                                    }
                                }
                            } else {
                                // A non-empty binding replaces both _val and _oval; a non-numeric
                                // value is dropped by the empty catch, keeping the old ones.
                                _oval = _val = Integer.parseInt(ViewHelper.getBind(_node));
                                _label.setProgress(_val-_min);
                            }
                        }
                        else {
                            // An unbound slider reads its value from m under the field name.
                            id = _node.get("field");
                            _oval = _val = Integer.parseInt(m.get(id));
                            _label.setProgress(_val-_min);
                        }
                    }
                    catch (NumberFormatException e) {
                    }
				}
			});
		}
		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public void beginExecute(int taskid, TreeNode node) {
		
	}

	@Override
	public void finishExecute(int taskid, TreeNode node) {
		if (node != null) {
			// The result body is read only for synced sliders with a field, and the slider moves
			// only when bound. In every non-null case _oval becomes _val, confirming it.
			if (!_node.get("field").isEmpty() && !_node.get("sync").equals("0")) {
                _val = node.node("body").getInt(_node.get("field"));

                if (ViewHelper.hasBind(_node)) {
                    ViewHelper.setBind(_node, ""+_val);
                    UtilsField.save();

                    ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _label.setProgress(_val-_min);
                        }
                    });
                }
			}
			_oval = _val;
		}
	}

	@Override
	public void exceptinExecute(int taskid, TreeNode node) {
		// A failed command restores the last confirmed value. For example, if _oval is 20 and the
		// user dragged to 30, the slider returns to 20.
		_val = _oval;
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_label.setProgress(_val-_min);
			}
		});
	}

	@Override
	public void endExecute(int taskid, TreeNode node) {
		
	}

    @Override
    public void changeLang(TreeNode node) {

    }
}
