/*
 * Lets the user set up timed repeated posting to a Weibo account, with the posting run elsewhere
 * and driven by action messages sent through doSendChat on the "sina_weibo" channel. On creation
 * the fragment loads its last known state from the MemoryCache, shows it, and asks for a fresh
 * status. Each status reply arrives as a WeiboEvent whose XML elements are written back into the
 * cache under "weibo_" keys, after which the fields and views are reloaded from the cache. The
 * send button either reuses a cached token after checking it online or runs Weibo authorization,
 * whose listener stores the new token, name and expiry in the cache. Every wait for a reply has a
 * delayed Handler message that closes the dialog or spinner if no reply comes in time.
 */
package tv.altetra.abviewer.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.WeiboParameters;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.AsyncWeiboRunner;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.altetra.abviewer.AccessTokenKeeper;
import tv.altetra.abviewer.BcpMessage;
import tv.altetra.abviewer.SystemUtility;
import tv.altetra.event.WeiboEvent;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;
import tv.altetra.utils.MemoryCache;

/**
 * Cached values live both in the MemoryCache and in the String fields below, and the fields are
 * refreshed from the cache in init and after each status reply, so a change made only to a field
 * is lost at the next reply.
 */
public class SharePreferenceFragment extends SettingBaseFragment {
    private static final Log LOG = Log.getLog();

    private EditText conText; /* weibo content */
    private EditText continuedhour; /* hour */
    private EditText continuedText; /* min */
    private TextView tips; /* status and schedule tips */
    private TextView weiboNameview; /* display weibo name */
    private Button sendWeibo;
    private Button customDialogOk;
    private Button customCialogCancel;

    /**
     * Read from AccessTokenKeeper when the view is created and replaced by a new token after each
     * successful authorization; its expiry time is what gets cached as weibo_token_time.
     */
    Oauth2AccessToken mAccessToken;
    private String mToken;
    private String enable;
    private String cycleTime;
    private String intervalTime;
    /**
     * Expiry of the token as whole seconds since the epoch, kept as text; the token check treats
     * the value "0" as a token that is still valid whatever the remaining time.
     */
    private String expires_time;
    private String weibo_text;
    private MemoryCache mMemoryCache;
    /**
     * Start of the current posting run in seconds since the epoch, as sent with the start action.
     */
    private String start_time;
    private String weiboName;

    private ProgressDialog progressdialog;
    private Weibo mWeibo;
    private SsoHandler mSsoHandler;

    /**
     * Codes for delayed messages to the handler; each timeout is posted with
     * sendEmptyMessageDelayed and removed once the awaited reply arrives, so its case runs only
     * when the reply was late or never came.
     */
    private static final int SET_SENDTIME = 1;
    private static final int REQUEST_TIMEOUT = 2;
    private static final int GETINFO_TIMEOUT = 3;
    private static final int OPEN_AUTHENT = 4;
    private static final int AUTHENTOKEN_TIMEOUT = 5;
    /**
     * Compared with the hours the user enters in checkValue; set to 90 * 24 when the cached expiry
     * is not a number.
     */
    private long remainingtime = -1;/* remaining token validity in hours, -1 if expired */
    /**
     * Polled by the wait thread in AuthDialogListener; false only while the user-name lookup is
     * still pending.
     */
    private boolean isGetInfo = true;

    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Posted once an old token has been revoked, so a new authorization starts right after
            // the dialog closes.
            case OPEN_AUTHENT:
                if (progressdialog != null) {
                    progressdialog.dismiss();
                    progressdialog = null;
                }

                getWeiboTokenAndSend();
                break;
            // Posted 10 s after the start action is sent; handleWeiboSendMessage removes it when a
            // status reply comes while the dialog is open.
            case REQUEST_TIMEOUT:
                if (progressdialog != null) {
                    progressdialog.dismiss();
                    progressdialog = null;
                }

