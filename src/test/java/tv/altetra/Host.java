package tv.altetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import tv.altetra.abviewer.MainActivity;
import tv.altetra.upnp.UPnPService;
import tv.altetra.xmpp.NativeAgentService;

/**
 * The host's part that Robolectric leaves out: it creates the services the app starts or binds,
 * and tells the app the network is up, as the phone would at start.
 */
public class Host {
    /** The activities started in the running test, which AppTestCase leaves at its end. */
    static final List<ActivityController<MainActivity>> STARTED = new ArrayList<ActivityController<MainActivity>>();

    /**
     * The UPnP binder is registered before setup(), because setup() runs the activity's start-up,
     * and a bindService made there only gets this binder if it is already registered.
     */
    public static ActivityController<MainActivity> startMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        UPnPService upnp = Robolectric.buildService(UPnPService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UPnPService.class),
                upnp.onBind(new Intent(app, UPnPService.class)));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        STARTED.add(main);
        // A service started twice is created once (as Android does); each start reaches onStartCommand.
        ServiceController<NativeAgentService> agent = null;
        Intent started;
        // Drains every start the app has asked for. Starts of other services are taken off the
        // queue and dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(NativeAgentService.class.getName())) {
                if (agent == null) {
                    agent = Robolectric.buildService(NativeAgentService.class, started).create();
                }
                // Every start passes flags 0 and start id 1, however many starts there were.
                agent.startCommand(0, 1);
            }
        }
        // The network comes up last, after the activity and the agent exist, so their receivers
        // get the connectivity broadcast.
        network(true);
        return main;
    }

    /**
     * Always reports an available Wi-Fi network; only its state changes. The broadcast then makes
     * receivers read the new state.
     */
    public static void network(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                        connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The texts of the shown views under root, in order, checked buttons marked with '*'. */
    public static String screen(View root) {
        StringBuilder out = new StringBuilder();
        texts(root, out);
        return out.toString().trim();
    }

    private static void texts(View view, StringBuilder out) {
        // INVISIBLE and GONE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts add nothing, so there are no empty separators: a checked "Live" then
        // "Setting" gives "*Live | Setting |" after the trim.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            boolean checked = view instanceof CompoundButton && ((CompoundButton) view).isChecked();
            out.append(checked ? "*" : "").append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
