/*
 * Bridges a native XMPP agent and the app's event bus inside an Android service that refuses
 * binding. Outgoing requests arrive as bus messages (chat, login, logout, camera and JSRS
 * start/stop) and are handed straight to NativeAgent methods. Incoming agent events come back as
 * XML strings through the task listener, are parsed into a NativeMessage and routed by
 * handleNativeEvent on the event name in v0; routing updates UserCache entries in the
 * application's memory map, posts typed bus events, and for zwave alarms starts the AlarmLoader,
 * whose NotificationAlarmEvent later becomes a system notification. Network changes log every
 * stored account in, or mark cached sessions logged out and end them. The agent is a static
 * singleton started once per process, so onCreate must have run before any handler touches
 * nativeAgent.
 */
package tv.altetra.xmpp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.altetra.abviewer.BcpMessage;
import tv.altetra.abviewer.MainApplication;
import tv.altetra.abviewer.NativeAgent;
import tv.altetra.abviewer.bean.Account;
import tv.altetra.abviewer.bean.UserCache;
import tv.altetra.abviewer.database.DBTool;
import tv.altetra.event.NetworkChangeEvent;
import tv.altetra.event.NotificationAlarmEvent;
import tv.altetra.event.StopPlayEvent;
import tv.altetra.event.ViewUpdatePageEvent;
import tv.altetra.event.XMPPErrorEvent;
import tv.altetra.event.XMPPLoginEvent;
import tv.altetra.event.XMPPLogoutEvent;
import tv.altetra.event.XMPPRlogoutEvent;
import tv.altetra.event.XMPPRupdateEvent;
import tv.altetra.event.XMPPSignalEvent;
import tv.altetra.event.XMPPStreamingPictureEvent;
import tv.altetra.rinch.R;
import tv.altetra.task.GenericTask;
import tv.altetra.task.TaskAdapter;
import tv.altetra.task.TaskListener;
import tv.altetra.utils.AlarmLoader;
import tv.altetra.utils.EventBusFactory;
import tv.altetra.utils.Log;
import tv.altetra.utils.StartLogin;

/**
 * This is the service which handles NativeAgent events
 * 
 */
public class NativeAgentService extends Service implements NativeAgentCommon {
	private static final Log LOG = Log.getLog();

	/**
	 * Static so it outlives a single service instance; it is assigned only in onCreate, and every
	 * onEvent handler dereferences it.
	 */
	protected static NativeAgent nativeAgent;

	/**
	 * Process-wide guard: once true, a recreated service neither sets a second listener nor
	 * executes the agent task again.
	 */
	protected static boolean nativeAgentInited = false;
	/**
	 * Holds playback flags, the user's and camera's JIDs, and the memory map of UserCache entries
	 * keyed by the id before '@'.
	 */
	private MainApplication mApp;
	
	private AlarmLoader alarmLoader;
	
	private DBTool dBtool;
	
	/**
	 * Reloaded from the database on each network change, so it reflects the stored accounts at
	 * that moment.
	 */
	private List<Account> accountsList;
	
	private StartLogin startLogin;
	
	private Thread mythread;