                Toast.makeText(
                        getActivity(),
                        getResources().getString(R.string.weiboshare_requesttimeout),
                        Toast.LENGTH_LONG).show();
                break;
            // Posted by init; re-enables the send button so the user is not left waiting without a
            // status reply.
            case GETINFO_TIMEOUT:
                tips.setText(R.string.weiboshare_getinfotimeout);
                getActivity().setProgressBarIndeterminateVisibility(false);
                sendWeibo.setEnabled(true);
                break;
            // Posted 15 s after the online token check starts; it is the only thing that closes
            // the dialog if that check ends in an I/O or other error.
            case AUTHENTOKEN_TIMEOUT:
                if (progressdialog != null) {
                    progressdialog.dismiss();
                    progressdialog = null;
                }

                Toast.makeText(
                        getActivity(),
                        getResources().getString(
                                R.string.weiboshare_gettokenValidfail),
                        Toast.LENGTH_LONG).show();
                break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setActionTitle(getResources().getString(
                R.string.settingsactivity_sharepicture));

        // Inflated without a parent, so the view is attached by the fragment manager when it is
        // returned.
        View v = inflater.inflate(R.layout.share_preference, null);
        conText = (EditText) v.findViewById(R.id.contenttext);
        continuedhour = (EditText) v.findViewById(R.id.hour);
        continuedText = (EditText) v.findViewById(R.id.Continuedtext);

        sendWeibo = (Button) v.findViewById(R.id.button_sendweibo);
        weiboNameview = (TextView) v.findViewById(R.id.weiboname);
        customDialogOk = (Button) v.findViewById(R.id.custom_dialog_ok);
        customCialogCancel = (Button) v.findViewById(R.id.custom_dialog_cancel);
        tips = (TextView) v.findViewById(R.id.tips);


        // The title-bar spinner stays on until a status reply or the GETINFO_TIMEOUT message turns
        // it off.
        getActivity().setProgressBarIndeterminateVisibility(true);
        mAccessToken = AccessTokenKeeper.readAccessToken(getActivity());


        // Stopping sends the stop action and clears the cached name and enabled flag at once,
        // without waiting for the status reply.
        customCialogCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopPublicWeibo();

