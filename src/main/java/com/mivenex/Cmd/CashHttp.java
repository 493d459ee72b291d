/*
 * postCash starts a background thread that reads ble.log from the folder returned by
 * FileLoader.getPath and POSTs its text to Server.getPortLog(). It then hides the waiting dialog
 * on the UI thread and shows the "sent" alert if the server answered 200. _postOk is written by
 * httpPOST on the worker thread before the UI runnable is posted, which is how the runnable sees
 * the result.
 */
package com.mivenex.Cmd;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.FileLoader;
import com.mivenex.Utils.Server;
import com.mivenex.export.UtilsDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class CashHttp {
    public static void postCash(){
        HttpsThread httpsThread = new HttpsThread();
        httpsThread.start();
    }

    private static HttpsThread _conn;
    public static class HttpsThread extends Thread {
        @Override
        public void run() {
            postCrash();
        }

        // 读取ble.log日志内容并调用HTTP上传
        private boolean postCrash() {
            try {
                String folder = FileLoader.getPath();
                // This return happens before any UI call, so the waiting dialog is left as it is.
                if (folder == null || folder.isEmpty()) return false;
                File crashFile = new File(folder, "ble.log");
                char[] chTmp = new char[4096];
                int nRead;
                StringBuffer sb = new StringBuffer();
                BufferedReader br = new BufferedReader(new FileReader(crashFile));
                // Reads in 4096-char chunks and stops after the first read shorter than a full
                // chunk. A 10,000-char log is read as 4096, 4096 and 1808 chars.
                do {
                    nRead = br.read(chTmp);
                    if (nRead > 0) {
                        sb.append(chTmp, 0, nRead);
                    }
                    if (nRead < 4096) nRead = 0;
                } while (nRead > 0);
                String content = sb.toString();
                // An empty log causes no request and no alert; the waiting dialog is still hidden.
                if (!content.isEmpty()) {
                    httpPOST(content);
                    // This runs only after httpPOST has returned, so _postOk already holds the
                    // result of this upload.
                    MainActivity._mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UtilsDialog.hideWaiting();
                            if (_postOk) UtilsDialog.showAlert("lang.alert.ble.sendlog", null);
                        }
                    });
                } else {
                    hideWaitingOnUi();
                }
            } catch (Exception e) {
                e.printStackTrace();
                hideWaitingOnUi();
            }
            // Returns false on every path, and run ignores the value.
            return false;
        }

        private boolean _postOk;

        private void hideWaitingOnUi() {
            MainActivity._mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UtilsDialog.hideWaiting();
                }
            });
        }

        /**
         * Adds to the list every plain file in sPath whose name begins with "crash". A folder that
         * cannot be listed adds nothing.
         */
        private void getFiles(ArrayList<File> array, String sPath) // 得到目录下的crash文件
        {
            File[] file = new File(sPath).listFiles();
            if (file == null) return;
            for (int i = 0; i < file.length; i++) {
                if (file[i].isFile() && file[i].getName().substring(0, 5).compareTo("crash") == 0) {
                    array.add(file[i]);
                }
            }
        }//end getFiles

        /**
         * Sends the text as the raw request body, using the platform default charset. On a 200
         * reply the response body is read and then discarded.
         */
        private void httpPOST(String content) {
            try {
                URL url = new URL(Server.getPortLog());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST"); //请求方法为POST
                byte[] bypes = content.getBytes();  // 获得上传的数据
                OutputStream os = conn.getOutputStream(); //获得输出流
                os.write(bypes); //开始写数据
                os.close();   //关闭输出流
                int code = conn.getResponseCode(); //从网络资源取得响应码
                // This is set before the response is read, so an exception while reading still
                // leaves _postOk true.
                _postOk = code == 200;
                if (code == 200) { //判断与网络资源是否连接成功
                    StringBuffer buffer = new StringBuffer();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String str = null;
                    while ((str = reader.readLine()) != null) {
                        buffer.append(str);
                        buffer.append("\n");
                    }
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                UtilsDialog.hideWaiting();
            }
        }//end httpPOST
    }// end HttpsThread
}
