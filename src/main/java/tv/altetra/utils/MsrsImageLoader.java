/*
 * Downloads a camera snapshot for each queued account id and stores it in the database as that
 * account's large icon. DowLoadMsrsImage queues the id and then drains the queue on the calling
 * thread. For each id it creates a RelayCookie bound to the worker HandlerThread's looper. When
 * onCookieGot is called, the id and cookie go to cookieHandler, which runs on the worker thread:
 * it fetches the image over HTTPS, decodes it, updates the matching account through DBTool and
 * posts a ViewUpdatePageEvent. The app, fragment and handler fields are replaced on every call and
 * are shared by all pending requests.
 */
package tv.altetra.utils;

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
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import tv.altetra.abviewer.MainApplication;
import tv.altetra.abviewer.bean.Account;
import tv.altetra.abviewer.database.DBTool;
import tv.altetra.abviewer.fragment.BaseFragment;
import tv.altetra.abviewer.streaming.RelayCookie;
import tv.altetra.event.ViewUpdatePageEvent;

public class MsrsImageLoader {
	private MainApplication mApp;
	private BaseFragment mBft;
	/**
	 * Holds at most 50 ids waiting for a cookie request.
	 */
	private BlockingQueue<String> jidQueue = new ArrayBlockingQueue<String>(50);
	private HandlerThread msrsDowLoadThread = new HandlerThread("msrsDowLoadThread");
	
	/**
	 * Cleared by shutDown once the queue runs empty, and set again by each new request.
	 */
	private boolean isRun = true;
	private DBTool dBtool;
	private List<Account> accountsList;
	static final int MSG_RELAY_COOKIE_GOT = 0x1000;
	private Handler cookieHandler = null;
	private static final Log LOG = Log.getLog();
	public MsrsImageLoader(DBTool dBtool) {
		super();
		this.dBtool = dBtool;
	}
	/**
	 * Queues the camera for a snapshot download and stores the image in its account entry.
	 */
	public void DowLoadMsrsImage(String mJid,MainApplication App, BaseFragment bft) {
		mApp = App;
		mBft = bft;
		StartMsrsDowLoadThread(mJid);
	}
	
