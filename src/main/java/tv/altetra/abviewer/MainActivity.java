/*
 * Hosts one fragment container (R.id.contermap) under a custom action bar and a five-button bottom
 * tab bar, and routes all screen changes into that container. onCreate binds the native agent and
 * UPnP services, gives each stored account a fresh UserCache in the application's memory map, and
 * shows the manager screen. Tab taps go through checkChangelisten and in-code navigation through
 * startFragment. Both read the current user's camera and login status from the memory map, and
 * fall back to the manager screen on a login "error" or when no accounts are stored. currIndex
 * records the tab being shown, and alarmFlags lets onResume keep a page that onNewIntent picked
 * for an alarm.
 */
package tv.altetra.abviewer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;

import tv.altetra.abviewer.bean.Account;
import tv.altetra.abviewer.bean.UserCache;
import tv.altetra.abviewer.database.DBTool;
import tv.altetra.abviewer.fragment.LinkageSettingFragment;
import tv.altetra.abviewer.fragment.LiveVideoFragment;
import tv.altetra.abviewer.fragment.ManagerDoorFragment;
import tv.altetra.abviewer.fragment.ManagerFragment;
import tv.altetra.abviewer.fragment.PhotographFragment;
import tv.altetra.abviewer.fragment.SettingFragment;
import tv.altetra.abviewer.fragment.SetupWirelessExplainFragment;
import tv.altetra.abviewer.fragment.SyncWifiFragment;
import tv.altetra.abviewer.fragment.ToneGenFragment;
import tv.altetra.abviewer.fragment.WulianAdvanceModesFragment;
import tv.altetra.abviewer.fragment.WulianFragment;
import tv.altetra.abviewer.fragment.WulianSenceDevicesEditFragment;
import tv.altetra.abviewer.fragment.WulianSenceModeEditFragment;
import tv.altetra.abviewer.fragment.WulianSenceModeFragment;
import tv.altetra.abviewer.fragment.WulianSenceScheduleFragment;
import tv.altetra.abviewer.fragment.WulianSensorNameEditFragment;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.abviewer.object.AlteTraSenceMode;
import tv.altetra.abviewer.object.AlteTraSenceModeCategory;
import tv.altetra.abviewer.object.AlteTraSensor;
import tv.altetra.custom.AlteTraRadioGroup;
import tv.altetra.event.NewUPnPDeviceEvent;
import tv.altetra.event.StopPlayEvent;
import tv.altetra.rinch.R;
import tv.altetra.upnp.UPnPService;
import tv.altetra.utils.CustomizationVersion;
import tv.altetra.utils.EventBusFactory;
import tv.altetra.utils.Log;
import tv.altetra.utils.MemoryCache;
import tv.altetra.xmpp.JID;
import tv.altetra.xmpp.NativeAgentService;

/**
 * Many methods rely on onCreate having run first, because fragmentManager, dBtool, mApp and the
 * tab buttons are all assigned there.
 */
public class MainActivity extends Activity {

    private static final Log LOG = Log.getLog();

    /**
     * Customization version that swaps ManagerFragment for ManagerDoorFragment. Every manager
     * branch compares CustomizationVersion.getVersion() against this value and looks the fragment
     * up under the matching tag.
     */
    private static final int Rinch = 7;

    /**
     * Filled from getApplication() in onCreate. Every cache, account map, playing flag and UPnP
     * flag used here is read or written through it.
     */
    protected MainApplication mApp;

    /**
     * Static reference to the activity, set in onCreate and read by the tab listener's toast and
     * by AlteTraManager.getSensorManager. It points at whichever MainActivity instance was created
     * last.
     */
    public static Context context;

    /**
     * Both action bar buttons are found in initView inside the inflated custom view. Their
     * listeners are the two anonymous ones below, whose onClick bodies are empty.
     */
    private ImageButton actionbar_leftTitle;

    private ImageButton actionbar_rightTitle;

    /**
     * Checked state is set by hand in each navigation branch, so that exactly one of the five ends
     * up checked after a tab tap.
     */
    private RadioButton manager, wifi, livevideo, wulian, setting;

    private FragmentManager fragmentManager;

    /**
     * Holds one of the ID_FRAGMENT_* values, and 0 means the manager tab. onResume returns to the
     * manager when it is non-zero. The wulian tab branch uses it to tell a re-tap from a first
     * visit.
     */
    private int currIndex = 0;

    /**
     * main_tab_group reports taps through checkChangelisten, which receives the tapped button's
     * id.
     */
    private AlteTraRadioGroup main_tab_group, ppcamradiogruop;

    private DBTool dBtool;

    /**
     * Reloaded from DBTool in onCreate, onNewIntent and onDestroy. getActiveAccount scans this
     * list, so its result reflects the last reload.
     */
    private List<Account> accountsList;

    public static final String UPDATE = "UPDATE";

    public static final String LAST_SWVERSION = "LAST_SWVERSION";

    /**
     * These IDs are used as the first argument of startFragment and as the values stored in
     * currIndex.
     */
    public static final int ID_FRAGMENT_MANAGER = 0;

    public static final int ID_FRAGMENT_WIFI = 1;

    public static final int ID_FRAGMENT_LIVE = 2;

    public static final int ID_FRAGMENT_WULIAN = 3;

    public static final int ID_FRAGMENT_SETTING = 4;

    /**
     * Optional listener told about the native agent service connecting or disconnecting. A null
     * value is allowed and is checked before each call.
     */
    private IRemoteServiceListener mRemoteServiceListener;

