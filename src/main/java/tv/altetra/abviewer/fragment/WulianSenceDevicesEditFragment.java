/*
 * Edits how one sensor takes part in a scene mode. The sensor comes from setDate, or after
 * re-creation from the saved mode id and sensor code. onCreateView shows one control panel chosen
 * by the sensor's relative type and wires handlers that write relative codes and control status
 * straight into that sensor object. The handlers send nothing. onPause calls
 * sendSceneDevicesRelative, which copies threshold text into the sensor, updates the stored mode
 * and sends a set_scene_devices_relative message on the "zwave" channel. setDate must run before
 * the view is created, because onCreateView reads the sensor at once.
 */
package tv.altetra.abviewer.fragment;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import tv.altetra.abviewer.BcpMessage;
import tv.altetra.abviewer.SwitchButton;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.abviewer.object.AlteTraSenceMode;
import tv.altetra.abviewer.object.AlteTraSensor;
import tv.altetra.custom.AlteTraWulianTabView;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;

public class WulianSenceDevicesEditFragment extends WulianSenceBaseModeFragment{
	private static final Log LOG = Log.getLog();
	/**
	 * Selected and unselected icons drawn at the right edge of each row. They are loaded in
	 * onCreateView, so isCheckedonRadio and unIsCheckedonRadio only work after that.
	 */
	private Drawable smallRight,unsmallRight;
	private ImageView  actionRight;
	private FragmentManager ftm;
	private AlteTraSensor sensor;
	/**
	 * Toggle state of the senceAlarm row. It starts true only when the loaded relative code is
	 * 0x01.
	 */
	private boolean isClick = false;
	/**
	 * The three threshold-row flags: each click handler that turns its own flag on clears the
	 * other two, so at most one of them is true after a click.
	 */
	private boolean isClickHigh = false;
	private boolean isClickLow = false;
	private boolean isClickLowAnd = false;
	/**
	 * Mirrors the switch. It starts true only for relative type 0x05 with status "255" or
	 * "enable", and the switch handler flips it rather than reading the switch.
	 */
	private boolean isCheckedSwitch = false;
	/**
	 * These two alarm flags are combined into one relative code: neither 0x06, open only 0x07,
	 * close only 0x08, both 0x09.
	 */
	protected boolean isAlarmCloseChecked = false;
	protected boolean isAlarmOpenChecked = false;
	private SeekBar senceSeekBar;
	private SwitchButton senceSwitch;
	private LinearLayout senceSetting;
	private RelativeLayout senceAlarmTips;
	private EditText editTextlow,editTextHigh;
	private EditText editTextlowAnd,editTextHighAnd;
	private RadioButton senceAlarm,radioButtonHigh,radioButtonlow,radioButtonlowAnd;
	/**
	 * Scene mode id, turned into a string key for getModeById whenever the mode is looked up.
	 */
	private int mModeId;
	/**
	 * Last seek bar progress; onStopTrackingTouch writes it into the sensor as the control status.
	 */
	private int mSize;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// A page that the system re-creates gets back what setDate gave it.
		if (savedInstanceState != null) {
			mModeId = savedInstanceState.getInt("modeId");
			// The saved sensor code is looked up inside the mode again, so the scene manager must
			// still hold a mode with this id.
			sensor = AlteTraManager.getSenceManager(getActivity()).getSenceModeCategory()
					.getModeById(String.valueOf(mModeId)).getSensorByCode(savedInstanceState.getString("sensor"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The sensor must be set by now; only its code and the mode id are saved, which is what
		// onCreate needs to find it again.
		outState.putString("sensor", sensor.getCode());
		outState.putInt("modeId", mModeId);
	}
	/**
	 * Keeps a reference to the caller's sensor, so every handler below edits that same object.
	 */
	public void setDate(AlteTraSensor temp,int modeId) {
		this.sensor = temp;
		this.mModeId=modeId;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		ftm = getFragmentManager();
		View v = inflater.inflate(R.layout.wuliansence_devicesedit_layout, null);		
		String username_str = sensor.getUserName();
		initActionbar(username_str);
		TextView sence_units1 = (TextView)v.findViewById(R.id.sence_units1);
		TextView sence_units2 = (TextView)v.findViewById(R.id.sence_units2);
		TextView sence_units3 = (TextView)v.findViewById(R.id.sence_units3);
		senceSwitch = (SwitchButton)v.findViewById(R.id.sence_switch);
		senceSeekBar = (SeekBar)v.findViewById(R.id.sence_seekBar);
		editTextlow = (EditText) v.findViewById(R.id.sence_editTextlow);
		editTextHigh = (EditText) v.findViewById(R.id.sence_editTextHigh);
		editTextlowAnd = (EditText) v.findViewById(R.id.sence_editTextlowAnd);
		editTextHighAnd = (EditText) v.findViewById(R.id.sence_editTextHighAnd);
		senceSetting = (LinearLayout)v.findViewById(R.id.sence_Setting);
		senceAlarmTips = (RelativeLayout)v.findViewById(R.id.sence_alarm_tips);
		
		senceAlarm = (RadioButton)v.findViewById(R.id.sence_alarm);
		radioButtonHigh = (RadioButton)v.findViewById(R.id.sence_radioButtonHigh);
		radioButtonlow = (RadioButton)v.findViewById(R.id.sence_radioButtonlow);
		radioButtonlowAnd = (RadioButton)v.findViewById(R.id.sence_radioButtonlowAnd);
		Resources res = getActivity().getResources();
		smallRight = res.getDrawable(R.drawable.edit_small_img_selected);
		unsmallRight = res.getDrawable(R.drawable.edit_small_img_unselected);
		LinearLayout ctrlSensor = (LinearLayout)v.findViewById(R.id.ctrl_sensor);
	    final RadioButton ctrlOpen = (RadioButton)v.findViewById(R.id.ctrl_open);
		final RadioButton ctrlClose = (RadioButton)v.findViewById(R.id.ctrl_close);
		final RadioButton alarmOpen = (RadioButton)v.findViewById(R.id.alarm_open);
		final RadioButton alarmClose = (RadioButton)v.findViewById(R.id.alarm_close);
		RelativeLayout openRelativeLayout = (RelativeLayout) v.findViewById(R.id.ctrl_openRelativeLayout);
		RelativeLayout closeRelativeLayout = (RelativeLayout) v.findViewById(R.id.ctrl_closeRelativeLayout);
		RelativeLayout alarmOpenRelativeLayout = (RelativeLayout) v.findViewById(R.id.alarm_open_RelativeLayout);
		RelativeLayout alarmCloseRelativeLayout = (RelativeLayout) v.findViewById(R.id.alarm_close_RelativeLayout);
		// The unit label is shown next to all three threshold fields, and only when the sensor
		// reports one.
		String Units = sensor.getSensorLevelUnits();
		if(Units!=null){
			sence_units1.setText(Units);
			sence_units2.setText(Units);
			sence_units3.setText(Units);
		}
		// The relative code chooses which row starts with the selected icon: 0x01 alarm, 0x02 low,
		// 0x03 high, 0x04 low-and, and 0x06 to 0x09 the alarm open/close pair. Other codes leave
		// the icons as laid out.
		int mRelative = sensor.getRelative();
		if(mRelative==0x01){
			isCheckedonRadio(senceAlarm);
			isClick = true;
		}else if(mRelative==0x03){
			isCheckedonRadio(radioButtonHigh);
		}else if(mRelative==0x02){
			isCheckedonRadio(radioButtonlow);
		}else if(mRelative==0x04){
			isCheckedonRadio(radioButtonlowAnd);
		}else if(mRelative==0x06){
			alarmOpen.setChecked(false);
			alarmClose.setChecked(false);
			unIsCheckedonRadio(alarmOpen);
			unIsCheckedonRadio(alarmClose);
			isAlarmOpenChecked = false;
			isAlarmCloseChecked = false;
		}else if(mRelative==0x07){
			alarmOpen.setChecked(true);
			alarmClose.setChecked(false);
			isCheckedonRadio(alarmOpen);
			unIsCheckedonRadio(alarmClose);
			isAlarmOpenChecked = true;
			isAlarmCloseChecked = false;
		}else if(mRelative==0x08){
			alarmOpen.setChecked(false);
			alarmClose.setChecked(true);	
			unIsCheckedonRadio(alarmOpen);
			isCheckedonRadio(alarmClose);
			isAlarmOpenChecked = false;
			isAlarmCloseChecked = true;
		}else if(mRelative==0x09){
			alarmOpen.setChecked(true);
			alarmClose.setChecked(true);
			isCheckedonRadio(alarmOpen);
			isCheckedonRadio(alarmClose);
			isAlarmOpenChecked = true;
			isAlarmCloseChecked = true;
		}
		// The low fields show LevelH and the high fields show LevelL; sendSceneDevicesRelative
		// writes them back the same way, so the values round-trip unchanged.
		editTextlow.setText(sensor.getSensorLevelH());
		editTextHigh.setText(sensor.getSensorLevelL());
		editTextlowAnd.setText(sensor.getSensorLevelH());
		editTextHighAnd.setText(sensor.getSensorLevelL());
		// The status string is compared as text for types 0x00 and 0x05 but parsed as an int for
		// type 0x01, where non-numeric text throws NumberFormatException.
		String status = sensor.getControlStatus();
		int mRelativeType = sensor.getRelativeType();
		// The relative type chooses one panel: 0x00 the open/close rows, 0x01 the seek bar, 0x02
		// alarm tips, 0x03 threshold settings, 0x05 the switch. Any other type hides them all.
		if(mRelativeType == 0x00){
			senceSetting.setVisibility(View.GONE);
			senceAlarmTips.setVisibility(View.GONE);
			senceSwitch.setVisibility(View.GONE);
			senceSeekBar.setVisibility(View.GONE);
			ctrlSensor.setVisibility(View.VISIBLE);
			// Only "255" or "enable" counts as open; any other status marks the close row.
			if(status.equals("255")|| status.equals("enable")){
				isCheckedonRadio(ctrlOpen);
				unIsCheckedonRadio(ctrlClose);				
			}else {
				unIsCheckedonRadio(ctrlOpen);
				isCheckedonRadio(ctrlClose);
			}
		}else if(mRelativeType == 0x01){
			senceSetting.setVisibility(View.GONE);
			senceAlarmTips.setVisibility(View.GONE);
			senceSwitch.setVisibility(View.GONE);
			ctrlSensor.setVisibility(View.GONE);
			senceSeekBar.setVisibility(View.VISIBLE);
			senceSeekBar.setProgress(Integer.parseInt(status));
			// mSize is read back from the seek bar rather than from the parsed status, so it holds
			// the value the seek bar accepted.
			mSize = senceSeekBar.getProgress();
		}else if(mRelativeType == 0x02){
			senceSetting.setVisibility(View.GONE);
			senceAlarmTips.setVisibility(View.VISIBLE);
			senceSwitch.setVisibility(View.GONE);
			ctrlSensor.setVisibility(View.GONE);
			senceSeekBar.setVisibility(View.GONE);
		}else if(mRelativeType == 0x03){
			senceSetting.setVisibility(View.VISIBLE);
			senceAlarmTips.setVisibility(View.GONE);
			senceSwitch.setVisibility(View.GONE);
			ctrlSensor.setVisibility(View.GONE);
			senceSeekBar.setVisibility(View.GONE);
		}else if(mRelativeType == 0x05){
			senceSetting.setVisibility(View.GONE);
			senceAlarmTips.setVisibility(View.GONE);
			senceSwitch.setVisibility(View.VISIBLE);
			senceSeekBar.setVisibility(View.GONE);
			ctrlSensor.setVisibility(View.GONE);
			if(status.equals("255")|| status.equals("enable")){
				senceSwitch.setChecked(true);
				isCheckedSwitch = true;
			}
		}else{
			senceSetting.setVisibility(View.GONE);
			senceAlarmTips.setVisibility(View.GONE);
			senceSwitch.setVisibility(View.GONE);
			ctrlSensor.setVisibility(View.GONE);
			senceSeekBar.setVisibility(View.GONE);
		}
		
		// Tapping the alarm row toggles the sensor between relative 0x01 and 0x00.
		senceAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				isClick = !isClick;
				if(isClick){
					isCheckedonRadio(senceAlarm);
					sensor.setRelative(0x01);
				}else {
					unIsCheckedonRadio(senceAlarm);
					sensor.setRelative(0x00);
				}	
			}
		});
		// Selecting this row redraws the other two rows as unselected and clears their toggle
		// flags.
		radioButtonHigh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {		
				isClickHigh = !isClickHigh;
				if(isClickHigh){
					isCheckedonRadio(radioButtonHigh);	
					sensor.setRelative(0x03);
					isClickLow = false;
					isClickLowAnd = false;
					unIsCheckedonRadio(radioButtonlow);
					unIsCheckedonRadio(radioButtonlowAnd);
				}else {
					unIsCheckedonRadio(radioButtonHigh);
					sensor.setRelative(0x00);
				}				
			}
		});
		// Same pattern as the high row, with code 0x02; turning it off sets 0x00.
		radioButtonlow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				isClickLow = !isClickLow;
				if(isClickLow){
					sensor.setRelative(0x02);
					isClickHigh = false;
					isClickLowAnd = false;
					isCheckedonRadio(radioButtonlow);
					unIsCheckedonRadio(radioButtonHigh);
					unIsCheckedonRadio(radioButtonlowAnd);
				}else {
					unIsCheckedonRadio(radioButtonlow);
					sensor.setRelative(0x00);
				}	
			}
		});
		// Same pattern with code 0x04, the row whose two fields give a low and a high bound.
		radioButtonlowAnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				isClickLowAnd = !isClickLowAnd;
				if(isClickLowAnd){
					sensor.setRelative(0x04);
					isClickHigh = false;
					isClickLow = false;
					isCheckedonRadio(radioButtonlowAnd);
					unIsCheckedonRadio(radioButtonHigh);
					unIsCheckedonRadio(radioButtonlow);
				}else {
					unIsCheckedonRadio(radioButtonlowAnd);
					sensor.setRelative(0x00);
				}	
			}
		});
		// Only the end of a drag commits the level; for example, a drag that ends at 42 stores the
		// status "42".
		senceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Before any movement mSize holds the level loaded with the view.
				sensor.setControlStatus(mSize+"");
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {	
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				mSize = progress;
			}
		});
		// Checked maps to status "255" and unchecked to "0". The flag, not isChecked, decides, so
		// it must start in step with the switch.
		senceSwitch.setOnCheckedChangeWidgetListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				isCheckedSwitch = !isCheckedSwitch;
				if(isCheckedSwitch){
					sensor.setControlStatus("255");
				}else {
					sensor.setControlStatus("0");
				}
			}
		});
		// The open and close rows do not toggle: each tap sets its own state, "255" for open and
		// "0" for close, and redraws both icons.
		openRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isCheckedonRadio(ctrlOpen);
				unIsCheckedonRadio(ctrlClose);
				sensor.setControlStatus("255");
			}
		});
		closeRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isCheckedonRadio(ctrlClose);
				unIsCheckedonRadio(ctrlOpen);
				sensor.setControlStatus("0");
			}
		});
		// Flips the open flag and then maps the pair to a code. For example, with 0x08 loaded
		// (close only), a tap here makes both flags true and stores 0x09.
		alarmOpenRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isAlarmOpenChecked = !isAlarmOpenChecked;
				if(isAlarmOpenChecked&&isAlarmCloseChecked){
					sensor.setRelative(0x09);
					isCheckedonRadio(alarmOpen);
					isCheckedonRadio(alarmClose);
				}else if (isAlarmOpenChecked&&!isAlarmCloseChecked) {
					sensor.setRelative(0x07);
					isCheckedonRadio(alarmOpen);
					unIsCheckedonRadio(alarmClose);
				}else if (!isAlarmOpenChecked&&!isAlarmCloseChecked) {
					sensor.setRelative(0x06);
					unIsCheckedonRadio(alarmOpen);
					unIsCheckedonRadio(alarmClose);
				}else if (!isAlarmOpenChecked&&isAlarmCloseChecked) {
					sensor.setRelative(0x08);
					unIsCheckedonRadio(alarmOpen);
					isCheckedonRadio(alarmClose);
				}
			}
		});
		// Mirror of the open handler: flips the close flag and applies the same four-way table.
		alarmCloseRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isAlarmCloseChecked = !isAlarmCloseChecked;
				if(isAlarmCloseChecked&&isAlarmOpenChecked){
					sensor.setRelative(0x09);
					isCheckedonRadio(alarmOpen);
					isCheckedonRadio(alarmClose);
				}else if (isAlarmCloseChecked&&!isAlarmOpenChecked) {
					sensor.setRelative(0x08);
					unIsCheckedonRadio(alarmOpen);
					isCheckedonRadio(alarmClose);
				}else if (!isAlarmCloseChecked&&!isAlarmOpenChecked) {
					sensor.setRelative(0x06);
					unIsCheckedonRadio(alarmOpen);
					unIsCheckedonRadio(alarmClose);
				}else if (!isAlarmCloseChecked&&isAlarmOpenChecked) {
					sensor.setRelative(0x07);
					isCheckedonRadio(alarmOpen);
					unIsCheckedonRadio(alarmClose);
				}
			}
		});
		return v;
	}
	/**
	 * Sends a del_dead_device action carrying the given device code under "name" on the "zwave"
	 * channel.
	 */
	protected void sentDelDeadDevice(String code) 
	{
        Bundle b = new Bundle();
        b.putString("name", code);
		String msgbody = BcpMessage.buildActionMessage("del_dead_device", b);
        doSendChat(msgbody, "zwave");
    }
	/**
	 * Hides the tab view and both side icons, sets the title, and installs the bar as a custom
	 * view that fills the action bar.
	 */
	protected View initActionbar(String title) 
	{
        View actionView = super.initActionbar();
        AlteTraWulianTabView mActionView = (AlteTraWulianTabView)actionView.findViewById(R.id.wulianActionView);
        mActionView.setVisibility(View.GONE);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		TextView action_title = (TextView) actionView.findViewById(R.id.action_title);
		action_title.setText(title);
        ImageView actionLeft = (ImageView) actionView.findViewById(R.id.actionBar_left);
        actionRight = (ImageView) actionView.findViewById(R.id.actionBar_right);
		actionLeft.setVisibility(View.GONE);
		actionRight.setVisibility(View.GONE);
        getActivity().getActionBar().setCustomView(actionView, lp);
		getActivity().getActionBar().setDisplayShowHomeEnabled(false);
		getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		getActivity().getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
		return actionView;
    }
	protected void setSceneDevicesRelative(AlteTraSensor sensor) 
    {
		// The mode is fetched by id at send time, so the message carries whatever the manager
		// holds for it then.
		AlteTraSenceMode mode = AlteTraManager.getSenceManager(getActivity()).getSenceModeCategory().getModeById(String.valueOf(mModeId));
        String msgbody = BcpMessage.setSceneDevicesRelativebuildActionMessage("set_scene_devices_relative", sensor, mode);
        doSendChat(msgbody, "zwave");
    }
	/**
	 * Only the right-hand drawable changes; the button's checked state is untouched, so the icon
	 * alone shows selection.
	 */
	private void isCheckedonRadio(RadioButton btn){
		btn.setCompoundDrawablesWithIntrinsicBounds(null, null, smallRight, null);
	}
	private void unIsCheckedonRadio(RadioButton btn) {
		btn.setCompoundDrawablesWithIntrinsicBounds(null, null, unsmallRight, null);
	}	
	/**
	 * Copies only the edit fields that belong to the current relative code into the sensor, then
	 * stores and sends it.
	 */
	private void sendSceneDevicesRelative(){
		int mRelative = sensor.getRelative();
		// Low mode keeps only the low field, stored as LevelH; an empty field is stored as "".
		if(mRelative==0x02){
			String low = editTextlow.getText().toString();
			if(low!=null){
				sensor.setSensorLevelH(low);
			}else {
				sensor.setSensorLevelH("0");
			}
		}else if(mRelative==0x03){
			String high = editTextHigh.getText().toString();
			if(high!=null){
				sensor.setSensorLevelL(high);
			}else {
				sensor.setSensorLevelL("0");
			}
		}else if(mRelative==0x04){
			String lowAnd = editTextlowAnd.getText().toString();
			String HighAnd = editTextHighAnd.getText().toString();
			if(HighAnd!=null){
				sensor.setSensorLevelL(HighAnd);
			}else {
				sensor.setSensorLevelL("0");
			}
			if(lowAnd!=null){
				sensor.setSensorLevelH(lowAnd);
			}else {
				sensor.setSensorLevelH("0");
			}
			// Shows a warning toast when the low-and value is not above the high-and value; for
			// example, 10 and 20 show it. The values are saved and sent either way.
			if(lowAnd!=null&&HighAnd!=null){
				try {
					int l =Integer.valueOf(lowAnd);
					int h = Integer.valueOf(HighAnd);
					if(l<=h)
					{
						Toast toast = Toast.makeText(getActivity(), R.string.wulian_range, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 300);
						toast.show();
					}
				} catch (NumberFormatException e) {
					// empty or non-numeric input: skip the range check
				}
			}
		}else if(mRelative==0x00){
			String high = editTextHigh.getText().toString();
			String low = editTextlow.getText().toString();
			if(high!=null){
				sensor.setSensorLevelL(high);				
			}else {
				sensor.setSensorLevelL("0");
			}
			if(low!=null){
				sensor.setSensorLevelH(low);
			}else {
				sensor.setSensorLevelH("0");
			}
		}
		// The stored mode is updated before the message is sent, so local state holds the edit
		// even if sending fails.
		AlteTraSenceMode mode = AlteTraManager.getSenceManager(getActivity()).getSenceModeCategory().getModeById(String.valueOf(mModeId));
		mode.update(sensor);
		AlteTraManager.getSenceManager(getActivity()).getSenceModeCategory().updateSenceMode(mode);
		setSceneDevicesRelative(sensor);		
	}
	@Override
	public boolean onBack() 
	{
		// Popping the back stack removes this page, which runs onPause and so sends the edited
		// settings.
		ftm.popBackStack();
		return true;
	}
	@Override
	public void onPause() 
	{
		super.onPause();
		// Settings are sent on every pause, including when the app goes to the background, not
		// only when leaving the page.
		sendSceneDevicesRelative();
		// SenceFlags, from the base class, is true only between onResume and onPause of this page.
		SenceFlags = false;
	}
	@Override
	public void onResume() 
	{
		super.onResume();
		SenceFlags = true;
	}

}
