/*
 * Holds one association's settings as strings plus an icon ID, and turns a delay given in seconds
 * into readable text. The constructor reads the second, minute and hour unit labels from resources
 * once. setControlDelay combines them with the numbers to build the text that
 * getControlDelayStatus returns.
 */
package tv.altetra.abviewer.object;

import android.content.Context;

import tv.altetra.rinch.R;

public class AlteTraCRAssociation {

	private String isEnable;
	private String isSirenChannelId;
	private String isTrigSrc;
	private int isIconId;
	private String isUid;
	private String isUserName;
	private String mControlDelay;
	private String mControlDelayStatus;
	private String hourUnit;
	private String min;
	private String secondUnit;
	private Context mCtx;

	
	public AlteTraCRAssociation(Context ctx){
		this.mCtx = ctx;
		secondUnit = mCtx.getResources().getString(R.string.linkage_s);
		min = mCtx.getResources().getString(R.string.linkage_min);
		hourUnit = mCtx.getResources().getString(R.string.linkage_h);
	}
	
	public void setTrigSrc(String trig_src) {
		isTrigSrc = trig_src;
	}

	public String getTrigSrc() {
		return isTrigSrc;
	}

	public void setSirenChannelId(String siren_channel_id) {
		isSirenChannelId = siren_channel_id;
	}

	public String getSirenChannelId() {
		return isSirenChannelId;
	}

	public void setEnable(String enable) {
		isEnable = enable;
	}

	public String getEnable() {
		return isEnable;
	}
	
	public void setUid(String uid) {
		isUid = uid;
	}

	public String getUid() {
		return isUid;
	}
	
	public void setUserName(String userName) {
		isUserName = userName;
	}

	public String getUserName() {
		return isUserName;
	}
	
	public void setIconId(int iconId) {
		isIconId = iconId;
	}

	public int getIconId() {
		return isIconId;
	}
	// 把以秒计的延时格式化为时/分/秒文本
	public void setControlDelay(String controlDelay){
		int Minute = 0, Hours = 0 ,Seconds = 0;
		// A null delay leaves the previous status text unchanged but still stores null as the raw
		// delay. Non-numeric text makes parseInt throw before anything is stored.
		if(controlDelay != null){
			int delay = Integer.parseInt(controlDelay);
			if(delay < 60) {
				// The original text is reused as is; for example "45" becomes 45 followed by the
				// seconds label. Negative values also take this branch.
				mControlDelayStatus = controlDelay + secondUnit;
			} else if(delay >= 60 && delay < 3600) {	//1分钟到一小时之内
				// Example: 150 gives 2 minutes and 30 seconds; 120 gives 2 minutes with no seconds
				// part.
				Minute = delay / 60;
				Seconds = delay % 60;
				if(Seconds > 0){
					mControlDelayStatus = Minute + min + Seconds + secondUnit;
				} else {
					mControlDelayStatus = Minute + min;
				}
			} else {	//一小时以上
				// Example: 3725 leaves a remainder of 125, so it shows 1 hour 2 minutes 5 seconds.
				// 3720 shows 1 hour 2 minutes, and 7200 shows only 2 hours. 3605 shows a zero
				// minute count before the 5 seconds.
				Hours = delay / 3600;
				int cp = delay % 3600;
				Minute = cp / 60;
				Seconds = cp % 60;
				if(cp > 0 && Seconds == 0) {	//整分
					mControlDelayStatus = Hours + hourUnit + Minute + min;
				} else if(Seconds > 0){		//有秒，无秒无需显示
					mControlDelayStatus = Hours + hourUnit + Minute + min + Seconds + secondUnit;
				} else {
					mControlDelayStatus = Hours + hourUnit;
				}
			}
		}
		mControlDelay = controlDelay;
	}
	public String getControlDelay(){
		return mControlDelay;
	}
	public String getControlDelayStatus(){
		return mControlDelayStatus;
	}
}
