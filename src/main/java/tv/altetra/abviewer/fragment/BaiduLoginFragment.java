package tv.altetra.abviewer.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import tv.altetra.abviewer.CurlCookieStore;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;

/**
 * Baidu netdisk sign-in for cloud playback, opened by LiveVideoFragment when the quota check
 * fails. The Baidu login page runs in a WebView; once the page has set the BDUSS cookie, BDUSS
 * and BAIDUID go to CurlCookieStore (the HTTP clients' and the PCS player's cookies) and the
 * page closes. Opened from the live view's playback button (setLiveVideo(true)), the live view
 * then starts the cloud playback when it comes back.
 */
public class BaiduLoginFragment extends BaseFragment {
	private static final Log LOG = Log.getLog();

	private static final String LOGIN_URL = "https://passport.baidu.com/v2/?login&u=http%3A%2F%2Fpan.baidu.com%2F";

	/** The cookies are those of this page, the one the quota check calls. */
	private static final String PAN_URL = "http://pan.baidu.com/";

	private boolean isLiveVideo = false;

	/** Set once BDUSS was taken: pages that finish loading after that close nothing more. */
	private boolean isSignedIn = false;

	private WebView mWebView;

	private ProgressBar mProgressBar;

	public void setLiveVideo(boolean liveVideo) {
		isLiveVideo = liveVideo;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.webviewforbuy, null);
		setActionTitle(getResources().getString(R.string.pcs_token_bind));
		mProgressBar = (ProgressBar) v.findViewById(R.id.webview_login_progressbar);
		mWebView = (WebView) v.findViewById(R.id.mywebview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mProgressBar.setVisibility(View.GONE);
				LOG.v("onPageFinished " + url);
				onLoginPage();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				mProgressBar.setVisibility(View.GONE);
				LOG.e("onReceivedError " + errorCode + " " + description + " " + failingUrl);
				Toast.makeText(getActivity(), R.string.pcs_token_error, Toast.LENGTH_LONG).show();
			}
		});
		// Old cookies would end the sign-in before the user has signed in again.
		CookieManager.getInstance().removeAllCookie();
		mWebView.loadUrl(LOGIN_URL);
		return v;
	}

	/** Done once the pages have set BDUSS for the netdisk. */
	private void onLoginPage() {
		String cookies = CookieManager.getInstance().getCookie(PAN_URL);
		LOG.v("cookies set: " + (cookies != null));
		if (cookies == null) {
			return;
		}
		String bduss = null;
		String baiduId = null;
		for (String cookie : cookies.split(";")) {
			int eq = cookie.indexOf('=');
			if (eq > 0) {
				String name = cookie.substring(0, eq).trim();
				if (name.equals("BDUSS")) {
					bduss = cookie.substring(eq + 1).trim();
				} else if (name.equals("BAIDUID")) {
					baiduId = cookie.substring(eq + 1).trim();
				}
			}
		}
		if (bduss == null || bduss.isEmpty() || isSignedIn) {
			return;
		}
		isSignedIn = true;
		LOG.i("Baidu login done");
		// The same names and domains as the live view uses for the camera's Baidu cookies.
		CurlCookieStore cs = CurlCookieStore.getInstance();
		cs.addCookie("BDUSS", bduss, ".baidu.com");
		if (baiduId != null) {
			cs.addCookie("BAIDUID", baiduId, "baidu.com");
		}
		if (isLiveVideo) {
			LiveVideoFragment live = (LiveVideoFragment) getFragmentManager()
					.findFragmentByTag("LiveVideoFragmentTag");
			live.setBaiduPan(true);
		}
		getFragmentManager().popBackStack();
	}

	@Override
	public boolean onBack() {
		// Opened on the back stack over the live view.
		getFragmentManager().popBackStack();
		return true;
	}
}
