/*
 * Drives the camera viewing screen in three modes: live video, playback of recordings on the
 * camera's storage, and playback from a cloud drive, all drawn into a GLSurfaceView that redraws
 * when the native player signals a frame. Commands go to the camera as action messages through
 * doSendChat on the "streamings", "settings" and "zwave" channels. Camera state is read from
 * mMemoryCache under keys that begin with the camera node, and event-bus events tell the screen
 * when to refresh it. Native player callbacks enter handleJNIMessage as numbered actions and reach
 * the views through two Handlers or runOnUiThread. Flags in the application object (isPlaying,
 * isLivePlaying, isPcsPlaying, UPnP availability, JPEG preview) choose the branch most controls
 * take, so stopRender or doQuit runs before another mode starts.
 */
package tv.altetra.abviewer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONException;
import org.json.JSONObject;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceId;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.altetra.abviewer.AudioRecordHelper;
import tv.altetra.abviewer.BcpMessage;
import tv.altetra.abviewer.CurlCookieStore;
import tv.altetra.abviewer.CustomSeekBar;
import tv.altetra.abviewer.GLRenderer;
import tv.altetra.abviewer.GraduationSeekBar;
import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.NativeAgent;
import tv.altetra.abviewer.RecordInfo;
import tv.altetra.abviewer.SystemUtility;
import tv.altetra.abviewer.streaming.RelayCookie;
import tv.altetra.custom.AlteTraRadioGroup;
import tv.altetra.event.DeviceInfoEvent;
import tv.altetra.event.HardwareConfigureEvent;
import tv.altetra.event.NetworkChangeLiveEvent;
import tv.altetra.event.StartRenderPlayerEvent;
import tv.altetra.event.StreamingsEvent;
import tv.altetra.event.WirelessEvent;
import tv.altetra.event.XMPPRupdateEvent;
import tv.altetra.event.ZwaveEvent;
import tv.altetra.rinch.R;
import tv.altetra.upnp.UPnPService;
import tv.altetra.utils.CallbackHandler;
import tv.altetra.utils.CallbackMessage;
import tv.altetra.utils.CustomizationVersion;
import tv.altetra.utils.EventBusFactory;
import tv.altetra.utils.Log;
import tv.altetra.utils.MemoryCache;
import tv.altetra.utils.SensorMsg;
import tv.altetra.xmpp.CameraStartMessage;
import tv.altetra.xmpp.JsrsSenderStartMessage;
import tv.altetra.xmpp.JsrsStartMessage;
import tv.altetra.xmpp.NativeAgentCommon;

/**
 * The fragment is the touch listener of the video surface and the listener of its own
 * GestureDetector. onTouch handles pinch zoom itself and then hands the same event to detector,
 * which calls onDown, onScroll and onSingleTapUp here, so panning, PTZ dragging and tap toggles
 * all start from onTouch.
 */
