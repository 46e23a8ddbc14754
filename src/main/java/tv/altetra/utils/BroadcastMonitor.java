/*
 * Reacts to system broadcasts. On boot completion it starts UPnPService with the action as an
 * extra. On connectivity changes it posts NetworkChangeEvent and NetworkChangeLiveEvent. The first
 * connectivity broadcast always posts both events, and later ones post only when the connected
 * state flips.
 */
package tv.altetra.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import tv.altetra.event.NetworkChangeEvent;
import tv.altetra.event.NetworkChangeLiveEvent;
import tv.altetra.upnp.UPnPService;

public class BroadcastMonitor extends BroadcastReceiver {
	private final static Log LOG = Log.getLog();
	/**
	 * Both flags are static, so they are shared by every receiver instance in the process.
	 */
	private static boolean isFirst = true;
	private static boolean mConnected = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		LOG.d("intent=" + intent);
		String action = intent.getAction();
		if (action != null) {
			if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				context.startService(new Intent(context, UPnPService.class)
						.putExtra("action",
								Intent.ACTION_BOOT_COMPLETED) );
			}
			if (action.equals(Intent.ACTION_SHUTDOWN)) {
			}
			if (action.equals(Intent.ACTION_USER_PRESENT)) {
				
			}
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				// No active network counts as disconnected; a network that is still connecting
				// counts as connected.
				boolean isConnected = activeNetwork != null
						&& activeNetwork.isConnectedOrConnecting();
				
				// The first broadcast seeds mConnected and posts unconditionally, so subscribers
				// learn the initial state.
				if (isFirst) {
					isFirst = false;
					mConnected = isConnected;
					EventBusFactory.getInstance().post(
							new NetworkChangeEvent(isConnected));
					EventBusFactory.getInstance().post(
							new NetworkChangeLiveEvent(isConnected));
				} else if (mConnected != isConnected) {
					mConnected = isConnected;
					EventBusFactory.getInstance().post(
							new NetworkChangeEvent(isConnected));
					EventBusFactory.getInstance().post(
							new NetworkChangeLiveEvent(isConnected));
				}
			}
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {

			}
		}
	}
}
