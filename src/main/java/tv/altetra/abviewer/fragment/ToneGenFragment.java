package tv.altetra.abviewer.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Timer;
import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.MainApplication;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;

public class ToneGenFragment extends WirelessBaseFragment {

    String dtmf_key ;
    String dtmf_ssid ;

    private static final Log LOG = Log.getLog();
    private TextView txt_show;
    private Spinner spinner;
    ArrayAdapter<String> adapter;
    private EditText editTone;
    private Button btnSend;
    String[] m={};
    private AudioTrack mAudioTrack;
    private int currentVolume;
    private AudioManager mAudioManager;
    static byte [][]pcm_data;
    private String mUsername;
    private String mPassword;
    private TextView view; 

    protected MainApplication mApp;

    String drmf_hexstr="3d"; 
    
    int time=3;
    ProgressDialog mDialog;
    boolean is_quit = false;
    
    private ProgressDialog wait_wifi_dialog ;
    private Timer timer;
    
    private static final int WAITE_TEN_SECONDS = 0;
    private static final int SEARCH_FAILED = 1;
    public static final int XMPP_SERVER_PORT = 5222;
    private Dialog build;
    
    /**
     * Both handlers are created with the no-argument Handler constructor, so they bind to the
     * looper of the thread that builds the fragment and run their dialog code on that thread.
     */
    private Handler NoticeHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
	            // Update the progress text and arm the login timeout
	            case WAITE_TEN_SECONDS:
	            	mDialog.setMessage(getResources().getString(R.string.tonegen_progressdialog_message2));
	            	// Message 0 reaches loginTimeoutHandler 50000 ms later, which is 50 seconds.
	            	// Nothing here removes it, so it fires even if the login has already finished.
	            	loginTimeoutHandler.sendEmptyMessageDelayed(0,50000);
	                break;

	            // No Wi-Fi: ask the user to open the system settings
	            case SEARCH_FAILED:
	            	if(wait_wifi_dialog != null){
	            		wait_wifi_dialog.dismiss();
	            		wait_wifi_dialog = null;
	            	}
	            	new AlertDialog.Builder(getActivity()).setTitle(R.string.remind)
	            	.setMessage(R.string.connectwifi).setCancelable(false)
					.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Settings.ACTION_SETTINGS));
						}
					}).show();
	                break;
            }
        }
    };
       
    private Handler loginTimeoutHandler = new Handler(){
    	@Override
        public void handleMessage(Message msg) {
    		// Each timeout closes the progress dialog. Any earlier reminder dialog is closed too,
    		// so only one is ever showing.
    		if(mDialog != null){
    			mDialog.dismiss();
    		}
    		if(build != null)
    		{
    			build.dismiss();
    			build = null;
    		}
    		build = new Dialog(getActivity(),R.style.dialog);
    		build.show();
    		
    		Window window = build.getWindow();
    		// Window size and content are set after show(); the buttons are looked up only once
    		// the layout is in place.
    		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    		window.setContentView(R.layout.custom_dialog);
    		Button cancelBtn = (Button)window.findViewById(R.id.custom_dialog_cancel);
    		Button okBtn = (Button)window.findViewById(R.id.custom_dialog_ok);
    		TextView information = (TextView) window.findViewById(R.id.remind_text);
    		information.setText(R.string.dtmf_progressdialog_message);
    		cancelBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				build.dismiss();
			}
    		});
    		okBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// This cast assumes the host activity is a MainActivity. Any other host throws
					// ClassCastException here.
					MainActivity ma = (MainActivity) getActivity();
					ma.startManager();
					build.dismiss();	
				}
        	});
    	}
    	
    };
    private boolean isPlay = false;
    Handler playbackHandler = new Handler();
    // Counts down once per second in the progress dialog
    Runnable playbackRunnable = new Runnable(){
    	@Override
    	public void run(){
    		time--;
    		
    		if(time == 0)
    		{
    			time = 3;
    			mDialog.setMessage(getResources().getString(R.string.tonegen_progressdialog_message));
    			// There is no repost on this branch, so the countdown stops here. The
    			// removeCallbacks call also drops any copy that is still pending.
    			playbackHandler.removeCallbacks(playbackRunnable);
    		}
    			
    		else{
    			mDialog.setMessage(time+getResources().getString(R.string.tonegen_progressdialog_message1));
    			playbackHandler.postDelayed(playbackRunnable, 1000);
    		}
    	}
    };
}
