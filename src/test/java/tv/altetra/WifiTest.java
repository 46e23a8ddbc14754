/*
 * Exercises the wifi tab under Robolectric with the main looper's clock advanced by hand.
 * openWifiTab sets the demo camera online or offline, starts MainActivity, waits for sign-in, then
 * taps the camera's tile and the wifi button. Online, the tab is SyncWifiFragment, where tests
 * pick networks from the camera's list and check the camera's info map. Offline, it is
 * SetupWirelessExplainFragment, from which tests set the phone's Wi-Fi and scan results, open
 * ToneGenFragment and send a key. Nearly every wait condition begins with later, so delayed work
 * runs between checks.
 */
package tv.altetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.MainApplication;
import tv.altetra.rinch.R;
import tv.altetra.stubs.CameraCloud;

/** The wifi tab: the camera's network, the set-up guide and the set-up by sound. */
public class WifiTest extends AppTestCase {
    /**
     * Set by openWifiTab; the helpers below read it and need openWifiTab to have run.
     */
    private MainActivity main;
    private CameraCloud.Camera camera;

    /** Lets the main looper's clock run on (the app's chats go out 100 ms after they are made). */
    private static boolean later(long millis) {
        // idleFor moves the paused main looper's clock forward and runs each task that falls due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Returning true lets a call lead an && chain inside a wait condition, advancing the clock
        // on every check.
        return true;
    }

    private String page() {
        Fragment page = main.getFragmentManager().findFragmentById(R.id.contermap);
        // Yields null when contermap holds no fragment; otherwise the simple class name, which the
        // tests compare to the expected page.
        return page == null ? null : page.getClass().getSimpleName();
    }

    private void open(int button, String page) throws Exception {
        // The button's page may still be building, so the button is awaited before the click.
        waitFor("button", () -> later(100) && main.findViewById(button) != null);
        main.findViewById(button).performClick();
        // Here page is the expected class name and page() the one now shown in contermap.
        waitFor(page, () -> later(100) && page.equals(page()));
    }

    /** Starts the program with the demo camera on or off its network, picks it and taps the wifi tab. */
    private void openWifiTab(boolean online) throws Exception {
        camera = CameraCloud.camera(CameraCloud.DEMO_ID);
        // The flag is set before the activity starts, so the camera is already online or offline
        // when the app signs in.
        camera.online = online;
        main = Host.startMainActivity().get();
        MainApplication app = (MainApplication) main.getApplication();
        // Online, the camera answers, so camera status reaches "rupdate"; offline, only the
        // account's login status can reach "login".
        waitFor("signed in", () -> later(100) && app.getMemoryMap().get(CameraCloud.DEMO_ID) != null
                && (online ? "rupdate".equals(app.getMemoryMap().get(CameraCloud.DEMO_ID).getCamera_statu())
                        : "login".equals(app.getMemoryMap().get(CameraCloud.DEMO_ID).getLogin_statu())));
        waitFor("the camera's tile", () -> later(100) && main.findViewById(R.id.manager_custom_room_name) != null);
        main.findViewById(R.id.manager_custom_room_name).performClick();
        open(R.id.wifi, online ? "SyncWifiFragment" : "SetupWirelessExplainFragment");
    }

    private ListView networks() throws Exception {
        ListView list = (ListView) main.findViewById(R.id.SyncWifi_listview);
        // Exactly three rows are expected; the row order checks below rely on them.
        waitFor("the camera's networks", () -> later(100) && list.getChildCount() == 3);
        return list;
    }

    /** Taps a network of the camera's list and enters the key in the dialog. */
    private void connect(String ssid, String key) throws Exception {
        ListView list = networks();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ssid.equals(((TextView) list.getChildAt(i).findViewById(R.id.textViewName)).getText().toString())) {
                // Clicks each row whose name equals ssid, passing the row index as both position
                // and id.
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // The click opens the key dialog; the key is typed before OK is pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_alertdialog_password)).setText(key);
        dialog.findViewById(R.id.alertdialog_ok).performClick();
    }

    private int signalIcon(int row) throws Exception {
        ImageView icon = (ImageView) networks().getChildAt(row).findViewById(R.id.syncwifi_img);
        // getCreatedFromResId gives the drawable resource the icon was loaded from, so the tests
        // can compare it with R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** The phone's Wi-Fi: on or off, and the networks its scan found. */
    private void phoneWifi(boolean on, String... ssids) {
        // Each scan entry carries only its SSID.
        List<ScanResult> scan = new ArrayList<ScanResult>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            scan.add(result);
        }
        WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Both the enabled flag and the scan list are set before the tone page opens.
        wifi.setWifiEnabled(on);
        shadowOf(wifi).setScanResults(scan);
    }

    private void openToneGen(String... ssids) throws Exception {
        openWifiTab(false);
        phoneWifi(true, ssids);
        open(R.id.skip_one, "ToneGenFragment");
    }

    private void send(String key) {
        ((EditText) main.findViewById(R.id.editTone)).setText(key);
        main.findViewById(R.id.btnSend).performClick();
    }

