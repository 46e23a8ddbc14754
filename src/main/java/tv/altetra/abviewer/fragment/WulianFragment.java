/*
 * Hosts a tabbed screen that swaps a sensor, scene or alarm child fragment into the contermap
 * container. onCreate reads the starting page and an optional sub-page from the arguments.
 * onCreateView hides the activity's action bar, title and progress bar, then simulates a tab click
 * so onAlteTraClick installs the first child.
 */
package tv.altetra.abviewer.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.altetra.custom.OnAlteTraClickListener;
import tv.altetra.custom.AlteTraWulianTabView;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;
import tv.altetra.utils.MemoryCache;

public class WulianFragment extends WulianBaseFragment implements
		OnAlteTraClickListener {
	private static final Log LOG = Log.getLog();
	public static final int WULIAN_ID_FRAGMENT_SENSOR = 0;
	public static final int WULIAN_ID_FRAGMENT_SENCE = 1;
	public static final int WULIAN_ID_FRAGMENT_ALARM = 2;
	public static final String WULIAN_PAGE_INDEX = "page";
	public static final String WULIAN_SUBPAGE_INDEX = "subpage";
	private FragmentManager ftm;
	/**
	 * Static, so every instance shares it, and it is set before the pending transaction has run.
	 */
	public static Fragment mCurrentFragment;
	private MemoryCache mMemoryCache;
	private RelativeLayout action_bar;
	private AlteTraWulianTabView mActionView;
	private ProgressBar action_progressBar;
	private TextView action_title;
	private int mCurrentPageIndex = WULIAN_ID_FRAGMENT_SENSOR;
	private int mSubPageIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle data = getArguments();
		if (data != null) {
			// A missing page key yields 0, the sensor page.
			mCurrentPageIndex = data.getInt(WULIAN_PAGE_INDEX);
			mSubPageIndex = data.getInt(WULIAN_SUBPAGE_INDEX, 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ftm = getFragmentManager();
		mMemoryCache = mApp.getMemoryCache();
		View v = inflater.inflate(R.layout.sensordetails_fragment, null);

		// These views come from the host activity's layout, not from v, so the activity must
		// already have inflated them.
		mActionView = (AlteTraWulianTabView) getActivity().findViewById(R.id.wulianActionView);
		mActionView.setOnAlteTraClickListener(this);
		action_bar = (RelativeLayout) getActivity().findViewById(R.id.RelativeLayout1);
        action_title = (TextView) getActivity().findViewById(R.id.action_title);
        action_progressBar = (ProgressBar)getActivity().findViewById(R.id.action_progressBar);
        action_progressBar.setVisibility(View.GONE);
        action_bar.setVisibility(View.GONE);
        action_title.setVisibility(View.GONE);
        mActionView.setVisibility(View.VISIBLE);
		// The page index picks which tab button is clicked programmatically, which in turn goes
		// through onAlteTraClick to install the matching child fragment; any value other than 1 or 2
		// falls back to the sensor list.
		if (mCurrentPageIndex == WULIAN_ID_FRAGMENT_SENCE) {
			mActionView.performOnclick(R.id.action_sensor_btn);
		} else if (mCurrentPageIndex == WULIAN_ID_FRAGMENT_ALARM){
			mActionView.performOnclick(R.id.alarm_sensor_btn);
		} else {
			mActionView.performOnclick(R.id.all_sensor_btn);
		}
		// Reset after first use, so a later view recreation of this same instance opens the sensor
		// tab, since onCreate does not run again.
		mCurrentPageIndex = WULIAN_ID_FRAGMENT_SENSOR;
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Replaces the current child and never calls addToBackStack. The sub-page is attached once,
	 * then cleared: with page 2 and subpage 3, the first alarm fragment gets subpage 3 and later
	 * tab switches get no arguments.
	 */
	private void addFragmentToStack(Fragment f) {
		if (mSubPageIndex > 0) {
			Bundle data = new Bundle();
			data.putInt(WULIAN_SUBPAGE_INDEX, mSubPageIndex);
			f.setArguments(data);
			mSubPageIndex = 0;
		}
		FragmentTransaction ft = ftm.beginTransaction();
		ft.replace(R.id.contermap, f);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// commit is asynchronous, so the child may not be attached yet when mCurrentFragment is
		// updated.
		ft.commit();
		mCurrentFragment = f;
	}

	@Override
	public void onAlteTraClick(View view) {
		// Clicks from any other view id are ignored.
		if (view.getId() == R.id.all_sensor_btn) {
			addFragmentToStack(new WulianSensorFragment());
		} else if (view.getId() == R.id.action_sensor_btn) {
			addFragmentToStack(new WulianSenceFragment());
		} else if (view.getId() == R.id.alarm_sensor_btn) {
			addFragmentToStack(new WulianAlarmFragment());
		}
	}
}
