// Stand-in for the online game server (the real one is outside this project). It speaks the
// SocketClient protocol on 127.0.0.1: a public lobby, private games by
// name, game start, attacks checked against the rules and decided by a plain rule (the larger
// army wins, the survivors are the difference), map updates, purchases, leaving and the winner.
// It reads the same data as the app: data/territory/1000.dat, data/territory/default.json,
// data/defaults.json, data/opponent/normal.json and data/shop.json.
// Start: java servers.GameServer <port> [<high-score port>] (-Dassets=<dir>, default src/main/assets)
package servers;

import gamestate.Barracks;
import wargame.UnitDataCodec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

	// GameDialog's stat order (the index sent with 18).
	private static final String[] STATS = { "HP", "ACCURACY", "CLIP_SIZE", "RELOAD_SPEED", "FIRE_RATE" };

	public int publicSize = 2;

	// How long a battle runs before it is decided.
	public long battleMillis = 5000;

	// When set, each game's winner gets a win in this table.
	public HighScoreServer highScores;

	// Neighbour ids per territory id, from data/territory/1000.dat.
	public final int[][] neighbours;

	private final int capacity;
	private final JSONObject defaults, normal, shop;
	private final int[] neutralUnits = new int[4];
	private final Random random = new Random();
	private final List<Client> clients = new ArrayList<Client>();
	private final List<Game> games = new ArrayList<Game>();
	private final Map<String, Game> privateGames = new HashMap<String, Game>();
	private Game publicGame;
	private int players, ticks;
	private ServerSocket serverSocket;
	private ScheduledExecutorService ticker;

	private static class Fight {
		Client attacker;
		int[] army, defence;
		long seed, start;
	}

	private static class Game {
		String name;
		int size;
		boolean over;
		final List<Client> players = new ArrayList<Client>();
		int[] owner; // per territory: colour, 10 = neutral
		int[][] units;
		boolean[] hq;
		final Map<Integer, Fight> fights = new HashMap<Integer, Fight>();
	}

	// capacity: players in lobbies and games together, above which a join gets SERVER FULL.
	public GameServer(final File assets, final int capacity) throws IOException, JSONException {
		this.capacity = capacity;
		final JSONArray map = json(assets, "data/territory/1000.dat").getJSONArray("territories");
		neighbours = new int[map.length()][];
		for (int t = 0; t < neighbours.length; t++) {
			final JSONArray n = map.getJSONObject(t).getJSONArray("neighbours");
			neighbours[t] = new int[n.length()];
			for (int i = 0; i < n.length(); i++) {
				neighbours[t][i] = n.getJSONObject(i).optInt("id");
			}
		}
		quantities(json(assets, "data/territory/default.json").optJSONArray("units"), neutralUnits);
		defaults = json(assets, "data/defaults.json");
		normal = json(assets, "data/opponent/normal.json");
		shop = json(assets, "data/shop.json");
	}

	private static JSONObject json(final File assets, final String path) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(new File(assets, path).toPath()), StandardCharsets.UTF_8));
	}

	private static void quantities(final JSONArray list, final int[] into) {
		for (int i = 0; list != null && i < list.length(); i++) {
			final int type = UnitDataCodec.parseUnitType(list.optJSONObject(i).optString("type"));
			if (type < 4) {
				into[type] = list.optJSONObject(i).optInt("quantity");
			}
		}
	}

	// Binds 127.0.0.1:port (0 = any free port) and returns the port.
	public int start(final int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		ticker = Executors.newSingleThreadScheduledExecutor();
		ticker.scheduleAtFixedRate(this::tick, 250, 250, TimeUnit.MILLISECONDS);
		new Thread(() -> {
			try {
				while (true) {
					final Client c = new Client(serverSocket.accept());
					synchronized (this) {
						clients.add(c);
					}
					new Thread(c).start();
				}
			} catch (final IOException e) {
				// closed by stop()
			}
		}).start();
		return serverSocket.getLocalPort();
	}

	public synchronized void stop() throws IOException {
		ticker.shutdownNow();
		serverSocket.close();
		for (final Client c : clients) {
			c.close();
		}
	}

	private class Client implements Runnable {
		final Socket socket;
		String name = "";
		Game game;
		int colour, money, battles;
		boolean ready, alive;
		final int[] reserve = new int[4];
		final Barracks barracks = new Barracks();
		JSONArray stats;

		Client(final Socket socket) {
			this.socket = socket;
		}

		// The client sends one command per write with no terminator: each read is a command,
		// unless it holds '@' or newlines.
		@Override
		public void run() {
			try {
				final InputStream in = socket.getInputStream();
				final byte[] buffer = new byte[1024];
				for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
					for (final String command : new String(buffer, 0, n, StandardCharsets.US_ASCII).split("[@\n]")) {
						if (!command.trim().isEmpty()) {
							handle(this, command.trim().split(":"));
						}
					}
				}
			} catch (final IOException e) {
				// the connection ended
			}
			leave(this);
		}

		// Every message ends with '@' and holds no whitespace.
		void send(final String message) {
			try {
				final OutputStream out = socket.getOutputStream();
				out.write((message + "@").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			} catch (final IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (final IOException e) {
				// already closed
			}
		}
	}

	private synchronized void handle(final Client c, final String[] f) {
		int code = 22;
		try {
			code = Integer.parseInt(f[0]);
			if (code == 1 || code == 3 || code == 4) {
				join(c, code, f);
				return;
			}
			final Game g = c.game;
			if (g == null || g.owner == null || g.over || !c.alive) {
				return;
			}
			boolean ok = true;
			switch (code) {
			case 7:
				c.ready = true;
				c.send(state(g, c));
				break;
			case 13:
				final Fight w = g.fights.get(Integer.parseInt(f[1]));
				ok = w != null;
				if (ok) {
					c.send("13:" + battleJson(g, Integer.parseInt(f[1]), w));
				}
				break;
			case 15:
				ok = attack(c, g, Integer.parseInt(f[1]), counts(f));
				break;
			case 16:
				ok = reinforce(c, g, Integer.parseInt(f[1]), counts(f));
				break;
			case 17:
				ok = unlock(c, Integer.parseInt(f[1]));
				break;
			case 18:
				ok = upgradeStat(c, Integer.parseInt(f[1]), Integer.parseInt(f[2]));
				break;
			case 19:
				ok = upgradeBarracks(c, Integer.parseInt(f[1]), Integer.parseInt(f[2]));
				break;
			case 21:
				c.close();
				break;
			default:
				break;
			}
			if (!ok) {
				refuse(c, code);
			}
		} catch (final RuntimeException | JSONException e) {
			refuse(c, code);
		}
	}

	private static void refuse(final Client c, final int code) {
		c.send(String.valueOf(code == 15 ? 23 : code == 16 ? 24 : code == 17 ? 26 : code == 18 || code == 19 ? 25 : 22));
	}

	// 1:id:name (public), 3:id:game:players (create private), 4:id:game (join private).
	private void join(final Client c, final int code, final String[] f) throws JSONException {
		Game g;
		if (c.game != null || players >= capacity) {
			c.send("32");
			return;
		}
		if (code == 1) {
			if (publicGame == null) {
				publicGame = new Game();
				publicGame.size = publicSize;
			}
			g = publicGame;
			c.name = f.length > 2 ? f[2] : "";
		} else if (code == 3) {
			if (privateGames.containsKey(f[2])) {
				c.send("30");
				return;
			}
			g = new Game();
			g.name = f[2];
			g.size = Math.max(2, Math.min(10, Integer.parseInt(f[3])));
			privateGames.put(g.name, g);
		} else {
			g = privateGames.get(f[2]);
			if (g == null) {
				c.send("31");
				return;
			}
		}
		players++;
		c.game = g;
		g.players.add(c);
		c.send("0");
		if (g.players.size() == g.size) {
			startGame(g);
		}
	}

	// Sends 6:<own colour>:<colour>:<hq id>... to each player; colours follow the joining order.
	private void startGame(final Game g) throws JSONException {
		if (g == publicGame) {
			publicGame = null;
		} else {
			privateGames.remove(g.name);
		}
		games.add(g);
		final int n = neighbours.length;
		g.owner = new int[n];
		g.units = new int[n][];
		g.hq = new boolean[n];
		final List<Integer> ids = new ArrayList<Integer>();
		for (int t = 0; t < n; t++) {
			g.owner[t] = 10;
			g.units[t] = neutralUnits.clone();
			ids.add(t);
		}
		Collections.shuffle(ids, random);
		final StringBuilder hqs = new StringBuilder();
		for (int i = 0; i < g.players.size(); i++) {
			final Client p = g.players.get(i);
			final int t = pickHq(g, ids);
			g.owner[t] = i;
			g.hq[t] = true;
			hqs.append(':').append(i).append(':').append(t);
			p.colour = i;
			p.alive = true;
			if (p.name.isEmpty()) {
				p.name = UnitDataCodec.colorName(i).toUpperCase();
			}
			// As the app sets up its player: the defaults, then normal.json over them.
			p.barracks.load((normal.has("barracks") ? normal : defaults).optJSONObject("barracks"));
			p.stats = new JSONArray((normal.has("unit_stats") ? normal : defaults).optJSONArray("unit_stats").toString());
			p.money = normal.optInt("money");
			quantities(normal.optJSONArray("units"), p.reserve);
		}
		for (final Client p : g.players) {
			p.send("6:" + p.colour + hqs);
		}
	}

	// An HQ goes where no neighbour is taken yet, else on any free territory.
	private int pickHq(final Game g, final List<Integer> ids) {
		for (int pass = 0; pass < 2; pass++) {
			for (final int t : ids) {
				if (g.owner[t] == 10 && (pass == 1 || !borders(g, t, -1))) {
					return t;
				}
			}
		}
		throw new IllegalStateException("More players than territories");
	}

	// Whether a neighbour of t is owned by colour (-1: by anyone).
	private boolean borders(final Game g, final int t, final int colour) {
		for (final int m : neighbours[t]) {
			if (colour == -1 ? g.owner[m] != 10 : g.owner[m] == colour) {
				return true;
			}
		}
		return false;
	}

	private String state(final Game g, final Client c) {
		final StringBuilder s = new StringBuilder(money(c));
		for (int t = 0; t < g.owner.length; t++) {
			s.append('@').append(territory(g, t));
			if (g.fights.containsKey(t)) {
				s.append("@11:").append(t).append(':').append(g.fights.get(t).attacker.colour);
			}
		}
		return s.append("@20:").append(c.barracks.enabled ? 1 : 0).toString();
	}

	private static String money(final Client c) {
		return "9:" + c.money + ":" + join(c.reserve);
	}

	private static String territory(final Game g, final int t) {
		return "12:" + t + ":" + g.owner[t] + ":" + join(g.units[t]);
	}

	private static String join(final int[] counts) {
		return counts[0] + ":" + counts[1] + ":" + counts[2] + ":" + counts[3];
	}

	private static int[] counts(final String[] f) {
		final int[] counts = new int[4];
		for (int i = 0; i < 4; i++) {
			counts[i] = Integer.parseInt(f[2 + i]);
		}
		return counts;
	}

	private static int sum(final int[] counts) {
		return counts[0] + counts[1] + counts[2] + counts[3];
	}

	private static void broadcast(final Game g, final String message) {
		for (final Client p : g.players) {
			if (p.ready) {
				p.send(message);
			}
		}
	}

	// 15: next to one of the player's territories, not their own, not under attack, 1..50 units
	// from the reserve, an HQ only after 15 battles, one attack at a time, own HQ not under attack.
	private boolean attack(final Client c, final Game g, final int t, final int[] army) throws JSONException {
		final int total = sum(army);
		if (g.owner[t] == c.colour || g.fights.containsKey(t) || !borders(g, t, c.colour) || total < 1 || total > 50
				|| (g.hq[t] && c.battles < 15) || !c.barracks.enabled) {
			return false;
		}
		for (final Fight w : g.fights.values()) {
			if (w.attacker == c) {
				return false;
			}
		}
		for (int i = 0; i < 4; i++) {
			if (army[i] < 0 || army[i] > c.reserve[i]) {
				return false;
			}
		}
		final Fight w = new Fight();
		w.attacker = c;
		w.army = army;
		w.seed = random.nextLong();
		w.start = System.currentTimeMillis();
		w.defence = g.units[t].clone();
		if (g.hq[t]) {
			// An HQ is defended from its owner's reserve (at most 50), and production stops.
			final Client d = g.players.get(g.owner[t]);
			w.defence = new int[4];
			for (int i = 0, room = 50; i < 4; room -= w.defence[i], i++) {
				w.defence[i] = Math.min(room, d.reserve[i]);
				d.reserve[i] -= w.defence[i];
			}
			d.barracks.enabled = false;
			d.send("20:0");
		}
		for (int i = 0; i < 4; i++) {
			c.reserve[i] -= army[i];
		}
		c.battles++;
		g.fights.put(t, w);
		c.send(money(c));
		broadcast(g, "11:" + t + ":" + c.colour);
		c.send("14:" + battleJson(g, t, w));
		return true;
	}

	// 16: set the units on an own territory (not an HQ, not under attack); the reserve makes up
	// the difference.
	private boolean reinforce(final Client c, final Game g, final int t, final int[] units) {
		if (g.owner[t] != c.colour || g.hq[t] || g.fights.containsKey(t) || sum(units) > 50) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			if (units[i] < 0 || units[i] > c.reserve[i] + g.units[t][i]) {
				return false;
			}
		}
		for (int i = 0; i < 4; i++) {
			c.reserve[i] += g.units[t][i] - units[i];
		}
		g.units[t] = units;
		c.send(money(c));
		broadcast(g, territory(g, t));
		return true;
	}

	private static JSONObject find(final JSONArray list, final String key, final String value) {
		for (int i = 0; i < list.length(); i++) {
			if (value.equals(list.optJSONObject(i).optString(key))) {
				return list.optJSONObject(i);
			}
		}
		return null;
	}

	private boolean unlock(final Client c, final int type) {
		final JSONObject unit = find(shop.optJSONArray("units"), "type", UnitDataCodec.unitTypeName(type));
		final int cost = unit == null ? 0 : unit.optInt("cost");
		if (c.barracks.unlocked[type] || c.money < cost) {
			return false;
		}
		c.money -= cost;
		c.barracks.unlocked[type] = true;
		c.send("17:" + type);
		c.send(money(c));
		return true;
	}

	// Stats 0..2 grow up to max; 3 and 4 (reload speed, fire rate) shrink down to max.
	private boolean upgradeStat(final Client c, final int type, final int stat) throws JSONException {
		final String name = UnitDataCodec.unitTypeName(type);
		final JSONObject up = find(find(shop.optJSONArray("stat_upgrades"), "type", name).optJSONArray("stat_upgrade"),
				"type", STATS[stat]);
		final JSONObject entry = find(find(c.stats, "type", name).optJSONArray("stats"), "key", STATS[stat]);
		int value = Integer.parseInt(entry.optString("value"));
		if (c.money < up.optInt("cost") || (stat < 3 ? value >= up.optInt("max") : value <= up.optInt("max"))) {
			return false;
		}
		value += up.optInt("increment");
		c.money -= up.optInt("cost");
		entry.put("value", String.valueOf(value));
		c.send("18:" + type + ":" + stat + ":" + value + ":" + c.money);
		return true;
	}

	// which 0: capacity +1 up to 50; else the recruitment target moves by the increment while it
	// is above the shop's max.
	private boolean upgradeBarracks(final Client c, final int type, final int which) {
		final JSONObject b = find(shop.optJSONArray("barracks"), "type", UnitDataCodec.unitTypeName(type));
		final JSONObject r = b.optJSONObject("recruitment");
		final int cost = which == 0 ? b.optJSONObject("capacity").optInt("cost") : r.optInt("cost");
		final int value = which == 0 ? c.barracks.capacity[type] + 1 : c.barracks.target[type] + r.optInt("increment");
		if (!c.barracks.unlocked[type] || c.money < cost
				|| (which == 0 ? value > 50 : c.barracks.target[type] <= r.optInt("max"))) {
			return false;
		}
		c.money -= cost;
		if (which == 0) {
			c.barracks.capacity[type] = value;
		} else {
			c.barracks.target[type] = value;
		}
		c.send("19:" + type + ":" + which + ":" + value + ":" + c.money);
		return true;
	}

	// Battle.restoreState's JSON, Base64 URL-safe, for 13 (watch) and 14 (own attack).
	private String battleJson(final Game g, final int t, final Fight w) throws JSONException {
		final JSONObject j = new JSONObject();
		j.put("in_progress", 1);
		j.put("seed", String.valueOf(w.seed));
		j.put("ticks", (int) ((System.currentTimeMillis() - w.start) * 60 / 1000));
		j.put("show", 3);
		j.put("territory_id", t);
		j.put("colour", w.attacker.colour);
		j.put("attacker", army(w.attacker.name, w.attacker.colour, w.army, w.attacker.stats));
		final int owner = g.owner[t];
		j.put("defender", owner == 10 ? army("MILITIA", 10, w.defence, defaults.optJSONArray("unit_stats"))
				: army(g.players.get(owner).name, owner, w.defence, g.players.get(owner).stats));
		return Base64.getUrlEncoder().encodeToString(j.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject army(final String name, final int colour, final int[] counts, final JSONArray stats)
			throws JSONException {
		final JSONArray types = new JSONArray();
		for (int i = 0; i < 4; i++) {
			types.put(new JSONObject().put("type", UnitDataCodec.unitTypeName(i)).put("quantity", counts[i]));
		}
		return new JSONObject().put("name", name).put("colour", colour).put("unit_types", types).put("unit_stats", stats);
	}

	// Every 250 ms: 15 production ticks (60 a second), due battles, and the money and reserve
	// once a second.
	private synchronized void tick() {
		ticks++;
		for (final Game g : new ArrayList<Game>(games)) {
			for (final Client p : g.players) {
				for (int i = 0; i < 15 && p.alive; i++) {
					p.barracks.tick(p.reserve);
				}
				if (p.alive && p.ready && ticks % 4 == 0) {
					p.send(money(p));
				}
			}
			for (final Map.Entry<Integer, Fight> e : new ArrayList<Map.Entry<Integer, Fight>>(g.fights.entrySet())) {
				if (!g.over && System.currentTimeMillis() - e.getValue().start >= battleMillis) {
					decide(g, e.getKey(), e.getValue());
				}
			}
		}
	}

	// The larger army wins (a tie goes to the defender); the winner keeps the difference. An HQ
	// falls only when its owner's reserve is empty after a lost battle.
	private void decide(final Game g, final int t, final Fight w) {
		g.fights.remove(t);
		final Client a = w.attacker;
		final Client d = g.owner[t] == 10 ? null : g.players.get(g.owner[t]);
		final int losses = Math.min(sum(w.army), sum(w.defence));
		final boolean won = sum(w.army) > sum(w.defence) && a.alive;
		a.money += 200 + losses;
		if (d != null) {
			d.money += 50 + losses;
		}
		if (g.hq[t]) {
			d.barracks.enabled = true;
			if (!won) {
				add(d.reserve, survivors(w.defence, losses));
			} else if (sum(d.reserve) == 0) {
				defeat(g, d);
				g.owner[t] = a.colour;
				g.units[t] = survivors(w.army, losses);
			}
			if (d.alive) {
				d.send("20:1");
			}
		} else if (won) {
			g.owner[t] = a.colour;
			g.units[t] = survivors(w.army, losses);
		} else {
			g.units[t] = survivors(w.defence, losses);
		}
		broadcast(g, territory(g, t));
		checkWinner(g);
	}

	private static int[] survivors(final int[] army, int losses) {
		final int[] left = army.clone();
		for (int i = 0; i < 4; i++) {
			final int lost = Math.min(losses, left[i]);
			left[i] -= lost;
			losses -= lost;
		}
		return left;
	}

	private static void add(final int[] into, final int[] counts) {
		for (int i = 0; i < 4; i++) {
			into[i] += counts[i];
		}
	}

	// 27 names the player, 28 lists their territories, which become neutral (an HQ gets the
	// neutral garrison back).
	private void defeat(final Game g, final Client p) {
		p.alive = false;
		final StringBuilder ids = new StringBuilder("28");
		for (int t = 0; t < g.owner.length; t++) {
			if (g.owner[t] == p.colour) {
				g.owner[t] = 10;
				if (g.hq[t]) {
					g.hq[t] = false;
					g.units[t] = neutralUnits.clone();
				}
				ids.append(':').append(t);
			}
		}
		broadcast(g, "27:" + p.name);
		broadcast(g, ids.toString());
	}

	// With one player left: 29 to everyone, then the connections close after a moment, so the
	// clients read 29 before the end of the stream.
	private void checkWinner(final Game g) {
		final List<Client> alive = new ArrayList<Client>();
		for (final Client p : g.players) {
			if (p.alive) {
				alive.add(p);
			}
		}
		if (g.over || alive.size() > 1) {
			return;
		}
		g.over = true;
		games.remove(g);
		if (alive.size() == 1) {
			for (final Client p : g.players) {
				p.send("29:" + alive.get(0).name);
			}
			if (highScores != null) {
				highScores.add(alive.get(0).name, 1);
			}
		}
		for (final Client p : g.players) {
			if (ticker.isShutdown()) {
				p.close();
			} else {
				ticker.schedule(p::close, 2, TimeUnit.SECONDS);
			}
		}
	}

	// 21 or the end of the stream: a waiting player leaves the lobby; a playing one is defeated.
	private synchronized void leave(final Client c) {
		c.close();
		clients.remove(c);
		final Game g = c.game;
		if (g == null) {
			return;
		}
		c.game = null;
		players--;
		if (g.owner == null) {
			g.players.remove(c);
			if (g.players.isEmpty() && g.name != null) {
				privateGames.remove(g.name);
			}
		} else if (c.alive && !g.over) {
			defeat(g, c);
			checkWinner(g);
		}
	}

	public static void main(final String[] args) throws Exception {
		final GameServer server = new GameServer(new File(System.getProperty("assets", "src/main/assets")), 100);
		if (args.length > 1) {
			server.highScores = new HighScoreServer().seed();
			System.out.println("High-score server on http://127.0.0.1:"
					+ server.highScores.start(Integer.parseInt(args[1])) + "/wargame/");
		}
		System.out.println("Game server on 127.0.0.1:" + server.start(Integer.parseInt(args[0])));
	}
}
