/*
 * Shows the defence-date schedule from the sensor manager, pairing the date entries with the
 * time-mode list. Tapping a row opens a two-wheel dialog: one wheel picks a time mode, the other a
 * loop type. OK writes both choices into that date entry, refreshes the list and sends it with the
 * set_defence_date action. A ViewSenceDefenceEvent reloads both lists into the adapter. onStop
 * cancels a dialog left open.
 */
package tv.altetra.abviewer.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.altetra.abviewer.BcpMessage;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.abviewer.object.AlteTraSenceDefenceDate;
import tv.altetra.abviewer.object.AlteTraSenceWorkMode;
import tv.altetra.abviewer.wheel.widget.StrericWheelAdapter;
import tv.altetra.abviewer.wheel.widget.WheelView;
import tv.altetra.custom.AlteTraSenceScheduleAdapter;
import tv.altetra.custom.AlteTraWulianTabView;
import tv.altetra.event.ViewSenceDefenceEvent;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;

public class WulianSenceScheduleFragment extends WulianSenceBaseModeFragment {

	private static final Log LOG = Log.getLog();

	private String[] mSceneTitleIdViewList;
	/**
	 * Loop-type labels; a date entry's loop type is used directly as the index into this wheel.
	 */
	private String[] mLoopTypeViewList;

