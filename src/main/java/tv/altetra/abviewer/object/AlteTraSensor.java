/*
 * Holds one device's display and linkage settings and turns raw codes and values into resource ids
 * and localized text for a viewer. The constructor loads parallel string arrays from resources.
 * setCode or setShowName then finds the first table row whose id occurs in the code, or whose name
 * equals the name, and takes name, icon, linkage option list and list number from that same row
 * index. Setters for battery, node state, control delay and control status derive icons or display
 * text as they store. setSensorViewStatus must be called after the relative mode, type and level
 * fields are set, and update merges another instance's present values into this one.
 */
package tv.altetra.abviewer.object;

import android.content.Context;

import tv.altetra.rinch.R;

public class AlteTraSensor {
	/**
	 * Indexed in step with the sensor id and name arrays from resources and with linkageId and
	 * linkageStrId below, so all must keep the same order and each needs an entry for every sensor
	 * id index.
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
		R.drawable.cr,
	};
	/**
	 * Five icons that setBattery picks from the charge-level bands.
	 */
	private static Integer[] mBatteryIconIds = {
		R.drawable.battery10,
		R.drawable.battery30,
		R.drawable.battery50,
		R.drawable.battery80,
		R.drawable.battery100,
	};
	
	/**
	 * Indexed directly by node state 0 to 3 in setNodeState.
	 */
	private static Integer[] mSensorNodeStateImageIds = {
		R.drawable.sensor_connect_down,
		R.drawable.sensor_connect_all,
		R.drawable.sensor_connect_up,
		R.drawable.sensor_connect_none
	};

	private String mSensorName;
	private String mSensorApplyScene;
	private String mSensorLevelUnits;
	private String mSensorLevelH;
	private String mSensorUserName;
	private String mSensorLevelL;
	
	private String mControlName;
	private String mControlRelativeType;
	private String mControlUserName;
	private String mControlDelay;
	private String mControlDelayStatus;
	private String mControlStatus;
	
	private boolean mCanTurnOn;
	
	private String mCode;
	private String mTypeName;

	private String mName;
	private int mDeviceIndex;
	private String mUserName;
	private int mNodeId;
	private String mUpdate;
	private int mBattery;
	private String mStatus;
	private String mWaiting;
	private int mRelativeType;
	private String mAttachedId;
	private String mAssociationId;
	private int mCount;

	private String unitSeconds,unitMinutes,unitHours;
	private String mLinkageStr[];
	private Integer mLinkageStrId;
	
	private String controlViewStatus;
	
	private String mSensorViewStatus;
	
	private String open_to;
	private String linkage_above;
	private String linkage_under;
	private String linkage_between;
	private String linkage_to;

	/**
	 * -1 means no table row has matched yet. setCode and setShowName run the lookup only while it
	 * stays -1, so the first match fixes name, icon and linkage list.
	 */
	private int mIcon = -1;
	
	/**
	 * -1 means never set. update copies the node state only when the source's value is 0 or more,
	 * so an unset source is skipped.
	 */
	private int mNodeState = -1;
	private int mNodeStateIcon = -1;
	private int mBatteryIcon = -1;
	
	private int mRelative;
	
	private Context mCtx;
	
	private String mLinkageStatus;

	private String[] mSensorNames;
	private String[] mSensorIds;

	private String[] linkageId1;
	private String[] linkageId2;
	private String[] linkageId3;
	private String[] linkageId4;
	private String[] linkageId5;
	private String linkageId[][];
	private Integer[] linkageStrId;
	
