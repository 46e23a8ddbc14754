package tv.altetra;

import java.util.Map;

import org.junit.Test;

import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.MainApplication;
import tv.altetra.abviewer.bean.UserCache;

/**
 * The program's start (README's start command): the stand-ins, then MainActivity as the phone
 * would start it; it lets the sign-ins settle and prints what the screen shows.
 */
public class Launch extends AppTestCase {

    @Test
    public void start() throws Exception {
        MainActivity main = Host.startMainActivity().get();
        MainApplication app = (MainApplication) main.getApplication();
        // A fixed three seconds of wall-clock time; the condition checks no sign-in state.
        long settle = System.currentTimeMillis() + 3000;
        waitFor("the sign-ins to settle", () -> System.currentTimeMillis() > settle);
        System.out.println("=== title: " + Host.screen(main.getActionBar().getCustomView()));
        System.out.println("=== " + Host.screen(main.findViewById(android.R.id.content)));
        // One line per camera the app holds in memory; none if the map is empty.
        for (Map.Entry<String, UserCache> camera : app.getMemoryMap().entrySet()) {
            System.out.println("=== camera " + camera.getKey() + ": sign-in " + camera.getValue().getLogin_statu()
                    + ", camera " + camera.getValue().getCamera_statu());
        }
    }
}
