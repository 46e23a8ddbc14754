/*
 * Shows a camera's system settings and keeps them in step with the camera through chat messages.
 * On creation it sends a "device_info" request to the camera whose id is the cached username,
 * binds the views and wires their listeners. handleSettingsMessage then applies the attributes of
 * each "status" tag in the reply to the switches, check boxes and frequency spinner. User changes
 * go back out through the send helpers as action messages on the "settings" or "streamings"
 * channel. Two fields keep the code from sending values it has only just received: flag holds back
 * frequency sends until the camera has reported a frequency, and isFlags mutes the mirror check
 * boxes while a reply is being applied.
 */
package tv.altetra.abviewer.fragment;

import android.app.Dialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlPullParser;

import tv.altetra.abviewer.BcpMessage;
import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.SwitchButton;
import tv.altetra.rinch.R;

public class CameraSystemFragment extends SettingBaseFragment  {

	private static final tv.altetra.utils.Log LOG = tv.altetra.utils.Log.getLog();
	private View v;
	private RelativeLayout chongqishexiangji, wifidirect , tongbushijian;
	/**
	 * Camera id taken from the cache when the view is built; it filters incoming replies and keys
	 * the memory cache and memory map lookups.
	 */
	private String camjid;
	private ArrayAdapter<String> arrayAdapter;
	private CheckBox shangxiafanzhuan , zuoyoufanzhuan;
	/**
	 * The one dialog currently held; each row click dismisses any earlier dialog before making a
	 * new one, and onStop dismisses it.
	 */
	private Dialog build;
	private SwitchButton systemsetting_zhence,systemsetting_osd,systemsetting_mode;
	private View view_3_line;
	private Spinner pinlvshezhi;
	private FragmentManager ftm;
	/**
	 * Order sets the spinner positions: index 0 is 50Hz and index 1 is 60Hz, which both the reply
	 * parser and the selection listener depend on.
	 */
	private String[] frequency={"50Hz","60Hz"};
	/**
	 * Stays true until a "freq" attribute has been parsed, and never goes back to true; while it
	 * is true, spinner selections send nothing.
	 */
	private boolean flag = true;
	/**
	 * Set false only while a mirror_flip value is pushed into the check boxes, so their listeners
	 * do not send that value straight back.
	 */
	private boolean isFlags = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setActionTitle(getResources().getString(R.string.settingsactivity_setupsystemtools));
		v = inflater.inflate(R.layout.camerasystenactivity, null);
		ftm = getFragmentManager();
		// Read once here, so the screen stays bound to this camera for its whole life.
		camjid = getCache().getUsername();

		getDeviceInfo();
		registerWidgetID();
		addOnClickListen();

		// Hides the wifidirect row and its divider when the camera's cached "BBM" value is "0".
		if (getMemoryCache().get(camjid + "BBM").equals("0")) {
			wifidirect.setVisibility(View.GONE);
			view_3_line.setVisibility(View.GONE);
		}

