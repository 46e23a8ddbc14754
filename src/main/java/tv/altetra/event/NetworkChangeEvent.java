/*
 * Carries one connection flag; UPnPService clears or refreshes its device list from it.
 */
package tv.altetra.event;

public class NetworkChangeEvent {
	public boolean isConnected;

	public NetworkChangeEvent(boolean isConnect) {
		isConnected = isConnect;
	}
}
