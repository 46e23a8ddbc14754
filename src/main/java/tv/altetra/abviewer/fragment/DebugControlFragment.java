/*
 * Serves a debug settings screen with three switches and a format action. The UPnP and log
 * switches write to the app cache, and the log switch also sets the static Log level. The dev
 * switch rewrites conf.txt on the SD card with an update URL. Confirming the format dialog queues
 * a BEGIN_FORMAT message through the handler. onStart reloads the switch states from the cache,
 * Log.LOG_LEVEL and conf.txt, and onDestroy drops any format request that is still queued.
 */
package tv.altetra.abviewer.fragment;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.altetra.abviewer.BcpMessage;
import tv.altetra.abviewer.SwitchButton;
import tv.altetra.abviewer.SystemUtility;
import tv.altetra.rinch.R;
import tv.altetra.utils.CustomizationVersion;
import tv.altetra.utils.Log;

public class DebugControlFragment extends SettingBaseFragment {

	private static final Log LOG = Log.getLog();
	/**
	 * These switches are bound to their listeners in onCreateView, and onStart then sets their
	 * checked state from stored values.
	 */
	private SwitchButton show_log, enable_dev, enable_upnp;
	private RelativeLayout format_card;
	/**
	 * This message code marks a queued format request; the wait dialog's cancel button and
	 * onDestroy both remove it by this value.
	 */
	private final static int BEGIN_FORMAT = 0; 
	private ProgressDialog exit_dialog;
	private FragmentManager ftm;
	
	/**
	 * The handler runs on the looper of the thread that created the fragment. For BEGIN_FORMAT it
	 * sends the sd_format action on the settings channel, closes the wait dialog if it is still
	 * open, and leaves this screen by popping the back stack.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case BEGIN_FORMAT:
				String msgbody = BcpMessage.buildActionMessage("sd_format");
				doSendChat(msgbody, "settings");
				if (exit_dialog != null)
				{
					exit_dialog.dismiss();
					exit_dialog = null;
				}
				ftm.popBackStack();
				break;
				
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.debug_control, null);
		ftm = getFragmentManager();
		
		show_log = (SwitchButton) v.findViewById(R.id.show_log);
		format_card = (RelativeLayout) v.findViewById(R.id.format_sdcard);
		enable_dev = (SwitchButton) v.findViewById(R.id.dev_upgrade);
		enable_upnp = (SwitchButton) v.findViewById(R.id.dev_enable_upnp);
		
		// A checked switch stores UPnP as disabled in the cache, and an unchecked switch stores it
		// as enabled.
		enable_upnp.setOnCheckedChangeWidgetListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					getCache().setUPnPEnabled(false);
				} else {
					getCache().setUPnPEnabled(true);
				}
			}
		});
		
		// Unchecked gives level 5 and checked gives level 2. The level is stored in the cache as a
		// string and also set on the static Log.LOG_LEVEL, so logging changes at once.
		show_log.setOnCheckedChangeWidgetListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					getCache().setLogLevel("5");
					Log.LOG_LEVEL = 5;
				}
				else {
					getCache().setLogLevel("2");
					Log.LOG_LEVEL = 2;
				}
			}
		});
		
		format_card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.remind).setMessage(R.string.debug_format_message)
				.setPositiveButton(R.string.alertdialog_positive, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The format is queued 2000 ms ahead instead of being sent at once, which
						// gives the user that long to press cancel in the wait dialog.
						handler.sendEmptyMessageDelayed(BEGIN_FORMAT, 2000);
						exit_dialog = new ProgressDialog(getActivity());
						exit_dialog.setMessage(getResources().getString(R.string.debug_format_wait_dialog));
						exit_dialog.setIndeterminate(true);
						exit_dialog.setCancelable(false);
						exit_dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.alertdialog_negative), new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                    // Removing the pending message is what stops the format; pressing
			                    // a dialog button also closes the dialog.
			                    handler.removeMessages(BEGIN_FORMAT);
			                }
			            });
						exit_dialog.show();
					}
				});
				
				builder.setNegativeButton(R.string.alertdialog_negative, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
					
				builder.show();
			}
		});
		
		// Each change overwrites conf.txt at the SD path with a single URL: the dev update URL
		// when unchecked and the release URL when checked. A failed write is only logged.
		enable_dev.setOnCheckedChangeWidgetListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				String sd_path = SystemUtility.getSDPath();
				String configName = "/conf.txt";
				
				if (!isChecked) {
					try {
						Files.write(CustomizationVersion.getVersionUpdateDevURL().getBytes(), new File(sd_path + configName));
					} catch (IOException e) {
						LOG.e("Failed to dev config");
					}
				}
				else {
					try {
						Files.write(CustomizationVersion.getVersionUpdateReleaseURL().getBytes(), new File(sd_path + configName));
					} catch (IOException e) {
						LOG.e("Failed to release config");
					}
				}
			}
		});
		
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (getCache().isUPnPEnabled()) {
			enable_upnp.setChecked(true);
		}
		else {
			enable_upnp.setChecked(false);
		}
		
		// A level of 2 or lower leaves the switch unchecked; for example, level 5 checks it.
		if (2 >= Log.LOG_LEVEL)
			show_log.setChecked(false);
		else
			show_log.setChecked(true);
		
		
		String sd_path = SystemUtility.getSDPath();
		String configName = "/conf.txt";
		String cfg_file = null;
		try {
			// The dev channel is detected by the substring /dl/dev/ anywhere in the file. A
			// missing or unreadable file is treated as not dev.
			cfg_file = Files.toString(new File(sd_path + configName), Charsets.UTF_8);
			
			Pattern pattern = Pattern.compile("/dl/dev/");
			Matcher matcher = pattern.matcher(cfg_file);
			
			if (matcher.find()) {
				enable_dev.setChecked(true);
			}
			else {
				enable_dev.setChecked(false);
			}
		} catch (IOException e) {
			LOG.e("Failed to read the dev config");
			enable_dev.setChecked(false);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// This stops a still-queued format from being sent after the fragment has been destroyed.
		handler.removeMessages(BEGIN_FORMAT);
	}
}
