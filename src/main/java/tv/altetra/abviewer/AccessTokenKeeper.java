package tv.altetra.abviewer;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * Keeps the Weibo access token (the token and its absolute expiry time in ms) in a private
 * preferences file, so a binding made once survives a restart.
 */
public class AccessTokenKeeper {
	private final static String PREFS_FILE = "WEIBO_TOKEN";
	private final static String TOKEN = "TOKEN";
	private final static String EXPIRES_TIME = "EXPIRES_TIME";

	/**
	 * Replaces any token kept before; the token and its expiry time are always written together.
	 */
	public static void keepAccessToken(Context context, Oauth2AccessToken token) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(TOKEN, token.getToken());
		editor.putLong(EXPIRES_TIME, token.getExpiresTime());
		// commit writes synchronously, so the token is on disk when this method returns.
		editor.commit();
	}

	public static void clear(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Removes both entries, so readAccessToken then gives the empty token with expiry time 0.
		editor.clear();
		editor.commit();
	}

	/**
	 * With nothing kept, the token is empty and its expiry time 0.
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		token.setToken(pref.getString(TOKEN, ""));
		token.setExpiresTime(pref.getLong(EXPIRES_TIME, 0));
		return token;
	}
}
