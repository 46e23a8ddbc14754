/*
 * Lists the Wi-Fi networks that a camera peer reports and lets the user send it a network name and
 * password, all through chat messages on the "settings" channel. While the fragment is resumed, a
 * timer asks for the site list and for device info every ten seconds. handleWirelessInfo parses
 * the site list reply and posts it as handler message 0, which rebuilds the list adapter. Sending
 * a profile shows a progress dialog, sets setWifiFlags and arms a 60 second handler message 1.
 * Each device info update then compares the ssid cached under camjid + "ssid" with the requested
 * name: a match ends the wait as a success, and a mismatch after the timeout ends it as a failure.
 */
package tv.altetra.abviewer.fragment;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.altetra.abviewer.BcpMessage;
import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.MainApplication;
import tv.altetra.event.DeviceInfoEvent;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;
import tv.altetra.utils.MemoryCache;

public class SyncWifiFragment extends BaseFragment {
	private static final Log LOG = Log.getLog();

	private ListView listView;
	private WifiAdapter wifiAdapter;
	private LinearLayout progressBar;

	/**
	 * The list the adapter shows, indexed by row position in onItemClick; handler message 0
	 * replaces it as a whole, and it stays null until the first site list arrives.
	 */
	private List<WifiInfo> wifiInfo;
	private String camjid;
	private Timer timer;
	private FragmentManager ftm;
	private Dialog build;

	private MemoryCache mMemoryCache;

	/**
	 * The SSID the camera reported when the list was last rebuilt or a switch last succeeded;
	 * clicking that row only shows a toast.
	 */
	private String wifiStatus;
	/**
	 * Set by the 60 second timeout message, so that the next device info which still does not
	 * match reports failure; both outcomes clear it.
	 */
	private boolean flag = false;
	private ProgressDialog mDialog;
	/**
	 * The SSID most recently sent by sendWirelessProfile, compared against the cached ssid on each
	 * device info update.
	 */
	private String mWifiName = "";
	/**
	 * True while a network switch is waiting for confirmation; success, failure and onPause clear
	 * it.
	 */
	private boolean setWifiFlags = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		setActionTitle(getResources().getString(R.string.settingsactivity_changewifi));

		View v = inflater.inflate(R.layout.wifi_sync, null);
		mMemoryCache = mApp.getMemoryCache();

		ftm = getFragmentManager();

		// camjid prefixes the memory cache key for the connected ssid, and when it is null the
		// polling timer sends nothing.
		camjid = getCache().getUsername();
		MainApplication application = (MainApplication) getActivity().getApplication();
		mMemoryCache = application.getMemoryCache();
		if (camjid == null)
			LOG.e("Failed to get camjid");

		this.listView = (ListView) v.findViewById(R.id.SyncWifi_listview);
		progressBar = (LinearLayout) v
				.findViewById(R.id.progressBar_SyncWifi_item);

