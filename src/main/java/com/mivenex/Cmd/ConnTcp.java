package com.mivenex.Cmd;

import com.mivenex.Utils.UtilsMsg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The command link: each request is sent on its own connection, in the frame ConnTcpStatus uses
 * (the body's length in eight decimal digits, then the body), and the one answer frame goes back
 * to the request's handler. Requests run one after another on the foreground queue; one that
 * waited past its expiry is answered EC0121 without being sent. A connection that cannot be
 * made is answered EC0120, a read that times out EC0121, a broken link EC0122.
 */
public class ConnTcp {
    static final Queue FG = new Queue();

    public static int putRequest(CmdRequest req) {
        FG.put(req);
        return 0;
    }

    static class Queue {
        private final ExecutorService _worker = Executors.newSingleThreadExecutor();

        void put(final CmdRequest req) {
            _worker.execute(new Runnable() {
                @Override
                public void run() {
                    if (req._expire > 0 && System.currentTimeMillis() > req._expire) {
                        UtilsMsg.process(req, 1, "EC0121");
                        return;
                    }
                    exchange(req);
                }
            });
        }
    }

    static void exchange(CmdRequest req) {
        Socket s = connect(req);
        if (s == null) {
            UtilsMsg.process(req, 1, "EC0120");
            return;
        }
        try {
            s.setSoTimeout(req._timeout > 0 ? req._timeout : 15000);
            OutputStream out = s.getOutputStream();
            byte[] body = req._req.getBytes(StandardCharsets.UTF_8);
            out.write(String.format("%08d", body.length).getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            req._tmsend = System.currentTimeMillis();
            InputStream in = s.getInputStream();
            int len = Integer.parseInt(new String(read(in, 8), StandardCharsets.US_ASCII).trim());
            UtilsMsg.process(req, 0, new String(read(in, len), StandardCharsets.UTF_8));
        } catch (SocketTimeoutException e) {
            UtilsMsg.process(req, 1, "EC0121");
        } catch (IOException | NumberFormatException e) {
            UtilsMsg.process(req, 1, "EC0122");
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /** Tries the domain, the second and third domain, then the address, as ConnTcpStatus does. */
    static Socket connect(CmdRequest req) {
        for (String host : new String[] {req._domain, req._domain2, req._domain3, req._ip}) {
            if (host == null || host.isEmpty())
                continue;
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, req._port), 10000);
                return s;
            } catch (IOException | IllegalArgumentException e) {
                try {
                    s.close();
                } catch (IOException e2) {
                }
            }
        }
        return null;
    }

    static byte[] read(InputStream in, int len) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[512];
        while (len > 0) {
            int n = in.read(b, 0, Math.min(len, b.length));
            if (n < 0)
                throw new IOException("link closed");
            buf.write(b, 0, n);
            len -= n;
        }
        return buf.toByteArray();
    }
}
