/*
 * Stand-in for Cling's org.teleal.cling.controlpoint.ControlPoint (UPnP library, not served on
 * Maven Central): runs actions on the in-JVM devices and searches the in-JVM LAN.
 */
package org.teleal.cling.controlpoint;

import org.teleal.cling.registry.Registry;

public class ControlPoint {
	private final Registry registry;

	public ControlPoint(Registry registry) {
		this.registry = registry;
	}

	/**
	 * Runs the action at once on the caller's thread; the callback gets success or failure before
	 * this returns.
	 */
	public void execute(ActionCallback callback) {
		callback.run();
	}

	/**
	 * Every device still on the LAN answers: the ones the registry no longer holds are added again.
	 */
	public void search() {
		registry.announceLanDevices();
	}
}
