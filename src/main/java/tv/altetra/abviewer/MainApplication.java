/*
 * Holds process-wide state for the app as its Android Application object. In onCreate it sets up
 * ACRA crash reporting with an extra sender that writes each report to a timestamped file on
 * external storage, loads the native libraries through NativeAgent, starts a CallbackHandler and
 * applies the cached log level. Other components reach the shared ThreadPool,
 * AlteTraMessageDispatcher, Cache and MemoryCache through synchronized getters that create each
 * object on first use. The camera JID, Sina JID and server name fall back to values stored in
 * Cache while unset, and playback and preview flags are kept under the same lock.
 */
package tv.altetra.abviewer;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import tv.altetra.abviewer.bean.Account;
import tv.altetra.abviewer.bean.UserCache;
import tv.altetra.rinch.R;
import tv.altetra.utils.CallbackHandler;
import tv.altetra.utils.Log;
import tv.altetra.utils.MemoryCache;
import tv.altetra.xmpp.JID;

/**
 * Crash reports carry only the listed fields, and when one is sent the user sees a toast built
 * from the crash_toast_text string resource.
 */
@ReportsCrashes(formKey="",
        customReportContent = { ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA,
                ReportField.STACK_TRACE, ReportField.LOGCAT },
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text,
        mailTo="crash-reports@viewer.example")

public class MainApplication extends Application {
    private static final Log LOG = Log.getLog();
    private ThreadPool mThreadPool;
    private AlteTraMessageDispatcher mDispatcher;
    // Reset to 0 in onCreate; any other value comes from callers through setStatus.
    private int status;
    private boolean isJpegPreview;
    private static Context mContext;
    private boolean isShouldRunning;
    private Cache mCache;
    private MemoryCache mMemoryCache;
    private JID mJid;
    private JID mCamJid;
    private JID mSinaJid;
    private String mServer;
    private boolean upnpAvailable;
    private boolean isLivePlaying;
    private boolean isPcsPlaying;
    private boolean isPlaying;
    private CallbackHandler m_callbackHandler;
    // getMemoryMap hands out this same map, so callers share and change it without taking the
    // class lock.
    private HashMap<String,UserCache> MemoryMap=new HashMap();

    private Account mAccount;

    // The pattern is year-month-day-hour-minute-second joined by dashes, so the timestamp part of
    // a crash file name contains no spaces or colons.
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    // Kept as a string flag that starts as "0"; setLiveVideoDirect replaces it and
    // isLiveVideoDirect returns it unchanged.
    private String loginLiveVideoDirect="0";
    private boolean shareCam=false;

