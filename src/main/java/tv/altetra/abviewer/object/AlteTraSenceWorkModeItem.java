/*
 * Ties one scene mode to a time range, an on/off flag and an id within a work mode. The flag is
 * kept as the string "1" or "0", so it can be set from a boolean or from a raw string. When no
 * mode is attached, setID resolves one from the id through the sence manager's category.
 */
package tv.altetra.abviewer.object;

import android.content.Context;

import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.rinch.R;

/**
 * 模式数据表-子项
 */
public class AlteTraSenceWorkModeItem {
	private AlteTraSenceMode mMode;
	private AlteTraDuration mDuration;
	private String mIsEnabled;
	private Context mCtx;
	private int mID;

	/**
	 * Defaults to 07:00–08:30, enabled, id 0, and no mode until setID attaches one.
	 */
	public AlteTraSenceWorkModeItem(Context ctx) {
		mCtx = ctx;
		mDuration = new AlteTraDuration(new AlteTraTime(7, 0), new AlteTraTime(8, 30));
		mIsEnabled = "1";
	}

	public AlteTraSenceWorkModeItem(Context ctx, AlteTraSenceMode m, AlteTraDuration d) {
		this(ctx, m, d, false, 0);
	}

	public AlteTraSenceWorkModeItem(Context ctx,AlteTraSenceMode m, AlteTraDuration d, boolean isEnabled, int id) {
		mCtx = ctx;
		mMode = m;
		mDuration = d;
		mIsEnabled = isEnabled ? "1" : "0";
		mID = id;
	}

	public AlteTraSenceMode getSenceMode() {
		return mMode;
	}

	public void setID(int id) {
		mID = id;
		// Ids from 0 to two below mode_base's length take that base name, and id 4 + i takes
		// advanced name i. For example, id 5 gives the second advanced name; other ids leave the
		// mode null.
		if (mMode == null) {
			String[] modes = mCtx.getResources().getStringArray(R.array.mode_base);
			String[] advanceModes = mCtx.getResources().getStringArray(R.array.mode_advance);
			for (int i = 0; i < modes.length - 1; i++) {
				if (mID == i) {
					mMode = AlteTraManager.getSenceManager(mCtx).getSenceModeCategory().getModeByName(modes[i]);
					return;
				}
			}
			for (int i = 0; i < advanceModes.length - 1; i++) {
				if (mID == i + 4) {
					mMode = AlteTraManager.getSenceManager(mCtx).getSenceModeCategory().getModeByName(advanceModes[i]);
					return;
				}
			}
		}
	}

	public int getID() {
		return mID;
	}

	public AlteTraDuration getDuration() {
		return mDuration;
	}

	public boolean isEnabled() {
		// Any other flag, including one set through enable(String), reads as disabled.
		return mIsEnabled.equals("1");
	}

	public String getEnableFlag() {
		return mIsEnabled;
	}

	public void enable(boolean isEnable) {
		mIsEnabled = isEnable ? "1" : "0";
	}

	public void enable(String isEnable) {
		mIsEnabled = isEnable;
	}

	public void updateDuration(AlteTraDuration d) {
		mDuration = d;
	}

	public void update(AlteTraSenceWorkModeItem item) {
		if (mMode == null) {
			mMode = item.getSenceMode();
		}
		mDuration = item.getDuration();
		// Duration, id and flag are copied unconditionally, and the other item's duration object
		// is shared, not copied.
		mID = item.getID();
		mIsEnabled = item.getEnableFlag();
	}
}
