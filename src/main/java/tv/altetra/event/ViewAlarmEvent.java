/*
 * Holds an alarm message as a JSON string together with a UserCache; both can be replaced through
 * setters after construction.
 */
package tv.altetra.event;

import tv.altetra.abviewer.bean.UserCache;

public class ViewAlarmEvent {

	private String mJsonstr;
	private UserCache mUser;

	public ViewAlarmEvent(String jsonstr, UserCache user) {
		mJsonstr = jsonstr;
		mUser = user;
	}

	public void setAlarmMsg(String jsonstr) {
		mJsonstr = jsonstr;
	}

	public String getAlarmMsg() {
		return mJsonstr;
	}

	public void setUser(UserCache user) {
		mUser = user;
	}

	public UserCache getUser() {
		return mUser;
	}

}
