/*
 * A client for the game server's socket protocol. Commands go out as colon-separated numeric
 * strings, and replies arrive as '@'-terminated text that readResponse splits into a queue.
 * Request methods send a command, block for the next queued reply and parse it as an integer; any
 * I/O or parse failure closes the socket and yields a fixed fallback. connect must run before any
 * send or read, because it creates the streams both of them use.
 */
package net.syberel;

import wargame.DebugLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class SocketClient {

	private final DebugLog logger;

	/**
	 * Each read takes at most 1024 bytes. A command longer than that spans several reads and is
	 * rebuilt through pendingFragment.
	 */
	private final byte[] buffer;

	/**
	 * Holds complete replies that are parsed but not yet returned, in arrival order. It is guarded
	 * by its own lock.
	 */
	private final List<String> pendingCommands;

	/**
	 * Holds the text after the last '@' of earlier reads, or null. It is reset on each connect.
	 */
	private String pendingFragment;

	private Socket socket;

	private DataInputStream input;

	private DataOutputStream output;

	private final String host;

	private final int port;

	// host and port come from the settings; the default is the original game server.
	public SocketClient(final DebugLog logger, final String host, final int port) {
		this.logger = logger;
		this.host = host;
		this.port = port;
		this.buffer = new byte[1024];
		this.pendingCommands = new ArrayList<String>(10);
	}

	/**
	 * This also drops queued replies, so a reply received before a disconnect is never returned
	 * after a reconnect.
	 */
	public synchronized void closeSocket() {
		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		this.socket = null;
		synchronized (this.pendingCommands) {
			this.pendingCommands.clear();
		}
	}

	// Commands arrive terminated by '@'; a trailing partial command is kept until the rest is received.
	private String readResponse() throws IOException {
		synchronized (this.pendingCommands) {
			if (!this.pendingCommands.isEmpty()) {
				return this.pendingCommands.remove(0);
			}

			while (this.pendingCommands.isEmpty()) {
				int bytesReceived = 0;
				while (bytesReceived == 0) {
					bytesReceived = this.input.read(this.buffer);
				}
				// read returns -1 only at end of stream, which means the server closed the
				// connection.
				if (bytesReceived == -1) {
					throw new IOException("Disconnected");
				}

				// Example: "5:1@7:2@3" splits into three segments, and the last is unfinished. So
				// "5:1" and "7:2" are queued and "3" is kept; a later "4@" then queues "34".
				final String response = new String(this.buffer, 0, bytesReceived).trim();
				final boolean unfinished = !response.endsWith("@");
				if (unfinished) {
					this.logger.log("Incomplete data detected");
				}
				String[] segments = response.split("@");
				if (segments.length == 0 && this.pendingFragment != null) {
					// A lone "@" ends the kept fragment (split drops trailing empty strings).
					segments = new String[] { "" };
				}

				int count = segments.length;

				if (unfinished) {
					count--;
				}

				for (int i = 0; i < count; i++) {
					if (this.pendingFragment != null) {
						this.logger.log("Adding incomplete data " + this.pendingFragment + "to command "
								+ segments[i]);
						this.pendingCommands.add(this.pendingFragment + segments[i]);
						this.pendingFragment = null;
					} else {
						this.pendingCommands.add(segments[i]);
					}
				}

				if (unfinished) {
					if (this.pendingFragment == null) {
						this.pendingFragment = segments[count];
					} else {
						this.pendingFragment += segments[count];
					}
					this.logger.log("Incomplete data is " + this.pendingFragment);
				}
			}

			return this.pendingCommands.remove(0);
		}
	}

	/**
	 * Sends 15:territory followed by four counts, so unitCounts needs at least four entries. For
	 * example, territory 7 with {1,0,2,0} gives "15:7:1:0:2:0".
	 */
	public void sendAttack(final int territory, final int[] unitCounts) {
		final StringBuilder sb = new StringBuilder();
		sb.append(15);
		sb.append(":");
		sb.append(territory);
		for (int i = 0; i < 4; i++) {
			sb.append(":");
			sb.append(unitCounts[i]);
		}
		this.send(sb.toString());
	}

	public void connect() {
		if (this.socket != null && this.socket.isConnected() && this.socket.isBound()
				&& !this.socket.isClosed()) {
			return;
		}
		boolean connected = false;
		try {
			// The Socket constructor either connects or throws, so this loop normally runs once.
			// An IOException exits through the catch, which closes the socket.
			while (!connected) {
				this.socket = new Socket(this.host, this.port);
				if (this.socket.isConnected() && this.socket.isBound() && !this.socket.isClosed()) {
					connected = true;
				}
			}

			this.pendingFragment = null;
			this.input = new DataInputStream(this.socket.getInputStream());
			this.output = new DataOutputStream(this.socket.getOutputStream());
		} catch (final IOException e) {
			e.printStackTrace();
			this.closeSocket();
		}

	}

	public int createPrivateGame(final String playerId, final String gameName, final int playerCount) {
		try {
			this.send("3:" + playerId + ":" + gameName + ":" + playerCount);
			final String response = this.readResponse();
			// The server replies with a bare integer. A non-numeric reply closes the socket, and 0
			// is returned.
			return Integer.parseInt(response);
		} catch (final NumberFormatException e) {
			this.closeSocket();
		} catch (final IOException e) {
			e.printStackTrace();
			this.closeSocket();
		}
		return 0;
	}

	/**
	 * Returns null when the read fails, after the socket has been closed.
	 */
	public String readLine() {
		String response = null;
		try {
			response = this.readResponse();
		} catch (final IOException e) {
			this.closeSocket();
		}
		return response;
	}

	public int joinPublicGame(final String playerId, final String playerName) {
		try {
			this.send("1:" + playerId + ":" + playerName);
			final String response = this.readResponse();
			return Integer.parseInt(response);
		} catch (final NumberFormatException e) {
			this.closeSocket();
		} catch (final IOException e) {
			e.printStackTrace();
			this.closeSocket();
		}
		// Here 32 is the failure value, while the private-game calls return 0.
		return 32;
	}

	public int joinPrivateGame(final String playerId, final String gameName) {
		try {
			this.send("4:" + playerId + ":" + gameName);
			final String response = this.readResponse();
			return Integer.parseInt(response);
		} catch (final NumberFormatException e) {
			this.closeSocket();
		} catch (final IOException e) {
			e.printStackTrace();
			this.closeSocket();
		}
		return 0;
	}

	public void send(final String message) {
		try {
			this.logger.log("Sending " + message);
			// No terminator is appended: the message goes out exactly as given, in the platform
			// default charset.
			this.output.write(message.getBytes());
			this.output.flush();
		} catch (final IOException e) {
			this.closeSocket();
		}

	}

	public void sendReinforce(final int territory, final int[] unitCounts) {
		final StringBuilder sb = new StringBuilder();
		sb.append(16);
		sb.append(":");
		sb.append(territory);
		for (int i = 0; i < 4; i++) {
			sb.append(":");
			sb.append(unitCounts[i]);
		}
		this.send(sb.toString());
	}

	public void disconnect() {
		this.closeSocket();
	}

	public boolean isConnected() {
		return this.socket != null && this.socket.isConnected() && this.socket.isBound()
				&& !this.socket.isClosed();
	}

	public void sendCommand(final int command) {
		this.send(String.valueOf(command));
	}

	public void sendLeave() {
		this.sendCommand(21);
	}

	public void unlockUnit(final int unitType) {
		this.send("17:" + unitType);
	}

	public void upgradeBarracks(final int barracksIndex, final int recruitIndex) {
		this.send("19:" + barracksIndex + ":" + recruitIndex);
	}

	/**
	 * Sends 18:barracks:stat; for example, (2, 1) gives "18:2:1".
	 */
	public void upgradeStat(final int barracksIndex, final int statIndex) {
		this.send("18:" + barracksIndex + ":" + statIndex);

	}

	public void watchBattle(final int territory) {
		this.send("13:" + territory);
	}
}
