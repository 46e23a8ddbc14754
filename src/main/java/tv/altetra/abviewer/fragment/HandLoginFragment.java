/*
 * Adds a camera account by hand. The OK handler checks the typed id and password, rejects an id
 * already stored, builds a new Account, starts its login with a progress dialog and queues a 10 s
 * LOGIN_TIMEOUT message. The base class's callbacks then drive the rest: onLoginOK swaps that
 * timer for a 6 s CAMERA_OFFLINE one and saves the account as selected. After that,
 * onCameraOnline, onPeerOffline or the timer sets cameraStatus and opens HandEditeAccountFragment,
 * while a password error or timeout shows a retry/exit prompt. onResume clears the form and, when
 * setScanned supplied a name, submits it at once.
 */
package tv.altetra.abviewer.fragment;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import tv.altetra.abviewer.NativeAgent;
import tv.altetra.abviewer.bean.Account;
import tv.altetra.abviewer.bean.UserCache;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;
import tv.altetra.utils.Util;
import tv.altetra.xmpp.JID;

public class HandLoginFragment extends ManagerBaseFragment {
	private static final Log LOG = Log.getLog();
	/**
	 * Message codes for loginTimeoutHandler; both share the one handler, so removing one code
	 * leaves the other pending.
	 */
	protected static final int LOGIN_TIMEOUT = 0;
	protected static final int CAMERA_OFFLINE = 1;
	private EditText username;
	private EditText pwd;
	private Button cancel, ok;
	private String m_username;
	private String m_pwd;
	private FragmentManager ftm;
	private Account user;
	private ProgressDialog mDialog;
	private TextView forgotPwd;// 忘记密码
	/**
	 * Passed to the edit page; stays "status" until onCameraOnline or cameraOfflineDialog sets
	 * "Online" or "Offline".
	 */
	private String cameraStatus = "status";
	/**
	 * Set only through setScanned and forwarded unchanged to HandEditeAccountFragment.setDate.
	 */
	private boolean accountTypeShare = false;
	/** A camera id and password read from a share code, signed in as soon as the page shows. */
	private String scannedName;
	private String scannedPwd;

