/*
 * Stand-in for Cling's org.teleal.cling.model.meta.Action (UPnP library, not served on Maven
 * Central): a named action of a service.
 */
package org.teleal.cling.model.meta;

public class Action {
	private final String name;
	Service service;

	public Action(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Service getService() {
		return service;
	}
}
