/*
 * Drives the app's scene and alarm screens end to end against a scripted camera and checks what
 * the app writes back to that camera's model. Before each test, network() gives the demo camera a
 * Z-Wave capability, three sensors and one enabled scene part. The open helpers then build on each
 * other: start() reaches the sensor tab, openScenes() the scene page, openAdvanced() the one-key
 * list, and openPartyDevices() the devices of one scene. Each test taps the shown views, waits
 * until the page or the camera model reflects the tap, and asserts on both the screen text and the
 * stored values.
 */
package tv.altetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.MainApplication;
import tv.altetra.abviewer.PicGallery;
import tv.altetra.abviewer.TouchView;
import tv.altetra.abviewer.fragment.WulianAdvanceModesFragment;
import tv.altetra.abviewer.fragment.WulianAlarmFragment;
import tv.altetra.abviewer.fragment.WulianSenceModeFragment;
import tv.altetra.abviewer.wheel.widget.WheelView;
import tv.altetra.rinch.R;
import tv.altetra.stubs.CameraCloud;
import tv.altetra.stubs.CameraCloud.Sensor;

/** The wulian tab's scenes (periods, one-key scenes, scene devices, work modes, weekly plan) and alarms. */
public class ScenesTest extends AppTestCase {
    /**
     * The scripted demo camera, rebuilt for each test; tests add alarms to it or read back what
     * the app stored.
     */
    private CameraCloud.Camera camera;
    /**
     * The camera's Z-Wave model: its sensors, scenes, work modes, weekly plan and current scene
     * are what the assertions read.
     */
    private CameraCloud.ZWave zwave;
    /**
     * Kept so a test can re-create the activity or deliver it a new intent.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Replaced after controller.recreate(), because the old instance no longer hosts the pages.
     */
    private MainActivity main;

    @Before
    public void network() {
        // Runs before any activity starts, so the app's first load already sees these sensors and
        // settings.
        camera = CameraCloud.camera(CameraCloud.DEMO_ID);
        // start() waits until the app has cached this same "1" under the camera's id plus "ZWave".
        camera.caps.put("ZWave", "1");
        zwave = camera.zwave;
        // The tests later refer to these three sensors by the codes LT1, SD2 and TP3, and find
        // their rows by these names.
        zwave.sensors.add(new Sensor("LT", 1, "Hall", "on"));
        Sensor door = new Sensor("SD", 2, "Front door", "normal");
        // The relativeType set here is what the condition test expects back as "relative" (3 for
        // the Living room).
        door.relativeType = 2;
        zwave.sensors.add(door);
        Sensor heat = new Sensor("TP", 3, "Living room", "21");
        heat.relativeType = 3;
        zwave.sensors.add(heat);
        // Marks the Front door as part of scene 5 (Party) beforehand, so its box starts checked
        // while Hall's does not.
        zwave.scenes.scenes[5].part(door).put("enable", "1");
    }

    /**
     * Leaves the activity on the sensor tab with the demo camera picked; the scene and alarm tests
     * start from here.
     */
    private void start() throws Exception {
        controller = Host.startMainActivity();
        main = controller.get();
        MainApplication app = (MainApplication) main.getApplication();
        ViewGroup cameras = (ViewGroup) main.findViewById(R.id.manager_account);
        // All three must hold: the Z-Wave capability cached, the camera's status "rupdate", and
        // exactly one camera row, since the next line taps child 0.
        waitFor("the camera's Z-Wave", () -> "1".equals(app.getMemoryCache().get(CameraCloud.DEMO_ID + "ZWave"))
                && "rupdate".equals(app.getMemoryMap().get(CameraCloud.DEMO_ID).getCamera_statu())
                && cameras.getChildCount() == 1);
        // the user picks the camera
        cameras.getChildAt(0).findViewById(R.id.manager_custom_big_icon).performClick();
        // Only switches tabs; the wait below is for the sensor list view to exist.
        main.findViewById(R.id.wulian).performClick();
        waitFor("the wulian tab", () -> main.findViewById(R.id.sensordetails_sensor_listview) != null);
    }

    /** The scene page, once it shows the camera's current scene. */
    private void openScenes() throws Exception {
        start();
        main.findViewById(R.id.action_sensor_btn).performClick();
        // Five rows: four periods plus the "Advanced scenes" row. text() gives "" while the tips
        // view is absent, so the condition stays false rather than throwing.
        waitFor("the scene page", () -> text(R.id.sence_mode_tips).length() > 0 && rows(R.id.sence_mode) == 5);
        // Lets pending work finish after the condition holds, so the test's first tap does not
        // race a late refresh.
        settle();
    }

