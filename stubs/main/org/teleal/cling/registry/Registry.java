/*
 * Stand-in for Cling's org.teleal.cling.registry.Registry (UPnP library, not served on Maven
 * Central): one process-wide in-JVM registry, no network. It also stands for the LAN: addDevice is
 * a device announcing itself (the camera stand-in calls it), removeDevice a device leaving. The
 * registry can forget devices (removeAllRemoteDevices) that are still on the LAN; a search
 * (announceLanDevices) adds them again. Listeners are told at once, on the caller's thread.
 */
package org.teleal.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;

public class Registry {
	private static final Registry INSTANCE = new Registry();

	private final List<RemoteDevice> lanDevices = new CopyOnWriteArrayList<RemoteDevice>();
	private final List<RemoteDevice> remoteDevices = new CopyOnWriteArrayList<RemoteDevice>();
	private final List<DefaultRegistryListener> listeners = new CopyOnWriteArrayList<DefaultRegistryListener>();

	public static Registry getInstance() {
		return INSTANCE;
	}

	public void addListener(DefaultRegistryListener listener) {
		listeners.add(listener);
	}

	public void removeListener(DefaultRegistryListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Only remote devices here; Cling's registry lists local ones too.
	 */
	public Collection<Device> getDevices() {
		return new ArrayList<Device>(remoteDevices);
	}

	public void addDevice(RemoteDevice device) {
		if (!lanDevices.contains(device)) {
			lanDevices.add(device);
		}
		if (!remoteDevices.contains(device)) {
			remoteDevices.add(device);
			for (DefaultRegistryListener listener : listeners) {
				listener.remoteDeviceAdded(this, device);
			}
		}
	}

	public boolean removeDevice(RemoteDevice device) {
		lanDevices.remove(device);
		return forget(device);
	}

	public void removeAllRemoteDevices() {
		for (RemoteDevice device : remoteDevices) {
			forget(device);
		}
	}

	/**
	 * Nothing to do: this app never hosts devices of its own.
	 */
	public void removeAllLocalDevices() {
	}

	/**
	 * What a search finds: every device still on the LAN that the registry does not hold.
	 */
	public void announceLanDevices() {
		for (RemoteDevice device : lanDevices) {
			addDevice(device);
		}
	}

	private boolean forget(RemoteDevice device) {
		if (!remoteDevices.remove(device)) {
			return false;
		}
		for (DefaultRegistryListener listener : listeners) {
			listener.remoteDeviceRemoved(this, device);
		}
		return true;
	}
}
