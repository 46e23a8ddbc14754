/*
 * Turns Z-Wave XML messages from the paired device into sensor, scene, defence, IR and association
 * state held by AlteTraManager, posts EventBus view events so screens refresh, and sends the
 * request actions that produce those messages. A ZwaveEvent reaches handleZwaveMessage, which
 * drops messages whose sender is not camjid, sends association messages to a DOM parser and
 * streams all others through one XmlPullParser that is handed down to a save method chosen by
 * element name. Each save method reads until the end of the document, so the first one entered
 * consumes every remaining element of that message. Device status values become what-codes on
 * getSensorHandler, which republishes them as HandleMessageEvent, and onStop drops any still
 * queued. onCreate must run first because it sets camjid, context and modeEditList, which the
 * parsers read.
 */
package tv.altetra.abviewer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.altetra.abviewer.BcpMessage;
import tv.altetra.abviewer.Cache;
import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.MainApplication;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.abviewer.object.AlteTraCRAssociation;
import tv.altetra.abviewer.object.AlteTraCRdevice;
import tv.altetra.abviewer.object.AlteTraIRdevice;
import tv.altetra.abviewer.object.AlteTraSenceDefenceDate;
import tv.altetra.abviewer.object.AlteTraSenceMode;
import tv.altetra.abviewer.object.AlteTraSenceWorkMode;
import tv.altetra.abviewer.object.AlteTraSenceWorkModeCategory;
import tv.altetra.abviewer.object.AlteTraSenceWorkModeItem;
import tv.altetra.abviewer.object.AlteTraSensor;
import tv.altetra.abviewer.object.AlteTraTime;
import tv.altetra.event.HandleMessageEvent;
import tv.altetra.event.LinkageEvent;
import tv.altetra.event.ViewCREvent;
import tv.altetra.event.ViewCurrentSenceEvent;
import tv.altetra.event.ViewIRdeviceEvent;
import tv.altetra.event.ViewSceneTimeEvent;
import tv.altetra.event.ViewSenceDefenceEvent;
import tv.altetra.event.ViewSenceListEvent;
import tv.altetra.event.ViewSensorListEvent;
import tv.altetra.event.ZwaveEvent;
import tv.altetra.rinch.R;
import tv.altetra.utils.EventBusFactory;
import tv.altetra.utils.Log;

/**
 * 리치, 위린전용의 상위 class
 */
public class WulianBaseFragment extends BaseFragment {
	/**
	 * Localized mode names from R.array.mode_edit_list. Entries 0 and 1 replace the received names
	 * of scene titles 0 and 1 in both the time-mode parser and the defence parser.
	 */
	protected String[] modeEditList;
    private static final Log LOG = Log.getLog();
    
    
    /**
     * Filled from the activity's default display in onCreate.
     */
    protected DisplayMetrics dm;
    protected String camera_jid;
    /**
     * camera_jid and camjid both hold the cached username, but only camjid is compared with the
     * sender in handleZwaveMessage to decide whether a message is processed.
     */
    protected String camjid;
	/**
	 * Static, so one value is shared by every fragment built on this class. While it is true,
	 * saveZWaveSituationMessage skips situation data entirely.
	 */
	protected static boolean SenceFlags = false;
	/**
	 * Set from the scene_time_current_id attribute and kept across calls. Each scene_time_info
	 * compares its mode's title id against it to choose the active mode.
	 */
	private String sceneCurrentId;
	
    /**
     * Compared with "add" and "del" when a device status arrives. zwave_waiting and
     * add_or_del_finish raise handler codes only in those two states, and the default "status"
     * matches neither.
     */
    protected String isBack = "status";
    /**
     * Set true on every start tag that saveZWaveDeviceMessage sees. No code in this class sets it
     * back to false.
     */
    protected boolean isGetSence = false;
    /**
     * Overwritten by the status text of a ZWaveDevice named scene_current. For example, status "2"
     * makes it 2. It stays 4 until such a device arrives.
     */
    protected int scene_type = 4;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Both identities come from the cached username: camjid through getCache() and camera_jid
		// through the application's cache.
		camjid = this.getCache().getUsername();
		
