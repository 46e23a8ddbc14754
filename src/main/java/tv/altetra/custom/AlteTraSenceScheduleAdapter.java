/*
 * Shows one row per defence date with its day-of-week text, its loop type text, and the name of
 * the scene time whose title id matches the date's. The constructor and setData both replace a
 * null list with an empty one, so an empty list gives zero rows rather than an error.
 */
package tv.altetra.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tv.altetra.abviewer.fragment.WulianBaseFragment.AlteTraSenceTimeMode;
import tv.altetra.abviewer.object.AlteTraSenceDefenceDate;
import tv.altetra.rinch.R;

public class AlteTraSenceScheduleAdapter extends BaseAdapter {

	private ArrayList<AlteTraSenceDefenceDate> mDefenceDate;
	/**
	 * Searched from start to end for each row to find the scene name; it is not the source of the
	 * adapter's items.
	 */
	private ArrayList<AlteTraSenceTimeMode> TimeMode;
	private LayoutInflater inflater;

	public AlteTraSenceScheduleAdapter(Context ctx, ArrayList<AlteTraSenceDefenceDate> list, ArrayList<AlteTraSenceTimeMode> timeModeList) {
		inflater = LayoutInflater.from(ctx);
		mDefenceDate = list == null ? new ArrayList<AlteTraSenceDefenceDate>()
				: list;
		TimeMode = timeModeList == null ? new ArrayList<AlteTraSenceTimeMode>()
				: timeModeList;
	}

	public int getCount() {
		return mDefenceDate.size();
	}

	public Object getItem(int pos) {
		return mDefenceDate.get(pos);
	}

	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * Inflates a fresh row on every call; the recycled view is not reused.
	 */
	public View getView(int position, View arg1, ViewGroup arg2) {
		View v = inflater.inflate(R.layout.wulian_sence_time_setting, null);
		TextView title = ((TextView)v.findViewById(R.id.defence_date_title));
		TextView sceneId = ((TextView)v.findViewById(R.id.defence_scene_title_id));
		TextView loopType = ((TextView)v.findViewById(R.id.defence_loop_type));
		title.setText(mDefenceDate.get(position).getDayOfWeekView());
		if (TimeMode != null) {
			// The loop does not stop at a match, so if several entries share a title id the last
			// one's name is shown; if none match, the scene text stays as inflated.
			for (int i = 0; i < TimeMode.size(); i++)
			{
				if (TimeMode.get(i).getSceneTitleId() == mDefenceDate.get(position).getSceneTitleId())
				{
					sceneId.setText(TimeMode.get(i).getSceneTimeName());
				}
			}
		}
		loopType.setText(mDefenceDate.get(position).getLoopTypeView());
		return v;
	}

	/**
	 * Swaps the lists without calling notifyDataSetChanged, so the caller must trigger the redraw.
	 */
	public void setData(ArrayList<AlteTraSenceDefenceDate> l, ArrayList<AlteTraSenceTimeMode> timeModeList) {
		mDefenceDate = l == null ? new ArrayList<AlteTraSenceDefenceDate>() : l;
		TimeMode = timeModeList == null ? new ArrayList<AlteTraSenceTimeMode>() : timeModeList;
	}

}
