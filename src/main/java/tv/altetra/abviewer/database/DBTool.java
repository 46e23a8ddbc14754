/*
 * Stores and reads Account records in the SQLite table account_table, copying thirteen columns
 * between Account getters or setters and ContentValues or a Cursor. The constructor opens one
 * writable database through DBHelper, and every method shares that handle. Several methods also
 * share the cursor field. All public methods are synchronized on the instance, so two threads
 * never use those shared fields at once. Rows are found by account_name, by position or by
 * selected=1, and the four-argument update swaps the contents of two positions. close() must be
 * the last call: it sets onStop, which makes some readers return nothing, and it sets the database
 * handle to null.
 */
package tv.altetra.abviewer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import tv.altetra.abviewer.bean.Account;

public class DBTool
{
	/**
	 * Helper that supplies the database in the constructor; it is not used again after that.
	 */
	private DBHelper dbhelper;
	/**
	 * Database handle shared by every method; close() sets it to null, so no method may be called
	 * after close().
	 */
	SQLiteDatabase db;
	/**
	 * Cursor shared by insertOrUpdate, getAllAccountsInfo, getAccountsLength and
	 * getSelectedAccount, so close() can close whichever one was opened last; the two lookups by
	 * position and by account use their own local cursor instead.
	 */
	private Cursor cursor;
	/**
	 * Set only by close(); getAllAccountsInfo, getAccountInfoByAccount and getSelectedAccount
	 * check it and stop building Account objects once it is true.
	 */
	private boolean onStop = false;

	public DBTool(Context context)
	{
		onStop = false;
		dbhelper = new DBHelper(context);
		// The database is opened once here and kept for the lifetime of the object, not opened per
		// call.
		db = dbhelper.getWritableDatabase();
	}

	/**
	 * Inserts a new row with no duplicate check, so calling it twice with the same account name
	 * stores two rows; the result of insert is discarded, so a failed insert is not reported to
	 * the caller.
	 */
	public final synchronized void insertAccountInfo(Account user)
	{
		ContentValues values = new ContentValues();
		values.put("account_name", user.getM_Account());
		values.put("password", user.getM_Password());
		values.put("big_Icon", user.getBig_Icon());
		values.put("logined", user.getIs_Logined());
		values.put("position", user.getPosition());
		values.put("selected", user.getIs_Selected());
		values.put("small_Icon", user.getSmall_Icon());
		values.put("small_Icons_Position", user.getSmallIcons_Position());
		values.put("have_update", user.getHave_Update());
		values.put("bigIcon_fromLive", user.getBigIcon_fromLive());
		values.put("attribute", user.getAttribute());
		values.put("room_name", user.getRoomName());
		values.put("pin_code", user.getPinCode());
		db.insert("account_table", null, values);
	}

	/**
	 * Reads every stored account_name, and then either updates the matching row by name or inserts
	 * a new one. The return value means two different things: on update it is the number of rows
	 * changed, and on insert it is the new row id, or -1 if the insert failed. Example: with rows
	 * "a" and "b", passing "b" updates and returns 1, while passing "c" inserts and returns the
	 * new row id.
	 */
	public final synchronized long insertOrUpdate(Account user)
	{
		long id;
		boolean account_exsit = false;
		// Selects all columns of all rows, though only account_name is read from them.
		cursor = db.query("account_table", null, null, null, null, null, null);
		int len = cursor.getCount();
		String[] accounts_arr = new String[len];
		if (len > 0)
		{
			cursor.moveToFirst();
			for (int j = 0; j < len; j++)
			{
				String account_name = cursor.getString(cursor.getColumnIndex("account_name"));
				accounts_arr[j] = account_name;
				cursor.moveToNext();
			}
		}
		// Linear search over the collected names; the first match ends the loop.
		for (int i = 0; i < accounts_arr.length; i++)
		{
			// equals is called on the caller's name, so a null account name throws
			// NullPointerException once the table has at least one row; a null stored name simply
			// does not match.
			if (user.getM_Account().equals(accounts_arr[i]))
			{
				account_exsit = true;
				break;
			}
		}
		if (account_exsit)
		{
			// Delegates to update(Account), which matches on account_name, so every row with that
			// name receives the new values.
			id = update(user);
		} else
		{
			ContentValues values = new ContentValues();
			values.put("account_name", user.getM_Account());
			values.put("password", user.getM_Password());
			values.put("big_Icon", user.getBig_Icon());
			values.put("logined", user.getIs_Logined());
			values.put("position", user.getPosition());
			values.put("selected", user.getIs_Selected());
			values.put("small_Icon", user.getSmall_Icon());
			values.put("small_Icons_Position", user.getSmallIcons_Position());
			values.put("have_update", user.getHave_Update());
			values.put("bigIcon_fromLive", user.getBigIcon_fromLive());
			values.put("attribute", user.getAttribute());
			values.put("room_name", user.getRoomName());
			values.put("pin_code", user.getPinCode());
			id = db.insert("account_table", null, values);
		}
		// The cursor is closed only after the update or insert, in both branches.
		cursor.close();
		return id;
	}

