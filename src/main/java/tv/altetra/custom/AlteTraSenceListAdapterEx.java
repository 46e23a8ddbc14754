/*
 * Binds each work-mode item of one AlteTraSenceWorkMode to a list row showing its icon, name,
 * start and end time in 12-hour form, an enable checkbox and a select icon. dataChange reads the
 * items from the work mode, and toggling a row's checkbox writes through mWorkMode.update and then
 * re-reads them. A tap on either time hands both time views, the row position, the list and the
 * work mode to the fragment's showWheelFourDialog. A tap on the select icon opens the mode's
 * detail screen through MainActivity.
 */
package tv.altetra.custom;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.fragment.WulianSenceModeEditFragment;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.abviewer.object.AlteTraSenceMode;
import tv.altetra.abviewer.object.AlteTraSenceWorkMode;
import tv.altetra.abviewer.object.AlteTraSenceWorkModeItem;
import tv.altetra.rinch.R;

public class AlteTraSenceListAdapterEx extends BaseAdapter {

	/**
	 * Replaced on every dataChange; the empty list created here is overwritten in the constructor.
	 */
	private ArrayList<AlteTraSenceWorkModeItem> mModes = new ArrayList<AlteTraSenceWorkModeItem>();
	private LayoutInflater inflater;
	private WulianSenceModeEditFragment mFragment;
	private AlteTraSenceWorkMode mWorkMode;
	private Context mCtx;

	public AlteTraSenceListAdapterEx(Context ctx, WulianSenceModeEditFragment fragment, AlteTraSenceWorkMode wm) {
		mCtx = ctx;
		mFragment = fragment;
		inflater = LayoutInflater.from(ctx);
		mWorkMode = wm;

		
		// Must run after mWorkMode is assigned, because it reads the items from it.
		dataChange();
	}
	
	/**
	 * Does not call notifyDataSetChanged; callers that need the rows redrawn must do that
	 * themselves.
	 */
	public void dataChange() {
		mModes = mWorkMode.getModesInfo();
	}

	public int getCount() {
		return mModes.size();
	}

	public Object getItem(int pos) {
		return mModes.get(pos);
	}

	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * A new row is inflated on every call and the recycled view is ignored, so listeners set below
	 * never carry over from another position.
	 */
	public View getView(final int position, View arg1, ViewGroup arg2) {
		View v = inflater.inflate(R.layout.wulian_sence_mode_listview, null);
		
		ImageView icon = (ImageView) v.findViewById(R.id.sence_mode_icon);
		icon.setImageResource(mModes.get(position).getSenceMode().getIcon());
		
		TextView name = (TextView) v.findViewById(R.id.sence_mode_name);
		name.setText(mModes.get(position).getSenceMode().getName());
		
		ImageView senceModeSelect = (ImageView) v
				.findViewById(R.id.sence_mode_select);
		
		senceModeSelect.setVisibility(View.VISIBLE);
		v.findViewById(R.id.sence_mode_time_layout).setVisibility(View.VISIBLE);
		((ImageView) v
				.findViewById(R.id.sence_mode_time_icon))
				.setImageResource(R.drawable.sence_time);
		
		final TextView timestart = ((TextView) v
				.findViewById(R.id.sence_mode_time_start));
		final TextView timeend = ((TextView) v
				.findViewById(R.id.sence_mode_time_end));
		
		String timeBegin = mModes.get(position).getDuration().getStartTime()
				.format();
		// A null result, from a null or unparsable time, leaves the layout's default text in
		// place.
		timeBegin = m24to12(timeBegin);
		if (timeBegin!=null) {
			timestart.setText(timeBegin);
		}
		timestart.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		timestart.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both time views open the same dialog with the same arguments, whichever one was
				// tapped.
				mFragment.showWheelFourDialog(timestart, timeend, position, mModes, mWorkMode);
			}
		});
		
		String timeEnd = mModes.get(position).getDuration().getEndTime()
				.format();
		timeEnd = m24to12(timeEnd);
		if (timeEnd!=null) {
			timeend.setText(timeEnd);
		}
		timeend.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		timeend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFragment.showWheelFourDialog(timestart, timeend, position, mModes, mWorkMode);
			}
		});
		
		CheckBox cb = (CheckBox) v.findViewById(R.id.sence_mode_enable);
		cb.setVisibility(View.VISIBLE);
		// The listener is attached before setChecked, so if setChecked changes the box from its
		// inflated state the listener runs as well, calling enable and update with the value the
		// item already has.
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mModes.get(position).enable(isChecked);
				mWorkMode.update(mModes.get(position));
				// Re-reads the items from the work mode after update, so later taps index into the
				// refreshed list.
				dataChange();
			}
		});
		cb.setChecked(mModes.get(position).isEnabled());
		
		senceModeSelect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast requires the adapter to be built with a MainActivity context; any other
				// context throws ClassCastException on tap.
				MainActivity ma = (MainActivity) mCtx;
				AlteTraSenceMode mode = mModes.get(position).getSenceMode();
				ma.startSenceDetailFragment(AlteTraManager.getSenceManager(mCtx).getSenceModeCategory(), 1, mode);
			}
		});
		
		return v;
	}
	
	// Turns an "HH:mm" time into text with an AM/PM suffix
	private String m24to12(String s24) {
		// Stays null if parsing fails, which the caller treats as nothing to show.
		String s12 = null;
		if (s24 == null) {
			return  null;
		}
		// Parsing and getHours both use the default time zone, so the hour read back is the one in
		// the text.
		DateFormat df = new SimpleDateFormat("HH:mm");
		Date date;
		try {
			date = df.parse(s24);
			int hour = date.getHours();
			int minute = date.getMinutes();
			// Examples: 14:05 gives hour 2 and 02:05PM, 00:30 gives 12:30AM, 12:15 gives 12:15PM,
			// and 09:40 falls to the last branch, which appends AM to the unchanged input, giving
			// 09:40AM.
			if (hour > 12) {
				hour = hour - 12;
				s12 = pad(hour) + ":" + pad(minute) + "PM";
			} else if (hour == 0) {
				s12 = "12:" + pad(minute) + "AM";
			} else if (hour == 12) {
				s12 = "12:" + pad(minute) + "PM";
			} else {
				s12 = s24 + "AM";
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return s12;
	}

	/**
	 * Zero-pads to two digits: 7 becomes 07, while 10 stays 10.
	 */
	private String pad(int c) {
		return (c >= 10) ? String.valueOf(c) : "0" + String.valueOf(c);
	}
}