    // set log level from the cached setting
    private void initDebugLevel() {
        // Default used when the cached setting is not a number; in that case the finally block
        // still applies 2 as the level.
        int levelval = 2;
        // getCache creates the Cache on first use, so this works during onCreate before any other
        // caller has asked for it.
        mCache = getCache();
        try {
            levelval = Integer.parseInt(mCache.getLogLevel());
        } catch (NumberFormatException e) {
            LOG.e("Exception " + mCache.getLogLevel());
        }finally{
            LOG.w("debug level is " + levelval);
            // Only 1 to 5 reach Log.LOG_LEVEL; for example a cached "7" or "0" is logged but
            // leaves the current level as it was.
            if (levelval > 0 && levelval <= 5) {
                Log.LOG_LEVEL = levelval;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isShouldRunning=false;
        status=0;
        // Kept in a static field that is written here and not read anywhere in this class.
        mContext=this.getApplicationContext();

        // The following line triggers the initialization of ACRA
        ACRA.init(this);
        // Runs alongside ACRA's own senders and writes the report text to the IPCamLogInfo folder
        // under SystemUtility.SD_SAVE_PATH as IPCamCrashInfo-<time>-<millis>.log; the millisecond
        // suffix keeps two reports from the same second in separate files.
        ReportSender crashReportSender = new ReportSender() {
            @Override
            public void send(CrashReportData report)
                    throws ReportSenderException {
                long timetamp=System.currentTimeMillis();
                String time=format.format(new Date());

                String filename="IPCamCrashInfo-"+time+"-"+timetamp+".log";


                // Nothing is written when external storage is not mounted, and write errors are
                // only printed, so crash handling goes on without the file.
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    try {
                        File file = new File(SystemUtility.SD_SAVE_PATH+File.separator+"IPCamLogInfo");

                        if (!file.exists()) {
                            file.mkdirs();// 创建文件夹
                        }

                        File logFile = new File(file, filename);
                        FileOutputStream fos = new FileOutputStream(logFile);

                        fos.write(report.toString().getBytes());
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        ACRA.getErrorReporter().addReportSender(crashReportSender);

        // Loads the native libraries before the CallbackHandler starts and before any native
        // method of NativeAgent can run.
        NativeAgent.LoadLibraries();

        m_callbackHandler = new CallbackHandler();
        // registerReceiver, unregisterReceiver and triggerCallback all delegate to this handler,
        // so they rely on it being created and started here.
        m_callbackHandler.start();
        initDebugLevel();
        LOG.i("MainApplication oncreate");
    }
    
    // Each lazy getter is synchronized, so concurrent first calls end up sharing one instance.
    public synchronized ThreadPool getThreadPool() {
        if (mThreadPool == null) {
            mThreadPool = new ThreadPool();
        }

        return mThreadPool;
    }

    public synchronized AlteTraMessageDispatcher getMessageDispatcher() {
        if (mDispatcher == null) {
            mDispatcher = new AlteTraMessageDispatcher(this);
        }

        return mDispatcher;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
    public boolean getIsShouldRunning() {
        return isShouldRunning;
    }

    public void setIsShouldRunning(boolean isShouldRunning) {
        this.isShouldRunning = isShouldRunning;
    }

    public final synchronized Cache getCache() {
        if (mCache == null) {
            mCache = new Cache(this);
        }

        return mCache;
    }

    // Caches the reference returned by MemoryCache.getInstance() in a field of this object.
    public final synchronized MemoryCache getMemoryCache() {
        if (mMemoryCache == null) {
            mMemoryCache = MemoryCache.getInstance();
        }

        return mMemoryCache;
    }

    public final synchronized void setJid(JID jid) {
        this.mJid = jid;
    }

    public final synchronized void setCamJid(JID jid) {
        this.mCamJid = jid;
    }
    public final synchronized void setSinaJid(JID jid) {
        this.mSinaJid = jid;
    }

    public final synchronized JID getJid() {
        return mJid;
    }

    // Reads the persisted value from Cache only while the field is null; after setCamJid stores a
    // value, the Cache is no longer consulted.
    public final synchronized JID getCamJid() {
        if (mCamJid == null) {
            mCamJid = getCache().getCamJID();
        }
        return mCamJid;
    }

    public final synchronized void setServer(String server) {
        this.mServer = server;
    }
    
    // As with getCamJid, the stored server name is read from Cache once and then kept in the
    // field.
    public final synchronized String getServer() {
        if (mServer == null) {
            mServer = getCache().getServerName();
        }

        return mServer;
    }
    
    public final synchronized JID getSinaJid() {
    	if(mSinaJid == null){
    		mSinaJid = getCache().getSinaJID();
    	}
    	return mSinaJid;
    }

    // Also mirrors the flag into MemoryCache under the key "upnpavail" as the string "true" or
    // "false".
    public final synchronized void setUPnPAvailable(boolean enabled) {
        upnpAvailable = enabled;
        if (upnpAvailable) {
            getMemoryCache().set("upnpavail" , "true");
        } else {
            getMemoryCache().set("upnpavail" , "false");
        }
    }

    public final synchronized void setIsLivePlaying(boolean isPlaying) {
        this.isLivePlaying = isPlaying;
    }
    public final synchronized boolean isLivePlaying() {
        return isLivePlaying;
    }
    
    public final synchronized void setIsPcsPlaying(boolean isPlaying) {
        this.isPcsPlaying = isPlaying;
    }
    public final synchronized boolean isPcsPlaying() {
        return isPcsPlaying;
    }
    
    public final synchronized void setIsPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }
    public final synchronized boolean isPlaying() {
        return isPlaying;
    }
    
    public final synchronized boolean isJpegPreview() {
        return isJpegPreview;
    }

    public final synchronized void setJpegPreview(boolean isJpegPreview) {
        this.isJpegPreview = isJpegPreview;
    }
    
    public final synchronized boolean isUPnPAvailable() {
        return upnpAvailable;
    }

    public final synchronized void setLiveVideoDirect(String directflag) {
        this.loginLiveVideoDirect = directflag;
    }
    public final synchronized String isLiveVideoDirect() {
        return loginLiveVideoDirect;
    }

    public final synchronized void setShareCam(boolean enabled) {
        shareCam = enabled;
    }
    public final synchronized boolean isShareCam() {
        return shareCam;
    }

    @Override
    public final void onTerminate() {
        // Dropping the reference makes any later getCache call build a new Cache.
        mCache = null;
        super.onTerminate();
    }
    
    public void registerReceiver(CallbackHandler.Receiver receiver) {
        m_callbackHandler.registerReceiver(receiver);
    }
    
    public void unregisterReceiver(CallbackHandler.Receiver receiver) {
        m_callbackHandler.unregisterReceiver(receiver);
    }
    
    public void triggerCallback() {
        m_callbackHandler.triggerCallback();
    }

    public HashMap<String,UserCache> getMemoryMap() {
        return MemoryMap;
    }

    public final synchronized void setAccount(Account account) {
        mAccount = account;
    }
    public final synchronized Account getAccount() {
        return mAccount;
    }
}
