package tv.altetra.abviewer.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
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

import tv.altetra.rinch.R;
import tv.altetra.utils.Log;

/**
 * Adds a camera by scanning the QR code that DimensionalFragment shows on another phone. Preview
 * frames of the back camera are decoded with zxing until a share code
 * "abs[2.0]:&lt;account&gt;-&lt;password&gt;" is found; HandLoginFragment then signs the camera in
 * with them as a shared camera. The button opens HandLoginFragment empty, for typing the camera id
 * and password instead.
 */
public class CaptureFragment extends ManagerBaseFragment implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private static final Log LOG = Log.getLog();
	/** Start of the text DimensionalFragment puts (encoded) into the QR code. */
	private static final String SHARE_PREFIX = "abs[2.0]:";
	/** The key DimensionalFragment XORs each character with. */
	private static final int KEY = 53;

	private SurfaceView surfaceView;
	private Camera camera;
	/** True while frames are decoded; false once a share code is being signed in. */
	private boolean scanning = false;
	private FragmentManager ftm;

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
				startHandLogin(null, null);
			}
		});
		return v;
	}

	/** Opens the hand-login page, signing in a scanned camera at once when name is not null. */
	private void startHandLogin(String name, String password) {
		FragmentTransaction tt = ftm.beginTransaction();
		// An instance already known by the tag is reused.
		HandLoginFragment handLogin = (HandLoginFragment) ftm
				.findFragmentByTag("HandLoginFragmentTag");
		if (handLogin == null) {
			handLogin = new HandLoginFragment();
		}
		// The last argument is true only for a scanned code. The empty page opened by the button
		// does not sign in.
		handLogin.setScanned(name, password, name != null);
		tt.addToBackStack(null);
		tt.replace(R.id.contermap, handLogin, "HandLoginFragmentTag").commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		SurfaceHolder holder = surfaceView.getHolder();
		// The callback is added before the camera opens, so surfaceCreated can attach the preview
		// if the surface comes later.
		holder.addCallback(this);
		startCamera(holder);
	}

	@Override
	public void onPause() {
		super.onPause();
		surfaceView.getHolder().removeCallback(this);
		// Releasing here lets other apps open the camera while this page is paused.
		stopCamera();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pending scan messages are dropped once the page has gone.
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
		// scanning must be true before the message, or the handler asks for no frame.
		scanning = true;
		handler.sendEmptyMessage(R.id.restart_preview);
		// Each completed focus schedules the next one 1.5 s later, for as long as scanning lasts.
		camera.autoFocus(autoFocusCallback);
	}

	private void stopCamera() {
		// Cleared first and pending messages removed, so the handler never reaches the released
		// camera. camera = null stops the handler's checks too.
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
		// PlanarYUVLuminanceSource reads the first width * height bytes as the luminance plane, as
		// in the default NV21 preview format.
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text = decode(data, size.width, size.height);
		if (text != null) {
			// Every path ends in a handler message, which asks for the next frame or handles the
			// result.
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
			// Only the low byte is kept. The loop reverses its bits, so 0b00000110 becomes
			// 0b01100000.
			int c = (text.charAt(i) ^ KEY) & 0xff;
			int r = 0;
			for (int bit = 0; bit < 8; bit++) {
				r = (r << 1) | ((c >> bit) & 1);
			}
			base64.append((char) r);
		}
		try {
			// Bad Base64 throws IllegalArgumentException and is treated as no share code.
			String share = new String(Base64.decode(base64.toString(), Base64.DEFAULT));
			return share.startsWith(SHARE_PREFIX) ? share.substring(SHARE_PREFIX.length()) : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private void onDecoded(String text) {
		String share = decodeShare(text);
		int dash = share == null ? -1 : share.indexOf('-');
		// Rejects a null share, a share without a dash and an empty account. The split is at the
		// first dash, so the password may contain dashes but the account may not.
		if (dash <= 0) {
			LOG.w("Not a camera share code: " + text);
			// Anything else, such as another QR code, simply asks for the next frame.
			handler.sendEmptyMessage(R.id.restart_preview);
			return;
		}
		String name = share.substring(0, dash);

		// A camera already in the list is not added twice; scanning goes on.
		accountsList = dBtool.getAllAccountsInfo();
		for (int i = 0; i < accountsList.size(); i++) {
			if (accountsList.get(i).getM_Account().equals(name)) {
				Toast.makeText(getActivity(), R.string.login_alertdialog_exists, Toast.LENGTH_SHORT).show();
				// The 2 s wait keeps the same code from raising the toast again at once.
				handler.sendEmptyMessageDelayed(R.id.restart_preview, 2000L);
				return;
			}
		}

		// Cleared before leaving, so a result already queued is ignored and no new frame is asked
		// for.
		scanning = false;
		startHandLogin(name, share.substring(dash + 1));
	}

	/**
	 * Each restart_preview or decode_failed asks the camera for one more frame; that is how the
	 * scan loop continues.
	 */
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
			}
		}
	};
}
