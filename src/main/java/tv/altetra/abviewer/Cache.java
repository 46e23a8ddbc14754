/*
 * Keeps login, device and door-lock settings as key/value pairs in one private SharedPreferences
 * file named by PREFS_FILE. Every public getter and setter goes through the private static
 * getValue, setValue and removeValue overloads for strings, ints and booleans, and each getter
 * supplies its own default for an unset key. Writes use commit, so they finish on disk before
 * returning, and a failed commit throws NullPointerException. JID objects are stored as
 * Java-serialized bytes turned into Base64 text, and door passwords are stored Base64-encoded
 * behind an "@#" marker. The only state shared between Cache instances is the preferences file
 * itself.
 */
package tv.altetra.abviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.teleal.common.util.Base64Coder;

import tv.altetra.xmpp.JID;

public class Cache {
	private final Context mContext;
	/**
	 * Name of the single preferences file that every helper opens; all keys below live in it.
	 */
	private final static String PREFS_FILE = "CACHE";
	/**
	 * Key strings inside PREFS_FILE; changing one leaves data already saved under the old string
	 * unreachable.
	 */
	private final static String SAVED_USERNAME = "SAVED_USER";
	private final static String SAVED_ROOMNAME = "SAVED_ROOM";
	private final static String SAVED_PASSWORD = "SAVED_PASS";
	private final static String CAM_JID = "CAM_JID";
	private final static String SINA_JID = "SINA_JID";
	private final static String EXIT = "EXIT";
	private final static String UID = "UID";
	private final static String THIRDPSD = "THIRD_PSD";
	private final static String REMEMBER_PASSWORD = "REMEMBER_PASS";
	private final static String LAST_PASSWORD = "LAST_PASSWORD";
	private final static String LAST_USERNAME = "LAST_USERNAME";
	private final static String OLD_VERSION = "OLD_VERSION";
	private final static String COUNTERROR = "COUNT_ERROR";
	private final static String COUNTEMERGENCYERROR = "COUNTEEY_RROR";
	private final static String DOORTIME = "DOOR_TIME";
	private final static String DOOREMERGENCYTIME = "DOORTIME_EY";
	private final static String LOGIN_MODES = "LOGIN_MODES";
	private final static String LOG_LEVEL = "LOG_LEVEL";
	private final static String SERVERNAME = "SERVER_NAME";
	private final static String SHOW_SETUP_PTZ_PIC = "SHOW_SETUP_PTZ_PIC";
	private final static String SHOW_DEMO_SETUP_PTZ_PIC = "SHOW_DEMO_SETUP_PTZ_PIC";
	private final static String DEMOACCOUNT = "DEMO_ACCOUNT";
	private final static String DOORPWD = "DOOR_PWD";
	private final static String DOOREMERGENCYPWD = "DOOR_EMERGENCY_PWD";

	/**
	 * The Context is kept for the object's lifetime and used for every lookup; construction is
	 * limited to this package and subclasses.
	 */
	protected Cache(Context context) {
		mContext = context;
	}

	public final String getUsername() {
		return getValue(mContext, SAVED_USERNAME, null);
	}

	public final void setUsername(String username) {
		setValue(mContext, SAVED_USERNAME, username);
	}

	public final String getRoomname() {
		return getValue(mContext, SAVED_ROOMNAME, null);
	}

	public final void setRoomname(String roomname) {
		setValue(mContext, SAVED_ROOMNAME, roomname);
	}

	public final String getPassword() {
		return getValue(mContext, SAVED_PASSWORD, null);
	}

	public final void setPassword(String password) {
		setValue(mContext, SAVED_PASSWORD, password);
	}

  public final String getLastPassword() {
    return getValue(mContext, LAST_PASSWORD, null);
  }

  public final void setLastPassword(String password) {
    setValue(mContext, LAST_PASSWORD, password);
  }

  public final String getLastUserName() {
    return getValue(mContext, LAST_USERNAME, null);
  }

  public final void setLastUserName(String username) {
    setValue(mContext, LAST_USERNAME, username);
  }

  public final String getOldVersion() {
    return getValue(mContext, OLD_VERSION, null);
  }

  public final void setOldVersion(String oldversion) {
    setValue(mContext, OLD_VERSION, oldversion);
  }

