/*
 * Lists the items of one AlteTraSenceWorkMode for selection, showing icon, name and 12-hour start
 * and end times, and can highlight a chosen row. dataChange copies the work mode's item list. When
 * the adapter was built with the advance option, it also appends one extra item for the last
 * mode_base name with a null duration argument. Rows whose mode has that last name show an arrow
 * instead of times. setPosition picks the highlighted row, and the advance flag changes only when
 * the option was given at construction.
 */
package tv.altetra.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.abviewer.object.AlteTraSenceWorkMode;
import tv.altetra.abviewer.object.AlteTraSenceWorkModeItem;
import tv.altetra.rinch.R;

public class AlteTraSenceModeListAdpter extends BaseAdapter {

	private ArrayList<AlteTraSenceWorkModeItem> mModes = new ArrayList<AlteTraSenceWorkModeItem>();
	private LayoutInflater inflater;
	private AlteTraSenceWorkMode mWorkMode;
	private int mCur_pos;
	private boolean mHasAdavanceOption;
	private boolean mAdvanceModeEnabled;
	private Context mCtx;
	/**
	 * Mode names from R.array.mode_base; only the last entry is used, to pick out the row drawn
	 * with an arrow.
	 */
	private String[] Modes;

	public AlteTraSenceModeListAdpter(Context ctx, AlteTraSenceWorkMode wm) {
		// Without the advance option no extra item is ever appended.
		this(ctx, wm, false);
	}
	
	public AlteTraSenceModeListAdpter(Context ctx, AlteTraSenceWorkMode wm, boolean hasAdvanceOption) {
		mCtx = ctx;
		Modes = mCtx.getResources().getStringArray(R.array.mode_base);
		inflater = LayoutInflater.from(ctx);
		mWorkMode = wm;
		mHasAdavanceOption = hasAdvanceOption;
		dataChange(mWorkMode);
	}
	
	public void enableAdvanceSenceMode(boolean enable) {
		if (mHasAdavanceOption) {
			mAdvanceModeEnabled = enable;
			// Redraws the rows; calls are ignored when the adapter was built without the advance
			// option.
			notifyDataSetChanged();
		}
	}
	
	public boolean isAdvanceSenceModeEnabled() {
		return mAdvanceModeEnabled;
	}

	/**
	 * Does not redraw; call notifyDataSetChanged afterwards to move the highlight.
	 */
	public void setPosition(int cur)
	{
		mCur_pos=cur;
	}
	
	public void dataChange(AlteTraSenceWorkMode workMode) {
		mWorkMode = workMode;
		// A shallow clone, so appending the extra item below leaves the work mode's own list
		// unchanged, while the items themselves stay shared.
		mModes = (ArrayList<AlteTraSenceWorkModeItem>) mWorkMode.
						getModesInfo().clone();
		if (mHasAdavanceOption) {
			String[] names = mCtx.getResources().getStringArray(R.array.mode_base);
			AlteTraSenceWorkModeItem advanceWithoutDuration = 
					new AlteTraSenceWorkModeItem(mCtx, 
							AlteTraManager.getSenceManager(mCtx).getSenceModeCategory()
							.getModeByName(names[names.length-1]),
							null);
			// Appended last, so with the option on getCount is the work mode's item count plus
			// one; each call rebuilds from a fresh clone, so the extra item is never added twice.
			mModes.add(advanceWithoutDuration);
		}
	}

	public int getCount() {
		return mModes.size();
	}

	public Object getItem(int arg0) {
		return mModes.get(arg0);
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	public View getView(int position, View arg1, ViewGroup arg2) {
		View v = inflater.inflate(R.layout.sence_mode_listview, null);
				
		// Only positions 0 to 3 can be highlighted; with mCur_pos at 5 no row is coloured.
		if (position==mCur_pos && mCur_pos < 4)
		{
			v.setBackgroundColor(mCtx.getResources().getColor(R.color.lightblue));
		}
		// Rows whose mode name equals the last mode_base entry get the arrow and no times, and
		// their duration is never read; INVISIBLE keeps the time area's space so the rows stay
		// aligned.
		if (mModes.get(position).getSenceMode().getName().equals(Modes[Modes.length-1])) {
			ImageView icon = (ImageView) v.findViewById(R.id.sence_mode_icon);
			icon.setImageResource(mModes.get(position).getSenceMode().getIcon());
			TextView name = (TextView) v.findViewById(R.id.sence_mode_name);
			name.setText(mModes.get(position).getSenceMode().getName());
			((ImageView) v.findViewById(R.id.scene_right)).setVisibility(View.VISIBLE);
			v.findViewById(R.id.sence_mode_time_layout).setVisibility(View.INVISIBLE);
		} else {
			ImageView icon = (ImageView) v.findViewById(R.id.sence_mode_icon);
			icon.setImageResource(mModes.get(position).getSenceMode().getIcon());
			TextView name = (TextView) v.findViewById(R.id.sence_mode_name);
			name.setText(mModes.get(position).getSenceMode().getName());
			
			((ImageView) v.findViewById(R.id.sence_mode_time_icon)).setImageResource(R.drawable.sence_time);
			TextView timestart = ((TextView) v.findViewById(R.id.sence_mode_time_start));
			TextView timeend = ((TextView) v.findViewById(R.id.sence_mode_time_end));
			
			if(mModes.size() > 0)
			{
				String timeBegin = mModes.get(position).getDuration().getStartTime().format();
				String timeEnd = mModes.get(position).getDuration().getEndTime().format();
				
				// Each conversion is checked separately, so one unparsable time still lets the
				// other show.
				timeBegin = m24to12(timeBegin);
				if (timeBegin!=null) {
					timestart.setText(timeBegin);
				}
				timeEnd = m24to12(timeEnd);
				if (timeEnd!=null) {
					timeend.setText(timeEnd);
				}
			}
		}
		return v;
	}

	// Turns an "HH:mm" time into text with an AM/PM suffix
	private String m24to12(String s24) {
		String s12 = null;
		if (s24 == null) {
			return  null;
		}
		DateFormat df = new SimpleDateFormat("HH:mm");
		Date date;
		try {
			date = df.parse(s24);
			int hour = date.getHours();
			int minute = date.getMinutes();
			// For 23:59 the hour becomes 11, giving 11:59PM; 12:00 gives 12:00PM, 00:00 gives
			// 12:00AM, and 08:30 gives 08:30AM by appending to the input.
			if (hour > 12) {
				hour = hour - 12;
				s12 = pad(hour) + ":" + pad(minute) + "PM";
			} else if (hour == 12) {
				s12 = "12:" + pad(minute) + "PM";
			} else if (hour == 0) {
				s12 = "12:" + pad(minute) + "AM";
			} else {
				s12 = s24 + "AM";
			}
		} catch (ParseException e) {
			// A parse failure is only printed; s12 stays null, and the caller leaves that field's
			// text as inflated.
			e.printStackTrace();
		}
		return s12;
	}

	/**
	 * Zero-pads to two digits, so minute 5 becomes 05.
	 */
	private String pad(int c) {
		return (c >= 10) ? String.valueOf(c) : "0" + String.valueOf(c);
	}
}
