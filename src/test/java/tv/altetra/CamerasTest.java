/*
 * Drives MainActivity under Robolectric against the CameraCloud stub through the manager tab's
 * camera screens. The screens covered are the list, adding by hand or by QR code, editing,
 * deleting, sharing, LAN password recovery, the door-lock PIN dialog and live snapshots as tile
 * pictures. Each test seeds the stub, and sometimes the account database, then starts the activity
 * and acts through clicks, typed text and touch events. moment() advances the paused main looper
 * in fixed steps, and the inherited waitFor polls until asynchronous sign-ins and stub replies
 * land. Checks read the shown views, the stored Account rows, the app's in-memory UserCache map
 * and the stub's own state.
 */
package tv.altetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.MainApplication;
import tv.altetra.abviewer.bean.Account;
import tv.altetra.abviewer.bean.UserCache;
import tv.altetra.abviewer.database.DBTool;
import tv.altetra.abviewer.fragment.CaptureFragment;
import tv.altetra.abviewer.fragment.DimensionalFragment;
import tv.altetra.abviewer.fragment.EditeAccountFragment;
import tv.altetra.abviewer.fragment.ForgotPassWordFragment;
import tv.altetra.abviewer.fragment.HandEditeAccountFragment;
import tv.altetra.abviewer.fragment.HandLoginFragment;
import tv.altetra.abviewer.fragment.ManagerDoorFragment;
import tv.altetra.rinch.R;
import tv.altetra.stubs.CameraCloud;
import tv.altetra.upnp.UPnPService;
import tv.altetra.utils.Util;

/** The manager tab's camera jobs: the list, adding, editing, sharing, password recovery, door lock. */
public class CamerasTest extends AppTestCase {
    /**
     * DEMO is the stub's built-in camera. NEW_ID is a second camera that the tests register with
     * the stub when they need it.
     */
    private static final String DEMO = CameraCloud.DEMO_ID;
    private static final String NEW_ID = "2200000002";
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private MainApplication app;
    private DBTool db;