	private void StartMsrsDowLoadThread(String mJid) {
		isRun = true;
		putJidToQueue(mJid);
		// A HandlerThread can be started only once, so a finished one is replaced. getLooper below
		// waits until the started thread has prepared its looper.
		Thread.State state = msrsDowLoadThread.getState();
		if (state == Thread.State.NEW) {
			msrsDowLoadThread.start();
		} else if (state == Thread.State.TERMINATED) {
			msrsDowLoadThread = new HandlerThread("msrsDowLoadThread");
			msrsDowLoadThread.start();
		}
		// Reads the jid and cookie that onCookieGot put into the Bundle and downloads the image.
		// Only when some bytes arrived does it store them and, after a 500 ms pause, ask views to
		// refresh. Exceptions are swallowed, so a failed download leaves the account unchanged.
		cookieHandler = new Handler(msrsDowLoadThread.getLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				String jid = msg.getData().getString("jid");
				String cookie = msg.getData().getString("cookie");
				ByteArrayInputStream snapedJpeg = getSnapshot(jid, cookie);
				try {
					int size = 0;
					if (snapedJpeg != null)
						size = snapedJpeg.available();
					LOG.w("size: " + size);
					if (size > 0) {
						// For a ByteArrayInputStream, available() is the count of unread bytes, so
						// the single read below fills the whole array.
						byte[] array = new byte[snapedJpeg.available()];
						try {
							snapedJpeg.read(array);
						} catch (IOException e) {
							e.printStackTrace();
						}
						onSetBitmap(jid,array);
						Thread.sleep(500);				
						EventBusFactory.postEvent(new ViewUpdatePageEvent());
					} 
				} catch (InterruptedException e) {
				} catch (Exception e) {
				}
			}
		};
		// Cookie requests are issued on the caller's thread, not on the worker thread.
		run();
	}

	private void putJidToQueue(String mJid) {
		// contains compares with equals, so an id already waiting is not queued twice; put blocks
		// while 50 ids are waiting.
		if (!jidQueue.contains(mJid)) {
			try {
				jidQueue.put(mJid);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void shutDown() {
		isRun = false;
	}

	public void run() {
			// Issues one cookie request per queued id until the queue is empty, then clears isRun
			// and returns. Results arrive later through cookieHandler.
			while (isRun) {
				String mJid = jidQueue.poll();
				if (mJid == null) {
					shutDown();
					break;
				}
				LOG.i("mJid: " + mJid);
				getSnapshot(mJid, false, 3000);
			}
	}
	private void getSnapshot(String node, boolean onlyTriggle, int wait_time) {
		LOG.i("getSnapshot is called!");
		LOG.v("node: " + node);
		// The id must already have an entry in the app's memory map, because its password is read
		// from there and passed to RelayCookie.
		new RelayCookie(mBft.getActivity(), msrsDowLoadThread.getLooper(), node, mApp.getMemoryMap().get(node).getPassword()) {

			@Override
			public void onCookieGot(String jid, String cookie) {
				Bundle b = new Bundle();
				b.putString("jid", jid);
				b.putString("cookie", cookie);
				// obtainMessage binds the message to cookieHandler, so sendToTarget queues it on
				// the worker thread's looper.
				android.os.Message msg = cookieHandler.obtainMessage(MSG_RELAY_COOKIE_GOT);
				msg.setData(b);
				msg.sendToTarget();
			}
		};
	}
	/**
	 * Sends the cookie as the Cookie header and returns the whole response body buffered in
	 * memory, or null if any step throws. The status code is only logged, so a body is returned
	 * whatever the status.
	 */
	private ByteArrayInputStream getSnapshot(String jid, String cookie) {
		String server = "cn2.camservice.example";
		String url_str = "https://" + server + "/a/image/?id=" + jid;
		LOG.w("cookie present: " + (cookie != null));
		LOG.w("url_str: " + url_str);
		InputStream in = null;
		ByteArrayInputStream snapedJpeg = null;
		HttpClient client;
		try {
			client = new DefaultHttpClient();
			URI website = new URI(url_str);
			HttpGet request = new HttpGet();
			request.setHeader("Cookie", cookie);
			request.setURI(website);
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			LOG.d("statusCode: " + statusCode);
			in = new BufferedInputStream(response.getEntity().getContent());
			snapedJpeg = readStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return snapedJpeg;
	}
	/**
	 * Copies the stream into memory one byte at a time. On an IOException the bytes read so far
	 * are dropped and null is returned.
	 */
	private ByteArrayInputStream readStream(InputStream is) {
		ByteArrayInputStream stream = null;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			int i = is.read();
			while (i != -1) {
				bo.write(i);
				i = is.read();
			}
			stream = new ByteArrayInputStream(bo.toByteArray());
			bo.close();
		} catch (IOException e) {
		    
		    
		}
		return stream;
	}
	/**
	 * Decodes the bytes to make sure they form an image, then stores a PNG re-encoding as the big
	 * icon of the account whose account name equals mJid. A null array or data that does not
	 * decode changes nothing.
	 */
	public void onSetBitmap(String mJid,byte[] array) {		
			Bitmap snap_bmp;
			if (array != null){
				snap_bmp = BitmapFactory.decodeByteArray(array, 0, array.length);
				if (snap_bmp != null) {
					accountsList = dBtool.getAllAccountsInfo();
					for (int i = 0; i < accountsList.size(); i++) {
						Account temp_user = accountsList.get(i);						
						if (temp_user.getM_Account().equals(mJid)) {
							temp_user.setBig_Icon(Util.bitmap2Byte(snap_bmp));
							snap_bmp.recycle();
							snap_bmp = null;
							// Locks on this loader, so concurrent calls of onSetBitmap on the same
							// loader write to the database one at a time.
							synchronized (this) {
								dBtool.insertOrUpdate(temp_user);
							}
						}
					}
				}
			}
	}
}
