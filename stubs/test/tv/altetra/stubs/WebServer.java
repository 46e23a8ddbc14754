package tv.altetra.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import android.webkit.CookieManager;
import android.webkit.WebView;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.apache.http.cookie.Cookie;
import org.json.JSONObject;
import org.robolectric.Shadows;

/**
 * Stand-in for the HTTP(S) servers the app names (account query, relay auth, camera snapshots),
 * on 127.0.0.1: the test JVM's hosts file (jdk.net.hosts.file) points the project's host names
 * here, and its trust store trusts the certificate made at build time (standin.keystore).
 * Answers are computed from the request and from CameraCloud's state. A plain HTTP/1.1 server,
 * one request per connection, so that header names go out exactly as written.
 */
public class WebServer {
    private static boolean started;
    /** The newest app the upgrade server offers, and its package file. */
    public static final String APP_VERSION = "1.1";
    public static final byte[] APP = ("PK\u0003\u0004 rinch " + APP_VERSION).getBytes(StandardCharsets.UTF_8);
    /** The Baidu netdisk's accounts (user to password), and its sign-ins (BDUSS to user). */
    public static final Map<String, String> BAIDU_ACCOUNTS = new java.util.concurrent.ConcurrentHashMap<String, String>(
            Map.of("baidu_user", "baidu_pass"));
    private static final Map<String, String> BAIDU_SIGN_INS = new java.util.concurrent.ConcurrentHashMap<String, String>();

    /** One answer: status, headers and body. */
    static class Reply {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.body = body;
            headers.put("Content-Type", type);
        }

