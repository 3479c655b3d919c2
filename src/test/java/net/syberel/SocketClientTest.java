package net.syberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import servers.GameServer;
import wargame.DebugLog;

public class SocketClientTest {

	private GameServer server;

	private int port;

	@Before
	public void startServer() throws Exception {
		server = new GameServer(new File("src/main/assets"), 100);
		port = server.start(0);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	private SocketClient connect() {
		final SocketClient client = new SocketClient(new DebugLog() {
			@Override
			public void log(final String message) {
			}
		}, "127.0.0.1", port);
		client.connect();
		assertTrue(client.isConnected());
		return client;
	}

	// The next message that is not the periodic money update.
	private static String next(final SocketClient client) {
		String line = client.readLine();
		while (line.startsWith("9:")) {
			line = client.readLine();
		}
		return line;
	}

	@Test(timeout = 20000)
	public void publicGameStartsWhenFull() {
		final SocketClient ann = connect();
		final SocketClient bob = connect();
		assertEquals(0, ann.sendRequestCode1("id1", "ANN"));
		assertEquals(0, bob.sendRequestCode1("id2", "BOB"));
		final String start = ann.readLine();
		assertTrue(start, start.matches("6:0:0:\\d+:1:\\d+"));
		assertEquals("6:1" + start.substring(3), bob.readLine());
	}

	@Test(timeout = 20000)
	public void privateGamesByName() {
		final SocketClient host = connect();
		assertEquals(0, host.sendQueryInt("id1", "WAR", 3));
		assertEquals(30, connect().sendQueryInt("id2", "WAR", 2));
		final SocketClient lost = connect();
		assertEquals(31, lost.sendRequestCode4("id3", "PEACE"));
		final SocketClient second = connect();
		final SocketClient third = connect();
		assertEquals(0, second.sendRequestCode4("id4", "WAR"));
		assertEquals(0, third.sendRequestCode4("id5", "WAR"));
		assertTrue(host.readLine().startsWith("6:0:"));
		assertTrue(third.readLine().startsWith("6:2:"));
	}

	@Test(timeout = 20000)
	public void attacksAreCheckedByTheServer() throws Exception {
		final SocketClient ann = connect();
		assertEquals(0, ann.sendRequestCode1("id1", "ANN"));
		final SocketClient bob = connect();
		assertEquals(0, bob.sendRequestCode1("id2", "BOB"));
		final int hq = Integer.parseInt(ann.readLine().split(":")[3]);
		ann.sendCommand(7);
		while (!ann.readLine().startsWith("20:")) {
			// the map as it starts
		}
		final int target = server.neighbours[hq][0];
		// The reserve starts with 10 pistols (data/opponent/normal.json) and holds at most 20.
		ann.sendGridState(target, new int[] { 21, 0, 0, 0 });
		assertEquals("23", next(ann));
		ann.sendGridState(target, new int[] { 10, 0, 0, 0 });
		assertEquals("11:" + target + ":0", next(ann));
		final String battle = next(ann);
		assertTrue(battle.startsWith("14:"));
		final JSONObject json = new JSONObject(new String(Base64.getUrlDecoder().decode(battle.substring(3)),
				StandardCharsets.UTF_8));
		assertEquals(target, json.getInt("territory_id"));
		assertEquals(10, json.getJSONObject("attacker").getJSONArray("unit_types").getJSONObject(0).getInt("quantity"));
		ann.sendStatusRequest();
		ann.disconnect();
		assertFalse(ann.isConnected());
		assertTrue(bob.readLine().startsWith("6:1:"));
	}
}