    View.OnClickListener actionbar_RightTitle_Listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }

    };

    View.OnClickListener actionbar_LeftTitle_Listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }

    };

    /**
     * Setup order matters here. The view is set before initView looks up widgets, and initView
     * assigns fragmentManager before the first transaction. The services are bound early so their
     * callbacks can arrive while the rest runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before initView, whose findViewById calls need this layout inflated.
        setContentView(R.layout.activity_main); // 设置当前显示的view

        // Guarded so that a value already set on this instance is kept.
        if (mApp == null)
            mApp = (MainApplication) getApplication();

        // Registration lets onEvent(NewUPnPDeviceEvent) receive posted events. onDestroy
        // unregisters as its first step after super.
        EventBusFactory.getInstance().register(this);
        // Binds NativeAgentService through myRemoteServiceConnection. Once connected, the message
        // dispatcher gets a Messenger wrapping the service binder.
        doBindService();

        // This binding is made on the application context, so onDestroy unbinds serviceConnection
        // through the application context as well. upnpService stays null until onServiceConnected
        // runs.
        MainActivity.this.getApplicationContext().bindService(
                new Intent(this, UPnPService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);

        // Static fields outlive the instance, so after a recreation this points at the newest
        // MainActivity.
        context = this;

        // dBtool is used for the account count on every tab tap, and for reading and saving
        // accounts during alarm handling.
        dBtool = new DBTool(this);

        // 从数据库中读取所有的用户
        accountsList = dBtool.getAllAccountsInfo();

        // 遍历所有的用户，初始化每个用户的状态
        for (int i = 0; i < accountsList.size(); i++) {
            // Each stored account starts with login status "logout" and camera status "logging".
            // Neither equals "rupdate" or "error", so gated tabs take their fallback paths until
            // other code updates these values.
            UserCache userCache = new UserCache();
            userCache.setAccountName(accountsList.get(i).getM_Account());
            userCache.setPassword(accountsList.get(i).getM_Password());
            userCache.setLogin_statu("logout");
            userCache.setCamera_statu("logging");

            mApp.getMemoryMap().put(accountsList.get(i).getM_Account(),
                    userCache);
        }

        // initView assigns fragmentManager at its end, so it has to run before the transaction
        // below.
        initView(); // 初始化view，在里面设置上两个title的click
        // When the activity is being restored, the framework brings back the previous fragments.
        // Skipping this block keeps them instead of replacing them with a fresh manager screen.
        if (savedInstanceState == null) {
            // 启动manager fragment

            if (CustomizationVersion.getVersion() == Rinch) {
                // The tag lets later tab taps find this same instance with findFragmentByTag
                // instead of building a new one.
                Fragment fragment = new ManagerDoorFragment();
                fragmentManager.beginTransaction()
                        .replace(R.id.contermap, fragment, "ManagerDoorFragmentTag")
                        .commit();
            } else {
                Fragment fragment = new ManagerFragment();
                fragmentManager.beginTransaction()
                        .replace(R.id.contermap, fragment, "ManagerFragmentTag")
                        .commit();
            }

        }

        // The service is started as well as bound, so it keeps running after the bindings are
        // released. onDestroy and the exit dialog stop it explicitly.
        Intent agentService = new Intent(MainActivity.this,
                NativeAgentService.class);
        startService(agentService);
    }

    /**
     * Installs the custom action bar layout, looks up the tab widgets and caches the
     * FragmentManager used by every navigation method.
     */
    private void initView() {
        // 将自定义的布局文件设置给ActionBar的customView
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.FILL_PARENT,
                ActionBar.LayoutParams.FILL_PARENT, Gravity.CENTER);
        // The view is inflated with no parent because setCustomView supplies the layout params
        // built above.
        View mTitleView = getLayoutInflater().inflate(
                R.layout.action_bar_title, null);
        getActionBar().setCustomView(mTitleView, layoutParams);

        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        // setDisplayOptions replaces the whole flag set with DISPLAY_SHOW_CUSTOM alone, which
        // keeps the home icon and title hidden.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setDisplayShowCustomEnabled(true);
        // 初始化最下面的管家 执行环境 转播 设置几个view
        actionbar_leftTitle = (ImageButton) getActionBar().getCustomView()
                .findViewById(R.id.action_left_btn);
        actionbar_rightTitle = (ImageButton) getActionBar().getCustomView()
                .findViewById(R.id.action_right_btn);
        manager = (RadioButton) findViewById(R.id.manager);
        wifi = (RadioButton) findViewById(R.id.wifi);
        livevideo = (RadioButton) findViewById(R.id.livevideo);
        wulian = (RadioButton) findViewById(R.id.wulian);
        setting = (RadioButton) findViewById(R.id.setting);
        main_tab_group = (AlteTraRadioGroup) findViewById(R.id.main_tab_group);
        actionbar_leftTitle.setOnClickListener(actionbar_LeftTitle_Listener);
        actionbar_rightTitle.setOnClickListener(actionbar_RightTitle_Listener);
        // This is the custom group's own click listener, whose onClick also receives the checked
        // id. It is not the platform's OnCheckedChangeListener.
        main_tab_group.setOnClickListener(checkChangelisten);

        // Every navigation method reads this field, so none of them may be called before initView.
        fragmentManager = getFragmentManager();
    }

    /**
     * <p>
     * 启动 情景模式详情页面
     *
     * @param category         情景模式的分类
     * @param categoryPosition 作为 id 传给详情页面
     * @param mode             情景模式对象
     */
    public void startSenceDetailFragment(
            AlteTraSenceModeCategory category, final int categoryPosition,
            AlteTraSenceMode mode) {
        // mode must be non-null because its name is read. The detail screen gets categoryPosition
        // under the "id" key.
        WulianSenceModeFragment senceDetails = new WulianSenceModeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("categoryName", "");
        bundle.putInt("id", categoryPosition);
        bundle.putString("modeName",
                mode.getName());
        senceDetails.setArguments(bundle);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.contermap, senceDetails);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Back handling in this activity never pops this stack itself. onBackPressed leaves that
        // to the registered OnFragmentBackListener, or otherwise shows the exit dialog.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * <p>
     * 启动 设置一键布防的 设置时间界面
     */
    public void startSenceTimeSettingFragment() {
        // Opens the schedule screen over the current one and keeps the previous screen on the back
        // stack.
        WulianSenceScheduleFragment timeSetting = new WulianSenceScheduleFragment();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.contermap, timeSetting);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Opens the advanced-modes screen for mode's name and marks the wulian tab as current. mode
     * must be non-null.
     */
    public void startSenceAdvanceFragment(
            AlteTraSenceModeCategory category, AlteTraSenceMode mode) {
        WulianAdvanceModesFragment advanceModes = new WulianAdvanceModesFragment();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Bundle bundle = new Bundle();
        bundle.putString("categoryName", "");
        bundle.putString("modeName",
                mode.getName());
        advanceModes.setArguments(bundle);

        transaction.replace(R.id.contermap, advanceModes);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(null);
        transaction.commit();

        // Setting this makes a later wulian tab tap, with status "rupdate", take the re-tap path.
        // That path rebuilds WulianFragment on its sensor page.
        currIndex = ID_FRAGMENT_WULIAN;
    }

    /**
     * filepath is always stored under "path". filetype and title are added only when non-null, so
     * the preview can tell a missing value from an empty one.
     */
    public void startPhotoPreviewFragment(String filepath, String filetype,
                                          final String title) {
        PhotographFragment preview = new PhotographFragment();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Bundle bundle = new Bundle();
        bundle.putString("path", filepath);
        if (filetype != null)
            bundle.putString("action", filetype);
        if (title != null)
            bundle.putString("title", title);

        preview.setArguments(bundle);

        transaction.replace(R.id.contermap, preview);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(null);
        transaction.commit();

    }

    /**
     * Opens the linkage settings screen with the previous screen kept on the back stack.
     */
    public void startLinkageSettingFragment() {
        LinkageSettingFragment timeSetting = new LinkageSettingFragment();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.contermap, timeSetting);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Opens the scene-mode edit screen with the previous screen kept on the back stack.
     */
    public void startSenceModeEditFragment() {
        WulianSenceModeEditFragment sModeEdit = new WulianSenceModeEditFragment();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.contermap, sModeEdit);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(null);
        transaction.commit();

    }

    /**
     * The sensor is handed to the fragment through its setter rather than through an arguments
     * Bundle.
     */
    public void startSensorNameEditFragment(
            AlteTraSensor sensor) {
        WulianSensorNameEditFragment sensorNameEdit = new WulianSensorNameEditFragment();
        sensorNameEdit.setDate(sensor);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.contermap, sensorNameEdit);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Passes the sensor and its index through setDate before the fragment is shown, and keeps the
     * previous screen on the back stack.
     */
    public void startSenceDevicesEditFragment(
            AlteTraSensor sensor, int index) {
        WulianSenceDevicesEditFragment senceDevicesEdit = new WulianSenceDevicesEditFragment();
        senceDevicesEdit.setDate(sensor, index);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.contermap, senceDevicesEdit);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * These four helpers simulate a tap on a tab button. Callers use them to switch tabs as if the
     * user had tapped.
     */
    public void startLiveVideo() {
        livevideo.performClick();
    }

    public void startManager() {
        manager.performClick();
    }

    public void startWifi() {
        wifi.performClick();
    }

    public void startSetting() {
        setting.performClick();
    }

    /**
     * Removes only the fragment held in the static WulianFragment.mCurrentFragment, when one is
     * set. Any other fragment in the container is left for the replace that follows the call.
     */
    private void clearAllFragments() {
        if (fragmentManager != null
                && WulianFragment.mCurrentFragment != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(WulianFragment.mCurrentFragment);
            ft.commit();
        }
    }

    /**
     * Central tab router. It works out a camera status for the current user and then picks a
     * screen and its checked button. A login "error", or zero stored accounts, forces the manager
     * screen whichever tab was tapped.
     */
    AlteTraRadioGroup.OnClickListener checkChangelisten = new AlteTraRadioGroup.OnClickListener() {

        @Override
        public void onClick(View v, int checkId) {
            // checkId is the view id of the tapped radio button. It is compared against each
            // button's getId().
            int currRadioButton = checkId;

            // With zero stored accounts the manager branch below is taken for any tab.
            int length = dBtool.getAccountsLength();
            // Default used when there is no current username or no UserCache for it. Because it is
            // not "rupdate", tapping live video or setting then falls to the final else branch and
            // shows the wireless setup explanation with the wifi tab checked.
            String cameraStatu = "rlogout";
            if (getCache().getUsername() != null) {
                UserCache user = mApp.getMemoryMap().get(
                        getCache().getUsername());
                if (user != null) {
                    cameraStatu = user.getCamera_statu();
                    String login_statu = user.getLogin_statu();
                    // A failed login overrides the camera status, which sends the tap to the
                    // manager screen.
                    if ("error".equals(user.getLogin_statu())) {
                        cameraStatu = "error";
                    }
                }
            }
            // Unchecked first so that each branch below can check exactly the button it shows.
            manager.setChecked(false);
            // The manager screen wins when the manager tab is tapped, when login failed, or when
            // no accounts exist.
            if (manager.getId() == currRadioButton
                    || "error".equals(cameraStatu) || length <= 0) {
                clearAllFragments();
                currIndex = 0;
                if (CustomizationVersion.getVersion() == Rinch) {
                    // An existing tagged instance is reused. It is re-inserted only when not
                    // visible, so tapping the tab that is already showing does not rebuild its
                    // screen.
                    ManagerDoorFragment fragment = (ManagerDoorFragment) fragmentManager
                            .findFragmentByTag("ManagerDoorFragmentTag");
                    if (fragment == null) {
                        Fragment theFragment = new ManagerDoorFragment();
                        fragmentManager
                                .beginTransaction()
                                .replace(R.id.contermap, theFragment, "ManagerDoorFragmentTag")
                                .commit();
                    } else {
                        if (!fragment.isVisible())
                            fragmentManager
                                    .beginTransaction()
                                    .replace(R.id.contermap, fragment, "ManagerDoorFragmentTag")
                                    .commit();
                    }
                } else {
                    ManagerFragment fragment = (ManagerFragment) fragmentManager
                            .findFragmentByTag("ManagerFragmentTag");
                    if (fragment == null) {
                        Fragment theFragment = new ManagerFragment();
                        fragmentManager
                                .beginTransaction()
                                .replace(R.id.contermap, theFragment, "ManagerFragmentTag")
                                .commit();
                    } else {
                        if (!fragment.isVisible())
                            fragmentManager
                                    .beginTransaction()
                                    .replace(R.id.contermap, fragment, "ManagerFragmentTag")
                                    .commit();
                    }
                }
                manager.setChecked(true);
                wifi.setChecked(false);
                livevideo.setChecked(false);
                wulian.setChecked(false);
                setting.setChecked(false);
            } else {
                // The wifi tab shows SyncWifiFragment once status is "rupdate" and
                // SetupWirelessExplainFragment otherwise. Either way currIndex becomes
                // ID_FRAGMENT_WIFI.
                if (wifi.getId() == currRadioButton) {
                    clearAllFragments();
                    if (cameraStatu.equals("rupdate")) {
                        SyncWifiFragment fragment = (SyncWifiFragment) fragmentManager
                                .findFragmentByTag("SyncWifiFragmentTag");
                        if (fragment == null) {
                            Fragment theFragment = new SyncWifiFragment();
                            fragmentManager
                                    .beginTransaction()
                                    .replace(R.id.contermap, theFragment, "SyncWifiFragmentTag")
                                    .commit();
                        } else {
                            if (!fragment.isVisible())
                                fragmentManager
                                        .beginTransaction()
                                        .replace(R.id.contermap, fragment, "SyncWifiFragmentTag")
                                        .commit();
                        }
                        currIndex = ID_FRAGMENT_WIFI;
                    } else {
                        SetupWirelessExplainFragment fragment = (SetupWirelessExplainFragment) fragmentManager
                                .findFragmentByTag("SetupWirelessExplainFragmentTag");
                        if (fragment == null) {
                            Fragment theFragment = new SetupWirelessExplainFragment();
                            fragmentManager
                                    .beginTransaction()
                                    .replace(R.id.contermap, theFragment, "SetupWirelessExplainFragmentTag")
                                    .commit();
                        } else {
                            if (!fragment.isVisible())
                                fragmentManager
                                        .beginTransaction()
                                        .replace(R.id.contermap, fragment,
                                                "SetupWirelessExplainFragmentTag").commit();
                        }
                        currIndex = ID_FRAGMENT_WIFI;
                    }
                    wifi.setChecked(true);
                    manager.setChecked(false);
                    livevideo.setChecked(false);
                    wulian.setChecked(false);
                    setting.setChecked(false);

                } else if (livevideo.getId() == currRadioButton
                        && cameraStatu.equals("rupdate")) {
                    clearAllFragments();
                    LiveVideoFragment fragment = (LiveVideoFragment) fragmentManager
                            .findFragmentByTag("LiveVideoFragmentTag");
                    // The memory cache entry under the username plus "VIDEO" gates this screen. A
                    // value of "0" shows a long toast near the top instead of the fragment. The
                    // tab is still checked and currIndex still set below.
                    if (mApp.getMemoryCache()
                            .get(getCache().getUsername() + "VIDEO")
                            .equals("0")) {
                        Toast toast = Toast.makeText(MainActivity.context,
                                "该设备没有此功能", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0,
                                200);
                        toast.show();
                    } else {
                        if (fragment == null) {
                            Fragment theFragment = new LiveVideoFragment();
                            fragmentManager
                                    .beginTransaction()
                                    .replace(R.id.contermap, theFragment, "LiveVideoFragmentTag")
                                    .commit();
                        } else {
                            if (!fragment.isVisible())
                                fragmentManager
                                        .beginTransaction()
                                        .replace(R.id.contermap, fragment, "LiveVideoFragmentTag")
                                        .commit();
                        }
                    }
                    currIndex = ID_FRAGMENT_LIVE;
                    livevideo.setChecked(true);
                    manager.setChecked(false);
                    wifi.setChecked(false);
                    wulian.setChecked(false);
                    setting.setChecked(false);

                } else if (wulian.getId() == currRadioButton) {
                    if (cameraStatu.equals("rupdate")) {
                        // A re-tap while on the wulian tab goes through startFragment. That
                        // removes and recreates WulianFragment on its sensor page, then returns
                        // before the code that unchecks the other buttons.
                        if (currIndex == ID_FRAGMENT_WULIAN) {
                            startFragment(ID_FRAGMENT_WULIAN, WulianFragment.WULIAN_ID_FRAGMENT_SENSOR);
                            wulian.setChecked(true);
                            return;
                        }
                        clearAllFragments();
                        WulianFragment fragment = (WulianFragment) fragmentManager
                                .findFragmentByTag("WulianFragmentTag");
                        if (fragment == null) {
                            Fragment theFragment = new WulianFragment();
                            fragmentManager
                                    .beginTransaction()
                                    .replace(R.id.contermap, theFragment, "WulianFragmentTag")
                                    .commit();
                        } else {
                            if (!fragment.isVisible()) {
                                fragmentManager
                                        .beginTransaction()
                                        .replace(R.id.contermap, fragment, "WulianFragmentTag")
                                        .commit();
                            }
                        }
                        currIndex = ID_FRAGMENT_WULIAN;
                        wulian.setChecked(true);
                        manager.setChecked(false);
                        wifi.setChecked(false);
                        livevideo.setChecked(false);
                        setting.setChecked(false);
                    } else {
                        // Without "rupdate" the sensor manager's stored state, defence list and
                        // sensors are cleared first. The wulian tab is still checked.
                        AlteTraManager.getSensorManager(context).clear();
                        AlteTraManager.getSensorManager(context)
                                .clearDefenceList();
                        AlteTraManager.getSensorManager(context).clearAllSensor();

                        wifi.setChecked(false);
                        manager.setChecked(false);
                        livevideo.setChecked(false);
                        setting.setChecked(false);
                        wulian.setChecked(true);

                        // The alarm page is opened only when coming from another tab. A repeat tap
                        // here leaves the current screen in place.
                        if (currIndex != ID_FRAGMENT_WULIAN) {
                            clearAllFragments();
                            startFragment(ID_FRAGMENT_WULIAN, WulianFragment.WULIAN_ID_FRAGMENT_ALARM);
                            currIndex = ID_FRAGMENT_WULIAN;
                        }
                    }
                } else if (setting.getId() == currRadioButton
                        && cameraStatu.equals("rupdate")) {
                    clearAllFragments();
                    SettingFragment fragment = (SettingFragment) fragmentManager
                            .findFragmentByTag("SettingFragmentTag");
                    if (fragment == null) {
                        Fragment theFragment = new SettingFragment();
                        fragmentManager
                                .beginTransaction()
                                .replace(R.id.contermap, theFragment, "SettingFragmentTag")
                                .commit();
                    } else {
                        if (!fragment.isVisible())
                            fragmentManager
                                    .beginTransaction()
                                    .replace(R.id.contermap, fragment, "SettingFragmentTag")
                                    .commit();
                    }
                    currIndex = ID_FRAGMENT_SETTING;
                    setting.setChecked(true);
                    manager.setChecked(false);
                    wifi.setChecked(false);
                    livevideo.setChecked(false);
                    wulian.setChecked(false);
                } else {
                    // Fallback for gated tabs whose status is not "rupdate". It shows the wireless
                    // setup explanation and reports the wifi tab as current.
                    clearAllFragments();
                    SetupWirelessExplainFragment fragment = (SetupWirelessExplainFragment) fragmentManager
                            .findFragmentByTag("SetupWirelessExplainFragmentTag");
                    if (fragment == null) {
                        Fragment theFragment = new SetupWirelessExplainFragment();
                        fragmentManager
                                .beginTransaction()
                                .replace(R.id.contermap, theFragment, "SetupWirelessExplainFragmentTag")
                                .commit();
                    } else {
                        if (!fragment.isVisible())
                            fragmentManager
                                    .beginTransaction()
                                    .replace(R.id.contermap, fragment, "SetupWirelessExplainFragmentTag")
                                    .commit();
                    }
                    currIndex = ID_FRAGMENT_WIFI;
                    wifi.setChecked(true);
                    manager.setChecked(false);
                    livevideo.setChecked(false);
                    wulian.setChecked(false);
                    setting.setChecked(false);
                }
            }
        }
    };

    /**
     * Takes a View so it matches the android:onClick handler signature. All three of these
     * handlers lead to showtonegen.
     */
    public void skipone(View v) {
        showtonegen();
    }

    public void skiptwo(View v) {
        showtonegen();
    }

    public void startbutton(View v) {
        showtonegen();
    }

    /**
     * Reuses a tagged ToneGenFragment when one exists and keeps the previous screen on the back
     * stack. addToBackStack is called before replace, which is allowed because the transaction
     * commits as a whole.
     */
    private void showtonegen() {
        FragmentTransaction tt = fragmentManager.beginTransaction();
        ToneGenFragment toneGenfragment = (ToneGenFragment) fragmentManager
                .findFragmentByTag("ToneGenFragmentTag");
        if (toneGenfragment == null) {
            toneGenfragment = new ToneGenFragment();
        }
        tt.addToBackStack(null);
        tt.replace(R.id.contermap, toneGenfragment,
                "ToneGenFragmentTag").commit();
    }

    /**
     * onNewIntent runs before onResume when an alarm notification brings the activity forward. The
     * flag set there is consumed once here, so that alarm page is not replaced by the manager.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 由报警通知打开时，保留 onNewIntent 中选择的页面
        if (alarmFlags)
            alarmFlags = false;
        else {
            // On an ordinary resume the manager tab is re-selected when another tab was current,
            // and both playing flags are reset.
            if (currIndex != 0)
                startManager();

            mApp.setIsPlaying(false);
            mApp.setIsPcsPlaying(false);
        }
    }

    /**
     * Posts StopPlayEvent only when the application reports playback, so that playback stops while
     * the activity is in the background.
     */
    protected void onPause() {
        super.onPause();
        LOG.v("mainActivity onPause");

        if (mApp.isPlaying())
            EventBusFactory.postEvent(new StopPlayEvent());

        hideSoftKeyboard();
    }

    protected void onStop() {
        super.onStop();
        LOG.v("mainActivity onStop");
    }

    /**
     * Keyboard hiding needs a focused view with a window token. Without one, the call is skipped.
     */
    private void hideSoftKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this
                .getApplicationContext().getSystemService(
                        INPUT_METHOD_SERVICE);
        // Both checks are needed: with no focused view, or a view not yet attached, there is no
        // token to hide the input method for.
        if (this.getCurrentFocus() != null
                && this.getCurrentFocus().getWindowToken() != null) {
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus()
                            .getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Teardown undoes onCreate. The event bus is unregistered, each stored account's XMPP session
     * is ended using its cached full JID, both service bindings are released and the agent service
     * is stopped.
     */
    protected void onDestroy() {
        super.onDestroy();
        LOG.v("mainActivity onDestroy");
        EventBusFactory.getInstance().unregister(this);
        // Accounts are re-read from the database, so sessions are ended for the accounts stored
        // now. Each one is looked up by name in the memory map.
        accountsList = dBtool.getAllAccountsInfo();
        for (int i = 0; i < accountsList.size(); i++)
            NativeAgent.getInstance().NativeEndXmpp(
                    mApp.getMemoryMap()
                            .get(accountsList.get(i).getM_Account())
                            .toFullJID());

        doUnbindService();
        // Unbound through the application context because that is where onCreate bound it.
        MainActivity.this.getApplicationContext().unbindService(serviceConnection);

        Intent agentService = new Intent(MainActivity.this,
                NativeAgentService.class);
        stopService(agentService);

    }

    /**
     * These four accessors only delegate to MainApplication, so the state they expose is shared
     * with everything else using the application object.
     */
    public final Cache getCache() {
        return mApp.getCache();
    }

    public final MemoryCache getMemoryCache() {
        return mApp.getMemoryCache();
    }

    public final int getStatus() {
        return mApp.getStatus();
    }

    public final void setStatus(int status) {
        mApp.setStatus(status);
    }

    /**
     * Set when the UPnP service connects and reset to null when it disconnects. It is null before
     * the first connection.
     */
    private AndroidUpnpService upnpService;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            upnpService = (AndroidUpnpService) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            upnpService = null;
        }

    };

    /**
     * Registered by a fragment that wants first refusal of the Back key. Only one listener is
     * held, and a new registration replaces the old one.
     */
    private OnFragmentBackListener mOnFragmentBackListener;

    /**
     * super.onBackPressed is never called. Back either goes to the listener, when it returns true,
     * or opens the exit confirmation dialog.
     */
    @Override
    public void onBackPressed() {
        if (mOnFragmentBackListener == null
                || !mOnFragmentBackListener.onBack()) {
            showExitDialog();
        }
    }

    private void showExitDialog() {
        // setContentView on the window is called after show(), so the custom layout replaces the
        // dialog's default content. Touching outside does not dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        window.setContentView(R.layout.custom_dialog);
        Button cancelBtn = (Button) window
                .findViewById(R.id.custom_dialog_cancel);
        Button okBtn = (Button) window.findViewById(R.id.custom_dialog_ok);

        TextView textView = (TextView) window.findViewById(R.id.remind_text);
        textView.setText(R.string.login_alertdialog_message);

        RelativeLayout remind_dialog = (RelativeLayout) window
                .findViewById(R.id.remind_dialog);
        // The remind section and view_2 divider are hidden, leaving only the message and the two
        // buttons.
        remind_dialog.setVisibility(View.GONE);

        View view_2 = (View) window.findViewById(R.id.view_2);
        view_2.setVisibility(View.GONE);

        // Confirming stops the agent service, records exit as "0" in the cache and ends the
        // process with System.exit. Lifecycle callbacks such as onDestroy do not run after that.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApplicationContext().stopService(
                        new Intent(MainActivity.this, NativeAgentService.class));
                getCache().setExit("0");
                System.exit(0);
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Passing null removes the listener, so Back then always shows the exit dialog.
     */
    public void setOnFragmentBackListener(OnFragmentBackListener l) {
        mOnFragmentBackListener = l;
    }

    // fragmentIds[0] 为页面 id，其后可带 page 和 subpage
    public void startFragment(int... fragmentIds) {
        // fragmentIds[0] selects the screen. For the wulian screen, fragmentIds[1] and
        // fragmentIds[2] become the "page" and "subpage" arguments. An empty or null array does
        // nothing.
        if (fragmentIds == null || fragmentIds.length == 0)
            return;
        int id = fragmentIds[0];

        UserCache user = null;
        int length = dBtool.getAccountsLength();
        // Status is worked out as in the tab listener. A login "error" or zero accounts routes to
        // the manager whatever id was asked for.
        String cameraStatu = "rlogout";
        if (getCache().getUsername() != null) {
            user = mApp.getMemoryMap().get(
                    getCache().getUsername());
            if (user != null) {
                cameraStatu = user.getCamera_statu();
                if ("error".equals(user.getLogin_statu())) {
                    cameraStatu = "error";
                }
            }
        }

        // Unlike the tab listener, this path neither calls clearAllFragments nor changes
        // currIndex. Only the manager path updates the radio buttons.
        if (id == ID_FRAGMENT_MANAGER || "error".equals(cameraStatu)
                || length <= 0) {
            if (CustomizationVersion.getVersion() == Rinch) {
                ManagerDoorFragment fragment1 = (ManagerDoorFragment) fragmentManager
                        .findFragmentByTag("ManagerDoorFragmentTag");
                if (fragment1 == null) {
                    Fragment theFragment = new ManagerDoorFragment();
                    fragmentManager.beginTransaction()
                            .replace(R.id.contermap, theFragment, "ManagerDoorFragmentTag")
                            .commit();
                } else {
                    if (!fragment1.isVisible())
                        fragmentManager
                                .beginTransaction()
                                .replace(R.id.contermap, fragment1, "ManagerDoorFragmentTag")
                                .commit();
                }
            } else {
                ManagerFragment fragment = (ManagerFragment) fragmentManager
                        .findFragmentByTag("ManagerFragmentTag");
                if (fragment == null) {
                    Fragment theFragment = new ManagerFragment();
                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.contermap, theFragment, "ManagerFragmentTag")
                            .commit();
                } else {
                    if (!fragment.isVisible())
                        fragmentManager
                                .beginTransaction()
                                .replace(R.id.contermap, fragment, "ManagerFragmentTag")
                                .commit();
                }
            }
            manager.setChecked(true);
            wifi.setChecked(false);
            livevideo.setChecked(false);
            wulian.setChecked(false);
            setting.setChecked(false);
        } else {
            if (id == ID_FRAGMENT_WIFI) {
                // The wifi id shows SyncWifiFragment only when status is "rupdate", and otherwise
                // the wireless setup explanation.
                if (cameraStatu.equals("rupdate")) {
                    SyncWifiFragment fragment = (SyncWifiFragment) fragmentManager
                            .findFragmentByTag("SyncWifiFragmentTag");
                    if (fragment == null) {
                        Fragment theFragment = new SyncWifiFragment();
                        fragmentManager
                                .beginTransaction()
                                .replace(R.id.contermap, theFragment, "SyncWifiFragmentTag")
                                .commit();
                    } else {
                        if (!fragment.isVisible())
                            fragmentManager
                                    .beginTransaction()
                                    .replace(R.id.contermap, fragment, "SyncWifiFragmentTag")
                                    .commit();
                    }
                } else {
                    SetupWirelessExplainFragment fragment = (SetupWirelessExplainFragment) fragmentManager
                            .findFragmentByTag("SetupWirelessExplainFragmentTag");
                    if (fragment == null) {
                        Fragment theFragment = new SetupWirelessExplainFragment();
                        fragmentManager
                                .beginTransaction()
                                .replace(R.id.contermap, theFragment, "SetupWirelessExplainFragmentTag")
                                .commit();
                    } else {
                        if (!fragment.isVisible())
                            fragmentManager
                                    .beginTransaction()
                                    .replace(R.id.contermap, fragment, "SetupWirelessExplainFragmentTag")
                                    .commit();
                    }
                }
            } else if (id == ID_FRAGMENT_LIVE) {
                // Unlike the tab listener, this path does not check the "rupdate" status or the
                // VIDEO cache entry before showing live video.
                LiveVideoFragment fragment = (LiveVideoFragment) fragmentManager
                        .findFragmentByTag("LiveVideoFragmentTag");
                if (fragment == null) {
                    Fragment theFragment = new LiveVideoFragment();
                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.contermap, theFragment, "LiveVideoFragmentTag")
                            .commit();
                } else {
                    if (!fragment.isVisible())
                        fragmentManager
                                .beginTransaction()
                                .replace(R.id.contermap, fragment, "LiveVideoFragmentTag")
                                .commit();
                }
            } else if (id == ID_FRAGMENT_WULIAN) {
                // An existing WulianFragment is always removed and a new one built, so new page or
                // subpage arguments take effect. For example, startFragment(ID_FRAGMENT_WULIAN,
                // WulianFragment.WULIAN_ID_FRAGMENT_ALARM) builds a Bundle holding only "page".
                WulianFragment fragment = (WulianFragment) fragmentManager
                        .findFragmentByTag("WulianFragmentTag");
                if (fragment != null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                }
                fragment = new WulianFragment();
                if (fragmentIds.length > 1) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("page", fragmentIds[1]);
                    if (fragmentIds.length > 2)
                        bundle.putInt("subpage", fragmentIds[2]);
                    fragment.setArguments(bundle);
                }
                fragmentManager.beginTransaction()
                        .replace(R.id.contermap, fragment, "WulianFragmentTag")
                        .commit();
            } else if (id == ID_FRAGMENT_SETTING) {
                // Clear all back stacks
                int backStackCount = getFragmentManager()
                        .getBackStackEntryCount();
                // popBackStack is called once per entry counted beforehand. The pops are queued
                // rather than done at once, so the count is read before the loop starts.
                for (int i = 0; i < backStackCount; i++) {
                    getFragmentManager().popBackStack();
                }
                SettingFragment fragment = (SettingFragment) fragmentManager
                        .findFragmentByTag("SettingFragmentTag");
                if (fragment == null) {
                    Fragment theFragment = new SettingFragment();
                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.contermap, theFragment, "SettingFragmentTag")
                            .commit();
                } else {
                    if (!fragment.isVisible())
                        fragmentManager
                                .beginTransaction()
                                .replace(R.id.contermap, fragment, "SettingFragmentTag")
                                .commit();
                }
            }
        }
    }

    /**
     * On connect, the application's message dispatcher gets a Messenger wrapping the binder, and
     * the optional listener is told. On disconnect, the listener is told before the messenger is
     * cleared.
     */
    protected ServiceConnection myRemoteServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AlteTraMessageDispatcher dispatcher = mApp.getMessageDispatcher();
            dispatcher.setMessenger(new Messenger(service));
            if (mRemoteServiceListener != null)
                mRemoteServiceListener.onConnected(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            LOG.v("onServiceDisconnected");
            if (mRemoteServiceListener != null)
                mRemoteServiceListener.onDisconnected(className);
            mApp.getMessageDispatcher().setMessenger(null);
        }
    };

    public void setRemoteServiceListener(IRemoteServiceListener l) {
        mRemoteServiceListener = l;
    }

    /**
     * The binding made on the activity itself. It is paired with doUnbindService in onDestroy.
     */
    private void doBindService() {
        bindService(new Intent(this, NativeAgentService.class), myRemoteServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {
        // The field is nulled after unbinding, so a second call skips unbindService.
        if (myRemoteServiceConnection != null)
            unbindService(myRemoteServiceConnection);
        myRemoteServiceConnection = null;
    }

    /**
     * Called through the event bus registration in onCreate. It only logs the new camera's address
     * and id.
     */
    public void onEvent(NewUPnPDeviceEvent e) {
        LOG.v("New UPnP camera found " + e.camera_ip + ":" + e.camera_id);
    }

    /**
     * Set by onNewIntent for an alarm intent and cleared by the next onResume.
     */
    private boolean alarmFlags = false;

    /**
     * Acts only on intents with the "Alarm" extra set and a non-null "mJid". It makes the account
     * whose name equals mJid the active one, then opens the wulian alarm page.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            boolean isAlarm = bundle.getBoolean("Alarm");
            String mJid = bundle.getString("mJid");
            if (isAlarm && mJid != null) {
                alarmFlags = true;
                accountsList = dBtool.getAllAccountsInfo();
                Account active = null;
                // When no stored account matches mJid, active stays null. activeAccount then does
                // nothing, but the alarm page still opens.
                for (int i = 0; i < accountsList.size(); i++) {
                    if (accountsList.get(i).getM_Account().equals(mJid)) {
                        active = accountsList.get(i);
                        break;
                    }
                }
                activeAccount(active);
                wulian.setChecked(true);
                startFragment(ID_FRAGMENT_WULIAN, WulianFragment.WULIAN_ID_FRAGMENT_ALARM);
                currIndex = ID_FRAGMENT_WULIAN;
            }
        }
    }

    /**
     * set an account active, if the account is already active, it will be
     * ignored
     *
     * @param activeAccount
     */
    private void activeAccount(Account activeAccount) {
        // Ignored for null or already-selected accounts. Otherwise the previous active account is
        // deselected and saved first, then the new one is marked, cached and saved. The sensor
        // manager is cleared last so the new account starts without the old one's sensor state.
        if (activeAccount != null && activeAccount.getIs_Selected() != 1) {
            Account oldActive = getActiveAccount();
            if (oldActive != null) {
                oldActive.setIs_Selected(0);
                dBtool.insertOrUpdate(oldActive);
            }
            activeAccount.setIs_Selected(1);
            updateActiveAccoutCache(activeAccount);
            dBtool.insertOrUpdate(activeAccount);

            AlteTraManager.getSensorManager(this).clear();
        }
    }

    /**
     * Copies the account into the cache and application state. The shared-camera flag follows
     * pinCode "1". Server and JID values are taken from the memory-map UserCache, and are updated
     * only when that entry exists.
     */
    private void updateActiveAccoutCache(Account user) {
        if (user == null)
            return;
        getCache().setRoomname(user.getRoomName());
        UserCache user2 = mApp.getMemoryMap().get(
                user.getM_Account());
        if (user.getPinCode() != null && user.getPinCode().equals("1")) {
            mApp.setShareCam(true);
        } else {
            mApp.setShareCam(false);
        }

        if (user2 != null) {
            getCache().setLastUserName(
                    user.getM_Account());
            getCache().setLastPassword(
                    user.getM_Password());
            mApp.setServer(user2.getmServer());
            getCache().setServerName(user2.getmServer());
            mApp.setAccount(user);
            if (user2.toFullJID() != null)
                mApp.setJid(new JID(user2.toFullJID()));
            // The camera JID combines the account name, the cached domain and the "useragent"
            // resource.
            if (user2.toFullJID() != null || user2.getmDomain() != null)
                mApp.setCamJid(new JID(user.getM_Account(),
                        user2.getmDomain(), "useragent"));
        }
        getCache().setUsername(user.getM_Account());
        getCache().setRoomname(user.getRoomName());
        getCache().setPassword(user.getM_Password());

        // UPnP counts as available only when all of these hold: the account's cached upnp IP is
        // non-empty, UPnP is enabled in the cache, the account is selected, and
        // UPnPService.deviceMap holds a device under the account name.
        Device<?, ?, ?> upnpCam = UPnPService.deviceMap
                .get(user.getM_Account());
        String upnpIp = mApp.getMemoryCache().get(
                user.getM_Account() + "upnpIp");
        if (!(upnpIp.isEmpty()) && getCache().isUPnPEnabled())
            if (user.getIs_Selected() == 1 && upnpCam != null) {
                mApp.setUPnPAvailable(true);
            } else {
                mApp.setUPnPAvailable(false);
            }
        else {
            mApp.setUPnPAvailable(false);
        }
    }

    /**
     * Returns the first selected account in accountsList. Any later account also marked selected
     * is reset to 0 and saved, which repairs duplicates. For example, with A(1), B(0), C(1) it
     * returns A and writes C back as 0. An empty or null list gives null.
     */
    private Account getActiveAccount() {
        if (accountsList == null || accountsList.size() == 0)
            return null;
        Account active = null;
        for (Account a : accountsList) {
            if (a.getIs_Selected() == 1) {
                if (active != null) {
                    a.setIs_Selected(0);
                    dBtool.insertOrUpdate(a);
                } else {
                    active = a;
                }
            }
        }
        return active;
    }

}
