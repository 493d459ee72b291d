/*
 * Runs one HTTP GET at a time on its own thread and passes the result to UtilsMsg.process. On
 * success it passes status 0 with the body text; on failure it passes status 1 with an error code.
 * putRequest starts the thread only when none is running, and the thread clears the shared _conn
 * when it finishes.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.UtilsMsg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ConfigHttps {
	/**
	 * The running fetch thread, or null when idle. A request that arrives while a thread runs is
	 * dropped, and putRequest still returns 0.
	 */
	private static HttpsThread _conn;
    /**
     * Holds up to 30 requests; putRequest never adds to it, so getRequest finds it empty unless
     * something else adds a request.
     */
    private static BlockingQueue<CmdRequest> _bq = new ArrayBlockingQueue<CmdRequest> (30);
    
    public static class HttpsThread extends Thread {
		private CmdRequest _req;
		public HttpsThread(CmdRequest req)
		{
			_req = req;
		}

		@Override
		public void run() {
			// run fetches the request, then clears the slot.
			GetHttp();
			_conn = null;
		}
		
		private void GetHttp()
		{
            try {
    			// _domain is used as the full URL, and the body lines are joined without their
    			// line breaks.
    			URL url = new URL(_req._domain);
    			HttpURLConnection con = (HttpURLConnection) url.openConnection();
    			// A connect timeout after 5000 ms reports EC0177; an unknown host reports EC0120,
    			// and any other exception reports 000000.
    			con.setConnectTimeout(5000);
    			con.getInputStream();
    			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
    			StringBuffer buffer = new StringBuffer();	   
    			while (true) {
    				String l = reader.readLine();
    				if (l == null)
    					break;
    				buffer.append(l);
    			}								
    			UtilsMsg.process(_req, 0, buffer.toString());
            } catch(SocketTimeoutException Ex) {
            	UtilsMsg.process(_req, 1, "EC0177");
            } catch (UnknownHostException e) {
            	UtilsMsg.process(_req, 1, "EC0120");
				e.printStackTrace();
			} catch (Exception e) {
            	UtilsMsg.process(_req, 1, "000000");
				e.printStackTrace();
			}
		}
		
		private void GetHttps()
		{}

    }
 
	public static void Execute()
	{
		
	}
	
	public static synchronized int putRequest(CmdRequest req) {
		if (_conn != null)
			return 0;
		
		_conn = new HttpsThread(req);
		_conn.start();
		return 0;
	}
	
	public static CmdRequest getRequest() {
		CmdRequest tp = null;
		
        try {
			tp = _bq.poll(0, TimeUnit.MILLISECONDS);
		} catch (NoSuchElementException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        // Returns null when no request is queued; it does not wait for one.
        return tp;
	}

}
