package com.drarivio.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in back end: the data of the replacement server, loaded from its data file (default
 * stubs/server/data.json), and the state it builds in memory while the app talks to it: tokens,
 * users, the points ledger, deal counters, check-ins, cards, and everything the app sends (e-mails,
 * metrics, push devices, out-of-band data, kill switches, password resets), kept for tests to read.
 * ChamberServer synchronises on this object around every request.
 */
public class ServerStore {

	public static class Token {
		public final String token;
		/**
		 * null for an application token (level 1), the user's uniqueId for a user token (level 2); a
		 * successful registerUser binds the token it came with to the new user
		 */
		public final String uniqueId;
		public long expiry;

		Token(String token, String uniqueId, long expiry) {
			this.token = token;
			this.uniqueId = uniqueId;
			this.expiry = expiry;
		}
	}

	public final Map<String, Object> data;
	public final Map<String, Token> tokens = new HashMap<String, Token>();
	/** users by uniqueId; each a map of the user keys of the API plus "attributes" (map), "groups" (list) */
	public final Map<String, Map<String, Object>> users = new LinkedHashMap<String, Map<String, Object>>();
	/** every transaction of every user, oldest first; "uniqueId" and "merchantId" are kept besides the API keys */
	public final List<Map<String, Object>> ledger = new ArrayList<Map<String, Object>>();
	/** uniqueId|locationId (or uniqueId|event:eventId) to the time of the last check-in */
	public final Map<String, Long> checkIns = new HashMap<String, Long>();
	/** uniqueId|qrCodeId of codes already scanned */
	public final Set<String> scans = new HashSet<String>();
	/** uniqueId|dealId to {purchases, redemptions} */
	public final Map<String, int[]> dealCounts = new HashMap<String, int[]>();
	/** cards by uniqueId */
	public final Map<String, List<Map<String, Object>>> cards = new HashMap<String, List<Map<String, Object>>>();
	/** push registrations by device id: uniqueId, make, model, osVer */
	public final Map<String, Map<String, String>> devices = new LinkedHashMap<String, Map<String, String>>();
	public final List<Map<String, String>> emails = new ArrayList<Map<String, String>>();
	public final List<String> metrics = new ArrayList<String>();
	public final List<Map<String, String>> outOfBandData = new ArrayList<Map<String, String>>();
	public final List<String> killedUsers = new ArrayList<String>();
	public final List<String> passwordResets = new ArrayList<String>();
	/** every request received, as "METHOD /path?query" */
	public final List<String> requests = new ArrayList<String>();
	/** security_token of an hmac answer to the user it was issued for; CardProcessor takes each once */
	public final Map<String, String> cardSessions = new HashMap<String, String>();
	int adCursor;
	private long nextUserId;
	private long nextTransactionId = 1;
	private final SecureRandom random = new SecureRandom();

	@SuppressWarnings("unchecked")
	public ServerStore(File dataFile) throws IOException {
		data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		for (Map<String, Object> u : list("users")) {
			Map<String, Object> user = new LinkedHashMap<String, Object>(u);
			Object points = user.remove("points");
			user.put("attributes", new LinkedHashMap<String, Object>((Map<String, Object>) u.get("attributes")));
			user.put("groups", new ArrayList<Object>((List<Object>) u.get("groups")));
			users.put(str(user, "uniqueId"), user);
			nextUserId = Math.max(nextUserId, num(user, "id"));
			if (points != null)
				record(str(user, "uniqueId"), "POINTS_EARNED", ((Number) points).longValue(), "Lakeside Area Chamber", "Welcome points", 0);
		}
	}

	// ---- reading the data file ----

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> list(String key) {
		return (List<Map<String, Object>>) data.get(key);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> map(String key) {
		return (Map<String, Object>) data.get(key);
	}

	public String setting(String name) {
		Object v = map("settings").get(name);
		return v == null ? null : v.toString();
	}

	public String baseUrl() {
		return str(data, "baseUrl");
	}

	public String imageUrl(long imageId) {
		return baseUrl() + "/images/" + imageId + ".png";
	}

	public Map<String, Object> byId(String key, Object id) {
		for (Map<String, Object> m : list(key))
			if (String.valueOf(m.get("id")).equals(String.valueOf(id)))
				return m;
		return null;
	}

	public static String str(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v == null ? null : v.toString();
	}

	public static long num(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v == null ? 0 : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
	}

	public static double dbl(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v == null ? 0 : v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString());
	}

