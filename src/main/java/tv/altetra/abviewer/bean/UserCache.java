/*
 * Holds the state of the current connection: account name, password, server and domain, IP
 * addresses, login status and time, camera status, alarm count and a device-info map. Server and
 * domain fall back to built-in defaults whenever they are null. toFullJID and toCamFullJID build
 * "name@domain/resource" strings from these fields. Login status starts as "logout" until
 * setLogin_statu changes it.
 */
package tv.altetra.abviewer.bean;

import java.util.HashMap;

/**
 * 当前连接用户属性信息
 */
public class UserCache {

	/**
	 * Fallbacks that getmServer, getmDomain and toCamFullJID write into their fields when those
	 * fields are null.
	 */
	private static final String DEFAULT_SERVER = "cn1.camserver.example";
	private static final String DEFAULT_DOMAIN = "camserver.example";
	private static final String DEFAULT_RESOURCE = "useragent";
	
	private String accountName; 
	private String password; 
	private String resource; 
	private String mServer;  //服务器地址
	private String mServer_IP;
	private String mClient_IP;
	private String mDomain;
	private String camResource;
	private String fullJid;
	private String login_statu  = "logout";  //默认退出状态
	private String login_time;  //登录时刻
	private String camera_statu;
	private HashMap<String, String> device_info_map;  //设备信息
	private int alarmCount=0;
    
	public UserCache(){
		device_info_map = new HashMap<String, String>();
	}
	
	/**
	 * Keeps the caller's map object itself, so later changes through either reference are seen by
	 * both.
	 */
	public UserCache(HashMap<String, String> map){
		device_info_map = map;
	}
	
	public String getLogin_statu() {
		return login_statu;
	}
	
	public String getLogin_time() {
		return login_time;
	}
	public void setLogin_time(String time) {
		login_time = time;
	}
	/**
	 * 设置报警消息数目
	 * @param count 
	 */
	public void setAlarmCount(int count) {
		alarmCount = count;
	}
	
	public int getAlarmCount() {
		return alarmCount;
	}
	/**
	 * 登录或退出：login_statue{"login","logout"}
	 * @param login_statue
	 */
	public void setLogin_statu(String login_statue) {
		login_statu = login_statue;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getAccountName() {
		return accountName;
	}
	public void setAccountName(String node) {
		accountName = node;
	}
	public String getResource() {
		return resource;
	}
	public void setResource(String resource) {
		this.resource = resource;
	}	
	public void setCamResource(String resource){
		camResource = resource;
	}
	public HashMap<String, String> getDevice_info_map() {
		return device_info_map;
	}
	public void setDevice_info_map(HashMap<String, String> device_info_map) {
		this.device_info_map = device_info_map;
	}
	/**
	 * Fills in the default the first time it is read while null. Setting null later makes the next
	 * read restore the default.
	 */
	public String getmServer() {
		if (mServer==null) {
			mServer = DEFAULT_SERVER;
		}
		return mServer;
	}
	public void setmServer(String str) {
		mServer = str;
	}
	
	public String getServer_IP() {
		return mServer_IP;
	}
	public void setServer_IP(String mIP) {
		this.mServer_IP = mIP;
	}
	public String getClient_IP() {
		return mClient_IP;
	}
	public void setClient_IP(String mIP) {
		this.mClient_IP = mIP;
	}
	public String getmDomain() {
		if (mDomain ==null) {
			mDomain = DEFAULT_DOMAIN;
		}
		return mDomain;
	}
	public void setmDomain(String domain) {
		mDomain = domain;
	}
	public String getCamera_statu() {
		return camera_statu;
	}
	public void setCamera_statu(String camera_statu) {
		this.camera_statu = camera_statu;
	}
	public void setFullJID(String fullid) {
		fullJid = fullid;
	}
	
	public String toFullJID() {
		String result = null;
		if (resource == null) {
			if(fullJid!=null){
				result = fullJid;
			}
			
		} else {
			
			StringBuilder b = new StringBuilder();
			if (accountName != null) {
				b.append(accountName).append('@');
			}
			b.append(getmDomain());
			if (resource != null) {
				b.append('/').append(resource);
			}
			result = b.toString();
		}
		return result;
	}
	/**
	 * Sets the camera resource to the default the first time it is needed and keeps it. It then
	 * builds the ID the same way as toFullJID, so an unset account gives
	 * "camserver.example/useragent".
	 */
	public String toCamFullJID() {

		if (camResource == null) {
			camResource = DEFAULT_RESOURCE;
		}
		StringBuilder b = new StringBuilder();
		if (accountName != null) {
			b.append(accountName).append('@');
		}
		b.append(getmDomain());
		if (camResource != null) {
			b.append('/').append(camResource);
		}
		return b.toString();
	}
	
	
}
