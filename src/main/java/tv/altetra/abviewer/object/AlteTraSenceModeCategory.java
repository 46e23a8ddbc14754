/*
 * Builds one AlteTraSenceMode per name in mode_base and mode_advance, in array order, and keeps
 * them in two lists. Modes can be looked up by name or by id. It also records the active advanced
 * mode and notifies registered listeners each time one is activated.
 */
package tv.altetra.abviewer.object;

import android.content.Context;

import java.util.ArrayList;

import tv.altetra.rinch.R;

public class AlteTraSenceModeCategory {

	private ArrayList<AlteTraSenceMode> mAdvanceModes;
	private ArrayList<AlteTraSenceMode> mBaseModes;
	private String mName;
	private ArrayList<IPPCamAdvanceModeListener> mListeners;
	private AlteTraSenceMode mActivedAdvanceMode;
	private Context mCtx;

	public AlteTraSenceModeCategory(Context ctx) {
		mCtx = ctx;
		mBaseModes = new ArrayList<AlteTraSenceMode>();
		mAdvanceModes = new ArrayList<AlteTraSenceMode>();
		mListeners = new ArrayList<IPPCamAdvanceModeListener>();

		// Each mode is built with the protected constructor, which reads the active sensors, so
		// construction depends on the sensor manager.
		init();
	}

	private void init() {
		String[] modes = mCtx.getResources().getStringArray(R.array.mode_base);
		String[] advanceModes = mCtx.getResources().getStringArray(R.array.mode_advance);

		for (String mode : modes) {
			AlteTraSenceMode ppMode = new AlteTraSenceMode(mCtx, mode);
			mBaseModes.add(ppMode);
		}

		for (String mode : advanceModes) {
			AlteTraSenceMode ppMode = new AlteTraSenceMode(mCtx, mode);
			mAdvanceModes.add(ppMode);
		}
	}

	public void addAdvanceSenceModeSelectedListener(IPPCamAdvanceModeListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeAdvanceSenceModeSelectedListener(IPPCamAdvanceModeListener listener) {
		mListeners.remove(listener);
	}

	public AlteTraSenceMode getModeByName(String name) {
		for (AlteTraSenceMode mode : mBaseModes) {
			// Base modes are searched first, so a name that appears in both arrays resolves to the
			// base mode.
			if (mode.getName().equals(name)) {
				return mode;
			}
		}

		for (AlteTraSenceMode mode : mAdvanceModes) {
			if (mode.getName().equals(name)) {
				return mode;
			}
		}
		return null;
	}

	public void updateSenceMode(AlteTraSenceMode mode) {
		// A stored mode with the same id is expected. That stored instance is updated in place
		// from the argument, and the loops below put that same object back at its own index.
		AlteTraSenceMode pMode = getModeById(String.valueOf(mode.getId()));
		pMode.update(mode);

		for (AlteTraSenceMode m : mBaseModes) {
			if (m.getId() == pMode.getId()) {
				mBaseModes.set(mBaseModes.indexOf(m), pMode);
				return;
			}
		}

		for (AlteTraSenceMode m : mAdvanceModes) {
			if (m.getId() == pMode.getId()) {
				mAdvanceModes.set(mAdvanceModes.indexOf(m), pMode);
				return;
			}
		}
	}

	public AlteTraSenceMode getModeById(String id) {
		if (id == null || id.length() == 0) {
			return null;
		}

		// A non-numeric id throws NumberFormatException, while null or empty returns null before
		// parsing.
		int sid = Integer.valueOf(id);
		for (AlteTraSenceMode mode : mBaseModes) {
			if (mode.getId() == sid) {
				return mode;
			}
		}

		for (AlteTraSenceMode mode : mAdvanceModes) {
			if (mode.getId() == sid) {
				return mode;
			}
		}
		return null;
	}

	public ArrayList<AlteTraSenceMode> getBaseModes() {
		return mBaseModes;
	}

	public ArrayList<AlteTraSenceMode> getAdvanceModes() {
		return mAdvanceModes;
	}

	public void activeAdvanceMode(AlteTraSenceMode mode) {
		// The field is set before the listeners run, in registration order, so
		// getActivedAdvanceMode already returns the new mode inside a callback.
		mActivedAdvanceMode = mode;
		for (IPPCamAdvanceModeListener l : mListeners) {
			l.onAdvanceSenceModeSelectedListener(mode);
		}
	}

	public AlteTraSenceMode getActivedAdvanceMode() {
		return mActivedAdvanceMode;
	}
}
