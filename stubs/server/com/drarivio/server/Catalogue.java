package com.drarivio.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.drarivio.server.Json.entries;
import static com.drarivio.server.Json.obj;
import static com.drarivio.server.ServerStore.bool;
import static com.drarivio.server.ServerStore.dbl;
import static com.drarivio.server.ServerStore.num;
import static com.drarivio.server.ServerStore.str;

/**
 * Stand-in back end: the replacement server's views of its data file: locations filtered by
 * position, zip code, level, name, category, deal and flags; categories with counts; and the JSON
 * shapes of locations, events, deals and images the app's parsers read. Also the query and payload
 * helpers (the text "null" means absent).
 */
class Catalogue {

	private final ServerStore store;

	Catalogue(ServerStore store) {
		this.store = store;
	}

	/** One page of the locations that pass the filters of the query and payload. */
	List<Object> locations(Map<String, String> q, Map<String, String> p) {
		double[] at = centre(q, p);
		List<Object> page = new ArrayList<Object>();
		if (at == null && (opt(q, "zipcode") != null || p.get("zipcode") != null))
			return page;
		double radius = Double.parseDouble(p.get("radius") != null ? p.get("radius") : store.setting("defaultLocationRadius"));
		String level = p.get("locationLevel"), search = p.get("searchTerm") != null ? p.get("searchTerm") : p.get("memberName");
		String category = p.get("locationType") != null ? p.get("locationType") : p.get("businessCategory");
		Map<String, Object> deal = p.get("dealId") == null ? null : store.byId("deals", p.get("dealId"));
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> l : store.list("locations")) {
			String lv = str(l, "level");
			if ((at != null && miles(at[0], at[1], dbl(l, "latitude"), dbl(l, "longitude")) > radius)
					|| (level != null && !(level.equals(lv) || level.equals("premium") && lv.equals("featured")))
					|| ("true".equals(p.get("featured")) && !lv.equals("featured"))
					|| (search != null && !(str(l, "name") + " " + str(l, "category") + " " + str(l, "information")).toLowerCase(Locale.US).contains(search.toLowerCase(Locale.US)))
					|| (category != null && !inCategory(l, category))
					|| (p.get("dealId") != null && (deal == null || !appliesAt(deal, str(l, "id"))))
					|| ("true".equals(p.get("checkInOnly")) && !bool(l, "checkinEnabled"))
					|| ("true".equals(p.get("geoNotificationOnly")) && !bool(l, "notificationsEnabled")))
				continue;
			found.add(l);
		}
		if ("random".equals(p.get("sort")))
			Collections.shuffle(found);
		else if (at != null || "featured".equals(p.get("sort")))
			Collections.sort(found, Comparator.comparing((Map<String, Object> l) -> "featured".equals(p.get("sort")) && !"featured".equals(l.get("level")))
					.thenComparing(l -> at == null ? 0 : miles(at[0], at[1], dbl(l, "latitude"), dbl(l, "longitude"))));
		int size = (int) num(store.data, "locationPageSize"), n = p.get("page") == null ? 1 : Integer.parseInt(p.get("page"));
		for (int k = (n - 1) * size; k < Math.min(found.size(), n * size); k++)
			page.add(locationJson(found.get(k), at, true));
		return page;
	}

	/** The location keys agreed with entity.Location. */
	Map<String, Object> locationJson(Map<String, Object> l, double[] at, boolean withEvents) {
		Map<String, Object> j = obj("id", l.get("id"), "name", l.get("name"), "street", l.get("street"), "city", l.get("city"), "state", l.get("state"),
				"zipcode", l.get("zipcode"), "phone", l.get("phone"), "email", l.get("email"), "website", l.get("website"),
				"latitude", str(l, "latitude"), "longitude", str(l, "longitude"));
		if (at != null)
			j.put("distance", String.format(Locale.US, "%.1f", miles(at[0], at[1], dbl(l, "latitude"), dbl(l, "longitude"))));
		for (String k : new String[] { "information", "contactName", "merchantId", "checkinEnabled", "checkinRadius", "notificationsEnabled",
				"notificationRadius", "enterNotificationText", "exitNotificationText" })
			j.put(k, l.get(k));
		j.put("imageUrl", store.imageUrl(num(l, "imageId")));
		@SuppressWarnings("unchecked")
		Map<String, Object> a = new LinkedHashMap<String, Object>((Map<String, Object>) l.get("attributes"));
		a.put("locationLevel", "basic".equals(l.get("level")) ? "basic" : "premium");
		a.put("featured", "featured".equals(l.get("level")) ? "on" : "off");
		a.put("locationType", l.get("category"));
		for (Map<String, Object> x : store.list("affinities"))
			if (num(x, "locationId") == num(l, "id") && num(x, "points") > 0)
				a.put("hasAffinity", "true");
		for (Map<String, Object> d : store.list("deals"))
			if (!((List<?>) d.get("locations")).isEmpty() && appliesAt(d, str(l, "id")) && num(d, "expiryDate") > System.currentTimeMillis())
				a.put("hasReward", "true");
		j.put("attributes", entries(a));
		if (withEvents) {
			List<Object> events = new ArrayList<Object>();
			for (Map<String, Object> e : store.list("events"))
				if (((List<?>) e.get("locations")).contains(l.get("id")))
					events.add(eventJson(e, false));
			j.put("events", events);
		}
		return j;
	}

	Map<String, Object> eventJson(Map<String, Object> e, boolean withLocations) {
		Map<String, Object> j = new LinkedHashMap<String, Object>(e);
		j.remove("locations");
		if (withLocations) {
			List<Object> locs = new ArrayList<Object>();
			for (Object id : (List<?>) e.get("locations"))
				locs.add(locationJson(store.byId("locations", id), null, false));
			j.put("locations", locs);
			List<Object> children = new ArrayList<Object>();
			for (Map<String, Object> c : store.list("events"))
				if (num(c, "parentId") == num(e, "id"))
					children.add(eventJson(c, true));
			if (!children.isEmpty())
				j.put("events", children);
		}
		return j;
	}

	Map<String, Object> dealJson(Map<String, Object> d, String uid) {
		Map<String, Object> j = new LinkedHashMap<String, Object>();
		for (String k : new String[] { "id", "title", "description", "offerCode", "startDate", "expiryDate", "lastUpdateDate", "legalese",
				"scratchRedemptionEnabled", "cardRedemptionEnabled" })
			j.put(k, d.get(k));
		int[] c = uid == null ? new int[2] : store.dealCount(uid, num(d, "id"));
		j.put("points", str(d, "points"));
		j.put("numberOfPurchases", String.valueOf(c[0]));
		j.put("redeemedCount", String.valueOf(c[1]));
		j.put("requiresPurchase", d.get("requiresPurchase"));
		if (num(d, "imageId") != 0)
			j.put("image", imageJson(num(d, "imageId")));
		return j;
	}

	/** The image keys agreed with entity.Image. */
	Map<String, Object> imageJson(long id) {
		return obj("id", id, "url", store.imageUrl(id), "lastUpdateDate", store.data.get("imagesUpdated"));
	}

	/** The categories with the number of locations in each (or its children) near the payload's position. */
	List<Object> categories(Map<String, String> p) {
		double[] at = centre(new HashMap<String, String>(), p);
		double radius = Double.parseDouble(p.get("radius") != null ? p.get("radius") : store.setting("defaultLocationRadius"));
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> c : store.list("categories")) {
			int count = 0;
			for (Map<String, Object> x : store.list("locations"))
				if (inCategory(x, str(c, "name")) && (at == null || miles(at[0], at[1], dbl(x, "latitude"), dbl(x, "longitude")) <= radius))
					count++;
			if (count > 0)
				l.add(obj("id", str(c, "id"), "name", c.get("name"), "count", String.valueOf(count), "url", store.imageUrl(num(c, "imageId")),
						"parentId", str(c, "parentId")));
		}
		return l;
	}

	/** Whether the location's category, or a parent of it, has this name. */
	private boolean inCategory(Map<String, Object> l, String name) {
		for (Map<String, Object> c = store.byId("categories", categoryId(str(l, "category"))); c != null; c = store.byId("categories", c.get("parentId")))
			if (name.equalsIgnoreCase(str(c, "name")))
				return true;
		return false;
	}

	private Object categoryId(String name) {
		for (Map<String, Object> c : store.list("categories"))
			if (name.equals(c.get("name")))
				return c.get("id");
		return null;
	}

	static boolean appliesAt(Map<String, Object> deal, String locationId) {
		List<?> locs = (List<?>) deal.get("locations");
		for (Object id : locs)
			if (String.valueOf(id).equals(locationId))
				return true;
		return locs.isEmpty();
	}

	/** Only when the client sent its position: whether it is outside the location's check-in radius (metres). */
	static boolean tooFar(Map<String, Object> loc, Map<String, String> q, Map<String, String> p) {
		double[] at = coordinates(q, p);
		return at != null && miles(at[0], at[1], dbl(loc, "latitude"), dbl(loc, "longitude")) * 1609.344 > dbl(loc, "checkinRadius");
	}

		static double[] coordinates(Map<String, String> q, Map<String, String> p) {
		String lat = opt(q, "latitude") != null ? opt(q, "latitude") : p.get("latitude");
		String lon = opt(q, "longitude") != null ? opt(q, "longitude") : p.get("longitude");
		return lat == null || lon == null ? null : new double[] { Double.parseDouble(lat), Double.parseDouble(lon) };
	}

	/** The centre of the zip code sent, a searched place (null if unknown), else the client's position if sent. */
	double[] centre(Map<String, String> q, Map<String, String> p) {
		String zip = opt(q, "zipcode") != null ? opt(q, "zipcode") : p.get("zipcode");
		if (zip == null)
			return coordinates(q, p);
		List<?> c = (List<?>) store.map("zipcodes").get(zip);
		return c == null ? null : new double[] { ((Number) c.get(0)).doubleValue(), ((Number) c.get(1)).doubleValue() };
	}

	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 3958.8 * Math.asin(Math.sqrt(h));
	}

	/** A query value, with the text "null" and "" meaning absent. */
	static String opt(Map<String, String> q, String k) {
		String v = q.get(k);
		return v == null || v.equals("null") || v.isEmpty() ? null : v;
	}

	/** The payload mini-format key,value;key,value; "null" values are left out. */
	static Map<String, String> payload(String payload) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (payload != null)
			for (String pair : payload.split(";")) {
				int c = pair.indexOf(',');
				if (c > 0 && !pair.substring(c + 1).equals("null") && !pair.substring(c + 1).isEmpty())
					m.put(pair.substring(0, c), pair.substring(c + 1));
			}
		return m;
	}
}