    @Test
    public void changeTheCamerasNetwork() throws Exception {
        openWifiTab(true);
        // Row texts in order; after Office is joined, the "Connected" marker is expected right
        // after Office.
        assertEquals("Office | Cafe | HomeNet | Connected |", Host.screen(networks()));
        // One signal icon per row: signal3, signal1 and signal4 for the three networks.
        assertEquals(R.drawable.signal3, signalIcon(0));
        assertEquals(R.drawable.signal1, signalIcon(1));
        assertEquals(R.drawable.signal4, signalIcon(2));
        connect("Office", "office123");
        waitFor("joined", () -> later(100)
                && ShadowToast.showedToast(main.getString(R.string.syncwifi_alertdialog_message)));
        assertEquals("Office", camera.info.get("ssid"));
        assertEquals("Office | Connected | Cafe | HomeNet |", Host.screen(networks()));
    }

    @Test
    public void anEmptyKeyWarnsButIsSentAndAWrongKeyFailsAfterTheTimeout() throws Exception {
        openWifiTab(true);
        connect("Cafe", "");
        // An empty key shows the syncwifi_password toast, yet the join still goes ahead and its
        // success toast follows.
        assertEquals(main.getString(R.string.syncwifi_password), ShadowToast.getTextOfLatestToast());
        waitFor("joined the open network", () -> later(100)
                && ShadowToast.showedToast(main.getString(R.string.syncwifi_alertdialog_message)));
        connect("Office", "wrong");
        // Moves the clock a full minute so the join with the wrong key can run out and show the
        // failure toast.
        later(60 * 1000);
        waitFor("failure", () -> later(100)
                && ShadowToast.showedToast(main.getString(R.string.syncwifi_alertdialog_message1)));
        // The failed join leaves the camera on Cafe.
        assertEquals("Cafe", camera.info.get("ssid"));
    }

    @Test
    public void theSetUpGuideLeadsToTheSoundSetUp() throws Exception {
        openWifiTab(false);
        phoneWifi(true, "HomeNet");
        ViewPager pages = (ViewPager) main.findViewById(R.id.guidePagers);
        ViewGroup dots = (ViewGroup) main.findViewById(R.id.viewPoints);
        // The guide has three pages and one dot per page.
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        pages.setCurrentItem(2);
        // Selecting page 2 should give the third dot the focus drawable.
        assertEquals(R.drawable.setup_wireless_page_focus,
                shadowOf(((ImageView) dots.getChildAt(2)).getDrawable()).getCreatedFromResId());
        open(R.id.start_btn, "ToneGenFragment");
        // Back from the tone page returns to the guide, whose skip_two button also leads to the
        // tone page.
        main.onBackPressed();
        waitFor("the guide again", () -> later(100) && "SetupWirelessExplainFragment".equals(page()));
        open(R.id.skip_two, "ToneGenFragment");
    }

    @Test
    public void soundSetUpBringsTheCameraOnline() throws Exception {
        openToneGen("HomeNet", "Office");
        Spinner networks = (Spinner) main.findViewById(R.id.Spinner);
        // The spinner lists the two scanned networks; index 1 is Office.
        assertEquals(2, networks.getCount());
        networks.setSelection(1);
        waitFor("Office chosen", () -> later(100)
                && ((TextView) main.findViewById(R.id.spinnerText)).getText().toString().endsWith("Office"));
        send("office123");
        waitFor("live video", () -> later(100) && "LiveVideoFragment".equals(page()));
        assertTrue(camera.online);
        assertEquals("Office", camera.info.get("ssid"));
        // The time zone arrives after the live video page, so it is awaited on its own.
        waitFor("time zone", () -> later(100) && camera.info.get("dev_timezone") != null);
        assertTrue(camera.info.get("dev_timezone").startsWith("GMT"));
    }

    @Test
    public void withNoCameraAnsweringTheWaitEndsOnTheCameraList() throws Exception {
        openToneGen("HomeNet");
        waitFor("HomeNet chosen", () -> later(100)
                && ((TextView) main.findViewById(R.id.spinnerText)).getText().toString().endsWith("HomeNet"));
        send("wrong");
        String waiting = main.getString(R.string.tonegen_progressdialog_message2);
        // Waits until the dialog shows the tonegen_progressdialog_message2 text, as the tones are
        // played.
        waitFor("the tones played", () -> later(200)
                && Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(waiting));
        // Fifty seconds pass with no camera answering, after which the dialog should show
        // dtmf_progressdialog_message.
        later(50 * 1000);
        String message = main.getString(R.string.dtmf_progressdialog_message);
        assertTrue(Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(message));
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_ok).performClick();
        waitFor("camera list", () -> later(100) && "ManagerDoorFragment".equals(page()));
        // Its OK button returns to the camera list, and the camera stays offline.
        assertFalse(camera.online);
    }

    @Test
    public void soundSetUpNeedsThePhonesWifiAndANetwork() throws Exception {
        openWifiTab(false);
        // With Wi-Fi off, opening the tone page should ask the user to open Settings and keep Send
        // disabled.
        phoneWifi(false);
        open(R.id.skip_one, "ToneGenFragment");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(Host.screen(ask.getWindow().getDecorView()).contains(main.getString(R.string.alertdialog_wifi_message)));
        ask.findViewById(R.id.custom_dialog_ok).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(main.findViewById(R.id.btnSend).isEnabled());

        main.onBackPressed();
        // With Wi-Fi on but no scan results, the page should show can_not_find_wifi and still keep
        // Send disabled.
        phoneWifi(true);
        open(R.id.skip_one, "ToneGenFragment");
        assertEquals(main.getString(R.string.can_not_find_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.btnSend).isEnabled());
    }
}
