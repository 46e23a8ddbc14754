package tv.altetra.utils;

/**
 * Mutable holder for an int action code and an untyped payload, passed to CallbackHandler.receive.
 */
public class CallbackMessage implements Message {

	private int m_action;
	private Object m_data;

	@Override
	public void setAction(int action) {
		m_action = action;
	}

	@Override
	public int getAction() {
		return m_action;
	}

	@Override
	public void setData(Object o) {
		m_data = o;
	}

	@Override
	public Object getData() {
		return m_data;
	}
	
}