	/**
	 * Overwrites all thirteen columns, position included, in every row whose account_name equals
	 * the user's; it returns the number of rows changed, which is 0 when the name is absent.
	 */
	public final synchronized long update(Account user)
	{
		ContentValues values = new ContentValues();
		values.put("account_name", user.getM_Account());
		values.put("password", user.getM_Password());
		values.put("big_Icon", user.getBig_Icon());
		values.put("logined", user.getIs_Logined());
		values.put("position", user.getPosition());
		values.put("selected", user.getIs_Selected());
		values.put("small_Icon", user.getSmall_Icon());
		values.put("small_Icons_Position", user.getSmallIcons_Position());
		values.put("have_update", user.getHave_Update());
		values.put("bigIcon_fromLive", user.getBigIcon_fromLive());
		values.put("attribute", user.getAttribute());
		values.put("room_name", user.getRoomName());
		values.put("pin_code", user.getPinCode());
		return db.update("account_table", values, "account_name=?", new String[] { user.getM_Account() });
	}

	/**
	 * Builds one Account per row while walking the cursor from its last row to its first, so the
	 * list comes out in reverse cursor order. For example, rows A, B, C become [C, B, A]. An empty
	 * table gives an empty list.
	 */
	public final synchronized List<Account> getAllAccountsInfo()
	{
		List<Account> list = new ArrayList<Account>();
		cursor = db.query("account_table", new String[] { "account_name", "password", "big_Icon", "logined", "position", "selected",
				"small_Icon", "small_Icons_Position", "have_update", "bigIcon_fromLive", "attribute", "room_name", "pin_code" }, null, null, null,
				null, null);
		// moveToLast returns false on an empty cursor, so the body never runs; moveToPrevious
		// returns false after the first row, which ends the loop.
		for (boolean hasAccounts = cursor.moveToLast(); hasAccounts; hasAccounts = cursor.moveToPrevious())
		{
			// After close() the loop still walks every row but adds nothing, so the result is an
			// empty list.
			if (!onStop)
			{
				Account user = new Account();
				String account_name = cursor.getString(cursor.getColumnIndex("account_name"));
				String password = cursor.getString(cursor.getColumnIndex("password"));
				String room_name = cursor.getString(cursor.getColumnIndex("room_name"));
				String pin_code = cursor.getString(cursor.getColumnIndex("pin_code"));
				int is_Logined = cursor.getInt(cursor.getColumnIndex("logined"));
				byte[] big_Icon = cursor.getBlob(cursor.getColumnIndex("big_Icon"));
				int position = cursor.getInt(cursor.getColumnIndex("position"));
				int is_selected = cursor.getInt(cursor.getColumnIndex("selected"));
				byte[] small_Icon = cursor.getBlob(cursor.getColumnIndex("small_Icon"));
				int small_Icons_Position = cursor.getInt(cursor.getColumnIndex("small_Icons_Position"));
				int have_update = cursor.getInt(cursor.getColumnIndex("have_update"));
				int bigIcon_fromLive = cursor.getInt(cursor.getColumnIndex("bigIcon_fromLive"));
				int attribute = cursor.getInt(cursor.getColumnIndex("attribute"));
				user.setM_Account(account_name);
				user.setM_Password(password);
				user.setIs_Logined(is_Logined);
				user.setBig_Icon(big_Icon);
				user.setSmall_Icon(small_Icon);
				user.setSmallIcons_Position(small_Icons_Position);
				user.setPosition(position);
				user.setIs_Selected(is_selected);
				user.setHave_Update(have_update);
				user.setBigIcon_fromLive(bigIcon_fromLive);
				user.setAttribute(attribute);
				user.setRoomName(room_name);
				user.setPinCode(pin_code);
				list.add(user);
			}
		}
		cursor.close();
		return list;
	}

