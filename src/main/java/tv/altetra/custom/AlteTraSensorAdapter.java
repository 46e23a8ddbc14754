/*
 * Binds a list of AlteTraSensor objects to list-view rows and keeps that list in step with
 * drag-style reordering. remove and insert(info, k) work as a pair. remove records in isInsert
 * whether the list held more than one sensor, and insert(info, k) acts only when it did. After an
 * insert, the moved sensor is re-linked to its new neighbour through the fragment, and the
 * fragment reloads all devices. getView fills each recycled row from the sensor at its position,
 * choosing a switch, on/off buttons or a status label from the sensor's status and code, and sends
 * every click back to the fragment.
 */
package tv.altetra.custom;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tv.altetra.abviewer.SwitchButton;
import tv.altetra.abviewer.fragment.WulianSensorFragment;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.abviewer.object.AlteTraSensor;
import tv.altetra.rinch.R;

public class AlteTraSensorAdapter extends BaseAdapter {
	private Activity context;
	private WulianSensorFragment  mWbf;
	private ArrayList<AlteTraSensor> mSensorList;
	/**
	 * Gate for insert(info, k). It starts true, and remove sets it false when asked to take out
	 * the last remaining sensor, so the matching insert then leaves the list alone.
	 */
	private boolean isInsert=true;
	public AlteTraSensorAdapter(Activity context,WulianSensorFragment  wbf,ArrayList<AlteTraSensor> list){
		this.context=context;
		
		mWbf=wbf;
		// A null list becomes an empty one, so getCount and getView never see null; a non-null
		// list is kept by reference, so the caller's later changes to it show up here.
		if(list == null){
			mSensorList=new ArrayList<AlteTraSensor>();
		}else{
			mSensorList=list;
		}
	}
	
	/**
	 * Replaces the backing list using the constructor's null rule; nothing here notifies the view,
	 * so the list only redraws after a notifyDataSetChanged call.
	 */
	public void setSensorList(ArrayList<AlteTraSensor> list){

		if(list == null){
			mSensorList=new ArrayList<AlteTraSensor>();
		}else{
			mSensorList=list;
		}

	}
	
	public synchronized void remove(AlteTraSensor info){

		// With one sensor left, the item is not removed and isInsert is cleared. With two or more,
		// it is removed if present (matched by equals) and isInsert is set again.
		if(mSensorList.size() == 1){

			isInsert=false;
		}else{
			isInsert=true;
		    if(mSensorList.contains(info)){
		      mSensorList.remove(info);	
		    }
		
		}
		
	}
	
	public synchronized void insert(AlteTraSensor info){

		// An empty list ignores the append, so this overload only grows a list that already holds
		// a sensor.
		if(mSensorList.size()==0){
			
		}else{

		   mSensorList.add(info);
		}
	}
	
	
	/**
	 * Puts info at index k (0 to size). When the sensor has an association id, it moves that
	 * association to the neighbour the sensor now sits beside, then reloads all devices. It does
	 * nothing on an empty list or when the preceding remove kept the last sensor.
	 */
	public synchronized void insert(AlteTraSensor info,int k){
		int size = mSensorList.size();
		if(size==0)
		{

			
		}else{
  	     if(isInsert){
		     AlteTraSensor temp;
		     // Types 0 and 1 link to the sensor before them. With k = 2, index 1 is read before
		     // the add and becomes the partner; with k = 0, index 0 is read but no link is made,
		     // because nothing precedes the new head.
		     if(info.getRelativeType()==0||info.getRelativeType()==1){
		    	 int index = 0;
		    	 if(k > 0)index = k-1;
			     temp =mSensorList.get(index);//sensor just before the insert position

			     mSensorList.add(k, info);
			     if(info.getAssociationId() != null){
			    	// The old association is cancelled before any new one is set, and the beep
			    	// plays whenever an association id exists, even if no new link was made.
			    	mWbf.onSetCancelAssocationDevice(info);//取消上一个关联对象
					 if(k!= 0)mWbf.onSetAssocationDevice(info, temp);
					 mWbf.playBeepSoundAndVibrate();
			     }
		     }
		     else{
		    	 // Other types link to the sensor that will follow them: temp is read at k before
		    	 // the add, so afterwards it sits at k + 1. With size 3 and k = 3, the index falls
		    	 // back to 0 and no link is made, since the sensor went to the end.
		    	 int index = 0;
		    	 if(k < size)index = k;
			     temp =mSensorList.get(index);//sensor currently at the insert position

			     mSensorList.add(k, info);
			     if(info.getAssociationId() != null){
			    	mWbf.onSetCancelAssocationDevice(info);//取消上一个关联对象
					 if(k!= size)mWbf.onSetAssocationDevice(temp, info);
					 mWbf.playBeepSoundAndVibrate();
			     }
		     }
		     // Every insert that passed the gate makes the fragment reload all devices, whether or
		     // not an association changed.
		     mWbf.getAllDevice();
  	     }
		}
	}

