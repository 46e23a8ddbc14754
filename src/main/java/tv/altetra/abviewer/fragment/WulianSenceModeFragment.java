/*
 * Edits one scene mode, chosen by the name passed in the fragment arguments. onCreate finds the
 * mode in the scene manager's category. onCreateView lists its details and hides the name-editing
 * row when opened as the mode-edit page. initActionbar shows the mode's name as the title. Each
 * onPause applies a typed name and sends the whole mode with the set_scene_devices action.
 * SenceFlags is true from onResume until onPause.
 */
package tv.altetra.abviewer.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.altetra.abviewer.BcpMessage;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.abviewer.object.AlteTraSenceMode;
import tv.altetra.abviewer.object.AlteTraSenceModeCategory;
import tv.altetra.custom.AlteTraSenceDetailAdapter;
import tv.altetra.custom.AlteTraWulianTabView;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;

public class WulianSenceModeFragment extends WulianSenceBaseModeFragment {

	private static final Log LOG = Log.getLog();

	private AlteTraSenceMode mSenceMode;
	private AlteTraSenceDetailAdapter adapter;
	private ListView mSensors;
	private AlteTraSenceModeCategory category;
	/**
	 * Lookup key for the mode and hint for the name field.
	 */
	private String nameTitle = "";
	private EditText sensorName;
	/**
	 * Assigned in initActionbar.
	 */
	private ImageView actionRight;
	private int SenceIdPage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null, and it must carry the mode name and page id.
		Bundle data = getArguments();
		nameTitle = data.getString(WulianSenceFragment.ACTION_MODE_NAME);
		SenceIdPage = data.getInt(WulianSenceFragment.SENCE_ID_PAGE);
		category = AlteTraManager.getSenceManager(getActivity())
				.getSenceModeCategory();
		// The mode that the adapter, the action bar title and onPause all work on.
		mSenceMode = category.getModeByName(nameTitle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.wulian_sence_mode_detail_fragment,
				null);
		mSensors = (ListView) v.findViewById(R.id.sence_mode_list);
		sensorName = (EditText) v.findViewById(R.id.sensorName);
		sensorName.setHint(nameTitle);
		RelativeLayout nameRelativeLayout = (RelativeLayout) v
				.findViewById(R.id.nameRelativeLayout);
		TextView senceTextView = (TextView) v.findViewById(R.id.senceTextView);
		TextView sencelistName = (TextView) v.findViewById(R.id.sencelistName);
		// With the row hidden, the field can't be typed in, and only its hint shows the name, so
		// onPause reads empty text and leaves the name unchanged.
		if (SenceIdPage == WulianSenceFragment.SENCE_ID_PAGE_MODEEDIT) {
			nameRelativeLayout.setVisibility(View.GONE);
			senceTextView.setVisibility(View.GONE);
			sencelistName.setVisibility(View.GONE);
		}

		adapter = new AlteTraSenceDetailAdapter(getActivity(), mSenceMode, this);
		mSensors.setAdapter(adapter);
		actionRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// TODO 右侧设置按钮
			}
		});

		return v;
	}

	/**
	 * Sends the mode's device settings through doSendChat on the "zwave" channel.
	 */
	protected void sendSenceSeneor(AlteTraSenceMode smode) {
		String msgbody = BcpMessage.buildActionSceneSensorMessage(
				"set_scene_devices", smode);
		doSendChat(msgbody, "zwave");
	}

	public void updateAdapter() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Hides the tab view and both side buttons, leaving the mode name as the only action bar
	 * content.
	 */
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
		action_title.setText(mSenceMode.getName());
		ImageView actionLeft = (ImageView) actionView
				.findViewById(R.id.actionBar_left);
		actionRight = (ImageView) actionView
				.findViewById(R.id.actionBar_right);
		actionLeft.setVisibility(View.GONE);
		actionRight.setVisibility(View.GONE);

		getActivity().getActionBar().setCustomView(actionView, lp);
		getActivity().getActionBar().setDisplayShowHomeEnabled(false);
		getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		// setDisplayOptions replaces every display flag, so only custom-view display stays on.
		getActivity().getActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
		return actionView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// adapter is null when no view was created.
		if (adapter != null) {
			adapter.dataChange();
		}
		SenceFlags = true;
	}

	@Override
	public boolean onBack() {
		// Returning true tells the caller the back press has been handled.
		getFragmentManager().popBackStack();
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		String mSceneName = sensorName.getText().toString();
		String mUserName = sensorName.getText().toString();
		// Example: typing "Night" renames the mode to "Night"; an empty field keeps the old name.
		if (mUserName != null && !mUserName.isEmpty()) {
			mSenceMode.setName(mSceneName);
		}
		// Sent on every pause, whether or not anything changed.
		sendSenceSeneor(mSenceMode);
		SenceFlags = false;
	}
}
