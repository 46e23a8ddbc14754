package tv.altetra.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import tv.altetra.abviewer.CurlCookieStore;
import tv.altetra.abviewer.NativeAgent;
import tv.altetra.task.TaskParams;
import tv.altetra.task.TaskResult;
import tv.altetra.utils.CallbackHandler;
import tv.altetra.utils.CallbackMessage;
import tv.altetra.xmpp.NativeAgentService;

/**
 * Stand-in for the closed native libraries behind NativeAgent (XMPP client, player, relay). The
 * XMPP part hands on to CameraCloud; NativeAgent's own Java code runs unchanged. (NativeAgent is an
 * AsyncTask, so this shadow is also the AsyncTask shadow Robolectric uses for it.) The player and
 * renderer keep a current frame Bitmap drawn from the camera's state and report to
 * CallbackHandler.receive from a thread of their own, as the native player does.
 */
@Implements(NativeAgent.class)
public class ShadowNativeAgent extends ShadowPausedAsyncTask<TaskParams, Object, TaskResult> {

    /**
     * Ends the agent of an earlier test: its command socket closes (its reader loop ends) and the
     * next NativeAgentService creates a new agent, as a new process would; the native key/value
     * store starts empty and the player, its sessions and its callback receivers are gone.
     */
    public static void reset() {
        CameraCloud.reset();
        ShadowMemoryCache.STORE.clear();
        stopSessions();
        ReflectionHelpers.<List<?>>getStaticField(CallbackHandler.class, "m_receivers").clear();
        ReflectionHelpers.setStaticField(NativeAgent.class, "instance", null);
        ReflectionHelpers.setStaticField(NativeAgentService.class, "nativeAgentInited", false);
    }

    @Implementation
    protected int initXmpp(FileDescriptor nFd, FileDescriptor dFd) {
        ShadowLocalSocket command = ShadowLocalSocket.of(nFd);
        CameraCloud.attach(command.in, command.out);
        return 0;
    }

    @Implementation
    protected int destroyXmpp() {
        return 0;
    }

    @Implementation
    protected int startXmpp(String user, String pass, String server, int port) {
        return CameraCloud.startXmpp(user, pass);
    }

    @Implementation
    protected int stopXmpp(String user) {
        return CameraCloud.stopXmpp(user);
    }

    // ---- Player, renderer, relay (JSRS), P2P (JC), preview and talk-back sender ----

    /** The picture the player shows now (null before the first frame); takeSnapshot writes it. */
    public static volatile Bitmap frame;
    public static volatile int frameCount;
    /** Player mode: -1 stopped, 0 live, 1 playback (recordings or, with cloud set, Baidu PCS). */
    public static volatile int mode = -1;
    /** Playback position, ms since the epoch. */
    public static volatile long pts;
    public static volatile boolean soundOn, motionOnly;
    /** Camera of the P2P session, of the preview session, of the relay receiver; null when stopped. */
    public static volatile String jc, preview, relayCamera;
    /** The relay the receiver was started on ("host:port"), and the talk-back sender's "host:port". */
    public static volatile String relay, sender;
    public static volatile int talkBytes;
    /** Cloud playback: the PCS path ("access_token=...&path=/apps/iCam/<node>"), and whether its cookies sign in. */
    private static volatile String cloud;
    private static volatile boolean buffered, signedIn;
    private static Thread source;
    /**
     * The player's latest start, and the start whose main-thread task (the one that called
     * startPlayer) has ended: like the native player, which first connects to its source, it
     * reports nothing before the app has done what it does right after starting it.
     */
    private static volatile Object started, ready;