	/**
	 * Loads every resource array and unit string up front, because the lookups and formatters read
	 * these fields without reloading them; ctx must be non-null.
	 */
	public AlteTraSensor(Context ctx) {
		super();
		mCtx = ctx;
		mSensorNames = mCtx.getResources().getStringArray(R.array.sensor_list);
		mSensorIds   = mCtx.getResources().getStringArray(R.array.sensor_id_list);

		linkageId1   = mCtx.getResources().getStringArray(R.array.linkageId1_list);
		linkageId2   = mCtx.getResources().getStringArray(R.array.linkageId2_list);
		linkageId3   = mCtx.getResources().getStringArray(R.array.linkageId3_list);
		linkageId4   = mCtx.getResources().getStringArray(R.array.linkageId4_list);
		linkageId5   = mCtx.getResources().getStringArray(R.array.linkageId5_list);
		// Row i gives the option list for sensor id i. Several rows share one list, and
		// linkageStrId holds that list's number, 1 to 5, at the same index.
		linkageId=new String[][]{
				linkageId4,
				linkageId4,
				linkageId4,
				linkageId3,
				linkageId5,
				linkageId2,
				linkageId4,
				linkageId1,
				linkageId1,
				linkageId1,
				linkageId1,
				linkageId1,
				linkageId2,
				linkageId3,
				linkageId3,
				linkageId3,
				linkageId4,
				linkageId4,
				linkageId4,
		};
		linkageStrId=new Integer[]{
				4,
				4,
				4,
				3,
				5,
				2,
				4,
				1,
				1,
				1,
				1,
				1,
				2,
				3,
				3,
				3,
				4,
				4,
				4,
		};
		
		unitSeconds = mCtx.getResources().getString(R.string.linkage_s);
		unitMinutes = mCtx.getResources().getString(R.string.linkage_min);
		unitHours = mCtx.getResources().getString(R.string.linkage_h);
		
		open_to = mCtx.getResources().getString(R.string.linkage_open_to);
		
		linkage_above = mCtx.getResources().getString(R.string.linkage_above);
		linkage_under = mCtx.getResources().getString(R.string.linkage_under);
		linkage_between = mCtx.getResources().getString(R.string.linkage_between);
		linkage_to = mCtx.getResources().getString(R.string.linkage_to);
	}
	
	public AlteTraSensor(Context ctx, String code, int index, int node, String user_name) {
		// this(ctx) must run first so the id tables exist before setCode searches them.
		this(ctx);
		setCode(code);
		mDeviceIndex = index;
		mNodeId = node;
		mUserName = user_name;
	}

	/**
	 * Matches by substring and takes the first id in table order that occurs anywhere in the code,
	 * so an earlier shorter id wins over a later longer one. With no match, name, icon and linkage
	 * list stay as they were. The turn-on flag is recomputed from the code on every call, whether
	 * or not a row matched.
	 */
	private void initByCode() {
		for (int i = 0; i < mSensorIds.length; ++i) {
			if (mCode.indexOf(mSensorIds[i]) != -1) {

				mName = mSensorNames[i];
				mIcon = mSensorImageIds[i];
				
				mLinkageStr = linkageId[i];
				mLinkageStrId = linkageStrId[i];
				
				break;
			}
		}
		if(mCode.indexOf("LT")!=-1||mCode.indexOf("GV")!=-1||mCode.indexOf("LC")!=-1){
			mCanTurnOn=true;
		}else{
			mCanTurnOn=false;
		}
	}

	/**
	 * Uses an exact, case-sensitive name match. On success it stores that row's id as the code and
	 * derives the rest through initByCode; with no match nothing changes.
	 */
	private void initByName() {
		for (int i = 0; i < mSensorNames.length; ++i) {
			if (mName.equals(mSensorNames[i])) {
				mCode = mSensorIds[i];
				initByCode();
				break;
			}
		}
	}

	public void setCode(String code) {
		mCode = code;
		if (mIcon == -1)
			initByCode();
	}
	
	public String getCode() {
		return mCode;
	}
	
	public void setIndex(int index) {
		mDeviceIndex = index;
	}
	
	public int getIndex() {
		return mDeviceIndex;
	}
		
	public void setNodeId(int node) {
		mNodeId = node;
	}
	
	public int getNodeId() {
		return mNodeId;
	}
		
	public void setUserName(String userName) {
		mUserName = userName;
	}
	
	public String getUserName() {
		return mUserName;
	}
		
	public void setUpdate(String update) {
		mUpdate = update;
	}
	
	public String getUpdate() {
		return mUpdate;
	}
	
	/**
	 * Bands are 1 to 19 for icon 0, 20 to 39 for icon 1, 40 to 59 for icon 2, 60 to 89 for icon 3
	 * and 90 to 100 for icon 4. Zero, negative values and values over 100 give -1. For example, 75
	 * falls in 60 to 89 and gets the fourth icon.
	 */
	public void setBattery(int battery) {
		mBattery =  battery;
		if( mBattery > 0 && mBattery < 20 )
			mBatteryIcon = mBatteryIconIds[0];
		else if( 20 <= mBattery && mBattery < 40 )
			mBatteryIcon = mBatteryIconIds[1];
		else if( 40 <= mBattery && mBattery < 60 )
			mBatteryIcon = mBatteryIconIds[2];
		else if( 60 <= mBattery && mBattery < 90 )
			mBatteryIcon = mBatteryIconIds[3];
		else if( 90 <= mBattery && mBattery <= 100 )
			mBatteryIcon = mBatteryIconIds[4];
		else
			mBatteryIcon = -1;
	}
	
