/*
 * Represents one scene mode: a name, a numeric id, an icon resource and a map from sensors to an
 * on/off flag. Ids come from positions in two resource arrays. Base modes take their index in
 * mode_base, and advanced modes take 4 plus their index in mode_advance. The two init overloads
 * derive the id from the name or the name from the id. Inside this class every write to the map
 * goes through updateStatus, which finds an existing entry by sensor code and refreshes it in
 * place.
 */
package tv.altetra.abviewer.object;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.rinch.R;

/**
 * Sence 场景模式
 */
public class AlteTraSenceMode {
	/**
	 * -1 means no id is known yet; update(AlteTraSenceMode) copies the other mode's id only while
	 * this is still -1.
	 */
	private int mID = -1;
	private String mName;
	/**
	 * -1 means no icon was resolved; setName runs the name lookup only while this is still -1.
	 */
	private int mResourceId = -1;
	private HashMap<AlteTraSensor, Boolean> mSensorMap;
	private boolean isAdvanceMode;

	private Context mCtx;

	public AlteTraSenceMode(Context ctx) {
		mCtx = ctx;
		mSensorMap = new HashMap<AlteTraSensor, Boolean>();
	}

	/**
	 * Resolves icon, id and advanced flag from the name, then stores every active sensor from the
	 * sensor manager with its flag off.
	 */
	protected AlteTraSenceMode(Context ctx, String modeName) {
		mCtx = ctx;
		mName = modeName;

		mSensorMap = new HashMap<AlteTraSensor, Boolean>();
		init(mName);
		initSensorStatus();
	}

	/**
	 * Scans mode_base first; a match at index i below 4 gets id i, while index 4 gets an icon but
	 * keeps its current id. mode_advance is scanned only if the base pass found no icon. There
	 * index i gives id 4 + i and sets the advanced flag; for example, the third advanced name
	 * gives id 6 and the travel icon.
	 */
	private void init(String modeName) {
		mResourceId = -1;
		String[] modes = mCtx.getResources().getStringArray(R.array.mode_base);
		int i;
		for (i = 0; i < modes.length; i++) {
			if (mName.equals(modes[i])) {
				if (i == 0) {
					mResourceId = R.drawable.good_morning;
				} else if (i == 1) {
					mResourceId = R.drawable.leave;
				} else if (i == 2) {
					mResourceId = R.drawable.at_home;
				} else if (i == 3) {
					mResourceId = R.drawable.sleep_time;
				} else if (i == 4) {
					mResourceId = R.drawable.advanced_options;
				}
				if (i < 4) {
					mID = i;
				}
				isAdvanceMode = false;
			}
		}
		if (mResourceId == -1) {
			String[] advanceModes = mCtx.getResources().getStringArray(R.array.mode_advance);
			for (i = 0; i < advanceModes.length; i++) {
				if (mName.equals(advanceModes[i])) {
					if (i == 0) {
						mResourceId = R.drawable.home_theater;
					} else if (i == 1) {
						mResourceId = R.drawable.party;
					} else if (i == 2) {
						mResourceId = R.drawable.travel;
					} else if (i == 3) {
						mResourceId = R.drawable.all_disarm;
					} else if (i == 4) {
						mResourceId = R.drawable.my_imorecan;
					}
					mID = 4 + i;
					isAdvanceMode = true;
				}
			}
		}
	}

	/**
	 * Reverse of init(String): ids below 4 take the name at that index of mode_base, and other ids
	 * take mode_advance at id minus 4. For example, id 5 gives the second advanced name and the
	 * party icon. An id with no matching index leaves the name unchanged and the icon at -1.
	 */
	private void init(int mType) {
		mResourceId = -1;
		String[] modes = mCtx.getResources().getStringArray(R.array.mode_base);
		if (mType < 4) {
			for (int i = 0; i < modes.length - 1; i++) {
				if (mType == i) {
					if (i == 0) {
						mResourceId = R.drawable.good_morning;
					} else if (i == 1) {
						mResourceId = R.drawable.leave;
					} else if (i == 2) {
						mResourceId = R.drawable.at_home;
					} else if (i == 3) {
						mResourceId = R.drawable.sleep_time;
					} else if (i == 4) {
						mResourceId = R.drawable.advanced_options;
					}
					mName = modes[i];
					isAdvanceMode = false;
				}
			}
		} else {
			String[] advanceModes = mCtx.getResources().getStringArray(R.array.mode_advance);

			for (int i = 0; i < advanceModes.length; i++) {
				if (mType == (i + 4)) {
					if (i == 0) {
						mResourceId = R.drawable.home_theater;
					} else if (i == 1) {
						mResourceId = R.drawable.party;
					} else if (i == 2) {
						mResourceId = R.drawable.travel;
					} else if (i == 3) {
						mResourceId = R.drawable.all_disarm;
					} else if (i == 4) {
						mResourceId = R.drawable.my_imorecan;
					}
					mName = advanceModes[i];
					isAdvanceMode = true;
				}
			}
		}
	}

