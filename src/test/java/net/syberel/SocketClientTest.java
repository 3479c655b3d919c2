/*
 * Checks that SocketClient.readLine ends a command at '@' even when the terminator arrives in a
 * read of its own. A peer sends "9:500", "@" and "20:1@" as separate writes 300 ms apart, and the
 * two reads must give "9:500" and then "20:1".
 */
package net.syberel;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import wargame.DebugLog;

public class SocketClientTest {

	@Test
	public void aTerminatorReadAloneEndsTheCommandInProgress() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			// The client connects to the listening socket before accept, so accept returns its
			// connection at once.
			final SocketClient client = new SocketClient(new DebugLog(), "localhost", server.getLocalPort());
			client.connect();
			try (Socket peer = server.accept()) {
				final OutputStream out = peer.getOutputStream();
				// Three writes far enough apart to reach the client as three reads.
				new Thread(() -> {
					try {
						for (final String part : new String[] { "9:500", "@", "20:1@" }) {
							out.write(part.getBytes());
							out.flush();
							Thread.sleep(300);
						}
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}).start();
				assertEquals("9:500", client.readLine());
				assertEquals("20:1", client.readLine());
			}
		}
	}
}
