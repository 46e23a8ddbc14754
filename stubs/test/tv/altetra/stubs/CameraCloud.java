package tv.altetra.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Stand-in for the camera cloud (XMPP server) and the cameras behind the closed native XMPP
 * client, in the JVM. The native stand-in (ShadowNativeAgent) hands it the native end of the
 * command socket and the startXmpp/stopXmpp calls. It signs accounts in against the cameras it
 * knows, sends each online camera's presence, and answers each BCP request from the camera's
 * state, as `rsignal` events with the reply Base64-encoded.
 */
public class CameraCloud {
    public static final String DEMO_ID = "2200000001";
    public static final String DEMO_PASSWORD = "DEMO_PASSWORD";

    /** One camera: its account, password and state. */
    public static class Camera {
        public final String id;
        public String password;
        public boolean online = true;
        public String name;
        /** HardwareConfigure flags (VIDEO last, as the parser needs it). */
        public final Map<String, String> caps = new LinkedHashMap<String, String>();
        /** Leaf values of the device_info reply. */
        public final Map<String, String> info = new LinkedHashMap<String, String>();

        Camera(String id, String password) {
            this.id = id;
            this.password = password;
            this.name = "Camera " + id.substring(Math.max(0, id.length() - 4));
            for (String cap : new String[] {"ZWave", "BBM", "LED", "TwoVoice", "PTZ", "DOORLOCK", "Alarm"}) {
                caps.put(cap, "0");
            }
            caps.put("PTZ", "1");
            caps.put("TwoVoice", "1");
            caps.put("VIDEO", "1");
            info.put("sn", id);
            info.put("model", "IPCAM-1");
            info.put("fw_version", "1.0.0");
            info.put("hw_version", "1.0");
            info.put("ip", "127.0.0.1");
            info.put("mask", "255.255.255.0");
            info.put("gateway", "127.0.0.1");
            info.put("dns", "127.0.0.1");
            info.put("mac", "00:11:22:33:44:55");
            info.put("con_type", "1");
            info.put("new_fw_found", "0");
        }
    }

    private static final Map<String, Camera> CAMERAS = new ConcurrentHashMap<String, Camera>();
    /** Signed-in phone sessions: account to the phone's full JID. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<String, String>();
    private static OutputStream toJava;
    private static InputStream fromJava;

    static {
        reset();
    }

    /** Forgets sessions and cameras added since, and knows the demo camera again. */
    public static synchronized void reset() {
        CAMERAS.clear();
        SESSIONS.clear();
        addCamera(DEMO_ID, DEMO_PASSWORD);
        if (fromJava != null) {
            try {
                fromJava.close();
                toJava.close();
            } catch (IOException e) {
                // already closed
            }
            fromJava = null;
            toJava = null;
        }
    }

    public static Camera addCamera(String id, String password) {
        Camera camera = new Camera(id, password);
        CAMERAS.put(id, camera);
        return camera;
    }

    public static Camera camera(String id) {
        return CAMERAS.get(id);
    }

    public static boolean isSignedIn(String id) {
        return SESSIONS.containsKey(id);
    }

