/*
 * Shows the settings list and opens one of five pages when a row is tapped. Every row's click goes
 * to one shared listener, which picks the page by the row's view id and passes it, with its tag,
 * to startSettingPage. That method swaps the page into the content container and records the
 * change on the back stack, so popping it brings this list back.
 */
package tv.altetra.abviewer.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.altetra.abviewer.MainActivity;
import tv.altetra.rinch.R;
import tv.altetra.utils.FragmentTags;
import tv.altetra.utils.Log;

/**
 * The setting tab's page: one row per settings page of the current camera. A row opens its page
 * over this one on the back stack, so Back on the page returns here.
 */
public class SettingFragment extends BaseFragment {

	private static final Log LOG = Log.getLog();

	/**
	 * Set in onCreateView, and used by every later transaction that opens a page.
	 */
	private FragmentManager ftm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settingactivity, null);
		setActionTitle(getResources().getString(R.string.bottom_setting));
		ftm = getFragmentManager();

		v.findViewById(R.id.genggaishebeimima).setOnClickListener(rowListener);
		v.findViewById(R.id.shejiaowangluofenxiang).setOnClickListener(rowListener);
		v.findViewById(R.id.shebeixitonggongju).setOnClickListener(rowListener);
		v.findViewById(R.id.shebeixinxixianshi).setOnClickListener(rowListener);
		v.findViewById(R.id.ruanjianshengjiguanli).setOnClickListener(rowListener);
		return v;
	}

	private View.OnClickListener rowListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// An id with no case opens nothing. Each case builds a new page instance, so a page's
			// state is not kept from one visit to the next.
			switch (v.getId()) {
			case R.id.genggaishebeimima:
				startSettingPage(new ChangePasswordFragment(),
						FragmentTags.CHANGE_PASSWORD_FRAGMENT_TAG);
				break;
			case R.id.shejiaowangluofenxiang:
				startSettingPage(new SharePreferenceFragment(),
						FragmentTags.SHAREPREFERENCE_FRAGMENT_TAG);
				break;
			case R.id.shebeixitonggongju:
				startSettingPage(new CameraSystemFragment(),
						FragmentTags.CAMERASYSTEM_FRAGMENT_TAG);
				break;
			case R.id.shebeixinxixianshi:
				startSettingPage(new DeviceInfoPreferenceFragment(),
						FragmentTags.DEVICEINFOPREFERENCE_FRAGMENT_TAG);
				break;
			case R.id.ruanjianshengjiguanli:
				startSettingPage(new FirmwareUpgradeFragment(),
						FragmentTags.FIRMWAREUPGRADE_FRAGMENT_TAG);
				break;
			}
		}
	};

	private void startSettingPage(Fragment page, String tag) {
		LOG.v("startSettingPage " + tag);
		FragmentTransaction tt = ftm.beginTransaction();
		// Recorded before the replace, so Back on the opened page pops this transaction and
		// restores the list in the container.
		tt.addToBackStack(null);
		tt.replace(R.id.contermap, page, tag).commit();
	}

	@Override
	public boolean onBack() {
		// Like the other tab pages, Back returns to the camera list.
		MainActivity main = (MainActivity) getActivity();
		main.startFragment(0);
		return true;
	}
}
