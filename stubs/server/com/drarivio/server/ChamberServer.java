package com.drarivio.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import static com.drarivio.server.Catalogue.opt;
import static com.drarivio.server.Catalogue.payload;
import static com.drarivio.server.Json.entries;
import static com.drarivio.server.Json.obj;
import static com.drarivio.server.ServerStore.bool;
import static com.drarivio.server.ServerStore.dbl;
import static com.drarivio.server.ServerStore.num;
import static com.drarivio.server.ServerStore.str;

/**
 * Stand-in back end: a small working replacement of the app's back end, which can't be had. It
 * answers the calls DrarivioQueryBuilder builds, under any path prefix (routing on the last path
 * segments), always with HTTP 200 and compact JSON carrying a status object, from the data in its
 * data file and the state in ServerStore. It also serves /images/<id>.png (generated) and
 * /pages/<name> (small HTML pages), and lends the https stand-ins of outside services
 * (CardProcessor, TwitterStandIn) their server, body, form and answer helpers.
 *
 * From a test: server = new ChamberServer(port, dataFile); server.start(); ... server.getStore();
 * server.stop(). On its own: java -cp target/test-classes com.drarivio.server.ChamberServer
 * [port] [dataFile], or the system properties chamber.server.port and chamber.server.data
 * (defaults 8080 and stubs/server/data.json).
 */
public class ChamberServer {

	private static final Map<String, String> WRAPPERS = new HashMap<String, String>();
	static {
		String[] pairs = { "authenticate", "securityToken", "setUser", "securityToken", "getApplicationProfile", "applicationProfile",
				"getUser", "userRequest", "groups", "groups", "resetPassword", "resetPassword", "locations", "locations",
				"getLocation", "locationRequest", "getOutOfBandData", "nameCountPairs", "affinities", "affinities",
				"getAffinity", "affinity", "getDeals", "deals", "getDeal", "deals", "getDealMessage", "messageRequest",
				"getLeaderboard", "leaderboard", "getUserTransactionsSummary", "userTransactionsSummaryRequest",
				"getUserTransactions", "userTransactions", "getEvent", "eventList", "getAd", "ad",
				"getNotifications", "notifications", "getNotification", "notifications", "getMediaList", "mediaList" };
		for (int k = 0; k < pairs.length; k += 2)
			WRAPPERS.put(pairs[k], pairs[k + 1]);
	}
	/** calls that need a user token */
	private static final String USER_CALLS = " updateUser killSwitch checkIn scan getAffinity purchaseDeal redeemDeal"
			+ " getUserTransactionsSummary getUserTransactions hmac cards ";

	private final int port;
	private final File dataFile;
	private HttpServer http;
	private ExecutorService pool;
	private ServerStore store;
	private Catalogue catalogue;
	boolean log;

	public ChamberServer() {
		this(Integer.getInteger("chamber.server.port", 8080), new File(System.getProperty("chamber.server.data", "stubs/server/data.json")));
	}

	public ChamberServer(int port, File dataFile) {
		this.port = port;
		this.dataFile = dataFile;
	}

	public static void main(String[] args) throws IOException {
		ChamberServer s = args.length > 0 ? new ChamberServer(Integer.parseInt(args[0]),
				new File(args.length > 1 ? args[1] : System.getProperty("chamber.server.data", "stubs/server/data.json"))) : new ChamberServer();
		s.log = true;
		s.start();
		System.out.println("Chamber back-end stand-in on port " + s.getPort() + ", data " + s.dataFile);
	}

