/*
 * Walks the bottom tabs and the exit dialog on top of the full started program. startOnline waits
 * until the app knows the demo camera is online and taps its tile, making it the current camera;
 * page taps a tab and reports the simple class name of the fragment in R.id.contermap. Which pages
 * the tabs lead to depends on the camera's state in CameraCloud, set before the start. The last
 * test builds the contact page alone, without MainActivity.
 */
package tv.altetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.widget.TextView;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.altetra.abviewer.ContactMeActivity;
import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.MainApplication;
import tv.altetra.rinch.R;
import tv.altetra.stubs.CameraCloud;
import tv.altetra.xmpp.NativeAgentService;

/** The five bottom tabs, by the camera's status, and leaving the app from the home page. */
public class NavigationTest extends AppTestCase {

    private MainActivity startOnline() throws Exception {
        MainActivity main = Host.startMainActivity().get();
        MainApplication app = (MainApplication) main.getApplication();
        // "rupdate" is the status these tests treat as the camera being online.
        waitFor("demo camera online", () -> app.getMemoryMap().get(CameraCloud.DEMO_ID) != null
                && "rupdate".equals(app.getMemoryMap().get(CameraCloud.DEMO_ID).getCamera_statu()));
        return choose(main);
    }

    /** Taps the camera's name on its tile, which makes it the current camera. */
    private MainActivity choose(MainActivity main) throws Exception {
        // The tile appears only after the sign-in, so it is waited for before the tap.
        waitFor("the camera's tile", () -> main.findViewById(R.id.manager_custom_room_name) != null);
        main.findViewById(R.id.manager_custom_room_name).performClick();
        return main;
    }

    private String page(MainActivity main, int tab) throws Exception {
        main.findViewById(tab).performClick();
        // The tab's click runs synchronously; the wait covers a page that is added later.
        waitFor("the page", () -> main.getFragmentManager().findFragmentById(R.id.contermap) != null);
        Fragment page = main.getFragmentManager().findFragmentById(R.id.contermap);
        return page.getClass().getSimpleName();
    }

    @Test
    public void tabsOpenTheirPagesForAnOnlineCamera() throws Exception {
        MainActivity main = startOnline();
        assertEquals("SyncWifiFragment", page(main, R.id.wifi));
        assertEquals("LiveVideoFragment", page(main, R.id.livevideo));
        // WulianFragment shows its sensor page in the same container.
        assertEquals("WulianSensorFragment", page(main, R.id.wulian));
        assertEquals("SettingFragment", page(main, R.id.setting));
        assertEquals("ManagerDoorFragment", page(main, R.id.manager));
    }

    @Test
    public void tabsLeadToTheSetUpGuideWhileTheCameraIsOffline() throws Exception {
        // An offline camera can still sign in, so the test waits for "login" instead of "rupdate".
        CameraCloud.camera(CameraCloud.DEMO_ID).online = false;
        MainActivity main = Host.startMainActivity().get();
        MainApplication app = (MainApplication) main.getApplication();
        waitFor("signed in", () -> "login".equals(app.getMemoryMap().get(CameraCloud.DEMO_ID).getLogin_statu()));
        choose(main);
        assertEquals("SetupWirelessExplainFragment", page(main, R.id.wifi));
        assertEquals("SetupWirelessExplainFragment", page(main, R.id.setting));
    }

    @Test
    public void liveTabRefusesACameraWithoutVideo() throws Exception {
        CameraCloud.camera(CameraCloud.DEMO_ID).caps.put("VIDEO", "0");
        MainActivity main = startOnline();
        // The app keeps each capability in its memory cache under the camera id followed by the
        // capability name.
        waitFor("capabilities", () -> "0".equals(((MainApplication) main.getApplication()).getMemoryCache()
                .get(CameraCloud.DEMO_ID + "VIDEO")));
        // The live tab leaves the home page in place and shows a toast rather than opening the
        // live view.
        assertEquals("ManagerDoorFragment", page(main, R.id.livevideo));
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void backOnTheHomePageAsksToExit() throws Exception {
        MainActivity main = startOnline();
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.login_alertdialog_message),
                ((TextView) dialog.findViewById(R.id.remind_text)).getText().toString());
        dialog.findViewById(R.id.custom_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());

        main.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        SecurityManager before = System.getSecurityManager();
        // This security manager turns System.exit into a SecurityException that carries the
        // status, so the test keeps running; checkPermission allows everything else, including
        // putting the previous manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            dialog.findViewById(R.id.custom_dialog_ok).performClick();
        } catch (SecurityException exit) {
            // The exit status is 0.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // The agent service was stopped before the exit call.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(NativeAgentService.class.getName(), stopped.getComponent().getClassName());
        // The dialog is still showing because the exit was stopped before anything else could
        // close it.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void contactPageShowsTheWeChatCodeAndOpensTheWeiboPage() throws Exception {
        // The contact page is built alone, without going through MainActivity.
        ContactMeActivity contact = Robolectric.buildActivity(ContactMeActivity.class).setup().get();
        contact.findViewById(R.id.contact_image2).performClick();
        // The second image opens a popup holding the code.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        contact.findViewById(R.id.contact_image1).performClick();
        Intent web = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The first image starts an ACTION_VIEW intent whose URI has the http scheme.
        assertEquals("http", web.getData().getScheme());
    }
}
