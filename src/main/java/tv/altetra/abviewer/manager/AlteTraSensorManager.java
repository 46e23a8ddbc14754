/*
 * Keeps in-memory lists of sensors, sensor groups, defence dates, defence time modes and IR
 * devices. Every public method except getAllSupportedSensors is synchronized on the manager. Most
 * add methods first remove an equal element and then append the new one, so the element type's
 * equals decides what counts as a duplicate, and a replaced item moves to the end. Getters return
 * the live lists, not copies, so callers see later changes.
 */
package tv.altetra.abviewer.manager;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import tv.altetra.abviewer.fragment.WulianBaseFragment;
import tv.altetra.abviewer.object.AlteTraIRdevice;
import tv.altetra.abviewer.object.AlteTraSenceData;
import tv.altetra.abviewer.object.AlteTraSenceDefenceDate;
import tv.altetra.abviewer.object.AlteTraSensor;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;

public class AlteTraSensorManager {

	private static final Log LOG = Log.getLog();
	private Context mCtx;

	private ArrayList<AlteTraSensor> allSensors = new ArrayList<AlteTraSensor>();
	/**
	 * Elements are whole lists, so ArrayList.equals applies: two groups are duplicates when they
	 * hold equal sensors in the same order.
	 */
	private ArrayList<ArrayList<AlteTraSensor>> grouplistlist = new ArrayList<ArrayList<AlteTraSensor>>();
	private ArrayList<AlteTraSenceDefenceDate> mDefenceDateList = new ArrayList<AlteTraSenceDefenceDate>();
	private ArrayList<WulianBaseFragment.AlteTraSenceTimeMode> mDefenceTimeModeList = new ArrayList<WulianBaseFragment.AlteTraSenceTimeMode>();
	private ArrayList<AlteTraIRdevice> mIRdeviceList = new ArrayList<AlteTraIRdevice>();

	protected AlteTraSensorManager(Context ctx) {
		mCtx = ctx;
	}

	/**
	 * Shared by the name and code lookups. Null or empty input skips the search entirely.
	 */
	private boolean verifyName(String name) {
		return name != null && name.length() != 0;
	}

	/**
	 * Empties only allSensors; the group, defence and IR lists have their own clear methods.
	 */
	public synchronized void clear() {
		allSensors.clear();
	}

	/**
	 * Merges instead of duplicating. When an equal sensor is already stored, the stored sensor
	 * with the same code is updated in place from the argument. If no stored code matches, the
	 * argument is appended. A null argument is ignored.
	 */
	public synchronized void add(AlteTraSensor sensor) {
		if (sensor != null) {
			Log.d("AlteTra","new sensor:"+ sensor.getCode());
			if (allSensors.contains(sensor)) {
				AlteTraSensor existing = getSensorByCode(sensor.getCode());
				if (existing != null) {
					existing.update(sensor);
					allSensors.set(allSensors.indexOf(existing), existing);
					return;
				}
			}
			allSensors.add(sensor);
		}
	}
	
	/**
	 * The old equal sensor is discarded, not updated as in add. The list belongs to the caller,
	 * not to this manager.
	 */
	public synchronized void addSensor(ArrayList<AlteTraSensor> childlistlist, AlteTraSensor sensor){
		Log.d("AlteTra","new sensor:"+ sensor.getCode());
		if (childlistlist.contains(sensor)) {
			childlistlist.remove(sensor);
		}
		childlistlist.add(sensor);
	}
	
	public synchronized void addAllSensor(ArrayList<AlteTraSensor> list) 
	{
			if (grouplistlist.contains(list)) {
				grouplistlist.remove(list);
			}
			grouplistlist.add(list);
	}

	public synchronized ArrayList<AlteTraSensor> getAllActivedSensors() {
		return allSensors;
	}
	
	public synchronized ArrayList<ArrayList<AlteTraSensor>> getAllActivedGrouplistlistSensors(){
		return grouplistlist;
	}

