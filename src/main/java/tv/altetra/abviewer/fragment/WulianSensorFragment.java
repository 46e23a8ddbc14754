/*
 * Shows the camera's active sensors in a drag-sortable list and sends sensor add, delete, refresh,
 * association, IR and channel commands as action messages over the "zwave" chat channel. Replies
 * come back through the onEventMainThread callbacks. These rebuild the list, close the progress
 * dialog and move the add/delete panel through its stages. The inherited isBack string holds the
 * user action in progress ("add", "del", "reflesh" or "status") and decides how each reply and
 * each dismissal is handled. Delayed message 16 on getSensorHandler works as a timeout: sends arm
 * it, and replies, cancels and onStop remove it.
 */
package tv.altetra.abviewer.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import tv.altetra.abviewer.BcpMessage;
import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.dslv.DragSortListView;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.abviewer.object.AlteTraIRdevice;
import tv.altetra.abviewer.object.AlteTraSensor;
import tv.altetra.abviewer.wheel.widget.StrericWheelAdapter;
import tv.altetra.abviewer.wheel.widget.WheelView;
import tv.altetra.custom.AlteTraSensorAdapter;
import tv.altetra.event.HandleMessageEvent;
import tv.altetra.event.ViewIRdeviceEvent;
import tv.altetra.event.ViewSensorListEvent;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;

public class WulianSensorFragment extends WulianBaseFragment {

    private static final Log LOG = Log.getLog();

    /**
     * Active sensors as last read from the sensor manager; replaced wholesale on every list update
     * instead of being edited in place.
     */
    private ArrayList<AlteTraSensor> sensorDataList;

    private AlteTraSensorAdapter sensorListItemAdapter;

    private DragSortListView sensorList;

    /**
     * One spinner shared by refresh, add, delete and the first load in onResume; any
     * HandleMessageEvent except code 22 closes it, and so does a list update during a refresh.
     */
    private ProgressDialog mSensorDialog;

    private LinearLayout add, delete, reflesh;

    private ImageView nosensorImageView;

    private TextView noSensorTips;

    private String camjid;

    /**
     * Cleared in onResume when the ringer is not in normal mode, which silences
     * playBeepSoundAndVibrate even if mediaPlayer already exists.
     */
    private boolean playBeep;
    private MediaPlayer mediaPlayer;
    /**
     * Fixed 10% left and right volume for the beep player.
     */
    private static final float BEEP_VOLUME = 0.10f;

    private View customView;

    /**
     * Set by exitSeneor so that the next code 19 reply is treated as the answer to that request
     * and consumed once, instead of showing the timeout panel.
     */
    private boolean isExitSenseor = false;

    /**
     * Non-null only while the add/delete panel is open; onStop uses this to decide whether learn
     * mode still has to be exited.
     */
    private PopupWindow popupWindow;

    private ViewGroup mView;
    private TextView sensorAddDelTips;

    private ImageView sensorAddDelImageView;

    private ProgressBar sensorAddDelProgressBar;

    private ImageView sensorAddDelOk;

    /**
     * Seek-bar dialog from sendDMctrl, kept so onStop can close it.
     */
    private AlertDialog builder;

    private View mDialogView;

    /**
     * IR remote dialog; its showing state decides whether a ViewIRdeviceEvent redraws the buttons.
     */
    private AlertDialog mIRbuilder;

    /**
     * IR button entries indexed by button tag minus one; null until the device list arrives after
     * sendIRctrl.
     */
    private ArrayList<AlteTraIRdevice> mIRdeviceList;

    /**
     * Device code from the last sendIRctrl, sent as "name" with every IR learn and control
     * request.
     */
    private String mIRName;

    /**
     * One toast reused for all messages: the old one is cancelled first, so a new message replaces
     * it instead of queueing behind it.
     */
    protected Toast toast;

