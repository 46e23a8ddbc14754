/*
 * Stand-in for Cling's org.teleal.cling.controlpoint.ActionCallback (UPnP library, not served on
 * Maven Central): invokes the action through the ActionExecutor of the action's service.
 */
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.action.ActionExecutor;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;

public abstract class ActionCallback {
	protected final ActionInvocation actionInvocation;

	protected ActionCallback(ActionInvocation actionInvocation) {
		this.actionInvocation = actionInvocation;
	}

	/**
	 * No executor on the service, or an executor that throws, ends in failure (with no response).
	 */
	public void run() {
		ActionExecutor executor = actionInvocation.getAction().getService().getActionExecutor();
		if (executor == null) {
			failure(actionInvocation, null,
					"No answer to action " + actionInvocation.getAction().getName());
			return;
		}
		try {
			executor.execute(actionInvocation);
		} catch (Exception e) {
			failure(actionInvocation, null, e.getMessage());
			return;
		}
		success(actionInvocation);
	}

	public abstract void success(ActionInvocation invocation);

	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
