/*
 * Parses Z-Wave XML messages into a list of live sensors, shows them as tiles in a paged
 * JazzyViewPager, and sends control commands back as chat messages posted on the event bus. The
 * constructor and updateXml both go through handleZwaveMessage. For a response or ZWave element it
 * calls saveZWaveDeviceMessage, which hands off to saveZWaveDeviceDetails to fill sensor_tmp, and
 * ViewLiveSensorEvent then copies that list into sensor and builds or refreshes the pager. An
 * IR_Device_List element instead refills the sensor manager's IR device list through
 * saveZWaveIRDeviceListMessage and refreshes the open IR dialog. Taps on tiles, the dimmer seek
 * bar and the IR buttons send commands through doSendChat to the application's camera JID.
 */
package tv.altetra.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.altetra.abviewer.BcpMessage;
import tv.altetra.abviewer.GraduationVerticalSeekBar;
import tv.altetra.abviewer.JazzyViewPager;
import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.MainApplication;
import tv.altetra.abviewer.OutlineContainer;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.abviewer.object.AlteTraIRdevice;
import tv.altetra.abviewer.object.AlteTraSensor;
import tv.altetra.rinch.R;
import tv.altetra.xmpp.ChatMessage;
import tv.altetra.xmpp.JID;

public class SensorMsg {

    private static final Log LOG = Log.getLog();

    /**
     * The IR control dialog, created anew each time sendIRctrl runs; ViewIRdeviceEvent redraws its
     * buttons only while it is showing.
     */
    public AlertDialog mIRbuilder;
    /**
     * Shared by every toast in this class; each new toast cancels the previous one first, so only
     * the latest message stays on screen.
     */
    protected Toast toast;

    /**
     * Maps a sensor code to the last "on" or "off" command sent from a tile tap, recorded only for
     * codes containing "CT"; instantiateItem falls back to it when the reported status is neither
     * an on value nor an off value.
     */
    private Hashtable<String, String> sensorTable = new Hashtable<String, String>();

    private View mView;

    /**
     * The list the pager draws; it is refilled from sensor_tmp only when a message yields at least
     * one device, so an empty message leaves the current tiles in place.
     */
    private List<AlteTraSensor> sensor;
    /**
     * Rebuilt from scratch on every message by handleZwaveMessage and filled by
     * saveZWaveDeviceDetails through addRecord.
     */
    private List<AlteTraSensor> sensor_tmp;
    private ArrayList<AlteTraIRdevice> mIRdeviceList;

    private Activity mActivity;
    private String toJid;
    private MainApplication mApp;
    private DisplayMetrics dm = new DisplayMetrics();

    /**
     * Indexed in step with sensor_id: the index i of the first matching sensor_id entry picks the
     * icon from both arrays, so each array needs at least as many entries as sensor_id.
     */
    private Integer[] mSensorOnImageIds;
    private Integer[] mSensorOffImageIds;
    private String[] sensor_id;

    private SensorCtrlAdapter pagerAdapter;
    private RelativeLayout pageLayout;
    private JazzyViewPager mJazzy;

    /**
     * Code of the IR sensor whose dialog was opened last; irLearn and irControl send it as "name",
     * so they rely on sendIRctrl having run.
     */
    private String mIRName;

    private View mDialogView;

    /**
     * Loads the type id list and icons and reads the display size before parsing, because the
     * first message can build the pager at once and setupJazziness sizes it from dm. That first
     * build also needs mView to contain livesensor_viewpager_ctrl.
     */
    public SensorMsg(MainApplication app, Activity activity, View v, String jid, String decoded_xml) {
        mActivity = activity;
        mView = v;
        mApp = app;
        toJid = jid;
        sensor_id = mActivity.getResources().getStringArray(R.array.sensorLive_id_list);
        mSensorOnImageIds = new Integer[] {
                R.drawable.light_white, R.drawable.curtain_white, R.drawable.curtain_white,
                R.drawable.lock_white, R.drawable.dimmer_white, R.drawable.gas_white, R.drawable.ir_white
        };
        mSensorOffImageIds = new Integer[] {
                R.drawable.light_black, R.drawable.curtain_black, R.drawable.curtain_black,
                R.drawable.lock_black, R.drawable.dimmer_black, R.drawable.gas_black, R.drawable.ir_white
        };
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        handleZwaveMessage(decoded_xml);
    }

