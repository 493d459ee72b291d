/*
 * Builds one list-style row inside the given rect. The row holds a label, a text field and a
 * button, and its label and button texts come through Lang. Pressing the button registers this
 * creator with the top activity through setCallView and then starts CaptureActivity for a result.
 * setField(String) fills the text field, and setField(TreeNode) copies the text into a TreeNode
 * under the node's "field" key. The hSend delegate runs a second flow: when idx 0 finishes,
 * onStart begins a 60-second countdown on the button, posted to the main looper, and other
 * outcomes clear the flags the countdown checks.
 */
package com.mivenex.ViewCreator;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.View.MyRelativeLayout;
import com.karics.library.zxing.android.CaptureActivity;

public class CreatorScanCode extends IViewCreator {
	// 类变量，私有
	RelativeLayout _layout;
	TextView _label; // 名称
	EditText _text; // 输入内容
	int _input; // 输入类型
	Button _button; // 扫描
	
	// 扫描相关的全局变量
	private static final int REQUEST_CODE_SCAN = 0;//扫描二维码
	
	// 倒计时相关的全局变量
	long _flag = 0; // 倒计时标志
	long _timer = 0; // 计时开始时间
	
	public CreatorScanCode() {
	}

	@Override
	public int create(int vid, MyRelativeLayout parent, TreeNode node, Rect rect, float scale) {
		//
		float labelWidthDIP = node.getFloat("scale"); // 标签宽度占比
		String str;

		_vidx = vid;
		_trans = parent.trans();
        _prect = new Rect(rect);

		_node = node;
		_parent = parent;
		_layout = new RelativeLayout(parent.getContext());
		_label = new TextView(parent.getContext());
		_text = new EditText(parent.getContext());
		_button = new Button(parent.getContext());

        _label.setText(Lang.get(node, "label"));
        // The raw "hint" value is checked first, so an empty value leaves the field without any
        // hint; a non-empty value is translated through Lang before use.
        if (!(str=_node.get("hint")).isEmpty())
        	_text.setHint(Lang.get(_node.get("hint")));
		_button.setText(Lang.get(node, "valid"));
		
		// Label
		styleLabel(_label);

		// Text
		styleText(_text);

		// 按钮
		styleButton(_button);
		
		//
		styleListBackground(_layout, rect);
		styleSeparator(_layout, rect);
		addListIcon(_layout,rect);

		// Label
		setListLabelLayoutParams(_layout, _label, rect);

		// Text
		setListTextBottomLayout(_layout, _text, _button, rect, scale);

		// LayoutParms
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The margins move the row to the rect's origin inside the parent, and the explicit width
        // and height replace the MATCH_PARENT values given to the constructor.
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        params.width = rect.width();
        params.height = rect.height();
		parent.addView(_layout, params);
		
		// 按钮
		_button.setOnClickListener(btnClick);
		
		// 检查是否可以调用摄像头
		Utils.canCamera();
		
		// The row fills exactly the given rect, so its height is the space consumed.
		return rect.height();
	}
	
	@Override
	public boolean updateField(TreeNode info) {
		return true;
	}
	
	@Override
	public boolean verify() {
		return false;
	}
	
	@Override
	public void setField(String value) {
		_text.setText(value);
	}
	
	@Override
	public boolean setField(TreeNode info) {
		// This returns false when there is no target node, so the caller can tell that nothing was
		// written.
		if (_text != null && info != null) {
			info.set(_node.get("field"), _text.getText().toString());
			return true;
		}
		return false;
	}
	
	@Override
	public String getLabel() {
		return _node.get("field");
	}
	
	@Override
	public void onDestroy() {
	}
	
	/*
	 * 下面是收到的事件
	 */
	
	// 扫描
	private View.OnClickListener btnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// setCallView runs before startActivityForResult, so this creator is already
			// registered when the scan screen opens; the request code is REQUEST_CODE_SCAN (0).
			Intent intent = new Intent(ConfigActivity.topActivity(), CaptureActivity.class);
			ConfigActivity.topActivity().setCallView(CreatorScanCode.this);
			ConfigActivity.topActivity().startActivityForResult(intent, REQUEST_CODE_SCAN);
		}
	};
	
	// 倒计时
	protected Handler handler = new Handler(Looper.getMainLooper());
	protected Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// This measures elapsed time from _timer, not from the tick count. For example, 12,500
			// ms after onStart, dact / 1000 is 12, so the button shows "48". Ticks repeat every
			// 1000 ms until 60,000 ms have passed or _flag is cleared elsewhere. Either of those
			// restores the translated "valid" text and stops rescheduling.
			long dact = System.currentTimeMillis() - _timer;
			
			if (_flag > 0 && dact < 60000) {
				_button.setText("" + (60 - dact / 1000));
				handler.postDelayed(this, 1000);
			} else {
				_flag = 0;
				_button.setText(Lang.get(_node, "valid"));
			}
		}
	};
	
	/**
	 * _timer and _flag must be set before the first post, or the runnable would see the countdown
	 * as finished. The button shows "60" at once, and the first tick a second later shows "59".
	 */
	void onStart() {
		_timer = System.currentTimeMillis();
		_flag = 1;
		_button.setText("60");
		handler.postDelayed(runnable, 1000);
	}
	
	IAction.Delegate hSend = new IAction.Delegate() {
		@Override
		public void beginExecute(int idx, TreeNode res) {
		};
		
		@Override
		public void finishExecute(int idx, TreeNode res) {
			// Only index 0 starts the countdown. Any other index, and exceptinExecute as well,
			// zeroes _flag and _timer, so a running countdown ends on its next tick.
			if (idx == 0)
				onStart();
			else {
				_flag = 0;
				_timer = 0;
			}
		}
		
		@Override
		public void exceptinExecute(int idx, TreeNode res) {
			_flag = 0;
			_timer = 0;
		}
		
		@Override
		public void endExecute(int idx, TreeNode res) {
		}
	};
	
}