    private static void stopSessions() {
        mode = -1;
        if (source != null) {
            source.interrupt();
            try {
                source.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        jc = preview = relayCamera = relay = sender = cloud = null;
        frame = null;
        frameCount = 0;
        pts = 0;
        talkBytes = 0;
        motionOnly = false;
    }

    private static void report(int action, String data) {
        CallbackMessage msg = new CallbackMessage();
        msg.setAction(action);
        msg.setData(data);
        CallbackHandler.receive(msg);
    }

    /** The frame source: every 100 ms a frame, when the player runs and a session carries a stream. */
    private static synchronized void startSource() {
        if (source != null && source.isAlive()) {
            return;
        }
        source = new Thread("player-stand-in") {
            @Override
            public void run() {
                while (mode >= 0) {
                    try {
                        tick();
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        source.setDaemon(true);
        source.start();
    }

    private static void tick() {
        String node = cloud != null ? cloud.substring(cloud.lastIndexOf('/') + 1)
                : preview != null ? preview : jc != null ? jc : relayCamera;
        CameraCloud.Camera camera = node == null ? null : CameraCloud.camera(node);
        List<long[]> records = camera == null ? null : cloud != null ? camera.cloud : camera.recordings;
        if (ready != started || camera == null
                || (cloud != null ? !signedIn || records.isEmpty() : camera.streams.isEmpty())) {
            return;
        }
        if (frameCount == 0) {
            report(2, null);
            report(9, "44663311");
            if (cloud != null) {
                // the recent records (those of the last day), the earliest one; then the dialog may go
                SimpleDateFormat pcs = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
                long[] last = records.get(records.size() - 1);
                long end = last[0] + last[1] * 1000;
                long recent = last[0];
                for (long[] record : records) {
                    if (record[0] >= end - 86400000L && record[0] < recent) {
                        recent = record[0];
                    }
                }
                pts = recent;
                report(12, pcs.format(recent));
                report(13, pcs.format(end));
                report(14, pcs.format(records.get(0)[0]));
                report(15, null);
            }
        }
        if (mode == 1) {
            if (pts == 0) {
                pts = camera.playFrom;
            }
            if (!buffered) {
                buffered = true;
                report(5, "100");
            }
            pts += 100;
            report(7, null);
        }
        Bitmap next = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        next.eraseColor(0xFF808080 | camera.id.hashCode() & 0x7F7F7F);
        Paint text = new Paint();
        text.setColor(Color.WHITE);
        new Canvas(next).drawText(camera.name + " #" + (frameCount + 1), 8, 60, text);
        frame = next;
        frameCount++;
        report(11, null);
    }

    @Implementation
    protected static int startPlayer(int ispb, String fileDir, String pcsCookie) {
        mode = ispb;
        cloud = fileDir.startsWith("access_token=") ? fileDir : null;
        // pcsCookie names a file under /data/data/<package>, which the host has not got: the same
        // cookies are taken from the app's store (CurlCookieStore writes that file from it).
        signedIn = cloud != null && WebServer.baiduSignedIn(CurlCookieStore.getInstance().getCookies());
        frameCount = 0;
        pts = 0;
        buffered = false;
        Object start = new Object();
        started = start;
        new Handler(Looper.getMainLooper()).post(() -> ready = start);
        startSource();
        return 0;
    }

    @Implementation
    protected static int stopPlayer() {
        mode = -1;
        return 0;
    }

    @Implementation
    protected static long playbacktime() {
        return pts;
    }

    @Implementation
    protected static int seekPlayer(long pTimeMs) {
        pts = pTimeMs;
        buffered = false;
        return 0;
    }

    @Implementation
    protected static int modeMotion() {
        motionOnly = true;
        return 0;
    }

    @Implementation
    protected static boolean takeSnapshot(String path) {
        Bitmap shown = frame;
        if (shown == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            return shown.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** The GL surface: there is no EGL under Robolectric, so the renderer draws nothing. */
    @Implementation
    protected static void init(int width, int height) {
    }

    @Implementation
    protected static void step(float dx, float dy, float dz) {
    }

    @Implementation
    protected static int onPauseAudio() {
        soundOn = false;
        return 0;
    }

    @Implementation
    protected static int onResumeAudio() {
        soundOn = true;
        return 0;
    }

    @Implementation
    protected static int setCurBitrateResolution(int bitrate, int resolution) {
        return 0;
    }

    @Implementation
    protected static int startJC(String user, String passwd, String server, String cjid, String savePath) {
        jc = CameraCloud.node(cjid);
        return 0;
    }

    @Implementation
    protected static int stopJC() {
        jc = null;
        return 0;
    }

    @Implementation
    protected static int startJSRSdaemon(int port, String server, int port2, String user) {
        relay = server + ":" + port2;
        relayCamera = CameraCloud.node(user);
        return 0;
    }

    @Implementation
    protected static int stopJSRSdaemon() {
        relay = relayCamera = null;
        return 0;
    }

    @Implementation
    protected static int startVideoPreviewSession(String server, String serial) {
        preview = server;
        return 0;
    }

    @Implementation
    protected static int startJpegPreviewPlayer(String server, String serial) {
        preview = server;
        return 0;
    }

    @Implementation
    protected static int stopJpegPreviewPlayer() {
        preview = null;
        return 0;
    }

    @Implementation
    protected static int startJSRSSenderDaemon(int locport, String serip, int serport, String jid) {
        sender = serip + ":" + serport;
        return 0;
    }

    @Implementation
    protected static int stopJSRSSenderDaemon() {
        sender = null;
        return 0;
    }

    /** G.726 at 32 kbit/s: 4 bits a sample. */
    @Implementation
    protected static int g726Encode(byte[] g726Data, short[] pcmData, int bytes) {
        return bytes / 2;
    }

    @Implementation
    protected static int putJSRSData(byte[] data, int len) {
        if (sender != null) {
            talkBytes += len;
        }
        return 0;
    }
}