		// Attached after the listeners are wired, so the spinner's first selection reaches the
		// listener while flag is still true and sends nothing.
		arrayAdapter = new ArrayAdapter<String>(this.getActivity(), R.layout.spinner_item, R.id.textview_spinner_item, frequency);
		pinlvshezhi.setAdapter(arrayAdapter);
		return v;
	}
	
	private void getDeviceInfo() {
		String msgbody;
		msgbody = BcpMessage.buildActionMessage("device_info");
		doSendChat(msgbody, "settings");
	}

	private void registerWidgetID() {
		chongqishexiangji = (RelativeLayout) v.findViewById(R.id.chongqishexiangji);
		wifidirect = (RelativeLayout) v.findViewById(R.id.qiehuanmoshi);
		pinlvshezhi = (Spinner) v.findViewById(R.id.pinlvshezhi);
		tongbushijian = (RelativeLayout) v.findViewById(R.id.tongbushijian);
		systemsetting_mode = (SwitchButton) v.findViewById(R.id.systemsetting_mode);
		shangxiafanzhuan = (CheckBox) v.findViewById(R.id.shangxiafanzhuan);
		zuoyoufanzhuan = (CheckBox) v.findViewById(R.id.zuoyoufanzhuan);
		systemsetting_osd = (SwitchButton) v.findViewById(R.id.systemsetting_osd);
		systemsetting_zhence = (SwitchButton) v.findViewById(R.id.systemsetting_zhence);
		view_3_line = v.findViewById(R.id.view_3);
	}

	@Override
	protected void handleSettingsMessage(String decoded_xml, String remote) {
		LOG.v("handleSettingsMessage start");
		if (!camjid.equals(remote)) {
			return;
		}
		try {

			LOG.v("xml = " + decoded_xml);
			XmlPullParser xpp = getParser(decoded_xml);
			int eventType = xpp.getEventType();
			// Walks the whole document, so a reply with two "status" tags applies both, and the
			// later one wins for any attribute they share.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					LOG.v("Start document");
				} else if (eventType == XmlPullParser.START_TAG) {
					LOG.v("Start tag " + xpp.getName());
					if (xpp.getName().equals("status")) {
						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							if (xpp.getAttributeName(i).equals("priv_mode")) {
								// priv_mode is not set on the switch here; a message goes to the
								// handler, which sets the switch when it runs: what is 1 for "1"
								// and 0 for any other value.
								Message message = new Message();
								if (xpp.getAttributeValue(i).equals("1")) {
									message.what = 1;
									handler.sendMessage(message);
								} else {
									message.what = 0;
									handler.sendMessage(message);
								}
							}
							if (xpp.getAttributeName(i).equals("osd_state")) {
								if (xpp.getAttributeValue(i).equals("1")) {
									systemsetting_osd.setChecked(true);
								} else {
									systemsetting_osd.setChecked(false);
								}
							}
							if (xpp.getAttributeName(i).equals("motion_alarm")) {
								if (xpp.getAttributeValue(i).equals("1")) {
									systemsetting_zhence.setChecked(true);
								} else {
									systemsetting_zhence.setChecked(false);
								}
							}
							if (xpp.getAttributeName(i).equals("freq")) {
								// Only "50" selects index 0; any other value, such as "60" or "",
								// selects index 1.
								if (xpp.getAttributeValue(i).equals("50")) {
									pinlvshezhi.setSelection(0,true);
								} else {
									pinlvshezhi.setSelection(1,true);
								}
								flag = false;
							}

							if (xpp.getAttributeName(i).equals("mirror_flip")) {
								String mirror = xpp.getAttributeValue(i);
								// The right digit drives shangxiafanzhuan and the left digit
								// drives zuoyoufanzhuan, so "01" checks only shangxiafanzhuan and
								// "10" checks only zuoyoufanzhuan. Any other string leaves both
								// boxes as they were.
								isFlags = false;
								if (mirror.equals("00")) {
									shangxiafanzhuan.setChecked(false);
									zuoyoufanzhuan.setChecked(false);
								} else if (mirror.equals("01")) {
									shangxiafanzhuan.setChecked(true);
									zuoyoufanzhuan.setChecked(false);
								} else if (mirror.equals("10")) {
									shangxiafanzhuan.setChecked(false);
									zuoyoufanzhuan.setChecked(true);
								} else if (mirror.equals("11")) {
									shangxiafanzhuan.setChecked(true);
									zuoyoufanzhuan.setChecked(true);
								}
								isFlags = true;
							}
						}
					}
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets systemsetting_mode from the message code posted by the reply parser: 1 checks it, and
	 * any other code unchecks it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				systemsetting_mode.setChecked(true);
				break;

			default:
				systemsetting_mode.setChecked(false);
				break;
			}
		}
	};

	private void addOnClickListen() {

		// Sends "1" when the switch reports unchecked and "0" when it reports checked.
		systemsetting_osd.setOnCheckedChangeWidgetListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

				if (!isChecked) {
					sendWaterMark("1");
				} else {
					sendWaterMark("0");
				}
			}

		});
		systemsetting_mode.setOnCheckedChangeWidgetListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					sendModeProfile("1");
				} else {
					sendModeProfile("0");
				}
			}
		});

		// 重启摄像机监听器
		chongqishexiangji.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissing and dropping the old dialog first means at most one dialog is held in
				// build.
				if (build != null) {
					build.dismiss();
					build = null;
				}
				build = new Dialog(getActivity(),R.style.dialog);
				build.show();

				Window window = build.getWindow();
				window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				window.setContentView(R.layout.custom_dialog);
				Button cancelBtn = (Button) window.findViewById(R.id.custom_dialog_cancel);
				Button okBtn = (Button) window.findViewById(R.id.custom_dialog_ok);

				TextView remindText = (TextView) window.findViewById(R.id.remind_text);
				remindText.setText(R.string.reboottext);

				cancelBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						build.dismiss();
					}
				});

				okBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sends the reboot request, then always calls startManager on the host
						// activity and closes the dialog, even when camjid is null.
						if (camjid != null) {
							sendrebootcamera(camjid);
						} else {
							LOG.e("Either is null");
						}
						// Casts the host to MainActivity, so this fragment must be hosted by
						// MainActivity.
						MainActivity ma = (MainActivity) getActivity();
						ma.startManager();
						build.dismiss();
					}
				});
			}
		});
		tongbushijian.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (build != null) {
					build.dismiss();
					build = null;
				}
				build = new Dialog(getActivity(), R.style.dialog);
				build.show();

				Window window = build.getWindow();
				window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				window.setContentView(R.layout.custom_dialog);

				TextView remindTitle = (TextView) build.findViewById(R.id.remind_Title);
				Button cancelBtn = (Button) window.findViewById(R.id.custom_dialog_cancel);
				Button okBtn = (Button) window.findViewById(R.id.custom_dialog_ok);

				TextView remindText = (TextView) window.findViewById(R.id.remind_text);

				remindTitle.setText(R.string.systemsetting_alertdialog_title1);
				remindText.setText(R.string.systemsetting_alertdialog_message1);

				cancelBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						build.dismiss();
					}
				});
				okBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// ZONE_OFFSET is the raw offset in milliseconds and does not include
						// daylight saving. Integer division drops any part of an hour: +19800000
						// becomes 5, giving "GMT+5", and -18000000 becomes -5, giving "GMT-5",
						// because the minus sign comes from the number itself.
						int gmt = new GregorianCalendar().get(Calendar.ZONE_OFFSET) / (60 * 60 * 1000);
						if (gmt < 0) {
							sendGMTProfile("GMT"+gmt);
						} else {
							sendGMTProfile("GMT+"+gmt);
						}
						build.dismiss();
					}
				});
			}
		});

		pinlvshezhi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Ignores selections until the camera has reported a frequency, so the spinner's
				// first selection is not sent to the camera.
				if (!flag) {
					String aa;
					if (frequency[position].equals("50Hz")) {
						aa = "50";
					} else {
						aa = "60";
					}
					Bundle b = new Bundle();
					b.putString("freq", aa);
					String msgbody = BcpMessage.buildActionMessage("stream_vedio_freq", b);
					doSendChat(msgbody, "streamings");
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});

		shangxiafanzhuan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Builds the code from both boxes, using the same digit order the parser reads:
				// with this box checked and zuoyoufanzhuan unchecked it sends "01".
				if (isFlags) {
					if (isChecked && zuoyoufanzhuan.isChecked()) {
						sendMirrorRotate("11");
					} else if (isChecked && !zuoyoufanzhuan.isChecked()) {
						sendMirrorRotate("01");
					} else if (!isChecked && zuoyoufanzhuan.isChecked()) {
						sendMirrorRotate("10");
					} else {
						sendMirrorRotate("00");
					}
				}
			}
		});

		zuoyoufanzhuan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isFlags) {
					// Same encoding seen from the other box: with this box checked and
					// shangxiafanzhuan unchecked it sends "10".
					if (isChecked && shangxiafanzhuan.isChecked()) {
						sendMirrorRotate("11");
					} else if (isChecked && !shangxiafanzhuan.isChecked()) {
						sendMirrorRotate("10");
					} else if (!isChecked && shangxiafanzhuan.isChecked()) {
						sendMirrorRotate("01");
					} else {
						sendMirrorRotate("00");
					}
				}
			}
		});

		// Drives the camera's "motion_alarm" value: unchecked sends "1" and checked sends "0".
		systemsetting_zhence.setOnCheckedChangeWidgetListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					sendZhenCe("1");
				} else {
					sendZhenCe("0");
				}
			}
		});
	}
	
	/**
	 * Wraps the "GMTÂ±h" string built by the sync-time dialog in a "set_timezone" action on the
	 * "settings" channel.
	 */
	private void sendGMTProfile(String gmt) {
		Bundle b =new Bundle();
		b.putString("timezone",gmt);
		String msgbody = BcpMessage.buildActionMessage("set_timezone", b);
		doSendChat(msgbody, "settings");
	}
	
	private void sendModeProfile(String priv_mode) {
		Bundle b =new Bundle();
		b.putString("priv_mode",priv_mode);
		String msgbody = BcpMessage.buildActionMessage("set_priv_mode", b);
		doSendChat(msgbody, "settings");
	}

	/**
	 * Takes a two-digit code from "00" to "11" and sends it as mirror_flip on the "streamings"
	 * channel.
	 */
	private void sendMirrorRotate(String mirror_flip) {
		Bundle b =new Bundle();
		b.putString("mirror_flip",mirror_flip);
		String msgbody = BcpMessage.buildActionMessage("stream_vedio_mirror_flip", b);
		doSendChat(msgbody, "streamings");
	}
	
	private void sendWaterMark(String osd_state) {
		Bundle b =new Bundle();
		b.putString("osd_state",osd_state);
		String msgbody = BcpMessage.buildActionMessage("stream_set_osd_state", b);
		doSendChat(msgbody, "streamings");
	}

	private void sendZhenCe(String zhence_state){
		Bundle b = new Bundle();
		b.putString("motion_alarm", zhence_state);
		String msgbody = BcpMessage.buildActionMessage("stream_motion_alarm_set", b);
		doSendChat(msgbody, "streamings");
	}
	
	/**
	 * After sending the reboot request, marks the camera's entry in the app memory map as
	 * "rlogout". The entry is found by camjid, not by the argument.
	 */
	private void sendrebootcamera(String bareJid) {
		String msgbody = BcpMessage.buildActionMessage("device_reboot");
		doSendChat(msgbody, "settings");

		mApp.getMemoryMap().get(camjid).setLogin_statu("rlogout");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Closes a dialog that is still open so it does not outlive the visible fragment.
		if (build!=null && build.isShowing()) {
			build.dismiss();
			build= null;
		}
	}
}