public class LiveVideoFragment extends BaseFragment
        implements OnTouchListener, GestureDetector.OnGestureListener, NativeAgentCommon {
    private static final Log LOG = Log.getLog();

    /* handler msg */
    private static final int PB_MSG_UPDATE_PTS = 0x00;
    /**
     * The PB_MSG_ codes are the what values handled by playbackRunnable. UPNP_RECONNECT_FAIL is
     * handled by the separate handler further down.
     */
    private static final int PB_MSG_SHOW_BUFFERING = 0x01;
    private static final int PB_MSG_HIDE_BUFFERING = 0x02;
    /**
     * Posted 3 seconds after a UPnP play attempt. Native actions 1 and 3 remove it; if neither
     * arrives in time, handler turns UPnP off and sets up the relay path.
     */
    private static final int UPNP_RECONNECT_FAIL = 0x04;
    private static final int CHANGE_ACCOUNT_FAIL = 0x08;
    private static final int ZWAVE_MSG = 0x08;

    /**
     * Registered with mApp in onCreate and unregistered in onDestroy. Every callback object it
     * receives is cast to CallbackMessage and passed to handleJNIMessage.
     */
    private CallbackHandler.Receiver m_receiver;

    /**
     * Set up in initOpenglRender. The renderer draws only when requestRender is called, which
     * happens for native action 11.
     */
    private GLSurfaceView mGLSurfaceView;
    private GLRenderer mGLRenderer = null;

    // bcp info
    private String m_path = " ";
    /**
     * Replaced in onResume with the cached server name. The value is passed to the camera client
     * start message and the voice sender start message.
     */
    private String m_server = "cn1.relay.example";
    /**
     * Replaced in onResume with this camera's entry in the application's memory map, then sent as
     * public_ip in every stream_start message.
     */
    private String m_client_ip = "192.168.1.1";
    /**
     * While true, updateViewDeviceInfo may start the relay live stream once the device reports
     * "live" as "0". It is cleared once that happens, or by onFistStartPlay, and set back to true
     * by playLiveVideo, doQuit, onPause, the UPnP fallback and a reconnect without UPnP.
     */
    private boolean liveBCP_flags = true;

    // key-value cache.
    private MemoryCache mMemoryCache;
    /**
     * The quality chooser, rebuilt on each tap of resolutionLayout and kept in a field so
     * onConfigurationChanged can dismiss it before a rotation changes the layout.
     */
    private PopupWindow popupWindow;

    /**
     * Static, so the client and its cookie store outlive a single fragment instance and the relay
     * login cookies stay available to the server lookup. The client is built with HTTP port 80 and
     * HTTPS port 443, and onCreateView attaches the cookie store each time the view is built.
     */
    private static AsyncHttpClient mJsrsClient = new AsyncHttpClient(false, 80, 443);
    private static CookieStore mJsrsCookieStore = new BasicCookieStore();

    /**
     * Span limits in seconds used by setProgress. A recorded range up to 86400 s (one day) makes
     * one seek-bar step one second, a longer range up to 864000 s (ten days) makes it one minute,
     * and anything longer makes it one hour.
     */
    private static int hour_length_max = 86400;
    private static int day_length_max = 864000;
    /**
     * Set by upnpServiceConnection when the bind requested in onCreate completes, and set to null
     * when the service disconnects. upnpSeek executes its seek action through this service's
     * control point.
     */
    private ServiceConnection upnpServiceConnection;
    private AndroidUpnpService upnpService;
    private FragmentManager ftm;
    private LinearLayout detailPTZ, detailsMicLayout, detailsSnapshotLayout, detailsPlayLayout,
            detailsPcsLayout, ptzRight, ptzLeft, ptzDown, ptzUp, ptzCruise, ptzScreen;
    private LinearLayout detailsAudioLayout, details_linear_play2, resolutionLayout;
    private ImageView detailsAudioImg, detailsMicImg, detailsMotionImg, detailsPlayImg;
    protected Messenger messenger;
    private LinearLayout playbackprogressBar, SetupPtzPicPrompt, mode_motion;
    private TextView bufferpercentage, playbackbufferloading, show_more_playback, playback_progress, playback_progress1;
    private AlteTraRadioGroup main_tab_group;
    private RelativeLayout relativeLivevideoSufaceview, linearLayoutSeekbar, relativeSensor, detailsgraLayout;
    private LinearLayout bottomLinearLayout;
    private CustomSeekBar seekBar;
    private GraduationSeekBar graSeekBar;

    /**
     * PTZ holds the camera's cached "PTZ" value; "1" marks a pan-tilt camera and is tested by
     * playLiveVideo, onConfigurationChanged and onSingleTapUp. playbackbar carries the buffer
     * percentage text from handleJNIMessage to the PB_MSG_SHOW_BUFFERING case. select_str and
     * gra_select_str hold the seek time chosen on the main and the graduated seek bar.
     */
    private String playbackbar, PTZ, select_str, select_time, gra_select_str;
    /**
     * m_start_time and m_stop_time are the bounds of the recorded range. They come from device
     * replies or native actions 12 and 13, and handlePlaybackProgress sets them back to null after
     * using them. pcs_start_time is the earliest cloud recording and pcs_recent_start_time the
     * start of the recent cloud range.
     */
    private String dev_timezone, last_time = "", pcs_start_time, pcs_recent_start_time, m_start_time, m_stop_time;
    private ImageView wifi, ptzPrompt, action_left_btn, action_right_btn, titleLightImg;
    private TextView playMsg, zoomRatioTextView, seekStartTime, seekStopTime;
    private TextView two_way_speaker_textView, ptzScreenText, ptzCruiseText;

    private AudioRecordHelper mRecorder = null;
    /**
     * sdf is switched to the camera's time zone before device playback and is used to show and
     * parse seek times. df is created in the default time zone by handlePlaybackProgress,
     * onRestartPlay and the show-more handler, and setProgress parses with it.
     */
    private SimpleDateFormat df, sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
    /**
     * Touch position at which the last PTZ step was sent. ACTION_DOWN resets it, and onScroll
     * moves it forward each time a step fires, so the next step needs another ptzThd pixels of
     * drag.
     */
    private int myPosX, myPosY;
    /**
     * Epoch milliseconds. playback_pts is the native player's position, stop_tick the end of the
     * recorded range, select_tick the chosen seek point, and m_start_tick the start of the range.
     * m_start_tick stays -1 until setProgress parses a start, and the main seek bar ignores drags
     * while it is -1.
     */
    private long playback_pts, stop_tick, select_tick, m_start_tick = -1;
    /**
     * The levels are parsed from the device_info values. adjustLiveBitrate and
     * adjustLiveResolution send nothing for values outside 0 to 3, and handleJNIMessage asks for
     * device info again when either level is -1. progress_stride is the seek-bar position in the
     * unit chosen by hour_precision.
     */
    private int bitrate_level, resolution_level, progress_stride;
    /**
     * isSeeking stops onRefreshPlaybackTime from moving the seek bar while a seek is pending. It
     * is cleared when buffering reaches 100 (action 5), when a UPnP seek fails, when the play
     * button switches modes, and in onPause. start_liveVideo records that a relay stream was
     * started, so that doQuit and the play toggle send stream_stop.
     */
    private boolean is_enable_audio, isSeeking, start_liveVideo;
    private String direction, camera_ip, toJid, mCamJid;
    private View v;
    /**
     * ptz enables drag-to-pan-tilt in onScroll. is_playback lets index replies mark motion spans
     * on the seek bars. is_get_playbacktime makes the next handlePlaybackProgress call write the
     * range start into playback_progress once.
     */
    private boolean ptz, is_playback, is_get_playbacktime;
    private boolean is_start_download, is_mode_playback, is_mode_motion, isHavePTZ;
    private boolean playback_audio = true, isclick_show_more = true, zoom_picture;

    /**
     * isLongPressMode is true while a talk session runs, so a release or a rotation knows to stop
     * it. is_title tracks whether the landscape overlay controls are visible.
     */
    private boolean mStartRecording, isLongPressMode, is_ptz_prompt, is_title = true;
    /**
     * fps starts at 10 and becomes 25 on a UPnP connection. After onCreate, width is the shorter
     * side of the screen and every surface height and ratio is derived from it. hour_precision is
     * 0, 1 or 2 for second, minute or hour steps on the seek bar.
     */
    private int fps = 10, height, width, hour_precision;
    private Context mContext;
    /**
     * All three heights are filled in onCreate from width and the bar heights, and setLiveHeight
     * applies one of them when the mode or orientation changes.
     */
    private int liveSufaceviewHeght, playbackSufaceviewHeght, mPTZSufaceviewHeght; // 播放livevideo，playback，PTZ时surface
                                                                                   // view的高度。

    // 控制画面缩放比率
    private float translationX, translationY, zoomRatio = 1.0f;
    /**
     * Finger distance, in pixels, at the last zoom step. onTouch compares the current distance
     * with it to decide whether to step the zoom.
     */
    private int zoomDis;
    private AlertDialog dialog;
    /**
     * is_light is 0 or 1 and is flipped with 1 - is_light. The two heights are in dp and go
     * through dip2px when the surface heights are computed.
     */
    private int is_light, linearlayoutSeekbarHeght = 75, detailBottomLayoutHeght = 55;
    /**
     * Set when native action 9 reports that snapshots are available, or when onResume finds a
     * stream already running. The snapshot button saves a bitmap only while it is true and
     * otherwise shows a toast.
     */
    private boolean is_Snapshot = false;

    /**
     * Loading dialog owned by a worker thread that runs its own Looper. Dismissing it, from
     * handlePlaybackProgress, onPause or native action 15, quits that Looper and ends the thread.
     */
    private ProgressDialog mDialog = null;

    /**
     * Receives every touch event after onTouch has applied the zoom logic, and reports gestures
     * back to this fragment.
     */
    private GestureDetector detector = new GestureDetector(this);

    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    /**
     * Follows NetworkChangeLiveEvent. While true, a remote-online event for this camera tears
     * playback down and starts it again; the event clears the flag, so one reconnect causes one
     * restart.
     */
    private boolean is_network = false;
    /**
     * While true, updateViewDeviceInfo may start the JPEG preview once the device reports "live"
     * as "1". It is cleared once the preview starts and reset by the same places that reset
     * liveBCP_flags.
     */
    private boolean previewBCP_flags = true;

    /**
     * Scratch clamp limits for the pan. Every zoom and pan path recomputes them from zoomRatio and
     * mRatio just before clamping translationX and translationY.
     */
    private float mTmpX = 0;
    private float mTmpY = 0;

    // ZWave控制模块实例
    private SensorMsg sensorCtl;
    /**
     * True while the portrait sensor panel replaces the PTZ panel in live view. onSingleTapUp
     * toggles it, and updateViewHardwareConfigure leaves the PTZ layout alone while it is set.
     */
    private Boolean is_sensor = false;

    /**
     * isData becomes true once the native player reports actions 1, 2 or 3. isHide is set when
     * doStartRenderPlayer starts a video preview session, and it makes the first rendered frame
     * hide the buffering view if no data action has arrived yet.
     */
    private boolean isData = false;
    private boolean isHide = false;
    /**
     * Record spans for the seek-bar markers. Entering device playback creates or clears it, and
     * updateViewStreamings fills it through addRecord.
     */
    private List<RecordInfo> recordinfo; // 存放录像数据
    /**
     * Pan at the end of the last touch, saved on ACTION_UP. onScroll adds the new drag to it, so
     * pans add up across separate drags.
     */
    private float mTempY = 0, mTempX = 0;
    /**
     * mRatio is the 16:9 video height divided by the surface's height-to-width ratio, and it
     * scales the vertical pan limit. onCreate replaces the three mode ratios with values computed
     * from the screen, and mRatio is set to one of them, or to 1 in landscape.
     */
    private float mRatio = 0.786f, mLiveRatio = mRatio, mLivePTZRatio = 0.648f, mPlayBackRatio = 0.591f;
    /**
     * Path passed to the native player with every start call. CustomizationVersion.getCookiePrefs
     * overrides it in onCreate when it returns a value.
     */
    private String mPcsCookie = "/data/data/tv.altetra.abviewer/cookie.txt";
    /**
     * Drag distance, in pixels, that sends one PTZ step: 4% of width in portrait (28 px on a
     * 720-px width), and 4% of height after the screen button switches to landscape.
     */
    private int ptzThd;

    // jsrs的端口
    private String jsrsServer = "cn1.relay.example";
    /**
     * The relay server and port start at these defaults, which doGetJsrsServer replaces after a
     * successful lookup. Both go into the relay daemon start message and the record download
     * request.
     */
    private int mJsrsSerPort = 7998;

    /**
     * True while the screen is in landscape, whether rotated by the user or forced by the screen
     * button. The screen button reads it to choose the next orientation.
     */
    private boolean isScreen = false;
    /**
     * True means the next tap on the cruise button starts cruising; each tap flips it.
     */
    protected boolean isCruise = true;
    /**
     * mPTZY is the vertical GL shift used while the PTZ panel is visible. mPTZtempY is the shift
     * currently applied: mPTZY or 0. Every GLRenderer.zoom call subtracts it from translationY.
     */
    private float mPTZY = 0, mPTZtempY;

    static boolean is_quit_jsrs = false;
    /**
     * Static request for cloud playback, set through setBaiduPan. The next onFistStartPlay clears
     * it and starts cloud playback instead of live video.
     */
    static boolean isBaidupan = false;

    // Long press on the mic: start the two-way voice
    private Runnable two_way_speaker = new Runnable() {
        // The mic touch handler posts this 500 ms after the press. If the finger lifts first, the
        // handler removes it and shows a hint instead. Once it runs, isLongPressMode makes the
        // release stop the recording and the sender daemon. It asks the camera to start receiving
        // voice, starts the local sender, then starts microphone capture.
        public void run() {
            isLongPressMode = true;
            mStartRecording = true;
            startRemoteVoice(mApp.getCamJid().toBareJID());
            doSendStartJsrsSender();
            onRecord(mStartRecording);
            detailsMicImg.setImageResource(R.drawable.im_mic_disable);
            two_way_speaker_textView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Resolves which camera and domain this screen talks to, binds the UPnP service, and computes
     * the surface heights and aspect ratios from the screen size. The listeners in onCreateView
     * and the layout code in onResume rely on toJid, mCamJid, width and these ratios.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver forwards native callbacks to handleJNIMessage. It must be registered before
        // playback starts so that early callbacks such as buffering and frame-ready are not
        // missed.
        m_receiver = new CallbackHandler.Receiver() {
            public void handleMessage(Object data) {
                handleJNIMessage((CallbackMessage) data);
            }
        };
        mApp.registerReceiver(m_receiver);
        mMemoryCache = mApp.getMemoryCache();
        upnpServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                upnpService = (AndroidUpnpService) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                upnpService = null;
            }

        };

        // Bound through the application context and unbound in onDestroy through the same context,
        // so the binding is not tied to the activity instance.
        getActivity().getApplicationContext().bindService(new Intent(getActivity(), UPnPService.class),
                upnpServiceConnection, Context.BIND_AUTO_CREATE);

        // Node of the selected camera's jid. When it has none, the cached username is used
        // instead, and every mMemoryCache key below is built from that name.
        mCamJid = mApp.getCamJid().getNode();
        if (mCamJid == null) {
            mCamJid = getCache().getUsername();
        }

        String mDomain = mApp.getJid().getDomain();
        if (mDomain == null) {
            mDomain = "relay.example";
        }
        // Bare address of the camera: node plus the user's domain, with a fallback domain when the
        // user jid has none. It is the target of the stream, download and voice requests.
        toJid = mCamJid + "@" + mDomain;
        // "ActiveCam" stores the cache key that holds this camera's UPnP address, and camera_ip
        // reads that same key. An empty address keeps the relay path.
        mMemoryCache.set("ActiveCam", mCamJid + "upnpIp");
        camera_ip = mMemoryCache.get(mCamJid + "upnpIp");

        LOG.v("UPNP is enabled " + getCache().isUPnPEnabled());

        // Check if UPnP is activated
        if (!camera_ip.isEmpty() && getCache().isUPnPEnabled()) {
            // With a LAN address and UPnP enabled, live video starts at 25 fps with resolution and
            // bitrate level 1. The relay path keeps 10 fps and level 0.
            mApp.setUPnPAvailable(true);
            fps = 25;
            resolution_level = 1;
            bitrate_level = 1;
        }

        // A customized cookie path, when there is one, replaces the default before any native
        // player start uses it.
        String pcsCookie = CustomizationVersion.getCookiePrefs();
        if (pcsCookie != null) {
            mPcsCookie = pcsCookie;
        }

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // The shorter side becomes width, so the size values do not depend on the orientation at
        // creation. Example: a 1280×720 landscape screen gives width 720.
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();
        if (height < width) {
            width = height;
        }
        // PTZ panel height (bottom bar plus 8.5 dp) as a fraction of width, doubled because GL
        // coordinates run from -1 to 1. Example at density 2 on 720 px: 63.5 dp is 127 px, and 127
        // / 720 × 2 ≈ 0.353.
        mPTZY = (float) dip2px(getActivity(), detailBottomLayoutHeght + 8.5f) / (float) width * 2.0f;
        // Each height is a 16:9 video (width × 0.5625) plus room for controls: two bottom bars for
        // PTZ, one for live, and seek bar plus one bar plus 10 dp for playback. Example at 720 px
        // and density 2: live = 405 + 110 = 515 px.
        mPTZSufaceviewHeght = (int) (width * 0.5625 + dip2px(getActivity(), detailBottomLayoutHeght) * 2);
        liveSufaceviewHeght = (int) (width * 0.5625 + dip2px(getActivity(), detailBottomLayoutHeght));
        playbackSufaceviewHeght = (int) (width * 0.5625
                + dip2px(getActivity(), linearlayoutSeekbarHeght + detailBottomLayoutHeght + 10));
        // Each ratio is 0.5625 divided by the surface's height/width, so a taller surface gives a
        // smaller vertical pan limit. With the live height 515 on 720 px: 0.5625 / (515 / 720) ≈
        // 0.786.
        mLiveRatio = 0.5625f / ((float) liveSufaceviewHeght / (float) width);
        mLivePTZRatio = 0.5625f / ((float) mPTZSufaceviewHeght / (float) width);
        mPlayBackRatio = 0.5625f / ((float) playbackSufaceviewHeght / (float) width);
        mContext = this.getActivity();

        // The preview flag starts off; stopRender and doQuit stop a JPEG preview only while this
        // flag is set.
        mApp.setJpegPreview(false);
        // Default drag step for PTZ in portrait. Example: 720 × 0.04 = 28.8, truncated to 28 px.
        ptzThd = (int) (width * 0.04);

    }

    /**
     * Inflates the layout, finds views in the fragment and in the activity's action bar, and wires
     * every control. The listeners use fields prepared in onCreate and refreshed in onResume. The
     * GL surface is set up last and gets this fragment as its touch listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When no room name is cached, the title falls back to the camera node.
        String roomName = getCache().getRoomname();
        if (roomName == null || roomName.isEmpty()) {
            roomName = mCamJid;
        }
        setActionTitle(roomName);

        v = inflater.inflate(R.layout.livevideo_fragment, null);
        // Lets the screen rotate while this fragment is shown; onStop locks the activity back to
        // portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        ftm = getFragmentManager();

        ptzPrompt = (ImageView) getActivity().findViewById(R.id.action_ptz_btn);
        wifi = (ImageView) getActivity().findViewById(R.id.action_wifi_btn);
        main_tab_group = (AlteTraRadioGroup) getActivity().findViewById(R.id.main_tab_group);
        action_left_btn = (ImageView) getActivity().findViewById(R.id.action_left_btn);
        action_right_btn = (ImageView) getActivity().findViewById(R.id.action_right_btn);
        SetupPtzPicPrompt = (LinearLayout) v.findViewById(R.id.setup_ptz);

        action_left_btn.setVisibility(View.GONE);
        action_right_btn.setVisibility(View.GONE);

        wifi.setVisibility(View.GONE);

        bottomLinearLayout = (LinearLayout) v.findViewById(R.id.detail_bottom_layout);
        relativeLivevideoSufaceview = (RelativeLayout) v.findViewById(R.id.relative_livevideo_sufaceview);
        linearLayoutSeekbar = (RelativeLayout) v.findViewById(R.id.linearlayout_seekbar);
        relativeSensor = (RelativeLayout) v.findViewById(R.id.relative_sensor);

        RelativeLayout liveRelativeLayout = (RelativeLayout) v.findViewById(R.id.live_relativeLayout);
        // Customization version 0 gets the image background behind the video.
        if (CustomizationVersion.getVersion() == 0) {
            liveRelativeLayout.setBackgroundResource(R.drawable.img_liveview_background);
        }
        // Customization version 8 builds hide the sensor panel. onResume, onConfigurationChanged
        // and onSingleTapUp repeat the same version check.
        if (CustomizationVersion.getVersion() == 8) {
            relativeSensor.setVisibility(View.GONE);
        }
        detailPTZ = (LinearLayout) v.findViewById(R.id.detail_ptz);
        ptzScreen = (LinearLayout) v.findViewById(R.id.screen);
        ptzCruise = (LinearLayout) v.findViewById(R.id.cruise);
        ptzUp = (LinearLayout) v.findViewById(R.id.ptz_up);
        ptzDown = (LinearLayout) v.findViewById(R.id.ptz_down);
        ptzLeft = (LinearLayout) v.findViewById(R.id.ptz_left);
        ptzRight = (LinearLayout) v.findViewById(R.id.ptz_right);

        detailsPlayImg = (ImageView) v.findViewById(R.id.detail_imagview_play);
        detailsAudioImg = (ImageView) v.findViewById(R.id.detail_imagview_audio);
        detailsMicImg = (ImageView) v.findViewById(R.id.detail_imagview_mic);
        detailsMotionImg = (ImageView) v.findViewById(R.id.detail_imagview_motion);
        detailsMicImg.setImageResource(R.drawable.im_mic);

        detailsPlayLayout = (LinearLayout) v.findViewById(R.id.details_linear_play);
        detailsPcsLayout = (LinearLayout) v.findViewById(R.id.details_pcs_playback);
        details_linear_play2 = (LinearLayout) v.findViewById(R.id.details_linear_play2);
        detailsSnapshotLayout = (LinearLayout) v.findViewById(R.id.details_linear_snapshot);
        detailsAudioLayout = (LinearLayout) v.findViewById(R.id.details_linear_audio);
        detailsMicLayout = (LinearLayout) v.findViewById(R.id.details_linear_mic);
        show_more_playback = (TextView) v.findViewById(R.id.show_more_playback);
        playbackprogressBar = (LinearLayout) v.findViewById(R.id.progressBar_playbackbuffer);
        playbackbufferloading = (TextView) v.findViewById(R.id.playback_bufferloading);
        bufferpercentage = (TextView) v.findViewById(R.id.playback_bufferpercentage);

        two_way_speaker_textView = (TextView) v.findViewById(R.id.two_way_speaker_text);
        mode_motion = (LinearLayout) v.findViewById(R.id.details_linear_motion);
        seekBar = (CustomSeekBar) v.findViewById(R.id.seekBar);
        // The seek bar stays disabled until a record range is known; handlePlaybackProgress and
        // the index reply enable it.
        seekBar.setEnabled(false);
        graSeekBar = (GraduationSeekBar) v.findViewById(R.id.seekBar1);
        detailsgraLayout = (RelativeLayout) v.findViewById(R.id.linearlayout_graseekbar);
        // The graduated bar is hidden until a touch on the main seek bar opens it for fine
        // selection.
        detailsgraLayout.setVisibility(View.GONE);
        zoomRatioTextView = (TextView) v.findViewById(R.id.zoomRatio_TextView);

        ptzScreenText = (TextView) v.findViewById(R.id.screen_text);
        ptzCruiseText = (TextView) v.findViewById(R.id.cruise_Text);


        // Forces the other orientation and recomputes the drag threshold from the side that will
        // be horizontal. isScreen is flipped after the request; onConfigurationChanged then lays
        // the views out for the new orientation.
        ptzScreen.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (isScreen) {
                    ptzScreenText.setText(R.string.ptz_horizontal);
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    ptzThd = (int) (width * 0.04);

                } else {
                    ptzScreenText.setText(R.string.ptz_vertical);
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    ptzThd = (int) (height * 0.04);
                }
                isScreen = !isScreen;
            }
        });
        // The first tap sends direction 0 with run_state 1 and relabels the button as stop. The
        // next tap sends run_state 0 and restores the label.
        ptzCruise.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (isCruise) {
                    ptzCruiseText.setText(R.string.ptz_stop_cruise);
                    onSendPTZ(0, 1);

                } else {
                    ptzCruiseText.setText(R.string.ptz_cruise);
                    onSendPTZ(0, 0);
                }
                isCruise = !isCruise;
            }
        });
        // Each arrow sends a single step with run_state 0: up sends 1, down 5, left 7 and right 3.
        ptzUp.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onSendPTZ(1, 0);
            }
        });
        ptzDown.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onSendPTZ(5, 0);
            }
        });
        ptzLeft.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onSendPTZ(7, 0);
            }
        });
        ptzRight.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onSendPTZ(3, 0);
            }
        });

        // DetailsMicLayout: press and hold to talk
        detailsMicLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Cameras whose cached "TwoVoice" value is "0" get a toast, and the event is not
                // consumed, so no talk session can start.
                if (mMemoryCache.get(mCamJid + "TwoVoice").equals("0")) {
                    Toast.makeText(getActivity(), R.string.livevideo_no_two_way_speaker, Toast.LENGTH_LONG).show();
                    return false;
                }
                // A press schedules two_way_speaker after 500 ms. The release or cancel either
                // stops a running talk session or, if the delay had not passed, removes the
                // pending start and shows a hold-to-talk hint.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    handler.postDelayed(two_way_speaker, 500); // 设置500毫秒的时长
                } else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {

                    // Stopping mirrors two_way_speaker in reverse: stop capture, stop the sender
                    // daemon, restore the idle icon and hide the talk label.
                    if (isLongPressMode) {
                        isLongPressMode = false;
                        mStartRecording = false;
                        onRecord(mStartRecording);
                        NativeAgent.NativeStopJSRSSenderdaemon();
                        detailsMicImg.setImageResource(R.drawable.im_mic);
                        two_way_speaker_textView.setVisibility(View.GONE);
                    } else {
                        handler.removeCallbacks(two_way_speaker); // 移出handler的runnable
                        Toast.makeText(getActivity(), R.string.livevideo_two_way_speaker_text1, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                // Returning true consumes the touch so the up and cancel events of the same
                // gesture also reach this listener.
                return true;
            }
        });

        // pcs checkQuota
        detailsPcsLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Quota check first; only errno 0 in the reply starts cloud playback, and other
                // outcomes open the login screen.
                doCheckQuota();
            }
        });

        // DetailsAudioLayout
        detailsAudioLayout.setOnClickListener(new OnClickListener() {
            // Outside live view the toggle works on the local player: playback_audio true means
            // audio is paused, and each tap flips it and pauses or resumes native audio. In live
            // view it asks the camera to include (1) or drop (0) audio; is_enable_audio is not
            // changed here but updated from the camera's reply in updateViewDeviceInfo.
            public void onClick(View v) {
                if (!mApp.isLivePlaying()) {
                    if (playback_audio == false) {
                        playback_audio = true;
                        detailsAudioImg.setImageResource(R.drawable.im_audio_disable);
                        NativeAgent.onPauseAudio();
                    } else {
                        playback_audio = false;
                        detailsAudioImg.setImageResource(R.drawable.im_audio);
                        NativeAgent.onResumeAudio();
                    }
                } else {
                    if (is_enable_audio == false) {
                        detailsAudioImg.setImageResource(R.drawable.im_audio);
                        muteAudio(mApp.getCamJid().toFullJID(), 1);
                    } else {
                        detailsAudioImg.setImageResource(R.drawable.im_audio_disable);
                        muteAudio(mApp.getCamJid().toFullJID(), 0);
                    }
                }
            }
        });

        // playback seekbar
        graSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Releasing the graduated bar seeks to the time chosen in its onProgressChanged, with
            // dashes turned into slashes to match the seek format. The main seek bar stays
            // disabled until buffering reaches 100 in native action 5.
            public void onStopTrackingTouch(SeekBar vBar) {

                detailsgraLayout.setVisibility(View.GONE);
                if (!isSeeking) {
                    isSeeking = true;
                }
                if (gra_select_str != null) {
                    seekPlaybackStream(mApp.getCamJid().toFullJID(), gra_select_str.replaceAll("-", "/"));
                }
                playbackRunnable.sendEmptyMessage(PB_MSG_HIDE_BUFFERING);
                seekBar.setEnabled(false);
            }

            // Touching the graduated bar cancels the pending 5-second auto-hide, so it stays open
            // while it is in use.
            public void onStartTrackingTouch(SeekBar vBar) {
                handler.removeCallbacks(seekbarRunnable);

            }

            // The graduated bar's progress is seconds into a day. Only the time of day shown in
            // playback_progress1 is replaced, and the date is kept. Example: progress 45296 gives
            // 12:34:56, because 45296 / 3600 = 12 with 2096 left, which is 34 minutes and 56
            // seconds.
            public void onProgressChanged(SeekBar vBar, int vProgress, boolean vFromUser) {
                if (vFromUser) {

                    int hour = vProgress / 3600;
                    int temp = vProgress % 3600;
                    int minute = temp / 60;
                    temp = temp % 60;
                    int second = temp;

                    Date select_data = null;
                    try {
                        select_data = sdf.parse(playback_progress1.getText().toString());
                        // The calendar uses sdf's time zone, so the fields are set in the camera's
                        // time and match the text they were parsed from.
                        Calendar cal = Calendar.getInstance(sdf.getTimeZone());
                        cal.setTime(select_data);
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);
                        cal.set(Calendar.SECOND, second);
                        select_data = cal.getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // A parse failure leaves select_data null; the selection is skipped and
                    // gra_select_str keeps its previous value.
                    if (select_data == null) {
                        LOG.e("Failed to get select_data " + playback_progress1);
                    } else {
                        // The choice is clamped into [m_start_tick, stop_tick], so a time outside
                        // the recorded range seeks to the nearest end.
                        Date stop_data = new Date(stop_tick);
                        if (select_data.getTime() > stop_data.getTime()) {
                            select_data = stop_data;
                        }
                        if (select_data.getTime() < m_start_tick) {
                            select_data = new Date(m_start_tick);
                        }
                        // gra_select_str is what onStopTrackingTouch seeks to; select_tick keeps
                        // the same moment in milliseconds.
                        gra_select_str = sdf.format(select_data);
                        select_tick = select_data.getTime();
                        if (select_tick < m_start_tick) {
                            select_tick = m_start_tick;
                        }

                        playback_progress1.setText(gra_select_str);
                        seekBar.setEnabled(false);
                    }
                }
            }
        });

        // playback seekbar
        seekBar.setOnSeekBarChangeListener(new CustomSeekBar.OnSeekBarChangeListener() {
            // Camera jid captured on the last user progress change and used for the seek when the
            // finger lifts.
            String Jid;

            // Ignored until setProgress has parsed a range start. Progress counts seconds, minutes
            // or hours after m_start_tick, depending on hour_precision. Example: precision 1 and
            // progress 90 give m_start_tick + 90 × 60 × 1000, that is 1.5 hours in. The L suffixes
            // keep the products in long.
            public void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && m_start_tick != -1) {

                    if (!isSeeking)
                        isSeeking = true;
                    if (hour_precision == 0) {
                        select_tick = m_start_tick + progress * 1000L;
                    } else if (hour_precision == 1) {
                        select_tick = m_start_tick + progress * 60L * 1000L;
                    } else if (hour_precision == 2) {
                        select_tick = m_start_tick + progress * 60L * 60L * 1000L;
                    }
                    Date select_data = new Date(select_tick);
                    select_str = sdf.format(select_data);
                    Jid = mApp.getCamJid().toFullJID();
                    playback_progress.setText(select_str);
                    playback_progress1.setText(select_str);
                    // The graduated bar follows the main bar, so both show the same selected
                    // moment.
                    graSeekBar.setProgressLocation(select_tick);
                    handler.removeCallbacks(seekbarRunnable);
                    LOG.i("seekPlaybackStream: progress = " + progress + " m_start_time = " + m_start_time
                            + " m_start_tick = " + sdf.format(m_start_tick) + " select_date = " + select_data.toString()
                            + " seektime = " + select_str + " m_stop_time = " + m_stop_time);
                }
            }

            // Touching the main bar opens the graduated bar at the thumb's current moment for fine
            // selection, computed with the same unit rule as onProgressChanged. A 5-second
            // auto-hide is scheduled and restarted on every touch.
            public void onStartTrackingTouch(CustomSeekBar seekBar) {
                long tick_temp = 0;

                if (hour_precision == 0) {
                    tick_temp = m_start_tick + (long) (seekBar.getProgressX() * 1000);
                } else if (hour_precision == 1) {
                    tick_temp = m_start_tick + (long) (seekBar.getProgressX() * 60 * 1000);
                } else if (hour_precision == 2) {
                    tick_temp = m_start_tick + (long) (seekBar.getProgressX() * 60 * 60 * 1000);
                }
                Date select_data = new Date(tick_temp);
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                String str_temp = df.format(select_data);
                playback_progress1.setText(str_temp);
                graSeekBar.setEnabled(true);
                graSeekBar.setProgressLocation(tick_temp);
                detailsgraLayout.setVisibility(View.VISIBLE);
                v.setBackgroundResource(R.color.background_white);
                handler.removeCallbacks(seekbarRunnable);
                handler.postDelayed(seekbarRunnable, 5000);
            }

            // A seek needs select_str from an earlier drag. The seek bar stays disabled until
            // buffering completes.
            public void onStopTrackingTouch(CustomSeekBar seekBar) {
                if (select_str == null) {
                    LOG.e("the select str is null");
                } else {
                    seekPlaybackStream(Jid, select_str.replaceAll("-", "/"));
                    playbackRunnable.sendEmptyMessage(PB_MSG_HIDE_BUFFERING);
                    detailsgraLayout.setVisibility(View.GONE);
                    seekBar.setEnabled(false);
                }
            }
        });
        titleLightImg = (ImageView) getActivity().findViewById(R.id.action_light_btn);
        titleLightImg.setVisibility(View.VISIBLE);

        // Light Button
        titleLightImg.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // Send the LED profile now
                is_light = 1 - is_light;

                if (is_light == 1) {
                    String light_state = "1";
                    sendLightProfile(light_state);
                    titleLightImg.setImageResource(R.drawable.im_title_light);
                } else {
                    String light_state = "0";
                    sendLightProfile(light_state);
                    titleLightImg.setImageResource(R.drawable.im_title_light_disable);
                }
            }

        });

        // ResolutionLayout
        resolutionLayout = (LinearLayout) v.findViewById(R.id.details_linear_quality);
        resolutionLayout.setOnClickListener(new OnClickListener() {
            // The popup is placed above the button by offsetting it up by twice the button's
            // height plus 60 px. The current level is shown in yellow; levels 1 and 2 share the
            // middle entry, and unknown levels mark the first. The entries send resolution 0, 1 or
            // 3, and every choice resets bitrate to 0.
            public void onClick(View v) {

                View view = getActivity().getLayoutInflater().inflate(R.layout.livevideo_resolution, null);

                popupWindow = new PopupWindow(view, v.getMeasuredWidth(), LayoutParams.WRAP_CONTENT);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.setFocusable(true);
                popupWindow.showAsDropDown(v, 0, -(resolutionLayout.getHeight() * 2 + 60));

                LinearLayout liuchang = (LinearLayout) view.findViewById(R.id.liuchang);
                TextView liuchangText = (TextView) view.findViewById(R.id.liuchang_text);
                LinearLayout qingxi = (LinearLayout) view.findViewById(R.id.qingxi);
                TextView qingxiText = (TextView) view.findViewById(R.id.qingxi_text);
                LinearLayout gaoqing = (LinearLayout) view.findViewById(R.id.gaoqing);
                TextView gaoqingText = (TextView) view.findViewById(R.id.gaoqing_text);
                switch (resolution_level) {
                case 0:
                    liuchangText.setTextColor(Color.YELLOW);
                    break;
                case 1:
                case 2:
                    qingxiText.setTextColor(Color.YELLOW);
                    break;
                case 3:
                    gaoqingText.setTextColor(Color.YELLOW);
                    break;
                default:
                    liuchangText.setTextColor(Color.YELLOW);
                    break;
                }

                liuchang.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustLiveResolution(0);
                        adjustLiveBitrate(0);
                        popupWindow.dismiss();
                    }
                });
                qingxi.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        adjustLiveResolution(1);
                        adjustLiveBitrate(0);
                        popupWindow.dismiss();
                    }
                });
                gaoqing.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustLiveResolution(3);
                        adjustLiveBitrate(0);
                        popupWindow.dismiss();
                    }
                });

            }
        });

        // Back to live video
        details_linear_play2.setOnClickListener(new OnClickListener() {
            // Leaves cloud playback for live: clears the cloud flag, sets live, and playLiveVideo
            // restarts the live render path.
            public void onClick(View v) {
                details_linear_play2.setVisibility(v.GONE);
                detailsPcsLayout.setVisibility(v.VISIBLE);
                show_more_playback.setVisibility(View.GONE);
                playbackprogressBar.setVisibility(v.VISIBLE);
                mApp.setIsLivePlaying(true);
                mApp.setIsPcsPlaying(false);
                playLiveVideo();
            }
        });

        // DetailsPlayLayout: toggle live/playback mode
        detailsPlayLayout.setOnClickListener(new OnClickListener() {
            // Toggles between live and device playback. isLivePlaying is flipped first and the
            // branch below reads the new value. A cached "storage" value of "0" shows a no-storage
            // toast and changes nothing.
            public void onClick(View v) {
                show_more_playback.setVisibility(View.GONE);
                String isStorage = mMemoryCache.get(mCamJid + "storage");
                if ("0".equals(isStorage)) {
                    Toast.makeText(getActivity(), R.string.livevideo_nosdcard, Toast.LENGTH_LONG).show();
                } else {

                    if (isHavePTZ) {
                        ptz = false;
                    }
                    details_linear_play2.setVisibility(View.GONE);
                    playbackprogressBar.setVisibility(View.VISIBLE);
                    detailsPcsLayout.setVisibility(View.VISIBLE);
                    is_get_playbacktime = true;

                    // After the flip, true means the user went back to live and false means
                    // playback is starting.
                    mApp.setIsLivePlaying(!mApp.isLivePlaying());
                    Resources res = getResources();
                    isSeeking = false;
                    is_mode_playback = false;
                    is_mode_motion = false;

                    // Going back to live, outside cloud playback, replays live. Otherwise device
                    // playback starts: the live stream stops, record spans are cleared, and the
                    // camera is asked for its valid record times. The reply arrives as a
                    // StreamingsEvent, and updateViewStreamings calls handlePlaybackProgress,
                    // which starts the download and rendering.
                    if (mApp.isLivePlaying() && !mApp.isPcsPlaying()) {
                        playLiveVideo();
                    } else {

                        // The dialog is shown from a worker thread that runs its own Looper. The
                        // dismiss listener quits that Looper, so the thread ends when
                        // handlePlaybackProgress, onPause or native action 15 dismisses the
                        // dialog.
                        Thread dialogThread = new Thread() {
                            @Override
                            public void run() {

                                Looper.prepare();

                                mDialog = new ProgressDialog(getActivity());
                                mDialog.setMessage(getResources().getString(R.string.livevide_dialog));
                                mDialog.setCancelable(true);// 可否用back键消除进度对话框
                                mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface d) {
                                        Looper.myLooper().quit();
                                    }
                                });
                                mDialog.show();

                                Looper.loop();

                            }
                        };

                        dialogThread.start();

                        // Playback starts with audio on (playback_audio false) and with no
                        // download yet, so handlePlaybackProgress will request one.
                        detailsAudioImg.setImageResource(R.drawable.im_audio);
                        playback_audio = false;
                        mApp.setIsLivePlaying(false);
                        mApp.setIsPcsPlaying(false);
                        is_start_download = false;

                        if (recordinfo == null) {
                            recordinfo = new ArrayList<RecordInfo>();
                        } else {
                            recordinfo.clear();
                        }

                        is_playback = true;
                        detailsgraLayout.setVisibility(View.GONE);
                        relativeSensor.setVisibility(View.GONE);
                        linearLayoutSeekbar.setVisibility(View.VISIBLE);
                        // In portrait the surface grows to the playback height and mRatio changes,
                        // so the pan is clamped again, with 0.1 of slack on each limit. Example:
                        // zoom 2 with mRatio 0.591 allows |x| ≤ 1.1 and |y| ≤ 0.691.
                        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            mRatio = mPlayBackRatio;
                            mPTZtempY = 0.0f;
                            if (zoomRatio > 1) {
                                mTmpX = zoomRatio - 1 + 0.1f;
                                mTmpY = (zoomRatio - 1) * mRatio + 0.1f;
                                if (translationX > mTmpX) {
                                    translationX = mTmpX;
                                }
                                if (translationX < -mTmpX) {
                                    translationX = -mTmpX;
                                }
                                if (translationY > mTmpY) {
                                    translationY = mTmpY;
                                }
                                if (translationY < -mTmpY) {
                                    translationY = -mTmpY;
                                }
                                GLRenderer.zoom(zoomRatio, translationX, translationY - mPTZtempY);
                            }
                            setLiveHeight(playbackSufaceviewHeght);
                            // Applied even at zoom 1, because mPTZtempY was just set to 0 and the
                            // PTZ shift must be removed.
                            GLRenderer.zoom(zoomRatio, translationX, translationY - mPTZtempY);
                            isScreen = false;
                        } else {
                            mRatio = 1;
                            isScreen = true;
                        }

                        resolutionLayout.setVisibility(View.GONE);

                        ptzPrompt.setVisibility(View.GONE);

                        detailPTZ.setVisibility(View.GONE);
                        playbackbufferloading.setText(R.string.playback_bufferloading);

                        bufferpercentage.setText("");

                        mode_motion.setVisibility(View.VISIBLE);
                        detailsMicLayout.setVisibility(View.GONE);
                        detailsMotionImg.setImageResource(R.drawable.im_motion_stop);

                        detailsPlayImg.setImageResource(R.drawable.im_play);

                        playMsg.setText(res.getString(R.string.details_play_text));
                        seekBar.setVisibility(View.VISIBLE);
                        seekBar.setProgress(0);
                        seekBar.setEnabled(false);

                        // An empty cached time zone falls back to the phone's zone. sdf then shows
                        // and parses every playback time in the camera's local time.
                        dev_timezone = mMemoryCache.get(mCamJid + "dev_timezone");
                        if (dev_timezone.isEmpty()) {
                            dev_timezone = TimeZone.getDefault().getID();
                        }
                        sdf.setTimeZone(TimeZone.getTimeZone(dev_timezone));
                        // stopRender clears the play flags and stops the native side before the
                        // camera is told to stop the live stream.
                        stopRender();
                        // stream_stop is sent only when a relay stream was started, and the cache
                        // is marked not live so a later resume takes the "live" = "0" path.
                        if (mApp.getCamJid() != null && start_liveVideo) {
                            stopLiveVideo();
                            mMemoryCache.set(mCamJid + "live", "0");
                        }
                        searchRecordValidTimes();

                        // m_path is reset before rendering starts, so the playback player starts
                        // with the blank path.
                        m_path = " ";
                        is_quit_jsrs = false;

                    }
                }
            }
        });

        // Show more/Show Recent
        show_more_playback.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Switches the seek range between the whole cloud history (pcs_start_time) and the
                // recent range. The choice is stored in the cache as "isclick_show_more", with "1"
                // meaning recent, and onRestartPlay restores it.
                df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

                if (isclick_show_more) {
                    isclick_show_more = false;
                    mMemoryCache.set(mCamJid + "isclick_show_more", "0");
                    show_more_playback.setText(R.string.show_recentrecord);
                    seekStartTime.setText(pcs_start_time);
                    setProgress(pcs_start_time);
                } else {
                    isclick_show_more = true;
                    mMemoryCache.set(mCamJid + "isclick_show_more", "1");
                    show_more_playback.setText(R.string.show_allrecord);
                    seekStartTime.setText(pcs_recent_start_time);
                    setProgress(pcs_recent_start_time);
                    long time = 0;
                    Date date;
                    try {
                        date = df.parse(pcs_recent_start_time);
                        time = date.getTime();
                    } catch (ParseException e) {
                    }
                    // When switching back to the recent range while the player is still before its
                    // start, playback jumps to that start. If the parse fails, time stays 0 and no
                    // seek happens.
                    if (playback_pts < time) {
                        playbackRunnable.sendEmptyMessage(PB_MSG_HIDE_BUFFERING);
                        seekPlaybackStream(mApp.getCamJid().toFullJID(), pcs_recent_start_time.replaceAll("-", "/"));
                    }
                }
            }
        });

        // Snapshot Layout
        detailsSnapshotLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // Saving runs on a worker thread. The file name is the current local time with
                // underscores between fields and a .png suffix, saved in a per-camera folder. The
                // preview opens on the UI thread only when the native save succeeds.
                new Thread(new Runnable() {
                    public void run() {
                        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
                        String date = sDateFormat.format(new java.util.Date());
                        final String file = String.valueOf(date) + ".png"; // 保存图像文件名称
                        String dir = SystemUtility.getSDPathPic() + "/IPcam" + "/" + mApp.getCamJid().getNode(); // 保存图像目录地址

                        // is_Snapshot is set only after the camera reports snapshot availability;
                        // before that the user gets a toast.
                        if (is_Snapshot) {
                            boolean ret = NativeAgent.SaveBitmap(dir, file);

                            if (ret) {
                                // 传递到photo preview
                                final String picturePath = dir + "/" + file;
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        MainActivity ma = (MainActivity) getActivity();
                                        ma.startPhotoPreviewFragment(picturePath, null, null);
                                    }
                                });
                            }
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getActivity().getApplication(),
                                            R.string.Snapshot_progressdialog_message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();

            }
        });

        // Mode/Motion Layout
        mode_motion.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // Motion mode needs playback to have buffered fully: is_mode_playback is set when
                // native action 5 reports 100. Turning motion-only mode on tells the camera and
                // the native player. Turning it off seeks to one second before the current
                // position, so normal playback resumes close to that point.
                if (is_mode_playback) {
                    if (is_mode_motion) {
                        motionRecord(mApp.getCamJid().toFullJID(), 0);
                        detailsMotionImg.setImageResource(R.drawable.im_motion_stop);

                        sdf.setTimeZone(TimeZone.getTimeZone(dev_timezone));
                        // sdf is set to the camera's zone again before formatting, so the seek
                        // text is in device time like the other seek strings.
                        String motion_time = sdf.format(playback_pts - 1000);

                        playbackRunnable.sendEmptyMessage(PB_MSG_HIDE_BUFFERING);
                        seekPlaybackStream(mApp.getCamJid().toFullJID(), motion_time.replaceAll("-", "/"));

                    } else {
                        motionRecord(mApp.getCamJid().toFullJID(), 1);
                        detailsMotionImg.setImageResource(R.drawable.im_motion_move);
                        NativeAgent.NativeModeMotion();
                    }

                    is_mode_motion = !is_mode_motion;
                } else {
                    Toast.makeText(getActivity(), R.string.playback_mode_message, Toast.LENGTH_LONG).show();
                }
            }
        });

        seekStartTime = (TextView) v.findViewById(R.id.time_start_textview);
        seekStopTime = (TextView) v.findViewById(R.id.time_stop_textview);
        playback_progress = (TextView) v.findViewById(R.id.playback_progress);
        playback_progress1 = (TextView) v.findViewById(R.id.playback_progress1);
        playMsg = (TextView) v.findViewById(R.id.detail_textview_play);

        ptzPrompt.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                is_ptz_prompt = !is_ptz_prompt;
                if (is_ptz_prompt) {
                    SetupPtzPicPrompt.setVisibility(View.VISIBLE);
                } else {
                    SetupPtzPicPrompt.setVisibility(View.GONE);
                }
            }
        });

        // The static cookie store is attached again each time the view is built, so relay cookies
        // from earlier logins stay in use.
        mJsrsClient.setCookieStore(mJsrsCookieStore);

        // The touch listener is set a second time after initOpenglRender; both settings point to
        // this fragment.
        initOpenglRender();
        mGLSurfaceView.setOnTouchListener(this);
        mGLSurfaceView.setFocusable(true);
        mGLSurfaceView.setClickable(true);

        return v;
    }

    /**
     * Starts playback the first time the screen is shown with nothing playing; onResume calls it
     * when isPlaying is false. A pending cloud request from setBaiduPan goes first. Otherwise UPnP
     * plays directly with the 3-second fallback, and the relay stream starts here only when the
     * cache says the camera is not live. With "live" = "1" nothing starts here;
     * updateViewDeviceInfo starts the JPEG preview after the device_info reply.
     */
    private void onFistStartPlay() {

        detailsPlayImg.setImageResource(R.drawable.im_replay);
        playMsg.setText(getResources().getString(R.string.details_replay_text));
        seekBar.setEnabled(false);
        seekBar.setVisibility(View.INVISIBLE);
        seekStartTime.setEnabled(false);
        seekStartTime.setVisibility(View.INVISIBLE);
        mode_motion.setVisibility(View.GONE);

        seekStopTime.setEnabled(false);
        seekStopTime.setVisibility(View.INVISIBLE);
        playback_progress.setVisibility(View.INVISIBLE);
        playback_progress.setEnabled(false);
        mApp.setIsLivePlaying(true);
        show_more_playback.setVisibility(View.GONE);

        if(isBaidupan){
            isBaidupan = false;
            doBaiduPlayback();
        } else {
            if (mApp.isUPnPAvailable()) {
                doUpnpLivePlay();
                handler.sendEmptyMessageDelayed(UPNP_RECONNECT_FAIL, 3000);
            } else if (mMemoryCache.get(mCamJid + "live").equals("0")) {
                liveBCP_flags = false;
                previewBCP_flags = false;

                // --------send start_live_video messages---
                mApp.setIsLivePlaying(true);
                doliveplay();
            }
            mApp.setIsLivePlaying(true);
            is_sensor = false;
        }

    }

    /**
     * Restores the controls when returning to a screen that is already playing. Live mode only
     * hides the playback controls and picks the ratio. Playback mode reloads the cached range and
     * time zone, restores the cloud range choice or asks for the record index again, and redraws
     * the seek bar through handlePlaybackProgress.
     */
    private void onRestartPlay() {

        if (mApp.isLivePlaying()) {
            detailsPlayImg.setImageResource(R.drawable.im_replay);
            playMsg.setText(getResources().getString(R.string.details_replay_text));
            seekBar.setEnabled(false);
            seekBar.setVisibility(View.INVISIBLE);
            seekStartTime.setEnabled(false);
            seekStartTime.setVisibility(View.INVISIBLE);
            mode_motion.setVisibility(View.GONE);
            seekStopTime.setEnabled(false);
            seekStopTime.setVisibility(View.INVISIBLE);
            playback_progress.setVisibility(View.INVISIBLE);
            playback_progress.setEnabled(false);
            bufferpercentage.setText("");
            playbackbufferloading.setText("");
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mRatio = mLiveRatio;

            } else {
                mRatio = 1;
            }
            show_more_playback.setVisibility(View.GONE);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mRatio = mPlayBackRatio;

                setLiveHeight(playbackSufaceviewHeght);
            } else {
                mRatio = 1;
            }
            detailsMicLayout.setVisibility(View.GONE);
            resolutionLayout.setVisibility(View.GONE);
            ptzPrompt.setVisibility(View.GONE);
            show_more_playback.setVisibility(View.GONE);
            relativeSensor.setVisibility(View.GONE);
            linearLayoutSeekbar.setVisibility(View.VISIBLE);

            dev_timezone = mMemoryCache.get(mCamJid + "dev_timezone");
            m_start_time = mMemoryCache.get(mCamJid + "m_start_time");
            m_stop_time = mMemoryCache.get(mCamJid + "m_stop_time");
            if (dev_timezone.isEmpty()) {
                dev_timezone = TimeZone.getDefault().getID();
            }
            sdf.setTimeZone(TimeZone.getTimeZone(dev_timezone));

            // In cloud playback the controls switch to the cloud layout, the motion markers are
            // cleared, and the seek range comes from the cached start times.
            if (mApp.isPcsPlaying()) {
                if (isHavePTZ) {
                    ptz = false;
                }
                show_more_playback.setText(R.string.show_recentrecord);
                playback_audio = false;
                detailsAudioImg.setImageResource(R.drawable.im_audio);
                is_get_playbacktime = true;

                details_linear_play2.setVisibility(View.VISIBLE);
                detailsPlayImg.setImageResource(R.drawable.im_replay);
                playMsg.setText(getResources().getString(R.string.details_replay_text));
                detailsPlayLayout.setVisibility(View.VISIBLE);
                detailsPcsLayout.setVisibility(View.GONE);
                mode_motion.setVisibility(View.GONE);
                seekBar.setisHaveMotion(null);
                graSeekBar.setisHaveMotion(null);

                pcs_start_time = mMemoryCache.get(mCamJid + "pcs_start_time");

                df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

                // The recent cloud range starts at the cached range start. The whole-history start
                // is used only when the player has reported one through native action 14.
                pcs_recent_start_time = m_start_time;
                if (pcs_start_time != null && !pcs_start_time.isEmpty()) {
                    show_more_playback.setVisibility(View.VISIBLE);
                    // A cached "0" means the user last chose the whole history.
                    if (mMemoryCache.get(mCamJid + "isclick_show_more").equals("0")) {
                        show_more_playback.setText(R.string.show_recentrecord);
                        seekStartTime.setText(pcs_start_time);
                        setProgress(pcs_start_time);
                    } else {
                        show_more_playback.setText(R.string.show_allrecord);
                        seekStartTime.setText(pcs_recent_start_time);
                        setProgress(pcs_recent_start_time);
                    }
                } else {
                    setProgress(pcs_recent_start_time);
                }
            } else {
                detailsPlayImg.setImageResource(R.drawable.im_play);
                mode_motion.setVisibility(View.VISIBLE);
                playback_progress.setVisibility(View.VISIBLE);
                playback_progress.setEnabled(true);
                mApp.setIsLivePlaying(false);
                setLiveHeight(playbackSufaceviewHeght);
                Resources res = getResources();
                playMsg.setText(res.getString(R.string.details_play_text));

                // In device playback is_start_download is set so handlePlaybackProgress does not
                // start a second download, and the index is requested again to redraw the motion
                // markers.
                is_playback = true;
                is_start_download = true;
                indexRecordDownload();
                if (recordinfo == null) {
                    recordinfo = new ArrayList<RecordInfo>();
                } else {
                    recordinfo.clear();
                }
            }

            // Get the latest playback info
            m_start_time = mMemoryCache.get(mCamJid + "m_start_time");
            m_stop_time = mMemoryCache.get(mCamJid + "m_stop_time");
            handlePlaybackProgress();
        }
    }

    /**
     * Switches the surface to the taller PTZ height and shifts the picture by mPTZY, with the
     * current zoom and pan reapplied. hidePTZview undoes both, and the live views call whichever
     * matches the cached PTZ flag.
     */
    private void showPTZview() {
        mPTZtempY = mPTZY;
        mRatio = mLivePTZRatio;
        GLRenderer.zoom(zoomRatio, translationX, translationY - mPTZtempY);
        setLiveHeight(mPTZSufaceviewHeght);
        detailPTZ.setVisibility(View.VISIBLE);
    }

    private void hidePTZview() {

        mPTZtempY = 0.0f;
        mRatio = mLiveRatio;
        GLRenderer.zoom(zoomRatio, translationX, translationY - mPTZtempY);
        setLiveHeight(liveSufaceviewHeght);
        detailPTZ.setVisibility(View.GONE);
    }

    /**
     * Lays out the views for the current orientation and mode, refreshes the server name and
     * client IP, then either starts playback when nothing plays or restores the running mode. It
     * ends with requests for device info, capabilities, Z-Wave devices (except version 8) and the
     * wireless list. The related event handlers update the views when those replies arrive.
     */
    @Override
    public void onResume() {
        super.onResume();
        mGLSurfaceView.onResume();
        NativeAgent.onResumeAudio();

        // Resume the orientation for UI
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideActionTitle();
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

            // In landscape the surface takes the full display height and mRatio is 1, so the pan
            // limits are the same in both directions.
            int height = wm.getDefaultDisplay().getHeight();
            setLiveHeight(height);
            main_tab_group.setVisibility(View.GONE);
            mRatio = 1;
            isScreen = true;
            mPTZtempY = 0.0f;
            GLRenderer.zoom(zoomRatio, translationX, translationY - mPTZtempY);
        } else {
            showActionTitle();
            main_tab_group.setVisibility(View.VISIBLE);
            linearLayoutSeekbar.setVisibility(View.VISIBLE);
            mRatio = mLiveRatio;
            setLiveHeight(liveSufaceviewHeght);
            isScreen = false;

            PTZ = mMemoryCache.get(mCamJid + "PTZ");
            // The PTZ panel shows in portrait for a PTZ camera during live view or before anything
            // plays.
            if (PTZ.equals("1") && (mApp.isLivePlaying() || !mApp.isPlaying())) {
                showPTZview();

            } else {
                hidePTZview();
            }
        }

        bottomLinearLayout.setVisibility(View.VISIBLE);
        relativeSensor.setVisibility(View.GONE);

        // Refreshed on each resume, so a changed server or client address is used by the next
        // stream_start.
        m_server = getCache().getServerName();
        m_client_ip = mApp.getMemoryMap().get(mCamJid).getClient_IP();

        bufferpercentage.setText("");
        playbackbufferloading.setText("");
        detailsgraLayout.setVisibility(View.GONE);
        resolutionLayout.setVisibility(View.VISIBLE);
        playbackprogressBar.setVisibility(View.VISIBLE);
        detailsPcsLayout.setVisibility(View.VISIBLE);
        zoomRatioTextView.setVisibility(View.GONE);
        updateViewHardwareConfigure();
        if (!mApp.isPlaying()) {
            onFistStartPlay();
        } else {
            // Resuming over a running stream allows snapshots at once, hides buffering, and
            // reapplies the LED, PTZ and Z-Wave flags from the cache before restoring the mode.
            is_Snapshot = true;
            playbackprogressBar.setVisibility(View.GONE);

            if (mMemoryCache.get(mCamJid + "LED").equals("0")) {
                titleLightImg.setVisibility(View.GONE);
            } else {
                titleLightImg.setVisibility(View.VISIBLE);
            }
            if (mMemoryCache.get(mCamJid + "PTZ").equals("0")) {
                ptzPrompt.setVisibility(View.GONE);
            } else {
                isHavePTZ = true;
                ptzPrompt.setVisibility(View.VISIBLE);
            }
            if (mMemoryCache.get(mCamJid + "ZWave").equals("0")) {
                relativeSensor.setBackgroundResource(R.drawable.sensor_not_spt);
            } else {
                relativeSensor.setBackgroundResource(R.drawable.sensor_not);
            }
            onRestartPlay();

        }
        getDeviceInfo();
        getDeviceCap();
        if (CustomizationVersion.getVersion() != 8) {
            getAllDevice();
        }
        getWirelessProfiles();
    }

    /**
     * Returns capture group 1 of the first match, or null when the pattern does not match; the
     * pattern must contain a group. Example: the errno pattern below applied to {"errno": 0, ...}
     * returns "0".
     */
    public static String getValueByPattern(String content, String pattern) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(content);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Asks the cloud drive for the quota using CurlCookieStore, which updateViewDeviceInfo fills
     * from the camera's cached cloud-recording values. errno 0 starts cloud playback. Any other
     * errno, or none, stops playback and opens the login fragment in portrait with the tabs
     * visible. An HTTP failure opens the login fragment directly.
     */
    private void doCheckQuota() {
        AsyncHttpClient client = new AsyncHttpClient();
        CookieStore cs = CurlCookieStore.getInstance();
        client.setCookieStore(cs);

        client.get("http://pan.baidu.com/api/quota", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                LOG.v("doCheckQuota OK " + response);

                // Up to three digits after optional spaces. A negative errno such as -6 does not
                // match, so err_no is null and the login branch runs.
                String err_no = getValueByPattern(response, "\"errno\":\\s*(\\d{1,3})");
                LOG.v("error :" + err_no);
                if (err_no != null && err_no.equals("0")) {
                    LOG.v("Start baidu playback");
                    doBaiduPlayback();
                } else {
                    LOG.e("Failed to get check quota + " + err_no);
                    doQuit();

                    // Playback has stopped, so the screen is locked to portrait and the tab bar
                    // returns before the login fragment replaces this one.
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    main_tab_group.setVisibility(View.VISIBLE);

                    // An existing login fragment is reused by tag, and the transaction goes on the
                    // back stack so back returns here.
                    FragmentTransaction tt = ftm.beginTransaction();
                    BaiduLoginFragment BaiduLogin = (BaiduLoginFragment) ftm
                            .findFragmentByTag("BaiduLoginFragmentTag");
                    if (BaiduLogin == null) {
                        BaiduLogin = new BaiduLoginFragment();
                    }
                    BaiduLogin.setLiveVideo(true);
                    tt.addToBackStack(null);
                    tt.replace(R.id.contermap, BaiduLogin, "BaiduLoginFragmentTag").commit();

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable t) {
                LOG.e("Failed to get doGetBdstoken");
                FragmentTransaction tt = ftm.beginTransaction();
                BaiduLoginFragment BaiduLogin = (BaiduLoginFragment) ftm.findFragmentByTag("BaiduLoginFragmentTag");
                if (BaiduLogin == null) {
                    BaiduLogin = new BaiduLoginFragment();
                }
                tt.addToBackStack(null);
                tt.replace(R.id.contermap, BaiduLogin, "BaiduLoginFragmentTag").commit();
            }

        });
    }

    /**
     * Starts cloud playback: shows the loading dialog, resets the range choice to recent, stops
     * any live render and starts the native player in mode 1 for this camera's folder with the
     * cookie file. A call while isPcsPlaying is set only resets the seek bar and the label. The
     * range start and end arrive later as native actions 12 and 13, and action 14 reports the
     * earliest recording.
     */
    private void doBaiduPlayback() {

        isclick_show_more = true;
        mMemoryCache.set(mCamJid + "isclick_show_more", "1");

        Thread dialogThread = new Thread() {
            @Override
            public void run() {

                Looper.prepare();

                mDialog = new ProgressDialog(getActivity());
                mDialog.setMessage(getResources().getString(R.string.livevide_dialog));
                mDialog.setCancelable(true);// 可否用back键消除进度对话框
                mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface d) {
                        Looper.myLooper().quit();
                    }
                });
                mDialog.show();

                Looper.loop();

            }
        };

        dialogThread.start();

        // Dragging does not pan or tilt during cloud playback.
        if (isHavePTZ) {
            ptz = false;
        }

        seekBar.setVisibility(View.VISIBLE);
        seekBar.setProgress(0);
        seekBar.setEnabled(false);
        show_more_playback.setText(R.string.show_recentrecord);

        if (mApp.isPcsPlaying()) {
            LOG.v("PCS playback have already started");
        } else {
            playback_audio = false;
            relativeSensor.setVisibility(View.GONE);
            linearLayoutSeekbar.setVisibility(View.VISIBLE);
            // In portrait the playback height applies and the pan is clamped again, as in the play
            // toggle.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mRatio = mPlayBackRatio;
                mPTZtempY = 0.0f;
                if (zoomRatio > 1) {
                    mTmpX = zoomRatio - 1 + 0.1f;
                    mTmpY = (zoomRatio - 1) * mRatio + 0.1f;

                    if (translationX > mTmpX) {
                        translationX = mTmpX;
                    }
                    if (translationX < -mTmpX) {
                        translationX = -mTmpX;
                    }
                    if (translationY > mTmpY) {
                        translationY = mTmpY;
                    }
                    if (translationY < -mTmpY) {
                        translationY = -mTmpY;
                    }
                    GLRenderer.zoom(zoomRatio, translationX, translationY - mPTZtempY);
                }
                detailPTZ.setVisibility(View.GONE);
                setLiveHeight(playbackSufaceviewHeght);
                GLRenderer.zoom(zoomRatio, translationX, translationY - mPTZtempY);

            } else {
                mRatio = 1;
            }

            detailsAudioImg.setImageResource(R.drawable.im_audio);
            is_get_playbacktime = true;
            String node = mCamJid;

            LOG.v("node is " + node);

            // The player is started only when a camera node is known, after the live render,
            // preview and relay stream are stopped.
            if (node != null) {
                String url = "access_token=test&path=/apps/iCam/" + node;
                stopRender();
                stopJpegPreviewRenderer();
                if (mApp.getCamJid() != null && start_liveVideo) {
                    stopLiveVideo();
                }

                NativeAgent.NativeStartPlayer(1, url, mPcsCookie);
            } else {
                LOG.e("Can not access baidu token");
            }

            // From here isLivePlaying is false and isPcsPlaying true, so the audio toggle, seek
            // and event handlers take their cloud branches.
            mApp.setIsPlaying(true);
            mApp.setIsPcsPlaying(true);
            mApp.setIsLivePlaying(false);
            details_linear_play2.setVisibility(View.VISIBLE);
            detailsPlayImg.setImageResource(R.drawable.im_replay);
            playMsg.setText(getResources().getString(R.string.details_replay_text));
            detailsPlayLayout.setVisibility(View.VISIBLE);
            detailsPcsLayout.setVisibility(View.GONE);

            resolutionLayout.setVisibility(View.GONE);
            ptzPrompt.setVisibility(View.GONE);
            mode_motion.setVisibility(View.GONE);
            detailsMicLayout.setVisibility(View.GONE);
            // is_playback stays false, so device index replies do not draw motion markers during
            // cloud playback.
            is_playback = false;
            seekBar.setisHaveMotion(null);
            graSeekBar.setisHaveMotion(null);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Lays the screen out for the new orientation without rebuilding the fragment. Landscape fills
     * the display height, with mRatio 1 and no PTZ shift. Portrait restores the surface height and
     * ratio for the current mode and clamps the pan to the new limits. A running talk session is
     * stopped on every call.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The popup was positioned for the old layout, so it is closed first.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            hideActionTitle();
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

            // In landscape the display height is the short side, and the video fills it.
            int height = wm.getDefaultDisplay().getHeight();
            setLiveHeight(height);
            relativeSensor.setVisibility(View.GONE);

            main_tab_group.setVisibility(View.GONE);
            bottomLinearLayout.setVisibility(View.VISIBLE);
            mRatio = 1;
            mPTZtempY = 0.0f;
            isScreen = true;
            GLRenderer.zoom(zoomRatio, translationX, translationY - mPTZtempY);

            PTZ = mMemoryCache.get(mCamJid + "PTZ");
            if (PTZ.equals("1")) {
                detailPTZ.setVisibility(View.VISIBLE);
            } else {
                detailPTZ.setVisibility(View.GONE);
            }

            // Playback in landscape shows the seek bar instead of the PTZ panel.
            if (!mApp.isLivePlaying()) {
                linearLayoutSeekbar.setVisibility(View.VISIBLE);
                detailPTZ.setVisibility(View.GONE);
            }
            ptzScreenText.setText(R.string.ptz_vertical);

        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            ptzScreenText.setText(R.string.ptz_horizontal);

            isScreen = false;
            if (mApp.isLivePlaying()) {

                mRatio = mLiveRatio;
                // Outside version 8, portrait live view returns with the sensor panel shown and
                // the PTZ layout hidden. Version 8 has no sensor panel and goes by the PTZ flag.
                if (CustomizationVersion.getVersion() != 8) {

                    relativeSensor.setVisibility(View.VISIBLE);
                    hidePTZview();
                } else {
                    relativeSensor.setVisibility(View.GONE);
                    if (PTZ.equals("1")) {
                        showPTZview();
                    } else {
                        hidePTZview();
                    }
                }

            } else {
                mRatio = mPlayBackRatio;
                detailPTZ.setVisibility(View.GONE);
                setLiveHeight(playbackSufaceviewHeght);
                mPTZtempY = 0.0f;
                GLRenderer.zoom(zoomRatio, translationX, translationY - mPTZtempY);
                relativeSensor.setVisibility(View.GONE);
                detailPTZ.setVisibility(View.GONE);
            }

            // Clamps with 0.1 of slack against the new mRatio. Example: zoom 3 with mRatio 0.786
            // allows |x| ≤ 2.1 and |y| ≤ 1.672.
            if (zoomRatio > 1) {
                mTmpX = zoomRatio - 1 + 0.1f;
                mTmpY = (zoomRatio - 1) * mRatio + 0.1f;

                if (translationX > mTmpX) {
                    translationX = mTmpX;
                }
                if (translationX < -mTmpX) {
                    translationX = -mTmpX;
                }
                if (translationY > mTmpY) {
                    translationY = mTmpY;
                }
                if (translationY < -mTmpY) {
                    translationY = -mTmpY;
                }
                GLRenderer.zoom(zoomRatio, translationX, translationY - mPTZtempY);
            }

            showActionTitle();
            bottomLinearLayout.setVisibility(View.VISIBLE);
            main_tab_group.setVisibility(View.VISIBLE);
            linearLayoutSeekbar.setVisibility(View.VISIBLE);

            GLRenderer.zoom(zoomRatio, translationX, translationY - mPTZtempY);

        }
        // A rotation ends the talk session the same way a finger release does.
        if (isLongPressMode) {
            isLongPressMode = false;
            mStartRecording = false;
            onRecord(mStartRecording);
            NativeAgent.NativeStopJSRSSenderdaemon();
            detailsMicImg.setImageResource(R.drawable.im_mic);
            two_way_speaker_textView.setVisibility(View.GONE);
        }

    }

    /**
     * OpenGL ES 2 surface. RENDERMODE_WHEN_DIRTY means a frame is drawn only when handleJNIMessage
     * calls requestRender for action 11, so the picture stays still until the native player
     * signals a new frame.
     */
    @SuppressWarnings("deprecation")
    private void initOpenglRender() {

        mGLSurfaceView = (GLSurfaceView) v.findViewById(R.id.surface_video);
        mGLSurfaceView.setOnTouchListener(this);
        mGLSurfaceView.setFocusable(true);
        mGLSurfaceView.setLongClickable(true);
        mGLSurfaceView.setEGLContextClientVersion(2);
        mGLRenderer = new GLRenderer();
        mGLSurfaceView.setRenderer(mGLRenderer);
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Switches from a playback mode back to live. It restores the PTZ and live controls, stops the
     * record download and the current render, and sets both BCP flags so the device_info reply
     * requested here lets updateViewDeviceInfo start the preview or the relay stream. UPnP cameras
     * start rendering directly.
     */
    private void playLiveVideo() {

        Resources res = getResources();
        if (isHavePTZ) {
            ptz = true;
            ptzPrompt.setVisibility(View.VISIBLE); // 控制云台视图显示
            detailPTZ.setVisibility(View.VISIBLE);
        }

        NativeAgent.onResumeAudio();

        detailsgraLayout.setVisibility(View.GONE);

        detailsPlayImg.setImageResource(R.drawable.im_replay);
        playMsg.setText(res.getString(R.string.details_replay_text));
        mode_motion.setVisibility(View.GONE);
        // In portrait the PTZ panel or the plain live layout is chosen from the cached PTZ flag,
        // and the sensor panel is hidden.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mRatio = mLiveRatio;
            relativeSensor.setVisibility(View.GONE);
            if(PTZ.equals("1")) {
                showPTZview();
            }else hidePTZview();

        } else {
            mRatio = 1;
        }
        is_sensor = false;
        seekBar.setEnabled(false);
        seekBar.setVisibility(View.INVISIBLE);
        seekStartTime.setEnabled(false);
        seekStartTime.setVisibility(View.INVISIBLE);
        seekStopTime.setEnabled(false);
        seekStopTime.setVisibility(View.INVISIBLE);
        playback_progress.setEnabled(false);
        playback_progress.setVisibility(View.INVISIBLE);

        resolutionLayout.setVisibility(View.VISIBLE);

        detailsMicLayout.setVisibility(View.VISIBLE);
        bufferpercentage.setText("");
        playbackbufferloading.setText("");
        // The camera stops sending recordings before rendering stops, and is_start_download is
        // cleared so the next playback requests a new download.
        stopRecordDownload(toJid);
        is_start_download = false;

        stopRender();

        if (mApp.isUPnPAvailable()) {
            doUpnpLivePlay();
        }

        // Both flags go back to true so the next device_info reply starts live video on the relay
        // path.
        previewBCP_flags = true;
        liveBCP_flags = true;

        getDeviceInfo();

        getWirelessProfiles();

        // Pending position updates would move the now hidden seek bar, so they are dropped.
        playbackRunnable.removeMessages(PB_MSG_UPDATE_PTS);
        m_path = " ";
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Refreshes the views from the cached device_info values.
     */
    public void onEventMainThread(DeviceInfoEvent event) {
        updateViewDeviceInfo();
    }

    /**
     * Reapplies the cached capability flags.
     */
    public void onEventMainThread(HardwareConfigureEvent event) {
        updateViewHardwareConfigure();
    }

    /**
     * The event carries the signal value that picks the Wi-Fi icon.
     */
    public void onEventMainThread(WirelessEvent event) {
        String signal = event.getSignal();
        updateViewWireless(signal);
    }

    /**
     * Record range and index replies are applied only in device playback; in live or cloud mode
     * they are ignored.
     */
    public void onEventMainThread(StreamingsEvent event) {
        String decodexml = event.getDecodedXml();
        if (!mApp.isLivePlaying() && !mApp.isPcsPlaying()) {
            updateViewStreamings(decodexml);
        }
    }

    /**
     * The first Z-Wave reply builds the SensorMsg controller on this fragment's view; later
     * replies pass it the new XML.
     */
    public void onEventMainThread(ZwaveEvent event) {
        String decoded_xml = event.getDecodedXml();
        if (sensorCtl == null) {
            sensorCtl = new SensorMsg(mApp, getActivity(), v, toJid, decoded_xml);
        } else {
            sensorCtl.updateXml(decoded_xml);
        }
    }

    /**
     * Applies the cached device_info values. "live" = "1" starts the JPEG preview once
     * (previewBCP_flags); "live" = "0" in live mode starts the relay stream once (liveBCP_flags).
     * Both starts need UPnP off and nothing playing. The method then syncs the light and audio
     * icons, loads the cloud-recording cookies for doCheckQuota, stores the quality levels and
     * offers a firmware update when one is reported.
     */
    private void updateViewDeviceInfo() {
        /* Get the latest value from the device info */

        String live = mMemoryCache.get(mCamJid + "live");
        if (live.equals("1")) {
            if (previewBCP_flags && !mApp.isUPnPAvailable() && !mApp.isPlaying()) {
                startJpegPreviewRenderer();
                previewBCP_flags = false;
                Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                        getResources().getString(R.string.livevideo_preview), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 300);
                toast.show();
            }
        } else if (live.equals("0") && mApp.isLivePlaying()) {
            detailsPlayLayout.setEnabled(true);
            resolutionLayout.setEnabled(true);
            // The preview is stopped before the relay stream starts, so only one player session
            // runs, and both flags are cleared so later replies do not start it again.
            if (liveBCP_flags && !mApp.isUPnPAvailable() && !mApp.isPlaying()) {
                stopJpegPreviewRenderer();
                stopRender();
                doliveplay();
                liveBCP_flags = false;
                previewBCP_flags = false;
            }
        }

        /* Update the light */
        String light_state = mMemoryCache.get(mCamJid + "light_state");

        // is_light follows the camera, so the next tap on the light button sends the opposite
        // state.
        if (light_state.equals("1")) {
            is_light = 1;
            titleLightImg.setImageResource(R.drawable.im_title_light);

        } else {
            is_light = 0;

            titleLightImg.setImageResource(R.drawable.im_title_light_disable);
        }

        String baiduPanEnabled = mMemoryCache.get(mCamJid + "baiduPanEnabled");
        String baiduId = mMemoryCache.get(mCamJid + "cloud_recording_baiduid");
        String baiduBduss = mMemoryCache.get(mCamJid + "cloud_recording_bduss");
        final String baiduPanUsername = mMemoryCache.get(mCamJid + "netdisk_baidu_username");
        String baidupan_quota_available = mMemoryCache.get(mCamJid + "cloud_recording_quota_available");
        String baiduPanCookieValid = mMemoryCache.get(mCamJid + "cloud_recording_cookie_valid");
        // The cloud-recording values are loaded into the shared cookie store that doCheckQuota's
        // request uses.
        CurlCookieStore cs = CurlCookieStore.getInstance();
        cs.addCookie("BDUSS", baiduBduss, ".baidu.com");
        cs.addCookie("BDUSER", baiduPanUsername, ".baidu.com");
        cs.addCookie("BAIDUID", baiduId, "baidu.com");
        LOG.i("baidupan_quota_available =" + baidupan_quota_available);
        LOG.i("baiduPanCookieValid =" + baiduPanCookieValid);
        LOG.i("baiduPanEnabled: " + baiduPanEnabled);
        LOG.v("baiduId: " + baiduId);
        LOG.v("baiduBduss set: " + (baiduBduss != null && !baiduBduss.isEmpty()));
        LOG.v("baiduPanUsername: " + baiduPanUsername);

        /* check audio */
        String muxaudio = mMemoryCache.get(mCamJid + "muxaudio");
        // Audio state is applied only in live view; in playback the audio button manages the local
        // player itself.
        if (mApp.isLivePlaying()) {
            if (muxaudio.equals("1")) {
                is_enable_audio = true;
                detailsAudioImg.setImageResource(R.drawable.im_audio);
                NativeAgent.onResumeAudio();
            } else {
                is_enable_audio = false;
                detailsAudioImg.setImageResource(R.drawable.im_audio_disable);
                NativeAgent.onPauseAudio();
            }
        }

        // VIDEO quality
        String bitsrate = mMemoryCache.get(mCamJid + "bitsrate");
        // The cached strings become the levels that doliveplay sends and that native action 6
        // reports back to the player.
        int bitrate_stride = Integer.parseInt(bitsrate);
        bitrate_level = bitrate_stride;
        LOG.i("handleBCPReponse bitrate_level " + bitrate_level);
        String resolution = mMemoryCache.get(mCamJid + "resolution");
        int resolution_stride = Integer.parseInt(resolution);
        resolution_level = resolution_stride;

        /* Update Device firmware */
        String new_fw_version = mMemoryCache.get(mCamJid + "new_fw_version");
        // Any non-empty value shows the forced-upgrade dialog. showFWUpdateDialog does nothing
        // while a dialog is already open, so repeated replies do not stack dialogs.
        if (!"".equals(new_fw_version)) {
            // 提示用户更新(Tips)
            showFWUpdateDialog();
        }

    }

    /**
     * Applies the camera's capability flags. "LED" controls the light button. "PTZ" = "1" enables
     * drag control and, in portrait live view without the sensor panel, enlarges the surface and
     * shifts the picture for the PTZ panel. The PTZ setup hint shows the first time, and
     * setShowSetupPtzPic("1") marks it as shown.
     */
    private void updateViewHardwareConfigure() {
        // get the needed info.
        if (mMemoryCache.get(mCamJid + "LED").equals("0")) {
            titleLightImg.setVisibility(View.GONE);
        } else {
            titleLightImg.setVisibility(View.VISIBLE);
        }
        PTZ = mMemoryCache.get(mCamJid + "PTZ");
        // Only "1" enables PTZ here. Other values hide the prompt button but leave ptz and
        // isHavePTZ as they were.
        if (PTZ.equals("1")) {
            ptz = true;
            isHavePTZ = true;
            if (!is_sensor) {
                if (mApp.isLivePlaying()) {
                    ptzPrompt.setVisibility(View.VISIBLE); // 控制云台视图显示

                    detailPTZ.setVisibility(View.VISIBLE);

                    if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        setLiveHeight(mPTZSufaceviewHeght);
                        mPTZtempY = mPTZY;
                        GLRenderer.zoom(zoomRatio, translationX, translationY - mPTZtempY);
                    }
                }
            }
            // The hint is shown once, and the cache flag is set before it appears.
            if ("0".equals(getCache().getShowSetupPtzPic())) {
                getCache().setShowSetupPtzPic("1");
                is_ptz_prompt = true;
                SetupPtzPicPrompt.setVisibility(View.VISIBLE);
            }
        } else {
            ptzPrompt.setVisibility(View.GONE);
        }

        if (mMemoryCache.get(mCamJid + "ZWave").equals("1")) {
            relativeSensor.setBackgroundResource(R.drawable.sensor_not);
        } else {
            relativeSensor.setBackgroundResource(R.drawable.sensor_not_spt);
        }
    }

    /**
     * Maps the signal number to an icon: 0 to 40 gives im_wifi_1, 41 to 60 gives im_wifi_2, 61 to
     * 80 gives im_wifi_3, and anything else, including negatives, gives im_wifi_4. Example: 55
     * shows im_wifi_2. The icon is visible only when the cached "con_type" is "1".
     */
    private void updateViewWireless(String signal) {
        int number = Integer.parseInt(signal);
        if (mMemoryCache.get(mCamJid + "con_type").equals("1")) {
            wifi.setVisibility(View.VISIBLE);
        } else {
            wifi.setVisibility(View.GONE);
        }

        if (number >= 0 && number <= 20) {
            wifi.setImageResource(R.drawable.im_wifi_1);
        } else if (number > 20 && number <= 40) {
            wifi.setImageResource(R.drawable.im_wifi_1);
        } else if (number > 40 && number <= 60) {
            wifi.setImageResource(R.drawable.im_wifi_2);
        } else if (number > 60 && number <= 80) {
            wifi.setImageResource(R.drawable.im_wifi_3);
        } else {
            wifi.setImageResource(R.drawable.im_wifi_4);
        }
    }

    /**
     * Walks the streamings XML with a pull parser. start_time and end_time attributes each call
     * handlePlaybackProgress, which acts once both are set. The index comes in one of two forms,
     * chosen by an earlier compress_version element: version 1 has one element per record named
     * index0, index1 and so on, and version 2 has one base64, zlib-compressed block of 8-byte
     * records. Records are added to recordinfo, which marks spans on both seek bars during device
     * playback.
     */
    private void updateViewStreamings(String decoded_xml) {

        int num = 0;
        try {
            String compress_version = "";
            XmlPullParser xpp = getParser(decoded_xml);
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    LOG.v("Start document");
                } else if (eventType == XmlPullParser.START_TAG) {

                    String name = xpp.getName();

                    // The range bounds come from the first attribute of these elements.
                    if ("start_time".equals(name)) {
                        // DATE TIME
                        m_start_time = xpp.getAttributeValue(0);
                        handlePlaybackProgress();
                    }

                    else if ("end_time".equals(name)) {
                        // DATE TIME
                        m_stop_time = xpp.getAttributeValue(0);
                        handlePlaybackProgress();
                    } else if ("compress_version".equals(name)) {
                        xpp.next();
                        compress_version = xpp.getText();
                    }

                    else if (("index" + String.valueOf(num)).equals(name) && compress_version.equals("1")) {
                        xpp.next();
                        addRecord(recordinfo, new RecordInfo("index" + String.valueOf(num), xpp.getText()));
                        num++;
                    } else if ("index".equals(name) && compress_version.equals("2")) {
                        xpp.next();
                        String test = xpp.getText().toString();
                        final byte[] b = Base64.decode(test, Base64.DEFAULT);

                        byte[] b2 = decompress(b);
                        if (b2 == null) {
                            continue;
                        }

                        // Each record takes 8 bytes: 4 bytes start time (little endian), keep, flag
                        for (int k = 0; k + 5 < b2.length; k += 8) {

                            // Only records whose flag byte is 1 are kept. Bytes 0 to 3 are a
                            // little-endian start time and byte 4 is keep. Example: bytes 10 27 00
                            // 00 05 01 give start time 0x2710 = 10000 with keep 5. The loop test k
                            // + 5 < length also admits a last record of six or seven bytes.
                            int flag = getUnsignedByte(b2[k + 5]);

                            if (flag == 1) {
                                // Unsigned bytes multiplied in long, so values of 128 or more do
                                // not sign-extend.
                                long starttime = getUnsignedByte(b2[k + 3]) * 256L * 256L * 256L
                                        + getUnsignedByte(b2[k + 2]) * 256L * 256L + getUnsignedByte(b2[k + 1]) * 256L
                                        + getUnsignedByte(b2[k]);
                                int keep = getUnsignedByte(b2[k + 4]);

                                // num is incremented before the name is built, so compressed
                                // records are named from index1, or continue after any version-1
                                // numbering.
                                num++;
                                addRecord(recordinfo, new RecordInfo("index" + num, starttime, keep, flag));
                            }

                        }
                        // The markers are redrawn and the seek bar enabled after each compressed
                        // block.
                        if (is_playback) {
                            seekBar.setisHaveMotion(recordinfo);
                            graSeekBar.setisHaveMotion(recordinfo);
                            seekBar.setEnabled(true);
                        }

                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    LOG.v("End tag " + xpp.getName());

                }
                eventType = xpp.next();
            }
            // Version 1 records are added one element at a time, so the markers are applied once
            // at the end.
            if (is_playback && compress_version.equals("1")) {
                seekBar.setisHaveMotion(recordinfo);
                graSeekBar.setisHaveMotion(recordinfo);
                seekBar.setEnabled(true);
            }

            LOG.v("End document");
        } catch (XmlPullParserException e) {
            LOG.v("Failed to parse");
            e.printStackTrace();
        } catch (IOException e) {
            LOG.v("Failed to open");
            e.printStackTrace();
        }
    }

    /**
     * One dialog exists at a time, tracked in dialog. Confirming sends the firmware-update action
     * and replaces this dialog with the tips dialog. Touching outside does not close either
     * dialog.
     */
    private void showFWUpdateDialog() {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            window.setContentView(R.layout.update_dialog);
            Button okBtn = (Button) window.findViewById(R.id.custom_dialog_ok);
            TextView remindTextView = (TextView) window.findViewById(R.id.remind_text);
            remindTextView.setText(R.string.fw_forced_upgrade);
            okBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    doUpgrade();
                    dialog.dismiss();
                    dialog = null;
                    showTipsDialog();
                }
            });
        }
    }

    /**
     * The second step after confirming the upgrade. Its confirm button closes it and returns the
     * activity to fragment 0.
     */
    private void showTipsDialog() {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            window.setContentView(R.layout.update_dialog);
            Button okBtn = (Button) window.findViewById(R.id.custom_dialog_ok);
            TextView remindTextView = (TextView) window.findViewById(R.id.remind_text);
            remindTextView.setText(R.string.update_tips);
            okBtn.setText(R.string.confirm);
            okBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    dialog = null;
                    MainActivity main = (MainActivity) getActivity();
                    main.startFragment(0);
                }
            });
        }
    }

    /**
     * Acts only once both m_start_time and m_stop_time are set. Cloud times arrive as
     * yyyy-MM-dd-HH-mm-ss and are rewritten with slashes. The method shows and caches the range,
     * closes the loading dialog, computes stop_tick and scales the seek bar through setProgress.
     * In device playback it starts the record download once per session. Both bounds are cleared
     * at the end, so the next pair is waited for.
     */
    private void handlePlaybackProgress() {

        // Got both sides
        if (m_start_time == null || m_stop_time == null) {
            return;
        }

        // setProgress and the stop parse below use this default-zone formatter.
        df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

        // A parse failure leaves the received strings in place and pcs_recent_start_time
        // unchanged.
        if (mApp.isPcsPlaying()) {
            SimpleDateFormat tempdf;
            tempdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
            try {
                m_start_time = df.format(tempdf.parse(m_start_time).getTime());
                m_stop_time = df.format(tempdf.parse(m_stop_time).getTime());
                pcs_recent_start_time = m_start_time;
            } catch (ParseException e) {
            }
        }

        seekBar.setVisibility(View.VISIBLE);
        seekBar.setEnabled(true);
        LOG.i("m_start_time value = " + m_start_time);
        LOG.i("m_stop_time value = " + m_stop_time);

        mMemoryCache.set(mCamJid + "m_start_time", m_start_time);
        mMemoryCache.set(mCamJid + "m_stop_time", m_stop_time);

        seekStartTime.setText(m_start_time);
        seekStopTime.setText(m_stop_time);
        seekStartTime.setEnabled(true);
        seekStartTime.setVisibility(View.VISIBLE);
        seekStopTime.setEnabled(true);
        seekStopTime.setVisibility(View.VISIBLE);

        // The progress label gets the range start once after a mode switch and later follows the
        // player.
        if (is_get_playbacktime) {
            playback_progress.setText(m_start_time);
            playback_progress.setEnabled(true);
            playback_progress.setVisibility(View.VISIBLE);
            is_get_playbacktime = false;
        }

        // The range is known, so the loading dialog started by the play toggle or doBaiduPlayback
        // is closed; dismissing it also ends its Looper thread.
        if (mDialog != null) {
            mDialog.dismiss();
        }

        // Parse the seekbar time
        try {
            // stop_tick is -1 when the stop time cannot be parsed, and setProgress then gets a
            // negative span and uses a bar maximum of 60.
            Date stop_date = df.parse(m_stop_time);
            stop_tick = stop_date.getTime();
        } catch (ParseException e) {
            LOG.e("handlePlaybackProgress: Failed to parse " + m_stop_time);
            stop_tick = -1;
        }

        // Set the progress bar
        setProgress(m_start_time);

        // Send out the start_record_download
        if (!mApp.isLivePlaying() && !mApp.isPcsPlaying()) {

            // On the relay path the local relay daemon and camera client start, the camera is
            // asked to send recordings from the range start (dl_all 1, no end time), and rendering
            // starts 200 ms later. UPnP only needs the renderer.
            if (!is_start_download) {
                LOG.i("startRecordDownload");
                LOG.v(SystemUtility.SD_SAVE_PATH + "/" + "fixme.mkv");
                if (!mApp.isUPnPAvailable()) {
                    doSendStartJsrs();
                    doSendStartJC("");
                    startRecordDownload(toJid, 1, m_start_time, "");
                    EventBusFactory.getInstance().postDelayed(new StartRenderPlayerEvent(), 200);
                } else {
                    EventBusFactory.getInstance().post(new StartRenderPlayerEvent());
                }
                // Reset the seeking value
                select_tick = m_start_tick;
                // is_start_download stays set until playLiveVideo or the play toggle clears it, so
                // later range replies do not start another download.
                is_start_download = true;
            }
            // The index request is sent on every call in device playback, so the motion markers
            // are refreshed with each range reply.
            indexRecordDownload();
        }

        // Clearing both bounds makes the next call wait until a new start and stop have both
        // arrived.
        m_start_time = null;
        m_stop_time = null;
    }

    /**
     * Parses the range start with df into m_start_tick and sizes the seek bar from stop_tick.
     * Example: a 9000-second span gives precision 0 and max 9000; a three-day span of 259200 s
     * gives precision 1 and max 4320; a 20-day span gives precision 2 and max 480. A span of zero
     * or less, such as with stop_tick -1, uses max 60. df must be set before the call.
     */
    private void setProgress(String time) {
        if (time != null) {
            // Compute and set the m_start_tick
            try {
                Date start_date = df.parse(time);
                m_start_tick = start_date.getTime();
            } catch (ParseException e) {
                LOG.e("handlePlaybackProgress: Failed to parse " + m_start_time);
                m_start_tick = -1;
            }

            LOG.i("m_stop_time = " + m_stop_time + " stop_tick " + stop_tick);
            // The span in whole seconds decides the unit; the progress handlers convert back with
            // the same unit.
            int hour_length = (int) ((stop_tick - m_start_tick) / 1000);

            LOG.i("LiveVideo hour_lenth value = " + hour_length);
            int length;
            if (hour_length > day_length_max) {
                hour_precision = 2;
                // The seek bar gets the start tick; the second argument is true only when steps
                // are seconds.
                seekBar.sethour_precision(m_start_tick, false);
                length = hour_length / 3600;
            } else if (hour_length > hour_length_max) {
                hour_precision = 1;
                seekBar.sethour_precision(m_start_tick, false);
                length = hour_length / 60;
            } else {
                hour_precision = 0;
                seekBar.sethour_precision(m_start_tick, true);
                length = hour_length;
            }

            if (hour_length > 0) {
                seekBar.setMax(length);
            } else {
                seekBar.setMax(60);
            }

        }
    }

    /**
     * Skips a record equal to one already listed, by RecordInfo.equals. Otherwise it removes every
     * record with the same name and appends the new one, so an index sent again replaces old
     * entries instead of adding copies.
     */
    private void addRecord(List<RecordInfo> listinfo, RecordInfo newinfo) {
        if (!listinfo.contains(newinfo)) {
            for (Iterator<RecordInfo> it = listinfo.iterator(); it.hasNext();) {
                RecordInfo item = it.next();
                if (item.name.equals(newinfo.name)) {
                    it.remove();
                }
            }
            listinfo.add(newinfo);
        }
    }

    /**
     * Masks the sign bits away. Example: (byte) 0xF0 is -16, and -16 & 0xFF = 240.
     */
    public int getUnsignedByte(byte data) { // 将data字节型数据转换为0~255 (0xFF 即BYTE)。
        return data & 0xFF;
    }

    // Decompress the seek bar data to play back the record
    public byte[] decompress(byte[] data) {
        // Inflates a zlib stream in 1 KB chunks until the stream ends or inflate returns 0, which
        // happens when it needs more input or a dictionary. On an exception the finally block
        // still returns the bytes inflated so far, possibly an empty array; the catch assignment
        // is overwritten by the finally block.
        byte[] output = data;

        Inflater decompresser = new Inflater();
        decompresser.reset();
        decompresser.setInput(data);

        ByteArrayOutputStream o = new ByteArrayOutputStream(data.length);
        try {
            byte[] buf = new byte[1024];
            while (!decompresser.finished()) {
                int i = decompresser.inflate(buf);
                o.write(buf, 0, i);
                if (i == 0) {
                    decompresser.end();
                    break;
                }
            }
            output = o.toByteArray();
        } catch (Exception e) {
            output = data;
            e.printStackTrace();
        } finally {
            try {
                output = o.toByteArray();
                o.close();
                decompresser.end();
                return output;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        decompresser.end();
        return output;
    }

    /**
     * Relay live start. It sends fps, bitrate and resolution, starts the chain of cookie lookup,
     * server lookup and stream_start, starts the camera client, and posts the render start after
     * 200 ms. start_liveVideo marks that doQuit and the play toggle must send stream_stop.
     */
    private void doliveplay() {
        start_liveVideo = true;
        setFps(fps);
        adjustLiveBitrate(bitrate_level);
        adjustLiveResolution(resolution_level);
        startLiveVideo(toJid);
        doSendStartJC("");

        EventBusFactory.getInstance().postDelayed(new StartRenderPlayerEvent(), 200);
    }

    @Override
    public void onEventMainThread(XMPPRupdateEvent e) {
        LOG.e("Remote online message " + e.getJid());
        String jid = e.getJid();
        // is_network is cleared here, so a second online message before the next reconnect does
        // nothing.
        if (mCamJid.equals(jid) && (is_network == true)) {
            is_network = false;
            doQuit();

            if (mApp.isUPnPAvailable()) {
                LOG.i("upnp play");
                fps = 25;
                bitrate_level = 1;
                resolution_level = 1;
                doUpnpLivePlay();
                handler.sendEmptyMessageDelayed(UPNP_RECONNECT_FAIL, 3000);
            } else {
                LOG.i("p2p play");
                previewBCP_flags = true;
                liveBCP_flags = true;
                fps = 10;
                bitrate_level = 0;
                resolution_level = 0;
            }

            // get the parameters and setup
            getDeviceInfo();

        }
    }

    /**
     * Records only the latest connectivity state; the next remote-online event reads it.
     */
    public void onEventMainThread(NetworkChangeLiveEvent e) {
        if (e.isConnected) {
            if (!is_network) {
                is_network = true;
            }
        } else {
            if (is_network) {
                is_network = false;
            }
        }
    }

    /**
     * Gets a relay login cookie, reusing the one RelayCookie saved for this camera. Without one it
     * posts the user jid and password as JSON to the relay auth endpoint. The response headers are
     * saved as the cookie whatever the reply says, and the server lookup follows. If the request
     * itself fails, stream_start is sent with the current relay server values.
     */
    private void doDownloadCookie(String myJid) {
        // Check if a cookie is already available
        String cookie = RelayCookie.load(mContext, mCamJid);
        LOG.v("doDownloadCookie(). has cookie: " + (cookie != null));
        // A saved cookie skips the login and goes straight to the server lookup.
        if (cookie != null) {
            doGetJsrsServer(mCamJid, cookie);
            return;
        }

        JSONObject json = null;
        StringEntity body = null;

        try {
            json = new JSONObject();
            json.put("jid", myJid);
            json.put("passwd", getCache().getPassword());
            body = new StringEntity(json.toString());

        } catch (UnsupportedEncodingException e1) {
            LOG.e("doDownloadCookie UnsupportedEncodingException");
        } catch (JSONException e1) {
            LOG.e("doDownloadCookie JSONException");
        }
        LOG.v("doDownloadCookie " + myJid);

        mJsrsClient.addHeader("Content-Type", "application/json");
        mJsrsClient.addHeader("Accept", "application/json");
        mJsrsClient.post(null, "https://cn2.relay.example:3399/auth", body, "application/json",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String response = new String(responseBody);
                        LOG.w("doDownloadCookie OK " + response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            String resp = obj.getString("return");
                            if (resp.equals("succeed")) {
                                LOG.v("Succeed to get the jsrs cookie");
                            } else {
                                LOG.e("Failed to get the cookie for " + mCamJid);
                            }
                        } catch (JSONException e) {
                            LOG.e("Failed to get the json data " + response);
                        } finally {
                            // This runs in finally, so the headers are saved and the lookup starts
                            // even when the reply is not succeed or not JSON.
                            RelayCookie.save(mContext, mCamJid, headers);
                            String cookie = RelayCookie.load(mContext, mCamJid);
                            LOG.w("before doGetJsrsServer(). has cookie: " + (cookie != null));
                            doGetJsrsServer(mCamJid, cookie);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (responseBody != null) {
                            String response = new String(responseBody);
                            LOG.e("Failed to get the cookie. response: " + response);
                        }
                        Bundle b = new Bundle();
                        b.putString("url", "jv://127.0.0.1");
                        b.putString("to_jid", toJid);
                        b.putString("public_ip", m_client_ip);
                        b.putString("jsrs_server", jsrsServer);
                        String msgbody = BcpMessage.buildActionMessage("stream_start", b);
                        doSendChat(msgbody, "streamings");
                    }
                });
    }

    // get jsrs server
    private void doGetJsrsServer(String myJid, String cookie) {

        // Asks the relay directory which server and port to use for this camera, sending the
        // cookie. On succeed it stores host and port, starts the local relay daemon and sends
        // stream_start naming that server. A reply other than succeed deletes the saved cookie, so
        // the next attempt logs in again, and stops. A malformed reply stops without sending
        // stream_start. An HTTP failure sends stream_start with the previous server values.
        JSONObject json = null;
        StringEntity body = null;
        try {
            json = new JSONObject();
            json.put("jid", myJid);
            json.put("ip", "100");
            body = new StringEntity(json.toString());

        } catch (UnsupportedEncodingException e1) {
            LOG.e("doGetJsrsServer(). UnsupportedEncodingException");
        } catch (JSONException e1) {
            LOG.e("doGetJsrsServer(). JSONException");
        }
        LOG.v("doGetJsrsServer " + json.toString());

        mJsrsClient.addHeader("Content-Type", "application/json");
        mJsrsClient.addHeader("Accept", "application/json");
        // The client is static and headers are added on each call; the cookie header identifies
        // this camera's login.
        mJsrsClient.addHeader("Cookie", cookie);
        mJsrsClient.post(null, "http://cn2.relay.example/query/jsrs", body, "application/json",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String response = new String(responseBody);
                        LOG.w("doGetJsrsServer OK. response: " + response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            String resp = obj.getString("return");
                            if (resp.equals("succeed")) {
                                jsrsServer = obj.getString("host");
                                mJsrsSerPort = obj.getInt("port");
                                LOG.d("Succeed to get the jsrs server. jsrsServer:" + jsrsServer + ", mJsrsSerPort:"
                                        + mJsrsSerPort);
                            } else {
                                LOG.e("Failed to get the jsrs server for " + mCamJid);
                                // The stored cookie is deleted so that the next doDownloadCookie
                                // call logs in again.
                                RelayCookie.delete(mContext, mCamJid);
                                return;
                            }
                        } catch (JSONException e) {
                            LOG.e("Failed to get the json data " + response);
                            return;
                        }

                        // The daemon is started with the new host and port before the camera is
                        // told which server to use.
                        doSendStartJsrs();

                        Bundle b = new Bundle();
                        b.putString("url", "jv://127.0.0.1");
                        b.putString("to_jid", toJid);
                        b.putString("public_ip", m_client_ip);
                        b.putString("jsrs_server", jsrsServer);
                        String msgbody = BcpMessage.buildActionMessage("stream_start", b);
                        doSendChat(msgbody, "streamings");
                    }

                    // A failed lookup still starts the stream, using jsrsServer as it was: the
                    // default or an earlier lookup's result.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (responseBody != null) {
                            String response = new String(responseBody);
                            LOG.e("Failed to get the jsrs server " + response);
                        }
                        Bundle b = new Bundle();
                        b.putString("url", "jv://127.0.0.1");
                        b.putString("to_jid", toJid);
                        b.putString("public_ip", m_client_ip);
                        b.putString("jsrs_server", jsrsServer);
                        String msgbody = BcpMessage.buildActionMessage("stream_start", b);
                        doSendChat(msgbody, "streamings");
                    }
                });

    }

    /**
     * Starts the chain doDownloadCookie, doGetJsrsServer, stream_start for the current camera.
     */
    private void startLiveVideo(String myJid) {
        doDownloadCookie(mCamJid);
    }

    /**
     * Sent on the settings channel; the tips dialog that follows tells the user about the upgrade.
     */
    private void doUpgrade() {
        String msgbody = BcpMessage.buildActionMessage("device_do_fwupdate");
        doSendChat(msgbody, "settings");
    }

    /**
     * Uses the same url as the stream_start messages, so the camera stops that relay stream.
     */
    public void stopLiveVideo() {

        Bundle b = new Bundle();
        b.putString("url", "jv://127.0.0.1");
        String msgbody = BcpMessage.buildActionMessage("stream_stop", b);
        doSendChat(msgbody, "streamings");
    }

    /**
     * Posts a start request for the local relay daemon with the constant 7788 and the relay host
     * and port last stored by doGetJsrsServer, or the defaults.
     */
    private void doSendStartJsrs() {

        // Start jsrs
        EventBusFactory.getInstance().post(
                new JsrsStartMessage(7788, jsrsServer, mJsrsSerPort, mApp.getCamJid().toBareJID()));
    }

    /**
     * The camera client logs in as toJid with the cached password on m_server, for this camera.
     * Every caller shown here passes an empty SaveFile.
     */
    private void doSendStartJC(String SaveFile) {

        String user = toJid;
        String pass = getCache().getPassword();
        String jid = mApp.getCamJid().toBareJID();

        EventBusFactory.getInstance().post(new CameraStartMessage(user, pass, m_server, jid, SaveFile));
    }

    /**
     * handlePlaybackProgress passes dl_all 1 with the range start and an empty end. The relay host
     * and port tell the camera where to send the recording.
     */
    private void startRecordDownload(String myJid, int dlAll, String sTime, String eTime) {
        Bundle b = new Bundle();
        b.putString("to_jid", myJid);
        b.putInt("dl_all", dlAll);
        b.putString("start_time", sTime);
        b.putString("end_time", eTime);
        b.putString("jsrs_server", jsrsServer);
        b.putInt("jsrs_port", mJsrsSerPort);
        String msgbody = BcpMessage.buildActionMessage("stream_recording_dl_start", b);

        doSendChat(msgbody, "streamings");
    }

    /**
     * The reply comes back as a streamings event whose index elements updateViewStreamings parses.
     */
    private void indexRecordDownload() {
        Bundle b = new Bundle();
        String msgbody = BcpMessage.buildActionMessage("stream_recording_dl_videoindex", b);
        doSendChat(msgbody, "streamings");
    }

    /**
     * muxaudio 1 asks the camera to include audio in the stream and 0 to drop it. The icon is set
     * at once; is_enable_audio follows the camera's reply.
     */
    public void muteAudio(String fulljid, int muxaudio) {
        Bundle b = new Bundle();
        b.putInt("muxaudio", muxaudio);
        String msgbody = BcpMessage.buildActionMessage("stream_muxaudio", b);
        doSendChat(msgbody, "streamings");
    }

    /**
     * Drag steps send the direction as a string without a run state, unlike onSendPTZ.
     */
    private void sendPTZ(String fulljid, String direction) {
        Bundle f = new Bundle();
        f.putString("direction", direction);
        String msgbody = BcpMessage.buildActionMessage("stream_ptz", f);

        doSendChat(msgbody, "streamings");
    }

    // PTZ的消息，direction，运动方向；run_state，扫描状态
    private void onSendPTZ(int direction, int run_state) {
        // Buttons send both values as ints; run_state 1 with direction 0 starts cruising and 0
        // stops it.
        Bundle f = new Bundle();
        f.putInt("direction", direction);
        f.putInt("run_state", run_state);

        String msgbody = BcpMessage.buildActionMessage("stream_ptz", f);
        doSendChat(msgbody, "streamings");
    }

    /**
     * Sent before each live start, so the camera streams at the chosen frame rate.
     */
    private void setFps(int fps) {
        Bundle b = new Bundle();
        b.putInt("fps", fps);
        String msgbody = BcpMessage.buildActionMessage("stream_video_fps", b);
        doSendChat(msgbody, "streamings");
    }

    // 发送相应的消息给服务端，设置对应的状态
    private void sendLightProfile(String light_state) {
        // The state is "1" or "0", taken from is_light.
        Bundle b = new Bundle();
        b.putString("state", light_state);
        String msgbody = BcpMessage.buildActionMessage("stream_light_led", b);
        doSendChat(msgbody, "streamings");
    }

    /**
     * Levels outside 0 to 3, such as the unknown value -1, are not sent.
     */
    private void adjustLiveBitrate(int bitrate) {
        if (bitrate >= 0 && bitrate <= 3) {
            LOG.i("adjustLiveBitrate bitrate_level = " + bitrate);
            Bundle b = new Bundle();
            b.putString("bitsrate", String.valueOf(bitrate));
            String msgbody = BcpMessage.buildActionMessage("stream_video_bitsrate", b);
            doSendChat(msgbody, "streamings");
        }
    }

    /**
     * Same range rule as the bitrate: only levels 0 to 3 are sent.
     */
    private void adjustLiveResolution(int resolution) {
        if (resolution >= 0 && resolution <= 3) {
            LOG.i("adjustLiveResolution resolution_level = " + resolution);
            Bundle b = new Bundle();
            b.putString("resolution", String.valueOf(resolution));
            String msgbody = BcpMessage.buildActionMessage("stream_video_resolution", b);
            doSendChat(msgbody, "streamings");
        }
    }

    /**
     * Stops the snapshot stream started by startSnapshot, using its own url rather than the live
     * one, so the live stream is not affected.
     */
    private void stopSnapshot() {
        Bundle b = new Bundle();
        b.putString("url", "mob://127.0.0.1");
        String msgbody = BcpMessage.buildActionMessage("stream_stop", b);
        doSendChat(msgbody, "streamings");
    }

    /**
     * param 1 asks the camera for motion-only playback and 0 returns to normal playback.
     */
    public void motionRecord(String fulljid, int param) {
        Bundle b = new Bundle();
        b.putInt("param", param);
        String msgbody = BcpMessage.buildActionMessage("stream_recording_dl_motion", b);
        doSendChat(msgbody, "streamings");
    }

    /**
     * Nothing is sent when no jid is given; the count value is passed as given.
     */
    private void startSnapshot(String myJid) {

        if (myJid != null) {
            Bundle b = new Bundle();
            b.putString("count", "100");
            String msgbody = BcpMessage.buildActionMessage("stream_snapshot_start", b);
            doSendChat(msgbody, "streamings");
        }
    }

    /**
     * Asks the camera for the recorded range. The reply comes as a StreamingsEvent whose
     * start_time and end_time elements updateViewStreamings reads.
     */
    private void searchRecordValidTimes() {
        String msgbody = BcpMessage.buildActionMessage("stream_record_search_valid_times");
        doSendChat(msgbody, "streamings");
    }

    /**
     * Sent when going back to live, so the camera stops sending recordings.
     */
    private void stopRecordDownload(String myJid) {

        Bundle b = new Bundle();
        b.putString("to_jid", myJid);
        String msgbody = BcpMessage.buildActionMessage("stream_recording_dl_stop", b);
        doSendChat(msgbody, "streamings");
    }

    /**
     * When no camera is selected, nothing is sent and only a warning is logged.
     */
    private void getDeviceInfo() {

        if (mApp.getCamJid() != null) {
            String msgbody = BcpMessage.buildActionMessage("device_info");
            doSendChat(msgbody, "settings");
        } else
            LOG.w("Can not get cam_jid");
    }

    private void getDeviceCap() {

        if (mApp.getCamJid() != null) {
            String msgbody = BcpMessage.buildActionMessage("get_device_cap");
            // Unlike the other requests, this one names the sender and the receiver explicitly.
            doSendChat(mApp.getJid(), mApp.getCamJid(), msgbody, "settings");
            LOG.w(" get cam_jid");
        } else
            LOG.w("Can not get cam_jid");

    }

    /**
     * The Z-Wave list goes on its own channel; onResume skips it for version 8.
     */
    private void getAllDevice() {

        String msgbody = BcpMessage.buildActionMessage("get_all_devices");
        doSendChat(msgbody, "zwave");

    }

    /**
     * The site list provides the signal value shown by updateViewWireless.
     */
    private void getWirelessProfiles() {
        String msgbody = BcpMessage.buildActionMessage("get_wireless_sitelist");
        doSendChat(msgbody, "settings");
    }

    /**
     * The camera is told to start receiving voice before the local sender and the microphone
     * start.
     */
    private void startRemoteVoice(String jid) {

        Bundle b = new Bundle();
        b.putString("to_jid", jid);
        String msgbody = BcpMessage.buildActionMessage("stream_voice_start", b);
        doSendChat(msgbody, "streamings");
    }

    /**
     * The voice sender uses m_server with the constants 7790 and 7998, and does not use the relay
     * host from doGetJsrsServer.
     */
    private void doSendStartJsrsSender() {
        EventBusFactory.getInstance().post(
                new JsrsSenderStartMessage(7790, m_server, 7998, mApp.getCamJid().toBareJID()));
    }

    /**
     * Looks up the UPnP device under the given key in UPnPService.deviceMap and invokes the Seek
     * action of its control service; an unknown key does nothing. On success the seek time is
     * parsed with sdf, in device time, and the native player seeks to it. On failure the seek bar
     * is re-enabled on the UI thread. seekPlaybackStream passes mCamJid as the key.
     */
    public void upnpSeek(String fulljid, boolean type, String time) throws Exception {
        Device mDevice = UPnPService.deviceMap.get(fulljid);
        if (mDevice != null) {
            // The control service is found by its service id and must provide a Seek action.
            Service AlteTraControlService = mDevice.findService(new UDAServiceId("ppcamcontrol1"));
            Action SeekAction = AlteTraControlService.getAction("Seek");
            final ActionInvocation SeekInvocation = new ActionInvocation(SeekAction);
            SeekInvocation.setInput("Stream_Type", type);
            SeekInvocation.setInput("Seek_Time", time);

            // The callback runs when the control point finishes the action, on the service's
            // thread, so the failure path goes through runOnUiThread.
            ActionCallback SeekCallback = new ActionCallback(SeekInvocation) {

                @Override
                public void success(ActionInvocation invocation) {
                    LOG.v("Succeed to seek");
                    // Convert it to the pts value
                    String seekTime = SeekInvocation.getInput("Seek_Time").toString();

                    long pts;
                    try {
                        java.util.Date parseDate = sdf.parse(seekTime);
                        pts = parseDate.getTime();
                    } catch (ParseException e) {
                        LOG.e("seekPlaybackStream: Failed to parse " + seekTime);
                        return;
                    }

                    LOG.v("Seek to pts: " + pts);
                    NativeAgent.NativeSeekPlayer(pts);

                }

                @Override
                public void failure(ActionInvocation arg0, UpnpResponse arg1, String arg2) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            isSeeking = false;
                            seekBar.setEnabled(true);
                        }

                    });
                }

            };

            // Executed through the bound service; the callback reports the result later.
            upnpService.getControlPoint().execute(SeekCallback);
        }

    }

    /**
     * Parses s_time, which must use slashes, into pts. Cloud playback seeks only the native
     * player. Device playback tells the camera to seek, by UPnP action or stream_seek message, and
     * seeks the native player at once as well. An unparsable time is logged and nothing seeks.
     * Callers replace dashes with slashes first.
     */
    public void seekPlaybackStream(String Jid, String s_time) {
        long pts;

        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            java.util.Date parseDate = df.parse(s_time);
            pts = parseDate.getTime();
        } catch (ParseException e) {
            LOG.e("seekPlaybackStream: Failed to parse " + s_time);
            return;
        }

        LOG.v("Seek to pts: " + pts + " time " + s_time);

        // Just seek locally via JNI.
        if (mApp.isPcsPlaying()) {
            // The cloud stream is read by the local player, so no camera message is needed.
            NativeAgent.NativeSeekPlayer(pts);
        } else {

            // The UPnP path looks the device up by camera node; errors thrown while building the
            // action are logged and the local seek still runs.
            if (mApp.isUPnPAvailable())
                try {
                    upnpSeek(mCamJid, false, s_time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            else {
                Bundle b = new Bundle();
                b.putString("seek_time", s_time);
                String msgbody = BcpMessage.buildActionMessage("stream_seek", b);
                doSendChat(msgbody, "streamings");
            }

            NativeAgent.NativeSeekPlayer(pts);
        }

    }

    /**
     * Starts the still-image preview. It asks the camera for snapshots, resets rendering, starts
     * the native player in mode 0 and a preview session with the saved relay cookie. isPlaying and
     * the JPEG preview flag are set so that stopRender and doQuit tear the preview down.
     */
    private void startJpegPreviewRenderer() {

        // send start snapshot
        startSnapshot(toJid);
        // stopRender runs after the snapshot request and clears isPlaying; the flags are set again
        // at the end of this method.
        stopRender();
        NativeAgent.NativeStartPlayer(0, m_path, mPcsCookie);

        // Read the cookie from local saved files
        String cookie = RelayCookie.load(mContext, mCamJid);
        LOG.w("startJpegPreviewRenderer(). has cookie: " + (cookie != null));
        // start the jpeg preview session
        NativeAgent.startJpegPreviewPlayer(mCamJid, cookie);
        // The preview shows frames at once, so the buffering view is hidden without waiting for
        // data.
        playbackRunnable.sendEmptyMessage(PB_MSG_HIDE_BUFFERING);

        mApp.setIsPlaying(true);
        mApp.setJpegPreview(true);
    }

    /**
     * Stops both halves of the preview: the camera's snapshot stream and the native preview
     * session.
     */
    private void stopJpegPreviewRenderer() {
        stopSnapshot();

        NativeAgent.stopJpegPreviewPlayer();
    }

    /**
     * Stops everything on this side: clears the play flags, ends the JPEG preview if one runs,
     * stops the camera client, the player and the relay daemon, and drops pending show-buffering
     * messages. It does not tell the camera to stop; callers send stream_stop through
     * stopLiveVideo when needed.
     */
    private void stopRender() {
        mApp.setIsPlaying(false);
        mApp.setIsPcsPlaying(false);
        show_more_playback.setVisibility(View.GONE);

        // The preview flag is checked first, so stopJpegPreviewRenderer runs only when a preview
        // was started.
        if (mApp.isJpegPreview()) {
            stopJpegPreviewRenderer();
            mApp.setJpegPreview(false);
        }

        NativeAgent.NativeStopJC();
        playbackRunnable.removeMessages(PB_MSG_SHOW_BUFFERING);
        NativeAgent.NativeStopPlayer();
        NativeAgent.NativeStopJSRSdaemon();
    }

    /**
     * Like stopRender, but it also resets both BCP flags, drops pending hide messages, and sends
     * stream_stop when a relay stream was started, marking the camera not live in the cache.
     */
    private void doQuit() {
        LOG.i("calling doQuit");
        mApp.setIsPlaying(false);
        mApp.setIsPcsPlaying(false);

        if (mApp.isJpegPreview()) {
            stopJpegPreviewRenderer();
            mApp.setJpegPreview(false);
        }
        previewBCP_flags = true;
        liveBCP_flags = true;
        NativeAgent.NativeStopJC();
        NativeAgent.NativeStopPlayer();
        NativeAgent.NativeStopJSRSdaemon();
        playbackRunnable.removeMessages(PB_MSG_SHOW_BUFFERING);
        playbackRunnable.removeMessages(PB_MSG_HIDE_BUFFERING);

        // start_liveVideo is cleared after the stop, so a second doQuit sends no second
        // stream_stop.
        if (mApp.getCamJid() != null && start_liveVideo) {
            stopLiveVideo();
            start_liveVideo = false;
            mMemoryCache.set(mCamJid + "live", "0");
        }

    }

    /**
     * Sends the quality settings and starts rendering at once; no relay cookie or server lookup is
     * done.
     */
    private void doUpnpLivePlay() {
        setFps(fps);
        adjustLiveBitrate(bitrate_level);
        adjustLiveResolution(resolution_level);

        doStartRenderPlayer();

    }

    /**
     * Starts the native player in mode 0 for live or mode 1 for playback with m_path. For relay
     * live with a saved cookie it also starts snapshots and a video preview session, and sets
     * isHide so the first frame hides the buffering view. StartRenderPlayerEvent also calls it
     * after the 200 ms delay.
     */
    public void doStartRenderPlayer() {
        if (mApp.isLivePlaying()) {
            NativeAgent.NativeStartPlayer(0, m_path, mPcsCookie);
            // Read the cookie from local saved files
            String cookie = RelayCookie.load(mContext, mCamJid);
            LOG.v("doDownloadCookie(). has cookie: " + (cookie != null));
            // UPnP cameras and cameras without a saved cookie skip the preview session.
            if (cookie != null && !mApp.isUPnPAvailable()) {
                isHide = true;
                startSnapshot(toJid);

                // start the video preview session
                NativeAgent.startVideoPreviewSession(mCamJid, cookie);
            }

        } else {
            NativeAgent.NativeStartPlayer(1, m_path, mPcsCookie);
        }
        mApp.setIsPlaying(true);
    }

    /**
     * true starts microphone capture and false stops it.
     */
    private void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * Any running recorder is stopped first, so only one capture runs at a time.
     */
    private void startRecording() {
        stopRecording();
        mRecorder = new AudioRecordHelper();
        mRecorder.startRecording();
    }

    /**
     * Null-safe; the recorder reference is cleared so a second stop does nothing.
     */
    private void stopRecording() {
        if (mRecorder != null) {
            mRecorder.stopRecording();
            mRecorder = null;
        }
    }

    /**
     * Converts dp to pixels and rounds to nearest by adding 0.5 before truncating. Example: 55 dp
     * at density 1.5 is 82.5, plus 0.5 gives 83 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /* Pause the audio. But maybe play the video */
    @Override
    public void onPause() {
        // Pauses GL and audio, closes the loading dialog, resets zoom and pan, and clears
        // playback, snapshot and BCP state so the next onResume decides again how to start. It
        // also stops talk capture, cancels a pending IR builder and drops all pending handler
        // work.
        LOG.v("LiveView onPause");
        super.onPause();
        mGLSurfaceView.onPause();

        if (mDialog != null) {
            mDialog.dismiss();
        }
        NativeAgent.onPauseAudio();

        // The zoom is reset in the renderer as well, so the picture is not still zoomed when the
        // screen returns.
        zoomRatio = 1.0f;
        translationX = 0;
        translationY = 0;
        mTempX = 0;
        mTempY = 0;
        GLRenderer.zoom(zoomRatio, translationX, translationY - mPTZtempY);
        isSeeking = false;
        is_Snapshot = false;
        is_mode_playback = false;
        previewBCP_flags = true;
        liveBCP_flags = true;

        show_more_playback.setVisibility(View.GONE);

        // A talk session would otherwise keep the microphone open while the screen is hidden.
        if (mRecorder != null) {
            stopRecording();
            mStartRecording = false;
            mRecorder = null;
        }

        // Cancels a pending IR dialog of the sensor controller, if one was built.
        if (sensorCtl != null) {
            if (sensorCtl.mIRbuilder != null) {
                sensorCtl.mIRbuilder.cancel();
            }
        }

        playbackRunnable.removeMessages(PB_MSG_SHOW_BUFFERING);
        playbackRunnable.removeMessages(PB_MSG_HIDE_BUFFERING);
        playbackRunnable.removeMessages(PB_MSG_UPDATE_PTS);
        // Clearing every callback and message also cancels a pending two_way_speaker, the UPnP
        // fallback timer and the graduated bar's auto-hide.
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onStop() {
        // The activity returns to portrait when this screen is no longer visible.
        super.onStop();
        LOG.v("LiveView onStop");

        details_linear_play2.setVisibility(View.GONE);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Releases the receiver and the UPnP binding that onCreate set up.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.v("LiveView onDestroy");
        mApp.unregisterReceiver(m_receiver);
        getActivity().getApplicationContext().unbindService(upnpServiceConnection);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Any touch on the video closes the PTZ setup hint and the graduated seek bar.
     */
    @Override
    public boolean onDown(MotionEvent arg0) {
        is_ptz_prompt = false;
        SetupPtzPicPrompt.setVisibility(View.GONE);
        detailsgraLayout.setVisibility(View.GONE);

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Does nothing while a pinch is in progress. When zoomed in, a drag pans: the movement since
     * the gesture began, as a fraction of width times 2, is added to the pan saved at the last
     * ACTION_UP and clamped. Example: zoom 2, a 360-px drag on a 720-px width moves x by 1.0,
     * right at the limit. At zoom 1 on a PTZ camera, the drag sends PTZ steps instead.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        if (zoom_picture) {

        } else {
            if (zoomRatio > 1) {

                // whY is start minus end, so an upward drag gives a positive value.
                float whY = e1.getY() - e2.getY();
                float whX = e2.getX() - e1.getX();

                translationY = mTempY + whY / width * 2;
                translationX = mTempX + whX / width * 2;
                mTmpX = zoomRatio - 1;
                mTmpY = (zoomRatio - 1) * mRatio;

                if (translationX > mTmpX) {
                    translationX = mTmpX;
                }
                if (translationX < -mTmpX) {
                    translationX = -mTmpX;
                }
                if (translationY > mTmpY) {
                    translationY = mTmpY;
                }
                if (translationY < -mTmpY) {
                    translationY = -mTmpY;
                }

                GLRenderer.zoom(zoomRatio, translationX, translationY - mPTZtempY);
            } else {
                if (ptz == true) {

                    /* Compute curPosX and curPosY */
                    int curPosX = (int) e2.getX();
                    int curPosY = (int) e2.getY();

                    /* Move Right or Left */
                    int deltaPos = curPosX - myPosX;
                    // A rightward drag sends 7, the code the left button sends; a leftward drag
                    // sends 3. The reference point moves with each step, so a long drag sends
                    // several steps.
                    if (deltaPos > ptzThd) {
                        myPosX = curPosX;
                        direction = "7"; // control the PTZ
                        sendPTZ(mApp.getCamJid().toFullJID(), direction);
                    } else if (deltaPos < -ptzThd) {
                        myPosX = curPosX;
                        direction = "3";
                        sendPTZ(mApp.getCamJid().toFullJID(), direction);
                    }

                    /* Move Up or Down */
                    deltaPos = curPosY - myPosY;
                    // A downward drag sends 1, the up button's code, and an upward drag sends 5.
                    if (deltaPos > ptzThd) {
                        myPosY = curPosY;
                        direction = "1";
                        sendPTZ(mApp.getCamJid().toFullJID(), direction);
                    } else if (deltaPos < -ptzThd) {
                        myPosY = curPosY;
                        direction = "5"; // control the PTZ
                        sendPTZ(mApp.getCamJid().toFullJID(), direction);
                    }
                }
            }
        }
        return (false);
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * In landscape a tap shows or hides the overlay controls: the bottom bar, plus the seek bar in
     * playback or the PTZ panel for a PTZ camera. In portrait live view, except version 8, it
     * switches between the sensor panel and the PTZ layout. mRatio is reset for the orientation on
     * every tap.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            is_title = !is_title;
            if (is_title) {
                if (!mApp.isLivePlaying()) {
                    linearLayoutSeekbar.setVisibility(View.VISIBLE);
                    detailPTZ.setVisibility(View.GONE);
                } else {
                    if (PTZ.equals("1")) {
                        detailPTZ.setVisibility(View.VISIBLE);
                    }
                }
                bottomLinearLayout.setVisibility(View.VISIBLE);
            } else {
                bottomLinearLayout.setVisibility(View.GONE);
                linearLayoutSeekbar.setVisibility(View.GONE);
                linearLayoutSeekbar.setVisibility(View.GONE);
                detailPTZ.setVisibility(View.GONE);
            }
            mRatio = 1;
        } else {
            // mRatio is set to the live ratio in portrait even during playback, where the play
            // toggle had set the playback ratio.
            mRatio = mLiveRatio;
            if (mApp.isLivePlaying() && (CustomizationVersion.getVersion() != 8)) {
                is_sensor = !is_sensor;
                if (is_sensor) {
                    relativeSensor.setVisibility(View.VISIBLE);
                    hidePTZview();
                } else {
                    relativeSensor.setVisibility(View.GONE);
                    if (PTZ.equals("1")) {
                        showPTZview();
                    } else hidePTZview();

                }
            }
        }

        return false;
    }

    /**
     * Handles pinch zoom, then passes the event to detector. A second finger down saves the finger
     * distance. Each move that changes it by more than 5 px steps the zoom by 0.2, rounded to one
     * decimal and kept within 1 to 10, and then clamps the pan. Example: zoom 1.0 with fingers
     * spread by 6 px becomes 1.2. getAction is not masked, so the cases match the raw values that
     * include the pointer index.
     */
    public boolean onTouch(View v, MotionEvent event) {
        /* Get the action */
        int action = event.getAction();

        switch (action) {
        case MotionEvent.ACTION_MOVE:
            if (zoom_picture) {

                int dis = getDistance(event);
                if (Math.abs(dis - zoomDis) > 5) {
                    if (dis - zoomDis > 5) {
                        zoomDis = dis;
                        // Zoom grows in 0.2 steps from 1, so it reaches exactly 10.0; at 10
                        // further spreading keeps it there.
                        if (zoomRatio < 10.0f) {
                            zoomRatio += 0.2f;
                            zoomRatio = (float) Math.round(zoomRatio * 10) / 10;
                        } else
                            zoomRatio = 10.0f;
                    } else {
                        zoomDis = dis;
                        // At zoom 1 a pinch-in also centers the picture.
                        if (zoomRatio > 1.0f) {
                            zoomRatio -= 0.2f;
                            zoomRatio = (float) Math.round(zoomRatio * 10) / 10;
                        } else {
                            zoomRatio = 1;
                            translationX = 0;
                            translationY = 0;
                        }
                    }
                    // The limits shrink with the zoom: at zoom 1 both are 0, so the picture cannot
                    // move.
                    mTmpX = zoomRatio - 1;
                    mTmpY = (zoomRatio - 1) * mRatio;

                    if (translationX > mTmpX) {
                        translationX = mTmpX;
                    }
                    if (translationX < -mTmpX) {
                        translationX = -mTmpX;
                    }
                    if (translationY > mTmpY) {
                        translationY = mTmpY;
                    }
                    if (translationY < -mTmpY) {
                        translationY = -mTmpY;
                    }

                    GLRenderer.zoom(zoomRatio, translationX, translationY - mPTZtempY);
                    zoomRatioTextView.setText(String.valueOf(zoomRatio) + "x");
                }
            }
            break;
        // The drag reference for PTZ steps starts at the first finger.
        case MotionEvent.ACTION_DOWN:
            myPosX = (int) event.getX();
            myPosY = (int) event.getY();
            break;

        // Lifting the last finger ends pinch mode and saves the pan as the base for the next
        // onScroll.
        case MotionEvent.ACTION_UP:

            zoom_picture = false;
            mTempY = translationY;
            mTempX = translationX;
            zoomRatioTextView.setVisibility(View.GONE);
            break;

        // The second finger starts pinch mode; onScroll stops panning and PTZ while it lasts.
        case MotionEvent.ACTION_POINTER_2_DOWN:
            zoomDis = getDistance(event);
            zoom_picture = true;
            zoomRatioTextView.setVisibility(View.VISIBLE);
            break;
        case MotionEvent.ACTION_POINTER_UP:
            zoom_picture = false;
            break;
        case MotionEvent.ACTION_POINTER_2_UP:
            zoom_picture = false;
            break;
        default:
            LOG.w("Unknown action " + action);
            break;
        }

        // The detector sees every event, including pinch moves, and its result is returned to the
        // view.
        return detector.onTouchEvent(event);

    }

    /**
     * Distance between the first two pointers, with the components truncated to ints first.
     * Example: dx 30.7 and dy 40.2 become 30 and 40, giving 50. With one pointer, getX(1) throws
     * IllegalArgumentException and 0 is returned.
     */
    private int getDistance(MotionEvent event) {
        int dis = 0;
        try {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            int ix = (int) x;
            int iy = (int) y;

            dis = (int) Math.sqrt(ix * ix + iy * iy);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return dis;
    }

    /**
     * Changes only the height of the video's container; the width comes from the layout.
     */
    private void setLiveHeight(int hight) {
        RelativeLayout.LayoutParams LiveSufaceview = (RelativeLayout.LayoutParams) relativeLivevideoSufaceview
                .getLayoutParams();
        LiveSufaceview.height = hight;

        relativeLivevideoSufaceview.setLayoutParams(LiveSufaceview);
    }

    /**
     * Handles native player callbacks by action number, with msg as the string payload. UI changes
     * go through playbackRunnable or runOnUiThread. Action 7 reads the playback time, 6 handles
     * bitrate requests, 5 reports buffering percent, 1 to 3 set isData, 8 logs connection
     * progress, 9 reports snapshot state, 11 signals a new frame, 12 and 13 give the range bounds,
     * 14 the earliest cloud time, and 15 closes the loading dialog.
     */
    public void handleJNIMessage(CallbackMessage data) {

        int action = data.getAction();
        String msg = (String) data.getData();

        if (action == 7) {
            // playback time
            playback_pts = NativeAgent.NativePlaybacktime();
            // Only positive positions move the progress; 0 or less is ignored.
            if (playback_pts > 0) {
                onRefreshPlaybackTime(playback_pts);
            }
        } else if (action == 6) {
            // bitrate

            if (msg.equalsIgnoreCase("77884400")) {
                LOG.v("On Set Bitrate Level 0");
                // A requested level is sent only when the current one is known (not -1) and
                // different.
                if (bitrate_level != -1 && bitrate_level != 0) {
                    adjustLiveBitrate(0);
                }
            } else if (msg.equalsIgnoreCase("77884411")) {
                LOG.v("On Set Bitrate Level 1");
                if (bitrate_level != -1 && bitrate_level != 1) {
                    adjustLiveBitrate(1);
                }
            } else if (msg.equalsIgnoreCase("77884422")) {
                LOG.v("On Set Bitrate Level 2");
                if (bitrate_level != -1 && bitrate_level != 2) {
                    adjustLiveBitrate(2);
                }
            } else if (msg.equalsIgnoreCase("77884433")) {
                LOG.v("On Set Bitrate Level 3");
                if (bitrate_level != -1 && bitrate_level != 3) {
                    adjustLiveBitrate(3);
                }
            }

            // The player is told the current levels, or device info is requested first if either
            // level is still unknown.
            if (bitrate_level == -1 || resolution_level == -1) {
                LOG.d("calling getDeviceInfo");
                getDeviceInfo();
            } else {
                LOG.i("222222 playerEvtSock bitrate_level = " + bitrate_level);
                LOG.i("222222 playerEvtSock resolution_level = " + resolution_level);
                NativeAgent.NativeSetCurBitrateResolution(bitrate_level, resolution_level);
            }
        } else if (action == 5) {
            // buffer percentage

            if (mApp.isLivePlaying() == false) {
                // Check state now
                int percent = Integer.parseInt(msg);
                // 0 to 99 shows the loading view with the percent. Any other value hides it, marks
                // playback ready for motion mode and re-enables the seek bar.
                if (percent >= 0 && percent < 100) {
                    playbackbar = String.valueOf(percent) + "%";
                    playbackRunnable.sendEmptyMessage(PB_MSG_SHOW_BUFFERING);
                } else {
                    playbackRunnable.sendEmptyMessage(PB_MSG_HIDE_BUFFERING);
                    is_mode_playback = true;

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            isSeeking = false;
                            seekBar.setEnabled(true);
                        }

                    });

                }
            }
        } else if (action == 2) {
            isData = true;
            isHide = false;
        } else if (action == 1 || action == 3) {
            isData = true;
            isHide = false;
            handler.removeMessages(ZWAVE_MSG);
            handler.removeMessages(UPNP_RECONNECT_FAIL);
            NativeAgent.NativeStopJSRSdaemon();

        } else if (action == 8) {
            // These statuses are only logged; no state changes.
            if (msg.equalsIgnoreCase("0000")) {
                LOG.i("JV start.");
            } else if (msg.equalsIgnoreCase("0001")) {
                LOG.i("JV connected to server.");
            } else if (msg.equalsIgnoreCase("0002")) {
                LOG.i("JV session is OK, creating p2p channel");
            } else if (msg.equalsIgnoreCase("0003")) {
                LOG.i("P2P channel is OK, playing");
            } else if (msg.equalsIgnoreCase("0004")) {
                LOG.i("P2P is in progress");
            } else if (msg.equalsIgnoreCase("0005")) {
                LOG.i("P2P remote cancelled, revert preview");
            } else if (msg.equalsIgnoreCase("EEEE")) {
                LOG.i("JV error, can't create p2p channel!");
            } else {
                LOG.i("Unknown msg " + msg);
            }

        } else if (action == 9) {
            // snapshot state
            if (mApp.isLivePlaying()) {
                // The first state, once data has arrived, turns snapshots off and shows buffering
                // after 5 s unless the second state arrives first. The second state turns
                // snapshots on and cancels that pending show.
                if (msg.equalsIgnoreCase("44663300") && isData) {
                    is_Snapshot = false;
                    playbackRunnable.sendEmptyMessageDelayed(PB_MSG_SHOW_BUFFERING, 5000);
                } else if (msg.equalsIgnoreCase("44663311")) {
                    is_Snapshot = true;
                    // only playing on liveplaying!!!
                    playbackRunnable.removeMessages(PB_MSG_SHOW_BUFFERING);
                    playbackRunnable.sendEmptyMessage(PB_MSG_HIDE_BUFFERING);
                }
            }
        } else if (action == 11) {
            // render a new frame
            if (mGLSurfaceView != null)
                mGLSurfaceView.requestRender();
            // With a preview session started and no data action yet, the first rendered frame
            // hides the buffering view, once.
            if (!isData && isHide) {
                playbackRunnable.removeMessages(PB_MSG_SHOW_BUFFERING);
                playbackRunnable.sendEmptyMessage(PB_MSG_HIDE_BUFFERING);
                isHide = false;
            }
        } else if (action == 12) {
            // The bounds are kept in either mode, but handlePlaybackProgress runs only in cloud
            // playback; device playback gets its bounds from the streamings reply.
            m_start_time = msg;
            if (mApp.isPcsPlaying()) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        handlePlaybackProgress();
                    }
                });
            }
        } else if (action == 13) {
            m_stop_time = msg;
            if (mApp.isPcsPlaying()) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        handlePlaybackProgress();
                    }
                });
            }
        } else if (action == 14) {
            // earliest baidu pan record time
            pcs_start_time = msg;
            // This runs on the player's thread, so it formats with its own formatter, not the field.
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            SimpleDateFormat tempdf;
            tempdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            // A parse failure keeps the raw string in pcs_start_time and does not cache it.
            try {
                pcs_start_time = df.format(tempdf.parse(pcs_start_time).getTime());
                mMemoryCache.set(mCamJid + "pcs_start_time", pcs_start_time);
            } catch (ParseException e) {
            }
            // In cloud playback the range button becomes visible; with the recent range chosen it
            // offers the whole history.
            if (mApp.isPcsPlaying()) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        show_more_playback.setVisibility(View.VISIBLE);
                        if (isclick_show_more)
                            show_more_playback.setText(R.string.show_allrecord);
                    }
                });

            }
        } else if (action == 15) {

            // Closing the dialog also quits its Looper thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }

                }
            });
        }
    }

    /**
     * Cloud playback formats as df when it is set, and other playback as sdf with the device
     * time zone. This runs on the player's thread while the main thread uses df and sdf, so it
     * formats with a formatter of its own in the same time zone.
     */
    private void onRefreshPlaybackTime(long time_pts) {
        String re_StrTime;
        // A new formatter per call, so this thread never shares df or sdf with the main thread.
        SimpleDateFormat tf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        if (mApp.isPcsPlaying() && df != null) {
            tf.setTimeZone(df.getTimeZone());
        } else
            tf.setTimeZone(sdf.getTimeZone());
        re_StrTime = tf.format(time_pts);

        // The bar moves only when the shown second changes and no seek is pending, so repeated
        // reports within the same second send nothing.
        if (!last_time.equals(re_StrTime) && isSeeking == false) {
            playbackprogress(re_StrTime);
            last_time = re_StrTime;
        }

    }

    private void playbackprogress(String time) {
        select_time = time;

        // The view update is queued 200 ms later on playbackRunnable; each change of the shown
        // second queues one message.
        playbackRunnable.sendEmptyMessageDelayed(PB_MSG_UPDATE_PTS, 200);
    }

    /**
     * Bound to the Looper of the thread that creates the fragment, so its cases can touch views.
     */
    private Handler playbackRunnable = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PB_MSG_UPDATE_PTS:
                    // Position in the seek bar's unit. Example: 90 seconds after m_start_tick
                    // gives 90 at precision 0 and 1 at precision 1.
                    if (hour_precision == 0) {
                        progress_stride = (int) ((playback_pts - m_start_tick) / 1000);
                    } else if (hour_precision == 1) {
                        progress_stride = (int) ((playback_pts - m_start_tick) / 60000);
                    } else if (hour_precision == 2) {
                        progress_stride = (int) ((playback_pts - m_start_tick) / 3600000);
                    }
                    seekBar.setProgress(progress_stride);
                    playback_progress.setText(select_time);

                    break;
                case PB_MSG_SHOW_BUFFERING:
                    playbackprogressBar.setVisibility(View.VISIBLE);
                    // The percentage text shows only in playback; live view shows the spinner
                    // without text.
                    if (!mApp.isLivePlaying()) {
                        bufferpercentage.setText(playbackbar);
                        playbackbufferloading.setText(R.string.playback_bufferloading);
                    } else {
                        bufferpercentage.setText("");
                        playbackbufferloading.setText("");
                    }
                    break;
                case PB_MSG_HIDE_BUFFERING:
                    playbackprogressBar.setVisibility(View.GONE);
                    break;

            }
        }
    };

    /**
     * doliveplay and handlePlaybackProgress post this event after 200 ms, giving the relay session
     * time to start.
     */
    public void onEventMainThread(StartRenderPlayerEvent event) {
        doStartRenderPlayer();
    }

    /**
     * Back goes to fragment 0 and is reported as handled.
     */
    public boolean onBack() {
        MainActivity main = (MainActivity) getActivity();
        main.startFragment(0);
        return true;
    }

    /**
     * Static, so the request survives the fragment being recreated; the next onFistStartPlay reads
     * it and clears it.
     */
    public void setBaiduPan(boolean b) {
        isBaidupan = b;
    }

    /**
     * Hides the graduated bar; a touch on the main seek bar schedules it 5 seconds ahead.
     */
    Runnable seekbarRunnable = new Runnable() {

        public void run() {
            detailsgraLayout.setVisibility(View.GONE);
        }
    };

    /**
     * UPNP_RECONNECT_FAIL means no data action came within 3 seconds of a UPnP start. UPnP is
     * turned off, rendering stops and both BCP flags are reset, and device info, capabilities and
     * the wireless list are requested so updateViewDeviceInfo can start the relay stream or
     * preview.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case UPNP_RECONNECT_FAIL:
                    LOG.e("upnp reconnect fail");
                    previewBCP_flags = true;
                    liveBCP_flags = true;
                    stopRender();
                    // With UPnP off, every later start check in this screen takes the relay path
                    // until something turns UPnP back on.
                    mApp.setUPnPAvailable(false);

                    // get the parameters and setup
                    getDeviceInfo();

                    getDeviceCap();
                    getWirelessProfiles();

                    break;
                default:
                    LOG.w("Unknown message " + msg.what);
                    break;
            }
        }
    };
}
