/*
 * Store or member location parsed from API JSON and handed between components as a Parcelable; the
 * JSON constructor, the copy constructor and the parcel pair all carry the same fields. It is also
 * a leaf row of a ListableTreeAdapter: getTitle and getSummary give its text, getIcon its picture,
 * and compare delegates to one static comparator that setComparator swaps, so every list orders by
 * whichever comparator was set last. equals and hashCode use only the id.
 */
package com.drarivio.entity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.adapters.ListableTreeAdapter.Listable;

import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity class for one store or member location of the Drarivio API. Two locations are equal
 * when their ids are, so a location fetched again matches the one held before.
 */
public class Location implements ListableTreeAdapter.Listable {

	/**
	 * Rebuilds a Location from a parcel written by writeToParcel.
	 */
	public static Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
		public Location createFromParcel(Parcel source) {
			return new Location(source);
		}

		public Location[] newArray(int size) {
			return new Location[size];
		}
	};

	/**
	 * Static, so it orders every Location list, see setComparator.
	 */
	private static Comparator<Listable> sComparator = new CompareByName();

	private long id;
	private String name, street, city, state, zipcode, email, phone, website, contactName,
			information, latitude, longitude, distance, enterNotificationText, exitNotificationText;
	private int merchantId;
	private boolean checkinEnabled, notificationsEnabled;
	private float checkinRadius, notificationRadius;
	private Event[] events;
	private Image icon;

	/**
	 * Never null after construction, unless setAttributes(null) is called.
	 */
	protected Bundle attributes = new Bundle();

	/**
	 * Builds a location from one JSON object. id is required; any other absent key leaves its
	 * field null, 0 or false. "attributes" holds {"entry":[{"key":..,"value":..}]} or a single
	 * entry object, and "events" an array of events or a single one.
	 */
	public Location(JSONObject json) throws JSONException {
		// Only id uses a throwing getter, so a missing or non-numeric id rejects the whole object.
		id = json.getLong("id");
		// The null fallback keeps absent text fields null rather than empty, which getSummary
		// relies on to tell missing parts.
		name = json.optString("name", null);
		street = json.optString("street", null);
		city = json.optString("city", null);
		state = json.optString("state", null);
		zipcode = json.optString("zipcode", null);
		email = json.optString("email", null);
		phone = json.optString("phone", null);
		website = json.optString("website", null);
		contactName = json.optString("contactName", null);
		information = json.optString("information", null);
		latitude = json.optString("latitude", null);
		longitude = json.optString("longitude", null);
		distance = json.optString("distance", null);
		merchantId = json.optInt("merchantId");
		checkinEnabled = json.optBoolean("checkinEnabled");
		// Radii are read as double and narrowed to float; an absent radius is 0.
		checkinRadius = (float) json.optDouble("checkinRadius", 0);
		notificationsEnabled = json.optBoolean("notificationsEnabled");
		notificationRadius = (float) json.optDouble("notificationRadius", 0);
		enterNotificationText = json.optString("enterNotificationText", null);
		exitNotificationText = json.optString("exitNotificationText", null);

		// The image id is derived from the url's hash, so equal urls give equal ids.
		String imageUrl = json.optString("imageUrl", null);
		// An empty imageUrl is treated like a missing one and leaves icon null. Otherwise the id
		// is String.hashCode(), an int that may be negative, widened to long; for the url "a" it
		// is 97.
		if (imageUrl != null && imageUrl.length() > 0) {
			icon = new Image(imageUrl.hashCode(), 0L, imageUrl);
		}

		// optJSONObject gives null when "attributes" is absent or not an object, and the bundle
		// then stays empty.
		JSONObject jattribs = json.optJSONObject("attributes");
		if (jattribs != null) {
			JSONArray entries = jattribs.optJSONArray("entry");
			// A single entry object is wrapped in an array so one loop handles both forms; when
			// "entry" is missing altogether, getJSONObject throws.
			if (entries == null) {
				entries = new JSONArray().put(jattribs.getJSONObject("entry"));
			}
			for (int i = 0; i < entries.length(); i++) {
				JSONObject pair = entries.getJSONObject(i);
				// A repeated key keeps only its last value.
				attributes.putString(pair.getString("key"), pair.getString("value"));
			}
		}

		// events stays null when the key is absent, while an empty array gives a zero-length
		// array, so callers meet both cases.
		if (json.has("events")) {
			JSONArray array = json.optJSONArray("events");
			if (array == null) {
				array = new JSONArray().put(json.getJSONObject("events"));
			}
			events = new Event[array.length()];
			for (int i = 0; i < events.length; i++) {
				events[i] = new Event(array.getJSONObject(i));
			}
		}
	}

	/**
	 * Copies every field. The attributes are copied too; the icon and the events are shared.
	 */
	public Location(Location l) {
		id = l.id;
		name = l.name;
		street = l.street;
		city = l.city;
		state = l.state;
		zipcode = l.zipcode;
		email = l.email;
		phone = l.phone;
		website = l.website;
		contactName = l.contactName;
		information = l.information;
		latitude = l.latitude;
		longitude = l.longitude;
		distance = l.distance;
		merchantId = l.merchantId;
		checkinEnabled = l.checkinEnabled;
		checkinRadius = l.checkinRadius;
		notificationsEnabled = l.notificationsEnabled;
		notificationRadius = l.notificationRadius;
		enterNotificationText = l.enterNotificationText;
		exitNotificationText = l.exitNotificationText;
		events = l.events;
		icon = l.icon;
		// When the source's attributes were set to null, the copy keeps the empty Bundle from the
		// field initializer.
		if (l.attributes != null) {
			attributes = new Bundle(l.attributes);
		}
	}

	/**
	 * Reads must follow writeToParcel field for field, in the same order.
	 */
	protected Location(Parcel source) {
		id = source.readLong();
		name = source.readString();
		street = source.readString();
		city = source.readString();
		state = source.readString();
		zipcode = source.readString();
		email = source.readString();
		phone = source.readString();
		website = source.readString();
		contactName = source.readString();
		information = source.readString();
		latitude = source.readString();
		longitude = source.readString();
		distance = source.readString();
		merchantId = source.readInt();
		// Booleans travel as the ints 1 and 0.
		checkinEnabled = source.readInt() != 0;
		checkinRadius = source.readFloat();
		notificationsEnabled = source.readInt() != 0;
		notificationRadius = source.readFloat();
		enterNotificationText = source.readString();
		exitNotificationText = source.readString();
		// Parcel gives null for an events array written as null, so a location without events
		// stays without them.
		Parcelable[] pa = source.readParcelableArray(Event.class.getClassLoader());
		if (pa != null) {
			events = new Event[pa.length];
			for (int i = 0; i < pa.length; i++) events[i] = (Event) pa[i];
		}
		// Image's class loader lets readParcelable find Image.CREATOR; a null icon comes back
		// null.
		icon = source.readParcelable(Image.class.getClassLoader());
		// A null Bundle written after setAttributes(null) comes back as an empty one.
		Bundle b = source.readBundle();
		if (b != null) {
			attributes = b;
		}
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here is the format read by the Parcel constructor; keep both in step.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(street);
		dest.writeString(city);
		dest.writeString(state);
		dest.writeString(zipcode);
		dest.writeString(email);
		dest.writeString(phone);
		dest.writeString(website);
		dest.writeString(contactName);
		dest.writeString(information);
		dest.writeString(latitude);
		dest.writeString(longitude);
		dest.writeString(distance);
		dest.writeInt(merchantId);
		dest.writeInt(checkinEnabled ? 1 : 0);
		dest.writeFloat(checkinRadius);
		dest.writeInt(notificationsEnabled ? 1 : 0);
		dest.writeFloat(notificationRadius);
		dest.writeString(enterNotificationText);
		dest.writeString(exitNotificationText);
		// Event is Parcelable, as this call requires; the icon may be null.
		dest.writeParcelableArray(events, 0);
		dest.writeParcelable(icon, 0);
		dest.writeBundle(attributes);
	}

	/**
	 * Hook for subclasses that derive their own fields from the attributes; they call it after
	 * construction. A plain Location keeps its attributes as they are.
	 */
	public void parseAttributes() {
	}

	/**
	 * Returns null both when there are no attributes and when the name is absent.
	 */
	public String getAttribute(String name) {
		return attributes == null ? null : attributes.getString(name);
	}

	public void setAttributes(Bundle attributes) {
		this.attributes = attributes;
	}

	/**
	 * Sets the order of every Location list sorted from now on, for example
	 * {@link CompareByDistance} or {@link CompareByName}.
	 */
	public static void setComparator(Comparator<Listable> comparator) {
		// The field is static, so the change reaches every Location in the process, including
		// lists sorted again later.
		sComparator = comparator;
	}

	public int compare(Listable object1, Listable object2) {
		// Ignores this object's own state and reads the static field, so any Location list
		// re-sorted after setComparator follows the new order.
		return sComparator.compare(object1, object2);
	}

	/**
	 * Nearest first. A location without a distance sorts last. Both arguments must be Locations.
	 */
	public static class CompareByDistance implements Comparator<Listable> {
		public int compare(Listable object1, Listable object2) {
			// Double.compare puts MAX_VALUE after every real distance and a distance written as
			// "NaN" after that; e.g. "0.4", null and "2" sort as "0.4", "2", null.
			return Double.compare(distanceOf(object1), distanceOf(object2));
		}

		private static double distanceOf(Listable l) {
			try {
				// The cast sits inside the try, so a non-Location Listable also counts as having
				// no distance, like null or unparsable text.
				return Double.parseDouble(((Location) l).getDistance());
			} catch (Exception e) {
				return Double.MAX_VALUE;
			}
		}
	}

	/**
	 * Alphabetical by name, ignoring case; a missing name counts as empty.
	 */
	public static class CompareByName implements Comparator<Listable> {
		public int compare(Listable object1, Listable object2) {
			String n1 = ((Location) object1).getName();
			String n2 = ((Location) object2).getName();
			// Null names become "" and so sort before every name, e.g. null, "apple", "Banana".
			return String.CASE_INSENSITIVE_ORDER.compare(n1 == null ? "" : n1, n2 == null ? "" : n2);
		}
	}

	@Override
	public boolean equals(Object o) {
		// A subclass instance with the same id is equal too, since instanceof accepts it; every
		// other field is ignored.
		return o instanceof Location && ((Location) o).id == id;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int as Long.hashCode does, so equal ids always hash alike in
		// a HashMap or HashSet.
		return (int) (id ^ (id >>> 32));
	}

	/**
	 * A new android Location at this latitude and longitude; coordinates that are missing or not
	 * numbers become NaN, so every distance to it is NaN.
	 */
	public android.location.Location getAndroidLocation() {
		// The provider name is the runtime class's simple name, so a subclass reports its own.
		android.location.Location l = new android.location.Location(getClass().getSimpleName());
		l.setLatitude(toDouble(latitude));
		l.setLongitude(toDouble(longitude));
		return l;
	}

	private static double toDouble(String s) {
		try {
			// parseDouble throws NullPointerException for null and NumberFormatException for text;
			// both are caught.
			return Double.parseDouble(s);
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	public Listable[] getChildren() {
		// No children: a location is always a leaf of the tree.
		return null;
	}

	public String getTitle() {
		return name;
	}

	/**
	 * The street and city, whichever are known.
	 */
	public String getSummary() {
		// With street "1 Main St" and city "Springfield" this gives "1 Main St, Springfield"; with
		// neither it gives null.
		if (street == null) {
			return city;
		}
		return city == null ? street : String.format("%s, %s", street, city);
	}

	public Image getIcon() {
		return icon;
	}

	public void setIcon(Image icon) {
		this.icon = icon;
	}

	public int getDefaultIconId() {
		return 0;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getStreet() {
		return street;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZipcode() {
		return zipcode;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public String getWebsite() {
		return website;
	}

	public String getContactName() {
		return contactName;
	}

	public String getInformation() {
		return information;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	/**
	 * Miles from the position sent with the query, as the server wrote it, e.g. "0.4".
	 */
	public String getDistance() {
		return distance;
	}

	/**
	 * 0 when the location has no merchant.
	 */
	public int getMerchantId() {
		return merchantId;
	}

	public boolean isCheckinEnabled() {
		return checkinEnabled;
	}

	/**
	 * In metres.
	 */
	public float getCheckinRadius() {
		return checkinRadius;
	}

	public boolean isNotificationsEnabled() {
		return notificationsEnabled;
	}

	/**
	 * In metres.
	 */
	public float getNotificationRadius() {
		return notificationRadius;
	}

	public String getEnterNotificationText() {
		return enterNotificationText;
	}

	public String getExitNotificationText() {
		return exitNotificationText;
	}

	public Event[] getEvents() {
		// The array itself is returned, so changing its elements changes this location's events.
		return events;
	}
}
