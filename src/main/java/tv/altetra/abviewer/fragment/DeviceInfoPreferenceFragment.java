/*
 * Shows the device's properties as text fields filled from the shared MemoryCache. Each cache key
 * is the account username followed by a field name, for example "u1" + "sn" gives "u1sn". The
 * fragment requests fresh data by sending a device_info action: once on creation, then every 10
 * seconds while resumed. Each DeviceInfoEvent rereads the cache into the views.
 */
package tv.altetra.abviewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import tv.altetra.abviewer.BcpMessage;
import tv.altetra.event.DeviceInfoEvent;
import tv.altetra.rinch.R;
import tv.altetra.utils.CustomizationVersion;
import tv.altetra.utils.Log;
import tv.altetra.utils.MemoryCache;

public class DeviceInfoPreferenceFragment extends SettingBaseFragment{
	private static final Log LOG = Log.getLog();
	private String extra_id;
	private TextView account, name, sn, model, fwver, hwver, 
		   ip, netmask, gateway, dns, mac, resource, linktype;

	private MemoryCache mMemoryCache;
	private Timer timer;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.deviceinfo, null);
		setActionTitle(getResources().getString(R.string.settingsactivity_displayproperty));
		
		// The cache is shared through the app object; here it is only read, and the replies to
		// device_info are what fill it.
		mMemoryCache = mApp.getMemoryCache();
		
		extra_id = getCache().getUsername();
		
		account = (TextView) v.findViewById(R.id.text_account);
		name = (TextView) v.findViewById(R.id.text_name);
		sn = (TextView) v.findViewById(R.id.text_sn);
		model = (TextView) v.findViewById(R.id.text_model);
		fwver = (TextView) v.findViewById(R.id.text_fwver);
		hwver = (TextView) v.findViewById(R.id.text_hwver);
		ip = (TextView) v.findViewById(R.id.text_ip);
		netmask = (TextView) v.findViewById(R.id.text_netmask);
		gateway = (TextView) v.findViewById(R.id.text_gateway);
		dns = (TextView) v.findViewById(R.id.text_dns);
		mac = (TextView) v.findViewById(R.id.text_mac);
		resource = (TextView) v.findViewById(R.id.text_resource);
		linktype = (TextView) v.findViewById(R.id.text_linktype);
		// Fills the views from values already cached, before the request below has any answer.
		updateDeviceInfo();
		
		getDeviceInfo(extra_id);
		return v;
	}
	
	/**
	 * Sends the request only when a username exists; otherwise it only logs a warning.
	 */
	private void getDeviceInfo(String extra_id)
	{
		if (extra_id != null)
		{
			String msgbody = BcpMessage.buildActionMessage("device_info");
			doSendChat(msgbody, "settings");
		}
		else
			LOG.w("Can not get camjid");
	}
	
	/**
	 * This runs when a DeviceInfoEvent is delivered on the main thread. It does not use the
	 * event's contents and rereads every field from the cache instead.
	 */
	public void onEventMainThread(DeviceInfoEvent event) {
		updateDeviceInfo();
	}
	
	private void updateDeviceInfo() {
		account.setText(getCache().getUsername());

		String versionName = CustomizationVersion.getVersionName();

		// A customization version name takes precedence over the cached device name.
		if (versionName == null)
			name.setText(mMemoryCache.get(extra_id + "name"));
		else
			name.setText(versionName);
		sn.setText(mMemoryCache.get(extra_id + "sn"));
		model.setText(mMemoryCache.get(extra_id + "model"));
		fwver.setText(mMemoryCache.get(extra_id + "fw_version"));
		hwver.setText(mMemoryCache.get(extra_id + "hw_version"));
		ip.setText(mMemoryCache.get(extra_id + "ip"));
		netmask.setText(mMemoryCache.get(extra_id + "mask"));
		gateway.setText(mMemoryCache.get(extra_id + "gateway"));
		dns.setText(mMemoryCache.get(extra_id + "dns"));
		mac.setText(mMemoryCache.get(extra_id + "mac"));
		resource.setText("useragent");

		// A con_type of "1" means wireless; any other value is shown as wired.
		if (mMemoryCache.get(extra_id + "con_type").equals("1"))
			linktype.setText(R.string.device_linktype_wireless);
		else
			linktype.setText(R.string.device_linktype_wired);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		timer = new Timer();
		// Polls on the Timer's own background thread, first after 500 ms and then every 10000 ms.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				LOG.v("getDeviceInfo");
				getDeviceInfo(extra_id);
			}
		}, 500, 10000);
	}
	
	@Override
	public void onPause()
	{
		LOG.v("onPause");
		super.onPause();
		// Cancelling stops polling while the fragment is paused. A cancelled Timer cannot be
		// scheduled again, so onResume creates a new one.
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}
}
