/*
 * Sends Wi-Fi credentials to a nearby device as sound. The user picks a scanned SSID in the
 * spinner and types a key; the send button builds a hex string from them and plays each of its
 * characters as a precomputed DTMF tone through an AudioTrack on a worker thread. While the tones
 * play, a progress dialog counts down from 3 on the main thread. When playback ends without a back
 * press, NoticeHandler fires 10 s later and arms a 50 s login timeout. If onCameraOnline reports
 * the cached username first, the dialog and timeout are dropped, the timezone is sent and live
 * video starts; onStart scans Wi-Fi and lowers the music volume, and onStop restores it and clears
 * all pending handler work.
 */
package tv.altetra.abviewer.fragment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;

import tv.altetra.abviewer.BcpMessage;
import tv.altetra.abviewer.Hex;
import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.MainApplication;
import tv.altetra.abviewer.WifiAdmin;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;

public class ToneGenFragment extends WirelessBaseFragment {

    String dtmf_key ;
    /**
     * Stays null until the spinner reports a selection, and the send button does nothing while it
     * is null.
     */
    String dtmf_ssid ;

    private static final Log LOG = Log.getLog();
    private TextView txt_show;
    private Spinner spinner;
    ArrayAdapter<String> adapter;
    private EditText editTone;
    private Button btnSend;
    String [] scanSsids = new String[0];
    private AudioTrack mAudioTrack;
    private int currentVolume;
    private AudioManager mAudioManager;
    /**
     * One DTMF tone per hex digit (0-9 and A-D as on the keypad, E = '*', F = '#'): 50 ms of
     * 8 kHz mono 16-bit little-endian PCM, the AudioTrack's format.
     */
    static byte [][]pcm_data = new byte[16][800];
    static {
        int[] rows = {697, 770, 852, 941};
        int[] cols = {1209, 1336, 1477, 1633};
        // keypad position (row * 4 + column) of each hex digit
        int[] keys = {13, 0, 1, 2, 4, 5, 6, 8, 9, 10, 3, 7, 11, 15, 12, 14};
        // Worked example for digit 0: keys[0] is 13, so the row is 13 / 4 = 3 (941 Hz) and the
        // column is 13 % 4 = 1 (1336 Hz).
        for (int d = 0; d < 16; d++) {
            // 400 samples of two bytes each fill the 800-byte row, giving 50 ms at 8000 samples
            // per second.
            for (int i = 0; i < 400; i++) {
                double t = 2 * Math.PI * i / 8000;
                // Each sine has amplitude 12000, so their sum stays within ±24000 and the cast to
                // short never wraps.
                short s = (short) (12000 * (Math.sin(rows[keys[d] / 4] * t) + Math.sin(cols[keys[d] % 4] * t)));
                // Low byte first, then high byte, as 16-bit PCM expects.
                pcm_data[d][2 * i] = (byte) s;
                pcm_data[d][2 * i + 1] = (byte) (s >> 8);
            }
        }
    }
    private String mUsername;
    private String mPassword;
    private TextView view; 

    protected MainApplication mApp;

    /**
     * Rebuilt from "3d" on every send, so earlier payloads never carry over.
     */
    String dtmf_hexstr="3d"; 
    
    /**
     * Seconds shown in the countdown; reset to 3 when it reaches zero or when back is pressed.
     */
    int time=3;
    ProgressDialog mDialog;
    /**
     * Set by the back key or onStop and read by the tone thread to stop writing and to skip
     * scheduling NoticeHandler; the thread clears it once playback ends.
     */
    boolean is_quit = false;
    
    private ProgressDialog wait_wifi_dialog ;
    private Timer timer;
    
    private static final int WAITE_TEN_SECONDS = 0;
    private static final int SEARCH_FAILED = 1;
    public static final int XMPP_SERVER_PORT = 5222;
    private Dialog build;
    
