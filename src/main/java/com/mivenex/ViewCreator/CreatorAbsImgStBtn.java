/*
 * Builds a status image button, optionally with a rotating ImageView drawn under it, and fires
 * CmdHelper.viewAction with the active status node _act. Pressing shows the selected image and,
 * when a rotate image is set, spins the overlay; releasing restores the normal image and stops the
 * spin. When the node's tkeep is above zero, the press starts a tkeep-millisecond hold timer plus
 * flashing and sound, and the action fires only if the timer runs out. When tkeep is zero and a
 * rotate image exists, the action fires at the end of a rotation that ran past 2900 ms; otherwise
 * a plain click fires it. The _keep counter ties each pending timer to the press that posted it.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

import java.util.List;

public class CreatorAbsImgStBtn extends IViewCreator {
	ImageButton _view;
	ImageView   _rotate;
	String      _imgNor;
	String      _imgSel;
	String      _imgRo;

	TreeNode	_act;
	int         _idx;

	/**
	 * tami holds the start time of the current rotation and is 0 when none runs, so repeated down
	 * or move events do not restart the spin.
	 */
	Animation animation;
	long tami = 0;

	/**
	 * The Handler is bound to the main looper, so timer callbacks run on the UI thread.
	 */
	private final Handler _htimer = new Handler(Looper.getMainLooper());
	/**
	 * _keep is bumped on every press, release and click. _pstart is nonzero while a hold timer is
	 * armed. _tdown is the time of the last hold start.
	 */
	int  _keep  = 0;
	long _pstart= 0;
	long _tdown = 0;
	private Runnable _timercb = null;

	/**
	 * 控件动态适应
	 */
	@Override
	public void onResize() {
		initSize();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
		lp.leftMargin = (int)il; // left
		lp.topMargin = (int)it; // top
		lp.width = (int)iw; // width
		lp.height = (int)ih; // height
		// The rotate overlay exists only if a default rotate image was set at create time.
		if (_rotate != null) {
			_rotate.setLayoutParams(lp);
		}
		_view.setLayoutParams(lp);
	}
	
	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode jNode,
			Rect rcBase, float factor) {
		super.create(idx, parent, jNode, rcBase, factor);
		_view = new ImageButton(parent.getContext());
		_idx = idx;
		_trans = parent.trans();
		_prect = new Rect(rcBase);
		_node = jNode;
		_parent = parent;

		initSize();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
		lp.leftMargin = (int)il; // left
		lp.topMargin = (int)it; // top
		lp.width = (int)iw; // width
		lp.height = (int)ih; // height

		_imgNor = _node.get("status.default.normal");
		_imgSel = _node.get("status.default.selected");
		_imgRo  = _node.get("status.default.rotate");

		// The overlay is created only when status.default.rotate names an image, so later rotate
		// images can only replace an existing overlay.
		if (!_imgRo.isEmpty()) {
			_rotate = new ImageView(parent.getContext());
			_rotate.setBackground(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgRo));
		}
		_act = _node.node("status.default");
		
		_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));
		_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                // Move events count as pressed. The _pstart and tami guards keep repeated moves
                // from rearming the timer or restarting the spin.
                if (event.getAction() == MotionEvent.ACTION_DOWN ||
					event.getAction() == MotionEvent.ACTION_HOVER_ENTER ||
					event.getAction() == MotionEvent.ACTION_BUTTON_PRESS ||
					event.getAction() == MotionEvent.ACTION_MOVE
                   ) {
                    // 处理按下后的逻辑
					if (_node.getInt("tkeep") > 0 && _pstart == 0) {
						// The counter is bumped before waitTimeout captures it. For example, press
						// sets _keep to 1 and the timer stores 1; a release makes it 2, so the
						// timer finds a mismatch and does nothing.
						_keep++;
						waitTimeout();
					}
					if (!_imgRo.isEmpty()) {
						CreatorAbsImgStBtn.this.startRotate();
					}
					if (!_imgSel.isEmpty()){
						_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgSel));
					}
                } else {
					// Any other action, such as up or cancel, disarms the hold, invalidates the
					// pending timer and restores the idle look.
					_pstart = 0;
					_keep++;
					stopWaitAmi();
					_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));
					CreatorAbsImgStBtn.this.stopRotate();
				}
				// Returning false lets the button's own click handling still run after this
				// listener.
				return false;
            }
		});

		// With a rotate image and no tkeep, no click listener is set, and the action comes only
		// from the rotation end check.
		if (_imgRo.isEmpty() || _node.getInt("tkeep") > 0) {
			_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_act != null) {
						// With tkeep set, a click only cancels the wait effects; the action fires
						// from the hold timer instead.
						if (_node.getInt("tkeep") > 0) {
							stopWaitAmi();
						} else {
							CmdHelper.viewAction(_idx, _act, null, _trans);
						}
					}
					_keep++;
					_pstart = 0;
				}
			});
		}
		if (!jNode.get("visibile.default").equals("1"))
			_view.setVisibility(View.GONE);

		// The overlay is added before the button, so the button is drawn on top of it.
		if (_rotate != null) {
			parent.addView(_rotate, lp);
		}
	    parent.addView(_view, lp);
		return 0;
	}

	private synchronized void startRotate() {
		if (_rotate == null) return;
		if (tami > 0) return;
		tami = System.currentTimeMillis();
		// The overlay spins about its own centre for 1000 ms and repeats twice, three turns of
		// about 3000 ms, which the 2900 ms check below relies on.
		animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		animation.setDuration(1*1000);              //时间，毫秒级别
		animation.setRepeatCount(2);                //重复次数
		animation.setFillAfter(true);               //保持动画结束后状态
		animation.setInterpolator(new AccelerateInterpolator());    //加速插值器

		_rotate.setVisibility(View.VISIBLE);
		_rotate.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The action fires only when the rotation lasted more than 2900 ms, roughly all
				// three turns, and tkeep is 0.
				if (tami > 0 && System.currentTimeMillis() - tami > 2900 && _node.getInt("tkeep") == 0) {
					CmdHelper.viewAction(_idx, _act, null, _trans);
				}
				tami = 0;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	private synchronized  void stopRotate() {
		if (animation != null) {
			animation.cancel();
			animation = null;
		}
		if (_rotate != null) {
			_rotate.setVisibility(View.GONE);
		}
	}

	public void waitRotate() {
		// Replaces any pending timer with one that hides the overlay 3000 ms from now.
		_pstart = System.currentTimeMillis();
		if (_timercb != null) {
			_htimer.removeCallbacks(_timercb);
		}
		_timercb = new Runnable() {
			int seq = _keep;
			@Override
			public void run() {
				stopRotate();
			}
		};
		_htimer.postDelayed(_timercb, 3000);
	}

	public void stopWaitAmi() {
		// Undoes startWaitAmi: it sets amstart to "0" on the current device, sends an update and
		// stops flashing with -1 on the creators found by amiid.
		String amid = _node.get("amiid");
		String midi = _node.get("sound");
		long   now  = System.currentTimeMillis();

		TreeNode cdev = UtilsField.curdev();
		if (cdev != null) {
			cdev.set("amstart", "0");
			UtilsField.sendUpdate(0, null);
		}
		if (!amid.isEmpty()) {
			List<IViewCreator> l = ViewHelper.getCreator2(_idx, amid);
			if (l != null) {
				for (IViewCreator i : l) {
					i.flashing(-1, _node.getInt("tkeep"));
				}
			}
			// With an amiid, the sound is cancelled only when this runs within 3000 ms of the hold
			// start. Without one, it is cancelled whenever a sound is set.
			if (now - _tdown < 3000 && _tdown > 0) {
				_tdown = 0;
				if (!midi.isEmpty()) {
					MediaUtil.onCalcel();
				}
			}
		} else {
			if (!midi.isEmpty()) {
				MediaUtil.onCalcel();
			}
			if (now - _tdown < 3000 && _tdown > 0) {
				_tdown = 0;
				if (!midi.isEmpty()) {
					MediaUtil.onCalcel();
				}
			}
		}
	}

	public void startWaitAmi() {
		String amid = _node.get("amiid");
		String midi = _node.get("sound");
		TreeNode cdev = UtilsField.curdev();
		if (cdev != null) {
			// Sets amstart to "1" on the current device and starts flashing with 1 on the linked
			// creators, passing tkeep.
			cdev.set("amstart", "1");
			UtilsField.sendUpdate(0, null);
		}
		if (!amid.isEmpty()) {
			List<IViewCreator> l = ViewHelper.getCreator2(_idx, amid);
			if (l != null) {
				for (IViewCreator i : l) {
					i.flashing(1, _node.getInt("tkeep"));
				}
			}
		}
		if (!midi.isEmpty()) {
			// The sound plays only if the node names one.
			MediaUtil.onMP(midi, _view.getContext(), 1);
		}
	}

	public void waitTimeout() {
		// The hold effects start before the timer is armed. Setting _pstart here blocks further
		// down or move events from rearming it.
		startWaitAmi();
		_pstart = System.currentTimeMillis();
		_tdown = _pstart;
		if (_timercb != null) {
			_htimer.removeCallbacks(_timercb);
		}
		_timercb = new Runnable() {
			int seq = _keep;
			@Override
			public void run() {
				// The action runs only if no press, release or click changed _keep since this
				// timer was posted.
				if (_keep == seq) {
					stopWaitAmi();
					CmdHelper.viewAction(_idx, _act, null, _trans);
				}
			}
		};
		_htimer.postDelayed(_timercb, _node.getInt("tkeep"));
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
	public boolean setField(TreeNode gNode) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode gNode) {
		boolean show = false;
		TreeNode nvis = _node.node("visibile");
		// visibile.field takes priority, and the widget's own field is used only when it is empty.
		String skey   = nvis.get("field");
		if (skey.isEmpty()) {
			skey = _node.get("field");
		}
		if (!skey.isEmpty()) {
			// Get Current Status
			String sfield  = gNode.get(skey);
			// 附加字段
			String sfield1 = nvis.get("field1");
			String sfield2 = nvis.get("field2");
			if (!sfield1.isEmpty()) {
				// The values of the extra fields are appended to the key. For example, "2"
				// followed by "1" looks up visibile.21 and then visibile.default.
				sfield += gNode.get(sfield1);
			}
			if (!sfield2.isEmpty()) {
				sfield += gNode.get(sfield2);
			}
			sfield = sfield.isEmpty() ? "default" : sfield;
			// Check Visibile
			String sf = nvis.get(sfield);
			if (sf.isEmpty()) {
				sf = nvis.get("default");
			}
			show = (sf.equals("1") || sf.equalsIgnoreCase("true"));
			if (show) {
				_view.setVisibility(View.VISIBLE);
			} else {
				_view.setVisibility(View.GONE);
			}
		}
		if (!show) return true;
		// Check Status
		TreeNode   nsta = _node.node("status");
		skey = _node.get("field");
		String skey1 = _node.get("field1");
		String skey2 = _node.get("field2");
		if (!skey.isEmpty()) {
			String val = gNode.get(skey);
			if (!skey1.isEmpty()) {
				val += gNode.get(skey1);
			}
			if (!skey2.isEmpty()) {
				val += gNode.get(skey2);
			}
			// An empty combined value uses the "empty" status when it has a normal image, and
			// "default" otherwise.
			if (val.isEmpty()) {
				if (nsta.get("empty.normal").isEmpty()) {
					val = "default";
				} else {
					val = "empty";
				}
			}
			if (nsta.get(val+".normal").isEmpty()) {
				nsta.get("default.normal");
				val = "default";
			}
			_act   = nsta.node(val);
			_imgNor = _act.get("normal");
			_imgSel = _act.get("selected");
			_imgRo  = _act.get("rotate");

			if (!_act.get("rotate").isEmpty() && !_act.get("rotate").equals(_imgRo)) {
				_imgRo = _act.get("rotate");
			}
			try {
				if (!_imgNor.isEmpty()) {
					_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));
				}
				// A new rotate image only updates an existing overlay. Exceptions from loading the
				// images are ignored, so the previous backgrounds stay.
				if (_rotate != null) {
					_rotate.setBackground(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgRo));
				}
			} catch (Exception e) {

			}

		}
		return true;
	}
}