    /**
     * Returns a new parser over the whole string, positioned at START_DOCUMENT.
     */
    public XmlPullParser getParser(String xml) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(xml));
        return xpp;
    }

    /**
     * Continues on the caller's parser from a ZWaveDevice start tag to the end of the document. It
     * keeps the name of the most recent start tag in saved_attr and routes the next text event
     * into the matching field of temp. At each ZWaveDevice end tag it filters temp, stores it, and
     * starts a new one. Returns true after reading the whole document, or false at once when a
     * waiting element holds "1".
     */
    private boolean saveZWaveDeviceDetails(XmlPullParser xpp) throws XmlPullParserException, IOException {
        int eventType = xpp.getEventType();
        boolean ret = true;
        // "null" is the sentinel for "no open element"; resetting to it at every end tag keeps
        // whitespace text between elements from being written into a field.
        String saved_attr = "null";
        AlteTraSensor temp = new AlteTraSensor(mActivity);

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
                LOG.i("saveZWaveDeviceDetails Start document");
            } else if (eventType == XmlPullParser.START_TAG) {
                LOG.i("saveZWaveDeviceDetails Start tag" + xpp.getName());
                saved_attr = xpp.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                saved_attr = "null";
                if (xpp.getName().equals("ZWaveDevice")) {
                    String sensorName = temp.getCode();
                    // A device is dropped if its code is scene_current or result, its index is -1,
                    // or its status is alarm_happened. Otherwise it is kept only if its code
                    // contains one of the listed type substrings: a code "LT3" is kept, while
                    // "XY1" is dropped.
                    if (sensorName.equals("scene_current") || temp.getIndex() == -1
                            || temp.getStatus().equals("alarm_happened") || sensorName.equals("result")) {
                    } else if (sensorName.contains("LT") || sensorName.contains("LC") || sensorName.contains("CC")
                            || sensorName.contains("DM") || sensorName.contains("GV") || sensorName.contains("CT")
                            || sensorName.contains("IR")) {
                        // addRecord removes any earlier device with the same index, so a repeated
                        // device keeps only its last occurrence.
                        addRecord(sensor_tmp, temp);
                    }
                    // Fields are never cleared, so a fresh object keeps values from leaking into
                    // the next device.
                    temp = new AlteTraSensor(mActivity);
                }
            } else if (eventType == XmlPullParser.TEXT) {
                LOG.i("saveZWaveDeviceDetails Text " + xpp.getText());
                LOG.i("saveZWaveDeviceDetails 2nd Text " + xpp.getName() + " = " + xpp.getText());
                if (saved_attr.equals("name")) {
                    temp.setCode(xpp.getText());
                } else if (saved_attr.equals("status")) {
                    temp.setStatus(xpp.getText());
                } else if (saved_attr.equals("device_index")) {
                    // A "null" index becomes -1, which makes the end-tag check above drop the
                    // device.
                    if (!xpp.getText().equals("null")) {
                        temp.setIndex(Integer.parseInt(xpp.getText()));
                    } else
                        temp.setIndex(-1);
                } else if (saved_attr.equals("user_name")) {
                    temp.setUserName(xpp.getText());
                } else if (saved_attr.equals("update")) {
                    temp.setUpdate(xpp.getText());
                } else if (saved_attr.equals("node_id")) {
                    // These numeric fields use Integer.parseInt, so non-numeric text throws
                    // NumberFormatException, which is not one of the exceptions handleZwaveMessage
                    // catches.
                    temp.setNodeId(Integer.parseInt(xpp.getText()));
                } else if (saved_attr.equals("node_state")) {
                    temp.setNodeState(Integer.parseInt(xpp.getText()));
                } else if (saved_attr.equals("relative_type")) {
                    temp.setRelativeType(Integer.parseInt(xpp.getText()));
                } else if (saved_attr.equals("sensor_relative")) {
                    temp.setRelative(Integer.parseInt(xpp.getText()));
                } else if (saved_attr.equals("sensor_unit")) {
                    // A "null" unit is stored as an empty string.
                    if (!xpp.getText().equals("null"))
                        temp.setSensorLevelUnits(xpp.getText());
                    else
                        temp.setSensorLevelUnits("");
                } else if (saved_attr.equals("waiting")) {
                    temp.setWaiting(xpp.getText());
                    // Returning here leaves the parser in the middle of the document;
                    // saveZWaveDeviceMessage passes the false on, so handleZwaveMessage skips
                    // ViewLiveSensorEvent and scans the rest only for its own top-level tags.
                    if (xpp.getText().equals("1"))
                        return false;
                }
            }
            eventType = xpp.next();
        }
        LOG.i("saveZWaveDeviceDetails end");
        return ret;

    }

    /**
     * Scans forward from a response or ZWave start tag. At the first ZWaveDevice start tag it
     * hands the parser to saveZWaveDeviceDetails, which reads on to the end, and returns that
     * result; it returns false if no ZWaveDevice appears.
     */
    private boolean saveZWaveDeviceMessage(XmlPullParser xpp) throws XmlPullParserException, IOException {
        LOG.i("saveZWaveDeviceMessage start");
        int eventType = xpp.getEventType();
        boolean ret = false;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    LOG.i("Start document");
                    break;
                case XmlPullParser.START_TAG:
                    LOG.i("Start tag1 " + xpp.getName());
                    if (xpp.getName().equals("ZWaveDevice")) {
                        ret = saveZWaveDeviceDetails(xpp);
                        if (!ret)
                            return ret;
                        else
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    LOG.i("End tag " + xpp.getName());
                    break;
                case XmlPullParser.TEXT:
                    LOG.i("Text " + xpp.getText());
                    LOG.i("2nd Text " + xpp.getName() + " = " + xpp.getText());
                    break;
            }
            eventType = xpp.next();
        }
        return ret;
    }

    /**
     * Entry point for later messages; it reuses the same lists, pager and adapter that the
     * constructor set up.
     */
    public void updateXml(String msg) {
        handleZwaveMessage(msg);
    }

    /**
     * Clears sensor_tmp first, so the device list reflects only this message, then dispatches on
     * top-level tags. Parse and read errors are logged and swallowed, keeping whatever was
     * collected before the failure.
     */
    private void handleZwaveMessage(String msg) {
        LOG.i("handleZwaveMessage start");
        try {
            if (sensor_tmp == null) {
                sensor_tmp = new ArrayList<AlteTraSensor>();
            } else
                sensor_tmp.clear();
            XmlPullParser xpp;
            xpp = getParser(msg);
            boolean ret = false;
            int eventType = xpp.getEventType();
            LOG.i("all" + msg);
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        LOG.i("Start document");
                        break;
                    case XmlPullParser.START_TAG:
                        LOG.i("Start tag " + xpp.getName());
                        String saved_tag = xpp.getName();
                        LOG.i(saved_tag);
                        if (saved_tag.equals("response") || saved_tag.equals("ZWave")) {
                            ret = saveZWaveDeviceMessage(xpp);
                            // The pager is refreshed only when device parsing finished without a
                            // waiting flag.
                            if (ret) {
                                ViewLiveSensorEvent();
                            }
                            break;
                        } else if (saved_tag.equals("IR_Device_List")) {
                            saveZWaveIRDeviceListMessage(xpp);
                            break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        LOG.i("End tag " + xpp.getName());
                        break;
                    case XmlPullParser.TEXT:
                        LOG.i("Text " + xpp.getText());
                }
                eventType = xpp.next();
            }
            LOG.i("End document");
        } catch (XmlPullParserException ex) {
            LOG.e("Failed to parse");
            ex.printStackTrace();
        } catch (IOException e1) {
            LOG.e("Failed to open");
            e1.printStackTrace();
        }
        LOG.i("handleZwaveMessage end");
    }

    /**
     * Empties the sensor manager's IR list, then appends one device per IR_DEVICE start tag in
     * document order, reading only the isLearn and uid attributes. The order matters because IR
     * button n uses entry n-1, and a non-numeric attribute throws NumberFormatException from
     * Integer.valueOf. Reads to the end of the document, then refreshes the dialog.
     */
    private void saveZWaveIRDeviceListMessage(XmlPullParser xpp) throws XmlPullParserException, IOException {
        int eventType = xpp.getEventType();
        AlteTraManager.getSensorManager(mActivity).IRdeviceListClear();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    LOG.i("Start document");
                    break;
                case XmlPullParser.START_TAG:
                    String elementName = xpp.getName();
                    LOG.i("Start tag1 " + xpp.getName());
                    if (elementName.equals("IR_DEVICE")) {
                        AlteTraIRdevice mIRdevice = new AlteTraIRdevice();
                        for (int i = 0; i < xpp.getAttributeCount(); i++) {
                            if ("isLearn".equals(xpp.getAttributeName(i))) {
                                String isLearn = xpp.getAttributeValue(i);
                                mIRdevice.setLearn(Integer.valueOf(isLearn));
                            } else if ("uid".equals(xpp.getAttributeName(i))) {
                                String uid = xpp.getAttributeValue(i);
                                mIRdevice.setUid(Integer.valueOf(uid));
                            }
                        }
                        AlteTraManager.getSensorManager(mActivity).addIRdeviceList(mIRdevice);
                    }

                    break;
                case XmlPullParser.END_TAG:
                    LOG.i("End tagdddd " + xpp.getName());
                    break;
                case XmlPullParser.TEXT:
                    LOG.i("2nd Text " + xpp.getName() + " = " + xpp.getText());
                    break;
            }
            eventType = xpp.next();
        }
        ViewIRdeviceEvent();
        LOG.i("saveZWaveDeviceMessage end");
    }

    /**
     * Builds the adapter and pager with number pages. Keeping number pages offscreen keeps every
     * page instantiated. The pager is four fifths of the screen width: 1080 px gives 864.
     */
    private void setupJazziness(JazzyViewPager.TransitionEffect effect, int number) {
        pagerAdapter = new SensorCtrlAdapter(number);
        mJazzy = new JazzyViewPager(MainActivity.context);
        mJazzy.setTransitionEffect(effect);
        mJazzy.setAdapter(pagerAdapter);
        mJazzy.setPageMargin(5);
        mJazzy.setOffscreenPageLimit(number);
        mJazzy.setClipChildren(false);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(dm.widthPixels * 4 / 5, dm.heightPixels);
        mJazzy.setLayoutParams(params);
    }

    /**
     * Attaches the pager built by setupJazziness, so it must run after it; afterwards pagerAdapter
     * is non-null, which limits this to the first non-empty message.
     */
    private void initSensorCtrlView() {
        pageLayout = (RelativeLayout) mView.findViewById(R.id.livesensor_viewpager_ctrl);
        pageLayout.addView(mJazzy);

    }

    /**
     * Re-reads the manager's list; if no dialog is showing, the list is simply read again the next
     * time initIRview runs.
     */
    private void ViewIRdeviceEvent() {
        mIRdeviceList = AlteTraManager.getSensorManager(mActivity).getIRdeviceList();
        if (mIRbuilder != null) {
            if (mIRbuilder.isShowing()) {
                initIRview();
            }
        }
    }

    /**
     * Clears the cached IR devices before requesting the list for this sensor, so devices of a
     * previously opened IR sensor cannot enable the buttons. The dialog is shown at once and
     * initIRview runs with the cleared list. Once the response arrives,
     * saveZWaveIRDeviceListMessage and ViewIRdeviceEvent call initIRview again to enable the
     * buttons.
     */
    private void sendIRctrl(AlteTraSensor temp) {
        AlteTraManager.getSensorManager(mActivity).IRdeviceListClear();
        mIRdeviceList = null;
        mIRName = temp.getCode();
        Bundle b = new Bundle();
        b.putString("name", mIRName);
        String msgbody = BcpMessage.buildActionAssocationMessage("get_IR_devices_list", b);
        doSendChat(msgbody, "zwave");

        // Show IR dialog while waiting for the response from the cam
        LayoutInflater factory = mActivity.getLayoutInflater();
        mDialogView = factory.inflate(R.layout.sensordetails_dialog_ir,
                (ViewGroup) mActivity.findViewById(R.id.sensordetails_dialog_ir));
        mIRbuilder = new AlertDialog.Builder(mActivity).create();
        mIRbuilder.setView(mDialogView);
        mIRbuilder.show();
        initIRview();
    }

    /**
     * Finds the twelve IR buttons and disables them, then enables all twelve together when the
     * manager's list is non-empty. Enabling is all or nothing, not per device. Each button gets
     * tag 1 to 12 and the same listener, which uses the tag to pick entry tag-1.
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

        mIRdeviceList = AlteTraManager.getSensorManager(mActivity).getIRdeviceList();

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

        if (mIRdeviceList != null) {
            if (mIRdeviceList.size() > 0) {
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
        }
        // One listener serves all buttons; it tells them apart only by their tag.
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

    /**
     * Sends an on/off style action (zwave_on or zwave_off) for one sensor code, addressed to toJid
     * inside the message body.
     */
    private void sendCtrl(String action, String code) {
        Bundle b = new Bundle();
        b.putString("name", code);
        b.putString("to_jid", toJid);
        String msgbody = BcpMessage.buildActionMessage(action, b);
        doSendChat(msgbody, "zwave");
    }

    /**
     * Sends a level for a dimmer-style sensor; status is the seek bar text, for example "42".
     */
    private void sendCT(String status, String code) {
        Bundle b = new Bundle();
        b.putString("name", code);
        b.putString("value", status);
        b.putString("to_jid", toJid);
        String msgbody = BcpMessage.buildActionMessage("zwave_control", b);
        doSendChat(msgbody, "zwave");
    }

    /**
     * Uses mIRName, the IR sensor opened last in sendIRctrl, with the uid of the pressed button's
     * device.
     */
    private void irLearn(int uid) {
        // Learn mode for IR toolkit
        Bundle b = new Bundle();
        b.putString("name", mIRName);
        b.putInt("uid", uid);
        String msgbody = BcpMessage.buildActionAssocationMessage("IR_learn_key", b);
        doSendChat(msgbody, "zwave");
    }

    /**
     * Shows a toast for the button press before sending IR_control.
     */
    private void irControl(int uid) {
        // Control mode for IR toolkit
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(mActivity, R.string.tonegen_btn, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 80);
        toast.show();
        Bundle b = new Bundle();
        b.putString("name", mIRName);
        b.putInt("uid", uid);
        String msgbody = BcpMessage.buildActionAssocationMessage("IR_control", b);
        doSendChat(msgbody, "zwave");
    }

    /**
     * Sent right after each seek-bar level change made through sendCT.
     */
    private void getAllDevice() {
        String msgbody = BcpMessage.buildActionMessage("get_all_devices");
        doSendChat(msgbody, "zwave");
    }

    /**
     * Always sends from the application's JID to its camera JID.
     */
    private void doSendChat(String message, String subject) {
        doSendChat(mApp.getJid(), mApp.getCamJid(), message, subject);
    }

    /**
     * Wraps the body in a ChatMessage and posts it on the event bus; if either JID is null, the
     * message is dropped, leaving only the log line.
     */
    private void doSendChat(JID from, JID to, String message, String subject) {
        LOG.v("DoSendChat " + from + " send " + to + " with subject: " + subject + " body: " + message);
        if (from != null && to != null) {
            String fromString = from.toFullJID();
            String toString = to.toFullJID();
            EventBusFactory.getInstance().post(new ChatMessage(fromString, toString, subject, message));
        }
    }

    /**
     * Copies sensor_tmp into sensor as the same element objects, only when there is at least one
     * device. The page count is at least 5: 3 sensors give 5 pages and 7 sensors give 7. The first
     * call builds the pager; later calls set the new count and notify the adapter, which makes the
     * pager rebuild every page.
     */
    public void ViewLiveSensorEvent() {
        if (sensor_tmp != null) {
            if (sensor_tmp.size() >= 1) {
                if (sensor == null)
                    sensor = new ArrayList<AlteTraSensor>();
                else
                    sensor.clear();
                for (int i = 0; i < sensor_tmp.size(); i++) {
                    sensor.add(sensor_tmp.get(i));
                }

                int n = 5;
                if (sensor.size() > n)
                    n = sensor.size();
                if (pagerAdapter == null) {
                    setupJazziness(JazzyViewPager.TransitionEffect.Standard, n);
                    initSensorCtrlView();
                } else {
                    pagerAdapter.count = n;
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Removes every entry whose index equals the new one through the iterator, which allows
     * removal while looping, then appends the new entry. A replaced device therefore moves to the
     * end of the list. A null list is only logged.
     */
    private void addRecord(List<AlteTraSensor> listinfo, AlteTraSensor newinfo) {
        if (listinfo != null) {
            for (Iterator<AlteTraSensor> it = listinfo.iterator(); it.hasNext();) {
                AlteTraSensor items = it.next();
                if (items.getIndex() == newinfo.getIndex()) {
                    it.remove();
                }
            }
            if (newinfo != null) {
                listinfo.add(newinfo);
            }
        } else {
            LOG.e("The listinfo is null ");
        }

    }

    /**
     * Handles the twelve IR buttons; a tag is a 1-based position in mIRdeviceList. On click, a
     * button whose entry does not exist does nothing; for example, tag 3 with two devices. An
     * entry with learn flag 0 shows the irlearn toast; any other flag sends IR_control with its
     * uid.
     */
    public class MyListener implements View.OnLongClickListener, View.OnClickListener {
        @Override
        public void onClick(View v) {

            int tag = (Integer) v.getTag();
            if (mIRdeviceList != null) {
                if (mIRdeviceList.size() > tag - 1) {
                    int uid = mIRdeviceList.get(tag - 1).getUid();
                    int isLearn = mIRdeviceList.get(tag - 1).getLearn();
                    if (isLearn == 0) {
                        // Toast for no Learn IR
                        if (toast != null)
                            toast.cancel();
                        toast = Toast.makeText(mActivity, R.string.irlearn, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, 80);
                        toast.show();
                    } else
                        irControl(uid);

                }
            }
        }

        /**
         * A long press always shows the learning toast, then sends IR_learn_key if the entry
         * exists. Returning true consumes the event, so no click follows.
         */
        @Override
        public boolean onLongClick(View v) {

            int tag = (Integer) v.getTag();
            // Toast for Wating for IR learn
            if (toast != null)
                toast.cancel();
            toast = Toast.makeText(mActivity, R.string.irlearning, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 80);
            toast.show();
            if (mIRdeviceList != null) {
                if (mIRdeviceList.size() > tag - 1) {
                    int uid = mIRdeviceList.get(tag - 1).getUid();
                    irLearn(uid);
                }
            }
            return true;
        }
    }

    // ===================== pager Adapter
    // ========================================================
    private class SensorCtrlAdapter extends PagerAdapter {

        /**
         * Number of pages; updated from ViewLiveSensorEvent before notifyDataSetChanged.
         */
        private int count = 0;
        /**
         * Adapter-wide, so it holds the sensor index of the page instantiated last; the tile
         * listeners recompute their own index from position and sensorCount instead.
         */
        private int is_position;
        private LinearLayout customView;
        /**
         * Countdown of pending getItemPosition calls that must return POSITION_NONE after a data
         * change.
         */
        private int mChildCount = 0;
        /**
         * Layout mode read by the listeners at tap time. 1 means a single sensor on page 2, 2
         * means two or three sensors starting at page 1, and 3 means four or more sensors starting
         * at page 0.
         */
        private int sensorCount;

        public SensorCtrlAdapter(int count) {
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        /**
         * Setting mChildCount to the page count makes the next count getItemPosition calls return
         * POSITION_NONE, so the pager destroys and re-creates each page with the new sensor data.
         */
        @Override
        public void notifyDataSetChanged() {
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes 0.197 of the pager width, so about five pages (1 / 0.197 ≈ 5.08) are
            // visible at once, matching the minimum page count.
            return 0.197f;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // The pager may wrap a page in an OutlineContainer; the page object is then its first
            // child.
            if (view instanceof OutlineContainer) {
                return ((OutlineContainer) view).getChildAt(0) == obj;
            }
            return view == obj;
        }

        /**
         * Inflates a new tile and maps the page to a sensor by offset. With one sensor only page 2
         * shows sensor 0; with three, pages 1 to 3 show sensors 0 to 2 and pages 0 and 4 stay
         * blank; with six, page i shows sensor i. Blank pages get no listeners. A shown tile is a
         * seek bar for CC or DM codes, an IR tile that opens the IR dialog, or an on/off tile
         * otherwise.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            customView = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.livesensor_viewpager_ctrl_item,
                    null);
            final RelativeLayout mSensorLayout = (RelativeLayout) customView.findViewById(R.id.sensor_Layout);
            final LinearLayout background = (LinearLayout) customView.findViewById(R.id.sensor_ctrl);
            final GraduationVerticalSeekBar seekBar = (GraduationVerticalSeekBar) customView
                    .findViewById(R.id.seekBar_ctrl);
            final ImageView mImageview = (ImageView) customView.findViewById(R.id.sensor_imageview);
            final TextView mTextview = (TextView) customView.findViewById(R.id.sensor_textview);
            final ImageView mIcon = (ImageView) customView.findViewById(R.id.sensor_icon);
            final TextView mName = (TextView) customView.findViewById(R.id.sensor_name);
            final TextView mStatus = (TextView) customView.findViewById(R.id.sensor_status);
            boolean updateSensor = true;
            if (sensor != null) {
                AlteTraSensor live_sensor = null;
                if (sensor.size() == 1) {
                    sensorCount = 1;
                    if (position == 2)
                        is_position = position - 2;
                    else
                        updateSensor = false;
                } else if (sensor.size() > 1 && sensor.size() < 4) {
                    sensorCount = 2;
                    if (position > 0)
                        is_position = position - 1;
                    else
                        updateSensor = false;
                } else if (sensor.size() > 3) {
                    sensorCount = 3;
                    is_position = position;
                }
                // Pages past the last sensor stay blank; for example, page 4 with three sensors
                // gives index 3, and no sensor has that index.
                if (sensor.size() > is_position)
                    live_sensor = sensor.get(is_position);
                else
                    updateSensor = false;
                if (updateSensor) {
                    String sensorName = live_sensor.getCode();
                    String sensorStatus = live_sensor.getStatus();
                    // A sleeping sensor's tile is disabled and labelled as asleep; the branches
                    // below can still set its icon and text.
                    if (sensorStatus.equals("unknown")) {
                        mSensorLayout.setEnabled(false);
                        mStatus.setText(R.string.sensor_sleep);
                    }

                    // The type is found by substring: each sensor_id entry contained in the code
                    // selects icon index i, and a later matching entry overrides an earlier one. A
                    // code matching no entry leaves the tile as inflated.
                    for (int i = 0; i < sensor_id.length; i++) {
                        if (sensorName.indexOf(sensor_id[i]) != -1) {
                            // Dimmer-style tiles show the level as text and on the seek bar:
                            // status "40" sets progress 40. Any status other than "unknown" must
                            // be numeric, or Integer.parseInt throws.
                            if ((sensorName.contains("CC")) || (sensorName.contains("DM"))) {
                                mSensorLayout.setVisibility(View.GONE);
                                background.setVisibility(View.VISIBLE);
                                mImageview.setBackgroundResource(mSensorOnImageIds[i]);
                                background.setBackgroundResource(R.drawable.live_sensor_ctrl_off);
                                if (sensorStatus.equals("unknown")) {
                                    mTextview.setText(R.string.sensor_sleep);
                                    seekBar.setProgress(0);
                                } else {
                                    mTextview.setText(sensorStatus);
                                    seekBar.setProgress(Integer.parseInt(sensorStatus));
                                }
                            } else if (sensorName.contains("IR")) {
                                mSensorLayout.setVisibility(View.VISIBLE);
                                background.setVisibility(View.GONE);
                                mName.setText(live_sensor.getUserName());
                                mIcon.setBackgroundResource(mSensorOnImageIds[i]);
                                mSensorLayout.setEnabled(true);
                                if (sensorStatus.equals("unknown")) {
                                    mTextview.setText(R.string.sensor_sleep);
                                } else
                                    mStatus.setText(".");
                            } else {
                                mSensorLayout.setVisibility(View.VISIBLE);
                                background.setVisibility(View.GONE);
                                mName.setText(live_sensor.getUserName());
                                // "on", "99", "254" and "255" count as on; "off" and "0" count as
                                // off. Each state gets its own background, label and icon.
                                if (sensorStatus.equals("on") || sensorStatus.equals("99")
                                        || sensorStatus.equals("254") || sensorStatus.equals("255")) {
                                    mSensorLayout.setBackgroundResource(R.drawable.live_sensor_ctrl_off);
                                    mStatus.setText(mActivity.getString(R.string.sensordetails_on));
                                    mIcon.setBackgroundResource(mSensorOnImageIds[i]);
                                    mSensorLayout.setEnabled(true);
                                } else if (sensorStatus.equals("off") || sensorStatus.equals("0")) {
                                    mSensorLayout.setBackgroundResource(R.drawable.live_sensor_ctrl_on);
                                    mStatus.setText(mActivity.getString(R.string.sensordetails_off));
                                    mIcon.setBackgroundResource(mSensorOffImageIds[i]);
                                    mSensorLayout.setEnabled(true);
                                } else {
                                    // Any other status is shown raw. If a command was recorded for
                                    // this code (only for CT codes), the label and background
                                    // follow that command instead.
                                    mIcon.setBackgroundResource(mSensorOnImageIds[i]);
                                    if (sensorStatus.equals("unknown"))
                                        mTextview.setText(R.string.sensor_sleep);
                                    else
                                        mStatus.setText(sensorStatus);
                                    // Use the last state sent for this sensor
                                    if (sensorTable.get(sensorName) != null) {
                                        if (sensorTable.get(sensorName).equals("on")) {
                                            mStatus.setText(mActivity.getString(R.string.sensordetails_on));
                                            mSensorLayout.setBackgroundResource(R.drawable.live_sensor_ctrl_off);
                                        } else if (sensorTable.get(sensorName).equals("off")) {
                                            mStatus.setText(mActivity.getString(R.string.sensordetails_off));
                                            mSensorLayout.setBackgroundResource(R.drawable.live_sensor_ctrl_on);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A tap recomputes the sensor index from sensorCount. An IR sensor opens the
                    // IR dialog; status "off" or "0" sends zwave_on, and every other status sends
                    // zwave_off. The tile updates at once without waiting for a reply. The stored
                    // status is not changed, so later taps decide from the same status until a new
                    // message rebuilds the list.
                    mSensorLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int temp_position;
                            if (sensorCount == 1)
                                temp_position = position - 2;
                            else if (sensorCount == 2)
                                temp_position = position - 1;
                            else
                                temp_position = position;
                            String sensorName = sensor.get(temp_position).getCode();
                            String mTempStatus = sensor.get(temp_position).getStatus();
                            if (sensorName.contains("IR")) {
                                sendIRctrl(sensor.get(temp_position));
                            } else if (mTempStatus.equals("off") || mTempStatus.equals("0")) {
                                sendCtrl("zwave_on", sensorName);
                                // Recording the command lets a rebuilt tile with a non on/off
                                // status still show the last state sent.
                                if (sensorName.contains("CT"))
                                    sensorTable.put(sensorName, "on");
                                mStatus.setText(mActivity.getString(R.string.sensordetails_on));
                                mSensorLayout.setBackgroundResource(R.drawable.live_sensor_ctrl_off);
                                for (int i = 0; i < sensor_id.length; i++) {
                                    if (sensorName.indexOf(sensor_id[i]) != -1)
                                        mIcon.setBackgroundResource(mSensorOnImageIds[i]);
                                }
                            } else {
                                sendCtrl("zwave_off", sensorName);
                                if (sensorName.contains("CT"))
                                    sensorTable.put(sensorName, "off");
                                mStatus.setText(mActivity.getString(R.string.sensordetails_off));
                                mSensorLayout.setBackgroundResource(R.drawable.live_sensor_ctrl_on);
                                for (int i = 0; i < sensor_id.length; i++) {
                                    if (sensorName.indexOf(sensor_id[i]) != -1)
                                        mIcon.setBackgroundResource(mSensorOffImageIds[i]);
                                }
                            }
                        }
                    });

                    // Mirrors the progress into mTextview; that text is the value sent when the
                    // drag ends.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar vBar, int progress, boolean fromUser) {
                            if (progress >= 0 || progress < 100) {
                                mTextview.setText("" + progress);
                            }
                        }
                    });

                    // When the drag ends, the shown text is sent as the new level, followed by a
                    // full device request. An empty label sends nothing.
                    seekBar.setOnVerticalSeekBarChangeListener(
                            new GraduationVerticalSeekBar.OnVerticalSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch() {
                            int temp_position;
                            if (sensorCount == 1)
                                temp_position = position - 2;
                            else if (sensorCount == 2)
                                temp_position = position - 1;
                            else
                                temp_position = position;
                            String sensorName = sensor.get(temp_position).getCode();
                            String temp_str = mTextview.getText().toString();
                            if (temp_str != null && !temp_str.isEmpty()) {
                                sendCT(temp_str, sensorName);
                                getAllDevice();
                            }
                        }

                        @Override
                        public void onStartTrackingTouch() {

                        }
                    });
                }
            }
            // -1 is MATCH_PARENT for both width and height. Registering the view with the pager
            // lets destroyItem find it again by position.
            container.addView(customView, -1, -1);
            mJazzy.setObjectForPosition(customView, position);
            return customView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view registered for this position in instantiateItem, rather than using
            // the object argument.
            container.removeView(mJazzy.findViewFromObject(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // Returns POSITION_NONE only for the countdown set by notifyDataSetChanged, then falls
            // back to the default, so pages are rebuilt only after a data change.
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }
    }
}