    /** The native end of the command socket: reads the app's commands on a thread of its own. */
    static synchronized void attach(final InputStream in, OutputStream out) {
        fromJava = in;
        toJava = out;
        Thread reader = new Thread("camera-cloud") {
            @Override
            public void run() {
                readCommands(in);
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    static int startXmpp(String user, String pass) {
        String id = node(user);
        Camera camera = CAMERAS.get(id);
        if (camera == null) {
            send("logout", user, null, null);
        } else if (!camera.password.equals(pass)) {
            send("error", user, null, null);
        } else {
            SESSIONS.put(id, user);
            send("login", user, null, null);
            if (camera.online) {
                send("rupdate", cameraJid(user), null, null);
            }
        }
        return 0;
    }

    static int stopXmpp(String user) {
        if (user != null) {
            SESSIONS.remove(node(user));
        }
        return 0;
    }

    /** The camera's own JID beside a phone's JID: same account and domain, resource useragent. */
    static String cameraJid(String phoneJid) {
        int slash = phoneJid.indexOf('/');
        return (slash < 0 ? phoneJid : phoneJid.substring(0, slash)) + "/useragent";
    }

    static String node(String jid) {
        return jid.substring(0, jid.indexOf('@'));
    }

    private static void readCommands(InputStream in) {
        ByteArrayOutputStream element = new ByteArrayOutputStream();
        boolean quoted = false;
        try {
            int b;
            while ((b = in.read()) >= 0) {
                element.write(b);
                if (b == '"') {
                    quoted = !quoted;
                } else if (b == '>' && !quoted) {
                    handleCommand(new String(element.toByteArray(), StandardCharsets.UTF_8));
                    element.reset();
                }
            }
        } catch (IOException e) {
            // the app's end was closed
        }
    }

    private static void handleCommand(String xml) {
        try {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(new StringReader(xml));
            xpp.nextTag();
            if ("signal".equals(xpp.getAttributeValue(null, "V0"))) {
                signal(xpp.getAttributeValue(null, "V1"), xpp.getAttributeValue(null, "V2"),
                        xpp.getAttributeValue(null, "V3"), xpp.getAttributeValue(null, "V4"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A BCP request from the phone to a camera: the camera answers on the same subject. */
    private static void signal(String from, String to, String body, String subject) throws Exception {
        Camera camera = CAMERAS.get(node(to));
        if (camera == null || !camera.online || !SESSIONS.containsKey(camera.id)) {
            return;
        }
        Map<String, String> request = new LinkedHashMap<String, String>();
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(new StringReader(body));
        for (int e = xpp.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xpp.next()) {
            if (e == XmlPullParser.START_TAG && xpp.getDepth() == 2) {
                request.put(xpp.getName(), xpp.nextText());
            }
        }
        String reply = answer(camera, request.get("action"), request);
        if (reply != null) {
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + reply;
            send("rsignal", cameraJid(from), Base64.getEncoder().encodeToString(
                    xml.getBytes(StandardCharsets.UTF_8)), subject);
        }
    }

    /** The camera's reply to one request, from its state; null when it sends none. */
    static String answer(Camera camera, String action, Map<String, String> request) {
        if ("device_info".equals(action)) {
            StringBuilder xml = new StringBuilder("<response action=\"device_info\">");
            element(xml, "name", camera.name);
            for (Map.Entry<String, String> leaf : camera.info.entrySet()) {
                element(xml, leaf.getKey(), leaf.getValue());
            }
            return xml.append("</response>").toString();
        }
        if ("get_device_cap".equals(action)) {
            StringBuilder xml = new StringBuilder("<response><HardwareConfigure>");
            for (Map.Entry<String, String> cap : camera.caps.entrySet()) {
                if (cap.getKey().equals("VIDEO")) {
                    xml.append("<VIDEO><enable>").append(cap.getValue()).append("</enable></VIDEO>");
                } else {
                    element(xml, cap.getKey(), cap.getValue());
                }
            }
            return xml.append("</HardwareConfigure></response>").toString();
        }
        return null;
    }

    /** The camera's current picture as a JPEG: a colour of its own, brighter when online. */
    static byte[] picture(Camera camera) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(camera.id.hashCode() & 0x7f7f7f | (camera.online ? 0x808080 : 0)));
        g.fillRect(0, 0, 160, 120);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", jpeg);
        return jpeg.toByteArray();
    }

    private static void element(StringBuilder xml, String tag, String text) {
        xml.append('<').append(tag).append('>').append(escape(text)).append("</").append(tag).append('>');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One event to the app: a single element with attributes V0..V3. */
    static synchronized void send(String v0, String v1, String v2, String v3) {
        StringBuilder xml = new StringBuilder("<event V0=\"").append(v0).append('"');
        if (v1 != null) {
            xml.append(" V1=\"").append(escape(v1)).append('"');
        }
        if (v2 != null) {
            xml.append(" V2=\"").append(escape(v2)).append('"');
        }
        if (v3 != null) {
            xml.append(" V3=\"").append(escape(v3)).append('"');
        }
        xml.append("/>");
        if (toJava == null) {
            return;
        }
        try {
            toJava.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
