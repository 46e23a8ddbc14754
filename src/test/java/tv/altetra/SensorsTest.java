/*
 * Drives the app's sensor pages through MainActivity under Robolectric against the demo camera of
 * CameraCloud, whose ZWave network each test seeds before the app starts and reads back afterwards
 * to see what the app sent. Helpers choose the demo camera, open the wulian tab and wait until the
 * list shows one row per sensor. Row text comes from Host.screen, with the texts of a view joined
 * by " | ". The dialog helpers act on whichever dialog is newest, so a test calls them while that
 * dialog is still showing. Each test checks both the screen and the state the ZWave network ends
 * in.
 */
package tv.altetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.MainApplication;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.abviewer.wheel.widget.WheelView;
import tv.altetra.rinch.R;
import tv.altetra.stubs.CameraCloud;
import tv.altetra.stubs.CameraCloud.Sensor;

/** The wulian tab's sensors: list, learn mode, control, IR remote, siren, association, settings, linkage. */
public class SensorsTest extends AppTestCase {
    /**
     * The demo camera's sensor network. Tests change its sensors before or during a run and assert
     * on it to see the app's commands.
     */
    private CameraCloud.ZWave zwave;
    /**
     * Kept so that a test can recreate the activity, after which main must be read from it again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Set only inside waitForList's condition, so row and inRow need a waitForList before them and
     * see the list as of its last wait.
     */
    private ListView list;

    /**
     * Every test starts with these three sensors and with sensors switched on in the camera's
     * capabilities. Tests that need more sensors add them before openSensors, which waits for
     * zwave.sensors.size() rows.
     */
    @Before
    public void network() {
        CameraCloud.Camera camera = CameraCloud.camera(CameraCloud.DEMO_ID);
        camera.caps.put("ZWave", "1");
        zwave = camera.zwave;
        zwave.sensors.add(new Sensor("LT", 1, "Hall", "on"));
        zwave.sensors.add(new Sensor("SD", 2, "Front door", "normal"));
        zwave.sensors.add(new Sensor("DM", 3, "Lamp", "40"));
    }

    /** Start, and choose the demo camera: its play button opens its live view. */
    private MainApplication chooseCamera() throws Exception {
        // The controller is kept for recreate; main and app come from its activity.
        controller = Host.startMainActivity();
        main = controller.get();
        MainApplication app = (MainApplication) main.getApplication();
        // Waits until the demo camera is in the app's memory map with status "rupdate", which
        // these tests treat as online; the play button below has nothing to choose before that.
        waitFor("demo camera online", () -> app.getMemoryMap().get(CameraCloud.DEMO_ID) != null
                && "rupdate".equals(app.getMemoryMap().get(CameraCloud.DEMO_ID).getCamera_statu()));
        main.findViewById(R.id.manager_custom_play).performClick();
        // A non-null cam JID is taken as the sign that the demo camera is now the current one.
        waitFor("the camera chosen", () -> app.getCamJid() != null);
        return app;
    }

    /** The wulian tab's sensor list. */
    private void openSensors() throws Exception {
        chooseCamera();
        main.findViewById(R.id.wulian).performClick();
        // The expected row count comes from the network itself, so any sensors a test added are
        // waited for too.
        waitForList(zwave.sensors.size());
    }

    private void waitForList(int rows) throws Exception {
        // The view is looked up again on each poll because the list can be replaced. A child count
        // equal to rows means the adapter has laid out every row.
        waitFor("sensor list of " + rows, () -> (list = (ListView) main.findViewById(R.id.sensordetails_sensor_listview))
                != null && list.getAdapter() != null && list.getChildCount() == rows);
    }

    private String row(int i) {
        return screen(list.getChildAt(i));
    }

    private static String screen(View view) {
        String shown = Host.screen(view);
        // Removes one trailing " |" separator so that expected strings end on the last shown text;
        // any other text is returned as Host.screen gave it.
        return shown.endsWith(" |") ? shown.substring(0, shown.length() - 2) : shown;
    }

    private View inRow(int i, int id) {
        return list.getChildAt(i).findViewById(id);
    }

    private static Dialog dialog() {
        // Robolectric's newest dialog. The pick and ok helpers both work on it, so they act on
        // whatever dialog the last click opened.
        return ShadowDialog.getLatestDialog();
    }