	public int getBatteryIcon() {
		return mBatteryIcon;
	}
	
	public int getBattery() {
		return mBattery;
	}

	public void setStatus(String status) {
		mStatus = status;
	}
	
	public String getStatus() {
		return mStatus;
	}
	
	public void setWaiting(String waiting) {
		mWaiting = waiting;
	}
	
	public String getWaiting() {
		return mWaiting;
	}
	
	public int getIconId() {
		return mIcon;
	}
	public String[] getLinkageStr() {
		return mLinkageStr;
	}
	/**
	 * Returns 0 when no row has matched; otherwise it returns the list number 1 to 5 copied from
	 * linkageStrId.
	 */
	public int getLinkageStrId() {
		return mLinkageStrId == null ? 0 : mLinkageStrId;
	}

	public String getLinkageStatus() {
		return mLinkageStatus;
	}
	public void setLinkageStatus(String mLinkageStatus) {
		this.mLinkageStatus = mLinkageStatus;
	}
	public void setShowName(String name) {
		mName = name;
		if (mIcon == -1)
			initByName();
	}
	
	/**
	 * Appends the code without its first two characters to the name. A five-character code
	 * contributes its last three characters, while a code of two or fewer characters adds nothing.
	 */
	public String getShowName() {
		int len = mCode.length();
		String code = "";
		if( len > 2 )
			code = mCode.substring(2, len);
		return mName + code;
	}
	
	/**
	 * Builds the same text as getShowName and also caches it in mTypeName.
	 */
	public String getTypeName() {
		int len = mCode.length();
		String code = "";
		if( len > 2 )
			code = mCode.substring(2, len);
		mTypeName = mName + code;
		return mTypeName;
	}
	
	public void setRelative(int relative) {
		mRelative = relative;
	}
	
	public int getRelative() {
		return mRelative;
	}
	
	public void setRelativeType(int relativeType) {
		mRelativeType = relativeType;
	}
	
	public int getRelativeType() {
		return mRelativeType;
	}

	/**
	 * nodeState indexes the icon table directly, so only 0 to 3 work. Other values throw
	 * ArrayIndexOutOfBoundsException after mNodeState has already been stored.
	 */
	public void setNodeState(int nodeState) {
		mNodeState = nodeState;
		mNodeStateIcon = mSensorNodeStateImageIds[nodeState];
	}
	
	public int getNodeState() {
		return mNodeState;
	}
	
	public int getNodeStateIcon() {
		return mNodeStateIcon;
	}

	public boolean canTurnOn() {
		return mCanTurnOn;
	}

	public void setAssociationId(String strData) {
		mAssociationId = strData;
	}

	public String getAssociationId() {
		return mAssociationId;
	}

	public void setAttachedId(String strData) {
		mAttachedId = strData;
	}

	public String getAttachedId() {
		return mAttachedId;
	}
	
	public void setAssociationIdCount(int count) {
		mCount = count;
	}

	public int getAssociationIdCount() {
		return mCount;
	}

	public void setSensorName(String strData) {
		mSensorName = strData;
	}
	public String getSensorName() {
		return mSensorName;
	}
	
	public void setSensorApplyScene(String strData) {
		mSensorApplyScene = strData;
	}
	public String getSensorApplyScene() {
		return mSensorApplyScene;
	}
	
	public void setSensorLevelUnits(String strData) {
		mSensorLevelUnits = strData;
	}
	public String getSensorLevelUnits() {
		return mSensorLevelUnits;
	}
	
	public void setSensorLevelH(String strData) {
		mSensorLevelH = strData;
	}
	public String getSensorLevelH() {
		return mSensorLevelH;
	}
	
	public void setSensorUserName(String strData) {
		mSensorUserName = strData;
	}
	public String getSensorUserName() {
		return mSensorUserName;
	}
	public void setSensorLevelL(String strData) {
		mSensorLevelL = strData;
	}
	public String getSensorLevelL() {
		return mSensorLevelL;
	}
	

	
	
	public void setControlName(String strData) {
		mControlName = strData;
	}
	public String getControlName() {
		return mControlName;
	}
	
	public void setControlRelativeType(String strData) {
		mControlRelativeType = strData;
	}
	public String getControlRelativeType() {
		return mControlRelativeType;
	}
	
	public void setControlUserName(String strData) {
		mControlUserName = strData;
	}
	public String getControlUserName() {
		return mControlUserName;
	}
	
