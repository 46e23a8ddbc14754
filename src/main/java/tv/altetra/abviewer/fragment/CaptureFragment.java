package tv.altetra.abviewer.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.Hashtable;

import tv.altetra.abviewer.NativeAgent;
import tv.altetra.abviewer.bean.Account;
import tv.altetra.abviewer.bean.UserCache;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;
import tv.altetra.utils.Util;
import tv.altetra.xmpp.JID;

/**
 * Adds a camera by scanning the QR code that DimensionalFragment shows on another phone. Preview
 * frames of the back camera are decoded with zxing until a share code
 * "abs[2.0]:&lt;account&gt;-&lt;password&gt;" is found; the camera is then signed in as on the
 * hand-login page and HandEditeAccountFragment shows the result. The button opens
 * HandLoginFragment for typing the camera id and password instead.
 */
public class CaptureFragment extends ManagerBaseFragment implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private static final Log LOG = Log.getLog();
	protected static final int LOGIN_TIMEOUT = 0;
	protected static final int CAMERA_OFFLINE = 1;
	/** Start of the text DimensionalFragment puts (encoded) into the QR code. */
	private static final String SHARE_PREFIX = "abs[2.0]:";
	/** The key DimensionalFragment XORs each character with. */
	private static final int KEY = 53;

	private SurfaceView surfaceView;
	private Camera camera;
	/** True while frames are decoded; false once a share code is being signed in. */
	private boolean scanning = false;
	private FragmentManager ftm;
	private Account user;
	private String m_username;
	private String m_pwd;
	private ProgressDialog mDialog;
	private String cameraStatus = "status";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.capture_dimensional_code_fragment, null);
		setActionTitle(getResources().getString(R.string.capture_decode_title));
		ftm = getFragmentManager();
		surfaceView = (SurfaceView) v.findViewById(R.id.preview_view);
		Button hand = (Button) v.findViewById(R.id.btn);
		hand.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FragmentTransaction tt = ftm.beginTransaction();
				HandLoginFragment handLogin = (HandLoginFragment) ftm
						.findFragmentByTag("HandLoginFragmentTag");
				if (handLogin == null) {
					handLogin = new HandLoginFragment();
				}
				tt.addToBackStack(null);
				tt.replace(R.id.contermap, handLogin, "HandLoginFragmentTag").commit();
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		SurfaceHolder holder = surfaceView.getHolder();
		holder.addCallback(this);
		startCamera(holder);
	}

	@Override
	public void onPause() {
		super.onPause();
		surfaceView.getHolder().removeCallback(this);
		stopCamera();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pending scan, timeout and offline messages are dropped once the page has gone.
		handler.removeCallbacksAndMessages(null);
	}

	private void startCamera(SurfaceHolder holder) {
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			LOG.e("setPreviewDisplay " + e.getMessage());
		}
		camera.startPreview();
		scanning = true;
		handler.sendEmptyMessage(R.id.restart_preview);
		camera.autoFocus(autoFocusCallback);
	}

	private void stopCamera() {
		scanning = false;
		handler.removeMessages(R.id.restart_preview);
		handler.removeMessages(R.id.auto_focus);
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.cancelAutoFocus();
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The camera is opened in onResume, possibly before the surface exists.
		if (camera != null) {
			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				LOG.e("setPreviewDisplay " + e.getMessage());
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			handler.sendEmptyMessageDelayed(R.id.auto_focus, 1500L);
		}
	};

	/** One frame at a time: the next one is asked for when this one is done. */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text = decode(data, size.width, size.height);
		if (text != null) {
			handler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
		} else {
			handler.sendEmptyMessage(R.id.decode_failed);
		}
	}

	/** The QR code's text, or null when the frame holds none. */
	private String decode(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
		try {
			return new QRCodeReader().decode(bitmap, hints).getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	/**
	 * Undoes DimensionalFragment's encoding: XOR each character with the key, reverse the bit
	 * order of the low byte, and Base64-decode the result. Null for a code that is not a share
	 * code.
	 */
	private String decodeShare(String text) {
		StringBuilder base64 = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			int c = (text.charAt(i) ^ KEY) & 0xff;
			int r = 0;
			for (int bit = 0; bit < 8; bit++) {
				r = (r << 1) | ((c >> bit) & 1);
			}
			base64.append((char) r);
		}
		try {
			String share = new String(Base64.decode(base64.toString(), Base64.DEFAULT));
			return share.startsWith(SHARE_PREFIX) ? share.substring(SHARE_PREFIX.length()) : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private void onDecoded(String text) {
		String share = decodeShare(text);
		int dash = share == null ? -1 : share.indexOf('-');
		if (dash <= 0) {
			LOG.w("Not a camera share code: " + text);
			handler.sendEmptyMessage(R.id.restart_preview);
			return;
		}
		m_username = share.substring(0, dash);
		m_pwd = share.substring(dash + 1);

		// A camera already in the list is not added twice; scanning goes on.
		accountsList = dBtool.getAllAccountsInfo();
		for (int i = 0; i < accountsList.size(); i++) {
			if (accountsList.get(i).getM_Account().equals(m_username)) {
				Toast.makeText(getActivity(), R.string.login_alertdialog_exists, Toast.LENGTH_SHORT).show();
				handler.sendEmptyMessageDelayed(R.id.restart_preview, 2000L);
				return;
			}
		}

		// The same new account as on the hand-login page, written to the database after onLoginOK.
		scanning = false;
		user = new Account();
		user.setHave_Update(0);
		user.setIs_Logined(0);
		user.setIs_Selected(1);
		user.setM_Account(m_username);
		user.setM_Password(m_pwd);
		user.setRoomName(m_username);
		user.setPosition(0);
		user.setBigIcon_fromLive(3);
		user.setBig_Icon(Util.bitmap2Byte(BitmapFactory.decodeResource(getResources(), R.drawable.manager_change3)));
		user.setSmall_Icon(Util.bitmap2Byte(BitmapFactory.decodeResource(getResources(), R.drawable.childroom_icon)));
		user.setSmallIcons_Position(0);

		onStartLogin(user);
		mDialog = new ProgressDialog(getActivity());
		mDialog.setMessage(getResources().getString(R.string.login_alertdialog_accounts));
		mDialog.setCancelable(false);
		mDialog.show();
		handler.sendEmptyMessageDelayed(LOGIN_TIMEOUT, 10000L);
	}

	/** After a failed sign-in the page goes back to scanning. */
	private void onLoginFailed(int message) {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		handler.removeMessages(LOGIN_TIMEOUT);
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		scanning = true;
		handler.sendEmptyMessage(R.id.restart_preview);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.restart_preview:
			case R.id.decode_failed:
				if (camera != null && scanning) {
					camera.setOneShotPreviewCallback(CaptureFragment.this);
				}
				break;
			case R.id.decode_succeeded:
				if (scanning) {
					onDecoded((String) msg.obj);
				}
				break;
			case R.id.auto_focus:
				if (camera != null && scanning) {
					camera.autoFocus(autoFocusCallback);
				}
				break;
			case LOGIN_TIMEOUT:
				onLoginFailed(R.string.login_alertdialog_message1);
				break;
			case CAMERA_OFFLINE:
				cameraStatus = "Offline";
				onStartHandEditeAccount();
				break;
			}
		}
	};

	private void onStartHandEditeAccount() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		// Either outcome, online or offline, opens the editor only once.
		handler.removeMessages(CAMERA_OFFLINE);
		FragmentTransaction tt = ftm.beginTransaction();
		HandEditeAccountFragment HandEditeAccount = (HandEditeAccountFragment) ftm
				.findFragmentByTag("HandEditeAccountFragmentTag");
		if (HandEditeAccount == null) {
			HandEditeAccount = new HandEditeAccountFragment();
		}
		// The camera came from another user's share code.
		HandEditeAccount.setDate(user, cameraStatus, true, false);
		tt.addToBackStack(null);
		tt.replace(R.id.contermap, HandEditeAccount, "HandEditeAccountFragmentTag").commit();
	}

	@Override
	protected void onLoginOK(String jid) {
		super.onLoginOK(jid);
		if (user != null && jid.equals(m_username)) {
			handler.removeMessages(LOGIN_TIMEOUT);
			// The camera gets 6 seconds to report online before it is taken as offline.
			handler.sendEmptyMessageDelayed(CAMERA_OFFLINE, 6000L);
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

			UserCache userCache = (UserCache) mApp.getMemoryMap().get(m_username);
			mApp.setServer(userCache.getmServer());
			mApp.setAccount(user);
			mApp.setJid(new JID(userCache.toFullJID()));
			mApp.setCamJid(new JID(m_username, userCache.getmDomain(), "useragent"));
			getCache().setServerName(userCache.getmServer());

			dBtool.insertOrUpdate(user);
			AlteTraManager.getSensorManager(getActivity()).clear();
		}
	}

	@Override
	public void onCameraOnline(String jid) {
		super.onCameraOnline(jid);
		if (user != null && jid.equals(m_username)) {
			cameraStatus = "Online";
			onStartHandEditeAccount();
		}
	}

	@Override
	protected void onPeerOffline(String jid) {
		super.onPeerOffline(jid);
		if (user != null && jid.equals(m_username)) {
			cameraStatus = "Offline";
			onStartHandEditeAccount();
		}
	}

	@Override
	protected void onPasswordError(String jid) {
		super.onPasswordError(jid);
		if (user != null && jid.equals(m_username)) {
			NativeAgent.getInstance().NativeEndXmpp(((UserCache) mApp.getMemoryMap().get(jid)).toFullJID());
			onLoginFailed(R.string.login_pwd_error);
		}
	}
}
