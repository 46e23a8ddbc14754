package tv.altetra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.fragment.BaseFragment;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.stubs.CameraCloud;
import tv.altetra.stubs.ShadowNativeAgent;
import tv.altetra.stubs.WebServer;
import tv.altetra.utils.BroadcastMonitor;
import tv.altetra.utils.EventBusFactory;

/**
 * Each test starts a fresh program: Robolectric keeps app classes' static fields from test to
 * test, so the native agent, the event bus, the network monitor and the scene and sensor models
 * start over here, and the stand-ins are reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void freshProgram() throws Exception {
        ShadowNativeAgent.reset();
        // Nulling the field drops the previous test's bus and its subscribers.
        ReflectionHelpers.setStaticField(EventBusFactory.class, "instance", null);
        // Every test begins with the network marked connected and the user marked logged in. A
        // test wanting otherwise sets these after this method.
        ReflectionHelpers.setStaticField(BroadcastMonitor.class, "isFirst", true);
        ReflectionHelpers.setStaticField(BroadcastMonitor.class, "mConnected", true);
        ReflectionHelpers.setStaticField(BaseFragment.class, "isLogin", true);
        ReflectionHelpers.setStaticField(AlteTraManager.class, "mSenceManager", null);
        ReflectionHelpers.setStaticField(AlteTraManager.class, "mSensorManager", null);
        // The web server is started before any page is built, so the program's first request finds
        // it.
        WebServer.start();
        // The phone plays any sound the app gives its media player (a second long).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The phone's storage is mounted: files go under Robolectric's external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * The user leaves the program at the end of each test: its resumed pages pause, as when the
     * phone leaves the app, and those that poll the camera (device info, Wi-Fi, firmware) stop
     * their timers, which would otherwise go on sending into the next tests.
     */
    @After
    public void leaveProgram() {
        for (ActivityController<MainActivity> main : Host.STARTED) {
            // Only activities still resumed are paused, so each gets exactly one pause.
            if (ReflectionHelpers.<Boolean>getField(main.get(), "mResumed")) {
                main.pause();
            }
        }
        // Cleared so the next test does not pause this test's activities again.
        Host.STARTED.clear();
    }

    /**
     * Lets the main looper run, its clock going with real time, until the condition holds
     * (background threads work meanwhile).
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The bound is ten seconds of wall time, not looper time. On timeout the test fails naming
        // what it waited for.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each round moves the looper clock 20 ms and then sleeps 20 ms. The looper clock and
            // background threads therefore advance roughly together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Waits until the program has settled, as a user waits for a page to settle before tapping:
     * the chats it asked for have gone out (100 ms later, by the main looper's clock), the camera
     * cloud has answered them, and the main thread has taken in every answer (and sent what those
     * led to).
     */
    public static void settle() throws Exception {
        // An array, so the lambda can update it. -1 never equals a real count, so the first quiet
        // check always takes one more round.
        long[] sent = {-1};
        waitFor("the program to settle", () -> {
            if (!CameraCloud.quiet() || !shadowOf(Looper.getMainLooper()).isIdle()) {
                return false;
            }
            // Settled only when the command count is unchanged across a full 100 ms step, with the
            // cloud quiet and the looper idle. Any new command restarts the check.
            if (CameraCloud.commands() == sent[0]) {
                return true;
            }
            sent[0] = CameraCloud.commands();
            // 100 ms lets delayed chats go out before the next comparison.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return false;
        });
    }
}
