/*
 * Checks the core rules outside the pages: each onCreate of the application rereads the cached log
 * level and ignores a rejected value, NativeMessage accepts only text whose first element carries
 * V0, an Account hands back a password stored with the "@#" prefix decoded, and the message
 * dispatcher holds messages until it is given a Messenger. Every test uses the application
 * Robolectric created, which AppTestCase's freshProgram has reset first.
 */
package tv.altetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.acra.ACRA;
import org.junit.Test;

import tv.altetra.abviewer.AlteTraMessageDispatcher;
import tv.altetra.abviewer.MainApplication;
import tv.altetra.abviewer.bean.Account;
import tv.altetra.utils.Log;
import tv.altetra.xmpp.NativeMessage;

/** The application's start and the rules the core rests on. */
public class CoreRulesTest extends AppTestCase {

    @Test
    public void applicationStartsWholeWithTheCachedLogLevel() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertTrue(ACRA.getErrorReporter() != null);
        // Calling onCreate again on the same application makes it read the cache a second time, so
        // the level set just before takes effect.
        app.getCache().setLogLevel("5");
        app.onCreate();
        assertEquals(5, Log.LOG_LEVEL);
        app.getCache().setLogLevel("9");
        app.onCreate();
        // With "9" cached, the level stays at the 5 set by the first onCreate instead of being
        // replaced.
        assertEquals("out of range leaves the level", 5, Log.LOG_LEVEL);
        // LOG_LEVEL is static and freshProgram never resets it, so the test sets it to 2 itself to
        // keep it from reaching later tests.
        Log.LOG_LEVEL = 2;
    }

    @Test
    public void nativeMessageParsesOneElementAndRefusesTheRest() {
        NativeMessage msg = new NativeMessage();
        assertTrue(msg.parse("<event V0=\"rsignal\" V1=\"22@camserver.example/useragent\" V2=\"PD94\" V3=\"settings\"/>"));
        // The element has no V4 or V5 attribute, so parse leaves those two fields null.
        assertEquals(Arrays.asList("rsignal", "22@camserver.example/useragent", "PD94", "settings", null, null),
                Arrays.asList(msg.v0, msg.v1, msg.v2, msg.v3, msg.v4, msg.v5));
        // The parser meets no START_TAG, so parse returns false, whether it reaches END_DOCUMENT
        // or throws.
        assertFalse("a declaration's tail", new NativeMessage().parse(" standalone='yes' ?>"));
        // An element is found, but parse returns v0 != null, which is false here.
        assertFalse("no V0", new NativeMessage().parse("<event V1=\"a@b\"/>"));
    }

    @Test
    public void accountDecodesItsStoredPasswordOnce() {
        // The stored form is "@#" followed by the Base64 of the password, encoded without line
        // breaks.
        String stored = "@#" + Base64.encodeToString("s3cret".getBytes(), Base64.NO_WRAP);
        Account account = new Account("2200000001", stored);
        assertEquals("s3cret", account.getM_Password());
        // A second call gives the same text, so the stored form is not decoded twice.
        assertEquals("s3cret", account.getM_Password());
        assertEquals("plain", new Account("2200000001", "plain").getM_Password());
    }

    @Test
    public void dispatcherHoldsMessagesUntilItHasAMessengerThenSendsThemInOrder() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        final List<Integer> got = new ArrayList<Integer>();
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), m -> got.add(m.what)));
        AlteTraMessageDispatcher dispatcher = app.getMessageDispatcher();
        dispatcher.sendMessage(null, Message.obtain(null, 1));
        dispatcher.sendMessage(null, Message.obtain(null, 2));
        // The sleep and the idle give any delivery a chance to happen; nothing arrives while no
        // Messenger is set.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got.isEmpty());
        dispatcher.setMessenger(messenger);
        // waitFor keeps the main looper running so the Handler receives what the dispatcher sends
        // once it has a Messenger.
        waitFor("both messages", () -> got.size() == 2);
        assertEquals(Arrays.asList(1, 2), got);
    }
}