	private ImageView mNameClear;
	private ImageView mPasswordClear;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.user_login_dialog, null);
		ftm = getFragmentManager();
		username = (EditText) v.findViewById(R.id.login_username);
		pwd = (EditText) v.findViewById(R.id.login_pwd);
		cancel = (Button) v.findViewById(R.id.cel_btn);
		ok = (Button) v.findViewById(R.id.ok_btn);
		mNameClear = (ImageView) v.findViewById(R.id.imageView_name_clear);
		forgotPwd = (TextView) v.findViewById(R.id.forgotPwd);
		mPasswordClear = (ImageView) v.findViewById(R.id.imageView_password_clear);

		mNameClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				username.setText("");
				mNameClear.setVisibility(View.INVISIBLE);
			}
		});
		mPasswordClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pwd.setText("");
				mPasswordClear.setVisibility(View.INVISIBLE);
			}
		});

		username.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit of the id wipes the password, so a password never carries over to
				// another id; onResume relies on this by setting the name before the password.
				pwd.setText("");
				mPasswordClear.setVisibility(View.INVISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// OK and forgot-password are usable only while an id is typed.
				if (s.length() > 0) {
					mNameClear.setVisibility(View.VISIBLE);
					forgotPwd.setEnabled(true);
					ok.setClickable(true);
				} else {
					mNameClear.setVisibility(View.INVISIBLE);
					forgotPwd.setEnabled(false);
					ok.setClickable(false);
				}
			}
		});

		pwd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					mPasswordClear.setVisibility(View.VISIBLE);
				} else {
					mPasswordClear.setVisibility(View.INVISIBLE);
				}
			}
		});

		forgotPwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_username = username.getText().toString();

				FragmentTransaction tt = ftm.beginTransaction();
				// Reuses a fragment already registered under the tag; only a newly created one
				// receives the typed id.
				ForgotPassWordFragment forgotPassWord = (ForgotPassWordFragment) ftm.findFragmentByTag("ForgotPassWordFragmentTag");
				if (forgotPassWord == null) {
					forgotPassWord = new ForgotPassWordFragment(m_username);
				}
				tt.addToBackStack(null);
				tt.replace(R.id.contermap, forgotPassWord, "ForgotPassWordFragmentTag").commit();
			}
		});

		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_username = username.getText().toString();
				m_pwd = pwd.getText().toString();

				// The else covers only the reload of accountsList; the duplicate scan below runs
				// after it whenever both fields are filled.
				if (m_username.isEmpty() || m_pwd.isEmpty()) {
					Toast.makeText(getActivity(), R.string.alertdialog_message4, Toast.LENGTH_SHORT).show();
					return;
				} else
					accountsList = dBtool.getAllAccountsInfo();
				for (int i = 0; i < accountsList.size(); i++) {
					Account temp_user = accountsList.get(i);
					// Exact string match against stored ids, so ids differing only in letter case
					// count as different accounts.
					if (temp_user.getM_Account().equals(m_username)) {
						Toast.makeText(getActivity(), R.string.login_alertdialog_exists, Toast.LENGTH_SHORT).show();
						return;
					}
				}

				user = new Account();

				user.setHave_Update(0);
				user.setIs_Logined(0);
				// The new account is marked selected; onLoginOK clears the flag on the stored
				// accounts before saving this one.
				user.setIs_Selected(1);
				user.setM_Account(m_username);
				user.setM_Password(m_pwd);
				user.setRoomName(m_username);
				user.setPosition(0);
				user.setBigIcon_fromLive(3);
				user.setBig_Icon(Util.bitmap2Byte(BitmapFactory.decodeResource(getResources(), R.drawable.manager_change3)));
				user.setSmall_Icon(Util.bitmap2Byte(BitmapFactory.decodeResource(getResources(), R.drawable.childroom_icon)));
				user.setSmallIcons_Position(0);

				// The 10000 ms LOGIN_TIMEOUT fires unless onLoginOK or onPasswordError removes it
				// first, and OK stays disabled until the handler or a password error re-enables
				// it.
				onStartLogin(user);
				mDialog = new ProgressDialog(getActivity());
				mDialog.setMessage(getResources().getString(R.string.login_alertdialog_accounts));
				mDialog.setCancelable(false);
				mDialog.show();
				loginTimeoutHandler.sendEmptyMessageDelayed(LOGIN_TIMEOUT, 10000L);
				ok.setClickable(false);
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ftm.popBackStack();
			}
		});

		username.setFocusable(true);
		username.setFocusableInTouchMode(true);
		// toggleSoftInput shows the keyboard when it is hidden, so the page opens ready for
		// typing; onStop hides it again.
		InputMethodManager inputManager = (InputMethodManager) username.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

		return v;

	}

	@Override
	protected void onPeerOffline(String jid) {
		LOG.v("onPeerOffline " + jid);
		super.onPeerOffline(jid);
		// Only the id being added counts; offline notices for other peers just reach the base
		// class.
		if (jid.equals(m_username)) {
			cameraOfflineDialog();
		}
	}

	private Dialog build;// 登录超时的prompt

	private void loginTimeoutDialog() {
		// Closes any prompt already open so at most one build dialog exists at a time.
		if (build != null) {
			build.dismiss();
			build = null;
		}

		build = new Dialog(getActivity(), R.style.dialog);
		build.show();
		Window window = build.getWindow();
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.custom_dialog);
		Button retryBtn = (Button) window.findViewById(R.id.custom_dialog_cancel);
		Button exitBtn = (Button) window.findViewById(R.id.custom_dialog_ok);
		TextView message = (TextView) window.findViewById(R.id.remind_text);
		message.setText(R.string.login_alertdialog_message1);
		exitBtn.setText(R.string.login_alertdialog_negative1);
		retryBtn.setText(R.string.login_alertdialog_positive1);
		// The button with the cancel id carries the positive label and only closes the dialog,
		// leaving the form for another try; exitBtn also leaves the page.
		retryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				build.dismiss();
			}
		});
		exitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				build.dismiss();
				ftm.popBackStack();
			}
		});
	}

	private void cameraOfflineDialog() {
		// Shows no dialog: it closes the prompts, records the camera as offline, cancels a pending
		// CAMERA_OFFLINE so this path does not run twice, and moves on to the edit page.
		if (build != null) {
			build.dismiss();
			build = null;
		}
		if (mDialog != null) {
			mDialog.dismiss();
		}
		cameraStatus = "Offline";
		loginTimeoutHandler.removeMessages(CAMERA_OFFLINE);
		onStartHandEditeAccount();
	}

	@Override
	public void onCameraOnline(String jid) {
		super.onCameraOnline(jid);
		LOG.w("onCameraOnline " + jid);
		// Same ending as the offline path but recording "Online".
		if (jid.equals(m_username)) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			cameraStatus = "Online";
			loginTimeoutHandler.removeMessages(CAMERA_OFFLINE);
			onStartHandEditeAccount();
		}
	}

	/**
	 * Built with the no-argument constructor, so messages run on the looper of the thread that
	 * creates the fragment. Each message first closes the progress dialog and re-enables OK, then
	 * picks the timeout prompt or the offline path.
	 */
	private Handler loginTimeoutHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			ok.setClickable(true);
			switch (msg.what) {
			case LOGIN_TIMEOUT:
				loginTimeoutDialog();
				break;
			case CAMERA_OFFLINE:
				cameraOfflineDialog();
				break;
			}

		}
	};

	private void onStartHandEditeAccount() {
		// Does nothing until OK has built user; both the online and offline paths come here.
		if (user != null) {
			FragmentTransaction tt = ftm.beginTransaction();
			HandEditeAccountFragment HandEditeAccount = (HandEditeAccountFragment) ftm.findFragmentByTag("HandEditeAccountFragmentTag");
			if (HandEditeAccount == null) {
				HandEditeAccount = new HandEditeAccountFragment();
			}

			// The last argument is always false from this page.
			HandEditeAccount.setDate(user, cameraStatus, accountTypeShare, false);
			tt.addToBackStack(null);
			tt.replace(R.id.contermap, HandEditeAccount, "HandEditeAccountFragmentTag").commit();
		}
	}

	@Override
	public void onLoginOK(String jid) {
		super.onLoginOK(jid);
		// Example: with cam01 typed, a login for another id leaves the timers alone; for cam01 the
		// 10 s timer is replaced by a 6 s CAMERA_OFFLINE one, giving the camera 6 s to report
		// online.
		if (jid.equals(m_username)) {
			loginTimeoutHandler.removeMessages(LOGIN_TIMEOUT);
			loginTimeoutHandler.sendEmptyMessageDelayed(CAMERA_OFFLINE, 6000L);
			// accountsList is the list loaded on OK, so only accounts stored then lose the
			// selected flag.
			for (int i = 0; i < accountsList.size(); i++) {
				Account temp_user = accountsList.get(i);
				if (temp_user.getIs_Selected() == 1) {
					temp_user.setIs_Selected(0);
					dBtool.insertOrUpdate(temp_user);
				}
			}

			getCache().setLastUserName(m_username);
			getCache().setLastPassword(m_pwd);
			getCache().setUsername(m_username);
			getCache().setRoomname(m_username);
			getCache().setPassword(m_pwd);

			// Requires an entry for the id in the app's memory map; server, full JID and camera
			// domain are all read from it, and the camera JID uses the fixed resource "useragent".
			UserCache userCache = mApp.getMemoryMap().get(m_username);
			mApp.setServer(userCache.getmServer());
			mApp.setAccount(user);
			mApp.setJid(new JID(userCache.toFullJID()));
			mApp.setCamJid(new JID(m_username, userCache.getmDomain(), "useragent"));
			getCache().setServerName(userCache.getmServer());

			dBtool.insertOrUpdate(user);// 更新camera的登录状态值
			AlteTraManager.getSensorManager(getActivity()).clear();
		}
	}

	protected void onPasswordError(String jid) {
		LOG.e("onPasswordError");
		// A wrong password stops the timeout, ends the XMPP session for this id, then reuses the
		// timeout prompt so the user can retry or leave.
		if (jid.equals(m_username)) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			ok.setClickable(true);
			loginTimeoutHandler.removeMessages(LOGIN_TIMEOUT);// 如果密码错误了，移除timeout的消息
			NativeAgent.getInstance().NativeEndXmpp(mApp.getMemoryMap().get(jid).toFullJID());
			loginTimeoutDialog();
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void onStop() {

		super.onStop();
		hideSoftKeyboard();
		// Drops every pending code, so neither the timeout nor the offline path fires while the
		// page is not visible.
		loginTimeoutHandler.removeCallbacksAndMessages(null);
	}

	/** Called by CaptureFragment before it opens this page; a null name leaves the form empty. */
	public void setScanned(String name, String password, boolean share) {
		// Read once by onResume and cleared there; the share flag stays for the edit page.
		scannedName = name;
		scannedPwd = password;
		accountTypeShare = share;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The form is reset on every resume; with the name empty, the username watcher also leaves
		// OK disabled.
		pwd.setText("");
		username.setText("");
		ok.setClickable(false);
		// Setting the name re-enables OK through the watcher and clears the password, hence the
		// password is set afterwards; clearing scannedName stops a later resume from signing in
		// again.
		if (scannedName != null) {
			username.setText(scannedName);
			pwd.setText(scannedPwd);
			scannedName = null;
			ok.performClick();
		}
	}
}
