package tv.altetra.abviewer;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The phone's Wi-Fi networks as the last scan found them.
 */
public class WifiAdmin {
	private final WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		// The application context, so the manager holds no Activity.
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * The SSIDs of the last scan, each once, in scan order; an empty array (never null) when
	 * nothing was found.
	 */
	public String[] getScanResult() {
		// Several access points with the same SSID give one entry, in the order first seen.
		Set<String> ssids = new LinkedHashSet<String>();
		List<ScanResult> results = mWifiManager.getScanResults();
		for (ScanResult result : results) {
			ssids.add(result.SSID);
		}
		return ssids.toArray(new String[ssids.size()]);
	}
}