	@Override
	public int getCount() {

		return mSensorList.size();
	}

	@Override
	public Object getItem(int position) {

		return mSensorList.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Ids are plain positions, so they change whenever rows are reordered.
		return position;
	}

	@Override


	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Rows are inflated once, and their child views are cached in a ViewHolder tag that
		// recycled rows reuse. Each branch below must therefore reset any visibility, text,
		// background or listener an earlier sensor may have changed.
		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(context);
			convertView = mInflater.inflate(R.layout.wulian_sensor_itemlayout, null);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.FILL_PARENT);
			convertView.setLayoutParams(params);

			viewHolder = new ViewHolder();
			viewHolder.sensoriconLayout= (LinearLayout) convertView.findViewById(R.id.sensoricon_layout);
			viewHolder.sensornicknameLayout= (LinearLayout) convertView.findViewById(R.id.sensornickname_layout);

			viewHolder.sensorStatus=(FrameLayout) convertView.findViewById(R.id.sensor_status);
			viewHolder.icon=(ImageView) convertView.findViewById(R.id.sensor_icon);
			viewHolder.name=(TextView) convertView.findViewById(R.id.sensor_name);
			viewHolder.battery=(ImageView) convertView.findViewById(R.id.sensor_battery);
			viewHolder.nickName=(TextView)convertView.findViewById(R.id.sensor_nickname);
			viewHolder.sSwitch=(SwitchButton)convertView.findViewById(R.id.sensor_switch);
			viewHolder.state=(TextView)convertView.findViewById(R.id.sensor_state);
			viewHolder.connect=(ImageView) convertView.findViewById(R.id.sensor_connect);
			viewHolder.handler=(ImageView) convertView.findViewById(R.id.drag_handle);
			viewHolder.ctBtn= (LinearLayout) convertView.findViewById(R.id.sensor_ctBtn);
			viewHolder.ctOn = (Button) convertView.findViewById(R.id.ct_on);
			viewHolder.ctOff = (Button) convertView.findViewById(R.id.ct_off);
			viewHolder.sensorName= (LinearLayout) convertView.findViewById(R.id.sensoricon_layout);
			// 设置控件集到convertView
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		final String waitingStr = mSensorList.get(position).getWaiting();
		// A sensor waiting for its serial number (waiting "1") is not bound at all, so the row
		// keeps whatever its recycled view last showed.
		if(waitingStr!=null && waitingStr.equals("1")){//等待序列号下来
			
		} else {
			
			final int mIconID = mSensorList.get(position).getIconId();
			viewHolder.icon.setImageResource(mIconID);
			viewHolder.nickName.setText(mSensorList.get(position).getTypeName());
			viewHolder.sSwitch.setChecked(true);	
			final int mBatteryID = mSensorList.get(position).getBatteryIcon();
			// A battery icon of -1 means there is none, and the battery view is hidden.
			if (mBatteryID != -1) {
				viewHolder.battery.setVisibility(View.VISIBLE);
				viewHolder.battery.setImageResource(mBatteryID);
			} else {
				viewHolder.battery.setVisibility(View.GONE);

			}

			final int mConnetID = mSensorList.get(position).getNodeStateIcon();
			viewHolder.connect.setImageResource(mConnetID);

			// A switch appears only for sensors that can be turned on and whose status is known;
			// getStatus must not return null here, since equals is called on it.
			if (true==mSensorList.get(position).canTurnOn()&&!mSensorList.get(position).getStatus().equals("unknown")){
				final int tempP = position;
				viewHolder.sSwitch.setVisibility(View.VISIBLE);
				viewHolder.state.setVisibility(View.GONE);
				viewHolder.ctBtn.setVisibility(View.GONE);
				String mStatus = mSensorList.get(position).getStatus();
				// Status "off" or "0" shows the switch off; any other value shows it on.
				if (mStatus.equals("off") || mStatus.equals("0")) {
					viewHolder.sSwitch.setChecked(false);
				} else {
					viewHolder.sSwitch.setChecked(true);
				}
				// Re-enabled on every bind, because the listener below disables the switch after
				// sending a command until the row is bound again.
				viewHolder.sSwitch.setEnabled(true);

				viewHolder.sSwitch.setOnCheckedChangeWidgetListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						if (isChecked == false) {

							// tempP is resolved when the switch is toggled, so the command goes to
							// whichever sensor occupies that index at that moment.
							mWbf.sendLight("zwave_on", mSensorList.get(tempP).getCode());
						} else {
							mWbf.sendLight("zwave_off", mSensorList.get(tempP).getCode());
						}
						buttonView.setEnabled(false);
					}
				});

			} else {
				viewHolder.sSwitch.setVisibility(View.GONE);
				viewHolder.state.setVisibility(View.VISIBLE);
				// Colour and click listener are reset first, because a recycled row may carry the
				// red sleep colour or a control listener from another sensor.
				viewHolder.state.setTextColor(Color.BLACK);
				viewHolder.state.setOnClickListener(null);
				if (mSensorList.get(position).getStatus().equals("abnormal")) {
					viewHolder.state.setBackgroundResource(R.drawable.abnormal);
					viewHolder.state.setText(R.string.sensordetails_abnormal);
					viewHolder.ctBtn.setVisibility(View.GONE);
				} else if (mSensorList.get(position).getStatus().equals("normal")) {
					viewHolder.state.setBackgroundResource(R.drawable.normal);
					viewHolder.state.setText(R.string.sensordetails_normal);
					viewHolder.ctBtn.setVisibility(View.GONE);
				} else if (mSensorList.get(position).getStatus().equals("unknown")) {
					
					 // Status "unknown" marks a sleeping sensor. The label turns red, and the
					 // icon, battery and connection images are replaced by grey copies the
					 // fragment makes from the same resources.
					 viewHolder.ctBtn.setVisibility(View.GONE);
					 viewHolder.state.setText(R.string.sensor_sleep);
					 viewHolder.state.setTextColor(Color.RED);

					 viewHolder.state.setBackgroundResource(0);

					 Bitmap mIconbitmap = BitmapFactory.decodeResource(context.getResources(), mIconID);
					 Bitmap mIconGreyBmp = mWbf.convertGreyImg(mIconbitmap);
					 viewHolder.icon.setImageBitmap(mIconGreyBmp);

					 if (mSensorList.get(position).getBatteryIcon() != -1) {
						 viewHolder.battery.setVisibility(View.VISIBLE);

						 Bitmap mBatterybitmap = BitmapFactory.decodeResource(context.getResources(), mBatteryID);
						 Bitmap mBatteryGreyBmp = mWbf.convertGreyImg(mBatterybitmap);
						 viewHolder.battery.setImageBitmap(mBatteryGreyBmp);

					 } else {
						 viewHolder.battery.setVisibility(View.GONE);

					 }

					 Bitmap mConnetbitmap = BitmapFactory.decodeResource(context.getResources(), mConnetID);
					 Bitmap mConnetGreyBmp = mWbf.convertGreyImg(mConnetbitmap);
					 viewHolder.connect.setImageBitmap(mConnetGreyBmp);

				 }else{

					 viewHolder.state.setText(mSensorList.get(position).getStatus());
					 // Other statuses show as text, and the code picks the control. indexOf
					 // matches anywhere in the code and the first matching branch wins, so a code
					 // containing both "DM" and "CT" is handled as DM.
					 if(mSensorList.get(position).getCode().indexOf("DM") != -1||mSensorList.get(position).getCode().indexOf("CC") != -1){

						 viewHolder.state.setBackgroundResource(R.drawable.normal);
						 viewHolder.state.setOnClickListener(new View.OnClickListener() {

							 @Override
							 public void onClick(View v) {

								 mWbf.sendDMctrl(mSensorList.get(position));

							 }
						 });
						 viewHolder.ctBtn.setVisibility(View.GONE);

					 }else if(mSensorList.get(position).getCode().indexOf("IR") != -1){

						 viewHolder.state.setBackgroundResource(R.drawable.normal);
						 viewHolder.state.setText("");
						 viewHolder.state.setOnClickListener(new View.OnClickListener() {
							 @Override
							 public void onClick(View v) {
								 mWbf.sendIRctrl(mSensorList.get(position));
							 }
						 });
						 viewHolder.ctBtn.setVisibility(View.GONE);
					 }else if(mSensorList.get(position).getCode().indexOf("RC") != -1){

						 viewHolder.state.setBackgroundResource(R.drawable.normal);
						 // For RC codes, status "2" and "1" map to the two scene labels; any other
						 // value blanks the text.
						 if (mSensorList.get(position).getStatus().equals("2")){
							 viewHolder.state.setText(R.string.sence_defence);
						 } else if (mSensorList.get(position).getStatus().equals("1")){
							 viewHolder.state.setText(R.string.sence_cancel);
						 }else{
							 viewHolder.state.setText("");
						 }
						 viewHolder.ctBtn.setVisibility(View.GONE);
					 }else if(mSensorList.get(position).getCode().indexOf("CT") != -1){

						 // CT codes swap the label for the on/off button pair that is wired up
						 // near the end of getView.
						 viewHolder.ctBtn.setVisibility(View.VISIBLE);
						 viewHolder.sSwitch.setVisibility(View.GONE);
						 viewHolder.state.setVisibility(View.GONE);
						 

					 }else if(mSensorList.get(position).getCode().indexOf("CR") != -1){

						 mSensorList.get(position).getSensorLevelUnits();

						 String index = mSensorList.get(position).getStatus();

						 // CR codes show the fragment's text for the status value, and a click
						 // opens a wheel dialog that is handed the label so it can update it.
						 viewHolder.state.setText(mWbf.getStatusView(index));
						 viewHolder.state.setBackgroundResource(R.drawable.normal);
						 final TextView statusView=viewHolder.state;
						 viewHolder.state.setOnClickListener(new View.OnClickListener() {

							 @Override
							 public void onClick(View v) {
								 mWbf.showWheelDialog(mSensorList.get(position),statusView);
							 }
						 });
						 viewHolder.sSwitch.setVisibility(View.GONE);
						 viewHolder.ctBtn.setVisibility(View.GONE);
					 }else{
						 // Unmatched codes keep the raw status text with no background.
						 viewHolder.ctBtn.setVisibility(View.GONE);

						 viewHolder.state.setBackgroundResource(0);

					 }


					 }
				 }



			// Nickname colour and the status frame are reset before the first-refresh check,
			// because a recycled row may have been altered by it.
			viewHolder.nickName.setTextColor(Color.BLACK);

			viewHolder.sensorStatus.setVisibility(View.VISIBLE);
			if (mSensorList.get(position).getUpdate() != null){
				// Update "0" marks the sensor's first refresh: the type name is replaced by a red
				// notice and the status area is hidden.
				if (mSensorList.get(position).getUpdate().equals("0")){
					viewHolder.nickName.setTextColor(Color.RED);
					viewHolder.nickName.setText(context.getResources().getString(R.string.sensordetails_first));
					viewHolder.sensorStatus.setVisibility(View.GONE);//第一次刷新时不显示状态
				}
			}

			viewHolder.name.setText(mSensorList.get(position).getUserName());


			viewHolder.sensornicknameLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mWbf.showAlertDialog(mSensorList.get(position));
				}
			});

			viewHolder.sensoriconLayout.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {


					// The linkage screen opens only when the sensor manager reports at least one
					// active group list; otherwise the tap does nothing.
					ArrayList<ArrayList<AlteTraSensor>> linkageList = AlteTraManager
							.getSensorManager(context)
							.getAllActivedGrouplistlistSensors();
					if (linkageList.size() > 0) {
						mWbf.startLinkage();
					}

				}
			});


			// These buttons are wired on every bound row but are visible only for CT codes; each
			// click looks up the sensor at this position when pressed.
			viewHolder.ctOn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mWbf.sendLight("zwave_on", mSensorList.get(position).getCode());
				}
			});

			viewHolder.ctOff.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mWbf.sendLight("zwave_off", mSensorList.get(position).getCode());
				}
			});
		}
			return convertView;
		}

		class ViewHolder {
			LinearLayout sensorName;
			LinearLayout ctBtn;
			LinearLayout sensoriconLayout;
			LinearLayout sensornicknameLayout;


			FrameLayout sensorStatus;
			ImageView icon;
			TextView name;
			ImageView battery;
			TextView nickName;
			SwitchButton sSwitch;
			TextView state;
			ImageView connect;
			ImageView handler;
			Button ctOn,ctOff;
		  
		}



	}