		// Rows exist only after handler message 0 has set both wifiInfo and the adapter, so
		// wifiInfo is filled by the time a click arrives.
		addOnClickListen();
		return v;
	}

	private void registerWidgetID() {
	}

	private void addOnClickListen() {
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				// arg2 is the row position, and it indexes wifiInfo directly because the adapter
				// wraps that same list.
				final String wifiName = wifiInfo.get(arg2).ssid;
				// Picking the network the camera is already on only shows a toast and opens no
				// dialog.
				if (wifiName.equals(wifiStatus)) {
					Toast.makeText(
							getActivity().getApplicationContext(),
							getResources().getString(
									R.string.syncwifi_connect_statu) + "“"
									+ wifiName + "”" + "!", Toast.LENGTH_SHORT)
							.show();
				} else {
					// Kept in a field so that onStop can dismiss the password dialog if it is
					// still showing.
					build = new Dialog(getActivity(), R.style.dialog);
					build.show();
					Window window = build.getWindow();
					window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					window.setContentView(R.layout.alertdialog);

					TextView textview = (TextView) build
							.findViewById(R.id.alertdialog_Title);
					final EditText pdEditText;
					pdEditText = (EditText) build.findViewById(R.id.edittext_alertdialog_password);
					Button cancelButton = (Button) build
							.findViewById(R.id.alertdialog_cancel);
					Button connectButton = (Button) build
							.findViewById(R.id.alertdialog_ok);
					CheckBox checkBox = (CheckBox) build
							.findViewById(R.id.checkbox_alertdialog_pd); // ShowHide
					// Swaps the input type between visible and masked password text, so the typed
					// value is kept.
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { // ShowHide
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
												     boolean isChecked) {
							if(isChecked) {
								pdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
							} else {
								pdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							}
						}
					});
					textview.setText(wifiName);
					textview.setTextColor(Color.BLACK);

					cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							build.dismiss();
						}
					});

					connectButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String password = pdEditText.getText().toString().trim();
							// An empty password shows a toast, but the dialog is still dismissed
							// and the profile is still sent below.
							if (password.equals("")) {
								Toast.makeText(
										getActivity()
												.getApplicationContext(),
										getResources()
												.getString(
														R.string.syncwifi_password),
										Toast.LENGTH_LONG).show();
							}
							build.dismiss();
							// mWifiName has to be set before sending, so that updateViewDeviceInfo
							// compares replies against this new target.
							mWifiName = wifiName;
							sendWirelessProfile(camjid, wifiName, password);
							return;
						}
					});

					// Toggles the soft keyboard 300 ms after the password dialog has been shown.
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							InputMethodManager inputManager = (InputMethodManager) pdEditText
									.getContext().getSystemService(
											Context.INPUT_METHOD_SERVICE);
							inputManager
									.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}, 300);
				}
			}
		});
	}

	/**
	 * Builds an add_wireless_profile action whose bundle carries the "SSID" and "Password" keys,
	 * sends it, and then opens a progress dialog that a touch outside it does not cancel. The wait
	 * ends in updateViewDeviceInfo or through onPause.
	 */
	public void sendWirelessProfile(String bareJid, String ssid, String passwd) {
		Bundle b = new Bundle();
		b.putString("SSID", ssid);
		b.putString("Password", passwd);
		String msgbody = BcpMessage.buildActionMessage("add_wireless_profile", b);
		doSendChat(msgbody, "settings");
		mDialog = new ProgressDialog(getActivity());
		mDialog.setMessage(getResources().getString(R.string.syncwifi_progressdialog));
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
		setWifiFlags = true;

		Message message = new Message();
		message.what = 1;
		// Timeout after 60,000 ms; a success in updateViewDeviceInfo or onPause removes it before
		// it fires.
		handler.sendMessageDelayed(message, 60 * 1000);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Asks for device info at once so that the connected SSID is known before the first timer
		// run.
		getDeviceInfo(camjid);
		timer = new Timer();
		// The first run comes after 500 ms and then one every 10,000 ms. It runs on the Timer
		// thread and only sends requests; the replies come back through the message handlers.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (camjid != null) {
					LOG.v("getWirelessProfiles");
					getWirelessProfiles(camjid);
					getDeviceInfo(camjid);
				}
			}
		}, 500, 10 * 1000);

	}

	@Override
	public void onPause() {
		LOG.v("SyncWifi onPause");
		super.onPause();
		// The timer is cancelled and cleared so that the next onResume starts exactly one new
		// timer.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Drops any queued list refresh and any pending timeout, so neither reaches a paused
		// fragment.
		handler.removeCallbacksAndMessages(null);
		setWifiFlags = false;
	}

	private void getWirelessProfiles(String bareJid) {
		// The reply is parsed by handleWirelessMessage, which hands its wirelessinfo part to
		// handleWirelessInfo.
		String msgbody = BcpMessage.buildActionMessage("get_wireless_sitelist");
		doSendChat(msgbody, "settings");
	}

	private void getDeviceInfo(String camjid) {
		String msgbody = BcpMessage.buildActionMessage("device_info");
		doSendChat(msgbody, "settings");
	}

	@Override
	protected void onPeerOnline(String jid) {
		LOG.w("onPeerOnline " + jid);
		String user = getCache().getUsername();
		if (user != null) {
			// Reacts only when the peer is this camera (presence events carry the account name).
			if (user.equals(jid)) {
				setStatus(2);
				getDeviceInfo(camjid);
				LOG.v("Change status to " + getStatus());
			}
		}
	}

	public void onEventMainThread(DeviceInfoEvent event) {
		updateViewDeviceInfo();
	}

	private void updateViewDeviceInfo() {
		// Outcome of a pending switch: with mWifiName "Home" and cached ssid "Home" it succeeds;
		// with "Office" before the timeout nothing happens; with "Office" after the timeout has
		// set flag it reports failure. Nothing is checked when no switch is pending.
		String ssid = mMemoryCache.get(this.camjid + "ssid");
		if(setWifiFlags){
			if (mWifiName.equals(ssid)) {
				setWifiFlags = false;
				flag = false;
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				wifiStatus = ssid;
				// With a null token every queued message is removed, including the timeout, so it
				// cannot fire for this finished attempt.
				handler.removeCallbacksAndMessages(null);
				// Redraws the rows so that the connected label moves to the new network.
				wifiAdapter.notifyDataSetChanged();
				Toast.makeText(
						getActivity().getApplicationContext(),
						getResources()
								.getString(R.string.syncwifi_alertdialog_message),
						Toast.LENGTH_SHORT).show();

			} else {
				if (flag) {
					flag = false;
					setWifiFlags = false;
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
					Toast.makeText(
							getActivity().getApplicationContext(),
							getResources().getString(
									R.string.syncwifi_alertdialog_message1),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Runs on the thread that created the fragment and serialises list updates and timeout
	 * handling with the rest of the UI work.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0: {
					// The connected SSID is read again at refresh time and also saved in the
					// default SharedPreferences under "wifiStatus".
					wifiStatus = getMemoryCache().get(camjid + "ssid");
					SharedPreferences sharedPreferences = PreferenceManager
							.getDefaultSharedPreferences(getActivity()
									.getApplicationContext());
					sharedPreferences.edit()
							.putString("wifiStatus", wifiStatus).commit();
					// The progress bar is hidden and the list shown once the first site list
					// arrives.
					progressBar.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					wifiInfo = (List<WifiInfo>) msg.obj;
					// A new adapter is built for each reply, and the list scrolls back to the top
					// as a result.
					wifiAdapter = new WifiAdapter(getActivity(), wifiInfo);
					listView.setAdapter(wifiAdapter);
					break;
				}
				case 1: {
					// the connect attempt timed out; a last device_info decides the result
					flag = true;
					getDeviceInfo(camjid);
					break;
				}
				default:
					break;
			}
		}
	};

	/**
	 * Walks the parser until END_DOCUMENT or the closing wireless tag. The ssid and state tags are
	 * only logged, and wirelessinfo is handed to handleWirelessInfo, which consumes input up to
	 * its own end tag.
	 */
	@Override
	protected void handleWirelessMessage(XmlPullParser xpp, String remote)
			throws XmlPullParserException, IOException {
		LOG.v("handleWirelessMessage start ");

		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				LOG.v("Start document");
			} else if (eventType == XmlPullParser.START_TAG) {
				LOG.v("Start tag " + xpp.getName());
				if (xpp.getName().equals("ssid")) {
					// Steps onto the text for logging; the next() at the bottom of the loop then
					// moves past it.
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						LOG.v("Get ssid " + xpp.getText());
					}
				} else if (xpp.getName().equals("wirelessinfo")) {
					handleWirelessInfo(xpp);
				} else if (xpp.getName().equals("state")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						LOG.v("Get ssid state " + xpp.getText());
					}
				} else {
					LOG.w("Unknown wireless info");
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				LOG.v("End tag " + xpp.getName());
				if (xpp.getName().equals("wireless")) {
					break;
				}
			} else if (eventType == XmlPullParser.TEXT) {
				LOG.v("Text " + xpp.getText());
				LOG.v("2nd Text " + xpp.getName() + " = " + xpp.getText());
			}
			eventType = xpp.next();
		}
		LOG.v("handleWirelessMessage end");
	}

	protected void handleWirelessInfo(XmlPullParser xpp)
			throws XmlPullParserException, IOException {
		LOG.v("handleWirelessInfo start");

		// Builds a fresh list on every site list reply. It replaces wifiInfo on the UI thread
		// when the refresh message runs.
		List<WifiInfo> list = new ArrayList<WifiInfo>();

		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				LOG.v("Start document");
			} else if (eventType == XmlPullParser.START_TAG) {

				LOG.v("Start tag " + xpp.getName());
				if (xpp.getName().equals("ssid")) {
					// each entry is ssid, encryption type and signal in this order
					String ssid = xpp.nextText();
					LOG.v("ssid = " + ssid);

					if (xpp.getEventType() != XmlPullParser.END_TAG)
						xpp.next();

					eventType = xpp.next();
					String encrypt_type = xpp.nextText();
					LOG.v("encrypt_type = " + encrypt_type);

					if (xpp.getEventType() != XmlPullParser.END_TAG)
						xpp.next();

					eventType = xpp.next();
					// A signal value that is not numeric throws NumberFormatException out of this
					// method.
					int signal = Integer.parseInt(xpp.nextText());
					LOG.v("signal = " + signal);

					if (xpp.getEventType() != XmlPullParser.END_TAG)
						xpp.next();
					// The encryption type is only logged; each entry keeps just the ssid and the
					// signal.
					list.add(new WifiInfo(ssid, signal));
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				LOG.v("End tag " + xpp.getName());
				if (xpp.getName().equals("wirelessinfo")) {
					break;
				}
			} else if (eventType == XmlPullParser.TEXT) {
				LOG.v("Text " + xpp.getText());
				LOG.v("2nd Text " + xpp.getName() + " = " + xpp.getText());
			}
			eventType = xpp.next();
		}
		// The list is posted rather than applied here so that wifiInfo and the views change on the
		// handler's thread; an empty list still replaces the one shown.
		Message message = new Message();
		message.what = 0;
		message.obj = list;
		handler.sendMessage(message);
	}

	@Override
	public void onStop() {
		LOG.v("SyncWifi onStop");
		super.onStop();
		// Dismisses the password dialog if it is still open when the fragment stops.
		if (build != null && build.isShowing()) {
			build.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		LOG.v("SyncWifi onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onBack() {
		MainActivity main = (MainActivity) getActivity();
		// Back always returns to fragment 0 of MainActivity and reports the event as handled.
		main.startFragment(0);
		return true;
	}

	/**
	 * Draws one row per WifiInfo, with a signal icon, the ssid and a connected label for the
	 * network the camera reported.
	 */
	public class WifiAdapter extends BaseAdapter {
		private Context context;
		private List<WifiInfo> list;
		private LayoutInflater mInflater;
		private ViewHolder viewHolder;

		public WifiAdapter(Context context, List<WifiInfo> list) {
			this.context = context;
			this.list = list;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new view stores its child views in a ViewHolder tag, and a
			// reused view reads them back from that tag.
			viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.syncwifi_item, null);

				viewHolder.signal = (ImageView) convertView
						.findViewById(R.id.syncwifi_img);
				viewHolder.wifiName = (TextView) convertView
						.findViewById(R.id.textViewName);
				viewHolder.wifiConnect = (TextView) convertView
						.findViewById(R.id.wifi_statu);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			WifiInfo wifiInfo = list.get(position);
			int num = wifiInfo.getSignal();

			// Signal buckets: 0 to 20 gives signal1, 21 to 40 signal2, 41 to 60 signal3, 61 to 80
			// signal4, and anything higher signal5. For example, 55 shows signal3, and a negative
			// value shows signal1.
			if (num <= 20) {
				viewHolder.signal.setImageResource(R.drawable.signal1);
			} else if (num > 20 && num <= 40) {
				viewHolder.signal.setImageResource(R.drawable.signal2);
			} else if (num > 40 && num <= 60) {
				viewHolder.signal.setImageResource(R.drawable.signal3);
			} else if (num > 60 && num <= 80) {
				viewHolder.signal.setImageResource(R.drawable.signal4);
			} else {
				viewHolder.signal.setImageResource(R.drawable.signal5);
			}

			viewHolder.wifiName.setText(wifiInfo.ssid);
			// The row matching the cached ssid gets the connected label, and drawing it also calls
			// updateViewDeviceInfo, which can end a pending switch.
			if (wifiInfo.getSsid().equals(
					getMemoryCache().get(camjid + "ssid"))) {
				viewHolder.wifiConnect.setText(getResources().getString(
						R.string.syncwifi_connect_statu));
				updateViewDeviceInfo();
			} else {
				viewHolder.wifiConnect.setText("");
			}
			return convertView;
		}

		public class ViewHolder {
			private ImageView signal;
			private TextView wifiName;
			private TextView wifiConnect;
		}
	}

	/**
	 * Holds one site list entry: the ssid and the signal value that picks the icon bucket.
	 */
	public class WifiInfo {
		private String ssid;
		private int signal;

		public WifiInfo(String ssid, int signal) {
			super();
			this.signal = signal;
			this.ssid = ssid;
		}

		public String getSsid() {
			return ssid;
		}

		public void setSsid(String ssid) {
			this.ssid = ssid;
		}

		public int getSignal() {
			return signal;
		}

		public void setSignal(int signal) {
			this.signal = signal;
		}
	}
}
