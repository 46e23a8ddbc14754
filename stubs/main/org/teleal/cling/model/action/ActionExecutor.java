/*
 * Stand-in for Cling's org.teleal.cling.model.action.ActionExecutor (UPnP library, not served on
 * Maven Central): the device side of an action. The camera stand-in sets one on a Service; it reads
 * the invocation's inputs and sets its outputs, or throws to fail the action.
 */
package org.teleal.cling.model.action;

public interface ActionExecutor {

	void execute(ActionInvocation invocation) throws Exception;
}
