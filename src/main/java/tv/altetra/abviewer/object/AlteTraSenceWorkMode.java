/*
 * Holds a named, numbered schedule as a list of AlteTraSenceWorkModeItem entries. An item's id
 * marks its slot, so adding an item whose id is already present merges it into the existing entry
 * instead of appending it.
 */
package tv.altetra.abviewer.object;

import android.content.Context;

import java.util.ArrayList;

/**
 * 模式组合处理成员
 */
public class AlteTraSenceWorkMode {
	private int mID;
	private String mName;
	private ArrayList<AlteTraSenceWorkModeItem> mModes = new ArrayList<AlteTraSenceWorkModeItem>();

	public AlteTraSenceWorkMode(Context ctx) {
		this(ctx, null);
	}

	public AlteTraSenceWorkMode(Context ctx, String name) {
		mName = name;
		setName(name);
	}

	public void setID(int id) {
		mID = id;
	}

	public int getID() {
		return mID;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void add(AlteTraSenceWorkModeItem item) {
		// An item whose ID is already held updates that entry, as updateInfo matches by getID;
		// any other item is added.
		if (containsID(item)) {
			updateInfo(item);
		} else {
			mModes.add(item);
		}
	}

	private boolean containsID(AlteTraSenceWorkModeItem item) {
		for (AlteTraSenceWorkModeItem data : mModes) {
			if (item.getID() == data.getID()) {
				return true;
			}
		}
		return false;
	}

	public void updateInfo(AlteTraSenceWorkModeItem item) {
		for (AlteTraSenceWorkModeItem data : mModes) {
			if (item.getID() == data.getID()) {
				data.update(item);
				break;
			}
		}
	}

	public void add(ArrayList<AlteTraSenceWorkModeItem> items) {
		if (items != null) {
			// The given list itself becomes the item list, with no copy, so later changes made by
			// either side are shared; a null argument leaves the list unchanged.
			mModes = items;
		}
	}

	public void remove(AlteTraSenceWorkModeItem item) {
		// Matches by object equality, unlike add(item), which matches by id.
		if (mModes.contains(item)) {
			mModes.remove(item);
		}
	}

	public void update(AlteTraSenceWorkModeItem item) {
		add(item);
	}

	public ArrayList<AlteTraSenceWorkModeItem> getModesInfo() {
		return mModes;
	}

}
