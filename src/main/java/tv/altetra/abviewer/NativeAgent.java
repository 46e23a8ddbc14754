/*
 * Wraps the native player, XMPP, file-transfer, JSRS and G.726 libraries behind Java methods, most
 * of which pass straight to a native call. The one instance from getInstance opens a
 * LocalServerSocket and connects two client sockets to it, forming a command pair (jSock/nSock)
 * and a data pair (dSend/dRecv), and hands the native ends to initXmpp. Commands are single
 * <command> elements whose V0 attribute names the verb and whose later attributes carry arguments;
 * they are written to jSock. The background task reads replies from jSock and publishes each piece
 * ending in '>'. LoadLibraries must run before any native call.
 */
package tv.altetra.abviewer;

import android.graphics.Bitmap;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Xml;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import tv.altetra.task.GenericTask;
import tv.altetra.task.TaskParams;
import tv.altetra.task.TaskResult;
import tv.altetra.utils.Log;

/**
 * Bridge to the native libraries; XML commands are exchanged with the
 * native side over local sockets.
 * */
public class NativeAgent extends GenericTask {

    private static final Log LOG = Log.getLog();

    /**
     * Takes the native-side ends of the command and data socket pairs; the constructor calls it
     * once.
     */
    private native int initXmpp(FileDescriptor nFd, FileDescriptor dFd);

    /**
     * Called from finalize when the instance is reclaimed.
     */
    private native int destroyXmpp();

    private native int startXmpp(String user, String pass, String server, int port);

    private native int stopXmpp(String user);

    private native int startFileP2P(String server, int port, String user,
            String passwd, String savePath);

    private native int stopFileP2P();

    private static native int startJC(String user, String passwd, String server,
            String cjid, String savePath);

    private static native int stopJC();

    private static native int startPlayer(int ispb, String fileDir, String pcsCookie);

    private static native long playbacktime();

    public static native void init(int width, int height);

    private static native boolean takeSnapshot(String path);

    private static native int seekPlayer(long pTimeMs);

    public static native int onPauseAudio();

    public static native int onResumeAudio();

    private static native int fillPCM(byte[] data);

    private static native int modeMotion();

    private static native int stopPlayer();

    public static native int pcsSeek(String playbackTime);

    public static native int pcsGetAllList();

    public static native String pcsGetStartTime();

    public static native String pcsGetStopTime();
    
    public static native int startVideoPreviewSession(String server, String serial);
    
    public static native int startJpegPreviewPlayer(String server, String serial);
    
    public static native int stopJpegPreviewPlayer();
    
    private static native int setCurBitrateResolution(int bitrate, int resolution);
    
    public static native void step(float dx, float dy, float dz);
    
    public static native int setJSRSServerParams(String server, int port, String user,
            String passwd);
    
    private static native int startJSRSdaemon(int port, String server, int port2,
            String user);
    
    private static native int stopJSRSdaemon();
    
    // 启动JSRS发送daemon
    private static native int startJSRSSenderDaemon(int locport, String serip, int serport, String jid);
    // 停止JSRS发送daemon
    private static native int stopJSRSSenderDaemon();
    
    private static native int sendJSRSData(byte[] data, int len);
    
    private static native int putJSRSData(byte[] data, int len);
    
    private static native int openJSRSSenderConnection();
    
    private static native int closeJSRSSenderConnection();
    
    static final int CPUTYPE_COMPAT = 0;
    static final int CPUTYPE_V7 = 1;
    static final int CPUTYPE_NEON = 2;
    
    
    private static native int getCPUFamily();
    
    private static native int getCPUType();
    
    /**
     * The bytes argument is the number of items to process; NativeG726Encode passes the PCM sample
     * count.
     */
    private static native int g726Encode(byte[] g726Data, short[] pcmData, int bytes);
    
    private static native int g726Decode(short[] pcmData, byte[] g726Data, int bytes);
    private static Bitmap mVideoPicture;

    private static NativeAgent instance = null;
    /**
     * Creates the single instance on first call, bound to the abstract socket name
     * "tv.altetra.abviewer".
     */
    public static NativeAgent getInstance() {
    	if(instance == null) {
    		instance = new NativeAgent("tv.altetra.abviewer");
    	}
    	return instance;
    }
    
