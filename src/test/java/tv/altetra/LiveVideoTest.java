/*
 * Drives the live view of the demo camera as a user would. Each test edits the camera record
 * CameraCloud serves (capabilities, info, firmware, networks) before or during the run, opens the
 * view from the home page through openLive or openPlayingLive, and checks both what the camera
 * record shows afterwards and what the app displays. snapshotAndBack makes the view resume, which
 * is how tests get the app to read the camera's state again after changing it. ShadowNativeAgent's
 * static fields tell which streaming and talk sessions the app has running.
 */
package tv.altetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tv.altetra.abviewer.CurlCookieStore;
import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.MainApplication;
import tv.altetra.abviewer.fragment.LiveVideoFragment;
import tv.altetra.abviewer.fragment.ManagerDoorFragment;
import tv.altetra.abviewer.fragment.PhotographFragment;
import tv.altetra.rinch.R;
import tv.altetra.stubs.CameraCloud;
import tv.altetra.stubs.ShadowNativeAgent;

/** The live view of a camera and its controls, from the camera's tile on the home page. */
public class LiveVideoTest extends AppTestCase {
    /**
     * Static so the static helpers can reach them; every openLive replaces both with the newly
     * started activity.
     */
    static ActivityController<MainActivity> controller;
    static MainActivity main;
    private CameraCloud.Camera camera;

    @Before
    public void demoCamera() {
        // The record is fetched before the app starts, so changes a test makes to it are already
        // in place when the app first queries the camera.
        camera = freshLiveView();
    }

    /** The live view's static state starts over (no cloud playback due, no Baidu cookies): the demo camera. */
    static CameraCloud.Camera freshLiveView() {
        ReflectionHelpers.setStaticField(LiveVideoFragment.class, "isBaidupan", false);
        ReflectionHelpers.setStaticField(CurlCookieStore.class, "instance", null);
        // These two static fields outlive a test, so they are cleared here before every test.
        return CameraCloud.camera(CameraCloud.DEMO_ID);
    }

    static Fragment page() {
        // R.id.contermap is the container that holds the current page, so its fragment identifies
        // the page on screen.
        return main.getFragmentManager().findFragmentById(R.id.contermap);
    }

    /** The user taps the play button on the online demo camera's tile: its live view opens. */
    static void openLive() throws Exception {
        controller = Host.startMainActivity();
        main = controller.get();
        MainApplication app = (MainApplication) main.getApplication();
        // The play button is tapped only once the app's record for the demo camera reports status
        // "rupdate", which these tests treat as the camera being online.
        waitFor("camera online", () -> app.getMemoryMap().get(CameraCloud.DEMO_ID) != null
                && "rupdate".equals(app.getMemoryMap().get(CameraCloud.DEMO_ID).getCamera_statu()));
        main.findViewById(R.id.manager_custom_play).performClick();
        waitFor("live view", () -> page() instanceof LiveVideoFragment);
    }

    /**
     * Live video plays: frames arrive, the buffering bar has gone and the camera streams live video
     * (the preview session may bring the first frames before the relay query has started it); and
     * the view has settled (its start-up answers taken in, its start-up chats sent).
     */
    static void openPlayingLive() throws Exception {
        openLive();
        waitFor("frames", () -> main.findViewById(R.id.progressBar_playbackbuffer).getVisibility() == View.GONE
                && ShadowNativeAgent.frameCount > 0
                && CameraCloud.camera(CameraCloud.DEMO_ID).streams.contains("jv://127.0.0.1"));
        // settle lets the start-up queries and answers finish, so they cannot get mixed into the
        // checks that follow.
        settle();
    }

    /** A snapshot, and back from its photo: the live view resumes and asks the camera for its state. */
    private void snapshotAndBack() throws Exception {
        main.findViewById(R.id.details_linear_snapshot).performClick();
        waitFor("photo", () -> page() instanceof PhotographFragment);
        main.onBackPressed();
        // Waiting for isResumed as well as the page class makes sure the resume, and the query for
        // state it sends, has taken place.
        waitFor("live view", () -> page() instanceof LiveVideoFragment && page().isResumed());
    }

