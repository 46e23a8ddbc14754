package tv.altetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.MainApplication;
import tv.altetra.stubs.CameraCloud;

/** The program's start: the camera list with the demo camera, which signs in and comes online. */
public class StartTest extends AppTestCase {

    @Test
    public void homeShowsTheDemoCameraOnline() throws Exception {
        MainActivity main = Host.startMainActivity().get();
        MainApplication app = (MainApplication) main.getApplication();
        waitFor("demo camera online", () -> app.getMemoryMap().get(CameraCloud.DEMO_ID) != null
                && "rupdate".equals(app.getMemoryMap().get(CameraCloud.DEMO_ID).getCamera_statu()));
        String screen = Host.screen(main.getWindow().getDecorView());
        System.out.println(screen);
        assertTrue(screen, screen.contains(CameraCloud.DEMO_ID));
    }
}