	/**
	 * Returns the first row whose position equals p, or null when none matches; unlike the other
	 * readers it does not check onStop.
	 */
	public final synchronized Account getAccountInfoByPosition(int p)
	{
		Account user = null;
		Cursor cursor = db.query("account_table", new String[] { "account_name", "password", "logined", "big_Icon", "position", "selected",
				"small_Icon", "small_Icons_Position", "have_update", "bigIcon_fromLive", "attribute", "room_name", "pin_code" }, "position=?",
				new String[] { String.valueOf(p) }, null, null, null);
		// Only the first matching row is used; any further rows with the same position are
		// ignored.
		if ((null != cursor) && (cursor.getCount() > 0))
		{
			cursor.moveToFirst();
			user = new Account();
			String account_name = cursor.getString(cursor.getColumnIndex("account_name"));
			String password = cursor.getString(cursor.getColumnIndex("password"));
			String room_name = cursor.getString(cursor.getColumnIndex("room_name"));
			String pin_code = cursor.getString(cursor.getColumnIndex("pin_code"));
			int is_Logined = cursor.getInt(cursor.getColumnIndex("logined"));
			byte[] big_Icon = cursor.getBlob(cursor.getColumnIndex("big_Icon"));
			int position = cursor.getInt(cursor.getColumnIndex("position"));
			int is_selected = cursor.getInt(cursor.getColumnIndex("selected"));
			byte[] small_Icon = cursor.getBlob(cursor.getColumnIndex("small_Icon"));
			int small_Icons_Position = cursor.getInt(cursor.getColumnIndex("small_Icons_Position"));
			int have_update = cursor.getInt(cursor.getColumnIndex("have_update"));
			int bigIcon_fromLive = cursor.getInt(cursor.getColumnIndex("bigIcon_fromLive"));
			int attribute = cursor.getInt(cursor.getColumnIndex("attribute"));
			user.setM_Account(account_name);
			user.setM_Password(password);
			user.setIs_Logined(is_Logined);
			user.setBig_Icon(big_Icon);
			user.setSmall_Icon(small_Icon);
			user.setSmallIcons_Position(small_Icons_Position);
			user.setPosition(position);
			user.setIs_Selected(is_selected);
			user.setHave_Update(have_update);
			user.setBigIcon_fromLive(bigIcon_fromLive);
			user.setAttribute(attribute);
			user.setRoomName(room_name);
			user.setPinCode(pin_code);
		}
		cursor.close();
		return user;
	}

