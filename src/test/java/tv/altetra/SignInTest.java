/*
 * Runs NativeAgentService under Robolectric against CameraCloud and checks sign-in, refusal and
 * network changes. Each test stores accounts in both the database and the application's memory
 * map, then sets the network state and broadcasts the change. It then waits on the login and
 * camera status strings kept in that map. The @Before method creates the service and registers the
 * test on the event bus, and the three onEvent methods collect error, logout and page-update
 * events into events.
 */
package tv.altetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import tv.altetra.abviewer.MainApplication;
import tv.altetra.abviewer.bean.Account;
import tv.altetra.abviewer.bean.UserCache;
import tv.altetra.abviewer.database.DBTool;
import tv.altetra.event.ViewUpdatePageEvent;
import tv.altetra.event.XMPPErrorEvent;
import tv.altetra.event.XMPPLogoutEvent;
import tv.altetra.stubs.CameraCloud;
import tv.altetra.utils.EventBusFactory;
import tv.altetra.xmpp.NativeAgentService;

/** Signing stored cameras in, camera presence and network changes, through NativeAgentService. */
public class SignInTest extends AppTestCase {
    private MainApplication app;
    /**
     * Filled by the onEvent methods in the order the bus delivers events; the tests search it with
     * streams.
     */
    private final List<Object> events = new ArrayList<Object>();

    @Before
    public void startService() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        Robolectric.buildService(NativeAgentService.class).create();
        // Registration follows service creation, so the onEvent methods receive bus events from
        // this point on.
        EventBusFactory.getInstance().register(this);
    }

    public void onEvent(XMPPErrorEvent e) {
        events.add(e);
    }

    public void onEvent(XMPPLogoutEvent e) {
        events.add(e);
    }

    public void onEvent(ViewUpdatePageEvent e) {
        events.add(e);
    }

    /**
     * Writes the account to the database and puts a UserCache in state "logout" under the same id;
     * the tests then read status from that cache.
     */
    private UserCache store(String id, String password) {
        new DBTool(app).insertAccountInfo(new Account(id, password));
        UserCache user = new UserCache();
        user.setLogin_statu("logout");
        app.getMemoryMap().put(id, user);
        return user;
    }

    /**
     * Sets a Wi-Fi NetworkInfo, connected or disconnected, as the shadow ConnectivityManager's
     * active network. It does this before broadcasting CONNECTIVITY_ACTION, so anything reacting
     * to the broadcast reads the new state.
     */
    private void network(boolean connected) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                        connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private String status(String id) {
        // Expects store to have run for this id first.
        return app.getMemoryMap().get(id).getLogin_statu();
    }

    @Test
    public void storedCameraSignsInAndComesOnline() throws Exception {
        store(CameraCloud.DEMO_ID, CameraCloud.DEMO_PASSWORD);
        network(true);
        waitFor("login", () -> "login".equals(status(CameraCloud.DEMO_ID)));
        assertTrue(CameraCloud.isSignedIn(CameraCloud.DEMO_ID));
        // The camera's presence makes the app ask for device_info; its reply marks it "rupdate".
        waitFor("device_info", () -> "rupdate".equals(app.getMemoryMap().get(CameraCloud.DEMO_ID).getCamera_statu()));
        assertTrue(events.stream().anyMatch(e -> e instanceof ViewUpdatePageEvent));
    }

    @Test
    public void wrongPasswordAndUnknownCameraAreRefused() throws Exception {
        // The demo id gets a bad password; "2200000099" is a second stored id that the tests
        // expect to be refused as unknown.
        store(CameraCloud.DEMO_ID, "wrong");
        store("2200000099", "any");
        network(true);
        waitFor("error", () -> "error".equals(status(CameraCloud.DEMO_ID)));
        // The unknown id is expected to end with a logout event for its jid, while the bad
        // password produces status "error" and an error event.
        waitFor("logout", () -> events.stream().anyMatch(e -> e instanceof XMPPLogoutEvent
                && ((XMPPLogoutEvent) e).getJid().equals("2200000099")));
        assertEquals("logout", status("2200000099"));
        assertTrue(events.stream().anyMatch(e -> e instanceof XMPPErrorEvent
                && ((XMPPErrorEvent) e).getJid().equals(CameraCloud.DEMO_ID)));
        assertFalse(CameraCloud.isSignedIn(CameraCloud.DEMO_ID));
    }

    @Test
    public void losingTheNetworkSignsOutAndRegainingItSignsInAgain() throws Exception {
        store(CameraCloud.DEMO_ID, CameraCloud.DEMO_PASSWORD);
        network(true);
        // Waits for the camera to be fully online first, so the drop below starts from a signed-in
        // camera.
        waitFor("online", () -> "rupdate".equals(app.getMemoryMap().get(CameraCloud.DEMO_ID).getCamera_statu()));
        network(false);
        waitFor("logout", () -> "logout".equals(status(CameraCloud.DEMO_ID)));
        // Losing the network turns the login status to "logout" and the camera status to
        // "rlogout".
        assertEquals("rlogout", app.getMemoryMap().get(CameraCloud.DEMO_ID).getCamera_statu());
        assertFalse(CameraCloud.isSignedIn(CameraCloud.DEMO_ID));
        network(true);
        waitFor("login again", () -> "login".equals(status(CameraCloud.DEMO_ID)));
    }
}
