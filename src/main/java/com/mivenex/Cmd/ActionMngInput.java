/*
 * Shows a modal input dialog whose texts all come from language keys prefixed by the configured
 * info value, and reports to the slot only once the user acts. OK with text stores the value in
 * the shared swap store and in the command map, scaled when a multiply key is defined. Empty text,
 * cancel, the back key or an unparsable number report -1. The click and key handlers share the
 * dialog, edit field and back-key listener through fields.
 */
package com.mivenex.Cmd;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

public class ActionMngInput implements IAction, IAction.Delegate {
	protected TreeNode _cfg;
	protected int _slot;
	protected TreeNode _map;

	@Override
	public String type() {
		return "fldcmp";
	}

	Handler h1 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			CmdHelper.sendMessage(_slot, -1, null);
		}
	};

	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		String title = cfg.get("info");
		_cfg = cfg;
		_slot = slot;
		_map = map;

		// execute returns before the user responds; the slot's result is sent later from a click
		// or key handler.
		createLoadingDialog(title);
		return 0;
	}

	@Override
	public void finishExecute(int slot, TreeNode tn) {
	}

	@Override
	public void beginExecute(int slot, TreeNode ret) {
	};

	public void endExecute(int slot, TreeNode ret) {
	};

	public void exceptinExecute(int slot, TreeNode tn) {
	};

	@Override
	public void finish(TreeNode cfg, TreeNode response) {
	}

	Dialog loadingDialog;
	EditText edit;

	public Dialog createLoadingDialog(final String info) {
		LayoutInflater inflater = LayoutInflater.from(ConfigActivity
				.topActivity());
		View v = inflater.inflate(R.layout.dialog_input, null);// 得到加载view
		RelativeLayout layout = (RelativeLayout) v
				.findViewById(R.id.dialog_view);// 加载布局
		Button btnOK = (Button) v.findViewById(R.id.ok);
		Button btnCancel = (Button) v.findViewById(R.id.cancel);
		TextView label = (TextView) v.findViewById(R.id.label);
		TextView unit = (TextView) v.findViewById(R.id.unit);
		TextView title = (TextView) v.findViewById(R.id.title);
		edit = (EditText) v.findViewById(R.id.editText);
		// Every label is looked up as info plus a suffix, so info "x" reads x.ok, x.cancel,
		// x.unit, x.title and x.label.
		btnOK.setText(Lang.get(info + ".ok"));
		btnCancel.setText(Lang.get(info + ".cancel"));
		unit.setText(Lang.get(info + ".unit"));
		title.setText(Lang.get(info + ".title"));
		label.setText(Lang.get(info + ".label"));

		loadingDialog = new Dialog(ConfigActivity.topActivity(),
				R.style.loading_dialog);// 创建自定义样式dialog

		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(layout, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));// 设置布局
		Window window = loadingDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the dialog spans the width and takes the
		// height of its content.
		lp.width = -1;
		lp.height = -2;
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		window.setWindowAnimations(R.style.PopWindowAnimStyle);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingDialog.dismiss();
				if (!edit.getText().toString().isEmpty()) {
					// The name of the target field also comes from the language table, under
					// info.field.
					String field = Lang.get(info + ".field");
					String value = edit.getText().toString();
					UtilsApp.gsSwap().set(field, value);
					// A non-empty multiply entry scales the number: input 2.5 with multiply 100
					// stores "250.0" in the map, while the swap store keeps the raw text.
					if (!Lang.get(info + ".multiply").isEmpty()) {
						if (value.isEmpty())
							_map.set(field, "0");
						else {
							try {
								_map.set(field,
										(Float.parseFloat(value) * Float.parseFloat(Lang
												.get(info + ".multiply"))) + "");
							} catch (NumberFormatException e) {
								// A non-numeric input or multiplier reports -1 after the dialog is
								// already dismissed, and the raw value stays in the swap store.
								UtilsDialog.hideWaiting();
								CmdHelper.sendMessage(_slot, -1, null);
								return;
							}
						}

					} else {
						_map.set(field, value);
					}
					CmdHelper.sendMessage(_slot, 0, null);
				} else {
					UtilsDialog.hideWaiting();
					CmdHelper.sendMessage(_slot, -1, null);
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingDialog.dismiss();
				UtilsDialog.hideWaiting();
				CmdHelper.sendMessage(_slot, -1, null);
			}
		});

		loadingDialog.setOnKeyListener(dlbBack);

		// Showing is posted to the UI thread, while the building above runs on the calling thread.
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			public void run() {
				loadingDialog.show();// 显示
			}
		});
		return loadingDialog;
	}

	/**
	 * Consumes every back-key event so the system never dismisses the dialog; only the key release
	 * cancels, so one press reports -1 once.
	 */
	DialogInterface.OnKeyListener dlbBack = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode != KeyEvent.KEYCODE_BACK)
				return false;
			if (event.getAction() == KeyEvent.ACTION_UP) {
				loadingDialog.dismiss();
				UtilsDialog.hideWaiting();
				CmdHelper.sendMessage(_slot, -1, null);
			}
			return true;
		}
	};

}
