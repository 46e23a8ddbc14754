/*
 * Lazily creates one shared EventBus subclass. postEvent is a static shortcut to it, and
 * postDelayed queues a post on the main looper.
 */
package tv.altetra.utils;

import android.os.Handler;
import android.os.Looper;

import de.greenrobot.event.EventBus;

/**
 * The process-wide event bus. Posts are synchronous; postDelayed posts from the main thread
 * after the delay.
 */
public class EventBusFactory extends EventBus {
    private static EventBusFactory instance;

    /**
     * Bound to the main looper, so delayed posts run on the main thread whichever thread called
     * postDelayed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized so that two threads cannot each create an instance.
     */
    public static synchronized EventBusFactory getInstance() {
        if (instance == null) {
            instance = new EventBusFactory();
        }
        return instance;
    }

    public static void postEvent(Object event) {
        getInstance().post(event);
    }

    public void postDelayed(final Object event, long delayMillis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                post(event);
            }
        }, delayMillis);
    }
}
