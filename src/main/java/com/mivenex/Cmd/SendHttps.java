/*
 * Sends a transaction over HTTP(S) through ConnHttps, and offers a blocking helper for plain GET
 * downloads. The updchk code gets a GET with an empty body to the update URL. Every other code is
 * POSTed over HTTPS to the server URL, with a body from CmdBuilder.getHttp. Replies go to the
 * inherited hCall handler.
 */
package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SendHttps extends SendJson {
	/**
	 * Set by setDelegate and used only for beginExecute in send. onRequestCompleted here is empty,
	 * so finishExecute is never called.
	 */
	private IAction.Delegate _call;

	public int send(String trcd, TreeNode cfg, TreeNode keys, int mode, int slot) {
		CmdRequest req = new CmdRequest();
		if (_call != null)
			_call.beginExecute(0, keys);
		req._ip = Server.getIp();
		req._port = Server.getPortCmd();
		req._timeout = Server.getTimeout();
		req._slot = slot;
		req._mode = mode;
		req._trcd = trcd;
		if (trcd.equals("updchk")) {
			req._domain = Distribute.getUpdateUrl();
			req._method = "HTTPGET";
			req._req = "";
		} else {
			req._domain = Server.getUrl();
			req._method = "HTTPSPOST";
			req._req = CmdBuilder.getHttp(trcd, keys);
		}
		_mode = mode;
		_cfg = cfg;
		_slot = slot;
		_req = req;
		req._h = hCall;
		ConnHttps.putRequest(req);
		return 0;
	}

	public void setDelegate(IAction.Delegate call) {
		_call = call;
	}

	public void onRequestCompleted(int err, String errmsg) {
	}

	/**
	 * Blocks the calling thread, with 5 s connect and read timeouts, and returns the body only on
	 * status 200. Any other status or any exception yields an empty string. The body is read in
	 * 128-byte chunks, and each chunk is converted to a String on its own.
	 */
	public static String httpGet(String file) {
		StringBuffer sb = new StringBuffer();
		URL url;
		String urlStr = file;
		try {
			url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);//设置超时间为5秒
			conn.setReadTimeout(5000);//设置读取数据超时为5秒
			conn.setUseCaches(true);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "application/text");
			conn.addRequestProperty("Connection", "Keep-Alive");
			conn.connect();//连接
			//取得输入流并读取
			if (200 == conn.getResponseCode()) {
				byte[] data = new byte[128];
				InputStream is = conn.getInputStream();
				while (true) {
					int len = is.read(data);
					if (len == -1)
						break;
					sb.append(new String(data, 0, len));
				}
				return sb.toString();
			} else {
				Log.e("UtilsApp", "文件下载失败");
			}
		} catch (Exception e) {
		}
		return "";
	}

	@Override
	public String type() {
		return "cmdtcp";
	}
}
