/*
 * Base fragment that turns XMPP and camera messages from the event bus into per-account state and
 * narrower UI events. Login, logout and presence events update the status strings on UserCache
 * entries in the application memory map, and they count toward a one-time check that every account
 * has reported. Signal events that carry BCP XML are parsed. Settings replies are stored in the
 * shared MemoryCache under keys made of the remote id plus a tag or attribute name. Wireless,
 * hardware, password and device-info results are reposted as events, mostly only when they come
 * from the camera selected in Cache. onCreate must run first because it creates the cache
 * reference, database tool and loaders the handlers use. Events arrive only between onResume,
 * which registers and reloads the account list, and onPause, which unregisters.
 */
package tv.altetra.abviewer.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.altetra.abviewer.BcpMessage;
import tv.altetra.abviewer.Cache;
import tv.altetra.abviewer.IRemoteServiceListener;
import tv.altetra.abviewer.ImagesBean;
import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.MainApplication;
import tv.altetra.abviewer.bean.Account;
import tv.altetra.abviewer.bean.UserCache;
import tv.altetra.abviewer.database.DBTool;
import tv.altetra.event.ChangePasswdEvent;
import tv.altetra.event.DeviceInfoEvent;
import tv.altetra.event.HardwareConfigureEvent;
import tv.altetra.event.StreamingsEvent;
import tv.altetra.event.ViewAlarmEvent;
import tv.altetra.event.ViewUpdatePageEvent;
import tv.altetra.event.ViewUpdatePageTitleEvent;
import tv.altetra.event.WeiboEvent;
import tv.altetra.event.WirelessEvent;
import tv.altetra.event.XMPPErrorEvent;
import tv.altetra.event.XMPPLoginEvent;
import tv.altetra.event.XMPPLogoutEvent;
import tv.altetra.event.XMPPRlogoutEvent;
import tv.altetra.event.XMPPRupdateEvent;
import tv.altetra.event.XMPPSignalEvent;
import tv.altetra.event.XMPPStreamingPictureEvent;
import tv.altetra.event.ZwaveEvent;
import tv.altetra.rinch.R;
import tv.altetra.utils.AlarmLoader;
import tv.altetra.utils.CustomizationVersion;
import tv.altetra.utils.EventBusFactory;
import tv.altetra.utils.Log;
import tv.altetra.utils.MemoryCache;
import tv.altetra.utils.MsrsImageLoader;
import tv.altetra.utils.StartLogin;
import tv.altetra.xmpp.ChatMessage;
import tv.altetra.xmpp.JID;
import tv.altetra.xmpp.NativeAgentCommon;

/**
 * onAttach registers this fragment as the remote service listener of its host, so the host
 * activity must be a MainActivity.
 */
public class BaseFragment extends AlteTraFragment implements NativeAgentCommon,IRemoteServiceListener {
	private static final Log LOG=Log.getLog();
	/**App 对象  */
	protected MainApplication mApp;

	/**
	 * Static, so one flag is shared by every instance. checkLoginProgress clears it once the first
	 * instance has seen an event from as many distinct jids as there are accounts, and any later
	 * instance then skips the count.
	 */
	static boolean isLogin = true;
	
	/**内存缓存*/
	private MemoryCache mMemoryCache;
	/**报警数量显示*/
	private TextView alarmCountText;

	/**msr缓存     */
	public MsrsImageLoader msrsImageLoader;
	public AlarmLoader alarmLoader;
	/**数据库工具类*/
	public DBTool dBtool;
	/** 全局Context */
	private Context mContext;
	/**连接服务的消息   */
	protected Messenger messenger;
	/**发送到服务的消息*/
	private Messenger serviceMessenger;
	/**外部sd所有账号,用来判断大小头像 */
	public List<Account> accountsList;
	/**该帐号的从属摄像头ID*/
	private String camJid;
	/** 服务绑定状态 */
	protected boolean isBound;
	/**
	 * Compared with CustomizationVersion.getVersion() to decide whether a hardware configuration
	 * reply also triggers a page refresh.
	 */
	private static final int Rinch=7;

