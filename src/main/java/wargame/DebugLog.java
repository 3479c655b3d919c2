/*
 * Each call prints one line through System.out, with no level, tag or filtering.
 */
package wargame;

/**
 * Debug output of the network code (SocketClient) and the online menu. On Android System.out
 * goes to logcat.
 */
public class DebugLog {

	public void log(final String message) {
		System.out.println(message);
	}
}
