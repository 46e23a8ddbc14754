/*
 * Stand-in for Cling's org.teleal.cling.model.types.UDAServiceId (UPnP library, not served on Maven
 * Central): a service id, equal by its id string.
 */
package org.teleal.cling.model.types;

public class UDAServiceId {
	private final String id;

	public UDAServiceId(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UDAServiceId && id.equals(((UDAServiceId) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
