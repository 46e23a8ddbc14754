/*
 * Pairs a 1-based day index with a work mode and looks up the day's title from
 * R.array.entry_list_week once, at construction.
 */
package tv.altetra.abviewer.object;

import android.content.Context;

import tv.altetra.rinch.R;

public class AlteTraDayWorkMode
{
	private Context mCtx;
	private int mIndex=1;
	private AlteTraSenceWorkMode mMode;
	
	private String mFormatTitle;
	
	public AlteTraDayWorkMode(Context c, int index, AlteTraSenceWorkMode mode)
	{
		mCtx = c;
		mIndex = index;
		mMode = mode;
		init();
	}
	
	private void init()
	{
		String[] weeks = mCtx.getResources().getStringArray(R.array.entry_list_week);
		// Index 1 reads the first entry. An index of 0 or one past the array length throws here.
		mFormatTitle = weeks[mIndex - 1];
	}
	
	public int getIndex()
	{
		return mIndex;
	}
	
	public String getTitle()
	{
		return mFormatTitle;
	}
	
	public void setWorkMode(AlteTraSenceWorkMode mode)
	{
		mMode = mode;
	}
	
	public AlteTraSenceWorkMode getWorkMode()
	{
		return mMode;
	}
	@Override
	public boolean equals(Object o)
	{
		boolean ret = false;
		// Equality compares titles only; index and work mode are ignored. List lookups such as
		// indexOf rely on this.
		if(o!=null && o instanceof AlteTraDayWorkMode)
		{
			AlteTraDayWorkMode mode = (AlteTraDayWorkMode)o;
			ret = mode.getTitle().equals(this.getTitle());
		}
		return ret;
	}
	
}
