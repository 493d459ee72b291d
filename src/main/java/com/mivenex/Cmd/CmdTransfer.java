/*
 * Applies a server reply tree to local settings. For the actions, application, widget and
 * dictionary values, it compares the reply with the stored appcfg value. A changed action list
 * runs that action when the app config has it, while the other three are saved under a matching
 * _get key. Flags set to "1" then copy pay info, the whole app config or one device's config, and
 * save the config afterwards.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

public class CmdTransfer {
	
	
	public static void checkResp(TreeNode root) {
		if (root == null)
			return;
		
		// An empty value means the reply carries nothing for that key, so the stored value is left
		// as it is.
		if (!root.get("app.actions").isEmpty()) {
			if (!UtilsVar.getString("appcfg.actions").equals(root.get("app.actions"))) {
				String acs = root.get("app.actions");
				if (UtilsApp.gsAppCfg().has(acs))
					CmdHelper.ctrlAction(acs, -1, "");
			}
		}
		if (!root.get("app.application").isEmpty()) {
			if (!UtilsVar.getString("appcfg.application").equals(root.get("app.application"))) {
				UtilsVar.setString("appcfg.application_get", root.get("app.application"));
			}
		}
		if (!root.get("app.widget").isEmpty()) {
			if (!UtilsVar.getString("appcfg.widget").equals(root.get("app.widget"))) {
				UtilsVar.setString("appcfg.widget_get", root.get("app.widget"));
			}
		}
		if (!root.get("app.dict").isEmpty()) {
			if (!UtilsVar.getString("appcfg.dict").equals(root.get("app.dict"))) {
				UtilsVar.setString("appcfg.dict_get", root.get("app.dict"));
			}
		}
		
		//更新支付信息
		if (root.get("app.updpay").equals("1")) {
			TreeNode tp = UtilsApp.gsAppCfg().node("payinfo");
			TreeNode tp1 = root.node("app.pay");
			for (String key1 : tp1.enumerator(-1))
				tp.set(key1, tp1.get(key1));
		}
		
		//更新app配置
		if (root.get("app.updappcfg").equals("1")) {
			TreeNode ta = root.node("appcfg");
			TreeNode tb = UtilsApp.gsRuntime().node("config");
			tb.copy(ta);
			UtilsField.saveConfig();
		}
		
		//更新设备配置
		if (root.get("app.upddevcfg").equals("1")) {
			TreeNode ta = root.node("devcfg");
			TreeNode tb = UtilsField.getDevice(ta.get("tid"));
			if (tb != null && ta != null) {
				tb.copy(ta);
				UtilsField.saveConfig();
			}
		}
	}
}
