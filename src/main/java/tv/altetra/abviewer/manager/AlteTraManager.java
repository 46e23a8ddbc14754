/*
 * Holds the scene-mode storage path, integer IDs for scene categories and modes, and two lazily
 * created shared instances: one AlteTraSence and one AlteTraSensorManager. Each mode ID is its
 * category base plus 1 to 6. Out modes use base 0, home modes 0x10 and custom modes 0x20, so each
 * category's IDs stay in their own block of 16 values.
 */
package tv.altetra.abviewer.manager;

import android.content.Context;
import android.os.Environment;

import tv.altetra.abviewer.object.AlteTraSence;

public class AlteTraManager
{
	public static final String ROOT = Environment.getExternalStorageDirectory().getPath();
	public static final String PATH_SENCEMODE = ROOT + "/iMoreCam/sencemode";
	
	public static final int SENCE_CATEGORY_ID_OUT = 0;
	public static final int SENCE_MODE_ID_OUT_WORK = 1;
	public static final int SENCE_MODE_ID_OUT_LEAVE = 2;
	public static final int SENCE_MODE_ID_OUT_CARE = 3;
	public static final int SENCE_MODE_ID_OUT_BUSINESS = 4;
	public static final int SENCE_MODE_ID_OUT_MONITOR = 5;
	public static final int SENCE_MODE_ID_OUT_RECEIVE = 6;
	
	/**
	 * Example: SENCE_MODE_ID_HOME_DINNER is 0x10 + 3 = 19, and the custom mode with the same
	 * offset is 0x20 + 3 = 35.
	 */
	public static final int SENCE_CATEGORY_ID_HOME = 0x10;
	public static final int SENCE_MODE_ID_HOME_MORNING = 0x10 + 1;
	public static final int SENCE_MODE_ID_HOME_OFFDUTY = 0x10 + 2;
	public static final int SENCE_MODE_ID_HOME_DINNER = 0x10 + 3;
	public static final int SENCE_MODE_ID_HOME_CINEMA = 0x10 + 4;
	public static final int SENCE_MODE_ID_HOME_GOTOSLEEP = 0x10 + 5;
	public static final int SENCE_MODE_ID_HOME_SLEEPING = 0x10 + 6;
	
	public static final int SENCE_CATEGORY_ID_CUSTOM = 0x20;
	public static final int SENCE_MODE_ID_CUSTOM_PARTY = 0x20+1;
	public static final int SENCE_MODE_ID_CUSTOM_HOUSEWORK = 0x20+2;
	public static final int SENCE_MODE_ID_CUSTOM_ATHOME = 0x20+3;
	public static final int SENCE_MODE_ID_CUSTOM_NIGHTUP = 0x20+4;
	public static final int SENCE_MODE_ID_CUSTOM_SYNC = 0x20+5;
	public static final int SENCE_MODE_ID_CUSTOM_MYCAM = 0x20+6;
	
	private static AlteTraSence mSenceManager;
	private static AlteTraSensorManager mSensorManager;
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards. Only the
	 * Context from that first call is kept; later arguments are ignored.
	 */
	public static AlteTraSence getSenceManager(Context c)
	{
		if(mSenceManager==null)
			mSenceManager = new AlteTraSence(c);
		return mSenceManager;
	}
	
	/**
	 * Same lazy pattern as getSenceManager. The constructor is protected, so code outside this
	 * package gets the manager through here.
	 */
	public static AlteTraSensorManager getSensorManager(Context c)
	{
		if(mSensorManager == null)
			mSensorManager = new AlteTraSensorManager(c);
		return mSensorManager;
	}
}