	/**
	 * Stores the raw seconds text and builds a readable form from the unit strings. The input must
	 * parse as an int, or parseInt throws before anything is stored. For example, 45 gives 45
	 * seconds, 125 gives 2 minutes 5 seconds, 120 gives 2 minutes, 7200 gives 2 hours and 3725
	 * gives 1 hour 2 minutes 5 seconds. A null delay is stored but keeps the previous readable
	 * form.
	 */
	public void setControlDelay(String controlDelay) {
		if(controlDelay!=null){
			int delay = Integer.parseInt(controlDelay);
			if(delay<60){
				mControlDelayStatus = controlDelay+unitSeconds;
			}else if(delay>=60&&delay<3600){
				int minutes = delay/60;
				int seconds = delay%60;
				if(seconds>0){
					mControlDelayStatus = minutes+unitMinutes+seconds+unitSeconds;
				}else{
					mControlDelayStatus = minutes+unitMinutes;
				}
			}else{
				int hours = delay/3600;
				int rest = delay%3600;
				int minutes = rest/60;
				int seconds = rest%60;
				// rest>0 with seconds==0 means whole minutes remain, for example 3660 gives 1h1min.
				if(rest>0&&seconds==0){
					mControlDelayStatus = hours+unitHours+minutes+unitMinutes;
				}else if(seconds>0){
					mControlDelayStatus = hours+unitHours+minutes+unitMinutes+seconds+unitSeconds;
				}else{
					mControlDelayStatus = hours+unitHours;
				}
			}
		}
		mControlDelay = controlDelay;
	}
	public String getControlDelay() {
		return mControlDelay;
	}
	public String getControlDelayStatus() {
		return mControlDelayStatus;
	}
	
	/**
	 * A null status is ignored. The first pass maps disable or 0, and enable or 255, to the list
	 * numbered 4. For codes containing CC or DM, a second pass overrides this: 99, 0 and 255
	 * become positions 0, 1 and 2 of the list numbered 2, and any other value reads as an opening
	 * percentage, so 40 gives open_to followed by 40%. Other values on other codes keep the
	 * previous view text. mCode must be set before this is called.
	 */
	public void setControlStatus(String controlStatus) {
		if(controlStatus!=null){
			if(controlStatus.equals("disable")||controlStatus.equals("0")){
				controlViewStatus = linkageId4[1];
			}else if(controlStatus.equals("enable")||controlStatus.equals("255")){
				controlViewStatus = linkageId4[0];
			}
			
			if(mCode.indexOf("CC")!=-1||mCode.indexOf("DM")!=-1){
				if(controlStatus.equals("99")){
					controlViewStatus = linkageId2[0];
				}else if(controlStatus.equals("0")){
					controlViewStatus = linkageId2[1];
				}else if(controlStatus.equals("255")){
					controlViewStatus = linkageId2[2];
				}else if(controlStatus.equals("disable")){
					controlViewStatus = mCtx.getResources().getString(R.string.linkagenosetting);//未设定
				}else{
					controlViewStatus = open_to+controlStatus+"%";//打开到xx%
				}
			}
			
			mControlStatus = controlStatus;
		}
	}
	public String getControlStatus() {
		return mControlStatus;
	}
	public String getControlViewStatus() {
		return controlViewStatus;
	}

	/**
	 * Reads mRelative, mRelativeType, the level bounds and the units, so their setters must run
	 * first; a mode outside 0 to 4 keeps the previous text. Mode 3 uses the low bound and mode 2
	 * the high bound. Mode 4 with low 10, high 30 and unit C gives linkage_between, 10,
	 * linkage_to, 30, C.
	 */
	public void setSensorViewStatus(){
		if (mRelative == 0) {
			if (mCode.indexOf("SD") != -1||mRelativeType==3) {
				mSensorViewStatus = mCtx.getResources().getString(R.string.linkagenosetting);//未设定
			}else {
				mSensorViewStatus = linkageId5[1];
			}
		} else if (mRelative == 1) {
			if (mCode.indexOf("SD") != -1) {
				mSensorViewStatus = linkageId3[0];
			}else {
				mSensorViewStatus = linkageId5[0];
			}
		} else if (mRelative == 3) {// 高于
			mSensorViewStatus = linkage_above + mSensorLevelL + mSensorLevelUnits;
		} else if (mRelative == 2) {// 低于
			mSensorViewStatus = linkage_under + mSensorLevelH + mSensorLevelUnits;
		} else if (mRelative == 4) {// between
			mSensorViewStatus = linkage_between + mSensorLevelL + linkage_to + mSensorLevelH + mSensorLevelUnits;
		}
	}
	public String getSensorViewStatus() {
		return mSensorViewStatus;
	}
	