	public static boolean bool(Map<String, Object> m, String k) {
		return Boolean.TRUE.equals(m.get(k)) || "true".equals(m.get(k));
	}

	// ---- platform and tokens ----

	public boolean platformCredentials(String username, String password) {
		for (Map<String, Object> c : list("platformCredentials"))
			if (str(c, "username").equals(username) && str(c, "password").equals(password))
				return true;
		return false;
	}

	public Token issueToken(String uniqueId) {
		Token t = new Token((uniqueId == null ? "app-" : "usr-") + randomHex(16), uniqueId, System.currentTimeMillis() + num(data, "tokenLifetimeSeconds") * 1000);
		tokens.put(t.token, t);
		return t;
	}

	/** The token if known and not expired, else null. */
	public Token token(String token) {
		Token t = token == null ? null : tokens.get(token);
		return t != null && t.expiry > System.currentTimeMillis() ? t : null;
	}

	/** Lets a test expire every token at once. */
	public void expireTokens() {
		for (Token t : tokens.values())
			t.expiry = 0;
	}

	// ---- users ----

	public Map<String, Object> user(String uniqueId) {
		return uniqueId == null ? null : users.get(uniqueId);
	}

	public Map<String, Object> newUser(String uniqueId, String password) {
		Map<String, Object> u = new LinkedHashMap<String, Object>();
		u.put("id", ++nextUserId);
		u.put("uniqueId", uniqueId);
		if (password != null)
			u.put("password", password);
		u.put("attributes", new LinkedHashMap<String, Object>());
		u.put("groups", new ArrayList<Object>());
		users.put(uniqueId, u);
		return u;
	}

	/** Applies a user payload (firstName,..;groups,A|B|) to the user; other keys become attributes. */
	@SuppressWarnings("unchecked")
	public void applyPayload(Map<String, Object> u, Map<String, String> payload) {
		for (Map.Entry<String, String> e : payload.entrySet()) {
			String k = e.getKey(), v = e.getValue();
			if (k.equals("groups")) {
				List<Object> groups = new ArrayList<Object>();
				for (String g : v.split("\\|"))
					if (!g.isEmpty())
						groups.add(g);
				u.put("groups", groups);
			} else if (k.equals("emailPermission") || k.equals("messagePermission")) {
				u.put(k, Boolean.valueOf(v));
			} else if (k.equals("deliveryPreference")) {
				u.put(k, Long.valueOf(v));
			} else if (k.matches("firstName|lastName|nickName|phone|email|age|gender|eventId|zipcode")) {
				u.put(k, v);
			} else if (!k.equals("newUsername")) {
				((Map<String, Object>) u.get("attributes")).put(k, v);
			}
		}
	}

	/** Moves a user to a new uniqueId, with its ledger, check-ins, deals, cards and tokens. */
	public void rename(Map<String, Object> u, String newId) {
		String old = str(u, "uniqueId");
		users.remove(old);
		u.put("uniqueId", newId);
		users.put(newId, u);
		for (Map<String, Object> t : ledger)
			if (old.equals(t.get("uniqueId")))
				t.put("uniqueId", newId);
		moveKeys(checkIns, old, newId);
		moveKeys(dealCounts, old, newId);
		for (String s : new ArrayList<String>(scans))
			if (s.startsWith(old + "|") && scans.remove(s))
				scans.add(newId + s.substring(old.length()));
		if (cards.containsKey(old))
			cards.put(newId, cards.remove(old));
		for (Map.Entry<String, Token> e : tokens.entrySet())
			if (old.equals(e.getValue().uniqueId))
				e.setValue(new Token(e.getKey(), newId, e.getValue().expiry));
	}

	private static <T> void moveKeys(Map<String, T> m, String old, String newId) {
		for (String k : new ArrayList<String>(m.keySet()))
			if (k.startsWith(old + "|"))
				m.put(newId + k.substring(old.length()), m.remove(k));
	}

