/*
 * Stand-in for Cling's org.teleal.cling.model.meta.Device (UPnP library, not served on Maven
 * Central): details plus services. The three type parameters are kept for callers that write
 * Device<?, ?, ?>; DI (the identity) is not held here.
 */
package org.teleal.cling.model.meta;

import java.util.Arrays;
import java.util.List;

import org.teleal.cling.model.types.UDAServiceId;

public abstract class Device<DI, D extends Device, S extends Service> {
	private final DeviceDetails details;
	private final List<S> services;

	protected Device(DeviceDetails details, S... services) {
		this.details = details;
		this.services = Arrays.asList(services);
	}

	public DeviceDetails getDetails() {
		return details;
	}

	public S findService(UDAServiceId serviceId) {
		for (S service : services) {
			if (service.serviceId.equals(serviceId)) {
				return service;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "(" + getClass().getSimpleName() + ") serial " + details.getSerialNumber() + " at "
				+ details.getBaseURL();
	}
}
