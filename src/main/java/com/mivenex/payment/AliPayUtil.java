/*
 * Runs an Alipay payment and reports its outcome. payReq records the pay-jump flag, the order's
 * sys_ssn and today's date in UtilsVar. It then calls PayTask.payV2 on a new thread with the
 * node's "package" string, and the result map comes back to mHandler as an SDK_PAY_FLAG message.
 * The handler turns resultStatus into user feedback; only on 9000 does it store the payment time
 * for the current tid and pop the controller.
 */
package com.mivenex.payment;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.util.Map;

public class AliPayUtil {
	static final int SDK_PAY_FLAG = 0;
	static final int SDK_AUTH_FLAG = 1;
	
	public static void init() {

	}

	public static void payReq(final TreeNode node) {
		final String orderInfo = node.get("package");
		UtilsVar.setPayJump("1");
		UtilsVar.setPaySsn(node.get("sys_ssn"));
		UtilsVar.setPayDate(DateTime.format("Ymd"));

		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				
				PayTask alipay = new PayTask(MainActivity._mainActivity);
				Map<String, String> result = alipay.payV2(orderInfo, true);
				Log.i("msp", result.toString());

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		// 在后台线程中调用支付
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Created without a Looper, so it handles messages on the looper of the thread that first
	 * loads this class.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// msg.obj is the map returned by payV2, hence the unchecked cast.
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();

				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// Stores the time in whole seconds (milliseconds divided by 1000) as a string
					// under "pay.check." plus the current tid.
					UtilsVar.setString("pay.check." + UtilsField.tid(), "" + System.currentTimeMillis() / 1000);
					UtilsDialog.showAlert("支付成功", "支付宝支付成功！充值成功！！", "确定", null);
					ControllerHelper.popControler(true);
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						// Every status other than 9000 only shows a short toast, and the
						// controller stays open.
						Toast.makeText(MyApplication.getInstance(), "支付结果因为支付渠道原因或者系统原因还在等待支付结果确认", Toast.LENGTH_SHORT).show();
					} else if (TextUtils.equals(resultStatus, "6001")) {
						// 用户中途取消
						Toast.makeText(MyApplication.getInstance(), "用户支付取消", Toast.LENGTH_SHORT).show();
					} else if (TextUtils.equals(resultStatus, "6002")) {
						// 网络连接出错
						Toast.makeText(MyApplication.getInstance(), "网络连接出错", Toast.LENGTH_SHORT).show();
					} else if (TextUtils.equals(resultStatus, "4000")) {
						// 其它支付错误
						Toast.makeText(MyApplication.getInstance(), "支付错误", Toast.LENGTH_SHORT).show();
					} else {
						// 其它支付错误
						Toast.makeText(MyApplication.getInstance(), "其它错误", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
			default:
				break;
			}
		};
	};
}