    /**
     * Each accept follows its matching connect, so the first accepted socket (nSock) pairs with
     * jSock and the second (dRecv) pairs with dSend.
     */
    protected NativeAgent(final String abstract_name) {
    	String clientaddr=abstract_name;
        try {
            // Create a local socket name
            jSock = new LocalSocket();
            // Keep an eye on the input buffer
            lss = new LocalServerSocket(abstract_name);

            // Works only because the server socket on the same name was opened on the line before.
            jSock.connect(new LocalSocketAddress(clientaddr));
            // Set the Java socket data buffers to something realistic
            jSock.setReceiveBufferSize(1000);
            // The command pair keeps 1000-byte buffers, while the data pair below uses 1024*128 =
            // 131072 bytes.
            jSock.setSendBufferSize(1000);

            nSock = lss.accept();
            nSock.setReceiveBufferSize(1000);
            nSock.setSendBufferSize(1000);
            
            dSend = new LocalSocket();
            dSend.connect(new LocalSocketAddress(clientaddr));
            dSend.setSendBufferSize(1024*128);
            
            
            dRecv = lss.accept();
            dRecv.setReceiveBufferSize(1024*128);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Start Native Agent
        initXmpp(nSock.getFileDescriptor(), dRecv.getFileDescriptor()); // Open LibSO
    }
    
    @Override
    protected void finalize() throws Throwable {
    	super.finalize();
    	destroyXmpp();
    }

    /**
     * Creates the folder if it is missing, then asks the native player to write a snapshot to path
     * + "/" + name; for example "/sd/pics" and "a.jpg" give "/sd/pics/a.jpg". A false result from
     * takeSnapshot is logged and returned.
     */
    public static boolean SaveBitmap(String path, String name) {
        String savePath = path + "/" + name;
        boolean bRet = true;
        File file = new File(path);
        if (!file.exists()) {
            LOG.v("Create dir " + path);
            file.mkdirs(); // 创建文件夹
        }
        bRet = NativeAgent.takeSnapshot(savePath);
        if(!bRet) {
            LOG.e("Failed to take snapshot");
        }
        return bRet;
    }

    /**
     * The int result of startXmpp is discarded, so the caller gets no success or failure value.
     */
    public void NativeBeginXmpp(String jid, String pwd, String serv, int port) {
        startXmpp(jid, pwd, serv, port);// Start LibSO
    }

    public void NativeEndXmpp(String jid) {
        stopXmpp(jid);
    }
    
    /**
     * The last argument becomes the save path passed to startFileP2P.
     */
    public void NativeBeginDownload(String server, int port, String user, String passwd, String savename) {
        startFileP2P(server, port, user, passwd, savename);// Start LibSO
    }
    
    public void NativeEndDownload() {
        stopFileP2P();
    }
    
    public static void NativeStartJC(String user, String passwd, String server, String cjid, String saveFile) {
        startJC(user, passwd, server, cjid, saveFile);// Start LibSO
    }
    
    public static void NativeStopJC() {
        stopJC();
    }    
    
    public static void NativeStartJSRSdaemon(int port, String server, int serport, String jid) {
        startJSRSdaemon(port, server, serport, jid);// Start LibSO
    }
    
    public static void NativeStopJSRSdaemon() {
        stopJSRSdaemon();
    }
    
    public static void NativeStartJSRSSenderdaemon(int locport, String serip, int serport, String jid) {
    	startJSRSSenderDaemon(locport, serip, serport, jid);
    }
    
    public static void NativeStopJSRSSenderdaemon() {
    	stopJSRSSenderDaemon();
    }
    
    /**
     * Passes the first len bytes of data to putJSRSData.
     */
    public static void NativeSendJSRSData(byte[] data, int len) {
    	putJSRSData(data, len);
    }
    
    public static void NativeOpenJSRSSenderConnection() {
    	openJSRSSenderConnection();
    }
    
    public static void NativeCloseJSRSSenderConnection() {
    	closeJSRSSenderConnection();
    }
    
    /**
     * Returns the native startPlayer result as it is.
     */
    public static int NativeStartPlayer(int ispb, String fileDir, String pcsCookie) {
        int ret = 0;
        ret = startPlayer(ispb, fileDir, pcsCookie);
        return ret;
    }
    
    public static void NativeOnPauseAudio() {
        onPauseAudio();
    }
    public static void NativeOnResumeAudio() {
        onResumeAudio();
    }
    public static int NativeFillPCM(byte[] data) {
        return fillPCM(data);
    }
    
    public static void NativeStopPlayer() {
        stopPlayer();
    }
    
    public static int NativeSeekPlayer(long timeMs) {
        return seekPlayer(timeMs);
    }
    
    public static int NativeModeMotion() {
        return modeMotion();
    }
    
    // 获取回放在NATIVE处开始播放的时间
    public static long NativePlaybacktime() {
        return playbacktime();
    }

    public static void NativePcsGetAllList() {
        pcsGetAllList();
    }
    
    public static int NativeSetCurBitrateResolution(int bitrate, int resolution) {
        return setCurBitrateResolution(bitrate, resolution);
    }
    
    /**
     * Uses pcmData.length as the count, so the whole PCM array is encoded into g726Data; the
     * native result is returned.
     */
    public static int NativeG726Encode(byte[] g726Data, short[] pcmData) {
        return g726Encode(g726Data, pcmData, pcmData.length);
    }
    
    public static int NativeG726Decode(short[] pcmData, byte[] g726Data, int bytes) {
        // Only the first bytes entries of g726Data are decoded.
        return g726Decode(pcmData, g726Data, bytes);
    }
    
    /**
     * Init and Step forward to the public natives init and step, which callers can also reach
     * directly.
     */
    public static void Init(int width, int height) {
        init(width, height);
    }
    public static void Step(float dx, float dy, float dz) {
        step(dx, dy, dz);
    }
    
    
    /**
     * Builds <command V0="signal" V1=from V2=to V3=sig/> and writes it on the command socket; if
     * the serializer throws, the trace is printed and whatever text was built is still sent.
     */
    public void SendChat(String from, String to, String sig) {
        final StringWriter bufWriter = new StringWriter();
        final XmlSerializer xmlBuilder = Xml.newSerializer();
        try {
            xmlBuilder.setOutput(bufWriter);
            xmlBuilder.startTag(null, "command");
            xmlBuilder.attribute(null, "V0", "signal");
            xmlBuilder.attribute(null, "V1", from);
            xmlBuilder.attribute(null, "V2", to);
            xmlBuilder.attribute(null, "V3", sig);
            xmlBuilder.endTag(null, "command");
            xmlBuilder.endDocument();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        SendNativeMessage(bufWriter.toString());
    }

    /**
     * Same as the three-argument form with subject added as V4.
     */
    public void SendChat(String from, String to, String sig, String subject) {
        final StringWriter bufWriter = new StringWriter();
        final XmlSerializer xmlBuilder = Xml.newSerializer();
        try {
            xmlBuilder.setOutput(bufWriter);
            xmlBuilder.startTag(null, "command");
            xmlBuilder.attribute(null, "V0", "signal");
            xmlBuilder.attribute(null, "V1", from);
            xmlBuilder.attribute(null, "V2", to);
            xmlBuilder.attribute(null, "V3", sig);
            xmlBuilder.attribute(null, "V4", subject);
            xmlBuilder.endTag(null, "command");
            xmlBuilder.endDocument();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        SendNativeMessage(bufWriter.toString());
    }
    
    /**
     * Bytes written to this stream arrive on dRecv, whose descriptor the native side received
     * through initXmpp.
     */
    public OutputStream getOutputStream() throws IOException {
        return dSend.getOutputStream();
    }
    
    /**
     * Here V1 carries the target and V2 the signal, one slot earlier than in the other SendChat
     * forms.
     */
    public void SendChat(String to, String sig) {
        final StringWriter bufWriter = new StringWriter();
        final XmlSerializer xmlBuilder = Xml.newSerializer();
        try {
            xmlBuilder.setOutput(bufWriter);
            xmlBuilder.startTag(null, "command");
            xmlBuilder.attribute(null, "V0", "signal");
            xmlBuilder.attribute(null, "V1", to);
            xmlBuilder.attribute(null, "V2", sig);
            xmlBuilder.endTag(null, "command");
            xmlBuilder.endDocument();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        SendNativeMessage(bufWriter.toString());
    }

    /**
     * Uses the verb start_listening, with description as V1 and the ip/port string as V2.
     */
    public void StartListening(String description, String ipport) {
        final StringWriter bufWriter = new StringWriter();
        final XmlSerializer xmlBuilder = Xml.newSerializer();
        try {
            xmlBuilder.setOutput(bufWriter);
            xmlBuilder.startTag(null, "command");
            xmlBuilder.attribute(null, "V0", "start_listening");
            xmlBuilder.attribute(null, "V1", description);
            xmlBuilder.attribute(null, "V2", ipport);
            xmlBuilder.endTag(null, "command");
            xmlBuilder.endDocument();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        SendNativeMessage(bufWriter.toString());
    }

    /**
     * stop_streaming takes no arguments beyond the verb.
     */
    public void StopStreaming() {
        final StringWriter bufWriter = new StringWriter();
        final XmlSerializer xmlBuilder = Xml.newSerializer();
        try {
            xmlBuilder.setOutput(bufWriter);
            xmlBuilder.startTag(null, "command");
            xmlBuilder.attribute(null, "V0", "stop_streaming");
            xmlBuilder.endTag(null, "command");
            xmlBuilder.endDocument();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        SendNativeMessage(bufWriter.toString());
    }

    /**
     * Sends the quit verb with no arguments.
     */
    private void nativeQuit() {
        final StringWriter bufWriter = new StringWriter();
        final XmlSerializer xmlBuilder = Xml.newSerializer();
        try {
            xmlBuilder.setOutput(bufWriter);
            xmlBuilder.startTag(null, "command");
            xmlBuilder.attribute(null, "V0", "quit");
            xmlBuilder.endTag(null, "command");
            xmlBuilder.endDocument();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        SendNativeMessage(bufWriter.toString());
    }


    /**
     * Encodes with the platform default charset and adds no separator, so each fragment is marked
     * off only by its own closing '>'.
     */
    private void SendNativeMessage(String xmlFrag) {
        try {
            jSock.getOutputStream().write(xmlFrag.getBytes());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /*
     * Xmpp data received methods
     */
    @Override
    protected TaskResult _doInBackground(TaskParams... params) {
        // Read one byte at a time and publish each fragment once '>' arrives
        byte[] receiveData = new byte[1048576];
        // Offset of the next byte to read; when a '>' arrives, bytes 0 through the offset form one
        // fragment. For example, reading "<a/>" publishes at offset 3 a string of length 4, then
        // restarts at 0.
        int current_offset = 0;
        try {
            while (true) {
                // Each one-byte read blocks until data arrives; end of stream (-1) ends the loop
                // and the task returns OK.
                final int ret = jSock.getInputStream().read(receiveData, current_offset, 1);
                if (ret < 0) {
                    break;
                }
                if (ret != 0) {
                    if ((char) receiveData[current_offset] == '>') {
                        String xmlBuffer = new String(receiveData, 0, current_offset + 1);
                        publishProgress(xmlBuffer);
                        current_offset = 0;
                    } else {
                        current_offset += 1;
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return TaskResult.OK;
    }

    private LocalServerSocket dlss;
    /**
     * The constructor fills jSock/nSock and dSend/dRecv as the two ends of the command and data
     * pairs.
     */
    private LocalServerSocket lss;
    private LocalSocket nSock;
    private LocalSocket jSock;
    private LocalSocket dSend;
    private LocalSocket dRecv;

    // Load the Everything!
    public static void LoadLibraries() {
    	// System.loadLibrary throws UnsatisfiedLinkError when a library cannot be loaded, which
    	// stops the rest of this list.
    	System.loadLibrary("cpudetect");
    	System.loadLibrary("altetra_base");
    	System.loadLibrary("altetra_crypto");
    	System.loadLibrary("altetra_ssl");
    	System.loadLibrary("expat");
        System.loadLibrary("jingle");
        System.loadLibrary("jingle_jni");
        System.loadLibrary("jingle_jc");
        System.loadLibrary("speex_dsp");
        System.loadLibrary("g726codec");
        System.loadLibrary("altetra_ffmpeg");
        System.loadLibrary("ezplayer");
        System.loadLibrary("glrender_jni");
        System.loadLibrary("jsrs_receiver");
    }
}
