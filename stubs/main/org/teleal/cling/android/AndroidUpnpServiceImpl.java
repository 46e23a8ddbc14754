/*
 * Stand-in for Cling's org.teleal.cling.android.AndroidUpnpServiceImpl (UPnP library, not served on
 * Maven Central): an Android Service whose binder is the AndroidUpnpService. No network: the
 * registry is the process-wide in-JVM one (Registry.getInstance()).
 */
package org.teleal.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

/**
 * Lacks onDestroy; Cling's shuts the UPnP stack down there.
 */
public class AndroidUpnpServiceImpl extends Service {

	protected AndroidUpnpService upnpService;

	protected Binder binder = new Binder();

	@Override
	public void onCreate() {
		super.onCreate();
		upnpService = binder;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	protected class Binder extends android.os.Binder implements AndroidUpnpService {
		private final ControlPoint controlPoint = new ControlPoint(Registry.getInstance());

		@Override
		public Registry getRegistry() {
			return Registry.getInstance();
		}

		@Override
		public ControlPoint getControlPoint() {
			return controlPoint;
		}
	}
}
