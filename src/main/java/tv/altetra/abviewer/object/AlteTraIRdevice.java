/*
 * Plain holder for an IR device's learn flag, numeric UID and name; the int fields read 0 until
 * set.
 */
package tv.altetra.abviewer.object;

public class AlteTraIRdevice {
	private int isLearn;
	private int isUid;
	private String isDevName;

	public void setLearn(int learn) {
		isLearn = learn;
	}

	public int getLearn() {
		return isLearn;
	}

	public void setUid(int uid) {
		isUid = uid;
	}

	public int getUid() {
		return isUid;
	}

	public void setDevName(String devName) {
		isDevName = devName;
	}

	public String getDevName() {
		return isDevName;
	}
}
