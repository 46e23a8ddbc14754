package tv.altetra.abviewer;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

import tv.altetra.utils.CustomizationVersion;
import tv.altetra.utils.Log;

/**
 * The Baidu netdisk sign-in cookies (BDUSS, BDUSER, BAIDUID), one store for the whole app. The
 * HTTP clients use it as their CookieStore, and every change is also written as a curl
 * (Netscape) cookie file at CustomizationVersion.getCookiePrefs(), the file the native PCS
 * player is given for cloud playback.
 */
public class CurlCookieStore implements CookieStore {
	private static final Log LOG = Log.getLog();

	private static CurlCookieStore instance = null;

	private final BasicCookieStore mStore = new BasicCookieStore();

	private CurlCookieStore() {
	}

	/**
	 * synchronized, so two threads calling this for the first time cannot create two stores.
	 */
	public static synchronized CurlCookieStore getInstance() {
		if (instance == null) {
			instance = new CurlCookieStore();
		}
		return instance;
	}

	/**
	 * A session cookie for path "/" of the domain; a cookie of the same name, domain and path
	 * is replaced.
	 */
	public void addCookie(String name, String value, String domain) {
		// No expiry date is set, so the cookie file lists it with expiry 0.
		BasicClientCookie cookie = new BasicClientCookie(name, value);
		cookie.setDomain(domain);
		cookie.setPath("/");
		addCookie(cookie);
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		// The file is rewritten in full while the lock is held, so after each change it matches
		// the store.
		mStore.addCookie(cookie);
		saveCookieFile();
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		return mStore.getCookies();
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		boolean removed = mStore.clearExpired(date);
		saveCookieFile();
		return removed;
	}

	@Override
	public synchronized void clear() {
		mStore.clear();
		saveCookieFile();
	}

	/**
	 * One line per cookie: domain, include-subdomains, path, secure, expiry (s, 0 = session),
	 * name, value, separated by tabs.
	 */
	private void saveCookieFile() {
		StringBuilder sb = new StringBuilder("# Netscape HTTP Cookie File\n");
		for (Cookie c : mStore.getCookies()) {
			Date expiry = c.getExpiryDate();
			// A domain that starts with "." is marked TRUE for subdomains. Expiry is written in
			// seconds, e.g. 1500000000000 ms becomes 1500000000.
			sb.append(c.getDomain()).append('\t')
					.append(c.getDomain().startsWith(".") ? "TRUE" : "FALSE").append('\t')
					.append(c.getPath()).append('\t')
					.append(c.isSecure() ? "TRUE" : "FALSE").append('\t')
					.append(expiry == null ? 0 : expiry.getTime() / 1000).append('\t')
					.append(c.getName()).append('\t')
					.append(c.getValue()).append('\n');
		}
		String path = CustomizationVersion.getCookiePrefs();
		FileWriter writer = null;
		try {
			// FileWriter truncates the old file, so removed cookies disappear from it too.
			writer = new FileWriter(path);
			writer.write(sb.toString());
		} catch (IOException e) {
			// A failed write is only logged; the in-memory store still holds the change.
			LOG.e("Can not write cookie file " + path + ": " + e.getMessage());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
