/*
 * Static helpers for an Android viewer app that read device and storage facts, format times,
 * download files and images, and manage accounts. The account methods log into an OpenFire server
 * through OpenFireUser, read the friend roster to decide whether a Weibo-linked account is paired
 * with a device, and always log out afterwards. The Weibo methods query the user profile
 * asynchronously and write the result, with a scaled avatar, into the local DBUserInfo database.
 * The paths, the cached CPU architecture and the status codes are static state shared across all
 * callers.
 */
package tv.altetra.abviewer;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import tv.altetra.rinch.R;
import tv.altetra.utils.CustomizationVersion;
import tv.altetra.utils.Log;
import tv.altetra.utils.MemoryCache;
import tv.altetra.xmpp.JID;

public class SystemUtility
{
	/**
	 * Status codes returned only by isBound: 16 means the login worked but the roster is empty, 17
	 * means it has at least one friend, and 18 means the login failed or threw.
	 */
	private static final int FRIEND_ALREADY_DEL = 16;
	private static final int HAS_FRIEND = 17;
	private static final int LOGIN_FAILL_BY_OPENFIRE = 18;
	
	public static String EXIT_APPLICATION = "exit";

	/**
	 * Returned unchanged by getTempPath; being a protected non-final static, it can be reassigned
	 * elsewhere.
	 */
	protected static String sTempPath = "/data/local/tmp";

	public native static int setenv(String name, String value, boolean cover);

	//
	// get arm architecture
	//
	private static final Log LOG = Log.getLog();
	/**
	 * Cached result of getArmArchitecture; -1 marks that /proc/cpuinfo has not been read yet, so
	 * the file is parsed at most once per process.
	 */
	private static int sArmArchitecture = -1;
	
	/**
	 * Computed once at class load from the external storage root plus the customization path,
	 * whether or not the card is mounted then.
	 */
	public static final String SD_SAVE_PATH = Environment
			.getExternalStorageDirectory().getPath()
			+ CustomizationVersion.getPackagePath();
	
	public static final String SD_SAVE_PIC_PATH = Environment
			.getExternalStorageDirectory().getPath();

	/**
	 * Scans /proc/cpuinfo for a "CPU architecture: N" line and returns only its first digit, so
	 * "7" and "7 (v7l)" both give 7; any failure, including reaching end of file, falls back to 6
	 * and is cached.
	 */
	public static int getArmArchitecture()
	{

		int arch = 6;

		if (sArmArchitecture != -1) {
			arch = sArmArchitecture;
		} else {

			try {
				FileInputStream is = new FileInputStream("/proc/cpuinfo");
				InputStreamReader ir = new InputStreamReader(is);

				BufferedReader br = new BufferedReader(ir);
				try {
					String nameProcessor = "CPU architecture";
					while (true) {
						String line = br.readLine();
						// Lines without exactly one colon are skipped; at end of file readLine
						// returns null and split throws, which the outer catch turns into 6.
						String[] pairs = line.split(":");
						if (pairs.length != 2)
							continue;

						String key = pairs[0].trim();
						String val = pairs[1].trim();
						if (key.compareToIgnoreCase(nameProcessor) == 0) {
							String archDigits = val.substring(0, 1);
							arch = Integer.parseInt(archDigits);
							break;
						}
					}
				} finally {
					br.close();
					ir.close();
					is.close();
					// Storing in finally caches the value even when parsing throws, so later calls
					// skip the file.
					sArmArchitecture = arch;
					if (sArmArchitecture == -1)
						sArmArchitecture = 6;
				}

			} catch (Exception e) {
				sArmArchitecture = 6;
			}
			arch = sArmArchitecture;
		}

		return arch;
	}

	//
	// get android sdk build version code
	//
	public static int getSDKVersionCode()
	{
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Returns the external storage root when mounted, otherwise the filesystem root "/".
	 */
	public static String getExternalStoragePath()
	{
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在

		if (sdCardExist) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			return "/";
		}
	}

	//
	// get use SavePath
	//
	public static String getSDPath()
	{
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // sd卡是否存在
		String Dir = null;
		if (sdCardExist) {
			Dir = SD_SAVE_PATH;
		} else {
			Dir = "/mnt/sdcard";
		}
		return Dir;
	}
	