    /** The resource an ImageView shows (0: none). */
    static int icon(int id) {
        ImageView image = (ImageView) main.findViewById(id);
        // The shadow reports the resource id the drawable was created from, which is what the
        // tests compare against R.drawable constants.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One pointer at (x, y), with the down time and event time both set to now and no meta
        // keys.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void liveViewStartsTheRelayAndP2PSessionsAndShowsFrames() throws Exception {
        openPlayingLive();
        assertTrue(camera.streams.contains("jv://127.0.0.1"));
        assertEquals("cn1.relay.example:7998", ShadowNativeAgent.relay);
        assertEquals(CameraCloud.DEMO_ID, ShadowNativeAgent.jc);
        assertEquals(0, ShadowNativeAgent.mode);
    }

    @Test
    public void aBusyCameraGetsTheSnapshotPreview() throws Exception {
        camera.info.put("live", "1");
        openLive();
        waitFor("preview frames", () -> CameraCloud.DEMO_ID.equals(ShadowNativeAgent.preview)
                && ShadowNativeAgent.frameCount > 0);
        assertEquals(main.getString(R.string.livevideo_preview), toast());
        assertTrue(camera.streams.contains("mob://127.0.0.1"));
        assertFalse(camera.streams.contains("jv://127.0.0.1"));
        assertEquals(View.GONE, main.findViewById(R.id.progressBar_playbackbuffer).getVisibility());
    }

    @Test
    public void qualityChoiceGoesToTheCameraAndThePopupFollowsIt() throws Exception {
        openPlayingLive();
        main.findViewById(R.id.details_linear_quality).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Yellow text marks the current choice; before any change, the liuchang entry is the one
        // shown as chosen.
        assertEquals(Color.YELLOW, ((TextView) popup.findViewById(R.id.liuchang_text)).getCurrentTextColor());
        popup.findViewById(R.id.gaoqing).performClick();
        // Tapping gaoqing makes the camera record resolution "3" and bitsrate "0".
        waitFor("resolution", () -> "3".equals(camera.info.get("resolution")));
        assertEquals("0", camera.info.get("bitsrate"));
        snapshotAndBack();
        waitFor("device info", () -> {
            // The popup is opened again on each poll, because it shows the quality the app knows
            // at the moment it opens, which changes only when new device info arrives.
            main.findViewById(R.id.details_linear_quality).performClick();
            View shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            return ((TextView) shown.findViewById(R.id.gaoqing_text)).getCurrentTextColor() == Color.YELLOW;
        });
    }

    @Test
    public void audioAndLightFollowTheCamera() throws Exception {
        openPlayingLive();
        // Both icons start in their disabled form, since the demo camera starts with audio and
        // light off.
        assertEquals(R.drawable.im_audio_disable, icon(R.id.detail_imagview_audio));
        assertEquals(R.drawable.im_title_light_disable, icon(R.id.action_light_btn));
        main.findViewById(R.id.details_linear_audio).performClick();
        main.findViewById(R.id.action_light_btn).performClick();
        waitFor("camera state", () -> "1".equals(camera.info.get("muxaudio")) && "1".equals(camera.info.get("light_state")));
        assertEquals(R.drawable.im_audio, icon(R.id.detail_imagview_audio));
        assertEquals(R.drawable.im_title_light, icon(R.id.action_light_btn));
        // The light is switched off on the camera's side only; the icon changes only after the
        // resume queries the camera again.
        camera.info.put("light_state", "0");
        snapshotAndBack();
        waitFor("device info", () -> icon(R.id.action_light_btn) == R.drawable.im_title_light_disable);
        assertEquals(R.drawable.im_audio, icon(R.id.detail_imagview_audio));
        // Turning audio on earlier left the native agent's sound on, and the resume did not switch
        // it off.
        assertTrue(ShadowNativeAgent.soundOn);
        main.findViewById(R.id.details_linear_audio).performClick();
        waitFor("audio off", () -> "0".equals(camera.info.get("muxaudio")));
    }

