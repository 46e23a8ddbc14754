/*
 * Shows and edits linkage rules, where each rule is one group of sensors from the sensor manager,
 * shown as a tab in a horizontal selector with its sensors in a list below. initView loads the
 * groups, builds the tab titles, picks the selected tab and binds that group to the list adapter.
 * Tapping a row's status opens a wheel dialog, and some wheel choices open a second text-entry
 * dialog whose values come back through a Handler message and are written to the shared sensor
 * field. Tapping a row's delay opens a two-wheel dialog that stores a delay in seconds. Save sends
 * the selected group and shows a progress dialog, which initView dismisses when a LinkageEvent
 * arrives.
 */
package tv.altetra.abviewer.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import tv.altetra.abviewer.BcpMessage;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.abviewer.object.AlteTraSensor;
import tv.altetra.abviewer.wheel.widget.StrericWheelAdapter;
import tv.altetra.abviewer.wheel.widget.WheelView;
import tv.altetra.custom.HorizontalScrollSelectView;
import tv.altetra.custom.AlteTraWulianTabView;
import tv.altetra.event.LinkageEvent;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;

/**
 * Is a screen built on WulianSensorBaseFragment; initActionbar, onBack and doSendChat come from
 * that base class.
 */
public class LinkageSettingFragment extends WulianSensorBaseFragment {
	
	private static final Log LOG = Log.getLog();
	
	/**
	 * Holds the rows the list is showing; the adapter assigns it, and getView and its click
	 * handlers read it.
	 */
	private ArrayList<AlteTraSensor> mSensorList;
	/**
	 * Holds one inner list per linkage. getView treats element 0 of an inner list as the condition
	 * sensor and every later element as a controlled device.
	 */
	private ArrayList<ArrayList<AlteTraSensor>> GrouplistlistSensors;
	private LinearLayout linkageSetting;
	private Button linkageSave;
	private HorizontalScrollSelectView mHorizontalview;
	private ListView mLinkageSettingList;
	private AlteTraLinkageSettingAdapter mLinkageSettingAdapter;
	private View v;
	private int screenWidth;
	/**
	 * Holds the row whose status was tapped last; the handler writes threshold and control-status
	 * results to this object.
	 */
	private AlteTraSensor sensor;
	/**
	 * Holds the selected tab index; onResume resets it to 0 and initView clamps it to the number
	 * of groups.
	 */
	private int titleIndex;
	/**
	 * Labels for the delay unit wheel; the delay dialog multiplies the number by 60 for item 1 and
	 * by 3600 for item 2.
	 */
	private String[] timeCompany;
	private String open_to;
	private String linkage_above;
	private String linkage_under;
	private String linkage_between;
	/**
	 * Holds the text of the last wheel item read on OK; the delay dialog parses it as a number.
	 */
	private String linkageStr;
	private AlertDialog dialog;
	private AlertDialog wheelDialog;
	private AlertDialog TowDialog;
	private String mTitleStr;
	private AlertDialog mDialog;
	private boolean isSetTitle = false;
	/**
	 * Shows a progress spinner at creation and after Save; initView and onPause dismiss it.
	 */
	private ProgressDialog mSceneDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This spinner is dismissed by the initView call in onCreateView, and again by later
		// initView runs when a LinkageEvent arrives.
		mSceneDialog = new ProgressDialog(getActivity(),
				R.style.sensordialog);
		mSceneDialog.setIndeterminate(true);
		mSceneDialog.setMessage(getResources().getString(
				R.string.scenesetting_progressdialog));
		mSceneDialog.show();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//每次进入设置时，默认是第一个界面
		titleIndex = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with no parent, so the root view's own layout params are not applied here.
		v = inflater.inflate(R.layout.linkage_setting_layout, null);
		// Strings are cached in fields because showHL and the delay dialog read them later,
		// outside this method.
		timeCompany = getActivity().getResources().getStringArray(R.array.linkage_time);
		open_to = getActivity().getResources().getString(R.string.linkage_open_to);
		linkage_above = getActivity().getResources().getString(R.string.linkage_above);
		linkage_under = getActivity().getResources().getString(R.string.linkage_under);
		linkage_between = getActivity().getResources().getString(R.string.linkage_between);
		mTitleStr = getActivity().getResources().getString(R.string.wulian_linkage_setting);
        
