/*
 * Stand-in for the push service's server (the long-lived connection of the push SDK,
 * com.syvodor.push.tool.PushClient). Binds 127.0.0.1 on the push.port setting of
 * src/main/assets/gamehall.properties and lets in the app keys of the push.appkeys setting.
 * It keeps each device's tags and alias, answers pings, and delivers the messages queued through
 * the HTTP stand-in's /api/push (StubServer.takePushMessages(); "alias" or "tag", "message", and
 * optionally "type" = custom | notification | lbs and "title") to every device whose alias or tags
 * match, now or when it next logs in, until the device acknowledges them.
 *
 * Start it from a test:   stub.server.PushServer.start();   (idempotent; also starts StubServer)
 *
 * Lines (UTF-8, one per '\n'; texts URL-encoded), client -> server:
 *   HELLO <sdk version>         -> HELLO 10000 (latest) | 10001 (older, usable) | 10002 (unusable)
 *   LOGIN <appKey> <deviceId|-> -> LOGIN OK <deviceId> <1: statistics uploads allowed> | LOGIN FAIL
 *   TAGS <t1,t2..>              -> TAGS OK | TAGS FAIL (not logged in)
 *   ALIAS <alias>               -> ALIAS OK | ALIAS FAIL (not logged in)
 *   PING                        -> PONG
 *   ACK <id>                       (message received)
 *   STATS <record> <record>..   -> STATS OK
 * server -> client: MSG <id> CUSTOM <text> | MSG <id> NOTICE <title> <content> | LBS
 */
