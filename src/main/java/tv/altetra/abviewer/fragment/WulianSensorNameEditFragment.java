/*
 * Shows an editing page for one sensor held in the sensor field, which setDate or the restore in
 * onCreate must fill before the view is built. onCreateView looks for letter tags inside the
 * sensor's code to decide which sections to show: temperature units, switch or alarm type rows, a
 * delete button for unknown sensors, or a siren association list. Choices made on the page are
 * written straight into the sensor object and into the association items. onStop sends them out as
 * a set_device_info message and, once siren data has been applied, a set_siren_config message
 * through doSendChat. For codes containing CR, a get_siren_config request is sent, and the siren
 * section is filled when a ViewCREvent for this code reaches onEventMainThread.
 */
package tv.altetra.abviewer.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tv.altetra.abviewer.BcpMessage;
import tv.altetra.abviewer.SwitchButton;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.abviewer.object.AlteTraCRAssociation;
import tv.altetra.abviewer.object.AlteTraCRdevice;
import tv.altetra.abviewer.object.AlteTraSensor;
import tv.altetra.abviewer.wheel.widget.StrericWheelAdapter;
import tv.altetra.abviewer.wheel.widget.WheelView;
import tv.altetra.custom.AlteTraWulianTabView;
import tv.altetra.event.ViewCREvent;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;

public class WulianSensorNameEditFragment extends WulianSensorBaseFragment{

	private static final Log LOG= Log.getLog();

	/**
	 * The sensor being edited; onCreateView reads it without a null check, so it must be set
	 * first. Radio clicks rewrite its code and unit in place.
	 */
	private AlteTraSensor sensor;
	private EditText sensorName;
	private LinearLayout sensorFunction;
	
	private Button deleteSensor;
	//传感器类型分组
	private String [] llg_name;
	/**
	 * ss_name labels the three rows for SD, SI and SM codes, llg_name the two rows for LT and GV;
	 * onCreateView reads indices 0 to 2 and 0 to 1, so the resource arrays need at least that many
	 * entries.
	 */
	private String [] ss_name;
	/**
	 * Row N means a different type depending on isCtrSensor, as the click handlers below show.
	 */
	private RelativeLayout type1;
	private RadioButton sensorRadioBtn1;
	private TextView sensorTypeName1;
	private RelativeLayout type2;
	private RadioButton sensorRadioBtn2;
	private TextView sensorTypeName2;
	private RelativeLayout type3;
	private RadioButton sensorRadioBtn3;
	private TextView sensorTypeName3;
	
	//三角形
    private Drawable smallRight; 
    /**
     * The chosen row is shown by swapping these right-hand drawables, not by the RadioButton
     * checked state; see isCheckedonRadio and unIsCheckedonRadio.
     */
    private Drawable unsmallRight; 
	
	/**
	 * 温湿度
	 * */
	private LinearLayout sensorUnit;
	private RadioButton unitC_radioButton;
	private RadioButton unitF_radioButton;
	
	private AlteTraSensor TmpSensor;
	/**
	 * True for light or valve codes (LT/GV); tells the first two row handlers which pair of codes
	 * to write.
	 */
	private boolean isCtrSensor = false;
	/**
	 * 声光报警
	 * */
	public ArrayList<AlteTraCRAssociation> mCRsensorList;
	private ListView sensor_alarm;
	private ArrayList<AlteTraSensor> sensorDataList;
	/**
	 * Labels for the unit wheel in the delay dialog; positions 1 and 2 are read as minutes and
	 * hours.
	 */
	private String [] timeCompany;
	
	private AlteTraAlarmSettingAdapter mAlarmSettingAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A page that the system re-creates gets back what setDate gave it.
		if (savedInstanceState != null) {
			setDate(AlteTraManager.getSensorManager(getActivity()).getSensorByCode(savedInstanceState.getString("sensor")));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the code is saved, and onCreate looks the sensor up again by it; since radio clicks
		// replace the code, the saved value is the edited one.
		outState.putString("sensor", sensor.getCode());
	}

