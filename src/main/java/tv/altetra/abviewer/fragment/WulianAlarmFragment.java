/*
 * Shows one camera's alarm records as an expandable list filtered by a sensor tab, and lets the
 * user page through each alarm's pictures in a popup gallery. A ViewAlarmEvent carrying the alarm
 * JSON is parsed by updateViewAlarm into sortImageBean. updateImage then derives the sensor tabs,
 * builds one group per matching alarm with ten picture children, and refreshes the unread badge;
 * onAlteTraClick rebuilds the same groups when another tab is chosen. Clicking a group marks it
 * read locally and on the server. Clicking a child fills nameList, urlList and position, which the
 * gallery, mHandler and LoadImageTask then share together with num. Pictures are cached by name in
 * imageCache and on disk, and the disk folder is trimmed on a background thread.
 */
package tv.altetra.abviewer.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.altetra.abviewer.DownloadImageData;
import tv.altetra.abviewer.ImageListAdapter;
import tv.altetra.abviewer.ImagesBean;
import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.PicGallery;
import tv.altetra.abviewer.SystemUtility;
import tv.altetra.abviewer.TouchView;
import tv.altetra.abviewer.bean.UserCache;
import tv.altetra.abviewer.streaming.RelayCookie;
import tv.altetra.custom.HorizontalScrollSelectView;
import tv.altetra.custom.OnAlteTraClickListener;
import tv.altetra.event.HandleMessageEvent;
import tv.altetra.event.ViewAlarmEvent;
import tv.altetra.rinch.R;

/**
 * Registers itself as the selector's click listener, so tab changes come back through
 * onAlteTraClick.
 */
public class WulianAlarmFragment extends WulianBaseFragment implements OnAlteTraClickListener{

	private ViewGroup mView;
	private View rootView;
	private PopupWindow popupWindow;
	public static int screenWidth;
	public static int screenHeight;
	private PicGallery gallery;
	private List nameList;
	private List urlList;
	private int position;
	private LinearLayout progressBar;
	private ExpandableListView expandableListView;
	private HorizontalScrollSelectView mHorizontalview;
	private String url;
	private Context mContext;
	/**
	 * One bean per alarm, in the order of the server's result array; refilled on each event for
	 * this camera and read by every group rebuild.
	 */
	private List<ImagesBean> sortImageBean = new ArrayList<ImagesBean>();
	/**
	 * Distinct sensor names in first-seen order; these become the selector tabs.
	 */
	private List<String> list = new ArrayList<String>();
	/**
	 * Header beans, one per shown group; grouplistlist receives this same list object once per
	 * group, so get(i).get(i) yields group i's header.
	 */
	private List<ImagesBean> grouplist = new ArrayList<ImagesBean>();
	private ArrayList<List<ImagesBean>> grouplistlist = new ArrayList<List<ImagesBean>>();
	/**
	 * Each group's ten picture beans, index-aligned with the headers.
	 */
	private ArrayList<List<ImagesBean>> childlistlist = new ArrayList<List<ImagesBean>>();
	private ImageAdapter imageAdapter; 
	/**
	 * Position of the expanded group, or -1 when none is open; onGroupClick uses it to keep at
	 * most one group open.
	 */
	private int sign = -1;//代表组成员装态
    //图片的标题
    private String modeTitle = "";
    /**
     * Taken from the "subpage" argument; a missing argument leaves 0, which selects nothing extra
     * in initView.
     */
    private int mDefalutIndex;
    private TextView alarmCountText;
    
    private List<ImagesBean> childlist;
	/**
	 * Folder of cached alarm pictures that deleteImage trims.
	 */
	private String path = SystemUtility.SD_SAVE_PATH +File.separator + "pic_alarm" + File.separator;
	private List<ImagesBean> imageInfo;
	private LinearLayout progressbar;
	/**
	 * Gallery position of the selected picture, written by the selection listener and read by
	 * LoadImageTask when it runs.
	 */
	private int num = 0;
	/**
	 * Urls queued by loadSelectedImage's worker thread and drained by mHandler on message 1.
	 */
	List<String> urlImages = new ArrayList<String>();
	List<ImagesBean> urls = new ArrayList<ImagesBean>();
	/**
	 * Keyed by picture name; soft references let the VM reclaim bitmaps under memory pressure,
	 * after which getView shows the progress bar again.
	 */
	private HashMap<String,SoftReference<Bitmap>> imageCache = new HashMap<String,SoftReference<Bitmap>>();
     
