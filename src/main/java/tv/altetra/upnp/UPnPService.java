/*
 * Runs a Cling UPnP service that watches the registry for devices offering the ppcamcontrol1
 * service, records each such camera's IP in MemoryCache and deviceMap, and posts a
 * NewUPnPDeviceEvent. onStartCommand calls onBootComplete, which attaches the registry listener,
 * replays devices already known and starts a search. Add and discovery-start callbacks go through
 * deviceAdded, and removal callbacks go through deviceRemoved, which only logs. The service
 * registers on the event bus in onCreate, so a NetworkChangeEvent clears deviceMap and, on
 * reconnect, empties the registry and searches again. deviceMap and fwversionMap are static and so
 * shared across instances.
 */
package tv.altetra.upnp;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Hashtable;

import org.teleal.cling.android.AndroidUpnpServiceImpl;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

import tv.altetra.event.NetworkChangeEvent;
import tv.altetra.event.NewUPnPDeviceEvent;
import tv.altetra.utils.EventBusFactory;
import tv.altetra.utils.Log;
import tv.altetra.utils.MemoryCache;

public class UPnPService extends AndroidUpnpServiceImpl {
	private static final Log LOG = Log.getLog();
	/**
	 * Keyed by camera id; filled in deviceAdded and cleared on every NetworkChangeEvent.
	 */
	public static Hashtable<String, Device> deviceMap = new Hashtable<String, Device>();
	/**
	 * Maps camera id to firmware string; it is only written in deviceAdded and is not cleared by
	 * the network handler.
	 */
	protected static HashMap<String, String> fwversionMap = new HashMap<String, String>();

	private BrowseRegistryListener registryListener = new BrowseRegistryListener();

	protected class BrowseRegistryListener extends DefaultRegistryListener {
		@Override
		public void remoteDeviceDiscoveryStarted(Registry registry,
				RemoteDevice device) {
			super.remoteDeviceDiscoveryStarted(registry, device);
			LOG.v("Found new device remoteDeviceDiscoveryStarted");
			// Both this and remoteDeviceAdded call deviceAdded, so one device can pass through it
			// more than once; the maps and cache overwrite by key, while an event is posted on
			// every pass that reaches the end.
			deviceAdded(device);
		}

		@Override
		public void remoteDeviceDiscoveryFailed(Registry registry,
				RemoteDevice device, Exception ex) {
			deviceRemoved(device);
		}

		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
			super.remoteDeviceAdded(registry, device);
			deviceAdded(device);
		}

		@Override
		public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
			deviceRemoved(device);
		}

		@Override
		public void localDeviceAdded(Registry registry, LocalDevice device) {
			super.localDeviceAdded(registry, device);
			deviceAdded(device);
		}

		@Override
		public void localDeviceRemoved(Registry registry, LocalDevice device) {
			deviceRemoved(device);
		}

		public void deviceAdded(Device device) {

			// Devices without the ppcamcontrol1 service are logged and otherwise ignored.
			Service service = device.findService(new UDAServiceId(
					"ppcamcontrol1"));

			LOG.v(device.toString());

			if (service != null) {
				String sn = device.getDetails().getSerialNumber();
				LOG.v("getSerialNumber--cameraid====" + sn);
				String cameraid = "Unknown@vendor.example";
				// A six-character serial gets a fixed prefix, any other non-null serial is used as
				// is, and a null serial keeps the default id.
				if (sn != null && sn.length() == 6) {
					cameraid = "****" + sn;
				} else if (sn != null) {
					cameraid = sn;
				} else {
					LOG.e("Unknow serial number");
				}
				// Find IP
				String device_URL = device.getDetails().getBaseURL().toString();
				String fw_version = device.getDetails().getModelDetails()
						.getModelNumber();
				// E.g. 1_0_0_20 becomes 10020
				if (fw_version != null) {
					fw_version = fw_version.replace("_", "");
					fwversionMap.put(cameraid, fw_version);
				}
				LOG.v("device_URL====" + device_URL);
				// Splitting the URL on a slash gives the scheme, an empty string, and then
				// host:port at index 2; splitting that on a colon keeps just the host. A URL with
				// no slash or colon is skipped, so the camera is not recorded.
				if (device_URL.contains("/")) {
					String camera_ip_prot = device_URL.split("/")[2].toString();
					if (device_URL.contains(":")) {
						String camera_ip = camera_ip_prot.split(":")[0]
								.toString();
						LOG.v("camera_ip====" + camera_ip);

						MemoryCache.getInstance().set(
								cameraid + "upnpIp", camera_ip);
						// The device is stored before the event is posted, so subscribers can
						// already find it in deviceMap.
						deviceMap.put(cameraid, device);
						MemoryCache.getInstance().set(cameraid + "upnpIp",
								camera_ip);
						EventBusFactory.getInstance().post(
								new NewUPnPDeviceEvent(cameraid, camera_ip));
					}
				}
			}
		}

		/**
		 * Only logs; deviceMap and MemoryCache entries stay until a NetworkChangeEvent clears the
		 * map.
		 */
		public void deviceRemoved(Device device) {

			device.findService(new UDAServiceId(
					"ppcamcontrol1"));
			LOG.v(device.toString());
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		LOG.i("onCreate");
		// Registering lets onEvent receive each NetworkChangeEvent; onDestroy undoes this.
		EventBusFactory.getInstance().register(this);
	}

	private void onBootComplete(Bundle b) {

		// The listener goes first, then existing devices are replayed, then a search starts, so
		// devices found both before and after attaching reach deviceAdded.
		upnpService.getRegistry().addListener(registryListener);

		// Feed devices already in the registry to the listener
		for (Device device : upnpService.getRegistry().getDevices()) {
			registryListener.deviceAdded(device);
		}

		upnpService.getControlPoint().search();

	}

	public void onEvent(NetworkChangeEvent networkEvent) {

		if (networkEvent.isConnected) {
            if (upnpService != null) {
                // Emptying the registry before searching lets devices come back through
                // remoteDeviceAdded and deviceAdded again.
                deviceMap.clear();
                upnpService.getRegistry().removeAllLocalDevices();
                upnpService.getRegistry().removeAllRemoteDevices();
                upnpService.getControlPoint().search();
            }
        } else {
            // On disconnect only the map is cleared; the registry and MemoryCache keep their
            // entries.
            deviceMap.clear();
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent skips setup. Missing extras or a BOOT_COMPLETED action starts discovery,
		// and any other action is only logged.
		if (intent != null) {
			Bundle b = intent.getExtras();
			if (b == null) {
				onBootComplete(null);
			} else {
				if ("android.intent.action.BOOT_COMPLETED".equals(
						b.getString("action"))) {
					onBootComplete(b);
				} else {
					LOG.v("Unknown action " + b.getString("action"));
				}
				LOG.v("startId = " + startId);
			}
		}
		// START_STICKY asks Android to recreate the service if it is killed, and the restart
		// delivers a null intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The bus and registry links are dropped before super.onDestroy; upnpService may be null,
		// hence the check.
		EventBusFactory.getInstance().unregister(this);
		if (upnpService != null) {
			upnpService.getRegistry().removeListener(registryListener);
		}
		super.onDestroy();
	}
}
