/*
 * Fetches camera alarm data for one or more jids and turns it into events. startAlarmLoader queues
 * the jid, makes sure a HandlerThread is running, then drains the queue on the calling thread. For
 * each jid it asks RelayCookie for a cookie on that thread's looper. The cookie arrives through
 * cookieHandler, which POSTs an alarm query and publishes the reply as a ViewAlarmEvent. When
 * isAlarmHappened is set, the first successful reply is also parsed into items. Each item gets its
 * own thread that downloads the snapshot, downsamples it and posts a NotificationAlarmEvent.
 */
package tv.altetra.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.altetra.abviewer.MainApplication;
import tv.altetra.abviewer.bean.UserCache;
import tv.altetra.abviewer.streaming.RelayCookie;
import tv.altetra.event.NotificationAlarmEvent;
import tv.altetra.event.ViewAlarmEvent;

public class AlarmLoader {
	private static final Log LOG = Log.getLog();
	/**
	 * Holds at most 50 pending jids; putJidToQueue blocks once it is full.
	 */
	private BlockingQueue<String> jidQueue = new ArrayBlockingQueue<String>(50);
	private HandlerThread alarmLoaderThread = new HandlerThread(
			"alarmLoaderThread");
	/**
	 * Cleared by shutDown or when run finds the queue empty; StartAlarmLoaderThread sets it again
	 * before draining.
	 */
	private boolean isRun = true;
	private Handler cookieHandler = null;
	static final int MSG_RELAY_COOKIE_GOT = 0x1000;
	private MainApplication mApp;
	/**
	 * Acts as a one-shot flag: getAlarmUpdate clears it on the first 200 reply, so only that reply
	 * starts picture downloads.
	 */
	private boolean isAlarmHappened = false;
	private Context mContext;
	private Thread mythread;

	public void startAlarmLoader(String jid, MainApplication App,
			Context context, boolean b) {
		this.mApp = App;
		isAlarmHappened = b;
		this.mContext = context;
		StartAlarmLoaderThread(jid);
	}

