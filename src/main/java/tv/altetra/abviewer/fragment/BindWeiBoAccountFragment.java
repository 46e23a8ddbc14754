/*
 * Lets the signed-in user link or unlink a Weibo account through one switch. On start, a
 * background check of the cached credentials and memory-cache keys sets the switch state. Linking
 * runs Weibo SSO, then on a worker thread registers a "sina_"+uid account over HTTP and adds the
 * cached username to it as a friend. Unlinking logs in, deletes that friend, removes the stored
 * Weibo account and logs the user out. Worker threads touch widgets only through the Handler, by
 * message codes or posted toasts.
 */
package tv.altetra.abviewer.fragment;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.altetra.abviewer.AccessTokenKeeper;
import tv.altetra.abviewer.Cache;
import tv.altetra.abviewer.OpenFireUser;
import tv.altetra.abviewer.SwitchButton;
import tv.altetra.abviewer.SystemUtility;
import tv.altetra.rinch.R;
import tv.altetra.utils.EventBusFactory;
import tv.altetra.utils.Log;
import tv.altetra.utils.MemoryCache;
import tv.altetra.xmpp.LogoutMessage;

/**
 * Every UI change made from a worker thread goes through the handler field, not through the
 * widgets directly.
 */
public class BindWeiBoAccountFragment extends BaseFragment {

	private final static Log LOG = Log.getLog();
	public static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";
	public static final String REDIRECT_URL = "http://auth.example";
	/**
	 * Prefix for derived account names, so uid "123" becomes "sina_123"; memory-cache keys of the
	 * form "friend@sina_..." mark a bound account.
	 */
	public static final String SINA = "sina_";
	private String mTokenPwd;
	private String mToken;
	private String mCurrentPwd;
	private String mPsd;
	private String sina_account;
	private String mCurrentUserName;
	private String m_server;

