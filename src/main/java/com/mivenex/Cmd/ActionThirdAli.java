package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.payment.AliPayUtil;

/**
 * The "pay" method starts the Alipay payment of the order in the data's body (its result comes back
 * through AliPayUtil); the other methods do nothing. Every method reports success to the slot at once.
 */
public class ActionThirdAli implements IAction {
	protected TreeNode _cfg;
	protected int _slot; //第一个脚本索引
	@Override
	public String type() {
		return "fldcmp";
	}
	@Override
	public int execute(TreeNode cfg,TreeNode node,int slot,int vid){
		String method = cfg.get("method");
		String mode = cfg.get("mode");
		_slot	= slot;
		_cfg = cfg;
		if(method.equals("bind")){
		}else if(method.equals("login")){
		}else if(method.equals("share")){
		}else if(method.equals("pay")){
			AliPayUtil.payReq(node.node("body"));
		}
		// The trailing true is the same extra flag the scanner action passes when reporting.
		CmdHelper.sendMessage(_slot,0,null,true);
		return 0;
	}

	@Override
	public void finish(TreeNode cfg,TreeNode node){
	}

	Handler hCall = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			CmdHelper.sendMessage(_slot,-1,null);
		}
	};
}
