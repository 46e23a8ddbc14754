/*
 * Drives the setting tab's pages under Robolectric against the demo camera of CameraCloud and
 * checks what each page sends to the camera and what it shows. open starts the activity and makes
 * the demo camera current only on its first call, and later calls only navigate. page is the
 * fragment now in the contermap container, and view, checked and text read from its view. Tests
 * assert on the camera's fields, the account database, toasts, notifications and downloaded files.
 * Services the app starts are only recorded by Robolectric, so runStarted builds and runs them.
 */
package tv.altetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tv.altetra.abviewer.AppUpgradeService;
import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.MainApplication;
import tv.altetra.abviewer.SoftWareUpgradeService;
import tv.altetra.abviewer.SystemUtility;
import tv.altetra.abviewer.database.DBTool;
import tv.altetra.abviewer.fragment.DebugControlFragment;
import tv.altetra.abviewer.fragment.FirmwareUpgradeFragment;
import tv.altetra.abviewer.fragment.ManagerDoorFragment;
import tv.altetra.abviewer.fragment.SettingFragment;
import tv.altetra.rinch.R;
import tv.altetra.stubs.CameraCloud;
import tv.altetra.stubs.WebServer;
import tv.altetra.utils.Log;

/** The setting tab's pages, from the camera list with the demo camera online. */
public class SettingsTest extends AppTestCase {
    /**
     * Null until the first open. Later opens in the same test reuse it.
     */
    private MainActivity main;
    private MainApplication app;
    private CameraCloud.Camera camera;

    @Before
    public void demoCamera() {
        // The demo camera's state, which tests change before opening a page and read back
        // afterwards.
        camera = CameraCloud.camera(CameraCloud.DEMO_ID);
    }

    private Fragment page() {
        return main.getFragmentManager().findFragmentById(R.id.contermap);
    }

    /** Starts the program, waits for the demo camera online and opens a row of the setting tab. */
    private void open(int row) throws Exception {
        // Only the first call starts the activity and taps the tile. A test can press back and
        // call open again to reach another page.
        if (main == null) {
            main = Host.startMainActivity().get();
            app = (MainApplication) main.getApplication();
            waitFor("demo camera online", () -> app.getMemoryMap().get(CameraCloud.DEMO_ID) != null
                    && "rupdate".equals(app.getMemoryMap().get(CameraCloud.DEMO_ID).getCamera_statu()));
            // The user makes the demo camera the current one by tapping its tile.
            GridView tiles = (GridView) main.findViewById(R.id.manager_account);
            // A single tile is expected because the demo camera is the only account.
            waitFor("the tile", () -> tiles.getChildCount() == 1);
            tiles.getChildAt(0).findViewById(R.id.manager_custom_room_name).performClick();
        }
        main.findViewById(R.id.setting).performClick();
        // The first wait needs the setting list; the second needs the list replaced by the page of
        // the clicked row.
        waitFor("settings list", () -> page() instanceof SettingFragment && page().getView() != null);
        page().getView().findViewById(row).performClick();
        waitFor("settings page", () -> !(page() instanceof SettingFragment) && page().getView() != null);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // Unchecked cast: a view of another type fails with ClassCastException where the caller
        // uses it, and an id that is not on the page gives null.
        return (T) page().getView().findViewById(id);
    }

