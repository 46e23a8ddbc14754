/*
 * Stand-in for Cling's org.teleal.cling.model.meta.RemoteDevice (UPnP library, not served on Maven
 * Central): a device on the LAN (here: one the camera stand-in announces).
 */
package org.teleal.cling.model.meta;

public class RemoteDevice extends Device<Object, RemoteDevice, Service> {

	public RemoteDevice(DeviceDetails details, Service... services) {
		super(details, services);
	}
}
