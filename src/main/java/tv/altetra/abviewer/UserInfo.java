/*
 * Column names for a saved-accounts table, plus a holder for a password and a save flag;
 * implementing BaseColumns adds the standard _ID and _COUNT names.
 */
package tv.altetra.abviewer;

import android.provider.BaseColumns;

public class UserInfo implements BaseColumns{
	public static final String USER_TABLE = "accounts_table";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String ISSAVED = "issaved";
	private String password;
	private int isSave;
	
	public UserInfo(){
		
	}
	
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public int getIsSave() {
		return isSave;
	}
	public void setIsSave(int isSave) {
		this.isSave = isSave;
	}
}
