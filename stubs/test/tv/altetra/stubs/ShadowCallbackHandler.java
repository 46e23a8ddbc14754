package tv.altetra.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tv.altetra.utils.CallbackHandler;

/**
 * Stand-in for the closed native callback thread behind CallbackHandler. The native side calls
 * the static CallbackHandler.receive itself; the player stand-in does that directly, so starting
 * and ending the thread has nothing to do.
 */
@Implements(CallbackHandler.class)
public class ShadowCallbackHandler {

    @Implementation
    protected void native_start() {
    }

    @Implementation
    protected void native_finalize() {
    }
}
