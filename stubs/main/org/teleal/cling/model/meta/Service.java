/*
 * Stand-in for Cling's org.teleal.cling.model.meta.Service (UPnP library, not served on Maven
 * Central): a service id with its actions, answered by the ActionExecutor the camera stand-in sets.
 */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.action.ActionExecutor;
import org.teleal.cling.model.types.UDAServiceId;

public class Service {
	final UDAServiceId serviceId;
	private final Action[] actions;
	private ActionExecutor actionExecutor;

	public Service(UDAServiceId serviceId, Action... actions) {
		this.serviceId = serviceId;
		this.actions = actions;
		for (Action action : actions) {
			action.service = this;
		}
	}

	public Action getAction(String name) {
		for (Action action : actions) {
			if (action.getName().equals(name)) {
				return action;
			}
		}
		return null;
	}

	public ActionExecutor getActionExecutor() {
		return actionExecutor;
	}

	public void setActionExecutor(ActionExecutor actionExecutor) {
		this.actionExecutor = actionExecutor;
	}
}