    /**
     * A DBTool on the application context lets a test seed and read the same account table the app
     * uses. It is closed after each test.
     */
    @Before
    public void database() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        db = new DBTool(app);
    }

    @After
    public void close() {
        db.close();
    }

    /** A camera in the phone's list before the program starts (then the demo camera is not added). */
    private void store(String id, String password, int selected) {
        Account account = new Account(id, password);
        // The room name equals the ID, so tiles can be matched by their name text.
        account.setRoomName(id);
        account.setIs_Selected(selected);
        // Icons are stored as encoded bytes, so colour() can later compare their first pixel with
        // a drawable's.
        account.setBig_Icon(Util.bitmap2Byte(BitmapFactory.decodeResource(app.getResources(), R.drawable.manager_change2)));
        account.setSmall_Icon(Util.bitmap2Byte(BitmapFactory.decodeResource(app.getResources(), R.drawable.childroom_icon)));
        db.insertOrUpdate(account);
    }

    private void start() {
        // The controller is kept so that recreated() can rebuild this same activity.
        controller = Host.startMainActivity();
        main = controller.get();
    }

    /** The system re-creates the activity (a configuration change it does not handle): the page comes back. */
    private <T extends Fragment> T recreated(Class<T> type) throws Exception {
        // recreate() destroys and rebuilds the activity. page(type) then waits until a fragment of
        // that class is resumed again, which shows the page restores itself.
        controller.recreate();
        main = controller.get();
        return page(type);
    }

    private UserCache user(String id) {
        UserCache user = app.getMemoryMap().get(id);
        // Returns an empty cache for a camera with no entry yet, so the polled lambdas can call
        // its getters before sign-in.
        return user == null ? new UserCache() : user;
    }

    private void waitOnline(String id) throws Exception {
        // The tests read camera status "rupdate" as online and "rlogout" as offline, and login
        // status "error" as a wrong password.
        waitFor(id + " online", () -> "rupdate".equals(user(id).getCamera_statu()));
    }

    private Fragment page() {
        return main.getFragmentManager().findFragmentById(R.id.contermap);
    }

    private <T extends Fragment> T page(Class<T> type) throws Exception {
        // Requires both the class and isResumed(), so a page still in its transaction is not
        // handed back.
        waitFor(type.getSimpleName(), () -> type.isInstance(page()) && page().isResumed());
        return type.cast(page());
    }

    private View view(int id) {
        return page().getView().findViewById(id);
    }

    /** A moment of the user's time: the app's delayed messages (chats go out after 100 ms) and frames run. */
    private static void moment() {
        // The paused main looper runs no delayed message on its own. idleFor moves its clock 200
        // ms forward and runs every message due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void click(View view) {
        // performClick runs the listener at once; moment() then runs what the listener posted.
        view.performClick();
        moment();
    }

    private void click(int id) {
        click(view(id));
    }

    private static void type(View view, String text) {
        ((EditText) view).setText(text);
    }

    private void type(int id, String text) {
        type(view(id), text);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String text(int id) {
        return text(view(id));
    }

    private View tile(int position) throws Exception {
        moment();
        // Reaches the grid through page(ManagerDoorFragment.class), so tile() also waits for the
        // list page to be resumed.
        GridView grid = (GridView) page(ManagerDoorFragment.class).getView().findViewById(R.id.manager_account);
        // Tiles exist only after layout, so tile(2), for example, waits for at least three
        // children.
        waitFor("tile " + position, () -> grid.getChildCount() > position);
        return grid.getChildAt(position);
    }

    private Dialog dialog() {
        // The dialog most recently shown by any code, or null before one is shown.
        return ShadowDialog.getLatestDialog();
    }

    private View popup(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private Account stored(String id) {
        return db.getAccountInfoByAccount(id);
    }

    private static int colour(byte[] picture) {
        // Pictures are compared by their top-left pixel only.
        return BitmapFactory.decodeByteArray(picture, 0, picture.length).getPixel(0, 0);
    }

    private int colour(int drawable) {
        return BitmapFactory.decodeResource(app.getResources(), drawable).getPixel(0, 0);
    }

    /** The colour of a tile's picture. */
    private static int picture(View tile) {
        // A tile's picture is the background bitmap of its big-icon view.
        return ((BitmapDrawable) tile.findViewById(R.id.manager_custom_big_icon).getBackground()).getBitmap().getPixel(0, 0);
    }

    /** The QR code DimensionalFragment shows for a camera (the share format both screens use). */
    private static BitMatrix shareCode(String account, String password) throws Exception {
        // Builds the same payload as the share page: "abs[2.0]:" plus account, "-" and password,
        // Base64-encoded and then passed through DimensionalFragment.string2ASCII.
        String payload = DimensionalFragment.string2ASCII(Base64.encodeToString(
                ("abs[2.0]:" + account + "-" + password).getBytes(), Base64.DEFAULT));
        Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // QRCodeWriter scales the code, including its quiet zone, to fill the 400x400 matrix.
        return new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 400, 400, hints);
    }

    /** A picture's dark pixels. */
    private static BitMatrix dark(Bitmap picture) {
        BitMatrix matrix = new BitMatrix(picture.getWidth(), picture.getHeight());
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                // A red channel below 128 counts as dark, which is enough for a black-and-white
                // code.
                if (Color.red(picture.getPixel(x, y)) < 128) {
                    matrix.set(x, y);
                }
            }
        }
        return matrix;
    }

    /** The phone's camera sees the code: one 640x480 NV21 preview frame (the shadow camera's size). */
    private void scan(BitMatrix code) throws Exception {
        // An NV21 frame holds width*height luminance bytes followed by a half-size interleaved
        // chroma plane: 640*480*3/2 = 460800 bytes.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 0xff);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Centres the 400x400 code in the frame: columns start at (640-400)/2 = 120
                    // and rows at (480-400)/2 = 40. The largest index, 439*640+519 = 281479, stays
                    // inside the 307200-byte luminance plane.
                    nv21[(y + 40) * 640 + x + 120] = 0;
                }
            }
        }
        // Reads CaptureFragment's private camera field and delivers the frame through the shadow's
        // preview callback, as the hardware would.
        Camera camera = ReflectionHelpers.getField(page(CaptureFragment.class), "camera");
        shadowOf(camera).invokePreviewCallback(nv21);
        moment();
    }

    /** The host's part at the phone's boot: BroadcastMonitor asks for the UPnP service, which starts. */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the boot receiver run before the started services are read.
        moment();
        // Robolectric only records started services. This loop drains that record and runs just
        // UPnPService, with create() followed by startCommand(0, 1); other services are dropped.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                started = shadowOf(app).getNextStartedService()) {
            if (started.getComponent().getClassName().equals(UPnPService.class.getName())) {
                Robolectric.buildService(UPnPService.class, started).create().startCommand(0, 1);
            }
        }
    }

    private void touch(View view, int action, View at) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                at.getLeft() + at.getWidth() / 2, at.getTop() + at.getHeight() / 2, 0);
        view.dispatchTouchEvent(event);
        // The event came from the pool via obtain and goes back once it has been dispatched.
        event.recycle();
    }

    @Test
    public void listShowsEachCameraAndKeepsTheActiveOneAndTheDraggedOrder() throws Exception {
        // DEMO is active, NEW_ID is stored with a wrong password, and 2200000003 is valid but is
        // taken offline after it first signs in.
        CameraCloud.addCamera(NEW_ID, "secret2");
        CameraCloud.addCamera("2200000003", "secret3");
        store(DEMO, CameraCloud.DEMO_PASSWORD, 1);
        store(NEW_ID, "wrong", 0);
        store("2200000003", "secret3", 0);
        start();
        waitOnline("2200000003");
        // Going offline after being online gives "rlogout" on the camera status, which the list
        // shows as offline.
        CameraCloud.setOnline("2200000003", false);
        waitFor("states", () -> "error".equals(user(NEW_ID).getLogin_statu())
                && "rlogout".equals(user("2200000003").getCamera_statu()) && "rupdate".equals(user(DEMO).getCamera_statu()));
        // The list shows the last stored camera first.
        View offline = tile(0);
        // The stored order DEMO, NEW_ID, 2200000003 appears reversed: tile 1 is NEW_ID and tile 2
        // is DEMO.
        View wrong = tile(1);
        View online = tile(2);
        assertEquals("2200000003", text(offline.findViewById(R.id.manager_custom_room_name)));
        assertEquals(main.getString(R.string.manager_offline), text(offline.findViewById(R.id.manager_custom_login_status)));
        assertEquals(main.getString(R.string.login_pwd_error), text(wrong.findViewById(R.id.manager_custom_login_status)));
        // A camera that is signed in shows no status label.
        assertEquals(View.GONE, online.findViewById(R.id.manager_custom_login_status).getVisibility());
        assertEquals(colour(R.drawable.manager_change2), picture(online));

        // Tapping a tile's name makes that camera active: the stored selection flips and the app's
        // camera JID node follows.
        click(wrong.findViewById(R.id.manager_custom_room_name));
        assertEquals(1, stored(NEW_ID).getIs_Selected());
        assertEquals(0, stored(DEMO).getIs_Selected());
        assertEquals(NEW_ID, app.getCamJid().getNode());

        GridView grid = (GridView) view(R.id.manager_account);
        // Holding ACTION_DOWN past the long-press timeout, with 100 ms to spare, starts a drag.
        // Moving over the wrong-password tile and lifting drops the offline tile there.
        touch(grid, MotionEvent.ACTION_DOWN, offline);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(grid, MotionEvent.ACTION_MOVE, wrong);
        touch(grid, MotionEvent.ACTION_UP, wrong);
        // The drop is stored, so the first database row is now NEW_ID.
        assertEquals(NEW_ID, db.getAllAccountsInfo().get(0).getM_Account());
        // Leaving the manager tab and coming back rebuilds the list from the stored order.
        main.startWifi();
        main.startManager();
        assertEquals(NEW_ID, text(tile(0).findViewById(R.id.manager_custom_room_name)));
        assertEquals("2200000003", text(tile(1).findViewById(R.id.manager_custom_room_name)));
    }

    @Test
    public void addsACameraByHandAndOpensItsLiveVideo() throws Exception {
        CameraCloud.addCamera(NEW_ID, "secret2");
        start();
        waitOnline(DEMO);
        // button_2 opens the QR scanner page, and its btn leads on to hand entry.
        click(R.id.button_2);
        page(CaptureFragment.class);
        click(R.id.btn);
        page(HandLoginFragment.class);
        type(R.id.login_username, NEW_ID);
        type(R.id.login_pwd, "secret2");
        click(R.id.ok_btn);
        page(HandEditeAccountFragment.class);
        assertEquals(NEW_ID, text(R.id.hand_custom_room_name));
        assertEquals(main.getString(R.string.login_alertdialog_add_ok), text(R.id.hand_Text));
        assertEquals(main.getString(R.string.capture_start_live), text(R.id.hand_btn));
        // The hand-added camera is signed in with the stub and stored as the only active camera.
        assertTrue(CameraCloud.isSignedIn(NEW_ID));
        assertEquals(1, stored(NEW_ID).getIs_Selected());
        assertEquals(0, stored(DEMO).getIs_Selected());
        click(R.id.hand_btn);
        // The result page's button switches the bottom bar to the live-video tab.
        assertTrue(((RadioButton) main.findViewById(R.id.livevideo)).isChecked());
    }

    @Test
    public void handEntryRefusesEmptyFieldsKnownCamerasAndWrongPasswords() throws Exception {
        CameraCloud.addCamera(NEW_ID, "secret2");
        start();
        waitOnline(DEMO);
        click(R.id.button_2);
        click(R.id.btn);
        page(HandLoginFragment.class);
        type(R.id.login_username, NEW_ID);
        // Three refusals in turn: a missing password gives a toast, a camera already in the list
        // gives another toast, and a password the stub refuses gives a dialog.
        click(R.id.ok_btn);
        assertEquals(main.getString(R.string.alertdialog_message4), ShadowToast.getTextOfLatestToast());
        type(R.id.login_username, DEMO);
        type(R.id.login_pwd, "any");
        click(R.id.ok_btn);
        assertEquals(main.getString(R.string.login_alertdialog_exists), ShadowToast.getTextOfLatestToast());
        type(R.id.login_username, NEW_ID);
        type(R.id.login_pwd, "wrong");
        click(R.id.ok_btn);
        // Waits for the dialog holding remind_text, not merely any shown dialog.
        waitFor("the login-failed dialog", () -> dialog() != null && dialog().isShowing()
                && dialog().findViewById(R.id.remind_text) != null);
        assertEquals(main.getString(R.string.login_alertdialog_message1), text(dialog().findViewById(R.id.remind_text)));
        assertFalse(CameraCloud.isSignedIn(NEW_ID));
        // A refused camera is neither stored nor left signed in, and the hand-entry page stays
        // open.
        assertNull(stored(NEW_ID));
        assertTrue(page() instanceof HandLoginFragment);
    }

    @Test
    public void addsACameraByScanningItsSharedCode() throws Exception {
        CameraCloud.addCamera(NEW_ID, "secret2");
        start();
        waitOnline(DEMO);
        click(R.id.button_2);
        // Scanning skips hand entry: the camera ID and password come from the code alone.
        scan(shareCode(NEW_ID, "secret2"));
        page(HandEditeAccountFragment.class);
        assertEquals(main.getString(R.string.capture_share_cam), text(R.id.hand_Text));
        assertTrue(CameraCloud.isSignedIn(NEW_ID));
        assertEquals("secret2", stored(NEW_ID).getM_Password());
        assertEquals(1, stored(NEW_ID).getIs_Selected());
        // After the activity is rebuilt, the result page still shows the scanned camera and the
        // share text.
        recreated(HandEditeAccountFragment.class);
        assertEquals(NEW_ID, text(R.id.hand_custom_room_name));
        assertEquals(main.getString(R.string.capture_share_cam), text(R.id.hand_Text));
    }

    @Test
    public void editsACameraAndTheListSignsItInWithTheNewPassword() throws Exception {
        // With the stub's password changed before start, the stored demo password fails.
        CameraCloud.camera(DEMO).password = "newpass";
        start();
        waitFor("wrong password", () -> "error".equals(user(DEMO).getLogin_statu()));
        click(tile(0).findViewById(R.id.manager_custom_edit));
        page(EditeAccountFragment.class);
        // The password row of the edit page is shown; this camera is in the failed-login state.
        assertEquals(View.VISIBLE, view(R.id.pwd).getVisibility());
        type(R.id.nickname_text_value, "Hall");
        type(R.id.pwd_text_value, "newpass");
        click(R.id.small_icon_Layout);
        // small_img3 is stored as small-icon position 2 with the bookroom picture. The big icon
        // comes from the phone's set: big_img5 gives manager_change5.
        click(popup(R.id.small_img3));
        click(R.id.big_icon_Layout);
        click(popup(R.id.photo_from_phone));
        click(popup(R.id.big_img5));
        // Going back saves the edits. The list then signs in with the new password.
        main.onBackPressed();
        waitOnline(DEMO);
        Account edited = stored(DEMO);
        assertEquals("Hall", edited.getRoomName());
        assertEquals("newpass", edited.getM_Password());
        assertEquals(2, edited.getSmallIcons_Position());
        assertEquals(colour(R.drawable.bookroom_icon), colour(edited.getSmall_Icon()));
        assertEquals(colour(R.drawable.manager_change5), colour(edited.getBig_Icon()));
        assertEquals("Hall", text(tile(0).findViewById(R.id.manager_custom_room_name)));
        assertEquals(colour(R.drawable.manager_change5), picture(tile(0)));
    }

    @Test
    public void deletesACameraAfterAskingAndMakesItsNeighbourActive() throws Exception {
        CameraCloud.addCamera(NEW_ID, "secret2");
        store(DEMO, CameraCloud.DEMO_PASSWORD, 0);
        // NEW_ID is active and stored last, so it is tile 0.
        store(NEW_ID, "secret2", 1);
        start();
        waitOnline(NEW_ID);
        click(tile(0).findViewById(R.id.manager_custom_edit));
        page(EditeAccountFragment.class);
        click(R.id.delete_device);
        assertEquals(main.getString(R.string.edite_prompt_msg), text(dialog().findViewById(R.id.remind_text)));
        // After confirming, the deleted camera is gone from the database, the memory map and the
        // stub's sign-ins. DEMO becomes active and is the only tile.
        click(dialog().findViewById(R.id.custom_dialog_ok));
        page(ManagerDoorFragment.class);
        assertNull(stored(NEW_ID));
        assertNull(app.getMemoryMap().get(NEW_ID));
        assertFalse(CameraCloud.isSignedIn(NEW_ID));
        assertEquals(1, stored(DEMO).getIs_Selected());
        assertEquals(DEMO, app.getCamJid().getNode());
        assertEquals(1, ((GridView) view(R.id.manager_account)).getCount());
    }

    @Test
    public void sharesACameraAsTheCodeTheScannerReads() throws Exception {
        start();
        waitOnline(DEMO);
        click(tile(0).findViewById(R.id.manager_custom_edit));
        // The edit and share pages are each rebuilt before use, so both must restore their camera.
        recreated(EditeAccountFragment.class);
        click(page(EditeAccountFragment.class).getView().findViewById(R.id.share_device));
        page(DimensionalFragment.class);
        recreated(DimensionalFragment.class);
        // The WeChat share button is hidden on this page.
        assertEquals(View.GONE, view(R.id.account_share_webchat).getVisibility());
        Bitmap code = ((BitmapDrawable) view(R.id.dimensional_imageview).getBackground()).getBitmap();
        // Scanned on the same phone, the code names a camera that is in the list already.
        main.startManager();
        click(page(ManagerDoorFragment.class).getView().findViewById(R.id.button_2));
        // The shown code is thresholded back into a matrix and fed to the scanner. It names DEMO,
        // which is already listed, so the capture page stays with an "exists" toast.
        scan(dark(code));
        assertEquals(main.getString(R.string.login_alertdialog_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(page() instanceof CaptureFragment);
    }

    @Test
    public void recoversAPasswordFromTheCameraOnTheLan() throws Exception {
        CameraCloud.camera(DEMO).password = "newpass";
        // joinLan makes the camera reachable on the LAN. boot() then starts the UPnP service that
        // the recovery page needs.
        CameraCloud.joinLan(CameraCloud.camera(DEMO));
        start();
        boot();
        waitFor("wrong password", () -> "error".equals(user(DEMO).getLogin_statu()));
        click(tile(0).findViewById(R.id.manager_custom_edit));
        click(page(EditeAccountFragment.class).getView().findViewById(R.id.pwd_forgot));
        page(ForgotPassWordFragment.class);
        // The recovery page is prefilled with the camera being edited. OK shows the password the
        // camera holds now.
        assertEquals(DEMO, text(R.id.cameraname));
        click(R.id.ok_btn);
        assertEquals("newpass", text(R.id.password_text));
        type(R.id.cameraname, NEW_ID);
        click(R.id.ok_btn);
        // For a camera not found on the LAN, the password text is cleared and a "not found" dialog
        // is shown.
        assertEquals("", text(R.id.password_text));
        assertEquals(main.getString(R.string.resetpassword_notfindcamera), text(dialog().findViewById(R.id.remind_text)));
    }

    /** The seconds the door key's countdown shows ("1800s"). */
    private static int seconds(Dialog key) {
        // Strips the trailing "s", e.g. "1800s" gives 1800.
        return Integer.parseInt(text(key.findViewById(R.id.time_text)).replace("s", ""));
    }

    private Dialog doorKey(int button) throws Exception {
        // Opens the first tile's door control, picks open or close in its dialog and returns the
        // key dialog now on top.
        click(tile(0).findViewById(R.id.door_ctrl));
        click(dialog().findViewById(button));
        return dialog();
    }

    private void enter(Dialog key, String pin) throws Exception {
        type(key.findViewById(R.id.doorkey_edittext), pin);
        click(key.findViewById(R.id.door_ok));
    }

    @Test
    public void doorLockOpensWithItsPinAndLocksAfterThreeWrongOnes() throws Exception {
        CameraCloud.camera(DEMO).caps.put("DOORLOCK", "1");
        start();
        // The capability reaches the app as memory-cache key DEMO + "DOORLOCK".
        waitFor("door lock", () -> "1".equals(app.getMemoryCache().get(DEMO + "DOORLOCK")));
        Dialog key = doorKey(R.id.door_open);
        // With no PIN set yet, the key dialog first asks for a new one. A five-digit PIN is
        // refused, and six digits entered twice set it.
        assertEquals("设置密码", text(key.findViewById(R.id.door_pwd_title)));
        enter(key, "12345");
        assertEquals("请设置6位数字密码", ShadowToast.getTextOfLatestToast());
        enter(key, "123456");
        enter(key, "123456");
        assertEquals("密码设置成功", ShadowToast.getTextOfLatestToast());
        // The right PIN then offers the door-open button, which reaches the stub.
        enter(key, "123456");
        click(dialog().findViewById(R.id.door_open));
        waitFor("the door open", () -> CameraCloud.camera(DEMO).doorOpen);

        key = doorKey(R.id.door_close);
        for (int i = 0; i < 3; i++) {
            // Three wrong PINs in a row start the lockout.
            enter(key, "000000");
        }
        assertEquals(View.VISIBLE, key.findViewById(R.id.time_show).getVisibility());
        // locked for half an hour, counting down by the second
        int left = seconds(key);
        // The countdown starts at 1800 s, and up to 10 s of looper time may already have passed.
        assertTrue(left > 1790 && left <= 1800);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        int later = seconds(key);
        // After 5 s of looper time the count must drop, by at most 6 to allow a tick boundary:
        // 1800 gives 1795 or 1794.
        assertTrue(later < left && later >= left - 6);
        key.dismiss();
        key = doorKey(R.id.door_close);
        // The lockout outlives the dialog, so reopening the key still shows the countdown.
        assertEquals(View.VISIBLE, key.findViewById(R.id.time_show).getVisibility());
        // while locked, even the right pin does not offer the door
        enter(key, "123456");
        // The right PIN is ignored: no new dialog replaces the key. doorOpen is still true from
        // the earlier open.
        assertSame(key, dialog());
        assertTrue(CameraCloud.camera(DEMO).doorOpen);
    }

    @Test
    public void pictureFromLiveIsTheCameraSnapshotOnceItComesOnline() throws Exception {
        start();
        waitOnline(DEMO);
        click(tile(0).findViewById(R.id.manager_custom_room_name));
        // The camera is made active first, then its big icon is set to "photo from live".
        click(tile(0).findViewById(R.id.manager_custom_edit));
        click(page(EditeAccountFragment.class).getView().findViewById(R.id.big_icon_Layout));
        click(popup(R.id.photo_from_live));
        main.onBackPressed();
        page(ManagerDoorFragment.class);
        assertEquals(1, stored(DEMO).getBigIcon_fromLive());
        // Taking the camera offline and back online triggers the snapshot. The stored icon and
        // then the tile must take the stub's picture colour.
        CameraCloud.setOnline(DEMO, false);
        waitFor("offline", () -> "rlogout".equals(user(DEMO).getCamera_statu()));
        CameraCloud.setOnline(DEMO, true);
        int snapshot = colour(CameraCloud.picture(CameraCloud.camera(DEMO)));
        waitFor("the snapshot", () -> colour(stored(DEMO).getBig_Icon()) == snapshot);
        waitFor("the tile's snapshot", () -> picture(tile(0)) == snapshot);
    }

    @Test
    public void pictureFromLiveOfACameraNotActiveAsksTheRelayWithItsOwnPassword() throws Exception {
        CameraCloud.addCamera(NEW_ID, "secret2");
        store(DEMO, CameraCloud.DEMO_PASSWORD, 1);
        store(NEW_ID, "secret2", 0);
        // Flags the inactive camera's icon as taken from live before start. Its own snapshot must
        // still arrive while DEMO is the active camera.
        Account other = stored(NEW_ID);
        other.setBigIcon_fromLive(1);
        db.insertOrUpdate(other);
        start();
        int snapshot = colour(CameraCloud.picture(CameraCloud.camera(NEW_ID)));
        waitFor("its snapshot", () -> colour(stored(NEW_ID).getBig_Icon()) == snapshot);
    }
}
