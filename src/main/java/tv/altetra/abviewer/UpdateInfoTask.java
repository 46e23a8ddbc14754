/*
 * Posts an account id and a version string as a URL-encoded form. When the server answers HTTP 200
 * with a body of exactly "ok", the cached old version is cleared. Errors are printed and
 * swallowed.
 */
package tv.altetra.abviewer;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import tv.altetra.utils.Log;

/**
 * 该Task的功能：用来通知服务器，App是否已经更新成功了
 *  参数要求：
jid=
ard_version=
 * */
public class UpdateInfoTask extends AsyncTask<String, Void, Boolean>{

	private static final Log LOG = Log.getLog();
	private MainApplication mApp;
	public UpdateInfoTask(MainApplication app){
		mApp = app;
	}
	/**
	 * params[0] is the id and params[1] the version; fewer than two throws inside the try and is
	 * only printed. The task returns true in every case, so the result does not signal success.
	 */
	@Override
	protected Boolean doInBackground(String... params) {

		try {
			LOG.v("params[0]=" + params[0] + " lastVersion=" + params[1]);
			String postContent;
			postContent = "jid=" +URLEncoder.encode(params[0], "UTF-8") + "&"
						+ "ard_version=" + URLEncoder.encode(params[1], "UTF-8");
			byte[] postData = postContent.getBytes("UTF-8");
			URL url = new URL("http://api.camservice.example/post2/account_info");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream output = conn.getOutputStream();
			output.write(postData);

			LOG.v("conn.getResponseCode()=" + conn.getResponseCode());
			if (conn.getResponseCode() == 200) {
				// 读取返回的信息
				InputStream input = conn.getInputStream();
				String out_str = "";
				ByteArrayOutputStream bo = null;
				try {
					bo = new ByteArrayOutputStream();
					int val = input.read();
					while (val != -1) {
						bo.write(val);
						val = input.read();
					}
					// The bytes are decoded with the platform default charset, and any other body,
					// even "ok" with a trailing newline, leaves the cache unchanged.
					out_str = bo.toString();				
					bo.close();
				} catch (IOException e) {
					if (bo != null){
						bo.close();
					}
				}
				if ("ok".equals(out_str)) { 
					mApp.getCache().setOldVersion(null);
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}

}