                mMemoryCache.removeKey("weibo_name");
                mMemoryCache.removeKey("weibo_enable");
                Toast.makeText(
                        getActivity().getApplicationContext(),
                        getResources()
                                .getString(R.string.weiboshare_stopsend),
                        Toast.LENGTH_LONG).show();
            }
        });

        // The minutes field holds the interval between posts and the hours field the total
        // duration; both are checked before anything is sent.
        customDialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /* Start send Weibo */
                /* Check whether the input is correct or not */
                String hour = continuedhour.getText().toString();
                String min = continuedText.getText().toString();

                String contentString = conText.getText().toString();

                // checkValue takes the minutes first and the hours second; for 10 minutes and 2
                // hours it needs 10 >= 5, 2 <= remainingtime and 10 <= 120, after which the action
                // carries "600" and "7200" seconds.
                if (checkValue(min, hour)) {
                    // The start time is sent in whole seconds since the epoch, the unit
                    // refreshTips reads back.
                    long currenttime = System.currentTimeMillis() / 1000;
                    startPublicWeibo(convertedTime(min),
                            convertedTime(hour, "h"), mToken, contentString,
                            weiboName, expires_time, String.valueOf(currenttime));

                    // The dialog cannot be cancelled, so it stays until an enabled status reply
                    // arrives or REQUEST_TIMEOUT fires after 10 s.
                    progressdialog = ProgressDialog.show(getActivity(), "",
                            getResources()
                                    .getString(R.string.weiboshare_sending),
                            true);
                    progressdialog.setCancelable(false);
                    handler.sendEmptyMessageDelayed(REQUEST_TIMEOUT, 10 * 1000);
                }
            }
        });


        sendWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When an account name is cached, the current token is revoked without waiting for
                // the result and a new authorization starts at once, letting the user switch
                // accounts.
                if (!mMemoryCache.get("weibo_name").isEmpty()) {
                    WeiboParameters params = new WeiboParameters();
                    params.add("access_token", mToken);
                    AsyncWeiboRunner.request("https://api.weibo.com/oauth2/revokeoauth2", params, "POST",
                            new RequestListener() {
                                @Override
                                public void onIOException(IOException arg0) {

                                }

                                @Override
                                public void onError(WeiboException arg0) {

                                }

                                @Override
                                public void onComplete(String arg0) {
                                    LOG.v(arg0);
                                }
                            });
                    getWeiboTokenAndSend();
                    return;
                }
                // A token without a cached name is checked online on a worker thread while a
                // dialog is shown; with no token at all, authorization starts directly.
                if (!mToken.isEmpty()) {
                    progressdialog = ProgressDialog.show(getActivity(), "",
                            getResources().getString(R.string.weiboshare_gettokenValid),
                            true);
                    progressdialog.setCanceledOnTouchOutside(false);
                    progressdialog.setCancelable(true);
                    progressdialog.show();
                    handler.sendEmptyMessageDelayed(AUTHENTOKEN_TIMEOUT, 15 * 1000);
                } else {
                    getWeiboTokenAndSend();
                    return;
                }

                // check whether the cached token is still accepted by weibo
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The token is sent as a query parameter; a JSON reply holding "uid" means
                        // the service accepted it.
                        final String urlpath = "https://api.weibo.com/2/account/get_uid.json?access_token="
                                + mToken;
                        AndroidHttpClient httpClient = null;
                        try {
                            httpClient = AndroidHttpClient.newInstance("");
                            HttpParams httpParameters = httpClient.getParams();
                            // Both timeouts are 5 s, shorter than the 15 s AUTHENTOKEN_TIMEOUT, so
                            // a stalled request ends before the dialog times out.
                            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
                            HttpConnectionParams.setSoTimeout(httpParameters, 5000);
                            URI website = new URI(urlpath);
                            HttpGet getRequest = new HttpGet();
                            getRequest.setURI(website);
                            HttpResponse response = httpClient.execute(getRequest);
                            response.getStatusLine().getStatusCode();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(response
                                    .getEntity().getContent()));
                            String line = "";
                            StringBuilder sb = new StringBuilder();
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                            // A reply without a "uid" member makes getString throw JSONException,
                            // which is handled below as a rejected token.
                            JSONObject jmap = new JSONObject(sb.toString());
                            String uid = jmap.getString("uid");
                            // An accepted token is kept when its expiry is "0" or at least one
                            // hour is left; otherwise it is revoked and authorization is opened
                            // again through OPEN_AUTHENT.
                            if ("0".equals(expires_time) || remainingtime != -1) {
                                if (progressdialog != null) {
                                    progressdialog.dismiss();
                                    progressdialog = null;
                                }
                                LOG.v("token usefull ");
                                // The timeout removal and view update run on the UI thread because
                                // this code is on the worker thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        handler.removeMessages(AUTHENTOKEN_TIMEOUT);
                                        updateView();
                                    }
                                });

                            } else {
                                // Only a completed revoke posts OPEN_AUTHENT; onIOException and
                                // onError do nothing, so in those cases the pending
                                // AUTHENTOKEN_TIMEOUT closes the dialog.
                                WeiboParameters params = new WeiboParameters();
                                params.add("access_token", mToken);
                                AsyncWeiboRunner.request("https://api.weibo.com/oauth2/revokeoauth2", params, "POST",
                                        new RequestListener() {
                                            @Override
                                            public void onIOException(IOException exception) {
                                            }

                                            @Override
                                            public void onError(WeiboException arg0) {
                                            }

                                            @Override
                                            public void onComplete(String response) {
                                                LOG.v("remove token ");
                                                handler.removeMessages(AUTHENTOKEN_TIMEOUT);
                                                handler.sendEmptyMessage(OPEN_AUTHENT);
                                            }
                                        });
                                LOG.d("cancel authentication");
                            }
                            LOG.v("uid " + uid);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            // A token the service rejects lands here, so the dialog is closed and
                            // a new authorization is started on the UI thread.
                            if (progressdialog != null) {
                                progressdialog.dismiss();
                                progressdialog = null;
                            }

                            LOG.v("token unusefull ");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    handler.removeMessages(AUTHENTOKEN_TIMEOUT);
                                    getWeiboTokenAndSend();
                                }
                            });
                        } catch (Exception e) {
                            // Other failures are only printed, and the dialog stays open until
                            // AUTHENTOKEN_TIMEOUT fires.
                            e.printStackTrace();
                        } finally {
                            // The HTTP client is closed on every path, including after exceptions.
                            if (httpClient != null)
                                httpClient.close();
                        }
                    }
                }).start();
            }
        });

        // init runs after all views are bound, since it writes to them and disables the send
        // button.
        init();

        return v;
    }

    /**
     * Loads every cached Weibo value, disables sending until a status reply arrives, and asks for
     * that reply with a 10 s timeout. When the cached flag is "1" the last known name and schedule
     * are shown at once; that path parses weibo_token_time with Long.parseLong, so it needs a
     * number there.
     */
    public void init() {
        // read or get value from butler
        mMemoryCache = getMemoryCache();
        mToken = mMemoryCache.get("weibo_token");
        weiboName = mMemoryCache.get("weibo_name");
        intervalTime = mMemoryCache.get("weibo_interval");
        enable = mMemoryCache.get("weibo_enable");
        expires_time = mMemoryCache.get("weibo_token_time");
        weibo_text = mMemoryCache.get("weibo_text");
        cycleTime = mMemoryCache.get("weibo_cycle");
        start_time = mMemoryCache.get("weibo_start_time");

        sendWeibo.setEnabled(false);
        requestWeiboInfo();
        handler.sendEmptyMessageDelayed(GETINFO_TIMEOUT, 10 * 1000);
        if ("1".equals(enable)) {// weibo is sending
            handler.removeMessages(GETINFO_TIMEOUT);
            getActivity().setProgressBarIndeterminateVisibility(false);

            weiboNameview.setText(weiboName);
            long currentTime = System.currentTimeMillis();
            remainingtime = getRemainingTime(currentTime,Long.parseLong(expires_time));
            refreshTips(sec2Min(intervalTime), start_time);

        }
    }

    /**
     * Cuts both times to whole hours (milliseconds for now, seconds for the expiry) and subtracts
     * them. For now = 3,600,000,000 ms, which is 1000 h, and expiry 3,610,800 s, which is 1003 h,
     * the result is 3. The difference is a whole number, so the test keeps results of 1 or more
     * and turns 0 or below into -1.
     */
    private long getRemainingTime(long currentTime,long expires_time) {
        long remainingTime;
        currentTime = currentTime / (1000 * 60 * 60);
        expires_time = expires_time/3600;

        remainingTime = expires_time - currentTime;
        if (!(remainingTime > 0.5)) {
            remainingTime = -1;
        }
        return remainingTime;
    }

    /**
     * Shows when the current run ends: the start seconds plus weibo_cycle seconds, formatted in
     * 12-hour time, so start 1000 and cycle 7200 give the date at 8200 s. It also fills both input
     * fields, and returns without change when the interval or the start_time field is empty.
     */
    private void refreshTips(String intervalTime, String startTimeValue) {
        if ((intervalTime == null || intervalTime.isEmpty())
                || (start_time == null || start_time.isEmpty())) {
            LOG.w("Wrong argument " + "intervalTime: " + intervalTime + " start_time: "
                    + start_time);
            return;
        }
        LOG.v("Wrong argument " + "intervalTime: " + intervalTime + " start_time: "
                + start_time);
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy/MM/dd hh:mm");
        String date = formatter.format(new Date(Long.parseLong(startTimeValue)
                * 1000 + Long.parseLong(cycleTime) * 1000));
        int time_day = Integer.parseInt(intervalTime);
        String str = getResources().getString(R.string.weiboshare_time);
        str = String.format(str,"" + date);

        // Integer division drops part hours, so a cycle of 5400 s shows as "1".
        String h = Integer.toString((int) (Long.parseLong(cycleTime) / 3600));
        continuedText.setText(intervalTime);
        continuedhour.setText(h);
        tips.setText(str);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Starts Weibo authorization through SsoHandler; the result reaches AuthDialogListener, either
     * directly or through onActivityResult when another activity handles the sign-in.
     */
    private void getWeiboTokenAndSend() {
        SystemUtility.clearCookies(getActivity().getApplicationContext());
        mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://redirect.example");
        mSsoHandler = new SsoHandler(getActivity(), mWeibo);
        mSsoHandler.authorize(new AuthDialogListener());
    }

    /**
     * Passes activity results to the SsoHandler so a sign-in done in another activity completes;
     * nothing is forwarded before an authorization has started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Puts the cached schedule and text into the inputs; parsing needs weibo_cycle to be numeric.
     */
    private void updateView() {
        String h = Integer.toString((int) (Long.parseLong(cycleTime) / 3600));
        continuedhour.setText(h);
        conText.setText(weibo_text);
        continuedText.setText(sec2Min(intervalTime));
    }

    /**
     * Takes interval minutes and duration hours in that order, shows a toast and returns false at
     * the first rule broken. The rules are: both fields filled; hours without a leading zero,
     * which rejects "0" and "05"; at least 5 minutes and no more hours than remainingtime, so a
     * remainingtime of -1 fails every input; an interval no longer than the whole duration. For 90
     * minutes and 1 hour the last rule fails, since 90 > 60.
     */
    private boolean checkValue(String intervalTime, String continuedTime) {

        if (intervalTime == null || continuedTime == null
                || "".equals(intervalTime)
                || "".equals(continuedTime)) {
            Toast.makeText(
                    getActivity().getApplicationContext(),
                    getResources().getString(R.string.weiboshare_checkvalue1),
                    Toast.LENGTH_LONG).show();
            return false;
        } else if (continuedTime.startsWith("0")) {
            Toast.makeText(
                    getActivity().getApplicationContext(),
                    getResources().getString(R.string.weiboshare_checkvalue2),
                    Toast.LENGTH_LONG).show();
            return false;
        } else {
            int interval = Integer.parseInt(intervalTime);
            int continued = Integer.parseInt(continuedTime);

            if (interval < 5 || continued > remainingtime) {
                Toast.makeText(
                        getActivity().getApplicationContext(),
                        getResources().getString(
                                R.string.weiboshare_checkvalue3),
                        Toast.LENGTH_LONG).show();
                return false;
            }
            if ((interval) > (continued) * 60) {
                Toast.makeText(
                        getActivity().getApplicationContext(),
                        getResources().getString(
                                R.string.weiboshare_checkvalue4),
                        Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    /* minutes to seconds */
    private String convertedTime(String time) {
        int mTime = Integer.parseInt(time);
        mTime = mTime * 60;

        return String.valueOf(mTime);
    }

    /* hour to seconds */
    private String convertedTime(String time, String enableHour) {
        long mTime = Long.parseLong(time);
        mTime = mTime * 60 * 60;
        return String.valueOf(mTime);
    }

    /* seconds to minute */
    private String sec2Min(String time) {
        if (!isNumeric(time)) {
            return "";
        }

        int mTime = (int) Long.parseLong(time);
        mTime = mTime / (60);

        return mTime == 0 ? "" : String.valueOf(mTime);
    }

    /* seconds to hour */
    private String sec2Hour(String time) {
        if (!isNumeric(time)) {
            return "";
        }

        int mTime = (int) Long.parseLong(time);
        mTime = mTime / (60 * 60);

        return mTime == 0 ? "" : String.valueOf(mTime);
    }

    /**
     * Packs the schedule into the start action, with all times in seconds. Empty post text is sent
     * as a single space.
     */
    private void startPublicWeibo(String IntervalTime, String ContinuedTime,
            String token, String weibo_text, String weiboName,
            String expires_time, String startTime) {

        Bundle bundle = new Bundle();
        bundle.putString("access_token", token);
        bundle.putString("frequecy_seconds", IntervalTime);
        bundle.putString("length_seconds", ContinuedTime);
        bundle.putString("string", "".equals(weibo_text) ? " " : weibo_text);
        bundle.putString("name", weiboName);
        bundle.putString("token_time", expires_time);
        bundle.putString("start_time", startTime);

        String msg = BcpMessage.buildActionMessage("start_weibo", bundle);
        doSendChat(msg, "sina_weibo");
    }

    /* stop to send Weibo */
    private void stopPublicWeibo() {
        String msgbody = BcpMessage.buildActionMessage("stop_weibo");
        doSendChat(msgbody, "sina_weibo");
    }

    /**
     * The reply is not returned here; it comes back later as a WeiboEvent.
     */
    private void requestWeiboInfo() {
        String msgbody = BcpMessage.buildActionMessage("status_weibo");
        doSendChat(msgbody, "sina_weibo");
    }

    /**
     * Hands the decoded XML of each WeiboEvent to handleWeiboSendMessage.
     */
    public void onEventMainThread(WeiboEvent event) {
        String decoded_xml = event.getDecodedXml();
        handleWeiboSendMessage(decoded_xml);
    }

    /**
     * Walks the reply XML, skips the "response" wrapper, and stores each other element's text
     * under "weibo_" plus its tag, so <cycle>7200</cycle> becomes weibo_cycle = "7200". It then
     * reloads the fields, recomputes remainingtime and updates the views for the enabled or
     * stopped state.
     */
    private void handleWeiboSendMessage(String decoded_xml) {
        String name = null, value = null;
        try {
            XmlPullParser xpp = getParser(decoded_xml);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    LOG.v("Start document");
                } else if (eventType == XmlPullParser.START_TAG) {
                    name = xpp.getName();

                    if ("response".equals(name))
                        ;
                    else {
                        // nextText reads the element's text and moves the parser to its end tag.
                        value = xpp.nextText();
                        // An element whose text is "OK" in any case marks the reply as an
                        // acknowledgement, so a fresh status is requested and the rest of the
                        // reply is ignored; any open dialog waits for that next status.
                        if ("OK".equalsIgnoreCase(value)) {
                            requestWeiboInfo();
                            return;
                        }
                        LOG.v("weibo send info " + name);
                        mMemoryCache.set("weibo_" + name, value);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    LOG.v("End tag " + xpp.getName());
                }
                eventType = xpp.next();
            }
            cycleTime = mMemoryCache.get("weibo_cycle");
            intervalTime = mMemoryCache.get("weibo_interval");
            expires_time = mMemoryCache.get("weibo_token_time");
            mToken = mMemoryCache.get("weibo_token");
            weibo_text = mMemoryCache.get("weibo_text");
            enable = mMemoryCache.get("weibo_enable");
            start_time = mMemoryCache.get("weibo_start_time");

            sendWeibo.setEnabled(true);
            getActivity().setProgressBarIndeterminateVisibility(false);
            if (expires_time != null && isNumeric(expires_time)) {
                long currentTime = System.currentTimeMillis();
                remainingtime = getRemainingTime(currentTime,
                        Long.parseLong(expires_time));
            } else {
                // With no numeric expiry the user may choose up to 2160 hours, which is 90 days.
                remainingtime = 90 * 24;
                LOG.d("default time");
            }

            // The "1" flag means posting is running, so the end time is shown and an open start
            // dialog is closed with a success message.
            if ("1".equals(enable)) {
                weiboName = mMemoryCache.get("weibo_name");
                weiboNameview.setText(weiboName);
                refreshTips(sec2Min(intervalTime), start_time);

                if (progressdialog != null) {
                    progressdialog.dismiss();
                    progressdialog = null;
                    handler.removeMessages(REQUEST_TIMEOUT);
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            getResources().getString(
                                    R.string.weiboshare_setsuccess),
                            Toast.LENGTH_LONG).show();

                }

            } else {
                // In the stopped state the name is shown only when one is cached, leaving any
                // earlier text otherwise.
                weiboName = mMemoryCache.get("weibo_name");
                tips.setText(R.string.weiboshare_time_stop);
                if (weiboName != null && !weiboName.isEmpty()) {
                    weiboNameview.setText(weiboName);
                }

                if (progressdialog != null) {
                    progressdialog.dismiss();
                    progressdialog = null;
                    handler.removeMessages(REQUEST_TIMEOUT);
                }
            }
            // updateView parses weibo_cycle, so a reply without a numeric cycle ends in a
            // NumberFormatException here.
            handler.removeMessages(GETINFO_TIMEOUT);
            updateView();
            LOG.v("End document");
        } catch (XmlPullParserException e) {
            LOG.v("Failed to parse");
            e.printStackTrace();
        } catch (IOException e) {
            LOG.v("Failed to open");
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dropping every pending message stops timeouts from touching views and dialogs after the
        // fragment has stopped.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Receives the result of authorization, finds the account's name and stores token, name and
     * expiry in the cache.
     */
    class AuthDialogListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            mToken = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            String uid = values.getString("uid");
            // The expiry of this token is later divided by 1000, giving whole seconds for
            // weibo_token_time.
            mAccessToken = new Oauth2AccessToken(mToken, expires_in);
            weiboName = values.getString("userName");
            // Nothing is waited for below unless the lookup is started.
            isGetInfo = true;

            // Without a name in the result it is fetched with UsersAPI by uid, which
            // Long.parseLong requires to be numeric.
            if (weiboName == null || "".equals(weiboName)) {
                progressdialog = ProgressDialog.show(getActivity(), "",
                        getResources().getString(R.string.weiboshare_getweiboinfo),
                        true);
                progressdialog.setCancelable(false);
                isGetInfo = false;
                UsersAPI mUserApi = new UsersAPI(mAccessToken);
                mUserApi.show(Long.parseLong(uid), new RequestListener() {
                    @Override
                    public void onIOException(IOException arg0) {
                    }

                    // A failed lookup leaves isGetInfo false, so the wait thread gives up on its
                    // own and shows the timeout message.
                    @Override
                    public void onError(WeiboException arg0) {
                    }

                    @Override
                    public void onComplete(String arg0) {
                        try {
                            LOG.v("have not weibo apk");
                            JSONObject jsonObject = new JSONObject(arg0);
                            weiboName = jsonObject.getString("screen_name");
                            isGetInfo = true;
                        } catch (Exception e) {
                        }
                    }
                });
            }

            // The wait and what follows run on a thread of their own, so the main thread stays
            // free and draws the progress dialog.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // wait a few seconds for the user info request
                    int count = 0;
                    // The count is checked before it grows, so the loop ends after seven
                    // one-second sleeps if the lookup never completes; an interrupted sleep goes
                    // round again without counting.
                    while (isGetInfo == false) {
                        try {
                            Thread.sleep(1000);
                            if (count > 5) {
                                break;
                            }
                            count++;
                            continue;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (progressdialog != null) {
                        progressdialog.dismiss();
                        progressdialog = null;
                    }

                    // With still no name, nothing is cached and only a timeout message is shown.
                    if (weiboName == null || "".equals(weiboName)) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), getResources().getString(
                                        R.string.weiboshare_getweibotimeout), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        // Token, name and expiry are cached together so init, the token check and
                        // checkValue all see the same account.
                        expires_time = String.valueOf(mAccessToken.getExpiresTime() / 1000);

                        mMemoryCache.set("weibo_token", mToken);
                        mMemoryCache.set("weibo_name", weiboName);
                        mMemoryCache.set("weibo_token_time", expires_time);

                        long currentTime = System.currentTimeMillis();
                        remainingtime = getRemainingTime(currentTime, Long.parseLong(expires_time));

                        // Views are updated through runOnUiThread because this runs on the wait
                        // thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Clears the inputs and shows the stopped state, since a new token
                                // does not itself start posting.
                                tips.setText(R.string.weiboshare_time_stop);
                                weiboNameview.setText(mMemoryCache.get("weibo_name"));
                                continuedhour.setText("");
                                continuedText.setText("");
                            }
                        });
                    }
                }
            }).start();
        }

        @Override
        public void onError(WeiboDialogError e) {
            // Authorization errors, cancels and exceptions only show a toast; no cached value
            // changes.
            Toast.makeText(getActivity().getApplicationContext(),
                    "Auth error : " + e.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(getActivity().getApplicationContext(), "Auth cancel",
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(getActivity().getApplicationContext(),
                    "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }
    }
}
