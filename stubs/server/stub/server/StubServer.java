/*
 * Stand-in for the game store's backend server (the JSON API, pictures and APK files the app
 * reads), on the JDK's own HTTP server. Every answer is computed from the catalogue data file
 * stubs/server/stub/server/catalogue.tsv and from what clients send (accounts, check-ins,
 * comments, feedback and statistics are kept in memory while it runs).
 *
 * Start it from a test:   stub.server.StubServer.start();   (idempotent)
 * Run it alone (from the project directory, after `mvn test-compile`):
 *     java -cp target/test-classes stub.server.StubServer
 * (with -Dbuild.dir=DIR builds, use DIR/test-classes). It binds 127.0.0.1 on the port of the
 * `server=` setting in src/main/assets/gamehall.properties (18080), also ports 80 and 443 for the
 * outside hosts stubs/hosts maps here (443 needs -Djavax.net.ssl.trustStore=target/stub-tls.p12
 * -Djavax.net.ssl.trustStorePassword=stubtls, the key store the build makes; both need root), and uses `aapt` and `bsdiff`
 * from the PATH to make the APK and patch files. -Dstub.home=DIR names the project directory when
 * it is not the working directory (or one above it).
 *
 * Paths (all GET; ${server} is the server= setting; "..." = the app's device parameters, ignored):
 *   /api/welcome?area=..          splash picture list {"data":{"list":[{"img"}]}}; an area refused by
 *                                 refuseArea() or the welcome.refuse setting gets 403 (the app's tips)
 *   /img/<digits>.png             placeholder pictures (tips picture: /img/900001.png)
 *   /api/packages                 {"data":[{"package"}]} every catalogue game
 *   /api/charge                   {"data":[{"serviceid","inappsecret","md5code"}]} paid games' services
 *   /api/services/8/<serviceid>.<md5code>.xml   (on https://api.fortumo.com, port 443) the billing
 *                                 service's price document <price currency="C">amount</price>; else 404
 *   /api/tabs                     {"data":[{"link","title","layout"}]}, link = ${server}/api/list/<tab id>
 *   /api/list/<tab id>?page=N     {"data":{"hasnext","curpage","games":[..]}}
 *   /api/ads                      banners {"data":[{"id","gameid","img","link","title","ptype","jump","package"}]}
 *   /api/featured                 {"data":{"list":[{"1":[tile..]},{"2":[..]}..]}} tiles of ptype 1, 2, 3
 *   /api/subject?id=S&page=N      {"data":{"hasnext","curpage","subject":{"title"},"list":[..]}}
 *   /api/categories               {"data":[{"icon","id","title"}]}
 *   /api/category?type=C&page=N   {"data":{"hasnext","curpage","list":[..]}}; type=0: every game
 *   /api/detail?id=G              {"data":{"info":{..},"gimgs":[{"img","origimg"}]}}
 *   /api/recommend?gameid=G       {"data":[3 other games]}
 *   /api/download?id=G            {"data":{"id","name","resume","size","img","link",..}}
 *   /files/apk/<id>/g<id>.apk     the game's APK (Content-Length, HTTP Range)
 *   /api/appgames                 {"data":[{"id","package"}]}
 *   /api/comments?gameid=G&page=N {"data":{"hasnext","curpage","avgscore","total","list":[..],"counts":[..]}}
 *   /api/comment/add?gameid=G&score=S&comment=C&username=U&title=T   stores it; {"data":{"result":"1"}}
 *   /api/feedback?username=U&content=C&contact=..                    kept; {"data":{"result":"1"}}
 *   Accounts (answers {"data":{"result":..}} unless said):
 *   /api/user/register?email=E&password=P&question=Q&answer=A&type=1  1 ok, -1 exists, 0 no e-mail
 *   /api/user/query?email=E&type=1        {"data":{"list":[{"username","password","question"}]}} (empty: none)
 *   /api/user/forget?email=E&question=Q&answer=A   1 when the answer is right, else 0
 *   /api/user/changepass?email=E&password=P        1 when the account exists, else 0
 *   /api/checkin/info?username=U&localuser=L       {"data":{"list":[{"username","count","point","result",
 *                                                  "total","last_time","current_time"}]}} (epoch seconds)
 *   /api/checkin/do?username=U&localuser=L&action=add|update&level=FIRSTGRADE..SEVENTHGRADE
 *                                                  1 taken, 0 already checked in today
 *   /api/points/top?count=N       {"data":{"list":[{"localuser","username","account","point"}]}}
 *   Search (for SearchActivity):
 *   /api/search?keyword=K         {"data":{"list":[games whose name contains K, any case]}}
 *   /api/search/suggest?keyword=K {"data":{"list":[{"name"}]}} names containing K
 *   /api/search/recommend         {"data":{"list":[the most downloaded games]}}
 *   Self-update:
 *   /api/upgrade?product=GameZone&version=V&patch=true&md5=M&diffVer=1
 *                                 {} unless the newest version is newer than V; else releaseNote,
 *                                 displayVersion, upgrademode, models[{path,size,md5}] with the full
 *                                 APK, or a bsdiff patch when M is the md5 of a known older APK
 *   /synth/open/checkUpgrade.do?product=GameZone_hktw&version=V   (on http://ota.vendor.example, port
 *                                 80) the same answer as /api/upgrade
 *   /files/upgrade/GameZone-<v>.apk, /files/upgrade/GameZone-<old>-<new>.patch
 *   /api/update/images?version=V  {"data":{"otaimgs":[{"img"}]}}
 *   /stat/<name>                  every statistics URL; kept (see received())
 *   /api/push?alias=A|tag=T&message=M&...  queues a push message (see takePushMessages()); result 1
 *   /web/<page>                   a small web page (follow links, featured web tiles, banner links)
 *
 * Every request's query is kept by path (received()), decoded. One server runs per machine port: when start() finds the port
 * taken (another test sandbox's copy of this class, or another run), this copy's control methods
 * (received, refuseArea, takePushMessages, ...) reach the running server through /_stub/ URLs.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the store's HTTP API from one instance whose changing state (received queries, refused
 * areas, push queue, day offset, APK rate, sequence counter and the catalogue's comments and
 * users) is guarded by synchronizing on that instance. Each exchange goes through handle(), which
 * records the decoded query under its raw path unless it is a /_stub/ call, and then through
 * route(), which tests path prefixes before the exact-path switch and turns a RuntimeException
 * into a 500 text reply. A Reply carries either a body or a file, and files go through sendFile(),
 * which honours a single byte range, HEAD and the throttle set by setApkRate(). The public static
 * control methods first call start() through local(); when this copy of the class did not bind the
 * port, they send /_stub/<command> requests instead, and the running server's control() answers by
 * calling the same static methods on its own copy, returning lists as URL-encoded lines that
 * lines() decodes.
 */
