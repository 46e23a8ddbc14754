/*
 * Keeps a process-wide list of weakly held Receiver objects and fans each CallbackMessage out to
 * them through the static receive. start, finalize and triggerCallback delegate to native methods.
 * Receivers that are garbage-collected drop out of the list during delivery or unregistration.
 */
package tv.altetra.utils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallbackHandler {

	private final static Log LOG = Log.getLog();
	/**
	 * A CopyOnWriteArrayList iterator works on a snapshot, so entries can be removed while receive
	 * or unregisterReceiver is still iterating.
	 */
	private static List<WeakReference<Receiver>> m_receivers = new CopyOnWriteArrayList<WeakReference<Receiver>>();

	public void start() {
		native_start();
	}

	public void registerReceiver(Receiver receiver) {
		if (receiver != null) {
			// Only weak references are stored, so a receiver that nothing else holds may be
			// collected and then silently skipped.
			m_receivers.add(new WeakReference<Receiver>(receiver));
		}
	}

	/**
	 * Returns true only when an entry for this exact instance is removed. Cleared entries found
	 * before the match are pruned on the way, and if the same receiver was added twice, only one
	 * entry is removed per call.
	 */
	public boolean unregisterReceiver(Receiver receiver) {
		if (receiver != null) {
			for (WeakReference<Receiver> r : m_receivers) {
				if (r != null) {
					if (r.get() != null) {
						if (r.get() == receiver) {
							return m_receivers.remove(r);
						}
					} else {
						m_receivers.remove(r);
					}
				} else {
					m_receivers.remove(r);
				}
			}
		}
		return false;
	}

	/**
	 * Delivers on the caller's thread in registration order; cleared references are removed
	 * instead of being called.
	 */
	public static void receive(CallbackMessage msg) {
		Iterator<WeakReference<Receiver>> i = m_receivers.iterator();
		while (i.hasNext()) {
			WeakReference<Receiver> receiverReference = i.next();
			if (receiverReference != null) {
				if (receiverReference.get() != null) {
					receiverReference.get().handleMessage(msg);
				} else {
					m_receivers.remove(receiverReference);
				}
			} else {
				m_receivers.remove(receiverReference);
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		native_finalize();
		super.finalize();
	}

	private native final void native_start();

	private native final void native_finalize();

	private native final void native_release();

	public native final void triggerCallback();

	public interface Receiver {

		void handleMessage(Object msg);

	}

}
