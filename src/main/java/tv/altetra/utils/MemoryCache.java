/*
 * Offers one process-wide key/value store of strings whose storage lives in native code. Each
 * public method forwards to a private static native function, so the Java object holds no data of
 * its own. Callers get the instance through getInstance, and the typed getters ask native code for
 * boolean, int or double values by key.
 */
package tv.altetra.utils;

public class MemoryCache {
	private static final Log LOG = Log.getLog();
	private static final MemoryCache instance = new MemoryCache();

	private MemoryCache() {
	}

	public static MemoryCache getInstance() {
		return instance;
	}

	public void set(String key, String value) {
		LOG.v("saved in memory value " + key + " = " + value);
		native_set(key, value);
	}
	public String[] getKeyset(){
		return native_get_keys();
	}
	public void clearMemoryCache(){
		native_clear();
	}
	public void removeKey(String key){
		native_erase(key);
	}
	public String get(String key) {
		String value = native_get(key);
		// A null from native code becomes an empty string, so get never returns null.
		if (value == null)
			value = "";
		return value;
	}

	public boolean get_boolean(String key) {
		return native_get_boolean(key);
	}

	public int get_int(String key) {
		return native_get_int(key);
	}

	public double get_double(String key) {
		return native_get_double(key);
	}

	private native static void native_set(String key, String value);
	private native static void native_clear();
	private native static String[] native_get_keys();
	private native static void native_erase(String key);
	private native static boolean native_get_boolean(String key);

	private native static int native_get_int(String key);

	private native static String native_get(String key);

	private native static double native_get_double(String key);
}
