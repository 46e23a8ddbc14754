package tv.altetra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import tv.altetra.stubs.ShadowNativeAgent;
import tv.altetra.stubs.WebServer;
import tv.altetra.utils.BroadcastMonitor;
import tv.altetra.utils.EventBusFactory;

/**
 * Each test starts a fresh program: Robolectric keeps app classes' static fields from test to
 * test, so the native agent, the event bus and the network monitor start over here, and the
 * stand-ins are reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void freshProgram() throws Exception {
        ShadowNativeAgent.reset();
        ReflectionHelpers.setStaticField(EventBusFactory.class, "instance", null);
        ReflectionHelpers.setStaticField(BroadcastMonitor.class, "isFirst", true);
        ReflectionHelpers.setStaticField(BroadcastMonitor.class, "mConnected", true);
        WebServer.start();
    }

    /** Lets the main looper run until the condition holds (background threads work meanwhile). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
