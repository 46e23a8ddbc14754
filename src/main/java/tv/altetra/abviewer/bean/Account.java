/*
 * Describes one saved account: its login name, password, room name, position, icons, PIN and
 * device type. The string constants name the database table and its columns. The int fields hold
 * flags for login, selection and firmware updates. The password is stored in an "@#"-prefixed
 * Base64 form when set through setM_Password, and getM_Password turns that form back into plain
 * text. Both password methods throw NullPointerException on a null password.
 */
package tv.altetra.abviewer.bean;

import android.provider.BaseColumns;
import android.util.Base64;

//用户信息
public class Account implements BaseColumns{
	
	/**
	 * Names of the table and its columns for these fields; BaseColumns also supplies the _ID and
	 * _COUNT column names.
	 */
	public final static String ACCOUNT_TABLE_NAME="account_table";
	public final static String ACCOUNT_NAME="account_name";
	public final static String PASSWORD="password";
	public final static String ROOM_NAME="room_name";
	public final static String POSITION="position";   //该账号设备的位置
	public final static String BIG_ICON="big_Icon";  //用户头像(byte数组)
	public final static String SMALL_ICON="small_Icon"; //用户头像(byte数组)
	public final static String LOGINED="logined"; //账号是否登录成功
	public final static String SELECTED="selected"; //账号是否已选择
	public final static String UPDATE="have_update"; //固件是否已更新
	public final static String PINCODE="pin_code";   //pin码
	public final static String ATTRIBUTE="attribute";  //设备类型
	public final static String SMALL_ICONS_POSITION ="small_Icons_Position";
	public final static String BIGICON_FROMLIVE ="bigIcon_fromLive";
	
	/**
	 * Holds plain text or the "@#"-prefixed Base64 form, depending on whether the value came from
	 * the constructor, the setter or an earlier getter call.
	 */
	private String m_Account;
	private String m_Password;
	private String pinCode;
	private int have_Update;  //是否有新的固件更新
	private byte[] big_Icon;
	private byte[] small_Icon;
	private int is_Logined;  //是否已登录
	private int position;
	private int is_Selected;  //是否已选择
	private String roomName ;
	private int smallIconsPosition;
	private int bigIcon_fromLive;
	private int attribute;
	
	/**
	 * Stores the password as given, without the "@#" encoding. The getter then returns it
	 * unchanged unless it happens to contain "@#".
	 */
	public Account(String account,String password){
		m_Account=account;
		m_Password=password;
	}
	
	public Account(){
		
	}
	
	public String getM_Account() {
		return m_Account;
	}
	
	public void setM_Account(String m_Account) {
		this.m_Account = m_Account;
	}
	/**
	 * If the stored value contains "@#", drops the first two characters and Base64-decodes the
	 * rest with the platform default charset. It then overwrites the field with the plain text, so
	 * later calls skip decoding. A stored "@#YWJj" comes back as "abc".
	 */
	public String getM_Password() {
		
		//本地密码需要解密
		if(m_Password.contains("@#")){   //已加密
			byte[] bstr = Base64.decode(m_Password.substring(2) , Base64.DEFAULT);
			String mPwd = new  String(bstr);
			m_Password = mPwd;  
		}
		
		return m_Password;
	}
	
	public String getPinCode() {
		return pinCode;
	}
	
	public void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}
	
	/**
	 * A non-empty password is Base64-encoded with Base64.DEFAULT, which ends the text with a line
	 * break, and is prefixed with "@#". For example, "abc" is stored as "@#YWJj" plus that line
	 * break. An empty string is stored as is.
	 */
	public void setM_Password(String m_Password) {
		
		
		//将密码加密
		if(m_Password.length()>0){
			String mPwd = Base64.encodeToString(m_Password.getBytes(),Base64.DEFAULT);
			m_Password = "@#"+mPwd; 
		}
		
		this.m_Password = m_Password;
	}

	public int getHave_Update() {
		return have_Update;
	}
	public void setHave_Update(int have_Update) {
		this.have_Update = have_Update;
	}
	public byte[] getBig_Icon() {
		return big_Icon;
	}
	public void setBig_Icon(byte[] big_Icon) {
		this.big_Icon = big_Icon;
	}
	public byte[] getSmall_Icon() {
		return small_Icon;
	}
	public void setSmall_Icon(byte[] small_Icon) {
		this.small_Icon = small_Icon;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	
	public int getIs_Logined() {
		return is_Logined;
	}
	public void setIs_Logined(int is_Logined) {
		this.is_Logined = is_Logined;
	}
	public int getIs_Selected() {
		return is_Selected;
	}
	public void setIs_Selected(int is_Selected) {
		this.is_Selected = is_Selected;
	}
	public String getRoomName() {
		return roomName;
	}
	public  void setRoomName(String roomName) {
		this.roomName = roomName;
	}
	
	public  void setSmallIcons_Position(int smallIcons_Position) {
		smallIconsPosition = smallIcons_Position;
	}
	public  int getSmallIcons_Position() {
		return smallIconsPosition;
	}
	public  void setBigIcon_fromLive(int isLive) {
		bigIcon_fromLive = isLive;
	}
	public  int getBigIcon_fromLive() {
		return bigIcon_fromLive;
	}
	public  void setAttribute(int deviceType) {
		attribute  = deviceType;
	}
	public  int getAttribute() {
		return attribute ;
	}
	
}
