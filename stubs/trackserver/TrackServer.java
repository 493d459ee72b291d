/*
 * Stand-in for the tracking server the app talks to (a server that commands other machines, not
 * rebuilt here). It listens on loopback: the command link and the status link (TCP, each message
 * its length in eight digits then the text) and HTTP. It checks each request's HMAC as the app
 * signs it, keeps users, devices, positions, history, fences and messages in memory from
 * server.json beside it, and answers each transaction code of the sample configuration from that
 * state. Ports come from server.json ("ports").
 */
package trackserver;

import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TrackServer {
    public static final String DATA = "stubs/trackserver/server.json";

    final TreeNode data = new TreeNode();
    final TreeNode sessions = new TreeNode();   // uid -> ssk, txnkey
    final SecureRandom random = new SecureRandom();
    ServerSocket cmd, status;
    HttpServer http;
    volatile boolean running;
    volatile long version;                     // bumped on every change of a device

    public static void main(String[] args) throws IOException {
        new TrackServer(args.length > 0 ? args[0] : DATA).start();
    }

    public TrackServer(String dataFile) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataFile).toPath()), StandardCharsets.UTF_8);
        if (!TreeJson.parse(data, text))
            throw new IOException("not JSON: " + dataFile);
    }

    /** The server's state: users, devices, history, fences, messages. */
    public TreeNode data() {
        return data;
    }

    public synchronized void start() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        cmd = new ServerSocket(data.getInt("ports.cmd"), 50, lo);
        status = new ServerSocket(data.getInt("ports.status"), 50, lo);
        http = HttpServer.create(new InetSocketAddress(lo, data.getInt("ports.http")), 0);
        http.createContext("/", this::onHttp);
        running = true;
        http.start();
        accept(cmd, false);
        accept(status, true);
    }

    public synchronized void stop() {
        running = false;
        try {
            cmd.close();
            status.close();
        } catch (IOException e) {
        }
        http.stop(0);
    }

    void accept(final ServerSocket ss, final boolean push) {
        Thread t = new Thread(() -> {
            while (running) {
                try {
                    final Socket s = ss.accept();
                    Thread c = new Thread(() -> serve(s, push));
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static String readFrame(DataInputStream in) throws IOException {
        byte[] head = new byte[8];
        in.readFully(head);
        byte[] body = new byte[Integer.parseInt(new String(head, StandardCharsets.US_ASCII).trim())];
        in.readFully(body);
        return new String(body, StandardCharsets.UTF_8);
    }

    static void writeFrame(OutputStream out, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.write(String.format("%08d", b.length).getBytes(StandardCharsets.US_ASCII));
            out.write(b);
            out.flush();
        }
    }

    /** One connection: a request and its answer; on the status link, then the device reports. */
    void serve(Socket s, boolean push) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            String req = readFrame(in);
            TreeNode rsp = handle(req, 8);
            if (!push || !rsp.get("sys_head.ret_code").equals("000000")) {
                writeFrame(out, rsp.toJson());
                return;
            }
            TreeNode head = new TreeNode();
            TreeJson.parse(head, req.substring(0, req.length() - 8));
            String uid = head.get("app_head.uid");
            long sent = -1;
            // The devices report at once when they change, and every two seconds anyway.
            for (int tick = 0; running; tick = (tick + 1) % 10) {
                long v = version;
                if (v != sent || tick == 0) {
                    sent = v;
                    for (String tid : userDevices(uid))
                        writeFrame(out, statusFrame(tid).toJson());
                }
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            // link closed
        }
    }

    void onHttp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body;
        if (ex.getRequestMethod().equals("POST")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0)
                buf.write(b, 0, n);
            String text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            if (path.equals("/log")) {                          // a key's log the app uploads
                synchronized (this) {
                    data.set("logs." + data.node("logs").size(), text);
                }
                body = "";
            } else
                body = handle(text, 40).toJson();
        } else if (path.endsWith("/infojson")) {
            body = data.get("config.version");
        } else if (path.contains("/cfg/") && path.endsWith(".xml")) {     // a file of a config version
            String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
            body = data.get("config.files." + name);
        } else {
            TreeNode upd = new TreeNode();
            upd.set("sys_head.ret_code", "000000");
            upd.node("body").copy(data.node("update"));
            body = upd.toJson();
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        if (path.startsWith("/file/avatar/")) {                  // the avatar a user sent
            String uid = path.substring(13).replace(".png", "");
            if (!data.has("avatars." + uid)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            b = java.util.Base64.getMimeDecoder().decode(data.get("avatars." + uid));
        }
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    static String hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.isEmpty() ? new byte[1] : key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder sb = new StringBuilder();
            for (byte x : mac.doFinal(text.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02X", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Codes sent before login, signed with an empty key (as CmdBuilder.getTcp signs them). */
    static boolean preLogin(String code) {
        return code.startsWith("10001") || code.equals("100021") || code.startsWith("1020");
    }

    static TreeNode answer(String code, String ret) {
        TreeNode r = new TreeNode();
        r.set("sys_head.code", code);
        r.set("sys_head.ret_code", ret);
        return r;
    }

    /** Checks a signed request and answers it; macLen is 8 on TCP, 40 over HTTP. */
    synchronized TreeNode handle(String text, int macLen) {
        if (text.length() <= macLen)
            return answer("", "SE0002");
        String json = text.substring(0, text.length() - macLen), mac = text.substring(text.length() - macLen);
        TreeNode req = new TreeNode();
        if (!TreeJson.parse(req, json))
            return answer("", "SE0002");
        String code = req.get("sys_head.code");
        String uid = req.get("app_head.uid");
        boolean pre = macLen == 8 && preLogin(code);
        if (!pre && (uid.isEmpty() || !sessions.has(uid) || !sessions.get(uid + ".ssk").equals(req.get("app_head.ssk"))))
            return answer(code, "SE1001");
        String key = pre ? "" : sessions.get(uid + ".txnkey");
        if (!hmac(key, json).substring(0, macLen).equals(mac))
            return answer(code, "SE0003");
        TreeNode rsp = answer(code, "000000");
        if (!req.has("body.tid"))
            req.set("body.tid", req.get("app_head.tid"));
        dispatch(code, uid, req.node("body"), rsp);
        return rsp;
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x));
        return sb.toString();
    }

    List<String> userDevices(String uid) {
        List<String> out = new ArrayList<>();
        TreeNode user = userById(uid);
        if (user != null)
            for (String k : user.node("devices").enumerator(-1))
                out.add(user.get("devices." + k));
        return out;
    }

    TreeNode userById(String uid) {
        for (String name : data.node("users").enumerator(-14))
            if (data.get("users." + name + ".uid").equals(uid))
                return data.node("users." + name);
        return null;
    }

    boolean owns(String uid, String tid) {
        return userDevices(uid).contains(tid);
    }

    /** The device's report: its position and its state, with "st" encoded as the devices send it. */
    TreeNode statusFrame(String tid) {
        TreeNode r = answer("203001", "000000");
        TreeNode b = r.node("body");
        b.copy(data.node("devices." + tid + ".lloc"));
        TreeNode d = data.node("devices." + tid + ".state");
        int b0 = (d.getInt("lock") > 0 ? 0x20 : 0) | (d.getInt("trunk") > 0 ? 0x01 : 0);
        int b3 = (d.getInt("engine") > 0 ? 0x01 : 0) | (d.getInt("door") > 0 ? 0x40 : 0);
        b.set("st", String.format("%02X0000%02X", b0, b3));
        b.set("tid", tid);
        return r;
    }

    /** A device's own report: one field of its state ("state.lock") or position ("lloc.speed"). */
    public synchronized void report(String tid, String field, String value) {
        data.set("devices." + tid + "." + field, value);
        changed(tid);
    }

    void changed(String tid) {
        TreeNode lloc = data.node("devices." + tid + ".lloc");
        lloc.set("sdt", "" + System.currentTimeMillis() / 1000);
        version++;
    }

    void dispatch(String code, String uid, TreeNode body, TreeNode rsp) {
        TreeNode out = rsp.node("body");
        String tid = body.get("tid");
        switch (code) {
            case "100011": {                                    // login
                TreeNode user = data.node("users." + body.get("lname"));
                if (!data.has("users." + body.get("lname"))) {
                    rsp.set("sys_head.ret_code", "SE1004");
                } else if (!user.get("paswd").equalsIgnoreCase(body.get("paswd"))) {
                    rsp.set("sys_head.ret_code", "SE1003");
                } else {
                    String id = user.get("uid");
                    sessions.set(id + ".ssk", hex(8));
                    sessions.set(id + ".txnkey", hex(16));
                    out.set("uid", id);
                    out.set("ssk", sessions.get(id + ".ssk"));
                    out.set("txnkey", sessions.get(id + ".txnkey"));
                    out.set("lname", body.get("lname"));
                    out.set("lphone", user.get("lphone"));
                    out.set("roleid", user.get("roleid"));
                }
                break;
            }
            case "100015":                                      // the newest app version
                out.copy(data.node("update"));
                break;
            case "201010":                                      // the user's vehicles
                for (String t : userDevices(uid)) {
                    TreeNode row = out.node("rows." + t);
                    row.copy(data.node("devices." + t));
                    row.erase("state");
                    row.node("lloc").copy(statusFrame(t).node("body"));
                }
                break;
            case "203100":                                      // a vehicle's status
            case "203001":                                      // the status link
                if (!tid.isEmpty() && owns(uid, tid))
                    out.copy(statusFrame(tid).node("body"));
                break;
            case "201021": {                                    // a vehicle bound by its code
                if (!data.has("unbound." + tid)) {
                    rsp.set("sys_head.ret_code", "SE2251");
                    break;
                }
                data.node("devices." + tid).copy(data.node("unbound." + tid));
                data.erase("unbound." + tid);
                TreeNode user = userById(uid);
                user.set("devices." + user.node("devices").size(), tid);
                break;
            }
            case "601001":                                      // an order for a year of service
                if (!owns(uid, tid)) {
                    rsp.set("sys_head.ret_code", "SE2251");
                    break;
                }
                out.set("sys_ssn", hex(8));
                out.set("package", "app_id=demo&out_trade_no=" + out.get("sys_ssn") + "&subject=" + tid + "&total_amount=120.00");
                break;
            case "201018":                                      // subscription expiry
                for (String t : userDevices(uid)) {
                    out.set("rows." + t + ".tid", t);
                    out.set("rows." + t + ".expire_date", data.get("devices." + t + ".expire_date"));
                }
                break;
            case "303110": case "303115": case "303130": case "303131":
            case "303120": case "303124": {                     // remote commands
                String t = tid;
                if (!owns(uid, t)) {
                    rsp.set("sys_head.ret_code", "SE2251");
                    break;
                }
                TreeNode st = data.node("devices." + t + ".state");
                if (code.equals("303110")) st.set("lock", "1");
                if (code.equals("303115")) st.set("lock", "0");
                if (code.equals("303130")) st.set("trunk", "1");
                if (code.equals("303131")) st.set("trunk", "0");
                if (code.equals("303120")) st.set("engine", "1");
                if (code.equals("303124")) st.set("engine", "0");
                changed(t);
                break;
            }
            case "303552":                                      // the device's settings
                if (!owns(uid, tid)) {
                    rsp.set("sys_head.ret_code", "SE2251");
                    break;
                }
                data.node("devices." + tid + ".settings").replace(body);
                out.set("alertset", body.get("alertset"));
                break;
            case "901011": {                                    // history between two times
                long from = body.getLong("bgdt"), to = body.getLong("eddt");
                TreeNode hist = data.node("history." + tid);
                int i = 0;
                for (String k : hist.enumerator(-14)) {
                    long t = hist.getLong(k + ".sdt");
                    if (owns(uid, tid) && t >= from && t < to)
                        out.node("rows." + i++).copy(hist.node(k));
                }
                break;
            }
            case "203201": {                                    // the address of the position asked (else the car's)
                TreeNode at = body.has("geo.lat") ? body.node("geo") : data.node("devices." + tid + ".lloc");
                out.set("addr", String.format(Locale.US, "%.4f, %.4f", at.getDouble("lat"), at.getDouble("lng")));
                break;
            }
            case "101321": case "101324":                       // the fences of a vehicle
                out.node("rows").copy(data.node("fences." + tid));
                break;
            case "101322": case "101323": {                     // a fence saved or deleted
                TreeNode fences = data.node("fences." + tid);
                String id = body.get("gis_uuid");
                if (id.isEmpty())
                    ;                                           // no fence named: the list as it is
                else if (code.equals("101323"))
                    fences.erase(id);
                else
                    fences.node(id).copy(body);
                out.node("rows").copy(fences);
                break;
            }
            case "203110":                                      // messages
                out.node("rows").copy(data.node("messages." + uid));
                break;
            case "102101":                                      // push registration
                data.set("push." + uid + ".chnl", body.get("pushchnl"));
                data.set("push." + uid + ".id", body.get("pushid"));
                break;
            case "205201":                                      // the avatar picture
                data.set("avatars." + uid, body.get("context"));
                break;
            default:
                break;
        }
    }
}
