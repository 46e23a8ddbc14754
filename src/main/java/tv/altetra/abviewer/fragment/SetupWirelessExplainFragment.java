package tv.altetra.abviewer.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tv.altetra.abviewer.MainActivity;
import tv.altetra.custom.ContentPageAdapter;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;

/**
 * The wifi tab's page while the current camera is not online: three pages that explain the
 * wireless set-up, with a dot per page under them. The pages' skip and start buttons call
 * MainActivity.skipone/skiptwo/startbutton (android:onClick), which open ToneGenFragment.
 */
public class SetupWirelessExplainFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

	private static final Log LOG = Log.getLog();

	private ViewPager guidePagers;
	private ImageView[] points;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setup_wireless_viewpagers, null);
		setActionTitle(getResources().getString(R.string.wifi_title));

		ContentPageAdapter adapter = new ContentPageAdapter();
		// Pages appear in the order they are added. Dot i stands for page i.
		adapter.add(inflater.inflate(R.layout.setup_wireless_viewpager01, null));
		adapter.add(inflater.inflate(R.layout.setup_wireless_viewpager02, null));
		adapter.add(inflater.inflate(R.layout.setup_wireless_viewpager03, null));

		guidePagers = (ViewPager) v.findViewById(R.id.guidePagers);
		guidePagers.setAdapter(adapter);
		guidePagers.setOnPageChangeListener(this);

		LinearLayout viewPoints = (LinearLayout) v.findViewById(R.id.viewPoints);
		// One dot per adapter page, so adding a page adds its dot.
		points = new ImageView[adapter.getCount()];
		for (int i = 0; i < points.length; i++) {
			points[i] = new ImageView(getActivity());
			// Padding in pixels.
			points[i].setPadding(8, 0, 8, 0);
			viewPoints.addView(points[i]);
		}
		// ViewPager does not call onPageSelected for the first page, so the dots are set once
		// here.
		onPageSelected(0);
		return v;
	}

	@Override
	public void onPageSelected(int position) {
		// Only the dot of the selected page shows as focused.
		for (int i = 0; i < points.length; i++) {
			points[i].setImageResource(i == position ? R.drawable.setup_wireless_page_focus
					: R.drawable.setup_wireless_page_unfocus);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public boolean onBack() {
		// Like the other tab pages, Back returns to the camera list.
		MainActivity main = (MainActivity) getActivity();
		main.startFragment(0);
		return true;
	}
}