	/**
	 * Copies only the fields the source carries. Null strings are skipped, and ints are skipped
	 * when 0 or below (node state only when negative), so this method cannot reset a value to 0.
	 * The name goes first, so on an instance with no matched row the name lookup can fix the row.
	 * If it does, setCode stores the source code without repeating the lookup.
	 */
	public void update(AlteTraSensor device) {
		if( device.mName != null )
			setShowName(device.mName);
		
		if( device.getCode() != null )
			setCode(device.getCode());
		
		if( device.getAssociationId() != null )
			setAssociationId(device.getAssociationId());
		
		if( device.getAttachedId() != null )
			setAttachedId(device.getAttachedId());
		
		if( device.getBattery() > 0 )
			setBattery(device.getBattery());
		
		if( device.getControlDelay() != null )
			setControlDelay(device.getControlDelay());
		
		if( device.getControlName() != null )
			setControlName(device.getControlName());
		
		if( device.getControlRelativeType() != null )
			setControlRelativeType(device.getControlRelativeType());
		
		// Runs after the code is copied, so the CC/DM branch in setControlStatus tests the merged
		// code.
		if( device.getControlStatus() != null )
			setControlStatus(device.getControlStatus());
		
		if( device.getControlUserName() != null )
			setControlUserName(device.getControlUserName());

		
		if( device.getIndex() > 0 )
			setIndex(device.getIndex());
		
		if( device.getLinkageStatus() != null )
			setLinkageStatus(device.getLinkageStatus());
		
		if( device.getNodeId() > 0 )
			setNodeId(device.getNodeId());
		
		if( device.getNodeState() >= 0 )
			setNodeState(device.getNodeState());
		
		if( device.getRelativeType() > 0 )
			setRelativeType(device.getRelativeType());
		
		if( device.getRelative() > 0 )
			setRelative(device.getRelative());
		
		if( device.getSensorName() != null )
			setSensorName(device.getSensorName());
		
		if( device.getSensorApplyScene() != null )
			setSensorApplyScene(device.getSensorApplyScene());
		
		if( device.getSensorLevelH() != null )
			setSensorLevelH(device.getSensorLevelH());
		
		if( device.getSensorLevelL() != null )
			setSensorLevelL(device.getSensorLevelL());
		
		if( device.getSensorLevelUnits() != null )
			setSensorLevelUnits(device.getSensorLevelUnits());
		
		if( device.getSensorUserName() != null )
			setSensorUserName(device.getSensorUserName());
		
		if( device.getStatus() != null )
			setStatus(device.getStatus());
		
		if( device.getUpdate() != null )
			setUpdate(device.getUpdate());
		
		if( device.getUserName() != null )
			setUserName(device.getUserName());
		
		if( device.getWaiting() != null )
			setWaiting(device.getWaiting());
	}
	
	/**
	 * Two sensors are equal when their codes match; hashCode follows the code too, so hash-based
	 * collections use this equality.
	 */
	@Override
	public boolean equals(Object object) {
        boolean res = false;
        if (object != null && object instanceof AlteTraSensor) {
        	AlteTraSensor device = (AlteTraSensor) object;
            res = getCode().equals( device.getCode() );
        }
        return res;
	}

	/**
	 * Agrees with equals because both use only the code; a null code hashes to 0.
	 */
	@Override
	public int hashCode() {
		return getCode() == null ? 0 : getCode().hashCode();
	}

	/**
	 * Turns a linkage option list number and a selected position into a numeric status, and
	 * unknown pairs give 0. For type 2, positions 0 to 2 give 99, 0 and 255, the same values
	 * setControlStatus maps back to positions 0 to 2 of the list numbered 2. Type 2 position 1
	 * also returns 0, so it cannot be told apart from an unknown pair.
	 */
	public int getLinkageStatusCode(int type,int itemPosition) {
		int status = 0;
		if(type==1){
			if(itemPosition==0){
				status = 10;
			}else if(itemPosition==1){
				status = 11;
			}else if(itemPosition==2){
				status = 12;
			}
		}else if(type==2){
			if(itemPosition==0){
				status = 99;
			}else if(itemPosition==1){
				status = 0;
			}else if(itemPosition==2){
				status = 255;
			}else if(itemPosition==3){
				status = 21;
			}
		}else if(type==3){
			if(itemPosition==0){
				status = 1;
			}
		}else if(type==4){
			if(itemPosition==0){
				status = 41;
			}else if(itemPosition==1){
				status = 42;
			}
		}else if(type==5){
			if(itemPosition==0){
				status = 51;
			}else if(itemPosition==1){
				status = 52;
			}
		}
		return status;
	}
	

}