    @Test
    public void arrowsSwipeAndCruiseTurnTheCamera() throws Exception {
        // this camera lists VIDEO before its other features
        Map<String, String> rest = new LinkedHashMap<String, String>(camera.caps);
        camera.caps.clear();
        camera.caps.put("VIDEO", rest.remove("VIDEO"));
        camera.caps.putAll(rest);
        openPlayingLive();
        assertEquals(View.VISIBLE, main.findViewById(R.id.detail_ptz).getVisibility());
        main.findViewById(R.id.ptz_up).performClick();
        main.findViewById(R.id.ptz_right).performClick();
        main.findViewById(R.id.ptz_right).performClick();
        main.findViewById(R.id.ptz_down).performClick();
        main.findViewById(R.id.ptz_down).performClick();
        main.findViewById(R.id.ptz_left).performClick();
        // Right twice and left once give pan 2 − 1 = 1; up once and down twice give tilt 1 − 2 =
        // −1.
        waitFor("moved", () -> camera.pan == 1 && camera.tilt == -1);
        // dragging the picture to the right turns the camera left
        View video = main.findViewById(R.id.surface_video);
        touch(video, MotionEvent.ACTION_DOWN, 100, 100);
        touch(video, MotionEvent.ACTION_MOVE, 130, 100);
        touch(video, MotionEvent.ACTION_MOVE, 160, 100);
        // A 60-pixel drag to the right in two steps of 30; the camera then pans left, so pan falls
        // below 1.
        touch(video, MotionEvent.ACTION_UP, 160, 100);
        waitFor("swiped", () -> camera.pan < 1);
        main.findViewById(R.id.cruise).performClick();
        waitFor("cruising", () -> camera.cruising);
        assertEquals(main.getString(R.string.ptz_stop_cruise),
                ((TextView) main.findViewById(R.id.cruise_Text)).getText().toString());
        // The tilt is recorded so the check below can show that stopping the cruise leaves it
        // unchanged.
        int tilt = camera.tilt;
        main.findViewById(R.id.cruise).performClick();
        waitFor("cruise over", () -> !camera.cruising);
        assertEquals("stopping the cruise does not turn the camera", tilt, camera.tilt);
    }

    @Test
    public void holdingTheMicrophoneTalksThroughTheCamera() throws Exception {
        openPlayingLive();
        View mic = main.findViewById(R.id.details_linear_mic);
        touch(mic, MotionEvent.ACTION_DOWN, 5, 5);
        // The 600 ms on the main looper's clock let the long-press delay pass while the finger
        // stays down, which is what starts the talk.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor("talking", () -> camera.talking && ShadowNativeAgent.talkBytes > 0);
        // While talking, the agent sends to the camserver address rather than to the relay.
        assertEquals("cn1.camserver.example:7998", ShadowNativeAgent.sender);
        assertEquals(R.drawable.im_mic_disable, icon(R.id.detail_imagview_mic));
        assertEquals(View.VISIBLE, main.findViewById(R.id.two_way_speaker_text).getVisibility());
        touch(mic, MotionEvent.ACTION_UP, 5, 5);
        // No waitFor is used: lifting the finger ends the talk at once, within the touch handling.
        assertNull(ShadowNativeAgent.sender);
        assertEquals(R.drawable.im_mic, icon(R.id.detail_imagview_mic));
    }

