/*
 * Describes one scene entry for a sensor: its code, display name, icon, and situation and
 * scene-time fields kept as strings. The constructor loads parallel name and ID arrays from
 * resources, and a static drawable table lines up with them by position. Setting a code or name
 * fills in the other and the icon from these tables, but only while no icon is set. update copies
 * another entry's fields over this one, and equality is by show name.
 */
package tv.altetra.abviewer.object;

import android.content.Context;

import tv.altetra.rinch.R;

public class AlteTraSenceData 
{
	private String mCode;//传感器code
	private String mName;
	/**
	 * -1 means no icon yet; it gates the automatic lookups in setShowName and setCode.
	 */
	private int mIcon = -1;
	private int mSituationEnable;
	private String mSituationStatus;
	private String mLevelRangeH;
	private String mRelativeType;
	private String mLevelRangeL;
	private String mLevelUnits;
	private String mLevelControl;
	private String  mRelative;
	private String mDelay;
	
	private String mEnable;//场景的 Enable
	private String mTimeBegin;
	private String mTimeActiveId;//场景的时段ID
	private String mTimeEnd;
	private Context mCtx;
	private String[] mSensorNames;
	private String[] mSensorIds;
	/**
	 * Indexed in step with R.array.sensor_list and R.array.sensor_id_list: position i in all three
	 * must describe the same sensor type, or names and icons pair up wrongly.
	 */
	private static Integer[] mSensorImageIds = {
		R.drawable.light,
		R.drawable.curtain,
		R.drawable.lock,
		R.drawable.doorsensor,
		R.drawable.pir,
		R.drawable.dimmer,
		R.drawable.gas,
		R.drawable.temperature,
		R.drawable.humidity,
		R.drawable.watt,
		R.drawable.power,
		R.drawable.luminance,
		R.drawable.curtain,
		R.drawable.smoke,
		R.drawable.co,
		R.drawable.hoh,
		R.drawable.pir_ctrl,
		R.drawable.sencectrl,
		R.drawable.cr
	};
	public AlteTraSenceData(Context ctx)
	{
		this.mCtx = ctx;
		mSensorNames = ctx.getResources().getStringArray(R.array.sensor_list);
		mSensorIds = ctx.getResources().getStringArray(R.array.sensor_id_list);
	}
	
	// 取第一个包含在 code 中的传感器 ID，设置对应的名称和图标
	private void initByCode()
	{
		for(int i=0;i<mSensorIds.length;i++)
		{
			// Matching is by substring, not equality. If a code contains two listed IDs, the one
			// earlier in the array wins. A null code throws here.
			int temp = mCode.indexOf(mSensorIds[i]);
			if(temp != -1)
			{
				mName = mSensorNames[i];
				mIcon = mSensorImageIds[i];
				break;
			}
		}
	}
	public int getIconId()
	{
		return mIcon;
	}
	public void setIconId(int icon)
	{
		this.mIcon = icon;
	}
	
	public void setShowName(String showName)
	{
		this.mName = showName;
		// With no icon yet, a name from sensor_list sets the matching ID as the code, then the
		// name and icon. An unknown name leaves code and icon as they were.
		if(mIcon == -1)
			initByName();
	}
	
	public String getShowName()
	{
		return mName;
	}
	
	private void initByName()
	{
		for(int i=0;i<mSensorNames.length;i++)
		{
			if(mName.equals(mSensorNames[i]))
			{
				// Overwrites any code set earlier, because this runs only while the icon is still
				// -1.
				mCode = mSensorIds[i];
				initByCode();
				break;
			}
		}
	}
	
	
	public void setCode(String code)
	{
		mCode = code;
		// A code matched while the icon is still -1 also replaces any name set earlier.
		if(mIcon == -1)
			initByCode();
	}
	
	public String getCode()
	{
		return mCode;
	}
	
