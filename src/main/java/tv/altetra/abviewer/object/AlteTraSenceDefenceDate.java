/*
 * Holds one schedule entry's day of week and loop type, each as an index plus a display label. The
 * labels come from string arrays read once from resources at construction. The scene title id is
 * stored as a plain number, and no shown method reads its label array.
 */
package tv.altetra.abviewer.object;

import android.content.Context;

import tv.altetra.rinch.R;

public class AlteTraSenceDefenceDate {
	private String mDayOfWeekView;// 星期
	private int mDayOfWeek;
	private String mLoopTypeView;// 循环类型
	private int mLoopType;
	private String mSceneTimeName;
	private int mSceneTitleId;
	private String[] mWeekList;
	private String[] mSceneTitleIdViewList;
	private String[] mLoopTypeViewList;

	public AlteTraSenceDefenceDate(Context ctx) {
		// The arrays are loaded here so each setter can turn an index into its label without
		// needing a Context.
		mWeekList = ctx.getResources().getStringArray(R.array.entry_list_week);
		mSceneTitleIdViewList = ctx.getResources().getStringArray(R.array.mode_edit_list);
		mLoopTypeViewList = ctx.getResources().getStringArray(R.array.mode_week_edit_list);
	}

	public void setLoopType(int mValue) {
		// The index must lie within mode_week_edit_list; otherwise the lookup throws before either
		// field changes.
		this.mLoopTypeView = mLoopTypeViewList[mValue];
		this.mLoopType = mValue;
	}

	public int getLoopType() {
		return mLoopType;
	}

	public String getLoopTypeView() {
		return mLoopTypeView;
	}

	public void setSceneTitleId(int mValue) {
		this.mSceneTitleId = mValue;
	}

	public int getSceneTitleId() {
		return this.mSceneTitleId;
	}

	public void setDayOfWeek(int mValue) {
		// As with setLoopType, an index outside entry_list_week throws before anything is stored.
		this.mDayOfWeekView = mWeekList[mValue];
		this.mDayOfWeek = mValue;
	}

	public int getDayOfWeek() {
		return this.mDayOfWeek;
	}

	public String getDayOfWeekView() {
		return this.mDayOfWeekView;
	}

}