    @Test
    public void newFirmwareIsOfferedAndInstalled() throws Exception {
        // With a newer version offered, the live view shows the forced upgrade dialog once
        // playback has settled.
        camera.newFirmware = "1.2.0";
        openPlayingLive();
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.fw_forced_upgrade),
                ((TextView) offer.findViewById(R.id.remind_text)).getText().toString());
        offer.findViewById(R.id.custom_dialog_ok).performClick();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.update_tips),
                ((TextView) tips.findViewById(R.id.remind_text)).getText().toString());
        waitFor("updated", () -> "1.2.0".equals(camera.info.get("fw_version")));
        // After the update, confirming the tips dialog takes the user back to the home page.
        tips.findViewById(R.id.custom_dialog_ok).performClick();
        waitFor("home page", () -> page() instanceof ManagerDoorFragment);
    }

    @Test
    public void leavingTheAppStopsTheStreams() throws Exception {
        openPlayingLive();
        // Pausing the activity stands for the phone leaving the app.
        controller.pause();
        waitFor("streams stopped", () -> camera.streams.isEmpty());
        // Mode −1 and null jc and relay show the native agent has no session left open.
        assertEquals(-1, ShadowNativeAgent.mode);
        assertNull(ShadowNativeAgent.jc);
        assertNull(ShadowNativeAgent.relay);
    }

    @Test
    public void wifiIconFollowsTheSignalOfTheCamerasNetwork() throws Exception {
        openPlayingLive();
        waitFor("wifi icon", () -> main.findViewById(R.id.action_wifi_btn).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.im_wifi_3, icon(R.id.action_wifi_btn));
        // Index 1 of the HomeNet entry holds the signal; at "30" the icon drops to im_wifi_1,
        // shown only after the resume queries again.
        camera.networks.get("HomeNet")[1] = "30";
        snapshotAndBack();
        waitFor("weaker", () -> icon(R.id.action_wifi_btn) == R.drawable.im_wifi_1);
    }

    @Test
    public void aCameraWithoutPanTiltOrTwoWayAudioRefusesThoseControls() throws Exception {
        // Capabilities set to "0" turn off pan-tilt and two-way audio before the app reads them.
        camera.caps.put("PTZ", "0");
        camera.caps.put("TwoVoice", "0");
        openPlayingLive();
        assertEquals(View.GONE, main.findViewById(R.id.detail_ptz).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.action_ptz_btn).getVisibility());
        View video = main.findViewById(R.id.surface_video);
        touch(video, MotionEvent.ACTION_DOWN, 100, 100);
        touch(video, MotionEvent.ACTION_MOVE, 160, 100);
        touch(main.findViewById(R.id.details_linear_mic), MotionEvent.ACTION_DOWN, 5, 5);
        // The press on the microphone is refused at once with a toast.
        assertEquals(main.getString(R.string.livevideo_no_two_way_speaker), toast());
        // Even after the long-press delay has passed, no talk begins and the swipe has not moved
        // the camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(camera.talking);
        assertEquals(0, camera.pan);
    }

    @Test
    public void talkNeedsALongPressAndEndsWhenThePhoneTurns() throws Exception {
        openPlayingLive();
        View mic = main.findViewById(R.id.details_linear_mic);
        touch(mic, MotionEvent.ACTION_DOWN, 5, 5);
        touch(mic, MotionEvent.ACTION_UP, 5, 5);
        // A tap that ends before the long-press delay only shows a hint toast.
        assertEquals(main.getString(R.string.livevideo_two_way_speaker_text1), toast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The delay passes without a talk being started, since the finger was already lifted.
        assertNull(ShadowNativeAgent.sender);
        touch(mic, MotionEvent.ACTION_DOWN, 5, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("cn1.camserver.example:7998", ShadowNativeAgent.sender);
        // The "+land" qualifier turns the phone to landscape, and configurationChange hands the
        // change to the activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The turn alone ends the talk: the sender is cleared and the mic icon and speaker text go
        // back to their idle state.
        assertNull(ShadowNativeAgent.sender);
        assertEquals(R.drawable.im_mic, icon(R.id.detail_imagview_mic));
        assertEquals(View.GONE, main.findViewById(R.id.two_way_speaker_text).getVisibility());
    }
}
