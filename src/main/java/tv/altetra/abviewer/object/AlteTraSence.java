/*
 * Builds and owns three linked category objects from one Context. The scene-mode category comes
 * first because the work-mode category is constructed with it, and the day-work-mode category is
 * then constructed with the work-mode category. The getters return these same instances.
 */
package tv.altetra.abviewer.object;

import android.content.Context;

public class AlteTraSence
{
	private Context mCtx;
	private AlteTraSenceModeCategory mSenceModeCategory;
	private AlteTraSenceWorkModeCategory mWorkModeCategory;
	private AlteTraDayWorkModeCategory mDayworkModesCategory;
	
	public AlteTraSence (Context ctx)
	{
		mCtx = ctx;
		mSenceModeCategory = new AlteTraSenceModeCategory(ctx);
		mWorkModeCategory = new AlteTraSenceWorkModeCategory(ctx, mSenceModeCategory);
		mDayworkModesCategory = new AlteTraDayWorkModeCategory(ctx, mWorkModeCategory);
	}
	
	@Override
	public String toString() {return "AlteTra Sence";}
	
	public AlteTraSenceModeCategory getSenceModeCategory(){return mSenceModeCategory;}
	
	public AlteTraSenceWorkModeCategory getWorkModeCategory()
	{
		return mWorkModeCategory;
	}
	
	public AlteTraDayWorkModeCategory getDayWorkodeCategory()
	{
		return mDayworkModesCategory;
	}
}
