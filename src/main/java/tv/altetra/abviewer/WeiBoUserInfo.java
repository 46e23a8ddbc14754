/*
 * Plain holder for one Weibo account: user id, screen name, password, avatar image bytes, access
 * token with its expiry value, the camera jid it is tied to, and a description. Each getter and
 * setter returns or stores its field as given, with no checks or conversion.
 */
package tv.altetra.abviewer;

/**
 * One Weibo login as kept in weibo_table.
 */
public class WeiBoUserInfo {
	private String UID;
	private String screenName;
	private String password;
	/**
	 * The array reference itself is kept, so later changes to it by the caller show here.
	 */
	private byte[] img;
	private String token;
	private long expire_in;
	private String cameraJid;
	private String description;

	public String getUID() {
		return UID;
	}

	public void setUID(String uID) {
		UID = uID;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public byte[] getImg() {
		return img;
	}

	public void setImg(byte[] img) {
		this.img = img;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getExpire_in() {
		return expire_in;
	}

	public void setExpire_in(long expire_in) {
		this.expire_in = expire_in;
	}

	public String getCameraJid() {
		return cameraJid;
	}

	public void setCameraJid(String cameraJid) {
		this.cameraJid = cameraJid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
