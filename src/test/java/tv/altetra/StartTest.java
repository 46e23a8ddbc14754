/*
 * Starts MainActivity through Host and checks the first screen. The demo camera's memory-map entry
 * must reach camera status "rupdate". The manager_account grid must hold exactly one tile with its
 * login-status view GONE. The grid's text must contain the demo id, and the database must hold one
 * account.
 */
package tv.altetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import org.junit.Test;

import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.MainApplication;
import tv.altetra.abviewer.database.DBTool;
import tv.altetra.rinch.R;
import tv.altetra.stubs.CameraCloud;

/** The program's start: the camera list with the demo camera, which signs in and comes online. */
public class StartTest extends AppTestCase {

    @Test
    public void homeShowsTheDemoCameraOnline() throws Exception {
        MainActivity main = Host.startMainActivity().get();
        MainApplication app = (MainApplication) main.getApplication();
        // The null check comes first because the entry may not exist yet when waiting starts.
        waitFor("demo camera online", () -> app.getMemoryMap().get(CameraCloud.DEMO_ID) != null
                && "rupdate".equals(app.getMemoryMap().get(CameraCloud.DEMO_ID).getCamera_statu()));
        GridView grid = (GridView) main.findViewById(R.id.manager_account);
        waitFor("the tile", () -> grid.getChildCount() == 1
                && grid.getChildAt(0).findViewById(R.id.manager_custom_login_status).getVisibility() == View.GONE);
        String screen = Host.screen(grid);
        assertTrue(screen, screen.contains(CameraCloud.DEMO_ID));
        assertEquals(1, new DBTool(app).getAllAccountsInfo().size());
    }
}
