/*
 * Builds the XML request strings this app sends, and defines a small Parcelable holder for two
 * strings. Every builder is a static method that creates a fresh Android XmlSerializer, writes
 * into a StringWriter and returns that writer's text, so no state is shared between calls. Most
 * builders wrap an action element and a payload in a request root, after an XML declaration with
 * utf-8 encoding and standalone set. The payload comes from a Bundle, sensor, scene or siren
 * objects. The two UPnP variants omit both the declaration and the request wrapper.
 */
package tv.altetra.abviewer;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

import tv.altetra.abviewer.object.AlteTraCRAssociation;
import tv.altetra.abviewer.object.AlteTraCRdevice;
import tv.altetra.abviewer.object.AlteTraSenceData;
import tv.altetra.abviewer.object.AlteTraSenceMode;
import tv.altetra.abviewer.object.AlteTraSenceWorkMode;
import tv.altetra.abviewer.object.AlteTraSensor;
import tv.altetra.abviewer.object.AlteTraTime;

/**
 * Only the Parcelable part holds instance state, the remote and signal strings; the XML builders
 * are static and never read those fields.
 */
public class BcpMessage implements Parcelable{
	
	/**
	 * Android uses this creator to rebuild instances from a Parcel. Both methods delegate to the
	 * Parcel constructor or allocate an empty array of the requested size.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator(){
		@Override
		public BcpMessage createFromParcel(Parcel in) {
			
			return new BcpMessage(in);
		}
		@Override
		public BcpMessage[] newArray(int size){
			
			return new BcpMessage[size];
		}
	};

	String remote;
	String signal;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes remote and then signal; the Parcel constructor reads them back in this same
		// order, so reordering either side would swap the two values.
		dest.writeString(remote);
		dest.writeString(signal);
	}

	public BcpMessage(String remote, String signal){
		this.remote = remote;
		this.signal = signal;		
	}
	
	public BcpMessage(Parcel source){
		remote = source.readString();
		signal = source.readString();
	}
	
	/**
	 * Produces the smallest request form. For the action "status" the result is the declaration
	 * followed by <request><action>status</action></request>. The action text is escaped by the
	 * serializer rather than parsed as markup.
	 */
	public static final String buildActionMessage(String action){
		String xml = "";
		StringWriter bufWriter = new StringWriter();
		XmlSerializer xmlBuilder = Xml.newSerializer();
		try {
			xmlBuilder.setOutput(bufWriter);
			xmlBuilder.startDocument("utf-8", true);
			xmlBuilder.startTag(null, "request");
			{
				xmlBuilder.startTag(null, "action");
				xmlBuilder.text(action);
				xmlBuilder.endTag(null, "action");
			}
			xmlBuilder.endTag(null, "request");
			xmlBuilder.endDocument();
		} catch (IOException ex) {
			// An IOException is only printed, and execution then falls through to return whatever
			// the writer holds, which may be partial XML or an empty string.
			ex.printStackTrace();
		}
		
		xml = bufWriter.toString();

		return xml;
	}
	
