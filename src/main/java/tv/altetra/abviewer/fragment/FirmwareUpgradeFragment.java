/*
 * Shows a camera's firmware version and the app's own version, and drives upgrades of both. Device
 * info and firmware check requests go out through doSendChat when the view is built, on each
 * firmware tap, and every ten seconds while the fragment is resumed. Replies arrive as a
 * DeviceInfoEvent and as per-camera entries in the memory cache, which the labels and dialogs
 * read. A firmware tap starts a worker thread that waits until the event clears the shared flag,
 * then offers an upgrade dialog on that thread's own message loop. App upgrades compare the
 * installed version with a cached latest version and hand the download to AppUpgradeService.
 */
package tv.altetra.abviewer.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import tv.altetra.abviewer.AppUpgradeService;
import tv.altetra.abviewer.BcpMessage;
import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.SoftWareUpgradeService;
import tv.altetra.abviewer.SystemUtility;
import tv.altetra.event.DeviceInfoEvent;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;

public class FirmwareUpgradeFragment extends SettingBaseFragment {

	private static final Log LOG = Log.getLog();
	/**
	 * Static, so the download URL read on the last software tap is still there when the OK button
	 * in checkVersion uses it.
	 */
	public static String mLatestVersionDownload = null;
	private String cur_ver = "";
	private String fw_version;
	/**
	 * Camera user name from the cache; it prefixes every per-camera memory cache key, such as
	 * fw_version, new_fw_found and new_fw_version.
	 */
	private String camjid;
	private TextView firm_version_num_value;
	private TextView software_version_num_value;
	private LinearLayout firm_upgrade;
	private LinearLayout software_upgrade;
	private LinearLayout update;
	private RelativeLayout updateTips;
	private TextView subfw_title, subsw_title;
	private LinearLayout showlog;
	/**
	 * Holds at most one upgrade dialog; both the firmware worker and checkVersion dismiss any
	 * earlier one before building a new one.
	 */
	private Dialog build;
	private ProgressDialog checkFirmware_dialog;
	/**
	 * Cached TAG_UPGRADE value; when it is "1", every request round also sends a firmware check
	 * along with the device info request.
	 */
	private String isUpdate;
	private Timer timer;
	/**
	 * firstTime and count track the hidden five-tap gesture on showlog.
	 */
	private long firstTime;
	private int count;
	private String lastversion = "";
	private FragmentManager ftm;
	/**
	 * Starts true; the firmware worker sleeps while it holds, and onEventMainThread clears it.
	 * Nothing here sets it back to true, so after the first device info event later taps do not
	 * wait.
	 */
	private boolean flag = true;
	/**
	 * Largest gap in milliseconds between two taps that still counts toward the gesture.
	 */
	private long intervalTime = 400;
	private static final String TAG_UPGRADE = "UPGRADE_ENABLED";
	private final int DISMISS_CHECKFIRMWARE_DIALOG = 1;
	private final int FIRMGRADE_REQUEST_TIMEOUT = 2;
	/**
	 * Set once the user confirms a firmware upgrade; it changes back navigation and is cleared
	 * when the camera comes online again.
	 */
	private boolean isUpdateCamera = false;

	/**
	 * The no-argument constructor binds to the looper of the thread that builds the fragment, so
	 * the worker thread can post here to update views.
	 */
	private Handler handler = new android.os.Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISMISS_CHECKFIRMWARE_DIALOG:
				if (checkFirmware_dialog != null) {
					checkFirmware_dialog.dismiss();
					checkFirmware_dialog = null;
				}
				// Reads the version from the cache again, because the reply may have stored a
				// newer value since the label was last set.
				fw_version = mApp.getMemoryCache().get(camjid + "fw_version");
				firm_version_num_value.setText(fw_version);
				break;