package stub.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class PushServer {

	private static final String SETTINGS = "src/main/assets/gamehall.properties";
	private static final int LATEST_VERSION = 1;
	private static final long POLL_MILLIS = 100;

	private static PushServer sInstance;

	private final ServerSocket mSocket;
	private final Set<String> mAppKeys = new LinkedHashSet<String>();
	private final List<Device> mDevices = new ArrayList<Device>();
	private final List<Connection> mConnections = new ArrayList<Connection>();
	private final List<Map<String, String>> mMessages = new ArrayList<Map<String, String>>();
	private final List<String> mStatistics = new ArrayList<String>();
	private int mDeviceSeq;

	/** What the server knows of one device (a copy, for tests). */
	public static final class Device {
		public final String id;
		public final String appKey;
		public Set<String> tags = new LinkedHashSet<String>();
		public String alias = "";
		/** Connections logged in with this device now. */
		public int online;
		/** Logins so far. */
		public int logins;
		final Set<String> acked = new LinkedHashSet<String>();

		Device(String id, String appKey) {
			this.id = id;
			this.appKey = appKey;
		}

		Device copy() {
			Device d = new Device(id, appKey);
			d.tags = new LinkedHashSet<String>(tags);
			d.alias = alias;
			d.online = online;
			d.logins = logins;
			return d;
		}

		boolean matches(Map<String, String> msg) {
			String a = msg.getOrDefault("alias", "");
			String t = msg.getOrDefault("tag", "");
			return (!a.isEmpty() && a.equals(alias)) || (!t.isEmpty() && tags.contains(t));
		}
	}

	private final class Connection implements Runnable {
		final Socket socket;
		final OutputStream out;
		Device device;
		final Set<String> sent = new LinkedHashSet<String>();

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		void send(String line) {
			try {
				synchronized (out) {
					out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		@Override
		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
						StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					String answer = answer(this, line);
					if (answer != null) {
						send(answer);
					}
					deliver();
				}
			} catch (IOException e) {
				// the client went
			} finally {
				synchronized (PushServer.this) {
					mConnections.remove(this);
					if (device != null) {
						device.online--;
					}
				}
				close();
			}
		}
	}

	private PushServer(int port, String appKeys) throws IOException {
		mSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		if (appKeys != null) {
			mAppKeys.addAll(Arrays.asList(appKeys.trim().split("\\s*,\\s*")));
		}
	}

	/** Starts the server (and the HTTP stand-in that queues its messages) once. */
	public static synchronized void start() {
		if (sInstance != null) {
			return;
		}
		StubServer.start();
		Properties settings = new Properties();
		try {
			InputStream in = new FileInputStream(new File(home(), SETTINGS));
			try {
				settings.load(in);
			} finally {
				in.close();
			}
			int port = Integer.parseInt(settings.getProperty("push.port").trim());
			final PushServer server = new PushServer(port, settings.getProperty("push.appkeys"));
			Thread accept = new Thread(new Runnable() {
				@Override
				public void run() {
					server.accept();
				}
			}, "PushServer");
			accept.setDaemon(true);
			accept.start();
			Thread poll = new Thread(new Runnable() {
				@Override
				public void run() {
					server.poll();
				}
			}, "PushServer-queue");
			poll.setDaemon(true);
			poll.start();
			sInstance = server;
		} catch (IOException e) {
			throw new IllegalStateException("push stand-in could not start: " + e, e);
		}
	}

	/** The devices that logged in with appKey, oldest first (copies). */
	public static List<Device> devices(String appKey) {
		List<Device> out = new ArrayList<Device>();
		synchronized (sInstance) {
			for (Device d : sInstance.mDevices) {
				if (d.appKey.equals(appKey)) {
					out.add(d.copy());
				}
			}
		}
		return out;
	}

	/** Statistics records the clients uploaded, oldest first. */
	public static List<String> statistics() {
		synchronized (sInstance) {
			return new ArrayList<String>(sInstance.mStatistics);
		}
	}

	private static File home() {
		File dir = new File(System.getProperty("stub.home", ".")).getAbsoluteFile();
		while (dir != null && !new File(dir, SETTINGS).exists()) {
			dir = dir.getParentFile();
		}
		if (dir == null) {
			throw new IllegalStateException(SETTINGS + " not found");
		}
		return dir;
	}

	private void accept() {
		while (true) {
			try {
				Connection c = new Connection(mSocket.accept());
				synchronized (this) {
					mConnections.add(c);
				}
				Thread t = new Thread(c, "PushServer-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Takes the messages queued at the HTTP stand-in and delivers them. */
	private void poll() {
		while (true) {
			List<Map<String, String>> queued;
			try {
				queued = StubServer.takePushMessages();
			} catch (IllegalStateException e) {
				queued = new ArrayList<Map<String, String>>(); // the HTTP stand-in is away: try again
			}
			if (!queued.isEmpty()) {
				synchronized (this) {
					mMessages.addAll(queued);
				}
				deliver();
			}
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private synchronized String answer(Connection c, String line) {
		String[] parts = line.split(" ", -1);
		String arg = parts.length > 1 ? parts[1] : "";
		switch (parts[0]) {
		case "HELLO":
			int version;
			try {
				version = Integer.parseInt(arg);
			} catch (NumberFormatException e) {
				version = 0;
			}
			return "HELLO " + (version >= LATEST_VERSION ? 10000 : version > 0 ? 10001 : 10002);
		case "LOGIN":
			if (!mAppKeys.contains(arg) || c.device != null) {
				return "LOGIN FAIL";
			}
			String id = parts.length > 2 ? parts[2] : "-";
			Device device = null;
			for (Device d : mDevices) {
				if (d.id.equals(id) && d.appKey.equals(arg)) {
					device = d;
				}
			}
			if (device == null) {
				device = new Device("d" + (++mDeviceSeq), arg);
				mDevices.add(device);
			}
			device.online++;
			device.logins++;
			c.device = device;
			return "LOGIN OK " + device.id + " 1";
		case "TAGS":
			if (c.device == null) {
				return "TAGS FAIL";
			}
			c.device.tags.clear();
			for (String tag : arg.split(",")) {
				if (!tag.isEmpty()) {
					c.device.tags.add(decode(tag));
				}
			}
			return "TAGS OK";
		case "ALIAS":
			if (c.device == null) {
				return "ALIAS FAIL";
			}
			c.device.alias = decode(arg);
			return "ALIAS OK";
		case "PING":
			return "PONG";
		case "ACK":
			if (c.device != null) {
				c.device.acked.add(arg);
			}
			return null;
		case "STATS":
			for (int i = 1; i < parts.length; i++) {
				mStatistics.add(decode(parts[i]));
			}
			return "STATS OK";
		default:
			return null;
		}
	}

	/** Sends every message a logged-in connection's device should have and has not acknowledged. */
	private void deliver() {
		List<Object[]> out = new ArrayList<Object[]>();
		synchronized (this) {
			for (Connection c : mConnections) {
				if (c.device == null) {
					continue;
				}
				for (Map<String, String> msg : mMessages) {
					String id = msg.get("id");
					if (c.device.matches(msg) && !c.device.acked.contains(id) && c.sent.add(id)) {
						out.add(new Object[] { c, line(msg) });
						if ("lbs".equals(msg.get("type"))) {
							c.device.acked.add(id); // no ACK comes for a location request
						}
					}
				}
			}
		}
		for (Object[] o : out) {
			((Connection) o[0]).send((String) o[1]);
		}
	}

	private static String line(Map<String, String> msg) {
		String type = msg.getOrDefault("type", "custom");
		String text = encode(msg.getOrDefault("message", ""));
		if (type.equals("lbs")) {
			return "LBS";
		}
		if (type.equals("notification")) {
			return "MSG " + msg.get("id") + " NOTICE " + encode(msg.getOrDefault("title", "")) + " " + text;
		}
		return "MSG " + msg.get("id") + " CUSTOM " + text;
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