	private void StartAlarmLoaderThread(String jid) {
		isRun = true;
		putJidToQueue(jid);
		// A started HandlerThread cannot be restarted, so a terminated one is replaced; a running
		// one is reused as is.
		Thread.State state = alarmLoaderThread.getState();
		if (state == Thread.State.NEW) {
			alarmLoaderThread.start();
		} else if (state == Thread.State.TERMINATED) {
			alarmLoaderThread = new HandlerThread("alarmLoaderThread");
			alarmLoaderThread.start();
		}

		// The handler is rebuilt on every start so it is bound to the current thread's looper; the
		// RelayCookie callbacks send their messages here.
		cookieHandler = new Handler(alarmLoaderThread.getLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				String jid = msg.getData().getString("jid");
				String cookie = msg.getData().getString("cookie");
				String url = "http://cn2.camhost.example/wx/alarmctl";
				UserCache user = mApp.getMemoryMap().get(jid);
				try {
					// Runs on the loader thread. Any exception from the request or from parsing,
					// including a tm shorter than 14 characters, is swallowed here.
					Thread.sleep(500);
					getAlarmUpdate(url, cookie, jid, user);
				} catch (InterruptedException e) {
				} catch (Exception e) {
				}

			}
		};
		// Drains the queue synchronously on the caller's thread; only the cookie reply and the
		// HTTP request run on the HandlerThread.
		this.run();
	}

	private void putJidToQueue(String jid) {
		// A jid already waiting is not queued twice. contains and put are two separate steps, so
		// the check is not atomic.
		if (!jidQueue.contains(jid)) {
			try {
				jidQueue.put(jid);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void shutDown() {
		isRun = false;
	}

	public void run() {
		while (isRun) {
			// poll does not wait, so an empty queue ends the loop and clears isRun instead of
			// idling.
			String mJid = jidQueue.poll();
			if (mJid == null) {
				shutDown();
				break;
			}
			LOG.i("mJid: " + mJid);
			checkAlarmUpdate(mJid, false, 3000);
		}
	}

	/**
	 * 用CookieHandler传递cookie
	 */
	private void checkAlarmUpdate(final String node, boolean onlyTriggle,
			int wait_time) {
		LOG.i("getSnapshot is called!");
		String jid = node;
		UserCache user = mApp.getMemoryMap().get(jid);
		LOG.v("node: " + node);
		// The cookie request is tied to the loader thread's looper and uses the cached password
		// for the jid. A jid missing from the memory map makes user null and throws here.
		new RelayCookie(mContext, alarmLoaderThread.getLooper(), node,
				user.getPassword()) {
			@Override
			public void onCookieGot(String jid, String cookie) {
				Bundle b = new Bundle();
				b.putString("jid", jid);
				b.putString("cookie", cookie);
				// Hands the jid and cookie to cookieHandler as a Bundle so that getAlarmUpdate
				// runs on the loader thread.
				android.os.Message msg = cookieHandler
						.obtainMessage(MSG_RELAY_COOKIE_GOT);
				msg.setData(b);
				msg.sendToTarget();
			}
		};
	}

	/**
	 * 查看摄像头报警信息更新
	 * 
	 * @throws JSONException
	 */
	@SuppressWarnings("deprecation")
	private void getAlarmUpdate(String url, String cookie, String myJid,
			UserCache user) throws JSONException {
		final String murl = url;
		final String Cookie = cookie;
		final String mJid = myJid;
		HttpPost httpPost = new HttpPost(murl);
		httpPost.setHeader("Cookie", Cookie);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("jid", mJid));
		params.add(new BasicNameValuePair("op", "get"));

		HttpClient httpClient = new DefaultHttpClient();
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Non-200 replies are dropped without any event.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String jsonstr = EntityUtils.toString(httpResponse.getEntity(),
						"utf-8");
				EventBusFactory.postEvent(new ViewAlarmEvent(jsonstr, user));
				if (isAlarmHappened) {
					isAlarmHappened = false;
					updateViewAlarm(jsonstr, myJid);
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	// 获取图片的二进制文件
	private ByteArrayInputStream getSnapshot(String path) {

		ByteArrayInputStream snapedJpeg = null;
		String url_str = "http://cn2.camhost.example/a/alarmimage?" + "path=" + path;
		try {
			InputStream in = null;
			HttpClient client = null;
			HttpGet request = null;
			URI website = null;
			try {
				client = new DefaultHttpClient();
				website = new URI(url_str);
				request = new HttpGet();
				request.setURI(website);
				HttpResponse response = client.execute(request);
				response.getStatusLine().getStatusCode();
				in = new BufferedInputStream(response.getEntity().getContent());
				snapedJpeg = readStream(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return snapedJpeg;

		} catch (Throwable t) {

		}
		return snapedJpeg;

	}

	// 将inputStream转化为byte字节流
	private ByteArrayInputStream readStream(InputStream is) {
		ByteArrayOutputStream bo;
		ByteArrayInputStream stream;
		try {
			bo = new ByteArrayOutputStream();
			// Copies the stream one byte at a time into memory; an IOException yields null rather
			// than a partial stream.
			int i = is.read();
			while (i != -1) {
				bo.write(i);
				i = is.read();
			}
			stream = new ByteArrayInputStream(bo.toByteArray());
			bo.close();
		} catch (IOException e) {
			stream = null;

		}
		return stream;
	}

	public Bitmap onSetBitmap(byte[] data) {
		if (data == null) {
			return null;
		}
		Bitmap mBitmap;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opt);

		float realWidth = opt.outWidth;
		float realHeight = opt.outHeight;
		float scale = realWidth > realHeight ? realWidth : realHeight;
		// Aims for a longest side of about 100 px. For example, 640x480 gives 640/100 = 6, while
		// 80x60 gives 0, which is raised to 1. An undecodable array leaves both bounds at or below
		// zero, which also yields 1.
		int sampleSize = (int) (scale / 100);
		if (sampleSize <= 0)
			sampleSize = 1;
		opt.inSampleSize = sampleSize;

		opt.inJustDecodeBounds = false;

		mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
		return mBitmap;
	}

	protected void getAlarmPic(final String path, final String mJid,
			final String time) {
		mythread = new Thread() {

			@Override
			public void run() {
				super.run();
				try {
					ByteArrayInputStream snapedJpeg = getSnapshot(path);
					int size = 0;
					if (snapedJpeg != null) {
						size = snapedJpeg.available();
					}
					LOG.e("size: " + size);
					// A null or empty download still produces a notification, with a null bitmap.
					if (size <= 0) {
						EventBusFactory.postEvent(new NotificationAlarmEvent(
								mJid, null, time));
					} else {
						byte[] array = new byte[snapedJpeg.available()];
						try {
							snapedJpeg.read(array);
						} catch (IOException e) {
							e.printStackTrace();
						}
						Bitmap bmp = onSetBitmap(array);
						EventBusFactory.postEvent(new NotificationAlarmEvent(
								mJid, bmp, time));
						// The bitmap is recycled as soon as postEvent returns.
						if (bmp != null) {
							bmp.recycle();
						}
					}
				} catch (Exception e) {
				}

			}
		};
		mythread.start();
	}

	private void updateViewAlarm(String jsonstr, String myJid)
			throws JSONException {
		String mMsg = jsonstr;
		JSONObject responseMsg = new JSONObject(mMsg);
		String mJid = myJid;
		// The reply's "result" array holds a JSON string at index 0, and that string is parsed
		// again to reach "items".
		String alarmMsg = responseMsg.getJSONArray("result").getString(0);
		/**
		 * 文件路径：path 生成时间：tm
		 */
		JSONArray jsonItems = new JSONObject(alarmMsg).getJSONArray("items");
		for (int m = 0; m < jsonItems.length(); m++) {
			JSONObject jsonObj = (JSONObject) ((JSONArray) jsonItems).get(m);
			String path = jsonObj.getString("path");
			String tm = jsonObj.getString("tm");
			// tm must hold at least 14 digits laid out as yyyyMMddHHmmss; they are reformatted as
			// yyyy/MM/dd HH:mm:ss.
			String time = tm.substring(0, 4) + "/" + tm.substring(4, 6) + "/"
					+ tm.substring(6, 8) + " " + tm.substring(8, 10) + ":"
					+ tm.substring(10, 12) + ":" + tm.substring(12, 14);
			getAlarmPic(path, mJid, time);
		}
	}
}
