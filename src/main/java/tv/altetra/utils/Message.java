/*
 * Defines a mutable message that pairs an integer action with an untyped data object.
 */
package tv.altetra.utils;

public interface Message {

	public abstract int getAction();

	public abstract Object getData();

	public abstract void setAction(int action);

	public abstract void setData(Object data);

}