	// 交换两个位置上的帐户数据
	public final synchronized void update(Account user1, Account user2, int p1, int p2)
	{
		// Each row keeps its position and only its contents move. The row at p1 receives user2's
		// data with position p1, and the row at p2 receives user1's data with position p2.
		// Example: p1=0 and p2=3 leave user2 at 0 and user1 at 3. The code does not check that
		// user1 and user2 really were at those positions.
		ContentValues values1 = new ContentValues();
		values1.put("account_name", user1.getM_Account());
		values1.put("password", user1.getM_Password());
		values1.put("big_Icon", user1.getBig_Icon());
		values1.put("logined", user1.getIs_Logined());
		values1.put("position", p2);
		values1.put("selected", user1.getIs_Selected());
		values1.put("small_Icon", user1.getSmall_Icon());
		values1.put("small_Icons_Position", user1.getSmallIcons_Position());
		values1.put("have_update", user1.getHave_Update());
		values1.put("bigIcon_fromLive", user1.getBigIcon_fromLive());
		values1.put("attribute", user1.getAttribute());
		values1.put("room_name", user1.getRoomName());
		values1.put("pin_code", user1.getPinCode());
		ContentValues values2 = new ContentValues();
		values2.put("account_name", user2.getM_Account());
		values2.put("password", user2.getM_Password());
		values2.put("big_Icon", user2.getBig_Icon());
		values2.put("logined", user2.getIs_Logined());
		values2.put("position", p1);
		values2.put("selected", user2.getIs_Selected());
		values2.put("small_Icon", user2.getSmall_Icon());
		values2.put("small_Icons_Position", user2.getSmallIcons_Position());
		values2.put("have_update", user2.getHave_Update());
		values2.put("bigIcon_fromLive", user2.getBigIcon_fromLive());
		values2.put("attribute", user2.getAttribute());
		values2.put("room_name", user2.getRoomName());
		values2.put("pin_code", user2.getPinCode());
		// Because this first write keeps position p1, the second selector position=p2 still
		// matches only the original p2 row. If p1 equals p2, both writes hit the same row and
		// user1's data is the one that stays.
		db.update("account_table", values2, "position=?", new String[] { String.valueOf(p1) });
		db.update("account_table", values1, "position=?", new String[] { String.valueOf(p2) });
	}

	/**
	 * Matches rows by p but writes user.getPosition() into the position column, so the row can
	 * move. For example, p=2 with a user whose position is 5 leaves that row at position 5. The
	 * return value is the number of rows changed.
	 */
	public final synchronized long update(Account user, int p)
	{
		ContentValues values = new ContentValues();
		values.put("account_name", user.getM_Account());
		values.put("password", user.getM_Password());
		values.put("big_Icon", user.getBig_Icon());
		values.put("logined", user.getIs_Logined());
		values.put("position", user.getPosition());
		values.put("selected", user.getIs_Selected());
		values.put("small_Icon", user.getSmall_Icon());
		values.put("small_Icons_Position", user.getSmallIcons_Position());
		values.put("have_update", user.getHave_Update());
		values.put("bigIcon_fromLive", user.getBigIcon_fromLive());
		values.put("attribute", user.getAttribute());
		values.put("room_name", user.getRoomName());
		values.put("pin_code", user.getPinCode());
		return db.update("account_table", values, "position=?", new String[] { String.valueOf(p) });
	}

	/**
	 * Looks up the first row with the given account name, using a local cursor; it returns null
	 * when the name is absent or after close().
	 */
	public final synchronized Account getAccountInfoByAccount(String account)
	{
		Account user = null;
		Cursor cursor = db.query("account_table", new String[] { "account_name", "password", "logined", "big_Icon", "position", "selected",
				"small_Icon", "small_Icons_Position", "have_update", "bigIcon_fromLive", "attribute", "room_name", "pin_code" }, "account_name=?",
				new String[] { account }, null, null, null);
		if ((null != cursor) && (cursor.getCount() > 0) && !onStop)
		{
			cursor.moveToFirst();
			user = new Account();
			String account_name = cursor.getString(cursor.getColumnIndex("account_name"));
			String password = cursor.getString(cursor.getColumnIndex("password"));
			String room_name = cursor.getString(cursor.getColumnIndex("room_name"));
			String pin_code = cursor.getString(cursor.getColumnIndex("pin_code"));
			int is_Logined = cursor.getInt(cursor.getColumnIndex("logined"));
			byte[] big_Icon = cursor.getBlob(cursor.getColumnIndex("big_Icon"));
			int position = cursor.getInt(cursor.getColumnIndex("position"));
			int is_selected = cursor.getInt(cursor.getColumnIndex("selected"));
			byte[] small_Icon = cursor.getBlob(cursor.getColumnIndex("small_Icon"));
			int small_Icons_Position = cursor.getInt(cursor.getColumnIndex("small_Icons_Position"));
			int have_update = cursor.getInt(cursor.getColumnIndex("have_update"));
			int bigIcon_fromLive = cursor.getInt(cursor.getColumnIndex("bigIcon_fromLive"));
			int attribute = cursor.getInt(cursor.getColumnIndex("attribute"));
			user.setM_Account(account_name);
			user.setM_Password(password);
			user.setIs_Logined(is_Logined);
			user.setBig_Icon(big_Icon);
			user.setSmall_Icon(small_Icon);
			user.setSmallIcons_Position(small_Icons_Position);
			user.setPosition(position);
			user.setIs_Selected(is_selected);
			user.setHave_Update(have_update);
			user.setBigIcon_fromLive(bigIcon_fromLive);
			user.setAttribute(attribute);
			user.setRoomName(room_name);
			user.setPinCode(pin_code);
		}
		cursor.close();
		return user;
	}

