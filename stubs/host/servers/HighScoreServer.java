// Stand-in for the online high-score server (the real one is outside this project). It answers
// ServerApi's POST /wargame/f.php (the best 50) and /wargame/h.php (a player's position) from its
// own in-memory table, on 127.0.0.1 only. Start: java servers.HighScoreServer <port>
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HighScoreServer {

	private final Map<String, Integer> wins = new LinkedHashMap<String, Integer>();

	private HttpServer server;

	// Seeds the table with 50 rows, as many as the high-score screen lists.
	public HighScoreServer seed() {
		for (int i = 1; i <= 50; i++) {
			add("SOLDIER" + i, (51 - i) / 2 * 10);
		}
		return this;
	}

	// Adds wins to a player's row (names are case-insensitive, as the list shows them upper case).
	public synchronized void add(final String name, final int count) {
		final String key = name.toUpperCase();
		final Integer old = wins.get(key);
		wins.put(key, (old == null ? 0 : old) + count);
	}

	// Rows by wins, best first.
	public synchronized List<Map.Entry<String, Integer>> ranking() {
		final List<Map.Entry<String, Integer>> rows = new ArrayList<Map.Entry<String, Integer>>(wins.entrySet());
		rows.sort((a, b) -> b.getValue() - a.getValue());
		return rows;
	}

	// 1 + the number of players with more wins (equal wins share a rank); 0 if not listed.
	public synchronized int position(final String name) {
		final Integer own = wins.get(name.toUpperCase());
		if (own == null) {
			return 0;
		}
		int position = 1;
		for (final int w : wins.values()) {
			if (w > own) {
				position++;
			}
		}
		return position;
	}

	// Binds 127.0.0.1:port (0 = any free port) and returns the port.
	public int start(final int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/wargame/f.php", exchange -> {
			final StringBuilder xml = new StringBuilder("<r><highscores>");
			final List<Map.Entry<String, Integer>> rows = ranking();
			for (int i = 0; i < rows.size() && i < 50; i++) {
				xml.append("<highscore><name>").append(escape(rows.get(i).getKey())).append("</name><wins>")
						.append(rows.get(i).getValue()).append("</wins></highscore>");
			}
			reply(exchange, xml.append("</highscores></r>").toString());
		});
		server.createContext("/wargame/h.php", exchange -> {
			reply(exchange, "<r><position>" + position(form(exchange).getOrDefault("a", "")) + "</position></r>");
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> form(final HttpExchange exchange) throws IOException {
		final InputStream in = exchange.getRequestBody();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		final Map<String, String> values = new LinkedHashMap<String, String>();
		for (final String pair : body.toString("UTF-8").split("&")) {
			final int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	private static void reply(final HttpExchange exchange, final String xml) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		final byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String escape(final String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(final String[] args) throws IOException {
		final int port = new HighScoreServer().seed().start(Integer.parseInt(args[0]));
		System.out.println("High-score server on http://127.0.0.1:" + port + "/wargame/");
	}
}
