/*
 * Shows the scene screen: a horizontal selector of the scene_list titles above a ViewPager whose
 * only page lists the work modes of the active mode. onCreate registers the fragment as
 * advance-mode listener on the scene manager's mode category, and onDestroy removes it. The
 * selector and pager are wired only when the memory cache holds "1" under camjid+"ZWave". Row
 * taps, selector clicks and two events update cur_pos, the tip text and the list adapter. Each row
 * tap and each onResume calls the inherited scene query methods.
 */
package tv.altetra.abviewer.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.abviewer.object.IPPCamAdvanceModeListener;
import tv.altetra.abviewer.object.AlteTraSenceMode;
import tv.altetra.abviewer.object.AlteTraSenceWorkMode;
import tv.altetra.abviewer.object.AlteTraSenceWorkModeItem;
import tv.altetra.custom.ContentPageAdapter;
import tv.altetra.custom.HorizontalScrollSelectView;
import tv.altetra.custom.OnAlteTraClickListener;
import tv.altetra.custom.AlteTraSenceModeListAdpter;
import tv.altetra.custom.AlteTraViewPagerScroller;
import tv.altetra.event.ViewCurrentSenceEvent;
import tv.altetra.event.ViewSceneTimeEvent;
import tv.altetra.rinch.R;

public class WulianSenceFragment extends WulianBaseFragment implements
		OnAlteTraClickListener, ViewPager.OnPageChangeListener,
		IPPCamAdvanceModeListener {

	/**
	 * Page ids read through the SENCE_ID_PAGE argument; WulianSenceModeFragment hides its name row
	 * when it gets SENCE_ID_PAGE_MODEEDIT.
	 */
	public static final int SENCE_ID_PAGE_SENCEMODE = 0;
	public static final int SENCE_ID_PAGE_MODEEDIT = 1;
	public static final int SENCE_ID_PAGE_SETTING = 2;
	public static final String SENCE_ID_PAGE = "id";

	/**
	 * Argument key whose value WulianSenceModeFragment uses to look up the mode by name.
	 */
	public static final String ACTION_MODE_NAME = "modeName";
	public static final String ACTION_CATEGORY_NAME = "categoryName";

	private HorizontalScrollSelectView mHorizontalview;

	private ViewPager mContainer;
	private ContentPageAdapter mPageAdatper;
	/**
	 * Titles from R.array.scene_list; onAlteTraClick compares clicked text with entries 0, 1 and
	 * 2, so the array needs at least three entries.
	 */
	private String[] setting_names;
	private String[] sensor_mode;
	private AlteTraSenceModeListAdpter adapter;
	private TextView mSenceModeTips;
	private String mSeting;
	/**
	 * Row index that the list adapter is told to highlight; row taps and ViewCurrentSenceEvent ids
	 * replace it.
	 */
	private int cur_pos = 200;
	private TextView tv_2;

	/**
	 * Maps a selector title to its pager index; only setting_names[0] -> 0 is ever put, and
	 * onPageSelected reads it in reverse.
	 */
	private HashMap<String, Integer> mViewPagerMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlteTraManager
				.getSenceManager(getActivity())
				.getSenceModeCategory()
				.addAdvanceSenceModeSelectedListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AlteTraManager
				.getSenceManager(getActivity())
				.getSenceModeCategory()
				.removeAdvanceSenceModeSelectedListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.wuliansencelayout, null);
		setting_names = this.getResources().getStringArray(R.array.scene_list);

		// 获取屏幕的高和宽
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 屏幕宽
		int screenWidth = dm.widthPixels;
		// Any value other than "1" returns the inflated layout unwired, with mHorizontalview,
		// mContainer, mPageAdatper and mViewPagerMap left null.
		String Zwave = mApp.getMemoryCache().get(camjid+"ZWave");
		if (Zwave.equals("1")) {
			mHorizontalview = (HorizontalScrollSelectView) v
					.findViewById(R.id.scene_scrollview);
			mHorizontalview.initData(setting_names, screenWidth);
			mHorizontalview.setOnAlteTraClickListener(this);
	
			mContainer = (ViewPager) v.findViewById(R.id.sence_viewpager);
			// The scroller is swapped before the adapter is set and pages are added.
			initViewPagerDuration(mContainer);
			mPageAdatper = new ContentPageAdapter();
			mContainer.setAdapter(mPageAdatper);
			mContainer.setOnPageChangeListener(this);
	
			mViewPagerMap = new HashMap<String, Integer>();
			mViewPagerMap.put(setting_names[0], 0);
	
			// Page 0 is the mode list; onAdvanceSenceModeSelectedListener later reads it back
			// through getItemView(0).
			View modeView = this.createPageView(0);
			mPageAdatper.add(modeView);
	
			mPageAdatper.notifyDataSetChanged();
		}

		return v;
	}

	private View createPageView(int index) {
		// Only index 0 builds a view, from the currently active work mode; every other index
		// yields null.
		return (index == 0) ? createModeView(AlteTraManager
				.getSenceManager(getActivity())
				.getWorkModeCategory().getActivedMode()) : null;
	}

	private View createModeView(AlteTraSenceWorkMode mode) {
		Activity a = getActivity();
		LayoutInflater inflater = LayoutInflater.from(a);
		View v = inflater.inflate(R.layout.sence_pageview, null);
		final ListView mLv = (ListView) v.findViewById(R.id.sence_mode);
		sensor_mode = getActivity().getResources().getStringArray(
				R.array.all_sence_list);
		mSeting = getActivity().getResources().getString(
				R.string.linkagenosetting);
		mSenceModeTips = (TextView) v.findViewById(R.id.sence_mode_tips);
		// The adapter receives cur_pos right away, so a position recorded by an earlier
		// ViewCurrentSenceEvent is highlighted on first display.
		adapter = new AlteTraSenceModeListAdpter(a, mode, true);
		adapter.setPosition(cur_pos);

		mLv.setAdapter(adapter);
		mLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Advanced state is on exactly when the mode category has an active advance mode.
		adapter.enableAdvanceSenceMode(AlteTraManager
				.getSenceManager(getActivity())
				.getSenceModeCategory().getActivedAdvanceMode() != null);
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MainActivity ma = (MainActivity) getActivity();
				AlteTraSenceWorkModeItem mode = (AlteTraSenceWorkModeItem) mLv
						.getItemAtPosition(position);

				// The last row opens the advanced fragment for that row's scene mode instead of
				// selecting it.
				if (position == mLv.getCount() - 1) {
					ma.startSenceAdvanceFragment(AlteTraManager
							.getSenceManager(
									getActivity()).getSenceModeCategory(),
							mode.getSenceMode());

				} else {

					// While an advanced mode is active, tapping a normal row only clears it;
					// otherwise the tapped row is highlighted and sent as the current scene.
					if (adapter.isAdvanceSenceModeEnabled()) {
						AlteTraManager.getSenceManager(getActivity())
								.getSenceModeCategory()
								.activeAdvanceMode(null);
					} else {
						cur_pos = position;
						adapter.setPosition(cur_pos);
						adapter.notifyDataSetChanged();
						setSceneCurrent(cur_pos);
					}

				}
				// Runs after every tap, whichever branch was taken.
				getSceneCurrent();
			}
		});
		return v;
	}

	/*
	 * Replaces the ViewPager's private scroller to change the page scroll duration.
	 */
	private void initViewPagerDuration(final ViewPager viewpager) {
		Field mScroller;
		try {
			// Reflection on ViewPager's private mScroller field; if any of the three caught
			// exceptions occurs, it is ignored and the default scroller stays.
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			AlteTraViewPagerScroller scroller = new AlteTraViewPagerScroller(
					viewpager.getContext());
			mScroller.set(viewpager, scroller);
		} catch (NoSuchFieldException e) {

		} catch (IllegalArgumentException e) {

		} catch (IllegalAccessException e) {

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The four calls run on every resume, so the data is requested again each time the
		// fragment comes back.
		getSceneCurrent();
		getDefenceTimeRange();
		getSceneDevices();
		getDefenceDate();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onAlteTraClick(View view) {
		// The clicked view must be a TextView; its text picks the action, and text matching none
		// of the three titles does nothing.
		tv_2 = (TextView) view;
		String modeTitle = (String) tv_2.getText();
		if (modeTitle.equals(setting_names[0])) {
			// For the first title this maps to page 0.
			mContainer.setCurrentItem(mViewPagerMap.get(modeTitle));
		} else if (modeTitle.equals(setting_names[1])) {
			MainActivity ma = (MainActivity) getActivity();
			ma.startSenceModeEditFragment();
		} else if (modeTitle.equals(setting_names[2])) {
			MainActivity ma = (MainActivity) getActivity();
			ma.startSenceTimeSettingFragment();
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// Reverse lookup from page index to title; for example, position 0 selects
		// setting_names[0] in the selector.
		Iterator<Map.Entry<String, Integer>> iter = mViewPagerMap.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Integer> entry = iter.next();
			if (entry.getValue() == position) {
				mHorizontalview.select(entry.getKey());
			}
		}
	}

	/**
	 * Reloads the list from the active work mode; before the page is built, adapter is null and
	 * the event is ignored.
	 */
	public void onEventMainThread(ViewSceneTimeEvent e) {
		if (adapter != null) {
			adapter.dataChange(AlteTraManager
					.getSenceManager(getActivity())
					.getWorkModeCategory().getActivedMode());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAdvanceSenceModeSelectedListener(AlteTraSenceMode mode) {

		// Reads the adapter back from page 0 rather than from the field; the listener is
		// registered in onCreate, before that page is built.
		View v = mPageAdatper.getItemView(0);
		ListView lv = (ListView) v.findViewById(R.id.sence_mode);
		AlteTraSenceModeListAdpter listAdapter = (AlteTraSenceModeListAdpter) lv
				.getAdapter();
		listAdapter.enableAdvanceSenceMode(mode != null);
	}

	public void onEventMainThread(ViewCurrentSenceEvent e) {
		String id = e.getId();
		String name = e.getName();
		// A non-numeric id throws NumberFormatException before anything else changes.
		int i = Integer.parseInt(id);
		cur_pos = i;
		if (mSenceModeTips == null || adapter == null) {
			return;
		}
		// Ids above 8 show the no-setting text; ids 0 to 3 always show the array label; for 4 to
		// 8, an empty name falls back to the label, e.g. id "5" with name "" shows sensor_mode[5].
		if (i > 8) {
			mSenceModeTips.setText(mSeting);
		} else if (i < 4) {

			mSenceModeTips.setText(sensor_mode[i]);
		} else {
			if (name.equals("")) {
				mSenceModeTips.setText(sensor_mode[i]);
			} else {
				mSenceModeTips.setText(name);
			}

		}
		// Runs after createModeView set adapter and mSenceModeTips; an event before the page
		// exists only records cur_pos.
		adapter.setPosition(cur_pos);
		adapter.notifyDataSetChanged();

	}
}