	/**
	 * Both fields end up pointing to the same object.
	 */
	public void setDate(AlteTraSensor temp){
		this.sensor=temp;
		this.TmpSensor = temp;
	}
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent, so the root's layout params are not resolved against the
		// container.
		View v=inflater.inflate(R.layout.wuliansensor_nameedit_layout, null);	
		String username_str=sensor.getTypeName();
		initActionbar(username_str);
		
		llg_name = getActivity().getResources().getStringArray(R.array.llg_name_list);
		ss_name = getActivity().getResources().getStringArray(R.array.ss_name_list);
		deleteSensor = (Button)v.findViewById(R.id.delete_sensor);
		sensorName = (EditText)v.findViewById(R.id.sensorName);
		
		sensorFunction=(LinearLayout)v.findViewById(R.id.sensorFunction);
		type1 = (RelativeLayout)v.findViewById(R.id.type1);
		sensorRadioBtn1 = (RadioButton)v.findViewById(R.id.type_radioButton1);
		sensorTypeName1 = (TextView)v.findViewById(R.id.type_name1);
		
		type2 = (RelativeLayout)v.findViewById(R.id.type2);
		sensorRadioBtn2 = (RadioButton)v.findViewById(R.id.type_radioButton2);
		sensorTypeName2 = (TextView)v.findViewById(R.id.type_name2);
		
		type3 = (RelativeLayout)v.findViewById(R.id.type3);
		sensorRadioBtn3 = (RadioButton)v.findViewById(R.id.type_radioButton3);
		sensorTypeName3 = (TextView)v.findViewById(R.id.type_name3);
		
		//三角形
		Resources res = getActivity().getResources(); 
		smallRight = res.getDrawable(R.drawable.edit_small_img_selected); 
		unsmallRight = res.getDrawable(R.drawable.edit_small_img_unselected); 
		
		/**
		 * 温湿度传感器
		 * */
		sensorUnit = (LinearLayout)v.findViewById(R.id.sensorUnit);
		sensorUnit.setVisibility(View.GONE);
		unitC_radioButton = (RadioButton)v.findViewById(R.id.unitC_radioButton);
		unitF_radioButton = (RadioButton)v.findViewById(R.id.unitF_radioButton);
		
		/**
		 * 联动
		 * */
		sensor_alarm = (ListView)v.findViewById(R.id.sensor_alarm);
		
		timeCompany = getActivity().getResources().getStringArray(R.array.linkage_time);
		
        // This local keeps the code as it was when the view was built; the delete handler uses it
        // even after a radio click has replaced the sensor's code.
        String mUserName = sensor.getUserName();//用户名
        String code = sensor.getCode();         //通道编号
        
		if(mUserName != null){
			sensorName.setHint(mUserName);
		}
		
		/**
		 * 根据通道编号的标识判断传感器类型，并显示相应的层级类别
		 * */
		//温湿度
		if(code.indexOf("TP") >= 0){
			// Detection is by substring, so one code can match several branches; e.g. a code
			// holding both TP and LT shows the unit section and the switch rows.
			sensorUnit.setVisibility(View.VISIBLE);
			
			// A stored unit of F in any letter case marks Fahrenheit, any other non-null value
			// marks Celsius, and null leaves both unmarked.
			if(sensor.getSensorLevelUnits() != null){//已设置温度单位
				
				if(sensor.getSensorLevelUnits().equalsIgnoreCase("F")){//华氏度
					isCheckedonRadio(unitF_radioButton);
					unIsCheckedonRadio(unitC_radioButton);
					
				}else{//摄氏度
					isCheckedonRadio(unitC_radioButton);
					unIsCheckedonRadio(unitF_radioButton);
				}
				
			}else{
				//未设置温度单位
				unIsCheckedonRadio(unitC_radioButton);
				unIsCheckedonRadio(unitF_radioButton);
			}
		}
		
