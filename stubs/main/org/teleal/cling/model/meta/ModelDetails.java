/*
 * Stand-in for Cling's org.teleal.cling.model.meta.ModelDetails (UPnP library, not served on Maven
 * Central): only the model number (the camera's firmware version, e.g. "1_0_0_20").
 */
package org.teleal.cling.model.meta;

public class ModelDetails {
	private final String modelNumber;

	public ModelDetails(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public String getModelNumber() {
		return modelNumber;
	}
}
