/*
 * Holds the data for one share request: a title, a description, a payload object whose expected
 * type depends on the share method that receives it, a thumbnail resource id, and an action flag
 * that picks the destination.
 */
package tv.altetra.abviewer.sharesdk;

public class AShareBaseInfo {
	protected String mTitle;
	protected String mDesc;
	protected Object mShareInfo;
	protected int mThumbnailResId;
	protected int mFlag;
	
	public AShareBaseInfo(String title, String description) {
		this.mTitle = title;
		this.mDesc = description;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getDescription() {
		return mDesc;
	}
	
	public void setActionFlag(int act_flag) {
		mFlag = act_flag;
	}
	
	public int getActionFlag() {
		return mFlag;
	}
	
	public void setShareObject(Object shareInfo) {
		this.mShareInfo = shareInfo;
	}
	
	public Object getShareObject() {
		return mShareInfo;
	}
	
	public void setThumbRes(int thumbResId) {
		this.mThumbnailResId = thumbResId;
	}
	
	public int getThumRes() {
		return mThumbnailResId;
	}
}
