/*
 * Wraps the WeChat open SDK for payment. init runs once, creating the IWXAPI from the top activity
 * and registering the configured app id. checkWexin, openWexin and payReq use _wx without a null
 * check, so init has to run first. payReq fills a PayReq from the server's order node and sends
 * it, recording the same pay flags as AliPayUtil.payReq; payRsp reads the result code stored under
 * "wxpay.flag" and shows the matching dialog.
 */
package com.mivenex.payment;

import android.util.Log;
import android.widget.Toast;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayUtil {
	public  static String      wxappid;
	/**
	 * Set before the SDK object is created, so a failed createWXAPI is not retried by later init
	 * calls.
	 */
	private static boolean     isinit = false;
	/**
	 * Records whether registerApp succeeded, so onRegister only retries after a failure.
	 */
	private static boolean     wxreg = false;
	private static IWXAPI      _wx;
	// IWXAPI 是第三方app和微信通信的openapi接口
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	public static void init() {
		if(!isinit) {
			isinit = true;
			wxappid = UtilsApp.gsAppCfg().get("application.third.weixin.appid");
			_wx = WXAPIFactory.createWXAPI(ConfigActivity.topActivity(), null);
			if(_wx != null) {
				 if(_wx.registerApp(wxappid)) { //将该app注册到微信
					 wxreg = true;
				 }else{
					 wxreg = false;
				 }
			}
		}
	}
	
	public static void onRegister() {
		// wxappid is null until init has run, so this also needs init first.
		if(!wxreg && !wxappid.isEmpty() && _wx != null) {
			 if(_wx.registerApp(wxappid)) { //将该app注册到微信
				 wxreg = true;
			 }else{
				 wxreg = false;
			 }
		}
	}
	
	public static void checkWexin() {
		int wxSdkVersion = _wx.getWXAppSupportAPI();
		// The reported API level is shown in hex in a long toast either way; only the text about
		// timeline support differs.
		if (wxSdkVersion >= TIMELINE_SUPPORTED_VERSION){
			Toast.makeText(MyApplication.getInstance(), "wxSdkVersion = " + Integer.toHexString(wxSdkVersion) + "\ntimeline supported", Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(MyApplication.getInstance(), "wxSdkVersion = " + Integer.toHexString(wxSdkVersion) + "\ntimeline not supported", Toast.LENGTH_LONG).show();
		}
	}
	
	public static void openWexin() {
		_wx.openWXApp();
	}

	public static boolean payReq(final TreeNode node){
		final PayReq req = new PayReq();
		genPayReq(req, node);
		UtilsVar.setPayJump("1");
		UtilsVar.setPaySsn(node.get("sys_ssn"));
		UtilsVar.setPayDate(DateTime.format("Ymd"));
		// Returns the SDK's boolean for the send itself, not the payment outcome.
		return _wx.sendReq(req);
	}

	public static void payRsp(){
		// An empty flag means no pending result. The flag is cleared before the switch, so each
		// result is handled once, though a non-numeric flag makes parseInt throw before it is
		// cleared.
		if(UtilsVar.getString("wxpay.flag").length() > 0) {
		    int errCode = Integer.parseInt(UtilsVar.getString("wxpay.flag"));
		    String message = UtilsVar.getString("wxpay.msg");
		    UtilsVar.setString("wxpay.flag", "");
		    switch (errCode) {
			case BaseResp.ErrCode.ERR_OK: {
				// Only success removes the top widget and records the time in seconds under
				// "pay.check." plus the current tid.
				ConfigActivity.topActivity().removeWidget();
				UtilsVar.setString("pay.check." + UtilsField.tid(), "" + System.currentTimeMillis()/1000);
				UtilsDialog.showAlert("支付成功", "微信支付成功！充值成功！！", "确定", null);
				Log.i("dbgwxpay", "------支付成功------"+message);
				break;
			}
			case BaseResp.ErrCode.ERR_USER_CANCEL: {
				Log.i("dbgwxpay", "----------用户取消支付------"+message);
				UtilsDialog.showAlert("支付失败", "用户取消支付！", "确定", null);
				break;
			}
			case BaseResp.ErrCode.ERR_SENT_FAILED: {
				UtilsDialog.showAlert("支付失败", "发送到微信失败！", "确定", null);
				Log.i("dbgwxpay", "------支付失败------"+message);
				break;
			}
			case BaseResp.ErrCode.ERR_AUTH_DENIED: {
				UtilsDialog.showAlert("支付失败", "用户没有授权！", "确定", null);
				Log.i("dbgwxpay", "------支付失败------"+message);
				break;
			}
			case BaseResp.ErrCode.ERR_UNSUPPORT: {
				Log.i("dbgwxpay", "----------当前微信版本不支持------"+message);
				UtilsDialog.showAlert("支付失败", "当前微信版本不支持！", "确定", null);
				break;
			}
			default: {
				UtilsDialog.showAlert("支付失败", "未知错误！请确认支付结果，请过一段时间查询后再操作！！", "确定", null);
				Log.i("dbgwxpay", "------支付失败------"+message);
				break;
			}
		    }
	    }
	}

	private static String buildTransaction(final String type) {
		// For example, type "pay" at 1234 ms gives "pay1234"; null gives just the millisecond
		// count.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private static void genPayReq(final PayReq req,final TreeNode node) {
 	    // Copies the seven order fields verbatim from the node; nothing is checked, so a missing
 	    // key passes through as whatever node.get returns.
 	    req.appId 		   = node.get("appid");
	    req.partnerId      = node.get("partnerid");
	    req.prepayId       = node.get("prepayid");
	    req.packageValue   = node.get("package");
	    req.nonceStr 	   = node.get("noncestr");
	    req.timeStamp 	   = node.get("timestamp");
	    req.sign 		   = node.get("sign");
	}
}
