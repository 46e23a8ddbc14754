/*
 * Shows the stored camera/door accounts as a draggable grid and runs the door-lock control dialogs
 * for the selected account. Accounts come from DBTool into accountsList, which the adapter, the
 * drag listener and a background login thread on resume all share. Choosing an account copies its
 * details into the application and user caches through updateActiveAccoutCache. Door actions
 * follow a fixed chain: the choice dialog, then the six-digit password dialog (which also handles
 * first setup, change and a 30-minute lockout), then the choice dialog again. In that second round
 * the buttons send an operation code as a "doorlock_opera" chat message.
 */
package tv.altetra.abviewer.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.teleal.cling.model.meta.Device;

import tv.altetra.abviewer.BcpMessage;
import tv.altetra.abviewer.DragGridView;
import tv.altetra.abviewer.DragGridView.OnChanageListener;
import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.NativeAgent;
import tv.altetra.abviewer.bean.Account;
import tv.altetra.abviewer.bean.UserCache;
import tv.altetra.abviewer.database.DBTool;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.custom.AlteTraRadioGroup;
import tv.altetra.event.StopPlayEvent;
import tv.altetra.event.ViewUpdatePageEvent;
import tv.altetra.event.ViewUpdatePageTitleEvent;
import tv.altetra.rinch.R;
import tv.altetra.upnp.UPnPService;
import tv.altetra.utils.EventBusFactory;
import tv.altetra.utils.Log;
import tv.altetra.utils.Util;
import tv.altetra.xmpp.JID;

/**
 * Lifecycle and event callbacks refresh the grid from the database. The dialogs kept in build are
 * shown one at a time: every dialog method first dismisses the one already open.
 */
public class ManagerDoorFragment extends BaseFragment {