    /**
     * Moves the dragged sensor by taking it out and inserting it again at the drop index; only the
     * adapter order changes and no command is sent.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            AlteTraSensor item = (AlteTraSensor) sensorListItemAdapter.getItem(from);

            sensorListItemAdapter.notifyDataSetChanged();

            sensorListItemAdapter.remove(item);
            sensorListItemAdapter.insert(item, to);
        }
    };

    /**
     * Swipe or fling removal drops the sensor from the adapter only.
     */
    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            sensorListItemAdapter.remove((AlteTraSensor) sensorListItemAdapter.getItem(which));
        }
    };

    private DragSortListView.DragScrollProfile ssProfile = new DragSortListView.DragScrollProfile() {
        // Drag-scroll speed for w, the fraction of the scroll zone reached: w 0.5 gives 5.0, while
        // above 0.8 the speed is the item count over 0.001, for example 10 items give 10000.
        @Override
        public float getSpeed(float w, long t) {
            if (w > 0.8f) {
                // Traverse all views in a millisecond
                return sensorListItemAdapter.getCount() / 0.001f;
            } else {
                return 10.0f * w;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        customView = inflater.inflate(R.layout.wuliansensorlayout, null);
        // The logged-in user name is used as the target JID for add and delete requests and as the
        // prefix of the ZWave cache key.
        camjid = getCache().getUsername();

        noSensorTips = (TextView) customView.findViewById(R.id.nosensor_text);
        nosensorImageView = (ImageView) customView.findViewById(R.id.nosensor_imageView);

        sensorList = (DragSortListView) customView.findViewById(R.id.sensordetails_sensor_listview);
        sensorList.setDropListener(onDrop);
        sensorList.setRemoveListener(onRemove);
        sensorList.setDragScrollProfile(ssProfile);
        sensorList.setEmptyView(customView.findViewById(R.id.wuliansensor_empty));

        add = (LinearLayout) customView.findViewById(R.id.sensordetails_imagview_add);
        delete = (LinearLayout) customView.findViewById(R.id.sensordetails_imagview_delete);
        reflesh = (LinearLayout) customView.findViewById(R.id.sensordetails_imagview_reflesh);

        // Add and delete send the command first and set isBack afterwards; the progress and result
        // replies then check isBack to pick the matching panel text and images.
        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendSeneor(camjid, "add_device",
                        "all");
                isBack ="add";
            }

        });
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendSeneor(camjid, "del_device",
                        "all");
                isBack ="del";
            }
        });
        reflesh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh re-requests all devices behind a spinner and arms a 15 s timeout; a list
                // update clears it while isBack is "reflesh".
                getAllDevice();
                mSensorDialog = new ProgressDialog(getActivity(),
                        R.style.sensordialog);
                mSensorDialog.setIndeterminate(true);
                mSensorDialog.setMessage(getResources().getString(
                        R.string.scenesetting_progressdialog));
                mSensorDialog.show();
                getSensorHandler.sendEmptyMessageDelayed(16, 15 * 1000);
                isBack ="reflesh";
            }
        });

        sensorDataList = AlteTraManager.getSensorManager(getActivity()).getAllActivedSensors();

        // With no cached sensors no adapter is attached here; onViewSensorListUpdate creates it
        // once a non-empty list arrives.
        if (sensorDataList.size() > 0) {
            if (sensorListItemAdapter == null) {
                sensorListItemAdapter = new AlteTraSensorAdapter(getActivity(), this, sensorDataList);
                sensorList.setAdapter(sensorListItemAdapter);
            } else {
                sensorListItemAdapter.setSensorList(sensorDataList);
                sensorListItemAdapter.notifyDataSetChanged();
            }
        }

        return customView;

    }

    @Override
    public void onResume() {
        super.onResume();
        String mZWave = mApp.getMemoryCache().get(camjid + "ZWave");
        // "0" means no ZWave support: the empty-state tip changes to a not-supported message and
        // add, delete and refresh are disabled.
        if (mZWave.equals("0")) {
            noSensorTips.setVisibility(View.VISIBLE);
            nosensorImageView.setVisibility(View.VISIBLE);

            noSensorTips.setText(R.string.nosupported_tips);
            add.setEnabled(false);
            delete.setEnabled(false);
            reflesh.setEnabled(false);

        } else if (mZWave.equals("1")) {
            getAllDevice();
            getAssociation();
            // The spinner is shown only when nothing is cached yet; no timeout is armed for this
            // first load.
            if (sensorDataList.size() == 0) {
                mSensorDialog = new ProgressDialog(getActivity(),
                        R.style.sensordialog);
                mSensorDialog.setIndeterminate(true);
                mSensorDialog.setMessage(getResources().getString(
                        R.string.scenesetting_progressdialog));
                mSensorDialog.show();
            }
        } else {
            // Any other flag value means the capability is not yet known, so it is requested
            // together with the device list and associations.
            getDeviceCap();
            getAllDevice();
            getAssociation();
        }

        playBeep = true;
        AudioManager audioService = (AudioManager) getActivity().getSystemService(getActivity().AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();

    }

    /**
     * Creates the beep player once and reuses it across resumes; if the raw resource cannot be
     * loaded the player stays null and no beep is played.
     */
    private void initBeepSound() {
        if (playBeep && mediaPlayer == null) {
            getActivity().setVolumeControlStream(
                    AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer
                        .setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The descriptor can be closed once setDataSource has taken the data source.
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        sensorListItemAdapter = null;
        // Drops every pending message, so no timeout or auto-close fires after the fragment stops.
        getSensorHandler.removeCallbacksAndMessages(null);
        if (mSensorDialog != null && mSensorDialog.isShowing()) {
            mSensorDialog.dismiss();
        }
        // An open panel means an add or delete may still be waiting on the device, so learn mode
        // is exited as well as the panel closed.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;

            exitSeneor();
        }
        if (mIRbuilder != null && mIRbuilder.isShowing()) {
            mIRbuilder.dismiss();
        }
        if (builder != null && builder.isShowing()) {
            builder.dismiss();
        }
    }

    public void onEventMainThread(ViewSensorListEvent e) {
        onViewSensorListUpdate();
    }

    /**
     * Closes the spinner only for refresh or plain status waits; during add or delete the panel
     * and its timeout keep control.
     */
    private void onViewSensorListUpdate() {
        if (mSensorDialog != null && mSensorDialog.isShowing()) {
            if (isBack.equals("status") || isBack.equals("reflesh")) {
                mSensorDialog.dismiss();
                isBack = "status";
                getSensorHandler.removeMessages(16);
            }
        }
        sensorDataList = AlteTraManager.getSensorManager(getActivity()).getAllActivedSensors();
        // An empty result shows the empty-state tip and also clears an existing adapter, so
        // removed sensors disappear from the list.
        if (sensorDataList.size() == 0) {

            sensorList.setEmptyView(customView.findViewById(R.id.wuliansensor_empty));
            if (sensorListItemAdapter != null) {
                sensorListItemAdapter.setSensorList(sensorDataList);
                sensorListItemAdapter.notifyDataSetChanged();
            }
            noSensorTips.setVisibility(View.VISIBLE);
            nosensorImageView.setVisibility(View.VISIBLE);
        } else {
            if (sensorListItemAdapter == null) {
                sensorListItemAdapter = new AlteTraSensorAdapter(getActivity(), this, sensorDataList);
                sensorList.setAdapter(sensorListItemAdapter);
            } else {
                sensorListItemAdapter.setSensorList(sensorDataList);
                sensorListItemAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles status codes from the device: code 22 is the only one that leaves the spinner up,
     * and every code cancels the pending timeout before the dispatch below.
     */
    public void onEventMainThread(HandleMessageEvent e) {
        Message msg = e.getMsg();
        if (mSensorDialog != null && mSensorDialog.isShowing()) {
            if (msg.what != 22){
                mSensorDialog.dismiss();
            }
        }
        getSensorHandler.removeMessages(16);
        if (msg.what == 16) {
            // 16 is the timeout, 17 an add result and 18 a delete result; showAddDelDialog only
            // accepts 17 and 18 when they match isBack.
            showAddDelDialog(16);
        } else if (msg.what == 17) {
            showAddDelDialog(17);
        } else if (msg.what == 18) {
            showAddDelDialog(18);
        } else if (msg.what == 19) {
            // Code 19 shows the timeout panel unless it answers this fragment's own request to
            // leave learn mode.
            if(!isExitSenseor){
                showAddDelDialog(16);
            } else {
                isExitSenseor = false;
            }
        } else if (msg.what == 20) {
            // Progress reply: shows the waiting panel and re-arms the timeout for another 20 s.
            showAddDelDialog(20);
            getSensorHandler.sendEmptyMessageDelayed(16, 20 * 1000);
        } else if (msg.what == 33) {
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }else if (msg.what == 23) {
            if(toast != null){
                toast.cancel();
            }
            toast = Toast.makeText(getActivity(), R.string.irlearn_success, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 80);
            toast.show();
        }else if (msg.what == 24) {
            if(toast != null){
                toast.cancel();
            }
            toast = Toast.makeText(getActivity(), R.string.irlearn_failed, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 80);
            toast.show();
        }else if (msg.what == 25) {
            if(toast != null){
                toast.cancel();
            }
            toast = Toast.makeText(getActivity(), R.string.irlearn_in, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 80);
            toast.show();
        }
    }

    /**
     * Opens the full-screen panel on first use and reuses it for later codes, only swapping its
     * texts, images and visibility; a code that matches no branch leaves the panel as it is.
     */
    private void showAddDelDialog(int msg) {
        if (popupWindow == null) {
            mView = (ViewGroup) LayoutInflater.from(getActivity())
                    .inflate(R.layout.add_del_sensor, null, true);
            // The panel takes the fragment view's current size, so it covers the sensor list
            // exactly.
            popupWindow = new PopupWindow(mView, customView.getWidth(), customView.getHeight(), true);
            // A background drawable is set so that outside touches can close the popup.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.showAtLocation(customView, Gravity.CENTER, 0, 0);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
        }
        sensorAddDelTips = (TextView) mView.findViewById(R.id.sensor_add_del_tips);
        sensorAddDelImageView = (ImageView) mView.findViewById(R.id.sensor_add_del_ImageView);
        sensorAddDelProgressBar = (ProgressBar) mView.findViewById(R.id.sensor_add_del_progressBar);
        sensorAddDelOk = (ImageView) mView.findViewById(R.id.sensor_add_del_ok);
        LinearLayout imagviewCancle = (LinearLayout)
                mView.findViewById(R.id.sensordetails_cancle);

        if (msg == 20) {
            sensorAddDelOk.setVisibility(View.GONE);
            sensorAddDelProgressBar.setVisibility(View.VISIBLE);
            if (isBack.equals("add")) {
                sensorAddDelTips.setText(getResources().getString(R.string.scenesetting_progressdialog1));
                sensorAddDelImageView.setBackgroundResource(R.drawable.add_sensor);
            } else if (isBack.equals("del")) {
                sensorAddDelTips.setText(getResources().getString(R.string.scenesetting_progressdialog1));
                sensorAddDelImageView.setBackgroundResource(R.drawable.del_sensor);
            }
        } else if (msg == 18 && isBack.equals("del")) {
            sensorAddDelTips.setText(getResources().getString(R.string.scene_notice_message6));
            sensorAddDelImageView.setBackgroundResource(R.drawable.del_ok);
            sensorAddDelOk.setVisibility(View.VISIBLE);
            sensorAddDelProgressBar.setVisibility(View.GONE);
            // Closes the panel after 5 s, reloads the device list and resets isBack to "status";
            // the reset also stops the dismiss listener from sending exit_learn_mode for a
            // finished operation.
            getSensorHandler.sendEmptyMessageDelayed(33, 5 * 1000);
            getAllDevice();
            isBack="status";
        } else if (msg == 17 && isBack.equals("add")) {
            sensorAddDelTips.setText(getResources().getString(R.string.scene_notice_message5));
            sensorAddDelImageView.setBackgroundResource(R.drawable.add_ok);
            sensorAddDelOk.setVisibility(View.VISIBLE);
            sensorAddDelProgressBar.setVisibility(View.GONE);
            getSensorHandler.sendEmptyMessageDelayed(33, 5 * 1000);
            getAllDevice();
            isBack="status";
        } else if (msg == 16) {
            sensorAddDelTips.setText(getResources().getString(R.string.scene_notice_message8));
            sensorAddDelImageView.setBackgroundResource(R.drawable.get_sensor_timeout);
            sensorAddDelOk.setVisibility(View.GONE);
            sensorAddDelProgressBar.setVisibility(View.GONE);
            getAllDevice();
            isBack="status";
        }

        imagviewCancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissing runs the dismiss listener below, which sends exit_learn_mode while
                // isBack is still "add" or "del"; isBack is reset only after that.
                getSensorHandler.removeMessages(16);
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                isBack="status";
            }
        });
        // The listener is set again on every call; any way the panel closes (cancel, outside
        // touch, code 33, onStop) passes through here.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

                if (isBack.equals("add") || isBack.equals("del")) {
                    exitSeneor();
                }
                getSensorHandler.removeMessages(16);
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                isBack="status";
            }
        });

    }

    /**
     * Sends one add or delete action for the given JID, shows the spinner (reusing an existing
     * dialog) and restarts the 20 s timeout; the removal first leaves only one pending timeout.
     */
    private void sendSeneor(String bareJid, String action, String name) {
        Bundle b = new Bundle();
        b.putString("name", name);
        b.putString("to_jid", bareJid);

        String msgbody = BcpMessage.buildActionMessage(action, b);
        doSendChat(msgbody, "zwave");
        if (mSensorDialog == null) {
            mSensorDialog = new ProgressDialog(getActivity(), R.style.sensordialog);
        }
        mSensorDialog.setIndeterminate(true);
        mSensorDialog.setMessage(getResources().getString(R.string.scenesetting_progressdialog));
        mSensorDialog.show();
        getSensorHandler.removeMessages(16);
        getSensorHandler.sendEmptyMessageDelayed(16, 20 * 1000);
    }

    public void showAlertDialog(AlteTraSensor temp){
        // The cast assumes the fragment is hosted by MainActivity; the rename screen is opened
        // there.
        MainActivity ma=(MainActivity)getActivity();
        ma.startSensorNameEditFragment(temp);
    }

    private void exitSeneor() {
        // exit_learn_mode carries no parameters; the flag is set after the send so the expected
        // code 19 reply is consumed quietly.
        Bundle b = new Bundle();
        String msgbody = BcpMessage.buildActionMessage(
                "exit_learn_mode", b);
        doSendChat(msgbody, "zwave");
        isExitSenseor = true;
    }

    /**
     * Sends a set_association_device request with new id "-1". For relative types 0 and 1 the
     * attached id is sent as the old id instead of the association id.
     */
    public void onSetCancelAssocationDevice(AlteTraSensor from) {

        String fromAssociationOldId = from.getAssociationId();
        String toAssociationNewId = "-1";

        if (from.getRelativeType() == 0 || from.getRelativeType() == 1) {

            fromAssociationOldId = from.getAttachedId();

        }

        Bundle b = new Bundle();
        b.putString("association_device_name", from.getCode());
        b.putString("association_old_id", fromAssociationOldId);
        b.putString("association_new_id", toAssociationNewId);
        String msgbody = BcpMessage
                .buildActionAssocationMessage(
                        "set_association_device", b);
        doSendChat(msgbody, "zwave");
    }

    /**
     * Links one sensor to another by sending from's association id as the old id and to's
     * association id as the new id.
     */
    public void onSetAssocationDevice(AlteTraSensor from, AlteTraSensor to) {
        Bundle b = new Bundle();
        b.putString("association_device_name", from.getCode());
        b.putString("association_old_id", from.getAssociationId());
        b.putString("association_new_id", to.getAssociationId());
        String msgbody = BcpMessage
                .buildActionAssocationMessage(
                        "set_association_device", b);
        doSendChat(msgbody, "zwave");
    }

    /**
     * Plays nothing when the ringer is not normal or the player failed to load.
     */
    public void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    /**
     * Opens a dialog whose seek bar starts at the sensor's current status and sends the value
     * through sendCT when the user lets go.
     */
    public void sendDMctrl(final AlteTraSensor temp) {
        LayoutInflater factory = getActivity().getLayoutInflater();
        final View DialogView = factory.inflate(R.layout.sensordetails_dialog_dm,
                (ViewGroup) getActivity().findViewById(R.id.sensordetails_dialog_dm));
        builder = new AlertDialog.Builder(getActivity()).create();
        builder.setView(DialogView);

        final TextView dm_status = (TextView) DialogView.findViewById(R.id.sensordetails_dialog_dm_status);
        SeekBar dm_seekbar = (SeekBar) DialogView.findViewById(R.id.sensordetails_dialog_seekBar);
        TextView textView1 = (TextView) DialogView.findViewById(R.id.textView1);

        final String dm_str = temp.getStatus();
        final String name = temp.getCode();
        dm_status.setText(dm_str);
        textView1.setText(temp.getUserName() + ":");
        // A status that is not a decimal integer (empty or null) leaves the seek bar at 0.
        try {
            dm_seekbar.setProgress(Integer.parseInt(dm_str));
        } catch (NumberFormatException e) {
        }
        dm_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                String temp_str = dm_status.getText().toString();
                // The value comes from the status text and not from the seek bar, so it is the
                // last number written there by onProgressChanged.
                if (temp_str != null && !temp_str.isEmpty()) {
                    sendCT(temp_str, name);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (progress >= 0 || progress < 100) {
                    dm_status.setText(progress + "");
                }
            }
        });
        builder.show();
    }

    public void startLinkage(){
        MainActivity ma=(MainActivity)getActivity();
        ma.startLinkageSettingFragment();
    }

    /**
     * The IR device list arrives after the request made in sendIRctrl; the buttons are redrawn
     * only while that dialog is still open.
     */
    public void onEventMainThread(ViewIRdeviceEvent e) {
        mIRdeviceList = AlteTraManager.getSensorManager(getActivity()).getIRdeviceList();
        if (null != mIRbuilder && mIRbuilder.isShowing()) {
            initIRview();
        }
    }

    /**
     * Clears the cached IR list and asks the device for a new one, then opens the dialog at once
     * with every button disabled; the reply event enables them.
     */
    public void sendIRctrl(final AlteTraSensor temp) {
        AlteTraManager.getSensorManager(getActivity()).IRdeviceListClear();
        mIRdeviceList = null;
        mIRName = temp.getCode();
        Bundle b = new Bundle();
        b.putString("name", mIRName);
        String msgbody = BcpMessage
                .buildActionAssocationMessage(
                        "get_IR_devices_list", b);
        doSendChat(msgbody, "zwave");
        LayoutInflater factory = getActivity().getLayoutInflater();
        mDialogView = factory.inflate(R.layout.sensordetails_dialog_ir,
                (ViewGroup) getActivity().findViewById(R.id.sensordetails_dialog_ir));
        mIRbuilder = new AlertDialog.Builder(getActivity()).create();
        mIRbuilder.setView(mDialogView);
        mIRbuilder.show();
        initIRview();
    }

    /**
     * Binds the twelve IR buttons with tags 1 to 12, matching list indexes 0 to 11. All buttons
     * are enabled together as soon as the list has any entry.
     */
    private void initIRview() {
        ImageView acCold = (ImageView) mDialogView.findViewById(R.id.ac_cold);
        ImageView acHeat = (ImageView) mDialogView.findViewById(R.id.ac_heat);
        ImageView acOff = (ImageView) mDialogView.findViewById(R.id.ac_off);
        ImageView tvOn = (ImageView) mDialogView.findViewById(R.id.tv_on);
        ImageView tvOff = (ImageView) mDialogView.findViewById(R.id.tv_off);
        ImageView tvAudio = (ImageView) mDialogView.findViewById(R.id.tv_audio);

        ImageView stOn = (ImageView) mDialogView.findViewById(R.id.st_on);
        ImageView stOff = (ImageView) mDialogView.findViewById(R.id.st_off);
        ImageView stAudio = (ImageView) mDialogView.findViewById(R.id.st_audio);

        ImageView otOn = (ImageView) mDialogView.findViewById(R.id.ot_on);
        ImageView otOff = (ImageView) mDialogView.findViewById(R.id.ot_off);
        ImageView otAudio = (ImageView) mDialogView.findViewById(R.id.ot_audio);

        mIRdeviceList = AlteTraManager.getSensorManager(getActivity()).getIRdeviceList();

        acCold.setEnabled(false);
        acHeat.setEnabled(false);
        acOff.setEnabled(false);
        tvOn.setEnabled(false);
        tvOff.setEnabled(false);
        tvAudio.setEnabled(false);
        stOn.setEnabled(false);
        stOff.setEnabled(false);
        stAudio.setEnabled(false);
        otOn.setEnabled(false);
        otOff.setEnabled(false);
        otAudio.setEnabled(false);

        if (null != mIRdeviceList && mIRdeviceList.size() > 0) {

            acCold.setEnabled(true);
            acHeat.setEnabled(true);
            acOff.setEnabled(true);
            tvOn.setEnabled(true);
            tvOff.setEnabled(true);
            tvAudio.setEnabled(true);
            stOn.setEnabled(true);
            stOff.setEnabled(true);
            stAudio.setEnabled(true);
            otOn.setEnabled(true);
            otOff.setEnabled(true);
            otAudio.setEnabled(true);
        }

        // One listener serves every button; the tag set below tells it which list entry was
        // pressed.
        MyListener listener = new MyListener();
        acCold.setTag(1);
        acCold.setOnClickListener(listener);
        acCold.setOnLongClickListener(listener);
        acHeat.setTag(2);
        acHeat.setOnClickListener(listener);
        acHeat.setOnLongClickListener(listener);
        acOff.setTag(3);
        acOff.setOnClickListener(listener);
        acOff.setOnLongClickListener(listener);

        tvOn.setTag(4);
        tvOn.setOnClickListener(listener);
        tvOn.setOnLongClickListener(listener);
        tvOff.setTag(5);
        tvOff.setOnClickListener(listener);
        tvOff.setOnLongClickListener(listener);
        tvAudio.setTag(6);
        tvAudio.setOnClickListener(listener);
        tvAudio.setOnLongClickListener(listener);

        stOn.setTag(7);
        stOn.setOnClickListener(listener);
        stOn.setOnLongClickListener(listener);
        stOff.setTag(8);
        stOff.setOnClickListener(listener);
        stOff.setOnLongClickListener(listener);
        stAudio.setTag(9);
        stAudio.setOnClickListener(listener);
        stAudio.setOnLongClickListener(listener);

        otOn.setTag(10);
        otOn.setOnClickListener(listener);
        otOn.setOnLongClickListener(listener);
        otOff.setTag(11);
        otOff.setOnClickListener(listener);
        otOff.setOnLongClickListener(listener);
        otAudio.setTag(12);
        otAudio.setOnClickListener(listener);
        otAudio.setOnLongClickListener(listener);
    }

    public class MyListener implements View.OnClickListener, View.OnLongClickListener {
        @Override
        public void onClick(View v) {
            // A tag past the end of the list is ignored: with 3 entries, tag 4 needs size greater
            // than 3 and does nothing.
            int tag = (Integer) v.getTag();
            if (null != mIRdeviceList && mIRdeviceList.size() > tag - 1) {
                int uid = mIRdeviceList.get(tag - 1).getUid();
                int isLearn = mIRdeviceList.get(tag - 1).getLearn();
                // Learn value 0 means the key has no stored code yet, so a hint to long-press and
                // learn is shown instead of sending a control.
                if (isLearn == 0) {
                    if(toast != null){
                        toast.cancel();
                    }
                    toast = Toast.makeText(getActivity(), R.string.irlearn, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 80);
                    toast.show();
                } else {
                    irControl(uid);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int tag = (Integer) v.getTag();
            if(toast != null){
                toast.cancel();
            }
            toast = Toast.makeText(getActivity(), R.string.irlearning, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 80);
            toast.show();
            if (null != mIRdeviceList && mIRdeviceList.size() > tag - 1) {
                int uid = mIRdeviceList.get(tag - 1).getUid();
                irLearn(uid);
            }
            return true;
        }
    }

    /**
     * Asks the device to learn the key with this uid on the IR device chosen in sendIRctrl.
     */
    public void irLearn(int uid) {
        Bundle b = new Bundle();
        b.putString("name", mIRName);
        b.putInt("uid", uid);
        String msgbody = BcpMessage
                .buildActionAssocationMessage(
                        "IR_learn_key", b);
        doSendChat(msgbody, "zwave");
    }

    /**
     * Shows a sending toast, then sends IR_control for the uid to the IR device chosen in
     * sendIRctrl.
     */
    public void irControl(int uid) {
        if(toast != null){
            toast.cancel();
        }
        toast = Toast.makeText(getActivity(), R.string.tonegen_btn, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 80);
        toast.show();
        Bundle b = new Bundle();
        b.putString("name", mIRName);
        b.putInt("uid", uid);
        String msgbody = BcpMessage
                .buildActionAssocationMessage(
                        "IR_control", b);
        doSendChat(msgbody, "zwave");
    }

    /**
     * Builds the wheel labels: index 0 is the close label and index i is the channel label
     * followed by i. For example "3" gives four entries, close and channels 1 to 3, while null or
     * "0" gives the close label alone.
     */
    public String[] num(String channl) {
        if (channl == null || channl.equals("0")) {
            channl = "0";
        }
        int m = Integer.valueOf(channl);
        String[] alarms = new String[m + 1];
        alarms[0] = getResources().getString(R.string.alarm_prefs_close);
        for (int i = 1; i < m + 1; i++) {
            alarms[i] = getResources().getString(
                    R.string.alarm_channel) + i + "";
        }
        return alarms;
    }

    /**
     * Lets the user pick a channel for the sensor. The dialog is shown before its window content
     * is replaced, because an AlertDialog's window is set up when it is shown.
     */
    public void showWheelDialog(final AlteTraSensor alteTraSensor, final TextView state) {
        final AlertDialog TowDialog = new AlertDialog.Builder(getActivity()).create();
        TowDialog.show();
        TowDialog.setCanceledOnTouchOutside(false);
        Window window = TowDialog.getWindow();
        window.setContentView(R.layout.wheel_dialog);
        Button cancelBtn = (Button) window.findViewById(R.id.custom_dialog_cancel);
        Button okBtn = (Button) window.findViewById(R.id.custom_dialog_ok);
        final WheelView wheel_passw = (WheelView) window.findViewById(R.id.wheel_passw);
        // The channel count comes from the sensor's level units, so wheel index n stands for
        // channel n and index 0 for close.
        String[] channl = num(alteTraSensor.getSensorLevelUnits());
        initWheel(wheel_passw, channl);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            @SuppressLint("NewApi")
            public void onClick(View v) {
                getWheelValue(wheel_passw);
                // The wheel index is used as the status value, for example index 2 shows the
                // channel label with "2" and sends "2" for this sensor's code.
                int status = wheel_passw.getCurrentItem();
                state.setText(getStatusView(status + ""));
                sendCT(status + "", alteTraSensor.getCode());
                TowDialog.cancel();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                TowDialog.cancel();

            }
        });
    }

    /**
     * Turns a status into a label: null or "0" gives the close text, any other value gives the
     * channel label followed by the value, so "2" becomes the channel label plus "2".
     */
    public String getStatusView(String status){
        String mStatus;
        if(status == null || status.equals("0")){
            mStatus = getResources().getString(R.string.alarm_prefs_close);
        }else{
            mStatus = getResources().getString(R.string.alarm_channel) + status;
        }
        return mStatus;
    }

    private String getWheelValue(WheelView passw) {
        return passw.getCurrentItemValue();
    }

    /**
     * The wheel starts on index 0, the close entry, and does not wrap from the last channel back
     * to the first.
     */
    private void initWheel(WheelView passw, String[] strContents) {
        final WheelView wheel = passw;
        wheel.setAdapter(new StrericWheelAdapter(strContents));
        wheel.setCurrentItem(0);
        wheel.setCyclic(false);
        wheel.setInterpolator(new AnticipateOvershootInterpolator());

    }
}
