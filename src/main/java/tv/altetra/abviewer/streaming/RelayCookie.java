/*
 * Gets an auth cookie for one jid, first from a private file less than an hour old and otherwise
 * by posting the jid and password as JSON to the auth server. A successful reply's set-cookie
 * header value is written to the file, read back and handed to the subclass through onCookieGot; a
 * failed request or a reply other than success is only logged and onCookieGot is not called. The
 * static save, load and delete helpers share the file name jid plus ".cookie" in the app's files
 * directory, so they work without an instance.
 */
package tv.altetra.abviewer.streaming;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tv.altetra.utils.Log;

public abstract class RelayCookie  {
	
	private static final Log LOG = Log.getLog();
	
	static final  String AUTH_SERVER_URL  = "https://relay.example:3399/auth";
	final Context mContext;
	final String mJid;
	final String mPassword;
	
	/**
	 * When a stored cookie is found, onCookieGot runs inside this constructor, before any subclass
	 * constructor body or field initializer has run; otherwise the request starts here and the
	 * callback comes later on the looper's thread.
	 */
	public RelayCookie(final Context context, final Looper looper, final String jid, final String password) {
		mContext = context;
		mJid = jid;
		mPassword = password;
		
		String cookie = RelayCookie.load(mContext, mJid);
		LOG.v("RelayCookie.init(). cookie found: " + (cookie != null));
		if (cookie != null) {
			onCookieGot(mJid, cookie);
		} else {
			this.download(looper);
		}
		
	}
	
	public abstract void onCookieGot(final String jid, final String cookie);
	
	private boolean download(final Looper looper) {
		 StringEntity entity = null;
		 
	        try {
	        	JSONObject jobj = new JSONObject();
				jobj.put("passwd", mPassword);
				jobj.put("jid", mJid);
				entity = new StringEntity(jobj.toString());

	        } catch (UnsupportedEncodingException e) {
	        		LOG.e("download(). UnsupportedEncodingException");
	        } catch(JSONException e) {
	        		LOG.e("download(). JSONException");
	        }
	        
	        // The false flag keeps the client's default certificate checks, with 80 and 443 as the
	        // HTTP and HTTPS ports.
	        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
	        client.addHeader("Content-Type", "application/json");
		client.addHeader("Accept", "application/json");
	        

	        // The handler is bound to the given looper, so onSuccess and onFailure run on that
	        // looper's thread.
	        client.post(null, AUTH_SERVER_URL, entity, "application/json", new AsyncHttpResponseHandler(looper) {
	       
	           @Override
	            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	                String response = new String(responseBody);
	                LOG.w("onSuccess. response: " + response);
	                
	                try {
	                		JSONObject jobj = new JSONObject(response);
	                		String return_field = jobj.getString("return");
	                		// Only a JSON body whose "return" field is exactly "succeed" counts;
	                		// any other value, a missing field or a non-JSON body ends in a log
	                		// line with no callback.
	                		if (return_field.equals("succeed")) {
	                			LOG.v("Succeed to get the auth cookie");
	                			RelayCookie.save(mContext, mJid, headers);
	                			// The cookie is read back from the file rather than taken from the
	                			// headers, so it can be null when the reply carried no set-cookie
	                			// header and no fresh file exists.
	                			String cookie = RelayCookie.load(mContext, mJid);
	                			LOG.v("onSuccess. cookie found: " + (cookie != null));
	                			onCookieGot(mJid, cookie);
	                		} else {
	                			LOG.e("Failed to get the auth cookie for " + mJid);
	                		}
	                } catch(JSONException e) {
	                		LOG.e("Failed to get the json data. response: " + response);
	                }
	            }

	            @Override
	            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
	                if(responseBody != null) {  
	                		String response = new String(responseBody);
	                		LOG.e("onFailure(). Failed to get the cookie. response: " + response);
	                } else {
	                		LOG.e("Failed to get responseBody");
	                }
	            }
	       
	        });
	        
	        return true;
	}
	
	/**
	 * Only a header named "set-cookie", in any letter case, matches. If several match, each one
	 * overwrites the file, so the last one wins.
	 */
	public static void save(final Context ctx, final String jid, final Header[] headers) {
		for(Header header : headers) {
			LOG.v("header name: " + header.getName());
			
			final String field = "set-cookie";
			String name = header.getName();
			if (name != null && name.equalsIgnoreCase(field)) {
				String value = header.getValue();
				
				// Same name that load and delete build; MODE_PRIVATE replaces any earlier content
				// of the file.
				String filename = jid + ".cookie";
				try {
						final FileOutputStream os = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
						os.write(value.getBytes());
            				os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static  String load(final Context ctx, final String jid) {
		String ret = null;
		String filename = jid + ".cookie";
		
		FileInputStream is;
		try {
			is = ctx.openFileInput(filename);
			final int length = is.available(); // length zero means no cookie
			if(length == 0) {
				LOG.e("length of file " + filename + " is zero");
				is.close();
				return ret;
			}
			// Age comes from the file's modification time, so each save restarts the one-hour
			// life.
			File f = new File(ctx.getFilesDir() + "/" + filename); 
			long modified = f.lastModified(); 
			long now = System.currentTimeMillis();
			// The limit is 3600*1000 = 3,600,000 ms; a file written 61 minutes ago is 3,660,000 ms
			// old, so null is returned and the stale file is left in place.
			if (now - modified > 3600*1000) { // out of life?
				is.close();
				return ret;
			}
			
			byte[] buffer = new byte[length];
			is.read(buffer);
			ret =  EncodingUtils.getString(buffer, "UTF-8");
			is.close();
		} catch (IOException e) {
			// A missing file makes openFileInput throw FileNotFoundException, which is an
			// IOException, so the result is null.
			LOG.w("failed to open cookie.");
		} 
		
		return ret;
	}
	
	public static void delete(final Context ctx, final String jid) {
		final String baseFolder = ctx.getFilesDir().getAbsolutePath();
		final String filename = jid + ".cookie";
		LOG.w("baseFolder: " + baseFolder + ", filename: " + filename);
		File f = new File(baseFolder + File.separator + filename);
		// The boolean result of delete is ignored, so a missing file is not an error.
		f.delete();
	}
}
