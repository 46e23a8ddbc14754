/*
 * Tests snapshots and playback on top of LiveVideoTest's static helpers, with a fresh stub camera
 * in the live view for every test. Stubs stand in for the native player (ShadowNativeAgent), the
 * wallpaper, the WeChat SDK's sent requests and a web server that fills in the Baidu sign-in page.
 * The snapshot tests open the photo page and check the saved file and shown bitmap, plus an
 * effect, sharing, wallpaper and delete. The playback tests check SD-card recordings with their
 * marks, seeking and the motion filter, and cloud playback reached through the Baidu sign-in.
 */
package tv.altetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.altetra.LiveVideoTest.main;
import static tv.altetra.LiveVideoTest.openLive;
import static tv.altetra.LiveVideoTest.openPlayingLive;
import static tv.altetra.LiveVideoTest.page;
import static tv.altetra.LiveVideoTest.toast;
import static tv.altetra.LiveVideoTest.touch;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import tv.altetra.abviewer.CurlCookieStore;
import tv.altetra.abviewer.CustomSeekBar;
import tv.altetra.abviewer.SystemUtility;
import tv.altetra.abviewer.fragment.BaiduLoginFragment;
import tv.altetra.abviewer.fragment.LiveVideoFragment;
import tv.altetra.abviewer.fragment.PhotographFragment;
import tv.altetra.rinch.R;
import tv.altetra.stubs.CameraCloud;
import tv.altetra.stubs.ShadowNativeAgent;
import tv.altetra.stubs.ShadowWallpaperManager;
import tv.altetra.stubs.WebServer;

/** Snapshots and their photo page, and recordings from the camera's SD card and from the cloud. */
public class PlaybackTest extends AppTestCase {
    private CameraCloud.Camera camera;
    /**
     * Matches the recording-time text the app shows, so times compare as strings. With fixed-width
     * fields from year down to second, string order is also time order.
     */
    private final SimpleDateFormat time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

    @Before
    public void demoCamera() {
        camera = LiveVideoTest.freshLiveView();
        // These static stub fields survive between tests, so they are cleared before each one.
        WXAPIFactory.sentRequests.clear();
        ShadowWallpaperManager.wallpaper = null;
    }

    /** While live video plays, the user takes a snapshot: its photo page. */
    private File snapshot() throws Exception {
        openPlayingLive();
        main.findViewById(R.id.details_linear_snapshot).performClick();
        waitFor("photo", () -> page() instanceof PhotographFragment);
        // The photo page gets the saved file's path in its "path" argument.
        return new File(page().getArguments().getString("path"));
    }

