/*
 * Callbacks that report a bound service's IBinder on connect and its ComponentName on disconnect.
 */
package tv.altetra.abviewer;

import android.content.ComponentName;
import android.os.IBinder;

public interface IRemoteServiceListener {
	public void onConnected(IBinder service);

	public void onDisconnected(ComponentName name);
}
