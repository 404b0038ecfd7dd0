package com.drarivio.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import static com.drarivio.server.Json.obj;
import static com.drarivio.server.ServerStore.str;

/**
 * Stand-in for the card processor, the outside billing service the app registers payment cards
 * with, which can't be had here. It listens over https at the back end's
 * cardProcessor.apiUrl (host:port, the host resolved through the hosts file), with the test
 * certificate of the keystore at system property stubs.keystore (password changeit), and serves
 * POST /register with the form fields card_number, hmac, publisher_id, security_token, timestamp
 * and user_id. It accepts a security token the back end issued (ServerStore.cardSessions) once,
 * with the hmac the back end made for it, and a card number that passes the Luhn check; it then
 * answers the card's token, brand and last four digits. Otherwise it answers 401 (hmac) or 422
 * (card number) with an error. No card is charged.
 *
 * From a test: processor = new CardProcessor(host.store()); processor.start(); ... processor.stop()
 * (AppHost does so with each back end it starts: host.cardProcessor()).
 */
public class CardProcessor {

	private final ServerStore store;
	private HttpsServer https;
	/** the form of every registration received, in order */
	public final List<Map<String, String>> registrations = new ArrayList<Map<String, String>>();

	public CardProcessor(ServerStore store) {
		this.store = store;
	}

	public void start() throws IOException {
		String apiUrl = str(store.map("cardProcessor"), "apiUrl");
		int colon = apiUrl.lastIndexOf(':');
		https = ChamberServer.https(apiUrl.substring(0, colon), Integer.parseInt(apiUrl.substring(colon + 1)));
		https.createContext("/register", this::register);
		https.start();
	}

	public void stop() {
		https.stop(0);
	}

	private void register(HttpExchange ex) throws IOException {
		Map<String, String> form = ChamberServer.form(ChamberServer.body(ex));
		int code;
		Map<String, Object> answer;
		synchronized (store) {
			registrations.add(form);
			String number = String.valueOf(form.get("card_number")), token = form.get("security_token");
			String expected = store.hmac(form.get("publisher_id") + form.get("timestamp") + token + form.get("user_id"));
			if (!"POST".equals(ex.getRequestMethod()) || token == null || store.cardSessions.remove(token) == null || !expected.equals(form.get("hmac"))) {
				code = 401;
				answer = obj("error", "invalid_hmac", "message", "The request is not signed for this publisher");
			} else if (!luhn(number)) {
				code = 422;
				answer = obj("error", "invalid_card_number", "message", "The card number is not valid");
			} else {
				code = 200;
				String brand = number.startsWith("4") ? "Visa" : number.startsWith("5") ? "MasterCard" : number.startsWith("3") ? "American Express" : "Discover";
				answer = obj("brand", brand.toLowerCase().replace(' ', '_'), "brand_string", brand, "last4", number.substring(number.length() - 4),
						"token", "card_" + store.randomHex(12), "user_id", form.get("user_id"), "expiration", "");
			}
		}
		ChamberServer.send(ex, code, "application/json; charset=UTF-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
	}

	/** Whether the digits pass the Luhn check that card numbers carry. */
	private static boolean luhn(String number) {
		if (!number.matches("\\d{12,19}"))
			return false;
		int sum = 0;
		for (int k = 0; k < number.length(); k++) {
			int d = number.charAt(number.length() - 1 - k) - '0';
			sum += k % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
		}
		return sum % 10 == 0;
	}
}
