/*
 * Integer login status codes, plus a check that treats only the peer-logged-in code as online.
 */
package tv.altetra.abviewer;

public final class Status {
	// Prevent instantiation
	private Status() {}

	public static final int NOT_LOGGED_IN = 0;
	public static final int LOGIN_SUCCESSFUL = 1;
	public static final int PEER_LOGGED_IN = 2;

	/**
	 * LOGIN_SUCCESSFUL alone still counts as offline, as does any unlisted value.
	 */
	public static boolean statusOnline(int status) {
		return (status == PEER_LOGGED_IN);
	}
}