	public void initSensorStatus() {
		ArrayList<AlteTraSensor> sensors = AlteTraManager.getSensorManager(mCtx).getAllActivedSensors();
		for (AlteTraSensor s : sensors) {
			// Each entry stores a new AlteTraSensor filled from the manager's sensor through
			// update, not the manager's own object.
			AlteTraSensor sensor = new AlteTraSensor(mCtx);
			sensor.update(s);
			updateStatus(sensor, false);
		}
	}

	public int getId() {
		return mID;
	}

	public void setId(int mid) {
		mID = mid;
		// The name is derived from the id only when none is set, so an existing name is kept even
		// if it does not match the new id.
		if (mName == null) {
			init(mID);
		}
	}

	public int getIcon() {
		return mResourceId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
		// The id and icon are resolved only when no icon is set yet; after that, renaming changes
		// only the name.
		if (mResourceId == -1) {
			init(mName);
		}
	}

	public boolean isAdvanceMode() {
		return isAdvanceMode;
	}

	/**
	 * sensor is enables,if true true is enable,if false is not enabled.
	 * 
	 * @param sensor
	 * @return
	 */
	public boolean isEnabled(AlteTraSensor sensor) {
		// A sensor missing from the map counts as disabled; keys are compared by AlteTraSensor
		// equality.
		return mSensorMap.containsKey(sensor) ? mSensorMap.get(sensor) : false;
	}

	/**
	 * 更新PPCamSenceMode中的接口信息，不改变已经设置好的开关状态
	 * 
	 * @param sensor
	 */
	public void update(AlteTraSensor sensor) {
		AlteTraSensor old = getSensorByCode(sensor.getCode());
		// A sensor with no stored entry for this code is added as disabled.
		boolean flag = old != null && mSensorMap.get(old);
		updateStatus(sensor, flag);
	}

	public void updateStatus(AlteTraSensor sensor, boolean isEnable) {
		// Keeps one entry per sensor code. If a sensor with the same code is already stored, its
		// fields are refreshed from the argument and that same key is put again with the new flag.
		// A null sensor is ignored.
		if (sensor != null) {
			AlteTraSensor old = getSensorByCode(sensor.getCode());
			if (old != null) {
				old.update(sensor);
				mSensorMap.put(old, isEnable);
			} else {
				mSensorMap.put(sensor, isEnable);
			}
		}
	}

	public void clearSensorMap() {
		if (mSensorMap != null && mSensorMap.size() > 0) {
			mSensorMap.clear();
		}
	}

	public void updateStatus(AlteTraSensor sensor, String isEnable) {
		// Only the exact string "1" means enabled; "0" or any other string means disabled.
		updateStatus(sensor, isEnable.equals("1"));
	}

	public HashMap<AlteTraSensor, Boolean> getSensorStatusMap() {
		// Returns the map itself, so writes through it skip the code-based merging in
		// updateStatus.
		return mSensorMap;
	}

	/**
	 * 通过sensor code 获取sensor
	 * 
	 * 利用这个来判断该 code 的sensor是否已经存在
	 * 
	 * @param code
	 * @return
	 */
	public AlteTraSensor getSensorByCode(String code) {
		// Works on a snapshot of the keys and returns the first one whose code equals the
		// argument. Keys without a code are skipped, and a null code argument matches nothing.
		ArrayList<AlteTraSensor> sensors = getAllSensor();
		for (AlteTraSensor sensor : sensors) {
			if (sensor != null && sensor.getCode() != null) {
				if (sensor.getCode().equals(code)) {
					return sensor;
				}
			}
		}
		return null;
	}

	public ArrayList<AlteTraSensor> getAllSensor() {
		// Builds a new list, so callers can iterate it while this map changes; the order is
		// HashMap iteration order, which is unspecified.
		ArrayList<AlteTraSensor> list = new ArrayList<AlteTraSensor>();
		Set<AlteTraSensor> keyset = mSensorMap.keySet();
		Iterator<AlteTraSensor> iterator = keyset.iterator();
		while (iterator.hasNext()) {
			list.add(iterator.next());
		}
		return list;
	}

	/**
	 * 更新接口状态 更新接口信息-开关状态
	 * 
	 * @param mode
	 */
	public void update(AlteTraSenceMode mode) {
		// Name and id are taken from the other mode only while they are unset here. Each of its
		// sensors is then merged with the flag it holds there, and sensors stored only here keep
		// their flags.
		if (mode != null) {
			if (mName == null) {
				setName(mode.getName());
			}
			if (mID == -1) {
				setId(mode.getId());
			}
			ArrayList<AlteTraSensor> sensors = mode.getAllSensor();
			if (sensors != null) {
				for (AlteTraSensor sensor : sensors) {
					updateStatus(sensor, mode.isEnabled(sensor));
				}
			}
		}
	}
}
