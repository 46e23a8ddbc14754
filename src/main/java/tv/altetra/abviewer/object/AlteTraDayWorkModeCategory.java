/*
 * Holds the per-day work modes in a list, along with the work-mode category it was created with.
 * Callers fill the list through getDayWorkModes, which returns the live list.
 */
package tv.altetra.abviewer.object;

import android.content.Context;

import java.util.ArrayList;

/**
 * INDEX constants run Sunday=1 to Saturday=7, matching the 1-based index in AlteTraDayWorkMode.
 */
public class AlteTraDayWorkModeCategory
{
	public static final int INDEX_SUNDAY=1;
	public static final int INDEX_MONDAY =2;
	public static final int INDEX_TUESDAY =3;
	public static final int INDEX_WEDNESDAY =4;
	public static final int INDEX_THURSDAY =5;
	public static final int INDEX_FRIDAY =6;
	public static final int INDEX_SATURDAY =7;
	
	private Context ctx;
	private ArrayList<AlteTraDayWorkMode> allModes = new ArrayList<AlteTraDayWorkMode>();
	
	private AlteTraSenceWorkModeCategory swmCategory;
	
	public AlteTraDayWorkModeCategory(Context ctx, AlteTraSenceWorkModeCategory swmCategory)
	{
		this.ctx = ctx;
		this.swmCategory = swmCategory;
	}
	
	public ArrayList<AlteTraDayWorkMode> getDayWorkModes()
	{
		return allModes;
	}
	
	/**
	 * Swaps the argument into the slot of the stored mode with the same title, which keeps the
	 * list order. If no such mode is stored, indexOf gives -1 and set throws.
	 */
	public void update(AlteTraDayWorkMode mode)
	{
		int oldObjectIndex = allModes.indexOf(mode);
		allModes.set(oldObjectIndex, mode);
	}
}
