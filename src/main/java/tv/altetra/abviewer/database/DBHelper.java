/*
 * Opens the app's SQLite file and builds its three tables, each keyed by an autoincrementing _id,
 * the first time the file is created; SQLiteOpenHelper runs onCreate only when the file does not
 * exist yet.
 */
package tv.altetra.abviewer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite file: the cameras (account_table, DBTool), Weibo logins (weibo_table) and
 * saved app accounts (accounts_table, DBUserInfo).
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "altetra.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade only
     * when it is higher, so changing the statements in onCreate alone does not alter an existing
     * file.
     */
    private static final int DB_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Flags such as logined, selected and have_update are INTEGER columns, since SQLite has no
        // boolean type.
        db.execSQL("CREATE TABLE account_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " account_name TEXT, password TEXT, big_Icon BLOB, logined INTEGER,"
                + " position INTEGER, selected INTEGER, small_Icon BLOB,"
                + " small_Icons_Position INTEGER, have_update INTEGER, bigIcon_fromLive INTEGER,"
                + " attribute INTEGER, room_name TEXT, pin_code TEXT)");
        db.execSQL("CREATE TABLE weibo_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " weibo_uid TEXT, screenName TEXT, password TEXT, img BLOB, token TEXT,"
                + " expire_in TEXT, camera_jid TEXT, description TEXT)");
        db.execSQL("CREATE TABLE accounts_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " username TEXT, password TEXT, issaved INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