	/**
	 * Given by the NativeAgentThread when it has sent an event
	 */
	private TaskListener nativeAgentListener = new TaskAdapter() {
	
		@Override
		public String getName() {
			// Handler for the Log output
			return "NativeAgent";
		}

		// The agent task reports each native event as one XML string in a progress update;
		// unparseable strings are logged and dropped.
		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			
			// The cast assumes the agent always reports a String; any other type would throw
			// ClassCastException here.
			String xmlMessage = (String) param;

			NativeMessage msgParser = new NativeMessage();

			if (msgParser.parse(xmlMessage)) {

				// These locals only feed the log line; handleNativeEvent reads the fields again
				// from msgParser.
				String message = msgParser.v0;

				String remote = msgParser.v1;
				String signal = msgParser.v2;
				String v3 = msgParser.v3;

				LOG.v("event = " + message + "remote = " + remote
						+ "message = " + signal);

				handleNativeEvent(msgParser);

			} else {
				LOG.e("Failed to parse " + xmlMessage);
			}

		}
	};

	private boolean isAlarmHappened = true;

	public NativeAgentService() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		LOG.v("NativeAgentService-------onStartCommand ");
		 
		// No setup happens here, all of it is in onCreate; START_NOT_STICKY lets the system leave
		// the service down after killing it unless new start intents are pending.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Binding is not supported by this service
	 * 
	 * @param intent
	 *            Activity's Context
	 * @return always null
	 */
	@Override
	public IBinder onBind(Intent intent) {
		LOG.d("onBind for NativeAgentService");
		return null;
	}

	/**
	 * Create a new {@link NativeAgent}, set the EventListener, initialize
	 * {@link NativeAgent}
	 * 
	 */
	@Override
	public void onCreate() {
		LOG.d("onCreate for NativeAgentService");
		super.onCreate();
		
		// Registering first lets the bus deliver ChatMessage, LoginMessage and the other messages
		// to the onEvent handlers below.
		EventBusFactory.getInstance().register(this);
		
		
		if (mApp == null) {
			mApp = (MainApplication) this.getApplication();
		}
		
		
		alarmLoader = new AlarmLoader();

		if (!nativeAgentInited) {
			LOG.v("nativeAgentInited=" + nativeAgentInited);
			// only init once, if not the listener will be changed (receiver
			// can't registered)
			nativeAgent = NativeAgent.getInstance();
			nativeAgent.setListener(nativeAgentListener);
			// Since API 11, plain execute() runs AsyncTasks one after another on a single thread,
			// so the long-lived agent goes to the thread pool to avoid blocking other tasks.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				nativeAgent.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				nativeAgent.execute();
			}

			// Set only after the agent is started, so a later onCreate skips the whole block.
			nativeAgentInited = true;
		}
		// Unlike the agent, the database helper and login helper are created anew for each service
		// instance.
		dBtool = new DBTool(this);
		
		startLogin = new StartLogin();

	}

	/**
	 * Unregister from the event bus and leave the foreground state
	 */
	@Override
	public void onDestroy() {
		LOG.d("onDestroy for NativeAgentService");
		EventBusFactory.getInstance().unregister(this);
		// Removes any foreground notification; the native agent is not stopped here and
		// nativeAgentInited stays true.
		stopForeground(true);
		LOG.v("NativeAgentService onDestroy");
	}

	
	/**
	 * Every doSendChat in this service posts a ChatMessage, so outgoing chats loop back through
	 * the bus to here; a null subject selects the agent's subject-less overload.
	 */
	public void onEvent(ChatMessage e)
	{
		if (e.getSubject() != null) {
			LOG.v("DoSendChat " + e.getFrom() + " send "  
					+ e.getTo() + " with subject: "
					+ e.getSubject() + " body: " + e.getBody());
			nativeAgent.SendChat(e.getFrom(), e.getTo(), e.getBody(),
					e.getSubject());
		} else {
			LOG.v("DoSendChat " + e.getFrom() + " send "  
					+ e.getTo() + " without subject body: " + e.getBody());
			nativeAgent.SendChat(e.getFrom(), e.getTo(), e.getBody());
		}
	}
	
	public void onEvent(LoginMessage msg)
	{
		LOG.v("Recevied MSG_XMPP_LOGIN command \nserver = " + msg.getServer() + "\nport = "
				+ msg.getPort() + "\nuser = " + msg.getUser() + "\npass = ***");
		// Argument order is user, password, server, port, which differs from the order the log
		// prints them.
		nativeAgent.NativeBeginXmpp(msg.getUser(), msg.getPass(), msg.getServer(),
				msg.getPort());
	}
	
	public void onEvent(LogoutMessage msg)
	{
		LOG.v("Recevied MSG_XMPP_LOGOUT command\nuser = " + msg.getJid());
		nativeAgent.NativeEndXmpp(msg.getJid());
	}
	
	public void onEvent(CameraStartMessage msg)
	{
		LOG.v("Recevied MSG_XMPP_START_JC command \nuser= " + msg.getUser()
				+ "\npasswd = ***" + "\nserver = "
				+ msg.getServer() + "\ncjid = " + msg.getJid() + "\nsave_file = "
				+ msg.getSaveFile());
		nativeAgent.NativeStartJC(msg.getUser(), msg.getPass(),
				msg.getServer(), msg.getJid(), msg.getSaveFile());
	}
	
	public void onEvent(CameraStopMessage e)
	{
		nativeAgent.NativeStopJC();
	}
	
	public void onEvent(JsrsStartMessage msg)
	{
		LOG.v("Recevied MSG_XMPP_START_JSRS command \nlocport= "
				+ msg.getLocalPort() + "\nserip = " + msg.getServerIp()
				+ "\nserport = " + msg.getServerPort() + "\njid = "
				+ msg.getJid());
		nativeAgent.NativeStartJSRSdaemon(msg.getLocalPort(), msg.getServerIp(), msg.getServerPort(), msg.getJid());
	}
	
	public void onEvent(JsrsStopMessage e)
	{
		nativeAgent.NativeStopJSRSdaemon();
	}
	
	public void onEvent(JsrsParamMessage msg)
	{
		LOG.v("Recevied MSG_XMPP_SET_JSRS_SERVER_PARAMS command \nserip = "
				+ msg.getServerIp() + "\nserport = " + msg.getServerPort()
				+ "\ncookie = ***" + "\njid = "
				+ msg.getJid());
		// The agent takes the JID before the cookie, the reverse of the logged order.
		nativeAgent.setJSRSServerParams(msg.getServerIp(), msg.getServerPort(), msg.getJid(), msg.getCookie());

	}
	
	public void onEvent(JsrsSenderStartMessage msg)
	{
		LOG.v("Recevied MSG_XMPP_START_JSRS_SENDER command \nlocport= "
				+ msg.getLocalPort() + "\nserip = " + msg.getServerIp()
				+ "\nserport = " + msg.getServerPort() + "\njid = "
				+ msg.getJid());
		nativeAgent.NativeStartJSRSSenderdaemon(msg.getLocalPort(), msg.getServerIp(), msg.getServerPort(), msg.getJid());
		
	}
	
	public void onEvent(JsrsSenderStopMessage e)
	{
		nativeAgent.NativeStopJSRSSenderdaemon();
	}
	
	/**
	 * Any StopPlayEvent tears down the current playback through doQuit.
	 */
	public void onEvent(StopPlayEvent e)
	{
		LOG.v("StopPlayEvent onEvent");
		doQuit();
	}
	
	private void stopJpegPreviewRenderer() {
		stopSnapshot();
		nativeAgent.stopJpegPreviewPlayer();
	}
	
	/**
	 * Does nothing unless mApp reports playing. JPEG preview stops only the preview; live playback
	 * with a known camera JID sends two stream_stop messages; playback that is neither live nor
	 * PCS sends a recording-download stop. Whatever branch ran, the flags are cleared and all four
	 * native players/daemons are stopped.
	 */
	private void doQuit() {
		LOG.i("calling doQuit");
		if (mApp.isPlaying()) {
			if (mApp.isJpegPreview()) {
				stopJpegPreviewRenderer();
				mApp.setJpegPreview(false);
			} else {
				if (mApp.getCamJid() != null && mApp.isLivePlaying()) {
					stopSnapshot();
					stopLiveVideo();
				}

				if (!mApp.isLivePlaying() && !mApp.isPcsPlaying()) {
					stopRecordDownload(mApp.getAccount() + "@" + mApp.getJid().getDomain());
				}
			}

			mApp.setIsPlaying(false);
			mApp.setIsPcsPlaying(false);
			NativeAgent.NativeStopJSRSdaemon();
			NativeAgent.stopJpegPreviewPlayer();
			NativeAgent.NativeStopJC();
			NativeAgent.NativeStopPlayer();
		}
	}
	
	private void stopRecordDownload(String myJid) {
		Bundle b = new Bundle();
		b.putString("to_jid", myJid);
		String msgbody = BcpMessage.buildActionMessage("stream_recording_dl_stop", b);
		doSendChat(msgbody, "streamings");
	}
	
	public void stopLiveVideo() {
		Bundle b = new Bundle();
		String url = "jv://127.0.0.1";
		b.putString("url", url);
		String msgbody = BcpMessage.buildActionMessage("stream_stop", b);
		doSendChat(msgbody, "streamings");
	}
	
	private void stopSnapshot() {
		Bundle b = new Bundle();
		String url = "mob://127.0.0.1";

		b.putString("url", url);
		String msgbody = BcpMessage.buildActionMessage("stream_stop", b);
		doSendChat(msgbody, "streamings");
	}
	
	/**
	 * Sends from the app's current JID to its current camera JID; if either is null, nothing is
	 * posted.
	 */
	protected void doSendChat(String body, String subject) {
		doSendChat(mApp.getJid(), mApp.getCamJid(), body, subject);
	}
	
	protected void doSendChat(JID from, JID to, String body, String subject) {

		LOG.v("DoSendChat " + from + " send " + to
				+ " with subject: " + subject + " body: " + body);
		if (from != null && to != null) {
			String fromJid = from.toFullJID();
			String toJid = to.toFullJID();
			Bundle data = new Bundle();
			
			// The ChatMessage constructor takes subject before body, the opposite of this method's
			// parameter order.
			EventBusFactory.getInstance().post(new ChatMessage(fromJid,toJid,subject,body));
		}
	}
		
	/**
	 * Create an XML parser
	 * 
	 * @param xml
	 *            XML content
	 * @return Parser
	 * @throws XmlPullParserException
	 */
	public XmlPullParser getParser(String xml) throws XmlPullParserException {

		// A new factory and parser are built per call, so parsers are never shared between
		// messages.
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

		XmlPullParser xpp = factory.newPullParser();

		// Set the parser with our XML content
		xpp.setInput(new StringReader(xml));

		return xpp;
	}

	/**
	 * Process NativeAgent events and post them on the event bus
	 * 
	 * @param nativeMsg
	 *            parsed NativeAgent event
	 */
	public void handleNativeEvent(NativeMessage nativeMsg) {
		LOG.v("V0 = " + nativeMsg.v0);
		LOG.v("V1 = " + nativeMsg.v1);
		LOG.v("V2 = " + nativeMsg.v2);
		LOG.v("V3 = " + nativeMsg.v3);
		LOG.v("V4 = " + nativeMsg.v4);
		LOG.v("V5 = " + nativeMsg.v5);
		
		// Events with a null or empty v1 are ignored entirely; otherwise cameraID is v1 up to its
		// last '@', e.g. "cam01@server/useragent" gives "cam01".
		String cameraID = null;
		if (nativeMsg.v1 != null && !nativeMsg.v1.isEmpty() && nativeMsg.v1 != "")
			
			cameraID = nativeMsg.v1.substring(0, nativeMsg.v1.lastIndexOf("@"));

		if (cameraID != null) {
			// Event names match ignoring case; each branch posts its bus event before updating the
			// cached UserCache.
			if (nativeMsg.v0.equalsIgnoreCase("error")) {

				LOG.v("Wrong password for " + cameraID);
				
				EventBusFactory.postEvent(new XMPPErrorEvent(cameraID));
				
				onPasswordError(cameraID);
				
			} else if (nativeMsg.v0.equalsIgnoreCase("logout")) {

				LOG.v("Failed to login " + cameraID);
				
				EventBusFactory.postEvent(new XMPPLogoutEvent(cameraID));
				
				onLoginError(cameraID);

			} else if (nativeMsg.v0.equalsIgnoreCase("login")) {
				
				LOG.v("Succeed to login " + cameraID);
				
				EventBusFactory.postEvent(new XMPPLoginEvent(cameraID));
				
				onLoginOK(cameraID);
				
			} else if (nativeMsg.v0.equalsIgnoreCase("rlogout")) {
				// remote off line
				LOG.v("Remote offline message " + cameraID);

				// Only presence changes from a resource containing "useragent" count; other
				// resources of the same account are ignored.
				if (nativeMsg.v1.contains("useragent")) {
					
					EventBusFactory.postEvent(new XMPPRlogoutEvent(cameraID));
					
					onPeerOffline(cameraID);
				}

			} else if (nativeMsg.v0.equalsIgnoreCase("rupdate")) {
				// remote online
				LOG.v("Remote online message " + cameraID);

				if (nativeMsg.v1.contains("useragent")) {
					
					EventBusFactory.postEvent(new XMPPRupdateEvent(cameraID));
					
					onPeerOnline(cameraID);
				}

			} else if (nativeMsg.v0.equalsIgnoreCase("rsignal")) {

				LOG.v("Remote signal");
				
				String remote = nativeMsg.v1;
				String signal = nativeMsg.v2;
				String v3 = nativeMsg.v3;
				
				byte[] bytes;
				
				// A payload containing "<?xml" is taken as raw XML, anything else is
				// Base64-decoded with default flags; invalid Base64 makes decode throw
				// IllegalArgumentException.
				if (signal.contains("<?xml")) {
					bytes = signal.getBytes();
				} else {
					bytes = Base64.decode(signal, 0);
				}
				// Java requires every platform to support UTF-8, so the catch does not run in
				// practice and the " " default is replaced.
				String decoded_xml = " ";
				try {
					decoded_xml = new String(bytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				

				// Any signal mentioning device_info marks the camera online before the signal
				// itself is posted.
				if (decoded_xml.contains("auto_device_info") == true || decoded_xml.contains("device_info") == true) {
					
					onCameraOnline(cameraID);
				}
				
				EventBusFactory.postEvent(new XMPPSignalEvent(remote,decoded_xml,v3));

				// Zwave parsing runs only when v3 is "zwave" and the decoded text begins with
				// "<?", so Base64 payloads that decode to non-XML are only posted.
				if (v3.equals("zwave") && decoded_xml.indexOf("<?") == 0) {
					
					handleZwaveMessage(decoded_xml,remote);
				}
				
				
			} else if (nativeMsg.v0.equalsIgnoreCase("streaming_picture")) {
				
				LOG.v("Show new picture");
				
				EventBusFactory.postEvent(new XMPPStreamingPictureEvent(nativeMsg.v1));
			} else {
				LOG.w("Unknown events " + nativeMsg);
			}
		}
	}

	/**
	 * Scans every start tag; for a <status> whose next token is the text alarm_happened, starts
	 * the alarm loader for the sender's bare id. For "<status>alarm_happened</status>" the inner
	 * next() lands on the text, and the loop's next() then moves to the end tag. Any exception is
	 * printed and ends the scan.
	 */
	protected void handleZwaveMessage(String decoded_xml, String remote) {
		
			try {
				XmlPullParser xpp = getParser(decoded_xml);

				// Obtain event type
				int eventType = xpp.getEventType();

				// Iterates through each element of the XML
				while (eventType != XmlPullParser.END_DOCUMENT) {

					switch (eventType) {

					case XmlPullParser.START_TAG:
						
						if (xpp.getName().equals("status")) {
							
							xpp.next();
							
							String text = xpp.getText();
							
							if (text != null && text.equals("alarm_happened")) {
								
								isAlarmHappened = true;
							
								String jid = null;
								
								// A null remote passes a null jid to the loader.
								if (remote != null)
									jid = remote.substring(0, remote.lastIndexOf("@"));
								
								// This call passes true; onLoginOK passes false for the same
								// loader.
								alarmLoader.startAlarmLoader(jid,mApp,this,true);
							}
						}
						
						break;

					}
					// Jump to next
					eventType = xpp.next();

				}

			} catch (Exception e) {
				e.printStackTrace();

			}
	}

	/**
	 * Raised once the alarm loader has the camera id, picture and time for a notification.
	 */
	public void onEvent(NotificationAlarmEvent e) {
		String jid = e.getCamJid();
		Bitmap bmp = e.getBmp();
		String time = e.getTime();
		showNotification(jid,bmp,time);
	}
	
	@SuppressLint("NewApi")
	protected void showNotification(String mJid,Bitmap bmp,String time) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		String uri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
				+ this.getPackageName() + "/" + R.raw.beep;

		Uri no = Uri.parse(uri);

		Intent intent = new Intent();

		// The activity is launched from a notification, outside any activity's task, which
		// requires FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClassName(getPackageName(),
				"tv.altetra.abviewer.MainActivity");
		intent.putExtra("Alarm", true);
		intent.putExtra("mJid", mJid);

		// Request code 100 with FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same
		// intent but replaces its mJid extra with that of this notification.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 100,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// Set the info for the views that show in the notification panel.
		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.icon);
		builder.setLargeIcon(bmp);
		builder.setWhen(System.currentTimeMillis());
		builder.setTicker(mJid);
		builder.setAutoCancel(true);
		builder.setContentTitle(mJid + getString(R.string.NativeAgentService_string_toast));
		builder.setContentText(time);
		builder.setSound(no);
		Notification notification = builder.build();
		// The id is fixed, so each new alarm replaces the previous alarm notification instead of
		// stacking.
		manager.notify(R.string.app_name, notification);
	}

	/**
	 * Ids missing from the memory map are ignored here, as in the other status handlers.
	 */
	protected void onLoginError(String jid) {
		LOG.e("onLoginError");

		UserCache user = mApp.getMemoryMap().get(jid);
		if (user != null)
			user.setLogin_statu("logout");
	}

	protected void onPasswordError(String jid) {
		LOG.e("onPasswordError");

		UserCache user = mApp.getMemoryMap().get(jid);
		if (user != null)
			user.setLogin_statu("error");
	}

	/**
	 * Only a cached user gets its status set and the alarm loader started.
	 */
	protected void onLoginOK(String cameraID) {
		LOG.v("onLoginOK " + cameraID);
		UserCache user = mApp.getMemoryMap().get(cameraID);
		if (user != null) {
			user.setLogin_statu("login");
			
			alarmLoader.startAlarmLoader(cameraID,mApp,this,false);
		}
	}
	
	protected void onPeerOffline(String cameraID) {

		LOG.w("onPeerOffline " + cameraID);
		
		UserCache user = mApp.getMemoryMap().get(cameraID);
		if (user != null) {
			user.setCamera_statu("rlogout");
		}
	}

	/**
	 * Acts only on the change to "online": it marks the camera and requests its device info and
	 * capabilities; a repeated rupdate for an already online camera sends nothing.
	 */
	protected void onPeerOnline(String cameraID) {
		LOG.w("onPeerOnline " + cameraID);
		
		UserCache user = mApp.getMemoryMap().get(cameraID);
		if (user != null && !user.getCamera_statu().equals("online")) {
			
			user.setCamera_statu("online");
			
			String msgbody = BcpMessage.buildActionMessage("device_info");// 获取camera名义
			// The same UserCache is both ends: toFullJID gives the sender and toCamFullJID the
			// camera.
			doSendChat(user, user, msgbody, "settings");
			
			msgbody = BcpMessage.buildActionMessage("get_device_cap");// 获取camera capability
			doSendChat(user, user, msgbody, "settings");

		}
	}



	protected void doSendChat(UserCache from, UserCache to, String body,
			String subject) {

		LOG.v("DoSendChat " + to + "/" + subject + "/\n" + body);
		if (from != null && to!= null) {
			String fromJid = from.toFullJID();
			String toJid = to.toCamFullJID();
			
			EventBusFactory.getInstance().post(new ChatMessage(fromJid,toJid,subject,body));
		}
	}
	
	/**
	 * Sets the status to "rupdate" rather than "online", so a later rupdate presence still
	 * triggers the requests in onPeerOnline; the page refresh is posted even for unknown ids.
	 */
	public void onCameraOnline(String cameraID) {
		LOG.w("onCameraOnline " + cameraID);
		
		UserCache user = mApp.getMemoryMap().get(cameraID);
		if (user != null) {
			user.setCamera_statu("rupdate");
		}
		EventBusFactory.postEvent(new ViewUpdatePageEvent());
	}

	/**
	 * Login work is delegated to StartLogin with the application object.
	 */
	public void onStartLogin(Account account) {
		
		startLogin.onStartLogin(account,mApp);
	}
	
	public void onEventMainThread(NetworkChangeEvent e) {
		
		accountsList = dBtool.getAllAccountsInfo();
		
		// On connect, every stored account is logged in, whatever its cached status.
		if (e.isConnected) {
			LOG.v("Network is connected");
			 for (int i = 0; i < accountsList.size(); i++) {
				 onStartLogin(accountsList.get(i));
			 }
		} else {
			LOG.v("Network is disconnected");
			for (int i = 0; i < accountsList.size(); i++) {
			UserCache account = mApp.getMemoryMap().get(accountsList.get(i).getM_Account());
			if (account != null) {		
				// Accounts with no status or already "logout" are skipped, so each live session is
				// ended once.
				if (account.getLogin_statu() != null && !account.getLogin_statu().equals("logout")) {
					account.setLogin_statu("logout");

					account.setCamera_statu("rlogout");

					// The full JID still includes the resource here; the resource is cleared only
					// after the session is ended.
					NativeAgent.getInstance().NativeEndXmpp(account.toFullJID());

					account.setResource(null);
					account.setAlarmCount(0);
				}
			}}
			
			// One page refresh is posted after all accounts are processed, only on disconnect.
			EventBusFactory.postEvent(new ViewUpdatePageEvent());
		}
	}
	
}
