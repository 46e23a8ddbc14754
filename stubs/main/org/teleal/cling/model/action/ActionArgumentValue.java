/*
 * Stand-in for Cling's org.teleal.cling.model.action.ActionArgumentValue (UPnP library, not served
 * on Maven Central): one argument value; toString gives the value as text.
 */
package org.teleal.cling.model.action;

public class ActionArgumentValue {
	private final Object value;

	public ActionArgumentValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