	public void delete(String uniqueId) {
		users.remove(uniqueId);
		killedUsers.add(uniqueId);
		for (Token t : tokens.values())
			if (uniqueId.equals(t.uniqueId))
				t.expiry = 0;
	}

	/** The user whose e-mail or uniqueId is the given text, or null. */
	public Map<String, Object> findByEmailOrId(String text) {
		for (Map<String, Object> u : users.values())
			if (text.equalsIgnoreCase(str(u, "email")) || text.equals(str(u, "uniqueId")))
				return u;
		return null;
	}

	// ---- points ----

	public Map<String, Object> record(String uniqueId, String type, long amount, String name, String description, long merchantId) {
		Map<String, Object> t = new LinkedHashMap<String, Object>();
		t.put("id", String.valueOf(nextTransactionId++));
		t.put("accountId", String.valueOf(num(user(uniqueId), "id")));
		t.put("amount", String.valueOf(amount));
		t.put("createDate", String.valueOf(System.currentTimeMillis()));
		t.put("name", name);
		t.put("description", description);
		t.put("type", type);
		t.put("uniqueId", uniqueId);
		t.put("merchantId", merchantId);
		ledger.add(t);
		return t;
	}

	public List<Map<String, Object>> transactions(String uniqueId) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> t : ledger)
			if (uniqueId.equals(t.get("uniqueId")))
				l.add(t);
		return l;
	}

	/** Points the user can spend: earned minus spent. */
	public long points(String uniqueId) {
		return sum(uniqueId, "POINTS_EARNED", -1) - sum(uniqueId, "POINTS_SPENT", -1);
	}

	/** Points earned in total (merchantId -1) or at one merchant. */
	public long sum(String uniqueId, String type, long merchantId) {
		long total = 0;
		for (Map<String, Object> t : transactions(uniqueId))
			if (type.equals(t.get("type")) && (merchantId < 0 || num(t, "merchantId") == merchantId))
				total += num(t, "amount");
		return total;
	}

	/** Users ranked by the points they ever earned, highest first. */
	public List<Map<String, Object>> ranking() {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>(users.values());
		Collections.sort(l, (a, b) -> Long.compare(sum(str(b, "uniqueId"), "POINTS_EARNED", -1), sum(str(a, "uniqueId"), "POINTS_EARNED", -1)));
		return l;
	}

	/** Records the points of the affinity (none: 0) for the user at the location's merchant. */
	public long earn(String uid, Map<String, Object> affinity, Map<String, Object> loc, String what) {
		long points = affinity == null ? 0 : num(affinity, "points");
		if (points > 0)
			record(uid, "POINTS_EARNED", points, loc != null ? str(loc, "name") : str(affinity, "name"), what, loc == null ? 0 : num(loc, "merchantId"));
		return points;
	}

	/** Whether this check-in key was used within the check-in window. */
	public boolean recent(String key) {
		Long last = checkIns.get(key);
		return last != null && System.currentTimeMillis() - last < num(data, "checkInWindowHours") * 3600000L;
	}

	public int[] dealCount(String uniqueId, long dealId) {
		String k = uniqueId + "|" + dealId;
		if (!dealCounts.containsKey(k))
			dealCounts.put(k, new int[2]);
		return dealCounts.get(k);
	}

	/** The affinity of this action bound to the location (or event), or null. */
	public Map<String, Object> affinity(String action, long locationId, long eventId) {
		for (Map<String, Object> a : list("affinities"))
			if (action.equals(a.get("action")) && num(a, "locationId") == locationId && num(a, "eventId") == eventId)
				return a;
		return null;
	}

	/** HmacSHA256 of the message with the card processor's secret, in hex. */
	public String hmac(String message) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(str(map("cardProcessor"), "secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder b = new StringBuilder();
			for (byte x : mac.doFinal(message.getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String randomHex(int n) {
		StringBuilder b = new StringBuilder();
		for (int k = 0; k < n; k++)
			b.append(Integer.toHexString(random.nextInt(16)));
		return b.toString();
	}
}
