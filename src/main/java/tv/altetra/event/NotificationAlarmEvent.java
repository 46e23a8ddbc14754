/*
 * Bundles a camera id, a Bitmap and a time string set at construction; there are no setters, and
 * the getters return the stored references.
 */
package tv.altetra.event;

import android.graphics.Bitmap;

public class NotificationAlarmEvent {
	private String mJid;
	private Bitmap mBmp;
	private String mTime;
	public NotificationAlarmEvent(String camjid, Bitmap bmp, String time){
		mJid=camjid;
		mBmp=bmp;
		mTime=time;
	}
	
	public String getTime(){
		return mTime;
	}
	
	public String getCamJid(){
		return mJid;
	}
	
	public Bitmap getBmp(){
		return mBmp;
	}
}