		// The screen width in pixels is passed to initData so the selector can size its tabs.
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		mHorizontalview = (HorizontalScrollSelectView) v.findViewById(R.id.linkagesetting_scrollview);
		// Tab taps on the selector are delivered to this fragment's onAlteTraClick.
		mHorizontalview.setOnAlteTraClickListener(this);
		
		mLinkageSettingList = (ListView) v.findViewById(R.id.linkage_setting_list);
		linkageSetting = (LinearLayout) v.findViewById(R.id.linkage_setting);
		linkageSave = (Button) v.findViewById(R.id.linkage_save);
		linkageSave.setVisibility(View.GONE);
		// initView must run after the views above are found, because it reads each of them.
		initView();
		
		//保存
		linkageSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Sends the currently selected group first, then shows a new spinner that stays up
				// until the next initView run dismisses it.
				sendSeneor();
				mSceneDialog = new ProgressDialog(getActivity(),
						R.style.sensordialog);
				mSceneDialog.setIndeterminate(true);
				mSceneDialog.setMessage(getResources().getString(
						R.string.scenesetting_progressdialog));
				mSceneDialog.show();
			}
		});
		
		return v;
	}
	@Override
	protected View initActionbar() {
		// Reuses the base action bar view, hides its tab view and both side icons, shows a title,
		// and installs it as a centered custom view that fills the bar.
		View actionView = super.initActionbar();
		AlteTraWulianTabView mActionView = (AlteTraWulianTabView) actionView.findViewById(R.id.wulianActionView);
		mActionView.setVisibility(View.GONE);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, Gravity.CENTER);
		TextView action_title = (TextView) actionView
				.findViewById(R.id.action_title);
		action_title.setText(getActivity().getString(R.string.linkagesetting));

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
		actionLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		return actionView;
	}
	
	
	
	/**
	 * Called with a LinkageEvent; rebuilds the tabs and the list from the sensor manager's current
	 * groups.
	 */
	public void onEventMainThread(LinkageEvent event) {
		initView();
	}

	/**
	 * Rebuilds the tab titles and the list from the latest groups. Example: if the groups drop
	 * from 3 to 2 while titleIndex is 2, the index resets to 0 and the first group is shown.
	 */
	private void initView() {
		// isSetTitle stays true while the tabs are rebuilt and select() is called. This stops
		// onAlteTraClick from reacting to that programmatic selection.
		isSetTitle = true;
		linkageSetting.setVisibility(View.VISIBLE);
		linkageSave.setVisibility(View.VISIBLE);

		// A rebuild marks the end of a load, so any spinner is closed here.
		if (mSceneDialog != null) {
			mSceneDialog.dismiss();
		}
		GrouplistlistSensors = AlteTraManager
				.getSensorManager(getActivity())
				.getAllActivedGrouplistlistSensors();
		// With no groups, Save is hidden and no tabs are added, but select(0) still runs and the
		// adapter is left holding its previous list.
		int count = GrouplistlistSensors.size();
		if (count == 0) {
			linkageSave.setVisibility(View.GONE);
		}
		mHorizontalview.clearData();
		if (count > 0) {
			String[] linkage = new String[count];
			for (int i = 0; i < count; i++) {
				// mTitleStr is used as a format pattern filled with the zero-based group index, so
				// the first tab is formatted with 0.
				String str = String.format(mTitleStr, i);
				linkage[i] = str;
			}
			mHorizontalview.initData(linkage, screenWidth);
		}

		if (count <= titleIndex) {
			titleIndex = 0;
		}
		mHorizontalview.select(titleIndex);

		// The adapter is created once and then reused; later rebuilds only swap its list and
		// refresh it.
		if (count > 0) {
			if (mLinkageSettingAdapter == null) {
				mLinkageSettingAdapter = new AlteTraLinkageSettingAdapter(
						getActivity(), GrouplistlistSensors.get(titleIndex));
				mLinkageSettingList.setAdapter(mLinkageSettingAdapter);
			} else {
				mLinkageSettingAdapter.setSensorList(GrouplistlistSensors.get(titleIndex));
				mLinkageSettingAdapter.notifyDataSetChanged();
			}
		}
		isSetTitle = false;
	}

	/**
	 * Shows one wheel filled with the sensor's linkage options. On OK, getLinkageStatusCode maps
	 * the option set id and the selected position to a code. Codes 10, 11, 12 and 21 open the
	 * text-entry dialog; 99, 0, 255, 41 and 42 store a control status (41 stores "255", 42 stores
	 * "0"); 1 and 51 set relative to 1 and 52 sets it to 0. Any other code only refreshes the row.
	 */
	private void showWheelDialog(AlteTraSensor alteTraSensor) {
		
		String[] str = alteTraSensor.getLinkageStr();
		
		mDialog = new AlertDialog.Builder(getActivity()).create();
		// The custom layout is set on the window after show(), so the dialog's own content,
		// installed when it is first shown, does not replace it; the buttons are then looked up on
		// the window.
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(false);
		Window window = mDialog.getWindow();
		window.setContentView(R.layout.wheel_dialog);
		Button cancelBtn = (Button) window.findViewById(R.id.custom_dialog_cancel);
		Button okBtn = (Button) window.findViewById(R.id.custom_dialog_ok);
		WheelView wheel_passw = (WheelView) window.findViewById(R.id.wheel_passw);
		initWheel(wheel_passw, str);
		
		
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				linkageStr = getWheelValue(wheel_passw);
				// The code comes from the wheel's position, not from its text, so it follows the
				// order of getLinkageStr.
				int status = alteTraSensor.getLinkageStatusCode(alteTraSensor.getLinkageStrId(), wheel_passw.getCurrentItem());
				if(status == 10){
					showHL(10 , alteTraSensor);
				}else if(status == 11){
					showHL(11 , alteTraSensor);
				}else if(status == 12){
					showHL(12 , alteTraSensor);
				}else if(status == 99){
					String sta = "99";
					alteTraSensor.setControlStatus(sta);
				}else if(status == 0){
					String sta = "0";
					alteTraSensor.setControlStatus(sta);
				}else if(status == 255){
					String sta = "255";
					alteTraSensor.setControlStatus(sta);
				}else if(status == 21){
					showHL(21 , alteTraSensor);
				}else if(status == 1){
					int sensor_relative = 1;
					alteTraSensor.setRelative(sensor_relative);
				}else if(status == 41){
					String sta = "255";
					alteTraSensor.setControlStatus(sta);
				}else if(status == 42){
					String sta = "0";
					alteTraSensor.setControlStatus(sta);
				}else if(status == 51){
					int sensor_relative = 1;
					alteTraSensor.setRelative(sensor_relative);
				}else if(status == 52){
					int sensor_relative = 0;
					alteTraSensor.setRelative(sensor_relative);
				}
				// Display text is recomputed at once. For codes that open showHL, the handler
				// later updates the values and recomputes the text again.
				alteTraSensor.setSensorViewStatus();
				mLinkageSettingAdapter.notifyDataSetChanged();
				// The wheel dialog closes even when showHL has opened the second dialog, which is
				// held in a separate field.
				mDialog.cancel();
			}
		});

		//取消对话框响应
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.cancel();

			}
		});


	}

	/**
	 * Configures the text-entry dialog by mode: 10 and 11 show one field with the above or under
	 * label, 12 shows a lower and an upper field with the between label, and 21 shows one field
	 * with the open-to label. Any other mode leaves the layout as inflated.
	 */
	private void showHL(final int i , final AlteTraSensor alteTraSensor) {
		dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		window.setContentView(R.layout.linkage_layout);
		// Clearing these window flags lets the EditText in an AlertDialog take focus and receive
		// the soft keyboard.
		dialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		Button okBtn = (Button) window.findViewById(R.id.custom_dialog_ok);
		final TextView linkageText = (TextView) window.findViewById(R.id.linkageText);
		final EditText linkageEditText = (EditText) window.findViewById(R.id.linkageEditText);
		final EditText linkageEditText2 = (EditText) window.findViewById(R.id.linkageEditText2);
		final TextView linkageText2 = (TextView) window.findViewById(R.id.linkageText2);
		final EditText linkageEditText3 = (EditText) window.findViewById(R.id.linkageEditText3);
		if (i == 10) {
			linkageText.setText(linkage_above);
			linkageEditText2.setVisibility(View.GONE);
			linkageText2.setVisibility(View.GONE);
			linkageEditText3.setVisibility(View.GONE);
			linkageEditText.setVisibility(View.VISIBLE);
			showSoftInput(linkageEditText);
		} else if (i == 11) {
			linkageText.setText(linkage_under);
			linkageEditText2.setVisibility(View.GONE);
			linkageText2.setVisibility(View.GONE);
			linkageEditText3.setVisibility(View.GONE);
			linkageEditText.setVisibility(View.VISIBLE);
			showSoftInput(linkageEditText);
		} else if (i == 12) {
			linkageText.setText(linkage_between);
			linkageEditText2.setVisibility(View.VISIBLE);
			linkageText2.setVisibility(View.VISIBLE);
			linkageEditText3.setVisibility(View.VISIBLE);
			linkageEditText.setVisibility(View.GONE);
			showSoftInput(linkageEditText2);
		} else if (i == 21) {
			linkageText.setText(open_to);
			linkageEditText2.setVisibility(View.GONE);
			linkageText2.setVisibility(View.GONE);
			linkageEditText3.setVisibility(View.GONE);
			linkageEditText.setVisibility(View.VISIBLE);
			showSoftInput(linkageEditText);
		} 

		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Results go to the handler as a Message: what 0 carries threshold keys (mode 10
				// uses sensorLevelL, mode 11 uses sensorLevelH, mode 12 uses both), and what 1
				// carries controlStatus.
				Message mes = new Message();
				Bundle bundle = new Bundle();
				if (i == 10) {
					String sensor_level_l = linkageEditText.getText().toString();
					bundle.putString("sensorLevelL", sensor_level_l);
					mes.what = 0;
				} else if (i == 11) {
					String sensor_level_h = linkageEditText.getText().toString();
					bundle.putString("sensorLevelH", sensor_level_h);
					mes.what = 0;
				} else if (i == 12) {
					String sensor_level_l = linkageEditText2.getText().toString();
					String sensor_level_h = linkageEditText3.getText().toString();
					bundle.putString("sensorLevelL", sensor_level_l);
					bundle.putString("sensorLevelH", sensor_level_h);
					mes.what = 0;
					// Both range fields are parsed as integers. If either is not a number, or the
					// lower value is not strictly below the upper one, the method returns before
					// sending anything. The dialog stays open so the values can be corrected.
					int l;
					int h;
					try {
						l = Integer.valueOf(sensor_level_l);
						h = Integer.valueOf(sensor_level_h);
					} catch (NumberFormatException e) {
						return;
					}
					// Example: 20 and 20, or 30 and 20, show the range toast and keep the dialog
					// open.
					if (l >= h) {
						Toast toast = Toast.makeText(getActivity(),
								R.string.wulian_range, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 300);
						toast.show();
						return;
					}
				} else if (i == 21) {
					String control_status = linkageEditText.getText().toString();
					bundle.putString("controlStatus", control_status);
					mes.what = 1;
				} 
				
				// For modes outside 10, 11, 12 and 21, the bundle is empty and what stays 0, so
				// the handler finds no values and only refreshes the list.
				mes.setData(bundle);
				handler.sendMessage(mes);
				// The dialog closes only after the message is queued; the early returns above
				// leave it open.
				dialog.cancel();
			}
		});
	}

	/**
	 * Applies text-entry results to the sensor field. This Handler is bound to the looper of the
	 * thread that creates the fragment. In case 0, relative becomes 3 when only L is set, 2 when
	 * only H is set, and 4 when both are set, because the third check overrides the first two.
	 * Example: L "10" and H "" give relative 3 with level L "10".
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				String mSensorLevelH = (String) msg.getData().get("sensorLevelH");
				String mSensorLevelL = (String) msg.getData().get("sensorLevelL");
				if (mSensorLevelL != null && !mSensorLevelL.isEmpty()) {
					sensor.setRelative(3);
					sensor.setSensorLevelL(mSensorLevelL);
				}
				if (mSensorLevelH != null && !mSensorLevelH.isEmpty()) {
					sensor.setRelative(2);
					sensor.setSensorLevelH(mSensorLevelH);
				}
				if ( mSensorLevelL != null && !mSensorLevelL.isEmpty() && mSensorLevelH != null && !mSensorLevelH.isEmpty() ) {
					sensor.setRelative(4);
					sensor.setSensorLevelL(mSensorLevelL);
					sensor.setSensorLevelH(mSensorLevelH);
				}
				sensor.setSensorViewStatus();
				mLinkageSettingAdapter.notifyDataSetChanged();
				break;
			// An empty control status leaves the sensor unchanged. Unlike case 0,
			// setSensorViewStatus is not called here.
			case 1:
				String mControlStatus = (String) msg.getData().get("controlStatus");
				if (mControlStatus != null && !mControlStatus.isEmpty()) {
					sensor.setControlStatus(mControlStatus);
				}
				mLinkageSettingAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Shows a number wheel (0 to 59) and a unit wheel. On OK, it stores the delay in seconds: item
	 * 0 keeps the number, item 1 multiplies it by 60 and item 2 by 3600. Example: 5 with item 2
	 * stores "18000".
	 */
	private void showWheelTowDialog(final AlteTraSensor alteTraSensor  ) {


		TowDialog = new AlertDialog.Builder(getActivity()).create();
		TowDialog.show();
		TowDialog.setCanceledOnTouchOutside(false);
		Window window = TowDialog.getWindow();
		window.setContentView(R.layout.wheel_two_dialog);
		Button cancelBtn = (Button) window.findViewById(R.id.custom_dialog_cancel);
		Button okBtn = (Button) window.findViewById(R.id.custom_dialog_ok);
		final WheelView passw_1 = (WheelView) window.findViewById(R.id.passw_1);
		final WheelView passw_2 = (WheelView) window.findViewById(R.id.passw_2);
		// The wheel holds only the digit strings "0" to "59", so the parseInt calls below always
		// get a value in that range.
		String[] linkageTime = new String[60];
		for (int i = 0; i < 60; i++) {
			linkageTime[i] = String.valueOf(i);
		}
		//队执行延时选择初始化
		initWheel(passw_1, linkageTime);
		initWheel(passw_2, timeCompany);
		
		
		
		okBtn.setOnClickListener(new OnClickListener() {


			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				
 
				linkageStr = getWheelValue(passw_1);
				int item = passw_2.getCurrentItem();
				int time = Integer.parseInt(linkageStr);
				if(item == 1){
					time = Integer.parseInt(linkageStr)*60;
				}else if(item == 2){
					time = Integer.parseInt(linkageStr)*60*60;
				}
				// The delay is stored as a string; getView shows it through getControlDelayStatus
				// when the list refreshes.
				alteTraSensor.setControlDelay(String.valueOf(time));
				
				mLinkageSettingAdapter.notifyDataSetChanged();
				TowDialog.cancel();
			}
		});

		//取消对话框响应
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TowDialog.cancel();

			}
		});

	}
	/**
	 * Returns the text of the wheel's current item, as given by its adapter.
	 */
	private String getWheelValue(WheelView passw) {
		return passw.getCurrentItemValue();
	}
	/** Initializes wheel */
	private void initWheel(WheelView passw, String[] strContents) {
		// Each call replaces the wheel's adapter and resets it to the first item with no
		// wrap-around, so a dialog always opens at item 0.
		WheelView wheel = passw;
		wheel.setAdapter(new StrericWheelAdapter(strContents));
		wheel.setCurrentItem(0);
		wheel.setCyclic(false);
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
	}
	
	/**
	 * Sends the group of the selector's current tab as a "set_association" message over the
	 * "zwave" channel. The local titleIndex shadows the field. Save is hidden when there are no
	 * groups.
	 */
	private void  sendSeneor(){
		int titleIndex = mHorizontalview.getCurrentIndex();
		ArrayList<AlteTraSensor> sensorlist = GrouplistlistSensors
				.get(titleIndex);
		String msgbody = BcpMessage
				.buildActionAssocationSensorMessage("set_association",sensorlist);
		doSendChat(msgbody, "zwave");
	}
	
	/**
	 * Is an inner class that writes the fragment's mSensorList, so the fragment's click handlers
	 * and the list read the same rows. A null list is replaced by an empty one.
	 */
	public class AlteTraLinkageSettingAdapter extends BaseAdapter {
		private Context mCtx;
		private ArrayAdapter<String> arrayAdapter;
		public AlteTraLinkageSettingAdapter(Context context,
				ArrayList<AlteTraSensor> list) {
			mCtx = context;
			mSensorList = (list == null) ? new ArrayList<AlteTraSensor>() : list;
		}

		public void setSensorList(ArrayList<AlteTraSensor> list) {
			mSensorList = (list == null) ? new ArrayList<AlteTraSensor>() : list;
		}


		@Override
		public int getCount() {
			return (mSensorList == null) ? 0 : mSensorList.size();
		}

		@Override
		public Object getItem(int position) {
			return mSensorList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup vg) {
			ViewHolder vh;
			if (view == null) {
				view = (LinearLayout) LayoutInflater.from(mCtx).inflate(
						R.layout.linkagesetting_viewpage_item, null);
				vh = new ViewHolder();
				vh.wheel = (TextView) view.findViewById(R.id.linkage_wheel);
				vh.tips = (TextView) view.findViewById(R.id.linkage_tips);
				vh.icon = (ImageView) view.findViewById(R.id.linkage_icon);
				vh.nickName = (TextView) view.findViewById(R.id.linkage_name);
				vh.time = (TextView) view.findViewById(R.id.linkage_time);
				vh.timeLinearLayout = (LinearLayout) view.findViewById(R.id.linkage_time_linearLayout);
				vh.connect = (ImageView) view.findViewById(R.id.linkage_connect);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			
			//设置条件设备控件状态和设备昵称
			if (position == 0) {
				vh.tips.setText(R.string.wulian_linkage_ruguo);
				vh.timeLinearLayout.setVisibility(View.GONE);
				vh.nickName.setText(mSensorList.get(position).getSensorUserName());
				vh.wheel.setText(mSensorList.get(position).getSensorViewStatus());
			} else {
				vh.tips.setText(R.string.wulian_linkage_liandong);
				vh.nickName.setText(mSensorList.get(position).getControlUserName());
				vh.timeLinearLayout.setVisibility(View.VISIBLE);
				vh.time .setText(mSensorList.get(position).getControlDelayStatus());
				vh.wheel.setText(mSensorList.get(position).getControlViewStatus());
			}
			// Paint.setFlags replaces all paint flags with underline alone, rather than adding
			// underline to the existing flags.
			vh.wheel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			vh.time.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			
			//动态选择条件控件状态
			vh.wheel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// The tapped row is kept in the sensor field so that the handler can update
					// the same object after showHL.
					sensor = mSensorList.get(position);
					showWheelDialog(sensor);
				}
			});
			
			//动态选择执行延时
			
			vh.timeLinearLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					showWheelTowDialog(mSensorList.get(position));
				}
			});
			
			//设置控件图标和网络状态
			vh.icon.setImageResource(mSensorList.get(position).getIconId());
			vh.connect.setImageResource(mSensorList.get(position).getNodeStateIcon());
			return view;
		}

		/**
		 * Caches a row's child views so findViewById runs only when a row is first inflated.
		 */
		class ViewHolder {
			TextView tips;
			TextView nickName;
			TextView wheel;
			TextView time;
			ImageView icon;
			ImageView connect;
			LinearLayout timeLinearLayout;

		}
	}
	
	
	/**
	 * 将软键盘设置为顶层显示
	 * @param mEditText
	 */
	private void showSoftInput(final EditText mEditText){
		// The Timer runs the task on its own thread 300 ms later, after the dialog has had time to
		// show. toggleSoftInput flips the keyboard's visibility rather than targeting the given
		// field.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) mEditText.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 300);//设定多久后查询是否打开软键盘 默认设置300毫秒
	}
	
	/**
	 * Swaps the list to the tapped tab's group, but ignores calls while initView is selecting a
	 * tab. The list updates only when the adapter exists, which initView ensures whenever there is
	 * at least one group.
	 */
	@Override
	public void onAlteTraClick(View view) {
		if (!isSetTitle) {
			TextView view1 = (TextView) view;
			titleIndex = mHorizontalview.getCurrentIndex();
			ArrayList<AlteTraSensor> sensorlist = GrouplistlistSensors.get(titleIndex);
			if (sensorlist != null && mLinkageSettingAdapter != null) {
				if (mLinkageSettingAdapter == null) {
					mLinkageSettingAdapter = new AlteTraLinkageSettingAdapter(getActivity(), sensorlist);
					mLinkageSettingAdapter.setSensorList(sensorlist);
					mLinkageSettingList.setAdapter(mLinkageSettingAdapter);
				} else {
					mLinkageSettingAdapter.setSensorList(sensorlist);
					mLinkageSettingAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	@Override
	public void onPause() {
		// Closes every open dialog and the spinner so that none of them outlives the fragment's
		// window.
		super.onPause();
		if(TowDialog != null&&TowDialog.isShowing()){
			TowDialog.cancel();
		}
		if(dialog != null&&dialog.isShowing()){
			dialog.cancel();
		}
		if(wheelDialog != null&&wheelDialog.isShowing()){
			wheelDialog.cancel();
		}
		if(mDialog != null&&mDialog.isShowing()){
			mDialog.cancel();
		}
		if (mSceneDialog != null) {
			mSceneDialog.dismiss();
		}
	}	

}