	//
	// get use SavePic path
	//
	public static String getSDPathPic()
	{
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // sd卡是否存在
		String Dir = null;
		if (sdCardExist) {
			Dir = SD_SAVE_PIC_PATH;
		} else {
			Dir = "/mnt/sdcard";
		}
		return Dir;
	}
	
	//
	// get drawable id by drawable name
	//
	public static int getDrawableId(String name)
	{
		int id = -1;
		try {
			Class<?> clz = Class.forName(R.drawable.class.getName());
			Field field = clz.getField(name);
			id = field.getInt(new R.drawable());
		} catch (Exception e) {

		}
		return id;
	}

	//
	// reallor array objects
	//
	public static Object realloc(Object array, int newSize)
	{
		final int oldSize = Array.getLength(array);
		final Class<?> componentType = array.getClass().getComponentType();
		final Object newArray = Array.newInstance(componentType, newSize);
		final int preserveLength = Math.min(oldSize, newSize);
		if (preserveLength > 0)
			System.arraycopy(array, 0, newArray, 0, preserveLength);
		return newArray;
	}

	/**
	 * Integer division splits milliseconds into h:m:s, for example 3723000 ms gives 3723 s, 62 min
	 * and 1 h, shown as 01:02:03; hours are not wrapped, and a negative input shows "--:--:--".
	 */
	public static String getTimeString(int millis)
	{
		String timeString;
		if (millis < 0) {
			timeString = String.format("--:--:--");
		} else {
			int seconds = millis / 1000;
			int minutes = seconds / 60;
			int hours = minutes / 60;
			seconds = seconds % 60;
			minutes = minutes % 60;
			timeString = String.format("%02d:%02d:%02d", hours, minutes,
					seconds);
		}
		return timeString ;
	}

	public static String getTempPath()
	{
		return sTempPath;
	}

