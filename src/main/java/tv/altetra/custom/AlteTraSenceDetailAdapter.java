/*
 * Lists the sensors of one scene mode, each row with an icon, a name and a checkbox. dataChange
 * builds the rows from the sensor-status map of the mode that the scene manager holds under
 * mSensorMode's id, while each row's checked state and each checkbox click go through mSensorMode
 * directly. Tapping an icon or a name, or checking an unchecked box, opens the sensor edit
 * fragment through MainActivity; unchecking only disables the sensor in the mode.
 */
package tv.altetra.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.fragment.WulianSenceModeFragment;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.abviewer.object.AlteTraSenceMode;
import tv.altetra.abviewer.object.AlteTraSensor;
import tv.altetra.rinch.R;

/**
 * 编辑传感器设备
 */
public class AlteTraSenceDetailAdapter extends BaseAdapter {
	
	private Context mCtx;
	private ArrayList<AlteTraSenceStatus> mInternalList;
	private AlteTraSenceMode mSensorMode;
	private WulianSenceModeFragment mFragment;

	private LayoutInflater inflater;
	
	private Drawable smallRight; // for select
	private Drawable unsmallRight; // for unselect

	/**
	 * The context must be a MainActivity, because every click handler casts it to one.
	 */
	public AlteTraSenceDetailAdapter(Context ctx, AlteTraSenceMode sensors, WulianSenceModeFragment fragment) {
		this.mCtx = ctx;
		this.mSensorMode = sensors;
		this.mFragment = fragment;
		
		inflater = LayoutInflater.from(ctx);
		
		Resources res = mCtx.getResources();

		unsmallRight = res.getDrawable(R.drawable.edit_small_img_unselected);
		smallRight = res.getDrawable(R.drawable.edit_small_img_selected);
		
		dataChange();
	}
	
	/**
	 * 数据更新
	 */
	public void dataChange() {
		// A fresh list replaces the old one, so repeated calls never duplicate rows; row order
		// follows the HashMap's key iteration, which has no defined order.
		mInternalList = new ArrayList<AlteTraSenceStatus>();
		
		HashMap<AlteTraSensor, Boolean> sensorStatus = AlteTraManager.getSenceManager(mCtx)
				.getSenceModeCategory().getModeById(String.valueOf((mSensorMode.getId()))).getSensorStatusMap();
		Set<AlteTraSensor> sensors = sensorStatus.keySet();
		Iterator<AlteTraSensor> it = sensors.iterator();
		while (it.hasNext()) {
			AlteTraSensor sec = it.next();
			// booleanValue() needs a non-null status for every sensor key.
			mInternalList.add(new AlteTraSenceStatus(sec, sensorStatus.get(sec).booleanValue()));
		}
		
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mInternalList.size();
	}

	@Override
	public Object getItem(int position) {
		return mInternalList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds the row's child views as the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public ImageView icon;
		public TextView name;
		public CheckBox select;
	}

	class AlteTraSenceStatus {
		
		public AlteTraSensor sensor;
		public boolean isSelect;
		
		public AlteTraSenceStatus(AlteTraSensor sensor, boolean isSelect) {
			this.sensor = sensor;
			this.isSelect = isSelect;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		final CheckBox select;
		
		// Only new rows are inflated; a recycled convertView reuses its holder, and all listeners
		// below are set again so they refer to this position and sensor.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.wulian_sence_mode_detaillayout, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.sence_mode_sensor_icon);
			holder.name = (TextView) convertView.findViewById(R.id.sence_mode_sensor_name);
			holder.select = (CheckBox) convertView.findViewById(R.id.sence_mode_sensor_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		select = holder.select;

		final AlteTraSensor sensor = mInternalList.get(position).sensor;
		holder.icon.setImageResource(sensor.getIconId());
		holder.icon.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity ma = (MainActivity) AlteTraSenceDetailAdapter.this.mCtx;
				AlteTraSensor sen = mInternalList.get(position).sensor;
				
				// Open the editing view.
				ma.startSenceDevicesEditFragment(sen, mSensorMode.getId());
			}

		});
		
		holder.name.setText(sensor.getUserName());
		holder.name.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity ma = (MainActivity) AlteTraSenceDetailAdapter.this.mCtx;
				AlteTraSensor sen = mInternalList.get(position).sensor;
				
				// Open the editing view.
				ma.startSenceDevicesEditFragment(sen, mSensorMode.getId());
			}

		});
		
		holder.select.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// By the time onClick runs the CheckBox has already toggled itself, so the branch
				// is chosen from mSensorMode's stored state, not from the box, and the helpers
				// then set the check and the right-hand drawable to match.
				if (mSensorMode.isEnabled(sensor)) {
					// select -> unselect
					mSensorMode.updateStatus(sensor, false);
					unIsCheckedonRadio(select);
				} else {
					// unselect -> select
					isCheckedonRadio(select);
					
					mSensorMode.updateStatus(sensor, true);
					
					// 编辑
					MainActivity ma = (MainActivity) AlteTraSenceDetailAdapter.this.mCtx;
					AlteTraSensor sen = mInternalList.get(position).sensor;
					ma.startSenceDevicesEditFragment(sen, mSensorMode.getId());
				}
			}
		});
		
		// State comes from mSensorMode on every bind, so a recycled row never shows the previous
		// sensor's check or drawable.
		if (mSensorMode.isEnabled(sensor)) {
			holder.select.setChecked(true);
			holder.select.setCompoundDrawablesWithIntrinsicBounds(null, null, smallRight, null);
		} else {
			holder.select.setCompoundDrawablesWithIntrinsicBounds(null, null, unsmallRight, null);
			holder.select.setChecked(false);
		}

		return convertView;
	}

	/**
	 * Shows the selected drawable on the box's right side and checks it; the helper below is its
	 * mirror for the unchecked state.
	 */
	private void isCheckedonRadio(CheckBox cb) {
		cb.setCompoundDrawablesWithIntrinsicBounds(null, null, smallRight, null);
		cb.setChecked(true);
	}

	private void unIsCheckedonRadio(CheckBox cb) {
		cb.setCompoundDrawablesWithIntrinsicBounds(null, null, unsmallRight, null);
		cb.setChecked(false);
	}
}
