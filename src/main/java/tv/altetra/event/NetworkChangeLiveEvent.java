/*
 * Carries a single public connection flag, fixed at construction time.
 */
package tv.altetra.event;

public class NetworkChangeLiveEvent {

	public boolean isConnected;

	public NetworkChangeLiveEvent(boolean isConnect) {
		isConnected = isConnect;
	}
}
