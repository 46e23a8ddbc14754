/*
 * Picks per-build settings from the one static int UDM_Version: a display name, a cookie file
 * path, dev and release update XML paths, an update file name and a package data path. Each getter
 * compares UDM_Version against eleven private constants numbered 0 to 10 in an if/else chain and
 * falls back to a default when nothing matches. All getters share that single mutable field, so
 * they always agree with one another, and no call order is required.
 */
package tv.altetra.utils;

public class CustomizationVersion {
	/**
	 * These ids are private, so code outside this class can only see the plain number that
	 * getVersion() returns, not these names.
	 */
	private static final int iMoreCam = 0;
	private static final int Apollo = 1;
	private static final int EEye = 2;
	private static final int GMEGAsoho = 3;
	private static final int SmartV = 4;
	private static final int Xenon = 5;
	private static final int yuanyi = 6;
	private static final int Rinch = 7;
	private static final int ztf = 8;
	private static final int tyreplus = 9;
	private static final int usky = 10;
	
	/**
	 * Public, static and not final, so any code can reassign it at runtime, and every getter reads
	 * it afresh on each call. The current value is 7. A value outside 0..10 matches no branch, so
	 * each getter returns its initial default.
	 */
	public static int UDM_Version = Rinch;

	/**
	 * Holds no state; every member is static, so instances serve no purpose.
	 */
	public CustomizationVersion() {
	}

	public static int getVersion() {
		return UDM_Version;
	}

	public static String getVersionName() {
		// Starts as null, and the id 0 branch also assigns null, so callers get null both for id 0
		// and for any out-of-range value and must handle it.
		String name = null;
		if (UDM_Version == iMoreCam) {
			name = null;
		} else if (UDM_Version == Apollo) {
			name = "Apollo";
		} else if (UDM_Version == EEye) {
			name = "EEye";
		} else if (UDM_Version == GMEGAsoho) {
			name = "GMEGAsoho";
		} else if (UDM_Version == SmartV) {
			name = "SmartV";
		} else if (UDM_Version == Xenon) {
			// Unlike most other branches, the display string here does not follow the constant's
			// own name.
			name = "UC Smart";
		} else if (UDM_Version == yuanyi) {
			name = "元易智能";
		} else if (UDM_Version == Rinch) {
			name = "RINCH";
		} else if (UDM_Version == ztf) {
			name = "中通服";
		} else if (UDM_Version == tyreplus) {
			name = "驰加";
		} else if(UDM_Version == usky ){
			name = "USKY";
		}
		return name;
	}

	public static String getCookiePrefs() {
		// The default equals the id 0 path, so an unknown id shares that file. Each path is
		// absolute under the app private data directory and differs only in the package segment;
		// for id 7 it is /data/data/tv.altetra.rinch/cookie.txt.
		String CookiePrefs = "/data/data/tv.altetra.abviewer/cookie.txt";
		if (UDM_Version == iMoreCam) {
			CookiePrefs = "/data/data/tv.altetra.abviewer/cookie.txt";
		} else if (UDM_Version == Apollo) {
			CookiePrefs = "/data/data/tv.altetra.apollo/cookie.txt";
		} else if (UDM_Version == EEye) {
			CookiePrefs = "/data/data/tv.altetra.eeye/cookie.txt";
		} else if (UDM_Version == GMEGAsoho) {
			CookiePrefs = "/data/data/tv.altetra.gmega/cookie.txt";
		} else if (UDM_Version == SmartV) {
			CookiePrefs = "/data/data/tv.altetra.smartv/cookie.txt";
		} else if (UDM_Version == Xenon) {
			CookiePrefs = "/data/data/tv.altetra.xenon/cookie.txt";
		} else if (UDM_Version == yuanyi) {
			CookiePrefs = "/data/data/tv.altetra.yuanyi/cookie.txt";
		} else if (UDM_Version == Rinch) {
			CookiePrefs = "/data/data/tv.altetra.rinch/cookie.txt";
		} else if (UDM_Version == ztf) {
			CookiePrefs = "/data/data/tv.altetra.ztf/cookie.txt";
		} else if (UDM_Version == tyreplus) {
			CookiePrefs = "/data/data/tv.altetra.tyreplus/cookie.txt";
		} else if(UDM_Version == usky ){
			CookiePrefs = "/data/data/tv.altetra.usky/cookie.txt";
		}
		return CookiePrefs;
	}

	public static String getVersionUpdateDevURL() {
		// Id 0 uses /dl/dev/abviewer/..., and every other id follows
		// /dl/dev/oem/<name>/android/<name>_update.xml. These strings carry no scheme or host,
		// only a path starting with "/".
		String UPGRADE_URL_DEV = "/dl/dev/abviewer/android/abviewer_update.xml";
		if (UDM_Version == iMoreCam) {
			UPGRADE_URL_DEV = "/dl/dev/abviewer/android/abviewer_update.xml";
		} else if (UDM_Version == Apollo) {
			UPGRADE_URL_DEV = "/dl/dev/oem/apollo/android/apollo_update.xml";
		} else if (UDM_Version == EEye) {
			UPGRADE_URL_DEV = "/dl/dev/oem/eeye/android/eeye_update.xml";
		} else if (UDM_Version == GMEGAsoho) {
			UPGRADE_URL_DEV = "/dl/dev/oem/gmega/android/gmega_update.xml";
		} else if (UDM_Version == SmartV) {
			UPGRADE_URL_DEV = "/dl/dev/oem/smartv/android/smartv_update.xml";
		} else if (UDM_Version == Xenon) {
			UPGRADE_URL_DEV = "/dl/dev/oem/xenon/android/xenon_update.xml";
		} else if (UDM_Version == yuanyi) {
			UPGRADE_URL_DEV = "/dl/dev/oem/yuanyi/android/yuanyi_update.xml";
		} else if (UDM_Version == Rinch) {
			UPGRADE_URL_DEV = "/dl/dev/oem/rinch/android/rinch_update.xml";
		} else if (UDM_Version == ztf) {
			UPGRADE_URL_DEV = "/dl/dev/oem/ztf/android/ztf_update.xml";
		} else if (UDM_Version == tyreplus) {
			UPGRADE_URL_DEV = "/dl/dev/oem/tyreplus/android/tyreplus_update.xml";
		} else if(UDM_Version == usky){
			UPGRADE_URL_DEV = "/dl/dev/oem/usky/android/usky_update.xml";
		}
		return UPGRADE_URL_DEV;
	}