	private static final Log LOG = Log.getLog();
	/**
	 * Rows from the database in grid order; the index in this list is the account's stored
	 * position. It is replaced on resume and on refresh, and it is read off the main thread by the
	 * login thread started in onResume.
	 */
	private List<Account> accountsList;
	private tv.altetra.abviewer.DragGridView mDragGridView;
	private AlteTraManagerAdapter mAccoutAdapter;
	private FragmentManager ftm;
	private ProgressBar action_progressBar;
	private Dialog build;
	private DBTool dBtool;
	/**
	 * Account count last read from the database; onResume uses it to choose between the
	 * one-account and multi-account bottom layouts.
	 */
	private int length;
	/**
	 * First entry of a new password, kept until the confirmation entry is compared against it.
	 */
	protected String tempPwd;
	/**
	 * True while the password dialog waits for the first entry of a first-time password; cleared
	 * once that entry is stored in tempPwd.
	 */
	protected boolean firstSet = false;
	private DisplayMetrics dm;
	/**
	 * Set in onPause and cleared in onResume; while set, updateViewPage ignores refresh events.
	 */
	private boolean isPause = false;
	/**
	 * Set by the page-title event; until then the adapter gives no status text to accounts whose
	 * view status is "login" or "online" but whose camera status is not "rupdate".
	 */
	private boolean isLoginView = false;
	public Bitmap managerViewBg;
	private PopupWindow popupWindow;
	private View v;
	private TextView alarmCount;
	private GridView mAccountList;
	// 添加按钮
	private ImageButton addButton1, addButton2;
	private LinearLayout managerAddBottom1, managerAddBottom2, managerBottom;
	private TextView time_text;
	private RelativeLayout timeShow;
	/**
	 * Lockout countdown shown in the password dialog; any running timer is cancelled before a new
	 * one starts so only one updates time_text.
	 */
	protected MyCountDownTimer mc;
	private TextView pwdTitle;
	private LinearLayout doorKeyLinearLayout;
	/**
	 * True while the dialog is in a set or change flow. After a confirmed password it sends the
	 * dialog back to the normal password prompt instead of opening the door dialogs.
	 */
	private boolean isSetPwd;
	/**
	 * True when the next change-password entry is the first entry of the new password rather than
	 * its confirmation.
	 */
	boolean isfirstRestPwd = false;
	/**
	 * True while a drag swap is being applied; refresh events that arrive then only set
	 * isUpdateAccountsList.
	 */
	private boolean isGrid = false;
	/**
	 * Records a refresh that was deferred during a drag so the drag listener can replay it
	 * afterwards.
	 */
	private boolean isUpdateAccountsList = false;
	/**
	 * Set by the help button: the next OK checks the entry against the current password before a
	 * new one can be chosen.
	 */
	protected boolean isResetPwd = false;
	/**
	 * True after the old password was accepted in a change flow; it makes OK treat entries as a
	 * new password, the same way as when no password is set.
	 */
	protected boolean isRestSetPwd = false;
	private EditText doorkeyEdittext;
	/**
	 * Whether the keypad accepts input; false during a lockout, when the indicator dots stop
	 * updating and normal OK presses are ignored.
	 */
	private boolean isSoftKeyboard;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity context = getActivity();
		if (context != null) {
			dBtool = new DBTool(context);
		} else {
			dBtool = new DBTool(MainActivity.context);
		}
	}

	/**
	 * Shared by both add buttons: reuses the fragment tagged "captureFragmentTag" if one exists,
	 * else makes a new one, and replaces the content container with it.
	 */
	View.OnClickListener addOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			FragmentTransaction tt = ftm.beginTransaction();
			CaptureFragment videoFragment = (CaptureFragment) ftm
					.findFragmentByTag("captureFragmentTag");
			if (videoFragment == null) {
				videoFragment = new CaptureFragment();
			}
			// Adding to the back stack lets the back key return to this grid after the capture
			// screen.
			tt.addToBackStack(null);
			tt.replace(R.id.contermap, videoFragment,
					"captureFragmentTag").commit();
		}
	};

	/**
	 * Seeds one demo account when the database has none, so the grid is never empty on first
	 * launch. Its icons are stored as bytes decoded from drawables, and it starts unselected at
	 * position 0.
	 */
	private void initDemoDate() {
		length = dBtool.getAccountsLength();
		if (length <= 0) {
			Account user2 = new Account();
			user2.setHave_Update(0);
			user2.setIs_Logined(0);
			user2.setIs_Selected(0);
			user2.setM_Account("2200000001");
			user2.setRoomName("2200000001");
			user2.setM_Password("DEMO_PASSWORD");
			user2.setPosition(0);
			user2.setBig_Icon(Util.bitmap2Byte(BitmapFactory.decodeResource(
					getResources(), R.drawable.manager_change2)));
			user2.setSmall_Icon(Util.bitmap2Byte(BitmapFactory.decodeResource(
					getResources(), R.drawable.childroom_icon)));
			user2.setSmallIcons_Position(0);
			user2.setBigIcon_fromLive(3);
			dBtool.insertOrUpdate(user2);
		}

	}

	/**
	 * Inflates the layout, reads the screen metrics used by scalImage, seeds demo data at most
	 * once, then wires the views through initView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.manager_door_fragment, null);
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		setActionTitle(getResources().getString(R.string.manager_title));

		// The demo flag in the user cache changes from "0" to "1" before seeding, so later views
		// skip initDemoDate even if the account is deleted.
		if ("0".equals(getCache().getDemoAccount())) {
			getCache().setDemoAccount("1");
			initDemoDate();
		}
		initView();
		showActionTitle();
		return v;
	}

	/**
	 * Called by the event bus on the main thread when account data changed elsewhere.
	 */
	public void onEventMainThread(ViewUpdatePageEvent event) {
		updateViewPage();
	}

	/**
	 * Marks that login results are in; this turns on the offline label for login/online accounts,
	 * hides the progress bar and reloads the grid.
	 */
	public void onEventMainThread(ViewUpdatePageTitleEvent event) {
		isLoginView = true;
		updateViewPageTitle();
		updateViewPage();
	}

	/**
	 * Reloads accounts and the active-account cache, then redraws the grid. It does nothing while
	 * paused, and during a drag it only records that a reload is owed.
	 */
	private void updateViewPage() {
		if (!isPause) {
			if (isGrid) {
				isUpdateAccountsList = true;
			} else {
				accountsList = dBtool.getAllAccountsInfo();
				Account activeUser = getActiveAccount();
				updateActiveAccoutCache(activeUser);
				mAccoutAdapter.notifyDataSetChanged();
				isUpdateAccountsList = false;
			}
		}
	}

	protected void updateViewPageTitle() {
		action_progressBar.setVisibility(View.GONE);
	}

	/**
	 * Copies the bitmap through a matrix. The matrix is reset after postScale, so the copy keeps
	 * the source width and height.
	 */
	private Drawable scalImage(Bitmap image) {
		Matrix matrix = new Matrix();
		int width = image.getWidth();
		int height = image.getHeight();
		float w = dm.widthPixels / image.getWidth();
		float h = dm.heightPixels / image.getHeight();
		matrix.postScale(w, h);
		// 如果禁止使用缩放方式缩放图片，使用matrix.reset();
		matrix.reset();
		Bitmap dstbmp = Bitmap.createBitmap(image, 0, 0, width, height, matrix,
				true);
		BitmapDrawable b = new BitmapDrawable(dstbmp);
		return b;
	}

	/**
	 * Binds the bottom bars, add buttons, grid adapter and progress bar. Some views belong to the
	 * activity (tab group, alarm badge, progress bar), so this must run after the activity has its
	 * layout.
	 */
	private void initView() {

		managerAddBottom1 = (LinearLayout) v
				.findViewById(R.id.manager_add_bottom1);
		managerAddBottom2 = (LinearLayout) v
				.findViewById(R.id.manager_add_bottom2);
		managerBottom = (LinearLayout) v.findViewById(R.id.manager_bottom);

		// The activity's tab bar is forced visible whenever this screen is shown.
		AlteTraRadioGroup main_tab_group = (AlteTraRadioGroup) getActivity()
				.findViewById(R.id.main_tab_group);
		main_tab_group.setVisibility(View.VISIBLE);

		// 添加摄像头
		addButton1 = (ImageButton) v.findViewById(R.id.button_1);
		addButton2 = (ImageButton) v.findViewById(R.id.button_2);
		addButton1.setOnClickListener(addOnClickListener);
		addButton2.setOnClickListener(addOnClickListener);

		alarmCount = (TextView) getActivity().findViewById(
				R.id.wulian_alarmCount);
		ftm = getFragmentManager();
		mAccountList = (GridView) v.findViewById(R.id.manager_account);
		mAccoutAdapter = new AlteTraManagerAdapter(getActivity());
		mAccountList.setAdapter(mAccoutAdapter);
		mAccoutAdapter.notifyDataSetChanged();

		action_progressBar = (ProgressBar) getActivity().findViewById(
				R.id.action_progressBar);
		// The progress bar stays visible until the page-title event or the no-network dialog's
		// cancel hides it.
		if (isLogin) {
			action_progressBar.setVisibility(View.VISIBLE);
		}

		// Same view id as mAccountList, so this is the same grid cast to DragGridView to get
		// drag-to-reorder.
		mDragGridView = (DragGridView) v.findViewById(R.id.manager_account);
		mDragGridView.setAdapter(mAccoutAdapter);
		// Called after a drag. Valid distinct indices swap the two entries in memory and in the
		// database; the grid then redraws, and any reload deferred during the swap runs. Example:
		// size 3, from 0 to 2 swaps the first and last items; from 3 is ignored.
		mDragGridView.setOnChangeListener(new OnChanageListener() {
			@Override
			public void onChange(int from, int to) {
				int size = accountsList.size();
				if (from >= 0 && to >= 0 && from != to && from < size
						&& to < size) {
					isGrid = true;
					Account formAccount = accountsList.get(from);
					Account toAccount = accountsList.get(to);
					accountsList.set(from, toAccount);
					accountsList.set(to, formAccount);
					dBtool.update(formAccount, toAccount, from, to);
				}
				isGrid = false;
				mAccoutAdapter.notifyDataSetChanged();
				if (isUpdateAccountsList) {
					updateViewPage();
					isUpdateAccountsList = false;
				}
			}
		});
	}

	/**
	 * Returns the first account flagged selected. Any later account also flagged is cleared and
	 * saved, so at most one stays selected. Returns null for a null or empty list or when none is
	 * flagged.
	 */
	private Account getActiveAccount() {
		Account active = null;
		if (accountsList != null && accountsList.size() != 0) {
			for (Account account : accountsList) {
				if (account.getIs_Selected() == 1) {
					if (active != null) {
						account.setIs_Selected(0);
						dBtool.insertOrUpdate(account);
					} else {
						active = account;
					}
				}
			}
		}
		return active;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Each time the screen shows: locks portrait, stops any playback, picks the bottom layout by
	 * account count, reloads accounts, repairs stored positions, and starts logins off the main
	 * thread or asks the user to turn on a network.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		EventBusFactory.postEvent(new StopPlayEvent());
		isPause = false;
		length = dBtool.getAccountsLength();
		// With 0 or 1 accounts the second add bar and main bottom bar show; with 0 the progress
		// bar and alarm badge are also hidden. With 2 or more only the first add bar shows.
		if (length < 2) {
			if (length < 1) {
				action_progressBar.setVisibility(View.GONE);
				alarmCount.setVisibility(View.GONE);
			}
			managerAddBottom2.setVisibility(View.VISIBLE);
			managerAddBottom1.setVisibility(View.GONE);
			managerBottom.setVisibility(View.VISIBLE);

		} else {
			managerAddBottom1.setVisibility(View.VISIBLE);
			managerAddBottom2.setVisibility(View.GONE);
			managerBottom.setVisibility(View.GONE);
		}

		// Makes stored positions match list order. Example: rows with positions 0, 2, 5 are saved
		// as 0, 1, 2.
		accountsList = dBtool.getAllAccountsInfo();
		for (int i = 0; i < accountsList.size(); i++) {
			Account a = accountsList.get(i);
			if (a.getPosition() != i) {
				a.setPosition(i);
				dBtool.update(a);
			}
		}
		// One thread walks every account and starts a login where the memory map has no session
		// entry, no status, or a status outside login, rlogout, online and logging.
		if (isNetworkAvailable()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < accountsList.size(); i++) {
						Account a = accountsList.get(i);
						UserCache user = mApp.getMemoryMap().get(
								a.getM_Account());
						String status = null;
						String mTime = null;
						if (user != null) {
							status = user.getLogin_statu();
							mTime = user.getLogin_time();
						}
						if (user == null || status == null) {
							onStartLogin(a);
						} else {
							// An "error" session is ended and its resource cleared. Because
							// "error" is not in the kept list below, the account is then logged in
							// again.
							if (status.equals("error")) {
								NativeAgent.getInstance().NativeEndXmpp(
										user.toFullJID());
								user.setResource(null);
							}
							if (!status.equals("login")
									&& !status.equals("rlogout")
									&& !status.equals("online")
									&& !status.equals("logging")) {
								onStartLogin(a);
							}
							// A login stuck in "logging" is given 15 seconds. Example: login time
							// 20,000 ms ago gives 20000 > 15000, so the session is ended and a new
							// login starts.
							if (mTime != null && status.equals("logging")) {
								long currenTime = System.currentTimeMillis();
								long lastTime = Long.parseLong(mTime);

								if (currenTime - lastTime > 15 * 1000) {
									NativeAgent.getInstance().NativeEndXmpp(
											user.toFullJID());
									user.setResource(null);
									onStartLogin(a);
								}
							}
						}
					}
				}
			}).start();
		} else {
			CheckPhoneWireless();
		}
	}

	/**
	 * True only when an active network exists and reports connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Makes newAccount the single selected account: clears the old one, saves both, refreshes
	 * caches and the grid, and clears the sensor manager. Null or already-selected accounts are
	 * ignored.
	 */
	private void activeAccount(final Account newAccount) {
		if (newAccount != null && newAccount.getIs_Selected() != 1) {
			Account activeAccount = getActiveAccount();
			if (activeAccount != null) {
				activeAccount.setIs_Selected(0);
				dBtool.insertOrUpdate(activeAccount);
			}
			newAccount.setIs_Selected(1);

			updateActiveAccoutCache(newAccount);
			dBtool.insertOrUpdate(newAccount);
			if (mAccoutAdapter != null) {
				mAccoutAdapter.notifyDataSetChanged();
			}
			AlteTraManager.getSensorManager(getActivity()).clear();
		}
	}

	/**
	 * Copies the account into the app and user caches so later actions (door control, live video)
	 * target it. Server, JID, camera JID and alarm badge need a memory-map session; username, room
	 * name and password are always written.
	 */
	private void updateActiveAccoutCache(Account user) {
		if (user != null) {
			UserCache uCache = mApp.getMemoryMap().get(user.getM_Account());
			// Pin code "1" turns camera sharing on; any other value or null turns it off.
			if (user.getPinCode() != null && user.getPinCode().equals("1")) {
				mApp.setShareCam(true);
			} else {
				mApp.setShareCam(false);
			}
			if (uCache != null) {
				getCache().setLastUserName(user.getM_Account());
				getCache().setLastPassword(user.getM_Password());
				mApp.setServer(uCache.getmServer());
				getCache().setServerName(uCache.getmServer());
				mApp.setAccount(user);
				if (uCache.toFullJID() != null) {
					mApp.setJid(new JID(uCache.toFullJID()));
				}
				// The camera JID uses the account number and session domain with the resource
				// "useragent"; the node is what door and play handlers compare against the tapped
				// account.
				if (uCache.toFullJID() != null || uCache.getmDomain() != null) {
					mApp.setCamJid(new JID(user.getM_Account(), uCache
							.getmDomain(), "useragent"));
				}
				// The activity badge shows the alarm count only when the count is positive and the
				// camera status is "rupdate".
				if (alarmCount != null) {
					alarmCount
							.setVisibility(uCache.getAlarmCount() > 0
									&& uCache.getCamera_statu().equals(
											"rupdate") ? View.VISIBLE
									: View.GONE);
					alarmCount.setText(String.valueOf(uCache.getAlarmCount()));
				}
			}
			getCache().setUsername(user.getM_Account());
			getCache().setRoomname(user.getRoomName());
			getCache().setPassword(user.getM_Password());

			// UPnP is marked available only when a camera IP is cached, UPnP is enabled in
			// settings, the account is selected and a UPnP device is known for it.
			Device device = UPnPService.deviceMap.get(user.getM_Account());
			String camera_ip = mApp.getMemoryCache().get(
					user.getM_Account() + "upnpIp");
			if (!camera_ip.isEmpty() && getCache().isUPnPEnabled()
					&& user.getIs_Selected() == 1 && device != null) {
				mApp.setUPnPAvailable(true);
			} else {
				mApp.setUPnPAvailable(false);
			}
		}
	}

	/**
	 * Shown from onResume when no network is connected. Cancel hides the progress bar; OK opens
	 * the system settings screen.
	 */
	private void CheckPhoneWireless() {
		if (build != null) {
			build.dismiss();
			build = null;
		}
		build = new Dialog(getActivity(), R.style.dialog);
		build.show();
		Window window = build.getWindow();
		// MATCH_PARENT width and WRAP_CONTENT height, so the dialog spans the screen width.
		window.setLayout(-1, -2);
		window.setContentView(R.layout.custom_dialog);
		TextView remindTitle = (TextView) build.findViewById(R.id.remind_Title);
		Button cancelBtn = (Button) window
				.findViewById(R.id.custom_dialog_cancel);
		Button okBtn = (Button) window.findViewById(R.id.custom_dialog_ok);
		TextView remindText = (TextView) window.findViewById(R.id.remind_text);
		remindTitle.setText(R.string.alertdialog_title3);
		remindText.setText(R.string.alertdialog_message3);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateViewPageTitle();
				build.dismiss();
			}
		});
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doSetupPhoneWireless();
				build.dismiss();
			}
		});
	}

	// 开关门方式选择
	private void onDoorCtrl(final Account user, final UserCache uCache,
			final boolean flags) {

		// Door open/close choice for one account. With flags false (from the grid) each button
		// leads to the password dialog with code 1 for open or 0 for close; with flags true (after
		// a correct password) the codes are sent directly. The other button leads to the emergency
		// choice without remote sending.
		if (build != null) {
			build.dismiss();
			build = null;
		}
		build = new Dialog(getActivity(), R.style.dialog);
		build.show();
		Window window = build.getWindow();
		window.setLayout(-1, -2);
		window.setContentView(R.layout.manager_door);
		ImageButton mDoorOpen = (ImageButton) window
				.findViewById(R.id.door_open);
		ImageButton mDoorClose = (ImageButton) window
				.findViewById(R.id.door_close);

		Button mDoorOthers = (Button) window.findViewById(R.id.door_others);
		TextView mOpenText = (TextView) window.findViewById(R.id.open_text);
		TextView mClsoeText = (TextView) window.findViewById(R.id.close_text);
		TextView doorPwdTitle = (TextView) window
				.findViewById(R.id.door_pwd_title);

		doorPwdTitle.setText("开/关门");
		mOpenText.setText("开门");
		mClsoeText.setText("关门");
		mDoorOpen.setBackgroundResource(R.drawable.door_greenopen);
		mDoorClose.setBackgroundResource(R.drawable.door_redclose);

		mDoorOpen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (flags)
					onSendDoorCtrl(1);
				else
					onDoorKey(1, user, uCache);
			}
		});

		mDoorClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (flags)
					onSendDoorCtrl(0);
				else
					onDoorKey(0, user, uCache);
			}
		});
		// The choice dialog is dismissed first so the emergency dialog replaces it in build.
		mDoorOthers.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				build.dismiss();
				onDoorEmergencyCtrl(user, uCache, false);
			}
		});
	}

	private void showSoftInput(final EditText mEditText) {
		// Waits 300 ms on a Timer thread, then toggles the soft keyboard, so it opens after the
		// dialog has a window.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) mEditText
						.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 300);
	}

	// 隐藏软键盘
	public void onHideSoftKeyboard(EditText edit) {
		// Hides the keyboard for the edit text's window; used when a lockout starts.
		InputMethodManager inputMethodManager = (InputMethodManager) edit
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	// 紧急开关门
	private void onDoorEmergencyCtrl(final Account user, final UserCache uCache,
			final boolean useRemote) {
		// Emergency version of the choice dialog: open maps to code 3 and close to 2. With
		// useRemote false these go to the password dialog, which checks the emergency password;
		// with true they are sent at once.
		if (build != null) {
			build.dismiss();
			build = null;
		}
		build = new Dialog(getActivity(), R.style.dialog);
		build.show();
		Window window = build.getWindow();
		window.setLayout(-1, -2);
		window.setContentView(R.layout.manager_door);
		ImageButton mDoorOpen = (ImageButton) window
				.findViewById(R.id.door_open);
		ImageButton mDoorClose = (ImageButton) window
				.findViewById(R.id.door_close);
		Button mDoorOthers = (Button) window.findViewById(R.id.door_others);
		TextView mOpenText = (TextView) window.findViewById(R.id.open_text);
		TextView mClsoeText = (TextView) window.findViewById(R.id.close_text);

		// No further choice from the emergency dialog.
		mDoorOthers.setVisibility(View.GONE);
		TextView doorPwdTitle = (TextView) window
				.findViewById(R.id.door_pwd_title);

		doorPwdTitle.setText("紧急开/关门");
		mOpenText.setText("紧急开门");
		mClsoeText.setText("紧急关门");
		mDoorOpen.setBackgroundResource(R.drawable.door_open);
		mDoorClose.setBackgroundResource(R.drawable.door_close);
		mDoorOpen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (useRemote)
					onSendDoorCtrl(3);
				else
					onDoorKey(3, user, uCache);
			}
		});

		mDoorClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (useRemote)
					onSendDoorCtrl(2);
				else
					onDoorKey(2, user, uCache);
			}
		});
	}

	/**
	 * Wraps the code under key "op_code" into an action message and sends it on the "settings"
	 * channel. Codes used here: 1 open, 0 close, 3 emergency open, 2 emergency close. The toast
	 * only confirms sending.
	 */
	private void onSendDoorCtrl(int status) {
		Bundle args = new Bundle();
		args.putInt("op_code", status);
		String msgbody = BcpMessage.buildActionMessage(
				"doorlock_opera", args);
		doSendChat(msgbody, "settings");
		Toast toast = Toast.makeText(getActivity(), "已发送..", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 200);
		toast.show();
	}

	public void doSetupPhoneWireless() {
		LOG.v("doSetupPhoneWireless");
		Intent intent = new Intent("android.settings.SETTINGS");
		startActivity(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		isPause = true;
		if (build != null && build.isShowing()) {
			build.dismiss();
			build = null;
		}
		if (popupWindow != null) {
			this.popupWindow.dismiss();
			popupWindow = null;
		}
	}

	@Override
	public void onDestroy() {
		if (dBtool != null) {
			dBtool.close();
			dBtool = null;
		}
		super.onDestroy();
	}


	// 门锁密码输入界面
	private void onDoorKey(final int doorStatus, final Account user,
			final UserCache uCache) {

		// Six-digit keypad dialog for a door code. Codes 0 and 1 use the normal password and error
		// counter; 2 and 3 use the emergency ones. Depending on cached state it opens in set,
		// lockout or entry mode, and the OK handler moves it through set, confirm, change, open
		// and lockout.
		if (build != null) {
			build.dismiss();
			build = null;
		}
		build = new Dialog(getActivity(), R.style.dialog);
		build.show();
		Window window = build.getWindow();
		window.setLayout(-1, -2);
		window.setContentView(R.layout.doorkey);
		doorKeyLinearLayout = (LinearLayout) window
				.findViewById(R.id.door_key_linearLayout);
		final ImageView doorkey1 = (ImageView) window
				.findViewById(R.id.doorkey1);
		final ImageView doorkey2 = (ImageView) window
				.findViewById(R.id.doorkey2);
		final ImageView doorkey3 = (ImageView) window
				.findViewById(R.id.doorkey3);
		final ImageView doorkey4 = (ImageView) window
				.findViewById(R.id.doorkey4);
		final ImageView doorkey5 = (ImageView) window
				.findViewById(R.id.doorkey5);
		final ImageView doorkey6 = (ImageView) window
				.findViewById(R.id.doorkey6);
		Button doorCancel = (Button) window.findViewById(R.id.door_cancel);
		pwdTitle = (TextView) window.findViewById(R.id.door_set_pwd_title);
		final TextView getpwd = (TextView) window.findViewById(R.id.door_get_pwd);
		Button doorOk = (Button) window.findViewById(R.id.door_ok);
		final ImageButton doorHelp = (ImageButton) window
				.findViewById(R.id.door_help);
		final TextView doorPwdTitle = (TextView) window
				.findViewById(R.id.door_pwd_title);
		doorkeyEdittext = (EditText) window
				.findViewById(R.id.doorkey_edittext);
		doorPwdTitle.setText("密码输入");
		// Each new dialog starts outside the change flow.
		isRestSetPwd = false;
		// Help starts a password change: the next OK must match the current password. The dots are
		// reset to empty for this door code.
		doorHelp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isResetPwd = true;
				doorPwdTitle.setText("修改密码");
				pwdTitle.setText("请输入原密码");
				getpwd.setText("");
				doorkeyEdittext.setText("");
				if (doorStatus == 0 || doorStatus == 3) {
					doorkey1.setBackgroundResource(R.drawable.doorkey_open);
					doorkey2.setBackgroundResource(R.drawable.doorkey_open);
					doorkey3.setBackgroundResource(R.drawable.doorkey_open);
					doorkey4.setBackgroundResource(R.drawable.doorkey_open);
					doorkey5.setBackgroundResource(R.drawable.doorkey_open);
					doorkey6.setBackgroundResource(R.drawable.doorkey_open);
				} else if (doorStatus == 1 || doorStatus == 2) {
					doorkey1.setBackgroundResource(R.drawable.doorkey_close);
					doorkey2.setBackgroundResource(R.drawable.doorkey_close);
					doorkey3.setBackgroundResource(R.drawable.doorkey_close);
					doorkey4.setBackgroundResource(R.drawable.doorkey_close);
					doorkey5.setBackgroundResource(R.drawable.doorkey_close);
					doorkey6.setBackgroundResource(R.drawable.doorkey_close);
				}
			}
		});
		firstSet = false;
		isSetPwd = false;
		time_text = (TextView) window.findViewById(R.id.time_text);
		timeShow = (RelativeLayout) window.findViewById(R.id.time_show);
		timeShow.setVisibility(View.GONE);
		isSoftKeyboard = true;
		// Normal codes: a counter above 2 means three wrong entries. If fewer than 30 minutes have
		// passed since the stored time the dialog opens locked; otherwise the counter resets.
		if (doorStatus == 0 || doorStatus == 1) {
			pwdTitle.setText("请输入密码");
			getpwd.setText("");

			int isError = getCache().getIsError();
			if (isError > 2) {

				long currenTime = System.currentTimeMillis();
				String mTime = getCache().getDoorTime();
				long lastTime = Long.parseLong(mTime);
				long time = currenTime - lastTime;
				// Example: the last failure was 10 minutes ago, so time = 600,000 and the
				// countdown runs 1,800,000 − 600,000 = 1,200,000 ms, first shown as "1200s". A
				// time of 0 or below, or of 30 minutes and above, resets the counter instead.
				if (time > 0 && time < 30 * 60 * 1000) {
					timeShow.setVisibility(View.VISIBLE);
					if (mc != null) {
						mc.cancel();
					}
					mc = new MyCountDownTimer(30 * 60 * 1000 - time, 1000);
					mc.start();
					hideSoftKeyboard();
					isSoftKeyboard = false;
				} else {
					getCache().setIsError(0);
				}
			}
		} else {
			// Emergency codes show a support notice and keep their own error counter and failure
			// time, with the same 30-minute rule.
			getpwd.setText("紧急开关门只能使用一次");
			pwdTitle.setText("请联系400-000-0000技术支持");
			int isError = getCache().getIsEmergencyError();
			if (isError > 2) {
				long currenTime = System.currentTimeMillis();
				String mTime = getCache().getDoorEmergencyTime();
				long lastTime = Long.parseLong(mTime);
				long time = currenTime - lastTime;
				if (time > 0 && time < 30 * 60 * 1000) {
					timeShow.setVisibility(View.VISIBLE);
					if (mc != null) {
						mc.cancel();
					}
					mc = new MyCountDownTimer(30 * 60 * 1000 - time, 1000);
					mc.start();
					hideSoftKeyboard();
					isSoftKeyboard = false;
				} else {
					getCache().setIsEmergencyError(0);
				}
			}
		}

		// 首次设置开门密码
		if ("0".equals(getCache().getDoorPwd())
				&& (doorStatus == 0 || doorStatus == 1)) {
			// A cached password of "0" means none is set; the dialog switches to set mode and
			// hides help, since there is nothing to change yet.
			doorPwdTitle.setText("设置密码");
			pwdTitle.setText("请设置密码(防止手机遗失被非法开门)");
			getpwd.setText("");
			firstSet = true;
			isSetPwd = true;
			doorHelp.setVisibility(View.GONE);
		}
		// 首次设置紧急开门密码
		if ("0".equals(getCache().getDoorEmergencyPwd())
				&& (doorStatus == 2 || doorStatus == 3)) {
			doorPwdTitle.setText("设置密码");
			pwdTitle.setText("请设置密码(防止手机遗失被非法开门)");
			getpwd.setText("");
			firstSet = true;
			isSetPwd = true;
			doorHelp.setVisibility(View.GONE);
		}
		// Dot style depends on the code: codes 0 and 3 start all dots with the open drawable,
		// codes 1 and 2 with the close drawable; typing then flips the dots one by one.
		if (doorStatus == 0 || doorStatus == 3) {
			doorkey1.setBackgroundResource(R.drawable.doorkey_open);
			doorkey2.setBackgroundResource(R.drawable.doorkey_open);
			doorkey3.setBackgroundResource(R.drawable.doorkey_open);
			doorkey4.setBackgroundResource(R.drawable.doorkey_open);
			doorkey5.setBackgroundResource(R.drawable.doorkey_open);
			doorkey6.setBackgroundResource(R.drawable.doorkey_open);
		} else if (doorStatus == 1 || doorStatus == 2) {
			doorkey1.setBackgroundResource(R.drawable.doorkey_close);
			doorkey2.setBackgroundResource(R.drawable.doorkey_close);
			doorkey3.setBackgroundResource(R.drawable.doorkey_close);
			doorkey4.setBackgroundResource(R.drawable.doorkey_close);
			doorkey5.setBackgroundResource(R.drawable.doorkey_close);
			doorkey6.setBackgroundResource(R.drawable.doorkey_close);
		}

		doorkeyEdittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows one dot per typed digit, skipped while locked. Example for code 1: three
				// digits turn dots 1 to 3 to the open drawable and leave 4 to 6 closed; for code 0
				// the same three digits turn dots 1 to 3 to closed. Lengths above 6 change
				// nothing.
				if (isSoftKeyboard) {
					int count = s.length();
					if (doorStatus == 1 || doorStatus == 2) {
						if (count == 0) {
							doorkey1
									.setBackgroundResource(R.drawable.doorkey_close);
							doorkey2
									.setBackgroundResource(R.drawable.doorkey_close);
							doorkey3
									.setBackgroundResource(R.drawable.doorkey_close);
							doorkey4
									.setBackgroundResource(R.drawable.doorkey_close);
							doorkey5
									.setBackgroundResource(R.drawable.doorkey_close);
							doorkey6
									.setBackgroundResource(R.drawable.doorkey_close);
						} else if (count == 1) {
							doorkey1
									.setBackgroundResource(R.drawable.doorkey_open);
							doorkey2
									.setBackgroundResource(R.drawable.doorkey_close);
							doorkey3
									.setBackgroundResource(R.drawable.doorkey_close);
							doorkey4
									.setBackgroundResource(R.drawable.doorkey_close);
							doorkey5
									.setBackgroundResource(R.drawable.doorkey_close);
							doorkey6
									.setBackgroundResource(R.drawable.doorkey_close);
						} else if (count == 2) {
							doorkey1
									.setBackgroundResource(R.drawable.doorkey_open);
							doorkey2
									.setBackgroundResource(R.drawable.doorkey_open);
							doorkey3
									.setBackgroundResource(R.drawable.doorkey_close);
							doorkey4
									.setBackgroundResource(R.drawable.doorkey_close);
							doorkey5
									.setBackgroundResource(R.drawable.doorkey_close);
							doorkey6
									.setBackgroundResource(R.drawable.doorkey_close);
						} else if (count == 3) {
							doorkey1
									.setBackgroundResource(R.drawable.doorkey_open);
							doorkey2
									.setBackgroundResource(R.drawable.doorkey_open);
							doorkey3
									.setBackgroundResource(R.drawable.doorkey_open);
							doorkey4
									.setBackgroundResource(R.drawable.doorkey_close);
							doorkey5
									.setBackgroundResource(R.drawable.doorkey_close);
							doorkey6
									.setBackgroundResource(R.drawable.doorkey_close);
						} else if (count == 4) {
							doorkey1
									.setBackgroundResource(R.drawable.doorkey_open);
							doorkey2
									.setBackgroundResource(R.drawable.doorkey_open);
							doorkey3
									.setBackgroundResource(R.drawable.doorkey_open);
							doorkey4
									.setBackgroundResource(R.drawable.doorkey_open);
							doorkey5
									.setBackgroundResource(R.drawable.doorkey_close);
							doorkey6
									.setBackgroundResource(R.drawable.doorkey_close);

						} else if (count == 5) {
							doorkey1
									.setBackgroundResource(R.drawable.doorkey_open);
							doorkey2
									.setBackgroundResource(R.drawable.doorkey_open);
							doorkey3
									.setBackgroundResource(R.drawable.doorkey_open);
							doorkey4
									.setBackgroundResource(R.drawable.doorkey_open);
							doorkey5
									.setBackgroundResource(R.drawable.doorkey_open);
							doorkey6
									.setBackgroundResource(R.drawable.doorkey_close);
						} else if (count == 6) {
							doorkey1
									.setBackgroundResource(R.drawable.doorkey_open);
							doorkey2
									.setBackgroundResource(R.drawable.doorkey_open);
							doorkey3
									.setBackgroundResource(R.drawable.doorkey_open);
							doorkey4
									.setBackgroundResource(R.drawable.doorkey_open);
							doorkey5
									.setBackgroundResource(R.drawable.doorkey_open);
							doorkey6
									.setBackgroundResource(R.drawable.doorkey_open);

						}

					} else if (doorStatus == 0 || doorStatus == 3) {

						if (count == 0) {
							doorkey1.setBackgroundResource(R.drawable.doorkey_open);
							doorkey2.setBackgroundResource(R.drawable.doorkey_open);
							doorkey3.setBackgroundResource(R.drawable.doorkey_open);
							doorkey4.setBackgroundResource(R.drawable.doorkey_open);
							doorkey5.setBackgroundResource(R.drawable.doorkey_open);
							doorkey6.setBackgroundResource(R.drawable.doorkey_open);
						} else if (count == 1) {
							doorkey1.setBackgroundResource(R.drawable.doorkey_close);
							doorkey2.setBackgroundResource(R.drawable.doorkey_open);
							doorkey3.setBackgroundResource(R.drawable.doorkey_open);
							doorkey4.setBackgroundResource(R.drawable.doorkey_open);
							doorkey5.setBackgroundResource(R.drawable.doorkey_open);
							doorkey6.setBackgroundResource(R.drawable.doorkey_open);
						} else if (count == 2) {
							doorkey1.setBackgroundResource(R.drawable.doorkey_close);
							doorkey2.setBackgroundResource(R.drawable.doorkey_close);
							doorkey3.setBackgroundResource(R.drawable.doorkey_open);
							doorkey4.setBackgroundResource(R.drawable.doorkey_open);
							doorkey5.setBackgroundResource(R.drawable.doorkey_open);
							doorkey6.setBackgroundResource(R.drawable.doorkey_open);
						} else if (count == 3) {
							doorkey1.setBackgroundResource(R.drawable.doorkey_close);
							doorkey2.setBackgroundResource(R.drawable.doorkey_close);
							doorkey3.setBackgroundResource(R.drawable.doorkey_close);
							doorkey4.setBackgroundResource(R.drawable.doorkey_open);
							doorkey5.setBackgroundResource(R.drawable.doorkey_open);
							doorkey6.setBackgroundResource(R.drawable.doorkey_open);
						} else if (count == 4) {
							doorkey1.setBackgroundResource(R.drawable.doorkey_close);
							doorkey2.setBackgroundResource(R.drawable.doorkey_close);
							doorkey3.setBackgroundResource(R.drawable.doorkey_close);
							doorkey4.setBackgroundResource(R.drawable.doorkey_close);
							doorkey5.setBackgroundResource(R.drawable.doorkey_open);
							doorkey6.setBackgroundResource(R.drawable.doorkey_open);
						} else if (count == 5) {
							doorkey1.setBackgroundResource(R.drawable.doorkey_close);
							doorkey2.setBackgroundResource(R.drawable.doorkey_close);
							doorkey3.setBackgroundResource(R.drawable.doorkey_close);
							doorkey4.setBackgroundResource(R.drawable.doorkey_close);
							doorkey5.setBackgroundResource(R.drawable.doorkey_close);
							doorkey6.setBackgroundResource(R.drawable.doorkey_open);
						} else if (count == 6) {
							doorkey1.setBackgroundResource(R.drawable.doorkey_close);
							doorkey2.setBackgroundResource(R.drawable.doorkey_close);
							doorkey3.setBackgroundResource(R.drawable.doorkey_close);
							doorkey4.setBackgroundResource(R.drawable.doorkey_close);
							doorkey5.setBackgroundResource(R.drawable.doorkey_close);
							doorkey6.setBackgroundResource(R.drawable.doorkey_close);
						}

					}
				}
			}
		});

		// Tapping the dot row reopens the keyboard unless a lockout is running.
		doorKeyLinearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSoftKeyboard) {
					showSoftInput(doorkeyEdittext);

				}
			}
		});

		// Clears the entry and dots. With no password saved it goes back to the first set step; in
		// a change flow it returns to the first new-password entry, so a half-done confirmation
		// starts over.
		doorCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (doorStatus == 0 || doorStatus == 3) {
					doorkey1.setBackgroundResource(R.drawable.doorkey_open);
					doorkey2.setBackgroundResource(R.drawable.doorkey_open);
					doorkey3.setBackgroundResource(R.drawable.doorkey_open);
					doorkey4.setBackgroundResource(R.drawable.doorkey_open);
					doorkey5.setBackgroundResource(R.drawable.doorkey_open);
					doorkey6.setBackgroundResource(R.drawable.doorkey_open);
				} else if (doorStatus == 1 || doorStatus == 2) {
					doorkey1.setBackgroundResource(R.drawable.doorkey_close);
					doorkey2.setBackgroundResource(R.drawable.doorkey_close);
					doorkey3.setBackgroundResource(R.drawable.doorkey_close);
					doorkey4.setBackgroundResource(R.drawable.doorkey_close);
					doorkey5.setBackgroundResource(R.drawable.doorkey_close);
					doorkey6.setBackgroundResource(R.drawable.doorkey_close);
				}
				doorkeyEdittext.setText("");
				String setDoorPwd;
				if (doorStatus == 0 || doorStatus == 1) {
					setDoorPwd = getCache().getDoorPwd();
				} else {
					setDoorPwd = getCache().getDoorEmergencyPwd();
				}

				// 首次设置开门密码
				if ("0".equals(setDoorPwd)) {
					doorPwdTitle.setText("设置密码");
					pwdTitle.setText("请设置密码(防止手机遗失被非法开门)");
					getpwd.setText("");
					firstSet = true;
					isSetPwd = true;
					doorHelp.setVisibility(View.GONE);
				}

				// 修改开门密码
				if (isRestSetPwd) {
					doorPwdTitle.setText("修改密码");
					pwdTitle.setText("请输入新密码");
					getpwd.setText("");
					doorkeyEdittext.setText("");
					isResetPwd = false;
					isSetPwd = true;
					isfirstRestPwd = true;
				}
			}
		});

		// OK first sends an account with a wrong login password to the account editor. Otherwise
		// it acts only if this account is the current camera account, its camera is "rupdate" and
		// it has the door feature; then it runs the set, change or open step.
		doorOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (uCache != null && "error".equals(uCache.getLogin_statu())) {
					Toast toast = Toast.makeText(getActivity(), "该设备密码错误",
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 200);
					toast.show();
					FragmentTransaction tt = ftm.beginTransaction();
					EditeAccountFragment fragment = (EditeAccountFragment) ftm
							.findFragmentByTag("editeAccountFragmentTag");
					EditeAccountFragment editeAccount = new EditeAccountFragment(
							user);
					tt.addToBackStack(null);
					tt.replace(R.id.contermap, editeAccount,
							"editeAccountFragmentTag").commit();
				} else {
					// A different account means the tap only switches the cached active account
					// and closes the dialog.
					String camjid = mApp.getCamJid().getNode();
					if (camjid != null && camjid.equals(user.getM_Account())) {
						// The camera status defaults to "rlogout" and becomes "error" when the
						// current user's login failed, so only a live "rupdate" camera passes.
						String cameraStatu = "rlogout";
						if (getCache().getUsername() != null) {
							UserCache uCache1 = mApp.getMemoryMap().get(
									getCache().getUsername());
							if (uCache1 != null) {
								cameraStatu = uCache1.getCamera_statu();
								if ("error".equals(uCache1.getLogin_statu())) {
									cameraStatu = "error";
								}
							}
						}
						if (uCache != null && cameraStatu.equals("rupdate")) {
							// The memory cache value "1" under the account name plus "DOORLOCK"
							// marks a device with a door lock.
							if (mApp.getMemoryCache()
									.get(uCache.getAccountName() + "DOORLOCK")
									.equals("1")) {
								String setDoorPwd;
								if (doorStatus == 0 || doorStatus == 1) {
									setDoorPwd = getCache().getDoorPwd();
								} else {
									setDoorPwd = getCache()
											.getDoorEmergencyPwd();
								}
								// Set mode applies when no password is saved or the old one was
								// accepted in a change flow; entries must be exactly 6 characters.
								if ("0".equals(setDoorPwd) || isRestSetPwd) { // 首次开门或修改密码

									String input = doorkeyEdittext.getText()
											.toString();
									if (input == null || input.length() != 6) {
										Toast toast = Toast.makeText(
												getActivity(), "请设置6位数字密码",
												Toast.LENGTH_LONG);
										toast.setGravity(Gravity.TOP, 0, 200);
										toast.show();
										return;
									}
									// With both first-entry flags cleared this is the confirmation
									// entry, compared with tempPwd; a mismatch keeps the dialog in
									// confirm mode with tempPwd unchanged.
									if (!firstSet && !isfirstRestPwd) { // 第二次输入密码
										String Pwd = doorkeyEdittext.getText()
												.toString();
										if (tempPwd.equals(Pwd)) {
											Toast toast = Toast.makeText(
													getActivity(),
													"密码设置成功",
													Toast.LENGTH_LONG);
											toast.setGravity(Gravity.TOP, 0,
													200);
											toast.show();
											isRestSetPwd = false;
											if (doorStatus == 0
													|| doorStatus == 1) {
												getCache().setDoorPwd(Pwd);
											} else {
												getCache().setDoorEmergencyPwd(
														Pwd);
											}
											// After a set or change, the dialog goes back to the
											// normal prompt for this code and shows help again;
											// the door is not opened by this press.
											if (isSetPwd) { // 首次设置开门密码
												if (doorStatus == 0
														|| doorStatus == 1) {
													doorPwdTitle.setText("密码输入");
													pwdTitle.setText("请输入密码");
													getpwd.setText("");
													doorkeyEdittext
															.setText("");
												} else {
													doorPwdTitle.setText("密码输入");
													getpwd.setText("紧急开关门只能使用一次");
													pwdTitle.setText("请联系400-000-0000技术支持");
													doorkeyEdittext
															.setText("");
												}
												if (doorStatus == 0
														|| doorStatus == 3) {
													doorkey1
															.setBackgroundResource(R.drawable.doorkey_open);
													doorkey2
															.setBackgroundResource(R.drawable.doorkey_open);
													doorkey3
															.setBackgroundResource(R.drawable.doorkey_open);
													doorkey4
															.setBackgroundResource(R.drawable.doorkey_open);
													doorkey5
															.setBackgroundResource(R.drawable.doorkey_open);
													doorkey6
															.setBackgroundResource(R.drawable.doorkey_open);
												} else if (doorStatus == 1
														|| doorStatus == 2) {
													doorkey1
															.setBackgroundResource(R.drawable.doorkey_close);
													doorkey2
															.setBackgroundResource(R.drawable.doorkey_close);
													doorkey3
															.setBackgroundResource(R.drawable.doorkey_close);
													doorkey4
															.setBackgroundResource(R.drawable.doorkey_close);
													doorkey5
															.setBackgroundResource(R.drawable.doorkey_close);
													doorkey6
															.setBackgroundResource(R.drawable.doorkey_close);
												}
												isSetPwd = false;
												doorHelp
														.setVisibility(View.VISIBLE);
											} else {
												if (doorStatus == 0
														|| doorStatus == 1) {
													onDoorCtrl(user, uCache,
															true);
												} else {
													onDoorEmergencyCtrl(user,
															uCache, true);
												}
											}
										} else {
											Toast toast = Toast.makeText(
													getActivity(), "两次输入密码不同",
													Toast.LENGTH_LONG);
											toast.setGravity(Gravity.TOP, 0,
													200);
											toast.show();
										}
									} else { // 第一次输入密码
										// First entry: stores it in tempPwd, clears the dots and
										// input, and clears both first-entry flags so the next OK
										// confirms.
										tempPwd = doorkeyEdittext.getText()
												.toString();
										if (doorStatus == 0
												|| doorStatus == 3) {
											doorkey1
													.setBackgroundResource(R.drawable.doorkey_open);
											doorkey2
													.setBackgroundResource(R.drawable.doorkey_open);
											doorkey3
													.setBackgroundResource(R.drawable.doorkey_open);
											doorkey4
													.setBackgroundResource(R.drawable.doorkey_open);
											doorkey5
													.setBackgroundResource(R.drawable.doorkey_open);
											doorkey6
													.setBackgroundResource(R.drawable.doorkey_open);
										} else if (doorStatus == 1
												|| doorStatus == 2) {
											doorkey1
													.setBackgroundResource(R.drawable.doorkey_close);
											doorkey2
													.setBackgroundResource(R.drawable.doorkey_close);
											doorkey3
													.setBackgroundResource(R.drawable.doorkey_close);
											doorkey4
													.setBackgroundResource(R.drawable.doorkey_close);
											doorkey5
													.setBackgroundResource(R.drawable.doorkey_close);
											doorkey6
													.setBackgroundResource(R.drawable.doorkey_close);
										}
										doorPwdTitle.setText("确认密码");
										pwdTitle.setText("请再次输入密码");
										getpwd.setText("");
										doorkeyEdittext.setText("");
										firstSet = false;
										isfirstRestPwd = false;
									}
								} else { // 非首次开门
									String Pwd = doorkeyEdittext.getText()
											.toString();
									// In a change flow the entry must equal the saved password; on
									// a match the next two entries choose and confirm the new one.
									if (isResetPwd) { // 修改密码时
										if (setDoorPwd.equals(Pwd)) {
											if (doorStatus == 0
													|| doorStatus == 3) {
												doorkey1
														.setBackgroundResource(R.drawable.doorkey_open);
												doorkey2
														.setBackgroundResource(R.drawable.doorkey_open);
												doorkey3
														.setBackgroundResource(R.drawable.doorkey_open);
												doorkey4
														.setBackgroundResource(R.drawable.doorkey_open);
												doorkey5
														.setBackgroundResource(R.drawable.doorkey_open);
												doorkey6
														.setBackgroundResource(R.drawable.doorkey_open);
											} else if (doorStatus == 1
													|| doorStatus == 2) {
												doorkey1
														.setBackgroundResource(R.drawable.doorkey_close);
												doorkey2
														.setBackgroundResource(R.drawable.doorkey_close);
												doorkey3
														.setBackgroundResource(R.drawable.doorkey_close);
												doorkey4
														.setBackgroundResource(R.drawable.doorkey_close);
												doorkey5
														.setBackgroundResource(R.drawable.doorkey_close);
												doorkey6
														.setBackgroundResource(R.drawable.doorkey_close);
											}
											doorPwdTitle.setText("修改密码");
											pwdTitle.setText("请输入新密码");
											getpwd.setText("");
											doorkeyEdittext.setText("");
											isResetPwd = false;
											isSetPwd = true;
											isRestSetPwd = true;
											isfirstRestPwd = true;
										} else {
											Toast toast = Toast.makeText(
													getActivity(), "密码错误",
													Toast.LENGTH_LONG);
											toast.setGravity(Gravity.TOP, 0,
													200);
											toast.show();
										}
									} else {

										// Normal entry is ignored while locked out.
										if (!isSoftKeyboard) {
											return;
										}
										// A correct password reopens the matching choice dialog in
										// send mode; the normal error counter resets here.
										if (setDoorPwd.equals(Pwd)) { // 开门

											if (doorStatus == 0
													|| doorStatus == 1) {
												onDoorCtrl(user, uCache, true);
												getCache().setIsError(0);
											} else {
												onDoorEmergencyCtrl(user,
														uCache, true);
											}
										} else {
											// Each wrong entry raises the counter for its password
											// kind. Example: 1 shows two chances left, 2 shows
											// one, 3 is above 2 and starts a 30-minute lockout
											// from now with the failure time saved.
											int isError = 0;
											if (doorStatus == 0
													|| doorStatus == 1) {
												isError = getCache()
														.getIsError();
												isError += 1;
												getCache().setIsError(isError);
												if (isError > 2) {
													isSoftKeyboard = false;
													onHideSoftKeyboard(doorkeyEdittext);
													long currenTime = System
															.currentTimeMillis();
													getCache().setDoorTime(
															currenTime);
													timeShow.setVisibility(View.VISIBLE);
													if (mc != null) {
														mc.cancel();
													}
													mc = new MyCountDownTimer(30 * 60 * 1000,
															1000);
													mc.start();
													pwdTitle.setText("");
												}
											} else {
												isError = getCache()
														.getIsEmergencyError();
												isError += 1;
												getCache()
														.setIsEmergencyError(
																isError);
												if (isError > 2) {
													isSoftKeyboard = false;
													onHideSoftKeyboard(doorkeyEdittext);
													long currenTime = System
															.currentTimeMillis();
													getCache().setDoorEmergencyTime(
															currenTime);
													timeShow.setVisibility(View.VISIBLE);
													if (mc != null) {
														mc.cancel();
													}
													mc = new MyCountDownTimer(30 * 60 * 1000,
															1000);
													mc.start();
													pwdTitle.setText("");
												}
											}
											if (isError == 1) {
												pwdTitle.setText("还剩2次机会");
											}
											if (isError == 2) {
												pwdTitle.setText("还剩1次机会");
											}
											Toast toast = Toast.makeText(
													getActivity(), "密码错误",
													Toast.LENGTH_LONG);
											toast.setGravity(Gravity.TOP, 0,
													200);
											toast.show();

										}
									}
								}
							} else {
								Toast toast = Toast.makeText(getActivity(),
										"该设备没有此功能", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.TOP, 0, 200);
								toast.show();
								if (build != null) {
									build.dismiss();
								}
							}
						} else {
							Toast toast = Toast.makeText(getActivity(), "该设备离线",
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.TOP, 0, 200);
							toast.show();
							if (build != null) {
								build.dismiss();
							}
						}

					} else { // 切换用户
						// Switching: makes this account the cached active one and closes the
						// dialog without door action.
						updateActiveAccoutCache(user);
						if (build != null) {
							build.dismiss();
						}
					}
				}
			}
		});

		// Opens the keyboard for entry unless the dialog opened locked.
		if(isSoftKeyboard){
			showSoftInput(doorkeyEdittext);
		}
	}

	/**
	 * Stops the lockout countdown; mc must exist by now.
	 */
	public void oncancel(View view) {

		Toast.makeText(getActivity(), "取消", Toast.LENGTH_LONG).show();
		mc.cancel();

	}

	/**
	 * Starts mc again from its full original length.
	 */
	public void restart(View view) {

		Toast.makeText(getActivity(), "重新开始", Toast.LENGTH_LONG).show();
		mc.start();

	}

	/**
	 * Lockout countdown with 1-second ticks; it writes to the dialog views kept in fields, so it
	 * updates the latest password dialog.
	 */
	class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

		}

		/**
		 * Ends the lockout: clears both error counters, hides the timer and enables input again.
		 */
		@Override
		public void onFinish() {
			time_text.setText("0");
			timeShow.setVisibility(View.GONE);
			getCache().setIsError(0);
			getCache().setIsEmergencyError(0);
			if (pwdTitle != null) {
				pwdTitle.setText("请输入密码");
			}
			isSoftKeyboard = true;

		}

		@Override
		public void onTick(long millisUntilFinished) {
			Log.i("MainActivity", millisUntilFinished + "");
			// Shows whole seconds left; 65,400 ms shows "65s".
			time_text.setText(millisUntilFinished / 1000 + "s");
		}
	}

	/**
	 * Grid adapter reading accountsList directly, so callers must replace or change that list
	 * before notifyDataSetChanged.
	 */
	public class AlteTraManagerAdapter extends BaseAdapter {
		private Context mCtx;

		public AlteTraManagerAdapter(Context context) {
			mCtx = context;
		}

		@Override
		public int getCount() {
			// An empty grid before accountsList is first loaded.
			return accountsList == null ? 0 : accountsList.size();
		}

		@Override
		public Object getItem(int index) {
			return accountsList.get(index);
		}

		@Override
		public long getItemId(int index) {

			return index;
		}

		/**
		 * Builds one account card. A live camera ("rupdate") gets a colored door icon only with
		 * the door feature and a colored big icon unless video is "0". Any other state gets grey
		 * icons and a status label. Rendering a selected card also refreshes the active cache.
		 */
		@Override
		public View getView(int position, View view, ViewGroup vg) {
			ViewHolder vh;
			// Reuses the row's holder so views are looked up once per recycled row.
			if (view == null) {
				view = (LinearLayout) LayoutInflater.from(mCtx).inflate(
						R.layout.manager_door_viewpage_item, null);
				vh = new ViewHolder();
				vh.mSmallIcon = (ImageButton) view
						.findViewById(R.id.manager_custom_small_icon);
				vh.mEdit = (ImageButton) view
						.findViewById(R.id.manager_custom_edit);
				vh.mBigIcon = (RelativeLayout) view
						.findViewById(R.id.manager_custom_big_icon);
				vh.mRoomName = (TextView) view
						.findViewById(R.id.manager_custom_room_name);
				vh.mloginStatus = (TextView) view
						.findViewById(R.id.manager_custom_login_status);
				vh.mAlarmCount = (TextView) view
						.findViewById(R.id.manager_custom_alarm_count);
				vh.mBackground = view
						.findViewById(R.id.manager_custom_background);
				vh.mPlay = (ImageButton) view
						.findViewById(R.id.manager_custom_play);
				vh.mDoorBtn = (ImageButton) view.findViewById(R.id.door_btn);
				vh.mdoorCtrl = (ImageButton) view.findViewById(R.id.door_ctrl);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			LOG.v("getview position is " + position);
			// Decoded for every card because the grey door icon is derived from it.
			Bitmap Doorbitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.door_pic);
			final Account user = accountsList.get(position);
			final UserCache uCache = mApp.getMemoryMap().get(
					user.getM_Account());
			vh.mAlarmCount.setVisibility(View.GONE);
			if (uCache != null) {
				String mCameraStatu = uCache.getCamera_statu();
				String mViewStatu = uCache.getLogin_statu();

				if ("rupdate".equals(mCameraStatu)) {
					vh.mloginStatus.setVisibility(View.GONE);
					if (uCache.getAlarmCount() > 0) {
						vh.mAlarmCount.setVisibility(View.VISIBLE);
						vh.mAlarmCount.setText(String.valueOf(uCache
								.getAlarmCount()));
					} else {
						vh.mAlarmCount.setVisibility(View.GONE);
					}
					if (mApp.getMemoryCache()
							.get(uCache.getAccountName() + "DOORLOCK")
							.equals("1")) {
						vh.mDoorBtn.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.door_pic));
					} else {
						Bitmap doorGreyBmp = convertGreyImg(Doorbitmap);
						vh.mDoorBtn.setBackgroundDrawable(new BitmapDrawable(
								doorGreyBmp));
					}
					if (mApp.getMemoryCache()
							.get(uCache.getAccountName() + "VIDEO")
							.equals("0")) {
						Bitmap bmp = Bytes2Bimap(user.getBig_Icon());
						Bitmap greyBmp = convertGreyImg(bmp);
						vh.mBigIcon
								.setBackgroundDrawable(new BitmapDrawable(
										greyBmp));
					} else {
						vh.mBigIcon
								.setBackgroundDrawable(Util.byte2Drawable(
										user.getBig_Icon(), getResources()));
					}
				} else {
					vh.mloginStatus.setVisibility(View.VISIBLE);
					vh.mAlarmCount.setVisibility(View.GONE);
					// Label order: a login error wins, then offline camera, then logging, then
					// login/online once login results are in. Other combinations keep the label's
					// previous text.
					if ("error".equals(mViewStatu)) {
						vh.mloginStatus.setText(R.string.login_pwd_error);
					} else if ("rlogout".equals(mCameraStatu)) {
						vh.mloginStatus.setText(R.string.manager_offline);
					} else if ("logging".equals(mViewStatu)) {
						vh.mloginStatus
								.setText(R.string.login_progressdialog_message);
					} else if (isLoginView
							&& ("login".equals(mViewStatu) || "online"
									.equals(mViewStatu))) {
						vh.mloginStatus.setText(R.string.manager_offline);
					}
					Bitmap bmp = Bytes2Bimap(user.getBig_Icon());
					Bitmap greyBmp = convertGreyImg(bmp);
					vh.mBigIcon.setBackgroundDrawable(new BitmapDrawable(greyBmp));
					Bitmap doorGreyBmp = convertGreyImg(Doorbitmap);
					vh.mDoorBtn.setBackgroundDrawable(new BitmapDrawable(
							doorGreyBmp));

				}
			} else {
				vh.mloginStatus.setText(R.string.manager_offline);
				vh.mloginStatus.setVisibility(View.VISIBLE);
				vh.mAlarmCount.setVisibility(View.GONE);
				Bitmap bmp = Bytes2Bimap(user.getBig_Icon());
				Bitmap greyBmp = convertGreyImg(bmp);
				vh.mBigIcon
						.setBackgroundDrawable(new BitmapDrawable(greyBmp));
				Bitmap doorGreyBmp = convertGreyImg(Doorbitmap);
				vh.mDoorBtn.setBackgroundDrawable(new BitmapDrawable(doorGreyBmp));
			}
			LOG.v("The focus status of current user is " + user.getIs_Selected());
			if (user.getIs_Selected() == 1) {
				updateActiveAccoutCache(user);
			}
			// Play selects the account, then sends a password error to the editor, starts live
			// video for the current camera account if video is supported, or else switches the
			// cached account.
			vh.mPlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					activeAccount(user);
					if (uCache != null && "error".equals(uCache.getLogin_statu())) {
						FragmentTransaction tt = ftm.beginTransaction();
						EditeAccountFragment fragment = (EditeAccountFragment) ftm
								.findFragmentByTag("editeAccountFragmentTag");
						EditeAccountFragment editeAccount = new EditeAccountFragment(
								user);
						tt.addToBackStack(null);
						tt.replace(R.id.contermap, editeAccount,
								"editeAccountFragmentTag").commit();
					} else {
						String camjid = mApp.getCamJid().getNode();
						if (camjid != null
								&& camjid.equals(user.getM_Account())
								&& uCache != null) {
							if (mApp.getMemoryCache()
									.get(uCache.getAccountName() + "VIDEO")
									.equals("0")) {
								Toast toast = Toast.makeText(getActivity(),
										"该设备没有此功能", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.TOP, 0, 200);
								toast.show();
							} else {
								MainActivity ma = (MainActivity) getActivity();
								ma.startLiveVideo();
							}

						} else {
							updateActiveAccoutCache(user);
						}
					}
				}
			});
			LOG.v("position=" + position);
			vh.mSmallIcon.setBackgroundDrawable(Util.byte2Drawable(
					user.getSmall_Icon(), getResources()));
			vh.mRoomName.setText(user.getRoomName());
			vh.mRoomName.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					activeAccount(user);
				}
			});
			vh.mSmallIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LOG.v("user=" + user.getM_Account());
				}
			});

			// The background marks which card is selected.
			vh.mBackground
					.setBackgroundResource(user.getIs_Selected() == 1 ? R.drawable.manager_selected_view
							: R.drawable.manager_default_selected_view);

			vh.mEdit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LOG.v("user=" + user.getM_Account());
					FragmentTransaction tt = ftm.beginTransaction();
					EditeAccountFragment fragment = (EditeAccountFragment) ftm
							.findFragmentByTag("editeAccountFragmentTag");
					EditeAccountFragment editeAccount = new EditeAccountFragment(
							user);
					tt.addToBackStack(null);
					tt.replace(R.id.contermap, editeAccount,
							"editeAccountFragmentTag").commit();
				}
			});

			vh.mBigIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activeAccount(user);
				}
			});
			// Door control opens the choice dialog in password mode before selecting the account,
			// so the dialog's OK sees the selection through the cached camera JID.
			vh.mdoorCtrl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					onDoorCtrl(user, uCache, false);
					activeAccount(user);
				}
			});
			return view;
		}

		class ViewHolder {
			ImageButton mSmallIcon, mEdit, mPlay, mDoorBtn, mdoorCtrl;
			RelativeLayout mBigIcon;
			TextView mRoomName;
			TextView mloginStatus;
			TextView mAlarmCount;
			View mBackground;

		}
	}

}
