/*
 * Fetches an HTTPS URL with a GET request on its own thread and reports to the given Handler with
 * a single message: what 0 with the body text as obj, or what -1 with no obj. The body is read
 * only for an HTTP 200 response, and its lines are joined without separators. The message is sent
 * from the finally block, so an I/O error also reaches the handler.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpsPostThread extends Thread {
    /**
     * SUCCESS and ERROR are only the default stored in mWhat; the messages sent by run use 0 and
     * -1 instead.
     */
    public static final int SUCCESS = 200;
    public static final int ERROR = 404;
    private Handler handler;
    private String httpUrl;
    private String result = "";
    private int mWhat;

    public HttpsPostThread(Handler handler, String httpUrl) {
        this.handler = handler;
        this.httpUrl = httpUrl;
        this.mWhat = SUCCESS;
    }

    public HttpsPostThread(Handler handler, String httpUrl, int what) {
        this.handler = handler;
        this.httpUrl = httpUrl;
        this.mWhat = what;
    }

    @Override
    public void run() {
        HttpsURLConnection conn = null;
        StringBuilder sb = new StringBuilder();
        try {
            URL url = new URL(httpUrl);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // For any status other than 200, the body is not read and result stays empty.
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                //conn.getInputStream()是一个输入流，需要一个输入流读取器
                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String readLine;
                // readLine strips line endings, so a two-line body "a" and "b" arrives as "ab".
                while ((readLine = br.readLine()) != null) {
                    sb.append(readLine);
                }
                result = sb.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // Message.obtain takes a message from Android's shared pool instead of allocating one.
            Message msg = Message.obtain();
            // A non-200 status, an error or an empty body leaves result empty and is reported here,
            // once, as failure. The constructors' mWhat value is not used.
            if( result.isEmpty() ){
                msg.what = -1;
                handler.sendMessage(msg);
            }else{
                msg.what = 0;
                // This is the same text as result, since sb is not changed after result is set.
                msg.obj = sb.toString();
                handler.sendMessage(msg);
            }
        }

    }
}
