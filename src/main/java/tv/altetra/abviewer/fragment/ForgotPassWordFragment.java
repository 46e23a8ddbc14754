package tv.altetra.abviewer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionArgumentValue;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceId;

import tv.altetra.abviewer.WifiAdmin;
import tv.altetra.rinch.R;
import tv.altetra.upnp.UPnPService;
import tv.altetra.utils.Log;

/**
 * Looks up a camera by the name typed in, among the keys of UPnPService.deviceMap, and asks that
 * device for its password over UPnP. While the fragment is started it also tries to get the phone
 * onto Wi-Fi, since the device map is filled from the local network.
 */
public class ForgotPassWordFragment extends ManagerBaseFragment
{
    private static final Log LOG = Log.getLog();

    private Button reset_btn;

    private Button cancel_btn;

    private View customView;

    private EditText cameraName;

    private AndroidUpnpService upnpService;

    private Device altetraDevice;

    private TextView pwd;

    private boolean waiting_for_wifi;

    private ConnectivityManager connectivityManager;

    private ProgressDialog wait_wifi_dialog;

    private Dialog dialog;

    private static final int CONNECT_FAILED = 0;

    /**
     * upnpService is non-null only between onServiceConnected and onServiceDisconnected. Before
     * the bind completes, getPassword fails on the null field and checkCameraName catches it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            upnpService = (AndroidUpnpService) service;
        }

        public void onServiceDisconnected(ComponentName className)
        {
            upnpService = null;
        }
    };

    public ForgotPassWordFragment()
    {
    }

    public ForgotPassWordFragment(String mJid)
    {
        this.mJid = mJid;
    }

    private String mJid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LOG.v("EditeAccountFragment onCreateView");
        customView = inflater.inflate(R.layout.resetpassword, null);
        
        this.setActionTitle(this.getResources().getString(R.string.edite_title));
        initView();
        return customView;
    }

    private void initView()
    {
        reset_btn = (Button)customView.findViewById(R.id.ok_btn);
        cancel_btn = (Button)customView.findViewById(R.id.cancel_btn);
        cameraName = (EditText)customView.findViewById(R.id.cameraname);
        pwd = (TextView)customView.findViewById(R.id.password_text);
        reset_btn.setOnClickListener(getPasswordListener);
        cancel_btn.setOnClickListener(mCancel);
        cameraName.setText(mJid);
        cameraName.addTextChangedListener(new TextWatcher()
                {
                    
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        // Clears any shown password as soon as the name changes, so a password is
                        // never shown next to a different camera name.
                        pwd.setText("");
                    }
                    
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }
                    
                    @Override
                    public void afterTextChanged(Editable s)
                    {
                    }
                });

        
    }
    private View.OnClickListener getPasswordListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try
            {
                String name = cameraName.getText().toString();
                checkCameraName(name);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };
    private View.OnClickListener mCancel = new View.OnClickListener()
    {
        
        @Override
        public void onClick(View v)
        {
            onBack();
        }
    };
    /**
     * check whether the camera exists in the UPnP device map
     */
    private void checkCameraName(String name)
    {
        // An empty name shows a reminder and skips the lookup. Any other name must equal a map key
        // exactly, including case.
        if (!"".equals(name))
        {

            for (String key : UPnPService.deviceMap.keySet())
            {
                if (name.equals(key))
                {
                    altetraDevice = UPnPService.deviceMap.get(key);
                    try
                    {
                        getPassword(altetraDevice);
                        // Returning here is what keeps the "camera not found" dialog from
                        // appearing after a successful request.
                        return;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // Reached when no key matches, and also when getPassword threw for the matching key,
            // because map keys are unique and the loop then finds nothing else.
            showDialog();
        }
        else
        {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.remind)
                    .setMessage(R.string.resetpassword_devicenum)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Bound on the application context and unbound on that same context in onDestroy. The two
        // calls must use the same context or unbinding throws.
        getActivity().getApplicationContext().bindService(new Intent(getActivity(), UPnPService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        // Paired with unregisterReceiver in onDestroy. Moving either call to another lifecycle
        // method needs the other moved too.
        getActivity().registerReceiver(connectionReceiver, intentFilter);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reset on every start so the polling thread below runs again after a restart.
        waiting_for_wifi = true;
        connectivityManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNet = connectivityManager.getActiveNetworkInfo();
        WifiManager wifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
        final WifiAdmin wifiAdmin = new WifiAdmin(getActivity());

        if (!wifiManager.isWifiEnabled())
        {
            wifiManager.setWifiEnabled(true);
            wait_wifi_dialog = ProgressDialog.show(this.getActivity(), "", this.getResources()
                    .getString(R.string.open_wifi), true);
            // Starts a 10 s timeout (10 * 1000 ms). The receiver cancels it if Wi-Fi connects
            // first; otherwise the handler shows the "connect Wi-Fi" dialog.
            handler.sendEmptyMessageDelayed(CONNECT_FAILED, 10 * 1000);
            // Polls the scan results every 500 ms. The thread ends only once at least one network
            // is found; it never touches the dialog.
            new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                    // poll the scan results until at least one network shows up
                    do
                    {
                        SystemClock.sleep(500);
                        String[] ssids = wifiAdmin.getScanResult();
                        if (ssids.length != 0)
                        {
                            waiting_for_wifi = false;
                        }
                    } while (waiting_for_wifi);
                }
            }).start();
        }
        else if (!connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()
                && (activeNet == null || activeNet.getType() != ConnectivityManager.TYPE_WIFI))
        {

            // Wi-Fi is enabled but neither connected nor the active network, so the user is sent
            // to the system settings.
            new AlertDialog.Builder(getActivity()).setTitle(R.string.remind).setMessage(R.string.connectwifi)
                    .setCancelable(true)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            startActivity(new Intent("android.settings.SETTINGS"));

                        }
                    })
                    .show();
        }
    }

    @Override
    public void onDestroy()
    {
        // Runs before super.onDestroy, while getActivity() is still non-null.
        getActivity().unregisterReceiver(connectionReceiver);
        getActivity().getApplicationContext().unbindService(serviceConnection);
        super.onDestroy();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Dialogs are closed on stop so none outlives the activity window. Clearing dialog also
        // lets showDialog create a new one later.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        if (wait_wifi_dialog != null && wait_wifi_dialog.isShowing()) {
            wait_wifi_dialog.dismiss();
            wait_wifi_dialog = null;
        }
        // Drops a pending CONNECT_FAILED so its dialog cannot appear after the fragment has
        // stopped.
        handler.removeCallbacksAndMessages(null);
    }

    public void getPassword(Device device) throws Exception
    {
        // The service id, the action name and the "Password" output must match the camera's UPnP
        // description. If the service or action is absent, the next lines fail and the caller
        // catches the exception.
        Service testService = device.findService(new UDAServiceId("ppcamcontrol1"));
        Action getPasswordAction = testService.getAction("GetPassword");

        ActionInvocation getPasswordInvocation = new ActionInvocation(getPasswordAction);
        ActionCallback getPasswordCallback = new ActionCallback(getPasswordInvocation)
        {

            @Override
            public void success(ActionInvocation invocation)
            {
                // success runs on a Cling worker thread, so the view is updated through
                // runOnUiThread.
                final ActionArgumentValue password = invocation.getOutput("Password");

                LOG.v("Get password succeeded");

                final Activity activity = getActivity();
                // The fragment may have been detached while the request was in flight; the result
                // is then dropped.
                if (activity == null)
                {
                    return;
                }
                activity.runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        pwd.setText(password.toString());
                    }
                });

            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg)
            {
                // A failure is only logged; the password field stays empty.
                LOG.e("Failed to get password");
            }

        };

        // Asynchronous: this returns at once, and the result arrives later in success or failure.
        upnpService.getControlPoint().execute(getPasswordCallback);

    }

    private void showDialog() {
        // Only one "not found" dialog exists at a time; pressing OK clears the field so the next
        // miss shows it again.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.show();
            // The custom layout is set after show(), once the AlertDialog has built its own
            // content, which it would otherwise put back over update_dialog.
            Window window = dialog.getWindow();
            window.setContentView(R.layout.update_dialog);

            Button okBtn = (Button) window.findViewById(R.id.custom_dialog_ok);
            TextView text = (TextView) window.findViewById(R.id.remind_text);
            text.setText(R.string.resetpassword_notfindcamera);
            okBtn.setText(R.string.confirm);

            okBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    dialog = null;
                }
            });
        }
    }

    /**
     * Handles the Wi-Fi timeout. The dialog is not cancelable, so the user must confirm, which
     * opens the system settings.
     */
    Handler handler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
            case CONNECT_FAILED:
                if (wait_wifi_dialog != null)
                {
                    wait_wifi_dialog.dismiss();
                    wait_wifi_dialog = null;
                }

                new AlertDialog.Builder(getActivity()).setTitle(R.string.remind).setMessage(R.string.connectwifi)
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                startActivity(new Intent("android.settings.SETTINGS"));
                            }
                        })
                        .show();
                break;
            }
        };
    };
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Called on every Wi-Fi network state change but acts only once Wi-Fi is connected: it
            // closes the progress dialog and cancels the timeout.
            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
            {
                if (wait_wifi_dialog != null)
                {
                    wait_wifi_dialog.dismiss();
                    wait_wifi_dialog = null;
                }
                handler.removeMessages(CONNECT_FAILED);
            }

        }
    };
}