    private Handler NoticeHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
	            // Update the progress text and arm the login timeout
	            case WAITE_TEN_SECONDS:
	            	mDialog.setMessage(getResources().getString(R.string.tonegen_progressdialog_message2));
	            	// Together with the 10 s delay that brought this message, the timeout dialog
	            	// appears 60 s after the last tone unless onCameraOnline removes it first.
	            	loginTimeoutHandler.sendEmptyMessageDelayed(0,50000);
	                break;

	            // No Wi-Fi: ask the user to open the system settings
	            case SEARCH_FAILED:
	            	if(wait_wifi_dialog != null){
	            		wait_wifi_dialog.dismiss();
	            		wait_wifi_dialog = null;
	            	}
	            	// Not cancelable, so only the confirm button closes it, and that button opens
	            	// the system settings.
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
    		if(mDialog != null){
    			mDialog.dismiss();
    		}
    		// Any earlier dialog held in build is dismissed first, so at most one of these dialogs
    		// is held at a time.
    		if(build != null)
    		{
    			build.dismiss();
    			build = null;
    		}
    		build = new Dialog(getActivity(),R.style.dialog);
    		build.show();
    		
    		Window window = build.getWindow();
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
					// The cast requires the host activity to be a MainActivity.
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
    		// Trace: posted 1 s after the send, runs show 2 and then 1, and the third run hits 0,
    		// restores 3, shows the final message and stops reposting, which spans the tone
    		// thread's 3 s sleep.
    		time--;
    		
    		if(time == 0)
    		{
    			time = 3;
    			mDialog.setMessage(getResources().getString(R.string.tonegen_progressdialog_message));
    			playbackHandler.removeCallbacks(playbackRunnable);
    		}
    			
