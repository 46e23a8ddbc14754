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
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the HTTP(S) servers the app names (account query, relay auth, camera snapshots),
 * on 127.0.0.1: the test JVM's hosts file (jdk.net.hosts.file) points the project's host names
 * here, and its trust store trusts the certificate made at build time (standin.keystore).
 * Answers are computed from the request and from CameraCloud's state. A plain HTTP/1.1 server,
 * one request per connection, so that header names go out exactly as written.
 */
public class WebServer {
    private static boolean started;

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
                    + "<server>cn1.camserver.example</server></account>");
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
        if (path.equals("/a/image/")) {
            // The camera's current picture, for its relay cookie only.
            CameraCloud.Camera camera = CameraCloud.camera(query.get("id"));
            if (camera == null || !cookie(camera).equals(headers.get("cookie"))) {
                return null;
            }
            return new Reply(200, "image/jpeg", CameraCloud.picture(camera));
        }
        return null;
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