	/**
	 * Same as the single-argument form, but each Bundle entry also becomes a sibling element of
	 * action inside request. For example, a bundle holding key "id" with value 5 adds <id>5</id>.
	 */
	public static final String buildActionMessage(String action, Bundle b){
		String xml = "";
		StringWriter bufWriter = new StringWriter();
		XmlSerializer xmlBuilder = Xml.newSerializer();
		try {
			xmlBuilder.setOutput(bufWriter);
			xmlBuilder.startDocument("utf-8", true);
			xmlBuilder.startTag(null, "request");
			{
				xmlBuilder.startTag(null, "action");
				xmlBuilder.text(action);
				xmlBuilder.endTag(null, "action");
				 // Each key is used verbatim as an element name, and the element order is whatever
				 // order keySet() yields. A null value in the bundle makes value.toString() throw
				 // NullPointerException, which the IOException handler does not catch.
				 Set<String> keys = b.keySet();
			        for (String key : keys) {
			        	Object value = b.get(key);
			        	xmlBuilder.startTag(null, key);
			        	xmlBuilder.text(value.toString());
						xmlBuilder.endTag(null, key);
			        }	
			}
			xmlBuilder.endTag(null, "request");
			xmlBuilder.endDocument();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		xml = bufWriter.toString();

		return xml;
	}
	
	/**
	 * Like the Bundle form of buildActionMessage, except the key/value elements are nested inside
	 * one device_info element that follows action.
	 */
	public static final String setSensorDeviceInfobuildActionMessage(String action, Bundle b){
		String xml = "";
		StringWriter bufWriter = new StringWriter();
		XmlSerializer xmlBuilder = Xml.newSerializer();
		try {
			xmlBuilder.setOutput(bufWriter);
			xmlBuilder.startDocument("utf-8", true);
			xmlBuilder.startTag(null, "request");
			{
				xmlBuilder.startTag(null, "action");
				xmlBuilder.text(action);
				xmlBuilder.endTag(null, "action");
				xmlBuilder.startTag(null, "device_info");
				Set<String> keys = b.keySet();
			        for (String key : keys) {
			        	Object value = b.get(key);
			        	xmlBuilder.startTag(null, key);
			        	xmlBuilder.text(value.toString());
						xmlBuilder.endTag(null, key);
			        }	
		        xmlBuilder.endTag(null, "device_info");
			}
			xmlBuilder.endTag(null, "request");
			xmlBuilder.endDocument();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
				
		xml = bufWriter.toString();

		return xml;
	}

	
	/**
	 * Emits only <action>text</action>, with no XML declaration and no request root, for callers
	 * that need a bare fragment.
	 */
	public static final String buildUpnpActionMessage(String action){
		String xml = "";
		StringWriter bufWriter = new StringWriter();
		XmlSerializer xmlBuilder = Xml.newSerializer();
		try {
			xmlBuilder.setOutput(bufWriter);
			{
				xmlBuilder.startTag(null, "action");
				xmlBuilder.text(action);
				xmlBuilder.endTag(null, "action");
			}
			// endDocument closes any still-open tags and flushes the serializer into the writer;
			// without it the StringWriter could still be empty when read.
			xmlBuilder.endDocument();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		xml = bufWriter.toString();
		return xml;
	}
	
	/**
	 * Fragment form with a bundle. The output has no single root: the action element is followed
	 * directly by one sibling element per key, for example <action>a</action><k>v</k>.
	 */
	public static final String buildUpnpActionMessage(String action, Bundle b){
		String xml = "";
		StringWriter bufWriter = new StringWriter();
		XmlSerializer xmlBuilder = Xml.newSerializer();
		try {
			xmlBuilder.setOutput(bufWriter);
			{
				xmlBuilder.startTag(null, "action");
				xmlBuilder.text(action);
				xmlBuilder.endTag(null, "action");
				 Set<String> keys = b.keySet();
			        for (String key : keys) {
			        	Object value = b.get(key);
			        	xmlBuilder.startTag(null, key);
			        	xmlBuilder.text(value.toString());
						xmlBuilder.endTag(null, key);
			        }	
			}
			xmlBuilder.endDocument();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		xml = bufWriter.toString();
		return xml;
	}

	/**
	 * Wraps the bundle's key/value elements inside an association element that follows action.
	 * Null bundle values fail in the same way as in the other bundle builders.
	 */
	public static final String buildActionAssocationMessage(String action,
			Bundle b) {
		String xml = "";
		StringWriter bufWriter = new StringWriter();
		XmlSerializer xmlBuilder = Xml.newSerializer();
		try {
			xmlBuilder.setOutput(bufWriter);
			xmlBuilder.startDocument("utf-8", true);
			xmlBuilder.startTag(null, "request");
			{
				xmlBuilder.startTag(null, "action");
				xmlBuilder.text(action);
				xmlBuilder.endTag(null, "action");
				xmlBuilder.startTag(null, "association");
				Set<String> keys = b.keySet();
				for (String key : keys) {
					Object value = b.get(key);
					xmlBuilder.startTag(null, key);
					xmlBuilder.text(value.toString());
					xmlBuilder.endTag(null, key);
				}
				xmlBuilder.endTag(null, "association");
			}
			xmlBuilder.endTag(null, "request");
			xmlBuilder.endDocument();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		xml = bufWriter.toString();

		return xml;
	}
	
    /**
     * The first sensor becomes a parent element named by its code, carrying its name, relation and
     * level attributes. Each later sensor is written as a child inside that first element, with a
     * control_delay attribute and its control status as text. With sensors A, B and C the result
     * is <A ...><B control_delay=..>s</B><C ...>s</C></A>.
     */
    public static final String buildActionAssocationSensorMessage(String action, ArrayList<AlteTraSensor> sensorlist) {
    	String mSensor="";
        String xml = "";
        StringWriter bufWriter = new StringWriter();
        XmlSerializer xmlBuilder = Xml.newSerializer();
        try {
            xmlBuilder.setOutput(bufWriter);
            xmlBuilder.startDocument("utf-8", true);
            {
                xmlBuilder.startTag(null, "request");
                {
                    xmlBuilder.startTag(null, "action");
                    xmlBuilder.text(action);
                    xmlBuilder.endTag(null, "action");
                    xmlBuilder.startTag(null, "association");
                    for (int i = 0; i < sensorlist.size(); i++) {
                        // Index 0 is treated differently: its code is stored in mSensor so that
                        // the element can be closed after the loop.
                        if (i == 0) {
                             mSensor = sensorlist.get(i).getCode();
                            // This start tag stays open on purpose, so every following sensor
                            // element is written inside it.
                            xmlBuilder.startTag(null, mSensor);
                            // 设置属性
                            String mSensorName = sensorlist.get(i).getSensorUserName();
                            // Attributes must be added right after startTag and before any child
                            // or text, which is why all six are written here before the loop moves
                            // on.
                            xmlBuilder.attribute(null, "sensor_user_name", mSensorName);
                            String mSensorRelative = sensorlist.get(i).getRelative() + "";
                            xmlBuilder.attribute(null, "sensor_relative", mSensorRelative);
                            String mSensorRelativeType = sensorlist.get(i).getRelativeType() + "";
                            xmlBuilder.attribute(null, "sensor_relative_type", mSensorRelativeType);
                            String mSensorH = sensorlist.get(i).getSensorLevelH();
                            xmlBuilder.attribute(null, "sensor_level_h", mSensorH);
                            String mSensorL = sensorlist.get(i).getSensorLevelL();
                            xmlBuilder.attribute(null, "sensor_level_l", mSensorL);
                            String mSensorlevelUnits = sensorlist.get(i).getSensorLevelUnits();
                            xmlBuilder.attribute(null, "sensor_level_units", mSensorlevelUnits);
                        } else {
                        	// Sensors after the first are complete elements: start tag, one
                        	// attribute, text and end tag, all nested under the first sensor.
                        	String mSensorName = sensorlist.get(i).getCode();
                            xmlBuilder.startTag(null, mSensorName);
                            String mSensordelay = sensorlist.get(i).getControlDelay();
                            xmlBuilder.attribute(null, "control_delay", mSensordelay);
                            String mSensorcontrol = sensorlist.get(i).getControlStatus();
                            xmlBuilder.text(mSensorcontrol);
                            xmlBuilder.endTag(null, mSensorName);
                        }
                    }
                    // Closes the first sensor's element. When the list is empty no element was
                    // opened, so this check keeps endTag from being called for a tag that was
                    // never started.
                    if (!sensorlist.isEmpty()) {
                        xmlBuilder.endTag(null, mSensor);
                    }
                    xmlBuilder.endTag(null, "association");
                }
                xmlBuilder.endTag(null, "request");
            }
            xmlBuilder.endDocument();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        xml = bufWriter.toString();
        return xml;
    }
	
	//编辑结构体
	public static final String buildActionSenceEditMessage(String action, AlteTraSenceWorkMode workMode) {
		// Serialises a work mode as one scene_time_desc element carrying its name and id, with one
		// scene_time_info child per mode info. Each child holds the enable flag, begin time,
		// active scene id and end time. A null action makes action.equals throw
		// NullPointerException.
		String xml = "";
		StringWriter bufWriter = new StringWriter();
		XmlSerializer xmlBuilder = Xml.newSerializer();
		try {
			xmlBuilder.setOutput(bufWriter);
			xmlBuilder.startDocument("utf-8", true);
			xmlBuilder.startTag(null, "request");
			{
				xmlBuilder.startTag(null, "action");
				xmlBuilder.text(action);
				xmlBuilder.endTag(null, "action");
				xmlBuilder.startTag(null, "scene_time_desc");
				// 设置属性
				String mTimeName = workMode.getName();
				xmlBuilder.attribute(null, "scene_time_name", mTimeName);	
				String mTitleid = workMode.getID() + "";
				xmlBuilder.attribute(null, "scene_title_id", mTitleid);
				// Only for the action "set_defence_time_range" is the extra attribute
				// active_time_mode="0" added to scene_time_desc; for any other action the element
				// has just the name and id.
				if(action.equals("set_defence_time_range"))
				{
					xmlBuilder.attribute(null, "active_time_mode", "0");
				}
				
				for(int j=0;j<workMode.getModesInfo().size();j++)
				{
					xmlBuilder.startTag(null, "scene_time_info");
					String mEnable = workMode.getModesInfo().get(j).getEnableFlag();
					xmlBuilder.attribute(null, "scene_enable", mEnable);
					AlteTraTime mStartTime = workMode.getModesInfo().get(j).getDuration().getStartTime();
					// format() is called twice: once to test for null and once for the value. A
					// null result becomes an empty attribute, so a missing time is sent as
					// scene_time_begin="".
					String mBegin = (mStartTime.format() == null) ? "" : mStartTime.format();
					xmlBuilder.attribute(null, "scene_time_begin", mBegin);
					String mActiveId = workMode.getModesInfo().get(j).getSenceMode().getId() + "";
					xmlBuilder.attribute(null, "scene_time_active_id", mActiveId);
					AlteTraTime mEndTime = workMode.getModesInfo().get(j).getDuration().getEndTime();
					String mEnd = (mEndTime.format() == null) ? "" : mEndTime.format();
					xmlBuilder.attribute(null, "scene_time_end", mEnd);
					xmlBuilder.endTag(null, "scene_time_info");
				}
				xmlBuilder.endTag(null, "scene_time_desc");			
			}
			xmlBuilder.endTag(null, "request");
			xmlBuilder.endDocument();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		xml = bufWriter.toString();
		return xml;
	}
	
	//删除结构体
	public static final String buildActionDeleteSenceWorkModeMessage(int modeId) {
		// Builds a fixed del_defence_time_mode request whose scene_time_desc carries only the
		// given id. For modeId 3 the element is <scene_time_desc scene_title_id="3" />.
		String xml = "";
		StringWriter bufWriter = new StringWriter();
		XmlSerializer xmlBuilder = Xml.newSerializer();
		try {
			xmlBuilder.setOutput(bufWriter);
			xmlBuilder.startDocument("utf-8", true);
			xmlBuilder.startTag(null, "request");
			{
				xmlBuilder.startTag(null, "action");
				xmlBuilder.text("del_defence_time_mode");
				xmlBuilder.endTag(null, "action");
				xmlBuilder.startTag(null, "scene_time_desc");
				// 设置属性
				String mTitleId = modeId + "";
				xmlBuilder.attribute(null, "scene_title_id", mTitleId);			
				xmlBuilder.endTag(null, "scene_time_desc");
			}
			xmlBuilder.endTag(null, "request");
			xmlBuilder.endDocument();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		xml = bufWriter.toString();
		return xml;
	}

	/**
	 * Writes one scene under request/situation/im_situation with its id and scene_name. Each
	 * sensor returned by getAllSensor becomes an attribute-only device element.
	 */
	public static final String buildActionSceneSensorMessage(String action, AlteTraSenceMode smode) {
		
		String xml = "";
		StringWriter bufWriter = new StringWriter();
		XmlSerializer xmlBuilder = Xml.newSerializer();
		try {
			xmlBuilder.setOutput(bufWriter);
			xmlBuilder.startDocument("utf-8", true);
			{
				xmlBuilder.startTag(null, "request");
				{
					xmlBuilder.startTag(null, "action");
					xmlBuilder.text(action);
					xmlBuilder.endTag(null, "action");
					xmlBuilder.startTag(null, "situation");
					{
						xmlBuilder.startTag(null, "im_situation");
						// 设置情景模式基本属性
						String mId = smode.getId() + "";
						xmlBuilder.attribute(null, "id", mId);
						String mSence_name = smode.getName();
						xmlBuilder.attribute(null, "scene_name", mSence_name);
						
						// Attributes for each device are written in a fixed order. Nullable string
						// getters are swapped for "" so that an absent value is written as an
						// empty attribute.
						ArrayList<AlteTraSensor> allSensor = smode.getAllSensor();
				        for (int i = 0; i < allSensor.size(); i++)
				        {
				            xmlBuilder.startTag(null, "device");
				            // 设置每个情景模式内部传感器属性
				            String mSensor_name = allSensor.get(i).getCode();
				            xmlBuilder.attribute(null, "name", mSensor_name);
				            String mSensor_user_name = allSensor.get(i).getShowName();
				            xmlBuilder.attribute(null, "user_name", mSensor_user_name);

				            String mControl_status = allSensor.get(i).getControlStatus();
				            if (mControl_status == null)
				                mControl_status = "";
				            xmlBuilder.attribute(null, "status", mControl_status);

				            String mControl_delay = allSensor.get(i).getControlDelay();
				            if (mControl_delay == null)
				                mControl_delay  = "";
				            xmlBuilder.attribute(null, "delay", mControl_delay);

				            // The enable flag is not read from the sensor. It is derived from the
				            // scene by isEnabled: "1" if the scene reports the sensor enabled,
				            // otherwise "0".
				            String mControl_enable = smode.isEnabled(allSensor.get(i)) ? "1" : "0";
				            xmlBuilder.attribute(null, "enable", mControl_enable);

				            String mControl_control = allSensor.get(i).getControlStatus();
				            if (mControl_control == null)
				                mControl_control = "";
				            xmlBuilder.attribute(null, "level_control", mControl_control);

				            String mLevel_range_h = allSensor.get(i).getSensorLevelH();
				            if (mLevel_range_h == null)
				                mLevel_range_h = "";
				            xmlBuilder.attribute(null, "level_range_h", mLevel_range_h);

				            String mLevel_range_l = allSensor.get(i).getSensorLevelL();
				            if (mLevel_range_l == null)
				                mLevel_range_l = "";
				            xmlBuilder.attribute(null, "level_range_l", mLevel_range_l);

				            String mSensor_relative = allSensor.get(i).getRelative()  + "";
				            if (mSensor_relative == null)
				            	mSensor_relative = "";
				            xmlBuilder.attribute(null, "relative", mSensor_relative);

				            String mSensor_level_units = allSensor.get(i).getSensorLevelUnits();
				            if (mSensor_level_units == null)
				                mSensor_level_units = "";
				            xmlBuilder.attribute(null, "level_units", mSensor_level_units);

				            String mSensor_relative_type = allSensor.get(i).getRelativeType()  + "";
				            if (mSensor_relative_type == null)
				            	mSensor_relative_type = "";
				            xmlBuilder.attribute(null, "relative_type", mSensor_relative_type);

				            xmlBuilder.endTag(null, "device");
				        }
					    xmlBuilder.endTag(null, "im_situation");
					}
					xmlBuilder.endTag(null, "situation");
				}
				xmlBuilder.endTag(null, "request");
			}
			xmlBuilder.endDocument();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		xml = bufWriter.toString();
		
		return xml;
	}
	
	//编辑布撤防
	public static final String buildActionSceneSensorMessage(String action, String id,
			String sceneName, ArrayList<AlteTraSenceData> mSceneList) {
		// Same request/situation/im_situation/device layout as the AlteTraSenceMode overload, but
		// the id, name and every device attribute are taken as given from the caller and from the
		// AlteTraSenceData getters, with no empty-string substitution.
		String xml = "";
		
		StringWriter bufWriter = new StringWriter();
		XmlSerializer xmlBuilder = Xml.newSerializer();
		try {
			xmlBuilder.setOutput(bufWriter);
			xmlBuilder.startDocument("utf-8", true);
			{
				xmlBuilder.startTag(null, "request");
				{
					xmlBuilder.startTag(null, "action");
					xmlBuilder.text(action);
					xmlBuilder.endTag(null, "action");
					xmlBuilder.startTag(null, "situation");
					{
						xmlBuilder.startTag(null, "im_situation");
						// 设置情景模式基本属性
						
						xmlBuilder.attribute(null, "id", id);
						
						// id was added first, so scene_name follows it; attributes are kept in the
						// order they are written.
						xmlBuilder.attribute(null, "scene_name", sceneName);
						
						for (int i = 0; i < mSceneList.size(); i++)
				        {
				            xmlBuilder.startTag(null, "device");
				            // 设置每个情景模式内部传感器属性
				        	xmlBuilder.attribute(null, "name", mSceneList.get(i).getCode());

				            xmlBuilder.attribute(null, "user_name", mSceneList.get(i).getShowName());
				            
				            xmlBuilder.attribute(null, "status", mSceneList.get(i).getSituationStatus());
				            
				            xmlBuilder.attribute(null, "delay", mSceneList.get(i).getSituationDelay());
				        	
				            xmlBuilder.attribute(null, "enable", mSceneList.get(i).getSituationEnable()  + "");

				            xmlBuilder.attribute(null, "level_control", mSceneList.get(i).getSituationLevelControl());
				      
				             xmlBuilder.attribute(null, "level_range_h", mSceneList.get(i).getSituationLevelRangeH());

				             xmlBuilder.attribute(null, "level_range_l", mSceneList.get(i).getSituationLevelRangeL());
				             
				             xmlBuilder.attribute(null, "relative", mSceneList.get(i).getSituationRelative());

				             xmlBuilder.attribute(null, "level_units", mSceneList.get(i).getSituationLevelUnits());

				             xmlBuilder.attribute(null, "relative_type", mSceneList.get(i).getSituationRelativeType());
				             
				             xmlBuilder.endTag(null, "device");
				        }
					    xmlBuilder.endTag(null, "im_situation");
					}
					xmlBuilder.endTag(null, "situation");
				}
				xmlBuilder.endTag(null, "request");
			}
			xmlBuilder.endDocument();
		} catch (IOException ex) {
			ex.printStackTrace();
		}			
		xml = bufWriter.toString();		
		return xml;
	}
	
	//自动时间段
	public static final String buildActionDefenceTimeRangerMessage(String action, 
			ArrayList<AlteTraSenceData> mWorkList, ArrayList<AlteTraSenceData> mRestList, int id) {
		// Writes a scene_time_mode element that holds the current id and then always exactly two
		// scene_time_desc children: the work list with scene_title_id "0", then the rest list with
		// "1". With two work entries and no rest entries, the first child holds two
		// scene_time_info elements and the second holds none. A null list throws at size().
		String xml = "";
		
		StringWriter bufWriter = new StringWriter();
		XmlSerializer xmlBuilder = Xml.newSerializer();
		
		// This initial list is never written out; the loop replaces it with mWorkList or mRestList
		// before it is read.
		ArrayList<AlteTraSenceData> mSceneList = new ArrayList<AlteTraSenceData>();
		mSceneList.clear();
		
		try {
			xmlBuilder.setOutput(bufWriter);
			xmlBuilder.startDocument("utf-8", true);
			{
				xmlBuilder.startTag(null, "request");
				{
					xmlBuilder.startTag(null, "action");
					xmlBuilder.text(action);
					xmlBuilder.endTag(null, "action");
					xmlBuilder.startTag(null, "scene_time_mode");
					//设置自动布撤防基本属性
					xmlBuilder.attribute(null, "scene_time_current_id", id + "");

					// 0: work list, 1: rest list
					for (int i = 0; i < 2; i++)
					{
						// The branch picks which caller list the inner loop reads and opens the
						// matching scene_time_desc. Both descriptors get an empty scene_time_name.
						if (i == 0)
						{
							mSceneList = mWorkList;
							xmlBuilder.startTag(null, "scene_time_desc");
							xmlBuilder.attribute(null, "scene_time_name", "");
							xmlBuilder.attribute(null, "scene_title_id", "0");	
						}
						else if(i == 1)
						{
							mSceneList = mRestList;
							xmlBuilder.startTag(null, "scene_time_desc");
							xmlBuilder.attribute(null, "scene_time_name", "");
							xmlBuilder.attribute(null, "scene_title_id", "1");	
						}	
						// Each entry yields one attribute-only scene_time_info inside the
						// currently open scene_time_desc, which is closed after this loop on both
						// passes.
						for(int j=0;j<mSceneList.size();j++)
						{
							xmlBuilder.startTag(null, "scene_time_info");
							xmlBuilder.attribute(null, "scene_enable", mSceneList.get(j).getSceneEnable());
				            
				            xmlBuilder.attribute(null, "scene_time_begin", mSceneList.get(j).getSceneTimeBegin());
				            
				            xmlBuilder.attribute(null, "scene_time_active_id", mSceneList.get(j).getSceneTimeActiveId());
				            
				            xmlBuilder.attribute(null, "scene_time_end", mSceneList.get(j).getSceneTimeEnd());
				            
				            xmlBuilder.endTag(null, "scene_time_info");
						}	
						
						xmlBuilder.endTag(null, "scene_time_desc");
					}
					xmlBuilder.endTag(null, "scene_time_mode");
				}
				xmlBuilder.endTag(null, "request");
			}
			xmlBuilder.endDocument();
		} catch (IOException ex) {
			ex.printStackTrace();
		}			
		xml = bufWriter.toString();		
		return xml;
	}
	
	//设置自动布撤防
	public static String buildActionDefenceTimeRangerMessage(String action, int sceneTitleId,
			int loopType, int dayOfWeek) {
		// Sends three integers as attributes of request/defence/info. For sceneTitleId 1, loopType
		// 0 and dayOfWeek 3 the element is <info scene_title_id="1" loop_type="0" day_of_week="3"
		// />.
		String xml = "";
		StringWriter bufWriter = new StringWriter();
		XmlSerializer xmlBuilder = Xml.newSerializer();
		try {
			xmlBuilder.setOutput(bufWriter);
			xmlBuilder.startDocument("utf-8", true);
			{
				xmlBuilder.startTag(null, "request");
				{
					xmlBuilder.startTag(null, "action");
					xmlBuilder.text(action);
					xmlBuilder.endTag(null, "action");
					xmlBuilder.startTag(null, "defence");
					
					{
						xmlBuilder.startTag(null, "info");
						{
							// The integers are turned into decimal text by concatenation, so a
							// negative value is sent with its minus sign.
							xmlBuilder.attribute(null, "scene_title_id", sceneTitleId  + "");

							xmlBuilder.attribute(null, "loop_type", loopType  + "");

							xmlBuilder.attribute(null, "day_of_week", dayOfWeek  + "");
						}
						xmlBuilder.endTag(null, "info");
					}
					xmlBuilder.endTag(null, "defence");
				}
				xmlBuilder.endTag(null, "request");
			}
			xmlBuilder.endDocument();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		xml = bufWriter.toString();
		return xml;
	}
 //修改传感器联动规则 
	public  static String setSceneDevicesRelativebuildActionMessage(String action, AlteTraSensor sensor, AlteTraSenceMode mode) {
		// Describes a single sensor inside one scene. Unlike the scene builders, im_situation sits
		// directly under request with no situation wrapper, and it holds exactly one device
		// element. Scene name and id come from the mode; every device attribute comes from the
		// sensor.
		String xml = "";
		StringWriter bufWriter = new StringWriter();
		XmlSerializer xmlBuilder = Xml.newSerializer();
		try {
			xmlBuilder.setOutput(bufWriter);
			xmlBuilder.startDocument("utf-8", true);	
			{
				xmlBuilder.startTag(null, "request");
				{
					xmlBuilder.startTag(null, "action");
					xmlBuilder.text(action);
					xmlBuilder.endTag(null, "action");
					// scene_name and id must be attached here, before the device child is started,
					// because the serializer only accepts attributes on the tag that was opened
					// most recently.
					xmlBuilder.startTag(null, "im_situation");
					// 设置情景模式基本属性
					String mScene_name = mode.getName();
		            xmlBuilder.attribute(null, "scene_name", mScene_name);
		  
		    		String mId = mode.getId() + "";
		            xmlBuilder.attribute(null, "id", mId);
					xmlBuilder.startTag(null, "device");

		            // The device attributes are written in the fixed order status, user_name,
		            // level_range_h, relative_type, level_range_l, level_units, delay, name,
		            // level_control, relative. Nullable strings are replaced with "".
		            String mstatus =  sensor.getStatus();
		            if (mstatus == null)
		                mstatus = "";
		            xmlBuilder.attribute(null, "status", mstatus);

		            String mSensor_user_name = sensor.getShowName();
		            if (mSensor_user_name == null)
		            	mSensor_user_name = "";
		            xmlBuilder.attribute(null, "user_name", mSensor_user_name);

		            String mlevel_range_h = sensor.getSensorLevelH();
		            if (mlevel_range_h == null)
		                mlevel_range_h = "";
		            xmlBuilder.attribute(null, "level_range_h", mlevel_range_h);
		           
		            String mrelative_type = sensor.getRelativeType() + "";
		            if (mrelative_type == null)
		                mrelative_type = "";
		            xmlBuilder.attribute(null, "relative_type", mrelative_type);
		            
		            String mlevel_range_l = sensor.getSensorLevelL();
		            if (mlevel_range_l == null)
		                mlevel_range_l = "";
		            xmlBuilder.attribute(null, "level_range_l", mlevel_range_l);
		            
		            String mLevel_units = sensor.getSensorLevelUnits();
		            if (mLevel_units == null)
		            	mLevel_units = "";
		            xmlBuilder.attribute(null, "level_units", mLevel_units);
		            
		            String mDelay = sensor.getControlDelay();
		            if (mDelay == null) 
		            	mDelay = "";
		            xmlBuilder.attribute(null, "delay", mDelay);
		       
		            String mName = sensor.getCode();
		            if (mName == null)
		            	mName = "";
		            xmlBuilder.attribute(null, "name", mName);
		            
		            String mlevel_control = sensor.getControlStatus();
		            if (mlevel_control == null)
		                mlevel_control = "";
		            xmlBuilder.attribute(null, "level_control", mlevel_control);
		            
		            String mrelative = sensor.getRelative() + "";
		            if (mrelative == null)
		            	mrelative = "";
		            xmlBuilder.attribute(null, "relative", mrelative);
				    xmlBuilder.endTag(null, "device");
				    xmlBuilder.endTag(null, "im_situation");

				}
			    xmlBuilder.endTag(null, "request");
			}		    
			xmlBuilder.endDocument();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		xml = bufWriter.toString();
		return xml;
	}
 //设置警号和声音
	public static String setSirenConfigbuildActionMessage(String action,
			AlteTraCRdevice sRdevice, ArrayList<AlteTraCRAssociation> sRAssociationList) {
		// Builds request/SR_Device_List/SR_Node for a single siren device, with node id, device
		// name and channel count. Each association in the list becomes an attribute-only
		// association child of SR_Node, and an empty list leaves SR_Node with only its attributes.
		String xml = "";
		StringWriter bufWriter = new StringWriter();
		XmlSerializer xmlBuilder = Xml.newSerializer();
		try {
			xmlBuilder.setOutput(bufWriter);
			xmlBuilder.startDocument("utf-8", true);	
			{
				xmlBuilder.startTag(null, "request");
				{
					xmlBuilder.startTag(null, "action");
					xmlBuilder.text(action);
					xmlBuilder.endTag(null, "action");
					
					xmlBuilder.startTag(null, "SR_Device_List");
					{
						xmlBuilder.startTag(null, "SR_Node");
						{
							xmlBuilder.attribute(null, "node_id", sRdevice.getNodeId() + "");
							// Values are turned into text by concatenation with "", so if
							// getDevName returns null the attribute text is the word null rather
							// than an empty string.
							xmlBuilder.attribute(null, "device_name", sRdevice.getDevName() + "");
							xmlBuilder.attribute(null, "channel_num", sRdevice.getChannelNum() + "");
							
							// The associations are written in list order. Each one carries its
							// trigger source, delay, siren channel id, enable flag and uid, all
							// converted to text.
							for (int i = 0; i < sRAssociationList.size(); i++)
					        {
					            xmlBuilder.startTag(null, "association");
					            {
						            xmlBuilder.attribute(null, "trig_src", sRAssociationList.get(i).getTrigSrc() + "");
						            xmlBuilder.attribute(null, "control_delay", sRAssociationList.get(i).getControlDelay() + "");
						            xmlBuilder.attribute(null, "siren_channel_id", sRAssociationList.get(i).getSirenChannelId() + "");
						            xmlBuilder.attribute(null, "enable", sRAssociationList.get(i).getEnable() + "");
						            xmlBuilder.attribute(null, "uid", sRAssociationList.get(i).getUid() + "");
					            }
					            xmlBuilder.endTag(null, "association");
					        }	
						}
						xmlBuilder.endTag(null, "SR_Node");
					}
					xmlBuilder.endTag(null, "SR_Device_List");
				}
				xmlBuilder.endTag(null, "request");
			}
			xmlBuilder.endDocument();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		xml = bufWriter.toString();			
		return xml;
	}
}