    /** Turns a dialog's wheel to an item, as a swipe would. */
    private static void pick(int wheel, int item) {
        ((WheelView) dialog().findViewById(wheel)).setCurrentItem(item);
    }

    private static void ok() {
        // The idle runs the work the click posted before the test goes on. In the linkage test,
        // for example, one OK opens a second dialog whose OK is pressed next.
        dialog().findViewById(R.id.custom_dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String popupTips() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Returns null both when no popup exists and when the latest one is hidden, so a test can
        // assert that the tips popup has closed.
        return popup == null || !popup.isShowing() ? null
                : ((TextView) popup.getContentView().findViewById(R.id.sensor_add_del_tips)).getText().toString();
    }

    private static void idleFor(int seconds) {
        // Moves the main looper's clock forward without real waiting. This lets delayed callbacks
        // run, such as the hiding of a tip after 5 seconds or the end of learn mode within 20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A finger down at (x, y) of the view, moved to (x, toY), and lifted. */
    private static void drag(View view, float x, float y, float toY) {
        // All three events share down time t, with the move at t + 50 and the lift at t + 100 ms.
        // x never changes, so only the vertical position moves.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void listShowsTheCamerasSensorsAndRefreshAsksAgain() throws Exception {
        // A sensor whose status is "unknown" is listed as "Asleep".
        zwave.sensors.add(new Sensor("SI", 4, "Hallway", "unknown"));
        openSensors();
        // The light row shows no state text, and its switch is checked for status "on".
        assertEquals("Hall | Light1", row(0));
        assertTrue(((CompoundButton) inRow(0, R.id.sensor_switch)).isChecked());
        assertEquals("Front door | Door sensor2 | Normal", row(1));
        assertEquals("Lamp | Dimmer3 | 40", row(2));
        assertEquals("Hallway | Motion sensor4 | Asleep", row(3));

        // Before the refresh, one status changes and a sensor is added with update "0" and nodeId
        // "null", which the list shows only as "New device".
        zwave.sensors.get(1).status = "abnormal";
        Sensor fresh = new Sensor("TP", 5, "Attic", "21");
        fresh.update = "0";
        fresh.nodeId = "null";
        zwave.sensors.add(fresh);
        main.findViewById(R.id.sensordetails_imagview_reflesh).performClick();
        waitForList(5);
        assertEquals("Front door | Door sensor2 | Alarm", row(1));
        assertEquals("Attic | New device", row(4));
    }

    @Test
    public void learnModeAddsAndRemovesSensorsAndTimesOut() throws Exception {
        openSensors();
        // joining is set before the add click, so learn mode finds a device right away. Its tip
        // hides once 5 simulated seconds have passed.
        zwave.joining = new Sensor("SI", 4, "Hallway", "normal");
        main.findViewById(R.id.sensordetails_imagview_add).performClick();
        waitForList(4);
        assertEquals("Sensor added", popupTips());
        assertEquals("Hallway | Motion sensor4 | Normal", row(3));
        idleFor(5);
        assertEquals(null, popupTips());

        // leaving names the code of the sensor to remove, here the door sensor. The rows after it
        // move up by one.
        zwave.leaving = "SD2";
        main.findViewById(R.id.sensordetails_imagview_delete).performClick();
        waitForList(3);
        assertEquals("Sensor removed", popupTips());
        assertEquals("Hall | Light1", row(0));
        assertEquals("Lamp | Dimmer3 | 40", row(1));
        idleFor(5);

        // No device's button is pressed: the camera stays in learn mode until the app gives up.
        main.findViewById(R.id.sensordetails_imagview_add).performClick();
        waitFor("learn mode", () -> zwave.learning && "Press the button on the sensor now".equals(popupTips()));
        // Twenty simulated seconds let the app's own learn timeout run, and its tip replaces the
        // prompt.
        idleFor(20);
        assertEquals("No sensor answered in time", popupTips());
    }

    @Test
    public void switchesButtonsAndLevelsControlTheSensors() throws Exception {
        // A sensor of type "CT" has an ct_on button in its row, and pressing it sets its status to
        // "on".
        zwave.sensors.add(new Sensor("CT", 4, "Door", "off"));
        openSensors();
        CompoundButton light = (CompoundButton) inRow(0, R.id.sensor_switch);
        light.performClick();
        waitFor("light off", () -> "off".equals(zwave.sensor("LT1").status));
        // The switch must be unchecked and enabled again, so the command's round trip has finished
        // before the next control is used.
        waitFor("switch shows off", () -> !((CompoundButton) inRow(0, R.id.sensor_switch)).isChecked()
                && inRow(0, R.id.sensor_switch).isEnabled());

        inRow(3, R.id.ct_on).performClick();
        waitFor("lock open", () -> "on".equals(zwave.sensor("CT4").status));

        inRow(2, R.id.sensor_state).performClick();
        // The dimmer's dialog opens at its reported level, 40 from its status.
        SeekBar level = (SeekBar) dialog().findViewById(R.id.sensordetails_dialog_seekBar);
        assertEquals(40, level.getProgress());
        waitFor("dialog laid out", () -> level.getWidth() > 0);
        // The point 70% along the track between the paddings. For example, width 200 with 10 px of
        // padding on each side gives 10 + 0.7 * 180 = 136.
        float x = level.getPaddingLeft() + 0.7f * (level.getWidth() - level.getPaddingLeft() - level.getPaddingRight());
        // Down and lift happen at the same spot, so the bar jumps to that point, and the level 70
        // reaches both the sensor and its row.
        drag(level, x, level.getHeight() / 2f, level.getHeight() / 2f);
        waitFor("dimmer at 70", () -> "70".equals(zwave.sensor("DM3").status));
        waitFor("list shows 70", () -> "70".equals(((TextView) inRow(2, R.id.sensor_state)).getText().toString()));

        // A dimmer that reports no level opens its dialog at 0.
        zwave.sensor("DM3").status = "null";
        main.findViewById(R.id.sensordetails_imagview_reflesh).performClick();
        // A status of "null" shows as empty text in the row.
        waitFor("no level", () -> "".equals(((TextView) inRow(2, R.id.sensor_state)).getText().toString()));
        inRow(2, R.id.sensor_state).performClick();
        assertEquals(0, ((SeekBar) dialog().findViewById(R.id.sensordetails_dialog_seekBar)).getProgress());
    }

    @Test
    public void irRemoteSendsLearnedKeysAndLearnsOnLongPress() throws Exception {
        Sensor ir = new Sensor("IR", 4, "Living room", "on");
        // Keys 0 to 10 count as learned, which is 11 keys; key 11 does not.
        Arrays.fill(ir.keys, 0, 11, true);
        zwave.sensors.add(ir);
        openSensors();
        assertEquals("Living room | IR remote4", row(3));
        inRow(3, R.id.sensor_state).performClick();
        Dialog remote = dialog();
        waitFor("keys enabled", () -> remote.findViewById(R.id.ac_cold).isEnabled());
        // Twelve keys in key order. Each learned key sends "IR4:" followed by its index plus one,
        // so "IR4:1" up to "IR4:11". The twelfth key, not yet learned, only shows the toast
        // checked below.
        int[] keys = {R.id.ac_cold, R.id.ac_heat, R.id.ac_off, R.id.tv_on, R.id.tv_off, R.id.tv_audio, R.id.st_on,
                R.id.st_off, R.id.st_audio, R.id.ot_on, R.id.ot_off, R.id.ot_audio};
        for (int key : keys) {
            remote.findViewById(key).performClick();
        }
        waitFor("11 codes sent", () -> zwave.irSent.size() == 11);
        assertEquals("IR4:1", zwave.irSent.get(0));
        assertEquals("IR4:11", zwave.irSent.get(10));
        assertEquals("This key is not learned yet; hold it to learn", ShadowToast.getTextOfLatestToast());

        // A long press learns key 11. After that, a plain press sends its code, "IR4:12".
        remote.findViewById(R.id.ot_audio).performLongClick();
        waitFor("learned", () -> "Key learned".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ir.keys[11]);
        settle();
        remote.findViewById(R.id.ot_audio).performClick();
        waitFor("its code sent", () -> zwave.irSent.contains("IR4:12"));
    }

    /** A siren of the camera's network, with one trigger given as its attributes. */
    private Sensor siren(int index, String trigger) {
        // Creates a sensor of type "CR" with status "0" and unit "4", plus one trigger. The
        // trigger string holds space-separated key=value pairs, read into a LinkedHashMap that
        // keeps their order. A pair without "=" makes the split throw
        // ArrayIndexOutOfBoundsException.
        Sensor siren = new Sensor("CR", index, "Siren", "0");
        siren.unit = "4";
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        for (String pair : trigger.split(" ")) {
            attributes.put(pair.split("=")[0], pair.split("=")[1]);
        }
        siren.triggers.add(attributes);
        zwave.sensors.add(siren);
        return siren;
    }

    @Test
    public void sirenChannelAndTriggersAreSetAndReadBack() throws Exception {
        Sensor siren = siren(4, "trig_src=SD2 control_delay=30 siren_channel_id=1 enable=1 uid=1");
        openSensors();
        // A siren with status "0" is listed as "Close". Picking wheel item 2 sets its status to
        // "2", and the row then shows "Channel 2".
        assertEquals("Siren | Siren4 | Close", row(3));
        inRow(3, R.id.sensor_state).performClick();
        pick(R.id.wheel_passw, 2);
        ok();
        waitFor("channel 2", () -> "2".equals(siren.status));
        waitFor("list shows it", () -> row(3).equals("Siren | Siren4 | Channel 2"));

        inRow(3, R.id.sensornickname_layout).performClick();
        ListView triggers = waitForTriggers();
        // The trigger row names its source by the user name of SD2 ("Front door") and shows the 30
        // s delay and channel 1.
        assertEquals("Front door | 30s | 1", screen(triggers.getChildAt(0)));
        triggers.getChildAt(0).findViewById(R.id.alarm_wheel2).performClick();
        // Channel wheel item 3 gives channel 3.
        pick(R.id.wheel_passw, 3);
        ok();
        triggers.getChildAt(0).findViewById(R.id.alarm_wheel).performClick();
        // Delay wheels at items 2 and 1 show "2min", which the save below stores as "120".
        pick(R.id.passw_1, 2);
        pick(R.id.passw_2, 1);
        ok();
        // Turning the switch off saves the trigger's enable as "0".
        triggers.getChildAt(0).findViewById(R.id.alarm_switchBtn).performClick();
        assertEquals("Front door | 2min | 3", screen(triggers.getChildAt(0)));

        // Leaving the page sends the siren's settings; the wait lasts until the new channel is in
        // the network.
        main.onBackPressed();
        waitFor("siren config saved", () -> "3".equals(siren.triggers.get(0).get("siren_channel_id")));
        assertEquals("120", siren.triggers.get(0).get("control_delay"));
        assertEquals("0", siren.triggers.get(0).get("enable"));
        waitForList(4);
        // Opening the page again reads the settings back from the camera, so both the row and the
        // switch show what was saved.
        inRow(3, R.id.sensornickname_layout).performClick();
        triggers = waitForTriggers();
        assertEquals("Front door | 2min | 3", screen(triggers.getChildAt(0)));
        assertFalse(((CompoundButton) triggers.getChildAt(0).findViewById(R.id.alarm_switchBtn)).isChecked());
    }

    @Test
    public void aSirenPageTakesOnlyItsOwnSirensSettings() throws Exception {
        Sensor first = siren(4, "trig_src=SD2 control_delay=30 siren_channel_id=1 enable=1 uid=1");
        // The second siren has its own values, 60 s and channel 2. If they reached the first
        // siren, its delay would read "60" instead of "30".
        siren(5, "trig_src=SD2 control_delay=60 siren_channel_id=2 enable=1 uid=1");
        openSensors();
        // The first siren's page is left before its settings arrive: they reach the second one's page.
        inRow(3, R.id.sensornickname_layout).performClick();
        // Running the pending transactions makes the page open and close at once, before the first
        // siren's reply arrives.
        main.getFragmentManager().executePendingTransactions();
        main.onBackPressed();
        main.getFragmentManager().executePendingTransactions();
        // Opens the second siren's page directly, looking the sensor up by its code "CR5".
        main.startSensorNameEditFragment(AlteTraManager.getSensorManager(main).getSensorByCode("CR5"));
        main.getFragmentManager().executePendingTransactions();
        // "1min | 2" is the second siren's own 60 s and channel 2.
        assertEquals("Front door | 1min | 2", screen(waitForTriggers().getChildAt(0)));
        main.onBackPressed();
        waitForList(5);
        assertEquals("30", first.triggers.get(0).get("control_delay"));
        assertEquals("1", first.triggers.get(0).get("siren_channel_id"));
    }

    private ListView waitForTriggers() throws Exception {
        // Waits for exactly one row, since each siren in these tests has one trigger.
        waitFor("siren triggers", () -> main.findViewById(R.id.sensor_alarm) != null
                && ((ListView) main.findViewById(R.id.sensor_alarm)).getChildCount() == 1);
        return (ListView) main.findViewById(R.id.sensor_alarm);
    }

    @Test
    public void draggingALightUnderASensorLinksItAndBackUnlinksIt() throws Exception {
        openSensors();
        // The handle must have a width before dragRow can take its middle.
        waitFor("rows laid out", () -> inRow(0, R.id.drag_handle).getWidth() > 0);
        dragRow(0, 1);
        // Dropping the light onto the door sensor's place creates a linkage keyed "SD2" with an
        // action for "LT1". The light's associationId becomes "2".
        waitFor("associated", () -> zwave.linkage("SD2") != null);
        settle();
        assertEquals("2", zwave.sensor("LT1").associationId);
        assertTrue(zwave.linkage("SD2").actions.containsKey("LT1"));
        // Checking that no layout is pending makes the next dragRow read settled row positions.
        waitFor("the light listed under the door sensor", () -> row(1).equals("Hall | Light1")
                && !list.isLayoutRequested());

        dragRow(1, 0);
        // Dragging it back removes every linkage and sets the light's associationId to "-1".
        waitFor("unlinked", () -> zwave.linkages.isEmpty());
        assertEquals("-1", zwave.sensor("LT1").associationId);
    }

    /** Drags a row by its handle onto another row's place. */
    private void dragRow(int from, int to) {
        View handle = inRow(from, R.id.drag_handle);
        // x is the middle of the handle, taken from its left and width. The y values are the
        // middles of the two rows, so the finger goes down on the dragged row and lifts where the
        // target row is.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        View a = list.getChildAt(from);
        View b = list.getChildAt(to);
        drag(list, x, (a.getTop() + a.getBottom()) / 2f, (b.getTop() + b.getBottom()) / 2f);
    }

    @Test
    public void settingsRenameRetypeSetTheUnitAndDeleteADeadSensor() throws Exception {
        // The thermometer, type "TP", has a unit setting. The "SI" sensor with status "unknown" is
        // the one whose settings page shows the delete button.
        zwave.sensors.add(new Sensor("TP", 4, "Attic", "21"));
        zwave.sensors.add(new Sensor("SI", 5, "Garage", "unknown"));
        openSensors();
        inRow(0, R.id.sensornickname_layout).performClick();
        waitFor("settings", () -> main.findViewById(R.id.sensorName) != null);
        ((EditText) main.findViewById(R.id.sensorName)).setText("Kitchen");
        // Retyping changes the sensor's code from "LT1" to "GV1", so the renamed sensor is looked
        // up under its new code and is listed as "Gas valve1".
        main.findViewById(R.id.type_radioButton2).performClick();
        main.onBackPressed();
        waitFor("renamed", () -> zwave.sensor("GV1") != null && "Kitchen".equals(zwave.sensor("GV1").userName));
        waitForList(5);
        waitFor("list shows it", () -> row(0).equals("Kitchen | Gas valve1"));

        inRow(3, R.id.sensornickname_layout).performClick();
        waitFor("settings", () -> main.findViewById(R.id.unitF_radioButton) != null);
        main.findViewById(R.id.unitF_radioButton).performClick();
        main.onBackPressed();
        waitFor("Fahrenheit", () -> "F".equals(zwave.sensor("TP4").unit));

        waitForList(5);
        // The fifth row is the "SI5" sensor, whose delete button must be visible before it is
        // pressed.
        inRow(4, R.id.sensornickname_layout).performClick();
        waitFor("settings", () -> main.findViewById(R.id.delete_sensor) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.delete_sensor).getVisibility());
        main.findViewById(R.id.delete_sensor).performClick();
        waitFor("deleted", () -> zwave.sensor("SI5") == null);
        waitForList(4);

        // The system re-creates the activity (a configuration change it does not handle): the page comes back.
        inRow(0, R.id.sensornickname_layout).performClick();
        waitFor("settings", () -> main.findViewById(R.id.sensorName) != null);
        controller.recreate();
        // recreate builds a new activity, so main must be read again or later lookups would use
        // the old one.
        main = controller.get();
        waitFor("settings again", () -> main.findViewById(R.id.sensorName) != null
                && "Kitchen".equals(String.valueOf(((EditText) main.findViewById(R.id.sensorName)).getHint())));
    }

    @Test
    public void linkageRuleIsEditedAndSaved() throws Exception {
        // The thermometer is inserted first so that it is row 0. Associating the light with "4"
        // creates the linkage that zwave.linkage("TP4") returns, whose condition is then filled
        // in.
        zwave.sensors.add(0, new Sensor("TP", 4, "Attic", "21"));
        CameraCloud.associate(zwave, zwave.sensor("LT1"), "4");
        CameraCloud.Linkage rule = zwave.linkage("TP4");
        for (String pair : "sensor_relative=2 sensor_level_h=25 sensor_level_units=C".split(" ")) {
            rule.condition.put(pair.split("=")[0], pair.split("=")[1]);
        }
        openSensors();
        // Waits until the sensor manager holds the one active linkage group, so the page below has
        // a rule to show.
        waitFor("the linkage rules", () -> AlteTraManager.getSensorManager(main)
                .getAllActivedGrouplistlistSensors().size() == 1);
        inRow(0, R.id.sensoricon_layout).performClick();
        waitFor("linkage page", () -> main.findViewById(R.id.linkage_setting_list) != null
                && ((ListView) main.findViewById(R.id.linkage_setting_list)).getChildCount() == 2);
        ListView rows = (ListView) main.findViewById(R.id.linkage_setting_list);
        assertTrue(screen(main.findViewById(R.id.linkagesetting_scrollview)).contains("Linkage 0"));
        // Relative "2" with a high level of 25 and unit C reads "Under 25C". The action row shows
        // the light as on with no delay.
        assertEquals("If | Attic | Under 25C", screen(rows.getChildAt(0)));
        assertEquals("Then | Hall | On | Delay | 0s", screen(rows.getChildAt(1)));

        // a range left empty is not taken, and the dialog stays for it
        rows.getChildAt(0).findViewById(R.id.linkage_wheel).performClick();
        // Condition wheel item 2 opens a range dialog, and pressing its OK with the range empty
        // leaves it showing.
        pick(R.id.wheel_passw, 2);
        ok();
        ok();
        assertTrue(dialog().isShowing());
        dialog().dismiss();
        rows.getChildAt(0).findViewById(R.id.linkage_wheel).performClick();
        // Item 0 with 30 entered shows "Above 30C", which is saved as sensor_relative "3" and
        // sensor_level_l "30".
        pick(R.id.wheel_passw, 0);
        ok();
        ((EditText) dialog().findViewById(R.id.linkageEditText)).setText("30");
        ok();
        rows.getChildAt(1).findViewById(R.id.linkage_wheel).performClick();
        // Action wheel item 1 makes the light "Off". Delay wheels at items 5 and 1 show "5min",
        // which is saved as the first action value "300".
        pick(R.id.wheel_passw, 1);
        ok();
        rows.getChildAt(1).findViewById(R.id.linkage_time_linearLayout).performClick();
        pick(R.id.passw_1, 5);
        pick(R.id.passw_2, 1);
        ok();
        waitFor("rows changed", () -> screen(rows.getChildAt(0)).equals("If | Attic | Above 30C"));
        assertEquals("Then | Hall | Off | Delay | 5min", screen(rows.getChildAt(1)));

        main.findViewById(R.id.linkage_save).performClick();
        waitFor("saved", () -> "3".equals(rule.condition.get("sensor_relative")));
        settle();
        assertEquals("30", rule.condition.get("sensor_level_l"));
        assertEquals(Arrays.asList("300", "0"), Arrays.asList(rule.actions.get("LT1")));
    }

    @Test
    public void liveViewsSensorStripSwitchesALight() throws Exception {
        MainApplication app = chooseCamera();
        // Live video must be playing before a tap on the surface brings up the sensor strip.
        waitFor("live video", app::isLivePlaying);
        View video = main.findViewById(R.id.surface_video);
        long t = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        waitFor("the sensor strip", () -> main.findViewById(R.id.relative_sensor).getVisibility() == View.VISIBLE
                && tile("Hall") != null);
        // The strip shows the light's state and the dimmer's level 40 next to each other.
        assertTrue(screen(main.findViewById(R.id.livesensor_viewpager_ctrl)).startsWith("Hall | On | 40"));
        settle();
        tile("Hall").performClick();
        waitFor("light off", () -> "off".equals(zwave.sensor("LT1").status));
        assertEquals("Hall | Off", screen(tile("Hall")));
    }

    /** The strip's switch tile that shows this name. */
    private View tile(String name) {
        ArrayList<View> found = new ArrayList<View>();
        // findViewsWithText finds views whose text contains the name, ignoring case. The tile is
        // the parent of the first match, or null when nothing matched.
        main.findViewById(R.id.livesensor_viewpager_ctrl).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (View) found.get(0).getParent();
    }

    @Test
    public void aSensorsOwnReportUpdatesItsRowInPlace() throws Exception {
        openSensors();
        Sensor door = zwave.sensor("SD2");
        // zwaveReport pushes a single sensor's new state to the app without a refresh. Its row
        // changes while the list keeps three rows, and battery 35 shows the battery30 image.
        door.status = "abnormal";
        door.battery = 35;
        CameraCloud.zwaveReport(CameraCloud.camera(CameraCloud.DEMO_ID), door);
        waitFor("door alarm", () -> row(1).equals("Front door | Door sensor2 | Alarm"));
        assertEquals(3, list.getChildCount());
        assertEquals(R.drawable.battery30, shadowOf(((ImageView) inRow(1, R.id.sensor_battery)).getDrawable())
                .getCreatedFromResId());
    }

    @Test
    public void closingTheLearnPopupEndsLearnModeWithoutATimeout() throws Exception {
        openSensors();
        main.findViewById(R.id.sensordetails_imagview_add).performClick();
        waitFor("learn mode", () -> zwave.learning && popupTips() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Cancel on the learn popup ends learn mode. The idle afterwards gives any delayed tip a
        // chance to appear, and none does.
        popup.getContentView().findViewById(R.id.sensordetails_cancle).performClick();
        waitFor("learn mode over", () -> !zwave.learning);
        idleFor(1);
        assertEquals(null, popupTips());
    }

    @Test
    public void aCameraWithoutZWaveSaysSo() throws Exception {
        // Sensors are switched off in the capabilities before start. The app keeps the capability
        // in its memory cache under the camera id followed by "ZWave", and the wait checks it
        // there before the tab is opened.
        CameraCloud.camera(CameraCloud.DEMO_ID).caps.put("ZWave", "0");
        chooseCamera();
        MainApplication app = (MainApplication) main.getApplication();
        waitFor("capabilities", () -> "0".equals(app.getMemoryCache().get(CameraCloud.DEMO_ID + "ZWave")));
        main.findViewById(R.id.wulian).performClick();
        waitFor("sensor page", () -> main.findViewById(R.id.nosensor_text) != null
                && main.findViewById(R.id.nosensor_text).getVisibility() == View.VISIBLE);
        assertEquals("This camera does not support sensors",
                ((TextView) main.findViewById(R.id.nosensor_text)).getText().toString());
        // With sensors unsupported, the add and refresh buttons are disabled and the list stays
        // empty.
        assertFalse(main.findViewById(R.id.sensordetails_imagview_add).isEnabled());
        assertFalse(main.findViewById(R.id.sensordetails_imagview_reflesh).isEnabled());
        assertEquals(0, ((ListView) main.findViewById(R.id.sensordetails_sensor_listview)).getChildCount());
    }
}