    		else{
    			mDialog.setMessage(time+getResources().getString(R.string.tonegen_progressdialog_message1));
    			playbackHandler.postDelayed(playbackRunnable, 1000);
    		}
    	}
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setActionTitle(getResources().getString(R.string.wifi_title));
		
		View v = inflater.inflate(R.layout.tone_gen, null);
		btnSend = (Button)v.findViewById(R.id.btnSend);
		editTone = (EditText)v.findViewById(R.id.editTone);
		spinner = (Spinner) v.findViewById(R.id.Spinner);
		view = (TextView) v.findViewById(R.id.spinnerText);
		txt_show = (TextView)v.findViewById(R.id.keyText);
		
		mUsername = getCache().getUsername();
		mPassword = getCache().getPassword();
		is_quit = false;
		
		if(mApp == null)
		{
			mApp = (MainApplication)getActivity().getApplication();
		}

		// Matches the format of pcm_data: 8 kHz, mono, 16-bit.
		int sampleRate = 8000;
		int bufferSize;
		bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		LOG.d("bufferSize = " + bufferSize);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, 
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

	    mAudioTrack.setStereoVolume(1.0f, 1.0f);//设置当前音量大小
	    mAudioTrack.setPlaybackRate(sampleRate);
	    
	    txt_show.setText(R.string.tonegen_wifipwd);
		
		btnSend.setOnClickListener(new OnClickListener() {

			
			@Override
			public void onClick(View v) {
				LOG.d("onClick input length = " + editTone.getText().length());
				
				// With no SSID selected the click is ignored.
				if(dtmf_ssid != null){
					String key = editTone.getText().toString();
					Hex hex = new Hex();
					
					// Tone payload: "3d" + hex(SSID) + "2F" + hex(key) + "00"
					String hexSSID = hex.encodeHexStr(dtmf_ssid.getBytes());
					LOG.d("hexSSID = " + hexSSID);
					dtmf_hexstr = "3d";
					dtmf_hexstr += hexSSID;
					dtmf_hexstr += "2F";

					String hexKey = hex.encodeHexStr(key.getBytes());
					LOG.d("hexKey length = " + hexKey.length());
					dtmf_hexstr += hexKey;
					dtmf_hexstr += "00";//hex end
					LOG.d("DTMF hexAll length = " + dtmf_hexstr.length());
					// The track is started before any write; in stream mode each write then queues
					// its bytes for playback.
					mAudioTrack.play();
					isPlay = true;
					
					final char[] strChar = dtmf_hexstr.toCharArray();
					Thread toneThread = new Thread() {
						@Override
						public void run() {
							// The countdown goes to playbackHandler, whose Runnable runs on the
							// thread that created the fragment, while this thread sleeps 3 s so
							// tones start only after the countdown ends.
							Looper.prepare();
							try {
								playbackHandler.postDelayed(playbackRunnable, 1000);
								Thread.sleep(3000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}

							for(int i = 0; i < strChar.length; i++) {
								char tmp = strChar[i];
								
								// The switch only logs. The index comes from parsing in base 16,
								// which accepts either case, so the leading 'd' of "3d" logs the
								// message yet still plays digit 13.
								switch(tmp){
								case '0':case '1':case '2':
								case '3':case '4':case '5':
								case '6':case '7':case '8':
								case '9':
									Integer.parseInt(String.valueOf(tmp));
									break;
								case 'A':case 'B':case 'C':case 'D':case 'E':case 'F':
									break;
								default:
									LOG.d("Unsupport Key!");
								break;
								}
								int no = Integer.parseInt(String.valueOf(tmp), 16);
								
								// Ten 800-byte writes make 500 ms per character, so an
								// 18-character payload plays for 9 s. is_quit is checked before
								// each 50 ms block; after a back press the outer loop still runs
								// but writes nothing.
								for(int j=0; j < 10 && !is_quit ; j++)
									mAudioTrack.write(pcm_data[no], 0, pcm_data[no].length);//写入流，并播放
							}
							
							if(isPlay) {
								mAudioTrack.stop();
								isPlay = false;
							}
							// Copies and resets the flag so the next send starts fresh, and a
							// cancelled send schedules no follow-up.
							boolean quit = is_quit;
							is_quit = false;
							if(NoticeHandler != null && !quit) {
								NoticeHandler.sendEmptyMessageDelayed(0, 10000);
							}
						}

					};
					toneThread.start();
					
					LOG.v("Show waiting dialog");
					
					// Show the waiting dialog
					mDialog = new ProgressDialog(getActivity());
					
					mDialog.setMessage(time+getResources().getString(R.string.tonegen_progressdialog_message1));
					mDialog.setCanceledOnTouchOutside(false);
					mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						
						@Override
						public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
							// A back press cancels the tone writes, countdown, 10 s notice and
							// login timeout. Returning false leaves the dialog's default back
							// handling in place.
							if (arg2.getKeyCode() == KeyEvent.KEYCODE_BACK	&& arg2.getAction() == KeyEvent.ACTION_DOWN) {
								is_quit = true;
								time = 3;
								NoticeHandler.removeMessages(0);
								loginTimeoutHandler.removeMessages(0);
								playbackHandler.removeCallbacks(playbackRunnable);
								
								
							}
							return false;
						}
					});
					mDialog.show();
				}
			}
		});
		return v;
	}
	
	@Override
	public void onCameraOnline(String jid) {
		super.onCameraOnline(jid);
		// Only the camera whose jid equals the cached username ends the wait.
		if(jid.equals(mUsername)){
			if(mDialog!=null){
				mDialog.dismiss();
			}
			// Drops the pending login timeout so its dialog does not appear after success.
			loginTimeoutHandler.removeCallbacksAndMessages(null);
			setGMT();
			MainActivity ma = (MainActivity)getActivity();
			ma.startLiveVideo();
		}
	}
	
	
	
	
	
	
	
	private void sendGMTProfile(String gmt) {
		Bundle b = new Bundle();
        b.putString("timezone", gmt);

        String msgbody = BcpMessage.buildActionMessage("set_timezone", b);
        doSendChat(msgbody, "settings");
	}
	
	private void setGMT(){
		Calendar c_tv = new GregorianCalendar();
		int secondsFromGmt = c_tv.get(Calendar.ZONE_OFFSET);
		// ZONE_OFFSET is in milliseconds, so dividing by 3,600,000 truncates to whole hours toward
		// zero: 19,800,000 gives 5 and "GMT+5"; -18,000,000 gives -5, whose own minus sign yields
		// "GMT-5". Daylight saving is not included.
		int time_zone = secondsFromGmt/3600000;
        if (time_zone < 0) {
        	sendGMTProfile("GMT"+time_zone);
        }
        else{
        	sendGMTProfile("GMT+"+time_zone);
        }
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the tone thread's writes before the track is stopped.
		is_quit  = true;
		if(isPlay) {
			mAudioTrack.stop();//停止播放
			isPlay = false;
		}
		// Restores the volume saved in onStart, which must have run so that mAudioManager is set.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
		if (timer != null) {
			timer.cancel();
		}
		NoticeHandler.removeCallbacksAndMessages(null);
		loginTimeoutHandler.removeCallbacksAndMessages(null);
		playbackHandler.removeCallbacksAndMessages(null);
		if(build!=null)
		{
			build.dismiss();
		}
		if(mDialog!=null)
		{
			mDialog.dismiss();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Send stays disabled until a scan returns at least one SSID.
		btnSend.setEnabled(false);
		WifiManager wifiManager = (WifiManager) getActivity().getSystemService
				(Context.WIFI_SERVICE);
		WifiAdmin wifiAdmin = new WifiAdmin(getActivity());
		// With Wi-Fi off, scanSsids keeps its previous value, the empty array on first start.
		if(!wifiManager.isWifiEnabled()){
			CheckPhoneWireless();
		}
		else{
			scanSsids = wifiAdmin.getScanResult();
			if(scanSsids.length != 0){
				btnSend.setEnabled(true);
			}else{
				Toast.makeText(getActivity().getApplicationContext(), R.string.can_not_find_wifi, 1).show();
			}
		}
		for(int i = 0; i < scanSsids.length; i++) {
			LOG.d("wifi_scan_result = " + scanSsids[i]);
		}
		
		// The adapter is built on the same array, so spinner positions index scanSsids directly in
		// the listener.
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, scanSsids);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    adapter.notifyDataSetChanged();
	    spinner.setOnItemSelectedListener(new SpinnerSelectedListener());
	    spinner.setVisibility(View.VISIBLE);

	    mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Sets 60% of the maximum, truncated: a maximum of 15 gives 9. Flag 0 shows no volume UI.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(maxVolume*0.6), 0);
		
	}

    class SpinnerSelectedListener implements OnItemSelectedListener {
    	/**
    	 * arg2 is the selected position, used as an index into scanSsids.
    	 */
    	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {  
    	LOG.d("SpinnerSelectedListener arg2 = " + arg2);
    	view.setText(getResources().getString(R.string.tonegen_choice_text)+scanSsids[arg2]);
    	dtmf_ssid = scanSsids[arg2];
		}
		public void onNothingSelected(AdapterView<?> arg0) {}
	}
	

    private void CheckPhoneWireless()
	{		
		// Replaces any dialog already held in build instead of stacking a second one.
		if(build != null)
		{
			build.dismiss();
			build = null;
		}
		
		build = new Dialog(getActivity(),R.style.dialog);
		build.show();
		Window window = build.getWindow();
		
		window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.custom_dialog);		
		
		TextView remindTitle = (TextView)build.findViewById(R.id.remind_Title);	
		
		Button cancelBtn = (Button)window.findViewById(R.id.custom_dialog_cancel);
		Button okBtn = (Button)window.findViewById(R.id.custom_dialog_ok);	
			
		TextView remindText = (TextView)window.findViewById(R.id.remind_text);	

		remindTitle.setText(R.string.alertdialog_wifi_title);
		remindText.setText(R.string.alertdialog_wifi_message);

		cancelBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				build.dismiss();
			}	
		});
				
		okBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Opens the system settings so the user can turn Wi-Fi on.
				doSetupPhoneWireless();
				build.dismiss();
			}	
		});		
	}
	
	public void doSetupPhoneWireless()
	{
		LOG.v("doSetupPhoneWireless");
		startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
	}
}