	public String getSituationStatus() {
		return mSituationStatus;
	}
	public void setSituationStatus(String status) {
		this.mSituationStatus = status;
	}

	public void setSituationEnable(int enable) {
		this.mSituationEnable = enable;
	}
	
	public int getSituationEnable() {
		return mSituationEnable;
	}
	
	public void setSituationLevelRangeH(String levelRangeH) {
		this.mLevelRangeH = levelRangeH;
	}
	public String getSituationLevelRangeH() {
		return mLevelRangeH;
	}
	
	
	public void setSituationRelativeType(String relativeType) {
		this.mRelativeType = relativeType;
	}
	public String getSituationRelativeType() {
		return mRelativeType;
	}
	
	
	public void setSituationLevelRangeL(String levelRangeL) {
		this.mLevelRangeL = levelRangeL;
	}
	public String getSituationLevelRangeL() {
		return mLevelRangeL;
	}
	
	

	public void setSituationLevelUnits(String levelUnits) {
		this.mLevelUnits = levelUnits;
	}
	public String getSituationLevelUnits() {
		return mLevelUnits;
	}
	
	public void setSituationLevelControl(String levelControl) {
		this.mLevelControl = levelControl;
	}
	public String getSituationLevelControl() {
		return mLevelControl;
	}
	
	public void setSituationRelative(String relative) {
		this.mRelative = relative;
	}
	public String getSituationRelative() {
		return mRelative;
	}
	public void setSituationDelay(String delay) {
		this.mDelay = delay;
	}
	public String getSituationDelay() {
		return mDelay;
	}
	
	public void setSceneEnable(String enable) {
		this.mEnable = enable;
	}
	public void setSceneTimeBegin(String timeBegin) {
		this.mTimeBegin = timeBegin;
	}
	public void setSceneTimeActiveId(String timeActiveId){
		this.mTimeActiveId = timeActiveId;
	}
	public void setSceneTimeEnd(String timeEnd) {
		this.mTimeEnd = timeEnd;
	}
	
	public String getSceneEnable() {
		return mEnable;
	}
	public String getSceneTimeBegin() {
		return mTimeBegin;
	}
	public String getSceneTimeActiveId(){
		return mTimeActiveId;
	}
	public String getSceneTimeEnd() {
		return mTimeEnd;
	}
	
	
	/**
	 * Name and icon are kept when the source leaves them unset (null name, icon -1). All other
	 * fields, code included, are copied even when null, except mSituationEnable, which is not
	 * copied.
	 */
	public void update(AlteTraSenceData newData){
		
		if(newData.getShowName()!=null)
		{
			mName = newData.getShowName();
		}
		if(newData.getIconId()!=-1)
		{
			mIcon = newData.getIconId();
		}
		mCode = newData.getCode();
		mDelay = newData.getSituationDelay();
		mEnable = newData.getSceneEnable();
		mLevelControl = newData.getSituationLevelControl();
		mLevelRangeH = newData.getSituationLevelRangeH();
		mLevelRangeL = newData.getSituationLevelRangeL();
		mLevelUnits = newData.getSituationLevelUnits();
		mRelative = newData.getSituationRelative();
		mRelativeType = newData.getSituationRelativeType();
		mSituationStatus = newData.getSituationStatus();
		mTimeActiveId = newData.getSceneTimeActiveId();
		mTimeBegin = newData.getSceneTimeBegin();
		mTimeEnd = newData.getSceneTimeEnd();
	}
	
	@Override
	public boolean equals(Object o)
	{
		boolean ret=false;
		// Equal only when both show names are non-null and match. An entry with no name is not
		// equal even to itself.
		if(o!=null && o instanceof AlteTraSenceData)
		{
			AlteTraSenceData senceData = (AlteTraSenceData)o;
			if(senceData.getShowName()!=null && getShowName()!=null)
			{
				ret = senceData.getShowName().equals(getShowName());
			}
		}
		return ret;
	}
}
