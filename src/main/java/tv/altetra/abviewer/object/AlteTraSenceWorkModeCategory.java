/*
 * Holds the list of work modes and which one is active. At construction it builds one preset per
 * entry of mode_edit_list except the last, covering the base modes with fixed daily time ranges,
 * and makes the first preset active. New schedules use the same ranges with every item disabled,
 * or take a caller's item list. Lookup is by name and deletion by object.
 */
package tv.altetra.abviewer.object;

import android.content.Context;

import java.util.ArrayList;

import tv.altetra.rinch.R;

public class AlteTraSenceWorkModeCategory {

	private ArrayList<AlteTraSenceWorkMode> mCustomModes = new ArrayList<AlteTraSenceWorkMode>();
	private AlteTraSenceWorkMode mActivedMode;
	private Context mCtx;
	private AlteTraSenceModeCategory mModeCategory;

	protected AlteTraSenceWorkModeCategory(Context ctx, AlteTraSenceModeCategory modeCategory) {
		mCtx = ctx;
		mModeCategory = modeCategory;
		initDefaultModes();
	}

	private void initDefaultModes() {
		String[] defaults = mCtx.getResources().getStringArray(R.array.mode_edit_list);
		ArrayList<AlteTraSenceMode> modes = mModeCategory.getBaseModes();
		// Built-in modes get ids from their position in mode_edit_list and are added to
		// mCustomModes; only the first becomes the active mode, and only if none is active yet.
		// The list's last entry is the label of the "add" page, not a mode.
		String name = "";
		for (int i = 0; i < defaults.length - 1; i++) {
			name = defaults[i];
			AlteTraSenceWorkMode wm = new AlteTraSenceWorkMode(mCtx, name);
			// Only the first four base modes get items, with item id equal to the position c. The
			// ranges are 07:00–08:30, 08:30–18:30, 18:30–22:30 and 22:30–07:00, and the last one
			// ends at an earlier clock time than it starts. Preset items start enabled.
			for (int c = 0; c < modes.size(); c++) {
				if (c == 0) {
					wm.add(new AlteTraSenceWorkModeItem(mCtx, modes.get(c), new AlteTraDuration(new AlteTraTime(7, 0), new AlteTraTime(8, 30)), true, c));
				} else if (c == 1) {
					wm.add(new AlteTraSenceWorkModeItem(mCtx, modes.get(c), new AlteTraDuration(new AlteTraTime(8, 30), new AlteTraTime(18, 30)), true, c));
				} else if (c == 2) {
					wm.add(new AlteTraSenceWorkModeItem(mCtx, modes.get(c), new AlteTraDuration(new AlteTraTime(18, 30), new AlteTraTime(22, 30)), true, c));
				} else if (c == 3) {
					wm.add(new AlteTraSenceWorkModeItem(mCtx, modes.get(c), new AlteTraDuration(new AlteTraTime(22, 30), new AlteTraTime(7, 0)), true, c));
				}
			}
			// The preset's id is its index in mode_edit_list, which equals its position in
			// mCustomModes because presets are added to an empty list.
			wm.setID(i);
			mCustomModes.add(wm);
			if (i == 0 && mActivedMode == null) {
				mActivedMode = wm;
			}
		}
	}

	public ArrayList<AlteTraSenceWorkMode> getCustomModes() {
		return mCustomModes;
	}

	public void createDefaultCustomMode(String name) {
		ArrayList<AlteTraSenceMode> modes = mModeCategory.getBaseModes();
		AlteTraSenceWorkMode wm = new AlteTraSenceWorkMode(mCtx, name);
		for (int c = 0; c < modes.size(); c++) {
			if (c == 0) {
				wm.add(new AlteTraSenceWorkModeItem(mCtx, modes.get(c), new AlteTraDuration(new AlteTraTime(7, 0), new AlteTraTime(8, 30)), false, c));
			} else if (c == 1) {
				wm.add(new AlteTraSenceWorkModeItem(mCtx, modes.get(c), new AlteTraDuration(new AlteTraTime(8, 30), new AlteTraTime(18, 30)), false, c));
			} else if (c == 2) {
				wm.add(new AlteTraSenceWorkModeItem(mCtx, modes.get(c), new AlteTraDuration(new AlteTraTime(18, 30), new AlteTraTime(22, 30)), false, c));
			} else if (c == 3) {
				wm.add(new AlteTraSenceWorkModeItem(mCtx, modes.get(c), new AlteTraDuration(new AlteTraTime(22, 30), new AlteTraTime(7, 0)), false, c));
			}
		}
		// The id comes from the current list size, for example 3 when three schedules exist, not
		// from the highest id in use.
		wm.setID(mCustomModes.size());
		mCustomModes.add(wm);
	}

	public void createCustomMode(String name, ArrayList<AlteTraSenceWorkModeItem> items) {
		AlteTraSenceWorkMode wm = new AlteTraSenceWorkMode(mCtx, name);

		// The caller's list becomes the schedule's own item list, and no id is assigned here.
		wm.add(items);

		mCustomModes.add(wm);
	}

	public void deleteCustomMode(AlteTraSenceWorkMode mode) {
		if (mCustomModes.contains(mode)) {
			mCustomModes.remove(mode);
		}
	}

	public void activeMode(AlteTraSenceWorkMode mode) {
		// Membership in mCustomModes is not checked, and deleteCustomMode does not reset this
		// field.
		mActivedMode = mode;
	}

	public AlteTraSenceWorkMode getSenceMode(String name) {
		for (AlteTraSenceWorkMode mode : mCustomModes) {
			// The first schedule in list order whose name matches is returned.
			if (mode.getName().equals(name)) {
				return mode;
			}
		}
		return null;
	}

	public AlteTraSenceWorkMode getActivedMode() {
		return mActivedMode;
	}

}