	private StartLogin startLogin;
	
	/**
	 * Jids that have reported at least one event while isLogin is true; a jid is removed before
	 * being re-added, so each is counted once.
	 */
	private ArrayList<String> CamId=new ArrayList<String>();
	
	LinkedBlockingQueue<Message> outputQueue = new LinkedBlockingQueue<Message>(100);
	
	/**
	 * A new factory and parser are built on every call; the returned parser sits at START_DOCUMENT
	 * of the given string.
	 */
	public XmlPullParser getParser(String strData) throws XmlPullParserException
	{
		XmlPullParserFactory factory;
		factory = XmlPullParserFactory.newInstance();
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(strData));
		
		return xpp;
	}
	
	
	protected void handleWirelessMessage(XmlPullParser xpp,String remote) throws XmlPullParserException, IOException
	{
		LOG.v("handleWirelessMessage"+" start");
		int eventType = xpp.getEventType();
		// The ssid cached earlier for this remote under remote+"ssid" (for example from a status
		// attribute or a plain ssid tag); only the network entry with this name is read.
		final String ssid = mMemoryCache.get(remote+"ssid");
		// The label lets the break inside the switch end the whole scan after the first matching
		// network, leaving the parser on the signal text for the caller.
		loop:
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				LOG.v("Start document");
				break;
			case XmlPullParser.START_TAG:
				LOG.v("Start tag " + xpp.getName());
				if ("ssid".equals(xpp.getName()))
				{
					xpp.next();
					String value = xpp.getText();
					// The signal is taken only for the cached network and only when the reply
					// comes from the selected camera; other entries are skipped and scanning goes
					// on.
					if (ssid.equals(value))
					{
						if (camJid.equals(remote))
						{
							// the signal value follows the ssid a fixed number of events later
							xpp.next();
							xpp.next();
							xpp.next();
							xpp.next();
							xpp.next();
							xpp.next();
							String signal_value = xpp.getText();
							// The raw text is stored under camJid+"signal" and sent unchanged in
							// the WirelessEvent.
							mMemoryCache.set(camJid+"signal", signal_value);
							EventBusFactory.postEvent(new WirelessEvent(signal_value));
							break loop;
						}
					}
				}
				break;
			}
			eventType = xpp.next();
		}
		LOG.v("handleWirelessMessage"+" end");

	}

	/**
	 * Starts at the HardwareConfigure tag and reads to the end of the document, so any tags after
	 * that block are handled here, not by the settings loop. Each capability tag stores the text
	 * that follows it under remote plus the tag name; for remote "cam1" and <LED>1</LED>,
	 * "cam1LED" becomes "1".
	 */
	protected void handleHardWareConfig(XmlPullParser xpp,String remote) throws XmlPullParserException, IOException {
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				String name = xpp.getName();
				if ("ZWave".equals(name)) {
					xpp.next();
					mMemoryCache.set(remote + name, xpp.getText());
				}
				else if ("BBM".equals(name)) {
					xpp.next();
					mMemoryCache.set(remote + name, xpp.getText());
				}
				else if ("LED".equals(name)) {
					xpp.next();
					mMemoryCache.set(remote + name, xpp.getText());
				}
				else if ("TwoVoice".equals(name)) {
					xpp.next();
					mMemoryCache.set(remote + name, xpp.getText());
				}
				else if ("PTZ".equals(name)) {//云台功能
					xpp.next();
					mMemoryCache.set(remote + name, xpp.getText());
				}
				else if ("DOORLOCK".equals(name)) {
					xpp.next();
					mMemoryCache.set(remote + name, xpp.getText());
				}
				else if ("VIDEO".equals(name)) {
					// The video handler reads up to the VIDEO end tag, caching the "enable" value.
					handleVideoMessage(xpp, remote);
				}
				else if ("Alarm".equals(xpp.getName())) {//报警总开关
					// Alarm "1" stores is_alert "1" and starts alarm loading for this remote; any
					// other text stores "0" and loads nothing.
					xpp.next();
					if(xpp.getText().equals("1")){
						this.mMemoryCache.set(remote + "is_alert", "1");
						alarmLoader.startAlarmLoader(remote, mApp, mContext,false);
					}else{
					    this.mMemoryCache.set(remote + "is_alert", "0");
					    }
				}
				break;
			}
			eventType = xpp.next();
		}
	}

	/**
	 * Reads from the VIDEO start tag and returns at the VIDEO end tag, so handleHardWareConfig
	 * continues with the following tags. The enable value is stored under remote+"VIDEO", not
	 * remote+"enable".
	 */
	protected void handleVideoMessage(XmlPullParser xpp,String remote) throws XmlPullParserException, IOException
	{
		int eventType=xpp.getEventType();
		while (eventType!=XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				String name=xpp.getName();
				if ("enable".equals(name))
				{
					xpp.next();
					mMemoryCache.set(remote+"VIDEO", xpp.getText());
				}
				break;
			case XmlPullParser.END_TAG:
				if ("VIDEO".equals(xpp.getName()))
					return;
				break;
			}
			eventType=xpp.next();
		}
	}
	/**
	 * Each start tag is dispatched by name. Parse and I/O errors are logged and the rest of the
	 * document is dropped, but the device_info check at the end still runs, because it tests the
	 * raw string.
	 */
	protected void handleSettingsMessage(String decoded_xml,String remote)
	{
		LOG.v("handleSettingsMessage"+" start");
		try
		{
			LOG.v("xml = " + decoded_xml);

			XmlPullParser xpp=getParser(decoded_xml);
			
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
				case XmlPullParser.START_DOCUMENT:
					LOG.v("Start document");
					break;
				case XmlPullParser.START_TAG:
					LOG.v("Start tag " + xpp.getName());
					String saved_tag = xpp.getName();
					// No action here, so the parse moves on into the children of response.
					if (saved_tag.equals("response"))
					{

					}
					else if (saved_tag.equals("HardwareConfigure"))
					{
						handleHardWareConfig(xpp,remote);
						// The page refresh depends only on the customization version, while
						// HardwareConfigureEvent is sent only for the selected camera.
						if (CustomizationVersion.getVersion()==Rinch)
							EventBusFactory.postEvent(new ViewUpdatePageEvent());
						if (camJid.equals(remote))
						{
							EventBusFactory.postEvent(new HardwareConfigureEvent());
						}
					}
					else if (saved_tag.equals("result"))
					{
						// nextText leaves the parser on the result end tag. "Change_passwd_faild"
						// gives ChangePasswdEvent(0), "OK" in any case gives 1, and other text
						// gives no event.
						String text = xpp.nextText();
						if (camJid.equals(remote))
						{
							if (text.equals("Change_passwd_faild"))
							{
								EventBusFactory
										.postEvent(new ChangePasswdEvent(0));
							}
							else if (text.equalsIgnoreCase("OK"))
							{
								EventBusFactory
										.postEvent(new ChangePasswdEvent(1));
							}
						}

					}
					else if (saved_tag.equals("wireless")||saved_tag.equals("wirelessinfo"))
					{
							handleWirelessMessage(xpp, remote);
					}
					else if (saved_tag.equals("status"))
					{
						// Each attribute is stored under remote plus its name; <status
						// ssid="home"/> from "cam1" sets "cam1ssid" to "home".
						for (int i=0;i<xpp.getAttributeCount();i++)
						{
							LOG.v(xpp.getAttributeName(i)+" = "+xpp.getAttributeValue(i));
							mMemoryCache.set(remote+xpp.getAttributeName(i), xpp.getAttributeValue(i));
						}
					}
					else if (saved_tag.equals("lsh264enc_config")) {
						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							LOG.v(xpp.getAttributeName(i) + " = "
									+ xpp.getAttributeValue(i));
							mMemoryCache.set(remote + xpp.getAttributeName(i),
									xpp.getAttributeValue(i));
						}

					}
					else if (saved_tag.equals("record_config"))
					{
						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							LOG.v("record_config_"+xpp.getAttributeName(i) + " = " + xpp.getAttributeValue(i));
							// The muxaudio key is remote + "record_config_muxaudio" + "muxaudio",
							// for example "cam1record_config_muxaudiomuxaudio"; other attributes
							// use remote plus the attribute name.
							if ("muxaudio".equals(xpp.getAttributeName(i))) {
								mMemoryCache.set(remote + "record_config_muxaudio"+xpp.getAttributeName(i),	xpp.getAttributeValue(i));
							}
							else{
								mMemoryCache.set(remote + xpp.getAttributeName(i),xpp.getAttributeValue(i));
							}
						}
					}
					else
					{
						// nextText only accepts a text-only element; a tag with child elements
						// throws and ends the whole parse in the catch below. Afterwards the
						// parser is on the element's end tag, so getName still returns the same
						// name for the cache key.
						String text = xpp.nextText();
						eventType = xpp.getEventType();
						LOG.v("2nd Text " + xpp.getName() + " = " + text);
						mMemoryCache.set(remote+xpp.getName(), text);
						
					}
					break;
				case XmlPullParser.END_TAG:
					LOG.v("End tag " + xpp.getName());
					break;
				case XmlPullParser.TEXT:
					LOG.v("Text " + xpp.getText());
					break;
				}
				eventType = xpp.next();
			}
			LOG.v("End document");
		}
		catch (XmlPullParserException e)
		{
			LOG.v("Failed to parse");
			e.printStackTrace();
		}
		catch (IOException e)
		{
			LOG.v("Failed to open");
			e.printStackTrace();
		}
		
		// The substring test also matches auto_device_info.
		if (decoded_xml.contains("device_info"))
			EventBusFactory.postEvent(new ViewUpdatePageEvent());
		LOG.v("handleSettingsMessage"+" end");
	}

	/**
	 * Example with three accounts: events from a, b, a and c bring CamId to size three at c, which
	 * posts a title update after 3000 ms and clears isLogin so later events are no longer counted.
	 */
	private void checkLoginProgress(String jid) {
		LOG.v("CheckLoginProgress: " + isLogin + " jid: " + jid);
		if (isLogin) {
			if (CamId.contains(jid)) {
				CamId.remove(jid);
			}
			CamId.add(jid);
			if (CamId.size() == accountsList.size()) {
				EventBusFactory.getInstance().postDelayed(new ViewUpdatePageTitleEvent(), 3000L);
				isLogin = false;
			}
		}
	}

	/**
	 * Each XMPP handler first updates the user's status, then counts the jid toward login
	 * progress. Password errors and remote offline or online also ask for a page refresh;
	 * successful login does not.
	 */
	public void onEventMainThread(XMPPErrorEvent e) {
		LOG.v("Password error for " + e.getJid());
		onPasswordError(e.getJid());
		EventBusFactory.postEvent(new ViewUpdatePageEvent());
		checkLoginProgress(e.getJid());
	}

	public void onEventMainThread(XMPPLoginEvent e) {
		LOG.v("Succeed to login " + e.getJid());
		onLoginOK(e.getJid());
		checkLoginProgress(e.getJid());
	}

	public void onEventMainThread(XMPPLogoutEvent e) {
		LOG.v("Failed to login " + e.getJid());
		onLoginError(e.getJid());
		checkLoginProgress(e.getJid());
	}

	public void onEventMainThread(XMPPRlogoutEvent e) {
		LOG.v("Remote offline message " + e.getJid());
		onPeerOffline(e.getJid());
		EventBusFactory.postEvent(new ViewUpdatePageEvent());
		checkLoginProgress(e.getJid());
	}

	public void onEventMainThread(XMPPRupdateEvent e) {
		LOG.v("Remote online message " + e.getJid());
		onPeerOnline(e.getJid());
		EventBusFactory.postEvent(new ViewUpdatePageEvent());
		checkLoginProgress(e.getJid());
	}

	public void onEventMainThread(XMPPSignalEvent e) {
		LOG.v("Remote signal");
		handleSignalEvent(e);
		checkLoginProgress(e.getRemote());
	}

	/**
	 * "rupdate" is the camera status that updateViewAlarm needs before it shows the alarm badge.
	 */
	public void onCameraOnline(String jid) {
		LOG.w("onCameraOnline " + jid);
		UserCache user = mApp.getMemoryMap().get(jid);
		if (user != null) {
			user.setCamera_statu("rupdate");
		}
		EventBusFactory.postEvent(new ViewUpdatePageEvent());
		checkLoginProgress(jid);
	}
	public void onEventMainThread(XMPPStreamingPictureEvent e) {
		LOG.v("Show new picture "+e.getJid());
	}

	private void handleBCPMessage(String decoded_xml, String subject,String remote) {
		// camJid is reloaded from Cache on every message, so a change of selected camera applies
		// to the next message. Settings are handled for any remote; other subjects only for the
		// selected camera, and anything else, including streamings from another camera, is only
		// logged.
		camJid = getCache().getUsername();
		if (subject.equals("settings"))
		{
			handleSettingsMessage(decoded_xml, remote);
			if (decoded_xml.contains("auto_device_info")
					|| decoded_xml.contains("device_info")) {
				onCameraOnline(remote);
				if (camJid.equals(remote)) {
					EventBusFactory.postEvent(new DeviceInfoEvent());
				}
			}
		} else if (subject.equals("streamings") && camJid.equals(remote)) {
			EventBusFactory.postEvent(new StreamingsEvent(decoded_xml, remote));
		} else if (subject.equals("zwave") && camJid.equals(remote)) {
			EventBusFactory.postEvent(new ZwaveEvent(decoded_xml, remote));
		}
		else if(subject.equals("sina_weibo") && camJid.equals(remote)){
			EventBusFactory.postEvent(new WeiboEvent(decoded_xml));
		} else {
			LOG.w("Unknown subject " + subject);
			LOG.w("msg =  " + decoded_xml);
			LOG.w("from =  " + remote);
		}
	}

	protected void handleSignalEvent(XMPPSignalEvent e) {
		String remote = e.getRemote();
		String decoded_xml = e.getSignal();
		String subject = e.getSubject();
		LOG.i("handleSignalEvent remote = "+ remote);
		LOG.i("handleSignalEvent decoded_xml = "+ decoded_xml);
		// Only text that begins exactly with an XML declaration is handled; anything else is
		// logged and dropped.
		if (decoded_xml.indexOf("<?") != 0) {
			LOG.e("Wrong message");
		} else {
			if (remote != null) {
				// Drops everything from the last "@", so "cam1@host/res" becomes "cam1", the form
				// used for cache keys and camJid comparisons.
				remote = remote.substring(0, remote.lastIndexOf("@"));
			}
			handleBCPMessage(decoded_xml, subject, remote);
		}
	}

	/**
	 * The short forms send from the application's own jid to its current camera jid.
	 */
	protected void doSendChat(String body) {
		doSendChat(mApp.getJid(), mApp.getCamJid(), body);
	}
	protected void doSendChat(String body, String subject) {
		doSendChat(mApp.getJid(), mApp.getCamJid(), body, subject);
	}
	/**
	 * Sends nothing when either jid is null; otherwise the message is posted on the bus after 100
	 * ms.
	 */
	protected void doSendChat(JID from, JID to, String body, String subject) {
		LOG.v("DoSendChat " + from + " send " + to + " with subject: " + subject + " body: " + body);

		if (from != null && to != null) {
			String fromJid = from.toFullJID();
			String toJid = to.toFullJID();
			Bundle data = new Bundle();
			EventBusFactory.getInstance().postDelayed(new ChatMessage(fromJid, toJid, subject, body), 100L);
		}
	}
	
	protected void doSendChat(JID from, JID to, String body) {
		if (from != null && to != null) {
			String fromJid = from.toFullJID();
			String toJid = to.toFullJID();
			EventBusFactory.getInstance().postDelayed(new ChatMessage(fromJid, toJid, body), 100L);
		}
	}
	
	/**
	 * UserCache forms post at once, with no delay, and address the camera's full jid from the
	 * target user.
	 */
	protected void doSendChat(UserCache from, UserCache to, String body, String subject) {
		LOG.v("DoSendChat " + to + "/" + subject + "/\n" + body);

		if (from != null && to != null) {
			EventBusFactory.getInstance().post(new ChatMessage(from.toFullJID(), to.toCamFullJID(), subject, body));
		}
	}

	protected void doSendChat(UserCache from, UserCache to, String body) {
		if (from != null && to != null) {
			EventBusFactory.getInstance().post(new ChatMessage(from.toFullJID(), to.toCamFullJID(), body));
		}
	}
	
	/**
	 * Status strings set by these handlers are "logout", "error", "login", "rlogout" and "online",
	 * and other screens read them from the same UserCache objects.
	 */
	protected void onLoginError(String jid) {
		LOG.e("onLoginError");
		UserCache user = mApp.getMemoryMap().get(jid);
		if (user != null) {
			user.setLogin_statu("logout");
		}
	}

	protected void onPasswordError(String jid) {
		LOG.e("onPasswordError");
		UserCache user = mApp.getMemoryMap().get(jid);
		if (user != null) {
			user.setLogin_statu("error");
		}
	}

	protected void onLoginOK(String jid) {
		LOG.v("onLoginOK " + jid);
		UserCache user = mApp.getMemoryMap().get(jid);
		if (user != null) {
			user.setLogin_statu("login");
			// Alarm loading starts only when the account is known in the memory map.
			alarmLoader.startAlarmLoader(jid, mApp, mContext,false);
			
		}
	}

	protected void onPeerOffline(String jid) {
		LOG.w("onPeerOffline " + jid);
		UserCache user = mApp.getMemoryMap().get(jid);
		if (user != null) {
			user.setCamera_statu("rlogout");
		}
	}

	protected void onPeerOnline(String jid) {
		LOG.w("onPeerOnline " + jid);
		UserCache user = mApp.getMemoryMap().get(jid);
		// Acts only on a change to "online", so repeated online updates do not send the requests
		// again. The device_info and get_device_cap requests go out with subject settings, and
		// their replies come back through handleSettingsMessage.
		if (user != null && !user.getCamera_statu().equals("online")) {
			user.setCamera_statu("online");
			String msgbody = BcpMessage.buildActionMessage("device_info");
			doSendChat(user, user, msgbody, "settings");
			msgbody = BcpMessage.buildActionMessage("get_device_cap");
			doSendChat(user, user, msgbody, "settings");
			// The large picture is downloaded only for accounts flagged in accountsList, which
			// onResume loads.
			if(isBigIconFromLive(jid)){
				msrsImageLoader.DowLoadMsrsImage(jid, mApp, this);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// showActionTitle runs before super.onCreate and needs the activity, so the fragment must
		// already be attached.
		showActionTitle();
		if (mApp == null) {
			mApp = (MainApplication) getActivity().getApplication();
		}
		mMemoryCache = mApp.getMemoryCache();
		super.onCreate(savedInstanceState);
	    mContext = getActivity();
	    if (mContext==null) 
	    {
			// Used when no activity is attached, so dBtool and the loaders still get a context.
			mContext = MainActivity.context;
		}
	    dBtool=new DBTool(mContext);
	    msrsImageLoader = new MsrsImageLoader(dBtool);
	    startLogin = new StartLogin();
	    
	    alarmLoader=new AlarmLoader();
	    // Found in the activity's layout, not the fragment's, so the badge belongs to the host
	    // screen.
	    alarmCountText = (TextView) getActivity().findViewById(R.id.wulian_alarmCount);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		MainActivity ma=(MainActivity)activity;
		ma.setRemoteServiceListener(this);
	}
	
    protected void setActionTitle(String title){
    	// Replaces the action bar's content with an inflated custom view that has the given title,
    	// with home and the default title hidden and the progress bar gone.
    	ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
    	View viewTitleBar=getActivity().getLayoutInflater().inflate(R.layout.action_bar_title, null);
    	TextView action_title=(TextView) viewTitleBar.findViewById(R.id.action_title);
    	action_title.setText(title);
    	getActivity().getActionBar().setCustomView(viewTitleBar,lp);
    	getActivity().getActionBar().setDisplayShowHomeEnabled(false);
    	getActivity().getActionBar().setDisplayShowTitleEnabled(false);
    	getActivity().getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    	getActivity().getActionBar().setDisplayShowCustomEnabled(true);
    	viewTitleBar.findViewById(R.id.action_progressBar).setVisibility(View.GONE);

    }

    protected void hideActionTitle(){
    	ActionBar actionBar = getActivity().getActionBar();
		 actionBar.hide();
    }

    protected void showActionTitle(){
    	 ActionBar actionBar = getActivity().getActionBar();
		 actionBar.show();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
  
	@Override
    public void onResume() {
        // Registering before super.onResume and reloading the accounts on every resume keeps
        // checkLoginProgress and isBigIconFromLive working on the current account list.
        EventBusFactory.getInstance().register(this);
        super.onResume();
		accountsList = dBtool.getAllAccountsInfo();
    }
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
    public void onPause() {
        super.onPause();
        // After this no bus events reach the fragment until it resumes again.
        EventBusFactory.getInstance().unregister(this);
    }

	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The database tool is closed once and set to null so it is not closed twice.
		if(dBtool!=null){
			dBtool.close();
			dBtool=null;
		}
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
	}
	
	/**
	 * These accessors use mApp, which onCreate assigns.
	 */
	public final Cache getCache() {
		return mApp.getCache();
	}

	public final MemoryCache getMemoryCache() {
		return mApp.getMemoryCache();
	}

	public final int getStatus() {
		return mApp.getStatus();
	}

	public final void setStatus(int status) {
		mApp.setStatus(status);
	}

	
	public void onEventMainThread(ViewAlarmEvent event){
		try {
			updateViewAlarm(event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void updateViewAlarm(ViewAlarmEvent event) throws JSONException{
		String mMsg = event.getAlarmMsg();
		UserCache mUser = event.getUser();
		// The message is a JSON object whose "return" is checked first; "failed" leaves counts and
		// badge unchanged.
		JSONObject responseMsg = new JSONObject(mMsg);
		LOG.i("view alarm msg " + mMsg);
		String ret = responseMsg.getString("return");
		if (ret == null){
			LOG.e("Failed to get the alarm message");
			return;
		}else {
			if (ret.equals("failed")) {
				LOG.e("Fetch alarm event failure");
				return ;
			}
		}

		JSONArray jsonArrayResult = responseMsg.getJSONArray("result");
		// Example: five result entries, two with read "1", give an unread count of 3, which is
		// stored on the user.
		int alarmCount = jsonArrayResult.length();
		int isReadCount = 0;
		for (int i = 0; i < alarmCount; i++) {
			ImagesBean bean = new ImagesBean();
			String alarmMsg = jsonArrayResult.getString(i);
			JSONObject jsonAlarm = new JSONObject(alarmMsg);

			for (Iterator<?> it= jsonAlarm.keys(); it.hasNext();){
				String resultKey = it.next().toString();
				// The nested items value is skipped before getString, so only flat fields such as
				// read are looked at.
				if (resultKey.equals("items")) {
					continue;
				}
				String resultValue = jsonAlarm.getString(resultKey);
				// Counts entries whose "read" is "1" as read, as the alarm list shows them;
				// unread is total minus that count.
				if (resultKey.equals("read")) {
					bean.setRead(resultValue);
					if (resultValue.equals("1")) isReadCount ++;
				}
			}
		}

		mUser.setAlarmCount(alarmCount-isReadCount);

		// The badge shows only for the selected camera, and only when unread is above zero and the
		// camera status is "rupdate"; otherwise it is hidden.
		if (mUser.getAccountName().equals(camJid)) {
			this.alarmCountText.setText(String.valueOf(alarmCount-isReadCount));
			if ((alarmCount - isReadCount) > 0 && "rupdate".equals(mUser.getCamera_statu())) {
				this.alarmCountText.setVisibility(View.VISIBLE);	
			}
			else {
				this.alarmCountText.setVisibility(View.GONE);
			}
		}

		EventBusFactory.postEvent(new ViewUpdatePageEvent());
	}
	
	
	
	/**登陆Xmpp服务器*/
	public void onStartLogin(Account account)
	{	
		// Uses the StartLogin instance made in onCreate.
		startLogin.onStartLogin(account, mApp);
	}
	
	@Override
	public void onConnected(IBinder serviceBinder) {
		// Kept for messages to the bound service and set to null when the service disconnects.
		serviceMessenger = new Messenger(serviceBinder);
	}

	@Override
	public void onDisconnected(ComponentName cn) {
		serviceMessenger = null;
	}


	/**
	 * 判断该帐号是否设置大头像
	 * 
	 * @param jid
	 * @return
	 */
	public boolean isBigIconFromLive(String jid){
		// The last account whose id matches decides the result; a null or empty list, or no match,
		// gives false.
		boolean isLive = false;
		if (accountsList == null || accountsList.size() == 0) {
		} else {
			for (Account a : accountsList) {
				if (a.getM_Account().equals(jid)) {
					if (a.getBigIcon_fromLive() == 1) {
						isLive = true;
					} else {
						isLive = false;
					}
				}
			}
		}
		return isLive;
	}


	/**
	 * 隐藏软键盘
	 */
	public void hideSoftKeyboard(){
		InputMethodManager inputManager=(InputMethodManager) getActivity().getApplicationContext().
				getSystemService(Context.INPUT_METHOD_SERVICE);
		// Returns without action when no view has focus or the focused view has no window token.
		if ( (null == getActivity().getCurrentFocus()) ||
				(null == getActivity().getCurrentFocus().getWindowToken()) ){
			return ;
		}
		inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * 把图片变成灰色的
	 * 
	 * @param bitmap
	 * @return
	 */
	public Bitmap convertGreyImg(Bitmap bitmap) {
		// A saturation of 0 draws a greyscale copy into a new ARGB_8888 bitmap of the same size;
		// the input is left as it is, and null gives null.
		Bitmap faceIconGreyBitmap;
		if (bitmap == null) {
			faceIconGreyBitmap = null;
		} else {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			faceIconGreyBitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(faceIconGreyBitmap);
			Paint paint = new Paint();
			ColorMatrix colorMatrix = new ColorMatrix();
			colorMatrix.setSaturation(0); // 去色
			ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(
					colorMatrix);
			paint.setColorFilter(colorMatrixFilter);
			canvas.drawBitmap(bitmap, 0, 0, paint);
		}
		return faceIconGreyBitmap;
	}

	
	/**
	 * Byte数组转化为Bimap
	 * @return
	 */
	public Bitmap Bytes2Bimap(byte[] b) {
		// An empty array gives null without decoding; bytes that cannot be decoded also give null
		// from BitmapFactory.
		if (b.length != 0) {
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		} else {
			return null;
		}
	}
	
	public boolean isNumeric(String str){
		// The empty string is rejected here because [0-9]* would match it. Only plain digits pass:
		// "123" is true, "-1" and "1.5" are false.
		if("".equals(str)){
			return false;
		}
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches(); 
	}
}