	/**
	 * Returns true only after a 200 response has been fully written to localPath; any other status
	 * returns false without creating the file, and an IOException also yields false.
	 */
	public static boolean simpleHttpGet(String url, String localPath)
	{
		boolean result = false;
		try {
			HttpGet httpRequest = new HttpGet(url);
			httpRequest.setHeader("Accept-Encoding", "gzip");
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				final HttpEntity entity = httpResponse.getEntity();
				final Header encoding = entity.getContentEncoding();

				InputStream instream = entity.getContent();
				// Gzip was requested in the header, but the stream is unwrapped only when the
				// response actually declares gzip content encoding.
				if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
					instream = new GZIPInputStream(instream);
				}
				OutputStream outstream = new FileOutputStream(localPath);

				byte[] buffer = new byte[4096];
				int count = -1;
				// read returns -1 at end of stream, which ends the copy.
				while ((count = instream.read(buffer)) > 0) {
					outstream.write(buffer, 0, count);
				}
				outstream.close();
				instream.close();

				result = true;
			}
		} catch (IOException e) {
			result = false;
		}
		return result;
	}

	public static boolean ValidationPWD(JID jid, String pwd)
	{
		return ValidationPWD(jid.getNode(), pwd, jid.getDomain());
	}
	
	public static boolean ValidationPWD(JID jid, String pwd,String mServer)
	{	
		return ValidationPWD(jid.getNode(), pwd,mServer);
	}
	/**
	 * Opens a throwaway OpenFire session only to test the credentials and logs out immediately, so
	 * the result is just whether the login succeeded.
	 */
	public static boolean ValidationPWD(String username, String pwd,String mServer)
	{
		OpenFireUser mOpenFireUser = new OpenFireUser(username, pwd, "ios",mServer);
		boolean login = mOpenFireUser.login();
		mOpenFireUser.logout();//没客户端链接服务器，关闭检验连接
		return login;
	}
	public static int hasNoFriend(JID jid, String pwd,String mServer)
	{	
		return hasNoFriend(jid.getNode(), pwd,mServer);
	}
	public static int hasNoFriend(JID jid, String pwd)
	{
		return hasNoFriend(jid.getNode(), pwd, jid.getDomain());
	}

	/**
	 * 判断用户密码是否正确，是否完成绑定，即是否有设备
	 * @param username
	 * @param pwd
	 * @param mServer
	 * @return 1:用户名密码正确，用户绑定过设备  0：用户密码正确。没有绑定过设备 2：用户名密码错误登录失败
	 */
	public static int hasNoFriend(String username, String pwd,String mServer)
	{
		int isBound =2;
		boolean login = false;
		OpenFireUser mOpenFireUser = new OpenFireUser(username, pwd, "ios",mServer);
		login = mOpenFireUser.login();

		if (login) {
			try {
				Collection<String> names = mOpenFireUser.getFriends().keySet();
				if (username.startsWith("sina_")) {
					for (String name : names){
						LOG.v("username = "+username+" friends name is "+name+" server name ="+mServer);
							if (name != null && name.endsWith("altetra.tv")) {
								return 1;
							}
					}
				} else {
					for (String name : names){
						LOG.v("username = "+username+" friends name is "+name+" server name ="+mServer);
						if (name != null   && name.startsWith("sina_")) {
							return 1;
							}
					}
				}
				LOG.v("have no friend  sianaccount or camera!");
				isBound =0;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mOpenFireUser.logout();//没客户端链接服务器，关闭检验连接
			}
		}
		   return isBound;
	}
	

	/**
	 * Returns 1 when any roster name starts with friendName, 2 when the login worked but none
	 * matched, and 0 when the login failed or an exception occurred.
	 */
	public static int isEachFriends(String username, String pwd,
			String friendName,String mServer,MemoryCache mCache)
	{
		int eachFriend = 0;
		OpenFireUser mOpenFireUser = new OpenFireUser(username, pwd, "ios",
				mServer);
		boolean login = false;
		try {
			login = mOpenFireUser.login();

			if (login) {

				Collection<String> names = mOpenFireUser.getFriends().keySet();

				for (String name : names){
					if (name != null) {
						LOG.v("username = "+username+" friends name is "+name+" server name ="+mServer);
						if (name.startsWith(friendName)) {
							return 1;
						}
						// Stores the node part (before "@") of the Weibo-side partner under
						// "temp_" + username. Each qualifying name overwrites the previous one, so
						// the last one seen wins, and a name without "@" makes substring throw,
						// which gives 0.
						if (username.startsWith("sina_")) {
							name = name.substring(0, name.indexOf("@"));
							mCache.set("temp_" + username, name);

						} else if (name.startsWith("sina_")) {
							name = name.substring(0, name.indexOf("@"));
							mCache.set("temp_" + username, name);
						}
					}
				}
				eachFriend = 2;
				LOG.v("not EachFriend!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mOpenFireUser.logout();
		}
		return eachFriend;
	}

	/**
	 * Wipes the stored username, password, UID and third-party password from the app cache before
	 * running the same cleanup as exit.
	 */
	public static void exitAndClearDate(MainApplication app, Context context)
	{

		Cache mCache = app.getCache();
		mCache.setUsername(null);
		mCache.setPassword(null);
		mCache.setUID(null);
		mCache.setThirdPsd(null);
		
		deleteABViewFile(context);
	}

	public static void exit(Context context)
	{
		deleteABViewFile(context);
	}

	/**
	 * 比较版本号大小（按字符串字典序比较）
	 * @param ver_str
	 * @param new_verstr
	 * @return 负数 ver_str < new_verstr，0 ver_str == new_verstr，正数 ver_str > new_verstr
	 */
	public static long compareVersion(String ver_str, String new_verstr)
	{
		return ver_str.compareTo(new_verstr);
	}

	/**
	 * Cancels notification id 78 on the calling thread, then deletes the downloaded package file
	 * under SD_SAVE_PATH on a background thread so the caller does not wait for file I/O.
	 */
	private static void deleteABViewFile(Context context)
	{
		
		final Context mContext = context;
		// 删除通知
		final NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(78);
		// 后台删除已下载的安装包
		new Thread(new Runnable(){
			public void run(){
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){   
					String apk_full_url = "";
					if(apk_full_url != null){
						int index = apk_full_url.lastIndexOf("/");
						String apk_name = "";
						if(index >= 0 && index < apk_full_url.length()
								&& apk_name.length() < 6){
							apk_name = apk_full_url.substring(index, apk_full_url.length());
						}
						File destDir = new File(SD_SAVE_PATH);
						if(destDir.exists()){
							File destFile = new File(destDir.getPath() + "/" + apk_name);
							if(destFile.exists() && !destFile.delete()){
								LOG.i("delete ABView_release.apk fail.");
							}
						}
					}
				}
			}
		}).start();
	}
	
	/**
	 * Returns an empty string when the version name is missing or blank, and also when the package
	 * lookup throws.
	 */
	public static String getAppVersionName(Context context)
	{
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * createInstance must be called before CookieManager is used on older Android versions; every
	 * cookie in the WebView store is then removed.
	 */
	public static void clearCookies(Context context){
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		//清cookies
		cookieManager.removeAllCookie();
	}
	
	
	/**
	 * 添加微博用户信息到数据库（只限第一次添加绑定）
	 * @param camera_jid
	 */
	public static void SaveWeiBoName(String uid,final String camera_jid,
			final String sina_account,final String mPsd,final Oauth2AccessToken accessToken,final Context context)
	{
		
		UsersAPI mUserApi = new UsersAPI(accessToken);
	    mUserApi.show(Long.parseLong(uid), new RequestListener(){

			@Override
			public void onIOException(IOException ex)
			{
			}
			@Override
			public void onError(WeiboException ex)
			{
			}
			@Override
			public void onComplete(String combinedId)
			{ 
				DBUserInfo dbUserInfo = new DBUserInfo(context);
                try {
                	//每次成功绑定后，判断数据库有没此微博账户
                	if(dbUserInfo.getUserInfoBySinaUID(sina_account) != null){
                		return;
                	}
                	
					JSONObject jsonObject = new JSONObject(combinedId);
					String screenName =jsonObject.getString("screen_name");
					String description =jsonObject.getString("description");
					if("".equals(description)){
						description = context.getResources().getString(R.string.weibo_default_description);
						
					}
					String profile_image_url = jsonObject.getString("profile_image_url");
					
					// Falls back to the bundled default picture when the download fails, then
					// stores the avatar as lossless PNG bytes.
					Bitmap bitmap = getImage(profile_image_url);
					WeiBoUserInfo weibouser = new WeiBoUserInfo();
					if(bitmap == null){
						bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.defaultweibopicture);
					}
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					byte[] buf = outputStream.toByteArray();
					
					weibouser.setImg(buf);
					weibouser.setUID(sina_account);
					weibouser.setPassword(mPsd);
					weibouser.setScreenName(screenName);
					weibouser.setToken(accessToken.getToken());
					weibouser.setExpire_in(accessToken.getExpiresTime());
					weibouser.setCameraJid(camera_jid);
					weibouser.setDescription(description);
					dbUserInfo.insertUserInfo(weibouser);
				} catch (JSONException e) {
					e.printStackTrace();
				}finally{
					dbUserInfo.close();
				}   
			}
		});
	}
	
	/**
	 * 微博账号信息刷新( 用户名，密码没改变，只是用户名对应的点击修改其它信息都改变了)
	* @param weiboUserinfo
	 */
	public static void refreshWeiboName(final WeiBoUserInfo weiboUserinfo,final Context context){
		
		Oauth2AccessToken accessToken = new Oauth2AccessToken();
		accessToken.setToken(weiboUserinfo.getToken());
		accessToken.setExpiresTime(weiboUserinfo.getExpire_in());
		UsersAPI mUserApi = new UsersAPI(accessToken);
		
		String sina_UID =weiboUserinfo.getUID();
		// The numeric Weibo id is the text after the last underscore, for example "sina_12345"
		// gives 12345; a non-numeric suffix makes parseLong throw before any request is sent.
		String realUID = sina_UID.substring(sina_UID.lastIndexOf("_")+1);
		mUserApi.show(Long.parseLong(realUID), new RequestListener(){

			@Override
			public void onIOException(IOException ex)
			{
			}
			@Override
			public void onError(WeiboException ex)
			{
			}
			@Override
			public void onComplete(String combinedId)
			{ 
				DBUserInfo dbUserInfo = new DBUserInfo(context);
                try {
					JSONObject jsonObject = new JSONObject(combinedId);
					String screenName =jsonObject.getString("screen_name");
					String profile_image_url = jsonObject.getString("profile_image_url");
					String description =jsonObject.getString("description");
					if("".equals(description)){
						description = context.getResources().getString(R.string.weibo_default_description);
						
					}
					Bitmap bitmap = getImage(profile_image_url);
					WeiBoUserInfo weibouser = new WeiBoUserInfo();
					if(bitmap == null){
						bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.defaultweibopicture);
					}
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					byte[] buf = outputStream.toByteArray();
					
					  
					weibouser.setImg(buf);
					weibouser.setUID(weiboUserinfo.getUID());
					weibouser.setPassword(weiboUserinfo.getPassword());
					weibouser.setScreenName(screenName);
					weibouser.setToken(weiboUserinfo.getToken());
					weibouser.setExpire_in(weiboUserinfo.getExpire_in());
					weibouser.setCameraJid(weiboUserinfo.getCameraJid());
					weibouser.setDescription(description);
					
					dbUserInfo.updataWeiboAccount(weibouser);
				} catch (JSONException e) {
					e.printStackTrace();
					LOG.i("delete ABView_release.apk fail.");
				}finally{
					dbUserInfo.close();
				}   
			}
		});	
	}
	
	
	/**
	 * 微博账户是否绑定设备
	 */
	public static int isBound(String item_sinaUID,String item_sinaPWD,String mServer,Context context){
		
		int eachFriend = LOGIN_FAILL_BY_OPENFIRE;
		OpenFireUser mOpenFireUser = new OpenFireUser(item_sinaUID, item_sinaPWD, "ios",mServer);
		DBUserInfo dbUserInfo = new DBUserInfo(context);
		boolean isBound = false;
		try {
			isBound = mOpenFireUser.login();
			if(isBound){
				int netSize = mOpenFireUser.getFriends().size();
				if (netSize == 0)
				{  
					//密码正确但未绑定
					eachFriend = FRIEND_ALREADY_DEL;
				}
				else{
						//密码正确 且有绑定
						Collection<String> accounts= mOpenFireUser.getFriends().keySet();
						// Writes the node part (before "@") of each friend name into the database
						// for this account, one update per friend.
						for (String JID_name: accounts) {
							if(JID_name != null){
								String sina_account = JID_name.substring(0, JID_name.indexOf("@"));

								dbUserInfo.updataWeiboAccount(item_sinaUID,sina_account);
							}
						}
						eachFriend = HAS_FRIEND;
					  }
			}else{
				LOG.v("Verification bind  but login fail");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			dbUserInfo.close();
			mOpenFireUser.logout();
		}
		return eachFriend;
	}
	
	/**图片放大*/
	private static Bitmap getImage(String imageurl){
		Bitmap newbmp = null;
		try {
			
			URL url = new URL(imageurl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();  
            InputStream is = conn.getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(is);
            Matrix matrix = new Matrix();
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            float w = 2.00f;
            float h = 2.00f;
            matrix.postScale(w, h);
            newbmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
            
		} catch (Exception e) {
			e.printStackTrace();
		}
		 		return newbmp;
	}
	
	/** 刪除微博账号 */
	public static void deleteWeiBoAccount(String sina_uid,Context context){
		DBUserInfo dbUserInfo = new DBUserInfo(context);
		dbUserInfo.deleteWeiboAccount(sina_uid);
		dbUserInfo.close();
	}
	
	/**
	 * Mixes each byte from getBytes (platform default charset) into a running int with shifts,
	 * addition and XOR; int overflow wraps, and the final mask clears the sign bit so the result
	 * is never negative.
	 */
	public static int getStringHash(String str){
		
		 byte[] t = str.getBytes();  
		    int hash  = 0x4E67C6A7;  
		    for (int i = 0;i < t.length;i++) {  
		        hash ^= ((hash << 5) + t[i] + (hash >> 2));
		    }  
		      
		    return hash & 0x7FFFFFFF;
	}
	/**
	 * Reverses the characters, for example "abc" becomes "cba".
	 */
	public static String getReverse(String str){
		StringBuffer stringBuffer = new StringBuffer(str);
		return stringBuffer.reverse().toString();
	}

}