	/**
	 * Unlike getSensorByCode, a miss creates a sensor with this name and appends it to allSensors.
	 * Synchronized on the manager, like add() and clear().
	 */
	public synchronized AlteTraSensor getSensorByName(String name) {
		// Null or empty names return null and create nothing.
		if (verifyName(name)) {
			for (AlteTraSensor sensor : allSensors) {
				if (sensor.getShowName().equals(name)) {
					return sensor;
				}
			}
			// create new sensor
			AlteTraSensor sensorNew = new AlteTraSensor(mCtx);
			sensorNew.setShowName(name);
			allSensors.add(sensorNew);
			return sensorNew;
		}
		return null;
	}

	/**
	 * Returns the first sensor whose code equals the argument, or null; unlike getSensorByName it
	 * never adds.
	 */
	public synchronized AlteTraSensor getSensorByCode(String code) {
		if (verifyName(code)) {
			for (AlteTraSensor sensor : allSensors) {
				if (sensor.getCode().equals(code))
					return sensor;
			}
		}
		return null;
	}

	/**
	 * Builds a fresh list on every call, with one new sensor per R.array.sensor_list entry in
	 * array order, named by that entry. None of these sensors is added to allSensors, and no
	 * shared list is touched.
	 */
	public ArrayList<AlteTraSensor> getAllSupportedSensors() {
		String[] sensors = mCtx.getResources().getStringArray(
				R.array.sensor_list);
		ArrayList<AlteTraSensor> list = new ArrayList<AlteTraSensor>();
		for (String name : sensors) {
			AlteTraSensor sensor = new AlteTraSensor(mCtx);
			sensor.setShowName(name);
			list.add(sensor);
		}
		return list;
	}
	
	public synchronized void clearAllSensor(){
		if(grouplistlist!=null && grouplistlist.size()>0){
			grouplistlist.clear();
		}
	}

//--------------------------Defence date list---------------------------
	public synchronized void addDefenceDateList(AlteTraSenceDefenceDate mDefenceDateInfo) {
		if (mDefenceDateList.contains(mDefenceDateInfo)) {
			mDefenceDateList.remove(mDefenceDateInfo);
		}
		mDefenceDateList.add(mDefenceDateInfo);
	}

	public synchronized void addDefenceTimeModeList(WulianBaseFragment.AlteTraSenceTimeMode mInfo) {
		if (mDefenceTimeModeList.contains(mInfo)) {
			mDefenceTimeModeList.remove(mInfo);
		}
		mDefenceTimeModeList.add(mInfo);
	}

	public synchronized ArrayList<AlteTraSenceDefenceDate> getDefenceDateList() {
		return mDefenceDateList;
	}

	public synchronized ArrayList<WulianBaseFragment.AlteTraSenceTimeMode> getDefenceTimeModeList() {
		return mDefenceTimeModeList;
	}

	/**
	 * Clears both defence lists together. The size checks only skip lists that are already empty.
	 */
	public synchronized void clearDefenceList() {
		if (mDefenceDateList != null && mDefenceDateList.size() > 0) {
			mDefenceDateList.clear();
		}
		if (mDefenceTimeModeList != null && mDefenceTimeModeList.size() > 0) {
			mDefenceTimeModeList.clear();
		}
	}
	
	
	/**
	 * Uses the same remove-then-append as addSensor, on a caller-supplied list. AlteTraSenceData
	 * equality compares show names, so an entry with the same show name is replaced.
	 */
	public synchronized void addScene(ArrayList<AlteTraSenceData> childlist, AlteTraSenceData mSceneTemp) 
	{
		if (childlist.contains(mSceneTemp)) {
			childlist.remove(mSceneTemp);
		}
		childlist.add(mSceneTemp);
	}
	public synchronized void addIRdeviceList(AlteTraIRdevice mIRdevice)
	{
		if(mIRdeviceList.contains(mIRdevice)){
			mIRdeviceList.remove(mIRdevice);
		}
		mIRdeviceList.add(mIRdevice);
	}
	public synchronized void IRdeviceListClear(){
		if(mIRdeviceList!=null && mIRdeviceList.size()>0){
			mIRdeviceList.clear();
		}
	}
	public synchronized ArrayList<AlteTraIRdevice> getIRdeviceList(){
		return mIRdeviceList;
	}
}
