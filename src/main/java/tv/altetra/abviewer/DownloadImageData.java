/*
 * Downloads image bytes over HTTP and saves and reads them as files in a per-camera folder under
 * the SD save path. The constructor builds that folder from the application's camera JID node.
 * downloadResource fetches a URL into memory and returns the bytes, routing through a proxy when
 * the active mobile network reports cmwap. saveImage and readImage then write and read bytes by
 * file name in that folder. cancel stops a download by setting isStop, shutting down the client
 * and closing the stream; downloadResource also calls it itself once reading ends.
 */
package tv.altetra.abviewer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;

import tv.altetra.utils.Log;

public class DownloadImageData {
	private ByteArrayBuffer buffer;
	private InputStream inputstream;
	private DefaultHttpClient httpClient;
	private String imageUrl;
	private String imageName;
	private boolean isStop = false;
	private static final Log LOG = Log.getLog();
	/**
	 * Base folder for saved images, extended with a per-camera part in the constructor.
	 */
	private String path = SystemUtility.SD_SAVE_PATH + File.separator + "pic_alarm"
			+ File.separator;
	private Context context;

	public DownloadImageData(Context context) {
		this.context = context;
		MainApplication mApp = (MainApplication) context.getApplicationContext();
		// Appends the camera's JID node so each camera's images go to their own subfolder; mkdirs
		// creates the whole folder chain if it is missing.
		path += mApp.getCamJid().getNode() + File.separator;
		File file = new File(path);
		if (!file.exists())
			file.mkdirs();
	}

	@SuppressWarnings("deprecation")
	public byte[] downloadResource(String imageName, String imageUrl) {
		byte[] Buffer = null;
		try {
			this.imageUrl = imageUrl;
			this.imageName = imageName;
			// Clears state left by an earlier call, so a previous cancel does not stop this
			// download at once.
			isStop = false;
			buffer = null;
			HttpGet hp = new HttpGet(imageUrl);
			httpClient = new DefaultHttpClient();
			String netType = getNetType();
			// getNetType returns the network's extra info on mobile networks, and only the cmwap
			// value sends the request through a proxy.
			if(netType != null && netType.equals("cmwap")){
				HttpHost proxy = new HttpHost("10.0.0.172", 80);      //使用代理
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
		
			// Gives up after 5 seconds when connecting, and while reading after 60 seconds with no
			// data.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);     
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);     
			HttpResponse response = httpClient.execute(hp);
			if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				inputstream = response.getEntity().getContent();
				if (inputstream != null) {
					Long filesize = response.getEntity().getContentLength();
					int nSize = (int) filesize.longValue();
					buffer = new ByteArrayBuffer(1024);
					byte[] tmp = new byte[1024];
					int len;
					// isStop is checked after each read, so cancel ends the loop once the current
					// read returns.
					while ((len = inputstream.read(tmp)) != -1 && !isStop) {
						buffer.append(tmp, 0, len);
					}
				}
				// Releases the connection and stream once reading ends; this also sets isStop,
				// which the next call resets.
				cancel();
			}
			Buffer = buffer.toByteArray();
		} catch (Exception e) {
			// Failures are only printed, and the method then returns null.
			e.printStackTrace();
		}
		return Buffer;
	}

	/*
	 * 取消下载
	 */
	public synchronized void cancel() throws IOException {
		// Synchronized, so two callers cannot shut down and clear the client at the same time;
		// once httpClient is null, the shutdown step is skipped.
		if (httpClient != null) {
			isStop = true;
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}
		if (inputstream != null) {
			inputstream.close();
		}
	}

	public void saveImage(String imageName, byte[] data) {
		try {
			// Overwrites any earlier file of the same name in the camera folder.
			File file = new File(path + imageName);
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream outStream = new FileOutputStream(file);
			outStream.write(data);
			outStream.close();
			LOG.v("---------------------------保存图片成功------------------");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the camera folder has no file of that name.
	 */
	public byte[] readImage(String imageName) throws IOException {
		byte[] data = null;
		File file = new File(path + imageName);
		if (file.exists()) {
			InputStream inputstream = new FileInputStream(file);
			ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
			byte[] tmp = new byte[1024];
			int len;
			while ((len = inputstream.read(tmp)) != -1) {
				buffer.append(tmp, 0, len);
			}
			inputstream.close();
			data = buffer.toByteArray();
		}
		return data;
	}

	/**
	 * Unlike saveImage and readImage, this uses the name as the whole path instead of joining it
	 * to the camera folder.
	 */
	public boolean compare(String imageName) {
		boolean b = false;
		File file = new File(imageName);
		if (file.exists())
			b = true;
		return b;
	}
	
    /**
     * Returns the type name for Wi-Fi, the network's extra info for other types, or null when no
     * network is active.
     */
    public String getNetType(){
		String nettype = null;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = connectivityManager.getActiveNetworkInfo();
		if(mobNetInfo != null)
		{
			if(mobNetInfo.getType() == ConnectivityManager.TYPE_WIFI)    //判断网络类型，若是wifi类型，则返回wifi
			{
				nettype = mobNetInfo.getTypeName();
			}else
			{
				nettype = mobNetInfo.getExtraInfo();    //如果为移动网络，则返回代理方式名，cmwap或cmnet
			}
		}
		return nettype;
	}
}
