/*
 * Only a message is passed on, with no cause attached.
 */
package net.syberel;

/**
 * A failed request to the high-score server (I/O, HTTP status or a reply that does not parse).
 */
public class ServerException extends Exception {

	public ServerException(final String message) {
		super(message);
	}
}
