/*
 * Gathers the string constants that serve as tags for the program's fragments; the class holds
 * only public static final String fields and has no state or behaviour. Because each value is a
 * compile-time constant, it is inlined wherever it is used, so changing one needs a rebuild of the
 * code that reads it. All 25 values are distinct, so a lookup by tag cannot be ambiguous.
 */
package tv.altetra.utils;

public class FragmentTags {

	public final static String WULIAN_FRAGMENT_TAG = "WulianFragmentTag";
	public final static String BAIDULOGIN_FRAGMENT_TAG = "BaiduLoginFragmentTag";
	
    public final static String LIVEVIDEO_FRAGMENT_TAG = "LiveVideoFragmentTag";
    public final static String ALERTIMAGEBROWSER_FRAGMENT_TAG = "AlertImageBrowserFragmentTag";
    public final static String BINDWEIBOACCOUNT_FRAGMENT_TAG = "BindWeiBoAccountFragmentTag";
    public final static String CHANGE_PASSWORD_FRAGMENT_TAG = "ChangePasswordFragmentTag";
	/**
	 * The value starts with a lower-case letter, unlike most here. Tag matching is case-sensitive,
	 * so refer to the constant rather than retyping the string.
	 */
	public final static String CAPTURE_FRAGMENT_TAG = "captureFragmentTag";
	public final static String DEBUGCONTROL_FRAGMENT_TAG = "DebugControlFragmentTag";
	public final static String DEVICEINFOPREFERENCE_FRAGMENT_TAG = "DeviceInfoPreferenceFragmentTag";
	public final static String DIMENSIONAL_FRAGMENT_TAG = "DimensionalFragmentTag";
	public final static String EDITE_ACCOUNT_FRAGMENT_TAG = "editeAccountFragmentTag";
	public final static String FIRMWAREUPGRADE_FRAGMENT_TAG = "FirmwareUpgradeFragmentTag";
	/**
	 * The value spells PassWord with a capital W, which is one more reason to use the constant.
	 */
	public final static String FORGOT_PASSWORD__FRAGMENT_TAG = "ForgotPassWordFragmentTag";
	public final static String HANDEDITEACCOUNT_FRAGMENT_TAG = "HandEditeAccountFragmentTag";
	public final static String HANDLOGIN_FRAGMENT_TAG = "HandLoginFragmentTag";
	public final static String MANAGER_DOOR_FRAGMENT_TAG = "ManagerDoorFragmentTag";
	public final static String MANAGER_FRAGMENT_TAG = "ManagerFragmentTag";
	public final static String RECORDSETTING_FRAGMENT_TAG = "RecordSettingFragmentTag";
	public final static String SENSOR_SETTING_FRAGMENT_TAG = "SensorSettingFragmentTag";
	public final static String SETTING_FRAGMENT_TAG = "SettingFragmentTag";
	public final static String SETUPWIRELESSEXPLAIN_FRAGMENT_TAG = "SetupWirelessExplainFragmentTag";
	public final static String SHAREPREFERENCE_FRAGMENT_TAG = "SharePreferenceFragmentTag";
	public final static String SYNCWIFI_FRAGMENT_TAG = "SyncWifiFragmentTag";
	public final static String TONEGEN_FRAGMENT_TAG = "ToneGenFragmentTag";
	public final static String CAMERASYSTEM_FRAGMENT_TAG="CameraSystemFragmentTag";
	
}