public final class StubServer {

	private static final String DATA = "stubs/server/stub/server/catalogue.tsv";
	private static final String SETTINGS = "src/main/assets/gamehall.properties";
	private static final int DEFAULT_PORT = 18080;

	/** The running server when this copy of the class started it (a test sandbox may hold another copy). */
	private static StubServer sInstance;
	private static boolean sStarted;

	private final HttpServer mHttp;
	private final ExecutorService mPool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	});
	private final String mBase;
	private final Catalogue mData;
	private final Blobs mBlobs;
	private final Map<String, List<String>> mReceived = new LinkedHashMap<String, List<String>>();
	private final List<Map<String, String>> mPush = new ArrayList<Map<String, String>>();
	private final Set<String> mRefused = new LinkedHashSet<String>();
	private String mNewest;
	private long mDayOffset;
	private int mApkRate;
	private long mSeq;

	// ------------------------------------------------------------------ control (tests)

	/** Starts the server once per JVM; later calls (from any copy of this class) do nothing. */
	public static synchronized void start() {
		if (sStarted && (sInstance != null || listening())) {
			return;
		}
		File home = home();
		String base = baseUrlFromSettings();
		try {
			int port = new URL(base).getPort();
			try {
				sInstance = new StubServer(home, port, base);
				sInstance.mHttp.start();
				sInstance.listenOnHostPorts();
			} catch (BindException e) {
				// Already serving: another copy of this class (another test sandbox) started it.
				sInstance = null;
			}
			sStarted = true;
		} catch (IOException e) {
			throw new IllegalStateException("stand-in server could not start: " + e, e);
		}
	}

	public static void main(String[] args) {
		start();
		if (sInstance == null) {
			System.err.println("port already in use");
			System.exit(1);
		}
		System.out.println("stand-in server on " + sInstance.mBase);
	}

	/** Requests received at path (e.g. "/stat/app", "/api/feedback"), oldest first: their decoded queries. */
	public static List<String> received(String path) {
		StubServer s = local();
		if (s != null) {
			synchronized (s) {
				List<String> list = s.mReceived.get(path);
				return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
			}
		}
		return lines(control("received", "path", path));
	}

	/** Devices of this area (the area= parameter the app sends; "*" = every area) get a refusal. */
	public static void refuseArea(String area) {
		StubServer s = local();
		if (s != null) {
			synchronized (s) {
				s.mRefused.add(area.toLowerCase(Locale.ROOT));
			}
		} else {
			control("refuse", "area", area);
		}
	}

	/** Areas are refused again only as the data file says. */
	public static void clearRefusedAreas() {
		StubServer s = local();
		if (s != null) {
			synchronized (s) {
				s.mRefused.clear();
			}
		} else {
			control("clearrefused");
		}
	}

	/**
	 * Push messages queued through /api/push, oldest first, and empties the queue. Each one holds
	 * the request's parameters ("alias" or "tag", "message", and whatever else was sent) plus "id"
	 * (a sequence number) and "time" (epoch milliseconds). Read by the push stand-in (PushServer).
	 */
	public static List<Map<String, String>> takePushMessages() {
		StubServer s = local();
		if (s != null) {
			synchronized (s) {
				List<Map<String, String>> out = new ArrayList<Map<String, String>>(s.mPush);
				s.mPush.clear();
				return out;
			}
		}
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (String line : lines(control("takepush"))) {
			out.add(new LinkedHashMap<String, String>(query(line)));
		}
		return out;
	}

	/** The newest app version the upgrade check offers; null goes back to the data file's. */
	public static void setNewestVersion(String version) {
		StubServer s = local();
		if (s != null) {
			synchronized (s) {
				s.mNewest = version;
			}
		} else {
			control("newest", "version", version == null ? "" : version);
		}
	}

	/** The path of the app's APK at version as the server serves it (e.g. to stand for an installed one). */
	public static String upgradeApk(String version) {
		StubServer s = local();
		if (s != null) {
			try {
				return s.mBlobs.appApk(version).getPath();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return control("upgradeapk", "version", version).trim();
	}

	/** Moves the server's calendar (check-ins, comment times) on by days. */
	public static void advanceDays(int days) {
		StubServer s = local();
		if (s != null) {
			synchronized (s) {
				s.mDayOffset += days;
			}
		} else {
			control("days", "n", String.valueOf(days));
		}
	}

	/** Serves APK files at most this many bytes a second (0: as fast as it can). */
	public static void setApkRate(int bytesPerSecond) {
		StubServer s = local();
		if (s != null) {
			synchronized (s) {
				s.mApkRate = bytesPerSecond;
			}
		} else {
			control("rate", "bps", String.valueOf(bytesPerSecond));
		}
	}

	/** The server's base URL (the settings' server=). */
	public static String baseUrl() {
		start();
		StubServer s = local();
		return s != null ? s.mBase : control("base").trim();
	}

	private static synchronized StubServer local() {
		start();
		return sInstance;
	}

	/** A control call to the running server, for a copy of this class that did not start it. */
	private static String control(String command, String... keyValues) {
		StringBuilder url = new StringBuilder(baseUrlFromSettings()).append("/_stub/").append(command).append('?');
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			url.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8))
					.append('&');
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			throw new IllegalStateException("stand-in server control " + command + ": " + e, e);
		}
	}

	/** Whether a server (another copy's) answers on the settings' port. */
	private static boolean listening() {
		try (java.net.Socket socket = new java.net.Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", new URL(baseUrlFromSettings()).getPort()), 1000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static String baseUrlFromSettings() {
		String server = settings(home()).getProperty("server");
		return server == null ? "http://127.0.0.1:" + DEFAULT_PORT : server.trim();
	}

	private static List<String> lines(String text) {
		List<String> out = new ArrayList<String>();
		for (String line : text.split("\n")) {
			if (!line.isEmpty()) {
				out.add(URLDecoder.decode(line, StandardCharsets.UTF_8));
			}
		}
		return out;
	}

	// ------------------------------------------------------------------ set-up

	private StubServer(File home, int port, String base) throws IOException {
		mBase = base;
		mBlobs = new Blobs();
		try (Reader in = open(home, DATA, "/stub/server/catalogue.tsv")) {
			mData = new Catalogue(in, today());
		}
		for (String area : mData.setting("welcome.refuse", "").split(",")) {
			if (!area.trim().isEmpty()) {
				mRefused.add(area.trim().toLowerCase(Locale.ROOT));
			}
		}
		mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		mHttp.setExecutor(mPool);
		mHttp.createContext("/", this::handle);
	}

	/**
	 * Also answers on the ports of the outside hosts that stubs/hosts maps to 127.0.0.1: 80 (the HK
	 * and Taiwan update check) and, when javax.net.ssl.trustStore names the key store the build
	 * makes, 443 over HTTPS (the billing price service). A port taken or refused is left out.
	 */
	private void listenOnHostPorts() {
		String store = System.getProperty("javax.net.ssl.trustStore");
		for (int port : new int[] { 80, 443 }) {
			try {
				HttpServer server;
				if (port == 80) {
					server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
				} else if (store != null) {
					char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
					KeyStore keys = KeyStore.getInstance("PKCS12");
					try (InputStream in = new FileInputStream(store)) {
						keys.load(in, password);
					}
					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					kmf.init(keys, password);
					SSLContext tls = SSLContext.getInstance("TLS");
					tls.init(kmf.getKeyManagers(), null, null);
					HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
					https.setHttpsConfigurator(new HttpsConfigurator(tls));
					server = https;
				} else {
					continue;
				}
				server.setExecutor(mPool);
				server.createContext("/", this::handle);
				server.start();
			} catch (BindException e) {
				// another copy of this class serves it
			} catch (Exception e) {
				System.err.println("stand-in server: nothing on port " + port + ": " + e);
			}
		}
	}

	/** The project directory: -Dstub.home, else the working directory or one above it holding the data file. */
	private static File home() {
		String prop = System.getProperty("stub.home");
		if (prop != null) {
			return new File(prop);
		}
		File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
		for (File d = dir; d != null; d = d.getParentFile()) {
			if (new File(d, DATA).isFile()) {
				return d;
			}
		}
		return dir;
	}

	private static Properties settings(File home) {
		Properties p = new Properties();
		try (Reader in = open(home, SETTINGS, "/assets/gamehall.properties")) {
			p.load(in);
		} catch (IOException e) {
			// no settings: the default port
		}
		return p;
	}

	private static Reader open(File home, String path, String resource) throws IOException {
		File f = new File(home, path);
		InputStream in = f.isFile() ? new FileInputStream(f) : StubServer.class.getResourceAsStream(resource);
		if (in == null) {
			throw new IOException("missing " + path);
		}
		return new InputStreamReader(in, StandardCharsets.UTF_8);
	}

	// ------------------------------------------------------------------ HTTP

	private static final class Reply {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		File file;

		static Reply json(Object value) {
			Reply r = new Reply();
			r.body = Json.write(value).getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Reply text(int code, String text) {
			Reply r = new Reply();
			r.code = code;
			r.type = "text/plain; charset=utf-8";
			r.body = text.getBytes(StandardCharsets.UTF_8);
			return r;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			String rawQuery = ex.getRequestURI().getRawQuery();
			Map<String, String> q = query(rawQuery);
			if (!path.startsWith("/_stub/")) {
				synchronized (this) {
					mReceived.computeIfAbsent(path, k -> new ArrayList<String>())
							.add(rawQuery == null ? "" : decode(rawQuery));
				}
			}
			Reply reply;
			try {
				reply = route(path, q);
			} catch (RuntimeException e) {
				e.printStackTrace();
				reply = Reply.text(500, String.valueOf(e));
			}
			if (reply.file != null) {
				sendFile(ex, reply);
			} else {
				ex.getResponseHeaders().set("Content-Type", reply.type);
				boolean head = "HEAD".equals(ex.getRequestMethod());
				ex.sendResponseHeaders(reply.code, head ? -1 : reply.body.length);
				if (!head) {
					try (OutputStream out = ex.getResponseBody()) {
						out.write(reply.body);
					}
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	private Reply route(String path, Map<String, String> q) throws IOException {
		if (path.startsWith("/img/")) {
			String digits = path.replaceAll("\\D", "");
			if (digits.isEmpty()) {
				return Reply.text(404, "no picture");
			}
			Reply r = new Reply();
			r.type = "image/png";
			r.body = mBlobs.picture(digits);
			return r;
		}
		if (path.startsWith("/stat/")) {
			return Reply.json(Json.obj("data", Json.obj("result", "1")));
		}
		if (path.startsWith("/api/list/")) {
			return tabPage(path.substring("/api/list/".length()), q);
		}
		if (path.startsWith("/files/apk/")) {
			return gameApk(path);
		}
		if (path.startsWith("/files/upgrade/")) {
			return upgradeFile(path.substring("/files/upgrade/".length()));
		}
		if (path.startsWith("/web/")) {
			Reply r = Reply.text(200, "<html><head><title>GameZone " + path.substring(5)
					+ "</title></head><body><h1>GameZone</h1><p>" + path.substring(5) + "</p></body></html>");
			r.type = "text/html; charset=utf-8";
			return r;
		}
		if (path.startsWith("/api/services/8/")) {
			return servicePrice(path.substring("/api/services/8/".length()));
		}
		if (path.startsWith("/_stub/")) {
			return control(path.substring("/_stub/".length()), q);
		}
		switch (path) {
		case "/api/welcome":
			return welcome(q);
		case "/api/packages": {
			List<Object> list = new ArrayList<Object>();
			for (Catalogue.Game g : mData.games.values()) {
				list.add(Json.obj("package", g.pkg));
			}
			return Reply.json(Json.obj("data", list));
		}
		case "/api/charge": {
			List<Object> list = new ArrayList<Object>();
			Set<String> seen = new LinkedHashSet<String>();
			for (Catalogue.Game g : mData.games.values()) {
				Catalogue.Charge c = mData.charges.get(g.price);
				if (c != null && seen.add(c.serviceId)) {
					list.add(Json.obj("serviceid", c.serviceId, "inappsecret", c.secret, "md5code", c.md5code));
				}
			}
			return Reply.json(Json.obj("data", list));
		}
		case "/api/tabs": {
			List<Object> list = new ArrayList<Object>();
			for (Catalogue.Tab t : mData.tabs.values()) {
				list.add(Json.obj("link", mBase + "/api/list/" + t.id, "title", t.title, "layout", t.layout));
			}
			return Reply.json(Json.obj("data", list));
		}
		case "/api/ads":
			return ads();
		case "/api/featured":
			return featured();
		case "/api/subject":
			return subject(q);
		case "/api/categories": {
			List<Object> list = new ArrayList<Object>();
			for (Catalogue.Category c : mData.categories.values()) {
				list.add(Json.obj("icon", img("6" + pad(c.id, 2)), "id", c.id, "title", c.title));
			}
			return Reply.json(Json.obj("data", list));
		}
		case "/api/category":
			return category(q);
		case "/api/detail":
			return detail(q);
		case "/api/recommend":
			return recommend(q);
		case "/api/download":
			return download(q);
		case "/api/appgames": {
			List<Object> list = new ArrayList<Object>();
			for (Catalogue.Game g : mData.games.values()) {
				list.add(Json.obj("id", g.id, "package", g.pkg));
			}
			return Reply.json(Json.obj("data", list));
		}
		case "/api/comments":
			return comments(q);
		case "/api/comment/add":
			return addComment(q);
		case "/api/feedback":
			return result(q.get("content") == null || q.get("content").isEmpty() ? "0" : "1");
		case "/api/user/register":
			return register(q);
		case "/api/user/query":
			return queryUser(q);
		case "/api/user/forget":
			return forget(q);
		case "/api/user/changepass":
			return changePass(q);
		case "/api/checkin/info":
			return checkinInfo(q);
		case "/api/checkin/do":
			return checkin(q);
		case "/api/points/top":
			return top(q);
		case "/api/search":
			return search(q);
		case "/api/search/suggest":
			return suggest(q);
		case "/api/search/recommend":
			return searchRecommend();
		case "/api/upgrade":
		case "/synth/open/checkUpgrade.do": // the HK and Taiwan devices' check, on port 80
			return upgrade(q);
		case "/api/update/images":
			return updateImages(q);
		case "/api/push":
			return push(q);
		default:
			return Reply.text(404, "not found: " + path);
		}
	}

	// ------------------------------------------------------------------ start

	private synchronized Reply welcome(Map<String, String> q) {
		String area = q.getOrDefault("area", "");
		if (mRefused.contains("*") || mRefused.contains(area.toLowerCase(Locale.ROOT))) {
			return Reply.text(403, "not served in this area");
		}
		String pic = null;
		for (Map.Entry<String, String> e : mData.welcome.entrySet()) {
			if (e.getKey().equalsIgnoreCase(area)) {
				pic = e.getValue();
			}
		}
		if (pic == null) {
			pic = mData.welcome.get("*");
		}
		List<Object> list = new ArrayList<Object>();
		if (pic != null) {
			list.add(Json.obj("img", img(pic)));
		}
		return Reply.json(Json.obj("data", Json.obj("list", list)));
	}

	// ------------------------------------------------------------------ browse

	private String img(String digits) {
		return mBase + "/img/" + digits + ".png";
	}

	private static String pad(String digits, int width) {
		StringBuilder sb = new StringBuilder(digits);
		while (sb.length() < width) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	private String apkLink(Catalogue.Game g) {
		return mBase + "/files/apk/" + g.id + "/g" + g.id + ".apk";
	}

	/** A game's average score: of its comments when it has some, else the catalogue's. */
	private synchronized String score(Catalogue.Game g) {
		float sum = 0;
		int n = 0;
		for (Catalogue.Comment c : mData.comments) {
			if (c.gameId.equals(g.id)) {
				sum += c.score;
				n++;
			}
		}
		return n == 0 ? g.avgscore : String.format(Locale.ROOT, "%.1f", sum / n);
	}

	/** The fields every game list reads. */
	private Map<String, Object> game(Catalogue.Game g) {
		return Json.obj("id", g.id, "name", g.name, "resume", g.resume, "size", g.sizeMb + "M",
				"img", img("1" + g.id), "link", apkLink(g), "price", g.price, "avgscore", score(g),
				"downloads", String.valueOf(g.downloads), "package", g.pkg, "jump", "0",
				"sys_version", "1", "min_resolution", "1", "max_resolution", "5");
	}

	private static int page(Map<String, String> q) {
		try {
			return Math.max(1, Integer.parseInt(q.getOrDefault("page", "1").trim()));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/** One page of games: hasnext, curpage and the games under listKey. */
	private Map<String, Object> paged(List<Catalogue.Game> all, int page, String listKey) {
		int size = mData.pageSize();
		int from = Math.min(all.size(), (page - 1) * size);
		int to = Math.min(all.size(), from + size);
		List<Object> list = new ArrayList<Object>();
		for (Catalogue.Game g : all.subList(from, to)) {
			list.add(game(g));
		}
		Map<String, Object> data = Json.obj("hasnext", to < all.size() ? "true" : "false",
				"curpage", String.valueOf(page));
		data.put(listKey, list);
		return data;
	}

	private List<Catalogue.Game> byRule(String rule) {
		List<Catalogue.Game> all = new ArrayList<Catalogue.Game>(mData.games.values());
		if (rule.startsWith("category:")) {
			String cat = rule.substring("category:".length());
			all.removeIf(g -> !g.category.equals(cat));
		} else if ("paid".equals(rule)) {
			all.removeIf(g -> "free".equals(g.price));
		} else if ("downloads".equals(rule)) {
			all.sort(Comparator.comparingLong((Catalogue.Game g) -> g.downloads).reversed());
		} else if ("newest".equals(rule)) {
			all.sort(Comparator.comparing((Catalogue.Game g) -> g.updated).reversed());
		} else if ("score".equals(rule)) {
			all.sort(Comparator.comparingDouble((Catalogue.Game g) -> Double.parseDouble(score(g))).reversed());
		}
		return all;
	}

	private Reply tabPage(String tabId, Map<String, String> q) {
		Catalogue.Tab tab = mData.tabs.get(tabId);
		if (tab == null) {
			return Reply.text(404, "no tab " + tabId);
		}
		return Reply.json(Json.obj("data", paged(byRule(tab.rule), page(q), "games")));
	}

	private Reply ads() {
		List<Object> list = new ArrayList<Object>();
		for (Catalogue.Banner b : mData.banners) {
			Catalogue.Game g = mData.games.get(b.gameId);
			String link = b.link.isEmpty() ? "" : (b.link.startsWith("/") ? mBase + b.link : b.link);
			list.add(Json.obj("id", b.id, "gameid", b.gameId, "img", img("4" + b.id), "link", link,
					"title", b.title, "ptype", g != null ? "1" : "3", "jump", "0",
					"package", g != null ? g.pkg : ""));
		}
		return Reply.json(Json.obj("data", list));
	}

	private Reply featured() {
		Map<Integer, List<Object>> rows = new java.util.TreeMap<Integer, List<Object>>();
		for (Catalogue.Tile t : mData.tiles) {
			List<Object> row = rows.computeIfAbsent(t.row, k -> new ArrayList<Object>());
			String digits = "5" + pad(String.valueOf(t.row), 2) + pad(String.valueOf(row.size() + 1), 2);
			String gameid = "";
			String subject = "";
			String link = "";
			String pkg = "";
			if ("1".equals(t.ptype)) {
				gameid = t.target;
				Catalogue.Game g = mData.games.get(t.target);
				pkg = g != null ? g.pkg : "";
			} else if ("2".equals(t.ptype)) {
				subject = t.target;
			} else {
				link = t.target.startsWith("/") ? mBase + t.target : t.target;
			}
			row.add(Json.obj("img", img(digits), "gameid", gameid, "link", link, "subject", subject,
					"ptype", t.ptype, "title", t.title, "jump", "0", "package", pkg));
		}
		// Row i of the list keeps its tiles under the key i + 1.
		List<Object> list = new ArrayList<Object>();
		for (List<Object> row : rows.values()) {
			list.add(Json.obj(String.valueOf(list.size() + 1), row));
		}
		return Reply.json(Json.obj("data", Json.obj("list", list)));
	}

	private Reply subject(Map<String, String> q) {
		Catalogue.Subject s = mData.subjects.get(q.getOrDefault("id", "").trim());
		if (s == null) {
			return Reply.text(404, "no subject");
		}
		List<Catalogue.Game> games = new ArrayList<Catalogue.Game>();
		for (String id : s.gameIds) {
			Catalogue.Game g = mData.games.get(id);
			if (g != null) {
				games.add(g);
			}
		}
		Map<String, Object> data = paged(games, page(q), "list");
		Map<String, Object> out = Json.obj("hasnext", data.get("hasnext"), "curpage", data.get("curpage"),
				"subject", Json.obj("id", s.id, "title", s.title), "list", data.get("list"));
		return Reply.json(Json.obj("data", out));
	}

	private Reply category(Map<String, String> q) {
		String type = q.getOrDefault("type", "0").trim();
		List<Catalogue.Game> games;
		if ("0".equals(type) || "all".equals(type)) {
			games = new ArrayList<Catalogue.Game>(mData.games.values());
		} else if (mData.categories.containsKey(type)) {
			games = byRule("category:" + type);
		} else {
			return Reply.text(404, "no category");
		}
		// The app runs this answer through Html.fromHtml before parsing: keep it free of < and &.
		return Reply.json(Json.obj("data", paged(games, page(q), "list")));
	}

	private Catalogue.Game gameParam(Map<String, String> q, String key) {
		return mData.games.get(q.getOrDefault(key, "").trim());
	}

	private Reply detail(Map<String, String> q) {
		Catalogue.Game g = gameParam(q, "id");
		if (g == null) {
			return Reply.text(404, "no game");
		}
		Catalogue.Category cat = mData.categories.get(g.category);
		Map<String, Object> info = game(g);
		info.put("sort", g.category);
		info.put("language", g.language);
		info.put("company", g.company);
		info.put("version", g.version);
		info.put("update_time", g.updated);
		info.put("descrip", g.descrip);
		info.put("type", cat != null ? cat.title : "");
		info.put("subject", "");
		List<Object> gimgs = new ArrayList<Object>();
		for (int i = 1; i <= 3; i++) {
			gimgs.add(Json.obj("img", img("2" + g.id + i), "origimg", img("3" + g.id + i)));
		}
		return Reply.json(Json.obj("data", Json.obj("info", info, "gimgs", gimgs)));
	}

	/** Three other games: of the same category first, the most downloaded first. */
	private Reply recommend(Map<String, String> q) {
		Catalogue.Game g = gameParam(q, "gameid");
		if (g == null) {
			return Reply.text(404, "no game");
		}
		List<Catalogue.Game> all = byRule("downloads");
		all.remove(g);
		List<Catalogue.Game> picked = new ArrayList<Catalogue.Game>();
		for (Catalogue.Game o : all) {
			if (o.category.equals(g.category) && picked.size() < 3) {
				picked.add(o);
			}
		}
		for (Catalogue.Game o : all) {
			if (!picked.contains(o) && picked.size() < 3) {
				picked.add(o);
			}
		}
		List<Object> list = new ArrayList<Object>();
		for (Catalogue.Game o : picked) {
			list.add(game(o));
		}
		return Reply.json(Json.obj("data", list));
	}

	private Reply download(Map<String, String> q) {
		Catalogue.Game g = gameParam(q, "id");
		if (g == null) {
			return Reply.text(404, "no game");
		}
		return Reply.json(Json.obj("data", Json.obj("id", g.id, "name", g.name, "resume", g.resume,
				"size", g.sizeMb + "M", "img", img("1" + g.id), "link", apkLink(g), "package", g.pkg,
				"sys_version", "1", "min_resolution", "1", "max_resolution", "5")));
	}

	// ------------------------------------------------------------------ files

	private Reply gameApk(String path) throws IOException {
		// /files/apk/<id>/g<id>.apk
		String[] parts = path.split("/");
		Catalogue.Game g = parts.length == 5 ? mData.games.get(parts[3]) : null;
		if (g == null || !parts[4].equals("g" + g.id + ".apk")) {
			return Reply.text(404, "no file");
		}
		Reply r = new Reply();
		r.type = "application/vnd.android.package-archive";
		r.file = mBlobs.gameApk(g, Integer.parseInt(mData.setting("apk.padding", "0")));
		return r;
	}

	private Reply upgradeFile(String name) throws IOException {
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("GameZone-([0-9][0-9.]*)(?:-([0-9][0-9.]*)\\.patch|\\.apk)").matcher(name);
		if (!m.matches()) {
			return Reply.text(404, "no file");
		}
		Reply r = new Reply();
		if (m.group(2) == null) {
			r.type = "application/vnd.android.package-archive";
			r.file = mBlobs.appApk(m.group(1));
		} else {
			r.type = "application/octet-stream";
			r.file = mBlobs.appPatch(m.group(1), m.group(2));
			if (r.file == null) {
				return Reply.text(404, "no patch");
			}
		}
		return r;
	}

	/** A file with Content-Length, answering "Range: bytes=a-b" with 206 and Content-Range. */
	private void sendFile(HttpExchange ex, Reply reply) throws IOException {
		long length = reply.file.length();
		long from = 0;
		long to = length - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
			String spec = range.substring(6).trim();
			int dash = spec.indexOf('-');
			try {
				if (dash == 0) {
					from = Math.max(0, length - Long.parseLong(spec.substring(1)));
				} else {
					from = Long.parseLong(spec.substring(0, dash));
					if (dash < spec.length() - 1) {
						to = Math.min(to, Long.parseLong(spec.substring(dash + 1)));
					}
				}
				code = 206;
			} catch (RuntimeException e) {
				from = 0;
				to = length - 1;
			}
			if (code == 206 && (from >= length || from > to)) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (code == 206) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		long count = to - from + 1;
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, count);
		int rate;
		synchronized (this) {
			rate = mApkRate;
		}
		try (RandomAccessFile in = new RandomAccessFile(reply.file, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(from);
			byte[] buf = new byte[rate > 0 ? Math.max(1, Math.min(8192, rate / 10)) : 8192];
			long left = count;
			while (left > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				out.flush();
				left -= n;
				if (rate > 0) {
					try {
						Thread.sleep(Math.max(1, n * 1000L / rate));
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------ comments

	private static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private synchronized Reply comments(Map<String, String> q) {
		String gameId = q.getOrDefault("gameid", "").trim();
		List<Catalogue.Comment> list = new ArrayList<Catalogue.Comment>();
		int[] counts = new int[6];
		float sum = 0;
		for (Catalogue.Comment c : mData.comments) {
			if (c.gameId.equals(gameId)) {
				list.add(c);
				sum += c.score;
				counts[Math.max(1, Math.min(5, Math.round(c.score)))]++;
			}
		}
		list.sort(Comparator.comparingLong((Catalogue.Comment c) -> c.seq).reversed());
		int size = mData.pageSize();
		int page = page(q);
		int from = Math.min(list.size(), (page - 1) * size);
		int to = Math.min(list.size(), from + size);
		List<Object> items = new ArrayList<Object>();
		for (Catalogue.Comment c : list.subList(from, to)) {
			items.add(Json.obj("gameid", c.gameId, "score", String.format(Locale.ROOT, "%.1f", c.score),
					"comment", html(c.comment), "update_time", c.time, "username", html(c.username),
					"title", html(c.title)));
		}
		List<Object> countList = new ArrayList<Object>();
		for (int s = 1; s <= 5; s++) {
			countList.add(Json.obj("score", String.valueOf(s), "count", String.valueOf(counts[s])));
		}
		String avg = String.format(Locale.ROOT, "%.2f", list.isEmpty() ? 0f : sum / list.size());
		return Reply.json(Json.obj("data", Json.obj("hasnext", to < list.size() ? "true" : "false",
				"curpage", String.valueOf(page), "avgscore", avg, "total", String.valueOf(list.size()),
				"list", items, "counts", countList)));
	}

	private synchronized Reply addComment(Map<String, String> q) {
		Catalogue.Game g = gameParam(q, "gameid");
		float score;
		try {
			score = Float.parseFloat(q.getOrDefault("score", "").trim());
		} catch (NumberFormatException e) {
			score = 0;
		}
		String title = q.getOrDefault("title", "");
		String comment = q.getOrDefault("comment", "");
		if (g == null || score <= 0 || score > 5 || (title.trim().isEmpty() && comment.trim().isEmpty())) {
			return result("0");
		}
		Catalogue.Comment c = new Catalogue.Comment();
		c.seq = ++mSeq;
		c.gameId = g.id;
		c.score = score;
		c.title = title;
		c.comment = comment;
		c.username = q.getOrDefault("username", "anonymity");
		c.time = now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		mData.comments.add(c);
		return result("1");
	}

	// ------------------------------------------------------------------ accounts

	private static Reply result(String result) {
		return Reply.json(Json.obj("data", Json.obj("result", result)));
	}

	private Catalogue.User account(Map<String, String> q) {
		return mData.users.get(Catalogue.userKey("1", q.getOrDefault("email", "").trim()));
	}

	private synchronized Reply register(Map<String, String> q) {
		String email = q.getOrDefault("email", "").trim();
		if (email.isEmpty()) {
			return result("0");
		}
		if (account(q) != null) {
			return result("-1");
		}
		Catalogue.User u = new Catalogue.User();
		u.email = email;
		u.password = q.getOrDefault("password", "");
		u.question = q.getOrDefault("question", "");
		u.answer = q.getOrDefault("answer", "");
		u.localuser = "1";
		u.account = email;
		mData.users.put(Catalogue.userKey("1", email), u);
		return result("1");
	}

	private synchronized Reply queryUser(Map<String, String> q) {
		Catalogue.User u = account(q);
		List<Object> list = new ArrayList<Object>();
		if (u != null) {
			list.add(Json.obj("username", u.email, "password", u.password, "question", u.question));
		}
		return Reply.json(Json.obj("data", Json.obj("list", list)));
	}

	private synchronized Reply forget(Map<String, String> q) {
		Catalogue.User u = account(q);
		String question = q.getOrDefault("question", "").trim();
		String answer = q.getOrDefault("answer", "").trim();
		boolean ok = u != null && !answer.isEmpty() && answer.equalsIgnoreCase(u.answer.trim())
				&& (question.isEmpty() || question.equals(u.question.trim()));
		return result(ok ? "1" : "0");
	}

	private synchronized Reply changePass(Map<String, String> q) {
		Catalogue.User u = account(q);
		String password = q.getOrDefault("password", "");
		if (u == null || password.isEmpty()) {
			return result("0");
		}
		u.password = password;
		return result("1");
	}

	// ------------------------------------------------------------------ check-in and points

	private synchronized LocalDateTime now() {
		return LocalDateTime.now().plusDays(mDayOffset);
	}

	private synchronized long today() {
		return LocalDate.now().plusDays(mDayOffset).toEpochDay();
	}

	private synchronized long nowSeconds() {
		return Instant.now().getEpochSecond() + mDayOffset * 86400L;
	}

	private Catalogue.User checkinUser(Map<String, String> q) {
		return mData.users.get(Catalogue.userKey(q.getOrDefault("localuser", "1").trim(),
				q.getOrDefault("username", "").trim()));
	}

	private synchronized Reply checkinInfo(Map<String, String> q) {
		String username = q.getOrDefault("username", "").trim();
		Catalogue.User u = checkinUser(q);
		Map<String, Object> entry;
		if (u == null || u.checkins == 0) {
			entry = Json.obj("username", username, "count", "0", "point", u == null ? "0" : String.valueOf(u.points),
					"result", "0", "total", "0", "last_time", "", "current_time", String.valueOf(nowSeconds()));
		} else {
			entry = Json.obj("username", username, "count", String.valueOf(u.streak), "point",
					String.valueOf(u.points), "result", "1", "total", String.valueOf(u.checkins),
					"last_time", String.valueOf(u.lastTime), "current_time", String.valueOf(nowSeconds()));
		}
		List<Object> list = new ArrayList<Object>();
		list.add(entry);
		return Reply.json(Json.obj("data", Json.obj("list", list)));
	}

	private static final List<String> LEVELS = java.util.Arrays.asList("FIRSTGRADE", "SECONDGRADE",
			"THIRDGRADE", "FOURTHGRADE", "FIFTHGRADE", "SIXTHGRADE", "SEVENTHGRADE");

	/** Once a day; the streak goes on from yesterday, else starts again; the points are the level's (1..7). */
	private synchronized Reply checkin(Map<String, String> q) {
		String username = q.getOrDefault("username", "").trim();
		String localuser = q.getOrDefault("localuser", "1").trim();
		if (username.isEmpty()) {
			return result("0");
		}
		Catalogue.User u = checkinUser(q);
		if (u == null) {
			u = new Catalogue.User();
			u.email = username;
			u.password = "";
			u.question = "";
			u.answer = "";
			u.localuser = localuser;
			u.account = username;
			mData.users.put(Catalogue.userKey(localuser, username), u);
		}
		long today = today();
		if (u.lastDay == today) {
			return result("0");
		}
		u.streak = u.lastDay == today - 1 ? u.streak + 1 : 1;
		int level = LEVELS.indexOf(q.getOrDefault("level", "").trim().toUpperCase(Locale.ROOT));
		u.points += level >= 0 ? level + 1 : Math.min(u.streak, LEVELS.size());
		u.checkins++;
		u.lastDay = today;
		u.lastTime = nowSeconds();
		return result("1");
	}

	private synchronized Reply top(Map<String, String> q) {
		int count;
		try {
			count = Integer.parseInt(q.getOrDefault("count", "6").trim());
		} catch (NumberFormatException e) {
			count = 6;
		}
		List<Catalogue.User> users = new ArrayList<Catalogue.User>();
		for (Catalogue.User u : mData.users.values()) {
			if (u.points > 0) {
				users.add(u);
			}
		}
		users.sort(Comparator.comparingInt((Catalogue.User u) -> u.points).reversed());
		List<Object> list = new ArrayList<Object>();
		for (Catalogue.User u : users.subList(0, Math.min(count, users.size()))) {
			list.add(Json.obj("localuser", u.localuser, "username", u.email, "account", u.account,
					"point", String.valueOf(u.points)));
		}
		return Reply.json(Json.obj("data", Json.obj("list", list)));
	}

	// ------------------------------------------------------------------ search

	private List<Catalogue.Game> matching(String text) {
		List<Catalogue.Game> out = new ArrayList<Catalogue.Game>();
		String needle = text.trim().toLowerCase(Locale.ROOT);
		if (needle.isEmpty()) {
			return out;
		}
		for (Catalogue.Game g : mData.games.values()) {
			if (g.name.toLowerCase(Locale.ROOT).contains(needle)) {
				out.add(g);
			}
		}
		return out;
	}

	private Reply search(Map<String, String> q) {
		List<Object> list = new ArrayList<Object>();
		for (Catalogue.Game g : matching(q.getOrDefault("keyword", ""))) {
			list.add(game(g));
		}
		return Reply.json(Json.obj("data", Json.obj("list", list)));
	}

	private Reply suggest(Map<String, String> q) {
		List<Object> list = new ArrayList<Object>();
		for (Catalogue.Game g : matching(q.getOrDefault("keyword", ""))) {
			if (list.size() < 10) {
				list.add(Json.obj("name", g.name));
			}
		}
		return Reply.json(Json.obj("data", Json.obj("list", list)));
	}

	private Reply searchRecommend() {
		int n = Integer.parseInt(mData.setting("search.recommend", "6"));
		List<Object> list = new ArrayList<Object>();
		for (Catalogue.Game g : byRule("downloads")) {
			if (list.size() < n) {
				list.add(game(g));
			}
		}
		return Reply.json(Json.obj("data", Json.obj("list", list)));
	}

	// ------------------------------------------------------------------ self-update

	static int compareVersions(String a, String b) {
		return Integer.compare(Blobs.versionCode(a.replaceFirst("^[vV]", "")),
				Blobs.versionCode(b.replaceFirst("^[vV]", "")));
	}

	private synchronized String newest() {
		return mNewest != null && !mNewest.isEmpty() ? mNewest : mData.setting("upgrade.newest", "1.0.0");
	}

	private Reply upgrade(Map<String, String> q) throws IOException {
		String version = q.getOrDefault("version", "").trim();
		String newest = newest();
		if (version.isEmpty() || compareVersions(newest, version) <= 0) {
			return Reply.json(Json.obj());
		}
		String md5 = q.getOrDefault("md5", "").trim().toLowerCase(Locale.ROOT);
		File file = null;
		String name = null;
		if (!md5.isEmpty() && "true".equals(q.get("patch"))) {
			for (String old : mData.setting("upgrade.versions", "").split(",")) {
				old = old.trim();
				if (!old.isEmpty() && compareVersions(old, newest) < 0 && md5.equals(Blobs.md5(mBlobs.appApk(old)))) {
					file = mBlobs.appPatch(old, newest);
					name = "GameZone-" + old + "-" + newest + ".patch";
					break;
				}
			}
		}
		if (file == null) {
			file = mBlobs.appApk(newest);
			name = "GameZone-" + newest + ".apk";
		}
		List<Object> models = new ArrayList<Object>();
		models.add(Json.obj("path", mBase + "/files/upgrade/" + name, "size", String.valueOf(file.length()),
				"md5", Blobs.md5(file)));
		return Reply.json(Json.obj("releaseNote", mData.setting("upgrade.note", ""), "displayVersion", newest,
				"upgrademode", 0, "models", models));
	}

	/** The billing service's price document of "<serviceid>.<md5code>.xml"; 404 for another name. */
	private Reply servicePrice(String name) {
		String[] parts = name.split("\\.");
		Catalogue.Charge c = parts.length == 3 ? mData.charges.get(parts[0]) : null;
		if (c == null || !c.md5code.equals(parts[1]) || !"xml".equals(parts[2])) {
			return Reply.text(404, "no such service");
		}
		Reply r = Reply.text(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><service id=\""
				+ c.serviceId + "\"><price currency=\"" + c.currency + "\">" + c.price + "</price></service></response>\n");
		r.type = "text/xml; charset=utf-8";
		return r;
	}

	private Reply updateImages(Map<String, String> q) {
		String version = q.getOrDefault("version", "").trim();
		boolean known = version.equals(newest());
		for (String v : mData.setting("upgrade.versions", "").split(",")) {
			known |= v.trim().equals(version) && !version.isEmpty();
		}
		List<Object> list = new ArrayList<Object>();
		if (known) {
			String digits = version.replaceAll("\\D", "");
			for (int i = 1; i <= 3; i++) {
				list.add(Json.obj("img", img("8" + digits + i)));
			}
		}
		return Reply.json(Json.obj("data", Json.obj("otaimgs", list)));
	}

	// ------------------------------------------------------------------ push

	private synchronized Reply push(Map<String, String> q) {
		String alias = q.getOrDefault("alias", "");
		String tag = q.getOrDefault("tag", "");
		if (alias.isEmpty() && tag.isEmpty()) {
			return result("0");
		}
		Map<String, String> msg = new LinkedHashMap<String, String>(q);
		msg.put("id", String.valueOf(++mSeq));
		msg.put("time", String.valueOf(Instant.now().toEpochMilli()));
		mPush.add(msg);
		return Reply.json(Json.obj("data", Json.obj("result", "1", "id", msg.get("id"))));
	}

	// ------------------------------------------------------------------ control over HTTP

	private Reply control(String command, Map<String, String> q) throws IOException {
		StringBuilder out = new StringBuilder();
		switch (command) {
		case "received":
			for (String s : received(q.getOrDefault("path", ""))) {
				out.append(URLEncoder.encode(s, StandardCharsets.UTF_8)).append('\n');
			}
			break;
		case "refuse":
			refuseArea(q.getOrDefault("area", ""));
			break;
		case "clearrefused":
			clearRefusedAreas();
			break;
		case "takepush":
			for (Map<String, String> m : takePushMessages()) {
				StringBuilder line = new StringBuilder();
				for (Map.Entry<String, String> e : m.entrySet()) {
					line.append(line.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
							.append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
				}
				out.append(URLEncoder.encode(line.toString(), StandardCharsets.UTF_8)).append('\n');
			}
			break;
		case "newest":
			setNewestVersion(q.getOrDefault("version", ""));
			break;
		case "upgradeapk":
			out.append(mBlobs.appApk(q.getOrDefault("version", "")).getPath());
			break;
		case "days":
			advanceDays(Integer.parseInt(q.getOrDefault("n", "0")));
			break;
		case "rate":
			setApkRate(Integer.parseInt(q.getOrDefault("bps", "0")));
			break;
		case "base":
			out.append(mBase);
			break;
		default:
			return Reply.text(404, "unknown control");
		}
		return Reply.text(200, out.toString());
	}

	// ------------------------------------------------------------------ queries

	/** Parses a raw query leniently: values may be URL-encoded or raw (e-mails, odd characters). */
	static Map<String, String> query(String raw) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw == null) {
			return map;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.putIfAbsent(decode(key), decode(value));
		}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}
}
