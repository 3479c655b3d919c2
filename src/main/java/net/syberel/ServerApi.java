/*
 * A client for the game's HTTP endpoints. Each public call builds a form-encoded query and posts
 * it through postRequest to a short page name under the base URL, then reads fields from the
 * returned XML document. Transport, HTTP and parse failures all surface as a ServerException that
 * carries only the cause's message. The exception is getOnlineCount, which turns such failures
 * into 0.
 */
package net.syberel;

import android.util.Base64;

import scores.HighScoreEntry;

import wargame.XmlUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ServerApi {

	/**
	 * The literal is reversed during class initialisation and "/wargame/" is appended, which gives
	 * the default base with its trailing slash.
	 */
	private static final String BASE_URL = new StringBuilder("ku.oc.seitilaerlellarap.revresemag//:sptth")
			.reverse().toString() + "/wargame/";

	private final String baseUrl;

	public ServerApi() {
		this(BASE_URL);
	}

	// baseUrl ends with '/', e.g. a stand-in server's "http://127.0.0.1:8080/wargame/".
	public ServerApi(final String baseUrl) {
		this.baseUrl = baseUrl;
	}

	private Document postRequest(final String page, final String query) throws ServerException {
		final String urlString = this.baseUrl + page;
		HttpURLConnection connection;
		try {
			final URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			// Both timeouts are 10 seconds. Redirects are not followed, so the first response is
			// the one that gets parsed.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("charset", "utf-8");
			// The query must be ASCII, which holds because every value is URL-encoded or Base64.
			// For ASCII this byte count matches writeBytes, which sends one byte per char.
			connection.setRequestProperty("Content-Length", "" + Integer.toString(query.getBytes().length));
			connection.setUseCaches(false);
			final DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(query);
			wr.flush();
			wr.close();
			final BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			final StringBuilder content = new StringBuilder();
			// Line breaks are dropped while reading, so the XML is parsed as one joined line.
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				content.append(line);
			}
			in.close();
			return XmlUtil.parseXml(content.toString());
		} catch (final Exception e) {
			throw new ServerException(e.getMessage());
		}
	}

	// Encodes a form value so that '&' or '=' in it cannot add or replace parameters.
	private static String encodeValue(final String value) {
		// String.valueOf turns null into the text "null". For example, "a&b=c" encodes to
		// "a%26b%3Dc".
		final String text = String.valueOf(value);
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			// Java guarantees UTF-8 support, so this fallback is not reached in practice.
			return text;
		}
	}

	public String signUp(final String username, final String password, final String email)
			throws ServerException {
		// The password is sent Base64-encoded with the URL-safe alphabet rather than URL-encoded.
		final Document doc = this.postRequest("c.php", "a=" + encodeValue(username) + "&b="
				+ Base64.encodeToString(password.getBytes(), Base64.URL_SAFE) + "&c=" + encodeValue(email));
		final Element root = doc.getDocumentElement();
		final int result = XmlUtil.getChildInt("result", root);
		final String id = XmlUtil.getChildText("id", root);
		// Any nonzero result fails the call; the id is returned only on success.
		if (result != 0) {
			throw new ServerException("Sign up failed");
		}

		return id;
	}

	public int getPosition(final String username) throws ServerException {
		final Document doc = this.postRequest("h.php", "a=" + encodeValue(username));
		final Element root = doc.getDocumentElement();
		return XmlUtil.getChildInt("position", root);
	}

	public HighScoreEntry[] getHighScores() throws ServerException {
		final Document doc = this.postRequest("f.php", "");
		final Element root = doc.getDocumentElement();
		final Element highscorePacket = XmlUtil.findChild("highscores", root);
		final List<Element> children = XmlUtil.findChildren("highscore", highscorePacket);
		int index = 0;
		// The array always has 50 slots. Fewer entries leave trailing nulls, and entries past the
		// fiftieth are ignored.
		final HighScoreEntry[] scores = new HighScoreEntry[50];
		for (final Element child : children) {
			final String name = XmlUtil.getChildText("name", child);
			final String score = XmlUtil.getChildText("wins", child);
			final HighScoreEntry entry = new HighScoreEntry(name.toUpperCase(), score);
			scores[index] = entry;
			index++;
			if (index >= 50) {
				break;
			}
		}
		return scores;
	}

	public int getOnlineCount(final String query) {
		try {
			final Document doc = this.postRequest("g.php", "a=" + encodeValue(query));
			final Element root = doc.getDocumentElement();
			return XmlUtil.getChildInt("online", root);

		} catch (final ServerException e) {
			// Any server failure reads as zero players online, so 0 does not tell the caller
			// whether the request succeeded.
			return 0;
		}
	}
}
