/*
 * Shows the stored accounts as a drag-reorderable grid, keeps exactly one of them marked selected,
 * and starts logins for accounts each time the fragment resumes. onResume loads rows from DBTool
 * into accountsList, renumbers their positions and picks the add-button layout by count. It then
 * either checks each account's cached login state on a background thread and calls onStartLogin
 * where needed, or shows a dialog that leads to system settings. The adapter draws every row from
 * accountsList plus the account's UserCache entry, and row clicks go through activeAccount, which
 * moves the selected flag and pushes the account into the app-wide cache through
 * updateActiveAccoutCache. Event-bus callbacks reload the list, except while paused or while a
 * drag swap is in progress.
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.teleal.cling.model.meta.Device;

import tv.altetra.abviewer.DragGridView;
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

public class ManagerFragment extends BaseFragment {

	private static final Log LOG = Log.getLog();

	/**
	 * Captured in initView; every click listener uses it to replace R.id.contermap and push a
	 * back-stack entry.
	 */
	private FragmentManager ftm;
	private View v;
	private GridView mAccountList;
	private AlteTraManagerAdapter mAccoutAdapter;
	/**
	 * Shared by the outer class and the adapter, which reads it directly. onResume and
	 * updateViewPage replace it, and drag swaps change it in place. getCount treats null as zero
	 * rows.
	 */
	private List<Account> accountsList;

	private DisplayMetrics dm;
	private DBTool dBtool;
	/**
	 * Account count read from the database; onResume uses it to choose which bottom layout is
	 * visible.
	 */
	private int length;
	private LinearLayout managerAddBottom1;
	private LinearLayout managerAddBottom2;
	private LinearLayout managerBottom;
	private ImageButton addButton1;
	private ImageButton addButton2;
	private ProgressBar action_progressBar;
	public Bitmap managerViewBg;
	private static final int Xenon = 5;
	private TextView alarmCount;
	/**
	 * The network reminder dialog currently on screen; CheckPhoneWireless dismisses any earlier
	 * one before building a new one.
	 */
	private Dialog build;
	private DragGridView mDragGridView;
	/**
	 * Set true in onPause and false in onResume; while true, updateViewPage ignores update events.
	 */
	private boolean isPause = false;
	/**
	 * Becomes true after the first title event. From then on, getView labels rows whose login
	 * state is "login" or "online" (without camera status "rupdate") as offline.
	 */
	private boolean isLoginView = false;
	/**
	 * While true, updateViewPage only records a pending reload instead of replacing the list under
	 * the swap.
	 */
	private boolean isGrid = false;// 标识是否是grid重新排序
	/**
	 * Pending-reload flag; the drag listener replays updateViewPage after its swap when this is
	 * set.
	 */
	private boolean isUpdateAccountsList = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to the static MainActivity.context when the fragment is not yet attached;
		// onDestroy closes this DBTool.
		Activity context = getActivity();
		if (context != null)
			dBtool = new DBTool(context);
		else
			dBtool = new DBTool(MainActivity.context);
	}

	/**
	 * Seeds one selected account at position 0 only when the database reports no accounts (count
	 * of zero or less). Both icons are stored as byte arrays decoded from drawables.
	 */
	private void initXenonDemoDate() {
		length = dBtool.getAccountsLength();
		if (length <= 0) {
			Account user = new Account();
			user.setHave_Update(0);
			user.setIs_Logined(0);
			user.setIs_Selected(1);
			user.setM_Account("2230000029");
			user.setM_Password("PASSWORD_PLACEHOLDER");
			user.setRoomName("2230000029");
			user.setPosition(0);
			user.setBig_Icon(Util.bitmap2Byte(BitmapFactory.decodeResource(
					getResources(), R.drawable.manager_change1)));
			user.setSmall_Icon(Util.bitmap2Byte(BitmapFactory.decodeResource(
					getResources(), R.drawable.childroom_icon)));
			user.setSmallIcons_Position(0);
			user.setBigIcon_fromLive(3);
			dBtool.insertOrUpdate(user);
		}

	}

	/**
	 * Same seeding with two accounts, of which only the first is selected. Both get position 0;
	 * onResume later renumbers positions to list indexes, so the second becomes 1.
	 */
	private void initDemoDate() {
		length = dBtool.getAccountsLength();
		if (length <= 0) {
			Account user = new Account();
			user.setHave_Update(0);
			user.setIs_Logined(0);
			user.setIs_Selected(1);
			user.setM_Account("2310000193");
			user.setM_Password("PASSWORD_PLACEHOLDER");
			user.setRoomName("2310000193");
			user.setPosition(0);
			user.setBig_Icon(Util.bitmap2Byte(BitmapFactory.decodeResource(
					getResources(), R.drawable.manager_change1)));
			user.setSmall_Icon(Util.bitmap2Byte(BitmapFactory.decodeResource(
					getResources(), R.drawable.childroom_icon)));

			user.setSmallIcons_Position(0);
			user.setBigIcon_fromLive(3);
			dBtool.insertOrUpdate(user);

			Account user2 = new Account();
			user2.setHave_Update(0);
			user2.setIs_Logined(0);

			user2.setIs_Selected(0);
			user2.setM_Account("2210000017");
			user2.setRoomName("2210000017");
			user2.setM_Password("PASSWORD_PLACEHOLDER");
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
	 * Decodes the whole array; a null array throws at b.length.
	 */
	private Bitmap byte2Bitmap(byte[] b) {
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// v must be inflated before initView, which looks up all fragment views through it.
		v = inflater.inflate(R.layout.manager_fragment, null);
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		setActionTitle(getResources().getString(R.string.manager_title));
		initView();
		showActionTitle();
		return v;
	}

	/**
	 * Runs on the main thread by the event bus naming convention, which the adapter refresh in
	 * updateViewPage needs.
	 */
	public void onEventMainThread(ViewUpdatePageEvent event) {
		// 更新界面
		updateViewPage();
	}

	public void onEventMainThread(ViewUpdatePageTitleEvent event) {
		// Set before the refresh so that getView already sees the new labelling rule.
		isLoginView = true;
		// 更新界面状态
		updateViewPageTitle();
		// 更新视图
		updateViewPage();
	}

	/***
	 * 更新界面
	 */
	private void updateViewPage() {
		// A reload skipped while paused is not lost, because onResume reloads accountsList from
		// the database itself.
		if (!isPause) {
			if (isGrid) {
				isUpdateAccountsList = true;
				return;
			}
			accountsList = dBtool.getAllAccountsInfo();
			// Besides finding the selected account, this writes back 0 for any further selected
			// rows, so the cache and the grid agree on one active account.
			Account activeUser = getActiveAccount();
			updateActiveAccoutCache(activeUser);
			mAccoutAdapter.notifyDataSetChanged();
			isUpdateAccountsList = false;
		}
	}

	/***
	 * 更新界面状态
	 */
	protected void updateViewPageTitle() {
		// Hides the activity-level progress bar that initView shows while isLogin is set.
		action_progressBar.setVisibility(View.GONE);
	}

	private Drawable scalImage(Bitmap drawable) {
		Matrix matrix = new Matrix();
		int width = drawable.getWidth();
		int height = drawable.getHeight();
		float w = dm.widthPixels / drawable.getWidth();
		float h = dm.heightPixels / drawable.getHeight();
		matrix.postScale(w, h);
		matrix.reset();
		Bitmap dstbmp = Bitmap.createBitmap(drawable, 0, 0, width, height,
				matrix, true);
		BitmapDrawable b = new BitmapDrawable(dstbmp);

		return b;
	}

	private void initView() {

		managerAddBottom1 = (LinearLayout) v
				.findViewById(R.id.manager_add_bottom1);
		managerAddBottom2 = (LinearLayout) v
				.findViewById(R.id.manager_add_bottom2);
		managerBottom = (LinearLayout) v.findViewById(R.id.manager_bottom);
		// The tab group and alarm badge belong to the activity layout, not to this fragment's
		// view.
		AlteTraRadioGroup main_tab_group = (AlteTraRadioGroup) getActivity()
				.findViewById(R.id.main_tab_group);
		main_tab_group.setVisibility(View.VISIBLE);

		addButton1 = (ImageButton) v.findViewById(R.id.button_1);
		addButton2 = (ImageButton) v.findViewById(R.id.button_2);
		addButton1.setOnClickListener(addOnClickListener);
		addButton2.setOnClickListener(addOnClickListener);
		alarmCount = (TextView) getActivity()
				.findViewById(R.id.wulian_alarmCount);
		ftm = getFragmentManager();

		mAccountList = (GridView) v.findViewById(R.id.manager_account);
		mAccoutAdapter = new AlteTraManagerAdapter(getActivity());
		mAccountList.setAdapter(mAccoutAdapter);
		mAccoutAdapter.notifyDataSetChanged();

		action_progressBar = (ProgressBar) getActivity().findViewById(
				R.id.action_progressBar);
		if (isLogin) {
			action_progressBar.setVisibility(View.VISIBLE);
		}

		// Same widget id as mAccountList, so both fields point to one grid and one adapter; this
		// cast gives access to the drag listener.
		mDragGridView = (DragGridView) v.findViewById(R.id.manager_account);
		mDragGridView.setAdapter(mAccoutAdapter);
		mDragGridView.setOnChangeListener(new DragGridView.OnChanageListener() {

			// Swaps the two entries in memory and in the database. For example, with 3 rows,
			// from=0 and to=2 swap the first and third rows. Indexes that are negative, equal or
			// at least the list size are ignored. In every case the grid is redrawn and any reload
			// deferred by isGrid is run afterwards.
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
				// Cleared on every path, including rejected swaps, so updateViewPage is never
				// blocked for longer than this call.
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
	 * Returns the first account in list order whose Is_Selected is 1, or null when the list is
	 * null, empty or has none selected. Later selected rows are reset to 0 and saved. For example,
	 * if the rows at index 1 and 3 are both selected, index 1 is returned and index 3 is written
	 * back as 0.
	 */
	private Account getActiveAccount() {
		Account active = null;
		if (accountsList == null || accountsList.size() == 0) {
			return active;
		}
		for (Account a : accountsList) {
			int selected = a.getIs_Selected();
			if (selected == 1) {// Is_selected等于1表示当前加载的账户
				if (active == null) {
					active = a;
				} else {
					a.setIs_Selected(0);
					dBtool.insertOrUpdate(a);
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

	@Override
	public void onResume() {
		super.onResume();
		// Locks portrait and asks any running playback to stop before the account grid is shown.
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		EventBusFactory.postEvent(new StopPlayEvent());
		isPause = false;
		length = dBtool.getAccountsLength();
		// Fewer than 3 accounts shows managerAddBottom2 and managerBottom; 3 or more shows only
		// managerAddBottom1. With zero accounts, the progress bar and alarm badge are hidden as
		// well.
		if (length < 3) {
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

		accountsList = dBtool.getAllAccountsInfo();

		// 判断帐号中的position与其在数据中的位置是否相同，若不相同则更新之
		for (int i = 0; i < accountsList.size(); i++) {
			Account a = accountsList.get(i);
			if (a.getPosition() != i) {
				a.setPosition(i);
				dBtool.update(a);
			}
		}

		if (isNetworkAvailable()) {
			// Works off the UI thread because ending an XMPP session and starting logins go
			// through native and network calls.
			new Thread(new Runnable() {

				@Override
				public void run() {
					for (int i = 0; i < accountsList.size(); i++) {
						Account a = accountsList.get(i);
						UserCache user = mApp
								.getMemoryMap()
								.get(a.getM_Account());
						String status = null;
						String mTime = null;
						// Login decisions by cached state. With no cache entry or a null status,
						// login starts. With "error", the XMPP session is ended, the resource is
						// cleared and login starts again, since "error" is not one of the four
						// settled states. With any state other than login, rlogout, online or
						// logging, login starts.
						if (user != null) {
							status = user.getLogin_statu();
							mTime = user.getLogin_time();
						}
						if (user != null && status != null) {
							if (status.equals("error")) {
								// 如果已登录过，状态为error，就退出再登录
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
							// Restarts a login stuck in "logging". login_time is parsed as epoch
							// milliseconds; for example, a login started 20 s ago gives 20000 >
							// 15000, so the session is ended and login restarts.
							if (mTime != null && status.equals("logging")) {
								long currenTime = System
										.currentTimeMillis();
								long lastTime = Long.parseLong(mTime);
								if ((currenTime - lastTime) > 15 * 1000) {
									NativeAgent.getInstance()
											.NativeEndXmpp(
													user.toFullJID());
									user.setResource(null);
									onStartLogin(a);
								}
							}
						} else {
							onStartLogin(a);
						}
					}
				}
			}).start();
		} else {
			CheckPhoneWireless();
		}
	}

	/***
	 * 是否可以连外网
	 * 
	 * @return
	 */
	private boolean isNetworkAvailable() {
		// True only when an active network exists and reports connected; a missing active network
		// counts as offline.
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Shared by both add buttons. It reuses a CaptureFragment already registered under its tag or
	 * creates one, and adds the replacement to the back stack so Back returns to this grid.
	 */
	OnClickListener addOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			FragmentTransaction tt = ftm.beginTransaction();
			CaptureFragment videoFragment = (CaptureFragment) ftm
					.findFragmentByTag("captureFragmentTag");
			if (videoFragment == null) {
				videoFragment = new CaptureFragment();
			}
			tt.addToBackStack(null);
			tt.replace(R.id.contermap, videoFragment,
					"captureFragmentTag").commit();
		}
	};

	/**
	 * Reads the outer accountsList on every call, so after the list is replaced
	 * notifyDataSetChanged is enough to redraw it.
	 */
	public class AlteTraManagerAdapter extends BaseAdapter {

		private Context mCtx;

		public AlteTraManagerAdapter(Context context) {
			mCtx = context;
		}

		@Override
		public int getCount() {
			return (accountsList == null) ? 0 : accountsList.size();
		}

		@Override
		public Object getItem(int index) {
			return accountsList.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(final int position, View view, ViewGroup vg) {
			ViewHolder vh;
			// Row views are recycled, and their child views are kept in a ViewHolder stored as the
			// view tag.
			if (view == null) {
				view = (LinearLayout) LayoutInflater.from(mCtx).inflate(
						R.layout.manager_viewpage_item, null);
				vh = new ViewHolder();
				// small icon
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
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			LOG.v("getview position is " + position);
			final Account user = accountsList.get(position);
			// The cache entry is keyed by the account number; a missing entry draws the row as
			// offline.
			final UserCache uCache = mApp.getMemoryMap().get(
					user.getM_Account());
			vh.mAlarmCount.setVisibility(View.GONE);
			if (uCache != null) {
				String mCameraStatu = uCache.getCamera_statu();
				String mViewStatu = uCache.getLogin_statu();

				// Camera status "rupdate" shows the big icon in color with an alarm badge when the
				// count is above 0. Any other status shows a grey icon and a status text. Login
				// "error" is checked first, then camera "rlogout", then login "logging".
				if ("rupdate".equals(mCameraStatu)) {
					vh.mloginStatus.setVisibility(View.GONE);
					if (uCache.getAlarmCount() > 0) {
						vh.mAlarmCount.setVisibility(View.VISIBLE);
						vh.mAlarmCount.setText(String.valueOf(uCache
								.getAlarmCount()));
					} else {
						vh.mAlarmCount.setVisibility(View.GONE);
					}

					vh.mBigIcon.setBackgroundDrawable(Util.byte2Drawable(
							user.getBig_Icon(), getResources()));
				} else {// logging、error、rlogout这几种状态
					vh.mloginStatus.setVisibility(View.VISIBLE);
					vh.mAlarmCount.setVisibility(View.GONE);
					if ("error".equals(mViewStatu)) {
						vh.mloginStatus.setText(R.string.login_pwd_error);
					} else if ("rlogout"
							.equals(mCameraStatu)) {
						vh.mloginStatus.setText(R.string.manager_offline);
					} else if ("logging".equals(mViewStatu)) {
						vh.mloginStatus.setText(R.string.login_progressdialog_message);
					} else {
						if (isLoginView) {
							if ("login".equals(mViewStatu)
									|| "online"
											.equals(mViewStatu)) {
								vh.mloginStatus
										.setText(R.string.manager_offline);
							}
						}
					}

					Bitmap bmp = Bytes2Bimap(user.getBig_Icon());
					Bitmap greyBmp = convertGreyImg(bmp);
					vh.mBigIcon
							.setBackgroundDrawable(new BitmapDrawable(greyBmp));

				}
			} else {
				vh.mloginStatus.setText(R.string.manager_offline);
				vh.mloginStatus.setVisibility(View.VISIBLE);
				vh.mAlarmCount.setVisibility(View.GONE);
				Bitmap bmp = Bytes2Bimap(user.getBig_Icon());
				Bitmap greyBmp = convertGreyImg(bmp);
				vh.mBigIcon.setBackgroundDrawable(new BitmapDrawable(greyBmp));
			}

			LOG.v("The focus status of current user is "
					+ user.getIs_Selected());
			// Drawing the selected row also pushes it into the app cache, so every redraw
			// re-applies the active account.
			if (user.getIs_Selected() == 1) {
				updateActiveAccoutCache(user);
			}

			// Play first activates this account. A login error opens the editor. Otherwise, if the
			// camera JID node already matches this account, live video starts; if not, the cache
			// is updated.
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
						if (camjid != null && camjid.equals(user.getM_Account())) {
							MainActivity ma = ((MainActivity) getActivity());
							ma.startLiveVideo();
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
			// Highlights only the row whose Is_Selected is 1.
			vh.mBackground.setBackgroundResource((user.getIs_Selected() == 1) ? R.drawable.manager_selected_view
					: R.drawable.manager_default_selected_view);
			// The edit button always opens a new editor built for this row's account and adds it
			// to the back stack.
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
			return view;
		}

		/**
		 * One holder per recycled row view, attached with setTag so findViewById runs only when a
		 * view is inflated.
		 */
		class ViewHolder {
			/*** 左上角小图标 */
			ImageButton mSmallIcon;
			/*** 编辑按钮 */
			ImageButton mEdit;
			/*** 播放按钮 */
			ImageButton mPlay;
			/*** 中心标题 */
			TextView mRoomName;
			/*** 右上角告警 */
			TextView mAlarmCount;
			/*** 登陆状态 */
			TextView mloginStatus;
			/*** 大背景图标 */
			RelativeLayout mBigIcon;
			/*** 每个对象的背景 */
			View mBackground;

		}

	}

	/** 激活帐号 */
	private void activeAccount(Account newAccount) {
		// Does nothing for null or an account that is already selected, which also skips the
		// database writes and the sensor reset.
		if (newAccount == null || newAccount.getIs_Selected() == 1) {
			return;
		}
		// Runs before newAccount is flagged, so it returns the previously selected row, which is
		// then demoted and saved.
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
		// Calls clear() on the sensor manager kept by AlteTraManager whenever the selected account
		// changes.
		AlteTraManager.getSensorManager(getActivity()).clear();

	}

	/**
	 * 更新当前激活帐号到Cache中
	 * 
	 * @param user
	 */
	private void updateActiveAccoutCache(Account user) {
		// Null returns at once, for example when getActiveAccount finds no selected row.
		if (user == null)
			return;
		getCache().setRoomname(user.getRoomName());
		UserCache uCache = mApp.getMemoryMap().get(
				user.getM_Account());
		// Share mode is on only when the pin code equals "1"; a null pin code turns it off.
		if (user.getPinCode() != null
				&& user.getPinCode().equals("1")) {
			mApp.setShareCam(true);
		} else {
			mApp.setShareCam(false);
		}

		// Server, JIDs and the alarm badge are set only when the account has a cache entry; the
		// credentials below are written in either case.
		if (uCache != null) {
			// 当前APP中保留的User信息
			getCache().setLastUserName(user.getM_Account());
			getCache().setLastPassword(user.getM_Password());
			// 当前激活用户的服务器信息，通常用这个参数来设置当前激活帐号登录的服务器
			mApp.setServer(uCache.getmServer());
			getCache().setServerName(uCache.getmServer());
			// 当前激活用户信息以及该账户的JID
			mApp.setAccount(user);
			if (uCache.toFullJID() != null) {
				mApp.setJid(new JID(uCache.toFullJID()));
			}
			// The camera JID always uses the resource "useragent" with the account number as node
			// and the cached domain.
			if (uCache.toFullJID() != null || uCache.getmDomain() != null) {
				mApp.setCamJid(new JID(user.getM_Account(), uCache.getmDomain(),
						"useragent"));
			}
			if (alarmCount != null) {
				// The activity-level badge shows only when the alarm count is above 0 and the
				// camera status is "rupdate".
				alarmCount
						.setVisibility((uCache.getAlarmCount() > 0 && uCache
								.getCamera_statu().equals(
										"rupdate")) ? View.VISIBLE
								: View.GONE);
				alarmCount
						.setText(String.valueOf(uCache.getAlarmCount()));
			}

		}

		getCache().setUsername(user.getM_Account());
		getCache().setPassword(user.getM_Password());
		getCache().setRoomname(user.getRoomName());

		// UPnP用
		Device device = UPnPService.deviceMap.get(user.getM_Account());
		String camera_ip = mApp.getMemoryCache().get(
				user.getM_Account() + "upnpIp");
		// UPnP counts as available only when all four hold: a stored non-empty address, UPnP
		// enabled in the cache, the account selected, and a discovered device for it.
		if (!camera_ip.isEmpty() && getCache().isUPnPEnabled()
				&& user.getIs_Selected() == 1 && device != null) {
			mApp.setUPnPAvailable(true);
		} else {
			mApp.setUPnPAvailable(false);
		}
	}

	/***
	 * 网络不可用时提醒用户打开系统设置
	 */
	private void CheckPhoneWireless() {
		// Dismisses any earlier dialog first, so repeated resumes without network leave only one
		// on screen.
		if (build != null) {
			build.dismiss();
			build = null;
		}
		build = new Dialog(getActivity(), R.style.dialog);
		build.show();
		Window window = build.getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The content is set after show(), and the views are looked up afterwards from that
		// content.
		window.setContentView(R.layout.custom_dialog);
		TextView remindTitle = (TextView) build.findViewById(R.id.remind_Title);
		Button cancelBtn = (Button) window
				.findViewById(R.id.custom_dialog_cancel);
		Button okBtn = (Button) window.findViewById(R.id.custom_dialog_ok);
		TextView remindText = (TextView) window.findViewById(R.id.remind_text);

		remindTitle.setText(R.string.alertdialog_title3);
		remindText.setText(R.string.alertdialog_message3);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel also hides the progress bar, since no login will start without a network.
				updateViewPageTitle();
				build.dismiss();
			}
		});
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSetupPhoneWireless();
				build.dismiss();
			}
		});
	}

	/***
	 * 直接跳到系统设置界面
	 */
	public void doSetupPhoneWireless() {
		LOG.v("doSetupPhoneWireless");
		// Opens the general system settings screen rather than a specific network page.
		startActivity(new Intent("android.settings.SETTINGS"));
	}

	@Override
	public void onPause() {
		super.onPause();
		// From now on, update events are ignored until onResume reloads the list.
		isPause = true;
	}

	@Override
	public void onDestroy() {
		// Closes the database helper created in onCreate and clears the reference.
		if (dBtool != null) {
			dBtool.close();
			dBtool = null;
		}
		super.onDestroy();
	}
}