	private ArrayList<AlteTraSenceWorkMode> customModes;
	/**
	 * Shortened time-mode names for the first wheel, rebuilt each time a dialog opens.
	 */
	private String[] Temp;
	/**
	 * The most recently shown dialog, cancelled by OK, Cancel or onStop.
	 */
	private AlertDialog dialog;
	private AlteTraSenceScheduleAdapter adapter;
	private ArrayList<AlteTraSenceDefenceDate> mDefenceDateList;
	private ArrayList<WulianBaseFragment.AlteTraSenceTimeMode> mDefenceTimeModeList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSceneTitleIdViewList = getActivity().getResources().getStringArray(
				R.array.mode_edit_list);
		mLoopTypeViewList = getActivity().getResources().getStringArray(
				R.array.mode_week_edit_list);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.wuliansence_advancemodes_layout,
				null);
		ListView lv = (ListView) v.findViewById(R.id.advancemode_list);
		// The list position of a row is used as an index into mDefenceDateList when it is tapped.
		mDefenceDateList = AlteTraManager.getSensorManager(getActivity())
				.getDefenceDateList();
		mDefenceTimeModeList = AlteTraManager.getSensorManager(getActivity())
				.getDefenceTimeModeList();
		adapter = new AlteTraSenceScheduleAdapter(getActivity(),
				mDefenceDateList, mDefenceTimeModeList);
		lv.setAdapter(adapter);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The listener reads the field on each tap, so after an event reload it indexes the new
		// list.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AlteTraSenceDefenceDate mDefenceDate = mDefenceDateList
						.get(position);
				showWheelTowDialog(mDefenceDate);
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected View initActionbar() {
		View actionView = super.initActionbar();
		AlteTraWulianTabView mActionView = (AlteTraWulianTabView) actionView
				.findViewById(R.id.wulianActionView);
		mActionView.setVisibility(View.GONE);

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

		TextView action_title = (TextView) actionView
				.findViewById(R.id.action_title);
		action_title.setText(getString(R.string.sence_time_setting_title));
		ImageView actionLeft = (ImageView) actionView
				.findViewById(R.id.actionBar_left);
		ImageView actionRight = (ImageView) actionView
				.findViewById(R.id.actionBar_right);
		actionLeft.setVisibility(View.GONE);
		actionRight.setVisibility(View.GONE);

		getActivity().getActionBar().setCustomView(actionView, lp);
		getActivity().getActionBar().setDisplayShowHomeEnabled(false);
		getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		getActivity().getActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
		// Both buttons are hidden above, and each handler only calls onBack.
		actionLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBack();

			}
		});
		actionRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBack();
			}
		});
		return actionView;
	}

	private void showWheelTowDialog(
			final AlteTraSenceDefenceDate mDefenceDate) {
		dialog = new AlertDialog.Builder(getActivity()).create();
		// show() comes first so the dialog has built its window before setContentView swaps in the
		// wheel layout.
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();
		window.setContentView(R.layout.wheel_two_dialog);
		Button cancelBtn = (Button) window
				.findViewById(R.id.custom_dialog_cancel);
		Button okBtn = (Button) window.findViewById(R.id.custom_dialog_ok);
		final WheelView passw_1 = (WheelView) window.findViewById(R.id.passw_1);
		final WheelView passw_2 = (WheelView) window.findViewById(R.id.passw_2);
		Temp = new String[mDefenceTimeModeList.size()];
		for (int i = 0; i < mDefenceTimeModeList.size(); i++) {
			String name = mDefenceTimeModeList.get(i).getSceneTimeName();
			// Names over 4 characters become their first three plus "..", e.g. "Living room" ->
			// "Liv..", "Night" -> "Nig.."; "Away" is kept whole.
			if (name.length() > 4) {
				name = name.substring(0, 3) + "..";
			}
			Temp[i] = name;
		}
		initWheel(passw_1, Temp);
		initWheel(passw_2, mLoopTypeViewList);
		int mSceneTitleIdTemp = mDefenceDate.getSceneTitleId();

		// Selects the time mode whose title id matches the entry; with duplicates the last match
		// wins, and no match leaves the wheel at 0.
		for (int i = 0; i < mDefenceTimeModeList.size(); i++) {
			int mSceneTitleId = mDefenceTimeModeList.get(i).getSceneTitleId();
			if (mSceneTitleId == mDefenceDate.getSceneTitleId()) {
				passw_1.setCurrentItem(i);
			}
		}
		
		passw_2.setCurrentItem(mDefenceDate.getLoopType());

		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Wheel indexes line up with mDefenceTimeModeList because Temp was built from it
				// in the same order.
				int mId = passw_1.getCurrentItem();
				int mSceneTitleId = mDefenceTimeModeList.get(mId)
						.getSceneTitleId();
				int mLoopType = passw_2.getCurrentItem();
				// The entry is changed in place, so the adapter shows the new values before the
				// message is sent.
				mDefenceDate.setSceneTitleId(mSceneTitleId);
				mDefenceDate.setLoopType(mLoopType);
				adapter.notifyDataSetChanged();
				sendDefenceDate(mDefenceDate);
				dialog.cancel();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	private String getWheelValue(WheelView passw) {
		return passw.getCurrentItemValue();
	}

	/**
	 * Every wheel starts at item 0, does not wrap, and animates with an anticipate-overshoot
	 * interpolator.
	 */
	private void initWheel(WheelView passw, String[] strContents) {
		passw.setAdapter(new StrericWheelAdapter(strContents));
		passw.setCurrentItem(0);
		passw.setCyclic(false);
		passw.setInterpolator(new AnticipateOvershootInterpolator());
	}

	/**
	 * Replaces both lists so later taps and dialogs use the refreshed data.
	 */
	public void onEventMainThread(ViewSenceDefenceEvent e) {
		mDefenceDateList = AlteTraManager.getSensorManager(getActivity())
				.getDefenceDateList();
		mDefenceTimeModeList = AlteTraManager.getSensorManager(getActivity())
				.getDefenceTimeModeList();
		adapter.setData(mDefenceDateList, mDefenceTimeModeList);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Packs the entry's title id, loop type and day of week into a set_defence_date message sent
	 * on the "zwave" channel.
	 */
	protected void sendDefenceDate(AlteTraSenceDefenceDate mDefenceDate) {
		int sceneTitleId = mDefenceDate.getSceneTitleId();
		int loopType = mDefenceDate.getLoopType();
		int dayOfWeek = mDefenceDate.getDayOfWeek();

		String msgbody = BcpMessage.buildActionDefenceTimeRangerMessage(
				"set_defence_date", sceneTitleId, loopType, dayOfWeek);
		doSendChat(msgbody, "zwave");
	}

	@Override
	public boolean onBack() {
		return super.onBack();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only a dialog that is still showing is cancelled.
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
	}
}