    private boolean checked(int id) {
        return ((CompoundButton) view(id)).isChecked();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String string(int id, Object... args) {
        return main.getString(id, args);
    }

    private static void clickOk(Dialog dialog) {
        dialog.findViewById(R.id.custom_dialog_ok).performClick();
    }

    /**
     * Presses OK without waiting, so the caller waits for the toast or the page change that
     * follows.
     */
    private void changePassword(String old, String password, String again) {
        ((EditText) view(R.id.oldpassword)).setText(old);
        ((EditText) view(R.id.newpassword)).setText(password);
        ((EditText) view(R.id.newpasswordagain)).setText(again);
        view(R.id.ok_btn).performClick();
    }

    /** The host's part: runs the service of this class the app has started, as the phone would. */
    private static Service runStarted(Class<? extends Service> service) {
        Intent started;
        // getNextStartedService takes requests off the queue, so requests for other services found
        // before the match are dropped. If no request matches, an AssertionError is thrown.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(service.getName())) {
                // The service is created and given one start command with flags 0 and start id 1,
                // as the system would do for that request.
                return Robolectric.buildService(service, started).create().startCommand(0, 1).get();
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    @Test
    public void changedPasswordReachesTheCameraAndTheNextSignIn() throws Exception {
        open(R.id.genggaishebeimima);
        changePassword(CameraCloud.DEMO_PASSWORD, "secret2", "secret2");
        // On success, the page goes back to the camera list, and the new password is stored both
        // on the camera and in the account database.
        waitFor("back on the list", () -> page() instanceof ManagerDoorFragment);
        assertEquals(string(R.string.changepsd_dialogmessage4), ShadowToast.getTextOfLatestToast());
        assertEquals("secret2", camera.password);
        assertEquals("secret2", new DBTool(app).getAllAccountsInfo().get(0).getM_Password());
        // The camera now wants the new password, and the stored account signs in with it.
        Host.network(false);
        waitFor("signed out", () -> !CameraCloud.isSignedIn(CameraCloud.DEMO_ID));
        Host.network(true);
        waitFor("signed in again", () -> CameraCloud.isSignedIn(CameraCloud.DEMO_ID));
    }

    @Test
    public void passwordChangeIsRefusedByTheChecksOrByTheCamera() throws Exception {
        open(R.id.genggaishebeimima);
        // The old password is wrong, then the two new ones differ, and then the camera itself
        // refuses because its password changed elsewhere. The camera and the database both keep
        // their passwords.
        changePassword("wrong", "secret2", "secret2");
        assertEquals(string(R.string.changepsd_dialogmessage2), ShadowToast.getTextOfLatestToast());
        changePassword(CameraCloud.DEMO_PASSWORD, "secret2", "secret3");
        assertEquals(string(R.string.changepsd_dialogmessage3), ShadowToast.getTextOfLatestToast());
        camera.password = "changedElsewhere";
        changePassword(CameraCloud.DEMO_PASSWORD, "secret2", "secret2");
        waitFor("the camera's refusal",
                () -> string(R.string.changepsd_modify_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("changedElsewhere", camera.password);
        assertEquals(CameraCloud.DEMO_PASSWORD, new DBTool(app).getAllAccountsInfo().get(0).getM_Password());
    }

    @Test
    public void systemToolsChangeTheCamera() throws Exception {
        open(R.id.shebeixitonggongju);
        // The OSD switch being checked shows that the camera's settings have loaded; the
        // qiehuanmoshi row stays hidden.
        waitFor("the camera's switches", () -> checked(R.id.systemsetting_osd));
        assertEquals(View.GONE, view(R.id.qiehuanmoshi).getVisibility());
        view(R.id.systemsetting_mode).performClick();
        view(R.id.systemsetting_osd).performClick();
        view(R.id.systemsetting_zhence).performClick();
        view(R.id.shangxiafanzhuan).performClick();
        view(R.id.zuoyoufanzhuan).performClick();
        ((Spinner) view(R.id.pinlvshezhi)).setSelection(1);
        // The time sync asks for confirmation, and after OK the camera's dev_timezone starts with
        // "GMT".
        view(R.id.tongbushijian).performClick();
        clickOk(ShadowDialog.getLatestDialog());
        waitFor("the camera set", () -> Map.of("priv_mode", "1", "osd_state", "0", "motion_alarm", "1",
                "freq", "60", "mirror_flip", "11").equals(camera.status) && camera.info.containsKey("dev_timezone"));
        assertTrue(camera.info.get("dev_timezone").startsWith("GMT"));

        // The camera's next reply shows the switches as set.
        main.onBackPressed();
        open(R.id.shebeixitonggongju);
        waitFor("the switches from the camera", () -> checked(R.id.zuoyoufanzhuan));
        assertTrue(checked(R.id.shangxiafanzhuan) && checked(R.id.systemsetting_mode)
                && checked(R.id.systemsetting_zhence));
        assertFalse(checked(R.id.systemsetting_osd));
        assertEquals(1, ((Spinner) view(R.id.pinlvshezhi)).getSelectedItemPosition());

        // After confirmation the camera reboots and the app goes back to the list. The test then
        // waits for the camera to be online again.
        view(R.id.chongqishexiangji).performClick();
        clickOk(ShadowDialog.getLatestDialog());
        waitFor("restarted", () -> camera.commands.contains("device_reboot") && page() instanceof ManagerDoorFragment);
        waitFor("back online", () -> camera.online
                && "rupdate".equals(app.getMemoryMap().get(CameraCloud.DEMO_ID).getCamera_statu()));
    }

    @Test
    public void deviceInformationShowsAndRefreshesTheCamera() throws Exception {
        open(R.id.shebeixinxixianshi);
        waitFor("the camera's details", () -> text(R.id.text_sn).equals(CameraCloud.DEMO_ID));
        assertEquals(CameraCloud.DEMO_ID, text(R.id.text_account));
        assertEquals("RINCH", text(R.id.text_name));
        assertEquals("IPCAM-1", text(R.id.text_model));
        assertEquals("1.0.0", text(R.id.text_fwver));
        assertEquals("00:11:22:33:44:55", text(R.id.text_mac));
        assertEquals("useragent", text(R.id.text_resource));
        assertEquals(string(R.string.device_linktype_wireless), text(R.id.text_linktype));
        // The camera moves to a cable: it drops off and comes back, and the page asks again.
        camera.info.put("con_type", "0");
        camera.info.put("hw_version", "2.0");
        CameraCloud.setOnline(CameraCloud.DEMO_ID, false);
        CameraCloud.setOnline(CameraCloud.DEMO_ID, true);
        waitFor("refreshed", () -> text(R.id.text_hwver).equals("2.0"));
        assertEquals(string(R.string.device_linktype_wired), text(R.id.text_linktype));
    }

    @Test
    public void newerFirmwareIsInstalledAndReported() throws Exception {
        // The newer version is set before the page opens, so the page offers it.
        camera.newFirmware = "1.1.0";
        open(R.id.ruanjianshengjiguanli);
        waitFor("offered", () -> text(R.id.subfw_title).equals(string(R.string.app_upgrade_firmwar_newversion)));
        view(R.id.firm_upgrade).performClick();
        // The page builds this dialog on a thread of its own: wait until its OK button listens.
        waitFor("the firmware dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_ok) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_ok).hasOnClickListeners());
        assertEquals("1.1.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.remind_Title)).getText()
                .toString());
        clickOk(ShadowDialog.getLatestDialog());
        waitFor("upgrading", () -> camera.commands.contains("device_do_fwupdate"));
        // After the upgrade the page shows version 1.1.0, hides its update tip and shows the
        // up-to-date title.
        waitFor("reported", () -> text(R.id.firm_version_num_value).equals("1.1.0")
                && view(R.id.updateTips).getVisibility() == View.GONE);
        assertEquals(string(R.string.app_upgrade_firmware_tip), text(R.id.subfw_title));
        assertEquals("1.1.0", camera.info.get("fw_version"));
    }

    @Test
    public void newerAppIsAnnouncedAndDownloaded() throws Exception {
        open(R.id.ruanjianshengjiguanli);
        // The update check service, once run, posts notification 98 whose text is
        // WebServer.APP_VERSION.
        runStarted(SoftWareUpgradeService.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(notifications).getNotification(98) != null);
        assertEquals(WebServer.APP_VERSION, shadowOf(shadowOf(notifications).getNotification(98)).getContentText());
        view(R.id.software_upgrade).performClick();
        assertEquals(string(R.string.app_upgrade_software_newversion), text(R.id.subsw_title));
        clickOk(ShadowDialog.getLatestDialog());
        // OK starts the download service. It saves rinch-<version>.apk under SD_SAVE_PATH, stops
        // itself and starts the install activity with that file's Uri.
        Service download = runStarted(AppUpgradeService.class);
        File apk = new File(SystemUtility.SD_SAVE_PATH, "rinch-" + WebServer.APP_VERSION + ".apk");
        waitFor("downloaded and installed", () -> shadowOf(download).isStoppedBySelf());
        assertArrayEquals(WebServer.APP, Files.readAllBytes(apk.toPath()));
        assertEquals(Uri.fromFile(apk), shadowOf(app).getNextStartedActivity().getData());
        // A package changed on its way no longer has the update XML's MD5: it is not installed.
        WebServer.APP[0] ^= 1;
        try {
            view(R.id.software_upgrade).performClick();
            clickOk(ShadowDialog.getLatestDialog());
            Service again = runStarted(AppUpgradeService.class);
            waitFor("downloaded again", () -> shadowOf(again).isStoppedBySelf());
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            // Flipping the same bit again restores the shared bytes, so later tests see the
            // package unchanged.
            WebServer.APP[0] ^= 1;
        }
    }

    @Test
    public void weiboPostingPlanIsKeptByTheCamera() throws Exception {
        open(R.id.shejiaowangluofenxiang);
        // The stopped tip shows that the camera's plan has loaded with posting off.
        waitFor("the camera's plan", () -> text(R.id.tips).equals(string(R.string.weiboshare_time_stop)));
        view(R.id.button_sendweibo).performClick();
        waitFor("the Weibo name", () -> text(R.id.weiboname).startsWith("weibo"));
        String name = text(R.id.weiboname);
        ((EditText) view(R.id.contenttext)).setText("hello from the camera");
        ((EditText) view(R.id.Continuedtext)).setText("10");
        ((EditText) view(R.id.hour)).setText("2");
        view(R.id.custom_dialog_ok).performClick();
        waitFor("posting", () -> string(R.string.weiboshare_setsuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", camera.weibo.get("enable"));
        assertEquals("600", camera.weibo.get("interval"));
        assertEquals("7200", camera.weibo.get("cycle"));
        assertEquals("hello from the camera", camera.weibo.get("text"));
        assertEquals(name, camera.weibo.get("name"));
        // The end shown is start_time plus the 7200-second cycle, in milliseconds. It is formatted
        // with 12-hour "hh" in the default time zone, matching the page's text.
        String end = new SimpleDateFormat("yyyy/MM/dd hh:mm")
                .format(new Date((Long.parseLong(camera.weibo.get("start_time")) + 7200) * 1000));
        assertEquals(string(R.string.weiboshare_time, end), text(R.id.tips));
        assertEquals("10", text(R.id.Continuedtext));
        assertEquals("2", text(R.id.hour));

        // Cancel stops posting: enable goes back to "0" and the stopped tip returns.
        view(R.id.custom_dialog_cancel).performClick();
        waitFor("stopped", () -> text(R.id.tips).equals(string(R.string.weiboshare_time_stop)));
        assertEquals("0", camera.weibo.get("enable"));
    }

    @Test
    public void weiboPlanOutsideTheLimitsIsNotSent() throws Exception {
        open(R.id.shejiaowangluofenxiang);
        waitFor("the camera's plan", () -> view(R.id.button_sendweibo).isEnabled());
        view(R.id.button_sendweibo).performClick();
        // Each plan holds minutes, hours and the name of the expected message. Empty minutes,
        // hours with a leading zero, 4 minutes, 100 hours and 130 minutes are each refused.
        String[][] plans = {{"", "2", "weiboshare_checkvalue1"}, {"10", "02", "weiboshare_checkvalue2"},
            {"4", "2", "weiboshare_checkvalue3"}, {"10", "100", "weiboshare_checkvalue3"},
            {"130", "2", "weiboshare_checkvalue4"}};
        for (String[] plan : plans) {
            ((EditText) view(R.id.Continuedtext)).setText(plan[0]);
            ((EditText) view(R.id.hour)).setText(plan[1]);
            view(R.id.custom_dialog_ok).performClick();
            // The message is looked up by resource name, and the failure text names the inputs.
            int message = main.getResources().getIdentifier(plan[2], "string", main.getPackageName());
            assertEquals(plan[0] + "/" + plan[1], string(message), ShadowToast.getTextOfLatestToast());
        }
        // None of the refused plans reached the camera.
        assertEquals("0", camera.weibo.get("enable"));
    }

    @Test
    public void debugPageSetsTheLogLevelAndFormatsTheCard() throws Exception {
        open(R.id.ruanjianshengjiguanli);
        // Five taps on showlog bring up the debug password prompt, and the demo password opens the
        // debug page.
        for (int i = 0; i < 5; i++) {
            view(R.id.showlog).performClick();
        }
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.debug_mode_password)).setText(CameraCloud.DEMO_PASSWORD);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("debug page", () -> page() instanceof DebugControlFragment && page().getView() != null);

        int before = Log.LOG_LEVEL;
        view(R.id.show_log).performClick();
        // The switch sets level 5 when the level was 2 or less and 2 otherwise, and the app stores
        // the new level as text in its cache.
        assertEquals(before <= 2 ? 5 : 2, Log.LOG_LEVEL);
        assertEquals(String.valueOf(Log.LOG_LEVEL), app.getCache().getLogLevel());

        view(R.id.format_sdcard).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Right after the confirmation the format command has not been sent yet. It arrives later,
        // and the app then goes back to the upgrade page.
        assertFalse(camera.commands.contains("sd_format"));
        waitFor("formatted", () -> camera.commands.contains("sd_format") && page() instanceof FirmwareUpgradeFragment);
    }

    @Test
    public void upToDateFirmwareAndAWrongDebugPasswordOpenNothing() throws Exception {
        open(R.id.ruanjianshengjiguanli);
        // With no newer version set, the page shows the up-to-date title, and the upgrade button
        // only shows a toast.
        waitFor("up to date", () -> text(R.id.subfw_title).equals(string(R.string.app_upgrade_firmware_tip)));
        view(R.id.firm_upgrade).performClick();
        waitFor("the answer", () -> string(R.string.app_upgrade_new_firmware).equals(ShadowToast.getTextOfLatestToast()));
        for (int i = 0; i < 5; i++) {
            view(R.id.showlog).performClick();
        }
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.debug_mode_password)).setText("wrong");
        // A wrong debug password shows an error toast and leaves the upgrade page in place.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("refused", () -> string(R.string.debug_psd_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(page() instanceof FirmwareUpgradeFragment);
    }

    @Test
    public void uncaughtExceptionLeavesACrashReport() throws Exception {
        Host.startMainActivity();
        // The host's part: after ACRA, the platform's own handler ends the process; here it does nothing
        // (ACRA hands on to it after its toast instead of calling System.exit).
        ReflectionHelpers.setField(ACRA.getErrorReporter(), "mDfltExceptionHandler",
                (Thread.UncaughtExceptionHandler) (thread, e) -> { });
        ACRA.getConfig().setForceCloseDialogAfterToast(true);
        // A thread with an uncaught exception, whose message the wait below looks for in the
        // report files.
        new Thread(() -> {
            throw new IllegalStateException("settings crash");
        }).start();
        File folder = new File(SystemUtility.SD_SAVE_PATH, "IPCamLogInfo");
        waitFor("the report file", () -> {
            // A missing folder counts as holding no reports. The wait ends once any file there
            // contains the exception's message.
            for (File report : folder.exists() ? folder.listFiles() : new File[0]) {
                if (new String(Files.readAllBytes(report.toPath())).contains("settings crash")) {
                    return true;
                }
            }
            return false;
        });
    }
}
