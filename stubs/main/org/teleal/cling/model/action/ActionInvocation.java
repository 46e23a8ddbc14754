/*
 * Stand-in for Cling's org.teleal.cling.model.action.ActionInvocation (UPnP library, not served on
 * Maven Central): one call of an action, with its input and output argument values by name.
 */
package org.teleal.cling.model.action;

import java.util.HashMap;
import java.util.Map;

import org.teleal.cling.model.meta.Action;

public class ActionInvocation {
	private final Action action;
	private final Map<String, ActionArgumentValue> input = new HashMap<String, ActionArgumentValue>();
	private final Map<String, ActionArgumentValue> output = new HashMap<String, ActionArgumentValue>();

	public ActionInvocation(Action action) {
		this.action = action;
	}

	public Action getAction() {
		return action;
	}

	public void setInput(String argumentName, Object value) {
		input.put(argumentName, new ActionArgumentValue(value));
	}

	public ActionArgumentValue getInput(String argumentName) {
		return input.get(argumentName);
	}

	public void setOutput(String argumentName, Object value) {
		output.put(argumentName, new ActionArgumentValue(value));
	}

	public ActionArgumentValue getOutput(String argumentName) {
		return output.get(argumentName);
	}
}
