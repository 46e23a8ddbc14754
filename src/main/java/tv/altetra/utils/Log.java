package tv.altetra.utils;

/**
 * Per-class logger over android.util.Log. A message is written when its priority
 * (v=2, d=3, i=4, w=5, e=6, as in android.util.Log) is at least LOG_LEVEL.
 */
public class Log {
    /**
     * This is shared by every logger. For example, setting it to WARN silences v, d and i
     * everywhere at once.
     */
    public static int LOG_LEVEL = android.util.Log.VERBOSE;

    private final String mTag;

    private Log(String tag) {
        mTag = tag;
    }

    /**
     * Tagged with the simple name of the class that asks for it.
     */
    public static Log getLog() {
        // Frame 0 is getLog itself, so frame 1 is the class that called it. For example,
        // tv.altetra.utils.Log would give the tag "Log".
        String name = new Throwable().getStackTrace()[1].getClassName();
        return new Log(name.substring(name.lastIndexOf('.') + 1));
    }

    public void v(String msg) {
        println(android.util.Log.VERBOSE, mTag, msg);
    }

    public void d(String msg) {
        println(android.util.Log.DEBUG, mTag, msg);
    }

    public void i(String msg) {
        println(android.util.Log.INFO, mTag, msg);
    }

    public void w(String msg) {
        println(android.util.Log.WARN, mTag, msg);
    }

    public void e(String msg) {
        println(android.util.Log.ERROR, mTag, msg);
    }

    public static void d(String tag, String msg) {
        println(android.util.Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        println(android.util.Log.INFO, tag, msg);
    }

    public static void e(String tag, String msg) {
        println(android.util.Log.ERROR, tag, msg);
    }

    private static void println(int priority, String tag, String msg) {
        if (priority >= LOG_LEVEL) {
            // String.valueOf writes a null message as "null", because android.util.Log.println
            // rejects a null message.
            android.util.Log.println(priority, tag, String.valueOf(msg));
        }
    }
}
