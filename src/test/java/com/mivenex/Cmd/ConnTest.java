package com.mivenex.Cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.AppHarness;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** ConnHttps and ConnTcp against servers on this machine's loopback. */
@RunWith(RobolectricTestRunner.class)
public class ConnTest {
    final String[] answer = new String[1];

    CmdRequest request(String url, int port) {
        CmdRequest r = new CmdRequest();
        r._domain = url;
        r._port = port;
        r._req = "{\"code\":\"1\"}";
        r._timeout = 3000;
        r._h = new Handler(Looper.getMainLooper(), m -> {
            answer[0] = m.arg1 == 0 ? ((CmdRequest) m.obj)._rsp : (String) m.obj;
            return true;
        });
        return r;
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void httpsPostsAndReportsARefusal() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/do", x -> {
            byte[] b = ("got " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
        ConnHttps.putRequest(request("http://127.0.0.1:" + http.getAddress().getPort() + "/do", 0));
        AppHarness.waitFor(() -> answer[0] != null);
        http.stop(0);
        assertEquals("got {\"code\":\"1\"}", answer[0]);

        answer[0] = null;
        ConnHttps.putRequest(request("http://127.0.0.1:" + freePort() + "/do", 0));
        AppHarness.waitFor(() -> answer[0] != null);
        assertEquals("EC0120", answer[0]);
    }

    @Test
    public void configHttpsFetchesTheRequestAndAQueueCheckDoesNotWait() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/cfg", x -> {
            byte[] b = "cfg 1".getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
        ConfigHttps.putRequest(request("http://127.0.0.1:" + http.getAddress().getPort() + "/cfg", 0));
        AppHarness.waitFor(() -> answer[0] != null);
        http.stop(0);
        assertEquals("cfg 1", answer[0]);
        assertNull(Executors.newSingleThreadExecutor().submit(ConfigHttps::getRequest).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void tcpFramesTheExchangeAndReportsARefusal() throws Exception {
        try (ServerSocket srv = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = srv.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] len = new byte[8];
                    in.readFully(len);
                    byte[] body = new byte[Integer.parseInt(new String(len))];
                    in.readFully(body);
                    OutputStream out = s.getOutputStream();
                    out.write(String.format("%08d", body.length + 4).getBytes());
                    out.write(("got " + new String(body)).getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            ConnTcp.putRequest(request("127.0.0.1", srv.getLocalPort()));
            AppHarness.waitFor(() -> answer[0] != null);
        }
        assertEquals("got {\"code\":\"1\"}", answer[0]);

        answer[0] = null;
        ConnTcp.putRequest(request("127.0.0.1", freePort()));
        AppHarness.waitFor(() -> answer[0] != null);
        assertEquals("EC0120", answer[0]);
    }
}
