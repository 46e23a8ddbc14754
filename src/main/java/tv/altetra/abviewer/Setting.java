/*
 * Holds four string constants naming thumbnail-source choices; the class has no behaviour.
 */
package tv.altetra.abviewer;

public class Setting {
	static public final String SETTING_THUMB_FROM_CAMERA = "Camera";
	static public final String SETTING_THUMB_FROM_LIVE = "live";
	static public final String SETTING_THUMB_FROM_SETTING = "thumb_setting";
	static public final String SETTING_THUMB_FROM_DEFAULT = "defalut";
}