    private Fragment page() {
        // Whatever fragment fills the content container; back() and the notification test use it
        // to tell which page is showing.
        return main.getFragmentManager().findFragmentById(R.id.contermap);
    }

    private String text(int id) {
        View view = main.findViewById(id);
        // Returns "" rather than throwing when the view is not there yet, so it can be used inside
        // waitFor conditions.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    /** The rows of a list (all of them, not only those the small screen shows). */
    private int rows(int list) {
        AdapterView<?> view = (AdapterView<?>) main.findViewById(list);
        // Returns -1 while the list or its adapter is missing, so a count comparison in a wait
        // stays false.
        return view == null || view.getAdapter() == null ? -1 : view.getAdapter().getCount();
    }

    /** A row of a list as its adapter shows it, with its buttons. */
    private View row(int list, int i) {
        AdapterView<?> view = (AdapterView<?>) main.findViewById(list);
        // Builds a new row from the adapter with no convert view instead of taking the one on
        // screen. It therefore works for any position and reflects the adapter's current state,
        // including the highlight.
        return view.getAdapter().getView(i, null, view);
    }

    private void tapRow(int list, int i) {
        AdapterView<?> view = (AdapterView<?>) main.findViewById(list);
        // Passes the position as the row id too, which is all this helper supplies to the list's
        // item-click listener.
        view.performItemClick(row(list, i), i, i);
    }

    private boolean highlighted(View row) {
        // A row counts as current only when its background is a plain colour equal to the app's
        // lightblue; any other background counts as not highlighted.
        return row.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) row.getBackground()).getColor() == main.getResources().getColor(R.color.lightblue);
    }

    /** Taps a title of the scene page's selector (scenes, work modes, weekly plan). */
    private void select(int index) {
        // Index 1 is the work modes and index 2 the weekly plan, per the tests that call this.
        String title = main.getResources().getStringArray(R.array.scene_list)[index];
        ViewGroup titles = (ViewGroup) ((ViewGroup) main.findViewById(R.id.scene_scrollview)).getChildAt(0);
        // Clicks every title whose text matches; if none matches, nothing is clicked and the
        // caller's wait times out.
        for (int i = 0; i < titles.getChildCount(); i++) {
            if (((TextView) titles.getChildAt(i)).getText().toString().equals(title)) {
                titles.getChildAt(i).performClick();
            }
        }
    }

    private void openAdvanced() throws Exception {
        openScenes();
        // Row 4 is the "Advanced scenes" row, which opens the five one-key scenes.
        tapRow(R.id.sence_mode, 4);
        waitFor("the one-key scenes", () -> rows(R.id.advancemode_list) == 5);
    }

    /** Scene devices of Party, from the one-key scene list. */
    private void openPartyDevices() throws Exception {
        openAdvanced();
        // Clicks the select button inside Party's row (row 1), which opens its devices, not the
        // row itself, which makes Party current.
        row(R.id.advancemode_list, 1).findViewById(R.id.sence_mode_select).performClick();
        // Three children, one per sensor added in network().
        waitFor("Party's devices", () -> main.findViewById(R.id.sence_mode_list) != null
                && ((ViewGroup) main.findViewById(R.id.sence_mode_list)).getChildCount() == 3);
    }

    /** A sensor's row of the scene devices as shown. */
    private View device(String name) {
        ViewGroup list = (ViewGroup) main.findViewById(R.id.sence_mode_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Scans the laid-out children of the list, unlike row(), so clicks reach the views the
            // page itself holds.
            if (((TextView) row.findViewById(R.id.sence_mode_sensor_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        // No such sensor on the page; callers chaining a findViewById on this would then fail with
        // a NullPointerException.
        return null;
    }

    private void back(Class<?> to) throws Exception {
        main.onBackPressed();
        // Waits, under the class's simple name, until the container holds that page type and the
        // page has resumed, so the next taps reach a live page.
        waitFor(to.getSimpleName(), () -> to.isInstance(page()) && page().isResumed());
    }

    private Map<String, String> part(int scene, String code) {
        // The per-sensor settings of one scene in the camera model; this is the map the app's
        // saves end up in.
        return zwave.scenes.scenes[scene].part(zwave.sensor(code));
    }

    @Test
    public void sceneHomeShowsTheCurrentWorkModeAndFollowsTheCamera() throws Exception {
        openScenes();
        // Each period row reads name, start, "-", end; Night's row shows the 11:00PM to 06:30AM
        // times of a period that crosses midnight.
        assertEquals("Morning | 06:30AM | - | 08:00AM |", Host.screen(row(R.id.sence_mode, 0)));
        assertEquals("Night | 11:00PM | - | 06:30AM |", Host.screen(row(R.id.sence_mode, 3)));
        assertEquals("Advanced scenes |", Host.screen(row(R.id.sence_mode, 4)));
        assertEquals("Morning", text(R.id.sence_mode_tips));
        assertTrue(highlighted(row(R.id.sence_mode, 0)));

        // Tapping a period row (At home) makes it the camera's current scene and moves the
        // highlight from Morning to it.
        tapRow(R.id.sence_mode, 2);
        waitFor("the tapped scene current", () -> text(R.id.sence_mode_tips).equals("At home"));
        // Period row 2 maps to scene 2 at the camera.
        assertEquals(2, zwave.sceneCurrent);
        assertTrue(highlighted(row(R.id.sence_mode, 2)));
        assertFalse(highlighted(row(R.id.sence_mode, 0)));
    }

    @Test
    public void oneKeySceneBecomesCurrentAndATappedPeriodClearsIt() throws Exception {
        openAdvanced();
        assertEquals("Home theater |", Host.screen(row(R.id.advancemode_list, 0)));
        assertEquals("My scene |", Host.screen(row(R.id.advancemode_list, 4)));
        // One-key row 1 is Party, which the camera stores as scene 5 (sceneCurrent becomes 5).
        tapRow(R.id.advancemode_list, 1);
        waitFor("highlight", () -> zwave.sceneCurrent == 5 && highlighted(row(R.id.advancemode_list, 1)));

        // Back offers to apply the chosen scene: the scene page then has an advanced scene active.
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The scene page's tips now name the one-key scene, not a period.
        waitFor("the scene page", () -> text(R.id.sence_mode_tips).equals("Party") && rows(R.id.sence_mode) == 5);
        // With a one-key scene active, the first tap on a period leaves the camera's current scene
        // at 5.
        tapRow(R.id.sence_mode, 1);
        settle();
        assertEquals(5, zwave.sceneCurrent);
        // The second tap on the same period makes it current (scene 1).
        tapRow(R.id.sence_mode, 1);
        waitFor("the tapped scene current", () -> zwave.sceneCurrent == 1);
    }

    private android.widget.CheckBox box(View device) {
        return (android.widget.CheckBox) device.findViewById(R.id.sence_mode_sensor_select);
    }

    @Test
    public void sceneDevicesAreCheckedAndTheSceneRenamed() throws Exception {
        openPartyDevices();
        // Hall was never enabled in scene 5, while the Front door was enabled in network().
        assertFalse(box(device("Hall")).isChecked());
        assertTrue(box(device("Front door")).isChecked());
        // Checking a sensor opens its part in the scene.
        box(device("Hall")).performClick();
        waitFor("Hall in the scene", () -> text(R.id.action_title).equals("Hall"));
        back(WulianSenceModeFragment.class);
        settle();
        // Back on the list, a checked sensor is unchecked without opening its part.
        box(device("Front door")).performClick();
        // Runs pending main-thread work so any page switch the click caused would already have
        // happened before the check below.
        shadowOf(Looper.getMainLooper()).idle();
        // Unchecking stays on the device list, unlike checking, which opened Hall's part.
        assertTrue(page() instanceof WulianSenceModeFragment);
        assertTrue(box(device("Hall")).isChecked());
        assertFalse(box(device("Front door")).isChecked());
        ((EditText) main.findViewById(R.id.sensorName)).setText("Movie night");
        back(WulianAdvanceModesFragment.class);
        // The one-key list shows the new name only after the scene was saved on leaving the
        // devices page.
        waitFor("the new name", () -> Host.screen(row(R.id.advancemode_list, 1)).equals("Movie night |"));
        settle();
        // Stored values: the new name, Hall enabled ("1") by the earlier check, and the Front door
        // disabled ("0") by the uncheck.
        assertEquals("Movie night", zwave.scenes.scenes[5].name);
        assertEquals("1", part(5, "LT1").get("enable"));
        assertEquals("0", part(5, "SD2").get("enable"));
    }

    @Test
    public void aSensorsConditionAndActionInASceneAreSaved() throws Exception {
        openPartyDevices();
        device("Living room").findViewById(R.id.sence_mode_sensor_name).performClick();
        waitFor("its condition", () -> shown(R.id.sence_Setting));
        // Chooses the high-bound condition; 30 is typed as its value, and leaving the page is what
        // saves it.
        main.findViewById(R.id.sence_radioButtonHigh).performClick();
        ((EditText) main.findViewById(R.id.sence_editTextHigh)).setText("30");
        back(WulianSenceModeFragment.class);
        // The value typed lands in level_range_l; the relative value comes from the sensor's
        // relativeType 3 set in network().
        waitFor("the condition kept", () -> "30".equals(part(5, "TP3").get("level_range_l")));
        assertEquals("3", part(5, "TP3").get("relative"));

        // Tapping the icon, not the name, opens the sensor's action (the ctrl_sensor view) instead
        // of its condition.
        device("Hall").findViewById(R.id.sence_mode_sensor_icon).performClick();
        waitFor("its action", () -> shown(R.id.ctrl_sensor));
        // Choosing "open" for the light is stored as level_control "255" once the page is left.
        main.findViewById(R.id.ctrl_openRelativeLayout).performClick();
        back(WulianSenceModeFragment.class);
        waitFor("the action kept", () -> "255".equals(part(5, "LT1").get("level_control")));

        // The system re-creates the activity (a configuration change it does not handle): the page comes back.
        device("Living room").findViewById(R.id.sence_mode_sensor_name).performClick();
        waitFor("its condition", () -> shown(R.id.sence_Setting));
        // Mimics a configuration change the activity does not handle; the condition page must come
        // back with the same sensor's title.
        controller.recreate();
        // recreate() puts a new activity instance in place, so the field must point at it before
        // the views are read.
        main = controller.get();
        waitFor("its condition again", () -> shown(R.id.sence_Setting) && text(R.id.action_title).equals("Living room"));
    }

    private boolean shown(int id) {
        View view = main.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private void wheel(Dialog dialog, int id, int item) {
        ((WheelView) dialog.findViewById(id)).setCurrentItem(item);
    }

    private String tabs() {
        // Host.screen marks some views with "*"; stripping it lets the tab titles compare as plain
        // text.
        return Host.screen(main.findViewById(R.id.rg_nav_content)).replace("*", "");
    }

    private void tab(int i) {
        ((ViewGroup) main.findViewById(R.id.rg_nav_content)).getChildAt(i).performClick();
    }

    /** A period row of the work mode shown. */
    private View period(int i) {
        // Takes the pager's first child page, and that page's first child as the period list; rows
        // come from its adapter as in row().
        ViewGroup page = (ViewGroup) ((ViewGroup) main.findViewById(R.id.scene_modeedit_vp)).getChildAt(0);
        AdapterView<?> list = (AdapterView<?>) page.getChildAt(0);
        return list.getAdapter().getView(i, null, list);
    }

    /** Types a name into the add / rename dialog and confirms it. */
    private void name(String name) {
        // Used for both the add and the rename dialog, which share the sence_add_name_edit field.
        AlertDialog dialog = (AlertDialog) latest();
        ((EditText) dialog.findViewById(R.id.sence_add_name_edit)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void workModesAreEditedAddedRenamedAndDeleted() throws Exception {
        openScenes();
        select(1);
        waitFor("the work modes", () -> tabs().equals("Workday | Weekend | Add |"));
        // Workday's first period before editing; the stored start and end change only after the
        // save below.
        assertEquals("Morning | 06:30AM | - | 08:00AM |", Host.screen(period(0)).replace("*", ""));
        View morning = period(0);
        morning.findViewById(R.id.sence_mode_time_start).performClick();
        Dialog wheels = latest();
        // Hour wheels show index + 1 and minute wheels show the index itself: start 5 → 06 and 45
        // → :45; end 6 → 07 and 50 → :50, giving 06:45AM to 07:50AM.
        wheel(wheels, R.id.passw_1, 5);
        wheel(wheels, R.id.passw_2, 45);
        wheel(wheels, R.id.passw_3, 6);
        wheel(wheels, R.id.passw_4, 50);
        wheels.findViewById(R.id.custom_dialog_ok).performClick();
        // The row held in morning is the same view the dialog changed, so it shows the new times
        // before any save.
        assertEquals("Morning | 06:45AM | - | 07:50AM |", Host.screen(morning).replace("*", ""));
        // 12 PM is noon
        View day = period(1);
        day.findViewById(R.id.sence_mode_time_start).performClick();
        wheels = latest();
        // passw_time1 set to 1 picks PM; hour index 11 → 12 and minute 0 give 12:00PM, stored as
        // the 24-hour "12:00".
        wheel(wheels, R.id.passw_time1, 1);
        wheel(wheels, R.id.passw_1, 11);
        wheel(wheels, R.id.passw_2, 0);
        wheels.findViewById(R.id.custom_dialog_ok).performClick();
        assertTrue(Host.screen(day).contains("12:00PM"));
        // Toggles period 3's enable flag, which the save stores as "0" in field 0 of that period.
        period(3).findViewById(R.id.sence_mode_enable).performClick();
        main.findViewById(R.id.scene_modeedit_save_layout).performClick();
        // modes.get(0) is Workday; for each period, field 0 is the enable flag, field 1 the start
        // and field 2 the end, in 24-hour form.
        waitFor("saved", () -> "06:45".equals(zwave.scenes.modes.get(0)[0][1]));
        assertEquals("07:50", zwave.scenes.modes.get(0)[0][2]);
        assertEquals("12:00", zwave.scenes.modes.get(0)[1][1]);
        assertEquals("0", zwave.scenes.modes.get(0)[3][0]);

        // each time, the page takes in the camera's answer (it shows the first mode again) before the next tap
        settle();
        // Tab 2 is "Add" while only the two default modes exist.
        tab(2);
        main.findViewById(R.id.scene_modeedit_add).performClick();
        name("Holiday");
        // The new mode is stored under key 2, after Workday (0) and Weekend (1), and its tab is
        // placed before "Add".
        waitFor("added", () -> "Holiday".equals(zwave.scenes.modeNames.get(2))
                && tabs().equals("Workday | Weekend | Holiday | Add |"));
        settle();
        tab(2);
        main.findViewById(R.id.scene_modeedit_rename_layout).performClick();
        name("Vacation");
        waitFor("renamed", () -> "Vacation".equals(zwave.scenes.modeNames.get(2)) && tabs().contains("Vacation"));
        settle();
        tab(2);
        main.findViewById(R.id.scene_modeedit_delete).performClick();
        ((AlertDialog) latest()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting removes key 2 from the model and the tab from the bar.
        waitFor("deleted", () -> !zwave.scenes.modeNames.containsKey(2) && tabs().equals("Workday | Weekend | Add |"));
    }

    @Test
    public void weeklyPlanSetsAWorkModeAndLoopPerDay() throws Exception {
        openScenes();
        select(2);
        waitFor("the week", () -> rows(R.id.advancemode_list) == 7);
        // Row 1 is Monday; its default is Workday repeated every week.
        assertEquals("Monday | Workday | Every week |", Host.screen(row(R.id.advancemode_list, 1)));
        tapRow(R.id.advancemode_list, 1);
        Dialog wheels = latest();
        // The first wheel picks the work mode (1 → Weekend) and the second the loop (1 → "This
        // week only").
        wheel(wheels, R.id.passw_1, 1);
        wheel(wheels, R.id.passw_2, 1);
        wheels.findViewById(R.id.custom_dialog_ok).performClick();
        // week[1] holds Monday's mode index at 0 and its loop index at 1.
        waitFor("stored", () -> zwave.scenes.week[1][0] == 1 && zwave.scenes.week[1][1] == 1);
        waitFor("shown", () -> Host.screen(row(R.id.advancemode_list, 1)).equals("Monday | Weekend | This week only |"));
    }

    private int textColor(View row) {
        return ((TextView) row.findViewById(R.id.textview_description)).getCurrentTextColor();
    }

    @Test
    public void alarmHistoryIsListedMarkedReadAndItsPicturesViewed() throws Exception {
        // Three alarms from two sources: the read one and a newer unread one from the Front door,
        // and an unread one from Hall.
        CameraCloud.Alarm old = new CameraCloud.Alarm(camera, "20240105093000", "src:1/Front door");
        old.read = true;
        camera.alarms.add(new CameraCloud.Alarm(camera, "20240106201510", "src:1/Front door"));
        camera.alarms.add(old);
        camera.alarms.add(new CameraCloud.Alarm(camera, "20240104080000", "src:2/Hall"));
        start();
        // The badge counts only the two unread alarms, ignoring the read one.
        waitFor("the badge", () -> text(R.id.wulian_alarmCount).equals("2") && shown(R.id.wulian_alarmCount));

        main.findViewById(R.id.alarm_sensor_btn).performClick();
        // Two rows: the Front door's alarms, since that source comes first in the source bar.
        waitFor("the alarms", () -> rows(R.id.wulianalarm_listview_imagelist) == 2);
        assertEquals("Front door | Hall |", Host.screen(main.findViewById(R.id.wulianalarm_scrollview)));
        assertEquals("2024/01/06 20:15:10 | Door opened |", Host.screen(row(R.id.wulianalarm_listview_imagelist, 0)));
        // Unread rows are drawn red and read rows black; row 0 is the newer, unread alarm.
        assertEquals(Color.RED, textColor(row(R.id.wulianalarm_listview_imagelist, 0)));
        assertEquals(Color.BLACK, textColor(row(R.id.wulianalarm_listview_imagelist, 1)));

        tapRow(R.id.wulianalarm_listview_imagelist, 0);
        // Opening the row marks that alarm read at the camera, and the badge drops from 2 to 1.
        waitFor("read at the server", () -> camera.alarms.get(0).read);
        assertEquals("1", text(R.id.wulian_alarmCount));
        // The opened alarm expands in place: 2 alarm rows plus 10 picture rows give 12.
        assertEquals(12, rows(R.id.wulianalarm_listview_imagelist));
        assertEquals("2024/01/06 20:15:10_1.jpg |", Host.screen(row(R.id.wulianalarm_listview_imagelist, 2)));
        waitFor("the thumbnail", () -> ((ImageView) row(R.id.wulianalarm_listview_imagelist, 2)
                .findViewById(R.id.image_imagelist_item)).getDrawable() instanceof BitmapDrawable);

        // Tapping the first picture row opens the gallery popup, which shows "2/10" for it.
        tapRow(R.id.wulianalarm_listview_imagelist, 2);
        waitFor("the viewer", () -> viewer() != null && viewer().getSelectedView() != null);
        PicGallery gallery = viewer();
        assertEquals("2/10 |", Host.screen(gallery.getSelectedView()));
        waitFor("the picture", () -> picture(gallery).getDrawable() instanceof BitmapDrawable);
        float scale = picture(gallery).getScale();
        // A double tap zooms the shown picture, checked as a larger scale than before.
        doubleTap(gallery);
        waitFor("zoomed", () -> picture(gallery).getScale() > scale);
        long now = SystemClock.uptimeMillis();
        // A leftward fling (x from 300 to 100, velocity -2000) moves to the next picture, position
        // 2, shown as "3/10".
        gallery.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0),
                MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 300, 0), -2000, 0);
        // the gallery's fling animates on the looper's clock: a frame a task
        for (int frame = 0; frame < 1000 && gallery.getSelectedItemPosition() != 2; frame++) {
            // Each pass runs one main-looper task and moves the clock 16 ms; the loop stops at
            // position 2 or after 1000 frames, and the assertion below fails in the latter case.
            shadowOf(Looper.getMainLooper()).runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        }
        assertEquals("3/10 |", Host.screen(gallery.getSelectedView()));
    }

    private PicGallery viewer() {
        // The gallery lives in the latest popup window; null while none has been shown, so waits
        // can poll this.
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        return popup == null ? null : (PicGallery) popup.getContentView().findViewById(R.id.alertimage_gallery);
    }

    private TouchView picture(PicGallery gallery) {
        return (TouchView) gallery.getSelectedView().findViewById(R.id.imageview_gallary_item);
    }

    private void doubleTap(View view) {
        long now = SystemClock.uptimeMillis();
        // Runs twice, at now and now + 100 ms, each with a down and an up 20 ms later, so the view
        // sees two taps close enough to count as a double tap.
        for (long down = now; down <= now + 100; down += 100) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        }
    }

    @Test
    public void anAlarmIsPushedAndItsNotificationOpensTheAlarmPage() throws Exception {
        controller = Host.startMainActivity();
        main = controller.get();
        MainApplication app = (MainApplication) main.getApplication();
        waitFor("online", () -> app.getMemoryMap().get(CameraCloud.DEMO_ID) != null
                && "rupdate".equals(app.getMemoryMap().get(CameraCloud.DEMO_ID).getCamera_statu()));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pushes an alarm from the Front door while the app sits on its first page, without the
        // camera being picked.
        CameraCloud.raiseAlarm(camera, zwave.sensor("SD2"), 1);
        waitFor("the notification", () -> shadowOf(notifications).getNotification(R.string.app_name) != null);
        Notification alarm = shadowOf(notifications).getNotification(R.string.app_name);
        // The notification is posted under the app_name id, titled with the camera id, and carries
        // a large icon.
        assertEquals(CameraCloud.DEMO_ID + " raised an alarm",
                alarm.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(alarm.getLargeIcon());

        // Delivers the notification's saved intent to the running activity, as tapping it would.
        controller.newIntent(shadowOf(alarm.contentIntent).getSavedIntent());
        waitFor("the alarm page", () -> page() instanceof WulianAlarmFragment
                && rows(R.id.wulianalarm_listview_imagelist) == 1);
        // Opening the alarm page also selects the wulian tab, lists the one pushed alarm, and
        // cancels the notification.
        assertTrue(((RadioButton) main.findViewById(R.id.wulian)).isChecked());
        assertEquals("Front door |", Host.screen(main.findViewById(R.id.wulianalarm_scrollview)));
        // seen: the page clears the notification
        assertEquals(null, shadowOf(notifications).getNotification(R.string.app_name));
    }

    @Test
    public void periodsEndingBeforeTheyStartOrOverlappingAreRefused() throws Exception {
        openScenes();
        select(1);
        waitFor("the work modes", () -> tabs().equals("Workday | Weekend | Add |"));
        View morning = period(0);
        morning.findViewById(R.id.sence_mode_time_end).performClick();
        Dialog wheels = latest();
        // On the end dialog, start hour index 7 → 08 with the minutes left at :30, and end hour
        // index 6 → 07 with minutes :00, so 07:00 would end before 08:30 starts.
        wheel(wheels, R.id.passw_1, 7);
        wheel(wheels, R.id.passw_3, 6);
        wheels.findViewById(R.id.custom_dialog_ok).performClick();
        // The bad range is refused with a toast and the dialog stays open so it can be corrected.
        assertEquals(main.getString(R.string.scene_notice_message3), ShadowToast.getTextOfLatestToast());
        assertTrue(wheels.isShowing());
        // 08:30 to 09:30 overlaps the next period (08:00 to 18:00): not saved
        wheel(wheels, R.id.passw_4, 30);
        // End becomes 09:30 (hour index 8 → 09, minutes 30), after the 08:30 start, so the dialog
        // accepts it.
        wheel(wheels, R.id.passw_3, 8);
        wheels.findViewById(R.id.custom_dialog_ok).performClick();
        assertEquals("Morning | 08:30AM | - | 09:30AM |", Host.screen(morning).replace("*", ""));
        main.findViewById(R.id.scene_modeedit_save_layout).performClick();
        // The overlap is only caught on save, which shows this toast instead of storing.
        assertEquals(main.getString(R.string.sence_time_faill), ShadowToast.getTextOfLatestToast());
        settle();
        // The stored start of Workday's first period is still the default 06:30.
        assertEquals("06:30", zwave.scenes.modes.get(0)[0][1]);
    }

    @Test
    public void anAlarmWhileTheAlarmPageIsOpenListsEachAlarmOnce() throws Exception {
        // One stored alarm, so the page opens with one row before the push.
        camera.alarms.add(new CameraCloud.Alarm(camera, "20240106201510", "src:1/Front door"));
        start();
        main.findViewById(R.id.alarm_sensor_btn).performClick();
        waitFor("the alarm", () -> rows(R.id.wulianalarm_listview_imagelist) == 1);
        CameraCloud.raiseAlarm(camera, zwave.sensor("SD2"), 1);
        waitFor("the new alarm", () -> rows(R.id.wulianalarm_listview_imagelist) > 1);
        // Waits half a second of wall-clock time after the second row appears, giving any repeated
        // delivery time to add a third.
        long again = System.currentTimeMillis() + 500;
        waitFor("a moment", () -> System.currentTimeMillis() > again);
        // Exactly two rows and a single "Front door" source: the pushed alarm is listed once.
        assertEquals(2, rows(R.id.wulianalarm_listview_imagelist));
        assertEquals("Front door |", Host.screen(main.findViewById(R.id.wulianalarm_scrollview)));
    }
}