		//灯开关
		if(code.indexOf("LT") >= 0 ||code.indexOf("GV") >= 0 ){
			// LT and GV share two rows labelled from llg_name; the checks that follow mark the row
			// for the code's own tag.
			sensorFunction.setVisibility(View.VISIBLE);
			sensorTypeName1.setText(llg_name[0]);
			type1.setVisibility(View.VISIBLE);
			
			sensorTypeName2.setText(llg_name[1]);
			type2.setVisibility(View.VISIBLE);
			isCtrSensor = true;
		}
		if(code.indexOf("LT") >= 0){
			isCheckedonRadio(sensorRadioBtn1);
		}
		if(code.indexOf("GV") >= 0){
			
			isCheckedonRadio(sensorRadioBtn2);
		}
		
		
		//声光报警
		if(code.indexOf("CR") >= 0){
			
			// Only requests the siren settings; the list appears later, when onEventMainThread
			// gets a matching event.
			getSirenConfig(code);
		}
		
		
		//门感应 运动感应 报警开关状态
		if(code.indexOf("SI") >= 0 || code.indexOf("SD") >= 0 || code.indexOf("SM") >= 0 ){
			// Alarm-type codes get three rows and clear isCtrSensor; because this block runs after
			// the LT/GV one, a code matching both ends up with these labels and the alarm code
			// pair.
			sensorFunction.setVisibility(View.VISIBLE);
			sensorTypeName1.setText(ss_name[0]);
			type1.setVisibility(View.VISIBLE);
			
			sensorTypeName2.setText(ss_name[1]);
			type2.setVisibility(View.VISIBLE);
			
			sensorTypeName3.setText(ss_name[2]);
			type3.setVisibility(View.VISIBLE);
			isCtrSensor = false;
		}
		
		if(code.indexOf("SD") >= 0){//门感应
			isCheckedonRadio(sensorRadioBtn1);
		}
		if(code.indexOf("SI") >= 0){//运动感应
			
			isCheckedonRadio(sensorRadioBtn2);
		}
		if(code.indexOf("SM") >= 0){//报警开关
			
			isCheckedonRadio(sensorRadioBtn3);
		}
		
		
		//未知的传感器，可删除
		if(sensor.getStatus().equals("unknown")){
			// An unknown sensor shows the delete button, and the function section is hidden even
			// if a branch above made it visible.
			deleteSensor.setVisibility(View.VISIBLE);
			sensorFunction.setVisibility(View.GONE);
		}
		
