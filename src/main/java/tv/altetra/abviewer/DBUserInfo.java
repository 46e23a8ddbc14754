/*
 * Stores and reads two kinds of local records through one writable SQLite database opened in the
 * constructor: user profiles in weibo_table, keyed by weibo_uid, and login accounts in
 * accounts_table, keyed by username. Every profile read maps the same eight columns onto a
 * WeiBoUserInfo and parses expire_in from text to a long. Account writes go through
 * insertOrUpdate, which uses the isSaved flag to choose between an insert and one of two private
 * update overloads. Every method shares the one handle, which stays open until close; after that
 * no other method can use it.
 */
package tv.altetra.abviewer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import tv.altetra.abviewer.database.DBHelper;

public class DBUserInfo {
	
	private DBHelper dbhelper;

	/**
	 * Package-visible handle, opened writable once per instance and set to null by close.
	 */
	SQLiteDatabase db;

	/**
	 * Each instance opens its own helper and writable handle, which only close releases.
	 */
	public DBUserInfo(Context context) {
		dbhelper = new DBHelper(context);
		db = dbhelper.getWritableDatabase();
	}
	
	/**
	 * Writes all eight profile fields as one new row in weibo_table, without first looking for an
	 * existing row with the same weibo_uid.
	 */
	public void insertUserInfo(WeiBoUserInfo user) {
		ContentValues values = new ContentValues();
		values.put("weibo_uid", user.getUID());
		values.put("screenName", user.getScreenName());
		values.put("password", user.getPassword());
		values.put("img", user.getImg());
		values.put("token", user.getToken());
		values.put("expire_in", user.getExpire_in());
		values.put("camera_jid", user.getCameraJid());
		values.put("description", user.getDescription());
		
		db.insert("weibo_table", null, values);
	}

