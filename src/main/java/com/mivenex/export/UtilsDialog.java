/*
 * Builds and shows the app's modal dialogs: one-button alerts, two-button confirms and layouts
 * with up to four buttons. Each button press is reported by sending an empty message (what 0) to a
 * Handler the caller supplies. Most entry points form a chain: a Config form reads the node's
 * "info" key, a key form resolves it through Lang.node, and a node form reads title, message and
 * button1 to button4. The final form then inflates the layout, wires the buttons and shows the
 * dialog on the top activity's UI thread. Every dialog built here is non-cancelable and uses the
 * static dlbBack key listener, whose currentTime field tracks back presses across all of them.
 * When the config's application.system.dialog is "style", colours, text sizes and backgrounds come
 * from the widget.root.dialog entries.
 */
package com.mivenex.export;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.core.R;

public class UtilsDialog {
	private static RelativeLayout _root;
	private static TextView _text;

	/**
	 * Main-looper handler that calls ControllerHelper.popControler(true) on any message, whatever
	 * its what value, so passing it as a button callback pops the controller once that button is
	 * pressed.
	 */
	static Handler popControllerHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			ControllerHelper.popControler(true);
		}
	};

	/**
	 * Main-looper handler that stores "1" under the "lience" key through UtilsVar.setString on any
	 * message, so passing it as a callback records that the button was pressed.
	 */
	static Handler licenseHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			UtilsVar.setString("lience", "1");
		}
	};
	public static void showLience() {
	}

	public static AlertDialog _cldialog;

	/**
	 * Both showWaiting and hideWaiting delegate to the top activity and return without doing
	 * anything when there is no top activity.
	 */
	public static void showWaiting() {
		if (ConfigActivity.topActivity() == null)
			return;
		ConfigActivity.topActivity().showWaiting();
	}

	public static void hideWaiting() {
		if (ConfigActivity.topActivity() == null)
			return;
		ConfigActivity.topActivity().hideWaiting();
	}

	/**
	 * The return code becomes the dialog title and the return message the body. An empty code or
	 * message therefore makes showAlert skip the dialog and fire the handler at once.
	 */
	public static void showResponse(TreeNode node, Handler handler) {
		String code = UtilsField.getRetCode(node);
		String msg = UtilsField.getRetMsg(node);
		showAlert(code, msg, Lang.get("lang.common.ok"), handler);
	}

	/**
	 * Reads the node's "info" entry as a language key and shows the alert stored under it; the
	 * other Config forms follow the same pattern.
	 */
	public static void showAlertConfig(TreeNode node, Handler handler) {
		String key = node.get("info");
		showAlert(key, handler);
	}

	/**
	 * The code itself becomes the title and Lang.getMsg(code) the message, with the common OK
	 * label on the button.
	 */
	public static void showAlertCode(String code, Handler handler) {
		String msg = Lang.getMsg(code);
		showAlert(code, msg, Lang.get("lang.common.ok"), handler);
	}

	/**
	 * Resolves the key through Lang.node and shows the title and message found in that node.
	 */
	public static void showAlert(String key, Handler handler) {
		TreeNode node = Lang.node(key);
		showAlert(node, handler);
	}

	/**
	 * Only title and message are read from the node; the button always gets the lang.common.ok
	 * label, so the node needs no button entries.
	 */
	public static void showAlert(TreeNode node, Handler handler) {
		String title = node.get("title");
		String message = node.get("message");
		showAlert(title, message, Lang.get("lang.common.ok"), handler);
	}

	private static Dialog dlgConfirm, dlgAlert;
	/**
	 * Time in milliseconds of the last back press that dlbBack answered with the exit toast. It
	 * starts at 0 and is shared by every dialog because the listener is static.
	 */
	private static long currentTime;

	/**
	 * Shows a single-button alert and sends what 0 to callback when the button is pressed, or
	 * straight away when no dialog is shown. title and message must be non-null, since isEmpty is
	 * called on both.
	 */
	public static void showAlert(final String title, final String message, String btnText, final Handler callback) {

		UtilsTips.hideTips();
		
		// An empty title or message means there is nothing to show, so the callback fires
		// immediately and the caller's flow still continues.
		if (title.isEmpty() || message.isEmpty()) {
			if (callback != null)
				callback.sendEmptyMessage(0);
			return;
		}

		// When UtilsField.oprConfirm() is 0 or negative, the message appears as a short centred
		// toast instead of a dialog. The callback then fires without waiting for the user, and the
		// title is not shown in this mode.
		if(UtilsField.oprConfirm() <= 0) {
			ToastUtil.makeText(ConfigActivity.topActivity(), message, Toast.LENGTH_SHORT, Gravity.CENTER);
			if (callback != null)
				callback.sendEmptyMessage(0);
			return;
		}
		
		UtilsTips.hideTips();
		
		LayoutInflater inflater = LayoutInflater.from(ConfigActivity.topActivity());
		final View view = inflater.inflate(R.layout.dialog_alert, null);

		final RelativeLayout dialogView = (RelativeLayout) view.findViewById(R.id.dialog_view);

		TextView tvTitle = (TextView) view.findViewById(R.id.title);
		TextView tvMsg = (TextView) view.findViewById(R.id.msg);
		final Button btnOk = (Button) view.findViewById(R.id.ok);

		tvTitle.setText(title);

		tvMsg.setText(message);
		btnOk.setText(btnText);

		// Style mode takes the title and message colour and size, the panel background layer and
		// the OK button image from the app config. It also clears the default backgrounds of the
		// title bar and the divider line.
		if (UtilsApp.gsAppCfg().get("application.system.dialog").equals("style")) {
			tvTitle.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.title.color")));
			tvTitle.setTextSize(
					DensityUtil.dip2px(tvTitle.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.title.size")));
			tvMsg.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.message.color")));
			tvMsg.setTextSize(
					DensityUtil.dip2px(tvMsg.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.message.size")));

			dialogView.setAlpha(1);
			dialogView.setBackgroundDrawable(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.dialog.layer")));
			btnOk.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(dialogView.getContext(),
					UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
			view.findViewById(R.id.title_layout).setBackgroundResource(0);;
			view.findViewById(R.id.LinearLayoutx_line).setBackgroundResource(0);;
		}

		// A new Dialog is built on every call, so repeated calls stack separate dialogs; each
		// button listener closes only the dialog it was created with.
		final Dialog dlgAlert = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// onClick runs on the UI thread, where runOnUiThread executes the runnable at
				// once, so the dialog is already dismissed when the callback's message is sent.
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dlgAlert.hide();
						dlgAlert.dismiss();
					}
				});
				if (callback != null)
					callback.sendEmptyMessage(0);
			}
		});

		// Non-cancelable, so the back key alone cannot close the dialog. The only ways out are the
		// button and the double-back logic in dlbBack.
		dlgAlert.setCancelable(false);
		dlgAlert.setContentView(dialogView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		dlgAlert.setOnKeyListener(dlbBack);
		
		// Showing runs through the top activity's runOnUiThread, and any exception from show() is
		// discarded. If showing fails, no dialog appears and the callback is never sent.
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					dlgAlert.show();
				}
				catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Resolves the node's "info" key to a language node that must carry title, message, button1 as
	 * the OK label and button2 as the cancel label.
	 */
	public static void showConfirmConfig(TreeNode node, Handler handler, Handler cancelHandler) {
		String key = node.get("info");
		showConfirm(key, handler, cancelHandler);
	}

	public static void showConfirm(String key, Handler handler, Handler cancelHandler) {
		TreeNode node = Lang.node(key);
		showConfirm(node, handler, cancelHandler);
	}

	/**
	 * The node must be non-null, since get is called on it directly; button1 labels OK and button2
	 * labels cancel.
	 */
	public static void showConfirm(TreeNode node, Handler handler, Handler cancelHandler) {
		String title = node.get("title");
		String message = node.get("message");
		String btnOk = node.get("button1");
		String btnCancel = node.get("button2");
		// The node itself is passed on so the final overload can check its txncode for the
		// start-delay slider.
		showConfirm(node, title, message, btnOk, btnCancel, handler, cancelHandler);
	}

	/**
	 * Adds the start-delay picker to a confirm layout: one text label per configured value in the
	 * info container and a SeekBar beneath them. The chosen value is kept in the swap node's
	 * "stopdelay" entry.
	 */
	public static void setStart(View view) {
		int valcnt = UtilsApp.gsAppCfg().getInt("application.start.count");
		RelativeLayout tvinfo = (RelativeLayout) view.findViewById(R.id.info);
		TreeNode appcfg = UtilsApp.gsAppCfg();
        // Nothing is added when the layout has no info container or when application.start.count
        // is 0.
        if(tvinfo == null || valcnt == 0)
        	return;
		// Usable width is the main activity's width less 36 dp on each side, split evenly among
		// the labels. Example: if _width is 1080 and 36 dp converts to 108 px, sbw is 864; with 4
		// values each label is 216 px wide at left margins 0, 216, 432 and 648.
		float sbw = MainActivity._width - 2 * DensityUtil.dip2px(MainActivity._mainActivity, 36);
		float tvw = sbw / valcnt;
		RelativeLayout.LayoutParams rlp;
		int ccw = tvinfo.getLayoutParams().width;
		SeekBar busseekcor = (SeekBar)ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.widget_slider, null);
		// The bar's range is 0 to valcnt. It starts in the middle (valcnt / 2, e.g. 2 for 4
		// values) until a label matching the current value moves it.
		busseekcor.setMax(valcnt);
		busseekcor.setProgress(valcnt / 2);
		TreeNode npreq = UtilsField.curdev();
		String curval = "";
		// The current value comes from the current device's "stopdelay", then its
		// "lloc.stopdelay", then the config default application.start.def. Each source is used
		// only if the ones before it are empty, and a null device goes straight to the default.
		if(npreq != null) {
			curval = npreq.get("stopdelay");
			if(curval.isEmpty())
				curval = npreq.get("lloc.stopdelay");
		}
		if(curval.isEmpty())
			curval = UtilsApp.gsAppCfg().get("application.start.def");
		for(int i = 0; i < valcnt; i++) {
			TextView tvtime = new TextView(ConfigActivity.topActivity());
			rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			rlp.leftMargin = (int)(i * tvw);
			rlp.topMargin = DensityUtil.dip2px(MainActivity._mainActivity, 5);
			rlp.width = (int)tvw;
			rlp.height = DensityUtil.dip2px(MainActivity._mainActivity, 25);
			// Labels read application.start.val1 to application.start.valN, so the label at index
			// i shows value i + 1 followed by the minute unit.
			String valttl = "application.start.val" + (i + 1);
			tvtime.setText(appcfg.get(valttl) + Lang.get("lang.unit.minute"));
			tvtime.setGravity(Gravity.CENTER_HORIZONTAL);
			tvinfo.addView(tvtime, rlp);
			// A label whose value equals the current one moves the bar to that index; if several
			// labels match, the last one wins.
			if(appcfg.get(valttl).equals(curval))
				busseekcor.setProgress(i);
		}
		// The starting value is written before any user move, so the swap entry holds a value even
		// if the bar is never touched.
		UtilsApp.gsSwap().set("stopdelay", curval);
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// The bar sits 30 dp down, below the 25 dp tall labels placed at 5 dp. It starts 10 dp in
		// and is 20 dp narrower than the label row.
		rlp.leftMargin = DensityUtil.dip2px(MainActivity._mainActivity, 10);
		rlp.topMargin = DensityUtil.dip2px(MainActivity._mainActivity, 30);
		rlp.width = (int)sbw - DensityUtil.dip2px(MainActivity._mainActivity, 10) * 2;
		rlp.height = DensityUtil.dip2px(MainActivity._mainActivity, 30);
		tvinfo.addView(busseekcor, rlp);
		//进度改变监听
		busseekcor.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress p reads the key of the label at index p, application.start.val + (p + 1),
				// so progress 2 stores application.start.val3.
				String valttl = "application.start.val" + (progress + 1);
				UtilsApp.gsSwap().set("stopdelay", UtilsApp.gsAppCfg().get(valttl));
			}
		});
	}
	/**
	 * 显示对话框
	 */
	public static void showConfirm(TreeNode node, final String title, final String message, final String btnOk, final String btnCancel,
			final Handler handler, final Handler cancelHandler) {
		// Builds a two-button confirm from dialog_confirm. OK sends what 0 to handler and cancel
		// sends it to cancelHandler; either handler may be null, in which case the button only
		// closes the dialog.
		LayoutInflater inflater = LayoutInflater.from(ConfigActivity.topActivity());
		final View view = inflater.inflate(R.layout.dialog_confirm, null);

		final RelativeLayout dialogView = (RelativeLayout) view.findViewById(R.id.dialog_view);
		final RelativeLayout titleView = (RelativeLayout) view.findViewById(R.id.title_layout);

		UtilsTips.hideTips();
		
		// Only transaction 303120 with application.start.delay set to "1" gets the start-delay
		// slider. A null node skips the check, so callers without a node can pass null here.
		if(node != null && node.get("txncode").equals("303120") && UtilsApp.gsAppCfg().get("application.start.delay").equals("1")) {
			setStart(view);
		}
		
		final Dialog dlgAlert = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
		TextView tvTitle = (TextView) view.findViewById(R.id.title);
		TextView tvMsg = (TextView) view.findViewById(R.id.msg);
		Button mBtnOK = (Button) view.findViewById(R.id.ok);
		Button mBtnCancel = (Button) view.findViewById(R.id.cancel);

		tvTitle.setText(title);
		tvMsg.setText(message);
		mBtnOK.setText(btnOk);

		if (UtilsApp.gsAppCfg().get("application.system.dialog").equals("style")) {
			tvTitle.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.title.color")));
			tvTitle.setTextSize(
					DensityUtil.dip2px(tvTitle.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.title.size")));
			tvMsg.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.message.color")));
			tvMsg.setTextSize(
					DensityUtil.dip2px(tvMsg.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.message.size")));

			titleView.setBackgroundResource(0);
			dialogView.setAlpha(1);
			dialogView.setBackgroundDrawable(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.dialog.layer")));

			mBtnOK.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(dialogView.getContext(),
					UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
			mBtnCancel.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(dialogView.getContext(),
					UtilsApp.gsAppCfg().node("widget.root.dialog.button.cancel.image")));
		}

		// Each button hides and dismisses its own dialog before posting to its handler, so the
		// message is sent after the dialog has been told to close.
		mBtnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgAlert.hide();
				dlgAlert.dismiss();
				if (handler != null)
					handler.sendEmptyMessage(0);
			}
		});

		mBtnCancel.setText(btnCancel);
		mBtnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgAlert.hide();
				dlgAlert.dismiss();
				if (cancelHandler != null)
					cancelHandler.sendEmptyMessage(0);
			}

		});
		dlgAlert.setCancelable(false);
		dlgAlert.setContentView(dialogView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		// dlbBack lets a quick double back press log out and pop the controller even while this
		// dialog is showing.
		dlgAlert.setOnKeyListener(dlbBack);
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					dlgAlert.show();
				}
				catch (Exception e) {
				}
			}
		});
	}

	/**
	 * The node's "info" key names the language node that holds title, message and button1 to
	 * button4.
	 */
	public static void showConfirmAlertConfig(TreeNode node, Handler back, Handler forward, Handler logout, Handler cancelHandler) {
		String key = node.get("info");
		showConfirmAlert(key, back, forward, logout, cancelHandler);
	}

	public static void showConfirmAlert(String key, Handler back, Handler forward, Handler logout, Handler cancelHandler) {
		TreeNode node = Lang.node(key);
		showConfirmAlert(node, back, forward, logout, cancelHandler);
	}

	/**
	 * button1 to button4 fill the back, forward, logout and cancel labels. The node is passed on
	 * for the 303120 start-delay check.
	 */
	public static void showConfirmAlert(TreeNode node, Handler backHandler, Handler forwardHandler, Handler logoutHandler, Handler cancelHandler) {
		String title = node.get("title");
		String message = node.get("message");
		String back = node.get("button1");
		String forward = node.get("button2");
		String logout = node.get("button3");
		String cancel = node.get("button4");
		UtilsDialog.showConfirmAlert(node, title, message, back, forward, logout, cancel, backHandler, forwardHandler, logoutHandler, cancelHandler);

	}

	/**
	 * 显示对话框
	 */
	public static void showConfirmAlert(TreeNode node, final String title, final String message, final String back, final String forward,
										final String logout, final String cancel, final Handler backHandler, final Handler forwardHandler,
										final Handler logoutHandler, final Handler cancelHandler) {
		// The layout depends on which labels are set. Example: with cancel empty and logout
		// "Logout", dialog_confirm2 is used; btn1 shows back, btn2 shows forward and the cancel
		// button shows the logout label. With both empty, dialog_confirm puts back on ok and
		// forward on cancel.
		LayoutInflater inflater = LayoutInflater.from(ConfigActivity.topActivity());
		UtilsTips.hideTips();

		View layout;
		// cancel and logout must be non-null, since the layout choice calls isEmpty on both.
		if (!cancel.isEmpty())
			layout = inflater.inflate(R.layout.dialog_confirm3, null);
		else if (!logout.isEmpty())
			layout = inflater.inflate(R.layout.dialog_confirm2, null);
		else
			layout = inflater.inflate(R.layout.dialog_confirm, null);

		if(node != null && node.get("txncode").equals("303120") && UtilsApp.gsAppCfg().get("application.start.delay").equals("1")) {
			setStart(layout);
		}

		final View view = layout;
		final RelativeLayout dialogView = (RelativeLayout) view.findViewById(R.id.dialog_view);
		final RelativeLayout titleView = (RelativeLayout) view.findViewById(R.id.title_layout);
		final Dialog dlgAlert = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);

		TextView tvTitle = (TextView) view.findViewById(R.id.title);
		TextView tvMsg = (TextView) view.findViewById(R.id.msg);

		Button btnOne = null, btnTwo = null, btnThree = null;
		Button mBtnCancel = (Button) view.findViewById(R.id.cancel);

		// The title is red by default; style mode below replaces this with the configured title
		// colour.
		tvTitle.setTextColor(ConfigActivity.topActivity().getResources().getColor(R.color.red));
		tvTitle.setText(title);
		tvMsg.setText(message);
		// Every present button first gets a state-dependent background built from
		// widget.root.dialog.button.layer. In the four-button layout, the cancel button's
		// background is then set again from widget.root.dialog.button.cancel.layer.
		TreeNode node_button=UtilsApp.gsAppCfg().node("widget.root.dialog.button.layer");
		if (!cancel.isEmpty()) {
			btnOne = (Button) view.findViewById(R.id.btn1);
			btnTwo = (Button) view.findViewById(R.id.btn2);
			btnThree = (Button) view.findViewById(R.id.btn3);
			mBtnCancel.setText(cancel);

			btnOne.setBackground(DensityUtil.getLayerStatus(node_button));
			btnTwo.setBackground(DensityUtil.getLayerStatus(node_button));
			btnThree.setBackground(DensityUtil.getLayerStatus(node_button));
			mBtnCancel.setBackground(DensityUtil.getLayerStatus(node_button));
			mBtnCancel.setBackgroundDrawable(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.dialog.button.cancel.layer")));

		} else if (!logout.isEmpty()) {
			btnOne = (Button) view.findViewById(R.id.btn1);
			btnTwo = (Button) view.findViewById(R.id.btn2);
			mBtnCancel.setText(logout);

			btnOne.setBackground(DensityUtil.getLayerStatus(node_button));
			btnTwo.setBackground(DensityUtil.getLayerStatus(node_button));
			mBtnCancel.setBackground(DensityUtil.getLayerStatus(node_button));
		} else {
			// In the smallest layout only btnOne exists, so btnTwo and btnThree stay null and
			// their setup below is skipped.
			btnOne = (Button) view.findViewById(R.id.ok);
			mBtnCancel.setText(forward);

			btnOne.setBackground(DensityUtil.getLayerStatus(node_button));
			mBtnCancel.setBackground(DensityUtil.getLayerStatus(node_button));
		}

		// Style mode overrides colours, sizes and backgrounds from config. Each numbered button
		// present gets the OK image, while the cancel button gets the cancel image.
		if (UtilsApp.gsAppCfg().get("application.system.dialog").equals("style")) {
			tvTitle.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.title.color")));
			tvTitle.setTextSize(DensityUtil.dip2px(tvTitle.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.title.size")));
			tvMsg.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.message.color")));
			tvMsg.setTextSize(DensityUtil.dip2px(tvMsg.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.message.size")));

			dialogView.setAlpha(1);
			dialogView.setBackgroundDrawable(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.dialog.layer")));
			titleView.setBackgroundResource(0);
			view.findViewById(R.id.title_layout).setBackgroundResource(0);

			btnOne.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(dialogView.getContext(),
				UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
			if(btnTwo != null)
				btnTwo.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(dialogView.getContext(),
					UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
			if(btnThree != null)
				btnThree.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(dialogView.getContext(),
					UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
			mBtnCancel.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(dialogView.getContext(),
				UtilsApp.gsAppCfg().node("widget.root.dialog.button.cancel.image")));
		}

		// btnOne always shows the back label and reports to backHandler, whichever layout was
		// chosen.
		if(btnOne != null) {
			btnOne.setText(back);
			btnOne.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					dlgAlert.hide();
					dlgAlert.dismiss();
					if (backHandler != null)
						backHandler.sendEmptyMessage(0);
				}
			});
		}

		// btnTwo exists only in the two larger layouts and carries the forward label there; in the
		// smallest layout the forward label sits on the cancel button instead.
		if(btnTwo != null) {
			btnTwo.setText(forward);
			btnTwo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					dlgAlert.hide();
					dlgAlert.dismiss();
					if (forwardHandler != null)
						forwardHandler.sendEmptyMessage(0);
				}
			});
		}

		// btnThree exists only when the cancel label is set, and then carries the logout label.
		if(btnThree != null) {
			btnThree.setText(logout);
			btnThree.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dlgAlert.hide();
					dlgAlert.dismiss();
					if (logoutHandler != null)
						logoutHandler.sendEmptyMessage(0);
				}
			});
		}

		mBtnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cancel button reports to the first non-null of cancelHandler, logoutHandler
				// and forwardHandler, skipping cancel or logout when its label is empty. This
				// matches the label it may carry in the smaller layouts.
				dlgAlert.dismiss();
				if (!cancel.isEmpty() && cancelHandler != null) {
					cancelHandler.sendEmptyMessage(0);
				} else if (!logout.isEmpty() && logoutHandler != null) {
					logoutHandler.sendEmptyMessage(0);
				} else if (forwardHandler != null) {
					forwardHandler.sendEmptyMessage(0);
				}
			}
		});
		// Non-cancelable like the other dialogs, so the back key goes to dlbBack instead of
		// closing the dialog.
		dlgAlert.setCancelable(false);
		dlgAlert.setContentView(dialogView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		dlgAlert.setOnKeyListener(dlbBack);
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					dlgAlert.show();
				}
				catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Shared key listener for every dialog here. The first back press shows the exit toast and is
	 * consumed; a second press within 2 seconds logs out and pops the controller.
	 */
	static DialogInterface.OnKeyListener dlbBack = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Keys other than back are left unconsumed for the dialog's normal handling.
			if (keyCode != KeyEvent.KEYCODE_BACK)
				return false;
			// The listener receives both the down and the up event of a press, and each one runs
			// this timing check.
			long currentTimels = System.currentTimeMillis();
			Log.i("DialogOnKeyListener",""+currentTimels);
			// A gap over 150 ms and under 2000 ms counts as the second press. Example: after a
			// press recorded at 10000, one at 10800 (gap 800) logs out. One at 10100 (gap 100) is
			// answered with the toast again and restarts the window.
			if ((currentTimels - currentTime < 2000) && (currentTimels -currentTime > 150)) {
				// Login state is set to 0 before the controller is popped, and returning false
				// leaves the event unconsumed.
				UtilsField.setLogin(0);
				ControllerHelper.popControler(true);
				return false;
			}
			else {
				ToastUtil.makeText(ConfigActivity.topActivity(), Lang.get("lang.tooltip.exit"), Toast.LENGTH_SHORT, -1);
				// Only presses answered with the toast update currentTime, so the 2-second window
				// runs from the most recent toast.
				currentTime = currentTimels;
				return true;
			}
		}
	};
	/**
	 * The node's "info" key names the language node that holds title, message and button1 to
	 * button4 for showConfirm2.
	 */
	public static void showConfirm2Config(TreeNode node, Handler handler, Handler secondHandler, Handler thirdHandler, Handler cancelHandler) {
		String key = node.get("info");
		showConfirm2(key, handler, secondHandler, thirdHandler, cancelHandler);
	}

	public static void showConfirm2(String key, Handler handler, Handler secondHandler, Handler thirdHandler, Handler cancelHandler) {
		TreeNode node = Lang.node(key);
		showConfirm2(node, handler, secondHandler, thirdHandler, cancelHandler);
	}

	/**
	 * button1 to button4 become the first, second, third and cancel labels. Unlike
	 * showConfirmAlert, no node reaches the final overload, so this dialog never adds the
	 * start-delay slider.
	 */
	public static void showConfirm2(TreeNode node, Handler handler, Handler secondHandler, Handler thirdHandler, Handler cancelHandler) {
		String title = node.get("title");
		String message = node.get("message");
		String btnOne = node.get("button1");
		String btnTwo = node.get("button2");
		String btnThree = node.get("button3");
		String btnCancel = node.get("button4");
		showConfirm2(title, message, btnOne, btnTwo, btnThree, btnCancel, handler, secondHandler, thirdHandler, cancelHandler);
	}

	/**
	 * 显示对话框
	 */
	public static void showConfirm2(final String title, final String message, final String btnOne, final String btnTwo, final String btnThree,
									final String btnCancel, final Handler handler, final Handler secondHandler, final Handler thirdHandler,
									final Handler cancelHandler) {
		// Uses the same layout rule as showConfirmAlert: a cancel label selects dialog_confirm3,
		// otherwise a third label selects dialog_confirm2, otherwise dialog_confirm is used.
		// btnCancel must be non-null, and btnThree too when btnCancel is empty.
		LayoutInflater inflater = LayoutInflater.from(ConfigActivity.topActivity());
		UtilsTips.hideTips();
		View layout;
		if (!btnCancel.isEmpty())
			layout = inflater.inflate(R.layout.dialog_confirm3, null);
		else if (!btnThree.isEmpty())
			layout = inflater.inflate(R.layout.dialog_confirm2, null);
		else
			layout = inflater.inflate(R.layout.dialog_confirm, null);

		final View view = layout;
		final RelativeLayout dialogView = (RelativeLayout) view.findViewById(R.id.dialog_view);
		final Dialog dlgConfirm = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);

		TextView tvTitle = (TextView) view.findViewById(R.id.title);
		TextView tvMsg = (TextView) view.findViewById(R.id.msg);

		Button firstbtn = null, secondbtn = null, thirdbtn = null;
		Button cancelbtn = (Button) view.findViewById(R.id.cancel);

		tvTitle.setText(title);

		tvMsg.setText(message);
		// The label that has no button of its own goes on the cancel button: btnThree in the
		// middle layout and btnTwo in the smallest one. In those layouts thirdbtn, and in the
		// smallest also secondbtn, stay null.
		if (!btnCancel.isEmpty()) {
			firstbtn = (Button) view.findViewById(R.id.btn1);
			secondbtn = (Button) view.findViewById(R.id.btn2);
			thirdbtn = (Button) view.findViewById(R.id.btn3);
			cancelbtn.setText(btnCancel);
		} else if (!btnThree.isEmpty()) {
			firstbtn = (Button) view.findViewById(R.id.btn1);
			secondbtn = (Button) view.findViewById(R.id.btn2);
			cancelbtn.setText(btnThree);
		} else {
			firstbtn = (Button) view.findViewById(R.id.ok);
			cancelbtn.setText(btnTwo);
		}

		// Style mode puts the OK image on every numbered button present and the cancel image on
		// the cancel button.
		if (UtilsApp.gsAppCfg().get("application.system.dialog").equals("style")) {
			tvTitle.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.title.color")));
			tvTitle.setTextSize(DensityUtil.dip2px(tvTitle.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.title.size")));
			tvMsg.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.message.color")));
			tvMsg.setTextSize(DensityUtil.dip2px(tvMsg.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.message.size")));

			dialogView.setAlpha(1);
			dialogView.setBackgroundDrawable(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.dialog.layer")));
			view.findViewById(R.id.title_layout).setBackgroundResource(0);

			firstbtn.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(dialogView.getContext(),
					UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
			if (secondbtn != null)
				secondbtn.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(dialogView.getContext(),
						UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
			if (thirdbtn != null)
				thirdbtn.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(dialogView.getContext(),
						UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
			cancelbtn.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(dialogView.getContext(),
					UtilsApp.gsAppCfg().node("widget.root.dialog.button.cancel.image")));
		}

		// Each numbered button reports only to its own handler; a null handler means the button
		// just closes the dialog.
		if (firstbtn != null) {
			firstbtn.setText(btnOne);
			firstbtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dlgConfirm.hide();
					dlgConfirm.dismiss();
					if (handler != null)
						handler.sendEmptyMessage(0);
				}
			});
		}

		if (secondbtn != null) {
			secondbtn.setText(btnTwo);
			secondbtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dlgConfirm.hide();
					dlgConfirm.dismiss();
					if (secondHandler != null)
						secondHandler.sendEmptyMessage(0);
				}
			});
		}

		if (thirdbtn != null) {
			thirdbtn.setText(btnThree);
			thirdbtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dlgConfirm.hide();
					dlgConfirm.dismiss();
					if (thirdHandler != null)
						thirdHandler.sendEmptyMessage(0);
				}
			});
		}

		cancelbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlgConfirm.hide();
				dlgConfirm.dismiss();
				// The cancel button reports to cancelHandler, thirdHandler or secondHandler,
				// testing label and handler in that order; a null handler falls through to the
				// next test. Example: with btnCancel "" and btnThree "Later", a set thirdHandler
				// receives what 0, matching the Later label the button shows.
				if (!btnCancel.isEmpty() && cancelHandler != null)
					cancelHandler.sendEmptyMessage(0);
				else if (!btnThree.isEmpty() && thirdHandler != null)
					thirdHandler.sendEmptyMessage(0);
				else if (!btnTwo .isEmpty() && secondHandler != null)
					secondHandler.sendEmptyMessage(0);

			}
		});

		dlgConfirm.setCancelable(false);
		dlgConfirm.setContentView(dialogView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
				dlgConfirm.setOnKeyListener(dlbBack);
		// As in the other dialogs, show() runs on the UI thread and any exception it throws is
		// dropped.
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					dlgConfirm.show();
				}
				catch (Exception e) {
				}
			}
		});
	}

	/**
	 * The node's "info" key names a language node with title, message and button1 to button3.
	 */
	public static void showConfirm2AlertConfig(TreeNode node, Handler btn1, Handler btn2, Handler cancel) {
		String key = node.get("info");
		showConfirm2Alert(key, btn1, btn2, cancel);
	}

	public static void showConfirm2Alert(String key, Handler btn1, Handler btn2, Handler cancel) {
		TreeNode node = Lang.node(key);
		showConfirm2Alert(node, btn1, btn2, cancel);
	}

	/**
	 * button3 labels the cancel button; this variant has no fourth label.
	 */
	public static void showConfirm2Alert(TreeNode node, Handler btn1, Handler btn2, Handler cancel) {
		String title = node.get("title");
		String message = node.get("message");
		String btnOne = node.get("button1");
		String btnTwo = node.get("button2");
		String btnCancel = node.get("button3");
		showConfirm2Alert(title, message, btnOne, btnTwo, btnCancel, btn1, btn2, cancel);
	}

	/**
	 * 显示对话框
	 */
	public static void showConfirm2Alert(final String title, final String message, final String btnOne, final String btnTwo, final String btnCancel,
										 final Handler btn1, final Handler btn2, final Handler cancel) {
		// Always uses dialog_confirm2, with two numbered buttons and a cancel button that each
		// send what 0 to their own handler; any handler may be null.
		LayoutInflater inflater = LayoutInflater.from(ConfigActivity.topActivity());

		View layout = inflater.inflate(R.layout.dialog_confirm2, null);

		final View view = layout;
		final RelativeLayout dialogView = (RelativeLayout) view.findViewById(R.id.dialog_view);
		final Dialog dlgConfirm = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
		UtilsTips.hideTips();
		TextView tvTitle = (TextView) view.findViewById(R.id.title);
		TextView tvMsg = (TextView) view.findViewById(R.id.msg);

		Button firstbtn = (Button) view.findViewById(R.id.btn1);
		Button secondbtn = (Button) view.findViewById(R.id.btn2);
		Button cancelbtn = (Button) view.findViewById(R.id.cancel);

		tvTitle.setText(title);
		tvMsg.setText(message);
		firstbtn.setText(btnOne);
		// The title is red by default and is replaced by the configured colour in style mode.
		tvTitle.setTextColor(ConfigActivity.topActivity().getResources().getColor(R.color.red));
		if (UtilsApp.gsAppCfg().get("application.system.dialog").equals("style")) {
			tvTitle.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.title.color")));
			tvTitle.setTextSize(DensityUtil.dip2px(tvTitle.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.title.size")));
			tvMsg.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.message.color")));
			tvMsg.setTextSize(DensityUtil.dip2px(tvMsg.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.message.size")));

			dialogView.setAlpha(1);
			dialogView.setBackgroundDrawable(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.dialog.layer")));
			view.findViewById(R.id.title_layout).setBackgroundResource(0);

			if (secondbtn != null)
				secondbtn.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(dialogView.getContext(),
						UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
			firstbtn.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(dialogView.getContext(),
					UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
			cancelbtn.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(dialogView.getContext(),
					UtilsApp.gsAppCfg().node("widget.root.dialog.button.cancel.image")));
		}

		firstbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlgConfirm.hide();
				dlgConfirm.dismiss();
				if (btn1 != null)
					btn1.sendEmptyMessage(0);
			}
		});

		secondbtn.setText(btnTwo);
		secondbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlgConfirm.hide();
				dlgConfirm.dismiss();
				if (btn2 != null)
					btn2.sendEmptyMessage(0);
			}
		});

		// The cancel button reports only to cancel, with none of the fallback to other handlers
		// that showConfirm2 uses.
		cancelbtn.setText(btnCancel);
		cancelbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlgConfirm.hide();
				dlgConfirm.dismiss();
				if (cancel != null)
					cancel.sendEmptyMessage(0);
			}
		});

		dlgConfirm.setCancelable(false);
		dlgConfirm.setContentView(dialogView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		dlgConfirm.setOnKeyListener(dlbBack);
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					dlgConfirm.show();
				}
				catch (Exception e) {
				}
			}
		});
	}
}
