/*
 * Stand-in for Cling's org.teleal.cling.model.meta.DeviceDetails (UPnP library, not served on Maven
 * Central): the description fields the project reads.
 */
package org.teleal.cling.model.meta;

import java.net.URL;

public class DeviceDetails {
	private final URL baseURL;
	private final String serialNumber;
	private final ModelDetails modelDetails;

	public DeviceDetails(URL baseURL, String serialNumber, ModelDetails modelDetails) {
		this.baseURL = baseURL;
		this.serialNumber = serialNumber;
		this.modelDetails = modelDetails;
	}

	public URL getBaseURL() {
		return baseURL;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public ModelDetails getModelDetails() {
		return modelDetails;
	}
}