	// 获取当前帐户列表长度
	public final synchronized int getAccountsLength()
	{
		// Stays 0 for an empty table; otherwise it is set to the number of rows returned by a
		// query over all account names.
		int length = 0;
		cursor = db.query("account_table", new String[] { "account_name" }, null, null, null, null, null);
		if ((null != cursor) && (cursor.getCount() > 0))
		{
			cursor.close();
			length = cursor.getCount();
		} else
			cursor.close();
		return length;
	}

	/**
	 * Returns the first row whose selected column equals 1, or null when no row has that value or
	 * close() has run; any further selected rows are ignored.
	 */
	public final synchronized Account getSelectedAccount()
	{
		Account user = null;
		cursor = db.query("account_table", new String[] { "account_name", "password", "logined", "big_Icon", "position", "selected",
				"small_Icon", "small_Icons_Position", "have_update", "bigIcon_fromLive", "attribute", "room_name", "pin_code" }, "selected=?",
				new String[] { String.valueOf(1) }, null, null, null);
		if ((null != cursor) && (cursor.getCount() > 0) && !onStop)
		{
			cursor.moveToFirst();
			user = new Account();
			String account_name = cursor.getString(cursor.getColumnIndex("account_name"));
			String password = cursor.getString(cursor.getColumnIndex("password"));
			String room_name = cursor.getString(cursor.getColumnIndex("room_name"));
			String pin_code = cursor.getString(cursor.getColumnIndex("pin_code"));
			int is_Logined = cursor.getInt(cursor.getColumnIndex("logined"));
			byte[] big_Icon = cursor.getBlob(cursor.getColumnIndex("big_Icon"));
			int position = cursor.getInt(cursor.getColumnIndex("position"));
			int is_selected = cursor.getInt(cursor.getColumnIndex("selected"));
			byte[] small_Icon = cursor.getBlob(cursor.getColumnIndex("small_Icon"));
			int small_Icons_Position = cursor.getInt(cursor.getColumnIndex("small_Icons_Position"));
			int have_update = cursor.getInt(cursor.getColumnIndex("have_update"));
			int bigIcon_fromLive = cursor.getInt(cursor.getColumnIndex("bigIcon_fromLive"));
			int attribute = cursor.getInt(cursor.getColumnIndex("attribute"));
			user.setM_Account(account_name);
			user.setM_Password(password);
			user.setIs_Logined(is_Logined);
			user.setBig_Icon(big_Icon);
			user.setSmall_Icon(small_Icon);
			user.setSmallIcons_Position(small_Icons_Position);
			user.setPosition(position);
			user.setIs_Selected(is_selected);
			user.setHave_Update(have_update);
			user.setBigIcon_fromLive(bigIcon_fromLive);
			user.setAttribute(attribute);
			user.setRoomName(room_name);
			user.setPinCode(pin_code);
		}
		cursor.close();
		return user;
	}

	// 删除设备
	public final synchronized int deleteCamera(String account)
	{
		// Deletes every row with this account name and returns how many were removed, or 0 when
		// the name is not present.
		return db.delete("account_table", "account_name=?", new String[] { account });
	}

	// 关闭记录集和数据库
	public final synchronized void close()
	{
		// Set before the handles are released, so readers that check onStop stop building results.
		onStop = true;
		// Closes only the cursor held in the shared field; the local cursors of the lookup methods
		// are closed within those methods.
		if (null != cursor)
			cursor.close();
		if (null != db)
		{
			db.close();
			// Setting the handle to null makes a second close() skip the database close, while any
			// other method called afterwards will fail on the null handle.
			db = null;
		}
	}
}