	/**
	 * Returns the first row whose screenName equals the argument, or null when none matches. The
	 * name is passed as a bound selection argument, not spliced into the SQL text.
	 */
	public WeiBoUserInfo getUserInfoByUserScreenName(String userScreenName) {
		Cursor cursor = db.query("weibo_table",
				new String[] { "weibo_uid", "screenName", "password", 
						"img",
						"token", "expire_in",
						"camera_jid", "description" }, "screenName=?",
				new String[]{ userScreenName }, null, null, null);
		WeiBoUserInfo userInfo = null;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			userInfo = new WeiBoUserInfo();
			String uId = cursor.getString(cursor
					.getColumnIndex("weibo_uid"));
			String screenName = cursor.getString(cursor
					.getColumnIndex("screenName"));
			String password = cursor.getString(cursor.getColumnIndex("password"));
			byte[] img = cursor.getBlob(cursor
					.getColumnIndex("img"));
			String token = cursor.getString(cursor
					.getColumnIndex("token"));
			String expire_in = cursor.getString(cursor
					.getColumnIndex("expire_in"));
			String camera_jid = cursor.getString(cursor
					.getColumnIndex("camera_jid"));
			String description = cursor.getString(cursor
					.getColumnIndex("description"));

			userInfo.setUID(uId);
			userInfo.setScreenName(screenName);
			userInfo.setPassword(password);
			userInfo.setImg(img);
			userInfo.setToken(token);
			// expire_in is read as text and then parsed, so a NULL or non-numeric value makes this
			// method throw NumberFormatException.
			userInfo.setExpire_in(Long.parseLong(expire_in));
			userInfo.setCameraJid(camera_jid);
			userInfo.setDescription(description);
		}
		cursor.close();
		return userInfo;
	}
	
	/**
	 * Uses the same column mapping as the screen-name lookup but matches on weibo_uid; returns
	 * null when no row has that uid.
	 */
	public WeiBoUserInfo getUserInfoBySinaUID(String sina_UID) {
		Cursor cursor = db.query("weibo_table",
				new String[] { "weibo_uid", "screenName", "password", 
						"img",
						"token", "expire_in",
						"camera_jid", "description" }, "weibo_uid=?",
				new String[] { sina_UID }, null, null, null);
		WeiBoUserInfo userInfo = null;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			userInfo = new WeiBoUserInfo();
			String uId = cursor.getString(cursor
					.getColumnIndex("weibo_uid"));
			String screenName = cursor.getString(cursor
					.getColumnIndex("screenName"));
			String password = cursor.getString(cursor.getColumnIndex("password"));
			byte[] img = cursor.getBlob(cursor
					.getColumnIndex("img"));
			String token = cursor.getString(cursor
					.getColumnIndex("token"));
			String expire_in = cursor.getString(cursor
					.getColumnIndex("expire_in"));
			String camera_jid = cursor.getString(cursor
					.getColumnIndex("camera_jid"));
			String description = cursor.getString(cursor
					.getColumnIndex("description"));

			userInfo.setUID(uId);
			userInfo.setScreenName(screenName);
			userInfo.setPassword(password);
			userInfo.setImg(img);
			userInfo.setToken(token);
			userInfo.setExpire_in(Long.parseLong(expire_in));
			userInfo.setCameraJid(camera_jid);
			userInfo.setDescription(description);
		}
		cursor.close();
		return userInfo;
	}
	
	/**
	 * Builds one WeiBoUserInfo per row, in the order SQLite returns them, and returns an empty
	 * list when the table is empty. moveToNext on a fresh cursor steps onto the first row.
	 */
	public List<WeiBoUserInfo> getAllUserInfo() {
		List<WeiBoUserInfo> users = new ArrayList<WeiBoUserInfo>();
		Cursor cursor = db.query("weibo_table", new String[] { "weibo_uid", "screenName", "password", 
				"img",
				"token", "expire_in",
				"camera_jid", "description" }, null,
				null, null, null, null);
		
		while (cursor.moveToNext()) {
			WeiBoUserInfo userInfo = new WeiBoUserInfo();
			String uId = cursor.getString(cursor
					.getColumnIndex("weibo_uid"));
			String screenName = cursor.getString(cursor
					.getColumnIndex("screenName"));
			String password = cursor.getString(cursor.getColumnIndex("password"));
			byte[] img = cursor.getBlob(cursor
					.getColumnIndex("img"));
			String token = cursor.getString(cursor
					.getColumnIndex("token"));
			String expire_in = cursor.getString(cursor
					.getColumnIndex("expire_in"));
			String camera_jid = cursor.getString(cursor
					.getColumnIndex("camera_jid"));
			String description = cursor.getString(cursor
					.getColumnIndex("description"));
			
			userInfo.setUID(uId);
			userInfo.setScreenName(screenName);
			userInfo.setPassword(password);
			userInfo.setImg(img);
			userInfo.setToken(token);
			userInfo.setExpire_in(Long.parseLong(expire_in));
			userInfo.setCameraJid(camera_jid);
			userInfo.setDescription(description);
			users.add(userInfo);
		}
		cursor.close();
		return users;
	}
	
	/**
	 * Removes every profile row with this uid; an unknown uid changes nothing.
	 */
	public void deleteWeiboAccount(String sina_uid)
	{
		db.delete("weibo_table", "weibo_uid=?", new String[]{sina_uid});
	}
	
	/**
	 * Overwrites all eight columns of the row whose weibo_uid matches the object's own uid, so
	 * this method cannot change the uid itself.
	 */
	public void updataWeiboAccount(WeiBoUserInfo userinfo)
	{
		ContentValues values = new ContentValues();
		values.put("weibo_uid", userinfo.getUID());
		values.put("screenName", userinfo.getScreenName());
		values.put("password", userinfo.getPassword());
		values.put("img", userinfo.getImg());
		values.put("token", userinfo.getToken());
		values.put("expire_in", userinfo.getExpire_in());
		values.put("camera_jid", userinfo.getCameraJid());
		values.put("description", userinfo.getDescription());
		db.update("weibo_table", values, "weibo_uid=?", new String[] {userinfo.getUID()});
	}
	
	/**
	 * Changes only camera_jid for the given uid and leaves the other columns as they were.
	 */
	public void updataWeiboAccount(String sina_UID, String new_cameraJid)
	{
		ContentValues values = new ContentValues();
		values.put("camera_jid", new_cameraJid);
		db.update("weibo_table", values, "weibo_uid=?", new String[] {sina_UID});
	}

	/**
	 * Compares userName with every stored username using exact, case-sensitive equals, then
	 * branches. An existing user with isSaved 2 gets only the password updated; an existing user
	 * with any other isSaved gets password and issaved updated. A new user with isSaved 2 writes
	 * nothing and returns -1; any other new user is inserted. Example: an unknown user with
	 * isSaved 1 returns the new row id, while a known user returns the number of rows updated,
	 * normally 1.
	 */
	public long insertOrUpdate(String userName, String password, int isSaved) {
		boolean isUpdate = false;
		Cursor cursor = db.query("accounts_table", null, null, null,
				null, null, null);

		int count = cursor.getCount();
		String[] userNames = new String[count];
		if (count > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				userNames[i] = cursor.getString(cursor
						.getColumnIndex("username"));
				cursor.moveToNext();
			}
		}

		int i = 0;
		for (; i < userNames.length; i++) {
			if (userName.equals(userNames[i])) {
				isUpdate = true;
				break;
			}
		}

		long id = -1;
		if (isUpdate) {
			if (isSaved != 2) {
				id = update(userName, password, isSaved);
			} else
				id = update(userName, password);
		} else {
			if (isSaved != 2) {
				ContentValues values = new ContentValues();
				values.put("username", userName);
				values.put("password", password);
				values.put("issaved", isSaved);

				id = db.insert("accounts_table", null, values);
			}
		}
		cursor.close();
		return id;
	}

	/**
	 * Returns every stored username, or a zero-length array when accounts_table is empty.
	 */
	public String[] queryAllUserName() {

		Cursor cursor = db.query("accounts_table", null, null, null,
				null, null, null);

		int count = cursor.getCount();
		String[] userNames = new String[count];
		if (count > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				userNames[i] = cursor.getString(cursor
						.getColumnIndex("username"));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return userNames;
	}

	/**
	 * Returns only rows whose issaved is exactly 1, so rows with other values such as 0 or 2 are
	 * left out.
	 */
	public String[] queryAllUserNameHavePsd() {
		String sql = "select * from accounts_table"
				+ " where issaved = 1";

		Cursor cursor = db.rawQuery(sql, null);

		int count = cursor.getCount();
		String[] userNames = new String[count];
		if (count > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				userNames[i] = cursor.getString(cursor
						.getColumnIndex("username"));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return userNames;
	}

	/**
	 * Rewrites password and issaved for the matching username and returns the number of rows
	 * changed.
	 */
	private long update(String username, String password, int isSaved) {
		ContentValues values = new ContentValues();
		values.put("username", username);
		values.put("password", password);
		values.put("issaved", isSaved);

		return db.update("accounts_table", values,
				"username=?", new String[]{ username });
	}

	/**
	 * Leaves issaved untouched, which is how insertOrUpdate keeps a user's saved flag when isSaved
	 * is 2.
	 */
	private long update(String username, String password) {
		ContentValues values = new ContentValues();
		values.put("username", username);
		values.put("password", password);

		return db.update("accounts_table", values,
				"username=?", new String[]{ username });
	}

	/**
	 * Returns the password of the first matching row, or an empty string when the username is
	 * unknown. String.valueOf turns a null username into the text null.
	 */
	public String queryPasswordByName(String username) {
		String sql = "select * from accounts_table"
				+ " where username = ?";

		Cursor cursor = db.rawQuery(sql, new String[]{ String.valueOf(username) });

		String password = "";
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			password = cursor.getString(cursor
					.getColumnIndex("password"));
		}
		cursor.close();
		return password;
	}

	/**
	 * Returns how many account rows were removed, zero when the name is unknown.
	 */
	public long delete(String userName) {
		return db.delete("accounts_table", "username = ?", new String[]{ String.valueOf(userName) });
	}

	/**
	 * Always returns a UserInfo; for an unknown username this method sets none of its fields.
	 */
	public UserInfo queryAccountByName(String username) {
		String sql = "select * from accounts_table"
				+ " where username = ?";

		Cursor cursor = db.rawQuery(sql, new String[]{ String.valueOf(username) });

		UserInfo userAccount = new UserInfo();
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			userAccount.setIsSave(cursor.getInt(cursor
					.getColumnIndex("issaved")));
			userAccount.setPassword(cursor.getString(cursor
					.getColumnIndex("password")));
		}
		cursor.close();
		return userAccount;
	}

	/**
	 * A second call does nothing because db is already null.
	 */
	public void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}
}