			// Fires six seconds after a firmware tap unless the worker removes it first; the null
			// check keeps the toast from showing once the dialog is already gone.
			case FIRMGRADE_REQUEST_TIMEOUT:
				if (checkFirmware_dialog != null) {
					checkFirmware_dialog.dismiss();
					checkFirmware_dialog = null;
					Toast.makeText(getActivity(),
							R.string.app_upgrade_request_timeout,
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setActionTitle(getResources().getString(
				R.string.settingsactivity_cameraupgrading));
		View v = inflater.inflate(R.layout.firmware_upgrade, null);
		ftm = this.getFragmentManager();
		// The spinner stays on until a version is known; onEventMainThread and setFwTitle turn it
		// off.
		getActivity().setProgressBarIndeterminateVisibility(true);
		camjid = getCache().getUsername();
		Intent intent = new Intent(getActivity(),
				SoftWareUpgradeService.class);
		intent.putExtra("username", camjid);
		getActivity().startService(intent);
		isUpdate = mApp.getMemoryCache().get(TAG_UPGRADE);
		cur_ver = SystemUtility.getAppVersionName(getActivity()
				.getBaseContext());
		firm_upgrade = (LinearLayout) v.findViewById(R.id.firm_upgrade);
		software_upgrade = (LinearLayout) v.findViewById(R.id.software_upgrade);
		update = (LinearLayout) v.findViewById(R.id.update);
		updateTips = (RelativeLayout) v.findViewById(R.id.updateTips);
		this.isUpdateCamera = false;
		showlog = (LinearLayout) v.findViewById(R.id.showlog);
		firm_version_num_value = (TextView) v
				.findViewById(R.id.firm_version_num_value);
		software_version_num_value = (TextView) v
				.findViewById(R.id.software_version_num_value);
		subfw_title = (TextView) v.findViewById(R.id.subfw_title);
		subsw_title = (TextView) v.findViewById(R.id.subsw_title);

		software_version_num_value.setText(cur_ver);

		// A negative compareVersion result is taken to mean the installed version is older. For
		// example, "1.2.0" against a cached "1.3.0" shows the new-version text. An empty
		// LAST_SWVERSION skips the comparison and shows the plain tip.
		lastversion = getMemoryCache().get("LAST_SWVERSION");
		if (!"".equals(lastversion)
				&& SystemUtility.compareVersion(cur_ver, lastversion) <= -1L) {
			subsw_title.setText(R.string.app_upgrade_software_newversion);
		} else {
			subsw_title.setText(R.string.app_upgrade_software_tip);
		}
		subsw_title.setVisibility(View.VISIBLE);

		if ("1".equals(isUpdate)) {
			doCheckDeviceInfo();
			doCheck();
		} else {
			doCheckDeviceInfo();
		}

		// Shows whatever the cache already holds, which may be the waiting text until a reply
		// arrives.
		setFwTitle();

		// Paired with unregisterReceiver in onDestroy.
		registerBroadcast();

		firm_upgrade.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if ("1".equals(isUpdate)) {
					doCheckDeviceInfo();
					doCheck();
				} else {
					doCheckDeviceInfo();
				}

				checkFirmware_dialog = ProgressDialog
						.show(getActivity(),
								"",
								getResources().getString(
										R.string.app_upgrade_software_check),
								true);
				// ProgressDialog.show already displays the dialog; the cancelable flag lets the
				// user close it with back.
				checkFirmware_dialog.setCancelable(true);
				checkFirmware_dialog.show();

				// Six-second guard: if nothing releases the worker in time, the handler drops the
				// progress dialog and shows a timeout toast.
				handler.sendEmptyMessageDelayed(FIRMGRADE_REQUEST_TIMEOUT,
						6 * 1000);

				// Waits until the device info event clears the flag, then shows the result
				Thread firmUpdata = new Thread(new Runnable() {

					@Override
					public void run() {
						Looper.prepare();
						// The outer loop only repeats after an interrupt; otherwise it runs once,
						// ending in Looper.loop(), which keeps a message loop for the dialog
						// created here until it is dismissed, and ends at once after the toast.
						while (true) {
							try {
								// Polls once a second; an interrupt lands in the catch, whose
								// continue starts the wait again.
								while (flag) {
									Thread.sleep(1000);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								continue;
							}
							// Dismissal goes through the handler, which also refreshes the version
							// label. The pending timeout is removed so it cannot toast after a
							// reply.
							handler.sendEmptyMessage(DISMISS_CHECKFIRMWARE_DIALOG);
							handler.removeMessages(FIRMGRADE_REQUEST_TIMEOUT);

							// Only the value "1" for new_fw_found offers an upgrade; any other
							// value takes the toast branch.
							if (mApp.getMemoryCache()
									.get(camjid + "new_fw_found")
									.equals("1")) {
								if (build != null) {
									build.dismiss();
									build = null;
								}
								// Created on this worker thread, whose looper was prepared above.
								// Its dismiss listener quits that looper, so Looper.loop below
								// returns and the thread ends.
								build = new Dialog(getActivity(), R.style.dialog);
								build.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										Looper.myLooper().quit();
									}
								});
								build.show();
								Window window = build.getWindow();
								// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
								window.setLayout(-1, -2);
								window.setContentView(R.layout.custom_dialog);

								TextView remindTitle = (TextView) build
										.findViewById(R.id.remind_Title);

								Button cancelBtn = (Button) window
										.findViewById(R.id.custom_dialog_cancel);
								Button okBtn = (Button) window
										.findViewById(R.id.custom_dialog_ok);
								TextView remindText = (TextView) window
										.findViewById(R.id.remind_text);
								remindText.setText(R.string.version_upgrade_tips);
								remindTitle
										.setText(mApp
												.getMemoryCache()
												.get(camjid
														+ "new_fw_version"));
								// OK sends the upgrade command and stops the polling timer, so no
								// further info requests go out during the upgrade. It then
								// switches to the upgrading tips on the main thread, because this
								// listener runs on the worker's looper.
								okBtn.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										doUpgrade();
										if (timer != null) {
											timer.cancel();
											timer = null;
										}
										build.dismiss();
										getActivity().runOnUiThread(
												new Runnable() {

													@Override
													public void run() {
														// With this set, onBack leaves the screen through
														// startFragment(0).
														isUpdateCamera = true;
														update.setVisibility(View.GONE);
														updateTips
																.setVisibility(View.VISIBLE);
													}
												});
									}
								});
								cancelBtn.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										build.dismiss();
									}
								});
							} else {
								// Shown on the main thread, as this thread's loop ends at once.
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getActivity(),
												R.string.app_upgrade_new_firmware,
												Toast.LENGTH_SHORT).show();
									}
								});
								// Quitting before the loop starts makes Looper.loop below return
								// at once.
								Looper.myLooper().quit();
							}

							Looper.loop();
							// Leaves the retry loop once the message loop has ended.
							break;
						}
					}
				});
				firmUpdata.start();
			}
		});

		software_upgrade.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Read again at tap time, so a version cached after the view was built is used.
				lastversion = getMemoryCache().get("LAST_SWVERSION");
				mLatestVersionDownload = getMemoryCache().get(
						"LATEST_VERSIONDOWNLOAD");
				if (!"".equals(lastversion)
						&& SystemUtility.compareVersion(cur_ver, lastversion) <= -1L) {
					subsw_title.setText(R.string.app_upgrade_software_newversion);
					// checkNewVersion repeats the comparison and, when it passes, opens the
					// download dialog.
					checkNewVersion(lastversion);
				} else {
					subsw_title.setText(R.string.app_upgrade_software_tip);
				}
			}
		});

		// Five quick taps open the debug mode password prompt
		showlog.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example: taps at 0, 300, 600, 900 and 1200 ms give count 5 and open the prompt.
				// A gap over 400 ms restarts the count at 1. A sixth quick tap makes count 6, so
				// the prompt opens only on the fifth tap, and only when a password is cached.
				long secondTime = System.currentTimeMillis();
				if (secondTime - firstTime <= intervalTime) {
					count++;
				} else {
					count = 1;
				}
				firstTime = secondTime;
				if (count == 5 && getCache().getPassword() != null) {
					final LinearLayout debug_password_dialog = (LinearLayout) LayoutInflater
							.from(getActivity()).inflate(
									R.layout.debug_mode_dialog, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getResources()
							.getString(R.string.remind));
					builder.setView(debug_password_dialog);
					builder.setPositiveButton(getResources().getString(
							R.string.alertdialog_positive),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									EditText edit = (EditText) debug_password_dialog
											.findViewById(R.id.debug_mode_password);
									String psd = edit.getText().toString();
									// The typed text must match the password held in the cache.
									if (psd.equals(getCache().getPassword())) {
										FragmentTransaction tt = ftm
												.beginTransaction();
										// Reuses a DebugControlFragment already registered under
										// the tag, otherwise makes a new one. The transaction is
										// put on the back stack, so back returns here.
										DebugControlFragment debugControl = (DebugControlFragment) ftm
												.findFragmentByTag("DebugControlFragmentTag");
										if (debugControl == null) {
										debugControl = new DebugControlFragment();
										}
										tt.addToBackStack(null);
										tt.replace(R.id.contermap,
												debugControl, "DebugControlFragmentTag")
												.commit();
									} else {
										Toast.makeText(
												getActivity(),
												getResources()
														.getString(
																R.string.debug_psd_error),
												Toast.LENGTH_LONG).show();
									}
								}
							});
					builder.setNegativeButton(getResources().getString(
							R.string.alertdialog_negative),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							});
					builder.create().show();
				}
			}
		});

		return v;
	}

	/**
	 * Opens the download dialog only when the installed version compares lower; otherwise it shows
	 * a short toast.
	 */
	private void checkNewVersion(String last_version) {
		if (SystemUtility.compareVersion(cur_ver, last_version) <= -1L) {
			checkVersion();
		} else {
			Toast.makeText(getActivity(), R.string.app_upgrade_new_software,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds the app upgrade dialog titled with lastversion, replacing any dialog still held in
	 * build.
	 */
	public void checkVersion() {

		if (build != null) {
			build.dismiss();
			build = null;
		}
		build = new Dialog(getActivity(), R.style.dialog);
		build.show();
		Window window = build.getWindow();
		window.setLayout(-1, -2);
		window.setContentView(R.layout.custom_dialog);

		TextView remindTitle = (TextView) build.findViewById(R.id.remind_Title);

		Button cancelBtn = (Button) window
				.findViewById(R.id.custom_dialog_cancel);
		Button okBtn = (Button) window.findViewById(R.id.custom_dialog_ok);
		TextView remindText = (TextView) window.findViewById(R.id.remind_text);
		remindText.setText(R.string.check_new_version);
		remindTitle.setText(lastversion);
		// OK clears notification 98, then gives AppUpgradeService the URL read on the last
		// software tap and the cached MD5 as the downloadUrl and apkMd5 extras.
		okBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				NotificationManager notiManager = (NotificationManager) getActivity()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notiManager.cancel(98);
				Intent intent = new Intent(getActivity(),
						AppUpgradeService.class);
				intent.putExtra("downloadUrl", mLatestVersionDownload);
				intent.putExtra("apkMd5", getMemoryCache().get(SoftWareUpgradeService.LATEST_VERSIONMD5));
				getActivity().startService(intent);
				build.dismiss();
			}
		});

		cancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				build.dismiss();
			}
		});
	}

	/**
	 * Clearing the flag releases a worker thread waiting after a firmware tap. The spinner is
	 * hidden here only once a non-empty version is cached.
	 */
	public void onEventMainThread(DeviceInfoEvent event) {
		String version_num = mApp.getMemoryCache().get(
				camjid + "fw_version");
		firm_version_num_value.setText(version_num);

		flag = false;

		setFwTitle();
		if (!"".equals(version_num))
			getActivity().setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Three cases on new_fw_found: "1" shows the new-firmware text and "0" the up-to-date tip,
	 * both hiding the spinner. Any other value shows the fetching text and leaves the spinner
	 * running.
	 */
	private void setFwTitle() {
		firm_version_num_value.setText(mApp.getMemoryCache().get(
				camjid + "fw_version"));
		if (mApp.getMemoryCache().get(camjid + "new_fw_found").equals("1")) {
			subfw_title.setText(R.string.app_upgrade_firmwar_newversion);
			getActivity().setProgressBarIndeterminateVisibility(false);
		} else if (mApp.getMemoryCache().get(camjid + "new_fw_found")
				.equals("0")) {
			subfw_title.setText(R.string.app_upgrade_firmware_tip);
			getActivity().setProgressBarIndeterminateVisibility(false);
		} else {
			subfw_title.setText(R.string.app_upgrade_getfwinfo);
		}
		subfw_title.setVisibility(View.VISIBLE);
	}

	private void registerBroadcast() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("camera_rupdate");
		intentFilter.addAction("software_info_FirmwareUpgradeActivity");

		getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/**
	 * Only "camera_rupdate" is acted on; it triggers a fresh device info request.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("camera_rupdate".equals(action)) {
				doCheckDeviceInfo();
			}
		}
	};

	/**
	 * Each request helper builds a BcpMessage action and sends it through doSendChat with the
	 * label "settings".
	 */
	private void doUpgrade() {
		String msgbody = BcpMessage.buildActionMessage("device_do_fwupdate");
		doSendChat(msgbody, "settings");
	}

	private void doCheck() {

		String msgbody = BcpMessage.buildActionMessage("device_do_fwchecking");
		doSendChat(msgbody, "settings");
	}

	private void doCheckDeviceInfo() {

		String msgbody = BcpMessage.buildActionMessage("device_info");
		doSendChat(msgbody, "settings");
	}

	@Override
	public void onResume() {
		LOG.v("onResume");
		super.onResume();
		
		// The first poll runs after 500 ms, then every 10 s on the timer's own thread. A new timer
		// is made on each resume, and onPause cancels it, so polling runs only while the fragment
		// is resumed.
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				LOG.v("getDeviceInfo");
				if ("1".equals(isUpdate)) {
					doCheckDeviceInfo();
					doCheck();
				} else {
					doCheckDeviceInfo();
				}
			}
		}, 500, 10000);
	}

	@Override
	public void onPeerOnline(String jid) {
		super.onPeerOnline(jid);
		LOG.w("onPeerOnline " + jid);
		if (jid.equals(camjid)) {
			isUpdateCamera = false;
			updateTips.setVisibility(View.GONE);
			update.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		LOG.v("onPause");
		super.onPause();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public boolean onBack() {
		boolean result = false;
		if (isUpdateCamera) {
			MainActivity main = (MainActivity) getActivity();
			main.startFragment(0);
			result = true;
		} else {
			result = super.onBack();
		}
		return result;
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
}