  /**
   * Serializes the JID with ObjectOutputStream, encodes the bytes with Base64Coder and stores the
   * text under CAM_JID. On an IOException the trace is printed and nothing is written, so the
   * earlier value stays.
   */
  public final void setCamJID(JID cam) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(baos);
			// JID must be Serializable; otherwise writeObject throws NotSerializableException,
			// which is an IOException and lands in the catch below.
			oos.writeObject(cam);
			String encodedJID = new String(
					Base64Coder.encode(baos.toByteArray()));
			setValue(mContext, CAM_JID, encodedJID);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Reverses setCamJID. The stored text is read with "" as the default, so an unset key skips
	 * decoding and returns null.
	 */
	public JID getCamJID() {
		String encodedJID = getValue(mContext, CAM_JID, "");
		JID jid = null;

		if (!encodedJID.isEmpty()) {
			byte[] rawJID;
			rawJID = Base64Coder.decode(encodedJID);
			ByteArrayInputStream bais = new ByteArrayInputStream(rawJID);
			ObjectInputStream ois = null;

			try {
				ois = new ObjectInputStream(bais);
				// Any read or cast failure leaves jid null, so callers must handle a null
				// return.
				jid = (JID) ois.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (ois != null) {
						ois.close();
					}
					bais.close();
				} catch (IOException e) {
					e.printStackTrace();
					// Returning from the finally block discards any JID already decoded, so a
					// failed close also yields null.
					return null;
				}
			}

		}
		return jid;
	}

	public final void setSinaJID(JID sina) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(baos);
			oos.writeObject(sina);
			String encodedJID = new String(
					Base64Coder.encode(baos.toByteArray()));
			setValue(mContext, SINA_JID, encodedJID);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same decoding as getCamJID but with no empty check. With nothing stored, the empty string
	 * goes to Base64Coder.decode outside the try block; if that yields no bytes, the
	 * ObjectInputStream constructor fails on the missing stream header and null is returned.
	 */
	public JID getSinaJID() {
		String encodedJID = getValue(mContext, SINA_JID, "");
		JID jid = null;
		byte[] rawJID;
		rawJID = Base64Coder.decode(encodedJID);
		ByteArrayInputStream bais = new ByteArrayInputStream(rawJID);
		ObjectInputStream ois = null;

		try {
			ois = new ObjectInputStream(bais);
			jid = (JID) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
				bais.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return jid;
	}

	public final void setExit(String exit) {
		setValue(mContext, EXIT, exit);
	}

	public final String getExit() {
		// Flags such as this are kept as strings, with "0" returned when nothing was saved.
		return getValue(mContext, EXIT, "0");
	}

	public final void setUID(String uid) {
		setValue(mContext, UID, uid);
	}

	public final void setThirdPsd(String thirdPsd) {
		setValue(mContext, THIRDPSD, thirdPsd);
	}

	public final String getThirdPsd() {
		return getValue(mContext, THIRDPSD, null);
	}

	public final String getLastLoginModes() {
		return getValue(mContext, LOGIN_MODES, "0");
	}

	public final void setLastLoginModes(String loginModes) {
		setValue(mContext, LOGIN_MODES, loginModes);
	}

	public final String getLogLevel() {
		// Log level is a string, with "2" returned when nothing was saved.
		return getValue(mContext, LOG_LEVEL, "2");
	}

	public final void setLogLevel(String LogLevel) {
		setValue(mContext, LOG_LEVEL, LogLevel);
	}

	public final void setServerName(String servername) {
		setValue(mContext, SERVERNAME, servername);
	}

	public final String getServerName() {
		// Returns a fixed host name until setServerName stores another.
		return getValue(mContext, SERVERNAME, "server.example");
	}

	public final void setShowSetupPtzPic(String isShow) {
		setValue(mContext, SHOW_SETUP_PTZ_PIC, isShow);
	}

	public final String getShowSetupPtzPic() {
		return getValue(mContext, SHOW_SETUP_PTZ_PIC, "0");
	}

	public final void setDemoAccount(String isShow) {
		setValue(mContext, DEMOACCOUNT, isShow);
	}

	public final String getDemoAccount() {
		return getValue(mContext, DEMOACCOUNT, "0");
	}

	/**
	 * A non-empty input is Base64-encoded from its platform-default-charset bytes and prefixed
	 * with "@#". For example "1234" is stored as "@#MTIzNA==\n", since Base64.DEFAULT ends its
	 * output with a newline. An empty string is stored as it is, and null throws at length().
	 */
	public final void setDoorPwd(String isShow) {
		String mPassword = isShow;
		if (isShow.length() > 0) {
			String mPwd = Base64.encodeToString(isShow.getBytes(),
					Base64.DEFAULT);
			mPassword = "@#" + mPwd;
		}
		setValue(mContext, DOORPWD, mPassword);
	}

	/**
	 * Returns "0" when unset. When the value contains "@#", the first two characters are dropped
	 * and the rest is Base64-decoded, so "@#MTIzNA==\n" gives back "1234". A value without the
	 * marker, including the empty string setDoorPwd stores for empty input, is returned unchanged.
	 */
	public final String getDoorPwd() {
		String doorPwd = getValue(mContext, DOORPWD, "0");
		if (doorPwd.contains("@#")) {
			byte[] bstr = Base64.decode(doorPwd.substring(2), Base64.DEFAULT);
			String mPwd = new String(bstr);
			doorPwd = mPwd;
		}
		return doorPwd;
	}

	/**
	 * Same encoding as setDoorPwd, stored under the emergency key.
	 */
	public final void setDoorEmergencyPwd(String isShow) {
		String mPassword = isShow;
		if (isShow.length() > 0) {
			String mPwd = Base64.encodeToString(isShow.getBytes(),
					Base64.DEFAULT);
			mPassword = "@#" + mPwd;
		}
		setValue(mContext, DOOREMERGENCYPWD, mPassword);
	}

	/**
	 * Same decoding as getDoorPwd, with "0" returned when nothing was saved.
	 */
	public final String getDoorEmergencyPwd() {
		String doorEmergencyPwd = getValue(mContext, DOOREMERGENCYPWD, "0");
		if (doorEmergencyPwd.contains("@#")) {
			byte[] bstr = Base64.decode(doorEmergencyPwd.substring(2),
					Base64.DEFAULT);

			String mPwd = new String(bstr);
			doorEmergencyPwd = mPwd;
		}
		return doorEmergencyPwd;
	}

	public final void setShowDemoSetupPtzPic(String isShow) {
		setValue(mContext, SHOW_DEMO_SETUP_PTZ_PIC, isShow);
	}

	public final String getShowDemoSetupPtzPic() {
		return getValue(mContext, SHOW_DEMO_SETUP_PTZ_PIC, "0");
	}

	public final String getUID() {
		return getValue(mContext, UID, null);
	}

	/**
	 * Removes the key, so getUID then returns its null default.
	 */
	public final void removeUID() {
		removeValue(mContext, UID, null);
	}

	public final void removeThirdPsd() {
		removeValue(mContext, THIRDPSD, null);
	}

	/**
	 * The value parameter only feeds the error message; both callers pass null. A failed commit
	 * throws just as the setters do.
	 */
	private static void removeValue(Context context, String key, String value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		if (!editor.commit()) {
			throw new NullPointerException(
					"MainApplication.setValue() Failed to set key[" + key
							+ "] with value[" + value + "]");
		}
	}

	public final boolean isRemember() {
		// Defaults to true, so the password is treated as remembered until setRemember(false) is
		// called.
		return getValue(mContext, REMEMBER_PASSWORD, true);
	}

	public final void setRemember(boolean remember) {
		setValue(mContext, REMEMBER_PASSWORD, remember);
	}

	public final boolean isUPnPEnabled() {

		// The key is written inline rather than as a constant, so the getter and setter must keep
		// the same literal.
		return getValue(mContext, "UPNP_ENABLE", true);
	}

	public final void setUPnPEnabled(boolean state) {
		setValue(mContext, "UPNP_ENABLE", state);
	}

	/**
	 * Passing null to putString removes the key, so the matching getter then returns its default
	 * instead of null.
	 */
	private static void setValue(Context context, String key, String value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		if (!editor.commit()) {
			throw new NullPointerException(
					"MainApplication.setValue() Failed to set key[" + key
							+ "] with value[" + value + "]");
		}
	}

	private static String getValue(Context context, String key,
			String defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);
		return prefs.getString(key, defaultValue);
	}

	/**
	 * Int overload, used by the error counters.
	 */
	private static void setValue(Context context, String key, int value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		if (!editor.commit()) {
			throw new NullPointerException(
					"MainApplication.setValue() Failed to set key[" + key
							+ "] with value[" + value + "]");
		}
	}

	private static int getValue(Context context, String key, int defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);
		return prefs.getInt(key, defaultValue);
	}

	/**
	 * Boolean overload, used by the remember and UPnP flags.
	 */
	private static void setValue(Context context, String key, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		if (!editor.commit()) {
			throw new NullPointerException(
					"MainApplication.setValue() Failed to set key[" + key
							+ "] with value[" + value + "]");
		}
	}

	private static boolean getValue(Context context, String key,
			boolean defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defaultValue);
	}

	public int getIsError() {
		// Error counter; 0 when it was never set.
		return getValue(mContext, COUNTERROR, 0);
	}

	/**
	 * Returns the time as text, "0" when unset, so callers must parse it to compare.
	 */
	public String getDoorTime() {
		return getValue(mContext, DOORTIME, "0");
	}

	public void setIsError(int isError) {
		setValue(mContext, COUNTERROR, isError);
	}

	/**
	 * Stores the long as a decimal string, for example 12345 becomes "12345", which getDoorTime
	 * returns as text.
	 */
	public void setDoorTime(long currenTime) {
		String time = currenTime + "";
		setValue(mContext, DOORTIME, time);
	}

	/**
	 * Separate counter for the emergency password, independent of getIsError.
	 */
	public int getIsEmergencyError() {
		return getValue(mContext, COUNTEMERGENCYERROR, 0);
	}

	public String getDoorEmergencyTime() {
		return getValue(mContext, DOOREMERGENCYTIME, "0");
	}

	public void setIsEmergencyError(int isError) {
		setValue(mContext, COUNTEMERGENCYERROR, isError);
	}

	/**
	 * Same string form as setDoorTime, under the emergency key.
	 */
	public void setDoorEmergencyTime(long currenTime) {
		String time = currenTime + "";
		setValue(mContext, DOOREMERGENCYTIME, time);
	}

}
