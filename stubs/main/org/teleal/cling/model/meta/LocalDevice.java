/*
 * Stand-in for Cling's org.teleal.cling.model.meta.LocalDevice (UPnP library, not served on Maven
 * Central): a device hosted by this app; the project only names it in listener methods.
 */
package org.teleal.cling.model.meta;

public class LocalDevice extends Device<Object, LocalDevice, Service> {

	public LocalDevice(DeviceDetails details, Service... services) {
		super(details, services);
	}
}
