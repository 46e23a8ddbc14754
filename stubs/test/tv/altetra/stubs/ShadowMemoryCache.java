package tv.altetra.stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tv.altetra.utils.MemoryCache;

/**
 * Stand-in for the closed native key/value store behind MemoryCache: a process-wide map.
 */
@Implements(MemoryCache.class)
public class ShadowMemoryCache {
    static final Map<String, String> STORE = new ConcurrentHashMap<String, String>();

    @Implementation
    protected static void native_set(String key, String value) {
        if (value == null) {
            STORE.remove(key);
        } else {
            STORE.put(key, value);
        }
    }

    @Implementation
    protected static void native_clear() {
        STORE.clear();
    }

    @Implementation
    protected static String[] native_get_keys() {
        return STORE.keySet().toArray(new String[0]);
    }

    @Implementation
    protected static void native_erase(String key) {
        STORE.remove(key);
    }

    @Implementation
    protected static String native_get(String key) {
        return STORE.get(key);
    }
}
