/*
 * Logs accounts in on a background thread. For each queued Account, LoginThread starts a service,
 * queries an HTTPS endpoint for connection details and, on status 200, parses the XML reply into
 * the app's in-memory UserCache entry. It then fills in a random resource if none was set and
 * posts a LoginMessage for port 5222 and a ViewUpdatePageEvent. The queue, isRun and loginThread
 * are shared between callers and the worker. Both the queue poll and the restart decision
 * synchronize on the StartLogin instance, so an account queued just as the worker finds the queue
 * empty still gets a new thread.
 */
package tv.altetra.utils;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.altetra.abviewer.MainApplication;
import tv.altetra.abviewer.SoftWareUpgradeService;
import tv.altetra.abviewer.bean.Account;
import tv.altetra.abviewer.bean.UserCache;
import tv.altetra.event.ViewUpdatePageEvent;
import tv.altetra.xmpp.LoginMessage;
import tv.altetra.xmpp.NativeAgentCommon;

public class StartLogin {
	private MainApplication mApp;
	private static final Log LOG = Log.getLog();
	/**
	 * Holds at most 50 waiting accounts. contains uses Account.equals, so an equal account already
	 * waiting is not added twice, and put blocks the caller when the queue is full.
	 */
	private BlockingQueue<Account> jidQueue = new ArrayBlockingQueue<Account>(	50);
	private LoginThread loginThread = new LoginThread();
	private boolean isRun = true;
	public StartLogin() {
		super();
	}

	public void onStartLogin(Account account,MainApplication App) {
		mApp = App;
		StartLoginThread(account);
	}

	private void StartLoginThread(Account account) {
		putJidToQueue(account);
		synchronized (this) {
			// Reading isRun under the same lock the worker uses to poll and stop shows whether the
			// worker has already decided to exit. If it has, or if it has ended, a fresh thread is
			// needed because a Thread cannot be restarted.
			boolean stopped = !isRun;
			isRun = true;
			Thread.State state = loginThread.getState();
			if (state == Thread.State.NEW) {
				loginThread.start();
			} else if (stopped || state == Thread.State.TERMINATED) {
				loginThread = new LoginThread();
				loginThread.start();
			}
		}
	}
	private void putJidToQueue(Account account) {
		if (!jidQueue.contains(account)) {
			try {
				jidQueue.put(account);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	public class LoginThread extends Thread implements NativeAgentCommon {

		/**
		 * The account being processed; parseXML reads it to key the memory map.
		 */
		private Account user;
		public void shutDown() {
			isRun = false;
		}
		@Override
		public void run() {
			super.run();
			while (isRun) {
				// Polling and stopping under the outer lock pairs with StartLoginThread, so no
				// account can be queued unnoticed between an empty poll and the thread exiting.
				synchronized (StartLogin.this) {
					user = jidQueue.poll();
					if (user == null) {
						shutDown();
						break;
					}
				}
				try {
						// The service is started with the account name for every polled account,
						// before the query and whatever its result.
						Intent intent = new Intent(mApp, SoftWareUpgradeService.class);
						intent.putExtra("username", user.getM_Account());
						mApp.startService(intent);
						String url_str = "https://eye.camservice.example/query2/login?jid="+ user.getM_Account();
						URL url = new URL(url_str);
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestMethod("GET");
						urlConnection.setDoOutput(true);
						urlConnection.setDoInput(true);	
						urlConnection.setRequestProperty("Accept", "*/*");
						urlConnection.setRequestProperty("Accept-Encoding", "identity");
						urlConnection.setRequestProperty("Accept-Charset", "utf-8;q=0.7,*;q=0.3");
						urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux i686) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.56 Safari/535.11");
						// Connecting and each read are limited to ten seconds. A timeout throws,
						// is printed, and the loop moves on to the next account.
						urlConnection.setConnectTimeout(10000);
						urlConnection.setReadTimeout(10000);
						urlConnection.connect();
						if (urlConnection.getResponseCode() == 200) {
							BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
							StringBuilder builder = new StringBuilder();
							String s;
							while ((s = bufferedReader.readLine()) != null) {
								builder.append(s);
							}
								// An existing cache entry is reused and updated, otherwise a new
								// one is made. Both status fields are set to logging before the
								// XML fills in domain, server and client IP.
								UserCache userChche = mApp.getMemoryMap().get(user.getM_Account());
								if(userChche == null) userChche = new UserCache();
								userChche.setCamera_statu("logging");
								userChche.setLogin_time(String.valueOf(System.currentTimeMillis()));
								userChche.setAccountName(user.getM_Account());
								userChche.setPassword(user.getM_Password());
								userChche.setLogin_statu("logging");
								parseXML(builder.toString(),userChche);
								if(userChche.getResource() == null){
									// Gives 0 to 999999; for example, 4213 yields the resource
									// droidviewer_4213, which also forms the tail of the full JID.
									int rand = (int)(Math.random()*1000000);
									String resource = "droidviewer_"+rand;
									userChche.setResource(resource);
									userChche.setFullJID(user.getM_Account()+"@camservice.example/"+resource);
								}
								userChche.setCamResource("useragent");
								// The cache is stored under the account name before LoginMessage
								// is posted, and that message carries the server chosen by
								// parseXML.
								mApp.getMemoryMap().put(user.getM_Account(), userChche);
								EventBusFactory.getInstance().post(new LoginMessage(userChche.getmServer(),5222, userChche.toFullJID(), userChche.getPassword(), userChche.getResource()));
								EventBusFactory.postEvent(new ViewUpdatePageEvent());
						}else{
							LOG.e("failed to query account info " + url_str);
						}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
		/**
		 * Walks the reply with a pull parser, remembering the last start tag and applying each
		 * non-whitespace text to it. Domain and client_ip go straight into the cache. Server and
		 * server_ip are held and applied in finally, so a value read before a parse error still
		 * takes effect. Unknown tags are only logged.
		 */
		private void parseXML(String out_str, UserCache userChche) {
			String server = null, server_ip = null;
			try {
				String tag = null;
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput( new StringReader ( out_str ) );
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							tag = xpp.getName();
							break;
						case XmlPullParser.TEXT:
							if (xpp.isWhitespace()) {
								break;
							}
							if (tag.equals("domain")) {
								userChche.setmDomain(xpp.getText());
							} else if (tag.equals("server")) {
								server = xpp.getText();
							} else if (tag.equals("server_ip")) {
								server_ip = xpp.getText();
							} else if ("client_ip".equals(tag)) {
								userChche.setClient_IP(xpp.getText());
							} else {
								LOG.w("Unknown tag " + tag + " text " + xpp.getText());
							}
							break;
						case XmlPullParser.END_TAG:
							break;
					}
					eventType = xpp.next();
				}
				// The cache is put into the memory map whether parsing succeeds or fails.
				mApp.getMemoryMap().put(user.getM_Account(), userChche);
			} catch (Exception e) {
				LOG.w(" parseXML fail " + out_str);
				mApp.getMemoryMap().put(user.getM_Account(), userChche);
				e.printStackTrace();
			} finally {
				// the server IP takes precedence over the server name
				if (server_ip != null) {
					userChche.setmServer(server_ip);
				} else if (server != null) {
					userChche.setmServer(server);
				}

			}
		}
		
	}
		
}