	/**
	 * Event labels indexed by the numeric type parsed from an alarm's sensor field.
	 */
	private String mAlarmEventId[];
	/**
	 * Read alarms in the last response; the badge shows alarmCount minus this value.
	 */
	private int isReadCount;
	private int alarmCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle data = getArguments();
		if( null != data ){
			mDefalutIndex = data.getInt("subpage");
		}
		mContext = getActivity();
		if(null == mContext){
			// Falls back to the activity's static context when the fragment is not yet attached.
			mContext = MainActivity.context;
		}
		// The unread badge lives in the activity layout rather than this fragment's view, so it is
		// looked up through the activity.
		alarmCountText = (TextView) getActivity().findViewById(R.id.wulian_alarmCount);
		mAlarmEventId = mContext.getResources().getStringArray(R.array.alarm_event_list);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.wulianalarmlayout, null);
		// Base to which an alarm's path prefix, a picture number and ".jpg" are appended during
		// the group rebuilds.
		url = "http://api.camhost.example/a/alarmimage?path=";
		progressBar = (LinearLayout) rootView.findViewById(R.id.progressBar);
		expandableListView = (ExpandableListView) rootView.findViewById(R.id.wulianalarm_listview_imagelist);
		addOnClickListen();
		// Stays visible until updateImage has built the list.
		progressBar.setVisibility(View.VISIBLE);
		
		return rootView;
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Requests this camera's alarms each time the fragment resumes; the reply arrives as a
		// ViewAlarmEvent.
		alarmLoader.startAlarmLoader(camjid, mApp, mContext, false);
	}

	@Override
	public void onEventMainThread(ViewAlarmEvent event) {
		try {
			updateViewAlarm(event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void updateViewAlarm(ViewAlarmEvent event) throws JSONException {
		String mMsg = event.getAlarmMsg();
		UserCache mUser = event.getUser();
		// Events for any account other than camjid are ignored.
		if(mUser.getAccountName().equals(camjid)){
			if(sortImageBean != null){
				sortImageBean.clear();
			}
			JSONObject responseMsg = new JSONObject(mMsg);
			JSONArray jsonArrayResult = responseMsg.getJSONArray("result");
			alarmCount = jsonArrayResult.length();
			isReadCount = 0;
			for (int i=0 ; i < alarmCount ; i++) {
				ImagesBean bean = new ImagesBean();
				// Each result entry is itself a JSON string and is parsed a second time.
				String alarmMsg = jsonArrayResult.getString(i);
				// 分析报警消息
				JSONObject jsonAlarm = new JSONObject(alarmMsg);
				JSONArray jsonItems = jsonAlarm.getJSONArray("items");
				// All items write into the same bean, so with several items the date, names and
				// url prefix come from the last one.
				for (int m=0 ; m<jsonItems.length() ; m++) {
					JSONObject jsonObj = (JSONObject)jsonItems.get(m);
					String tm = jsonObj.getString("tm");
					bean.setDate(tm);
					// tm must hold at least 14 characters; YYYYMMDDhhmmss becomes "YYYY/MM/DD
					// hh:mm:ss", which serves as both group name and image name.
					String mGroupName = tm.substring(0, 4)+"/"+tm.substring(4, 6)+"/"+tm.substring(6, 8)
							+" "+tm.substring(8, 10)+":"+tm.substring(10, 12)+":"+tm.substring(12, 14);
					bean.setGroupName(mGroupName);
					bean.setImageName(mGroupName);

					String path = jsonObj.getString("path");
	                // Only the text before the first underscore is kept, plus the underscore: a
	                // path "abc_9" gives "abc_", to which rebuilds append 0 to 9 and ".jpg".
	                String[] mPath = path.split("_");
					bean.setImageUrl(mPath[0]+"_");
				}
				Iterator<?> it2 = jsonAlarm.keys();
				while(it2.hasNext()){
					// 回调结果中取键
					String resultKey = it2.next().toString();
					if(!resultKey.equals("items")){
						String resultValue = jsonAlarm.getString(resultKey);
						if(resultKey.equals("sensor")){
							// The value must contain "/". For "x:3/Door" the sensor becomes "Door"
							// and, if the array holds more than 3 labels, the label becomes
							// mAlarmEventId[3]. Type 0, out-of-range or non-numeric types give an
							// empty label, and a part without ":" leaves the label unset.
							String[] name = resultValue.split("/");
							bean.setSensor(name[1]);
							if(name[0].contains(":")){
								String type = name[0].substring(name[0].indexOf(":")+1, name[0].length());
								if(isNumeric(type)){
									int mType = Integer.parseInt(type);
									if(mType>0&&mType<mAlarmEventId.length){
										String eventType = mAlarmEventId[mType];
										bean.setEventType(eventType);
									}else{
										bean.setEventType("");
									}
								}else{
									bean.setEventType("");
								}
							}
						}else if(resultKey.equals("read")){
							// Only "1" counts as read; any other value leaves the alarm unread.
							bean.setRead(resultValue);
                            if(resultValue.equals("1")) isReadCount++;
						}
					}
				}
				sortImageBean.add(bean);
			}
			Iterator<?> it1 = responseMsg.keys();
			while(it1.hasNext()){
				// 回调结果中取键
				String key = it1.next().toString();
				if(!key.equals("result")){
					responseMsg.getString(key);
				}
			}
			// Rebuilds the tabs, groups and badge from the freshly parsed beans.
			updateImage();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Trims the picture folder whenever the fragment is destroyed.
		deleteImage();
	}

	public void onEventMainThread(HandleMessageEvent e) {
		final Message msg = e.getMsg();
		switch (msg.what) {
		case 32: {
			// 返回有alarm 则查询alarm 刷新alarm 界面
			alarmLoader.startAlarmLoader(camjid, mApp, mContext, false);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 绑定列表组点击和子选项点击事件
	 */
	private void addOnClickListen() {
		/**列表项点击事件*/
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View view,
					int groupPosition, long id) {
				// Receives the new unread count after a group is marked read.
				UserCache mUser = mApp.getMemoryMap().get(camjid);
				boolean flag = false;
				// Clicks past the built groups are not consumed.
				if(grouplistlist.size() <= groupPosition)
					return flag;
				// Works because every grouplistlist entry is the same grouplist, so index
				// groupPosition picks this group's own header.
				ImagesBean bean = grouplistlist.get(groupPosition).get(groupPosition);
				
				// Three cases: nothing open opens the clicked group; clicking the open group
				// closes it; otherwise the old group closes and the clicked one opens. Opening an
				// unread group marks it read.
				if(sign == -1){
					if(!"1".equals(bean.getRead())){
						bean.setRead("1");
						isReadCount++;
						// With 5 alarms and 2 read, opening an unread group raises isReadCount to
						// 3 and shows "2"; at 0 the badge is hidden.
						alarmCountText.setText(alarmCount-isReadCount+"");
						if((alarmCount-isReadCount)>0){
							alarmCountText.setVisibility(View.VISIBLE);
						}else{
							alarmCountText.setVisibility(View.GONE);
						}
						// Sends the alarm's raw tm string to the server on a separate thread.
						setAlarmReadThread(bean.getDate());
						mUser.setAlarmCount(alarmCount-isReadCount);
					}
					expandableListView.expandGroup(groupPosition);
					expandableListView.setSelectedGroup(groupPosition);
					sign = groupPosition;
				}else if(sign == groupPosition){
					expandableListView.collapseGroup(sign);//如果已经展开 则将其缩放回去
					sign = -1;
				}else{
					if(!"1".equals(bean.getRead())){
						bean.setRead("1");
						isReadCount++;
						alarmCountText.setText(alarmCount-isReadCount+"");
						if((alarmCount-isReadCount)>0){
							alarmCountText.setVisibility(View.VISIBLE);
						}else{
							alarmCountText.setVisibility(View.GONE);
						}
						setAlarmReadThread(bean.getDate());
						mUser.setAlarmCount(alarmCount-isReadCount);
					}
					expandableListView.collapseGroup(sign);//如果已经展开 则将其缩放回去
					expandableListView.expandGroup(groupPosition);//展开list列表
					expandableListView.setSelectedGroup(groupPosition);
					sign = groupPosition;
				}
				// Returning true consumes the click, so the list does not run its own expand or
				// collapse on top of the code above.
				flag = true;
				return flag;
			}
		});
		
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View view,
                                        int groupPosition, int childPosition, long id) {
				boolean flag = false;
				// Children exist only for groups built by the last rebuild; other positions are
				// not consumed.
				if (childlistlist.size() > groupPosition) {
					List<ImagesBean> groupImages = childlistlist.get(groupPosition);
					ArrayList<String> mNameList = new ArrayList<String>();
					ArrayList<String> mUrlList = new ArrayList<String>();
					for(int i=0 ;i<groupImages.size() ;i++){
						ImagesBean imagesBean = groupImages.get(i);
						mNameList.add(imagesBean.getImageName());
						mUrlList.add(imagesBean.getImageUrl());
					}
					// initdata and LoadImageTask read these fields, so they must be set before the
					// browser opens.
					urlList = mUrlList;
					nameList = mNameList;
					position = childPosition;
					showAlertImageBrowser();
					flag = true;
				}
				return flag;
			}
		});
	}
	
	/**
	 * 删除超过200条以后的图片
	 */
	private void deleteImage() {
		// File listing, sorting and deletion run off the main thread.
		Thread thread = new Thread(){
			@Override
			public void run() {
				super.run();
				try{
					File file = new File(path);
					File[] files = file.listFiles();
					imageInfo = new ArrayList<ImagesBean>();
					// Acts only above 200 files; listFiles returns null when the folder does not
					// exist.
					if(files != null && files.length > 200 ){
						for(File f : files){
							ImagesBean bean = new ImagesBean();
							bean.setImageName(f.getName());
							bean.setCreateTime(f.lastModified());
							imageInfo.add(bean);
						}
						
						// Sorts ascending by modification time, so the earliest files come first.
						Collections.sort(imageInfo,new Comparator<ImagesBean>() {
							@Override
							public int compare(ImagesBean lhs,ImagesBean rhs) {
								long time_1 = lhs.getCreateTime();
								long time_2 = rhs.getCreateTime();
								return time_1 > time_2 ? 1 : (time_1 < time_2 ? -1 : 0);
							}
						});
						
						// Entries from index 200 on are deleted: with 250 files, the 200
						// earliest-modified stay and the other 50 are removed.
						for(int i = 200 ; i < imageInfo.size() ; i++) {
							ImagesBean bean = imageInfo.get(i);
							String fileName = bean.getImageName();
							File file1 = new File(path + fileName);
							if(file1.exists()){
								file1.delete();
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		
		thread.start();		
	}
	
	/**
	 * Android refuses network access on the main thread, so the request runs on a new thread.
	 */
	private void setAlarmReadThread(final String read){
		Thread thread = new Thread(){
			public void run() {
				super.run();
				setAlarmRead(read);
			}
		};
		thread.start();
	}
	
	private void setAlarmRead(String tm){
		String url = "http://api.camhost.example/wx/alarmctl";
		// The stored cookie for this camera is sent with the request.
		String cookie = RelayCookie.load(mContext, camjid);
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Cookie", cookie);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Form fields: the camera's node name, the operation set_read, and the alarm time
		// identifying which alarm to mark.
		params.add(new BasicNameValuePair("jid",mApp.getCamJid().getNode()));
        params.add(new BasicNameValuePair("op","set_read"));
		params.add(new BasicNameValuePair("tm", tm));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// A 200 body is read and discarded; other statuses are ignored, and I/O errors are
			// only logged.
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				EntityUtils.toString(httpResponse.getEntity(), "utf-8");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// Each call makes its own client, so shutting down its connection manager releases
			// that call's connections.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * 更新告警图片
	 */
	private void updateImage() {
		// Trimming starts first and runs in parallel with the rebuild.
		deleteImage();
		if(list.size()>0)
			list.clear();
		
		// Collects distinct sensors in order of first appearance.
		for(int i = 0 ; i < sortImageBean.size();i++){
			ImagesBean bean = sortImageBean.get(i);
			String sensor = bean.getSensor();
			if(!list.contains(sensor)){
				list.add(sensor);
			}
		}
		
		// initView reads arrays[0], so it runs only when at least one tab exists; it sets
		// modeTitle to the first tab.
		if(list.size()>0)
		initView();
		// From the second refresh on, initView's selection has already listed the groups through
		// onAlteTraClick, so they are cleared here before being listed once.
		if(grouplist.size()>0)
			grouplist.clear();
		if(grouplistlist.size()>0)
			grouplistlist.clear();
		if(childlistlist.size()>0)
			childlistlist.clear();
		for(int i = 0 ; i < sortImageBean.size();i++){
			ImagesBean bean = sortImageBean.get(i);
			String groupName = bean.getGroupName();
			String imageName = bean.getImageName();
			String sensor = bean.getSensor();
			String mUrl = bean.getImageUrl();
			String imageRead = bean.getRead();
			String tm = bean.getDate();
			String eventType = bean.getEventType();
			childlist = new ArrayList<ImagesBean>();
			
			// Substring match, so tab "Door" also matches a sensor "Door2"; each matching alarm
			// gets one header and ten picture children.
			if(sensor.contains(modeTitle)){
				for (int j = 0; j < 10; j++) {
					// Children are named after the group, e.g. the group name plus "_0.jpg"
					// through "_9.jpg", and take urls built from the same numbers.
					String imageName_1 = imageName+"_"+j+".jpg";
					String imageUrl = this.url + mUrl + j + ".jpg";
					ImagesBean imagebean = new ImagesBean();
					imagebean.setImageName(imageName_1);
					imagebean.setImageUrl(imageUrl);
					imagebean.setRead(imageRead);
					imagebean.setDate(tm);
					imagebean.setEventType(eventType);
					childlist.add(imagebean);
				}
				ImagesBean imagesBean_1 = new ImagesBean();
				imagesBean_1.setGroupName(groupName);
				imagesBean_1.setSensor(sensor);
				imagesBean_1.setRead(imageRead);
				imagesBean_1.setDate(tm);
				imagesBean_1.setEventType(eventType);
				childlistlist.add(childlist);
				grouplist.add(imagesBean_1);
				grouplistlist.add(grouplist);
				// The adapter is replaced for each matching alarm; the last one covers every group
				// built.
				ImageListAdapter imageListAdapter = new ImageListAdapter(getActivity(),grouplistlist, childlistlist);
				expandableListView.setAdapter(imageListAdapter); //设置列表适配器
			}
		}
		expandableListView.setVisibility(View.VISIBLE);
		// Badge shows alarmCount minus isReadCount and hides when that is zero or less.
		alarmCountText.setText(alarmCount-isReadCount+"");
		if((alarmCount-isReadCount)>0){
			alarmCountText.setVisibility(View.VISIBLE);
		}else{
			alarmCountText.setVisibility(View.GONE);
		}
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the notification posted under the app_name id, since the alarms are now on
		// screen.
		nm.cancel(R.string.app_name);
		progressBar.setVisibility(View.GONE);
	}     

	private void initView() {
		String arrays[] = new String[list.size()];
		for(int i = 0;i<list.size();i++){
			arrays[i]=list.get(i);
		}
		// The first sensor becomes the filter until another tab is chosen.
		modeTitle = arrays[0];
        //获取宽度
        DisplayMetrics dm = new DisplayMetrics();  
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);  
        // Selector items are laid out using the display width in pixels.
        int screenWidth = dm.widthPixels; 
        mHorizontalview = (HorizontalScrollSelectView) rootView.findViewById(R.id.wulianalarm_scrollview);
        mHorizontalview.clearData();
        mHorizontalview.initData(arrays, screenWidth);
        mHorizontalview.setOnAlteTraClickListener(this);
        
        // Tab 0 already matches modeTitle, so only later indexes need selecting.
        if (mDefalutIndex>0) {
        	mHorizontalview.select(mDefalutIndex);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onAlteTraClick(View view) {
		TextView tv1= (TextView)view;
		// The tapped view's text is the tab name and becomes the new filter for the rebuild below.
		modeTitle = (String) tv1.getText();
		if(grouplist.size()>0)
			grouplist.clear();
		if(grouplistlist.size()>0)
			grouplistlist.clear();
		if(childlistlist.size()>0)
			childlistlist.clear();
		deleteImage();
		for(int i = 0 ; i < sortImageBean.size();i++){
			ImagesBean bean = sortImageBean.get(i);
			String groupName = bean.getGroupName();
			String imageName = bean.getImageName();
			String sensor = bean.getSensor();
			String mUrl = bean.getImageUrl();
			String imageRead = bean.getRead();
			String tm = bean.getDate();
			String eventType = bean.getEventType();
			childlist = new ArrayList<ImagesBean>();
			
			// Same filter and group construction as in updateImage.
			if(sensor.contains(modeTitle)){
				for (int j = 0; j < 10; j++) {
					String imageName_1 = imageName+"_"+j+".jpg";
					String imageUrl = this.url + mUrl + j + ".jpg";
					ImagesBean imagebean = new ImagesBean();
					imagebean.setImageName(imageName_1);
					imagebean.setImageUrl(imageUrl);
					imagebean.setRead(imageRead);
					imagebean.setDate(tm);
					imagebean.setEventType(eventType);
					childlist.add(imagebean);
				}
				ImagesBean imagesBean_1 = new ImagesBean();
				imagesBean_1.setGroupName(groupName);
				imagesBean_1.setSensor(sensor);
				imagesBean_1.setRead(imageRead);
				imagesBean_1.setDate(tm);
				imagesBean_1.setEventType(eventType);
				childlistlist.add(childlist);
				grouplist.add(imagesBean_1);
				grouplistlist.add(grouplist);
				ImageListAdapter imageListAdapter = new ImageListAdapter(getActivity(),grouplistlist, childlistlist);
				expandableListView.setAdapter(imageListAdapter); //设置列表适配器
			}
		}
	}
	
	
	
	/**
	 * 显示图片浏览界面
	 */
	private void showAlertImageBrowser() {
		// Created once; onDismiss sets it back to null, so the next child click builds a fresh
		// popup sized to the fragment's view.
		if (popupWindow == null) {
			mView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(
					R.layout.alertimagebrowser, null, true);
			popupWindow = new PopupWindow(mView, rootView.getWidth(), rootView.getHeight(), true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.showAtLocation(rootView, Gravity.CENTER,0,0);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
		}
		// Display size is recorded in the static fields on every opening.
		screenWidth = getActivity().getWindow().getWindowManager()
				.getDefaultDisplay().getWidth();
		screenHeight = getActivity().getWindow().getWindowManager()
				.getDefaultDisplay().getHeight();
		// Must run first, since initdata and the listener setup both use gallery.
		registerWidgetID();// 控件id注册
		initdata();// 初始化数据
        addAlertImageBrowserOnClickListen();
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// Pending message 16 on getSensorHandler is dropped when the browser closes.
				getSensorHandler.removeMessages(16);
				if(popupWindow != null){
					popupWindow.dismiss();
					popupWindow = null;
				}
			}
		});
	}
	
	/**
	 * 图片浏览的选中事件
	 */
	private void addAlertImageBrowserOnClickListen() {
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		// Opens the gallery on the child that was clicked.
		gallery.setSelection(position);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The selected gallery position is stored in num for LoadImageTask before the load
				// is queued.
				num = arg2;
				loadSelectedImage();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * 控件注册
	 */
	private void registerWidgetID() {
		gallery = (PicGallery) mView.findViewById(R.id.alertimage_gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
	}

	/**
	 * 初始化图片浏览数据
	 */
	private void initdata() {
		// Copies the names and urls from onChildClick into the beans the gallery adapter shows;
		// both lists have the same length.
		urls.clear();
		for (int i=0 ; i<urlList.size() ; i++) {
			ImagesBean imagesBean = new ImagesBean();
			imagesBean.setImageName(String.valueOf(nameList.get(i)));
			imagesBean.setImageUrl(String.valueOf(urlList.get(i)));
			urls.add(imagesBean);
		}
		
		imageAdapter = new ImageAdapter(urls,getActivity());
		gallery.setAdapter(imageAdapter);
	}
	
	/**
	 * 将选中图片加入加载队列
	 */
	private void loadSelectedImage() {
		Thread thread = new Thread(){
			@Override
			public void run() {
				super.run();
				try {
					// Queues the url, then posts message 1 so the task starts on the main thread,
					// where AsyncTask.execute must be called.
					urlImages.add(urls.get(num).getImageUrl());
					Message m = new Message();
					m.what = 1;
					mHandler.sendMessage(m);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Created together with the fragment, so it handles messages on that thread's looper, the main
	 * thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 0:
					// Redraws the gallery so a newly cached bitmap replaces its progress bar.
					imageAdapter.notifyDataSetChanged();
					
					break;
				case 1:
					// Starts one task per queued url, then empties the queue.
					for(int i = 0 ; i < urlImages.size();i++){
						LoadImageTask task = new LoadImageTask();
						task.execute(urlImages.get(i));
					}
					urlImages.clear();
					break;
				case 2:
					// A download or decode failure shows a toast.
					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.AlertImageBrowserActivity_toast_1), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Forwards key events to the activity.
		return super.getActivity().onKeyDown(keyCode,event);
	}
	
	/**
	 * Gallery adapter over urls that shows cached bitmaps or a progress bar.
	 */
	class ImageAdapter extends BaseAdapter{
		 int mGalleryItemBackground;
	      private List<ImagesBean> imageUrls;           
	      private LayoutInflater mInflater;
	      private ViewHolder viewHolder = null;
	         
	      public ImageAdapter(List<ImagesBean> imageUrls,Context context){
	          this.imageUrls = imageUrls;
	          this.mInflater = LayoutInflater.from(context);
	      }
	         
	      @Override
	      public int getCount() {
	          return this.imageUrls.size();
	      }
	     
	      @Override
	      public Object getItem(int position) {
	          return this.imageUrls.get(position);
	      }
	     
	      @Override
	      public long getItemId(int position) {
	          return position;
	      }
	     
	      @Override
	      public View getView(int position, View convertView, ViewGroup parent) {
	          // Reuses the holder stored in a recycled view's tag instead of searching the layout
	          // again.
	          viewHolder = null;
	          if (convertView == null) {
	              viewHolder = new ViewHolder();
	              convertView = mInflater.inflate(R.layout.alertimagebrower_item, null);
	              viewHolder.imageView = (TouchView) convertView.findViewById(R.id.imageview_gallary_item);
	              viewHolder.textView = (TextView) convertView.findViewById(R.id.textview_gallary_item_position);
	              viewHolder.progressBar = (LinearLayout) convertView.findViewById(R.id.progressBar_gallary_item);
	              convertView.setTag(viewHolder);
	          }else {
	              viewHolder = (ViewHolder) convertView.getTag();
	          }
	          
	          // Position label, e.g. the third of ten pictures shows "3/10".
	          viewHolder.textView.setText((position+1)+"/"+imageUrls.size());
              // 从缓存中取图片
              Bitmap bitmap = null;
              // Same name key that LoadImageTask stores under.
              if(imageCache.containsKey(imageUrls.get(position).getImageName())){
                  SoftReference<Bitmap> softReference = imageCache.get(imageUrls.get(position).getImageName());
                  bitmap = softReference.get();
              }
              if(bitmap!=null){
            	  viewHolder.progressBar.setVisibility(View.GONE);
            	  viewHolder.imageView.setImageBitmap(bitmap);
              }else{
            	  // The progress bar stays until a message 0 redraw finds the bitmap in the cache.
            	  viewHolder.progressBar.setVisibility(View.VISIBLE);
              }
	          return convertView;
	      }
	         
	      class ViewHolder{
	          private TouchView imageView;      
	          private TextView textView;
	          private LinearLayout progressBar;
	      }
	   } 
	 
	 /**
	  * 执行异步下载网络图片的方法
	  */
	 class LoadImageTask extends AsyncTask<String,String,Bitmap>{ 
	     
	     @Override
	     protected void onCancelled() {
	         super.onCancelled();
	         
	     }
	 
	     @Override
	     protected void onPostExecute(Bitmap result) {
	         super.onPostExecute(result);
	     }
	 
	     @Override
	    protected Bitmap doInBackground(String... params) {
	         Bitmap bitmap = null;
	         
             try {    				 
            	 String url = String.valueOf(urlList.get(num));
    			 DownloadImageData downloadImageData = new DownloadImageData(getActivity());
    			 byte[] data = downloadImageData.readImage(String.valueOf(nameList.get(num)));
    			 if(data == null){
    				data =  downloadImageData.downloadResource(String.valueOf(nameList.get(num)), url);
    				// decodeByteArray returns null for undecodable data; the cached empty
    				// reference then keeps the progress bar showing.
    				bitmap  = BitmapFactory.decodeByteArray(data, 0, data.length);
    				imageCache.put(String.valueOf(nameList.get(num)),new SoftReference<Bitmap>(bitmap));
    				downloadImageData.saveImage(String.valueOf(nameList.get(num)), data);
    			 }else{
    				bitmap  = BitmapFactory.decodeByteArray(data, 0, data.length);	
    				imageCache.put(String.valueOf(nameList.get(num)),new SoftReference<Bitmap>(bitmap));
    			 }
    			 Message m = new Message();
    			 m.what = 0;
    			 mHandler.sendMessage(m);

             } catch (Exception exception) {
            	 	Message m = new Message();
            	 	m.what = 2;
         	   		mHandler.sendMessage(m);
                 exception.printStackTrace();
             }
         
         return bitmap;
     }
 }
}