		MainApplication application = (MainApplication) getActivity().getApplication();
        Cache mCache = application.getCache();
		camera_jid = mCache.getUsername();
		// Parsers build sensors with this context. When getActivity returns null, the static
		// MainActivity.context is used instead.
		context = getActivity();
		if(context==null){
			context = MainActivity.context;
		}
		// Must be loaded before any scene or defence message is parsed, because titles 0 and 1
		// index into it.
		modeEditList = getActivity().getResources().getStringArray(R.array.mode_edit_list);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	// A null token matches everything, so all queued status codes and callbacks are dropped
    	// and none are republished as events after the stop.
    	getSensorHandler.removeCallbacksAndMessages(null);
    }
    
    /**
     * Used by most parsers here to construct sensors and reach the managers.
     * saveAssociationMessage shadows it with a local that it resolves the same way.
     */
    private Context context;
    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * constructs the fragment. Each sendEmptyMessage code from saveZWaveDeviceDetails arrives here
     * and is forwarded unchanged inside a HandleMessageEvent for subscribers to act on.
     */
    protected Handler getSensorHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			EventBusFactory.postEvent(new HandleMessageEvent(msg));
		}
    };
    
    /**
     * Entered with the parser on the start tag of response or ZWave, so the first event it sees is
     * that tag itself. Because each delegate reads to the document end, the first ZWaveDevice,
     * scene_time_mode or defence element reached also handles every later element, and control
     * returns here only at END_DOCUMENT.
     */
    protected void saveZWaveDeviceMessage(XmlPullParser xpp)
	throws XmlPullParserException, IOException {
		LOG.i("saveZWaveDeviceMessage start");
		
        int event;
        		
        event = xpp.getEventType();
    	
        while (event != XmlPullParser.END_DOCUMENT) {
            
        	if (event == XmlPullParser.START_DOCUMENT) {
                LOG.i("Start document");
            } 
            else 
            if (event == XmlPullParser.START_TAG) {
                LOG.i("Start tag1 " + xpp.getName());
                
                isGetSence = true;
                if (xpp.getName().equals("ZWaveDevice")) {
                	saveZWaveDeviceDetails(xpp);
                }
                else if(xpp.getName().equals("current_id"))
                {
                	// current_id yields a ViewCurrentSenceEvent only when both the id and
                	// scene_name attributes are present, in either order.
                	String id=null;
                	String scene_name=null;
                	for(int i=0; i<xpp.getAttributeCount(); i++)
                	{
	                	if("id".equals(xpp.getAttributeName(i))){
	       						id = xpp.getAttributeValue(i);
	       				}else if ("scene_name".equals(xpp.getAttributeName(i))) {
	       						scene_name = xpp.getAttributeValue(i);
	       				}
	                }
                	if (id != null && scene_name != null) {
                            EventBusFactory.postEvent(new ViewCurrentSenceEvent(id, scene_name));
	                }
                }
                else if(xpp.getName().equals("scene_time_mode")){
                	saveZWavesceneTimeMode(xpp);
                }
                else if(xpp.getName().equals("defence")){
                	saveZWavesceneDefence(xpp);
                }
                
            } 
            else 
            if (event == XmlPullParser.END_TAG) {
                LOG.i("End tag " + xpp.getName());
            } 
            else 
            if (event == XmlPullParser.TEXT) {
                LOG.i("Text " + xpp.getText());
                if(xpp.getText().equals("del_dead_device")){
                	
                }

                LOG.i("2nd Text " + xpp.getName() + " = " + xpp.getText());

            }
            event = xpp.next();
        }
        
        // Posted once after the whole message has been read, after any events that the delegates
        // posted.
        EventBusFactory.postEvent(new ViewSensorListEvent());
        LOG.i("saveZWaveDeviceMessage end");

    }
    
    /**
     * Plain holder of one scene title id and display name, filled by saveZWavesceneDefence. As a
     * non-static inner class, each instance is tied to its fragment. The id stays 0 when never
     * set.
     */
    public class AlteTraSenceTimeMode{
    	private int mSceneTitleId;
    	private String mSceneTimeName;
    	
    	public void setSceneTimeName(String mName){
    		this.mSceneTimeName = mName;
    	}
    	public String getSceneTimeName(){
    		return mSceneTimeName;
    	}
    	
    	public void setSceneTitleId(int mValue){
    		this.mSceneTitleId = mValue;
    	}
    	public int getSceneTitleId(){
    		return mSceneTitleId;
    	}
    }
    /**
     * Builds one AlteTraSensor from the child text of each ZWaveDevice and adds it to the sensor
     * manager. Each ZWaveDevice starts from a fresh object.
     */
    protected void saveZWaveDeviceDetails(XmlPullParser xpp)
		throws XmlPullParserException, IOException {

        int event;
        // Starts as the string "null" rather than null, so the equals calls on TEXT events never
        // run on a null reference. Text outside a tracked tag matches no branch.
        String saved_tag="null";
        event = xpp.getEventType();
        AlteTraSensor temp = new AlteTraSensor(context);
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_DOCUMENT) {
                LOG.i("saveZWaveDeviceDetails Start document");
            } else if (event == XmlPullParser.START_TAG) {
                LOG.i("saveZWaveDeviceDetails Start tag" + xpp.getName());
                // saved_tag is cleared at END_TAG, so whitespace text between elements is not
                // matched against the last opened tag.
                saved_tag=xpp.getName();
            } else if (event == XmlPullParser.END_TAG) {
                saved_tag="null";
                if (xpp.getName().equals("ZWaveDevice")) {
                	// A finished device is stored only if it has a name, is neither scene_current
                	// nor result, has a device_index other than -1, and its status is not
                	// alarm_happened. For example, name door, index 3 and status idle is added,
                	// while the same device with status alarm_happened is dropped.
                	if(temp.getCode()!=null&&!temp.getCode().equals("scene_current")&&temp.getIndex()!=-1
                			&&!temp.getStatus().equals("alarm_happened")&&!temp.getCode().equals("result")){
                		AlteTraManager.getSensorManager(context).add(temp);
                	}
                	else if(temp.getCode()!=null&&temp.getCode().equals("scene_current")){
                		scene_type = Integer.parseInt(temp.getStatus());
    		            EventBusFactory.postEvent(new ViewSensorListEvent());
                	}
                	temp = new AlteTraSensor(context);
                }
            } else if (event == XmlPullParser.TEXT) {
                LOG.i("saveZWaveDeviceDetails Text " + xpp.getText());

                LOG.i("saveZWaveDeviceDetails 2nd Text " + xpp.getName() + " = " + xpp.getText());
                String mValue = xpp.getText();
                // Both a missing text and the literal string "null" become "". Numeric tags below
                // that go through mValue then keep their defaults.
                if(mValue==null || mValue.equals("null")){
                	mValue = "";
                }
                if(saved_tag.equals("name")) {//saved_tag在START_TAG后赋值，在END_TAG后重置
                	temp.setCode(mValue);
                }else
                if(saved_tag.equals("status")) {
                	// The status text is always stored. For the listed values it is also sent to
                	// getSensorHandler as a what-code, and those codes only matter to
                	// HandleMessageEvent subscribers. Statuses that are not listed raise nothing.
                	temp.setStatus(mValue);
                	if(mValue.equals("alarm_happened")){
                		getSensorHandler.sendEmptyMessage(32);
                	}else if(mValue.equals("zwave_waiting") && (isBack.equals("add")||isBack.equals("del"))){
                		getSensorHandler.sendEmptyMessage(20);
                	}else if(mValue.equals("add_or_del_finish") && isBack.equals("add")){
                		getSensorHandler.sendEmptyMessage(17);
                	}else if(mValue.equals("add_or_del_finish") && isBack.equals("del")){
                		getSensorHandler.sendEmptyMessage(18);
                	}else if(mValue.equals("add_or_del_timeout")){
                		getSensorHandler.sendEmptyMessage(19);
                	}else if(mValue.equals("add_or_del_in_process")){
                		getSensorHandler.sendEmptyMessage(22);
                	}else if (mValue.equals("IR_Learn_Success")) {
                		getSensorHandler.sendEmptyMessage(23);
                	}else if (mValue.equals("IR_Learn_Failed")) {
                		getSensorHandler.sendEmptyMessage(24);
                	}else if (mValue.equals("IR_In_Learning")) {
                		getSensorHandler.sendEmptyMessage(25);
                	}
                }else
                if(saved_tag.equals("device_index")) {
                	// Reads the raw getText rather than mValue, so only the literal text null maps
                	// to -1. Any other text is parsed as the index.
                	if(!xpp.getText().equals("null")){
                		temp.setIndex(Integer.parseInt(xpp.getText()));
                	}else{
                		temp.setIndex(-1);
                	}
                }
                else if(saved_tag.equals("user_name")){
                	temp.setUserName(mValue);
                }
                else if(saved_tag.equals("battery")) {
                	// Same rule as device_index: the literal text null gives a battery of -1, and
                	// any other text is parsed.
                	if(!xpp.getText().equals("null")){
                		temp.setBattery(Integer.parseInt(xpp.getText()));
                	}else{
                		temp.setBattery(-1);
                	}
                }
                else if(saved_tag.equals("update")){
                	temp.setUpdate(mValue);
                }
                else if(saved_tag.equals("node_id")){
                	// The numeric tags fed from mValue are skipped when it is empty. An empty text
                	// or the text null therefore leaves whatever value the sensor already holds.
                	if(!mValue.isEmpty()) temp.setNodeId(Integer.parseInt(mValue));
                }
                else if(saved_tag.equals("waiting")){
                	temp.setWaiting(mValue);
                }
                else if(saved_tag.equals("node_state")){
                	if(!mValue.isEmpty()) temp.setNodeState(Integer.parseInt(mValue));
                }
                else if(saved_tag.equals("relative_type")){
                	if(!mValue.isEmpty()) temp.setRelativeType(Integer.parseInt(mValue));
                }
                else if(saved_tag.equals("sensor_relative")){
                	if(!mValue.isEmpty()) temp.setRelative(Integer.parseInt(mValue));
                }
                else if(saved_tag.equals("sensor_level_h")){
                	temp.setSensorLevelH(mValue);
                }
                else if(saved_tag.equals("sensor_level_l")){
                	temp.setSensorLevelL(mValue);
                }
                else if(saved_tag.equals("association_id")){
                	temp.setAssociationId(mValue);
                }
                else if(saved_tag.equals("attached_id")){
                	temp.setAttachedId(mValue);
                }
                else if(saved_tag.equals("sensor_unit")){
                	// The literal null falls back to an empty unit string, matching what mValue
                	// would have given.
                	if(!xpp.getText().equals("null")){
                		temp.setSensorLevelUnits(xpp.getText());
                	}else{
                		temp.setSensorLevelUnits("");
                	}
                }

            }

            event = xpp.next();
        }
		LOG.i("saveZWaveDeviceDetails end");
	}
	/**
	 * Loads scene time-mode data into the scene manager's work-mode category and posts
	 * ViewSceneTimeEvent at the document end. scene_time_mode sets sceneCurrentId, each
	 * scene_time_desc selects or creates a mode, and each scene_time_info after it adds a time
	 * window to that selected mode, so infos must follow their desc.
	 */
	protected void saveZWavesceneTimeMode(XmlPullParser xpp)
	throws XmlPullParserException, IOException {
		
		int event;
		// sceneTitleId and mMode carry over from the most recent scene_time_desc to the
		// scene_time_info elements that follow it.
		String sceneTitleId=null;
		AlteTraSenceWorkMode mMode = null;
		AlteTraSenceWorkModeCategory WMCategory= AlteTraManager.getSenceManager(context).getWorkModeCategory();
		
        event = xpp.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_DOCUMENT) {
                LOG.i("saveZWaveDeviceDetails Start document");
            } else if (event == XmlPullParser.START_TAG) {
                LOG.i("saveZWaveDeviceDetails Start tag" + xpp.getName());
                String name = xpp.getName();
                if(name.equals("scene_time_mode")){
                	for(int i=0; i<xpp.getAttributeCount(); ++i){
                		if("scene_time_current_id".equals(xpp.getAttributeName(i))){
       						sceneCurrentId = xpp.getAttributeValue(i);
                		}
                	}
                }
                else if(name.equals("scene_time_desc")){
                	// Inside scene_time_desc, scene_title_id must come before scene_time_name in
                	// attribute order, because the name branch converts the title id that has
                	// already been read.
                	for(int i=0; i<xpp.getAttributeCount(); ++i){
                		if("scene_title_id".equals(xpp.getAttributeName(i))){
                			sceneTitleId = xpp.getAttributeValue(i);
                		}else
                		if("scene_time_name".equals(xpp.getAttributeName(i))){
                			String mName = xpp.getAttributeValue(i);
                			// Titles 0 and 1 take localized names from modeEditList whatever name
                			// was received. Title 1 becomes modeEditList[1], and any other title
                			// keeps its received name.
                			if(Integer.valueOf(sceneTitleId) == 0){
                				mName = modeEditList[0];
                			}else if(Integer.valueOf(sceneTitleId) == 1){
                				mName = modeEditList[1];
                			}
                			// Modes are found by name. An unknown name first gets a default custom
                			// mode so that the second lookup returns it, and the mode's ID is then
                			// set to the title id.
                			mMode = WMCategory.getSenceMode(mName);
                			if(mMode==null){
                				WMCategory.createDefaultCustomMode(mName);
                				mMode = WMCategory.getSenceMode(mName);
                			}
                			mMode.setID(Integer.valueOf(sceneTitleId));
                		}
                	}
                }
                else if(name.equals("scene_time_info")){
                	// One fresh item per scene_time_info. A null attribute value becomes an empty
                	// string before it is applied.
                	AlteTraSenceWorkModeItem mSceneTimeInfo = new AlteTraSenceWorkModeItem(context);
                	for(int i =0; i<xpp.getAttributeCount(); ++i){
                		LOG.v(xpp.getAttributeName(i) + "=" + xpp.getAttributeValue(i));
                		String mSceneName = xpp.getAttributeName(i);
                		String mSceneValue = xpp.getAttributeValue(i);
                		if(mSceneValue==null){
                			mSceneValue = "";
                		}

                		// These are separate ifs rather than an else chain. Each attribute name
                		// matches at most one of them, so only one setter runs per attribute.
                		if(mSceneName.equals("scene_enable")){
                			mSceneTimeInfo.enable(mSceneValue);
                		}if(mSceneName.equals("scene_time_begin")){
    						mSceneTimeInfo.getDuration().setStartTime(new AlteTraTime(mSceneValue));
                    	}if(mSceneName.equals("scene_time_active_id")){
                    		mSceneTimeInfo.setID(Integer.valueOf(mSceneValue));
                    	}if(mSceneName.equals("scene_time_end")){
    						mSceneTimeInfo.getDuration().setEndTime(new AlteTraTime(mSceneValue));
                    	}
                    	
                	}
                	mMode.updateInfo(mSceneTimeInfo);
                	// The mode becomes active when its title id string equals the stored current
                	// id. For example, scene_time_current_id 1 with scene_title_id 1 activates it.
                	// The match is on strings, so 01 would not match 1.
                	if(sceneCurrentId.equals(sceneTitleId)){
                		WMCategory.activeMode(mMode);
                	}
    				
                }
            }
            event = xpp.next();
		}
		EventBusFactory.postEvent(new ViewSceneTimeEvent());
        LOG.i("saveZWaveDeviceDetails end");

	}
	
	/**
	 * Rebuilds defence data in the sensor manager and posts ViewSenceDefenceEvent at the document
	 * end. Only the defence-date list is cleared at the start. Each info element then adds one
	 * date entry, and each scene_time_desc adds one AlteTraSenceTimeMode.
	 */
	private void saveZWavesceneDefence(XmlPullParser xpp)
			throws XmlPullParserException, IOException {
		LOG.i("saveZWavesceneDefence start");
		int event;
		event = xpp.getEventType();
		AlteTraManager.getSensorManager(context).clearDefenceList();
	        while (event != XmlPullParser.END_DOCUMENT) {
	            if (event == XmlPullParser.START_DOCUMENT) {
	                LOG.i("Start document");
	            } else if (event == XmlPullParser.START_TAG) {
	                LOG.i("Start tag1 " + xpp.getName());
	                if(xpp.getName().equals("info")){
	                	// Each info element becomes one date entry built from its loop_type,
	                	// scene_title_id and day_of_week attributes.
	                	AlteTraSenceDefenceDate mDefenceDateInfo = new AlteTraSenceDefenceDate(context);
	                	for(int i =0; i<xpp.getAttributeCount(); ++i){
	                		LOG.v(xpp.getAttributeName(i) + "=" + xpp.getAttributeValue(i));
	                		String mName = xpp.getAttributeName(i);
	                		String mValue = xpp.getAttributeValue(i);
	                		if(mValue==null){
	                			mValue = "";
	                		}
	                		// All three attributes go through Integer.parseInt. A null becomes an
	                		// empty string, which parseInt rejects with NumberFormatException.
	                		// That exception leaves handleZwaveMessage, whose catch blocks cover
	                		// only parser and I/O exceptions.
	                		if(mName.equals("loop_type")){
	                			mDefenceDateInfo.setLoopType(Integer.parseInt(mValue));
	                		}
	    					if(mName.equals("scene_title_id")){
	    						mDefenceDateInfo.setSceneTitleId(Integer.parseInt(mValue));
	    					}
	    					if(mName.equals("day_of_week")){
	    						mDefenceDateInfo.setDayOfWeek(Integer.parseInt(mValue));
	    					}
	                	}
	                	AlteTraManager.getSensorManager(context).addDefenceDateList(mDefenceDateInfo);
	    				
	                }
	                else if(xpp.getName().equals("scene_time_desc")){
		                AlteTraSenceTimeMode TimeMode = new AlteTraSenceTimeMode() ;
	                    for(int i=0; i<xpp.getAttributeCount(); ++i){
	                		String mName = xpp.getAttributeName(i);
	                		String mValue = xpp.getAttributeValue(i);
	                		if(mName.equals("scene_time_name")){
	                			TimeMode.setSceneTimeName(mValue);
	                		}else if(mName.equals("scene_title_id")){
	                			int value = Integer.parseInt(mValue);
	                			TimeMode.setSceneTitleId(value);
	                		}
	                	}
	                    // The id stays 0 when scene_title_id is absent, so such an entry also
	                    // receives modeEditList[0]. Ids 0 and 1 take localized names, and id 2
	                    // keeps its received scene_time_name.
	                    if(TimeMode.getSceneTitleId() == 0){
	                    	String name = modeEditList[0];
	                		TimeMode.setSceneTimeName(name);
	                    }else if(TimeMode.getSceneTitleId() == 1){
	                    	String name = modeEditList[1];
	                		TimeMode.setSceneTimeName(name);
	                    }
	                    AlteTraManager.getSensorManager(context).addDefenceTimeModeList(TimeMode);
	                }
	            } else if (event == XmlPullParser.END_TAG) {
	                LOG.i("End tag " + xpp.getName());
	            } else if (event == XmlPullParser.TEXT) {
	                LOG.i("Text " + xpp.getText());
	            }
	            event = xpp.next();
			}
	        EventBusFactory.postEvent(new ViewSenceDefenceEvent());
	        LOG.i("saveZWavesceneDefence end");
	}
	
	/**
	 * Hands each ZwaveEvent's decoded XML and its sender address to handleZwaveMessage.
	 */
	public void onEventMainThread(ZwaveEvent event) {
        String decoded_xml = event.getDecodedXml();
        String remote = event.getRemote();
        handleZwaveMessage(decoded_xml, remote);
    }
    
    /**
     * Processes only messages whose sender equals camjid and drops the rest silently. A substring
     * test on the whole XML picks the route: any occurrence of association_top sends the message
     * to the DOM path, and everything else is streamed.
     */
    protected void handleZwaveMessage(String decoded_xml, String remote) {
		LOG.v("handleZwaveMessage start"+decoded_xml);
		if (remote.equals(camjid)) {
			if(decoded_xml.indexOf("association_top")>=0){
				handleZwaveAssociationMessage(decoded_xml,remote);
			}
			else{
				// A message containing both scene_current and ZWaveDevice is treated as a full
				// device list. The stored sensors are cleared first so that saveZWaveDeviceDetails
				// rebuilds them instead of appending.
				if(decoded_xml.contains("scene_current")&&decoded_xml.contains("ZWaveDevice")){
					AlteTraManager.getSensorManager(context).clear(); //清空传感器列表
				}
				try {
					XmlPullParser xpp = getParser(decoded_xml);

					int eventType = xpp.getEventType();
					LOG.i("all" + decoded_xml);
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (eventType == XmlPullParser.START_DOCUMENT) {
							LOG.i("Start document");
						} else if (eventType == XmlPullParser.START_TAG) {
							LOG.i("Start tag " + xpp.getName());

							String saved_tag = xpp.getName();
							LOG.i(saved_tag);
							// The matching save method receives this same parser and reads on to
							// END_DOCUMENT. Elements after the first matched tag are therefore
							// handled, if at all, by that method.
							if (saved_tag.equals("response") || saved_tag.equals("ZWave")) {
								saveZWaveDeviceMessage(xpp);
							} 
							else if(saved_tag.equals("situation")){
								saveZWaveSituationMessage(xpp);
							} 
							else if(saved_tag.equals("IR_Device_List")){
								saveZWaveIRDeviceListMessage(xpp);
							}
							else if(saved_tag.equals("SR_Device_List")){
								saveZWaveSRDeviceListMessage(xpp);
							}
						} else if (eventType == XmlPullParser.END_TAG) {
							LOG.i("End tag " + xpp.getName());
						} else if (eventType == XmlPullParser.TEXT) {
							LOG.i("Text " + xpp.getText());
						}
						eventType = xpp.next();
					}

					LOG.i("End document");

				} catch (XmlPullParserException e) {
					LOG.e("Failed to parse");
					e.printStackTrace();
				} catch (IOException e) {
					LOG.e("Failed to open");
					e.printStackTrace();
				}
				LOG.i("handleZwaveMessage end");
			}
		}
	}
    
    
    /**
     * Clears the IR device list and adds one AlteTraIRdevice per IR_DEVICE, with isLearn and uid
     * converted to integers. ViewIRdeviceEvent is posted once at the end. Other attributes are
     * ignored, and a missing one leaves the device's default.
     */
    private void saveZWaveIRDeviceListMessage(XmlPullParser xpp)
			throws XmlPullParserException, IOException {
		int event;
		
        event = xpp.getEventType();
        AlteTraManager.getSensorManager(context).IRdeviceListClear(); 
		while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_DOCUMENT) {
                LOG.i("Start document");
            } 
            else if (event == XmlPullParser.START_TAG) {
            	String name =  xpp.getName();
                LOG.i("Start tag1 " + xpp.getName());
                if (name.equals("IR_DEVICE")) {
                	AlteTraIRdevice mIRdevice= new AlteTraIRdevice();
                	for(int i=0; i<xpp.getAttributeCount(); i++)
                	{
	                	if("isLearn".equals(xpp.getAttributeName(i))){
	                		  String isLearn = xpp.getAttributeValue(i);
	                		  mIRdevice.setLearn(Integer.valueOf(isLearn));
	       				}else if ("uid".equals(xpp.getAttributeName(i))) {
							  String uid = xpp.getAttributeValue(i);
							  mIRdevice.setUid(Integer.valueOf(uid));
	       				}
	                }
                	AlteTraManager.getSensorManager(context).addIRdeviceList(mIRdevice); 
                }

            } 
            else if (event == XmlPullParser.END_TAG) {
                LOG.i("End tagdddd " + xpp.getName());
            } 
            else if (event == XmlPullParser.TEXT) {
                LOG.i("2nd Text " + xpp.getName()+" = " + xpp.getText());
            }
            event = xpp.next();
        }
		EventBusFactory.postEvent(new ViewIRdeviceEvent());
        LOG.i("saveZWaveDeviceMessage end");
	}
    
    /**
     * Each SR_Node end posts the current device object and association list and then starts fresh
     * ones, so associations from earlier nodes do not carry over to later ones.
     */
    private void saveZWaveSRDeviceListMessage(XmlPullParser xpp)
 			throws XmlPullParserException, IOException {
 		int event;
 		event = xpp.getEventType();
 		ArrayList<AlteTraCRAssociation> mSRList= new ArrayList<AlteTraCRAssociation>();
 		AlteTraCRdevice mSRdevice = new AlteTraCRdevice();
 		while (event != XmlPullParser.END_DOCUMENT) {
             if (event == XmlPullParser.START_DOCUMENT) {
                 LOG.i("Start document");
             } 
             else if (event == XmlPullParser.START_TAG) {
             	String name =  xpp.getName();
                 LOG.i("Start tag1 " + xpp.getName());
                 if (name.equals("SR_Node")) {
                 	// Node and association attribute values fall back to an empty string when
                 	// null, so these setters receive non-null text.
                 	for(int i=0; i<xpp.getAttributeCount(); i++)
                 	{
	                	if("node_id".equals(xpp.getAttributeName(i))){
	                		  String nodeId = xpp.getAttributeValue(i);
	                		  if(nodeId==null){
	                			  nodeId="";
	                		  }
	                		  mSRdevice.setNodeId(nodeId);
	       				}else if ("device_name".equals(xpp.getAttributeName(i))) {
							  String deviceName = xpp.getAttributeValue(i);
							  if(deviceName==null){
								  deviceName="";
							  }
							  mSRdevice.setDevName(deviceName);
	       				}
	                	else if ("channel_num".equals(xpp.getAttributeName(i))) {
							  String channelNum = xpp.getAttributeValue(i);
							  if(channelNum==null){
								  channelNum="";
							  }
							  mSRdevice.setChannelNum(channelNum);
	       				}
 	                }
                 }
                 else if (name.equals("association")) {
                 	// Association objects use getActivity rather than the context field. Each is
                 	// added to the list of the SR_Node that is currently open.
                 	AlteTraCRAssociation mSRAssociation = new AlteTraCRAssociation(getActivity());
     				for(int i=0; i<xpp.getAttributeCount(); i++)
                 	{
	                	if("trig_src".equals(xpp.getAttributeName(i))){
	                		  String trigSrc = xpp.getAttributeValue(i);
	               			  if(trigSrc==null){
	               				  trigSrc="";
	               			  }
	                		  mSRAssociation.setTrigSrc(trigSrc);
	         			}else if ("control_delay".equals(xpp.getAttributeName(i))) {
	  						  String controlDelay = xpp.getAttributeValue(i);
	  						  if(controlDelay==null){
	  							  controlDelay="";
	  						  }
	  	            		  mSRAssociation.setControlDelay(controlDelay);
	         			}
	                	else if ("siren_channel_id".equals(xpp.getAttributeName(i))) {
							  String sirenChannelId = xpp.getAttributeValue(i);
							  if(sirenChannelId==null){
								  sirenChannelId="";
							  }
							  mSRAssociation.setSirenChannelId(sirenChannelId);
	       				}else if ("enable".equals(xpp.getAttributeName(i))) {
							  String enable = xpp.getAttributeValue(i);
							  if(enable==null){
								  enable="";
							  }
							  mSRAssociation.setEnable(enable);
	       				}
	  	            	else if ("uid".equals(xpp.getAttributeName(i))) {
							  String uid = xpp.getAttributeValue(i);
							  if(uid==null){
								  uid="";
							  }
							  mSRAssociation.setUid(uid);
	       				}
	                }
                	mSRList.add(mSRAssociation);
                 }
             } 
             else if (event == XmlPullParser.END_TAG) {
                 LOG.i("End tag " + xpp.getName());
                 if(xpp.getName().equals("SR_Node")){
 					EventBusFactory.postEvent(new ViewCREvent(mSRdevice, mSRList));
 					mSRdevice = new AlteTraCRdevice();
 					mSRList = new ArrayList<AlteTraCRAssociation>();
                 }
             } 
             else if (event == XmlPullParser.TEXT) {
                 LOG.i("2nd Text " + xpp.getName()+" = " + xpp.getText());
             }
             event = xpp.next();
         }
         LOG.i("saveZWaveDeviceMessage end");
 	}
       
    
	/**
	 * Does nothing while the static SenceFlags is true. Otherwise the id of each im_situation
	 * selects a mode from the scene manager and clears its sensor map, and each device inside adds
	 * one sensor to that mode. ViewSenceListEvent is posted once the document ends.
	 */
	private void saveZWaveSituationMessage(XmlPullParser xpp)
		throws XmlPullParserException, IOException {
		LOG.i("saveZWaveDeviceMessage start");
		int event;
		
		if (!SenceFlags) {
	        event = xpp.getEventType();
	        String id = null;
	        String scene_name = "";
	        AlteTraSenceMode mSceneTemp=null;
			// Declared outside the loop, so a device without an enable attribute reuses the value
			// from the previous device in the message, or null for the first device.
			String mSensorEnable=null;

			while (event != XmlPullParser.END_DOCUMENT) {
	            if (event == XmlPullParser.START_DOCUMENT) {
	                LOG.i("Start document");
	            } 
	            else 
	            if (event == XmlPullParser.START_TAG) {
	                LOG.i("Start tag1 " + xpp.getName());
	                String name = xpp.getName();
	                if (name.equals("im_situation")) {
	                	for(int i=0; i<xpp.getAttributeCount(); i++)
	                	{
		                	if("id".equals(xpp.getAttributeName(i))){
		       						id = xpp.getAttributeValue(i);
		       						// An unknown id leaves mSceneTemp null. Devices in that block
		       						// are then parsed but not stored.
		       						mSceneTemp = AlteTraManager.getSenceManager(context).getSenceModeCategory().getModeById(id);
		       						if(mSceneTemp!=null){
		       							mSceneTemp.clearSensorMap();
		       						}
		       				}else if ("scene_name".equals(xpp.getAttributeName(i))) {
		       						scene_name = xpp.getAttributeValue(i);
		       				}
		                }
	                }
	                else if(name.equals("device")){
	                	// Each device element produces a fresh sensor built only from its
	                	// attributes, and a null value becomes an empty string.
	                	AlteTraSensor mSensor = new AlteTraSensor(context);
                        for(int i =0; i<xpp.getAttributeCount(); ++i){
	                		LOG.v(xpp.getAttributeName(i) + "=" + xpp.getAttributeValue(i));
	                		String mSceneName = xpp.getAttributeName(i);
	                		String mSceneValue = xpp.getAttributeValue(i);
	                		if(mSceneValue==null){
	                			mSceneValue = "";
	                		}
	                		if(mSceneName.equals("status")){
								mSensor.setStatus(mSceneValue);
	                    	}
	                		if(mSceneName.equals("user_name")){
								mSensor.setUserName(mSceneValue);
	                    	}
	                    	if(mSceneName.equals("enable")){
	                    		mSensorEnable = mSceneValue;
	                    	}
	                    	if(mSceneName.equals("level_range_h")){
								mSensor.setSensorLevelH(mSceneValue);
	                    	}
	                    	if(mSceneName.equals("relative_type")){
								// relative_type and relative use Integer.valueOf, so an empty or
								// non-numeric value throws NumberFormatException out of this
								// method.
								mSensor.setRelativeType(Integer.valueOf(mSceneValue));
	                    	}
	                    	if(mSceneName.equals("level_range_l")){
		                		mSensor.setSensorLevelL(mSceneValue);
	                    	}
	                    	if(mSceneName.equals("level_units")){
	                    		mSensor.setSensorLevelUnits(mSceneValue);
	                    	}
	                    	if(mSceneName.equals("delay")){
	                    		mSensor.setControlDelay(mSceneValue);
	                    	}
	                    	if(mSceneName.equals("name")){
	                    		mSensor.setCode(mSceneValue);
	                    	}
	                		if(mSceneName.equals("level_control")){
								 	mSensor.setControlStatus(mSceneValue);
	                    	}
	                    	if(mSceneName.equals("relative")){
	                    		mSensor.setRelative(Integer.valueOf(mSceneValue));                    	}
	                	}
                        // The selected mode is updated per device and written back to the category
                        // each time, not once per block.
                        if(mSensor!=null && mSceneTemp!=null){
                        	mSceneTemp.updateStatus(mSensor, mSensorEnable);
                        	AlteTraManager.getSenceManager(context).getSenceModeCategory().updateSenceMode(mSceneTemp);
                        }
	                }
	            } 
	            else 
	            if (event == XmlPullParser.END_TAG) {
	                LOG.i("End tagdddd " + xpp.getName());
	                if(xpp.getName().equals("im_situation")){
	                	if (scene_name != null && scene_name.length() > 0) {
	                		// Stores the block's name under the key scene_name followed by the id.
	                		// For example, id 3 named Away is stored under scene_name3. An empty
	                		// name stores nothing.
	                		mApp.getMemoryCache().set("scene_name" + id, scene_name);
	                	}
	                }
	            } 
	            else 
	            if (event == XmlPullParser.TEXT) {
	                LOG.i("2nd Text " + xpp.getName()+" = " + xpp.getText());
	            }
	            event = xpp.next();
	        }
	        EventBusFactory.postEvent(new ViewSenceListEvent());
			LOG.i("saveZWaveDeviceMessage end");
		}
	}

	/**
	 * Parses the association message into a DOM tree and passes its root to
	 * saveAssociationMessage. Every exception from building, parsing or saving, runtime ones
	 * included, is printed and swallowed, so a failed message posts no LinkageEvent.
	 */
	protected void handleZwaveAssociationMessage(String decoded_xml,
			String remote) {
		InputSource input = new InputSource(new StringReader(decoded_xml));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// refuse DTDs so entities in the received message are never resolved
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// If the parser does not support that feature, entity expansion is switched off
			// instead.
			dbf.setExpandEntityReferences(false);
		}
		try {
			DocumentBuilder builder = dbf.newDocumentBuilder();

			try {
				Document doc = builder.parse(input);

				Element root = doc.getDocumentElement();
				
				saveAssociationMessage(remote,root);
				
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds all association sensors from the root's element children. Each child with content
	 * becomes a header sensor from its sensor_* attributes, followed by one sensor per element
	 * grandchild. Each group goes to the manager as its own list, and LinkageEvent is posted after
	 * the whole tree is stored.
	 */
	private void saveAssociationMessage(String remote, Element root)
			throws SAXException, IOException {
        NodeList list = root.getChildNodes();
        int count;
        count = list.getLength();
        
        // Resolves a context the same way onCreate does, falling back to MainActivity.context when
        // the fragment is detached.
        Context context = getActivity();
        if(context==null){
        	context = MainActivity.context;
        }
        // Everything stored is dropped first, so this tree replaces the linkage data rather than
        // extending it.
        AlteTraManager.getSensorManager(context).clearAllSensor();
        

        for (int i = 0; i < count ; i++) {
            Node node = list.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element element = (Element)node;
            
			NodeList list1 = element.getChildNodes();
            
            int lenth = list1.getLength();
            // A child with no child nodes at all is skipped, so an empty element yields no header.
            if(lenth > 0){
            	childlistlist = new ArrayList<AlteTraSensor>();
            	
            	AlteTraSensor AssociationTemp = new AlteTraSensor(context);
            	AssociationTemp.setCode(node.getNodeName());
            	AssociationTemp.setSensorApplyScene(element.getAttribute("sensor_apply_scene"));
            	// getAttribute returns an empty string for a missing attribute, and
            	// Integer.valueOf rejects it. The resulting NumberFormatException ends the pass in
            	// the caller's catch-all.
            	AssociationTemp.setRelativeType(Integer.valueOf(element.getAttribute("sensor_relative_type")));
            	AssociationTemp.setSensorLevelUnits(element.getAttribute("sensor_level_units"));
            	AssociationTemp.setRelative(Integer.valueOf(element.getAttribute("sensor_relative")));
            	AssociationTemp.setSensorLevelH(element.getAttribute("sensor_level_h"));
            	AssociationTemp.setSensorUserName(element.getAttribute("sensor_user_name"));
            	AssociationTemp.setSensorLevelL(element.getAttribute("sensor_level_l"));
            	// Node state 0 marks a group's header. Its children get state 1 or 2 below.
            	AssociationTemp.setNodeState(0);
            	AssociationTemp.setSensorViewStatus();
            	AlteTraManager.getSensorManager(context).addSensor(childlistlist,AssociationTemp);
            	
            	for(int j=0; j<lenth; j++){
            		AlteTraSensor AssociationTemp1 = new AlteTraSensor(context);
            		Node node1 = list1.item(j);
            		// Only element children are cast to Element. Text and whitespace between them
            		// are skipped.
            		if (node1.getNodeType() != Node.ELEMENT_NODE)
            			continue;
            		Element element1 = (Element)node1;
            		
            		AssociationTemp1.setCode(node1.getNodeName());
            		AssociationTemp1.setControlRelativeType(element1.getAttribute("control_relative_type"));
            		AssociationTemp1.setControlUserName(element1.getAttribute("control_user_name"));
            		AssociationTemp1.setControlDelay(element1.getAttribute("control_delay"));
            		AssociationTemp1.setControlStatus(element1.getTextContent());
            		// State 2 goes to the child at the last index of the raw child list, and state
            		// 1 to earlier ones. The count includes text nodes. Children b and c with no
            		// whitespace give lenth 2, so b gets 1 and c gets 2, and a single child gets
            		// 2.
            		if((j < lenth-1) && (lenth >= 2)){
            			AssociationTemp1.setNodeState(1);    			
            		}else{
            			AssociationTemp1.setNodeState(2);
            		}
            		AlteTraManager.getSensorManager(context).addSensor(childlistlist,AssociationTemp1);
            	}
            	// The finished group, header first, is handed to the manager after all of its
            	// children are added.
            	AlteTraManager.getSensorManager(context).addAllSensor(childlistlist);
            }
            	
        }

		EventBusFactory.postEvent(new LinkageEvent());
	}
	
	/**
	 * Replaced with a new list for each association group in saveAssociationMessage, so after that
	 * method it holds only the last group.
	 */
	private ArrayList<AlteTraSensor> childlistlist;

	/**
	 * Replaces entries by index. Matching entries are removed through the iterator, which permits
	 * removal while iterating, and then the new entry is appended. A new index of -1 never
	 * replaces anything. For example, indexes 3 and 5 plus a new 5 give 3 followed by the new 5.
	 */
	protected void addRecord(List<AlteTraSensor> listinfo, AlteTraSensor newinfo) {
		if (listinfo != null) {
			Iterator<AlteTraSensor> iterator = listinfo.iterator();
			while (iterator.hasNext()) {
				AlteTraSensor item = iterator.next();
                if (item.getIndex() == newinfo.getIndex()&&newinfo.getIndex()!=-1) {
					// remove the sensor if it already exists
					iterator.remove();
                }
			}
		}
		// add the new info to the list
		listinfo.add(newinfo);
	}
	
	
	/**
	 * Each request helper builds an action message with BcpMessage and sends it through doSendChat
	 * on a channel: zwave for all of them except get_device_cap, which uses settings. Replies that
	 * arrive as ZwaveEvents are parsed by handleZwaveMessage.
	 */
	public void getAllDevice(){
				String msgbody = BcpMessage.buildActionMessage("get_all_devices");
				this.doSendChat(msgbody, "zwave");
    		
	}
	
	protected void getDeviceCap(){
		String msgbody = BcpMessage.buildActionMessage("get_device_cap");
  		this.doSendChat(msgbody, "settings");
	}
	
	protected void getDefenceTimeRange(){
		String msgbody = BcpMessage.buildActionMessage("get_defence_time_range");
  		this.doSendChat(msgbody, "zwave");
	}
	
	protected void getSceneDevices(){
		String msgbody = BcpMessage.buildActionMessage("get_scene_devices");
  		this.doSendChat(msgbody, "zwave");
	}
	
	protected void getAssociation(){
		String msgbody = BcpMessage.buildActionMessage("get_association");
  		this.doSendChat(msgbody, "zwave");
	}
	
	protected void getSceneCurrent(){
		String msgbody = BcpMessage.buildActionMessage("get_scene_current");
  		this.doSendChat(msgbody, "zwave");
	}

	/**
	 * The scene number travels as an int under the scene_id key in the action's bundle.
	 */
	protected void setSceneCurrent(int scene_id) {
		Bundle b = new Bundle();
    	b.putInt("scene_id", scene_id);
		String msgbody = BcpMessage.buildActionMessage("set_scene_current",b);
  		this.doSendChat(msgbody, "zwave");
	}
	
	protected void getDefenceDate(){
		String msgbody = BcpMessage.buildActionMessage("get_defence_date");
  		this.doSendChat(msgbody, "zwave");
	}
	
	/**
	 * Sends zwave_control carrying the target device name, the value to apply, and to_jid taken
	 * from mApp.getCamJid().
	 */
	public void sendCT(String value, String name) {
		Bundle b = new Bundle();
    	b.putString("name", name);
    	b.putString("value", value);
    	b.putString("to_jid", mApp.getCamJid().toString());
		String msgbody = BcpMessage.buildActionMessage("zwave_control",b);
		
  		this.doSendChat(msgbody, "zwave");
	}
	
	/**
	 * The caller supplies the action name itself. The bundle carries only name and to_jid, unlike
	 * sendCT, which also sends a value.
	 */
	public void sendLight(String action,String name){
		Bundle b = new Bundle();
    	b.putString("name", name);
    	b.putString("to_jid", mApp.getCamJid().toString());
		String msgbody = BcpMessage.buildActionMessage(action,b);
		
		this.doSendChat(msgbody, "zwave");
	}
	
	/**
	 * Always switches MainActivity to fragment 0 and returns true, telling the caller the back
	 * press was consumed.
	 */
	@Override
	public boolean onBack() {
		MainActivity main = (MainActivity) getActivity();
		main.startFragment(0);
		return true;
	}
}
