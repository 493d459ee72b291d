package com.mivenex.Cmd;

import com.mivenex.Utils.UtilsMsg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP requests of SendHttps, off the main thread: "HTTPGET" fetches the request's URL
 * (_domain), any other method posts the request text to it. The answer's body goes back to the
 * request's handler; an unknown host or refused connection is answered EC0120, a timeout
 * EC0121, any other failure or status EC0122.
 */
public class ConnHttps {
    private static final ExecutorService _worker = Executors.newCachedThreadPool();

    public static int putRequest(final CmdRequest req) {
        _worker.execute(new Runnable() {
            @Override
            public void run() {
                exchange(req);
            }
        });
        return 0;
    }

    static void exchange(CmdRequest req) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(req._domain).openConnection();
            int timeout = req._timeout > 0 ? req._timeout : 15000;
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            if (!"HTTPGET".equals(req._method)) {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(req._req.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                UtilsMsg.process(req, 1, "EC0122");
                return;
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) > 0)
                    buf.write(b, 0, n);
            }
            UtilsMsg.process(req, 0, new String(buf.toByteArray(), StandardCharsets.UTF_8));
        } catch (SocketTimeoutException e) {
            UtilsMsg.process(req, 1, "EC0121");
        } catch (UnknownHostException | java.net.ConnectException e) {
            UtilsMsg.process(req, 1, "EC0120");
        } catch (IOException | RuntimeException e) {
            UtilsMsg.process(req, 1, "EC0122");
        } finally {
            if (con != null)
                con.disconnect();
        }
    }
}