        static Reply text(String type, String body) {
            return new Reply(200, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        listen(new ServerSocket(80, 50, local));
        listen(ssl.getServerSocketFactory().createServerSocket(443, 50, local));
        listen(ssl.getServerSocketFactory().createServerSocket(3399, 50, local));
        started = true;
    }

    private static void listen(final ServerSocket server) {
        Thread accept = new Thread("web-stand-in-" + server.getLocalPort()) {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = server.accept();
                        Thread one = new Thread("web-stand-in-request") {
                            @Override
                            public void run() {
                                exchange(socket);
                            }
                        };
                        one.setDaemon(true);
                        one.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    private static void exchange(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
            }
            byte[] body = new byte[headers.containsKey("content-length")
                    ? Integer.parseInt(headers.get("content-length")) : 0];
            in.readFully(body);
            String target = request[1];
            int q = target.indexOf('?');
            Reply reply = serve(q < 0 ? target : target.substring(0, q),
                    query(q < 0 ? null : target.substring(q + 1)), headers, body);
            if (reply == null) {
                reply = new Reply(404, "text/plain", new byte[0]);
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.status)
                    .append(reply.status == 200 ? " OK" : " Not Found").append("\r\n");
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            head.append("Content-Length: ").append(reply.body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = s.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The answer to one request; null for 404. */
    static Reply serve(String path, Map<String, String> query, Map<String, String> headers, byte[] body)
            throws Exception {
        if (path.equals("/query2/login")) {
            // The account's XMPP domain and server (GET on the JVM, POST on Android).
            return Reply.text("text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><account><jid>"
                    + query.get("jid") + "</jid><domain>camserver.example</domain>"
                    + "<server>cn1.camserver.example</server><client_ip>127.0.0.1</client_ip></account>");
        }
        if (path.equals("/auth")) {
            // The relay's cookie for a camera account whose password is right.
            JSONObject login = new JSONObject(new String(body, StandardCharsets.UTF_8));
            CameraCloud.Camera camera = CameraCloud.camera(login.optString("jid"));
            if (camera == null || !camera.password.equals(login.optString("passwd"))) {
                return Reply.text("application/json", "{\"return\":\"failed\"}");
            }
            Reply reply = Reply.text("application/json", "{\"return\":\"succeed\"}");
            reply.headers.put("set-cookie", cookie(camera));
            return reply;
        }
        if (path.equals("/query2/update")) {
            // The account's upgrade server: upgrades enabled, update XML and packages on its host.
            return Reply.text("text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><update><jid>" + query.get("jid")
                    + "</jid><enable>1</enable><server>update.vendor.example</server>"
                    + "<ip>update.vendor.example</ip></update>");
        }
        if (path.startsWith("/dl/release/") && path.endsWith("_update.xml")) {
            // The update XML of the app variant's release channel: the newest version and where its package is.
            String md5 = String.format("%032x", new java.math.BigInteger(1,
                    java.security.MessageDigest.getInstance("MD5").digest(APP)));
            return Reply.text("text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><update><LastVersion>"
                    + APP_VERSION + "</LastVersion><IsForceUpdate>0</IsForceUpdate><UpdateURL>"
                    + "http://update.vendor.example/dl/app/rinch-" + APP_VERSION + ".apk</UpdateURL><APKMD5>" + md5
                    + "</APKMD5></update>");
        }
        if (path.equals("/dl/app/rinch-" + APP_VERSION + ".apk")) {
            return new Reply(200, "application/vnd.android.package-archive", APP);
        }
        if (path.equals("/query/jsrs")) {
            // The relay receiver (JSRS) that carries a camera's stream, for its relay cookie only.
            CameraCloud.Camera camera = CameraCloud.camera(new JSONObject(new String(body, StandardCharsets.UTF_8))
                    .optString("jid"));
            return Reply.text("application/json", camera == null || !cookie(camera).equals(headers.get("cookie"))
                    ? "{\"return\":\"failed\"}" : "{\"return\":\"succeed\",\"host\":\"cn1.relay.example\",\"port\":7998}");
        }
        if (path.equals("/api/quota")) {
            // pan.baidu.com: the quota of a signed-in account (BDUSS cookie), else errno -6 (not signed in).
            String bduss = null;
            for (String c : String.valueOf(headers.get("cookie")).split("; ")) {
                bduss = c.startsWith("BDUSS=") ? c.substring(6) : bduss;
            }
            return Reply.text("application/json", BAIDU_SIGN_INS.containsKey(String.valueOf(bduss))
                    ? "{\"errno\":0,\"total\":2199023255552,\"used\":1073741824}" : "{\"errno\":-6}");
        }
        if (path.equals("/a/image/")) {
            // The camera's current picture, for its relay cookie only.
            CameraCloud.Camera camera = CameraCloud.camera(query.get("id"));
            if (camera == null || !cookie(camera).equals(headers.get("cookie"))) {
                return null;
            }
            return new Reply(200, "image/jpeg", CameraCloud.picture(camera));
        }
        if (path.equals("/wx/alarmctl") || path.equals("/a/alarmimage")) {
            return alarmServer(path, query, headers, body);
        }
        return null;
    }

    /**
     * The alarm server, from the alarms the cameras raised: for a camera's relay cookie its alarm
     * list (op=get: one entry per alarm time, "read" 1 or 0; op=set_read first marks the
     * alarm of time tm read), and the alarms' pictures by path.
     */
    static Reply alarmServer(String path, Map<String, String> query, Map<String, String> headers, byte[] body)
            throws Exception {
        if (path.equals("/a/alarmimage")) {
            String picture = query.get("path");
            CameraCloud.Camera camera = CameraCloud.camera(picture.substring(0, picture.indexOf('-')));
            for (CameraCloud.Alarm alarm : camera.alarms) {
                if (picture.startsWith(alarm.path.substring(0, alarm.path.indexOf('_') + 1))) {
                    return new Reply(200, "image/jpeg", CameraCloud.picture(camera));
                }
            }
            return null;
        }
        Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
        CameraCloud.Camera camera = CameraCloud.camera(form.get("jid"));
        if (camera == null || !cookie(camera).equals(headers.get("cookie"))) {
            return Reply.text("application/json", "{\"return\":\"failed\"}");
        }
        JSONArray result = new JSONArray();
        for (CameraCloud.Alarm alarm : camera.alarms) {
            if ("set_read".equals(form.get("op")) && alarm.tm.equals(form.get("tm"))) {
                alarm.read = true;
            }
            JSONObject entry = new JSONObject().put("items", new JSONArray().put(
                    new JSONObject().put("tm", alarm.tm).put("path", alarm.path))).put("sensor", alarm.sensor);
            result.put(entry.put("read", alarm.read ? "1" : "0"));
        }
        return Reply.text("application/json", new JSONObject().put("return", "succeed").put("result", result)
                .toString());
    }

    /**
     * The Baidu sign-in page in the app's WebView (Robolectric loads no pages): the user signs in;
     * with the right password the page sets BDUSS and BAIDUID for the netdisk; then it has loaded.
     */
    public static void baiduSignIn(WebView page, String user, String password) {
        if (password.equals(BAIDU_ACCOUNTS.get(user))) {
            String bduss = Integer.toHexString((user + System.nanoTime()).hashCode());
            BAIDU_SIGN_INS.put(bduss, user);
            CookieManager.getInstance().setCookie("http://pan.baidu.com/", "BDUSS=" + bduss);
            CookieManager.getInstance().setCookie("http://pan.baidu.com/", "BAIDUID=" + user.hashCode());
        }
        Shadows.shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
    }

    /** Whether these cookies carry a signed-in BDUSS (the PCS player's check). */
    static boolean baiduSignedIn(List<Cookie> cookies) {
        for (Cookie c : cookies) {
            if (c.getName().equals("BDUSS") && BAIDU_SIGN_INS.containsKey(c.getValue())) {
                return true;
            }
        }
        return false;
    }

    static String cookie(CameraCloud.Camera camera) {
        return "relay_auth=" + Integer.toHexString((camera.id + ":" + camera.password).hashCode());
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(eq < 0 ? pair : pair.substring(0, eq),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}
