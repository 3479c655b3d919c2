/*
 * Starts a local HighScoreServer on a free port, seeded and then given two entries of 1000, and
 * checks what ServerApi reads from it. It expects a list of 50 entries with names upper-cased, and
 * positions found by name without regard to case.
 */
package net.syberel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import scores.HighScoreEntry;
import servers.HighScoreServer;

public class ServerApiTest {

	@Test
	public void readsTheListAndThePositionFromTheServer() throws Exception {
		final HighScoreServer server = new HighScoreServer().seed();
		// '&' and '=' must survive the form encoding and the XML reply.
		server.add("tom&jerry=1", 1000);
		server.add("ann", 1000);
		// start(0) binds any free port and returns it, so the API's URL is built from the returned
		// number.
		final int port = server.start(0);
		try {
			final ServerApi api = new ServerApi("http://127.0.0.1:" + port + "/wargame/");
			final HighScoreEntry[] scores = api.getHighScores();
			assertEquals(50, scores.length);
			assertEquals("TOM&JERRY=1", scores[0].name);
			assertEquals("1000", scores[0].score);
			assertEquals("ANN", scores[1].name);
			assertEquals("SOLDIER48", scores[49].name);
			assertEquals(1, api.getPosition("tom&jerry=1"));
			assertEquals(1, api.getPosition("Ann"));
			// SOLDIER1 comes third, behind the two entries added above.
			assertEquals(3, api.getPosition("SOLDIER1"));
		} finally {
			server.stop();
		}
	}
}