    private Bitmap shown() {
        return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.photo)).getDrawable()).getBitmap();
    }

    /** The recordings marked on the playback bar. */
    private int marks() {
        // Reads the seek bar's private recording list. It is null until one is loaded, which
        // counts as 0 marks.
        List<?> marked = ReflectionHelpers.getField(main.findViewById(R.id.seekBar), "recordinfo");
        return marked == null ? 0 : marked.size();
    }

    /**
     * Playback shows its loading dialog from a looper thread of its own: waits until that thread has
     * shown it and loops (it must not be half-way when the test ends).
     */
    private void loading() throws Exception {
        waitFor("loading dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // A dialog's private handler runs on the looper of the thread that built it. Idling that
        // looper runs the dialog's pending messages.
        Handler dialogs = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "mHandler");
        shadowOf(dialogs.getLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void snapshotSavesTheFrameUnderTheCamerasFolderAndShowsIt() throws Exception {
        File photo = snapshot();
        assertEquals(new File(SystemUtility.SD_SAVE_PIC_PATH, "IPcam/" + CameraCloud.DEMO_ID), photo.getParentFile());
        assertTrue(photo.exists());
        assertEquals(160, shown().getWidth());
        // The shown photo is the player's current frame, compared at pixel (2,2).
        assertEquals(ShadowNativeAgent.frame.getPixel(2, 2), shown().getPixel(2, 2));
    }

    @Test
    public void anEffectChangesThePixelsAndSaveWritesThem() throws Exception {
        File photo = snapshot();
        int colour = shown().getPixel(2, 2);
        // Checks that the sampled pixel has colour, so the later grey test can tell the effect
        // worked.
        assertFalse(Color.red(colour) == Color.green(colour) && Color.green(colour) == Color.blue(colour));
        main.findViewById(R.id.photo_first).performClick();
        // Picks the fourth effect in the list, which the wait below expects to be black and white.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitFor("black and white", () -> {
            int grey = shown().getPixel(2, 2);
            return Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey);
        });
        main.findViewById(R.id.photo_save).performClick();
        int saved = BitmapFactory.decodeFile(photo.getPath()).getPixel(2, 2);
        // The saved pixel may differ slightly after saving, so red and blue need only be within 4.
        assertTrue(Math.abs(Color.red(saved) - Color.blue(saved)) < 4);
        waitFor("back to the live view", () -> page() instanceof LiveVideoFragment);
    }

    @Test
    public void photoIsSharedToWeChatFriendsOrMoments() throws Exception {
        File photo = snapshot();
        // Shares twice through the share popup: first to friends, then to moments, in the order
        // the scene check below expects.
        for (int target : new int[] {R.id.photo_sharetofriend, R.id.photo_sharetotimeline}) {
            main.findViewById(R.id.photo_share).performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(target).performClick();
        }
        List<?> sent = WXAPIFactory.sentRequests;
        assertEquals(2, sent.size());
        for (int i = 0; i < 2; i++) {
            SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(i);
            assertEquals(i == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, req.scene);
            // Both requests carry the saved photo's path and a thumbnail that decodes as a bitmap.
            assertEquals(photo.getPath(), ((WXImageObject) req.message.mediaObject).imagePath);
            assertNotNull(BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length));
        }
    }

    @Test
    public void photoBecomesTheWallpaperOrIsDeleted() throws Exception {
        File photo = snapshot();
        main.findViewById(R.id.photo_send).performClick();
        assertEquals(main.getString(R.string.photo_setDesktop), toast());
        // The wallpaper is the photo itself, at the same width of 160.
        assertEquals(160, ShadowWallpaperManager.wallpaper.getWidth());
        main.findViewById(R.id.photo_delete).performClick();
        assertFalse(photo.exists());
        waitFor("back to the live view", () -> page() instanceof LiveVideoFragment);
    }

    @Test
    public void sdCardRecordingsPlayAndSeek() throws Exception {
        openPlayingLive();
        main.findViewById(R.id.details_linear_play).performClick();
        loading();
        // Each recording is a long array whose first element is its start time in milliseconds.
        long[] first = camera.recordings.get(0);
        waitFor("recording times", () -> text(R.id.time_start_textview).equals(time.format(first[0])));
        // Mode 1 is the player's mode while recordings play. The progress text must have moved
        // past the first recording's start.
        waitFor("playing", () -> ShadowNativeAgent.mode == 1 && text(R.id.playback_progress).compareTo(time.format(first[0])) > 0);
        assertTrue(camera.streams.contains("recordings"));
        CustomSeekBar bar = (CustomSeekBar) main.findViewById(R.id.seekBar);
        waitFor("record marks", () -> marks() == 3);
        // drag to the middle of the bar: the camera and the player go there
        waitFor("seekable", () -> bar.isEnabled());
        settle();
        // A press and release at the bar's horizontal middle ask for a seek there.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2, 5);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2, 5);
        // The camera must move more than an hour (3600000 ms) past the first start, and the
        // player's position must be within 10 s of it.
        waitFor("sought", () -> camera.playFrom > first[0] + 3600000L);
        assertTrue(Math.abs(ShadowNativeAgent.pts - camera.playFrom) < 10000);
        waitFor("buffered", () -> {
            // The motion-only switch is pressed again on each poll until the camera takes it.
            main.findViewById(R.id.details_linear_motion).performClick();
            return camera.motionOnly;
        });
        assertTrue(ShadowNativeAgent.motionOnly);
    }

    @Test
    public void aCameraWithoutSdCardHasNoRecordings() throws Exception {
        // Storage "0" means the camera reports no SD card: a toast is shown and the player stays
        // in mode 0.
        camera.info.put("storage", "0");
        openPlayingLive();
        main.findViewById(R.id.details_linear_play).performClick();
        assertEquals(main.getString(R.string.livevideo_nosdcard), toast());
        assertEquals(0, ShadowNativeAgent.mode);
    }

    @Test
    public void cloudPlaybackSignsInToBaiduAndListsAllOrRecentRecords() throws Exception {
        // the live view plays first: its player starts 200 ms after the stream is asked for, and
        // that start would replace a cloud playback begun before it
        openPlayingLive();
        main.findViewById(R.id.details_pcs_playback).performClick();
        waitFor("Baidu sign-in", () -> page() instanceof BaiduLoginFragment && page().isResumed());
        WebView page = (WebView) main.findViewById(R.id.mywebview);
        WebServer.baiduSignIn(page, "baidu_user", "baidu_pass");
        loading();
        waitFor("cloud playback", () -> page() instanceof LiveVideoFragment
                && main.findViewById(R.id.show_more_playback).getVisibility() == View.VISIBLE);
        // the sign-in page redirects on after it was closed: another page finishes loading with BDUSS set
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(page() instanceof LiveVideoFragment);
        List<long[]> records = camera.cloud;
        // The newest cloud record is the last one. The list opens on it, and the toggle switches
        // between all records, starting from the first, and recent ones.
        String recent = time.format(records.get(records.size() - 1)[0]);
        assertEquals(recent, text(R.id.time_start_textview));
        assertEquals(main.getString(R.string.show_allrecord), text(R.id.show_more_playback));
        main.findViewById(R.id.show_more_playback).performClick();
        assertEquals(time.format(records.get(0)[0]), text(R.id.time_start_textview));
        assertEquals(main.getString(R.string.show_recentrecord), text(R.id.show_more_playback));
        main.findViewById(R.id.show_more_playback).performClick();
        assertEquals(recent, text(R.id.time_start_textview));
    }

    @Test
    public void theOlderRecordingIndexGivesTheSameMarks() throws Exception {
        // indexVersion 1 makes the camera answer with its older recording index, which must give
        // the same three marks.
        camera.indexVersion = 1;
        openPlayingLive();
        main.findViewById(R.id.details_linear_play).performClick();
        loading();
        waitFor("record marks", () -> marks() == 3);
    }

    @Test
    public void aWrongBaiduPasswordKeepsTheSignInPage() throws Exception {
        openLive();
        main.findViewById(R.id.details_pcs_playback).performClick();
        waitFor("Baidu sign-in", () -> page() instanceof BaiduLoginFragment && page().isResumed());
        WebServer.baiduSignIn((WebView) main.findViewById(R.id.mywebview), "baidu_user", "wrong");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(page() instanceof BaiduLoginFragment);
        // A refused sign-in must leave no non-empty BDUSS cookie in the shared cookie store.
        assertTrue(CurlCookieStore.getInstance().getCookies().stream().noneMatch(c -> c.getName().equals("BDUSS")
                && !c.getValue().isEmpty()));
    }
}