		deleteSensor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the delete request for the code captured at build time, then calls onBack.
				sentDelDeadDevice(code);
				onBack();
			}
		});
		
		// Each row handler marks its own indicator, clears the other two and replaces the whole
		// sensor code with a two-letter tag; rows 1 and 2 pick the tag by isCtrSensor, row 3
		// always writes SM.
		sensorRadioBtn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isCheckedonRadio(sensorRadioBtn1);
				unIsCheckedonRadio(sensorRadioBtn2);
				unIsCheckedonRadio(sensorRadioBtn3);
				
				if(isCtrSensor){//开关，灯
					
					sensor.setCode("LT");
				}else{//报警传感器弹窗类型
					sensor.setCode("SD");
				}
				
			}
		});
		
		sensorRadioBtn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				unIsCheckedonRadio(sensorRadioBtn1);
				isCheckedonRadio(sensorRadioBtn2);
				unIsCheckedonRadio(sensorRadioBtn3);
				
				if(isCtrSensor){//开关，灯
					
					sensor.setCode("GV");
				}else{//报警传感器弹窗类型
					sensor.setCode("SI");
				}
			}
		});
		sensorRadioBtn3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				unIsCheckedonRadio(sensorRadioBtn1);
				unIsCheckedonRadio(sensorRadioBtn2);				
				isCheckedonRadio(sensorRadioBtn3);	
				
				sensor.setCode("SM");
			}
		});
		/**
		 * 温湿度传感器 统一单位
		 * */
		unitC_radioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isCheckedonRadio(unitC_radioButton);
				unIsCheckedonRadio(unitF_radioButton);			
				// The unit is kept on the sensor and sent by onStop through setSensorDeviceInfo.
				sensor.setSensorLevelUnits("C");
			}
		});
		
		unitF_radioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isCheckedonRadio(unitF_radioButton);
				unIsCheckedonRadio(unitC_radioButton);
				sensor.setSensorLevelUnits("F");
			}
		});

		return v;
	}
	
    @Override
    public void onResume() {
    	super.onResume();
		// Re-arms event handling, so the next matching ViewCREvent after returning to the page is
		// applied again.
		isUpdate = true;

    }
	/**
	 * 删除一个离线的状态的传感器
	 * */
	protected void sentDelDeadDevice(String code){

		// Asks the zwave side to delete a device, naming it by code.
		Bundle b = new Bundle();
		b.putString("name", code);
		
		String msgbody = BcpMessage.buildActionMessage("del_dead_device",b);
		doSendChat(msgbody,"zwave");
	}
	
	/**
	 * Reuses the base action bar view, hides its tab view and both side icons, shows the title,
	 * and installs it as a full-size centred custom view.
	 */
	protected View initActionbar(String title){
		View actionView = super.initActionbar();
		AlteTraWulianTabView mActionView = (AlteTraWulianTabView)actionView.findViewById(R.id.wulianActionView);
		mActionView.setVisibility(View.GONE);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, 
				Gravity.CENTER);
		
		TextView  action_title = (TextView)actionView.findViewById(R.id.action_title);
		action_title.setText(title);
		ImageView actionLeft = (ImageView)actionView.findViewById(R.id.actionBar_left);
		ImageView actionRight= (ImageView)actionView.findViewById(R.id.actionBar_right);
		
		actionLeft.setVisibility(View.GONE);
		actionRight.setVisibility(View.GONE);
		
		getActivity().getActionBar().setCustomView(actionView, lp);
		getActivity().getActionBar().setDisplayShowHomeEnabled(false);
		getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		// setDisplayOptions sets the whole flag set to DISPLAY_SHOW_CUSTOM alone, which also
		// leaves home and title hidden.
		getActivity().getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
		return actionView;
	}
	
  /**
   * Packs the sensor's fields as strings for a set_device_info message: index and relative go
   * through string concatenation, missing high and low levels become "0", and a missing unit
   * becomes an empty string.
   */
  protected void setSensorDeviceInfo(AlteTraSensor sensor) {   

    Bundle b = new Bundle();
    
    int relative   = sensor.getRelative();
    
    String levelH  = sensor.getSensorLevelH();
    String levelL  = sensor.getSensorLevelL();
    String mUserName = sensor.getUserName();//用户名
    String mUnit = sensor.getSensorLevelUnits();

    // The current code, which radio clicks may have replaced.
    b.putString("name",sensor.getCode());

    b.putString("user_name", mUserName);
    
    b.putString("device_index",sensor.getIndex()+"");
    
    b.putString("sensor_relative",relative+"");
    
    levelH = levelH == null?"0":levelH;
    
    b.putString("sensor_level_h",levelH);
    
    levelL = levelL == null?"0":levelL;
    b.putString("sensor_level_l",levelL);
    
    mUnit = mUnit == null?"":mUnit;
    b.putString("sensor_unit",mUnit);

    String msgbody = BcpMessage.setSensorDeviceInfobuildActionMessage("set_device_info",b);
    doSendChat(msgbody,"zwave");
  }
  
	/**
	 * Only the right-hand drawable is set; the left, top and bottom ones are cleared to null.
	 */
	private void isCheckedonRadio(RadioButton btn){
		btn.setCompoundDrawablesWithIntrinsicBounds(null, null,smallRight, null);  
	}
	private void unIsCheckedonRadio(RadioButton btn){
		btn.setCompoundDrawablesWithIntrinsicBounds(null, null,unsmallRight, null);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// A name is saved only if it is non-empty and not a single space; other whitespace-only
		// text is accepted. The device info is sent on every stop, whether or not anything
		// changed.
		String mUserName =sensorName.getText().toString();
		if(mUserName != null && !mUserName.isEmpty() && !mUserName.equals(" ")){
			sensor.setUserName(mUserName);			
		}
		    setSensorDeviceInfo(sensor);
            // Siren settings go out only after a matching event cleared isUpdate; the list sent is
            // mCRsensorList, which the adapter's dialogs and switches change in place.
            if(!isUpdate){  setSirenConfig(mSRdevice, mCRsensorList);            }	
	}
	
	/**
	 *声光报警
	 */
	private void setSirenConfig(AlteTraCRdevice SRdevice, ArrayList<AlteTraCRAssociation> SRAssociationList) {
		 String msgbody = BcpMessage.setSirenConfigbuildActionMessage("set_siren_config",SRdevice, SRAssociationList);
		 doSendChat(msgbody,"zwave");	
	}
	/**
	 * Starts true so the first matching ViewCREvent is applied; onEventMainThread clears it once
	 * that event is applied, and onStop only sends the siren config once it has become false.
	 */
	private boolean isUpdate = true;
	/**
	 * Channel count that num() turns into the audio wheel entries; stays "6" until a matching
	 * event supplies the device's own value.
	 */
	private String ChannelNum = 6+"";
	/**
	 * Overwritten by every event received while isUpdate is set, even one for another device.
	 */
	private AlteTraCRdevice mSRdevice;
	private ArrayList<AlteTraCRAssociation> mSRAssociationList;

	public void onEventMainThread(ViewCREvent event) {
		// Only the first event for this sensor is handled; later events are ignored even if they
		// carry newer data, because isUpdate is cleared once the device name matched.
		if(isUpdate){
			mSRdevice=event.getSRdevice();//设备信息
			mSRAssociationList=event.getSRAssociationList();
			// The event is applied only when the siren device name equals this sensor's code;
			// another device's event leaves isUpdate set, so onStop sends nothing for it.
			if(mSRdevice.getDevName().equals(sensor.getCode())){
				sensorFunction.setVisibility(View.VISIBLE);
				sensor_alarm.setVisibility(View.VISIBLE);
				sensorDataList = AlteTraManager.getSensorManager(getActivity()).getAllActivedSensors();
				
				// Copies the display name and icon from each active sensor onto every association
				// whose trigger source equals that sensor's code; associations with no matching
				// active sensor keep their own values.
				for(int i = 0; i< sensorDataList.size();i++){
					for(int j = 0;j<mSRAssociationList.size(); j++){
						if(sensorDataList.get(i).getCode().equals(mSRAssociationList.get(j).getTrigSrc())){
							mSRAssociationList.get(j).setUserName(sensorDataList.get(i).getUserName());
							mSRAssociationList.get(j).setIconId(sensorDataList.get(i).getIconId());
						}
					}
				}
				ChannelNum = mSRdevice.getChannelNum();
				// The adapter constructor also stores this list in mCRsensorList, which onStop
				// later sends.
				mAlarmSettingAdapter = new AlteTraAlarmSettingAdapter(getActivity(), mSRAssociationList);
				sensor_alarm.setAdapter(mAlarmSettingAdapter);
				isUpdate = false;
			}
		}

		
	}	
	/**
	 * 通道列表
	 */
	public class AlteTraAlarmSettingAdapter extends BaseAdapter{
		private Context mCtx;
		protected Dialog TowDialog;
		public AlteTraAlarmSettingAdapter(Context context, ArrayList<AlteTraCRAssociation> list){

			this.mCtx = context;
			// Writes the outer fragment's field rather than one of its own, so fragment and
			// adapter share one list; null becomes an empty list.
			mCRsensorList = list == null?new ArrayList<AlteTraCRAssociation>():list;
		}
		public void setSensorList(ArrayList<AlteTraCRAssociation> list){

			mCRsensorList = list == null?new ArrayList<AlteTraCRAssociation>():list;
		}

		@Override
		public int getCount() {
			return mCRsensorList == null?0:mCRsensorList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mCRsensorList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// A new row inflates its layout and caches its child views in a ViewHolder tag; a
			// recycled row reuses them.
			if(convertView == null){
				convertView = LayoutInflater.from(mCtx).inflate(R.layout.sensoralarmsetting_item, null);
				mHolder = new ViewHolder();
				mHolder.timeWheel = (TextView) convertView.findViewById(R.id.alarm_wheel);
				mHolder.icon = (ImageView)convertView.findViewById(R.id.alarm_icon);
				mHolder.name = (TextView)convertView.findViewById(R.id.alarm_name);
				mHolder.audioWheel =  (TextView) convertView.findViewById(R.id.alarm_wheel2);
				mHolder.switchBtn = (SwitchButton) convertView.findViewById(R.id.alarm_switchBtn);
				convertView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder) convertView.getTag();
			}
			
			mHolder.timeWheel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
			mHolder.audioWheel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
			
		    mHolder.icon.setImageResource(mCRsensorList.get(position).getIconId()); 
		    mHolder.name.setText(mCRsensorList.get(position).getUserName());
		    
		    mHolder.timeWheel.setText(mCRsensorList.get(position).getControlDelayStatus());
		    
		    // A channel id of "0" shows the close label; any other id is shown as is.
		    if(mCRsensorList.get(position).getSirenChannelId() != null ){
			    if(mCRsensorList.get(position).getSirenChannelId().equals("0")){
			    	mHolder.audioWheel.setText(getResources().getString(R.string.alarm_prefs_close));
			    }else{
			    	mHolder.audioWheel.setText(mCRsensorList.get(position).getSirenChannelId());
			    }
		    }
		    

			// The guard is off while the switch is set from the data, so the listener ignores this
			// change; an enable value of "1" shows checked.
			isUpdateSwitch = false;
		    if(mCRsensorList.get(position).getEnable().equals("1")){
		    	mHolder.switchBtn.setChecked(true);
		    }else{
		    	mHolder.switchBtn.setChecked(false);
		    }
		    isUpdateSwitch = true;
		    
		    final TextView timeWheel = mHolder.timeWheel;
		    final TextView audioWheel = mHolder.audioWheel;
		    
		    // Listeners are set again on every bind, so a recycled row always acts on the item at
		    // its current position.
		    mHolder.timeWheel.setOnClickListener(new View.OnClickListener(){
		    	@Override
		    	public void onClick(View arg0) {
		    		showWheelTowDialog(mCRsensorList.get(position),timeWheel);
		    	}		    	
		    });
		    mHolder.audioWheel.setOnClickListener(new View.OnClickListener(){
		    	@Override
		    	public void onClick(View arg0) {
		    		showWheelDialog(mCRsensorList.get(position),audioWheel);
		    	}		    	
		    });
		    // Writes the item's enable flag from the new state, but only for changes made while
		    // isUpdateSwitch is true.
		    mHolder.switchBtn.setOnCheckedChangeWidgetListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if(isUpdateSwitch){
				      if(!isChecked){				    	  
				    	  mCRsensorList.get(position).setEnable("1");
				      }else{
				    	  mCRsensorList.get(position).setEnable("0");
				      }
					}
				}
			});
	
			return convertView;
		}
		boolean isUpdateSwitch;
		 private void showWheelTowDialog(final AlteTraCRAssociation alteTraSRAssociation,final TextView timeWheel) {
		    	// show() comes before setContentView because AlertDialog sets up its own content
		    	// when first shown, which would replace this layout.
		    	TowDialog = new AlertDialog.Builder(getActivity()).create();
		    	TowDialog.show();
		    	TowDialog.setCanceledOnTouchOutside(false);
		    	Window window = TowDialog.getWindow();
		    	window.setContentView(R.layout.wheel_two_dialog);
		    	Button cancelBtn = (Button) window.findViewById(R.id.custom_dialog_cancel);
				Button okBtn = (Button) window.findViewById(R.id.custom_dialog_ok);

				final WheelView passw_1 = (WheelView)window.findViewById(R.id.passw_1);
				final WheelView passw_2 = (WheelView)window.findViewById(R.id.passw_2);
				// The number wheel lists 0 to 59; the unit wheel uses timeCompany.
				String[] linkageTime = new String[60];
				for(int i = 0;i < 60; i++){
					linkageTime[i] = String.valueOf(i);
				}
				initWheel(passw_1,linkageTime );
				initWheel(passw_2,timeCompany);
				
				okBtn.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(View v) {
						String ageStr = getWheelValue(passw_1);
						int item = passw_2.getCurrentItem();
						// Unit position 1 means minutes and 2 hours, anything else seconds; e.g. 5
						// at position 1 stores "300", and 2 at position 2 stores "7200".
						int time = Integer.parseInt(ageStr);// s
						if(item==1){
							time = Integer.parseInt(ageStr)*60;
						}else if(item==2) {
							time = Integer.parseInt(ageStr)*60*60;
						}
						
						alteTraSRAssociation.setControlDelay(String.valueOf(time));
						timeWheel.setText(alteTraSRAssociation.getControlDelayStatus());
						TowDialog.cancel();
					}
				});

				cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TowDialog.cancel();
					}
				});
		    }
		 
		 public String[] num(String channl){
			 String channlNum = "0";
			 if(channl == null || channl.equals("0")){
				 channlNum = "0";
			 }else{
				 channlNum = channl; 
			 }
			// Builds one entry more than the channel count: index 0 is the close label and index i
			// is the channel label plus i, so "3" gives four entries. Null or "0" gives the close
			// label alone; a non-numeric value makes Integer.valueOf throw.
			int ipAddress =   Integer.valueOf(channlNum);
			String [] alarms = new String [ipAddress+1];
			alarms[0] = getResources().getString(R.string.alarm_prefs_close);
			for(int i = 1;i < ipAddress+1 ; i++){
				alarms[i] = getResources().getString(R.string.alarm_channel)+i;
			}
			return  alarms;
		 }
		 
		 private void showWheelDialog(final AlteTraCRAssociation alteTraSRAssociation,final TextView audioWheel) {
		    	TowDialog = new AlertDialog.Builder(getActivity()).create();
		    	TowDialog.show();
		    	TowDialog.setCanceledOnTouchOutside(false);
		    	Window window = TowDialog.getWindow();
		    	window.setContentView(R.layout.wheel_dialog);
		    	Button cancelBtn = (Button) window.findViewById(R.id.custom_dialog_cancel);
				Button okBtn = (Button) window.findViewById(R.id.custom_dialog_ok);

				final WheelView wheel_passw = (WheelView)window.findViewById(R.id.wheel_passw);
				initWheel(wheel_passw,num(ChannelNum));
				okBtn.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(View v) {
						// The wheel position itself becomes the channel id, so position 0 stores
						// "0", which getView shows as the close label; this row text shows the raw
						// number.
						String mChanne =wheel_passw.getCurrentItem()+"";
						alteTraSRAssociation.setSirenChannelId(mChanne);
						audioWheel.setText(mChanne);
						TowDialog.cancel();
					}
				});

				cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TowDialog.cancel();
					}
				});

		    }	
		
		
		class ViewHolder{
			TextView timeWheel;
			ImageView icon;
			TextView name;
			TextView audioWheel;
			 SwitchButton switchBtn;
		}
	}
	private String getWheelValue(WheelView passw){
		return passw.getCurrentItemValue();
	}
	/**
	 * Each wheel starts at its first entry and does not wrap around.
	 */
	private void initWheel(WheelView passw,String[] strContents){
		passw.setAdapter(new StrericWheelAdapter(strContents));
		passw.setCurrentItem(0);
		passw.setCyclic(false);
		passw.setInterpolator(new AnticipateOvershootInterpolator());
	}

	
	/**
	 * 取得声光报警的相关配置属性
	 * */
	protected void getSirenConfig(String name){

		// Requests the siren settings for the device named by the code over the zwave channel.
		Bundle b = new Bundle();
		b.putString("name", name);		
		String msgbody = BcpMessage.buildActionMessage("get_siren_config",b);
		doSendChat(msgbody,"zwave");	
	}
}
