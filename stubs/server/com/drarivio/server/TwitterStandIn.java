/* Stand-in for Twitter's API v1.1 at api.twitter.com (not to be had here): the token, user timeline and search calls over https, from its own small data. */
package com.drarivio.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import static com.drarivio.server.Json.obj;
import static com.drarivio.server.ServerStore.str;

/**
 * Stand-in for Twitter's API v1.1, the outside service TwitterService reads. It listens
 * over https on port 443 of the address api.twitter.com resolves to (the hosts file), with the test
 * certificate of the keystore at system property stubs.keystore (password changeit), and answers:
 * <ul>
 * <li>POST /oauth2/token with Basic key:secret and grant_type=client_credentials: an
 * application-only bearer token, when key and secret are the socialTwitterConsumerKey and
 * socialTwitterSecret of the settings in data.json (the app registered with Twitter); else 403.</li>
 * <li>GET /1.1/statuses/user_timeline.json?screen_name: that user's tweets (a bare array);
 * GET /1.1/search/tweets.json?q: the tweets whose text holds q ({"statuses":[...]}). Both newest
 * first, at most count, from max_id down (inclusive; "null" or absent means from the newest), from
 * the tweets of twitter.json beside data.json; a missing or unknown bearer token gets 401.</li>
 * </ul>
 * From a test: twitter = new TwitterStandIn(new File("stubs/server/data.json")); twitter.start();
 * ... twitter.stop() (AppHost does so with each back end it starts: host.twitter()).
 */
public class TwitterStandIn {

	private final String key, secret;
	private final List<Map<String, Object>> tweets = new ArrayList<Map<String, Object>>();
	private final String token = "AAAA" + UUID.randomUUID().toString().replace("-", "");
	private HttpsServer https;
	/** every request received, as "METHOD path?query", in order */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	@SuppressWarnings("unchecked")
	public TwitterStandIn(File dataFile) throws IOException {
		Map<String, Object> settings = (Map<String, Object>) read(dataFile).get("settings");
		key = str(settings, "socialTwitterConsumerKey");
		secret = str(settings, "socialTwitterSecret");
		for (Object t : (List<?>) read(new File(dataFile.getParentFile(), "twitter.json")).get("tweets"))
			tweets.add((Map<String, Object>) t);
		// newest first: ids grow with time
		tweets.sort((a, b) -> Long.compare(Long.parseLong(str(b, "id_str")), Long.parseLong(str(a, "id_str"))));
	}

	public void start() throws IOException {
		https = ChamberServer.https("api.twitter.com", 443);
		https.createContext("/", this::handle);
		https.start();
	}

	public void stop() {
		https.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String body = ChamberServer.body(ex);
		String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery();
		requests.add(ex.getRequestMethod() + " " + path + (raw == null ? "" : "?" + raw));
		Map<String, String> q = ChamberServer.form(raw);
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		int code = 200;
		Object answer;
		if (path.equals("/oauth2/token")) {
			String basic = "Basic " + Base64.getEncoder().encodeToString((key + ":" + secret).getBytes(StandardCharsets.UTF_8));
			if (!ex.getRequestMethod().equals("POST") || !auth.equals(basic) || !"client_credentials".equals(ChamberServer.form(body).get("grant_type"))) {
				code = 403;
				answer = error(99, "Unable to verify your credentials");
			} else {
				answer = obj("token_type", "bearer", "access_token", token);
			}
		} else if (!auth.equals("Bearer " + token)) {
			code = 401;
			answer = error(89, "Invalid or expired token.");
		} else if (path.equals("/1.1/statuses/user_timeline.json")) {
			answer = page(q, t -> str(user(t), "screen_name").equalsIgnoreCase(String.valueOf(q.get("screen_name"))));
		} else if (path.equals("/1.1/search/tweets.json")) {
			String term = String.valueOf(q.get("q")).toLowerCase(Locale.US);
			answer = obj("statuses", page(q, t -> str(t, "text").toLowerCase(Locale.US).contains(term)), "search_metadata", obj("query", q.get("q")));
		} else {
			code = 404;
			answer = error(34, "Sorry, that page does not exist");
		}
		ChamberServer.send(ex, code, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
	}

	/** The matching tweets, newest first, from max_id down, at most count. */
	private List<Object> page(Map<String, String> q, java.util.function.Predicate<Map<String, Object>> match) {
		String maxId = q.get("max_id");
		long max = maxId == null || maxId.equals("null") ? Long.MAX_VALUE : Long.parseLong(maxId);
		// Both calls default to 20 tweets here and take any count without a cap, unlike Twitter's
		// API v1.1, whose search/tweets.json defaults to 15 and returns at most 100 per page, and
		// whose statuses/user_timeline.json returns at most 200 per request.
		int count = q.get("count") == null ? 20 : Integer.parseInt(q.get("count"));
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> t : tweets)
			if (out.size() < count && Long.parseLong(str(t, "id_str")) <= max && match.test(t))
				out.add(t);
		return out;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> read(File f) throws IOException {
		return (Map<String, Object>) Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> user(Map<String, Object> tweet) {
		return (Map<String, Object>) tweet.get("user");
	}

	private static Map<String, Object> error(int code, String message) {
		return obj("errors", Collections.singletonList(obj("code", code, "message", message)));
	}
}
