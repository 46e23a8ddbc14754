package tv.altetra.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.ModelDetails;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.registry.Registry;
import org.robolectric.shadows.ShadowAudioTrack;
import org.xmlpull.v1.XmlPullParser;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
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
        /** The door lock's state, as the last doorlock_opera left it. */
        public boolean doorOpen;
        /** HardwareConfigure flags, sent in this order. */
        public final Map<String, String> caps = new LinkedHashMap<String, String>();
        /** Leaf values of the device_info reply. */
        public final Map<String, String> info = new LinkedHashMap<String, String>();
        /** Its Z-Wave network (answers subject "zwave"; caps ZWave says whether it has one). */
        public final ZWave zwave = new ZWave();
        /** The alarms it raised, newest first, as the alarm server keeps them. */
        public final List<Alarm> alarms = new CopyOnWriteArrayList<Alarm>();
        /** Attributes of device_info's status element: the switches of the system tools page. */
        public final Map<String, String> status = new LinkedHashMap<String, String>();
        /** Firmware the camera has found and can install (device_do_fwupdate); null when none. */
        public String newFirmware;
        /** The timed Weibo posting plan, as status_weibo reports it. */
        public final Map<String, String> weibo = new LinkedHashMap<String, String>();
        /** Commands that change nothing it reports (sd_format, device_reboot, device_do_fwupdate). */
        public final List<String> commands = new CopyOnWriteArrayList<String>();
        /** The Wi-Fi networks it can see: SSID to {security, signal, key}; info's ssid is the one it is on. */
        public final Map<String, String[]> networks = new LinkedHashMap<String, String[]>();
        /** What it streams to the phone (stream_start, stream_snapshot_start, recordings), by url. */
        public final java.util.Set<String> streams = ConcurrentHashMap.newKeySet();
        /** PTZ position in steps (right and up positive), cruising; two-way talk on. */
        public int pan, tilt;
        public boolean cruising, talking, motionOnly;
        /** Recordings on its SD card and those it uploaded to the Baidu netdisk: {start ms, seconds, motion 0/1}. */
        public final List<long[]> recordings = new CopyOnWriteArrayList<long[]>();
        public final List<long[]> cloud = new CopyOnWriteArrayList<long[]>();
        /** Where the recording download plays from (ms); the index format it sends (1 or 2). */
        public long playFrom;
        public int indexVersion = 2;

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
            for (String pair : ("priv_mode=0 osd_state=1 motion_alarm=0 freq=50 mirror_flip=00").split(" ")) {
                status.put(pair.split("=")[0], pair.split("=")[1]);
            }
            for (String tag : "token name interval cycle enable token_time text start_time".split(" ")) {
                weibo.put(tag, tag.equals("token") || tag.equals("name") || tag.equals("text") ? "" : "0");
            }
            networks.put("HomeNet", new String[] {"WPA2", "80", "homekey1"});
            networks.put("Office", new String[] {"WPA2", "45", "office123"});
            networks.put("Cafe", new String[] {"NONE", "15", ""});
            info.put("ssid", "HomeNet");
            for (String pair : "live=0 bitsrate=0 resolution=0 muxaudio=0 light_state=0 storage=1".split(" ")) {
                info.put(pair.split("=")[0], pair.split("=")[1]);
            }
            // today: three recordings (the 2nd without motion); on the netdisk a week of them
            long hour = 3600000L, now = System.currentTimeMillis() / 60000 * 60000;
            recordings.add(new long[] {now - 3 * hour, 600, 1});
            recordings.add(new long[] {now - 2 * hour, 1200, 0});
            recordings.add(new long[] {now - hour, 300, 1});
            for (int day = 7; day >= 0; day--) {
                cloud.add(new long[] {now - day * 24 * hour - 2 * hour, 900, 1});
            }
        }
    }

    private static final Map<String, Camera> CAMERAS = new ConcurrentHashMap<String, Camera>();
    /** Signed-in phone sessions: account to the phone's full JID. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<String, String>();
    /** The cameras on the phone's LAN, as announced to UPnP. */
    private static final List<RemoteDevice> LAN = new CopyOnWriteArrayList<RemoteDevice>();
    private static Pipe toJava;
    private static Pipe fromJava;
    /*
     * Set-up by sound: a camera off the network listens to the phone's speaker (what the app writes
     * to its AudioTrack, 8 kHz mono 16-bit). Each hex digit is a DTMF tone (keypad order, E = '*',
     * F = '#') in 50 ms symbols, 10 symbols a digit; the digits spell 3D, the SSID, 2F, the key, 00.
     */
    private static final int SYMBOL_BYTES = 800;
    private static final int[] ROWS = {697, 770, 852, 941};
    private static final int[] COLS = {1209, 1336, 1477, 1633};
    private static final String KEYPAD = "123A456B789CE0FD";
    private static final ShadowAudioTrack.OnAudioDataWrittenListener EAR = (track, data, format) -> hear(data);
    private static final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    private static final StringBuilder digits = new StringBuilder();
    private static char last;
    private static int run;

    static {
        reset();
    }

    /** Forgets sessions and cameras added since, and knows the demo camera again. */
    public static synchronized void reset() {
        CAMERAS.clear();
        SESSIONS.clear();
        for (RemoteDevice device : LAN) {
            Registry.getInstance().removeDevice(device);
        }
        LAN.clear();
        addCamera(DEMO_ID, DEMO_PASSWORD);
        ShadowAudioTrack.removeAudioDataListener(EAR);
        ShadowAudioTrack.addAudioDataListener(EAR);
        heard.reset();
        digits.setLength(0);
        run = 0;
        if (fromJava != null) {
            fromJava.close();
            toJava.close();
            fromJava = null;
            toJava = null;
        }
    }

    public static Camera addCamera(String id, String password) {
        Camera camera = new Camera(id, password);
        CAMERAS.put(id, camera);
        return camera;
    }

    /** The camera goes on or off line: its presence goes to the phone signed in to it. */
    public static void setOnline(String id, boolean online) {
        CAMERAS.get(id).online = online;
        String phone = SESSIONS.get(id);
        if (phone != null) {
            send(online ? "rupdate" : "rlogout", cameraJid(phone), null, null);
        }
    }

    /** The camera joins the phone's LAN: it announces ppcamcontrol1, whose GetPassword gives its password. */
    public static void joinLan(final Camera camera) throws IOException {
        Service control = new Service(new UDAServiceId("ppcamcontrol1"), new Action("GetPassword"));
        control.setActionExecutor(invocation -> invocation.setOutput("Password", camera.password));
        RemoteDevice device = new RemoteDevice(new DeviceDetails(new URL("http://127.0.0.1:80/"), camera.id,
                new ModelDetails("1_0_0_20")), control);
        LAN.add(device);
        Registry.getInstance().addDevice(device);
    }

    public static Camera camera(String id) {
        return CAMERAS.get(id);
    }

    /** Whether nothing is on its way: it has answered every command and the app has read every answer. */
    public static synchronized boolean quiet() {
        return fromJava == null || fromJava.drained() && toJava.drained();
    }

    /** The bytes of the commands the app has sent it so far. */
    public static synchronized long commands() {
        return fromJava == null ? 0 : fromJava.written();
    }

    public static boolean isSignedIn(String id) {
        return SESSIONS.containsKey(id);
    }

    /** The native end of the command socket: reads the app's commands on a thread of its own. */
    static synchronized void attach(final Pipe in, Pipe out) {
        fromJava = in;
        toJava = out;
        Thread reader = new Thread("camera-cloud") {
            @Override
            public void run() {
                readCommands(in.inputStream());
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
        if ("zwave".equals(subject)) {
            for (String reply : zwave(camera, body)) {
                reply(from, reply, subject);
            }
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
        reply(from, answer(camera, request.get("action"), request), subject);
    }

    /** A camera's reply (null: none) to the phone that sent the request, on the request's subject. */
    private static void reply(String from, String reply, String subject) {
        if (reply != null) {
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + reply;
            send("rsignal", cameraJid(from), Base64.getEncoder().encodeToString(
                    xml.getBytes(StandardCharsets.UTF_8)), subject);
        }
    }

    /** The camera's reply to one request, from its state; null when it sends none. */
    static String answer(Camera camera, String action, Map<String, String> request) throws Exception {
        if ("device_info".equals(action) || "device_do_fwchecking".equals(action)) {
            StringBuilder xml = new StringBuilder("<response action=\"device_info\">");
            element(xml, "name", camera.name);
            for (Map.Entry<String, String> leaf : camera.info.entrySet()) {
                element(xml, leaf.getKey(), leaf.getValue());
            }
            element(xml, "new_fw_found", camera.newFirmware == null ? "0" : "1");
            if (camera.newFirmware != null) {
                element(xml, "new_fw_version", camera.newFirmware);
            }
            xml.append("<status");
            for (Map.Entry<String, String> attribute : camera.status.entrySet()) {
                xml.append(' ').append(attribute.getKey()).append("=\"").append(attribute.getValue()).append('"');
            }
            xml.append("/>");
            return xml.append("</response>").toString();
        }
        if ("doorlock_opera".equals(action)) {
            // op_code 1 and 3 (emergency) open the door, 0 and 2 close it; no reply.
            camera.doorOpen = Integer.parseInt(request.get("op_code")) % 2 == 1;
            return null;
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
        if ("get_wireless_sitelist".equals(action)) {
            String current = camera.info.get("ssid");
            StringBuilder xml = new StringBuilder("<response><wireless><wirelessinfo>");
            for (Map.Entry<String, String[]> net : camera.networks.entrySet()) {
                if (!net.getKey().equals(current)) {
                    site(xml, net.getKey(), net.getValue());
                }
            }
            // the current network last: BaseFragment caches any later ssid as the current one
            site(xml, current, camera.networks.get(current));
            return xml.append("</wirelessinfo></wireless></response>").toString();
        }
        if ("add_wireless_profile".equals(action)) {
            join(camera, request.get("SSID"), request.get("Password"));
        }
        if ("set_timezone".equals(action)) {
            camera.info.put("dev_timezone", request.get("timezone"));
        }
        if (SWITCHES.containsKey(action)) {
            camera.status.put(SWITCHES.get(action), request.get(SWITCHES.get(action)));
        }
        if ("change_password".equals(action)) {
            // The old password must be right; the next sign-in then wants the new one.
            boolean right = camera.password.equals(request.get("password"));
            if (right) {
                camera.password = request.get("new_password");
            }
            return "<response><result>" + (right ? "OK" : "Change_passwd_faild") + "</result></response>";
        }
        if ("sd_format".equals(action) || "device_reboot".equals(action) || "device_do_fwupdate".equals(action)) {
            camera.commands.add(action);
            if (!"sd_format".equals(action)) {
                restart(camera, "device_do_fwupdate".equals(action));
            }
        }
        if ("status_weibo".equals(action)) {
            StringBuilder xml = new StringBuilder("<response>");
            for (Map.Entry<String, String> leaf : camera.weibo.entrySet()) {
                element(xml, leaf.getKey(), leaf.getValue());
            }
            return xml.append("</response>").toString();
        }
        if ("start_weibo".equals(action) || "stop_weibo".equals(action)) {
            // The camera keeps the plan under its own names; OK makes the app ask for the status.
            if ("start_weibo".equals(action)) {
                String[] names = {"token", "access_token", "interval", "frequecy_seconds", "cycle", "length_seconds",
                        "text", "string", "name", "name", "token_time", "token_time", "start_time", "start_time"};
                for (int i = 0; i < names.length; i += 2) {
                    camera.weibo.put(names[i], request.get(names[i + 1]));
                }
            }
            camera.weibo.put("enable", "start_weibo".equals(action) ? "1" : "0");
            return "<response><result>OK</result></response>";
        }
        if (action != null && action.startsWith("stream_")) {
            return stream(camera, action, request);
        }
        return null;
    }

    /**
     * The live view's and playback's requests: video settings, light, PTZ, talk, streams and the SD
     * card's recordings (times as "yyyy/MM/dd HH:mm:ss" in the phone's zone).
     */
    static String stream(Camera camera, String action, Map<String, String> request) throws Exception {
        SimpleDateFormat time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.US);
        String[] settings = {"stream_video_resolution", "resolution", "stream_video_bitsrate", "bitsrate",
                "stream_muxaudio", "muxaudio", "stream_light_led", "state"};
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i].equals(action)) {
                camera.info.put(settings[i + 1].equals("state") ? "light_state" : settings[i + 1],
                        request.get(settings[i + 1]));
            }
        }
        if ("stream_start".equals(action) || "stream_snapshot_start".equals(action)) {
            camera.streams.add(request.containsKey("url") ? request.get("url") : "mob://127.0.0.1");
        } else if ("stream_stop".equals(action)) {
            camera.streams.remove(request.get("url"));
        } else if ("stream_ptz".equals(action)) {
            // 1 up, 5 down, 7 left, 3 right; run_state 1 starts cruising, 0 ends it and moves
            if ("1".equals(request.get("run_state"))) {
                camera.cruising = true;
            } else {
                camera.cruising = false;
                int direction = Integer.parseInt(request.get("direction"));
                camera.tilt += direction == 1 ? 1 : direction == 5 ? -1 : 0;
                camera.pan += direction == 3 ? 1 : direction == 7 ? -1 : 0;
            }
        } else if ("stream_voice_start".equals(action)) {
            camera.talking = true;
        } else if ("stream_record_search_valid_times".equals(action)) {
            if ("0".equals(camera.info.get("storage")) || camera.recordings.isEmpty()) {
                return null;
            }
            long[] last = camera.recordings.get(camera.recordings.size() - 1);
            return "<response><start_time value=\"" + time.format(camera.recordings.get(0)[0])
                    + "\"/><end_time value=\"" + time.format(last[0] + last[1] * 1000) + "\"/></response>";
        } else if ("stream_recording_dl_start".equals(action) || "stream_seek".equals(action)) {
            camera.streams.add("recordings");
            camera.playFrom = time.parse(request.containsKey("seek_time") ? request.get("seek_time")
                    : request.get("start_time")).getTime();
        } else if ("stream_recording_dl_motion".equals(action)) {
            camera.motionOnly = "1".equals(request.get("param"));
        } else if ("stream_recording_dl_stop".equals(action)) {
            camera.streams.remove("recordings");
        } else if ("stream_recording_dl_videoindex".equals(action)) {
            return "<response><compress_version>" + camera.indexVersion + "</compress_version>"
                    + index(camera) + "</response>";
        }
        return null;
    }

    /**
     * The recordings' index: 8 bytes each (start in minutes since the epoch, 4 bytes little-endian;
     * length in minutes; flag 1), as hex in index0, index1, ... (version 1) or all of them zlib'ed
     * and Base64'd in one index element (version 2).
     */
    private static String index(Camera camera) {
        java.nio.ByteBuffer records = java.nio.ByteBuffer.allocate(8 * camera.recordings.size())
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        StringBuilder xml = new StringBuilder();
        for (long[] record : camera.recordings) {
            records.putInt((int) (record[0] / 60000)).put((byte) Math.max(1, record[1] / 60)).put((byte) 1)
                    .putShort((short) 0);
            if (camera.indexVersion == 1) {
                StringBuilder hex = new StringBuilder();
                for (int i = records.position() - 8; i < records.position(); i++) {
                    hex.append(String.format("%02x", records.get(i)));
                }
                element(xml, "index" + (records.position() / 8 - 1), hex.toString());
            }
        }
        if (camera.indexVersion == 1) {
            return xml.toString();
        }
        java.util.zip.Deflater zlib = new java.util.zip.Deflater();
        zlib.setInput(records.array());
        zlib.finish();
        byte[] packed = new byte[records.capacity() + 64];
        int length = zlib.deflate(packed);
        element(xml, "index", Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(packed, length)));
        return xml.toString();
    }

    /** The status attribute each set_/stream_ request changes (the request's child of that name). */
    private static final Map<String, String> SWITCHES = Map.of("set_priv_mode", "priv_mode",
            "stream_set_osd_state", "osd_state", "stream_motion_alarm_set", "motion_alarm",
            "stream_vedio_mirror_flip", "mirror_flip", "stream_vedio_freq", "freq");

    /** The camera goes offline, installs the firmware it found on an upgrade, and is back a moment later. */
    private static void restart(final Camera camera, final boolean upgrade) {
        setOnline(camera.id, false);
        Thread boot = new Thread("camera-restart") {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                if (upgrade && camera.newFirmware != null) {
                    camera.info.put("fw_version", camera.newFirmware);
                    camera.newFirmware = null;
                }
                setOnline(camera.id, true);
            }
        };
        boot.setDaemon(true);
        boot.start();
    }

    private static void site(StringBuilder xml, String ssid, String[] net) {
        element(xml, "ssid", ssid);
        element(xml, "ENC", net[0]);
        element(xml, "SIG", net[1]);
    }

    /**
     * The camera tries a network it can see: with the right key it moves there, dropping off and
     * coming back online (its presence to the signed-in phone); with a wrong key it stays.
     */
    static void join(Camera camera, String ssid, String key) {
        String[] net = camera.networks.get(ssid);
        if (net == null || !net[2].equals(key)) {
            return;
        }
        camera.info.put("ssid", ssid);
        String phone = SESSIONS.get(camera.id);
        if (phone != null && camera.online) {
            send("rlogout", cameraJid(phone), null, null);
        }
        camera.online = true;
        if (phone != null) {
            send("rupdate", cameraJid(phone), null, null);
        }
    }

    static synchronized void hear(byte[] pcm) {
        heard.write(pcm, 0, pcm.length);
        byte[] all = heard.toByteArray();
        int at = 0;
        for (; at + SYMBOL_BYTES <= all.length; at += SYMBOL_BYTES) {
            char digit = KEYPAD.charAt(strongest(all, at, ROWS) * 4 + strongest(all, at, COLS));
            run = digit == last ? run + 1 : 1;
            last = digit;
            if (run == 10) {
                run = 0;
                digits.append(digit);
                if (digits.length() % 2 == 0 && digits.toString().endsWith("00")) {
                    heardPayload(digits.toString());
                    digits.setLength(0);
                }
            }
        }
        heard.reset();
        heard.write(all, at, all.length - at);
    }

    /** Index of the frequency with the most energy in one symbol (Goertzel). */
    private static int strongest(byte[] pcm, int at, int[] freqs) {
        int best = 0;
        double bestPower = -1;
        for (int f = 0; f < freqs.length; f++) {
            double coeff = 2 * Math.cos(2 * Math.PI * freqs[f] / 8000.0);
            double s1 = 0;
            double s2 = 0;
            for (int i = at; i < at + SYMBOL_BYTES; i += 2) {
                double s0 = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)) + coeff * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
            if (power > bestPower) {
                bestPower = power;
                best = f;
            }
        }
        return best;
    }

    /** A whole payload heard: each camera off the network tries the SSID and key in it. */
    private static void heardPayload(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        if (bytes[0] != 0x3d) {
            return;
        }
        String text = new String(bytes, 1, bytes.length - 2, StandardCharsets.UTF_8);
        int slash = text.indexOf('/');
        for (Camera camera : CAMERAS.values()) {
            if (!camera.online) {
                join(camera, text.substring(0, slash), text.substring(slash + 1));
            }
        }
    }

    /** The camera's current picture as a JPEG: a colour of its own, brighter when online. */
    public static byte[] picture(Camera camera) throws IOException {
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
            byte[] bytes = xml.toString().getBytes(StandardCharsets.UTF_8);
            toJava.write(bytes, 0, bytes.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------ Z-Wave (subject "zwave")

    /** One device of a camera's Z-Wave network, with what the device list reports of it. */
    public static class Sensor {
        /** Type tag and index, e.g. LT1. */
        public String code;
        public final int index;
        public String userName;
        public String status;
        public int battery = -1;
        public String nodeId;
        public int nodeState = 1;
        public int relativeType;
        public int relative;
        public String levelH = "0";
        public String levelL = "0";
        /** Unit (C/F for TP), the channel count for a siren. */
        public String unit = "";
        public String associationId;
        /** "0" while the device has not reported since it was included. */
        public String update = "1";
        /** IR remote: which of its 12 keys are learned (key k has uid k + 1). */
        public final boolean[] keys = new boolean[12];
        /** Siren: its triggers, each the attributes of one association element of its SR_Node. */
        public final List<Map<String, String>> triggers = new CopyOnWriteArrayList<Map<String, String>>();

        public Sensor(String type, int index, String userName, String status) {
            this.code = type + index;
            this.index = index;
            this.userName = userName;
            this.status = status;
            this.associationId = String.valueOf(index);
            this.nodeId = String.valueOf(index + 1);
        }
    }

    /** A linkage rule: its trigger's condition attributes and its actions (code to {control_delay, status}). */
    public static class Linkage {
        public final String trigger;
        public final Map<String, String> condition = new LinkedHashMap<String, String>();
        public final Map<String, String[]> actions = new LinkedHashMap<String, String[]>();

        Linkage(String trigger, int relativeType) {
            this.trigger = trigger;
            for (String pair : ("sensor_relative_type=" + relativeType + " sensor_relative=1 sensor_level_h="
                    + " sensor_level_l= sensor_level_units= sensor_apply_scene=").split(" ")) {
                condition.put(pair.split("=")[0], pair.substring(pair.indexOf('=') + 1));
            }
        }
    }

    /** A camera's Z-Wave network. */
    public static class ZWave {
        public final List<Sensor> sensors = new CopyOnWriteArrayList<Sensor>();
        public final List<Linkage> linkages = new CopyOnWriteArrayList<Linkage>();
        /** A device whose button is pressed while the camera is in learn mode: add_device includes it. */
        public Sensor joining;
        /** The code of a device whose button is pressed during del_device: it is excluded. */
        public String leaving;
        /** In learn mode, waiting for a device's button. */
        public boolean learning;
        /** The current scene, the device list's scene_current entry. */
        public int sceneCurrent;
        /** The scenes, work modes and weekly plan. */
        public final Scenes scenes = new Scenes();
        /** The IR codes IR_control sent, as code:uid. */
        public final List<String> irSent = new CopyOnWriteArrayList<String>();

        public Sensor sensor(String code) {
            for (Sensor sensor : sensors) {
                if (sensor.code.equals(code)) {
                    return sensor;
                }
            }
            return null;
        }

        public Linkage linkage(String trigger) {
            for (Linkage linkage : linkages) {
                if (linkage.trigger.equals(trigger)) {
                    return linkage;
                }
            }
            return null;
        }
    }

    /** The camera's replies to one zwave request, in the order it sends them. */
    static List<String> zwave(Camera camera, String body) throws Exception {
        Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(body))).getDocumentElement();
        List<String> replies = new ArrayList<String>();
        if ("1".equals(camera.caps.get("ZWave"))) {
            zwaveSensors(camera.zwave, text(request, "action"), request, replies);
            zwaveScenes(camera.zwave, text(request, "action"), request, replies);
        }
        return replies;
    }

    /** Device list, learn mode, control, IR keys, siren, association, device settings and linkage. */
    static void zwaveSensors(ZWave z, String action, Element request, List<String> replies) {
        String name = text(request, "name");
        Sensor sensor = z.sensor(name);
        if ("get_all_devices".equals(action)) {
            replies.add(deviceList(z));
        } else if ("add_device".equals(action) || "del_device".equals(action)) {
            replies.add(zwaveStatus("zwave_waiting"));
            Sensor leaving = z.sensor(z.leaving);
            z.learning = "add_device".equals(action) ? z.joining == null : leaving == null;
            if (!z.learning) {
                if (z.joining != null && "add_device".equals(action)) {
                    z.sensors.add(z.joining);
                    z.joining = null;
                } else {
                    z.sensors.remove(leaving);
                    z.leaving = null;
                }
                replies.add(zwaveStatus("add_or_del_finish"));
            }
        } else if ("exit_learn_mode".equals(action) && z.learning) {
            z.learning = false;
            replies.add(zwaveStatus("add_or_del_timeout"));
        } else if ("zwave_on".equals(action) || "zwave_off".equals(action)) {
            boolean level = name.startsWith("DM") || name.startsWith("CC");
            boolean on = "zwave_on".equals(action);
            sensor.status = level ? (on ? "99" : "0") : (on ? "on" : "off");
            replies.add(deviceList(z));
        } else if ("zwave_control".equals(action)) {
            sensor.status = text(request, "value");
            replies.add(deviceList(z));
        } else if ("del_dead_device".equals(action)) {
            z.sensors.remove(sensor);
            replies.add(deviceList(z));
        } else if ("set_device_info".equals(action)) {
            // The name may be only the new type tag: the device is the one at device_index.
            for (Sensor s : z.sensors) {
                if (String.valueOf(s.index).equals(text(request, "device_index"))) {
                    s.code = name.substring(0, 2) + s.index;
                    s.userName = text(request, "user_name");
                    s.unit = text(request, "sensor_unit");
                    s.relative = Integer.parseInt(text(request, "sensor_relative"));
                    s.levelH = text(request, "sensor_level_h");
                    s.levelL = text(request, "sensor_level_l");
                }
            }
            replies.add(deviceList(z));
        } else if ("get_IR_devices_list".equals(action)) {
            replies.add(irKeys(sensor));
        } else if ("IR_learn_key".equals(action)) {
            sensor.keys[Integer.parseInt(text(request, "uid")) - 1] = true;
            replies.add(zwaveStatus("IR_In_Learning"));
            replies.add(zwaveStatus("IR_Learn_Success"));
            replies.add(irKeys(sensor));
        } else if ("IR_control".equals(action) && sensor.keys[Integer.parseInt(text(request, "uid")) - 1]) {
            z.irSent.add(name + ":" + text(request, "uid"));
        } else if ("get_siren_config".equals(action)) {
            replies.add(sirenConfig(sensor));
        } else if ("set_siren_config".equals(action)) {
            Element node = (Element) request.getElementsByTagName("SR_Node").item(0);
            Sensor siren = z.sensor(node.getAttribute("device_name"));
            siren.triggers.clear();
            for (Node trigger = node.getFirstChild(); trigger != null; trigger = trigger.getNextSibling()) {
                Map<String, String> attributes = new LinkedHashMap<String, String>();
                NamedNodeMap map = trigger.getAttributes();
                for (String attribute : "trig_src control_delay siren_channel_id enable uid".split(" ")) {
                    attributes.put(attribute, map.getNamedItem(attribute).getNodeValue());
                }
                siren.triggers.add(attributes);
            }
        } else if ("set_association_device".equals(action)) {
            associate(z, z.sensor(text(request, "association_device_name")), text(request, "association_new_id"));
        } else if ("set_association".equals(action)) {
            Element group = (Element) request.getElementsByTagName("association").item(0).getFirstChild();
            Linkage linkage = z.linkage(group.getTagName());
            NamedNodeMap attributes = group.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                linkage.condition.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
            linkage.actions.clear();
            for (Node act = group.getFirstChild(); act != null; act = act.getNextSibling()) {
                linkage.actions.put(act.getNodeName(), new String[] {((Element) act).getAttribute("control_delay"),
                        act.getTextContent()});
            }
            replies.add(associations(z));
        } else if ("get_association".equals(action)) {
            replies.add(associations(z));
        }
    }

    /**
     * A device joins association id (its owner is the other device holding that id: the device becomes
     * an action of the owner's linkage rule, and moves after it in the list), or leaves all with -1.
     */
    public static void associate(ZWave z, Sensor device, String id) {
        device.associationId = id;
        for (Linkage linkage : z.linkages) {
            linkage.actions.remove(device.code);
            if (linkage.actions.isEmpty()) {
                z.linkages.remove(linkage);
            }
        }
        for (Sensor owner : z.sensors) {
            if (owner != device && owner.associationId.equals(id)) {
                if (z.linkage(owner.code) == null) {
                    z.linkages.add(new Linkage(owner.code, owner.relativeType));
                }
                z.linkage(owner.code).actions.put(device.code, new String[] {"0", "255"});
                z.sensors.remove(device);
                z.sensors.add(z.sensors.indexOf(owner) + 1, device);
                return;
            }
        }
    }

    /** The whole device list: the scene_current entry, then each device. */
    static String deviceList(ZWave z) {
        StringBuilder xml = new StringBuilder("<ZWave><ZWaveDevice><name>scene_current</name><status>")
                .append(z.sceneCurrent).append("</status><device_index>null</device_index></ZWaveDevice>");
        for (Sensor s : z.sensors) {
            device(xml, s);
        }
        return xml.append("</ZWave>").toString();
    }

    /** A device reports a change by itself: the camera tells the phone signed in to it. */
    public static void zwaveReport(Camera camera, Sensor sensor) {
        String phone = SESSIONS.get(camera.id);
        if (phone != null) {
            reply(phone, device(new StringBuilder("<ZWave>"), sensor).append("</ZWave>").toString(), "zwave");
        }
    }

    private static StringBuilder device(StringBuilder xml, Sensor s) {
        String[] leaves = {"name", s.code, "status", s.status, "device_index", "" + s.index, "user_name",
                s.userName, "battery", s.battery < 0 ? "null" : "" + s.battery, "update", s.update, "node_id",
                s.nodeId, "node_state", "" + s.nodeState, "relative_type", "" + s.relativeType,
                "sensor_relative", "" + s.relative, "sensor_level_h", s.levelH, "sensor_level_l", s.levelL,
                "association_id", s.associationId, "attached_id", "0", "sensor_unit",
                s.unit.isEmpty() ? "null" : s.unit, "waiting", "0"};
        xml.append("<ZWaveDevice>");
        for (int i = 0; i < leaves.length; i += 2) {
            element(xml, leaves[i], leaves[i + 1]);
        }
        return xml.append("</ZWaveDevice>");
    }

    /** A status word (learn mode, IR learning), in a result entry of its own. */
    static String zwaveStatus(String word) {
        return "<ZWave><ZWaveDevice><name>result</name><status>" + word
                + "</status><device_index>null</device_index></ZWaveDevice></ZWave>";
    }

    static String irKeys(Sensor ir) {
        StringBuilder xml = new StringBuilder("<IR_Device_List>");
        for (int k = 0; k < ir.keys.length; k++) {
            xml.append("<IR_DEVICE isLearn=\"").append(ir.keys[k] ? 1 : 0).append("\" uid=\"").append(k + 1)
                    .append("\"/>");
        }
        return xml.append("</IR_Device_List>").toString();
    }

    static String sirenConfig(Sensor siren) {
        StringBuilder xml = new StringBuilder("<SR_Device_List><SR_Node node_id=\"").append(siren.index + 1)
                .append("\" device_name=\"").append(siren.code).append("\" channel_num=\"").append(siren.unit)
                .append("\">");
        for (Map<String, String> trigger : siren.triggers) {
            attributes(xml.append("<association"), trigger).append("/>");
        }
        return xml.append("</SR_Node></SR_Device_List>").toString();
    }

    /** The linkage rules, each named by its trigger, its actions inside it. */
    static String associations(ZWave z) {
        StringBuilder xml = new StringBuilder("<association_top>");
        for (Linkage linkage : z.linkages) {
            Map<String, String> condition = new LinkedHashMap<String, String>(linkage.condition);
            condition.put("sensor_user_name", z.sensor(linkage.trigger).userName);
            attributes(xml.append('<').append(linkage.trigger), condition).append('>');
            for (Map.Entry<String, String[]> act : linkage.actions.entrySet()) {
                Sensor target = z.sensor(act.getKey());
                xml.append('<').append(act.getKey()).append(" control_delay=\"").append(act.getValue()[0])
                        .append("\" control_user_name=\"").append(escape(target.userName))
                        .append("\" control_relative_type=\"").append(target.relativeType).append("\">")
                        .append(act.getValue()[1]).append("</").append(act.getKey()).append('>');
            }
            xml.append("</").append(linkage.trigger).append('>');
        }
        return xml.append("</association_top>").toString();
    }

    private static StringBuilder attributes(StringBuilder xml, Map<String, String> attributes) {
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            xml.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        return xml;
    }

    /** Text of a request's first element of that name, null when it has none. */
    static String text(Element request, String tag) {
        Node node = request.getElementsByTagName(tag).item(0);
        return node == null ? null : node.getTextContent();
    }

    // ------------------------------------------------ scenes, work modes, weekly plan, alarms (zwave)

    /** A scene (im_situation 0-8): its name and, by device code, the device's part in it. */
    public static class Scene {
        public String name = "";
        public final Map<String, Map<String, String>> parts = new ConcurrentHashMap<String, Map<String, String>>();

        /** The device's part: enable, the action (level_control) and the condition attributes. */
        public Map<String, String> part(Sensor s) {
            Map<String, String> part = parts.get(s.code);
            if (part == null) {
                part = new LinkedHashMap<String, String>();
                for (String key : "enable level_control delay relative level_range_h level_range_l".split(" ")) {
                    part.put(key, key.startsWith("level_range") ? "" : "0");
                }
                parts.put(s.code, part);
            }
            return part;
        }
    }

    /** The scenes, the work modes (time plans of four periods {enable, begin, end}) and the weekly plan. */
    public static class Scenes {
        public final Scene[] scenes = new Scene[9];
        public final Map<Integer, String> modeNames = new TreeMap<Integer, String>();
        public final Map<Integer, String[][]> modes = new TreeMap<Integer, String[][]>();
        public int modeCurrent;
        /** Per weekday (0 = Sunday): {work mode id, loop type}. */
        public final int[][] week = {{1, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {1, 0}};

        Scenes() {
            for (int i = 0; i < scenes.length; i++) {
                scenes[i] = new Scene();
            }
            mode(0, "Workday", "06:30 08:00 08:00 18:00 18:00 23:00 23:00 06:30");
            mode(1, "Weekend", "08:00 10:00 10:00 17:00 17:00 23:30 23:30 08:00");
        }

        public void mode(int id, String name, String times) {
            String[] t = times.split(" ");
            modeNames.put(id, name);
            modes.put(id, new String[][] {{"1", t[0], t[1]}, {"1", t[2], t[3]}, {"1", t[4], t[5]}, {"1", t[6], t[7]}});
        }
    }

    /** Scene requests: the current scene, scene devices, work modes and the weekly plan. */
    static void zwaveScenes(ZWave z, String action, Element request, List<String> replies) {
        Scenes s = z.scenes;
        if ("set_scene_current".equals(action)) {
            z.sceneCurrent = Integer.parseInt(text(request, "scene_id"));
        }
        if ("get_scene_current".equals(action) || "set_scene_current".equals(action)) {
            String name = z.sceneCurrent < s.scenes.length ? s.scenes[z.sceneCurrent].name : "";
            replies.add("<response><current_id id=\"" + z.sceneCurrent + "\" scene_name=\"" + escape(name)
                    + "\"/></response>");
        } else if ("set_scene_devices".equals(action) || "set_scene_devices_relative".equals(action)) {
            Element situation = (Element) request.getElementsByTagName("im_situation").item(0);
            Scene scene = s.scenes[Integer.parseInt(situation.getAttribute("id"))];
            scene.name = situation.getAttribute("scene_name");
            NodeList devices = situation.getElementsByTagName("device");
            for (int i = 0; i < devices.getLength(); i++) {
                Element device = (Element) devices.item(i);
                Map<String, String> part = scene.part(z.sensor(device.getAttribute("name")));
                for (String key : part.keySet()) {
                    if (device.hasAttribute(key)) {
                        part.put(key, device.getAttribute(key));
                    }
                }
            }
            replies.add(situations(z));
        } else if ("get_scene_devices".equals(action)) {
            replies.add(situations(z));
        } else if ("set_defence_time_range".equals(action) || "add_defence_time_mode".equals(action)) {
            Element desc = (Element) request.getElementsByTagName("scene_time_desc").item(0);
            int id = Integer.parseInt(desc.getAttribute("scene_title_id"));
            String[][] periods = new String[4][];
            NodeList infos = desc.getElementsByTagName("scene_time_info");
            for (int i = 0; i < infos.getLength(); i++) {
                Element info = (Element) infos.item(i);
                periods[Integer.parseInt(info.getAttribute("scene_time_active_id"))] = new String[] {
                    info.getAttribute("scene_enable"), info.getAttribute("scene_time_begin"),
                    info.getAttribute("scene_time_end")};
            }
            s.modeNames.put(id, desc.getAttribute("scene_time_name"));
            s.modes.put(id, periods);
            replies.add(workModes(s));
        } else if ("del_defence_time_mode".equals(action)) {
            Integer id = Integer.valueOf(((Element) request.getElementsByTagName("scene_time_desc").item(0))
                    .getAttribute("scene_title_id"));
            s.modeNames.remove(id);
            s.modes.remove(id);
            replies.add(workModes(s));
        } else if ("get_defence_time_range".equals(action)) {
            replies.add(workModes(s));
        } else if ("set_defence_date".equals(action)) {
            Element info = (Element) request.getElementsByTagName("info").item(0);
            s.week[Integer.parseInt(info.getAttribute("day_of_week"))] = new int[] {
                Integer.parseInt(info.getAttribute("scene_title_id")), Integer.parseInt(info.getAttribute("loop_type"))};
            replies.add(weekPlan(s));
        } else if ("get_defence_date".equals(action)) {
            replies.add(weekPlan(s));
        }
    }

    /** The nine scenes, each with every device of the network and its part in the scene. */
    static String situations(ZWave z) {
        StringBuilder xml = new StringBuilder("<situation>");
        for (int id = 0; id < z.scenes.scenes.length; id++) {
            Scene scene = z.scenes.scenes[id];
            xml.append("<im_situation id=\"").append(id).append("\" scene_name=\"").append(escape(scene.name))
                    .append("\">");
            for (Sensor sensor : z.sensors) {
                Map<String, String> part = scene.part(sensor);
                xml.append("<device name=\"").append(sensor.code).append("\" user_name=\"")
                        .append(escape(sensor.userName)).append("\" status=\"").append(part.get("level_control"))
                        .append("\" relative_type=\"").append(sensor.relativeType).append("\" level_units=\"")
                        .append(escape(sensor.unit)).append('"');
                attributes(xml, part).append("/>");
            }
            xml.append("</im_situation>");
        }
        return xml.append("</situation>").toString();
    }

    /** The work modes with their periods, and which one is current. */
    static String workModes(Scenes s) {
        StringBuilder xml = new StringBuilder("<response><scene_time_mode scene_time_current_id=\"")
                .append(s.modeCurrent).append("\">");
        for (Map.Entry<Integer, String[][]> mode : s.modes.entrySet()) {
            xml.append("<scene_time_desc scene_title_id=\"").append(mode.getKey()).append("\" scene_time_name=\"")
                    .append(escape(s.modeNames.get(mode.getKey()))).append("\">");
            for (int p = 0; p < 4; p++) {
                String[] period = mode.getValue()[p];
                xml.append("<scene_time_info scene_enable=\"").append(period[0]).append("\" scene_time_begin=\"")
                        .append(period[1]).append("\" scene_time_active_id=\"").append(p)
                        .append("\" scene_time_end=\"").append(period[2]).append("\"/>");
            }
            xml.append("</scene_time_desc>");
        }
        return xml.append("</scene_time_mode></response>").toString();
    }

    /** The work modes by name, then each weekday's work mode and loop type. */
    static String weekPlan(Scenes s) {
        StringBuilder xml = new StringBuilder("<response><defence>");
        for (Map.Entry<Integer, String> mode : s.modeNames.entrySet()) {
            xml.append("<scene_time_desc scene_title_id=\"").append(mode.getKey()).append("\" scene_time_name=\"")
                    .append(escape(mode.getValue())).append("\"/>");
        }
        for (int day = 0; day < 7; day++) {
            xml.append("<info scene_title_id=\"").append(s.week[day][0]).append("\" loop_type=\"")
                    .append(s.week[day][1]).append("\" day_of_week=\"").append(day).append("\"/>");
        }
        return xml.append("</defence></response>").toString();
    }

    /** One alarm record at the alarm server: its time, its sensor ("src:TYPE/NAME"), its pictures' path. */
    public static class Alarm {
        public final String tm;
        public final String sensor;
        /** The first picture's path: the pictures are path's prefix then _0.jpg to _9.jpg. */
        public final String path;
        public boolean read;

        public Alarm(Camera camera, String tm, String sensor) {
            this.tm = tm;
            this.sensor = sensor;
            this.path = camera.id + "-" + tm + "_0.jpg";
        }
    }

    /**
     * A sensor of the camera raises an alarm (type: the number the app's event types are indexed
     * by): the alarm server gets a new record with pictures, then the signed-in phone gets the
     * sensor's alarm_happened status.
     */
    public static Alarm raiseAlarm(Camera camera, Sensor sensor, int type) {
        long when = System.currentTimeMillis() + 1000L * camera.alarms.size();
        Alarm alarm = new Alarm(camera, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(when)),
                "src:" + type + "/" + sensor.userName);
        camera.alarms.add(0, alarm);
        String phone = SESSIONS.get(camera.id);
        if (phone != null) {
            reply(phone, "<ZWave><ZWaveDevice><name>" + sensor.code + "</name><status>alarm_happened</status>"
                    + "<device_index>" + sensor.index + "</device_index></ZWaveDevice></ZWave>", "zwave");
        }
        return alarm;
    }
}