	/**
	 * Static, so it is shared across instances; it is set in onComplete and later read by
	 * bindForWeiBo.
	 */
	public static Oauth2AccessToken accessToken;
	private Weibo mWeibo;
	private SsoHandler mSsoHandler;
	private FragmentManager ftm;
	TextView device_num;
	TextView subTitle;
	SwitchButton authBtn;
	private String token;
	private String expires_in;
	private String uid;
	private MemoryCache mMemoryCache;
	public static String UNBIND_WEIBO_EXIT = "unbind_weibo_exit";
	/**
	 * Message codes for the handler below; each one maps to one UI change.
	 */
	private static final int DISMISS_PROGRESSDIALOG = 0;
	private static final int ALERT_DELETEFAIL = 1;
	private static final int SHOW_PROGRESSDIALOG = 2;
	private static final int CONTROL_AUTHBTN_OPEN = 3;
	private static final int CONTROL_AUTHBTN_CLOSE = 4;
	private static final int UNBIND_SUCCESS = 6;
	private static final int CONTROL_SEARCHFRIEND_ERROR = 7;
	private AlertDialog progressDialog;

	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the fragment, so worker
	 * threads can send it messages and Runnables to run there.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DISMISS_PROGRESSDIALOG:
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				break;
			case SHOW_PROGRESSDIALOG:
				// The custom layout is set after show(), because an AlertDialog installs its own
				// content when shown and would replace a layout set earlier.
				progressDialog = new AlertDialog.Builder(getActivity()).create();
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				progressDialog.setContentView(R.layout.progressdialog);
				break;
			case ALERT_DELETEFAIL:
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				new AlertDialog.Builder(getActivity()).setTitle(R.string.weibo_tip)
						.setMessage(R.string.weibo_account_delete_fail)
						.setPositiveButton(R.string.weibo_ok, null).show();
				break;
			// The toast is skipped when the fragment is detached. Clearing the cached username and
			// password and posting LogoutMessage leaves the user signed out after the unlink.
			case UNBIND_SUCCESS:
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (getActivity() != null) {
					Toast.makeText(
							BindWeiBoAccountFragment.this.getActivity().getApplicationContext(),
							R.string.weibo_unbind_success, Toast.LENGTH_LONG).show();
				}
				EventBusFactory.getInstance().post(new LogoutMessage(null));
				setStatus(0);
				getCache().setUsername(null);
				getCache().setPassword(null);
				getCache().setLastLoginModes("0");
				break;
			case CONTROL_AUTHBTN_OPEN:
				authBtn.setEnabled(true);
				authBtn.setChecked(true);
				subTitle.setText(R.string.weibo_subtitle1);
				break;
			case CONTROL_AUTHBTN_CLOSE:
				authBtn.setEnabled(true);
				authBtn.setChecked(false);
				subTitle.setText(R.string.weibo_subtitle2);
				break;
			case CONTROL_SEARCHFRIEND_ERROR:
				subTitle.setText(R.string.weibo_searchfirend_error);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.third_account, null);
		mMemoryCache = mApp.getMemoryCache();
		ftm = getFragmentManager();
		device_num = (TextView) v.findViewById(R.id.textview_device);
		subTitle = (TextView) v.findViewById(R.id.textview_subtitle);
		authBtn = (SwitchButton) v.findViewById(R.id.button_bind);
		
		authBtn.setOnCheckedChangeWidgetListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Going unchecked starts authorization. The switch stays disabled until a
				// CONTROL_AUTHBTN message or onComplete enables it again.
				if(!isChecked){
					// disabled the button when clicked.
					authBtn.setEnabled(false);
					doBindWeiBo();
				} else {
					authBtn.setEnabled(false);
					handler.sendEmptyMessage(SHOW_PROGRESSDIALOG);
					new Thread(new Runnable() {

						@Override
						public void run() {
							// friendName stays "" when no key matches; if several match, the last
							// one wins. Key "friend@sina_123" gives "sina_123".
							String friendName = "";
							String name = getCache().getUsername();
							String psd = getCache().getPassword();
							String[] set = mMemoryCache.getKeyset();
							for (String n : set) {
								if (n != null && n.startsWith("friend@" + SINA)) {
									friendName = n.substring(n.indexOf("@") + 1, n.length());
								}
							}
							// Sending CLOSE before UNBIND_SUCCESS makes the handler update the
							// switch before it runs the logout steps.
							if (delFriend(name, psd, friendName)) {
								AccessTokenKeeper.clear(getActivity());
								handler.sendEmptyMessage(CONTROL_AUTHBTN_CLOSE);
								handler.sendEmptyMessage(UNBIND_SUCCESS);
								getCache().removeUID();
								getCache().removeThirdPsd();
							} else {
								handler.sendEmptyMessage(ALERT_DELETEFAIL);
								handler.sendEmptyMessage(CONTROL_AUTHBTN_OPEN);
							}
						}
					}).start();
				}
			}
		});
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Runs on every onStart, so state is re-read from the cache each time the fragment becomes
	 * visible.
	 */
	private void init() {
		Cache cache = getCache();
		mMemoryCache = getMemoryCache();
		mToken = cache.getUID();
		mTokenPwd = cache.getThirdPsd();
		mCurrentUserName = cache.getUsername();
		mCurrentPwd = cache.getPassword();
		m_server = cache.getServerName();
		authBtn.setEnabled(false);
		device_num.setText(mCurrentUserName);
		// A stored UID and third-party password mean bound. Otherwise, for a signed-in user, a
		// matching friend key in the memory cache means bound.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (mToken != null && mTokenPwd != null) {
					handler.sendEmptyMessage(CONTROL_AUTHBTN_OPEN);
				} else if (mCurrentUserName != null && mCurrentPwd != null) {
					if (searchFriend()) {
						handler.sendEmptyMessage(CONTROL_AUTHBTN_OPEN);
					} else {
						handler.sendEmptyMessage(CONTROL_AUTHBTN_CLOSE);
					}
				} else {
					handler.sendEmptyMessage(CONTROL_AUTHBTN_CLOSE);
				}
			}
		}).start();
	}

	/**
	 * Returns true as soon as any key starts with "friend@sina_", and false for an empty keyset.
	 */
	private boolean searchFriend() {
		String[] set = mMemoryCache.getKeyset();
		for (String name : set) {
			if (name != null) {
				LOG.v("  name is " + name);
				if (name.startsWith("friend@" + SINA)) { return true; }
			}
		}
		return false;
	}

	protected void doBindWeiBo() {
		// Cookies are cleared before authorizing, so the Weibo login starts without cookies from
		// an earlier session.
		SystemUtility.clearCookies(getActivity().getApplicationContext());
		mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
		mSsoHandler = new SsoHandler(getActivity(), mWeibo);
		mSsoHandler.authorize(new AuthDialogListener());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// mSsoHandler is only set by doBindWeiBo, so results that arrive before any bind attempt
		// are not forwarded.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// The cache is written before the server registration and rolled back on the worker
			// thread if addAccount returns false.
			token = values.getString("access_token");
			expires_in = values.getString("expires_in");
			uid = values.getString("uid");
			authBtn.setEnabled(true);
			handler.sendEmptyMessage(CONTROL_AUTHBTN_OPEN);
			accessToken = new Oauth2AccessToken(token, expires_in);
			AccessTokenKeeper.keepAccessToken(getActivity(), accessToken);
			// The password is derived from the uid with getReverse, and the same uid names the
			// account.
			mPsd = SystemUtility.getReverse(uid);
			sina_account = SINA + uid;
			getCache().setUID(sina_account);
			getCache().setThirdPsd(mPsd);
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (!addAccount(sina_account, mPsd)) {
						getCache().removeThirdPsd();
						getCache().removeUID();
						handler.sendEmptyMessage(CONTROL_AUTHBTN_CLOSE);
					}
				}
			}).start();
		}

		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(
					BindWeiBoAccountFragment.this.getActivity().getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(BindWeiBoAccountFragment.this.getActivity().getApplicationContext(),
					"Auth cancel", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(
					BindWeiBoAccountFragment.this.getActivity().getApplicationContext(),
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Called on a worker thread, since it does blocking network work and calls bindForWeiBo. A
	 * response of "ok" means a new account, which is then bound. "UserAlreadyExistsException"
	 * leads either to a friendship check or to a fresh bind. Any exception ends in false.
	 */
	private boolean addAccount(String username, String passwd) {
		int intTimeout = 15000;
		try {
			String url_str = "http://" + m_server
					+ ":9090/plugins/userService/userservice?type=add&secret=YOUR_SECRET&username="
					+ username + "&password=" + passwd;
			URL url = new URL(url_str);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);

			urlConnection.setRequestProperty("Accept", "*/*");
			urlConnection.setRequestProperty("Accept-Encoding", "identity");
			urlConnection.setRequestProperty("Accept-Charset", "utf-8;q=0.7,*;q=0.3");
			urlConnection
					.setRequestProperty(
							"User-Agent",
							"Mozilla/5.0 (X11; Linux i686) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.56 Safari/535.11");
			// Only the connect timeout is set, at 15000 ms.
			urlConnection.setConnectTimeout(intTimeout);
			urlConnection.connect();
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				LOG.i("Post url Connection is OK ");
				InputStream in = urlConnection.getInputStream();
				String out_str = "";
				try {
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					// The response body is copied one byte at a time until read() returns -1.
					for (int i = in.read(); i != -1; i = in.read()) {
						bo.write(i);
					}
					out_str = bo.toString();
				} catch (IOException e) {
					LOG.i("httpRegister: problem with readline in inputStreamToString function");
				}
				LOG.i("Server return data:" + out_str);
				// This is a substring test, so "ok" anywhere in the body counts as success.
				if (out_str.contains("ok")) {
					if (bindForWeiBo(username, passwd)) {
						postToast(null, R.string.weibo_bind_success, Toast.LENGTH_SHORT);
						return true;
					} else {
						postToast(null, R.string.weibo_bind_fail, Toast.LENGTH_LONG);
					}
				} else if (out_str.contains("UserAlreadyExistsException")) {
					// When hasNoFriend returns nonzero, success needs isEachFriends to return 1.
					// Any other value rolls back the cache and shows weibo_already_bind, formatted
					// with the memory-cache value under "temp_"+username.
					if (SystemUtility.hasNoFriend(username, passwd, m_server) != 0) {
						if (SystemUtility.isEachFriends(username, passwd, mCurrentUserName,
								m_server, mMemoryCache) == 1) {
							postToast(null, R.string.weibo_bind_success, Toast.LENGTH_SHORT);
							return true;
						} else {
							getCache().removeUID();
							getCache().removeThirdPsd();
							handler.sendEmptyMessage(CONTROL_AUTHBTN_CLOSE);
							String str1 = getResources().getString(R.string.weibo_already_bind);
							str1 = String.format(str1, mMemoryCache.get("temp_" + username));
							postToast(str1, 0, Toast.LENGTH_SHORT);
						}
					} else {
						if (bindForWeiBo(username, passwd)) {
							postToast(null, R.string.weibo_bind_success, Toast.LENGTH_SHORT);
							return true;
						} else {
							postToast(null, R.string.weibo_bind_fail, Toast.LENGTH_LONG);
						}
					}
				} else {
					postToast(null, R.string.weibo_Registered_fail, Toast.LENGTH_SHORT);
				}
			} else {
				postToast(null, R.string.weibo_connection_failed, Toast.LENGTH_SHORT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A non-null text takes precedence over resId. The toast is dropped if the fragment has been
	 * detached by the time the Runnable runs.
	 */
	private void postToast(final CharSequence text, final int resId, final int duration) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}
				if (text != null) {
					Toast.makeText(getActivity().getApplicationContext(), text, duration).show();
				} else {
					Toast.makeText(getActivity().getApplicationContext(), resId, duration).show();
				}
			}
		});
	}

	/**
	 * Logs in as username and deletes friendName. It then removes the stored account and the
	 * friend key for whichever of the two names starts with "sina_". With "cam1" and "sina_123",
	 * it removes "friend@sina_123". The finally block runs logout after every login attempt, even
	 * when login fails.
	 */
	private boolean delFriend(String username, String password, String friendName) {
		OpenFireUser sina_cam = new OpenFireUser(username, password, "ios", m_server);
		boolean b;
		try {
			b = sina_cam.login();
			if (!b) {
				LOG.d("sina_cam login return failed");
				return b;
			}
			b = sina_cam.deleteFriend(friendName);
			if (!b) {
				LOG.d("sina_cam delete Friends return failed delete friendName = " + friendName);
				return b;
			}
			// Only this branch checks which side is the Weibo account. The delete call and the key
			// removal go to the side that carries the prefix.
			if (username.startsWith(SINA)) {
				SystemUtility.deleteWeiBoAccount(username, BindWeiBoAccountFragment.this
						.getActivity().getApplicationContext());
				mMemoryCache.removeKey("friend@" + username);
			} else {
				SystemUtility.deleteWeiBoAccount(friendName, BindWeiBoAccountFragment.this
						.getActivity().getApplicationContext());
				mMemoryCache.removeKey("friend@" + friendName);
			}
			return b;
		} finally {
			sina_cam.logout();
		}
	}

	/**
	 * Needs a cached username, and with none it returns false without logging in. It logs in as
	 * the Weibo-derived account and adds the cached username as a friend. It then records the
	 * friend key and saves the binding, using the uid and accessToken set by onComplete, so it
	 * must run after onComplete.
	 */
	private boolean bindForWeiBo(String username, String password) {
		String cameraId = getCache().getUsername();
		OpenFireUser cam = new OpenFireUser(username, password, "ios", m_server);
		boolean b = false;
		if (cameraId != null) {
			try {
				b = cam.login();
				if (!b) {
					LOG.d("cam login return failed");
					return b;
				}
				b = cam.addFriends(cameraId);
				if (!b) {
					LOG.d("cam addFriends return failed");
					return b;
				}
				mMemoryCache.set("friend@" + username, password);
				SystemUtility.SaveWeiBoName(uid, cameraId, username, password, accessToken,
						BindWeiBoAccountFragment.this.getActivity().getApplicationContext());
				return b;
			} finally {
				cam.logout();
			}
		} else {
			cam.logout();
			return b;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Dismisses a showing progress dialog when the fragment stops.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