	public static String getVersionUpdateReleaseURL() {
		// Mirrors getVersionUpdateDevURL with "release" in place of "dev". When an id is added,
		// both methods need a matching branch, or one channel silently falls back to the id 0
		// path.
		String UPGRADE_URL_RELEASE = "/dl/release/abviewer/android/abviewer_update.xml";
		if (UDM_Version == iMoreCam) {
			UPGRADE_URL_RELEASE = "/dl/release/abviewer/android/abviewer_update.xml";
		} else if (UDM_Version == Apollo) {
			UPGRADE_URL_RELEASE = "/dl/release/oem/apollo/android/apollo_update.xml";
		} else if (UDM_Version == EEye) {
			UPGRADE_URL_RELEASE = "/dl/release/oem/eeye/android/eeye_update.xml";
		} else if (UDM_Version == GMEGAsoho) {
			UPGRADE_URL_RELEASE = "/dl/release/oem/gmega/android/gmega_update.xml";
		} else if (UDM_Version == SmartV) {
			UPGRADE_URL_RELEASE = "/dl/release/oem/smartv/android/smartv_update.xml";
		} else if (UDM_Version == Xenon) {
			UPGRADE_URL_RELEASE = "/dl/release/oem/xenon/android/xenon_update.xml";
		} else if (UDM_Version == yuanyi) {
			UPGRADE_URL_RELEASE = "/dl/release/oem/yuanyi/android/yuanyi_update.xml";
		} else if (UDM_Version == Rinch) {
			UPGRADE_URL_RELEASE = "/dl/release/oem/rinch/android/rinch_update.xml";
		} else if (UDM_Version == ztf) {
			UPGRADE_URL_RELEASE = "/dl/release/oem/ztf/android/ztf_update.xml";
		} else if (UDM_Version == tyreplus) {
			UPGRADE_URL_RELEASE = "/dl/release/oem/tyreplus/android/tyreplus_update.xml";
		} else if(UDM_Version == usky){
			UPGRADE_URL_RELEASE = "/dl/release/oem/usky/android/usky_update.xml";
		}
		return UPGRADE_URL_RELEASE;
	} 
	
	public static String getVersionUpdateFileName(){
		// For each id this equals the last segment of both update URLs, including the leading
		// slash, so it can be appended directly to a directory path. For id 7 it is
		// /rinch_update.xml.
		String upName = "/abviewer_update.xml";
		if(UDM_Version == iMoreCam){
			upName = "/abviewer_update.xml";
		}else if (UDM_Version == Apollo) {
			upName = "/apollo_update.xml";
		} else if (UDM_Version == EEye) {
			upName = "/eeye_update.xml";
		} else if (UDM_Version == GMEGAsoho) {
			upName = "/gmega_update.xml";
		} else if (UDM_Version == SmartV) {
			upName = "/smartv_update.xml";
		} else if (UDM_Version == Xenon) {
			upName = "/xenon_update.xml";
		} else if (UDM_Version == yuanyi) {
			upName = "/yuanyi_update.xml";
		} else if (UDM_Version == Rinch) {
			upName = "/rinch_update.xml";
		} else if (UDM_Version == ztf) {
			upName = "/ztf_update.xml";
		} else if (UDM_Version == tyreplus) {
			upName = "/tyreplus_update.xml";
		} else if(UDM_Version == usky){
			upName = "/usky_update.xml";
		}
		return upName;
	}
	
	public static String getPackagePath(){
		// The returned path begins with /Android/data and includes no storage root prefix. For id
		// 7 it gives /Android/data/tv.altetra.rinch. Adding a new id means adding a branch here
		// and in the other five lookup methods.
		String mPath = "/Android/data/tv.altetra.abviewer";
		if (UDM_Version == iMoreCam) {
			mPath = "/Android/data/tv.altetra.abviewer";
		} else if (UDM_Version == Apollo) {
			mPath = "/Android/data/tv.altetra.apollo";
		} else if (UDM_Version == EEye) {
			mPath = "/Android/data/tv.altetra.eeye";
		} else if (UDM_Version == GMEGAsoho) {
			mPath = "/Android/data/tv.altetra.gmega";
		} else if (UDM_Version == SmartV) {
			mPath = "/Android/data/tv.altetra.smartv";
		} else if (UDM_Version == Xenon) {
			mPath = "/Android/data/tv.altetra.xenon";
		} else if (UDM_Version == yuanyi) {
			mPath = "/Android/data/tv.altetra.yuanyi";
		} else if (UDM_Version == Rinch) {
			mPath = "/Android/data/tv.altetra.rinch";
		} else if (UDM_Version == ztf) {
			mPath = "/Android/data/tv.altetra.ztf";
		} else if (UDM_Version == tyreplus) {
			mPath = "/Android/data/tv.altetra.tyreplus";
		} else if(UDM_Version == usky){
			mPath = "/Android/data/tv.altetra.usky";
		}
		return mPath;
	}
}