	/**
	 * Loads the data file (fresh state) and starts listening on the address the host name in
	 * chamber.server.host resolves to (tests give sandbox.example, resolved through the hosts
	 * file), by default the loopback address.
	 */
	public void start() throws IOException {
		store = new ServerStore(dataFile);
		catalogue = new Catalogue(store);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("chamber.server.host", "localhost")), port), 0);
		http.createContext("/", this::handle);
		pool = Executors.newFixedThreadPool(8);
		http.setExecutor(pool);
		http.start();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public ServerStore getStore() {
		return store;
	}

	/** The port listened on (useful when started with port 0). */
	public int getPort() {
		return http.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			while (in.read() >= 0) {
			}
			String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
			String rawQuery = ex.getRequestURI().getRawQuery();
			Map<String, String> q = new HashMap<String, String>();
			if (rawQuery != null)
				for (String kv : rawQuery.split("&")) {
					int eq = kv.indexOf('=');
					q.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
				}
			String line = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + (rawQuery == null ? "" : "?" + rawQuery);
			if (log)
				System.out.println(line);
			synchronized (store) {
				store.requests.add(line);
			}
			if (path.startsWith("/images/") || path.startsWith("/pages/")) {
				byte[] b = path.startsWith("/images/") ? image(path.substring(8).replace(".png", "")) : page(path.substring(7).replace(".html", ""));
				send(ex, b == null ? 404 : 200, path.startsWith("/images/") ? "image/png" : "text/html; charset=UTF-8", b == null ? "Not found".getBytes() : b);
				return;
			}
			Object body;
			try {
				synchronized (store) {
					body = api(ex.getRequestMethod(), path.replaceAll("^/|/$", "").split("/"), q);
				}
			} catch (Exception e) {
				e.printStackTrace();
				body = result(null, 2, "Server error: " + e);
			}
			send(ex, 200, "application/json; charset=UTF-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	// ---- for the https stand-ins of outside services (CardProcessor, TwitterStandIn) ----

	/**
	 * An https server, not yet started, on the port of the address the host name resolves to (the
	 * hosts file), with the test certificate of the keystore at system property stubs.keystore
	 * (password changeit).
	 */
	static HttpsServer https(String host, int port) throws IOException {
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
		try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
			char[] password = "changeit".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		return https;
	}

	/** The request body as text. */
	static String body(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int c = in.read(); c >= 0; c = in.read())
				bytes.write(c);
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/** The fields of a form (a=1&b=2, URL-encoded), in order; null gives none. */
	static Map<String, String> form(String s) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (s != null)
			for (String kv : s.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					m.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
		return m;
	}

	// ---- the API ----

	private Object api(String httpMethod, String[] seg, Map<String, String> q) {
		int n = seg.length;
		String m = seg[n - 1];
		String pathUser = null, cardId = null;
		if (n >= 4 && m.equals("scan") && seg[n - 2].equals("points") && seg[n - 4].equals("users"))
			pathUser = seg[n - 3];
		if (n >= 2 && seg[n - 2].equals("cards") && httpMethod.equals("DELETE")) {
			cardId = seg[n - 1];
			m = "cards";
		}
		String wrap = m.equals("getEvents") ? (n > 1 && seg[n - 2].equals("v3") ? "eventList" : "events") : WRAPPERS.get(m);
		if (m.equals("authenticate")) {
			if (!store.platformCredentials(q.get("username"), q.get("password")))
				return result(wrap, 3, "Invalid application credentials");
			if (!"ANDROID".equals(q.get("platformName")))
				return result(wrap, 43, "Invalid platform");
			return tokenAnswer(store.issueToken(null));
		}
		ServerStore.Token t = store.token(opt(q, "token"));
		if (t == null)
			return result(wrap, m.equals("registerUser") ? 4 : m.equals("updateUser") ? 17 : 55, "Invalid authorization token");
		Map<String, Object> user = store.user(t.uniqueId);
		String uid = user == null ? null : str(user, "uniqueId");
		if (USER_CALLS.contains(" " + m + " ") && user == null)
			return result(wrap, 61, "User must be set");
		Map<String, String> p = payload(opt(q, "payload"));
		Map<String, Object> loc;
		Map<String, Object> deal;
		switch (m) {
		case "getApplicationProfile": {
			List<Object> settings = new ArrayList<Object>();
			for (Map.Entry<String, Object> e : store.map("settings").entrySet())
				settings.add(obj("name", e.getKey(), "value", String.valueOf(e.getValue())));
			return ok(wrap, "applicationSettings", settings);
		}
		case "setUser": {
			Map<String, Object> u = store.user(opt(q, "uniqueId"));
			if (opt(q, "uniqueId") == null)
				return result(wrap, 12, "Invalid unique id");
			if (u == null)
				return result(wrap, 27, "Unknown user");
			if (opt(q, "social") == null && !String.valueOf(opt(q, "password")).equals(str(u, "password")))
				return result(wrap, 13, "Invalid password");
			if (bool(u, "suspended"))
				return result(wrap, 69, "User suspended");
			return tokenAnswer(store.issueToken(str(u, "uniqueId")));
		}
		case "registerUser": {
			String id = opt(q, "uniqueId");
			if (id == null)
				return result(wrap, 12, "Invalid unique id");
			if (store.user(id) != null)
				return result(wrap, 11, "Already registered");
			if (p.containsKey("zipcode") && !p.get("zipcode").matches("\\d{5}"))
				return result(wrap, 5, "Invalid zip code");
			if (p.containsKey("email") && !p.get("email").contains("@"))
				return result(wrap, 10, "Invalid e-mail");
			Map<String, Object> u = store.newUser(id, opt(q, "social") == null ? opt(q, "password") : null);
			store.applyPayload(u, p);
			if (opt(q, "social") != null)
				u.put("social", opt(q, "social"));
			// the registering session acts as the new user from now on (the app adds the card of the
			// registration's card step with it, before it logs in)
			store.tokens.put(t.token, new ServerStore.Token(t.token, id, t.expiry));
			return result(wrap, 0, "Registered");
		}
		case "getUser": {
			Map<String, Object> u = user != null ? user : store.user(opt(q, "uniqueId"));
			if (u == null)
				return result(wrap, 27, "Unknown user");
			if (user == null && !String.valueOf(opt(q, "password")).equals(str(u, "password")))
				return result(wrap, 13, "Invalid password");
			Map<String, Object> answer = ok(wrap, "user", userJson(u));
			answer.putAll(ok(null, "user", userJson(u)));
			return answer;
		}
		case "updateUser": {
			String newName = p.get("newUsername");
			if (newName != null && !newName.equals(uid)) {
				if (store.user(newName) != null)
					return result(wrap, 11, "That user name is taken");
				store.rename(user, newName);
			}
			if (opt(q, "password") != null)
				user.put("password", opt(q, "password"));
			store.applyPayload(user, p);
			return result(wrap, 0, "Updated");
		}
		case "groups": {
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> g : store.list("groups"))
				if (!"true".equals(opt(q, "isRegisterable")) || bool(g, "registerable"))
					l.add(obj("id", g.get("id"), "name", g.get("name"), "description", g.get("description"), "belongs",
							user != null && ((List<?>) user.get("groups")).contains(g.get("name"))));
			return ok(wrap, "groups", l);
		}
		case "killSwitch":
			if (opt(q, "uniqueId") != null && !opt(q, "uniqueId").equals(uid))
				return result(wrap, 51, "Not authorized");
			store.delete(uid);
			return result(wrap, 0, "Account deleted");
		case "resetPassword": {
			Map<String, Object> u = p.get("email") == null ? null : store.findByEmailOrId(p.get("email"));
			if (u == null)
				return result(wrap, 38, "No account with that e-mail or name");
			store.passwordResets.add(str(u, "uniqueId"));
			return ok(wrap, "url", store.baseUrl() + "/pages/reset");
		}
		case "checkUser":
			for (Map<String, Object> u : store.users.values())
				for (String k : new String[] { "uniqueId", "email", "phone" })
					if (p.get(k) != null && p.get(k).equalsIgnoreCase(str(u, k)))
						return result(wrap, 0, "Already taken");
			return result(wrap, 86, "User not found");
		case "locations": {
			List<Object> l = catalogue.locations(q, p);
			return l.isEmpty() ? result(wrap, 15, "No locations found") : ok(wrap, "locations", l);
		}
		case "getLocation":
			loc = store.byId("locations", opt(q, "locationId"));
			return loc == null ? result(wrap, 15, "No such location") : ok(wrap, "location", catalogue.locationJson(loc, null, true));
		case "getOutOfBandData":
			if (!"getLocationCategories".equals(p.get("serviceName")))
				return result(wrap, 2, "Unknown service");
			return ok(wrap, "nameCountPairs", catalogue.categories(p));
		case "sendOutOfBandData":
			store.outOfBandData.add(p);
			return result(wrap, 0, "Received");
		case "checkIn": {
			loc = store.byId("locations", opt(q, "locationId"));
			if (loc == null)
				return result(wrap, 2, "Unknown location");
			if (!bool(loc, "checkinEnabled"))
				return result(wrap, 51, "Check-in is not available here");
			if (bool(user, "suspended"))
				return result(wrap, 69, "User suspended");
			if (Catalogue.tooFar(loc, q, p))
				return result(wrap, 51, "You are too far away to check in");
			String key = uid + "|" + loc.get("id");
			if (store.recent(key))
				return result(wrap, 74, "Already checked in");
			store.checkIns.put(key, System.currentTimeMillis());
			long points = store.earn(uid, store.affinity("CHECKIN", num(loc, "id"), 0), loc, "Check-in");
			long event = p.get("eventId") == null ? 0 : Long.parseLong(p.get("eventId"));
			if (event > 0 && !store.recent(uid + "|event:" + event)) {
				store.checkIns.put(uid + "|event:" + event, System.currentTimeMillis());
				points += store.earn(uid, store.affinity("CHECKIN", 0, event), null, "Event check-in");
			}
			return result(wrap, 0, "You earned " + points + " points");
		}
		case "scan": {
			if (pathUser == null || !pathUser.equals(uid))
				return result(wrap, 51, "Not authorized");
			Map<String, Object> a = null;
			for (Map<String, Object> x : store.list("affinities"))
				if ("SCAN".equals(x.get("action")) && String.valueOf(opt(q, "qrCodeId")).equals(x.get("qrCodeId")))
					a = x;
			if (a == null)
				return result(wrap, 2, "Unknown code");
			loc = store.byId("locations", a.get("locationId"));
			if (store.scans.contains(uid + "|" + a.get("qrCodeId")))
				return result(wrap, 140, "Already scanned");
			if (loc != null && Catalogue.tooFar(loc, q, p))
				return result(wrap, 51, "You are too far away to scan this code");
			store.scans.add(uid + "|" + a.get("qrCodeId"));
			return result(wrap, 0, "You earned " + store.earn(uid, a, loc, "Scan") + " points");
		}
		case "affinities": {
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> a : store.list("affinities"))
				l.add(obj("eventId", a.get("eventId"), "locationId", a.get("locationId"), "points", str(a, "points"), "name", a.get("name"),
						"description", a.get("description"), "affinityActionName", a.get("action")));
			return ok(wrap, "affinities", l);
		}
		case "getAffinity": {
			List<Object> l = new ArrayList<Object>();
			l.add(obj("description", "Total", "type", "TOTAL", "total", store.points(uid), "merchantId", 0));
			for (Map<String, Object> x : store.list("locations")) {
				long earned = store.sum(uid, "POINTS_EARNED", num(x, "merchantId"));
				if (earned > 0)
					l.add(obj("description", x.get("name"), "type", "MERCHANT", "total", earned, "merchantId", x.get("merchantId")));
			}
			return ok(wrap, "pointData", l);
		}
		case "getDeals": {
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> d : store.list("deals")) {
				boolean current = num(d, "startDate") <= System.currentTimeMillis() && System.currentTimeMillis() <= num(d, "expiryDate");
				if (current && ("purchase".equals(p.get("dealType")) ? bool(d, "requiresPurchase") : !"noPurchase".equals(p.get("dealType")) || !bool(d, "requiresPurchase"))
						&& (p.get("filterLocationId") == null || Catalogue.appliesAt(d, p.get("filterLocationId"))))
					l.add(catalogue.dealJson(d, uid));
			}
			return l.isEmpty() ? result(wrap, 20, "No deals found") : ok(wrap, "deals", l);
		}
		case "getDeal":
			deal = store.byId("deals", opt(q, "dealId"));
			return deal == null ? result(wrap, 21, "Unknown deal") : ok(wrap, "deals", Collections.singletonList(catalogue.dealJson(deal, uid)));
		case "getDealMessage":
			deal = store.byId("deals", opt(q, "dealId"));
			if (deal == null)
				return result(wrap, 21, "Unknown deal");
			return ok(wrap, "message", deal.containsKey("shareMessage") ? deal.get("shareMessage") : deal.get("title") + " - get it with %APP-SHARE-URL%");
		case "purchaseDeal": {
			deal = store.byId("deals", opt(q, "dealId"));
			if (deal == null || num(deal, "expiryDate") < System.currentTimeMillis())
				return result(wrap, 21, "Unknown deal");
			if (!bool(deal, "requiresPurchase"))
				return result(wrap, 26, "This deal is free");
			long cost = num(deal, "points"), have = store.points(uid);
			if (have < cost)
				return result(wrap, 2, "Not enough points: this reward costs " + cost + ", you have " + have);
			store.record(uid, "POINTS_SPENT", cost, str(deal, "title"), "Reward purchase", 0);
			store.dealCount(uid, num(deal, "id"))[0]++;
			return result(wrap, 0, "Purchased");
		}
		case "redeemDeal": {
			String code = opt(q, "offerCode");
			deal = store.byId("deals", opt(q, "dealId"));
			for (Iterator<Map<String, Object>> it = store.list("deals").iterator(); deal == null && code != null && it.hasNext();) {
				Map<String, Object> d = it.next();
				if (code.equalsIgnoreCase(str(d, "offerCode")))
					deal = d;
			}
			if (deal == null || (code != null && !code.equalsIgnoreCase(str(deal, "offerCode"))))
				return result(wrap, 21, "Invalid offer code");
			int[] c = store.dealCount(uid, num(deal, "id"));
			if (c[1] >= (bool(deal, "requiresPurchase") ? c[0] : 1))
				return result(wrap, 22, "Already redeemed");
			c[1]++;
			if (num(deal, "savingsCents") > 0)
				store.record(uid, "CURRENCY_SAVED", num(deal, "savingsCents"), str(deal, "title"), "Deal redeemed", 0);
			return result(wrap, 0, "Redeemed");
		}
		case "getLeaderboard": {
			List<Object> l = new ArrayList<Object>();
			int count = Integer.parseInt(opt(q, "count") != null ? opt(q, "count") : store.setting("leaderboardCount"));
			for (Map<String, Object> u : store.ranking())
				if (l.size() < count)
					l.add(obj("email", "", "firstName", u.get("firstName"), "lastName", u.get("lastName"), "username", u.get("uniqueId"),
							"points", String.valueOf(store.sum(str(u, "uniqueId"), "POINTS_EARNED", -1)), "nickName", u.get("nickName")));
			return ok(wrap, "leaderboard", l);
		}
		case "getUserTransactionsSummary": {
			Map<String, Object> s = new LinkedHashMap<String, Object>();
			long[] sums = new long[8];
			for (Map<String, Object> x : store.transactions(uid)) {
				int k = "CURRENCY_SAVED".equals(x.get("type")) ? 0 : "POINTS_EARNED".equals(x.get("type")) ? 4 : "POINTS_SPENT".equals(x.get("type")) ? 6 : 2;
				sums[k] += num(x, "amount");
				sums[k + 1]++;
			}
			String[] names = { "currencySaved", "currencySavedCount", "currencySpent", "currencySpentCount", "pointsEarned", "pointsEarnedCount", "pointsSpent", "pointsSpentCount" };
			for (int k = 0; k < names.length; k++)
				s.put(names[k], String.valueOf(sums[k]));
			return ok(wrap, "userTransactionsSummary", s);
		}
		case "getUserTransactions": {
			long before = opt(q, "before") == null ? 0 : Long.parseLong(opt(q, "before"));
			int count = opt(q, "count") == null ? 25 : Integer.parseInt(opt(q, "count"));
			List<Object> l = new ArrayList<Object>();
			List<Map<String, Object>> all = store.transactions(uid);
			for (int k = all.size() - 1; k >= 0 && l.size() < count; k--)
				if (before <= 0 || num(all.get(k), "id") < before) {
					Map<String, Object> x = new LinkedHashMap<String, Object>(all.get(k));
					x.remove("uniqueId");
					x.remove("merchantId");
					l.add(x);
				}
			return ok(wrap, "userTransactions", l);
		}
		case "getEvents": {
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> e : store.list("events"))
				if (num(e, "parentId") == 0)
					l.add(catalogue.eventJson(e, true));
			return ok(wrap, "events", l);
		}
		case "getEvent": {
			Map<String, Object> e = store.byId("events", opt(q, "eventId"));
			return e == null ? result(wrap, 2, "Unknown event") : ok(wrap, "events", Collections.singletonList(catalogue.eventJson(e, true)));
		}
		case "sendMessage": {
			String raw = String.valueOf(opt(q, "payload"));
			int s = raw.indexOf(";subjectText,"), e = raw.indexOf(";emailList,");
			if (!raw.startsWith("messageText,") || s < 0 || e < s || raw.substring(12, s).trim().isEmpty())
				return result(wrap, 39, "Invalid message");
			String to = raw.substring(e + 11);
			Map<String, String> mail = new LinkedHashMap<String, String>();
			mail.put("from", uid);
			mail.put("to", to.equals("null") || to.isEmpty() ? store.setting("feedbackEmailAddress") : to);
			mail.put("subject", raw.substring(s + 13, e));
			mail.put("text", raw.substring(12, s));
			store.emails.add(mail);
			return result(wrap, 0, "Message sent");
		}
		case "sendMetrics":
			if (opt(q, "payload") == null)
				return result(wrap, 45, "Invalid payload");
			Collections.addAll(store.metrics, opt(q, "payload").split("\\|"));
			return result(wrap, 0, "OK");
		case "getAd": {
			List<Map<String, Object>> ads = store.list("ads");
			if (ads.isEmpty())
				return result(wrap, 19, "No ads found");
			Map<String, Object> a = ads.get(store.adCursor++ % ads.size());
			Map<String, Object> answer = ok(wrap, "id", a.get("id"), "title", a.get("title"), "text", a.get("text"), "advertiserName", a.get("advertiserName"),
					"clickToUrl", a.get("clickToUrl"), "clickToCall", a.get("clickToCall"));
			if (num(a, "imageId") != 0)
				inner(answer, wrap).put("image", catalogue.imageJson(num(a, "imageId")));
			return answer;
		}
		case "getNotifications":
		case "getNotification": {
			double[] at = catalogue.centre(q, p);
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> x : store.list("notifications"))
				if (m.equals("getNotification") ? String.valueOf(x.get("id")).equals(opt(q, "notificationId"))
						: at == null || Catalogue.miles(at[0], at[1], dbl(x, "latitude"), dbl(x, "longitude")) <= dbl(x, "radius"))
					l.add(obj("id", x.get("id"), "notificationTitle", x.get("notificationTitle"), "notificationMessage", x.get("notificationMessage"),
							"notificationType", x.get("notificationType")));
			return l.isEmpty() ? result(wrap, 66, "No notifications here") : ok(wrap, "notifications", l);
		}
		case "registerDevice": {
			if (opt(q, "deviceId") == null)
				return result(wrap, 2, "No device id");
			Map<String, String> d = new LinkedHashMap<String, String>(p);
			d.put("uniqueId", uid);
			d.put("token", t.token);
			store.devices.put(opt(q, "deviceId"), d);
			return result(wrap, 0, "Registered");
		}
		case "unregisterDevice":
			for (Iterator<Map<String, String>> it = store.devices.values().iterator(); it.hasNext();) {
				Map<String, String> d = it.next();
				if (uid != null ? uid.equals(d.get("uniqueId")) : t.token.equals(d.get("token")))
					it.remove();
			}
			return result(wrap, 0, "Unregistered");
		case "getMediaList": {
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> x : store.list("media")) {
				if ((p.get("category") != null && !p.get("category").equals(x.get("category")))
						|| (p.get("locationId") != null && !p.get("locationId").equals(str(x, "locationId"))))
					continue;
				String picture = store.imageUrl(num(x, "imageId"));
				Map<String, Object> j = obj("id", x.get("id"), "name", x.get("name"), "description", x.get("description"),
						"url", x.containsKey("url") ? x.get("url") : picture, "mimeType", x.get("mimeType"), "priority", str(x, "priority"),
						"attributes", entries(obj("category", x.get("category"))));
				// a page gets its picture as preview; the thumbnail comes last, so the app keeps its imageId
				if ("text/html".equals(x.get("mimeType")))
					j.put("imageUrl", picture);
				j.put("thumbUrl", picture + "?imageId=" + x.get("imageId"));
				l.add(j);
			}
			return ok(wrap, "mediaList", l);
		}
		case "hmac": {
			Map<String, Object> cp = store.map("cardProcessor");
			String stamp = String.valueOf(System.currentTimeMillis() / 1000), securityToken = store.randomHex(24), userId = str(user, "id");
			store.cardSessions.put(securityToken, uid);
			return obj("api_url", cp.get("apiUrl"), "timestamp", stamp, "publisher_id", cp.get("publisherId"),
					"hmac", store.hmac(cp.get("publisherId") + stamp + securityToken + userId), "business_id", cp.get("businessId"),
					"security_token", securityToken, "user_id", userId);
		}
		case "cards": {
			List<Map<String, Object>> mine = store.cards.get(uid);
			if (mine == null)
				store.cards.put(uid, mine = new ArrayList<Map<String, Object>>());
			if (httpMethod.equals("GET"))
				return mine;
			String id = cardId != null ? cardId : opt(q, "cardId");
			if (id == null)
				return result(null, 2, "No card id");
			for (Iterator<Map<String, Object>> it = mine.iterator(); it.hasNext();)
				if (id.equals(it.next().get("cardId")))
					it.remove();
			if (cardId != null)
				return result(null, 0, "Card removed");
			Map<String, Object> card = obj("cardId", id, "userId", q.getOrDefault("userId", ""), "ccBrand", q.getOrDefault("ccBrand", ""),
					"ccLastFour", q.getOrDefault("ccLastFour", ""), "ccExpiration", "");
			mine.add(card);
			return card;
		}
		default:
			return result(wrap, 2, "Unknown method " + m);
		}
	}

	// ---- images and pages ----

	private byte[] image(String id) throws IOException {
		Object colour = store.map("images").get(id);
		if (colour == null)
			return null;
		// a 48x48 square, or a 320x50 banner for an ad's image
		int w = 48, h = 48;
		for (Map<String, Object> a : store.list("ads"))
			if (String.valueOf(num(a, "imageId")).equals(id)) {
				w = 320;
				h = 50;
			}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Color c = new Color(Integer.parseInt(colour.toString(), 16));
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, (x < 4 || y < 4 || x >= w - 4 || y >= h - 4 ? c.darker() : c).getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private byte[] page(String name) {
		List<?> pg = (List<?>) store.map("pages").get(name);
		if (pg == null)
			return null;
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + pg.get(0) + "</title></head><body><h1>" + pg.get(0) + "</h1><p>"
				+ pg.get(1) + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
	}

	// ---- JSON shapes ----

	private Map<String, Object> tokenAnswer(ServerStore.Token t) {
		return ok("securityToken", "securityToken", t.token, "tokenExpiry", t.expiry);
	}

	/** {wrap:{status:0, kv...}}, or without wrap {status:0, kv...} */
	private static Map<String, Object> ok(String wrap, Object... kv) {
		Map<String, Object> inner = obj("status", status(0, "Success"));
		inner.putAll(obj(kv));
		return wrap == null ? inner : obj(wrap, inner);
	}

	/** The status alone, at the top and (for calls whose parser unwraps) inside the call's wrapper. */
	private static Map<String, Object> result(String wrap, int type, String message) {
		Map<String, Object> s = obj("status", status(type, message));
		if (wrap != null)
			s.put(wrap, obj("status", status(type, message)));
		return s;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> inner(Map<String, Object> answer, String wrap) {
		return (Map<String, Object>) answer.get(wrap);
	}

	private static Map<String, Object> status(int type, String message) {
		return obj("statusType", type, "message", message);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> userJson(Map<String, Object> u) {
		Map<String, Object> j = new LinkedHashMap<String, Object>(u);
		j.remove("groups");
		j.remove("social");
		j.remove("suspended");
		j.put("attributes", entries((Map<String, Object>) u.get("attributes")));
		return j;
	}
}
